import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in static fields. Units are parallel arrays indexed by slot. Slot 0 is the
 * player: it is driven by updatePlayer, and when its health runs out the game-over scene starts.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static BPGameMIDlet midlet;
    public static final Random randGen;
    public static int gameMode;
    public static int screenWidth;
    public static final int cameraOffsetLeft;
    public static final int cameraOffsetRight;
    public static final int screenHeight;
    public static int pressedKey;
    public static int keyStates;
    public static boolean inputLocked;
    public static byte choiceResult;
    public static byte duelOutcome;
    public static byte rescueOutcome;
    public static byte bossChoice;
    public static boolean quickRestart;
    public static int stageIndex;
    public static int stageCount;
    public static int score;
    public static int[] stageScores;
    public static byte restartRequested;
    public static StringBuffer[] textLines;
    public static int textWidth;
    public static boolean cutsceneActive;
    public static int nextStage;
    public static Image backgroundImage;
    public static int frameCount;
    public static int tickCount;
    public static int cameraX;
    public static int cameraY;
    public static SpriteData[] spriteSets;
    public static int sceneCount;
    public static int scene;
    public static int sceneStep;
    public static int savedCameraX;
    public static int savedCameraY;
    public static short messageIndex;
    public static int approachRange;
    public static int tileSize;
    public static int unitCount;
    public static byte[] unitType;
    public static boolean[] unitScripted;
    public static boolean[] unitAirborne;
    /**
     * Bit 0 of a unitState picks the side. Paired states such as 0/1, 6/7, 30/31 and 40/41 differ
     * only in that bit, and the code keeps it across changes with (state & 1).
     */
    public static byte[] unitState;
    public static int[] unitX;
    public static int[] unitY;
    public static int[] unitVelX;
    public static int[] unitVelY;
    public static short[] unitHp;
    public static byte[] unitCommand;
    public static byte[] unitAnim;
    public static byte[] unitFrame;
    public static short[] unitTimer;
    public static int[] spriteSetOfType;
    public static int[] maxHpOfType;
    public static int[] accelOfType;
    public static int[] wobbleOfType;
    public static int[] heightOfType;
    public static byte keyPrompt;
    public static boolean textAdvancing;
    public static int stepTimer;
    public static boolean dialogOpen;
    public static short selectedOption;
    public static int bossIndex;
    public static int stepBase;
    public static int stepCountdown;
    public static int stepDirection;
    public static int promptIndex;
    public static int introMessage;
    public static int lockedCameraY;
    public static boolean awaitingKey;
    public static byte sceneStageStart;
    public static byte sceneMessage;
    public static byte sceneStageEnd;
    public static byte sceneGameOver;
    public static byte sceneRising;
    public static byte sceneBossFight;
    public static byte sceneClimb;
    public static byte sceneDuel;
    public static byte sceneRescue;

    // Runs one frame of the scripted scene selected by scene; sceneStep is the position inside it.
    private static void updateScene() {
        if (scene == sceneStageStart) {
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            cutsceneActive = true;
            if (unitAirborne[0]) {
                updateAirborne(0);
            } else {
                updateGrounded(0, true);
            }
            if (sceneStep == 0) {
                stepTimer++;
                if (stepTimer >= 10) {
                    sceneStep = 1;
                }
            } else if (sceneStep == 1) {
                sceneStep = 2;
                // loadStage runs only once, because step 2 does nothing in this scene.
                loadStage(nextStage);
            }
        } else if (scene == 7) {
            cutsceneActive = true;
            // If no type 9 unit exists, other stays 0 and the scene drives the player's own slot
            // as the partner.
            int other = 0;
            for (int n = 0; n < unitCount; n++) {
                if (unitType[n] == 9) {
                    other = n;
                    break;
                }
            }
            if (unitAirborne[0]) {
                updateAirborne(0);
            } else {
                updateGrounded(0, true);
            }
            if (unitAirborne[other]) {
                updateAirborne(other);
            }
            if (unitState[other] == 0) {
                unitState[other] = 22;
            }
            // A choice made earlier skips straight to the end of the scene
            if (sceneStep == 0 && choiceResult != 0) {
                sceneStep = 10;
            }
            if (sceneStep == 0) {
                stepTimer++;
                dialogOpen = false;
                if (stepTimer > 15 && approachUnit(0, other, screenWidth >> 1, true)) {
                    showDialog(0, other);
                    sceneStep = 1;
                    stepTimer = 0;
                }
            } else if (sceneStep == 1) {
                if (isDialogDone(other, 0)) {
                    showDialog(5, 0);
                    sceneStep = 6;
                }
            } else if (sceneStep == 6) {
                if (isDialogDone(0, 0)) {
                    // Options 0, 1 and 2 store choiceResult 1, 2 and 3, which scene 21 reads
                    // later.
                    if (selectedOption == 0) {
                        showDialog(6, other);
                        choiceResult = 1;
                        sceneStep = 7;
                    } else if (selectedOption == 1) {
                        choiceResult = 2;
                        dialogOpen = false;
                        sceneStep = 8;
                        idleUnit(0);
                    } else if (selectedOption == 2) {
                        unitScripted[other] = true;
                        choiceResult = 3;
                        dialogOpen = false;
                        sceneStep = 9;
                        idleUnit(0);
                    }
                }
            } else if (sceneStep == 7) {
                if (isDialogDone(other, other)) {
                    dialogOpen = false;
                    sceneStep = 8;
                    idleUnit(0);
                }
            } else if (sceneStep == 8) {
                // The partner moves a full screen width away before its state and health are set
                // to 0.
                if (approachUnit(other, 0, screenWidth, false)) {
                    unitState[other] = 0;
                    unitHp[other] = 0;
                    dialogOpen = false;
                    sceneStep = 10;
                    idleUnit(0);
                }
            } else if (sceneStep == 9) {
                // The player attacks each time it is in reach while the partner is in state 22.
                // The scene ends once the partner reaches state 6.
                if (unitState[other] == 22) {
                    if (approachUnit(0, other, approachRange, true)) {
                        startUnitAction(0, (byte) 13, (byte) 1);
                    }
                } else if (unitState[other] == 6) {
                    sceneStep = 10;
                    idleUnit(0);
                }
            } else if (sceneStep == 10) {
                cutsceneActive = false;
                dialogOpen = false;
                endScene(0);
                unitCommand[0] = -1;
            }
        } else if (scene == sceneMessage) {
            cutsceneActive = true;
            dialogOpen = true;
            inputLocked = true;
            if (sceneStep == 0) {
                showDialog(introMessage, 0);
                sceneStep = 1;
                stepTimer = 0;
            } else if (sceneStep == 1) {
                stepTimer++;
                // isDialogDone is not consulted before frame 10, and textAdvancing is cleared on
                // each earlier frame.
                if (stepTimer >= 10) {
                    if (isDialogDone(0, 0)) {
                        cutsceneActive = false;
                        dialogOpen = false;
                        inputLocked = false;
                        endScene(0);
                    }
                } else {
                    textAdvancing = false;
                }
                unitCommand[0] = -1;
            }
        } else if (scene == 20) {
            cutsceneActive = true;
            int other = 0;
            for (int n = 0; n < unitCount; n++) {
                if (unitType[n] == 9) {
                    other = n;
                    break;
                }
            }
            if (unitAirborne[0]) {
                updateAirborne(0);
            } else {
                updateGrounded(0, true);
            }
            dialogOpen = false;
            if (sceneStep == 0) {
                unitCommand[0] = 0;
                pressedKey = 0;
                // Waits for the player to stand (state 0 or 1), with its command and the key
                // cleared every frame.
                if (unitState[0] == 0 || unitState[0] == 1) {
                    stepTimer = 0;
                    sceneStep = 1;
                }
            } else if (sceneStep == 1) {
                stepTimer++;
                if (stepTimer > 10) {
                    sceneStep = 2;
                }
            } else if (sceneStep == 2) {
                if (approachUnit(0, other, approachRange, true)) {
                    sceneStep = 3;
                    stepTimer = 0;
                }
            } else if (sceneStep == 3) {
                stepTimer++;
                if (stepTimer > 10) {
                    sceneStep = 4;
                }
            } else if (sceneStep == 4) {
                startScene(sceneStageStart);
                unitCommand[0] = -1;
            }
        } else if (scene == 21) {
            cutsceneActive = true;
            int other = 0;
            for (int n = 0; n < unitCount; n++) {
                // Type 1 is accepted too, because step 1 below turns the partner into type 1.
                if (unitType[n] == 9 || unitType[n] == 1) {
                    other = n;
                    break;
                }
            }
            // choiceResult 3 ends the scene at once with the partner's health at 0. A choiceResult
            // of 0 is treated as 1.
            if (choiceResult == 3) {
                cutsceneActive = false;
                dialogOpen = false;
                unitHp[other] = 0;
                endScene(0);
                return;
            }
            if (choiceResult == 0) {
                choiceResult = 1;
            }
            if (unitAirborne[0]) {
                updateAirborne(0);
                updateGrounded(0, !unitAirborne[0]);
            } else {
                updateGrounded(0, true);
            }
            if (unitAirborne[other]) {
                updateAirborne(other);
                updateGrounded(other, !unitAirborne[other]);
            }
            if (sceneStep == 0) {
                dialogOpen = false;
                unitScripted[other] = true;
                if (approachUnit(other, 0, screenWidth >> 1, true)) {
                    startUnitAction(other, (byte) 13, (byte) 0);
                    sceneStep = 1;
                }
            } else if (sceneStep == 1) {
                unitScripted[other] = true;
                if (unitState[other] == 1) {
                    if (choiceResult == 1) {
                        unitType[other] = 1;
                        // choiceResult 1 restores full health and 2 restores half; a maximum of
                        // 100 gives 50.
                        unitHp[other] = (short) maxHpOfType[unitType[other]];
                    } else if (choiceResult == 2) {
                        unitType[other] = 1;
                        unitHp[other] = (short) (maxHpOfType[unitType[other]] / 2);
                    }
                    unitState[other] = 1;
                    startUnitAction(other, (byte) 13, (byte) 2);
                    sceneStep = 2;
                }
            } else if (sceneStep == 2) {
                if (unitState[other] == 1) {
                    sceneStep = 10;
                }
            } else if (sceneStep == 10) {
                cutsceneActive = false;
                dialogOpen = false;
                endScene(0);
                unitCommand[0] = -1;
            }
        } else if (scene == sceneRising) {
            if (sceneStep == 0) {
                // Rounds unitY down to a whole tile and adds one tile. With tileSize 1000 and
                // unitY 2500 this gives 3000.
                stepBase = tileSize + unitY[0] / tileSize * tileSize;
                // A unit more than a third of a tile short of stepBase, with vertical speed below
                // -tileSize/3, is pinned at stepBase - tileSize/3 and its vertical speed is
                // zeroed.
                if (unitY[0] < stepBase - tileSize / 3 && unitVelY[0] < -tileSize / 3) {
                    unitY[0] = stepBase - tileSize / 3;
                    unitVelY[0] = 0;
                }
                // lockedCameraY is recomputed every frame in step 0 and then held fixed during
                // step 1.
                lockedCameraY = unitY[0] - 54613;
                cameraY = lockedCameraY;
                updatePlayer();
                if (unitState[0] == 30 || unitState[0] == 31) {
                    unitVelX[0] = 0;
                    unitVelY[0] = 0;
                    sceneStep = 1;
                }
            } else {
                updatePlayerRising();
                // Staying below the line drains health
                if (unitY[0] + heightOfType[unitType[0]] < stepBase) {
                    unitHp[0] -= 20;
                    // Health drops by 20 per frame. At 0 the player goes to state 6 or 7 with its
                    // facing bit kept, and the game-over scene starts. updateScene is re-entered
                    // at once so the scene picked by startScene runs in this same frame.
                    if (unitHp[0] <= 0) {
                        unitHp[0] = 0;
                        unitState[0] = (unitState[0] & 1) == 0 ? (byte) 6 : (byte) 7;
                        startScene(sceneGameOver);
                        updateScene();
                    }
                }
                cameraY = lockedCameraY;
                // Landing and standing states become 40 or 41 each frame, so the player keeps the
                // rising pose.
                if (unitState[0] == 30 || unitState[0] == 31 || unitState[0] == 0 || unitState[0] == 1) {
                    unitState[0] = (unitState[0] & 1) == 0 ? (byte) 40 : (byte) 41;
                }
            }
            // The camera's x follows the current sprite frame's horizontal offset, then shifts by
            // the left or right offset chosen by the facing bit.
            cameraX = unitX[0] - frameOffsetX(spriteSets[spriteSetOfType[unitType[0]]], unitAnim[0], unitFrame[0], 0);
            if ((unitState[0] & 1) == 0) {
                cameraX += cameraOffsetLeft;
            } else {
                cameraX += cameraOffsetRight;
            }
        } else if (scene == sceneBossFight) {
            int boss = bossIndex;
            // Only step 0, steps 20 to 29 and steps from 40 up look up the first type 11 unit and
            // run its physics. Every other step uses bossIndex as stored, so bossIndex must hold
            // the boss slot while steps 2 to 5 run.
            if (sceneStep >= 20 && sceneStep <= 29 || sceneStep == 0 || sceneStep >= 40) {
                for (int n = 0; n < unitCount; n++) {
                    if (unitType[n] == 11) {
                        boss = n;
                        if (unitAirborne[boss]) {
                            updateAirborne(boss);
                            updateGrounded(boss, !unitAirborne[boss]);
                            break;
                        }
                        updateGrounded(boss, true);
                        break;
                    }
                }
            }
            if (sceneStep == 0) {
                sceneStep = 20;
                stepTimer = 0;
                updatePlayer();
                setUnitAction(boss, (byte) 22);
            } else if (sceneStep == 20) {
                cutsceneActive = true;
                idleUnit(0);
                if (unitAirborne[0]) {
                    updateAirborne(0);
                    updateGrounded(0, !unitAirborne[0]);
                } else {
                    updateGrounded(0, true);
                }
                if (unitState[0] == 0 || unitState[0] == 1) {
                    unitState[0] = 1;
                    sceneStep = 25;
                    stepTimer = 0;
                }
            } else if (sceneStep == 25) {
                stepTimer++;
                idleUnit(0);
                if (stepTimer >= 30) {
                    sceneStep = 26;
                    stepTimer = 0;
                }
            } else if (sceneStep == 26) {
                stepTimer++;
                idleUnit(boss);
                if (stepTimer >= 30) {
                    showDialog(71, boss);
                    sceneStep = 21;
                }
            } else if (sceneStep == 21) {
                if (isDialogDone(boss, boss)) {
                    setUnitAction(boss, (byte) 2);
                    dialogOpen = false;
                    sceneStep = 22;
                }
            } else if (sceneStep == 22) {
                idleUnit(boss);
                if (unitState[boss] == 24) {
                    showDialog(72, boss);
                    sceneStep = 23;
                }
            } else if (sceneStep == 23) {
                if (isDialogDone(boss, boss)) {
                    sceneStep = 30;
                    dialogOpen = false;
                    stepTimer = 0;
                }
            } else if (sceneStep == 30) {
                // Shake the camera while the type 5 units sink
                cutsceneActive = true;
                stepTimer++;
                idleUnit(0);
                // nextInt() % 20 is -19 to 19 and is scaled by approachRange / 100 in integer
                // division. An approachRange of 2000 moves the camera by up to 380 each way;
                // anything under 100 gives no shake.
                cameraX += randGen.nextInt() % 20 * (approachRange / 100);
                cameraY += randGen.nextInt() % 20 * (approachRange / 100);
                for (int n = 0; n < unitCount; n++) {
                    if (unitType[n] == 5) {
                        // Adding 5 * tileSize / 40 per frame for 40 frames moves each type 5 unit
                        // about five tiles. With tileSize 80 that is 10 per frame and 400 in
                        // total.
                        unitY[n] += 5 * tileSize / 40;
                    }
                }
                if (stepTimer == 40) {
                    stepTimer = 0;
                    sceneStep = 31;
                    cutsceneActive = false;
                }
            } else if (sceneStep == 31) {
                stepTimer++;
                updatePlayer();
                if (stepTimer == 5) {
                    stepTimer = 0;
                    sceneStep = 1;
                    cutsceneActive = false;
                }
            } else if (sceneStep == 1) {
                updatePlayer();
                int defeated = 0;
                for (int n = 0; n < unitCount; n++) {
                    if (unitType[n] == 5 && unitHp[n] <= 0) {
                        defeated++;
                    }
                }
                // The fight moves on only when exactly two type 5 units have no health left.
                if (defeated == 2) {
                    sceneStep = 7;
                    stepTimer = 0;
                    cutsceneActive = true;
                }
                stepTimer = 0;
            } else if (sceneStep == 7) {
                stepTimer++;
                if (unitAirborne[0]) {
                    updateAirborne(0);
                    updateGrounded(0, !unitAirborne[0]);
                } else {
                    updateGrounded(0, true);
                }
                int fallen = 0;
                for (int n = 0; n < unitCount; n++) {
                    if (unitType[n] == 5 && (unitState[n] == 6 || unitState[n] == 7)) {
                        fallen++;
                    }
                }
                // Waits for both type 5 units to reach state 6 or 7, but gives up after 50 frames.
                if (fallen == 2 || stepTimer > 50) {
                    sceneStep = 40;
                    stepTimer = 0;
                }
            } else if (sceneStep == 2) {
                // stepTimer counts down and stops at 0. At 0 the player's action and the boss
                // state (28 or 29) follow the player's facing bit.
                stepTimer = stepTimer <= 0 ? 0 : (short) (stepTimer - 1);
                if (stepTimer == 0) {
                    sceneStep = 3;
                    if ((unitState[0] & 1) == 0) {
                        setUnitAction(0, (byte) 26);
                        unitState[boss] = 28;
                        return;
                    }
                    setUnitAction(0, (byte) 27);
                    unitState[boss] = 29;
                }
            } else if (sceneStep == 3) {
                updateAirborne(0);
                updateGrounded(0, !unitAirborne[0]);
                cameraX = unitX[0] - (screenWidth >> 1);
                cameraY = unitY[0] - 54613;
                // Once the player lands or stands, the ride begins with its first swing.
                if (unitState[0] == 30 || unitState[0] == 31 || unitState[0] == 0 || unitState[0] == 1) {
                    unitVelX[boss] = 0;
                    sceneStep = 5;
                    // Math.abs(nextInt() % 6) is 0 to 5, so stepBase is 6 to 11 and unitTimer is
                    // 72 to 132 frames. Math.abs(nextInt() % 2) is 0 or 1, so stepDirection is
                    // exactly -1 or +1.
                    stepBase = 6 + Math.abs(randGen.nextInt() % 6);
                    stepCountdown = stepBase;
                    unitTimer[boss] = (short) (12 * stepCountdown);
                    stepDirection = 2 * Math.abs(randGen.nextInt() % 2) - 1;
                    pressedKey = 0;
                    awaitingKey = false;
                    if ((unitState[0] & 1) == 0) {
                        // Poses 42 to 45 come from the facing bit and stepDirection. The same
                        // mapping is used after every flip.
                        unitState[0] = stepDirection > 0 ? (byte) 44 : (byte) 42;
                        return;
                    }
                    unitState[0] = stepDirection < 0 ? (byte) 45 : (byte) 43;
                }
            } else if (sceneStep == 4) {
                // The player rides the boss
                unitTimer[boss] = unitTimer[boss] <= 0 ? (short) 0 : (short) (unitTimer[boss] - 1);
                unitX[0] = unitX[boss] + 2048;
                unitY[0] = unitY[boss] - 54272;
                cameraX = unitX[0] - (screenWidth >> 1);
                cameraY = unitY[0] - 54613;
                // Key 301 attacks while riding: action 12 from state 40, action 13 from state 41.
                if (pressedKey == 301) {
                    if (unitState[0] == 40) {
                        startUnitAction(0, (byte) 12, (byte) 26);
                    } else if (unitState[0] == 41) {
                        startUnitAction(0, (byte) 13, (byte) 27);
                    }
                }
                if (unitState[0] != 12 && unitState[0] != 13) {
                    keyPrompt = 13;
                }
                updateAirborne(0);
                // Beating the boss while riding it returns to step 1 and clears bossIndex before
                // clampUnit or the swing setup can touch it.
                if (unitHp[boss] <= 0) {
                    sceneStep = 1;
                    bossIndex = -1;
                    return;
                }
                clampUnit(boss);
                // When no attack is running, the pose snaps back to 40 or 41 by the facing bit.
                if ((unitState[0] & 1) == 0 && unitState[0] != 12) {
                    unitState[0] = 40;
                }
                if ((unitState[0] & 1) != 0 && unitState[0] != 13) {
                    unitState[0] = 41;
                }
                if (unitTimer[boss] == 0 && unitState[0] != 12 && unitState[0] != 13) {
                    unitVelX[boss] = 0;
                    sceneStep = 5;
                    // This is the same swing setup as in step 3. It starts only after unitTimer is
                    // out and no attack (state 12 or 13) is running, so an attack begun with key
                    // 301 is never cut short.
                    stepBase = 6 + Math.abs(randGen.nextInt() % 6);
                    stepCountdown = stepBase;
                    unitTimer[boss] = (short) (12 * stepCountdown);
                    stepDirection = 2 * Math.abs(randGen.nextInt() % 2) - 1;
                    pressedKey = 0;
                    awaitingKey = false;
                    if ((unitState[0] & 1) == 0) {
                        unitState[0] = stepDirection > 0 ? (byte) 44 : (byte) 42;
                        return;
                    }
                    unitState[0] = stepDirection < 0 ? (byte) 45 : (byte) 43;
                }
            } else if (sceneStep == 5) {
                // The boss swings sideways; the player must press the key matching each swing to hold on
                unitVelX[boss] += stepDirection * accelOfType[unitType[boss]];
                unitX[boss] += unitVelX[boss];
                unitY[boss] += (2 * Math.abs(randGen.nextInt() % 2) - 1) * wobbleOfType[unitType[boss]];
                clampUnit(boss);
                unitTimer[boss] = unitTimer[boss] <= 0 ? (short) 0 : (short) (unitTimer[boss] - 1);
                unitX[0] = unitX[boss];
                unitY[0] = unitY[boss] - 54272;
                cameraX = unitX[0] - (screenWidth >> 1);
                cameraY = unitY[0] - 54613;
                // During a swing, awaitingKey means the matching key for this swing has already
                // been pressed: 303 when stepDirection is negative, 302 when positive. Any other
                // nonzero key zeroes stepCountdown, so the swing ends this frame without a match
                // and the player is thrown off below.
                if (!awaitingKey && stepDirection < 0) {
                    if (pressedKey == 303) {
                        awaitingKey = true;
                        if ((unitState[0] & 1) == 0) {
                            unitState[0] = 44;
                        } else {
                            unitState[0] = 43;
                        }
                    } else if (pressedKey != 0) {
                        awaitingKey = false;
                        stepCountdown = 0;
                        pressedKey = 0;
                    }
                }
                if (!awaitingKey && stepDirection > 0) {
                    if (pressedKey == 302) {
                        awaitingKey = true;
                        if ((unitState[0] & 1) == 0) {
                            unitState[0] = 42;
                        } else {
                            unitState[0] = 45;
                        }
                    } else if (pressedKey != 0) {
                        awaitingKey = false;
                        stepCountdown = 0;
                        pressedKey = 0;
                    }
                }
                // stepCountdown runs from stepBase (6 to 11) down to 0. Each time it runs out the
                // direction flips, the key is cleared and a new match is due.
                stepCountdown--;
                if (stepCountdown <= 0) {
                    stepCountdown = stepBase;
                    stepDirection = stepDirection == 1 ? -1 : 1;
                    pressedKey = 0;
                    // A swing that ended without its matching key throws the player off. The
                    // player takes the boss's horizontal speed, the boss gets an action for state
                    // 28 or 29, bossIndex is cleared and the boss gets a 30-frame unitTimer.
                    if (!awaitingKey) {
                        // Thrown off the boss
                        unitVelX[0] = unitVelX[boss];
                        unitVelY[0] = 0;
                        unitX[0] += unitVelX[0];
                        sceneStep = 1;
                        unitScripted[boss] = false;
                        if (unitState[boss] == 28) {
                            unitVelX[boss] = 0;
                            unitVelY[boss] = 0;
                            startUnitAction(boss, (byte) 12, (byte) 2);
                            unitCommand[boss] = -1;
                        } else if (unitState[boss] == 29) {
                            unitVelX[boss] = 0;
                            unitVelY[boss] = 0;
                            startUnitAction(boss, (byte) 13, (byte) 3);
                            unitCommand[boss] = -1;
                        }
                        unitState[0] = (unitState[0] & 1) == 0 ? (byte) 30 : (byte) 31;
                        bossIndex = -1;
                        unitTimer[boss] = 30;
                        unitCommand[0] = 0;
                        pressedKey = 0;
                        updatePlayer();
                        return;
                    }
                    awaitingKey = false;
                    if ((unitState[0] & 1) == 0) {
                        unitState[0] = stepDirection > 0 ? (byte) 44 : (byte) 42;
                    } else {
                        unitState[0] = stepDirection < 0 ? (byte) 45 : (byte) 43;
                    }
                    unitVelX[boss] = 0;
                }
                // unitTimer spans the whole ride at 12 frames per countdown tick (stepBase 8 gives
                // 96 frames). When it runs out the boss rests in step 4 for 20 frames.
                if (unitTimer[boss] == 0) {
                    sceneStep = 4;
                    unitTimer[boss] = 20;
                    unitVelX[boss] = 0;
                    if ((unitState[0] & 1) == 0) {
                        unitState[0] = 40;
                        return;
                    }
                    unitState[0] = 41;
                }
            } else if (sceneStep == 40) {
                idleUnit(0);
                updateAirborne(0);
                updateGrounded(0, !unitAirborne[0]);
                stepTimer++;
                cutsceneActive = true;
                if (unitState[0] == 0 || unitState[0] == 1 || stepTimer == 60) {
                    // The player ends in state 1 when left of the boss and 0 otherwise. After 60
                    // frames this happens even if the player is not standing.
                    unitState[0] = unitX[0] < unitX[boss] ? (byte) 1 : (byte) 0;
                    sceneStep = 49;
                    setUnitAction(boss, (byte) 24);
                    stepTimer = 0;
                }
            } else if (sceneStep == 49) {
                stepTimer++;
                idleUnit(0);
                if (stepTimer == 20) {
                    sceneStep = 47;
                    stepTimer = 0;
                }
            } else if (sceneStep == 47) {
                stepTimer++;
                idleUnit(boss);
                if (stepTimer == 5) {
                    sceneStep = 41;
                    stepTimer = 0;
                }
            } else if (sceneStep == 41) {
                stepTimer++;
                idleUnit(boss);
                if (stepTimer == 5) {
                    sceneStep = 42;
                    setUnitAction(boss, (byte) 30);
                    unitScripted[boss] = true;
                }
            } else if (sceneStep == 42) {
                updateAirborne(boss);
                // Subtracts 384 from the boss's vertical speed each frame, on top of
                // updateAirborne. The camera is saved each frame so scenes that restore
                // savedCameraX and savedCameraY resume from this view.
                unitVelY[boss] -= 384;
                updateGrounded(boss, !unitAirborne[boss]);
                idleUnit(boss);
                savedCameraX = cameraX;
                savedCameraY = cameraY;
                if (unitState[boss] == 0 || unitState[boss] == 1) {
                    sceneStep = 48;
                    setUnitAction(boss, (byte) 14);
                    stepTimer = 0;
                }
            } else if (sceneStep == 48) {
                idleUnit(boss);
                stepTimer++;
                if (stepTimer >= 30) {
                    stepTimer = 0;
                    sceneStep = 100;
                    showDialog(85, boss);
                }
            } else if (sceneStep == 100) {
                if (isDialogDone(boss, boss)) {
                    sceneStep = 101;
                    showDialog(86, boss);
                }
            } else if (sceneStep == 101) {
                if (isDialogDone(boss, boss)) {
                    // Option 0 sets bossChoice 2 and takes route 200; option 1 sets bossChoice 1
                    // and takes route 300. Any other value leaves the scene waiting in step 101.
                    if (selectedOption == 0) {
                        sceneStep = 200;
                        bossChoice = 2;
                        stepTimer = 0;
                        return;
                    }
                    if (selectedOption == 1) {
                        stepTimer = 0;
                        sceneStep = 300;
                        bossChoice = 1;
                    }
                }
            } else if (sceneStep == 200) {
                idleUnit(0);
                stepTimer++;
                if (stepTimer > 10) {
                    sceneStep = 201;
                    showDialog(89, 0);
                }
            } else if (sceneStep == 201) {
                if (isDialogDone(0, 0)) {
                    sceneStep = 202;
                    stepTimer = 0;
                    // Swaps state 0 and 1; any other state becomes 0.
                    unitState[0] = unitState[0] == 0 ? (byte) 1 : (byte) 0;
                }
            } else if (sceneStep == 202) {
                idleUnit(boss);
                stepTimer++;
                if (stepTimer > 20) {
                    sceneStep = 203;
                    setUnitAction(boss, (byte) 16);
                }
            } else if (sceneStep == 203) {
                if (unitState[boss] == 18) {
                    sceneStep = 204;
                    stepTimer = 0;
                    // The burst on the player is skipped when the duel or rescue outcome is 1.
                    if (duelOutcome != 1 && rescueOutcome != 1) {
                        spawnEffectBurst((byte) 12, unitX[0], unitY[0], 100);
                    }
                    // A trail of effects from the player to the boss
                    int distance = (Math.abs(unitX[0] - unitX[boss]) + Math.abs(unitY[0] - unitY[boss])) / 20480;
                    for (int n = 0; n < Math.min(60, distance); n++) {
                        spawnEffect((byte) 15, unitX[0] + n * (unitX[boss] - unitX[0]) / distance,
                                unitY[0] + heightOfType[unitType[0]]
                                + n * (unitY[boss] + heightOfType[unitType[boss]] - unitY[0] - heightOfType[unitType[0]]) / distance, 100);
                    }
                }
            } else if (sceneStep == 204) {
                idleUnit(0);
                stepTimer++;
                if (stepTimer > 40 && (unitState[0] == 0 || unitState[0] == 1)) {
                    sceneStep = 205;
                    stepTimer = 0;
                    return;
                }
                if (duelOutcome == 1 || rescueOutcome == 1) {
                    if (unitState[0] == 0) {
                        setUnitAction(0, (byte) 8);
                    } else if (unitState[0] == 1) {
                        setUnitAction(0, (byte) 9);
                    }
                    if (unitAirborne[0]) {
                        updateAirborne(0);
                        return;
                    }
                    updateGrounded(0, true);
                }
            } else if (sceneStep == 205) {
                stepTimer++;
                if (stepTimer > 10) {
                    sceneStep = 60;
                    stepTimer = 0;
                }
            } else if (sceneStep == 300) {
                idleUnit(0);
                stepTimer++;
                if (stepTimer > 10) {
                    sceneStep = 299;
                    showDialog(87, 0);
                }
            } else if (sceneStep == 299) {
                if (isDialogDone(0, 0)) {
                    sceneStep = 301;
                }
            } else if (sceneStep == 301) {
                idleUnit(0);
                if (approachUnit(0, boss, approachRange, true)) {
                    sceneStep = 302;
                    updateGrounded(0, true);
                    showDialog(88, boss);
                }
            } else if (sceneStep == 302) {
                if (isDialogDone(boss, boss)) {
                    stepTimer = 0;
                    // With a duel or rescue outcome of 1 the player attacks at once. Otherwise a
                    // 15-effect burst and a pause through steps 350 and 351 come first.
                    if (duelOutcome != 1 && rescueOutcome != 1) {
                        sceneStep = 350;
                        spawnEffectBurst((byte) 12, unitX[0], unitY[0], 15);
                        stepTimer = 0;
                    } else {
                        sceneStep = 303;
                        startUnitAction(0, (byte) 13, (byte) 1);
                    }
                    dialogOpen = false;
                }
            } else if (sceneStep == 303) {
                idleUnit(0);
                if (unitAirborne[0]) {
                    updateAirborne(0);
                } else {
                    updateGrounded(0, true);
                }
                if (unitState[boss] == 6 || unitState[boss] == 7) {
                    sceneStep = 304;
                    stepTimer = 0;
                }
            } else if (sceneStep == 350) {
                stepTimer++;
                if (stepTimer > 15) {
                    sceneStep = 351;
                    stepTimer = 0;
                }
            } else if (sceneStep == 351) {
                stepTimer++;
                if (stepTimer > 10) {
                    sceneStep = 303;
                    startUnitAction(0, unitState[0] == 1 ? (byte) 13 : (byte) 12, unitState[0] == 1 ? (byte) 1 : (byte) 0);
                }
            } else if (sceneStep == 304) {
                stepTimer++;
                if (stepTimer > 20) {
                    sceneStep = 60;
                }
            } else if (sceneStep == 60) {
                dialogOpen = false;
                cutsceneActive = true;
                startScene(6);
                unitCommand[0] = -1;
            }
        } else if (scene == sceneClimb) {
            // keyPrompt is cleared every frame; only step 2 sets it while a key is due.
            keyPrompt = -1;
            unitCommand[0] = -1;
            if (sceneStep == 0) {
                unitVelX[0] = 0;
                if (unitAirborne[0]) {
                    updateAirborne(0);
                } else {
                    updateGrounded(0, true);
                }
                if (unitState[0] == 0 || unitState[0] == 1) {
                    sceneStep = 10;
                }
            } else if (sceneStep == 10) {
                if (unitState[0] == 0 || unitState[0] == 1) {
                    // stepBase keeps the standing height, and promptIndex 0 to 3 picks the first
                    // key.
                    unitState[0] = unitState[0] == 0 ? (byte) 40 : (byte) 41;
                    stepBase = unitY[0];
                    sceneStep = 1;
                    promptIndex = Math.abs(randGen.nextInt() % 4);
                }
                // stepDirection is a frame count here (15). It serves as the key deadline and as a
                // divisor for the climb speed.
                stepDirection = 15;
                stepCountdown = stepDirection;
                awaitingKey = true;
            } else if (sceneStep == 1) {
                unitState[0] = (unitState[0] & 1) == 0 ? (byte) 40 : (byte) 41;
                unitAirborne[0] = false;
                // Moves tileSize/30 per frame. With tileSize 60 that is 2 per frame until unitY is
                // more than 15 below stepBase, about 8 frames.
                unitY[0] -= tileSize / (2 * stepDirection);
                if (unitY[0] < stepBase - tileSize / 4) {
                    sceneStep = 2;
                    lockedCameraY = savedCameraY;
                }
            } else if (sceneStep == 2) {
                if (unitY[0] + heightOfType[unitType[0]] < stepBase) {
                    unitHp[0] -= 20;
                    if (unitHp[0] <= 0) {
                        unitHp[0] = 0;
                        unitState[0] = (unitState[0] & 1) == 0 ? (byte) 6 : (byte) 7;
                        startScene(sceneGameOver);
                        updateScene();
                    }
                }
                if (awaitingKey) {
                    // While a key is due, unitY drops by tileSize/60 per frame, and each correct
                    // key adds tileSize/6. With tileSize 60 that is -1 per frame and +10 per key.
                    // Reaching stepBase clamps unitY to it and ends the climb.
                    unitY[0] -= tileSize / (4 * stepDirection);
                    // promptIndex picks which of the keys 300..303 has to be pressed
                    if (promptIndex == 0 && pressedKey == 300 || promptIndex == 1 && pressedKey == 301
                            || promptIndex == 2 && pressedKey == 302 || promptIndex == 3 && pressedKey == 303) {
                        unitY[0] += tileSize / 6;
                        if (unitY[0] >= stepBase) {
                            unitY[0] = stepBase;
                            sceneStep = 3;
                        }
                        awaitingKey = false;
                        pressedKey = 0;
                        stepCountdown = 0;
                    } else {
                        // A wrong key or no key only shows prompt 12 to 15; nothing else is
                        // penalised.
                        keyPrompt = (byte) (promptIndex + 12);
                    }
                }
                // A new key is due every 15 frames, whether or not the last one was met.
                stepCountdown--;
                if (stepCountdown <= 0) {
                    // The new prompt stays within its pair: 0 and 1 pick again from 0 to 1, and 2
                    // and 3 from 2 to 3.
                    promptIndex = promptIndex < 2 ? Math.abs(randGen.nextInt() % 2) : 2 + Math.abs(randGen.nextInt() % 2);
                    stepCountdown = stepDirection;
                    awaitingKey = true;
                }
                cameraY = lockedCameraY;
            } else if (sceneStep == 3) {
                cutsceneActive = false;
                dialogOpen = false;
                endScene(0);
                unitCommand[0] = -1;
            }
            cameraX = unitX[0] - frameOffsetX(spriteSets[spriteSetOfType[unitType[0]]], unitAnim[0], unitFrame[0], 0);
            if ((unitState[0] & 1) == 0) {
                cameraX += cameraOffsetLeft;
            } else {
                cameraX += cameraOffsetRight;
            }
        } else if (scene == sceneGameOver) {
            // Commands 1 and 2 are dropped, along with the key, on every frame of this scene.
            if (unitCommand[0] == 1 || unitCommand[0] == 2) {
                unitCommand[0] = -1;
                pressedKey = 0;
            }
            if (sceneStep == 0) {
                unitAirborne[0] = false;
                unitState[0] = (unitState[0] & 1) == 0 ? (byte) 30 : (byte) 31;
                if (unitAirborne[0]) {
                    updateAirborne(0);
                } else {
                    updateGrounded(0, true);
                }
                cutsceneActive = true;
                cameraX = savedCameraX;
                cameraY = savedCameraY;
                sceneStep = 1;
                // stepBase serves as a 20-frame countdown before the game-over dialog.
                stepBase = 20;
            } else if (sceneStep == 1) {
                if (unitAirborne[0]) {
                    updateAirborne(0);
                } else {
                    updateGrounded(0, true);
                }
                stepBase--;
                if (stepBase <= 0) {
                    sceneStep = 2;
                    cutsceneActive = true;
                    showDialog(70, 0);
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    sceneStep = 2;
                    stepTimer = 0;
                }
            } else if (sceneStep == 2) {
                stepTimer++;
                if (stepTimer >= 10) {
                    if (isDialogDone(0, 0)) {
                        cameraX = savedCameraX;
                        cameraY = savedCameraY;
                        pressedKey = 0;
                        leaveStage();
                    }
                    return;
                }
                textAdvancing = false;
            } else {
                return;
            }
            unitCommand[0] = -1;
            pressedKey = 0;
        } else if (scene == sceneDuel) {
            // Steps 0 and 1 leave the player in control through updatePlayer; later steps apply
            // only ground physics.
            if (sceneStep <= 1) {
                updatePlayer();
            } else {
                updateGrounded(0, !unitAirborne[0]);
            }
            int rival = 0;
            // If no type 7 unit exists, rival stays 0, the player's own slot.
            for (int n = 0; n < unitCount; n++) {
                if (unitType[n] == 7) {
                    rival = n;
                    break;
                }
            }
            if (sceneStep == 0) {
                // stepBase is a 600-frame time limit. Running out leads to step 20; a rival whose
                // health is exactly 0 leads to step 30.
                stepBase = 600;
                stepCountdown = stepBase;
                sceneStep = 1;
                return;
            }
            if (sceneStep == 1) {
                stepBase--;
                if (stepBase <= 0) {
                    sceneStep = 20;
                    stepTimer = 0;
                    return;
                }
                for (int n = 0; n < unitCount; n++) {
                    if (unitType[n] == 7 && unitHp[n] == 0) {
                        sceneStep = 30;
                        stepTimer = 0;
                    }
                }
                return;
            }
            if (sceneStep == 20 || sceneStep == 30) {
                // Wait until the player stands, then go on with step 2 or 3
                cutsceneActive = true;
                unitCommand[0] = -1;
                if (unitAirborne[0]) {
                    updateAirborne(0);
                } else {
                    updatePlayer();
                }
                unitCommand[0] = -1;
                if (unitState[0] != 0 && unitState[0] != 1) {
                    return;
                }
                // Step 20 becomes 2 (time ran out: approach the rival), and step 30 becomes 3
                // (rival beaten).
                sceneStep /= 10;
                return;
            }
            if (sceneStep == 2) {
                cutsceneActive = true;
                // When both stand, they are set to face each other by x order: a rival to the
                // right gets 14 and the player gets 1.
                if ((unitState[rival] == 0 || unitState[rival] == 1) && (unitState[0] == 0 || unitState[0] == 1)) {
                    if (unitX[rival] - unitX[0] > 0) {
                        unitState[rival] = 14;
                        unitState[0] = 1;
                    } else {
                        unitState[rival] = 15;
                        unitState[0] = 0;
                    }
                }
                // Until both hold those poses, the player gets only physics, with commands
                // blocked.
                if (unitState[rival] != 14 && unitState[rival] != 15 || unitState[0] != 0 && unitState[0] != 1) {
                    unitCommand[0] = -1;
                    if (unitAirborne[0]) {
                        updateAirborne(0);
                        return;
                    }
                    updatePlayer();
                    return;
                }
                if (approachUnit(0, rival, approachRange, true)) {
                    sceneStep = 5;
                    stepTimer = 0;
                    if ((unitState[rival] & 1) == 0) {
                        setUnitAction(rival, (byte) 16);
                        return;
                    }
                    setUnitAction(rival, (byte) 17);
                }
                return;
            }
            if (sceneStep == 3) {
                if (unitAirborne[0]) {
                    updateAirborne(0);
                }
                stepTimer++;
                cutsceneActive = true;
                if (stepTimer > 30) {
                    sceneStep = 4;
                    // duelOutcome is 1 when the rival was beaten. It is 2 when time ran out and
                    // step 5 finished; the boss fight later tests for 1.
                    duelOutcome = 1;
                }
                return;
            }
            if (sceneStep == 4) {
                cutsceneActive = true;
                startScene(6);
                return;
            }
            if (sceneStep == 5) {
                cutsceneActive = true;
                if (unitState[rival] != 18 && unitState[rival] != 19) {
                    return;
                }
                showDialog(69, 0);
                sceneStep = 6;
                duelOutcome = 2;
                return;
            }
            if (sceneStep == 6 && isDialogDone(0, 0)) {
                dialogOpen = false;
                sceneStep = 4;
            }
        } else if (scene == sceneRescue) {
            cutsceneActive = true;
            int other = 0;
            for (int n = 0; n < unitCount; n++) {
                if (unitType[n] == 10) {
                    other = n;
                    break;
                }
            }
            if (sceneStep == 0) {
                unitCommand[0] = -1;
                pressedKey = 0;
                updatePlayer();
            } else {
                if (unitAirborne[0]) {
                    updateAirborne(0);
                } else {
                    updateGrounded(0, true);
                }
                if (unitAirborne[other]) {
                    updateAirborne(other);
                }
            }
            if (sceneStep == 0) {
                // Type 3 units are struck down only while stepTimer is 0, which happens once per
                // entry if the scene starts with stepTimer at 0.
                if (stepTimer == 0) {
                    for (int n = 0; n < unitCount; n++) {
                        if (unitType[n] == 3) {
                            unitHp[n] = 0;
                            setUnitAction(n, (unitState[n] & 1) == 0 ? (byte) 4 : (byte) 5);
                        }
                    }
                }
                stepTimer++;
                dialogOpen = false;
                if (stepTimer > 15 && (unitState[0] == 0 || unitState[0] == 1)) {
                    showDialog(58, other);
                    sceneStep = 1;
                    stepTimer = 0;
                }
            } else if (sceneStep == 1) {
                if (isDialogDone(other, 0)) {
                    sceneStep = 6;
                    showDialog(63, 0);
                }
            } else if (sceneStep == 6) {
                if (isDialogDone(0, 0)) {
                    // Option 0 sets rescueOutcome 2 and ends after a dialog. Option 1 sets it to 1
                    // and the player fights the unit in step 9.
                    if (selectedOption == 0) {
                        rescueOutcome = 2;
                        showDialog(64, 0);
                        sceneStep = 7;
                        return;
                    }
                    if (selectedOption == 1) {
                        showDialog(65, 0);
                        sceneStep = 8;
                    }
                }
            } else if (sceneStep == 7) {
                if (isDialogDone(0, 0)) {
                    dialogOpen = false;
                    sceneStep = 10;
                }
            } else if (sceneStep == 8) {
                if (isDialogDone(0, 0)) {
                    unitScripted[other] = true;
                    dialogOpen = false;
                    rescueOutcome = 1;
                    sceneStep = 9;
                }
            } else if (sceneStep == 9) {
                // The player attacks with action 13 while the unit is in state 22 and with action
                // 12 while it is in state 23. The step ends once the unit reaches state 6 or 7.
                if (unitState[other] == 22) {
                    if (approachUnit(0, other, approachRange, true)) {
                        startUnitAction(0, (byte) 13, (byte) 1);
                    }
                    return;
                }
                if (unitState[other] == 23) {
                    if (approachUnit(0, other, approachRange, true)) {
                        startUnitAction(0, (byte) 12, (byte) 0);
                    }
                    return;
                }
                if (unitState[other] != 6 && unitState[other] != 7) {
                    return;
                }
                dialogOpen = false;
                sceneStep = 10;
                cameraX = unitX[0] - (screenWidth >> 1);
                cameraY = unitY[0] - 54613;
            } else if (sceneStep == 10) {
                stepTimer++;
                if (stepTimer > 15) {
                    stepTimer = 0;
                    sceneStep = 11;
                }
            } else if (sceneStep == 11) {
                dialogOpen = false;
                cutsceneActive = true;
                startScene(6);
                unitCommand[0] = -1;
            }
        } else if (scene == sceneStageEnd) {
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            cutsceneActive = true;
            if (unitAirborne[0]) {
                updateAirborne(0);
            } else {
                updateGrounded(0, true);
            }
            if (sceneStep == 0) {
                // quickRestart skips the dialog: restartRequested is set and loadStage runs from
                // frame 10 of step 1.
                if (quickRestart) {
                    restartRequested = 1;
                } else {
                    showDialog(70, 0);
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                }
                sceneStep = 1;
                stepTimer = 0;
                pressedKey = 0;
                unitCommand[0] = -1;
            } else if (sceneStep == 1) {
                stepTimer++;
                if (quickRestart) {
                    if (stepTimer >= 10) {
                        pressedKey = 0;
                        loadStage(nextStage);
                    }
                    return;
                }
                if (stepTimer >= 10) {
                    if (isDialogDone(0, 0)) {
                        cameraX = savedCameraX;
                        cameraY = savedCameraY;
                        pressedKey = 0;
                        leaveStage();
                    }
                    return;
                }
                textAdvancing = false;
                unitCommand[0] = -1;
                pressedKey = 0;
            }
        }
    }
}
