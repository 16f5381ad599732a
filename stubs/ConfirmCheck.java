/*
 * STAND-IN for the portal service's network confirmation, which is not here: it never confirms.
 */
public final class ConfirmCheck {

    private ConfirmCheck() {}

    public static boolean check() {
        return false;
    }
}
