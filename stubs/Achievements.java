/*
 * STAND-IN for the phone operator's carrier billing, which these machines lack. The operator
 * offers all its items, and every purchase answers unpaid: nothing is granted. Only a test's own
 * call may mark an item paid or points spent (markPaid, totalPoints).
 */
public final class Achievements {

    /** Items that the operator sells: all of them. */
    public static boolean[] unlocked = new boolean[16];
    /** Items bought and handed to the player: none, as nothing is ever paid. */
    public static boolean[] claimed = new boolean[16];
    public static boolean[] giftClaimed = new boolean[8];
    /** Money spent, in points. */
    public static int totalPoints;
    /** Where the menu returns after a purchase: first and second frame. */
    public static int frameA;
    public static int frameB;

    static {
        for (int i = 0; i < unlocked.length; ++i) {
            unlocked[i] = true;
        }
    }

    private Achievements() {}

    /** Asks the operator to charge for the item: it answers unpaid, always, and nothing is granted. */
    public static void purchase(byte item, boolean bought) {
        Game.toastText = "未付费";
        Game.toastVisible = true;
    }

    public static boolean isPurchased(byte item) {
        return claimed[item];
    }

    /** For tests only: marks the item as paid. */
    public static void markPaid(int item) {
        claimed[item] = true;
    }
}
