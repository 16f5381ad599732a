/**
 * A stage map: cols x rows cells of tileW x tileH pixels. Layer 0 holds the cells' tiles
 * (cells), layer 1 the actor standing on a cell, layer 2 the walls (1 = blocked); terrain holds
 * each cell's ground kind (2 and 3 push right and left). The static tables hold the enemies'
 * walking paths.
 */
public final class MapData {

    /** Per path: rows {start step, next step, action}. */
    public static short[][][] paths = new short[0][][];
    /** Per path: x, y offsets of its corners. */
    public static short[][] pathSteps = new short[0][];

    /** The floor that actors walk on, in pixels: the rows above and below are walls. */
    public static final int FLOOR_TOP = 176, FLOOR_BOTTOM = 304;

    /**
     * Enemy kinds 1 soldier, 2 archer, 3 turret, 4 boss: {class id, sprite set, growth scheme,
     * bash box w, h (0: the whole screen), chance, burst box w, h, chance, projectile (-1 melee), boss, gear drop,
     * gear chance, evade}.
     */
    private static final short[][] kinds = {
        {},
        { 1, 20, 3, 0, 0, 30, 0, 0, 0, -1, 0, 0, 8, 5 },
        { 2, 21, 4, 0, 0, 10, 300, 100, 30, 0, 0, 1, 8, 10 },
        { 3, 22, 5, 1, 1, 0, 600, 200, 30, 0, 0, -1, 0, 0 },
        { 4, 23, 6, 0, 0, 50, 0, 0, 0, -1, 1, 4, 100, 10 },
    };

    /**
     * Per chapter: {base level, the kinds that its battles cycle through..., -1, the battle from
     * which wave runners come, the battle from which traps lie}; 9 means never.
     */
    private static final short[][] chapters = {
        { 1, 1, 1, -1, 9, 9 },
        { 3, 1, 1, 2, -1, 9, 9 },
        { 6, 1, 2, 1, -1, 3, 9 },
        { 9, 2, 1, 1, 2, -1, 3, 4 },
        { 12, 1, 2, 3, -1, 2, 4 },
        { 15, 2, 1, 3, 1, -1, 2, 3 },
        { 18, 1, 2, 2, 3, -1, 1, 3 },
        { 21, 2, 3, 1, 2, -1, 1, 2 },
        { 24, 2, 2, 3, 1, -1, 1, 2 },
        { 27, 3, 2, 2, 1, -1, 0, 1 },
    };

    /** The chapter of a stage id: ids 0-2 are chapter 0, id 3 + (c - 1) * 6 + turn chapter c. */
    public static int chapterOf(int id) {
        // E.g. id 8 is (8 - 3) / 6 + 1 = chapter 1, and id 9 is chapter 2.
        return id <= 2 ? 0 : (id - 3) / 6 + 1;
    }

    public static int turnOf(int id) {
        // Ids 0-2 are their own turns; e.g. id 9 is turn 0 of chapter 2.
        return id <= 2 ? id : (id - 3) % 6;
    }

    /** True for the last battle of a chapter, which a boss ends. */
    public static boolean isLastBattle(int id) {
        // Chapter 0 has turns 0-2 and the others turns 0-5, so the last turn is 2 or 5.
        return turnOf(id) == (id <= 2 ? 2 : 5);
    }

    private static int chapterEnd(short[] c) {
        // Every chapter row needs a -1 after its kinds, or this runs off the end of the row.
        int i = 1;
        while (c[i] != -1) {
            ++i;
        }
        return i;
    }

    /** The enemies of a stage: rows {kind, level, x, y}. */
    public static short[][] stageEnemies(int id) {
        short[] c = chapters[chapterOf(id)];
        int turn = turnOf(id);
        int end = chapterEnd(c);
        // 2 + turn enemies, plus one boss in the last battle; e.g. turn 5 gives 8.
        int n = 2 + turn + (isLastBattle(id) ? 1 : 0);
        short[][] out = new short[n][];
        for (int i = 0; i < n; ++i) {
            // end - 1 is the number of kinds, and the cycle starts at the turn. E.g. chapter 2 {6,
            // 1, 2, 1, -1, ...}: end 4, turn 1, i 0 gives c[2] = kind 2.
            int kind = isLastBattle(id) && i == n - 1 ? 4 : c[1 + (i + turn) % (end - 1)];
            // Level is the base level plus the turn. x steps 90 px per enemy, and y is 200 + (i *
            // 37) % 90, so it stays in 200-289, inside the floor.
            out[i] = new short[] { (short) kind, (short) (c[0] + turn), (short) (300 + i * 90), (short) (200 + i * 37 % 90) };
        }
        return out;
    }

    /** True when wave runners come in this stage. */
    public static boolean hasRunners(int id) {
        short[] c = chapters[chapterOf(id)];
        // Turns from the stored one on get runners; 9 is past every turn, so it means never.
        return turnOf(id) >= c[chapterEnd(c) + 1];
    }

    /** True when a trap lies in this stage. */
    public static boolean hasTrap(int id) {
        short[] c = chapters[chapterOf(id)];
        return turnOf(id) >= c[chapterEnd(c) + 2];
    }

    /** The map of a stage: long enough for its enemies. */
    public static MapData stageMap(int id) {
        // 30 columns plus 6 per enemy; e.g. 4 enemies give 54 columns, 864 px.
        return floor(30 + stageEnemies(id).length * 6);
    }

    /** A map of cols 16-pixel tiles by 20, walls off the floor. */
    private static MapData floor(int cols) {
        MapData m = new MapData(cols, 20, 16, 16);
        for (int i = 0; i < m.cells.length; ++i) {
            // Integer division first: the row number times 16 px is the row's top.
            int y = i / m.cols * 16;
            // With 16 px rows, only rows 11 to 18 stay open.
            if (y < FLOOR_TOP || y >= FLOOR_BOTTOM) {
                m.layers[2][i] = 1;
            }
        }
        return m;
    }

    /**
     * The town's chests: {treasure id, coins, bag item (-1 none), count, gear (-1 none), count,
     * x}.
     */
    private static final short[][] chests = {
        { 1, 200, 1, 2, -1, 0, 160 }, { 2, 500, 36, 1, -1, 0, 340 }, { 3, 100, -1, 0, 13, 1, 520 },
    };
    /** The town's folk: {role (0 shop, 1 storage, 2 exchange, 3 the gate to the battles), x}. */
    private static final short[] folk = { 100, 250, 420, 600 };

    public static int chestCount() {
        return chests.length;
    }

    public static int folkCount() {
        return folk.length;
    }

    /** The town: as long as its folk need. */
    public static MapData townMap() {
        return floor(42);
    }

    /** Chest i (class 10, a DefaultState) on the town's floor. */
    public static short[] chest(int i) {
        // The chest's first six fields (treasure id to gear count) go into slots 15-20; x only
        // places it.
        short[] a = townsfolk(chests[i][6], 260, 0);
        System.arraycopy(chests[i], 0, a, 15, 6);
        return a;
    }

    /** Townsman of role i (class 10, a DefaultState) at the back of the floor; [21] is the role. */
    public static short[] townsman(int i) {
        short[] a = townsfolk(folk[i], 200, 1);
        // Townsmen hold no bag item and no gear: -1 in the slots where a chest keeps them.
        a[17] = -1;
        a[19] = -1;
        a[21] = (short) i;
        return a;
    }

    private static short[] townsfolk(int x, int y, int action) {
        short[] a = record(22, 10, 50, x, y, 12, 24);
        a[7] = (short) action;
        return a;
    }

    /**
     * A record of length for class id, drawn from sprite set, at (x, y), with no script and a
     * hit box halfWidth either side and height up from its feet.
     */
    private static short[] record(int length, int classId, int sprite, int x, int y, int halfWidth, int height) {
        short[] a = new short[length];
        a[0] = (short) classId;
        // -1: no script.
        a[5] = -1;
        a[6] = (short) sprite;
        a[8] = (short) x;
        a[9] = (short) y;
        // The hit box is stored as offsets from the feet: x1 = -halfWidth, y1 = -height, x2 =
        // halfWidth; y2 (slot 13) stays 0.
        a[10] = (short) -halfWidth;
        a[11] = (short) -height;
        a[12] = (short) halfWidth;
        return a;
    }

    /**
     * The chapter that wins each general, in the order of General.heroDescs (士兵 comes with
     * any trial battle, the others with the chapter's last battle).
     */
    public static final short[] generalChapters = { 0, 2, 5, 8, 9 };

    /**
     * General i: 0-4 士兵, 许褚, 夏侯惇, 司马懿, 吕布, 5 the egg. Its class id, 11 + i, is its key; slot
     * 63 and flag 8192 keep a prototype and a fresh copy out of the field until deployed.
     */
    public static short[] general(int i) {
        short[] a = record(18, 11 + i, 30, 0, 0, 10, 50);
        // Slot 63 and flag 8192 keep the general out of the field until it is deployed.
        a[1] = 63;
        a[2] = 8192;
        a[15] = 1;
        a[16] = 1;
        a[17] = (short) (7 + i);
        return a;
    }

    /** The hero's record: class 0, slot 0, targetable and solid, facing right at (x, y). */
    public static short[] hero(int x, int y) {
        short[] a = record(28, 0, 0, x, y, 10, 50);
        a[2] = 24;
        a[15] = 1;
        a[16] = 1;
        a[26] = 2;
        a[27] = 5;
        return a;
    }

    /** An enemy's record: kind 1-4 at level, at (x, y), facing left, in the fight (flag 256). */
    public static short[] enemy(int kind, int level, int x, int y) {
        short[] k = kinds[kind];
        // The kinds columns go into record slots in a different order, so changing a column means
        // changing its line here too.
        short[] a = record(57, k[0], k[1], x, y, 10, 50);
        // 24 as on the hero, plus 256 for being in the fight.
        a[2] = 24 | 256;
        a[21] = -1;
        a[22] = k[9];
        a[23] = k[13];
        a[25] = k[3];
        a[26] = k[4];
        a[37] = k[5];
        a[35] = k[6];
        a[36] = k[7];
        a[42] = k[8];
        a[45] = k[2];
        a[46] = (short) level;
        a[47] = 0;
        a[49] = k[11];
        a[50] = k[12];
        a[53] = k[10];
        a[55] = 1;
        return a;
    }

    /** A wave runner: a soldier that comes running in from the right. */
    public static short[] runner(int level, int x, int y) {
        short[] a = enemy(1, level, x, y);
        a[43] = 2;
        a[47] = -1;
        return a;
    }

    /** A trap (class 6, kind 103) at (x, y) that hurts for attack; its box is in map pixels. */
    public static short[] trap(int attack, int x, int y) {
        short[] a = record(17, 6, 24, x, y, 15, 30);
        // Moves the box from offsets into map pixels; y2 is the feet line. E.g. (100, 250) gives
        // {85, 220, 115, 250}.
        a[10] += x;
        a[11] += y;
        a[12] += x;
        a[13] = (short) y;
        a[15] = (short) attack;
        return a;
    }

    /** A loot drop (class 8) drawn from the UI set's icons. */
    public static short[] drop() {
        return record(17, 8, 9, 0, 0, 8, 16);
    }

    /** A bullet (class 7) at (x, y). */
    public static short[] bullet(int x, int y) {
        short[] a = record(17, 7, 25, x, y, 8, 4);
        // The box reaches 4 px below the feet as well as 4 above.
        a[13] = 4;
        return a;
    }

    public int cols;
    public int rows;
    private final int tileW;
    private final int tileH;
    public byte[] cells;
    public byte[] terrain;
    final byte[][] layers;

    public MapData(int cols, int rows, int tileW, int tileH) {
        this.cols = cols;
        this.rows = rows;
        this.tileW = tileW;
        this.tileH = tileH;
        this.cells = new byte[cols * rows];
        this.terrain = new byte[cols * rows];
        // layers[0] is cells itself, so a write through either one shows in both.
        this.layers = new byte[][] { this.cells, new byte[cols * rows], new byte[cols * rows] };
        // Layer 1 starts at -1 in every cell: nothing stands anywhere yet.
        for (int i = 0; i < this.layers[1].length; ++i) {
            this.layers[1][i] = -1;
        }
    }

    private int index(int x, int y) {
        // Off-map pixels give -1 before dividing, so negative x or y never rounds into row or
        // column 0.
        if (x < 0 || y < 0 || x >= getPixelWidth() || y >= getPixelHeight()) {
            return -1;
        }
        return y / this.tileH * this.cols + x / this.tileW;
    }

    /** The value of the layer at pixel (x, y); -1 outside the map. */
    public int getCell(byte layer, int x, int y) {
        int i = index(x, y);
        return i < 0 ? -1 : this.layers[layer][i];
    }

    public void setCell(byte layer, int x, int y, byte value) {
        int i = index(x, y);
        if (i >= 0) {
            this.layers[layer][i] = value;
        }
    }

    /** True where a walker is blocked: a wall cell or outside the map. */
    public boolean isWall(int x, int y) {
        int i = index(x, y);
        // Off the map counts as wall, so walkers stay inside it.
        return i < 0 || this.layers[2][i] == 1;
    }

    public int getPixelWidth() {
        return this.cols * this.tileW;
    }

    public int getPixelHeight() {
        return this.rows * this.tileH;
    }

    public int getTileWidth() {
        return this.tileW;
    }

    public int getTileHeight() {
        return this.tileH;
    }
}
