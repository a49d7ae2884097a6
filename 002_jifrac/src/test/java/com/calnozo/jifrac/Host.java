package com.calnozo.jifrac;

import static com.calnozo.jifrac.host.HostDriver.*;

import javax.microedition.rms.RecordStore;

import com.calnozo.jifrac.host.HostDriver;

/**
 * Starts the part in MicroEmulator's headless host (in-memory record store, default device) once
 * per test JVM and drives the JiFrac that the host created through its keys and soft commands.
 */
final class Host {

    private static JiFrac app;

    /**
     * Started once per JVM on the default device; every test shares it and fresh() resets it.
     */
    static JiFrac app() {
        if (app == null) {
            app = (JiFrac) start(new String[] {"--usesystemclassloader", JiFrac.class.getName()});
        }
        return app;
    }

    /** Ends whatever game is running and empties the game's record store, so each test starts afresh. */
    static JiFrac fresh() throws Exception {
        final JiFrac app = app();
        // In this part the running game is the canvas's key handler.
        if (app.canvas.keyHandler instanceof GameApp) {
            final GameApp game = (GameApp) app.canvas.keyHandler;
            // Stopped on the event thread, so the timer cannot act during the reset.
            stopGame(app.canvas.display, game, new Action() {
                public void run() {
                    game.stopTimer();
                }
            });
        }
        app.canvas.setKeyHandler(null);
        // Throws when the store is absent, which is the usual case for the first test.
        try {
            RecordStore.deleteRecordStore("jifracdb");
        } catch (Exception e) {
        }
        // These are the values every test assumes at start; applyLevels pushes the sound ones into
        // the player.
        app.startLevel = app.dirtyLayers = app.musicOn = 0;
        app.delayedDrop = app.soundLevelIndex = app.volumeIndex = 1;
        app.label = app.text = "";
        app.state.score = 0;
        app.sound.applyLevels();
        return app;
    }

    /** Runs the action on the host's event thread, where a phone delivers keys and commands. */
    static void onEvents(Action action) throws Exception {
        HostDriver.onEvents(app.canvas.display, action);
    }

    static boolean runScreen(final int code) throws Exception {
        final boolean[] shown = {false};
        onEvents(new Action() {
            public void run() {
                shown[0] = app.runScreen(code);
            }
        });
        return shown[0];
    }

    static void press(final int keyCode) throws Exception {
        onEvents(new Action() {
            public void run() {
                app.canvas.keyPressed(keyCode);
                app.canvas.keyReleased(keyCode);
            }
        });
    }

    /** Presses a soft key (0 left, 1 right) as the host does: through the canvas's commandAction. */
    static void soft(final int side) throws Exception {
        // Soft keys arrive here as commands, not key codes, so they go through commandAction with
        // the command the canvas holds.
        onEvents(new Action() {
            public void run() {
                app.canvas.commandAction(app.canvas.commands[side], app.canvas);
            }
        });
    }

    /**
     * A side without a button can carry an empty label rather than null.
     */
    static String softLabel(int side) {
        ButtonCommand command = app.canvas.commands[side];
        return command == null ? null : command.getLabel();
    }

    static Object overlay() throws Exception {
        return field(app.canvas, "overlay");
    }

    static final int KEY_RIGHT = -4;

    private Host() {
    }
}
