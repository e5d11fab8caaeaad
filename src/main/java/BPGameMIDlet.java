/*
 * Connects the MIDlet lifecycle to the static GameScreen state. On first start it enables a
 * GameCanvas, pause opens the pause menu, and destroy saves progress, stops music, may open an
 * exit link, then releases resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BPGameMIDlet  extends MIDlet
{


    public Display gameDisplay;
    public GameScreen gameScreen;
    public static int startCount = 0;

    public BPGameMIDlet(){}

    
    public void initialize() {
        createScreen();
    }
    public void createScreen() {
        this.gameScreen = null;
        this.gameDisplay = Display.getDisplay(this);
        // The screen gets this MIDlet, and setCurrent then shows it on the display.
        this.gameScreen = new GameScreen(this);
        this.gameDisplay.setCurrent(this.gameScreen);
       
    }
    public final void startApp() {
        // startCount is static and only incremented here, so the canvas thread starts on the first
        // startApp call only; later calls, after a pause, resume instead.
        if (startCount == 0) {
            new GameCanvas(this, 0).enable();
            startCount ++;
        } else {
           this.resumeGame();
        }
    }
    public void resume() {
        this.resumeGame();

    }
    public void resumeGame() {
       
    }

     public final void pauseApp() {
        GameScreen.openPauseMenu();
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.state = -1;
        GameScreen.saveProgress();
        GameScreen.stopMusic();
        if (GameScreen.hasExitLink) {
            try {
                String exitUrl = "http://" + GameScreen.exitLinks[GameScreen.exitLinkIndex];
                platformRequest(exitUrl);
            } catch (Exception e) {
            }
        }
        GameScreen.releaseResources();

    }
}
