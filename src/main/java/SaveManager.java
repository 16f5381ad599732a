/*
 * Saves and loads the game through the MIDP record store, using three stores: one settings record
 * shared by all slots, plus a hero record and a progress record for each slot 1 to 3. store
 * serialises the hero in Game.players[0] and the GameMenuScreen progress arrays into a slot, then
 * refreshes that slot's cached saves entry and label. loadAll fills saves from every slot's hero
 * record. loadRecord puts a cached hero or a slot's progress back into play. Each record is
 * written with DataOutputStream and read back field by field in the same order, so each writer and
 * its reader must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The saves in the phone's record store. Each store keeps one record per index: "RMS_Public"
 * record 1 holds the settings shared by all slots; "RMS_Role" and "RMS_Level" hold, for slots
 * 1 to 3, the hero and the progress. loadRecord(store, slot) takes that record into play;
 * store(slot) writes the hero and progress in play into it.
 */
public final class SaveManager {

    /** The chosen slot, 1 to 3. */
    public static byte slot = 1;
    /** The saved heroes, null for an empty slot. */
    public static PlayerActor[] saves = new PlayerActor[3];
    /**
     * Filled by label() for each slot; each entry stays "" until loadAll, store or deleteSave
     * reaches that slot.
     */
    public static String[] slotLabels = { "", "", "" };
    /** The stage that each saved hero was in. */
    static int[] stages = new int[3];
    /**
     * Indexed by the job value kept in stats[20].
     */
    private static final String[] jobNames = { "剑士", "枪手", "刺客" };

    /** Takes record index of the store into play: the slot's hero, its progress, or the settings. */
    public static void loadRecord(String record, int index) {
        if (record.equals("RMS_Public")) {
            loadPublic();
        } else if (record.equals("RMS_Role")) {
            // An empty slot leaves the hero in play untouched; otherwise the cached object itself,
            // not a copy, goes into play.
            if (saves[index - 1] != null) {
                Game.players[0] = saves[index - 1];
                GameMenuScreen.applySetBonus();
            }
        } else if (record.equals("RMS_Level")) {
            loadLevel(index);
        }
    }

    private static void write(String record, int index, byte[] data) {
        try {
            // The second argument creates the store on first use.
            RecordStore rs = RecordStore.openRecordStore(record, true);
            try {
                // Record ids start at 1 and setRecord needs the id to exist, so empty records are
                // appended first; e.g. writing slot 3 into a new store adds records 1, 2 and 3,
                // then fills 3.
                while (rs.getNumRecords() < index) {
                    rs.addRecord(null, 0, 0);
                }
                rs.setRecord(index, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A failed write is only printed; callers are not told.
            e.printStackTrace();
        }
    }

    /** The record, or null when it was never written or was erased. */
    static DataInputStream read(String record, int index) {
        try {
            // Opening with create on means even a read makes an empty store.
            RecordStore rs = RecordStore.openRecordStore(record, true);
            try {
                // Fewer records than the index means this slot was never written.
                if (rs.getNumRecords() < index) {
                    return null;
                }
                byte[] data = rs.getRecord(index);
                // Empty records come from padding in write() or from deleteSave, and both count as
                // no save.
                return data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data));
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure to open or read is treated as no record.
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
            // Field order must match save().
            Game.soundOn = in.readBoolean();
            Game.autoPotion = in.readBoolean();
            // If the record is shorter than the current flag count, reading stops at the
            // EOFException and the remaining flags keep their values.
            for (int i = 0; i < Achievements.giftClaimed.length; ++i) {
                Achievements.giftClaimed[i] = in.readBoolean();
            }
        } catch (IOException e) {
        }
    }

    /** Writes the settings and the claimed gifts. */
    public void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(Game.soundOn);
            out.writeBoolean(Game.autoPotion);
            for (int i = 0; i < Achievements.giftClaimed.length; ++i) {
                out.writeBoolean(Achievements.giftClaimed[i]);
            }
        } catch (IOException e) {
        }
        write("RMS_Public", 1, bytes.toByteArray());
    }

    public static boolean hasRecord(String record, int slot) {
        // Reads the whole record just to test that it exists and is not empty.
        return read(record, slot) != null;
    }

    /** Reads the three saved heroes and their labels, and starts with no progress in play. */
    static void loadAll() {
        // readHero puts each hero it builds into Game.players[0], so the hero in play is kept here
        // and put back after the loop.
        PlayerActor playing = Game.players[0];
        for (int i = 0; i < 3; ++i) {
            // Cleared first so that a missing or unreadable record leaves the slot empty.
            saves[i] = null;
            DataInputStream in = read("RMS_Role", i + 1);
            if (in != null) {
                try {
                    saves[i] = readHero(in, i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            label(i);
        }
        Game.players[0] = playing;
        // Index 0 clears progress without reading any record.
        loadLevel(0);
    }

    private static void label(int i) {
        // E.g. slot index 0 holding job 1 at level 12 gives "存档1 枪手 12级"; stats[20] must be 0 to 2
        // to index jobNames.
        slotLabels[i] = saves[i] == null ? "存档" + (i + 1) + " 空"
                : "存档" + (i + 1) + " " + jobNames[saves[i].stats[20]] + " " + saves[i].stats[0] + "级";
    }

    /** The slot's progress into play; slot 0, or a slot never saved, gives none but chapter 0. */
    private static void loadLevel(int index) {
        // Everything is zeroed before reading, so a missing or short record leaves zeros behind.
        for (int c = 0; c < GameMenuScreen.progressFlags.length; ++c) {
            GameMenuScreen.progressFlags[c][0] = 0;
            GameMenuScreen.progressFlags[c][1] = 0;
        }
        for (int i = 0; i < GameMenuScreen.stageKills.length; ++i) {
            GameMenuScreen.stageKills[i] = 0;
        }
        for (int i = 0; i < GameMenuScreen.stageStars.length; ++i) {
            GameMenuScreen.stageStars[i] = 0;
        }
        // The default opening flag; a successful read below overwrites it with the saved value.
        GameMenuScreen.progressFlags[0][0] = 1;
        // Record ids start at 1, so index 0 never reads.
        DataInputStream in = index > 0 ? read("RMS_Level", index) : null;
        if (in == null) {
            return;
        }
        try {
            for (int c = 0; c < GameMenuScreen.progressFlags.length; ++c) {
                // Sizes come from the current arrays, not from the record, so they must match what
                // store() wrote.
                GameMenuScreen.progressFlags[c][0] = in.readByte();
                GameMenuScreen.progressFlags[c][1] = in.readByte();
            }
            for (int i = 0; i < GameMenuScreen.stageKills.length; ++i) {
                GameMenuScreen.stageKills[i] = in.readByte();
            }
            for (int i = 0; i < GameMenuScreen.stageStars.length; ++i) {
                GameMenuScreen.stageStars[i] = in.readByte();
            }
        } catch (IOException e) {
        }
    }

    /** Writes the hero and the progress in play into the slot. */
    static void store(int index) {
        PlayerActor p = Game.players[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The hero goes to RMS_Role first; the same buffer is then reused for the progress
            // record.
            writeHero(out, p);
            write("RMS_Role", index, bytes.toByteArray());
            // Without this reset, the progress record would start with the hero's bytes.
            bytes.reset();
            for (int c = 0; c < GameMenuScreen.progressFlags.length; ++c) {
                // writeByte keeps only the low 8 bits, so progress values must fit in a byte to
                // survive a reload.
                out.writeByte(GameMenuScreen.progressFlags[c][0]);
                out.writeByte(GameMenuScreen.progressFlags[c][1]);
            }
            for (int i = 0; i < GameMenuScreen.stageKills.length; ++i) {
                out.writeByte(GameMenuScreen.stageKills[i]);
            }
            for (int i = 0; i < GameMenuScreen.stageStars.length; ++i) {
                out.writeByte(GameMenuScreen.stageStars[i]);
            }
            write("RMS_Level", index, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The cache holds the very object in play, so later changes to the hero show in saves
        // until the slot is reloaded.
        saves[index - 1] = p;
        label(index - 1);
    }

    /** Erases the slot. */
    public static void deleteSave(int slot) {
        // Empty arrays are written instead of removing records, so the record ids stay in place
        // and read() reports the slot as empty.
        write("RMS_Role", slot, new byte[0]);
        write("RMS_Level", slot, new byte[0]);
        saves[slot - 1] = null;
        label(slot - 1);
    }

    /** After a stage restart the saved copy stays as it was until the next store. */
    public void sync() {
    }

    private static void writeShorts(DataOutputStream out, short[] a) throws IOException {
        // Length prefix is a short; readShorts allocates from it.
        out.writeShort(a.length);
        for (int i = 0; i < a.length; ++i) {
            out.writeShort(a[i]);
        }
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] a = new short[in.readShort()];
        for (int i = 0; i < a.length; ++i) {
            a[i] = in.readShort();
        }
        return a;
    }

    private static void writeItems(DataOutputStream out, Hashtable items) throws IOException {
        // Count, then each item's attrs and stats. Hashtable order is unspecified, but readItems
        // keys items by id, so order does not matter.
        out.writeShort(items.size());
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            Equipment item = (Equipment) e.nextElement();
            writeShorts(out, item.attrs);
            writeShorts(out, item.stats);
        }
    }

    private static void readItems(DataInputStream in, Hashtable items) throws IOException {
        items.clear();
        for (int n = in.readShort(); n > 0; --n) {
            short[] attrs = readShorts(in);
            Equipment item = Equipment.create(attrs[0], attrs[1]);
            item.attrs = attrs;
            item.stats = readShorts(in);
            items.put(String.valueOf(item.getId()), item);
        }
    }

    /**
     * A hero: job, mode, stage, suspended and resumed, stats, experience, gold, skills, bag,
     * gear, generals (key, record, stats), the deployed general's key and the opened chests.
     */
    private static void writeHero(DataOutputStream out, PlayerActor p) throws IOException {
        // The job goes first because readHero stores it in Game.playerJob before calling
        // setAttributes.
        out.writeShort(p.stats[20]);
        out.writeInt(p.mode);
        // The stage in play is saved with the hero; readHero keeps it in stages[slot] rather than
        // in Game.stageId.
        out.writeInt(Game.stageId);
        out.writeBoolean(p.suspended);
        out.writeBoolean(p.resumed);
        writeShorts(out, p.stats);
        out.writeInt(p.exp);
        out.writeInt(p.gold);
        // No skill count is written; the reader relies on a new PlayerActor having the same number
        // of skills.
        for (int i = 0; i < p.skills.length; ++i) {
            SkillNode s = p.skills[i];
            out.writeInt(s.getLevel());
            out.writeInt(s.getUpgrades());
            out.writeBoolean(s.isUnlocked());
            out.writeInt(s.getPointsSpent());
            out.writeInt(s.getType());
        }
        for (int i = 0; i < p.sequenceKeys.length; ++i) {
            // Only the first key of each sequence is kept; an empty sequence writes 0.
            out.writeInt(p.sequenceKeys[i].length > 0 ? p.sequenceKeys[i][0] : 0);
        }
        writeItems(out, p.bagItems);
        writeItems(out, p.itemsById);
        out.writeShort(p.petQueue.size());
        // Stays "" when activePet is not among petQueue's values, which loads back as no deployed
        // general.
        String active = "";
        Enumeration keys = p.petQueue.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            General g = (General) p.petQueue.get(key);
            // The key lets readHero look up this general's index in General.instances.
            out.writeUTF(key);
            writeShorts(out, g.attributes);
            writeShorts(out, g.stats);
            if (g == p.activePet) {
                active = key;
            }
        }
        out.writeUTF(active);
        // -1 marks a null chest array, distinct from an empty one.
        out.writeShort(p.chestSlots == null ? -1 : p.chestSlots.length);
        for (int i = 0; p.chestSlots != null && i < p.chestSlots.length; ++i) {
            out.writeInt(p.chestSlots[i]);
        }
    }

    private static PlayerActor readHero(DataInputStream in, int slotIndex) throws IOException {
        PlayerActor p = new PlayerActor();
        // Sets the global job as a side effect of reading every slot.
        Game.playerJob = (byte) in.readShort();
        p.mode = in.readInt();
        stages[slotIndex] = in.readInt();
        // The hero goes into play before setAttributes; loadAll restores the previous one
        // afterwards.
        Game.players[0] = p;
        p.setAttributes(MapData.hero(40, 232));
        p.suspended = in.readBoolean();
        p.resumed = in.readBoolean();
        // Replaces whatever stats array setAttributes left.
        p.stats = readShorts(in);
        p.exp = in.readInt();
        p.gold = in.readInt();
        for (int i = 0; i < p.skills.length; ++i) {
            SkillNode s = p.skills[i];
            s.setLevel(in.readInt());
            s.setUpgrades(in.readInt());
            s.setUnlocked(in.readBoolean());
            s.setPointsSpent(in.readInt());
            s.setType(in.readInt());
        }
        for (int i = 0; i < p.sequenceKeys.length; ++i) {
            int key = in.readInt();
            // The value is always read so the stream stays aligned, even when an empty sequence
            // cannot hold it.
            if (p.sequenceKeys[i].length > 0) {
                p.sequenceKeys[i][0] = key;
            }
        }
        readItems(in, p.bagItems);
        readItems(in, p.itemsById);
        p.petQueue.clear();
        for (int n = in.readShort(); n > 0; --n) {
            String key = in.readUTF();
            General g = new General();
            g.attributes = readShorts(in);
            g.stats = readShorts(in);
            // A key missing from General.instances throws a NullPointerException, which loadAll
            // does not catch.
            g.index = ((General) General.instances.get(key)).index;
            p.petQueue.put(key, g);
        }
        String active = in.readUTF();
        p.activePet = active.length() > 0 ? (General) p.petQueue.get(active) : null;
        int chests = in.readShort();
        // A negative count gives null, and the loop below does not run.
        p.chestSlots = chests < 0 ? null : new int[chests];
        for (int i = 0; i < chests; ++i) {
            p.chestSlots[i] = in.readInt();
        }
        // Derived stats are rebuilt only after every saved field is in place.
        p.recomputeStats((byte) 1);
        return p;
    }
}
