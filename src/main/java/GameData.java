/**
 * The item and growth tables. Items come in three kinds, each with texts {name, description,
 * note}, data, a 12-value stat vector (max HP is 1, attack 4, and so on, as in Equipment) and
 * its id lists by group:
 * - kind 0, gear: data {icon, base value, required level, slot 0-4, price}; slot 0 is the
 *   weapon, 4 the piece that adds crit;
 * - kind 1, bag items: data {icon, base value, required level, bag tab (0 potions, 2 ores,
 *   3 materials, 4 specials), price}; the stat vector is what using one gives;
 * - kind 2, materials: data {icon, flag, required level, -, price, -, base value}.
 * Icons are actions of the UI sprite set.
 */
public final class GameData {

    /**
     * Gear 0-24 are five sets of five pieces (index = slot * 5 + set; worn pieces of one set
     * give its bonus); 25-33 the jobs' own weapons (3 a job).
     */
    public static String[][] weaponTexts = new String[34][];
    /**
     * Filled by the static block below, 34 entries each, indexed like weaponTexts.
     */
    public static short[][] weaponData = new short[34][];
    public static short[][] weaponStats = new short[34][];
    private static final String[] setNames = { "布衣", "铁甲", "银鳞", "玄武", "龙魂" };
    private static final String[] pieceNames = { "刀", "盔", "甲", "靴", "佩" };
    /** Per slot: the stat that a piece raises and by how much a set tier. */
    private static final short[][] pieceStats = { { 4, 6 }, { 5, 3 }, { 1, 40 }, { 7, 1 }, { 6, 2 } };
    private static final String[] jobWeapons = { "铁剑", "青钢剑", "倚天剑", "短枪", "火枪", "神机枪", "匕首", "鱼肠刃", "影刃" };

    static {
        for (int i = 0; i < 25; ++i) {
            // Index = slot * 5 + set, so i = 7 is slot 1, set 2, tier 3.
            int slot = i / 5;
            int tier = i % 5 + 1;
            short[] st = new short[12];
            // A piece raises only the stat pieceStats names for its slot, by that slot's step
            // times the tier. Slot 2 at tier 5 adds 200 to stat 1.
            st[pieceStats[slot][0]] = (short) (pieceStats[slot][1] * tier);
            weaponTexts[i] = new String[] { setNames[i % 5] + pieceNames[slot], setNames[i % 5] + "套装", "" };
            // For i = 7 this gives icon 67, base value 9 (3 * 3), required level 17, slot 1 and
            // price 1800.
            weaponData[i] = new short[] { (short) (60 + i), st[pieceStats[slot][0]], (short) (1 + (tier - 1) * 8), (short) slot, (short) (200 * tier * tier) };
            weaponStats[i] = st;
        }
        // Weapons 25 + 3j to 27 + 3j belong to job j, matching jobEquipTypes.
        for (int i = 0; i < 9; ++i) {
            int tier = i % 3 + 1;
            weaponTexts[25 + i] = new String[] { jobWeapons[i], "", "" };
            // For i = 4 (tier 2) this gives base 40, required level 13 and price 1200. Its stats
            // 4, 6 and 8 are 40, 4 and 10.
            weaponData[25 + i] = new short[] { (short) (85 + i), (short) (10 * tier * tier), (short) (1 + (tier - 1) * 12), 0, (short) (300 * tier * tier) };
            weaponStats[25 + i] = new short[] { 0, 0, 0, 0, (short) (10 * tier * tier), 0, (short) (2 * tier), 0, (short) (5 * tier), 0, 0, 0 };
        }
    }

    /**
     * armorTexts, armorData and armorStats line up by index, with 48 bag items each.
     */
    public static String[][] armorTexts = {
        { "小红药", "恢复生命50", "" }, { "中红药", "恢复生命150", "" }, { "大红药", "恢复生命400", "" }, { "特红药", "恢复生命1000", "" },
        { "小怒气丹", "恢复怒气30", "" }, { "中怒气丹", "恢复怒气60", "" }, { "大怒气丹", "恢复怒气100", "" }, { "特怒气丹", "恢复怒气200", "" },
        { "小还魂丹", "恢复生命200怒气50", "" }, { "大还魂丹", "恢复生命1000怒气200", "" },
        { "兽皮", "素材,可兑换金钱", "" }, { "铁屑", "素材,可兑换金钱", "" }, { "木材", "素材,可兑换金钱", "" },
        { "布匹", "素材,可兑换金钱", "" }, { "铜块", "素材,可兑换金钱", "" }, { "玉石碎片", "素材,可兑换金钱", "" },
        { "马鬃", "素材,可兑换金钱", "" }, { "羽毛", "素材,可兑换金钱", "" }, { "丝绸", "素材,可兑换金钱", "" },
        { "生命果", "生命上限+10", "" }, { "怒气果", "怒气上限+10", "" }, { "力量果", "攻击+2", "" }, { "坚韧果", "防御+2", "" },
        { "攻击勾玉", "强化武器", "" }, { "防御勾玉", "强化防具", "" }, { "暴击勾玉", "强化饰品", "" },
        { "攻击之石", "攻击加成", "" }, { "防御之石", "防御加成", "" }, { "暴击之石", "暴击加成", "" },
        { "宝箱之石", "打开宝箱", "" },
        { "铁矿石", "可精炼或鉴定", "1" }, { "精铁矿石", "可鉴定", "2" },
        { "大地结晶", "精炼与鉴定所需", "" },
        { "金块", "可出售", "" }, { "银块", "可出售", "" }, { "铜钱袋", "可出售", "" },
        { "宝箱", "藏有宝物", "" },
        { "虎骨", "药材", "" }, { "熊胆", "药材", "" }, { "鹿茸", "药材", "" }, { "蛇胆", "药材", "" }, { "灵芝", "药材", "" },
        { "人参", "药材", "" }, { "雪莲", "药材", "" }, { "龙鳞", "药材", "" }, { "凤羽", "药材", "" },
        { "宠物蛋", "可孵化副将", "" }, { "宠物口粮", "喂养副将", "" },
    };
    /**
     * A potion's base value equals what it restores.
     */
    public static short[][] armorData = {
        { 10, 50, 1, 0, 20 }, { 11, 150, 1, 0, 60 }, { 12, 400, 1, 0, 150 }, { 13, 1000, 1, 0, 400 },
        { 14, 30, 1, 0, 20 }, { 15, 60, 1, 0, 60 }, { 16, 100, 1, 0, 150 }, { 17, 200, 1, 0, 400 },
        { 18, 200, 1, 0, 200 }, { 19, 1000, 1, 0, 800 },
        { 20, 0, 1, 3, 30 }, { 21, 0, 1, 3, 30 }, { 22, 0, 1, 3, 60 }, { 23, 0, 1, 3, 40 }, { 24, 0, 1, 3, 40 },
        { 25, 0, 1, 3, 80 }, { 26, 0, 1, 3, 80 }, { 27, 0, 1, 3, 50 }, { 28, 0, 1, 3, 50 },
        { 29, 10, 1, 0, 500 }, { 30, 10, 1, 0, 500 }, { 31, 2, 1, 0, 500 }, { 32, 2, 1, 0, 500 },
        { 33, 0, 1, 4, 300 }, { 34, 0, 1, 4, 300 }, { 35, 0, 1, 4, 300 },
        { 36, 0, 1, 4, 400 }, { 37, 0, 1, 4, 400 }, { 38, 0, 1, 4, 400 },
        { 39, 0, 1, 4, 600 },
        { 40, 0, 1, 2, 100 }, { 41, 0, 1, 2, 300 },
        { 42, 0, 1, 4, 200 },
        { 43, 0, 1, 3, 500 }, { 44, 0, 1, 3, 300 }, { 45, 0, 1, 3, 100 },
        { 46, 0, 1, 4, 1000 },
        { 47, 0, 1, 3, 60 }, { 48, 0, 1, 3, 60 }, { 49, 0, 1, 3, 80 }, { 50, 0, 1, 3, 80 }, { 51, 0, 1, 3, 100 },
        { 52, 0, 1, 3, 100 }, { 53, 0, 1, 3, 120 }, { 54, 0, 1, 3, 150 }, { 55, 0, 1, 3, 150 },
        { 56, 0, 1, 4, 2000 }, { 57, 0, 1, 4, 50 },
    };
    /**
     * Potions refill stats 0 and 2, and the fruits raise stats 1, 3, 4 or 5. Every item on bag tab
     * 2, 3 or 4 has an all-zero vector.
     */
    public static short[][] armorStats = {
        { 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 400, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 200, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1000, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        new short[12], new short[12], new short[12], new short[12], new short[12], new short[12],
        new short[12], new short[12], new short[12],
        { 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0 },
        new short[12], new short[12], new short[12], new short[12], new short[12], new short[12],
        new short[12], new short[12], new short[12], new short[12], new short[12], new short[12],
        new short[12], new short[12], new short[12], new short[12], new short[12], new short[12],
        new short[12], new short[12], new short[12], new short[12], new short[12], new short[12],
        new short[12],
    };

    /**
     * No kind-2 items exist; the material tables and their groups are all empty.
     */
    public static String[][] materialTexts = new String[0][];
    public static short[][] materialData = new short[0][];
    public static short[][] materialStats = new short[0][];

    /** Groups: 1 and 2 what ores 30 and 31 identify into, 7 the exchange list. */
    public static short[][] weaponIdsByGroup = {
        {}, { 1, 6, 11, 16, 21, 26, 29, 32 }, { 2, 3, 7, 8, 12, 13, 17, 18, 22, 23 }, {}, {}, {}, {}, {},
    };
    /**
     * Group 7 is the nine materials 10-18. In weaponIdsByGroup, group 1 is every piece of set 1
     * plus each job's tier-2 weapon, and group 2 is the pieces of sets 2 and 3.
     */
    public static short[][] armorIdsByGroup = {
        {}, {}, {}, {}, {}, {}, {}, { 10, 11, 12, 13, 14, 15, 16, 17, 18 },
    };
    public static short[][] materialIdsByGroup = new short[8][0];

    /**
     * Growth schemes, per stat: the cubic's coefficients of level^3, level^2, level, 1, times
     * 100. Row 11 is the experience a level needs (heroes and generals) or gives (enemies).
     * Schemes 0-2 are the jobs, 3 the soldier, 4 the archer, 5 the turret, 6 the boss, 7-11
     * the generals, 12 the general still in its egg.
     */
    public static short[][][] growthTable = {
        scheme(2500, 400, 300, 5, 500, 600),
        scheme(2000, 350, 250, 5, 700, 600),
        scheme(1800, 380, 200, 8, 1000, 700),
        scheme(1200, 150, 60, 0, 0, 300),
        scheme(900, 170, 40, 0, 0, 300),
        scheme(1500, 200, 80, 0, 0, 0),
        scheme(4000, 300, 150, 0, 0, 1500),
        scheme(800, 150, 50, 5, 0, 700),
        scheme(1200, 250, 100, 5, 0, 700),
        scheme(1300, 280, 110, 5, 0, 700),
        scheme(1100, 300, 90, 8, 0, 700),
        scheme(1600, 400, 150, 10, 0, 800),
        scheme(500, 80, 30, 0, 0, 300),
    };
    /** Per general's scheme (7-11): its tactic, 0-4; the egg's (12) has none. */
    public static short[][] skillTable = {
        {}, {}, {}, {}, {}, {}, {}, { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, {},
    };
    /** Per job: the start row of each of its 8 skills at the even entries. */
    public static short[][] skillIds = {
        { 0, 0, 10, 0, 20, 0, 30, 0, 40, 0, 50, 0, 60, 0, 70, 0 },
        { 80, 0, 90, 0, 100, 0, 110, 0, 120, 0, 130, 0, 140, 0, 150, 0 },
        { 160, 0, 170, 0, 180, 0, 190, 0, 200, 0, 210, 0, 220, 0, 230, 0 },
    };
    /** Per job: the gear it may wear. */
    public static short[][] jobEquipTypes = {
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 },
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 28, 29, 30 },
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 31, 32, 33 },
    };
    /** Loot that enemies drop: {icon, bag item}. */
    public static short[][] lootTable = {
        { 20, 10 }, { 21, 11 }, { 22, 12 }, { 23, 13 }, { 24, 14 }, { 40, 30 }, { 42, 32 }, { 10, 0 },
    };
    /** Gear that enemies drop: {icon, gear}. */
    public static short[][] gearTable = {
        { 60, 0 }, { 65, 5 }, { 70, 10 }, { 75, 15 }, { 80, 20 }, { 61, 1 },
    };
    /** Shop catalogues: the bag items and the gear that shop 6 sells. */
    public static short[][] categoryIds = { {}, {}, {}, {}, {}, {}, { 0, 1, 2, 4, 5, 6, 8, 23, 24, 25, 47 } };
    /**
     * categoryIds lists bag items and categoryItems gear. Catalogue 6 sells every piece of sets 0
     * and 1 plus each job's tier-1 weapon.
     */
    public static short[][] categoryItems = { {}, {}, {}, {}, {}, {}, { 0, 5, 10, 15, 20, 1, 6, 11, 16, 21, 25, 28, 31 } };

    private GameData() {}

    /** A growth scheme from max HP, attack and defence per level, crit, speed and experience per level. */
    private static short[][] scheme(int hp, int attack, int defence, int crit, int speed, int exp) {
        // Rows follow the stat order, and rows 2 and 3 stay 100 at every level. For level 5 of
        // scheme 0, max HP is (2500 * 5 + 10000) / 100 = 225 and attack is (400 * 5 + 1200) / 100
        // = 32. Experience is (600 * 25 + 1200 * 5 + 1800) / 100 = 228. hp * 4 must fit a short,
        // so hp can be at most 8191.
        return new short[][] {
            { 0, 0, (short) hp, (short) (hp * 4) }, { 0, 0, (short) hp, (short) (hp * 4) },
            { 0, 0, 0, 10000 }, { 0, 0, 0, 10000 },
            { 0, 0, (short) attack, (short) (attack * 3) }, { 0, 0, (short) defence, (short) (defence * 2) },
            { 0, 0, 0, (short) (crit * 100) }, { 0, 0, 0, (short) speed },
            { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
            { 0, (short) exp, (short) (exp * 2), (short) (exp * 3) },
        };
    }
}
