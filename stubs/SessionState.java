/*
 * STAND-IN for the phone platform's portal service (game circle and recommendations), which is
 * not here. It has no session, so the portal entries take the menu's no-session path.
 */
public final class SessionState {

    /** Set by the platform to ask the game to leave for the portal. */
    public static boolean pending;

    private SessionState() {}

    public static boolean hasSave() {
        return false;
    }

    public static void load() {
    }

    public static void startNew() {
    }

    public static void continueGame() {
    }
}
