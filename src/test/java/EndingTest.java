import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Finish the story: the last level (12, index 11) ends through the boss scene (31) and
 *  its exit (6); the ending (11) follows, the finished story is saved, and the menu comes back.
 *  The boss fight itself is played in PlayScenesTest: here the scene jumps to its last step (60)
 *  once it runs. */
public class EndingTest extends StoryBase {

    @Test
    public void endingAfterTheLastLevel() throws Exception {
        start();
        GameCanvas.savedStep = 11;          // a story saved at the last level
        GameCanvas.highestStep = 11;
        pick(1);                                   // Continue
        assertTrue(fireUntil(0, 6000));
        assertEquals(11, GameCanvas.levelId);
        GameCanvas.unitX[0] = 11 * GameCanvas.cellWidthFixed;
        assertTrue(walkInto(Canvas.RIGHT, 31, 3000));
        long end = System.currentTimeMillis() + 6000;
        while (GameCanvas.sceneStep != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(5);                       // the fight begins at step 1
        }
        GameCanvas.sceneStep = 60;                 // the boss beaten
        assertTrue(fireUntil(11, 6000));           // exit scene, bars, narration, ending
        assertTrue(seen(",1,7,4,11"));
        byte[] r = record();                       // saved: the story is finished
        assertEquals(100, r[1]);
        assertEquals(100, r[2]);
        assertTrue(fireUntil(-1, 3000));
        assertEquals(0, GameScreen.mode);
        assertEquals(12, GameScreen.screen);       // a story run has no name entry (that is 17)
    }
}
