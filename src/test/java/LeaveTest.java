/*
 * Starts the phone and picks title entry 4; the game loop must stop with an exit requested, and
 * over the next 300 ms the frame counter may advance by at most one tick.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeaveTest {
    @Test
    public void leaveEndsTheMidlet() {
        Phone.start();
        Phone.choose(4);
        Phone.await("the game loop's end", () -> !GameMIDlet.running);
        assertTrue(GameMIDlet.exitRequested);
        int frames = GameCanvas.frameCount;
        GameUi.sleepMs(300);
        assertFalse("the loop still ticks", GameCanvas.frameCount > frames + 1);
    }
}
