/*
 * Mutable game data shared by reference among the engine, board screen and grid; piecePos and
 * pieceDelta hold the falling piece's x, y, z corner and its size along each axis.
 */
package com.calnozo.jifrac;

class GameState
{ 
  int score;
  int layers;
  int levelUpLayers;
  int levelsPassed;
  int blocks;

  short piecePos[];
  short pieceDelta[];

  short dropBonus;
  short phase;
  short level;
  short nextPiece;
  short nextRotation;
  short fillValue;

  int lineMask;
  int menuChoice;
  int layersLeft;
  int place;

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
    menuChoice = 0;
  }
}
