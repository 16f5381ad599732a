/*
 * STAND-IN for the phone operator's carrier billing, which these machines lack. Every purchase
 * answers unpaid: nothing is granted. Only a test's own call may mark an item paid or points
 * spent (markPaid, totalPoints).
 */
public final class Achievements {

    /** Items that the operator reports as bought. */
    public static boolean[] unlocked = new boolean[16];
    /** Items already handed to the player. */
    public static boolean[] claimed = new boolean[16];
    public static boolean[] giftClaimed = new boolean[8];
    /** Money spent, in points. */
    public static int totalPoints;
    /** Where the menu returns after a purchase: first and second frame. */
    public static int frameA;
    public static int frameB;

    private Achievements() {}

    /** Asks the operator to charge for the item: it answers unpaid, always, and nothing is granted. */
    public static void purchase(byte item, boolean bought) {
        Game.toastText = "未付费";
        Game.toastVisible = true;
    }

    public static boolean isPurchased(byte item) {
        return unlocked[item];
    }

    /** For tests only: marks the item as paid. */
    public static void markPaid(int item) {
        unlocked[item] = true;
    }
}
