/**
 * The hero's skills, ten rows a skill (row % 10 == 9 is the top level). values[row] is {title,
 * kind (2 = awakened), -1 on the skill's last row, -, -, -, skill-point cost, mana cost, -, hotkey
 * slot}; effects[row] the 12-value stat bonus; descriptions[row] {name, level text}.
 */
public final class SkillTable {

    public static short[][] values = new short[0][];
    public static short[][] effects = new short[0][];
    public static String[][] descriptions = new String[0][];

    private SkillTable() {}
}
