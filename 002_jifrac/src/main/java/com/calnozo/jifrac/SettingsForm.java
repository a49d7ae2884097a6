/*
 * Builds a form of 13 text fields preset from the sound player's music names, followed by a note
 * listing special names, and shows it. When Accept is chosen, the trimmed entries are copied back
 * into the player, which then resolves its music directory, plays music 1 and saves the names.
 * Either command returns the display to the game canvas. show must run before commandAction, since
 * it sets the items and the display.
 */
package com.calnozo.jifrac;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form for entering music file names.
 */
class SettingsForm implements CommandListener {
    JiFrac app;
    Form form;
    Display display;
    Item[] items;

    SettingsForm(JiFrac app) {
        this.app = app;
        // 13 text fields plus one trailing note.
        items = new Item[14];
    }

    void show() {
        SoundPlayer player = app.sound;
        int i = 0;
        for (i = 0; i < (items.length - 1); i++)
            items[i] = new TextField(Messages.musicLabels[i],
                    player.musicNames[i], 256, TextField.ANY);
        // The loop above exits with i at 13, the last slot.
        items[i] = new StringItem("Special names:", "%continue, %restart, %none");
        form = new Form("Music File Names", items);
        form.addCommand(new Command("Accept", Command.SCREEN, 1));
        form.addCommand(new Command("Cancel", Command.CANCEL, 2));
        display = Display.getDisplay(app);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd.getCommandType() == Command.SCREEN) {
            SoundPlayer player = app.sound;
            // Only the first 13 items are cast, because slot 13 holds the StringItem.
            for (int i = 0; i < 13; i++) {
                TextField item = (TextField)items[i];
                String buf = item.getString().trim();
                player.musicNames[i] = buf;
            }
            player.resolveMusicDir();
            player.playMusic(1);
            player.saveMusicNames();
        }
        form = null;
        display.setCurrent(app.canvas);
    }
}
