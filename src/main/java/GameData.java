/**
 * The item and growth tables. Items come in three kinds, each with texts {name, description,
 * note}, data, a 12-value stat vector and its id lists by group: weapons (kind 0: data {icon,
 * base value, required level, slot, price}), armour (kind 1, same columns) and materials (kind 2:
 * data {icon, flag, required level, -, price, -, base value}).
 */
public final class GameData {

    public static String[][] weaponTexts = new String[0][];
    public static String[][] armorTexts = new String[0][];
    public static String[][] materialTexts = new String[0][];
    public static short[][] weaponData = new short[0][];
    public static short[][] armorData = new short[0][];
    public static short[][] materialData = new short[0][];
    public static short[][] weaponStats = new short[0][];
    public static short[][] armorStats = new short[0][];
    public static short[][] materialStats = new short[0][];
    public static short[][] weaponIdsByGroup = new short[8][0];
    public static short[][] armorIdsByGroup = new short[8][0];
    public static short[][] materialIdsByGroup = new short[8][0];
    /** Per scheme, per stat: the cubic's coefficients of level^3, level^2, level, 1, times 100. */
    public static short[][][] growthTable = new short[0][][];
    /** Per general's scheme: its tactic. */
    public static short[][] skillTable = new short[0][];
    /** Per job: the start row of each of its 8 skills at the even entries. */
    public static short[][] skillIds = new short[0][];
    /** Per job: the equipment slots it may wear. */
    public static short[][] jobEquipTypes = new short[0][];
    public static short[][] lootTable = new short[0][];
    public static short[][] gearTable = new short[0][];
    public static short[][] categoryIds = new short[0][];
    public static short[][] categoryItems = new short[0][];

    private GameData() {}
}
