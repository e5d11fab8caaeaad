import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BPGameMIDlet  extends MIDlet
{


    public Display gameDisplay;
    public GameScreen gameScreen;
    public static int gameState = 0;

    public BPGameMIDlet(){}

    
    public void initialize() {
        createScreen();
    }
    public void createScreen() {
        this.gameScreen = null;
        this.gameDisplay = Display.getDisplay(this);
        this.gameScreen = new GameScreen(this);
        this.gameDisplay.setCurrent(this.gameScreen);
       
    }
    public final void startApp() {
        // gameState is static and only incremented here, so the canvas thread starts on the first
        // startApp call only; later calls, after a pause, resume instead.
        if (gameState == 0) {
            new GameCanvas(this, 0).enable();
            gameState ++;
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
        GameScreen.handleMenuKey();
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.state = -1;
        GameScreen.saveProgress();
        GameScreen.stopMusic();
        if (GameScreen.animSpeed) {
            // A failing platform request is swallowed so releaseResources still runs during
            // shutdown.
            try {
                String fileName = "http://" + GameScreen.unitHealth[GameScreen.musicIds];
                platformRequest(fileName);
            } catch (Exception e) {
            }
        }
        GameScreen.releaseResources();

    }
}
