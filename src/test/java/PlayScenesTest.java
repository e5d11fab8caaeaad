import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-level scenes that the player plays through: climbing (32), rising water (30) and riding a
 *  boss part (31): each starts at its place in the level and goes on to its end or next part. */
public class PlayScenesTest {

    /** Walks right, paging through messages, until scene m runs. */
    static void walkTo(int m) {
        for (int n = 0; n < 600 && !(GameCanvas.gameState == 1 && GameCanvas.menuIndex == m); n++) {
            boolean message = GameCanvas.gameState == 1 && GameCanvas.menuIndex == 8;
            if (message ? n % 3 == 0 : GameCanvas.stepCounter != 303) {
                GameCanvas.setPendingAction(message ? 299 : 303);
            }
            PlayTest.tick();
        }
        assertEquals(m, GameCanvas.menuIndex);
    }

    @Test
    public void climbRiseAndRide() throws Exception {
        PlayTest.boot();
        PlayTest.enter(4);
        walkTo(32);                                 // climbing: press the key each prompt shows
        for (int n = 0; n < 300 && GameCanvas.gameState == 1; n++) {
            if (GameCanvas.sceneStep == 2 && GameCanvas.awaitingKey) {
                GameCanvas.setPendingAction(300 + GameCanvas.cursorMaxY);
            }
            PlayTest.tick();
        }
        assertEquals("climbed out", 0, GameCanvas.gameState);
        assertTrue(GameCanvas.unitHealth[0] > 0);
        assertEquals("the level choice stays unsaved", 1, GameCanvas.hasNextLevel);

        PlayTest.enter(9);
        walkTo(30);                                 // rising water: jump out of the pool
        for (int n = 0; n < 300 && GameCanvas.gameState == 1; n++) {
            GameCanvas.setPendingAction(n % 8 == 0 ? 300 : 303);
            PlayTest.tick();
        }
        assertEquals("out of the water", 0, GameCanvas.gameState);

        PlayTest.enter(11);
        walkTo(31);                                 // boss: mount a part that has struck, ride it
        int part = 0;
        while (GameCanvas.entityType[part] != 5) {
            part++;
        }
        part += 4;                                  // the second part, facing right
        int steps = 0;
        for (int n = 0; n < 1500 && GameCanvas.menuIndex == 31 && steps != 0x31; n++) {
            int s = GameCanvas.sceneStep;
            int dx = (GameCanvas.unitX[part] - GameCanvas.unitX[0]) >> 10;
            if (GameCanvas.dialogOpen) {
                GameCanvas.setPendingAction(n % 3 == 0 ? 299 : 0);
            } else if (s == 1) {
                boolean struck = GameCanvas.unitState[part] == 3 && GameCanvas.entityActive[part];
                GameCanvas.setPendingAction(struck && dx > 0 && dx < 32 ? 300 : dx > 14 ? 303 : 0);
            } else if (s == 5 && !GameCanvas.awaitingKey) {
                GameCanvas.setPendingAction(GameCanvas.stepDirection < 0 ? 303 : 302);
            } else if (s == 4) {
                GameCanvas.setPendingAction(301);   // strike from its back
            }
            PlayTest.tick();
            steps |= s == 5 ? 1 : s == 4 ? 0x10 : s == 1 && steps == 0x11 ? 0x20 : 0;
        }
        assertEquals("rode (5), rested and struck (4), the part fell (1)", 0x31, steps);
        assertEquals(0, GameCanvas.unitHealth[part]);
    }
}
