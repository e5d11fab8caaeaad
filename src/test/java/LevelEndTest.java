import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Finish level 3 of a saved story: exit scene 6, closing bars (7), narration after the
 *  level (4), the step saved, then level 4's trophy screen (2), narration (3), sign screen (6),
 *  extra narration (12) and its load (9). */
public class LevelEndTest extends StoryBase {

    @Test
    public void exitSavesAndLeadsToNextLevel() throws Exception {
        start();
        GameCanvas.savedStep = 2;           // a saved story at level 3 (index 2)
        GameCanvas.highestStep = 2;
        pick(1);                                   // Continue
        assertTrue(fireUntil(0, 6000));
        assertEquals(2, GameCanvas.levelId);
        assertTrue(walkToExit());
        assertTrue(fireUntil(2, 4000));            // exit scene, bars, narration, trophy
        assertTrue(seen(",1,7,4,2"));
        assertEquals(3, GameCanvas.levelId);
        byte[] r = record();                       // auto-saved: level 4 reached, continue there
        assertEquals(3, r[1]);
        assertEquals(3, r[2]);
        assertEquals(1, r[3 + 12 * 2 + 5]);        // level 3's state at its exit, in slot 2: the
                                                   // sign strengthened on its sign screen
        assertTrue(fireUntil(9, 6000));            // trophy waits 30 ticks before FIRE counts
        assertTrue(seen(",2,3,6,12,9"));
    }
}
