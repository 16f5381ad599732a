/*
 * Manages short-lived sprite effects in two static tables: a 90-slot pool and nine fixed slots.
 * addEffect and addLoopEffect fill the pool at the first free slot, and setFixedEffect sets a
 * fixed slot by index. drawAll runs updateAndDraw on every live effect, which moves it by its
 * type, draws it, advances its animation timers and counts down its duration in completed cycles.
 * When an effect reports it is finished, drawAll frees its slot. spawnBullet builds a bullet
 * record from map data and hands a Projectile to the game's actor list.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {
    private short[] timers;
    private short spriteId;
    short frame;
    private int offsetX;
    private int offsetY;
    private int velX;
    private int velY;
    private int accX;
    private int accY;
    private int velYLimit;
    private byte type;
    private Entity target;
    /**
     * Cycles left to play: 0 removes the effect on its next draw, and -1 loops until the flashing
     * logic ends it.
     */
    byte duration;
    /**
     * Shared by every effect, not kept per instance.
     */
    private static int tickCount = 0;
    private boolean flashing;
    /**
     * Pool scanned by addEffect and addLoopEffect for a null slot; drawAll frees a slot by setting
     * it to null.
     */
    public static Effect[] effects = new Effect[90];
    /**
     * Addressed by index through setFixedEffect, which replaces whatever the slot held.
     */
    public static Effect[] fixedEffects = new Effect[9];

    private Effect(final short spriteId, final short frame, final int offsetX, final int offsetY, final Entity target,
            final byte type, final byte duration) {
        this.timers = new short[2];
        this.spriteId = 0;
        this.frame = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.velX = 0;
        this.velY = 0;
        this.accX = 0;
        this.accY = 0;
        this.velYLimit = 0;
        this.type = 0;
        this.target = null;
        this.duration = 0;
        this.flashing = false;
        this.spriteId = spriteId;
        this.frame = frame;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.target = target;
        this.type = type;
        this.duration = duration;
        this.flashing = false;
    }

    /**
     * Advances the effect one tick by its type, draws it, steps its animation and returns true
     * when it should be removed. Type 0, used by addEffect and addLoopEffect, matches no case and
     * stays where it was placed.
     */
    private boolean updateAndDraw(final Graphics graphics) {
        if (this.duration == 0) {
            return true;
        }
        switch (this.type) {
            case 1: {
                // Type 1 tracks its target: its screen position is the target's world position in
                // attributes 8 and 9 minus the camera.
                if (this.target != null) {
                    this.offsetX = this.target.attributes[8] - Game.cameraX;
                    this.offsetY = this.target.attributes[9] - Game.cameraY;
                }
                if (this.type == -1) {
                    if (++Effect.tickCount % 20 == 0 && Effect.tickCount <= 100) {
                        this.target.takeHit(Game.players[0], 100);
                    }
                    if (Effect.tickCount == 100) {
                        this.type = 1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                // Position moves by the old velocity before acceleration is added. Example: with
                // velX 2 and accX 1 the effect moves 2 this tick, then velX becomes 3.
                this.offsetX += this.velX;
                this.offsetY += this.velY;
                this.velX += this.accX;
                this.velY += this.accY;
                break;
            }
            case 3: {
                this.offsetX += this.velX;
                this.offsetY += this.velY;
                this.velX += this.accX;
                // Vertical speed stops changing only while it exactly equals velYLimit; horizontal
                // speed keeps accelerating.
                if (this.velY != this.velYLimit) {
                    this.velY += this.accY;
                }
                break;
            }
        }
        boolean finished = false;
        Game.spriteFrames[this.spriteId].draw(graphics, this.frame, this.timers[0], this.offsetX, this.offsetY, false);
        Game.spriteFrames[this.spriteId].applyAnimTimes(this.frame, this.timers);
        // A looping effect marked as flashing is pinned to the last animation step of its frame in
        // the effect sprite. It stays there until the first hero's gaugeTicks modulo 50 reaches
        // 49, and then it ends.
        if (this.duration == -1 && this.flashing) {
            if (Game.players[0].gaugeTicks % 50 < 49) {
                this.timers[0] = (short) (Game.spriteFrames[Game.effectSpriteId].frameCounts[this.frame] - 1);
            } else {
                this.duration = 0;
                finished = true;
                this.flashing = false;
            }
        }
        if (this.isDone()) {
            // Frames 10 to 32 of the effect sprite switch to flashing after their first full
            // cycle.
            if (this.spriteId == Game.effectSpriteId && this.frame >= 10 && this.frame <= 32) {
                this.flashing = true;
            }
            // Each completed cycle costs one unit of duration; -1 is left unchanged so the effect
            // loops.
            if (this.duration != -1) {
                this.duration--;
            }
            if (this.duration == 0) {
                finished = true;
            }
        }
        return finished;
    }

    public final boolean isDone() {
        return this.timers[0] == 0 && this.timers[1] == 0;
    }

    public static void addEffect(final short spriteId, final short frame, final int x, final int y, final int vx, final int vy,
            final int ax, final int ay, final Entity entity, final byte duration) {
        // Created with type 0 and duration 1, so the effect plays one cycle at x, y; when all 90
        // slots hold effects, it is discarded.
        final Effect effect = new Effect(spriteId, frame, x, y, null, (byte) 0, (byte) 1);
        for (int i = 0; i < Effect.effects.length; ++i) {
            if (Effect.effects[i] == null) {
                Effect.effects[i] = effect;
                return;
            }
        }
    }

    public static void addLoopEffect(final short spriteId, final short frame, final int x, final int y, final int vx, final int vy,
            final int ax, final int ay, final int vyLimit, final int lifetime, final Entity entity, final byte duration) {
        // Duration -1 makes this effect loop; it takes the first free slot, or is discarded when
        // none is free.
        final Effect effect = new Effect(spriteId, frame, x, y, null, (byte) 0, (byte) -1);
        for (int i = 0; i < Effect.effects.length; ++i) {
            if (Effect.effects[i] == null) {
                Effect.effects[i] = effect;
                return;
            }
        }
    }

    /**
     * Fires an enemy's bullet from x on the ground line y, height above it; the tag names it in
     * the log. Enemy art faces left, so a shooter drawn mirrored (flip) faces and fires right.
     */
    public static void spawnBullet(final String tag, final short bulletId, final boolean flip, final short x, final short y, final int height, final EnemyActor owner) {
        final short[] record = MapData.bullet(x, y);
        record[14] = (short)height;
        record[16] = (short)(flip ? 1 : 0);
        final Projectile bullet = new Projectile();
        bullet.owner = owner;
        // The tag is printed only when addActor returns non-null.
        if (Game.addActor(bullet, record) != null) {
            System.out.println(tag);
        }
    }

    public static void drawAll(final Graphics g) {
        // Slots are cleared in place without shifting, so removal during the loop skips nothing.
        // Pool effects are drawn before fixed ones, so fixed effects appear over them.
        for (int i = Effect.effects.length - 1; i >= 0; --i) {
            if (Effect.effects[i] != null && Effect.effects[i].updateAndDraw(g)) {
                Effect.effects[i] = null;
            }
        }
        for (int i = Effect.fixedEffects.length - 1; i >= 0; --i) {
            if (Effect.fixedEffects[i] != null && Effect.fixedEffects[i].updateAndDraw(g)) {
                Effect.fixedEffects[i] = null;
            }
        }
    }

    public static void setFixedEffect(final byte index, final short spriteId, final short frame, final int x, final int y, final Entity entity, final byte duration) {
        // With an entity the effect is type 1 and follows it. Without one it is type 2 with zero
        // velocity and acceleration, so it stays at x, y. Either way it plays one cycle, and index
        // must be 0 to 8.
        Effect.fixedEffects[index] = (entity != null) ? new Effect(spriteId, frame, x, y, entity, (byte) 1, (byte) 1)
                : new Effect(spriteId, frame, x, y, entity, (byte) 2, (byte) 1);
    }
}
