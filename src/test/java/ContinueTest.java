import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** A story saved at level 5 survives a restart (the record store is read back as
 *  GameScreen does on start) and Continue resumes it with its saved state; then, from the menu,
 *  an earlier level is replayed unsaved: finishing it goes back to the menu. */
public class ContinueTest extends StoryBase {

    @Test
    public void continueSavedStoryThenReplayUnsaved() throws Exception {
        start();
        GameCanvas.highestStep = 6;                      // level 7 reached; continue at level 5,
        GameCanvas.savedStep = 4;
        GameCanvas.snapSkillLevels[3][1] = 2;            // with sign 2 strengthened twice by then
        GameScreen.saveProgress();
        GameCanvas.highestStep = -1;                     // a restart: nothing saved in memory,
        GameCanvas.savedStep = -1;
        GameCanvas.snapSkillLevels[3][1] = 0;
        GameCanvas.loadState(new DataInputStream(new ByteArrayInputStream(record()))); // as
                                                   // GameScreen reads the store on start
        pick(1);                                   // Continue
        assertTrue(fireUntil(5, 4000));            // narration, then level 5's potion screen
        assertEquals(4, GameCanvas.levelId);
        assertEquals(0, GameCanvas.singleLevel);  // resumed: progress is saved
        assertEquals(2, GameCanvas.skillLevels[1]);
        key(-7);                                   // right soft key: pause
        pick(1);                                   // Quit to menu
        assertEquals(0, GameScreen.mode);
        pick(2);                                   // Choose level
        pick(2);                                   // level 3
        assertTrue(fireUntil(0, 6000));
        assertEquals(2, GameCanvas.levelId);
        assertEquals(1, GameCanvas.singleLevel);
        assertTrue(walkToExit());
        assertTrue(fireUntil(-1, 4000));           // narration after level 3, then the menu
        assertEquals(0, GameScreen.mode);
        assertEquals(12, GameScreen.screen);
        byte[] r = record();                       // the replay changed nothing saved
        assertEquals(6, r[1]);
        assertEquals(4, r[2]);
    }
}
