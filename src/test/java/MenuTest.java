/*
 * Checks the in-game menu's pages from town. Before each test the bag and item tables are emptied,
 * the popup is cleared, and five GameMenuScreen cursors are zeroed by reflection. A test then
 * opens a tab and drives it with presses. Items are added directly with addItem or addItemStack,
 * and results are read from popupText, hero stats, gold and each bag item's stack count in
 * attrs[2].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu's pages, opened with the left soft key in town. */
public class MenuTest extends GameDriver {

    /**
     * Set before each test from Game.players[0], which toTown has just rebuilt.
     */
    static PlayerActor hero;

    @Before
    public void menu() throws Exception {
        toTown();
        hero = Game.players[0];
        synchronized (Game.class) {
            hero.bagItems.clear();
            hero.itemsById.clear();
            GameMenuScreen.hasPopup = false;
            // Written with setByte, so each named field must be a byte; a missing name throws and
            // fails the setup.
            String[] cursors = { "formSub", "stageMode", "subMode", "menuMode", "tradeState" };
            for (int i = 0; i < cursors.length; ++i) {
                java.lang.reflect.Field f = GameMenuScreen.class.getDeclaredField(cursors[i]);
                f.setAccessible(true);
                f.setByte(null, (byte) 0);
            }
        }
    }

    static int frame() throws Exception {
        return getInt(GameMenuScreen.class, "frameId");
    }

    /** Opens the menu and steps right along the tabs to the frame. */
    static void tab(int frame) throws Exception {
        press(SOFT_LEFT);
        // At most six RIGHT steps from the tab SOFT_LEFT opens; the assertion fails if the frame
        // was not reached.
        for (int i = 0; i < 6 && frame() != frame; ++i) {
            press(RIGHT);
        }
        assertEquals(frame, frame());
    }

    /**
     * First bag item with that index, or null; tests use null to show a stack was used up.
     */
    static Equipment bagItem(int index) {
        Enumeration e = hero.bagItems.elements();
        while (e.hasMoreElements()) {
            Equipment item = (Equipment) e.nextElement();
            if (item.getIndex() == index) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void aPotionRaisesHealthAndLeavesOneFewer() throws Exception {
        synchronized (Game.class) {
            // Three of item 1 and health at 10; after use, health must equal the smaller of 160
            // and stats[3], and the stack must hold 2.
            hero.addItemStack(Equipment.create((short) 1, (short) 1), 3, false);
            hero.stats[2] = 10;
        }
        tab(2);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals("使用成功!", GameMenuScreen.popupText);
        assertEquals(Math.min(160, hero.stats[3]), hero.stats[2]);
        assertEquals(2, bagItem(1).attrs[2]);
    }

    @Test
    public void equippingRaisesTheStatsAndATooHighLevelIsRefused() throws Exception {
        synchronized (Game.class) {
            // Index 25 must equip and raise stats[6]; moving right to index 27 must be refused for
            // level.
            hero.addItem(Equipment.create((short) 0, (short) 25), false);
            hero.addItem(Equipment.create((short) 0, (short) 27), false);
        }
        int attack = hero.stats[6];
        tab(3);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("装备成功", GameMenuScreen.popupText);
        assertTrue(hero.stats[6] > attack);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals("等级不够", GameMenuScreen.popupText);
    }

    @Test
    public void aSkillLevelsUpWithPointsAndIsRefusedWithout() throws Exception {
        tab(4);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("技能点不够!", GameMenuScreen.popupText);
        press(FIRE);
        synchronized (Game.class) {
            // With no points the upgrade is refused; five points give skill 0 upgrade 2 and leave
            // 4. After 800 gold, the second action brings it back to 1, and 10 more gold must make
            // 310 in total.
            hero.stats[11] = 5;
        }
        press(FIRE);
        press(FIRE);
        assertEquals("加点成功!", GameMenuScreen.popupText);
        assertEquals(2, hero.skills[0].getUpgrades());
        assertEquals(4, hero.stats[11]);
        synchronized (Game.class) {
            hero.addGold(800);
        }
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(1, hero.skills[0].getUpgrades());
        synchronized (Game.class) {
            hero.addGold(10);
        }
        assertEquals(310, hero.gold);
    }

    @Test
    public void aFullSetGivesItsBonusOnceAndKeepsItThroughASkillLevelUp() throws Exception {
        synchronized (Game.class) {
            // Indices 0, 5, 10, 15 and 20 are equipped in turn, each with three FIRE presses
            // before the next RIGHT. Defence must end exactly 3 + 10 higher and stay so through
            // levelUp.
            for (int i = 0; i < 25; i += 5) {
                hero.addItem(Equipment.create((short) 0, (short) i), false);
            }
            hero.stats[11] = 5;
        }
        int defence = hero.stats[7];
        tab(3);
        press(DOWN);
        for (int i = 0; i < 5; ++i) {
            press(FIRE);
            press(FIRE);
            press(FIRE);
            press(RIGHT);
        }
        assertEquals(defence + 3 + 10, hero.stats[7]);
        synchronized (Game.class) {
            hero.skills[0].levelUp();
        }
        assertEquals(defence + 3 + 10, hero.stats[7]);
        synchronized (Game.class) {
            hero.persist();
            PlayerActor.hasSetBonus = false;
            // Saving, clearing hasSetBonus, and reloading all records plus RMS_Role for the
            // current slot must still give the same defence.
            SaveManager.loadAll();
            SaveManager.loadRecord("RMS_Role", SaveManager.slot);
        }
        assertEquals(defence + 3 + 10, Game.players[0].stats[7]);
    }

    @Test
    public void aJadeBoughtInTheShopEnhancesAWeapon() throws Exception {
        synchronized (Game.class) {
            hero.addGold(1000);
            hero.addItem(Equipment.create((short) 0, (short) 25), false);
        }
        // Shop entry 7 puts one item 23 in the bag; using it on the weapon must raise the weapon's
        // stats[4] and empty the stack.
        buy(7);
        assertEquals(1, bagItem(23).attrs[2]);
        Equipment weapon = (Equipment) hero.itemsById.elements().nextElement();
        int attack = weapon.stats[4];
        tab(3);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("装备已强化成功", GameMenuScreen.popupText);
        assertTrue(weapon.stats[4] > attack);
        assertEquals(null, bagItem(23));
    }

    @Test
    public void buyingTakesTheGoldAndSellingGivesHalf() throws Exception {
        synchronized (Game.class) {
            hero.addGold(1000);
        }
        press(SOFT_LEFT);
        press(LEFT);
        assertEquals(6, frame());
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(7, frame());
        press(DOWN);
        press(FIRE);
        press(FIRE);
        // Buying item 0 costs 20 gold; selling it back returns 10, half the price, and removes it
        // from the bag.
        assertEquals("买 入成功!", GameMenuScreen.popupText);
        assertEquals(1000 - 20, hero.gold);
        assertEquals(1, bagItem(0).attrs[2]);
        press(FIRE);
        press(BACK);
        press(BACK);
        assertEquals(6, frame());
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(7, frame());
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("卖 出成功!", GameMenuScreen.popupText);
        assertEquals(1000 - 20 + 10, hero.gold);
        assertEquals(null, bagItem(0));
    }

    @Test
    public void depositAndWithdrawMoveTheItem() throws Exception {
        synchronized (Game.class) {
            hero.addItemStack(Equipment.create((short) 1, (short) 4), 2, false);
            MainMenu.ownedItems.clear();
            // At (250, 232), FIRE opens frame -22 and then 7. One of two item-4 stacks moves into
            // MainMenu.ownedItems, and the withdraw path brings it back, leaving ownedItems empty.
            hero.setPosition((short) 250, (short) 232);
        }
        press(FIRE);
        assertEquals(-22, frame());
        press(FIRE);
        assertEquals(7, frame());
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("存 入成功!", GameMenuScreen.popupText);
        assertEquals(1, bagItem(4).attrs[2]);
        assertEquals(1, ((Equipment) MainMenu.ownedItems.elements().nextElement()).attrs[2]);
        press(FIRE);
        for (int i = 0; i < 5 && Game.shownScene != 4; ++i) {
            press(BACK);
        }
        assertEquals(4, Game.shownScene);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("取 出成功!", GameMenuScreen.popupText);
        assertEquals(2, bagItem(4).attrs[2]);
        assertTrue(MainMenu.ownedItems.isEmpty());
    }

    @Test
    public void theExchangePaysGoldForTenMaterials() throws Exception {
        synchronized (Game.class) {
            hero.addItemStack(Equipment.create((short) 1, (short) 10), 12, false);
            // At (420, 232), FIRE opens frame -16. Twelve of item 10 trade to leave gold at 300
            // and 2 materials, so the second trade must fail.
            hero.setPosition((short) 420, (short) 232);
        }
        press(FIRE);
        assertEquals(-16, frame());
        press(FIRE);
        assertEquals("兑换成功", GameMenuScreen.popupText);
        assertEquals(300, hero.gold);
        assertEquals(2, bagItem(10).attrs[2]);
        press(FIRE);
        press(FIRE);
        assertEquals("兑换失败，素材不够", GameMenuScreen.popupText);
    }
}
