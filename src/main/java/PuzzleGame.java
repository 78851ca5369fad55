/**
 * Runs a falling-tile puzzle on a 6 by 10 grid held entirely in static state. startGame resets the
 * board and calls tick twice so that curPiece and nextPiece are both filled. Each later tick hands
 * the queued piece to the cursor in row 10, and moveLeft, moveRight and moveUp shift it through
 * empty or cleared cells. placePiece settles the piece, and the specials 56 to 61 mark cells
 * cleared at once. findMatch finds an eight-connected group of one colour holding two or more
 * marked tiles, clearMarks writes -2 into its cells, and dropCells closes the gaps in each column.
 * dropPath and dropLen are shared scratch, so clearMarks and dropCells act on whatever the last
 * placePiece or findMatch call left there.
 */
public class PuzzleGame {
    public static final int BOARD_COLS = 6;
    public static final int BOARD_ROWS = 10;
    public static final int BOARD_SIZE = BOARD_COLS * BOARD_ROWS;

    /**
     * Indexed by setLevel's levelIndex, 0 to 11, so both tables need 12 entries.
     */
    private static final int[] levelDelays = {500, 450, 450, 350, 350, 300, 300, 250, 250, 200, 150, 100};
    private static final int[] levelThresholds = {45000, 43000, 40000, 37000, 35000, 33000, 30000, 27000, 25000, 23000, 22000, 45000};
    /**
     * Only indexes 0 to 6 exist; setLevel uses 7 colours for any higher index.
     */
    private static final int[] levelRanges = {5, 5, 5, 6, 6, 6, 7};

    public static int level;
    public static int threshold;
    public static int score;
    public static int delay;
    /**
     * Number of colours random pieces draw from, 0 to range - 1. With range at most 7 colour 7 is
     * never drawn, which keeps plain tiles apart from the special values 56 and up.
     */
    public static int range;
    public static int targetLines;
    /**
     * Count of groups scored by findMatch since startGame.
     */
    public static int line;
    /**
     * Cells 0 to 59 hold rows 0 to 9 at index y * 6 + x, with row 0 the floor that dropCells packs
     * tiles toward; 60 to 65 form row 10, where each piece starts. -1 is empty and values below -1
     * are cleared cells waiting for dropCells. A tile stores its colour from bit 3 up, with bit 0
     * set when it is marked, and colour 7 (56 to 63) holds the specials.
     */
    public static int[] board = new int[BOARD_SIZE + 6];
    /**
     * Cells recorded by the last placePiece or findMatch, as triples (index, x, y); 180 ints hold
     * one triple for each of the 60 cells.
     */
    public static int[] dropPath = new int[180];
    public static int curPiece;
    public static int cursorX;
    public static int cursorY;
    /**
     * Highest row placePiece has filled. Within this class only placePiece raises it and startGame
     * resets it to 0, so after dropCells it can sit above the real stack, which only makes
     * findMatch scan more rows.
     */
    public static int boardHeight;
    public static int nextPiece;
    /**
     * How many 59s setNextObstacle has drawn since it last reset this.
     */
    public static int peak;
    /**
     * Number of tick calls since startGame, driving the every-third and every-thirteenth
     * schedules.
     */
    public static int count;
    /**
     * Ints in use in dropPath, always a multiple of 3.
     */
    public static int dropLen;
    /**
     * -1 after startGame; placePiece stores a random piece here when 56 (marked) or 57 (unmarked)
     * lands.
     */
    public static int pendingPiece;
    /**
     * Set when tick draws an obstacle by chance; the next count divisible by 13 then clears it
     * instead of forcing another obstacle.
     */
    public static boolean nextIsPeak;
    /**
     * Set when tick draws a marked piece by chance; the next count divisible by 3 then clears it
     * instead of forcing another one.
     */
    public static boolean peakReady;
    /**
     * Per-cell visited flags for findMatch, rebuilt on each call.
     */
    private static boolean[] visitPos = new boolean[BOARD_COLS * BOARD_ROWS];
    /**
     * Stack of 4-int frames for the flood fill; each cell is pushed at most once, so 240 ints hold
     * the 60 frames that can occur.
     */
    private static int[] visitStack = new int[240];
    /**
     * Indexes of 60 tiles taken into the current group.
     */
    private static int[] visitTargets = new int[60];
    private static int visitStackDepth;
    private static int visitTargetCount;

    /**
     * Resets all game state for a new run at level initialLine, which must be 1 or more because of
     * setLevel.
     */
    public static void startGame(int initialLine) {
        level = initialLine;
        setLevel(initialLine);
        line = 0;
        score = 0;
        // Empties all 66 cells, the spawn row included.
        for (int i = BOARD_SIZE + 5; i >= 0; i--) {
            board[i] = -1;
        }
        dropLen = 0;
        count = 0;
        peak = 0;
        boardHeight = 0;
        pendingPiece = -1;
        peakReady = false;
        nextIsPeak = false;
        // The first tick moves a stale nextPiece into curPiece and draws a new one; the second
        // replaces that, so both are fresh and count ends at 2.
        tick();
        tick();

    }

    /**
     * The index is initialLine - 1, capped at 11. For example, 3 gives targetLines 30, delay
     * 450, threshold 40000 and range 5, while 15 gives delay 100, threshold 45000 and range 7. An
     * initialLine of 0 or less would index -1 and throw.
     */
    public static void setLevel(int initialLine) {
        targetLines = initialLine * 10;
        int levelIndex = initialLine >= 12 ? 11 : initialLine - 1;
        delay = levelDelays[levelIndex];
        threshold = levelThresholds[levelIndex];
        // levelRanges stops at index 6, so this guard keeps indexes 7 to 11 from reading past it.
        if (levelIndex > 6) {
            range = 7;
        } else {
            range = levelRanges[levelIndex];
        }
    }

    /**
     * Promotes nextPiece to curPiece at a random column in row 10 and draws the following piece.
     * Every third call forces a marked piece (or 56, one time in five), and every thirteenth
     * forces an obstacle. Where a chance draw has already produced that kind of piece since the
     * last forced one, the flag is cleared and drawing carries on.
     */
    public static void tick() {
        count++;
        curPiece = nextPiece;
        cursorX = ResourceUtil.randomInt(BOARD_COLS);
        cursorY = 10;
        // When count is a multiple of both 3 and 13, say 39, this branch returns first unless
        // peakReady was set, so the obstacle check below is reached only then.
        if (count % 3 == 0) {
            if (peakReady) {
                // A marked piece already came by chance, so this forced one is skipped.
                peakReady = false;
            } else if (ResourceUtil.randomInt(5) == 3) {
                nextPiece = 56;
                return;
            } else {
                // Colour in bits 3 and up, low bit 1 for a marked tile.
                nextPiece = ResourceUtil.randomInt(range) << 3 | 1;
                return;
            }
        }

        if (count % 13 == 0) {
            if (nextIsPeak) {
                nextIsPeak = false;
            } else {
                setNextObstacle();
                return;
            }
        }

        // Values 17 and 18 out of 0 to 18 give two chances in 19 of a marked piece, which is 56
        // one time in seven.
        if (ResourceUtil.randomInt(19) >= 17) {
            peakReady = true;
            if (ResourceUtil.randomInt(7) == 5) {
                nextPiece = 56;
            } else {
                nextPiece = ResourceUtil.randomInt(range) << 3 | 1;
            }
        } else if (ResourceUtil.randomInt(26) == 25) {
            nextIsPeak = true;
            setNextObstacle();
        } else {
            // Low bit 0: an unmarked tile, the usual draw.
            nextPiece = ResourceUtil.randomInt(range) << 3;
        }
    }

    /**
     * Picks 57, 58, 59, 60 or 61 with equal odds, except that a 59 drawn when peak is already 3
     * becomes 58.
     */
    private static void setNextObstacle() {
        switch (ResourceUtil.randomInt(5)) {
            case 0:
                nextPiece = 57;
                return;
            case 1:
                nextPiece = 61;
                return;
            case 2:
                nextPiece = 60;
                return;
            case 3:
                nextPiece = 59;
                // When this makes peak 4, control falls into case 4, so the piece becomes 58 and
                // peak restarts at 0.
                if (++peak <= 3) {
                    return;
                }
            case 4:
                nextPiece = 58;
                peak = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Shifts the cursor one column left unless that would leave the board or enter a cell holding
     * a tile. Negative cells, empty or cleared, count as free, and in row 10 the check reads the
     * extra cells 60 to 65.
     */
    public static void moveLeft() {
        int tx = cursorX - 1;
        if (tx < 0 || board[tx + (cursorY * BOARD_COLS)] >= 0) {
            return;
        }
        cursorX = tx;
    }

    /**
     * Mirror of moveLeft for the right edge, column 5.
     */
    public static void moveRight() {
        int tx = cursorX + 1;
        if (tx >= BOARD_COLS || board[tx + (cursorY * BOARD_COLS)] >= 0) {
            return;
        }
        cursorX = tx;
    }

    /**
     * Returns false and leaves cursorY unchanged at row 0 or when the next cell holds a tile, so
     * false means the piece can go no further.
     */
    public static boolean moveUp() {
        int ty = cursorY - 1;
        // The ty < 0 test runs first, so a piece on row 0 never indexes below the array.
        if (ty < 0 || board[cursorX + (ty * BOARD_COLS)] >= 0) {
            return false;
        }
        cursorY = ty;
        return true;
    }

    /**
     * Settles curPiece at (cursorX, cursorY) and returns its points, or -1 while the piece is
     * still in the spawn row. It resets dropLen, and the specials record the cells they clear in
     * dropPath, writing values below -1 for dropCells.
     */
    public static int placePiece() {
        int ty = cursorY;
        if (ty >= 10) {
            return -1;
        }
        int tx = cursorX;
        int pos = (ty * BOARD_COLS) + tx;
        int check = curPiece;
        int points = 0;
        // Cleared so that clearMarks and dropCells see only what this placement records; a plain
        // tile records nothing and leaves dropCells with no work.
        dropLen = 0;
        // Colour 7 covers the specials 56 to 63; any other value is a plain tile and simply lands.
        if (check >> 3 != 7) {
            board[pos] = curPiece;
            // boardHeight tracks the highest row ever filled, which bounds findMatch's scan.
            if (ty > boardHeight) {
                boardHeight = ty;
            }
        } else {
            // The low three bits select the special: 0 is 56, 1 is 57, and so on up to 5 for 61.
            // 62 and 63 match no case, place nothing and score 0.
            switch (check & 7) {
                case 0:
                    dropPath[dropLen] = pos;
                    dropPath[dropLen + 1] = tx;
                    dropPath[dropLen + 2] = ty;
                    dropLen += 3;
                    // 56 clears its own cell and queues a marked piece in pendingPiece; 57 below
                    // queues an unmarked one.
                    board[pos] = -11;
                    // -11 is below -1, so dropCells collapses this cell like any other cleared
                    // one.
                    points = 123;
                    pendingPiece = (ResourceUtil.randomInt(range) << 3) | 1;
                    if (ty > boardHeight) {
                        boardHeight = ty;
                        break;
                    }
                    break;
                case 1:
                    dropPath[dropLen] = pos;
                    dropPath[dropLen + 1] = tx;
                    dropPath[dropLen + 2] = ty;
                    dropLen += 3;
                    // -12 likewise marks the cell cleared for dropCells.
                    board[pos] = -12;
                    points = 234;
                    pendingPiece = ResourceUtil.randomInt(range) << 3;
                    if (ty > boardHeight) {
                        boardHeight = ty;
                        break;
                    }
                    break;
                case 2:
                case 3:
                    // Claims the neighbouring tiles of the opposite kind
                    int opposite = curPiece == 58 ? 59 : 58;
                    // Seven neighbours are tried, each worth 1024 if it holds the opposite value:
                    // the three to the left, the three to the right and the one at ty - 1, with
                    // (tx, ty + 1) not among them. For example, a 58 beside two 59s scores 2048
                    // here and 2117 after the bonus below.
                    points = claimTile(tx - 1, ty + 1, pos - 1 + BOARD_COLS, opposite) + claimTile(tx - 1, ty, pos - 1, opposite) + claimTile(tx - 1, ty - 1, pos - 1 - BOARD_COLS, opposite) + claimTile(tx, ty - 1, pos - BOARD_COLS, opposite) + claimTile(tx + 1, ty + 1, pos + 1 + BOARD_COLS, opposite) + claimTile(tx + 1, ty, pos + 1, opposite) + claimTile(tx + 1, ty - 1, pos + 1 - BOARD_COLS, opposite);
                    // A 59 that claims nothing lands as an ordinary cell, while a 58 is used up
                    // either way.
                    if (points == 0 && curPiece == 59) {
                        board[pos] = curPiece;
                        if (ty > boardHeight) {
                            boardHeight = ty;
                        }
                        break;
                    } else {
                        // The piece's own cell is cleared too, so even a 58 that claims nothing
                        // earns 69.
                        points += 69;
                        recordDrop(tx, ty, pos, -2);
                        break;
                    }
                case 4:
                    // 60 lands as a tile; findMatch later lets it join a group of any colour.
                    board[pos] = curPiece;
                    if (ty > boardHeight) {
                        boardHeight = ty;
                        break;
                    }
                    break;
                case 5:
                    // 61 clears its whole 3 by 3 block, tagging each neighbour -3 to -10 going
                    // round from the cell at ty - 1, then its own cell -2. recordDrop skips cells
                    // off the board, and empty cells are marked too.
                    recordDrop(tx, ty - 1, pos - BOARD_COLS, -3);
                    recordDrop(tx - 1, ty - 1, (pos - 1) - BOARD_COLS, -4);
                    recordDrop(tx - 1, ty, pos - 1, -5);
                    recordDrop(tx - 1, ty + 1, (pos - 1) + BOARD_COLS, -6);
                    recordDrop(tx, ty + 1, pos + BOARD_COLS, -7);
                    recordDrop(tx + 1, ty + 1, (pos + 1) + BOARD_COLS, -8);
                    recordDrop(tx + 1, ty, pos + 1, -9);
                    recordDrop(tx + 1, ty - 1, (pos + 1) - BOARD_COLS, -10);
                    recordDrop(tx, ty, pos, -2);
                    // Returns directly, so boardHeight is not raised for this piece.
                    return 567;
            }
        }
        return points;
    }

    /**
     * Clears one cell if it holds exactly tile, recording it in dropPath and returning 1024;
     * otherwise it returns 0. The bounds tests run before board[pos] is read, so a neighbour
     * computed off the grid, such as pos - 1 at column 0 wrapping into the row below, is never
     * touched.
     */
    public static int claimTile(int tx, int ty, int pos, int tile) {
        if (tx < 0 || tx >= BOARD_COLS || ty < 0 || ty >= 10 || board[pos] != tile) {
            return 0;
        }
        dropPath[dropLen] = pos;
        dropPath[dropLen + 1] = tx;
        dropPath[dropLen + 2] = ty;
        dropLen += 3;
        board[pos] = -2;
        return 1024;
    }

    /**
     * Unlike claimTile, this overwrites the cell whatever it holds, empty cells included.
     * Out-of-bounds coordinates are skipped.
     */
    private static void recordDrop(int tx, int ty, int pos, int value) {
        // Same bounds test as claimTile, keeping wrapped positions out of neighbouring rows.
        if (tx >= 0 && tx < BOARD_COLS && ty >= 0 && ty < 10) {
            dropPath[dropLen] = pos;
            dropPath[dropLen + 1] = tx;
            dropPath[dropLen + 2] = ty;
            dropLen += 3;
            board[pos] = value;
        }
    }

    /**
     * Returns the score of the first qualifying group, found scanning down from row boardHeight
     * and from column 5, or 0 with dropLen reset when there is none. It only reads board; on
     * success the group's cells are left in dropPath for clearMarks.
     */
    public static int findMatch() {
        /**
         * Flood-fills groups of one colour and scores the first group
         * holding at least two marked tiles
         */
        int edgeHeight = 6 * (boardHeight + 1);
        // edgeHeight is first the index just past row boardHeight; cells above it hold nothing, so
        // they start visited and are never entered.
        for (int i = BOARD_SIZE - 1; i >= edgeHeight; i--) {
            visitPos[i] = true;
        }
        // Below it, empty and cleared (negative) cells start visited, leaving only tiles to be
        // found.
        for (int i = edgeHeight - 1; i >= 0; i--) {
            visitPos[i] = board[i] < 0;
        }

        // edgeHeight is decremented once per cell, so inside the loop it equals ty * 6 + tx.
        for (int ty = boardHeight; ty >= 0; ty--) {
            for (int tx = 5; tx >= 0; tx--) {
                edgeHeight--;
                if (!visitPos[edgeHeight]) {
                    visitPos[edgeHeight] = true;
                    int check = board[edgeHeight];
                    int color = check >> 3;
                    // Colour 7 covers 56 to 63, so specials such as 60 never start a group, though
                    // 60 can join one.
                    if (color != 7) {
                        int markedCount;
                        int plainCount;
                        // markedCount counts marked tiles and plainCount unmarked ones, both seeded
                        // with the start tile.
                        if ((check & 1) != 0) {
                            markedCount = 1;
                            plainCount = 0;
                        } else {
                            markedCount = 0;
                            plainCount = 1;
                        }
                        // visitStack holds frames of four ints: column, row, next direction to try
                        // and cell index. A frame starts at direction 8 and tries 8 down to 1
                        // before it is popped.
                        visitTargetCount = 0;
                        visitStackDepth = 0;
                        visitStack[0] = tx;
                        int stx = tx;
                        visitStack[1] = ty;
                        int sty = ty;
                        visitStack[2] = 8;
                        visitStack[3] = edgeHeight;
                        int cur = edgeHeight;
                        int dir = 8;
                        // dropPath restarts with the seed cell for every new group, so it ends
                        // holding only the group returned.
                        dropPath[0] = edgeHeight;
                        dropPath[1] = tx;
                        dropPath[2] = ty;
                        dropLen = 3;
                        while (true) {
                            int dr;
                            // dir 0 means this frame has tried all eight neighbours and is popped.
                            if (dir != 0) {
                                int pos;
                                dr = dir;
                                dir = dr - 1;
                                // A direction off the board falls through to the next case
                                switch (dr) {
                                    // 1 is ty + 1, 2 is ty - 1, 3 is tx + 1, 4 is tx - 1, and 5 to
                                    // 8 are the diagonals, so groups are eight-connected. The row
                                    // tests use boardHeight because every row above it was marked
                                    // visited.
                                    case 1:
                                        if (sty < boardHeight) {
                                            pos = cur + BOARD_COLS;
                                            if (!visitPos[pos]) {
                                                int tile = board[pos];
                                                // 60 matches any colour; any other tile's colour
                                                // must equal the seed's. Marking the cell visited
                                                // before the push keeps each cell to one frame.
                                                if ((tile == 60 || (tile >> 3) == color)) {
                                                    visitPos[pos] = true;
                                                    // 60 cells are listed separately so they can be
                                                    // released if the group fails.
                                                    if (tile == 60) {
                                                        visitTargets[visitTargetCount++] = pos;
                                                    } else if ((tile & 1) != 0) {
                                                        markedCount++;
                                                    } else {
                                                        plainCount++;
                                                    }
                                                    // Saves the current frame's remaining directions,
                                                    // then pushes the neighbour as a new frame and moves
                                                    // to it, depth first.
                                                    visitStack[visitStackDepth + 2] = dir;
                                                    dir = 8;
                                                    visitStackDepth += 4;
                                                    visitStack[visitStackDepth] = stx;
                                                    visitStack[visitStackDepth + 1] = sty + 1;
                                                    visitStack[visitStackDepth + 2] = 8;
                                                    visitStack[visitStackDepth + 3] = pos;
                                                    cur = pos;
                                                    dropPath[dropLen] = pos;
                                                    dropPath[dropLen + 1] = stx;
                                                    dropPath[dropLen + 2] = sty + 1;
                                                    dropLen += 3;
                                                    sty++;
                                                }
                                            }
                                            break;
                                        }
                                    // When reached by fall-through, this retries a direction the
                                    // frame has already tried; that cell is visited by now or
                                    // still fails the match, so nothing changes.
                                    case 2:
                                        if (sty > 0) {
                                            pos = cur - BOARD_COLS;
                                            if (!visitPos[pos]) {
                                                int tile = board[pos];
                                                if ((tile == 60 || (tile >> 3) == color)) {
                                                    visitPos[pos] = true;
                                                    if (tile == 60) {
                                                        visitTargets[visitTargetCount++] = pos;
                                                    } else if ((tile & 1) != 0) {
                                                        markedCount++;
                                                    } else {
                                                        plainCount++;
                                                    }
                                                    visitStack[visitStackDepth + 2] = dir;
                                                    dir = 8;
                                                    visitStackDepth += 4;
                                                    visitStack[visitStackDepth] = stx;
                                                    visitStack[visitStackDepth + 1] = sty - 1;
                                                    visitStack[visitStackDepth + 2] = 8;
                                                    visitStack[visitStackDepth + 3] = pos;
                                                    cur = pos;
                                                    dropPath[dropLen] = pos;
                                                    dropPath[dropLen + 1] = stx;
                                                    dropPath[dropLen + 2] = sty - 1;
                                                    dropLen += 3;
                                                    sty--;
                                                }
                                            }
                                            break;
                                        }
                                    case 3:
                                        if (stx < 5) {
                                            pos = cur + 1;
                                            if (!visitPos[pos]) {
                                                int tile = board[pos];
                                                if ((tile == 60 || (tile >> 3) == color)) {
                                                    visitPos[pos] = true;
                                                    if (tile == 60) {
                                                        visitTargets[visitTargetCount++] = pos;
                                                    } else if ((tile & 1) != 0) {
                                                        markedCount++;
                                                    } else {
                                                        plainCount++;
                                                    }
                                                    visitStack[visitStackDepth + 2] = dir;
                                                    dir = 8;
                                                    visitStackDepth += 4;
                                                    visitStack[visitStackDepth] = stx + 1;
                                                    visitStack[visitStackDepth + 1] = sty;
                                                    visitStack[visitStackDepth + 2] = 8;
                                                    visitStack[visitStackDepth + 3] = pos;
                                                    cur = pos;
                                                    dropPath[dropLen] = pos;
                                                    dropPath[dropLen + 1] = stx + 1;
                                                    dropPath[dropLen + 2] = sty;
                                                    dropLen += 3;
                                                    stx++;
                                                }
                                            }
                                            break;
                                        }
                                    case 4:
                                        if (stx > 0) {
                                            pos = cur - 1;
                                            if (!visitPos[pos]) {
                                                int tile = board[pos];
                                                if ((tile == 60 || (tile >> 3) == color)) {
                                                    visitPos[pos] = true;
                                                    if (tile == 60) {
                                                        visitTargets[visitTargetCount++] = pos;
                                                    } else if ((tile & 1) != 0) {
                                                        markedCount++;
                                                    } else {
                                                        plainCount++;
                                                    }
                                                    visitStack[visitStackDepth + 2] = dir;
                                                    dir = 8;
                                                    visitStackDepth += 4;
                                                    visitStack[visitStackDepth] = stx - 1;
                                                    visitStack[visitStackDepth + 1] = sty;
                                                    visitStack[visitStackDepth + 2] = 8;
                                                    visitStack[visitStackDepth + 3] = pos;
                                                    cur = pos;
                                                    dropPath[dropLen] = pos;
                                                    dropPath[dropLen + 1] = stx - 1;
                                                    dropPath[dropLen + 2] = sty;
                                                    dropLen += 3;
                                                    stx--;
                                                }
                                            }
                                            break;
                                        }
                                    case 5:
                                        if (stx < 5 && sty < boardHeight) {
                                            pos = cur + 1 + BOARD_COLS;
                                            if (!visitPos[pos]) {
                                                int tile = board[pos];
                                                if ((tile == 60 || (tile >> 3) == color)) {
                                                    visitPos[pos] = true;
                                                    if (tile == 60) {
                                                        visitTargets[visitTargetCount++] = pos;
                                                    } else if ((tile & 1) != 0) {
                                                        markedCount++;
                                                    } else {
                                                        plainCount++;
                                                    }
                                                    visitStack[visitStackDepth + 2] = dir;
                                                    dir = 8;
                                                    visitStackDepth += 4;
                                                    visitStack[visitStackDepth] = stx + 1;
                                                    visitStack[visitStackDepth + 1] = sty + 1;
                                                    visitStack[visitStackDepth + 2] = 8;
                                                    visitStack[visitStackDepth + 3] = pos;
                                                    cur = pos;
                                                    dropPath[dropLen] = pos;
                                                    dropPath[dropLen + 1] = stx + 1;
                                                    dropPath[dropLen + 2] = sty + 1;
                                                    dropLen += 3;
                                                    stx++;
                                                    sty++;
                                                }
                                            }
                                            break;
                                        }
                                    case 6:
                                        if (stx > 0 && sty > 0) {
                                            pos = (cur - 1) - BOARD_COLS;
                                            if (!visitPos[pos]) {
                                                int tile = board[pos];
                                                if ((tile == 60 || (tile >> 3) == color)) {
                                                    visitPos[pos] = true;
                                                    if (tile == 60) {
                                                        visitTargets[visitTargetCount++] = pos;
                                                    } else if ((tile & 1) != 0) {
                                                        markedCount++;
                                                    } else {
                                                        plainCount++;
                                                    }
                                                    visitStack[visitStackDepth + 2] = dir;
                                                    dir = 8;
                                                    visitStackDepth += 4;
                                                    visitStack[visitStackDepth] = stx - 1;
                                                    visitStack[visitStackDepth + 1] = sty - 1;
                                                    visitStack[visitStackDepth + 2] = 8;
                                                    visitStack[visitStackDepth + 3] = pos;
                                                    cur = pos;
                                                    dropPath[dropLen] = pos;
                                                    dropPath[dropLen + 1] = stx - 1;
                                                    dropPath[dropLen + 2] = sty - 1;
                                                    dropLen += 3;
                                                    stx--;
                                                    sty--;
                                                }
                                            }
                                            break;
                                        }
                                    case 7:
                                        if (stx < 5 && sty > 0) {
                                            pos = (cur + 1) - BOARD_COLS;
                                            if (!visitPos[pos]) {
                                                int tile = board[pos];
                                                if ((tile == 60 || (tile >> 3) == color)) {
                                                    visitPos[pos] = true;
                                                    if (tile == 60) {
                                                        visitTargets[visitTargetCount++] = pos;
                                                    } else if ((tile & 1) != 0) {
                                                        markedCount++;
                                                    } else {
                                                        plainCount++;
                                                    }
                                                    visitStack[visitStackDepth + 2] = dir;
                                                    dir = 8;
                                                    visitStackDepth += 4;
                                                    visitStack[visitStackDepth] = stx + 1;
                                                    visitStack[visitStackDepth + 1] = sty - 1;
                                                    visitStack[visitStackDepth + 2] = 8;
                                                    visitStack[visitStackDepth + 3] = pos;
                                                    cur = pos;
                                                    dropPath[dropLen] = pos;
                                                    dropPath[dropLen + 1] = stx + 1;
                                                    dropPath[dropLen + 2] = sty - 1;
                                                    dropLen += 3;
                                                    stx++;
                                                    sty--;
                                                }
                                            }
                                            break;
                                        }
                                    case 8:
                                        if (stx > 0 && sty < boardHeight) {
                                            pos = (cur - 1) + BOARD_COLS;
                                            if (!visitPos[pos]) {
                                                int tile = board[pos];
                                                if ((tile == 60 || (tile >> 3) == color)) {
                                                    visitPos[pos] = true;
                                                    if (tile == 60) {
                                                        visitTargets[visitTargetCount++] = pos;
                                                    } else if ((tile & 1) != 0) {
                                                        markedCount++;
                                                    } else {
                                                        plainCount++;
                                                    }
                                                    visitStack[visitStackDepth + 2] = dir;
                                                    dir = 8;
                                                    visitStackDepth += 4;
                                                    visitStack[visitStackDepth] = stx - 1;
                                                    visitStack[visitStackDepth + 1] = sty + 1;
                                                    visitStack[visitStackDepth + 2] = 8;
                                                    visitStack[visitStackDepth + 3] = pos;
                                                    cur = pos;
                                                    dropPath[dropLen] = pos;
                                                    dropPath[dropLen + 1] = stx - 1;
                                                    dropPath[dropLen + 2] = sty + 1;
                                                    dropLen += 3;
                                                    stx--;
                                                    sty++;
                                                }
                                            }
                                        }
                                        break;
                                }
                            } else {
                                // Pop: step back to the parent frame, whose saved direction
                                // resumes its scan.
                                visitStackDepth -= 4;
                                if (visitStackDepth < 0) {
                                    // The group is complete; two marked tiles are enough, and
                                    // plain tiles and 60s only add points.
                                    if (markedCount >= 2) {
                                        line++;
                                        // For example, 2 marked, 3 plain and one 60 give 108 + 69
                                        // + 256 = 433.
                                        return (markedCount * 54) + (plainCount * 23) + (visitTargetCount * 256);
                                    }
                                    // A failed group releases its 60 cells so that a group of
                                    // another colour can still use them; its coloured cells stay
                                    // visited and are not seeded again.
                                    while (--visitTargetCount >= 0) {
                                        visitPos[visitTargets[visitTargetCount]] = false;
                                    }
                                    break;
                                }
                                stx = visitStack[visitStackDepth];
                                sty = visitStack[visitStackDepth + 1];
                                dir = visitStack[visitStackDepth + 2];
                                cur = visitStack[visitStackDepth + 3];
                            }
                        }
                    }
                }
            }
        }
        // No group qualified, so nothing is left for clearMarks or dropCells.
        dropLen = 0;
        return 0;
    }

    /**
     * Writes -2 into each cell index recorded in dropPath, stepping by 3 over the (index, x, y)
     * triples. After findMatch this turns the matched group into cleared cells for dropCells; tags
     * -3 to -12 written by placePiece also become -2. With dropLen 0 the loop does nothing.
     */
    public static void clearMarks() {
        for (int i = dropLen - 3; i >= 0; i -= 3) {
            board[dropPath[i]] = -2;
        }
    }

    /**
     * Works column by column from 5 down to 0, scanning each from row 9 downward. At the topmost
     * cleared cell it finds how far the run of cleared cells reaches below, shifts everything
     * above the run down over it, empties the vacated top and resumes the scan under the run.
     */
    public static void dropCells() {
        // Collapses the cleared cells (values below -1) of each column
        if (dropLen == 0) {
            return;
        }
        int i = 5;
        while (i >= 0) {
            // ti starts at row 9 of column i.
            int ti = i + BOARD_SIZE - BOARD_COLS;
            column:
            while (true) {
                // Values below -1 are cleared cells; -1 and tiles go to the else branch, which
                // steps down a row.
                if (board[ti] < -1) {
                    int bi2 = ti + 6;
                    int bi = ti;
                    found:
                    {
                        // Walks down from the run's top while the cells stay cleared. On finding a
                        // kept cell it sets ti to the cell below that one for the resumed scan and
                        // leaves bi on the lowest cleared cell; if the run reaches row 0, ti
                        // becomes -1.
                        if (bi != i) {
                            do {
                                bi -= 6;
                                if (board[bi] >= -1) {
                                    ti = bi - 6;
                                    bi += 6;
                                    break found;
                                }
                            } while (bi != i);
                            ti = -1;
                        } else {
                            ti = -1;
                        }
                    }
                    // Copies each cell above the run down by the run's length, stopping once an
                    // empty cell (-1) has been copied. Example: rows A, -2, -2, B, C, empty become
                    // A, B, C, empty.
                    for (; bi2 < BOARD_SIZE && (board[bi] = board[bi2]) != -1; bi += 6, bi2 += 6) {
                    }
                    // No -1 was copied before bi2 passed row 9, so the top cell still left over is
                    // emptied here.
                    if (bi2 >= BOARD_SIZE) {
                        board[bi] = -1;
                    }
                    // Empties every cell above bi up to row 9, removing what the shift left
                    // behind; it stops on reaching the extra row at index 60 or more while that
                    // cell reads -1.
                    while (true) {
                        bi += 6;
                        if (bi >= BOARD_SIZE && board[bi] == -1) {
                            // With ti below row 0 there is nothing under the run to scan, so the
                            // column is done; otherwise the scan of this column resumes at ti.
                            if (ti < i) {
                                break;
                            }
                            continue column;
                        }
                        board[bi] = -1;
                    }
                } else if (ti != i) {
                    ti -= 6;
                    continue;
                }
                i--;
                break;
            }
        }
    }

    /**
     * Returns true if any cell of row 10, indexes 60 to 65 just past the 60 board cells, holds a
     * tile.
     */
    public static boolean hasOverflow() {
        for (int i = 65; i >= 60; i--) {
            if (board[i] >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 10000 when row 0 (indexes 0 to 5) holds no tile, only empty or cleared cells, and 0
     * otherwise.
     */
    public static int floorClearBonus() {
        for (int i = 5; i >= 0; i--) {
            if (board[i] >= 0) {
                return 0;
            }
        }
        return 10000;
    }
}
