/*
 * Draws the board, the next-piece preview and the status values onto a GameCanvas, projecting the
 * Grid's 6×6×12 cell array into a slanted 3-D view. attach must run first: it copies the canvas,
 * the shared GameState and the grid's cell array out of the GameEngine, then computes the text
 * layout. reload fetches the cell array again and makes this object the canvas overlay; refresh
 * then draws the level, the piece markers, the falling piece's layers and the values. Layers are
 * drawn bottom-up through drawStack and drawLayer, and both place cells with cellPosition. Grid
 * calls drawFilledCell, outlineBoard and eraseBoard during its animations.
 */
package com.calnozo.jifrac;

class BoardScreen implements Refreshable
{
  private GameCanvas canvas;
  private GameEngine session;
  GameState state;
  /**
   * Board rectangle handed to the canvas. minCol and minRow are its corner, while maxCol and
   * maxRow hold its width and height: 47 - 5 + 1 = 43 columns span x 5 to 47, and 54 - 1 + 1 = 54
   * rows span y 1 to 54.
   */
  private int minCol;
  private int minRow;
  private int maxCol;
  private int maxRow;
  private int blockSize;
  /**
   * Same array object as the Grid's cells, laid out as 36*z + 6*y + x. A value of 0 is empty; any
   * other value is a colour, shifted by 13 before drawing.
   */
  private byte cells[];
  private int drawY;

// Variables for rendering status info

  private int valueX;
  private int labelWidth;
  private int fontHeight;
  private int digitWidth;
  private int lineGap;
  private int slotCount;
  /**
   * Y of each status value row, filled by initLayout and indexed by the slot given to drawValue
   * and drawSlot.
   */
  private int slotY[];

// *****************************************************************************

  void drawArrows()
  { 
    // Without an active piece nothing is drawn; Grid sets fillValue to 0 in clearGrid and
    // removeRows.
    if( state.fillValue == 0 )
    { return; }

    short pieceX = state.piecePos[ 0 ];
    short pieceY = state.piecePos[ 1 ];
    short dx = state.pieceDelta[ 0 ];
    short dy = state.pieceDelta[ 1 ];
    int dimension = 3;
    int colOrigin = 17;
    int rowOrigin = 4;

    // Column marker: it starts blockSize pixels per column right of x 17 and is sized from the
    // piece width dx, matching cellPosition's 5-pixel column step.
    canvas.drawGrid( colOrigin + blockSize * pieceX, rowOrigin, blockSize * dx, 0, 0, -dimension, 1, 1, (short)dimension, (short)dimension, false );
    // Row marker: each row of pieceY moves it 2 pixels left and 2 down, the same slant
    // cellPosition gives rows, and it is sized from the row extent dy.
    canvas.drawGrid( colOrigin - 2 * pieceY, rowOrigin + 2 * pieceY, 0, -dimension, -2 * dy, 2 * dy, 1, 1, (short)dimension, (short)dimension, false );

  }

// *****************************************************************************

  void drawBlock( int baseX, int baseY, short dimEx[], short color )
  {

    int cubeSize = blockSize;
    int left = baseX - 4 * cubeSize; 
    int top = baseY - 8;
    int pX;
    int pY;
    short width;
    short height;
    short depth;

    // dimEx is only read when color is positive, so drawPreview can pass a null shape with color 0
    // and nothing is drawn.
    if( color > 0 )
    { pX = baseX + ( -cubeSize * ( 4 - dimEx[0] ) + 2 * ( 4 - dimEx[1] ) ) / 2;
      pY = baseY + ( 3 * ( 4 - dimEx[2] ) - 2 * ( 4 - dimEx[1] ) ) / 2;
      width = dimEx[0];
      height = dimEx[1];
      depth = dimEx[2];
      // Three faces are drawn from the same corner, each spanned by a different pair of the three
      // sizes.
      canvas.drawGrid( pX, pY, -cubeSize, 0, 2, -2, width, height, (short)2, (short)(color), false );
      canvas.drawGrid( pX, pY, -cubeSize, 0, 0, 3, width, depth, (short)2, (short)(color), true );
      canvas.drawGrid( pX, pY, 0, 3, 2, -2, depth, height, (short)2, (short)(color), true );
    }

  }

// *****************************************************************************

  void drawPreview( short color, short rotation )
  { short dimEx[];

    if( color > 0 )
    { dimEx = session.getPieceShape( color, rotation );
      // The shape is looked up with the raw piece number; only the drawing colour is shifted by
      // 13, the same offset that drawLayer and drawFilledCell add to cell values.
      color += 13;
    }
    else
    { dimEx = null; }

    drawBlock( 16 + 68, 31, dimEx, color );

  }
  
  void drawNextPiece()
  { drawPreview( state.nextPiece, state.nextRotation ); }

// *****************************************************************************
// *****************************************************************************

  boolean attach( GameEngine session )
  {
    // Session fields are read once here, so its canvas, state and grid must already exist; reload
    // fetches cells again later.
    this.session = session;
    canvas = this.session.canvas;
    state = this.session.state;
    cells = this.session.grid.cells;
    minCol = 5; maxCol = 47 - minCol + 1;
    minRow = 1; maxRow = 54 - minRow + 1;
    blockSize = 5;
    drawY = 64;
    // Runs after canvas is set because the layout measures its fonts.
    initLayout();
    return true;
  }

// *****************************************************************************

  void reload()
  { cells = session.grid.cells;
    // Picks up the grid's current cell array before this screen becomes the canvas overlay.
    canvas.setOverlay( this );
  }

// *****************************************************************************
// *****************************************************************************

  boolean drawFilledCell( int offset )
  { 
    // An empty cell returns false without drawing anything; Grid.animateFall pauses only after
    // cells that return true.
    short color = (short)cells[ offset ];
    
    if( color == 0 )
    { return false; }

    int slabCells = 36;
    // Splits the flat index into layer, row and column. Offset 43 gives level 1, slabOffset 7, row
    // 1 and column 1, so cellPosition(2, 2, 2) places it at (23, 40).
    int level = offset / slabCells;
    int slabOffset = offset % slabCells;
    int rowLength = 6;
    int row = slabOffset / rowLength;
    int position[] = cellPosition( slabOffset % rowLength + 1, row + 1, level + 1 );

    int dx = -5;
    int dy = 0;
    int dxMoveRow = 2;
    int dyMoveRow = -2;

    short width = 1;
    short height = 1;

    short colorIndex = (short)(color + 13);
    int renderDepth = 3 - 1;
    canvas.drawGrid( position[0], position[1], dx, dy, dxMoveRow * 2 / 2, dyMoveRow * 2 / 2, width, height, (short)renderDepth, colorIndex, false );
    canvas.drawGrid( position[0], position[1], dx, dy, 0, 3 * 2 / 2, width, height, (short)renderDepth, colorIndex, true );
    canvas.drawGrid( position[0], position[1], 0, 3 * 2 / 2, dxMoveRow * 2 / 2, dyMoveRow * 2 / 2, width, height, (short)renderDepth, colorIndex, true );

    return true;

  }

  /**
   * Maps a 1-based column, row and level to pixels. Each column adds blockSize (5) to x, each row
   * moves 2 left and 2 down, and each level moves 3 up, so (1, 1, 1) gives (20, 41).
   */
  int[] cellPosition( int col, int row, int level )
  { int result[] = new int[2];
    result[0] = 17 + blockSize * col - 2 * row;
    result[1] = 42 - 3 * level + 2 * row;
    return result;
  }

// *****************************************************************************

  int drawLayer( short zPos, boolean moving )
  { 
    
// Faces hidden by a filled neighbour are skipped

    final int gridX = 6;
    final int gridY = 6;
    int col = 0;
    int row = 0;
    int dx = -5;
    int dy = 0;
    int dxMoveRow = 2;
    int dyMoveRow = -2;
    short width = 1;
    short height = 1;
    int renderDepth = 2;

    // Layer 11 is the top of the 12 layers, so its top faces are always drawn and cells[offset +
    // 36] is never read past the array's end.
    boolean top = ( zPos >= 12 - 1 );
    
    // Layers flagged in lineMask are drawn with depth 5, and the boolean passed to each face is
    // inverted.
    if( moving )
    { renderDepth = 5;
    }

    int[] originPos = cellPosition( 1, 1, zPos + 1 );
    int xPos = originPos[0];
    int yPos = originPos[1];
    
    boolean rear;
    boolean blank = true;
    int offset = Grid.layerOffset( zPos );
    int rowStride = gridX;
    int colStride = 1;
    int anchorOffset = offset;

    for( row = 0; row < gridY; row++ )
    { int xSave = xPos;
      int ySave = yPos;
      // The last row has no row behind it in this layer, so its rear face is always drawn and the
      // neighbour test cannot read into the next layer.
      rear = ( row >= gridY - 1 );

      for( col = 0; col < gridX; col++ )
      { short color = (short)cells[ offset ];

        if( color == 0 )
        { offset += colStride;
          xPos += blockSize;
          continue;
        }

        blank = false;
        color += 13;

        if( !top && cells[ offset + 36 ] != 0 )
        { }
        else
        { canvas.drawGrid( xPos, yPos, dx, dy, dxMoveRow * 2 / 2, dyMoveRow * 2 / 2, width, height, (short)renderDepth, color, moving ); }

        if( !rear && cells[ offset + rowStride ] != 0 )
        { }
        else
        { canvas.drawGrid( xPos, yPos, dx, dy, 0, 3 * 2 / 2, width, height, (short)renderDepth, color, !moving ); }

        // Column 5 has no right neighbour, and the bound keeps offset + 1 from reading the first
        // cell of the next row.
        if( col < gridX - 1 && cells[ offset + colStride ] != 0 )
        { }
        else
        { canvas.drawGrid( xPos, yPos, 0, 3 * 2 / 2, dxMoveRow * 2 / 2, dyMoveRow * 2 / 2, width, height, (short)renderDepth, color, !moving ); }

        offset += colStride;
        xPos += blockSize;
      }

      // The next row starts 2 pixels left and 2 down from this row's start, the same step
      // cellPosition uses for rows.
      xPos = xSave - dxMoveRow;
      yPos = ySave - dyMoveRow;
      anchorOffset += rowStride;
      offset = anchorOffset;
    }

    // A result of 0 tells drawStack that the layer had no filled cells.
    return blank ? 0 : 1;

  }

// *****************************************************************************

  void drawStack( short baseLevel )
  { 
    
    final int maxLevel = 12;
    // Bit 0 of mask always belongs to the current level. For example, lineMask 0b100 with
    // baseLevel 1 gives mask 0b10, so level 1 is drawn normally and level 2 as flagged.
    int mask = state.lineMask >> baseLevel;
    
    for( int level = baseLevel; level < maxLevel; level++, mask >>= 1 )
    { if( drawLayer( (short)level, ( mask & 1 ) != 0 ) == 0 )
      { return; }
    }
    
  }

// *****************************************************************************

  private void drawValue( short slot, int subslot )
  { 
    
    // A negative slot draws nothing, which is why refresh's -1 calls for layers and blocks show no
    // value.
    if( slot < 0 )
    { return; }

    int y = slotY[ slot ];
    String text;

    // A value of 0 or more prints as a number and -2 prints "==". Any other negative value draws
    // nothing.
    if( subslot >= 0 )
    { text = String.valueOf( subslot ); }
    else if( subslot == -2 )
    { text = "=="; }
    else
    { return; }

    canvas.drawText( text, 0, y, 96, (short)0, (short)2, 2 );
    
  }

// *****************************************************************************

  void present()
  { outlineBoard();
    drawHeader();
    canvas.repaintFrom( drawY, 0 );
  }

// *****************************************************************************

  private void drawLevel( int level )
  { 
    canvas.drawText( String.valueOf( level ), 0, 2, -digitWidth, (short)1, (short)0, 2 );
    if( state.mode == 1 )
    { canvas.drawText( Strings.licenseLines[ 0 ], 1, 18, 0, (short)1, (short)3, 2 ); }
  }

  /**
   * Only asks the canvas to repaint the board rectangle (corner minCol, minRow; size maxCol by
   * maxRow). Grid calls it after each change it wants shown.
   */
  void eraseBoard()
  { canvas.repaintRect( minCol, minRow, maxCol, maxRow ); }

  /**
   * Full redraw: the preview for the current level, the stack from layer 0 and the next piece,
   * then one repaint of the whole canvas.
   */
  void redrawFrame()
  { canvas.renderPreview( state.level );
    drawHeader();
    drawNextPiece();
    canvas.repaintAll();
  }

  void drawHeader()
  { canvas.redrawPreview();
    drawStack( (short)0 );
  }
  
  void outlineBoard()
  { canvas.drawPreviewClip( minCol, minRow, maxCol, maxRow ); }

  public void refresh()
  {
    // The displayed level is level + 1.
    drawLevel( state.level + 1 );

    // The piece exists only while fillValue is positive. Its layers are drawn again starting at
    // the piece's own level, because drawStack from 0 stops at the first empty layer below it.
    if( state.fillValue > 0 )
    { drawArrows();
      drawStack( state.piecePos[2] );
    }
    
    // Slots 0 to 3 show score, drop bonus, layers left and place.
    drawValue( (short)0, state.score );
    drawValue( (short)1, state.dropBonus );
    drawValue( (short)2, state.layersLeft );
    drawValue( (short)3, state.place );
    drawValue( (short)-1, state.layers );
    drawValue( (short)-1, state.blocks );
    
// Shown while labels are switched off

    if( !state.showLabels )
    { canvas.drawText( Strings.licenseLines[ 1 ], 1, 56, 0, (short)1, (short)2, 2 ); }

  }

// *****************************************************************************
// *****************************************************************************

  private void initLayout()
  {
    int i;

    labelWidth = canvas.measureText( "999999", (short)0 );
    fontHeight = canvas.fontHeight( (short)0 );
    // The value column is right-aligned to x 96, with room for six digits of font 0.
    valueX = 96 - labelWidth;
    digitWidth = canvas.measureText( "9", (short)1 ) + 2;
    lineGap = canvas.fontHeight( (short)1 );
    slotCount = 4;
    slotY = new int[ slotCount ];
    int baseY = 2;
    int step = 10;
    int midSlot = slotCount / 2;

    // Slots 0 and 1 sit at y 2 and 12. At the middle slot (4 / 2 = 2) the base jumps to 45, which
    // gives 45 and 55 for slots 2 and 3.
    for( i = 0; i < slotCount; i++ )
    { if( i == midSlot )
      { baseY = 45; }

      slotY[i] = baseY;
      baseY += step;
    }

  }

// *****************************************************************************
// *****************************************************************************

  void drawSlot( int slot )
  { 
    
    // Repaints only one slot's value area: x from valueX, with the width of "999999" and the
    // height of font 0.
    int y = slotY[slot];
    canvas.repaintRect( valueX, y, labelWidth, fontHeight );
    
  }

// *****************************************************************************
// *****************************************************************************

}
