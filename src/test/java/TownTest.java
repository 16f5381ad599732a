/*
 * Before each test, toTown puts the game in town with play stopped. openChest moves the hero onto
 * a chest actor and presses FIRE. It checks that the reward frame opens for that chest, waits for
 * the reward to be ready, and presses FIRE again to take it. The chest test checks a one-time gain
 * of 200 gold and 2 of item (1, 1), and that a second chest adds no potions. The shop test checks
 * that the shopkeeper's page opens and that BACK returns to town.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The town: its chests give their treasure once, its folk open their pages. */
public class TownTest extends GameDriver {

    @Before
    public void town() throws Exception {
        toTown();
        assertTrue(Game.inTown);
        assertEquals(false, Game.isPlaying);
    }

    /** Walks to chest i, opens it and takes its treasure. */
    static void openChest(int i) throws Exception {
        final PlayerActor hero = Game.players[0];
        int chest = hero.chestSlots[i];
        synchronized (Game.class) {
            // The chest actor's attributes 8 and 9 become the hero's position, which puts the
            // chest within reach of FIRE.
            hero.setPosition(Game.actors[chest].attributes[8], Game.actors[chest].attributes[9]);
        }
        press(FIRE);
        assertEquals(25, getInt(GameMenuScreen.class, "frameId"));
        // treasureId is one-based, so chest 0 reports 1.
        assertEquals(i + 1, GameMenuScreen.treasureId);
        assertTrue(waitFor(3, () -> {
            try {
                return getInt(GameMenuScreen.class, "rewardState") == 1;
            } catch (Exception e) {
                return false;
            }
        }));
        press(FIRE);
    }

    @Test
    public void aChestWithinReachGivesItsCoinsAndItemsOnce() throws Exception {
        final PlayerActor hero = Game.players[0];
        int gold = hero.gold;
        int potions = hero.countItem(Equipment.create((short) 1, (short) 1));
        openChest(0);
        assertEquals(4, Game.shownScene);
        assertEquals(gold + 200, hero.gold);
        assertEquals(potions + 2, hero.countItem(Equipment.create((short) 1, (short) 1)));
        assertEquals(-1, hero.chestSlots[0]);
        // FIRE again at the spent chest leaves the scene and the gold unchanged.
        press(FIRE);
        assertEquals(4, Game.shownScene);
        assertEquals(gold + 200, hero.gold);
        // Chest 2 gives no item (1, 1), so the potion count stays at its earlier value.
        openChest(2);
        assertEquals(potions + 2, hero.countItem(Equipment.create((short) 1, (short) 1)));
    }

    @Test
    public void theShopkeeperOpensTheShopAndBackReturnsToTown() throws Exception {
        synchronized (Game.class) {
            // FIRE from (100, 232) reaches the shopkeeper: shown scene 17, frame 14, current scene
            // 19.
            Game.players[0].setPosition((short) 100, (short) 232);
        }
        press(FIRE);
        assertEquals(17, Game.shownScene);
        assertEquals(14, getInt(GameMenuScreen.class, "frameId"));
        assertEquals(19, Game.currentScene);
        press(BACK);
        assertEquals(4, Game.shownScene);
        assertTrue(Game.inTown);
    }
}
