/*
 * Static lookup data: row heights, parallel font parameter arrays, and key-to-command tables
 * wrapped in ShortTable. The command codes in keyMap match the codes that Grid.onAction switches
 * on.
 */
package com.calnozo.jifrac;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

class Tables
{

 
  /**
   * Row heights in pixels of the text screens, settings, pause menu and main menu, all 9.
   */
  static int rowHeight = 9;
  static int settingsRowHeight = 9;
  static int pauseRowHeight = 9;
  static int mainMenuRowHeight = 9;
 
  private Tables() { }

  /**
   * Faces, styles and sizes are read in parallel: entry i of each makes font number i.
   */
  static final int fontFaces[] = { Font.FACE_SYSTEM, Font.FACE_SYSTEM,
                                   Font.FACE_PROPORTIONAL, Font.FACE_PROPORTIONAL,
                                   Font.FACE_PROPORTIONAL, Font.FACE_PROPORTIONAL };
  static final int fontStyles[] = { Font.STYLE_PLAIN, Font.STYLE_BOLD,
                                    Font.STYLE_PLAIN, Font.STYLE_BOLD,
                                    Font.STYLE_PLAIN, Font.STYLE_BOLD };
  static final int fontSizes[] = { Font.SIZE_SMALL, Font.SIZE_SMALL,
                                   Font.SIZE_SMALL, Font.SIZE_SMALL,
                                   Font.SIZE_MEDIUM, Font.SIZE_MEDIUM };

  static final int rowLimits[] = { 0, 0, 64, 64, 64, 64 };
  static final int colFlags[] = { 0, 1, 0, 1, 0, 1 };
  static final int defaultTimes[] = { 8, 8, 8, 8, 8, 8 };

  /**
   * Keypad 1/2/3 give 13/14/15, which Grid.onAction treats as moves with y - 1; 7/8/9 give 8/9/10,
   * moves with y + 1; 4/6 move x by -1/+1. Keys 5 and * rotate in opposite directions, and 0 drops
   * one layer. Device codes -1 to -4 reuse the codes of 2, 8, 4 and 6, and -8 gives 7, which ends
   * the game. # and -10 give 5, which onAction ignores.
   */
  static final KeyBinding keyBindings[] = {
 
// Numeric keypad

    new KeyBinding( Canvas.KEY_NUM1, (short)13 ),       // 1
    new KeyBinding( Canvas.KEY_NUM2, (short)14 ),       // 2
    new KeyBinding( Canvas.KEY_NUM3, (short)15 ),       // 3
    new KeyBinding( Canvas.KEY_NUM4, (short)11 ),       // 4
    new KeyBinding( Canvas.KEY_NUM5, (short)1 ),        // 5
    new KeyBinding( Canvas.KEY_NUM6, (short)12 ),       // 6
    new KeyBinding( Canvas.KEY_NUM7, (short)8 ),        // 7
    new KeyBinding( Canvas.KEY_NUM8, (short)9 ),        // 8
    new KeyBinding( Canvas.KEY_NUM9, (short)10 ),       // 9
    new KeyBinding( Canvas.KEY_STAR, (short)2 ),        // *
    new KeyBinding( Canvas.KEY_NUM0, (short)3 ),        // 0
    new KeyBinding( Canvas.KEY_POUND, (short)5 ),       // #
 
// Device-specific key codes

    new KeyBinding( -1, (short)14 ),
    new KeyBinding( -2, (short)9 ),
    new KeyBinding( -3, (short)11 ),
    new KeyBinding( -4, (short)12 ),
    new KeyBinding( -8, (short)7 ),
    new KeyBinding( -10, (short)5 ),

  };

  /**
   * Must come after keyBindings: static fields initialise in source order, so the bindings array
   * already exists when the ShortTable is built, and the same holds for the three maps below.
   */
  static final ShortTable keyMap = new ShortTable( keyBindings );

  static final KeyBinding selectBindings[] = {

    new KeyBinding( 8, (short)1 ),

  };

  static final ShortTable selectMap = new ShortTable( selectBindings );
  
  static final KeyBinding softKeyBindings[] = {
    new KeyBinding( Canvas.KEY_STAR, (short)1 ),       // *
    new KeyBinding( -10, (short)2 ),
    new KeyBinding( -7, (short)2 ),
    };

  static final ShortTable softKeyMap = new ShortTable( softKeyBindings );

  static final KeyBinding clearBindings[] = {
    
    new KeyBinding( 8, (short)2 ),
    
    };

  static final ShortTable clearMap = new ShortTable( clearBindings );

}
