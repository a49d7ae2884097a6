package com.calnozo.jifrac;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

class Tables
{

 
  /**
   * Four mutable timing values, all starting at 9.
   */
  static int timerA = 9;
  static int timerD = 9;
  static int timerC = 9;
  static int timerB = 9;
 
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
   * Maps key codes to the action codes handled in Grid.onAction; the keypad digits are laid out as
   * directions, for example 4 moves left and 6 moves right.
   */
  static final ScoreEntry keyBindings[] = {
 
// Numeric keypad

    new ScoreEntry( Canvas.KEY_NUM1, (short)13 ),       // 1
    new ScoreEntry( Canvas.KEY_NUM2, (short)14 ),       // 2
    new ScoreEntry( Canvas.KEY_NUM3, (short)15 ),       // 3
    new ScoreEntry( Canvas.KEY_NUM4, (short)11 ),       // 4
    new ScoreEntry( Canvas.KEY_NUM5, (short)1 ),        // 5
    new ScoreEntry( Canvas.KEY_NUM6, (short)12 ),       // 6
    new ScoreEntry( Canvas.KEY_NUM7, (short)8 ),        // 7
    new ScoreEntry( Canvas.KEY_NUM8, (short)9 ),        // 8
    new ScoreEntry( Canvas.KEY_NUM9, (short)10 ),       // 9
    new ScoreEntry( Canvas.KEY_STAR, (short)2 ),        // *
    new ScoreEntry( Canvas.KEY_NUM0, (short)3 ),        // 0
    new ScoreEntry( Canvas.KEY_POUND, (short)5 ),       // #
 
// Device-specific key codes

    new ScoreEntry( -1, (short)14 ),
    new ScoreEntry( -2, (short)9 ),
    new ScoreEntry( -3, (short)11 ),
    new ScoreEntry( -4, (short)12 ),
    new ScoreEntry( -8, (short)7 ),
    new ScoreEntry( -10, (short)5 ),

  };

  static final ShortTable keyMap = new ShortTable( keyBindings );

  static final ScoreEntry selectBindings[] = {

    new ScoreEntry( 8, (short)1 ),

  };

  static final ShortTable selectMap = new ShortTable( selectBindings );
  
  /**
   * Both * and the soft key codes open or close the menu; -10 appears here and also in
   * keyBindings.
   */
  static final ScoreEntry softKeyBindings[] = {
    new ScoreEntry( Canvas.KEY_STAR, (short)1 ),       // *
    new ScoreEntry( -10, (short)2 ),
    new ScoreEntry( -7, (short)2 ),
    };

  static final ShortTable softKeyMap = new ShortTable( softKeyBindings );

  static final ScoreEntry clearBindings[] = {
    
    new ScoreEntry( 8, (short)2 ),
    
    };

  static final ShortTable clearMap = new ShortTable( clearBindings );

}
