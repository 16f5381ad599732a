/*
 * Runs the shared per-actor logic: each actor keeps a short[] attributes record (class ID in [0],
 * actor ID in [1], flag bits in [2], state in [3], position in [8] and [9], animation set and
 * action in [6] and [7], facing in [15] and [16]) and a stats array. updateState dispatches on the
 * state to hooks that subclasses override. moveBy turns a direction or an offset into a position
 * change checked against Game.map and other actors' collision boxes. Animation queries look up
 * Game.spriteFrames by [6] and [7], with animFrame as the cursor. Static mode flags toggled by
 * frame event codes are shared by every actor.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Entity {

    public int pendingState;
    /**
     * setState copies the outgoing attributes[3] into both previousState and lastState.
     */
    public int previousState;
    public short[] attributes;
    public short[] stats;
    protected short spawnX;
    protected short spawnY;
    /**
     * Candidate position written by moveBy and left there after the call; updateMovement reads it
     * to detect overshooting the target.
     */
    public short nextX;
    public short nextY;
    public short lastState;
    public short stateTimer;
    // [0] current frame of the action, [1] tick within that frame
    public short[] animFrame;
    public short targetX;
    public short targetY;
    public short afterState;
    /**
     * Counts updateMovement calls in which moveBy reported both axes blocked; reaching 4 ends the
     * scripted move.
     */
    public int stepCount;
    /**
     * Shared count of actors that are in a startMove walk with flag 2048 set; startMove raises it
     * and updateMovement lowers it when the walk ends.
     */
    public static byte pendingMoves;
    /**
     * getHitBox reuses this buffer, so every caller gets the same array, and a later call
     * overwrites the values an earlier caller still holds.
     */
    private short[] hitBox;
    /**
     * -1 means no effect is queued; paintEffect resets it to -1 once the effect has finished
     * drawing.
     */
    private int pendingEffect;
    /**
     * tryMoveAxis shifts this box by each tested move and undoes the shift when the move collides.
     */
    private short[] collisionBox;
    public byte[][] frameData;
    public byte[][] alternateFrameData;
    public short widthUnits;
    public short heightUnits;
    public byte[] rawData;
    public boolean finished;
    public short animDirection;
    public short savedDirection;
    public boolean hidden;
    public static final byte[] validStates;
    /**
     * pathIndex picks the path in Game.frameTable[Game.tableIndex] that followPath walks, and
     * becomes -1 when a record carries the end flag; pathStep is the current 9-byte record within
     * it.
     */
    int pathIndex;
    int pathStep;
    public static boolean debugFlag;
    public boolean paused;
    /**
     * Toggled by event code 2; while set, applyFrameMove negates the frame's move distance.
     */
    private static boolean mirrored;
    /**
     * Toggled by event code 9; while set, Game.tickMillis is 150 instead of 50.
     */
    private static boolean fastMode;
    public static boolean invincibleMode;
    public static boolean slowMotion;
    public static boolean debugView;
    public static boolean autoFire;
    public static boolean showHitBoxes;
    public static boolean showingLevelUp;

    static {
        validStates = new byte[] { 2, 3, 4, 7, 8, 9, 15 };
    }

    /**
     * Only the buffers are allocated here; attributes and stats stay null until setAttributes and
     * init supply them, so no other method may run before that.
     */
    public Entity() {
        this.animFrame = new short[2];
        this.hitBox = new short[4];
        this.pendingEffect = -1;
        this.collisionBox = new short[4];
        this.hidden = false;
    }

    /**
     * The caller's array is kept, not copied, so later writes show up in it. The actor is
     * registered with Game and its spawn point is taken from [8] and [9] before init runs, so init
     * already sees a complete record.
     */
    public void setAttributes(final short[] attributes) {
        this.attributes = attributes;
        Game.registerActor(this);
        this.spawnX = this.attributes[8];
        this.spawnY = this.attributes[9];
        this.init();
    }
    
    /**
     * attributes[2] holds the per-actor flag bits; bits is OR-ed in, so several bits can be set in
     * one call.
     */
    public final void setFlag(final int bits) {
        this.attributes[2] |= bits;
    }
    
    /**
     * Clears the bits in attributes[2], leaving the other flag bits as they were.
     */
    public final void clearFlag(final int bits) {
        this.attributes[2] &= ~bits;
    }
    
    public abstract boolean isActive();
    
    public abstract void init();
    
    /**
     * True if any one of the given bits is set, not only if all of them are.
     */
    public final boolean hasFlag(final int bits) {
        return (this.attributes[2] & bits) != 0x0;
    }
    
    /**
     * Per-class bits looked up by attributes[0]. Bit 1 stops updateFrame from advancing the
     * cursor, bit 2 takes part in actor collision in tryMoveAxis, and bit 4 makes paint use draw
     * instead of drawReversed.
     */
    public final boolean hasClassFlag(final int bits) {
        return (Game.classFlags[this.attributes[0]] & bits) != 0x0;
    }

    /**
     * Returns null for a negative set index. It also returns null when the set was never loaded,
     * after printing a diagnostic that includes attributes[1] and attributes[0].
     */
    public final SpriteFrame getAnimation() {
        final short set = this.attributes[6];
        if (set < 0) {
            return null;
        }
        final SpriteFrame animation = Game.spriteFrames[set];
        if (animation == null) {
            System.out.println(new StringBuffer()
                    .append(">>ERROR\uff1a\u52a8\u753b\u8d44\u6e90\u6ca1\u6709\u8f7d\u5165 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=")
                    .append(this.attributes[1]).append("\n\tclassID=").append(this.attributes[0]).toString());
            return null;
        }
        return animation;
    }

    /**
     * Copies attributes[10..13] into the shared hitBox buffer.
     */
    public final short[] getHitBox() {
        this.hitBox[0] = this.attributes[10];
        this.hitBox[1] = this.attributes[11];
        this.hitBox[2] = this.attributes[12];
        this.hitBox[3] = this.attributes[13];
        return this.hitBox;
    }

    /**
     * Moves both corners, ([0],[1]) and ([2],[3]), by the same offset, so the box keeps its size.
     */
    private void shiftCollisionBox(final int dx, final int dy) {
        this.collisionBox[0] += dx;
        this.collisionBox[1] += dy;
        this.collisionBox[2] += dx;
        this.collisionBox[3] += dy;
    }

    /**
     * Flag 16 is what makes an actor an obstacle for other actors in tryMoveAxis; followPath
     * clears flag 8 together with it for records with bit 4 set.
     */
    public final void clearDamageFlags() {
        this.clearFlag(16);
        this.clearFlag(8);
    }

    public final void setDamageFlags() {
        this.setFlag(16);
        this.setFlag(8);
    }

    /**
     * The base version ignores the hit and returns true; PlayerActor and other subclasses may
     * override it.
     */
    public boolean takeHit(final Entity attacker, final int damage) {
        return true;
    }

    public abstract byte[][] getFrameData();

    /**
     * Moves one step. With direction from 0 to 7 the step is stats[1] in that direction, 4..7 being
     * diagonals; with direction == -1 the raw offset (dx, dy) is used and the result is clamped 8
     * units inside the map. Returns true if at least one axis moved.
     */
    public final boolean moveBy(int direction, final int dx, final int dy) {
        final short startX = this.nextX = this.attributes[8];
        final short startY = this.nextY = this.attributes[9];
        // The layer-1 map cell under the start point is blanked while the move is tested and
        // written back with its old value at the end.
        final int ownCell = Game.map.getCell((byte)1, startX, startY);
        Game.map.setCell((byte)1, startX, startY, (byte)(-1));
        if (direction != -1) {
            final short step = this.stats[1];
            switch (direction) {
            case 0: {
                // An axis moves only when more than one step of room is left. With step 4, x=5
                // moves to 1, but x=4 stays at 4.
                if (this.nextX > step) {
                    this.nextX -= step;
                    break;
                }
                break;
            }
            case 1: {
                if (this.nextX < Game.map.getPixelWidth() - step) {
                    this.nextX += step;
                    break;
                }
                break;
            }
            case 2: {
                if (this.nextY > step) {
                    this.nextY -= step;
                    break;
                }
                break;
            }
            case 3: {
                if (this.nextY < Game.map.getPixelHeight() - step) {
                    this.nextY += step;
                    break;
                }
                break;
            }
            case 4: {
                // For diagonals each axis is checked on its own, so at an edge one axis can still
                // move while the other stays put.
                if (this.nextY > step) {
                    this.nextY -= step;
                }
                if (this.nextX > step) {
                    this.nextX -= step;
                    break;
                }
                break;
            }
            case 5: {
                if (this.nextY > step) {
                    this.nextY -= step;
                }
                if (this.nextX < Game.map.getPixelWidth() - step) {
                    this.nextX += step;
                    break;
                }
                break;
            }
            case 6: {
                if (this.nextY < Game.map.getPixelHeight() - step) {
                    this.nextY += step;
                }
                if (this.nextX > step) {
                    this.nextX -= step;
                    break;
                }
                break;
            }
            case 7: {
                if (this.nextY < Game.map.getPixelHeight() - step) {
                    this.nextY += step;
                }
                if (this.nextX < Game.map.getPixelWidth() - step) {
                    this.nextX += step;
                    break;
                }
                break;
            }
            }
        }
        else {
            // A result at or below 0 becomes 8, and one at or past the map size becomes size-8.
            // With width 480, x=470 and dx=15 give 485, which is clamped to 472.
            this.nextX += dx;
            this.nextY += dy;
            if (this.nextX <= 0) {
                this.nextX = 8;
            }
            else if (this.nextX >= Game.map.getPixelWidth()) {
                this.nextX = (short)(Game.map.getPixelWidth() - 8);
            }
            if (this.nextY <= 0) {
                this.nextY = 8;
            }
            else if (this.nextY >= Game.map.getPixelHeight()) {
                this.nextY = (short)(Game.map.getPixelHeight() - 8);
            }
        }
        boolean blockedX = false;
        boolean blockedY = false;
        // Actors with attributes[4] == 100, and enemy bullets, skip terrain and collision, so only
        // the zone and ground rules below apply to them.
        if (this.attributes[4] != 100 && !(this instanceof EnemyBullet)) {
            // The start tile is row*cols+col. If it falls outside the map, the method returns true
            // without moving the actor.
            final int cell = startY / Game.map.getTileWidth() * Game.map.cols + startX / Game.map.getTileHeight();
            if (cell < 0 || cell >= Game.map.cells.length) {
                return true;
            }
            // conveyor tiles push the entity sideways
            final byte terrain = Game.map.terrain[cell];
            // The terrain push is added after the step, so an actor on terrain 2 or 3 drifts by 3
            // pixels even when its step is zero.
            if (terrain == 2) {
                this.nextX += 3;
            }
            else if (terrain == 3) {
                this.nextX -= 3;
            }
            // Each axis is tested with the other axis at its start value. A diagonal move into a
            // wall can therefore still slide along it, and an open map tile can still be blocked
            // by another actor through tryMoveAxis.
            if (startX != this.nextX && !(blockedX = Game.map.isWall(this.nextX, startY))) {
                blockedX = this.tryMoveAxis(true, this.nextX - startX);
            }
            if (startY != this.nextY && !(blockedY = Game.map.isWall(startX, this.nextY))) {
                blockedY = this.tryMoveAxis(false, this.nextY - startY);
            }
        }
        // A player whose candidate point lies outside every zone in Game.zones is blocked on both
        // axes.
        if (this instanceof PlayerActor && !MathUtil.contains(this.nextX, this.nextY, Game.zones)) {
            blockedY = (blockedX = true);
        }
        // An EnemyActor moves only while attributes[9] equals its groundY. Otherwise nothing is
        // written, but the return value still reflects only blocking.
        boolean grounded = true;
        if (this instanceof EnemyActor) {
            final EnemyActor enemyActor = (EnemyActor)this;
            grounded = (enemyActor.attributes[9] == enemyActor.groundY);
        }
        // X and Y are committed in separate setPosition calls, so subclasses that override
        // setPosition see two updates per move.
        if (!blockedX && grounded) {
            this.setPosition(this.nextX, this.attributes[9]);
        }
        if (!blockedY && grounded) {
            this.setPosition(this.attributes[8], this.nextY);
        }
        Game.map.setCell((byte)1, startX, startY, (byte)ownCell);
        return !blockedX || !blockedY;
    }
    
    /**
     * Returns true when the move must be blocked. Only actors with class flag 2 collide. The own
     * box is shifted by delta and tested against players[0] and then Game.actors from the end down
     * to index 1, counting only actors with flag 16 and class flag 2. On a hit the shift is
     * undone.
     */
    private boolean tryMoveAxis(final boolean horizontal, final int delta) {
        if (!this.hasClassFlag(2)) {
            return false;
        }
        this.shiftCollisionBox(horizontal ? delta : 0, horizontal ? 0 : delta);
        boolean hit = false;
        final Entity target = Game.players[0];
        if (target != null && target != this && target.hasFlag(16) && target.hasClassFlag(2) && MathUtil.intersects(this.collisionBox, target.collisionBox)) {
            hit = true;
        }
        if (!hit) {
            // The loop stops before index 0, so Game.actors[0] is never tested.
            for (int i = Game.actors.length - 1; i > 0; --i) {
                final Entity entity = Game.actors[i];
                if (entity != null && entity != this && entity.hasFlag(16) && entity.hasClassFlag(2)) {
                    if (MathUtil.intersects(this.collisionBox, entity.collisionBox)) {
                        hit = true;
                    }
                    if (hit) {
                        break;
                    }
                }
            }
        }
        if (hit) {
            this.shiftCollisionBox(horizontal ? -delta : 0, horizontal ? 0 : -delta);
            return true;
        }
        return false;
    }
    
    /**
     * Vertical distance of at most 14 counts as near, so 100 against 114 is near and 100 against
     * 115 is not. For an EnemyActor its groundY is compared instead of its current y.
     */
    public final boolean isNearY(final Entity entity) {
        if (entity instanceof EnemyActor) {
            if (Math.abs(((EnemyActor)entity).groundY - this.attributes[9]) <= 14) {
                return true;
            }
        }
        else if (Math.abs(entity.attributes[9] - this.attributes[9]) <= 14) {
            return true;
        }
        return false;
    }
    
    /**
     * The sum is clamped right away, so overshooting in either direction cannot leave stats[2] out
     * of range.
     */
    public void addHealth(final int amount) {
        this.stats[2] += amount;
        this.clampStats();
    }
    
    public final void addMana(final int amount) {
        this.stats[4] += amount;
        this.clampStats();
    }
    
    /**
     * Keeps stats[2] within 0..stats[3] and stats[4] within 0..stats[5]. A negative maximum would
     * leave a negative value after the upper clamp.
     */
    public final void clampStats() {
        if (this.stats[2] < 0) {
            this.stats[2] = 0;
        }
        else if (this.stats[2] > this.stats[3]) {
            this.stats[2] = this.stats[3];
        }
        if (this.stats[4] < 0) {
            this.stats[4] = 0;
        }
        else if (this.stats[4] > this.stats[5]) {
            this.stats[4] = this.stats[5];
        }
    }
    
    /**
     * The old state is saved and the new one stored, and stateTimer restarts except for Summon
     * actors. refreshAnimation then picks the action for the new state.
     */
    public void setState(final short state) {
        this.pendingState = state;
        this.previousState = this.attributes[3];
        this.lastState = this.attributes[3];
        this.attributes[3] = state;
        if (!(this instanceof Summon)) {
            this.stateTimer = 0;
        }
        this.refreshAnimation();
    }
    
    /**
     * Records of length 15 have no facing slot at [15], so they ignore direction changes.
     */
    public void setDirection(final short direction) {
        if (this.attributes.length == 15) {
            return;
        }
        this.attributes[15] = direction;
        this.refreshAnimation();
    }
    
    public abstract void refreshAnimation();
    
    /**
     * Clearing flag 4096 releases a hold set by startAnimation, so updateFrame can advance again.
     * The cursor restarts at frame 0, tick 0.
     */
    public final void setFrame(final short action) {
        if (this.hasFlag(4096)) {
            this.clearFlag(4096);
        }
        this.attributes[7] = action;
        this.animFrame[1] = 0;
        this.animFrame[0] = 0;
    }
    
    /**
     * True whenever the cursor sits at frame 0, tick 0, which includes right after setFrame.
     */
    public final boolean isAnimationDone() {
        return this.animFrame[0] == 0 && this.animFrame[1] == 0;
    }
    
    public void setPosition(final short x, final short y) {
        this.attributes[8] = x;
        this.attributes[9] = y;
    }
    
    /**
     * Only states 8, 6, 0, 1, 2 and 100 have hooks; any other state does nothing. The result is
     * always false.
     */
    public boolean updateState() {
        switch (this.attributes[3]) {
            case 8: {
                this.onDeath();
                break;
            }
            case 6: {
                this.onHurt();
                break;
            }
            case 0: {
                this.onIdle();
                break;
            }
            case 1: {
                this.onWalk();
                break;
            }
            case 2: {
                this.onAttack();
                break;
            }
            case 100: {
                this.updateMovement();
                break;
            }
        }
        return false;
    }
    
    public void onIdle() {
    }
    
    public void onAttack() {
    }
    
    public void onWalk() {
    }
    
    public void updateMovement() {
        // X is settled before Y. From (10,50) toward (10,20) the x values match, so direction 2
        // (up) is chosen. Already at the target, the default 1 stays.
        byte direction = 1;
        if (this.attributes[8] < this.targetX) {
            direction = 1;
        }
        else if (this.attributes[8] > this.targetX) {
            direction = 0;
        }
        else if (this.attributes[9] < this.targetY) {
            direction = 3;
        }
        else if (this.attributes[9] > this.targetY) {
            direction = 2;
        }
        if (direction != this.attributes[15]) {
            this.setDirection(direction);
        }
        this.animDirection = stateToDirection(direction);
        this.applyDirection();
        // A false result means both axes were blocked, which counts toward the four-attempt limit.
        if (!this.moveBy(this.attributes[15], 0, 0)) {
            ++this.stepCount;
        }
        // When the step overshoots, the position snaps onto the target. At x=98 with step 4 and
        // target 100, nextX is 102, so x becomes 100.
        switch (this.attributes[15]) {
            case 1: {
                if (this.nextX > this.targetX) {
                    this.attributes[8] = this.targetX;
                    break;
                }
                break;
            }
            case 0: {
                if (this.nextX < this.targetX) {
                    this.attributes[8] = this.targetX;
                    break;
                }
                break;
            }
            case 3: {
                if (this.nextY > this.targetY) {
                    this.attributes[9] = this.targetY;
                    break;
                }
                break;
            }
            case 2: {
                if (this.nextY < this.targetY) {
                    this.attributes[9] = this.targetY;
                    break;
                }
                break;
            }
        }
        // The walk ends at the target or after four blocked attempts. The actor goes idle, faces
        // afterState, and the pendingMoves count is released only if flag 2048 is still set.
        if (this.stepCount >= 4 || (this.attributes[8] == this.targetX && this.attributes[9] == this.targetY)) {
            this.setState((short)0);
            this.setDirection(this.afterState);
            this.animDirection = stateToDirection(this.afterState);
            this.applyDirection();
            if (this.hasFlag(2048)) {
                this.clearFlag(2048);
                --pendingMoves;
            }
        }
    }

    public void onHurt() {
    }

    public void onDeath() {
    }

    public void onEffect(final int effect)
    {
        
    }
    
    final void followPath() {
        // Each record is 9 bytes: a time at [0..1], an action at [2], a forced direction at [3], x
        // at [4..5], y at [6..7] and flags at [8]. The loop moves pathStep until its time equals
        // Game.pathPos or pathPos lies between this record and the next.
        final byte[] path = Game.frameTable[Game.tableIndex][this.pathIndex];
        final int length = path.length / 9;
        int record;
        while (true) {
            record = this.pathStep * 9;
            final byte flags = path[record + 8];
            if (Game.pathPos == Game.decodeCoord(path[record], path[record + 1])) {
                // Record effects apply only on ticks where pathTick is a multiple of 3. Flag bits
                // 2 or 4 make the actor non-solid, with bit 4 also clearing flag 8; otherwise it
                // becomes solid. Bit 1 faces direction 0, and its absence faces 1.
                if (Game.pathTick % 3 == 0) {
                    if (!(this instanceof Projectile)) {
                        if ((flags & 2) != 0x2 && (flags & 0x4) != 0x4) {
                            this.setFlag(16);
                        }
                        else {
                            this.clearFlag(16);
                            if ((flags & 0x4) == 0x4) {
                                this.clearFlag(8);
                            }
                        }
                        if ((flags & 0x1) != 0x1) {
                            this.savedDirection = 1;
                            this.restoreDirection();
                            this.animDirection = 1;
                            this.applyDirection();
                            this.refreshAnimation();
                        }
                        else {
                            this.savedDirection = 0;
                            this.restoreDirection();
                            this.animDirection = 0;
                            this.applyDirection();
                            this.refreshAnimation();
                        }
                    }
                    // Bit 8 ends the path: pathIndex becomes -1 and the rest of the record is
                    // ignored.
                    if ((flags & 0x8) == 0x8) {
                        this.pathIndex = -1;
                        return;
                    }
                    final int action = path[record + 2] & 0xFF;
                    this.attributes[8] = Game.decodeCoord(path[record + 4], path[record + 4 + 1]);
                    this.attributes[9] = Game.decodeCoord(path[record + 6], path[record + 6 + 1]);
                    final byte forcedDir = path[record + 3];
                    int hasForcedDir;
                    if (forcedDir >= 0) {
                        hasForcedDir = 1;
                    }
                    else {
                        hasForcedDir = 0;
                    }
                    // Actors whose classType is 1 also publish the record's forced direction to
                    // Game.forcedDir, with a negative byte stored as -1.
                    if (Game.classType[this.attributes[0]] == 1) {
                        if (hasForcedDir != 0) {
                            Game.forcedDir = forcedDir;
                        }
                        else {
                            Game.forcedDir = -1;
                        }
                    }
                    this.setFrame((short)action);
                }
                break;
            }
            // Stops searching when pathPos is past the last record's time, or lies strictly
            // between this record's time and the next one's.
            if (Game.pathPos > Game.decodeCoord(path[path.length - 9], path[path.length - 9 + 1])
                    || Game.pathPos > Game.decodeCoord(path[record], path[record + 1]) && Game.pathPos < Game.decodeCoord(path[record + 9], path[record + 9 + 1])) {
                break;
            }
            // When pathPos is earlier than this record, the search steps back. Falling before the
            // first record makes the actor non-solid and resets pathStep to 0.
            if (Game.pathPos < Game.decodeCoord(path[record], path[record + 1])) {
                --this.pathStep;
                if (this.pathStep < 0) {
                    this.clearFlag(16);
                    this.pathStep = 0;
                    return;
                }
                continue;
            }
            if (Game.pathPos >= Game.decodeCoord(path[record + 9], path[record + 9 + 1])) {
                ++this.pathStep;
            }
        }
        // interpolate between the current and the next path point
        if (this.pathStep < length - 1) {
            final short fromX = Game.decodeCoord(path[record + 4], path[record + 4 + 1]);
            final short fromY = Game.decodeCoord(path[record + 6], path[record + 6 + 1]);
            final short toX = Game.decodeCoord(path[record + 4 + 9], path[record + 4 + 9 + 1]);
            final short toY = Game.decodeCoord(path[record + 6 + 9], path[record + 6 + 9 + 1]);
            final int span = (Game.decodeCoord(path[record + 9], path[record + 9 + 1]) - Game.decodeCoord(path[record], path[record + 1])) * 3;
            final int elapsed = Game.pathTick - Game.decodeCoord(path[record], path[record + 1]) * 3;
            this.attributes[8] = (short)(fromX + (toX - fromX) * elapsed / span);
            this.attributes[9] = (short)(fromY + (toY - fromY) * elapsed / span);
        }
    }
    
    /**
     * The last draw argument is true when the record has no [16] slot or [16] is 0. The queued
     * effect is drawn 50 pixels above the given point unless flag 8192 is set.
     */
    public void paint(final Graphics graphics, final int x, final int y) {
        final SpriteFrame animation = this.getAnimation();
        if (animation == null) {
            return;
        }
        if (this.hasClassFlag(4)) {
            animation.draw(graphics, this.attributes[7], this.animFrame[0], x, y, this.attributes.length <= 16 || this.attributes[16] == 0);
        }
        else {
            animation.drawReversed(graphics, this.attributes[7], this.animFrame[0], x, y, this.attributes.length <= 16 || this.attributes[16] == 0);
        }
        if (!this.hasFlag(8192)) {
            this.paintEffect(graphics, x, y - 50);
        }
    }
    
    /**
     * Draws a 40-pixel bar above the body box, filled by value/max. For example, value=30 and
     * max=60 fill 20 pixels. Skipped when value <= 0 or gameState is 9, and the clip is reset to
     * 240x320 afterwards.
     */
    public final void paintHealthBar(final Graphics graphics, int value, final int max) {
        if (Game.gameState == 9 || value <= 0) {
            return;
        }
        final short[] bodyBox = this.getBodyBox();
        final int barX = this.attributes[8] - Game.cameraX;
        // The screen position is the world position minus the camera. The bar is raised by the
        // body box height plus 20 pixels. The three nested rectangles (44x6, 42x4, 40x2) form the
        // frame, then the fill is drawn on top.
        final int barY = this.attributes[9] - Game.cameraY - (bodyBox[3] - bodyBox[1]) - 20;
        graphics.setColor(4863554);
        graphics.fillRect(barX - 22, barY - 3, 44, 6);
        graphics.setColor(16768117);
        graphics.fillRect(barX - 21, barY - 2, 42, 4);
        graphics.setColor(4863554);
        graphics.fillRect(barX - 20, barY - 1, 40, 2);
        graphics.setColor(16711680);
        graphics.fillRect(barX - 20, barY - 1, value * 40 / max, 2);
        graphics.setClip(0, 0, 240, 320);
    }
    
    public final void setEffect(final int pendingEffect) {
        if (this.pendingEffect != pendingEffect) {
            this.pendingEffect = pendingEffect;
        }
    }
    
    /**
     * The effect is drawn each call until drawSprite returns true, which clears it.
     */
    public final void paintEffect(final Graphics graphics, final int x, final int y) {
        if (this.pendingEffect != -1 && Game.drawSprite(graphics, (byte)0, this.pendingEffect, x, y, false)) {
            this.setEffect(-1);
        }
    }
    
    /**
     * Runs only for actors with attributes[5] >= 0, not yet finished, while the game is not
     * paused. It returns true only on the call in which Game.finishFrame sets finished.
     */
    public final boolean updateFinished() {
        if (this.attributes[5] >= 0 && !this.finished && !Game.paused) {
            Game.finishFrame(this);
            if (this.finished) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The argument is ignored. Zeroing attributes[4] also ends the moveBy exemption that applies
     * while it is 100.
     */
    public final void resetCounter(final short unused) {
        this.attributes[4] = 0;
    }
    
    /**
     * Advances the cursor through applyAnimTimes. It does nothing for class flag 1, while held by
     * flag 4096, for a negative set or action, or when the set is not loaded.
     */
    public final void updateFrame() {
        if (this.hasClassFlag(1)) {
            return;
        }
        if (this.hasFlag(4096)) {
            return;
        }
        final short set = this.attributes[6];
        final short action = this.attributes[7];
        if (set < 0 || action < 0) {
            return;
        }
        final SpriteFrame animation = Game.spriteFrames[set];
        if (animation == null) {
            return;
        }
        animation.applyAnimTimes(action, this.animFrame);
    }
    
    /**
     * Parks the cursor on the last tick of the last frame and holds it there with flag 4096 until
     * setFrame. For 5 frames whose last lasts 3 ticks, the cursor becomes (4, 2).
     */
    public final void startAnimation(final boolean unused) {
        final SpriteFrame animation = this.getAnimation();
        if (animation == null) {
            return;
        }
        final int actionFrames = animation.getActionFrames(this.attributes[7]);
        this.animFrame[0] = (short)(actionFrames - 1);
        this.animFrame[1] = (short)(animation.getFrameTicks(this.attributes[7], actionFrames - 1) - 1);
        this.setFlag(4096);
    }
    
    /**
     * Swaps 0 with 1 and 2 with 3; diagonals and other values give -1.
     */
    public static final byte reverseDirection(final int direction) {
        switch (direction) {
            case 0: {
                return 1;
            }
            case 1: {
                return 0;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 2;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Takes box type 2 of the current frame. A non-empty box is mirrored when [16] is 0, so [5,20]
     * becomes [-20,-5]. The box is then moved to the actor's world position.
     */
    public final short[] getAttackBox() {
        final short[] box = Game.spriteFrames[this.attributes[6]].getBox((byte)2, this.attributes[7], this.animFrame[0]);
        if ((box[0] != 0 || box[0] != box[2]) && this.attributes[16] == 0) {
            final short left = box[0];
            box[0] = (short)(-box[2]);
            box[2] = (short)(-left);
        }
        MathUtil.offsetRect(box, this.attributes[8], this.attributes[9]);
        return box;
    }
    
    /**
     * Takes box type 1. It is mirrored unless the record has a nonzero [16]; an all-zero box stays
     * zero either way.
     */
    public final short[] getBodyBox() {
        final short[] box = Game.spriteFrames[this.attributes[6]].getBox((byte)1, this.attributes[7], this.animFrame[0]);
        if ((box[0] == 0 && box[0] == box[2]) || this.attributes.length <= 16 || this.attributes[16] == 0) {
            final short left = box[0];
            box[0] = (short)(-box[2]);
            box[2] = (short)(-left);
        }
        MathUtil.offsetRect(box, this.attributes[8], this.attributes[9]);
        return box;
    }
    
    public final int getFrameDuration() {
        return Game.spriteFrames[this.attributes[6]].getDuration(this.attributes[7]);
    }
    
    public final int getFrameSpriteX() {
        return Game.spriteFrames[this.attributes[6]].getSpriteX(this.attributes[7]);
    }
    
    public final int getFrameSpriteY() {
        return Game.spriteFrames[this.attributes[6]].getSpriteY(this.attributes[7]);
    }
    
    /**
     * True only on tick 0 of a frame that the sprite data marks as an end frame.
     */
    public final boolean isFrameEnd() {
        final boolean end = Game.spriteFrames[this.attributes[6]].isEnd(this.attributes[7], this.animFrame[0]);
        return this.animFrame[1] == 0 && end;
    }
    
    public int getFrameDamage() {
        return Game.spriteFrames[this.attributes[6]].getDamageLevel(this.attributes[7], this.animFrame[0]);
    }
    
    public final int getFrameDelay() {
        return Game.spriteFrames[this.attributes[6]].getExtraTicks(this.attributes[7], this.animFrame[0]);
    }
    
    public final int getFrameMoveX() {
        return Game.spriteFrames[this.attributes[6]].getMove(this.attributes[7], this.animFrame[0]);
    }
    
    public final int getActionTicks() {
        return Game.spriteFrames[this.attributes[6]].getTotalTicks(this.attributes[7]);
    }
    
    public final int getElapsedTicks() {
        return Game.spriteFrames[this.attributes[6]].getElapsedTicks(this.attributes[7], this.animFrame);
    }
    
    /**
     * Players pass every event code to toggleCheat; other actors pass only codes below 10, so
     * codes 10 to 15 are never triggered by them. Returns true on tick 0 when the code is 1 to 7.
     */
    public final boolean processFrameEvent() {
        final int eventCode = Game.spriteFrames[this.attributes[6]].getEventCode(this.attributes[7], this.animFrame[0]);
        if (this instanceof PlayerActor) {
            toggleCheat(eventCode);
        }
        else if (eventCode < 10) {
            toggleCheat(eventCode);
        }
        return this.animFrame[1] == 0 && eventCode > 0 && eventCode < 8;
    }
    
    /**
     * The facing direction is moved by the frame's move distance, swapped in for stats[1] and then
     * restored. Mirrored with move 6, the step becomes -6, so direction 1 moves left.
     */
    public final void applyFrameMove() {
        final short move = (short)this.getFrameMoveX();
        if (move != 0) {
            final short step = this.stats[1];
            if (Entity.mirrored) {
                this.stats[1] = (short)(-move);
            }
            else {
                this.stats[1] = move;
            }
            this.moveBy(this.attributes[15], 0, 0);
            this.stats[1] = step;
        }
    }
    
    /**
     * State 100 makes updateState call updateMovement each tick until the target is reached or
     * four attempts are blocked.
     */
    public final void startMove(final int x, final int y, final int afterState, final boolean unused) {
        this.targetX = (short)x;
        this.targetY = (short)y;
        this.afterState = (short)afterState;
        this.stepCount = 0;
        this.setState((short)100);
        this.setFlag(2048);
        ++Entity.pendingMoves;
    }
    
    public final boolean isEngaged() {
        return this.hasFlag(256) || this.hasFlag(512);
    }
    
    /**
     * Returns 1 for 0 and 0 otherwise.
     */
    public static short isZero(final short value) {
        return (short)((value == 0) ? 1 : 0);
    }
    
    public static short isOne(final short value) {
        return (short)((value == 1) ? 1 : 0);
    }
    
    /**
     * Directions 0, 4 and 6 (the ones whose x decreases in moveBy) map to 0, and 1, 5 and 7 map to
     * 1. Directions 2 and 3 fall through to 0.
     */
    public static short stateToDirection(final short direction) {
        int animDirection = 0;
        switch (direction) {
            case 4:
            case 6:
            case 0: {
                animDirection = 0;
                break;
            }
            case 5:
            case 7:
            case 1: {
                animDirection = 1;
                break;
            }
        }
        return (short)animDirection;
    }
    
    /**
     * Copies animDirection into the [16] facing slot, except for 15-element records.
     */
    public void applyDirection() {
        if (this.attributes.length == 15) {
            return;
        }
        this.attributes[16] = this.animDirection;
    }
    
    public final void restoreDirection() {
        this.attributes[15] = this.savedDirection;
    }
    
    public final short getAttack() {
        return this.stats[6];
    }
    
    /**
     * Returns 1 when a > b and 0 otherwise, including when they are equal.
     */
    public static short greaterAsShort(final int a, final int b) {
        return (short)((a > b) ? 1 : 0);
    }
    
    /**
     * If fast mode was on, the 50 ms tick is restored before the flag is cleared. debugFlag and
     * showingLevelUp are left untouched.
     */
    public static void resetFlags() {
        if (Entity.fastMode) {
            Game.tickMillis = 50L;
        }
        Entity.fastMode = false;
        Entity.invincibleMode = false;
        Entity.slowMotion = false;
        Entity.debugView = false;
        Entity.autoFire = false;
        Entity.showHitBoxes = false;
        Entity.mirrored = false;
    }
    
    /**
     * Codes 2 and 9 to 14 toggle a mode, 8 shakes the screen, 15 resets all modes, and any other
     * code is ignored. Code 9 switches Game.tickMillis between 150 and 50.
     */
    public static void toggleCheat(final int code) {
        switch (code) {
            case 2: {
                Entity.mirrored = !Entity.mirrored;
                break;
            }
            case 8: {
                Game.shakeScreen(1, 400);
                break;
            }
            case 9: {
                Entity.fastMode = !Entity.fastMode;
                if (Entity.fastMode) {
                    Game.tickMillis = 150L;
                    break;
                }
                Game.tickMillis = 50L;
                break;
            }
            case 10: {
                Entity.invincibleMode = !Entity.invincibleMode;
                break;
            }
            case 11: {
                Entity.slowMotion = !Entity.slowMotion;
                break;
            }
            case 12: {
                Entity.debugView = !Entity.debugView;
                break;
            }
            case 13: {
                Entity.autoFire = !Entity.autoFire;
                break;
            }
            case 14: {
                Entity.showHitBoxes = !Entity.showHitBoxes;
                break;
            }
            case 15: {
                resetFlags();
                break;
            }
        }
    }
}
