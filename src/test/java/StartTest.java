/*
 * Starts the shared phone, waits for GameScreen to appear, then checks that three GameCanvas
 * checks return false and that GameScreen sits in mode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start the MIDlet; the splash runs, its checks pass, the main menu shows. */
public class StartTest {

    @Test
    public void splashThenMainMenu() throws Exception {
        assertTrue(Phone.start() instanceof BPGameMIDlet);
        // waitFor returns null after 10 s, so a splash that never finishes fails here.
        assertNotNull("GameScreen shown within 10 s", Phone.waitFor(GameScreen.class, 10000));
        assertFalse(GameCanvas.checkTamper4());
        assertFalse(GameCanvas.checkTamper10());
        assertFalse(GameCanvas.checkTamper18());
        assertTrue(GameScreen.state != -1);
        // Mode 0 is also what Quit to menu leaves in PauseTest.
        assertEquals(0, GameScreen.mode);
    }
}
