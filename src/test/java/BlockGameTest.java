/*
 * Drives the block game through Phone as a player would. Each test starts at the main menu, starts
 * a game of a given type and level with newGame, then presses keys or edits the static fields of
 * Board and GameScreen between frames and checks what the loop made of them. The game keeps its
 * state in statics, so each test destroys its phone afterwards and the next one starts again from
 * a first start.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BlockGameTest {
    private Phone phone;

    @Before
    public void menu() {
        phone = Phone.atMenu();
    }

    @After
    public void end() {
        phone.destroy();
    }

    /**
     * Keeps bits 4 and 5 of currentPiece, which step by 16 per turn, so the four rotations are 0,
     * 16, 32 and 48.
     */
    private static int rotation() {
        return Board.currentPiece & 0x30;
    }

    @Test
    public void plainGameMovesTurnsDropsClearsAndResumes() {
        phone.newGame(2, 5);
        assertEquals(5, Board.level);
        // Waits until the game has spawned a piece and stepped it down on its own, so the keys
        // below act on a live piece.
        Phone.waitFor("the piece falls by itself", () -> Board.pieceY < 23);

        int x = Board.pieceX;
        phone.press(Canvas.RIGHT);
        assertEquals(x + 1, Board.pieceX);
        phone.press(Canvas.LEFT);
        assertEquals(x, Board.pieceX);
        int r = rotation();
        phone.press(Canvas.UP);
        // UP adds 16 and FIRE takes 16 away, and the mask wraps the result: from r = 48, UP gives
        // (48 + 16) & 0x30 = 0, and two FIREs then give 0 - 32 masked, which is 32, that is (48 -
        // 16) & 0x30.
        assertEquals((r + 16) & 0x30, rotation());
        phone.press(Canvas.FIRE);
        phone.press(Canvas.FIRE);
        assertEquals((r - 16) & 0x30, rotation());

        // Each row the held DOWN forces is worth the level, 5 here.
        phone.forceSteps(() -> Board.pieceY, () -> Board.score, 5);

        int[] before = new int[1];
        // Row 0 is filled with 1 in columns 0 to 2 and 7 to 9, leaving a gap in columns 3 to 6,
        // and row 1 holds a 2 in column 0. The flat bar, shape 0 at rotation 0, sits at x 3, y 1,
        // where it fills row 0's gap and can fall no further.
        Phone.betweenFrames(() -> {
            before[0] = Board.score;
            for (int col = 0; col < 10; col++) {
                Board.grid[col] = col < 3 || col > 6 ? 1 : -1;
            }
            Board.grid[10] = 2;
            Board.highestRow = 1;
            Board.currentPiece = 0;
            Board.pieceX = 3;
            Board.pieceY = 1;
            Board.moveResult = 0;
        });
        // Once the full row is removed, the 2 from row 1 has dropped into grid[0] and column 3 is
        // empty again.
        Phone.waitFor("the full row is gone", () -> Board.grid[0] == 2 && Board.grid[3] == -1);
        // One full row is worth 123, the same value BoardTest expects from scanFullRows for a
        // single row.
        assertEquals(before[0] + 123, Board.score);
        assertEquals(1, Board.linesCleared);

        // Leaving through the soft key keeps the game for Resume, which makes the main menu seven
        // entries long.
        phone.softKey();
        assertTrue(GameCanvas.hasResume);
        assertEquals(7, Phone.field("menuItemCount"));
        int[] grid = Board.grid.clone();
        int score = Board.score;
        phone.menu(0);
        // State 12 is 10 plus game type 2, the state newGame waits for. The board and the score
        // must come back unchanged.
        phone.waitForState(12);
        assertArrayEquals(grid, Board.grid);
        assertEquals(score, Board.score);
    }

    @Test
    public void timedGameEndsWhenTheClockRunsOutAndRecordsTheScore() {
        phone.newGame(3, 1);
        assertTrue(GameScreen.timeLeft <= Board.timeLimit);
        Phone.waitFor("the clock runs", () -> GameScreen.timeLeft < Board.timeLimit - 500);
        // The score is set and the clock is brought near zero between two frames, so the next
        // frames end the game and 30000 at level 1 goes to the top of table 3.
        Phone.betweenFrames(() -> {
            Board.score = 30000;
            GameScreen.timeLeft = 100;
        });
        phone.recordShown(3, GameCanvas.timedBlockRecords, 1, 30000);
    }

    @Test
    public void blockedTopEndsTheGameIntoTableTwoAndAllTablesCanBeSeen() {
        phone.newGame(2, 12);
        Phone.betweenFrames(() -> {
            // Fills cells 190 to 198, nine cells of row 19, which this test expects to end the
            // game with a blocked top.
            Arrays.fill(Board.grid, 190, 199, 3);
            Board.score = 30000;
        });
        phone.recordShown(2, GameCanvas.blockRecords, 12, 30000);

        // recordIndex starts at 2 and wraps over the four tables: three RIGHTs give 3, 0, 1 and
        // three LEFTs give 0, 3, 2.
        int[] seen = {3, 0, 1, 0, 3, 2};
        for (int i = 0; i < seen.length; i++) {
            phone.press(i < 3 ? Canvas.RIGHT : Canvas.LEFT);
            assertEquals(seen[i], Phone.field("recordIndex"));
        }
    }
}
