/*
 * Loads the game's tables from packed resources and keeps saved progress in a record store.
 * openResource reads a chunk-offset header, readChunk then hands out whole chunks in forward
 * order, and the three load methods parse each chunk's size- and type-tagged records into the
 * static grids. loadLevelTables has to run before loadFrameTables, because frame loading swaps
 * placeholder codes for values from boxerGrid columns 42 to 53. saveAll and loadLevelTables write
 * and read record 2 in the same byte order, and ensureRecords, clearRecord and resetProgress write
 * one-byte placeholders that the loader reads as no saved game.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

final class GameDataLoader {

    /**
     * One row per type 1 record of chunk 0 of /m6, holding its data values plus the input-range
     * columns set while parsing.
     */
    static short[][] moveGrid;
    /**
     * Values of the type 2 record of the chunk given to loadStageTables, with one spare column
     * past the widest record's data.
     */
    static short[] stageRow;
    /**
     * One row per type 5 record of /m6 chunk 0, reached through the range stored in a moveGrid
     * row.
     */
    static short[][] inputGrid;
    /**
     * Values of the type 13 record of the stage chunk.
     */
    static short[] bonusRow;
    /**
     * One row per type 3 record of the stage chunk.
     */
    static short[][] detailGrid;
    /**
     * One row per type 4 record of /m6 chunk 0, continued by the type 11 record after it; rows 1
     * to 3, columns 1 to 23 are saved, and rows from 4 on are shifted by the difficulty methods.
     */
    static short[][] boxerGrid;
    /**
     * One row per type 8 record of the selected /m66 block; columns 1 to 4 end up holding the
     * first animGrid row, the animation count, the first effectGrid row and the effect count.
     */
    static short[][] frameGrid;
    /**
     * Type 6 records of the selected block, stored frame by frame in file order.
     */
    static short[][] animGrid;
    /**
     * Type 7 records of the selected block, stored frame by frame in file order.
     */
    static short[][] effectGrid;
    /**
     * One row per type 12 record of /m6 chunk 0.
     */
    static short[][] indexGrid;

    /**
     * Start offsets from the resource header; chunk k spans offsets k to k+1, so offsetCount
     * offsets describe offsetCount-1 chunks.
     */
    private static int[] chunkOffsets;
    private static int offsetCount;
    /**
     * Index of the chunk at the stream's current position, 0 just after the header.
     */
    private static int nextChunk;
    /**
     * One-byte record used as the no-data marker; loadLevelTables treats any record of at most one
     * byte as empty.
     */
    private static byte[] placeholderRecord = new byte[1];
    private static InputStream resourceStream;
    /**
     * Set by the first loadLevelTables call; while it stays true, later calls skip parsing and the
     * save restore.
     */
    static boolean loaded = false;

    /**
     * Reads the header of a chunked resource: one unsigned count byte, then that many 32-bit
     * offsets. If the resource is missing, getResourceAsStream returns null and the caught
     * exception leaves offsetCount at the 0 set by closeStream, so every readChunk returns null.
     */
    static void openResource(String resource) {
        // Drops any earlier stream first so its offsets and position cannot mix with the new
        // resource.
        closeStream();
        try {
            resourceStream = GameDataLoader.class.getResourceAsStream(resource);
            offsetCount = resourceStream.read();
            chunkOffsets = new int[offsetCount];
            for (int i = 0; i < offsetCount; i++) {
                // Offsets are little-endian: bytes 16, 0, 0, 0 give 16 and bytes 0, 1, 0, 0 give
                // 256.
                chunkOffsets[i] = resourceStream.read() & 0xFF;
                chunkOffsets[i] |= (resourceStream.read() & 0xFF) << 8;
                chunkOffsets[i] |= (resourceStream.read() & 0xFF) << 16;
                chunkOffsets[i] |= (resourceStream.read() & 0xFF) << 24;
            }
            nextChunk = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Returns a chunk as a new array, reading forward only: a chunk before nextChunk can't be
     * reached again without reopening the resource. Returns null for an index outside 0 to
     * offsetCount-2, an empty chunk or a chunk already passed.
     */
    static byte[] readChunk(int index) {
        if (index < 0 || index >= offsetCount - 1) {
            return null;
        }
        // With offsets 0, 120 and 300, chunk 1 has size 300 - 120 = 180.
        int size = chunkOffsets[index + 1] - chunkOffsets[index];
        if (size == 0) {
            return null;
        }
        byte[] result = null;
        try {
            if (index < nextChunk) {
                return null;
            }
            // Bytes between the current position and the wanted chunk; with the offsets above and
            // nextChunk 0, reading chunk 1 first discards 120 bytes.
            int skip = chunkOffsets[index] - chunkOffsets[nextChunk];
            if (skip > 0) {
                new DataInputStream(resourceStream).readFully(new byte[skip]);
            }
            result = new byte[size];
            new DataInputStream(resourceStream).readFully(result);
            // The stream now sits at the start of the following chunk.
            nextChunk = index + 1;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Closes the stream and clears the offset table, so readChunk returns null until openResource
     * runs again.
     */
    static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                nextChunk = 0;
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        chunkOffsets = null;
        offsetCount = 0;
        System.gc();
    }

    // Replace placeholder codes with the matching value from columns 42-53 of the given row
    private static short remapValue(short val, int row) {
        // For example -2100 yields boxerGrid[row][47]; values not listed, other negatives
        // included, come back unchanged.
        switch (val) {
            case -1000: val = boxerGrid[row][42]; break;
            case -1100: val = boxerGrid[row][43]; break;
            case -1200: val = boxerGrid[row][44]; break;
            case -1300: val = boxerGrid[row][45]; break;
            case -2000: val = boxerGrid[row][46]; break;
            case -2100: val = boxerGrid[row][47]; break;
            case -3000: val = boxerGrid[row][48]; break;
            case -3100: val = boxerGrid[row][49]; break;
            case -3200: val = boxerGrid[row][50]; break;
            case -4000: val = boxerGrid[row][51]; break;
            case -4100: val = boxerGrid[row][52]; break;
            case -4200: val = boxerGrid[row][53]; break;
            default: break;
        }
        return val;
    }

    // Load level/game data tables
    static void loadLevelTables() {
        // Chunk 0 is read and the stream closed at once, since parsing works on the in-memory
        // copy; the chunk is read on every call, but tables and saved progress are built only on
        // the first.
        openResource("/m6");
        byte[] data = readChunk(0);
        closeStream();

        // Maximums start at 1, so chunk 0 needs type 5 records of size at least 4 and type 4 and
        // 11 sizes that sum to at least 8, or the inputGrid or boxerGrid width below goes negative
        // and the allocation throws.
        int moveCount = 0;
        int inputCount = 0;
        int boxerCount = 0;
        int indexCount = 0;
        int maxMoveSize = 1;
        int maxInputSize = 1;
        int maxBoxerSize = 1;
        int maxBoxerTailSize = 1;
        int maxIndexSize = 1;

        if (!loaded) {
            loaded = true;
            int totalRecords = 0;
            int pos = 0;

            // First pass: count records and find max sizes
            for (; pos < data.length - 1;) {
                int chunkSize = data[pos++] & 0xFF;
                int chunkType = data[pos++] & 0xFF;
                switch (chunkType) {
                    case 1:
                        moveCount++;
                        if (chunkSize > maxMoveSize) maxMoveSize = chunkSize;
                        break;
                    case 4:
                        boxerCount++;
                        if (chunkSize > maxBoxerSize) maxBoxerSize = chunkSize;
                        break;
                    case 5:
                        inputCount++;
                        if (chunkSize > maxInputSize) maxInputSize = chunkSize;
                        break;
                    // Type 11 records add no rows; they only widen the tail part of boxerGrid
                    // rows.
                    case 11:
                        if (chunkSize > maxBoxerTailSize) maxBoxerTailSize = chunkSize;
                        break;
                    case 12:
                        indexCount++;
                        if (chunkSize > maxIndexSize) maxIndexSize = chunkSize;
                        break;
                }
                pos += chunkSize * 2 + 1;
                totalRecords++;
            }

            // Allocate arrays
            moveGrid = new short[moveCount][maxMoveSize - 1];
            // A record of size s keeps s-4 values, so inputGrid is exactly as wide as the widest
            // type 5 record's data, while moveGrid above keeps 3 extra columns and indexGrid 4.
            inputGrid = new short[inputCount][maxInputSize - 4];
            // A boxerGrid row holds a type 4 record starting at column 0, followed by a type 11
            // record starting at column maxBoxerSize-4.
            boxerGrid = new short[boxerCount][maxBoxerTailSize + maxBoxerSize - 8];
            indexGrid = new short[indexCount][maxIndexSize];
            // rowWidth-4 is the column where type 11 values start, right after the widest type 4
            // record's data.
            int rowWidth = maxBoxerSize;

            // Second pass: parse records
            int offset = 0;
            int rec = totalRecords;
            int indexRow = 0, inputRow = 0, boxerRow = 0, moveRow = 0;
            // lastType links neighbouring records: a type 1 record closes the input range of the
            // row before it only when the record just before was type 5.
            int lastMoveRow = -1, lastType = -1;

            for (int r = 0; r < rec; r++) {
                int chunkSize = data[offset++] & 0xFF;
                switch (data[offset++] & 0xFF) {
                    case 1: {
                        // Columns 32 and 33 of a layout row hold the first index and the count of
                        // the type 5 input rows that follow it.
                        if (lastType == 5) {
                            // Example: a type 1 record at input row 0, then two type 5 records,
                            // then another type 1 record gives the first row column 32 = 0 and
                            // column 33 = 2 - 0 = 2, and the new row column 32 = 2.
                            moveGrid[moveRow - 1][33] = (short) (inputRow - moveGrid[moveRow - 1][32]);
                        }
                        // Columns 32 and 33 exist only if the widest type 1 record has size at
                        // least 35, and a type 1 record of size 37 or more would overwrite column
                        // 32 with data, since it is set before the values are copied.
                        moveGrid[moveRow][32] = (short) inputRow;
                        lastMoveRow = moveRow;
                        // Skips the 7 leading payload bytes; size-4 values follow, then 2 trailing
                        // bytes, which adds back up to size*2+1.
                        offset += 7;
                        for (int i = 0; i < chunkSize - 4; i++) {
                            // Low byte first, high byte shifted by 8; bytes 255 and 255 become -1
                            // after the cast to short.
                            moveGrid[moveRow][i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                        moveRow++;
                        offset += 2;
                        lastType = 1;
                        break;
                    }
                    case 5: {
                        if (lastType == 1) {
                            moveGrid[lastMoveRow][32] = (short) inputRow;
                        }
                        offset += 7;
                        for (int i = 0; i < chunkSize - 4; i++) {
                            inputGrid[inputRow][i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                        inputRow++;
                        offset += 2;
                        lastType = 5;
                        break;
                    }
                    case 12: {
                        offset += 7;
                        for (int i = 0; i < chunkSize - 4; i++) {
                            indexGrid[indexRow][i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                        indexRow++;
                        offset += 2;
                        lastType = 12;
                        break;
                    }
                    case 4: {
                        // The row is completed by the following type 11 record
                        offset += 7;
                        for (int i = 0; i < chunkSize - 4; i++) {
                            boxerGrid[boxerRow][i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                        offset += 2;
                        lastType = 4;
                        break;
                    }
                    case 11: {
                        offset += 7;
                        // Type 11 data continues the row written by the preceding type 4 record.
                        // boxerRow advances only here, so a type 4 record needs a type 11 record after
                        // it.
                        for (int i = rowWidth - 4; i < rowWidth + chunkSize - 8; i++) {
                            // With rowWidth 30 and a type 11 record of size 28, the 24 values land
                            // in columns 26 to 49.
                            boxerGrid[boxerRow][i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                        boxerRow++;
                        offset += 2;
                        lastType = 11;
                        break;
                    }
                    default:
                        // Records of other types are skipped whole, using the same payload length
                        // as the first pass.
                        offset += 1 + chunkSize * 2;
                        break;
                }
            }

            // Closes the input range of the last layout row, because no later type 1 record is
            // there to do it.
            moveGrid[moveRow - 1][33] = (short) (inputRow - moveGrid[lastMoveRow][32]);

            // Restore saved progress from record 2
            int ptr = 0;
            byte[] saveData = null;
            // A stored record of one byte or less is the placeholder written by ensureRecords or
            // clearRecord, and it means there is no saved progress.
            if ((saveData = readRecord(2)).length <= 1) {
                // Without a save the boxerGrid rows keep the values just parsed from the resource.
                DialogBox.resetFlags();
                GameState.difficultyFlags[0] = 1;
                GameState.difficultyFlags[1] = 1;
            } else {
                // Only rows 1 to 3, columns 1 to 23 of boxerGrid are saved. The read order must
                // match saveAll field for field.
                for (int i = 1; i <= 3; i++) {
                    for (int j = 1; j < 24; j++) {
                        // Three rows of 23 shorts fill bytes 0 to 137, so the BattleState fields
                        // start at byte 138 and take 48 bytes, ending at 186.
                        boxerGrid[i][j] = ByteCodec.readShort(saveData, ptr);
                        ptr += 2;
                    }
                }
                BattleState.distanceA = ByteCodec.readInt(saveData, ptr);
                ptr += 4;
                BattleState.timeLimitA = ByteCodec.readLong(saveData, ptr);
                ptr += 8;
                BattleState.lapCountA = ByteCodec.readInt(saveData, ptr);
                ptr += 4;
                BattleState.lapCount = ByteCodec.readInt(saveData, ptr);
                ptr += 4;
                BattleState.rankA = ByteCodec.readInt(saveData, ptr);
                ptr += 4;
                BattleState.rankB = ByteCodec.readInt(saveData, ptr);
                ptr += 4;
                BattleState.bestRank = ByteCodec.readInt(saveData, ptr);
                ptr += 4;
                BattleState.timeLimitB = ByteCodec.readLong(saveData, ptr);
                ptr += 8;
                BattleState.cycleCount = ByteCodec.readInt(saveData, ptr);
                ptr += 4;
                BattleState.cycleLimit = ByteCodec.readInt(saveData, ptr);
                ptr += 4;

                // Eight one-byte flags per cell, interleaved cell by cell rather than array by
                // array; every row is taken as wide as row 0, and any byte other than 1 reads as
                // false.
                for (int i = 0; i < DialogBox.firstFlags.length; i++) {
                    for (int j = 0; j < DialogBox.firstFlags[0].length; j++) {
                        DialogBox.firstFlags[i][j] = saveData[ptr] == 1;
                        ptr++;
                        DialogBox.menuShown[i][j] = saveData[ptr] == 1;
                        ptr++;
                        DialogBox.unlocked[i][j] = saveData[ptr] == 1;
                        ptr++;
                        DialogBox.fourthFlags[i][j] = saveData[ptr] == 1;
                        ptr++;
                        DialogBox.fifthFlags[i][j] = saveData[ptr] == 1;
                        ptr++;
                        DialogBox.sixthFlags[i][j] = saveData[ptr] == 1;
                        ptr++;
                        DialogBox.seventhFlags[i][j] = saveData[ptr] == 1;
                        ptr++;
                        DialogBox.eighthFlags[i][j] = saveData[ptr] == 1;
                        ptr++;
                    }
                }

                ByteCodec.settingEnabled = saveData[ptr] == 1;
                ptr++;
                GameState.savedCounter = ByteCodec.readInt(saveData, ptr);
                ptr += 4;

                // Lengths come from the current arrays, not from the record, so resizing them
                // shifts every later field of an existing save.
                for (int i = 0; i < GameState.difficultyFlags.length; i++) {
                    GameState.difficultyFlags[i] = ByteCodec.readShort(saveData, ptr);
                    ptr += 2;
                }
                for (int i = 0; i < GameState.unlockStatus.length; i++) {
                    GameState.unlockStatus[i] = ByteCodec.readShort(saveData, ptr);
                    ptr += 2;
                }
                // Last field; the rest of the record written by saveAll is unused.
                GameEngine.savedSetting = ByteCodec.readInt(saveData, ptr);
            }
        }
    }

    // Load tables from specific resource group
    static void loadStageTables(int stageChunk) {
        // Parses the given /m6 chunk with the same two-pass layout as loadLevelTables but rebuilds
        // its tables on every call; openResource restarts at chunk 0, so any chunk index can be
        // requested.
        openResource("/m6");
        byte[] chunkData = readChunk(stageChunk);

        // Starting at 1, maxExtraSize needs a type 2 record of size at least 3, or the stageRow
        // length goes negative.
        int maxExtraSize = 1;
        int maxDetailSize = 1;
        int maxBonusSize = 1;
        int detailCount = 0;
        int recordTotal = 0;
        int pos = 0;

        // Count entries and find max sizes
        for (; pos < chunkData.length - 1;) {
            int size = chunkData[pos++] & 0xFF;
            switch (chunkData[pos++] & 0xFF) {
                case 2:
                    if (size > maxExtraSize) maxExtraSize = size;
                    break;
                case 3:
                    detailCount++;
                    if (size > maxDetailSize) maxDetailSize = size;
                    break;
                case 13:
                    if (size > maxBonusSize) maxBonusSize = size;
                    break;
            }
            pos += 1 + size * 2;
            recordTotal++;
        }

        // Allocate and parse
        int offset = 0;
        // With several type 2 records each overwrites stageRow from column 0, so the last one wins
        // for the columns it covers; bonusRow behaves the same for type 13.
        stageRow = new short[maxExtraSize - 3];
        detailGrid = new short[detailCount][maxDetailSize - 1];
        bonusRow = new short[maxBonusSize];
        int detailRow = 0;

        for (int i = 0; i < recordTotal; i++) {
            int size = chunkData[offset++] & 0xFF;
            switch (chunkData[offset++] & 0xFF) {
                case 2:
                    offset += 7;
                    for (int k = 0; k < size - 4; k++) {
                        stageRow[k] = (short) ((chunkData[offset++] & 0xFF) + ((chunkData[offset++] & 0xFF) << 8));
                    }
                    offset += 2;
                    break;
                case 3:
                    // Type 3 records skip only 3 leading bytes and keep size-2 values: for size
                    // 10, 3 + 16 + 2 = 21 payload bytes, matching size*2+1.
                    offset += 3;
                    for (int k = 0; k < size - 2; k++) {
                        detailGrid[detailRow][k] = (short) ((chunkData[offset++] & 0xFF) + ((chunkData[offset++] & 0xFF) << 8));
                    }
                    detailRow++;
                    offset += 2;
                    break;
                case 13:
                    offset += 7;
                    for (int k = 0; k < size - 4; k++) {
                        bonusRow[k] = (short) ((chunkData[offset++] & 0xFF) + ((chunkData[offset++] & 0xFF) << 8));
                    }
                    offset += 2;
                    break;
                default:
                    offset += 1 + size * 2;
                    break;
            }
        }
        // The stream was only needed for readChunk; closing here drops the offset table.
        closeStream();
    }

    // Load frame/animation data for a given frame index
    static void loadFrameTables(int frameIndex, int boxerDataRow) {
        // Picks from chunk 0 of /m66 the records after the type 10 record whose last data value
        // equals frameIndex, up to the next type 10 record with a different value. Every row index
        // passed as boxerDataRow must exist in boxerGrid.
        openResource("/m66");
        byte[] data = readChunk(0);
        int totalFrames = 0;
        int totalAnims = 0;
        int totalEffects = 0;
        int maxFrameSlots = 1;
        // Starting widths of 4 leave animGrid and effectGrid zero columns wide when the block has
        // no such records.
        int maxAnimSlots = 4;
        int maxEffectSlots = 4;
        // Stays -1 when no type 10 record matches; blockRecords is then 0, the parse loop runs no
        // times and all three grids get zero rows.
        int frameOffset = -1;
        int blockRecords = 0;

        // Find the frame block for given frameIndex
        int pos = 0;
        for (; pos < data.length - 1;) {
            int size = data[pos++] & 0xFF;
            int type = data[pos++] & 0xFF;
            if (type == 10) {
                // Payload offsets 2*size-3 and 2*size-2 hold the last of the record's size-4 data
                // values, just before the 2 trailing bytes; for size 6 these are offsets 9 and 10.
                int indexVal = (data[pos + (size - 1) * 2 - 1] & 0xFF) + ((data[pos + (size - 1) * 2] & 0xFF) << 8);
                if (indexVal == frameIndex) {
                    // Points at the size byte of the record that follows the matching type 10
                    // record.
                    frameOffset = pos + size * 2 + 1;
                } else if (frameOffset != -1) {
                    // The block ends at the first later type 10 record with a different value, and
                    // that record is not counted.
                    break;
                }
            }
            if (frameOffset != -1) {
                switch (type) {
                    case 6:
                        totalAnims++;
                        if (size > maxAnimSlots) maxAnimSlots = size;
                        break;
                    case 7:
                        totalEffects++;
                        if (size > maxEffectSlots) maxEffectSlots = size;
                        break;
                    case 8:
                        totalFrames++;
                        if (size > maxFrameSlots) maxFrameSlots = size;
                        break;
                }
                // This counts the matching type 10 record too, so the parse loop runs blockRecords-1
                // times and starts just after it.
                blockRecords++;
            }
            pos += 1 + size * 2;
        }

        int offset = frameOffset;
        // frameGrid is as wide as the widest type 8 size, 4 columns beyond its data.
        frameGrid = new short[totalFrames][maxFrameSlots];
        animGrid = new short[totalAnims][maxAnimSlots - 4];
        effectGrid = new short[totalEffects][maxEffectSlots - 4];
        int frameIdx = 0;
        int animIdx = 0;
        int effectIdx = 0;
        int lastFrameIdx = -1;
        int localAnimCount = 0;
        int localEffectCount = 0;

        // Parse records in the frame block
        for (int i = 0; i < blockRecords - 1; i++) {
            int recordSize = data[offset++] & 0xFF;
            switch (data[offset++] & 0xFF) {
                case 8: {
                    // A new frame closes the previous one: its columns 1 to 4 get the start and
                    // count of the animation and effect rows read since it, overwriting data
                    // values copied there.
                    if (lastFrameIdx >= 0) {
                        // Frame, anim, anim, effect, frame gives the first frame 0, 2, 0, 1 in
                        // columns 1 to 4.
                        frameGrid[lastFrameIdx][1] = (short) (animIdx - localAnimCount);
                        frameGrid[lastFrameIdx][2] = (short) localAnimCount;
                        frameGrid[lastFrameIdx][3] = (short) (effectIdx - localEffectCount);
                        frameGrid[lastFrameIdx][4] = (short) localEffectCount;
                    }
                    offset += 7;
                    for (int k = 0; k < recordSize - 4; k++) {
                        frameGrid[frameIdx][k] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                    lastFrameIdx = frameIdx;
                    frameIdx++;
                    offset += 2;
                    // Type 6 and 7 records before the first type 8 record are stored, but this
                    // reset drops their counts, so no frame points to them.
                    localAnimCount = 0;
                    localEffectCount = 0;
                    break;
                }
                case 6: {
                    localAnimCount++;
                    offset += 7;
                    for (int k = 0; k < recordSize - 4; k++) {
                        animGrid[animIdx][k] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                    offset += 2;
                    animIdx++;
                    break;
                }
                case 7: {
                    localEffectCount++;
                    offset += 7;
                    for (int k = 0; k < recordSize - 4; k++) {
                        effectGrid[effectIdx][k] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                    offset += 2;
                    effectIdx++;
                    break;
                }
                default:
                    offset += 1 + recordSize * 2;
                    break;
            }
        }

        // Handle last frame
        if (lastFrameIdx >= 0) {
            // The final frame has no later type 8 record to close it; with one more anim after the
            // second frame above, it gets 2, 1, 1, 0.
            frameGrid[lastFrameIdx][1] = (short) (animIdx - localAnimCount);
            frameGrid[lastFrameIdx][2] = (short) localAnimCount;
            frameGrid[lastFrameIdx][3] = (short) (effectIdx - localEffectCount);
            frameGrid[lastFrameIdx][4] = (short) localEffectCount;
        }
        closeStream();
        // boxerDataRow picks the boxerGrid row whose columns 42 to 53 replace the placeholder
        // codes.
        int remapRow = boxerDataRow;

        // Remap placeholder values in the animation grid for the given boxer row
        for (int i = 0; i < animGrid.length; i++) {
            // Animation columns 1 to 4 and effect columns 3 to 6 may hold placeholder codes, so
            // rows of either grid must be at least 5 and 7 columns wide.
            animGrid[i][1] = remapValue(animGrid[i][1], remapRow);
            animGrid[i][2] = remapValue(animGrid[i][2], remapRow);
            animGrid[i][3] = remapValue(animGrid[i][3], remapRow);
            animGrid[i][4] = remapValue(animGrid[i][4], remapRow);
        }

        // Remap placeholder values in the effect grid for the given boxer row
        for (int i = 0; i < effectGrid.length; i++) {
            effectGrid[i][3] = remapValue(effectGrid[i][3], remapRow);
            effectGrid[i][4] = remapValue(effectGrid[i][4], remapRow);
            effectGrid[i][5] = remapValue(effectGrid[i][5], remapRow);
            effectGrid[i][6] = remapValue(effectGrid[i][6], remapRow);
        }
    }

    // Flag/bit-mask lookup: given a category index, return an integer bitmask
    static int flagMask(int keyIndex) {
        // Each index from 0 to 9 sets bit k, and indexes 2, 4, 5, 6 and 8 add a second bit, as
        // 1028 = 1024 + 4 sets bits 10 and 2; indexes 10 and 11 give bits 18 and 19, and any other
        // index gives -1, all 32 bits set.
        switch (keyIndex) {
            case 0:  return 1;
            case 1:  return 2;
            case 2:  return 1028;
            case 3:  return 8;
            case 4:  return 4112;
            case 5:  return 16416;
            case 6:  return 8256;
            case 7:  return 128;
            case 8:  return 2304;
            case 9:  return 512;
            case 10: return 1 << 18;
            case 11: return 1 << 19;
            default: return -1;
        }
    }

    // Increase difficulty table values for rows from index 4 on
    static void increaseDifficulty() {
        // Rows 0 to 3, the saved rows among them, are left alone; decreaseDifficulty subtracts the
        // same amounts, so one call of each restores the values unless a short wrapped past its
        // range.
        System.out.println("IncreaseBoxersDifficulty");
        for (int i = 4; i < boxerGrid.length; i++) {
            boxerGrid[i][29] += 12;
            boxerGrid[i][26] += 220;
            boxerGrid[i][27] += 80;
            boxerGrid[i][28] += 5;
        }
    }

    // Decrease difficulty table values for rows from index 4 on
    static void decreaseDifficulty() {
        // Undoes increaseDifficulty column for column on the same rows.
        System.out.println("IncreaseBoxersDifficulty");
        for (int i = 4; i < boxerGrid.length; i++) {
            boxerGrid[i][29] -= 12;
            boxerGrid[i][26] -= 220;
            boxerGrid[i][27] -= 80;
            boxerGrid[i][28] -= 5;
        }
    }

    // Create three placeholder records if the store is empty
    static void ensureRecords(int i) {
        // Opens or creates store "a"; in an empty store the three added records get IDs 1, 2 and
        // 3, which the other record methods address directly. A store that already has records is
        // left as it is.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("a", true);
            if (rs.getNumRecords() == 0) {
                for (int j = 0; j < 3; j++) {
                    rs.addRecord(placeholderRecord, 0, 1);
                }
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    // Closing in finally matches each open with a close even when adding fails.
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    // Update a single record with a 1-byte placeholder (if exists)
    static void clearRecord(int id) {
        // Overwrites record id with the one-byte placeholder that the loader reads as no saved
        // data; if the record doesn't exist, setRecord throws and the exception is ignored.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("a", true);
            rs.setRecord(id, placeholderRecord, 0, 1);
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    // Read a record from the store
    static byte[] readRecord(int id) {
        // Returns the record's bytes, or null if opening or reading fails, as for an ID that was
        // never added.
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore("a", true);
            data = rs.getRecord(id);
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        return data;
    }

    // Save a record to the store
    static void saveRecord(int id, byte[] data) {
        // Replaces the whole content of record id with data; failures are only printed.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("a", true);
            rs.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            System.out.println("record save error: " + e);
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    // Save all game state to a record
    static void saveAll() {
        // GameState.saveGame runs before serialisation, then every field is written in the order
        // loadLevelTables reads it back; bytes past the last field stay zero, and a record this
        // long counts as a save.
        GameState.saveGame();
        int ptr = 0;
        byte[] data = new byte[1200];

        for (int i = 1; i <= 3; i++) {
            for (int j = 1; j < 24; j++) {
                // Same 3 by 23 block the loader restores, filling bytes 0 to 137.
                ByteCodec.writeShort(data, ptr, boxerGrid[i][j]);
                ptr += 2;
            }
        }

        ByteCodec.writeInt(data, ptr, BattleState.distanceA);
        ptr += 4;
        ByteCodec.writeLong(data, ptr, BattleState.timeLimitA);
        ptr += 8;
        ByteCodec.writeInt(data, ptr, BattleState.lapCountA);
        ptr += 4;
        ByteCodec.writeInt(data, ptr, BattleState.lapCount);
        ptr += 4;
        ByteCodec.writeInt(data, ptr, BattleState.rankA);
        ptr += 4;
        ByteCodec.writeInt(data, ptr, BattleState.rankB);
        ptr += 4;
        ByteCodec.writeInt(data, ptr, BattleState.bestRank);
        ptr += 4;
        ByteCodec.writeLong(data, ptr, BattleState.timeLimitB);
        ptr += 8;
        ByteCodec.writeInt(data, ptr, BattleState.cycleCount);
        ptr += 4;
        ByteCodec.writeInt(data, ptr, BattleState.cycleLimit);
        ptr += 4;

        // Eight bytes per cell, 1 or 0, interleaved in the loader's order.
        for (int i = 0; i < DialogBox.firstFlags.length; i++) {
            for (int j = 0; j < DialogBox.firstFlags[0].length; j++) {
                data[ptr] = (byte) (DialogBox.firstFlags[i][j] ? 1 : 0);
                ptr++;
                data[ptr] = (byte) (DialogBox.menuShown[i][j] ? 1 : 0);
                ptr++;
                data[ptr] = (byte) (DialogBox.unlocked[i][j] ? 1 : 0);
                ptr++;
                data[ptr] = (byte) (DialogBox.fourthFlags[i][j] ? 1 : 0);
                ptr++;
                data[ptr] = (byte) (DialogBox.fifthFlags[i][j] ? 1 : 0);
                ptr++;
                data[ptr] = (byte) (DialogBox.sixthFlags[i][j] ? 1 : 0);
                ptr++;
                data[ptr] = (byte) (DialogBox.seventhFlags[i][j] ? 1 : 0);
                ptr++;
                data[ptr] = (byte) (DialogBox.eighthFlags[i][j] ? 1 : 0);
                ptr++;
            }
        }

        data[ptr] = (byte) (ByteCodec.settingEnabled ? 1 : 0);
        ptr++;
        ByteCodec.writeInt(data, ptr, GameState.savedCounter);
        ptr += 4;

        for (int i = 0; i < GameState.difficultyFlags.length; i++) {
            ByteCodec.writeShort(data, ptr, GameState.difficultyFlags[i]);
            ptr += 2;
        }
        for (int i = 0; i < GameState.unlockStatus.length; i++) {
            ByteCodec.writeShort(data, ptr, GameState.unlockStatus[i]);
            ptr += 2;
        }
        ByteCodec.writeInt(data, ptr, GameEngine.savedSetting);

        // setRecord needs record 2 to exist, as ensureRecords creates it; otherwise saveRecord
        // prints the error.
        saveRecord(2, data);
    }

    // Reset game state to defaults
    static void resetProgress() {
        // In-memory progress is reset first; clearing record 2 afterwards makes the next restore
        // in loadLevelTables take the no-save branch.
        BattleState.resetStats();
        DialogBox.resetFlags();
        ByteCodec.settingEnabled = true;
        GameState.resetFlags();
        clearRecord(2);
        clearRecord(1);
        GameState.resetCareer();
    }
}
