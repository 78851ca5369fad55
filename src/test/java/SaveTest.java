/*
 * Checks that a game in progress outlives an exit and restart through the record store, and that
 * an ended game does not. Each resume test plays until a piece lands and leaves for the menu with
 * the soft key. It then copies the game's static fields into one array, exits, and overwrites
 * those fields as a new process would have them. After restarting, it checks that the array
 * matches again and that resuming carries on the clock. Each test sets the phone field, and end
 * destroys it after every test.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One record store across two starts of the MIDlet. */
public class SaveTest {
    private Phone phone;

    @After
    public void end() {
        phone.destroy();
    }

    /**
     * Returns true as soon as one cell holds a value of zero or more, so an array of only negative
     * values counts as holding no tile.
     */
    private static boolean anyTile(int[] cells) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Plays until the first piece lands, then leaves for the menu with the right soft key. */
    private void playLeaveAndExit(int type, int[] cells) {
        phone = Phone.atMenu();
        phone.newGame(type, 3);
        // A plain tile, so that the puzzle's first piece leaves one where it lands.
        Phone.betweenFrames(() -> PuzzleGame.curPiece = 8);
        phone.hold(Canvas.DOWN);
        Phone.waitFor("a piece lands", () -> anyTile(cells));
        phone.release(Canvas.DOWN);
        phone.softKey();
        assertTrue(GameCanvas.hasResume);
    }

    /** Exits, wipes the game's state as a new process would have it, and starts again. */
    private void exitAndRestart(Runnable wipe) {
        phone.exit();
        wipe.run();
        // Cleared before the restart, so that the assertion after it can only pass if the restart
        // itself set the flag again.
        GameCanvas.hasResume = false;
        phone = phone.restart().pastSplash();
        assertEquals(4, Phone.state());
        assertTrue(GameCanvas.hasResume);
        assertEquals(7, Phone.field("menuItemCount"));
    }

    private static int[] blockGame() {
        // Pads the grid into 249 slots and writes the scalar state from slot 240 on, so one
        // assertArrayEquals compares the whole game.
        int[] s = Arrays.copyOf(Board.grid, 249);
        s[240] = Board.score;
        s[241] = Board.level;
        s[242] = Board.linesCleared;
        s[243] = Board.currentPiece;
        s[244] = Board.pieceX;
        s[245] = Board.pieceY;
        s[246] = Board.nextPiece;
        s[247] = GameScreen.timeLeft;
        s[248] = GameScreen.bonusCounter;
        return s;
    }

    private static int[] puzzleGame() {
        int[] s = Arrays.copyOf(PuzzleGame.board, 72);
        s[66] = PuzzleGame.score;
        s[67] = PuzzleGame.level;
        s[68] = PuzzleGame.curPiece;
        s[69] = PuzzleGame.cursorX;
        s[70] = PuzzleGame.nextPiece;
        s[71] = GameScreen2.timeLeft;
        return s;
    }

    /** Resume, and the clock goes on from where it was. */
    private void resume(int type, int timeLeft) {
        phone.menu(0);
        phone.waitForState(10 + type);
        int now = type == 1 ? GameScreen2.timeLeft : GameScreen.timeLeft;
        // The clock may not have gone up, and may have lost less than 1000 since the save. With
        // 60000 saved, 59500 passes, while 59000 and 60001 fail.
        assertTrue(now <= timeLeft && now > timeLeft - 1000);
    }

    @Test
    public void blockGameResumesAfterARestart() {
        playLeaveAndExit(3, Board.grid);
        int[] saved = blockGame();
        exitAndRestart(() -> {
            // Filling the grid with 1 and zeroing every saved field means the equality check after
            // the restart can only pass if the values were loaded back.
            Arrays.fill(Board.grid, 1);
            Board.score = Board.level = Board.linesCleared = Board.currentPiece = Board.pieceX = 0;
            Board.pieceY = Board.nextPiece = GameScreen.timeLeft = GameScreen.bonusCounter = 0;
        });
        assertArrayEquals(saved, blockGame());
        resume(3, saved[247]);
    }

    @Test
    public void puzzleGameResumesAfterARestart() {
        playLeaveAndExit(1, PuzzleGame.board);
        int[] saved = puzzleGame();
        exitAndRestart(() -> {
            Arrays.fill(PuzzleGame.board, 1);
            PuzzleGame.score = PuzzleGame.level = PuzzleGame.curPiece = PuzzleGame.cursorX = 0;
            PuzzleGame.nextPiece = GameScreen2.timeLeft = 0;
        });
        assertArrayEquals(saved, puzzleGame());
        resume(1, saved[71]);
    }

    @Test
    public void aFirstStartSavesAtExitAndAnEndedGameLeavesNoSession() throws Exception {
        phone = Phone.start().pastSplash();
        assertEquals(3, Phone.state());
        phone.press(Canvas.FIRE);
        phone.newGame(2, 12);
        Phone.betweenFrames(() -> Arrays.fill(Board.grid, 190, 199, 3));
        phone.closeGameOver();
        phone.waitForState(4);
        assertFalse(GameCanvas.hasResume);
        phone.exit();

        RecordStore store = phone.store.openRecordStore("CreepIs", false);
        // The store holds two records after an exit with no game to resume.
        assertEquals(2, store.getNumRecords());
        phone = phone.restart().pastSplash();
        assertEquals(4, Phone.state());
        assertFalse(GameCanvas.hasResume);
        // One item fewer than the seven shown when a resume is offered.
        assertEquals(6, Phone.field("menuItemCount"));
    }
}
