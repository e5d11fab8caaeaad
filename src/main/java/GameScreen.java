import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that also runs as a Runnable. All game state is held in static parallel arrays indexed by
 * unit or bullet number, so every per-unit array must cover entityCount and every per-bullet array
 * must cover bulletCount.
 */
public final class GameScreen extends Canvas
  implements Runnable
{

  public static BPGameMIDlet midlet;
  public static final Random random;
  public static int chunkStartY;
  public static final int frameLimit;
  public static int stateTimer;
  public static int counter1;
  public static int counter2;
  public static int scrollX;
  public static short bestScore;
  public static int levelCounter;
  public static int cellWidth;
  public static int cellHeight;
  public static int cellWidth2;
  public static int cellHeight2;
  public static byte mapChunksX;
  public static byte mapRows;
  /**
   * Each entry is a chunk number plus one. Zero means no chunk, and such cells read as empty.
   */
  public static byte[][] chunkIndex;
  /**
   * Indexed as [chunk][column in chunk][sub-row], with four sub-rows per cell row. That makes 4 *
   * cellHeight sub-rows per chunk column.
   */
  public static boolean[][][] blockPixels;
  public static int entityCount;
  public static byte[] spriteKind;
  public static boolean[] entityActive;
  public static byte[] unitState;
  public static int[] unitX;
  public static int[] unitY;
  public static int[] entityVelX;
  public static int[] entityVelY;
  public static short[] unitHealth;
  public static byte[] colorBytes;
  public static short[] cooldown;
  public static int[][] blockLinks;
  public static int[] hitLeft;
  public static int[] hitRight;
  public static int[] enemyOffsetX;
  public static int[] hitBottom;
  public static int bulletCount;
  public static byte[] effectType;
  public static int[] entityX;
  public static int[] entityY;
  public static int[] bulletVelX;
  public static int[] bulletTimer;
  /**
   * Scratch window that is overwritten on each call. It must hold at least cols columns and 4 *
   * rows sub-rows for the largest hit box.
   */
  public static boolean[][] cellOccupancy;
  public static byte[] cellValues;
  public static byte cellIdxA;
  public static byte cellIdxB;
  public static byte cellIdxC;
  public static short coins;
  public static short accelY;
  public static boolean blocked;
  public static int fadeTimer;
  public static byte keyDown;
  private static String[] lookupStrings;
  private static long clockBase;
  private int hashA;
  private static long checkToken7 = 1760009450;
  private static long checkIdC = 466586879;

  /**
   * Returns true when the unit grabbed a ledge, took a paid action, or was held back this step.
   * Returns false when nothing applied or a hang was released.
   */
  private static boolean checkLedges(int index, int origWx, int origWy, int x, int y)
  {
    int down = hitLeft[spriteKind[index]];
    int up = hitRight[spriteKind[index]];
    int left = enemyOffsetX[spriteKind[index]];
    int right = hitBottom[spriteKind[index]];
    // In these states only half of the hitLeft extent is used below the unit.
    if ((unitState[index] == 22) || (unitState[index] == 24) || (unitState[index] == 23) || (unitState[index] == 25)) {
      down = hitLeft[spriteKind[index]] / 2;
    }
    // One extra cell of margin on each side lets the patterns below look at neighbours of the hit
    // box.
    int firstCol = (x - left) / cellWidth2 - 1;
    int lastCol = (x + right) / cellWidth2 + 1;
    int lastRow = (y + down) / cellHeight2 + 1;
    int firstRow = (y - up) / cellHeight2 - 1;
    int centerCol = x / cellWidth2 - firstCol;
    // Sub-row of y inside the window. With cellHeight2 = 16, y = 40 and firstRow = 1, this gives
    // 10 - 4 = 6.
    int centerSub = 4 * y / cellHeight2 - 4 * firstRow;
    int cols = lastCol - firstCol + 1;
    int rows = lastRow - firstRow + 1;
    // copy the map's collision bits around the unit into cellOccupancy, four sub-rows per cell
    for (int row = 0; row < rows; row++) {
      int chunkY = (firstRow + row) / cellHeight;
      int rowInChunk = firstRow + row - chunkY * cellHeight;
      for (int col = 0; col < cols; col++) {
        int chunkX = (firstCol + col) / cellWidth;
        int colInChunk = firstCol + col - chunkX * cellWidth;
        int chunk;
        if ((chunkX >= 0) && (chunkX < mapChunksX) && (chunkY >= 0) && (chunkY < mapRows) && ((chunk = chunkIndex[chunkX][chunkY] - 1) != -1)) {
          cellOccupancy[col][4 * row] = blockPixels[chunk][colInChunk][(4 * rowInChunk)];
          cellOccupancy[col][(4 * row + 1)] = blockPixels[chunk][colInChunk][(4 * rowInChunk + 1)];
          cellOccupancy[col][(4 * row + 2)] = blockPixels[chunk][colInChunk][(4 * rowInChunk + 2)];
          cellOccupancy[col][(4 * row + 3)] = blockPixels[chunk][colInChunk][(4 * rowInChunk + 3)];
        } else {
          cellOccupancy[col][4 * row] = false;
          cellOccupancy[col][(4 * row + 1)] = false;
          cellOccupancy[col][(4 * row + 2)] = false;
          cellOccupancy[col][(4 * row + 3)] = false;
        }
      }
    }
    // Start at sub-row 3 or later so that sub - 3 is never negative. Only the lower part of the
    // window is searched.
    int startSub = Math.max(3, 4 * (rows - 2) - 2);
    if ((unitState[index] == 29) || (unitState[index] == 31)) {
      for (int col = Math.max(0, cols - 2); col < cols - 1; col++) {
        for (int sub = startSub; sub < 4 * rows - 1; sub++) {
          // A free column with solid ground starting at sub in the next column, and a free sub-row
          // below both, forms a ledge corner to the right. It only counts while the unit is not
          // moving left.
          if ((!cellOccupancy[col][sub - 3]) && (!cellOccupancy[col][sub - 2]) && (!cellOccupancy[col][sub - 1]) && (!cellOccupancy[col][sub]) && (cellOccupancy[(col + 1)][sub]) && (!cellOccupancy[col][(sub + 1)]) && (!cellOccupancy[(col + 1)][(sub + 1)]) && (entityVelX[index] >= 0) && (checkCollision(x, y, down + cellHeight2 / 8, down - cellHeight2 / 2, right + cellWidth2 / 8, 0, (firstCol + col + 1) * cellWidth2, (4 * firstRow + sub + 1) * cellHeight2 / 4, 0, -cellHeight2 / 8, cellWidth2, 0)))
          {
            // If the snapped position would collide with the map, the unit is left where it is,
            // but true is still returned and the scan stops.
            if (!collidesWithMap((firstCol + col + 1) * cellWidth2, (4 * firstRow + sub) * cellHeight2 / 4, down, -up, right, -left)) {
              entityVelX[index] = 0;
              entityVelY[index] = 0;
              unitY[index] = ((4 * firstRow + sub + 1) * cellHeight2 / 4);
              unitX[index] = ((firstCol + col + 1) * cellWidth2);
              setSpriteFrame(index, (byte)35);
              colorBytes[index] = 0;
            }
            return true;
          }
        }
      }
    }
    if ((unitState[index] == 28) || (unitState[index] == 30)) {
      // Only column 0 is tried for the left-hand ledge.
      for (int col = 0; col < 1; col++) {
        for (int sub = startSub; sub < 4 * rows - 1; sub++) {
          // Here the map test is part of the match, so a blocked position keeps the scan going
          // instead of ending it.
          if ((!cellOccupancy[(col + 1)][sub - 3]) && (!cellOccupancy[(col + 1)][sub - 2]) && (!cellOccupancy[(col + 1)][sub - 1]) && (cellOccupancy[col][sub]) && (!cellOccupancy[(col + 1)][sub]) && (!cellOccupancy[col][(sub + 1)]) && (!cellOccupancy[(col + 1)][(sub + 1)]) && (entityVelX[index] <= 0) && (checkCollision(x, y, down + cellHeight2 / 8, down - cellHeight2 / 2, 0, -left - cellWidth2 / 8, (firstCol + col + 1) * cellWidth2, (4 * firstRow + sub + 1) * cellHeight2 / 4, 0, -cellHeight2 / 8, 0, -cellWidth2)) && (!collidesWithMap((firstCol + col + 1) * cellWidth2, (4 * firstRow + sub) * cellHeight2 / 4, down, -up, right, -left)))
          {
            entityVelX[index] = 0;
            entityVelY[index] = 0;
            unitY[index] = ((4 * firstRow + sub + 1) * cellHeight2 / 4);
            unitX[index] = ((firstCol + col + 1) * cellWidth2);
            setSpriteFrame(index, (byte)34);
            colorBytes[index] = 0;
            return true;
          }
        }
      }
    }
    if ((unitState[index] == 29) || (unitState[index] == 31)) {
      // This probes 5 units past the right extent. It stays inside the copied window only while
      // cellWidth2 is at least 5.
      int col = (x + hitBottom[spriteKind[index]] + 5) / cellWidth2 - firstCol;
      int sub = 4 * y / cellHeight2 - 4 * firstRow + 1;
      if ((cellOccupancy[col][sub]) && (colorBytes[index] == 1)) {
        // The action costs accelY coins. Without enough coins, blocked is set and the checks below
        // still run.
        if (coins >= accelY) {
          spendEnergy(accelY);
          setSpriteFrame(index, (byte)46);
          colorBytes[index] = 0;
          return true;
        }
        blocked = true;
      }
    }
    else if ((unitState[index] == 28) || (unitState[index] == 30)) {
      int col = (x - enemyOffsetX[spriteKind[index]] - 5) / cellWidth2 - firstCol;
      int sub = 4 * y / cellHeight2 - 4 * firstRow + 1;
      if ((cellOccupancy[col][sub]) && (colorBytes[index] == 2)) {
        if (coins >= accelY) {
          spendEnergy(accelY);
          setSpriteFrame(index, (byte)47);
          colorBytes[index] = 0;
          return true;
        }
        blocked = true;
      }
    }
    // A pending drop from a hang only happens if the two sub-rows below are free on the hang side.
    // A live bullet overlapping the landing box holds the unit, with its state unchanged.
    if ((colorBytes[index] == 3) && ((unitState[index] == 20) || (unitState[index] == 21))) {
      if (unitState[index] == 21) {
        if ((!cellOccupancy[centerCol][(centerSub + 1)]) && (!cellOccupancy[centerCol][(centerSub + 2)])) {
          int checkX = unitX[index] + left;
          int checkY = unitY[index] + 3 * down / 2;
          for (int bullet = 0; bullet < bulletCount; bullet++) {
            if ((bulletTimer[bullet] > 0) && (checkCollision(checkX, checkY, down, -up, right, -left, entityX[bullet], entityY[bullet], cellHeight2 / 2, -cellHeight2 / 2, cellWidth2 / 3, -cellWidth2 / 3))) {
              return true;
            }
          }
          setSpriteFrame(index, (byte)27);
        }
      }
      else if ((!cellOccupancy[(centerCol - 1)][(centerSub + 1)]) && (!cellOccupancy[(centerCol - 1)][(centerSub + 2)])) {
        int checkX = unitX[index] - left;
        int checkY = unitY[index] + 3 * down / 2;
        for (int bullet = 0; bullet < bulletCount; bullet++) {
          if ((bulletTimer[bullet] > 0) && (checkCollision(checkX, checkY, down, -up, right, -left, entityX[bullet], entityY[bullet], cellHeight2 / 2, -cellHeight2 / 2, cellWidth2 / 3, -cellWidth2 / 3))) {
            return true;
          }
        }
        setSpriteFrame(index, (byte)26);
      }
      // This is reached even when the space below was not free, so the pending request is dropped.
      colorBytes[index] = 0;
      stateTimer = 0;
      return false;
    }
    // States 0 and 1 also appear in the next block. The first match wins and yields state 20.
    if ((unitState[index] == 23) || (unitState[index] == 25) || (unitState[index] == 1) || (unitState[index] == 0)) {
      for (int col = 0; col < cols - 1; col++) {
        // The lower bound keeps sub - 4 non-negative. The upper bound keeps sub + 2 inside the
        // window.
        for (int sub = 4; sub < 4 * rows - 6; sub++) {
          if ((cellOccupancy[col][(sub - 1)]) && (!cellOccupancy[col][sub]) && (!cellOccupancy[col][(sub + 1)]) && (!cellOccupancy[col][(sub + 2)]) && (!cellOccupancy[(col + 1)][(sub + 2)]) && (!cellOccupancy[(col + 1)][(sub + 1)]) && (!cellOccupancy[(col + 1)][sub]) && (!cellOccupancy[(col + 1)][(sub - 1)]) && (!cellOccupancy[(col + 1)][(sub - 2)]) && (!cellOccupancy[(col + 1)][(sub - 3)]) && (!cellOccupancy[(col + 1)][(sub - 4)]) && (checkCollision(x, y, down, -up, right, -left, (firstCol + col + 1) * cellWidth2, (4 * firstRow + sub + 1) * cellHeight2 / 4, 0, -cellHeight2 / 4, cellWidth2, cellWidth2 / 2)) && (!collidesWithMap((firstCol + col + 1) * cellWidth2, (4 * firstRow + sub) * cellHeight2 / 4, down, -up, right, -left)))
          {
            unitState[index] = 20;
            entityVelX[index] = 0;
            entityVelY[index] = 0;
            // This snaps to the top of sub-row sub, one sub-row higher than the grabs above.
            unitY[index] = ((4 * firstRow + sub) * cellHeight2 / 4);
            unitX[index] = ((firstCol + col + 1) * cellWidth2);
            stateTimer = 0;
            return true;
          }
        }
      }
    }
    if ((unitState[index] == 22) || (unitState[index] == 24) || (unitState[index] == 0) || (unitState[index] == 1)) {
      for (int col = 0; col < cols - 1; col++) {
        for (int sub = 4; sub < 4 * rows - 6; sub++) {
          if ((cellOccupancy[(col + 1)][(sub - 1)]) && (!cellOccupancy[(col + 1)][sub]) && (!cellOccupancy[(col + 1)][(sub + 1)]) && (!cellOccupancy[(col + 1)][(sub + 2)]) && (!cellOccupancy[col][(sub + 2)]) && (!cellOccupancy[col][(sub + 1)]) && (!cellOccupancy[col][sub]) && (!cellOccupancy[col][(sub - 1)]) && (!cellOccupancy[col][(sub - 2)]) && (!cellOccupancy[col][(sub - 3)]) && (!cellOccupancy[col][(sub - 4)]) && (checkCollision(x, y, down, -up, right, -left, (firstCol + col) * cellWidth2, (4 * firstRow + sub + 1) * cellHeight2 / 4, 0, -cellHeight2 / 4, cellWidth2 / 2, 0)) && (!collidesWithMap((firstCol + col + 1) * cellWidth2, (4 * firstRow + sub) * cellHeight2 / 4, down, -up, right, -left)))
          {
            unitState[index] = 21;
            entityVelX[index] = 0;
            entityVelY[index] = 0;
            unitY[index] = ((4 * firstRow + sub) * cellHeight2 / 4);
            unitX[index] = ((firstCol + col + 1) * cellWidth2);
            stateTimer = 0;
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Every path returns false. Its effects come only through the unit arrays.
   */
  private static boolean updateSpriteState(int index, int origWy, int x, int y)
  {
    // tamper check against the stored hash
    if (checkToken7 != hashString(lookupStrings[7]) - clockBase) {
      return false;
    }
    int down = hitLeft[spriteKind[index]];
    int up = hitRight[spriteKind[index]];
    int left = enemyOffsetX[spriteKind[index]];
    int right = hitBottom[spriteKind[index]];
    int spare = 0;
    int firstCol = (x - left) / cellWidth2 - 1;
    int lastCol = (x + right) / cellWidth2 + 1;
    int lastRow = (y + down) / cellHeight2 + 1;
    int firstRow = (y - up) / cellHeight2 - 1;
    int cols = lastCol - firstCol + 1;
    int rows = lastRow - firstRow + 1;
    // copy the map's collision bits around the unit into cellOccupancy, four sub-rows per cell
    for (int row = 0; row < rows; row++) {
      int chunkY = (firstRow + row) / cellHeight;
      int rowInChunk = firstRow + row - chunkY * cellHeight;
      for (int col = 0; col < cols; col++) {
        int chunkX = (firstCol + col) / cellWidth;
        int colInChunk = firstCol + col - chunkX * cellWidth;
        int chunk;
        if ((chunkX >= 0) && (chunkX < mapChunksX) && (chunkY >= 0) && (chunkY < mapRows) && ((chunk = chunkIndex[chunkX][chunkY] - 1) != -1)) {
          cellOccupancy[col][4 * row] = blockPixels[chunk][colInChunk][(4 * rowInChunk)];
          cellOccupancy[col][(4 * row + 1)] = blockPixels[chunk][colInChunk][(4 * rowInChunk + 1)];
          cellOccupancy[col][(4 * row + 2)] = blockPixels[chunk][colInChunk][(4 * rowInChunk + 2)];
          cellOccupancy[col][(4 * row + 3)] = blockPixels[chunk][colInChunk][(4 * rowInChunk + 3)];
        } else {
          cellOccupancy[col][4 * row] = false;
          cellOccupancy[col][(4 * row + 1)] = false;
          cellOccupancy[col][(4 * row + 2)] = false;
          cellOccupancy[col][(4 * row + 3)] = false;
        }
      }
    }
    // Requires cellHeight2 of at least 4, or this division is by zero. With cellHeight2 = 16, y -
    // up = 20 and firstRow = 0, topSub is 20 / 4 = 5.
    int topSub = (y - up) / (cellHeight2 / 4) - 4 * firstRow;
    int bottomSub = (y + down) / (cellHeight2 / 4) - 4 * firstRow;
    int leftCol = (x - left) / cellWidth2 - firstCol;
    int rightCol = (x + right) / cellWidth2 - firstCol;
    if ((unitState[index] == 23) || (unitState[index] == 25) || (unitState[index] == 1) || (unitState[index] == 3))
    {
      // When the hit box spans a single column (leftCol == rightCol), this loop does nothing and
      // no turn happens.
      for (int col = leftCol; col < rightCol; col++) {
        for (int sub = topSub + 1; sub < bottomSub + 1; sub++) {
          // On a match an odd state turns to 0 here, and an even state turns to 1 in the next
          // block. State parity is what the neighbour check below compares.
          if (((cellOccupancy[col][topSub]) && (!cellOccupancy[(col + 1)][topSub]) && (spriteKind[index] != 8)) || ((cellOccupancy[col][topSub]) && (cellOccupancy[(col + 1)][sub])) || ((!cellOccupancy[(rightCol - 1)][topSub]) && (cellOccupancy[rightCol][topSub]) && (spriteKind[index] == 8)))
          {
            colorBytes[index] = 1;
            unitState[index] = 0;
            entityVelX[index] = 0;
            entityVelY[index] = 0;
            // A countdown that is still running is kept and not restarted.
            if (cooldown[index] <= 0) {
              cooldown[index] = 10;
            }
            return false;
          }
        }
      }
    }
    if ((unitState[index] == 22) || (unitState[index] == 24) || (unitState[index] == 0) || (unitState[index] == 2))
    {
      for (int col = leftCol + 1; col < rightCol + 1; col++) {
        for (int sub = topSub + 1; sub < bottomSub + 1; sub++) {
          if (((cellOccupancy[col][topSub]) && (!cellOccupancy[(col - 1)][topSub]) && (spriteKind[index] != 8)) || ((cellOccupancy[col][topSub]) && (cellOccupancy[(col - 1)][sub])) || ((!cellOccupancy[(leftCol + 1)][topSub]) && (cellOccupancy[leftCol][topSub]) && (spriteKind[index] == 8)))
          {
            colorBytes[index] = 2;
            unitState[index] = 1;
            entityVelX[index] = 0;
            entityVelY[index] = 0;
            if (cooldown[index] <= 0) {
              cooldown[index] = 10;
            }
            return false;
          }
        }
      }
    }
    // This fires only when cooldown is exactly 0 and the state is 0 or 1. Otherwise the value 5
    // stays pending.
    if ((colorBytes[index] == 5) && (cooldown[index] == 0)) {
      if (unitState[index] == 0) {
        entityVelX[index] = 0;
        entityVelY[index] = 0;
        if (spriteKind[index] == 1) {
          // nextInt() % 100 lies in -99..99, so the abs is 0..99 with 0 only half as likely. The
          // test below 50 holds 99 times in 199.
          byte frame = (byte)(Math.abs(random.nextInt() % 100) < 50 ? 0 : 3);
          setUnitState(index, (byte)12, frame);
          // The cooldown is read for the same frame index that was chosen, so the two stay
          // matched.
          cooldown[index] = ((short)blockLinks[spriteKind[index]][frame]);
        } else if (spriteKind[index] == 4) {
          byte frame = (byte)(Math.abs(random.nextInt() % 100) < 50 ? 0 : 2);
          setUnitState(index, (byte)12, frame);
          cooldown[index] = ((short)blockLinks[spriteKind[index]][frame]);
        } else if ((spriteKind[index] == 3) || (spriteKind[index] == 10)) {
          // The test below 75 holds 149 times in 199. The other branch shows frame 14 but still
          // uses the cooldown of frame 0.
          byte pick = (byte)(Math.abs(random.nextInt() % 100) < 75 ? 0 : 1);
          if (pick == 0) setUnitState(index, (byte)12, (byte)0); else
            setSpriteFrame(index, (byte)14);
          cooldown[index] = ((short)blockLinks[spriteKind[index]][0]);
        } else {
          setUnitState(index, (byte)12, (byte)0);
          cooldown[index] = ((short)blockLinks[spriteKind[index]][0]);
        }
        // -1 marks the request as consumed.
        colorBytes[index] = -1;
        return false;
      }
      if (unitState[index] == 1) {
        entityVelX[index] = 0;
        entityVelY[index] = 0;
        if (spriteKind[index] == 1) {
          byte frame = (byte)(Math.abs(random.nextInt() % 100) < 50 ? 1 : 4);
          setUnitState(index, (byte)13, frame);
          cooldown[index] = ((short)blockLinks[spriteKind[index]][frame]);
        } else if (spriteKind[index] == 4) {
          byte frame = (byte)(Math.abs(random.nextInt() % 100) < 50 ? 1 : 3);
          setUnitState(index, (byte)13, frame);
          cooldown[index] = ((short)blockLinks[spriteKind[index]][frame]);
        } else if ((spriteKind[index] == 3) || (spriteKind[index] == 10)) {
          byte pick = (byte)(Math.abs(random.nextInt() % 100) < 75 ? 0 : 1);
          if (pick == 0) setUnitState(index, (byte)13, (byte)1); else
            setSpriteFrame(index, (byte)15);
          cooldown[index] = ((short)blockLinks[spriteKind[index]][1]);
        } else {
          setUnitState(index, (byte)13, (byte)1);
          cooldown[index] = ((short)blockLinks[spriteKind[index]][1]);
        }
        colorBytes[index] = -1;
        return false;
      }
    }
    // Only the first unit found close enough is handled, and the method returns right after it.
    // Unit 0, kind 8, dead, inactive units and the unit itself are skipped.
    for (int other = 0; other < entityCount; other++) {
      // Both ranges are strict. With cellWidth2 = 24, the horizontal gap must be under 16.
      if ((unitHealth[other] > 0) && (entityActive[other]) && (spriteKind[other] != 8) && (other != 0) && (other != index)
        && (x - unitX[other] < 2 * cellWidth2 / 3) && (x - unitX[other] > -2 * cellWidth2 / 3) && (y - unitY[other] < cellHeight2) && (y - unitY[other] > -cellHeight2))
      {
        // Equal x falls through to the second branch.
        if (x > unitX[other]) {
          if (((unitState[index] & 0x1) == 0) && ((unitState[other] & 0x1) != 0)) {
            colorBytes[index] = 2;
            unitState[index] = 1;
            entityVelX[index] = 0;
            entityVelY[index] = 0;
          }
          return false;
        }
        if (((unitState[index] & 0x1) != 0) && ((unitState[other] & 0x1) == 0)) {
          colorBytes[index] = 1;
          unitState[index] = 0;
          entityVelX[index] = 0;
          entityVelY[index] = 0;
        }
        return false;
      }
    }
    return false;
  }

  private static void processUpdate()
  {
    // tamper check against the stored hash
    if (checkIdC != hashString(lookupStrings[11]) - clockBase) {
      return;
    }
    steerToTarget();
  }
  /**
   * A timer of zero or less means the slot is inactive.
   */
  private static void updateBullet(int index) {
    if (bulletTimer[index] <= 0) {
      return;
    }
    // Types 11 to 13 fire once. Each zeroes its timer, sets its own cellValues flag and skips
    // setCursorVisible.
    if (effectType[index] == 11) {
      bulletTimer[index] = 0;
      cellValues[cellIdxA] = 1;
      selectAction(keyDown);
      fadeTimer = 73;
      return;
    }
    if (effectType[index] == 12) {
      bulletTimer[index] = 0;
      cellValues[cellIdxB] = 1;
      selectAction(keyDown);
      fadeTimer = 73;
      return;
    }
    if (effectType[index] == 13) {
      bulletTimer[index] = 0;
      cellValues[cellIdxC] = 1;
      selectAction(keyDown);
      fadeTimer = 73;
      return;
    }
    // 10240 * 4 = 40960. Unit 0 is moved that far from the bullet, on the side it is already on.
    if (effectType[index] == 0) {
      if (unitX[0] < entityX[index]) {
        unitX[0] = (entityX[index] - 10240 * 4);
      }
      else {
        unitX[0] = (entityX[index] + 10240 * 4);
      }
    }
    else if (effectType[index] == 1) {
      // The velocity points away from unit 0. Equal x counts as unit 0 being on the right.
      if (unitX[0] < entityX[index]) {
        bulletVelX[index] = (10240 * 4);
      }
      else {
        bulletVelX[index] = (-10240 * 4);
      }

    }

    // All types other than 11 to 13, including those with no branch above, end here.
    setCursorVisible(index, true);
  }
}
