/*
 * Runs the screens of a 128-pixel-wide game from one loop thread. The constructor paints a logo
 * and starts run. run ticks every 50 ms and moves a numbered state through logo, splash, first-run
 * language pick, main menu, four submenus, a text page and four game states. The key handlers only
 * feed EventCounters. Each frame, the active state reads those counts, moves cursors or changes
 * state, then resets the counts. paint draws whatever the current state shows: either the whole
 * screen, or only clipped rows, arrows and the pointer when fullRedraw has been cleared. run and
 * paint share the static fields and lock on the single instance wherever a state change swaps
 * images.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * When set, the main menu gets an extra top row that re-enters the last game type.
     * menuItemCount becomes 7 instead of 6, and every menu row in paint moves down 10 pixels.
     */
    public static boolean hasResume;
    /**
     * The single canvas, kept so the static helpers can repaint it and lock on it. Its monitor is
     * the same one that the synchronized paint and stop hold.
     */
    private static GameCanvas instance;
    private static Image logoImage;
    private static Image splashImage;
    private static Image menuImage;
    private static Image menuLogoImage;
    private static Image pointerImage;
    private static SoundEffects soundEffects;
    /**
     * True makes paint redraw the whole screen. requestFullRedraw clears it to ask for the clipped
     * partial path, and paint sets it back to true after every draw.
     */
    private static boolean fullRedraw;
    private static Thread thread;
    /**
     * Set by run when a frame starts after its 50 ms target but less than 500 ms late; cleared
     * otherwise.
     */
    public static boolean lagging;
    private static boolean running;
    private static boolean hidden;
    /**
     * Absolute time in milliseconds when the logo or splash screen times out. Zero on entry to
     * state 1 marks that the one-time loading has not run yet.
     */
    private static long stateDeadline;
    /**
     * Screen number read by both run and paint: 1 logo, 2 splash, 3 language pick, 4 main menu, 5
     * to 9 the screens reached from the menu, 10 to 13 one per game type.
     */
    private static int state;
    /**
     * Horizontal wobble of 0 to 3 pixels for the arrows and pointer, stepped by tickAnimation.
     */
    private static int animOffset;
    /**
     * Frames since the last animation step; it only takes the values 0 and 1 between calls.
     */
    private static int frameTick;
    /**
     * Highlighted main-menu row, from 0 to menuItemCount - 1. The next field holds the row where
     * paint last drew the pointer, so the partial redraw can erase it there.
     */
    private static int menuCursor;
    private static int previousCursor;
    private static int menuItemCount;
    /**
     * Game type chosen on the new-game screen, from 0 to 3; it picks both the label string and the
     * state that selectOption enters.
     */
    private static int modeToggle;
    /**
     * Value from 1 to 12 set on the new-game screen and passed to Board.init or
     * PuzzleGame.startGame.
     */
    private static int selectedValue;
    /**
     * Page shown on screen 7, from 0 to 4; it clamps at the ends instead of wrapping.
     */
    private static int pageIndex;
    /**
     * Score table shown on screen 6, from 0 to 3, in the order of the four record arrays below.
     */
    private static int recordIndex;
    /**
     * Row of the new-game screen: 0 game type, 1 value, 2 start, 3 back to the menu.
     */
    private static int optionCursor;
    private static int previousOptionCursor;
    /**
     * Target time of the current frame rather than the clock reading. Game updates receive this
     * value, so while lagging they still see steps of 50 ms.
     */
    public static long lastFrameTime;
    /**
     * Type of the last game started, from 0 to 3. The resume entry reuses it, and after a game it
     * picks which score table to show.
     */
    public static int chosenType;
    private static int previousTabCursor;
    /**
     * Row of the settings screen: 0 language, 1 sound, 2 back.
     */
    private static int tabCursor;
    /**
     * Language from 0 to 2; the matching name is string 21 + language.
     */
    public static int language;
    /**
     * True when loadGame found no save; it sends the splash to the language pick (state 3) instead
     * of the menu.
     */
    private static boolean firstRun;
    public static boolean soundOn;
    /**
     * Each table is ten ints holding five level/score pairs; insertScore describes the layout and
     * ordering.
     */
    public static int[] puzzleRecords = new int[10];
    public static int[] timedPuzzleRecords = new int[10];
    public static int[] blockRecords = new int[10];
    public static int[] timedBlockRecords = new int[10];
    public static CreepIs midlet;
    /**
     * Set by insertScore on any insertion; a game-over frame that sees it jumps to the score
     * screen.
     */
    public static boolean recordChanged;

    /**
     * The logo is painted synchronously before the thread starts, so it is on screen during the
     * loading that state 1 does on its first frame.
     */
    public GameCanvas(CreepIs m) {
        midlet = m;
        instance = this;
        thread = new Thread(this);
        fullRedraw = true;
        running = true;
        state = 1;
        logoImage = ResourceUtil.loadImage("/logo.png");
        stateDeadline = 0;
        repaint();
        serviceRepaints();
        EventCounters.resetCounts();
        hasResume = false;
        thread.start();
    }

    /**
     * Clearing running lets run exit after the frame in progress. The method holds the canvas
     * lock, so it cannot interleave with paint or the locked state changes, and it saves right
     * away.
     */
    public synchronized void stop() {
        running = false;
        SaveManager.saveGame();
        SoundEffects.playGameOver();
    }

    /**
     * Each table holds five pairs, with the even slot the level and the odd slot the score, kept in
     * descending score order. The new pair goes before the first entry whose score is <= score, so
     * it ranks ahead of ties, and the last pair falls off. If score is below all five, nothing
     * changes and recordChanged keeps its value.
     */
    public static void insertScore(int[] records, int level, int score) {
        // loc walks the odd score slots 1, 3, 5, 7 and 9; the loop ends once loc reaches 11.
        int loc = 1;
        do {
            if (records[loc] <= score)//we could insert it here
            {
                // Worked example: scores 900, 700, 500, 300, 100 and a new score of 600 stop at
                // loc 5. s runs 9 then 7, so 300 moves to slot 9 and 500 to slot 7, with their
                // levels. 100 drops off, and 600 lands in slot 5 with its level in slot 4.
                for (int s = 9; s != loc; s -= 2) // insertion
                {
                    records[s] = records[s - 2];
                    records[s - 1] = records[s - 3];
                }
                records[loc] = score;
                records[loc - 1] = level;
                recordChanged = true;
                return;
            }
            loc += 2;
        } while (loc <= 10);
    }

    public void run() {
        long timeTarget;//the time when within 50 ms we want to be done with this frame
        long t;//current time
        lastFrameTime = System.currentTimeMillis();
        lagging = false;

        // One pass is one frame. The timing block below paces it, then exactly one state handler
        // or pauseGame runs.
        while (running) {
            timeTarget = lastFrameTime + 50;//we want it to be 50ms for each frame
            // t is the time left until the target. Example: lastFrameTime 1000 and now 1030 sleep
            // 20 ms for target 1050. Now 1120 gives t = -70, which sets lagging and runs at once.
            // The target stays 1050, so the next target of 1100 lets frames catch up.
            if ((t = (timeTarget - System.currentTimeMillis())) < 0) {//we have exceeded the target time
                // More than 500 ms late, such as after a stall, the schedule restarts from the
                // current time instead of running a burst of catch-up frames.
                if (t < -500) {//it has probably been a while so that the frame is nowhere close from target anymore
                    t = System.currentTimeMillis();
                    timeTarget = t;

                    lagging = false;
                } else {//we are lagging behind
                    lagging = true;
                }
            } else {//we have some time to sleep
                try {
                    Thread.sleep(t);
                } catch (Exception e) {
                }
                lagging = false;
            }

            lastFrameTime = timeTarget;//the frame time the next target is based on

            // A pause or hideNotify diverts the frame to pauseGame. hidden is consumed here, so a
            // single hide costs one frame, while midlet.paused diverts every frame it stays set.
            if (midlet.paused || hidden) {
                hidden = false;
                pauseGame();
            } else {
                switch (state) {
                    case 1:
                        // First frame in state 1: start the 2 s timer and do all loading while the
                        // logo shows. Later frames only wait for the timer or a key.
                        if (stateDeadline == 0) {
                            stateDeadline = lastFrameTime + 2000;
                            initRecords();//set some useless first records in the table
                            // A false result from loadGame counts as no save. The defaults are
                            // language 0, sound off and no resume, and the seeded tables are kept.
                            if (!SaveManager.loadGame()) {
                                firstRun = true;//no saved settings, so this is the first run
                                language = 0;
                                soundOn = false;
                                hasResume = false;
                                initRecords();//set some useless first records in the table
                            } else {
                                firstRun = false;
                            }

                            // Runs after loadGame so that Texts.setLanguage inside it picks up the
                            // restored language.
                            loadResources();
                            pointerImage = ResourceUtil.loadImage("/pointer.png");
                            menuImage = ResourceUtil.loadImage("/menu.png");
                            menuLogoImage = ResourceUtil.loadImage("/menu_logo.png");
                            splashImage = ResourceUtil.loadImage("/splash.png");

                        } else {
                            // Leaves the logo after 2 s or any key. The logo image is dropped only
                            // after refresh has painted the splash over it.
                            if (EventCounters.counted || lastFrameTime > stateDeadline) {
                                stateDeadline = lastFrameTime + 5000;//we show this for 5 seconds
                                EventCounters.resetCounts();
                                state = 2;
                                refresh();
                                SoundEffects.playReset();
                                EventCounters.resetCounts();

                                logoImage = null;
                            }
                        }

                        break;
                    case 2:
                        // The splash lasts 5 s or until a key. All menu cursors and screen indexes
                        // are reset here, before the first menu or language screen is shown.
                        if (EventCounters.counted || lastFrameTime > stateDeadline) {
                            SoundEffects.playMove();

                            menuCursor = previousCursor = 0;
                            if (hasResume) {
                                menuItemCount = 7;//the resume entry is shown too
                            } else {
                                menuItemCount = 6;
                            }
                            animOffset = frameTick = 0;
                            optionCursor = previousOptionCursor = 0;
                            selectedValue = 1;
                            modeToggle = 0;
                            pageIndex = recordIndex = 0;
                            tabCursor = previousTabCursor = 0;

                            if (firstRun) {
                                state = 3;
                            } else {
                                state = 4;
                            }

                            refresh();
                            SoundEffects.playStart();
                            EventCounters.resetCounts();
                            splashImage = null;
                        }
                        break;
                    case 3:
                        boolean requestRedraw = tickAnimation();
                        if (EventCounters.counted) { //a key was pressed since the last check
                            EventCounters.countingDisabled = true;

                            // Right minus left over all presses since the last reset. A negative
                            // count steps the language back and a positive one steps it forward,
                            // each by one however many keys were pressed.
                            int cnt = EventCounters.rightCount - EventCounters.leftCount;
                            if (cnt != 0) {

                                if (cnt < 0) {//we iterate up
                                    // language wraps over the three languages 0..2.
                                    language = ((language - 1) < 0) ? 2 : language - 1;
                                } else {//we move down
                                    language = ((language + 1) == 3) ? 0 : language + 1;
                                }

                                Texts.setLanguage(language);
                                refresh();
                                requestRedraw = false;//a full repaint just occured
                            } else if (EventCounters.fireCount > 0) {
                                state = 4;
                                refresh();
                                requestRedraw = false;//a full repaint just occured
                            }
                            EventCounters.resetCounts();
                        }

                        // Only the animation step needs the partial redraw; a language change has
                        // already repainted everything.
                        if (requestRedraw) {
                            requestFullRedraw();
                        }
                        break;
                    case 4:
                        boolean iterate = tickAnimation();
                        if (EventCounters.counted) { //a key was pressed since the last check
                            EventCounters.countingDisabled = true;

                            // Down minus up, so several presses in one frame still move the cursor
                            // by a single row.
                            int direction = EventCounters.downCount - EventCounters.upCount;
                            if (direction != 0) {
                                // Held because paint also writes previousCursor, on the paint
                                // thread.
                                synchronized (this) {
                                    previousCursor = menuCursor;
                                }

                                if (direction < 0) {//we iterate up
                                    // Wraps at both ends. Example with 6 rows: up from 0 gives 5,
                                    // and down from 5 gives 0.
                                    menuCursor = ((menuCursor - 1) < 0) ? menuItemCount - 1 : menuCursor - 1;
                                } else if (direction > 0) {//we move down
                                    menuCursor = ((menuCursor + 1) == menuItemCount) ? 0 : menuCursor + 1;
                                }

                                iterate = true;
                            }

                            if (EventCounters.fireCount > 0) {
                                // Maps the row to a fixed item number. Without resume, item 0
                                // can't be chosen: row 0 is item 1 (state 5) and row 5 is item 6
                                // (exit). With resume, row 0 is item 0 and re-enters chosenType
                                // through selectOption, skipping the Board or PuzzleGame setup
                                // that a new game does.
                                int item = menuCursor;
                                if (!hasResume) {
                                    item++;
                                }

                                switch (item) {
                                    case 0:
                                        selectOption(chosenType, lastFrameTime);
                                        break;
                                    case 1:
                                        state = 5;
                                        refresh();
                                        break;
                                    case 2:
                                        state = 6;
                                        refresh();
                                        break;
                                    case 3:
                                        state = 7;
                                        refresh();
                                        break;
                                    case 4:
                                        state = 8;
                                        refresh();
                                        break;
                                    case 5:
                                        state = 9;
                                        refresh();
                                        break;
                                    case 6:
                                        // Returning ends run, so the loop thread finishes here.
                                        midlet.destroyApp(true);
                                        return;
                                }
                            }

                            EventCounters.resetCounts();
                            EventCounters.resetFlags();
                        } else if (iterate) {
                            requestFullRedraw();
                        }

                        break;
                    case 5:
                        iterate = tickAnimation();
                        if (EventCounters.counted) { //a key was pressed since the last check
                            EventCounters.countingDisabled = true;

                            int direction = EventCounters.downCount - EventCounters.upCount;

                            // Down minus up; rows 0 to 3 wrap at both ends.
                            if (direction != 0) { //moving up or down only animates pointer
                                synchronized (this) {
                                    previousOptionCursor = optionCursor;
                                }

                                if (direction < 0) {//we move up
                                    optionCursor = ((optionCursor - 1) < 0) ? 3 : optionCursor - 1;
                                } //move down
                                else {
                                    optionCursor = ((optionCursor + 1) > 3) ? 0 : optionCursor + 1;
                                }
                                iterate = true;
                            }

                            // Left and right only act on rows 0 and 1; on rows 2 and 3, fire
                            // confirms instead. direction is reused for the horizontal count.
                            if ((optionCursor < 2) && ((direction = EventCounters.rightCount - EventCounters.leftCount) != 0)) { //horziontal too
                                if (optionCursor == 0) {
                                    // modeToggle wraps over the four game types 0..3.
                                    if (direction < 0) {
                                        modeToggle = ((modeToggle - 1) < 0) ? 3 : modeToggle - 1;
                                    } else {
                                        modeToggle = ((modeToggle + 1) > 3) ? 0 : modeToggle + 1;
                                    }
                                } else {
                                    if (direction < 0) {//we iterate down
                                        // Wraps within 1..12. Example: left from 1 gives 12, and
                                        // right from 12 gives 1.
                                        selectedValue = ((selectedValue - 1) <= 0) ? 12 : selectedValue - 1;
                                    } else {//we iterate up
                                        selectedValue = ((selectedValue + 1) > 12) ? 1 : selectedValue + 1;
                                    }
                                }
                                iterate = true;
                            } else if (optionCursor >= 2 && (EventCounters.fireCount > 0)) { //confirm on the last two entries
                                // Row 2 starts a new game, which clears hasResume. Types 2 and 3
                                // set up Board and types 0 and 1 PuzzleGame, with selectedValue,
                                // before selectOption starts the matching screen.
                                if (optionCursor == 2) {
                                    hasResume = false;
                                    if (modeToggle >= 2) {
                                        Board.init(selectedValue);
                                    } else {
                                        PuzzleGame.startGame(selectedValue);
                                    }

                                    // modeToggle picks the game type passed on, so 0 to 3 lead
                                    // to states 10 to 13.
                                    selectOption(modeToggle, lastFrameTime);//change the state and start a new game
                                } else {
                                    state = 4;
                                    refresh();
                                }
                                // Both branches have already repainted, so the frame skips its own
                                // partial redraw.
                                iterate = false;
                            }

                            EventCounters.resetCounts();
                            EventCounters.resetFlags();
                        }

                        if (iterate) {
                            requestFullRedraw();
                        }
                        break;
                    case 6:
                        iterate = tickAnimation();
                        if (EventCounters.counted) { //a key was pressed since the last check
                            EventCounters.countingDisabled = true;

                            // Left and right cycle the four tables and repaint everything, since
                            // the whole table changes; fire returns to the menu.
                            int direction = EventCounters.rightCount - EventCounters.leftCount;

                            if (direction != 0) { //moving left or right
                                // recordIndex wraps over the four tables 0..3.
                                if (direction < 0) {
                                    recordIndex = ((recordIndex - 1) < 0) ? 3 : recordIndex - 1;
                                } else {
                                    recordIndex = ((recordIndex + 1) > 3) ? 0 : recordIndex + 1;
                                }

                                refresh();
                            } else if (EventCounters.fireCount > 0) {
                                state = 4;
                                refresh();
                            }

                            EventCounters.resetCounts();
                        } else if (iterate) {
                            requestFullRedraw();
                        }
                        break;
                    case 7:
                        iterate = tickAnimation();
                        if (EventCounters.counted) { //a key was pressed since the last check
                            EventCounters.countingDisabled = true;

                            int direction = EventCounters.rightCount - EventCounters.leftCount;

                            // Paging stops at 0 and 4 instead of wrapping, and repaints only when
                            // the page actually changed.
                            if (direction != 0) { //moving left or right
                                if (direction < 0) {//we iterate down
                                    if (pageIndex != 0) {
                                        --pageIndex;
                                        refresh();
                                    }
                                } else {//we iterate up
                                    if (pageIndex != 4) {
                                        ++pageIndex;
                                        refresh();
                                    }
                                }
                            } else if (EventCounters.fireCount > 0) {
                                state = 4;
                                refresh();
                            }

                            EventCounters.resetCounts();
                        } else if (iterate) {
                            requestFullRedraw();
                        }
                        break;
                    case 8:
                        iterate = tickAnimation();
                        if (EventCounters.counted) { //a key was pressed since the last check
                            EventCounters.countingDisabled = true;

                            // Same cursor scheme as screen 5 with three rows: 0 language, 1 sound,
                            // 2 back.
                            int direction = EventCounters.downCount - EventCounters.upCount;

                            if (direction != 0) { //moving up or down only animates pointer
                                synchronized (this) {
                                    previousTabCursor = tabCursor;
                                }

                                if (direction < 0) {//we move up
                                    tabCursor = ((tabCursor - 1) < 0) ? 2 : tabCursor - 1;
                                } //move down
                                else {
                                    tabCursor = ((tabCursor + 1) > 2) ? 0 : tabCursor + 1;
                                }
                                iterate = true;
                            }

                            if ((tabCursor < 2) && ((direction = EventCounters.rightCount - EventCounters.leftCount) != 0)) { //horziontal too
                                // Row 0 changes the language the same way as state 3 and repaints
                                // everything at once.
                                if (tabCursor == 0) {
                                    if (direction < 0) {//we iterate down
                                        language = ((language - 1) < 0) ? 2 : language - 1;
                                    } else {//we move down
                                        language = ((language + 1) == 3) ? 0 : language + 1;
                                    }

                                    Texts.setLanguage(language);
                                    refresh();
                                    iterate = false;//a full repaint just occured
                                } else {
                                    // Either direction flips soundOn. Turning it on calls
                                    // SoundEffects.setMuted(false); turning it off calls
                                    // SoundEffects.playStart.
                                    if (!soundOn) {
                                        SoundEffects.setMuted(false);
                                        soundOn = true;
                                    } else {
                                        soundOn = false;
                                        SoundEffects.playStart();
                                    }

                                    iterate = true;
                                }
                            } else if (tabCursor == 2 && (EventCounters.fireCount > 0)) { //confirm on the back entry
                                state = 4;
                                refresh();
                                iterate = false;
                            }

                            EventCounters.resetCounts();
                        }

                        if (iterate) {
                            requestFullRedraw();
                        }
                        break;
                    case 9:
                        // Any counted key leaves the text page for the menu.
                        if (EventCounters.counted) { //a key was pressed since the last check
                            state = 4;
                            refresh();
                            EventCounters.resetCounts();
                        }
                        break;
                    case 10:
                    case 11:
                        // A false result from the update ends the game. Stopping it and restoring
                        // the menu images happen under the lock, so paint never draws a
                        // half-switched state.
                        if (GameScreen2.update(lastFrameTime) == false) {
                            synchronized (this) {
                                GameScreen2.stop();
                                reloadMenuImages();

                                // reloadMenuImages has already set state 4. A changed record
                                // overrides that with the score screen for the type just played,
                                // table 0 or 1 here.
                                if (recordChanged) {
                                    if (chosenType == 0) {
                                        recordIndex = 0;
                                    } else {
                                        recordIndex = 1;
                                    }
                                    state = 6;
                                }
                            }

                            refresh();
                            SoundEffects.playStart();
                            EventCounters.resetCounts();
                        }
                        break;
                    case 12:
                    case 13:
                        if (GameScreen.updateState(lastFrameTime) == false) {
                            synchronized (this) {
                                GameScreen.endGame();
                                reloadMenuImages();

                                if (recordChanged) {
                                    // Same as above for types 2 and 3, which map to tables 2 and
                                    // 3.
                                    if (chosenType == 2) {
                                        recordIndex = 2;
                                    } else {
                                        recordIndex = 3;
                                    }
                                    state = 6;
                                }
                            }
                            refresh();
                            SoundEffects.playStart();
                            EventCounters.resetCounts();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Fills the Board arrays from the two data files, loads the TextRenderer images, creates the
     * sound player and applies the current language to Texts.
     */
    private static void loadResources() {
        ResourceUtil.loadSignedBytesInto(Board.cells, "/pieces.data");
        ResourceUtil.loadSignedBytesInto(Board.pieceShapes, "/descriptions.data");
        TextRenderer.loadImages();
        soundEffects = new SoundEffects();
        Texts.setLanguage(language);
    }

    private static void initRecords() {
        // Seeds five pairs with the best at the top: scores 37500, 30000, 22500, 15000 and 7500 in
        // slots 1..9, and levels 10, 8, 6, 4 and 2 in slots 0..8. The plain and timed tables get the
        // same values.
        for (int i = 9, val = 7500, val2 = 2; i > 0; i -= 2, val += 7500, val2 += 2) {
            timedPuzzleRecords[i] = puzzleRecords[i] = val;
            timedPuzzleRecords[i - 1] = puzzleRecords[i - 1] = val2;
        }

        // Block tables use steps of 4000: scores 20000, 16000, 12000, 8000 and 4000 in slots 1 to
        // 9, with the same levels 10 down to 2 as the puzzle tables.
        for (int i = 9, val = 4 * 1000, val2 = 2; i > 0; i -= 2, val += 4 * 1000, val2 += 2) {
            timedBlockRecords[i] = blockRecords[i] = val;
            timedBlockRecords[i - 1] = blockRecords[i - 1] = val2;
        }
    }

    private static void reloadMenuImages() {
        // Collects first, so the memory freed by the ended game is available before the three menu
        // images load again. This sets state 4 but does not repaint; callers refresh afterwards.
        System.gc();
        pointerImage = ResourceUtil.loadImage("/pointer.png");
        menuImage = ResourceUtil.loadImage("/menu.png");
        menuLogoImage = ResourceUtil.loadImage("/menu_logo.png");
        menuCursor = previousCursor = 0;
        if (hasResume) {
            menuItemCount = 7;
        } else {
            menuItemCount = 6;
        }

        animOffset = frameTick = 0;
        state = 4;
    }

    /**
     * Drops the menu images while a game runs, leaving their memory to the game screens.
     */
    private static void releaseMenuImages() {
        menuLogoImage = null;
        menuImage = null;
        pointerImage = null;
        System.gc();
    }

    /**
     * Mutes sound, frees the menu images, and maps a type 0 to 3 to states 10 to 13. Odd types
     * pass true to the start call and even types false. refresh stays outside the lock because
     * serviceRepaints waits for paint, which needs the same monitor.
     */
    private static void selectOption(int optionNum, long time) {
        SoundEffects.setMuted(true);
        synchronized (instance) {
            releaseMenuImages();
            switch (optionNum) {
                case 0:
                    chosenType = 0;
                    state = 10;
                    GameScreen2.start(time, false);
                    break;
                case 1:
                    chosenType = 1;
                    state = 11;
                    GameScreen2.start(time, true);
                    break;
                case 2:
                    chosenType = 2;
                    state = 12;
                    GameScreen.startGame(time, false);
                    break;
                case 3:
                    chosenType = 3;
                    state = 13;
                    GameScreen.startGame(time, true);
                    break;
            }
        }
        refresh();
    }

    /**
     * This runs on every frame while the midlet is paused, and on the frame after hideNotify. In a
     * game state it ends the game and drops back to the main menu.
     */
    private static void pauseGame() {
        synchronized (instance) {
            switch (state) {
                case 2:
                    SoundEffects.playMove();
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    SoundEffects.setMuted(false);
                    break;
                // A game being paused is ended, not suspended. The state returns to the menu
                // without a repaint here; the next refresh, such as the one in showNotify, draws
                // it.
                case 10:
                case 11:
                    GameScreen2.stop();
                    reloadMenuImages();
                    break;
                case 12:
                case 13:
                    GameScreen.endGame();
                    reloadMenuImages();
                    break;
            }
        }
    }

    /**
     * Steps animOffset once every second call and reports whether it stepped. At 50 ms frames that
     * is one step per 100 ms, cycling 0, 1, 2, 3 in 400 ms.
     */
    private static boolean tickAnimation() {

        ++frameTick;
        if (frameTick >= 2) {//animate every 2 ticks
            frameTick = 0;

            animOffset = (animOffset + 1) & 0x03;
            return true;
        }

        return false;
    }

    /**
     * Clears fullRedraw, so the synchronous paint below takes the clipped path that redraws only
     * rows that animate or changed.
     */
    public static void requestFullRedraw() {
        fullRedraw = false;
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Leaves fullRedraw set, so the synchronous paint redraws the whole screen.
     */
    public static void refresh() {
        instance.repaint();
        instance.serviceRepaints();
    }

    public void hideNotify() {
        // The loop pauses on its next frame, so a game is never stopped mid-update.
        hidden = true;
    }

    /**
     * Repaints everything when the canvas comes back into view.
     */
    public void showNotify() {
        refresh();
    }

    /**
     * Synchronized on the same monitor that run and the static helpers lock, so no state switch or
     * image release runs mid-draw.
     */
    public synchronized void paint(Graphics g) {
        switch (state) {
            case 1:
                g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                if (fullRedraw) {
                    g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(menuLogoImage, 13, 1, Graphics.LEFT | Graphics.TOP);
                } else {
                    // Partial redraw of the language pick: only the 10-pixel row at y 50 gets its
                    // background back before the arrows and name are drawn again.
                    g.setClip(0, 50, 128, 10);
                    g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }

                // The left arrow sits at 20 + animOffset and the right one at 100 - animOffset.
                // The name is centered in the 72 pixels from x 28; for example, a 40-pixel name
                // starts at 28 + 16 = 44.
                int border = 28, width = 72, el = 21 + language;
                int y;

                y = 50;
                TextRenderer.drawArrow(g, 20 + animOffset, y, 0);
                TextRenderer.drawArrow(g, border + width - animOffset, y, 1);
                TextRenderer.drawString(g, border + ((width - Texts.width(el)) >> 1), y, Texts.strings[el]);//centered in the remaining width

                break;

            case 4:
                if (fullRedraw) {
                    g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(menuLogoImage, 13, 1, Graphics.LEFT | Graphics.TOP);

                    y = 50;

                    border = 15;
                    // The resume entry, string 1, takes the first row only when hasResume, and
                    // pushes strings 2 to 7 down by 10 pixels, which keeps them in line with
                    // menuCursor.
                    if (hasResume) {
                        TextRenderer.drawString(g, border, y, Texts.strings[1]);
                        y += 10;
                    }
                    TextRenderer.drawString(g, border, y, Texts.strings[2]);
                    y += 10;
                    TextRenderer.drawString(g, border, y, Texts.strings[3]);
                    y += 10;
                    TextRenderer.drawString(g, border, y, Texts.strings[4]);
                    y += 10;
                    TextRenderer.drawString(g, border, y, Texts.strings[5]);
                    y += 10;
                    TextRenderer.drawString(g, border, y, Texts.strings[6]);
                    y += 10;
                    TextRenderer.drawString(g, border, y, Texts.strings[7]);
                } else {
                    // Partial path: restores the background only in the pointer box of the
                    // previous row, 50 + 10 * previousCursor, before the pointer is drawn at the
                    // new row.
                    g.setClip(2, 50 + previousCursor * 10, 14, 7);
                    g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }

                drawPointer(g, 50 + menuCursor * 10);
                // Records where the pointer now stands, so the next partial paint erases this
                // spot.
                previousCursor = menuCursor;

                break;

            case 5:
                y = 50;
                if (fullRedraw) {
                    g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(menuLogoImage, 13, 1, Graphics.LEFT | Graphics.TOP);

                    drawModeRow(g, y);//mode selector

                    y += 10;
                    drawValueRow(g, y);

                    y += 10;
                    border = 15;
                    TextRenderer.drawString(g, border, y, Texts.strings[13]);

                    y += 10;
                    TextRenderer.drawString(g, border, y, Texts.strings[14]);

                } else {
                    // On an arrow row, the old row is cleared across the full width and drawn
                    // again without animation. On rows 2 and 3, only the old pointer box is
                    // cleared.
                    if (previousOptionCursor < 2) { //mode selection or value change
                        g.setClip(0, 50 + previousOptionCursor * 10, 128, 10);
                    } else {
                        g.setClip(2, 50 + previousOptionCursor * 10, 14, 7);
                    }
                    g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                    if (previousOptionCursor == 0) {
                        drawModeRow(g, 50);//mode selector
                    } else if (previousOptionCursor == 1) {
                        drawValueRow(g, 60);
                    }

                    // When the cursor moved onto the other arrow row, that row is also cleared so
                    // its animated redraw below doesn't draw over a stale copy.
                    if (optionCursor != previousOptionCursor && (optionCursor < 2)) { //it will overlap if consecutive
                        g.setClip(0, 50 + optionCursor * 10, 128, 10);
                        g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                }

                // The row under the cursor is drawn on every paint with the current animOffset,
                // which keeps its arrows moving.
                if (optionCursor == 0) {
                    drawModeRow(g, 50);//mode selector
                } else if (optionCursor == 1) {
                    drawValueRow(g, 60);
                }

                drawPointer(g, 50 + optionCursor * 10);

                previousOptionCursor = optionCursor;

                break;
            case 6:
                if (fullRedraw) {
                    g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                    drawGrid(g);

                    border = 8;
                    // The title, string 15, is centered on the 128-pixel width.
                    int left = (128 - Texts.width(15)) >> 1;
                    int top = border;
                    TextRenderer.drawString(g, left, top, Texts.strings[15]);//title

                    top += 15;
                    //the scores
                    {
                        width = 96;

                        left = border;
                        // Strings 8 to 11 name the four tables; they are the same strings as the
                        // game-type names on the new-game screen.
                        el = 8 + recordIndex;

                        TextRenderer.drawArrow(g, left + animOffset, top, 0);
                        left += 8;
                        TextRenderer.drawArrow(g, left + width - animOffset, top, 1);
                        TextRenderer.drawString(g, left + ((width - Texts.width(el)) >> 1), top, Texts.strings[el]);//centered in the remaining width
                    }

                    top += 15;
                    width = 32;

                    left = 0;
                    TextRenderer.drawString(g, left + ((width - Texts.width(16)) >> 1), top, Texts.strings[16]);
                    left += width + 3;
                    width = 48;

                    TextRenderer.drawString(g, left + ((width - Texts.width(17)) >> 1), top, Texts.strings[17]);
                    left += width + 3;
                    width = 40;

                    TextRenderer.drawString(g, left + ((width - Texts.width(18)) >> 1), top, Texts.strings[18]);

                    top += 15;

                    // Five rows, 15 pixels apart, each showing rank, level (even slot) and score
                    // (odd slot).
                    int num = 1;
                    int idx = 0;
                    int[] table = puzzleRecords;
                    switch (recordIndex) {
                        case 0:
                            table = puzzleRecords;
                            break;
                        case 1:
                            table = timedPuzzleRecords;
                            break;
                        case 2:
                            table = blockRecords;
                            break;
                        case 3:
                            table = timedBlockRecords;
                            break;
                    }
                    do {
                        left = 12;
                        TextRenderer.drawNumber(g, left, top, 1, num);
                        left += 24 + 14 + 1;
                        TextRenderer.drawNumber(g, left, top, 2, table[idx]);
                        left += 10 + 5 + 10 + 2;
                        // The fourth drawNumber argument follows the digit count, as in
                        // drawValueRow. Puzzle scores get 6 places; block scores get 5, shifted 8
                        // pixels right to stay aligned.
                        if (recordIndex < 2) {
                            TextRenderer.drawNumber(g, left, top, 6, table[idx + 1]);
                        } else {
                            TextRenderer.drawNumber(g, left + 8, top, 5, table[idx + 1]);
                        }

                        top += 15;
                        ++num;
                        idx += 2;
                    } while (num <= 5);
                } else {
                    // Partial path: only the two arrow boxes on the table-name row at y 23 get
                    // their background and grid lines back before the arrows are drawn at the new
                    // offset.
                    border = 8;
                    int left = border;
                    int top = border + 15;//the title row is 15 high
                    //redraw the black grid over the background
                    g.setColor(0x00000000);

                    {
                        g.setClip(left, top, 12, 8);
                        g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                        int right = left + 8 + 4, bottom = top + 8;
                        for (int x = left; x < right; x += 2) {
                            g.drawLine(x, top, x, bottom);
                        }
                        for (int row = top; row < bottom; row += 2) {
                            g.drawLine(left, row, right, row);
                        }

                        TextRenderer.drawArrow(g, left + animOffset, top, 0);
                    }

                    // The right arrow box is 104 pixels further right; its drawing starts 4 pixels
                    // left of that, at x 108.
                    left += 96 + 8;
                    {
                        g.setClip(left - 4, top, 12, 8);
                        g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                        int rleft = left - 4;
                        int right = rleft + 8 + 4, bottom = top + 8;
                        for (int x = rleft; x < right; x += 2) {
                            g.drawLine(x, top, x, right);
                        }
                        for (int row = top; row < bottom; row += 2) {
                            g.drawLine(rleft, row, right, row);
                        }

                        TextRenderer.drawArrow(g, left - animOffset, top, 1);
                    }
                }
                break;
            case 7:
                if (fullRedraw) {
                    g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                    drawGrid(g);

                    // Each page is 12 lines, 10 pixels apart, starting at string 34 + 12 *
                    // pageIndex. For example, page 2 shows strings 58 to 69.
                    int top = 9;
                    int left = 0;
                    int num = 12;
                    el = 34 + pageIndex * 12;
                    do {
                        TextRenderer.drawString(g, left, top, Texts.strings[el]);
                        top += 10;
                        --num;
                        ++el;
                    } while (num != 0);

                    // An arrow appears only where another page exists in that direction.
                    if (pageIndex != 0) {
                        TextRenderer.drawArrow(g, 2 + animOffset, 0, 0);
                    }

                    if (pageIndex != 4) {
                        TextRenderer.drawArrow(g, 119 - animOffset, 0, 1);
                    }
                } else {
                    // Partial path: only the arrow boxes along the top edge are restored and drawn
                    // again, skipping any end where no arrow is shown.
                    int left = 2;
                    int right = left + 8 + 4, bottom = 0 + 8;

                    //redraw the black grid over the background
                    g.setColor(0x00000000);
                    if (pageIndex != 0) {
                        g.setClip(left, 0, 12, 8);
                        g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                        for (int x = left; x < right; x += 2) {
                            g.drawLine(x, 0, x, 14);
                        }
                        for (int row = 0; row < bottom; row += 2) {
                            g.drawLine(2, row, 14, row);
                        }

                        TextRenderer.drawArrow(g, left + animOffset, 0, 0);
                    }

                    if (pageIndex != 4) {
                        g.setClip(115, 0, 12, 8);
                        g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                        right = 127;
                        for (int x = left; x < right; x += 2) {
                            g.drawLine(x, 0, x, 127);
                        }
                        for (int row = 0; row < bottom; row += 2) {
                            g.drawLine(2, row, 127, row);
                        }

                        TextRenderer.drawArrow(g, 115 + 4 - animOffset, 0, 1);
                    }
                }
                break;
            case 8:
                y = 50;
                if (fullRedraw) {
                    g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(menuLogoImage, 13, 1, Graphics.LEFT | Graphics.TOP);

                    drawLanguageRow(g, y);//language selector

                    y += 10;
                    drawToggleRow(g, y);//sound

                    y += 10;
                    border = 15;
                    TextRenderer.drawString(g, border, y, Texts.strings[14]);
                } else {
                    if (previousTabCursor < 2) { //language or sound change
                        g.setClip(0, 50 + previousTabCursor * 10, 128, 10);
                    } else {
                        g.setClip(2, 50 + previousTabCursor * 10, 14, 7);
                    }

                    g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                    if (previousTabCursor == 0) {   //language change
                        drawLanguageRow(g, 50);//language selector
                    } else if (previousTabCursor == 1) { //sound change
                        drawToggleRow(g, 60);
                    }

                    if (tabCursor != previousTabCursor && (tabCursor < 2)) { //it would overlap if consecutive
                        g.setClip(0, 50 + tabCursor * 10, 128, 10);
                        g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                }

                if (tabCursor == 0) {   //language change
                    drawLanguageRow(g, 50);//language selector
                } else if (tabCursor == 1) { //sound change
                    drawToggleRow(g, 50 + 10);
                }

                drawPointer(g, 50 + tabCursor * 10);

                previousTabCursor = tabCursor;

                break;
            case 9:
                // Ten strings, 24 to 33, 10 pixels apart, with one blank line after the third and
                // another after the seventh. The screen has no animation, so it is always drawn in
                // full.
                g.drawImage(menuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawGrid(g);

                border = 8;

                {//desc
                    el = 24;
                    int top = 4;
                    int rleft = border;
                    //draw one line at a time
                    TextRenderer.drawString(g, rleft, top, Texts.strings[el++]);
                    top += 10;
                    TextRenderer.drawString(g, rleft, top, Texts.strings[el++]);
                    top += 10;
                    TextRenderer.drawString(g, rleft, top, Texts.strings[el++]);
                    top += 10;
                    top += 10;
                    TextRenderer.drawString(g, rleft, top, Texts.strings[el++]);
                    top += 10;
                    TextRenderer.drawString(g, rleft, top, Texts.strings[el++]);
                    top += 10;
                    TextRenderer.drawString(g, rleft, top, Texts.strings[el++]);
                    top += 10;
                    TextRenderer.drawString(g, rleft, top, Texts.strings[el++]);
                    top += 10;
                    top += 10;
                    TextRenderer.drawString(g, rleft, top, Texts.strings[el++]);
                    top += 10;
                    TextRenderer.drawString(g, rleft, top, Texts.strings[el++]);
                    top += 10;
                    TextRenderer.drawString(g, rleft, top, Texts.strings[el++]);
                }
                break;
            case 10:
            case 11:
                // Game states draw themselves and receive the flag, so they can also tell a full
                // repaint from a partial one.
                GameScreen2.paint(g, fullRedraw);
                break;
            case 12:
            case 13:
                GameScreen.render(g, fullRedraw);
                break;
        }

        // Whichever path was taken, the next paint is a full one unless requestFullRedraw clears
        // the flag again.
        fullRedraw = true; //reset this
    }

    private static void drawModeRow(Graphics g, int y) {
        int spaceAvailable = 96;
        // The arrows wobble only while the cursor is on this row; elsewhere they stay at their
        // rest position.
        int orgAnim = animOffset;
        if (optionCursor != 0) {
            orgAnim = 0;
        }
        // Strings 8 to 11 name the four game types.
        int field = 8 + modeToggle;
        int startX = 23;
        TextRenderer.drawArrow(g, 15 + orgAnim, y, 0);//left arrow
        TextRenderer.drawArrow(g, startX + spaceAvailable - orgAnim, y, 1);//right

        //field:
        TextRenderer.drawString(g, startX + ((spaceAvailable - Texts.width(field)) >> 1), y, Texts.strings[field]);
    }

    private static void drawValueRow(Graphics g, int y) {
        int orgAnim = animOffset;
        if (optionCursor != 1) {
            orgAnim = 0;
        }

        // The width allows the label, a 5-pixel gap and up to two digits. The arrows sit at 15 +
        // offset and at 23 + this width - offset.
        int spaceAvailable = Texts.width(12) + 24 + 5;//wrap around the label and up to 2 digits
        int startX = 23;

        TextRenderer.drawArrow(g, 15 + orgAnim, y, 0);//left arrow
        TextRenderer.drawArrow(g, startX + spaceAvailable - orgAnim, y, 1);//right

        int spaceNeeded = Texts.length(12);
        if (selectedValue < 10) {
            ++spaceNeeded;
        } else {
            spaceNeeded += 2;
        }
        // Counts each character as 8 pixels, plus the 5-pixel gap less one. Example: a 5-character
        // label with value 7 needs (5 + 1) * 8 + 4 = 52 pixels, centered inside spaceAvailable
        // from x 23.
        spaceNeeded = spaceNeeded * 8 + 5 - 1;

        //label
        int left = startX + ((spaceAvailable - spaceNeeded) >> 1);
        TextRenderer.drawString(g, left, y, Texts.strings[12]);

        // The number starts just after the label and the same 5-pixel gap, less one.
        left += Texts.width(12) + 5 - 1;

        //value
        if (selectedValue < 10) {
            // One digit below 10 and two otherwise, matching the width reserved above.
            TextRenderer.drawNumber(g, left, y, 1, selectedValue);
        } else {
            TextRenderer.drawNumber(g, left, y, 2, selectedValue);
        }
    }

    /**
     * Same layout as the language pick in state 3, but with its arrows at 15 and 95 and animated
     * only while the settings cursor is on row 0.
     */
    private static void drawLanguageRow(Graphics g, int y) {
        int spaceAvailable = 72;
        int orgAnim = animOffset;
        if (tabCursor != 0) {
            orgAnim = 0;
        }
        int field = 21 + language;
        int startX = 23;
        TextRenderer.drawArrow(g, 15 + orgAnim, y, 0);//left arrow
        TextRenderer.drawArrow(g, startX + spaceAvailable - orgAnim, y, 1);//right

        //field:
        TextRenderer.drawString(g, startX + ((spaceAvailable - Texts.width(field)) >> 1), y, Texts.strings[field]);
    }

    private static void drawToggleRow(Graphics g, int y) {
        // The arrows are spaced to fit string 20 plus 8 pixels. String 20 shows when sound is on
        // and string 19 when it is off, centered in that space.
        int spaceAvailable = Texts.width(20) + 8;
        int orgAnim = animOffset;
        if (tabCursor != 1) {
            orgAnim = 0;
        }
        int field = soundOn ? 20 : 19;
        int startX = 23;
        TextRenderer.drawArrow(g, 15 + orgAnim, y, 0);//left arrow
        TextRenderer.drawArrow(g, startX + spaceAvailable - orgAnim, y, 1);//right

        //field:
        TextRenderer.drawString(g, startX + ((spaceAvailable - Texts.width(field)) >> 1), y, Texts.strings[field]);
    }

    private static void drawPointer(Graphics g, int y) {
        int orgAnim = animOffset;
        // On rows with arrows, the arrows animate and the pointer holds still; on other rows the
        // pointer wobbles.
        if ((state == 5 && optionCursor < 2) || (state == 8 && tabCursor < 2)) {
            orgAnim = 0;
        }

        int x = 2 + orgAnim, top = y + 2;

        // The clip is left set to the 10 by 7 pointer box, so the image draws only there, two
        // pixels below the row's top.
        g.setClip(x, top, 8 + 2, 7);
        g.drawImage(pointerImage, x, top, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawGrid(Graphics g) {
        //draw a black grid over the background
        g.setColor(0x00000000);
        // The extra increment in the body makes the step 2, so lines fall on even coordinates 0 to
        // 126 in both directions, a black mesh over every other pixel of the background.
        for (int i = 0; i < 128; ++i) {
            g.drawLine(i, 0, i, 128);

            i += 1;
        }
        for (int i = 0; i < 128; ++i) {
            g.drawLine(0, i, 128, i);

            i += 1;
        }
    }

    public void keyPressed(int keyCode) {
        // Only records the key; run reads and resets the counts on its own thread at the next
        // frame.
        EventCounters.setFlag(keyCode, getGameAction(keyCode));
    }

    public void keyReleased(int keyCode) {
        // Passes the release, with its game action, to EventCounters in the same way as presses.
        EventCounters.clearFlag(keyCode, getGameAction(keyCode));
    }
}
