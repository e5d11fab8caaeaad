import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit in the main menu saves the record, stops the loop and frees the game's data; with
 *  no "Exit-Link" property no link is opened. */
public class ExitTest {

    @Test
    public void exitSavesStopsReleases() throws Exception {
        Phone.start();
        GameScreen s = (GameScreen) Phone.waitFor(GameScreen.class, 10000);
        GameCanvas.hintsOn = false; // to be found in the record
        s.keyPressed(s.getKeyCode(Canvas.UP)); // the last item: Exit
        s.keyPressed(s.getKeyCode(Canvas.FIRE));
        assertEquals(-1, GameScreen.state);
        assertNull(GameCanvas.nameBuffers);
        assertFalse(GameScreen.hasExitLink);
        byte[] b = RecordStore.openRecordStore("bpgame", false).getRecord(1);
        assertEquals(0, b[0]);
        assertEquals(3 + 12 * 12 + 1 + 6 * (2 + 6 + 4), b.length); // six "GERALT", 0
    }
}
