/*
 * Runs one play session of a falling-piece puzzle as a state machine that update and paint share
 * through static fields. State 1 moves the falling piece, 2 plays a 500 ms clear animation, 3
 * holds a 300 ms pause before a cascade is scored, and 4 shows game over. State 0 is set while the
 * board is being changed and after stop, and paint draws nothing in it. start must run first,
 * since it loads the images and sets the timers. update reads timers and EventCounters input,
 * calls PuzzleGame to move, place, match and score, and sets flags telling paint which areas to
 * redraw; paint then draws either the whole field or only what changed and clears those flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2
{
    /**
     * Remaining time of a timed game. Each state-1 update takes 50 from it, and clears reset it to
     * threshold or add threshold to it. It keeps its value across start calls while
     * GameCanvas.hasResume is set.
     */
    public static int timeLeft;

    private static int state;
    private static boolean timed;

    private static Image bottomImage;
    private static Image leftImage;
    private static Image rightImage;
    private static Image topImage;
    private static Image itemsImage;
    private static Image clockImage;
    private static Image backImage;
    private static Image gameOverImage;

    /**
     * Deadline of the current state: the next row step in state 1, the end of the animation or
     * pause in states 2 and 3, and the input delay in state 4.
     */
    private static long nextTickTime;
    /**
     * Earliest time a held direction key moves the piece again.
     */
    private static long nextSlideTime;


    /**
     * Milliseconds per row step, taken from PuzzleGame.delay at start and after each level change;
     * the slide offset of cursorY divides by it.
     */
    private static int tickInterval;
    /**
     * Screen y of the falling piece, including the slide offset, so the piece glides between rows
     * instead of jumping 12 pixels.
     */
    private static int cursorY;

    /**
     * Frame of the clear animation, falling from 9 to 0 over 500 ms; drawEffect and drawScoreDelta
     * pick their frames from it.
     */
    private static int animStep;

    /**
     * Pixel offset of the clock frame in clockImage, always a multiple of 27 because each frame is
     * 27 pixels wide: 0 is full time, 189 the last frame before time runs out, 216 the empty clock
     * at game over.
     */
    private static int clockAngle;

    /**
     * Frame 0 to 3 of the animated items 56 and 57, stepped every 10 updates.
     */
    private static int shift;
    /**
     * lastColumn and lastRow hold the piece's cell at the previous update; prevColumn and prevRow
     * hold the cell whose area a partial paint erases before drawing the piece again.
     */
    private static int lastRow;
    private static int prevRow;
    private static int lastColumn;
    private static int prevColumn;
    private static int cursorX;
    private static int frameCounter;
    /**
     * Chain factor: 1 for the first clear, doubled for each cascade, so the second chain scores
     * double and the third four times.
     */
    private static int multiplier;
    /**
     * Points of the match found before the 300 ms pause, added when the pause ends.
     */
    private static int pendingValue;
    /**
     * Score before the last award; paint compares it digit by digit with the new score to animate
     * the digits that changed.
     */
    private static int scorePrevious;

    /**
     * Set while a floor-clear bonus animation runs, so the pass after it does not ask for the
     * bonus again.
     */
    private static boolean pendingRepeat;
    /**
     * Set by state 3 when its pause ends, telling state 2 to score the pending match instead of
     * dropping cells and searching again.
     */
    private static boolean stalled;
    /**
     * While false in state 4, paint draws the game over image; the first input sets it and hides
     * the image, and the next input leaves the screen.
     */
    private static boolean gameOverShown;
    /**
     * Asks a partial paint to redraw the score area.
     */
    private static boolean scoreChanged;
    /**
     * Asks a partial paint to redraw the next-piece preview; set every 10 frames so animated items
     * move.
     */
    private static boolean needsRedraw;
    private static boolean clockChanged;

    /**
     * Prepares a session for the current PuzzleGame.level: loads images, clears flags, sets the
     * clock and schedules the first row step one tickInterval ahead.
     */
    public static void start(long timeMillis, boolean timed)
    {
        GameScreen2.timed = timed;
        itemsImage = ResourceUtil.loadImage("/items.png");

        loadBackground(PuzzleGame.level);

        // Only timed games need the clock, and paint draws it only when timed is set.
        if (timed)
        {
            clockImage = ResourceUtil.loadImage("/clock.png");
        }

        rightImage = ResourceUtil.loadImage("/right.png");
        topImage = ResourceUtil.loadImage("/top.png");
        bottomImage = ResourceUtil.loadImage("/bottom.png");
        leftImage = ResourceUtil.loadImage("/left.png");

        clockChanged = false;
        needsRedraw = false;
        scoreChanged = false;
        gameOverShown = false;

        stalled = false;
        pendingRepeat = false;

        shift = 0;
        frameCounter = 0;
        tickInterval = PuzzleGame.delay;

        if (timed)
        {
            // A fresh game starts with a full clock; a resumed game keeps timeLeft and only
            // recomputes the clock frame from it.
            if (!GameCanvas.hasResume)
            {
                timeLeft = PuzzleGame.threshold;
                clockAngle = 0;
            }
            else if (timeLeft >= PuzzleGame.threshold)
            {
                clockAngle = 0;
            }
            else
            {
                // timeLeft is split into tenths of threshold: with threshold 1000 and timeLeft 450
                // the fraction is 4 and the angle (8 - 4) * 27 = 108. Fractions 0 and 1 both give
                // 189, and 8 and 9 both give 0.
                int clockFraction = timeLeft * 10 / PuzzleGame.threshold;
                int angle;

                if (clockFraction == 0)
                {
                    angle = 189;
                }
                else if (clockFraction == 9)
                {
                    angle = 0;
                }
                else
                {
                    angle = (8 - clockFraction) * 27;
                }

                clockAngle = angle;
            }
        }

        long currentTime;
        GameCanvas.lastFrameTime = currentTime = System.currentTimeMillis();

        nextTickTime = currentTime + tickInterval;
        // The first key repeat can come 250 ms after start.
        nextSlideTime = currentTime + 250;

        // Previous and last cell both start at the piece's cell, so the first partial paint erases
        // only around the piece itself.
        prevColumn = lastColumn = PuzzleGame.cursorX;
        prevRow = lastRow = PuzzleGame.cursorY;

        cursorX = 2 + PuzzleGame.cursorX * 12;
        // Row 9 is at y 4 and each lower row number is 12 pixels further down. The last term lifts
        // the piece by up to 12 pixels while time remains before the next step: with tickInterval
        // 600 and 300 ms left it sits 6 pixels above its cell.
        cursorY = 4 + (9 - PuzzleGame.cursorY) * 12 - (int)(nextTickTime - currentTime) * 12 / tickInterval;

        GameCanvas.recordChanged = false;
        state = 1;
        // Marks that a later start continues this game; game over clears it.
        GameCanvas.hasResume = true;
    }

    /**
     * Records the result only when leaving from game over, then drops every image reference. Timed
     * games go to timedPuzzleRecords and others to puzzleRecords.
     */
    public static void stop()
    {
        if (state == 4)
        {
            SoundEffects.playClear();
            GameCanvas.insertScore(timed ? GameCanvas.timedPuzzleRecords : GameCanvas.puzzleRecords, PuzzleGame.level, PuzzleGame.score);
        }

        state = 0;

        gameOverImage = null;
        clockImage = null;
        itemsImage = null;
        backImage = null;
        rightImage = null;
        leftImage = null;
        bottomImage = null;
        topImage = null;
    }

    /**
     * Advances the session by one frame according to state. Returns false in state 1 when a
     * special key count is pending and in state 4 on the second input after game over, otherwise
     * true. Due times are tested against currentTime read here, while new deadlines are set from
     * timeMillis.
     */
    public static boolean update(long timeMillis)
    {
        long currentTime = System.currentTimeMillis();

        int movementDelta = 0;
        int groupScore = 0;
        int result = 0;

        switch (state)
        {
            case 1:

                // Every 10 updates the item frame advances, wrapping 3 back to 0 through & 3, and
                // the preview is marked for redraw.
                if (++frameCounter == 10)
                {
                    frameCounter = 0;
                    shift = shift + 1 & 3;
                    needsRedraw = true;
                }

                if (timed)
                {
                    timeLeft -= 50;

                    // At 0 or below the game ends with the empty clock frame 216.
                    if (timeLeft <= 0)
                    {
                        // hasResume is cleared so the next start begins with a full clock, and
                        // nextTickTime marks one second ahead, after which state 4 resets the
                        // input counts.
                        GameCanvas.hasResume = false;
                        clockAngle = 216;
                        clockChanged = true;
                        nextTickTime = timeMillis + 1000;
                        EventCounters.countingDisabled = true;
                        gameOverShown = false;
                        gameOverImage = ResourceUtil.loadImage("/game_over.png");
                        state = 4;
                        GameCanvas.requestFullRedraw();

                        SoundEffects.playDrop();
                        break;
                    }

                    // At or above threshold the clock shows full time; below it the same tenths
                    // mapping as in start picks a frame, and clockChanged is set only when the
                    // frame differs.
                    if (timeLeft >= PuzzleGame.threshold)
                    {
                        if (clockAngle != 0)
                        {
                            clockAngle = 0;
                            clockChanged = true;
                        }
                    }
                    else
                    {
                        int clockFraction = timeLeft * 10 / PuzzleGame.threshold;
                        int angle;

                        if (clockFraction == 0)
                        {
                            angle = 189;
                        }
                        else if (clockFraction == 9)
                        {
                            angle = 0;
                        }
                        else
                        {
                            angle = (8 - clockFraction) * 27;
                        }

                        if (angle != clockAngle)
                        {
                            clockAngle = angle;
                            clockChanged = true;
                        }
                    }
                }

                // downFlag forces the step at once and adds PuzzleGame.level to the score.
                if (currentTime >= nextTickTime || EventCounters.downFlag > 0)
                {
                    if (EventCounters.downFlag > 0)
                    {
                        PuzzleGame.score += PuzzleGame.level;
                        scoreChanged = true;
                    }

                    // When moveUp returns false the piece goes no further, so it is handed to
                    // placePiece and the next state is chosen.
                    if (!PuzzleGame.moveUp())
                    {
                        // Held keys and the down flag are cleared so they do not carry over to the
                        // next piece.
                        EventCounters.rightFlag = 0;
                        EventCounters.leftFlag = 0;
                        EventCounters.downFlag = 0;

                        state = 0;

                        prevColumn = lastColumn;
                        prevRow = lastRow;
                        // The cursor snaps to its cell with no slide offset before the redraw.
                        cursorX = 2 + PuzzleGame.cursorX * 12;
                        cursorY = 4 + (9 - PuzzleGame.cursorY) * 12;

                        state = 1;

                        GameCanvas.requestFullRedraw();

                        // state stays 0 while the board is changed, and each branch below ends by
                        // setting 2, 1 or 4.
                        state = 0;
                        result = PuzzleGame.placePiece();

                        // Because of ||, findMatch runs only when placePiece returned 0 or less,
                        // so groupScore stays 0 after a positive result. A found group also calls
                        // clearMarks and refills timeLeft.
                        if (result > 0 || (groupScore = PuzzleGame.findMatch()) > 0)
                        {
                            if (groupScore > 0)
                            {
                                PuzzleGame.clearMarks();
                                timeLeft = PuzzleGame.threshold;
                            }

                            // The first clear scores at multiplier 1 and starts a 500 ms animation
                            // from frame 9.
                            multiplier = 1;
                            scorePrevious = PuzzleGame.score;
                            PuzzleGame.score += result + groupScore;
                            nextTickTime = timeMillis + 500;
                            animStep = 9;
                            state = 2;

                            GameCanvas.requestFullRedraw();
                            break;
                        }

                        // With no clear, a non-negative result and no overflow, tick brings the
                        // next piece, which falls from a full interval; otherwise the game ends.
                        if (result >= 0 && !PuzzleGame.hasOverflow())
                        {
                            PuzzleGame.tick();

                            needsRedraw = true;
                            nextTickTime = timeMillis + tickInterval;
                            prevColumn = lastColumn = PuzzleGame.cursorX;
                            prevRow = lastRow = PuzzleGame.cursorY;
                            cursorX = 2 + PuzzleGame.cursorX * 12;
                            cursorY = 4 + (9 - PuzzleGame.cursorY) * 12 - (int)(nextTickTime - currentTime) * 12 / tickInterval;
                            state = 1;
                            break;
                        }

                        GameCanvas.hasResume = false;
                        nextTickTime = timeMillis + 1000;
                        EventCounters.countingDisabled = true;
                        gameOverShown = false;
                        gameOverImage = ResourceUtil.loadImage("/game_over.png");
                        state = 4;

                        GameCanvas.requestFullRedraw();

                        SoundEffects.playDrop();
                        break;
                    }

                    // The piece moved, so the next step is one interval away. The cursor fields
                    // are refreshed only when GameCanvas.lagging is clear, so a lagging frame
                    // keeps the old erase area.
                    nextTickTime = timeMillis + tickInterval;

                    if (!GameCanvas.lagging)
                    {
                        state = 0;
                        prevColumn = lastColumn;
                        prevRow = lastRow;
                        cursorX = 2 + PuzzleGame.cursorX * 12;
                        cursorY = 4 + (9 - PuzzleGame.cursorY) * 12 - (int)(nextTickTime - currentTime) * 12 / tickInterval;
                        lastColumn = PuzzleGame.cursorX;
                        lastRow = PuzzleGame.cursorY;
                        state = 1;
                    }
                }
                else if (!GameCanvas.lagging)
                {
                    // Between steps only the slide offset and the tracked cells are refreshed.
                    state = 0;
                    prevColumn = lastColumn;
                    prevRow = lastRow;
                    cursorX = 2 + PuzzleGame.cursorX * 12;
                    cursorY = 4 + (9 - PuzzleGame.cursorY) * 12 - (int)(nextTickTime - currentTime) * 12 / tickInterval;
                    lastColumn = PuzzleGame.cursorX;
                    lastRow = PuzzleGame.cursorY;
                    state = 1;
                }

                // Counted presses move one cell per update towards the side with more presses,
                // however many there were, and delay the key repeat by 250 ms. A pending special
                // count returns false before the counts are reset.
                if (EventCounters.counted)
                {
                    EventCounters.countingDisabled = true;
                    movementDelta = EventCounters.rightCount - EventCounters.leftCount;

                    if (movementDelta != 0)
                    {
                        nextSlideTime = timeMillis + 250;

                        if (movementDelta < 0)
                        {
                            PuzzleGame.moveLeft();
                        }
                        else
                        {
                            PuzzleGame.moveRight();
                        }
                    }

                    if (EventCounters.specialCount > 0)
                    {
                        return false;
                    }

                    EventCounters.resetCounts();
                }

                // Held keys repeat a move every 250 ms using the right and left flags. Equal
                // flags move nothing but still restart the delay.
                if (currentTime >= nextSlideTime)
                {
                    if ((movementDelta = EventCounters.rightFlag - EventCounters.leftFlag) < 0)
                    {
                        PuzzleGame.moveLeft();
                    }
                    else if (movementDelta > 0)
                    {
                        PuzzleGame.moveRight();
                    }

                    nextSlideTime = timeMillis + 250;
                }

                // Every non-lagging frame in this state asks for a full redraw.
                if (!GameCanvas.lagging)
                {
                    GameCanvas.requestFullRedraw();
                }

                break;

            case 2:

                if (++frameCounter == 10)
                {
                    frameCounter = 0;
                    shift = shift + 1 & 3;
                    needsRedraw = true;
                }

                // While the animation runs, the clock of a refilled timed game winds back one
                // 27-pixel frame per update until 0, and animStep follows the remaining time in 50
                // ms steps from 9 down to 0.
                if (currentTime < nextTickTime)
                {
                    if (timed && timeLeft >= PuzzleGame.threshold && clockAngle > 0)
                    {
                        clockAngle -= 27;
                        clockChanged = true;
                    }

                    animStep = (int)(nextTickTime - currentTime) / 50;

                    if (!GameCanvas.lagging)
                    {
                        GameCanvas.requestFullRedraw();
                    }

                    break;
                }

                // state stays 0 while the board is changed below.
                state = 0;

                // A pending piece is written into the first cell logged in dropPath instead of
                // dropping cells.
                if (PuzzleGame.pendingPiece >= 0)
                {
                    PuzzleGame.board[PuzzleGame.dropPath[0]] = PuzzleGame.pendingPiece;
                    PuzzleGame.pendingPiece = -1;
                }
                else if (!stalled)
                {
                    // After dropCells, a positive floorClearBonus plays its own 500 ms animation
                    // with dropLen 0, so a partial paint redraws no path cells. The pass after
                    // that animation drops again but clears pendingRepeat instead of asking for
                    // the bonus.
                    PuzzleGame.dropCells();

                    if (!pendingRepeat)
                    {
                        if ((result = PuzzleGame.floorClearBonus()) > 0)
                        {
                            pendingRepeat = true;
                            PuzzleGame.dropLen = 0;
                            scorePrevious = PuzzleGame.score;
                            PuzzleGame.score += result;
                            nextTickTime = timeMillis + 500;
                            animStep = 9;
                            state = 2;

                            GameCanvas.refresh();
                            break;
                        }
                    }
                    else
                    {
                        pendingRepeat = false;
                    }
                }

                // With no further match the cascade is over: tick brings the next piece, the level
                // rises once line reaches targetLines, and play resumes in state 1 with input
                // counts and held-key flags cleared.
                if (!stalled && (pendingValue = PuzzleGame.findMatch()) <= 0)
                {
                    PuzzleGame.tick();

                    if (PuzzleGame.line >= PuzzleGame.targetLines)
                    {
                        int level = ++PuzzleGame.level;
                        PuzzleGame.setLevel(level);
                        tickInterval = PuzzleGame.delay;

                        // The background changes only at levels 4, 7 and 10. The time is read
                        // again after the load, so the new deadlines start after the loading time.
                        if (level == 4 || level == 7 || level == 10)
                        {
                            loadBackground(level);
                            GameCanvas.lastFrameTime = timeMillis = System.currentTimeMillis();
                            currentTime = timeMillis;
                        }
                    }

                    nextTickTime = timeMillis + tickInterval;

                    prevColumn = lastColumn = PuzzleGame.cursorX;
                    prevRow = lastRow = PuzzleGame.cursorY;
                    cursorX = 2 + PuzzleGame.cursorX * 12;
                    // nextTickTime lies one interval past timeMillis here, so the slide offset
                    // starts near a full 12 pixels.
                    cursorY = 4 + (9 - PuzzleGame.cursorY) * 12 - (int)(nextTickTime - currentTime) * 12 / tickInterval;

                    nextTickTime = timeMillis + tickInterval;

                    state = 1;

                    GameCanvas.refresh();
                    EventCounters.resetCounts();

                    EventCounters.rightFlag = 0;
                    EventCounters.leftFlag = 0;
                    EventCounters.downFlag = 0;
                    break;
                }

                // A match was found: wait 300 ms in state 3 before scoring it.
                if (!stalled)
                {
                    nextTickTime = timeMillis + 300;
                    state = 3;

                    GameCanvas.refresh();
                    break;
                }

                // Back from the pause: stalled skipped the drop and the search above, so the match
                // found before the pause is scored now. Example: with pendingValue 40 the first
                // cascade doubles multiplier to 2 and adds 80, and the next adds four times its
                // value. Each cascade also adds a whole threshold to timeLeft.
                stalled = false;
                PuzzleGame.clearMarks();

                GameCanvas.lastFrameTime = timeMillis = System.currentTimeMillis();
                multiplier *= 2;
                scorePrevious = PuzzleGame.score;
                PuzzleGame.score += pendingValue * multiplier;

                timeLeft += PuzzleGame.threshold;
                nextTickTime = timeMillis + 500;
                animStep = 9;
                state = 2;

                GameCanvas.requestFullRedraw();

                break;

            case 3:

                if (++frameCounter == 10)
                {
                    frameCounter = 0;
                    shift = shift + 1 & 3;

                    // During the pause the frame still advances, but a full redraw is requested
                    // only when the preview shows animated item 56 or 57.
                    if (PuzzleGame.nextPiece == 56 || PuzzleGame.nextPiece == 57)
                    {
                        needsRedraw = true;
                        GameCanvas.requestFullRedraw();
                    }
                }

                // nextTickTime has already passed, so the next state-2 update goes straight to
                // scoring.
                if (currentTime >= nextTickTime)
                {
                    stalled = true;
                    state = 2;
                }

                break;

            case 4:

                // Input is acted on only while countingDisabled is clear: the first counted input
                // hides the game over image and the next returns false. Once the one-second delay
                // has passed with no such input, each update resets the counts.
                if (!EventCounters.countingDisabled && EventCounters.counted)
                {
                    if (!gameOverShown)
                    {
                        gameOverShown = true;
                        GameCanvas.refresh();
                        EventCounters.resetCounts();
                    }
                    else
                    {
                        return false;
                    }
                }
                else if (currentTime > nextTickTime)
                {
                    EventCounters.resetCounts();
                }
                break;

        }

        return true;
    }

    /**
     * Draws the screen for the current state. A full redraw draws frame, board, score, level and
     * preview; otherwise only the piece area and flagged parts are redrawn. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT, and each tile is cut from a sprite sheet by drawing the sheet
     * shifted left and clipping to the tile.
     */
    public static void paint(Graphics graphics, boolean fullRedraw)
    {
        int x;
        int y;
        int cell;
        int colorIndex;
        int lineCount;

        switch (state)
        {
            case 1:
            case 3:
            case 4:         //these cases are dealt with sharing graphics time and again

                if (fullRedraw)
                {
                    graphics.drawImage(backImage, 2, 4, 20);
                    graphics.drawImage(topImage, 2, 0, 20);
                    graphics.drawImage(bottomImage, 2, 124, 20);
                    graphics.drawImage(leftImage, -12, 0, 20);
                    graphics.drawImage(rightImage, 74, 0, 20);

                    // In state 3 the piece is already on the board, so it is not drawn at the
                    // cursor.
                    if (state != 3)
                    {
                        drawItem(graphics, cursorX, cursorY, PuzzleGame.curPiece);
                    }

                    // Row 0 sits at y 112 and each row is 12 higher. PuzzleGame.board holds 6 cells
                    // per row, and only rows up to boardHeight are drawn.
                    y = 112;
                    x = 2;
                    int pos = 0;

                    for (lineCount = 0; lineCount <= PuzzleGame.boardHeight; lineCount++)
                    {
                        for (colorIndex = 6; colorIndex != 0; colorIndex--)
                        {
                            cell = PuzzleGame.board[pos++];

                            if (cell >= 0)
                            {
                                graphics.setClip(x, y, 12, 12);

                                // Cells 56 to 63, where cell >> 3 is 7, come from the second sheet
                                // row at column (cell & 7) - 2. Other cells come from the first
                                // row at column (cell >> 2) | (cell & 1): cell 13 gives 3 | 1 = 3,
                                // so the sheet is drawn 36 pixels to the left.
                                if (cell >> 3 != 7)
                                {
                                    graphics.drawImage(itemsImage, x - (cell >> 2 | cell & 1) * 12, y, 20);
                                }
                                else
                                {
                                    graphics.drawImage(itemsImage, x - ((cell & 7) - 2) * 12, y - 12, 20);
                                }
                            }

                            x += 12;
                        }

                        x = 2;
                        y -= 12;
                    }

                    TextRenderer.drawRedNumber(graphics, 79, 6, 6, PuzzleGame.score);
                    TextRenderer.drawGreenNumber(graphics, 94, 24, 2, PuzzleGame.level);
                    drawItem(graphics, 94, 51, PuzzleGame.nextPiece);
                }
                else
                {
                    if (state != 3)
                    {
                        // Erases a 12 by 24 area covering the previous cell and the one above it,
                        // since the slide lifts the piece up to 12 pixels; the area is shifted up
                        // one pixel.
                        x = 2 + prevColumn * 12;
                        y = 4 + (9 - prevRow - 1) * 12 - 1;

                        // Near the top the area is cut at y 4 so the top frame stays intact: for
                        // prevRow 9, y is -9 and the clip is 11 pixels high from y 4.
                        if (y < 4)
                        {
                            lineCount = 24 + y - 4;

                            if (lineCount > 0)
                            {
                                graphics.setClip(x, 4, 12, lineCount);
                                graphics.drawImage(backImage, 2, 4, 20);
                            }

                            drawItem(graphics, cursorX, cursorY, PuzzleGame.curPiece);
                        }
                        else
                        {
                            graphics.setClip(x, y, 12, 24);
                            graphics.drawImage(backImage, 2, 4, 20);
                            drawItem(graphics, cursorX, cursorY, PuzzleGame.curPiece);
                        }
                    }

                    if (scoreChanged)
                    {
                        // The right panel is painted under the score first so old digits vanish.
                        graphics.setClip(79, 6, 48, 13);
                        graphics.drawImage(rightImage, 74, 0, 20);
                        TextRenderer.drawRedNumber(graphics, 79, 6, 6, PuzzleGame.score);
                    }

                    if (needsRedraw)
                    {
                        graphics.setClip(94, 51, 12, 12);
                        graphics.drawImage(rightImage, 74, 0, 20);
                        drawItem(graphics, 94, 51, PuzzleGame.nextPiece);
                    }
                }

                if (timed)
                {
                    // The clock is drawn on every timed paint, full or partial, at frame offset
                    // clockAngle.
                    graphics.setClip(88, 95, 27, 27);
                    graphics.drawImage(clockImage, 88 - clockAngle, 95, 20);
                }

                if (state == 4 && !gameOverShown)
                {
                    // Game over overlay, shown until the first input after game over.
                    graphics.setClip(28, 22, 72, 83);
                    graphics.drawImage(gameOverImage, 28, 22, 20);
                }

                // All dirty flags are cleared once drawn.
                clockChanged = false;
                needsRedraw = false;
                scoreChanged = false;
                break;

            case 2:

                // A partial frame repaints only the cells on the drop path, each as background
                // plus its effect frame.
                if (!fullRedraw)
                {
                    // dropPath holds triples of cell index, column and row, walked from the end.
                    // Here lineCount holds the cell index and colorIndex the screen y.
                    y = PuzzleGame.dropLen;

                    while ((y -= 3) >= 0)
                    {
                        lineCount = PuzzleGame.dropPath[y];
                        x = 2 + PuzzleGame.dropPath[y + 1] * 12;
                        colorIndex = 4 + (9 - PuzzleGame.dropPath[y + 2]) * 12;
                        graphics.setClip(x, colorIndex, 12, 12);
                        graphics.drawImage(backImage, 2, 4, 20);
                        drawEffect(graphics, x, colorIndex, PuzzleGame.board[lineCount]);
                    }

                    // The score area is cleared here and redrawn below with the changed digits
                    // overlaid.
                    graphics.setClip(79, 6, 48, 13);
                    graphics.drawImage(rightImage, 74, 0, 20);

                    if (needsRedraw)
                    {
                        graphics.setClip(94, 51, 12, 12);
                        graphics.drawImage(rightImage, 74, 0, 20);
                        drawItem(graphics, 94, 51, PuzzleGame.nextPiece);
                    }
                }
                else
                {
                    // Like the full redraw above, but the falling piece is left out and cells of
                    // -2 or less are drawn as effect frames.
                    graphics.drawImage(backImage, 2, 4, 20);
                    graphics.drawImage(topImage, 2, 0, 20);
                    graphics.drawImage(bottomImage, 2, 124, 20);
                    graphics.drawImage(leftImage, -12, 0, 20);
                    graphics.drawImage(rightImage, 74, 0, 20);

                    y = 112;
                    x = 2;
                    colorIndex = 0;

                    for (lineCount = 0; lineCount <= PuzzleGame.boardHeight; lineCount++)
                    {
                        for (int bits = 6; bits != 0; bits--)
                        {
                            cell = PuzzleGame.board[colorIndex++];

                            if (cell >= 0)
                            {
                                graphics.setClip(x, y, 12, 12);

                                if (cell >> 3 != 7)
                                {
                                    graphics.drawImage(itemsImage, x - (cell >> 2 | cell & 1) * 12, y, 20);
                                }
                                else
                                {
                                    graphics.drawImage(itemsImage, x - ((cell & 7) - 2) * 12, y - 12, 20);
                                }
                            }
                            else if (cell <= -2)
                            {
                                drawEffect(graphics, x, y, cell);
                            }

                            x += 12;
                        }

                        x = 2;
                        y -= 12;
                    }

                    TextRenderer.drawGreenNumber(graphics, 94, 24, 2, PuzzleGame.level);
                    drawItem(graphics, 94, 51, PuzzleGame.nextPiece);
                }

                // Both branches end with the score and the animated overlay on digits that differ
                // from scorePrevious.
                TextRenderer.drawRedNumber(graphics, 79, 6, 6, PuzzleGame.score);
                TextRenderer.drawScoreDelta(graphics, 79, 6, 6, PuzzleGame.score, scorePrevious, animStep);

                if (timed)
                {
                    graphics.setClip(88, 95, 27, 27);
                    graphics.drawImage(clockImage, 88 - clockAngle, 95, 20);
                }

                clockChanged = false;
                needsRedraw = false;
                scoreChanged = false;
                break;

        }
    }

    /**
     * Draws one 12-pixel item at x, y, cut at the field top y 4: at y -2 only the lower 6 pixels
     * show, and from y -8 upward nothing is drawn. Items 56 and 57 come from the third sheet row
     * and animate with shift, 56 from column shift and 57 from column 7 + shift; other items use
     * the same columns as board cells.
     */
    private static void drawItem(Graphics graphics, int x, int y, int item)
    {
        int clipHeight;

        if (y < 4)
        {
            if ((clipHeight = 12 + y - 4) <= 0)
            {
                return;
            }

            graphics.setClip(x, 4, 12, clipHeight);
        }
        else
        {
            graphics.setClip(x, y, 12, 12);
        }

        if (item >> 3 != 7)
        {
            graphics.drawImage(itemsImage, x - (item >> 2 | item & 1) * 12, y, 20);
        }
        else
        {
            if (item == 56)
            {
                graphics.drawImage(itemsImage, x - shift * 12, y - 24, 20);
            }
            else if (item == 57)
            {
                int offset = 7 + shift;
                graphics.drawImage(itemsImage, x - offset * 12, y - 24, 20);
            }
            else
            {
                graphics.drawImage(itemsImage, x - ((item & 7) - 2) * 12, y - 12, 20);
            }
        }
    }

    /**
     * Draws the frame for an effect code at one cell, chosen from animStep as it falls from 9 to
     * 0. Code -2 runs columns 4 to 13 of the second sheet row. Code -3 - k runs that strip k
     * frames ahead and stops once animStep is below k: for -5, frame 9 shows column 6 and nothing
     * shows below animStep 2. Code -11 shows third-row column 9 - animStep, and other codes column
     * 16 - animStep. Once animStep is below 3, both show the first-row tile of
     * PuzzleGame.pendingPiece instead, with column bit 0 set for -11.
     */
    private static void drawEffect(Graphics graphics, int x, int y, int effect)
    {
        int offset;

        graphics.setClip(x, y, 12, 12);

        if (effect == -2)
        {
            graphics.drawImage(itemsImage, x - (9 - animStep + 4) * 12, y - 12, 20);
        }
        else if (effect <= -3 && effect >= -10)
        {
            offset = animStep + effect + 3;

            if (offset >= 0)
            {
                graphics.drawImage(itemsImage, x - (9 - offset + 4) * 12, y - 12, 20);
            }
        }
        else
        {
            if (effect == -11)
            {
                if (animStep < 3)
                {
                    offset = PuzzleGame.pendingPiece >> 2 | 1;

                    graphics.drawImage(itemsImage, x - offset * 12, y, 20);
                }
                else
                {
                    offset = 9 - animStep;

                    graphics.drawImage(itemsImage, x - offset * 12, y - 24, 20);
                }

                return;
            }

            if (animStep < 3)
            {
                offset = PuzzleGame.pendingPiece >> 2;

                graphics.drawImage(itemsImage, x - offset * 12, y, 20);
            }
            else
            {
                offset = 9 - animStep + 7;

                graphics.drawImage(itemsImage, x - offset * 12, y - 24, 20);
            }
        }
    }

    /**
     * Picks the background by level band: below 4, 4 to 6, 7 to 9, and 10 or above each have their
     * own image. The old reference is dropped before the load, so the field does not hold the old
     * image while the new one loads.
     */
    private static void loadBackground(int stage)
    {
        backImage = null;

        if (stage < 4)
        {
            backImage = ResourceUtil.loadImage("/back1.png");
        }
        else if (stage < 7)
        {
            backImage = ResourceUtil.loadImage("/back2.png");
        }
        else if (stage < 10)
        {
            backImage = ResourceUtil.loadImage("/back3.png");
        }
        else
        {
            backImage = ResourceUtil.loadImage("/back4.png");
        }
    }
}
