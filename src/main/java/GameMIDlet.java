import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    static GameCanvas game = null;
    public static boolean running = false;
    public static boolean paused = false;
    static boolean exitRequested = false;

    public GameMIDlet() {
        game = new GameCanvas(this);
        running = true;
    }

    /**
     * Runs the game loop on the calling thread, one tick per pass, until pauseApp, destroyApp or
     * quit clears running.
     */
    public void startApp() {
        running = true;
        Display.getDisplay(this).setCurrent(game);
        while (running) {
            game.tick();
            GameUi.sleepMs(1);
        }
        // Only quit sets exitRequested, so a pause ends the loop without destroying the MIDlet.
        if (exitRequested) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    public void pauseApp() {
        game.ui.stopMusic();
        running = false;
    }

    public void destroyApp(boolean unconditional) {
        running = false;
        game.ui.stopMusic();
    }

    public static void quit() {
        running = false;
        exitRequested = true;
    }
}
