import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main screen, shown after the splash: sets the game up, runs its loop (GameCanvas.runTurn
 * about 15 times a second), passes the keys on, shows the menus over it and keeps the saved
 * record (GameCanvas.saveState/loadState) in a RecordStore.
 * Menu screens: 12 main menu, 13 level choice, 14 high scores, 15 pause, 17 name entry.
 */
public final class GameScreen extends Canvas implements Runnable {

    /** -1 stops the loop (BPGameMIDlet.destroyApp); 0 runs it. */
    public static int state;
    /** 0: menus, no game runs; otherwise a game runs (with screen 15 it is paused). */
    public static int mode;
    /** The menu screen shown while mode is 0, or 15 over a paused game. */
    public static int screen = 12;
    /** The highlighted item of each screen. */
    public static int[] screenSelection = new int[18];
    /** Name entry (screen 17, inputMode 6): the name, the cursor in it, the name offered. */
    public static StringBuffer nameBuffer = new StringBuffer();
    public static StringBuffer defaultName = new StringBuffer("GERALT");
    public static int nameCursor;
    public static int inputMode;
    /** Menu images; imageIndex[3] is the icon beside the text boxes. */
    public static Image[] images;
    public static int[] imageIndex = {0, 0, 0, 0};
    /** The dots after the loading text (state 9); GameCanvas adds and clears them. */
    public static StringBuffer loadingDots = new StringBuffer();
    /** Open "http://" + exitLinks[exitLinkIndex] on exit; set only when the app property names it. */
    public static boolean hasExitLink;
    public static String[] exitLinks;
    public static int exitLinkIndex;

    private static final String STORE = "bpgame";
    private static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String[] MAIN = {"New story", "Continue", "Choose level", "Arena",
            "High scores", "Hints: ", "Exit"};
    private static BPGameMIDlet app;
    /** True from the end of set-up until releaseResources: only then is there a record to save. */
    private static boolean ready;
    /** A game key released before the game had a turn to see its press. */
    private static int released;

    public GameScreen(BPGameMIDlet midlet) {
        app = midlet;
        setFullScreenMode(true);
        new GameCanvas(midlet);
        // Placeholder menu image: a plain 16 x 16 box.
        Image icon = Image.createImage(16, 16);
        Graphics g = icon.getGraphics();
        g.setColor(0x404040);
        g.fillRect(0, 0, 16, 16);
        g.setColor(0x909090);
        g.drawRect(0, 0, 15, 15);
        images = new Image[] {icon};
        // The texts: TextRenderer reads them itself on first use.
        for (int i = 0; i <= 6; i++) {
            GameCanvas.initStartupPart(i);
        }
        GameCanvas.createGradientImages();
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            if (rs.getNumRecords() > 0) {
                GameCanvas.loadState(new DataInputStream(
                        new ByteArrayInputStream(rs.getRecord(1))));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // no saved record yet: the defaults stand
        }
        String link = midlet.getAppProperty("Exit-Link");
        hasExitLink = link != null && link.length() > 0;
        exitLinks = new String[] {link};
        exitLinkIndex = 0;
        ready = true;
        // The splash's integrity checks: a failed one leaves the game stopped.
        if (GameCanvas.checkTamper4() || GameCanvas.checkTamper10() || GameCanvas.checkTamper18()) {
            state = -1;
        }
        new Thread(this).start();
    }

    public void run() {
        while (state != -1) {
            long t = GameCanvas.getTimeMillis();
            if (mode != 0 && screen != 15 && ready) {
                int r = released;
                GameCanvas.runTurn();
                // A key let go before this turn is let go now, after the game has seen it.
                if (r != 0 && r == released) {
                    released = 0;
                    if (GameCanvas.pendingKey == r) {
                        GameCanvas.setReleasedKey(r);
                    }
                }
            }
            repaint();
            serviceRepaints();
            long wait = 64 - (GameCanvas.getTimeMillis() - t);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (!ready) {
            return;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (mode != 0 && screen != 15) {
            GameCanvas.drawFrame(g);
            return;
        }
        // The menus' backdrop: the gradient strips GameCanvas.createGradientImages made.
        GameCanvas.drawBackground(g);
        int w = GameCanvas.screenWidth;
        if (screen == 14) {
            text(g, "High scores", 10, -1);
            for (int i = 0; i < GameCanvas.entryCount; i++) {
                int y = 40 + i * 20;
                TextRenderer.drawText((i + 1) + ". " + GameCanvas.nameBuffers[i], 10, y, w - 20,
                        20, g, 0, 2, 1, -1);
                TextRenderer.drawText("" + GameCanvas.topScores[i], 10, y, w - 20, 20, g,
                        Graphics.RIGHT, 2, 1, -1);
            }
        } else if (screen == 17) {
            String s = nameBuffer.toString();
            text(g, "New high score", 30, -1);
            text(g, "" + GameCanvas.topScores[GameCanvas.newScoreSlot], 55, -1);
            text(g, nameCursor < s.length() ? s.substring(0, nameCursor) + "["
                    + s.charAt(nameCursor) + "]" + s.substring(nameCursor + 1) : s + "_", 90,
                    0xFFD040);
            text(g, "Up/Down letter, Left/Right move", 130, 0x909090);
            text(g, "left soft key: delete, Fire: OK", 150, 0x909090);
        } else {
            String[] it = items();
            int sel = Math.min(screenSelection[screen], it.length - 1);
            // Centred; a list taller than the screen moves so that the selected entry shows.
            int y = Math.min(Math.max((GameCanvas.screenHeight - it.length * 20) / 2, -sel * 20),
                    GameCanvas.screenHeight - 20 - sel * 20);
            for (int i = 0; i < it.length; i++) {
                text(g, it[i], y + i * 20, i == sel ? 0xFFD040 : -1);
            }
        }
    }

    /** One line of text, centred across the screen. */
    private static void text(Graphics g, String s, int y, int color) {
        TextRenderer.drawText(s, 0, y, GameCanvas.screenWidth, 20, g, Graphics.HCENTER, 2, 1,
                color);
    }

    /** The items of the current list screen (12, 13 or 15). */
    private static String[] items() {
        if (screen == 15) {
            return new String[] {"Resume", "Quit to menu"};
        }
        if (screen == 13) {
            String[] r = new String[Math.min(GameCanvas.highestStep, 11) + 1];
            for (int i = 0; i < r.length; i++) {
                r[i] = "Level " + (i + 1);
            }
            return r;
        }
        int[] ids = mainItems();
        String[] r = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            r[i] = MAIN[ids[i]] + (ids[i] == 5 ? (GameCanvas.hintsOn ? "on" : "off") : "");
        }
        return r;
    }

    /** The main menu's entries (indexes into MAIN): Continue needs a saved story step, Choose
     *  level a level reached. */
    private static int[] mainItems() {
        boolean saved = GameCanvas.savedStep >= 0 && GameCanvas.savedStep < 12;
        int[] r = new int[MAIN.length - (saved ? 0 : 1) - (GameCanvas.highestStep >= 0 ? 0 : 1)];
        int n = 0;
        for (int i = 0; i < MAIN.length; i++) {
            if ((i != 1 || saved) && (i != 2 || GameCanvas.highestStep >= 0)) {
                r[n++] = i;
            }
        }
        return r;
    }

    protected void keyPressed(int key) {
        // No keys until the splash is done.
        if (GameCanvas.currentDisplayable() == null) {
            return;
        }
        int code = code(key);
        if (mode != 0 && screen != 15) {
            released = 0;
            GameCanvas.setPendingKey(code);
        } else if (screen == 17) {
            nameKey(code, key);
        } else {
            menuKey(code);
        }
    }

    protected void keyReleased(int key) {
        if (mode != 0 && GameCanvas.pendingKey == code(key)) {
            released = code(key);
        }
    }

    protected void hideNotify() {
        openPauseMenu();
    }

    /** Key codes as the game reads them: soft keys 304/305, game actions 299-303, others raw. */
    private int code(int key) {
        if (key == -6) {
            return 304;
        }
        if (key == -7) {
            return 305;
        }
        int a = 0;
        try {
            a = getGameAction(key);
        } catch (Exception e) {
        }
        return a == UP ? 300 : a == DOWN ? 301 : a == LEFT ? 302 : a == RIGHT ? 303
                : a == FIRE ? 299 : key;
    }

    private static void menuKey(int code) {
        int s = screen;
        if (s == 14) {
            if (code == 299 || code == 304 || code == 305) {
                screen = 12;
            }
            return;
        }
        int n = items().length;
        int sel = Math.min(screenSelection[s], n - 1);
        if (code == 300) {
            screenSelection[s] = (sel + n - 1) % n;
        } else if (code == 301) {
            screenSelection[s] = (sel + 1) % n;
        } else if (code == 305) {
            screen = s == 15 ? 0 : 12;
        } else if (code == 299 || code == 304) {
            choose(s, sel);
        }
    }

    private static void choose(int s, int sel) {
        if (s == 15) {
            if (sel == 0) {
                screen = 0;
            } else {
                GameCanvas.setGameState(-1);
                mode = 0;
                screen = 12;
            }
        } else if (s == 13) {
            GameCanvas.arenaMode = false;
            GameCanvas.startAtStep(sel, false);
            play();
        } else {
            int id = mainItems()[sel];
            if (id == 0) {
                GameCanvas.arenaMode = false;
                GameCanvas.startNewRun();
                play();
            } else if (id == 1) {
                GameCanvas.arenaMode = false;
                GameCanvas.startAtStep(GameCanvas.savedStep, true);
                play();
            } else if (id == 2) {
                screen = 13;
                screenSelection[13] = 0;
            } else if (id == 3) {
                GameCanvas.startArena();
                play();
            } else if (id == 4) {
                screen = 14;
            } else if (id == 5) {
                GameCanvas.hintsOn = !GameCanvas.hintsOn;
                saveProgress();
            } else {
                app.destroyApp(true);
                app.notifyDestroyed();
            }
        }
    }

    private static void play() {
        GameCanvas.setReleasedKey(0);
        released = 0;
        screen = 0;
        mode = 1;
    }

    /** Name entry: Up/Down change the letter at the cursor, Left/Right move it, the left soft
     *  key deletes before it, letters typed are inserted, Fire enters the name. */
    private static void nameKey(int code, int key) {
        StringBuffer b = nameBuffer;
        int n = b.length();
        if (code == 299) {
            String name = b.toString().trim();
            if (name.length() == 0) {
                name = defaultName.toString();
            }
            GameCanvas.nameBuffers[GameCanvas.newScoreSlot] = new StringBuffer(name);
            defaultName = new StringBuffer(name);
            inputMode = 0;
            saveProgress();
            screen = 14;
        } else if (code == 302 && nameCursor > 0) {
            nameCursor--;
        } else if (code == 303 && nameCursor < n) {
            nameCursor++;
        } else if (code == 304 && nameCursor > 0) {
            b.deleteCharAt(--nameCursor);
        } else if ((code == 300 || code == 301) && (nameCursor < n || n < 8)) {
            if (nameCursor == n) {
                b.append(' ');
            }
            int i = CHARS.indexOf(b.charAt(nameCursor)) + (code == 300 ? 1 : CHARS.length() - 1);
            b.setCharAt(nameCursor, CHARS.charAt(i % CHARS.length()));
        } else if (n < 8 && (key >= 'A' && key <= 'Z' || key >= 'a' && key <= 'z')) {
            b.insert(nameCursor++, Character.toUpperCase((char) key));
        }
    }

    /** Key 305 in a game, and hiding the screen: the pause menu. */
    public static void openPauseMenu() {
        if (mode != 0 && screen != 15) {
            screen = 15;
            screenSelection[15] = 0;
        }
    }

    /** After a run (GameCanvas.recordScore, with mode 0): the menus run again. */
    public static void changeState(int s) {
        state = s;
    }

    /** Called at each level start with the chapter; the original started the chapter's music
     *  here (track, loop). No sound exists, so it does nothing. */
    public static void showStageScreen(int chapter, boolean loop) {
    }

    /** No sound exists; kept for BPGameMIDlet.destroyApp. */
    public static void stopMusic() {
    }

    /** The level-load screen (state 9) behind its text: a bar of step out of steps. */
    public static void drawLoadingBar(Graphics g, int step, int steps) {
        int w = GameCanvas.screenWidth * 3 / 4;
        int x = (GameCanvas.screenWidth - w) / 2;
        int y = GameCanvas.screenHeight / 3;
        g.setColor(0x909090);
        g.drawRect(x, y, w, 6);
        if (steps > 0) {
            g.fillRect(x, y, w * Math.min(step, steps) / steps, 6);
        }
    }

    /** Writes the saved record (GameCanvas.saveState) as record 1 of the store. */
    public static void saveProgress() {
        if (!ready) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GameCanvas.saveState(new DataOutputStream(out));
            byte[] b = out.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // the record stays as it was
        }
    }

    /** The story has ended: save it. */
    public static void saveStoryEnd() {
        saveProgress();
    }

    /** Exit, after saving: frees everything the game holds (GameCanvas.releaseAllData). */
    public static void releaseResources() {
        ready = false;
        GameCanvas.releaseAllData();
    }
}
