/**
 * The saves in the phone's record store: three slots, each a saved hero with its progress, and
 * the small int records ("RMS_Level", "RMS_Role", "RMS_Public") that the menus write.
 */
public final class SaveManager {

    /** The chosen slot, 1 to 3. */
    public static byte slot = 1;
    public static PlayerActor[] saves = new PlayerActor[3];
    public static String[] slotLabels = { "", "", "" };

    // Members that the save flow completes.

    public static void writeInt(String record, int value) {
    }

    public static boolean hasRecord(String record, int slot) {
        return false;
    }

    public static void deleteSave(int slot) {
    }

    /** Writes the settings. */
    public void save() {
    }

    public void sync() {
    }
}
