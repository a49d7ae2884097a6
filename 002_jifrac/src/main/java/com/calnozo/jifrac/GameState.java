/*
 * Mutable record of one game's progress and current piece, shared by reference: PlayField and
 * MoveChooser read and write its fields directly, for example position, size and landed.
 */
package com.calnozo.jifrac;

class GameState {
    int score;
    int lines;
    int levelUpLayers;
    int levelsPassed;
    int blocks;
    short[] position = new short[PlayField.DIMS];
    short[] size = new short[PlayField.DIMS];
    short dropBonus;
    short phase;
    short level;
    short nextPiece;
    short nextRotation;
    short pieceType;
    int layerMask;
    int menuChoice = 0;
    int layersLeft;
    int place;
    short mode;
    boolean landed;
    boolean paused;
    boolean moving;
    boolean dirty;

    public GameState() {
    }
}
