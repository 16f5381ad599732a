/**
 * The hero's skills, ten rows a skill (row % 10 == 9 is the top level), eight skills a job
 * (GameData.skillIds). values[row] is {icon, kind (2 = awakened, whose effects add to the
 * stats), -1 on the skill's last row, -, -, -, skill-point cost, mana cost, -, hotkey slot};
 * effects[row] the 12-value stat bonus (an active skill's [4] adds to its hit, [9] adds that
 * percent of attack); descriptions[row] {name, level text}.
 */
public final class SkillTable {

    private static final String[] names = {
        "旋风斩", "破军斩", "裂地击", "天罡剑", "铁骨", "狂怒", "坚毅", "剑心",
        "连射", "霰弹", "爆裂弹", "火龙", "鹰眼", "疾风", "铁甲", "枪魂",
        "影袭", "毒刃", "瞬杀", "千刃", "迅捷", "暗影", "嗜血", "杀意",
    };
    /** Per awakened skill (4-7 of a job): the stat it raises and by how much a level. */
    private static final short[][] awakened = {
        { 1, 30 }, { 4, 3 }, { 5, 3 }, { 6, 1 }, { 6, 1 }, { 7, 1 }, { 5, 3 }, { 4, 3 },
        { 7, 1 }, { 6, 1 }, { 1, 20 }, { 4, 4 },
    };
    private static final String[] statNames = { "", "生命上限", "", "", "攻击", "防御", "暴击", "速度" };

    public static short[][] values = new short[240][];
    public static short[][] effects = new short[240][];
    public static String[][] descriptions = new String[240][];

    static {
        for (int skill = 0; skill < 24; ++skill) {
            // Slots 0-3 of each job are active, 4-7 awakened; skill 13 is job 1, slot 5, awakened.
            int kind = skill % 8 < 4 ? 0 : 2;
            for (int l = 0; l < 10; ++l) {
                int row = skill * 10 + l;
                short[] effect = new short[12];
                String text;
                if (kind == 0) {
                    // Level 1 gives hit +10 and 5% of attack, level 10 gives +100 and 50%.
                    effect[4] = (short) (10 * (l + 1));
                    effect[9] = (short) (5 * (l + 1));
                    text = "伤害+" + effect[4] + ",攻击加成" + effect[9] + "%";
                } else {
                    // Skill 13 uses awakened[1 * 4 + 1] = {7, 1}: stat 7 rises by 1 a level.
                    short[] a = awakened[skill / 8 * 4 + skill % 4];
                    effect[a[0]] = (short) (a[1] * (l + 1));
                    text = statNames[a[0]] + "+" + effect[a[0]];
                }
                // Cost 1 + l / 3 is 1 for levels 1-3 and 4 at level 10; mana runs 20 to 38.
                values[row] = new short[] { (short) (80 + skill), (short) kind, (short) (l == 9 ? -1 : 0), 0, 0, 0,
                        (short) (1 + l / 3), (short) (kind == 0 ? 20 + 2 * l : 0), 0, (short) (skill % 8 < 4 ? skill % 8 : -1) };
                effects[row] = effect;
                descriptions[row] = new String[] { names[skill], "等级" + (l + 1) + ":" + text };
            }
        }
    }

    private SkillTable() {}
}
