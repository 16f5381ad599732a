import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine hub: scenes, the tick, the actor tables, the camera, the map and the shared images
 * and settings. Scenes: 0 play begins, 1 the opening story, 2 title, 4 battle field, 17 in-game
 * menu (drawn over the scene it was opened from), 19 town, 20 more games.
 */
public final class Game {

    static MIDlet midlet;
    /** The tick thread runs while this holds. */
    static volatile boolean running = true;

    // scenes and flow
    public static byte currentScene = -1;
    /** The scene that runs this tick; 17 while the in-game menu is open over currentScene. */
    static int shownScene = -1;
    /** 4 while the hero takes the keys. */
    public static int gameState;
    public static boolean isPlaying;
    public static boolean paused;
    public static boolean exitRequested;
    public static int resultType;
    public static int resumeMode;
    public static boolean needSaveConfirm;
    public static boolean sessionLocked;
    public static boolean inputLocked;
    public static boolean trialMode;
    public static boolean arenaMode;
    public static boolean demoMode;
    public static boolean specialAttackPending;
    /**
     * Keep in step with ticksPerSecond, since 50 ms a tick makes 20 ticks a second. shakeScreen
     * divides by this value, and the field's timers multiply the other.
     */
    public static long tickMillis = 50L;
    public static long ticksPerSecond = 20L;
    public static int elapsed = 1;
    /** A new game was chosen: play begins with a new hero. */
    static boolean newGame;

    // the player and the stage
    public static PlayerActor[] players = new PlayerActor[1];
    public static byte playerJob;
    public static int stageId;
    public static int killCount;
    public static boolean autoPotion;
    /**
     * Rule settings. config[31] of 5 or less is a protected mode: maximum health and mana are
     * pinned at 999 and a lethal hit leaves 1; above 5 the normal rules hold.
     */
    public static short[] config = new short[32];
    public static short[][] spawnPoints = new short[1][];
    public static SaveManager worldData = new SaveManager();
    /** All enemies of the stage are down. */
    static boolean stageCleared;
    /** The field is the town. */
    static boolean inTown;
    /** Slots of the town's folk, by role. */
    private static int[] folkSlots;
    private static int stageTicks;
    /** Ticks since the last enemy fell. */
    private static int clearTicks;

    // actors; class ids: 0 hero, 1-4 enemies, 6 trap, 7 bullet, 8 drop, 10 townsfolk, 11-16 generals
    public static Entity[] actors = new Entity[64];
    public static int[] enemyIds = new int[64];
    public static int enemyCount;
    public static int[] objectIds = new int[64];
    public static int objectCount;
    /** Per class: 1 never animates, 2 collides with actors, 4 drawn unmirrored. */
    public static int[] classFlags = { 6, 6, 6, 6, 6, 4, 4, 4, 5, 4, 5, 4, 4, 4, 4, 4, 4 };
    /** Per class: 18 the boss kind, 103 the trap kind. */
    public static int[] classType = { 0, 0, 0, 0, 18, 0, 103, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int forcedDir = -1;
    public static Vector floatTexts = new Vector();
    private static Entity[] prototypes = new Entity[2];
    /** The generals as they are before anyone owns them. */
    private static General[] generals = new General[6];
    /**
     * attributes[9] is the field y, so actors lower on the screen are drawn later, over those
     * behind them.
     */
    private static final SortComparator depthOrder = new SortComparator() {
        public int compare(Object a, Object b) {
            return ((Entity) a).attributes[9] - ((Entity) b).attributes[9];
        }
    };

    // map, paths and camera
    public static MapData map;
    /** The floor of the screen, which the hero may not leave. */
    public static short[] zones = new short[4];
    /**
     * Left, top, right and bottom of the view in map pixels; updateCamera rewrites all four.
     */
    public static short[] viewBounds = { 0, 0, 240, 320 };
    public static byte[][][] frameTable;
    public static int tableIndex;
    public static int pathPos;
    public static int pathTick;
    public static int cameraX;
    public static int cameraY;
    private static Entity cameraTarget;
    private static int cameraSpeed;

    // sprites and images
    public static SpriteFrame[] spriteFrames = new SpriteFrame[100];
    private static ResourceBank[] playBank = new ResourceBank[1];
    public static int spriteIndex = 9;
    public static SpriteFrame[] heroSprites = new SpriteFrame[3];
    public static short effectSpriteId = 10;
    public static Image cursorImage;
    public static Image dialogCover;
    public static Image digitImage;
    public static Image newMarkImage;
    public static Image lockImage;
    public static Image selectImage;
    public static Image gaugeFrame;
    public static Image gaugeBar;
    public static String label;
    public static int labelColor;

    // texts, sound and settings
    /** Help: the keys. */
    public static String[] pageTexts = { "方向键或2/4/6/8键:移动,按住可冲刺&5键或确认键:攻击,连按三次为连击,消耗怒气&1/3/7/9键:释放技能,消耗体力值并需要冷却&左软键:打开游戏菜单&右软键:返回&菜单中0键:删除存档" };
    /** About: the game. */
    public static String[] helpTexts = { "一款横版动作角色扮演游戏.&率领副将,击败敌军,收集装备,学习技能,闯过一个又一个战场.&设置中可开关音乐." };
    public static String[] textLines;
    public static String toastText;
    public static boolean toastVisible;
    private static int toastTicks;
    /** Ticks left of a screen shake, and how far it throws the picture. */
    private static int shakeTicks;
    private static int shakeSize;
    public static boolean soundOn = true;
    public static MusicPlayer musicPlayer;
    public static SaveManager saveData = new SaveManager();

    static {
        // Starts above 5, so play begins under the normal rules.
        config[31] = 10;
    }

    private Game() {}

    /** Loads what every scene shares and opens the title. */
    static void start(MIDlet m) {
        midlet = m;
        SaveManager.loadPublic();
        musicPlayer = new MusicPlayer();
        ResourceBank.load("/bin/res.bin", new int[] { 1 }, playBank, spriteFrames);
        // The hero's three sprite sets are the first three frames the bank loaded.
        for (int j = 0; j < heroSprites.length; ++j) {
            heroSprites[j] = spriteFrames[j];
        }
        for (int i = 0; i < generals.length; ++i) {
            General g = new General();
            g.attributes = MapData.general(i);
            g.init();
            generals[i] = g;
            // Keyed by attributes[0] as a string, the same key changeScene(17) and clearStage use
            // for petQueue.
            General.instances.put(String.valueOf(g.attributes[0]), g);
        }
        digitImage = MathUtil.loadImage("digit");
        newMarkImage = MathUtil.loadImage("new");
        lockImage = MathUtil.loadImage("lock");
        gaugeFrame = MathUtil.loadImage("gaugeFrame");
        gaugeBar = MathUtil.loadImage("gaugeBar");
        changeScene(2);
    }

    /** One tick: the keys of this tick, then the shown scene's update. */
    static void tick() {
        InputManager.poll();
        // The banner stays up 40 ticks, two seconds at 20 ticks a second.
        if (toastVisible && ++toastTicks > 40) {
            toastVisible = false;
            toastTicks = 0;
        }
        // Dispatch goes by shownScene, not currentScene, so an open menu takes the ticks while the
        // scene under it stands still.
        switch (shownScene) {
            case 1:
                MainMenu.advanceStory();
                break;
            case 2:
                MainMenu.update();
                break;
            case 4:
                updateField();
                break;
            case 17:
                GameMenuScreen.update();
                break;
            case 20:
                // The right soft key leaves the more-games page.
                if (InputManager.isPressed(131072)) {
                    changeScene(2);
                }
                break;
            default:
                break;
        }
    }

    static void render(Graphics g) {
        int dy = 0;
        // shakeTicks counts down once per drawn frame. The sign flips every frame, so the picture
        // jolts up and down by shakeSize.
        if (shakeTicks > 0) {
            --shakeTicks;
            dy = (shakeTicks & 1) == 0 ? shakeSize : -shakeSize;
        }
        g.translate(0, dy);
        switch (shownScene) {
            case 1:
                MainMenu.drawStory(g);
                break;
            case 2:
                MainMenu.paint(g);
                break;
            case 17:
                GameMenuScreen.paint(g);
                break;
            case 20:
                drawBackground(g, 0);
                TextRenderer.drawText(g, "更多游戏", 120, 100, 17, 0xFFFFFF);
                drawSoftKeys(g, null, "返回", 0x3ACFF, -1);
                break;
            default:
                // Scenes 0, 4 and 19 all draw the field.
                paint(g);
                break;
        }
        // Undone before the banner, so the banner never shakes.
        g.translate(0, -dy);
        if (toastVisible) {
            HudRenderer.drawBanner(g, toastText);
        }
    }

    /** Shakes the screen by size pixels for ms milliseconds (a heavy hit, a landing panel). */
    public static void shakeScreen(int size, int ms) {
        shakeSize = size;
        // Integer division: shakeScreen(4, 300) gives 6 ticks, and anything under 50 ms gives
        // none.
        shakeTicks = (int) (ms / tickMillis);
    }

    /** Switches scene; 17 opens the in-game menu over the current scene. */
    public static void changeScene(int scene) {
        shownScene = scene;
        // The menu leaves currentScene alone, so the scene beneath it is still there when it
        // closes. There is no music change here.
        if (scene == 17) {
            // The generals page shows the hero's own generals, the others as they come.
            for (int i = 0; players[0] != null && i < generals.length; ++i) {
                String key = String.valueOf(generals[i].attributes[0]);
                Object owned = players[0].petQueue.get(key);
                General.instances.put(key, owned != null ? owned : generals[i]);
            }
            return;
        }
        // Scene 19 marks a page opened in town. On the way back it becomes scene 4, the field.
        if (scene == 19) {
            // Back from a townsman's page: the town goes on.
            scene = 4;
            shownScene = 4;
        }
        currentScene = (byte) scene;
        if (scene == 2) {
            isPlaying = false;
            MainMenu.resetState();
            MainMenu.loadResources();
            MusicPlayer.stop(1);
            musicPlayer.play(0, -1);
        } else if (scene == 0) {
            // The story is over, or there was none: play begins.
            MainMenu.releaseStoryImages();
            MainMenu.storyFlag = false;
            MainMenu.unloadResources();
            startStage(stageId, -1, -1, 1, false);
        } else if (scene == 4) {
            // The first return to the field after a cleared battle moves the hero into town;
            // inTown keeps this from happening twice.
            if (stageCleared && !inTown) {
                enterTown();
            }
            // Claimed gifts and settings changed in the menus are kept.
            saveData.save();
            gameState = 4;
            MusicPlayer.stop(0);
            musicPlayer.play(1, -1);
        }
    }

    /** State 0 begins play: a new game first shows the opening story. */
    public static void setState(int state) {
        gameState = state;
        // MainMenu.storyFlag decides: when it is set, a new hero is made and the opening story
        // comes first.
        newGame = MainMenu.storyFlag;
        if (newGame) {
            players[0] = null;
            MainMenu.loadStoryImages();
            changeScene(1);
        } else {
            PlayerActor p = players[0];
            // Only resume mode 0 restores a suspended hero's stage; SaveManager.slot counts from
            // 1.
            if (resumeMode == 0 && p != null && p.suspended) {
                stageId = SaveManager.stages[SaveManager.slot - 1];
                p.resumed = true;
            }
            changeScene(0);
        }
    }

    /** Before the save menu: the saved heroes and their labels are read. */
    public static void prepare() {
        SaveManager.loadAll();
    }

    /** Leaves the game for the portal that asked for it. */
    public static void exitGame() {
        quit();
    }

    /** Dims the title while the game leaves. */
    public static void drawOverlay(Graphics g) {
        MathUtil.fillAlphaRect(g, 0, 0, 240, 320, 0xA0000000);
    }

    // ---- stages ----

    public static void startStageById(int id) {
        startStage(id, -1, -1, 1, false);
    }

    /**
     * Starts stage id with the hero at (x, y), or at the stage's start when x is -1; a hero is
     * made first when there is none.
     */
    public static void startStage(int id, int x, int y, int dir, boolean keep) {
        stageId = id;
        // Fields 8 and 9 of this record are the start x and y used below.
        spawnPoints[0] = MapData.hero(40, 232);
        PlayerActor p = players[0];
        // A hero is built only when none is held; an existing one keeps its stats and items.
        if (p == null) {
            p = new PlayerActor();
            players[0] = p;
            p.setAttributes(MapData.hero(40, 232));
            GameMenuScreen.applySetBonus();
            p.persist();
        }
        // A negative coordinate means the stage's own start point.
        p.setPosition((short) (x < 0 ? spawnPoints[0][8] : x), (short) (y < 0 ? spawnPoints[0][9] : y));
        applyStage(id);
        inTown = false;
        p.inStage = false;
        p.setInTown(false);
        p.setDirection((short) dir);
        isPlaying = true;
        GameMenuScreen.close();
        changeScene(4);
    }

    /** Builds stage id around the hero: its map, enemies and traps. */
    public static void applyStage(int id) {
        // Every slot is emptied, then slot 0 always holds the hero.
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }
        actors[0] = players[0];
        enemyCount = 0;
        objectCount = 0;
        killCount = 0;
        stageTicks = 0;
        clearTicks = 0;
        stageCleared = false;
        // Per-stage counters that clearStage reads for the star rating.
        players[0].damageTaken = 0;
        players[0].maxCombo = 0;
        players[0].totalMoves = 0;
        players[0].comboTicks = 0;
        General.drops.removeAllElements();
        floatTexts.removeAllElements();
        for (int i = 0; i < Effect.effects.length; ++i) {
            Effect.effects[i] = null;
        }
        for (int i = 0; i < Effect.fixedEffects.length; ++i) {
            Effect.fixedEffects[i] = null;
        }
        EnemyActor.waveCount = 0;
        EnemyActor.waveSize = 0;
        EnemyActor.spawnedInWave = 0;
        EnemyActor.overflowCount = 0;
        map = MapData.stageMap(id);
        // Prototype 0 is the coin drop and prototype 1 the item drop, matching poolId and
        // itemPoolId. They stay out of the actor table, so they are never updated or drawn;
        // spawnActor copies them.
        EnemyBullet.poolId = 0;
        EnemyBullet.itemPoolId = 1;
        prototypes[0] = new EnemyBullet();
        prototypes[0].attributes = MapData.drop();
        prototypes[1] = new ItemDrop();
        prototypes[1].attributes = MapData.drop();
        short[][] enemies = MapData.stageEnemies(id);
        for (int i = 0; i < enemies.length; ++i) {
            addActor(new EnemyActor(), MapData.enemy(enemies[i][0], enemies[i][1], enemies[i][2], enemies[i][3]));
        }
        if (MapData.hasTrap(id)) {
            // The trap's record id is 10 plus the stage id.
            addActor(new Minion(false), MapData.trap(10 + id, 200, 240));
        }
        // This runs after the table is rebuilt. The camera then snaps to the hero instead of
        // panning.
        players[0].summonPet();
        updateCamera(true);
    }

    /**
     * Takes the hero to the town after a battle: its chests (those opened stay empty) and its
     * folk, whom the hero talks to with fire.
     */
    static void enterTown() {
        PlayerActor p = players[0];
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }
        actors[0] = p;
        enemyCount = 0;
        objectCount = 0;
        General.drops.removeAllElements();
        map = MapData.townMap();
        int[] chests = new int[MapData.chestCount()];
        for (int i = 0; i < chests.length; ++i) {
            // A chest slot of -1 marks a chest already opened, and a missing or shorter list means
            // none were opened. Unopened chests get their actor slot.
            boolean opened = p.chestSlots != null && i < p.chestSlots.length && p.chestSlots[i] == -1;
            chests[i] = opened ? -1 : addActor(new DefaultState(), MapData.chest(i)).attributes[1];
        }
        folkSlots = new int[MapData.folkCount()];
        for (int i = 0; i < folkSlots.length; ++i) {
            folkSlots[i] = addActor(new DefaultState(), MapData.townsman(i)).attributes[1];
        }
        p.chestSlots = chests;
        p.hasChests = true;
        // jobType is refreshed from stats[20] on each entry to town.
        p.jobType = p.stats[20];
        p.inStage = true;
        isPlaying = false;
        inTown = true;
        // The same spot as a stage start.
        p.setPosition((short) 40, (short) 232);
        p.setInTown(true);
    }

    /** In town, fire beside a townsman opens his page: the shop, the storage, the exchange, or the battles. */
    private static void talk() {
        PlayerActor p = players[0];
        for (int i = 0; i < folkSlots.length; ++i) {
            Entity t = actors[folkSlots[i]];
            // Within 20 pixels across and 40 up or down of the townsman counts as beside him.
            if (Math.abs(t.attributes[8] - p.attributes[8]) <= 20 && Math.abs(t.attributes[9] - p.attributes[9]) <= 40) {
                int frame = 23;
                // Townsman 0 opens shop catalogue 6, townsman 1 the storage, and later ones other
                // pages; the first townsman in range wins.
                if (i == 0) {
                    GameMenuScreen.shopCatalogue = 6;
                    frame = 14;
                } else if (i == 1) {
                    GameMenuScreen.storageMode = 1;
                    frame = -22;
                } else if (i == 2) {
                    frame = -16;
                }
                // Marks the page as opened from town, so changeScene turns 19 back into the field.
                currentScene = 19;
                GameMenuScreen.switchFrame(frame);
                changeScene(17);
                return;
            }
        }
    }

    /** Puts a new actor into a free slot with its record; enemies join the enemy list. */
    static Entity addActor(Entity e, short[] record) {
        // Slot 0 is never handed out. With no free slot, nothing is added and null comes back.
        int slot = findFreeSlot();
        if (slot < 0) {
            return null;
        }
        // The record carries its own slot, which registerActor and talk read back.
        record[1] = (short) slot;
        e.setAttributes(record);
        if (e instanceof EnemyActor) {
            // Only EnemyActor instances count toward clearing the stage.
            enemyIds[enemyCount++] = slot;
        }
        return e;
    }

    public static Entity getPrototype(int id) {
        return prototypes[id];
    }

    /** A copy of the prototype in a free slot, or null when the table is full. */
    public static Entity spawnActor(Entity prototype, boolean keep) {
        Entity e;
        // The copy takes the prototype's class; any class not listed becomes an EnemyActor.
        if (prototype instanceof ItemDrop) {
            e = new ItemDrop();
        } else if (prototype instanceof EnemyBullet) {
            e = new EnemyBullet();
        } else if (prototype instanceof Minion) {
            e = new Minion(((Minion) prototype).playerSide);
        } else {
            e = new EnemyActor();
        }
        // The record is copied, so the new actor never shares the prototype's array.
        short[] record = new short[prototype.attributes.length];
        System.arraycopy(prototype.attributes, 0, record, 0, record.length);
        return addActor(e, record);
    }

    /** One tick of the field: the actors, the camera, the clock and the stage's end. */
    private static void updateField() {
        // isPressed takes a mask, so any of the four keys opens the menu and ends this tick.
        if (InputManager.isPressed(65536 | 131072 | 16384 | 32768)) {
            // The left soft key opens the menu on its tabs, the right one on the world map, '*'
            // the game assist shop and '#' the prompt to buy 爱娜辅助.
            selectImage = MathUtil.loadImage("select", selectImage);
            GameMenuScreen.switchFrame(InputManager.isPressed(65536) ? 0 : InputManager.isPressed(131072) ? -24
                    : InputManager.isPressed(16384) ? 28 : 50);
            changeScene(17);
            return;
        }
        // Only in town does the fire key talk. If a page opened, the field stops for this tick.
        if (inTown && InputManager.isPressed(262656)) {
            talk();
            if (shownScene != 4) {
                return;
            }
        }
        ++stageTicks;
        // Every 3 seconds (60 ticks) a runner comes in 10 pixels past the right edge of the view.
        // This happens only while the stage is uncleared and EnemyActor.waveCount is below 3.
        if (MapData.hasRunners(stageId) && !stageCleared && stageTicks % (3 * ticksPerSecond) == 0 && EnemyActor.waveCount < 3) {
            addActor(new EnemyActor(), MapData.runner(MapData.chapterOf(stageId) * 3 + 1, cameraX + 250, 200 + MathUtil.random(90)));
        }
        for (int i = 0; i < actors.length; ++i) {
            Entity e = actors[i];
            if (e == null) {
                continue;
            }
            // Flagged, paused or hidden actors skip the state update, and so does every actor in
            // slow motion; the frame still advances below.
            if (!e.hasFlag(8192) && !e.paused && !e.hidden && !Entity.slowMotion) {
                e.updateState();
            }
            // The update may have emptied or refilled this slot, so only the same unflagged actor
            // advances its frame.
            if (actors[i] == e && !e.hasFlag(8192)) {
                e.updateFrame();
            }
        }
        // Removal waits until every actor has run, so no slot changes under the loop.
        removeFlagged();
        // Walks backwards so removing an entry never skips the next.
        for (int i = floatTexts.size() - 1; i >= 0; --i) {
            if (!((FloatText) floatTexts.elementAt(i)).update()) {
                floatTexts.removeElementAt(i);
            }
        }
        updateCamera(false);
        // An update may have opened a page or left the field; the stage end waits until the field
        // runs again.
        if (shownScene != 4) {
            return;
        }
        // After the last kill the field runs on until its drops are taken, or for five seconds.
        if (!stageCleared && enemyCount == 0 && (++clearTicks > 5 * ticksPerSecond || !dropsLeft())) {
            clearStage();
        }
    }

    private static boolean dropsLeft() {
        // Starts at 1 because drops never sit in the hero's slot.
        for (int i = 1; i < actors.length; ++i) {
            if (actors[i] instanceof EnemyBullet) {
                return true;
            }
        }
        return false;
    }

    /** Drops the actors flagged 8192 from the tables. */
    private static void removeFlagged() {
        // Slot 0 is skipped, so the hero is never removed even when flagged.
        for (int i = 1; i < actors.length; ++i) {
            if (actors[i] != null && actors[i].hasFlag(8192)) {
                actors[i] = null;
            }
        }
        int n = 0;
        // Compacts enemyIds in place, keeping their order and dropping slots no longer held by an
        // EnemyActor.
        for (int i = 0; i < enemyCount; ++i) {
            if (actors[enemyIds[i]] instanceof EnemyActor) {
                enemyIds[n++] = enemyIds[i];
            }
        }
        enemyCount = n;
    }

    /** The last enemy is down: the progress is recorded and saved, and the result shows. */
    private static void clearStage() {
        stageCleared = true;
        PlayerActor p = players[0];
        int chapter = MapData.chapterOf(stageId);
        int turn = MapData.turnOf(stageId);
        // The combo still running at the end counts too.
        p.maxCombo = Math.max(p.maxCombo, p.comboTicks / p.ticksPerCombo);
        // One to three stars: one for clearing, one for taking no damage, one for a combo of 10 or
        // more. For example, no damage with a best combo of 7 gives 2.
        int stars = 1 + (p.damageTaken == 0 ? 1 : 0) + (p.maxCombo >= 10 ? 1 : 0);
        // The last battle of a chapter opens the next chapter, and chapter 9 has no next. Other
        // battles raise the turn reached and never lower it.
        if (MapData.isLastBattle(stageId)) {
            if (chapter < 9) {
                GameMenuScreen.progressFlags[chapter + 1][0] = 1;
            }
        } else if (GameMenuScreen.progressFlags[chapter][1] <= turn) {
            GameMenuScreen.progressFlags[chapter][1] = (byte) (turn + 1);
        }
        // Both tables keep the best result, so a worse clear never lowers them.
        if (GameMenuScreen.stageKills[stageId] < stars) {
            GameMenuScreen.stageKills[stageId] = stars;
        }
        if (GameMenuScreen.stageStars[chapter] < stars) {
            GameMenuScreen.stageStars[chapter] = stars;
        }
        // A general joins only once. Those of chapter 0 join at any clear there, the others only
        // at their chapter's last battle. generalChapters must be no longer than generals.
        for (int i = 0; i < MapData.generalChapters.length; ++i) {
            String key = String.valueOf(generals[i].attributes[0]);
            if (MapData.generalChapters[i] == chapter && (chapter == 0 || MapData.isLastBattle(stageId)) && p.petQueue.get(key) == null) {
                p.petQueue.put(key, General.cloneById(i));
            }
        }
        // Saved before the result page opens.
        p.persist();
        GameMenuScreen.starRating = (short) stars;
        StageResult.active = true;
        GameMenuScreen.switchFrame(24);
        changeScene(17);
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        updateCamera(true);
    }

    public static void setCameraTarget(PlayerActor p, int speed) {
        cameraTarget = p;
        cameraSpeed = speed;
    }

    /** Follows the hero (or the camera target) and keeps the view inside the map. */
    private static void updateCamera(boolean snap) {
        Entity t = cameraTarget != null ? cameraTarget : players[0];
        if (t != null && t.attributes != null) {
            // Subtracting half the 240-pixel width centres the target.
            int want = t.attributes[8] - 120;
            int step = cameraSpeed > 0 ? cameraSpeed : 12;
            // Pans at most step pixels a tick, 12 by default: a target 100 pixels off is reached
            // in 9 ticks.
            cameraX = snap ? want : cameraX + Math.max(-step, Math.min(step, want - cameraX));
        }
        if (map != null) {
            // On a map narrower than the screen the upper bound goes negative, and max keeps the
            // camera at 0.
            cameraX = Math.max(0, Math.min(cameraX, map.getPixelWidth() - 240));
            cameraY = Math.max(0, Math.min(cameraY, map.getPixelHeight() - 320));
        }
        viewBounds[0] = (short) cameraX;
        viewBounds[1] = (short) cameraY;
        viewBounds[2] = (short) (cameraX + 240);
        viewBounds[3] = (short) (cameraY + 320);
        // The hero is kept 8 pixels inside each side of the view and between the floor's top and
        // bottom rows.
        zones[0] = (short) (cameraX + 8);
        zones[1] = MapData.FLOOR_TOP;
        zones[2] = (short) (cameraX + 232);
        zones[3] = MapData.FLOOR_BOTTOM - 1;
    }

    /** Draws the field: the floor, the actors by depth, the effects, the float texts and the HUD. */
    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (map == null || players[0] == null) {
            return;
        }
        g.setColor(0x303838);
        g.fillRect(0, MapData.FLOOR_TOP - cameraY, 240, MapData.FLOOR_BOTTOM - MapData.FLOOR_TOP);
        // Flagged actors are left out; the rest are copied into an exact-length array for sorting.
        int n = 0;
        Entity[] shown = new Entity[actors.length];
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null && !actors[i].hasFlag(8192)) {
                shown[n++] = actors[i];
            }
        }
        Entity[] order = new Entity[n];
        System.arraycopy(shown, 0, order, 0, n);
        BuffEffect.sort(order, depthOrder);
        for (int i = 0; i < n; ++i) {
            // Map position minus camera gives the screen position.
            order[i].paint(g, order[i].attributes[8] - cameraX, order[i].attributes[9] - cameraY);
        }
        Effect.drawAll(g);
        for (int i = 0; i < floatTexts.size(); ++i) {
            ((FloatText) floatTexts.elementAt(i)).paint(g);
        }
        // Drawn last, so the HUD covers the field.
        players[0].paintGauge(g);
    }

    public static void drawBackground(Graphics g, int id) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /** The soft-key labels in the bottom corners. */
    public static void drawSoftKeys(Graphics g, String left, String right, int color, int outline) {
        if (left != null) {
            TextRenderer.drawOutlinedText(g, left, 4, 318, Graphics.LEFT | Graphics.BOTTOM, color, outline);
        }
        if (right != null) {
            TextRenderer.drawOutlinedText(g, right, 236, 318, Graphics.RIGHT | Graphics.BOTTOM, color, outline);
        }
    }

    /** Graphics.drawRegion with the transform last. */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        // Nothing is drawn for a null image or an empty region.
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    public static short decodeCoord(byte hi, byte lo) {
        // The high byte keeps its sign and the low byte is read unsigned: (1, -1) gives 511, and
        // (-1, 0) gives -256.
        return (short) ((hi << 8) | (lo & 255));
    }

    /** Puts the actor into its slot, attributes[1]. */
    public static void registerActor(Entity e) {
        actors[e.attributes[1]] = e;
    }

    public static int findFreeSlot() {
        // Slot 0 belongs to the hero and is never free.
        for (int i = 1; i < actors.length; ++i) {
            if (actors[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public static void quit() {
        // Cleared before notifyDestroyed, so the tick thread stops.
        running = false;
        midlet.notifyDestroyed();
    }

    /** Leaves play: a hero left in the middle of a stage is saved as suspended; the stage and the hero are dropped. */
    public static void reset() {
        PlayerActor p = players[0];
        // Only a hero in the middle of a stage with stats[2] above zero is saved as suspended. A
        // cleared stage or a hero at zero is not saved.
        if (isPlaying && p != null && !stageCleared && p.stats[2] > 0) {
            p.suspended = true;
            p.resumed = false;
            p.persist();
        }
        isPlaying = false;
        stageCleared = false;
        inTown = false;
        map = null;
        // The hero is dropped after saving, so startStage builds a new one unless one is set
        // first.
        players[0] = null;
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }
        enemyCount = 0;
        objectCount = 0;
        General.drops.removeAllElements();
        floatTexts.removeAllElements();
        cameraTarget = null;
    }

    /** Frees what the menus of play held. */
    public static void cleanup() {
        GameMenuScreen.close();
    }

    /**
     * An actor's overlay animation; no actor is given one (Entity.setEffect is only ever
     * cleared), so it reports the overlay as done.
     */
    public static boolean drawSprite(Graphics g, byte set, int anim, int x, int y, boolean flip) {
        return true;
    }

    /** An actor's script (attributes[5]); no record has one, and nothing calls updateFinished. */
    public static void finishFrame(Entity e) {
    }

    /** The hero's death asks for sub-state 2 before its page; the field has no sub-states. */
    public static void setSubState(int state) {
    }
}
