import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine hub: scenes, the tick, the actor tables, the camera, the map and the shared images
 * and settings. Scenes: 2 title, 4 battle field, 17 in-game menu (drawn over the scene it was
 * opened from), 19 town, 20 more games.
 */
public final class Game {

    static MIDlet midlet;
    /** The tick thread runs while this holds. */
    static volatile boolean running = true;

    // scenes and flow
    public static byte currentScene = -1;
    /** The scene that runs this tick; 17 while the in-game menu is open over currentScene. */
    static int shownScene = -1;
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
    public static long tickMillis = 50L;
    public static long ticksPerSecond = 20L;
    public static int elapsed = 1;

    // the player and the stage
    public static PlayerActor[] players = new PlayerActor[1];
    public static byte playerJob;
    public static int stageId;
    public static int killCount;
    public static boolean autoPotion;
    public static short[] config = new short[32];
    public static short[][] spawnPoints;
    public static SaveManager worldData;

    // actors
    public static Entity[] actors = new Entity[64];
    public static int[] enemyIds = new int[64];
    public static int enemyCount;
    public static int[] objectIds = new int[64];
    public static int objectCount;
    public static int[] classFlags = new int[64];
    public static int[] classType = new int[64];
    public static int forcedDir = -1;
    public static Vector floatTexts = new Vector();

    // map, paths and camera
    public static MapData map;
    public static short[] zones = new short[4];
    public static short[] viewBounds = { 0, 0, 240, 320 };
    public static byte[][][] frameTable;
    public static int tableIndex;
    public static int pathPos;
    public static int pathTick;
    public static int cameraX;
    public static int cameraY;

    // sprites and images
    public static SpriteFrame[] spriteFrames = new SpriteFrame[64];
    public static int spriteIndex;
    public static SpriteFrame[] heroSprites = new SpriteFrame[3];
    public static short effectSpriteId;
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
    public static boolean soundOn = true;
    public static MusicPlayer musicPlayer;
    public static SaveManager saveData = new SaveManager();

    private Game() {}

    /** Loads what every scene shares and opens the title. */
    static void start(MIDlet m) {
        midlet = m;
        SaveManager.loadPublic();
        musicPlayer = new MusicPlayer();
        changeScene(2);
    }

    /** One tick: the keys of this tick, then the shown scene's update. */
    static void tick() {
        InputManager.poll();
        switch (shownScene) {
            case 1:
                MainMenu.advanceStory();
                break;
            case 2:
                MainMenu.update();
                break;
            case 17:
                GameMenuScreen.update();
                break;
            case 20:
                if (InputManager.isPressed(131072)) {
                    changeScene(2);
                }
                break;
            default:
                break;
        }
    }

    static void render(Graphics g) {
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
                paint(g);
                break;
        }
    }

    /** Switches scene; 17 opens the in-game menu over the current scene. */
    public static void changeScene(int scene) {
        shownScene = scene;
        if (scene == 17) {
            return;
        }
        currentScene = (byte) scene;
        if (scene == 2) {
            MainMenu.startGame();
            MusicPlayer.stop2(1);
            musicPlayer.play(0, -1);
        } else if (scene == 0) {
            // The story is over, or there was none: play begins.
            MainMenu.releaseStoryImages();
            MainMenu.storyFlag = false;
            MainMenu.unloadResources();
        }
    }

    /** State 0 begins play: a new game first shows the opening story. */
    public static void setState(int state) {
        gameState = state;
        if (MainMenu.storyFlag) {
            MainMenu.loadStoryImages();
            changeScene(1);
        } else {
            changeScene(0);
        }
    }

    /** Leaves the game for the portal that asked for it. */
    public static void exitGame() {
        quit();
    }

    /** Dims the title while the game leaves. */
    public static void drawOverlay(Graphics g) {
        MathUtil.fillAlphaRect(g, 0, 0, 240, 320, 0xA0000000);
    }

    /** Draws the field of the current scene. */
    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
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
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    public static short decodeCoord(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 255));
    }

    /** Puts the actor into its slot, attributes[1]. */
    public static void registerActor(Entity e) {
        actors[e.attributes[1]] = e;
    }

    public static int findFreeSlot() {
        for (int i = 1; i < actors.length; ++i) {
            if (actors[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public static void quit() {
        running = false;
        midlet.notifyDestroyed();
    }

    // Members that the later flows (stages, saves, the portal) complete.

    public static boolean drawSprite(Graphics g, byte set, int anim, int x, int y, boolean flip) {
        return true;
    }

    public static void finishFrame(Entity e) {
    }

    public static void shakeScreen(int kind, int ms) {
    }

    public static Entity getPrototype(int id) {
        return null;
    }

    public static Entity spawnActor(Entity prototype, boolean keep) {
        return null;
    }

    public static void setSubState(int state) {
    }

    public static void startStage(int id, int x, int y, int dir, boolean keep) {
    }

    public static void startStageById(int id) {
    }

    public static void applyStage(int id) {
    }

    public static void setCamera(int x, int y) {
    }

    public static void setCameraTarget(PlayerActor p, int speed) {
    }

    public static void prepare() {
    }

    public static void reset() {
    }

    public static void cleanup() {
    }
}
