import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that also runs as a Runnable; all game state is kept in static parallel arrays indexed by
 * unit slot, with slot 0 as the reference unit that distances are measured from.
 */
public final class GameScreen extends Canvas implements Runnable {

    public static BPGameMIDlet midlet;

    public static final Random random;

    public static int screenWidth;
    public static int screenHeight;
    public static int cameraSlackX;
    public static int cameraSlackY;

    public static final int frameDelay;

    public static int levelId;
    public static int animFrame2;
    public static int counter;
    public static int cameraX;
    public static int gameState;
    public static int menuIndex;
    public static int castProgress;
    public static int cameraX2;

    public static short actionDelay;
    public static short itemTimer;

    public static int cellWidth;
    public static int cellHeight2;
    public static int entityCount;

    public static byte[] entityType;
    public static boolean[] entityActive;
    public static boolean[] enemyChasing;
    public static byte[] unitState;

    public static int[] unitX;
    public static int[] unitY;
    public static int[] entityVelX;
    public static int[] entityVelY;

    public static short[] unitHealth;
    public static byte[] colorBytes;
    public static short[] cooldown;

    public static int[][] blockTimers;
    public static int[][] attackRange;

    public static int[] bodyLeft;
    public static int[] moveSpeed;
    public static int[] bodyBottom;
    public static int[] hitLeft;

    public static int[] enemyOffsetX;
    public static int[] hitBottom;

    public static int targetIndex;

    public static byte STATE_PLAYING;

    public static byte STATE_BOSS;

    private static String[] stringTable;
    private static long clockBase;

    private int hashC;

    private static long       checkIdC = 466586879;

    private static void updateEntities() {
        for (int unit = 0; unit < entityCount; ++unit) {
            // Only type-5 entities other than targetIndex are updated here; the four-slot skip at
            // the bottom of the loop applies whether or not this branch runs.
            if (cooldown[unit] > -10 && entityType[unit] == 5 && unit != targetIndex) {
                // With health gone in state 0 or 1, all four slots drift each frame instead of
                // acting.
                if (unitHealth[unit] <= 0 && (unitState[unit] == 0 || unitState[unit] == 1)) {
                    for (int k = unit; k < unit + 4; ++k) {
                        if (entityType[k] == 5) unitY[k] -= 5 * cellHeight2 / 40;
                        // random.nextInt() % 20 lies in -19..19, so each slot shifts by up to 19%
                        // of cellWidth either way.
                        unitX[k] += random.nextInt() % 20 * cellWidth / 100;
                    }
                } else {
                    // Positions are shifted right by 10 before being compared with actionDelay;
                    // 3072 used below is 3 in these shifted units.
                    int dx = unitX[unit] - unitX[0] >> 10;
                    // Counts down by one per frame and stops at 0.
                    cooldown[unit] = cooldown[unit] <= 0 ? 0 : (short) (cooldown[unit] - 1);
                    if (unitState[unit] == 0 || unitState[unit] == 1) {
                        // Attacks only when castProgress is at most 1, the unit is within
                        // actionDelay of slot 0 horizontally and the cooldown has run out.
                        if (castProgress <= 1 && dx < actionDelay && dx > -actionDelay && cooldown[unit] == 0) {
                            entityActive[unit] = true;
                            if (unitState[unit] == 0) {
                                entityVelX[unit] = 0;
                                entityVelY[unit] = 0;
                                // Facing parity is kept: state 0 goes to 12 and state 1 goes to
                                // 13.
                                setUnitState(unit, (byte) 12, (byte) 0);
                                colorBytes[unit] = -1;
                            } else if (unitState[unit] == 1) {
                                entityVelX[unit] = 0;
                                entityVelY[unit] = 0;
                                setUnitState(unit, (byte) 13, (byte) 1);
                                colorBytes[unit] = -1;
                            }
                        } else {
                            // Jitter is -4..4, so each axis moves by up to 4 * 768 = 3072 raw
                            // units, which is 3 shifted units.
                            int jitterX = random.nextInt() % 5;
                            int jitterY = random.nextInt() % 5;
                            unitX[unit] += jitterX * 3072 / 4;
                            unitY[unit] += jitterY * 3072 / 4;
                        }
                    } else if (unitState[unit] == 2 || unitState[unit] == 3) {
                        // States 2 and 3 go back through 12 or 13 once the cooldown reaches 0, and
                        // the unit is marked inactive.
                        if (cooldown[unit] == 0) {
                            entityActive[unit] = false;
                            if (unitState[unit] == 2) {
                                entityVelX[unit] = 0;
                                entityVelY[unit] = 0;
                                setUnitState(unit, (byte) 12, (byte) 2);
                                colorBytes[unit] = -1;
                            } else if (unitState[unit] == 3) {
                                entityVelX[unit] = 0;
                                entityVelY[unit] = 0;
                                setUnitState(unit, (byte) 13, (byte) 3);
                                colorBytes[unit] = -1;
                            }
                        }
                    }
                    // The bar is drawn only while the unit is active and castProgress is below 2.
                    if (castProgress < 2 && entityActive[unit]) {
                        if (unitState[unit] == 2 || unitState[unit] == 12) drawHealthBar(0, unit, 2, 90);
                        else if (unitState[unit] == 3 || unitState[unit] == 13) drawHealthBar(0, unit, 1, 90);
                    }
                    // Runs for every live unit so the trailing slots follow the head even when
                    // nothing else changes.
                    alignSegments(unit);
                }
            }
            // a type-5 entity occupies four consecutive slots
            if (entityType[unit] == 5) unit += 3;
        }
    }

    // Keeps the three trailing segments of a four-slot entity between its head and its anchor.
    private static void alignSegments(int unit) {
        if (unitState[unit] == 0) {
            // Each check moves the head by only 3072 per call, so a head that is far out of its
            // band takes several frames to return.
            if (unitX[unit] < unitX[unit + 3] - 5 * cellWidth / 2) unitX[unit] += 3072;
            if (unitX[unit] > unitX[unit + 3] - cellWidth / 2) unitX[unit] -= 3072;
            if (unitY[unit] < unitY[unit + 3] + cellHeight2 / 2) unitY[unit] += 3072;
            if (unitY[unit] > unitY[unit + 3] + 2 * cellHeight2 / 2) unitY[unit] -= 3072;
        }
        if (unitState[unit] == 1) {
            if (unitX[unit] > unitX[unit + 3] + 5 * cellWidth / 2) unitX[unit] -= 3072;
            if (unitX[unit] < unitX[unit + 3] + cellWidth / 2) unitX[unit] += 3072;
            if (unitY[unit] < unitY[unit + 3] + cellHeight2 / 2) unitY[unit] += 3072;
            if (unitY[unit] > unitY[unit + 3] + 2 * cellHeight2 / 2) unitY[unit] -= 3072;
        }
        // Even states place the trailing segments to the right of the head and odd states to the
        // left; slot unit+2 must be set before unit+1 because unit+1 is its midpoint with the
        // head.
        if ((unitState[unit] & 1) == 0) {
            unitX[unit + 2] = Math.max(unitX[unit + 3] + cellWidth, unitX[unit] + 2 * cellWidth);
            unitX[unit + 1] = (unitX[unit + 2] + unitX[unit]) / 2;
            unitY[unit + 1] = Math.max(unitY[unit + 3] + cellHeight2, unitY[unit] + cellHeight2 / 2);
            // Uses the unitY[unit + 1] value set on the line above.
            unitY[unit + 2] = (unitY[unit + 1] + unitY[unit + 3]) / 2;
        }
        if ((unitState[unit] & 1) != 0) {
            unitX[unit + 2] = Math.min(unitX[unit + 3] - cellWidth, unitX[unit] - 2 * cellWidth);
            unitX[unit + 1] = (unitX[unit + 2] + unitX[unit]) / 2;
            unitY[unit + 1] = Math.max(unitY[unit + 3] + cellHeight2, unitY[unit] + cellHeight2 / 2);
            unitY[unit + 2] = (unitY[unit + 1] + unitY[unit + 3]) / 2;
        }
    }

    private static void updateWorld() {
        // skip the update when the string-table checksum does not match
        if (checkIdC != hashString(stringTable[11]) - clockBase) return;
        // Hit checks run only in levels 9 and 10.
        if (levelId == 9 || levelId == 10) checkHits();
        updateEntities();
        if (gameState == 1 && menuIndex == STATE_PLAYING) return;
        // Unit AI runs only in gameState 0, or in gameState 1 with menuIndex STATE_BOSS and
        // castProgress at most 1.
        if (gameState != 0 && (gameState != 1 || menuIndex != STATE_BOSS || castProgress > 1)) return;
        int u;
        // Starts at 1 because slot 0 is the reference unit.
        for (u = 1; u < entityCount; ++u) {
            if (unitHealth[u] > 0) {
                if (unitState[u] == 11 || unitState[u] == 10) {
                    if (cooldown[u] == 0) {
                        // States 11 and 10 wait out the cooldown, then return to 1 or 0
                        // respectively and take one step.
                        unitState[u] = unitState[u] == 11 ? (byte) 1 : (byte) 0;
                        moveUnitStep(u, true);
                    }
                } else if (unitState[u] == 7 || unitState[u] == 6 || unitState[u] == 5 || unitState[u] == 4 || unitState[u] == 29 || unitState[u] == 28 || unitState[u] == 31 || unitState[u] == 30) {
                    // States 4-7 and 28-31 drop any pending action request.
                    colorBytes[u] = -1;
                } else if (colorBytes[u] > 0 && entityType[u] != 8 || enemyChasing[u]) {
                    // A unit with a pending request (except type 8) or one that is chasing is left
                    // alone this frame.
                    ;
                } else if (entityType[u] == 8 && (unitState[u] == 0 || unitState[u] == 1 || unitState[u] == 2 || unitState[u] == 3) && unitState[0] != 7 && unitState[0] != 6 && unitState[0] != 5 && unitState[0] != 4) {
                    int mdx = unitX[u] - unitX[0] >> 10;
                    int mdy = unitY[u] - unitY[0] >> 10;
                    // Type 8 reacts only within two screens of slot 0 on each axis.
                    if (mdx < 2 * screenWidth && mdx > -2 * screenWidth && mdy > -2 * screenHeight && mdy < 2 * screenHeight) if (cooldown[u] > 0) {
                        // While a type-8 unit is cooling down, its vertical direction depends on
                        // whether mdy is below itemTimer / 2.
                        if (mdx > -2 * actionDelay && mdx < 2 * actionDelay) if (mdy < itemTimer / 2) {
                            if (unitState[u] == 0) {
                                entityVelX[u] = -moveSpeed[entityType[u]];
                                entityVelY[u] = bodyBottom[entityType[u]];
                            } else if (unitState[u] == 1) {
                                entityVelX[u] = moveSpeed[entityType[u]];
                                entityVelY[u] = bodyBottom[entityType[u]];
                            }
                        } else if (unitState[u] == 0) {
                            entityVelX[u] = -moveSpeed[entityType[u]];
                            entityVelY[u] = -bodyBottom[entityType[u]];
                        } else if (unitState[u] == 1) {
                            entityVelX[u] = moveSpeed[entityType[u]];
                            entityVelY[u] = -bodyBottom[entityType[u]];
                        }
                    } else if (mdy >= 0 && mdy < 2 * itemTimer / 3 && mdx >= 0 && mdx < 3 * actionDelay / 2 && unitState[0] != 35 && unitState[0] != 34) {
                        entityVelX[u] = 0;
                        entityVelY[u] = 0;
                        colorBytes[u] = 5;
                        unitState[u] = 0;
                    } else if (mdy >= 0 && mdy < 2 * itemTimer / 3 && mdx < 0 && mdx > -3 * actionDelay / 2 && unitState[0] != 35 && unitState[0] != 34) {
                        entityVelX[u] = 0;
                        entityVelY[u] = 0;
                        colorBytes[u] = 5;
                        unitState[u] = 1;
                    } else if (mdx > -3 * actionDelay && mdx < -actionDelay && mdy > itemTimer / 2) {
                        // Math.abs(nextInt() % 70) gives 0..69, so the unit drifts at 0-69% of
                        // moveSpeed.
                        entityVelX[u] = Math.abs(random.nextInt() % 70) * moveSpeed[entityType[u]] / 100;
                        entityVelY[u] = -bodyBottom[entityType[u]];
                        colorBytes[u] = 2;
                        unitState[u] = 1;
                    } else if (mdx < 3 * actionDelay && mdx > actionDelay && mdy > itemTimer / 2) {
                        entityVelX[u] = -Math.abs(random.nextInt() % 70) * moveSpeed[entityType[u]] / 100;
                        entityVelY[u] = -bodyBottom[entityType[u]];
                        colorBytes[u] = 1;
                        unitState[u] = 0;
                    } else if (mdx > -4 * actionDelay && mdx < -actionDelay) {
                        entityVelX[u] = moveSpeed[entityType[u]];
                        // Vertical speed is a random -19..19% of bodyBottom.
                        entityVelY[u] = random.nextInt() % 20 * bodyBottom[entityType[u]] / 100;
                        unitState[u] = 1;
                    } else if (mdx < 4 * actionDelay && mdx > actionDelay) {
                        entityVelX[u] = -moveSpeed[entityType[u]];
                        entityVelY[u] = random.nextInt() % 20 * bodyBottom[entityType[u]] / 100;
                        unitState[u] = 0;
                    } else if (unitState[u] == 0) {
                        entityVelX[u] = -moveSpeed[entityType[u]];
                        if (mdy < 0) entityVelY[u] = bodyBottom[entityType[u]];
                        else entityVelY[u] = -bodyBottom[entityType[u]];
                    } else if (unitState[u] == 1) {
                        entityVelX[u] = moveSpeed[entityType[u]];
                        if (mdy < 0) entityVelY[u] = bodyBottom[entityType[u]];
                        else entityVelY[u] = -bodyBottom[entityType[u]];
                    }
                } else if (entityType[u] != 10 && entityType[u] != 2 && entityType[u] != 6 && entityType[u] != 1 && entityType[u] != 4 && entityType[u] != 3) {
                    if (entityType[u] == 7) {
                        int mdx = unitX[u] - unitX[0] >> 10;
                        int mdy = unitY[u] - unitY[0] >> 10;
                        // Levels 1 and 5 skip the two-screen range check.
                        if (levelId == 1 || levelId == 5 || mdx < 2 * screenWidth && mdx > -2 * screenWidth && mdy > -2 * screenHeight && mdy < 2 * screenHeight) {
                            if (unitState[0] != 7 && unitState[0] != 6 && unitState[0] != 5 && unitState[0] != 4) if (mdy < itemTimer >> 1 && mdy > -(itemTimer >> 2)) if (mdx >= actionDelay) {
                                unitState[u] = 0;
                                if (mdx > 3 * actionDelay / 2) colorBytes[u] = 3;
                            } else if (mdx <= -actionDelay) {
                                unitState[u] = 1;
                                if (mdx < -3 * actionDelay / 2) colorBytes[u] = 3;
                            } else if (mdx > 0 && mdx < actionDelay && unitState[0] != 35 && unitState[0] != 34) {
                                entityVelX[u] = 0;
                                entityVelY[u] = 0;
                                colorBytes[u] = 5;
                                unitState[u] = 0;
                            } else if (mdx < 0 && mdx > -actionDelay && unitState[0] != 35 && unitState[0] != 34) {
                                entityVelX[u] = 0;
                                entityVelY[u] = 0;
                                colorBytes[u] = 5;
                                unitState[u] = 1;
                            }
                            if (colorBytes[u] == 5) {
                                // A close-range request (5) is changed to 3 when slot 0 is in
                                // state 14 and this unit is to its left, or in state 15 and this
                                // unit is to its right.
                                if (unitState[0] == 14 && unitX[u] < unitX[0] || unitState[0] == 15 && unitX[u] > unitX[0]) colorBytes[u] = 3;
                            } else if (colorBytes[u] != 3) if (unitState[u] != 0 && unitState[u] != 2) {
                                if (unitState[u] == 1 || unitState[u] == 3) colorBytes[u] = 2;
                            } else colorBytes[u] = 1;
                        }
                    }
                } else {
                    int mdx = unitX[u] - unitX[0] >> 10;
                    int mdy = unitY[u] - unitY[0] >> 10;
                    // Outside levels 1 and 5 and below level 100, units more than two screens away
                    // are skipped.
                    if (levelId != 1 && levelId != 5 && levelId < 100 && (mdx >= 2 * screenWidth || mdx <= -2 * screenWidth || mdy <= -2 * screenHeight || mdy >= 2 * screenHeight)) continue;
                    // When slot 0 is in state 20 or 21, the vertical window extends upward by
                    // attackRange plus the shifted hitLeft.
                    if (cooldown[u] == 0 && unitState[0] != 7 && unitState[0] != 6 && unitState[0] != 5 && unitState[0] != 4 && (mdy < itemTimer >> 1 && mdy > -(itemTimer >> 2) || (unitState[0] == 21 || unitState[0] == 20) && mdy <= 0 && mdy >= -(attackRange[entityType[u]][0] + (hitLeft[entityType[0]] >> 10)))) if (mdx > 2 * actionDelay && mdx < 4 * actionDelay) {
                        unitState[u] = 0;
                    } else if (mdx < -2 * actionDelay && mdx > -4 * actionDelay) {
                        unitState[u] = 1;
                    } else if (mdx > 0 && mdx < blockTimers[entityType[u]][0] + (hitBottom[entityType[0]] >> 10) && unitState[0] != 27 && unitState[0] != 26 && unitState[0] != 35 && unitState[0] != 34) {
                        entityVelX[u] = 0;
                        entityVelY[u] = 0;
                        colorBytes[u] = 5;
                        unitState[u] = 0;
                    } else if (mdx < 0 && mdx > -(blockTimers[entityType[u]][0] + (enemyOffsetX[entityType[0]] >> 10)) && unitState[0] != 27 && unitState[0] != 26 && unitState[0] != 35 && unitState[0] != 34) {
                        entityVelX[u] = 0;
                        entityVelY[u] = 0;
                        colorBytes[u] = 5;
                        unitState[u] = 1;
                    }
                    if (colorBytes[u] == 5) ;
                    else if (unitState[u] == 0 || unitState[u] == 2) colorBytes[u] = 1;
                    else if (unitState[u] == 1 || unitState[u] == 3) colorBytes[u] = 2;
                }
            }
        }
        for (u = 1; u < entityCount; ++u) {
            // The else binds to the inner if, so a type-10 unit moves effect 16 when a slot for it
            // exists and otherwise adds a new one.
            if (entityType[u] == 10) if (findEffectSlot((byte) 16) >= 0) moveEffect((byte) 16, unitX[u], unitY[u]);
            else addTrackedEffect((byte) 16, unitX[u], unitY[u], 100000);
            if (unitHealth[u] > 0 && !enemyChasing[u] && unitState[u] != 5 && unitState[u] != 4) {
                // These distances are not shifted, so they are compared against cameraSlackX and
                // cameraSlackY in raw units.
                int mdx = unitX[u] - unitX[0];
                int mdy = unitY[u] - unitY[0];
                // Type 8 is left out here because its velocity is already set in the first pass.
                if ((levelId == 1 || levelId == 5 || levelId >= 100 || mdx < 2 * cameraSlackX && mdx > -2 * cameraSlackX && mdy > -2 * cameraSlackY && mdy < 2 * cameraSlackY) && entityType[u] != 8) {
                    if (entityType[u] == 7) {
                        if (unitState[u] == 0 || unitState[u] == 2) {
                            // Request 1 walks left at bodyLeft speed; request 2 turns the unit to
                            // state 1 and stops it for this frame.
                            if (colorBytes[u] == 1) entityVelX[u] = -bodyLeft[entityType[u]];
                            else if (colorBytes[u] == 2) {
                                unitState[u] = 1;
                                entityVelX[u] = 0;
                            } else {
                                // Request 3 starts state 12 and clears the request; the continue
                                // skips the reset at the end so the state set here is kept.
                                if (colorBytes[u] == 3) {
                                    setUnitState(u, (byte) 12, (byte) 2);
                                    colorBytes[u] = -1;
                                }
                                continue;
                            }
                        } else if (unitState[u] == 1 || unitState[u] == 3) {
                            if (colorBytes[u] == 1) {
                                unitState[u] = 0;
                                entityVelX[u] = 0;
                            } else if (colorBytes[u] == 2) entityVelX[u] = bodyLeft[entityType[u]];
                            else {
                                if (colorBytes[u] == 3) {
                                    setUnitState(u, (byte) 13, (byte) 3);
                                    colorBytes[u] = -1;
                                }
                                continue;
                            }
                        } else continue;
                    } else {
                        // Units that are still cooling down keep their current velocity.
                        if (cooldown[u] > 0) continue;
                        if (unitState[u] == 0) {
                            if (colorBytes[u] == 1) entityVelX[u] = -bodyLeft[entityType[u]];
                            else if (colorBytes[u] == 2) {
                                unitState[u] = 1;
                                entityVelX[u] = 0;
                            } else continue;
                        } else if (unitState[u] == 1) {
                            if (colorBytes[u] == 1) {
                                unitState[u] = 0;
                                entityVelX[u] = 0;
                            } else if (colorBytes[u] == 2) entityVelX[u] = bodyLeft[entityType[u]];
                            else continue;
                        } else if (unitState[u] == 2) {
                            if (colorBytes[u] == 1) entityVelX[u] = -bodyLeft[entityType[u]];
                            else if (colorBytes[u] == 2) {
                                unitState[u] = 1;
                                entityVelX[u] = 0;
                            } else continue;
                        } else if (unitState[u] == 3) {
                            if (colorBytes[u] == 1) {
                                unitState[u] = 0;
                                entityVelX[u] = 0;
                            } else if (colorBytes[u] == 2) entityVelX[u] = bodyLeft[entityType[u]];
                            else continue;
                        } else continue;
                    }
                    // The request is cleared once handled, so each request applies for a single
                    // frame.
                    entityVelY[u] = 0;
                    colorBytes[u] = 0;
                }
            }
        }
    }
}
