import javax.microedition.lcdui.Canvas;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static BPGameMIDlet midlet;
  public static int mainState;
  public static final int fixedValue;
  public static byte difficulty;
  public static boolean gameOver;
  public static int secondaryCounter;
  public static int scrollX;
  public static int highScore;
  public static int[] scoreSteps;
  public static boolean paused;
  public static int coins;
  public static int cameraX;
  public static int cameraY;
  public static byte[] byteBuffer;
  public static int gameState;
  public static int menuIndex;
  public static int castProgress;
  public static int cameraX2;
  public static int cameraY2;
  public static short actionDelay;
  public static int MOUSE_LAYOUT;
  public static byte[] entityType;
  public static boolean[] unitAlive;
  public static boolean[] enemyChasing;
  public static byte[] unitState;
  public static byte[] actionIndex;
  public static int[] unitX;
  public static int[] unitY;
  public static int[] entityVelX;
  public static short[] unitHealth;
  public static byte[] colorBytes;
  public static short[] cooldown;
  public static boolean[] spriteDead;
  public static int[] animFrames2;
  public static int[] animSpeed;
  public static int[] animLoop;
  public static int[][] blockIds;
  public static byte[][] cellCodes;
  public static byte[][] channelEffects;
  public static boolean[] channelActive;
  public static short[][][] animData;
  public static boolean hasHero;
  public static short cropX;
  public static short attackPower;
  public static byte defaultEnergy;
  public static byte dirLeft;
  public static byte dirRight;
  public static byte dirUp;
  public static byte[] buttonStates;
  public static byte resistanceSet;
  public static short guardLevel;
  public static short counterDamage;
  public static short[] enemyX;
  public static short[] abilityPower;
  public static short[][] abilityIds;
  public static boolean blocked;
  public static int castTick;
  public static boolean[] abilityUsed;
  public static boolean sequenceRunning;
  public static int fadeTimer;
  public static byte heroTileCode;
  public static byte lockedMenuId;
  public static byte lockedMenuId2;
  public static byte lifeTileCode;
  
  /**
   * Selects the menu entry stored in cell [key][state], unless a lock or unmet condition refuses
   * it. Whether it enters also depends on the cell's channel counter.
   */
  private static void enterTile(int key, int state)
  {
    if ((gameState == 1) && ((menuIndex == lockedMenuId) || (menuIndex == lockedMenuId2))) {
      return;
    }
    if ((cellCodes[key][state] == heroTileCode) && (!hasHero)) {
      return;
    }
    if ((gameState == 1) && (menuIndex == 20)) {
      return;
    }
    if ((cellCodes[key][state] == lifeTileCode) && (unitHealth[0] <= 0)) {
      return;
    }
    // Enters when the code's channel is active, or when this cell's counter is still below 1, so
    // an inactive cell is entered only once.
    if ((channelActive[cellCodes[key][state]]) || (channelEffects[key][state] < 1))
    {
      // Picking the entry already running in state 1 keeps its cast progress. Any other pick
      // restarts the cast and resets the camera.
      if ((gameState != 1) || (menuIndex != cellCodes[key][state]))
      {
        castProgress = 0;
        castTick = 0;
        cameraX = cameraX2;
        cameraY = cameraY2;
      }
      channelEffects[key][state] = ((byte)(channelEffects[key][state] + 1));
      // The counter is capped at 100, which keeps the byte well below its overflow point of 127.
      if (channelEffects[key][state] > 100) {
        channelEffects[key][state] = 100;
      }
      setDelay(1);
      menuIndex = cellCodes[key][state];
      // An empty animation row gives a fade timer of 0.
      fadeTimer = animData[key][state].length > 0 ? (int)animData[key][state][0] : 0;
    }
  }
  
  /**
   * Same lock and cast-restart rules as enterTile, but the camera is reset on every accepted pick.
   */
  private static void selectAction(int paramInt)
  {
    if ((gameState == 1) && ((menuIndex == lockedMenuId) || (menuIndex == lockedMenuId2))) {
      return;
    }
    if ((gameState != 1) || (menuIndex != paramInt))
    {
      castProgress = 0;
      castTick = 0;
    }
    menuIndex = paramInt;
    setDelay(1);
    cameraX = cameraX2;
    cameraY = cameraY2;
  }
  
  private static void resetSelection()
  {
    // Only clears pause and the sequence when entry 30 is the one running in state 1.
    if ((gameState == 1) && (menuIndex == 30))
    {
      paused = false;
      sequenceRunning = false;
      setDelay(0);
      colorBytes[0] = -1;
    }
  }
  
  // Applies the hit of unit paramInt1 on unit paramInt2; returns whether the hit was handled.
  private static boolean resolveAttack(int paramInt1, int paramInt2)
  {
    byte b1 = entityType[paramInt1];
    byte b2 = actionIndex[paramInt1];
    if (paramInt2 == 0)
    {
      if (abilityUsed[dirUp]) {
        return true;
      }
      // A unit in state 14 with the attacker to its left, or in state 15 with the attacker to its
      // right, is facing the hit.
      if (((unitState[paramInt2] == 14) && (unitX[paramInt2] > unitX[paramInt1])) || ((unitState[paramInt2] == 15) && (unitX[paramInt2] < unitX[paramInt1])))
      {
        // Integer division makes small hits round to 0. For example 50*30/100 = 15, but 3*30/100 =
        // 0, which costs no energy and triggers no reaction.
        if (attackPower * blockIds[b1][b2] / 100 > 0) {
          spendEnergy(counterDamage);
        }
        if (guardLevel == 0) {
          blocked = true;
        } else if (entityType[paramInt1] == 7) {
          cooldown[paramInt1] = 0;
        }
      }
      // With a nonzero guard level, a faced hit does no damage at all.
      if ((guardLevel != 0) && (((unitState[paramInt2] == 14) && (unitX[paramInt2] > unitX[paramInt1])) || ((unitState[paramInt2] == 15) && (unitX[paramInt2] < unitX[paramInt1])))) {
        return true;
      }
      unitHealth[paramInt2] = ((short)(unitHealth[paramInt2] - attackPower * blockIds[b1][b2] / 100));
      if (attackPower * blockIds[b1][b2] / 100 != 0) {
        if (unitHealth[paramInt2] <= 0)
        {
          unitHealth[paramInt2] = 0;
          // The low bit of unitState picks the frame variant: even gives 4, odd gives 5.
          setSpriteFrame(paramInt2, (unitState[paramInt2] & 0x1) == 0 ? 4 : 5);
        }
        else if ((entityType[paramInt1] != 8) && ((entityType[paramInt1] == 1) || (unitState[paramInt2] == 30) || (unitState[paramInt2] == 31) || (unitState[paramInt2] == 28) || (unitState[paramInt2] == 29)))
        {
          setSpriteFrame(paramInt2, (unitState[paramInt1] & 0x1) != 0 ? 10 : 11);
        }
        else if ((unitState[paramInt2] != 20) && (unitState[paramInt2] != 21))
        {
          setSpriteFrame(paramInt2, (unitState[paramInt2] & 0x1) == 0 ? 8 : 9);
        }
        else
        {
          colorBytes[paramInt2] = 4;
        }
      }
      return true;
    }
    if ((entityType[paramInt2] != 3) && (entityType[paramInt2] != 10))
    {
      if (entityType[paramInt2] == 5)
      {
        if (entityType[paramInt1] != 5)
        {
          spriteDead[paramInt2] = false;
          // A resistance of 100 or more clamps to 0 damage. Example: cropX 200, resistance 25,
          // block 80 gives 75*80/100 = 60, then 200*60/100 = 120.
          unitHealth[paramInt2] = ((short)(unitHealth[paramInt2] - cropX * Math.max(0, (100 - (resistanceSet == 0 ? animFrames2 : animSpeed)[entityType[paramInt2]]) * blockIds[b1][b2] / 100) / 100));
          removeEffectChecked((unitState[paramInt1] & 0x1) == 0 ? (byte)13 : (byte)14, unitX[paramInt1], unitY[paramInt1]);
          cooldown[paramInt2] = 0;
          if (unitHealth[paramInt2] <= 0)
          {
            unitHealth[paramInt2] = 0;
            unitAlive[paramInt2] = false;
            setSpriteFrame(paramInt2, (unitState[paramInt2] & 0x1) == 0 ? 4 : 5);
          }
          else if (castProgress == 4)
          {
            setSpriteFrame(paramInt2, (unitState[paramInt2] & 0x1) == 0 ? 8 : 9);
          }
        }
        // Type 5 targets are always reported handled, even when a type 5 attacker does nothing.
        return true;
      }
    }
    else if (((unitState[paramInt2] == 14) && (unitX[paramInt2] > unitX[paramInt1])) || ((unitState[paramInt2] == 15) && (unitX[paramInt2] < unitX[paramInt1])))
    {
      return true;
    }
    if (paramInt1 == 0)
    {
      boolean bool = false;
      // Slot order matters. A knock-back or stun match returns at once, a dirRight match only sets
      // the flag and keeps scanning, and dirUp returns.
      for (int i = 0; i < 10; i++)
      {
        if (b2 == abilityIds[defaultEnergy][i])
        {
          cooldown[paramInt2] = 10;
          spriteDead[paramInt2] = false;
          queueEffect((byte)10, unitX[paramInt2], unitY[paramInt2]);
          if (unitX[paramInt1] > unitX[paramInt2])
          {
            enemyChasing[paramInt2] = false;
            // cooldown was just set to 10, so this never divides by zero. MOUSE_LAYOUT 20 gives a
            // speed of 8.
            entityVelX[paramInt2] = (-4 * MOUSE_LAYOUT / cooldown[paramInt2]);
            unitState[paramInt2] = 11;
          }
          else
          {
            enemyChasing[paramInt2] = false;
            entityVelX[paramInt2] = (4 * MOUSE_LAYOUT / cooldown[paramInt2]);
            unitState[paramInt2] = 10;
          }
          colorBytes[paramInt2] = -1;
          return true;
        }
        if (b2 == abilityIds[dirLeft][i])
        {
          cooldown[paramInt2] = enemyX[buttonStates[dirLeft]];
          queueEffect((byte)10, unitX[paramInt2], unitY[paramInt2]);
          addTrackedEffect((byte)10, unitX[paramInt2], unitY[paramInt2], 30);
          spriteDead[paramInt2] = true;
          return true;
        }
        if (b2 == abilityIds[dirRight][i])
        {
          bool = true;
          removeEffectChecked((byte)11, unitX[paramInt2], unitY[paramInt2]);
        }
        else if (b2 == abilityIds[dirUp][i])
        {
          return true;
        }
      }
      // Targets in states 4 or 5 take no further damage from unit 0.
      if ((unitState[paramInt2] == 4) || (unitState[paramInt2] == 5)) {
        return true;
      }
      spriteDead[paramInt2] = false;
      queueEffect((byte)10, unitX[paramInt2], unitY[paramInt2]);
      if (bool) {
        unitHealth[paramInt2] = ((short)(unitHealth[paramInt2] - cropX * Math.max(0, (100 - animLoop[entityType[paramInt2]]) * blockIds[b1][b2] / 100) / 100));
      } else {
        unitHealth[paramInt2] = ((short)(unitHealth[paramInt2] - cropX * Math.max(0, (100 - (resistanceSet == 0 ? animFrames2 : animSpeed)[entityType[paramInt2]]) * blockIds[b1][b2] / 100) / 100));
      }
      removeEffectChecked(unitX[paramInt1] < unitX[paramInt2] ? (byte)1 : (byte)0, unitX[paramInt1], unitY[paramInt1]);
      if (unitHealth[paramInt2] <= 0)
      {
        unitHealth[paramInt2] = 0;
        if (gameOver)
        {
          scrollX += 1;
          // Indexing by coins - 100 needs coins to be at least 100 and within scoreSteps.
          highScore += scoreSteps[coins - 100];
        }
        if (entityType[paramInt2] == 10) {
          if (difficulty == 1)
          {
            // On difficulty 1 a type 10 target is left at 1 health instead of dying.
            unitHealth[paramInt2] = 1;
            setSpriteFrame(paramInt2, (unitState[paramInt2] & 0x1) == 0 ? 24 : 25);
          }
          else
          {
            setSpriteFrame(paramInt2, (unitState[paramInt2] & 0x1) == 0 ? 4 : 5);
          }
        } else {
          setSpriteFrame(paramInt2, (unitState[paramInt2] & 0x1) == 0 ? 4 : 5);
        }
      }
      else if ((b2 == 4) || (b2 == 8) || (b2 == 25))
      {
        setSpriteFrame(paramInt2, 11);
      }
      else if ((b2 == 5) || (b2 == 9) || (b2 == 24))
      {
        setSpriteFrame(paramInt2, 10);
      }
      else
      {
        setSpriteFrame(paramInt2, (unitState[paramInt2] & 0x1) == 0 ? 8 : 9);
      }
      return true;
    }
    // Only hits from units other than 0 on untyped targets are left unhandled.
    return false;
  }
  
  /**
   * Runs unit 0's ability effects for its current action. Non-zero units do nothing.
   */
  private static void applyAbilities(int paramInt)
  {
    byte b = actionIndex[paramInt];
    if (paramInt == 0) {
      for (int i = 0; i < 10; i++) {
        if (b == abilityIds[defaultEnergy][i]) {
          removeEffectChecked((unitState[paramInt] & 0x1) == 0 ? (byte)8 : (byte)9, unitX[paramInt], unitY[paramInt]);
        } else if (b == abilityIds[dirLeft][i]) {
          removeEffectChecked((unitState[paramInt] & 0x1) == 0 ? (byte)6 : (byte)7, unitX[paramInt], unitY[paramInt]);
        } else if (b == abilityIds[dirRight][i]) {
          removeEffectChecked((unitState[paramInt] & 0x1) == 0 ? (byte)2 : (byte)3, unitX[paramInt], unitY[paramInt]);
          removeEffectChecked((unitState[paramInt] & 0x1) == 0 ? (byte)4 : (byte)5, unitX[paramInt], unitY[paramInt]);
        } else if (b == abilityIds[dirUp][i]) {
          // Setting this flag makes resolveAttack ignore every hit on unit 0.
          abilityUsed[dirUp] = true;
          cooldown[paramInt] = abilityPower[buttonStates[dirUp]];
          addTrackedEffect((byte)12, unitX[paramInt], unitY[paramInt], cooldown[paramInt]);
        }
      }
    }
  }
}
