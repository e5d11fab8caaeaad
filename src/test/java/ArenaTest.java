import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The arena from the menu. Facing the nearest foe and striking, the player fells round
 *  1's foes before its clock runs out and goes on to the next arena; there the run ends, the score
 *  goes into the table under the name entered, and the table is saved. */
public class ArenaTest {

    @Test
    public void arenaRunEndsInTheTable() throws Exception {
        Phone.start();
        GameScreen s = (GameScreen) Phone.waitFor(GameScreen.class, 10000);
        GameCanvas.swordType = 1;               // as a story played before leaves them
        GameCanvas.skillLevels[0] = 2;
        Phone.key(s, s.getKeyCode(Canvas.DOWN)); // no saved story: New story, Arena, ...
        Phone.key(s, s.getKeyCode(Canvas.FIRE));
        assertTrue(GameCanvas.arenaMode);
        long end = System.currentTimeMillis() + 25000;
        for (int t = 0; GameCanvas.gameState != 4 && System.currentTimeMillis() < end; t++) {
            int near = 0;
            for (int i = 1; GameCanvas.gameState == 0 && i < GameCanvas.entityCount; i++) {
                if (GameCanvas.unitHealth[i] > 0 && (near == 0 || dist(i) < dist(near))) {
                    near = i;
                }
            }
            if (GameCanvas.gameState != 0) {
                Phone.key(s, s.getKeyCode(Canvas.FIRE)); // narration, loading
            } else if (near > 0 && t % 2 == 0) { // face the nearest foe, then strike
                Phone.key(s, s.getKeyCode(GameCanvas.unitX[near] < GameCanvas.unitX[0] ? Canvas.LEFT
                        : Canvas.RIGHT));
            } else {
                Phone.key(s, s.getKeyCode(Canvas.FIRE));
            }
            Thread.sleep(64);
        }
        assertEquals("round 1 over", 4, GameCanvas.gameState);
        assertEquals("the run starts with the first sword", 0, GameCanvas.swordType);
        assertEquals("and no sign learnt", 0, GameCanvas.skillLevels[0]);
        assertTrue("its foes felled", GameCanvas.arenaKills >= GameCanvas.killTarget);
        assertEquals("arena0 scores 10 a foe", 10 * GameCanvas.arenaKills, GameCanvas.arenaScore);
        assertTrue(waitState(3, true));
        assertEquals("won: the next arena", 101, GameCanvas.levelId);
        assertTrue(waitState(0, true));
        // The player stands still here: the run ends, the score makes the table.
        for (int n = 0; n < 5 && GameCanvas.gameState != -1; n++) {
            waitState(-1, true);
        }
        for (int n = 0; n < 100 && GameScreen.mode != 0; n++) {
            Thread.sleep(10); // recordScore ends the run, then opens the name entry
        }
        assertEquals(17, GameScreen.screen);
        assertEquals(6, GameScreen.inputMode);
        assertEquals(0, GameCanvas.newScoreSlot);
        int score = GameCanvas.arenaScore;
        Phone.key(s, -6); // delete the last letter of the name offered
        Phone.key(s, s.getKeyCode(Canvas.FIRE));
        assertEquals(14, GameScreen.screen);
        assertEquals("GERAL", GameCanvas.nameBuffers[0].toString());
        GameCanvas.topScores[0] = 0;
        RecordStore rs = RecordStore.openRecordStore("bpgame", false);
        GameCanvas.loadState(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
        assertEquals(score, GameCanvas.topScores[0]);
        assertEquals("GERAL", GameCanvas.nameBuffers[0].toString());
    }

    private static int dist(int i) {
        return Math.abs(GameCanvas.unitX[i] - GameCanvas.unitX[0]);
    }


    /** Waits up to 6 s for the game state, pressing FIRE through the screens if fire is set
     *  (through the game's entry, so no press reaches the name entry when the run ends). */
    private static boolean waitState(int state, boolean fire) throws Exception {
        long end = System.currentTimeMillis() + 6000;
        while (GameCanvas.gameState != state && System.currentTimeMillis() < end) {
            // No press while one is pending, or the game may take it in the state after this.
            if (fire && GameCanvas.pendingKey != 299 && GameCanvas.gameState != 0
                    && GameCanvas.gameState != state) {
                GameCanvas.setPendingKey(299);
            }
            Thread.sleep(64);
        }
        return GameCanvas.gameState == state;
    }
}
