import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/** Shared driving for the story tests (new story, level end, death, continue, ending): keys go
 *  through GameScreen's key handling, the real loop runs the game, and a watcher notes each
 *  gameState change. */
abstract class StoryBase {

    static GameScreen gs;
    /** The gameState changes seen, e.g. ",10,3,9,8,1,0". */
    static final StringBuffer trail = new StringBuffer();

    static void start() throws Exception {
        Phone.start();
        gs = (GameScreen) Phone.waitFor(GameScreen.class, 10000);
        assertNotNull("GameScreen shown within 10 s", gs);
        Thread w = new Thread() {
            public void run() {
                int last = -99;
                while (true) {
                    int s = GameCanvas.gameState;
                    if (s != last) {
                        trail.append(',').append(s);
                        last = s;
                    }
                    try {
                        sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        w.setDaemon(true);
        w.start();
    }

    /** Presses and releases a key code, as the phone passes it to GameScreen. */
    static void key(int k) throws Exception {
        gs.keyPressed(k);
        Thread.sleep(40);
        gs.keyReleased(k);
        Thread.sleep(40);
    }

    static void press(int action) throws Exception {
        key(gs.getKeyCode(action));
    }

    /** In a list screen (main menu, level choice, pause): moves to item n, then FIRE. */
    static void pick(int n) throws Exception {
        for (int i = 0; i < 20 && GameScreen.screenSelection[GameScreen.screen] != n; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /** Presses FIRE outside play (screens, messages, dialogs, loading) until gameState is s. */
    static boolean fireUntil(int s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (GameCanvas.gameState == s) {
                return true;
            }
            int g = GameCanvas.gameState;
            if (g != 0 && g != 7 && g != 8) {
                press(Canvas.FIRE);
            }
            Thread.sleep(60);
        }
        return false;
    }

    /** Holds a direction until the given scene (currentScene in state 1) starts; a message (scene
     *  8, as a pickup shows) is closed with FIRE on the way. */
    static boolean walkInto(int action, int scene, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while ((GameCanvas.unitState[0] > 1 || GameCanvas.animPlaying[0])
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);                      // until the player stands (a blow may run)
        }
        Thread.sleep(100);
        int k = gs.getKeyCode(action);
        gs.keyPressed(k);
        while (!(GameCanvas.gameState == 1 && GameCanvas.currentScene == scene)
                && System.currentTimeMillis() < end) {
            if (GameCanvas.gameState == 1 && GameCanvas.currentScene == 8) {
                gs.keyReleased(k);
                press(Canvas.FIRE);
                gs.keyPressed(k);
            }
            Thread.sleep(10);
        }
        gs.keyReleased(k);
        return GameCanvas.gameState == 1 && GameCanvas.currentScene == scene;
    }

    /** Puts the player two cells before the exit (x 29) and walks right into scene 6. */
    static boolean walkToExit() throws Exception {
        GameCanvas.unitX[0] = 27 * GameCanvas.cellWidthFixed;
        return walkInto(Canvas.RIGHT, 6, 4000);
    }

    /** The saved record (GameScreen's store) as bytes: [1] highest step, [2] step to continue. */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("bpgame", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    static boolean seen(String states) {
        return trail.toString().indexOf(states) >= 0;
    }
}
