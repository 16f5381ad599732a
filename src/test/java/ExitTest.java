/*
 * Confirms title entry 8, then checks that Game.running is false and the emulator keeps no context
 * for the MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** 退出, confirmed, ends the MIDlet. */
public class ExitTest extends GameDriver {

    @Test
    public void confirmingExitEndsTheMidlet() throws Exception {
        choose(8);
        press(FIRE);
        assertFalse(Game.running);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Game.midlet));
    }
}
