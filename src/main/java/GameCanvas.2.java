import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * All game state is kept in static fields, so every instance of this canvas reads and writes the
 * same values. It is a MIDP Canvas and also a Runnable, so the same class can serve as the thread
 * body that drives it.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * A single shared Random. Every caller draws from one sequence, so an extra draw anywhere
    * shifts the values every later caller gets.
    */
   public static final Random random = new Random();
   /**
    * The screen size defaults are set here, in their declarations. They run before the static
    * block, which depends on them being in place when it computes the derived values.
    */
   public static int screenWidth = 176;
   public static int screenHeight = 208;
   /**
    * Camera values are in fixed point with 10 fractional bits, built by shifting left by 10. With
    * the default 176 wide, this is 176 << 10 = 180224.
    */
   public static int cameraSlackX;
   public static int cameraSlackY;
   /**
    * These blank finals get no value here. Java requires each to be assigned exactly once in the
    * static block, so they are fixed at class load and never follow later changes to the screen
    * size.
    */
   public static final int evenSpriteOffset;
   public static final int frameDelay;
   public static final int STATE_BATTLE;
   public static final int MAX_TILES;
   public static int stepCounter;
   public static int actionParam;
   public static boolean soundEnabled;
   public static byte moveDirA;
   public static byte endingA;
   public static byte difficulty;
   public static byte branch;
   public static int lives;
   public static int level;
   public static int frame;
   public static int levelId;
   public static int counter2;
   public static boolean gameOver;
   public static int animFrame2;
   public static byte moveDelay;
   public static int barMax2;
   public static int scrollX;
   public static int scrollY;
   public static int offsetY;
   public static int boxWidth;
   public static short bestScore;
   public static int highScore;
   public static int[] scoreSteps;
   public static byte difficulty2;
   public static byte entryCount;
   public static int elapsed;
   public static boolean paused;
   public static byte bgIndex;
   public static int blinkTimer;
   public static int bulletY;
   public static int delayTimer;
   public static int counter;
   public static int gameState;
   public static short[] hitBox;
   public static boolean[][] cellOccupancy;
   public static byte hasNextLevel;
   public static boolean hasHero;
   public static byte ammo2;
   public static byte currentStepIndex;
   public static byte[] heroLevels;
   public static byte[] heroClasses;
   public static byte[][] heroEquip;
   public static byte[][] heroStats;
   public static byte[] heroFlagsA;
   public static byte[] heroFlagsB;
   public static byte[] heroFlagsC;
   public static short cropX;
   public static short cropY;
   public static short attackPower;
   public static short ammo;
   public static short ammoMax;
   public static short deltaC;
   public static short bonusMp;
   public static short bonusHp;
   public static byte[] cellValues;
   public static byte[] currentCells;
   public static byte stunTimer;
   public static boolean dirty;
   public static final int barY;
   public static final int barWidth;
   public static boolean alarm;
   public static int alarmTimer;
   public static byte cellIdxA;
   public static byte cellIdxB;
   public static byte cellIdxC;
   public static byte stateSlide;
   public static byte stateFall;
   public static byte stateHurt;
   public static byte itemAType;
   public static byte itemBType;
   public static byte itemCType;
   public static byte defaultEnergy;
   public static byte dirLeft;
   public static byte dirRight;
   public static byte dirUp;
   public static byte[] buttonStates;
   public static byte facingFlip;
   public static short[][] pathNodes;
   public static short[] enemyX;
   public static short[] abilityPower;
   public static short[][] abilityIds;
   public static boolean blocked;
   public static int castTick;
   public static byte hitboxLeft;
   public static byte hitboxTop;
   public static byte hitboxRight;
   public static boolean hitboxActive;
   public static boolean[] abilityUsed;
   public static boolean autoAttack;
   public static short cameraSpeed;
   public static int cursorFrame;
   public static int bonusTimer;
   public static int comboTimer;
   public static int aimDirection;
   public static int cursorMaxY;
   public static int fadeTimer;
   public static int cameraTarget;
   public static boolean fireHeld;
   public static byte finalMode;
   public static byte keyDown;
   public static byte idleSound;
   public static byte keyRight;
   public static byte cellTarget;
   public static byte endMode;
   public static byte keySelect;
   public static byte endTurn;
   public static byte castSound;
   /**
    * The table holds sine values scaled by 10000, at half-degree steps, for the first quadrant
    * only. There are 181 entries: index 0 is 0 and index 180 is 10000. For example, index 30 (15
    * degrees) is 2588 and index 60 (30 degrees) is 4999. An angle outside 0 to 90 degrees has to
    * be mapped into indexes 0 to 180 before lookup, and any other index throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final int[] sinTable;
   /**
    * There are twenty slots, all null until something stores into them.
    */
   private static String[] stringTable;
   /**
    * The 575-byte array is filled one byte at a time at the end of the static block. Its length
    * and the assignment list must stay in step.
    */
   private static byte[] data;
   /**
    * This read position into data starts at the first byte.
    */
   private static int dataPos;

   static {
      stringTable = new String[20];
      data = new byte[575];
      dataPos = 0;
      // This must run after the screen size fields are set and before every value derived from
      // cameraSlackX or cameraSlackY below. Reordering the block would compute those values from
      // 0.
      cameraSlackX = screenWidth << 10;
      // With the default height 208, this is 208 << 10 = 212992.
      cameraSlackY = screenHeight << 10;
      // Multiplying before dividing keeps precision. Integer division truncates toward zero:
      // -180224 * 2 / 3 = -360448 / 3 = -120149.
      evenSpriteOffset = -cameraSlackX * 2 / 3;
      // -180224 / 3 truncates to -60074.
      frameDelay = -cameraSlackX / 3;
      // The shift is applied before negating, so the result is -(180224 >> 1) = -90112. Shifting
      // the negative value instead would give the same result here only because 180224 is even.
      STATE_BATTLE = -(cameraSlackX >> 1);
      // This gets the same value as STATE_BATTLE, -90112. Changing one does not change the other.
      MAX_TILES = -(cameraSlackX >> 1);
      stepCounter = 0;
      actionParam = 0;
      soundEnabled = false;
      moveDirA = 0;
      endingA = 0;
      difficulty = 0;
      branch = 0;
      lives = 0;
      level = 3;
      frame = 0;
      levelId = 0;
      counter2 = 13;
      gameOver = false;
      animFrame2 = 0;
      moveDelay = 0;
      barMax2 = 0;
      scrollX = 0;
      scrollY = 0;
      offsetY = 0;
      boxWidth = 0;
      bestScore = 0;
      highScore = 0;
      // The score steps must stay in ascending order: 10, 25, 50, 100. Any code indexing them must
      // stay within 0 to 3.
      scoreSteps = new int[]{10, 25, 50, 100};
      difficulty2 = 0;
      entryCount = 6;
      elapsed = 0;
      paused = false;
      bgIndex = 0;
      // One tenth of the fixed-point width: 180224 / 10 = 18022. This is computed once from the
      // default width.
      blinkTimer = cameraSlackX / 10;
      // One tenth of the fixed-point height: 212992 / 10 = 21299.
      bulletY = cameraSlackY / 10;
      // These copy the starting values just computed, so they must come after blinkTimer and
      // bulletY. delayTimer starts at 18022 and counter at 21299.
      delayTimer = blinkTimer;
      counter = bulletY;
      // The value -1 lies outside any 0-based index or state number. The same starting value is
      // used for ammo2, currentStepIndex, stunTimer and cursorFrame.
      gameState = -1;
      hitBox = new short[4];
      // The grid is 20 by 100, and every cell starts false. The first index runs from 0 to 19 and
      // the second from 0 to 99.
      cellOccupancy = new boolean[20][100];
      hasNextLevel = 0;
      hasHero = true;
      ammo2 = -1;
      currentStepIndex = -1;
      // These seven arrays run in parallel, twelve entries each. The same index refers to the same
      // slot in each, so a change to the count must be made in all of them, including the two 2D
      // arrays below.
      heroLevels = new byte[12];
      heroClasses = new byte[12];
      // Each of the 12 rows has 3 entries here, while heroStats has 4 per row. The inner index
      // ranges differ between the two.
      heroEquip = new byte[12][3];
      heroStats = new byte[12][4];
      heroFlagsA = new byte[12];
      heroFlagsB = new byte[12];
      heroFlagsC = new byte[12];
      // All three start at 100, not 0.
      cropX = 100;
      cropY = 100;
      attackPower = 100;
      ammo = 0;
      ammoMax = 0;
      deltaC = 0;
      bonusMp = 0;
      bonusHp = 0;
      // These two three-entry arrays go with the index constants cellIdxA, cellIdxB and cellIdxC,
      // which are set to 0, 1 and 2 below. Any other index value would fall outside them.
      cellValues = new byte[3];
      currentCells = new byte[3];
      stunTimer = -1;
      dirty = true;
      // This is computed once at class load from the default height: 208 - 40 = 168.
      barY = screenHeight - 40;
      // This is computed once from the default width: 176 - 60 = 116. A later change to
      // screenWidth leaves it unchanged.
      barWidth = screenWidth - 60;
      alarm = false;
      alarmTimer = 0;
      cellIdxA = 0;
      cellIdxB = 1;
      cellIdxC = 2;
      // The values 1, 2 and 4 are distinct single bits, so they can be combined with OR without
      // colliding. A new value kept in the same style would need to be 8.
      stateSlide = 1;
      stateFall = 2;
      stateHurt = 4;
      itemAType = 5;
      itemBType = 3;
      itemCType = 6;
      defaultEnergy = 0;
      // The three direction values, 1, 2 and 3, are distinct and non-zero, so 0 stays free to mean
      // that none is set. These are not final, so a write anywhere changes them for every reader.
      dirLeft = 1;
      dirRight = 2;
      dirUp = 3;
      // This holds four entries, one per index 0 to 3, each starting at 0.
      buttonStates = new byte[4];
      facingFlip = 0;
      // pathNodes and abilityIds both have 4 rows, matching abilityUsed's length of 4 below. The
      // 5-entry arrays enemyX and abilityPower match pathNodes' inner length.
      pathNodes = new short[4][5];
      enemyX = new short[5];
      abilityPower = new short[5];
      abilityIds = new short[4][10];
      blocked = false;
      castTick = 0;
      // hitboxLeft starts at 12, while the other hitbox edges start at 0 and hitboxActive starts
      // false.
      hitboxLeft = 12;
      hitboxTop = 0;
      hitboxRight = 0;
      hitboxActive = false;
      abilityUsed = new boolean[4];
      autoAttack = false;
      // cameraSpeed is a short set to 3.
      cameraSpeed = 3;
      cursorFrame = -1;
      bonusTimer = 0;
      comboTimer = 0;
      aimDirection = 0;
      cursorMaxY = 0;
      fadeTimer = 0;
      cameraTarget = 0;
      fireHeld = false;
      // These byte values are fixed starting numbers, not final constants. Code comparing against
      // them sees any later write.
      finalMode = 6;
      keyDown = 8;
      idleSound = 28;
      keyRight = 29;
      cellTarget = 30;
      endMode = 31;
      keySelect = 32;
      endTurn = 34;
      castSound = 35;
      sinTable = new int[]{
         0,
         87,
         174,
         261,
         348,
         436,
         523,
         610,
         697,
         784,
         871,
         958,
         1045,
         1132,
         1218,
         1305,
         1391,
         1478,
         1564,
         1650,
         1736,
         1822,
         1908,
         1993,
         2079,
         2164,
         2249,
         2334,
         2419,
         2503,
         2588,
         2672,
         2756,
         2840,
         2923,
         3007,
         3090,
         3173,
         3255,
         3338,
         3420,
         3502,
         3583,
         3665,
         3746,
         3826,
         3907,
         3987,
         4067,
         4146,
         4226,
         4305,
         4383,
         4461,
         4539,
         4617,
         4694,
         4771,
         4848,
         4924,
         4999,
         5075,
         5150,
         5224,
         5299,
         5372,
         5446,
         5519,
         5591,
         5664,
         5735,
         5807,
         5877,
         5948,
         6018,
         6087,
         6156,
         6225,
         6293,
         6360,
         6427,
         6494,
         6560,
         6626,
         6691,
         6755,
         6819,
         6883,
         6946,
         7009,
         7071,
         7132,
         7193,
         7253,
         7313,
         7372,
         7431,
         7489,
         7547,
         7604,
         7660,
         7716,
         7771,
         7826,
         7880,
         7933,
         7986,
         8038,
         8090,
         8141,
         8191,
         8241,
         8290,
         8338,
         8386,
         8433,
         8480,
         8526,
         8571,
         8616,
         8660,
         8703,
         8746,
         8788,
         8829,
         8870,
         8910,
         8949,
         8987,
         9025,
         9063,
         9099,
         9135,
         9170,
         9205,
         9238,
         9271,
         9304,
         9335,
         9366,
         9396,
         9426,
         9455,
         9483,
         9510,
         9537,
         9563,
         9588,
         9612,
         9636,
         9659,
         9681,
         9702,
         9723,
         9743,
         9762,
         9781,
         9799,
         9816,
         9832,
         9848,
         9862,
         9876,
         9890,
         9902,
         9914,
         9925,
         9935,
         9945,
         9953,
         9961,
         9969,
         9975,
         9981,
         9986,
         9990,
         9993,
         9996,
         9998,
         9999,
         10000
      };
      // Each index from 0 to 574 is assigned exactly once, matching the array's length of 575. A
      // byte written as a negative literal is just the signed form of a value from 128 to 255.
      data[0] = (byte)2;
      data[1] = (byte)-61;
      data[2] = (byte)9;
      data[3] = (byte)-33;
      data[4] = (byte)119;
      data[5] = (byte)29;
      data[6] = (byte)-58;
      data[7] = (byte)108;
      data[8] = (byte)-82;
      data[9] = (byte)-1;
      data[10] = (byte)61;
      data[11] = (byte)-108;
      data[12] = (byte)-43;
      data[13] = (byte)-77;
      data[14] = (byte)-29;
      data[15] = (byte)-91;
      data[16] = (byte)-65;
      data[17] = (byte)83;
      data[18] = (byte)-6;
      data[19] = (byte)-60;
      data[20] = (byte)32;
      data[21] = (byte)75;
      data[22] = (byte)-12;
      data[23] = (byte)-36;
      data[24] = (byte)82;
      data[25] = (byte)119;
      data[26] = (byte)23;
      data[27] = (byte)-7;
      data[28] = (byte)105;
      data[29] = (byte)49;
      data[30] = (byte)-45;
      data[31] = (byte)-45;
      data[32] = (byte)9;
      data[33] = (byte)108;
      data[34] = (byte)43;
      data[35] = (byte)-106;
      data[36] = (byte)-67;
      data[37] = (byte)53;
      data[38] = (byte)93;
      data[39] = (byte)-114;
      data[40] = (byte)30;
      data[41] = (byte)11;
      data[42] = (byte)22;
      data[43] = (byte)47;
      data[44] = (byte)-112;
      data[45] = (byte)-42;
      data[46] = (byte)50;
      data[47] = (byte)-66;
      data[48] = (byte)43;
      data[49] = (byte)-122;
      data[50] = (byte)-91;
      data[51] = (byte)123;
      data[52] = (byte)-89;
      data[53] = (byte)-15;
      data[54] = (byte)-81;
      data[55] = (byte)-26;
      data[56] = (byte)47;
      data[57] = (byte)57;
      data[58] = (byte)13;
      data[59] = (byte)-76;
      data[60] = (byte)125;
      data[61] = (byte)78;
      data[62] = (byte)-90;
      data[63] = (byte)59;
      data[64] = (byte)-14;
      data[65] = (byte)39;
      data[66] = (byte)-31;
      data[67] = (byte)-18;
      data[68] = (byte)76;
      data[69] = (byte)-67;
      data[70] = (byte)2;
      data[71] = (byte)77;
      data[72] = (byte)-2;
      data[73] = (byte)-102;
      data[74] = (byte)-96;
      data[75] = (byte)-112;
      data[76] = (byte)-58;
      data[77] = (byte)45;
      data[78] = (byte)-114;
      data[79] = (byte)85;
      data[80] = (byte)-114;
      data[81] = (byte)13;
      data[82] = (byte)-117;
      data[83] = (byte)37;
      data[84] = (byte)-6;
      data[85] = (byte)-17;
      data[86] = (byte)15;
      data[87] = (byte)10;
      data[88] = (byte)34;
      data[89] = (byte)46;
      data[90] = (byte)73;
      data[91] = (byte)-98;
      data[92] = (byte)-120;
      data[93] = (byte)-57;
      data[94] = (byte)57;
      data[95] = (byte)109;
      data[96] = (byte)-20;
      data[97] = (byte)98;
      data[98] = (byte)114;
      data[99] = (byte)-74;
      data[100] = (byte)-63;
      data[101] = (byte)32;
      data[102] = (byte)-119;
      data[103] = (byte)28;
      data[104] = (byte)-65;
      data[105] = (byte)74;
      data[106] = (byte)-30;
      data[107] = (byte)-73;
      data[108] = (byte)95;
      data[109] = (byte)99;
      data[110] = (byte)3;
      data[111] = (byte)-127;
      data[112] = (byte)63;
      data[113] = (byte)77;
      data[114] = (byte)72;
      data[115] = (byte)-123;
      data[116] = (byte)-65;
      data[117] = (byte)2;
      data[118] = (byte)-21;
      data[119] = (byte)-34;
      data[120] = (byte)-76;
      data[121] = (byte)-47;
      data[122] = (byte)-80;
      data[123] = (byte)49;
      data[124] = (byte)108;
      data[125] = (byte)-47;
      data[126] = (byte)-43;
      data[127] = (byte)94;
      data[128] = (byte)40;
      data[129] = (byte)85;
      data[130] = (byte)29;
      data[131] = (byte)100;
      data[132] = (byte)75;
      data[133] = (byte)-15;
      data[134] = (byte)-14;
      data[135] = (byte)-56;
      data[136] = (byte)102;
      data[137] = (byte)-20;
      data[138] = (byte)-93;
      data[139] = (byte)-100;
      data[140] = (byte)-48;
      data[141] = (byte)-86;
      data[142] = (byte)89;
      data[143] = (byte)30;
      data[144] = (byte)56;
      data[145] = (byte)76;
      data[146] = (byte)-2;
      data[147] = (byte)-92;
      data[148] = (byte)89;
      data[149] = (byte)-57;
      data[150] = (byte)93;
      data[151] = (byte)71;
      data[152] = (byte)78;
      data[153] = (byte)-45;
      data[154] = (byte)22;
      data[155] = (byte)-28;
      data[156] = (byte)103;
      data[157] = (byte)90;
      data[158] = (byte)-117;
      data[159] = (byte)43;
      data[160] = (byte)101;
      data[161] = (byte)-19;
      data[162] = (byte)-9;
      data[163] = (byte)0;
      data[164] = (byte)-55;
      data[165] = (byte)30;
      data[166] = (byte)34;
      data[167] = (byte)-83;
      data[168] = (byte)114;
      data[169] = (byte)100;
      data[170] = (byte)-123;
      data[171] = (byte)124;
      data[172] = (byte)-121;
      data[173] = (byte)-59;
      data[174] = (byte)67;
      data[175] = (byte)18;
      data[176] = (byte)-120;
      data[177] = (byte)-74;
      data[178] = (byte)-110;
      data[179] = (byte)57;
      data[180] = (byte)26;
      data[181] = (byte)-27;
      data[182] = (byte)73;
      data[183] = (byte)-97;
      data[184] = (byte)70;
      data[185] = (byte)-105;
      data[186] = (byte)105;
      data[187] = (byte)45;
      data[188] = (byte)65;
      data[189] = (byte)-38;
      data[190] = (byte)-102;
      data[191] = (byte)-54;
      data[192] = (byte)-113;
      data[193] = (byte)24;
      data[194] = (byte)-59;
      data[195] = (byte)-39;
      data[196] = (byte)39;
      data[197] = (byte)2;
      data[198] = (byte)107;
      data[199] = (byte)-1;
      data[200] = (byte)-28;
      data[201] = (byte)8;
      data[202] = (byte)8;
      data[203] = (byte)-84;
      data[204] = (byte)89;
      data[205] = (byte)6;
      data[206] = (byte)-22;
      data[207] = (byte)-68;
      data[208] = (byte)-25;
      data[209] = (byte)-70;
      data[210] = (byte)-73;
      data[211] = (byte)10;
      data[212] = (byte)31;
      data[213] = (byte)-60;
      data[214] = (byte)123;
      data[215] = (byte)72;
      data[216] = (byte)14;
      data[217] = (byte)46;
      data[218] = (byte)-43;
      data[219] = (byte)1;
      data[220] = (byte)29;
      data[221] = (byte)25;
      data[222] = (byte)-104;
      data[223] = (byte)-99;
      data[224] = (byte)-122;
      data[225] = (byte)-90;
      data[226] = (byte)-114;
      data[227] = (byte)71;
      data[228] = (byte)-118;
      data[229] = (byte)67;
      data[230] = (byte)-1;
      data[231] = (byte)-87;
      data[232] = (byte)-126;
      data[233] = (byte)-21;
      data[234] = (byte)109;
      data[235] = (byte)-89;
      data[236] = (byte)-5;
      data[237] = (byte)118;
      data[238] = (byte)-15;
      data[239] = (byte)-8;
      data[240] = (byte)-40;
      data[241] = (byte)68;
      data[242] = (byte)118;
      data[243] = (byte)114;
      data[244] = (byte)22;
      data[245] = (byte)78;
      data[246] = (byte)-16;
      data[247] = (byte)-11;
      data[248] = (byte)-109;
      data[249] = (byte)99;
      data[250] = (byte)5;
      data[251] = (byte)-37;
      data[252] = (byte)-62;
      data[253] = (byte)-85;
      data[254] = (byte)66;
      data[255] = (byte)118;
      data[256] = (byte)-52;
      data[257] = (byte)26;
      data[258] = (byte)-125;
      data[259] = (byte)102;
      data[260] = (byte)-14;
      data[261] = (byte)25;
      data[262] = (byte)-59;
      data[263] = (byte)96;
      data[264] = (byte)106;
      data[265] = (byte)51;
      data[266] = (byte)126;
      data[267] = (byte)-11;
      data[268] = (byte)-19;
      data[269] = (byte)-29;
      data[270] = (byte)-57;
      data[271] = (byte)-59;
      data[272] = (byte)72;
      data[273] = (byte)-105;
      data[274] = (byte)123;
      data[275] = (byte)-96;
      data[276] = (byte)90;
      data[277] = (byte)55;
      data[278] = (byte)-57;
      data[279] = (byte)2;
      data[280] = (byte)-6;
      data[281] = (byte)-122;
      data[282] = (byte)91;
      data[283] = (byte)-19;
      data[284] = (byte)127;
      data[285] = (byte)-8;
      data[286] = (byte)-92;
      data[287] = (byte)-2;
      data[288] = (byte)-40;
      data[289] = (byte)41;
      data[290] = (byte)60;
      data[291] = (byte)-90;
      data[292] = (byte)61;
      data[293] = (byte)-96;
      data[294] = (byte)-115;
      data[295] = (byte)-121;
      data[296] = (byte)-8;
      data[297] = (byte)-101;
      data[298] = (byte)23;
      data[299] = (byte)103;
      data[300] = (byte)10;
      data[301] = (byte)-85;
      data[302] = (byte)104;
      data[303] = (byte)45;
      data[304] = (byte)69;
      data[305] = (byte)10;
      data[306] = (byte)88;
      data[307] = (byte)113;
      data[308] = (byte)31;
      data[309] = (byte)-36;
      data[310] = (byte)-3;
      data[311] = (byte)-127;
      data[312] = (byte)16;
      data[313] = (byte)-74;
      data[314] = (byte)-126;
      data[315] = (byte)-123;
      data[316] = (byte)-101;
      data[317] = (byte)-12;
      data[318] = (byte)51;
      data[319] = (byte)74;
      data[320] = (byte)-36;
      data[321] = (byte)42;
      data[322] = (byte)-112;
      data[323] = (byte)23;
      data[324] = (byte)59;
      data[325] = (byte)-14;
      data[326] = (byte)14;
      data[327] = (byte)-53;
      data[328] = (byte)115;
      data[329] = (byte)-30;
      data[330] = (byte)44;
      data[331] = (byte)35;
      data[332] = (byte)46;
      data[333] = (byte)68;
      data[334] = (byte)23;
      data[335] = (byte)-121;
      data[336] = (byte)-1;
      data[337] = (byte)98;
      data[338] = (byte)12;
      data[339] = (byte)70;
      data[340] = (byte)0;
      data[341] = (byte)-66;
      data[342] = (byte)-107;
      data[343] = (byte)68;
      data[344] = (byte)-16;
      data[345] = (byte)-81;
      data[346] = (byte)-114;
      data[347] = (byte)-73;
      data[348] = (byte)63;
      data[349] = (byte)-60;
      data[350] = (byte)-61;
      data[351] = (byte)35;
      data[352] = (byte)-119;
      data[353] = (byte)100;
      data[354] = (byte)25;
      data[355] = (byte)89;
      data[356] = (byte)-76;
      data[357] = (byte)-4;
      data[358] = (byte)-19;
      data[359] = (byte)30;
      data[360] = (byte)-32;
      data[361] = (byte)118;
      data[362] = (byte)96;
      data[363] = (byte)-118;
      data[364] = (byte)22;
      data[365] = (byte)70;
      data[366] = (byte)-71;
      data[367] = (byte)-118;
      data[368] = (byte)64;
      data[369] = (byte)87;
      data[370] = (byte)5;
      data[371] = (byte)-115;
      data[372] = (byte)-107;
      data[373] = (byte)34;
      data[374] = (byte)-117;
      data[375] = (byte)-107;
      data[376] = (byte)-73;
      data[377] = (byte)-75;
      data[378] = (byte)-9;
      data[379] = (byte)89;
      data[380] = (byte)46;
      data[381] = (byte)88;
      data[382] = (byte)90;
      data[383] = (byte)79;
      data[384] = (byte)-69;
      data[385] = (byte)105;
      data[386] = (byte)-18;
      data[387] = (byte)-83;
      data[388] = (byte)32;
      data[389] = (byte)36;
      data[390] = (byte)81;
      data[391] = (byte)33;
      data[392] = (byte)-122;
      data[393] = (byte)48;
      data[394] = (byte)-81;
      data[395] = (byte)-44;
      data[396] = (byte)53;
      data[397] = (byte)106;
      data[398] = (byte)-115;
      data[399] = (byte)-38;
      data[400] = (byte)-89;
      data[401] = (byte)-17;
      data[402] = (byte)-68;
      data[403] = (byte)-41;
      data[404] = (byte)-27;
      data[405] = (byte)-103;
      data[406] = (byte)-128;
      data[407] = (byte)27;
      data[408] = (byte)-84;
      data[409] = (byte)15;
      data[410] = (byte)-120;
      data[411] = (byte)-16;
      data[412] = (byte)-123;
      data[413] = (byte)-8;
      data[414] = (byte)-29;
      data[415] = (byte)-49;
      data[416] = (byte)-7;
      data[417] = (byte)-70;
      data[418] = (byte)-10;
      data[419] = (byte)73;
      data[420] = (byte)14;
      data[421] = (byte)-50;
      data[422] = (byte)-114;
      data[423] = (byte)-75;
      data[424] = (byte)24;
      data[425] = (byte)61;
      data[426] = (byte)-63;
      data[427] = (byte)102;
      data[428] = (byte)54;
      data[429] = (byte)-120;
      data[430] = (byte)15;
      data[431] = (byte)-103;
      data[432] = (byte)10;
      data[433] = (byte)-8;
      data[434] = (byte)-51;
      data[435] = (byte)101;
      data[436] = (byte)-114;
      data[437] = (byte)-58;
      data[438] = (byte)40;
      data[439] = (byte)87;
      data[440] = (byte)-94;
      data[441] = (byte)13;
      data[442] = (byte)48;
      data[443] = (byte)94;
      data[444] = (byte)-127;
      data[445] = (byte)-127;
      data[446] = (byte)119;
      data[447] = (byte)-53;
      data[448] = (byte)-9;
      data[449] = (byte)-118;
      data[450] = (byte)-124;
      data[451] = (byte)-90;
      data[452] = (byte)-3;
      data[453] = (byte)85;
      data[454] = (byte)86;
      data[455] = (byte)-53;
      data[456] = (byte)-70;
      data[457] = (byte)-87;
      data[458] = (byte)22;
      data[459] = (byte)109;
      data[460] = (byte)-42;
      data[461] = (byte)96;
      data[462] = (byte)-27;
      data[463] = (byte)-79;
      data[464] = (byte)-41;
      data[465] = (byte)88;
      data[466] = (byte)58;
      data[467] = (byte)-7;
      data[468] = (byte)-12;
      data[469] = (byte)22;
      data[470] = (byte)-22;
      data[471] = (byte)9;
      data[472] = (byte)-125;
      data[473] = (byte)-24;
      data[474] = (byte)38;
      data[475] = (byte)12;
      data[476] = (byte)-19;
      data[477] = (byte)14;
      data[478] = (byte)-95;
      data[479] = (byte)-48;
      data[480] = (byte)-70;
      data[481] = (byte)-9;
      data[482] = (byte)59;
      data[483] = (byte)-50;
      data[484] = (byte)6;
      data[485] = (byte)105;
      data[486] = (byte)-12;
      data[487] = (byte)-66;
      data[488] = (byte)-10;
      data[489] = (byte)-84;
      data[490] = (byte)-116;
      data[491] = (byte)43;
      data[492] = (byte)31;
      data[493] = (byte)-98;
      data[494] = (byte)-94;
      data[495] = (byte)-101;
      data[496] = (byte)58;
      data[497] = (byte)84;
      data[498] = (byte)119;
      data[499] = (byte)21;
      data[500] = (byte)-10;
      data[501] = (byte)4;
      data[502] = (byte)7;
      data[503] = (byte)35;
      data[504] = (byte)48;
      data[505] = (byte)104;
      data[506] = (byte)32;
      data[507] = (byte)-39;
      data[508] = (byte)-68;
      data[509] = (byte)102;
      data[510] = (byte)-38;
      data[511] = (byte)72;
      data[512] = (byte)20;
      data[513] = (byte)21;
      data[514] = (byte)-54;
      data[515] = (byte)38;
      data[516] = (byte)-59;
      data[517] = (byte)-59;
      data[518] = (byte)-55;
      data[519] = (byte)8;
      data[520] = (byte)86;
      data[521] = (byte)-68;
      data[522] = (byte)-49;
      data[523] = (byte)-97;
      data[524] = (byte)56;
      data[525] = (byte)-6;
      data[526] = (byte)-4;
      data[527] = (byte)28;
      data[528] = (byte)-76;
      data[529] = (byte)-10;
      data[530] = (byte)103;
      data[531] = (byte)-31;
      data[532] = (byte)62;
      data[533] = (byte)-28;
      data[534] = (byte)-31;
      data[535] = (byte)-86;
      data[536] = (byte)26;
      data[537] = (byte)-9;
      data[538] = (byte)-22;
      data[539] = (byte)66;
      data[540] = (byte)20;
      data[541] = (byte)48;
      data[542] = (byte)107;
      data[543] = (byte)-16;
      data[544] = (byte)-47;
      data[545] = (byte)6;
      data[546] = (byte)125;
      data[547] = (byte)-2;
      data[548] = (byte)-78;
      data[549] = (byte)-28;
      data[550] = (byte)82;
      data[551] = (byte)-48;
      data[552] = (byte)-62;
      data[553] = (byte)60;
      data[554] = (byte)29;
      data[555] = (byte)108;
      data[556] = (byte)7;
      data[557] = (byte)-62;
      data[558] = (byte)69;
      data[559] = (byte)105;
      data[560] = (byte)106;
      data[561] = (byte)40;
      data[562] = (byte)67;
      data[563] = (byte)28;
      data[564] = (byte)35;
      data[565] = (byte)-20;
      data[566] = (byte)73;
      data[567] = (byte)6;
      data[568] = (byte)76;
      data[569] = (byte)-92;
      data[570] = (byte)110;
      data[571] = (byte)-98;
      data[572] = (byte)120;
      data[573] = (byte)100;
      data[574] = (byte)-27;
   }

}
