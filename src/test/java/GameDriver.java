import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

/** Starts the real MIDlet headless and plays it through its own canvas. */
class GameDriver {

    /**
     * Negative codes never collide with character keys such as '0' or '*' that tests press
     * directly.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        // The record store is kept in memory. The game counts as started once the title sprite
        // exists, waiting at most 100 × 50 ms = 5 s.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        for (int i = 0; i < 100 && get(MainMenu.class, "titleSprite") == null; ++i) {
            Thread.sleep(50);
        }
    }

    /**
     * Reads static fields only, private ones too, since the receiver is null.
     */
    static Object get(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(Class c, String name) throws Exception {
        return ((Number) get(c, name)).intValue();
    }

    /**
     * Presses a key on the game's canvas, waits until a tick has taken it, releases it and lets
     * the game draw and run on.
     */
    static void press(int keyCode) throws Exception {
        GameMIDlet.Screen screen = (GameMIDlet.Screen) Display.getDisplay(Game.midlet).getCurrent();
        screen.keyPressed(keyCode);
        // The release must wait until a tick has taken the key. Here that means one tick, then up
        // to 2 s until latched is 0, then one more tick; releasing sooner can lose the press.
        Thread.sleep(Game.tickMillis);
        for (int i = 0; i < 100 && getInt(InputManager.class, "latched") != 0; ++i) {
            Thread.sleep(20);
        }
        Thread.sleep(Game.tickMillis);
        screen.keyReleased(keyCode);
        // Two more ticks let the screen show the press's result before the caller checks it.
        Thread.sleep(2 * Game.tickMillis);
    }

    /** Waits up to the given seconds for the condition; true when it came. */
    static boolean waitFor(double seconds, BooleanSupplier condition) throws Exception {
        // Returns false at the deadline rather than failing, so callers decide with assertTrue.
        // Each check runs under the Game.class lock.
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end;) {
            synchronized (Game.class) {
                if (condition.getAsBoolean()) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts a battle as the battle list does, with a new hero. */
    static void startBattle(int stage) throws Exception {
        synchronized (Game.class) {
            // Starts from a reset game. storyFlag is false so the story is skipped and play begins
            // at once.
            Game.reset();
            GameMenuScreen.loadMode = 1;
            MainMenu.storyFlag = false;
            Game.startStageById(stage);
        }
    }

    /** Clears a first battle and takes the hero to the town after its result. */
    static void toTown() throws Exception {
        startBattle(0);
        synchronized (Game.class) {
            for (int i = 0; i < Game.enemyCount; ++i) {
                Game.actors[Game.enemyIds[i]].setFlag(8192);
            }
        }
        // The result of the wait is ignored; the menu is closed and scene 4 is set directly either
        // way.
        waitFor(3, () -> Game.shownScene == 17);
        synchronized (Game.class) {
            GameMenuScreen.close();
            Game.changeScene(4);
        }
    }

    /** Buys the shop's bag item at the entry through the field's menu, then goes back to the field. */
    static void buy(int entry) throws Exception {
        press(SOFT_LEFT);
        press(LEFT);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        for (int i = 0; i < entry; ++i) {
            press(RIGHT);
        }
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // At most 6 BACK presses, stopping once scene 4 shows.
        for (int i = 0; i < 6 && Game.shownScene != 4; ++i) {
            press(BACK);
        }
    }

    /** Moves the title menu's selection to the entry. */
    static void moveTo(int entry) throws Exception {
        // At most 9 presses, each one step toward the entry.
        for (int i = 0; i < 9 && getInt(MainMenu.class, "selectedIndex") != entry; ++i) {
            press(getInt(MainMenu.class, "selectedIndex") < entry ? DOWN : UP);
        }
    }

    /** Moves the title menu's selection to the entry and confirms it. */
    static void choose(int entry) throws Exception {
        moveTo(entry);
        press(FIRE);
    }
}
