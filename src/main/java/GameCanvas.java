import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;


/**
 * All but a few fields are static, so every instance of this canvas reads and writes the same game
 * state. Only the non-static private fields belong to one instance.
 *
 * Canvas that also runs as a Runnable. Units and items are stored in parallel static arrays
 * indexed by unit or item number, so every per-unit array must cover entityCount and every
 * per-item array must cover itemCount. Slot 0 is the player: it is driven by updatePlayer,
 * distances are measured from it, and when its health runs out the game-over scene starts.
 * Larger Y is higher: a box reaches Y + top upward and Y - bottom downward.
 *
 * The step, snapshot and render routines all read and write these fields directly, so the order
 * of calls between them matters. releaseLevelData and releaseAllData drop the references so the
 * collector can reclaim them.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static BPGameMIDlet midlet;
	/**
	 * A single shared Random. Every caller draws from one sequence, so an extra draw anywhere
	 * shifts the values every later caller gets.
	 */
	public static final Random random;
	/**
	 * The screen size defaults are set first in the static block, which depends on them being in
	 * place when it computes the derived values.
	 */
	// ── Display ───────────────────────────────────────────────────────────────
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Camera values are in fixed point with 10 fractional bits, built by shifting left by 10. With
	 * the default 176 wide, this is 176 << 10 = 180224.
	 */
	public static int screenWidthFixed;
	public static int screenHeightFixed;
	/**
	 * These blank finals get no value here. Java requires each to be assigned exactly once in the
	 * static block, so they are fixed at class load and never follow later changes to the screen
	 * size.
	 */
	public static final int cameraOffsetLeft;
	public static final int cameraOffsetRight;
	public static final int cameraLeadAltEven;
	public static final int cameraLeadAltOdd;
	// ── Player / game state ───────────────────────────────────────────────────
	public static int pendingKey;
	public static int releasedKey;
	// stops the animation counter while set
	public static boolean paused;
	/**
	 * Mode and state codes are bytes, so every code must lie in -128..127. Storing 128 would wrap
	 * to -128.
	 */
	public static byte companionChoice;
	public static byte duelOutcome;
	public static byte rescueOutcome;
	public static byte bossChoice;
	public static int transitionTick;
	public static int transitionLength;
	public static int loadStep;
	public static int levelId;
	// number of loading steps
	public static int loadStepCount;
	public static Image healthBarImage;
	public static boolean arenaMode;
	public static int arenaRound;
	public static byte arenaStage;
	public static int arenaTickLimit;
	public static int arenaTicks;
	public static int arenaKills;
	public static int killTarget;
	public static int spawnInterval;
	/** The player's health, carried from one arena stage to the next. */
	public static short carriedHealth;
	public static int arenaScore;
	public static int[] scoreSteps;
	public static byte arenaResult;
	/**Number of elements contained by the arrays*/
	public static byte entryCount;
	/** Names of the best players */
	public static StringBuffer[] nameBuffers;
	public static int[] topScores;
	public static int newScoreSlot;
	/** defines whether information is being shown on the screen */
	public static boolean cutsceneActive;
	public static byte healthBarStyle;
	public static short[] bgParams;
	public static int loadedLevel;
	public static Image background;
	public static int backdropColumns;
	public static int frameTick;
	public static int cameraMinStepX;
	public static int cameraMinStepY;
	public static int cameraStepX;
	public static int cameraStepY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int boundX;
	public static int spriteCount;
	public static Sprite[] sprites;
	public static byte[] spriteLevels;
	public static byte backdropLevel;
	public static byte[] layerSprites;
	public static int gameState;
	public static int currentScene;
	public static int sceneStep;
	// ── Level geometry ────────────────────────────────────────────────────────
	public static int chunkWidth;
	public static int chunkHeight;
	public static int viewX;
	public static int viewY;
	public static int viewPixelX;
	public static int viewPixelY;
	public static short[] groundSeqs;
	/**
	 * Map position and size are shorts, so no map coordinate or dimension can exceed 32767.
	 */
	public static short groundSpacing;
	/** Height of the ground */
	public static short groundHeight;
	public static short cellWidthPx;
	public static short cellHeightPx;
	public static int cellWidthFixed;
	public static int cellHeightFixed;
	public static byte mapChunksX;
	public static byte mapRows;
	/**
	 * Each entry is a chunk number plus one. Zero means no chunk, and such cells read as empty.
	 */
	public static byte[][] chunkIndex;
	// ── Map chunks ────────────────────────────────────────────────────────────
	public static byte chunkCount;
	public static byte[] chunkMapX;
	public static byte[] chunkMapY;
	/**
	 * Indexed as [chunk][column in chunk][sub-row], with four sub-rows per cell row. That makes 4 *
	 * chunkHeight sub-rows per chunk column.
	 */
	public static boolean[][][] solidCells;
	public static byte[][][][] chunkTiles;
	public static byte[][][][] tileShift;
	public static byte[][][] anchorIds;
	public static byte[][][] anchorX;
	public static byte[][][] anchorY;
	public static short[][][] anchorOffsetX;
	public static short[][][] anchorOffsetY;
	public static int entityCount;
	public static byte[] entityType;
	public static boolean[] entityActive;
	public static boolean[] animPlaying;
	public static boolean[] doorOpen;
	/**
	 * Bit 0 of a unitState picks the side. Paired states such as 0/1, 6/7, 30/31 and 40/41 differ
	 * only in that bit, and the code keeps it across changes with (state & 1).
	 */
	public static byte[] unitState;
	public static byte[] actionIndex;
	/**
	 * Unit arrays are entityCount long, and slot 0 is the player.
	 * Positions carry 10 fractional bits, so >>10 gives pixels. 5120 is 5 pixels.
	 */
	public static int[] unitX;
	public static int[] unitY;
	public static int[] entityVelX;
	public static int[] entityVelY;
	public static short[] unitHealth;
	public static byte[] unitCommand;
	public static byte[] unitSeq;
	public static byte[] unitFrame;
	public static short[] cooldown;
	public static boolean[] unitStunned;
	public static byte[] unitVariantA;
	public static byte[] unitVariantB;
	public static int typeCount;
	public static int[] spriteOfType;
	public static int[] steelResist = null;
	public static int[] silverResist = null;
	public static int[] fireResist = null;
	public static byte[][] stateSeq;
	public static byte[][] actionSeq;
	public static byte[][] actionFollowSeq;
	public static boolean[][] actionAnimMoves = null;
	public static int[][] actionDamage;
	public static int[][] attackFront;
	public static int[][] attackBack = null;
	public static int[][] attackTop;
	public static int[][] attackBottom = null;
	public static int[][] actionCooldown = null;
	public static int[] maxHealth;
	public static int[] walkSpeed;
	public static int[] wobbleY = null;
	public static int[] airSpeedX;
	public static int[] airSpeedY;
	public static boolean[] hasGravity = null;
	// Per entity type: extent above, below, to the left and to the right of the unit's position
	public static int[] boxTop;
	public static int[] boxBottom;
	public static int[] boxLeft;
	public static int[] boxRight;
	public static int itemCount;
	public static byte[] itemType;
	public static int[] itemX;
	public static int[] itemY;
	public static int[] itemVelX;
	public static int[] itemVelY;
	public static int[] itemLife;
	public static byte[] itemSeq;
	public static byte[] itemFrame;
	public static boolean[] itemFalling;
	public static boolean[] itemSolid;
	public static byte[] itemStage;
	public static int[] itemFallDelay;
	public static int itemTypeCount;
	public static int[] itemTypeSprite;
	public static byte[][] itemSeqTable;
	public static int[] itemStartLife = null;
	public static int effectSlotCount;
	/**
	 * Effect slots, effectSlotCount long: effectSlotType holds the type or -1 when free. The same
	 * index in effectSlotX and effectSlotY holds the position, in effectSlotFrame the frame and in
	 * effectSlotTimer the delay.
	 */
	public static byte[] effectSlotType;
	public static int[] effectSlotX;
	public static int[] effectSlotY;
	public static byte[] effectSlotFrame;
	public static int[] effectSlotTimer;
	public static int effectKindCount;
	public static byte[] effectSprite;
	public static byte[] effectSeq;
	public static boolean[] effectLoops = null;
	public static boolean[] effectAutoRemove = null;
	public static boolean[] effectBehind = null;
	public static byte[][] cellCodes;
	public static byte[][] channelVolumes = null;
	public static byte[][] cellOffsetX;
	public static byte[][] cellOffsetY;
	public static byte[][] cellVisits;
	public static boolean[] codeRepeats;
	public static short[][][] cellParams;
	public static byte[][] areaType;
	public static byte[][] areaFlags = null;
	public static byte[][] areaX;
	public static byte[][] areaY;
	/**
	 * Scratch grid indexed [column][row * 4 + sub-row] around the unit being moved. It must be at
	 * least as large as the window built in applyUnitStep.
	 */
	public static boolean[][] cellOccupancy;
	public static byte singleLevel;
	public static boolean hintsOn;
	public static byte highestStep;
	public static byte savedStep;
	public static byte[] snapSkill;
	public static byte[] snapSword;
	public static byte[][] snapIngredients;
	public static byte[][] snapSkillLevels;
	public static byte[] snapCompanionChoice;
	public static byte[] snapDuelOutcome;
	public static byte[] snapRescueOutcome;
	public static byte cursorX;
	public static byte[] potionChoices;
	/**
	 * Area and clip edges are shorts, limited to -32768..32767. Keep them within that range before
	 * storing them here.
	 */
	public static short damagePercent;
	public static short speedPercent;
	public static short damageTakenPercent;
	public static short potionDamageBonus;
	public static short potionSpeedBonus;
	public static short potionDamageTakenBonus;
	public static short storyDamageTakenBonus;
	public static short storyDamageBonus;
	public static byte[] ingredientsFound;
	public static byte[] carriedIngredients;
	public static byte hudIcon;
	public static boolean continueReady;
	/**
	 * createGradientImages fills this with a 79x3 red gradient bar; blueBarImage gets the same layout in
	 * blue.
	 */
	public static Image redBarImage = null;
	public static Image blueBarImage = null;
	public static final int barY;
	public static final int barWidth;
	public static boolean alarm;
	public static int alarmTimer;
	public static byte[][] actionTable;
	public static byte ingredientA;
	public static byte ingredientB;
	public static byte ingredientC;
	public static byte ingredientBitA;
	public static byte ingredientBitB;
	public static byte ingredientBitC;
	public static byte potionDamage;
	public static byte potionSpeed;
	public static byte potionDamageTaken;
	public static byte skillPush;
	public static byte skillStun;
	public static byte skillFire;
	public static byte skillShield;
	public static byte selectedSkill;
	public static byte[] skillLevels;
	public static byte cursorIndex;
	public static byte swordType;
	public static short energyMax;
	public static short energy;
	public static short energyRegen;
	public static short jumpCost;
	public static short blockCost;
	public static short[][] skillCost;
	public static short[] stunTicks;
	public static short[] shieldTicks;
	public static short[][] skillActions;
	public static boolean energyFlash;
	public static int stepTimer;
	public static byte pictureSprite;
	public static byte pictureSeq;
	public static byte pictureFrame;
	public static boolean levelStartPending;
	public static boolean[] abilityUsed;
	public static short[] textBoxX = null;
	public static short[] textBoxY = null;
	public static short[] textBoxWidth = null;
	public static short[] textBoxHeight;
	public static short[] textWrapWidth = null;
	public static short[] textViewHeight;
	public static short[] textOffsetX = null;
	public static short[] textOffsetY;
	public static boolean dialogOpen;
	public static short sequenceId;
	public static short textStep;
	public static short selectedOption;
	public static short textScroll;
	public static short scrollStep;
	public static short[][][] textSequences;
	public static int targetIndex;
	public static int stepBase;
	public static int stepCountdown;
	public static int stepDirection;
	public static int promptedKey;
	public static int messageId;
	public static int lockedCameraY;
	public static boolean awaitingKey;
	public static byte sceneLevelEnd;
	public static byte sceneMessage;
	public static byte sceneDeath;
	public static byte sceneFallDeath;
	public static byte sceneRisingWater;
	public static byte sceneBossFight;
	public static byte sceneClimb;
	public static byte sceneDuel;
	public static byte sceneRescue;
	/**
	 * Only the reference is final. Because the field is public, any class can still overwrite the
	 * table's entries.
	 * The table holds sine values scaled by 10000, at half-degree steps, for the first quadrant
	 * only. There are 181 entries: index 0 is 0 and index 180 is 10000. For example, index 30 (15
	 * degrees) is 2588 and index 60 (30 degrees) is 4999. An angle outside 0 to 90 degrees has to
	 * be mapped into indexes 0 to 180 before lookup, and any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] sinTable;
	/**
	 * Stays 0 until createGradientImages sets it to 5. drawBackground divides by it, so drawing before
	 * createGradientImages throws ArithmeticException.
	 */
	public static int columnCount;
	public static Image backgroundImage;
	/**
	 * There are twenty slots, all null until something stores into them.
	 */
	private static String[] stringTable;
	/**
	 * The 575-byte array is filled one byte at a time at the end of the static block. Its length
	 * and the assignment list must stay in step.
	 */
	// Encrypted resource: 20 four-byte values followed by the splash image from offset 80.
	private static byte[] data;
	/**
	 * Starts at 0 for each new instance. The explicit value matches the Java default.
	 */
	private int errorCode = 0;
	private int frameDelayMs;
	private long durationMs;
	/**
	 * Shared by all instances, unlike frameDelayMs and durationMs, which each instance keeps for
	 * itself.
	 */
	private static long keyOffset;
	private static MIDlet mainMidlet;
	private Image cachedImage;
	/**
	 * Each new instance starts at speed level 2. A byte also caps the level at 127.
	 */
	private byte cacheMode = 2;
	/**
	 * Every instance allocates its own fixed 256-byte buffer, so valid indices are 0..255. The
	 * reference cannot be replaced, but its contents can change.
	 */
	private final byte[] sbox = new byte[256];
	private int rc4I;
	private int rc4J;
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	private long byteCount;
	private int bufferLength;
	private byte[] buffer;
	private int[] scratchColumns;
	/**
	 * This read position into data starts at the first byte.
	 */
	private static int dataPos;
	/**
	 * Each salt is a long but is given an int literal, so it widens with its sign. For example,
	 * -1353058684 stays -1353058684 as a long, with the upper 32 bits all set. These fields are
	 * not final, so any code in this class can reassign them.
	 */
	private static int checkIdA = -1927998926 ;
	// Expected values of the integrity checks on the lookup strings
	private static long checkA = -1353058684;
	private static int betaKey = 2041162680;
	private static long betaSalt = 1393395799;
	private static int checkB = -996259813;
	private static long checksumA = -336003919;
	private static int deltaKey = 300822433;
	private static long checkToken7 = 1760009450;
	private static int keyMaskI = -1353058684;
	private static long epsilonSalt = -93731927;
	private static int checkToken10 = -93731927;
	/**
	 * wrapTexts compares this against a hash of stringTable[11] minus keyOffset. If they
	 * differ, wrapTexts returns at once.
	 */
	private static long checkIdC = 466586879;
	private static int etaKey = -1480140048;
	private static long etaSalt = 466668252;
	private static int checksum = -1484669029;
	private static long checkToken15 = 1333439271;
	private static int iotaKey = 1610905478;
	private static long integrityKey = -1881737438;
	private static int expectedHash18 = 520471573;
	private static long kappaSalt = 888287434;
	private final static int SCREEN_WIDTH = 176;
	private final static int SCREEN_HEIGHT = 208;

   static {
      random = new Random();
      screenWidth = SCREEN_WIDTH;
      screenHeight = SCREEN_HEIGHT;
      stringTable = new String[20];
      data = new byte[575];
      dataPos = 0;
      // This must run after the screen size fields are set and before every value derived from
      // screenWidthFixed or screenHeightFixed below. Reordering the block would compute those values from
      // 0.
      screenWidthFixed = screenWidth << 10;
      // With the default height 208, this is 208 << 10 = 212992.
      screenHeightFixed = screenHeight << 10;
      // Multiplying before dividing keeps precision. Integer division truncates toward zero:
      // -180224 * 2 / 3 = -360448 / 3 = -120149.
      cameraOffsetLeft = -screenWidthFixed * 2 / 3;
      // -180224 / 3 truncates to -60074.
      cameraOffsetRight = -screenWidthFixed / 3;
      // The shift is applied before negating, so the result is -(180224 >> 1) = -90112. Shifting
      // the negative value instead would give the same result here only because 180224 is even.
      cameraLeadAltEven = -(screenWidthFixed >> 1);
      // This gets the same value as cameraLeadAltEven, -90112. Changing one does not change the other.
      cameraLeadAltOdd = -(screenWidthFixed >> 1);
      pendingKey = 0;
      releasedKey = 0;
      paused = false;
      companionChoice = 0;
      duelOutcome = 0;
      rescueOutcome = 0;
      bossChoice = 0;
      transitionTick = 0;
      transitionLength = 3;
      loadStep = 0;
      levelId = 0;
      loadStepCount = 13;
      arenaMode = false;
      arenaRound = 0;
      arenaStage = 0;
      arenaTickLimit = 0;
      arenaTicks = 0;
      arenaKills = 0;
      killTarget = 0;
      spawnInterval = 0;
      carriedHealth = 0;
      arenaScore = 0;
      // The score steps must stay in ascending order: 10, 25, 50, 100. Any code indexing them must
      // stay within 0 to 3.
      scoreSteps = new int[]{10, 25, 50, 100};
      arenaResult = 0;
      entryCount = 6;
      newScoreSlot = 0;
      cutsceneActive = false;
      healthBarStyle = 0;
      // One tenth of the fixed-point width: 180224 / 10 = 18022. This is computed once from the
      // default width.
      cameraMinStepX = screenWidthFixed / 10;
      // One tenth of the fixed-point height: 212992 / 10 = 21299.
      cameraMinStepY = screenHeightFixed / 10;
      // These copy the starting values just computed, so they must come after cameraMinStepX and
      // cameraMinStepY. cameraStepX starts at 18022 and cameraStepY at 21299.
      cameraStepX = cameraMinStepX;
      cameraStepY = cameraMinStepY;
      // The value -1 lies outside any 0-based index or state number. The same starting value is
      // used for highestStep, savedStep, hudIcon and targetIndex.
      gameState = -1;
      groundSeqs = new short[4];
      // The grid is 20 by 100, and every cell starts false. The first index runs from 0 to 19 and
      // the second from 0 to 99.
      cellOccupancy = new boolean[20][100];
      singleLevel = 0;
      hintsOn = true;
      highestStep = -1;
      savedStep = -1;
      // These seven arrays run in parallel, twelve entries each. The same index refers to the same
      // slot in each, so a change to the count must be made in all of them, including the two 2D
      // arrays below.
      snapSkill = new byte[12];
      snapSword = new byte[12];
      // Each of the 12 rows has 3 entries here, while snapSkillLevels has 4 per row. The inner index
      // ranges differ between the two.
      snapIngredients = new byte[12][3];
      snapSkillLevels = new byte[12][4];
      snapCompanionChoice = new byte[12];
      snapDuelOutcome = new byte[12];
      snapRescueOutcome = new byte[12];
      // All three start at 100, not 0.
      damagePercent = 100;
      speedPercent = 100;
      damageTakenPercent = 100;
      potionDamageBonus = 0;
      potionSpeedBonus = 0;
      potionDamageTakenBonus = 0;
      storyDamageTakenBonus = 0;
      storyDamageBonus = 0;
      // These two three-entry arrays go with the index constants ingredientA, ingredientB and ingredientC,
      // which are set to 0, 1 and 2 below. Any other index value would fall outside them.
      ingredientsFound = new byte[3];
      carriedIngredients = new byte[3];
      hudIcon = -1;
      continueReady = true;
      // This is computed once at class load from the default height: 208 - 40 = 168.
      barY = screenHeight - 40;
      // This is computed once from the default width: 176 - 60 = 116. A later change to
      // screenWidth leaves it unchanged.
      barWidth = screenWidth - 60;
      alarm = false;
      alarmTimer = 0;
      ingredientA = 0;
      ingredientB = 1;
      ingredientC = 2;
      // The values 1, 2 and 4 are distinct single bits, so they can be combined with OR without
      // colliding. A new value kept in the same style would need to be 8.
      ingredientBitA = 1;
      ingredientBitB = 2;
      ingredientBitC = 4;
      potionDamage = 5;
      potionSpeed = 3;
      potionDamageTaken = 6;
      skillPush = 0;
      // The three direction values, 1, 2 and 3, are distinct and non-zero, so 0 stays free to mean
      // that none is set. These are not final, so a write anywhere changes them for every reader.
      skillStun = 1;
      skillFire = 2;
      skillShield = 3;
      // This holds four entries, one per index 0 to 3, each starting at 0.
      skillLevels = new byte[4];
      swordType = 0;
      // skillCost and skillActions both have 4 rows, matching abilityUsed's length of 4 below. The
      // 5-entry arrays stunTicks and shieldTicks match skillCost's inner length.
      skillCost = new short[4][5];
      stunTicks = new short[5];
      shieldTicks = new short[5];
      skillActions = new short[4][10];
      energyFlash = false;
      stepTimer = 0;
      // pictureSprite starts at 12, while the other hitbox edges start at 0 and levelStartPending starts
      // false.
      pictureSprite = 12;
      pictureSeq = 0;
      pictureFrame = 0;
      levelStartPending = false;
      abilityUsed = new boolean[4];
      dialogOpen = false;
      // scrollStep is a short set to 3.
      scrollStep = 3;
      targetIndex = -1;
      stepBase = 0;
      stepCountdown = 0;
      stepDirection = 0;
      promptedKey = 0;
      messageId = 0;
      lockedCameraY = 0;
      awaitingKey = false;
      // These byte values are fixed starting numbers, not final constants. Code comparing against
      // them sees any later write.
      sceneLevelEnd = 6;
      sceneMessage = 8;
      sceneDeath = 28;
      sceneFallDeath = 29;
      sceneRisingWater = 30;
      sceneBossFight = 31;
      sceneClimb = 32;
      sceneDuel = 34;
      sceneRescue = 35;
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


    // ═══════════════════════════════════════════════════════════════════════════
    //  GameCanvas — constructor
    // ═══════════════════════════════════════════════════════════════════════════

    public GameCanvas(BPGameMIDlet midlet) {
        // Assigns the static field, so the last canvas constructed replaces the MIDlet seen by
        // every static method.
        this.midlet = midlet;
        setGameState(-1);
        currentScene       = 0;
        // Same as -1; it matches none of the values tested elsewhere (8, 0x66, or 6 to 8 via
        // division by 3).
        loadedLevel = 0xFFFFFFFF;
        initHighScores();
    }

    /**
     * Creates the name entries with their default name and clears the counters.
     */
    public static void initHighScores() {
        // entryCount sizes both arrays. If it is still 0, both arrays are empty and later lookups
        // by entry index will fail.
        nameBuffers = new StringBuffer[entryCount];
        for (int i = 0; i < entryCount; i++) {
            nameBuffers[i] = new StringBuffer("GERALT");
        }
        topScores = new int[entryCount];
        newScoreSlot = 0;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Resource loading
    // ═══════════════════════════════════════════════════════════════════════════

    public static final short[] loadShortArray(MIDlet midlet, String fileName) {
        InputStream       is  = null;
        DataInputStream   dis = null;
        short[]           result = null;
        try {
            is  = openResource(midlet.getClass(), fileName);
            dis = new DataInputStream(is);
            int count = dis.readShort();
            result = new short[count];
            for (int i = 0; i < count; i++) {
                result[i] = dis.readShort();
            }
            dis.close();
            dis = null;
            is  = null;
        } catch (Exception e) {
            System.out.println("loadParameters Exception: Błąd pliku o nazwie: " + " " + fileName);
            result = null;
            // The streams are only non-null here when the read failed part way; on success both
            // were closed and cleared above.
            if (is  != null) { try { is.close();  } catch (Exception ex) {} }
            if (dis != null) { try { dis.close(); } catch (Exception ex) {} }
        }
        return result;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Game logic
    // ═══════════════════════════════════════════════════════════════════════════

    private static void updateEnemies() {
        // Entity 0 is the player and is skipped; all range tests are relative to its position.
        for (int i = 1; i < entityCount; i++) {
            if (unitStunned[i]) {
            } else {
                int dx = unitX[i] - unitX[0];
                int dy = unitY[i] - unitY[0];
                // In levels other than 1, 5 and 100+, enemies beyond 1.5 * (slack >> 1) * 2 from
                // the player are frozen. With screenWidthFixed = 80 the limit is 3 * 40 = 120 pixels
                // either side.
                if (levelId != 1 && levelId != 5 && levelId < 100
                        && (dx >= 3 * (screenWidthFixed >> 1) || dx <= -3 * (screenWidthFixed >> 1)
                            || dy <= -3 * (screenHeightFixed >> 1) || dy >= 3 * (screenHeightFixed >> 1))) {
                    // -100 marks an out-of-range unit. Counting down and reactivation below both
                    // key on this exact value.
                    cooldown[i] = -100;
                    // Out-of-range dead units are parked far off the map in state 6, except when
                    // loadedLevel is 8.
                    if (unitHealth[i] <= 0 && loadedLevel != 8) {
                        unitX[i] = -20 * screenWidthFixed;
                        unitY[i] = -20 * screenHeightFixed;
                        unitState[i] = 6;
                    }
                } else {
                    // Reactivation uses a tighter vertical band than the freeze test: from
                    // -cellHeightFixed/4 up to cellHeightFixed below the player.
                    if (cooldown[i] == -100
                            && dy > -(cellHeightFixed >> 2) && dy < cellHeightFixed
                            && dx < 3 * (screenWidthFixed >> 1) && dx > -3 * (screenWidthFixed >> 1)) {
                        cooldown[i] = 0;
                        triggerAlarm(i);
                    }
                    // Types 9 and 11 never move here.
                    if (entityType[i] == 9 || entityType[i] == 11) {
                    } else if (animPlaying[i]) {
                        advanceUnitAnim(i);
                        // The first operand is always false in this branch, so only the health
                        // test decides the flag.
                        moveUnit(i, !animPlaying[i] || unitHealth[i] <= 0);
                    } else {
                        moveUnit(i, true);
                    }
                }
                // Levels 1, 5 and 100+ still update far units this turn, but mark them -100
                // afterwards. They then reactivate through the band test on a later turn.
                if ((levelId == 1 || levelId == 5 || levelId >= 100)
                        && (dx >= 3 * (screenWidthFixed >> 1) || dx <= -3 * (screenWidthFixed >> 1)
                            || dy <= -3 * (screenHeightFixed >> 1) || dy >= 3 * (screenHeightFixed >> 1))) {
                    cooldown[i] = -100;
                }
            }
            // Counts active cooldowns down to 0 without going negative. The -100 marker is left
            // untouched.
            if (cooldown[i] != -100) {
                cooldown[i] = cooldown[i] <= 1 ? 0 : (short)(cooldown[i] - 1);
            }
            if (cooldown[i] == 0) {
                // A dead unit is revived once its cooldown reaches 0.
                unitStunned[i] = false;
            }
        }
    }

    private static void updateItems() {
        for (int i = 0; i < itemCount; i++) {
            if (itemLife[i] > 0) {
                if (startItemFall(i)) moveItem(i, itemFalling[i]);
            }
            // Clamped at 0 so repeated ticks never go negative.
            itemFallDelay[i] = itemFallDelay[i] <= 0 ? 0 : itemFallDelay[i] - 1;
        }
    }

    private static void updateAnimations() {
        for (int i = 0; i < entityCount; i++) {
            if (animPlaying[i] || unitStunned[i]) {
            } else if (unitSeq[i] == stateSeq[entityType[i]][unitState[i]]) {
                unitFrame[i] = advanceFrame(sprites[spriteOfType[entityType[i]]], unitSeq[i], unitFrame[i], 0);
            } else {
                unitFrame[i]  = 0;
                unitSeq[i] = stateSeq[entityType[i]][unitState[i]];
            }
        }
        for (int i = 0; i < itemCount; i++) {
            if (itemSeq[i] == itemSeqTable[itemType[i]][itemStage[i]]) {
                itemFrame[i] = advanceFrame(sprites[itemTypeSprite[itemType[i]]], itemSeq[i], itemFrame[i], 0);
            } else {
                itemFrame[i] = 0;
                itemSeq[i] = itemSeqTable[itemType[i]][itemStage[i]];
            }
        }
        // While the player's cooldown runs, effect 12 follows the player, offset for states 20 and
        // 21, and not shown in states 34 and 35.
        if (cooldown[0] > 0) {
            if (unitState[0] == 20) {
                moveEffect((byte) 12, unitX[0] + boxRight[entityType[0]], unitY[0] - boxTop[entityType[0]]);
            } else if (unitState[0] == 21) {
                moveEffect((byte) 12, unitX[0] - boxLeft[entityType[0]], unitY[0] - boxTop[entityType[0]]);
            } else if (unitState[0] == 34 || unitState[0] == 35) {
            } else {
                moveEffect((byte) 12, unitX[0], unitY[0]);
            }
        }
        for (int i = 0; i < effectSlotCount; i++) {
            // -1 marks a free effect slot.
            if (effectSlotType[i] == -1) {
            } else {
                if (effectSlotTimer[i] > 0) effectSlotTimer[i]--;
                // -1 means freshly started: show frame 0 this tick and advance from the next.
                if (effectSlotFrame[i] == -1) {
                    effectSlotFrame[i] = 0;
                } else {
                    byte prev = effectSlotFrame[i];
                    effectSlotFrame[i] = advanceFrame(sprites[effectSprite[effectSlotType[i]]], effectSeq[effectSlotType[i]],
                            effectSlotFrame[i], effectLoops[effectSlotType[i]] ? 0 : 1);
                    if (effectAutoRemove[effectSlotType[i]] && (effectSlotTimer[i] == -1 || effectSlotTimer[i] == 0)
                            && (!effectLoops[effectSlotType[i]] || effectSlotFrame[i] == 0 || effectSlotTimer[i] <= 0)
                            && (effectLoops[effectSlotType[i]] || effectSlotFrame[i] == prev)) {
                        effectSlotType[i] = -1;
                    }
                }
            }
        }
    }

    private static void updateCamera() {
        if (gameState == 1) {
            if (updateSceneCamera()) ;
            else followPlayer();
        } else if (gameState == 7) {
            easeCameraToTarget();
        } else {
            followPlayer();
        }
    }

    private static void updateMenuState() {
        if (gameState == 0) {
            processPendingInput();
        } else if (gameState != 1);
        else {
            battle();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Main loop body
    // ═══════════════════════════════════════════════════════════════════════════

    public static void runTurn() {
        if (gameState == 0) {
            if (arenaMode) spawnTick();
            updateMenuState();
            updatePlayer();
            updateWorld();
            updateEnemies();
            updateItems();
            processUpdate();
            updateAnimations();
            updateCamera();
        } else if (gameState == 1) {
            runSceneTurn();
        } else if (gameState == 7) {
            // transitionTick counts turns in this state; when it reaches transitionLength,
            // setGameState(4) ends it.
            if (transitionTick == transitionLength) {
                setGameState(4);
            } else {
                // When paused is true the world is frozen and only the camera moves.
                if (!paused) {
                    updateWorld();
                    updateEnemies();
                    updateItems();
                    processUpdate();
                    updateAnimations();
                }
                updateCamera();
                transitionTick++;
            }
        } else if (gameState == 8) {
            if (transitionTick == transitionLength) {
                setGameState(0);
            } else {
                if (!paused) {
                    updateWorld();
                    updateEnemies();
                    updateItems();
                    processUpdate();
                    updateAnimations();
                }
                updateCamera();
            }
            // Unlike state 7, the count also advances on the turn that calls setGameState(0).
            transitionTick++;
        } else if (gameState == 5 || gameState == 2 || gameState == 10 || gameState == 11
                   || gameState == 3 || gameState == 4 || gameState == 6 || gameState == 12) {
            updateInput();
        } else if (gameState != 9);
        else {
            // State 9 loads the level over several turns, one loadLevelPart call per turn for
            // loadStep = 1 .. loadStepCount - 1.
            if (loadStep == 0) {
                loadStep = 1;
                pendingKey = 0;
            } else if (loadStep < loadStepCount) {
                pendingKey = 0;
                loadLevelPart(midlet, "plansza" + levelId + ".wmp", levelId, loadStep);
                loadStep++;
                transitionTick = 0;
                pendingKey = 0;
                releasedKey = 0;
            } else if (loadStep == loadStepCount) {
                // transitionTick was zeroed by the last load step, so the first turn here only sets it to
                // 1. pendingKey is zeroed every turn here, so only a change made between turns
                // can meet this test.
                if (transitionTick != 0 && (pendingKey == 0x12B || pendingKey == 0x35)) {
                    loadStep++;
                    pendingKey = 0;
                }
                transitionTick = 1;
                pendingKey = 0;
            } else if (loadStep == loadStepCount + 1) {
                setGameState(0x08);
                transitionTick = 0;
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Animation / asset loading
    // ═══════════════════════════════════════════════════════════════════════════

    private static boolean[] buildTileSet(int mode) {
        // Returns null if the string check fails. The null is then passed on to Sprite unchanged.
        if (checkB != hashString(stringTable[4]) - keyOffset) return null;
        // One flag per tile id, ids 0 to 767.
        boolean[] map = new boolean[768];
        if (mode == 0) {
            if (mode == 0) {
                // Tile 9 is forced on for loadedLevel 6, 7, 8 or 0x66.
                if (loadedLevel / 3 == 2 || loadedLevel == 0x66) {
                    map[9] = true;
                }
            }
            for (int i = 0; i < chunkCount; i++) {
                for (int j = 0; j < 3; j++) {
                    if (chunkTiles[j][i] != null) {
                        for (int x = 0; x < chunkWidth; x++) {
                            for (int y = 0; y < chunkHeight; y++) {
                                if (chunkTiles[j][i][x][y] != 0) {
                                    // Cell values are 1-based with 0 meaning empty, hence the -1.
                                    // Anchor ids below are used as is.
                                    map[chunkTiles[j][i][x][y] - 1] = true;
                                }
                            }
                        }
                    }
                    if (anchorIds[j][i] != null) {
                        for (int k = 0; k < anchorIds[j][i].length; k++) {
                            if (anchorIds[j][i][k] != 0) {
                                map[anchorIds[j][i][k]] = true;
                            }
                        }
                    }
                }
            }
        } else if (mode == 1) {
            // Mode 1 marks every tile. Any mode other than 0 or 1 marks none.
            for (int i = 0; i < map.length; i++) {
                map[i] = true;
            }
        }
        return map;
    }

    /**
     * Each call does one piece of the setup. Step 0 must run first, since the later steps store
     * into sprites.
     */
    private static void initAnimations(int step) {
        if (step == 0) {
            spriteCount = 13;
            sprites = new Sprite[spriteCount];
        } else if (step == 1) {
            sprites[6] = new Sprite(midlet, "e3.ani", "e3.bgs", null, true, screenWidth, screenHeight);
        } else if (step == 2) {
            sprites[8] = new Sprite(midlet, "e1.ani", "e1.bgs", buildTileSet(1), true, screenWidth, screenHeight);
        } else if (step == 3) {
            // Slot 11 is kept empty.
            sprites[11] = null;
        } else if (step == 4) {
            sprites[1] = new Sprite(midlet, "c0.ani", "c0.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            spriteLevels = new byte[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                // -100 marks an animation slot with no assigned id.
                spriteLevels[i] = -100;
            }
            backdropLevel = -1;
            layerSprites = new byte[8];
            layerSprites[0] = 2;
            layerSprites[1] = 3;
            // rest already 0 from new byte[]
        }
    }

    private static void loadAnimationFor(int id, int group) {
        // On a failed string check nothing is loaded, and the group 9 id is not stored either.
        if (checkA != hashString(stringTable[1]) - keyOffset) return;
        // Ids 0-2, 3-5, 6-8 and 9-11 share a branch. Java division truncates toward zero, so -2
        // and -1 also take the first branch, and 100 to 103 fall through to their own cases.
        if (id / 3 == 0) {
            if      (group == 2) sprites[0] = new Sprite(midlet, "b1.ani", "b4.bgs", buildTileSet(0), true, screenWidth, screenHeight);
            else if (group == 3) sprites[7] = new Sprite(midlet, "c3.ani", "c3.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 4) { if (id != 0) sprites[4] = new Sprite(midlet, "c2.ani", "c2.bgs", buildTileSet(1), true, screenWidth, screenHeight); }
            else if (group == 5) sprites[3] = new Sprite(midlet, "t1.ani", "t1.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 6) sprites[2] = new Sprite(midlet, "t0.ani", "t0.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 7) sprites[5] = new Sprite(midlet, "c1.ani", "c1.bgs", buildTileSet(1), true, screenWidth, screenHeight);
        } else if (id / 3 == 1) {
            if      (group == 2) sprites[0] = new Sprite(midlet, "b2.ani", "b2.bgs", buildTileSet(0), true, screenWidth, screenHeight);
            else if (group == 3) { if (id == 5) sprites[4] = new Sprite(midlet, "c4.ani", "c4.bgs", buildTileSet(1), true, screenWidth, screenHeight); }
            else if (group == 4) { if (id != 5) sprites[10] = new Sprite(midlet, "c7.ani", "c7.bgs", buildTileSet(1), true, screenWidth, screenHeight); }
            else if (group == 5) { if (id != 5) sprites[9] = new Sprite(midlet, "c6.ani", "c6.bgs", buildTileSet(1), true, screenWidth, screenHeight); }
            else if (group == 6) sprites[2] = new Sprite(midlet, "t0.ani", "t0.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 7) { if (id != 5) sprites[5] = new Sprite(midlet, "c5.ani", "c5.bgs", buildTileSet(1), true, screenWidth, screenHeight); }
        } else if (id / 3 == 2) {
            if      (group == 2) sprites[0] = new Sprite(midlet, "b3.ani", "b3.bgs", buildTileSet(0), true, screenWidth, screenHeight);
            else if (group == 4) sprites[7] = new Sprite(midlet, "c3.ani", "c3.bgs", null, true, screenWidth, screenHeight);
            else if (group == 5) sprites[3] = new Sprite(midlet, "t2.ani", "t2.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 6) sprites[9] = new Sprite(midlet, "c6.ani", "c6.bgs", buildTileSet(1), true, screenWidth, screenHeight);
        } else if (id / 3 == 3) {
            if      (group == 2) sprites[0] = new Sprite(midlet, "b4.ani", "b4.bgs", buildTileSet(0), true, screenWidth, screenHeight);
            else if (group == 4) sprites[3] = new Sprite(midlet, "t3.ani", "t3.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 5) { if (id == 0xB) sprites[4] = new Sprite(midlet, "c8.ani", "c8.bgs", null, true, screenWidth, screenHeight); }
            else if (group == 6) sprites[10] = new Sprite(midlet, "c7.ani", "c7.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 7) { if (id != 0xB) sprites[5] = new Sprite(midlet, "c5.ani", "c5.bgs", buildTileSet(1), true, screenWidth, screenHeight); }
        } else if (id == 0x64) {
            if      (group == 2) sprites[0] = new Sprite(midlet, "b1.ani", "b4.bgs", buildTileSet(0), true, screenWidth, screenHeight);
            else if (group == 3) sprites[3] = new Sprite(midlet, "t1.ani", "t1.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 4) sprites[2] = new Sprite(midlet, "t0.ani", "t0.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 6) sprites[5] = new Sprite(midlet, "c1.ani", "c1.bgs", buildTileSet(1), true, screenWidth, screenHeight);
        } else if (id == 0x65) {
            if      (group == 2) sprites[0] = new Sprite(midlet, "b2.ani", "b2.bgs", buildTileSet(0), true, screenWidth, screenHeight);
            else if (group == 3) sprites[2] = new Sprite(midlet, "t0.ani", "t0.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 5) sprites[5] = new Sprite(midlet, "c5.ani", "c5.bgs", buildTileSet(1), true, screenWidth, screenHeight);
        } else if (id == 0x66) {
            if      (group == 2) sprites[0] = new Sprite(midlet, "b3.ani", "b3.bgs", buildTileSet(0), true, screenWidth, screenHeight);
            else if (group == 4) sprites[7] = new Sprite(midlet, "c3.ani", "c3.bgs", null, true, screenWidth, screenHeight);
            else if (group == 5) sprites[3] = new Sprite(midlet, "t2.ani", "t2.bgs", buildTileSet(1), true, screenWidth, screenHeight);
        } else if (id == 0x67) {
            if      (group == 2) sprites[0] = new Sprite(midlet, "b4.ani", "b4.bgs", buildTileSet(0), true, screenWidth, screenHeight);
            else if (group == 4) sprites[3] = new Sprite(midlet, "t3.ani", "t3.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            else if (group == 7) sprites[10] = new Sprite(midlet, "c7.ani", "c7.bgs", buildTileSet(1), true, screenWidth, screenHeight);
        }
        // Needs spriteLevels from initAnimations(4); it runs for any id.
        if (group == 9) spriteLevels[0] = (byte) id;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Background gradient image
    // ═══════════════════════════════════════════════════════════════════════════

    private static void initBackground() {
        bgParams = loadShortArray(midlet, "bg");
        // Always 24. Palette index 0 is never set, so it stays 0 (alpha 0).
        int steps = Math.min(250, 24);
        int[] palette = new int[steps + 1];
        for (int i = 1; i <= steps; i++) {
            palette[i]  =  0xFF000000;
            // Only red varies, from 77 + 178 * 1 / 24 = 84 at index 1 up to 77 + 178 = 255 at
            // index 24. Green and blue are always 0.
            palette[i] |= ((77  + 178 * i / steps) & 0xFF) << 16 & 0x00FF0000;
            palette[i] |= ((  0 +   0 * i / steps) & 0xFF) <<  8 & 0x0000FF00;
            palette[i] |= (  0 +   0 * i / steps) & 0xFF;
        }
        byte[] pixels = new byte[24 * 3];
        for (int x = 0; x < 24; x++) {
            // x * 24 / 24 = x, so column x uses palette entry x + 1. The three rows are identical,
            // giving a horizontal 24x3 gradient.
            byte idx = (byte)(1 + x * steps / 24);
            pixels[x]      = idx;
            pixels[24 + x] = idx;
            pixels[48 + x] = idx;
        }
        healthBarImage = Sprite.createImage(24, 3, (byte) 0, pixels, palette);
    }


    private static void prepareBackdrop(int mode)
    {
        // A change of scenery
        if (mode / 3 == 1 || arenaMode || (backdropLevel == -1 || backdropLevel / 3 != mode / 3))
        {
            // Rebuilds for modes 3 to 5, in the arena, on the first call (backdropLevel -1), or
            // when mode / 3 differs from the last group.
            backdropLevel = (byte)mode;

            // The backdrop is 1/backdropColumns of the screen width, e.g. 240 / 5 = 48 pixels. Mode 5
            // uses 1/8 of the width and double the height.
            backdropColumns = 5;
            int bgWidth = screenWidth / backdropColumns;


            int bgHeight = screenHeight;
            // the backdrop's real size - MAX
            if(mode == 5)
            {
                backdropColumns = 8;
                bgWidth = screenWidth / backdropColumns;
                bgHeight = screenHeight * 2;
            }

            background = null;

            int i = 0;
            if (arenaMode)
            {
                // In the arena the mode names the bgParams entry directly, e.g. 102 uses entry
                // 2.
                i = mode - 100;
            }
            else
            {
                i = mode / 3;
            }

            // the background's color band
            i *= 12;
            // Mode 5 takes its colors from entry 4 (offset 48) but its other values from entry 1
            // (offset 12).
            if(mode==5)
            {
                //MAX
                i = 4 * 12;
            }

            // Each bgParams entry is 12 shorts: two RGB end colors, groundSpacing, groundHeight and four
            // groundSeqs values.
            int bgR1 = bgParams[0+i];
            int bgG1 = bgParams[1+i];
            int bgB1 = bgParams[2+i];

            int bgR2 = bgParams[3+i];
            int bgG2 = bgParams[4+i];
            int bgB2 = bgParams[5+i];

            // the other values
			if(mode==5) //MAX
                i = (mode / 3) * 12;
            groundSpacing = (short) ((bgParams[6+i] * 100) / 100);
            groundHeight = (short) ((bgParams[7+i] * 100) / 100);

            groundSeqs[0] = bgParams[8+i];
            groundSeqs[1] = bgParams[9+i];
            groundSeqs[2] = bgParams[10+i];
            groundSeqs[3] = bgParams[11+i];

            // These states keep the values set above but leave background null.
            if ((loadedLevel == 6 || loadedLevel == 7 || loadedLevel == 8)||loadedLevel == 102) // these draw no background
                return;
            /*Background color*/
            int palsize = Math.min(250, bgHeight);
            // Palette index 0 is left unset. The gradient fills 1..palsize, and palsize is capped
            // at 250.
            int[] palette = new int[palsize + 1];
            for (i = 1; i <= palsize; i++)
            {
                palette[i] = 0xFF000000;
                palette[i] |= (((bgR1 + ((bgR2 - bgR1) * i) / palsize) & 0xFF) << 16) & 0x00FF0000;
                palette[i] |= (((bgG1 + ((bgG2 - bgG1) * i) / palsize) & 0xFF) << 8) & 0x0000FF00;
                palette[i] |= ((bgB1 + ((bgB2 - bgB1) * i) / palsize) & 0xFF) & 0x000000FF;
            }

            byte[] frame = new byte[bgWidth * bgHeight];
            int t;
            byte b;
            // color the image
            for (i = 0; i < bgHeight; i++)
            {
                // Each row maps to a gradient step, e.g. with bgHeight 320 and palsize 250, row 160 gets
                // step 125 and palette index 126.
                t = (i * palsize) / bgHeight;
                b = (byte)(1 + t);
                for(t = 0; t < bgWidth; t++)
                {
                    frame[i * bgWidth + t] = b;
                }
            }

            background = Sprite.createIndexedImage(bgWidth, bgHeight, (byte)0, frame, palette);
        }
    }

    private static void loadMap(MIDlet m, String mapFile, int mapId)
    {
        if (mapId >= 100)
        {
            // Ids from 100 pick the file by number and replace mapFile, e.g. 103 loads
            // arena3.wmp.
            mapFile = "arena" + (mapId - 100) + ".wmp";
        }

        InputStream is = null;
        DataInputStream dis = null;
        try
        {
            is = openResource(m.getClass(), mapFile);
            dis = new DataInputStream(is);

            // The map's main values
            dis.readByte();
            dis.readByte();
            mapChunksX = dis.readByte();   // the map's width in chunks
            mapRows = dis.readByte();  // the map's height in chunks
            chunkWidth = dis.readByte();
            chunkHeight = dis.readByte();

            cellWidthPx = (short) dis.readByte();
            cellHeightPx = (short) dis.readByte();

            // Drop the odd remainder (e.g. 101 -> 100)
            cellWidthPx = (short) ((((cellWidthPx * 100) / 100) >> 1) << 1);
            // cellWidthPx is rounded down to a multiple of 2 (7 becomes 6), cellHeightPx to a
            // multiple of 4 (7 becomes 4).
            cellHeightPx = (short) ((((cellHeightPx * 100) / 100) >> 2) << 2);

            dis.readByte();
            dis.readByte();
            dis.readByte();

            // The number of chunks in the map
            chunkCount = (byte) dis.readShort();
            // Tile sizes are in 10-bit fixed point: a cellWidthPx of 16 gives 16384.
            cellWidthFixed = cellWidthPx << 10;
            cellHeightFixed = cellHeightPx << 10;
            cameraMinStepX = cellWidthFixed;
            // cameraMinStepY starts at half a tile height.
            cameraMinStepY = cellHeightFixed / 2;

            chunkIndex = new byte[mapChunksX][mapRows];
            chunkMapX = new byte[chunkCount];


            chunkMapY = new byte[chunkCount];
            // Each cell holds 4 sub-rows of solidity flags.
            solidCells = new boolean[chunkCount][chunkWidth][4 * chunkHeight];

            chunkTiles = new byte[3][chunkCount][][];
            tileShift = new byte[3][chunkCount][][];

            anchorIds = new byte[3][chunkCount][];
            anchorX = new byte[3][chunkCount][];
            anchorY = new byte[3][chunkCount][];
            anchorOffsetX = new short[3][chunkCount][];
            anchorOffsetY = new short[3][chunkCount][];

            cellCodes = new byte[chunkCount][];
            channelVolumes = new byte[chunkCount][];
            cellOffsetX = new byte[chunkCount][];
            cellOffsetY = new byte[chunkCount][];
            cellVisits = new byte[chunkCount][];
            cellParams = new short[chunkCount][][];

            areaType = new byte[chunkCount][];
            areaFlags = new byte[chunkCount][];
            areaX = new byte[chunkCount][];
            areaY = new byte[chunkCount][];

            byte[] buff = new byte[432]; // scratch space for the packed 2-bit tile shifts
            short regionCount;
            byte packedBytes;
            int i, j, k, tileId, cellPos;
            for (k = 0; k < chunkCount; k++)
            {
                dis.readByte();
                dis.readByte();

                i = dis.readByte();
                j = dis.readByte();

                // Chunk rows are stored flipped. The layer number plus one is kept, so 0 means no
                // layer in that chunk.
                chunkIndex[i][mapRows - j - 1] = (byte) (k+1);
                chunkMapX[k] = (byte) i;
                chunkMapY[k] = (byte) (mapRows - j - 1);

                // The three drawing layers
                for (j = 0; j < 3; j++)
                {
                    if ((regionCount = dis.readShort()) > 0)
                    {
                        chunkTiles[j][k] = new byte[chunkWidth][chunkHeight];

                        // the tiles' shifts
                        tileShift[j][k] = new byte[chunkWidth][chunkHeight];
                    }
                    for (i = 0; i < regionCount; i++)
                    {
                        // the tile id
                        tileId = dis.readByte();
                        // the position in the grid
                        cellPos = dis.readUnsignedByte();

                        // The position is an unsigned byte, so only the first 256 cells can be
                        // addressed. Rows are flipped like the chunk rows.
                        byte cx = (byte) (cellPos % chunkWidth);
                        byte cy = (byte) (cellPos / chunkWidth);

                        chunkTiles[j][k][cx][chunkHeight-cy-1] = (byte) tileId;
                    }

                    // The bytes that hold the tiles' 2-bit shifts
                    packedBytes = (byte) ((regionCount % 4 == 0)? (regionCount / 4) : (regionCount / 4 + 1));

                    // Two bits per cell, so the byte count is regionCount / 4 rounded up (5
                    // regions need 2 bytes). buff holds at most 432 such bytes.
                    for (i = 0; i < packedBytes; i++)
                    {
                        buff[i] = dis.readByte();
                    }

                    // The following values have two bits
                    int bitIndex = 0;
                    if(regionCount > 0)
                        for (int row = 0; row < chunkHeight; row++)
                            for (int col = 0; col < chunkWidth; col++)
                            {
                                if (chunkTiles[j][k][col][chunkHeight-row-1] != 0)
                                {
                                    // Each nonzero cell takes the next 2-bit value, low bits first
                                    // within a byte, in the same row order the positions were
                                    // written. For 5 regions, bits 0-1 of the second byte go to
                                    // the fifth cell.
                                    tileShift[j][k][col][chunkHeight-row-1] = (byte) ((buff[bitIndex >> 2] >> ((bitIndex & 0x03) << 1)) & 0x03);
                                    bitIndex++;
                                }
                            }
                }

                // Anchor points
                for (j = 0; j < 3; j++)
                {
                    if ((regionCount = dis.readShort()) > 0)
                    {
                        anchorIds[j][k] = new byte[regionCount];
                        anchorX[j][k] = new byte[regionCount];
                        anchorY[j][k] = new byte[regionCount];
                        anchorOffsetX[j][k] = new short[regionCount];
                        anchorOffsetY[j][k] = new short[regionCount];

                    }

                    for (i = 0; i < regionCount; i++)
                    {
                        // Ids in the file start at 1, so 0 becomes -1 here.
                        anchorIds[j][k][i] = (byte) (dis.readByte() - 1);

                        cellPos = dis.readUnsignedByte();

                        byte cx = (byte) (cellPos % chunkWidth);
                        byte cy = (byte) (cellPos / chunkWidth);
                        anchorX[j][k][i] = cx;
                        anchorY[j][k][i] = (byte) (chunkHeight - 1 - cy);

                        anchorOffsetX[j][k][i] = (short) dis.readByte();
                        anchorOffsetY[j][k][i] = (short) dis.readByte();

                        anchorOffsetX[j][k][i] = (short) ((anchorOffsetX[j][k][i] * 100) / 100);
                        anchorOffsetY[j][k][i] = (short) ((anchorOffsetY[j][k][i] * 100) / 100);
                    }
                }

                // Read the solid cells
                int[] cellPair = new int[6];
                short b;

                // 128 bytes hold 256 cells at two per byte, so this expects chunkWidth * chunkHeight
                // to be 256, e.g. a 16 by 16 chunk.
                for (i = 0; i < 128; i++)
                {
                    b = (short) dis.readUnsignedByte();
                    // Read 2 cells
                    for (j = 0; j < 2; j++)
                    {
                        // The low nibble is the first cell of the pair. Its 4 bits are reversed
                        // before storing, so 0001 becomes 1000.
                        cellPair[3*j] = (b >> (4*j)) & 0x0F;
                        // reverse the order of the 4 bits
                        cellPair[3*j]= (cellPair[3*j]>> 3)&0x01 | (((cellPair[3*j]>> 2)&0x01) <<1) |
                                (((cellPair[3*j]>> 1)&0x01)<<2) | ((cellPair[3*j]&0x01)<<3);
                        cellPair[3*j + 1] = (i * 2 + j) % chunkWidth;
                        cellPair[3*j + 2] = chunkHeight -1 -(i * 2 + j) / chunkWidth;
                        for (int bit = 0; bit < 4; bit++)
                        {
                            solidCells[k][cellPair[3*j + 1]][4*cellPair[3*j + 2] + bit] = (((cellPair[3*j] >> bit) & 0x01) == 1);
                        }
                    }
                }

                // The trigger cells
                regionCount = dis.readShort();
                cellCodes[k] = new byte[regionCount];
                cellOffsetX[k] = new byte[regionCount];
                cellOffsetY[k] = new byte[regionCount];
                channelVolumes[k] = new byte[regionCount];
                cellVisits[k] = new byte[regionCount];
                cellParams[k] = new short[regionCount][];

                for (i = 0; i < regionCount; i++)
                {
                    // Read the trigger cell's code
                    cellCodes[k][i] = dis.readByte();
                    cellOffsetX[k][i] = dis.readByte();
                    cellOffsetY[k][i] = (byte) (chunkHeight - 1 - dis.readByte());
                    cellVisits[k][i] = 0;

                    b = dis.readByte();
                    cellParams[k][i] = new short[b];

                    for (j = 0; j < b; j++)
                    {
                        cellParams[k][i][j] = dis.readShort();
                    }
                }

                // The areas
                regionCount = dis.readShort();
                areaType[k] = new byte[regionCount];
                areaX[k] = new byte[regionCount];
                areaY[k] = new byte[regionCount];
                areaFlags[k] = new byte[regionCount];

                for (i = 0; i < regionCount; i++)
                {
                    // Read the area's type
                    areaType[k][i] = dis.readByte();
                    areaX[k][i] = dis.readByte();
                    areaY[k][i] = (byte) (chunkHeight - 1 - dis.readByte());
                    // unused
                    b = dis.readByte();

                    for (j = 0; j < b; j++)
                    {
                        // The extra values per area are read only to keep the stream aligned.
                        dis.readShort();
                    }
                }

            }
            dis.close();
            dis = null;
            is = null;
        }
        catch (Exception e)
        {
            // On failure, arrays already assigned keep their partial content.
            if (is != null)
            {
                try { is.close(); } catch (Exception e2) { }
            }
            if (dis != null)
            {
                try { dis.close(); } catch (Exception e2) { }
            }
        }
    }

    private static void snapItemToGround(int i)
    {
        // Runs only when the check key matches
        if (integrityKey == (hashString(stringTable[17]) - keyOffset))
        {
            // Nothing here runs unless the key check matches. Positions are fixed point, so
            // dividing chunkCol cellWidthFixed gives the tile. cellCol adds chunkWidth first so it stays
            // non-negative for tileX down to -chunkWidth.
            int tileX = itemX[i] / cellWidthFixed; // cell column of the origin
            int tileY = itemY[i] / cellHeightFixed;   // cell row of the origin

            // Take the 4 rows around it
            int cellCol = (tileX + chunkWidth) % chunkWidth;
            int chunkCol = tileX / chunkWidth;

            // Samples tile rows tileY-3 through tileY, four sub-rows each, into 16 flags. Outside
            // the map or on a chunk with no layer, all four flags are false.
            for (int j = 0; j < 4; j++)
            {
                int row = tileY - 3 + j;
                int cellRow = (row + chunkHeight) % chunkHeight;
                int chunkRow = (row + chunkHeight) / chunkHeight - 1;
                boolean inBounds = (chunkCol < 0 || chunkCol >= mapChunksX || chunkRow < 0 || chunkRow >= mapRows)
                        ? false
                        : chunkIndex[chunkCol][chunkRow] - 1 != -1;
                if (inBounds)
                {
                    cellOccupancy[0][(4 * j)] = solidCells[chunkIndex[chunkCol][chunkRow] - 1][cellCol][4 * cellRow];
                    cellOccupancy[0][(4 * j + 1)] = solidCells[chunkIndex[chunkCol][chunkRow] - 1][cellCol][4 * cellRow + 1];
                    cellOccupancy[0][(4 * j + 2)] = solidCells[chunkIndex[chunkCol][chunkRow] - 1][cellCol][4 * cellRow + 2];
                    cellOccupancy[0][(4 * j + 3)] = solidCells[chunkIndex[chunkCol][chunkRow] - 1][cellCol][4 * cellRow + 3];
                }
                else
                {
                    cellOccupancy[0][(4 * j)] = false;
                    cellOccupancy[0][(4 * j + 1)] = false;
                    cellOccupancy[0][(4 * j + 2)] = false;
                    cellOccupancy[0][(4 * j + 3)] = false;
                }
            }

            for (int j = 0; j < 12; j++)
            {
                // Looks for an empty sub-row directly above a solid one. j counts quarter tiles to
                // drop, e.g. with cellHeightFixed 16384 and j = 2 the item drops 8192. If no such
                // pair is found the position is left unchanged.
                if (!cellOccupancy[0][(12-j)] && cellOccupancy[0][(12-j-1)])
                {
                    itemY[i] -= j * (cellHeightFixed / 4);
                    return;
                }
            }
        }
    }


    // Counts and allocates the level's units and enemies, then places them from the area data.
    private static void buildLevel() {
        frameTick = cellWidthFixed;
        entityCount = 0;
        itemCount = 0;
        // Arenas use a fixed eleven unit slots and no item slots. Their area data must hold
        // no more unit cells than fit in slots 1 to 10, and none of types 3, 6, 11, 12 or 13.
        if (arenaMode) {
            entityCount = 11;
            itemCount = 0;
        } else {
            for (int layer = 0; layer < chunkCount; layer++) {
                for (int cell = 0; cell < areaType[layer].length; cell++) {
                    byte type = areaType[layer][cell];
                    // This count must match the placement pass below. Each listed type takes one
                    // unit slot, type 15 takes eight, and other types take none. Type 4 goes into
                    // slot 0 instead of a new slot while placement starts at 1, so the arrays have
                    // room only if the area data holds at least one type-4 cell.
                    if (type == 1 || type == 2 || type == 4 || type == 5 || type == 7
                            || type == 14 || type == 16 || type == 17) {
                        entityCount += 1;
                    } else if (type == 6 || type == 3 || type == 11 || type == 12 || type == 13) {
                        itemCount++;
                    } else if (type == 15) {
                        entityCount += 8;
                    }
                }
            }
        }
        entityType = new byte[entityCount];
        animPlaying = new boolean[entityCount];
        doorOpen = new boolean[entityCount];
        unitState = new byte[entityCount];
        actionIndex = new byte[entityCount];
        unitX = new int[entityCount];
        unitY = new int[entityCount];
        entityVelX = new int[entityCount];
        entityVelY = new int[entityCount];
        unitHealth = new short[entityCount];
        unitCommand = new byte[entityCount];
        unitSeq = new byte[entityCount];
        unitFrame = new byte[entityCount];
        cooldown = new short[entityCount];
        unitStunned = new boolean[entityCount];
        entityActive = new boolean[entityCount];
        unitVariantA = new byte[entityCount];
        unitVariantB = new byte[entityCount];
        entityType[0] = 0;
        animPlaying[0] = false;
        doorOpen[0] = false;
        unitStunned[0] = false;
        entityActive[0] = true;
        unitState[0] = 1;
        // Modes 2, 7 and 10 start the player in state 0, modes 8 and 11 in state 31, and all
        // others in state 1.
        if (levelId != 2 && levelId != 7 && levelId != 10) {
            if (levelId == 8 || levelId == 11) {
                unitState[0] = 31;
            }
        } else {
            unitState[0] = 0;
        }
        // In the arena this is replaced with carriedHealth at the end of this method.
        unitHealth[0] = (short) maxHealth[entityType[0]];
        unitCommand[0] = 0;
        unitSeq[0] = 0;
        unitFrame[0] = 0;
        for (int i = 1; i < entityCount; i++) {
            animPlaying[i] = false;
            doorOpen[i] = false;
            unitStunned[i] = false;
            entityActive[i] = true;
            unitState[i] = 1;
        }
        itemType = new byte[itemCount];
        // itemX and itemY are indexed by item slot, not unit slot.
        itemX = new int[itemCount];
        itemY = new int[itemCount];
        itemVelX = new int[itemCount];
        itemVelY = new int[itemCount];
        itemLife = new int[itemCount];
        itemSeq = new byte[itemCount];
        itemFrame = new byte[itemCount];
        itemFalling = new boolean[itemCount];
        itemSolid = new boolean[itemCount];
        itemStage = new byte[itemCount];
        itemFallDelay = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemType[i] = 1;
            // The timer is read while every slot still has type 1, so placed items keep
            // itemStartLife[1] even after itemType is overwritten below.
            itemLife[i] = itemStartLife[itemType[i]];
            itemFalling[i] = false;
            itemSolid[i] = true;
        }
        int entity = 1;
        int item = 0;
        for (int layer = 0; layer < chunkCount; layer++) {
            cells: for (int cell = 0; cell < areaType[layer].length; cell++) {
                int placed;
                byte type = areaType[layer][cell];
                if (type == 1) {
                    // levelId / 3 groups levels in threes: 0-2 give 0, 3-5 give 1, and so on. Boss
                    // levels 100 to 103 are matched by exact id instead.
                    if (loadedLevel / 3 == 0 || (arenaMode && loadedLevel == 100)) {
                        entityType[entity] = 2;
                    } else if (loadedLevel / 3 == 3 || (arenaMode && loadedLevel == 101)) {
                        entityType[entity] = 4;
                    } else if (loadedLevel / 3 == 1) {
                        entityType[entity] = 8;
                    } else if (loadedLevel / 3 == 2 || (arenaMode && loadedLevel == 102)) {
                        entityType[entity] = 3;
                        // The remainder of nextInt() % 3 lies in -2..2, so abs gives 0..2. A 2 is
                        // then remapped to 3, leaving 0, 1 or 3.
                        unitVariantA[entity] = (byte) Math.abs(random.nextInt() % 3);
                        if (unitVariantA[entity] == 2) {
                            unitVariantA[entity] = 3;
                        }
                        unitVariantB[entity] = (byte) Math.abs(random.nextInt() % 3);
                    } else if (arenaMode && loadedLevel == 103) {
                        entityType[entity] = 6;
                    }
                    placed = entity;
                } else if (type == 2) {
                    if (loadedLevel / 3 == 1 || loadedLevel / 3 == 3) {
                        entityType[entity] = 6;
                    } else if (loadedLevel / 3 == 2) {
                        entityType[entity] = 8;
                    }
                    placed = entity;
                } else if (type == 7) {
                    if (loadedLevel / 3 == 1) {
                        entityType[entity] = 4;
                    } else if (loadedLevel / 3 == 2) {
                        entityType[entity] = 8;
                    } else if (loadedLevel / 3 == 3) {
                        entityActive[entity] = false;
                        animPlaying[entity] = true;
                        entityType[entity] = 11;
                        unitState[entity] = 22;
                        enterState(entity, 22);
                    }
                    placed = entity;
                } else if (type == 14) {
                    if (loadedLevel / 3 == 0) {
                        entityType[entity] = 1;
                    }
                    placed = entity;
                } else if (type == 16) {
                    if (loadedLevel / 3 == 1) {
                        entityType[entity] = 7;
                    }
                    placed = entity;
                } else {
                    if (type == 4) {
                        // The player's start position
                        placeEntity(0, layer, areaX[layer][cell], areaY[layer][cell]);
                        // The player reuses slot 0, so entity is not advanced.
                        continue;
                    }
                    if (type == 6 || type == 3 || type == 11 || type == 12 || type == 13) {
                        itemType[item] = type;
                        // chunkMapX[layer] and chunkMapY[layer] count whole blocks of
                        // chunkWidth columns and chunkHeight rows. X is the cell centre and Y its
                        // top edge. E.g. chunkMapX 2, chunkWidth 8, areaX 3, cellWidthFixed 16 give (16
                        // + 3) * 16 + 8 = 312.
                        itemX[item] = (chunkMapX[layer] * chunkWidth + areaX[layer][cell]) * cellWidthFixed + cellWidthFixed / 2;
                        itemY[item] = (chunkMapY[layer] * chunkHeight + areaY[layer][cell]) * cellHeightFixed;
                        if (type == 11 || type == 12 || type == 13) {
                            itemSolid[item] = false;
                            snapItemToGround(item);
                        }
                        item++;
                        continue;
                    }
                    if (type == 15) {
                        // Two groups of four parts, one for each side
                        for (byte side = 0; side < 2; side++) {
                            entityType[entity] = 5;
                            unitHealth[entity] = (short) maxHealth[entityType[entity]];
                            entityActive[entity] = false;
                            // Side 0 gives a factor of -1 and side 1 gives +1, so the two groups
                            // mirror each other in x. The y offsets come out at 4, 3.5, 4 and 5
                            // cell heights above the cell. Health is set here because these parts
                            // skip placeEntity.
                            unitX[entity] = (chunkMapX[layer] * chunkWidth + areaX[layer][cell]) * cellWidthFixed + (2 * side - 1) * cellWidthFixed;
                            unitY[entity] = (chunkMapY[layer] * chunkHeight + areaY[layer][cell]) * cellHeightFixed + 3 * cellHeightFixed / 2 - cellHeightFixed / 2 - 5 * cellHeightFixed;
                            unitState[entity] = (byte) (0 + side);
                            entity++;
                            entityType[entity] = 5;
                            unitHealth[entity] = (short) maxHealth[entityType[entity]];
                            entityActive[entity] = false;
                            unitX[entity] = (chunkMapX[layer] * chunkWidth + areaX[layer][cell]) * cellWidthFixed + (2 * side - 1) * cellWidthFixed / 2;
                            unitY[entity] = (chunkMapY[layer] * chunkHeight + areaY[layer][cell]) * cellHeightFixed + 2 * cellHeightFixed - cellHeightFixed / 2 - 5 * cellHeightFixed;
                            unitState[entity] = (byte) (24 + side);
                            entity++;
                            entityType[entity] = 5;
                            unitHealth[entity] = (short) maxHealth[entityType[entity]];
                            entityActive[entity] = false;
                            unitX[entity] = (chunkMapX[layer] * chunkWidth + areaX[layer][cell]) * cellWidthFixed + (2 * side - 1) * 3 * cellWidthFixed / 2;
                            unitY[entity] = (chunkMapY[layer] * chunkHeight + areaY[layer][cell]) * cellHeightFixed + 3 * cellHeightFixed / 2 - cellHeightFixed / 2 - 5 * cellHeightFixed;
                            unitState[entity] = (byte) (24 + side);
                            entity++;
                            entityType[entity] = 5;
                            unitHealth[entity] = (short) maxHealth[entityType[entity]];
                            entityActive[entity] = false;
                            unitX[entity] = (chunkMapX[layer] * chunkWidth + areaX[layer][cell]) * cellWidthFixed + (2 * side - 1) * cellWidthFixed / 2;
                            unitY[entity] = (chunkMapY[layer] * chunkHeight + areaY[layer][cell]) * cellHeightFixed + cellHeightFixed / 2 - cellHeightFixed / 2 - 5 * cellHeightFixed;
                            unitState[entity] = (byte) (22 + side);
                            entity++;
                        }
                        // entity was already advanced eight times inside the loop, so the shared
                        // increment below is skipped.
                        continue cells;
                    }
                    if (type == 5) {
                        entityType[entity] = 9;
                        entityActive[entity] = false;
                        unitState[entity] = 0;
                        unitVariantA[entity] = 3;
                        unitVariantB[entity] = -1;
                        if (loadedLevel == 1) {
                            unitState[entity] = 20;
                            unitVariantA[entity] = 1;
                            unitVariantB[entity] = -1;
                        }
                        placed = entity;
                    } else {
                        if (type != 17) {
                            // Unhandled types take no slot, matching the count pass.
                            continue;
                        }
                        entityType[entity] = 10;
                        unitState[entity] = 0;
                        unitVariantA[entity] = 2;
                        unitVariantB[entity] = 0;
                        placed = entity;
                    }
                }
                placeEntity(placed, layer, areaX[layer][cell], areaY[layer][cell]);
                if (type == 5 && loadedLevel == 1) {
                    // Set after placeEntity, which gives every unit its maximum health.
                    unitHealth[placed] = 1;
                }
                entity++;
            }
        }
        // This must run after the player slot has its position. Snapping puts the camera on the
        // player at once instead of easing in from its old place.
        followPlayer(true);
        if (arenaMode) {
            // Arena stages carry the player's health over instead of the maximum set above. Slots
            // left unplaced get zero health.
            unitHealth[0] = carriedHealth;
            for (int i = entity; i < entityCount; i++) {
                unitHealth[i] = 0;
            }
        }
    }

    private static void placeEntity(int index, int layer, int cellX, int cellY) {
        unitHealth[index] = (short) maxHealth[entityType[index]];
        unitX[index] = (chunkMapX[layer] * chunkWidth + cellX) * cellWidthFixed + cellWidthFixed / 2;
        unitY[index] = (chunkMapY[layer] * chunkHeight + cellY) * cellHeightFixed;
    }

    private static void initCodeRepeats() {
        // Integrity check against the hashed lookup string
        if (checkToken10 != hashString(stringTable[10]) - keyOffset) {
            // When the check fails, codeRepeats keeps whatever array it held before.
            return;
        }
        // After these steps, slots 6 to 29, 31, 32 and 34 are false and all others true.
        codeRepeats = new boolean[100];
        for (int i = 0; i < 100; i++) {
            codeRepeats[i] = true;
        }
        for (int i = 7; i < 30; i++) {
            codeRepeats[i] = false;
        }
        codeRepeats[6] = false;
        codeRepeats[30] = true;
        codeRepeats[31] = false;
        codeRepeats[32] = false;
        codeRepeats[34] = false;
    }

    private static void clearEffectSlots() {
        for (int i = 0; i < effectSlotCount; i++) {
            // -1 marks a free slot, and the spawn methods only fill slots holding -1.
            effectSlotType[i] = -1;
        }
    }

    private static boolean checkCollision(int x1, int y1, int top1, int bottom1, int right1, int left1, int x2, int y2,
            int top2, int bottom2, int left2, int right2) {
        // True when x1+left1 <= x2+left2, x1+right1 >= x2+right2, y1+top1 >= y2+bottom2 and
        // y1+bottom1 <= y2+top2, all inclusive. The first box passes right before left, the second
        // left before right.
        return x1 - x2 + (left1 - left2) <= 0 && x1 - x2 + (right1 - right2) >= 0 && y1 - y2 + (top1 - bottom2) >= 0
                && y1 - y2 + (bottom1 - top2) <= 0;
    }

    // Eases the camera towards its target, snapping once it is within one step.
    private static void easeCameraToTarget() {
        // Within one step of the target the camera snaps and the step drops back to cameraMinStepX.
        // Otherwise it moves one step, and the next step is a quarter of the distance left, never
        // below cameraMinStepX. E.g. 1000 away with step 100 and minimum 10, it moves to 900 and the
        // next step is 225.
        if (viewX < cameraTargetX + cameraStepX && viewX > cameraTargetX - cameraStepX) {
            viewX = cameraTargetX;
            cameraStepX = cameraMinStepX;
        } else {
            if (viewX > cameraTargetX) {
                viewX -= cameraStepX;
                cameraStepX = Math.max((viewX - cameraTargetX) >> 2, cameraMinStepX);
            } else {
                viewX += cameraStepX;
                cameraStepX = Math.max((-viewX + cameraTargetX) >> 2, cameraMinStepX);
            }
        }

        // The vertical axis follows the same rule, with cameraStepY as the step and cameraMinStepY as its
        // minimum.
        if (viewY < cameraTargetY + cameraStepY && viewY > cameraTargetY - cameraStepY) {
            viewY = cameraTargetY;
            cameraStepY = cameraMinStepY;
        } else {
            if (viewY > cameraTargetY) {
                viewY -= cameraStepY;
                cameraStepY = Math.max((viewY - cameraTargetY) >> 2, cameraMinStepY);
            } else {
                viewY += cameraStepY;
                cameraStepY = Math.max((-viewY + cameraTargetY) >> 2, cameraMinStepY);
            }
        }
    }

    private static void followPlayer() {
        followPlayer(false);
    }

    // Moves the camera towards the player; snap jumps straight to the target.
    private static void followPlayer(boolean snap) {
        int playerX = unitX[0] - partDeltaX(sprites[spriteOfType[entityType[0]]], unitSeq[0], unitFrame[0], 0);
        int playerY = unitY[0] - partDeltaY(sprites[spriteOfType[entityType[0]]], unitSeq[0], unitFrame[0], 0);
        int targetX;
        int targetY;
        // States 20/34 and 21/35 use their own horizontal leads and a larger vertical offset. All
        // other states pick the lead by whether the state is even or odd.
        if (unitState[0] == 20 || unitState[0] == 34) {
            targetX = playerX + cameraLeadAltEven;
            targetY = playerY - 136533;
        } else if (unitState[0] == 21 || unitState[0] == 35) {
            targetX = playerX + cameraLeadAltOdd;
            targetY = playerY - 136533;
        } else {
            targetX = playerX + ((unitState[0] & 1) == 0 ? cameraOffsetLeft : cameraOffsetRight);
            targetY = playerY - 54613;
        }
        if (viewX < targetX + cameraStepX && viewX > targetX - cameraStepX) {
            viewX = targetX;
            cameraStepX = cameraMinStepX;
        } else {
            int distance;
            if (viewX > targetX) {
                viewX -= cameraStepX;
                distance = viewX - targetX;
            } else {
                viewX += cameraStepX;
                distance = -viewX + targetX;
            }
            cameraStepX = Math.max(distance >> 2, cameraMinStepX);
        }
        if (viewY < targetY + cameraStepY && viewY > targetY - cameraStepY) {
            viewY = targetY;
            cameraStepY = cameraMinStepY;
        } else {
            int distance;
            if (viewY > targetY) {
                viewY -= cameraStepY;
                distance = viewY - targetY;
            } else {
                viewY += cameraStepY;
                distance = -viewY + targetY;
            }
            cameraStepY = Math.max(distance >> 2, cameraMinStepY);
        }
        // Whatever the easing did, the camera never stays farther than screenWidthFixed or
        // screenHeightFixed from the target.
        if (viewX > targetX + screenWidthFixed || viewX < targetX - screenWidthFixed) {
            viewX = targetX;
        }
        if (viewY > targetY + screenHeightFixed || viewY < targetY - screenHeightFixed) {
            viewY = targetY;
        }
        // Snapping still leaves cameraStepX and cameraStepY as the easing above set them.
        if (snap) {
            viewX = targetX;
            viewY = targetY;
        }
    }

    // Puts an effect in the first free slot, starting on a random frame of its animation.
    private static void spawnEffect(byte type, int x, int y, int delay) {
        // If every slot is taken, the effect is dropped without notice.
        for (int i = 0; i < effectSlotCount; i++) {
            if (effectSlotType[i] == -1) {
                effectSlotType[i] = type;
                effectSlotX[i] = x;
                effectSlotY[i] = y;
                // The start frame is drawn at random from the frame count of animation
                // effectSeq[type] in sprite effectSprite[type].
                effectSlotFrame[i] = (byte) (Math.abs(random.nextInt()) % sprites[effectSprite[effectSlotType[i]]].sequenceFrames[effectSeq[effectSlotType[i]]].length);
                effectSlotTimer[i] = delay;
                return;
            }
        }
    }

    // Types 0 and 1 check the 3x3 cells around the point and switch to 13 or 14 when not standing on ground.
    private static void addTrackedEffect(byte type, int x, int y, int delay) {
        if (type == 0 || type == 1) {
            // Type 0 samples the point's column and the two to its left, type 1 the point's column
            // and the two to its right. Rows start from y raised by cellHeightFixed / 16.
            int startCol = x / cellWidthFixed + (type == 0 ? -2 : 0);
            int startRow = (y - (cellHeightFixed >> 4)) / cellHeightFixed;
            for (int row = 0; row < 3; row++) {
                int chunkRow = (startRow + row + chunkHeight) / chunkHeight - 1;
                int cellRow = startRow + row - chunkRow * chunkHeight;
                for (int col = 0; col < 3; col++) {
                    int chunkCol = (startCol + col + chunkWidth) / chunkWidth - 1;
                    int cellCol = startCol + col - chunkCol * chunkWidth;
                    int chunk;
                    if (chunkCol >= 0 && chunkCol < mapChunksX && chunkRow >= 0 && chunkRow < mapRows
                            && (chunk = chunkIndex[chunkCol][chunkRow] - 1) != -1) {
                        // Each cell contributes four vertical samples, so cellOccupancy[col] holds
                        // twelve rows for the three cells.
                        cellOccupancy[col][4 * row] = solidCells[chunk][cellCol][4 * cellRow];
                        cellOccupancy[col][4 * row + 1] = solidCells[chunk][cellCol][4 * cellRow + 1];
                        cellOccupancy[col][4 * row + 2] = solidCells[chunk][cellCol][4 * cellRow + 2];
                        cellOccupancy[col][4 * row + 3] = solidCells[chunk][cellCol][4 * cellRow + 3];
                    } else {
                        cellOccupancy[col][4 * row] = false;
                        cellOccupancy[col][4 * row + 1] = false;
                        cellOccupancy[col][4 * row + 2] = false;
                        cellOccupancy[col][4 * row + 3] = false;
                    }
                }
            }
            // subRow is the quarter-cell row of the point within the sampled block. E.g.
            // cellHeightFixed 64 and y 200 give 196 / 16 - 3 * 4 = 0.
            int subRow = (y - (cellHeightFixed >> 4)) / (cellHeightFixed >> 2) - (startRow << 2);
            // The type is kept only when all three columns are solid at subRow and all three are
            // empty at subRow + 1. Otherwise 0 becomes 13 and 1 becomes 14.
            if (!cellOccupancy[0][subRow] || !cellOccupancy[1][subRow] || !cellOccupancy[2][subRow]
                    || cellOccupancy[0][subRow + 1] || cellOccupancy[1][subRow + 1] || cellOccupancy[2][subRow + 1]) {
                type = type == 0 ? (byte) 13 : (byte) 14;
            }
        }
        for (int i = 0; i < effectSlotCount; i++) {
            if (effectSlotType[i] == -1) {
                effectSlotType[i] = type;
                effectSlotX[i] = x;
                effectSlotY[i] = y;
                // Terrain effects start at frame -1 instead of a random frame.
                effectSlotFrame[i] = -1;
                effectSlotTimer[i] = delay;
                return;
            }
        }
    }

    private static void moveEffect(byte type, int x, int y) {
        for (int i = 0; i < effectSlotCount; i++) {
            // This moves every slot of this type, not only the first.
            if (effectSlotType[i] == type) {
                effectSlotX[i] = x;
                effectSlotY[i] = y;
            }
        }
    }

    private static int findEffect(byte type) {
        for (int i = 0; i < effectSlotCount; i++) {
            if (effectSlotType[i] == type) {
                return i;
            }
        }
        return -1;
    }

    private static void removeEffect(byte type, int x, int y) {
        for (int i = 0; i < effectSlotCount; i++) {
            // Only the first slot matching both type and exact position is freed.
            if (effectSlotType[i] == type && effectSlotX[i] == x && effectSlotY[i] == y) {
                effectSlotType[i] = -1;
                return;
            }
        }
    }

    private static void addEffectChecked(byte type, int x, int y) {
        // Integrity check against the hashed lookup string
        if (checkToken15 != hashString(stringTable[15]) - keyOffset) {
            return;
        }
        // Terrain effects added this way get delay -1.
        addTrackedEffect(type, x, y, -1);
    }

    // States 12 and 13 alternate between the action's two animations.
    private static void enterState(int index, int state) {
        // Every state change sets animPlaying and resets unitFrame.
        animPlaying[index] = true;
        unitState[index] = (byte) state;
        unitFrame[index] = 0;
        if (state != 12 && state != 13) {
            unitSeq[index] = stateSeq[entityType[index]][unitState[index]];
        } else if (unitSeq[index] == actionSeq[entityType[index]][actionIndex[index]]) {
            unitSeq[index] = actionFollowSeq[entityType[index]][actionIndex[index]];
        } else {
            unitSeq[index] = actionSeq[entityType[index]][actionIndex[index]];
        }
    }


    /**
     * Advances a unit's animation. When the animation ends it picks the next state, and otherwise
     * it adds the current frame's part motion to the unit's velocity.
     */
    private static void advanceUnitAnim(int i) {
        unitFrame[i] = advanceFrame(sprites[spriteOfType[entityType[i]]], unitSeq[i], unitFrame[i], 0);
        // A result of 0 from advanceFrame is treated as the end of the current animation.
        if (unitFrame[i] == 0) {
            animPlaying[i] = false;
            if (!stepUnit(i)) {
                // The low bit of unitState is kept in every branch: 13 leads to 1, 29 or 31, and
                // 12 leads to 0, 28 or 30. Positive velY picks 28/29, and negative picks 30/31.
                if (unitState[i] == 13) {
                    unitFrame[i] = 0;
                    if (unitSeq[i] == actionSeq[entityType[i]][actionIndex[i]]) {
                        // An attack only takes effect when the animation ends on the frame that
                        // actionSeq gives for this action. A transition entry of -1 ends the
                        // chain.
                        applyAttack(i);
                        if (actionFollowSeq[entityType[i]][actionIndex[i]] != -1) {
                            enterState(i, unitState[i]);
                        } else {
                            unitState[i] = 1;
                            if (entityVelY[i] > 0) unitState[i] = 29;
                            else if (entityVelY[i] < 0) unitState[i] = 31;
                            unitCommand[i] = -1;
                        }
                    } else {
                        doorOpen[i] = false;
                        unitState[i] = 1;
                        if (entityVelY[i] > 0) unitState[i] = 29;
                        else if (entityVelY[i] < 0) unitState[i] = 31;
                        unitCommand[i] = -1;
                    }
                } else if (unitState[i] == 12) {
                    unitFrame[i] = 0;
                    if (unitSeq[i] == actionSeq[entityType[i]][actionIndex[i]]) {
                        applyAttack(i);
                        if (actionFollowSeq[entityType[i]][actionIndex[i]] != -1) {
                            enterState(i, unitState[i]);
                        } else {
                            unitState[i] = 0;
                            if (entityVelY[i] > 0) unitState[i] = 28;
                            else if (entityVelY[i] < 0) unitState[i] = 30;
                            unitCommand[i] = -1;
                        }
                    } else {
                        doorOpen[i] = false;
                        unitState[i] = 0;
                        if (entityVelY[i] > 0) unitState[i] = 28;
                        else if (entityVelY[i] < 0) unitState[i] = 30;
                        unitCommand[i] = -1;
                    }
                } else if (unitState[i] == 17) {
                    unitState[i] = 15;
                    unitCommand[i] = 8;
                } else if (unitState[i] == 16) {
                    unitState[i] = 14;
                    unitCommand[i] = 8;
                } else if (unitState[i] == 5) {
                    unitHealth[i] = 0;
                    unitState[i] = 7;
                } else if (unitState[i] == 4) {
                    unitHealth[i] = 0;
                    unitState[i] = 6;
                } else if (unitState[i] == 35) {
                    unitState[i] = 21;
                } else if (unitState[i] == 34) {
                    unitState[i] = 20;
                } else if (unitState[i] == 11 || unitState[i] == 10) {
                    unitState[i] = ((unitState[i] & 1) == 0) ? (byte) 30 : (byte) 31;
                } else {
                    unitState[i] = ((unitState[i] & 1) == 0) ? (byte) 0 : (byte) 1;
                }
            }
            unitFrame[i] = 0;
            // States 12 and 13 keep the frame that enterState chose for the chained action.
            // Every other state restarts at its table frame.
            if (unitState[i] != 12) {
                if (unitState[i] == 13) return;
                unitSeq[i] = stateSeq[entityType[i]][unitState[i]];
            }
        } else {
            // Non-looping actions in states 12 and 13 add no part motion while they play.
            if ((unitState[i] == 12 || unitState[i] == 13)
                    && !actionAnimMoves[entityType[i]][actionIndex[i]]) return;
            // The part delta is scaled by 1024, so a delta of 3 adds 3072. Y is subtracted, so a
            // positive sprite delta lowers entityVelY.
            entityVelX[i] += partDeltaX(sprites[spriteOfType[entityType[i]]], unitSeq[i], unitFrame[i], unitFrame[i] - 1) << 10;
            entityVelY[i] -= partDeltaY(sprites[spriteOfType[entityType[i]]], unitSeq[i], unitFrame[i], unitFrame[i] - 1) << 10;
        }
    }

    // Pushes the first unit sideways out of the second one, both boxes scaled to the given percentage
    private static void pushUnitAside(int mover, int blocker, int dir, int percent) {
        int vTop = boxTop[entityType[mover]];
        int vBottom = boxBottom[entityType[mover]];
        int vLeft = boxLeft[entityType[mover]];
        int vRight = boxRight[entityType[mover]];
        // Integer scaling truncates: at percent 60, an extent of 25 becomes 15.
        int vBottomScaled = percent * vBottom / 100;
        int vTopScaled = percent * vTop / 100;
        int vLeftScaled = percent * vLeft / 100;
        int vRightScaled = percent * vRight / 100;
        int eTop = boxTop[entityType[blocker]];
        int eBottom = boxBottom[entityType[blocker]];
        int eLeft = boxLeft[entityType[blocker]];
        int eRight = boxRight[entityType[blocker]];
        int eBottomScaled = percent * eBottom / 100;
        int eTopScaled = percent * eTop / 100;
        int eLeftScaled = percent * eLeft / 100;
        int eRightScaled = percent * eRight / 100;

        if (checkCollision(unitX[mover], unitY[mover], vTopScaled, -vBottomScaled, vRightScaled, -vLeftScaled,
                unitX[blocker], unitY[blocker], eTopScaled, -eBottomScaled, eRightScaled, -eLeftScaled)) {
            // Dir 1 places the first unit just left of the second, and dir 2 just right, with a
            // one-unit gap. Any other dir leaves position and velocity unchanged.
            if (dir == 1) {
                unitX[mover] = unitX[blocker] - eLeftScaled - vRightScaled - 1;
            } else {
                if (dir != 2) { return; }
                unitX[mover] = unitX[blocker] + eRightScaled + vLeftScaled + 1;
            }
            entityVelX[mover] = 0;
        }
    }

    private static void moveUnit(int i, boolean useGravity) {
        // Types with hasGravity false never receive the -6144 per-move velY term.
        if (!hasGravity[entityType[i]]) {
            useGravity = false;
        }
        if (unitState[i] == 34 || unitState[i] == 35) {
            entityVelX[i] = 0;
            entityVelY[i] = 0;
            return;
        }
        // split the move into steps no longer than one cell
        int numSteps = 1 + Math.max(Math.abs(entityVelX[i]) / cellWidthFixed, 4 * (Math.abs(entityVelY[i]) + Math.abs(-6144)) / cellHeightFixed);
        // Unit 0 gets at least 3 steps, so checkCollision runs on steps 0 and 2.
        if (i == 0) numSteps = (numSteps < 3) ? 3 : numSteps;
        for (int s = 0; s < numSteps; ++s) {
            applyUnitStep(i, s, numSteps, useGravity);
        }
        if (animPlaying[i] && unitState[i] != 12 && unitState[i] != 13) {
            entityVelX[i] = 0;
            entityVelY[i] = 0;
        }
        if ((unitState[i] == 12 || unitState[i] == 13) && actionAnimMoves[entityType[i]][actionIndex[i]]) {
            entityVelX[i] = 0;
            entityVelY[i] = 0;
        }
        // In states 0 to 3 velocity does not carry into the next move.
        if (unitState[i] == 2 || unitState[i] == 0 || unitState[i] == 3 || unitState[i] == 1) {
            entityVelX[i] = 0;
            entityVelY[i] = 0;
        }
    }

    private static void applyUnitStep(int i, int step, int numSteps, boolean useGravity) {
        int oldX = unitX[i];
        int oldY = unitY[i];
        boolean pushed = false;
        boolean occupied = false;
        // Each step adds an equal share of -6144, which totals -6144 when numSteps divides it.
        // With 5 steps the total is 5 * -1228 = -6140.
        if (useGravity) entityVelY[i] += -6144 / numSteps;
        if (unitState[i] == 20 || unitState[i] == 21) {
            entityVelX[i] = 0;
            entityVelY[i] = 0;
        }
        // Truncating division means a velocity smaller in size than numSteps moves nothing in that
        // step.
        moveEntity(i, entityVelX[i] / numSteps, entityVelY[i] / numSteps);
        int newX = unitX[i];
        int newY = unitY[i];
        boolean skipChunks;
        // Contact is checked only for living units that are not chasing, on step 0, or on every
        // even step for unit 0. A true result ends the step.
        if (unitHealth[i] > 0 && !animPlaying[i] && ((((step & 1) == 0) && i == 0) || step == 0)) {
            skipChunks = true;
            if (checkCollision(i, oldX, oldY, newX, newY)) return;
        } else {
            skipChunks = false;
        }
        int top = boxTop[entityType[i]];
        int bottom = boxBottom[entityType[i]];
        int left = boxLeft[entityType[i]];
        int right = boxRight[entityType[i]];
        // The window covers the unit's box plus one extra cell on every side. The extra cells are
        // the margin that the wall loop below skips.
        int winLeftCol = (newX - left) / cellWidthFixed - 1;
        int winRightCol = (newX + right) / cellWidthFixed + 1;
        int winTopRow = (newY + top) / cellHeightFixed + 1;
        int winBottomRow = (newY - bottom) / cellHeightFixed - 1;
        int winCols = winRightCol - winLeftCol + 1;
        int winRows = winTopRow - winBottomRow + 1;
        // copy the solid bits of the map cells around the unit
        if (!skipChunks) {
            // Here winRow counts window rows and winCol counts window columns. Each window cell
            // copies its map cell's four sub-rows.
            for (int winRow = 0; winRow < winRows; winRow++) {
                int chunkRow = (winBottomRow + winRow + chunkHeight) / chunkHeight - 1;
                int cellRow = winBottomRow + winRow - chunkRow * chunkHeight;
                for (int winCol = 0; winCol < winCols; winCol++) {
                    int chunkCol = (winLeftCol + winCol + chunkWidth) / chunkWidth - 1;
                    int cellCol = winLeftCol + winCol - chunkCol * chunkWidth;
                    int chunk;
                    // Outside the map, or where chunkIndex is 0, the cell counts as empty. chunk is
                    // only read after the bounds checks pass.
                    if (chunkCol < 0 || chunkCol >= mapChunksX || chunkRow < 0 || chunkRow >= mapRows || (chunk = chunkIndex[chunkCol][chunkRow] - 1) == -1) {
                        cellOccupancy[winCol][winRow * 4] = cellOccupancy[winCol][winRow * 4 + 1] =
                                cellOccupancy[winCol][winRow * 4 + 2] = cellOccupancy[winCol][winRow * 4 + 3] = false;
                    } else {
                        cellOccupancy[winCol][winRow * 4] = solidCells[chunk][cellCol][cellRow * 4];
                        cellOccupancy[winCol][winRow * 4 + 1] = solidCells[chunk][cellCol][cellRow * 4 + 1];
                        cellOccupancy[winCol][winRow * 4 + 2] = solidCells[chunk][cellCol][cellRow * 4 + 2];
                        cellOccupancy[winCol][winRow * 4 + 3] = solidCells[chunk][cellCol][cellRow * 4 + 3];
                    }
                }
            }
        }
        if (unitState[i] != 20 && unitState[i] != 21) {
            for (int item = 0; item < itemCount; item++) {
                if (itemLife[item] > 0 && Math.abs(unitX[i] - itemX[item]) < screenWidthFixed && Math.abs(unitY[i] - itemY[item]) < screenHeightFixed) {
                    int itemH = cellHeightFixed / 4;
                    int itemLeft = cellWidthFixed / 8;
                    int itemRight = cellWidthFixed / 8;
                    // Items of itemType 6 get a box half a cell tall and a full cell wide. The
                    // others get a box a quarter cell tall and a quarter cell wide.
                    if (itemType[item] == 6) {
                        itemH = 1 * cellHeightFixed / 2;
                        itemLeft = cellWidthFixed / 2;
                        itemRight = cellWidthFixed / 2;
                    }
                    if (checkCollision(unitX[i], unitY[i], top, -bottom, right, -left, itemX[item], itemY[item], itemH, -1, itemRight, -itemLeft)) {
                        // Every overlap is passed to touchItem. Only items with itemSolid
                        // set also block the unit.
                        touchItem(item, i);
                        // A unit that started below the item is put just under it. One that
                        // started more than half the item height above it is put on top and
                        // counts as standing.
                        if (oldY < itemY[item] - 1 - top && itemSolid[item]) {
                            entityVelY[i] = 0;
                            unitY[i] = itemY[item] - 1 - top - 1;
                            occupied = true;
                        } else if (oldY > itemY[item] + (itemH + 1) / 2 + bottom && itemSolid[item]) {
                            entityVelY[i] = 0;
                            unitY[i] = itemY[item] + itemH + bottom + 1;
                            occupied = true;
                        }
                    }
                }
            }
        }
        // Unit-to-unit pushing only happens in gameState 0, or in gameState 1 in the duel.
        if (unitHealth[i] > 0 && entityType[i] != 8 && entityActive[i] && (gameState == 0 || (gameState == 1 && currentScene == sceneDuel)) && unitState[i] != 20 && unitState[i] != 21) {
            for (int other = 0; other < entityCount; other++) {
                if (i != other && entityType[other] != 8 && unitHealth[other] > 0 && entityActive[other] && unitState[other] != 20 && unitState[other] != 21
                        && Math.abs(unitX[i] - unitX[other]) < 2 * screenWidthFixed && Math.abs(unitY[i] - unitY[other]) < 2 * screenHeightFixed) {
                    int otherTop = boxTop[entityType[other]];
                    int otherBottom = boxBottom[entityType[other]];
                    int otherLeft = boxLeft[entityType[other]];
                    int otherRight = boxRight[entityType[other]];
                    // The other unit's box is narrowed to 60% of its width and 30% of its top. The
                    // moving unit uses 60% in width and height, but keeps its full bottom.
                    int otherTopScaled = 3 * otherTop / 10;
                    int otherLeftScaled = 6 * otherLeft / 10;
                    int otherRightScaled = 6 * otherRight / 10;
                    if (checkCollision(unitX[i], unitY[i], 6 * top / 10, -bottom, 6 * right / 10, -6 * left / 10, unitX[other], unitY[other],
                            otherTopScaled, -otherBottom, otherRightScaled, -otherLeftScaled)) {
                        // A unit with X equal to the other's is pushed right. Only upward velocity
                        // is cleared, and later overlapping units can override an earlier push.
                        if (unitX[i] < unitX[other]) {
                            if (entityVelY[i] > 0) entityVelY[i] = 0;
                            entityVelX[i] = 0;
                            unitX[i] = unitX[other] - otherLeftScaled - 6 * right / 10 - 1;
                        } else {
                            if (entityVelY[i] > 0) entityVelY[i] = 0;
                            entityVelX[i] = 0;
                            unitX[i] = unitX[other] + otherRightScaled + 6 * left / 10 + 1;
                        }
                        pushed = true;
                        if (unitY[i] < unitY[other] - otherBottom - top) {
                            if (entityVelY[i] > 0) entityVelY[i] = 0;
                            unitY[i] = unitY[other] - otherBottom - top - 1;
                            occupied = true;
                        } else if (unitY[i] > unitY[other] + otherTopScaled + bottom) {
                            if (entityVelY[i] > 0) entityVelY[i] = 0;
                            unitY[i] = unitY[other] + otherTopScaled + bottom + 1;
                            occupied = true;
                        }
                    }
                }
            }
        }
        // Walls are skipped for type 5. Dead units collide with walls even when inactive.
        if (entityType[i] != 5 && (entityActive[i] || unitHealth[i] <= 0) && unitState[i] != 20 && unitState[i] != 21) {
            // Starting at sub-row 3 and column 1, and stopping one short of the end, keeps the ±1
            // neighbour lookups inside cellOccupancy.
            for (int winSub = 3; winSub < winRows * 4 - 4; winSub++) {
                for (int winCol = winCols - 2; winCol >= 1; winCol--) {
                    if (cellOccupancy[winCol][winSub]) {
                        if (unitY[i] != oldY) {
                            // A solid sub-cell is cellWidthFixed wide and cellHeightFixed / 4 tall. Each
                            // face is tested only when the neighbour on that side is empty. A
                            // floor hit lifts the unit 2 above the sub-cell and marks it as
                            // standing.
                            if (unitY[i] <= oldY && !cellOccupancy[winCol][winSub + 1] && checkCollision(unitX[i], unitY[i], -bottom + 1, -bottom, right, -left, (winLeftCol + winCol) * cellWidthFixed, (winBottomRow * 4 + winSub) * cellHeightFixed / 4, cellHeightFixed / 4, 0, cellWidthFixed, 0)) {
                                entityVelY[i] = 0;
                                unitY[i] = (winBottomRow * 4 + winSub + 1) * cellHeightFixed / 4 + bottom + 2;
                                occupied = true;
                            }
                            // A ceiling hit puts the unit 4 below the sub-cell but does not mark
                            // it as standing.
                            if (unitY[i] >= oldY && !cellOccupancy[winCol][winSub - 1] && checkCollision(unitX[i], unitY[i], top, top - 1, right, -left, (winLeftCol + winCol) * cellWidthFixed, (winBottomRow * 4 + winSub) * cellHeightFixed / 4, cellHeightFixed / 4, 0, cellWidthFixed, 0)) {
                                entityVelY[i] = 0;
                                unitY[i] = (winBottomRow * 4 + winSub) * cellHeightFixed / 4 - top - 4;
                            }
                        }
                        if (unitX[i] != oldX) {
                            // The side tests use a one-unit strip at the unit's left or right edge
                            // and leave it 2 units clear of the cell.
                            if (unitX[i] <= oldX && !cellOccupancy[winCol + 1][winSub] && checkCollision(unitX[i], unitY[i], top, -bottom, -left + 1, -left, (winLeftCol + winCol) * cellWidthFixed, (winBottomRow * 4 + winSub) * cellHeightFixed / 4, cellHeightFixed / 4, 0, cellWidthFixed, 0)) {
                                entityVelX[i] = 0;
                                unitX[i] = (winLeftCol + winCol + 1) * cellWidthFixed + left + 2;
                                pushed = true;
                            }
                            if (unitX[i] >= oldX && !cellOccupancy[winCol - 1][winSub] && checkCollision(unitX[i], unitY[i], top, -bottom, right, right - 1, (winLeftCol + winCol) * cellWidthFixed, (winBottomRow * 4 + winSub) * cellHeightFixed / 4, cellHeightFixed / 4, 0, cellWidthFixed, 0)) {
                                entityVelX[i] = 0;
                                unitX[i] = (winLeftCol + winCol) * cellWidthFixed - right - 2;
                                pushed = true;
                            }
                        }
                    }
                }
            }

        }
        // While cooldown is nonzero, states 10 and 11 are kept.
        if (cooldown[i] == 0 || (unitState[i] != 11 && unitState[i] != 10)) {
            if (!animPlaying[i] && hasGravity[entityType[i]]) {
                if (unitState[i] != 4 && unitState[i] != 5 && unitState[i] != 6 && unitState[i] != 7 && unitState[i] != 20) {
                    if (unitState[i] == 21) return;
                    if (!occupied) {
                        // A unit that found no support becomes airborne with the same low bit:
                        // 28/29 while velY is positive, 30/31 otherwise.
                        unitState[i] = (byte) ((unitState[i] & 1) == 0 ? (entityVelY[i] > 0 ? 28 : 30) : (entityVelY[i] > 0 ? 29 : 31));
                    } else if (unitState[i] != 15) {
                        if (unitState[i] == 14) return;
                        // Unit 0 shows a moving state when pushed against something, even with
                        // zero velocity.
                        if (entityVelX[i] != 0 || (pushed && i == 0)) {
                            unitState[i] = (byte) ((unitState[i] & 1) == 0 ? 2 : 3);
                        } else {
                            unitState[i] = (byte) ((unitState[i] & 1) == 0 ? 0 : 1);
                        }
                    }
                }
            }
        }
    }

    private static void checkSceneTriggers() {
        int chunk = -1;
        // Finds the chunk that holds unit 0. chunkIndex is one-based, so a 0 there leads to
        // leaveRisingWater.
        int chunkCol = unitX[0] / (cellWidthFixed * chunkWidth);
        int chunkRow = unitY[0] / (cellHeightFixed * chunkHeight);
        if (chunkCol >= 0 && chunkCol < mapChunksX && chunkRow >= 0 && chunkRow < mapRows) {
            chunk = chunkIndex[chunkCol][chunkRow] - 1;
        }
        if (chunk >= 0) {
            int top = boxTop[entityType[0]];
            int bottom = boxBottom[entityType[0]];
            int left = boxLeft[entityType[0]];
            int right = boxRight[entityType[0]];
            for (int cell = 0; cell < cellCodes[chunk].length; cell++) {
                int trigX = (chunkMapX[chunk] * chunkWidth + cellOffsetX[chunk][cell]) * cellWidthFixed;
                int trigY = (chunkMapY[chunk] * chunkHeight + cellOffsetY[chunk][cell]) * cellHeightFixed;
                // A repeating code gives a trigger box one cell tall. Otherwise the box reaches a
                // further cell below.
                if (checkCollision(unitX[0], unitY[0], top, -bottom, right, -left, trigX, trigY, cellHeightFixed,
                        codeRepeats[cellCodes[chunk][cell]] ? 0 : -cellHeightFixed, cellWidthFixed, 0)) {
                    // code 32 only triggers when the player stands in the middle half of the cell
                    if (cellCodes[chunk][cell] != sceneClimb || unitX[0] > (chunkMapX[chunk] * chunkWidth + cellOffsetX[chunk][cell]) * cellWidthFixed + (cellWidthFixed >> 2) && unitX[0] < (chunkMapX[chunk] * chunkWidth + cellOffsetX[chunk][cell]) * cellWidthFixed + 3 * (cellWidthFixed >> 2)) {
                        // Every code except 32 triggers on any overlap. For example, with
                        // cellWidthFixed 16 a code 32 cell needs X strictly between cell X + 4 and
                        // cell X + 12.
                        enterTile(chunk, cell);
                    }
                    // The first overlapping cell ends the search, even when code 32 did not
                    // trigger, and then leaveRisingWater is not called.
                    return;
                }
            }
        }
        leaveRisingWater();
    }

    // True when the given box overlaps any active item
    private static boolean overlapsItem(int testX, int testY, int extentUp, int extentDown,
                                     int extentRight, int extentLeft) {
        // Every item uses a box one cell tall and one cell wide here, whatever its itemType.
        int itemH = cellHeightFixed;
        int itemLeft = cellWidthFixed / 2;
        int itemRight = cellWidthFixed / 2;
        for (int i = 0; i < itemCount; i++) {
            if (itemLife[i] > 0 && checkCollision(testX, testY, extentUp, extentDown, extentRight, extentLeft,
                    itemX[i], itemY[i], itemH, -1, itemRight, -itemLeft)) {
                return true;
            }
        }
        return false;
    }

    /**
     * State and action are set together. advanceUnitAnim reads actionIndex through the animation tables
     * while the unit is in states 12 or 13.
     */
    private static void setUnitState(int unitIndex, byte state, byte actionId) {
        unitState[unitIndex] = state;
        actionIndex[unitIndex] = actionId;
        enterState(unitIndex, state);
    }


  /**
   * Skips attackers with no health left, then tests the current attack box against every other
   * live unit that is active or of type 8.
   */
  private static void applyAttack(int attacker) {
    if (unitHealth[attacker] <= 0) {
      return;
    }
    byte type = entityType[attacker];
    byte action = actionIndex[attacker];
    applyAbilities(attacker);
    for (int target = 0; target < entityCount; ++target) {
      // Units in state 4 or 5 are skipped as targets and take no damage.
      if (target != attacker && (entityActive[target] || entityType[target] == 8)) {
        if (unitHealth[target] > 0) {
          if (unitState[target] != 4) {
            if (unitState[target] != 5) {
              final int tgtTop = boxTop[entityType[target]];
              // In states 20 and 21 the target's bottom extent uses boxTop as well, so its box is
              // symmetric.
              final int tgtBottom = (unitState[target] == 20 || unitState[target] ==
                      21) ? boxTop[entityType[target]] : boxBottom[entityType[target]];
              final int tgtLeft = boxLeft[entityType[target]];
              final int tgtRight = boxRight[entityType[target]];
              // Positions carry 10 fractional bits, so every value is shifted right by 10 to
              // compare whole pixels. The attacker's horizontal extents come from attackFront or
              // attackBack depending on whether it is in state 13 or 12.
              if (checkCollision(unitX[attacker] >> 10,
                      unitY[attacker] >> 10,
                      attackTop[type][action],
                      -attackBottom[type][action],
                      (unitState[attacker] == 13) ? attackFront[type][action] :
                              attackBack[type][action],
                      -((unitState[attacker] == 12) ? attackFront[type][action] :
                              attackBack[type][action] ),
                      unitX[target] >> 10,
                      unitY[target] >> 10,
                      tgtTop >> 10,
                      -(tgtBottom >> 10),
                      tgtRight >> 10,
                      -(tgtLeft >> 10)) &&
                      !resolveAttack(attacker, target)) {
                unitHealth[target] -= actionDamage[type][action];
                if (unitHealth[target] <= 0) {
                  // Health is clamped at zero. The death frame (4 or 5) follows the parity of the
                  // target's current state, as the hit frame (8 or 9) does.
                  unitHealth[target] = 0;
                  enterState(target, ((unitState[target] & 0x1) == 0x0) ? 4 : 5);
                } else if (actionDamage[type][action] > 0) {
                  enterState(target, ((unitState[target] & 0x1) == 0x0) ? 8 : 9);
                }
              }
            }
          }
        }
      }
    }
  }

  private static void moveEntity(final int index, final int vx, final int vy) {
    unitX[index] += vx;
    unitY[index] += vy;
    // Only unit 0 triggers scene sceneFallDeath: when its downward speed passes twice cameraMinStepY, or it drops
    // below y 0, outside state 1. This test runs before the kill below, so both happen on the same
    // step.
    if (index == 0 &&
            (entityVelY[index] < -2 * cameraMinStepY || unitY[index] < 0) &&
            gameState != 1) {
      beginScene(sceneFallDeath);
    }
    // Falling below y 0 kills the unit and stops it.
    if (unitY[index] < 0) {
      unitHealth[index] = 0;
      entityVelX[index] = 0;
      entityVelY[index] = 0;
    }
  }

  private static void moveItem(final int index, final boolean falling) {
    // With falling set, the vertical speed drops by 6144 per call, which is 6 pixels at 10 fractional
    // bits.
    if (falling) {
      itemVelY[index] -= 6144;
    }
    // Only entries with a positive timer move. Reaching y below 0 clears the timer and both
    // speeds, which takes the entry out of drawItems.
    if (itemLife[index] <= 0) {
      return;
    }
    itemX[index] += itemVelX[index];
    itemY[index] += itemVelY[index];
    if (itemY[index] < 0) {
      itemLife[index] = 0;
      itemVelX[index] = 0;
      itemVelY[index] = 0;
    }
  }

  private static void drawEntity(final int index, final Graphics g) {
    // The health bar is centred on the sprite's box width and sits above it.
    final int topPx = boxTop[entityType[index]] >> 10;
    final int boxWidthPx = -(boxLeft[entityType[index]] >> 10) + (boxRight[
            entityType[index]] >> 10);
    final int screenX = boxWidthPx / 2 + (unitX[index] >> 10) - viewPixelX;
    final int screenY = -topPx + screenHeight - (unitY[index] >> 10) + viewPixelY;
    // Unit 0 never gets a health bar, and none is drawn while a cutscene runs.
    if (!cutsceneActive && unitHealth[index] > 0 && index != 0 && entityActive[index]) {
      if (healthBarStyle == 0) {
        final int healthBarX = screenX - (healthBarImage.getWidth() >> 1);
        final int healthBarY = screenY - 15 - healthBarImage.getHeight();
        // Clip the health bar image to the remaining share of health
        g.setClip(healthBarX,
                0,
                healthBarImage.getWidth() * unitHealth[index] /
                        maxHealth[entityType[index]],
                screenHeight);
        g.drawImage(healthBarImage, healthBarX, healthBarY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
      } else if (healthBarStyle == 1) {
        g.setColor(255, 0, 0);
        final int textX = screenX - 10;
        final int textY = screenY - 15;
        // Text health is shown only when the type has a positive maximum.
        if (maxHealth[entityType[index]] > 0) {
          g.drawString("" + unitHealth[index] + "/" +
                          maxHealth[entityType[index]],
                  textX,
                  textY,
                  0);
        }
      }
    }
    // Types 3, 9 and 10 are drawn with the variant call, which also takes the unit's effect bytes.
    if (entityType[index] != 9 && entityType[index] != 3 && entityType[index] != 10) {
      drawSprite(sprites[spriteOfType[entityType[index]]],
              unitSeq[index],
              unitFrame[index],
              (unitX[index] >> 10) - viewPixelX -
                      partDeltaX(sprites[spriteOfType[entityType[index]]],
                              unitSeq[index],
                              unitFrame[index],
                              0),
              screenHeight - (unitY[index] >> 10) + viewPixelY -
                      partDeltaY(sprites[spriteOfType[entityType[index]]],
                              unitSeq[index],
                              unitFrame[index],
                              0),
              2,
              g);
      return;
    }
    drawSpriteVariant(sprites[spriteOfType[entityType[index]]],
            unitSeq[index],
            unitFrame[index],
            (unitX[index] >> 10) - viewPixelX -
                    partDeltaX(sprites[spriteOfType[entityType[index]]],
                            unitSeq[index],
                            unitFrame[index],
                            0),
            screenHeight - (unitY[index] >> 10) + viewPixelY -
                    partDeltaY(sprites[spriteOfType[entityType[index]]],
                            unitSeq[index],
                            unitFrame[index],
                            0),
            2,
            g,
            unitVariantA[index],
            unitVariantB[index]);
  }

  private static void drawEffects(final Graphics g, final boolean behindUnits) {
    for (int i = 0; i < effectSlotCount; ++i) {
      if (effectSlotType[i] != -1) {
        // behindUnits picks the effects drawn before the entity pass (true) or after it (false).
        if (effectBehind[effectSlotType[i]] == behindUnits) {
          if (-effectSlotY[i] + viewY > -2 * screenHeightFixed &&
                  -effectSlotY[i] + viewY < screenHeightFixed &&
                  effectSlotX[i] - viewX > -2 * screenWidthFixed &&
                  effectSlotX[i] - viewX < 2 * screenWidthFixed) {
            drawSprite(sprites[effectSprite[effectSlotType[i]]],
                    effectSeq[effectSlotType[i]],
                    effectSlotFrame[i],
                    (effectSlotX[i] >> 10) - (viewX >> 10),
                    screenHeight - (effectSlotY[i] >> 10) + (viewY >> 10),
                    2,
                    g);
          } else {
            // An effect outside the view margin is freed by setting its id to -1, so it is not
            // drawn again.
            effectSlotType[i] = -1;
          }
        }
      }
    }
  }

  private static void drawItems(final Graphics g) {
    // Items outside the margin are only skipped, not freed.
    for (int i = 0; i < itemCount; ++i) {
      if (itemLife[i] > 0) {
        if (-itemY[i] + viewY > -2 * screenHeightFixed &&
                -itemY[i] + viewY < screenHeightFixed &&
                itemX[i] - viewX > -screenWidthFixed &&
                itemX[i] - viewX < 2 * screenWidthFixed) {
          drawItem(i, g);
        }
      }
    }
  }

  private static void drawItem(final int index, final Graphics g) {
    drawSprite(sprites[itemTypeSprite[itemType[index]]],
            itemSeq[index],
            itemFrame[index],
            (itemX[index] >> 10) - viewPixelX,
            screenHeight - (itemY[index] >> 10) + viewPixelY,
            2,
            g);
  }

  private static void renderFrame(final Graphics g) {
    // The camera is kept with 10 fractional bits; drawing uses whole pixels.
    viewPixelX = viewX >> 10;
    viewPixelY = viewY >> 10;
    if (gameState == 0) {
      drawScenery(g);
      drawMap(g);
      paintHud(g);
      return;
    }
    if (gameState == 1) {
      drawSceneView(g);
      return;
    }
    if (gameState == 7) {
      drawScenery(g);
      drawMap(g);
      g.setColor(0, 0, 0);
      // Closing bars grow with transitionTick over a range of transitionLength. Example:
      // transitionLength 10, transitionTick 5, height 200 gives 5*200/20 = 50, so the top bar is
      // 51 pixels tall and the bottom bar starts at y 149.
      // transitionLength must not be zero.
      g.fillRect(0,
              0,
              screenWidth,
              1 + transitionTick * screenHeight / (transitionLength * 2));
      g.fillRect(0,
              -1 + screenHeight - transitionTick * screenHeight / (transitionLength * 2),
              screenWidth,
              3 + transitionTick * screenHeight / (transitionLength * 2));
      return;
    }
    if (gameState == 8) {
      drawScenery(g);
      drawMap(g);
      g.setColor(0, 0, 0);
      // The same bars with (transitionLength - transitionTick), so they shrink as transitionTick grows.
      g.fillRect(0,
              0,
              screenWidth,
              1 + (transitionLength - transitionTick) * screenHeight / (transitionLength * 2));
      g.fillRect(0,
              -1 + screenHeight - (transitionLength - transitionTick) * screenHeight / (transitionLength * 2),
              screenWidth,
              3 + (transitionLength - transitionTick) * screenHeight / (transitionLength * 2));
      return;
    }
    if (gameState == 9) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      GameScreen.drawLoadingBar(g, loadStep, loadStepCount);
      // Once loadStep reaches loadStepCount, text block 74 is shown instead of the 73 lines.
      if (loadStep >= loadStepCount) {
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
              GameScreen.loadingDots.toString(),
              lastX,
              screenHeight - 2 * TextRenderer.lineHeight(73),
              0,
              0,
              g,
              0);
      // Animated dots after the last line, reset after five
      GameScreen.loadingDots.append(".");
      // StringBuffer.delete clamps the end to the length, so this empties the buffer.
      if (GameScreen.loadingDots.length() == 6) {
        GameScreen.loadingDots.delete(0, 10);
      }
    } else {
      drawScreenByState(g);
    }
  }

  private static void drawTileLayer(final Graphics g, final int layer,
                                    final int fromX, final int fromY,
                                    final int colCount, final int rowCount) {
    // Integrity check against the string table; skip drawing on mismatch
    if (checkIdC != hashString(stringTable[11]) - keyOffset) {
      return;
    }
    byte spriteIndex;
    // The sprite for tile layer L is layerSprites[2 + L]; object layers use layerSprites[5 + L].
    spriteIndex = layerSprites[2 + layer];
    final int shiftScale;
    shiftScale = cellHeightPx >> 2;
    for (int y = fromY; y < fromY + rowCount; ++y) {
      final int chunkY = y / chunkHeight;
      final int cellRow = y - chunkY * chunkHeight;
      for (int x = fromX; x < fromX + colCount; ++x) {
        final int chunkX;
        // A chunk index of 0 marks an empty chunk; other values are 1-based chunk ids.
        if (chunkIndex[chunkX = x / chunkWidth][chunkY] - 1 != -1) {
          if (chunkTiles[layer][(chunkIndex[chunkX][chunkY] - 1)] != null) {
            final int cellCol = x - chunkX * chunkWidth;
            final byte tile;
            // A cell value of 0 means no tile; other values are 1-based frames. The y offset from
            // tileShift is scaled by cellHeightPx / 4.
            if ((tile = chunkTiles[layer][(chunkIndex[chunkX][chunkY] - 1)][cellCol][cellRow]) != 0) {
              drawSprite(sprites[spriteIndex],
                      tile - 1,
                      frameTick,
                      x * cellWidthPx - viewPixelX,
                      screenHeight - ((y + 1) * cellHeightPx - viewPixelY) +
                              tileShift[layer][(chunkIndex[chunkX][chunkY] - 1)][cellCol][cellRow] *
                                      shiftScale,
                      2,
                      g);
            }
          }
        }
      }
    }
  }

  private static void drawEntities(final Graphics g, final boolean trailPass) {
    // drawUnitLayer runs in both passes. The true pass draws nothing else, so the entity pass happens
    // only once, on the false call.
    if (drawUnitLayer(g, trailPass) || trailPass) {
      return;
    }
    // Unit 0 is always drawn, before all others, without culling.
    drawEntity(0, g);
    for (int i = 1; i < entityCount; ++i) {
      // Dead units still draw in states 4 to 7, and type 5 is drawn regardless of health or
      // position.
      if (unitHealth[i] > 0 || unitState[i] == 6 || unitState[i] == 7 ||
              unitState[i] == 4 || unitState[i] == 5 || entityType[i] == 5) {
        if (unitY[i] - viewY - 2 * boxBottom[entityType[i]] < screenHeightFixed &&
                unitY[i] - viewY + 2 * boxTop[entityType[i]] > 0 &&
                unitX[i] - viewX + 2 * boxRight[entityType[i]] > 0 &&
                unitX[i] - viewX - 2 * boxLeft[entityType[i]] <
                        screenWidthFixed ||
                entityType[i] == 5) {
          drawEntity(i, g);
        }
      }
    }
  }

  // Draws the visible tile and object layers with entities, items and effects between them
  private static void drawMap(final Graphics g) {
    // Visible tile range from the camera and sprite 0's bounds, clamped to the map in tiles.
    int fromCol = (viewPixelX - sprites[0].maxRight) / cellWidthPx;
    int fromRow = (viewPixelY - sprites[0].maxBottom) / cellHeightPx;
    int toCol = (viewPixelX + screenWidth - sprites[0].minLeft) /
            cellWidthPx;
    int toRow = (viewPixelY + screenHeight - sprites[0].minTop +
            cellHeightPx) / cellHeightPx;
    if (fromCol < 0) {
      fromCol = 0;
    }
    if (fromRow < 0) {
      fromRow = 0;
    }
    if (toCol >= mapChunksX * chunkWidth) {
      toCol = mapChunksX * chunkWidth - 1;
    }
    if (toRow >= mapRows * chunkHeight) {
      toRow = mapRows * chunkHeight - 1;
    }
    final int colCount = toCol - fromCol + 1;
    final int rowCount = toRow - fromRow + 1;
    // Object chunks use wider margins (one screen left and two above, two right and one below),
    // since a chunk's anchors are placed relative to its origin.
    int fromChunkCol = (viewPixelX - screenWidth) / (cellWidthPx * chunkWidth);
    int fromChunkRow = (viewPixelY - 2 * screenHeight) / (cellHeightPx * chunkHeight);
    int toChunkCol = (viewPixelX + 2 * screenWidth) / (cellWidthPx * chunkWidth);
    int toChunkRow = (viewPixelY + screenHeight) / (cellHeightPx * chunkHeight);
    if (fromChunkCol < 0) {
      fromChunkCol = 0;
    }
    if (fromChunkRow < 0) {
      fromChunkRow = 0;
    }
    if (toChunkCol >= mapChunksX) {
      toChunkCol = mapChunksX - 1;
    }
    if (toChunkRow >= mapRows) {
      toChunkRow = mapRows - 1;
    }
    final int chunkCols = 1 + toChunkCol - fromChunkCol;
    final int chunkRows = 1 + toChunkRow - fromChunkRow;
    // Draw order sets overlap: tiles 0, objects 0, tiles 1, items, front-flag effects,
    // entities, the other effects, objects 1, tiles 2, objects 2.
    drawEntities(g, true);
    drawTileLayer(g, 0, fromCol, fromRow, colCount, rowCount);
    drawObjectLayer(g, 0, fromChunkCol, fromChunkRow, chunkCols, chunkRows);
    drawTileLayer(g, 1, fromCol, fromRow, colCount, rowCount);
    drawItems(g);
    drawEffects(g, true);
    drawEntities(g, false);
    drawEffects(g, false);
    drawObjectLayer(g, 1, fromChunkCol, fromChunkRow, chunkCols, chunkRows);
    drawTileLayer(g, 2, fromCol, fromRow, colCount, rowCount);
    drawObjectLayer(g, 2, fromChunkCol, fromChunkRow, chunkCols, chunkRows);
  }

  private static void drawObjectLayer(final Graphics g, final int layer,
                                      final int fromChunkCol, final int fromChunkRow,
                                      final int chunkCols, final int chunkRows) {
    // Integrity check against the string table; skip drawing on mismatch
    if (checksumA != hashString(stringTable[5]) - keyOffset) {
      return;
    }
    final byte spriteIndex;
    spriteIndex = layerSprites[5 + layer];
    for (int i = fromChunkRow; i < fromChunkRow + chunkRows; ++i) {
      // Columns are drawn right to left, so chunks further left are drawn over their right-hand
      // neighbours.
      for (int j = fromChunkCol + chunkCols - 1; j >= fromChunkCol; --j) {
        if (chunkIndex[j][i] - 1 != -1) {
          if (chunkTiles[layer][(chunkIndex[j][i] - 1)] != null &&
                  anchorIds[layer][(chunkIndex[j][i] - 1)] != null) {
            final int anchorCount = anchorIds[layer][(chunkIndex[j][i] - 1)].length;
            // The chunk's pixel origin comes from chunkMapX and chunkMapY for that chunk id,
            // times the chunk size in pixels.
            final int chunkPixelX = chunkMapX[(chunkIndex[j][i] -
                    1)] * chunkWidth * cellWidthPx;
            final int chunkPixelY = chunkMapY[(chunkIndex[j][i] - 1)] *
                    chunkHeight * cellHeightPx;
            for (int k = 0; k < anchorCount; ++k) {
              drawSprite(sprites[spriteIndex],
                      anchorIds[layer][(chunkIndex[j][i] - 1)][k],
                      frameTick,
                      chunkPixelX + anchorX[layer][(chunkIndex[j][i] - 1)][k] * cellWidthPx +
                              anchorOffsetX[layer][(chunkIndex[j][i] - 1)][k] -
                              viewPixelX,
                      screenHeight - (chunkPixelY +
                              (anchorY[layer][(chunkIndex[j][i] - 1)][k] + 1) *
                                      cellHeightPx - anchorOffsetY[layer][(
                              chunkIndex[j][i] - 1)][k] - viewPixelY),
                      2,
                      g);
            }
          }
        }
      }
    }
  }

  // Sine from the quarter-wave table for an angle with 720 steps per turn
  private static int sinLookup(int halfDegrees) {
    // The table covers one quarter turn (indices 0 to 180). The other quarters mirror or negate
    // it; for example 450 gives -sinTable[90]. Adding 7200 keeps angles down to -7200
    // non-negative. Anything lower leaves a negative remainder, matches no branch and returns
    // 100000.
    if ((halfDegrees = (halfDegrees + 7200) % 720) >= 0 && halfDegrees <= 180) {
      return sinTable[halfDegrees];
    }
    if (halfDegrees >= 180 && halfDegrees <= 360) {
      return sinTable[360 - halfDegrees];
    }
    if (halfDegrees >= 360 && halfDegrees <= 540) {
      return -sinTable[halfDegrees - 360];
    }
    if (halfDegrees >= 540 && halfDegrees <= 720) {
      return -sinTable[720 - halfDegrees];
    }
    return 100000;
  }

  private static int cosLookup(int halfDegrees) {
    // 180 steps is a quarter turn, so the sine is read a quarter turn ahead.
    return sinLookup(halfDegrees + 180);
  }


    /**
     * Frees per-level data only. Step snapshots, saved names, HUD arrays, sequence steps and the
     * animation definitions survive, as do sprites 1, 6 and 8. Each null check lets it run on
     * partly loaded or already released data.
     */
    private static void releaseLevelData() {
        if (GameCanvas.sprites != null)
        {
            // Sprites 1, 6 and 8 stay loaded
            for (int i = 0; i < GameCanvas.sprites.length; i++) 
            {
                // release() runs before the slot is nulled so the sprite gives up what it holds.
                // Empty slots are skipped, so a partly filled array is fine.
                if (GameCanvas.sprites[i] != null && i != 1 && i != 6 && i != 8) 
                {
                    GameCanvas.sprites[i].release();
                    GameCanvas.sprites[i] = null;
                }
            }
        }
        // Inner rows are cleared before the outer reference is dropped; each block follows the
        // same pattern.
        if (GameCanvas.chunkIndex != null) {
            for (int i = 0; i < GameCanvas.chunkIndex.length; i++) {
                GameCanvas.chunkIndex[i] = null;
            }
            GameCanvas.chunkIndex = null;
        }
        GameCanvas.chunkMapX = null;
        GameCanvas.chunkMapY = null;
        if (GameCanvas.solidCells != null) {
            for (int i = 0; i < GameCanvas.solidCells.length; i++) {
                if (GameCanvas.solidCells[i] != null) 
                {
                    for (int j = 0; j < GameCanvas.solidCells[i].length; j++) 
                    {
                        GameCanvas.solidCells[i][j] = null;
                    }
                    GameCanvas.solidCells[i] = null;
                }
            }
            GameCanvas.solidCells = null;
        }
        if (GameCanvas.chunkTiles != null) 
        {
            for (int i = 0; i < GameCanvas.chunkTiles.length; i++) {
                if (GameCanvas.chunkTiles[i] != null) 
                {
                    for (int j = 0; j < GameCanvas.chunkTiles[i].length; j++) 
                    {
                        if (GameCanvas.chunkTiles[i][j] != null) 
                        {
                            for (int k = 0; k < GameCanvas.chunkTiles[i][j].length; k++) 
                            {
                                GameCanvas.chunkTiles[i][j][k] = null;
                            }
                            GameCanvas.chunkTiles[i][j] = null;
                        }
                    }
                    GameCanvas.chunkTiles[i] = null;
                }
            }
            GameCanvas.chunkTiles = null;
        }
        if (GameCanvas.tileShift != null) {
            for (int i = 0; i < GameCanvas.tileShift.length; i++) {
                if (GameCanvas.tileShift[i] != null) 
                {
                    for (int j = 0; j < GameCanvas.tileShift[i].length; j++) 
                    {
                        if (GameCanvas.tileShift[i][j] != null) 
                        {
                            for (int k = 0; k < GameCanvas.tileShift[i][j].length; k++) 
                            {
                                GameCanvas.tileShift[i][j][k] = null;
                            }
                            GameCanvas.tileShift[i][j] = null;
                        }
                    }
                    GameCanvas.tileShift[i] = null;
                }
            }
            GameCanvas.tileShift = null;
        }
        if (GameCanvas.anchorIds != null) {
            for (int i = 0; i < GameCanvas.anchorIds.length; i++) 
            {
                if (GameCanvas.anchorIds[i] != null) {
                    for (int j = 0; j < GameCanvas.anchorIds[i].length; j++) {
                        GameCanvas.anchorIds[i][j] = null;
                    }
                    GameCanvas.anchorIds[i] = null;
                }
            }
            GameCanvas.anchorIds = null;
        }
        if (GameCanvas.anchorX != null) 
        {
            for (int i = 0; i < GameCanvas.anchorX.length; i++) 
            {
                if (GameCanvas.anchorX[i] != null) {
                    for (int j = 0; j < GameCanvas.anchorX[i].length; j++) 
                    {
                        GameCanvas.anchorX[i][j] = null;
                    }
                    GameCanvas.anchorX[i] = null;
                }
            }
            GameCanvas.anchorX = null;
        }
        if (GameCanvas.anchorY != null) 
        {
            for (int i = 0; i < GameCanvas.anchorY.length; i++) {
                if (GameCanvas.anchorY[i] != null) {
                    for (int j = 0; j < GameCanvas.anchorY[i].length; j++) 
                    {
                        GameCanvas.anchorY[i][j] = null;
                    }
                    GameCanvas.anchorY[i] = null;
                }
            }
            GameCanvas.anchorY = null;
        }
        if (GameCanvas.anchorOffsetX != null) 
        {
            for (int i = 0; i < GameCanvas.anchorOffsetX.length; i++) 
            {
                if (GameCanvas.anchorOffsetX[i] != null) 
                {
                    for (int j = 0; j < GameCanvas.anchorOffsetX[i].length; j++) 
                    {
                        GameCanvas.anchorOffsetX[i][j] = null;
                    }
                    GameCanvas.anchorOffsetX[i] = null;
                }
            }
            GameCanvas.anchorOffsetX = null;
        }
        if (GameCanvas.anchorOffsetY != null) 
        {
            for (int i = 0; i < GameCanvas.anchorOffsetY.length; i++) 
            {
                if (GameCanvas.anchorOffsetY[i] != null) 
                {
                    for (int j = 0; j < GameCanvas.anchorOffsetY[i].length; j++) 
                    {
                        GameCanvas.anchorOffsetY[i][j] = null;
                    }
                    GameCanvas.anchorOffsetY[i] = null;
                }
            }
            GameCanvas.anchorOffsetY = null;
        }
        GameCanvas.entityType = null;
        GameCanvas.entityActive = null;
        GameCanvas.animPlaying = null;
        GameCanvas.doorOpen = null;
        GameCanvas.unitState = null;
        GameCanvas.actionIndex = null;
        GameCanvas.unitX = null;
        GameCanvas.unitY = null;
        GameCanvas.entityVelX = null;
        GameCanvas.entityVelY = null;
        GameCanvas.unitHealth = null;
        GameCanvas.unitCommand = null;
        GameCanvas.unitSeq = null;
        GameCanvas.unitFrame = null;
        GameCanvas.cooldown = null;
        GameCanvas.unitStunned = null;
        GameCanvas.unitVariantA = null;
        GameCanvas.unitVariantB = null;
        GameCanvas.itemType = null;
        GameCanvas.itemX = null;
        GameCanvas.itemY = null;
        GameCanvas.itemVelX = null;
        GameCanvas.itemVelY = null;
        GameCanvas.itemLife = null;
        GameCanvas.itemSeq = null;
        GameCanvas.itemFrame = null;
        GameCanvas.itemFalling = null;
        GameCanvas.itemSolid = null;
        GameCanvas.itemStage = null;
        GameCanvas.itemFallDelay = null;
        if (GameCanvas.cellCodes != null) {
            for (int i = 0; i < GameCanvas.cellCodes.length; i++) {
                GameCanvas.cellCodes[i] = null;
            }
            GameCanvas.cellCodes = null;
        }
        if (GameCanvas.channelVolumes != null) {
            for (int i = 0; i < GameCanvas.channelVolumes.length; i++) {
                GameCanvas.channelVolumes[i] = null;
            }
            GameCanvas.channelVolumes = null;
        }
        if (GameCanvas.cellOffsetX != null) 
        {
            for (int i = 0; i < GameCanvas.cellOffsetX.length; i++) 
            {
                GameCanvas.cellOffsetX[i] = null;
            }
            GameCanvas.cellOffsetX = null;
        }
        if (GameCanvas.cellOffsetY != null) 
        {
            for (int i = 0; i < GameCanvas.cellOffsetY.length; i++) 
            {
                GameCanvas.cellOffsetY[i] = null;
            }
            GameCanvas.cellOffsetY = null;

        }
        if (GameCanvas.cellVisits != null) 
        {
            for (int i = 0; i < GameCanvas.cellVisits.length; i++) 
            {
                GameCanvas.cellVisits[i] = null;
            }
            GameCanvas.cellVisits = null;
        }
        if (GameCanvas.cellParams != null) 
        {
            for (int i = 0; i < GameCanvas.cellParams.length; i++) 
            {
                if (GameCanvas.cellParams[i] != null) 
                {
                    for (int j = 0; j < GameCanvas.cellParams[i].length; j++) {
                        GameCanvas.cellParams[i][j] = null;
                    }
                    GameCanvas.cellParams[i] = null;
                }
            }
            GameCanvas.cellParams = null;
        }
        if (GameCanvas.areaType != null) 
        {
            for (int i = 0; i < GameCanvas.areaType.length; i++) 
            {
                GameCanvas.areaType[i] = null;
            }
            GameCanvas.areaType = null;
        }
        if (GameCanvas.areaFlags != null) 
        {
            for (int i = 0; i < GameCanvas.areaFlags.length; i++) 
            {
                GameCanvas.areaFlags[i] = null;
            }
            GameCanvas.areaFlags = null;
        }
        if (GameCanvas.areaX != null) 
        {
            for (int i = 0; i < GameCanvas.areaX.length; i++) 
            {
                GameCanvas.areaX[i] = null;
            }
            GameCanvas.areaX = null;
        }
        if (GameCanvas.areaY != null)
        {
            for (int i = 0; i < GameCanvas.areaY.length; i++) 
            {
                GameCanvas.areaY[i] = null;
            }
            GameCanvas.areaY = null;
        }
        // Asks for a collection right after the references go, so the memory is free before the
        // next level is loaded.
        System.gc();
    }

    /**
     * Full teardown. It first calls releaseLevelData, then drops everything that method keeps,
     * including the step snapshots. Anything that indexes them afterwards, such as loadState or
     * saveState, needs them allocated again first.
     */
    public static void releaseAllData()
    {
        releaseLevelData();
        GameCanvas.snapSkill = null;
        GameCanvas.snapSword = null;
        if (GameCanvas.snapIngredients != null) {
            for (int i = 0; i < GameCanvas.snapIngredients.length; i++) {
                GameCanvas.snapIngredients[i] = null;
            }
            GameCanvas.snapIngredients = null;
        }
        if (GameCanvas.snapSkillLevels != null) {
            for (int i = 0; i < GameCanvas.snapSkillLevels.length; i++) {
                GameCanvas.snapSkillLevels[i] = null;
            }
            GameCanvas.snapSkillLevels = null;
        }
        GameCanvas.snapCompanionChoice = null;
        GameCanvas.snapDuelOutcome = null;
        GameCanvas.snapRescueOutcome = null;
        if (GameCanvas.nameBuffers != null) {
            for (int i = 0; i < GameCanvas.nameBuffers.length; i++) {
                GameCanvas.nameBuffers[i] = null;
            }
            GameCanvas.nameBuffers = null;
        }
        GameCanvas.topScores = null;
        GameCanvas.potionChoices = null;
        GameCanvas.ingredientsFound = null;
        GameCanvas.carriedIngredients = null;
        if (GameCanvas.actionTable != null) {
            for (int i = 0; i < GameCanvas.actionTable.length; i++) {
                GameCanvas.actionTable[i] = null;
            }
            GameCanvas.actionTable = null;
        }
        GameCanvas.skillLevels = null;
        if (GameCanvas.skillCost != null) {
            for (int i = 0; i < GameCanvas.skillCost.length; i++) {
                GameCanvas.skillCost[i] = null;
            }
            GameCanvas.skillCost = null;
        }
        GameCanvas.stunTicks = null;
        GameCanvas.shieldTicks = null;
        if (GameCanvas.skillActions != null) {
            for (int i = 0; i < GameCanvas.skillActions.length; i++) {
                GameCanvas.skillActions[i] = null;
            }
            GameCanvas.skillActions = null;
        }
        GameCanvas.abilityUsed = null;
        GameCanvas.textBoxX = null;
        GameCanvas.textBoxY = null;
        GameCanvas.textBoxWidth = null;
        GameCanvas.textBoxHeight = null;
        GameCanvas.textWrapWidth = null;
        GameCanvas.textViewHeight = null;
        GameCanvas.textOffsetX = null;
        GameCanvas.textOffsetY = null;
        if (GameCanvas.textSequences != null) {
            for (int i = 0; i < GameCanvas.textSequences.length; i++) {
                if (GameCanvas.textSequences[i] != null) {
                    for (int j = 0; j < GameCanvas.textSequences[i].length; j++) {
                        GameCanvas.textSequences[i][j] = null;
                    }
                    GameCanvas.textSequences[i] = null;
                }
            }
            GameCanvas.textSequences = null;
        }
        GameCanvas.bgParams = null;
        // Unlike releaseLevelData, this frees every sprite, including 1, 6 and 8, and then the
        // array itself.
        if (GameCanvas.sprites != null) {
            for (int i = 0; i < GameCanvas.sprites.length; i++) {
                if (GameCanvas.sprites[i] != null) {
                    GameCanvas.sprites[i].release();
                    GameCanvas.sprites[i] = null;
                }
            }
            GameCanvas.sprites = null;
        }
        GameCanvas.spriteLevels = null;
        GameCanvas.layerSprites = null;
        GameCanvas.groundSeqs = null;
        GameCanvas.spriteOfType = null;
        GameCanvas.steelResist = null;
        GameCanvas.silverResist = null;
        GameCanvas.fireResist = null;
        if (GameCanvas.stateSeq != null) {
            for (int i = 0; i < GameCanvas.stateSeq.length; i++) {
                GameCanvas.stateSeq[i] = null;
            }
            GameCanvas.stateSeq = null;
        }
        if (GameCanvas.actionSeq != null) {
            for (int i = 0; i < GameCanvas.actionSeq.length; i++) {
                GameCanvas.actionSeq[i] = null;
            }
            GameCanvas.actionSeq = null;
        }
        if (GameCanvas.actionFollowSeq != null) {
            for (int i = 0; i < GameCanvas.actionFollowSeq.length; i++) {
                GameCanvas.actionFollowSeq[i] = null;
            }
            GameCanvas.actionFollowSeq = null;
        }
        if (GameCanvas.actionAnimMoves != null) {
            for (int i = 0; i < GameCanvas.actionAnimMoves.length; i++) {
                GameCanvas.actionAnimMoves[i] = null;
            }
            GameCanvas.actionAnimMoves = null;
        }
        if (GameCanvas.actionDamage != null) {
            for (int i = 0; i < GameCanvas.actionDamage.length; i++) {
                GameCanvas.actionDamage[i] = null;
            }
            GameCanvas.actionDamage = null;
        }
        if (GameCanvas.attackFront != null) {
            for (int i = 0; i < GameCanvas.attackFront.length; i++) {
                GameCanvas.attackFront[i] = null;
            }
            GameCanvas.attackFront = null;
        }
        if (GameCanvas.attackBack != null) {
            for (int i = 0; i < GameCanvas.attackBack.length; i++) {
                GameCanvas.attackBack[i] = null;
            }
            GameCanvas.attackBack = null;
        }
        if (GameCanvas.attackTop != null) {
            for (int i = 0; i < GameCanvas.attackTop.length; i++) {
                GameCanvas.attackTop[i] = null;
            }
            GameCanvas.attackTop = null;
        }
        if (GameCanvas.attackBottom != null) {
            for (int i = 0; i < GameCanvas.attackBottom.length; i++) {
                GameCanvas.attackBottom[i] = null;
            }
            GameCanvas.attackBottom = null;
        }
        if (GameCanvas.actionCooldown != null) {
            for (int i = 0; i < GameCanvas.actionCooldown.length; i++) {
                GameCanvas.actionCooldown[i] = null;
            }
            GameCanvas.actionCooldown = null;
        }
        GameCanvas.maxHealth = null;
        GameCanvas.walkSpeed = null;
        GameCanvas.wobbleY = null;
        GameCanvas.airSpeedX = null;
        GameCanvas.airSpeedY = null;
        GameCanvas.hasGravity = null;
        GameCanvas.boxTop = null;
        GameCanvas.boxBottom = null;
        GameCanvas.boxLeft = null;
        GameCanvas.boxRight = null;
        GameCanvas.itemTypeSprite = null;
        if (GameCanvas.itemSeqTable != null) {
            for (int i = 0; i < GameCanvas.itemSeqTable.length; i++) {
                GameCanvas.itemSeqTable[i] = null;
            }
            GameCanvas.itemSeqTable = null;
        }
        GameCanvas.itemStartLife = null;
        GameCanvas.effectSlotType = null;
        GameCanvas.effectSlotX = null;
        GameCanvas.effectSlotY = null;
        GameCanvas.effectSlotFrame = null;
        GameCanvas.effectSlotTimer = null;
        GameCanvas.effectSprite = null;
        GameCanvas.effectSeq = null;
        GameCanvas.effectLoops = null;
        GameCanvas.effectAutoRemove = null;
        GameCanvas.effectBehind = null;
        GameCanvas.codeRepeats = null;
        if (GameCanvas.cellOccupancy != null) {
            for (int i = 0; i < GameCanvas.cellOccupancy.length; i++) {
                GameCanvas.cellOccupancy[i] = null;
            }
            GameCanvas.cellOccupancy = null;
        }
        System.gc();
    }

    /**
     * Builds one vertical gradient strip that drawBackground tiles across the screen, plus the red
     * and blue 79x3 bars.
     */
    public static void createGradientImages() {
        GameCanvas.columnCount = 5;
        // The strip is one fifth of the screen wide. For a 240-wide screen that is 48 pixels.
        int rectangleWidth = screenWidth / GameCanvas.columnCount;
        // Palette size is capped at 250 entries, so every index fits in the 8 bits of a byte.
        int paletteSize = Math.min(250, screenHeight);
        int[] stripPalette = new int[paletteSize + 1];
        // Index 0 is never set, and no row below refers to it because row colours start at 1. Red
        // runs from 19 to 80 across the palette, green from 24 to 90 and blue from 15 to 57. For i
        // == paletteSize, red is 19 + 61 = 80.
        for (int i = 1; i <= paletteSize; ++i) 
        {
            stripPalette[i]=0xFF000000;
            stripPalette[i]|=((19+(i*61/paletteSize))&0xFF)<<16&0x00FF0000;
            stripPalette[i]|=((24+(i*66/paletteSize))&0xFF)<<8&0x0000FF00;
            stripPalette[i]|=(15+(i*42/paletteSize))&0x000000FF;
        }
        byte[] colors = new byte[rectangleWidth * screenHeight];
        for (int i = 0; i < screenHeight; i++) 
        {
            // Maps each row to a palette index from 1 up to paletteSize. With screenHeight 320 and
            // paletteSize 250, row 0 gets 1 and row 319 gets 1 + 79750 / 320 = 250.
            byte color = (byte)(1 + (i * paletteSize/screenHeight));
            for (int i2 = 0; i2 < rectangleWidth; i2++) 
            {
                colors[i * rectangleWidth + i2] = color;
            }
        }
        GameCanvas.backgroundImage = Sprite.createImage(rectangleWidth, screenHeight, (byte)0, colors, stripPalette);
        
        int barHeight = 3;
        int[] barPalette = new int[barHeight];
        barPalette[0] = 0xFFF50000; 
        barPalette[1] = 0xFFB70000; 
        barPalette[2] = 0xFF570000;
        // 237 = 79 pixels * 3 rows. Row i uses palette entry i, so the bar fades top to bottom
        // from the brightest to the darkest shade.
        colors = new byte[237];
        for (int i = 0; i < barHeight; i++) 
        {
            byte color = (byte)i;
            for (int i2 = 0; i2 < 79; i2++) 
            {
                colors[i * 79 + i2] = color;
            }
        }
        GameCanvas.redBarImage = Sprite.createImage(79, barHeight, (byte)0, colors, barPalette);

        barPalette = new int[barHeight];
        barPalette[0] = 0xFF00C0FF; 
        barPalette[1] = 0xFF0086B2; 
        barPalette[2] = 0xFF00526D;
        // Same 79x3 layout as the red bar, with a blue palette.
        colors = new byte[237];
        for (int i = 0; i < barHeight; i++) 
        {
            byte color = (byte)i;
            for (int i2 = 0; i2 < 79; i2++) 
            {
                colors[i * 79 + i2] = color;
            }
        }
        GameCanvas.blueBarImage = Sprite.createImage(79, barHeight, (byte)0, colors, barPalette);
    }

     /**
      * Draws columnCount + 1 copies so the remainder of the integer division is covered. On a
      * 242-wide screen, five 48-pixel strips reach 240, and the sixth covers the last 2 pixels.
      */
     public static void drawBackground(Graphics graphics) {
         for (int i = 0; i < GameCanvas.columnCount + 1; i++) {
             graphics.drawImage(GameCanvas.backgroundImage, i * (screenWidth / GameCanvas.columnCount), 0, 0);
         }
     }

    /**
     * Resets the run state and the score, then hands the selection reset to startNewRun.
     */
    public static void startArena() {
        arenaMode=true;
        arenaRound = 1;
        arenaStage = 0;
        arenaScore = 0;
        startNewRun();
    }

    /**
     * Ids 0 and 1 are fixed screens. Every other id, including negative ones, goes to
     * initAnimations shifted down by 2, so id 2 loads animation set 0.
     */
    public static void initStartupPart(int part) {
        if (part == 0) {
            initBackground();
        } else if (part == 1) {
            // The data has to be loaded before initHud, which reads GameScreen images and draws
            // text.
            initData(midlet);
            initHud();
        } else 
        {
            initAnimations(part - 2);
        }
    }

    /**
     * Sets up two HUD slots. Slot 0 sits near the bottom of the screen, with textOffsetY 4. Slot 1 sits
     * 10 pixels from the top, with textOffsetY 1.
     */
    private static void initHud() {
        GameCanvas.textBoxX = new short[2];
        GameCanvas.textBoxY = new short[2];
        GameCanvas.textBoxWidth = new short[2];
        GameCanvas.textBoxHeight = new short[2];
        GameCanvas.textWrapWidth = new short[2];
        GameCanvas.textViewHeight = new short[2];
        GameCanvas.textOffsetX = new short[2];
        GameCanvas.textOffsetY = new short[2];

        // GameScreen.images[imageIndex[3]] must already be loaded, or this throws.
        textBoxX[0] = (short)(2 + GameScreen.images[GameScreen.imageIndex[3]].getWidth());
        // Places slot 0 51 pixels above the bottom edge; on a 320-high screen it starts at 269.
        textBoxY[0] = (short)(GameCanvas.screenHeight - 53 + 2);
        textBoxWidth[0] = (short)(GameCanvas.screenWidth);
        textBoxHeight[0] = 49;
        // Reads textBoxX[0], so textBoxX[0] must be set first. With a 240-wide screen and a 20-wide image,
        // textBoxX[0] is 22 and this is 216.
        textWrapWidth[0] = (short)(GameCanvas.screenWidth - GameCanvas.textBoxX[0] - 2);
        textViewHeight[0] = 45;
        textOffsetX[0] = 0;
        textOffsetY[0] = 4;

        textBoxX[1] = (short)(2 + GameScreen.images[GameScreen.imageIndex[3]].getWidth());
        textBoxY[1] = 10;
        textBoxWidth[1] = (short)(GameCanvas.screenWidth);
        // Leaves a margin of textBoxY[1] above and below. On a 320-high screen that is 320 - 20 = 300.
        textBoxHeight[1] = (short)(GameCanvas.screenHeight - 2*textBoxY[1]);
       
        // Uses a margin of 8 instead of 2. With the numbers above, this is 210.
        textWrapWidth[1] = (short)(GameCanvas.screenWidth -  textBoxX[1] - 8);
       
        textViewHeight[1] = (short)(GameCanvas.screenHeight - 2*textBoxY[1]);

        textOffsetX[1] = 0;
        textOffsetY[1] = 1;

        // The sequence counters must be reset before wrapTexts walks the steps.
        sequenceId = 0;
        textStep = 0;
        selectedOption = 0;
        wrapTexts();

    }

  /**
   * Lays out the text ids 73 and 74 and every sequence step through TextRenderer. stringTable
   * needs at least 12 entries.
   */
  public static void wrapTexts() {
      // Nothing is laid out unless the lookup string check matches
      if(GameCanvas.checkIdC!=GameCanvas.hashString(GameCanvas.stringTable[11])-GameCanvas.keyOffset)
      {
          return;
      }

        // Ids 73 and 74 are given 90% of the screen width: 216 on a 240-wide screen.
        TextRenderer.layoutText(73, 9 * GameCanvas.screenWidth / 10, true);
        TextRenderer.layoutText(74, 9 * GameCanvas.screenWidth / 10, true);
        // Check for null steps
        if (textSequences == null) {return;}

        // Rows or entries that are null are skipped. Step values of -1 are placeholders and are
        // not drawn.
        for (int h = 0; h < textSequences.length; h++) {
            if (textSequences[h] == null)continue;

            for (int i = 0; i < textSequences[h].length; i++) {
                if (textSequences[h][i] == null)continue;
                    
                for (int i2 = 0; i2 < textSequences[h][i].length; i2++) 
                {
                    if (textSequences[h][i][i2] == -1) {
                                continue;
                    }

                    // Every step uses slot 0's text width, so initHud must have filled textWrapWidth
                    // first.
                    TextRenderer.layoutText(textSequences[h][i][i2], textWrapWidth[0], true);
                }

            }


        }
        // The counters are reset only when the steps are walked. On the early returns above,
        // selectedOption, cursorX and textScroll keep their old values.
        GameCanvas.selectedOption = 0;
        GameCanvas.cursorX = 0;
        GameCanvas.textScroll = 0;
       
    }

    /**
     * Writes the save record. loadState must read it in exactly this order: flag, two bytes, 12
     * step snapshots, a count byte, then one name and one score per entry.
     */
    public static void saveState(DataOutputStream dos) 
    {
        try 
        {
            dos.writeBoolean(GameCanvas.hintsOn);
	    dos.write(GameCanvas.highestStep);
            dos.write(GameCanvas.savedStep);
            // Each step snapshot is 12 bytes: skill, sword, 3 ingredients, 4 skill levels and 3
            // choices. The fixed part of the record is 3 + 12 * 12 = 147 bytes before the count.
            for (int i = 0; i < 12; i++) 
            {
                dos.write(GameCanvas.snapSkill[i]);
                dos.write(GameCanvas.snapSword[i]);
                // snapIngredients[i] needs at least 3 entries and snapSkillLevels[i] at least 4. The
                // snapshot arrays need 12 rows.
                dos.write(GameCanvas.snapIngredients[i], 0, 3);
                dos.write(GameCanvas.snapSkillLevels[i], 0, 4);
                dos.write(GameCanvas.snapCompanionChoice[i]);
                dos.write(GameCanvas.snapDuelOutcome[i]);
                dos.write(GameCanvas.snapRescueOutcome[i]);
            }
            
            
            // entryCount is a byte, so at most 127 entries can be written and read back.
            dos.write(GameCanvas.entryCount);
            
            for (int i = 0; i < GameCanvas.entryCount; i++) 
            {
                // A null name is written as an empty string, so each counter still follows its
                // name and loadState stays in step.
                if (GameCanvas.nameBuffers[i] == null) 
                {
                    dos.writeUTF("");
                } else {
                    dos.writeUTF(GameCanvas.nameBuffers[i].toString());
                }
                dos.writeInt(GameCanvas.topScores[i]);
            }
            // Any exception, for example from a null snapshot array, stops the write and is passed on,
            // so that the caller does not store the part written up to that point.
            return;
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Reads the record written by saveState. The snapshot arrays are filled in place and must
     * already exist with 12 rows of at least 3 and 4 entries. nameBuffers and topScores are created
     * fresh here.
     */
    public static void loadState(DataInputStream dis) {
        try 
        {
            // On any exception the method just returns. Fields read up to that point keep their
            // new values, and the rest keep their old ones.
            GameCanvas.hintsOn = dis.readBoolean();
	    GameCanvas.highestStep = dis.readByte();
            GameCanvas.savedStep = dis.readByte();
            for (int i = 0; i < 12; i++) 
            {
                GameCanvas.snapSkill[i] = dis.readByte();
                GameCanvas.snapSword[i] = dis.readByte();
                GameCanvas.snapIngredients[i][0] = dis.readByte();
                GameCanvas.snapIngredients[i][1] = dis.readByte();
                GameCanvas.snapIngredients[i][2] = dis.readByte();
                GameCanvas.snapSkillLevels[i][0] = dis.readByte();
                GameCanvas.snapSkillLevels[i][1] = dis.readByte();
                GameCanvas.snapSkillLevels[i][2] = dis.readByte();
                GameCanvas.snapSkillLevels[i][3] = dis.readByte();
                GameCanvas.snapCompanionChoice[i] = dis.readByte();
                GameCanvas.snapDuelOutcome[i] = dis.readByte();
                GameCanvas.snapRescueOutcome[i] = dis.readByte();
            }
        
            // readByte is signed. A negative count makes the array allocation below throw, and
            // that happens after the snapshot data has already been overwritten.
            GameCanvas.entryCount = dis.readByte();
            GameCanvas.nameBuffers = new StringBuffer[GameCanvas.entryCount];
            GameCanvas.topScores = new int[GameCanvas.entryCount];
            for (int i = 0; i < GameCanvas.entryCount; i++) 
            {
                // Every entry gets a buffer, so after a successful load nameBuffers holds no
                // nulls. An empty saved name becomes an empty buffer.
                GameCanvas.nameBuffers[i] = new StringBuffer();
                GameCanvas.nameBuffers[i].append(dis.readUTF());
                GameCanvas.topScores[i] = dis.readInt();
            }
            return;
        } catch (Exception ex) {

        }
    }


/**
 * If two item types are equal, the earlier test wins.
 */
private static boolean brewPotion(int type) {
	if(type == potionDamage) {
		return brewDamagePotion();
	} else {
		if(type == potionSpeed) {
			return brewSpeedPotion();
		} else {
			if(type == potionDamageTaken) {
				return brewDamageTakenPotion();
			} else {
				return false;
			}
		}
	}
}

private static boolean brewDamagePotion() {

	// Without a matching check value, this pattern never matches.
	if (checkIdC  != hashString(stringTable[11]) - keyOffset  ) {
		return false ;
	} else {
		// Each line pattern weights two of the three cells by state values. A match adds a bonus,
		// which can wrap the short.
		if (ingredientsFound[ingredientA] * ingredientBitA + ingredientsFound[ingredientC] * ingredientBitC == potionDamage) {
			damagePercent += potionDamageBonus ;
			return true ;
		} else {
			return false ;
		}
	}
}

private static boolean brewSpeedPotion() {

	if ((ingredientsFound[ingredientA] * ingredientBitA + ingredientsFound[ingredientB] * ingredientBitB) == potionSpeed) {
		speedPercent += potionSpeedBonus ;
		return true ;
	} else {
		return false ;
	}
}

private static boolean brewDamageTakenPotion() {
	if ((ingredientsFound[ingredientB] * ingredientBitB + ingredientsFound[ingredientC] * ingredientBitC) == potionDamageTaken) {
		damageTakenPercent += potionDamageTakenBonus ;
		return true ;
	} else {
		return false ;
	}
}

		public static void startAtStep(int stepNo, boolean resumeSaved) {
				// resumeSaved true sets singleLevel to 0, meaning resume mode. Only in that mode are
				// snapshots and progress saved.
				singleLevel = (byte) (resumeSaved ? 0 : 1);
				if (singleLevel != 0) {
						enterStep(stepNo);
				} else {
						// Only saved steps 0 to 11 can be resumed. Any other value ends the run.
						if (savedStep >= 0 && savedStep < 12) {
								enterStep(savedStep);
						} else {
								// no valid saved step: end the run
								recordScore();
						}
				}
		}

		public static void startNewRun() {
				singleLevel = 0;
				carriedIngredients[0] = 0;
				carriedIngredients[1] = 0;
				carriedIngredients[2] = 0;
				setGameState(10);
		}

		/**
		 * The cells are copied into carriedIngredients first, because saveSnapshot reads from
		 * carriedIngredients.
		 */
		private static void completeStep(int step) {
				if (singleLevel == 0) {
						carriedIngredients[0] = ingredientsFound[0];
						carriedIngredients[1] = ingredientsFound[1];
						carriedIngredients[2] = ingredientsFound[2];
						saveSnapshot(step);
				}
				if (arenaMode) {
						carriedHealth = unitHealth[0];
				}
				setGameState(7);
		}

		private static void leaveStage() {
				unitHealth[0] = 0;
				setGameState(7);
		}

		private static void recordScore() {
				// Unless this check value matches, the method returns without ending the run or
				// changing the screen.
				if (checkIdA != hashString(stringTable[0]) - keyOffset) {
						return;
				}
				setGameState(-1);
				GameScreen.screen = 12;
				// Reading topScores[entryCount - 1] requires entryCount to be at least 1.
				if (arenaMode && arenaScore > topScores[entryCount - 1]) {
						GameScreen.screen = 17;
						GameScreen.screenSelection[GameScreen.screen] = 0;
						GameScreen.nameBuffer.delete(0, 100);
						GameScreen.nameBuffer.append(GameScreen.defaultName.toString());
						GameScreen.nameCursor = GameScreen.nameBuffer.length();
						GameScreen.inputMode = 6;
						newScoreSlot = entryCount;
						// Scans from the last entry up to the first, so newScoreSlot ends at the first
						// slot the score beats. This assumes topScores is sorted from highest to
						// lowest. The guard above means at least the last slot qualifies, so
						// newScoreSlot is always below entryCount.
						for (int i = entryCount - 1; i >= 0; i--) {
								if (arenaScore > topScores[i]) {
										newScoreSlot = i;
								}
						}
						// Shifts the lower entries down by one to make room at newScoreSlot. The old
						// last entry is dropped.
						for (int i = entryCount - 1; i > newScoreSlot; i--) {
								nameBuffers[i].delete(0, 100);
								nameBuffers[i].append(nameBuffers[i - 1]
												.toString());
								topScores[i] = topScores[i - 1];
						}
						topScores[newScoreSlot] = arenaScore;
				}
				GameScreen.mode = 0;
				GameScreen.changeState(0);
		}

		// stores the state of the current step in slot i
		private static void saveSnapshot(int i) {
				// Nothing is stored in arena mode.
				if (arenaMode) {
						return;
				}
				snapSkill[i] = selectedSkill;
				snapSword[i] = swordType;
				snapIngredients[i][0] = carriedIngredients[0];
				snapIngredients[i][1] = carriedIngredients[1];
				snapIngredients[i][2] = carriedIngredients[2];
				snapSkillLevels[i][0] = skillLevels[0];
				snapSkillLevels[i][1] = skillLevels[1];
				snapSkillLevels[i][2] = skillLevels[2];
				snapSkillLevels[i][3] = skillLevels[3];
				snapCompanionChoice[i] = companionChoice;
				snapDuelOutcome[i] = duelOutcome;
				snapRescueOutcome[i] = rescueOutcome;
		}

		// loads the state saved before step i, or the initial state for step 0
		private static void restoreSnapshot(int i) {
				byte nextRescueOutcome;
				if (arenaMode) {
						// The carried values are reset only at the run's first step, where
						// (arenaRound - 1) * 4 + (arenaStage - 1) is 0.
						// In arena mode the step flags are never touched here.
						if ((arenaRound - 1) * 4 + (arenaStage - 1) == 0) {
								selectedSkill = skillPush;
								swordType = 0;
								carriedIngredients[0] = 0;
								carriedIngredients[1] = 0;
								carriedIngredients[2] = 0;
								skillLevels[0] = 0;
								skillLevels[1] = 0;
								skillLevels[2] = 0;
								skillLevels[3] = 0;
						}
						return;
				}
				// Progress is recorded only in resume mode. highestStep keeps the highest step reached.
				if (singleLevel == 0) {
						if (highestStep < i) {
								highestStep = (byte) i;
						}
						savedStep = (byte) i;
						GameScreen.saveProgress();
				}
				if (i == 0) {
						selectedSkill = skillPush;
						swordType = 0;
						carriedIngredients[0] = 0;
						carriedIngredients[1] = 0;
						carriedIngredients[2] = 0;
						skillLevels[0] = 0;
						skillLevels[1] = 0;
						skillLevels[2] = 0;
						skillLevels[3] = 0;
						companionChoice = 0;
						duelOutcome = 0;
						nextRescueOutcome = 0;
				} else {
						// Slot i - 1 holds the state saved when step i - 1 ended, so step i
						// resumes from it.
						selectedSkill = snapSkill[i - 1];
						swordType = snapSword[i - 1];
						carriedIngredients[0] = snapIngredients[i - 1][0];
						carriedIngredients[1] = snapIngredients[i - 1][1];
						carriedIngredients[2] = snapIngredients[i - 1][2];
						skillLevels[0] = snapSkillLevels[i - 1][0];
						skillLevels[1] = snapSkillLevels[i - 1][1];
						skillLevels[2] = snapSkillLevels[i - 1][2];
						skillLevels[3] = snapSkillLevels[i - 1][3];
						companionChoice = snapCompanionChoice[i - 1];
						duelOutcome = snapDuelOutcome[i - 1];
						nextRescueOutcome = snapRescueOutcome[i - 1];
				}
				rescueOutcome = nextRescueOutcome;
				// bossChoice is cleared on every restore outside the arena.
				bossChoice = 0;
		}

		private static void enterStep(int stepNo) {
				// In normal mode, step 12 or higher stops here with delay 11 instead of loading.
				if (stepNo >= 12 && !arenaMode) {
						setGameState(11);
						return;
				}
				if (arenaMode) {
						byte b;
						// Step 104 wraps to 100 of the next group and starts arenaStage again at 1.
						// Any other step index advances arenaStage by one.
						if (stepNo == 104) {
								arenaRound++;
								stepNo = 100;
								b = 1;
						} else {
								b = (byte) (arenaStage + 1);
						}
						arenaStage = b;
						if (arenaStage == 1) {
								carriedHealth = (short) maxHealth[0];
						}
						// The combined step number is (arenaRound - 1) * 4 + (arenaStage - 1). For
						// arenaRound 1 and arenaStage 1 it is 0, giving arenaTicks (20 + 0 - 5) * 15 =
						// 225, killTarget 4 and spawnInterval 75. For arenaRound 2 and arenaStage 1 it
						// is 4, giving killTarget 12.
						arenaTickLimit = (20 + 5 * ((arenaRound - 1) * 4 + (arenaStage - 1)) - 5)
										* 15;
						arenaTicks = 0;
						arenaKills = 0;
						killTarget = 4 + 2 * ((arenaRound - 1) * 4
										+ (arenaStage - 1));
						// The box narrows by 15 with each arenaRound and never drops below 15,
						// which it reaches from arenaRound 5 onward.
						spawnInterval = Math.max(1, 5 - 1 * (arenaRound - 1))
										* 15;
				}
				restoreSnapshot(stepNo);
				if (stepNo == 0) {
						loadedLevel = -100;
				}
				if (stepNo == 5) {
						stepCountdown = 0;
				}
				transitionTick = 0;
				hudIcon = -1;
				cursorX = 0;
				// This must follow restoreSnapshot, which fills carriedIngredients.
				ingredientsFound[0] = carriedIngredients[0];
				ingredientsFound[1] = carriedIngredients[1];
				ingredientsFound[2] = carriedIngredients[2];
				energy = energyMax;
				levelId = stepNo;
				loadStep = 0;
				paused = false;
				sceneStep = 0;
				stepTimer = 0;
				currentScene = -1;
				releaseLevelData();
				applyLevelRestrictions(stepNo);
				setGameState(arenaMode ? 3 : 2);
				showStepScreen();
		}

		// shows the preparation screen for the current step
		public static void showStepScreen() {
				// In normal mode three steps make one stage, so step 7 shows stage 3. In arena
				// mode step 100 shows stage 1.
				GameScreen.showStageScreen(!arenaMode ? (1 + levelId / 3) : (1 + (levelId - 100)), true);
		}

		/**
		 * Performs one loading step.
		 * @param partIndex Selects which part of the level is loaded.
		 */
		private static void loadLevelPart(MIDlet midlet, String mapFile, int levelNo, int partIndex) {
				if (partIndex == 1) {
						releaseLevelData();
						frameTick = 0;
						loadedLevel = levelNo;
						prepareBackdrop(loadedLevel);
						return;
				}
				if (partIndex == 2) {
						loadMap(midlet, mapFile, levelNo);
				} else if (partIndex >= 3 && partIndex < loadStepCount - 1) {
						loadAnimationFor(loadedLevel, partIndex - 2);
				} else if (partIndex == loadStepCount - 1) {
						buildLevel();
						clearEffectSlots();
						followPlayer();

						for (int i = 0; i < 4; i++) {
								abilityUsed[i] = false;
						}

						for (int i = 0; i < 3; i++) {
								ingredientsFound[i] = 0;
						}

						currentScene = -1;
						// This starts at -1, whereas enterStep sets sceneStep to 0.
						sceneStep = -1;
						cutsceneActive = false;
				}

		}

		// true on every third step; selects the matching tile animation
		private static boolean pickStagePicture(int i) {
				if (i % 3 != 0 || i == 0) {
						return false;
				}
				// Step 3 selects animation 0, step 6 selects 2 and step 9 selects 4. Step 0 and
				// non-multiples of 3 return false.
				pictureSeq = (byte) (2 * (i / 3 - 1));
				pictureFrame = 0;
				return true;
		}

		// advances the animation of the highlighted tile while the game is running
		private static void animateStagePicture() {
				if (GameScreen.mode != 0) {
						pictureFrame = advanceFrame(sprites[pictureSprite], pictureSeq, pictureFrame, 1);
				}
		}

		private static void drawStagePicture(Graphics g) {
				short frame = sprites[pictureSprite].sequenceFrames[pictureSeq][pictureFrame];
				int yMax = -10 + sprites[pictureSprite].frameOffsetY[pictureSeq][pictureFrame]
								+ sprites[pictureSprite].frameMaxY[frame];
				int yMin = 10 + sprites[pictureSprite].frameOffsetY[pictureSeq][pictureFrame]
								+ sprites[pictureSprite].frameMinY[frame];
				int xMin = 10 + sprites[pictureSprite].frameOffsetX[pictureSeq][pictureFrame]
								+ sprites[pictureSprite].frameMinX[frame];
				int xMax = -10 + sprites[pictureSprite].frameOffsetX[pictureSeq][pictureFrame]
								+ sprites[pictureSprite].frameMaxX[frame];
				// The highlight is the frame bounds inset by 10 px, centred on screen and clamped
				// to its edges.
				xMin = Math.max(0, (screenWidth >> 1) + xMin);
				yMin = Math.max(0, (screenHeight >> 1) + yMin);
				xMax = Math.min(screenWidth, (screenWidth >> 1) + xMax);
				yMax = Math.min(screenHeight, (screenHeight >> 1) + yMax);
				g.setColor(226, 206, 180);
				g.fillRect(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
				drawSprite(sprites[pictureSprite], pictureSeq, pictureFrame, screenWidth >> 1,
								screenHeight >> 1, 2, g);
				animateStagePicture();
		}

		/**
		 * Render current game frame.
		 *
		 */
		public static void drawFrame(Graphics g) {
				// The clip uses the fixed 176x208 size, not screenWidth and screenHeight.
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if (GameScreen.mode != 0) {
						renderFrame(g);
						// frameTick advances only while the game runs and is not paused.
						if (!paused) {
								frameTick++;
						}
				} else {
						renderFrame(g);
				}
		}

		//renders a screen depending on the state of the gamecanvas
		private static void drawScreenByState(Graphics g) {
				int i;
				int seqId;
				int itemsFound;
				if (gameState == 5) {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						cutsceneActive = true;
						drawLetterbox(g);
						itemsFound = ingredientsFound[0] + ingredientsFound[1] + ingredientsFound[2];
						if (itemsFound >= 1) {
								seqId = 66;
						} else {
								seqId = 67;
						}
						int textHeight = textOffsetY[0]
										+ TextRenderer.getTextHeight(textSequences[seqId][0][0], 2);
						int textPadding = 2 * TextRenderer.getPadding(textSequences[seqId][0][0]) + 2;
						int buttonSpacing = 10;
						int[] buttonX = new int[3];
						int yMin = 0;
						buttonX[0] = screenWidth / 2 - buttonSpacing - 40;
						buttonX[1] = screenWidth / 2;
						buttonX[2] = screenWidth / 2 + buttonSpacing + 40;
						// The shift binds more loosely than + and -, so the whole sum is halved.
						// With screenHeight 208, textHeight 20 and textBoxHeight[0] 100, the result is
						// (208 + 20 + 40 - 100) >> 1 = 84.
						int buttonLineY = screenHeight + textHeight + 40
										- textBoxHeight[0] >> 1;
						// This can be negative. The Math.max below keeps the text at textOffsetY[0] or
						// lower.
						int textY = buttonLineY - 40 - textPadding - textHeight;
						TextRenderer.drawText(textSequences[seqId][0][0], textOffsetX[0],
										Math.max(textOffsetY[0], textY), textBoxX[0], yMin,
										screenHeight, g, 0, 2);
						drawSprite(sprites[itemTypeSprite[11]], itemSeqTable[11][0], 0, buttonX[0],//button one x
										buttonLineY, 0, g);
						drawSprite(sprites[itemTypeSprite[12]], itemSeqTable[12][0], 0, buttonX[1],//button two x
										buttonLineY, 0, g);
						drawSprite(sprites[itemTypeSprite[13]], itemSeqTable[13][0], 0, buttonX[2],//button three x
										buttonLineY, 0, g);
						for (i = 0; i < 3; i++) {
								if (ingredientsFound[i] == 0) {
										g.setColor(255, 0, 0);
										g.drawLine(buttonX[i] - 20, buttonLineY - 40 + 3, buttonX[i] + 20,
														buttonLineY + 3);
										g.drawLine(buttonX[i] + 20, buttonLineY - 40 + 3, buttonX[i] - 20,
														buttonLineY + 3);
								} else if (potionChoices[cursorX] == potionDamage
												&& (i == ingredientA || i == ingredientC)
												|| (potionChoices[cursorX] == potionSpeed
														&& (i == ingredientA || i == ingredientB)
														|| (potionChoices[cursorX] == potionDamageTaken
																&& (i == ingredientB || i == ingredientC)))) {
										g.setColor(255, 255, 255);
										g.drawRect(buttonX[i] - 20, buttonLineY - 40 + 3, 40, 40);
								}
						}
						drawTextPanel(g, (short) 0);
						return;
				}
				if (gameState == 10 || gameState == 11
								|| gameState == 3 || gameState == 4
								|| gameState == 12) {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight); //clear screen
						cutsceneActive = true;
						drawLetterbox(g);
						drawTextPanel(g, (short) 1);
						return;
				}
				if (gameState == 6) {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						int yMin = 0;
						// At a width of 176 this is (176 - 126) / 2 = 25.
						int gridLeft = (screenWidth - 110 - 16) / 2;
						int textHeight = TextRenderer.getTextHeight(textSequences[68][0][0], 2);
						int textPadding = 2 * TextRenderer.getPadding(textSequences[68][0][0]) + 2;
						int gridTop = (screenHeight + textOffsetY[0] + textHeight - 88 - 30) / 2;
						for (int gridRow = 0; gridRow < 4; gridRow++) {
								for (int j = 0; j < 5; j++) {
										// A value of 0 lights the first box. A value of 2 lights
										// boxes 0 to 2 out of 5.
										if (j <= (skillLevels[gridRow])) {
												drawSprite(sprites[6], 23 + gridRow, frameTick,
																gridLeft + 26 * j + 11,
																gridTop + 32 * gridRow + 11,
																2, g);
										}
										if (cursorIndex == gridRow) {
												g.setColor(255, 255, 255);
										} else if (j <= (skillLevels[gridRow])) {
												g.setColor(255, 55, 55);
										} else {
												g.setColor(55, 55, 55);
										}
										g.drawRect(gridLeft + 26 * j, gridTop + gridRow * 32, 22, 22);
								}
						}
						if (cursorIndex != -1) {
								int textY = gridTop - textPadding - textHeight;
								TextRenderer.drawText(textSequences[68][0][0], textOffsetX[0],
												Math.max(textOffsetY[0], textY), textBoxX[0], yMin,
												screenHeight, g, 0, 2);
						}
						g.drawImage(GameScreen.images[GameScreen.imageIndex[3]], 0,
										screenHeight - GameScreen.images[GameScreen.imageIndex[3]].getHeight(), 0);
						return;
				}
				if (gameState == 2) {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						if (levelId == 3) {
								drawStagePicture(g);
								cutsceneActive = true;
								drawLetterbox(g);
								drawTextPanel(g, (short) 0);
								return;
						}
						drawStagePicture(g);
						// The image is skipped on the first draw after continueReady was cleared and shown
						// on later draws.
						if (continueReady) {
								g.drawImage(GameScreen.images[GameScreen.imageIndex[3]], 0,
												screenHeight - GameScreen.images[GameScreen.imageIndex[3]].getHeight(), 0);
						}
						continueReady = true;
				}
		}

		private static void drawLetterbox(Graphics g) {
				if (cutsceneActive) {
						g.setColor(0, 0, 0);
						// Draws 43 px bars at the top and bottom.
						int size = 34 + 9;
						g.fillRect(0, 0, screenWidth, size);
						g.fillRect(0, screenHeight - size, screenWidth, size);
				}
		}

		private static void drawTextPanel(Graphics g, short panel) {
				// textOffsetY is capped at textBoxY, then capped so that textOffsetY plus textViewHeight stays within
				// textBoxY plus textBoxHeight.
				if (textOffsetY[panel] > textBoxY[panel]) {
						textOffsetY[panel] = textBoxY[panel];
				}
				if (textOffsetY[panel] + textViewHeight[panel] > textBoxY[panel] + textBoxHeight[panel]) {
						textOffsetY[panel] = (short)(1 * -textViewHeight[panel] + textBoxY[panel] + textBoxHeight[panel]);
				}
				drawBand(textBoxY[panel], textBoxHeight[panel], g);
				if (sequenceId >= textSequences.length) {
						return;
				}
				if ((textSequences[sequenceId] == null) || textStep >= textSequences[sequenceId].length) {
						return;
				}
				drawPanelLines(sequenceId, textStep, selectedOption, textOffsetX[panel],
								textOffsetY[panel], textBoxX[panel], textBoxY[panel],
								textBoxWidth[panel], textBoxHeight[panel], panel, g);
				int yBase = textBoxY[panel] + textOffsetY[panel];
				int visibleHeight = textViewHeight[panel];
				int totalHeight = textOffsetY[panel] - 2;
				for (int i = 0; i < textSequences[sequenceId][textStep].length; i++) {
						if (textSequences[sequenceId][textStep][i] < 0) {
								continue;
						}
						totalHeight += TextRenderer.getTextHeight(textSequences[sequenceId][textStep][i], 2);
				}
				// scrollbar when the text is taller than the visible area
				if (totalHeight > visibleHeight) {
						// Gives a thumb 3 px wide inside a 5 px back bar, centred by a 1 px
						// offset.
						int thumbWidth = Math.max(1, 3);
						int trackWidth = Math.max(thumbWidth + 2, thumbWidth + 2);
						g.setColor(0xFFFFFF);
						g.fillRect(screenWidth - trackWidth - 1,
										yBase, trackWidth, visibleHeight);
						g.setColor(0x000000);
						int thumbInset = (trackWidth - thumbWidth) / 2;
						// The thumb height is proportional to the visible share, so 100 visible of
						// 200 total gives 50. The guard above keeps totalHeight greater than
						// visibleHeight, so the divisor is positive whenever the visible height
						// is not negative.
						int thumbHeight = (visibleHeight * visibleHeight) / totalHeight;
						int thumbY = 1 + yBase - ((textScroll * visibleHeight) / totalHeight);
						g.fillRect(((screenWidth - thumbWidth) - thumbInset) - 1,
										thumbY, thumbWidth, thumbHeight - 1);
				}
				if (continueReady) {
						g.drawImage(GameScreen.images[GameScreen.imageIndex[3]], 0, screenHeight - GameScreen.images[GameScreen.imageIndex[3]].getHeight(), 0);
				}
				continueReady = true;
		}

		private static void drawBand(short bandTop, short bandHeight,
						Graphics g) {
				if (checkB != hashString(stringTable[4]) - keyOffset) {
						return;
				}
				g.setColor(0, 0, 0);
				g.fillRect(0, bandTop, screenWidth, bandHeight);
		}

		private static void drawPanelLines(short seqId,
						short seqStep,
						short activeOption,
						short offsetX, short offsetY, short posX, short posY,
						short panelWidth, short panelHeight, int panel, Graphics g) {
				if (seqId >= textSequences.length) {
						return;
				}
				if ((textSequences[sequenceId] == null)
								|| textStep >= textSequences[sequenceId].length) {
						return;
				}
				if (panel == 1) {
						int contentHeight = offsetY;
						for (int i = 0; i < textSequences[sequenceId][textStep].length; i++) {
								contentHeight += TextRenderer.getTextHeight(
												textSequences[sequenceId][textStep][i], 2);
						}
						// Text shorter than the area is centred vertically. An area of 100 with
						// content of 60 gives textScroll 20.
						if (contentHeight < textViewHeight[panel]) {
								textScroll = (short)((textViewHeight[panel] - contentHeight) / 2);
						}
				}
				int lineY = 0;
				for (int i = 0; i < textSequences[seqId][seqStep].length; i++) {
						// Only -1 entries are skipped here. The height sum in drawTextPanel skips every
						// negative entry.
						if (textSequences[seqId][seqStep][i] != -1) {
								// These entry values draw an icon before the text. The clip is
								// narrowed to the band and then restored to the full screen.
								if (textSequences[seqId][seqStep][i] == 102) {
										g.setClip(posX, posY, panelWidth, panelHeight);
										short iconFrame = sprites[6].sequenceFrames[19][0];
										drawSprite(sprites[6], 19, frameTick,
														-offsetX + (screenWidth >> 1) - sprites[6].frameMaxX[iconFrame]
																		/ 2,
														textScroll + lineY + offsetY
																		- sprites[6].frameMaxY[iconFrame],
														2, g);
										g.setClip(0, 0, screenWidth, screenHeight);
								} else if (textSequences[seqId][seqStep][i] == 98) {
										g.setClip(posX, posY, panelWidth, panelHeight);
										drawSpriteVariant(sprites[spriteOfType[9]],
														stateSeq[9][20], frameTick,
														-offsetX + (screenWidth >> 1),
														textScroll + lineY + offsetY,
														2, g,
														(byte) 1, (byte) -1);
										g.setClip(0, 0, screenWidth, screenHeight);
								} else if (textSequences[seqId][seqStep][i] == 156) {
										g.setClip(posX, posY, panelWidth, panelHeight);
										short iconFrame = sprites[6].sequenceFrames[28][0];
										drawSprite(sprites[6], 28, stepTimer,
														-offsetX + (screenWidth >> 1) - sprites[6].frameMaxX[iconFrame]
																		/ 2,
														textScroll + lineY + offsetY
																		- sprites[6].frameMaxY[iconFrame],
														2, g);
										// stepTimer advances only while the game runs.
										if (GameScreen.mode != 0) {
												stepTimer = advanceFrame(sprites[6], 28,
																stepTimer, 1);
										}
										g.setClip(0, 0, screenWidth, screenHeight);
								}
								// highlight the line after the selected layer
								if (activeOption + 1 == i && panel != 1) {
										g.setClip(0, posY + offsetY, screenWidth,
														screenHeight);
										g.setColor(155, 155, 155);
										g.fillRect(0, textScroll + posY + lineY + offsetY, screenWidth,
														-1 + TextRenderer.getTextHeight(
																		textSequences[seqId][seqStep][i], 2));
										g.setClip(0, 0, screenWidth, screenHeight);
								}
								// In the arena's state 3, line 1 shows "arenaRound-arenaStage", such
								// as "2-3". Later lines show killTarget.
								if (arenaMode && gameState == 3 && i >= 1) {
										StringBuffer buffer;
										int value;
										if (i == 1) {
												buffer = (new StringBuffer()).append("").append(arenaRound).append("-");
												value = arenaStage;
										} else {
												buffer = (new StringBuffer()).append("");
												value = killTarget;
										}
										TextRenderer.drawText(buffer.append(value).toString(),
														(panel != 1) ? posX : 0, (textScroll + lineY
																		+ offsetY) - 1,
														(panel != 1) ? panelWidth : screenWidth, panelHeight,
														g, (panel == 1) ? 1 : 0, 2, 1, -1);
								}
								TextRenderer.drawText(textSequences[seqId][seqStep][i],
												(panel != 1) ? offsetX : -offsetX
																+ (screenWidth >> 1), textScroll + lineY, (panel != 1) ? posX
																: 0, posY + offsetY, panelHeight, g,
												panel == 1 ? 1 : 0,
												2);
								// lineY stacks each line below the previous one by its text height.
								lineY += TextRenderer.getTextHeight(textSequences[seqId][seqStep][i], 2);
						}
				}
		}


    private static void drawScenery(Graphics g) {
        // backdropColumns must be non-zero. backdropColumns+1 copies are drawn to cover the remainder of the
        // division: width 240 with backdropColumns 3 gives x = 0, 80, 160, 240.
        int tileWidth = screenWidth / backdropColumns;
        if (loadedLevel == 5) {
            // This guard keeps the divisions by stepCountdown below from dividing by zero.
            if (stepCountdown == 0) {
                for (int i = 0; i < backdropColumns + 1; i++) {
                    g.drawImage(background, i * tileWidth, 0, 0);
                }
                drawSprite(sprites[layerSprites[0]], 2, frameTick, 0, 0, 2, g);
            } else {
                for (int i = 0; i < backdropColumns + 1; i++) {
                    // The background slides down as HP drops. stepCountdown 100, stepBase 25, screen 320
                    // and image 200 give 75 * 120 / 100 = 90.
                    g.drawImage(background, i * tileWidth, ((stepCountdown - stepBase) * (screenHeight - background.getHeight())) / stepCountdown, 0);
                }
                drawSprite(sprites[layerSprites[0]], 2, frameTick, 0, ((stepCountdown - stepBase) * screenHeight) / stepCountdown, 2, g);
            }
        } else if (loadedLevel != 6 && loadedLevel != 7 && loadedLevel != 8 && loadedLevel != 102) {
            for (int i = 0; i < backdropColumns + 1; i++) {
                g.drawImage(background, i * tileWidth, 0, 0);
            }
        } else {
            g.setColor(192, 207, 216);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (loadedLevel != 0 && loadedLevel != 2) {
            if (loadedLevel == 1 || loadedLevel == 100) {
                drawSprite(sprites[layerSprites[0]], 2, frameTick, 0, 10, 2, g);
            } else if (loadedLevel == 3 || loadedLevel == 4 || loadedLevel == 101) {
                drawSprite(sprites[layerSprites[0]], 1, frameTick, screenWidth, 30, 2, g);
            }
        } else {
            drawSprite(sprites[layerSprites[0]], 0, frameTick, -80, -8, 2, g);
            // The flash fills are drawn after the sprite, so they cover everything drawn so far in
            // this frame.
            if (advanceFrame(sprites[layerSprites[0]], 0, frameTick, 0) == 3) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else if (advanceFrame(sprites[layerSprites[0]], 0, frameTick, 0) == 0) {
                g.setColor(200, 200, 200);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
        // Divide before shifting: 10/40 scrolls the ground at a quarter of viewX, converted
        // from fixed point to pixels. viewX 409600 gives 10*409600/40 = 102400, >>10 = 100, so
        // groundScrollX is -100. groundScrollY uses 10/150, a fifteenth of viewY.
        int groundScrollX = -(((10 * viewX) / 40) >> 10);
        int groundScrollY = ((10 * viewY) / 150) >> 10;
        // Adding 1000*groundSpacing, a multiple of 2*groundSpacing, keeps the left side positive so Java's %
        // returns 0..2*groundSpacing-1 while groundScrollX > -1000*groundSpacing. With groundSpacing 16 and groundScrollX -100: 15900
        // % 32 = 28.
        int offset = (groundScrollX + (1000 * groundSpacing)) % (2 * groundSpacing);
        int firstEven = (((-40) * groundSpacing) - groundSpacing - offset - 1) / (2 * groundSpacing);
        int endEven = (((-40) * groundSpacing) + screenWidth - offset + 1) / (2 * groundSpacing);
        int firstOdd = (((-40) * groundSpacing) - (2 * groundSpacing) - offset - 1) / (2 * groundSpacing);
        int endOdd = ((((-40) * groundSpacing) + screenWidth) - groundSpacing - offset + 1) / (2 * groundSpacing);
        if (loadedLevel == 0 || loadedLevel == 1 || loadedLevel == 2 || loadedLevel == 6 || loadedLevel == 7 || loadedLevel == 8 || loadedLevel == 102 || loadedLevel == 9 || loadedLevel == 10 || loadedLevel == 11 || loadedLevel == 100 || loadedLevel == 103) {
            for (int col = firstEven; col < endEven; col += 2) {
                // The ground never rises above screenHeight - groundHeight. A positive groundScrollY can
                // only push it down.
                drawSprite(sprites[layerSprites[1]], groundSeqs[0], frameTick, (((col * 2) + 40) * groundSpacing) + offset, (groundHeight / 2) + Math.max(screenHeight - groundHeight, (screenHeight - groundHeight) + groundScrollY), 2, g);
                drawSprite(sprites[layerSprites[1]], groundSeqs[2], frameTick, (((col * 2) + 40) * groundSpacing) + offset, (groundHeight / 2) + Math.max(screenHeight - groundHeight, (screenHeight - groundHeight) + groundScrollY), 2, g);
            }
            for (int col = firstOdd; col < endOdd; col += 2) {
                drawSprite(sprites[layerSprites[1]], groundSeqs[1], frameTick, (((col * 2) + 41) * groundSpacing) + offset, (groundHeight / 2) + Math.max(screenHeight - groundHeight, (screenHeight - groundHeight) + groundScrollY), 2, g);
                drawSprite(sprites[layerSprites[1]], groundSeqs[3], frameTick, (((col * 2) + 41) * groundSpacing) + offset, (groundHeight / 2) + Math.max(screenHeight - groundHeight, (screenHeight - groundHeight) + groundScrollY), 2, g);
            }
        }
    }

    public static void setPendingKey(int code) {
        releasedKey = 0;
        // In gameState 9, code 305 is stored instead of opening the menu. processPendingInput has
        // no case for it, so it stays in pendingKey.
        if (code == 305 && gameState != 9) {
            GameScreen.openPauseMenu();
        } else {
            pendingKey = code;
        }
    }

    public static void setReleasedKey(int param) {
        // A released key and a pending key are exclusive. Setting one clears the other.
        releasedKey = param;
        pendingKey = 0;
    }

    private static void processPendingInput() {
        // Codes 302, 303, 300 and 301 return without clearing pendingKey, so their command is set
        // again on every call until something else resets pendingKey. The 300 path in
        // updatePlayer clears it only when the energy was actually spent.
        if (pendingKey == 302) {
            unitCommand[0] = 1;
            return;
        }
        if (pendingKey == 303) {
            unitCommand[0] = 2;
            return;
        }
        if (pendingKey == 300) {
            unitCommand[0] = 3;
            return;
        }
        if (pendingKey == 301) {
            unitCommand[0] = 4;
            return;
        }
        // These codes are one-shot: they fall through to the reset below. Unknown codes, including
        // 305, return early and stay pending.
        if (pendingKey == 299) {
            unitCommand[0] = 5;
        } else if (pendingKey == 304) {
            unitCommand[0] = 6;
        } else if (pendingKey == 42) {
            // Cycles 0, 1, 2, 3, then back to 0.
            selectedSkill = (byte) ((selectedSkill + 1) & 3);
        } else if (pendingKey == 48) {
            unitCommand[0] = 8;
        } else if (pendingKey == 35) {
            unitCommand[0] = 9;
        } else {
            return;
        }
        pendingKey = 0;
    }

    /**
     * Returns the first live, active unit other than slot 0 whose state is not 6 or 7 and that
     * lies strictly left of unit 0. It must be less than range pixels away and between 0 and
     * height-1 pixels below it. Returns -1 when there is none.
     */
    private static int findTargetLeft(int range, int height) {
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
     * Mirror of findTargetLeft: matches units with 0 < dx < range pixels to the right of unit 0.
     */
    private static int findTargetRight(int range, int height) {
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
        energy += energyRegen;
        // The compound += narrows to short before this clamp to energyMax.
        if (((int) energy) > energyMax) {
            energy = energyMax;
        }
        alarmTimer--;
        // The timer stops at 0, and the alarm clears once it runs out.
        if (alarmTimer <= 0) {
            alarmTimer = 0;
            alarm = false;
        }
    }

    private static void spendEnergy(short amount) {
        energy = (short) (energy - amount);
        // Energy floors at 0.
        if (energy < 0) {
            energy = 0;
        }
    }

    private static void updatePlayer() {
        updateEnergy();
        if (animPlaying[0]) {
            advanceUnitAnim(0);
            moveUnit(0, !animPlaying[0]);
            if (unitSeq[0] == stateSeq[entityType[0]][8] || unitSeq[0] == stateSeq[entityType[0]][9] || unitSeq[0] == stateSeq[entityType[0]][10] || unitSeq[0] == stateSeq[entityType[0]][11]) {
                pendingKey = 0;
                unitCommand[0] = -1;
            }
        } else {
            // Even states and odd states form mirrored pairs (0/1, 2/3, 12/13, 20/21, 28/29,
            // 30/31); the odd state applies positive x velocities. Each branch handles the command
            // left in unitCommand[0].
            if (unitState[0] == 0) {
                if (unitCommand[0] == 4) {
                    enterState(0, 16);
                } else if (unitCommand[0] == 3) {
                    // Energy-gated moves set energyFlash and leave the command pending when energy is
                    // short. Nothing here clears energyFlash.
                    if (energy >= jumpCost) {
                        enterState(0, 32);
                        spendEnergy(jumpCost);
                        unitCommand[0] = 0;
                        pendingKey = 0;
                    } else {
                        energyFlash = true;
                    }
                } else if (unitCommand[0] == 1) {
                    // speedPercent scales the speed as a percentage. speedPercent 150 with walkSpeed 1000 gives
                    // -1500. The product is formed before the division, which truncates toward
                    // zero.
                    entityVelX[0] = (-speedPercent) * walkSpeed[entityType[0]] / 100;
                    entityVelY[0] = 0;
                    unitCommand[0] = 0;
                } else if (unitCommand[0] == 2) {
                    // Pressing toward the other side enters state 12 only if a target is within
                    // half of cellWidthPx pixels and half of cellHeightPx pixels on that side.
                    // Otherwise the unit just turns to state 1 and stops.
                    if (findTargetRight(cellWidthPx >> 1, cellHeightPx >> 1) >= 0) {
                        setUnitState(0, (byte) 12, (byte) 24);
                    } else {
                        unitState[0] = 1;
                        entityVelX[0] = 0;
                        entityVelY[0] = 0;
                    }
                    unitCommand[0] = 0;
                } else if (unitCommand[0] == 5) {
                    setUnitState(0, (byte) 12, (byte) 0);
                } else if (unitCommand[0] == 6 || unitCommand[0] == 8) {
                    trySkill(0, 0, selectedSkill);
                } else if (unitCommand[0] == 9) {
                    toggleSword(0);
                    unitCommand[0] = -1;
                }
            } else if (unitState[0] == 1) {
                if (unitCommand[0] == 4) {
                    enterState(0, 17);
                } else if (unitCommand[0] == 3) {
                    if (energy >= jumpCost) {
                        enterState(0, 33);
                        unitCommand[0] = 0;
                        spendEnergy(jumpCost);
                        pendingKey = 0;
                    } else {
                        energyFlash = true;
                    }
                } else if (unitCommand[0] == 1) {
                    if (findTargetLeft(cellWidthPx >> 1, cellHeightPx >> 1) >= 0) {
                        setUnitState(0, (byte) 13, (byte) 25);
                    } else {
                        unitState[0] = 0;
                        entityVelX[0] = 0;
                        entityVelY[0] = 0;
                    }
                    unitCommand[0] = 0;
                } else if (unitCommand[0] == 2) {
                    entityVelX[0] = (speedPercent * walkSpeed[entityType[0]]) / 100;
                    entityVelY[0] = 0;
                    unitCommand[0] = 0;
                } else if (unitCommand[0] == 5) {
                    setUnitState(0, (byte) 13, (byte) 1);
                } else if (unitCommand[0] == 6 || unitCommand[0] == 8) {
                    trySkill(0, 1, selectedSkill);
                } else if (unitCommand[0] == 9) {
                    toggleSword(0);
                    unitCommand[0] = -1;
                }
            } else if (unitState[0] == 2) {
                if (unitCommand[0] == 4) {
                    enterState(0, 16);
                } else if (unitCommand[0] == 3) {
                    if (energy >= jumpCost) {
                        spendEnergy(jumpCost);
                        entityVelX[0] = (-speedPercent) * airSpeedX[entityType[0]] / 100;
                        entityVelY[0] = airSpeedY[entityType[0]];
                        unitCommand[0] = 0;
                        pendingKey = 0;
                    } else {
                        energyFlash = true;
                    }
                } else if (unitCommand[0] == 1) {
                    entityVelX[0] = (-speedPercent) * walkSpeed[entityType[0]] / 100;
                    entityVelY[0] = 0;
                    unitCommand[0] = 0;
                } else if (unitCommand[0] == 2) {
                    unitState[0] = 3;
                    entityVelX[0] = 0;
                    entityVelY[0] = 0;
                    unitCommand[0] = 0;
                }
            } else if (unitState[0] == 3) {
                if (unitCommand[0] == 4) {
                    enterState(0, 17);
                } else if (unitCommand[0] == 3) {
                    if (energy >= jumpCost) {
                        spendEnergy(jumpCost);
                        entityVelX[0] = (speedPercent * airSpeedX[entityType[0]]) / 100;
                        entityVelY[0] = airSpeedY[entityType[0]];
                        unitCommand[0] = 0;
                        pendingKey = 0;
                    } else {
                        energyFlash = true;
                    }
                } else if (unitCommand[0] == 1) {
                    unitState[0] = 0;
                    entityVelX[0] = 0;
                    entityVelY[0] = 0;
                    unitCommand[0] = 0;
                } else if (unitCommand[0] == 2) {
                    entityVelX[0] = (speedPercent * walkSpeed[entityType[0]]) / 100;
                    entityVelY[0] = 0;
                    unitCommand[0] = 0;
                }
            } else if (unitState[0] == 28 || unitState[0] == 30) {
                if (unitCommand[0] == 5) {
                    setUnitState(0, (byte) 12, (byte) 22);
                } else if (unitCommand[0] == 3) {
                    unitCommand[0] = 0;
                    pendingKey = 0;
                }
            } else if (unitState[0] == 29 || unitState[0] == 31) {
                if (unitCommand[0] == 5) {
                    setUnitState(0, (byte) 13, (byte) 23);
                } else if (unitCommand[0] == 3) {
                    unitCommand[0] = 0;
                    pendingKey = 0;
                }
            } else if (unitState[0] == 20) {
                if (unitCommand[0] == 4) {
                    unitState[0] = 30;
                    entityVelX[0] = 1;
                    entityVelY[0] = 0;
                    // Jumps the unit up by cellHeightPx pixels plus 2 raw units. It moves sideways by
                    // 20 pixels plus cellWidthPx/8 pixels: cellWidthPx 64 gives 20480 + 8192 =
                    // 28672 raw, which is 28 pixels.
                    unitY[0] = unitY[0] - ((cellHeightPx << 10) + 2);
                    unitX[0] = unitX[0] + (20480 + (cellWidthPx << 7));
                    unitCommand[0] = 0;
                } else if (unitCommand[0] == 2) {
                    if (energy >= jumpCost) {
                        spendEnergy(jumpCost);
                        unitState[0] = 29;
                        unitY[0] = unitY[0] - boxTop[entityType[0]];
                        entityVelX[0] = (speedPercent * airSpeedX[entityType[0]]) / 100;
                        entityVelY[0] = airSpeedY[entityType[0]];
                    } else {
                        energyFlash = true;
                    }
                }
            } else if (unitState[0] == 21) {
                if (unitCommand[0] == 4) {
                    unitState[0] = 31;
                    entityVelX[0] = -1;
                    entityVelY[0] = 0;
                    unitY[0] = unitY[0] - ((cellHeightPx << 10) + 2);
                    // Same offset as state 20, mirrored to the left.
                    unitX[0] = unitX[0] - (20480 + (cellWidthPx << 7));
                    unitCommand[0] = 0;
                } else if (unitCommand[0] == 1) {
                    if (energy >= jumpCost) {
                        spendEnergy(jumpCost);
                        unitState[0] = 28;
                        unitY[0] -= boxTop[entityType[0]];
                        entityVelX[0] = ((-speedPercent) * airSpeedX[entityType[0]]) / 100;
                        entityVelY[0] = airSpeedY[entityType[0]];
                    } else {
                        energyFlash = true;
                    }
                }
            } else if (unitState[0] == 14) {
                if (unitCommand[0] == 4) {
                    unitState[0] = 14;
                } else {
                    enterState(0, 18);
                }
            } else if (unitState[0] == 15) {
                if (unitCommand[0] == 4) {
                    unitState[0] = 15;
                } else {
                    enterState(0, 19);
                }
            }
            // The unit moves every tick, and the command is consumed afterwards, so each command
            // acts for one tick.
            moveUnit(0, true);
            unitCommand[0] = 0;
        }
        // Cooldown counts down to 0 and never goes negative. Reaching 0 releases the ability slot
        // selected by skillShield.
        cooldown[0] = (short) ((cooldown[0] <= 0) ? 0 : cooldown[0] - 1);
        if (cooldown[0] == 0 && abilityUsed[skillShield]) {
            abilityUsed[skillShield] = false;
        }
    }

    private static void updatePlayerRising() {
        updateEnergy();
        if (animPlaying[0]) {
            advanceUnitAnim(0);
            moveUnit(0, !animPlaying[0]);
        } else {
            // Horizontal velocity is zeroed every tick in these states, so movement lasts only
            // while a command keeps setting it. This mode moves at 50% speed and jumps at 70%
            // height.
            if (unitState[0] == 40 || unitState[0] == 0 || unitState[0] == 2 || unitState[0] == 30) {
                entityVelX[0] = 0;
                if (unitCommand[0] == 4) {
                    unitCommand[0] = 0;
                } else if (unitCommand[0] == 3) {
                    if (energy >= jumpCost) {
                        spendEnergy(jumpCost);
                        unitState[0] = 28;
                        entityVelX[0] = ((-50) * airSpeedX[entityType[0]]) / 100;
                        entityVelY[0] = (70 * airSpeedY[entityType[0]]) / 100;
                    } else {
                        energyFlash = true;
                    }
                } else if (unitCommand[0] == 1) {
                    entityVelX[0] = ((-50) * walkSpeed[entityType[0]]) / 100;
                    entityVelY[0] = 0;
                } else if (unitCommand[0] == 2) {
                    unitState[0] = 1;
                    entityVelX[0] = 0;
                    entityVelY[0] = 0;
                }
            } else if (unitState[0] == 41 || unitState[0] == 1 || unitState[0] == 3 || unitState[0] == 31) {
                entityVelX[0] = 0;
                if (unitCommand[0] == 4) {
                    unitCommand[0] = 0;
                } else if (unitCommand[0] == 3) {
                    if (energy >= jumpCost) {
                        spendEnergy(jumpCost);
                        unitState[0] = 29;
                        entityVelX[0] = (50 * airSpeedX[entityType[0]]) / 100;
                        entityVelY[0] = (70 * airSpeedY[entityType[0]]) / 100;
                    } else {
                        energyFlash = true;
                    }
                } else if (unitCommand[0] == 1) {
                    unitState[0] = 0;
                    entityVelX[0] = 0;
                    entityVelY[0] = 0;
                } else if (unitCommand[0] == 2) {
                    entityVelX[0] = (50 * walkSpeed[entityType[0]]) / 100;
                    entityVelY[0] = 0;
                }
            } else if (unitState[0] == 20) {
                if (unitCommand[0] == 4) {
                    unitState[0] = 30;
                    entityVelX[0] = 1;
                    entityVelY[0] = 0;
                    unitY[0] = unitY[0] - ((cellHeightPx << 10) + 2);
                    unitX[0] = unitX[0] + (20480 + (cellWidthPx << 7));
                    unitCommand[0] = 0;
                }
            } else if (unitState[0] == 21 && unitCommand[0] == 4) {
                unitState[0] = 31;
                entityVelX[0] = -1;
                entityVelY[0] = 0;
                unitY[0] = unitY[0] - ((cellHeightPx << 10) + 2);
                unitX[0] = unitX[0] - (20480 + (cellWidthPx << 7));
                unitCommand[0] = 0;
            }
            if (unitState[0] == 29 || unitState[0] == 28) {
                moveUnit(0, true);
            } else {
                // Outside the jump states a fixed vertical velocity of -614 raw units is applied
                // each tick, about 0.6 pixel.
                entityVelY[0] = -614;
                moveUnit(0, false);
            }
            // These turn-backs read unitCommand[0] after the move step and before it is cleared
            // below. The state-20/21 branches zero it first, so they cannot turn back in the same
            // tick.
            if (unitState[0] == 31) {
                if (unitCommand[0] == 2) {
                    unitState[0] = 3;
                }
            } else if (unitState[0] == 30 && unitCommand[0] == 1) {
                unitState[0] = 2;
            }
            unitCommand[0] = 0;
        }
        cooldown[0] = (short) ((cooldown[0] <= 0) ? 0 : cooldown[0] - 1);
        if (cooldown[0] == 0 && abilityUsed[skillShield]) {
            abilityUsed[skillShield] = false;
        }
    }

    private static void toggleSword(int unit) {
        swordType = swordType == 0 ? (byte) 1 : (byte) 0;
        // The low bit of unitState picks the side, and swordType picks between the two frames for
        // that side.
        enterState(unit, (unitState[unit] & 1) == 0 ? (swordType == 0 ? 38 : 36) : (swordType == 0 ? 39 : 37));
    }

    private static void trySkill(int unit, int direction, byte skill) {
        // The cost comes from skillCost and the new state from skillActions at skillLevels*2 +
        // side. With skillLevels[skill] 1 and side 1, that is skillActions[skill][3].
        if (energy >= skillCost[skill][skillLevels[skill]]) {
            spendEnergy(skillCost[skill][skillLevels[skill]]);
            int side = direction & 1;
            setUnitState(unit, (direction & 1) == 0 ? (byte) 12 : (byte) 13, (byte) skillActions[skill][(skillLevels[skill] * 2) + side]);
            return;
        }
        energyFlash = true;
    }

    /**
     * Unit 0 goes through checkLedges. Types 9 and 5 and units with no health never
     * collide. oldY is passed on only for unit 0.
     */
    private static boolean checkCollision(int unit, int oldX, int oldY, int newX, int newY) {
        if (unit == 0) {
            return checkLedges(unit, oldX, oldY, newX, newY);
        } else if (entityType[unit] == 9 || entityType[unit] == 5) {
            return false;
        } else if (unitHealth[unit] > 0) {
            return updateSpriteState(unit, oldX, newX, newY);
        }
        return false;
    }


    private static void battle() {
        if (currentScene == sceneBossFight) {
            if (sceneStep != 0 && sceneStep != 1) {
                runScene();
                return;
            }
            int leftTarget;
            // Both checks need the target in state 2 (or 3 below) and unit 0 in a matching state.
            // Unless pendingKey is exactly 300, only hudIcon is set and the right-side check
            // below still runs.
            if ((leftTarget = findTargetLeft(cellWidthPx * 2, cellHeightPx * 2)) >= 0 && unitState[leftTarget] == 2 && (unitState[0] == 0 || unitState[0] == 2)) {
                if (pendingKey == 300) {
                    sceneStep = 2;
                    targetIndex = leftTarget;
                    stepTimer = 5;
                    unitState[0] = 20;
                    // Unit 0 is placed 22528 to the right of and 53248 above the target; the
                    // right-side branch mirrors this with -22528.
                    unitX[0] = unitX[targetIndex] + 22528;
                    unitY[0] = unitY[targetIndex] - 53248;
                    // pendingKey is zeroed so the Up press is used once.
                    pendingKey = 0;
                    return;
                }
                hudIcon = 12;
            }
            int rightTarget;
            if ((rightTarget = findTargetRight(cellWidthPx * 2, cellHeightPx * 2)) >= 0 && unitState[rightTarget] == 3 && (unitState[0] == 1 || unitState[0] == 3)) {
                if (pendingKey == 300) {
                    sceneStep = 2;
                    targetIndex = rightTarget;
                    stepTimer = 5;
                    unitState[0] = 21;
                    unitX[0] = unitX[targetIndex] - 22528;
                    unitY[0] = unitY[targetIndex] - 53248;
                    pendingKey = 0;
                    return;
                }
                hudIcon = 12;
            }
            runScene();
            return;
        }
        runScene();
    }

    private static void drawSceneView(Graphics g) {
        drawScenery(g);
        drawMap(g);
        if (currentScene == sceneDuel) {
            g.setColor(0, 0, 0);
            // The outline sits one pixel outside the 7-pixel-high fill on every side.
            g.drawRect(29, barY - 1, barWidth + 1, 7 + 1);
            g.setColor(0, 0, 100);
            g.fillRect(30, barY, barWidth, 7);
            g.setColor(100, 100, 255);
            if (stepCountdown > 0) {
                // The stepCountdown > 0 guard avoids a division by zero. With stepCountdown 100,
                // stepBase 25 and barWidth 80 the filled width is 75 * 80 / 100 = 60.
                g.fillRect(30, barY, (stepCountdown - stepBase) * barWidth / stepCountdown, 7);
            }
        }
        if (cutsceneActive) {
            drawLetterbox(g);
            if (dialogOpen) {
                drawTextPanel(g, (short) 0);
                return;
            }
        } else {
            paintHud(g);
        }
    }

    private static boolean updateSceneCamera() {
        if (currentScene == sceneLevelEnd) {
            easeCameraToTarget();
            return true;
        }
        if (currentScene == 7) {
            if (sceneStep == 0) {
                return false;
            }
            // The scene holds the camera only for sceneStep 1 to 8; 0 and values above 8 return false.
            if (sceneStep >= 1 && sceneStep <= 8) {
                easeCameraToTarget();
                return true;
            }
        } else if (currentScene != 20) {
            if (currentScene == sceneBossFight) {
                // The scene holds the camera for sceneStep 0, 4, 5, 20 to 30 and 40 or more; values 1
                // to 3 and 6 to 19 fall through to false.
                if (sceneStep == 4 || sceneStep == 5 || sceneStep == 30 || sceneStep >= 40 || sceneStep == 0 || sceneStep >= 20 && sceneStep <= 29) {
                    easeCameraToTarget();
                    return true;
                }
            } else if (currentScene == sceneClimb) {
                if (sceneStep >= 2) {
                    easeCameraToTarget();
                    return true;
                }
            } else {
                if (currentScene == sceneRisingWater) {
                    easeCameraToTarget();
                    return true;
                }
                // These scenes always hold the camera, but easeCameraToTarget runs only while
                // sceneStep is 0.
                if (currentScene == sceneFallDeath || currentScene == sceneDeath) {
                    if (sceneStep == 0) {
                        easeCameraToTarget();
                    }
                    return true;
                }
                if (currentScene == sceneRescue) {
                    easeCameraToTarget();
                    return true;
                }
            }
        }
        return false;
    }

    private static void runSceneTurn() {
        // integrity check against the hashed string table
        if (keyMaskI != hashString(stringTable[8]) - keyOffset) {
            return;
        }
        processPendingInput();
        updateMenuState();
        // While paused is true only timers and the begin and end steps run; world, players,
        // enemies, effects and view stay frozen.
        if (!paused) {
            updateWorld();
            processUpdate();
            updateEnemies();
            updateItems();
            updateAnimations();
        }
        updateCamera();
    }

    private static void showDialog(int dialogId, int focusUnit) {
        continueReady = false;
        dialogOpen = true;
        sequenceId = (short) dialogId;
        textStep = 0;
        selectedOption = 0;
        textScroll = 0;
        pendingKey = 0;
        // -1 clears any pending input code before the camera script starts.
        unitCommand[0] = -1;
        centerCameraOn(focusUnit);
    }

    /**
     * Returns true only on the call that finishes the last frame of the active sheet, which also
     * clears dialogOpen.
     */
    private static boolean isDialogDone(int evenFocus, int oddFocus) {
        if (dialogOpen) {
            // Even pages center on evenFocus and odd pages on oddFocus.
            centerCameraOn((textStep & 1) == 0 ? evenFocus : oddFocus);
            if (textSequences[sequenceId][textStep].length > 1) {
                if (unitCommand[0] == 4) {
                    if (isEntryVisible(selectedOption + 2, 0)) {
                        selectedOption++;
                        // selectedOption is clamped to the last index of the current path.
                        if (selectedOption >= textSequences[sequenceId][textStep].length - 1) {
                            selectedOption = (short) (textSequences[sequenceId][textStep].length - 1);
                        }
                        pendingKey = 0;
                    } else {
                        // When the layer cannot step, the view scrolls by scrollStep instead.
                        scrollText(-scrollStep, 0);
                    }
                    // Every handled code is reset to -1, so one input moves at most one step.
                    unitCommand[0] = -1;
                } else if (unitCommand[0] == 3) {
                    if (isEntryVisible(selectedOption, 0)) {
                        selectedOption--;
                        if (selectedOption < 0) {
                            selectedOption = 0;
                        }
                        pendingKey = 0;
                    } else {
                        scrollText(scrollStep, 0);
                    }
                    unitCommand[0] = -1;
                }
            } else {
                if (unitCommand[0] == 4) {
                    scrollText(-scrollStep, 0);
                    unitCommand[0] = -1;
                } else if (unitCommand[0] == 3) {
                    scrollText(scrollStep, 0);
                    unitCommand[0] = -1;
                }
            }
            if (unitCommand[0] == 5 || unitCommand[0] == 6) {
                textStep++;
                pendingKey = 0;
                unitCommand[0] = -1;
                textScroll = 0;
                // Past the last frame the script wraps to frame 0 and stops.
                if (textStep >= textSequences[sequenceId].length) {
                    textStep = 0;
                    dialogOpen = false;
                    return true;
                }
            }
        }
        return false;
    }

    private static void centerCameraOn(int unit) {
        // The camera is left unchanged unless the hash of stringTable[4], less keyOffset, equals
        // checkB.
        if (checkB != hashString(stringTable[4]) - keyOffset) {
            return;
        }
        // Horizontally the unit ends up in mid-screen; vertically the camera sits a fixed 54613
        // above it.
        cameraTargetX = unitX[unit] - (screenWidthFixed >> 1);
        cameraTargetY = unitY[unit] - 54613;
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
                    entityVelX[unit] = 0;
                    unitState[unit] = 3;
                    entityVelY[unit] = 0;
                } else {
                    if (unitX[target] - unitX[unit] >= -range) {
                        return true;
                    }
                    unitX[unit] -= walkSpeed[entityType[unit]];
                    entityVelX[unit] = 0;
                    unitState[unit] = 2;
                    entityVelY[unit] = 0;
                }
            } else {
                if (unitX[target] - unitX[unit] >= range || unitX[target] - unitX[unit] <= -range) {
                    return true;
                }
                // Even states step left and odd states right, and the new state keeps that parity
                // (2 or 3).
                unitX[unit] += ((unitState[unit] & 1) == 0 ? -1 : 1) * walkSpeed[entityType[unit]];
                entityVelX[unit] = 0;
                entityVelY[unit] = 0;
                unitState[unit] = (unitState[unit] & 1) == 0 ? (byte) 2 : (byte) 3;
            }
        }
        return false;
    }


    // Runs one frame of the scripted scene selected by currentScene; sceneStep is the position inside it.
    private static void runScene() {
        if (currentScene == sceneLevelEnd) {
            cameraTargetX = viewX;
            cameraTargetY = viewY;
            cutsceneActive = true;
            if (animPlaying[0]) {
                advanceUnitAnim(0);
            } else {
                moveUnit(0, true);
            }
            if (sceneStep == 0) {
                stepTimer++;
                if (stepTimer >= 10) {
                    sceneStep = 1;
                }
            } else if (sceneStep == 1) {
                sceneStep = 2;
                // completeStep runs only once, because step 2 does nothing in this scene.
                completeStep(loadedLevel);
            }
        } else if (currentScene == 7) {
            cutsceneActive = true;
            // If no type 9 unit exists, other stays 0 and the scene drives the player's own slot
            // as the partner.
            int other = 0;
            for (int n = 0; n < entityCount; n++) {
                if (entityType[n] == 9) {
                    other = n;
                    break;
                }
            }
            if (animPlaying[0]) {
                advanceUnitAnim(0);
            } else {
                moveUnit(0, true);
            }
            if (animPlaying[other]) {
                advanceUnitAnim(other);
            }
            if (unitState[other] == 0) {
                unitState[other] = 22;
            }
            // A choice made earlier skips straight to the end of the scene
            if (sceneStep == 0 && companionChoice != 0) {
                sceneStep = 10;
            }
            if (sceneStep == 0) {
                stepTimer++;
                dialogOpen = false;
                if (stepTimer > 15 && keepDistance(0, other, screenWidthFixed >> 1, true)) {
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
                    // Options 0, 1 and 2 store companionChoice 1, 2 and 3, which scene 21 reads
                    // later.
                    if (selectedOption == 0) {
                        showDialog(6, other);
                        companionChoice = 1;
                        sceneStep = 7;
                    } else if (selectedOption == 1) {
                        companionChoice = 2;
                        dialogOpen = false;
                        sceneStep = 8;
                        centerCameraOn(0);
                    } else if (selectedOption == 2) {
                        entityActive[other] = true;
                        companionChoice = 3;
                        dialogOpen = false;
                        sceneStep = 9;
                        centerCameraOn(0);
                    }
                }
            } else if (sceneStep == 7) {
                if (isDialogDone(other, other)) {
                    dialogOpen = false;
                    sceneStep = 8;
                    centerCameraOn(0);
                }
            } else if (sceneStep == 8) {
                // The partner moves a full screen width away before its state and health are set
                // to 0.
                if (keepDistance(other, 0, screenWidthFixed, false)) {
                    unitState[other] = 0;
                    unitHealth[other] = 0;
                    dialogOpen = false;
                    sceneStep = 10;
                    centerCameraOn(0);
                }
            } else if (sceneStep == 9) {
                // The player attacks each time it is in reach while the partner is in state 22.
                // The scene ends once the partner reaches state 6.
                if (unitState[other] == 22) {
                    if (keepDistance(0, other, cellWidthFixed, true)) {
                        setUnitState(0, (byte) 13, (byte) 1);
                    }
                } else if (unitState[other] == 6) {
                    sceneStep = 10;
                    centerCameraOn(0);
                }
            } else if (sceneStep == 10) {
                cutsceneActive = false;
                dialogOpen = false;
                setGameState(0);
                unitCommand[0] = -1;
            }
        } else if (currentScene == sceneMessage) {
            cutsceneActive = true;
            dialogOpen = true;
            paused = true;
            if (sceneStep == 0) {
                showDialog(messageId, 0);
                sceneStep = 1;
                stepTimer = 0;
            } else if (sceneStep == 1) {
                stepTimer++;
                // isDialogDone is not consulted before frame 10, and continueReady is cleared on
                // each earlier frame.
                if (stepTimer >= 10) {
                    if (isDialogDone(0, 0)) {
                        cutsceneActive = false;
                        dialogOpen = false;
                        paused = false;
                        setGameState(0);
                    }
                } else {
                    continueReady = false;
                }
                unitCommand[0] = -1;
            }
        } else if (currentScene == 20) {
            cutsceneActive = true;
            int other = 0;
            for (int n = 0; n < entityCount; n++) {
                if (entityType[n] == 9) {
                    other = n;
                    break;
                }
            }
            if (animPlaying[0]) {
                advanceUnitAnim(0);
            } else {
                moveUnit(0, true);
            }
            dialogOpen = false;
            if (sceneStep == 0) {
                unitCommand[0] = 0;
                pendingKey = 0;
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
                if (keepDistance(0, other, cellWidthFixed, true)) {
                    sceneStep = 3;
                    stepTimer = 0;
                }
            } else if (sceneStep == 3) {
                stepTimer++;
                if (stepTimer > 10) {
                    sceneStep = 4;
                }
            } else if (sceneStep == 4) {
                beginScene(sceneLevelEnd);
                unitCommand[0] = -1;
            }
        } else if (currentScene == 21) {
            cutsceneActive = true;
            int other = 0;
            for (int n = 0; n < entityCount; n++) {
                // Type 1 is accepted too, because step 1 below turns the partner into type 1.
                if (entityType[n] == 9 || entityType[n] == 1) {
                    other = n;
                    break;
                }
            }
            // companionChoice 3 ends the scene at once with the partner's health at 0. A companionChoice
            // of 0 is treated as 1.
            if (companionChoice == 3) {
                cutsceneActive = false;
                dialogOpen = false;
                unitHealth[other] = 0;
                setGameState(0);
                return;
            }
            if (companionChoice == 0) {
                companionChoice = 1;
            }
            if (animPlaying[0]) {
                advanceUnitAnim(0);
                moveUnit(0, !animPlaying[0]);
            } else {
                moveUnit(0, true);
            }
            if (animPlaying[other]) {
                advanceUnitAnim(other);
                moveUnit(other, !animPlaying[other]);
            }
            if (sceneStep == 0) {
                dialogOpen = false;
                entityActive[other] = true;
                if (keepDistance(other, 0, screenWidthFixed >> 1, true)) {
                    setUnitState(other, (byte) 13, (byte) 0);
                    sceneStep = 1;
                }
            } else if (sceneStep == 1) {
                entityActive[other] = true;
                if (unitState[other] == 1) {
                    if (companionChoice == 1) {
                        entityType[other] = 1;
                        // companionChoice 1 restores full health and 2 restores half; a maximum of
                        // 100 gives 50.
                        unitHealth[other] = (short) maxHealth[entityType[other]];
                    } else if (companionChoice == 2) {
                        entityType[other] = 1;
                        unitHealth[other] = (short) (maxHealth[entityType[other]] / 2);
                    }
                    unitState[other] = 1;
                    setUnitState(other, (byte) 13, (byte) 2);
                    sceneStep = 2;
                }
            } else if (sceneStep == 2) {
                if (unitState[other] == 1) {
                    sceneStep = 10;
                }
            } else if (sceneStep == 10) {
                cutsceneActive = false;
                dialogOpen = false;
                setGameState(0);
                unitCommand[0] = -1;
            }
        } else if (currentScene == sceneRisingWater) {
            if (sceneStep == 0) {
                // Rounds unitY down to a whole tile and adds one tile. With cellHeightFixed 1000 and
                // unitY 2500 this gives 3000.
                stepBase = cellHeightFixed + unitY[0] / cellHeightFixed * cellHeightFixed;
                // A unit more than a third of a tile short of stepBase, with vertical speed below
                // -cellHeightFixed/3, is pinned at stepBase - cellHeightFixed/3 and its vertical speed is
                // zeroed.
                if (unitY[0] < stepBase - cellHeightFixed / 3 && entityVelY[0] < -cellHeightFixed / 3) {
                    unitY[0] = stepBase - cellHeightFixed / 3;
                    entityVelY[0] = 0;
                }
                // lockedCameraY is recomputed every frame in step 0 and then held fixed during
                // step 1.
                lockedCameraY = unitY[0] - 54613;
                cameraTargetY = lockedCameraY;
                updatePlayer();
                if (unitState[0] == 30 || unitState[0] == 31) {
                    entityVelX[0] = 0;
                    entityVelY[0] = 0;
                    sceneStep = 1;
                }
            } else {
                updatePlayerRising();
                // Staying below the line drains health
                if (unitY[0] + boxTop[entityType[0]] < stepBase) {
                    unitHealth[0] -= 20;
                    // Health drops by 20 per frame. At 0 the player goes to state 6 or 7 with its
                    // facing bit kept, and the game-over scene starts. runScene is re-entered
                    // at once so the scene picked by beginScene runs in this same frame.
                    if (unitHealth[0] <= 0) {
                        unitHealth[0] = 0;
                        unitState[0] = (unitState[0] & 1) == 0 ? (byte) 6 : (byte) 7;
                        beginScene(sceneFallDeath);
                        runScene();
                    }
                }
                cameraTargetY = lockedCameraY;
                // Landing and standing states become 40 or 41 each frame, so the player keeps the
                // rising pose.
                if (unitState[0] == 30 || unitState[0] == 31 || unitState[0] == 0 || unitState[0] == 1) {
                    unitState[0] = (unitState[0] & 1) == 0 ? (byte) 40 : (byte) 41;
                }
            }
            // The camera's x follows the current sprite frame's horizontal offset, then shifts by
            // the left or right offset chosen by the facing bit.
            cameraTargetX = unitX[0] - partDeltaX(sprites[spriteOfType[entityType[0]]], unitSeq[0], unitFrame[0], 0);
            if ((unitState[0] & 1) == 0) {
                cameraTargetX += cameraOffsetLeft;
            } else {
                cameraTargetX += cameraOffsetRight;
            }
        } else if (currentScene == sceneBossFight) {
            int boss = targetIndex;
            // Only step 0, steps 20 to 29 and steps from 40 up look up the first type 11 unit and
            // run its physics. Every other step uses targetIndex as stored, so targetIndex must hold
            // the boss slot while steps 2 to 5 run.
            if (sceneStep >= 20 && sceneStep <= 29 || sceneStep == 0 || sceneStep >= 40) {
                for (int n = 0; n < entityCount; n++) {
                    if (entityType[n] == 11) {
                        boss = n;
                        if (animPlaying[boss]) {
                            advanceUnitAnim(boss);
                            moveUnit(boss, !animPlaying[boss]);
                            break;
                        }
                        moveUnit(boss, true);
                        break;
                    }
                }
            }
            if (sceneStep == 0) {
                sceneStep = 20;
                stepTimer = 0;
                updatePlayer();
                enterState(boss, 22);
            } else if (sceneStep == 20) {
                cutsceneActive = true;
                centerCameraOn(0);
                if (animPlaying[0]) {
                    advanceUnitAnim(0);
                    moveUnit(0, !animPlaying[0]);
                } else {
                    moveUnit(0, true);
                }
                if (unitState[0] == 0 || unitState[0] == 1) {
                    unitState[0] = 1;
                    sceneStep = 25;
                    stepTimer = 0;
                }
            } else if (sceneStep == 25) {
                stepTimer++;
                centerCameraOn(0);
                if (stepTimer >= 30) {
                    sceneStep = 26;
                    stepTimer = 0;
                }
            } else if (sceneStep == 26) {
                stepTimer++;
                centerCameraOn(boss);
                if (stepTimer >= 30) {
                    showDialog(71, boss);
                    sceneStep = 21;
                }
            } else if (sceneStep == 21) {
                if (isDialogDone(boss, boss)) {
                    enterState(boss, 2);
                    dialogOpen = false;
                    sceneStep = 22;
                }
            } else if (sceneStep == 22) {
                centerCameraOn(boss);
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
                centerCameraOn(0);
                // nextInt() % 20 is -19 to 19 and is scaled by cellWidthFixed / 100 in integer
                // division. A cellWidthFixed of 2000 moves the camera by up to 380 each way;
                // anything under 100 gives no shake.
                cameraTargetX += random.nextInt() % 20 * (cellWidthFixed / 100);
                cameraTargetY += random.nextInt() % 20 * (cellWidthFixed / 100);
                for (int n = 0; n < entityCount; n++) {
                    if (entityType[n] == 5) {
                        // Adding 5 * cellHeightFixed / 40 per frame for 40 frames moves each type 5 unit
                        // about five tiles. With cellHeightFixed 80 that is 10 per frame and 400 in
                        // total.
                        unitY[n] += 5 * cellHeightFixed / 40;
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
                for (int n = 0; n < entityCount; n++) {
                    if (entityType[n] == 5 && unitHealth[n] <= 0) {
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
                if (animPlaying[0]) {
                    advanceUnitAnim(0);
                    moveUnit(0, !animPlaying[0]);
                } else {
                    moveUnit(0, true);
                }
                int fallen = 0;
                for (int n = 0; n < entityCount; n++) {
                    if (entityType[n] == 5 && (unitState[n] == 6 || unitState[n] == 7)) {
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
                        enterState(0, 26);
                        unitState[boss] = 28;
                        return;
                    }
                    enterState(0, 27);
                    unitState[boss] = 29;
                }
            } else if (sceneStep == 3) {
                advanceUnitAnim(0);
                moveUnit(0, !animPlaying[0]);
                cameraTargetX = unitX[0] - (screenWidthFixed >> 1);
                cameraTargetY = unitY[0] - 54613;
                // Once the player lands or stands, the ride begins with its first swing.
                if (unitState[0] == 30 || unitState[0] == 31 || unitState[0] == 0 || unitState[0] == 1) {
                    entityVelX[boss] = 0;
                    sceneStep = 5;
                    // Math.abs(nextInt() % 6) is 0 to 5, so stepBase is 6 to 11 and cooldown is
                    // 72 to 132 frames. Math.abs(nextInt() % 2) is 0 or 1, so stepDirection is
                    // exactly -1 or +1.
                    stepBase = 6 + Math.abs(random.nextInt() % 6);
                    stepCountdown = stepBase;
                    cooldown[boss] = (short) (12 * stepCountdown);
                    stepDirection = 2 * Math.abs(random.nextInt() % 2) - 1;
                    pendingKey = 0;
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
                cooldown[boss] = cooldown[boss] <= 0 ? (short) 0 : (short) (cooldown[boss] - 1);
                unitX[0] = unitX[boss] + 2048;
                unitY[0] = unitY[boss] - 54272;
                cameraTargetX = unitX[0] - (screenWidthFixed >> 1);
                cameraTargetY = unitY[0] - 54613;
                // Key 301 attacks while riding: action 12 from state 40, action 13 from state 41.
                if (pendingKey == 301) {
                    if (unitState[0] == 40) {
                        setUnitState(0, (byte) 12, (byte) 26);
                    } else if (unitState[0] == 41) {
                        setUnitState(0, (byte) 13, (byte) 27);
                    }
                }
                if (unitState[0] != 12 && unitState[0] != 13) {
                    hudIcon = 13;
                }
                advanceUnitAnim(0);
                // Beating the boss while riding it returns to step 1 and clears targetIndex before
                // clampUnit or the swing setup can touch it.
                if (unitHealth[boss] <= 0) {
                    sceneStep = 1;
                    targetIndex = -1;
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
                if (cooldown[boss] == 0 && unitState[0] != 12 && unitState[0] != 13) {
                    entityVelX[boss] = 0;
                    sceneStep = 5;
                    // This is the same swing setup as in step 3. It starts only after cooldown is
                    // out and no attack (state 12 or 13) is running, so an attack begun with key
                    // 301 is never cut short.
                    stepBase = 6 + Math.abs(random.nextInt() % 6);
                    stepCountdown = stepBase;
                    cooldown[boss] = (short) (12 * stepCountdown);
                    stepDirection = 2 * Math.abs(random.nextInt() % 2) - 1;
                    pendingKey = 0;
                    awaitingKey = false;
                    if ((unitState[0] & 1) == 0) {
                        unitState[0] = stepDirection > 0 ? (byte) 44 : (byte) 42;
                        return;
                    }
                    unitState[0] = stepDirection < 0 ? (byte) 45 : (byte) 43;
                }
            } else if (sceneStep == 5) {
                // The boss swings sideways; the player must press the key matching each swing to hold on
                entityVelX[boss] += stepDirection * walkSpeed[entityType[boss]];
                unitX[boss] += entityVelX[boss];
                unitY[boss] += (2 * Math.abs(random.nextInt() % 2) - 1) * wobbleY[entityType[boss]];
                clampUnit(boss);
                cooldown[boss] = cooldown[boss] <= 0 ? (short) 0 : (short) (cooldown[boss] - 1);
                unitX[0] = unitX[boss];
                unitY[0] = unitY[boss] - 54272;
                cameraTargetX = unitX[0] - (screenWidthFixed >> 1);
                cameraTargetY = unitY[0] - 54613;
                // During a swing, awaitingKey means the matching key for this swing has already
                // been pressed: 303 when stepDirection is negative, 302 when positive. Any other
                // nonzero key zeroes stepCountdown, so the swing ends this frame without a match
                // and the player is thrown off below.
                if (!awaitingKey && stepDirection < 0) {
                    if (pendingKey == 303) {
                        awaitingKey = true;
                        if ((unitState[0] & 1) == 0) {
                            unitState[0] = 44;
                        } else {
                            unitState[0] = 43;
                        }
                    } else if (pendingKey != 0) {
                        awaitingKey = false;
                        stepCountdown = 0;
                        pendingKey = 0;
                    }
                }
                if (!awaitingKey && stepDirection > 0) {
                    if (pendingKey == 302) {
                        awaitingKey = true;
                        if ((unitState[0] & 1) == 0) {
                            unitState[0] = 42;
                        } else {
                            unitState[0] = 45;
                        }
                    } else if (pendingKey != 0) {
                        awaitingKey = false;
                        stepCountdown = 0;
                        pendingKey = 0;
                    }
                }
                // stepCountdown runs from stepBase (6 to 11) down to 0. Each time it runs out the
                // direction flips, the key is cleared and a new match is due.
                stepCountdown--;
                if (stepCountdown <= 0) {
                    stepCountdown = stepBase;
                    stepDirection = stepDirection == 1 ? -1 : 1;
                    pendingKey = 0;
                    // A swing that ended without its matching key throws the player off. The
                    // player takes the boss's horizontal speed, the boss gets an action for state
                    // 28 or 29, targetIndex is cleared and the boss gets a 30-frame cooldown.
                    if (!awaitingKey) {
                        // Thrown off the boss
                        entityVelX[0] = entityVelX[boss];
                        entityVelY[0] = 0;
                        unitX[0] += entityVelX[0];
                        sceneStep = 1;
                        entityActive[boss] = false;
                        if (unitState[boss] == 28) {
                            entityVelX[boss] = 0;
                            entityVelY[boss] = 0;
                            setUnitState(boss, (byte) 12, (byte) 2);
                            unitCommand[boss] = -1;
                        } else if (unitState[boss] == 29) {
                            entityVelX[boss] = 0;
                            entityVelY[boss] = 0;
                            setUnitState(boss, (byte) 13, (byte) 3);
                            unitCommand[boss] = -1;
                        }
                        unitState[0] = (unitState[0] & 1) == 0 ? (byte) 30 : (byte) 31;
                        targetIndex = -1;
                        cooldown[boss] = 30;
                        unitCommand[0] = 0;
                        pendingKey = 0;
                        updatePlayer();
                        return;
                    }
                    awaitingKey = false;
                    if ((unitState[0] & 1) == 0) {
                        unitState[0] = stepDirection > 0 ? (byte) 44 : (byte) 42;
                    } else {
                        unitState[0] = stepDirection < 0 ? (byte) 45 : (byte) 43;
                    }
                    entityVelX[boss] = 0;
                }
                // cooldown spans the whole ride at 12 frames per countdown tick (stepBase 8 gives
                // 96 frames). When it runs out the boss rests in step 4 for 20 frames.
                if (cooldown[boss] == 0) {
                    sceneStep = 4;
                    cooldown[boss] = 20;
                    entityVelX[boss] = 0;
                    if ((unitState[0] & 1) == 0) {
                        unitState[0] = 40;
                        return;
                    }
                    unitState[0] = 41;
                }
            } else if (sceneStep == 40) {
                centerCameraOn(0);
                advanceUnitAnim(0);
                moveUnit(0, !animPlaying[0]);
                stepTimer++;
                cutsceneActive = true;
                if (unitState[0] == 0 || unitState[0] == 1 || stepTimer == 60) {
                    // The player ends in state 1 when left of the boss and 0 otherwise. After 60
                    // frames this happens even if the player is not standing.
                    unitState[0] = unitX[0] < unitX[boss] ? (byte) 1 : (byte) 0;
                    sceneStep = 49;
                    enterState(boss, 24);
                    stepTimer = 0;
                }
            } else if (sceneStep == 49) {
                stepTimer++;
                centerCameraOn(0);
                if (stepTimer == 20) {
                    sceneStep = 47;
                    stepTimer = 0;
                }
            } else if (sceneStep == 47) {
                stepTimer++;
                centerCameraOn(boss);
                if (stepTimer == 5) {
                    sceneStep = 41;
                    stepTimer = 0;
                }
            } else if (sceneStep == 41) {
                stepTimer++;
                centerCameraOn(boss);
                if (stepTimer == 5) {
                    sceneStep = 42;
                    enterState(boss, 30);
                    entityActive[boss] = true;
                }
            } else if (sceneStep == 42) {
                advanceUnitAnim(boss);
                // Subtracts 384 from the boss's vertical speed each frame, on top of
                // advanceUnitAnim. The camera is saved each frame so scenes that restore
                // viewX and viewY resume from this view.
                entityVelY[boss] -= 384;
                moveUnit(boss, !animPlaying[boss]);
                centerCameraOn(boss);
                viewX = cameraTargetX;
                viewY = cameraTargetY;
                if (unitState[boss] == 0 || unitState[boss] == 1) {
                    sceneStep = 48;
                    enterState(boss, 14);
                    stepTimer = 0;
                }
            } else if (sceneStep == 48) {
                centerCameraOn(boss);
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
                centerCameraOn(0);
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
                centerCameraOn(boss);
                stepTimer++;
                if (stepTimer > 20) {
                    sceneStep = 203;
                    enterState(boss, 16);
                }
            } else if (sceneStep == 203) {
                if (unitState[boss] == 18) {
                    sceneStep = 204;
                    stepTimer = 0;
                    // The burst on the player is skipped when the duel or rescue outcome is 1.
                    if (duelOutcome != 1 && rescueOutcome != 1) {
                        addTrackedEffect((byte) 12, unitX[0], unitY[0], 100);
                    }
                    // A trail of effects from the player to the boss
                    int distance = (Math.abs(unitX[0] - unitX[boss]) + Math.abs(unitY[0] - unitY[boss])) / 20480;
                    for (int n = 0; n < Math.min(60, distance); n++) {
                        spawnEffect((byte) 15, unitX[0] + n * (unitX[boss] - unitX[0]) / distance,
                                unitY[0] + boxTop[entityType[0]]
                                + n * (unitY[boss] + boxTop[entityType[boss]] - unitY[0] - boxTop[entityType[0]]) / distance, 100);
                    }
                }
            } else if (sceneStep == 204) {
                centerCameraOn(0);
                stepTimer++;
                if (stepTimer > 40 && (unitState[0] == 0 || unitState[0] == 1)) {
                    sceneStep = 205;
                    stepTimer = 0;
                    return;
                }
                if (duelOutcome == 1 || rescueOutcome == 1) {
                    if (unitState[0] == 0) {
                        enterState(0, 8);
                    } else if (unitState[0] == 1) {
                        enterState(0, 9);
                    }
                    if (animPlaying[0]) {
                        advanceUnitAnim(0);
                        return;
                    }
                    moveUnit(0, true);
                }
            } else if (sceneStep == 205) {
                stepTimer++;
                if (stepTimer > 10) {
                    sceneStep = 60;
                    stepTimer = 0;
                }
            } else if (sceneStep == 300) {
                centerCameraOn(0);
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
                centerCameraOn(0);
                if (keepDistance(0, boss, cellWidthFixed, true)) {
                    sceneStep = 302;
                    moveUnit(0, true);
                    showDialog(88, boss);
                }
            } else if (sceneStep == 302) {
                if (isDialogDone(boss, boss)) {
                    stepTimer = 0;
                    // With a duel or rescue outcome of 1 the player attacks at once. Otherwise a
                    // 15-effect burst and a pause through steps 350 and 351 come first.
                    if (duelOutcome != 1 && rescueOutcome != 1) {
                        sceneStep = 350;
                        addTrackedEffect((byte) 12, unitX[0], unitY[0], 15);
                        stepTimer = 0;
                    } else {
                        sceneStep = 303;
                        setUnitState(0, (byte) 13, (byte) 1);
                    }
                    dialogOpen = false;
                }
            } else if (sceneStep == 303) {
                centerCameraOn(0);
                if (animPlaying[0]) {
                    advanceUnitAnim(0);
                } else {
                    moveUnit(0, true);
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
                    setUnitState(0, unitState[0] == 1 ? (byte) 13 : (byte) 12, unitState[0] == 1 ? (byte) 1 : (byte) 0);
                }
            } else if (sceneStep == 304) {
                stepTimer++;
                if (stepTimer > 20) {
                    sceneStep = 60;
                }
            } else if (sceneStep == 60) {
                dialogOpen = false;
                cutsceneActive = true;
                beginScene(sceneLevelEnd);
                unitCommand[0] = -1;
            }
        } else if (currentScene == sceneClimb) {
            // hudIcon is cleared every frame; only step 2 sets it while a key is due.
            hudIcon = -1;
            unitCommand[0] = -1;
            if (sceneStep == 0) {
                entityVelX[0] = 0;
                if (animPlaying[0]) {
                    advanceUnitAnim(0);
                } else {
                    moveUnit(0, true);
                }
                if (unitState[0] == 0 || unitState[0] == 1) {
                    sceneStep = 10;
                }
            } else if (sceneStep == 10) {
                if (unitState[0] == 0 || unitState[0] == 1) {
                    // stepBase keeps the standing height, and promptedKey 0 to 3 picks the first
                    // key.
                    unitState[0] = unitState[0] == 0 ? (byte) 40 : (byte) 41;
                    stepBase = unitY[0];
                    sceneStep = 1;
                    promptedKey = Math.abs(random.nextInt() % 4);
                }
                // stepDirection is a frame count here (15). It serves as the key deadline and as a
                // divisor for the climb speed.
                stepDirection = 15;
                stepCountdown = stepDirection;
                awaitingKey = true;
            } else if (sceneStep == 1) {
                unitState[0] = (unitState[0] & 1) == 0 ? (byte) 40 : (byte) 41;
                animPlaying[0] = false;
                // Moves cellHeightFixed/30 per frame. With cellHeightFixed 60 that is 2 per frame until unitY is
                // more than 15 below stepBase, about 8 frames.
                unitY[0] -= cellHeightFixed / (2 * stepDirection);
                if (unitY[0] < stepBase - cellHeightFixed / 4) {
                    sceneStep = 2;
                    lockedCameraY = viewY;
                }
            } else if (sceneStep == 2) {
                if (unitY[0] + boxTop[entityType[0]] < stepBase) {
                    unitHealth[0] -= 20;
                    if (unitHealth[0] <= 0) {
                        unitHealth[0] = 0;
                        unitState[0] = (unitState[0] & 1) == 0 ? (byte) 6 : (byte) 7;
                        beginScene(sceneFallDeath);
                        runScene();
                    }
                }
                if (awaitingKey) {
                    // While a key is due, unitY drops by cellHeightFixed/60 per frame, and each correct
                    // key adds cellHeightFixed/6. With cellHeightFixed 60 that is -1 per frame and +10 per key.
                    // Reaching stepBase clamps unitY to it and ends the climb.
                    unitY[0] -= cellHeightFixed / (4 * stepDirection);
                    // promptedKey picks which of the keys 300..303 has to be pressed
                    if (promptedKey == 0 && pendingKey == 300 || promptedKey == 1 && pendingKey == 301
                            || promptedKey == 2 && pendingKey == 302 || promptedKey == 3 && pendingKey == 303) {
                        unitY[0] += cellHeightFixed / 6;
                        if (unitY[0] >= stepBase) {
                            unitY[0] = stepBase;
                            sceneStep = 3;
                        }
                        awaitingKey = false;
                        pendingKey = 0;
                        stepCountdown = 0;
                    } else {
                        // A wrong key or no key only shows prompt 12 to 15; nothing else is
                        // penalised.
                        hudIcon = (byte) (promptedKey + 12);
                    }
                }
                // A new key is due every 15 frames, whether or not the last one was met.
                stepCountdown--;
                if (stepCountdown <= 0) {
                    // The new prompt stays within its pair: 0 and 1 pick again from 0 to 1, and 2
                    // and 3 from 2 to 3.
                    promptedKey = promptedKey < 2 ? Math.abs(random.nextInt() % 2) : 2 + Math.abs(random.nextInt() % 2);
                    stepCountdown = stepDirection;
                    awaitingKey = true;
                }
                cameraTargetY = lockedCameraY;
            } else if (sceneStep == 3) {
                cutsceneActive = false;
                dialogOpen = false;
                setGameState(0);
                unitCommand[0] = -1;
            }
            cameraTargetX = unitX[0] - partDeltaX(sprites[spriteOfType[entityType[0]]], unitSeq[0], unitFrame[0], 0);
            if ((unitState[0] & 1) == 0) {
                cameraTargetX += cameraOffsetLeft;
            } else {
                cameraTargetX += cameraOffsetRight;
            }
        } else if (currentScene == sceneFallDeath) {
            // Commands 1 and 2 are dropped, along with the key, on every frame of this scene.
            if (unitCommand[0] == 1 || unitCommand[0] == 2) {
                unitCommand[0] = -1;
                pendingKey = 0;
            }
            if (sceneStep == 0) {
                animPlaying[0] = false;
                unitState[0] = (unitState[0] & 1) == 0 ? (byte) 30 : (byte) 31;
                if (animPlaying[0]) {
                    advanceUnitAnim(0);
                } else {
                    moveUnit(0, true);
                }
                cutsceneActive = true;
                cameraTargetX = viewX;
                cameraTargetY = viewY;
                sceneStep = 1;
                // stepBase serves as a 20-frame countdown before the game-over dialog.
                stepBase = 20;
            } else if (sceneStep == 1) {
                if (animPlaying[0]) {
                    advanceUnitAnim(0);
                } else {
                    moveUnit(0, true);
                }
                stepBase--;
                if (stepBase <= 0) {
                    sceneStep = 2;
                    cutsceneActive = true;
                    showDialog(70, 0);
                    cameraTargetX = viewX;
                    cameraTargetY = viewY;
                    sceneStep = 2;
                    stepTimer = 0;
                }
            } else if (sceneStep == 2) {
                stepTimer++;
                if (stepTimer >= 10) {
                    if (isDialogDone(0, 0)) {
                        cameraTargetX = viewX;
                        cameraTargetY = viewY;
                        pendingKey = 0;
                        leaveStage();
                    }
                    return;
                }
                continueReady = false;
            } else {
                return;
            }
            unitCommand[0] = -1;
            pendingKey = 0;
        } else if (currentScene == sceneDuel) {
            // Steps 0 and 1 leave the player in control through updatePlayer; later steps apply
            // only ground physics.
            if (sceneStep <= 1) {
                updatePlayer();
            } else {
                moveUnit(0, !animPlaying[0]);
            }
            int rival = 0;
            // If no type 7 unit exists, rival stays 0, the player's own slot.
            for (int n = 0; n < entityCount; n++) {
                if (entityType[n] == 7) {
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
                for (int n = 0; n < entityCount; n++) {
                    if (entityType[n] == 7 && unitHealth[n] == 0) {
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
                if (animPlaying[0]) {
                    advanceUnitAnim(0);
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
                    if (animPlaying[0]) {
                        advanceUnitAnim(0);
                        return;
                    }
                    updatePlayer();
                    return;
                }
                if (keepDistance(0, rival, cellWidthFixed, true)) {
                    sceneStep = 5;
                    stepTimer = 0;
                    if ((unitState[rival] & 1) == 0) {
                        enterState(rival, 16);
                        return;
                    }
                    enterState(rival, 17);
                }
                return;
            }
            if (sceneStep == 3) {
                if (animPlaying[0]) {
                    advanceUnitAnim(0);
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
                beginScene(sceneLevelEnd);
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
        } else if (currentScene == sceneRescue) {
            cutsceneActive = true;
            int other = 0;
            for (int n = 0; n < entityCount; n++) {
                if (entityType[n] == 10) {
                    other = n;
                    break;
                }
            }
            if (sceneStep == 0) {
                unitCommand[0] = -1;
                pendingKey = 0;
                updatePlayer();
            } else {
                if (animPlaying[0]) {
                    advanceUnitAnim(0);
                } else {
                    moveUnit(0, true);
                }
                if (animPlaying[other]) {
                    advanceUnitAnim(other);
                }
            }
            if (sceneStep == 0) {
                // Type 3 units are struck down only while stepTimer is 0, which happens once per
                // entry if the scene starts with stepTimer at 0.
                if (stepTimer == 0) {
                    for (int n = 0; n < entityCount; n++) {
                        if (entityType[n] == 3) {
                            unitHealth[n] = 0;
                            enterState(n, (unitState[n] & 1) == 0 ? 4 : 5);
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
                    entityActive[other] = true;
                    dialogOpen = false;
                    rescueOutcome = 1;
                    sceneStep = 9;
                }
            } else if (sceneStep == 9) {
                // The player attacks with action 13 while the unit is in state 22 and with action
                // 12 while it is in state 23. The step ends once the unit reaches state 6 or 7.
                if (unitState[other] == 22) {
                    if (keepDistance(0, other, cellWidthFixed, true)) {
                        setUnitState(0, (byte) 13, (byte) 1);
                    }
                    return;
                }
                if (unitState[other] == 23) {
                    if (keepDistance(0, other, cellWidthFixed, true)) {
                        setUnitState(0, (byte) 12, (byte) 0);
                    }
                    return;
                }
                if (unitState[other] != 6 && unitState[other] != 7) {
                    return;
                }
                dialogOpen = false;
                sceneStep = 10;
                cameraTargetX = unitX[0] - (screenWidthFixed >> 1);
                cameraTargetY = unitY[0] - 54613;
            } else if (sceneStep == 10) {
                stepTimer++;
                if (stepTimer > 15) {
                    stepTimer = 0;
                    sceneStep = 11;
                }
            } else if (sceneStep == 11) {
                dialogOpen = false;
                cutsceneActive = true;
                beginScene(sceneLevelEnd);
                unitCommand[0] = -1;
            }
        } else if (currentScene == sceneDeath) {
            cameraTargetX = viewX;
            cameraTargetY = viewY;
            cutsceneActive = true;
            if (animPlaying[0]) {
                advanceUnitAnim(0);
            } else {
                moveUnit(0, true);
            }
            if (sceneStep == 0) {
                // arenaMode skips the dialog: arenaResult is set and completeStep runs from
                // frame 10 of step 1.
                if (arenaMode) {
                    arenaResult = 1;
                } else {
                    showDialog(70, 0);
                    cameraTargetX = viewX;
                    cameraTargetY = viewY;
                }
                sceneStep = 1;
                stepTimer = 0;
                pendingKey = 0;
                unitCommand[0] = -1;
            } else if (sceneStep == 1) {
                stepTimer++;
                if (arenaMode) {
                    if (stepTimer >= 10) {
                        pendingKey = 0;
                        completeStep(loadedLevel);
                    }
                    return;
                }
                if (stepTimer >= 10) {
                    if (isDialogDone(0, 0)) {
                        cameraTargetX = viewX;
                        cameraTargetY = viewY;
                        pendingKey = 0;
                        leaveStage();
                    }
                    return;
                }
                continueReady = false;
                unitCommand[0] = -1;
                pendingKey = 0;
            }
        }
    }

    /**
     * Keeps a unit inside the map after a scripted move: its body box must stay between the map
     * edges, and a horizontal push against an edge stops there.
     */
    private static void clampUnit(int unit) {
        int type = entityType[unit];
        int maxX = mapChunksX * chunkWidth * cellWidthFixed - boxRight[type];
        int maxY = mapRows * chunkHeight * cellHeightFixed - boxTop[type];
        if (unitX[unit] < boxLeft[type] || unitX[unit] > maxX) {
            unitX[unit] = Math.max(boxLeft[type], Math.min(unitX[unit], maxX));
            entityVelX[unit] = 0;
        }
        unitY[unit] = Math.max(boxBottom[type], Math.min(unitY[unit], maxY));
    }


  /**
   * Starts the scene whose code trigger cell [chunk][cell] holds, unless a lock or unmet condition
   * refuses it. Whether it enters also depends on the cell's visit count.
   */
  private static void enterTile(int chunk, int cell)
  {
    if ((gameState == 1) && ((currentScene == sceneDeath) || (currentScene == sceneFallDeath))) {
      return;
    }
    if ((cellCodes[chunk][cell] == sceneMessage) && (!hintsOn)) {
      return;
    }
    if ((gameState == 1) && (currentScene == 20)) {
      return;
    }
    if ((cellCodes[chunk][cell] == sceneRisingWater) && (unitHealth[0] <= 0)) {
      return;
    }
    // Enters when the code repeats, or when this cell's visit count is still below 1, so a cell of
    // any other code is entered only once.
    if ((codeRepeats[cellCodes[chunk][cell]]) || (cellVisits[chunk][cell] < 1))
    {
      // Entering the scene already running in state 1 keeps its step. Any other entry
      // restarts the scene and resets the camera.
      if ((gameState != 1) || (currentScene != cellCodes[chunk][cell]))
      {
        sceneStep = 0;
        stepTimer = 0;
        cameraTargetX = viewX;
        cameraTargetY = viewY;
      }
      cellVisits[chunk][cell] = ((byte)(cellVisits[chunk][cell] + 1));
      // The counter is capped at 100, which keeps the byte well below its overflow point of 127.
      if (cellVisits[chunk][cell] > 100) {
        cellVisits[chunk][cell] = 100;
      }
      setGameState(1);
      currentScene = cellCodes[chunk][cell];
      // A cell without params gives message 0.
      messageId = cellParams[chunk][cell].length > 0 ? (int)cellParams[chunk][cell][0] : 0;
    }
  }

  /**
   * Same lock and restart rules as enterTile, but the camera is reset on every accepted start.
   */
  private static void beginScene(int scene)
  {
    if ((gameState == 1) && ((currentScene == sceneDeath) || (currentScene == sceneFallDeath))) {
      return;
    }
    if ((gameState != 1) || (currentScene != scene))
    {
      sceneStep = 0;
      stepTimer = 0;
    }
    currentScene = scene;
    setGameState(1);
    cameraTargetX = viewX;
    cameraTargetY = viewY;
  }

  private static void leaveRisingWater()
  {
    // Only clears pause and the sequence when sceneRisingWater is the one running in state 1.
    if ((gameState == 1) && (currentScene == sceneRisingWater))
    {
      cutsceneActive = false;
      dialogOpen = false;
      setGameState(0);
      unitCommand[0] = -1;
    }
  }

  // Applies the hit of unit attacker on unit victim; returns whether the hit was handled.
  private static boolean resolveAttack(int attacker, int victim)
  {
    byte attackerType = entityType[attacker];
    byte attackAction = actionIndex[attacker];
    if (victim == 0)
    {
      if (abilityUsed[skillShield]) {
        return true;
      }
      // A unit in state 14 with the attacker to its left, or in state 15 with the attacker to its
      // right, is facing the hit.
      if (((unitState[victim] == 14) && (unitX[victim] > unitX[attacker])) || ((unitState[victim] == 15) && (unitX[victim] < unitX[attacker])))
      {
        // Integer division makes small hits round to 0. For example 50*30/100 = 15, but 3*30/100 =
        // 0, which costs no energy and triggers no reaction.
        if (damageTakenPercent * actionDamage[attackerType][attackAction] / 100 > 0) {
          spendEnergy(blockCost);
        }
        if (energy == 0) {
          energyFlash = true;
        } else if (entityType[attacker] == 7) {
          cooldown[attacker] = 0;
        }
      }
      // With a nonzero guard level, a faced hit does no damage at all.
      if ((energy != 0) && (((unitState[victim] == 14) && (unitX[victim] > unitX[attacker])) || ((unitState[victim] == 15) && (unitX[victim] < unitX[attacker])))) {
        return true;
      }
      unitHealth[victim] = ((short)(unitHealth[victim] - damageTakenPercent * actionDamage[attackerType][attackAction] / 100));
      if (damageTakenPercent * actionDamage[attackerType][attackAction] / 100 != 0) {
        if (unitHealth[victim] <= 0)
        {
          unitHealth[victim] = 0;
          // The low bit of unitState picks the frame variant: even gives 4, odd gives 5.
          enterState(victim, (unitState[victim] & 0x1) == 0 ? 4 : 5);
        }
        else if ((entityType[attacker] != 8) && ((entityType[attacker] == 1) || (unitState[victim] == 30) || (unitState[victim] == 31) || (unitState[victim] == 28) || (unitState[victim] == 29)))
        {
          enterState(victim, (unitState[attacker] & 0x1) != 0 ? 10 : 11);
        }
        else if ((unitState[victim] != 20) && (unitState[victim] != 21))
        {
          enterState(victim, (unitState[victim] & 0x1) == 0 ? 8 : 9);
        }
        else
        {
          unitCommand[victim] = 4;
        }
      }
      return true;
    }
    if ((entityType[victim] != 3) && (entityType[victim] != 10))
    {
      if (entityType[victim] == 5)
      {
        if (entityType[attacker] != 5)
        {
          unitStunned[victim] = false;
          // A resistance of 100 or more clamps to 0 damage. Example: damagePercent 200, resistance 25,
          // block 80 gives 75*80/100 = 60, then 200*60/100 = 120.
          unitHealth[victim] = ((short)(unitHealth[victim] - damagePercent * Math.max(0, (100 - (swordType == 0 ? steelResist : silverResist)[entityType[victim]]) * actionDamage[attackerType][attackAction] / 100) / 100));
          addEffectChecked((unitState[attacker] & 0x1) == 0 ? (byte)13 : (byte)14, unitX[attacker], unitY[attacker]);
          cooldown[victim] = 0;
          if (unitHealth[victim] <= 0)
          {
            unitHealth[victim] = 0;
            entityActive[victim] = false;
            enterState(victim, (unitState[victim] & 0x1) == 0 ? 4 : 5);
          }
          else if (sceneStep == 4)
          {
            enterState(victim, (unitState[victim] & 0x1) == 0 ? 8 : 9);
          }
        }
        // Type 5 targets are always reported handled, even when a type 5 attacker does nothing.
        return true;
      }
    }
    else if (((unitState[victim] == 14) && (unitX[victim] > unitX[attacker])) || ((unitState[victim] == 15) && (unitX[victim] < unitX[attacker])))
    {
      return true;
    }
    if (attacker == 0)
    {
      boolean fireHit = false;
      // Slot order matters. A knock-back or stun match returns at once, a skillFire match only sets
      // the flag and keeps scanning, and skillShield returns.
      for (int i = 0; i < 10; i++)
      {
        if (attackAction == skillActions[skillPush][i])
        {
          cooldown[victim] = 10;
          unitStunned[victim] = false;
          removeEffect((byte)10, unitX[victim], unitY[victim]);
          if (unitX[attacker] > unitX[victim])
          {
            animPlaying[victim] = false;
            // cooldown was just set to 10, so this never divides by zero. cellWidthFixed 20 gives a
            // speed of 8.
            entityVelX[victim] = (-4 * cellWidthFixed / cooldown[victim]);
            unitState[victim] = 11;
          }
          else
          {
            animPlaying[victim] = false;
            entityVelX[victim] = (4 * cellWidthFixed / cooldown[victim]);
            unitState[victim] = 10;
          }
          unitCommand[victim] = -1;
          return true;
        }
        if (attackAction == skillActions[skillStun][i])
        {
          cooldown[victim] = stunTicks[skillLevels[skillStun]];
          removeEffect((byte)10, unitX[victim], unitY[victim]);
          addTrackedEffect((byte)10, unitX[victim], unitY[victim], 30);
          unitStunned[victim] = true;
          return true;
        }
        if (attackAction == skillActions[skillFire][i])
        {
          fireHit = true;
          addEffectChecked((byte)11, unitX[victim], unitY[victim]);
        }
        else if (attackAction == skillActions[skillShield][i])
        {
          return true;
        }
      }
      // Targets in states 4 or 5 take no further damage from unit 0.
      if ((unitState[victim] == 4) || (unitState[victim] == 5)) {
        return true;
      }
      unitStunned[victim] = false;
      removeEffect((byte)10, unitX[victim], unitY[victim]);
      if (fireHit) {
        unitHealth[victim] = ((short)(unitHealth[victim] - damagePercent * Math.max(0, (100 - fireResist[entityType[victim]]) * actionDamage[attackerType][attackAction] / 100) / 100));
      } else {
        unitHealth[victim] = ((short)(unitHealth[victim] - damagePercent * Math.max(0, (100 - (swordType == 0 ? steelResist : silverResist)[entityType[victim]]) * actionDamage[attackerType][attackAction] / 100) / 100));
      }
      addEffectChecked(unitX[attacker] < unitX[victim] ? (byte)1 : (byte)0, unitX[attacker], unitY[attacker]);
      if (unitHealth[victim] <= 0)
      {
        unitHealth[victim] = 0;
        if (arenaMode)
        {
          arenaKills += 1;
          // Indexing by loadedLevel - 100 needs an arena level (100 to 103).
          arenaScore += scoreSteps[loadedLevel - 100];
        }
        if (entityType[victim] == 10) {
          if (rescueOutcome == 1)
          {
            // With rescueOutcome 1 a type 10 target is left at 1 health instead of dying.
            unitHealth[victim] = 1;
            enterState(victim, (unitState[victim] & 0x1) == 0 ? 24 : 25);
          }
          else
          {
            enterState(victim, (unitState[victim] & 0x1) == 0 ? 4 : 5);
          }
        } else {
          enterState(victim, (unitState[victim] & 0x1) == 0 ? 4 : 5);
        }
      }
      else if ((attackAction == 4) || (attackAction == 8) || (attackAction == 25))
      {
        enterState(victim, 11);
      }
      else if ((attackAction == 5) || (attackAction == 9) || (attackAction == 24))
      {
        enterState(victim, 10);
      }
      else
      {
        enterState(victim, (unitState[victim] & 0x1) == 0 ? 8 : 9);
      }
      return true;
    }
    // Only hits from units other than 0 on untyped targets are left unhandled.
    return false;
  }

  /**
   * Runs unit 0's ability effects for its current action. Non-zero units do nothing.
   */
  private static void applyAbilities(int caster)
  {
    byte action = actionIndex[caster];
    if (caster == 0) {
      for (int i = 0; i < 10; i++) {
        if (action == skillActions[skillPush][i]) {
          addEffectChecked((unitState[caster] & 0x1) == 0 ? (byte)8 : (byte)9, unitX[caster], unitY[caster]);
        } else if (action == skillActions[skillStun][i]) {
          addEffectChecked((unitState[caster] & 0x1) == 0 ? (byte)6 : (byte)7, unitX[caster], unitY[caster]);
        } else if (action == skillActions[skillFire][i]) {
          addEffectChecked((unitState[caster] & 0x1) == 0 ? (byte)2 : (byte)3, unitX[caster], unitY[caster]);
          addEffectChecked((unitState[caster] & 0x1) == 0 ? (byte)4 : (byte)5, unitX[caster], unitY[caster]);
        } else if (action == skillActions[skillShield][i]) {
          // Setting this flag makes resolveAttack ignore every hit on unit 0.
          abilityUsed[skillShield] = true;
          cooldown[caster] = shieldTicks[skillLevels[skillShield]];
          addTrackedEffect((byte)12, unitX[caster], unitY[caster], cooldown[caster]);
        }
      }
    }
  }


    /**
     * Runs the type-specific state rules for one unit and returns true when one of them took over
     * this step. Some branches change state and still return false, as type 7 does for states 8 to
     * 11. The low bit of unitState picks one side of a state pair, as 26 and 27 mapping to 0 and 1
     * shows.
     */
    private static boolean stepUnit(final int unit) {
        boolean tookOver = false;
        if (GameCanvas.entityType[unit] == 0) {
            if (GameCanvas.unitState[unit] == 33 || GameCanvas.unitState[unit] == 47) {
                GameCanvas.unitState[unit] = 29;
                // airSpeedX acts as a percentage of speedPercent, e.g. speedPercent 1000 and airSpeedX 150 give
                // 1500. The negated form below also truncates toward zero, so both directions get
                // the same magnitude.
                GameCanvas.entityVelX[unit] = GameCanvas.speedPercent * GameCanvas.airSpeedX[GameCanvas.entityType[unit]] / 100;
                GameCanvas.entityVelY[unit] = GameCanvas.airSpeedY[GameCanvas.entityType[unit]];
            } else if (GameCanvas.unitState[unit] == 32 || GameCanvas.unitState[unit] == 46) {
                GameCanvas.unitState[unit] = 28;
                GameCanvas.entityVelX[unit] = -GameCanvas.speedPercent * GameCanvas.airSpeedX[GameCanvas.entityType[unit]] / 100;
                GameCanvas.entityVelY[unit] = GameCanvas.airSpeedY[GameCanvas.entityType[unit]];
            } else if (GameCanvas.unitState[unit] == 26 || GameCanvas.unitState[unit] == 27) {
                GameCanvas.unitState[unit] = (GameCanvas.unitState[unit] & 0x1) == 0x0 ? (byte) 0 : (byte) 1;
            } else if (GameCanvas.unitState[unit] == 5) {
                GameCanvas.unitState[unit] = 7;
                beginScene(GameCanvas.sceneDeath);
                runScene();
            } else if (GameCanvas.unitState[unit] == 4) {
                GameCanvas.unitState[unit] = 6;
                beginScene(GameCanvas.sceneDeath);
                runScene();
            } else if (GameCanvas.unitState[unit] == 13) {
                GameCanvas.unitFrame[unit] = 0;
                // Reaching the type's actionSeq frame for the current action ends it: the
                // attack is applied, then the animation either carries on or the unit drops to
                // idle, or to 29/31 while it still has vertical velocity.
                if (GameCanvas.unitSeq[unit] == GameCanvas.actionSeq[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]]) {
                    applyAttack(unit);
                    if (GameCanvas.actionFollowSeq[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]] != -1) {
                        enterState(unit, GameCanvas.unitState[unit]);
                    } else {
                        GameCanvas.unitState[unit] = 1;
                        if (GameCanvas.entityVelY[unit] > 0) {
                            GameCanvas.unitState[unit] = 29;
                        } else if (GameCanvas.entityVelY[unit] < 0) {
                            GameCanvas.unitState[unit] = 31;
                        }
                        GameCanvas.unitCommand[unit] = -1;
                    }
                } else if (GameCanvas.unitCommand[unit] < 1 || GameCanvas.unitCommand[unit] > 4 || GameCanvas.doorOpen[unit] || GameCanvas.actionTable[GameCanvas.actionIndex[unit]][GameCanvas.unitCommand[unit]] == -1) {
                    // Reached when no follow-up is queued (unitCommand outside 1 to 4, or a -1
                    // actionTable entry) or doorOpen is set. The range test comes first in the
                    // condition, so the cleared value -1 never indexes actionTable.
                    GameCanvas.doorOpen[unit] = false;
                    GameCanvas.unitState[unit] = 1;
                    if (GameCanvas.entityVelY[unit] > 0) {
                        GameCanvas.unitState[unit] = 29;
                    } else if (GameCanvas.entityVelY[unit] < 0) {
                        GameCanvas.unitState[unit] = 31;
                    }
                    GameCanvas.unitCommand[unit] = -1;
                } else {
                    // moveUnit runs first, and the queued action starts only once it has left
                    // the unit in state 1. Otherwise unitCommand stays queued for a later step.
                    moveUnit(unit, true);
                    if (GameCanvas.unitState[unit] == 1) {
                        setUnitState(unit, (byte) 13, GameCanvas.actionTable[GameCanvas.actionIndex[unit]][GameCanvas.unitCommand[unit]]);
                        GameCanvas.unitCommand[unit] = -1;
                        GameCanvas.pendingKey = 0;
                    }
                }
            } else if (GameCanvas.unitState[unit] == 12) {
                // Mirror of state 13, using the even idle states 0, 28 and 30.
                GameCanvas.unitFrame[unit] = 0;
                if (GameCanvas.unitSeq[unit] == GameCanvas.actionSeq[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]]) {
                    applyAttack(unit);
                    if (GameCanvas.actionFollowSeq[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]] != -1) {
                        enterState(unit, GameCanvas.unitState[unit]);
                    } else {
                        GameCanvas.unitState[unit] = 0;
                        if (GameCanvas.entityVelY[unit] > 0) {
                            GameCanvas.unitState[unit] = 28;
                        } else if (GameCanvas.entityVelY[unit] < 0) {
                            GameCanvas.unitState[unit] = 30;
                        }
                        GameCanvas.unitCommand[unit] = -1;
                    }
                } else if (GameCanvas.unitCommand[unit] < 1 || GameCanvas.unitCommand[unit] > 4 || GameCanvas.doorOpen[unit] || GameCanvas.actionTable[GameCanvas.actionIndex[unit]][GameCanvas.unitCommand[unit]] == -1) {
                    GameCanvas.doorOpen[unit] = false;
                    GameCanvas.unitState[unit] = 0;
                    if (GameCanvas.entityVelY[unit] > 0) {
                        GameCanvas.unitState[unit] = 28;
                    } else if (GameCanvas.entityVelY[unit] < 0) {
                        GameCanvas.unitState[unit] = 30;
                    }
                    GameCanvas.unitCommand[unit] = -1;
                } else {
                    moveUnit(unit, true);
                    if (GameCanvas.unitState[unit] == 0) {
                        GameCanvas.unitState[unit] = 12;
                        setUnitState(unit, (byte) 12, GameCanvas.actionTable[GameCanvas.actionIndex[unit]][GameCanvas.unitCommand[unit]]);
                        GameCanvas.unitCommand[unit] = -1;
                        GameCanvas.pendingKey = 0;
                    }
                }
            } else {
                return tookOver;
            }
            tookOver = true;
        } else if (GameCanvas.entityType[unit] == 8) {
            if (GameCanvas.unitState[unit] == 5) {
                GameCanvas.unitState[unit] = 1;
                // Parks the unit at -20 times the camera slack on each axis, turning state 5 into
                // 1 and 4 into 0.
                GameCanvas.unitX[unit] = -20 * GameCanvas.screenWidthFixed;
                GameCanvas.unitY[unit] = -20 * GameCanvas.screenHeightFixed;
            } else if (GameCanvas.unitState[unit] == 4) {
                GameCanvas.unitState[unit] = 0;
                GameCanvas.unitX[unit] = -20 * GameCanvas.screenWidthFixed;
                GameCanvas.unitY[unit] = -20 * GameCanvas.screenHeightFixed;
            } else {
                return tookOver;
            }
            tookOver = true;
        } else if (GameCanvas.entityType[unit] == 5) {
            if (GameCanvas.unitState[unit] == 8) {
                GameCanvas.unitState[unit] = 28;
            } else if (GameCanvas.unitState[unit] == 9) {
                GameCanvas.unitState[unit] = 29;
            } else if (GameCanvas.unitState[unit] == 13) {
                tookOver = true;
                GameCanvas.unitFrame[unit] = 0;
                GameCanvas.cooldown[unit] = 5;
                // A unit with no health left holds its frame and gets a 50-step cooldown instead
                // of finishing the attack.
                if (GameCanvas.unitHealth[unit] <= 0) {
                    enterState(unit, 1);
                    GameCanvas.cooldown[unit] = 50;
                    GameCanvas.unitCommand[unit] = -1;
                } else if (GameCanvas.unitSeq[unit] == GameCanvas.actionSeq[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]]) {
                    applyAttack(unit);
                    if (GameCanvas.actionFollowSeq[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]] != -1) {
                        enterState(unit, GameCanvas.unitState[unit]);
                    } else {
                        GameCanvas.unitState[unit] = 1;
                        GameCanvas.unitCommand[unit] = -1;
                    }
                } else {
                    // Without reaching the end frame, state 13 falls to 3 and 12 to 2. Unlike type
                    // 0, no queued follow-up is started here.
                    GameCanvas.doorOpen[unit] = false;
                    GameCanvas.unitState[unit] = 3;
                    GameCanvas.unitCommand[unit] = -1;
                }
                return tookOver;
            } else if (GameCanvas.unitState[unit] == 12) {
                tookOver = true;
                GameCanvas.unitFrame[unit] = 0;
                GameCanvas.cooldown[unit] = 5;
                if (GameCanvas.unitHealth[unit] <= 0) {
                    enterState(unit, 0);
                    GameCanvas.cooldown[unit] = 50;
                    GameCanvas.unitCommand[unit] = -1;
                } else if (GameCanvas.unitSeq[unit] == GameCanvas.actionSeq[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]]) {
                    applyAttack(unit);
                    if (GameCanvas.actionFollowSeq[GameCanvas.entityType[unit]][GameCanvas.actionIndex[unit]] != -1) {
                        enterState(unit, GameCanvas.unitState[unit]);
                    } else {
                        GameCanvas.unitState[unit] = 0;
                        GameCanvas.unitCommand[unit] = -1;
                    }
                } else {
                    GameCanvas.doorOpen[unit] = false;
                    GameCanvas.unitState[unit] = 2;
                    GameCanvas.unitCommand[unit] = -1;
                }
                return tookOver;
            } else if (GameCanvas.unitState[unit] == 4) {
                // Deactivates and stops the unit, then plays action 2 (action 3 for state 5) under
                // a 50-step cooldown.
                GameCanvas.entityActive[unit] = false;
                GameCanvas.entityVelX[unit] = 0;
                GameCanvas.entityVelY[unit] = 0;
                setUnitState(unit, (byte) 12, (byte) 2);
                GameCanvas.unitCommand[unit] = -1;
                GameCanvas.cooldown[unit] = 50;
            } else if (GameCanvas.unitState[unit] == 5) {
                GameCanvas.entityActive[unit] = false;
                GameCanvas.entityVelX[unit] = 0;
                GameCanvas.entityVelY[unit] = 0;
                setUnitState(unit, (byte) 13, (byte) 3);
                GameCanvas.unitCommand[unit] = -1;
                GameCanvas.cooldown[unit] = 50;
            } else {
                // && binds tighter than ||, so only state 0 or 1 with health at or below zero gets
                // past this test. The frame is then held until the cooldown runs out, after which
                // the unit moves to state 6.
                if (GameCanvas.unitState[unit] != 0 && GameCanvas.unitState[unit] != 1 || GameCanvas.unitHealth[unit] > 0) {
                    return tookOver;
                }
                if (GameCanvas.cooldown[unit] > 0) {
                    enterState(unit, GameCanvas.unitState[unit]);
                } else {
                    GameCanvas.unitState[unit] = 6;
                }
                GameCanvas.entityVelX[unit] = 0;
                GameCanvas.entityVelY[unit] = 0;
            }
            tookOver = true;
        } else if (GameCanvas.entityType[unit] == 3) {
            if (GameCanvas.unitState[unit] == 15) {
                if (GameCanvas.cooldown[unit] > 0) {
                    enterState(unit, 15);
                } else {
                    GameCanvas.unitState[unit] = 1;
                }
                tookOver = true;
            } else if (GameCanvas.unitState[unit] == 14) {
                if (GameCanvas.cooldown[unit] > 0) {
                    enterState(unit, 14);
                } else {
                    GameCanvas.unitState[unit] = 0;
                }
                tookOver = true;
            }
            if (GameCanvas.loadedLevel == 8) {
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
                        enterState(unit, 7);
                        return true;
                    } else if (GameCanvas.unitState[unit] == 4) {
                        GameCanvas.cooldown[unit] = 20;
                        enterState(unit, 6);
                        return true;
                    } else if (GameCanvas.unitState[unit] == 7) {
                        if (GameCanvas.cooldown[unit] == 0) {
                            // Fixed-point Manhattan distance divided by 20480 (20 pixels after >>
                            // 10) gives one effect per 20 pixels, at most 60. E.g. 100 px across
                            // and 100 px up gives 204800 / 20480 = 10. When steps is 0 the loop
                            // body never runs, so the division by steps is never reached.
                            final int steps = (Math.abs(GameCanvas.unitX[unit] - GameCanvas.unitX[target]) + Math.abs(GameCanvas.unitY[unit] - GameCanvas.unitY[target])) / 20480;
                            for (int k = 0; k < Math.min(60, steps); ++k) {
                                // The aim point is raised by the target type's boxTop.
                                spawnEffect((byte) 15, GameCanvas.unitX[unit] + k * (GameCanvas.unitX[target] - GameCanvas.unitX[unit]) / steps, GameCanvas.unitY[unit] + k * (GameCanvas.unitY[target] + GameCanvas.boxTop[GameCanvas.entityType[target]] - GameCanvas.unitY[unit]) / steps, 6);
                            }
                            setUnitState(unit, (byte) 13, (byte) 3);
                            // The target is forced into 12 or 13 with action 0 or 1, keeping its
                            // own parity.
                            setUnitState(target, (GameCanvas.unitState[target] & 0x1) == 0x0 ? (byte) 12 : (byte) 13, (GameCanvas.unitState[target] & 0x1) == 0x0 ? (byte) 0 : (byte) 1);
                            // Health is refilled to the type's maximum after each discharge.
                            GameCanvas.unitHealth[unit] = (short) GameCanvas.maxHealth[GameCanvas.entityType[unit]];
                        } else {
                            enterState(unit, 7);
                        }
                        return true;
                    } else if (GameCanvas.unitState[unit] == 6) {
                        if (GameCanvas.cooldown[unit] == 0) {
                            final int steps = (Math.abs(GameCanvas.unitX[unit] - GameCanvas.unitX[target]) + Math.abs(GameCanvas.unitY[unit] - GameCanvas.unitY[target])) / 20480;
                            for (int j = 0; j < Math.min(60, steps); ++j) {
                                spawnEffect((byte) 15, GameCanvas.unitX[unit] + j * (GameCanvas.unitX[target] - GameCanvas.unitX[unit]) / steps, GameCanvas.unitY[unit] + j * (GameCanvas.unitY[target] + GameCanvas.boxTop[GameCanvas.entityType[target]] - GameCanvas.unitY[unit]) / steps, 6);
                            }
                            setUnitState(unit, (byte) 12, (byte) 2);
                            setUnitState(target, (GameCanvas.unitState[target] & 0x1) == 0x0 ? (byte) 12 : (byte) 13, (GameCanvas.unitState[target] & 0x1) == 0x0 ? (byte) 0 : (byte) 1);
                            GameCanvas.unitHealth[unit] = (short) GameCanvas.maxHealth[GameCanvas.entityType[unit]];
                            return true;
                        }
                        enterState(unit, 6);
                        return true;
                    }
                }
            }
            return tookOver;
        } else if (GameCanvas.entityType[unit] == 10) {
            if (GameCanvas.unitState[unit] == 15) {
                if (GameCanvas.cooldown[unit] > 0) {
                    enterState(unit, 15);
                } else {
                    GameCanvas.unitState[unit] = 1;
                }
            } else if (GameCanvas.unitState[unit] == 14) {
                if (GameCanvas.cooldown[unit] > 0) {
                    enterState(unit, 14);
                } else {
                    GameCanvas.unitState[unit] = 0;
                }
            } else if (GameCanvas.unitState[unit] == 5) {
                // Entering 22/23 clears both cast counters. States 22/23 then keep health at 1
                // every step, while 6/7/24/25 keep it at 0.
                GameCanvas.cooldown[unit] = 20;
                GameCanvas.unitHealth[unit] = 1;
                GameCanvas.sceneStep = 0;
                GameCanvas.stepTimer = 0;
                beginScene(GameCanvas.sceneRescue);
                enterState(unit, 23);
            } else if (GameCanvas.unitState[unit] == 4) {
                GameCanvas.cooldown[unit] = 20;
                GameCanvas.unitHealth[unit] = 1;
                GameCanvas.sceneStep = 0;
                GameCanvas.stepTimer = 0;
                beginScene(GameCanvas.sceneRescue);
                enterState(unit, 22);
            } else if (GameCanvas.unitState[unit] == 23) {
                GameCanvas.unitHealth[unit] = 1;
                enterState(unit, 23);
            } else if (GameCanvas.unitState[unit] == 22) {
                GameCanvas.unitHealth[unit] = 1;
                enterState(unit, 22);
            } else if (GameCanvas.unitState[unit] == 25) {
                GameCanvas.unitHealth[unit] = 0;
                enterState(unit, 7);
            } else if (GameCanvas.unitState[unit] == 24) {
                GameCanvas.unitHealth[unit] = 0;
                enterState(unit, 6);
            } else if (GameCanvas.unitState[unit] == 7) {
                GameCanvas.unitHealth[unit] = 0;
                enterState(unit, 7);
            } else if (GameCanvas.unitState[unit] == 6) {
                GameCanvas.unitHealth[unit] = 0;
                enterState(unit, 6);
            } else {
                return tookOver;
            }
            tookOver = true;
        } else if (GameCanvas.loadedLevel == 1 && GameCanvas.entityType[unit] == 1) {
            if (GameCanvas.unitState[unit] == 5) {
                GameCanvas.unitState[unit] = 7;
                beginScene(20);
            } else if (GameCanvas.unitState[unit] == 4) {
                GameCanvas.unitState[unit] = 6;
                beginScene(20);
            } else {
                return tookOver;
            }
            tookOver = true;
        } else if (GameCanvas.entityType[unit] == 7) {
            if (GameCanvas.unitState[unit] == 17) {
                enterState(unit, 19);
            } else if (GameCanvas.unitState[unit] == 16) {
                enterState(unit, 18);
            } else if (GameCanvas.unitState[unit] == 19) {
                enterState(unit, 19);
            } else if (GameCanvas.unitState[unit] == 18) {
                enterState(unit, 18);
            } else if (GameCanvas.unitState[unit] == 8 || GameCanvas.unitState[unit] == 10) {
                // States 8 to 11 reset to idle with unitCommand 3 but still return false.
                GameCanvas.unitState[unit] = 0;
                GameCanvas.cooldown[unit] = 0;
                GameCanvas.unitCommand[unit] = 3;
                return tookOver;
            } else if (GameCanvas.unitState[unit] == 9 || GameCanvas.unitState[unit] == 11) {
                GameCanvas.unitState[unit] = 1;
                GameCanvas.cooldown[unit] = 0;
                GameCanvas.unitCommand[unit] = 3;
                return tookOver;
            } else {
                return tookOver;
            }
            tookOver = true;
        } else if (GameCanvas.entityType[unit] == 11) {
            if (GameCanvas.unitState[unit] == 22) {
                enterState(unit, 22);
            } else if (GameCanvas.unitState[unit] == 2) {
                enterState(unit, 24);
            } else if (GameCanvas.unitState[unit] == 24) {
                enterState(unit, 24);
            } else if (GameCanvas.unitState[unit] == 14) {
                enterState(unit, 14);
            } else if (GameCanvas.unitState[unit] == 16) {
                enterState(unit, 18);
            } else if (GameCanvas.unitState[unit] == 18) {
                enterState(unit, 18);
            } else if (GameCanvas.unitState[unit] == 0) {
                enterState(unit, 0);
            } else {
                return tookOver;
            }
            tookOver = true;
        }
        return tookOver;
    }

    /**
     * Draws the chain of the four-slot group starting at head as three curves of small images, one
     * per 5 pixels of screen Manhattan distance (at least one step, so slots closer than 5 pixels
     * still get their two end images): n+3 to n+2, n+2 to n+1, and n+1 to n. Slots n to
     * n+3 must all exist. direction is +1 or -1 from the parity of unitState[n].
     */
    private static void drawArcTrail(final int head, final Graphics graphics) {
        final Image image = GameCanvas.sprites[GameCanvas.spriteOfType[GameCanvas.entityType[head]]].images[2];
        final Image image2 = GameCanvas.sprites[GameCanvas.spriteOfType[GameCanvas.entityType[head]]].images[3];
        final Image image3 = GameCanvas.sprites[GameCanvas.spriteOfType[GameCanvas.entityType[head]]].images[4];
        final int direction = (GameCanvas.unitState[head] % 2 == 0) ? 1 : -1;
        // Positions are fixed-point; >> 10 yields pixels
        final int fromX1 = (GameCanvas.unitX[head + 2] >> 10) - (GameCanvas.viewX >> 10);
        // World Y grows upward, so it is subtracted from screenHeight. E.g. screenHeight 320, unit
        // at 100 px, camera at 0 gives row 220.
        final int fromY1 = GameCanvas.screenHeight - (GameCanvas.unitY[head + 2] >> 10) + (GameCanvas.viewY >> 10);
        final int toX1 = (GameCanvas.unitX[head + 3] >> 10) - (GameCanvas.viewX >> 10);
        final int toY1 = GameCanvas.screenHeight - (GameCanvas.unitY[head + 3] >> 10) + (GameCanvas.viewY >> 10);
        final int steps1 = Math.max(1, (Math.abs(toX1 - fromX1) + Math.abs(toY1 - fromY1)) / 5);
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
        final int fromX2 = (GameCanvas.unitX[head + 1] >> 10) - (GameCanvas.viewX >> 10);
        final int fromY2 = GameCanvas.screenHeight - (GameCanvas.unitY[head + 1] >> 10) + (GameCanvas.viewY >> 10);
        final int toX2 = (GameCanvas.unitX[head + 2] >> 10) - (GameCanvas.viewX >> 10);
        final int toY2 = GameCanvas.screenHeight - (GameCanvas.unitY[head + 2] >> 10) + (GameCanvas.viewY >> 10);
        final int steps2 = Math.max(1, (Math.abs(toX2 - fromX2) + Math.abs(toY2 - fromY2)) / 5);
        for (int j = steps2; j >= 0; --j) {
            final int angle = j * 180 / steps2;
            // The last three points drawn (j at most 2, x near slot head+1) use image3.
            graphics.drawImage((j > 2) ? image : image3, -5 + (fromX2 + direction * Math.abs(toX2 - fromX2) * sinLookup(angle) / 10000), -5 + (toY2 - Math.abs(toY2 - fromY2) * cosLookup(angle) / 10000), 0);
        }
        final int fromX3 = (GameCanvas.unitX[head] >> 10) - (GameCanvas.viewX >> 10);
        final int fromY3 = GameCanvas.screenHeight - (GameCanvas.unitY[head] >> 10) + (GameCanvas.viewY >> 10);
        final int toX3 = (GameCanvas.unitX[head + 1] >> 10) - (GameCanvas.viewX >> 10);
        final int toY3 = GameCanvas.screenHeight - (GameCanvas.unitY[head + 1] >> 10) + (GameCanvas.viewY >> 10);
        final int steps3 = Math.max(1, (Math.abs(toX3 - fromX3) + Math.abs(toY3 - fromY3)) / 5);
        for (int k = steps3; k >= 0; --k) {
            // angle spans -180 to 180, a full sine period. (10000 + sin) / 20000 maps it to 0..1
            // of the y gap, e.g. angle 90 gives the full gap and -90 none.
            final int angle = -180 + k * 360 / steps3;
            // The first three points drawn (k from steps3 down to steps3 - 2, at slot head+1's x) use
            // image3, the rest image2.
            graphics.drawImage((k < steps3 - 2) ? image2 : image3, -5 + (toX3 * k + (steps3 - k) * fromX3) / steps3, -5 + (fromY3 - Math.abs(toY3 - fromY3) * (10000 + sinLookup(angle)) / 20000), 0);
        }
    }

    /**
     * Draws the trail layer when trailPass is true and the body layer when false. Returns false without
     * drawing unless currentScene equals sceneBossFight or levelId is 11. Type 5 entities take four
     * consecutive slots, and every loop skips the three followers with += 3. A head in state 0 or
     * 1 is drawn only in the trail pass, any other state only in the body pass, so no head is
     * drawn in both.
     */
    private static boolean drawUnitLayer(final Graphics graphics, boolean trailPass) {
        if (GameCanvas.currentScene != GameCanvas.sceneBossFight && GameCanvas.levelId != 11) {
            return false;
        }
        if (trailPass) {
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
                        // For these six frames, frame unitSeq - 1 is drawn, shifted by part 0's
                        // offset, before entity 0 and the rest, so it ends up beneath them.
                        if (GameCanvas.unitSeq[j] == 12 || GameCanvas.unitSeq[j] == 14 || GameCanvas.unitSeq[j] == 16 || GameCanvas.unitSeq[j] == 29 || GameCanvas.unitSeq[j] == 31 || GameCanvas.unitSeq[j] == 33) {
                            drawSprite(GameCanvas.sprites[GameCanvas.spriteOfType[GameCanvas.entityType[j]]], GameCanvas.unitSeq[j] - 1, GameCanvas.unitFrame[j], (GameCanvas.unitX[j] >> 10) - (GameCanvas.viewX >> 10) - partDeltaX(GameCanvas.sprites[GameCanvas.spriteOfType[GameCanvas.entityType[j]]], GameCanvas.unitSeq[j], GameCanvas.unitFrame[j], 0), GameCanvas.screenHeight - (GameCanvas.unitY[j] >> 10) + (GameCanvas.viewY >> 10) - partDeltaY(GameCanvas.sprites[GameCanvas.spriteOfType[GameCanvas.entityType[j]]], GameCanvas.unitSeq[j], GameCanvas.unitFrame[j], 0), 2, graphics);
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


   private static void paintHud(Graphics g) {
      if (GameScreen.mode != 0 && !cutsceneActive) {
         byte slot = hudIcon;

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
               drawSprite(sprites[6], slot, frameTick, screenWidth >> 1, screenHeight, 0, g);
            }
         }

         if (arenaMode) {
            g.setColor(0, 0, 0);
            g.drawRect(29, barY - 1, barWidth + 1, 8);
            g.setColor(100, 0, 0);
            // Background and fill turn green once arenaKills reaches offsetY.
            if (arenaKills >= killTarget) {
               g.setColor(0, 100, 0);
            }

            g.fillRect(30, barY, barWidth, 7);
            g.setColor(255, 100, 100);
            if (arenaKills >= killTarget) {
               g.setColor(100, 255, 100);
            }

            int fill;
            // The bar shows what remains of arenaTickLimit. For example, with arenaTickLimit 100, arenaTicks 25 and
            // barWidth 60 it fills 45 pixels.
            if ((fill = arenaTickLimit - arenaTicks) > 0) {
               g.fillRect(30, barY, fill * barWidth / arenaTickLimit, 7);
            }
         }

         int hint = -1;
         if (currentScene == sceneBossFight) {
            if (sceneStep == 5) {
               if (!awaitingKey && stepDirection < 0) {
                  hint = 15;
               } else if (!awaitingKey && stepDirection > 0) {
                  hint = 14;
               }
            }

            if (hint != -1) {
               drawSprite(sprites[6], hint, frameTick, screenWidth >> 1, screenHeight - 20, 0, g);
            }
         }

         if (hudIcon >= 0) {
            drawSprite(sprites[6], hudIcon, frameTick, screenWidth >> 1, screenHeight, 0, g);
         }

         drawSprite(sprites[6], 0, frameTick, 0, 0, 0, g);
         // The health bar is drawn by clipping a full-width image. For example, with health 50 of
         // a maximum of 100 it shows 39 of 79 pixels.
         g.setClip(44, 5, 79 * unitHealth[0] / maxHealth[entityType[0]], 6);
         g.drawImage(redBarImage, 44, 5, 0);
         g.setClip(44, 10, 79 * energy / energyMax, 6);
         g.drawImage(blueBarImage, 44, 10, 0);
         g.setClip(0, 0, screenWidth, screenHeight);
         // The yellow flash lasts one frame because painting clears the flag.
         if (energyFlash) {
            g.setColor(255, 255, 0);
            g.fillRect(44, 10, 80, 3);
            energyFlash = false;
         }

         drawSprite(sprites[6], 18, frameTick, 0, 0, 0, g);
         drawSprite(sprites[6], alarm ? 17 : 16, frameTick, 0, 0, 0, g);
         drawSprite(sprites[6], 1, frameTick, 0, screenHeight, 0, g);
         drawSprite(sprites[6], 2 + swordType, frameTick, 0, screenHeight, 0, g);
         drawSprite(sprites[6], 4 + selectedSkill, frameTick, 0, screenHeight, 0, g);
         drawSprite(sprites[6], 8, frameTick, screenWidth, screenHeight, 0, g);
         if (loadedLevel >= 3 && loadedLevel < 100) {
            hudIcon = (byte)(duelOutcome == 2 && rescueOutcome == 2 ? 22 : (rescueOutcome == 2 ? 21 : (duelOutcome == 2 ? 20 : 19)));
            drawSprite(sprites[6], hudIcon, frameTick, 0, 0, 0, g);
         }

         // hudIcon is a one-frame request. It is cleared after every HUD paint, including the
         // slot set just above.
         hudIcon = -1;
         if (arenaMode) {
            TextRenderer.drawText((new StringBuffer()).append("").append(arenaScore).toString(), 0, 0, 40, 20, g, 3, 2, 1, -1);
            TextRenderer.drawText((new StringBuffer()).append("").append(arenaKills).toString(), screenWidth - 40, 0, 38, 20, g, 10, 2, 1, -1);
         }

      }
   }

   private static void touchItem(int index, int toucher) {
      int dx = itemX[index] - unitX[0];
      int dy = itemY[index] - unitY[0];
      // Only items strictly inside the screen-sized box around unit 0 react.
      if (dx < screenWidthFixed && dx > -screenWidthFixed && dy > -screenHeightFixed && dy < screenHeightFixed) {
         // An item of type 6 starts its fall delay only once, from stage 0. Only the player
         // (toucher 0) has any effect.
         if (toucher == 0 && itemType[index] == 6) {
            if (itemStage[index] == 0) {
               itemStage[index] = 1;
               itemFallDelay[index] = 4;
            }
         } else if (toucher == 0) {
            playerTouchesItem(index);
         }
      }

   }

   private static boolean startItemFall(int index) {
      // A type-6 item moves from stage 1 to 2 and starts falling only after its delay has
      // reached 0.
      if (itemType[index] == 6 && itemStage[index] == 1 && itemFallDelay[index] == 0) {
         itemStage[index] = 2;
         itemFalling[index] = true;
      }

      // This always returns true.
      return true;
   }

   private static void updateInput() {
      int delta;
      boolean secondBox;
      if (gameState == 5) {
         // Codes 304 and 299 both confirm, 301 goes right and 300 goes left. Each handled key
         // clears pendingKey so it acts once.
         if (pendingKey == 304 || pendingKey == 299) {
            damagePercent = 100;
            speedPercent = 100;
            damageTakenPercent = 100;
            // The base values are set before brewPotion, and the bonuses are added after it
            // returns.
            brewPotion(potionChoices[cursorX]);
            if (duelOutcome == 2) {
               damageTakenPercent = (short)(damageTakenPercent + storyDamageTakenBonus);
            }

            if (rescueOutcome == 2) {
               damagePercent = (short)(damagePercent + storyDamageBonus);
            }

            ingredientsFound[0] = 0;
            ingredientsFound[1] = 0;
            ingredientsFound[2] = 0;
            setGameState(6);
            pendingKey = 0;
            return;
         }

         if (pendingKey == 301) {
            // The cursor moves right only when entry cursorX + 2 lies fully inside box 0.
            // Otherwise the key scrolls the text left by scrollStep.
            if (isEntryVisible(cursorX + 2, 0)) {
               ++cursorX;
               if (cursorX >= potionChoices.length) {
                  cursorX = (byte)(potionChoices.length - 1);
               }

               selectedOption = cursorX;
               pendingKey = 0;
               return;
            }

            secondBox = false;
            delta = -scrollStep;
         } else {
            if (pendingKey != 300) {
               return;
            }

            // The cursor moves left only when entry cursorX lies fully inside box 0. Otherwise the
            // key scrolls the text right.
            if (isEntryVisible(cursorX, 0)) {
               --cursorX;
               if (cursorX < 0) {
                  cursorX = 0;
               }

               selectedOption = cursorX;
               pendingKey = 0;
               return;
            }

            secondBox = false;
            delta = scrollStep;
         }
      } else if (gameState == 6) {
         if (pendingKey == 304 || pendingKey == 299) {
            if (cursorIndex >= 0) {
               // A button state goes up to at most 4. The first confirm spends the cursor (-1),
               // and the next confirm leaves this screen.
               if (skillLevels[cursorIndex] <= 3) {
                  ++skillLevels[cursorIndex];
                  cursorIndex = -1;
               }
            } else {
               // Levels 3, 6 and 9 go to state 12 and the rest to state 9.
               setGameState(levelId != 3 && levelId != 6 && levelId != 9 ? 9 : 12);
            }

            pendingKey = 0;
            return;
         }

         if (pendingKey == 301 && cursorIndex >= 0) {
            ++cursorIndex;
            if (cursorIndex >= 4) {
               cursorIndex = 0;
            }

            pendingKey = 0;
            return;
         }

         // Once the cursor is spent, left and right are ignored.
         if (pendingKey != 300 || cursorIndex < 0) {
            return;
         }

         --cursorIndex;
         if (cursorIndex < 0) {
            cursorIndex = 3;
         }

         pendingKey = 0;
         return;
      } else if (gameState == 2) {
         // stepTimer counts down once per call, so confirm is ignored until the 30 ticks set on
         // entry have run out.
         --stepTimer;
         if (stepTimer <= 0) {
            stepTimer = 0;
            continueReady = true;
         } else {
            continueReady = false;
         }

         if (pendingKey == 304 || pendingKey == 299) {
            if (continueReady) {
               setGameState(3);
            }

            pendingKey = 0;
            return;
         }

         if (pendingKey == 300) {
            if (levelId != 3) {
               return;
            }

            secondBox = false;
            delta = scrollStep;
         } else {
            if (pendingKey != 301 || levelId != 3) {
               return;
            }

            secondBox = false;
            delta = -scrollStep;
         }
      } else {
         if (gameState == 10) {
            if (pendingKey == 304 || pendingKey == 299) {
               ++textStep;
               selectedOption = 0;
               textScroll = 0;
               // Past the last step of the sequence, each narrated state hands off to its
               // follow-up. setGameState does the same at once when the sequence is null.
               if (textStep >= textSequences[sequenceId].length) {
                  enterStep(arenaMode ? 100 : 0);
               }

               pendingKey = 0;
               return;
            }

            if (pendingKey == 300) {
               secondBox = true;
               delta = scrollStep;
            } else {
               if (pendingKey != 301) {
                  return;
               }

               secondBox = true;
               delta = -scrollStep;
            }
         } else if (gameState == 3) {
            if (pendingKey == 304 || pendingKey == 299) {
               ++textStep;
               selectedOption = 0;
               textScroll = 0;
               if (textStep >= textSequences[sequenceId].length) {
                  setGameState(arenaMode ? 9 : 5);
               }

               pendingKey = 0;
               return;
            }

            if (pendingKey == 300) {
               secondBox = true;
               delta = scrollStep;
            } else {
               if (pendingKey != 301) {
                  return;
               }

               secondBox = true;
               delta = -scrollStep;
            }
         } else if (gameState == 4) {
            if (pendingKey == 304 || pendingKey == 299) {
               ++textStep;
               selectedOption = 0;
               textScroll = 0;
               if (textStep >= textSequences[sequenceId].length) {
                  if (singleLevel == 0) {
                     enterStep(levelId + 1);
                  } else {
                     recordScore();
                  }
               }

               pendingKey = 0;
               return;
            }

            if (pendingKey == 300) {
               secondBox = true;
               delta = scrollStep;
            } else {
               if (pendingKey != 301) {
                  return;
               }

               secondBox = true;
               delta = -scrollStep;
            }
         } else if (gameState == 11) {
            if (pendingKey == 304 || pendingKey == 299) {
               ++textStep;
               selectedOption = 0;
               textScroll = 0;
               if (textStep >= textSequences[sequenceId].length) {
                  recordScore();
               }

               pendingKey = 0;
               return;
            }

            if (pendingKey == 300) {
               secondBox = true;
               delta = scrollStep;
            } else {
               if (pendingKey != 301) {
                  return;
               }

               secondBox = true;
               delta = -scrollStep;
            }
         } else {
            if (gameState != 12) {
               return;
            }

            if (pendingKey == 304 || pendingKey == 299) {
               ++textStep;
               selectedOption = 0;
               textScroll = 0;
               if (textStep >= textSequences[sequenceId].length) {
                  setGameState(9);
               }

               pendingKey = 0;
               return;
            }

            if (pendingKey == 300) {
               secondBox = true;
               delta = scrollStep;
            } else {
               if (pendingKey != 301) {
                  return;
               }

               secondBox = true;
               delta = -scrollStep;
            }
         }
      }

      // Reached only by a left or right key that did not move a cursor. Steps shown in the
      // selection and cast states scroll box 0, and the narrated states scroll box 1.
      scrollText(delta, secondBox ? 1 : 0);
   }

   // True when the entry at the given index of the current step lies fully inside the box.
   private static boolean isEntryVisible(int index, int box) {
      // Index 0 is never reported as visible, so pressing left with cursorX at 0 always scrolls
      // instead of moving.
      if (index == 0) {
         return false;
      } else {
         boolean startVisible = false;
         boolean endVisible = false;
         int entryY = textOffsetY[box] - 2;

         for(int j = 0; j < textSequences[sequenceId][textStep].length; ++j) {
            if (textSequences[sequenceId][textStep][j] >= 0) {
               // Entry j starts 2 pixels above the running entryY and ends at entryY plus its
               // height. Both ends, shifted by textScroll, must fall within 0..textBoxHeight[box].
               // For example, with textOffsetY 10 and a first entry 20 tall, it spans 6..28 when
               // textScroll is 0.
               if (j == index && textScroll + entryY - 2 >= 0 && textScroll + entryY - 2 <= textBoxHeight[box]) {
                  startVisible = true;
               }

               entryY += TextRenderer.getTextHeight(textSequences[sequenceId][textStep][j], 2);
               if (j == index && textScroll + entryY >= 0 && textScroll + entryY <= textBoxHeight[box]) {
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
   private static void scrollText(int delta, int box) {
      int contentHeight = textOffsetY[box] - 2;

      for(int j = 0; j < textSequences[sequenceId][textStep].length; ++j) {
         if (textSequences[sequenceId][textStep][j] >= 0) {
            contentHeight += TextRenderer.getTextHeight(textSequences[sequenceId][textStep][j], 2);
         }
      }

      // Text no taller than the box never scrolls. Otherwise textScroll is held in the range
      // -(contentHeight - textViewHeight[box]) to 0. For example, with textOffsetY 10, entry heights
      // totalling 120 and textViewHeight 100, contentHeight is 128, the overflow is 28 and
      // textScroll stays between -28 and 0.
      if (contentHeight >= textViewHeight[box]) {
         contentHeight = contentHeight - textViewHeight[box];
         textScroll = (short)(textScroll + delta);
         if (textScroll > 0) {
            textScroll = 0;
         } else {
            if (textScroll >= -contentHeight) {
               return;
            }

            textScroll = (short)(-contentHeight);
         }
      }
   }

   public static void setGameState(int state) {
      // Level data is released only on the first switch into -1, not on a repeated one.
      if (state == -1 && gameState != -1) {
         releaseLevelData();
      }

      gameState = state;
      if (gameState == 2) {
         if (levelId == 3) {
            sequenceId = 76;
            textStep = 0;
            selectedOption = 0;
            textScroll = 0;
         }

         // When pickStagePicture fails, state 2 is skipped and state 3 is entered through a recursive
         // call.
         if (!pickStagePicture(levelId)) {
            setGameState(3);
            return;
         }

         sprites[pictureSprite] = new Sprite(midlet, "e2.ani", "e2.bgs", buildTileSet(1), true, screenWidth, screenHeight);
         continueReady = false;
         // Confirm is locked for 30 input ticks after the round starts.
         stepTimer = 30;
         pendingKey = 0;
      } else if (state == 5) {
         cursorX = 0;
         byte count = 1;
         // Three filled cells give three items plus the terminator. Two filled cells give one item
         // plus the terminator. Anything else gives the terminator alone.
         int filled = ingredientsFound[0] + ingredientsFound[1] + ingredientsFound[2];
         if (filled == 3) {
            count = 4;
         } else if (filled == 2) {
            count = 2;
         }

         // The list ends with -1.
         potionChoices = new byte[count];
         if (count == 4) {
            potionChoices[0] = potionDamage;
            potionChoices[1] = potionSpeed;
            potionChoices[2] = potionDamageTaken;
            potionChoices[3] = -1;
         } else if (count == 2) {
            if (ingredientsFound[ingredientA] > 0 && ingredientsFound[ingredientC] > 0) {
               potionChoices[0] = potionDamage;
            } else if (ingredientsFound[ingredientA] > 0 && ingredientsFound[ingredientB] > 0) {
               potionChoices[0] = potionSpeed;
            } else if (ingredientsFound[ingredientC] > 0 && ingredientsFound[ingredientB] > 0) {
               potionChoices[0] = potionDamageTaken;
            }

            potionChoices[1] = -1;
         } else {
            potionChoices[0] = -1;
         }

         // The sequence shown depends on how many items were found and, for a single item, on
         // which one.
         if (count == 1) {
            sequenceId = 20;
         } else if (count == 4) {
            sequenceId = 24;
         } else if (potionChoices[0] == potionDamage) {
            sequenceId = 21;
         } else if (potionChoices[0] == potionSpeed) {
            sequenceId = 22;
         } else if (potionChoices[0] == potionDamageTaken) {
            sequenceId = 23;
         }

         textStep = 0;
         selectedOption = 0;
         textScroll = 0;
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

         setGameState(next);
      } else if (state == 6) {
         cursorIndex = 0;
      } else if (state == 10) {
         sequenceId = (short)(arenaMode ? 77 : 25);
         textStep = 0;
         selectedOption = 0;
         textScroll = 0;
         // A null sequence has nothing to show, so the follow-up normally reached after its last
         // step runs directly.
         if (textSequences[sequenceId] == null) {
            enterStep(arenaMode ? 100 : 0);
         }
      } else if (state == 11) {
         if (arenaMode) {
            sequenceId = (short)(arenaResult == 1 ? 81 : 80);
         } else {
            // The finished story is saved before the ending sequence is chosen.
            highestStep = 100;
            savedStep = 100;
            GameScreen.saveStoryEnd();
            stepTimer = 0;
            if (duelOutcome != 1 && rescueOutcome != 1) {
               sequenceId = (short)(bossChoice == 1 ? 84 : 83);
            } else {
               sequenceId = (short)(bossChoice == 1 ? 82 : 26);
            }
         }

         textStep = 0;
         selectedOption = 0;
         textScroll = 0;
         if (textSequences[sequenceId] == null) {
            recordScore();
         }
      } else if (state == 3) {
         sequenceId = (short)(arenaMode ? 78 : 27 + levelId);
         textStep = 0;
         selectedOption = 0;
         textScroll = 0;
         if (textSequences[sequenceId] == null) {
            setGameState(arenaMode ? 9 : 5);
         }
      } else if (state == 4) {
         // A dead player outside the arena restarts the current level instead of showing the
         // level-end sequence.
         if (unitHealth[0] == 0 && !arenaMode) {
            enterStep(levelId);
            return;
         }

         sequenceId = (short)(arenaMode ? 79 : 39 + levelId);
         if (levelId == 5 && duelOutcome == 2) {
            sequenceId = 51;
         }

         textStep = 0;
         selectedOption = 0;
         textScroll = 0;
         // These arena endings go straight to the ending state and skip the level-end sequence.
         if (arenaMode && (arenaResult == 1 || arenaResult == 3)) {
            setGameState(11);
            return;
         }

         if (textSequences[sequenceId] == null) {
            if (singleLevel == 0) {
               enterStep(levelId + 1);
            } else {
               recordScore();
            }
         }
      } else if (state == 12) {
         sequenceId = 74;
         textStep = 0;
         selectedOption = 0;
         textScroll = 0;
         if (textSequences[sequenceId] == null) {
            setGameState(9);
         }
      } else if (state != 8 && state != 7) {
         if (state == 0) {
            // Only the first entry into state 0 after state 7 or 8 acts, because the flag is
            // cleared here. This also happens on levels that then return early.
            if (!levelStartPending) {
               return;
            }

            levelStartPending = false;
            byte fade;
            if (levelId == 0) {
               beginScene(sceneMessage);
               fade = 52;
            } else if (levelId == 2) {
               beginScene(sceneMessage);
               fade = 53;
            } else {
               // Level 5 picks its action from sceneDuel and sets no fade timer.
               if (levelId == 5) {
                  beginScene(sceneDuel);
                  return;
               }

               if (levelId == 6) {
                  beginScene(sceneMessage);
                  fade = (byte)(duelOutcome == 2 ? 55 : 54);
               } else {
                  if (levelId != 9) {
                     return;
                  }

                  if (duelOutcome == 2 && rescueOutcome == 2) {
                     beginScene(sceneMessage);
                     fade = 56;
                  } else {
                     if (duelOutcome != 1 || rescueOutcome != 2) {
                        return;
                     }

                     beginScene(sceneMessage);
                     fade = 57;
                  }
               }
            }

            messageId = fade;
         }
      } else {
         // States 7 and 8 arm levelStartPending for the next entry into state 0.
         transitionTick = 0;
         levelStartPending = true;
         dialogOpen = false;
      }
   }


  /**
   * Returns true when the unit grabbed a ledge, took a paid action, or was held back this step.
   * Returns false when nothing applied or a hang was released.
   */
  private static boolean checkLedges(int index, int oldX, int oldY, int x, int y)
  {
    int top = boxTop[entityType[index]];
    int bottom = boxBottom[entityType[index]];
    int left = boxLeft[entityType[index]];
    int right = boxRight[entityType[index]];
    // In these states only half of the boxTop extent is used above the unit.
    if ((unitState[index] == 22) || (unitState[index] == 24) || (unitState[index] == 23) || (unitState[index] == 25)) {
      top = boxTop[entityType[index]] / 2;
    }
    // One extra cell of margin on each side lets the patterns below look at neighbours of the hit
    // box.
    int firstCol = (x - left) / cellWidthFixed - 1;
    int lastCol = (x + right) / cellWidthFixed + 1;
    int lastRow = (y + top) / cellHeightFixed + 1;
    int firstRow = (y - bottom) / cellHeightFixed - 1;
    int centerCol = x / cellWidthFixed - firstCol;
    // Sub-row of y inside the window. With cellHeightFixed = 16, y = 40 and firstRow = 1, this gives
    // 10 - 4 = 6.
    int centerSub = 4 * y / cellHeightFixed - 4 * firstRow;
    int cols = lastCol - firstCol + 1;
    int rows = lastRow - firstRow + 1;
    // copy the map's collision bits around the unit into cellOccupancy, four sub-rows per cell
    for (int row = 0; row < rows; row++) {
      int chunkY = (firstRow + row + chunkHeight) / chunkHeight - 1;
      int rowInChunk = firstRow + row - chunkY * chunkHeight;
      for (int col = 0; col < cols; col++) {
        int chunkX = (firstCol + col + chunkWidth) / chunkWidth - 1;
        int colInChunk = firstCol + col - chunkX * chunkWidth;
        int chunk;
        if ((chunkX >= 0) && (chunkX < mapChunksX) && (chunkY >= 0) && (chunkY < mapRows) && ((chunk = chunkIndex[chunkX][chunkY] - 1) != -1)) {
          cellOccupancy[col][4 * row] = solidCells[chunk][colInChunk][(4 * rowInChunk)];
          cellOccupancy[col][(4 * row + 1)] = solidCells[chunk][colInChunk][(4 * rowInChunk + 1)];
          cellOccupancy[col][(4 * row + 2)] = solidCells[chunk][colInChunk][(4 * rowInChunk + 2)];
          cellOccupancy[col][(4 * row + 3)] = solidCells[chunk][colInChunk][(4 * rowInChunk + 3)];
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
          if ((!cellOccupancy[col][sub - 3]) && (!cellOccupancy[col][sub - 2]) && (!cellOccupancy[col][sub - 1]) && (!cellOccupancy[col][sub]) && (cellOccupancy[(col + 1)][sub]) && (!cellOccupancy[col][(sub + 1)]) && (!cellOccupancy[(col + 1)][(sub + 1)]) && (entityVelX[index] >= 0) && (checkCollision(x, y, top + cellHeightFixed / 8, top - cellHeightFixed / 2, right + cellWidthFixed / 8, 0, (firstCol + col + 1) * cellWidthFixed, (4 * firstRow + sub + 1) * cellHeightFixed / 4, 0, -cellHeightFixed / 8, cellWidthFixed, 0)))
          {
            // If the snapped position would collide with the map, the unit is left where it is,
            // but true is still returned and the scan stops.
            if (!overlapsItem((firstCol + col + 1) * cellWidthFixed, (4 * firstRow + sub) * cellHeightFixed / 4, top, -bottom, right, -left)) {
              entityVelX[index] = 0;
              entityVelY[index] = 0;
              unitY[index] = ((4 * firstRow + sub + 1) * cellHeightFixed / 4);
              unitX[index] = ((firstCol + col + 1) * cellWidthFixed);
              enterState(index, 35);
              unitCommand[index] = 0;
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
          if ((!cellOccupancy[(col + 1)][sub - 3]) && (!cellOccupancy[(col + 1)][sub - 2]) && (!cellOccupancy[(col + 1)][sub - 1]) && (cellOccupancy[col][sub]) && (!cellOccupancy[(col + 1)][sub]) && (!cellOccupancy[col][(sub + 1)]) && (!cellOccupancy[(col + 1)][(sub + 1)]) && (entityVelX[index] <= 0) && (checkCollision(x, y, top + cellHeightFixed / 8, top - cellHeightFixed / 2, 0, -left - cellWidthFixed / 8, (firstCol + col + 1) * cellWidthFixed, (4 * firstRow + sub + 1) * cellHeightFixed / 4, 0, -cellHeightFixed / 8, 0, -cellWidthFixed)) && (!overlapsItem((firstCol + col + 1) * cellWidthFixed, (4 * firstRow + sub) * cellHeightFixed / 4, top, -bottom, right, -left)))
          {
            entityVelX[index] = 0;
            entityVelY[index] = 0;
            unitY[index] = ((4 * firstRow + sub + 1) * cellHeightFixed / 4);
            unitX[index] = ((firstCol + col + 1) * cellWidthFixed);
            enterState(index, 34);
            unitCommand[index] = 0;
            return true;
          }
        }
      }
    }
    if ((unitState[index] == 29) || (unitState[index] == 31)) {
      // This probes 5 units past the right extent. It stays inside the copied window only while
      // cellWidthFixed is at least 5.
      int col = (x + boxRight[entityType[index]] + 5) / cellWidthFixed - firstCol;
      int sub = 4 * y / cellHeightFixed - 4 * firstRow + 1;
      if ((cellOccupancy[col][sub]) && (unitCommand[index] == 1)) {
        // The action costs jumpCost energy. Without enough energy, energyFlash is set and the checks below
        // still run.
        if (energy >= jumpCost) {
          spendEnergy(jumpCost);
          enterState(index, 46);
          unitCommand[index] = 0;
          return true;
        }
        energyFlash = true;
      }
    }
    else if ((unitState[index] == 28) || (unitState[index] == 30)) {
      int col = (x - boxLeft[entityType[index]] - 5) / cellWidthFixed - firstCol;
      int sub = 4 * y / cellHeightFixed - 4 * firstRow + 1;
      if ((cellOccupancy[col][sub]) && (unitCommand[index] == 2)) {
        if (energy >= jumpCost) {
          spendEnergy(jumpCost);
          enterState(index, 47);
          unitCommand[index] = 0;
          return true;
        }
        energyFlash = true;
      }
    }
    // A pending drop from a hang only happens if the two sub-rows below are free on the hang side.
    // A live item overlapping the landing box holds the unit, with its state unchanged.
    if ((unitCommand[index] == 3) && ((unitState[index] == 20) || (unitState[index] == 21))) {
      if (unitState[index] == 21) {
        if ((!cellOccupancy[centerCol][(centerSub + 1)]) && (!cellOccupancy[centerCol][(centerSub + 2)])) {
          int checkX = unitX[index] + left;
          int checkY = unitY[index] + 3 * top / 2;
          for (int item = 0; item < itemCount; item++) {
            if ((itemLife[item] > 0) && (checkCollision(checkX, checkY, top, -bottom, right, -left, itemX[item], itemY[item], cellHeightFixed / 2, -cellHeightFixed / 2, cellWidthFixed / 3, -cellWidthFixed / 3))) {
              return true;
            }
          }
          enterState(index, 27);
        }
      }
      else if ((!cellOccupancy[(centerCol - 1)][(centerSub + 1)]) && (!cellOccupancy[(centerCol - 1)][(centerSub + 2)])) {
        int checkX = unitX[index] - left;
        int checkY = unitY[index] + 3 * top / 2;
        for (int item = 0; item < itemCount; item++) {
          if ((itemLife[item] > 0) && (checkCollision(checkX, checkY, top, -bottom, right, -left, itemX[item], itemY[item], cellHeightFixed / 2, -cellHeightFixed / 2, cellWidthFixed / 3, -cellWidthFixed / 3))) {
            return true;
          }
        }
        enterState(index, 26);
      }
      // This is reached even when the space below was not free, so the pending request is dropped.
      unitCommand[index] = 0;
      pendingKey = 0;
      return false;
    }
    // States 0 and 1 also appear in the next block. The first match wins and yields state 20.
    if ((unitState[index] == 23) || (unitState[index] == 25) || (unitState[index] == 1) || (unitState[index] == 0)) {
      for (int col = 0; col < cols - 1; col++) {
        // The lower bound keeps sub - 4 non-negative. The upper bound keeps sub + 2 inside the
        // window.
        for (int sub = 4; sub < 4 * rows - 6; sub++) {
          if ((cellOccupancy[col][(sub - 1)]) && (!cellOccupancy[col][sub]) && (!cellOccupancy[col][(sub + 1)]) && (!cellOccupancy[col][(sub + 2)]) && (!cellOccupancy[(col + 1)][(sub + 2)]) && (!cellOccupancy[(col + 1)][(sub + 1)]) && (!cellOccupancy[(col + 1)][sub]) && (!cellOccupancy[(col + 1)][(sub - 1)]) && (!cellOccupancy[(col + 1)][(sub - 2)]) && (!cellOccupancy[(col + 1)][(sub - 3)]) && (!cellOccupancy[(col + 1)][(sub - 4)]) && (checkCollision(x, y, top, -bottom, right, -left, (firstCol + col + 1) * cellWidthFixed, (4 * firstRow + sub + 1) * cellHeightFixed / 4, 0, -cellHeightFixed / 4, cellWidthFixed, cellWidthFixed / 2)) && (!overlapsItem((firstCol + col + 1) * cellWidthFixed, (4 * firstRow + sub) * cellHeightFixed / 4, top, -bottom, right, -left)))
          {
            unitState[index] = 20;
            entityVelX[index] = 0;
            entityVelY[index] = 0;
            // This snaps to the top of sub-row sub, one sub-row higher than the grabs above.
            unitY[index] = ((4 * firstRow + sub) * cellHeightFixed / 4);
            unitX[index] = ((firstCol + col + 1) * cellWidthFixed);
            pendingKey = 0;
            return true;
          }
        }
      }
    }
    if ((unitState[index] == 22) || (unitState[index] == 24) || (unitState[index] == 0) || (unitState[index] == 1)) {
      for (int col = 0; col < cols - 1; col++) {
        for (int sub = 4; sub < 4 * rows - 6; sub++) {
          if ((cellOccupancy[(col + 1)][(sub - 1)]) && (!cellOccupancy[(col + 1)][sub]) && (!cellOccupancy[(col + 1)][(sub + 1)]) && (!cellOccupancy[(col + 1)][(sub + 2)]) && (!cellOccupancy[col][(sub + 2)]) && (!cellOccupancy[col][(sub + 1)]) && (!cellOccupancy[col][sub]) && (!cellOccupancy[col][(sub - 1)]) && (!cellOccupancy[col][(sub - 2)]) && (!cellOccupancy[col][(sub - 3)]) && (!cellOccupancy[col][(sub - 4)]) && (checkCollision(x, y, top, -bottom, right, -left, (firstCol + col) * cellWidthFixed, (4 * firstRow + sub + 1) * cellHeightFixed / 4, 0, -cellHeightFixed / 4, cellWidthFixed / 2, 0)) && (!overlapsItem((firstCol + col + 1) * cellWidthFixed, (4 * firstRow + sub) * cellHeightFixed / 4, top, -bottom, right, -left)))
          {
            unitState[index] = 21;
            entityVelX[index] = 0;
            entityVelY[index] = 0;
            unitY[index] = ((4 * firstRow + sub) * cellHeightFixed / 4);
            unitX[index] = ((firstCol + col + 1) * cellWidthFixed);
            pendingKey = 0;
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
  private static boolean updateSpriteState(int index, int oldX, int x, int y)
  {
    // tamper check against the stored hash
    if (checkToken7 != hashString(stringTable[7]) - keyOffset) {
      return false;
    }
    int top = boxTop[entityType[index]];
    int bottom = boxBottom[entityType[index]];
    int left = boxLeft[entityType[index]];
    int right = boxRight[entityType[index]];
    int firstCol = (x - left) / cellWidthFixed - 1;
    int lastCol = (x + right) / cellWidthFixed + 1;
    int lastRow = (y + top) / cellHeightFixed + 1;
    int firstRow = (y - bottom) / cellHeightFixed - 1;
    int cols = lastCol - firstCol + 1;
    int rows = lastRow - firstRow + 1;
    // copy the map's collision bits around the unit into cellOccupancy, four sub-rows per cell
    for (int row = 0; row < rows; row++) {
      int chunkY = (firstRow + row + chunkHeight) / chunkHeight - 1;
      int rowInChunk = firstRow + row - chunkY * chunkHeight;
      for (int col = 0; col < cols; col++) {
        int chunkX = (firstCol + col + chunkWidth) / chunkWidth - 1;
        int colInChunk = firstCol + col - chunkX * chunkWidth;
        int chunk;
        if ((chunkX >= 0) && (chunkX < mapChunksX) && (chunkY >= 0) && (chunkY < mapRows) && ((chunk = chunkIndex[chunkX][chunkY] - 1) != -1)) {
          cellOccupancy[col][4 * row] = solidCells[chunk][colInChunk][(4 * rowInChunk)];
          cellOccupancy[col][(4 * row + 1)] = solidCells[chunk][colInChunk][(4 * rowInChunk + 1)];
          cellOccupancy[col][(4 * row + 2)] = solidCells[chunk][colInChunk][(4 * rowInChunk + 2)];
          cellOccupancy[col][(4 * row + 3)] = solidCells[chunk][colInChunk][(4 * rowInChunk + 3)];
        } else {
          cellOccupancy[col][4 * row] = false;
          cellOccupancy[col][(4 * row + 1)] = false;
          cellOccupancy[col][(4 * row + 2)] = false;
          cellOccupancy[col][(4 * row + 3)] = false;
        }
      }
    }
    // Requires cellHeightFixed of at least 4, or this division is by zero. With cellHeightFixed = 16,
    // y - bottom = 20 and firstRow = 0, lowSub is 20 / 4 = 5.
    int lowSub = (y - bottom) / (cellHeightFixed / 4) - 4 * firstRow;
    int highSub = (y + top) / (cellHeightFixed / 4) - 4 * firstRow;
    int leftCol = (x - left) / cellWidthFixed - firstCol;
    int rightCol = (x + right) / cellWidthFixed - firstCol;
    if ((unitState[index] == 23) || (unitState[index] == 25) || (unitState[index] == 1) || (unitState[index] == 3))
    {
      // When the hit box spans a single column (leftCol == rightCol), this loop does nothing and
      // no turn happens.
      for (int col = leftCol; col < rightCol; col++) {
        for (int sub = lowSub + 1; sub < highSub + 1; sub++) {
          // On a match an odd state turns to 0 here, and an even state turns to 1 in the next
          // block. State parity is what the neighbour check below compares.
          if (((cellOccupancy[col][lowSub]) && (!cellOccupancy[(col + 1)][lowSub]) && (entityType[index] != 8)) || ((cellOccupancy[col][lowSub]) && (cellOccupancy[(col + 1)][sub])) || ((!cellOccupancy[(rightCol - 1)][lowSub]) && (cellOccupancy[rightCol][lowSub]) && (entityType[index] == 8)))
          {
            unitCommand[index] = 1;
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
        for (int sub = lowSub + 1; sub < highSub + 1; sub++) {
          if (((cellOccupancy[col][lowSub]) && (!cellOccupancy[(col - 1)][lowSub]) && (entityType[index] != 8)) || ((cellOccupancy[col][lowSub]) && (cellOccupancy[(col - 1)][sub])) || ((!cellOccupancy[(leftCol + 1)][lowSub]) && (cellOccupancy[leftCol][lowSub]) && (entityType[index] == 8)))
          {
            unitCommand[index] = 2;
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
    if ((unitCommand[index] == 5) && (cooldown[index] == 0)) {
      if (unitState[index] == 0) {
        entityVelX[index] = 0;
        entityVelY[index] = 0;
        if (entityType[index] == 1) {
          // nextInt() % 100 lies in -99..99, so the abs is 0..99 with 0 only half as likely. The
          // test below 50 holds 99 times in 199.
          byte frame = (byte)(Math.abs(random.nextInt() % 100) < 50 ? 0 : 3);
          setUnitState(index, (byte)12, frame);
          // The cooldown is read for the same frame index that was chosen, so the two stay
          // matched.
          cooldown[index] = ((short)actionCooldown[entityType[index]][frame]);
        } else if (entityType[index] == 4) {
          byte frame = (byte)(Math.abs(random.nextInt() % 100) < 50 ? 0 : 2);
          setUnitState(index, (byte)12, frame);
          cooldown[index] = ((short)actionCooldown[entityType[index]][frame]);
        } else if ((entityType[index] == 3) || (entityType[index] == 10)) {
          // The test below 75 holds 149 times in 199. The other branch shows frame 14 but still
          // uses the cooldown of frame 0.
          byte pick = (byte)(Math.abs(random.nextInt() % 100) < 75 ? 0 : 1);
          if (pick == 0) setUnitState(index, (byte)12, (byte)0); else
            enterState(index, 14);
          cooldown[index] = ((short)actionCooldown[entityType[index]][0]);
        } else {
          setUnitState(index, (byte)12, (byte)0);
          cooldown[index] = ((short)actionCooldown[entityType[index]][0]);
        }
        // -1 marks the request as consumed.
        unitCommand[index] = -1;
        return false;
      }
      if (unitState[index] == 1) {
        entityVelX[index] = 0;
        entityVelY[index] = 0;
        if (entityType[index] == 1) {
          byte frame = (byte)(Math.abs(random.nextInt() % 100) < 50 ? 1 : 4);
          setUnitState(index, (byte)13, frame);
          cooldown[index] = ((short)actionCooldown[entityType[index]][frame]);
        } else if (entityType[index] == 4) {
          byte frame = (byte)(Math.abs(random.nextInt() % 100) < 50 ? 1 : 3);
          setUnitState(index, (byte)13, frame);
          cooldown[index] = ((short)actionCooldown[entityType[index]][frame]);
        } else if ((entityType[index] == 3) || (entityType[index] == 10)) {
          byte pick = (byte)(Math.abs(random.nextInt() % 100) < 75 ? 0 : 1);
          if (pick == 0) setUnitState(index, (byte)13, (byte)1); else
            enterState(index, 15);
          cooldown[index] = ((short)actionCooldown[entityType[index]][1]);
        } else {
          setUnitState(index, (byte)13, (byte)1);
          cooldown[index] = ((short)actionCooldown[entityType[index]][1]);
        }
        unitCommand[index] = -1;
        return false;
      }
    }
    // Only the first unit found close enough is handled, and the method returns right after it.
    // Unit 0, kind 8, dead, inactive units and the unit itself are skipped.
    for (int other = 0; other < entityCount; other++) {
      // Both ranges are strict. With cellWidthFixed = 24, the horizontal gap must be under 16.
      if ((unitHealth[other] > 0) && (entityActive[other]) && (entityType[other] != 8) && (other != 0) && (other != index)
        && (x - unitX[other] < 2 * cellWidthFixed / 3) && (x - unitX[other] > -2 * cellWidthFixed / 3) && (y - unitY[other] < cellHeightFixed) && (y - unitY[other] > -cellHeightFixed))
      {
        // Equal x falls through to the second branch.
        if (x > unitX[other]) {
          if (((unitState[index] & 0x1) == 0) && ((unitState[other] & 0x1) != 0)) {
            unitCommand[index] = 2;
            unitState[index] = 1;
            entityVelX[index] = 0;
            entityVelY[index] = 0;
          }
          return false;
        }
        if (((unitState[index] & 0x1) != 0) && ((unitState[other] & 0x1) == 0)) {
          unitCommand[index] = 1;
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
    if (checkIdC != hashString(stringTable[11]) - keyOffset) {
      return;
    }
    checkSceneTriggers();
  }

  /**
   * A timer of zero or less means the slot is inactive.
   */
  private static void playerTouchesItem(int index) {
    if (itemLife[index] <= 0) {
      return;
    }
    // Types 11 to 13 fire once. Each zeroes its timer, sets its own ingredientsFound flag and skips
    // moveItem.
    if (itemType[index] == 11) {
      itemLife[index] = 0;
      ingredientsFound[ingredientA] = 1;
      beginScene(sceneMessage);
      messageId = 73;
      return;
    }
    if (itemType[index] == 12) {
      itemLife[index] = 0;
      ingredientsFound[ingredientB] = 1;
      beginScene(sceneMessage);
      messageId = 73;
      return;
    }
    if (itemType[index] == 13) {
      itemLife[index] = 0;
      ingredientsFound[ingredientC] = 1;
      beginScene(sceneMessage);
      messageId = 73;
      return;
    }
    // 10240 * 4 = 40960. Unit 0 is moved that far from the item, on the side it is already on.
    if (itemType[index] == 0) {
      if (unitX[0] < itemX[index]) {
        unitX[0] = (itemX[index] - 10240 * 4);
      }
      else {
        unitX[0] = (itemX[index] + 10240 * 4);
      }
    }
    else if (itemType[index] == 1) {
      // The velocity points away from unit 0. Equal x counts as unit 0 being on the right.
      if (unitX[0] < itemX[index]) {
        itemVelX[index] = (10240 * 4);
      }
      else {
        itemVelX[index] = (-10240 * 4);
      }

    }

    // All types other than 11 to 13, including those with no branch above, end here.
    moveItem(index, true);
  }


    private static void updateSegmentedUnits() {
        for (int unit = 0; unit < entityCount; ++unit) {
            // Only type-5 entities other than targetIndex are updated here; the four-slot skip at
            // the bottom of the loop applies whether or not this branch runs.
            if (cooldown[unit] > -10 && entityType[unit] == 5 && unit != targetIndex) {
                // With health gone in state 0 or 1, all four slots drift each frame instead of
                // acting.
                if (unitHealth[unit] <= 0 && (unitState[unit] == 0 || unitState[unit] == 1)) {
                    for (int k = unit; k < unit + 4; ++k) {
                        if (entityType[k] == 5) unitY[k] -= 5 * cellHeightFixed / 40;
                        // random.nextInt() % 20 lies in -19..19, so each slot shifts by up to 19%
                        // of chunkWidth either way.
                        unitX[k] += random.nextInt() % 20 * cellWidthFixed / 100;
                    }
                } else {
                    // Positions are shifted right by 10 before being compared with cellWidthPx;
                    // 3072 used below is 3 in these shifted units.
                    int dx = unitX[unit] - unitX[0] >> 10;
                    // Counts down by one per frame and stops at 0.
                    cooldown[unit] = cooldown[unit] <= 0 ? 0 : (short) (cooldown[unit] - 1);
                    if (unitState[unit] == 0 || unitState[unit] == 1) {
                        // Attacks only when sceneStep is at most 1, the unit is within
                        // cellWidthPx of slot 0 horizontally and the cooldown has run out.
                        if (sceneStep <= 1 && dx < cellWidthPx && dx > -cellWidthPx && cooldown[unit] == 0) {
                            entityActive[unit] = true;
                            if (unitState[unit] == 0) {
                                entityVelX[unit] = 0;
                                entityVelY[unit] = 0;
                                // Facing parity is kept: state 0 goes to 12 and state 1 goes to
                                // 13.
                                setUnitState(unit, (byte) 12, (byte) 0);
                                unitCommand[unit] = -1;
                            } else if (unitState[unit] == 1) {
                                entityVelX[unit] = 0;
                                entityVelY[unit] = 0;
                                setUnitState(unit, (byte) 13, (byte) 1);
                                unitCommand[unit] = -1;
                            }
                        } else {
                            // Jitter is -4..4, so each axis moves by up to 4 * 768 = 3072 raw
                            // units, which is 3 shifted units.
                            int jitterX = random.nextInt() % 5;
                            int jitterY = random.nextInt() % 5;
                            unitX[unit] += jitterX * 3072 / 4;
                            unitY[unit] += jitterY * 3072 / 4;
                        }
                    } else if (unitState[unit] == 2 || unitState[unit] == 3) {
                        // States 2 and 3 go back through 12 or 13 once the cooldown reaches 0, and
                        // the unit is marked inactive.
                        if (cooldown[unit] == 0) {
                            entityActive[unit] = false;
                            if (unitState[unit] == 2) {
                                entityVelX[unit] = 0;
                                entityVelY[unit] = 0;
                                setUnitState(unit, (byte) 12, (byte) 2);
                                unitCommand[unit] = -1;
                            } else if (unitState[unit] == 3) {
                                entityVelX[unit] = 0;
                                entityVelY[unit] = 0;
                                setUnitState(unit, (byte) 13, (byte) 3);
                                unitCommand[unit] = -1;
                            }
                        }
                    }
                    // The player is pushed out of the unit only while it is active and sceneStep is below 2.
                    if (sceneStep < 2 && entityActive[unit]) {
                        if (unitState[unit] == 2 || unitState[unit] == 12) pushUnitAside(0, unit, 2, 90);
                        else if (unitState[unit] == 3 || unitState[unit] == 13) pushUnitAside(0, unit, 1, 90);
                    }
                    // Runs for every live unit so the trailing slots follow the head even when
                    // nothing else changes.
                    alignSegments(unit);
                }
            }
            // a type-5 entity occupies four consecutive slots
            if (entityType[unit] == 5) unit += 3;
        }
    }

    // Keeps the three trailing segments of a four-slot entity between its head and its anchor.
    private static void alignSegments(int unit) {
        if (unitState[unit] == 0) {
            // Each check moves the head by only 3072 per call, so a head that is far out of its
            // band takes several frames to return.
            if (unitX[unit] < unitX[unit + 3] - 5 * cellWidthFixed / 2) unitX[unit] += 3072;
            if (unitX[unit] > unitX[unit + 3] - cellWidthFixed / 2) unitX[unit] -= 3072;
            if (unitY[unit] < unitY[unit + 3] + cellHeightFixed / 2) unitY[unit] += 3072;
            if (unitY[unit] > unitY[unit + 3] + 2 * cellHeightFixed / 2) unitY[unit] -= 3072;
        }
        if (unitState[unit] == 1) {
            if (unitX[unit] > unitX[unit + 3] + 5 * cellWidthFixed / 2) unitX[unit] -= 3072;
            if (unitX[unit] < unitX[unit + 3] + cellWidthFixed / 2) unitX[unit] += 3072;
            if (unitY[unit] < unitY[unit + 3] + cellHeightFixed / 2) unitY[unit] += 3072;
            if (unitY[unit] > unitY[unit + 3] + 2 * cellHeightFixed / 2) unitY[unit] -= 3072;
        }
        // Even states place the trailing segments to the right of the head and odd states to the
        // left; slot unit+2 must be set before unit+1 because unit+1 is its midpoint with the
        // head.
        if ((unitState[unit] & 1) == 0) {
            unitX[unit + 2] = Math.max(unitX[unit + 3] + cellWidthFixed, unitX[unit] + 2 * cellWidthFixed);
            unitX[unit + 1] = (unitX[unit + 2] + unitX[unit]) / 2;
            unitY[unit + 1] = Math.max(unitY[unit + 3] + cellHeightFixed, unitY[unit] + cellHeightFixed / 2);
            // Uses the unitY[unit + 1] value set on the line above.
            unitY[unit + 2] = (unitY[unit + 1] + unitY[unit + 3]) / 2;
        }
        if ((unitState[unit] & 1) != 0) {
            unitX[unit + 2] = Math.min(unitX[unit + 3] - cellWidthFixed, unitX[unit] - 2 * cellWidthFixed);
            unitX[unit + 1] = (unitX[unit + 2] + unitX[unit]) / 2;
            unitY[unit + 1] = Math.max(unitY[unit + 3] + cellHeightFixed, unitY[unit] + cellHeightFixed / 2);
            unitY[unit + 2] = (unitY[unit + 1] + unitY[unit + 3]) / 2;
        }
    }

    private static void updateWorld() {
        // skip the update when the string-table checksum does not match
        if (checkIdC != hashString(stringTable[11]) - keyOffset) return;
        // Hit checks run only in levels 9 and 10.
        if (levelId == 9 || levelId == 10) checkHits();
        updateSegmentedUnits();
        if (gameState == 1 && currentScene == sceneBossFight) return;
        // Unit AI runs only in gameState 0, or in gameState 1 with currentScene sceneDuel and
        // sceneStep at most 1.
        if (gameState != 0 && (gameState != 1 || currentScene != sceneDuel || sceneStep > 1)) return;
        int u;
        // Starts at 1 because slot 0 is the reference unit.
        for (u = 1; u < entityCount; ++u) {
            if (unitHealth[u] > 0) {
                if (unitState[u] == 11 || unitState[u] == 10) {
                    if (cooldown[u] == 0) {
                        // States 11 and 10 wait out the cooldown, then return to 1 or 0
                        // respectively and take one step.
                        unitState[u] = unitState[u] == 11 ? (byte) 1 : (byte) 0;
                        moveUnit(u, true);
                    }
                } else if (unitState[u] == 7 || unitState[u] == 6 || unitState[u] == 5 || unitState[u] == 4 || unitState[u] == 29 || unitState[u] == 28 || unitState[u] == 31 || unitState[u] == 30) {
                    // States 4-7 and 28-31 drop any pending action request.
                    unitCommand[u] = -1;
                } else if (unitCommand[u] > 0 && entityType[u] != 8 || animPlaying[u]) {
                    // A unit with a pending request (except type 8) or one that is chasing is left
                    // alone this frame.
                    ;
                } else if (entityType[u] == 8 && (unitState[u] == 0 || unitState[u] == 1 || unitState[u] == 2 || unitState[u] == 3) && unitState[0] != 7 && unitState[0] != 6 && unitState[0] != 5 && unitState[0] != 4) {
                    int mdx = unitX[u] - unitX[0] >> 10;
                    int mdy = unitY[u] - unitY[0] >> 10;
                    // Type 8 reacts only within two screens of slot 0 on each axis.
                    if (mdx < 2 * screenWidth && mdx > -2 * screenWidth && mdy > -2 * screenHeight && mdy < 2 * screenHeight) if (cooldown[u] > 0) {
                        // While a type-8 unit is cooling down, its vertical direction depends on
                        // whether mdy is below cellHeightPx / 2.
                        if (mdx > -2 * cellWidthPx && mdx < 2 * cellWidthPx) if (mdy < cellHeightPx / 2) {
                            if (unitState[u] == 0) {
                                entityVelX[u] = -airSpeedX[entityType[u]];
                                entityVelY[u] = airSpeedY[entityType[u]];
                            } else if (unitState[u] == 1) {
                                entityVelX[u] = airSpeedX[entityType[u]];
                                entityVelY[u] = airSpeedY[entityType[u]];
                            }
                        } else if (unitState[u] == 0) {
                            entityVelX[u] = -airSpeedX[entityType[u]];
                            entityVelY[u] = -airSpeedY[entityType[u]];
                        } else if (unitState[u] == 1) {
                            entityVelX[u] = airSpeedX[entityType[u]];
                            entityVelY[u] = -airSpeedY[entityType[u]];
                        }
                    } else if (mdy >= 0 && mdy < 2 * cellHeightPx / 3 && mdx >= 0 && mdx < 3 * cellWidthPx / 2 && unitState[0] != 35 && unitState[0] != 34) {
                        entityVelX[u] = 0;
                        entityVelY[u] = 0;
                        unitCommand[u] = 5;
                        unitState[u] = 0;
                    } else if (mdy >= 0 && mdy < 2 * cellHeightPx / 3 && mdx < 0 && mdx > -3 * cellWidthPx / 2 && unitState[0] != 35 && unitState[0] != 34) {
                        entityVelX[u] = 0;
                        entityVelY[u] = 0;
                        unitCommand[u] = 5;
                        unitState[u] = 1;
                    } else if (mdx > -3 * cellWidthPx && mdx < -cellWidthPx && mdy > cellHeightPx / 2) {
                        // Math.abs(nextInt() % 70) gives 0..69, so the unit drifts at 0-69% of
                        // airSpeedX.
                        entityVelX[u] = Math.abs(random.nextInt() % 70) * airSpeedX[entityType[u]] / 100;
                        entityVelY[u] = -airSpeedY[entityType[u]];
                        unitCommand[u] = 2;
                        unitState[u] = 1;
                    } else if (mdx < 3 * cellWidthPx && mdx > cellWidthPx && mdy > cellHeightPx / 2) {
                        entityVelX[u] = -Math.abs(random.nextInt() % 70) * airSpeedX[entityType[u]] / 100;
                        entityVelY[u] = -airSpeedY[entityType[u]];
                        unitCommand[u] = 1;
                        unitState[u] = 0;
                    } else if (mdx > -4 * cellWidthPx && mdx < -cellWidthPx) {
                        entityVelX[u] = airSpeedX[entityType[u]];
                        // Vertical speed is a random -19..19% of airSpeedY.
                        entityVelY[u] = random.nextInt() % 20 * airSpeedY[entityType[u]] / 100;
                        unitState[u] = 1;
                    } else if (mdx < 4 * cellWidthPx && mdx > cellWidthPx) {
                        entityVelX[u] = -airSpeedX[entityType[u]];
                        entityVelY[u] = random.nextInt() % 20 * airSpeedY[entityType[u]] / 100;
                        unitState[u] = 0;
                    } else if (unitState[u] == 0) {
                        entityVelX[u] = -airSpeedX[entityType[u]];
                        if (mdy < 0) entityVelY[u] = airSpeedY[entityType[u]];
                        else entityVelY[u] = -airSpeedY[entityType[u]];
                    } else if (unitState[u] == 1) {
                        entityVelX[u] = airSpeedX[entityType[u]];
                        if (mdy < 0) entityVelY[u] = airSpeedY[entityType[u]];
                        else entityVelY[u] = -airSpeedY[entityType[u]];
                    }
                } else if (entityType[u] != 10 && entityType[u] != 2 && entityType[u] != 6 && entityType[u] != 1 && entityType[u] != 4 && entityType[u] != 3) {
                    if (entityType[u] == 7) {
                        int mdx = unitX[u] - unitX[0] >> 10;
                        int mdy = unitY[u] - unitY[0] >> 10;
                        // Levels 1 and 5 skip the two-screen range check.
                        if (levelId == 1 || levelId == 5 || mdx < 2 * screenWidth && mdx > -2 * screenWidth && mdy > -2 * screenHeight && mdy < 2 * screenHeight) {
                            if (unitState[0] != 7 && unitState[0] != 6 && unitState[0] != 5 && unitState[0] != 4) if (mdy < cellHeightPx >> 1 && mdy > -(cellHeightPx >> 2)) if (mdx >= cellWidthPx) {
                                unitState[u] = 0;
                                if (mdx > 3 * cellWidthPx / 2) unitCommand[u] = 3;
                            } else if (mdx <= -cellWidthPx) {
                                unitState[u] = 1;
                                if (mdx < -3 * cellWidthPx / 2) unitCommand[u] = 3;
                            } else if (mdx > 0 && mdx < cellWidthPx && unitState[0] != 35 && unitState[0] != 34) {
                                entityVelX[u] = 0;
                                entityVelY[u] = 0;
                                unitCommand[u] = 5;
                                unitState[u] = 0;
                            } else if (mdx < 0 && mdx > -cellWidthPx && unitState[0] != 35 && unitState[0] != 34) {
                                entityVelX[u] = 0;
                                entityVelY[u] = 0;
                                unitCommand[u] = 5;
                                unitState[u] = 1;
                            }
                            if (unitCommand[u] == 5) {
                                // A close-range request (5) is changed to 3 when slot 0 is in
                                // state 14 and this unit is to its left, or in state 15 and this
                                // unit is to its right.
                                if (unitState[0] == 14 && unitX[u] < unitX[0] || unitState[0] == 15 && unitX[u] > unitX[0]) unitCommand[u] = 3;
                            } else if (unitCommand[u] != 3) if (unitState[u] != 0 && unitState[u] != 2) {
                                if (unitState[u] == 1 || unitState[u] == 3) unitCommand[u] = 2;
                            } else unitCommand[u] = 1;
                        }
                    }
                } else {
                    int mdx = unitX[u] - unitX[0] >> 10;
                    int mdy = unitY[u] - unitY[0] >> 10;
                    // Outside levels 1 and 5 and below level 100, units more than two screens away
                    // are skipped.
                    if (levelId != 1 && levelId != 5 && levelId < 100 && (mdx >= 2 * screenWidth || mdx <= -2 * screenWidth || mdy <= -2 * screenHeight || mdy >= 2 * screenHeight)) continue;
                    // When slot 0 is in state 20 or 21, the vertical window extends upward by
                    // attackTop plus the shifted boxTop.
                    if (cooldown[u] == 0 && unitState[0] != 7 && unitState[0] != 6 && unitState[0] != 5 && unitState[0] != 4 && (mdy < cellHeightPx >> 1 && mdy > -(cellHeightPx >> 2) || (unitState[0] == 21 || unitState[0] == 20) && mdy <= 0 && mdy >= -(attackTop[entityType[u]][0] + (boxTop[entityType[0]] >> 10)))) if (mdx > 2 * cellWidthPx && mdx < 4 * cellWidthPx) {
                        unitState[u] = 0;
                    } else if (mdx < -2 * cellWidthPx && mdx > -4 * cellWidthPx) {
                        unitState[u] = 1;
                    } else if (mdx > 0 && mdx < attackFront[entityType[u]][0] + (boxRight[entityType[0]] >> 10) && unitState[0] != 27 && unitState[0] != 26 && unitState[0] != 35 && unitState[0] != 34) {
                        entityVelX[u] = 0;
                        entityVelY[u] = 0;
                        unitCommand[u] = 5;
                        unitState[u] = 0;
                    } else if (mdx < 0 && mdx > -(attackFront[entityType[u]][0] + (boxLeft[entityType[0]] >> 10)) && unitState[0] != 27 && unitState[0] != 26 && unitState[0] != 35 && unitState[0] != 34) {
                        entityVelX[u] = 0;
                        entityVelY[u] = 0;
                        unitCommand[u] = 5;
                        unitState[u] = 1;
                    }
                    if (unitCommand[u] == 5) ;
                    else if (unitState[u] == 0 || unitState[u] == 2) unitCommand[u] = 1;
                    else if (unitState[u] == 1 || unitState[u] == 3) unitCommand[u] = 2;
                }
            }
        }
        for (u = 1; u < entityCount; ++u) {
            // The else binds to the inner if, so a type-10 unit moves effect 16 when a slot for it
            // exists and otherwise adds a new one.
            if (entityType[u] == 10) if (findEffect((byte) 16) >= 0) moveEffect((byte) 16, unitX[u], unitY[u]);
            else addTrackedEffect((byte) 16, unitX[u], unitY[u], 100000);
            if (unitHealth[u] > 0 && !animPlaying[u] && unitState[u] != 5 && unitState[u] != 4) {
                // These distances are not shifted, so they are compared against screenWidthFixed and
                // screenHeightFixed in raw units.
                int mdx = unitX[u] - unitX[0];
                int mdy = unitY[u] - unitY[0];
                // Type 8 is left out here because its velocity is already set in the first pass.
                if ((levelId == 1 || levelId == 5 || levelId >= 100 || mdx < 2 * screenWidthFixed && mdx > -2 * screenWidthFixed && mdy > -2 * screenHeightFixed && mdy < 2 * screenHeightFixed) && entityType[u] != 8) {
                    if (entityType[u] == 7) {
                        if (unitState[u] == 0 || unitState[u] == 2) {
                            // Request 1 walks left at walkSpeed speed; request 2 turns the unit to
                            // state 1 and stops it for this frame.
                            if (unitCommand[u] == 1) entityVelX[u] = -walkSpeed[entityType[u]];
                            else if (unitCommand[u] == 2) {
                                unitState[u] = 1;
                                entityVelX[u] = 0;
                            } else {
                                // Request 3 starts state 12 and clears the request; the continue
                                // skips the reset at the end so the state set here is kept.
                                if (unitCommand[u] == 3) {
                                    setUnitState(u, (byte) 12, (byte) 2);
                                    unitCommand[u] = -1;
                                }
                                continue;
                            }
                        } else if (unitState[u] == 1 || unitState[u] == 3) {
                            if (unitCommand[u] == 1) {
                                unitState[u] = 0;
                                entityVelX[u] = 0;
                            } else if (unitCommand[u] == 2) entityVelX[u] = walkSpeed[entityType[u]];
                            else {
                                if (unitCommand[u] == 3) {
                                    setUnitState(u, (byte) 13, (byte) 3);
                                    unitCommand[u] = -1;
                                }
                                continue;
                            }
                        } else continue;
                    } else {
                        // Units that are still cooling down keep their current velocity.
                        if (cooldown[u] > 0) continue;
                        if (unitState[u] == 0) {
                            if (unitCommand[u] == 1) entityVelX[u] = -walkSpeed[entityType[u]];
                            else if (unitCommand[u] == 2) {
                                unitState[u] = 1;
                                entityVelX[u] = 0;
                            } else continue;
                        } else if (unitState[u] == 1) {
                            if (unitCommand[u] == 1) {
                                unitState[u] = 0;
                                entityVelX[u] = 0;
                            } else if (unitCommand[u] == 2) entityVelX[u] = walkSpeed[entityType[u]];
                            else continue;
                        } else if (unitState[u] == 2) {
                            if (unitCommand[u] == 1) entityVelX[u] = -walkSpeed[entityType[u]];
                            else if (unitCommand[u] == 2) {
                                unitState[u] = 1;
                                entityVelX[u] = 0;
                            } else continue;
                        } else if (unitState[u] == 3) {
                            if (unitCommand[u] == 1) {
                                unitState[u] = 0;
                                entityVelX[u] = 0;
                            } else if (unitCommand[u] == 2) entityVelX[u] = walkSpeed[entityType[u]];
                            else continue;
                        } else continue;
                    }
                    // The request is cleared once handled, so each request applies for a single
                    // frame.
                    entityVelY[u] = 0;
                    unitCommand[u] = 0;
                }
            }
        }
    }


    private static void initData(MIDlet appMidlet) {
        typeCount = 20;
        actionSeq = new byte[typeCount][];
        actionFollowSeq = new byte[typeCount][];
        actionAnimMoves = new boolean[typeCount][];
        hasGravity = new boolean[typeCount];
        actionDamage = new int[typeCount][];
        attackFront = new int[typeCount][];
        attackBack = new int[typeCount][];
        attackTop = new int[typeCount][];
        attackBottom = new int[typeCount][];
        actionCooldown = new int[typeCount][];
        maxHealth = new int[typeCount];
        spriteOfType = new int[typeCount];
        stateSeq = new byte[typeCount][50];
        walkSpeed = new int[typeCount];
        wobbleY = new int[typeCount];
        airSpeedX = new int[typeCount];
        airSpeedY = new int[typeCount];
        steelResist = new int[typeCount];
        silverResist = new int[typeCount];
        fireResist = new int[typeCount];
        boxTop = new int[typeCount];
        boxBottom = new int[typeCount];
        boxLeft = new int[typeCount];
        boxRight = new int[typeCount];
        spriteOfType[0] = 1;
        spriteOfType[1] = 4;
        spriteOfType[2] = 5;
        spriteOfType[3] = 7;
        spriteOfType[4] = 5;
        spriteOfType[5] = 4;
        spriteOfType[6] = 10;
        spriteOfType[7] = 4;
        spriteOfType[8] = 9;
        spriteOfType[9] = 7;
        spriteOfType[10] = 7;
        spriteOfType[11] = 10;
        // Animation frame table data
        short stateSeqData[] = GameCanvas.loadShortArray(appMidlet, "ca");
        int animPos = 0;
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 50; col++) {
                stateSeq[row][col] = 0;
            }
        }
        // Rows 0-8 are each stored as a count followed by that many frames. Row 9 is not in the
        // stream, and rows 10 and 11 follow it. Each count must be at most 50, the row width.
        for (int row = 0; row < 9; row++) {
            short count = stateSeqData[animPos++];
            for (int col = 0; col < count; col++) {
                stateSeq[row][col] = (byte) stateSeqData[animPos++];
            }
        }
        short count = stateSeqData[animPos++];
        for (int row = 0; row < count; row++) {
            stateSeq[10][row] = (byte) stateSeqData[animPos++];
        }
        short count2 = stateSeqData[animPos++];
        for (int row = 0; row < count2; row++) {
            stateSeq[11][row] = (byte) stateSeqData[animPos++];
        }
        // Row 9 is a copy of row 3, so this must run after row 3 is loaded.
        for (int row = 0; row < stateSeq[9].length; row++) {
            stateSeq[9][row] = stateSeq[3][row];
        }
        // A non-positive entry in column 30 or 31 falls back to column 0 or 1 of the same row.
        for (int row = 0; row < 12; row++) {
            if (stateSeq[row][30] <= 0) {
                stateSeq[row][30] = stateSeq[row][0];
            }
            if (stateSeq[row][31] <= 0) {
                stateSeq[row][31] = stateSeq[row][1];
            }
        }
        // Parameter data
        short paramData[] = GameCanvas.loadShortArray(appMidlet, "cp");
        // The first four shorts are read by fixed index, and each pos++ keeps the cursor in step,
        // so pos is 4 when the loop below starts. The order of every read here defines the layout
        // of the "cp" stream.
        int pos = 0;
        pos++;
        energyMax = paramData[0];
        energy = energyMax;
        pos++;
        energyRegen = paramData[1];
        pos++;
        jumpCost = paramData[2];
        pos++;
        blockCost = paramData[3];
        // skillCost, stunTicks, shieldTicks and skillActions are written here but not created, so they
        // must already exist with at least 4x5, 5, 5 and 4x10 slots.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                skillCost[row][col] = paramData[pos++];
            }
        }
        for (int row = 0; row < 5; row++) {
            stunTicks[row] = paramData[pos++];
        }
        for (int row = 0; row < 5; row++) {
            shieldTicks[row] = paramData[pos++];
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 10; col++) {
                skillActions[row][col] = paramData[pos++];
            }
        }
        potionDamageBonus = paramData[pos++];
        potionSpeedBonus = paramData[pos++];
        potionDamageTakenBonus = paramData[pos++];
        storyDamageTakenBonus = paramData[pos++];
        storyDamageBonus = paramData[pos++];
        // Only the first 12 of the 20 type slots are read. For types 12-19 the per-entry arrays
        // stay null and the scalar fields stay 0.
        for (int type = 0; type < 12; type++) {
            hasGravity[type] = true;
            maxHealth[type] = paramData[pos++];
            steelResist[type] = paramData[pos++];
            silverResist[type] = paramData[pos++];
            fireResist[type] = paramData[pos++];
            // Raw values are scaled to fixed point with 10 fractional bits, so 3 becomes 3072. The
            // multiply by 100 happens before the divide, so this holds only while 100 * v * 1024
            // fits in an int (|v| up to 20971).
            boxTop[type] = 100 * (paramData[pos++] << 10) / 100;
            boxBottom[type] = 100 * (paramData[pos++] << 10) / 100;
            boxLeft[type] = 100 * (paramData[pos++] << 10) / 100;
            boxRight[type] = 100 * (paramData[pos++] << 10) / 100;
            walkSpeed[type] = 100 * (paramData[pos++] << 10) / 100;
            wobbleY[type] = 100 * (paramData[pos++] << 10) / 100;
            airSpeedX[type] = 100 * (paramData[pos++] << 10) / 100;
            airSpeedY[type] = 100 * (paramData[pos++] << 10) / 100;
            short attackBoxCount;
            int[] boxFront = new int[attackBoxCount = paramData[pos++]];
            int[] boxBack = new int[attackBoxCount];
            int[] boxUp = new int[attackBoxCount];
            int[] boxDown = new int[attackBoxCount];
            for (int k = 0; k < attackBoxCount; k++) {
                // 100 * v / 100 gives back the short unchanged, because 100 * 32767 still fits in
                // an int.
                boxFront[k] = 100 * paramData[pos++] / 100;
                boxBack[k] = 100 * paramData[pos++] / 100;
                boxUp[k] = 100 * paramData[pos++] / 100;
                boxDown[k] = 100 * paramData[pos++] / 100;
            }
            short actionCount = paramData[pos++];
            actionDamage[type] = new int[actionCount];
            actionSeq[type] = new byte[actionCount];
            actionFollowSeq[type] = new byte[actionCount];
            attackFront[type] = new int[actionCount];
            attackBack[type] = new int[actionCount];
            attackTop[type] = new int[actionCount];
            attackBottom[type] = new int[actionCount];
            actionCooldown[type] = new int[actionCount];
            actionAnimMoves[type] = new boolean[actionCount];
            for (int k = 0; k < actionCount; k++) {
                actionDamage[type][k] = paramData[pos++];
                actionSeq[type][k] = (byte) paramData[pos++];
                actionFollowSeq[type][k] = (byte) paramData[pos++];
                short attackBox = paramData[pos++];
                // attackBox selects one of this type's attackBoxCount entries read just above, so every attackBox
                // in the stream must be below that type's attackBoxCount.
                attackFront[type][k] = boxFront[attackBox];
                attackBack[type][k] = boxBack[attackBox];
                attackTop[type][k] = boxUp[attackBox];
                attackBottom[type][k] = boxDown[attackBox];
                actionCooldown[type][k] = paramData[pos++];
                actionAnimMoves[type][k] = true;
            }
        }
        // These two overrides must come after the loop, which sets every flag to true.
        hasGravity[5] = false;
        hasGravity[8] = false;
        // State 0 must have at least 24 entries, or these writes go past the end.
        actionAnimMoves[0][22] = false;
        actionAnimMoves[0][23] = false;
        // Each effect attackBox is five shorts: sprite, sequence, then three flags where any nonzero
        // value means true.
        effectKindCount = paramData[pos++];
        effectSprite = new byte[effectKindCount];
        effectSeq = new byte[effectKindCount];
        effectLoops = new boolean[effectKindCount];
        effectAutoRemove = new boolean[effectKindCount];
        effectBehind = new boolean[effectKindCount];
        for (int effectKind = 0; effectKind < effectKindCount; effectKind++) {
            effectSprite[effectKind] = (byte) paramData[pos++];
            effectSeq[effectKind] = (byte) paramData[pos++];
            effectLoops[effectKind] = paramData[pos++] != 0;
            effectAutoRemove[effectKind] = paramData[pos++] != 0;
            effectBehind[effectKind] = paramData[pos++] != 0;
        }
        // These arrays are sized from the stream, but none of their values come from it.
        effectSlotCount = paramData[pos++];
        effectSlotType = new byte[effectSlotCount];
        effectSlotX = new int[effectSlotCount];
        effectSlotY = new int[effectSlotCount];
        effectSlotFrame = new byte[effectSlotCount];
        effectSlotTimer = new int[effectSlotCount];
        short pathCount;
        // Each path record is a row count followed by its data. -1 leaves the path null. 0 is
        // followed by one value, stored as a 1x1 table. Otherwise a column count follows, then
        // rows * cols values, so "2 3 a b c d e f" gives a 2x3 table.
        textSequences = new short[pathCount = paramData[pos++]][][];
        for (int path = 0; path < pathCount; path++) {
            short rows;
            if ((rows = paramData[pos++]) == -1) {
                textSequences[path] = (short[][]) null;
                continue;
            }
            if (rows == 0) {
                textSequences[path] = new short[1][1];
                textSequences[path][0][0] = paramData[pos++];
                continue;
            }
            short cols = paramData[pos++];
            textSequences[path] = new short[rows][cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    textSequences[path][row][col] = paramData[pos++];
                }
            }
        }
        // Codes 98, 102 and 156 are wrapped into a two-element entry led by code 30
        for (int path = 0; path < textSequences.length; path++) {
            if (textSequences[path] != null) {
                for (int seg = 0; seg < textSequences[path].length; seg++) {
                    // 0x62, 0x66 and 0x9c are the codes 98, 102 and 156 named above. A row whose
                    // first value is anything else is left as it is.
                    if (textSequences[path][seg] == null || textSequences[path][seg][0] != 0x62 && textSequences[path][seg][0] != 0x66 && textSequences[path][seg][0] != 0x9c) {
                        continue;
                    }
                    short oldCode = textSequences[path][seg][0];
                    textSequences[path][seg] = (short[]) null;
                    textSequences[path][seg] = new short[2];
                    textSequences[path][seg][0] = 0x1e;
                    textSequences[path][seg][1] = oldCode;
                }
            }
        }
        // itemTypeCount must stay equal to typeCount, because the loop below indexes itemTypeCount-sized
        // arrays with an index that runs up to typeCount.
        itemTypeCount = 20;
        itemStartLife = new int[typeCount];
        itemTypeSprite = new int[itemTypeCount];
        itemSeqTable = new byte[itemTypeCount][10];
        for (int i = 0; i < typeCount; i++) {
            itemStartLife[i] = 10;
            itemTypeSprite[i] = 0;
            itemSeqTable[i][0] = 9;
            itemSeqTable[i][1] = 9;
            itemSeqTable[i][2] = 9;
        }
        itemTypeSprite[11] = 8;
        itemSeqTable[11][0] = 16;
        itemSeqTable[11][1] = 16;
        itemSeqTable[11][2] = 16;
        itemTypeSprite[12] = 8;
        itemSeqTable[12][0] = 17;
        itemSeqTable[12][1] = 17;
        itemSeqTable[12][2] = 17;
        itemTypeSprite[13] = 8;
        itemSeqTable[13][0] = 18;
        itemSeqTable[13][1] = 18;
        itemSeqTable[13][2] = 18;
        // One actionTable row per entry of state 0. initTable writes up to row 13, so state 0
        // needs at least 14 entries.
        actionTable = new byte[actionDamage[0].length][10];
        initTable();
        initCodeRepeats();
    }

    /**
     * Fills the full action table. -1 means no action, and only columns 1, 2 and 4 get values.
     * applyLevelRestrictions calls this first, so every restriction starts from the complete
     * table.
     */
    private static void initTable() {
        for (int row = 0; row < actionDamage[0].length; row++) {
            for (int col = 0; col < 10; col++) {
                actionTable[row][col] = -1;
            }
        }
        actionTable[0][1] = 8;
        actionTable[0][4] = 2;
        actionTable[2][1] = 4;
        actionTable[2][2] = 6;
        actionTable[4][1] = 8;
        actionTable[4][2] = 44;
        actionTable[4][4] = 2;
        actionTable[6][1] = 8;
        actionTable[6][2] = 44;
        actionTable[6][4] = 2;
        actionTable[8][2] = 10;
        actionTable[8][4] = 12;
        actionTable[10][1] = 8;
        actionTable[10][2] = 46;
        actionTable[10][4] = 2;
        actionTable[12][1] = 8;
        actionTable[12][2] = 46;
        actionTable[12][4] = 2;
        actionTable[1][2] = 9;
        actionTable[1][4] = 3;
        actionTable[3][1] = 7;
        actionTable[3][2] = 5;
        actionTable[5][1] = 45;
        actionTable[5][2] = 9;
        actionTable[5][4] = 3;
        actionTable[7][1] = 45;
        actionTable[7][2] = 9;
        actionTable[7][4] = 3;
        actionTable[9][1] = 11;
        actionTable[9][4] = 13;
        actionTable[11][1] = 47;
        actionTable[11][2] = 9;
        actionTable[11][4] = 3;
        actionTable[13][1] = 47;
        actionTable[13][2] = 9;
        actionTable[13][4] = 3;
    }

    /**
     * The thresholds nest, so a lower level clears more. Level 2 clears all three groups, level 5
     * clears the level-below-6 and level-below-9 groups, level 8 clears only the last group, and
     * level 9 or higher keeps the full table.
     */
    private static void applyLevelRestrictions(int levelNo) {
        initTable();
        if (levelNo < 9) {
            actionTable[4][1] = -1;
            actionTable[4][4] = -1;
            actionTable[6][1] = -1;
            actionTable[6][4] = -1;
            actionTable[10][1] = -1;
            actionTable[10][4] = -1;
            actionTable[12][1] = -1;
            actionTable[12][4] = -1;
            actionTable[5][2] = -1;
            actionTable[5][4] = -1;
            actionTable[7][2] = -1;
            actionTable[7][4] = -1;
            actionTable[11][2] = -1;
            actionTable[11][4] = -1;
            actionTable[13][2] = -1;
            actionTable[13][4] = -1;
            if (levelNo < 6) {
                actionTable[4][2] = -1;
                actionTable[6][2] = -1;
                actionTable[10][2] = -1;
                actionTable[12][2] = -1;
                actionTable[5][1] = -1;
                actionTable[7][1] = -1;
                actionTable[11][1] = -1;
                actionTable[13][1] = -1;
                if (levelNo < 3) {
                    actionTable[2][1] = -1;
                    actionTable[2][2] = -1;
                    actionTable[8][2] = -1;
                    actionTable[8][4] = -1;
                    actionTable[3][1] = -1;
                    actionTable[3][2] = -1;
                    actionTable[9][1] = -1;
                    actionTable[9][4] = -1;
                }
            }
        }
    }

    /**
     * Only a unit with health left, not in state 6 or 7 and not of type 9, raises the alarm. Each
     * qualifying call resets the timer to 15.
     */
    private static void triggerAlarm(int i) {
        if (unitState[i] != 6 && unitState[i] != 7 && unitHealth[i] != 0) {
            if (entityType[i] != 9) {
                alarmTimer = 15;
                alarm = true;
            }
        }
    }

    /**
     * Spawns run once every spawnInterval ticks, so spawnInterval must not be zero. Each area cell marked 1
     * fills at most one free slot. A slot is free when it is not 0 and its health is 0. With no
     * free slot, that spawn is dropped.
     */
    private static void spawnTick() {
        arenaTicks++;
        if (arenaTicks % spawnInterval == 0) {
            byte kindA = 0;
            byte kindB = 0;
            for (int layer = 0; layer < chunkCount; layer++) {
                for (int cell = 0; cell < areaType[layer].length; cell++) {
                    if (areaType[layer][cell] == 1) {
                        int entityKind;
                        if (loadedLevel == 100) {
                            entityKind = 2;
                        } else {
                            if (loadedLevel == 101) {
                                entityKind = 4;
                            } else {
                                if (loadedLevel == 102) {
                                    entityKind = 3;
                                    // nextInt() % 3 lies in -2..2, so abs gives 0..2. Mapping 2 to
                                    // 3 leaves kindA in {0, 1, 3}, while kindB stays in {0, 1, 2}.
                                    // For other levels both stay 0.
                                    if ((kindA = (byte) Math.abs(random.nextInt() % 3)) == 2) {
                                        kindA = 3;
                                    }
                                    kindB = (byte) Math.abs(random.nextInt() % 3);
                                } else {
                                    entityKind = 6;
                                }
                            }
                        }
                        for (int slot = 0; slot < entityCount; slot++) {
                            if (slot != 0 && unitHealth[slot] == 0) {
                                unitVariantA[slot] = kindA;
                                unitVariantB[slot] = kindB;
                                entityType[slot] = (byte) entityKind;
                                unitState[slot] = 0;
                                placeEntity(slot, layer, areaX[layer][cell], areaY[layer][cell]);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Once arenaTicks passes arenaTickLimit, this runs on every later tick, not just once.
        if (arenaTicks > arenaTickLimit) {
            arenaResult = arenaKills >= killTarget ? (byte) 2 : (byte) 3;
            beginScene(sceneLevelEnd);
        }
    }

    /**
     * Entity 0 is the reference unit and is never tested. Other living entities are tested only
     * while within twice the camera slack of it on both axes.
     */
    private static void checkHits() {
        for (int e = 1; e < entityCount; e++) {
            if (unitHealth[e] > 0) {
                int dx = unitX[e] - unitX[0];
                int dy = unitY[e] - unitY[0];
                if (dx < 2 * screenWidthFixed && dx > -2 * screenWidthFixed && dy > -2 * screenHeightFixed && dy < 2 * screenHeightFixed) {
                    int chunk = -1;
                    // A chunk spans cellWidthFixed * chunkWidth pixels, so with 16 and 8 an x of 300
                    // lands in chunk 2.
                    int chunkCol = unitX[e] / (cellWidthFixed * chunkWidth);
                    int chunkRow = unitY[e] / (cellHeightFixed * chunkHeight);
                    if (chunkCol >= 0 && chunkCol < mapChunksX && chunkRow >= 0 && chunkRow < mapRows) {
                        // chunkIndex holds chunk number + 1, so 0 gives -1 and the entity is
                        // skipped.
                        chunk = (chunkIndex[chunkCol][chunkRow] - 1);
                    }
                    if (chunk < 0) {
                        continue;
                    }
                    for (int code = 0; code < cellCodes[chunk].length; code++) {
                        if (cellCodes[chunk][code] != sceneRisingWater) {
                            continue;
                        }
                        int top = boxTop[entityType[e]];
                        int bottom = boxBottom[entityType[e]];
                        int left = boxLeft[entityType[e]];
                        int right = boxRight[entityType[e]];
                        // The cell's pixel position is its offset plus the chunk's base times the
                        // cell size, all scaled by cellWidthFixed or cellHeightFixed. The bottom and
                        // left extents are passed negated.
                        if (checkCollision(unitX[e], unitY[e], top, -bottom, right, -left, (cellOffsetX[chunk][code] + (chunkMapX[chunk] * chunkWidth)) * cellWidthFixed, (cellOffsetY[chunk][code] + (chunkMapY[chunk] * chunkHeight)) * cellHeightFixed, cellHeightFixed / 3, 0, cellWidthFixed, 0)) {
                            unitHealth[e] = 0;
                            // The low bit of the unit state picks frame 4 when it is 0 and frame 5
                            // when it is 1.
                            enterState(e, (unitState[e] & 1) == 0 ? 4 : 5);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mode 0 wraps past the last frame, mode 1 holds on the last frame, and any other mode returns
     * frame + 1 unchecked. An out-of-range seq falls back to sequence 0. The result is cast to a
     * byte, so frames above 127 come back negative.
     */
    private static byte advanceFrame(Sprite sprite, int seq, int frame, int mode) {
        if (seq >= sprite.sequenceFrames.length) {
            seq = 0;
        }
        frame++;
        if (mode == 0) {
            if (frame >= sprite.sequenceFrames[seq].length) {
                frame = frame % sprite.sequenceFrames[seq].length;
            }
        } else {
            if (mode == 1 && frame >= sprite.sequenceFrames[seq].length) {
                frame = sprite.sequenceFrames[seq].length - 1;
            }
        }
        return (byte) frame;
    }

    /**
     * Returns the offset change from frame "from" to "frame". A negative from counts as 0, and a
     * frame past the end counts as the last one. The Y version below follows the same rules.
     */
    private static short partDeltaX(Sprite sprite, int seq, int frame, int from) {
        if (seq >= sprite.sequenceFrames.length) {
            seq = 0;
        }
        int last = frame >= sprite.frameOffsetX[seq].length ? sprite.frameOffsetX[seq].length - 1 : frame;
        int first = from < 0 ? 0 : from;
        return (short) (sprite.frameOffsetX[seq][last] - sprite.frameOffsetX[seq][first]);
    }

    private static short partDeltaY(Sprite sprite, int seq, int frame, int from) {
        if (seq >= sprite.sequenceFrames.length) {
            seq = 0;
        }
        int last = frame >= sprite.frameOffsetY[seq].length ? sprite.frameOffsetY[seq].length - 1 : frame;
        int first = from < 0 ? 0 : from;
        return (short) (sprite.frameOffsetY[seq][last] - sprite.frameOffsetY[seq][first]);
    }

    /**
     * Mode 1 skips the whole frame when its bounding box is off screen. Mode 2 also skips each
     * part that is off screen. Other modes draw everything. A frame index past the end wraps
     * modulo the sequence length.
     */
    public static final void drawSprite(Sprite sprite, int seq, int frame, int x, int y, int mode, Graphics graphics) {
        // Integrity check: nothing is drawn unless the table entry matches
        if (checksum != hashString(stringTable[14]) - keyOffset) {
            return;
        }
        if (seq >= sprite.sequenceFrames.length) {
            seq = 0;
        }
        if (frame >= sprite.sequenceFrames[seq].length) {
            frame %= sprite.sequenceFrames[seq].length;
        }
        short shownFrame = sprite.sequenceFrames[seq][frame];
        short offX = sprite.frameOffsetX[seq][frame];
        short offY = sprite.frameOffsetY[seq][frame];
        int px = x + offX;
        int py = y + offY;
        if ((mode == 1 || mode == 2) && (px + (sprite.frameMinX[shownFrame] - screenWidth) > 0
                || px + sprite.frameMaxX[shownFrame] < 0
                || py + (sprite.frameMinY[shownFrame] - screenHeight) > 0
                || py + sprite.frameMaxY[shownFrame] < 0)) {
            return;
        }
        int length = sprite.partImageIds[shownFrame].length;
        for (int part = 0; part < length; part++) {
            short imageId = sprite.partImageIds[shownFrame][part];
            short dx = sprite.partOffsetX[shownFrame][part];
            short dy = sprite.partOffsetY[shownFrame][part];
            int drawX = x + dx + offX;
            int drawY = y + dy + offY;
            if (imageId >= 0 && sprite.images[imageId] != null) {
                if (mode == 2) {
                    if (drawX - screenWidth > 0) {
                        continue;
                    }
                    if (drawX + sprite.imageWidth[imageId] < 0) {
                        continue;
                    }
                    if (drawY - screenHeight > 0) {
                        continue;
                    }
                    if (drawY + sprite.imageHeight[imageId] < 0) {
                        continue;
                    }
                }
                // In MIDP an anchor of 0 is treated as TOP | LEFT, so drawX and drawY are the
                // image's top-left corner.
                graphics.drawImage(sprite.images[imageId], drawX, drawY, 0);
            }
        }
    }

    /**
     * Like drawSprite, but image ids 31-34 are swapped for id + 16 * variantA and ids 35-46 for id
     * + 16 * variantB. For example, id 33 with variantA 2 draws image 65. A negative variant hides
     * those parts.
     */
    private static void drawSpriteVariant(Sprite sprite, int seq, int frame, int x, int y, int mode, Graphics graphics, byte variantA, byte variantB) {
        if (seq >= sprite.sequenceFrames.length) {
            seq = 0;
        }
        if (frame >= sprite.sequenceFrames[seq].length) {
            frame %= sprite.sequenceFrames[seq].length;
        }
        short shownFrame = sprite.sequenceFrames[seq][frame];
        short offX = sprite.frameOffsetX[seq][frame];
        short offY = sprite.frameOffsetY[seq][frame];
        int px = x + offX;
        int py = y + offY;
        if ((mode == 1 || mode == 2) && (px + (sprite.frameMinX[shownFrame] - screenWidth) > 0
                || px + sprite.frameMaxX[shownFrame] < 0
                || py + (sprite.frameMinY[shownFrame] - screenHeight) > 0
                || py + sprite.frameMaxY[shownFrame] < 0)) {
            return;
        }
        int length = sprite.partImageIds[shownFrame].length;
        for (int part = 0; part < length; part++) {
            int imageId = sprite.partImageIds[shownFrame][part];
            short dx = sprite.partOffsetX[shownFrame][part];
            short dy = sprite.partOffsetY[shownFrame][part];
            int drawX = x + dx + offX;
            int drawY = y + dy + offY;
            // The null check and the mode 2 culling use the base image and its size, before any
            // variant swap, so the base image must be loaded for its variant to be drawn.
            if (imageId >= 0 && sprite.images[imageId] != null) {
                if (mode == 2) {
                    if (drawX - screenWidth > 0) {
                        continue;
                    }
                    if (drawX + sprite.imageWidth[imageId] < 0) {
                        continue;
                    }
                    if (drawY - screenHeight > 0) {
                        continue;
                    }
                    if (drawY + sprite.imageHeight[imageId] < 0) {
                        continue;
                    }
                }
                if (imageId >= 31 && imageId <= 34) {
                    imageId = variantA >= 0 ? imageId + 16 * variantA : -1;
                } else {
                    if (imageId >= 35 && imageId <= 46) {
                        imageId = variantB >= 0 ? imageId + 16 * variantB : -1;
                    }
                }
                if (imageId < 0 || sprite.images[imageId] == null) {
                    continue;
                }
                graphics.drawImage(sprite.images[imageId], drawX, drawY, 0);
            }
        }
    }


    // MIDlet constructor entry point.
    public GameCanvas(MIDlet midlet, int unused) {
        frameDelayMs = 64;
        durationMs = 2048L;
        keyOffset = 0L;
        mainMidlet = midlet;
        loadResources();
        Display.getDisplay(mainMidlet).setCurrent(this);
    }

    // RC4 key schedule.
    private void setKey(byte[] key) {
        for (int i = 0; i < 256; i++) {
            sbox[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + sbox[i] + key[i % key.length] & 255;
            byte temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    // String hashing function used for tamper detection.
    private static final int hashString(String input) {
        byte[] bytes = input.getBytes();
        int acc = 147;
        try {
            int index = bytes.length;
            while (0 < index) {
                index--;
                acc = acc * 147 ^ bytes[index];
            }
            return acc;
        } catch (Exception e) {
            return acc;
        }
    }

    // Static system time helper.
    public static long getTimeMillis() {
        return dataPos >= 1 ? System.currentTimeMillis() : 0L;
    }

    // Resource open.
    public static InputStream openResource(Class loader, String name) {
        if (dataPos >= 1) {
            if (loader != null) {
                return loader.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    // Lightweight XOR decoder (unpacks obfuscated string table entries).
    private String decodeString(String input) {
        char[] chars = new char[input.length()];
        input.getChars(0, input.length(), chars, 0);
        int mask = '\u0000';
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ mask++);
        }
        return new String(chars);
    }

    private void crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
        int index1 = rc4I;
        int index2 = rc4J;
        for (int i = 0; i < length; i++) {
            index1 = index1 + 1 & 0xff;
            index2 = index2 + sbox[index1] & 0xff;
            byte swap = sbox[index1];
            sbox[index1] = sbox[index2];
            sbox[index2] = swap;
            dst[dstOff + i] =
                    (byte) (src[srcOff + i] ^ sbox[sbox[index1] + sbox[index2] & 0xff]);
        }
        rc4I = index1;
        rc4J = index2;
    }

    private final void resetDigest() {
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        hashE = 0;
        byteCount = 0L;
        bufferLength = 0;
        hashE = -1009589776;
        buffer = new byte[64];
        scratchColumns = new int[80];
    }

    private static void writeInt(byte[] dst, int off, int value) {
        dst[off] = (byte) (value >>> 24);
        dst[off + 1] = (byte) (value >>> 16);
        dst[off + 2] = (byte) (value >>> 8);
        dst[off + 3] = (byte) value;
    }

    private void processBlock(byte[] block, int offset) {
        int[] words = scratchColumns;
        int i = 0;
        while (i < 16) {
            words[i] = block[offset] << 24 |
                    (block[offset + 1] & 0xff) << 16 |
                    (block[offset + 2] & 0xff) << 8 |
                    block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++) {
            int v = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = v << 1 | v >>> 31;
        }
        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int r = 0;
        while (r < 20) {
            int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[r] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            r++;
        }
        while (r < 40) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[r] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            r++;
        }
        while (r < 60) {
            int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[r] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            r++;
        }
        while (r < 80) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[r] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
            r++;
        }
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        byteCount += 512L;
    }

    private final void finishInto(byte[] out, int off) {
        byte[] block = buffer;
        if (block != null) {
            int inSize = bufferLength;
            long bitCount = byteCount + (inSize << 3);
            block[inSize++] = -128;
            if (inSize > 56) {
                while (inSize < 64) {
                    block[inSize++] = 0;
                }
                processBlock(block, 0);
                inSize = 0;
            }
            while (inSize < 56) {
                block[inSize++] = 0;
            }
            writeInt(block, 56, (int) (bitCount >> 32));
            writeInt(block, 60, (int) bitCount);
            processBlock(block, 0);
            buffer = null;
            scratchColumns = null;
        }
        writeInt(out, off, hashA);
        writeInt(out, off + 4, hashB);
        writeInt(out, off + 8, hashC);
        writeInt(out, off + 12, hashD);
        writeInt(out, off + 16, hashE);
    }

    private final byte[] digest() {
        byte[] out = new byte[20];
        finishInto(out, 0);
        return out;
    }

    private final void update(byte[] input, int offset, int length) {
        if (bufferLength > 0) {
            int freeSpace = 64 - bufferLength;
            if (length >= freeSpace) {
                System.arraycopy(input, offset, buffer, bufferLength, freeSpace);
                processBlock(buffer, 0);
                bufferLength = 0;
                offset += freeSpace;
                length -= freeSpace;
            }
        }
        while (length >= 64) {
            processBlock(input, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(input, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(mainMidlet).getCurrent() == null
                ? null
                : (dataPos < 1 ? null : Display.getDisplay(mainMidlet).getCurrent());
    }

    // Marks the splash as finished.
    private void startThread() {
        dataPos++;
    }

    private static int readInt(byte[] src, int off) {
        return (src[off] & 0xff) << 24 |
                (src[off + 1] & 0xff) << 16 |
                (src[off + 2] & 0xff) << 8 |
                src[off + 3] & 0xff;
    }

    private byte[] decryptData(byte[] key, byte[] input) {
        int inSize = input.length;
        if (inSize >= 36 && input[0] == cacheMode) {
            resetDigest();
            update(input, 1, 7);
            update(key, 0, key.length);
            setKey(digest());
            byte[] decrypted = new byte[inSize - 8];
            crypt(input, 8, decrypted, 0, inSize - 8);
            resetDigest();
            update(input, 0, 8);
            update(decrypted, 0, inSize - 28);
            byte[] expected = digest();
            for (int i = 0; i < 20; i++) {
                if (expected[i] != decrypted[inSize - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int decSize = readInt(decrypted, 0);
            int check = readInt(decrypted, 4);
            byte[] result = new byte[decSize];
            if (check == -1) {
                System.arraycopy(decrypted, 8, result, 0, inSize - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData() {
        try {
            byte[] finalKey = new byte[16];
            System.arraycopy(decodeString("5h6ab63@").getBytes(), 0, finalKey, 0, 8);
            System.arraycopy(decodeString("574112ad").getBytes(), 0, finalKey, 8, 8);
            return decryptData(finalKey, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            data = loadData();
            int p = 0;
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = new StringBuffer().append("")
                        .append((data[p] & 0xff) << 24 |
                                (data[p + 1] & 0xff) << 16 |
                                (data[p + 2] & 0xff) << 8 |
                                data[p + 3] & 0xff).toString();
                p += 4;
            }
            cachedImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (cachedImage == null) {
                mainMidlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            mainMidlet.notifyDestroyed();
        }
    }

    // Per-frame hook; does nothing.
    private void onTick() {
    }

    // Main loop with frame limiting.
    public void run() {
        while (keyOffset < durationMs) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                onTick();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - start);
                if (elapsed < frameDelayMs) {
                    try {
                        Thread.sleep(frameDelayMs - elapsed);
                    } catch (Exception e) {
                    }
                    keyOffset += frameDelayMs;
                } else {
                    keyOffset += frameDelayMs;
                }
            } else {
                Thread.yield();
            }
        }
        startThread();
        try {
            startGame();
        } catch (Exception e) {
        }
    }

    public void startGame() throws Exception {
        ((BPGameMIDlet) mainMidlet).initialize();
        ((BPGameMIDlet) mainMidlet).resume();
    }

    // Starts the splash thread.
    public void enable() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if (dataPos < 1) {
            if (errorCode < 20) {
                stringTable[errorCode] = decodeString(stringTable[errorCode]);
                errorCode++;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (cachedImage != null) {
                g.drawImage(cachedImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }

    }

    public static boolean checkTamper10() {
        return checkToken10 != hashString(stringTable[10]) - keyOffset;
    }

    public static boolean checkTamper18() {
        return expectedHash18 != hashString(stringTable[18]) - keyOffset;
    }

    public static boolean checkTamper4() {
        return checkB != hashString(stringTable[4]) - keyOffset;
    }

}
