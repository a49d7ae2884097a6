/*
 * Shows the part-002 main menu and checks that its title, logo and items are drawn. The test then
 * walks into settings and about and back, checks that a key past the shown items picks nothing,
 * and checks that Quit saves the settings and ends the MIDlet. It runs in its own JVM because Quit
 * ends the app that Host shares.
 */
package com.calnozo.jifrac;

import static com.calnozo.jifrac.Host.*;
import static com.calnozo.jifrac.host.HostDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu job of part 002 in a test JVM of its own: its Quit ends the MIDlet, after which
 * the host starts its launcher and the game's display is no longer served.
 */
public class MainMenuTest {

    @Test
    public void mainMenuDrawsPicksItemsByNumberAndQuitSavesAndExits() throws Exception {
        final JiFrac app = fresh();
        runScreen(0);
        assertTrue(app.canvas.keyHandler instanceof MainMenuForm);
        assertEquals("Select", softLabel(0));
        assertEquals("Quit", softLabel(1));
        // Paints the canvas at its own size; drawResourceImage returns the width it drew, so a
        // positive value shows that the logo was drawn.
        final Image screen = Image.createImage(app.canvas.screenWidth, app.canvas.screenHeight);
        final int[] logoWidth = {0};
        onEvents(new Action() {
            public void run() {
                app.canvas.paint(screen.getGraphics());
                logoWidth[0] = app.canvas.drawResourceImage((short) 3, 0, 0);
            }
        });
        assertTrue("the header's title image is drawn",
                   GameScreens.getTitleHeight((GameScreens) field(app.canvas.keyHandler, "screens")) > 0);
        assertTrue("the main menu's logo is drawn", logoWidth[0] > 0);
        // Counts pixels brighter than 0x404040 row by row; more than 300 means the item text was
        // drawn.
        int[] row = new int[screen.getWidth()];
        int lit = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++)
                if ((row[x] & 0xffffff) > 0x404040)
                    lit++;
        }
        assertTrue("the menu items are drawn", lit > 300);

        press('4');
        assertTrue(app.canvas.keyHandler instanceof SettingsMenu);
        soft(1);
        press('6');
        assertTrue(overlay() instanceof TextBlock);
        soft(1);
        assertTrue(app.canvas.keyHandler instanceof MainMenuForm);

        // With music unavailable, the menu is built with fewer items, so key 7 picks nothing. Once
        // the flag is restored and the menu rebuilt, key 7 quits.
        SoundPlayer.musicAvailable = false;
        runScreen(0);
        SoundPlayer.musicAvailable = true;
        press('7');
        runScreen(0);
        assertTrue("a key past the shown items picks none", app.canvas.keyHandler instanceof MainMenuForm);

        // startLevel 6 is set before Quit and read back from the store afterwards, which shows
        // that Quit saved it.
        app.startLevel = 6;
        press('7');
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        app.startLevel = 0;
        Persistence.loadGame(app);
        assertEquals(6, app.startLevel);
    }
}
