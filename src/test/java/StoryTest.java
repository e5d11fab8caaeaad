import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A new story: intro narration (10), the narration before level 1 (3), level load (9,
 *  continued with 5), opening bars (8), then play. Level 1 has no potion or sign screen. */
public class StoryTest extends StoryBase {

    @Test
    public void newStoryIntroLoadPlay() throws Exception {
        start();
        pick(0);                                   // New story
        assertTrue(fireUntil(9, 5000));            // intro, narration, then the level load
        assertTrue(seen(",10,3,"));
        assertEquals(0, GameCanvas.levelId);
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.gameState == 9 && System.currentTimeMillis() < end) {
            key('5');                              // waits for 5 (or FIRE) once loaded
        }
        assertTrue(fireUntil(0, 5000));            // opening bars, the opening message
        assertTrue(seen(",9,8,"));
        assertEquals(0, GameCanvas.loadedLevel);
        assertEquals(100, GameCanvas.unitHealth[0]);
        int x = GameCanvas.unitX[0];
        assertTrue(walkInto(Canvas.RIGHT, 8, 3000)); // walking reaches the hint at x 7
        assertTrue(GameCanvas.unitX[0] > x);
    }
}
