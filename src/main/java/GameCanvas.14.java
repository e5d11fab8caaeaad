import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All per-entity data lives in parallel static arrays indexed by entity slot, so every slot index
 * used here must be valid in each of them at once.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static BPGameMIDlet midlet;
    public static final Random random;
    public static int screenHeight;
    public static int cameraSlackX;
    public static int cameraSlackY;
    public static final int frameDelay;
    public static int stepCounter;
    public static int levelId;
    public static int scrollY;
    public static boolean paused;
    public static short[] bgParams;
    public static int difficultyState;
    public static Sprite[] sprites;
    public static int gameState;
    public static int menuIndex;
    public static int castProgress;
    public static int cameraX2;
    public static int cameraY2;
    public static int entityCount;
    public static byte[] entityType;
    public static boolean[] entityActive;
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
    public static byte[][] animNextTable;
    public static byte[][] animTransitionTable;
    public static int[] maxHealth;
    public static int[] moveSpeed;
    public static int[] bodyBottom;
    public static int[] hitLeft;
    public static short cropY;
    public static byte[][] actionTable;
    public static int castTick;
    public static byte STATE_INTRO;
    public static byte STATE_PLAYING;
    public static byte STATE_OVER;

    /**
     * Runs the type-specific state rules for one unit and returns true when one of them took over
     * this step. Some branches change state and still return false, as type 7 does for states 8 to
     * 11. The low bit of unitState picks one side of a state pair, as 26 and 27 mapping to 0 and 1
     * shows.
     */
    private static boolean stepUnit(final int unit) {
        boolean b = false;
        if (GameCanvas.entityType[unit] == 0) {
            if (GameCanvas.unitState[unit] == 33 || GameCanvas.unitState[unit] == 47) {
                GameCanvas.unitState[unit] = 29;
                // moveSpeed acts as a percentage of cropY, e.g. cropY 1000 and moveSpeed 150 give
                // 1500. The negated form below also truncates toward zero, so both directions get
                // the same magnitude.
                GameCanvas.entityVelX[unit] = GameCanvas.cropY * GameCanvas.moveSpeed[GameCanvas.entityType[unit]] / 100;
                GameCanvas.entityVelY[unit] = GameCanvas.bodyBottom[GameCanvas.entityType[unit]];
            } else if (GameCanvas.unitState[unit] == 32 || GameCanvas.unitState[unit] == 46) {
                GameCanvas.unitState[unit] = 28;
                GameCanvas.entityVelX[unit] = -GameCanvas.cropY * GameCanvas.moveSpeed[GameCanvas.entityType[unit]] / 100;
                GameCanvas.entityVelY[unit] = GameCanvas.bodyBottom[GameCanvas.entityType[unit]];
            } else if (GameCanvas.unitState[unit] == 26 || GameCanvas.unitState[unit] == 27) {
                GameCanvas.unitState[unit] = (GameCanvas.unitState[unit] & 0x1) == 0x0 ? (byte) 0 : (byte) 1;
            } else if (GameCanvas.unitState[unit] == 5) {
                GameCanvas.unitState[unit] = 7;
                selectAction(GameCanvas.STATE_INTRO);
                updateState();
            } else if (GameCanvas.unitState[unit] == 4) {
                GameCanvas.unitState[unit] = 6;
                selectAction(GameCanvas.STATE_INTRO);
                updateState();
            } else if (GameCanvas.unitState[unit] == 13) {
                GameCanvas.animIds2[unit] = 0;
                // Reaching the type's animNextTable frame for the current action ends it: the
                // attack is applied, then the animation either carries on or the unit drops to
                // idle, or to 29/31 while it still has vertical velocity.
                if (GameCanvas.animFrame[unit] == GameCanvas.animNextTable[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]]) {
                    applyAttack(unit);
                    if (GameCanvas.animTransitionTable[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]] != -1) {
                        setSpriteFrame(unit, GameCanvas.unitState[unit]);
                    } else {
                        GameCanvas.unitState[unit] = 1;
                        if (GameCanvas.entityVelY[unit] > 0) {
                            GameCanvas.unitState[unit] = 29;
                        } else if (GameCanvas.entityVelY[unit] < 0) {
                            GameCanvas.unitState[unit] = 31;
                        }
                        GameCanvas.colorBytes[unit] = -1;
                    }
                } else if (GameCanvas.colorBytes[unit] < 1 || GameCanvas.colorBytes[unit] > 4 || GameCanvas.doorOpen[unit] || GameCanvas.actionTable[GameCanvas.actionIndex[unit]][GameCanvas.colorBytes[unit]] == -1) {
                    // Reached when no follow-up is queued (colorBytes outside 1 to 4, or a -1
                    // actionTable entry) or doorOpen is set. The range test comes first in the
                    // condition, so the cleared value -1 never indexes actionTable.
                    GameCanvas.doorOpen[unit] = false;
                    GameCanvas.unitState[unit] = 1;
                    if (GameCanvas.entityVelY[unit] > 0) {
                        GameCanvas.unitState[unit] = 29;
                    } else if (GameCanvas.entityVelY[unit] < 0) {
                        GameCanvas.unitState[unit] = 31;
                    }
                    GameCanvas.colorBytes[unit] = -1;
                } else {
                    // moveUnitStep runs first, and the queued action starts only once it has left
                    // the unit in state 1. Otherwise colorBytes stays queued for a later step.
                    moveUnitStep(unit, true);
                    if (GameCanvas.unitState[unit] == 1) {
                        setUnitState(unit, (byte) 13, GameCanvas.actionTable[GameCanvas.actionIndex[unit]][GameCanvas.colorBytes[unit]]);
                        GameCanvas.colorBytes[unit] = -1;
                        GameCanvas.stepCounter = 0;
                    }
                }
            } else if (GameCanvas.unitState[unit] == 12) {
                // Mirror of state 13, using the even idle states 0, 28 and 30.
                GameCanvas.animIds2[unit] = 0;
                if (GameCanvas.animFrame[unit] == GameCanvas.animNextTable[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]]) {
                    applyAttack(unit);
                    if (GameCanvas.animTransitionTable[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]] != -1) {
                        setSpriteFrame(unit, GameCanvas.unitState[unit]);
                    } else {
                        GameCanvas.unitState[unit] = 0;
                        if (GameCanvas.entityVelY[unit] > 0) {
                            GameCanvas.unitState[unit] = 28;
                        } else if (GameCanvas.entityVelY[unit] < 0) {
                            GameCanvas.unitState[unit] = 30;
                        }
                        GameCanvas.colorBytes[unit] = -1;
                    }
                } else if (GameCanvas.colorBytes[unit] < 1 || GameCanvas.colorBytes[unit] > 4 || GameCanvas.doorOpen[unit] || GameCanvas.actionTable[GameCanvas.actionIndex[unit]][GameCanvas.colorBytes[unit]] == -1) {
                    GameCanvas.doorOpen[unit] = false;
                    GameCanvas.unitState[unit] = 0;
                    if (GameCanvas.entityVelY[unit] > 0) {
                        GameCanvas.unitState[unit] = 28;
                    } else if (GameCanvas.entityVelY[unit] < 0) {
                        GameCanvas.unitState[unit] = 30;
                    }
                    GameCanvas.colorBytes[unit] = -1;
                } else {
                    moveUnitStep(unit, true);
                    if (GameCanvas.unitState[unit] == 0) {
                        GameCanvas.unitState[unit] = 12;
                        setUnitState(unit, (byte) 12, GameCanvas.actionTable[GameCanvas.actionIndex[unit]][GameCanvas.colorBytes[unit]]);
                        GameCanvas.colorBytes[unit] = -1;
                        GameCanvas.stepCounter = 0;
                    }
                }
            } else {
                return b;
            }
            b = true;
        } else if (GameCanvas.entityType[unit] == 8) {
            if (GameCanvas.unitState[unit] == 5) {
                GameCanvas.unitState[unit] = 1;
                // Parks the unit at -20 times the camera slack on each axis, turning state 5 into
                // 1 and 4 into 0.
                GameCanvas.unitX[unit] = -20 * GameCanvas.cameraSlackX;
                GameCanvas.unitY[unit] = -20 * GameCanvas.cameraSlackY;
            } else if (GameCanvas.unitState[unit] == 4) {
                GameCanvas.unitState[unit] = 0;
                GameCanvas.unitX[unit] = -20 * GameCanvas.cameraSlackX;
                GameCanvas.unitY[unit] = -20 * GameCanvas.cameraSlackY;
            } else {
                return b;
            }
            b = true;
        } else if (GameCanvas.entityType[unit] == 5) {
            if (GameCanvas.unitState[unit] == 8) {
                GameCanvas.unitState[unit] = 28;
            } else if (GameCanvas.unitState[unit] == 9) {
                GameCanvas.unitState[unit] = 29;
            } else if (GameCanvas.unitState[unit] == 13) {
                b = true;
                GameCanvas.animIds2[unit] = 0;
                GameCanvas.cooldown[unit] = 5;
                // A unit with no health left holds its frame and gets a 50-step cooldown instead
                // of finishing the attack.
                if (GameCanvas.unitHealth[unit] <= 0) {
                    setSpriteFrame(unit, (byte) 1);
                    GameCanvas.cooldown[unit] = 50;
                    GameCanvas.colorBytes[unit] = -1;
                } else if (GameCanvas.animFrame[unit] == GameCanvas.animNextTable[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]]) {
                    applyAttack(unit);
                    if (GameCanvas.animTransitionTable[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]] != -1) {
                        setSpriteFrame(unit, GameCanvas.unitState[unit]);
                    } else {
                        GameCanvas.unitState[unit] = 1;
                        GameCanvas.colorBytes[unit] = -1;
                    }
                } else {
                    // Without reaching the end frame, state 13 falls to 3 and 12 to 2. Unlike type
                    // 0, no queued follow-up is started here.
                    GameCanvas.doorOpen[unit] = false;
                    GameCanvas.unitState[unit] = 3;
                    GameCanvas.colorBytes[unit] = -1;
                }
                return b;
            } else if (GameCanvas.unitState[unit] == 12) {
                b = true;
                GameCanvas.animIds2[unit] = 0;
                GameCanvas.cooldown[unit] = 5;
                if (GameCanvas.unitHealth[unit] <= 0) {
                    setSpriteFrame(unit, (byte) 0);
                    GameCanvas.cooldown[unit] = 50;
                    GameCanvas.colorBytes[unit] = -1;
                } else if (GameCanvas.animFrame[unit] == GameCanvas.animNextTable[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]]) {
                    applyAttack(unit);
                    if (GameCanvas.animTransitionTable[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]] != -1) {
                        setSpriteFrame(unit, GameCanvas.unitState[unit]);
                    } else {
                        GameCanvas.unitState[unit] = 0;
                        GameCanvas.colorBytes[unit] = -1;
                    }
                } else {
                    GameCanvas.doorOpen[unit] = false;
                    GameCanvas.unitState[unit] = 2;
                    GameCanvas.colorBytes[unit] = -1;
                }
                return b;
            } else if (GameCanvas.unitState[unit] == 4) {
                // Deactivates and stops the unit, then plays action 2 (action 3 for state 5) under
                // a 50-step cooldown.
                GameCanvas.entityActive[unit] = false;
                GameCanvas.entityVelX[unit] = 0;
                GameCanvas.entityVelY[unit] = 0;
                setUnitState(unit, (byte) 12, (byte) 2);
                GameCanvas.colorBytes[unit] = -1;
                GameCanvas.cooldown[unit] = 50;
            } else if (GameCanvas.unitState[unit] == 5) {
                GameCanvas.entityActive[unit] = false;
                GameCanvas.entityVelX[unit] = 0;
                GameCanvas.entityVelY[unit] = 0;
                setUnitState(unit, (byte) 13, (byte) 3);
                GameCanvas.colorBytes[unit] = -1;
                GameCanvas.cooldown[unit] = 50;
            } else {
                // && binds tighter than ||, so only state 0 or 1 with health at or below zero gets
                // past this test. The frame is then held until the cooldown runs out, after which
                // the unit moves to state 6.
                if (GameCanvas.unitState[unit] != 0 && GameCanvas.unitState[unit] != 1 || GameCanvas.unitHealth[unit] > 0) {
                    return b;
                }
                if (GameCanvas.cooldown[unit] > 0) {
                    setSpriteFrame(unit, GameCanvas.unitState[unit]);
                } else {
                    GameCanvas.unitState[unit] = 6;
                }
                GameCanvas.entityVelX[unit] = 0;
                GameCanvas.entityVelY[unit] = 0;
            }
            b = true;
        } else if (GameCanvas.entityType[unit] == 3) {
            if (GameCanvas.unitState[unit] == 15) {
                if (GameCanvas.cooldown[unit] > 0) {
                    setSpriteFrame(unit, (byte) 15);
                } else {
                    GameCanvas.unitState[unit] = 1;
                }
                b = true;
            } else if (GameCanvas.unitState[unit] == 14) {
                if (GameCanvas.cooldown[unit] > 0) {
                    setSpriteFrame(unit, (byte) 14);
                } else {
                    GameCanvas.unitState[unit] = 0;
                }
                b = true;
            }
            if (GameCanvas.difficultyState == 8) {
                // The last entity of type 10 is the target
                int target = 0;
                // If no entity has type 10, target stays 0 and entity 0 is used.
                for (int i = 0; i < GameCanvas.entityCount; ++i) {
                    if (GameCanvas.entityType[i] == 10) {
                        target = i;
                    }
                }
                // Type 10 pins its own health at 1 or 0 in its end states, so once it reaches them
                // this block stops running for every type 3 unit.
                if (GameCanvas.unitHealth[target] > 1 && GameCanvas.gameState == 0) {
                    if (GameCanvas.unitState[unit] == 5) {
                        GameCanvas.cooldown[unit] = 20;
                        setSpriteFrame(unit, (byte) 7);
                        return true;
                    } else if (GameCanvas.unitState[unit] == 4) {
                        GameCanvas.cooldown[unit] = 20;
                        setSpriteFrame(unit, (byte) 6);
                        return true;
                    } else if (GameCanvas.unitState[unit] == 7) {
                        if (GameCanvas.cooldown[unit] == 0) {
                            // Fixed-point Manhattan distance divided by 20480 (20 pixels after >>
                            // 10) gives one effect per 20 pixels, at most 60. E.g. 100 px across
                            // and 100 px up gives 204800 / 20480 = 10. When steps is 0 the loop
                            // body never runs, so the division by steps is never reached.
                            final int steps = (Math.abs(GameCanvas.unitX[unit] - GameCanvas.unitX[target]) + Math.abs(GameCanvas.unitY[unit] - GameCanvas.unitY[target])) / 20480;
                            for (int k = 0; k < Math.min(60, steps); ++k) {
                                // The aim point is raised by the target type's hitLeft.
                                addEffect((byte) 15, GameCanvas.unitX[unit] + k * (GameCanvas.unitX[target] - GameCanvas.unitX[unit]) / steps, GameCanvas.unitY[unit] + k * (GameCanvas.unitY[target] + GameCanvas.hitLeft[GameCanvas.entityType[target]] - GameCanvas.unitY[unit]) / steps, 6);
                            }
                            setUnitState(unit, (byte) 13, (byte) 3);
                            // The target is forced into 12 or 13 with action 0 or 1, keeping its
                            // own parity.
                            setUnitState(target, (GameCanvas.unitState[target] & 0x1) == 0x0 ? (byte) 12 : (byte) 13, (GameCanvas.unitState[target] & 0x1) == 0x0 ? (byte) 0 : (byte) 1);
                            // Health is refilled to the type's maximum after each discharge.
                            GameCanvas.unitHealth[unit] = (short) GameCanvas.maxHealth[GameCanvas.entityType[unit]];
                        } else {
                            setSpriteFrame(unit, (byte) 7);
                        }
                        return true;
                    } else if (GameCanvas.unitState[unit] == 6) {
                        if (GameCanvas.cooldown[unit] == 0) {
                            final int steps = (Math.abs(GameCanvas.unitX[unit] - GameCanvas.unitX[target]) + Math.abs(GameCanvas.unitY[unit] - GameCanvas.unitY[target])) / 20480;
                            for (int j = 0; j < Math.min(60, steps); ++j) {
                                addEffect((byte) 15, GameCanvas.unitX[unit] + j * (GameCanvas.unitX[target] - GameCanvas.unitX[unit]) / steps, GameCanvas.unitY[unit] + j * (GameCanvas.unitY[target] + GameCanvas.hitLeft[GameCanvas.entityType[target]] - GameCanvas.unitY[unit]) / steps, 6);
                            }
                            setUnitState(unit, (byte) 12, (byte) 2);
                            setUnitState(target, (GameCanvas.unitState[target] & 0x1) == 0x0 ? (byte) 12 : (byte) 13, (GameCanvas.unitState[target] & 0x1) == 0x0 ? (byte) 0 : (byte) 1);
                            GameCanvas.unitHealth[unit] = (short) GameCanvas.maxHealth[GameCanvas.entityType[unit]];
                            return true;
                        }
                        setSpriteFrame(unit, (byte) 6);
                        return true;
                    }
                }
            }
            return b;
        } else if (GameCanvas.entityType[unit] == 10) {
            if (GameCanvas.unitState[unit] == 15) {
                if (GameCanvas.cooldown[unit] > 0) {
                    setSpriteFrame(unit, (byte) 15);
                } else {
                    GameCanvas.unitState[unit] = 1;
                }
            } else if (GameCanvas.unitState[unit] == 14) {
                if (GameCanvas.cooldown[unit] > 0) {
                    setSpriteFrame(unit, (byte) 14);
                } else {
                    GameCanvas.unitState[unit] = 0;
                }
            } else if (GameCanvas.unitState[unit] == 5) {
                // Entering 22/23 clears both cast counters. States 22/23 then keep health at 1
                // every step, while 6/7/24/25 keep it at 0.
                GameCanvas.cooldown[unit] = 20;
                GameCanvas.unitHealth[unit] = 1;
                GameCanvas.castProgress = 0;
                GameCanvas.castTick = 0;
                selectAction(GameCanvas.STATE_OVER);
                setSpriteFrame(unit, (byte) 23);
            } else if (GameCanvas.unitState[unit] == 4) {
                GameCanvas.cooldown[unit] = 20;
                GameCanvas.unitHealth[unit] = 1;
                GameCanvas.castProgress = 0;
                GameCanvas.castTick = 0;
                selectAction(GameCanvas.STATE_OVER);
                setSpriteFrame(unit, (byte) 22);
            } else if (GameCanvas.unitState[unit] == 23) {
                GameCanvas.unitHealth[unit] = 1;
                setSpriteFrame(unit, (byte) 23);
            } else if (GameCanvas.unitState[unit] == 22) {
                GameCanvas.unitHealth[unit] = 1;
                setSpriteFrame(unit, (byte) 22);
            } else if (GameCanvas.unitState[unit] == 25) {
                GameCanvas.unitHealth[unit] = 0;
                setSpriteFrame(unit, (byte) 7);
            } else if (GameCanvas.unitState[unit] == 24) {
                GameCanvas.unitHealth[unit] = 0;
                setSpriteFrame(unit, (byte) 6);
            } else if (GameCanvas.unitState[unit] == 7) {
                GameCanvas.unitHealth[unit] = 0;
                setSpriteFrame(unit, (byte) 7);
            } else if (GameCanvas.unitState[unit] == 6) {
                GameCanvas.unitHealth[unit] = 0;
                setSpriteFrame(unit, (byte) 6);
            } else {
                return b;
            }
            b = true;
        } else if (GameCanvas.difficultyState == 1 && GameCanvas.entityType[unit] == 1) {
            if (GameCanvas.unitState[unit] == 5) {
                GameCanvas.unitState[unit] = 7;
                selectAction(20);
            } else if (GameCanvas.unitState[unit] == 4) {
                GameCanvas.unitState[unit] = 6;
                selectAction(20);
            } else {
                return b;
            }
            b = true;
        } else if (GameCanvas.entityType[unit] == 7) {
            if (GameCanvas.unitState[unit] == 17) {
                setSpriteFrame(unit, (byte) 19);
            } else if (GameCanvas.unitState[unit] == 16) {
                setSpriteFrame(unit, (byte) 18);
            } else if (GameCanvas.unitState[unit] == 19) {
                setSpriteFrame(unit, (byte) 19);
            } else if (GameCanvas.unitState[unit] == 18) {
                setSpriteFrame(unit, (byte) 18);
            } else if (GameCanvas.unitState[unit] == 8 || GameCanvas.unitState[unit] == 10) {
                // States 8 to 11 reset to idle with colorBytes 3 but still return false.
                GameCanvas.unitState[unit] = 0;
                GameCanvas.cooldown[unit] = 0;
                GameCanvas.colorBytes[unit] = 3;
                return b;
            } else if (GameCanvas.unitState[unit] == 9 || GameCanvas.unitState[unit] == 11) {
                GameCanvas.unitState[unit] = 1;
                GameCanvas.cooldown[unit] = 0;
                GameCanvas.colorBytes[unit] = 3;
                return b;
            } else {
                return b;
            }
            b = true;
        } else if (GameCanvas.entityType[unit] == 11) {
            if (GameCanvas.unitState[unit] == 22) {
                setSpriteFrame(unit, (byte) 22);
            } else if (GameCanvas.unitState[unit] == 2) {
                setSpriteFrame(unit, (byte) 24);
            } else if (GameCanvas.unitState[unit] == 24) {
                setSpriteFrame(unit, (byte) 24);
            } else if (GameCanvas.unitState[unit] == 14) {
                setSpriteFrame(unit, (byte) 14);
            } else if (GameCanvas.unitState[unit] == 16) {
                setSpriteFrame(unit, (byte) 18);
            } else if (GameCanvas.unitState[unit] == 18) {
                setSpriteFrame(unit, (byte) 18);
            } else if (GameCanvas.unitState[unit] == 0) {
                setSpriteFrame(unit, (byte) 0);
            } else {
                return b;
            }
            b = true;
        }
        return b;
    }

    /**
     * Draws the chain of the four-slot group starting at n as three curves of small images, one
     * per 5 pixels of screen Manhattan distance: n+3 to n+2, n+2 to n+1, and n+1 to n. Slots n to
     * n+3 must all exist. direction is +1 or -1 from the parity of unitState[n].
     */
    private static void drawArcTrail(final int n, final Graphics graphics) {
        final Image image = GameCanvas.sprites[GameCanvas.animForType[GameCanvas.entityType[n]]].images[2];
        final Image image2 = GameCanvas.sprites[GameCanvas.animForType[GameCanvas.entityType[n]]].images[3];
        final Image image3 = GameCanvas.sprites[GameCanvas.animForType[GameCanvas.entityType[n]]].images[4];
        final int direction = (GameCanvas.unitState[n] % 2 == 0) ? 1 : -1;
        // Positions are fixed-point; >> 10 yields pixels
        final int fromX1 = (GameCanvas.unitX[n + 2] >> 10) - (GameCanvas.cameraX2 >> 10);
        // World Y grows upward, so it is subtracted from screenHeight. E.g. screenHeight 320, unit
        // at 100 px, camera at 0 gives row 220.
        final int fromY1 = GameCanvas.screenHeight - (GameCanvas.unitY[n + 2] >> 10) + (GameCanvas.cameraY2 >> 10);
        final int toX1 = (GameCanvas.unitX[n + 3] >> 10) - (GameCanvas.cameraX2 >> 10);
        final int toY1 = GameCanvas.screenHeight - (GameCanvas.unitY[n + 3] >> 10) + (GameCanvas.cameraY2 >> 10);
        final int steps1 = (Math.abs(toX1 - fromX1) + Math.abs(toY1 - fromY1)) / 5;
        for (int i = steps1; i >= 0; --i) {
            // angle runs from 0 to 180 over the loop. sinLookup (scaled by 10000) swings x out by
            // the full x gap at the midpoint and back to toX1 at both ends, while y moves linearly
            // from toY1 to fromY1. E.g. steps1 10, i 5 gives angle 90 and an offset of the whole
            // gap.
            final int angle = (steps1 - i) * 180 / steps1;
            // The -5 on both axes puts each image's top-left 5 px left of and above the path
            // point.
            graphics.drawImage(image, -5 + (toX1 + direction * Math.abs(toX1 - fromX1) * sinLookup(angle) / 10000), -5 + (toY1 * i + (steps1 - i) * fromY1) / steps1, 0);
        }
        final int fromX2 = (GameCanvas.unitX[n + 1] >> 10) - (GameCanvas.cameraX2 >> 10);
        final int fromY2 = GameCanvas.screenHeight - (GameCanvas.unitY[n + 1] >> 10) + (GameCanvas.cameraY2 >> 10);
        final int toX2 = (GameCanvas.unitX[n + 2] >> 10) - (GameCanvas.cameraX2 >> 10);
        final int toY2 = GameCanvas.screenHeight - (GameCanvas.unitY[n + 2] >> 10) + (GameCanvas.cameraY2 >> 10);
        final int steps2 = (Math.abs(toX2 - fromX2) + Math.abs(toY2 - fromY2)) / 5;
        for (int j = steps2; j >= 0; --j) {
            final int angle = j * 180 / steps2;
            // The last three points drawn (j at most 2, x near slot n+1) use image3.
            graphics.drawImage((j > 2) ? image : image3, -5 + (fromX2 + direction * Math.abs(toX2 - fromX2) * sinLookup(angle) / 10000), -5 + (toY2 - Math.abs(toY2 - fromY2) * cosLookup(angle) / 10000), 0);
        }
        final int fromX3 = (GameCanvas.unitX[n] >> 10) - (GameCanvas.cameraX2 >> 10);
        final int fromY3 = GameCanvas.screenHeight - (GameCanvas.unitY[n] >> 10) + (GameCanvas.cameraY2 >> 10);
        final int toX3 = (GameCanvas.unitX[n + 1] >> 10) - (GameCanvas.cameraX2 >> 10);
        final int toY3 = GameCanvas.screenHeight - (GameCanvas.unitY[n + 1] >> 10) + (GameCanvas.cameraY2 >> 10);
        final int steps3 = (Math.abs(toX3 - fromX3) + Math.abs(toY3 - fromY3)) / 5;
        for (int k = steps3; k >= 0; --k) {
            // angle spans -180 to 180, a full sine period. (10000 + sin) / 20000 maps it to 0..1
            // of the y gap, e.g. angle 90 gives the full gap and -90 none.
            final int angle = -180 + k * 360 / steps3;
            // The first three points drawn (k from steps3 down to steps3 - 2, at slot n+1's x) use
            // image3, the rest image2.
            graphics.drawImage((k < steps3 - 2) ? image2 : image3, -5 + (toX3 * k + (steps3 - k) * fromX3) / steps3, -5 + (fromY3 - Math.abs(toY3 - fromY3) * (10000 + sinLookup(angle)) / 20000), 0);
        }
    }

    /**
     * Draws the trail layer when b is true and the body layer when false. Returns false without
     * drawing unless menuIndex equals STATE_PLAYING or levelId is 11. Type 5 entities take four
     * consecutive slots, and every loop skips the three followers with += 3. A head in state 0 or
     * 1 is drawn only in the trail pass, any other state only in the body pass, so no head is
     * drawn in both.
     */
    private static boolean drawHud(final Graphics graphics, boolean b) {
        if (GameCanvas.menuIndex != GameCanvas.STATE_PLAYING && GameCanvas.levelId != 11) {
            return false;
        }
        if (b) {
            for (int i = 1; i < GameCanvas.entityCount; ++i) {
                if (GameCanvas.entityType[i] == 5) {
                    if (GameCanvas.unitY[i] > 0) {
                        drawArcTrail(i, graphics);
                        // The group's last slot is painted over its trail.
                        drawEntity(i + 3, graphics);
                        if (GameCanvas.unitState[i] == 0 || GameCanvas.unitState[i] == 1) {
                            drawEntity(i, graphics);
                        }
                    }
                    i += 3;
                }
            }
        } else {
            for (int j = 1; j < GameCanvas.entityCount; ++j) {
                if (GameCanvas.entityType[j] == 5) {
                    if (GameCanvas.unitY[j] > 0) {
                        // For these six frames, frame animFrame - 1 is drawn, shifted by part 0's
                        // offset, before entity 0 and the rest, so it ends up beneath them.
                        if (GameCanvas.animFrame[j] == 12 || GameCanvas.animFrame[j] == 14 || GameCanvas.animFrame[j] == 16 || GameCanvas.animFrame[j] == 29 || GameCanvas.animFrame[j] == 31 || GameCanvas.animFrame[j] == 33) {
                            drawSprite(GameCanvas.sprites[GameCanvas.animForType[GameCanvas.entityType[j]]], GameCanvas.animFrame[j] - 1, GameCanvas.animIds2[j], (GameCanvas.unitX[j] >> 10) - (GameCanvas.cameraX2 >> 10) - partDeltaX(GameCanvas.sprites[GameCanvas.animForType[GameCanvas.entityType[j]]], GameCanvas.animFrame[j], GameCanvas.animIds2[j], 0), GameCanvas.screenHeight - (GameCanvas.unitY[j] >> 10) + (GameCanvas.cameraY2 >> 10) - partDeltaY(GameCanvas.sprites[GameCanvas.animForType[GameCanvas.entityType[j]]], GameCanvas.animFrame[j], GameCanvas.animIds2[j], 0), 2, graphics);
                        }
                    }
                    j += 3;
                }
            }
            // Entity 0 is drawn before the others so they paint over it, which is why the loops
            // start at slot 1.
            drawEntity(0, graphics);
            for (int k = 1; k < GameCanvas.entityCount; ++k) {
                if (GameCanvas.entityType[k] == 5) {
                    if (GameCanvas.unitState[k] != 0 && GameCanvas.unitState[k] != 1) {
                        drawEntity(k, graphics);
                    }
                    k += 3;
                } else {
                    drawEntity(k, graphics);
                }
            }
        }
        return true;
    }

}
