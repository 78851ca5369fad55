/**
 * Holds the falling-block game's state in static fields, together with the rules that change it.
 * Locked cells live in a 10-by-24 grid of tile indices, where a negative value is empty. The
 * active piece is a 4x4 block of the cells table, chosen by packed shape and rotation bits and
 * placed at pieceX, pieceY. Moves and rotations test canPlace before committing. A piece that can
 * no longer drop is written in by lockPiece, scanFullRows records and scores full rows, and
 * removeFullRows must follow to collapse them. init empties the grid and deals the first two
 * pieces.
 */
public class Board {
    /**
     * A piece value of shape*64 + rotation*16 is the index of its 4x4 block here, stored row by
     * row with each later row one board row lower; a negative entry is an empty cell, any other
     * value is a tile index.
     */
    public static final int[] cells = new int[448];
    /**
     * Four entries per shape and rotation, found at nextPiece >> 2: the column and row offset of
     * the piece inside its 4x4 block, then its width and height.
     */
    public static final int[] pieceShapes = new int[112];

    /**
     * Milliseconds between automatic drops per tier; setLevel maps level 1 to tier 0 and every
     * level from 12 on to the last tier.
     */
    private static final int[] stepDelays = { 500, 500, 450, 450, 400, 400, 350, 300, 250, 200, 150, 100 };
    private static final int[] lineScores = { 0, 123, 246, 456, 1024 };
    private static final int[] levelTargets = { 80000, 70000, 60000, 60000, 55000, 55000, 50000, 50000, 45000, 45000, 40000, 60000 };

    public static int level;
    public static int score;
    public static int linesCleared;
    public static int currentStepDelay;
    public static int lineGoal;
    public static int timeLimit;
    // 10 cells per row, row 0 at the bottom
    public static int[] grid = new int[240];
    public static int currentPiece;
    public static int pieceX;
    public static int pieceY;
    public static int highestRow;
    public static int nextPiece;
    public static int repeatCount;
    /**
     * Sideways step deferred by moveLeft or moveRight: -1 left, 1 right, 0 none; the game screen
     * replays it with nudgeLeft or nudgeRight just before the next drop.
     */
    public static int moveResult;
    public static int[] fullRows = new int[4];
    public static int fullRowCount;
    public static int lastFullRow;

    public static void init(int startLevel) {
        level = startLevel;
        setLevel(startLevel);
        linesCleared = 0;
        score = 0;
        for (int idx = 239; idx >= 0; idx--) {
            grid[idx] = -1;
        }
        moveResult = 0;
        lastFullRow = 0;
        highestRow = 0;
        repeatCount = 0;
        spawnPiece();
        spawnPiece();
    }

    /**
     * Expects lvl of at least 1. Example: lvl 5 gives tier 4, a 400 ms drop delay, a time limit of
     * 55000 and a goal of 50 total lines.
     */
    public static void setLevel(int lvl) {
        lineGoal = lvl * 10;
        int tier = lvl >= 12 ? 11 : lvl - 1;
        currentStepDelay = stepDelays[tier];
        timeLimit = levelTargets[tier];
    }

    public static void spawnPiece() {
        currentPiece = nextPiece;
        pieceX = 3;
        pieceY = 23;
        int shape = ResourceUtil.randomInt(7);
        int prevShape = nextPiece >> 6;
        // repeatCount counts consecutive previews whose shape matched the one just promoted; at
        // the fourth match the shape is redrawn until it differs, so one shape appears at most
        // four times running.
        if (shape != prevShape) {
            repeatCount = 0;
        } else {
            repeatCount++;
            if (repeatCount == 4) {
                while ((shape = ResourceUtil.randomInt(7)) == prevShape) {
                }
                repeatCount = 0;
            }
        }
        // shape in bits 6-8, rotation in bits 4-5
        nextPiece = (shape << 6) | (ResourceUtil.randomInt(4) << 4);
    }

    /**
     * Adding 16 and masking with 0x30 wraps rotation 3 back to 0 while 0x1C0 keeps the shape, e.g.
     * 0x70 becomes 0x40; a turn that does not fit is simply dropped.
     */
    public static void rotateCw() {
        int rot = currentPiece;
        int next = (rot & 0x1C0) | ((rot + 16) & 0x30);
        if (canPlace(pieceX, pieceY, next)) {
            currentPiece = next;
        }
    }

    public static void rotateCcw() {
        int rot = currentPiece;
        int next = (rot & 0x1C0) | ((rot - 16) & 0x30);
        if (canPlace(pieceX, pieceY, next)) {
            currentPiece = next;
        }
    }

    public static void moveLeft() {
        int nx = pieceX - 1;
        int y = pieceY;
        int rot = currentPiece;
        moveResult = 0;
        if (canPlace(nx, y, rot)) {
            // The piece is drawn gliding down from the row above, so a step that fits here but
            // would hit cells one row up is stored in moveResult instead of made. Row 23 is the
            // grid's top row, so it has no row above to test.
            if (y != 23 && !canPlace(nx, y + 1, rot)) {
                moveResult = -1;
            } else {
                pieceX = nx;
            }
        }
    }

    public static void moveRight() {
        int nx = pieceX + 1;
        int y = pieceY;
        int rot = currentPiece;
        moveResult = 0;
        if (canPlace(nx, y, rot)) {
            if (y != 23 && !canPlace(nx, y + 1, rot)) {
                moveResult = 1;
            } else {
                pieceX = nx;
            }
        }
    }

    public static void nudgeLeft() {
        int nx = pieceX - 1;
        if (canPlace(nx, pieceY, currentPiece)) {
            pieceX = nx;
        }
    }

    public static void nudgeRight() {
        int nx = pieceX + 1;
        if (canPlace(nx, pieceY, currentPiece)) {
            pieceX = nx;
        }
    }

    public static boolean moveDown() {
        int ny = pieceY - 1;
        if (canPlace(pieceX, ny, currentPiece)) {
            pieceY = ny;
            return true;
        }
        return false;
    }

    /**
     * Walks the block with its top row at y and left column at x, each block row one grid row
     * lower. Empty block cells may hang past the walls or below row 0; a filled cell fails on a
     * negative row, a column outside 0-9, or an occupied grid cell.
     */
    private static boolean canPlace(int x, int y, int rot) {
        int idx = y * 10 + x;
        int cell = rot;
        int rows = 4;
        while (rows != 0) {
            int cols;
            if (y < 0) {
                cols = 4;
                while (cols != 0) {
                    if (cells[cell] >= 0) {
                        return false;
                    }
                    cols--;
                    cell++;
                }
            } else {
                cols = 4;
                while (cols != 0) {
                    if (cells[cell] >= 0) {
                        if (x < 0 || x > 9) {
                            return false;
                        }
                        if (grid[idx] >= 0) {
                            return false;
                        }
                    }
                    cols--;
                    idx++;
                    cell++;
                    x++;
                }
                x -= 4;
            }
            rows--;
            idx -= 14;
            y--;
        }
        return true;
    }

    public static void lockPiece() {
        int colOffset = 0;
        int width = 4;
        int col = pieceX;
        if (col < 0) {
            colOffset = -col;
            width -= colOffset;
            col = 0;
        } else if (col >= 7) {
            width -= col - 6;
        }
        int dst = col + pieceY * 10;
        int src = currentPiece + colOffset;
        // dst has advanced width cells, so 10 + width returns to the start column one row lower;
        // srcSkip skips block columns trimmed at the walls, which canPlace kept empty.
        int rowStep = 10 + width;
        int srcSkip = 4 - width;
        int rows = 4;
        while (rows != 0) {
            int cols = width;
            while (cols != 0) {
                int v;
                if ((v = cells[src++]) >= 0) {
                    grid[dst] = v;
                }
                cols--;
                dst++;
            }
            rows--;
            dst -= rowStep;
            src += srcSkip;
        }
        if (pieceY > highestRow) {
            highestRow = pieceY;
        }
    }

    /**
     * Scans rows from highestRow down to 0, testing each from both ends in five pairs. It keeps at
     * most four full rows, top first, adds them to linesCleared and returns their points; two full
     * rows give 246.
     */
    public static int scanFullRows() {
        int full = 0;
        int top = highestRow;
        for (int r = top, base = top * 10; r >= 0; base -= 10, r--) {
            int pairs = 5;
            int left = base;
            int right = base + 10 - 1;
            boolean bad = false;
            while (pairs != 0) {
                if (grid[left] < 0 || grid[right] < 0) {
                    bad = true;
                    break;
                }
                pairs--;
                left++;
                right--;
            }
            if (!bad) {
                fullRows[full++] = r;
                lastFullRow = r;
                if (full == 4) {
                    break;
                }
            }
        }
        fullRowCount = full;
        linesCleared += full;
        return lineScores[full];
    }

    /**
     * Runs of adjacent recorded rows are shifted in one copy, top run first, so moving one run
     * never disturbs a lower recorded row. Example: with highestRow 5 and row 3 full, rows 4-5 are
     * copied into rows 3-4, row 5 is emptied and highestRow becomes 4. A count of 0 changes
     * nothing.
     */
    public static void removeFullRows() {
        int count = fullRowCount;
        int idx = 0;
        int top = highestRow;
        while (idx < count) {
            top--;
            int row = fullRows[idx++];
            int shift = 10;
            while (idx < count && fullRows[idx] == row - 1) {
                top--;
                idx++;
                row--;
                shift += 10;
            }
            int dst = (top + 1) * 10;
            int src = row * 10;
            int from = src + shift;
            while (src != dst) {
                grid[src] = grid[from];
                src++;
                from++;
            }
            do {
                grid[dst++] = -1;
            } while (--shift != 0);
        }
        highestRow = top;
    }

    /**
     * Row 20 is the first row above the 20 drawn rows; a locked cell there ends the game.
     */
    public static boolean isTopRowBlocked() {
        for (int idx = 209; idx >= 200; idx--) {
            if (grid[idx] >= 0) {
                return true;
            }
        }
        return false;
    }

    public static int perfectClearBonus() {
        for (int idx = 9; idx >= 0; idx--) {
            if (grid[idx] >= 0) {
                return 0;
            }
        }
        return 10000;
    }
}
