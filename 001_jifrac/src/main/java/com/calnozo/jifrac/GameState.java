package com.calnozo.jifrac;

class GameState
{ 
  int elapsed;
  int interval;
  int offsetX;
  int offsetY;
  int gridSize;

  /**
   * Piece origin and extents as x, y, z; position + extent is the exclusive far corner.
   */
  short piecePos[];
  short pieceDelta[];

  short pieceRotation;
  short level;
  short lineTotal;
  short bonus;
  short combo;
  short fillValue;

  /**
   * Bit n marks layer n as full and highlighted.
   */
  int lineMask;
  int pieceType;
  int rowsCleared;
  int hintOffset;

  short mode;
  
  boolean locked;
  boolean paused;
  boolean dirty;
  boolean showLabels;

  public GameState()
  { 
    int vLength = 3;
    piecePos = new short[ vLength ];
    pieceDelta = new short[ vLength ];
    pieceType = 0;
  }
}
