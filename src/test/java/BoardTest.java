/*
 * Tests Board's rules directly, without the emulator. The piece shapes are loaded into Board.cells
 * once, and every test starts on an empty grid with zeroed counters. A test places the current
 * piece by rotation and position, then calls move, rotate, lock, row scan and removal, the bonus,
 * the top-row check or setLevel and checks the grid cells and counters. A cell's index is row * 10
 * + column, with row 0 at the bottom, because cleared rows above collapse toward index 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Board's rules, on the shapes of /pieces.data. Shape 0 is the bar: flat in rotations 0 and 2. */
public class BoardTest {
    /**
     * The rotation values are the bits that BlockGameTest masks with 0x30: 16 per turn.
     */
    private static final int FLAT = 0;
    private static final int UPRIGHT = 16;
    private static final int UPRIGHT_LEFT = 48;

    @BeforeClass
    public static void loadPieces() throws IOException {
        byte[] data = new byte[Board.cells.length];
        // readFully throws EOFException if the resource is shorter than Board.cells, so a short
        // pieces file fails the whole class.
        new DataInputStream(BoardTest.class.getResourceAsStream("/pieces.data")).readFully(data);
        for (int i = 0; i < data.length; i++) {
            Board.cells[i] = data[i];
        }
    }

    @Before
    public void emptyBoard() {
        // -1 marks an empty cell, and filled() counts only cells of 0 or more. Board's fields are
        // static, so every counter a test reads is reset here.
        Arrays.fill(Board.grid, -1);
        Board.highestRow = 0;
        Board.linesCleared = 0;
        Board.moveResult = 0;
    }

    /**
     * A bare rotation as currentPiece selects shape 0, the bar.
     */
    private static void piece(int rotation, int x, int y) {
        Board.currentPiece = rotation;
        Board.pieceX = x;
        Board.pieceY = y;
    }

    private static int filled() {
        int n = 0;
        for (int i = 0; i < Board.grid.length; i++) {
            if (Board.grid[i] >= 0) {
                n++;
            }
        }
        return n;
    }

    private static void fillRow(int row) {
        Arrays.fill(Board.grid, row * 10, row * 10 + 10, 4);
    }

    @Test
    public void piecesStopAtTheWallsAndTheFloor() {
        // The flat bar covers columns x to x + 3, so x runs from 0 to 6. The upright bar covers
        // only column x + 2, so x runs from -2 to 7. A move past either range leaves pieceX
        // unchanged.
        piece(FLAT, 0, 10);
        Board.moveLeft();
        assertEquals(0, Board.pieceX);
        piece(FLAT, 6, 10);
        Board.moveRight();
        assertEquals(6, Board.pieceX);
        piece(UPRIGHT, -2, 10);
        Board.moveLeft();
        assertEquals(-2, Board.pieceX);
        piece(UPRIGHT, 7, 10);
        Board.moveRight();
        assertEquals(7, Board.pieceX);
        piece(FLAT, 5, 10);
        Board.moveRight();
        assertEquals(6, Board.pieceX);

        // The flat bar fills row y - 1, so at y 2 it can take one step to y 1, where it rests on
        // the floor at row 0.
        piece(FLAT, 3, 2);
        assertTrue(Board.moveDown());
        assertFalse(Board.moveDown());
        assertEquals(1, Board.pieceY);
    }

    @Test
    public void aTurnIntoTheWallIsRefused() {
        // Turning at x -2 would lay the bar flat from column -2, so both turns are refused. At x 3
        // a clockwise turn from 16 gives 32, the other flat rotation.
        piece(UPRIGHT, -2, 10);
        Board.rotateCw();
        assertEquals(UPRIGHT, Board.currentPiece);
        Board.rotateCcw();
        assertEquals(UPRIGHT, Board.currentPiece);
        piece(UPRIGHT, 3, 10);
        Board.rotateCw();
        assertEquals(32, Board.currentPiece);
    }

    @Test
    public void lockingAtTheEdgesWritesOnlyTheBoardsCells() {
        // Locking writes only the cells that fall on the board: 4 from the upright bar at x 7, 4
        // from the UPRIGHT_LEFT bar at x 8 (column x + 1), only column 9 of the flat bar at x 9 in
        // row 12, and 4 in column 0. That makes 13 cells, all holding 0, and highestRow ends at
        // row 19, the highest row written.
        piece(UPRIGHT, 7, 5);
        Board.lockPiece();
        piece(UPRIGHT_LEFT, 8, 9);
        Board.lockPiece();
        piece(FLAT, 9, 13);
        Board.lockPiece();
        piece(UPRIGHT, -2, 19);
        Board.lockPiece();
        assertEquals(13, filled());
        for (int row = 2; row <= 9; row++) {
            assertEquals(0, Board.grid[row * 10 + 9]);
        }
        assertEquals(0, Board.grid[129]);
        for (int row = 16; row <= 19; row++) {
            assertEquals(0, Board.grid[row * 10]);
        }
        assertEquals(19, Board.highestRow);
    }

    @Test
    public void fullRowsScoreByTheirCount() {
        // Scores for 0 to 4 full rows. Each pass marks one cell in the row above the full ones, so
        // that row is not full, and sets highestRow to it. linesCleared equals the row count
        // because emptyBoard resets it on every pass.
        int[] scores = {0, 123, 246, 456, 1024};
        for (int rows = 0; rows <= 4; rows++) {
            emptyBoard();
            for (int row = 0; row < rows; row++) {
                fillRow(row);
            }
            Board.grid[rows * 10] = 1;
            Board.highestRow = rows;
            assertEquals(scores[rows], Board.scanFullRows());
            assertEquals(rows, Board.fullRowCount);
            assertEquals(rows, Board.linesCleared);
        }
    }

    @Test
    public void twoSeparateRunsOfFullRowsAreRemoved() {
        // Rows 0, 2 and 3 are full, and rows 1 and 4 each hold one cell. Three rows score 456. On
        // removal the cell in row 1 drops to grid[0] and the cell at grid[41] drops to grid[11],
        // so highestRow becomes 1.
        fillRow(0);
        Board.grid[10] = 1;
        fillRow(2);
        fillRow(3);
        Board.grid[41] = 2;
        Board.highestRow = 4;
        assertEquals(456, Board.scanFullRows());
        Board.removeFullRows();
        assertEquals(1, Board.grid[0]);
        assertEquals(2, Board.grid[11]);
        assertEquals(2, filled());
        assertEquals(1, Board.highestRow);
        assertEquals(0, Board.perfectClearBonus());
    }

    @Test
    public void bonusAndGameOverRows() {
        // With only row 1 holding a cell the bonus is 10000, and a single cell in row 0, grid[9],
        // cancels it.
        Board.grid[10] = 1;
        assertEquals(10000, Board.perfectClearBonus());
        Board.grid[9] = 1;
        assertEquals(0, Board.perfectClearBonus());

        // The top-row check looks at the row that starts at index 200: grid[199] just below it and
        // grid[210] just above it don't count, and grid[205] does.
        Board.grid[199] = 1;
        Board.grid[210] = 1;
        assertFalse(Board.isTopRowBlocked());
        Board.grid[205] = 1;
        assertTrue(Board.isTopRowBlocked());
    }

    @Test
    public void levelsShareTheLastTierFromTwelve() {
        // Each row is level, lineGoal, step delay and time limit. lineGoal is ten times the level
        // throughout, and levels 12 and 15 share a delay of 100 and a limit of 60000.
        int[][] tiers = {{1, 10, 500, 80000}, {5, 50, 400, 55000}, {12, 120, 100, 60000}, {15, 150, 100, 60000}};
        for (int i = 0; i < tiers.length; i++) {
            Board.setLevel(tiers[i][0]);
            assertEquals(tiers[i][1], Board.lineGoal);
            assertEquals(tiers[i][2], Board.currentStepDelay);
            assertEquals(tiers[i][3], Board.timeLimit);
        }
    }
}
