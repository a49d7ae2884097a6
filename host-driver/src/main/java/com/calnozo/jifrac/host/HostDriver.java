package com.calnozo.jifrac.host;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * What the parts' tests share: starting a MIDlet in MicroEmulator's headless host (in-memory
 * record store), running actions on its event thread as a phone delivers keys and commands, and
 * waiting, within a bound, for what the game does on its own threads.
 */
public final class HostDriver {

    public interface Condition {
        boolean holds() throws Exception;
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Starts the host with these arguments and returns the MIDlet it created. */
    public static MIDlet start(String[] hostArguments) {
        Headless.main(hostArguments);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Runs the action on the display's event thread and waits for it; what it throws is thrown here. */
    public static void onEvents(Display display, final Action action) throws Exception {
        // Arrays let the Runnable hand its result back to the waiting thread.
        final Throwable[] thrown = {null};
        final boolean[] ran = {false};
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                // This is set even after a throw, so a failing action still ends the wait.
                ran[0] = true;
            }
        });
        await("the event thread runs the action", new Condition() {
            public boolean holds() {
                return ran[0];
            }
        });
        // The action's failure is thrown again on the calling thread, where the test sees it.
        if (thrown[0] instanceof Exception)
            throw (Exception) thrown[0];
        if (thrown[0] != null)
            throw (Error) thrown[0];
    }

    /** Waits until the events queued on the display so far have run. */
    public static void drainEvents(Display display) throws Exception {
        // callSerially runs its runnables in order, so once this empty one has run, everything
        // queued before it has run too.
        onEvents(display, new Action() {
            public void run() {
            }
        });
    }

    /**
     * Stops a game for good: a tick or layer clear already under way can start its timer again, so
     * it is stopped until none of its worker threads runs and nothing of it is left queued.
     */
    public static void stopGame(Display display, final Object game, Action stopTimer)
            throws Exception {
        for (int round = 0; round < 3; round++) {
            stopTimer.run();
            await("no layer clear running", new Condition() {
                public boolean holds() throws Exception {
                    // A null worker means no layer clear was ever started.
                    Thread worker = (Thread) field(game, "worker");
                    return worker == null || !worker.isAlive();
                }
            });
            drainEvents(display);
        }
    }

    /** Polls the condition for at most five seconds. */
    public static void await(String what, Condition condition) throws Exception {
        // Exceptions from the condition are not caught; they end the wait at once.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for: " + what);
            Thread.sleep(20);
        }
    }

    /** Reads a field that the game keeps private. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so each superclass is tried in turn.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed because the fields are private.
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private HostDriver() {
    }
}
