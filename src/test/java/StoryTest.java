/*
 * Plays the opening story as one run in name order, each test going on from where the one before
 * left the shared game: the elder's event on map 0, the exit to the village, a paged text and the
 * chief's scripted battle. Checks on single animation frames hook the emulator's repaint listener,
 * which the comments below describe. Everything else is polled through Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayComponent;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.impl.DeviceImpl;

/** The story from a new game to the chief, played in order as a player reaches each part (PackTest goes on). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    static GameCanvas game;

    @Test
    public void a_theEldersEventWalksHimUpAndTakesItsCounterBranches() {
        game = Phone.newGame();
        // The emulator calls this after each tick's paint, while the game loop waits for it, so
        // every tick's frame is seen.
        boolean[] bowed = new boolean[1];
        // bowed is only ever OR-ed, so once a frame of animation 2 past frame 0 is seen it stays
        // true.
        DisplayRepaintListener watch = image -> {
            SpriteAnimation elder = Phone.units()[1][0];
            bowed[0] |= elder != null && elder.animation == 2 && elder.frameNo > 0;
        };
        DisplayComponent display = DeviceImpl.getEmulatorContext().getDisplayComponent();
        display.addDisplayRepaintListener(watch);
        Phone.hold(Phone.RIGHT, "the elder's dialog", () -> game.ui.state == GameUi.STATE_MESSAGE);
        // Removed before the later looping bow (mode 1), so bowed holds only what came before he talked.
        display.removeDisplayRepaintListener(watch);
        // The hero stopped at {c(3), 23}, and the elder walked into the column beside him, c(4).
        assertArrayEquals(new int[]{Phone.c(3), 23}, Phone.hero().origin);
        assertTrue(game.ui.message.startsWith("长老"));
        assertArrayEquals("the elder walked up", new int[]{Phone.c(4), 23}, Phone.units()[1][0].origin);
        Phone.readDialogsUntil("free play", Phone::freePlay);
        // Gold going from 100 to 150 with no item 6 added shows that only one branch of his event
        // ran.
        assertEquals("only the 50 gold branch ran", 150, Phone.gold());
        assertEquals(0, Phone.inBag(6));
        assertEquals("the elder is gone", 0, ((int[]) Phone.get("unitCounts"))[1]);
        // With the elder gone no unit uses sheet 3, so its image slot was cleared; test b sees the
        // village load it again.
        assertNull("no one left uses his sheet", ((Image[]) Phone.get("unitImages"))[3]);
        assertTrue("the exits are open", (boolean) Phone.get("exitsOpen"));
        assertTrue("the elder's bow showed a frame past 0 before he talked", bowed[0]);
    }

    @Test
    public void b_theEastExitLoadsTheVillageAndPlacesTheHeroBesideTheArrival() {
        // ready turns true once map 1 has loaded; the hero is then placed at column c(1).
        Phone.hold(Phone.DOWN, "map 1", () -> game.chapter == 1 && (boolean) Phone.get("ready"));
        Phone.await("the hero placed", () -> Phone.hero().origin[0] == Phone.c(1));
        assertArrayEquals(new int[]{Phone.c(1), 23}, Phone.hero().origin);
        assertNotNull("the villagers load the freed sheet again", ((Image[]) Phone.get("unitImages"))[3]);
    }

    @Test
    public void c_theTravellersTextIsPaged() {
        Phone.walkUntilStopped(Phone.LEFT);
        Phone.press(Phone.STAR);
        Phone.await("the traveller's text", () -> game.ui.state == GameUi.STATE_MESSAGE);
        String text = game.ui.message;
        // charsShown below the text length shows the message is split. Each press is awaited until
        // the text changes or the message closes, and at least two pages must appear.
        assertTrue(game.ui.charsShown < text.length());
        int pages = 0;
        while (game.ui.state == GameUi.STATE_MESSAGE) {
            pages++;
            String page = game.ui.message;
            Phone.press(Phone.LEFT_SOFT);
            Phone.await("the next page", () -> game.ui.state != GameUi.STATE_MESSAGE || !page.equals(game.ui.message));
        }
        assertTrue(pages >= 2);
    }

    @Test
    public void d_theChiefCallsAScriptedBattleAndGivesTheStoredStatsBack() {
        Phone.walkUntilStopped(Phone.RIGHT);
        Phone.hold(Phone.DOWN, "the chief's plea", () -> game.ui.state == GameUi.STATE_MESSAGE);
        Phone.readDialogsUntil("the scripted battle", () -> Phone.mode() == Phone.MODE_BATTLE);
        assertEquals(2, ((int[]) Phone.get("unitCounts"))[1]);
        // Cloned so that later writes to the slot stats cannot change the expected values. After
        // the victory the hero's EXP must equal the stored value.
        int[] before = ((int[][]) Phone.get("slotStats"))[0].clone();
        Phone.fight();
        Phone.readDialogsUntil("free play", Phone::freePlay);
        assertEquals("the chief's amulet", 1, Phone.inBag(5));
        assertEquals("the stats stored before the battle are back", before[SpriteAnimation.SLOT_EXP],
                Phone.hero().state[SpriteAnimation.SLOT_EXP]);
    }
}
