import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
    public static BPGameMIDlet midlet;
    public static final Random random;
    public static int screenWidth, screenHeight, cameraSlackX, cameraSlackY;
    public static final int frameInterval;
    public static int animFrame2;
    public static int barMax2;
    public static int scrollX, scrollY;
    public static int offsetY;
    public static int boxWidth;
    public static byte difficulty2;
    public static int difficultyState;
    public static Sprite sprites[];
    public static int cellWidth, cellHeight, cameraX2;
    public static int cellWidth2, cellHeight2;
    public static byte mapChunksX, mapRows;
    public static byte chunkIndex[][];
    public static byte layerCount;
    public static byte blockType[], blockRotation[];
    public static int entityCount;
    public static byte entityType[];
    public static byte unitState[];
    public static int unitX[], unitY[];
    public static short unitHealth[];
    public static byte effectBytes[];
    public static byte effectIds[];
    public static int cameraX3;
    public static int animForType[];
    public static int animFrames2[];
    public static int animSpeed[];
    public static int animLoop[];
    public static byte animFrameTable[][];
    public static byte animNextTable[][];
    public static byte animTransitionTable[][];
    public static boolean animLoopFlags[][];
    public static int blockIds[][];
    public static int blockTimers[][];
    public static int blockScores[][];
    public static int attackRange[][];
    public static int attackOffset[][];
    public static int blockLinks[][];
    public static int maxHealth[];
    public static int bodyLeft[], bodyTop[], moveSpeed[], bodyBottom[];
    public static boolean menuEnabled[];
    public static int hitLeft[], hitRight[], enemyOffsetX[], hitBottom[];
    public static int slotTotal;
    public static int itemAnimBase[];
    public static byte itemFrameTable[][];
    public static int frameLookup[];
    public static int projectileCount;
    public static byte musicIds[];
    public static int charWidths[];
    public static int charHeights[];
    public static byte musicBytes[];
    public static int animFrames[];
    public static int bulletCount2;
    public static byte bulletType[];
    public static byte bulletDir[];
    public static boolean bulletAlive[];
    public static boolean bulletHit[];
    public static boolean bulletLoaded[];
    public static byte cellCodes[][];
    public static byte cellOffsetX[][];
    public static byte cellOffsetY[][];
    public static byte areaFrom[][];
    public static byte areaX[][];
    public static byte areaY[][];
    public static short ammo, ammoMax, deltaC, bonusMp, bonusHp;
    public static byte actionTable[][];
    public static short energyMax, coins, accelX, accelY, counterDamage;
    public static byte finalMode;
    public static boolean alarm;
    public static int alarmTimer;
    public static short pathNodes[][];
    public static short enemyX[];
    public static short abilityPower[];
    public static short abilityIds[][];
    public static short cameraPaths[][][];
    public static byte cellTarget;
    private static String stringTable[];
    private static long keyOffset;
    private int hashC;
    private static int checksum = -1484669029;
    private static void initData(MIDlet paramMIDlet) {
        cameraX3 = 20;
        animNextTable = new byte[cameraX3][];
        animTransitionTable = new byte[cameraX3][];
        animLoopFlags = new boolean[cameraX3][];
        menuEnabled = new boolean[cameraX3];
        blockIds = new int[cameraX3][];
        blockTimers = new int[cameraX3][];
        blockScores = new int[cameraX3][];
        attackRange = new int[cameraX3][];
        attackOffset = new int[cameraX3][];
        blockLinks = new int[cameraX3][];
        maxHealth = new int[cameraX3];
        animForType = new int[cameraX3];
        animFrameTable = new byte[cameraX3][50];
        bodyLeft = new int[cameraX3];
        bodyTop = new int[cameraX3];
        moveSpeed = new int[cameraX3];
        bodyBottom = new int[cameraX3];
        animFrames2 = new int[cameraX3];
        animSpeed = new int[cameraX3];
        animLoop = new int[cameraX3];
        hitLeft = new int[cameraX3];
        hitRight = new int[cameraX3];
        enemyOffsetX = new int[cameraX3];
        hitBottom = new int[cameraX3];
        animForType[0] = 1;
        animForType[1] = 4;
        animForType[2] = 5;
        animForType[3] = 7;
        animForType[4] = 5;
        animForType[5] = 4;
        animForType[6] = 10;
        animForType[7] = 4;
        animForType[8] = 9;
        animForType[9] = 7;
        animForType[10] = 7;
        animForType[11] = 10;
        // Animation frame table data
        short animData[] = MainCanvas.loadShortArray(paramMIDlet, "ca");
        int animPos = 0;
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 50; col++) {
                animFrameTable[row][col] = 0;
            }
        }
        // Rows 0-8 are each stored as a count followed by that many frames. Row 9 is not in the
        // stream, and rows 10 and 11 follow it. Each count must be at most 50, the row width.
        for (int row = 0; row < 9; row++) {
            short count = animData[animPos++];
            for (int col = 0; col < count; col++) {
                animFrameTable[row][col] = (byte) animData[animPos++];
            }
        }
        short count = animData[animPos++];
        for (int row = 0; row < count; row++) {
            animFrameTable[10][row] = (byte) animData[animPos++];
        }
        short count2 = animData[animPos++];
        for (int row = 0; row < count2; row++) {
            animFrameTable[11][row] = (byte) animData[animPos++];
        }
        // Row 9 is a copy of row 3, so this must run after row 3 is loaded.
        for (int row = 0; row < animFrameTable[9].length; row++) {
            animFrameTable[9][row] = animFrameTable[3][row];
        }
        // A non-positive entry in column 30 or 31 falls back to column 0 or 1 of the same row.
        for (int row = 0; row < 12; row++) {
            if (animFrameTable[row][30] <= 0) {
                animFrameTable[row][30] = animFrameTable[row][0];
            }
            if (animFrameTable[row][31] <= 0) {
                animFrameTable[row][31] = animFrameTable[row][1];
            }
        }
        // Parameter data
        short levelData[] = MainCanvas.loadShortArray(paramMIDlet, "cp");
        // The first four shorts are read by fixed index, and each pos++ keeps the cursor in step,
        // so pos is 4 when the loop below starts. The order of every read here defines the layout
        // of the "cp" stream.
        int pos = 0;
        pos++;
        energyMax = levelData[0];
        coins = energyMax;
        pos++;
        accelX = levelData[1];
        pos++;
        accelY = levelData[2];
        pos++;
        counterDamage = levelData[3];
        // pathNodes, enemyX, abilityPower and abilityIds are written here but not created, so they
        // must already exist with at least 4x5, 5, 5 and 4x10 slots.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                pathNodes[row][col] = levelData[pos++];
            }
        }
        for (int row = 0; row < 5; row++) {
            enemyX[row] = levelData[pos++];
        }
        for (int row = 0; row < 5; row++) {
            abilityPower[row] = levelData[pos++];
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 10; col++) {
                abilityIds[row][col] = levelData[pos++];
            }
        }
        ammo = levelData[pos++];
        ammoMax = levelData[pos++];
        deltaC = levelData[pos++];
        bonusMp = levelData[pos++];
        bonusHp = levelData[pos++];
        // Only the first 12 of the 20 type slots are read. For types 12-19 the per-entry arrays
        // stay null and the scalar fields stay 0.
        for (int state = 0; state < 12; state++) {
            menuEnabled[state] = true;
            maxHealth[state] = levelData[pos++];
            animFrames2[state] = levelData[pos++];
            animSpeed[state] = levelData[pos++];
            animLoop[state] = levelData[pos++];
            // Raw values are scaled to fixed point with 10 fractional bits, so 3 becomes 3072. The
            // multiply by 100 happens before the divide, so this holds only while 100 * v * 1024
            // fits in an int (|v| up to 20971).
            hitLeft[state] = 100 * (levelData[pos++] << 10) / 100;
            hitRight[state] = 100 * (levelData[pos++] << 10) / 100;
            enemyOffsetX[state] = 100 * (levelData[pos++] << 10) / 100;
            hitBottom[state] = 100 * (levelData[pos++] << 10) / 100;
            bodyLeft[state] = 100 * (levelData[pos++] << 10) / 100;
            bodyTop[state] = 100 * (levelData[pos++] << 10) / 100;
            moveSpeed[state] = 100 * (levelData[pos++] << 10) / 100;
            bodyBottom[state] = 100 * (levelData[pos++] << 10) / 100;
            short count3;
            int[] valuesA = new int[count3 = levelData[pos++]];
            int[] valuesB = new int[count3];
            int[] valuesC = new int[count3];
            int[] valuesD = new int[count3];
            for (int k = 0; k < count3; k++) {
                // 100 * v / 100 gives back the short unchanged, because 100 * 32767 still fits in
                // an int.
                valuesA[k] = 100 * levelData[pos++] / 100;
                valuesB[k] = 100 * levelData[pos++] / 100;
                valuesC[k] = 100 * levelData[pos++] / 100;
                valuesD[k] = 100 * levelData[pos++] / 100;
            }
            short count4 = levelData[pos++];
            blockIds[state] = new int[count4];
            animNextTable[state] = new byte[count4];
            animTransitionTable[state] = new byte[count4];
            blockTimers[state] = new int[count4];
            blockScores[state] = new int[count4];
            attackRange[state] = new int[count4];
            attackOffset[state] = new int[count4];
            blockLinks[state] = new int[count4];
            animLoopFlags[state] = new boolean[count4];
            for (int k = 0; k < count4; k++) {
                blockIds[state][k] = levelData[pos++];
                animNextTable[state][k] = (byte) levelData[pos++];
                animTransitionTable[state][k] = (byte) levelData[pos++];
                short kind = levelData[pos++];
                // kind selects one of this state's count3 entries read just above, so every kind
                // in the stream must be below that state's count3.
                blockTimers[state][k] = valuesA[kind];
                blockScores[state][k] = valuesB[kind];
                attackRange[state][k] = valuesC[kind];
                attackOffset[state][k] = valuesD[kind];
                blockLinks[state][k] = levelData[pos++];
                animLoopFlags[state][k] = true;
            }
        }
        // These two overrides must come after the loop, which sets every flag to true.
        menuEnabled[5] = false;
        menuEnabled[8] = false;
        // State 0 must have at least 24 entries, or these writes go past the end.
        animLoopFlags[0][22] = false;
        animLoopFlags[0][23] = false;
        // Each bullet record is five shorts: type, direction, then three flags where any nonzero
        // value means true.
        bulletCount2 = levelData[pos++];
        bulletType = new byte[bulletCount2];
        bulletDir = new byte[bulletCount2];
        bulletAlive = new boolean[bulletCount2];
        bulletHit = new boolean[bulletCount2];
        bulletLoaded = new boolean[bulletCount2];
        for (int state = 0; state < bulletCount2; state++) {
            bulletType[state] = (byte) levelData[pos++];
            bulletDir[state] = (byte) levelData[pos++];
            bulletAlive[state] = levelData[pos++] != 0;
            bulletHit[state] = levelData[pos++] != 0;
            bulletLoaded[state] = levelData[pos++] != 0;
        }
        // These arrays are sized from the stream, but none of their values come from it.
        projectileCount = levelData[pos++];
        musicIds = new byte[projectileCount];
        charWidths = new int[projectileCount];
        charHeights = new int[projectileCount];
        musicBytes = new byte[projectileCount];
        animFrames = new int[projectileCount];
        short pathCount;
        // Each path record is a row count followed by its data. -1 leaves the path null. 0 is
        // followed by one value, stored as a 1x1 table. Otherwise a column count follows, then
        // rows * cols values, so "2 3 a b c d e f" gives a 2x3 table.
        cameraPaths = new short[pathCount = levelData[pos++]][][];
        for (int path = 0; path < pathCount; path++) {
            short rows;
            if ((rows = levelData[pos++]) == -1) {
                cameraPaths[path] = (short[][]) null;
                continue;
            }
            if (rows == 0) {
                cameraPaths[path] = new short[1][1];
                cameraPaths[path][0][0] = levelData[pos++];
                continue;
            }
            short cols = levelData[pos++];
            cameraPaths[path] = new short[rows][cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    cameraPaths[path][row][col] = levelData[pos++];
                }
            }
        }
        // Codes 98, 102 and 156 are wrapped into a two-element entry led by code 30
        for (int path = 0; path < cameraPaths.length; path++) {
            if (cameraPaths[path] != null) {
                for (int seg = 0; seg < cameraPaths[path].length; seg++) {
                    // 0x62, 0x66 and 0x9c are the codes 98, 102 and 156 named above. A row whose
                    // first value is anything else is left as it is.
                    if (cameraPaths[path][seg] == null || cameraPaths[path][seg][0] != 0x62 && cameraPaths[path][seg][0] != 0x66 && cameraPaths[path][seg][0] != 0x9c) {
                        continue;
                    }
                    short oldCode = cameraPaths[path][seg][0];
                    cameraPaths[path][seg] = (short[]) null;
                    cameraPaths[path][seg] = new short[2];
                    cameraPaths[path][seg][0] = 0x1e;
                    cameraPaths[path][seg][1] = oldCode;
                }
            }
        }
        // slotTotal must stay equal to cameraX3, because the loop below indexes slotTotal-sized
        // arrays with an index that runs up to cameraX3.
        slotTotal = 20;
        frameLookup = new int[cameraX3];
        itemAnimBase = new int[slotTotal];
        itemFrameTable = new byte[slotTotal][10];
        for (int i = 0; i < cameraX3; i++) {
            frameLookup[i] = 10;
            itemAnimBase[i] = 0;
            itemFrameTable[i][0] = 9;
            itemFrameTable[i][1] = 9;
            itemFrameTable[i][2] = 9;
        }
        itemAnimBase[11] = 8;
        itemFrameTable[11][0] = 16;
        itemFrameTable[11][1] = 16;
        itemFrameTable[11][2] = 16;
        itemAnimBase[12] = 8;
        itemFrameTable[12][0] = 17;
        itemFrameTable[12][1] = 17;
        itemFrameTable[12][2] = 17;
        itemAnimBase[13] = 8;
        itemFrameTable[13][0] = 18;
        itemFrameTable[13][1] = 18;
        itemFrameTable[13][2] = 18;
        // One actionTable row per entry of state 0. initTable writes up to row 13, so state 0
        // needs at least 14 entries.
        actionTable = new byte[blockIds[0].length][10];
        initTable();
        initPassable();
    }

    /**
     * Fills the full action table. -1 means no action, and only columns 1, 2 and 4 get values.
     * applyLevelRestrictions calls this first, so every restriction starts from the complete
     * table.
     */
    private static void initTable() {
        for (int row = 0; row < blockIds[0].length; row++) {
            for (int col = 0; col < 10; col++) {
                actionTable[row][col] = -1;
            }
        }
        actionTable[0][1] = 8;
        actionTable[0][4] = 2;
        actionTable[2][1] = 4;
        actionTable[2][2] = 6;
        actionTable[4][1] = 8;
        actionTable[4][2] = 44;
        actionTable[4][4] = 2;
        actionTable[6][1] = 8;
        actionTable[6][2] = 44;
        actionTable[6][4] = 2;
        actionTable[8][2] = 10;
        actionTable[8][4] = 12;
        actionTable[10][1] = 8;
        actionTable[10][2] = 46;
        actionTable[10][4] = 2;
        actionTable[12][1] = 8;
        actionTable[12][2] = 46;
        actionTable[12][4] = 2;
        actionTable[1][2] = 9;
        actionTable[1][4] = 3;
        actionTable[3][1] = 7;
        actionTable[3][2] = 5;
        actionTable[5][1] = 45;
        actionTable[5][2] = 9;
        actionTable[5][4] = 3;
        actionTable[7][1] = 45;
        actionTable[7][2] = 9;
        actionTable[7][4] = 3;
        actionTable[9][1] = 11;
        actionTable[9][4] = 13;
        actionTable[11][1] = 47;
        actionTable[11][2] = 9;
        actionTable[11][4] = 3;
        actionTable[13][1] = 47;
        actionTable[13][2] = 9;
        actionTable[13][4] = 3;
    }

    /**
     * The thresholds nest, so a lower level clears more. Level 2 clears all three groups, level 5
     * clears the level-below-6 and level-below-9 groups, level 8 clears only the last group, and
     * level 9 or higher keeps the full table.
     */
    private static void applyLevelRestrictions(int level) {
        initTable();
        if (level < 9) {
            actionTable[4][1] = -1;
            actionTable[4][4] = -1;
            actionTable[6][1] = -1;
            actionTable[6][4] = -1;
            actionTable[10][1] = -1;
            actionTable[10][4] = -1;
            actionTable[12][1] = -1;
            actionTable[12][4] = -1;
            actionTable[5][2] = -1;
            actionTable[5][4] = -1;
            actionTable[7][2] = -1;
            actionTable[7][4] = -1;
            actionTable[11][2] = -1;
            actionTable[11][4] = -1;
            actionTable[13][2] = -1;
            actionTable[13][4] = -1;
            if (level < 6) {
                actionTable[4][2] = -1;
                actionTable[6][2] = -1;
                actionTable[10][2] = -1;
                actionTable[12][2] = -1;
                actionTable[5][1] = -1;
                actionTable[7][1] = -1;
                actionTable[11][1] = -1;
                actionTable[13][1] = -1;
                if (level < 3) {
                    actionTable[2][1] = -1;
                    actionTable[2][2] = -1;
                    actionTable[8][2] = -1;
                    actionTable[8][4] = -1;
                    actionTable[3][1] = -1;
                    actionTable[3][2] = -1;
                    actionTable[9][1] = -1;
                    actionTable[9][4] = -1;
                }
            }
        }
    }

    /**
     * Only a unit with health left, not in state 6 or 7 and not of type 9, raises the alarm. Each
     * qualifying call resets the timer to 15.
     */
    private static void triggerAlarm(int i) {
        if (unitState[i] != 6 && unitState[i] != 7 && unitHealth[i] != 0) {
            if (entityType[i] != 9) {
                alarmTimer = 15;
                alarm = true;
            }
        }
    }

    /**
     * Spawns run once every boxWidth ticks, so boxWidth must not be zero. Each area cell marked 1
     * fills at most one free slot. A slot is free when it is not 0 and its health is 0. With no
     * free slot, that spawn is dropped.
     */
    private static void spawnTick() {
        scrollX++;
        if (scrollX % boxWidth == 0) {
            byte kindA = 0;
            byte kindB = 0;
            for (int layer = 0; layer < layerCount; layer++) {
                for (int cell = 0; cell < areaFrom[layer].length; cell++) {
                    if (areaFrom[layer][cell] == 1) {
                        int typeCode;
                        int entityKind;
                        if (difficultyState == 100) {
                            typeCode = 2;
                            entityKind = typeCode;
                        } else {
                            if (difficultyState == 101) {
                                typeCode = 4;
                                entityKind = typeCode;
                            } else {
                                if (difficultyState == 102) {
                                    entityKind = 3;
                                    // nextInt() % 3 lies in -2..2, so abs gives 0..2. Mapping 2 to
                                    // 3 leaves kindA in {0, 1, 3}, while kindB stays in {0, 1, 2}.
                                    // For other difficulty states both stay 0.
                                    if ((kindA = (byte) Math.abs(random.nextInt() % 3)) == 2) {
                                        kindA = 3;
                                    }
                                    kindB = (byte) Math.abs(random.nextInt() % 3);
                                } else {
                                    typeCode = 6;
                                    entityKind = typeCode;
                                }
                            }
                        }
                        for (int slot = 0; slot < entityCount; slot++) {
                            if (slot != 0 && unitHealth[slot] == 0) {
                                effectBytes[slot] = kindA;
                                effectIds[slot] = kindB;
                                entityType[slot] = (byte) entityKind;
                                unitState[slot] = 0;
                                addEffect(slot, layer, areaX[layer][cell], areaY[layer][cell]);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Once scrollX passes barMax2, this runs on every later tick, not just once.
        if (scrollX > barMax2) {
            difficulty2 = scrollY >= offsetY ? (byte) 2 : (byte) 3;
            selectAction(finalMode);
        }
    }

    /**
     * Entity 0 is the reference unit and is never tested. Other living entities are tested only
     * while within twice the camera slack of it on both axes.
     */
    private static void checkHits() {
        for (int e = 1; e < entityCount; e++) {
            if (unitHealth[e] > 0) {
                int dx = unitX[e] - unitX[0];
                int dy = unitY[e] - unitY[0];
                if (dx < 2 * cameraSlackX && dx > -2 * cameraSlackX && dy > -2 * cameraSlackY && dy < 2 * cameraSlackY) {
                    int block = -1;
                    // A chunk spans cellWidth2 * cellWidth pixels, so with 16 and 8 an x of 300
                    // lands in chunk 2.
                    int cellX = unitX[e] / (cellWidth2 * cellWidth);
                    int cellY = unitY[e] / (cellHeight2 * cellHeight);
                    if (cellX >= 0 && cellX < mapChunksX && cellY >= 0 && cellY < mapRows) {
                        // chunkIndex holds block number + 1, so 0 gives -1 and the entity is
                        // skipped.
                        block = (chunkIndex[cellX][cellY] - 1);
                    }
                    if (block < 0) {
                        continue;
                    }
                    int blockIndex = block;
                    for (int code = 0; code < cellCodes[blockIndex].length; code++) {
                        if (cellCodes[blockIndex][code] != cellTarget) {
                            continue;
                        }
                        int leftReach = hitLeft[entityType[e]];
                        int rightReach = hitRight[entityType[e]];
                        int enemyOffX = enemyOffsetX[entityType[e]];
                        int bottomReach = hitBottom[entityType[e]];
                        // The cell's pixel position is its offset plus the block's base times the
                        // cell size, all scaled by cellWidth2 or cellHeight2. The right reach and
                        // enemyOffX are passed negated.
                        if (checkCollision(unitX[e], unitY[e], leftReach, -rightReach, bottomReach, -enemyOffX, (cellOffsetX[blockIndex][code] + (blockType[blockIndex] * cellWidth)) * cellWidth2, (cellOffsetY[blockIndex][code] + (blockRotation[blockIndex] * cellHeight)) * cellHeight2, cellHeight2 / 3, 0, cellWidth2, 0)) {
                            unitHealth[e] = 0;
                            // The low bit of the unit state picks frame 4 when it is 0 and frame 5
                            // when it is 1.
                            setSpriteFrame(e, (unitState[e] & 1) == 0 ? (byte) 4 : (byte) 5);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mode 0 wraps past the last frame, mode 1 holds on the last frame, and any other mode returns
     * frame + 1 unchecked. An out-of-range seq falls back to sequence 0. The result is cast to a
     * byte, so frames above 127 come back negative.
     */
    private static byte advanceFrame(Sprite sprite, int seq, int frame, int mode) {
        if (seq >= sprite.sequenceFrames.length) {
            seq = 0;
        }
        frame++;
        int wrapped;
        if (mode == 0) {
            if (frame >= sprite.sequenceFrames[seq].length) {
                wrapped = frame % sprite.sequenceFrames[seq].length;
                frame = wrapped;
            }
        } else {
            if (mode == 1 && frame >= sprite.sequenceFrames[seq].length) {
                wrapped = sprite.sequenceFrames[seq].length - 1;
                frame = wrapped;
            }
        }
        return (byte) frame;
    }

    /**
     * Returns the offset change from frame "from" to "frame". A negative from counts as 0, and a
     * frame past the end counts as the last one. The Y version below follows the same rules.
     */
    private static short partDeltaX(Sprite sprite, int seq, int frame, int from) {
        if (seq >= sprite.sequenceFrames.length) {
            seq = 0;
        }
        int last = frame >= sprite.frameOffsetX[seq].length ? sprite.frameOffsetX[seq].length - 1 : frame;
        int first = from < 0 ? 0 : from;
        return (short) (sprite.frameOffsetX[seq][last] - sprite.frameOffsetX[seq][first]);
    }

    private static short partDeltaY(Sprite sprite, int seq, int frame, int from) {
        if (seq >= sprite.sequenceFrames.length) {
            seq = 0;
        }
        int last = frame >= sprite.frameOffsetY[seq].length ? sprite.frameOffsetY[seq].length - 1 : frame;
        int first = from < 0 ? 0 : from;
        return (short) (sprite.frameOffsetY[seq][last] - sprite.frameOffsetY[seq][first]);
    }

    /**
     * Mode 1 skips the whole frame when its bounding box is off screen. Mode 2 also skips each
     * part that is off screen. Other modes draw everything. A frame index past the end wraps
     * modulo the sequence length.
     */
    public static final void drawSprite(Sprite sprite, int seq, int frame, int x, int y, int mode, Graphics graphics) {
        // Integrity check: nothing is drawn unless the table entry matches
        if (checksum != hashString(stringTable[14]) - keyOffset) {
            return;
        }
        if (seq >= sprite.sequenceFrames.length) {
            seq = 0;
        }
        if (frame >= sprite.sequenceFrames[seq].length) {
            frame %= sprite.sequenceFrames[seq].length;
        }
        short partCount = sprite.sequenceFrames[seq][frame];
        short offX = sprite.frameOffsetX[seq][frame];
        short offY = sprite.frameOffsetY[seq][frame];
        int px = x + offX;
        int py = y + offY;
        if ((mode == 1 || mode == 2) && (px + (sprite.spriteLeft[partCount] - screenWidth) > 0
                || px + sprite.spriteRight[partCount] < 0
                || py + (sprite.spriteTop[partCount] - screenHeight) > 0
                || py + sprite.spriteBottom[partCount] < 0)) {
            return;
        }
        int length = sprite.partImageIds[partCount].length;
        for (int part = 0; part < length; part++) {
            short imageId = sprite.partImageIds[partCount][part];
            short dx = sprite.partOffsetX[partCount][part];
            short dy = sprite.partOffsetY[partCount][part];
            int drawX = x + dx + offX;
            int drawY = y + dy + offY;
            if (sprite.images[imageId] != null && imageId >= 0) {
                if (mode == 2) {
                    if (drawX - screenWidth > 0) {
                        continue;
                    }
                    if (drawX + sprite.imageWidth[imageId] < 0) {
                        continue;
                    }
                    if (drawY - screenHeight > 0) {
                        continue;
                    }
                    if (drawY + sprite.imageHeight[imageId] < 0) {
                        continue;
                    }
                }
                // In MIDP an anchor of 0 is treated as TOP | LEFT, so drawX and drawY are the
                // image's top-left corner.
                graphics.drawImage(sprite.images[imageId], drawX, drawY, 0);
            }
        }
    }

    /**
     * Like drawSprite, but image ids 31-34 are swapped for id + 16 * variantA and ids 35-46 for id
     * + 16 * variantB. For example, id 33 with variantA 2 draws image 65. A negative variant hides
     * those parts.
     */
    private static void drawSpriteVariant(Sprite sprite, int seq, int frame, int x, int y, int mode, Graphics graphics, byte variantA, byte variantB) {
        if (seq >= sprite.sequenceFrames.length) {
            seq = 0;
        }
        if (frame >= sprite.sequenceFrames[seq].length) {
            frame %= sprite.sequenceFrames[seq].length;
        }
        short partCount = sprite.sequenceFrames[seq][frame];
        short offX = sprite.frameOffsetX[seq][frame];
        short offY = sprite.frameOffsetY[seq][frame];
        int px = x + offX;
        int py = y + offY;
        if ((mode == 1 || mode == 2) && (px + (sprite.spriteLeft[partCount] - screenWidth) > 0
                || px + sprite.spriteRight[partCount] < 0
                || py + (sprite.spriteTop[partCount] - screenHeight) > 0
                || py + sprite.spriteBottom[partCount] < 0)) {
            return;
        }
        int length = sprite.partImageIds[partCount].length;
        for (int part = 0; part < length; part++) {
            int imageId = sprite.partImageIds[partCount][part];
            short dx = sprite.partOffsetX[partCount][part];
            short dy = sprite.partOffsetY[partCount][part];
            int drawX = x + dx + offX;
            int drawY = y + dy + offY;
            // The null check and the mode 2 culling use the base image and its size, before any
            // variant swap, so the base image must be loaded for its variant to be drawn.
            if (sprite.images[imageId] != null) {
                if (mode == 2) {
                    if (drawX - screenWidth > 0) {
                        continue;
                    }
                    if (drawX + sprite.imageWidth[imageId] < 0) {
                        continue;
                    }
                    if (drawY - screenHeight > 0) {
                        continue;
                    }
                    if (drawY + sprite.imageHeight[imageId] < 0) {
                        continue;
                    }
                }
                if (imageId >= 31 && imageId <= 34) {
                    int variantId = variantA >= 0 ? imageId + 16 * variantA : -1;
                    imageId = variantId;
                } else {
                    if (imageId >= 35 && imageId <= 46) {
                        int variantId = variantB >= 0 ? imageId + 16 * variantB : -1;
                        imageId = variantId;
                    }
                }
                if (imageId < 0 || sprite.images[imageId] == null) {
                    continue;
                }
                graphics.drawImage(sprite.images[imageId], drawX, drawY, 0);
            }
        }
    }

}
