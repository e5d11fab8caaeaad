import static org.junit.Assert.assertEquals;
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
            if (ids[k] == 1) {                      // level 1's companion lies wounded
                assertEquals(1, GameCanvas.unitHealth[PlayTest.slotOf(9)]);
            }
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

    /** A map that builds its first chunk too: the units still unplaced at x 0 read the cells left
     *  of it and below it, which lie outside the map. A sprite part with no image (a negative id)
     *  is skipped. */
    @Test
    public void mapEdgesAndPartsWithNoImage() throws Exception {
        PlayTest.boot();
        PlayTest.enter(100);
        GameCanvas.chunkIndex[0][0] = GameCanvas.chunkIndex[0][1] = GameCanvas.chunkIndex[1][1];
        for (int n = 0; n < 20; n++) {
            PlayTest.tick();
        }
        assertEquals(0, GameCanvas.gameState);
        Sprite hud = GameCanvas.sprites[6];
        short id = hud.partImageIds[0][0];
        hud.partImageIds[0][0] = -1;
        GameCanvas.drawSprite(hud, 0, 0, 0, 0, 0, PlayTest.g);
        hud.partImageIds[0][0] = id;
    }
}
