import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in static fields shared by the whole program. releaseLevelData and nextTurn
 * drop these references so the collector can reclaim them.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static BPGameMIDlet midlet;

    public static int screenWidth;
    public static int screenHeight;

    public static final int frameDelay;
    public static final int dataBlockCount;

    public static int levelId = 0;
    public static boolean gameOver = false;
    
    public static int animFrame2 = 0;
    public static byte moveDelay = 0;
    public static int boxWidth = 0;
   
    public static int highScore;
    public static byte entryCount = 0;
    public static StringBuffer[] nameBuffers = null;
    public static int[] counters = null;

    public static byte bgIndex=0;
    public static short[] bgParams=null;
    public static Sprite[] sprites = null;
    public static byte[] animIds;
   
    public static byte[] animDefaults;
    public static short[] hitBox = null;
    public static byte[][] chunkIndex = null;
    public static byte[] blockType = null;
    public static byte[] blockRotation = null;
    public static boolean[][][] blockPixels = null;
    
    public static byte[][][][] animTable = null;
    public static byte[][][][] animTableAlt = null;
    public static byte[][][] anchorIds = null;
    public static byte[][][] anchorX = null;
    public static byte[][][] anchorY = null;
    public static short[][][] anchorOffsetX = null;
    public static short[][][] anchorOffsetY = null;

    public static byte[] entityType = null;
    public static boolean[] entityActive = null;
    public static boolean[] enemyChasing = null;
    public static boolean[] doorOpen = null;
    public static byte[] unitState = null;
    public static byte[] actionIndex = null;

    public static int[] unitX=null;public static int[] unitY=null;
    public static int[] entityVelX = null;
    public static int[] entityVelY = null;
    public static short[] unitHealth = null;

    public static byte[] commands = null;

    public static byte[] animFrame = null;
    public static byte[] animIds2 = null;
    public static short[] cooldown = null;
    public static boolean[] spriteDead = null;

    public static byte[] effectBytes = null;
    public static byte[] effectIds = null;
    public static int[] animForType = null;
    public static int[] animFrames2 = null;
    public static int[] animSpeed = null;
    public static int[] animLoop = null;

    public static byte[][] animFrameTable = null;
    public static byte[][] animNextTable = null;
    public static byte[][] animTransitionTable = null;
    public static boolean[][] animLoopFlags = null;

    public static int[][] blockIds = null;
    public static int[][] blockTimers = null;
    public static int[][] blockScores = null;
    public static int[][] attackRange = null;
    public static int[][] attackOffset = null;
    public static int[][] blockLinks = null;

    public static int[] maxHealth = null;
    public static int[] speedTable = null;
    public static int[] bodyTop = null;
    public static int[] moveSpeed = null;
    public static int[] bodyBottom = null;
    public static boolean[] menuEnabled = null;
    public static int[] hitLeft = null;
    public static int[] hitRight = null;
    public static int[] enemyOffsetX = null;
    public static int[] hitBottom = null;

    public static byte[] effectType = null;
    public static int[] entityX = null;
    public static int[] entityY = null;
    public static int[] bulletVelX = null;
    public static int[] effectStartY = null;
    public static int[] bulletTimer = null;

    public static byte[] charMap = null;
    public static byte[] charWidths2 = null;
    public static boolean[] charVisible = null;

    public static boolean[] charFlags = null;
    public static byte[] effectTimer = null;
    public static int[] effectDelay = null;

    public static int[] itemAnimBase = null;
    public static byte[][] itemFrameTable = null;
    public static int[] frameLookup = null;
    public static byte[] musicIds = null;
    public static int[] charWidths = null;
    public static int[] charHeights = null;
    public static byte[] musicBytes = null;
    public static int[] animFrames = null;

    public static byte[] bulletType = null;
    public static byte[] bulletDir = null;
    public static boolean[] bulletAlive = null;
    public static boolean[] bulletHit = null;
    public static boolean[] bulletLoaded = null;

    public static byte[][] cellCodes = null;
    public static byte[][] channelVolumes = null;
    public static byte[][] cellOffsetX = null;
    public static byte[][] cellOffsetY = null;
    public static byte[][] channelEffects = null;

    public static boolean[] channelActive = null;
    public static short[][][] animData = null;
   
    public static byte[][] areaFrom = null;
    public static byte[][] areaFlags = null;
    public static byte[][] areaX = null;
    public static byte[][] areaY = null;
   
    public static boolean[][] cellOccupancy = null;
    
    public static boolean hasHero = false;
    
    public static byte ammo2 = 0;
    public static byte currentStepIndex = 0;

    public static byte[] heroLevels = null;
    public static byte[] heroClasses = null;
    public static byte[][] heroEquip = null;
    public static byte[][] heroStats = null;
    public static byte[] heroFlagsA = null;
    public static byte[] heroFlagsB = null;
    public static byte[] heroFlagsC = null;
    public static byte cursorX = 0;

    public static byte[] layerFlags = null;
    public static byte[] cellValues = null;
   
    public static byte[] currentCells = null;
    /**
     * startGame2 fills this with a 79x3 red gradient bar; blueBarImage gets the same layout in
     * blue.
     */
    public static Image backBuffer = null;
    public static Image blueBarImage = null;

    public static byte[][] actionTable = null;
    public static byte[] buttonStates = null;
    public static short[][] pathNodes = null;
    public static short[] enemyX=null,abilityPower=null;
    public static short[][] abilityIds = null;
    public static boolean[] abilityUsed = null;
    public static short[] hitX = null;

    public static short[] hitY = null;

    public static short[] barX = null;
    public static short[] barY2 = null;

    public static short[] barTextX = null;

    public static short[] barTextY = null;

    public static short[] barMin = null;

    public static short[] barMax = null;
    
    public static short sequenceId=0,stepIndex=0,frameIndex=0,waitTicks=0;

    public static short[][][] sequenceSteps = null;

    /**
     * Stays 0 until startGame2 sets it to 5. drawBackground divides by it, so drawing before
     * startGame2 throws ArithmeticException.
     */
    public static int columnCount;
    public static Image backgroundImage;

    private static String[] lookupStrings;
    private static long clockBase;
    private int canvasState;
    /**
     * drawSprites compares this against a hash of lookupStrings[11] minus clockBase. If they
     * differ, drawSprites returns at once.
     */
    private static long checkIdC = 466586879;

    /**
     * Frees per-level data only. Hero records, saved names, HUD arrays, sequence steps and the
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
        GameCanvas.blockType = null;
        GameCanvas.blockRotation = null;
        if (GameCanvas.blockPixels != null) {
            for (int i = 0; i < GameCanvas.blockPixels.length; i++) {
                if (GameCanvas.blockPixels[i] != null) 
                {
                    for (int j = 0; j < GameCanvas.blockPixels[i].length; j++) 
                    {
                        GameCanvas.blockPixels[i][j] = null;
                    }
                    GameCanvas.blockPixels[i] = null;
                }
            }
            GameCanvas.blockPixels = null;
        }
        if (GameCanvas.animTable != null) 
        {
            for (int i = 0; i < GameCanvas.animTable.length; i++) {
                if (GameCanvas.animTable[i] != null) 
                {
                    for (int j = 0; j < GameCanvas.animTable[i].length; j++) 
                    {
                        if (GameCanvas.animTable[i][j] != null) 
                        {
                            for (int k = 0; k < GameCanvas.animTable[i][j].length; k++) 
                            {
                                GameCanvas.animTable[i][j][k] = null;
                            }
                            GameCanvas.animTable[i][j] = null;
                        }
                    }
                    GameCanvas.animTable[i] = null;
                }
            }
            GameCanvas.animTable = null;
        }
        if (GameCanvas.animTableAlt != null) {
            for (int i = 0; i < GameCanvas.animTableAlt.length; i++) {
                if (GameCanvas.animTableAlt[i] != null) 
                {
                    for (int j = 0; j < GameCanvas.animTableAlt[i].length; j++) 
                    {
                        if (GameCanvas.animTableAlt[i][j] != null) 
                        {
                            for (int k = 0; k < GameCanvas.animTableAlt[i][j].length; k++) 
                            {
                                GameCanvas.animTableAlt[i][j][k] = null;
                            }
                            GameCanvas.animTableAlt[i][j] = null;
                        }
                    }
                    GameCanvas.animTableAlt[i] = null;
                }
            }
            GameCanvas.animTableAlt = null;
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
        GameCanvas.enemyChasing = null;
        GameCanvas.doorOpen = null;
        GameCanvas.unitState = null;
        GameCanvas.actionIndex = null;
        GameCanvas.unitX = null;
        GameCanvas.unitY = null;
        GameCanvas.entityVelX = null;
        GameCanvas.entityVelY = null;
        GameCanvas.unitHealth = null;
        GameCanvas.commands = null;
        GameCanvas.animFrame = null;
        GameCanvas.animIds2 = null;
        GameCanvas.cooldown = null;
        GameCanvas.spriteDead = null;
        GameCanvas.effectBytes = null;
        GameCanvas.effectIds = null;
        GameCanvas.effectType = null;
        GameCanvas.entityX = null;
        GameCanvas.entityY = null;
        GameCanvas.bulletVelX = null;
        GameCanvas.effectStartY = null;
        GameCanvas.bulletTimer = null;
        GameCanvas.charMap = null;
        GameCanvas.charWidths2 = null;
        GameCanvas.charVisible = null;
        GameCanvas.charFlags = null;
        GameCanvas.effectTimer = null;
        GameCanvas.effectDelay = null;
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
        if (GameCanvas.channelEffects != null) 
        {
            for (int i = 0; i < GameCanvas.channelEffects.length; i++) 
            {
                GameCanvas.channelEffects[i] = null;
            }
            GameCanvas.channelEffects = null;
        }
        if (GameCanvas.animData != null) 
        {
            for (int i = 0; i < GameCanvas.animData.length; i++) 
            {
                if (GameCanvas.animData[i] != null) 
                {
                    for (int j = 0; j < GameCanvas.animData[i].length; j++) {
                        GameCanvas.animData[i][j] = null;
                    }
                    GameCanvas.animData[i] = null;
                }
            }
            GameCanvas.animData = null;
        }
        if (GameCanvas.areaFrom != null) 
        {
            for (int i = 0; i < GameCanvas.areaFrom.length; i++) 
            {
                GameCanvas.areaFrom[i] = null;
            }
            GameCanvas.areaFrom = null;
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
     * including the hero arrays. Anything that indexes them afterwards, such as loadState or
     * saveState, needs them allocated again first.
     */
    public static void nextTurn()
    {
        releaseLevelData();
        GameCanvas.heroLevels = null;
        GameCanvas.heroClasses = null;
        if (GameCanvas.heroEquip != null) {
            for (int i = 0; i < GameCanvas.heroEquip.length; i++) {
                GameCanvas.heroEquip[i] = null;
            }
            GameCanvas.heroEquip = null;
        }
        if (GameCanvas.heroStats != null) {
            for (int i = 0; i < GameCanvas.heroStats.length; i++) {
                GameCanvas.heroStats[i] = null;
            }
            GameCanvas.heroStats = null;
        }
        GameCanvas.heroFlagsA = null;
        GameCanvas.heroFlagsB = null;
        GameCanvas.heroFlagsC = null;
        if (GameCanvas.nameBuffers != null) {
            for (int i = 0; i < GameCanvas.nameBuffers.length; i++) {
                GameCanvas.nameBuffers[i] = null;
            }
            GameCanvas.nameBuffers = null;
        }
        GameCanvas.counters = null;
        GameCanvas.layerFlags = null;
        GameCanvas.cellValues = null;
        GameCanvas.currentCells = null;
        if (GameCanvas.actionTable != null) {
            for (int i = 0; i < GameCanvas.actionTable.length; i++) {
                GameCanvas.actionTable[i] = null;
            }
            GameCanvas.actionTable = null;
        }
        GameCanvas.buttonStates = null;
        if (GameCanvas.pathNodes != null) {
            for (int i = 0; i < GameCanvas.pathNodes.length; i++) {
                GameCanvas.pathNodes[i] = null;
            }
            GameCanvas.pathNodes = null;
        }
        GameCanvas.enemyX = null;
        GameCanvas.abilityPower = null;
        if (GameCanvas.abilityIds != null) {
            for (int i = 0; i < GameCanvas.abilityIds.length; i++) {
                GameCanvas.abilityIds[i] = null;
            }
            GameCanvas.abilityIds = null;
        }
        GameCanvas.abilityUsed = null;
        GameCanvas.hitX = null;
        GameCanvas.hitY = null;
        GameCanvas.barX = null;
        GameCanvas.barY2 = null;
        GameCanvas.barTextX = null;
        GameCanvas.barTextY = null;
        GameCanvas.barMin = null;
        GameCanvas.barMax = null;
        if (GameCanvas.sequenceSteps != null) {
            for (int i = 0; i < GameCanvas.sequenceSteps.length; i++) {
                if (GameCanvas.sequenceSteps[i] != null) {
                    for (int j = 0; j < GameCanvas.sequenceSteps[i].length; j++) {
                        GameCanvas.sequenceSteps[i][j] = null;
                    }
                    GameCanvas.sequenceSteps[i] = null;
                }
            }
            GameCanvas.sequenceSteps = null;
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
        GameCanvas.animIds = null;
        GameCanvas.animDefaults = null;
        GameCanvas.hitBox = null;
        GameCanvas.animForType = null;
        GameCanvas.animFrames2 = null;
        GameCanvas.animSpeed = null;
        GameCanvas.animLoop = null;
        if (GameCanvas.animFrameTable != null) {
            for (int i = 0; i < GameCanvas.animFrameTable.length; i++) {
                GameCanvas.animFrameTable[i] = null;
            }
            GameCanvas.animFrameTable = null;
        }
        if (GameCanvas.animNextTable != null) {
            for (int i = 0; i < GameCanvas.animNextTable.length; i++) {
                GameCanvas.animNextTable[i] = null;
            }
            GameCanvas.animNextTable = null;
        }
        if (GameCanvas.animTransitionTable != null) {
            for (int i = 0; i < GameCanvas.animTransitionTable.length; i++) {
                GameCanvas.animTransitionTable[i] = null;
            }
            GameCanvas.animTransitionTable = null;
        }
        if (GameCanvas.animLoopFlags != null) {
            for (int i = 0; i < GameCanvas.animLoopFlags.length; i++) {
                GameCanvas.animLoopFlags[i] = null;
            }
            GameCanvas.animLoopFlags = null;
        }
        if (GameCanvas.blockIds != null) {
            for (int i = 0; i < GameCanvas.blockIds.length; i++) {
                GameCanvas.blockIds[i] = null;
            }
            GameCanvas.blockIds = null;
        }
        if (GameCanvas.blockTimers != null) {
            for (int i = 0; i < GameCanvas.blockTimers.length; i++) {
                GameCanvas.blockTimers[i] = null;
            }
            GameCanvas.blockTimers = null;
        }
        if (GameCanvas.blockScores != null) {
            for (int i = 0; i < GameCanvas.blockScores.length; i++) {
                GameCanvas.blockScores[i] = null;
            }
            GameCanvas.blockScores = null;
        }
        if (GameCanvas.attackRange != null) {
            for (int i = 0; i < GameCanvas.attackRange.length; i++) {
                GameCanvas.attackRange[i] = null;
            }
            GameCanvas.attackRange = null;
        }
        if (GameCanvas.attackOffset != null) {
            for (int i = 0; i < GameCanvas.attackOffset.length; i++) {
                GameCanvas.attackOffset[i] = null;
            }
            GameCanvas.attackOffset = null;
        }
        if (GameCanvas.blockLinks != null) {
            for (int i = 0; i < GameCanvas.blockLinks.length; i++) {
                GameCanvas.blockLinks[i] = null;
            }
            GameCanvas.blockLinks = null;
        }
        GameCanvas.maxHealth = null;
        GameCanvas.speedTable = null;
        GameCanvas.bodyTop = null;
        GameCanvas.moveSpeed = null;
        GameCanvas.bodyBottom = null;
        GameCanvas.menuEnabled = null;
        GameCanvas.hitLeft = null;
        GameCanvas.hitRight = null;
        GameCanvas.enemyOffsetX = null;
        GameCanvas.hitBottom = null;
        GameCanvas.itemAnimBase = null;
        if (GameCanvas.itemFrameTable != null) {
            for (int i = 0; i < GameCanvas.itemFrameTable.length; i++) {
                GameCanvas.itemFrameTable[i] = null;
            }
            GameCanvas.itemFrameTable = null;
        }
        GameCanvas.frameLookup = null;
        GameCanvas.musicIds = null;
        GameCanvas.charWidths = null;
        GameCanvas.charHeights = null;
        GameCanvas.musicBytes = null;
        GameCanvas.animFrames = null;
        GameCanvas.bulletType = null;
        GameCanvas.bulletDir = null;
        GameCanvas.bulletAlive = null;
        GameCanvas.bulletHit = null;
        GameCanvas.bulletLoaded = null;
        GameCanvas.channelActive = null;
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
    public static void startGame2() {
        GameCanvas.columnCount = 5;
        // The strip is one fifth of the screen wide. For a 240-wide screen that is 48 pixels.
        int rectangleWidth = screenWidth / GameCanvas.columnCount;
        // Palette size is capped at 250 entries, so every index fits in the 8 bits of a byte.
        int maxwidth = Math.min(250, screenHeight);
        int[] gradSet = new int[maxwidth + 1];
        // Index 0 is never set, and no row below refers to it because row colours start at 1. Red
        // runs from 19 to 80 across the palette, green from 24 to 90 and blue from 15 to 57. For i
        // == maxwidth, red is 19 + 61 = 80.
        for (int i = 1; i <= maxwidth; ++i) 
        {
            gradSet[i]=0xFF000000;
            gradSet[i]|=((19+(i*61/maxwidth))&0xFF)<<16&0x00FF0000;
            gradSet[i]|=((24+(i*66/maxwidth))&0xFF)<<8&0x0000FF00;
            gradSet[i]|=(15+(i*42/maxwidth))&0x000000FF;
        }
        byte[] colors = new byte[rectangleWidth * screenHeight];
        for (int i = 0; i < screenHeight; i++) 
        {
            // Maps each row to a palette index from 1 up to maxwidth. With screenHeight 320 and
            // maxwidth 250, row 0 gets 1 and row 319 gets 1 + 79750 / 320 = 250.
            byte color = (byte)(1 + (i * maxwidth/screenHeight));
            for (int i2 = 0; i2 < rectangleWidth; i2++) 
            {
                colors[i * rectangleWidth + i2] = color;
            }
        }
        GameCanvas.backgroundImage = Sprite.createImage(rectangleWidth, screenHeight, (byte)0, colors, gradSet);
        
        int middleHeight = 3;
        int[] gradSetMiddle = new int[middleHeight];
        gradSetMiddle[0] = 0xFFF50000; 
        gradSetMiddle[1] = 0xFFB70000; 
        gradSetMiddle[2] = 0xFF570000;
        // 237 = 79 pixels * 3 rows. Row i uses palette entry i, so the bar fades top to bottom
        // from the brightest to the darkest shade.
        colors = new byte[237];
        for (int i = 0; i < middleHeight; i++) 
        {
            byte color = (byte)i;
            for (int i2 = 0; i2 < 79; i2++) 
            {
                colors[i * 79 + i2] = color;
            }
        }
        GameCanvas.backBuffer = Sprite.createImage(79, middleHeight, (byte)0, colors, gradSetMiddle);

        gradSetMiddle = new int[middleHeight];
        gradSetMiddle[0] = 0xFF00C0FF; 
        gradSetMiddle[1] = 0xFF0086B2; 
        gradSetMiddle[2] = 0xFF00526D;
        // Same 79x3 layout as the red bar, with a blue palette.
        colors = new byte[237];
        for (int i = 0; i < middleHeight; i++) 
        {
            byte color = (byte)i;
            for (int i2 = 0; i2 < 79; i2++) 
            {
                colors[i * 79 + i2] = color;
            }
        }
        GameCanvas.blueBarImage = Sprite.createImage(79, middleHeight, (byte)0, colors, gradSetMiddle);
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
     * Resets the run state and the score, then hands the selection reset to resetSelection2.
     */
    public static void startGame() {
        gameOver=true;
        animFrame2 = 1;
        moveDelay = 0;
        highScore = 0;
        resetSelection2();
    }

    /**
     * Ids 0 and 1 are fixed screens. Every other id, including negative ones, goes to
     * initAnimations shifted down by 2, so id 2 loads animation set 0.
     */
    public static void showScreen(int screenId) {
        if (screenId == 0) {
            initBackground();
        } else if (screenId == 1) {
            // The data has to be loaded before initHud, which reads GameScreen images and draws
            // text.
            initData(midlet);
            initHud();
        } else 
        {
            initAnimations(screenId - 2);
        }
    }

    /**
     * Sets up two HUD slots. Slot 0 sits near the bottom of the screen, with barMax 4. Slot 1 sits
     * 10 pixels from the top, with barMax 1.
     */
    private static void initHud() {
        GameCanvas.hitX = new short[2];
        GameCanvas.hitY = new short[2];
        GameCanvas.barX = new short[2];
        GameCanvas.barY2 = new short[2];
        GameCanvas.barTextX = new short[2];
        GameCanvas.barTextY = new short[2];
        GameCanvas.barMin = new short[2];
        GameCanvas.barMax = new short[2];

        // GameScreen.images[imageIndex[3]] must already be loaded, or this throws.
        hitX[0] = (short)(2 + GameScreen.images[GameScreen.imageIndex[3]].getWidth());
        // Places slot 0 51 pixels above the bottom edge; on a 320-high screen it starts at 269.
        hitY[0] = (short)(GameCanvas.screenHeight - 53 + 2);
        barX[0] = (short)(GameCanvas.screenWidth);
        barY2[0] = (short)(49);
        // Reads hitX[0], so hitX[0] must be set first. With a 240-wide screen and a 20-wide image,
        // hitX[0] is 22 and this is 216.
        barTextX[0] = (short)(GameCanvas.screenWidth - GameCanvas.hitX[0] - 2);
        barTextY[0] = (short)(45);
        barMin[0] = 0;
        barMax[0] = 4;

        hitX[1] = (short)(2 + GameScreen.images[GameScreen.imageIndex[3]].getWidth());
        hitY[1] = 10;
        barX[1] = (short)(GameCanvas.screenWidth);
        // Leaves a margin of hitY[1] above and below. On a 320-high screen that is 320 - 20 = 300.
        barY2[1] = (short)(GameCanvas.screenHeight - 2*hitY[1]);
       
        // Uses a margin of 8 instead of 2. With the numbers above, this is 210.
        barTextX[1] = (short)(GameCanvas.screenWidth -  hitX[1] - 8);
       
        barTextY[1] = (short)(GameCanvas.screenHeight - 2*hitY[1]);

        barMin[1] = 0;
        barMax[1] = 1;

        // The sequence counters must be reset before drawSprites walks the steps.
        sequenceId = 0;
        stepIndex = 0;
        frameIndex = 0;
        drawSprites();

    }
    
  /**
   * Lays out the text ids 73 and 74 and every sequence step through TextRenderer. lookupStrings
   * needs at least 12 entries.
   */
  public static void drawSprites() {
      // Nothing is drawn unless the lookup string check matches
      if(GameCanvas.checkIdC!=GameCanvas.hashString(GameCanvas.lookupStrings[11])-GameCanvas.clockBase)
      {
          return;
      }

        // Ids 73 and 74 are given 90% of the screen width: 216 on a 240-wide screen.
        TextRenderer.draw(73, 9 * GameCanvas.screenWidth / 10, true);
        TextRenderer.draw(74, 9 * GameCanvas.screenWidth / 10, true);
        // Check for null steps
        if (sequenceSteps == null) {return;}

        // Rows or entries that are null are skipped. Step values of -1 are placeholders and are
        // not drawn.
        for (int h = 0; h < sequenceSteps.length; h++) {
            if (sequenceSteps[h] == null)continue;

            for (int i = 0; i < sequenceSteps[h].length; i++) {
                if (sequenceSteps[h][i] == null)continue;
                    
                for (int i2 = 0; i2 < sequenceSteps[h][i].length; i2++) 
                {
                    if (sequenceSteps[h][i][i2] == -1) {
                                continue;
                    }

                    // Every step uses slot 0's text width, so initHud must have filled barTextX
                    // first.
                    TextRenderer.draw(sequenceSteps[h][i][i2], barTextX[0], true);
                }

            }


        }
        // The counters are reset only when the steps are walked. On the early returns above,
        // frameIndex, cursorX and waitTicks keep their old values.
        GameCanvas.frameIndex = 0;
        GameCanvas.cursorX = 0;
        GameCanvas.waitTicks = 0;
       
    }
   
    /**
     * Writes the save record. loadState must read it in exactly this order: flag, two bytes, 12
     * hero records, a count byte, then one name and one counter per entry.
     */
    public static void saveState(DataOutputStream dos) 
    {
        try 
        {
            dos.writeBoolean(GameCanvas.hasHero);
	    dos.write((byte)GameCanvas.ammo2);
            dos.write((byte)GameCanvas.currentStepIndex);
            // Each hero record is 12 bytes: level, class, 3 equip, 4 stats and 3 flags. The fixed
            // part of the record is 3 + 12 * 12 = 147 bytes before the count.
            for (int i = 0; i < 12; i++) 
            {
                dos.write((byte)GameCanvas.heroLevels[i]);
                dos.write((byte)GameCanvas.heroClasses[i]);
                // heroEquip[i] needs at least 3 entries and heroStats[i] at least 4. The hero
                // arrays need 12 rows.
                dos.write(GameCanvas.heroEquip[i], 0, 3);
                dos.write(GameCanvas.heroStats[i], 0, 4);
                dos.write((byte)GameCanvas.heroFlagsA[i]);
                dos.write((byte)GameCanvas.heroFlagsB[i]);
                dos.write((byte)GameCanvas.heroFlagsC[i]);
            }
            
            
            // entryCount is a byte, so at most 127 entries can be written and read back.
            dos.write((byte)GameCanvas.entryCount);
            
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
                dos.writeInt(GameCanvas.counters[i]);
            }
            // Any exception, for example from a null hero array, stops the write with no error
            // passed on. The stream keeps whatever was written up to that point.
            return;
        } catch (Exception ex) {

        }
    }

    /**
     * Reads the record written by saveState. The hero arrays are filled in place and must already
     * exist with 12 rows of at least 3 and 4 entries. nameBuffers and counters are created fresh
     * here.
     */
    public static void loadState(DataInputStream dis) {
        try 
        {
            // On any exception the method just returns. Fields read up to that point keep their
            // new values, and the rest keep their old ones.
            GameCanvas.hasHero = dis.readBoolean();
	    GameCanvas.ammo2 = dis.readByte();
            GameCanvas.currentStepIndex = dis.readByte();
            for (int i = 0; i < 12; i++) 
            {
                GameCanvas.heroLevels[i] = (byte)dis.readByte();
                GameCanvas.heroClasses[i] = (byte)dis.readByte();
                GameCanvas.heroEquip[i][0] = (byte)dis.readByte();
                GameCanvas.heroEquip[i][1] = (byte)dis.readByte();
                GameCanvas.heroEquip[i][2] = (byte)dis.readByte();
                GameCanvas.heroStats[i][0] = (byte)dis.readByte();
                GameCanvas.heroStats[i][1] = (byte)dis.readByte();
                GameCanvas.heroStats[i][2] = (byte)dis.readByte();
                GameCanvas.heroStats[i][3] = (byte)dis.readByte();
                GameCanvas.heroFlagsA[i] = (byte)dis.readByte();
                GameCanvas.heroFlagsB[i] = (byte)dis.readByte();
                GameCanvas.heroFlagsC[i] = (byte)dis.readByte();
            }
        
            // readByte is signed. A negative count makes the array allocation below throw, and
            // that happens after the hero data has already been overwritten.
            GameCanvas.entryCount = (byte)dis.readByte();
            GameCanvas.nameBuffers = new StringBuffer[GameCanvas.entryCount];
            GameCanvas.counters = new int[GameCanvas.entryCount];
            for (int i = 0; i < GameCanvas.entryCount; i++) 
            {
                // Every entry gets a buffer, so after a successful load nameBuffers holds no
                // nulls. An empty saved name becomes an empty buffer.
                GameCanvas.nameBuffers[i] = new StringBuffer();
                GameCanvas.nameBuffers[i].append(dis.readUTF());
                GameCanvas.counters[i] = dis.readInt();
            }
            return;
        } catch (Exception ex) {

        }
    }
}
