/*
 * Plays the falling piece automatically in two stages. search(size) tries every x,y placement of
 * the piece's box, drops each with PlayField.findLandingZ and scores it. It tries one orientation
 * when all three sides match and three cyclic rotations of the sides otherwise. The winner goes
 * into bestPos (target x, y, z) and bestSize (signed x and y slides to make once the piece is down
 * at target height, then a rotation count). nextKey is then polled, one key per call, and spends
 * those counters: rotate, line up over the target, then drop or tuck sideways; bind must run
 * before either.
 */
package com.calnozo.jifrac;

class MoveChooser {
    /**
     * Key codes that PlayField.handleKey turns into rotate(+1) and rotate(-1); one shift in search
     * matches one rotate(+1).
     */
    private static short STEP_SHORT = 1;
    private static short STEP_LONG = 2;
    PlayField board;
    GameState state;

    /**
     * Written by search and counted down by nextKey; bestSize holds step counts, not a size.
     */
    short[] bestPos;
    short[] bestSize;
    short[] keyMap;

    /**
     * Takes the board and the shared GameState from the game; must run before search or nextKey.
     */
    void bind(GameApp game) {
        this.board = game.controller;
        this.state = game.state;
        this.bestPos = new short[PlayField.DIMS];
        this.bestSize = new short[PlayField.DIMS];

        // key for each step, indexed by (dy + 1) * 3 + (dx + 1)
        this.keyMap = new short[9];
        // Entry 4 (no step on either axis) is 0, which nextKey sends as no key; the others are the
        // codes handleKey turns into the matching slide, e.g. index 3 (dx -1, dy 0) gives 11,
        // which is slide(-1, 0).
        keyMap[0] = 13;
        keyMap[1] = 14;
        keyMap[2] = 15;
        keyMap[3] = 11;
        keyMap[4] = 0;
        keyMap[5] = 12;
        keyMap[6] = 8;
        keyMap[7] = 9;
        keyMap[8] = 10;
    }

    /**
     * Returns how many cells of column x beside the piece's y and z span are occupied, so a higher
     * value means more side support, or -1 when that span is empty but a block sits higher in the
     * same cells, which search treats as an overhang to slide under. Example: y side 2, z side 1
     * with one of the two cells filled gives 2 - 1 = 1.
     */
    private int scoreColumn(short x, short y, short z, short[] size) {// at edge of column
        short yOver = size[1];
        short zOver = size[2];
        int value = yOver * zOver;// off board counts as filled
        short by;
        short bz;

        if ((x >= 0) && (x < PlayField.BOARD_WIDTH)) {
            yOver += y;
            zOver += z;
            if (zOver > PlayField.BOARD_DEPTH) {
                zOver = PlayField.BOARD_DEPTH;
            }
            for (bz = z; bz < zOver; bz++) {// beside the piece
                for (by = y; by < yOver; by++) {// at edge
                    if (board.cellAt(x, by, bz) == 0) {
                        value--;
                    }
                }
            }
        }
        if (value == 0) {
            // nothing beside the piece: any block higher up would overhang
            for (bz = zOver; bz < PlayField.BOARD_DEPTH; bz++) {// from top of piece to top of board
                for (by = y; by < yOver; by++) {// at edge
                    if (board.cellAt(x, by, bz) != 0) {
                        return -1;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Mirror of scoreColumn for row y across the piece's x and z span; a row off the board keeps
     * its full count, so the scans in search stop at the board edge.
     */
    private int scoreRow(short x, short y, short z, short[] size) {
        short bx;
        short bz;
        short xOver = size[0];
        short zOver = size[2];
        int value = xOver * zOver;// off board counts as filled

        if ((y >= 0) && (y < PlayField.BOARD_WIDTH)) {
            xOver += x;
            zOver += z;
            if (zOver > PlayField.BOARD_DEPTH) {
                zOver = PlayField.BOARD_DEPTH;
            }
            for (bz = z; bz < zOver; bz++) {// beside the piece
                for (bx = x; bx < xOver; bx++) {// at edge
                    if (board.cellAt(bx, y, bz) == 0) {
                        value--;
                    }
                }
            }
        }
        if (value == 0) {
            // nothing beside the piece: any block higher up would overhang
            for (bz = zOver; bz < PlayField.BOARD_DEPTH; bz++) {// from top of piece to top of board
                for (bx = x; bx < xOver; bx++) {// at edge
                    if (board.cellAt(bx, y, bz) != 0) {
                        return -1;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Counts occupied cells of layer z under the piece's x,y footprint; z below 0 means the piece
     * rests on the floor, which counts as fully filled, so the gap penalty in search is then 0.
     * xEnd doubles as the result.
     */
    private int countFilled(int x, int y, int z, short[] size) {
        int filled;
        int xEnd;
        int yEnd;
        int bx;
        int by;

        if (z < 0) {
            xEnd = size[0] * size[1];
        } else {
            filled = 0;
            xEnd = size[0] + x;
            yEnd = size[1] + y;
            for (by = y; by < yEnd; by++) {
                for (bx = x; bx < xEnd; bx++) {
                    if (board.cellAt(bx, by, z) != 0) {
                        filled++;
                    }

                }
            }
            xEnd = filled;
        }
        return xEnd;
    }

    synchronized void search(short[] size) {
        short[] pos = new short[PlayField.DIMS];
        short[] curSize = new short[PlayField.DIMS];
        short maxX = 0, maxY = 0, maxShift = 0, maxZ = 0, maxDx = 0, maxDy = 0;
        int score;
        int maxScore = Integer.MIN_VALUE;
        int zFill;
        int dim;
        short x, y, z, shift;

        // shiftEnd stays 1 for a cube, since cycling equal sides changes nothing; otherwise all
        // three cyclic orders are scored.
        int shiftEnd = 1;
        curSize[0] = size[0];
        for (dim = 1; dim < PlayField.DIMS; dim++) {
            curSize[dim] = size[dim];
            if (curSize[dim] != curSize[0]) {
                shiftEnd = PlayField.DIMS;
            }
        }
        // Every landing scan starts from the top of the board.
        pos[2] = (short) PlayField.BOARD_DEPTH;

        for (shift = 0; ; shift++) {
            int sx = curSize[0];
            int sy = curSize[1];
            int sz = curSize[2];
            for (y = 0; y <= PlayField.BOARD_WIDTH - sy; y++) {
                pos[1] = y;
                for (x = 0; x <= PlayField.BOARD_WIDTH - sx; x++) {
                    pos[0] = x;

                    z = (short) board.findLandingZ(pos, curSize);

                    int dx;
                    int dy;
                    int val;
                    int before;
                    int after;
                    // nearest columns on either side that leave no overhang
                    before = 0;
                    // before counts the run of columns left of the piece that scoreColumn reports
                    // as overhung gaps; the support of the first column that is not such a gap is
                    // added to the score.
                    while ((val = scoreColumn((short) (x - 1 - before), y, z, curSize)) < 0) {
                        before++;
                    }
                    score = val;
                    after = 0;
                    while ((val = scoreColumn((short) (x + sx + after), y, z, curSize)) < 0) {
                        after++;
                    }
                    score += val;
                    // The longer gap run earns 1000 per column and becomes the signed slide; e.g.
                    // before 1 and after 0 give +1000 and dx -1, one step left under the overhang
                    // once the piece is down. On a tie the left run is used.
                    if (after > before) {
                        dx = after;
                        score += dx * 1000;
                    } else {
                        score += before * 1000;
                        dx = -before;
                    }
                    // nearest rows on either side that leave no overhang
                    before = 0;
                    while ((val = scoreRow(x, (short) (y - 1 - before), z, curSize)) < 0) {
                        before++;
                    }
                    score += val;
                    after = 0;
                    while ((val = scoreRow(x, (short) (y + sy + after), z, curSize)) < 0) {
                        after++;
                    }
                    score += val;
                    if (after > before) {
                        dy = after;
                        score += dy * 1000;
                    } else {
                        score += before * 1000;
                        dy = -before;
                    }

                    zFill = countFilled(x, y, z - 1, curSize);
                    // Example: z 2 and z side 1 cost (6 + 1) * 200 = 1400; a 2x2 footprint with
                    // one filled cell beneath costs (4 - 1) * 200 = 600.
                    score -= (3 * (int) z + sz) * 200;// prefer lower placements
                    score -= (sx * sy - zFill) * 200;// penalise gaps beneath the piece
                    // Strict > keeps the first of equal scores in shift, y, x scan order.
                    if (score > maxScore) {
                        maxScore = score;
                        maxX = x;
                        maxY = y;
                        maxZ = z;
                        maxDx = (short) dx;
                        maxDy = (short) dy;
                        maxShift = shift;
                    }

                }
            }
            if (shift + 1 >= shiftEnd) {
                break;
            }
            // rotate the size dimensions
            short val0 = curSize[0];
            // Moving each side down one slot is the same cycle as PlayField.rotate(+1), so shift
            // counts the rotate(+1) steps needed.
            for (dim = 0; dim < PlayField.DIMS - 1; dim++) {
                curSize[dim] = curSize[dim + 1];
            }
            curSize[dim] = val0;
        }

        bestPos[0] = maxX;
        bestPos[1] = maxY;
        bestPos[2] = maxZ;
        bestSize[0] = maxDx;
        bestSize[1] = maxDy;
        bestSize[2] = maxShift;
    }

    /**
     * Compares the live piece in state with the search result; z is how many layers the piece
     * still sits above its target layer.
     */
    synchronized short nextKey() {
        int dx;

        int[] double3 = new int[2];
        short key = 0;
        int z = state.position[2] - bestPos[2];
        if (z <= 0) {// ready to fall into place
            // Each call moves every non-zero slide count one unit toward 0 and sends the matching
            // straight or diagonal step; with both counts 0 the index is 4 and key 0 is sent.
            for (dx = 0; dx < 2; dx++) {
                int size = bestSize[dx];
                int d = (size > 0) ? 1 : ((size < 0) ? -1 : 0);
                bestSize[dx] -= d;
                double3[dx] = d + 1;
            }
            int index = double3[1] * 3 + double3[0];
            key = keyMap[index];
        } else {
            int val;
            // randomly skip moves while the piece is still high
            int height = z - 3;
            if (height < 0) {
                height = 0;
            }
            // With level 0 and height 5, (8 * 5) / 10 = 4; larger values make scaleToRange return
            // non-zero more often, sending no key.
            int probability = (8 - state.level) * height / 10;
            // rnd is 0 when probability is 0, and 0 is even, so an aligned piece then drops
            // instead of waiting.
            int rnd = (probability == 0) ? 0 : RandomUtil.nextInt();
            // make a rehearsed move
            int size = bestSize[2];
            if (size > 0) {// get orientation right before positioning over or above cell
                val = RandomUtil.scaleToRange(rnd, probability);
                if (val == 0) {
                    if (size == 2) {
                        // two steps one way are one step the other way
                        key = STEP_LONG;
                        bestSize[2] = 0;
                    } else {
                        key = STEP_SHORT;
                        bestSize[2] = (short) (size - 1);
                    }
                }
            } else {
                val = RandomUtil.scaleToRange(rnd, probability);
                if (val == 0) {
                    for (dx = 0; dx < 2; dx++) {
                        // Each axis step is the sign of the remaining distance, mapped to 0, 1 or
                        // 2 for the keyMap index.
                        int delta = bestPos[dx] - state.position[dx];
                        double3[dx] = (delta > 0) ? 2 : ((delta < 0) ? 0 : 1);
                    }
                    int index = double3[1] * 3 + double3[0];
                    key = keyMap[index];
                    // Once over the target, an even rnd drops the piece: hard drop (4) only when
                    // no tuck slide is pending, because hardDrop sets landed and slide then
                    // refuses; otherwise a one-layer fall (3).
                    if ((key == 0) && ((rnd & 1) == 0)) {
                        key = (bestSize[0] == 0 && bestSize[1] == 0) ? (short) 4 : (short) 3;
                    }
                }
            }
        }
        return key;
    }
}
