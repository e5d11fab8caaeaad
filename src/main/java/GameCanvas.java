import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All but a few fields are static, so every instance of this canvas reads and writes the same game
 * state. Only the non-static private fields belong to one instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static BPGameMIDlet gameMidlet;
	public static final Random random;
	public static int originX;
	public static int originY;
	public static int extentX;
	public static int extentY;
	/**
	 * These blank finals must each be assigned exactly once while the class initializes. After
	 * that they stay fixed, unlike originX, originY, extentX and extentY above, which remain
	 * writable.
	 */
	public static final int limitX;
	public static final int limitY;
	public static final int centerX;
	public static final int centerY;
	public static int cursorX;
	public static int cursorY;
	public static boolean running;
	/**
	 * Mode and state codes are bytes, so every code must lie in -128..127. Storing 128 would wrap
	 * to -128.
	 */
	public static byte gameMode;
	public static byte gameSubMode;
	public static byte gameState;
	public static byte previousState;
	public static int frameCount;
	public static int tickCount;
	public static int stepCount;
	public static int loopCount;
	public static int waitCount;
	public static Image bufferImage;
	public static boolean paused;
	public static int menuIndex;
	public static byte menuState;
	public static int rowIndex;
	public static int columnIndex;
	public static int pageIndex;
	public static int itemIndex;
	public static int slotIndex;
	/**
	 * As a short, this timer wraps from 32767 to -32768 if it keeps counting up. Comparisons
	 * against it must allow for that.
	 */
	public static short frameTimer;
	public static int listSize;
	public static int[] valueTable;
	public static byte menuLevel;
	public static byte menuDepth;
	public static StringBuffer[] textLines;
	public static int[] widthTable;
	public static int textWidth;
	public static boolean dirty;
	public static byte soundMode;
	public static short[] textOffsets;
	public static int textHeight;
	public static Image tileImage;
	public static int scrollX;
	public static int scrollY;
	public static int targetX;
	public static int targetY;
	public static int sourceX;
	public static int sourceY;
	public static int deltaX;
	public static int deltaY;
	public static int boundX;
	public static int boundY;
	public static GameObject[] objects;
	public static byte[] typeCodes;
	public static byte stageIndex;
	public static byte[] stateCodes;
	public static int cellX;
	public static int cellY;
	public static int cellWidth;
	public static int cellHeight;
	public static int spanX;
	public static int spanY;
	public static int marginX;
	public static int marginY;
	public static int blockSize;
	public static short[] imageOffsets;
	/**
	 * Map position and size are shorts, so no map coordinate or dimension can exceed 32767.
	 */
	public static short mapX;
	public static short mapY;
	public static short mapWidth;
	public static short mapHeight;
	public static int startTime;
	public static int endTime;
	public static byte rowCount;
	public static byte columnCount;
	public static byte[][] mapGrid;
	public static byte layerCount;
	public static byte[] rowCodes;
	public static byte[] columnCodes;
	public static boolean[][][] visitedCells;
	public static byte[][][][] frameData;
	public static byte[][][][] animationData;
	public static byte[][][] layerData;
	public static byte[][][] tileData;
	public static byte[][][] spriteData;
	public static short[][][] pointData;
	public static short[][][] pathData;
	public static int phase;
	public static byte[] kindCodes;
	public static boolean[] activeFlags;
	public static boolean[] visibleFlags;
	public static boolean[] enabledFlags;
	public static byte[] levelCodes;
	public static byte[] statusCodes;
	public static int[] xPositions;
	public static int[] yPositions;
	public static int[] xSpeeds;
	public static int[] ySpeeds;
	public static short[] xCoords;
	public static byte[] directionCodes;
	public static byte[] actionCodes;
	public static byte[] frameCodes;
	public static short[] yCoords;
	public static boolean[] selectedFlags;
	public static byte[] colorCodes;
	public static byte[] styleCodes;
	public static int totalCount;
	public static int[] xTargets;
	public static int[] yTargets;
	public static int[] xOffsets;
	public static int[] yOffsets;
	public static byte[][] typeGrid;
	public static byte[][] stateGrid;
	public static byte[][] ownerGrid;
	public static boolean[][] usedCells;
	public static int[][] xPaths;
	public static int[][] yPaths;
	public static int[][] xSteps;
	public static int[][] ySteps;
	public static int[][] timeTable;
	public static int[][] valueGrid;
	public static int[] xStarts;
	public static int[] yStarts;
	public static int[] xEnds;
	public static int[] yEnds;
	public static int[] timers;
	public static boolean[] lockedFlags;
	public static int[] counters;
	public static int[] delays;
	public static int[] durations;
	public static int[] scores;
	public static int activeCount;
	public static byte[] ownerCodes;
	public static int[] energies;
	public static int[] healths;
	public static int[] powers;
	public static int[] ranges;
	public static int[] costs;
	public static byte[] teamCodes;
	public static byte[] slotCodes;
	public static boolean[] movingFlags;
	public static boolean[] hitFlags;
	public static byte[] groupCodes;
	public static int[] rewards;
	public static int selection;
	public static int[] limits;
	public static byte[][] layerGrid;
	public static int[] totals;
	public static int choice;
	public static byte[] orderCodes;
	public static int[] minimums;
	public static int[] maximums;
	public static byte[] rankCodes;
	public static int[] results;
	public static int option;
	public static byte[] classCodes;
	public static byte[] modeCodes;
	public static boolean[] doneFlags;
	public static boolean[] readyFlags;
	public static boolean[] blockedFlags;
	public static byte[][] tileGrid;
	public static byte[][] colorGrid;
	public static byte[][] shapeGrid;
	public static byte[][] markGrid;
	public static byte[][] scoreGrid;
	public static boolean[] markedFlags;
	public static short[][][] shapeData;
	public static byte[][] pathGrid;
	public static byte[][] costGrid;
	public static byte[][] zoneGrid;
	public static byte[][] groupGrid;
	public static boolean[][] openCells;
	public static byte turn;
	public static boolean visible;
	public static byte playerIndex;
	public static byte opponentIndex;
	public static byte[] layerCodes;
	public static byte[] tileCodes;
	public static byte[][] textGrid;
	public static byte[][] iconGrid;
	public static byte[] iconCodes;
	public static byte[] soundCodes;
	public static byte[] effectCodes;
	public static byte roundIndex;
	public static byte[] menuCodes;
	/**
	 * Area and clip edges are shorts, limited to -32768..32767. Keep them within that range before
	 * storing them here.
	 */
	public static short areaLeft;
	public static short areaTop;
	public static short areaRight;
	public static short areaBottom;
	public static short clipLeft;
	public static short clipTop;
	public static short clipRight;
	public static short clipBottom;
	public static byte[] textCodes;
	public static byte[] fontCodes;
	public static byte displayMode;
	public static boolean loaded;
	public static Image spriteImage;
	public static Image fontImage;
	public static final int minValue;
	public static final int maxValue;
	public static boolean enabled;
	public static int counter;
	public static byte[][] menuGrid;
	public static byte selectIndex;
	public static byte focusIndex;
	public static byte hoverIndex;
	public static byte tabIndex;
	public static byte groupIndex;
	public static byte entryIndex;
	public static byte actionIndex;
	public static byte choiceIndex;
	public static byte styleIndex;
	public static byte colorIndex;
	public static byte fontIndex;
	public static byte alignIndex;
	public static byte blinkIndex;
	public static byte animIndex;
	public static byte[] keyCodes;
	public static byte lastKey;
	public static byte heldKey;
	public static short boxX;
	public static short boxY;
	public static short boxWidth;
	public static short boxHeight;
	public static short boxStyle;
	public static short[][] lineTable;
	public static short[] widths;
	public static short[] heights;
	public static short[][] boxTable;
	public static boolean active;
	public static int timer;
	public static byte inputMode;
	public static byte inputState;
	public static byte inputIndex;
	public static boolean locked;
	public static boolean[] changedFlags;
	public static short[] leftEdges;
	public static short[] topEdges;
	public static short[] rightEdges;
	public static short[] bottomEdges;
	public static short[] startFrames;
	public static short[] endFrames;
	public static short[] frameDelays;
	public static short[] frameCounts;
	public static boolean finished;
	public static short panelX;
	public static short panelY;
	public static short panelWidth;
	public static short panelHeight;
	public static short panelStyle;
	public static short[][][] regionData;
	public static int rangeStart;
	public static int rangeEnd;
	public static int progress;
	public static int amount;
	public static int remaining;
	public static int result;
	public static int score;
	public static boolean ready;
	public static byte alertType;
	public static byte alertState;
	public static byte alertIndex;
	public static byte popupType;
	public static byte popupState;
	public static byte popupIndex;
	public static byte dialogType;
	public static byte dialogState;
	public static byte dialogIndex;
	/**
	 * Only the reference is final. Because the field is public, any class can still overwrite the
	 * table's entries.
	 */
	public static final int[] lookupTable;
	public static int status;
	public static Image iconImage;
	private static String[] strings;
	private static byte[] data;
	/**
	 * Starts at 0 for each new instance. The explicit value matches the Java default.
	 */
	private int stepIndex = 0;
	private int loopIndex;
	private long startMillis;
	/**
	 * Shared by all instances, unlike startMillis and frameMillis, which each instance keeps for
	 * itself.
	 */
	private static long lastMillis;
	private static MIDlet midlet;
	private Image splashImage;
	/**
	 * Each new instance starts at speed level 2. A byte also caps the level at 127.
	 */
	private byte speedLevel = 2;
	/**
	 * Every instance allocates its own fixed 256-byte buffer, so valid indices are 0..255. The
	 * reference cannot be replaced, but its contents can change.
	 */
	private final byte[] workBuffer = new byte[256];
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int drawX;
	private int drawY;
	private int drawAnchor;
	private long frameMillis;
	private int readPosition;
	private byte[] readBuffer;
	private int[] rgbData;
	private static int instanceCount;
	/**
	 * Each salt is a long but is given an int literal, so it widens with its sign. For example,
	 * -1353058684 stays -1353058684 as a long, with the upper 32 bits all set. These fields are
	 * not final, so any code in this class can reassign them.
	 */
	private static int alphaKey = -1927998926;
	private static long alphaSalt = -1353058684;
	private static int betaKey = 2041162680;
	private static long betaSalt = 1393395799;
	private static int gammaKey = -996259813;
	private static long gammaSalt = -336003919;
	private static int deltaKey = 300822433;
	private static long deltaSalt = 1760009450;
	private static int epsilonKey = -1353058684;
	private static long epsilonSalt = -93731927;
	private static int zetaKey = -93731927;
	private static long zetaSalt = 466586879;
	private static int etaKey = -1480140048;
	private static long etaSalt = 466668252;
	private static int thetaKey = -1484669029;
	private static long thetaSalt = 1333439271;
	private static int iotaKey = 1610905478;
	private static long iotaSalt = -1881737438;
	private static int kappaKey = 520471573;
	private static long kappaSalt = 888287434;
}
