import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** In level 4, walk into the death trigger behind the start (scene 29), then die of an
 *  enemy's blow (scene 28); each time level 4 starts over from its first screen (trophy, 2). */
public class DeathTest extends StoryBase {

    @Test
    public void fallOrDieReplaysTheLevel() throws Exception {
        start();
        GameCanvas.highestStep = 3;                      // levels reached, as a saved record holds
        pick(1);                                   // Choose level
        pick(3);                                   // level 4
        assertTrue(fireUntil(0, 8000));
        assertTrue(walkInto(Canvas.LEFT, 29, 3000));
        int mark = trail.length();
        assertTrue(fireUntil(0, 10000));           // dialog, bars, then level 4 again
        assertTrue(trail.toString().indexOf(",2,3,6,12,9,8,", mark) > 0);
        assertEquals(3, GameCanvas.levelId);
        assertEquals(100, GameCanvas.unitHealth[0]);
        GameCanvas.unitX[0] = 20 * GameCanvas.cellWidthFixed;  // before the enemy at x 22,
        GameCanvas.unitHealth[0] = 1;              // one blow from death
        long end = System.currentTimeMillis() + 8000;
        while (GameCanvas.currentScene != 28 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(28, GameCanvas.currentScene);
        mark = trail.length();
        assertTrue(fireUntil(2, 8000));
        assertEquals(3, GameCanvas.levelId);
    }
}
