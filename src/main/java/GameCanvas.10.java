import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static BPGameMIDlet midlet;
    public static int screenWidth;
    public static int screenHeight;
    public static final int BASE_WIDTH;
    public static final int BASE_HEIGHT;
    public static int stepCounter;
    public static int actionParam;
    public static int levelId;
    public static Image spriteSheet;
    public static short bestScore;
    public static int[] counters;
    public static int difficultyState;
    public static Image background;
    public static int eventArg;
    public static int cameraY3;
    public static int levelWidth;
    public static int viewHeight;
    public static int enemyY;
    public static Sprite[] sprites;
    public static byte[] animDefaults;
    public static int gameState;
    public static int cameraX2;
    public static int cameraY2;
    public static short[] hitBox;
    public static short itemY;
    public static short groundHeight;
    public static short actionDelay;
    public static short itemTimer;
    public static int entityCount;
    public static byte[] entityType;
    public static boolean[] entityActive;
    public static boolean[] enemyChasing;
    public static byte[] unitState;
    /**
     * Positions carry 10 fractional bits, so >>10 gives pixels. 5120 is 5 pixels.
     */
    public static int[] unitX;
    public static int[] unitY;
    public static int[] entityVelX;
    public static int[] entityVelY;
    public static short[] unitHealth;
    public static byte[] colorBytes;
    public static byte[] animFrame;
    public static short[] cooldown;
    public static byte[][] animFrameTable;
    public static int[] bodyLeft;
    public static int[] moveSpeed;
    public static int[] bodyBottom;
    public static int[] hitLeft;
    public static short cropY;
    public static boolean alarm;
    public static int alarmTimer;
    public static byte dirUp;
    public static byte bulletIcon;
    public static byte[] buttonStates;
    public static byte facingFlip;
    public static short energyMax;
    public static short coins;
    public static short accelX;
    public static short accelY;
    public static short[][] pathNodes;
    public static short[][] abilityIds;
    public static boolean blocked;
    public static boolean[] abilityUsed;
    public static int currentHp;
    public static int maxHp;

    private static void renderScene(Graphics g) {
        // eventArg must be non-zero. eventArg+1 copies are drawn to cover the remainder of the
        // division: width 240 with eventArg 3 gives x = 0, 80, 160, 240.
        int tileWidth = screenWidth / eventArg;
        if (difficultyState == 5) {
            // This guard keeps the divisions by maxHp below from dividing by zero.
            if (maxHp == 0) {
                for (int i = 0; i < eventArg + 1; i++) {
                    g.drawImage(background, i * tileWidth, 0, 0);
                }
                drawSprite(sprites[animDefaults[0]], 2, cameraY3, 0, 0, 2, g);
            } else {
                for (int i = 0; i < eventArg + 1; i++) {
                    // The background slides down as HP drops. maxHp 100, currentHp 25, screen 320
                    // and image 200 give 75 * 120 / 100 = 90.
                    g.drawImage(background, i * tileWidth, ((maxHp - currentHp) * (screenHeight - background.getHeight())) / maxHp, 0);
                }
                drawSprite(sprites[animDefaults[0]], 2, cameraY3, 0, ((maxHp - currentHp) * screenHeight) / maxHp, 2, g);
            }
        } else if (difficultyState != 6 && difficultyState != 7 && difficultyState != 8 && difficultyState != 102) {
            for (int i = 0; i < eventArg + 1; i++) {
                g.drawImage(background, i * tileWidth, 0, 0);
            }
        } else {
            g.setColor(192, 207, 216);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (difficultyState != 0 && difficultyState != 2) {
            if (difficultyState == 1 || difficultyState == 100) {
                drawSprite(sprites[animDefaults[0]], 2, cameraY3, 0, 10, 2, g);
            } else if (difficultyState == 3 || difficultyState == 4 || difficultyState == 101) {
                drawSprite(sprites[animDefaults[0]], 1, cameraY3, screenWidth, 30, 2, g);
            }
        } else {
            drawSprite(sprites[animDefaults[0]], 0, cameraY3, -80, -8, 2, g);
            // The flash fills are drawn after the sprite, so they cover everything drawn so far in
            // this frame.
            if (advanceFrame(sprites[animDefaults[0]], 0, cameraY3, 0) == 3) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else if (advanceFrame(sprites[animDefaults[0]], 0, cameraY3, 0) == 0) {
                g.setColor(200, 200, 200);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
        // Divide before shifting: 10/40 scrolls the ground at a quarter of cameraX2, converted
        // from fixed point to pixels. cameraX2 409600 gives 10*409600/40 = 102400, >>10 = 100, so
        // scrollX is -100. scrollY uses 10/150, a fifteenth of cameraY2.
        int scrollX = -(((10 * cameraX2) / 40) >> 10);
        int scrollY = ((10 * cameraY2) / 150) >> 10;
        // Adding 1000*itemY, a multiple of 2*itemY, keeps the left side positive so Java's %
        // returns 0..2*itemY-1 while scrollX > -1000*itemY. With itemY 16 and scrollX -100: 15900
        // % 32 = 28.
        int offset = (scrollX + (1000 * itemY)) % (2 * itemY);
        int firstEven = (((-40) * itemY) - itemY - offset - 1) / (2 * itemY);
        int endEven = (((-40) * itemY) + screenWidth - offset + 1) / (2 * itemY);
        int firstOdd = (((-40) * itemY) - (2 * itemY) - offset - 1) / (2 * itemY);
        int endOdd = ((((-40) * itemY) + screenWidth) - itemY - offset + 1) / (2 * itemY);
        if (difficultyState == 0 || difficultyState == 1 || difficultyState == 2 || difficultyState == 6 || difficultyState == 7 || difficultyState == 8 || difficultyState == 102 || difficultyState == 9 || difficultyState == 10 || difficultyState == 11 || difficultyState == 100 || difficultyState == 103) {
            for (int col = firstEven; col < endEven; col += 2) {
                // The ground never rises above screenHeight - groundHeight. A positive scrollY can
                // only push it down.
                drawSprite(sprites[animDefaults[1]], hitBox[0], cameraY3, (((col * 2) + 40) * itemY) + offset, (groundHeight / 2) + Math.max(screenHeight - groundHeight, (screenHeight - groundHeight) + scrollY), 2, g);
                drawSprite(sprites[animDefaults[1]], hitBox[2], cameraY3, (((col * 2) + 40) * itemY) + offset, (groundHeight / 2) + Math.max(screenHeight - groundHeight, (screenHeight - groundHeight) + scrollY), 2, g);
            }
            for (int col = firstOdd; col < endOdd; col += 2) {
                drawSprite(sprites[animDefaults[1]], hitBox[1], cameraY3, (((col * 2) + 41) * itemY) + offset, (groundHeight / 2) + Math.max(screenHeight - groundHeight, (screenHeight - groundHeight) + scrollY), 2, g);
                drawSprite(sprites[animDefaults[1]], hitBox[3], cameraY3, (((col * 2) + 41) * itemY) + offset, (groundHeight / 2) + Math.max(screenHeight - groundHeight, (screenHeight - groundHeight) + scrollY), 2, g);
            }
        }
    }

    public static void setPendingAction(int code) {
        actionParam = 0;
        // In gameState 9, code 305 is stored instead of opening the menu. processPendingInput has
        // no case for it, so it stays in stepCounter.
        if (code == 305 && gameState != 9) {
            GameScreen.handleMenuKey();
        } else {
            stepCounter = code;
        }
    }

    public static void setActionParam(int param) {
        // A raw action parameter and a pending key code are exclusive. Setting one clears the
        // other.
        actionParam = param;
        stepCounter = 0;
    }

    private static void processPendingInput() {
        // Codes 302, 303, 300 and 301 return without clearing stepCounter, so their command is set
        // again on every call until something else resets stepCounter. The 300 path in
        // updatePlayer clears it only when the energy was actually spent.
        if (stepCounter == 302) {
            colorBytes[0] = 1;
            return;
        }
        if (stepCounter == 303) {
            colorBytes[0] = 2;
            return;
        }
        if (stepCounter == 300) {
            colorBytes[0] = 3;
            return;
        }
        if (stepCounter == 301) {
            colorBytes[0] = 4;
            return;
        }
        // These codes are one-shot: they fall through to the reset below. Unknown codes, including
        // 305, return early and stay pending.
        if (stepCounter == 299) {
            colorBytes[0] = 5;
        } else if (stepCounter == 304) {
            colorBytes[0] = 6;
        } else if (stepCounter == 42) {
            // Cycles 0, 1, 2, 3, then back to 0.
            bulletIcon = (byte) ((bulletIcon + 1) & 3);
        } else if (stepCounter == 48) {
            colorBytes[0] = 8;
        } else if (stepCounter == 35) {
            colorBytes[0] = 9;
        } else {
            return;
        }
        stepCounter = 0;
    }

    /**
     * Returns the first live, active unit other than slot 0 whose state is not 6 or 7 and that
     * lies strictly left of unit 0. It must be less than range pixels away and between 0 and
     * height-1 pixels below it. Returns -1 when there is none.
     */
    private static int findTargetBehind(int range, int height) {
        int index = 0;
        while (index < entityCount) {
            if (index == 0 || unitHealth[index] <= 0 || !entityActive[index] || unitState[index] == 6 || unitState[index] == 7) {
                // A type-5 entity occupies four consecutive slots, so its three extra slots are
                // skipped with it.
                if (entityType[index] == 5) {
                    index += 3;
                }
                index++;
            } else {
                // The arithmetic shift floors, so a gap of -1 raw unit counts as -1 pixel, not 0.
                int dx = (unitX[index] - unitX[0]) >> 10;
                int dy = (unitY[index] - unitY[0]) >> 10;
                if (dx >= 0 || dx <= (-range) || dy >= height || dy < 0) {
                    if (entityType[index] == 5) {
                        index += 3;
                    }
                    index++;
                } else {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Mirror of findTargetBehind: matches units with 0 < dx < range pixels to the right of unit 0.
     */
    private static int findTargetAhead(int range, int height) {
        int index = 0;
        while (index < entityCount) {
            if (index == 0 || unitHealth[index] <= 0 || !entityActive[index] || unitState[index] == 6 || unitState[index] == 7) {
                if (entityType[index] == 5) {
                    index += 3;
                }
                index++;
            } else {
                int dx = (unitX[index] - unitX[0]) >> 10;
                int dy = (unitY[index] - unitY[0]) >> 10;
                if (dx >= range || dx <= 0 || dy >= height || dy < 0) {
                    if (entityType[index] == 5) {
                        index += 3;
                    }
                    index++;
                } else {
                    return index;
                }
            }
        }
        return -1;
    }

    private static void updateEnergy() {
        coins += accelX;
        // The compound += narrows to short before this clamp to energyMax.
        if (((int) coins) > energyMax) {
            coins = energyMax;
        }
        alarmTimer--;
        // The timer stops at 0, and the alarm clears once it runs out.
        if (alarmTimer <= 0) {
            alarmTimer = 0;
            alarm = false;
        }
    }

    private static void spendEnergy(short amount) {
        coins = (short) (coins - amount);
        // Energy floors at 0.
        if (coins < 0) {
            coins = 0;
        }
    }

    private static void updatePlayer() {
        updateEnergy();
        if (enemyChasing[0]) {
            updateUnit(0);
            moveUnitStep(0, !enemyChasing[0]);
            if (animFrame[0] == animFrameTable[entityType[0]][8] || animFrame[0] == animFrameTable[entityType[0]][9] || animFrame[0] == animFrameTable[entityType[0]][10] || animFrame[0] == animFrameTable[entityType[0]][11]) {
                stepCounter = 0;
                colorBytes[0] = -1;
            }
        } else {
            // Even states and odd states form mirrored pairs (0/1, 2/3, 12/13, 20/21, 28/29,
            // 30/31); the odd state applies positive x velocities. Each branch handles the command
            // left in colorBytes[0].
            if (unitState[0] == 0) {
                if (colorBytes[0] == 4) {
                    setSpriteFrame(0, (byte) 16);
                } else if (colorBytes[0] == 3) {
                    // Energy-gated moves set blocked and leave the command pending when coins are
                    // short. Nothing here clears blocked.
                    if (coins >= accelY) {
                        setSpriteFrame(0, (byte) 32);
                        spendEnergy(accelY);
                        colorBytes[0] = 0;
                        stepCounter = 0;
                    } else {
                        blocked = true;
                    }
                } else if (colorBytes[0] == 1) {
                    // cropY scales the speed as a percentage. cropY 150 with bodyLeft 1000 gives
                    // -1500. The product is formed before the division, which truncates toward
                    // zero.
                    entityVelX[0] = (-cropY) * bodyLeft[entityType[0]] / 100;
                    entityVelY[0] = 0;
                    colorBytes[0] = 0;
                } else if (colorBytes[0] == 2) {
                    // Pressing toward the other side enters state 12 only if a target is within
                    // half of actionDelay pixels and half of itemTimer pixels on that side.
                    // Otherwise the unit just turns to state 1 and stops.
                    if (findTargetAhead(actionDelay >> 1, itemTimer >> 1) >= 0) {
                        setUnitState(0, (byte) 12, (byte) 24);
                    } else {
                        unitState[0] = 1;
                        entityVelX[0] = 0;
                        entityVelY[0] = 0;
                    }
                    colorBytes[0] = 0;
                } else if (colorBytes[0] == 5) {
                    setUnitState(0, (byte) 12, (byte) 0);
                } else if (colorBytes[0] == 6 || colorBytes[0] == 8) {
                    trySkill(0, 0, bulletIcon);
                } else if (colorBytes[0] == 9) {
                    toggleFacing(0);
                    colorBytes[0] = -1;
                }
            } else if (unitState[0] == 1) {
                if (colorBytes[0] == 4) {
                    setSpriteFrame(0, (byte) 17);
                } else if (colorBytes[0] == 3) {
                    if (coins >= accelY) {
                        setSpriteFrame(0, (byte) 33);
                        colorBytes[0] = 0;
                        spendEnergy(accelY);
                        stepCounter = 0;
                    } else {
                        blocked = true;
                    }
                } else if (colorBytes[0] == 1) {
                    if (findTargetBehind(actionDelay >> 1, itemTimer >> 1) >= 0) {
                        setUnitState(0, (byte) 13, (byte) 25);
                    } else {
                        unitState[0] = 0;
                        entityVelX[0] = 0;
                        entityVelY[0] = 0;
                    }
                    colorBytes[0] = 0;
                } else if (colorBytes[0] == 2) {
                    entityVelX[0] = (cropY * bodyLeft[entityType[0]]) / 100;
                    entityVelY[0] = 0;
                    colorBytes[0] = 0;
                } else if (colorBytes[0] == 5) {
                    setUnitState(0, (byte) 13, (byte) 1);
                } else if (colorBytes[0] == 6 || colorBytes[0] == 8) {
                    trySkill(0, 1, bulletIcon);
                } else if (colorBytes[0] == 9) {
                    toggleFacing(0);
                    colorBytes[0] = -1;
                }
            } else if (unitState[0] == 2) {
                if (colorBytes[0] == 4) {
                    setSpriteFrame(0, (byte) 16);
                } else if (colorBytes[0] == 3) {
                    if (coins >= accelY) {
                        spendEnergy(accelY);
                        entityVelX[0] = (-cropY) * moveSpeed[entityType[0]] / 100;
                        entityVelY[0] = bodyBottom[entityType[0]];
                        colorBytes[0] = 0;
                        stepCounter = 0;
                    } else {
                        blocked = true;
                    }
                } else if (colorBytes[0] == 1) {
                    entityVelX[0] = (-cropY) * bodyLeft[entityType[0]] / 100;
                    entityVelY[0] = 0;
                    colorBytes[0] = 0;
                } else if (colorBytes[0] == 2) {
                    unitState[0] = 3;
                    entityVelX[0] = 0;
                    entityVelY[0] = 0;
                    colorBytes[0] = 0;
                }
            } else if (unitState[0] == 3) {
                if (colorBytes[0] == 4) {
                    setSpriteFrame(0, (byte) 17);
                } else if (colorBytes[0] == 3) {
                    if (coins >= accelY) {
                        spendEnergy(accelY);
                        entityVelX[0] = (cropY * moveSpeed[entityType[0]]) / 100;
                        entityVelY[0] = bodyBottom[entityType[0]];
                        colorBytes[0] = 0;
                        stepCounter = 0;
                    } else {
                        blocked = true;
                    }
                } else if (colorBytes[0] == 1) {
                    unitState[0] = 0;
                    entityVelX[0] = 0;
                    entityVelY[0] = 0;
                    colorBytes[0] = 0;
                } else if (colorBytes[0] == 2) {
                    entityVelX[0] = (cropY * bodyLeft[entityType[0]]) / 100;
                    entityVelY[0] = 0;
                    colorBytes[0] = 0;
                }
            } else if (unitState[0] == 28 || unitState[0] == 30) {
                if (colorBytes[0] == 5) {
                    setUnitState(0, (byte) 12, (byte) 22);
                } else if (colorBytes[0] == 3) {
                    colorBytes[0] = 0;
                    stepCounter = 0;
                }
            } else if (unitState[0] == 29 || unitState[0] == 31) {
                if (colorBytes[0] == 5) {
                    setUnitState(0, (byte) 13, (byte) 23);
                } else if (colorBytes[0] == 3) {
                    colorBytes[0] = 0;
                    stepCounter = 0;
                }
            } else if (unitState[0] == 20) {
                if (colorBytes[0] == 4) {
                    unitState[0] = 30;
                    entityVelX[0] = 1;
                    entityVelY[0] = 0;
                    // Jumps the unit up by itemTimer pixels plus 2 raw units. It moves sideways by
                    // 20 pixels plus actionDelay/8 pixels: actionDelay 64 gives 20480 + 8192 =
                    // 28672 raw, which is 28 pixels.
                    unitY[0] = unitY[0] - ((itemTimer << 10) + 2);
                    unitX[0] = unitX[0] + (20480 + (actionDelay << 7));
                    colorBytes[0] = 0;
                } else if (colorBytes[0] == 2) {
                    if (coins >= accelY) {
                        spendEnergy(accelY);
                        unitState[0] = 29;
                        unitY[0] = unitY[0] - ((int) hitLeft[entityType[0]]);
                        entityVelX[0] = (cropY * moveSpeed[entityType[0]]) / 100;
                        entityVelY[0] = bodyBottom[entityType[0]];
                    } else {
                        blocked = true;
                    }
                }
            } else if (unitState[0] == 21) {
                if (colorBytes[0] == 4) {
                    unitState[0] = 31;
                    entityVelX[0] = -1;
                    entityVelY[0] = 0;
                    unitY[0] = unitY[0] - ((itemTimer << 10) + 2);
                    // Same offset as state 20, mirrored to the left.
                    unitX[0] = unitX[0] - (20480 + (actionDelay << 7));
                    colorBytes[0] = 0;
                } else if (colorBytes[0] == 1) {
                    if (coins >= accelY) {
                        spendEnergy(accelY);
                        unitState[0] = 28;
                        unitY[0] -= (int) hitLeft[entityType[0]];
                        entityVelX[0] = ((-cropY) * moveSpeed[entityType[0]]) / 100;
                        entityVelY[0] = (int) bodyBottom[entityType[0]];
                    } else {
                        blocked = true;
                    }
                }
            } else if (unitState[0] == 14) {
                if (colorBytes[0] == 4) {
                    unitState[0] = 14;
                } else {
                    setSpriteFrame(0, (byte) 18);
                }
            } else if (unitState[0] == 15) {
                if (colorBytes[0] == 4) {
                    unitState[0] = 15;
                } else {
                    setSpriteFrame(0, (byte) 19);
                }
            }
            // The unit moves every tick, and the command is consumed afterwards, so each command
            // acts for one tick.
            moveUnitStep(0, true);
            colorBytes[0] = 0;
        }
        // Cooldown counts down to 0 and never goes negative. Reaching 0 releases the ability slot
        // selected by dirUp.
        cooldown[0] = (short) ((cooldown[0] <= 0) ? 0 : cooldown[0] - 1);
        if (cooldown[0] == 0 && abilityUsed[dirUp]) {
            abilityUsed[dirUp] = false;
        }
    }

    private static void updateSecondary() {
        updateEnergy();
        if (enemyChasing[0]) {
            updateUnit(0);
            moveUnitStep(0, !enemyChasing[0]);
        } else {
            // Horizontal velocity is zeroed every tick in these states, so movement lasts only
            // while a command keeps setting it. This mode moves at 50% speed and jumps at 70%
            // height.
            if (unitState[0] == 40 || unitState[0] == 0 || unitState[0] == 2 || unitState[0] == 30) {
                entityVelX[0] = 0;
                if (colorBytes[0] == 4) {
                    colorBytes[0] = 0;
                } else if (colorBytes[0] == 3) {
                    if (coins >= accelY) {
                        spendEnergy(accelY);
                        unitState[0] = 28;
                        entityVelX[0] = ((-50) * moveSpeed[entityType[0]]) / 100;
                        entityVelY[0] = (70 * bodyBottom[entityType[0]]) / 100;
                    } else {
                        blocked = true;
                    }
                } else if (colorBytes[0] == 1) {
                    entityVelX[0] = ((-50) * bodyLeft[entityType[0]]) / 100;
                    entityVelY[0] = 0;
                } else if (colorBytes[0] == 2) {
                    unitState[0] = 1;
                    entityVelX[0] = 0;
                    entityVelY[0] = 0;
                }
            } else if (unitState[0] == 41 || unitState[0] == 1 || unitState[0] == 3 || unitState[0] == 31) {
                entityVelX[0] = 0;
                if (colorBytes[0] == 4) {
                    colorBytes[0] = 0;
                } else if (colorBytes[0] == 3) {
                    if (coins >= accelY) {
                        spendEnergy(accelY);
                        unitState[0] = 29;
                        entityVelX[0] = (50 * moveSpeed[entityType[0]]) / 100;
                        entityVelY[0] = (70 * bodyBottom[entityType[0]]) / 100;
                    } else {
                        blocked = true;
                    }
                } else if (colorBytes[0] == 1) {
                    unitState[0] = 0;
                    entityVelX[0] = 0;
                    entityVelY[0] = 0;
                } else if (colorBytes[0] == 2) {
                    entityVelX[0] = (50 * bodyLeft[entityType[0]]) / 100;
                    entityVelY[0] = 0;
                }
            } else if (unitState[0] == 20) {
                if (colorBytes[0] == 4) {
                    unitState[0] = 30;
                    entityVelX[0] = 1;
                    entityVelY[0] = 0;
                    unitY[0] = unitY[0] - ((itemTimer << 10) + 2);
                    unitX[0] = unitX[0] + (20480 + (actionDelay << 7));
                    colorBytes[0] = 0;
                }
            } else if (unitState[0] == 21 && colorBytes[0] == 4) {
                unitState[0] = 31;
                entityVelX[0] = -1;
                entityVelY[0] = 0;
                unitY[0] = unitY[0] - ((itemTimer << 10) + 2);
                unitX[0] = unitX[0] - (20480 + (actionDelay << 7));
                colorBytes[0] = 0;
            }
            if (unitState[0] == 29 || unitState[0] == 28) {
                moveUnitStep(0, true);
            } else {
                // Outside the jump states a fixed vertical velocity of -614 raw units is applied
                // each tick, about 0.6 pixel.
                entityVelY[0] = -614;
                moveUnitStep(0, false);
            }
            // These turn-backs read colorBytes[0] after the move step and before it is cleared
            // below. The state-20/21 branches zero it first, so they cannot turn back in the same
            // tick.
            if (unitState[0] == 31) {
                if (colorBytes[0] == 2) {
                    unitState[0] = 3;
                }
            } else if (unitState[0] == 30 && colorBytes[0] == 1) {
                unitState[0] = 2;
            }
            colorBytes[0] = 0;
        }
        cooldown[0] = (short) ((cooldown[0] <= 0) ? 0 : cooldown[0] - 1);
        if (cooldown[0] == 0 && abilityUsed[dirUp]) {
            abilityUsed[dirUp] = false;
        }
    }

    private static void toggleFacing(int unit) {
        facingFlip = facingFlip == 0 ? (byte) 1 : (byte) 0;
        // The low bit of unitState picks the side, and facingFlip picks between the two frames for
        // that side.
        setSpriteFrame(unit, (unitState[unit] & 1) == 0 ? (facingFlip == 0 ? (byte) 38 : (byte) 36) : (facingFlip == 0 ? (byte) 39 : (byte) 37));
    }

    private static void trySkill(int unit, int direction, byte skill) {
        // The cost comes from pathNodes and the new state from abilityIds at buttonStates*2 +
        // side. With buttonStates[skill] 1 and side 1, that is abilityIds[skill][3].
        if (coins >= pathNodes[skill][buttonStates[skill]]) {
            spendEnergy(pathNodes[skill][buttonStates[skill]]);
            int side = direction & 1;
            setUnitState(unit, (direction & 1) == 0 ? (byte) 12 : (byte) 13, (byte) abilityIds[skill][(buttonStates[skill] * 2) + side]);
            return;
        }
        blocked = true;
    }

    /**
     * Unit 0 goes through resolveSpriteCollision. Types 9 and 5 and units with no health never
     * collide. dy is passed on only for unit 0.
     */
    private static boolean checkCollision(int unit, int dx, int dy, int sizeX, int sizeY) {
        if (unit == 0) {
            return resolveSpriteCollision(unit, dx, dy, sizeX, sizeY);
        } else if (entityType[unit] == 9 || entityType[unit] == 5) {
            return false;
        } else if (unitHealth[unit] > 0) {
            return updateSpriteState(unit, dx, sizeX, sizeY);
        }
        return false;
    }
}
