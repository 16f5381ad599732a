/*
 * Walks the title menu with GameDriver's moveTo and choose, reading MainMenu's private
 * selectedIndex and menuState by reflection. Covers the title animation, the wrap-around, the
 * sound setting and its saved copy, and the help and about pages. Also covers the more-games
 * scene, the exit prompt, and a new game's story skipped with key '0'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each entry of the title menu, as a player picks it. */
public class MainMenuTest extends GameDriver {

    @Test
    public void titleAnimationRunsToTheMenuAndUpWrapsToTheLastEntry() throws Exception {
        // Polls for up to about five seconds until the title sprite's done flag is set.
        for (int i = 0; i < 100 && ((SpriteMap) get(MainMenu.class, "titleSprite")).done == 0; ++i) {
            Thread.sleep(50);
        }
        assertEquals(1, ((SpriteMap) get(MainMenu.class, "titleSprite")).done);
        moveTo(0);
        // UP from entry 0 wraps to entry 8, the last.
        press(UP);
        assertEquals(8, getInt(MainMenu.class, "selectedIndex"));
    }

    @Test
    public void soundOffIsConfirmedSavedAndRestoredAtStart() throws Exception {
        choose(5);
        press(DOWN);
        // BACK from the sound prompt keeps sound on; only FIRE, and FIRE again from menuState 4,
        // turns it off.
        press(BACK);
        assertTrue(Game.soundOn);
        choose(5);
        press(DOWN);
        press(FIRE);
        assertEquals(4, getInt(MainMenu.class, "menuState"));
        press(FIRE);
        assertEquals(0, getInt(MainMenu.class, "menuState"));
        // Sound forced back on in memory, so loading the public record must restore the saved off
        // value.
        Game.soundOn = true;
        SaveManager.loadPublic();
        assertFalse(Game.soundOn);
    }

    @Test
    public void helpAndAboutTurnPagesAndGoBack() throws Exception {
        choose(6);
        assertEquals(5, getInt(MainMenu.class, "menuState"));
        // The shown lines must match pageTexts[0] wrapped to width 220 with CharWidths.widths.
        assertEquals(MathUtil.wrapText(Game.pageTexts[0], CharWidths.widths, 220).length, Game.textLines.length);
        press(RIGHT);
        assertEquals(1, getInt(MainMenu.class, "selectedIndex"));
        press(LEFT);
        assertEquals(0, getInt(MainMenu.class, "selectedIndex"));
        press(BACK);
        assertEquals(0, getInt(MainMenu.class, "menuState"));
        assertNull(Game.textLines);
        choose(7);
        assertEquals(6, getInt(MainMenu.class, "menuState"));
        assertEquals(MathUtil.wrapText(Game.helpTexts[0], CharWidths.widths, 220)[0], Game.textLines[0]);
        press(BACK);
    }

    @Test
    public void moreGamesOpensItsScreenAndBackLeavesIt() throws Exception {
        choose(2);
        assertEquals(20, Game.shownScene);
        press(BACK);
        assertEquals(2, Game.shownScene);
        assertEquals(0, getInt(MainMenu.class, "menuState"));
    }

    @Test
    public void exitAsksFirstAndBackReturnsToTheMenu() throws Exception {
        choose(8);
        assertEquals(7, getInt(MainMenu.class, "menuState"));
        press(BACK);
        assertEquals(0, getInt(MainMenu.class, "menuState"));
        assertEquals(8, getInt(MainMenu.class, "selectedIndex"));
    }

    @Test
    public void aNewGameShowsTheStoryAndKeyZeroSkipsIntoPlay() throws Exception {
        synchronized (Game.class) {
            MainMenu.storyFlag = true;
            // setState(0) with storyFlag set must show scene 1 with a dialog cover; five presses
            // of '0' then reach scene 4 with a hero.
            Game.setState(0);
        }
        assertEquals(1, Game.shownScene);
        assertNotNull(Game.dialogCover);
        for (int i = 0; i < 5; ++i) {
            press('0');
        }
        assertEquals(4, Game.currentScene);
        assertNotNull(Game.players[0]);
        assertFalse(MainMenu.storyFlag);
        synchronized (Game.class) {
            // Reset and scene 2 return the game to the title for the tests that follow.
            Game.reset();
            Game.changeScene(2);
        }
    }
}
