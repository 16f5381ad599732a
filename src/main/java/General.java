/*
 * Each general is an Entity driven by a small state machine in updateState. In state 1 (idle) it
 * looks for the first engaged, active enemy or checks its distance to the first hero. In state 3
 * it walks toward a stored goal and picks the next state on arrival, and in states 4 to 6 it deals
 * damage on frame events before returning to idle. init derives level-based stats from growth
 * tables and must run after attributes are set; levelUp reruns the same formulas. Static state,
 * including the template table read by cloneById, the speed and the portrait, is shared by all
 * generals.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A follower unit that trails the first hero, moves to engaged enemies and deals melee
 * damage from its attack frames.
 */
public final class General extends Entity {
    public boolean selected;
    public static Vector drops;
    /**
     * Template generals, looked up by cloneById through their stats[17] value.
     */
    public static Hashtable instances;
    /**
     * Movement step per tick, shared by all generals; the static block sets it to 7.
     */
    private static int speed;
    /**
     * Holds the 12 results of computeStats before they are copied into stats.
     */
    private short[] statValues;
    /**
     * One switch per tactic, addressed by index minus 6.
     */
    public static boolean[] flags;
    public static final String[] tacticDescs;
    public static final String[] heroDescs;
    public int index;
    private int velX;
    private int velY;
    /**
     * Point the unit walks toward while in state 3; it is cleared on arrival.
     */
    private int goalX;
    private int goalY;
    private static short[][] actionTable;
    /**
     * What state 3 is walking toward: 0 for the first hero, 1 for an enemy. It also sets the
     * arrival distance.
     */
    private byte mode;
    private static Image portrait;

    /**
     * Draws nothing while flag 16 is off, flag 8192 is on, the first hero is frozen or the game is
     * paused.
     */
    public final void paint(Graphics g, int x, int y) {
        if (!hasFlag(16) || hasFlag(8192) || Game.players[0].frozen || Game.paused) {
            return;
        }
        SpriteFrame sprite;
        if ((sprite = getAnimation()) == null) {
            return;
        }
        // The portrait is static, so it is loaded once and then shared by every general.
        if (portrait == null) {
            portrait = MathUtil.loadImage("jiangImg", portrait);
        }
        // The sprite is mirrored when attributes[16] is 1, which updateState sets while moving
        // left, or when the array has no entry at that index.
        sprite.draw(g, attributes[7], animFrame[0], x, y, attributes.length <= 16 || attributes[16] == 1);
        short[] body = getBodyBox();
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the portrait is centred horizontally
        // on x.
        g.drawImage(portrait, x, y - body[3] + body[1], 33);
        if (!hasFlag(8192)) {
            paintEffect(g, x, y - 50);
        }
    }

    public final void refreshAnimation() {
        // State 100 always uses frame 1. Other states take the first entry of their actionTable
        // row, and a state past the end of the table leaves the frame unchanged.
        if (attributes[3] == 100) {
            super.setFrame((short) 1);
            return;
        }
        if (attributes[3] < actionTable.length) {
            super.setFrame(actionTable[attributes[3]][0]);
        }
    }

    public final byte[][] getFrameData() {
        return null;
    }

    /**
     * Returns a new General built from the first template whose stats[17] equals id, or null if
     * none matches. The copy gets its own attribute array, but its stats are the fresh ones from
     * the constructor.
     */
    public static General cloneById(int id) {
        Enumeration elements = instances.elements();
        while (elements.hasMoreElements()) {
            General original = (General) elements.nextElement();
            if (original.stats[17] == id) {
                return createCopyFrom(original);
            }
        }
        return null;
    }

    private static General createCopyFrom(General source) {
        General copy;
        (copy = new General()).attributes = new short[source.attributes.length];
        System.arraycopy(source.attributes, 0, copy.attributes, 0, source.attributes.length);
        copy.setAttributes(copy.attributes);
        return copy;
    }

    /**
     * Needs attributes filled in first: attributes[17] picks the growth row stored in stats[14]
     * and stats[27], and stats[0] is read as the level.
     */
    public final void init() {
        if (stats == null) {
            stats = new short[29];
        }
        stats[14] = attributes[17];
        stats[27] = stats[14];
        stats[15] = 0;
        // stats[17] becomes -1 for an empty skill row, 5 for a row of length 5, and otherwise the
        // row's first value.
        stats[17] = GameData.skillTable[stats[14]].length == 0 ? (short) -1
                : GameData.skillTable[stats[14]].length == 5 ? (short) 5 : GameData.skillTable[stats[14]][0];
        // The tactic's switch in flags is index - 6; a general without one (an egg) uses the first.
        index = 6 + (stats[17] < 0 ? 0 : stats[17] % 5);
        stats[16] = computeExpThreshold();
        if (Game.players[0] != null) {
            // The general appears near the first hero, offset on each axis by random(11) minus 5.
            attributes[8] = (short) (MathUtil.random(11) - 5 + Game.players[0].attributes[8]);
            attributes[9] = (short) (MathUtil.random(11) - 5 + Game.players[0].attributes[9]);
            velX = velY = 0;
        }
        computeStats();
        attributes[7] = 1;
        // speed is static, so this only replaces a zero value and otherwise keeps the shared
        // setting.
        speed = speed == 0 ? 8 : speed;
        resetCounter((short) 0);
        setState((short) 1);
        refreshAnimation();
    }

    /**
     * Each of the 12 values is a cubic in the level, using coefficients from growth row stats[27];
     * each term is divided by 100 and truncated on its own. Example: level 10 with coefficients 5,
     * 20, 100 and 500 gives 50 + 20 + 10 + 5 = 85.
     */
    private void computeStats() {
        short lvl = stats[0];
        for (int attr = 0; attr < 12; ++attr) {
            short v0 = GameData.growthTable[stats[27]][attr][0];
            short v1 = GameData.growthTable[stats[27]][attr][1];
            short v2 = GameData.growthTable[stats[27]][attr][2];
            short v3 = GameData.growthTable[stats[27]][attr][3];
            statValues[attr] = (short) (lvl * lvl * lvl * v0 / 100
                    + lvl * lvl * v1 / 100
                    + v2 * lvl / 100
                    + v3 / 100);
        }
        // Only values 1, 3, 4, 5, 6 and 7 reach stats; values 1 and 3 are each written to two
        // slots.
        stats[2] = stats[3] = statValues[1];
        stats[4] = stats[5] = statValues[3];
        stats[6] = statValues[4];
        stats[7] = statValues[5];
        stats[8] = statValues[6];
        stats[1] = statValues[7];
    }

    /**
     * Applies the cubic formula of computeStats to row 11, but indexes the table by stats[14]
     * rather than stats[27]; init sets both to the same value.
     */
    private short computeExpThreshold() {
        short lvl = stats[0];
        short v0 = GameData.growthTable[stats[14]][11][0];
        short v1 = GameData.growthTable[stats[14]][11][1];
        short v2 = GameData.growthTable[stats[14]][11][2];
        short v3 = GameData.growthTable[stats[14]][11][3];
        return (short) (lvl * lvl * lvl * v0 / 100
                + lvl * lvl * v1 / 100
                + lvl * v2 / 100
                + v3 / 100);
    }

    public final boolean isActive() {
        return false;
    }

    public final boolean updateState() {
        if (hasFlag(16) && !hasFlag(8192) && (!Game.players[0].frozen || !Game.paused)) {
            // When experience in stats[15] reaches the threshold in stats[16], the unit gains one
            // level per tick, and levelUp drops any leftover experience.
            if (stats[15] >= stats[16]) {
                levelUp();
            }
            if (attributes[3] == 1) {
                boolean found = false;
                // Picks the first enemy that is both engaged and active and heads for it in mode
                // 1.
                for (int i = 0; i < Game.enemyCount; ++i) {
                    Entity enemy;
                    if ((enemy = Game.actors[Game.enemyIds[i]]) != null && enemy.isEngaged() && enemy.isActive()) {
                        found = true;
                        setState((short) 3);
                        refreshAnimation();
                        goalX = enemy.attributes[8];
                        goalY = enemy.attributes[9];
                        // Faces right when the enemy lies to the right of the unit.
                        if (attributes[8] < goalX) {
                            animDirection = 1;
                        } else {
                            animDirection = 0;
                        }
                        savedDirection = isOne(attributes[16]);
                        // Facing is reapplied only when the stored side in attributes[15] differs
                        // from the new one.
                        if (attributes[15] != savedDirection) {
                            applyDirection();
                            restoreDirection();
                        }
                        mode = 1;
                        break;
                    }
                }
                if (!found) {
                    int dx = attributes[8] - Game.players[0].attributes[8];
                    int dy = attributes[9] - Game.players[0].attributes[9];
                    // Too far from the hero: walk back to him
                    if (MathUtil.sqrt(dx * dx + dy * dy) > 31) {
                        // The goal is the hero's position at this moment. It is not updated while
                        // walking, because the search only runs in state 1.
                        setState((short) 3);
                        refreshAnimation();
                        goalX = Game.players[0].attributes[8];
                        goalY = Game.players[0].attributes[9];
                        mode = 0;
                    }
                }
            }
            switch (attributes[3]) {
                case 3: {
                    // Moves by last tick's velocity before testing arrival. On the first tick
                    // after arriving or after init, velocity is zero, so the unit does not move.
                    attributes[8] += velX;
                    attributes[9] += velY;
                    int dx = attributes[8] - goalX;
                    int dy = attributes[9] - goalY;
                    // Arrival distances are 30 near the hero, 25 near an enemy and 6 otherwise.
                    // Example: dx 20 and dy 15 give a distance of 25, which counts as arrival in
                    // mode 0 but not in mode 1.
                    int threshold = (mode == 0 ? 30 : (mode == 1 ? 25 : 6));

                    if (MathUtil.sqrt(dx * dx + dy * dy) < threshold) {
                        // Only y snaps to the goal; x keeps whatever offset the approach left.
                        attributes[9] = (short) goalY;
                        velX = 0;
                        velY = 0;
                        switch (mode) {
                            case 0: {
                                setState((short) 1);
                                // Reaching the hero also cancels any pending special attack.
                                if (Game.specialAttackPending) {
                                    Game.specialAttackPending = false;
                                }
                                break;
                            }
                            case 1: {
                                // A pending special attack uses state 5 and puts a type 1 effect
                                // attached to this general in fixed slot 4, so the effect follows
                                // the unit.
                                if (Game.specialAttackPending) {
                                    setState((short) 5);
                                    Effect.setFixedEffect((byte) 4, Game.effectSpriteId, (short) 67, 0, 0, this, (byte) 1);
                                } else {
                                    if (attributes[8] < goalX) {
                                        animDirection = 1;
                                    } else {
                                        animDirection = 0;
                                    }
                                    savedDirection = isOne(animDirection);
                                    if (attributes[15] != savedDirection) {
                                        applyDirection();
                                        restoreDirection();
                                    }
                                    setState((short) 4);
                                }
                                break;
                            }
                        }
                        // The unit stays put until its next approach sets a target.
                        goalX = goalY = 0;
                        break;
                    }

                    // Velocity is recomputed every tick until arrival.
                    int angle = MathUtil.angle(goalX - attributes[8], goalY - attributes[9]);
                    // Splits speed over the two axes by the angle; a negative x step sets the
                    // mirror flag in attributes[16].
                    velX = MathUtil.cosStep(speed, angle);
                    velY = MathUtil.sinStep(speed, angle);
                    if (velX < 0) {
                        attributes[16] = 1;
                    } else {
                        attributes[16] = 0;
                    }
                    savedDirection = isOne(attributes[16]);
                    if (attributes[15] != savedDirection) {
                        applyDirection();
                        restoreDirection();
                    }
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    // Damage is dealt only on frames where isFrameEnd and processFrameEvent both
                    // return true, and one such frame can hit every qualifying enemy.
                    if (isFrameEnd() && processFrameEvent()) {
                        Entity entity;
                        for (int j = 0; j < Game.enemyCount; ++j) {
                            if ((entity = Game.actors[Game.enemyIds[j]]) != null) {
                                // Drops enemies that are not near on y, not engaged or not active
                                // before any box test.
                                if (!isNearY(entity) || !entity.isEngaged() || !entity.isActive()) {
                                    continue;
                                }
                                boolean hit = MathUtil.intersects(getAttackBox(), entity.getBodyBox());
                                if (!hit) {
                                    continue;
                                }
                                // The target stores the comparison of its x with the general's x
                                // as its saved direction, then enters state 13 plus the frame's
                                // damage value.
                                entity.savedDirection = greaterAsShort(entity.attributes[8], attributes[8]);
                                entity.setState((short) (13 + getFrameDamage()));
                                int power = Game.spriteFrames[attributes[6]].getPower(attributes[7], animFrame[0]);
                                // Damage is stats[6] plus a random share of it. Example: stats[6]
                                // of 50 and a roll of 4 add 4 * 50 / 100 = 2, giving 52.
                                int baseDmg = MathUtil.random(10) * stats[6] / 100 + stats[6];
                                entity.takeHit(this, baseDmg);
                                MathUtil.random(5);
                                // Frames with a power above 4 also shake the screen.
                                if (power > 4) {
                                    Game.shakeScreen(5, 400);
                                }
                            }
                        }
                    }
                    if (isAnimationDone()) {
                        // Leaving the special attack state clears the pending flag, so the special
                        // attack fires once.
                        if (attributes[3] == 5) {
                            Game.specialAttackPending = false;
                        }
                        setState((short) 1);
                    }
                    break;
                }
            }
        }
        return false;
    }

    public final void levelUp() {
        // Raises the level by one, zeroes experience, and recomputes both the threshold and the
        // stats.
        ++stats[0];
        stats[15] = 0;
        stats[16] = computeExpThreshold();
        computeStats();
    }

    static {
        // instances starts with capacity 6, and flags has five entries for tactic indices 6 to 10.
        General.drops = new Vector();
        General.instances = new Hashtable(6);
        General.speed = 7;
        General.flags = new boolean[5];
        tacticDescs = new String[]{"未知",
                "士气，主将提高20%伤害。",
                "裸衣，主将防御力减半，攻击力翻倍。",
                "刚烈，主将受到的敌方伤害全部反馈给敌方。",
                "八卦，主将造成伤害的10%转换为主角生命。",
                "无双，主将的怒气值无限。",
                "未定义"};
        heroDescs = new String[]{"未知",
                "士兵：在试玩关卡中自动开启，技能为士气。",
                "许褚：在名扬长坂坡关卡完成后开启，技能为裸衣。",
                "夏侯惇：在当阳之役关卡完成后开启，技能为刚烈。",
                "司马懿：在万箭穿心关卡完成后开启，技能为八卦。",
                "吕布：在决战吕布关卡完成后开启，技能为无双。"};
        // Indexed by state, each row holds the frame refreshAnimation sets; rows 11 and 21 are
        // empty.
        General.actionTable = new short[][]{{0}, {0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, new short[0], {11}, {12}, {13}, {14}, {14}, {15}, {16}, {17}, {18}, new short[0], {20}, {21}, {22}, {24}, {24}};
        General.portrait = null;
    }

    /**
     * Allocates stats and statValues so init and computeStats can write into them; attributes must
     * be set separately before init.
     */
    public General() {
        stats = new short[29];
        statValues = new short[12];
        velX = 0;
        velY = 0;
        goalX = 0;
        goalY = 0;
    }
}
