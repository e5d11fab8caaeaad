import javax.microedition.lcdui.Canvas;

/**
 * Units and bullets are stored in parallel static arrays indexed by unit or bullet number, and
 * unit 0 gets extra handling. Larger Y is higher: a box reaches Y + top upward and Y - bottom
 * downward.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static BPGameMIDlet midlet;
    public static int offsetY;
    public static int cameraSlackX;
    public static int cameraSlackY;
    public static final int screenWidth;
    public static final int screenHeight;
    public static int frameCount;
    public static int ticks;
    public static boolean paused;
    public static Sprite[] sprites;
    public static int gameState;
    public static int menuIndex;
    public static int cellWidth;
    public static int cellHeight;
    public static int cellWidth2;
    public static int cellHeight2;
    public static byte mapChunksX;
    public static byte mapRows;
    /**
     * Holds the block number plus one for each chunk column and row; 0 means the chunk has no
     * block.
     */
    public static byte[][] chunkIndex;
    public static byte[] blockType;
    public static byte[] blockRotation;
    /**
     * Indexed [block][cell column][cell row * 4 + sub-row], so each map cell has four vertical
     * sub-rows of solidity.
     */
    public static boolean[][][] blockPixels;
    public static int entityCount;
    public static byte[] entityType;
    public static boolean[] entityActive;
    public static boolean[] enemyChasing;
    public static boolean[] doorOpen;
    public static byte[] unitState;
    public static byte[] actionIndex;
    public static int[] unitX;
    public static int[] unitY;
    public static int[] entityVelX;
    public static int[] entityVelY;
    public static short[] unitHealth;
    public static byte[] colorBytes;
    public static byte[] animFrame;
    public static byte[] animIds2;
    public static short[] cooldown;
    public static int[] animForType;
    public static byte[][] animFrameTable;
    public static byte[][] animNextTable;
    public static byte[][] animTransitionTable;
    public static boolean[][] animLoopFlags;
    public static boolean[] menuEnabled;
    // Per entity type: extent above, below, to the left and to the right of the unit's position
    public static int[] hitLeft;
    public static int[] hitRight;
    public static int[] enemyOffsetX;
    public static int[] hitBottom;
    public static int bulletCount;
    public static byte[] effectType;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] bulletTimer;
    public static boolean[] charFlags;
    public static byte[][] cellCodes;
    public static byte[][] cellOffsetX;
    public static byte[][] cellOffsetY;
    public static boolean[] channelActive;
    /**
     * Scratch grid indexed [column][row * 4 + sub-row] around the unit being moved. It must be at
     * least as large as the window built in applyUnitStep.
     */
    public static boolean[][] cellOccupancy;

    /**
     * Advances a unit's animation. When the animation ends it picks the next state, and otherwise
     * it adds the current frame's part motion to the unit's velocity.
     */
    private static void updateUnit(int i) {
        animIds2[i] = advanceFrame(sprites[animForType[entityType[i]]], animFrame[i], animIds2[i], 0);
        // A result of 0 from advanceFrame is treated as the end of the current animation.
        if (animIds2[i] == 0) {
            enemyChasing[i] = false;
            if (!stepUnit(i)) {
                // The low bit of unitState is kept in every branch: 13 leads to 1, 29 or 31, and
                // 12 leads to 0, 28 or 30. Positive velY picks 28/29, and negative picks 30/31.
                if (unitState[i] == 13) {
                    animIds2[i] = 0;
                    if (animFrame[i] == animNextTable[entityType[i]][actionIndex[i]]) {
                        // An attack only takes effect when the animation ends on the frame that
                        // animNextTable gives for this action. A transition entry of -1 ends the
                        // chain.
                        applyAttack(i);
                        if (animTransitionTable[entityType[i]][actionIndex[i]] != -1) {
                            setSpriteFrame(i, unitState[i]);
                        } else {
                            unitState[i] = 1;
                            if (entityVelY[i] > 0) unitState[i] = 29;
                            else if (entityVelY[i] < 0) unitState[i] = 31;
                            colorBytes[i] = -1;
                        }
                    } else {
                        doorOpen[i] = false;
                        unitState[i] = 1;
                        if (entityVelY[i] > 0) unitState[i] = 29;
                        else if (entityVelY[i] < 0) unitState[i] = 31;
                        colorBytes[i] = -1;
                    }
                } else if (unitState[i] == 12) {
                    animIds2[i] = 0;
                    if (animFrame[i] == animNextTable[entityType[i]][actionIndex[i]]) {
                        applyAttack(i);
                        if (animTransitionTable[entityType[i]][actionIndex[i]] != -1) {
                            setSpriteFrame(i, unitState[i]);
                        } else {
                            unitState[i] = 0;
                            if (entityVelY[i] > 0) unitState[i] = 28;
                            else if (entityVelY[i] < 0) unitState[i] = 30;
                            colorBytes[i] = -1;
                        }
                    } else {
                        doorOpen[i] = false;
                        unitState[i] = 0;
                        if (entityVelY[i] > 0) unitState[i] = 28;
                        else if (entityVelY[i] < 0) unitState[i] = 30;
                        colorBytes[i] = -1;
                    }
                } else if (unitState[i] == 17) {
                    unitState[i] = 15;
                    colorBytes[i] = 8;
                } else if (unitState[i] == 16) {
                    unitState[i] = 14;
                    colorBytes[i] = 8;
                } else if (unitState[i] == 5) {
                    unitHealth[i] = 0;
                    unitState[i] = 7;
                } else if (unitState[i] == 4) {
                    unitHealth[i] = 0;
                    unitState[i] = 6;
                } else if (unitState[i] == 35) {
                    unitState[i] = 21;
                } else if (unitState[i] == 34) {
                    unitState[i] = 20;
                } else if (unitState[i] == 11 || unitState[i] == 10) {
                    unitState[i] = ((unitState[i] & 1) == 0) ? (byte) 30 : (byte) 31;
                } else {
                    unitState[i] = ((unitState[i] & 1) == 0) ? (byte) 0 : (byte) 1;
                }
            }
            animIds2[i] = 0;
            // States 12 and 13 keep the frame that setSpriteFrame chose for the chained action.
            // Every other state restarts at its table frame.
            if (unitState[i] != 12) {
                if (unitState[i] == 13) return;
                animFrame[i] = animFrameTable[entityType[i]][unitState[i]];
            }
        } else {
            // Non-looping actions in states 12 and 13 add no part motion while they play.
            if ((unitState[i] == 12 || unitState[i] == 13)
                    && !animLoopFlags[entityType[i]][actionIndex[i]]) return;
            // The part delta is scaled by 1024, so a delta of 3 adds 3072. Y is subtracted, so a
            // positive sprite delta lowers entityVelY.
            entityVelX[i] += partDeltaX(sprites[animForType[entityType[i]]], animFrame[i], animIds2[i], animIds2[i] - 1) << 10;
            entityVelY[i] -= partDeltaY(sprites[animForType[entityType[i]]], animFrame[i], animIds2[i], animIds2[i] - 1) << 10;
        }
    }

    // Pushes the first unit sideways out of the second one, both boxes scaled to the given percentage
    private static void drawHealthBar(int visitorIdx, int entityIdx, int dir, int percent) {
        int vTop = hitLeft[entityType[visitorIdx]];
        int vBottom = hitRight[entityType[visitorIdx]];
        int vLeft = enemyOffsetX[entityType[visitorIdx]];
        int vRight = hitBottom[entityType[visitorIdx]];
        // Integer scaling truncates: at percent 60, an extent of 25 becomes 15.
        int vBottomScaled = percent * vBottom / 100;
        int vTopScaled = percent * vTop / 100;
        int vLeftScaled = percent * vLeft / 100;
        int vRightScaled = percent * vRight / 100;
        int eTop = hitLeft[entityType[entityIdx]];
        int eBottom = hitRight[entityType[entityIdx]];
        int eLeft = enemyOffsetX[entityType[entityIdx]];
        int eRight = hitBottom[entityType[entityIdx]];
        int eBottomScaled = percent * eBottom / 100;
        int eTopScaled = percent * eTop / 100;
        int eLeftScaled = percent * eLeft / 100;
        int eRightScaled = percent * eRight / 100;

        if (checkCollision(unitX[visitorIdx], unitY[visitorIdx], vTopScaled, -vBottomScaled, vRightScaled, -vLeftScaled,
                unitX[entityIdx], unitY[entityIdx], eTopScaled, -eBottomScaled, eRightScaled, -eLeftScaled)) {
            // Dir 1 places the first unit just left of the second, and dir 2 just right, with a
            // one-unit gap. Any other dir leaves position and velocity unchanged.
            if (dir == 1) {
                unitX[visitorIdx] = unitX[entityIdx] - eLeftScaled - vRightScaled - 1;
            } else {
                if (dir != 2) { return; }
                unitX[visitorIdx] = unitX[entityIdx] + eRightScaled + vLeftScaled + 1;
            }
            entityVelX[visitorIdx] = 0;
        }
    }

    private static void moveUnitStep(int i, boolean isBlockingMovement) {
        // Types with menuEnabled false never receive the -6144 per-move velY term.
        if (!menuEnabled[entityType[i]]) {
            isBlockingMovement = false;
        }
        if (unitState[i] == 34 || unitState[i] == 35) {
            entityVelX[i] = 0;
            entityVelY[i] = 0;
            return;
        }
        // split the move into steps no longer than one cell
        int numSteps = 1 + Math.max(Math.abs(entityVelX[i]) / cellWidth2, 4 * (Math.abs(entityVelY[i]) + Math.abs(-6144)) / cellHeight2);
        // Unit 0 gets at least 3 steps, so handleUnitContact runs on steps 0 and 2.
        if (i == 0) numSteps = (numSteps < 3) ? 3 : numSteps;
        for (int s = 0; s < numSteps; ++s) {
            applyUnitStep(i, s, numSteps, isBlockingMovement);
        }
        if (enemyChasing[i] && unitState[i] != 12 && unitState[i] != 13) {
            entityVelX[i] = 0;
            entityVelY[i] = 0;
        }
        if ((unitState[i] == 12 || unitState[i] == 13) && animLoopFlags[entityType[i]][actionIndex[i]]) {
            entityVelX[i] = 0;
            entityVelY[i] = 0;
        }
        // In states 0 to 3 velocity does not carry into the next move.
        if (unitState[i] == 2 || unitState[i] == 0 || unitState[i] == 3 || unitState[i] == 1) {
            entityVelX[i] = 0;
            entityVelY[i] = 0;
        }
    }

    private static void applyUnitStep(int i, int step, int numSteps, boolean isBlockingMovement) {
        int oldX = unitX[i];
        int oldY = unitY[i];
        boolean pushed = false;
        boolean occupied = false;
        // Each step adds an equal share of -6144, which totals -6144 when numSteps divides it.
        // With 5 steps the total is 5 * -1228 = -6140.
        if (isBlockingMovement) entityVelY[i] += -6144 / numSteps;
        if (unitState[i] == 20 || unitState[i] == 21) {
            entityVelX[i] = 0;
            entityVelY[i] = 0;
        }
        // Truncating division means a velocity smaller in size than numSteps moves nothing in that
        // step.
        moveEntity(i, entityVelX[i] / numSteps, entityVelY[i] / numSteps);
        int newX = unitX[i];
        int newY = unitY[i];
        boolean skipChunks;
        // Contact is checked only for living units that are not chasing, on step 0, or on every
        // even step for unit 0. A true result ends the step.
        if (unitHealth[i] > 0 && !enemyChasing[i] && ((((step & 1) == 0) && i == 0) || step == 0)) {
            skipChunks = true;
            if (handleUnitContact(i, oldX, oldY, newX, newY)) return;
        } else {
            skipChunks = false;
        }
        int top = hitLeft[entityType[i]];
        int bottom = hitRight[entityType[i]];
        int left = enemyOffsetX[entityType[i]];
        int right = hitBottom[entityType[i]];
        // The window covers the unit's box plus one extra cell on every side. The extra cells are
        // the margin that the wall loop below skips.
        int chunk_upLft_col = (newX - left) / cellWidth2 - 1;
        int chunk_myRgt_col = (newX + right) / cellWidth2 + 1;
        int chunk_myTop_row = (newY + top) / cellHeight2 + 1;
        int chunk_myBtm_row = (newY - bottom) / cellHeight2 - 1;
        int chunks_w = chunk_myRgt_col - chunk_upLft_col + 1;
        int chunks_h = chunk_myTop_row - chunk_myBtm_row + 1;
        // copy the solid bits of the map cells around the unit
        if (!skipChunks) {
            // Here chunk_x counts window rows and chunk_id counts window columns. Each window cell
            // copies its map cell's four sub-rows.
            for (int chunk_x = 0; chunk_x < chunks_h; chunk_x++) {
                int chunk_y = (chunk_myBtm_row + chunk_x) / cellHeight;
                int mX = chunk_myBtm_row + chunk_x - chunk_y * cellHeight;
                for (int chunk_id = 0; chunk_id < chunks_w; chunk_id++) {
                    int mY = (chunk_upLft_col + chunk_id) / cellWidth;
                    int tX = chunk_upLft_col + chunk_id - mY * cellWidth;
                    int tY;
                    // Outside the map, or where chunkIndex is 0, the cell counts as empty. tY is
                    // only read after the bounds checks pass.
                    if (mY < 0 || mY >= mapChunksX || chunk_y < 0 || chunk_y >= mapRows || (tY = chunkIndex[mY][chunk_y] - 1) == -1) {
                        cellOccupancy[chunk_id][chunk_x * 4] = cellOccupancy[chunk_id][chunk_x * 4 + 1] =
                                cellOccupancy[chunk_id][chunk_x * 4 + 2] = cellOccupancy[chunk_id][chunk_x * 4 + 3] = false;
                    } else {
                        cellOccupancy[chunk_id][chunk_x * 4] = blockPixels[tY][tX][mX * 4];
                        cellOccupancy[chunk_id][chunk_x * 4 + 1] = blockPixels[tY][tX][mX * 4 + 1];
                        cellOccupancy[chunk_id][chunk_x * 4 + 2] = blockPixels[tY][tX][mX * 4 + 2];
                        cellOccupancy[chunk_id][chunk_x * 4 + 3] = blockPixels[tY][tX][mX * 4 + 3];
                    }
                }
            }
        }
        if (unitState[i] != 20 && unitState[i] != 21) {
            for (int bullet = 0; bullet < bulletCount; bullet++) {
                if (bulletTimer[bullet] > 0 && Math.abs(unitX[i] - entityX[bullet]) < cameraSlackX && Math.abs(unitY[i] - entityY[bullet]) < cameraSlackY) {
                    int bulletH = cellHeight2 / 4;
                    int bulletLeft = cellWidth2 / 8;
                    int bulletRight = cellWidth2 / 8;
                    // Bullets of effectType 6 get a box half a cell tall and a full cell wide. The
                    // others get a box a quarter cell tall and a quarter cell wide.
                    if (effectType[bullet] == 6) {
                        bulletH = 1 * cellHeight2 / 2;
                        bulletLeft = cellWidth2 / 2;
                        bulletRight = cellWidth2 / 2;
                    }
                    if (checkCollision(unitX[i], unitY[i], top, -bottom, right, -left, entityX[bullet], entityY[bullet], bulletH, -1, bulletRight, -bulletLeft)) {
                        // Every overlap is passed to interactEntity. Only bullets with charFlags
                        // set also block the unit.
                        interactEntity(bullet, i);
                        // A unit that started below the bullet is put just under it. One that
                        // started more than half the bullet height above it is put on top and
                        // counts as standing.
                        if (oldY < entityY[bullet] - 1 - top && charFlags[bullet]) {
                            entityVelY[i] = 0;
                            unitY[i] = entityY[bullet] - 1 - top - 1;
                            occupied = true;
                        } else if (oldY > entityY[bullet] + (bulletH + 1) / 2 + bottom && charFlags[bullet]) {
                            entityVelY[i] = 0;
                            unitY[i] = entityY[bullet] + bulletH + bottom + 1;
                            occupied = true;
                        }
                    }
                }
            }
        }
        // Unit-to-unit pushing only happens in gameState 0, or in gameState 1 with menuIndex 34.
        if (unitHealth[i] > 0 && entityType[i] != 8 && entityActive[i] && (gameState == 0 || (gameState == 1 && menuIndex == 34)) && unitState[i] != 20 && unitState[i] != 21) {
            for (int other = 0; other < entityCount; other++) {
                if (i != other && entityType[other] != 8 && unitHealth[other] > 0 && entityActive[other] && unitState[other] != 20 && unitState[other] != 21
                        && Math.abs(unitX[i] - unitX[other]) < 2 * cameraSlackX && Math.abs(unitY[i] - unitY[other]) < 2 * cameraSlackY) {
                    int otherTop = hitLeft[entityType[other]];
                    int otherBottom = hitRight[entityType[other]];
                    int otherLeft = enemyOffsetX[entityType[other]];
                    int otherRight = hitBottom[entityType[other]];
                    // The other unit's box is narrowed to 60% of its width and 30% of its top. The
                    // moving unit uses 60% in width and height, but keeps its full bottom.
                    int otherTopScaled = 3 * otherTop / 10;
                    int otherLeftScaled = 6 * otherLeft / 10;
                    int otherRightScaled = 6 * otherRight / 10;
                    if (checkCollision(unitX[i], unitY[i], 6 * top / 10, -bottom, 6 * right / 10, -6 * left / 10, unitX[other], unitY[other],
                            otherTopScaled, -otherBottom, otherRightScaled, -otherLeftScaled)) {
                        // A unit with X equal to the other's is pushed right. Only upward velocity
                        // is cleared, and later overlapping units can override an earlier push.
                        if (unitX[i] < unitX[other]) {
                            if (entityVelY[i] > 0) entityVelY[i] = 0;
                            entityVelX[i] = 0;
                            unitX[i] = unitX[other] - otherLeftScaled - 6 * right / 10 - 1;
                        } else {
                            if (entityVelY[i] > 0) entityVelY[i] = 0;
                            entityVelX[i] = 0;
                            unitX[i] = unitX[other] + otherRightScaled + 6 * left / 10 + 1;
                        }
                        pushed = true;
                        if (unitY[i] < unitY[other] - otherBottom - top) {
                            if (entityVelY[i] > 0) entityVelY[i] = 0;
                            unitY[i] = unitY[other] - otherBottom - top - 1;
                            occupied = true;
                        } else if (unitY[i] > unitY[other] + otherTopScaled + bottom) {
                            if (entityVelY[i] > 0) entityVelY[i] = 0;
                            unitY[i] = unitY[other] + otherTopScaled + bottom + 1;
                            occupied = true;
                        }
                    }
                }
            }
        }
        // Walls are skipped for type 5. Dead units collide with walls even when inactive.
        if (entityType[i] != 5 && (entityActive[i] || unitHealth[i] <= 0) && unitState[i] != 20 && unitState[i] != 21) {
            // Starting at sub-row 3 and column 1, and stopping one short of the end, keeps the ±1
            // neighbour lookups inside cellOccupancy.
            for (int chunk_x = 3; chunk_x < chunks_h * 4 - 4; chunk_x++) {
                for (int chunk_id = chunks_w - 2; chunk_id >= 1; chunk_id--) {
                    if (cellOccupancy[chunk_id][chunk_x]) {
                        if (unitY[i] != oldY) {
                            // A solid sub-cell is cellWidth2 wide and cellHeight2 / 4 tall. Each
                            // face is tested only when the neighbour on that side is empty. A
                            // floor hit lifts the unit 2 above the sub-cell and marks it as
                            // standing.
                            if (unitY[i] <= oldY && !cellOccupancy[chunk_id][chunk_x + 1] && checkCollision(unitX[i], unitY[i], -bottom + 1, -bottom, right, -left, (chunk_upLft_col + chunk_id) * cellWidth2, (chunk_myBtm_row * 4 + chunk_x) * cellHeight2 / 4, cellHeight2 / 4, 0, cellWidth2, 0)) {
                                entityVelY[i] = 0;
                                unitY[i] = (chunk_myBtm_row * 4 + chunk_x + 1) * cellHeight2 / 4 + bottom + 2;
                                occupied = true;
                            }
                            // A ceiling hit puts the unit 4 below the sub-cell but does not mark
                            // it as standing.
                            if (unitY[i] >= oldY && !cellOccupancy[chunk_id][chunk_x - 1] && checkCollision(unitX[i], unitY[i], top, top - 1, right, -left, (chunk_upLft_col + chunk_id) * cellWidth2, (chunk_myBtm_row * 4 + chunk_x) * cellHeight2 / 4, cellHeight2 / 4, 0, cellWidth2, 0)) {
                                entityVelY[i] = 0;
                                unitY[i] = (chunk_myBtm_row * 4 + chunk_x) * cellHeight2 / 4 - top - 4;
                            }
                        }
                        if (unitX[i] != oldX) {
                            // The side tests use a one-unit strip at the unit's left or right edge
                            // and leave it 2 units clear of the cell.
                            if (unitX[i] <= oldX && !cellOccupancy[chunk_id + 1][chunk_x] && checkCollision(unitX[i], unitY[i], top, -bottom, -left + 1, -left, (chunk_upLft_col + chunk_id) * cellWidth2, (chunk_myBtm_row * 4 + chunk_x) * cellHeight2 / 4, cellHeight2 / 4, 0, cellWidth2, 0)) {
                                entityVelX[i] = 0;
                                unitX[i] = (chunk_upLft_col + chunk_id + 1) * cellWidth2 + left + 2;
                                pushed = true;
                            }
                            if (unitX[i] >= oldX && !cellOccupancy[chunk_id - 1][chunk_x] && checkCollision(unitX[i], unitY[i], top, -bottom, right, right - 1, (chunk_upLft_col + chunk_id) * cellWidth2, (chunk_myBtm_row * 4 + chunk_x) * cellHeight2 / 4, cellHeight2 / 4, 0, cellWidth2, 0)) {
                                entityVelX[i] = 0;
                                unitX[i] = (chunk_upLft_col + chunk_id) * cellWidth2 - right - 2;
                                pushed = true;
                            }
                        }
                    }
                }
            }

        }
        // While cooldown is nonzero, states 10 and 11 are kept.
        if (cooldown[i] == 0 || (unitState[i] != 11 && unitState[i] != 10)) {
            if (!enemyChasing[i] && menuEnabled[entityType[i]]) {
                if (unitState[i] != 4 && unitState[i] != 5 && unitState[i] != 6 && unitState[i] != 7 && unitState[i] != 20) {
                    if (unitState[i] == 21) return;
                    if (!occupied) {
                        // A unit that found no support becomes airborne with the same low bit:
                        // 28/29 while velY is positive, 30/31 otherwise.
                        unitState[i] = (byte) ((unitState[i] & 1) == 0 ? (entityVelY[i] > 0 ? 28 : 30) : (entityVelY[i] > 0 ? 29 : 31));
                    } else if (unitState[i] != 15) {
                        if (unitState[i] == 14) return;
                        // Unit 0 shows a moving state when pushed against something, even with
                        // zero velocity.
                        if (entityVelX[i] != 0 || (pushed && i == 0)) {
                            unitState[i] = (byte) ((unitState[i] & 1) == 0 ? 2 : 3);
                        } else {
                            unitState[i] = (byte) ((unitState[i] & 1) == 0 ? 0 : 1);
                        }
                    }
                }
            }
        }
    }

    private static void steerToTarget() {
        int selectedX = -1;
        // Finds the chunk that holds unit 0. chunkIndex is one-based, so a 0 there leads to
        // resetSelection.
        int currentMap = unitX[0] / (cellWidth2 * cellWidth);
        int selectedY = unitY[0] / (cellHeight2 * cellHeight);
        if (currentMap >= 0 && currentMap < mapChunksX && selectedY >= 0 && selectedY < mapRows) {
            selectedX = chunkIndex[currentMap][selectedY] - 1;
        }
        if (selectedX >= 0) {
            int dX = selectedX;
            int top = hitLeft[entityType[0]];
            int bottom = hitRight[entityType[0]];
            int left = enemyOffsetX[entityType[0]];
            int right = hitBottom[entityType[0]];
            for (int cellToTarget = 0; cellToTarget < cellCodes[dX].length; cellToTarget++) {
                int selX = (blockType[dX] * cellWidth + cellOffsetX[dX][cellToTarget]) * cellWidth2;
                int selY = (blockRotation[dX] * cellHeight + cellOffsetY[dX][cellToTarget]) * cellHeight2;
                // An active channel gives a trigger box one cell tall. Otherwise the box reaches a
                // further cell below.
                if (checkCollision(unitX[0], unitY[0], top, -bottom, right, -left, selX, selY, cellHeight2,
                        channelActive[cellCodes[dX][cellToTarget]] ? 0 : -cellHeight2, cellWidth2, 0)) {
                    // code 32 only triggers when the player stands in the middle half of the cell
                    if (cellCodes[dX][cellToTarget] != 32 || unitX[0] > (blockType[dX] * cellWidth + cellOffsetX[dX][cellToTarget]) * cellWidth2 + (cellWidth2 >> 2) && unitX[0] < (blockType[dX] * cellWidth + cellOffsetX[dX][cellToTarget]) * cellWidth2 + 3 * (cellWidth2 >> 2)) {
                        // Every code except 32 triggers on any overlap. For example, with
                        // cellWidth2 16 a code 32 cell needs X strictly between cell X + 4 and
                        // cell X + 12.
                        enterTile(dX, cellToTarget);
                    }
                    // The first overlapping cell ends the search, even when code 32 did not
                    // trigger, and then resetSelection is not called.
                    return;
                }
            }
        }
        resetSelection();
    }

    // True when the given box overlaps any active bullet
    private static boolean canMoveTo(int testX, int testY, int extentUp, int extentDown,
                                     int extentRight, int extentLeft) {
        // Every bullet uses a box one cell tall and one cell wide here, whatever its effectType.
        int bulletH = cellHeight2;
        int bulletLeft = cellWidth2 / 2;
        int bulletRight = cellWidth2 / 2;
        for (int i = 0; i < bulletCount; i++) {
            if (bulletTimer[i] > 0 && checkCollision(testX, testY, extentUp, extentDown, extentRight, extentLeft,
                    entityX[i], entityY[i], bulletH, -1, bulletRight, -bulletLeft)) {
                return true;
            }
        }
        return false;
    }

    /**
     * State and action are set together. updateUnit reads actionIndex through the animation tables
     * while the unit is in states 12 or 13.
     */
    private static void setUnitState(int unitIndex, byte state, byte animParam) {
        unitState[unitIndex] = state;
        actionIndex[unitIndex] = animParam;
        setSpriteFrame(unitIndex, state);
    }
}
