/*
 * Tests PuzzleGame's static rules directly: tick dealing the next piece from scripted draws,
 * placePiece for plain tiles and special values 56 to 61, findMatch scoring, dropCells collapsing
 * cleared cells, the floor bonus and the overflow check. ResourceUtil's private random is replaced
 * by reflection so every draw is known. Each test starts from an empty board with reset counters
 * and flags, and After restores a real Random.
 */
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** PuzzleGame's rules. A cell's index is y * 6 + x; tile values are colour << 3, bit 0 the mark. */
public class PuzzleRulesTest {
    /**
     * PuzzleGame's fields are static, so range, peak and both peak flags are reset or they would
     * carry over from the test before.
     */
    @Before
    public void emptyBoard() {
        Arrays.fill(PuzzleGame.board, -1);
        PuzzleGame.boardHeight = 0;
        PuzzleGame.dropLen = 0;
        PuzzleGame.line = 0;
        PuzzleGame.range = 5;
        PuzzleGame.peak = 0;
        PuzzleGame.peakReady = false;
        PuzzleGame.nextIsPeak = false;
    }

    @After
    public void realRandom() {
        deal();
        setRandom(new Random());
    }

    /** Makes ResourceUtil.randomInt answer these values in turn. */
    private static void deal(final int... values) {
        // Only nextInt() is scripted: each call returns the next value, and one call too many
        // throws ArrayIndexOutOfBoundsException and fails the test, which pins down the exact
        // number of draws each path takes.
        setRandom(new Random() {
            private int next;

            public int nextInt() {
                return values[next++];
            }
        });
    }

    private static void setRandom(Random random) {
        try {
            Field field = ResourceUtil.class.getDeclaredField("random");
            field.setAccessible(true);
            field.set(null, random);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs tick at the given count with the given draws, and returns the piece it deals next. */
    private static int tick(int count, int... draws) {
        // count is set one below the given count, so the tick under test runs at that count. tick
        // moves nextPiece into curPiece and deals a new nextPiece, which this helper returns.
        PuzzleGame.count = count - 1;
        deal(draws);
        PuzzleGame.tick();
        return PuzzleGame.nextPiece;
    }

    private static int place(int piece, int x, int y) {
        PuzzleGame.curPiece = piece;
        PuzzleGame.cursorX = x;
        PuzzleGame.cursorY = y;
        return PuzzleGame.placePiece();
    }

    @Test
    public void tickDealsMarkedPiecesThirdAndObstaclesThirteenth() {
        PuzzleGame.nextPiece = 24;
        // At count 3 with draws 4 and 3, the earlier next piece 24 becomes current at x 4 in row
        // 10, and 56 is dealt next.
        assertEquals(56, tick(3, 4, 3));
        assertEquals(24, PuzzleGame.curPiece);
        assertEquals(4, PuzzleGame.cursorX);
        assertEquals(10, PuzzleGame.cursorY);
        // Counts 6 and 39, multiples of 3, deal a marked tile, colour then mark bit. Count 13
        // deals 61, count 4 a plain colour.
        assertEquals(2 << 3 | 1, tick(6, 0, 0, 2));
        assertEquals(61, tick(13, 0, 1));
        assertEquals(1 << 3 | 1, tick(39, 0, 0, 1));
        assertEquals(4 << 3, tick(4, 0, 0, 0, 4));

        // peakReady turns count 3's marked tile into plain colour 4 and is consumed. nextIsPeak at
        // count 13 deals 56 and hands over to peakReady. At count 1, draw 25 deals 57 and sets
        // nextIsPeak.
        PuzzleGame.peakReady = true;
        assertEquals(4 << 3, tick(3, 0, 0, 0, 4));
        assertFalse(PuzzleGame.peakReady);
        PuzzleGame.nextIsPeak = true;
        assertEquals(56, tick(13, 0, 17, 5));
        assertFalse(PuzzleGame.nextIsPeak);
        assertTrue(PuzzleGame.peakReady);
        PuzzleGame.peakReady = false;
        assertEquals(57, tick(1, 0, 0, 25, 0));
        assertTrue(PuzzleGame.nextIsPeak);
    }

    @Test
    public void theFourthFiftyNineSinceAFiftyEightIsDealtAsOne() {
        // peak counts the 59s dealt, 1 to 3. The fourth 59 is dealt as 58 and sets peak back to 0.
        for (int i = 1; i <= 3; i++) {
            assertEquals(59, tick(13, 0, 3));
            assertEquals(i, PuzzleGame.peak);
        }
        assertEquals(58, tick(13, 0, 3));
        assertEquals(0, PuzzleGame.peak);
    }

    @Test
    public void placedPiecesAndSpecials() {
        // Placing in row 10 returns -1 and writes nothing. Otherwise the tile goes to cell y * 6 +
        // x, here 3 * 6 + 2 = 20, and boardHeight rises to 3.
        assertEquals(-1, place(8, 2, 10));
        assertFalse(PuzzleGame.hasOverflow());
        assertEquals(0, place(8, 2, 3));
        assertEquals(8, PuzzleGame.board[20]);
        assertEquals(3, PuzzleGame.boardHeight);

        // 56 at cell 1 with draw 2 scores 123, leaves -11 in the cell and queues marked colour 2.
        // 57 scores 234, leaves -12 and queues plain colour 2. 60 just stays as a tile for 0.
        deal(2);
        assertEquals(123, place(56, 1, 0));
        assertEquals(-11, PuzzleGame.board[1]);
        assertEquals(2 << 3 | 1, PuzzleGame.pendingPiece);
        deal(2);
        assertEquals(234, place(57, 1, 0));
        assertEquals(-12, PuzzleGame.board[1]);
        assertEquals(2 << 3, PuzzleGame.pendingPiece);
        assertEquals(0, place(60, 4, 0));
        assertEquals(60, PuzzleGame.board[4]);

        emptyBoard();
        // 58 at cell 8 clears the 59s at cell 7 beside it and cell 3 diagonally below it, but not
        // the one at cell 14 straight above. That scores 1024 per 59 plus 69, marks the cells -2
        // and sets dropLen to 9. 58 alone scores 69, 59 alone stays for 0, and 59 next to a 58 at
        // cell 6 scores 1024 + 69.
        PuzzleGame.board[7] = 59;
        PuzzleGame.board[3] = 59;
        PuzzleGame.board[14] = 59;
        assertEquals(2 * 1024 + 69, place(58, 2, 1));
        assertEquals(-2, PuzzleGame.board[7]);
        assertEquals(-2, PuzzleGame.board[3]);
        assertEquals(-2, PuzzleGame.board[8]);
        assertEquals(59, PuzzleGame.board[14]);
        assertEquals(9, PuzzleGame.dropLen);
        assertEquals(69, place(58, 5, 0));
        assertEquals(-2, PuzzleGame.board[5]);
        assertEquals(0, place(59, 0, 0));
        assertEquals(59, PuzzleGame.board[0]);
        PuzzleGame.board[6] = 58;
        assertEquals(1024 + 69, place(59, 1, 0));
        assertEquals(-2, PuzzleGame.board[6]);

        emptyBoard();
        // 61 at cell 0 beside a tile 8 at cell 1 scores 567, turns cell 0 to -2 and cells 1, 6 and
        // 7 to -9, -7 and -8, and sets dropLen to 12.
        PuzzleGame.board[1] = 8;
        assertEquals(567, place(61, 0, 0));
        assertEquals(-2, PuzzleGame.board[0]);
        assertEquals(-9, PuzzleGame.board[1]);
        assertEquals(-7, PuzzleGame.board[6]);
        assertEquals(-8, PuzzleGame.board[7]);
        assertEquals(12, PuzzleGame.dropLen);
    }

    @Test
    public void aGroupScoresByItsTilesAndAFailedGroupFreesItsStone() {
        // Pairs of cell and value: marked reds in cells 0 and 1, plain reds in cells 2, 7 and 8,
        // and a stone in cell 6. The marked red in cell 11 touches none of them. The group scores
        // 2 * 54 + 3 * 23 + 256, adds one line and sets dropLen to 18.
        int[] group = {0, 9, 1, 9, 2, 8, 6, 60, 7, 8, 8, 8};
        for (int i = 0; i < group.length; i += 2) {
            PuzzleGame.board[group[i]] = group[i + 1];
        }
        PuzzleGame.board[11] = 9;
        PuzzleGame.boardHeight = 1;
        assertEquals(2 * 54 + 3 * 23 + 256, PuzzleGame.findMatch());
        assertEquals(1, PuzzleGame.line);
        assertEquals(18, PuzzleGame.dropLen);

        emptyBoard();
        // A marked blue pair in cells 10 and 4, next to a stone in cell 5, scores 2 * 54 + 256,
        // and the single marked red in cell 11 adds nothing. The same pair unmarked scores 0 and
        // leaves dropLen at 0.
        PuzzleGame.board[11] = 9;
        PuzzleGame.board[5] = 60;
        PuzzleGame.board[10] = 17;
        PuzzleGame.board[4] = 17;
        PuzzleGame.boardHeight = 1;
        assertEquals(2 * 54 + 256, PuzzleGame.findMatch());

        PuzzleGame.board[10] = 16;
        PuzzleGame.board[4] = 16;
        assertEquals(0, PuzzleGame.findMatch());
        assertEquals(0, PuzzleGame.dropLen);
    }

    @Test
    public void clearedRunsCollapseAndTheFloorAndSpawnRowAreChecked() {
        // Column 0 from the bottom holds 8, -2, 16, -2, -3 and 24. dropCells packs the tiles down
        // to 8, 16, 24 and leaves -1 above, up to row 9, while column 1 is untouched. Row 0 still
        // holds tiles, so there is no floor bonus.
        int[] column = {8, -2, 16, -2, -3, 24};
        for (int y = 0; y < column.length; y++) {
            PuzzleGame.board[y * 6] = column[y];
        }
        PuzzleGame.board[1] = 32;
        PuzzleGame.dropLen = 3;
        PuzzleGame.dropCells();
        assertEquals(8, PuzzleGame.board[0]);
        assertEquals(16, PuzzleGame.board[6]);
        assertEquals(24, PuzzleGame.board[12]);
        for (int y = 3; y < 10; y++) {
            assertEquals(-1, PuzzleGame.board[y * 6]);
        }
        assertEquals(32, PuzzleGame.board[1]);
        assertEquals(0, PuzzleGame.floorClearBonus());

        emptyBoard();
        // Row 0 holds only a -2 and no tile, so the floor bonus is 10000. A tile in cell 62, row
        // 10, counts as overflow.
        PuzzleGame.board[3] = -2;
        PuzzleGame.board[9] = 8;
        assertEquals(10000, PuzzleGame.floorClearBonus());
        PuzzleGame.board[62] = 8;
        assertTrue(PuzzleGame.hasOverflow());
    }
}
