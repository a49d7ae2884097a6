package com.calnozo.jifrac;

class SettingsMenu extends Menu
{
  boolean changed;
  private final GameScreens screens;
  
  SettingsMenu( GameScreens screens )
  {
    super( screens.canvas, false );
    this.screens = screens;
    changed = false;
  }
  
  /**
   * After the settings are accepted, a notice is drawn near the bottom of the screen.
   */
  public void paintItems()
  {
    screens.drawTitle();
    super.paintItems();
    if( changed )
    {
      screens.canvas.drawText( "New settings are active.", 0, screens.canvas.screenHeight-24,
                           -screens.canvas.screenWidth, (short)0, (short)7,
                           0 );
    }
  }
}
