import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The right soft key pauses a game (the world stops), Resume goes on, Quit to menu leaves
 *  the game for the main menu. */
public class PauseTest {

    @Test
    public void pauseResumeQuit() throws Exception {
        Phone.start();
        GameScreen s = (GameScreen) Phone.waitFor(GameScreen.class, 10000);
        Phone.key(s, s.getKeyCode(Canvas.DOWN)); // no saved story: New story, Arena, ...
        Phone.key(s, s.getKeyCode(Canvas.FIRE));
        long end = System.currentTimeMillis() + 8000;
        while (GameCanvas.arenaTicks < 3 && System.currentTimeMillis() < end) { // the arena clock
            if (GameCanvas.gameState != 0) {
                GameCanvas.setPendingKey(299);
            }
            Thread.sleep(64);
        }
        Phone.key(s, -7);
        assertEquals(15, GameScreen.screen);
        int t = GameCanvas.arenaTicks;
        Thread.sleep(400);
        assertEquals("no turns while paused", t, GameCanvas.arenaTicks);
        Phone.key(s, s.getKeyCode(Canvas.FIRE)); // Resume
        Thread.sleep(400);
        assertTrue(GameCanvas.arenaTicks > t);
        Phone.key(s, -7);
        Phone.key(s, s.getKeyCode(Canvas.DOWN));
        Phone.key(s, s.getKeyCode(Canvas.FIRE)); // Quit to menu
        assertEquals(0, GameScreen.mode);
        assertEquals(12, GameScreen.screen);
        assertEquals(-1, GameCanvas.gameState);
    }

}
