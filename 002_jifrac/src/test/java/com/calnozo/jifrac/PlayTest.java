/*
 * Drives the hosted game through its menu keys and soft keys, then checks GameState, the canvas
 * images and the sound players. Each test gets a new app from fresh() in setUp. Most tests stop
 * the game's timer right after the start, so the piece moves only on the keys the test presses.
 * Where the timer, the results screen, the demo or the music form act on their own, the test polls
 * with await.
 */
package com.calnozo.jifrac;

import static com.calnozo.jifrac.Host.*;
import static com.calnozo.jifrac.host.HostDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test for each play, demo, sound and music job of part 002, behind the licence check. */
public class PlayTest {

    JiFrac app;
    GameState state;

    @Before
    public void setUp() throws Exception {
        app = fresh();
        state = app.state;
    }

    /** Starts a game (1) or the demo (2) from the main menu. */
    GameApp start(char item) throws Exception {
        // The menu choice is followed by an await for the key handler to become a GameApp, so
        // callers get the running game and never the menu.
        runScreen(0);
        press(item);
        await("game started", new Condition() {
            public boolean holds() {
                return app.canvas.keyHandler instanceof GameApp;
            }
        });
        return (GameApp) app.canvas.keyHandler;
    }

    /**
     * Cells are indexed 36*z + 6*y + x, so i % 36 is the place within a layer and 35 is the column
     * at x 5, y 5. For example, i 71 is skipped and i 70 is filled. Only empty cells get 9, so the
     * piece's own cells keep their type.
     */
    static void fillAllButOneColumn(PlayField field) {
        for (int i = 0; i < field.cells.length; i++)
            if (i % 36 != 35 && field.cells[i] == 0)
                field.cells[i] = 9;
    }

    @Test
    public void playMovesDropsAndSpeedsUpOnTheTintedBackground() throws Exception {
        GameApp game = start('1');
        game.stopTimer();
        assertEquals(1, state.phase);
        // A new piece starts with its top, position plus size, at z 12.
        assertEquals(12, state.position[2] + state.size[2]);

        press('6');
        assertEquals(1, state.position[0]);
        short z = state.position[2];
        press('0');
        assertEquals(z - 1, state.position[2]);
        game.startTimer();
        // z - 1 is the height after the key drop, so only a drop made by the restarted timer meets
        // this condition.
        await("the timer drops the piece", new Condition() {
            public boolean holds() {
                return state.position[2] < z - 1;
            }
        });
        game.stopTimer();

        assertEquals("Speed", softLabel(0));
        // The pixel before the level change is read only when the back image is 128 wide;
        // otherwise tint is -1.
        int tint = app.canvas.backImage.getWidth() == 128 ? pixel() : -1;
        soft(0);
        assertEquals(1, state.level);
        assertTrue("the background is re-tinted for the level", pixel() != tint);
        assertEquals(0x404000, pixel());
    }

    /**
     * Reads one ARGB pixel at (64, 64) of the back image and masks off alpha, so only the RGB tint
     * is compared.
     */
    int pixel() {
        int[] rgb = new int[1];
        app.canvas.backImage.getRGB(rgb, 0, 1, 64, 64, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void pauseShowsTheStatsAndContinueResumes() throws Exception {
        GameApp game = start('1');
        game.stopTimer();
        soft(1);
        assertTrue(app.canvas.keyHandler instanceof GameScreens.PauseMenu);
        assertEquals("Quit", softLabel(0));
        assertEquals("Continue", softLabel(1));

        // The second soft key now means Continue. It must bring back the same GameApp with its
        // board as the overlay, and the press that follows proves that keys move the piece again.
        soft(1);
        assertSame(game, app.canvas.keyHandler);
        assertSame(game.board, overlay());
        short x = state.position[0];
        press('6');
        assertEquals(x + 1, state.position[0]);
        game.stopTimer();
    }

    @Test
    public void aPauseFromThePhoneResumesTheSameGame() throws Exception {
        GameApp game = start('1');
        game.stopTimer();
        // The bridge gives the lifecycle calls a phone makes. A pauseApp followed by startApp must
        // resume this game and not build a new one.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(app);
        phone.pauseApp();
        phone.startApp();
        assertSame(game, app.canvas.keyHandler);
        assertSame(game.board, overlay());
    }

    @Test
    public void gameOverEntersBothTablesAndGameStartsAnother() throws Exception {
        GameApp game = start('1');
        game.stopTimer();
        // With score 6000, the 6020 read below is this score plus the 20 points the landing piece
        // earns, which is at least the 5000 the code table needs.
        state.score = 6000;
        fillAllButOneColumn(game.controller);
        // The one-column shaft leaves the drop too little room, so the game ends and the results
        // screen puts Continue on the right soft key.
        press('0');
        await("results shown", new Condition() {
            public boolean holds() {
                return "Continue".equals(softLabel(1));
            }
        });
        assertEquals(1, new ScoreTable(app, 0).size());
        ScoreRecord code = (ScoreRecord) new ScoreTable(app, 1).next();
        assertEquals(6020, code.score);
        assertEquals(15, code.playerName.length());

        // Continue leads to a screen whose left soft key is Game, and that key starts a new game
        // with a zero block count.
        soft(1);
        assertEquals("Game", softLabel(0));
        soft(0);
        await("new game", new Condition() {
            public boolean holds() {
                return app.canvas.keyHandler instanceof GameApp;
            }
        });
        assertEquals(0, state.blocks);
        ((GameApp) app.canvas.keyHandler).stopTimer();
    }

    @Test
    public void demoPlaysUntilTheClearKey() throws Exception {
        // Level 8 is set before the demo starts, so its first landing is expected within await's
        // five-second bound.
        app.startLevel = 8;
        start('2');
        assertEquals(1, state.mode);
        await("the computer lands a piece", new Condition() {
            public boolean holds() {
                return state.blocks > 0;
            }
        });
        // Key code -8 is the clear key; it leaves the demo for the main menu.
        press(-8);
        assertTrue(app.canvas.keyHandler instanceof MainMenuForm);
    }

    @Test
    public void musicFilesAreSavedAndPlayedForTheMenuAndTheLevels() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "jifrac-music");
        dir.mkdirs();
        for (String name : new String[] {"menu.mid", "speed1.mid"}) {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            // Each file starts with "MThd", which the media Manager checks before it makes a MIDI
            // player.
            out.write("MThd\0\0\0\6\0\0\0\1\0\140".getBytes("ISO-8859-1"));
            out.close();
        }
        app.musicOn = 1;
        runScreen(0);
        press('5');
        await("the Music Files form", new Condition() {
            public boolean holds() {
                return app.canvas.display.getCurrent() instanceof Form;
            }
        });
        // The SettingsForm is the Form's private listener field, read through HostDriver.field.
        final SettingsForm form = (SettingsForm) field(app.canvas.display.getCurrent(), "listener");
        final String folder = dir.getPath();
        // The fields are set and Accept is sent on the event thread, as a phone delivers commands.
        // The menu name is given without ".mid" and the level name with it.
        onEvents(new Action() {
            public void run() {
                ((TextField) form.items[0]).setString(folder);
                ((TextField) form.items[1]).setString("menu");
                ((TextField) form.items[2]).setString("speed1.mid");
                form.commandAction(new Command("Accept", Command.SCREEN, 1), form.form);
            }
        });
        await("back to the game's screen", new Condition() {
            public boolean holds() {
                return app.canvas.display.getCurrent() == app.canvas;
            }
        });
        // ".mid" is appended to the bare "menu" to form the path that plays.
        assertEquals(dir.getPath() + "/menu.mid", field(app.sound, "currentMusic"));
        Player music = (Player) field(app.sound, "musicPlayer");
        assertEquals(Player.STARTED, music.getState());
        assertEquals("audio/midi", music.getContentType());

        // Clearing the name in memory and reloading it must bring back "menu", so the form's names
        // are stored and not only held in the array.
        app.sound.musicNames[1] = "";
        app.sound.loadMusicNames();
        assertEquals("menu", app.sound.musicNames[1]);

        // Starting a game switches the music to the level track.
        start('1').stopTimer();
        assertEquals(dir.getPath() + "/speed1.mid", field(app.sound, "currentMusic"));
    }

    @Test
    public void effectsFollowTheSoundAndVolumeSettings() throws Exception {
        assertTrue(SoundPlayer.volumeControlSupported);
        // Sound level 2 and volume 2 give the effect player a level of 100. With delayedDrop 0,
        // the '#' press lands the piece and plays an AMR effect.
        app.soundLevelIndex = 2;
        app.volumeIndex = 2;
        app.delayedDrop = 0;
        app.sound.applyLevels();
        start('1').stopTimer();
        press('#');
        Player effect = (Player) field(app.sound, "activePlayer");
        assertEquals(Player.STARTED, effect.getState());
        assertEquals("audio/amr", effect.getContentType());
        assertEquals(100, ((VolumeControl) effect.getControl("VolumeControl")).getLevel());

        fresh();
        // Sound level 0 turns effects off, so '#' leaves the earlier player as the active one.
        app.soundLevelIndex = 0;
        app.delayedDrop = 0;
        app.sound.applyLevels();
        start('1').stopTimer();
        press('#');
        assertSame("switched off: no new effect", effect, field(app.sound, "activePlayer"));
    }
}
