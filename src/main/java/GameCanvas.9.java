import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the game state as static fields and draws it. The step, snapshot and render routines all
 * read and write these fields directly, so the order of calls between them matters.
 */
public final class GameCanvas extends Canvas implements Runnable{

	private final static int SCREEN_WIDTH = 176;
	private final static int SCREEN_HEIGHT = 208;

	public static BPGameMIDlet midlet;

	public static int screenWidth;

	public static int screenHeight;

	public static final int frameDelay;
	public static final int minFrameDelay;
	public static final int maxFrameDelay;

	public static int tickCount;

	// stops the animation counter while set
	public static boolean paused;

	public static byte stepFlagA;
	public static byte stepFlagB;
	public static byte stepFlagC;
	public static byte stepFlagD;

	public static int menuIndex;
	public static int lives;
	public static int stepTicks;
	public static int counter2;
	// number of loading steps
	public static int loadStepCount;
	public static boolean gameOver;
	public static int animFrame2;
	public static byte moveDelay;
	public static int scrollX;
	public static int scrollY;
	public static int offsetY;
	public static int targetCount;
	public static int boxWidth;

	public static short bestScore;
	public static int highScore;
	public static byte difficulty2;

	/**Number of elements contained by the arrays*/
	public static byte entryCount;

	/** Names of the best players */
	public static StringBuffer[] nameBuffers;

	public static int[] counters;
	public static int elapsed;
	/** defines wether information is being shown on the screen */
	public static boolean showingDialog;
	public static byte bgIndex;
	public static int levelId;
	public static int eventArg;
	public static int animTick;

	public static Sprite[] sprites;
	public static int gameState;
	public static int pendingAction;

	public static int castProgress;
	public static short actionDelay;

	public static byte[][] [] anchorX;

	public static short[] unitHealth;

	public static int[] animForType;

	public static byte[][] animFrameTable;

	public static int[] maxHealth;

	public static int[] itemAnimBase;

	public static byte[][] itemFrameTable;

	public static byte hasNextLevel;
	public static byte ammo2;
	public static byte currentStepIndex;
	public static byte[] heroLevels;
	public static byte[] heroClasses;
	public static byte[][] heroEquip;
	public static byte[][] heroStats;

	public static byte[] heroFlagsA;
	public static byte[] heroFlagsB;
	public static byte[] heroFlagsC;
	public static byte cursorX;
	public static byte[] layerFlags;

	public static short cropX;
	public static short cropY;

	public static short attackPower;

	public static short ammo;
	public static short ammoMax;
	public static short deltaC; //delta
	public static byte[] cellValues;
	public static byte[] currentCells;

	public static byte stunTimer;
	public static boolean dirty;
	public static byte cellIdxA, cellIdxB, cellIdxC;
	public static byte stateSlide, stateFall, stateHurt;
	public static byte itemAType, itemBType, itemCType;

	public static byte defaultEnergy;
	public static byte bulletIcon;
	public static byte[] buttonStates;
	public static byte cursorIndex;
	public static byte facingFlip;
	public static short energyMax, coins;

	public static int castTick;

	public static byte hitboxLeft;
	public static byte hitboxTop;
	public static byte hitboxRight;
	public static boolean[] abilityUsed;
	public static short[] hitX;
	public static short[] hitY;
	public static short[] barX;
	public static short[] barY2;
	public static short[] barTextY;
	public static short[] barMin;
	public static short[] barMax;
	public static short activeSheet;
	public static short activeFrame;
	public static short activeLayer;
	public static short cameraMaxY;
	public static short[][][] cameraPaths;
	public static int comboTimer;
	private static String[] lookupStrings;
private static long clockBase;
	private int hashC;
private static int checkIdA = -1927998926 ;
private static int checkB = -996259813 ;
private static long checkIdC = 466586879 ;

/**
 * If two item types are equal, the earlier test wins.
 */
private static boolean checkPattern(int type) {
	if(type == itemAType) {
		return matchFirstLine();
	} else {
		if(type == itemBType) {
			return matchSecondLine();
		} else {
			if(type == itemCType) {
				return matchThirdLine();
			} else {
				return false;
			}
		}
	}
}

private static boolean matchFirstLine() {

	// Without a matching check value, this pattern never matches.
	if (checkIdC  != hashString(lookupStrings[11]) - clockBase  ) {
		return false ;
	} else {
		// Each line pattern weights two of the three cells by state values. A match adds a bonus,
		// which can wrap the short.
		if (cellValues[cellIdxA] * stateSlide + cellValues[cellIdxC] * stateHurt == itemAType) {
			cropX += ammo ;
			return true ;
		} else {
			return false ;
		}
	}
}

private static boolean matchSecondLine() {

	if ((cellValues[cellIdxA] * stateSlide + cellValues[cellIdxB] * stateFall) == itemBType) {
		cropY += ammoMax ;
		return true ;
	} else {
		return false ;
	}
}

private static boolean matchThirdLine() {
	if ((cellValues[cellIdxB] * stateFall + cellValues[cellIdxC] * stateHurt) == itemCType) {
		attackPower += deltaC ;
		return true ;
	} else {
		return false ;
	}
}

		public static void setSelectMode(int level, boolean select) {
				// select true sets hasNextLevel to 0, meaning resume mode. Only in that mode are
				// snapshots and progress saved.
				hasNextLevel = (byte) (select ? 0 : 1);
				if (hasNextLevel != 0) {
						enterStep(level);
				} else {
						// Only saved steps 0 to 11 can be resumed. Any other value ends the run.
						if (currentStepIndex >= 0 && currentStepIndex < 12) {
								enterStep(currentStepIndex);
						} else {
								// no valid saved step: end the run
								recordScore();
						}
				}
		}

		public static void resetSelection2() {
				hasNextLevel = (byte) 0;
				currentCells[0] = (byte) 0;
				currentCells[1] = (byte) 0;
				currentCells[2] = (byte) 0;
				setDelay(10);
		}

		/**
		 * The cells are copied into currentCells first, because saveSnapshot reads from
		 * currentCells.
		 */
		private static void saveStep(int step) {
				if (hasNextLevel == 0) {
						currentCells[0] = cellValues[0];
						currentCells[1] = cellValues[1];
						currentCells[2] = cellValues[2];
						saveSnapshot(step);
				}
				if (gameOver) {
						bestScore = unitHealth[0];
				}
				setDelay(7);
		}

		private static void resetStepCount() {
				unitHealth[0] = (short) 0;
				setDelay(7);
		}

		private static void recordScore() {
				// Unless this check value matches, the method returns without ending the run or
				// changing the screen.
				if (checkIdA != hashString(lookupStrings[0]) - clockBase) {
						return;
				}
				setDelay(-1);
				GameMenu.screen = 12;
				// Reading counters[entryCount - 1] requires entryCount to be at least 1.
				if (gameOver && highScore > counters[entryCount - 1]) {
						GameMenu.screen = 17;
						GameMenu.screenSelection[GameMenu.screen] = 0;
						GameMenu.nameBuffer.delete(0, 100);
						GameMenu.nameBuffer.append(GameMenu.defaultName.toString());
						GameMenu.nameCursor = GameMenu.nameBuffer.length();
						GameMenu.inputMode = 6;
						elapsed = entryCount;
						// Scans from the last entry up to the first, so elapsed ends at the first
						// slot the score beats. This assumes counters is sorted from highest to
						// lowest. The guard above means at least the last slot qualifies, so
						// elapsed is always below entryCount.
						for (int i = entryCount - 1; i >= 0; i--) {
								if (highScore > counters[i]) {
										elapsed = i;
								}
						}
						// Shifts the lower entries down by one to make room at elapsed. The old
						// last entry is dropped.
						for (int i = entryCount - 1; i > elapsed; i--) {
								nameBuffers[i].delete(0, 100);
								nameBuffers[i].append(nameBuffers[i - 1]
												.toString());
								counters[i] = counters[i - 1];
						}
						counters[elapsed] = highScore;
				}
				GameMenu.mode = 0;
				GameMenu.changeState(0);
		}

		// stores the state of the current step in slot i
		private static void saveSnapshot(int i) {
				// Nothing is stored in game-over mode.
				if (gameOver) {
						return;
				}
				heroLevels[i] = bulletIcon;
				heroClasses[i] = facingFlip;
				heroEquip[i][0] = currentCells[0];
				heroEquip[i][1] = currentCells[1];
				heroEquip[i][2] = currentCells[2];
				heroStats[i][0] = buttonStates[0];
				heroStats[i][1] = buttonStates[1];
				heroStats[i][2] = buttonStates[2];
				heroStats[i][3] = buttonStates[3];
				heroFlagsA[i] = stepFlagA;
				heroFlagsB[i] = stepFlagB;
				heroFlagsC[i] = stepFlagC;
		}

		// loads the state saved before step i, or the initial state for step 0
		private static void restoreSnapshot(int i) {
				byte nextFlagC;
				if (gameOver) {
						// The carried values are reset only when animFrame2 * 4 + moveDelay is 0.
						// In game-over mode the step flags are never touched here.
						if (animFrame2 * 4 + moveDelay == 0) {
								bulletIcon = defaultEnergy;
								facingFlip = (byte) 0;
								currentCells[0] = (byte) 0;
								currentCells[1] = (byte) 0;
								currentCells[2] = (byte) 0;
								buttonStates[0] = (byte) 0;
								buttonStates[1] = (byte) 0;
								buttonStates[2] = (byte) 0;
								buttonStates[3] = (byte) 0;
						}
						return;
				}
				// Progress is recorded only in resume mode. ammo2 keeps the highest step reached.
				if (hasNextLevel == 0) {
						if (ammo2 < i) {
								ammo2 = (byte) i;
						}
						currentStepIndex = (byte) i;
						GameMenu.saveProgress();
				}
				if (i == 0) {
						bulletIcon = defaultEnergy;
						facingFlip = (byte) 0;
						currentCells[0] = (byte) 0;
						currentCells[1] = (byte) 0;
						currentCells[2] = (byte) 0;
						buttonStates[0] = (byte) 0;
						buttonStates[1] = (byte) 0;
						buttonStates[2] = (byte) 0;
						buttonStates[3] = (byte) 0;
						stepFlagA = (byte) 0;
						stepFlagB = (byte) 0;
						nextFlagC = (byte) 0;
				} else {
						// Slot i - 1 holds the state saved when step i - 1 ended, so step i
						// resumes from it.
						bulletIcon = heroLevels[i - 1];
						facingFlip = heroClasses[i - 1];
						currentCells[0] = heroEquip[i - 1][0];
						currentCells[1] = heroEquip[i - 1][1];
						currentCells[2] = heroEquip[i - 1][2];
						buttonStates[0] = heroStats[i - 1][0];
						buttonStates[1] = heroStats[i - 1][1];
						buttonStates[2] = heroStats[i - 1][2];
						buttonStates[3] = heroStats[i - 1][3];
						stepFlagA = heroFlagsA[i - 1];
						stepFlagB = heroFlagsB[i - 1];
						nextFlagC = heroFlagsC[i - 1];
				}
				stepFlagC = nextFlagC;
				// stepFlagD is cleared on every non-game-over restore.
				stepFlagD = 0;
		}

		private static void enterStep(int stepIndex) {
				// In normal mode, step 12 or higher stops here with delay 11 instead of loading.
				if (stepIndex >= 12 && !gameOver) {
						setDelay(11);
						return;
				}
				if (gameOver) {
						byte b;
						// Step 104 wraps to 100 of the next group and starts moveDelay again at 1.
						// Any other step index advances moveDelay by one.
						if (stepIndex == 104) {
								animFrame2++;
								stepIndex = 100;
								b = (byte) 1;
						} else {
								b = (byte) (moveDelay + 1);
						}
						moveDelay = b;
						if (moveDelay == 1) {
								bestScore = (short) maxHealth[0];
						}
						// The combined step number is (animFrame2 - 1) * 4 + (moveDelay - 1). For
						// animFrame2 1 and moveDelay 1 it is 0, giving scrollX (20 + 0 - 5) * 15 =
						// 225, targetCount 4 and boxWidth 75. For animFrame2 2 and moveDelay 1 it
						// is 4, giving targetCount 12.
						scrollX = (20 + 5 * ((animFrame2 - 1) * 4 + (moveDelay - 1)) - 5)
										* 15;
						scrollY = 0;
						offsetY = 0;
						targetCount = 4 + 2 * ((animFrame2 - 1) * 4
										+ (moveDelay - 1));
						// The box narrows by 15 with each animFrame2 and never drops below 15,
						// which it reaches from animFrame2 5 onward.
						boxWidth = Math.max(1, 5 - 1 * (animFrame2 - 1))
										* 15;
				}
				restoreSnapshot(stepIndex);
				if (stepIndex == 0) {
						levelId = -100;
				}
				if (stepIndex == 5) {
						comboTimer = 0;
				}
				menuIndex = 0;
				stunTimer = -1;
				cursorX = 0;
				// This must follow restoreSnapshot, which fills currentCells.
				cellValues[0] = currentCells[0];
				cellValues[1] = currentCells[1];
				cellValues[2] = currentCells[2];
				coins = energyMax;
				counter2 = stepIndex;
				stepTicks = 0;
				paused = false;
				castProgress = 0;
				castTick = 0;
				pendingAction = -1;
				updateAnimations();
				applyLevelRestrictions(stepIndex);
				setDelay(gameOver ? 3 : 2);
				showStepScreen();
		}

		// shows the preparation screen for the current step
		public static void showStepScreen() {
				// In normal mode three steps make one stage, so step 7 shows stage 3. In game-over
				// mode step 100 shows stage 1.
				GameMenu.showStageScreen(!gameOver ? (1 + counter2 / 3) : (1 + (counter2 - 100)), true);
		}

		/**
		 * Performs one loading step.
		 * @param command Selects which part of the level is loaded.
		 */
		private static void handleCommand(MIDlet midlet, String text, int arg, int command) {
				if (command == 1) {
						updateAnimations();
						animTick = 0;
						levelId = arg;
						prepareBackdrop(levelId);
						return;
				}
				if (command == 2) {
						loadArena(midlet, text, arg);
				} else if (command >= 3 && command < loadStepCount - 1) {
						loadAnimationFor(levelId, command - 2);
				} else if (command == loadStepCount - 1) {
						buildLevel();
						clearSlots();
						updateCamera();

						for (int i = 0; i < 4; i++) {
								abilityUsed[i] = false;
						}

						for (int i = 0; i < 3; i++) {
								cellValues[i] = 0;
						}

						pendingAction = -1;
						// This starts at -1, whereas enterStep sets castProgress to 0.
						castProgress = -1;
						showingDialog = false;
				}

		}

		// true on every third step; selects the matching tile animation
		private static boolean advanceRound(int i) {
				if (i % 3 != 0 || i == 0) {
						return false;
				}
				// Step 3 selects animation 0, step 6 selects 2 and step 9 selects 4. Step 0 and
				// non-multiples of 3 return false.
				hitboxTop = (byte) (2 * (i / 3 - 1));
				hitboxRight = (byte) 0;
				return true;
		}

		// advances the animation of the highlighted tile while the game is running
		private static void animateTile() {
				if (GameMenu.mode != 0) {
						hitboxRight = advanceFrame(sprites[hitboxLeft], hitboxTop, hitboxRight, 1);
				}
		}

		private static void drawSelectedTile(Graphics g) {
				short frame = sprites[hitboxLeft].animFrames[hitboxTop][hitboxRight];
				int yMax = -10 + sprites[hitboxLeft].animOffsetY[hitboxTop][hitboxRight]
								+ sprites[hitboxLeft].frameMaxY[frame];
				int yMin = 10 + sprites[hitboxLeft].animOffsetY[hitboxTop][hitboxRight]
								+ sprites[hitboxLeft].frameMinY[frame];
				int xMin = 10 + sprites[hitboxLeft].animOffsetX[hitboxTop][hitboxRight]
								+ sprites[hitboxLeft].frameMinX[frame];
				int xMax = -10 + sprites[hitboxLeft].animOffsetX[hitboxTop][hitboxRight]
								+ sprites[hitboxLeft].frameMaxX[frame];
				// The highlight is the frame bounds inset by 10 px, centred on screen and clamped
				// to its edges.
				xMin = Math.max(0, (screenWidth >> 1) + xMin);
				yMin = Math.max(0, (screenHeight >> 1) + yMin);
				xMax = Math.min(screenWidth, (screenWidth >> 1) + xMax);
				yMax = Math.min(screenHeight, (screenHeight >> 1) + yMax);
				g.setColor(226, 206, 180);
				g.fillRect(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
				drawSprite(sprites[hitboxLeft], hitboxTop, hitboxRight, screenWidth >> 1,
								screenHeight >> 1, 2, g);
				animateTile();
		}

		/**
		 * Render current game frame.
		 *
		 */
		public static void drawFrame(Graphics g) {
				// The clip uses the fixed 176x208 size, not screenWidth and screenHeight.
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if (GameMenu.mode != 0) {
						renderFrame(g);
						// animTick advances only while the game runs and is not paused.
						if (!paused) {
								animTick++;
						}
				} else {
						renderFrame(g);
				}
		}

		//renders a screen depending on the state of the gamecanvas
		private static void drawScreenByState(Graphics g) {
				int i;
				int spriteIdx;
				int charge;
				if (gameState == 5) {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						showingDialog = true;
						drawLetterbox(g);
						charge = cellValues[0] + cellValues[1] + cellValues[2];
						if (charge >= 1) {
								spriteIdx = 66;
						} else {
								spriteIdx = 67;
						}
						int textHeight = barMax[0]
										+ TextRenderer.getTextHeight(cameraPaths[spriteIdx][0][0], 2);
						int textPadding = 2 * TextRenderer.getPadding(cameraPaths[spriteIdx][0][0]) + 2;
						int buttonSpacing = 10;
						int[] buttonX = new int[3];
						int yMin = (int) 0;
						int x2 = 0;
						int y2 = 0;
						int xMin = (int) 0;
						buttonX[0] = (int) (screenWidth / 2 - buttonSpacing - 40);
						buttonX[1] = (int) (screenWidth / 2);
						buttonX[2] = (int) (screenWidth / 2 + buttonSpacing + 40);
						// The shift binds more loosely than + and -, so the whole sum is halved.
						// With screenHeight 208, textHeight 20 and barY2[0] 100, the result is
						// (208 + 20 + 40 - 100) >> 1 = 84.
						int buttonLineY = screenHeight + textHeight + 40
										- barY2[0] >> 1;
						// This can be negative. The Math.max below keeps the text at barMax[0] or
						// lower.
						int clipH = buttonLineY - 40 - textPadding - textHeight;
						TextRenderer.drawText(cameraPaths[spriteIdx][0][0], barMin[0],
										Math.max(barMax[0], clipH), hitX[0], yMin,
										screenHeight, g, 0, 2);
						drawSprite(sprites[itemAnimBase[11]], itemFrameTable[11][0], 0, buttonX[0],//button one x
										buttonLineY, 0, g);
						drawSprite(sprites[itemAnimBase[12]], itemFrameTable[12][0], 0, buttonX[1],//button two x
										buttonLineY, 0, g);
						drawSprite(sprites[itemAnimBase[13]], itemFrameTable[13][0], 0, buttonX[2],//button three x
										buttonLineY, 0, g);
						for (i = 0; i < 3; i++) {
								if (cellValues[i] == 0) {
										g.setColor(255, 0, 0);
										g.drawLine(buttonX[i] - 20, buttonLineY - 40 + 3, buttonX[i] + 20,
														buttonLineY + 3);
										g.drawLine(buttonX[i] + 20, buttonLineY - 40 + 3, buttonX[i] - 20,
														buttonLineY + 3);
								} else if (layerFlags[cursorX] == itemAType
												&& (i == cellIdxA || i == cellIdxC)
												|| (layerFlags[cursorX] == itemBType
														&& (i == cellIdxA || i == cellIdxB)
														|| (layerFlags[cursorX] == itemCType
																&& (i == cellIdxB || i == cellIdxC)))) {
										g.setColor(255, 255, 255);
										g.drawRect(buttonX[i] - 20, buttonLineY - 40 + 3, 40, 40);
								}
						}
						drawRow(g, (short) 0);
						return;
				}
				if (gameState == 10 || gameState == 11
								|| gameState == 3 || gameState == 4
								|| gameState == 12) {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight); //clear screen
						showingDialog = true;
						drawLetterbox(g);
						drawRow(g, (short) 1);
						return;
				}
				if (gameState == 6) {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						int yMin = (int) 0;
						// At a width of 176 this is (176 - 126) / 2 = 25.
						int gridLeft = (screenWidth - 110 - 16) / 2;
						int textHeight = TextRenderer.getTextHeight(cameraPaths[68][0][0], 2);
						int textPadding = 2 * TextRenderer.getPadding(cameraPaths[68][0][0]) + 2;
						int gridTop = (screenHeight + barMax[0] + textHeight - 88 - 30) / 2;
						for (int i1 = 0; i1 < 4; i1++) {
								for (int j = 0; j < 5; j++) {
										// A value of 0 lights the first box. A value of 2 lights
										// boxes 0 to 2 out of 5.
										if (j <= (buttonStates[i1])) {
												drawSprite(sprites[6], 23 + i1, animTick,
																gridLeft + 26 * j + 11,
																gridTop + 32 * i1 + 11,
																2, g);
										}
										if (cursorIndex == i1) {
												g.setColor(255, 255, 255);
										} else if (j <= (buttonStates[i1])) {
												g.setColor(255, 55, 55);
										} else {
												g.setColor(55, 55, 55);
										}
										g.drawRect(gridLeft + 26 * j, gridTop + i1 * 32, 22, 22);
								}
						}
						if (cursorIndex != -1) {
								int clipH = gridTop - textPadding - textHeight;
								TextRenderer.drawText(cameraPaths[68][0][0], barMin[0],
												Math.max(barMax[0], clipH), hitX[0], yMin,
												screenHeight, g, 0, 2);
						}
						g.drawImage(GameMenu.images[GameMenu.imageIds[3]], 0,
										screenHeight - GameMenu.images[GameMenu.imageIds[3]].getHeight(), 0);
						return;
				}
				if (gameState == 2) {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						if (counter2 == 3) {
								drawSelectedTile(g);
								showingDialog = true;
								drawLetterbox(g);
								drawRow(g, (short) 0);
								return;
						}
						drawSelectedTile(g);
						// The image is skipped on the first draw after dirty was cleared and shown
						// on later draws.
						if (dirty) {
								g.drawImage(GameMenu.images[GameMenu.imageIds[3]], 0,
												screenHeight - GameMenu.images[GameMenu.imageIds[3]].getHeight(), 0);
						}
						dirty = true;
				}
		}

		private static void drawLetterbox(Graphics g) {
				if (showingDialog) {
						g.setColor(0, 0, 0);
						// Draws 43 px bars at the top and bottom.
						int size = 34 + 9;
						g.fillRect(0, 0, screenWidth, size);
						g.fillRect(0, screenHeight - size, screenWidth, size);
				}
		}

		private static void drawRow(Graphics g, short iIndex) {
				// barMax is capped at hitY, then capped so that barMax plus barTextY stays within
				// hitY plus barY2.
				if (barMax[iIndex] > hitY[iIndex]) {
						barMax[iIndex] = hitY[iIndex];
				}
				if (barMax[iIndex] + barTextY[iIndex] > hitY[iIndex] + barY2[iIndex]) {
						barMax[iIndex] = (short)(1 * -barTextY[iIndex] + hitY[iIndex] + barY2[iIndex]);
				}
				drawBand(hitY[iIndex], barY2[iIndex], g);
				if (activeSheet >= cameraPaths.length) {
						return;
				}
				if ((cameraPaths[activeSheet] == null) || activeFrame >= cameraPaths[activeSheet].length) {
						return;
				}
				drawRowSprites(activeSheet, activeFrame, activeLayer, barMin[iIndex],
								barMax[iIndex], hitX[iIndex], hitY[iIndex],
								barX[iIndex], barY2[iIndex], iIndex, g);
				int yBase = hitY[iIndex] + barMax[iIndex];
				int vAlturaVisivel = barTextY[iIndex];
				int vAlturaTotal = barMax[iIndex] - 2;
				for (int i = 0; i < cameraPaths[activeSheet][activeFrame].length; i++) {
						if (cameraPaths[activeSheet][activeFrame][i] < 0) {
								continue;
						}
						vAlturaTotal += TextRenderer.getTextHeight(cameraPaths[activeSheet][activeFrame][i], 2);
				}
				// scrollbar when the text is taller than the visible area
				if (vAlturaTotal > vAlturaVisivel) {
						// Gives a thumb 3 px wide inside a 5 px back bar, centred by a 1 px
						// offset.
						int vLarguraScrollbar = Math.max(1, 3);
						int vLarguraBackbar = Math.max(vLarguraScrollbar + 2, vLarguraScrollbar + 2);
						g.setColor(0xFFFFFF);
						g.fillRect(screenWidth - vLarguraBackbar - 1,
										yBase, vLarguraBackbar, vAlturaVisivel);
						g.setColor(0x000000);
						int vOffsetScrollbar = (vLarguraBackbar - vLarguraScrollbar) / 2;
						// The thumb height is proportional to the visible share, so 100 visible of
						// 200 total gives 50. The guard above keeps vAlturaTotal greater than
						// vAlturaVisivel, so the divisor is positive whenever the visible height
						// is not negative.
						int vAlturaScrollbar = (vAlturaVisivel * vAlturaVisivel) / vAlturaTotal;
						int vPosicaoScrollbar = 1 + yBase - ((cameraMaxY * vAlturaVisivel) / vAlturaTotal);
						g.fillRect(((screenWidth - vLarguraScrollbar) - vOffsetScrollbar) - 1,
										vPosicaoScrollbar, vLarguraScrollbar, vAlturaScrollbar - 1);
				}
				if (dirty) {
						g.drawImage(GameMenu.images[GameMenu.imageIds[3]], 0, screenHeight - GameMenu.images[GameMenu.imageIds[3]].getHeight(), 0);
				}
				dirty = true;
		}

		private static void drawBand(short iMinY, short alturaVisivel,
						Graphics g) {
				if (checkB != hashString(lookupStrings[4]) - clockBase) {
						return;
				}
				g.setColor(0, 0, 0);
				g.fillRect(0, iMinY, screenWidth, alturaVisivel);
		}

		private static void drawRowSprites(short iIndex, //activesheet
						short iFrameIndex, //activeframe
						short iLayerIndex, //actvelayer
						short offsetX, short offsetY, short posX, short posY,
						short retX, short retY, int typeIndex, Graphics g) {
				if (iIndex >= cameraPaths.length) {
						return;
				}
				if ((cameraPaths[activeSheet] == null)
								|| activeFrame >= cameraPaths[activeSheet].length) {
						return;
				}
				if (typeIndex == 1) {
						int vTamanhoRolavel = offsetY;
						for (int i = 0; i < cameraPaths[activeSheet][activeFrame].length; i++) {
								vTamanhoRolavel += TextRenderer.getTextHeight(
												cameraPaths[activeSheet][activeFrame][i], 2);
						}
						// Text shorter than the area is centred vertically. An area of 100 with
						// content of 60 gives cameraMaxY 20.
						if (vTamanhoRolavel < barTextY[typeIndex]) {
								cameraMaxY = (short)((barTextY[typeIndex] - vTamanhoRolavel) / 2);
						}
				}
				int vY = 0;
				for (int i = 0; i < cameraPaths[iIndex][iFrameIndex].length; i++) {
						// Only -1 entries are skipped here. The height sum in drawRow skips every
						// negative entry.
						if (cameraPaths[iIndex][iFrameIndex][i] != -1) {
								// These entry values draw an icon before the text. The clip is
								// narrowed to the band and then restored to the full screen.
								if (cameraPaths[iIndex][iFrameIndex][i] == 102) {
										g.setClip(posX, posY, retX, retY);
										short offsetX2 = sprites[6].animFrames[19][0];
										drawSprite(sprites[6], 19, animTick,
														-offsetX + (screenWidth >> 1) - sprites[6].frameMaxX[offsetX2]
																		/ 2,
														cameraMaxY + vY + offsetY
																		- sprites[6].frameMaxY[offsetX2],
														2, g);
										g.setClip(0, 0, screenWidth, screenHeight);
								} else if (cameraPaths[iIndex][iFrameIndex][i] == 98) {
										g.setClip(posX, posY, retX, retY);
										drawSpriteVariant(sprites[animForType[9]],
														animFrameTable[9][20], animTick,
														-offsetX + (screenWidth >> 1),
														cameraMaxY + vY + offsetY,
														2, g,
														(byte) 1, (byte) -1);
										g.setClip(0, 0, screenWidth, screenHeight);
								} else if (cameraPaths[iIndex][iFrameIndex][i] == 156) {
										g.setClip(posX, posY, retX, retY);
										short offsetX2 = sprites[6].animFrames[28][0];
										drawSprite(sprites[6], 28, castTick,
														-offsetX + (screenWidth >> 1) - sprites[6].frameMaxX[offsetX2]
																		/ 2,
														cameraMaxY + vY + offsetY
																		- sprites[6].frameMaxY[offsetX2],
														2, g);
										// castTick advances only while the game runs.
										if (GameMenu.mode != 0) {
												castTick = advanceFrame(sprites[6], 28,
																castTick, 1);
										}
										g.setClip(0, 0, screenWidth, screenHeight);
								}
								// highlight the line after the selected layer
								if (iLayerIndex + 1 == i && typeIndex != 1) {
										g.setClip(0, (int) (posY + offsetY), screenWidth,
														screenHeight);
										g.setColor(155, 155, 155);
										g.fillRect(0, cameraMaxY + posY + vY + offsetY, screenWidth,
														-1 + TextRenderer.getTextHeight(
																		cameraPaths[iIndex][iFrameIndex][i], 2));
										g.setClip(0, 0, screenWidth, screenHeight);
								}
								// In game-over state 3, line 1 shows "animFrame2-moveDelay", such
								// as "2-3". Later lines show targetCount.
								if (gameOver && gameState == 3 && i >= 1) {
										StringBuffer buffer;
										int value;
										if (i == 1) {
												buffer = (new StringBuffer()).append("").append(animFrame2).append("-");
												value = moveDelay;
										} else {
												buffer = (new StringBuffer()).append("");
												value = targetCount;
										}
										TextRenderer.drawString(buffer.append(value).toString(),
														(typeIndex != 1) ? posX : 0, (cameraMaxY + vY
																		+ offsetY) - 1,
														(typeIndex != 1) ? retX : screenWidth, retY,
														g, (typeIndex == 1) ? 1 : 0, 2, 1, -1);
								}
								TextRenderer.drawText(cameraPaths[iIndex][iFrameIndex][i],
												(typeIndex != 1) ? offsetX : -offsetX
																+ (screenWidth >> 1), cameraMaxY + vY, (typeIndex != 1) ? posX
																: 0, posY + offsetY, retY, g,
												typeIndex == 1 ? 1 : 0,
												2);
								// vY stacks each line below the previous one by its text height.
								vY += TextRenderer.getTextHeight(cameraPaths[iIndex][iFrameIndex][i], 2);
						}
				}
		}

}
