import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 游戏圈圈 with no portal session leaves the game, as the menu's code says. */
public class PortalTest extends GameDriver {

    @Test
    public void gameCircleWithoutASessionLeavesTheGame() throws Exception {
        assertFalse(SessionState.hasSave());
        choose(3);
        assertTrue(Game.exitRequested);
        // Waits three game ticks so the loop can act on the exit request and stop before running
        // is checked.
        Thread.sleep(3 * Game.tickMillis);
        assertFalse(Game.running);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Game.midlet));
    }
}
