import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Rules under the arena, the high scores and the hints: after arena3 the rounds start again at
 *  arena0, with a longer clock and more foes to fell; where an arena score lands in the table and
 *  how the table shifts; and the saved record's round trip (the hints flag first, then the table). */
public class RecordRulesTest {

    /** Ends an arena run with this score (Continue with no story saved ends the run the same way,
     *  through recordScore); returns the table's scores. */
    private static int[] endRun(int score) {
        int[] c = {60, 50, 40, 30, 20, 10};
        for (int i = 0; i < 6; i++) {
            GameCanvas.topScores[i] = c[i];
            GameCanvas.nameBuffers[i] = new StringBuffer("N" + i);
        }
        GameScreen.screen = 12;
        GameCanvas.savedStep = -1;
        GameCanvas.arenaScore = score;
        GameCanvas.startAtStep(0, true);
        return GameCanvas.topScores;
    }

    @Test
    public void arenaRoundsWrapToArena0() throws Exception {
        PlayTest.boot();
        PlayTest.enter(103);
        GameCanvas.singleLevel = 0;               // a run, as the menu's Arena starts it
        GameCanvas.setGameState(4);                    // arena3's round won: its closing narration
        for (int n = 0; n < 50 && GameCanvas.gameState == 4; n++) {
            GameCanvas.setPendingKey(299);
            PlayTest.tick();
        }
        GameScreen.mode = 0;
        assertEquals(100, GameCanvas.levelId);
        assertEquals(2, GameCanvas.arenaRound);
        assertEquals((20 + 5 * 4 - 5) * 15, GameCanvas.arenaTickLimit);
        assertEquals(4 + 2 * 4, GameCanvas.killTarget);
    }

    @Test
    public void highScoreInsert() throws Exception {
        Phone.start();
        Phone.waitFor(GameScreen.class, 10000);
        GameCanvas.arenaMode = true;
        assertArrayEquals(new int[] {60, 50, 45, 40, 30, 20}, endRun(45));
        assertEquals(17, GameScreen.screen);
        assertEquals(2, GameCanvas.newScoreSlot);
        assertEquals("N2", GameCanvas.nameBuffers[3].toString());
        assertEquals("N4", GameCanvas.nameBuffers[5].toString());
        assertArrayEquals("a tie goes below", new int[] {60, 50, 40, 40, 30, 20}, endRun(40));
        assertEquals(3, GameCanvas.newScoreSlot);
        assertArrayEquals(new int[] {99, 60, 50, 40, 30, 20}, endRun(99));
        assertEquals(0, GameCanvas.newScoreSlot);
        assertArrayEquals(new int[] {60, 50, 40, 30, 20, 11}, endRun(11));
        assertArrayEquals("not in the table", new int[] {60, 50, 40, 30, 20, 10}, endRun(10));
        assertEquals(12, GameScreen.screen);
        GameCanvas.arenaMode = false;
        assertArrayEquals("story runs never enter", new int[] {60, 50, 40, 30, 20, 10},
                endRun(99));
        assertEquals(12, GameScreen.screen);
    }

    @Test
    public void savedRecordRoundTrip() throws Exception {
        Phone.start();
        Phone.waitFor(GameScreen.class, 10000);
        for (int k = 0; k < 2; k++) {
            boolean hints = k == 1;
            GameCanvas.hintsOn = hints;
            GameCanvas.nameBuffers[1] = new StringBuffer("PLAYER2");
            GameCanvas.topScores[1] = 1234;
            GameScreen.saveProgress();
            GameCanvas.hintsOn = !hints;
            GameCanvas.topScores[1] = 0;
            byte[] b = RecordStore.openRecordStore("bpgame", false).getRecord(1);
            assertEquals(hints ? 1 : 0, b[0]);
            GameCanvas.loadState(new DataInputStream(new ByteArrayInputStream(b)));
            assertEquals(hints, GameCanvas.hintsOn);
            assertEquals("PLAYER2", GameCanvas.nameBuffers[1].toString());
            assertEquals(1234, GameCanvas.topScores[1]);
        }
    }
}
