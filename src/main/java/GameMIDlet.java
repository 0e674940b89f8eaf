/*
 * Creating the MIDlet builds the GameCanvas and makes it the current display. startApp starts the
 * game only while the canvas is not running, so a resume after a pause does not start it twice,
 * and destroyApp calls destroyGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {

    GameCanvas gameScreen = new GameCanvas(this);

    public GameMIDlet() {
        Display.getDisplay(this).setCurrent(gameScreen);

    }

    protected void destroyApp(boolean unconditional) throws
            MIDletStateChangeException {
        if (gameScreen != null) {
            gameScreen.destroyGame();
        }

    }

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
        if (gameScreen != null) {
            if (!gameScreen.running) {
                gameScreen.startGame();
            }
        }

    }

}
