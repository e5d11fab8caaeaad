import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

  public static BPGameMIDlet midlet;
  public static final Random random;
  public static int screenWidth;
  public static int screenHeight;
  public static int cameraSlackX;
  public static int cameraSlackY;
  public static final int frameDelay;
  public static final int STATE_BATTLE;
  public static int stepCounter;
  public static int actionParam;
  public static int lives;
  public static int level;
  public static int level2;
  public static int counter2;
  public static Image spriteSheet;
  public static int scrollX;
  public static int scrollY;
  public static boolean paused;
  public static byte bgIndex;
  public static short[] bgParams;
  public static int cameraY3;
  public static int enemyY;
  public static Sprite[] sprites;
  public static byte[] animDefaults;
  public static int gameState;
  public static int cellWidth;
  public static int cellHeight;
  public static int cameraX2;
  public static int cameraY2;
  public static int cameraTileX;
  public static int cameraTileY;
  public static short actionDelay;
  public static short itemTimer;
  public static byte mapChunksX;
  public static byte mapRows;
  public static byte[][] chunkIndex;
  public static byte[] blockType;
  public static byte[] blockRotation;
  public static byte[][][][] animTable;
  public static byte[][][][] animTableAlt;
  public static byte[][][] anchorIds;
  public static byte[][][] anchorX;
  public static byte[][][] anchorY;
  public static short[][][] anchorOffsetX;
  public static short[][][] anchorOffsetY;
  public static int entityCount;
  public static byte[] entityType;
  public static boolean[] entityActive;
  public static byte[] unitState;
  public static byte[] actionIndex;
  public static int[] unitX;
  public static int[] unitY;
  public static int[] entityVelX;
  public static int[] entityVelY;
  public static short[] unitHealth;
  public static byte[] animFrame;
  public static byte[] animIds2;
  public static byte[] effectBytes;
  public static byte[] effectIds;
  public static int[] animForType;
  public static int[][] blockIds;
  public static int[][] blockTimers;
  public static int[][] blockScores;
  public static int[][] attackRange;
  public static int[][] attackOffset;
  public static int[] maxHealth;
  public static int[] hitLeft;
  public static int[] hitRight;
  public static int[] enemyOffsetX;
  public static int[] hitBottom;
  public static int bulletCount;
  public static byte[] effectType;
  public static int[] entityX;
  public static int[] entityY;
  public static int[] bulletVelX;
  public static int[] effectStartY;
  public static int[] bulletTimer;
  public static byte[] charMap;
  public static byte[] charWidths2;
  public static int[] itemAnimBase;
  public static int projectileCount;
  public static byte[] musicIds;
  public static int[] charWidths;
  public static int[] charHeights;
  public static byte[] musicBytes;
  public static byte[] bulletType;
  public static byte[] bulletDir;
  public static boolean[] bulletLoaded;
  public static final int[] sinTable;
  private static String[] stringTable;
  private static long keyOffset;
  private int checkState;
  private static long checksumA = -336003919;
  private static long checkIdC = 466586879;

  /**
   * Skips attackers with no health left, then tests the current attack box against every other
   * live unit that is active or of type 8.
   */
  private static void updateCombat(int index1) {
    if (unitHealth[index1] <= 0) {
      return;
    }
    byte type = entityType[index1];
    byte action = actionIndex[index1];
    applyAbilities(index1);
    for (int target = 0; target < entityCount; ++target) {
      // Units in state 4 or 5 are skipped as targets and take no damage.
      if (target != index1 && (entityActive[target] || entityType[target] == 8)) {
        if (unitHealth[target] > 0) {
          if (unitState[target] != 4) {
            if (unitState[target] != 5) {
              final int targetLeft = hitLeft[entityType[target]];
              // In states 20 and 21 the target's right extent uses hitLeft as well, so its box is
              // symmetric.
              final int targetRight = (unitState[target] == 20 || unitState[target] ==
                      21) ? hitLeft[entityType[target]] : hitRight[entityType[target]];
              final int targetOffset = enemyOffsetX[entityType[target]];
              final int targetBottom = hitBottom[entityType[target]];
              // Positions carry 10 fractional bits, so every value is shifted right by 10 to
              // compare whole pixels. The attacker's horizontal extents come from blockTimers or
              // blockScores depending on whether it is in state 13 or 12.
              if (checkCollision(unitX[index1] >> 10,
                      unitY[index1] >> 10,
                      attackRange[type][action],
                      -attackOffset[type][action],
                      (unitState[index1] == 13) ? blockTimers[type][action] :
                              blockScores[type][action],
                      -((unitState[index1] == 12) ? blockTimers[type][action] :
                              blockScores[type][action] ),
                      unitX[target] >> 10,
                      unitY[target] >> 10,
                      targetLeft >> 10,
                      -(targetRight >> 10),
                      targetBottom >> 10,
                      -(targetOffset >> 10)) &&
                      !resolveAttack(index1, target)) {
                unitHealth[target] -= blockIds[type][action];
                if (unitHealth[target] <= 0) {
                  // Health is clamped at zero. The death frame (4 or 5) follows the parity of the
                  // target's current state, as the hit frame (8 or 9) does.
                  unitHealth[target] = 0;
                  setSpriteFrame(target, ((unitState[target] & 0x1) == 0x0) ? (byte) 4 :
                          (byte) 5);
                } else if (blockIds[type][action] > 0) {
                  setSpriteFrame(target, ((unitState[target] & 0x1) == 0x0) ? (byte)
                          8 : (byte) 9);
                }
              }
            }
          }
        }
      }
    }
  }

  private static void moveEntity(final int index, final int vx, final int vy) {
    final int[] array = unitX;
    final int n = index;
    array[n] += vx;
    final int[] array2 = unitY;
    final int n2 = index;
    array2[n2] += vy;
    // Only unit 0 triggers action 29: when its downward speed passes twice enemyY, or it drops
    // below y 0, outside state 1. This test runs before the kill below, so both happen on the same
    // step.
    if (index == 0 &&
            (entityVelY[index] < -2 * enemyY || unitY[index] < 0) &&
            gameState != 1) {
      selectAction(29);
    }
    // Falling below y 0 kills the unit and stops it.
    if (unitY[index] < 0) {
      unitHealth[index] = 0;
      entityVelX[index] = 0;
      entityVelY[index] = 0;
    }
  }

  private static void setCursorVisible(final int index, final boolean bl) {
    // With bl set, the vertical speed drops by 6144 per call, which is 6 pixels at 10 fractional
    // bits.
    if (bl) {
      final int[] effectStartY = GameCanvas.effectStartY;
      final int n = index;
      effectStartY[n] -= 6144;
    }
    // Only entries with a positive timer move. Reaching y below 0 clears the timer and both
    // speeds, which takes the entry out of drawParticles.
    if (bulletTimer[index] <= 0) {
      return;
    }
    final int[] entityX = GameCanvas.entityX;
    final int n2 = index;
    entityX[n2] += bulletVelX[index];
    final int[] entityY = GameCanvas.entityY;
    final int n3 = index;
    entityY[n3] += effectStartY[index];
    if (entityY[index] < 0) {
      bulletTimer[index] = 0;
      bulletVelX[index] = 0;
      effectStartY[index] = 0;
    }
  }

  private static void drawEntity(final int index, final Graphics g) {
    // The health bar is centred on the sprite's box width and sits above it.
    final int n = hitLeft[entityType[index]] >> 10;
    final int x = -(enemyOffsetX[entityType[index]] >> 10) + (hitBottom[
            entityType[index]] >> 10);
    final int yOff = n;
    final int screenX = x / 2 + (unitX[index] >> 10) - cameraTileX;
    final int screenY = -yOff + screenHeight - (unitY[index] >> 10) + cameraTileY;
    // Unit 0 never gets a health bar, and nothing is drawn while paused.
    if (!paused && unitHealth[index] > 0 && index != 0 && entityActive[index]) {
      if (bgIndex == 0) {
        final int n3 = screenX - (spriteSheet.getWidth() >> 1);
        final int n4 = screenY - 15 - spriteSheet.getHeight();
        // Clip the health bar image to the remaining share of health
        g.setClip(n3,
                0,
                spriteSheet.getWidth() * unitHealth[index] /
                        maxHealth[entityType[index]],
                screenHeight);
        g.drawImage(spriteSheet, n3, n4, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
      } else if (bgIndex == 1) {
        g.setColor(255, 0, 0);
        final int n3 = screenX - 10;
        final int compare = screenY - 15;
        // Text health is shown only when the type has a positive maximum.
        if (maxHealth[entityType[index]] > 0) {
          g.drawString("" + unitHealth[index] + "/" +
                          maxHealth[entityType[index]],
                  n3,
                  compare,
                  0);
        }
      }
    }
    // Types 3, 9 and 10 are drawn with the variant call, which also takes the unit's effect bytes.
    if (entityType[index] != 9 && entityType[index] != 3 && entityType[index] != 10) {
      drawSprite(sprites[animForType[entityType[index]]],
              animFrame[index],
              animIds2[index],
              (unitX[index] >> 10) - cameraTileX -
                      partDeltaX(sprites[animForType[entityType[index]]],
                              animFrame[index],
                              animIds2[index],
                              0),
              screenHeight - (unitY[index] >> 10) + cameraTileY -
                      partDeltaY(sprites[animForType[entityType[index]]],
                              animFrame[index],
                              animIds2[index],
                              0),
              2,
              g);
      return;
    }
    drawSpriteVariant(sprites[animForType[entityType[index]]],
            animFrame[index],
            animIds2[index],
            (unitX[index] >> 10) - cameraTileX -
                    partDeltaX(sprites[animForType[entityType[index]]],
                            animFrame[index],
                            animIds2[index],
                            0),
            screenHeight - (unitY[index] >> 10) + cameraTileY -
                    partDeltaY(sprites[animForType[entityType[index]]],
                            animFrame[index],
                            animIds2[index],
                            0),
            2,
            g,
            effectBytes[index],
            effectIds[index]);
  }

  private static void drawProjectiles(final Graphics g, final boolean bl) {
    for (int i = 0; i < projectileCount; ++i) {
      if (musicIds[i] != -1) {
        // bl picks the projectiles drawn before the entity pass (true) or after it (false).
        if (bulletLoaded[musicIds[i]] == bl) {
          if (-charHeights[i] + cameraY2 > -2 * cameraSlackY &&
                  -charHeights[i] + cameraY2 < cameraSlackY &&
                  charWidths[i] - cameraX2 > -2 * cameraSlackX &&
                  charWidths[i] - cameraX2 < 2 * cameraSlackX) {
            drawSprite(sprites[bulletType[musicIds[i]]],
                    bulletDir[musicIds[i]],
                    musicBytes[i],
                    (charWidths[i] >> 10) - (cameraX2 >> 10),
                    screenHeight - (charHeights[i] >> 10) + (cameraY2 >> 10),
                    2,
                    g);
          } else {
            // A projectile outside the view margin is freed by setting its id to -1, so it is not
            // drawn again.
            musicIds[i] = -1;
          }
        }
      }
    }
  }

  private static void drawParticles(final Graphics g) {
    // Particles outside the margin are only skipped, not freed.
    for (int i = 0; i < bulletCount; ++i) {
      if (bulletTimer[i] > 0) {
        if (-entityY[i] + cameraY2 > -2 * cameraSlackY &&
                -entityY[i] + cameraY2 < cameraSlackY &&
                entityX[i] - cameraX2 > -cameraSlackX &&
                entityX[i] - cameraX2 < 2 * cameraSlackX) {
          drawParticle(i, g);
        }
      }
    }
  }

  private static void drawParticle(final int index, final Graphics g) {
    drawSprite(sprites[itemAnimBase[effectType[index]]],
            charMap[index],
            charWidths2[index],
            (entityX[index] >> 10) - cameraTileX,
            screenHeight - (entityY[index] >> 10) + cameraTileY,
            2,
            g);
  }

  private static void renderFrame(final Graphics g) {
    // The camera is kept with 10 fractional bits; drawing uses whole pixels.
    cameraTileX = cameraX2 >> 10;
    cameraTileY = cameraY2 >> 10;
    if (gameState == 0) {
      renderScene(g);
      drawMap(g);
      paintHud(g);
      return;
    }
    if (gameState == 1) {
      drawMenuScreen(g);
      return;
    }
    if (gameState == 7) {
      renderScene(g);
      drawMap(g);
      g.setColor(0, 0, 0);
      // Closing bars grow with lives over a range of level. Example: level 10, lives 5, height 200
      // gives 5*200/20 = 50, so the top bar is 51 pixels tall and the bottom bar starts at y 149.
      // level must not be zero.
      g.fillRect(0,
              0,
              screenWidth,
              1 + lives * screenHeight / (level * 2));
      g.fillRect(0,
              -1 + screenHeight - lives * screenHeight / (level * 2),
              screenWidth,
              3 + lives * screenHeight / (level * 2));
      return;
    }
    if (gameState == 8) {
      renderScene(g);
      drawMap(g);
      g.setColor(0, 0, 0);
      // The same bars with (level - lives), so they shrink as lives grows.
      g.fillRect(0,
              0,
              screenWidth,
              1 + (level - lives) * screenHeight / (level * 2));
      g.fillRect(0,
              -1 + screenHeight - (level - lives) * screenHeight / (level * 2),
              screenWidth,
              3 + (level - lives) * screenHeight / (level * 2));
      return;
    }
    if (gameState == 9) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      GameScreen.drawBackdrop(g, level2, counter2);
      // Once level2 reaches counter2, text block 74 is shown instead of the 73 lines.
      if (level2 >= counter2) {
        final int textLength = TextRenderer.lines[74].length;
        final int height = TextRenderer.lineHeight(74);
        TextRenderer.drawTextBlock(74,
                GameCanvas.screenWidth >> 1,
                GameCanvas.screenHeight - (textLength - 1) * 2 -
                        (1 + textLength) * height,
                g,
                1,
                2);
        return;
      }
      final int textLength = TextRenderer.lines[73].length;
      int i;
      for (i = 0; i < textLength - 1; ++i) {
        TextRenderer.drawLine(73,
                i,
                (screenWidth - TextRenderer.lineWidth(73, i)) / 2,
                screenHeight - (textLength - i - 1) * 2 -
                        (1 + textLength - i) * TextRenderer.lineHeight(73),
                g,
                0);
      }
      final int lastX = (screenWidth - TextRenderer.lineWidth(73, i)) / 2;
      TextRenderer.drawTextLine(73,
              i,
              GameScreen.inputText.toString(),
              lastX,
              screenHeight - 2 * TextRenderer.lineHeight(73),
              0,
              0,
              g,
              0);
      // Animated dots after the last line, reset after five
      GameScreen.inputText.append(".");
      // StringBuffer.delete clamps the end to the length, so this empties the buffer.
      if (GameScreen.inputText.length() == 6) {
        GameScreen.inputText.delete(0, 10);
      }
    } else {
      drawScreenByState(g);
    }
  }

  private static void drawTileLayer(final Graphics g, final int layer,
                                    final int fromX, final int fromY,
                                    final int radius, final int length) {
    // Integrity check against the string table; skip drawing on mismatch
    if (checkIdC != hashString(stringTable[11]) - keyOffset) {
      return;
    }
    byte spriteIndex;
    // The sprite for tile layer L is animDefaults[2 + L]; object layers use animDefaults[5 + L].
    spriteIndex = animDefaults[2 + layer];
    final int index;
    index = itemTimer >> 2;
    for (int y = fromY; y < fromY + length; ++y) {
      final int chunkY = y / cellHeight;
      final int width = y - chunkY * cellHeight;
      for (int x = fromX; x < fromX + radius; ++x) {
        final int chunkX;
        // A chunk index of 0 marks an empty chunk; other values are 1-based chunk ids.
        if (chunkIndex[chunkX = x / cellWidth][chunkY] - 1 != -1) {
          if (animTable[layer][(chunkIndex[chunkX][chunkY] - 1)] != null) {
            final int width2 = x - chunkX * cellWidth;
            final byte b;
            // A cell value of 0 means no tile; other values are 1-based frames. The y offset from
            // animTableAlt is scaled by itemTimer / 4.
            if ((b = animTable[layer][(chunkIndex[chunkX][chunkY] - 1)][width2][width]) != 0) {
              drawSprite(sprites[spriteIndex],
                      b - 1,
                      cameraY3,
                      x * actionDelay - cameraTileX,
                      screenHeight - ((y + 1) * itemTimer - cameraTileY) +
                              animTableAlt[layer][(chunkIndex[chunkX][chunkY] - 1)][width2][width] *
                                      index,
                      2,
                      g);
            }
          }
        }
      }
    }
  }

  private static void drawEntities(final Graphics g, final boolean bl) {
    // drawHud runs in both passes. The true pass draws nothing else, so the entity pass happens
    // only once, on the false call.
    if (drawHud(g, bl) || bl) {
      return;
    }
    // Unit 0 is always drawn, before all others, without culling.
    drawEntity(0, g);
    for (int i = 1; i < entityCount; ++i) {
      // Dead units still draw in states 4 to 7, and type 5 is drawn regardless of health or
      // position.
      if (unitHealth[i] > 0 || unitState[i] == 6 || unitState[i] == 7 ||
              unitState[i] == 4 || unitState[i] == 5 || entityType[i] == 5) {
        if (unitY[i] - cameraY2 - 2 * hitRight[entityType[i]] < cameraSlackY &&
                unitY[i] - cameraY2 + 2 * hitLeft[entityType[i]] > 0 &&
                unitX[i] - cameraX2 + 2 * hitBottom[entityType[i]] > 0 &&
                unitX[i] - cameraX2 - 2 * enemyOffsetX[entityType[i]] <
                        cameraSlackX ||
                entityType[i] == 5) {
          drawEntity(i, g);
        }
      }
    }
  }

  // Draws the visible tile and object layers with entities, particles and projectiles between them
  private static void drawMap(final Graphics g) {
    // Visible tile range from the camera and sprite 0's insets, clamped to the map in tiles.
    int n = (cameraTileX - sprites[0].originX) / actionDelay;
    int n2 = (cameraTileY - sprites[0].originY) / itemTimer;
    int n3 = (cameraTileX + screenWidth - sprites[0].rightInset) /
            actionDelay;
    int n4 = (cameraTileY + screenHeight - sprites[0].bottomInset +
            itemTimer) / itemTimer;
    if (n < 0) {
      n = 0;
    }
    if (n2 < 0) {
      n2 = 0;
    }
    if (n3 >= mapChunksX * cellWidth) {
      n3 = mapChunksX * cellWidth - 1;
    }
    if (n4 >= mapRows * cellHeight) {
      n4 = mapRows * cellHeight - 1;
    }
    final int n12 = n3 - n + 1;
    final int n13 = n4 - n2 + 1;
    // Object chunks use wider margins (one screen left and two above, two right and one below),
    // since a chunk's anchors are placed relative to its origin.
    int n14 = (cameraTileX - screenWidth) / (actionDelay * cellWidth);
    int n15 = (cameraTileY - 2 * screenHeight) / (itemTimer * cellHeight);
    int n16 = (cameraTileX + 2 * screenWidth) / (actionDelay * cellWidth);
    int n17 = (cameraTileY + screenHeight) / (itemTimer * cellHeight);
    if (n14 < 0) {
      n14 = 0;
    }
    if (n15 < 0) {
      n15 = 0;
    }
    if (n16 >= mapChunksX) {
      n16 = mapChunksX - 1;
    }
    if (n17 >= mapRows) {
      n17 = mapRows - 1;
    }
    final int n24 = 1 + n16 - n14;
    final int n25 = 1 + n17 - n15;
    // Draw order sets overlap: tiles 0, objects 0, tiles 1, particles, front-flag projectiles,
    // entities, the other projectiles, objects 1, tiles 2, objects 2.
    drawEntities(g, true);
    drawTileLayer(g, 0, n, n2, n12, n13);
    drawObjectLayer(g, 0, n14, n15, n24, n25);
    drawTileLayer(g, 1, n, n2, n12, n13);
    drawParticles(g);
    drawProjectiles(g, true);
    drawEntities(g, false);
    drawProjectiles(g, false);
    drawObjectLayer(g, 1, n14, n15, n24, n25);
    drawTileLayer(g, 2, n, n2, n12, n13);
    drawObjectLayer(g, 2, n14, n15, n24, n25);
  }

  private static void drawObjectLayer(final Graphics g, final int n,
                                      final int n2, final int n3,
                                      final int n4, final int n5) {
    // Integrity check against the string table; skip drawing on mismatch
    if (checksumA != hashString(stringTable[5]) - keyOffset) {
      return;
    }
    final byte by;
    by = animDefaults[5 + n];
    for (int i = n3; i < n3 + n5; ++i) {
      // Columns are drawn right to left, so chunks further left are drawn over their right-hand
      // neighbours.
      for (int j = n2 + n4 - 1; j >= n2; --j) {
        if (chunkIndex[j][i] - 1 != -1) {
          if (animTable[n][(chunkIndex[j][i] - 1)] != null &&
                  anchorIds[n][(chunkIndex[j][i] - 1)] != null) {
            final int length = anchorIds[n][(chunkIndex[j][i] - 1)].length;
            // The chunk's pixel origin comes from blockType and blockRotation for that chunk id,
            // times the chunk size in pixels.
            final int n6 = blockType[(chunkIndex[j][i] -
                    1)] * cellWidth * actionDelay;
            final int n7 = blockRotation[(chunkIndex[j][i] - 1)] *
                    cellHeight * itemTimer;
            for (int k = 0; k < length; ++k) {
              drawSprite(sprites[by],
                      anchorIds[n][(chunkIndex[j][i] - 1)][k],
                      cameraY3,
                      n6 + anchorX[n][(chunkIndex[j][i] - 1)][k] * actionDelay +
                              anchorOffsetX[n][(chunkIndex[j][i] - 1)][k] -
                              cameraTileX,
                      screenHeight - (n7 +
                              (anchorY[n][(chunkIndex[j][i] - 1)][k] + 1) *
                                      itemTimer - anchorOffsetY[n][(
                              chunkIndex[j][i] - 1)][k] - cameraTileY),
                      2,
                      g);
            }
          }
        }
      }
    }
  }

  // Sine from the quarter-wave table for an angle with 720 steps per turn
  private static int sinLookup(int angleDegrees) {
    // The table covers one quarter turn (indices 0 to 180). The other quarters mirror or negate
    // it; for example 450 gives -sinTable[90]. Adding 7200 keeps angles down to -7200
    // non-negative. Anything lower leaves a negative remainder, matches no branch and returns
    // 100000.
    if ((angleDegrees = (angleDegrees + 7200) % 720) >= 0 && angleDegrees <= 180) {
      return sinTable[angleDegrees];
    }
    if (angleDegrees >= 180 && angleDegrees <= 360) {
      return sinTable[360 - angleDegrees];
    }
    if (angleDegrees >= 360 && angleDegrees <= 540) {
      return -sinTable[angleDegrees - 360];
    }
    if (angleDegrees >= 540 && angleDegrees <= 720) {
      return -sinTable[720 - angleDegrees];
    }
    return 100000;
  }

  private static int cosLookup(int angleDegrees) {
    // 180 steps is a quarter turn, so the sine is read a quarter turn ahead.
    return sinLookup(angleDegrees + 180);
  }

}
