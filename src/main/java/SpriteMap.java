import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of a bank's first animation set at a screen point: frame is the frame, tick
 * the tick inside it. When the action has shown its last frame, done turns 1 and the last frame
 * stays.
 */
public final class SpriteMap {

    private final ResourceBank bank;
    private int anim;
    private int x;
    private int y;
    public int frame;
    public int tick;
    public int done;

    public SpriteMap(ResourceBank bank) {
        this.bank = bank;
    }

    private SpriteFrame set() {
        // Always the bank's first slot, looked up on each call.
        return ResourceBank.sprites[this.bank.slots[0]];
    }

    public void setAnim(int anim) {
        this.anim = anim;
        this.frame = 0;
        this.tick = 0;
        this.done = 0;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void paint(Graphics g) {
        set().draw(g, this.anim, this.frame, this.x, this.y, false);
    }

    public void update() {
        // Once done, only setAnim starts the action again.
        if (this.done == 1) {
            return;
        }
        SpriteFrame s = set();
        // Unlike applyAnimTimes this never wraps: on the last frame's last tick done turns 1 and
        // the frame stays.
        if (++this.tick >= s.getFrameTicks(this.anim, this.frame)) {
            this.tick = 0;
            if (this.frame + 1 >= s.getActionFrames(this.anim)) {
                this.done = 1;
            } else {
                this.frame++;
            }
        }
    }

    /** True while the action shows the given frame. */
    public boolean checkFrame(int shown) {
        return this.frame == shown;
    }
}
