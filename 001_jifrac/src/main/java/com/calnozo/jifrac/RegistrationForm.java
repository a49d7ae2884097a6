/*
 * Shows a form for a user name and a code, prefilled from app.text and app.statusText. On Accept,
 * the name is trimmed, title-cased and kept only if it has at least 6 characters. The code is
 * trimmed, upper-cased and kept when RecordStoreUtil.decodeKey returns non-null, after which
 * runScreen(3) runs. Cancel goes to runScreen(0), and an invalid entry shows an alert over the
 * form.
 */
package com.calnozo.jifrac;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

//------------------------------------------------------------------
class RegistrationForm implements CommandListener {

    JiFrac app;
    TextField[] fields;
    Display display;
    Form form;

    RegistrationForm(JiFrac application) {

        app = application;
        fields = new TextField[2];
    }

    void show() {

        fields[0] = new TextField("User Name:", app.text, 30, TextField.ANY);
        fields[1] = new TextField("Code:", app.statusText, 12, TextField.ANY);
        form = new Form("Reg. Details", fields);
        form.addCommand(new Command("Accept", Command.SCREEN, 1));
        form.addCommand(new Command("Cancel", Command.CANCEL, 2));
        display = Display.getDisplay(app);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {

        String text, statusText;

        if (command.getCommandType() == Command.SCREEN) {
            statusText = null;

            text = fields[0].getString().trim();
            text = RandomUtil.toTitleCase(text);
            if (text.length() < 6) {
                showError("6+ chars. needed for name");
                return;
            }
            // The name is stored before the code is checked, so it remains set even when the code
            // is rejected.
            app.text = text;

            text = fields[1].getString().trim();
            text = text.toUpperCase();
            if (RecordStoreUtil.decodeKey(text) != null) {
                app.statusText = text;
                finish(3);
            } else {
                showError("Invalid reg. code");
            }
            // This runs for an accepted or a rejected code alike, but not when the name was too
            // short.
            RecordStoreUtil.saveState(app);
        } else {
            finish(0);
        }
    }

    /**
     * Drops the form, switches the app screen, and returns the display to the game canvas.
     */
    private void finish(int action) {

        form = null;
        app.runScreen(action);
        display.setCurrent(app.canvas);
    }

    private void showError(String message) {

        Alert alert = new Alert("", message, null, AlertType.ERROR);
        // Once the alert is dismissed, the display returns to the form.
        display.setCurrent(alert, form);
    }
}
