/*
 * Paints the main menu: the version line and a second line beside the title image, then a footer
 * whose content depends on state.dirty, and finally the menu items.
 */
package com.calnozo.jifrac;

class MainMenuForm extends Menu
{
  private final GameScreens screens;

  MainMenuForm( GameScreens screens )
  {
    super( screens.canvas, true );
    this.screens = screens;
  }

  public void paintItems()
  {
    GameScreen canvas = screens.canvas;
    int x0 = GameScreens.getTitleHeight( screens )+1;
    int y0 = 0;
    int textWidth, xMax = canvas.screenWidth, yMax = canvas.screenHeight;
    final short msgFont = 1;
    int lh = screens.lineSpacing;
    int h2 = canvas.fontHeight( msgFont );
    final short font0 = 0;
    // Text width is the space from x0 to an image drawn near the right edge, whose returned value
    // is subtracted as its width.
    textWidth = xMax - x0 - canvas.drawResourceImage( (short)3, xMax-x0-8, 0 );
    textWidth -= 1;
    String vMsg = "iFRAC " + Persistence.getVersion( screens.midlet );    
    canvas.drawText( vMsg, x0, y0, -textWidth, msgFont, (short)7, 0 );
    canvas.drawText( "02-Jul-2003", x0, y0 + (lh + 0), -textWidth, font0, (short)7, 0 );

    if( screens.state.dirty )
    { 
      // Two footer lines above the bottom edge: with yMax 160, h2 10 and lh 11 the label starts at
      // 137 and midlet.label at 148.
      y0 = yMax - h2 - 2 - lh;
      canvas.drawText( Messages.licenseLabels[2], 2, y0, 0, font0, (short)2, 0 );
      canvas.drawText( screens.midlet.label, 0, y0+lh, -xMax,
                          (short)1, (short)3, 0 );
    }
    else
    {
      y0 = yMax - canvas.fontHeight( (short)4 ) - 0;
      canvas.drawText( Messages.licenseLabels[1], 0, y0, -xMax,
                          (short)4, (short)9, 0 );
    }
    super.paintItems();
  }
};
