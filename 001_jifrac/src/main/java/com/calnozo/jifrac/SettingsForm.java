package com.calnozo.jifrac;

class SettingsForm extends Menu {   
 boolean valuesShown = false;
 private final GameController owner;

 SettingsForm(final GameController setParams) { super(setParams.canvas, false); owner = setParams; }

 public void refresh() {
   owner.drawTitle();
   super.refresh();
   // Drawn after the menu so the notice sits on top near the bottom edge.
   if (valuesShown)
     owner.canvas.drawText("Values activated", 0, owner.canvas.height-19, -owner.canvas.width, (short)0, (short)7, 0);
 }
}
