/*
 * Plays one long scenario from town. Gold is granted and shop entry 10 bought; then a general is
 * deployed and fed from its menu page. It fights beside the hero on stage 1, and after the clear
 * it is recalled. Each step checks the popup text together with hero.activePet, General.flags[0]
 * and the actor table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Generals: won in the trial, deployed from their page, fighting beside the hero, fed, recalled. */
public class GeneralTest extends GameDriver {

    @Test
    public void aWonGeneralIsDeployedFightsIsFedAndIsRecalled() throws Exception {
        toTown();
        final PlayerActor hero = Game.players[0];
        // toTown leaves exactly one general queued.
        assertEquals(1, hero.petQueue.size());
        synchronized (Game.class) {
            hero.addGold(1000);
        }
        buy(10);
        press(BACK);
        press(LEFT);
        assertEquals(5, getInt(GameMenuScreen.class, "frameId"));
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("副将出击成功!", GameMenuScreen.popupText);
        final General pet = hero.activePet;
        assertNotNull(pet);
        // A deployed general sits in Game.actors at its own attributes[1] slot.
        assertSame(pet, Game.actors[pet.attributes[1]]);
        assertTrue(General.flags[0]);

        press(FIRE);
        int level = pet.stats[0];
        press(DOWN);
        press(FIRE);
        assertEquals("喂养成功，宠物升级!", GameMenuScreen.popupText);
        // The first feed raises the general's level by one; the second must answer with a refusal,
        // as the shop was entered only once.
        assertEquals(level + 1, pet.stats[0]);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("没有宠物口粮!", GameMenuScreen.popupText);

        for (int i = 0; i < 6 && Game.shownScene != 4; ++i) {
            press(BACK);
        }
        synchronized (Game.class) {
            hero.setPosition((short) 600, (short) 232);
        }
        press(FIRE);
        press(FIRE);
        assertEquals(1, Game.stageId);
        assertSame(pet, Game.actors[pet.attributes[1]]);
        // After entering stage 1, the general is still in the actor table and within 40 units of
        // the hero.
        assertTrue(Math.abs(pet.attributes[8] - hero.attributes[8]) < 40);
        final Entity enemy = Game.actors[Game.enemyIds[0]];
        final int hp = enemy.stats[2];
        assertTrue(waitFor(20, () -> {
            // First the enemy is held 15 units to the general's left until it is hurt. Then its
            // health is refilled from stats[3], and it is held 15 units right of a fixed x; the
            // general must hit it without leaving x.
            enemy.setPosition((short) (pet.attributes[8] - 15), pet.attributes[9]);
            return enemy.stats[2] < hp;
        }));
        final int x = pet.attributes[8];
        synchronized (Game.class) {
            enemy.stats[2] = enemy.stats[3];
        }
        assertTrue(waitFor(20, () -> {
            enemy.setPosition((short) (x + 15), pet.attributes[9]);
            return enemy.stats[2] < enemy.stats[3];
        }));
        assertEquals(x, pet.attributes[8]);

        synchronized (Game.class) {
            for (int i = 0; i < Game.enemyCount; ++i) {
                Game.actors[Game.enemyIds[i]].setFlag(8192);
            }
        }
        assertTrue(waitFor(3, () -> Game.shownScene == 17));
        synchronized (Game.class) {
            GameMenuScreen.close();
            Game.changeScene(4);
        }
        // Back in town, the same page path with UP selects recall: activePet becomes null, the
        // general gains flag 8192 and General.flags[0] is cleared.
        press(BACK);
        press(LEFT);
        press(DOWN);
        press(FIRE);
        press(UP);
        press(FIRE);
        press(FIRE);
        assertEquals("副将回营！", GameMenuScreen.popupText);
        assertNull(hero.activePet);
        assertTrue(pet.hasFlag(8192));
        assertTrue(!General.flags[0]);
    }
}
