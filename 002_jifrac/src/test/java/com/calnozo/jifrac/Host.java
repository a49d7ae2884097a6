package com.calnozo.jifrac;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the part in MicroEmulator's headless host (in-memory record store, default device) once
 * per test JVM and drives the JiFrac that the host created through its keys and soft commands.
 */
final class Host {

    interface Condition {
        boolean holds() throws Exception;
    }

    private static JiFrac app;

    static JiFrac app() {
        if (app == null) {
            Headless.main(new String[] {"--usesystemclassloader", JiFrac.class.getName()});
            app = (JiFrac) MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    /** Ends whatever game is running and empties the record stores, so each test starts afresh. */
    static JiFrac fresh() throws Exception {
        final JiFrac app = app();
        if (app.canvas.keyHandler instanceof GameApp) {
            GameApp game = (GameApp) app.canvas.keyHandler;
            game.stopTimer();
            final Object worker = field(game, "worker");
            await("no layer clear running", new Condition() {
                public boolean holds() {
                    return worker == null || !((Thread) worker).isAlive();
                }
            });
            Thread.sleep(100);
            game.stopTimer();
        }
        app.canvas.setKeyHandler(null);
        for (int i = 0; i < 2; i++) {
            try {
                RecordStore.deleteRecordStore(i == 0 ? "jifracdb" : "jifracmus");
            } catch (Exception e) {
            }
        }
        app.score = app.level = app.musicOn = 0;
        app.speed = app.soundLevelIndex = app.volumeIndex = 1;
        app.label = app.text = "";
        app.settings.score = 0;
        app.sound.applyLevels();
        return app;
    }

    static void press(int keyCode) {
        app.canvas.keyPressed(keyCode);
        app.canvas.keyReleased(keyCode);
    }

    /** Presses a soft key (0 left, 1 right) as the host does: through the canvas's commandAction. */
    static void soft(int side) {
        app.canvas.commandAction(app.canvas.commands[side], app.canvas);
    }

    static String softLabel(int side) {
        ButtonCommand command = app.canvas.commands[side];
        return command == null ? null : command.getLabel();
    }

    /** Polls the condition for at most five seconds. */
    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for: " + what);
            Thread.sleep(20);
        }
    }

    static Object overlay() throws Exception {
        return field(app.canvas, "overlay");
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static final int KEY_RIGHT = -4;

    private Host() {
    }
}
