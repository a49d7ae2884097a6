package com.calnozo.jifrac;

import static com.calnozo.jifrac.Host.*;
import static com.calnozo.jifrac.host.HostDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu job of part 001 in a test JVM of its own: its Quit ends the MIDlet, after which
 * the host starts its launcher and the game's display is no longer served.
 */
public class MainMenuTest {

    @Test
    public void mainMenuPicksItemsByNumberAndQuitSavesAndExits() throws Exception {
        JiFrac app = fresh();
        runScreen(0);
        assertTrue(app.canvas.currentScreen instanceof VersionHeader);
        assertEquals("Select", softLabel(0));
        assertEquals("Quit", softLabel(1));

        // '3' opens the settings and right soft cancels; '4' shows About and right soft returns.
        press('3');
        assertTrue(app.canvas.currentScreen instanceof SettingsForm);
        press(RIGHT_SOFT);
        press('4');
        assertTrue(overlay() instanceof TextLines);
        press(RIGHT_SOFT);
        assertTrue(app.canvas.currentScreen instanceof VersionHeader);

        // Set just before Quit, so the reload proves that Quit saved it; Quit ends the MIDlet.
        app.difficulty = 6;
        press(RIGHT_SOFT);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        app.difficulty = 0;
        RecordStoreUtil.loadState(app);
        assertEquals(6, app.difficulty);
    }
}
