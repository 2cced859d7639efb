import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet under MicroEmulator's Headless in this JVM, startApp's loop on its own
 * thread, and sends keys in through GameCanvas.keyPressed/keyReleased as the emulator does.
 */
class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int STAR = 42;

    static Thread midletThread;

    /** Starts the MIDlet and waits for the title menu. */
    static GameCanvas start() {
        midletThread = new Thread(() -> Headless.main(new String[]{
            "--rms", "memory", "--appclassloader", "system", "GameMIDlet"}));
        midletThread.setDaemon(true);
        midletThread.start();
        await("the title menu", () -> GameMIDlet.game != null && atTitle(GameMIDlet.game));
        return GameMIDlet.game;
    }

    static boolean atTitle(GameCanvas game) {
        return (game.state & 0xf000) == GameCanvas.MODE_TITLE && game.ui.state == GameUi.STATE_IMAGE_LIST;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            GameUi.sleepMs(10);
        }
    }

    /** A key press and release, as the emulator sends them, then a pause for the game's loops. */
    static void press(int key) {
        GameCanvas game = GameMIDlet.game;
        game.keyPressed(key);
        GameUi.sleepMs(80);
        game.keyReleased(key);
        GameUi.sleepMs(80);
    }

    /** Picks item n of the open list (ui menus start at item 0). */
    static void choose(int n) {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    static boolean playing(int track) {
        Player player = track == 0 ? GameUi.player0 : track == 1 ? GameUi.player1
                : track == 2 ? GameUi.player2 : GameUi.longPlayer;
        return GameUi.currentTrack == track && player != null && player.getState() == Player.STARTED;
    }
}
