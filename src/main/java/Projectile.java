/**
 * A bullet that an enemy fires: it flies level at the height it left the gun until it hits the
 * hero or leaves the screen. attributes[14] holds that height above its ground line.
 */
public class Projectile extends Entity {

    private static final int SPEED = 8;
    /** Who fired it: its attack is the bullet's. */
    Entity owner;

    public boolean isActive() {
        return false;
    }

    public void init() {
        this.stats = new short[8];
        this.attributes[3] = 0;
    }

    public byte[][] getFrameData() {
        return null;
    }

    public void refreshAnimation() {
    }

    public boolean updateState() {
        // attributes[16] == 0 flies left, otherwise right, 8 px per tick.
        this.attributes[8] += this.attributes[16] == 0 ? -SPEED : SPEED;
        PlayerActor hero = Game.players[0];
        short[] box = getBodyBox();
        // Lifts the box by the firing height, so the hit is tested where the bullet flies, not at
        // its ground line.
        MathUtil.offsetRect(box, 0, -this.attributes[14]);
        if (hero != null && hero.isActive() && isNearY(hero) && MathUtil.intersects(box, hero.getBodyBox())) {
            hero.savedDirection = greaterAsShort(hero.attributes[8], this.attributes[8]);
            hero.animDirection = isZero(this.attributes[16]);
            hero.setState((short) 23);
            // After the hit the bullet is flagged out, so it hurts only once.
            hero.takeHit(this.owner, 0);
            setFlag(8192);
        } else if (this.attributes[8] < Game.viewBounds[0] - 20 || this.attributes[8] > Game.viewBounds[2] + 20) {
            setFlag(8192);
        }
        return false;
    }
}
