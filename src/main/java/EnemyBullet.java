/** Loot lying on the field after an enemy falls; the hero picks it up by touching it. */
public class EnemyBullet extends Entity {

    /** Prototype ids of the coin drop and the item drop. */
    public static int poolId;
    public static int itemPoolId;

    public boolean isActive() {
        return false;
    }

    public void init() {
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

    public void pickUp(PlayerActor p) {
    }
}
