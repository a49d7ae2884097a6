/*
 * Drives the part-002 screens: the licence-checked start, the scores and codes tables, settings,
 * about, registration, and a save-and-reload restart. Every test starts from fresh(), since Host
 * shares one JiFrac per JVM. Soft keys are fired through the canvas's commandAction, as the host
 * does.
 */
package com.calnozo.jifrac;

import static com.calnozo.jifrac.Host.*;
import static com.calnozo.jifrac.host.HostDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/** One test for each screen job of part 002, begun behind the licence check on the hosted JiFrac. */
public class MenusTest {

    JiFrac app;

    @Before
    public void setUp() throws Exception {
        app = fresh();
    }

    @Test
    public void startLoadsSettingsThenTheLicenceCheckKeepsTheScreenBlank() throws Exception {
        // Saves volumeIndex 2 and clears it in memory. Code 2 must reload it yet show nothing,
        // leaving the earlier Alert current once all queued events have run.
        app.volumeIndex = 2;
        Persistence.saveGame(app);
        app.volumeIndex = 0;
        final Alert before = new Alert("before");
        app.canvas.display.setCurrent(before);
        awaitCurrent(before);

        assertFalse(runScreen(2));
        assertEquals(2, app.volumeIndex);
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
    public void scoresAndCodesSwitchTablesAndReturnToTheMenu() throws Exception {
        runScreen(0);
        press('3');
        // In this part, an empty codes table leaves the left label as an empty string, not null.
        assertEquals("no Codes button while that table is empty", "", softLabel(0));

        // 7000 is inserted into table 1 directly and the menu reopened, so the scores screen sees
        // it. The left soft key toggles between Codes and Scores, and the right soft key returns
        // to the menu.
        app.state.score = 7000;
        new ScoreTable(app, 1).insert();
        runScreen(0);
        press('3');
        assertEquals("Codes", softLabel(0));
        soft(0);
        assertEquals("Scores", softLabel(0));
        soft(0);
        assertEquals("Codes", softLabel(0));
        soft(1);
        assertTrue(app.canvas.keyHandler instanceof MainMenuForm);
    }

    @Test
    public void settingsAcceptAppliesAndSavesAndCancelLeavesThem() throws Exception {
        runScreen(0);
        press('4');
        // One step right followed by the right soft key cancels. Two steps followed by the left
        // soft key accept startLevel 2, which loadGame then reads back.
        press(KEY_RIGHT);
        soft(1);
        assertTrue(app.canvas.keyHandler instanceof MainMenuForm);
        assertEquals("Cancel leaves the values", 0, app.startLevel);

        press('4');
        press(KEY_RIGHT);
        press(KEY_RIGHT);
        soft(0);
        assertEquals(2, app.startLevel);
        assertTrue(app.canvas.keyHandler instanceof MainMenuForm);
        app.startLevel = 0;
        Persistence.loadGame(app);
        assertEquals(2, app.startLevel);
    }

    @Test
    public void aboutShowsTheCreditLines() throws Exception {
        runScreen(0);
        press('6');
        // The overlay must hold the very creditLines array.
        assertSame(Messages.creditLines, ((TextBlock) overlay()).lines);
        assertEquals("Menu", softLabel(1));
    }

    static void awaitAlert(final Display display, final String message) throws Exception {
        await("alert " + message, new Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof Alert
                       && message.equals(((Alert) display.getCurrent()).getString());
            }
        });
    }

    @Test
    public void registrationRefusesBadEntriesAndStoresAWellFormedCode() throws Exception {
        final RegistrationForm form = new RegistrationForm(app);
        onEvents(new Action() {
            public void run() {
                form.showForm();
            }
        });
        awaitCurrent(form.form);

        // A three-letter name and an invalid code each raise their own alert, and the refused code
        // leaves text empty.
        accept(form, "Abe", "");
        awaitAlert(form.display, "User name must have at least 6 chars.");

        accept(form, "ann example", "AAAAAAAAAAA8");
        awaitAlert(form.display, "Invalid reg. code");
        assertEquals("", app.text);

        // The lower-case code is stored upper-cased with the name capitalised, and a well-formed
        // code alone leaves state.dirty false.
        accept(form, "ann example", "aaaaaaaaaaaa");
        assertSame(Messages.thankYouLines, ((TextBlock) overlay()).lines);
        app.label = app.text = "";
        Persistence.loadGame(app);
        assertEquals("Ann Example", app.label);
        assertEquals("AAAAAAAAAAAA", app.text);
        assertFalse("a well-formed code alone does not register", app.state.dirty);
    }

    /**
     * Sets both fields and fires Accept at the form on the event thread.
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

    @Test
    public void settingsRegistrationAndTablesSurviveARestart() throws Exception {
        // destroyApp(false) saves. After the fields are cleared, code 2 reloads the settings, the
        // music flag, the name and both one-entry tables.
        app.dirtyLayers = 3;
        app.musicOn = 1;
        app.label = "Ann Example";
        app.text = "AAAAAAAAAAAA";
        app.state.score = 9000;
        new ScoreTable(app, 0).insert();
        new ScoreTable(app, 1).insert();
        app.destroyApp(false);

        app.dirtyLayers = app.musicOn = 0;
        app.label = app.text = "";
        runScreen(2);
        assertEquals(3, app.dirtyLayers);
        assertEquals(1, app.musicOn);
        assertEquals("Ann Example", app.label);
        assertEquals(1, new ScoreTable(app, 0).size());
        assertEquals(1, new ScoreTable(app, 1).size());
    }
}
