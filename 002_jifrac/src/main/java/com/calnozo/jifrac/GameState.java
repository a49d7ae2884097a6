package com.calnozo.jifrac;

class GameState {
    int score;
    int lines;
    int level;
    int bonus;
    int tick;
    /**
     * Low corner of the current piece's box, x, y, z.
     */
    short[] position = new short[PlayField.DIMS];
    /**
     * Extent of the box along each axis.
     */
    short[] size = new short[PlayField.DIMS];
    short spawnSeed;
    short phase;
    short anchor;
    short dropRate;
    short gravity;
    short pieceType;
    int keyRepeat;
    int pauseTicks = 0;
    int turns;
    int elapsed;
    short speedLevel;
    boolean gameOver;
    boolean paused;
    boolean moving;
    boolean dirty;

    public GameState() {
    }
}
