/*
 * Exercises a battle through the running MIDlet. Each test starts from a fresh stage-0 battle
 * built by GameDriver.startBattle, and some restart on another stage. Tests press keys, move
 * actors or set stats, then let the game's own ticks react. Enemies are found through
 * Game.enemyIds, which index Game.actors, and attributes[8] and [9] serve as the x and y given to
 * setPosition. Direct changes are made holding the Game.class lock that waitFor takes while it
 * tests its condition, and waitFor bounds each wait in seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A battle: the field, hits both ways, experience, the clear and the hero's death. */
public class BattleTest extends GameDriver {

    @Before
    public void battle() throws Exception {
        startBattle(0);
    }

    /** The first enemy of the stage, put just in front of the hero. */
    static Entity enemyInFront() {
        synchronized (Game.class) {
            PlayerActor hero = Game.players[0];
            Entity e = Game.actors[Game.enemyIds[0]];
            // Twenty units to the hero's right on the same row; callers repeat this before every
            // press so the enemy is back in reach each time.
            e.setPosition((short) (hero.attributes[8] + 20), hero.attributes[9]);
            return e;
        }
    }

    @Test
    public void aStageBuildsItsFieldAroundTheHero() throws Exception {
        assertEquals(4, Game.currentScene);
        assertNotNull(Game.map);
        // The hero is actor 0, and Game.players[0] is that same object.
        assertSame(Game.players[0], Game.actors[0]);
        // One enemy slot for each entry of the stage's enemy list.
        assertEquals(MapData.stageEnemies(0).length, Game.enemyCount);
        assertTrue(Game.actors[Game.enemyIds[0]] instanceof EnemyActor);
        int x = Game.players[0].attributes[8];
        press(RIGHT);
        assertTrue(Game.players[0].attributes[8] > x);
    }

    @Test
    public void aSkillKeySpendsManaStartsItsCooldownAndIsRefusedDuringIt() throws Exception {
        PlayerActor hero = Game.players[0];
        int mana = hero.stats[4];
        press('1');
        // One press of key '1' lowers stats[4] by exactly skill 0's mana cost.
        assertEquals(mana - hero.skills[0].getManaCost(), hero.stats[4]);
        assertTrue(hero.skills[0].getCooldown() > 0);
        // A second press during the cooldown leaves stats[4] unchanged, so the refused cast spends
        // nothing.
        press('1');
        assertEquals(mana - hero.skills[0].getManaCost(), hero.stats[4]);
    }

    @Test
    public void autoPotionDrinksWhenHealthFallsToHalf() throws Exception {
        final PlayerActor hero = Game.players[0];
        final int potions = hero.countItem(Equipment.create((short) 1, (short) 0));
        synchronized (Game.class) {
            Game.autoPotion = true;
            // With autoPotion on and health forced to 5, the wait needs both one fewer type-1
            // index-0 item and health above 5; autoPotion is then switched off again.
            hero.stats[2] = 5;
        }
        assertTrue(waitFor(2, () -> hero.countItem(Equipment.create((short) 1, (short) 0)) < potions && hero.stats[2] > 5));
        synchronized (Game.class) {
            Game.autoPotion = false;
        }
    }

    @Test
    public void theHerosComboLowersAnEnemysHealth() throws Exception {
        final Entity e = enemyInFront();
        final int hp = e.stats[2];
        // Up to ten FIRE presses, stopping as soon as the enemy's health differs from its start.
        for (int i = 0; i < 10 && e.stats[2] == hp; ++i) {
            enemyInFront();
            press(FIRE);
        }
        assertTrue(e.stats[2] < hp);
    }

    @Test
    public void anEnemysAttackLowersTheHerosHealth() throws Exception {
        final PlayerActor hero = Game.players[0];
        final int hp = hero.stats[2];
        // On each poll, for up to thirty seconds, the enemy is pulled to ten units from the hero
        // until the hero's health drops; attributes[16] must then be 1.
        assertTrue(waitFor(30, () -> {
            Entity e = Game.actors[Game.enemyIds[0]];
            e.setPosition((short) (hero.attributes[8] + 10), hero.attributes[9]);
            return hero.stats[2] < hp;
        }));
        assertEquals(1, hero.attributes[16]);
    }

    @Test
    public void aKnockedDownEnemyOutOfHealthDiesWhenItsFallEnds() throws Exception {
        final Entity e = Game.actors[Game.enemyIds[0]];
        synchronized (Game.class) {
            // Zero health with state 20 set directly; within three seconds the enemy must reach
            // state 26 and carry flag 16384.
            e.stats[2] = 0;
            e.setState((short) 20);
        }
        assertTrue(waitFor(3, () -> e.attributes[3] == 26 && e.hasFlag(16384)));
    }

    @Test
    public void aHitThatDefenceStopsTakesNoHealthFromAHeroWithLifeSteal() throws Exception {
        PlayerActor hero = Game.players[0];
        Entity e = enemyInFront();
        synchronized (Game.class) {
            Equipment weapon = Equipment.create((short) 0, (short) 25);
            // A type-0 index-25 weapon with attrs 7 and 8 set to 50 and 1 becomes the hero's
            // current one through its id in stats[22]. The enemy's stats[7] is raised to 1000
            // before takeHit receives the hero's stats[6], and the hero's health must come out
            // unchanged.
            weapon.attrs[7] = 50;
            weapon.attrs[8] = 1;
            hero.addItem(weapon, false);
            hero.stats[22] = weapon.getId();
            e.stats[7] = 1000;
            int hp = hero.stats[2];
            e.takeHit(hero, hero.stats[6]);
            assertEquals(hp, hero.stats[2]);
        }
    }

    @Test
    public void aBossHitFromFullHealthToNothingDiesInsteadOfFleeing() throws Exception {
        startBattle(2);
        // Waiting for ticksPerCombo above zero lets stage 2 run before its last enemy, checked as
        // classType 18, is hit.
        assertTrue(waitFor(2, () -> Game.players[0].ticksPerCombo > 0));
        synchronized (Game.class) {
            Entity boss = Game.actors[Game.enemyIds[Game.enemyCount - 1]];
            assertEquals(18, Game.classType[boss.attributes[0]]);
            // One takeHit for stats[3] plus stats[7] must leave the boss in state 12.
            boss.takeHit(Game.players[0], boss.stats[3] + boss.stats[7]);
            assertEquals(12, boss.attributes[3]);
        }
    }

    @Test
    public void aHeroOfTheSecondJobFightsWithItsOwnSprites() throws Exception {
        synchronized (Game.class) {
            // playerJob is changed only around startBattle and reset inside the same lock, so only
            // this hero is built as job 1; attributes[6] must then read 1.
            Game.playerJob = 1;
            startBattle(0);
            Game.playerJob = 0;
        }
        assertEquals(1, Game.players[0].attributes[6]);
    }

    @Test
    public void anArchersBulletsFlyAtTheHero() throws Exception {
        startBattle(10);
        final PlayerActor hero = Game.players[0];
        final int hp = hero.stats[2];
        assertTrue(waitFor(10, () -> {
            for (int i = 0; i < Game.enemyCount; ++i) {
                Entity e = Game.actors[Game.enemyIds[i]];
                // On stage 10, each poll puts enemies whose attributes[0] is 2 at x 118 on the
                // hero's row and every other enemy at x 1000, then checks whether health dropped.
                e.setPosition((short) (e.attributes[0] == 2 ? 118 : 1000), hero.attributes[9]);
            }
            return hero.stats[2] < hp;
        }));
    }

    @Test
    public void aTrapHurtsAHeroStandingOnIt() throws Exception {
        startBattle(19);
        final PlayerActor hero = Game.players[0];
        final int hp = hero.stats[2];
        assertTrue(waitFor(10, () -> {
            for (int i = 0; i < Game.enemyCount; ++i) {
                // On stage 19, enemies are parked at (1000, 300) and the hero is held at (200,
                // 240) on each poll until its health falls.
                Game.actors[Game.enemyIds[i]].setPosition((short) 1000, (short) 300);
            }
            hero.setPosition((short) 200, (short) 240);
            return hero.stats[2] < hp;
        }));
    }

    @Test
    public void theBosssGearCanBeTakenBeforeTheResultOpens() throws Exception {
        startBattle(2);
        final PlayerActor hero = Game.players[0];
        final int gear = hero.itemsById.size();
        // Up to 60 rounds: every enemy is set to 1 health and placed in front of the hero, then
        // FIRE is pressed, until enemyCount reaches 0.
        for (int i = 0; i < 60 && Game.enemyCount > 0; ++i) {
            synchronized (Game.class) {
                for (int j = 0; j < Game.enemyCount; ++j) {
                    Game.actors[Game.enemyIds[j]].stats[2] = 1;
                    Game.actors[Game.enemyIds[j]].setPosition((short) (hero.attributes[8] + 20), hero.attributes[9]);
                }
            }
            press(FIRE);
        }
        assertTrue(waitFor(10, () -> {
            // While waiting for scene 17, the hero is moved onto each EnemyBullet found from slot
            // 1 upward; afterwards itemsById must have grown.
            for (int i = 1; i < Game.actors.length; ++i) {
                if (Game.actors[i] instanceof EnemyBullet) {
                    hero.setPosition(Game.actors[i].attributes[8], Game.actors[i].attributes[9]);
                }
            }
            return Game.shownScene == 17;
        }));
        assertTrue(hero.itemsById.size() > gear);
    }

    @Test
    public void aKilledEnemyGivesExperienceAndItsDropsCanBeTaken() throws Exception {
        final PlayerActor hero = Game.players[0];
        final Entity e = enemyInFront();
        synchronized (Game.class) {
            // At 1 health a single landing hit ends the enemy, and the loop stops once its health
            // is 0 or less.
            e.stats[2] = 1;
        }
        int level = hero.stats[0];
        for (int i = 0; i < 10 && e.stats[2] > 0; ++i) {
            enemyInFront();
            press(FIRE);
        }
        assertTrue(waitFor(5, () -> hero.exp > 0 || hero.stats[0] > level));
        // Another object in the enemy's own slot, attributes[1], shows it has left the actor
        // table.
        assertTrue(waitFor(5, () -> Game.actors[e.attributes[1]] != e));
        press(SOFT_LEFT);
        press(RIGHT);
        // After SOFT_LEFT and RIGHT, the hero's expCurrent/expMax pair must match exp/expToLevel.
        assertEquals(hero.exp + "/" + hero.expToLevel, hero.expCurrent + "/" + hero.expMax);
    }

    @Test
    public void clearingTheStageShowsTheResultThenTheTownsGateOffersTheNextBattle() throws Exception {
        synchronized (Game.class) {
            // A hit of 5 and comboTicks of 8 times 50 are given before flag 8192 on every enemy
            // clears the stage; maxCombo must then read 8 and damageTaken is checked again after
            // the next stage starts.
            Game.players[0].takeHit(Game.actors[Game.enemyIds[0]], 5);
            Game.players[0].comboTicks = 8 * 50;
            for (int i = 0; i < Game.enemyCount; ++i) {
                Game.actors[Game.enemyIds[i]].setFlag(8192);
            }
        }
        assertTrue(waitFor(3, () -> Game.shownScene == 17));
        assertEquals(24, getInt(GameMenuScreen.class, "frameId"));
        assertEquals(1, GameMenuScreen.progressFlags[0][1]);
        assertEquals(8, Game.players[0].maxCombo);
        // battleDone is read by reflection, and any failure to read it counts as not done yet.
        assertTrue(waitFor(10, () -> {
            try {
                return (Boolean) get(GameMenuScreen.class, "battleDone");
            } catch (Exception ex) {
                return false;
            }
        }));
        press(FIRE);
        assertEquals(4, Game.shownScene);
        assertTrue(Game.inTown);
        synchronized (Game.class) {
            // Back in town, FIRE at (600, 232) opens frame 23, and FIRE there starts stage 1 with
            // damageTaken at 0.
            Game.players[0].setPosition((short) 600, (short) 232);
        }
        press(FIRE);
        assertEquals(17, Game.shownScene);
        assertEquals(23, getInt(GameMenuScreen.class, "frameId"));
        press(FIRE);
        assertEquals(1, Game.stageId);
        assertEquals(4, Game.shownScene);
        assertEquals(0, Game.players[0].damageTaken);
    }

    @Test
    public void theHerosDeathLeadsToTheDeathPageThenTheTitle() throws Exception {
        synchronized (Game.class) {
            // 9999 damage in one hit; within five seconds frame 20 must show, and FIRE there leads
            // to scene 2.
            Game.players[0].takeHit(Game.actors[Game.enemyIds[0]], 9999);
        }
        assertTrue(waitFor(5, () -> Game.shownScene == 17));
        assertEquals(20, getInt(GameMenuScreen.class, "frameId"));
        press(FIRE);
        assertEquals(2, Game.shownScene);
    }
}
