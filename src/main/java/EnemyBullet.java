/** Loot lying on the field after an enemy falls; the hero picks it up by touching it. */
public class EnemyBullet extends Entity {

    /** Prototype ids of the coin drop and the item drop. */
    public static int poolId;
    public static int itemPoolId;

    public boolean isActive() {
        return false;
    }

    public void init() {
        // Sixteen slots, so pickUp can read the kind at 14 and the table row at 15.
        this.stats = new short[16];
    }

    public byte[][] getFrameData() {
        return null;
    }

    public void refreshAnimation() {
    }

    public boolean touches(PlayerActor p) {
        return MathUtil.intersects(getBodyBox(), p.getBodyBox());
    }

    /** Kind 2 (stats[14]) is loot, a bag item from GameData.lootTable; kind 1 gear from gearTable. */
    public void pickUp(PlayerActor p) {
        // Kind 1 is worn gear; every other kind is treated as bag loot.
        if (this.stats[14] == 1) {
            p.addItem(Equipment.create((short) 0, GameData.gearTable[this.stats[15]][1]), true);
        } else {
            p.addItemToBag(Equipment.create((short) 1, GameData.lootTable[this.stats[15]][1]), true);
        }
        // Flag 8192 marks it gone; Game drops flagged actors at the end of the field tick.
        setFlag(8192);
    }
}
