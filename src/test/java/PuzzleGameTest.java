/*
 * Plays the puzzle modes, types 0 and 1, through Phone. The tests cover a piece entering the spawn
 * row and moving with key repeat, forced drops, two chained clears with a floor bonus and a level
 * rise, a blocked spawn row ending the game into records table 0, the timed mode refilling its
 * clock on a match and ending at zero, and pauseApp sending a running game to the menu with Resume
 * available. The board is six cells wide, with index y * 6 + x and row 0 at the bottom. Tests edit
 * it only between frames.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The falling-colour puzzle as a player runs it. Tile values: colour << 3, bit 0 the mark. */
public class PuzzleGameTest {
    /**
     * GREEN and BLUE_MARKED share colour 2 and differ only in the mark bit. STONE, 60, is a tile
     * value PuzzleRulesTest places and matches around.
     */
    private static final int RED = 8;
    private static final int RED_MARKED = 9;
    private static final int BLUE_MARKED = 17;
    private static final int GREEN = 16;
    private static final int STONE = 60;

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
     * GameScreen2.state is private, so it is read by reflection.
     */
    private static int screenState() {
        return ((Integer) Phone.read(GameScreen2.class, "state")).intValue();
    }

    /** Empties the board and drops piece at column x, one row above where it lands. */
    private static void board(int piece, int x, int y, int height) {
        Arrays.fill(PuzzleGame.board, -1);
        PuzzleGame.boardHeight = height;
        PuzzleGame.curPiece = piece;
        PuzzleGame.cursorX = x;
        PuzzleGame.cursorY = y;
    }

    @Test
    public void aPieceEntersTheSpawnRowMovesAndFalls() {
        phone.newGame(0, 3);
        assertEquals(3, PuzzleGame.level);
        // At level 3 the game steps every 450 ms, its threshold is 40000 and new pieces start in
        // row 10.
        assertEquals(450, ((Integer) Phone.read(GameScreen2.class, "tickInterval")).intValue());
        assertEquals(40000, PuzzleGame.threshold);
        assertEquals(10, PuzzleGame.cursorY);

        // The piece is set to plain red at column 2, so the moves below start from a known x and a
        // known kind of piece.
        Phone.betweenFrames(() -> {
            PuzzleGame.curPiece = RED;
            PuzzleGame.cursorX = 2;
        });
        phone.press(Canvas.RIGHT);
        assertEquals(3, PuzzleGame.cursorX);
        phone.press(Canvas.LEFT);
        assertEquals(2, PuzzleGame.cursorX);
        // Holding RIGHT moves once, then repeats. The two repeats must come at least 200 ms apart.
        long[] reached = new long[2];
        phone.hold(Canvas.RIGHT);
        Phone.waitFor("a step", () -> PuzzleGame.cursorX == 3);
        Phone.waitFor("a repeat", () -> PuzzleGame.cursorX == 4);
        reached[0] = System.currentTimeMillis();
        Phone.waitFor("a second repeat", () -> PuzzleGame.cursorX == 5);
        reached[1] = System.currentTimeMillis();
        phone.release(Canvas.RIGHT);
        assertTrue(reached[1] - reached[0] >= 200);

        // Each forced row adds the level, 3, to the score. The piece then lands in row 0 of its
        // column, cell 5.
        phone.forceSteps(() -> PuzzleGame.cursorY, () -> PuzzleGame.score, 3);
        Phone.waitFor("the piece lands", () -> PuzzleGame.board[5] >= 0);
    }

    @Test
    public void groupsClearAndChainsDoubleUpToTheFloorBonusAndTheNextLevel() {
        phone.newGame(0, 3);
        int[] before = new int[1];
        // The marked red piece at x 1 lands on cell 7, next to the marked red in cell 0 and the
        // plain red in cell 6, with a stone in cell 2. Once those reds clear, the marked blue in
        // cell 12 falls into cell 0, beside the marked blue in cell 1, and the two clear as a
        // second link. line starts two short of targetLines, so these two clears complete the
        // level.
        Phone.betweenFrames(() -> {
            board(RED_MARKED, 1, 1, 2);
            PuzzleGame.board[0] = RED_MARKED;
            PuzzleGame.board[6] = RED;
            PuzzleGame.board[2] = STONE;
            PuzzleGame.board[12] = BLUE_MARKED;
            PuzzleGame.board[1] = BLUE_MARKED;
            PuzzleGame.line = PuzzleGame.targetLines - 2;
            before[0] = PuzzleGame.score;
        });
        Phone.waitFor("two clears", () -> PuzzleGame.line == 30 && screenState() == 1);
        // The first clear is two marked reds and one plain red, 2 * 54 + 23 + 256. The chained
        // blue pair counts double, 2 * (2 * 54). The emptied floor adds 10000.
        assertEquals(before[0] + (2 * 54 + 23 + 256) + 2 * (2 * 54) + 10000, PuzzleGame.score);
        // line reaches 30, the level's goal, and level 4 brings a 350 ms step.
        assertEquals(4, PuzzleGame.level);
        assertEquals(350, ((Integer) Phone.read(GameScreen2.class, "tickInterval")).intValue());
    }

    @Test
    public void aPieceStuckInTheSpawnRowEndsTheGameIntoTableZero() {
        phone.newGame(0, 3);
        Phone.betweenFrames(() -> {
            // Rows 0 to 9, the first 60 cells, are filled and the piece sits in spawn row 10 with
            // nowhere to fall, which ends the game. A score of 50000 at level 3 must then head
            // table 0.
            board(RED, 0, 10, 9);
            Arrays.fill(PuzzleGame.board, 0, 60, RED);
            PuzzleGame.score = 50000;
        });
        phone.recordShown(0, GameCanvas.puzzleRecords, 3, 50000);
    }

    @Test
    public void timedPuzzleRefillsOnAMatchAndEndsAtZero() {
        phone.newGame(1, 2);
        // At level 2 the timed mode's threshold is 43000, the clock starts from that value and
        // counts down in steps of 50.
        assertEquals(43000, PuzzleGame.threshold);
        Phone.waitFor("the clock runs", () -> GameScreen2.timeLeft < 43000);
        assertEquals(0, GameScreen2.timeLeft % 50);

        // A marked red at x 0 lands on the marked red in cell 0. That match must refill the clock
        // from 5000 to above 42000.
        Phone.betweenFrames(() -> {
            board(RED_MARKED, 0, 1, 0);
            PuzzleGame.board[0] = RED_MARKED;
            PuzzleGame.board[5] = GREEN;
            GameScreen2.timeLeft = 5000;
        });
        Phone.waitFor("a refill", () -> GameScreen2.timeLeft > 5000);
        assertTrue(GameScreen2.timeLeft > 42000);

        Phone.betweenFrames(() -> {
            PuzzleGame.score = 50000;
            GameScreen2.timeLeft = 100;
        });
        phone.recordShown(1, GameCanvas.timedPuzzleRecords, 2, 50000);
    }

    @Test
    public void pausingThePhoneEndsTheGameForTheMenu() {
        phone.newGame(0, 1);
        // pauseApp drops a running game to the menu with Resume available and GameScreen2 back in
        // state 0. Resume reaches state 10, which is 10 plus game type 0.
        phone.midlet.pauseApp();
        phone.waitForState(4);
        phone.midlet.startApp();
        assertTrue(GameCanvas.hasResume);
        assertEquals(0, screenState());
        phone.menu(0);
        phone.waitForState(10);
    }
}
