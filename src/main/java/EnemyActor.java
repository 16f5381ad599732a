/*
 * Runs one enemy: init copies its configuration from attributes into the stats array, and
 * computeStats scales its combat numbers by a cubic level curve. After that, updateState either
 * walks a scripted path of step offsets or runs combat AI. In combat, each tick picks an
 * actionIndex from a set of cooldown counters and rectangle tests against player 0, turns it into
 * a facing, and then dispatches on the state number held in attributes[3]. setState is the only
 * way states change here: it records the previous state, clears stateTimer, refreshes the frame
 * and reloads stats[1] from the new frame's duration. takeHit and addHealth work out damage,
 * on-hit effects, fleeing and death, and updateDeath then pays out experience and spawns drops.
 * The static wave and slot fields are shared by every instance and decide which wave spawns start
 * active and which start hidden.
 */
import javax.microedition.lcdui.Graphics;

// Enemy NPC - AI-driven enemy character with multiple attack patterns
public final class EnemyActor extends Entity {
    
    // ==================== Constants ====================
    
    // Frame id for each action state (indexed by attributes[3])
    private static short[][] stateFrameTable = {
        {0},
        {0},
        {1},
        {2},
        {3},
        {4},
        {5},
        {6},
        {7},
        {8},
        {9},
        {},
        {11},
        {12},
        {13},
        {14},
        {14},
        {15},
        {16},
        {17},
        {18},
        {},
        {20},
        {21},
        {3},
        {24},
        {},
        {27},
        {28},
        {29},
        {30},
        {31},
        {32}
    };
    // ==================== Member Variables ====================
    
    private int actionIndex;
    /**
     * Set during a combat tick when the chosen facing is the exact opposite of the current one;
     * the walk and run states then drop back to state 1 to turn.
     */
    private boolean reversing;
    /**
     * Added to 4 when state 1 or the walk state starts a melee attack, so it picks the attack
     * state; setState clears it whenever state 1 is left.
     */
    private int attackVariant;
    /**
     * Latch that lets class type 18 flee only once; while it is false and HP is at least half,
     * refreshAnimation uses that type's alternative frames.
     */
    private boolean fledOnce = false;
    /**
     * True from init until the first path-mode tick, which applies the current segment's frame
     * once and clears it.
     */
    private boolean hasPath = false;
    private BuffEffect deathEffect;
    // Hit effects
    private BuffEffect shockEffect;
    /**
     * Each BuffEffect below is drawn by paint for one value of effectType, and the result of its
     * draw call drives the matching flag.
     */
    private BuffEffect flashEffect;
    private BuffEffect chargeEffect;
    private BuffEffect impactEffect;
    private BuffEffect burstEffect;
    private BuffEffect bossAura;
    /**
     * Length of the current on-hit effect in ticks; effectElapsed counts up to it, and the effect
     * is over when the two are equal.
     */
    private short effectTicks;
    /**
     * HP removed on every whole second of a type-0 effect; the equipment path never lets it drop
     * below 1.
     */
    private short dotDamage;
    private short effectElapsed;
    /**
     * Holds the negation of shockEffect's draw result from the last paint; damage over time is
     * applied only while it is true.
     */
    private boolean dotActive;
    private boolean flashActive;
    private boolean chargeActive;
    /**
     * Set from paint while impactEffect has not finished drawing; while set, updateState returns
     * early and the actor stays frozen.
     */
    private boolean stunned;
    /**
     * -1 means no effect, 0 damage over time, 1 a flash, 2 a charge followed by an impact that
     * stuns.
     */
    private byte effectType;
    // Attack cooldowns
    private int dashCooldown = -1;
    private int bashCooldown = -1;
    private int spitCooldown = -1;
    private int shotCooldown = -1;
    private int leapCooldown = -1;
    private int burstCooldown = -1;
    private int retreatCooldown = -1;
    /**
     * Ticks since the last takeHit; if it is above 5 when a hit arrives, the stats[15] tally
     * restarts from stats[14].
     */
    private int idleTicks;
    // Spawn wave system (static)
    public static int waveCount = 0;
    public static int waveSize = 0;
    public static int spawnedInWave = 0;
    public static int overflowCount = 0;
    /**
     * Counts wave spawns that ran off the left edge and were hidden.
     */
    private static int spawnCount = 0;
    // Entity slot management (static)
    private static int[] slotExpiry = new int[6];
    private static EnemyActor[] slotOwners = new EnemyActor[6];
    // Level-scaled parameters (12 growth curves)
    private short[] statValues = new short[12];
    public static final short[] defaultOffset = {0, 30};
    /**
     * One row per path segment: [0] step-table id, [1] repeat count, [2] repeats done, [3] next
     * step pair, [4] frame for the segment.
     */
    private short[][] pathSegments;
    private int loopCount;    // completed path loops
    /**
     * Makes the first death tick pay out experience once; later death ticks wait for the animation
     * to end before dropping loot.
     */
    private boolean expAwarded;
    // State and direction fields
    boolean critical;
    /**
     * Spit-branch aim; it stays -1 until that branch first aims, and while it is -1 no run action
     * is chosen there.
     */
    private int lastDirection = -1;
    /**
     * When a hit reached the player this tick, updateState skips adding the frame delay to
     * animFrame[1].
     */
    private boolean hitLanded;
    // Physics fields
    public short groundY;
    /**
     * When set, every hit the actor survives starts a five-second damage-over-time effect worth
     * half of the player's stats[6] per second.
     */
    boolean poisonOnHit;
    /**
     * Set by takeHit when the hit frame has a vertical speed; updateState then applies fallSpeed,
     * adds fallAccel, and clears it on reaching groundY.
     */
    private boolean falling;
    private short fallSpeed;
    private short fallAccel;
    

    // ==================== Initialization ====================
    public final void init() {
        // Indices 0 to 50 are used. stats[16] to stats[27] are the width and height pairs of six
        // trigger rectangles centred on the enemy, and stats[28] to stats[33] are their percent
        // chances, used pairwise in updateState's decision branches.
        stats = new short[51];
        savedDirection = attributes[15];
        animDirection = attributes[16];

        stats[16] = attributes[25];
        stats[17] = attributes[26];
        // Only the first rectangle has defaults: a non-positive width becomes 600 and a
        // non-positive height 200.
        if (stats[16] <= 0) stats[16] = 600;
        if (stats[17] <= 0) stats[17] = 200;
        stats[18] = attributes[27];
        stats[19] = attributes[28];
        stats[20] = attributes[29];
        stats[21] = attributes[30];
        stats[22] = attributes[31];
        stats[23] = attributes[32];
        stats[24] = attributes[33];
        stats[25] = attributes[34];
        stats[26] = attributes[35];
        stats[27] = attributes[36];
        stats[28] = attributes[37];

        stats[31] = attributes[40];
        stats[32] = attributes[41];
        stats[29] = attributes[38];
        stats[30] = attributes[39];
        stats[13] = attributes[23];
        stats[33] = attributes[42];
        stats[34] = attributes[43];  // spawn type (2 = wave spawn)
        stats[38] = attributes[44];  // state entered when combat AI starts
        stats[39] = attributes[47];
        stats[40] = attributes[48];
        stats[41] = attributes[49];
        stats[42] = attributes[50];
        stats[43] = attributes[51];
        stats[47] = attributes[52];
        stats[44] = attributes[45];  // growth curve template
        stats[45] = attributes[46];  // level
        stats[46] = attributes[55];
        stats[48] = attributes[56];
        stats[49] = attributes[53];  // 1 = boss
        // Stored one lower than the configured value.
        stats[50] = (short)(attributes[54] - 1);

        // Init all attack cooldowns to -1 (not started)
        dashCooldown = -1;
        bashCooldown = -1;
        spitCooldown = -1;
        shotCooldown = -1;
        leapCooldown = -1;
        retreatCooldown = -1;
        burstCooldown = -1;

        // RPG parameter growth
        computeStats();

        // Each actor gets its own effect objects, so their animation progress is per enemy; the
        // boss aura exists only when stats[49] is 1, the same test paint uses before drawing it.
        deathEffect = new BuffEffect(Game.effectSpriteId, (short) 66, 0, 0, 0, 0, false, 0, 100);
        shockEffect = new BuffEffect(Game.effectSpriteId, (short) 69, 0, 0, 0, 0, false, 0, 100);
        flashEffect = new BuffEffect(Game.effectSpriteId, (short) 70, 0, 0, 0, 0, false, 0, 100);
        chargeEffect = new BuffEffect(Game.effectSpriteId, (short) 71, 0, 0, 0, 0, false, 0, 100);
        impactEffect = new BuffEffect(Game.effectSpriteId, (short) 72, 0, 0, 0, 0, false, 0, 100);
        burstEffect = new BuffEffect(Game.effectSpriteId, (short) 73, 0, 0, 0, 0, false, 0, 100);
        if (stats[49] == 1) {
            bossAura = new BuffEffect(Game.effectSpriteId, (short) 68, 0, 0, 0, 0, false, -1, 100);
        }

        // Path system
        if (attributes[21] != -1) {
            hasPath = true;
            pathSegments = new short[MapData.paths[attributes[21]].length][5];
            for (int i = 0; i < pathSegments.length; i++) {
                for (int j = 0; j < pathSegments[0].length; j++) {
                    pathSegments[i][0] = MapData.paths[attributes[21]][i][0];
                    pathSegments[i][1] = MapData.paths[attributes[21]][i][1];
                    pathSegments[i][2] = 0;
                    pathSegments[i][3] = 1;
                    pathSegments[i][4] = MapData.paths[attributes[21]][i][2];
                }
            }
            // stats[35], the current segment, is still 0 from the new array, so the first
            // segment's frame is shown.
            setFrame(pathSegments[0][4]);
            stats[37] = 0; // path mode
        } else {
            // No path — go straight to combat AI
            stats[37] = 1;
            // stats[38] is the configured state for entering combat directly.
            setState(stats[38]);
        }

        // Wave spawn init
        if (stats[34] == 2) {
            // Find free entity slot
            for (int i = 0; i < slotExpiry.length; i++) {
                if (slotExpiry[i] > 0) continue;
                slotExpiry[i] = attributes[9];
                slotOwners[i] = this;
                break;
            }
            // Wave size grows with waveCount: the first waves draw from 2 to 4, waves past 5 up to
            // 10 draw from 4 to 6, and later waves keep whatever size is left over.
            if (waveCount <= 5 && waveSize == 0) {
                waveSize = MathUtil.random(2, 4);
            } else if (waveCount > 5 && waveCount <= 10 && waveSize == 0) {
                waveSize = MathUtil.random(4, 6);
            }
            if (spawnedInWave < waveSize) {
                // A coin flip launches the spawn, and so does the cap: with waveSize 4, once two
                // spawns have been held back, every further spawn in the wave launches. Both
                // launch choices head left, because actions 11 and 3 both map to facing 0.
                if (MathUtil.random(0, 1) == 0 || overflowCount >= 6 - waveSize) {
                    releaseSlot();
                    stats[37] = 1;
                    if (MathUtil.random(0, 1) == 0) {
                        setState((short) 3);
                        actionIndex = 11;
                    } else {
                        setState((short) 2);
                        actionIndex = 3;
                    }
                    // When the wave fills, waveCount moves on, which changes the size range used
                    // for later waves.
                    spawnedInWave++;
                    if (spawnedInWave == waveSize) {
                        waveCount++;
                    }
                    // Returning here skips the hiding below, so a launched spawn stays visible.
                    return;
                } else {
                    overflowCount++;
                }
            }
            // Held-back spawns, and spawns arriving after the wave is full, are hidden with the
            // same three flag changes used for death and leaving the map.
            setFlag(8192);
            clearFlag(16);
            clearFlag(8);
        }
    }

    
    /**
     * Each of the twelve values is a cubic in the level stats[45] with coefficients from template
     * stats[44], and each term is truncated separately. For example, a=0, b=0, c=150, d=1000 at
     * level 10 gives 1500/100 + 1000/100 = 25, while a d under 100 adds nothing. The cast to short
     * wraps results above 32767.
     */
    public final void computeStats() {
        int statIndex = stats[45];
        // Cubic growth curve per parameter: (a*l^3 + b*l^2 + c*l + d) / 100, each term divided separately
        for (int i = 0; i < 12; i++) {
            short a = GameData.growthTable[stats[44]][i][0];
            short b = GameData.growthTable[stats[44]][i][1];
            short c = GameData.growthTable[stats[44]][i][2];
            short d = GameData.growthTable[stats[44]][i][3];
            int val = (statIndex * statIndex * statIndex * a) / 100
                    + (statIndex * statIndex * b) / 100
                    + (c * statIndex) / 100
                    + d / 100;
            statValues[i] = (short)val;
        }
        // Current and maximum are set together, so a new enemy starts at full health; stats[4] and
        // stats[5] are filled the same way.
        stats[2] = statValues[1];   // current HP
        stats[3] = statValues[1];   // max HP
        stats[4] = statValues[3];
        stats[5] = statValues[3];
        stats[6] = statValues[4];   // attack
        stats[7] = statValues[5];   // defence
        stats[8] = statValues[6];
        stats[1] = statValues[7];   // move speed
    }

    

    // ==================== State System ====================
    public final void refreshAnimation() {
        // State 100, the scripted move, always shows frame 1.
        if (attributes[3] == 100) {
            super.setFrame((short) 1);
            return;
        }
        // States past the table, and those with an empty row, keep their current frame.
        if (attributes[3] < stateFrameTable.length && stateFrameTable[attributes[3]].length > 0) {
            // Class type 18 uses frames 28 to 31 until it flees or falls below half health; states
            // other than 1 to 6, 13 and 14 keep their frame in that case.
            if (Game.classType[attributes[0]] == 18 && !fledOnce && stats[2] >= stats[3] / 2) {
                if (attributes[3] == 1) {
                    super.setFrame((short) 28);
                } else if (attributes[3] == 2 || attributes[3] == 3) {
                    super.setFrame((short) 29);
                } else if (attributes[3] == 4 || attributes[3] == 5 || attributes[3] == 6) {
                    super.setFrame((short) 30);
                } else if (attributes[3] == 13 || attributes[3] == 14) {
                    super.setFrame((short) 31);
                }
            } else {
                // For example, state 17 shows frame 15 and state 24 shows frame 3.
                super.setFrame(stateFrameTable[attributes[3]][0]);
            }
        }
    }

    

    // ==================== Effects ====================

    public final void addHealth(int damageDealt) {
        // A positive amount heals and a negative one damages, and both show their size as floating
        // digits.
        stats[2] += damageDealt ;
        clampStats();
        String dmgStr = String.valueOf(Math.abs(damageDealt));
        // Second digit set while the damage-doubling flag is on
        int digitBase = 41 + (critical ? 10 : 0);
        for (int i = 0; i < dmgStr.length(); i++) {
            char digit = dmgStr.charAt(i);
            Effect.addEffect(Game.effectSpriteId, (short)(digitBase + digit - 48),
                attributes[8] + i * 15 - Game.cameraX, attributes[9] - 52 - Game.cameraY,
                0, 0, 0, 0, null, (byte)1);
        }
        // Actor type 18 flees once when dropping below half of max HP, e.g. under 50 of 100, while
        // it still has health left.
        if (Game.classType[attributes[0]] == 18 && !fledOnce && stats[2] < stats[3] / 2 && stats[2] > 0) {
            fledOnce = true;
            setState((short) 32);
            return;
        }
        // A death during knockdown state 20 is left to updateKnockdown, which sends the actor to
        // state 26 when its animation ends. Flag 16384 marks the actor as dying so that later hits
        // go straight to state 12.
        if (stats[2] <= 0 && attributes[3] != 20) {
            setState((short) 12);
            setFlag(16384);
        }
    }

    // ==================== AI System ====================

    public final boolean updateState() {
        // Every path through this method returns false.
        paused = false;
        // Damage over time / stun from hit effects
        if (effectElapsed < effectTicks) {
            effectElapsed++;
            if (dotActive) {
                if (effectElapsed % Game.ticksPerSecond == 0L) {
                    // Cleared so that damage-over-time numbers never use the doubled digit set.
                    critical = false;
                    addHealth(-dotDamage);
                }
            } else if (stunned) {
                paused = true;
                return false;
            }
        }
        // Gravity while knocked into the air
        if (falling) {
            if (attributes[9] + fallSpeed >= 0) {
                attributes[9] += fallSpeed;
                fallSpeed += fallAccel;
            }
            if (attributes[9] >= groundY) {
                if (attributes[3] == 15 || attributes[3] == 14) {
                    attributes[9] = groundY;
                }
                // Clears the airborne marker that takeHit set to 100.
                attributes[4] = 0;
                falling = false;
            } else if (attributes[9] <= 20 && (attributes[3] == 15 || attributes[3] == 14)) {
                attributes[9] = 20;
                fallSpeed = 1;
            }
        } else {
            groundY = attributes[9];
        }
        // Invincible mode
        if (super.invincibleMode && attributes[3] != 12 && attributes[3] != 13 && attributes[3] != 14 && attributes[3] != 15 && attributes[3] != 16 && attributes[3] != 22 && attributes[3] != 26) {
            setState((short) 1);
        }
        // Path mode moves by whole offsets from MapData.pathSteps with no AI. Pair 0 of a step
        // list is never used, because the pointer starts at 1.
        if (stats[37] == 0) { // Path mode
            if (hasPath) {
                // Frame 27 in a segment means keep the current frame.
                if (pathSegments[stats[35]][4] != 27) {
                    setFrame(pathSegments[stats[35]][4]);
                }
                hasPath = false;
            }
            if (stats[37] != 1) {
                short[][] cornerData = MapData.pathSteps;
                short pathId = pathSegments[stats[35]][0];
                short cornerIdx = pathSegments[stats[35]][3];
                int px = attributes[8] + cornerData[pathId][cornerIdx * 2];
                int py = attributes[9] + cornerData[pathId][cornerIdx * 2 + 1];
                // Clamps the new position to half a tile inside the map edges, e.g. 8 pixels with
                // 16-pixel tiles.
                if (px <= 0) {
                    px = Game.map.getTileWidth() >> 1;
                } else if (px >= Game.map.getPixelWidth()) {
                    px = Game.map.getPixelWidth() - (Game.map.getTileWidth() >> 1);
                }
                if (py <= 0) {
                    py = Game.map.getTileHeight() >> 1;
                } else if (py >= Game.map.getPixelHeight()) {
                    py = Game.map.getPixelHeight() - (Game.map.getTileHeight() >> 1);
                }
                setPosition((short) px, (short) py);
                pathSegments[stats[35]][3]++;
                // When the step list is used up, the segment repeats until it has run [1] times,
                // and then the next segment starts.
                if (pathSegments[stats[35]][3] >= cornerData[pathSegments[stats[35]][0]].length / 2) {
                    pathSegments[stats[35]][2]++;
                    if (pathSegments[stats[35]][2] < pathSegments[stats[35]][1]) {
                        pathSegments[stats[35]][3] = 1;
                    } else {
                        stats[35]++;
                        if (stats[35] < pathSegments.length) {
                            pathSegments[stats[35]][2] = 0;
                            setFrame(pathSegments[stats[35]][4]);
                        } else if (stats[36] == -1) {
                            stats[35] = 0;
                            for (int i = 0; i < pathSegments.length; i++) {
                                for (int k = 0; k < pathSegments[0].length; k++) {
                                    pathSegments[i][2] = 0;
                                    pathSegments[i][3] = 1;
                                }
                            }
                        } else if (stats[36] > loopCount + 1) {
                            stats[35] = 0;
                            for (int i = 0; i < pathSegments.length; i++) {
                                for (int k = 0; k < pathSegments[0].length; k++) {
                                    pathSegments[i][2] = 0;
                                    pathSegments[i][3] = 1;
                                }
                            }
                            loopCount++;
                        } else {
                            stats[37] = 1; // switch to combat AI
                            setState(stats[38]);
                        }
                    }
                }
            }
            // Path mode never reaches the combat code below on the same tick.
            return false;
        }
        // Combat AI mode
        if (MonsAI()) {
            return false;
        }

        // stateTimer gives the timeouts in states 0, 1, 10 and 23.
        stateTimer++;
        idleTicks++;
        // Wave spawns skip this block, so the actionIndex set in init keeps steering them.
        if (stats[34] != 2) {  // wave spawns keep their preset action
            actionIndex = 0;
            int dx = attributes[8] - Game.players[0].attributes[8];
            int dy = attributes[9] - Game.players[0].attributes[9];
            // dist is the straight-line distance to player 0, and dy is redone as the absolute
            // vertical gap. dist at most 16 with dy at most 4 counts as close range in the
            // branches below.
            int dist = MathUtil.sqrt(Math.abs(dx * dx + dy * dy));
            dy = Math.abs(attributes[9] - Game.players[0].attributes[9]);

            // Choose the next action from the running cooldown and the attack ranges
            if (!MathUtil.contains(attributes[8], attributes[9], new short[]{(short) (Game.viewBounds[0] - 10), Game.viewBounds[1], (short) (Game.viewBounds[2] + 10), Game.viewBounds[3]})) {
                dashCooldown = -1;
                spitCooldown = -1;
                shotCooldown = -1;
                leapCooldown = -1;
                burstCooldown = -1;
                retreatCooldown = -1;

                if (bashCooldown < 0) {
                    bashCooldown = 15;
                } else if (bashCooldown >= 0) {
                    bashCooldown--;
                }
                short dirIndex = getDirectionTo(Game.players[0].attributes[8], Game.players[0].attributes[9], 8);

                if (MathUtil.chance(80, 100)) {
                    if (Game.map.isWall(attributes[8] + 16, attributes[9]) || Game.map.isWall(attributes[8] - 16, attributes[9])) {
                        actionIndex = 2;
                    }
                    // getDirectionTo always returns 0 to 7, so this switch always sets a run
                    // action.
                    switch (dirIndex) {
                        case 0: actionIndex = 11; break;
                        case 1: actionIndex = 12; break;
                        case 2: actionIndex = 9; break;
                        case 3: actionIndex = 10; break;
                        case 4: actionIndex = 13; break;
                        case 5: actionIndex = 14; break;
                        case 6: actionIndex = 15; break;
                        case 7: actionIndex = 16; break;
                    }
                } else if (MathUtil.chance(80, 100)) {
                    switch (dirIndex) {
                        case 0: actionIndex = 3; break;
                        case 1: actionIndex = 4; break;
                        case 2: actionIndex = 1; break;
                        case 3: actionIndex = 2; break;
                        case 4: actionIndex = 5; break;
                        case 5: actionIndex = 6; break;
                        case 6: actionIndex = 7; break;
                        case 7: actionIndex = 8; break;
                    }
                } else {
                    actionIndex = 18;
                }
            } else if (bashCooldown >= 0 && dashCooldown < 0 && spitCooldown < 0 && shotCooldown < 0 && leapCooldown < 0 && burstCooldown < 0 && retreatCooldown < 0
                    || MathUtil.intersects(new short[]{(short)(Game.players[0].attributes[8] - 5), (short)(Game.players[0].attributes[9] - 20), (short)(Game.players[0].attributes[8] + 5), Game.players[0].attributes[9]}, new short[]{(short)(attributes[8] - stats[16] / 2), (short)(attributes[9] - stats[17] / 2), (short)(attributes[8] + stats[16] / 2), (short)(attributes[9] + stats[17] / 2)}) && MathUtil.percentChance(stats[28])
                    && dashCooldown < 0 && spitCooldown < 0 && shotCooldown < 0 && leapCooldown < 0 && burstCooldown < 0 && retreatCooldown < 0) {
                if (dist <= 16 && dy <= 4) {
                    bashCooldown = -1;
                    dashCooldown = -1;
                    spitCooldown = -1;
                    shotCooldown = -1;
                    retreatCooldown = -1;
                    burstCooldown = -1;
                    if (leapCooldown < 0) {
                        // A start value of 1 holds the branch for 3 ticks: the tick that sets it,
                        // then 1 to 0 and 0 to -1.
                        leapCooldown = 1;
                    } else if (leapCooldown >= 0) {
                        leapCooldown--;
                    }
                    actionIndex = 18;
                    attackVariant = MathUtil.random(3);
                } else {
                    dashCooldown = -1;
                    spitCooldown = -1;
                    shotCooldown = -1;
                    leapCooldown = -1;
                    burstCooldown = -1;
                    retreatCooldown = -1;
                    if (bashCooldown < 0) {
                        // A start value of 15 holds the branch for 17 ticks before other branches
                        // can win again.
                        bashCooldown = 15;
                    } else if (bashCooldown >= 0) {
                        bashCooldown--;
                    }
                    short dir = getDirectionTo(Game.players[0].attributes[8], Game.players[0].attributes[9], 8);
                    switch (dir) {
                        case 0: actionIndex = 3; break;
                        case 1: actionIndex = 4; break;
                        case 2: actionIndex = 1; break;
                        case 3: actionIndex = 2; break;
                        case 4: actionIndex = 5; break;
                        case 5: actionIndex = 6; break;
                        case 6: actionIndex = 7; break;
                        case 7: actionIndex = 8; break;
                    }
                }
            } else if (dashCooldown >= 0 && bashCooldown < 0 && spitCooldown < 0 && shotCooldown < 0 && leapCooldown < 0 && burstCooldown < 0 && retreatCooldown < 0
                    || MathUtil.intersects(new short[]{(short)(Game.players[0].attributes[8] - 5), (short)(Game.players[0].attributes[9] - 20), (short)(Game.players[0].attributes[8] + 5), Game.players[0].attributes[9]}, new short[]{(short)(attributes[8] - stats[18] / 2), (short)(attributes[9] - stats[19] / 2), (short)(attributes[8] + stats[18] / 2), (short)(attributes[9] + stats[19] / 2)}) && MathUtil.percentChance(stats[31])
                    && bashCooldown < 0 && spitCooldown < 0 && shotCooldown < 0 && leapCooldown < 0 && burstCooldown < 0 && retreatCooldown < 0) {
                bashCooldown = -1;
                spitCooldown = -1;
                shotCooldown = -1;
                leapCooldown = -1;
                retreatCooldown = -1;
                burstCooldown = -1;
                if (dashCooldown < 0) {
                    dashCooldown = 15;
                } else if (dashCooldown >= 0) {
                    dashCooldown--;
                }
                short dir = getDirectionTo(Game.players[0].attributes[8], Game.players[0].attributes[9], 8);
                // The dash direction passes through reverseDirection before mapping to a walk
                // action.
                byte dirVal = reverseDirection(dir);
                switch (dirVal) {
                    case 0: actionIndex = 3; break;
                    case 1: actionIndex = 4; break;
                    case 2: actionIndex = 1; break;
                    case 3: actionIndex = 2; break;
                    case 4: actionIndex = 5; break;
                    case 5: actionIndex = 6; break;
                    case 6: actionIndex = 7; break;
                    case 7: actionIndex = 8; break;
                }
            } else if (leapCooldown >= 0 && dashCooldown < 0 && spitCooldown < 0 && shotCooldown < 0 && bashCooldown < 0 && burstCooldown < 0 && retreatCooldown < 0
                    || MathUtil.intersects(new short[]{(short)(Game.players[0].attributes[8] - 5), (short)(Game.players[0].attributes[9] - 20), (short)(Game.players[0].attributes[8] + 5), Game.players[0].attributes[9]}, new short[]{(short)(attributes[8] - stats[20] / 2), (short)(attributes[9] - stats[21] / 2), (short)(attributes[8] + stats[20] / 2), (short)(attributes[9] + stats[21] / 2)}) && MathUtil.percentChance(stats[32])
                    && dashCooldown < 0 && spitCooldown < 0 && shotCooldown < 0 && bashCooldown < 0 && burstCooldown < 0 && retreatCooldown < 0) {
                if (dist <= 16 && dy <= 4) {
                    bashCooldown = -1;
                    spitCooldown = -1;
                    shotCooldown = -1;
                    leapCooldown = -1;
                    retreatCooldown = -1;
                    burstCooldown = -1;
                    if (dashCooldown < 0) {
                        dashCooldown = 15;
                    } else if (dashCooldown >= 0) {
                        dashCooldown--;
                    }
                } else {
                    bashCooldown = -1;
                    dashCooldown = -1;
                    spitCooldown = -1;
                    shotCooldown = -1;
                    retreatCooldown = -1;
                    burstCooldown = -1;
                    if (leapCooldown < 0) {
                        leapCooldown = 5;
                    } else if (leapCooldown >= 0) {
                        leapCooldown--;
                    }
                    actionIndex = 18;
                    attackVariant = MathUtil.random(3);
                }
            } else if (shotCooldown >= 0 && dashCooldown < 0 && spitCooldown < 0 && leapCooldown < 0 && bashCooldown < 0 && burstCooldown < 0 && retreatCooldown < 0
                    || MathUtil.intersects(new short[]{(short)(Game.players[0].attributes[8] - 5), (short)(Game.players[0].attributes[9] - 20), (short)(Game.players[0].attributes[8] + 5), Game.players[0].attributes[9]}, new short[]{(short)(attributes[8] - stats[22] / 2), (short)(attributes[9] - stats[23] / 2), (short)(attributes[8] + stats[22] / 2), (short)(attributes[9] + stats[23] / 2)}) && MathUtil.percentChance(stats[29])
                    && dashCooldown < 0 && spitCooldown < 0 && leapCooldown < 0 && bashCooldown < 0 && burstCooldown < 0 && retreatCooldown < 0) {
                bashCooldown = -1;
                dashCooldown = -1;
                spitCooldown = -1;
                leapCooldown = -1;
                retreatCooldown = -1;
                burstCooldown = -1;
                if (shotCooldown < 0) {
                    savedDirection = getDirectionTo(Game.players[0].attributes[8], Game.players[0].attributes[9], 8);
                    shotCooldown = 5;
                } else if (shotCooldown >= 0) {
                    shotCooldown--;
                }
                actionIndex = 17;
            } else if (spitCooldown >= 0 && dashCooldown < 0 && shotCooldown < 0 && leapCooldown < 0 && bashCooldown < 0 && burstCooldown < 0 && retreatCooldown < 0
                    || MathUtil.intersects(new short[]{(short)(Game.players[0].attributes[8] - 5), (short)(Game.players[0].attributes[9] - 20), (short)(Game.players[0].attributes[8] + 5), Game.players[0].attributes[9]}, new short[]{(short)(attributes[8] - stats[24] / 2), (short)(attributes[9] - stats[25] / 2), (short)(attributes[8] + stats[24] / 2), (short)(attributes[9] + stats[25] / 2)}) && MathUtil.percentChance(stats[30])
                    && dashCooldown < 0 && shotCooldown < 0 && leapCooldown < 0 && bashCooldown < 0 && burstCooldown < 0 && retreatCooldown < 0) {
                if (dist <= 16 && dy <= 4) {
                    bashCooldown = -1;
                    dashCooldown = -1;
                    spitCooldown = -1;
                    shotCooldown = -1;
                    retreatCooldown = -1;
                    burstCooldown = -1;
                    if (leapCooldown < 0) {
                        leapCooldown = 1;
                    } else if (leapCooldown >= 0) {
                        leapCooldown--;
                    }
                    actionIndex = 18;
                    attackVariant = MathUtil.random(3);
                } else {
                    bashCooldown = -1;
                    dashCooldown = -1;
                    leapCooldown = -1;
                    shotCooldown = -1;
                    retreatCooldown = -1;
                    burstCooldown = -1;
                    if (spitCooldown < 0) {
                        spitCooldown = 15;
                    } else if (spitCooldown >= 0) {
                        spitCooldown--;
                    }
                    if (spitCooldown > 10) {
                        lastDirection = getDirectionTo(Game.players[0].attributes[8], Game.players[0].attributes[9], 8);
                    }
                    switch (lastDirection) {
                        case 0: actionIndex = 11; break;
                        case 1: actionIndex = 12; break;
                        case 2: actionIndex = 9; break;
                        case 3: actionIndex = 10; break;
                        case 4: actionIndex = 13; break;
                        case 5: actionIndex = 14; break;
                        case 6: actionIndex = 15; break;
                        case 7: actionIndex = 16; break;
                    }
                }
            } else if (burstCooldown >= 0 && dashCooldown < 0 && spitCooldown < 0 && leapCooldown < 0 && bashCooldown < 0 && shotCooldown < 0 && retreatCooldown < 0
                    || MathUtil.intersects(new short[]{(short)(Game.players[0].attributes[8] - 5), (short)(Game.players[0].attributes[9] - 20), (short)(Game.players[0].attributes[8] + 5), Game.players[0].attributes[9]}, new short[]{(short)(attributes[8] - stats[26] / 2), (short)(attributes[9] - stats[27] / 2), (short)(attributes[8] + stats[26] / 2), (short)(attributes[9] + stats[27] / 2)}) && MathUtil.percentChance(stats[33])
                    && dashCooldown < 0 && spitCooldown < 0 && leapCooldown < 0 && bashCooldown < 0 && shotCooldown < 0 && retreatCooldown < 0) {
                bashCooldown = -1;
                dashCooldown = -1;
                spitCooldown = -1;
                leapCooldown = -1;
                retreatCooldown = -1;
                shotCooldown = -1;
                if (burstCooldown < 0) {
                    burstCooldown = 5;
                } else if (burstCooldown >= 0) {
                    burstCooldown--;
                }
                savedDirection = getDirectionTo(Game.players[0].attributes[8], Game.players[0].attributes[9], 8);
                actionIndex = 19;
            } else if (dist <= 16 && dy <= 4) {
                bashCooldown = -1;
                spitCooldown = -1;
                shotCooldown = -1;
                leapCooldown = -1;
                retreatCooldown = -1;
                burstCooldown = -1;
                if (dashCooldown < 0) {
                    dashCooldown = 15;
                } else if (dashCooldown >= 0) {
                    dashCooldown--;
                }
            } else {
                bashCooldown = -1;
                dashCooldown = -1;
                spitCooldown = -1;
                leapCooldown = -1;
                burstCooldown = -1;
                shotCooldown = -1;
                if (retreatCooldown < 0) {
                    retreatCooldown = 2;
                } else if (retreatCooldown >= 0) {
                    retreatCooldown--;
                }
                actionIndex = 0;
            }
        }
        // animDirection always tracks the player, while savedDirection takes the facing of the
        // chosen walk or run action; walk 3 and run 11, for example, both mean facing 0.
        reversing = false;
        animDirection = reverseDirection(getDirectionTo(Game.players[0].attributes[8], Game.players[0].attributes[9], 8));
        switch (actionIndex) {
            case 1:
            case 9:
                savedDirection = 2;
                break;
            case 2:
            case 10:
                savedDirection = 3;
                break;
            case 3:
            case 11:
                savedDirection = 0;
                break;
            case 4:
            case 12:
                savedDirection = 1;
                break;
            case 5:
            case 13:
                savedDirection = 4;
                break;
            case 6:
            case 14:
                savedDirection = 5;
                break;
            case 7:
            case 15:
                savedDirection = 6;
                break;
            case 8:
            case 16:
                savedDirection = 7;
                break;
        }
        // Wanted direction is the reverse of the current one
        if (savedDirection == 2 && attributes[15] == 3) {
            reversing = true;
        } else if (savedDirection == 3 && attributes[15] == 2) {
            reversing = true;
        } else if (savedDirection == 0 && attributes[15] == 1) {
            reversing = true;
        } else if (savedDirection == 1 && attributes[15] == 0) {
            reversing = true;
        } else if (savedDirection == 4 && attributes[15] == 7) {
            reversing = true;
        } else if (savedDirection == 7 && attributes[15] == 4) {
            reversing = true;
        } else if (savedDirection == 5 && attributes[15] == 6) {
            reversing = true;
        } else if (savedDirection == 6 && attributes[15] == 5) {
            reversing = true;
        }
        // Template 5 always faces direction 1 whatever was chosen.
        if (stats[44] == 5) {
            animDirection = 1;
            savedDirection = 1;
        }

        if (isFrameEnd()) {
            applyFrameMove();
        }

        // Dispatch on the current state number.
        switch (attributes[3]) {
            case 0:
                if (stateTimer > 40) {
                    setState((short) 1);
                }
                break;
            case 1:
                // Action 0 idles until 40 ticks pass, then walks 70% of the time and otherwise
                // waits in state 23. Walk actions turn first and move only once the facing
                // matches.
                switch (actionIndex) {
                    case 0:
                        if (stateTimer > 40) {
                            if (MathUtil.chance(70, 100)) {
                                setState((short) 2);
                            } else {
                                setState((short) 23);
                            }
                        }
                        moveBy(-1, 0, 0);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        if (attributes[15] != savedDirection) {
                            applyDirection();
                            restoreDirection();
                        } else {
                            setState((short) 2);
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        setState((short) 3);
                        break;
                    case 17:
                        setState((short) 8);
                        break;
                    case 18:
                        // attackVariant is added to 4 here, before setState clears it on leaving
                        // state 1.
                        setState((short) (4 + attackVariant));
                        break;
                    case 19:
                        setState((short) 24);
                        break;
                }
                break;
            case 2:
                updateWalk();
                break;
            // Run state: it goes back to idle to turn round, and otherwise moves by the current
            // frame speed in stats[1].
            case 3:
                if (reversing) {
                    setState((short) 1);
                } else {
                    switch (actionIndex) {
                        case 0: setState((short) 1); break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (attributes[15] != savedDirection) {
                                applyDirection();
                                restoreDirection();
                            }
                            moveBy(attributes[15], stats[1], stats[1]);
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            if (attributes[15] != savedDirection) {
                                applyDirection();
                                restoreDirection();
                            }
                            // Wave spawns run straight to the left edge and leave
                            if (stats[34] == 2) {
                                attributes[15] = 0;
                                attributes[16] = 0;
                                moveBy(attributes[15], stats[1], 0);
                                if (attributes[8] <= stats[1]) {
                                    spawnCount++;
                                    setFlag(8192);
                                    clearFlag(16);
                                    clearFlag(8);
                                }
                            } else {
                                moveBy(attributes[15], stats[1], stats[1]);
                            }
                            break;
                        case 17:
                            setState((short) 8);
                            break;
                        case 18:
                            setState((short) 7);
                            break;
                        case 19:
                            setState((short) 24);
                            break;
                        default: break;
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
                // Melee attack states: damage is dealt only on frame ends. When the animation
                // finishes, control returns to the state that matches the current action.
                savedDirection = isZero(attributes[16]);
                restoreDirection();
                moveBy(attributes[15], stats[1], stats[1]);
                if (isFrameEnd()) {
                    hitPlayer();
                }
                switch (actionIndex) {
                    case 0:
                        if (isAnimationDone()) {
                            setState((short) 1);
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        if (isAnimationDone()) {
                            setState((short) 2);
                        }
                        if (attributes[15] != savedDirection) {
                            applyDirection();
                            restoreDirection();
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        if (isAnimationDone()) {
                            setState((short) 3);
                        }
                        if (attributes[15] != savedDirection) {
                            applyDirection();
                            restoreDirection();
                        }
                        break;
                    case 17:
                        setState((short) 8);
                        break;
                    case 18:
                        if (isAnimationDone()) {
                            setState((short) 1);
                        }
                        break;
                    case 19:
                        setState((short) 24);
                        break;
                    default: break;
                }
                break;
            // States 7 and 8 end back in idle and hit the player on each frame end.
            case 7:
                if (isAnimationDone()) {
                    setState((short) 1);
                }
                moveBy(attributes[15], stats[1], stats[1]);
                if (isFrameEnd()) {
                    hitPlayer();
                }
                break;
            case 8:
                if (isAnimationDone()) {
                    setState((short) 1);
                }
                moveBy(attributes[15], stats[1], stats[1]);
                if (isFrameEnd()) {
                    hitPlayer();
                }
                break;
            case 9:
                // Moves along a facing derived from the reverse of the direction to the player.
                short toPlayer = getDirectionTo(Game.players[0].attributes[8], Game.players[0].attributes[9], 8);
                savedDirection = stateToDirection(reverseDirection(toPlayer));
                restoreDirection();
                if (isAnimationDone()) {
                    setState((short) 1);
                }
                moveBy(attributes[15], stats[1], stats[1]);
                break;
            case 10:
                // Grab hold: it ends after 30 ticks, or sooner once the player's grabbedSlot is
                // -1, and then releases the player to state 0.
                if (stateTimer > 30 || Game.players[0].grabbedSlot == -1) {
                    setState((short) 1);
                    Game.players[0].setState((short)0);
                }
                break;
            case 12:
            case 26:
                updateDeath();
                break;
            case 13:
                // Hurt states 13 and 14 end only after the animation finishes and the fall has
                // landed, and snap y to groundY then.
                if (isAnimationDone() && !falling) {
                    attributes[9] = groundY;
                    setState((short) 1);
                }
                moveBy(attributes[15], getFrameDuration(), stats[1]);
                // A non-zero frame x move replaces the speed used on the following ticks.
                if (isFrameEnd() && getFrameMoveX()!= 0) {
                    stats[1] = (short) getFrameMoveX();
                }
                break;
            case 14:
                if (isAnimationDone() && !falling) {
                    attributes[9] = groundY;
                    setState((short) 1);
                }
                moveBy(attributes[15], getFrameDuration(), stats[1]);
                break;
            // Launched state: while it flies the actor strikes other enemies, is pushed sideways
            // by the frame duration on top of its normal move, and is kept 8 pixels inside the map
            // edges.
            case 15:
                if (isAnimationDone() && !falling) {
                    setState((short) 22);
                    attributes[9] = groundY;
                }
                hitNearbyEnemies();
                moveBy(attributes[15], stats[1], stats[1]);
                if (attributes[15] == 0) {
                    attributes[8] -= getFrameDuration();
                } else if (attributes[15] == 1) {
                    attributes[8] += getFrameDuration();
                }
                if (attributes[8] <= 0) {
                    attributes[8] = 8;
                } else if (attributes[8] >= Game.map.getPixelWidth()) {
                    attributes[8] = (short) (Game.map.getPixelWidth() - 8);
                }
                break;
            case 16:
                updateLeap();
                break;
            case 17:
            case 18:
                updateCast();
                break;
            case 19:
                updateRetreat();
                break;
            case 20:
                updateKnockdown();
                break;
            case 22:
                updateRecover();
                break;
            case 23:
                updateWait();
                break;
            case 24:
                updateShoot();
                break;
            case 32:
                if (isAnimationDone()) {
                    setState((short) 1);
                }
                break;
            case 100:
                moveToTarget();
                break;
        }

        // Only when no hit reached the player this tick does a frame end add its delay to
        // animFrame[1].
        if (isFrameEnd() && !hitLanded) {
            animFrame[1] += getFrameDelay();
        }
        return false;
    }

    

    // ==================== Movement System ====================
    public final void updateWalk() {
        // Walk state logic, the slower twin of state 3: turn back to idle to reverse, step toward
        // the saved facing, or hand run and attack actions on to their states.
        if (reversing) {
            setState((short) 1);
            return;
        }
        switch (actionIndex) {
            case 0: setState((short) 1); return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (attributes[15] != savedDirection) {
                    applyDirection();
                    restoreDirection();
                }
                // Wave spawns walk left with no vertical step and are hidden once within one speed
                // step of the left edge.
                if (stats[34] == 2) {
                    attributes[15] = 0;
                    attributes[16] = 0;
                    moveBy(attributes[15], stats[1], 0);
                    if (attributes[8] <= stats[1]) {
                        spawnCount++;
                        setFlag(8192);
                        clearFlag(16);
                        clearFlag(8);
                    }
                } else {
                    moveBy(attributes[15], stats[1], stats[1]);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                setState((short) 3);
                break;
            case 17:
                setState((short) 8);
                break;
            case 18:
                setState((short) (4 + attackVariant));
                break;
            case 19:
                setState((short) 24);
                break;
        }
    }

    // ==================== Death System ====================

    public final void updateDeath() {
        // Death sequence for states 12 and 26: a puff on each frame end, experience on the first
        // tick, and loot plus hiding once the animation ends.
        int petBonus;

        if (isFrameEnd())  Effect.addEffect(Game.effectSpriteId, (short) 66,
            attributes[8] - Game.cameraX, attributes[9] - 10 - Game.cameraY, 0, 0, 0, 0, null, (byte)1);
        
        if (!expAwarded) {
            // First tick: award experience once
            petBonus = statValues[11];
            if (Game.players[0].activePet != null) {
                Game.players[0].activePet.stats[15] +=  petBonus / 2;
                petBonus += Game.players[0].activePet.stats[23] * statValues[11] / 100;
            }
            // A player 15 or more levels above the enemy gains only 1 point outside trial and
            // arena modes; level 30 against 15 qualifies.
            if (Game.players[0].stats[0] - 15 >= stats[45]
                    && !Game.trialMode && !Game.arenaMode) {
                Game.players[0].exp++;
            } else {
                Game.players[0].exp += petBonus;
            }
            stateTimer = 2;
            expAwarded = true;
        } else if (isAnimationDone()) {
            // petBonus is reused here as a drop-chance bonus from the player's stats[32] and the
            // pet's stats[22]. itemDrops starts at -1 so that the first drop made lands at offset
            // 0.
            int itemDrops = -1;
            petBonus = Game.players[0].stats[32];
            if (Game.players[0].activePet != null) petBonus += Game.players[0].activePet.stats[22];

            Entity drop;
            // A loot drop comes with 50% chance when stats[39] is configured; the index is then
            // redrawn from 0 to 7, and drop.stats[14] 2 marks it as loot.
            if (stats[39] != -1 && MathUtil.percentChance(50) && (drop = Game.getPrototype(EnemyBullet.poolId)) instanceof EnemyBullet) {
                itemDrops++;
                drop = Game.spawnActor(drop, false);
                drop.setPosition(attributes[8], (short) (groundY + 3));
                stats[39] = (short) MathUtil.random(0, 7);
                drop.attributes[7] = GameData.lootTable[stats[39]][0];
                drop.stats[14] = 2;
                drop.stats[15] = stats[39];
                General.drops.addElement(drop);
            }

            // A gear drop takes the configured chance plus the bonus, and sits 4 pixels right for
            // each earlier drop: 4 after a loot drop, 0 alone.
            if (MathUtil.percentChance(stats[42] + petBonus) && stats[41] != -1 && (drop = Game.getPrototype(EnemyBullet.poolId)) instanceof EnemyBullet) {
                itemDrops++;
                if ((drop = Game.spawnActor(drop, false)) != null) {
                    drop.setPosition((short) (attributes[8] + (itemDrops << 2)), (short) (groundY + 3));
                    drop.attributes[7] = GameData.gearTable[stats[41]][0];
                    drop.stats[14] = 1;
                    drop.stats[15] = stats[41];
                    General.drops.addElement(drop);
                }
            }

            ItemDrop item;
            if (MathUtil.percentChance(50) && stats[46] != 0 && (drop = Game.getPrototype(EnemyBullet.itemPoolId)) instanceof ItemDrop && (item = (ItemDrop) Game.spawnActor(drop, false)) != null) {
                item.setPosition(attributes[8], (short) (groundY + 3));
                General.drops.addElement(item);
            }

            // Hides the corpse with the same flag changes used for held-back and departed wave
            // spawns.
            setFlag(8192);
            clearFlag(16);
            clearFlag(8);

            Game.killCount++;
            System.out.println("jifen"+Game.killCount);
        }
        // The body keeps its frame motion on every death tick.
        moveBy(attributes[15], stats[1], stats[1]);
    }

    // ==================== Jump Attack System ====================
    private void updateLeap() {
        // State 16 strikes nearby enemies on frame events and recovers through state 22.
        if (isAnimationDone()) {
            setState((short) 22);
        }
        hitNearbyEnemies();
        moveBy(attributes[15], stats[1], stats[1]);
    }

    // ==================== Attack System ====================
    private void updateCast() {
        // States 17 and 18 lead into the grab hold of state 10.
        if (isAnimationDone()) {
            setState((short) 10);
        }
    }

    /**
     * State 19 moves with its frames and recovers through state 22.
     */
    private void updateRetreat() {
        if (isAnimationDone()) {
            setState((short) 22);
        }
        moveBy(attributes[15], stats[1], stats[1]);
    }

    // Knocked down: dies if out of HP once the animation ends
    private void updateKnockdown() {
        // State 20 is where deaths during knockdown are settled, because addHealth does not switch
        // state 20 to state 12.
        if (isAnimationDone()) {
            if (stats[2] <= 0) {
                setState((short) 26);
                setFlag(16384);
            } else {
                setState((short) 22);
            }
        }
        hitNearbyEnemies();
        moveBy(attributes[15], stats[1], stats[1]);
    }

    /**
     * State 22 returns to idle when its animation ends.
     */
    private void updateRecover() {
        if (isAnimationDone()) {
            setState((short) 1);
        }
        moveBy(-1, 0, 0);
    }

    /**
     * State 23 waits 40 ticks, then returns to idle.
     */
    private void updateWait() {
        if (stateTimer > 40) {
            setState((short) 1);
        }
    }

    // ==================== Projectile Attack System ====================
    private void updateShoot() {
        // State 24 fires on each frame end. A non-negative bullet id in attributes[22] launches it
        // from the attack box's x at the actor's y, raised by the box top's distance from y and
        // facing left when attributes[16] is 0; otherwise a melee hit is tried.
        if (isFrameEnd()) {
            if (attributes[22] >= 0) {
                short fireX = getAttackBox()[0];
                short fireY = getAttackBox()[1];
                Effect.spawnBullet(new StringBuffer().append("Enemy ").append(attributes[1]).append(": bulletID=").append(attributes[22]).toString(),
                    attributes[22], attributes[16] == 0, fireX, attributes[9], Math.abs(fireY - attributes[9]), this);
            } else {
                hitPlayer();
            }
        }
        if (isAnimationDone()) {
            setState((short) 1);
        }
    }

    // ==================== Scripted Movement ====================
    public final void moveToTarget() {
        // State 100 walks straight to targetX and targetY: it settles x first, then y, using
        // direction 0 left, 1 right, 2 up, 3 down.
        int dir;
        if (attributes[8] < targetX) {
            dir = 1;
        } else if (attributes[8] > targetX) {
            dir = 0;
        } else if (attributes[9] < targetY) {
            dir = 3;
        } else if (attributes[9] > targetY) {
            dir = 2;
        } else {
            dir = 1;
        }
        if (dir != attributes[15]) {
            setDirection((short) dir);
            animDirection = reverseDirection((short) dir);
            applyDirection();
        }
        // stepCount grows on each step moveBy reports as failed, so a blocked actor gives up after
        // 4.
        if (!moveBy(attributes[15], 0, 0)) {
            stepCount++;
        }
        // If the computed nextX or nextY has passed the target on the current axis, the actor
        // snaps onto the target instead of overshooting.
        switch (attributes[15]) {
            case 0: // move left
                if (nextX < targetX) attributes[8] = targetX;
                break;
            case 1: // move right
                if (nextX > targetX) attributes[8] = targetX;
                break;
            case 2: // move up
                if (nextY < targetY) attributes[9] = targetY;
                break;
            case 3: // move down
                if (nextY > targetY) attributes[9] = targetY;
                break;
        }
        // On arrival or giving up, the actor idles facing afterState, and a move carrying flag
        // 2048 reduces the shared pendingMoves count once.
        if (stepCount >= 4 || attributes[8] == targetX && attributes[9] == targetY) {
            setState((short) 1);
            setDirection(afterState);
            animDirection = reverseDirection(afterState);
            applyDirection();
            if (hasFlag(2048)) {
                clearFlag(2048);
                pendingMoves--;
            }
        }
    }

    

    // ==================== Rendering ====================
    public final void paint(Graphics g, int x, int y) {
        // The sprite is mirrored when attributes[16] is 0.
        SpriteFrame spriteFrameData = getAnimation();
        if (spriteFrameData == null) {
            return;
        }
        spriteFrameData.draw(g, attributes[7], animFrame[0], x, y, attributes[16] == 0);
        // While the actor is paused, hidden or slowed, and the player is not stunned, animation 11
        // still gets a full AI tick from paint. The effect timer also advances here, as in
        // updateState.
        if (super.paused || super.hidden || super.slowMotion) {
            if (!Game.players[0].stunned) {
                if (super.attributes[7] == 11) {
                    updateState();
                }
                paused = false;
                if (effectElapsed < effectTicks) {
                    effectElapsed++;
                    if (dotActive) {
                        if (effectElapsed % Game.ticksPerSecond == 0L) {
                            critical = false;
                            addHealth(-dotDamage);
                        }
                    } else if (stunned) {
                        paused = true;
                    }
                }
            }
        }
        // Hidden actors show no health bar.
        if (!hasFlag(8192)) {
            paintHealthBar(g, stats[2], stats[3]);
            paintEffect(g, x, y - 50);
        }
        // While the effect timer runs, the draw results set the effect flags: type 0 sets
        // dotActive, type 1 ends the effect when the flash finishes, and type 2 sets stunned while
        // the impact is still drawing after the charge.
        if (effectElapsed != effectTicks) {
            switch (effectType) {
                case 0:
                    dotActive = !shockEffect.draw(g, attributes[8] - Game.cameraX, (attributes[9] - Game.cameraY) - 39, 100);
                    break;
                case 1:
                    flashActive = !flashEffect.draw(g, attributes[8] - Game.cameraX, attributes[9] - Game.cameraY, 100);
                    if (!flashActive) {
                        effectElapsed = effectTicks = 0;
                        break;
                    }
                    break;
                case 2:
                    chargeActive = !chargeEffect.draw(g, attributes[8] - Game.cameraX, attributes[9] - Game.cameraY, 100);
                    if (!chargeActive) {
                        stunned = !impactEffect.draw(g, attributes[8] - Game.cameraX, attributes[9] - Game.cameraY, 100);
                        break;
                    }
                    break;
            }
        } else {
            // After a type-2 effect ends, its burst keeps being drawn.
            switch (effectType) {
                case 2:
                    burstEffect.draw(g, attributes[8] - Game.cameraX, attributes[9] - Game.cameraY, 100);
                    break;
            }
        }
        if (stats[2] <= 0) {
            deathEffect.draw(g, attributes[8] - Game.cameraX, attributes[9] - Game.cameraY, 100);
        }
        if (stats[49] == 1) {
            bossAura.draw(g, attributes[8] - Game.cameraX, attributes[9] - Game.cameraY, 100);
        }
    }

    /** A kind's own fighting rule, ahead of the shared one; true when it has taken the tick. None has one. */
    private boolean MonsAI() {
        // Always false, so updateState always goes on to the shared decision code.
        return false;
    }

    /** Gives back the wave slot that init took for this spawn. */
    private void releaseSlot() {
        // Clears every slot that points at this actor, so init's search for a free slot can reuse
        // it.
        for (int i = 0; i < slotOwners.length; i++) {
            if (slotOwners[i] == this) {
                slotOwners[i] = null;
                slotExpiry[i] = 0;
            }
        }
    }

    public final byte[][] getFrameData() {
        return null;
    }

    // ==================== Damage Detection ====================
    public final boolean isActive() {
        // HP of exactly 0 passes this first test; the dying states are excluded next.
        if (stats != null) {
            if (stats[2] < 0) {
                return false;
            }
        }
        if (attributes[3] == 12 || attributes[3] == 26) {
            return false;
        }
        // The actor counts as hittable when flags 16 and 8 are set and it is not hidden. Hurt
        // states 13 and 14 count only in their last 8 ticks, and states 15 and 16 only once their
        // remaining ticks are negative. A stun makes any remaining case count.
        if (hasFlag(16) && hasFlag(8) && !hasFlag(8192) && attributes[3] != 12
                && (attributes[3] != 13 || getActionTicks() - getElapsedTicks() < 8)
                && (attributes[3] != 14 || getActionTicks() - getElapsedTicks() < 8)
                && (attributes[3] != 15 || getActionTicks() - getElapsedTicks() < 0)
                && (attributes[3] != 16 || getActionTicks() - getElapsedTicks() < 0)
                && attributes[3] != 22 && attributes[3] != 26 && attributes[3] != 20 && attributes[3] != 32) {
            return true;
        }
        if (stunned) {
            return true;
        }
        return false;
    }

    /**
     * The new state's frame is set before stats[1] is reloaded from its duration, so each state
     * change replaces the computed move speed with that frame's value.
     */
    public final void setState(short state) {
        lastState = attributes[3];
        attributes[3] = state;
        stateTimer = 0;
        applyDirection();
        restoreDirection();
        switch (lastState) {
            case 1: 
                attackVariant = 0;
                break;
        }
        switch (attributes[3]) {
            // Entering the grab hold always leaves path mode.
            case 10:
                stats[37] = 1;
                break;
        }
        refreshAnimation();
        stats[1] = (short)getFrameDuration();
    }

    // ==================== Frame Event Triggers ====================
    // Hits other enemies caught in the attack box
    private void hitNearbyEnemies() {
        // Runs only on a frame end that has a frame event. Each other enemy in range, at a similar
        // y, engaged and overlapping the attack box is put into hurt state 13 plus the frame
        // damage, and is passed attack minus 5, negated: attack 20 passes -15.
        if (isFrameEnd() && processFrameEvent()) {
            for (int t = 0; t < Game.enemyCount; t++) {
                Entity other;
                if ((other = Game.actors[Game.enemyIds[t]]) != null && other != this && isNearY(other)
                        && other.isEngaged() && other.isActive() && MathUtil.intersects(getAttackBox(), other.getBodyBox())) {
                    other.savedDirection = greaterAsShort(other.attributes[8], attributes[8]);
                    other.animDirection = attributes[16];
                    other.setState((short) (13 + getFrameDamage()));
                    other.takeHit(this, -(stats[6] - 5));
                }
            }
            hitObjects();
        }
    }

    /**
     * Each object near in y and overlapping the attack box is hit with damage 0.
     */
    private void hitObjects() {
        int idx = 0;
        while (idx < Game.objectCount) {
            Entity ent;
            if ((ent = Game.actors[Game.objectIds[idx]]) != null && isNearY(ent)) {
                if (ent.isActive() && MathUtil.intersects(getAttackBox(), ent.getBodyBox())) {
                    ent.takeHit(this, 0);
                }
            }
            idx++;
        }
    }

    /**
     * hitLanded is true only when the last frame-event hit reached the player. Multi-hit frames
     * shake the screen.
     */
    private void hitPlayer() {
        // The player goes into state 23 plus the frame damage and takes this enemy's attack. A
        // frame power above 1 shakes the screen.
        if (isFrameEnd() && processFrameEvent()) {
            hitLanded = false;
            if (Game.players[0] != null && Game.players[0].isActive() && isNearY(Game.players[0])) {
                if (MathUtil.intersects(getAttackBox(), Game.players[0].getBodyBox())) {
                    Game.players[0].savedDirection = greaterAsShort(Game.players[0].attributes[8], attributes[8]);
                    Game.players[0].animDirection = attributes[16];
                    Game.players[0].setState((short)(23 + getFrameDamage()));
                    int power = Game.spriteFrames[attributes[6]].getPower(attributes[7], animFrame[0]);
                    Game.players[0].takeHit(this, stats[6]);
                    if (power > 1) {
                        Game.shakeScreen(1, 400);
                    }
                    hitLanded = true;
                }
            }
            hitObjects();
        }
    }

    // ==================== Combat Response ====================
    public final boolean takeHit(Entity attacker, int damage) {
        // Knockback is read from the current frame, so attackers that switch this actor to a hurt
        // state before calling takeHit decide its launch speed and gravity. A fall already in
        // progress is not restarted.
        fallSpeed = (short)getFrameSpriteX();
        fallAccel = (short)getFrameSpriteY();
        if (!falling && fallSpeed != 0) {
            falling = true;
            attributes[4] = 100;
            groundY = attributes[9];
        }
        // Hidden or dying actors are only set to state 12 and take no damage.
        if (hasFlag(8192) || hasFlag(16384)) {
            setState((short) 12);
            return false;
        }
        // Any hit ends path mode.
        if (stats[37] == 0) {
            stats[37] = 1;
        }
        // Damage minus defence; for example, 50 against defence 20 gives 30, or 60 while critical
        // doubles it. Non-positive results still cost exactly 1 HP, so every hit registers.
        int finalDmg = damage - stats[7];
        if (critical) {
            finalDmg <<=  1;
        }
        if (finalDmg <= 0) {
            finalDmg = 1;
            addHealth(-1);
        } else {
            int bonus = 0;
            // Flag 0 adds 20% of the damage. Otherwise flag 3 heals the player by 120% of it, e.g.
            // 36 for 30.
            if (General.flags[0]) {
                bonus += finalDmg / 5;
            } else if (General.flags[3]) {
                Game.players[0].addHealth(finalDmg + finalDmg / 5);
            }
            if (Game.players[0].damageBonus > 0) {
                bonus += finalDmg * Game.players[0].damageBonus / 100;
            }
            // Two integer divisions, so comboBoost stays 0 until comboTicks reaches ten turn
            // lengths. At 25 turn lengths it is 2, which adds 2% of the base, or 2 x comboBonus%
            // when a combo bonus is set.
            int comboBoost = Game.players[0].comboTicks / Game.players[0].ticksPerCombo / 10;
            if (comboBoost != 0) {
                if (Game.players[0].comboBonus > 0) {
                    bonus += finalDmg * comboBoost * Game.players[0].comboBonus / 100;
                } else {
                    bonus += finalDmg * comboBoost / 100;
                }
            }
            finalDmg += bonus;
            addHealth(-finalDmg);
        }
        PlayerActor.scoreChanged = true;
        // A killing hit clears any effect and stun and reports false.
        if (stats[2] <= 0) {
            effectType = (byte)-1;
            effectElapsed = (short)0;
            stunned = false;
            return false;
        }
        if (poisonOnHit) {
            shockEffect.reset(Game.effectSpriteId, (short) 70, 0, 0, false, -1);
            effectTicks = (short)(5L * Game.ticksPerSecond);
            dotDamage = (short)(Game.players[0].stats[6] / 2);
            effectType = 0;
        }
        // The equipped item in stats[22] may add an effect: attrs[7] is the percent chance,
        // attrs[8] the kind, and attrs[9] or attrs[10] the length in seconds. Kind 0 damage per
        // second is stats[4] times the chance over 100, at least 1; stats[4] 30 at 20% gives 6.
        if (Game.players[0].stats[22] != -1) {
            // Equipped item may add an on-hit effect
            Equipment eq = (Equipment) Game.players[0].itemsById.get(String.valueOf(Game.players[0].stats[22]));
            short trigChance = eq.attrs[7];
            if (trigChance != 0 && MathUtil.percentChance(trigChance) && eq.attrs[8] != 1) {
                switch (eq.attrs[8]) {
                    case 0:
                        shockEffect.reset(Game.effectSpriteId, (short) 69, 0, 0, false, -1);
                        effectTicks = (short)(eq.attrs[9] * Game.ticksPerSecond);
                        dotDamage = (short)(eq.stats[4] * trigChance / 100);
                        dotDamage = dotDamage == 0 ? (short)1 : dotDamage;
                        effectType = 0;
                        break;
                    case 1:
                        addHealth(-eq.stats[4] << 1);
                        flashEffect.reset(Game.effectSpriteId, (short) 70, 0, 0, false, 1);
                        effectTicks = (short)10;
                        effectType = 1;
                        break;
                    case 2:
                        chargeEffect.reset(Game.effectSpriteId, (short) 71, 0, 0, false, 1);
                        impactEffect.reset(Game.effectSpriteId, (short) 72, 0, 0, false, -1);
                        burstEffect.reset(Game.effectSpriteId, (short) 73, 0, 0, false, 1);
                        effectTicks = (short)(eq.attrs[10] * Game.ticksPerSecond);
                        effectType = 2;
                        break;
                }
                effectElapsed = 0;
            } else if (eq.attrs[8] == 1) {
                // Life steal
                Game.players[0].addHealth(finalDmg * trigChance / 100);
            }
        } else {
            effectType = (byte)-1;
            dotDamage = (short)0;
        }
        PlayerActor.scoreChanged = true;
        // stats[15] is a running tally that restarts from stats[14] after more than 5 ticks
        // without a hit, then drops by the attacker's attack on every hit.
        if (idleTicks > 5) {
            stats[15] = stats[14];
        }
        idleTicks = 0;
        stats[15] -= attacker.stats[6];
        return true;
    }

    // One of 8 directions toward the point, by angle sector
    private short getDirectionTo(int x, int y, int segments) {
        // The segments argument is not read. Angle sectors are 32 wide: (16,48] gives 7, (48,80]
        // gives 3, and so on, and any angle outside (16,240] gives 1, so the result is always 0 to
        // 7. An angle of 100 gives 6.
        int dx = x - attributes[8];
        int dy = y - attributes[9];
        int sectorCount = 8;
        int angle = MathUtil.angle(dx, dy);
        switch (sectorCount) {
            case 8:
                if (16 < angle && angle <= 48) {
                    return 7;
                }
                if (48 < angle && angle <= 80) {
                    return 3;
                }
                if (80 < angle && angle <= 112) {
                    return 6;
                }
                if (112 < angle && angle <= 144) {
                    return 0;
                }
                if (144 < angle && angle <= 176) {
                    return 4;
                }
                if (176 < angle && angle <= 208) {
                    return 2;
                }
                if (208 < angle && angle <= 240) {
                    return 5;
                }
                return 1;
            default:
                return -1;
        }
    }
}
