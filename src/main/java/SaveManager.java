import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The saves in the phone's record store. Each store keeps one record per index: "RMS_Public"
 * record 1 holds the settings shared by all slots; "RMS_Role" and "RMS_Level" hold, for slots
 * 1 to 3, the hero and the progress. writeInt(store, index) writes that record from the game's
 * current state.
 */
public final class SaveManager {

    /** The chosen slot, 1 to 3. */
    public static byte slot = 1;
    public static PlayerActor[] saves = new PlayerActor[3];
    public static String[] slotLabels = { "", "", "" };

    public static void writeInt(String record, int index) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (record.equals("RMS_Public")) {
                out.writeBoolean(Game.soundOn);
                out.writeBoolean(Game.autoPotion);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(record, true);
            try {
                while (rs.getNumRecords() < index) {
                    rs.addRecord(null, 0, 0);
                }
                rs.setRecord(index, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The record, or null when it was never written. */
    static DataInputStream read(String record, int index) {
        try {
            RecordStore rs = RecordStore.openRecordStore(record, true);
            try {
                if (rs.getNumRecords() < index) {
                    return null;
                }
                byte[] data = rs.getRecord(index);
                return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Restores the settings at start. */
    static void loadPublic() {
        DataInputStream in = read("RMS_Public", 1);
        if (in == null) {
            return;
        }
        try {
            Game.soundOn = in.readBoolean();
            Game.autoPotion = in.readBoolean();
        } catch (IOException e) {
        }
    }

    public static boolean hasRecord(String record, int slot) {
        return read(record, slot) != null;
    }

    // Members that the save flow completes.

    public static void deleteSave(int slot) {
    }

    /** Writes the settings. */
    public void save() {
        writeInt("RMS_Public", 1);
    }

    public void sync() {
    }
}
