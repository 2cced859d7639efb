import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    @Test
    public void startReachesTheTitleMenuWithItsMusic() {
        GameCanvas game = Phone.start();
        Phone.await("the title track", () -> Phone.playing(0));
        assertEquals(0, game.ui.selectedIndex);
    }
}
