import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The phone for the tests: MicroEmulator's headless device (no window, records in memory),
 *  running the real BPGameMIDlet. It starts once per JVM: the MIDlet's state is static. */
public final class Phone {

    private static MIDlet midlet;

    /** Starts BPGameMIDlet on first call (startApp, as the player's phone does); returns it. */
    public static synchronized MIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "BPGameMIDlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The screen the MIDlet shows now. */
    public static Displayable current() {
        return Display.getDisplay(start()).getCurrent();
    }

    /** Waits up to ms milliseconds for the shown screen to be of class c; returns it or null. */
    public static Displayable waitFor(Class c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.isInstance(current()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return c.isInstance(current()) ? current() : null;
    }

    /** A key pressed and let go on the screen, as the phone passes it on. */
    public static void key(GameScreen s, int code) {
        s.keyPressed(code);
        s.keyReleased(code);
    }
}
