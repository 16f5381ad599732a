/** Brings the session state in line after a stage restart; the save holds all of it, so there is nothing to bring. */
public final class SessionSync {

    private SessionSync() {}

    /**
     * Does nothing, so callers may call it at any time.
     */
    public static void flush() {
    }
}
