/*
 * Renders an array of text lines below the header, one per lineSpacing, after drawing the title.
 * Leading marker characters on each line, read until the first non-marker, pick the line's value,
 * add 3 pixels of space above it, or indent it by 8 each.
 */
package com.calnozo.jifrac;

class TextBlock implements Renderable
{
  String[] lines;
  short style;
  private final GameScreens screens;

  TextBlock( GameScreens screens, String[] lines, short style )
  {
    this.screens = screens;
    this.lines = lines;
    this.style = style;
  }

  public void render()
  {
    int y = GameScreens.getLayoutHeight( screens );
    int blocks = lines.length;
    int blockHeight = screens.lineSpacing;
    screens.drawTitle();
    for( int i = 0; i < blocks; i++ )
    {
      short style2 = style;
      int indent = 0;
      String line = lines[ i ];
      // leading marker characters pick the style, add spacing or indent the line
      for( boolean check = true; check && line.length() > 0; )
      {
        switch( line.charAt( 0 ) )
        {
          case '\n': style2 = 8; break;
          case '=': style2 = 3; break;
          case '-': style2 = 7; break;
          case '\r': style2 = 6; break;
          case '!': y += 3; break;
          case '>': indent += 8; break;
          default: check = false;
        }
        line = (check) ? line.substring( 1 ) : line;
      }
      // Font 0 is always used; the marker-chosen value goes in the argument slot other callers use
      // for colour.
      screens.canvas.drawText( line, indent, y, 0, (short)0, style2, 1 );
      y += blockHeight;
    }
  }
};
