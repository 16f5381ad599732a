/*
 * Drives the save menu with the key presses inherited from GameDriver, and follows which page is
 * open by reading GameMenuScreen's private subState through reflection. Every test starts from
 * slots, which resets the game to the title scene, picks an entry and waits until the slot list
 * (subState 1) is showing. One test writes a new game, clears it from memory and checks that
 * continuing reads back the same stat and gold. The others check the popups shown for closed
 * chapters and battles, and deleting a used slot after its confirm dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The save menu: a new game written to a slot and read back, the chapter and battle gating, delete. */
public class SaveMenuTest extends GameDriver {

    /**
     * Reads the private static field by reflection, so any lookup failure is thrown to the caller.
     */
    static int subState() throws Exception {
        return getInt(GameMenuScreen.class, "subState");
    }

    /** Back to the title, then into the slot list of the entry (0 new game, 1 continue). */
    static void slots(int entry) throws Exception {
        // The reset, the state clear and the scene change run under the Game class lock, so other
        // code that holds that lock sees either none of the three steps or all of them.
        synchronized (Game.class) {
            Game.reset();
            MainMenu.resetState();
            Game.changeScene(2);
        }
        choose(entry);
        // Polls until the slot list opens; a reflection failure counts as not open yet.
        assertTrue(waitFor(3, () -> {
            try {
                return subState() == 1;
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void aNewGameIsSavedAndReadBackWhenContinued() throws Exception {
        slots(0);
        press(FIRE);
        assertEquals(5, subState());
        press(FIRE);
        assertEquals(6, subState());
        press(FIRE);
        for (int i = 0; i < 5; ++i) {
            press('0');
        }
        assertEquals(4, Game.currentScene);
        PlayerActor hero = Game.players[0];
        synchronized (Game.class) {
            hero.stats[0] = 7;
            hero.addGold(345);
            hero.persist();
            Game.players[0] = null;
            SaveManager.saves[0] = null;
        }
        slots(1);
        // indexOf greater than 0 requires a "7" after the label's first character.
        assertTrue(SaveManager.slotLabels[0].indexOf("7") > 0);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(4, Game.currentScene);
        assertNotSame(hero, Game.players[0]);
        assertEquals(7, Game.players[0].stats[0]);
        assertEquals(345, Game.players[0].gold);
    }

    @Test
    public void onlyOpenedChaptersAndBattlesCanBeChosen() throws Exception {
        slots(0);
        press(DOWN);
        press(FIRE);
        assertEquals(5, subState());
        press(DOWN);
        press(FIRE);
        assertEquals("当前关卡未开启！", GameMenuScreen.popupText);
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals(6, subState());
        press(RIGHT);
        press(FIRE);
        assertEquals("当前战场未开启！", GameMenuScreen.popupText);
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        // Two RIGHT presses after the closed battle go past the third battle and show the trial
        // popup.
        assertEquals("试玩仅有三个战场！", GameMenuScreen.popupText);
        press(FIRE);
        press(BACK);
        assertEquals(5, subState());
        press(BACK);
        assertEquals(7, subState());
        press(FIRE);
        assertEquals(2, Game.shownScene);
        assertEquals(0, getInt(MainMenu.class, "menuState"));
    }

    @Test
    public void keyZeroDeletesAUsedSlotAfterItsConfirm() throws Exception {
        synchronized (Game.class) {
            Game.reset();
            SaveManager.slot = 3;
            Game.startStageById(0);
        }
        assertNotNull(SaveManager.saves[2]);
        slots(0);
        press(UP);
        press('0');
        assertEquals("确认删除该存档?", get(GameMenuScreen.class, "dialogText"));
        // DOWN then FIRE selects the dialog's confirming option, which deletes both the array
        // entry and the stored record.
        press(DOWN);
        press(FIRE);
        assertNull(SaveManager.saves[2]);
        assertNull(SaveManager.read("RMS_Role", 3));
        press(BACK);
        assertEquals(0, getInt(MainMenu.class, "menuState"));
    }
}
