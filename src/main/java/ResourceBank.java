import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A bank of animation sets in a resource file. The file starts with int banks and one int
 * offset per bank (from the file start); a bank is byte sets, then for each set short slot
 * (its place in the shared pool) and the set itself (SpriteFrame.read).
 */
public final class ResourceBank {

    /** The pool that banks are painted from. */
    public static SpriteFrame[] sprites;

    /** Pool slots of this bank's sets, in file order. */
    public short[] slots;

    private ResourceBank() {}

    /** Reads each listed bank of the file into out[i], putting its sets into the pool. */
    public static void load(String path, int[] bankIds, ResourceBank[] out, SpriteFrame[] pool) {
        for (int i = 0; i < bankIds.length; ++i) {
            // The file is opened again for each bank, because the stream only reads forward.
            InputStream raw = ResourceBank.class.getResourceAsStream(path);
            if (raw == null) {
                throw new RuntimeException("no resource " + path);
            }
            DataInputStream in = new DataInputStream(raw);
            try {
                int banks = in.readInt();
                int offset = 0;
                for (int b = 0; b < banks; ++b) {
                    int o = in.readInt();
                    if (b == bankIds[i]) {
                        offset = o;
                    }
                }
                // Skips from the end of the header (4 + 4 * banks bytes) to the bank; e.g. 3 banks
                // and offset 100 skip 84.
                in.skip(offset - 4 - 4 * banks);
                ResourceBank bank = new ResourceBank();
                // A signed byte, so a bank holds at most 127 sets.
                int sets = in.readByte();
                bank.slots = new short[sets];
                for (int s = 0; s < sets; ++s) {
                    bank.slots[s] = in.readShort();
                    // The file's slot picks the pool place; a later set with the same slot
                    // replaces the earlier one.
                    pool[bank.slots[s]] = SpriteFrame.read(in);
                }
                out[i] = bank;
            } catch (IOException e) {
                // I/O errors come back unchecked; the finally closes the stream either way.
                throw new RuntimeException(e.toString());
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Frees the listed banks and their sets in the pool. */
    public static void release(int[] bankIds, ResourceBank[] banks, SpriteFrame[] pool) {
        for (int i = 0; i < bankIds.length; ++i) {
            // Released banks are nulled below, so releasing them twice does nothing.
            if (banks[i] == null) {
                continue;
            }
            for (int s = 0; s < banks[i].slots.length; ++s) {
                if (pool[banks[i].slots[s]] != null) {
                    pool[banks[i].slots[s]].release();
                    pool[banks[i].slots[s]] = null;
                }
            }
            banks[i] = null;
        }
    }
}
