/*
 * Checks the rules of the well by writing PlayField cells directly and pressing keys while the
 * timer is stopped. Cells are indexed 36*z + 6*y + x on a 6 by 6 floor. place empties the well and
 * spawns a piece of type 3, so the piece's cells read 3 and landed blocks written by fill read 9.
 * The layer test restarts the timer through its key press, waits for the clear, then stops it
 * again.
 */
package com.calnozo.jifrac;

import static com.calnozo.jifrac.Host.*;
import static com.calnozo.jifrac.host.HostDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules of part 002 that its play, demo and results jobs rest on, through the hosted game. */
public class RulesTest {

    JiFrac app;
    GameState state;
    GameApp game;
    PlayField field;

    @Before
    public void setUp() throws Exception {
        app = fresh();
        state = app.state;
        app.delayedDrop = 0;
    }

    void startGame() throws Exception {
        runScreen(0);
        press('1');
        // No await here: the handler is read straight after the key press, and controller is the
        // game's PlayField.
        game = (GameApp) app.canvas.keyHandler;
        game.stopTimer();
        field = game.controller;
    }

    /** Empties the well and puts a piece of the given extents at the given place. */
    void place(int x, int y, int z, int dx, int dy, int dz) {
        for (int i = 0; i < field.cells.length; i++)
            field.cells[i] = 0;
        // Clearing every cell first removes the current piece, so spawn fails only if the given
        // extents leave the well.
        assertTrue(field.spawn((short) 3, new short[] {(short) x, (short) y, (short) z},
                               new short[] {(short) dx, (short) dy, (short) dz}));
    }

    void fill(int x, int y, int z) {
        // For example, (3, 1, 9) is cell 324 + 6 + 3 = 333.
        field.cells[36 * z + 6 * y + x] = 9;
    }

    @Test
    public void movesStopAtTheWallsAndAtLandedBlocks() throws Exception {
        startGame();
        // A 2x1x1 piece at x 0: '4' and '2' push into walls and leave it in place. Six presses of
        // '6' stop at x 4, because 4 + 2 fills the 6-wide floor.
        place(0, 0, 9, 2, 1, 1);
        press('4');
        press('2');
        assertArrayEquals(new short[] {0, 0, 9}, state.position);

        for (int i = 0; i < 6; i++)
            press('6');
        assertEquals(4, state.position[0]);
        assertEquals(3, field.cellAt(5, 0, 9));
        assertEquals(0, field.cellAt(3, 0, 9));

        fill(3, 1, 9);
        // '7' steps x down and y up. The block at (3, 1, 9) refuses the y step, so only the x step
        // from 4 to 3 is kept.
        press('7');
        assertArrayEquals("diagonal falls back to the straight step", new short[] {3, 0, 9},
                          state.position);
        press('8');
        assertEquals("blocked by the landed block", 0, state.position[1]);
        // A block under the piece makes the '0' drop fail, which lands the piece where it stands.
        fill(3, 0, 8);
        press('0');
        assertEquals("landing on a block ends the piece", 1, state.blocks);
        assertEquals(3, field.cellAt(3, 0, 9));
    }

    @Test
    public void rotationTurnsThePieceInsideTheWellOrNotAtAll() throws Exception {
        startGame();
        // A 1x1x3 piece spans z 9 to 11. The block at (0, 1, 9) is where the turned piece would
        // lie along y.
        place(0, 0, 9, 1, 1, 3);
        fill(0, 1, 9);
        press('5');
        assertArrayEquals("blocked: unchanged", new short[] {1, 1, 3}, state.size);
        assertEquals(3, field.cellAt(0, 0, 11));

        // Index 36*9 + 6 is (0, 1, 9), the block just filled. With it cleared, the turn to 1x3x1
        // fits.
        field.cells[36 * 9 + 6] = 0;
        press('5');
        assertArrayEquals(new short[] {1, 3, 1}, state.size);
        assertEquals(0, field.cellAt(0, 0, 11));
        assertEquals(3, field.cellAt(0, 2, 9));

        place(5, 5, 11, 1, 1, 1);
        press('*');
        assertArrayEquals("a cube does not turn", new short[] {5, 5, 11}, state.position);

        // At x 5, a turn to 3x1x1 would reach x 7, so the piece is moved to x 3, where 3 + 3 = 6
        // fits.
        place(5, 0, 9, 1, 1, 3);
        press('*');
        assertArrayEquals("kept inside the wall", new short[] {3, 0, 9}, state.position);
        assertArrayEquals(new short[] {3, 1, 1}, state.size);
    }

    @Test
    public void aFullLayerFlashesClearsScoresAndRaisesTheLevel() throws Exception {
        startGame();
        place(5, 5, 6, 1, 1, 1);
        // Every floor cell except (5, 5), where x + y is 10, is filled, so the cube dropped from
        // (5, 5, 6) completes layer 0.
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 6; x++)
                if (x + y < 10)
                    fill(x, y, 0);
        // Index 37 is (1, 0, 1). Its 4 must fall to (1, 0, 0) when layer 0 is cleared.
        field.cells[36 + 1] = 4;
        state.score = 0;
        // One more layer reaches levelUpLayers, so this single clear raises the level.
        state.levelUpLayers = state.lines + 1;

        press('#');
        // Bit 0 of the mask stands for layer 0.
        assertEquals(1, field.fullLayerMask());
        press('*');
        await("layer cleared", new Condition() {
            public boolean holds() {
                return state.lines == 1 && state.pieceType != 0;
            }
        });
        game.stopTimer();
        assertEquals(4, field.cellAt(1, 0, 0));
        assertEquals(0, field.cellAt(0, 0, 1));
        assertEquals("level rose", 1, state.level);
        // 20 + 112.5 gives 132, so the fraction is dropped.
        assertEquals("20 for the piece, 100 x 1.125 for the layer", 132, state.score);
    }

    @Test
    public void theLandedStackStaysDrawnAfterTheNextPieceComes() throws Exception {
        startGame();
        // The cube lands at (0, 5, 0), the far corner of the floor.
        place(0, 5, 6, 1, 1, 1);
        press('#');
        assertEquals(3, field.cellAt(0, 5, 0));
        assertTrue("the next piece is higher up", state.position[2] > 0);

        // (1, 6, 1) is the corner opposite the landed cell's origin. The point 3 left and 2 down
        // from it, shifted by the canvas offset, lies on one of that cell's faces.
        int[] corner = game.board.cellToScreen(1, 6, 1);
        int x = corner[0] + app.canvas.offsetX - 3;
        int y = corner[1] + app.canvas.offsetY + 2;
        int[] drawn = new int[1];
        app.canvas.buffer.getRGB(drawn, 0, 1, x, y, 1, 1);
        int[] background = new int[1];
        // The plain image is the back image drawn alone at the same place, so any difference at
        // that point comes from the drawn block.
        Image plain = Image.createImage(app.canvas.screenWidth, app.canvas.screenHeight);
        plain.getGraphics().drawImage(app.canvas.backImage, app.canvas.imageX, app.canvas.imageY, 0);
        plain.getRGB(background, 0, 1, x, y, 1, 1);
        assertTrue("a face of the landed block is in the back buffer",
                   (drawn[0] & 0xffffff) != (background[0] & 0xffffff));
    }

    @Test
    public void theDemoSteersEachPieceToTheSpotItChose() throws Exception {
        app.startLevel = 8;
        runScreen(0);
        final short[] type = new short[1];
        final short[][] target = new short[1][];
        onEvents(new Action() {
            public void run() {
                // The type and the demo's chosen position are read in the same event as the key,
                // before the first piece can move.
                app.canvas.keyPressed('2');
                app.canvas.keyReleased('2');
                type[0] = state.pieceType;
                target[0] = (short[]) ((GameApp) app.canvas.keyHandler).demo.bestPos.clone();
            }
        });
        GameApp demo = (GameApp) app.canvas.keyHandler;
        await("the computer lands the piece", new Condition() {
            public boolean holds() {
                return state.blocks > 0;
            }
        });
        demo.stopTimer();
        // The landed cell at the chosen spot must hold the piece's type.
        assertEquals(type[0], demo.controller.cellAt(target[0][0], target[0][1], target[0][2]));
        press(-8);
    }

    @Test
    public void scoreTablesRankScoresAndKeepOnlyTheBest() throws Exception {
        ScoreTable local = new ScoreTable(app, 0);
        // Rising scores each go in at rank 0, which leaves 1000 first and 100 last in the ten
        // entries.
        for (int i = 1; i <= 10; i++) {
            state.score = i * 100;
            assertEquals(0, local.insert());
        }
        state.score = 550;
        // 550 ranks below 1000, 900, 800, 700 and 600, so its rank is 5. 100 drops off the end.
        assertEquals("equal scores go after, full table drops the last", 5, local.insert());
        state.score = 100;
        assertEquals("below a full table", -1, local.insert());
        // A new table reads the stored entries again, so the order survived storage.
        local = new ScoreTable(app, 0);
        assertEquals(1000, local.next().score);

        state.score = 4999;
        assertEquals("codes start at 5000", -1, new ScoreTable(app, 1).insert());
        int[] codes = {5000, 7000, 6000, 5500};
        int[] ranks = {0, 0, 1, 2};
        for (int i = 0; i < codes.length; i++) {
            state.score = codes[i];
            // Each score's rank is counted among the codes already stored. 7000 goes first, 6000
            // second and 5500 third, and four inserts leave three entries.
            assertEquals(ranks[i], new ScoreTable(app, 1).insert());
        }
        assertEquals(3, new ScoreTable(app, 1).size());
    }
}
