import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static BPGameMIDlet midlet;
    public static final Random random;
    public static int mainState;
    public static int cameraSnapRangeX;
    public static int cameraSnapRangeY;
    public static final int cameraLeadEven;
    public static final int cameraLeadOdd;
    public static final int cameraLeadAltEven;
    public static final int cameraLeadAltOdd;
    public static int gameMode;
    public static int subMode;
    public static boolean bossLevel;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static short savedPlayerHealth;
    public static int levelId;
    public static int scrollStep;
    public static int blinkTimer;
    public static int bulletY;
    public static int delayTimer;
    public static int counter;
    public static int cameraX;
    public static int cameraY;
    public static Sprite[] sprites;
    public static int cellWidth;
    public static int cellHeight;
    public static int cameraX2;
    public static int cameraY2;
    public static int cellWidth2;
    public static int cellHeight2;
    public static byte mapChunksX;
    public static byte mapRows;
    public static byte[][] chunkIndex;
    public static byte layerCount;
    public static byte[] blockType;
    public static byte[] blockRotation;
    public static boolean[][][] blockPixels;
    public static int entityCount;
    public static byte[] entityType;
    public static boolean[] entityActive;
    public static boolean[] enemyChasing;
    public static boolean[] doorOpen;
    public static byte[] unitState;
    public static byte[] actionIndex;
    /**
     * Unit arrays are entityCount long, and slot 0 is the player.
     */
    public static int[] unitX;
    public static int[] unitY;
    public static int[] entityVelX;
    public static int[] entityVelY;
    public static short[] unitHealth;
    public static byte[] colorBytes;
    public static byte[] animFrame;
    public static byte[] animIds2;
    public static short[] cooldown;
    public static boolean[] spriteDead;
    public static byte[] effectBytes;
    public static byte[] effectIds;
    public static int[] animForType;
    public static byte[][] animFrameTable;
    public static byte[][] animNextTable;
    public static byte[][] animTransitionTable;
    public static int[] maxHealth;
    public static int bulletCount;
    public static byte[] effectType;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] bulletVelX;
    public static int[] effectStartY;
    public static int[] bulletTimer;
    public static byte[] charMap;
    public static byte[] charWidths2;
    public static boolean[] charVisible;
    public static boolean[] charFlags;
    public static byte[] effectTimer;
    public static int[] effectDelay;
    public static int[] frameLookup;
    public static int projectileCount;
    /**
     * Effect slots, projectileCount long: musicIds holds the type or -1 when free. The same index
     * in charWidths and charHeights holds the position, in musicBytes the frame and in animFrames
     * the delay.
     */
    public static byte[] musicIds;
    public static int[] charWidths;
    public static int[] charHeights;
    public static byte[] musicBytes;
    public static int[] animFrames;
    public static byte[] bulletType;
    public static byte[] bulletDir;
    public static boolean[] channelActive;
    public static byte[][] areaFrom;
    public static byte[][] areaX;
    public static byte[][] areaY;
    public static boolean[][] cellOccupancy;
    private static String[] lookupStrings;
    private static long clockBase;
    private int hashC;
    private static int checkToken10 = -93731927;
    private static long checkToken15 = 1333439271;

    // Counts and allocates the level's units and enemies, then places them from the area data.
    private static void initEntities() {
        scrollStep = cellWidth2;
        entityCount = 0;
        bulletCount = 0;
        // Boss levels use a fixed eleven unit slots and no bullet slots. Their area data must hold
        // no more unit cells than fit in slots 1 to 10, and none of types 3, 6, 11, 12 or 13.
        if (bossLevel) {
            entityCount = 11;
            bulletCount = 0;
        } else {
            for (int layer = 0; layer < layerCount; layer++) {
                for (int cell = 0; cell < areaFrom[layer].length; cell++) {
                    byte type = areaFrom[layer][cell];
                    // This count must match the placement pass below. Each listed type takes one
                    // unit slot, type 15 takes eight, and other types take none. Type 4 goes into
                    // slot 0 instead of a new slot while placement starts at 1, so the arrays have
                    // room only if the area data holds at least one type-4 cell.
                    if (type == 1 || type == 2 || type == 4 || type == 5 || type == 7
                            || type == 14 || type == 16 || type == 17) {
                        entityCount += 1;
                    } else if (type == 6 || type == 3 || type == 11 || type == 12 || type == 13) {
                        bulletCount++;
                    } else if (type == 15) {
                        entityCount += 8;
                    }
                }
            }
        }
        entityType = new byte[entityCount];
        enemyChasing = new boolean[entityCount];
        doorOpen = new boolean[entityCount];
        unitState = new byte[entityCount];
        actionIndex = new byte[entityCount];
        unitX = new int[entityCount];
        unitY = new int[entityCount];
        entityVelX = new int[entityCount];
        entityVelY = new int[entityCount];
        unitHealth = new short[entityCount];
        colorBytes = new byte[entityCount];
        animFrame = new byte[entityCount];
        animIds2 = new byte[entityCount];
        cooldown = new short[entityCount];
        spriteDead = new boolean[entityCount];
        entityActive = new boolean[entityCount];
        effectBytes = new byte[entityCount];
        effectIds = new byte[entityCount];
        entityType[0] = 0;
        enemyChasing[0] = false;
        doorOpen[0] = false;
        spriteDead[0] = false;
        entityActive[0] = true;
        unitState[0] = 1;
        // Modes 2, 7 and 10 start the player in state 0, modes 8 and 11 in state 31, and all
        // others in state 1.
        if (gameMode != 2 && gameMode != 7 && gameMode != 10) {
            if (gameMode == 8 || gameMode == 11) {
                unitState[0] = 31;
            }
        } else {
            unitState[0] = 0;
        }
        // On boss levels this is replaced with savedPlayerHealth at the end of this method.
        unitHealth[0] = (short) maxHealth[entityType[0]];
        colorBytes[0] = 0;
        animFrame[0] = 0;
        animIds2[0] = 0;
        for (int i = 1; i < entityCount; i++) {
            enemyChasing[i] = false;
            doorOpen[i] = false;
            spriteDead[i] = false;
            entityActive[i] = true;
            unitState[i] = 1;
        }
        effectType = new byte[bulletCount];
        // entityX and entityY are indexed by bullet slot, not unit slot.
        entityX = new int[bulletCount];
        entityY = new int[bulletCount];
        bulletVelX = new int[bulletCount];
        effectStartY = new int[bulletCount];
        bulletTimer = new int[bulletCount];
        charMap = new byte[bulletCount];
        charWidths2 = new byte[bulletCount];
        charVisible = new boolean[bulletCount];
        charFlags = new boolean[bulletCount];
        effectTimer = new byte[bulletCount];
        effectDelay = new int[bulletCount];
        for (int i = 0; i < bulletCount; i++) {
            effectType[i] = 1;
            // The timer is read while every slot still has type 1, so placed bullets keep
            // frameLookup[1] even after effectType is overwritten below.
            bulletTimer[i] = frameLookup[effectType[i]];
            charVisible[i] = false;
            charFlags[i] = true;
        }
        int entity = 1;
        int enemy = 0;
        for (int layer = 0; layer < layerCount; layer++) {
            cells: for (int cell = 0; cell < areaFrom[layer].length; cell++) {
                int placed;
                byte type = areaFrom[layer][cell];
                if (type == 1) {
                    // levelId / 3 groups levels in threes: 0-2 give 0, 3-5 give 1, and so on. Boss
                    // levels 100 to 103 are matched by exact id instead.
                    if (levelId / 3 == 0 || (bossLevel && levelId == 100)) {
                        entityType[entity] = 2;
                    } else if (levelId / 3 == 3 || (bossLevel && levelId == 101)) {
                        entityType[entity] = 4;
                    } else if (levelId / 3 == 1) {
                        entityType[entity] = 8;
                    } else if (levelId / 3 == 2 || (bossLevel && levelId == 102)) {
                        entityType[entity] = 3;
                        // The remainder of nextInt() % 3 lies in -2..2, so abs gives 0..2. A 2 is
                        // then remapped to 3, leaving 0, 1 or 3.
                        effectBytes[entity] = (byte) Math.abs(random.nextInt() % 3);
                        if (effectBytes[entity] == 2) {
                            effectBytes[entity] = 3;
                        }
                        effectIds[entity] = (byte) Math.abs(random.nextInt() % 3);
                    } else if (bossLevel && levelId == 103) {
                        entityType[entity] = 6;
                    }
                    placed = entity;
                } else if (type == 2) {
                    if (levelId / 3 == 1 || levelId / 3 == 3) {
                        entityType[entity] = 6;
                    } else if (levelId / 3 == 2) {
                        entityType[entity] = 8;
                    }
                    placed = entity;
                } else if (type == 7) {
                    if (levelId / 3 == 1) {
                        entityType[entity] = 4;
                    } else if (levelId / 3 == 2) {
                        entityType[entity] = 8;
                    } else if (levelId / 3 == 3) {
                        entityActive[entity] = false;
                        enemyChasing[entity] = true;
                        entityType[entity] = 11;
                        unitState[entity] = 22;
                        setUnitState(entity, (byte) 22);
                    }
                    placed = entity;
                } else if (type == 14) {
                    if (levelId / 3 == 0) {
                        entityType[entity] = 1;
                    }
                    placed = entity;
                } else if (type == 16) {
                    if (levelId / 3 == 1) {
                        entityType[entity] = 7;
                    }
                    placed = entity;
                } else {
                    if (type == 4) {
                        // The player's start position
                        placeEntity(0, layer, areaX[layer][cell], areaY[layer][cell]);
                        // The player reuses slot 0, so entity is not advanced.
                        continue;
                    }
                    if (type == 6 || type == 3 || type == 11 || type == 12 || type == 13) {
                        effectType[enemy] = type;
                        // blockType[layer] and blockRotation[layer] count whole blocks of
                        // cellWidth columns and cellHeight rows. X is the cell centre and Y its
                        // top edge. E.g. blockType 2, cellWidth 8, areaX 3, cellWidth2 16 give (16
                        // + 3) * 16 + 8 = 312.
                        entityX[enemy] = (blockType[layer] * cellWidth + areaX[layer][cell]) * cellWidth2 + cellWidth2 / 2;
                        entityY[enemy] = (blockRotation[layer] * cellHeight + areaY[layer][cell]) * cellHeight2;
                        if (type == 11 || type == 12 || type == 13) {
                            charFlags[enemy] = false;
                            setupEnemy(enemy);
                        }
                        enemy++;
                        continue;
                    }
                    if (type == 15) {
                        // Two groups of four parts, one for each side
                        for (byte side = 0; side < 2; side++) {
                            entityType[entity] = 5;
                            unitHealth[entity] = (short) maxHealth[entityType[entity]];
                            entityActive[entity] = false;
                            // Side 0 gives a factor of -1 and side 1 gives +1, so the two groups
                            // mirror each other in x. The y offsets come out at 4, 3.5, 4 and 5
                            // cell heights above the cell. Health is set here because these parts
                            // skip placeEntity.
                            unitX[entity] = (blockType[layer] * cellWidth + areaX[layer][cell]) * cellWidth2 + (2 * side - 1) * cellWidth2;
                            unitY[entity] = (blockRotation[layer] * cellHeight + areaY[layer][cell]) * cellHeight2 + 3 * cellHeight2 / 2 - cellHeight2 / 2 - 5 * cellHeight2;
                            unitState[entity] = (byte) (0 + side);
                            entity++;
                            entityType[entity] = 5;
                            unitHealth[entity] = (short) maxHealth[entityType[entity]];
                            entityActive[entity] = false;
                            unitX[entity] = (blockType[layer] * cellWidth + areaX[layer][cell]) * cellWidth2 + (2 * side - 1) * cellWidth2 / 2;
                            unitY[entity] = (blockRotation[layer] * cellHeight + areaY[layer][cell]) * cellHeight2 + 2 * cellHeight2 - cellHeight2 / 2 - 5 * cellHeight2;
                            unitState[entity] = (byte) (24 + side);
                            entity++;
                            entityType[entity] = 5;
                            unitHealth[entity] = (short) maxHealth[entityType[entity]];
                            entityActive[entity] = false;
                            unitX[entity] = (blockType[layer] * cellWidth + areaX[layer][cell]) * cellWidth2 + (2 * side - 1) * 3 * cellWidth2 / 2;
                            unitY[entity] = (blockRotation[layer] * cellHeight + areaY[layer][cell]) * cellHeight2 + 3 * cellHeight2 / 2 - cellHeight2 / 2 - 5 * cellHeight2;
                            unitState[entity] = (byte) (24 + side);
                            entity++;
                            entityType[entity] = 5;
                            unitHealth[entity] = (short) maxHealth[entityType[entity]];
                            entityActive[entity] = false;
                            unitX[entity] = (blockType[layer] * cellWidth + areaX[layer][cell]) * cellWidth2 + (2 * side - 1) * cellWidth2 / 2;
                            unitY[entity] = (blockRotation[layer] * cellHeight + areaY[layer][cell]) * cellHeight2 + cellHeight2 / 2 - cellHeight2 / 2 - 5 * cellHeight2;
                            unitState[entity] = (byte) (22 + side);
                            entity++;
                        }
                        // entity was already advanced eight times inside the loop, so the shared
                        // increment below is skipped.
                        continue cells;
                    }
                    if (type == 5) {
                        entityType[entity] = 9;
                        entityActive[entity] = false;
                        unitState[entity] = 0;
                        effectBytes[entity] = 3;
                        effectIds[entity] = -1;
                        if (levelId == 1) {
                            unitState[entity] = 20;
                            unitHealth[entity] = 1;
                            effectBytes[entity] = 1;
                            effectIds[entity] = -1;
                        }
                        placed = entity;
                    } else {
                        if (type != 17) {
                            // Unhandled types take no slot, matching the count pass.
                            continue;
                        }
                        entityType[entity] = 10;
                        unitState[entity] = 0;
                        effectBytes[entity] = 2;
                        effectIds[entity] = 0;
                        placed = entity;
                    }
                }
                placeEntity(placed, layer, areaX[layer][cell], areaY[layer][cell]);
                entity++;
            }
        }
        // This must run after the player slot has its position. Snapping puts the camera on the
        // player at once instead of easing in from its old place.
        followPlayer(true);
        if (bossLevel) {
            // Boss levels carry the player's health over instead of the maximum set above. Slots
            // left unplaced get zero health.
            unitHealth[0] = savedPlayerHealth;
            for (int i = entity; i < entityCount; i++) {
                unitHealth[i] = 0;
            }
        }
    }

    private static void placeEntity(int index, int layer, int cellX, int cellY) {
        unitHealth[index] = (short) maxHealth[entityType[index]];
        unitX[index] = (blockType[layer] * cellWidth + cellX) * cellWidth2 + cellWidth2 / 2;
        unitY[index] = (blockRotation[layer] * cellHeight + cellY) * cellHeight2;
    }

    private static void resetChannels() {
        // Integrity check against the hashed lookup string
        if (checkToken10 != hashString(lookupStrings[10]) - clockBase) {
            // When the check fails, channelActive keeps whatever array it held before.
            return;
        }
        // After these steps, slots 6 to 29, 31, 32 and 34 are false and all others true.
        channelActive = new boolean[100];
        for (int i = 0; i < 100; i++) {
            channelActive[i] = true;
        }
        for (int i = 7; i < 30; i++) {
            channelActive[i] = false;
        }
        channelActive[6] = false;
        channelActive[30] = true;
        channelActive[31] = false;
        channelActive[32] = false;
        channelActive[34] = false;
    }

    private static void clearEffectSlots() {
        for (int i = 0; i < projectileCount; i++) {
            // -1 marks a free slot, and the spawn methods only fill slots holding -1.
            musicIds[i] = -1;
        }
    }

    private static boolean overlaps(int x1, int y1, int top1, int bottom1, int right1, int left1, int x2, int y2,
            int top2, int bottom2, int left2, int right2) {
        // True when x1+left1 <= x2+left2, x1+right1 >= x2+right2, y1+top1 >= y2+bottom2 and
        // y1+bottom1 <= y2+top2, all inclusive. The first box passes right before left, the second
        // left before right.
        return x1 - x2 + (left1 - left2) <= 0 && x1 - x2 + (right1 - right2) >= 0 && y1 - y2 + (top1 - bottom2) >= 0
                && y1 - y2 + (bottom1 - top2) <= 0;
    }

    // Eases the camera towards its target, snapping once it is within one step.
    private static void process() {
        // Within one step of the target the camera snaps and the step drops back to blinkTimer.
        // Otherwise it moves one step, and the next step is a quarter of the distance left, never
        // below blinkTimer. E.g. 1000 away with step 100 and minimum 10, it moves to 900 and the
        // next step is 225.
        if (cameraX2 < cameraX + delayTimer && cameraX2 > cameraX - delayTimer) {
            cameraX2 = cameraX;
            delayTimer = blinkTimer;
        } else {
            if (cameraX2 > cameraX) {
                cameraX2 -= delayTimer;
                delayTimer = Math.max((cameraX2 - cameraX) >> 2, blinkTimer);
            } else {
                cameraX2 += delayTimer;
                delayTimer = Math.max((-cameraX2 + cameraX) >> 2, blinkTimer);
            }
        }

        // The vertical axis follows the same rule, with counter as the step and bulletY as its
        // minimum.
        if (cameraY2 < cameraY + counter && cameraY2 > cameraY - counter) {
            cameraY2 = cameraY;
            counter = bulletY;
        } else {
            if (cameraY2 > cameraY) {
                cameraY2 -= counter;
                counter = Math.max((cameraY2 - cameraY) >> 2, bulletY);
            } else {
                cameraY2 += counter;
                counter = Math.max((-cameraY2 + cameraY) >> 2, bulletY);
            }
        }
    }

    private static void followPlayer() {
        followPlayer(false);
    }

    // Moves the camera towards the player; snap jumps straight to the target.
    private static void followPlayer(boolean snap) {
        int playerX = unitX[0] - spriteOffsetX(sprites[animForType[entityType[0]]], animFrame[0], animIds2[0], 0);
        int playerY = unitY[0] - spriteOffsetY(sprites[animForType[entityType[0]]], animFrame[0], animIds2[0], 0);
        int targetX;
        int targetY;
        // States 20/34 and 21/35 use their own horizontal leads and a larger vertical offset. All
        // other states pick the lead by whether the state is even or odd.
        if (unitState[0] == 20 || unitState[0] == 34) {
            targetX = playerX + cameraLeadAltEven;
            targetY = playerY - 136533;
        } else if (unitState[0] == 21 || unitState[0] == 35) {
            targetX = playerX + cameraLeadAltOdd;
            targetY = playerY - 136533;
        } else {
            targetX = playerX + ((unitState[0] & 1) == 0 ? cameraLeadEven : cameraLeadOdd);
            targetY = playerY - 54613;
        }
        if (cameraX2 < targetX + delayTimer && cameraX2 > targetX - delayTimer) {
            cameraX2 = targetX;
            delayTimer = blinkTimer;
        } else {
            int distance;
            if (cameraX2 > targetX) {
                cameraX2 -= delayTimer;
                distance = cameraX2 - targetX;
            } else {
                cameraX2 += delayTimer;
                distance = -cameraX2 + targetX;
            }
            delayTimer = Math.max(distance >> 2, blinkTimer);
        }
        if (cameraY2 < targetY + counter && cameraY2 > targetY - counter) {
            cameraY2 = targetY;
            counter = bulletY;
        } else {
            int distance;
            if (cameraY2 > targetY) {
                cameraY2 -= counter;
                distance = cameraY2 - targetY;
            } else {
                cameraY2 += counter;
                distance = -cameraY2 + targetY;
            }
            counter = Math.max(distance >> 2, bulletY);
        }
        // Whatever the easing did, the camera never stays farther than cameraSnapRangeX or
        // cameraSnapRangeY from the target.
        if (cameraX2 > targetX + cameraSnapRangeX || cameraX2 < targetX - cameraSnapRangeX) {
            cameraX2 = targetX;
        }
        if (cameraY2 > targetY + cameraSnapRangeY || cameraY2 < targetY - cameraSnapRangeY) {
            cameraY2 = targetY;
        }
        // Snapping still leaves delayTimer and counter as the easing above set them.
        if (snap) {
            cameraX2 = targetX;
            cameraY2 = targetY;
        }
    }

    // Puts an effect in the first free slot, starting on a random frame of its animation.
    private static void spawnEffect(byte type, int x, int y, int delay) {
        // If every slot is taken, the effect is dropped without notice.
        for (int i = 0; i < projectileCount; i++) {
            if (musicIds[i] == -1) {
                musicIds[i] = type;
                charWidths[i] = x;
                charHeights[i] = y;
                // The start frame is drawn at random from the frame count of animation
                // bulletDir[type] in sprite bulletType[type].
                musicBytes[i] = (byte) (Math.abs(random.nextInt()) % sprites[bulletType[musicIds[i]]].animations[bulletDir[musicIds[i]]].length);
                animFrames[i] = delay;
                return;
            }
        }
    }

    // Types 0 and 1 check the 3x3 cells around the point and switch to 13 or 14 when not standing on ground.
    private static void spawnTerrainEffect(byte type, int x, int y, int delay) {
        if (type == 0 || type == 1) {
            // Type 0 samples the point's column and the two to its left, type 1 the point's column
            // and the two to its right. Rows start from y raised by cellHeight2 / 16.
            int startCol = x / cellWidth2 + (type == 0 ? -2 : 0);
            int startRow = (y - (cellHeight2 >> 4)) / cellHeight2;
            for (int row = 0; row < 3; row++) {
                int chunkRow = (startRow + row) / cellHeight;
                int cellRow = startRow + row - chunkRow * cellHeight;
                for (int col = 0; col < 3; col++) {
                    int chunkCol = (startCol + col) / cellWidth;
                    int cellCol = startCol + col - chunkCol * cellWidth;
                    int chunk;
                    if (chunkCol >= 0 && chunkCol < mapChunksX && chunkRow >= 0 && chunkRow < mapRows
                            && (chunk = chunkIndex[chunkCol][chunkRow] - 1) != -1) {
                        // Each cell contributes four vertical samples, so cellOccupancy[col] holds
                        // twelve rows for the three cells.
                        cellOccupancy[col][4 * row] = blockPixels[chunk][cellCol][4 * cellRow];
                        cellOccupancy[col][4 * row + 1] = blockPixels[chunk][cellCol][4 * cellRow + 1];
                        cellOccupancy[col][4 * row + 2] = blockPixels[chunk][cellCol][4 * cellRow + 2];
                        cellOccupancy[col][4 * row + 3] = blockPixels[chunk][cellCol][4 * cellRow + 3];
                    } else {
                        cellOccupancy[col][4 * row] = false;
                        cellOccupancy[col][4 * row + 1] = false;
                        cellOccupancy[col][4 * row + 2] = false;
                        cellOccupancy[col][4 * row + 3] = false;
                    }
                }
            }
            // subRow is the quarter-cell row of the point within the sampled block. E.g.
            // cellHeight2 64 and y 200 give 196 / 16 - 3 * 4 = 0.
            int subRow = (y - (cellHeight2 >> 4)) / (cellHeight2 >> 2) - (startRow << 2);
            // The type is kept only when all three columns are solid at subRow and all three are
            // empty at subRow + 1. Otherwise 0 becomes 13 and 1 becomes 14.
            if (!cellOccupancy[0][subRow] || !cellOccupancy[1][subRow] || !cellOccupancy[2][subRow]
                    || cellOccupancy[0][subRow + 1] || cellOccupancy[1][subRow + 1] || cellOccupancy[2][subRow + 1]) {
                type = type == 0 ? (byte) 13 : (byte) 14;
            }
        }
        for (int i = 0; i < projectileCount; i++) {
            if (musicIds[i] == -1) {
                musicIds[i] = type;
                charWidths[i] = x;
                charHeights[i] = y;
                // Terrain effects start at frame -1 instead of a random frame.
                musicBytes[i] = -1;
                animFrames[i] = delay;
                return;
            }
        }
    }

    private static void moveEffects(byte type, int x, int y) {
        for (int i = 0; i < projectileCount; i++) {
            // This moves every slot of this type, not only the first.
            if (musicIds[i] == type) {
                charWidths[i] = x;
                charHeights[i] = y;
            }
        }
    }

    private static int findEffect(byte type) {
        for (int i = 0; i < projectileCount; i++) {
            if (musicIds[i] == type) {
                return i;
            }
        }
        return -1;
    }

    private static void removeEffect(byte type, int x, int y) {
        for (int i = 0; i < projectileCount; i++) {
            // Only the first slot matching both type and exact position is freed.
            if (musicIds[i] == type && charWidths[i] == x && charHeights[i] == y) {
                musicIds[i] = -1;
                return;
            }
        }
    }

    private static void addTerrainEffect(byte type, int x, int y) {
        // Integrity check against the hashed lookup string
        if (checkToken15 != hashString(lookupStrings[15]) - clockBase) {
            return;
        }
        // Terrain effects added this way get delay -1.
        spawnTerrainEffect(type, x, y, -1);
    }

    // States 12 and 13 alternate between the action's two animations.
    private static void setUnitState(int index, byte state) {
        // Every state change sets enemyChasing and resets animIds2.
        enemyChasing[index] = true;
        unitState[index] = state;
        animIds2[index] = 0;
        if (state != 12 && state != 13) {
            animFrame[index] = animFrameTable[entityType[index]][unitState[index]];
        } else if (animFrame[index] == animNextTable[entityType[index]][actionIndex[index]]) {
            animFrame[index] = animTransitionTable[entityType[index]][actionIndex[index]];
        } else {
            animFrame[index] = animNextTable[entityType[index]][actionIndex[index]];
        }
    }
}
