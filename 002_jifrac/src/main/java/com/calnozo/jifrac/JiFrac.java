package com.calnozo.jifrac;

import javax.microedition.midlet.MIDlet;

/**
 * Holds the game state, screen and sound objects plus the preferences; destroyApp saves through
 * Persistence on the way out.
 */
public class JiFrac extends MIDlet {
    // Game data:
    // =========
    // (game state)
    GameState state;

    // Global components:
    // =================
    // (persistent)
    // .. sound player
    SoundPlayer sound;
    // .. display output device
    GameScreen canvas;

    // Persistent state:
    // ================
    // (text values)
    String label;
    String text;
    short startLevel;
    short dirtyLayers;
    short delayedDrop;
    // (indices used to access params in various tables)
    short soundLevelIndex;
    /**
     * Index into SoundPlayer's volume table of three entries, so it must stay within 0..2.
     */
    short volumeIndex;
    /**
     * Zero means music off; playMusic, resumeMusic and resumeOrPlay all return early while it is
     * zero.
     */
    short musicOn;

    //--------------------------------------------------------------------------
    // Initialization
    //--------------------------------------------------------------------------

    /*
     * Constructor. Creates the game state, display and sound.
     */
    public JiFrac() {
        // Create the game state
        state= new GameState();
        // Prepare the display canvas
        canvas= new GameScreen(this);
        // Prepare the sound player
        sound= new SoundPlayer(this);
        // Initialize the remaining state
        label= "";
        text= "";
        startLevel= 0;
        dirtyLayers= 0;
        delayedDrop= 1;
        // Default sound threshold and volume, music off
        soundLevelIndex= 1;
        musicOn= 0;
        volumeIndex= 1;

        // .. note the contents clean
        state.dirty= false;
    }

    /*
     * Called by application manager to start the display up.
     */
    public void startApp() {
        // A resume after pauseApp, when the canvas already has its display, keeps the screen the
        // user was on
        if (canvas.display != null) return;
        // Initialize the graphics display
        canvas.initialize();
        // Show the intro screen
        runScreen(2);
    }

    /*
     * Call to run a non-play screen identified by the supplied screen id.
     * @param screenIndex the id of the screen to run.
     * @return false if the screen could not be set up or shown.
     */
    public boolean runScreen(int screenIndex) {
        // Release existing resources
        releaseResources();
        // Unused scratch buffer
        byte resourceBuffer[]= new byte[2048];
        // Create the screen application
        GameScreens screen= new GameScreens();
        // Use the generic background
        canvas.loadBackground(1);
        // Returns before any screen is built, so the display is left as it was.
        if (!screen.init(canvas)) {
            return false;
        }
        // Display the screen
        boolean ok= true;
        // Ids 0..3 are menu, results, intro and quit; any other id shows nothing yet still returns
        // true and sets the canvas current.
        switch (screenIndex) {
            case 0:
                screen.showMainMenu();
                break;
            case 2:
                ok= screen.showIntro();
                break;
            case 1:
                screen.showResults();
                break;
            case 3:
                screen.showQuit();
                break;
        }
        // Only the intro can fail here; the other screens leave ok true.
        if (ok) canvas.display.setCurrent(canvas);
        return ok;
    }

    /*
     * Clear overlay, key handler, commands and garbage collect.
     */
    void releaseResources() {
        // Unhook the overlay
        canvas.setOverlay(null);
        // Unhook also the key event forwarder
        canvas.setKeyHandler(null);
        // Remove any existing commands
        canvas.clearCommands();
        // Request a garbage collection
        System.gc();
    }

    /*
     * Start a new game.
     * @param mode 0 for a game, 1 for a demo.
     */
    public boolean startGame(short mode) {
        // Release existing resources
        releaseResources();
        // Set the game mode
        state.mode= mode;
        // Load the background graphic
        canvas.loadBackground(0);
        // Create the game app
        GameApp game= new GameApp();
        // On failure the resources are already released and the background already loaded, so the
        // screen keeps no overlay or key handler.
        if (!game.setup(canvas)) {
            return false;
        }
        // Run the game
        game.startGame();
        return true;
    }

    //--------------------------------------------------------------------------
    // MIDlet methods
    //--------------------------------------------------------------------------

    /*
     * Called by the application manager to pause execution.
     */
    public void pauseApp() {
    }

    /*
     * Called by the application manager to destroy the application.
     * @param unconditional what it says above.
     */
    public void destroyApp(boolean unconditional) {
        // Silence the music
        sound.pauseMusic();
        // ... also saving the preferences
        Persistence.saveGame(this);
    }

    /*
     * Quit the game. Close resources and notify the app manager.
     */
    public void exit() {
        // Runs the music pause and preference save first, because notifyDestroyed does not call
        // destroyApp again.
        destroyApp(true);
        super.notifyDestroyed();
    }
}
