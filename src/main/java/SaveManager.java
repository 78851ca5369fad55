/*
 * Keeps the language, sound and resume flags, four high-score tables and an optional paused
 * session in one record store, with every value packed into a single shared byte buffer. loadGame
 * must run first: it opens or creates the store, sorts each record by its length, copies its bytes
 * into static fields of the game classes and deletes it. saveGame writes a fresh set of records
 * and closes the store. If loadGame failed, recordStore is null and saveGame writes nothing.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Save/load for RMS persistence: language, settings, high
 * scores, and session state.
 */
public class SaveManager {
    /**
     * Set by loadGame and left open for saveGame; null after a failed load.
     */
    private static RecordStore recordStore;
    /**
     * Scratch buffer shared by the read and write helpers; it exists only while a load or save
     * runs.
     */
    private static byte[] recordBuffer;

    public static boolean loadGame() {
        try {
            // The true flag creates an empty store on first run, so the first load finds no
            // records.
            recordStore = RecordStore.openRecordStore("CreepIs", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            // Returns false with the store still open, so a later saveGame can still write the
            // first records.
            if (enumeration.numRecords() == 0) {
                return false;
            }
            // 273 bytes hold the longest record, a block-game session.
            recordBuffer = new byte[273];
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                // The record type is known only from its length: 3 bytes for settings and 80 for
                // the score tables. Any other length is a session, whose first byte selects the
                // layout.
                int len = recordStore.getRecord(recordId, recordBuffer, 0);
                if (len == 3) {
                    GameCanvas.language = recordBuffer[0];
                    GameCanvas.soundOn = recordBuffer[1] != 0;
                    GameCanvas.hasResume = recordBuffer[2] != 0;
                } else if (len == 80) {
                    readInts(GameCanvas.puzzleRecords, 0);
                    readInts(GameCanvas.timedPuzzleRecords, 20);
                    readInts(GameCanvas.blockRecords, 40);
                    readInts(GameCanvas.timedBlockRecords, 60);
                } else if ((GameCanvas.chosenType = recordBuffer[0]) < 2) {
                    int idx = 1;
                    // Each readInt24 takes 3 bytes, so the index moves by 3 after a 24-bit field
                    // and by 1 after a byte field, mirroring the save order exactly.
                    GameScreen2.timeLeft = readInt24(idx);
                    PuzzleGame.level = recordBuffer[idx += 3];
                    PuzzleGame.score = readInt24(++idx);
                    PuzzleGame.line = readInt24(idx += 3);
                    PuzzleGame.delay = readInt24(idx += 3);
                    PuzzleGame.range = recordBuffer[idx += 3];
                    PuzzleGame.targetLines = readInt24(++idx);
                    PuzzleGame.threshold = readInt24(idx += 3);
                    PuzzleGame.curPiece = recordBuffer[idx += 3];
                    PuzzleGame.cursorX = recordBuffer[++idx];
                    PuzzleGame.cursorY = recordBuffer[++idx];
                    PuzzleGame.boardHeight = recordBuffer[++idx];
                    PuzzleGame.nextPiece = recordBuffer[++idx];
                    PuzzleGame.peak = recordBuffer[++idx];
                    PuzzleGame.count = readInt24(++idx);
                    PuzzleGame.pendingPiece = recordBuffer[idx += 3];
                    PuzzleGame.nextIsPeak = recordBuffer[++idx] != 0;
                    PuzzleGame.peakReady = recordBuffer[++idx] != 0;
                    // The 66 board cells take bytes 33 to 98, ending the 99-byte record.
                    for (int i = 0; i < 66; i++) {
                        PuzzleGame.board[i] = recordBuffer[++idx];
                    }
                } else {
                    // Trace: timeLeft 1-3, bonusCounter 4, level 5, score 6-8, and so on up to
                    // lastFullRow 32. The 240 grid cells then fill bytes 33 to 272, which is why
                    // the buffer holds 273 bytes.
                    int col = 1;
                    GameScreen.timeLeft = readInt24(col);
                    GameScreen.bonusCounter = recordBuffer[col += 3];
                    Board.level = recordBuffer[++col];
                    Board.score = readInt24(++col);
                    Board.linesCleared = readInt24(col += 3);
                    Board.currentStepDelay = readInt24(col += 3);
                    Board.lineGoal = readInt24(col += 3);
                    Board.timeLimit = readInt24(col += 3);
                    Board.currentPiece = readInt24(col += 3);
                    Board.pieceX = recordBuffer[col += 3];
                    Board.pieceY = recordBuffer[++col];
                    Board.highestRow = recordBuffer[++col];
                    Board.nextPiece = readInt24(++col);
                    Board.repeatCount = recordBuffer[col += 3];
                    Board.moveResult = recordBuffer[++col];
                    Board.lastFullRow = recordBuffer[++col];
                    for (int i = 0; i < 240; i++) {
                        Board.grid[i] = recordBuffer[++col];
                    }
                }
                // Each record is removed once read, because saveGame only appends; without this,
                // every save would add another copy of each record.
                recordStore.deleteRecord(recordId);
            }
            recordBuffer = null;
            return true;
        }
        catch (Exception ex) {
            // Any failure while opening or reading disables saving for the rest of the run.
            recordStore = null;
            return false;
        }
    }

    public static void saveGame() {
        if (recordStore == null) {
            return;
        }
        try {
            int idx;
            // A fresh buffer is zero-filled, and each record is copied out by addRecord, so later
            // writes can reuse the same bytes.
            recordBuffer = new byte[273];
            recordBuffer[0] = (byte)GameCanvas.language;
            recordBuffer[1] = (byte)(GameCanvas.soundOn ? 1 : 0);
            recordBuffer[2] = (byte)(GameCanvas.hasResume ? 1 : 0);
            // The settings record must stay at exactly 3 bytes, since loadGame tells record types
            // apart by length.
            recordStore.addRecord(recordBuffer, 0, 3);
            writeInts(GameCanvas.puzzleRecords, 0);
            writeInts(GameCanvas.timedPuzzleRecords, 20);
            writeInts(GameCanvas.blockRecords, 40);
            writeInts(GameCanvas.timedBlockRecords, 60);
            // The four tables take 20 bytes each, at offsets 0, 20, 40 and 60, for 80 bytes in
            // total.
            recordStore.addRecord(recordBuffer, 0, 80);
            // A session record is written only when a resume is flagged, and that same flag is
            // restored from the settings record.
            if (GameCanvas.hasResume) {
                idx = 1;
                // Byte 0 is overwritten with the session tag, which loadGame reads back as
                // chosenType.
                if ((recordBuffer[0] = (byte)GameCanvas.chosenType) < 2) {
                    writeInt24(GameScreen2.timeLeft, idx);
                    recordBuffer[idx += 3] = (byte)PuzzleGame.level;
                    writeInt24(PuzzleGame.score, ++idx);
                    writeInt24(PuzzleGame.line, idx += 3);
                    writeInt24(PuzzleGame.delay, idx += 3);
                    recordBuffer[idx += 3] = (byte)PuzzleGame.range;
                    writeInt24(PuzzleGame.targetLines, ++idx);
                    writeInt24(PuzzleGame.threshold, idx += 3);
                    recordBuffer[idx += 3] = (byte)PuzzleGame.curPiece;
                    recordBuffer[++idx] = (byte)PuzzleGame.cursorX;
                    recordBuffer[++idx] = (byte)PuzzleGame.cursorY;
                    recordBuffer[++idx] = (byte)PuzzleGame.boardHeight;
                    recordBuffer[++idx] = (byte)PuzzleGame.nextPiece;
                    recordBuffer[++idx] = (byte)PuzzleGame.peak;
                    writeInt24(PuzzleGame.count, ++idx);
                    recordBuffer[idx += 3] = (byte)PuzzleGame.pendingPiece;
                    recordBuffer[++idx] = PuzzleGame.nextIsPeak ? (byte)1 : 0;
                    recordBuffer[++idx] = PuzzleGame.peakReady ? (byte)1 : 0;
                    for (int i = 0; i < 66; i++) {
                        recordBuffer[++idx] = (byte)PuzzleGame.board[i];
                    }
                    recordStore.addRecord(recordBuffer, 0, idx + 1);
                } else {
                    writeInt24(GameScreen.timeLeft, idx);
                    recordBuffer[idx += 3] = (byte)GameScreen.bonusCounter;
                    recordBuffer[++idx] = (byte)Board.level;
                    writeInt24(Board.score, ++idx);
                    writeInt24(Board.linesCleared, idx += 3);
                    writeInt24(Board.currentStepDelay, idx += 3);
                    writeInt24(Board.lineGoal, idx += 3);
                    writeInt24(Board.timeLimit, idx += 3);
                    writeInt24(Board.currentPiece, idx += 3);
                    recordBuffer[idx += 3] = (byte)Board.pieceX;
                    recordBuffer[++idx] = (byte)Board.pieceY;
                    recordBuffer[++idx] = (byte)Board.highestRow;
                    writeInt24(Board.nextPiece, ++idx);
                    recordBuffer[idx += 3] = (byte)Board.repeatCount;
                    recordBuffer[++idx] = (byte)Board.moveResult;
                    recordBuffer[++idx] = (byte)Board.lastFullRow;
                    for (int i = 0; i < 240; i++) {
                        recordBuffer[++idx] = (byte)Board.grid[i];
                    }
                }
                // The final index plus one is the record length: 99 for the puzzle layout and 273
                // for the block layout.
                recordStore.addRecord(recordBuffer, 0, idx + 1);
            }
            // Closing the store commits it. saveGame is meant to run once, after a successful
            // loadGame.
            recordStore.closeRecordStore();
            recordBuffer = null;
        }
        catch (Exception ex) {
            // Errors are silenced here. Records added before the failure stay in the store and are
            // read on the next load.
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each 4-byte group fills two entries: a signed byte at the even index and an unsigned 24-bit
     * value at the odd index, giving the 10 entries of a table from 5 groups.
     */
    private static void readInts(int[] dest, int offset) {
        // Needs dest to have at least 10 entries. For example, the bytes 05 10 27 00 give dest[0]
        // = 5 and dest[1] = 0x2710 = 10000, while a stored byte of 0xFF gives an even entry of -1,
        // because Java bytes are signed.
        int idx = 0;
        for (int i = 0; i < 5; ++i) {
            dest[idx] = recordBuffer[offset];
            dest[++idx] = recordBuffer[offset + 1] & 0xFF;
            dest[idx] = dest[idx] | (recordBuffer[offset + 2] & 0xFF) << 8;
            dest[idx] = dest[idx] | (recordBuffer[offset + 3] & 0xFF) << 16;
            ++idx;
            offset += 4;
        }
    }

    /**
     * The inverse of readInts. Even entries keep only their low byte and odd entries only their
     * low 24 bits, so 10000 is stored as 10 27 00.
     */
    private static void writeInts(int[] src, int offset) {
        int idx = 0;
        for (int i = 0; i < 5; ++i) {
            SaveManager.recordBuffer[offset] = (byte)src[idx];
            SaveManager.recordBuffer[offset + 1] = (byte)src[++idx];
            SaveManager.recordBuffer[offset + 2] = (byte)(src[idx] >> 8);
            SaveManager.recordBuffer[offset + 3] = (byte)(src[idx] >> 16);
            ++idx;
            offset += 4;
        }
    }

    /**
     * Little-endian, unsigned, in the range 0 to 16777215. A value saved as -1 (FF FF FF)
     * therefore reads back as 16777215.
     */
    private static int readInt24(int offset) {
        return recordBuffer[offset] & 0xFF 
            | (recordBuffer[offset + 1] & 0xFF) << 8 
            | (recordBuffer[offset + 2] & 0xFF) << 16;
    }

    /**
     * Stores the low 24 bits, lowest byte first, and drops higher bits.
     */
    private static void writeInt24(int value, int offset) {
        SaveManager.recordBuffer[offset] = (byte)value;
        SaveManager.recordBuffer[offset + 1] = (byte)(value >> 8);
        SaveManager.recordBuffer[offset + 2] = (byte)(value >> 16);
    }
}
