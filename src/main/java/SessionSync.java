/** Brings the session state in line after a stage restart; the stage flow completes it. */
public final class SessionSync {

    private SessionSync() {}

    public static void flush() {
    }
}
