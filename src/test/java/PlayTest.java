import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Play level 0: walk, fight an enemy to its death, pick up an ingredient, reach the exit.
 *  The test steps the game itself (runTurn, then drawFrame, as GameScreen's loop does a tick)
 *  while GameScreen shows its pause screen, so the loop leaves the game to the test. */
public class PlayTest {

    static Graphics g;
    static Image shot;

    /** Starts the phone and takes the game loop over. */
    static void boot() throws Exception {
        Phone.start();
        assertNotNull(Phone.waitFor(GameScreen.class, 10000));
        GameScreen.screen = 15;
        GameScreen.mode = 1;
        shot = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        g = shot.getGraphics();
    }

    /** The first unit slot of the given entity type. */
    static int slotOf(int type) {
        int i = 0;
        while (GameCanvas.entityType[i] != type) {
            i++;
        }
        return i;
    }

    static void tick() {
        GameCanvas.runTurn();
        GameCanvas.drawFrame(g);
    }

    /** Enters story level (or arena) id as the level menu does, and confirms each screen up to the
     *  end of the load steps (state 9); returns when the level plays (state 0 or a scene, 1). */
    static void enter(int id) {
        GameCanvas.setGameState(-1);
        GameCanvas.arenaMode = false;
        if (id >= 100) {
            GameCanvas.startArena();
        }
        GameCanvas.startAtStep(id, false);
        for (int n = 0; n < 300 && GameCanvas.gameState > 1; n++) {
            int s = GameCanvas.gameState;
            if (s == 9 ? GameCanvas.loadStep == GameCanvas.loadStepCount : s != 8 && n % 2 == 0) {
                GameCanvas.setPendingKey(299);
            }
            tick();
        }
        assertTrue("level " + id + " plays", GameCanvas.gameState == 0 || GameCanvas.gameState == 1);
        assertEquals(id, GameCanvas.levelId);
    }

    @Test
    public void playLevelZero() throws Exception {
        boot();
        enter(0);
        int enemy = 1;
        assertEquals(2, GameCanvas.entityType[enemy]);
        boolean combo = false;
        for (int n = 0; n < 1500 && GameCanvas.gameState < 2; n++) {
            int dx = (GameCanvas.unitX[enemy] - GameCanvas.unitX[0]) >> 10;
            if (GameCanvas.gameState == 1 && (GameCanvas.currentScene == 8 || GameCanvas.dialogOpen)) {
                if (n % 3 == 0) {
                    GameCanvas.setPendingKey(299); // next page; first option of a choice
                }
            } else if (GameCanvas.unitState[0] == 13) {
                GameCanvas.setPendingKey(303);     // hold right through the blow: combo 1 -> 9
            } else if (GameCanvas.unitHealth[enemy] > 0 && dx > 0 && dx < 24) {
                if (GameCanvas.unitHealth[0] < 100) {
                    GameCanvas.setPendingKey(299); // attack, once the enemy has struck
                } else {
                    GameCanvas.setReleasedKey(303);   // stand and wait for its blow
                }
            } else if (GameCanvas.pendingKey != 303) {
                GameCanvas.setPendingKey(303);     // walk right
            }
            tick();
            combo |= GameCanvas.actionIndex[0] == 9;
        }
        assertEquals("the enemy died", 0, GameCanvas.unitHealth[enemy]);
        assertTrue("a combo followed the blow", combo);
        assertTrue("the enemy hurt the player", GameCanvas.unitHealth[0] < 100);
        assertTrue("alive", GameCanvas.unitHealth[0] > 0);
        assertEquals("ingredient picked up", 1, GameCanvas.ingredientsFound[0]);
        assertEquals("exit reached: level end", 7, GameCanvas.gameState);
        assertEquals(6, GameCanvas.currentScene);
    }
}
