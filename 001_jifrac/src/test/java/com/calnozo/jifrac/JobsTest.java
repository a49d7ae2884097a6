/*
 * Drives the hosted JiFrac through each part-001 job as a player would. Host starts one JiFrac per
 * test JVM, and every test here reuses it, so each test begins from fresh(): it ends any running
 * game, empties the record store and resets the shared settings. Keys go through press on the
 * host's event thread, and results are read back from the app's fields, the soft key labels, the
 * overlay and the record store. Games start from the main menu with their drop timer stopped, so
 * the piece moves only when a test presses a key.
 */
package com.calnozo.jifrac;

import static com.calnozo.jifrac.Host.*;
import static com.calnozo.jifrac.host.HostDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

/** One test for each job of part 001, begun behind the licence check on the hosted JiFrac. */
public class JobsTest {

    JiFrac app;

    @Before
    public void setUp() throws Exception {
        // The app is shared by every test in this JVM, so without this the state left by one test
        // would leak into the next.
        app = fresh();
    }

    /** Starts a game from the main menu and stops its timer, so the test moves the piece itself. */
    GameEngine startGame() throws Exception {
        // Code 0 opens the main menu, and key 1 starts a game there.
        runScreen(0);
        press('1');
        // The game screen can appear after the key's event returns, so the test polls until the
        // canvas shows a GameEngine.
        await("game started", new Condition() {
            public boolean holds() {
                return app.canvas.currentScreen instanceof GameEngine;
            }
        });
        // Stopping the timer keeps it from moving the piece between presses, which would break the
        // exact position checks.
        engine().stopDropTimer();
        return engine();
    }

    @Test
    public void startLoadsSettingsThenTheLicenceCheckKeepsTheScreenBlank() throws Exception {
        // Saves difficulty 4 and then clears it in memory, so only a reload from the store can
        // bring the 4 back.
        app.difficulty = 4;
        RecordStoreUtil.saveState(app);
        app.difficulty = 0;
        // A known Alert is made current so that any display change made by the start path would be
        // seen.
        final Alert before = new Alert("before");
        app.canvas.display.setCurrent(before);
        awaitCurrent(before);

        // Code 2 runs the start path, which loads the saved settings but returns false and shows
        // nothing.
        assertFalse(runScreen(2));
        assertEquals(4, app.difficulty);
        // Lets every queued display change land before checking that the Alert is still current.
        drainEvents(app.canvas.display);
        assertSame(before, app.canvas.display.getCurrent());
    }

    void awaitCurrent(final Object displayable) throws Exception {
        await("shown: " + displayable, new Condition() {
            public boolean holds() {
                return app.canvas.display.getCurrent() == displayable;
            }
        });
    }

    @Test
    public void playMovesDropsAndSpeedsUpThePiece() throws Exception {
        GameEngine game = startGame();
        GameState state = app.state;
        // Position plus extent along z gives the piece's top, which starts at 12, the top of the
        // twelve layers.
        assertEquals(1, state.phase);
        assertEquals(12, state.piecePos[2] + state.pieceDelta[2]);

        // Key 6 steps the piece one column along x, to 1, and key 0 lowers it by exactly one
        // layer.
        press(Canvas.KEY_NUM6);
        assertEquals(1, state.piecePos[0]);
        short z = state.piecePos[2];
        press(Canvas.KEY_NUM0);
        assertEquals(z - 1, state.piecePos[2]);

        // The timer runs only long enough to lower the piece below the hand-set height z - 1, and
        // is then stopped again.
        game.startDropTimer();
        await("the timer drops the piece", new Condition() {
            public boolean holds() {
                return app.state.piecePos[2] < z - 1;
            }
        });
        game.stopDropTimer();

        // After the left soft key, the level reads 1.
        press(LEFT_SOFT);
        assertEquals(1, state.level);

        // Paints the whole canvas on the event thread into a 96x65 image, the size of the host
        // screen that Host sets up.
        final Image screen = Image.createImage(96, 65);
        onEvents(new Action() {
            public void run() {
                app.canvas.paint(screen.getGraphics());
            }
        });
        int[] pixels = new int[96 * 65];
        screen.getRGB(pixels, 0, 96, 0, 0, 96, 65);
        // Counts pixels whose colour, with alpha masked off, is above 0x000001. Out of 96 x 65 =
        // 6240 pixels, more than 500 lit means the well and HUD were drawn and the screen is not
        // just a blank fill.
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xffffff) > 0x000001)
                drawn++;
        assertTrue("the well and HUD are drawn", drawn > 500);
    }

    @Test
    public void theWellIsDrawnAlikeOnALargerScreen() throws Exception {
        startGame();
        // Renders the preview with no offset, then with the canvas shifted by 12 and 9. Equal
        // pixels show that the preview image does not depend on the canvas offset.
        int[] onItsOwnScreen = renderPreview();
        app.canvas.offsetX = 12;
        app.canvas.offsetY = 9;
        try {
            assertArrayEquals(onItsOwnScreen, renderPreview());
        } finally {
            // Restored in finally because the shared canvas keeps its offset for the tests that
            // run later.
            app.canvas.offsetX = app.canvas.offsetY = 0;
        }
    }

    /**
     * Renders the level's preview on the event thread and reads back the whole 96x65 preview
     * image.
     */
    int[] renderPreview() throws Exception {
        onEvents(new Action() {
            public void run() {
                app.canvas.renderPreview(app.state.level);
            }
        });
        int[] pixels = new int[96 * 65];
        app.canvas.previewImage.getRGB(pixels, 0, 96, 0, 0, 96, 65);
        return pixels;
    }

    @Test
    public void aPauseFromThePhoneResumesTheSameGame() throws Exception {
        GameEngine game = startGame();
        // Calls pauseApp and then startApp as the phone would. The same engine must stay current
        // with the board overlay back, which shows the game resumed rather than restarted.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(app);
        phone.pauseApp();
        phone.startApp();
        assertSame(game, app.canvas.currentScreen);
        assertTrue(overlay() instanceof BoardScreen);
    }

    @Test
    public void pauseShowsTheMenuAndContinueResumesTheBoard() throws Exception {
        GameEngine game = startGame();
        // The right soft key opens the pause menu, whose soft keys read Quit and Continue;
        // pressing right again picks Continue.
        press(RIGHT_SOFT);
        assertTrue(app.canvas.currentScreen instanceof GameController.PauseMenu);
        assertEquals("Quit", softLabel(0));
        assertEquals("Continue", softLabel(1));

        press(RIGHT_SOFT);
        assertSame(game, app.canvas.currentScreen);
        assertTrue(overlay() instanceof BoardScreen);
        assertEquals("Pause", softLabel(1));
        // A move after Continue shows that keys reach the game again.
        short x = app.state.piecePos[0];
        press(Canvas.KEY_NUM6);
        assertEquals(x + 1, app.state.piecePos[0]);
    }

    @Test
    public void gameOverEntersBothTablesAndGameStartsAnother() throws Exception {
        GameEngine game = startGame();
        // A score of 6000 is above the codes table's 5000 floor. With the well filled, the hard
        // drop ends the game.
        app.state.score = 6000;
        fillAllButOneColumn(game.grid);
        press(HARD_DROP);
        // The results screen is recognised by its right soft key reading Continue, and the test
        // polls until it appears.
        await("results shown", new Condition() {
            public boolean holds() throws Exception {
                return "Continue".equals(softLabel(1));
            }
        });
        // Both tables got the game. The local table holds one entry. The codes entry holds 6020,
        // the 6000 set plus 20 for the dropped piece, with a 15-character name beginning 4f4.
        assertEquals(1, new HighScoreTable(app, 0).size());
        HighScoreTable codes = new HighScoreTable(app, 1);
        WorldScoreRecord entry = (WorldScoreRecord) codes.nextEntry();
        assertEquals(6020, entry.score);
        assertTrue(entry.name.startsWith("4f4"));
        assertEquals(15, entry.name.length());

        // Continue leads to a screen whose left soft key, Game, starts a new game with no blocks
        // counted.
        press(RIGHT_SOFT);
        assertEquals("Game", softLabel(0));
        press(LEFT_SOFT);
        await("new game", new Condition() {
            public boolean holds() {
                return app.canvas.currentScreen instanceof GameEngine;
            }
        });
        assertEquals(0, app.state.blocks);
    }

    /** Fills every layer but column (5,5), leaving the falling piece where it is. */
    static void fillAllButOneColumn(Grid grid) {
        for (int z = 0; z < 12; z++)
            for (int y = 0; y < 6; y++)
                for (int x = 0; x < 6; x++)
                    if ((x != 5 || y != 5) && grid.getCell(x, y, z) == 0)
                        grid.cells[36 * z + 6 * y + x] = 9;
    }

    @Test
    public void scoresAndCodesSwitchTablesAndReturnToTheMenu() throws Exception {
        // While the codes table is empty, the left soft key has no item at all.
        runScreen(0);
        press('2');
        assertNull("no Codes button while that table is empty", softLabel(0));

        // Inserts 7000 into table 1 directly, then reopens the menu so that the scores screen is
        // built anew and finds it.
        app.state.score = 7000;
        new HighScoreTable(app, 1).insertScore();
        runScreen(0);
        press('2');
        assertEquals("Codes", softLabel(0));
        // The left soft key toggles between the tables, and the right soft key goes back to the
        // main menu.
        press(LEFT_SOFT);
        assertEquals("Scores", softLabel(0));
        press(RIGHT_SOFT);
        assertTrue(app.canvas.currentScreen instanceof VersionHeader);
    }

    @Test
    public void settingsAcceptAppliesSavesAndShapesTheNextGame() throws Exception {
        runScreen(0);
        press('3');
        // Two right presses raise the difficulty on the form from 0 to 2; the right soft key
        // cancels and the left soft key accepts.
        press(Host.KEY_RIGHT);
        press(Host.KEY_RIGHT);
        press(RIGHT_SOFT);
        assertEquals("Cancel leaves the values", 0, app.difficulty);

        press('3');
        press(Host.KEY_RIGHT);
        press(Host.KEY_RIGHT);
        press(LEFT_SOFT);
        assertEquals(2, app.difficulty);
        assertTrue(app.canvas.currentScreen instanceof VersionHeader);
        // Cleared in memory so that loadState must read the 2 back from the store.
        app.difficulty = 0;
        RecordStoreUtil.loadState(app);
        assertEquals(2, app.difficulty);

        // The saved difficulty 2 starts the next game at level 2 with 200 points.
        startGame();
        assertEquals(2, app.state.level);
        assertEquals(200, app.state.score);
    }

    @Test
    public void aboutShowsTheCreditLines() throws Exception {
        runScreen(0);
        press('4');
        // assertSame checks that the overlay shows the very creditLines array.
        assertSame(Strings.creditLines, ((TextLines) overlay()).lines);
        assertEquals("Menu", softLabel(1));
    }

    @Test
    public void registrationRefusesBadEntriesAndStoresAWellFormedCode() throws Exception {
        // The form is shown on the event thread and then awaited, since setCurrent takes effect
        // later.
        final RegistrationForm form = new RegistrationForm(app);
        onEvents(new Action() {
            public void run() {
                form.show();
            }
        });
        awaitCurrent(form.form);

        // A three-letter name is refused with an alert. Then a twelve-character code ending in 8
        // is refused and leaves statusText empty.
        accept(form, "Abe", "");
        awaitAlert(form.display, "6+ chars. needed for name");

        accept(form, "ann example", "AAAAAAAAAAA8");
        awaitAlert(form.display, "Invalid reg. code");
        assertEquals("", app.statusText);

        // A twelve-letter lower-case code is accepted and the thank-you lines show. Reloading the
        // store gives the name capitalised and the code upper-cased, while showLabels stays false.
        accept(form, "ann example", "aaaaaaaaaaaa");
        assertSame(Strings.thankYouLines, ((TextLines) overlay()).lines);
        app.text = app.statusText = "";
        RecordStoreUtil.loadState(app);
        assertEquals("Ann Example", app.text);
        assertEquals("AAAAAAAAAAAA", app.statusText);
        assertFalse("a well-formed code alone does not register", app.state.showLabels);
    }

    /**
     * Fills the name and code fields and fires an Accept command at the form on the event thread.
     */
    static void accept(final RegistrationForm form, final String name, final String code)
            throws Exception {
        onEvents(new Action() {
            public void run() {
                form.fields[0].setString(name);
                form.fields[1].setString(code);
                form.commandAction(new Command("Accept", Command.SCREEN, 1), form.form);
            }
        });
    }

    /**
     * Polls until the display shows an Alert with exactly this message.
     */
    static void awaitAlert(final Display display, final String message) throws Exception {
        await("alert " + message, new Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof Alert
                       && message.equals(((Alert) display.getCurrent()).getString());
            }
        });
    }

    @Test
    public void soundPlaysGameEventsUnlessSwitchedOff() throws Exception {
        // With sound mode 2, a hard drop must make the Sound play at gain 128.
        assertTrue(SoundPlayer.soundEnabled);
        app.delayedDrop = 0;
        app.soundMode = 2;
        app.soundPlayer.applySettings();
        startGame();
        press(HARD_DROP);
        Sound speaker = (Sound) field(app.soundPlayer, "player");
        assertTrue(speaker.plays > 0);
        assertEquals(128, speaker.gain);

        // The second half counts plays on the same Sound object read above; with sound mode 0, a
        // hard drop adds no plays.
        fresh();
        app.delayedDrop = 0;
        app.soundMode = 0;
        app.soundPlayer.applySettings();
        int plays = speaker.plays;
        startGame();
        press(HARD_DROP);
        assertEquals(plays, speaker.plays);
    }

    @Test
    public void settingsRegistrationAndTablesSurviveARestart() throws Exception {
        // destroyApp(false) saves the settings. The fields are then cleared, and code 2 reloads
        // them along with both one-entry tables.
        app.dirtyLayers = 3;
        app.text = "Ann Example";
        app.statusText = "AAAAAAAAAAAA";
        app.state.score = 9000;
        new HighScoreTable(app, 0).insertScore();
        new HighScoreTable(app, 1).insertScore();
        app.destroyApp(false);

        app.dirtyLayers = 0;
        app.text = app.statusText = "";
        runScreen(2);
        assertEquals(3, app.dirtyLayers);
        assertEquals("Ann Example", app.text);
        assertEquals(1, new HighScoreTable(app, 0).size());
        assertEquals(1, new HighScoreTable(app, 1).size());
    }
}
