package com.calnozo.jifrac;

import static com.calnozo.jifrac.host.HostDriver.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import com.calnozo.jifrac.host.HostDriver;

/**
 * Starts the part in MicroEmulator's headless host (in-memory record store, 96x65 screen) once per
 * test JVM and drives the JiFrac that the host created, as a player would: through its keys.
 */
final class Host {

    /**
     * Key codes the canvas gets for the left and right soft keys; tests press them like any other
     * key.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static JiFrac app;

    /**
     * The host starts the MIDlet once per JVM, so every test shares this instance and fresh()
     * resets it.
     */
    static JiFrac app() {
        if (app == null) {
            // The system class loader lets tests reach JiFrac's package fields; 96x65 fixes the
            // screen size that the pixel checks count on.
            app = (JiFrac) start(new String[] {"--usesystemclassloader", "--resizableDevice", "96",
                                               "65", JiFrac.class.getName()});
        }
        return app;
    }

    /** Ends whatever game is running and empties the record store, so each test starts afresh. */
    static JiFrac fresh() throws Exception {
        JiFrac app = app();
        final Object screen = app.canvas.currentScreen;
        if (screen instanceof GameEngine) {
            // Stopped on the event thread, so the drop timer cannot move a piece while the state
            // below is reset.
            stopGame(app.canvas.display, screen, new Action() {
                public void run() {
                    ((GameEngine) screen).stopDropTimer();
                }
            });
        }
        app.canvas.setScreen(null);
        // Deleting a store that does not exist throws, which is the usual case for the first test.
        try {
            RecordStore.deleteRecordStore("jifracdb");
        } catch (Exception e) {
        }
        // These are the values every test assumes at start; applySettings pushes the sound ones
        // into the player.
        app.difficulty = app.dirtyLayers = app.selection = 0;
        app.delayedDrop = app.soundMode = app.volume = 1;
        app.text = app.statusText = "";
        app.state.score = 0;
        app.soundPlayer.applySettings();
        return app;
    }

    /** Runs the action on the host's event thread, where a phone delivers keys and commands. */
    static void onEvents(Action action) throws Exception {
        HostDriver.onEvents(app.canvas.display, action);
    }

    static boolean runScreen(final int code) throws Exception {
        // An array, because the anonymous Action cannot assign a local.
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
            // Both halves run in one event, so the press is complete before the next step reads
            // state.
            public void run() {
                app.canvas.keyPressed(keyCode);
                app.canvas.keyReleased(keyCode);
            }
        });
    }

    static void press(char key) throws Exception {
        press((int) key);
    }

    static Object overlay() throws Exception {
        return field(app.canvas, "overlay");
    }

    static GameEngine engine() {
        return (GameEngine) app.canvas.currentScreen;
    }

    /** The label that the soft key shows, or null when that key has no item. */
    static String softLabel(int side) throws Exception {
        MenuItem item = app.canvas.menuItems[side];
        return item == null ? null : (String) field(item, "label");
    }

    static final int KEY_RIGHT = -4;
    static final int HARD_DROP = Canvas.KEY_POUND;

    private Host() {
    }
}
