/*
 * Drives the assist shop, opened with the star key from a fresh stage-0 battle. It checks that
 * purchases only answer with the unpaid toast, leaving pets, gold and the purchase record alone,
 * and that a gift pack grants its stones once its condition is set. State is read from static
 * Game, Achievements and GameMenuScreen fields, directly or by reflection through GameDriver.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The game assist shop: purchases answer unpaid, gift packs come when their condition holds. */
public class AssistTest extends GameDriver {

    /**
     * Character codes passed to press() as key codes, beside GameDriver's negative codes for the
     * arrows and soft keys.
     */
    static final int STAR = '*', POUND = '#';

    @Before
    public void field() throws Exception {
        startBattle(0);
    }

    /**
     * Counts the hero's items of type 1 with the given index, using a freshly created Equipment as
     * the key.
     */
    static int count(int index) {
        return Game.players[0].countItem(Equipment.create((short) 1, (short) index));
    }

    @Test
    public void aPurchaseAnswersUnpaidAndChangesNothing() throws Exception {
        int owned = Game.players[0].petQueue.size();
        int gold = Game.players[0].gold;
        press(STAR);
        assertEquals(28, getInt(GameMenuScreen.class, "frameId"));
        assertNotNull(Game.selectImage);
        press(FIRE);
        assertEquals("未付费", Game.toastText);
        assertEquals(17, Game.shownScene);
        assertFalse(Achievements.isPurchased((byte) 6));
        assertEquals(owned, Game.players[0].petQueue.size());
        assertEquals(gold, Game.players[0].gold);
        // Cleared so the next assertion can only pass on a toast produced by the second purchase.
        Game.toastText = null;
        for (int i = 0; i < 4; ++i) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("未付费", Game.toastText);
        press(BACK);
        assertEquals(4, Game.shownScene);
        press(POUND);
        assertEquals(50, getInt(GameMenuScreen.class, "frameId"));
        press(FIRE);
        assertEquals(owned, Game.players[0].petQueue.size());
        press(BACK);
        assertEquals(4, Game.shownScene);
    }

    @Test
    public void giftPackOneGrantsItsStonesOnceAfterPointsAreSpent() throws Exception {
        synchronized (Game.class) {
            // Pack 0 marked claimed and 10 points set under the lock; five downs then select the
            // pack whose giftState must read 1.
            Achievements.giftClaimed[0] = true;
            Achievements.totalPoints = 10;
        }
        press(STAR);
        for (int i = 0; i < 5; ++i) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(1, getInt(GameMenuScreen.class, "giftState"));
        press(FIRE);
        assertEquals("领取礼包成功!", Game.toastText);
        assertEquals(10, count(26));
        assertEquals(10, count(27));
        assertEquals(5, count(28));
        assertTrue(Achievements.giftClaimed[1]);
        for (int i = 0; i < 5; ++i) {
            press(DOWN);
        }
        // Claiming the same pack again must add nothing: index 26 stays at 10.
        press(FIRE);
        press(FIRE);
        assertEquals(10, count(26));
        press(BACK);
        press(BACK);
        assertEquals(4, Game.shownScene);
        synchronized (Game.class) {
            // Clearing the flag in memory and then loading the public record shows the claim was
            // saved.
            Achievements.giftClaimed[1] = false;
            SaveManager.loadPublic();
        }
        assertTrue(Achievements.giftClaimed[1]);
    }
}
