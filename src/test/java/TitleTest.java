import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The MIDlet starts on its title menu, which answers the keys. */
public class TitleTest extends GameDriver {

    @Test
    public void downMovesTheSelectionAndFireOnSettingsOpensIt() throws Exception {
        assertEquals(2, Game.currentScene);
        assertNotNull(get(MainMenu.class, "titleSprite"));
        assertEquals(0, getInt(MainMenu.class, "menuState"));
        for (int i = 0; i < 5; ++i) {
            press(DOWN);
        }
        assertEquals(5, getInt(MainMenu.class, "selectedIndex"));
        press(FIRE);
        assertEquals(4, getInt(MainMenu.class, "menuState"));
    }
}
