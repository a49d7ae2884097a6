/*
 * Shows a form prefilled with the stored name and code. On Accept, the name is trimmed,
 * title-cased and must have at least 6 characters. The code is trimmed, upper-cased and passed
 * through decodeCode, which checks only its format and parity; the match against the name happens
 * later in Persistence.loadGame. Cancel runs screen 0.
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

class RegistrationForm implements CommandListener {

  JiFrac midlet;
  Form form;
  Display display;

  TextField[] fields;

  RegistrationForm(JiFrac mlt) {

    midlet = mlt;
    fields = new TextField[2];
  }


  void showForm() {

    fields[0] = new TextField("User Name:", midlet.label, 30, TextField.ANY);
    // The 12-character limit matches the fixed code length that decodeCode and loadGame expect.
    fields[1] = new TextField("Code:", midlet.text, 12, TextField.ANY);

    form = new Form("Reg. Details", fields);
    form.addCommand(new Command("Accept", Command.SCREEN, 1));
    form.addCommand(new Command("Cancel", Command.CANCEL, 2));
    display = Display.getDisplay(midlet);
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  public void commandAction(Command c, Displayable d) {

    if (c.getCommandType() == Command.SCREEN) {

      String text, label;
      Alert alert = null;

      label = fields[0].getString().trim();
      label = RandomUtil.toTitleCase(label);

      if (label.length() < 6) {
        showError("User name must have at least 6 chars.");
        return;
      }
      // Stored before the code is checked, so a rejected code still leaves the new name on the
      // midlet.
      midlet.label = label;

      text = fields[1].getString().trim().toUpperCase();

      if (Persistence.decodeCode(text) != null) {
        midlet.text = text;
        finish(3);
      } else {
        showError("Invalid reg. code");
      }

      // Reached after both code outcomes, so the name is saved even when the alert is shown, and
      // midlet.text then keeps its earlier value.
      Persistence.saveGame(midlet);

    } else {

      finish(0);
    }

    return;
  }

  /**
   * Runs the chosen screen and then hands the display back to the game canvas.
   */
  private void finish(int ordinal) {

    form = null;
    midlet.runScreen(ordinal);
    display.setCurrent(midlet.canvas);
  }

  private void showError(String msg) {

    Alert alert;

    alert = new Alert("", msg, null, AlertType.ERROR);
    display.setCurrent(alert, form);
  }
}
