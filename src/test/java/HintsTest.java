import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** "Hints" in the main menu turns the hint messages (scene 8 from trigger tiles) off and on,
 *  and the saved record holds the choice. Level 1 has a hint tile (message 7) beside the start. */
public class HintsTest {

    @Test
    public void hintsOffThenOn() throws Exception {
        Phone.start();
        GameScreen s = (GameScreen) Phone.waitFor(GameScreen.class, 10000);
        // No saved story: New story, Arena, High scores, Hints, Exit.
        menu(s, 3);
        assertFalse(GameCanvas.hintsOn);
        assertEquals("saved off", 0, RecordStore.openRecordStore("bpgame", false).getRecord(1)[0]);
        menu(s, 0);
        assertFalse("no hint", walkPastHint());
        Phone.key(s, -7);
        Phone.key(s, s.getKeyCode(Canvas.DOWN));
        Phone.key(s, s.getKeyCode(Canvas.FIRE)); // Quit to menu
        menu(s, 5); // the story is saved now: Continue and Choose level show too

        assertTrue(GameCanvas.hintsOn);
        assertEquals("saved on", 1, RecordStore.openRecordStore("bpgame", false).getRecord(1)[0]);
        menu(s, 0);
        assertTrue("hint", walkPastHint());
    }

    /** Picks item i of the main menu. */
    private static void menu(GameScreen s, int i) {
        while (GameScreen.screenSelection[12] != i) {
            Phone.key(s, s.getKeyCode(Canvas.DOWN));
        }
        Phone.key(s, s.getKeyCode(Canvas.FIRE));
    }

    /** Presses FIRE up to the level and through its opening message, then walks right past the
     *  hint tile; true if the hint shows. */
    private static boolean walkPastHint() throws Exception {
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end && !hint()
                && (GameCanvas.gameState != 0 || GameCanvas.unitX[0] < 10 * 16384)) {
            GameCanvas.setPendingKey(GameCanvas.gameState == 0 ? 303 : 299);
            Thread.sleep(64);
        }
        return hint();
    }

    private static boolean hint() {
        return GameCanvas.gameState == 1 && GameCanvas.currentScene == 8 && GameCanvas.messageId == 7;
    }

}
