/*
 * Runs the menus through Phone: the language choice on a first start, each main-menu entry opening
 * its screen (states 5 to 9) and coming back, options and record tables surviving an exit and a
 * second start on the same in-memory record store, and direct checks of GameCanvas.insertScore and
 * Texts.width. Only the tests that start a phone need end() to destroy it, so end() checks for
 * null.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) {
            phone.destroy();
        }
    }

    /**
     * strings[index] is the offset of the entry's count byte, the characters follow at offset + 1,
     * and length() reads that count. With charData {3, 'A', ' ', 'B'} at offset 0 this gives "A
     * B".
     */
    static String text(int index) {
        int offset = Texts.strings[index];
        return new String(Texts.charData, offset + 1, Texts.length(index));
    }

    @Test
    public void firstStartAsksForTheLanguageThenShowsTheMenu() {
        phone = Phone.start().pastSplash();
        assertEquals(3, Phone.state());
        assertEquals(0, GameCanvas.language);
        // Language wraps over 0 to 2: LEFT from 0 gives 2, two RIGHTs go 2 to 0 to 1, and LEFT
        // brings it back to 0. Entry 21 + language is the chosen language's name.
        phone.press(Canvas.LEFT);
        assertEquals(2, GameCanvas.language);
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.RIGHT);
        assertEquals(1, GameCanvas.language);
        phone.press(Canvas.LEFT);
        assertEquals("ENGLISH", text(21 + GameCanvas.language));
        phone.press(Canvas.FIRE);
        // FIRE confirms the language and reaches the menu with no game to resume.
        phone.waitForState(4);
        assertFalse(GameCanvas.hasResume);
    }

    @Test
    public void eachMenuEntryOpensItsScreenAndComesBack() {
        phone = Phone.atMenu();

        phone.menu(1);
        phone.waitForState(5);
        // FIRE on the new-game screen with the cursor three rows down returns to the menu, which
        // the next menu() call waits for.
        for (int i = 0; i < 3; i++) {
            phone.press(Canvas.DOWN);
        }
        phone.press(Canvas.FIRE);

        phone.menu(2);
        phone.waitForState(6);
        phone.press(Canvas.FIRE);

        phone.menu(3);
        phone.waitForState(7);
        // Help has pages 0 to 4, and a RIGHT on the last page leaves pageIndex at 4.
        for (int page = 0; page < 5; page++) {
            assertEquals(page, Phone.field("pageIndex"));
            phone.press(Canvas.RIGHT);
        }
        assertEquals(4, Phone.field("pageIndex"));
        phone.press(Canvas.FIRE);

        phone.menu(4);
        phone.waitForState(8);
        phone.press(Canvas.UP);
        phone.press(Canvas.FIRE);

        phone.menu(5);
        phone.waitForState(9);
        phone.press(Canvas.LEFT);
        phone.waitForState(4);
    }

    @Test
    public void optionsAndRecordsOutliveAnExit() {
        phone = Phone.atMenu();
        phone.menu(4);
        phone.waitForState(8);
        // RIGHT on the first options row moves the language to 1, and the texts are reloaded at
        // once, so entry 2 already reads in French. The next row's RIGHT turns sound on, and DOWN
        // then FIRE leaves the options screen.
        phone.press(Canvas.RIGHT);
        assertEquals(1, GameCanvas.language);
        assertEquals("NOUVEAU JEU", text(2));
        phone.press(Canvas.DOWN);
        phone.press(Canvas.RIGHT);
        assertTrue(GameCanvas.soundOn);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        // The insert runs between frames so the loop never reads a table halfway through the
        // change, and the clones taken before exit are what the second run must load back.
        Phone.betweenFrames(() -> GameCanvas.insertScore(GameCanvas.timedBlockRecords, 9, 99999));
        int[][] tables = {GameCanvas.puzzleRecords.clone(), GameCanvas.timedPuzzleRecords.clone(),
            GameCanvas.blockRecords.clone(), GameCanvas.timedBlockRecords.clone()};
        phone.exit();

        // The statics are reset before the second start, so matching values afterwards must come
        // from the record store. Because a language is saved, pastSplash now lands on the menu,
        // state 4, and skips the language choice.
        GameCanvas.language = 0;
        GameCanvas.soundOn = false;
        phone = phone.restart().pastSplash();
        assertEquals(4, Phone.state());
        assertEquals(1, GameCanvas.language);
        assertEquals("NOUVEAU JEU", text(2));
        assertTrue(GameCanvas.soundOn);
        assertArrayEquals(tables, new int[][] {GameCanvas.puzzleRecords, GameCanvas.timedPuzzleRecords,
            GameCanvas.blockRecords, GameCanvas.timedBlockRecords});
        // Level 9 with 99999 now heads timedBlockRecords: index 0 holds the level and index 1 the
        // score.
        assertEquals(99999, GameCanvas.timedBlockRecords[1]);
    }

    @Test
    public void aTieRanksFirstAndALowScoreChangesNothing() {
        // A table holds five level and score pairs, best first. A 30000 that ties the second entry
        // goes in ahead of it, and the last pair (2, 7500) drops off. A 100 below every entry
        // leaves the table alone and recordChanged false.
        int[] table = {10, 37500, 8, 30000, 6, 22500, 4, 15000, 2, 7500};
        GameCanvas.recordChanged = false;
        GameCanvas.insertScore(table, 3, 30000);
        assertTrue(GameCanvas.recordChanged);
        assertArrayEquals(new int[] {10, 37500, 3, 30000, 8, 30000, 6, 22500, 4, 15000}, table);
        GameCanvas.recordChanged = false;
        GameCanvas.insertScore(table, 1, 100);
        assertFalse(GameCanvas.recordChanged);
        assertArrayEquals(new int[] {10, 37500, 3, 30000, 8, 30000, 6, 22500, 4, 15000}, table);
    }

    @Test
    public void aSpaceIsFivePixelsWideAndEveryOtherCharacterEight() {
        // Texts.charData and strings[1] are static and are overwritten here with a single entry at
        // offset 0.
        Texts.charData = new byte[] {3, 'A', ' ', 'B'};
        Texts.strings[1] = 0;
        assertEquals(21, Texts.width(1));
    }
}
