import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static BPGameMIDlet midlet;

    // ── Display ───────────────────────────────────────────────────────────────
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraSlackX;
    public static int cameraSlackY;
    public static final int frameDelay;
    public static final int frameRate;

    // ── Player / game state ───────────────────────────────────────────────────
    public static int stepCounter;
    public static int actionParam;
    public static boolean soundEnabled;
    public static byte levelTimer;
    public static int lives;
    public static int level;
    public static int level2;
    public static int levelId;
    public static int counter2;
    public static Image spriteSheet;
    public static boolean gameOver;
    public static int escMenu;
    public static int blinkTimer;
    public static int delayTimer;
    public static byte entryCount;
    public static StringBuffer[] nameBuffers;
    public static int[] counters;
    public static int elapsed;
    public static short[] bgParams;
    public static int difficultyState;
    public static int originX;
    public static int originY;
    public static int endTimer;
    public static int intensity;
    public static int boxWidth;
    public static int animationCount;
    public static Sprite[] sprites;
    public static byte[] animIds;
    public static byte currentMode;
    public static byte[] animDefaults;
    public static int gameState;
    public static int menuIndex;
    public static int timer3;

    // ── Level geometry ────────────────────────────────────────────────────────
    public static int cellWidth;
    public static int cellHeight;
    public static short actionDelay;
    public static int cellHeight2;

    // ── Animation table ───────────────────────────────────────────────────────
    public static byte layerCount;
    public static byte[][][][] animTable;
    public static byte[][][] anchorIds;

    public static int entityCount;
    public static byte[] entityType;
    public static boolean[] enemyChasing;
    public static byte[] unitState;
    public static int[] unitX;
    public static int[] unitY;
    public static short[] unitHealth;
    public static byte[] animFrame;
    public static byte[] animIds2;
    public static short[] cooldown;
    public static boolean[] spriteDead;
    public static int[] animForType;
    public static byte[][] animFrameTable;
    public static int[] hitLeft;
    public static int[] enemyOffsetX;
    public static int[] hitBottom;
    public static int bulletCount;
    public static byte[] effectType;
    public static int[] bulletTimer;
    public static byte[] charMap;
    public static byte[] charWidths2;
    public static boolean[] charVisible;
    public static byte[] effectTimer;
    public static int[] effectDelay;
    public static int[] itemAnimBase;
    public static byte[][] itemFrameTable;
    public static int projectileCount;
    public static byte[] musicIds;
    public static byte[] musicBytes;
    public static int[] animFrames;
    public static byte[] bulletType;
    public static byte[] bulletDir;
    public static boolean[] bulletAlive;
    public static boolean[] bulletHit;

    private static String[] lookupStrings;
    private static long clockBase;
    private int hashC;
    private int hashD;

    // Expected values of the integrity checks on the lookup strings
    private static long checkA = -1353058684;
    private static int checkB = -996259813;

    // ═══════════════════════════════════════════════════════════════════════════
    //  GameCanvas — constructor
    // ═══════════════════════════════════════════════════════════════════════════

    public GameCanvas(BPGameMIDlet midlet) {
        // Assigns the static field, so the last canvas constructed replaces the MIDlet seen by
        // every static method.
        this.midlet = midlet;
        setDelay(-1);
        menuIndex       = 0;
        // Same as -1; it matches none of the values tested elsewhere (8, 0x66, or 6 to 8 via
        // division by 3).
        difficultyState = 0xFFFFFFFF;
        initLevel();
    }

    /**
     * Creates the name entries with their default name and clears the counters.
     */
    public static void initLevel() {
        // entryCount sizes both arrays. If it is still 0, both arrays are empty and later lookups
        // by entry index will fail.
        nameBuffers = new StringBuffer[entryCount];
        for (int i = 0; i < entryCount; i++) {
            nameBuffers[i] = new StringBuffer("GERALT");
        }
        counters = new int[entryCount];
        elapsed = 0;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Resource loading
    // ═══════════════════════════════════════════════════════════════════════════

    public static final short[] loadShortArray(MIDlet midlet, String fileName) {
        InputStream       is  = null;
        DataInputStream   dis = null;
        short[]           result = null;
        try {
            Class cls = midlet.getClass();
            is  = openResource(cls, fileName);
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
            if (spriteDead[i]) {
            } else {
                int dx = unitX[i] - unitX[0];
                int dy = unitY[i] - unitY[0];
                // In levels other than 1, 5 and 100+, enemies beyond 1.5 * (slack >> 1) * 2 from
                // the player are frozen. With cameraSlackX = 80 the limit is 3 * 40 = 120 pixels
                // either side.
                if (levelId != 1 && levelId != 5 && levelId < 100
                        && (dx >= 3 * (cameraSlackX >> 1) || dx <= -3 * (cameraSlackX >> 1)
                            || dy <= -3 * (cameraSlackY >> 1) || dy >= 3 * (cameraSlackY >> 1))) {
                    // -100 marks an out-of-range unit. Counting down and reactivation below both
                    // key on this exact value.
                    cooldown[i] = -100;
                    // Out-of-range dead units are parked far off the map in state 6, except when
                    // difficultyState is 8.
                    if (unitHealth[i] <= 0 && difficultyState != 8) {
                        unitX[i] = -20 * cameraSlackX;
                        unitY[i] = -20 * cameraSlackY;
                        unitState[i] = 6;
                    }
                } else {
                    // Reactivation uses a tighter vertical band than the freeze test: from
                    // -cellHeight2/4 up to cellHeight2 below the player.
                    if (cooldown[i] == -100
                            && dy > -(cellHeight2 >> 2) && dy < cellHeight2
                            && dx < 3 * (cameraSlackX >> 1) && dx > -3 * (cameraSlackX >> 1)) {
                        cooldown[i] = 0;
                        triggerAlarm(i);
                    }
                    // Types 9 and 11 never move here.
                    if (entityType[i] == 9 || entityType[i] == 11) {
                    } else if (enemyChasing[i]) {
                        updateUnit(i);
                        // The first operand is always false in this branch, so only the health
                        // test decides the flag.
                        moveUnitStep(i, !enemyChasing[i] || unitHealth[i] <= 0);
                    } else {
                        moveUnitStep(i, true);
                    }
                }
                // Levels 1, 5 and 100+ still update far units this turn, but mark them -100
                // afterwards. They then reactivate through the band test on a later turn.
                if ((levelId == 1 || levelId == 5 || levelId >= 100)
                        && (dx >= 3 * (cameraSlackX >> 1) || dx <= -3 * (cameraSlackX >> 1)
                            || dy <= -3 * (cameraSlackY >> 1) || dy >= 3 * (cameraSlackY >> 1))) {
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
                spriteDead[i] = false;
            }
        }
    }

    private static void updateItems() {
        for (int i = 0; i < bulletCount; i++) {
            if (bulletTimer[i] > 0) {
                if (markEntityDone(i)) setCursorVisible(i, charVisible[i]);
            }
            // Clamped at 0 so repeated ticks never go negative.
            effectDelay[i] = effectDelay[i] <= 0 ? 0 : effectDelay[i] - 1;
        }
    }

    private static void updateAnimations() {
        for (int i = 0; i < entityCount; i++) {
            if (enemyChasing[i] || spriteDead[i]) {
            } else if (animFrame[i] == animFrameTable[entityType[i]][unitState[i]]) {
                animIds2[i] = advanceFrame(sprites[animForType[entityType[i]]], animFrame[i], animIds2[i], 0);
            } else {
                animIds2[i]  = 0;
                animFrame[i] = animFrameTable[entityType[i]][unitState[i]];
            }
        }
        for (int i = 0; i < bulletCount; i++) {
            if (charMap[i] == itemFrameTable[effectType[i]][effectTimer[i]]) {
                charWidths2[i] = advanceFrame(sprites[itemAnimBase[effectType[i]]], charMap[i], charWidths2[i], 0);
            } else {
                charWidths2[i] = 0;
                charMap[i] = itemFrameTable[effectType[i]][effectTimer[i]];
            }
        }
        // While the player's cooldown runs, effect 12 follows the player, offset for states 20 and
        // 21, and not shown in states 34 and 35.
        if (cooldown[0] > 0) {
            if (unitState[0] == 20) {
                moveEffect((byte) 12, unitX[0] + hitBottom[entityType[0]], unitY[0] - hitLeft[entityType[0]]);
            } else if (unitState[0] == 21) {
                moveEffect((byte) 12, unitX[0] - enemyOffsetX[entityType[0]], unitY[0] - hitLeft[entityType[0]]);
            } else if (unitState[0] == 34 || unitState[0] == 35) {
            } else {
                moveEffect((byte) 12, unitX[0], unitY[0]);
            }
        }
        for (int i = 0; i < projectileCount; i++) {
            // -1 marks a free projectile slot.
            if (musicIds[i] == -1) {
            } else {
                if (animFrames[i] > 0) animFrames[i]--;
                // -1 means freshly started: show frame 0 this tick and advance from the next.
                if (musicBytes[i] == -1) {
                    musicBytes[i] = 0;
                } else {
                    byte prev = musicBytes[i];
                    musicBytes[i] = advanceFrame(sprites[bulletType[musicIds[i]]], bulletDir[musicIds[i]],
                            musicBytes[i], bulletAlive[musicIds[i]] ? 0 : 1);
                    if (bulletHit[musicIds[i]] && (animFrames[i] == -1 || animFrames[i] == 0)
                            && (!bulletAlive[musicIds[i]] || musicBytes[i] == 0 || animFrames[i] <= 0)
                            && (bulletAlive[musicIds[i]] || musicBytes[i] == prev)) {
                        musicIds[i] = -1;
                    }
                }
            }
        }
    }

    private static void updateGameState() {
        if (gameState == 1) {
            if (isLevelReady()) ;
            else updateCamera();
        } else if (gameState == 7) {
            easeCamera();
        } else {
            updateCamera();
        }
    }

    private static void updateMenuState() {
        if (gameState == 0) {
            processPendingInput();
        } else if (gameState != 1);
        else {
            updateIntro();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Main loop body
    // ═══════════════════════════════════════════════════════════════════════════

    public static void runTurn() {
        if (gameState == 0) {
            if (gameOver) spawnTick();
            updateMenuState();
            updatePlayer();
            updateWorld();
            updateEnemies();
            updateItems();
            processUpdate();
            updateAnimations();
            updateGameState();
        } else if (gameState == 1) {
            updateLoading();
        } else if (gameState == 7) {
            // lives counts turns in this state; when it reaches level, setDelay(4) ends it.
            if (lives == level) {
                setDelay(4);
            } else {
                // When soundEnabled is true the world is frozen and only the camera moves.
                if (!soundEnabled) {
                    updateWorld();
                    updateEnemies();
                    updateItems();
                    processUpdate();
                    updateAnimations();
                }
                updateGameState();
                lives++;
            }
        } else if (gameState == 8) {
            if (lives == level) {
                setDelay(0);
            } else {
                if (!soundEnabled) {
                    updateWorld();
                    updateEnemies();
                    updateItems();
                    processUpdate();
                    updateAnimations();
                }
                updateGameState();
            }
            // Unlike state 7, the count also advances on the turn that calls setDelay(0).
            lives++;
        } else if (gameState == 5 || gameState == 2 || gameState == 10 || gameState == 11
                   || gameState == 3 || gameState == 4 || gameState == 6 || gameState == 12) {
            updateInput();
        } else if (gameState != 9);
        else {
            // State 9 loads the level over several turns, one handleCommand call per turn for
            // level2 = 1 .. counter2 - 1.
            if (level2 == 0) {
                level2 = 1;
                stepCounter = 0;
            } else if (level2 < counter2) {
                stepCounter = 0;
                handleCommand(midlet, "plansza" + levelId + ".wmp", levelId, level2);
                level2++;
                lives = 0;
                stepCounter = 0;
                actionParam = 0;
            } else if (level2 == counter2) {
                // lives was zeroed by the last load step, so the first turn here only sets it to
                // 1. stepCounter is zeroed every turn here, so only a change made between turns
                // can meet this test.
                if (lives != 0 && (stepCounter == 0x12B || stepCounter == 0x35)) {
                    level2++;
                    stepCounter = 0;
                }
                lives = 1;
                stepCounter = 0;
            } else if (level2 == counter2 + 1) {
                setDelay(0x08);
                lives = 0;
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Animation / asset loading
    // ═══════════════════════════════════════════════════════════════════════════

    private static boolean[] buildTileSet(int mode) {
        // Returns null if the string check fails. The null is then passed on to Sprite unchanged.
        if (checkB != hashString(lookupStrings[4]) - clockBase) return null;
        // One flag per tile id, ids 0 to 767.
        boolean[] map = new boolean[768];
        if (mode == 0) {
            if (mode == 0) {
                // Tile 9 is forced on for difficultyState 6, 7, 8 or 0x66.
                if (difficultyState / 3 == 2 || difficultyState == 0x66) {
                    map[9] = true;
                }
            }
            for (int i = 0; i < layerCount; i++) {
                for (int j = 0; j < 3; j++) {
                    if (animTable[j][i] != null) {
                        for (int x = 0; x < cellWidth; x++) {
                            for (int y = 0; y < cellHeight; y++) {
                                if (animTable[j][i][x][y] != 0) {
                                    // Cell values are 1-based with 0 meaning empty, hence the -1.
                                    // Anchor ids below are used as is.
                                    map[animTable[j][i][x][y] - 1] = true;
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
            animationCount = 13;
            sprites = new Sprite[animationCount];
        } else if (step == 1) {
            sprites[6] = new Sprite(midlet, "e3.ani", "e3.bgs", null, true, screenWidth, screenHeight);
        } else if (step == 2) {
            sprites[8] = new Sprite(midlet, "e1.ani", "e1.bgs", buildTileSet(1), true, screenWidth, screenHeight);
        } else if (step == 3) {
            // Slot 11 is kept empty.
            sprites[11] = null;
        } else if (step == 4) {
            sprites[1] = new Sprite(midlet, "c0.ani", "c0.bgs", buildTileSet(1), true, screenWidth, screenHeight);
            animIds = new byte[animationCount];
            for (int i = 0; i < animationCount; i++) {
                // -100 marks an animation slot with no assigned id.
                animIds[i] = -100;
            }
            currentMode = -1;
            animDefaults = new byte[8];
            animDefaults[0] = 2;
            animDefaults[1] = 3;
            // rest already 0 from new byte[]
        }
    }

    private static void loadAnimationFor(int id, int group) {
        // On a failed string check nothing is loaded, and the group 9 id is not stored either.
        if (checkA != hashString(lookupStrings[1]) - clockBase) return;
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
        // Needs animIds from initAnimations(4); it runs for any id.
        if (group == 9) animIds[0] = (byte) id;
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
        spriteSheet = Sprite.createImage(24, 3, (byte) 0, pixels, palette);
    }
}
