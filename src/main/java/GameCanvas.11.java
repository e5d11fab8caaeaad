import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static BPGameMIDlet midlet;

    public static int screenHeight;

    public static int screenWidth;

    public static final int FPS;

    public static final int frameDelay;

    public static int gameTimer;

    public static int actionParam;

    public static boolean soundEnabled;

    public static byte branch;

    public static int scoreDigits;

    public static int lives;

    public static int level;

    public static Image spriteSheet;

    public static int scrollX;

    public static int scrollY;

    public static int[] scoreSteps;

    public static StringBuffer[] nameBuffers;

    public static boolean paused;

    public static Image background;

    public static int cameraY3;

    public static int delayTimer;

    public static int cameraX;

    public static int cameraY;

    public static int animationCount;

    public static int gameState;

    public static int menuIndex;

    public static int castProgress;

    public static short groundHeight;

    public static short markerX;

    public static short markerY;

    public static byte[] entityType;

    public static byte[] unitState;

    public static int[] unitX;

    public static int[] unitY;

    public static int[] animFrame;

    public static int[] animTimer;

    public static byte[] colorBytes;

    public static int[] walkSpeed;

    public static byte activeSlot;

    public static boolean dirty;

    public static final int barY;

    public static final int barWidth;

    public static int castTick;

    public static boolean autoAttack;

    public static short activeSheet;

    public static short activeFrame;

    public static short activeLayer;

    public static short cameraMaxY;

    public static short cameraSpeed;

    public static short[][][] cameraPaths;

    public static int targetIndex;

    public static int bonusTimer;

    public static int comboTimer;

    public static byte finalMode;

    public static byte idleSound;

    public static byte keyRight;

    public static byte cellTarget;

    public static byte endMode;

    public static byte keySelect;

    public static byte endTurn;

    public static byte castSound;

    private static String[] stringTable;

    private static long keyOffset;

    private int hashC;

    private static int checkB = -996259813;

    private static int keyMaskI = -1353058684;

    private static void battle() {
        if (menuIndex == endMode) {
            if (castProgress != 0 && castProgress != 1) {
                if (castProgress == 4) {
                    return;
                }
                if (castProgress == 5) {
                    return;
                }
                updateState();
                return;
            }
            int id;
            // Both checks need the target in state 2 (or 3 below) and unit 0 in a matching state.
            // Unless gameTimer is exactly 300, only activeSlot is set and the right-side check
            // below still runs.
            if ((id = findNearbyLeft(markerX * 2, markerY * 2)) >= 0 && unitState[id] == 2 && (unitState[0] == 0 || unitState[0] == 2)) {
                if (gameTimer == 300) {
                    castProgress = 2;
                    targetIndex = id;
                    castTick = 5;
                    unitState[0] = 20;
                    // Unit 0 is placed 22528 to the right of and 53248 above the target; the
                    // right-side branch mirrors this with -22528.
                    unitX[0] = unitX[targetIndex] + 22528;
                    unitY[0] = unitY[targetIndex] - 53248;
                    // gameTimer is zeroed so another cast cannot start until it reaches 300 again.
                    gameTimer = 0;
                    return;
                }
                activeSlot = 12;
            }
            int id2;
            if ((id2 = findNearbyRight(markerX * 2, markerY * 2)) >= 0 && unitState[id2] == 3 && (unitState[0] == 1 || unitState[0] == 3)) {
                if (gameTimer == 300) {
                    castProgress = 2;
                    targetIndex = id2;
                    castTick = 5;
                    unitState[0] = 21;
                    unitX[0] = unitX[targetIndex] - 22528;
                    unitY[0] = unitY[targetIndex] - 53248;
                    gameTimer = 0;
                    return;
                }
                activeSlot = 12;
            }
            updateState();
            return;
        }
        updateState();
    }

    private static void paintFrame(Graphics g) {
        paintBackground(g);
        paintStrips(g);
        if (menuIndex == endTurn) {
            g.setColor(0, 0, 0);
            // The outline sits one pixel outside the 7-pixel-high fill on every side.
            g.drawRect(29, barY - 1, barWidth + 1, 7 + 1);
            g.setColor(0, 0, 100);
            g.fillRect(30, barY, barWidth, 7);
            g.setColor(100, 100, 255);
            if (comboTimer > 0) {
                // The comboTimer > 0 guard avoids a division by zero. With comboTimer 100,
                // bonusTimer 25 and barWidth 80 the filled width is 75 * 80 / 100 = 60.
                g.fillRect(30, barY, (comboTimer - bonusTimer) * barWidth / comboTimer, 7);
            }
        }
        if (paused) {
            paintHUD(g);
            if (autoAttack) {
                paintSystem(g, (short) 0);
                return;
            }
        } else {
            paintContent(g);
        }
    }

    private static boolean standardBack() {
        if (menuIndex == finalMode) {
            cancelPressed();
            return true;
        }
        if (menuIndex == 7) {
            if (castProgress == 0) {
                return false;
            }
            // Back is consumed only for castProgress 1 to 8; 0 and values above 8 return false.
            if (castProgress >= 1 && castProgress <= 8) {
                cancelPressed();
                return true;
            }
        } else if (menuIndex != 20) {
            if (menuIndex == endMode) {
                // Back is taken here for castProgress 0, 4, 5, 20 to 30 and 40 or more; values 1
                // to 3 and 6 to 19 fall through to false.
                if (castProgress == 4 || castProgress == 5 || castProgress == 30 || castProgress >= 40 || castProgress == 0 || castProgress >= 20 && castProgress <= 29) {
                    cancelPressed();
                    return true;
                }
            } else if (menuIndex == keySelect) {
                if (castProgress >= 2) {
                    cancelPressed();
                    return true;
                }
            } else {
                if (menuIndex == cellTarget) {
                    cancelPressed();
                    return true;
                }
                // For these menus back is always consumed, but cancelPressed runs only while
                // castProgress is 0.
                if (menuIndex == keyRight || menuIndex == idleSound) {
                    if (castProgress == 0) {
                        cancelPressed();
                    }
                    return true;
                }
                if (menuIndex == castSound) {
                    cancelPressed();
                    return true;
                }
            }
        }
        return false;
    }

    private static void move() {
        // integrity check against the hashed string table
        if (keyMaskI != hashString(stringTable[8]) - keyOffset) {
            return;
        }
        beginUpdate();
        updateTimers();
        // While soundEnabled is true only timers and the begin and end steps run; world, players,
        // enemies, effects and view stay frozen.
        if (!soundEnabled) {
            updateWorld();
            updatePlayers();
            updateEnemies();
            updateEffects();
            updateView();
        }
        endUpdate();
    }

    private static void delay(int player, int army) {
        dirty = false;
        autoAttack = true;
        activeSheet = (short) player;
        activeFrame = 0;
        activeLayer = 0;
        cameraMaxY = 0;
        gameTimer = 0;
        // -1 clears any pending input code before the camera script starts.
        colorBytes[0] = (byte) (-1);
        centerCamera(army);
    }

    /**
     * Returns true only on the call that finishes the last frame of the active sheet, which also
     * clears autoAttack.
     */
    private static boolean move2(int player, int army) {
        if (autoAttack) {
            // Even frames center on player and odd frames on army.
            centerCamera((activeFrame & 1) == 0 ? player : army);
            if (cameraPaths[activeSheet][activeFrame].length > 1) {
                if (colorBytes[0] == 4) {
                    if (canStep(activeLayer + 2, 0)) {
                        activeLayer++;
                        // activeLayer is clamped to the last index of the current path.
                        if (activeLayer >= cameraPaths[activeSheet][activeFrame].length - 1) {
                            activeLayer = (short) (cameraPaths[activeSheet][activeFrame].length - 1);
                        }
                        gameTimer = 0;
                    } else {
                        // When the layer cannot step, the view scrolls by cameraSpeed instead.
                        shiftView(-cameraSpeed, 0);
                    }
                    // Every handled code is reset to -1, so one input moves at most one step.
                    colorBytes[0] = (byte) (-1);
                } else if (colorBytes[0] == 3) {
                    if (canStep(activeLayer, 0)) {
                        activeLayer--;
                        if (activeLayer < 0) {
                            activeLayer = 0;
                        }
                        gameTimer = 0;
                    } else {
                        shiftView(cameraSpeed, 0);
                    }
                    colorBytes[0] = (byte) (-1);
                }
            } else {
                if (colorBytes[0] == 4) {
                    shiftView(-cameraSpeed, 0);
                    colorBytes[0] = (byte) (-1);
                } else if (colorBytes[0] == 3) {
                    shiftView(cameraSpeed, 0);
                    colorBytes[0] = (byte) (-1);
                }
            }
            if (colorBytes[0] == 5 || colorBytes[0] == 6) {
                activeFrame++;
                gameTimer = 0;
                colorBytes[0] = (byte) (-1);
                cameraMaxY = 0;
                // Past the last frame the script wraps to frame 0 and stops.
                if (activeFrame >= cameraPaths[activeSheet].length) {
                    activeFrame = 0;
                    autoAttack = false;
                    return true;
                }
            }
        }
        return false;
    }

    private static void centerCamera(int unit) {
        // The camera is left unchanged unless the hash of stringTable[4], less keyOffset, equals
        // checkB.
        if (checkB != hashString(stringTable[4]) - keyOffset) {
            return;
        }
        // Horizontally the unit ends up in mid-screen; vertically the camera sits a fixed 54613
        // above it.
        cameraX = unitX[unit] - (screenWidth >> 1);
        cameraY = unitY[unit] - 54613;
    }

    // Returns true when no step was taken: in range when approaching, out of range otherwise.
    private static boolean keepDistance(int unit, int target, int range, boolean approach) {
        // Units in any other state never move, and the method returns false for them.
        if (unitState[unit] == 0 || unitState[unit] == 1 || unitState[unit] == 2 || unitState[unit] == 3 || unitState[unit] == 22 || unitState[unit] == 23) {
            if (approach) {
                // With range 100 and the target 150 to the right, the unit walks right and takes
                // state 3; within 100 either side it stops.
                if (unitX[target] - unitX[unit] > range) {
                    unitX[unit] += walkSpeed[entityType[unit]];
                    animFrame[unit] = 0;
                    unitState[unit] = 3;
                    animTimer[unit] = 0;
                } else {
                    if (unitX[target] - unitX[unit] >= -range) {
                        return true;
                    }
                    unitX[unit] -= walkSpeed[entityType[unit]];
                    animFrame[unit] = 0;
                    unitState[unit] = 2;
                    animTimer[unit] = 0;
                }
            } else {
                if (unitX[target] - unitX[unit] >= range || unitX[target] - unitX[unit] <= -range) {
                    return true;
                }
                // Even states step left and odd states right, and the new state keeps that parity
                // (2 or 3).
                unitX[unit] += ((unitState[unit] & 1) == 0 ? -1 : 1) * walkSpeed[entityType[unit]];
                animFrame[unit] = 0;
                animTimer[unit] = 0;
                unitState[unit] = (unitState[unit] & 1) == 0 ? (byte) 2 : (byte) 3;
            }
        }
        return false;
    }
}
