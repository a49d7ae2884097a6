/*
 * Keeps the 6 by 6 by 12 board as one flat byte array, layer 0 at the bottom, where 0 is empty and
 * any other value is a block. It also moves the current piece, an axis-aligned box whose position
 * and size live in the shared GameState. The piece is written into cells while it moves, so each
 * move vacates old cells and fills new ones, and rotate and hardDrop erase it before placing it
 * again. spawn places a piece; handleKey and moveDown slide, rotate and drop it and flag landing
 * in state.landed; fullLayerMask, flashLayers and clearLayers then find, show and remove full
 * layers.
 */
package com.calnozo.jifrac;

/**
 * 12x6x6. 3d Tetris board, and related routines for managing the state of play (but not the GUI display)
 */
class PlayField {
    /**
     * Flat store indexed (z * BOARD_WIDTH + y) * BOARD_WIDTH + x, so each layer is 36 consecutive
     * bytes and layers run upward.
     */
    byte[] cells;
    private GameScreen renderer;
    private BoardRenderer view;
    private GameApp game;
    private GameState state;
    /**
     * Start time of the current wait, set by markTime and read by waitFor.
     */
    private long timestamp;

    static final int DIMS = 3;
    static final int BOARD_WIDTH = 6;
    static final int BOARD_DEPTH = 12;
    static final int LAYER_SIZE = BOARD_WIDTH * BOARD_WIDTH;
    static final int BLOCK_COUNT = LAYER_SIZE * BOARD_DEPTH;

    /**
     * Index of a layer's first cell; e.g. layer 2 starts at 72.
     */
    static int layerOffset(int layer) {
        return layer * LAYER_SIZE;
    }

    /**
     * Each coordinate must lie within the board, since the array only bounds-checks the combined
     * index.
     */
    short cellAt(int x, int y, int z) {
        return (short) cells[(z * BOARD_WIDTH + y) * BOARD_WIDTH + x];
    }

    private void setCell(int x, int y, int z, short value) {
        cells[(z * BOARD_WIDTH + y) * BOARD_WIDTH + x] = (byte) value;
    }

    /**
     * Must run before any other method: it allocates the empty cell array and takes the renderers
     * and state from the game.
     */
    void bind(GameApp game) {
        this.game = game;
        this.renderer = this.game.canvas;
        this.view = this.game.board;
        this.state = this.game.state;
        this.cells = new byte[BLOCK_COUNT];
    }

    /**
     * The box must lie within the board; the current piece's own cells count as occupied, so
     * callers erase it first.
     */
    private boolean fits(short[] pos, short[] size) {
        //check that the cells of a piece of this size at pos are all empty
        int[] end = new int[DIMS];
        for (int d = 0; d < DIMS; d++) {
            end[d] = pos[d] + size[d];
        }

        for (int k = pos[2]; k < end[2]; k++) {
            for (int j = pos[1]; j < end[1]; j++) {
                for (int i = pos[0]; i < end[0]; i++) {
                    if (cellAt(i, j, k) != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes one value into every cell of the box: pieceType to draw the piece, 0 to erase it.
     */
    private void fill(short[] pos, short[] size, short value) {
        for (int z = 0; z < size[2]; z++) {
            for (int y = 0; y < size[1]; y++) {
                for (int x = 0; x < size[0]; x++) {
                    setCell(x + pos[0], y + pos[1], z + pos[2], value);
                }
            }
        }
    }

    /**
     * Moves by at most one cell per axis, changing only the slab entered on the leading side and
     * the slab left on the trailing side; e.g. x0 2, x side 2 and dx 1 enter column 4 and vacate
     * column 2.
     */
    private boolean slide(int dx, int dy) {//move current piece dx and dy blocks across
        if (state.landed) {
            return false;
        }
        //leading and trailing blocks to be vacated and filled
        short x0 = state.position[0];
        int x1 = x0 + state.size[0];
        short y0 = state.position[1];
        int y1 = y0 + state.size[1];
        short z0 = state.position[2];
        int z1 = z0 + state.size[2];

        int newX;
        // -1 in both old and new marks an axis with no move, so the later newX != oldX and newY !=
        // oldY tests skip it.
        int oldX = newX = -1;
        int newY;
        int oldY = newY = -1;
        //reject moves off the board
        if (dx > 0) {
            newX = x1;
            if (newX >= BOARD_WIDTH) {
                return false;
            }
            oldX = x0;
        } else if (dx < 0) {
            newX = x0 - 1;
            if (newX < 0) {
                return false;
            }
            oldX = x1 - 1;
        }

        if (dy > 0) {
            newY = y1;
            if (newY >= BOARD_WIDTH) {
                return false;
            }
            oldY = y0;
        } else if (dy < 0) {
            newY = y0 - 1;
            if (newY < 0) {
                return false;
            }
            oldY = y1 - 1;
        }

        //check that the cells to be entered are empty
        if (newX != oldX) {
            // All entering cells are checked before any is written, so a refused move leaves board
            // and state untouched; for a diagonal the column is tested at the shifted y range and
            // the row at the shifted x range.
            for (int y = y0 + dy, yEnd = y1 + dy; y < yEnd; y++) {
                for (int z = z0; z < z1; z++) {
                    if (cellAt(newX, y, z) != 0) {
                        return false;
                    }
                }
            }
        }
        if (newY != oldY) {
            for (int x = x0 + dx, xEnd = x1 + dx; x < xEnd; x++) {
                for (int z = z0; z < z1; z++) {
                    if (cellAt(x, newY, z) != 0) {
                        return false;
                    }
                }
            }
        }
        //move
        short value = state.pieceType;
        if (newX != oldX) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    setCell(newX, y + dy, z, value);
                    setCell(oldX, y, z, (short) 0);
                }
            }
        }
        if (newY != oldY) {
            for (int x = x0; x < x1; x++) {
                for (int z = z0; z < z1; z++) {
                    setCell(x + dx, newY, z, value);
                    setCell(x, oldY, z, (short) 0);
                }
            }
        }
        state.position[0] += dx;
        state.position[1] += dy;
        return true;
    }

    /**
     * Returns true when the piece moved or landed; landing is reported through state.landed
     * rather than the return value.
     */
    private boolean fall() {// gravity: move current piece one layer down
        if (state.landed) {
            return false;
        }
        //leading block below and trailing block above, to be vacated and filled if move possible
        int z0 = state.position[2] - 1;
        int z1 = z0 + state.size[2];
        // The floor or any block under the footprint ends the fall, which still returns true.
        if (z0 < 0) {
            state.landed = true;
            return true;
        }
        //check that lowest block space is empty
        short x0 = state.position[0];
        int x1 = x0 + state.size[0];
        short y0 = state.position[1];
        int y1 = y0 + state.size[1];
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (cellAt(x, y, z0) != 0) {
                    state.landed = true;
                    return true;
                }
            }
        }
        //move
        short value = state.pieceType;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                setCell(x, y, z1, (short) 0);
                setCell(x, y, z0, value);
            }
        }
        state.position[2] = (short) z0;
        return true;
    }

    /**
     * Cycles the sides by shift, newSize[d] = size[(d + shift) mod 3], so (3, 1, 1) becomes (1, 1,
     * 3) for +1 and (1, 3, 1) for -1; adding DIMS keeps the index non-negative for -1. A box with
     * all sides equal is left alone and returns false.
     */
    private boolean rotate(int shift) {
        if (state.landed) {
            return false;
        }
        short[] newPos = new short[DIMS];
        short[] newSize = new short[DIMS];
        short[] maxPos = new short[DIMS];
        boolean changed = false;
        int dim;
        for (dim = 0; dim < DIMS; dim++) {
            newPos[dim] = state.position[dim];
            newSize[dim] = state.size[(dim + DIMS + shift) % DIMS];
            if (newSize[dim] != state.size[dim]) {
                changed = true;
            }
        }
        if (!changed) {
            return false;
        }

        maxPos[0] = BOARD_WIDTH;
        maxPos[1] = BOARD_WIDTH;
        maxPos[2] = BOARD_DEPTH;
        //fit within board
        for (dim = 0; dim < DIMS; dim++) {
            if (newPos[dim] < 0) {
                newPos[dim] = 0;
            } else {
                int over = maxPos[dim] - newSize[dim];
                if (newPos[dim] > over) {
                    newPos[dim] = (short) over;
                }
            }
        }

        // The piece is erased first so fits does not see its own cells, and redrawn in place when
        // the rotated box is blocked.
        fill(state.position, state.size, (short) 0);
        if (!fits(newPos, newSize)) {
            fill(state.position, state.size, state.pieceType);
            return false;
        }
        fill(newPos, newSize, state.pieceType);
        for (dim = 0; dim < DIMS; dim++) {
            state.position[dim] = newPos[dim];
            state.size[dim] = newSize[dim];
        }
        return true;
    }

    /**
     * Returns the layer above the first layer, scanning down, that has a block under the
     * footprint, or 0 when none does; e.g. pos[2] 12 with the highest such block at layer 3 gives
     * 4.
     */
    int findLandingZ(short[] pos, short[] size) {
        short x0 = pos[0];
        int x1 = x0 + size[0];
        short y0 = pos[1];
        int y1 = y0 + size[1];
        //scan down for the first occupied layer below the piece
        int z = 1 + pos[2] - 1;
        while (--z >= 0) {
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    if (cellAt(x, y, z) != 0) {
                        return z + 1;
                    }
                }
            }
        }
        return z + 1;
    }
    
    /**
     * Moves the piece to its landing layer in one step, marks it landed, redraws, plays a sound
     * and hands over to game.landPiece.
     */
    private void hardDrop() {
        if (state.landed) {
            return;
        }

        fill(state.position, state.size, (short) 0);
        state.position[2] = (short) findLandingZ(state.position, state.size);
        fill(state.position, state.size, state.pieceType);
        state.landed = true;

        view.drawBorder();
        renderer.flushRepaints();
        game.sound.playEffect(1);
        game.landPiece();
    }

    private void speedUp() {
        // Only in demo mode or below level 8 does this raise the level; otherwise it does nothing.
        if ((state.mode == 1) || (state.level < 8)) {
            game.advanceLayer(false);
        }
    }

    /**
     * Ignored unless state.phase is 1. Diagonal keys try the diagonal, then the x step alone, then
     * the y step alone, stopping at the first that succeeds, so a piece blocked on one axis still
     * slides along the other.
     */
    synchronized void handleKey(short key) {// user keypress during game
        boolean changed = false;

        if (state.phase != 1) {
            return;
        }
        switch (key) {
            case 11:
                changed = slide(-1, 0);
                break;
            case 8:
                changed = slide(-1, 1) || slide(-1, 0) || slide(0, 1);
                break;
            case 13:
                changed = slide(-1, -1) || slide(-1, 0) || slide(0, -1);
                break;
            case 12:
                changed = slide(1, 0);
                break;
            case 10:
                changed = slide(1, 1) || slide(1, 0) || slide(0, 1);
                break;
            case 15:
                changed = slide(1, -1) || slide(1, 0)|| slide(0, -1);
                break;
            case 9:
                changed = slide(0, 1);
                break;
            case 14:
                changed = slide(0, -1);
                break;
            case 1:
                changed = rotate(+1);
                break;
            case 2:
                changed = rotate(-1);
                break;
            // fall returns true on landing too, so landPiece runs here and the border is still
            // redrawn after it.
            case 3:
                changed = fall();
                if (state.landed) {
                    game.landPiece();
                }
                break;
            case 4:
                hardDrop();
                break;
            // Pause and speed-up keys return early and skip the redraw below.
            case 7:
                game.showPauseMenu();
                return;
            case 16:
                speedUp();
                return;
            default:
                return;
        }
        // hardDrop draws for itself, so only changes from slide, rotate and fall are redrawn here.
        if (changed) {
            view.drawBorder();
        }
    }

    /**
     * One gravity step; it returns true also when the piece has just landed, which callers read
     * from state.landed, and unlike key 3 it does not call landPiece.
     */
    boolean moveDown() {
        if (fall()) {
            view.drawBorder();
            return true;
        }
        return false;
    }

    /**
     * landed is cleared before the fit check; a blocked spawn returns false without touching
     * cells. Position and size are copied element by element, so state never shares the caller's
     * arrays.
     */
    boolean spawn(short value, short[] position, short[] size) {// bring new piece into play
        state.landed = false;
        if (!fits(position, size)) {
            return false;
        }
        fill(position, size, value);
        for (int dim = 0; dim < DIMS; dim++) {
            state.position[dim] = position[dim];
            state.size[dim] = size[dim];
        }
        state.pieceType = value;
        view.drawBorder();
        return true;
    }

    /**
     * Fills the bottom layerCount layers with random blocks, one 36-cell layer per pass from index
     * 0 upward.
     */
    private void fillLayers(int layerCount) {
        int[] rowMasks = new int[BOARD_WIDTH];
        rowMasks[0] = 0;
        if (layerCount <= 0) {
            return;
        }
        int rowMask = (1 << BOARD_WIDTH) - 1;
        int cellIndex = 0;
        for (int k = 0; k < layerCount; k++) {
            int anySet;
            int allClear;
            // Six random 6-bit row masks are drawn, and redrawn until the layer is neither empty
            // (anySet 0) nor full (every row all ones, so allClear equals rowMask).
            do {
                anySet = 0;
                allClear = rowMask;
                for (int m = 0; m < BOARD_WIDTH; m++) {
                    int r = rowMask & RandomUtil.nextInt();
                    rowMasks[m] = r;
                    anySet |= r;
                    allClear &= r;
                }
            } while (anySet == 0 || allClear == rowMask);
            // Bit j of row m becomes cell x = j, y = m, as cellIndex walks the layer in storage
            // order.
            for (int m = 0; m < BOARD_WIDTH; m++) {
                int colMask = rowMasks[m];
                for (int j = 0; j < BOARD_WIDTH; j++) {
                    cells[cellIndex++] = (byte) ((colMask & 1) != 0 ? RandomUtil.nextInRange(9) + 1 : 0);
                    colMask >>= 1;
                }
            }
        }
    }

    /**
     * Empties the board, then adds as many random bottom layers as renderer.midlet.dirtyLayers
     * gives.
     */
    void reset() {
        state.pieceType = 0;
        for (int i = 0; i < BLOCK_COUNT; i++) {
            cells[i] = 0;
        }
        fillLayers(renderer.midlet.dirtyLayers);
    }

    /**
     * Sets bit k when layer k is completely filled; the scan stops at the first empty layer, so
     * full layers above it are not reported. Example: layers 0 and 2 full, 1 partial and 3 empty
     * give 5.
     */
    int fullLayerMask() {
        int fullMask = 0;
        int bit = 1;
        int index = 0;
        for (int layer = 0; layer < BOARD_DEPTH; layer++) {
            int count = 0;
            for (int c = 0; c < LAYER_SIZE; c++) {
                if (cells[index++] != 0) {
                    count++;
                }
            }
            if (count == LAYER_SIZE) {
                fullMask |= bit;
            } else if (count == 0) {
                break;
            }
            bit <<= 1;
        }
        return fullMask;
    }

    private void markTime() {
        timestamp = RandomUtil.millis();
    }

    /**
     * Sleeps until millis have passed since markTime, so drawing time counts toward the delay, and
     * returns game.keyBuffered, which callers use to cut an animation short; an interrupted sleep
     * returns false.
     */
    private boolean waitFor(long millis) {
        long remaining = timestamp + millis - RandomUtil.millis();
        if (remaining > 0) {
            try {
                Thread.sleep(remaining);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return game.keyBuffered;
    }

    /**
     * Flashes the layers up to three times: state.layerMask highlights them for 250 ms, then is
     * cleared for 300 ms, with a sound after each highlight. A buffered key stops it early, and it
     * returns true only when no wait saw one.
     */
    boolean flashLayers(int layerMask) {
        boolean ran = false;
        final int tries = 3;
        final int dt1 = 250;
        final int dt2 = 300;
        for (int attempt = 0; attempt < tries; attempt++) {
            markTime();
            state.layerMask = layerMask;
            view.drawBorder();
            renderer.flushRepaints();
            ran = waitFor(dt1);
            game.sound.playEffect(3);
            markTime();
            state.layerMask = 0;
            view.drawBorder();
            if (ran) {
                break;
            }
            renderer.flushRepaints();
            ran = waitFor(dt2);
            if (ran) {
                break;
            }
        }
        return !ran;
    }

    /**
     * Compacts the board in one pass: bit 0 of clearMask tests the layer at start, the mask shifts
     * as start climbs a layer at a time, and offset is where the next kept layer goes, so layers
     * below the first cleared one stay put. Example: mask 2 keeps layer 0, copies layers 2 to 11
     * down one slot, then zeroes the top 36 cells from index 396.
     */
    int clearLayers(int clearMask) {
        // remove layers and shift board down
        int end;
        int k;
        int start = 0;
        int offset = 0;
        int clearedCount = 0;
        for (k = BOARD_DEPTH; --k >= 0; clearMask >>= 1, start += LAYER_SIZE) {
            if ((clearMask & 1) != 0) {
                clearedCount++;
                continue;
            } else if (offset != start) {
                // shift down if necessary
                end = offset + LAYER_SIZE;
                for (int m = start; offset < end; m++) {
                    cells[offset++] = cells[m];
                }
            } else {
                offset += LAYER_SIZE;
            }
        }

        // The landed piece stays in cells as ordinary blocks; its type, position and size in state
        // are zeroed even when no layer was cleared.
        state.pieceType = 0;
        for (k = 0; k < DIMS; k++) {
            state.position[k] = 0;
            state.size[k] = 0;
        }

        if (clearedCount == 0) {
            return clearedCount;
        }
        // insert space
        k = clearedCount;
        while (--k >= 0) {
            end = offset + LAYER_SIZE;
            while (offset < end) {
                cells[offset++] = (byte) 0;
            }
        }

        return clearedCount;
    }

    /**
     * Clears the view and redraws it cell by cell; index -1 gives one pause before the first cell,
     * each drawCell call that returns true is followed by a 90 ms pause, and a buffered key ends
     * the animation early.
     */
    void animateFall() {
        view.clearBoard();
        for (int index = -1; index < BLOCK_COUNT; index++) {
            if (index < 0 || view.drawCell(index)) {
                final int dt = 90;
                markTime();
                view.drawBorder();
                renderer.flushRepaints();
                if (waitFor(dt)) {
                    return;
                }
            }
        }
    }
}
