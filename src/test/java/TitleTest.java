import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the real MIDlet headless and drives the title menu with the phone's keys. */
public class TitleTest {

    static Object get(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Presses and releases a key on the game's canvas, then lets the game run two ticks. */
    static void press(int keyCode) throws Exception {
        GameMIDlet.Screen screen = (GameMIDlet.Screen) Display.getDisplay(Game.midlet).getCurrent();
        screen.keyPressed(keyCode);
        Thread.sleep(3 * Game.tickMillis);
        screen.keyReleased(keyCode);
        Thread.sleep(2 * Game.tickMillis);
    }

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        for (int i = 0; i < 100 && get(MainMenu.class, "titleSprite") == null; ++i) {
            Thread.sleep(50);
        }
    }

    @Test
    public void downMovesTheSelectionAndFireOnSettingsOpensIt() throws Exception {
        assertEquals(2, Game.currentScene);
        assertNotNull(get(MainMenu.class, "titleSprite"));
        assertEquals((byte) 0, get(MainMenu.class, "menuState"));
        for (int i = 0; i < 5; ++i) {
            press(-2);
        }
        assertEquals(5, get(MainMenu.class, "selectedIndex"));
        press(-5);
        assertEquals((byte) 4, get(MainMenu.class, "menuState"));
    }
}
