import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One part of the GameCanvas class: the HUD painting, the key handling for each game
// state, the scrolling of the current step's text and the game-state switch. Members
// used here and declared in other parts of the class:
//   drawSprite, buildTileSet, checkPattern, advanceRound, enterStep, selectAction,
//   updateBullet, releaseLevelData, recordScore
public final class GameCanvas extends Canvas implements Runnable {
   public static BPGameMIDlet midlet;
   public static int screenWidth;
   public static int screenHeight;
   public static int cameraSlackX;
   public static int cameraSlackY;
   public static final int frameDelay;
   public static int stepCounter;
   public static boolean soundEnabled;
   public static byte endingA;
   public static byte difficulty;
   public static byte branch;
   public static int lives;
   public static int level2;
   public static int levelId;
   public static int counter2;
   public static boolean gameOver;
   public static int barMax2;
   public static int scrollX;
   public static int scrollY;
   public static int offsetY;
   public static int boxWidth;
   public static int highScore;
   public static byte difficulty2;
   public static boolean paused;
   public static int difficultyState;
   public static int cameraY3;
   public static Sprite[] sprites;
   public static int gameState;
   public static int menuIndex;
   public static int castProgress;
   public static short groundHeight;
   public static short actionDelay;
   public static byte[] entityType;
   public static byte[] unitState;
   public static byte[] actionIndex;
   public static int[] unitX;
   public static int[] unitY;
   public static short[] unitHealth; 
   public static int[] maxHealth;
   public static byte[] effectType;
   public static int[] entityX;
   public static int[] entityY;
   public static boolean[] charVisible;
   public static byte[] effectTimer;
   public static int[] effectDelay;
   public static byte hasNextLevel;
   public static byte ammo2;
   public static byte currentStepIndex;
   public static byte cursorX;
   public static byte[] layerFlags;
   public static short cropX;
   public static short cropY;
   public static short attackPower;
   public static short bonusMp;
   public static short bonusHp; 
   public static byte[] cellValues;
   public static byte activeSlot;
   public static boolean dirty;
   public static Image backBuffer;
   public static Image blueBarImage;
   public static final int barY;
   public static final int barWidth;
   public static boolean alarm;
   public static byte[][] actionTable;
   public static byte cellIdxA;
   public static byte cellIdxB;
   public static byte cellIdxC;
   public static byte itemAType;
   public static byte itemBType;
   public static byte itemCType;
   public static byte bulletIcon;
   public static byte[] buttonStates;
   public static byte cursorIndex;
   public static byte facingFlip;
   public static short energyMax;
   public static short coins;
   public static boolean blocked;
   public static int castTick;
   public static boolean hitboxActive;
   public static short[] barY2;
   public static short[] barTextY;
   public static short[] barMax;
   public static boolean sequenceRunning;
   public static short sequenceId;
   public static short stepIndex;
   public static short frameIndex;
   public static short waitTicks;
   public static short moveStep;
   public static short[][][] cameraPaths;

   public static int aimDirection;
   public static int fadeTimer;
   public static boolean fireHeld;
   public static byte keyDown;
   public static byte endMode;
   public static byte endTurn;

   private static void paintHud(Graphics g) {
      if (Engine.screenMode != 0 && !paused) {
         byte slot = activeSlot;

         if (unitState[0] == 12 || unitState[0] == 13) {
            // Picks the HUD icon from which of columns 1, 2 and 4 of the current action row are
            // set (not -1). With none set, the caller's slot is kept.
            slot = (byte)(actionTable[actionIndex[0]][4] != -1 && actionTable[actionIndex[0]][2] != -1 && actionTable[actionIndex[0]][1] != -1
             ? 27
             : (actionTable[actionIndex[0]][4] != -1 && actionTable[actionIndex[0]][2] != -1
               ? 9
               : (actionTable[actionIndex[0]][1] != -1 && actionTable[actionIndex[0]][2] != -1
                  ? 10
                  : (actionTable[actionIndex[0]][1] != -1 && actionTable[actionIndex[0]][4] != -1
                     ? 11
                     : (actionTable[actionIndex[0]][1] != -1
                        ? 14
                        : (actionTable[actionIndex[0]][2] != -1
                           ? 15
                           : (actionTable[actionIndex[0]][4] != -1 ? 13 : slot)))))));
            // The icon appears only for action indices 0..13 and 44..47.
            if (slot >= 0
             && (actionIndex[0] >= 0 && actionIndex[0] <= 13 || actionIndex[0] >= 44 && actionIndex[0] <= 47)) {
               drawSprite(sprites[6], slot, cameraY3, screenWidth >> 1, screenHeight, 0, g);
            }
         }

         if (gameOver) {
            g.setColor(0, 0, 0);
            g.drawRect(29, barY - 1, barWidth + 1, 8);
            g.setColor(100, 0, 0);
            // Background and fill turn green once scrollY reaches offsetY.
            if (scrollY >= offsetY) {
               g.setColor(0, 100, 0);
            }

            g.fillRect(30, barY, barWidth, 7);
            g.setColor(255, 100, 100);
            if (scrollY >= offsetY) {
               g.setColor(100, 255, 100);
            }

            int fill;
            // The bar shows what remains of barMax2. For example, with barMax2 100, scrollX 25 and
            // barWidth 60 it fills 45 pixels.
            if ((fill = barMax2 - scrollX) > 0) {
               g.fillRect(30, barY, fill * barWidth / barMax2, 7);
            }
         }

         int hint = -1;
         if (menuIndex == endMode) {
            if (castProgress == 5) {
               if (!fireHeld && aimDirection < 0) {
                  hint = 15;
               } else if (!fireHeld && aimDirection > 0) {
                  hint = 14;
               }
            }

            if (hint != -1) {
               drawSprite(sprites[6], hint, cameraY3, screenWidth >> 1, screenHeight - 20, 0, g);
            }
         }

         if (activeSlot >= 0) {
            drawSprite(sprites[6], activeSlot, cameraY3, screenWidth >> 1, screenHeight, 0, g);
         }

         drawSprite(sprites[6], 0, cameraY3, 0, 0, 0, g);
         // The health bar is drawn by clipping a full-width image. For example, with health 50 of
         // a maximum of 100 it shows 39 of 79 pixels.
         g.setClip(44, 5, 79 * unitHealth[0] / maxHealth[entityType[0]], 6);
         g.drawImage(backBuffer, 44, 5, 0);
         g.setClip(44, 10, 79 * coins / energyMax, 6);
         g.drawImage(blueBarImage, 44, 10, 0);
         g.setClip(0, 0, screenWidth, screenHeight);
         // The yellow flash lasts one frame because painting clears the flag.
         if (blocked) {
            g.setColor(255, 255, 0);
            g.fillRect(44, 10, 80, 3);
            blocked = false;
         }

         drawSprite(sprites[6], 18, cameraY3, 0, 0, 0, g);
         drawSprite(sprites[6], alarm ? 17 : 16, cameraY3, 0, 0, 0, g);
         drawSprite(sprites[6], 1, cameraY3, 0, screenHeight, 0, g);
         drawSprite(sprites[6], 2 + facingFlip, cameraY3, 0, screenHeight, 0, g);
         drawSprite(sprites[6], 4 + bulletIcon, cameraY3, 0, screenHeight, 0, g);
         drawSprite(sprites[6], 8, cameraY3, screenWidth, screenHeight, 0, g);
         if (difficultyState >= 3 && difficultyState < 100) {
            activeSlot = (byte)(endingA == 2 && difficulty == 2 ? 22 : (difficulty == 2 ? 21 : (endingA == 2 ? 20 : 19)));
            drawSprite(sprites[6], activeSlot, cameraY3, 0, 0, 0, g);
         }

         // activeSlot is a one-frame request. It is cleared after every HUD paint, including the
         // slot set just above.
         activeSlot = -1;
         if (gameOver) {
            TextRenderer.drawText((new StringBuffer()).append("").append(highScore).toString(), 0, 0, 40, 20, g, 3, 2, 1, -1);
            TextRenderer.drawText((new StringBuffer()).append("").append(scrollY).toString(), screenWidth - 40, 0, 38, 20, g, 10, 2, 1, -1);
         }

      }
   }

   private static void interactEntity(int index, int mode) {
      int dx = entityX[index] - unitX[0];
      int dy = entityY[index] - unitY[0];
      // Only entities strictly inside the camera slack box around unit 0 react.
      if (dx < cameraSlackX && dx > -cameraSlackX && dy > -cameraSlackY && dy < cameraSlackY) {
         // An effect of type 6 starts its timer only once, from 0. Only mode 0 has any effect.
         if (mode == 0 && effectType[index] == 6) {
            if (effectTimer[index] == 0) {
               effectTimer[index] = 1;
               effectDelay[index] = 4;
            }
         } else if (mode == 0) {
            updateBullet(index);
         }
      }

   }

   private static boolean markEntityDone(int index) {
      // A type-6 effect moves from stage 1 to 2 and becomes visible only after its delay has
      // reached 0.
      if (effectType[index] == 6 && effectTimer[index] == 1 && effectDelay[index] == 0) {
         effectTimer[index] = 2;
         charVisible[index] = true;
      }

      // This always returns true.
      return true;
   }

   private static void updateInput() {
      int delta;
      boolean secondBox;
      if (gameState == 5) {
         // Codes 304 and 299 both confirm, 301 goes right and 300 goes left. Each handled key
         // clears stepCounter so it acts once.
         if (stepCounter == 304 || stepCounter == 299) {
            cropX = 100;
            cropY = 100;
            attackPower = 100;
            // The base values are set before checkPattern, and the bonuses are added after it
            // returns.
            checkPattern(layerFlags[cursorX]);
            if (endingA == 2) {
               attackPower = (short)(attackPower + bonusMp);
            }

            if (difficulty == 2) {
               cropX = (short)(cropX + bonusHp);
            }

            cellValues[0] = 0;
            cellValues[1] = 0;
            cellValues[2] = 0;
            setDelay(6);
            stepCounter = 0;
            return;
         }

         if (stepCounter == 301) {
            // The cursor moves right only when entry cursorX + 2 lies fully inside box 0.
            // Otherwise the key scrolls the text left by moveStep.
            if (canMoveTo(cursorX + 2, 0)) {
               ++cursorX;
               if (cursorX >= layerFlags.length) {
                  cursorX = (byte)(layerFlags.length - 1);
               }

               frameIndex = cursorX;
               stepCounter = 0;
               return;
            }

            secondBox = false;
            delta = -moveStep;
         } else {
            if (stepCounter != 300) {
               return;
            }

            // The cursor moves left only when entry cursorX lies fully inside box 0. Otherwise the
            // key scrolls the text right.
            if (canMoveTo(cursorX, 0)) {
               --cursorX;
               if (cursorX < 0) {
                  cursorX = 0;
               }

               frameIndex = cursorX;
               stepCounter = 0;
               return;
            }

            secondBox = false;
            delta = moveStep;
         }
      } else if (gameState == 6) {
         if (stepCounter == 304 || stepCounter == 299) {
            if (cursorIndex >= 0) {
               // A button state goes up to at most 4. The first confirm spends the cursor (-1),
               // and the next confirm leaves this screen.
               if (buttonStates[cursorIndex] <= 3) {
                  ++buttonStates[cursorIndex];
                  cursorIndex = -1;
               }
            } else {
               // Levels 3, 6 and 9 go to state 12 and the rest to state 9.
               setDelay(levelId != 3 && levelId != 6 && levelId != 9 ? 9 : 12);
            }

            stepCounter = 0;
            return;
         }

         if (stepCounter == 301 && cursorIndex >= 0) {
            ++cursorIndex;
            if (cursorIndex >= 4) {
               cursorIndex = 0;
            }

            stepCounter = 0;
            return;
         }

         // Once the cursor is spent, left and right are ignored.
         if (stepCounter != 300 || cursorIndex < 0) {
            return;
         }

         --cursorIndex;
         if (cursorIndex < 0) {
            cursorIndex = 3;
         }

         stepCounter = 0;
         return;
      } else if (gameState == 2) {
         // castTick counts down once per call, so confirm is ignored until the 30 ticks set on
         // entry have run out.
         --castTick;
         if (castTick <= 0) {
            castTick = 0;
            dirty = true;
         } else {
            dirty = false;
         }

         if (stepCounter == 304 || stepCounter == 299) {
            if (dirty) {
               setDelay(3);
            }

            stepCounter = 0;
            return;
         }

         if (stepCounter == 300) {
            if (levelId != 3) {
               return;
            }

            secondBox = false;
            delta = moveStep;
         } else {
            if (stepCounter != 301 || levelId != 3) {
               return;
            }

            secondBox = false;
            delta = -moveStep;
         }
      } else {
         if (gameState == 10) {
            if (stepCounter == 304 || stepCounter == 299) {
               ++stepIndex;
               frameIndex = 0;
               waitTicks = 0;
               // Past the last step of the sequence, each narrated state hands off to its
               // follow-up. setDelay does the same at once when the sequence is null.
               if (stepIndex >= cameraPaths[sequenceId].length) {
                  enterStep(gameOver ? 100 : 0);
               }

               stepCounter = 0;
               return;
            }

            if (stepCounter == 300) {
               secondBox = true;
               delta = moveStep;
            } else {
               if (stepCounter != 301) {
                  return;
               }

               secondBox = true;
               delta = -moveStep;
            }
         } else if (gameState == 3) {
            if (stepCounter == 304 || stepCounter == 299) {
               ++stepIndex;
               frameIndex = 0;
               waitTicks = 0;
               if (stepIndex >= cameraPaths[sequenceId].length) {
                  setDelay(gameOver ? 9 : 5);
               }

               stepCounter = 0;
               return;
            }

            if (stepCounter == 300) {
               secondBox = true;
               delta = moveStep;
            } else {
               if (stepCounter != 301) {
                  return;
               }

               secondBox = true;
               delta = -moveStep;
            }
         } else if (gameState == 4) {
            if (stepCounter == 304 || stepCounter == 299) {
               ++stepIndex;
               frameIndex = 0;
               waitTicks = 0;
               if (stepIndex >= cameraPaths[sequenceId].length) {
                  if (hasNextLevel == 0) {
                     enterStep(levelId + 1);
                  } else {
                     recordScore();
                  }
               }

               stepCounter = 0;
               return;
            }

            if (stepCounter == 300) {
               secondBox = true;
               delta = moveStep;
            } else {
               if (stepCounter != 301) {
                  return;
               }

               secondBox = true;
               delta = -moveStep;
            }
         } else if (gameState == 11) {
            if (stepCounter == 304 || stepCounter == 299) {
               ++stepIndex;
               frameIndex = 0;
               waitTicks = 0;
               if (stepIndex >= cameraPaths[sequenceId].length) {
                  recordScore();
               }

               stepCounter = 0;
               return;
            }

            if (stepCounter == 300) {
               secondBox = true;
               delta = moveStep;
            } else {
               if (stepCounter != 301) {
                  return;
               }

               secondBox = true;
               delta = -moveStep;
            }
         } else {
            if (gameState != 12) {
               return;
            }

            if (stepCounter == 304 || stepCounter == 299) {
               ++stepIndex;
               frameIndex = 0;
               waitTicks = 0;
               if (stepIndex >= cameraPaths[sequenceId].length) {
                  setDelay(9);
               }

               stepCounter = 0;
               return;
            }

            if (stepCounter == 300) {
               secondBox = true;
               delta = moveStep;
            } else {
               if (stepCounter != 301) {
                  return;
               }

               secondBox = true;
               delta = -moveStep;
            }
         }
      }

      // Reached only by a left or right key that did not move a cursor. Steps shown in the
      // selection and cast states scroll box 0, and the narrated states scroll box 1.
      scrollCamera(delta, secondBox ? 1 : 0);
   }

   // True when the entry at the given index of the current step lies fully inside the box.
   private static boolean canMoveTo(int index, int box) {
      // Index 0 is never reported as visible, so pressing left with cursorX at 0 always scrolls
      // instead of moving.
      if (index == 0) {
         return false;
      } else {
         boolean startVisible = false;
         boolean endVisible = false;
         int x = barMax[box] - 2;

         for(int j = 0; j < cameraPaths[sequenceId][stepIndex].length; ++j) {
            if (cameraPaths[sequenceId][stepIndex][j] >= 0) {
               // Entry j starts 2 pixels left of the running x and ends at x plus its advance
               // width. Both ends, shifted by waitTicks, must fall within 0..barY2[box]. For
               // example, with barMax 10 and a first entry 20 wide, it spans 6..28 when waitTicks
               // is 0.
               if (j == index && waitTicks + x - 2 >= 0 && waitTicks + x - 2 <= barY2[box]) {
                  startVisible = true;
               }

               x += TextRenderer.advanceWidth(cameraPaths[sequenceId][stepIndex][j], 2);
               if (j == index && waitTicks + x >= 0 && waitTicks + x <= barY2[box]) {
                  endVisible = true;
               }

               if (j == index) {
                  if (startVisible && endVisible) {
                     return true;
                  }

                  return false;
               }
            }
         }

         // Also reached when index is past the end or names a negative entry, which is skipped.
         return false;
      }
   }

   // Scrolls the current step by delta, clamped so that its end stays inside the box.
   private static void scrollCamera(int delta, int box) {
      int width = barMax[box] - 2;

      for(int j = 0; j < cameraPaths[sequenceId][stepIndex].length; ++j) {
         if (cameraPaths[sequenceId][stepIndex][j] >= 0) {
            width += TextRenderer.advanceWidth(cameraPaths[sequenceId][stepIndex][j], 2);
         }
      }

      // Text no wider than the box never scrolls. Otherwise waitTicks is held in the range -(width
      // - barTextY[box]) to 0. For example, with barMax 10, entry widths totalling 120 and
      // barTextY 100, width is 128, the overflow is 28 and waitTicks stays between -28 and 0.
      if (width >= barTextY[box]) {
         width = width - barTextY[box];
         waitTicks = (short)(waitTicks + delta);
         short clamped;
         if (waitTicks > 0) {
            clamped = 0;
         } else {
            if (waitTicks >= -width) {
               return;
            }

            clamped = (short)(-width);
         }

         waitTicks = clamped;
      }
   }

   public static void setDelay(int state) {
      // Level data is released only on the first switch into -1, not on a repeated one.
      if (state == -1 && gameState != -1) {
         releaseLevelData();
      }

      gameState = state;
      if (gameState == 2) {
         if (levelId == 3) {
            sequenceId = 76;
            stepIndex = 0;
            frameIndex = 0;
            waitTicks = 0;
         }

         // When advanceRound fails, state 2 is skipped and state 3 is entered through a recursive
         // call.
         if (!advanceRound(levelId)) {
            setDelay(3);
            return;
         }

         sprites[12] = new Sprite(midlet, "e2.ani", "e2.bgs", buildTileSet(1), true, screenWidth, screenHeight);
         dirty = false;
         // Confirm is locked for 30 input ticks after the round starts.
         castTick = 30;
         stepCounter = 0;
      } else if (state == 5) {
         cursorX = 0;
         byte count = 1;
         // Three filled cells give three items plus the terminator. Two filled cells give one item
         // plus the terminator. Anything else gives the terminator alone.
         int filled = cellValues[0] + cellValues[1] + cellValues[2];
         if (filled == 3) {
            count = 4;
         } else if (filled == 2) {
            count = 2;
         }

         // The list ends with -1.
         layerFlags = new byte[count];
         if (count == 4) {
            layerFlags[0] = itemAType;
            layerFlags[1] = itemBType;
            layerFlags[2] = itemCType;
            layerFlags[3] = -1;
         } else if (count == 2) {
            if (cellValues[cellIdxA] > 0 && cellValues[cellIdxC] > 0) {
               layerFlags[0] = itemAType;
            } else if (cellValues[cellIdxA] > 0 && cellValues[cellIdxB] > 0) {
               layerFlags[0] = itemBType;
            } else if (cellValues[cellIdxC] > 0 && cellValues[cellIdxB] > 0) {
               layerFlags[0] = itemCType;
            }

            layerFlags[1] = -1;
         } else {
            layerFlags[0] = -1;
         }

         // The sequence shown depends on how many items were found and, for a single item, on
         // which one.
         if (count == 1) {
            sequenceId = 20;
         } else if (count == 4) {
            sequenceId = 24;
         } else if (layerFlags[0] == itemAType) {
            sequenceId = 21;
         } else if (layerFlags[0] == itemBType) {
            sequenceId = 22;
         } else if (layerFlags[0] == itemCType) {
            sequenceId = 23;
         }

         stepIndex = 0;
         frameIndex = 0;
         waitTicks = 0;
         int next;
         // Only levels 0, 2, 3, 6 and 9 continue at once. Any other level stays in state 5.
         if (levelId == 0) {
            next = 9;
         } else {
            if (levelId != 2 && levelId != 3 && levelId != 6 && levelId != 9) {
               return;
            }

            next = 6;
         }

         setDelay(next);
      } else if (state == 6) {
         cursorIndex = 0;
      } else if (state == 10) {
         sequenceId = (short)(gameOver ? 77 : 25);
         stepIndex = 0;
         frameIndex = 0;
         waitTicks = 0;
         // A null sequence has nothing to show, so the follow-up normally reached after its last
         // step runs directly.
         if (cameraPaths[sequenceId] == null) {
            enterStep(gameOver ? 100 : 0);
         }
      } else if (state == 11) {
         if (gameOver) {
            sequenceId = (short)(difficulty2 == 1 ? 81 : 80);
         } else {
            // Leaving the game without a game over stops the engine before the ending sequence is
            // chosen.
            ammo2 = 100;
            currentStepIndex = 100;
            Engine.stop();
            castTick = 0;
            if (endingA != 1 && difficulty != 1) {
               sequenceId = (short)(branch == 1 ? 84 : 83);
            } else {
               sequenceId = (short)(branch == 1 ? 82 : 26);
            }
         }

         stepIndex = 0;
         frameIndex = 0;
         waitTicks = 0;
         if (cameraPaths[sequenceId] == null) {
            recordScore();
         }
      } else if (state == 3) {
         sequenceId = (short)(gameOver ? 78 : 27 + levelId);
         stepIndex = 0;
         frameIndex = 0;
         waitTicks = 0;
         if (cameraPaths[sequenceId] == null) {
            setDelay(gameOver ? 9 : 5);
         }
      } else if (state == 4) {
         // A dead unit outside a game over restarts the current level instead of showing the
         // level-end sequence.
         if (unitHealth[0] == 0 && !gameOver) {
            enterStep(levelId);
            return;
         }

         sequenceId = (short)(gameOver ? 79 : 39 + levelId);
         if (levelId == 5 && endingA == 2) {
            sequenceId = 51;
         }

         stepIndex = 0;
         frameIndex = 0;
         waitTicks = 0;
         // These game-over cases go straight to the ending state and skip the level-end sequence.
         if (gameOver && (difficulty2 == 1 || difficulty2 == 3)) {
            setDelay(11);
            return;
         }

         if (cameraPaths[sequenceId] == null) {
            if (hasNextLevel == 0) {
               enterStep(levelId + 1);
            } else {
               recordScore();
            }
         }
      } else if (state == 12) {
         sequenceId = 74;
         stepIndex = 0;
         frameIndex = 0;
         waitTicks = 0;
         if (cameraPaths[sequenceId] == null) {
            setDelay(9);
         }
      } else if (state != 8 && state != 7) {
         if (state == 0) {
            // Only the first entry into state 0 after state 7 or 8 acts, because the flag is
            // cleared here. This also happens on levels that then return early.
            if (!hitboxActive) {
               return;
            }

            hitboxActive = false;
            byte fade;
            if (levelId == 0) {
               selectAction(keyDown);
               fade = 52;
            } else if (levelId == 2) {
               selectAction(keyDown);
               fade = 53;
            } else {
               // Level 5 picks its action from endTurn and sets no fade timer.
               if (levelId == 5) {
                  selectAction(endTurn);
                  return;
               }

               if (levelId == 6) {
                  selectAction(keyDown);
                  fade = (byte)(endingA == 2 ? 55 : 54);
               } else {
                  if (levelId != 9) {
                     return;
                  }

                  if (endingA == 2 && difficulty == 2) {
                     selectAction(keyDown);
                     fade = 56;
                  } else {
                     if (endingA != 1 || difficulty != 2) {
                        return;
                     }

                     selectAction(keyDown);
                     fade = 57;
                  }
               }
            }

            fadeTimer = fade;
         }
      } else {
         // States 7 and 8 arm hitboxActive for the next entry into state 0.
         lives = 0;
         hitboxActive = true;
         sequenceRunning = false;
      }
   }
}
