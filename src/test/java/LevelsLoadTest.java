import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Every story level (0-11) and arena (100-103) loads through the real load steps (state 9),
 *  plays a few ticks and draws a frame. */
public class LevelsLoadTest {

    @Test
    public void everyLevelLoadsAndDraws() throws Exception {
        PlayTest.boot();
        int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 100, 101, 102, 103};
        for (int k = 0; k < ids.length; k++) {
            PlayTest.enter(ids[k]);
            for (int n = 0; n < 20; n++) {
                PlayTest.tick();
            }
            Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.drawFrame(img.getGraphics());
            int[] px = new int[img.getWidth() * img.getHeight()];
            img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            int differ = 0;
            for (int i = 0; i < px.length; i++) {
                differ += px[i] != px[0] ? 1 : 0;
            }
            assertTrue("level " + ids[k] + " drew something", differ > px.length / 10);
        }
    }
}
