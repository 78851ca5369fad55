/*
 * Runs the in-game screen. updateState advances the falling piece, the line-clear animation or the
 * game-over wait according to phase, and render draws the current phase either in full or by
 * repainting only the changed areas. Both read and change Board and the EventCounters input
 * tallies, and they share the timer, draw-position and redraw-flag fields below. startGame must
 * load the images and set phase 1 before updates begin, and endGame drops them again. With phase
 * 0, render draws nothing, and updateState uses this while it rewrites the piece's draw position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
     * Timed-mode budget; each phase-1 update takes 50 from it, and the game ends at 0 or below.
     */
    public static int timeLeft;
    /**
     * Rows still to clear before the timer refills. Each clear subtracts its row count; at 0 or
     * below, the next piece restores timeLeft and resets this to 4, dropping any surplus (1 minus
     * 2 rows gives -1, which triggers a refill).
     */
    public static int bonusCounter;

    // 0 idle, 1 falling piece, 2 line-clear animation, 3 game over
    private static int phase;
    private static boolean timedMode;

    private static Image topImage;
    private static Image bottomImage;
    private static Image leftImage;
    private static Image rightImage;
    private static Image backImage;
    /**
     * Horizontal strip of 6-pixel tiles: drawing it at x - tile*6 under a 6x6 clip at x shows that
     * tile, e.g. tile 2 at x 26 is drawn from x 14 and shows its pixels 12 to 17.
     */
    private static Image squaresImage;
    /**
     * Vertical strip of 60x6 line-clear frames, shown one at a time by shifting the image up 6
     * pixels per frame.
     */
    private static Image linesImage;
    private static Image clockImage;
    private static Image gameOverImage;

    /**
     * Deadline of the next automatic drop in phase 1, of the clear animation in phase 2, and of
     * the one-second wait in phase 3.
     */
    private static long nextStepTime;
    private static long nextKeyTime;
    private static int stepDelay;
    /**
     * Line-clear frame, 9 at the start and falling toward 0 as the 500 ms animation ends, one step
     * per 50 ms.
     */
    private static int clearAnimFrame;
    /**
     * Left edge in clockImage of the face shown, always a multiple of 27: 0 from 80% of the time
     * upward, 27 more for each tenth below that down to 189 under 20%, and 216 once time is up.
     */
    private static int clockOffset;

    /**
     * pieceDrawCol and pieceDrawRow are copied from lastCol and lastRow, the piece's spot at the
     * previous update; a partial redraw repaints the board around that spot to erase the old piece
     * image.
     */
    private static int pieceDrawCol;
    private static int pieceDrawRow;
    private static int lastCol;
    private static int lastRow;
    /**
     * Pixel position of the piece's block: column 0 is at x 14 and row 19 at y 4, 6 pixels per
     * cell, raised by up to 6 pixels while the next drop is pending, so the piece glides down.
     */
    private static int pieceDrawX;
    private static int pieceDrawY;

    private static int scoreBefore;
    /**
     * Set while the perfect-clear bonus animation runs, so the check is skipped when it ends;
     * otherwise the still-empty row 0 would pay the bonus again on every pass.
     */
    private static boolean bonusPending;
    private static boolean gameOverShown;

    /**
     * Each of these three flags asks a partial redraw to repaint its panel; a full redraw paints
     * everything and clears them.
     */
    private static boolean needsScoreRedraw;
    private static boolean needsNextRedraw;
    private static boolean needsClockRedraw;

    /**
     * Reads Board's level, drop delay and piece position as they stand, so Board must already hold
     * the game being started or resumed. The currentTime argument is replaced by the system clock.
     */
    public static void startGame(long currentTime, boolean timed) {
        timedMode = timed;
        squaresImage = ResourceUtil.loadImage("/squares.png");
        linesImage = ResourceUtil.loadImage("/lines.png");
        loadBackground(Board.level);
        if (timed) {
            clockImage = ResourceUtil.loadImage("/clock.png");
        }
        rightImage = ResourceUtil.loadImage("/right.png");
        topImage = ResourceUtil.loadImage("/top.png");
        bottomImage = ResourceUtil.loadImage("/bottom.png");
        leftImage = ResourceUtil.loadImage("/left.png");
        needsClockRedraw = false;
        needsNextRedraw = false;
        needsScoreRedraw = false;
        bonusPending = false;
        stepDelay = Board.currentStepDelay;
        if (timed) {
            // A resumed timed game keeps its timeLeft and only picks the matching clock face, e.g.
            // 36000 left of 80000 gives tenths 4 and an offset of (8-4)*27 = 108.
            if (!GameCanvas.hasResume) {
                timeLeft = Board.timeLimit;
                bonusCounter = 4;
                clockOffset = 0;
            } else {
                int offset;
                int tenths = timeLeft * 10 / Board.timeLimit;
                if (tenths == 0) {
                    offset = 189;
                } else if (tenths == 9) {
                    offset = 0;
                } else {
                    offset = (8 - tenths) * 27;
                }
                clockOffset = offset;
            }
        }
        GameCanvas.lastFrameTime = currentTime = System.currentTimeMillis();
        nextStepTime = currentTime + stepDelay;
        nextKeyTime = currentTime + 200;
        pieceDrawCol = lastCol = Board.pieceX;
        pieceDrawRow = lastRow = Board.pieceY;
        pieceDrawX = 14 + Board.pieceX * 6;
        // The first drop is a full stepDelay away, so the piece starts 6 pixels high; with pieceY
        // 23 that gives 4 - 24 - 6 = -26, above the board top.
        pieceDrawY = 4 + (19 - Board.pieceY) * 6 - (int) (nextStepTime - currentTime) * 6 / stepDelay;
        GameCanvas.recordChanged = false;
        phase = 1;
        GameCanvas.hasResume = true;
    }

    /**
     * After a game over, this plays the sound and files Board.score under the level in the timed
     * or normal records. It then releases every image and sets phase 0, so neither update nor
     * render does anything more.
     */
    public static void endGame() {
        if (phase == 3) {
            SoundEffects.playClear();
            GameCanvas.insertScore(timedMode ? GameCanvas.timedBlockRecords : GameCanvas.blockRecords,
                    Board.level, Board.score);
        }
        phase = 0;
        gameOverImage = null;
        clockImage = null;
        linesImage = null;
        squaresImage = null;
        backImage = null;
        rightImage = null;
        leftImage = null;
        bottomImage = null;
        topImage = null;
    }

    /**
     * Advances one tick and returns false only when the screen should be left: on a special key in
     * phase 1, or on a second tap after game over. Phase 1 spends the timer, drops or locks the
     * piece, and applies taps and held keys; phase 2 plays the clear animation, then removes rows
     * and deals the next piece; phase 3 waits for taps.
     */
    public static boolean updateState(long currentTime) {
        long now = System.currentTimeMillis();
        int idx;
        switch (phase) {
            case 1:
                if (timedMode) {
                    timeLeft = timeLeft - 50;
                    if (timeLeft <= 0) {
                        // Time is up: resume is cleared, the last clock face is shown and a
                        // one-second wait starts, following the same game-over path as a blocked
                        // top row.
                        GameCanvas.hasResume = false;
                        clockOffset = 216;
                        needsClockRedraw = true;
                        currentTime += 1000;
                        nextStepTime = currentTime;
                        EventCounters.countingDisabled = true;
                        gameOverShown = false;
                        gameOverImage = ResourceUtil.loadImage("/game_over.png");
                        phase = 3;
                        GameCanvas.requestFullRedraw();
                        SoundEffects.playDrop();
                        break;
                    }
                    int offset;
                    int tenths = timeLeft * 10 / Board.timeLimit;
                    if (tenths == 0) {
                        offset = 189;
                    } else if (tenths == 9) {
                        offset = 0;
                    } else {
                        offset = (8 - tenths) * 27;
                    }
                    if (offset != clockOffset) {
                        clockOffset = offset;
                        needsClockRedraw = true;
                    }
                }
                // A set downFlag forces a step on every update and adds level points for each
                // forced step.
                if (now >= nextStepTime || EventCounters.downFlag > 0) {
                    if (EventCounters.downFlag > 0) {
                        Board.score += Board.level;
                        needsScoreRedraw = true;
                    }
                    // A sideways step that Board.moveLeft or moveRight deferred is replayed here,
                    // just before the drop.
                    if ((idx = Board.moveResult) != 0) {
                        if (idx < 0) {
                            Board.nudgeLeft();
                        } else if (idx > 0) {
                            Board.nudgeRight();
                        }
                        Board.moveResult = 0;
                    }
                    if (!Board.moveDown()) {
                        EventCounters.rightFlag = 0;
                        EventCounters.leftFlag = 0;
                        EventCounters.downFlag = 0;
                        // The piece cannot drop, so held keys are cleared and its draw position is
                        // snapped to the resting row with no glide offset. A full redraw is
                        // requested with phase briefly 1, and the piece is locked only after that.
                        phase = 0;
                        pieceDrawCol = lastCol;
                        pieceDrawRow = lastRow;
                        pieceDrawX = 14 + Board.pieceX * 6;
                        pieceDrawY = 4 + (19 - Board.pieceY) * 6;
                        phase = 1;
                        GameCanvas.requestFullRedraw();
                        phase = 0;
                        Board.lockPiece();
                        // scanFullRows returns the points; the row count lowers bonusCounter, and
                        // a 500 ms clear animation starts at frame 9.
                        if ((idx = Board.scanFullRows()) > 0) {
                            scoreBefore = Board.score;
                            Board.score += idx;
                            bonusCounter -= Board.fullRowCount;
                            currentTime += 500;
                            nextStepTime = currentTime;
                            clearAnimFrame = 9;
                            phase = 2;
                            GameCanvas.requestFullRedraw();
                        } else if (Board.isTopRowBlocked()) {
                            GameCanvas.hasResume = false;
                            currentTime += 1000;
                            nextStepTime = currentTime;
                            EventCounters.countingDisabled = true;
                            gameOverShown = false;
                            gameOverImage = ResourceUtil.loadImage("/game_over.png");
                            phase = 3;
                            GameCanvas.requestFullRedraw();
                            SoundEffects.playDrop();
                        } else {
                            // Usual case: deal the next piece, mark the preview for redraw and
                            // start a full drop interval, with the spawn spot used as both the old
                            // and the new draw position.
                            Board.spawnPiece();
                            needsNextRedraw = true;
                            nextStepTime = currentTime + stepDelay;
                            lastCol = pieceDrawCol = Board.pieceX;
                            lastRow = pieceDrawRow = Board.pieceY;
                            pieceDrawX = 14 + Board.pieceX * 6;
                            pieceDrawY = 4 + (19 - Board.pieceY) * 6 - (int) (nextStepTime - now) * 6 / stepDelay;
                            phase = 1;
                        }
                        break;
                    } else {
                        // The drop was made; while GameCanvas.lagging is set, the draw fields are
                        // left alone and no redraw is requested.
                        nextStepTime = currentTime + stepDelay;
                        if (!GameCanvas.lagging) {
                            phase = 0;
                            pieceDrawCol = lastCol;
                            pieceDrawRow = lastRow;
                            pieceDrawX = 14 + Board.pieceX * 6;
                            pieceDrawY = 4 + (19 - Board.pieceY) * 6 - (int) (nextStepTime - now) * 6 / stepDelay;
                            lastCol = Board.pieceX;
                            lastRow = Board.pieceY;
                            phase = 1;
                        }
                    }
                } else if (!GameCanvas.lagging) {
                    phase = 0;
                    pieceDrawCol = lastCol;
                    pieceDrawRow = lastRow;
                    pieceDrawX = 14 + Board.pieceX * 6;
                    pieceDrawY = 4 + (19 - Board.pieceY) * 6 - (int) (nextStepTime - now) * 6 / stepDelay;
                    lastCol = Board.pieceX;
                    lastRow = Board.pieceY;
                    phase = 1;
                }
                // Taps arrive as counts, and countingDisabled is set while they are used. A
                // nonzero net horizontal count moves one column and delays the held-key repeat by
                // 200 ms.
                if (EventCounters.counted) {
                    EventCounters.countingDisabled = true;
                    // A net tap count moves the piece: more right taps than left move it right,
                    // fewer move it left. Rotation works the same way from up against fire.
                    if ((idx = EventCounters.rightCount - EventCounters.leftCount) != 0) {
                        nextKeyTime = currentTime + 200;
                        if (idx < 0) {
                            Board.moveLeft();
                        } else {
                            Board.moveRight();
                        }
                    }
                    if ((idx = EventCounters.upCount - EventCounters.fireCount) < 0) {
                        Board.rotateCcw();
                    } else if (idx > 0) {
                        Board.rotateCw();
                    }
                    // A special key returns false before the counts are reset, so they are left as
                    // they are.
                    if (EventCounters.specialFlag > 0) {
                        return false;
                    }
                    EventCounters.resetCounts();
                }
                // Held keys move one column per 200 ms, in the direction given by rightFlag minus
                // leftFlag.
                if (now >= nextKeyTime) {
                    if ((idx = EventCounters.rightFlag - EventCounters.leftFlag) < 0) {
                        Board.moveLeft();
                    } else if (idx > 0) {
                        Board.moveRight();
                    }
                    nextKeyTime = currentTime + 200;
                }
                if (!GameCanvas.lagging) {
                    GameCanvas.requestFullRedraw();
                }
                break;
            case 2:
                // Animation over: rows are removed, and then either a perfect-clear bonus starts a
                // second 500 ms animation or the next piece is dealt.
                if (now >= nextStepTime) {
                    phase = 0;
                    Board.removeFullRows();
                    if (bonusPending) {
                        bonusPending = false;
                    } else if ((idx = Board.perfectClearBonus()) > 0) {
                        bonusPending = true;
                        // With no rows recorded, the bonus animation shows only the score change,
                        // and the next removeFullRows changes nothing.
                        Board.fullRowCount = 0;
                        scoreBefore = Board.score;
                        Board.score += idx;
                        currentTime += 500;
                        nextStepTime = currentTime;
                        clearAnimFrame = 9;
                        phase = 2;
                        GameCanvas.refresh();
                        break;
                    }
                    Board.spawnPiece();
                    // Levels go up once linesCleared reaches the goal, e.g. on the 20th line
                    // during level 2. Backgrounds change at levels 4, 7 and 10, matching
                    // loadBackground, and the clock is reread after the load so the next drop is
                    // timed from then.
                    if (Board.linesCleared >= Board.lineGoal) {
                        ++Board.level;
                        Board.setLevel(Board.level);
                        stepDelay = Board.currentStepDelay;
                        if (Board.level == 4 || Board.level == 7 || Board.level == 10) {
                            loadBackground(Board.level);
                            GameCanvas.lastFrameTime = currentTime = System.currentTimeMillis();
                            now = currentTime;
                        }
                    }
                    currentTime += stepDelay;
                    nextStepTime = currentTime;
                    if (timedMode && bonusCounter <= 0) {
                        timeLeft = Board.timeLimit;
                        bonusCounter = 4;
                    }
                    lastCol = pieceDrawCol = Board.pieceX;
                    lastRow = pieceDrawRow = Board.pieceY;
                    pieceDrawX = 14 + Board.pieceX * 6;
                    pieceDrawY = 4 + (19 - Board.pieceY) * 6 - (int) (nextStepTime - now) * 6 / stepDelay;
                    phase = 1;
                    GameCanvas.refresh();
                    // Taps and held keys from the animation are discarded so they cannot move the
                    // new piece.
                    EventCounters.resetCounts();
                    EventCounters.rightFlag = 0;
                    EventCounters.leftFlag = 0;
                    EventCounters.downFlag = 0;
                } else {
                    // While a refill is due, the clock face steps back one frame per update toward
                    // full, e.g. 108, 81, 54, 27, 0.
                    if (timedMode && bonusCounter <= 0 && clockOffset > 0) {
                        clockOffset -= 27;
                        needsClockRedraw = true;
                    }
                    // Remaining animation time counted in 50 ms steps: 470 ms left gives frame 9,
                    // and 30 ms gives 0.
                    clearAnimFrame = (int) (nextStepTime - now) / 50;
                    if (!GameCanvas.lagging) {
                        GameCanvas.requestFullRedraw();
                    }
                }
                break;
            case 3:
                // Once counting is enabled, the first counted tap hides the game-over picture and
                // the second returns false; after the one-second wait, the counts keep being reset
                // on each update.
                if (!EventCounters.countingDisabled && EventCounters.counted) {
                    if (!gameOverShown) {
                        gameOverShown = true;
                        GameCanvas.refresh();
                        EventCounters.resetCounts();
                    } else {
                        return false;
                    }
                } else if (now > nextStepTime) {
                    EventCounters.resetCounts();
                }
        }
        return true;
    }

    /**
     * Draws the current phase; phase 0 draws nothing. With fullRedraw, the frame, board, panels
     * and piece are painted from scratch; otherwise only the changed areas are. Each tile is drawn
     * from squaresImage under its own 6x6 clip.
     */
    public static void render(Graphics g, boolean fullRedraw) {
        int cy;
        int pixels;
        int stride;
        int col;
        switch (phase) {
            case 1:
            case 3:
                int bottom;
                int top;
                // The partial repaint covers where the piece was at the last update, from one row
                // above its block to one row below it, clamped to rows 0-19. It is four columns
                // wide and kept inside the 60x120 board at (14, 4).
                if (!fullRedraw) {
                    top = pieceDrawRow + 1;
                    bottom = pieceDrawRow - 4;
                    if (top > 19) {
                        top = 19;
                    } else if (bottom < 0) {
                        bottom = 0;
                    }
                    g.setClip(14 + pieceDrawCol * 6, 4 + (19 - top) * 6, 24, (top - bottom + 1) * 6);
                    g.clipRect(14, 4, 60, 120);
                    g.drawImage(backImage, 8, 4, 20);
                    col = 4 + (19 - top) * 6;
                    pixels = top * 10;
                    stride = pieceDrawCol > 0 ? pieceDrawCol : 0;
                    pixels += stride;
                    for (; top >= bottom; col += 6, --top, pixels -= 10) {
                        stride = pieceDrawCol <= 0 ? 14 : 14 + pieceDrawCol * 6;
                        int cell = pixels;
                        for (int i = pieceDrawCol; i < 10; ++i) {
                            if (i >= 0) {
                                int square = Board.grid[cell++];
                                if (square >= 0) {
                                    g.setClip(stride, col, 6, 6);
                                    g.drawImage(squaresImage, stride - square * 6, col, 20);
                                }
                                stride += 6;
                            }
                        }
                    }
                    if (needsScoreRedraw) {
                        g.setClip(87, 6, 40, 13);
                        g.drawImage(rightImage, 74, 0, 20);
                        TextRenderer.drawRedNumber(g, 87, 6, 5, Board.score);
                        needsScoreRedraw = false;
                    }
                    if (needsNextRedraw) {
                        g.setClip(88, 46, 24, 24);
                        g.drawImage(rightImage, 74, 0, 20);
                        drawNextPreview(g);
                        needsNextRedraw = false;
                    }
                    if (needsClockRedraw) {
                        g.setClip(88, 95, 27, 27);
                        g.drawImage(clockImage, 88 - clockOffset, 95, 20);
                    }
                } else {
                    // On a full redraw, locked rows are drawn from row 0 up to highestRow, capped
                    // at row 19; row 0 is at y 118 and each row sits 6 pixels higher.
                    g.drawImage(backImage, 8, 4, 20);
                    g.drawImage(topImage, 2, 0, 20);
                    g.drawImage(bottomImage, 2, 124, 20);
                    g.drawImage(leftImage, 0, 0, 20);
                    g.drawImage(rightImage, 74, 0, 20);
                    if ((top = Board.highestRow) > 19) {
                        top = 19;
                    }
                    col = 118;
                    pixels = 0;
                    for (stride = 0; stride <= top; col -= 6, ++stride) {
                        cy = 14;
                        int remaining = 10;
                        while (remaining != 0) {
                            if ((Board.grid[pixels++]) >= 0) {
                                g.setClip(cy, col, 6, 6);
                                g.drawImage(squaresImage, cy - Board.grid[pixels - 1] * 6, col, 20);
                            }
                            cy += 6;
                            --remaining;
                        }
                    }
                    TextRenderer.drawRedNumber(g, 87, 6, 5, Board.score);
                    TextRenderer.drawGreenNumber(g, 94, 24, 2, Board.level);
                    drawNextPreview(g);
                    if (timedMode) {
                        g.setClip(88, 95, 27, 27);
                        g.drawImage(clockImage, 88 - clockOffset, 95, 20);
                    }
                    needsClockRedraw = false;
                    needsNextRedraw = false;
                    needsScoreRedraw = false;
                }
                // The piece's 4x4 block starts at cells[currentPiece]. Cells above the board are
                // clipped at its top edge, y 4.
                cy = pieceDrawY;
                col = Board.currentPiece;
                bottom = 4;
                while (bottom != 0) {
                    top = pieceDrawX;
                    stride = 4;
                    while (stride != 0) {
                        if (Board.cells[col++] >= 0) {
                            if (cy < 4) {
                                g.setClip(top, 4, 6, 6);
                            } else {
                                g.setClip(top, cy, 6, 6);
                            }
                            g.drawImage(squaresImage, top - Board.cells[col - 1] * 6, cy, 20);
                        }
                        top += 6;
                        --stride;
                    }
                    cy += 6;
                    --bottom;
                }
                if (phase == 3 && !gameOverShown) {
                    g.setClip(28, 22, 72, 83);
                    g.drawImage(gameOverImage, 28, 22, 20);
                }
                break;
            case 2:
                // During a full redraw of a clear, cleared rows show the current linesImage frame
                // instead of their cells. fullRows is stored top first, so k walks it from the end
                // to meet the rows in this bottom-up order.
                if (fullRedraw) {
                    g.drawImage(backImage, 8, 4, 20);
                    g.drawImage(topImage, 2, 0, 20);
                    g.drawImage(bottomImage, 2, 124, 20);
                    g.drawImage(leftImage, 0, 0, 20);
                    g.drawImage(rightImage, 74, 0, 20);
                    if ((cy = Board.highestRow) > 19) {
                        cy = 19;
                    }
                    int y = 118;
                    col = 0;
                    int k = Board.fullRowCount - 1;
                    for (int row = 0; row <= cy; row++) {
                        int x = 14;
                        if (k < 0 || row != Board.fullRows[k]) {
                            for (int i = 10; i != 0; i--) {
                                if (Board.grid[col++] >= 0) {
                                    g.setClip(x, y, 6, 6);
                                    g.drawImage(squaresImage, x - Board.grid[col - 1] * 6, y, 20);
                                }
                                x += 6;
                            }
                        } else {
                            --k;
                            g.setClip(x, y, 60, 6);
                            // At clearAnimFrame 9 the strip is unshifted; at 0 it is 54 pixels up,
                            // showing the tenth frame.
                            g.drawImage(linesImage, x, y - (9 - clearAnimFrame) * 6, 20);
                            col += 10;
                        }
                        y -= 6;
                    }
                    TextRenderer.drawRedNumber(g, 87, 6, 5, Board.score);
                    TextRenderer.drawGreenNumber(g, 94, 24, 2, Board.level);
                    TextRenderer.drawScoreDelta(g, 87, 6, 5, Board.score, scoreBefore, clearAnimFrame);
                    drawNextPreview(g);
                    if (timedMode) {
                        g.setClip(88, 95, 27, 27);
                        g.drawImage(clockImage, 88 - clockOffset, 95, 20);
                    }
                } else {
                    // A partial redraw during a clear repaints only each cleared row band and the
                    // score panel with the points gained.
                    for (col = Board.fullRowCount; --col >= 0; ) {
                        cy = 4 + (19 - Board.fullRows[col]) * 6;
                        g.setClip(14, cy, 60, 6);
                        g.drawImage(backImage, 8, 4, 20);
                        g.drawImage(linesImage, 14, cy - (9 - clearAnimFrame) * 6, 20);
                    }
                    g.setClip(87, 6, 40, 13);
                    g.drawImage(rightImage, 74, 0, 20);
                    TextRenderer.drawRedNumber(g, 87, 6, 5, Board.score);
                    TextRenderer.drawScoreDelta(g, 87, 6, 5, Board.score, scoreBefore, clearAnimFrame);
                    if (needsClockRedraw) {
                        g.setClip(88, 95, 27, 27);
                        g.drawImage(clockImage, 88 - clockOffset, 95, 20);
                    }
                }
        }
    }

    /**
     * Centres the preview in the 24x24 box at (88, 46), using the pieceShapes record to skip the
     * empty border of the 4x4 block. For example, a piece 2 wide and 3 tall starts at x 94 and y
     * 49. After each row of width cells, 4 - width more cells lead to the next block row.
     */
    private static void drawNextPreview(Graphics g) {
        int col = Board.nextPiece;
        int piecePtr = col >> 2;
        col = Board.pieceShapes[piecePtr];
        int idx = Board.nextPiece + col + Board.pieceShapes[piecePtr + 1] * 4;
        col = Board.pieceShapes[piecePtr + 2];
        int rowCount = Board.pieceShapes[piecePtr + 3];
        int x = 88 + (((4 - col) * 6) >> 1);
        int y = 46 + (((4 - rowCount) * 6) >> 1);
        int row = rowCount;
        while (row != 0) {
            int startX = x;
            int c = col;
            while (c != 0) {
                if (Board.cells[idx] >= 0) {
                    g.setClip(x, y, 6, 6);
                    g.drawImage(squaresImage, x - Board.cells[idx] * 6, y, 20);
                }
                --c;
                ++idx;
                x += 6;
            }
            x = startX;
            --row;
            idx += 4 - col;
            y += 6;
        }
    }

    /**
     * Picks one of four backgrounds by level: below 4, below 7, below 10, or any higher level. The
     * old image is released first, so it is unreferenced while the new one loads.
     */
    private static void loadBackground(int level) {
        backImage = null;
        if (level < 4) {
            backImage = ResourceUtil.loadImage("/back1.png");
        } else if (level < 7) {
            backImage = ResourceUtil.loadImage("/back2.png");
        } else if (level < 10) {
            backImage = ResourceUtil.loadImage("/back3.png");
        } else {
            backImage = ResourceUtil.loadImage("/back4.png");
        }
    }
}
