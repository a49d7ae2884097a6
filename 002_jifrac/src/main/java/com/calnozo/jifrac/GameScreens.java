/*
 * Drives the game's screens outside play: main menu, local and world score tables, settings,
 * about, intro, quit and pause menu. Most show methods first call layoutHeader to repaint the
 * header and set the title fields. They then install either a Menu as key handler or an overlay
 * Renderable, and wire soft-key listeners that call another show method, so navigation is a chain
 * of callbacks. The title, titleStyle, titleHeight and layoutHeight fields are shared:
 * layoutHeader and the show methods write them, while drawTitle, the overlays, MainMenuForm,
 * SettingsMenu and TextBlock read them at paint time. init must run before any show method, since
 * they all use canvas, midlet and state.
 */
package com.calnozo.jifrac;

import java.util.Calendar;
import java.util.Date;

//screens
class GameScreens
{
  JiFrac midlet;
  GameScreen canvas;
  GameState state;
  int lineSpacing;
  /**
   * Local rank from the last showResults; the world-score screen's Continue key reads it through
   * getTopScore to highlight the same row in the local table.
   */
  private int topScore;
  private String title;
  private short titleStyle;
  /**
   * titleHeight holds the value drawResourceImage returned for the title image and is used as the
   * left x offset of title and menu text; layoutHeight is the y where content below the header
   * starts.
   */
  private int titleHeight, layoutHeight;
  
  boolean init( GameScreen canvas )
  {
    this.canvas = canvas;
    midlet = canvas.midlet;
    state = canvas.state;
    // Font 0's height capped at 11, so a 13-pixel font gives a spacing of 11 while a 9-pixel font
    // stays at 9.
    lineSpacing = Math.min( canvas.fontHeight( (short)0 ), 11 );
    return true;
  }
  
  void showMainMenu()
  {
    midlet.releaseResources();
    midlet.sound.playMusic( 1 );
    layoutHeader( true, (short)9 );
    //main menu
    Menu mainMenu = new MainMenuForm( this );
    int fh = canvas.fontHeight( (short)4 );
    // The offset is min(12, fh+2) - fh: with fh 8 it is 2, with fh 14 it is -2, so large fonts get
    // rows packed tighter.
    mainMenu.setRowOffset( Math.min( 12, fh+2 ) - fh );
    // The stored menuChoice holds the last chosen command (see handleCommand), so the menu reopens
    // with that item selected.
    mainMenu.setItems( Messages.menuItems, state.menuChoice );
    // Row 4 opens the music settings in handleCommand, so it is only selectable when music is
    // available.
    mainMenu.setEnabled( 4, midlet.sound.musicAvailable );
    mainMenu.showMenu();
    mainMenu.setListener( new ItemListener(){
      public void onItemChosen( Menu menu, int index ){
        handleCommand( index );
      }
    });
    canvas.setKeyHandler( mainMenu );
    ChangeListener quit = new ChangeListener(){
        public void onChange( short key ){
        midlet.exit();
      }
    };
    canvas.setMenu( mainMenu, quit, (short)-1, (short)0, "Select", "Quit" );
    canvas.requestRepaint();
  }
  
  /**
   * Maps main-menu rows to actions: 0 and 1 start a game using the row as its argument, 2 opens
   * the local table with nothing highlighted, 3 settings, 4 music settings, 5 about, 6 exits; any
   * other value only updates menuChoice.
   */
  void handleCommand( int cmd )
  {
    state.menuChoice = cmd;

    switch( cmd ){
      case 0:
      case 1:
        midlet.startGame( (short)cmd );
        break;
      case 2:
        showScoreEntry( -1, false );
        break;
      case 3:
        showSettings();
        break;
      case 4:
        midlet.sound.openMusicSettings();
        break;
      case 5:
        showAbout();
        break;
      case 6:
        midlet.exit();
        break;
    }
  } 
  
  /**
   * A negative spriteId, or a sprite that fails to decode, falls back to a filled background and a
   * header 14 high; otherwise a frame is drawn and the header ends 5 below canvas.imageY. With
   * title set, the title image is drawn and the header grows to at least 20.
   */
  void layoutHeader( boolean title, short spriteId )
  {
    // Reset so a screen without the title image draws its title text from x 0.
    titleHeight = 0;
    if( spriteId < 0 || !canvas.decodeSprite( spriteId ) ){
      canvas.selectColor( (short)1 );
      canvas.fillBackground();
      layoutHeight = 14;      
    }else{
      canvas.drawFrame();
      layoutHeight = canvas.imageY + 5;
    }
    if( title )
    {
      titleHeight = canvas.drawResourceImage( (short)2, 2, 0 );
      layoutHeight = Math.max( layoutHeight, 20 );
    }
  }
  
  /**
   * Formats a millisecond timestamp in the default time zone as unpadded day, month name from
   * Messages.monthNames, and zero-padded two-digit year; day 5, month index 2, year 2007 gives
   * "5-" + monthNames[2] + "-07".
   */
  public static String formatDate( long date )
  {
    //dd-MMM-yy
    Calendar cal = Calendar.getInstance();
    cal.setTime( new Date( date ) );
    int yy = cal.get( Calendar.YEAR ) % 100;    
    String d = "" + cal.get( Calendar.DAY_OF_MONTH );
    String m = Messages.monthNames[ cal.get( Calendar.MONTH ) ];
    String y = ((yy < 10) ? "0" : "") + yy;
    return d + "-" + m + "-" + y;
  }

  /**
   * Centres the title vertically in the header: with layoutHeight 20 and font height 11, y =
   * (20-11-1)/2 = 4; a font taller than the header clamps y to 0. A null title draws nothing.
   */
  void drawTitle()
  {
    if( title != null )
    {
      int y = (layoutHeight - canvas.fontHeight( (short)3 ) - 1) / 2;
      if( y < 0 ) y = 0;
      canvas.drawText( title, titleHeight, y, -(canvas.screenWidth-titleHeight), (short)3, titleStyle, 0 );
    }
  }
  
  /**
   * Only mode 0 records scores; any other mode returns straight to the main menu. Each insert
   * result is used as the highlighted rank, and a negative value means the score did not place in
   * that table.
   */
  void showResults()
  {
    int myRank = -1, worldRank = -1;
    if( state.mode != 0 )
    {
      showMainMenu();
    }
    else
    {
      ScoreTable myScores = new ScoreTable( midlet, 0 );
      topScore = myRank = myScores.insert();
      ScoreTable worldScores = new ScoreTable( midlet, 1 );
      worldRank = worldScores.insert();
      // A world placement is shown first; its Continue key then opens the local table using the
      // rank kept in topScore.
      if( worldRank >= 0 )
        showWorldScores( worldRank, true );
      else
        showScoreEntry( myRank, true );
      // Paints the new score screen before the save and sound effect run, and both happen only
      // when at least one table took the score.
      canvas.flushRepaints();
      if( myRank >= 0 || worldRank >= 0 )
      {
        Persistence.saveGame( midlet );
        midlet.sound.playEffect( 6 );
      }
    }
  }
  
  /**
   * Local score table. A negative rank browses with no highlight, 0 marks a new best and above 0
   * another local place. The left key starts a new game when coming from play. From the menu it
   * opens the world codes screen only if that table has entries, otherwise the left key gets no
   * listener or label.
   */
  void showScoreEntry( final int rank, boolean fromGame )
  {
    int music;
    if( rank < 0 )
    {
      title = "TOP SCORES";
      titleStyle = 8;
      music = 11;
    }
    else
    {
      if( rank == 0 )  //new record
      {
        title = "New Record !!!";
        titleStyle = 7;
      }
      else             //local high score
      {
        title = "New Top Score !";
        titleStyle = 3;
      }
      music = 12;
    }
    midlet.sound.playMusic( music );
    
    layoutHeader( true, (short)-1 );
    canvas.setKeyHandler( null );
    ChangeListener action = null;
    String actionLabel = null;
    if( fromGame )
    {
      action = new ChangeListener(){
        public void onChange( short input ){
          midlet.startGame( (short)0 );
        }
      };
      actionLabel = "Game";
    }
    else if( new ScoreTable( midlet, 1 ).size() > 0 )
    {
      action = new ChangeListener(){
        public void onChange( short input ){
          showWorldScores( -1, false );
        }
      };
      actionLabel = "Codes";
    }
    ChangeListener done = new ChangeListener(){
      public void onChange( short input ){
        showMainMenu();
      }
    };  
    canvas.setMenu( action, done, (short)1, (short)3, actionLabel, "Menu" );
    
    // Each render reads a fresh ScoreTable, so rows show the stored scores at paint time rather
    // than a snapshot taken here.
    canvas.setOverlay( new Renderable(){
      private int highlight = rank;

      public void render()
      {
        drawTitle();
        ScoreTable table = new ScoreTable( midlet, 0 );
        short fontId = 0;
        // Rank and date columns are sized from sample strings and the score column fills the space
        // between, with 8 of gap on each side. On a 128-wide screen with rank width 12 and date
        // width 40, the date starts at 86 and the score at 20, with width 58.
        int[] colX = new int[ 3 ];
        int[] colW = new int[ 3 ];
        colX[ 0 ] = 0;
        colW[ 0 ] = canvas.textWidth( "10.", fontId );
        colW[ 2 ] = canvas.textWidth( "31-Oct-99", fontId );
        colX[ 2 ] = canvas.screenWidth - colW[ 2 ] - 2;
        colX[ 1 ] = colX[ 0 ] + colW[ 0 ] + 8;
        colW[ 1 ] = colX[ 2 ] - colX[ 1 ] - 8;
        int rowY = getLayoutHeight( GameScreens.this );
        SaveRecord se;
        // Reads entries with next() until it returns null; i counts rows from 0 and is compared
        // with the highlighted rank.
        for( int i = 0; (se=(SaveState)table.next()) != null;  )
        {
          short style;
          int color;
          // The highlighted row gets the next style id and colour 3. The first three rows get
          // colour 7, and on displays with fewer than 16 colours also the next style, and every
          // other row gets colour 2.
          if( i == highlight )
          {
            style = (short)(fontId+1);
            color = 3;
          }
          else
          {
            style = fontId;
            if( i < 3 ){
              color = 7;
              if( canvas.numColors < 16 )
                style = (short)(fontId + 1);
            }else{
              color = i < 3 ? 7 : 2;
            }
          }
          String place = (i+1) + ".";
          canvas.drawText( place, colX[ 0 ], rowY, colW[ 0 ], style, (short)color, 0 );
          // Only the rank cell of a top-three row keeps the altered style; score and date return
          // to the base style unless the row is highlighted.
          if( i != highlight ) style = fontId;
          canvas.drawText( se.score+"", colX[ 1 ], rowY, colW[ 1 ], style, (short)color, 0 );
          String dt = formatDate( se.timestamp );
          canvas.drawText( dt, colX[ 2 ], rowY, colW[ 2 ], style, (short)color, 0 );
          rowY += lineSpacing;
          i++;
        }
      }
    });
    canvas.requestRepaint();
  }
  
  /**
   * World score table, where each entry takes two text lines: rank, score and date, then the
   * player name in font 2. A gap of lineSpacing+4 follows each entry, and a negative rank browses
   * with nothing highlighted.
   */
  void showWorldScores( final int rank, boolean fromGame )
  {
    int newScore = state.score;
    
    if( rank < 0 ){
      title = "Submission Codes";
      titleStyle = 8;
    }else{
      title = "World-Wide Score !";
      titleStyle = 7;
    }
    layoutHeader( true, (short)-1 );
    canvas.setOverlay( new Renderable(){
      private int highlight = rank;
      
      public void render()
      {
        drawTitle();
        ScoreTable table = new ScoreTable( midlet, 1 );
        int wwidth = canvas.textWidth( "9. ", (short)1 );
        int lspace = lineSpacing+4;
        int y = getLayoutHeight( GameScreens.this ) + 4;         
        ScoreRecord se;
        final short font = 0, fontCode = 2;
        for( int i = 0; (se=(ScoreRecord)table.next()) != null;  )
        {
          int color;
          int bldStyle;
          if( i == highlight ){
            color = 7;
            bldStyle = 1;
          }else{
            color = 2;
            bldStyle = 0;
          }
          short style = (short)(font + bldStyle);
          String place = (i+1)+"."; 
          canvas.drawText( place, 0, y, wwidth, style, (short)color, 0 );            
          canvas.drawText( se.score+"", wwidth+4, y, 0, style, (short)color, 0 );
          canvas.drawText( formatDate(se.timestamp), 0, y, canvas.screenWidth, style, (short)color, 0 );
          y += lineSpacing;          
          canvas.drawText( se.playerName, wwidth+4, y, 0, (short)(fontCode+bldStyle), (short)color, 0 );
          y += lspace;
          i++;
        }
        // The submission text is anchored to the bottom: with height 160 and spacing 11 its first
        // line starts at 160 - 33 - 4 = 123.
        y = canvas.screenHeight-(lineSpacing*3)-4;
        canvas.drawText( Messages.submitText[0], 0, y, 0, (short)0, (short)3, 0 );
        y += lineSpacing;
        canvas.drawText( Messages.submitText[1], 0, y, -canvas.screenWidth, (short)0, (short)6, 0 );
      }
    });
    canvas.setKeyHandler( null );
    ChangeListener action = null;
    String actionLabel = null, doneLabel;
    // From a game only input 1 acts, opening the local table at topScore's rank. From the menu,
    // input 1 returns to the main menu and any other input opens the local table.
    if( fromGame ){
      action = new ChangeListener(){
        public void onChange( short input ){
          if( input == 1 )
            showScoreEntry( getTopScore( GameScreens.this ), true );
        }
      };
      doneLabel = "Continue";
    }else{
      action = new ChangeListener(){
        public void onChange( short input ){
          if( input == 1 )
            showMainMenu();
          else
            showScoreEntry( -1, false );
      }
      };
      doneLabel = "Menu";
      actionLabel = "Scores";
    }
    canvas.setSoftKeys( action, (short)1, (short)3, actionLabel, doneLabel );
    canvas.requestRepaint();    
  }
  
  void showAbout()
  {
    layoutHeader( true, (short)10 );
    title = "ABOUT iFRAC";
    titleStyle = 8;
    canvas.setKeyHandler( null );
    ChangeListener done = new ChangeListener(){
      public void onChange( short input ){
        showMainMenu();
      }
    };  
    canvas.setMenu( null, done, (short)1, (short)7, null, "Menu" );
    // Credit lines are drawn below the header by TextBlock, with 3 as the default value for
    // unmarked lines.
    canvas.setOverlay( new TextBlock( this, Messages.creditLines, (short)3 ) );
    canvas.requestRepaint();
  }

  /**
   * Loads the saved data and applies sound levels, then returns false without showing anything if
   * Messages.isValid fails. With state.dirty set it goes straight to the main menu; otherwise it
   * shows a notice whose keys open the registration form or the main menu.
   */
  boolean showIntro()
  {
    Persistence.loadGame( midlet );
    midlet.sound.applyLevels();
    if( !Messages.isValid() )
      return false;
    if( state.dirty )
    {
      showMainMenu();
    }
    else
    {
      layoutHeader( false, (short)11 );
      title = "Registration notice";
      titleStyle = 3;
      canvas.setOverlay( new TextBlock( this, Messages.registrationLines, (short)2 ) );
      canvas.setKeyHandler( null );
      ChangeListener reg = new ChangeListener(){
        public void onChange( short input ){
          (new RegistrationForm( midlet )).showForm();
        }
      };
      canvas.setMenu( reg, new ChangeListener(){
          public void onChange( short input ){
          showMainMenu();
        }
      }, (short)1, (short)7, "Register", "Play" );
    }
    return true;
  }
  
  void showQuit()
  {
    // Thank-you screen with no title text; only the right soft key is wired, and it exits.
    layoutHeader( false, (short)11 );
    title = null;
    canvas.setOverlay( new TextBlock( this, Messages.thankYouLines, (short)2 ) );
    canvas.setKeyHandler( null );
    ChangeListener quit = new ChangeListener(){
      public void onChange( short input ){
        midlet.exit();
      }
    };
    canvas.setMenu( null, quit, (short)4, (short)7, null, "Quit" );
  }
  
  //options
  void showSettings()
  {
    // Builds the settings menu from the current midlet options. Accepting writes every option
    // back, saves and returns to the main menu after a pause; Cancel returns without writing
    // anything.
    midlet.releaseResources();
    layoutHeader( true, (short)12 );
    title = "SETTINGS";
    titleStyle = 8;
    final SettingsMenu settings = new SettingsMenu( this );
    int fh = canvas.fontHeight( (short)4 );
    // With the row cap of 15, fh 10 gives an offset of 2 and fh 16 gives -1.
    settings.setRowOffset( Math.min( 15, fh+2 ) - fh );
    settings.setItems( Messages.settingLabels, 0 );
    settings.setEnabled( 2, midlet.sound.soundSupported );
    settings.setEnabled( 3, midlet.sound.volumeControlSupported );
    settings.setEnabled( 4, midlet.sound.musicAvailable );
    settings.setEnabled( 5, canvas.repeatEvents );

    // The start level is shown one higher than the stored startLevel, and the listener subtracts 1
    // when reading it back.
    settings.setIcon( 0, new Selector( 1, 9, midlet.startLevel+1 ) );
    settings.setIcon( 1, new Selector( 0, 5, midlet.dirtyLayers ) );
    settings.setIcon( 2, new Selector( Messages.soundModes, midlet.soundLevelIndex ) );
    settings.setIcon( 3, new Selector( Messages.volumeLevels, midlet.volumeIndex ) );
    settings.setIcon( 4, new Selector( Messages.yesNo, midlet.musicOn ) );
    settings.setIcon( 5, new Selector( Messages.yesNo, midlet.delayedDrop ) );
    settings.setListener( new ItemListener(){
      private final SettingsMenu settingsMenu = settings;

      public void onItemChosen( Menu menu, int index ) {
        midlet.startLevel = (short)(menu.getIconIndex( 0 )-1);
        midlet.dirtyLayers = (short)menu.getIconIndex( 1 );
        midlet.soundLevelIndex = (short)menu.getIconIndex( 2 );
        midlet.volumeIndex = (short)menu.getIconIndex( 3 );
        short lastMusic =  (short)menu.getIconIndex( 4 );
        // Forced to 0 when the canvas has no repeat events, matching row 5 being disabled in that
        // case.
        midlet.delayedDrop = canvas.repeatEvents ? (short)menu.getIconIndex( 5 ) : 0;               
        midlet.sound.applyLevels();
        // Music is started or paused only when the choice changed, so accepting with music
        // unchanged does not restart the track.
        if( midlet.musicOn != (lastMusic) ){
          midlet.musicOn = lastMusic;
          if( lastMusic == 0 )
            midlet.sound.pauseMusic();
          else
            midlet.sound.playMusic( 1 );
        }
        Persistence.saveGame( midlet );
        settingsMenu.changed = true;
        canvas.requestRepaint();
        // Flushing paints the "New settings are active." line before the sleep blocks this thread
        // for two seconds; an interruption is ignored and the main menu follows anyway.
        canvas.flushRepaints();
        try { Thread.sleep( 2000 ); }
        catch( Exception e ){ }
        showMainMenu();
      }
    } );
    canvas.setKeyHandler( settings );
    settings.showMenu();
    canvas.setMenu( settings, new ChangeListener()
    {
      public void onChange( short input ){
        showMainMenu();
      }
    }, (short)1, (short)3, "Accept", "Cancel" );
    canvas.requestRepaint();
  }
  
  //pause menu
  void showPauseMenu( GameApp app )
  {
    // Rows 0 to 4 show game figures as single-value selectors and are set to state 1, while rows 5
    // to 8 hold the sound and drop options. Selection starts at row 5, the first option row.
    Menu menu = new PauseMenu( app );
    short row;
    short font = 4;
    // Screens under 160 high switch to font 2, with the second font depending on whether the
    // display is in colour.
    if( canvas.screenHeight < 160 )
    {
      font = 2;
      short fScore = canvas.colorDisplay ? (short)2 : (short)3;
      menu.setFonts( font, fScore );
    }
    menu.setItems( Messages.pauseLabels, 5 );
    int fh = canvas.fontHeight( font );
    // Same row sizing as the other menus, capped at 14: fh 10 gives 2, fh 15 gives -1.
    menu.setRowOffset( Math.min( 14, fh+2 ) - fh );
    for( row = 0; row < 5; row++ )
      menu.setState( row, 1 );
    menu.setEnabled( 5, midlet.sound.soundSupported );
    menu.setEnabled( 6, midlet.sound.volumeControlSupported );
    menu.setEnabled( 7, midlet.sound.musicAvailable );
    menu.setEnabled( 8, canvas.repeatEvents );
    int v = state.score;
    menu.setIcon( 0, new Selector( v, v, v ) );
    v = state.place;
    // A negative place value marks row 1 with state 2 but still sets its icon; a negative
    // layersLeft value skips row 3's icon.
    if( v < 0 )
      menu.setState( 1, 2 );
    menu.setIcon( 1, new Selector( v, v, v ) );
    v = state.lines;
    menu.setIcon( 2, new Selector( v, v, v ) );
    v = state.layersLeft;
    if( v < 0 )
      menu.setState( 3, 2 );
    else
      menu.setIcon( 3, new Selector( v, v, v ) );
    v = state.blocks;
    menu.setIcon( 4, new Selector( v, v, v ) );

    menu.setIcon( 5, new Selector( Messages.soundModes, midlet.soundLevelIndex ) );
    menu.setIcon( 6, new Selector( Messages.volumeLevels, midlet.volumeIndex ) );
    menu.setIcon( 7, new Selector( Messages.yesNo, midlet.musicOn ) );
    menu.setIcon( 8, new Selector( Messages.yesNo, midlet.delayedDrop ) );
    menu.showMenu();
    canvas.setKeyHandler( menu );
    // The menu is its own soft-key listener, so PauseMenu.onChange receives the Quit and Continue
    // keys.
    canvas.setSoftKeys( menu, (short)1, (short)8, "Quit", "Continue" );
    canvas.requestRepaint();
  }
  
  class PauseMenu extends Menu implements ChangeListener
  {
    GameApp app;
    PauseMenu( GameApp app ){
      super( canvas, false );
      this.app = app;
    }
    
    public void paintItems(){
      // The header and title are redrawn on every paint of the menu, since this screen installs no
      // overlay.
      layoutHeader( true, (short)-1 );
      title = "Game Paused";
      titleStyle = 8;
      drawTitle();
      super.paintItems();
    }
    
    /**
     * Saves the sound options changed while paused; command 0 (Quit) ends the game and any other
     * command (Continue) resumes play.
     */
    public void onChange( short command )
    {
      midlet.soundLevelIndex = (short)getIconIndex( 5 );
      midlet.volumeIndex = (short)getIconIndex( 6 );
      midlet.musicOn = (short)getIconIndex( 7 );
      midlet.delayedDrop = (short)getIconIndex( 8 );
      midlet.sound.applyLevels();
      if( command == 0 )
        app.gameOver();
      else
        app.resume();
    }
  }
  
  /**
   * Static accessors for private header and score fields, used by MainMenuForm, TextBlock and the
   * overlays in this class; the setters return the value they assign.
   */
  static int getTitleHeight( GameScreens screens ){ return screens.titleHeight; }
  static int getLayoutHeight( GameScreens screens ){ return screens.layoutHeight; }
  static int getTopScore( GameScreens screens ){ return screens.topScore; }
  static String setTitle( GameScreens screens, String title ){ return screens.title = title; }
  static short setTitleStyle( GameScreens screens, short style ){ return screens.titleStyle = style; }

}
