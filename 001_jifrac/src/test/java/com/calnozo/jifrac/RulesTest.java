/*
 * Checks the game rules that part 001 rests on, by setting the well's cells directly and pressing
 * keys on a hosted game. Each test gets a fresh app and a started game with its drop timer
 * stopped, so only presses move the piece. Cells index as 36 * z + 6 * y + x.
 */
package com.calnozo.jifrac;

import static com.calnozo.jifrac.Host.*;
import static com.calnozo.jifrac.host.HostDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules of part 001 that the play and results jobs rest on, through the hosted game. */
public class RulesTest {

    JiFrac app;
    GameState state;
    Grid grid;

    @Before
    public void setUp() throws Exception {
        app = fresh();
        state = app.state;
        // delayedDrop is zeroed before the game starts, so that the new game uses it.
        app.delayedDrop = 0;
        runScreen(0);
        press('1');
        engine().stopDropTimer();
        grid = engine().grid;
    }

    /** Empties the well and puts a piece of the given extents at the given place. */
    void place(int x, int y, int z, int dx, int dy, int dz) {
        // Clears every cell so that the piece placed next is the only thing in the well;
        // placePiece must succeed.
        for (int i = 0; i < grid.cells.length; i++)
            grid.cells[i] = 0;
        assertTrue(grid.placePiece((short) 3, new short[] {(short) x, (short) y, (short) z},
                                   new short[] {(short) dx, (short) dy, (short) dz}));
    }

    void fill(int x, int y, int z) {
        grid.cells[36 * z + 6 * y + x] = 9;
    }

    @Test
    public void movesStopAtTheWallsAndAtLandedBlocks() throws Exception {
        // A 2x1x1 piece sits at the x=0, y=0 corner, so keys 4 and 2 push it toward the walls and
        // leave it where it is.
        place(0, 0, 9, 2, 1, 1);
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM2);
        assertArrayEquals(new short[] {0, 0, 9}, state.piecePos);

        // Six presses of 6 stop at x = 4, since a 2-wide piece in six columns can start no further
        // than 6 - 2. Its far cell (5,0,9) holds the piece value 3, and the old cell (3,0,9) is
        // now empty.
        for (int i = 0; i < 6; i++)
            press(Canvas.KEY_NUM6);
        assertEquals(4, state.piecePos[0]);
        assertEquals(3, grid.getCell(5, 0, 9));
        assertEquals(0, grid.getCell(3, 0, 9));

        // With (3,1,9) filled, the diagonal key 7 cannot step in y, so the piece only moves back
        // to x = 3.
        fill(3, 1, 9);
        press(Canvas.KEY_NUM7);
        assertArrayEquals("diagonal falls back to the straight step", new short[] {3, 0, 9},
                          state.piecePos);
        press(Canvas.KEY_NUM8);
        assertEquals("blocked by the landed block", 0, state.piecePos[1]);
        // A block under the piece at (3,0,8) makes key 0 lock the piece in place instead of
        // lowering it.
        fill(3, 0, 8);
        press(Canvas.KEY_NUM0);
        assertEquals("landing on a block locks the piece", 1, state.blocks);
        assertEquals(3, grid.getCell(3, 0, 9));
    }

    @Test
    public void rotationTurnsThePieceInsideTheWellOrNotAtAll() throws Exception {
        // A 1x1x3 column at (0,0,9) fills z 9 to 11. The block at (0,1,9) stops key 5's turn,
        // which leaves the extents and the top cell as they were.
        place(0, 0, 9, 1, 1, 3);
        fill(0, 1, 9);
        press(Canvas.KEY_NUM5);
        assertArrayEquals("blocked: unchanged", new short[] {1, 1, 3}, state.pieceDelta);
        assertEquals(3, grid.getCell(0, 0, 11));

        // 36 * 9 + 6 = 330 is cell (0,1,9). Once it is empty, the turn gives extents 1x3x1, lying
        // along y from the base corner.
        grid.cells[36 * 9 + 6] = 0;
        press(Canvas.KEY_NUM5);
        assertArrayEquals(new short[] {1, 3, 1}, state.pieceDelta);
        assertEquals(0, grid.getCell(0, 0, 11));
        assertEquals(3, grid.getCell(0, 2, 9));

        // A 1x1x1 cube does not turn. A 1x1x3 column at x = 5 turned by * becomes 3x1x1 and is
        // shifted to x = 3, so that 3 + 3 fits in six columns.
        place(5, 5, 11, 1, 1, 1);
        press(Canvas.KEY_STAR);
        assertArrayEquals("a cube does not turn", new short[] {5, 5, 11}, state.piecePos);

        place(5, 0, 9, 1, 1, 3);
        press(Canvas.KEY_STAR);
        assertArrayEquals("kept inside the wall", new short[] {3, 0, 9}, state.piecePos);
        assertArrayEquals(new short[] {3, 1, 1}, state.pieceDelta);
    }

    @Test
    public void aFullLayerFlashesClearsScoresAndRaisesTheLevel() throws Exception {
        // Layer 0 is filled everywhere but (5,5), since only 5 + 5 reaches 10, and the cube
        // dropped over (5,5) completes it. Cell 36 + 1 is (1,0,1), a marker that falls to (1,0,0)
        // once layer 0 clears.
        place(5, 5, 6, 1, 1, 1);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 6; x++)
                if (x + y < 10)
                    fill(x, y, 0);
        grid.cells[36 + 1] = 4;
        state.score = 0;
        // The game is put one layer short of the next level, so this clear raises it.
        state.levelUpLayers = state.layers + 1;

        press(Host.HARD_DROP);
        // Mask 1 marks layer 0 as full; the clear is then awaited after a further key press.
        assertEquals(1, grid.fullRowMask());
        press(Canvas.KEY_NUM6);
        await("layer cleared", new Condition() {
            public boolean holds() {
                return state.layers == 1 && state.fillValue != 0;
            }
        });
        assertEquals(4, grid.getCell(1, 0, 0));
        assertEquals(0, grid.getCell(0, 0, 1));
        assertEquals("level rose", 1, state.level);
        // 100 x 1.125 = 112.5 is kept as 112, and adding the piece's 20 gives 132.
        assertEquals("20 for the piece, 100 x 1.125 for the layer", 132, state.score);
    }

    @Test
    public void scoreTablesRankScoresAndKeepOnlyTheBest() throws Exception {
        HighScoreTable local = new HighScoreTable(app, 0);
        // Worked ranks: 300 is first (0); 100 falls below it (1); a second 300 goes after the
        // first (1); 500 tops all (0); 200 ranks 3 among 500, 300, 300, 100; 400 ranks 1. The
        // table keeps five, so 100 drops out and another 100 gets -1.
        int[] scores = {300, 100, 300, 500, 200, 400};
        int[] ranks = {0, 1, 1, 0, 3, 1};
        for (int i = 0; i < scores.length; i++) {
            state.score = scores[i];
            assertEquals(ranks[i], local.insertScore());
        }
        state.score = 100;
        assertEquals("below a full table", -1, local.insertScore());
        local = new HighScoreTable(app, 0);
        int[] kept = {500, 400, 300, 300, 200};
        for (int i = 0; i < kept.length; i++)
            assertEquals(kept[i], local.nextEntry().score);

        // A zero score enters nothing, and the codes table takes only scores of 5000 and up.
        state.score = 0;
        assertEquals("no points, no entry", -1, new HighScoreTable(app, 0).insertScore());
        state.score = 4999;
        assertEquals("codes start at 5000", -1, new HighScoreTable(app, 1).insertScore());
        state.score = 5000;
        assertEquals(0, new HighScoreTable(app, 1).insertScore());
    }

    @Test
    public void aDamagedTableKeepsTheEntriesReadBeforeTheDamage() throws Exception {
        // Writes record 1 by hand with too few bytes for a whole table. The table keeps the one
        // entry read before the data runs out; 500 ranking 1 shows that this entry outranks it,
        // and saving then stores both.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(bytes);
        record.writeInt(1);
        record.writeInt(3);
        record.writeLong(0);
        record.writeInt(700);
        RecordStore store = RecordStore.openRecordStore("jifracdb", true);
        RecordStoreUtil.writeRecord(store, 1, bytes.toByteArray());
        store.closeRecordStore();

        HighScoreTable local = new HighScoreTable(app, 0);
        assertEquals(1, local.size());
        state.score = 500;
        assertEquals(1, local.insertScore());
        assertEquals(2, new HighScoreTable(app, 0).size());
    }
}
