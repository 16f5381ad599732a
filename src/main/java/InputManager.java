import javax.microedition.lcdui.Canvas;

/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 16..8192 keys 0..9, 16384 '*', 32768
 * '#', 65536 left soft key, 131072 right soft key (back), 262144 fire. A key pressed between two ticks counts as
 * pressed for the whole next tick.
 */
public final class InputManager {

    private static int held;
    private static int latched;
    private static int pressed;

    private InputManager() {}

    /** The mask of a key code as the canvas reports it. */
    public static int maskOf(Canvas canvas, int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Digits map to 16 << digit: 0 gives 16, 9 gives 8192.
            return 16 << (keyCode - Canvas.KEY_NUM0);
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 16384;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 32768;
        }
        // -6 and -7 are matched before getGameAction, so they never come out as game actions.
        if (keyCode == -6) {
            return 65536;
        }
        if (keyCode == -7) {
            return 131072;
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 262144;
            default: return 0;
        }
    }

    public static synchronized void keyDown(int mask) {
        held |= mask;
        // latched only gains bits until the next poll, so a key pressed and released between two
        // ticks still counts as pressed.
        latched |= mask;
    }

    public static synchronized void keyUp(int mask) {
        held &= ~mask;
    }

    /** Takes the keys pressed since the last tick as this tick's presses. */
    public static synchronized void poll() {
        // pressed is replaced on each poll, so isPressed sees a press for one tick only.
        pressed = latched;
        latched = 0;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static boolean hasInput() {
        return pressed != 0;
    }
}
