import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The high-score table from the main menu, drawn, and back to the menu. */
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

    /** Choose level with all 12 levels reached: the list is taller than the screen, yet its first
     *  and last entries show when selected; the chosen level's narration covers the whole screen,
     *  below the game's 208 rows too. */
    @Test
    public void longLevelListThenNoMenuUnderTheGame() throws Exception {
        Phone.start();
        GameScreen s = (GameScreen) Phone.waitFor(GameScreen.class, 10000);
        GameCanvas.highestStep = 11;
        GameScreen.screen = 13;
        Image shot = Image.createImage(s.getWidth(), s.getHeight());
        int[] px = new int[s.getWidth() * s.getHeight()];
        for (int sel = 0; sel < 12; sel += 11) {
            GameScreen.screenSelection[13] = sel;
            s.paint(shot.getGraphics());
            shot.getRGB(px, 0, s.getWidth(), 0, 0, s.getWidth(), s.getHeight());
            int lit = 0;
            for (int i = 0; i < px.length; i++) { // the selected entry's yellow
                lit += (px[i] & 0xFF0000) > 0xC00000 && (px[i] & 0xFF) < 0x80 ? 1 : 0;
            }
            assertTrue("level " + (sel + 1) + " shows", lit > 0);
        }
        Phone.key(s, s.getKeyCode(Canvas.FIRE));
        assertEquals(1, GameScreen.mode);
        s.paint(shot.getGraphics());
        int h = s.getHeight() - GameCanvas.screenHeight;
        shot.getRGB(px, 0, s.getWidth(), 0, GameCanvas.screenHeight, s.getWidth(), h);
        for (int i = 0; i < s.getWidth() * h; i++) {
            assertEquals("no menu text under the game", 0, px[i] & 0xFFFFFF);
        }
    }
}
