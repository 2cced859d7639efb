import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    static GameCanvas game = null;
    public static boolean running = false;
    public static boolean paused = false;
    static boolean exitRequested = false;
    static Thread loop = null;

    public GameMIDlet() {
        game = new GameCanvas(this);
        running = true;
    }

    /**
     * Starts the game loop on a thread of its own, one tick per pass, until pauseApp, destroyApp or
     * quit clears running; startApp returns to the system at once. A loop still inside a tick (a
     * menu or dialog waits in one) when the MIDlet resumes goes on, so no second loop starts.
     */
    public void startApp() {
        running = true;
        Display.getDisplay(this).setCurrent(game);
        if (loop != null && loop.isAlive()) {
            return;
        }
        loop = new Thread() {
            public void run() {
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
        };
        loop.start();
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
