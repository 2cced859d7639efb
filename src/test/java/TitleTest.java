/*
 * Drives one running game through its title menu with the Phone helper. startPhone boots the game
 * once for the whole class. Each test picks a menu item with Phone.choose, steers it with key
 * presses, and waits through Phone.await for the state it expects. All tests share the same
 * GameCanvas, its loop thread and the "rc" record store. So each test ends back at the title menu,
 * with the title track playing and no store left, whatever order JUnit runs them in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title screen's items, each played from the title menu and back to it. */
public class TitleTest {
    static GameCanvas game;

    @BeforeClass
    public static void startPhone() {
        game = Phone.start();
        Phone.await("the title track", () -> Phone.playing(0));
    }

    @Test
    public void helpScrollsAndClosesWithTheRightSoftKey() {
        Phone.choose(2);
        Phone.await("the help text", () -> game.ui.state == GameUi.STATE_TEXT_SCROLL);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Each press moves the selection one line from 0: two DOWNs give 2, and one UP gives 1.
        assertEquals(2, game.ui.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(1, game.ui.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the title menu", () -> Phone.atTitle(game));
    }

    @Test
    public void musicSettingStopsAndRestartsTheMusic() {
        Phone.choose(3);
        Phone.await("the settings", () -> game.ui.state == GameUi.STATE_LIST);
        // LEFT_SOFT toggles the music in the settings list; this visit turns it off, and the
        // second visit turns it on.
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the settings with the music off", () -> !GameCanvas.soundOn && game.ui.state == GameUi.STATE_LIST);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the title menu", () -> Phone.atTitle(game));
        // Leaving the settings with the music off must not restart the title player.
        assertFalse(GameUi.player0.getState() == javax.microedition.media.Player.STARTED);
        Phone.choose(3);
        Phone.await("the settings", () -> game.ui.state == GameUi.STATE_LIST);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the settings with the music on", () -> GameCanvas.soundOn && game.ui.state == GameUi.STATE_LIST);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the title track again and the title menu", () -> Phone.playing(0) && Phone.atTitle(game));
    }

    @Test
    public void continueShowsWhyNoGameWasLoaded() throws Exception {
        Phone.choose(1);
        Phone.await("the empty-save message", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals(" 存档为空.", game.ui.message);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the title menu", () -> Phone.atTitle(game));

        // A three-byte record makes the save non-empty but unreadable, so continue now reports a
        // failed read.
        RecordStore save = RecordStore.openRecordStore("rc", true);
        save.addRecord(new byte[]{1, 2, 3}, 0, 3);
        save.closeRecordStore();
        Phone.choose(1);
        Phone.await("the failed-read message", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals(" 读进度失败!", game.ui.message);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the title menu", () -> Phone.atTitle(game));
        // Deleting the store gives later tests an empty save again.
        RecordStore.deleteRecordStore("rc");
    }

    @Test
    public void startAppReturnsAndAPauseAndResumeKeepTheOneLoop() {
        Phone.await("startApp's return to the emulator", () -> !Phone.midletThread.isAlive());
        Thread loop = GameMIDlet.loop;
        GameMIDlet midlet = (GameMIDlet) Phone.get("midlet");
        // A pause and a new startApp must keep the same loop thread rather than start a second
        // one.
        midlet.pauseApp();
        midlet.startApp();
        assertSame("the loop waiting in the title menu goes on", loop, GameMIDlet.loop);
        Phone.choose(2);
        Phone.await("the help text", () -> game.ui.state == GameUi.STATE_TEXT_SCROLL);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the title menu", () -> Phone.atTitle(game));
        assertTrue(loop.isAlive());
    }

    @Test
    public void hidingThePhoneStopsTheMusicAndShowingItResumes() {
        // hideNotify pauses the game and stops the music, leaving no current track (-1);
        // showNotify must resume track 0.
        game.hideNotify();
        assertTrue(GameMIDlet.paused);
        assertEquals(-1, GameUi.currentTrack);
        game.showNotify();
        Phone.await("the title track after the pause", () -> Phone.playing(0));
    }
}
