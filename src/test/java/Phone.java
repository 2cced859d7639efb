/*
 * Runs the game inside the test JVM and plays it through the canvas key handlers. start launches
 * the emulator on a daemon thread and waits for the title. The other helpers poll game state with
 * GameUi.sleepMs between checks and, after a timeout, fail with a dump of the current state. Reads
 * go through reflection on GameMIDlet.game, so a renamed field fails at run time. Since
 * GameMIDlet.game is static, one game serves the whole JVM, and newGame goes back to the title
 * from wherever the last test stopped.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet under MicroEmulator's Headless in this JVM (Headless on a thread of its
 * own, the game loop on the thread that startApp starts), and sends keys in through
 * GameCanvas.keyPressed/keyReleased as the emulator does.
 */
class Phone {
    /**
     * Key codes as the game receives them: negative values for the soft and arrow keys, and the
     * character code of '*' for STAR.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int STAR = 42;

    /**
     * Kept so that await can dump this thread's stack while the game loop's thread is not yet
     * known.
     */
    static Thread midletThread;

    /** Starts the MIDlet and waits for the title menu. */
    static GameCanvas start() {
        // The memory record store starts empty in each JVM, and the system class loader puts the
        // game's classes in the same loader as the tests, so both see the same static fields.
        midletThread = new Thread(() -> Headless.main(new String[]{
            "--rms", "memory", "--appclassloader", "system", "GameMIDlet"}));
        // A daemon thread, so the JVM can exit after the tests even though the emulator keeps
        // running.
        midletThread.setDaemon(true);
        midletThread.start();
        await("the title menu", () -> GameMIDlet.game != null && atTitle(GameMIDlet.game));
        return GameMIDlet.game;
    }

    static String where() {
        GameCanvas game = GameMIDlet.game;
        // Suffix for timeout messages giving the state, ui state, message, phase, selected item
        // and frame; it is empty before the game exists.
        return game == null ? "" : String.format(" (state %x, ui state %d %s, phase %s, selected %s, frame %d)",
                game.state, game.ui.state, game.ui.message, get("phase"), get("selected"), GameCanvas.frameCount);
    }

    static boolean atTitle(GameCanvas game) {
        return (game.state & 0xf000) == GameCanvas.MODE_TITLE && game.ui.state == GameUi.STATE_IMAGE_LIST;
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls every 10 ms for up to 20 s. On timeout the stack of the game loop's thread, or of
        // the emulator's if the loop is unknown, shows where the game was stuck.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder stack = new StringBuilder();
                for (StackTraceElement e : (GameMIDlet.loop != null ? GameMIDlet.loop : midletThread).getStackTrace()) {
                    stack.append("\n  at ").append(e);
                }
                throw new AssertionError("timed out waiting for " + what + where() + stack);
            }
            GameUi.sleepMs(10);
        }
    }

    /** A key press and release, as the emulator sends them, then a pause for the game's loops. */
    static void press(int key) {
        GameCanvas game = GameMIDlet.game;
        // 40 ms down and 80 ms after the release give the game loop time to see both events.
        game.keyPressed(key);
        GameUi.sleepMs(40);
        game.keyReleased(key);
        GameUi.sleepMs(80);
    }

    /** Holds a key until the condition holds (walking: one step a tick while it is down). */
    static void hold(int key, String what, BooleanSupplier until) {
        GameMIDlet.game.keyPressed(key);
        try {
            await(what, until);
        } finally {
            GameMIDlet.game.keyReleased(key);
        }
        GameUi.sleepMs(50);
    }

    /** Holds a key until the hero has stood still for half a second; returns its cell. */
    static int[] walkUntilStopped(int key) {
        GameMIDlet.game.keyPressed(key);
        // Cloned because origin is the live array the game updates; comparing against it directly
        // would never see a change.
        int[] last = hero().origin.clone();
        long still = System.currentTimeMillis();
        // Half a second without a change of cell counts as stopped, and each move restarts that
        // clock.
        while (System.currentTimeMillis() - still < 500) {
            GameUi.sleepMs(20);
            int[] now = hero().origin;
            if (now[0] != last[0] || now[1] != last[1]) {
                last = now.clone();
                still = System.currentTimeMillis();
            }
        }
        GameMIDlet.game.keyReleased(key);
        GameUi.sleepMs(50);
        return hero().origin.clone();
    }

    /** Closes dialogs (as a player reads them) until the condition holds. */
    static void readDialogsUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + where());
            }
            // A press with no pause, then 30 ms before the next check, gives the game time to show
            // the next message before another key goes in.
            if (GameMIDlet.game.ui.state == GameUi.STATE_MESSAGE) {
                GameMIDlet.game.keyPressed(LEFT_SOFT);
                GameMIDlet.game.keyReleased(LEFT_SOFT);
            }
            GameUi.sleepMs(30);
        }
    }

    /** On the map with the player in control, and the loop ticking again (not inside a step). */
    static boolean freePlay() {
        GameCanvas game = GameMIDlet.game;
        // On the map, in the cursor phase and with no UI open.
        BooleanSupplier onMap = () -> (game.state & 0xf000) == MODE_MAP && (int) get("phase") == PH_CURSOR
                && game.ui.state == 0;
        int frame = GameCanvas.frameCount;
        // Also waits, for about a second at most, until two more frames pass while still on the
        // map. So a true result means the loop is ticking: with frameCount at 100 on entry, it
        // returns true only once it reaches 102.
        for (int i = 0; i < 100 && onMap.getAsBoolean() && GameCanvas.frameCount < frame + 2; i++) {
            GameUi.sleepMs(10);
        }
        return onMap.getAsBoolean() && GameCanvas.frameCount >= frame + 2;
    }

    /**
     * Mode values sit in bits 12 to 15 of game.state; PH_CURSOR is the phase value freePlay
     * requires.
     */
    static final int MODE_MAP = 0x1000;
    static final int MODE_BATTLE = 0x2000;
    static final int PH_CURSOR = 3;

    /** From the title (starting the phone first if needed): a new game, its opening read. */
    static GameCanvas newGame() {
        if (GameMIDlet.game == null) {
            start();
        } else if (!atTitle(GameMIDlet.game)) {
            readDialogsUntil("free play", Phone::freePlay);
            hold(RIGHT_SOFT, "the quit confirmation", () -> GameMIDlet.game.ui.state == GameUi.STATE_LIST);
            choose(1);
            await("the title menu", () -> atTitle(GameMIDlet.game));
        }
        // Title entry 0 starts the new game, whose opening dialogs are read through to free play.
        choose(0);
        readDialogsUntil("free play on map 0", Phone::freePlay);
        return GameMIDlet.game;
    }

    /** Column c of map cell (a, r) on the 12-column maps: 288 + a. */
    static int c(int a) {
        return 288 + a;
    }

    static Object get(String name) {
        try {
            // getDeclaredField finds only fields declared in GameCanvas itself; any reflection
            // failure becomes an AssertionError.
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameMIDlet.game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static SpriteAnimation[][] units() {
        return (SpriteAnimation[][]) get("units");
    }

    static SpriteAnimation hero() {
        // Unit group 0 holds the heroes, and entry 0 is the one the player moves.
        return units()[0][0];
    }

    static int gold() {
        return (int) get("gold");
    }

    /** How many of the item the bag holds. */
    static int inBag(int item) {
        byte[][] inventory = (byte[][]) get("inventory");
        // Each bag entry is {item id, count}, and only the first inventoryCount entries are
        // scanned. The count is a byte, so it is returned as a value up to 127.
        for (int i = 0; i < (int) get("inventoryCount"); i++) {
            if (inventory[i][0] == item) {
                return inventory[i][1];
            }
        }
        return 0;
    }

    /** Picks item n of the open list (ui menus start at item 0). */
    static void choose(int n) {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    static boolean playing(int track) {
        // Tracks 0 to 2 have their own players and any other number uses longPlayer; a track
        // counts as playing only while it is current and its player is STARTED.
        Player player = track == 0 ? GameUi.player0 : track == 1 ? GameUi.player1
                : track == 2 ? GameUi.player2 : GameUi.longPlayer;
        return GameUi.currentTrack == track && player != null && player.getState() == Player.STARTED;
    }

    static int mode() {
        return GameMIDlet.game.state & 0xf000;
    }

    /** Plays a battle to its end as a player would: attack the first enemy, read each message. */
    static void fight() {
        fight(() -> { });
    }

    /** fight, with a check at each start of the party's turn (after the enemies have acted). */
    static void fight(Runnable atPartysTurn) {
        GameCanvas game = GameMIDlet.game;
        long end = System.currentTimeMillis() + 60000;
        // Runs until the mode leaves battle, failing after 60 s. Messages are closed at once. When
        // no action is underway and the low byte is 0 or 1, the command or target step, the soft
        // key attacks the first enemy.
        while (mode() == MODE_BATTLE) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the battle did not end");
            }
            if (game.ui.state == GameUi.STATE_MESSAGE) {
                game.keyPressed(LEFT_SOFT);
                game.keyReleased(LEFT_SOFT);
            } else if ((game.state & 0xf00) == 0 && (game.state & 0xff) <= 1) {
                // Runs only at byte 0, so it fires at the command step and not again at the target
                // step of the same turn.
                if ((game.state & 0xff) == 0) {
                    atPartysTurn.run();
                }
                press(LEFT_SOFT);
            }
            GameUi.sleepMs(30);
        }
    }

    /** A new game played past the elder and into the village, to the chief's scripted battle. */
    static GameCanvas playToTheChiefsBattle() {
        GameCanvas game = newGame();
        // Walks right to the elder and reads his event, goes down to map 1 and waits until it is
        // ready, then down to the chief, whose messages start the battle.
        hold(RIGHT, "the elder", () -> game.ui.state == GameUi.STATE_MESSAGE);
        readDialogsUntil("free play", Phone::freePlay);
        hold(DOWN, "map 1", () -> game.chapter == 1 && (boolean) get("ready"));
        hold(DOWN, "the chief", () -> game.ui.state == GameUi.STATE_MESSAGE);
        readDialogsUntil("the scripted battle", () -> mode() == MODE_BATTLE);
        await("the battle track", () -> playing(1));
        return game;
    }
}
