import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-level scenes that the player plays through: climbing (32), rising water (30), the duel
 *  (34) and the ridden boss (31): each starts at its place in the level and goes on to its end.
 *  Where a key is due, the player reads it off the screen, as a player does. */
public class PlayScenesTest {

    /** Walks right, paging through messages, until scene m runs. */
    static void walkTo(int m) {
        for (int n = 0; n < 600 && !(GameCanvas.gameState == 1 && GameCanvas.currentScene == m); n++) {
            boolean message = GameCanvas.gameState == 1 && GameCanvas.currentScene == 8;
            if (message ? n % 3 == 0 : GameCanvas.pendingKey != 303) {
                GameCanvas.setPendingKey(message ? 299 : 303);
            }
            PlayTest.tick();
        }
        assertEquals(m, GameCanvas.currentScene);
    }

    /** The key prompt drawn last frame around the bottom centre (the HUD's grey): 300 up, 301
     *  down, 302 left, 303 right, by where it sits; 0 when none shows. */
    static int prompt() {
        int[] px = new int[64 * 60];
        PlayTest.shot.getRGB(px, 0, 64, GameCanvas.screenWidth / 2 - 32, GameCanvas.screenHeight - 60,
                64, 60);
        int n = 0;
        int x = 0;
        int y = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == 0xC0C0C0) {
                n++;
                x += i % 64 - 32;
                y += i / 64 - 30;
            }
        }
        return n == 0 ? 0 : x < -8 * n ? 302 : x > 8 * n ? 303 : y < 0 ? 300 : 301;
    }

    @Test
    public void climbRiseDuelAndRide() throws Exception {
        PlayTest.boot();
        PlayTest.enter(4);
        walkTo(32);                                 // climbing: press the key each prompt shows
        int read = 0;
        for (int n = 0; n < 300 && GameCanvas.gameState == 1; n++) {
            int k = prompt();
            if (k != 0) {
                assertEquals("the prompt sits where its key points", 300 + GameCanvas.promptedKey, k);
                read++;
            }
            GameCanvas.setPendingKey(k);
            PlayTest.tick();
        }
        assertTrue(read > 0);
        assertEquals("climbed out", 0, GameCanvas.gameState);
        assertTrue(GameCanvas.unitHealth[0] > 0);
        assertEquals("the level choice stays unsaved", 1, GameCanvas.singleLevel);

        PlayTest.enter(9);
        walkTo(30);                                 // rising water: jump out of the pool
        for (int n = 0; n < 300 && GameCanvas.gameState == 1; n++) {
            GameCanvas.setPendingKey(n % 8 == 0 ? 300 : 303);
            PlayTest.tick();
        }
        assertEquals("out of the water", 0, GameCanvas.gameState);

        PlayTest.enter(5);                          // the duel starts with the level
        int rival = PlayTest.slotOf(7);
        for (int n = 0; n < 600 && GameCanvas.currentScene == 34 && GameCanvas.sceneStep <= 1; n++) {
            int dx = (GameCanvas.unitX[rival] - GameCanvas.unitX[0]) >> 10;
            boolean blow = (GameCanvas.unitState[rival] & ~1) == 12 && Math.abs(dx) < 60;
            boolean facing = dx < 0 == ((GameCanvas.unitState[0] & 1) == 0);
            GameCanvas.setPendingKey(blow ? 301 : !facing || Math.abs(dx) > 40 ? (dx < 0 ? 302
                    : 303) : n % 2 == 0 ? 299 : 0);    // block its blows, face it and strike
            PlayTest.tick();
        }
        assertEquals("the rival beaten", 0, GameCanvas.unitHealth[rival]);
        assertTrue(GameCanvas.unitHealth[0] > 0);

        PlayTest.enter(11);
        walkTo(31);                                 // the boss: mount a part that has struck, ride it
        int part = PlayTest.slotOf(5);
        int bridge = 26 * GameCanvas.cellHeightFixed >> 10;
        int steps = 0;
        for (int n = 0; n < 6000 && GameCanvas.currentScene == 31 && GameCanvas.sceneStep != 60; n++) {
            int s = GameCanvas.sceneStep;
            int k = prompt();
            int x = GameCanvas.unitX[0] >> 10;
            int y = GameCanvas.unitY[0] >> 10;
            int st = GameCanvas.unitState[0];
            int head = GameCanvas.unitHealth[part] > 0 ? part : part + 4;
            int dx = (GameCanvas.unitX[head] >> 10) - x;
            int key = 0;
            if (GameCanvas.dialogOpen) {
                key = n % 3 == 0 ? 299 : 0;
            } else if (s == 5) {                    // a swing: the key its prompt shows; the
                key = steps == 1 ? 605 - k : k;     // first one missed, which throws the player
            } else if (s == 4) {
                key = st == 40 || st == 41 ? 301 : 0; // strike from its back
            } else if (s == 1 && (k == 300 || st >= 20 && st <= 21 || st >= 34 && st <= 35)) {
                key = 300;                          // mount, or climb from a hang
            } else if (s == 1 && y < bridge) {      // thrown: back up over the step at x 20-21
                key = y >= bridge - 56 && x < 340 && st < 4 && (st & 1) == 0 ? 300
                        : x < 320 ? 303 : 302;
            } else if (s == 1) {
                key = Math.abs(dx) < 12 ? 0 : dx < 0 ? 302 : 303;
            }
            if (key == 0 || key != GameCanvas.pendingKey) {
                GameCanvas.setPendingKey(key);
            }
            PlayTest.tick();
            steps |= s == 5 ? 1 : s == 1 && y < bridge && (steps & 1) != 0 ? 2 : s == 4 ? 4 : 0;
        }
        assertEquals("rode, was thrown, came back, struck", 7, steps);
        assertEquals("both parts felled, the boss beaten", 60, GameCanvas.sceneStep);
    }

    /** A boss part whose four slots hang within 5 pixels of each other still draws its chain. */
    @Test
    public void foldedBossPartDraws() throws Exception {
        PlayTest.boot();
        PlayTest.enter(11);
        int part = PlayTest.slotOf(5);
        for (int i = 1; i < 4; i++) {
            GameCanvas.unitX[part + i] = GameCanvas.unitX[part] + (i << 10);
            GameCanvas.unitY[part + i] = GameCanvas.unitY[part];
        }
        GameCanvas.drawFrame(PlayTest.g);
    }
}
