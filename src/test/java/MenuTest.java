import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 9: the high-score table from the main menu, drawn, and back to the menu. */
public class MenuTest {

    @Test
    public void highScoreTableFromMenu() throws Exception {
        Phone.start();
        GameScreen s = (GameScreen) Phone.waitFor(GameScreen.class, 10000);
        // No saved story: New story, Arena, High scores, Hints, Exit.
        Phone.key(s, s.getKeyCode(Canvas.DOWN));
        Phone.key(s, s.getKeyCode(Canvas.DOWN));
        Phone.key(s, s.getKeyCode(Canvas.FIRE));
        assertEquals(14, GameScreen.screen);
        Image shot = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        s.paint(shot.getGraphics());
        int[] row = new int[30 * 20]; // the first entry's score, at the right
        shot.getRGB(row, 0, 30, GameCanvas.screenWidth - 40, 40, 30, 20);
        int lit = 0;
        for (int i = 0; i < row.length; i++) {
            lit += (row[i] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        assertTrue("first score drawn", lit > 0);
        Phone.key(s, s.getKeyCode(Canvas.FIRE));
        assertEquals(12, GameScreen.screen);
    }

}
