/**
 * Runs crowd actors that attack the player through animation events and spawn further copies of
 * themselves. Only idle (0) and walk (1) run logic. An idle minion whose hit box meets Game.zones
 * starts walking and raises a static counter for its side, and when a walk animation finishes the
 * minion either spawns a new batch, once that counter counts down to zero, or turns non-solid.
 * playerSide minions claim one of four lane rows at init and later respawn across those lanes just
 * past the right screen edge. Class type 103 minions never spawn others and go back to idle after
 * each walk.
 */
public final class Minion extends Entity {

    boolean playerSide;
    /**
     * Shared by all minions whose playerSide is false: raised for each minion that starts walking
     * and lowered as each walk finishes. Reaching zero triggers a new batch.
     */
    private static int spawnTimer;
    /**
     * Counts walking playerSide minions; when it counts down to zero a new lane wave spawns and it
     * is set back to 3.
     */
    private static int reinforceTimer;
    /**
     * Makes a playerSide minion's idle decision run only once.
     */
    private boolean hasAttacked;
    /**
     * Lets exactly one playerSide minion on the second random branch drop out before others start
     * walking.
     */
    private static int guardCount;
    /**
     * Y rows of the four lanes; 0 marks a free slot.
     */
    private static int[] laneY;
    /**
     * Action per state: state 0 uses action 0, states 1 and 6 use 1, and state 8 uses 2.
     */
    private static short[][] stateFrames;
    /**
     * Set when the last attack frame hit the player; while set, updateState adds no extra ticks on
     * end frames.
     */
    private boolean handedOff;
    private int bounceCount;

    /**
     * playerSide chooses the side; the two sides run different walk and idle logic.
     */
    public Minion(final boolean playerSide) {
        this.playerSide = false;
        this.hasAttacked = false;
        this.bounceCount = 0;
        this.playerSide = playerSide;
    }

    public final boolean isActive() {
        return false;
    }

    public final byte[][] getFrameData() {
        return null;
    }

    public final void init() {
        // stats[6], the attack value, comes from attributes[15], and the starting state from
        // attributes[7]. A playerSide minion claims the first free lane, and once all four lanes
        // are taken it claims none.
        stats = new short[9];
        stats[6] = attributes[15];
        setState(attributes[7]);
        this.hasAttacked = false;
        if (this.playerSide) {
            for (int i = 0; i < 4; ++i) {
                if (Minion.laneY[i] == 0) {
                    Minion.laneY[i] = attributes[9];
                    return;
                }
            }
        }
    }

    public final boolean updateState() {
        switch (attributes[3]) {
            case 0: {
                this.onIdle();
                break;
            }
            case 1: {
                this.onWalk();
                break;
            }
        }
        // On an end frame that did not hit the player, the frame's extra ticks are added to the
        // tick counter.
        if (this.isFrameEnd() && !this.handedOff) {
            this.animFrame[1] += this.getFrameDelay();
        }
        return false;
    }
    
    public final void onWalk() {
        // On a playerSide event frame, the step becomes the frame duration and the minion moves in
        // direction 0, so the dx and dy arguments are unused. It hits the player only when
        // bounceCount is 0 and input is not locked.
        if (this.playerSide && this.isFrameEnd() && this.processFrameEvent()) {
            if (this.bounceCount > 0) {
                --this.bounceCount;
            }
            this.stats[1] = (short) this.getFrameDuration();
            this.handedOff = false;
            this.attributes[16] = 1;
            this.moveBy(0, this.stats[1], this.stats[1]);
            final short[] bodyBox = Game.players[0].getBodyBox();
            // The player's body box is cut to its bottom one-pixel row, so only the feet count for
            // the hit.
            bodyBox[1] = (short)(bodyBox[3] - 1);
            if (Game.players[0] != null && Game.players[0].isActive() && MathUtil.intersects(bodyBox, this.getAttackBox()) && this.bounceCount == 0 && !Game.inputLocked) {
                this.handedOff = true;
                // The player is turned by relative position: player x 120 against minion x 100
                // gives savedDirection 1.
                Game.players[0].savedDirection = greaterAsShort(Game.players[0].attributes[8], this.attributes[8]);
                Game.players[0].animDirection = isZero(this.attributes[16]);
                Game.players[0].setState((short) 25);
                Game.players[0].takeHit(this, 0);
            }
        }
        else if (!this.playerSide && this.isFrameEnd() && this.processFrameEvent() && !Game.inputLocked) {
            this.handedOff = false;
            this.attributes[16] = 1;
            final short[] bodyBox2 = Game.players[0].getBodyBox();
            // Class type 103 tests against the player's full body box; other types use only its
            // bottom row.
            if (Game.classType[this.attributes[0]] != 103) {
                bodyBox2[1] = (short)(bodyBox2[3] - 1);
            }
            if (Game.players[0] != null && Game.players[0].isActive() && MathUtil.intersects(this.getAttackBox(), bodyBox2)) {
                this.handedOff = true;
                Game.players[0].setState((short) 25);
                Game.players[0].takeHit(this, 0);
            }
        }
        if (this.isAnimationDone()) {
            if (!this.playerSide) {
                if (Game.classType[this.attributes[0]] == 103) {
                    this.setState((short)0);
                }
                else if (--Minion.spawnTimer == 0) {
                    final int count = MathUtil.random(2, 5);
                    Minion.spawnTimer += count;
                    for (int i = 0; i < count; ++i) {
                        final Minion minion = (Minion)Game.spawnActor(this, false);
                        minion.setPosition((short)MathUtil.random(Game.players[0].attributes[8] - 80, Game.players[0].attributes[8] + 80), (short)MathUtil.random(140, 270));
                        minion.setState((short)1);
                    }
                }
            }
            else {
                // While the minion is still right of cameraX-10 and its x exceeds its step, the
                // walk simply restarts.
                if (this.attributes[8] >= Game.cameraX - 10) {
                    if (this.attributes[8] > this.stats[1]) {
                        this.refreshAnimation();
                        return;
                    }
                }
                // Every lane but one random lane gets a minion at cameraX+250, just past the
                // 240-pixel screen, so cameraX 400 places them at x=650.
                if (--Minion.reinforceTimer == 0) {
                    final int skippedLane = MathUtil.random(0, 3);
                    // spawn one minion in every lane but a randomly chosen one
                    for (int j = 0; j < 4; ++j) {
                        if (j != skippedLane) {
                            final Minion minion2 = (Minion)Game.spawnActor(this, false);
                            minion2.setPosition((short)(240 + Game.cameraX + 10), (short)Minion.laneY[j]);
                            minion2.setState((short)1);
                            Minion.reinforceTimer = 3;
                        }
                    }
                }
            }
            // Non-103 minions end by becoming non-solid and setting flag 8192, which stops paint
            // drawing their effect.
            if (Game.classType[this.attributes[0]] != 103) {
                this.clearFlag(16);
                this.clearFlag(8);
                this.setFlag(8192);
            }
        }
    }
    
    public final void onIdle() {
        // Acts only while the hit box meets Game.zones and this minion has not already made its
        // decision.
        if (MathUtil.intersects(Game.zones, this.getHitBox()) && !this.hasAttacked) {
            if (!this.playerSide) {
                if (Game.classType[this.attributes[0]] != 103) {
                    // The extra increment counts this minion's own walk, and the batch of 1 to 4
                    // counts the spawned ones, so the counter matches the number of walks still to
                    // finish.
                    ++Minion.spawnTimer;
                    this.setDamageFlags();
                    this.setState((short)1);
                    final int count = MathUtil.random(1, 4);
                    Minion.spawnTimer += count;
                    for (int i = 0; i < count; ++i) {
                        final Minion minion = (Minion)Game.spawnActor(this, false);
                        minion.setPosition((short)MathUtil.random(Game.players[0].attributes[8] - 80, Game.players[0].attributes[8] + 80), (short)MathUtil.random(140, 270));
                        minion.setState((short)1);
                    }
                    return;
                }
                // A class type 103 minion attacks on event frames while idle, then walks when its
                // animation finishes.
                if (this.isFrameEnd() && this.processFrameEvent()) {
                    final short[] bodyBox = Game.players[0].getBodyBox();
                    if (Game.players[0] != null && Game.players[0].isActive() && MathUtil.intersects(this.getAttackBox(), bodyBox)) {
                        this.handedOff = true;
                        Game.players[0].setState((short)25);
                        Game.players[0].takeHit(this, 0);
                    }
                }
                if (this.isAnimationDone()) {
                    this.setState((short)1);
                }
            }
            else {
                this.hasAttacked = true;
                // On one coin side a playerSide minion drops out if three are already walking; on
                // the other the first one drops out and raises guardCount. Every other case falls
                // through and walks.
                if (MathUtil.random(0, 1) == 0) {
                    if (Minion.reinforceTimer >= 3) {
                        this.clearFlag(16);
                        this.clearFlag(8);
                        this.setFlag(8192);
                        return;
                    }
                }
                else if (Minion.guardCount == 0) {
                    this.clearFlag(16);
                    this.clearFlag(8);
                    this.setFlag(8192);
                    ++Minion.guardCount;
                    return;
                }
                ++Minion.reinforceTimer;
                this.setDamageFlags();
                this.setState((short)1);
            }
        }
    }
    
    public final void refreshAnimation() {
        // States 9 and above leave the current action unchanged.
        if (this.attributes[3] < Minion.stateFrames.length) {
            super.setFrame(Minion.stateFrames[this.attributes[3]][0]);
        }
    }
    
    static {
        Minion.spawnTimer = 0;
        Minion.reinforceTimer = 0;
        Minion.guardCount = 0;
        // All lane slots start at 0, meaning free, until playerSide minions fill them in init.
        Minion.laneY = new int[4];
        Minion.stateFrames = new short[][] { new short[1], { 1 }, new short[0], new short[0], new short[0], new short[0], { 1 }, new short[0], { 2 } };
    }
}
