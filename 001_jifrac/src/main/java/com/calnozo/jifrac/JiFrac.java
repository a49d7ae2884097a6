/*
 * MIDlet that owns the shared GameState, the canvas and the sound player, along with user settings
 * given defaults in the constructor. startApp sets up the canvas once and opens screen 2 through
 * runScreen. runScreen and startLevel both first release the previous screen's resources, then
 * build either a GameController for menu screens or a GameEngine for play. destroyApp releases
 * sound and saves state through RecordStoreUtil.
 */
package com.calnozo.jifrac;

import javax.microedition.midlet.MIDlet;

public class JiFrac extends MIDlet
{
  GameState state = new GameState();
  SoundPlayer soundPlayer;
  GameCanvas canvas = new GameCanvas( this );
  String text;
  String statusText;
  short difficulty;
  short dirtyLayers;
  short delayedDrop;
  short soundMode;
  short volume;
  short selection;
  
  public JiFrac()
  { soundPlayer = new SoundPlayer( this );
    text = "";
    statusText = "";
    difficulty = 0;
    dirtyLayers = 0;
    delayedDrop = 1;
    soundMode = 1;
    selection = 0;
    volume = 1;
    state.showLabels = false;
  }

// *****************************************************************************
// *****************************************************************************

  // Intializes the canvas and brings up the initial screen; a resume after pauseApp, when the
  // canvas already has its display, keeps the screen the user was on

  public void startApp()
  { 
    if( canvas.display != null )
    { return; }
    canvas.init();
    runScreen( 2 );
  }

// *****************************************************************************

  public boolean runScreen( int code )
  {

    // Returns false if the controller fails to attach. For code 2, checkRegistration's result
    // decides whether the canvas is made current, and codes outside 0 to 3 open no screen but
    // still make it current.
    boolean result = true;
    releaseResources();
    byte objects[] = new byte[2048];
    GameController controller = new GameController();
    canvas.createPreview( 1 );

    if( !controller.attach( canvas ) )
    { return false; }

    switch( code )
    { case 0:
        controller.showMainMenu();
        break;
      case 1:
        controller.showHighScores();
        break;
      case 2:
        result = controller.checkRegistration();
        break;
      case 3:
        controller.showQuit();
        break;
    } 
    
    if( result )
    { canvas.display.setCurrent( canvas ); }
    
    return result;
    
  }

// *****************************************************************************

  void releaseResources()
  { canvas.setOverlay( null );
    canvas.setScreen( null ); 
    canvas.clearMenu();
    // Runs after the overlay, screen and menu references are dropped, so the old screen's objects
    // can be reclaimed.
    System.gc();
  }
    
// *****************************************************************************

  public boolean startLevel( short mode )
  { 
    releaseResources();
    state.mode = mode;
    canvas.createPreview( 0 );
    GameEngine session = new GameEngine();

    if( !session.initialize( canvas ) )
    { return false; }

    session.startGame();
    return true;
    
  }
  
// *****************************************************************************
// *****************************************************************************

  public void pauseApp() { }

  public void destroyApp( boolean unconditional )
  { soundPlayer.release();
    RecordStoreUtil.saveState( this );
  }

  public void exit()
  { destroyApp( true );
    super.notifyDestroyed();
  }

// *****************************************************************************
// *****************************************************************************

}
