/*
 * Holds the 6×6×12 cell array and makes every change to it: placing, moving, rotating, dropping
 * and locking the falling piece, finding and removing full layers, and seeding random starting
 * layers. A piece is an axis-aligned box. Its corner and size live in the shared GameState, and
 * its cells are written into the array with fillValue, so moves and collision tests work directly
 * on the array. Player input arrives through onAction and gravity through stepDown; after each
 * visible change the board screen's eraseBoard is called. fullRowMask, flashLayers and removeRows
 * find, highlight and delete full layers, and markTime and waitUntil pace the animations. attach
 * must run before any other call.
 */
package com.calnozo.jifrac;

class Grid
{
  /**
   * Layer z, row y, column x sit at 36*z + 6*y + x (layerOffset, getCell, setCell), so (2, 3, 1)
   * is index 56, and 0 means empty. Coordinates must stay within 0..5, 0..5 and 0..11, because the
   * accessors do no bounds checks.
   */
  byte cells[];
  private GameCanvas canvas;
  private BoardScreen view;
  private GameEngine session;
  private GameState state;
  /**
   * Set by markTime; waitUntil measures its delay from this moment.
   */
  private long startTime;

// *****************************************************************************

  static int layerOffset( int zPos )
  { return 36 * zPos; }

// *****************************************************************************

  short getCell( int x, int y, int z )
  { return cells[ 36 * z + 6 * y + x ]; }

// *****************************************************************************

  private void setCell( int x, int y, int z, short value )
  { cells[ 36 * z + 6 * y + x ] = (byte)value; }

// *****************************************************************************
// *****************************************************************************

  void attach( GameEngine session )
  { this.session = session;
    // view is cached here, so the session's board must already be set. cells starts as 12 × 36 =
    // 432 zeros.
    canvas = this.session.canvas;
    view = this.session.board;
    state = this.session.state;
    cells = new byte[ 432 ];
  }

// *****************************************************************************
// *****************************************************************************

  private boolean isFree( short pos[], short dim[] )
  { 
    
    // Checks the half-open box from pos to pos + dim on each axis. A zero size checks nothing and
    // counts as free.
    int limit[] = new int[3];
    
    for( int i = 0; i < 3; i++ )
    { limit[i] = pos[i] + dim[i]; }

    for( int z = pos[2]; z < limit[2]; z++ )
    { for( int y = pos[1]; y < limit[1]; y++ )
      { for( int x = pos[0]; x < limit[0]; x++ )
        { if( getCell( x, y, z ) != 0 )
          { return false; }
        }
      }
    }

    return true;

  }
  
// *****************************************************************************

  private void fillBox( short pos[], short dim[], short value )
  { 
    
    // Writes value over the same half-open box that isFree checks; value 0 removes a piece.
    for( int z = 0; z < dim[2]; z++ )
    { for( int y = 0; y < dim[1]; y++ )
      { for( int x = 0; x < dim[0]; x++ )
        { setCell( (int)pos[0] + x, (int)pos[1] + y, (int)pos[2] + z, value ); }
      }
    }
    
  }

// *****************************************************************************

  private boolean tryMove( int dx, int dy )
  { 
    
    // Moves the piece one cell in x and/or y by rewriting only its leading and trailing faces, not
    // the whole box. It returns false with nothing changed when the piece is locked, would leave
    // the 6×6 floor, or would hit a filled cell.
    if( state.locked )
    { return false; }
    
    short value = state.fillValue;

// Far corner of the piece

    int destCol = state.piecePos[0] + state.pieceDelta[0];
    int destRow = state.piecePos[1] + state.pieceDelta[1];
    int plane = state.piecePos[2];
    int destPlane = state.piecePos[2] + state.pieceDelta[2];
    int i, j, k;

// Update extent of trailing and leading edges as required

    int srcCol, destCol2;
    
    // When dx > 0, the trailing column is the piece's first column and the new column lies just
    // past its far edge: x 2 with width 2 clears column 2 and fills column 4. When dx < 0 the
    // roles swap, so the move clears column 3 and fills column 1.
    if( dx > 0 ) 
    { srcCol = state.piecePos[0];
      destCol2 = destCol;
      if( destCol2 >= 6 )
      { return false; }
    }
    else if( dx < 0 )
    { srcCol = destCol - 1;
      destCol2 = state.piecePos[0] - 1;
      if( destCol2 < 0 )
      { return false; }
    }
    else
    { srcCol = -1;
      // With no x movement both values are -1, so the column passes below are skipped; rows behave
      // the same way with dy.
      destCol2 = -1;
    }

    int srcRow, destRow2;
    
    if( dy > 0 )
    { srcRow = state.piecePos[1];
      destRow2 = destRow;
      if( destRow2 >= 6 )
      { return false; }
    }
    else if( dy < 0 )
    { srcRow = destRow - 1;
      destRow2 = state.piecePos[1] - 1;
      if( destRow2 < 0 )
      { return false; }
    }
    else
    { srcRow = -1;
      destRow2 = -1;
    }

// Collision check

    if( destCol2 != srcCol )
    { int maxRow = destRow + dy;
      for( j = state.piecePos[1] + dy; j < maxRow; j++ )
      { for( k = plane; k < destPlane; k++ )
        { if( getCell( destCol2, j, k ) != 0 )
          { return false; }
        }
      }
    }
    
    if( destRow2 != srcRow )
    { int maxCol = destCol + dx;
      for( int i2 = state.piecePos[0] + dx; i2 < maxCol; i2++ )
      { for( k = plane; k < destPlane; k++ )
        { if( getCell( i2, destRow2, k ) != 0 )
          { return false; }
        }
      }
    }

// Update face(s) that have changed

    if( destCol2 != srcCol )
    { for( k = state.piecePos[1]; k < destRow; k++ )
      { for( i = plane; i < destPlane; i++ )
        { setCell( destCol2, k + dy, i, value );
          setCell( srcCol, k, i, (short)0 );
        }
      }
    }

    if( destRow2 != srcRow )
    { for( int i2 = state.piecePos[0]; i2 < destCol; i2++ )
      { for( int i3 = plane; i3 < destPlane; i3++ )
        { setCell( i2 + dx, destRow2, i3, value );
          setCell( i2, srcRow, i3, (short)0 );
        }
      }
    }

// Update piece parameters

    state.piecePos[0] += dx;
    state.piecePos[1] += dy;
    return true;
  }

// *****************************************************************************

  private boolean tryDrop()
  { if( state.locked )
    { return false; }
    
    // Lowers the piece one layer by filling the layer under its footprint and clearing its top
    // layer. For example, z 4 with height 2 fills layer 3, clears layer 5 and leaves z at 3.
    int srcZ = state.piecePos[2] - 1;
    int destZ = srcZ + (int)state.pieceDelta[2];

    // Returns true whenever the piece was unlocked on entry, including the call that locks it, so
    // callers read state.locked to learn whether it landed.
    if( srcZ < 0 )
    { state.locked = true;
      return true;
    }

    int xPos = state.piecePos[0];
    int maxX = xPos + (int)state.pieceDelta[0];
    int yPos = state.piecePos[1];
    int maxY = yPos + (int)state.pieceDelta[1];

    for( int y = yPos; y < maxY; y++ )
    { for( int x = xPos; x < maxX; x++ )
      { int value = getCell( x, y, srcZ );
        if( value != 0 )
        { state.locked = true;
          break;
        }
      }
      
      if( state.locked )
      { break; }
    }
    
    if( !state.locked )
    { short value = state.fillValue;
      for( int y = yPos; y < maxY; y++ )
      { for( int x = xPos; x < maxX; x++ )
        { setCell( x, y, destZ, (short)0 );
          setCell( x, y, srcZ, value );
        }
      }
      
      state.piecePos[2] = (short)srcZ;
    }
    
    return true;
  }

// *****************************************************************************

  private boolean tryRotate( int axis )
  { short newPos[] = new short[3];
    short newDelta[] = new short[3];
    short maxPos[] = new short[3];
    int i, axis2, limit;
    boolean changed = false;

    for( i = 0; i < 3; i++ )
    { newPos[i] = state.piecePos[i];
      // Cycles the three sizes. Axis 1 takes pieceDelta[(i + 1) % 3], turning {3, 1, 2} into {1,
      // 2, 3}; axis -1 cycles the other way, giving {2, 3, 1}.
      axis2 = ( i + 3 + axis ) % 3;
      newDelta[i] = state.pieceDelta[axis2];
      if( newDelta[i] != state.pieceDelta[i] )
      { changed = true; }
    }
    
    // Only a piece whose three sizes are equal is unchanged by cycling, and in that case nothing
    // happens.
    if( !changed )
    { return false; }

    maxPos[0] = 6;
    maxPos[1] = 6;
    maxPos[2] = 12;

    // Shifts the corner back so the rotated box fits inside 6 × 6 × 12; for example, x 4 with a
    // new width of 3 moves to x 3.
    for( i = 0; i < 3; i++ )
    { if( newPos[i] < 0 )
      { newPos[i] = (short)0; }
      else
      { limit = maxPos[i] - newDelta[i];
        if( newPos[i] > limit )
        { newPos[i] = (short)limit; }
      }
    }

    // The piece's own cells are cleared first so they don't block the rotated box. If the rotated
    // box doesn't fit, they are written back and false is returned.
    fillBox( state.piecePos, state.pieceDelta, (short)0 );

    if( !isFree( newPos, newDelta ) )
    { fillBox( state.piecePos, state.pieceDelta, state.fillValue );
      return false;
    }

    fillBox( newPos, newDelta, state.fillValue );

    for( i = 0; i < 3; i++ )
    { state.piecePos[i] = newPos[i];
      state.pieceDelta[i] = newDelta[i];
    }

    return true;
  }

// *****************************************************************************
// *****************************************************************************

  int landingHeight( short pos[], short dim[] )
  { int xLimit = pos[0] + dim[0];
    // Scans down from pos[2] - 1 and returns the layer just above the highest filled cell under
    // the footprint. When nothing lies below, the loop ends with z at -1, so the result is 0.
    int yLimit = pos[1] + dim[1];
    int z;
    
    for( z = pos[2] - 1; z >= 0; z-- )
    { for( int y = pos[1]; y < yLimit; y++ )
      { for( int x = pos[0]; x < xLimit; x++ )
        { if( getCell( x, y, z ) != 0 )
          { return z + 1; }
        }
      }
    }
    
    return z + 1;
  }

// *****************************************************************************
// *****************************************************************************

  private void lockPiece()
  { if( state.locked )
    { return; }
    
    // Hard drop: the old cells are cleared before the box is written at its landing layer so none
    // are left behind. Does nothing if the piece is already locked; otherwise it ends by playing
    // clip 2 and calling the session's startLineClear.
    fillBox( state.piecePos, state.pieceDelta, (short)0 );
    short settledZ = (short)landingHeight( state.piecePos, state.pieceDelta );
    short fill = state.fillValue;
    state.piecePos[2] = settledZ;
    fillBox( state.piecePos, state.pieceDelta, fill );
    state.locked = true;
    view.eraseBoard();
    canvas.flushRepaints();
    session.soundPlayer.playClip( 2 );
    session.startLineClear();
  }

// *****************************************************************************
// *****************************************************************************

  private void speedUp()
  { if( state.mode == 1 || state.level < 8 )
    { session.levelUp( false ); }
  }

// *****************************************************************************
// *****************************************************************************

  synchronized void onAction( short code )
  {
    // Input is ignored unless phase is 1. The method is synchronized on this grid, so two actions
    // never run at the same time.
    if( state.phase != 1 )
    { return; }
    
    boolean result = false;

    switch( code )
    {
      // Codes 1 and 2 rotate in opposite directions, 3 drops one layer, 4 hard-drops, 7 ends the
      // game, 8 to 15 move and 16 speeds up. Any other code returns without a redraw.
      case 1:

        result = tryRotate( 1 );
        break;

      case 2:

        result = tryRotate( -1 );
        break;

      case 3:

        result = tryDrop();
       
        // tryDrop locks the piece when it can go no lower, and line clearing then starts at once.
        if( state.locked )
        { session.startLineClear(); }

        break;

      case 4:

        lockPiece();
        // lockPiece requests its own repaint.
        result = false;
        break;

      case 7:

        session.endGame();
        return;

      case 8:

        // A diagonal falls back to the x step alone, then the y step alone. Because || stops at
        // the first success, at most one of the three moves is applied.
        result = tryMove( -1, 1 ) || tryMove( -1, 0 ) || tryMove( 0, 1 );
        break;

      case 9:

        result = tryMove( 0, 1 );
        break;

      case 10:

        result = tryMove( 1, 1 ) || tryMove( 1, 0 ) || tryMove( 0, 1 );
        break;

      case 11:

        result = tryMove( -1, 0 );
        break;

      case 12:

        result = tryMove( 1, 0 );
        break;

      case 13:

        result = tryMove( -1, -1 ) || tryMove( -1, 0 ) || tryMove( 0, -1 );
        break;

      case 14:

        result = tryMove( 0, -1 );
        break;

      case 15:

        result = tryMove( 1, -1 ) || tryMove( 1, 0 ) || tryMove( 0, -1 );
        break;

      case 16:

        // Levels up only in mode 1 or below level 8, so in other modes this action stops raising
        // the level once it reaches 8.
        speedUp();
        break;

      default:
        return;
    }
    
    // Redraws only when a move or rotation actually changed the cells.
    if( result )
    { view.eraseBoard(); }
    
  }

// *****************************************************************************
// *****************************************************************************

  boolean stepDown()
  { if( !tryDrop() )
    { return false; }

    // tryDrop fails only when the piece was already locked, so the step that locks the piece still
    // redraws and returns true.
    view.eraseBoard();
    return true;
  }

// *****************************************************************************
// *****************************************************************************

  boolean placePiece( short fillChar, short pos[], short dim[] )
  { state.locked = false;

    // A new piece starts unlocked. If its box overlaps filled cells, nothing is written and false
    // is returned.
    if( !isFree( pos, dim ) )
    { return false; }

    fillBox( pos, dim, fillChar );

    for( int i = 0; i < 3; i++ )
    { state.piecePos[i] = pos[i];
      state.pieceDelta[i] = dim[i];
    }

    // From here on, tryMove, tryDrop, tryRotate and lockPiece write this value when they move the
    // piece.
    state.fillValue = fillChar;
    view.eraseBoard();
    return true;
  }

// *****************************************************************************
// *****************************************************************************

  private void randomizeCells( int n )
  {
    // Fills layers 0 to n - 1 from the bottom, and i runs straight through the array, so n must be
    // at most 12.
    final int engaged[] = new int[6];
    engaged[0] = 0;

    if( n <= 0 )
    { return; }

    final int mask = 0x3F;
    final int fullPattern = mask;
    int s, mn, mx;
    
// Pick row patterns, rejecting layers that are empty or completely full

    int i = 0;
    
    for( int j = 0; j < n; j++ )
    { do 
      { s = 0;
        mx = fullPattern;

        for( int i2 = 0; i2 < 6; i2++ )
        { engaged[i2] = RandomUtil.nextRandomInt() & mask;
          s |= engaged[i2];
          mx &= engaged[i2];
        }
      }
      while( s == 0 || mx == fullPattern );
      
// Expand the row bits into cells of random colour

      for( int i2 = 0; i2 < 6; i2++ )
      { mn = engaged[i2];

        for( int k = 0; k < 6; k++ )
        { cells[ i++ ] = (byte)( ( mn & 1 ) == 0 ? 0 : ( RandomUtil.nextBounded( 9 ) + 1 ) );
          mn >>= 1;
        }
      }
    }

  }

// *****************************************************************************
// *****************************************************************************

  void clearGrid()
  {
    // Afterwards there is no active piece.
    state.fillValue = 0;

    for( int i = 0; i < 432; i++ )
    { cells[ i ] = 0; }

    // The starting fill height comes from the MIDlet's dirtyLayers.
    randomizeCells( canvas.game.dirtyLayers );
  }

// *****************************************************************************
// *****************************************************************************

// Returns a bitmask with the nth bit set if the nth layer is full.

  int fullRowMask()
  { int mask = 0;
    // k walks every cell layer by layer. Scanning stops at the first empty layer, so its bit and
    // all higher bits stay 0: with layers 0 and 2 full, layer 1 partial and layer 3 empty, the
    // result is 0b101 = 5.
    int bit = 1;
    int count = 0;
    int k = 0;

    for( int z = 0; z < 12; z++ )
    { count = 0;
     
      for( int layerCells = 0; layerCells < 36; layerCells++, k++ )
      { if( cells[ k ] != 0 )
        { count++; }
      }

      if( count == 36 )
      { mask |= bit;
      }
      else if( count == 0 )
      { return mask; }

      bit <<= 1;
    }
    
    return mask;
  }
  
  
  
// *****************************************************************************
// *****************************************************************************

  private void markTime()
  { startTime = RandomUtil.now();
  }

  /**
   * Sleeps only for what remains of delay since markTime, so drawing time counts toward it: after
   * 40 ms of drawing, waitUntil(250) sleeps 210 ms. Returns the session's queuedInput flag, which
   * callers treat as a request to stop, or false if the sleep is interrupted.
   */
  private boolean waitUntil( long delay )
  { long pause = startTime + delay - RandomUtil.now();

    if( pause > 0 )
    { 
 
      try
      { 
        Thread.sleep( pause ); 
      }
      catch( InterruptedException x )
      { return false; }
      
    }

    return session.queuedInput;
  }

// *****************************************************************************
// *****************************************************************************

  boolean flashLayers( int lineMask )
  {
    // Shows and hides the layers in lineMask three times, 250 ms shown and 300 ms hidden. It
    // returns false as soon as queued input is seen, and state.lineMask is back at 0 on every
    // exit.
    int nAttempts = 3;
    boolean stop = false;

    for( int attempt = 0; attempt < nAttempts; attempt++ )
    {
 
// Highlight the full layers
      
      markTime();
      state.lineMask = lineMask;
      view.eraseBoard();
      canvas.flushRepaints();
      stop = waitUntil( 250 );
      session.soundPlayer.playClip( 4 );
      
// Remove the highlight
      
      markTime();
      state.lineMask = 0;
      view.eraseBoard();
      
      if( stop )
      { break; }

// Delay between line events

      canvas.flushRepaints();
      stop = waitUntil( 300 );
      
      if( stop )
      { break; }

    }
    
    return !stop;
  }

// *****************************************************************************
// *****************************************************************************

  int removeRows( int lineMask )
  {
    // Compacts the kept layers downward in one pass: source visits each layer from 0 upward while
    // dest trails behind by the number of layers cleared so far. With only bit 1 set, layer 0
    // stays, layer 2 moves into layer 1, and so on until layer 11 moves into 10, and layer 11 is
    // then zeroed.
    int dest = 0; 
    int source = 0;
    int nCleared = 0;

    for( int z = 12; --z >= 0; lineMask >>= 1, source += 36 )
    { if( ( lineMask & 1 ) != 0 )
      { nCleared++;
        continue;
      }

      // While no layer below has been removed, the layer is already in place and is not copied.
      if( dest == source )
      { dest += 36;
        continue;
      }

      int limit = dest + 36;

      for( int src = source; dest < limit; )
      { cells[ dest++ ] = cells[ src++ ]; }
    }

// Reset properties of the piece that might be stuck partially along the selected layers

    state.fillValue = 0;

    for( int i = 0; i < 3; i++ )
    { state.piecePos[i] = 0;
      state.pieceDelta[i] = 0;
    }

// Add empty layers at the top of the grid
    
    if( nCleared == 0 )
    { return 0; }
    
    // dest now points just past the last kept layer, so the top nCleared layers are zeroed.
    for( int z = nCleared; --z >= 0; )
    { for( int limit = dest + 36; dest < limit; )
      { cells[ dest++ ] = 0; }
    }

    return nCleared;
  }

// *****************************************************************************
// *****************************************************************************

  void animateFall()
  {
    // The i = -1 pass shows one frame before any cell is drawn. After that, each filled cell is
    // drawn in index order from layer 0 upward and shown for up to 90 ms, and queued input ends
    // the animation early.
    view.outlineBoard();

    for( int i = -1; i < 432; i++ )
    { if( i < 0 || view.drawFilledCell( i ) )
      { markTime();
        view.eraseBoard();
        canvas.flushRepaints();
        if( waitUntil( 90 ) )
        { return; }
      }
    }
    
  }

// *****************************************************************************
// *****************************************************************************

}
