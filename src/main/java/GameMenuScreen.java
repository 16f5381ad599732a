/*
 * Runs the in-game menus as one static state machine keyed by frameId: status, inventory,
 * equipment, skills, generals, options, map, trade and storage, item exchange, save and stage
 * select, stage end, battle result, treasure reward and gift menus. update() reads input once per
 * tick and paint() draws, and both dispatch on the same frameId. switchFrame changes pages by
 * calling leaveFrame for the old frame and initFrame for the new one. Many fields are shared
 * between pages (pageIndex, pageCount, formSub, cursorPos, listIndexes, hasPopup, popupText), so
 * each page resets what it uses when it is entered or left. Several selections are resolved while
 * drawing (curItem, selectedItem, selectedPet, lastItemId, rollItem) and read by the next update,
 * so a paint has to run between moving a cursor and confirming.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen {

    /**
     * Frame that was current before the last switchFrame call; switchFrame passes it to leaveFrame
     * when it differs from the new frameId.
     */
    private static int prevFrameId;
    /**
     * Page of the save and stage-select menu: 0 and 2 play slide-in panels, 1 picks a slot, 3
     * picks a class, 4 chooses how to resume, 5 lists chapters, 6 lists the battles of a chapter,
     * and 7 shows a prompt over the chapter list.
     */
    private static byte subState;
    /**
     * Save slot cursor, 0 to 2, wrapped modulo 3; updateSaveMenu copies it plus one into
     * SaveManager.slot on every tick that no popup is shown.
     */
    private static byte slotCursor;
    /**
     * Hero class chosen on page 3, 0 to 2; it indexes classNames, classDescs and Game.heroSprites
     * and becomes Game.playerJob when page 3 or 4 starts a new game.
     */
    private static byte selectedClass;
    /**
     * Two-way choice on save page 4, toggled by either vertical key and copied into
     * Game.resumeMode on confirm.
     */
    private static byte resumeCursor;
    /**
     * Chapter cursor on the chapter list, clamped to 0..9; it picks the progressFlags row, the
     * stageStars entry and the chapterNames entry.
     */
    public static byte stageIndex;
    /**
     * Battle cursor inside a chapter, 0 to 5, held at 2 in chapter 0.
     */
    private static byte stageTurn;
    /**
     * First of the three battles visible on the battle list; it scrolls so that stageTurn stays
     * within stageRound..stageRound + 2.
     */
    public static int stageRound;
    /**
     * Per-chapter progress: [c][0] is 1 when chapter c can be opened, and [c][1] is the highest
     * battle index of that chapter that can be started.
     */
    public static byte[][] progressFlags = new byte[13][2];
    /**
     * Per-battle value drawn on the battle list as a strip 9 pixels wide and 12 pixels tall per
     * unit; battles are numbered as in drawSaveMenu, so chapter 2, battle 4 is entry 2 * 6 - 3 + 4
     * = 13.
     */
    public static int[] stageKills = new int[80];
    /**
     * Per-chapter star count, drawn on the chapter list as an 11-pixel slice of the star strip per
     * star.
     */
    public static int[] stageStars = new int[15];
    /**
     * 1 when the save menu continues a saved game (继续游戏, or back from a finished battle), 0
     * when it starts a new one. It switches the save menu from the delete and new-slot path to
     * the load path.
     */
    public static byte loadMode;
    /**
     * Indexed by selectedClass; classDescs holds the matching longer text shown on class page 3.
     */
    private static String[] classNames = {"\u5251\u58eb", "\u67aa\u624b", "\u523a\u5ba2"};
    private static String[] classDescs = {"\u5251\u58eb,\u624b\u6301\u5927\u5251,\u8fd1\u6218\u653b\u51fb,\u653b\u51fb\u529b\u5f3a,\u9632\u5fa1\u529b\u5f3a,\u79fb\u52a8\u901f\u5ea6\u5f31,\u62db\u5f0f\u653b\u51fb\u6162,\u4f53\u529b\u9ad8.",
            "\u67aa\u624b,\u624b\u6301\u53cc\u67aa,\u8fdc\u7a0b\u653b\u51fb,\u653b\u51fb\u529b\u5f31,\u9632\u5fa1\u529b\u5f31,\u79fb\u52a8\u901f\u5ea6\u5f3a,\u62db\u5f0f\u653b\u51fb\u5feb,\u4f53\u529b\u5f31.",
            "\u523a\u5ba2,\u624b\u5e26\u62f3\u5957,\u8fd1\u6218\u653b\u51fb,\u653b\u51fb\u529b\u4e00\u822c,\u9632\u5fa1\u529b\u5f31,\u79fb\u52a8\u901f\u5ea6\u5f3a,\u653b\u51fb\u62db\u5f0f\u5feb,\u4f53\u529b\u4e00\u822c."};
    /**
     * Text of the delete confirmation on save page 1; it is drawn while confirmDelete is set and
     * set back to null when that dialog closes.
     */
    private static String dialogText = null;
    /**
     * True while the delete confirmation is open; it freezes the slot cursor, turns key 327680
     * into delete and key 131072 into cancel.
     */
    private static boolean confirmDelete;
    /**
     * Set once the slide-in of the chapter or battle panel has finished; cleared when one of those
     * pages is entered so the slide plays again.
     */
    private static boolean listReady = false;
    /**
     * Map marker sheet loaded when frame -24 is entered; drawMarker uses a 9x12 region at its top
     * and a 9x7 region starting 12 pixels down.
     */
    private static Image mapImage;
    // Map marker positions, one x/y pair per stage id
    private static int[] mapCoords = {52, 59, 74, 106, 74, 106, 74, 106, 0, 0, 79, 113, 79, 113, 79, 113, 80, 83, 88, 87, 95,
            77, 98, 81, 99, 87, 93, 87, 90, 84, 86, 88, 86, 95, 90, 98, 93, 103, 87, 44, 94, 44, 97, 36, 101, 29, 99,
            23, 97, 18, 93, 12, 87, 9, 79, 11, 76, 19, 80, 28, 30, 84, 21, 79, 10, 80, 9, 87, 13, 93, 14, 102, 19, 110,
            25, 113, 25, 105, 24, 97, 22, 87, 31, 22, 27, 18, 27, 11, 24, 5, 18, 9, 15, 18, 8, 23, 6, 32, 8, 43, 19, 42,
            19, 32, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 53, 58, 74, 106, 74, 106,
            74, 106, 74, 106, 74, 106};
    /**
     * Bounce phase of the map marker, cycling 0..5 once per drawMarker call and lifting the upper
     * part of the marker by that many pixels.
     */
    private static byte animTick;
    private static byte petPane;
    /**
     * 0 while the general list has focus, 1 while an action for the highlighted general is being
     * handled; petAction says which action.
     */
    private static byte petMenu;
    /**
     * Step within petMenu 1: 0 is the action menu, 1 list browsing, 2 deploy, 3 feed and 4 the
     * recall confirmation; steps 2 to 4 come from 2 + petActionCursor.
     */
    private static byte petAction;
    /**
     * Position in sortedIds of the highlighted general, -1 when the generals page is not open;
     * leaveFrame(5) puts it back to -1.
     */
    private static byte petIndex = -1;
    /**
     * Copy of petIndex, refreshed on every tick of the action menu.
     */
    public static byte petSlot = 0;
    private static byte petActionCursor = -1;
    /**
     * Number of entries in General.instances, counted when frame 5 opens.
     */
    private static byte petCount;
    /**
     * General shown in the preview; drawGenerals re-reads it from General.instances for petIndex
     * on every paint, and the feed action levels it up.
     */
    private static General selectedPet;
    /**
     * Keys of General.instances parsed as ints and sorted ascending, so list positions follow
     * ascending id.
     */
    private static int[] sortedIds;
    /**
     * Focus on the trade page: 0 the six tabs, 1 the item grid, 2 the quantity or confirmation
     * dialog.
     */
    private static byte tradeState;
    /**
     * Trade mode and index into tradeNames: 0 spends gold to add shop items, 1 removes bag items
     * for half price, 2 moves bag items into MainMenu storage and 3 moves stored items back into
     * the bag, as the confirm branch of updateTrade shows.
     */
    private static byte actionType;
    private static final String[] tradeNames = {"\u4e70 \u5165", "\u5356 \u51fa", "\u5b58 \u5165", "\u53d6 \u51fa"};
    /**
     * Trade tab 0..5; it is also the listCache row, with 0 for items whose getFlag is 0 and 1..5
     * for the five weaponData types.
     */
    private static int tradeTab;
    /**
     * Grid cursor on the trade page as an index into listCache[tradeTab], or -1 while the tabs
     * have focus; pages hold 16 cells in rows of 8.
     */
    private static int selectedItemIdx = -1;
    /**
     * Item under the trade cursor, resolved by drawTrade on each paint and read by updateTrade on
     * the next tick; null until a paint resolves it.
     */
    private static Equipment selectedItem = null;
    /**
     * Quantity in the trade dialog, starting at 1; only the tab 0 dialog lets keys change it.
     */
    private static short tradeCount;
    /**
     * Item ids per trade tab, rebuilt by loadItemList: row 0 for items whose getFlag is 0, rows
     * 1..5 for weaponData type 0..4.
     */
    private static short[][] listCache = new short[6][];
    /**
     * Index into GameData.categoryIds and categoryItems used when buying; both shop entry points
     * in this class set it to 6.
     */
    public static byte shopCatalogue;
    /**
     * Two-way cursor on frame -22, reset to 0 when that frame is entered and left.
     */
    private static byte tradeChoice;
    /**
     * When 1, frame -22 draws layout -23 and its two choices become actions 2 and 3;
     * leaveFrame(-22) clears it.
     */
    public static byte storageMode;
    public static boolean isPaused = false;
    /**
     * Two-way choice of stage-end frame 23, 0 or 1, toggled by either vertical key; the highlight
     * is sprite 4 + dialogTimer.
     */
    private static int dialogTimer = 0;
    /**
     * Chapter titles indexed by stageIndex, drawn on the battle list.
     */
    private static String[] chapterNames = {"\u521d\u51fa\u8305\u5e90", "\u5175\u968f\u516c\u5b59\u74d2",
            "\u540d\u626c\u957f\u5742\u5761", "\u4e94\u864e\u4e0a\u5c06", "\u673a\u5173\u7b97\u5c3d",
            "\u5f53\u9633\u4e4b\u5f79", "\u5043\u65d7\u606f\u9f13", "\u667a\u53d6\u4e94\u884c\u9635",
            "\u4e71\u7bad\u7a7f\u5fc3", "\u51b3\u6218\u5415\u5e03", "\u767e\u6b65\u7a7f\u626c",
            "\u5343\u519b\u4e07\u9a6c", "\u4e5d\u6b7b\u4e00\u751f"};
    /**
     * Three description lines per set, indexed like setCounts, drawn on the equipment page once
     * that set has three or more pieces counted.
     */
    private static String[][] setBonusDescs = {
            {"\u9632\u5fa1\u529b\u589e\u52a010", "\u6012\u6c14\u503c\u4e0a\u9650\u589e\u52a05",
                    "\u66b4\u51fb\u7387\u589e\u52a05%"},
            {"\u751f\u547d\u4e0a\u9650\u589e\u52a0100", "\u6012\u6c14\u503c\u4e0a\u9650\u589e\u52a0100",
                    "\u83b7\u5f972\u500d\u8fde\u51fb\u6570"},
            {"\u666e\u901a\u4f24\u5bb3\u589e\u52a030%", "\u6012\u6c14\u503c\u4e0a\u9650\u589e\u52a0200",
                    "\u83b7\u5f972\u500d\u8fde\u51fb\u4f24\u5bb3\u52a0\u6210"},
            {"\u83b7\u5f975\u500d\u8fde\u51fb\u6570", "\u83b7\u5f975\u500d\u8fde\u51fb\u4f24\u5bb3\u52a0\u6210",
                    "\u66b4\u51fb\u7387\u589e\u52a020%"},
            {"\u751f\u547d\u4e0a\u9650\u589e\u52a01000", "\u83b7\u5f9710\u500d\u8fde\u51fb\u6570",
                    "\u6240\u6709\u6280\u80fd\u65e0\u51b7\u5374\u65f6\u95f4"}};
    /**
     * Pieces counted per set by loadEquipmentList, grouped by attrs[1] % 5; three or more enables
     * that set's bonus in applySetBonus.
     */
    private static int[] setCounts = new int[5];
    /**
     * Counts of bag items 23, 24 and 25, taken when the equipment enhancement dialog opens; the
     * dialog checks the one matching the piece's getFlag.
     */
    private static int[] jadeCounts = new int[3];
    /**
     * Stat additions rebuilt from zero by applySetBonus; the shown code writes slots 1, 3, 5 and
     * 6.
     */
    public static short[] setBonusStats = new short[12];
    /**
     * Step of battle result frame 24: 0 slide-in and hero animation, 1 tallied results, 2 retry
     * prompt, 3 slide-in of the reward chooser, 4 reward choice, 5 reward shown.
     */
    private static byte pageMode;
    /**
     * Set by paint once all result stars have been drawn; frame 24's update ignores keys on page 1
     * until then.
     */
    private static boolean battleDone = false;
    /**
     * Paints spent on result page 1; the thresholds 10, 20, 30 and 40 reveal the result lines in
     * turn.
     */
    private static short resultTicks;
    /**
     * Reward choice 0 or 1 on result page 4.
     */
    private static byte choiceIdx;
    private static Equipment rewardItem = null;
    /**
     * Stars to show on the result page; starsShown counts up to it one per paint.
     */
    public static short starRating;
    private static short sortKey;
    private static short extraA;
    private static short extraB;
    /**
     * Set when the slide-in of the result page finishes.
     */
    private static boolean started = false;
    private static int starsShown = 0;
    /**
     * Animation state handed to drawFrame; replacing it with a new zeroed array restarts the
     * animation, and result page 1 sets element 0 to the last frame of action 93 to hold it there.
     */
    private static short[] cursorPos = new short[2];
    /**
     * Step shared by the inventory and equipment pages, starting at 0 for tab focus; loadBagLists
     * and loadEquipmentList both reset it to 0.
     */
    private static byte formSub;
    /**
     * Inventory category 0..3, which is also the listIndexes row shown, or -1 before a category is
     * picked.
     */
    private static int subIndex = -1;
    /**
     * Grid cursor of the inventory page (24 cells per page) or equipment page (8 per page), -1
     * when no cell has focus.
     */
    private static int cursorIndex = -1;
    /**
     * Entry of the action menu drawn beside a grid cell.
     */
    private static int subCursor = -1;
    /**
     * Item under the grid cursor, set by drawInventory or drawEquipment during paint and used by
     * the next update.
     */
    private static Equipment curItem;
    /**
     * Result of the appraisal roll, picked once in drawInventory when the bar is full and granted
     * on confirm.
     */
    private static Equipment rollItem;
    /**
     * Count of bag item 32 taken when a strengthen or appraisal dialog opens, shown in that
     * dialog's text.
     */
    private static int stoneCount = 0;
    /**
     * Width in pixels of the appraisal bar; it grows by one per update until it equals the width
     * of layout 9 part 6.
     */
    private static int progressBar = 0;
    /**
     * Item id lists of whichever page loaded last: loadBagLists fills rows 0..3 for the inventory
     * and loadEquipmentList fills row 4.
     */
    private static int[][] listIndexes = new int[5][];
    /**
     * Number of pages of the open list, recomputed by the draw methods from the list length; for
     * example 20 items at 16 per page give 2.
     */
    private static int pageCount;
    /**
     * Current page of whichever list is open, shared by trade, inventory, equipment and chapter
     * list; leaveFrame and close reset it.
     */
    public static int pageIndex;
    /**
     * Rectangle of the inventory cell last confirmed, taken from layout 2 part 37 + cursorIndex %
     * 24.
     */
    public static short[] selectedSlotRect = new short[4];
    /**
     * Skills page focus: 0 the tabs, 1 the eight-slot skill grid and its menu, 2 the learn
     * confirmation.
     */
    private static byte stageMode;
    /**
     * 0 while moving on the skill grid, 1 while the menu beside a skill is open.
     */
    private static byte subMode;
    /**
     * Step of the skill menu: 0 is the three entries and 3 the paid reset confirmation; update
     * also handles steps 1 and 2.
     */
    private static byte subSub;
    /**
     * Skill slot 0..7, laid out as two rows of four, or -1 when the grid has no focus.
     */
    private static byte slotIndex = -1;
    /**
     * Entry 0..2 of the skill menu, clamped at both ends.
     */
    private static byte bonusSel = -1;
    /**
     * Target 0..3 passed to swapType in skill step 2, clamped at both ends.
     */
    private static byte hotkey = -1;
    /**
     * While set, most update handlers only wait for key 131072 or 327680 to clear it; the draw
     * methods show popupText with drawBanner over their page.
     */
    public static boolean hasPopup;
    public static String popupText = "";
    /**
     * Options page focus: 0 on the tab row, 1 on the option list.
     */
    private static byte menuMode;
    /**
     * Dialog opened from the option list: 0 none, 1 sound, 2 auto potion, 3 leave to scene 2, 4
     * shop chooser, 5 storage chooser.
     */
    private static byte menuSub;
    /**
     * Option 0..6, or -1 when the option list has no focus.
     */
    private static byte optionCursor = -1;
    /**
     * Two-way cursor shared by frame 14 and option dialogs 4 and 5, -1 when unused.
     */
    private static byte confirmCursor = -1;
    private static byte[] optionCodes = {7, 8, 9, 10, 11, 12, 13};
    /**
     * Frames switchFrame accepts without printing a warning; 7 is listed twice, and frames used
     * here such as 14 and -24 are absent but are still switched to after the warning.
     */
    private static int[] frameIds = {0, 1, 3, 2, 4, 5, 6, -22, 7, 24, 16, -16, 7, 25, 20, 28, 50, 21, 22, 23};
    /**
     * Current frame, dispatched on by update and paint; it starts at 1.
     */
    private static int frameId = 1;
    /**
     * Exchange entries built by Equipment.createAll((byte) 7) when frame -16 opens; drawExchange
     * reads entries listTop..listTop + 7, so the list needs at least nine entries to match
     * upgradeCosts.
     */
    private static Equipment[] itemList;
    private static String successText = "\u5151\u6362\u6210\u529f";
    private static String failText = "\u5151\u6362\u5931\u8d25\uff0c\u7d20\u6750\u4e0d\u591f";
    /**
     * Gold paid for each exchange row; nine rows with eight visible, so listTop ranges over 0 and
     * 1.
     */
    private static final short[] upgradeCosts = {300, 300, 600, 400, 400, 800, 800, 500, 500};
    /**
     * Highlighted exchange row within the eight visible, 0..7.
     */
    private static int listOffset = 0;
    /**
     * First visible exchange row.
     */
    private static int listTop = 0;
    /**
     * Id of the highlighted exchange item, set by drawExchange and read by the confirm branch of
     * update.
     */
    private static int lastItemId;
    /**
     * Non-negative while handlePending should report true; key 327680 resets it to -1 there.
     */
    private static byte pendingFlag = -1;
    private static boolean pendingFlagTwo = false;
    /**
     * Treasure rewards shown on frame 25 and granted on confirm; -1 or null marks a part as
     * absent, and leaveFrame(25) puts every part back to that.
     */
    public static int coins = -1;
    public static int treasureId = -1;
    public static Equipment bagItem;
    public static int bagCount;
    public static Equipment equipItem;
    public static int equipCount;
    /**
     * Text built by initFrame(25) from the reward parts present.
     */
    private static String rewardText = "";
    /**
     * 0 while the reward panel slides in, 1 once it is shown and confirm is accepted.
     */
    private static byte rewardState;
    /**
     * RGB colours of the gift menu: giftEntryColor for entry 5, entryColor for the other entries
     * and selectedColor for the highlighted one.
     */
    private static int giftEntryColor = 16712194;
    private static int entryColor = 26094;
    private static int selectedColor = 5561855;
    /**
     * Highlighted gift menu entry 0..5, wrapped at both ends.
     */
    private static byte giftIndex;
    /**
     * Rectangle of layout 28 part 3; the gift entries are laid out inside it 22 pixels apart.
     */
    private static short[] giftRect = new short[4];
    /**
     * Six entries; index 5 opens the claim page and the others start purchases in update.
     */
    private static final String[] giftNames = {"\u7231\u5a1c\u8f85\u52a9", "\u5feb\u901f\u5347\u7ea7", "\u6280\u80fd\u6d17\u70b9",
            "\u8d2d\u4e70\u5b9d\u7bb1\u4e4b\u77f3", "\u53cc\u500d\u7ecf\u9a8c", "\u9886\u53d6\u793c\u5305"};
    /**
     * 0 on the gift menu, 1 on the claim page.
     */
    private static byte giftState;
    /**
     * Whether each of the three gifts can be claimed now, computed by initGiftMenu.
     */
    private static boolean[] giftAvailable = new boolean[3];
    /**
     * True when any of the three gifts can be claimed; it makes entry 5 blink.
     */
    private static boolean anyGift;
    /**
     * Incremented on each paint of the gift menu; its parity drives the blink of entry 5.
     */
    private static int blinkTick;
    /**
     * First gift 0..2 not yet claimed, or -1 when all three are claimed; only this gift can be
     * claimed.
     */
    private static byte giftPick;
    /**
     * Claim page text, rebuilt by initGiftMenu.
     */
    private static StringBuffer giftInfo;
    /**
     * Indexed by giftPick and appended to giftInfo.
     */
    private static String[] giftDescs = {"\u6fc0\u6d3b\u6e38\u620f\u5373\u53ef\u514d\u8d39\u83b7\u5f97\uff1a&\u5b9d\u7bb1\u4e4b\u77f3*1&\u5ba0\u7269\u86cb*1&\u5ba0\u7269\u53e3\u7cae*5&\u662f\u5426\u9886\u53d6?",
            "&\u5b9d\u77f3\u5927\u793c\u5305\uff1a&\u653b\u51fb\u77f3*10&\u9632\u5fa1\u77f3*10&\u66b4\u51fb\u77f3*5&\u662f\u5426\u9886\u53d6?",
            "&\u5b9d\u7bb1\u5927\u793c\u5305\uff1a&\u7ec8\u6781\u5b9d\u7bb1*5&\u662f\u5426\u9886\u53d6?"};

    public GameMenuScreen() {
        // Only prepares frame 1's mouse position, the starting frameId; all other state is static
        // and set by switchFrame.
        initFrame(1);
    }

    /**
     * Prepares a frame on entry. switchFrame calls it after leaveFrame for the previous frame, and
     * also when the frame did not change, so selecting the current frame again resets it.
     */
    private static void initFrame(int frame) {
        switch (frame) {
            case -24:
                // loadImage receives the previous image as its second argument.
                mapImage = MathUtil.loadImage("maptar", mapImage);
                return;
            case -22:
                tradeChoice = 0;
                return;
            case -16:
                itemList = null;
                itemList = Equipment.createAll((byte) 7);
                listOffset = 0;
                listTop = 0;
                return;
            case 0:
                // Places every mouse frame at (69, 78); frame 1 resets only the first one.
                for (int i = 0; i < HudRenderer.mouseFrames.length; i++) {
                    HudRenderer.frameX[i] = 69;
                    HudRenderer.frameY[i] = 78;
                }
                return;
            case 1:
                HudRenderer.frameX[0] = 69;
                HudRenderer.frameY[0] = 78;
                return;
            case 2:
                loadBagLists();
                return;
            case 3:
                loadEquipmentList();
                return;
            case 4:
                stageMode = 0;
                subMode = 0;
                subSub = 0;
                slotIndex = -1;
                bonusSel = -1;
                hotkey = -1;
                return;
            // Needs one to six entries in General.instances: the id buffer has six slots, and
            // sortedIds[0] is read after sorting.
            case 5: {
                petCount = 0;
                int[] ids = new int[6];
                Enumeration keys = General.instances.keys();
                while (keys.hasMoreElements()) {
                    // Keys of General.instances are decimal id strings.
                    ids[petCount++] = Integer.parseInt((String) keys.nextElement());
                }
                sortedIds = new int[petCount];
                System.arraycopy(ids, 0, sortedIds, 0, petCount);
                // Bubble sort ascending; ids 12, 3, 7 become 3, 7, 12.
                for (int x = 0; x < petCount - 1; x++) {
                    for (int y = 0; y < petCount - x - 1; y++) {
                        if (sortedIds[y] > sortedIds[y + 1]) {
                            int temp = sortedIds[y];
                            sortedIds[y] = sortedIds[y + 1];
                            sortedIds[y + 1] = temp;
                        }
                    }
                }
                // The preview starts on the lowest id.
                selectedPet = (General) General.instances.get(String.valueOf(sortedIds[0]));
                return;
            }
            case 6:
                menuMode = 0;
                menuSub = 0;
                optionCursor = -1;
                confirmCursor = -1;
                return;
            case 7:
                // loadItemList reads actionType and shopCatalogue, so callers set those before
                // switchFrame(7).
                loadItemList();
                return;
            case 14:
                confirmCursor = 0;
                return;
            case 16:
                openSaveMenu();
                return;
            case 23:
                dialogTimer = 0;
                break;
            case 24:
                pageMode = 0;
                resultTicks = 0;
                // A new zeroed array restarts the hero animation drawn on result page 0.
                cursorPos = new short[2];
                started = false;
                starsShown = 0;
                return;
            // Builds one '&'-terminated part per reward present: coins unless -1, the bag item
            // with its description, and the equipment name.
            case 25:
                rewardText = "";
                if (coins != -1) {
                    rewardText = new StringBuffer().append(rewardText).append("\u91d1\u94b1 + ").append(coins).append("&").toString();
                }
                if (bagItem != null) {
                    rewardText = new StringBuffer().append(rewardText).append("\u7269\u54c1 + ").append(bagItem.getName())
                            .append(bagItem.describe(true)).append("&").toString();
                }
                if (equipItem != null) {
                    rewardText = new StringBuffer().append(rewardText).append("\u88c5\u5907 + ").append(equipItem.getName())
                            .append("&").toString();
                }
                rewardState = 0;
                return;
            case 28:
                // Resets the gift menu and recomputes which gift can be claimed.
                initGiftMenu();
                return;
            case 50:
                return;
            default:
                break;
        }
    }

    /**
     * Two-entry chooser. Up and down toggle confirmCursor between 0 and 1 with wrap-around.
     */
    private static void updateShopChoice() {
        if (InputManager.isPressed(1)) {
            confirmCursor = confirmCursor > 0 ? (byte) (confirmCursor - 1) : (byte) 1;
            return;
        }
        if (InputManager.isPressed(2)) {
            confirmCursor = confirmCursor <= 0 ? (byte) (confirmCursor + 1) : (byte) 0;
            return;
        }
        // Key 131072 drops the cursor and goes to scene 4.
        if (InputManager.isPressed(131072)) {
            confirmCursor = -1;
            Game.changeScene(4);
            return;
        }
        // Choice 0 buys from catalogue 6, choice 1 sells. actionType and shopCatalogue are set
        // first because switchFrame(7) builds the item list from them.
        if (InputManager.isPressed(327680)) {
            if (confirmCursor == 0) {
                actionType = 0;
                shopCatalogue = 6;
                switchFrame(7);
                return;
            }
            actionType = 1;
            switchFrame(7);
        }
    }

    /**
     * Draws the current scene under layout 14, with the highlighted choice at sprite 2 +
     * confirmCursor and the mouse animation on it.
     */
    private static void drawShopChoice(Graphics g) {
        Game.paint(g);
        drawLayout(g, 14);
        UiLayout.drawSprite(g, 14, 2 + confirmCursor);
        HudRenderer.animateMouse(g, 14, 2 + confirmCursor);
    }

    /**
     * Returns the save menu to its first slide-in page with the slot and resume cursors at 0.
     */
    public static void resetState() {
        slotCursor = resumeCursor = subState = 0;
        listReady = false;
    }

    /**
     * Entry point of frame 16. Cursors and page go back to 0 unless the current scene is 19;
     * callers that need a particular page set subState after switchFrame(16). The bar image is
     * loaded when absent, and music track 0 replaces track 1.
     */
    public static void openSaveMenu() {
        if (Game.currentScene != 19) {
            resumeCursor = 0;
            slotCursor = 0;
            subState = 0;
        }
        listReady = false;
        if (MainMenu.barImage == null) {
            MainMenu.barImage = MathUtil.loadImage("Bar", MainMenu.barImage);
        }
        MusicPlayer.stop(1);
        Game.musicPlayer.play(0, -1);
    }

    /**
     * Input for the save and stage-select menu. While a popup is up the tick only dismisses it;
     * otherwise subState picks the page handler, and most pages move to another page rather than
     * leave the frame.
     */
    public static void updateSaveMenu() {
        if (hasPopup) {
            if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                hasPopup = false;
                popupText = "";
            }
            return;
        }
        // SaveManager slots are 1-based. slotCursor 0..2 maps to slot 1..3.
        SaveManager.slot = (byte) (slotCursor + 1);
        switch (subState) {
            case 1:
                if (InputManager.isPressed(1) && !confirmDelete) {
                    // (slotCursor + 2) % 3 steps back with wrap: 0 becomes 2.
                    slotCursor = (byte) ((slotCursor + 2) % 3);
                    return;
                }
                if (InputManager.isPressed(2) && !confirmDelete) {
                    slotCursor = (byte) ((slotCursor + 1) % 3);
                    return;
                }
                // Key 16 opens the delete confirmation only when starting a new game on a slot
                // that holds a save.
                if (InputManager.isPressed(16)) {
                    // Delete is only offered when starting a new game, and only on a used slot.
                    if (loadMode == 0 && SaveManager.saves[SaveManager.slot - 1] != null) {
                        dialogText = "\u786e\u8ba4\u5220\u9664\u8be5\u5b58\u6863?";
                        confirmDelete = true;
                        return;
                    }
                    break;
                }
                if (InputManager.isPressed(327680)) {
                    if (loadMode == 0) {
                        if (confirmDelete) {
                            // Deleting a save also clears the in-memory progress tables and
                            // reopens chapter 0, so the next game on any slot starts from a clean
                            // record.
                            SaveManager.deleteSave(SaveManager.slot);
                            for (int a = 0; a < 13; a++) {
                                for (int b = 0; b < 2; b++) {
                                    progressFlags[a][b] = 0;
                                }
                            }
                            for (int b = 0; b < 80; b++) {
                                stageKills[b] = 0;
                            }
                            for (int c = 0; c < 15; c++) {
                                stageStars[c] = 0;
                            }
                            progressFlags[0][0] = 1;
                            dialogText = null;
                            confirmDelete = false;
                            return;
                        }
                        // A new game on an empty slot goes to the chapter list at chapter 0, page
                        // 0, with that chapter open up to battle 0.
                        if (SaveManager.saves[SaveManager.slot - 1] == null) {
                            subState = 5;
                            stageIndex = 0;
                            pageIndex = 0;
                            progressFlags[stageIndex][0] = 1;
                            progressFlags[stageIndex][1] = 0;
                            return;
                        }
                        popupText = "\u6b64\u5b58\u6863\u5df2\u7ecf\u4f7f\u7528\uff01";
                        hasPopup = true;
                        return;
                    }
                    // Load path: an empty slot gives a popup and stays on the page.
                    if (SaveManager.saves[SaveManager.slot - 1] == null) {
                        popupText = "\u5f53\u524d\u5b58\u6863\u4e3a\u7a7a\uff01";
                        hasPopup = true;
                        return;
                    }
                    // A save marked suspended and not yet resumed goes to the resume choice on
                    // page 4 instead of the chapter list.
                    if (SaveManager.saves[SaveManager.slot - 1].suspended && !SaveManager.saves[SaveManager.slot - 1].resumed) {
                        subState = 4;
                        Game.needSaveConfirm = true;
                        return;
                    }
                    subState = 5;
                    stageIndex = 0;
                    // Loads the slot's level and role records, then the public record, which every
                    // call in this class reads from record 1.
                    SaveManager.loadRecord("RMS_Level", SaveManager.slot);
                    SaveManager.loadRecord("RMS_Role", SaveManager.slot);
                    SaveManager.loadRecord("RMS_Public", 1);
                    return;
                }
                // Key 131072 cancels an open delete confirmation first; without one it returns to
                // the main menu.
                if (InputManager.isPressed(131072)) {
                    if (loadMode == 0) {
                        if (confirmDelete) {
                            dialogText = null;
                            confirmDelete = false;
                            return;
                        }
                        MainMenu.resetState();
                        return;
                    }
                    MainMenu.resetState();
                    return;
                }
                break;
            case 3:
                // Class picker: keys 4 and 8 wrap over three classes and reset cursorPos so the
                // preview animation starts over.
                if (InputManager.isPressed(4)) {
                    selectedClass = (byte) ((selectedClass + 2) % 3);
                    cursorPos = new short[2];
                    return;
                }
                if (InputManager.isPressed(8)) {
                    selectedClass = (byte) ((selectedClass + 1) % 3);
                    cursorPos = new short[2];
                    return;
                }
                if (InputManager.isPressed(327680)) {
                    boolean otherClassSaved = false;
                    // Looks for any saved slot whose stats[20] differs from the chosen class.
                    for (int a = SaveManager.saves.length - 1; a >= 0; a--) {
                        if (SaveManager.saves[a] != null && SaveManager.saves[a].stats[20] != selectedClass) {
                            otherClassSaved = true;
                            break;
                        }
                    }
                    // When one exists and achievement 10 is unlocked but unclaimed, purchase 10
                    // starts and the page stays open instead of starting the game.
                    if (otherClassSaved && Achievements.unlocked[10] && !Achievements.claimed[10]) {
                        Achievements.purchase((byte) 10, true);
                        break;
                    }
                    // Starts a new game with the chosen class: stage 0, public record 1, 50 ms
                    // ticks, storyFlag set, then Game.setState(0).
                    MainMenu.resetState();
                    Game.playerJob = selectedClass;
                    Game.stageId = 0;
                    SaveManager.loadRecord("RMS_Public", 1);
                    Game.tickMillis = 50L;
                    MainMenu.storyFlag = true;
                    Game.setState(0);
                    return;
                }
                if (InputManager.isPressed(131072)) {
                    subState = 1;
                    return;
                }
                break;
            case 4:
                if (InputManager.isPressed(327680)) {
                    // The resume choice is handed over before either path starts the game.
                    Game.resumeMode = resumeCursor;
                    if (loadMode == 0) {
                        MainMenu.resetState();
                        Game.playerJob = selectedClass;
                        Game.stageId = 0;
                        SaveManager.loadRecord("RMS_Public", 1);
                        Game.tickMillis = 50L;
                        MainMenu.storyFlag = true;
                        Game.setState(0);
                        return;
                    }
                    MainMenu.resetState();
                    Game.stageId = 0;
                    SaveManager.loadRecord("RMS_Public", 1);
                    SaveManager.loadRecord("RMS_Role", SaveManager.slot);
                    SaveManager.loadRecord("RMS_Level", SaveManager.slot);
                    // On the load path the job comes from the slot's saved stats[20], not from
                    // selectedClass, and storyFlag stays false.
                    Game.playerJob = (byte) SaveManager.saves[SaveManager.slot - 1].stats[20];
                    Game.tickMillis = 50L;
                    MainMenu.storyFlag = false;
                    Game.setState(0);
                    return;
                }
                // Both vertical keys toggle because there are only two entries.
                if (InputManager.isPressed(1)) {
                    resumeCursor = (byte) ((resumeCursor + 1) % 2);
                    return;
                }
                if (InputManager.isPressed(2)) {
                    resumeCursor = (byte) ((resumeCursor + 1) % 2);
                }
                break;
            case 5:
                // Chapter list of ten chapters in pages of four; the page turns when the cursor
                // leaves the first entry of a page upwards, so from chapter 4 on page 1 key 1
                // gives chapter 3 on page 0.
                if (InputManager.isPressed(1)) {
                    if (pageIndex > 0 && stageIndex % 4 == 0) {
                        pageIndex--;
                    }
                    stageIndex = stageIndex > 0 ? (byte) (stageIndex - 1) : (byte) 0;
                    return;
                }
                if (InputManager.isPressed(2)) {
                    // From chapter 3 key 2 gives chapter 4 on page 1; at chapter 9 (9 % 4 is 1)
                    // the page stays, so pageIndex reaches at most 2.
                    if (pageIndex < 3 && stageIndex % 4 == 3) {
                        pageIndex++;
                    }
                    stageIndex = stageIndex < 9 ? (byte) (stageIndex + 1) : (byte) 9;
                    return;
                }
                if (InputManager.isPressed(327680)) {
                    // An open chapter shows its battle list with the cursor and the window on its
                    // first battle.
                    if (progressFlags[stageIndex][0] == 1) {
                        listReady = false;
                        subState = 6;
                        stageTurn = 0;
                        stageRound = 0;
                        return;
                    }
                    popupText = "\u5f53\u524d\u5173\u5361\u672a\u5f00\u542f\uff01";
                    hasPopup = true;
                    return;
                }
                if (InputManager.isPressed(131072)) {
                    subState = 7;
                    return;
                }
                break;
            case 6:
                // Battle list with six battles shown three at a time; key 4 moves the window back
                // when the cursor leaves its left edge, key 8 moves it forward when the cursor
                // passes stageRound + 2.
                if (InputManager.isPressed(4)) {
                    stageTurn = stageTurn > 0 ? (byte) (stageTurn - 1) : (byte) 0;
                    // Same as stageTurn == stageRound - 1 for stageRound 1 to 3.
                    if (stageRound == 1 && stageTurn == 0 || stageRound == 2 && stageTurn == 1
                            || stageRound == 3 && stageTurn == 2) {
                        stageRound--;
                        return;
                    }
                    break;
                }
                if (InputManager.isPressed(8)) {
                    stageTurn = stageTurn < 5 ? (byte) (stageTurn + 1) : (byte) 5;
                    // Chapter 0 holds three battles, so the cursor is held at 2 with a popup.
                    if (stageIndex == 0 && stageTurn > 2) {
                        popupText = "\u8bd5\u73a9\u4ec5\u6709\u4e09\u4e2a\u6218\u573a\uff01";
                        hasPopup = true;
                        stageTurn = 2;
                    }
                    // Example: with stageRound 0 and stageTurn now 3, the window moves to battles
                    // 1..3.
                    if (stageRound + 2 < stageTurn) {
                        stageRound++;
                        return;
                    }
                    break;
                }
                if (InputManager.isPressed(327680)) {
                    // A battle can start when its index is at most the chapter's highest open
                    // battle.
                    if (progressFlags[stageIndex][1] >= stageTurn) {
                        // With loadMode 0 a new game starts with class 0 from stage 0, whatever
                        // battle was chosen.
                        if (loadMode == 0) {
                            MainMenu.resetState();
                            selectedClass = 0;
                            Game.playerJob = 0;
                            Game.stageId = 0;
                            SaveManager.loadRecord("RMS_Public", 1);
                            Game.tickMillis = 50L;
                            MainMenu.storyFlag = true;
                            Game.setState(0);
                            return;
                        }
                        MainMenu.resetState();
                        // Chapter 0 holds stages 0..2 and chapter c from 1 up holds stages 6c - 3
                        // to 6c + 2; chapter 2, battle 4 gives 2 * 6 + 4 - 3 = 13.
                        int stage = stageIndex == 0 ? stageTurn : stageIndex * 6 + stageTurn - 3;
                        Game.startStageById(stage);
                        return;
                    }
                    popupText = "\u5f53\u524d\u6218\u573a\u672a\u5f00\u542f\uff01";
                    hasPopup = true;
                    return;
                }
                if (InputManager.isPressed(131072)) {
                    subState = 5;
                    // Recomputes the page from the chapter, so chapter 6 shows page 1, and replays
                    // the slide-in.
                    pageIndex = stageIndex / 4;
                    listReady = false;
                    return;
                }
                break;
            case 7:
                if (InputManager.isPressed(327680)) {
                    // Confirm with resultType 2 goes back through MainMenu.resetState; otherwise
                    // the game is reset, collected and scene 2 entered.
                    if (Game.resultType == 2) {
                        MainMenu.resetState();
                        return;
                    }
                    Game.reset();
                    System.gc();
                    Game.changeScene(2);
                    return;
                }
                if (InputManager.isPressed(131072)) {
                    subState = 5;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current save menu page over the scene. Slide-in pages advance subState or
     * listReady themselves when HudRenderer.slidePanel reports completion, so painting drives
     * those transitions.
     */
    public static void drawSaveMenu(Graphics g) {
        Game.paint(g);
        switch (subState) {
            case 0:
                if (HudRenderer.slidePanel(g, 16, 0, 0, -11, 0)) {
                    subState = 1;
                    return;
                }
                break;
            case 1:
                drawLayout(g, 16);
                UiLayout.drawSprite(g, 16, 5 + slotCursor);
                // Slot labels are wrapped inside layout 16 parts 5..7 with anchor 17, top and
                // horizontal centre, the cursor's slot in a different colour.
                for (int b = 0; b < 3; b++) {
                    short[] rect = UiLayout.getRect(16, b + 5);
                    TextScroller.drawWrappedText(g, SaveManager.slotLabels[b], 10, rect[0], rect[1], rect[2], rect[3], 17,
                            slotCursor == b ? 60159 : 32896, -1);
                }
                // The delete hint and the delete dialog appear only when starting a new game.
                if (loadMode == 0) {
                    UiLayout.drawText(g, "0\u952e\u5220\u9664\u5b58\u6863", 16, 11, 17, 16711680, -1, 0);
                    if (confirmDelete) {
                        drawLayout(g, 20);
                        UiLayout.drawText(g, dialogText, 20, 4, 17, 62203, -1, 0);
                    }
                }
                if (hasPopup) {
                    HudRenderer.drawBanner(g, popupText);
                    return;
                }
                break;
            case 2:
                if (HudRenderer.slidePanel(g, 26, 0, 0, 13, 0)) {
                    subState = 3;
                    return;
                }
                break;
            case 3: {
                drawLayout(g, 26);
                UiLayout.drawText(g, classNames[selectedClass], 26, 4, 17, 60159, -1, 0);
                short[] rect = UiLayout.getRect(26, 5);
                UiLayout.drawText(g, classDescs[selectedClass], 26, 6, 20, 60159, -1, 0);
                SpriteFrame.setFrames((PaletteSprite[]) null);
                // Draws action 36 of the chosen class's hero sprite at the horizontal centre of
                // part 5, 40 pixels below its vertical centre.
                Game.heroSprites[selectedClass].drawFrame(g, 36, cursorPos, rect[0] + rect[2] / 2, rect[1] + rect[3] / 2 + 40, false);
                return;
            }
            case 4:
                drawLayout(g, 30);
                UiLayout.drawSprite(g, 30, 2 + resumeCursor);
                return;
            case 5:
            // Page 7 draws the same chapter list as page 5, plus its own prompt at the end.
            case 7:
                if (!listReady) {
                    if (HudRenderer.slidePanel(g, 21, 0, 0, -11, 0)) {
                        listReady = true;
                    }
                    return;
                }
                drawLayout(g, 21);
                // Highlight sprite 23..26 for the cursor's position within its page of four.
                UiLayout.drawSprite(g, 21, 23 + stageIndex % 4);
                // Up to four chapters of the current page, stopping after chapter 9; page 2 shows
                // only chapters 8 and 9.
                for (int ai = 0; ai < 4 && (pageIndex << 2) + ai < 10; ai++) {
                    // A closed chapter gets the cover image and sprite 27 + ai; an open one shows
                    // its stars, and every open one except the highlighted one also gets the
                    // cover.
                    if (progressFlags[(pageIndex << 2) + ai][0] == 0) {
                        short[] rect = UiLayout.getRect(21, ai + 2);
                        g.drawImage(HudRenderer.zhedangImage2, rect[0] + 3, rect[1] + 3, 20);
                        UiLayout.drawSprite(g, 21, ai + 27);
                    } else if (stageIndex % 4 != ai) {
                        short[] rect = UiLayout.getRect(21, ai + 19);
                        // drawRegion clips the star strip to 11 pixels per star, so 3 stars show
                        // 33 pixels.
                        g.drawRegion(HudRenderer.wuxingImage2, 0, 0, stageStars[(pageIndex << 2) + ai] * 11, 9, 0, rect[0], rect[1], 20);
                        short[] overlay = UiLayout.getRect(21, ai + 2);
                        g.drawImage(HudRenderer.zhedangImage2, overlay[0] + 3, overlay[1] + 3, 20);
                    } else {
                        short[] rect = UiLayout.getRect(21, ai + 19);
                        g.drawRegion(HudRenderer.wuxingImage2, 0, 0, stageStars[(pageIndex << 2) + ai] * 11, 9, 0, rect[0], rect[1], 20);
                    }
                }
                // Fixed at three pages for the ten chapters, so the bar is always drawn.
                pageCount = 3;
                if (pageCount > 1) {
                    HudRenderer.drawBar(g, 21, 31, pageIndex, pageCount);
                }
                if (hasPopup) {
                    HudRenderer.drawBanner(g, popupText);
                }
                if (subState == 7) {
                    drawLayout(g, 20);
                    UiLayout.drawText(g, "\u8fd4\u56de\u4e3b\u83dc\u5355?", 20, 4, 17, 62203, -1, 0);
                    return;
                }
                break;
            case 6:
                if (!listReady) {
                    if (HudRenderer.slidePanel(g, 22, 0, 0, -11, 0)) {
                        listReady = true;
                    }
                    return;
                }
                drawLayout(g, 22);
                for (int b = 0; b < 3; b++) {
                    // Window entry b is closed when stageRound + b exceeds the chapter's highest
                    // open battle.
                    if (stageRound + b > progressFlags[stageIndex][1]) {
                        short[] rect = UiLayout.getRect(22, b + 3);
                        g.drawImage(HudRenderer.zhedangImage1, rect[0], rect[1], 20);
                        UiLayout.drawSprite(g, 22, b + 22);
                    } else if ((stageTurn - stageRound) % 3 != b) {
                        short[] rect = UiLayout.getRect(22, b + 15);
                        int battle;
                        if (stageIndex == 0) {
                            battle = b;
                        } else {
                            // Same numbering as the stage id in updateSaveMenu: chapter 1, window
                            // start 1 and b 2 give 6 - 3 + 1 + 2 = 6.
                            battle = stageIndex * 6 - 3 + stageRound + b;
                        }
                        // The strip is 12 pixels tall per stageKills unit and 9 pixels wide.
                        g.drawRegion(HudRenderer.wuxingImage1, 0, 0, 9, 12 * stageKills[battle], 0, rect[0], rect[1], 20);
                        short[] overlay = UiLayout.getRect(22, b + 3);
                        g.drawImage(HudRenderer.zhedangImage1, overlay[0], overlay[1], 20);
                    } else {
                        short[] rect = UiLayout.getRect(22, b + 15);
                        int battle;
                        if (stageIndex == 0) {
                            battle = b;
                        } else {
                            // Uses stageTurn directly, which equals stageRound + b for the
                            // highlighted entry.
                            battle = stageIndex * 6 - 3 + stageTurn;
                        }
                        g.drawRegion(HudRenderer.wuxingImage1, 0, 0, 9, 12 * stageKills[battle], 0, rect[0], rect[1], 20);
                    }
                }
                UiLayout.drawSprite(g, 22, 19 + (stageTurn - stageRound) % 3);
                UiLayout.drawText(g, chapterNames[stageIndex], 22, 18, 33, 60159, -1, 0);
                if (hasPopup) {
                    HudRenderer.drawBanner(g, popupText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Input for map frame -24: dismisses popups, leaves on key 131072 and moves to neighbouring
     * frames on the horizontal keys; key 2 and key 327680 do nothing here.
     */
    private static void updateMap() {
        if (hasPopup) {
            if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                hasPopup = false;
                popupText = "";
            }
            return;
        }
        if (!InputManager.isPressed(2) && !InputManager.isPressed(327680)) {
            if (InputManager.isPressed(131072)) {
                // From scene 19 the menu closes to scene 4; otherwise the current scene is entered
                // again.
                if (Game.currentScene == 19) {
                    Game.changeScene(4);
                    return;
                }
                Game.changeScene(Game.currentScene);
                return;
            }
            if (InputManager.isPressed(4) || InputManager.isPressed(32)) {
                // While playing the left neighbour is frame 1, otherwise frame 5.
                if (Game.isPlaying) {
                    switchFrame(1);
                    return;
                }
                switchFrame(5);
                return;
            }
            if (InputManager.isPressed(8) || InputManager.isPressed(128)) {
                switchFrame(6);
            }
        }
    }

    /**
     * Draws the animated map marker with its base at (x, y) using anchor 33, bottom and horizontal
     * centre. Each call advances animTick, so the bounce runs at the paint rate.
     */
    private static void drawMarker(Graphics g, int x, int y) {
        animTick = animTick < 5 ? (byte) (animTick + 1) : (byte) 0;
        // The upper part sits 7 + animTick pixels above the base, so 7 to 12 pixels.
        g.drawRegion(mapImage, 0, 0, 9, 12, 0, x, y - 7 - animTick, 33);
        g.drawRegion(mapImage, 0, 12, 9, 7, 0, x, y, 33);
    }

    /**
     * Draws the map under layout 0 with a marker at the stage's fixed map coordinates, or inside a
     * stage at the player's position shifted right by 4, both offset by (64, 91); an attributes[8]
     * of 800 gives 800 >> 4 = 50 and x 114.
     */
    private static void drawMap(Graphics g) {
        drawLayout(g, -24);
        drawLayout(g, 0);
        UiLayout.drawSprite(g, 0, 6);
        if (!Game.players[0].inStage) {
            drawMarker(g, mapCoords[Game.stageId << 1] + 64, mapCoords[(Game.stageId << 1) + 1] + 91);
        } else {
            drawMarker(g, (Game.players[0].attributes[8] >> 4) + 64, (Game.players[0].attributes[9] >> 4) + 91);
        }
        HudRenderer.animateMouse(g, 0, 6);
    }

    /**
     * Generals page. petPane 0 is tab navigation and 1 is the general list, with nested sub-states
     * for the action menu, deploying, feeding and recalling.
     */
    private static void updateGenerals() {
        if (hasPopup) {
            if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                hasPopup = false;
                popupText = "";
            }
            return;
        }
        switch (petPane) {
            case 0:
                // Key 2 or 327680 gives focus to the list at its first general; other keys move
                // between tabs or leave.
                if (!InputManager.isPressed(2) && !InputManager.isPressed(327680)) {
                    if (InputManager.isPressed(131072)) {
                        Game.changeScene(Game.currentScene);
                        return;
                    }
                    if (!InputManager.isPressed(4) && !InputManager.isPressed(32)) {
                        if (!InputManager.isPressed(8) && !InputManager.isPressed(128)) {
                            break;
                        }
                        switchFrame(6);
                        return;
                    }
                    switchFrame(4);
                    return;
                }
                petPane = 1;
                petMenu = 0;
                // Restarts the preview animation for the new focus.
                cursorPos = new short[2];
                petIndex = 0;
                return;
            case 1:
                switch (petMenu) {
                    case 0:
                        // The list: OK opens the general's actions; left, right and back are the
                        // list keys below.
                        if (InputManager.isPressed(327680)) {
                            petMenu = 1;
                            petAction = 0;
                            petActionCursor = 0;
                            return;
                        }
                        // Without a confirm, petAction becomes 1 and control falls through into
                        // case 1, so the same tick handles the list's movement and back keys in
                        // the petAction 1 branch.
                        petAction = 1;
                    case 1:
                        switch (petAction) {
                            case 0:
                                if (InputManager.isPressed(1)) {
                                    // The action menu has three entries, 0 to deploy, 1 to feed
                                    // and 2 to recall, with wrap-around.
                                    if (--petActionCursor == -1) {
                                        petActionCursor = 2;
                                    }
                                } else if (InputManager.isPressed(2)) {
                                    if (++petActionCursor == 3) {
                                        petActionCursor = 0;
                                    }
                                } else if (InputManager.isPressed(131072)) {
                                    petMenu = 0;
                                } else if (InputManager.isPressed(327680)) {
                                    // Cursor 0, 1 or 2 becomes step 2, 3 or 4, which runs on a
                                    // later tick.
                                    petAction = (byte) (2 + petActionCursor);
                                }
                                // Refreshed on every tick of the action menu, whichever key was
                                // pressed.
                                petSlot = petIndex;
                                return;
                            case 1:
                                if (InputManager.isPressed(4)) {
                                    // Wraps over petCount entries: from 0 it goes to petCount - 1,
                                    // and from petCount - 1 key 8 gives 0.
                                    if (--petIndex == -1) {
                                        petIndex = (byte) (petCount - 1);
                                        return;
                                    }
                                    break;
                                }
                                if (InputManager.isPressed(8)) {
                                    if (++petIndex == petCount) {
                                        petIndex = 0;
                                        return;
                                    }
                                    break;
                                }
                                if (InputManager.isPressed(131072)) {
                                    petPane = 0;
                                    return;
                                }
                                break;
                            // Runs on the tick after the choice, without waiting for a key, then
                            // returns to the action menu.
                            case 2:
                                // petQueue holds the player's own generals keyed like
                                // General.instances; Hashtable.get gives null when this general is
                                // not in it. The boolean chooses between the two popups.
                                if (Game.players[0].equipPet((General) Game.players[0].petQueue.get(String.valueOf(sortedIds[petIndex])))) {
                                    popupText = "\u526f\u5c06\u51fa\u51fb\u6210\u529f!";
                                } else {
                                    popupText = "\u526f\u5c06\u5df2\u7ecf\u51fa\u51fb!";
                                }
                                hasPopup = true;
                                petMenu = 1;
                                petAction = 0;
                                return;
                            case 3:
                                // Feeding also runs without a key; levelUp runs only when
                                // useItem(4143) returns 0, and the message then depends on
                                // stats[17] being -1 with stats[0] at least 5.
                                if (Game.players[0].useItem(4143) == 0) {
                                    selectedPet.levelUp();
                                    if (selectedPet.stats[17] == -1 && selectedPet.stats[0] >= 5) {
                                        popupText = "\u5582\u517b\u6210\u529f\uff0c\u5ba0\u7269\u6210\u529f\u5b75\u5316!";
                                    } else {
                                        popupText = "\u5582\u517b\u6210\u529f\uff0c\u5ba0\u7269\u5347\u7ea7!";
                                    }
                                } else if (Game.players[0].useItem(4243) == 1) {
                                    popupText = "\u6ca1\u6709\u5ba0\u7269\u53e3\u7cae!";
                                }
                                hasPopup = true;
                                // After feeding focus returns to the list, not to the action menu.
                                petMenu = 0;
                                return;
                            case 4:
                                // Recall waits for confirmation: key 327680 dismisses the active
                                // general and key 131072 returns to the list.
                                if (InputManager.isPressed(327680)) {
                                    popupText = "\u526f\u5c06\u56de\u8425\uff01";
                                    Game.players[0].dismissPet();
                                    hasPopup = true;
                                    petMenu = 1;
                                    petAction = 0;
                                    return;
                                }
                                if (InputManager.isPressed(131072)) {
                                    petMenu = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the generals page: the preview general with level, stats and a bar, the list with a
     * sprite over generals the player does not own, then the cursor for the current step. It also
     * sets selectedPet from petIndex for the feed action in updateGenerals.
     */
    private static void drawGenerals(Graphics g) {
        drawLayout(g, 5);
        drawLayout(g, 0);
        if (petPane == 0) {
            UiLayout.drawSprite(g, 0, 6);
            HudRenderer.animateMouse(g, 0, 6);
        }
        HudRenderer.drawInt(g, Game.players[0].gold, 5, 30, true);
        if (selectedPet != null) {
            short[] rect = UiLayout.getRect(5, 25);
            // Action 1 of the general's animation, centred in part 25 and 12 pixels below its
            // middle.
            selectedPet.getAnimation().drawFrame(g, 1, cursorPos, rect[0] + rect[2] / 2, rect[1] + rect[3] / 2 + 12, false);
            HudRenderer.drawInt(g, selectedPet.stats[0], 5, 26, true);
            HudRenderer.drawInt(g, selectedPet.stats[6], 5, 27, true);
            // The bar is 127 pixels wide scaled by stats[15] / stats[16]; 40 of 80 fills 63
            // pixels. stats[16] must not be 0.
            HudRenderer.drawTwoToneBar(g, 5, 28, 127, selectedPet.stats[15] * 127 / selectedPet.stats[16], 16695627, 8213508, 8, false);
            HudRenderer.drawDigitsAt(g, new StringBuffer().append(selectedPet.stats[15]).append("/").append(selectedPet.stats[16]).toString(), 5, 28);
            // stats[17] + 1 indexes the text tables, so a stats[17] of -1 selects entry 0.
            UiLayout.drawText(g, General.tacticDescs[selectedPet.stats[17] + 1], 5, 29, 20, 16777215, -1, 0);
            UiLayout.drawText(g, General.heroDescs[selectedPet.stats[17] + 1], 5, 24, 20, 16777215, -1, 0);
            // Sprite 32 marks the shown general when it is the player's selected active general,
            // matched by attributes[0].
            if (Game.players[0].activePet != null && Game.players[0].activePet.selected
                    && Game.players[0].activePet.attributes[0] == selectedPet.attributes[0]) {
                UiLayout.drawSprite(g, 5, 32);
            }
        }
        UiLayout.drawSprite(g, 5, 17 + petIndex);
        for (int i = 0; i < petCount; i++) {
            General general = (General) General.instances.get(String.valueOf(sortedIds[i]));
            UiLayout.getRect(5, i + 17);
            General owned = (General) Game.players[0].petQueue.get(String.valueOf(sortedIds[i]));
            // Sprite i + 33 goes over entries the player does not own.
            if (owned == null) {
                UiLayout.drawSprite(g, 5, i + 33);
            }
            if (i == petIndex) {
                // The preview follows the highlighted entry from the full registry, owned or not.
                selectedPet = general;
            }
        }
        switch (petPane) {
            case 1:
                switch (petMenu) {
                    case 0:
                        HudRenderer.animateMouse(g, 5, 17 + petIndex);
                        break;
                    case 1:
                        switch (petAction) {
                            case 0:
                                UiLayout.drawSprite(g, 5, 22 + petActionCursor);
                                HudRenderer.animateMouse(g, 5, 22 + petActionCursor);
                                break;
                            case 4:
                                drawLayout(g, 20);
                                UiLayout.drawText(g, "\u526f\u5c06\u662f\u5426\u56de\u8425?", 20, 4, 17, 62203, -1, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (hasPopup) {
            HudRenderer.drawBanner(g, popupText);
        }
    }

    /**
     * Rebuilds listCache for the current actionType. 0 uses the shop catalogue shopCatalogue, 1 and
     * 2 use the player's bag and equipment, and 3 uses storage.
     */
    private static void loadItemList() {
        listCache = new short[6][];
        switch (actionType) {
            case 0: {
                listCache[0] = GameData.categoryIds[shopCatalogue];
                // Every type bucket is sized for the whole catalogue so any split fits;
                // counts[type] is its fill level.
                short[][] groups = new short[5][GameData.categoryItems[shopCatalogue].length];
                short[] counts = new short[5];
                for (int r = 0; r < groups[0].length; r++) {
                    short itemId = GameData.categoryItems[shopCatalogue][r];
                    // Column 3 of weaponData is the type 0..4, which picks listCache row type + 1.
                    short type = GameData.weaponData[itemId][3];
                    groups[type][counts[type]++] = itemId;
                }
                for (int r = 0; r < 5; r++) {
                    listCache[r + 1] = new short[counts[r]];
                    // Trims each bucket to its count: 7 catalogue items of which 2 have type 1
                    // leave listCache[2] with those 2 ids.
                    System.arraycopy(groups[r], 0, listCache[r + 1], 0, counts[r]);
                }
                return;
            }
            case 1:
            case 2: {
                int count = 0;
                listCache[0] = new short[Game.players[0].bagItems.size()];
                Enumeration items = Game.players[0].bagItems.elements();
                while (items.hasMoreElements()) {
                    Equipment equip = (Equipment) items.nextElement();
                    // Only type-0 bag entries appear in the consumable tab; the list is cut to
                    // their count below.
                    if (equip.getFlag() == 0) {
                        listCache[0][count++] = equip.getId();
                    }
                }
                short[] consumables = new short[count];
                System.arraycopy(listCache[0], 0, consumables, 0, count);
                listCache[0] = consumables;
                // Equipment is bucketed by weaponData[getIndex()][3], the same type column as the
                // catalogue.
                short[][] groups = new short[5][Game.players[0].itemsById.size()];
                short[] counts = new short[5];
                Enumeration equips = Game.players[0].itemsById.elements();
                while (equips.hasMoreElements()) {
                    Equipment equip = (Equipment) equips.nextElement();
                    short type = GameData.weaponData[equip.getIndex()][3];
                    groups[type][counts[type]++] = equip.getId();
                }
                for (int r = 0; r < 5; r++) {
                    listCache[r + 1] = new short[counts[r]];
                    System.arraycopy(groups[r], 0, listCache[r + 1], 0, counts[r]);
                }
                return;
            }
            case 3: {
                // Storage reads MainMenu.ownedItems for row 0 and MainMenu.storedItems for rows
                // 1..5, in place of the bag.
                int count = 0;
                listCache[0] = new short[MainMenu.ownedItems.size()];
                Enumeration items = MainMenu.ownedItems.elements();
                while (items.hasMoreElements()) {
                    Equipment equip = (Equipment) items.nextElement();
                    if (equip.getFlag() == 0) {
                        listCache[0][count++] = equip.getId();
                    }
                }
                short[] consumables = new short[count];
                System.arraycopy(listCache[0], 0, consumables, 0, count);
                listCache[0] = consumables;
                short[][] groups = new short[5][MainMenu.storedItems.size()];
                short[] counts = new short[5];
                Enumeration equips = MainMenu.storedItems.elements();
                while (equips.hasMoreElements()) {
                    Equipment equip = (Equipment) equips.nextElement();
                    short type = GameData.weaponData[equip.getIndex()][3];
                    groups[type][counts[type]++] = equip.getId();
                }
                for (int r = 0; r < 5; r++) {
                    listCache[r + 1] = new short[counts[r]];
                    System.arraycopy(groups[r], 0, listCache[r + 1], 0, counts[r]);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Input for trade frame 7. tradeState moves from tab focus (0) to the grid (1) to the dialog
     * (2); the dialog's confirm performs the action for actionType and then rebuilds listCache.
     */
    private static void updateTrade() {
        // While Game.sessionLocked is set, key 131072 on the tabs clears it and leaves straight to
        // scene 4, ahead of the popup check.
        if (Game.sessionLocked && InputManager.isPressed(131072) && tradeState == 0) {
            Game.sessionLocked = false;
            Game.changeScene(4);
            return;
        }
        if (hasPopup) {
            if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                hasPopup = false;
                popupText = "";
            }
            return;
        }
        switch (tradeState) {
            case 0:
                if (!InputManager.isPressed(2) && !InputManager.isPressed(327680)) {
                    if (InputManager.isPressed(131072)) {
                        // switchFrame(6) runs leaveFrame(7) while frameId is already 6, so
                        // actionType survives and picks optionCursor: 0 (the shop entry) for modes
                        // 0 and 1, 1 (the storage entry) for 2 and 3. initFrame(6) resets menuMode
                        // and optionCursor, so both are set after the call.
                        switchFrame(6);
                        menuMode = 1;
                        if (actionType != 0 && actionType != 1) {
                            if (actionType != 2 && actionType != 3) {
                                break;
                            }
                            optionCursor = 1;
                            actionType = 0;
                            return;
                        }
                        optionCursor = 0;
                        actionType = 0;
                        return;
                    }
                    if (!InputManager.isPressed(4) && !InputManager.isPressed(32)) {
                        // Short-circuit: tradeTab is incremented only when key 8 or 128 was
                        // pressed, and then wraps from 6 to 0.
                        if (!InputManager.isPressed(8) && !InputManager.isPressed(128) || ++tradeTab != 6) {
                            break;
                        }
                        tradeTab = 0;
                        return;
                    }
                    // Key 4 or 32 moves the tab left, wrapping from 0 to 5.
                    if (--tradeTab == -1) {
                        tradeTab = 5;
                        return;
                    }
                    break;
                }
                // Key 2 or 327680 moves focus into the grid at cell 0.
                tradeState = 1;
                selectedItemIdx = 0;
                return;
            case 1:
                // Keys 32 and 128 change tabs from inside the grid and give focus back to the
                // tabs.
                if (InputManager.isPressed(32)) {
                    if (--tradeTab == -1) {
                        tradeTab = 5;
                    }
                    tradeState = 0;
                    selectedItemIdx = -1;
                    return;
                }
                if (InputManager.isPressed(128)) {
                    if (++tradeTab == 6) {
                        tradeTab = 0;
                    }
                    tradeState = 0;
                    selectedItemIdx = -1;
                    return;
                }
                if (InputManager.isPressed(4)) {
                    if (selectedItemIdx > 0) {
                        selectedItemIdx--;
                    }
                    // The page turns back when the cursor drops below the page's first cell,
                    // pageIndex * 16: from 16 to 15 on page 1 gives page 0.
                    if (selectedItemIdx < pageIndex << 4 && pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                }
                if (InputManager.isPressed(8)) {
                    if (selectedItemIdx < listCache[tradeTab].length || selectedItemIdx % 16 != 15) {
                        selectedItemIdx++;
                    }
                    // pageIndex + 1 << 4 parses as (pageIndex + 1) * 16, the first cell of the
                    // next page.
                    if (selectedItemIdx >= pageIndex + 1 << 4) {
                        pageIndex++;
                        return;
                    }
                    break;
                }
                if (InputManager.isPressed(1)) {
                    // From the first row of eight, key 1 returns focus to the tabs; otherwise the
                    // cursor moves up a row.
                    if (selectedItemIdx < 8) {
                        tradeState = 0;
                        selectedItemIdx = -1;
                        return;
                    }
                    selectedItemIdx -= 8;
                    if (selectedItemIdx < pageIndex << 4 && pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                }
                if (InputManager.isPressed(2)) {
                    // Moves down a row while the cursor is in the page's first row or the list
                    // continues past the page; cell 12 with 20 items goes to 20 and page 1.
                    if (((selectedItemIdx / 16 + 1) << 4) + 1 <= listCache[tradeTab].length || selectedItemIdx % 16 < 8) {
                        selectedItemIdx += 8;
                    }
                    if (selectedItemIdx >= pageIndex + 1 << 4 && pageIndex < pageCount) {
                        pageIndex++;
                    }
                    return;
                }
                if (InputManager.isPressed(327680)) {
                    // Needs a cell inside the list and a selectedItem resolved by drawTrade.
                    if (selectedItemIdx < listCache[tradeTab].length && selectedItem != null) {
                        tradeState = 2;
                        tradeCount = 1;
                        return;
                    }
                    break;
                }
                if (InputManager.isPressed(131072)) {
                    tradeState = 0;
                    selectedItemIdx = -1;
                    return;
                }
                break;
            case 2:
                // Confirm performs the trade; a failed check leaves a popup, and the list is
                // rebuilt at the end of every path except the refused equipment cases.
                if (InputManager.isPressed(327680)) {
                    switch (actionType) {
                        case 0:
                            // Buying needs strictly more gold than the total: price 100 times 3
                            // needs at least 301.
                            if (Game.players[0].gold > selectedItem.getPrice() * tradeCount) {
                                for (int idx = 0; idx < tradeCount; idx++) {
                                    if (tradeTab == 0) {
                                        // One new stack item with the same attrs[1] is created and
                                        // added tradeCount times; equipment tabs add selectedItem
                                        // itself, with tradeCount held at 1.
                                        Equipment bought = Equipment.create((short) 1, selectedItem.attrs[1]);
                                        Game.players[0].addItemToBag(bought, false);
                                    } else {
                                        Game.players[0].addItem(selectedItem, false);
                                    }
                                }
                                Game.players[0].addGold(-selectedItem.getPrice() * tradeCount);
                                popupText = new StringBuffer().append(tradeNames[actionType]).append("\u6210\u529f!").toString();
                                hasPopup = true;
                                tradeState = 1;
                                break;
                            }
                            popupText = "\u5bf9\u4e0d\u8d77,\u4f60\u7684\u91d1\u5e01\u4e0d\u8db3!";
                            hasPopup = true;
                            tradeState = 1;
                            break;
                        case 1:
                            // attrs[2] is the stack size compared with the quantity.
                            if (selectedItem.attrs[2] >= tradeCount) {
                                if (tradeTab == 0) {
                                    Game.players[0].discardItem(selectedItem, tradeCount);
                                } else if (!Game.players[0].consumeItem(selectedItem, tradeCount)) {
                                    hasPopup = true;
                                    popupText = "\u4e0d\u80fd\u51fa\u552e\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01";
                                    return;
                                }
                                // Selling pays half: price 300 times 2 shifted right by 1 is 300.
                                Game.players[0].addGold(selectedItem.getPrice() * tradeCount >> 1);
                                popupText = new StringBuffer().append(tradeNames[actionType]).append("\u6210\u529f!").toString();
                                hasPopup = true;
                                tradeState = 1;
                                break;
                            }
                            popupText = "\u5bf9\u4e0d\u8d77,\u6570\u91cf\u4e0d\u8db3!";
                            hasPopup = true;
                            break;
                        case 2:
                            if (selectedItem.attrs[2] >= tradeCount) {
                                if (tradeTab == 0) {
                                    Game.players[0].discardItem(selectedItem, tradeCount);
                                    // A fresh item with the same attrs[1] is merged into storage
                                    // with the quantity removed from the bag.
                                    Equipment stored = Equipment.create((short) 1, selectedItem.attrs[1]);
                                    MainMenu.mergeItem(stored, tradeCount);
                                } else {
                                    if (!Game.players[0].consumeItem(selectedItem, tradeCount)) {
                                        hasPopup = true;
                                        popupText = "\u4e0d\u80fd\u5b58\u5165\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01\uff01";
                                        return;
                                    }
                                    MainMenu.storeItem(selectedItem);
                                }
                                popupText = new StringBuffer().append(tradeNames[actionType]).append("\u6210\u529f!").toString();
                                hasPopup = true;
                                tradeState = 1;
                                break;
                            }
                            popupText = "\u5bf9\u4e0d\u8d77,\u4f60\u7684\u88c5\u5907\u6570\u91cf\u4e0d\u8db3!";
                            hasPopup = true;
                            break;
                        case 3:
                            if (selectedItem.attrs[2] >= tradeCount) {
                                if (tradeTab == 0) {
                                    // Withdrawing from a stored stack lowers its count, removes
                                    // the storage entry at zero or below, then adds tradeCount
                                    // copies to the bag.
                                    selectedItem.attrs[2] -= tradeCount;
                                    if (selectedItem.attrs[2] <= 0) {
                                        MainMenu.ownedItems.remove(String.valueOf(selectedItem.getId()));
                                    }
                                    Equipment taken = Equipment.create((short) 1, selectedItem.attrs[1]);
                                    for (int idx = 0; idx < tradeCount; idx++) {
                                        Game.players[0].addItemToBag(taken, false);
                                    }
                                } else {
                                    // Equipment moves whole, removed from storage by its id key
                                    // and added to the player.
                                    MainMenu.storedItems.remove(String.valueOf(selectedItem.getId()));
                                    Game.players[0].addItem(selectedItem, false);
                                }
                                popupText = new StringBuffer().append(tradeNames[actionType]).append("\u6210\u529f!").toString();
                                hasPopup = true;
                                tradeState = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    // Rebuilt because counts or membership of the lists may have changed.
                    loadItemList();
                    return;
                }
                if (InputManager.isPressed(131072)) {
                    tradeState = 1;
                    return;
                }
                // Only the tab 0 dialog changes the quantity; key 4 stops at 1.
                if (tradeTab == 0 && InputManager.isPressed(4)) {
                    tradeCount = tradeCount > 1 ? (short) (tradeCount - 1) : tradeCount;
                    return;
                }
                if (tradeTab == 0 && InputManager.isPressed(8)) {
                    // Except when buying, the quantity stops at the stack size attrs[2]; buying is
                    // not capped here, the gold check at confirm limits it.
                    if (actionType != 0) {
                        short available = selectedItem.attrs[2];
                        tradeCount = tradeCount < available ? (short) (tradeCount + 1) : tradeCount;
                        return;
                    }
                    tradeCount++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws trade frame 7: header, gold, the tab, the current grid page and the dialog. It also
     * resolves selectedItem from listCache for the cursor cell, which updateTrade reads, so a
     * paint has to run between moving the cursor and confirming.
     */
    private static void drawTrade(Graphics g) {
        drawLayout(g, 7);
        UiLayout.drawText(g, tradeNames[actionType], 7, 55, 17, 16777215, 3327, 0);
        HudRenderer.drawInt(g, Game.players[0].gold, 7, 52, true);
        if (tradeTab != -1) {
            UiLayout.drawSprite(g, 7, 10 + tradeTab);
            if (selectedItemIdx != -1) {
                UiLayout.drawSprite(g, 7, 16 + selectedItemIdx % 16);
                if (selectedItemIdx < listCache[tradeTab].length) {
                    if (actionType == 0) {
                        // In the shop a new item is made from the catalogue id: type 1 for tab 0,
                        // type 0 for equipment tabs.
                        selectedItem = Equipment.create(tradeTab == 0 ? (short) 1 : (short) 0, listCache[tradeTab][selectedItemIdx]);
                    } else if (actionType != 1 && actionType != 2) {
                        if (actionType == 3) {
                            selectedItem = (Equipment) (tradeTab == 0
                                    ? MainMenu.ownedItems.get(new StringBuffer().append("").append(listCache[tradeTab][selectedItemIdx]).toString())
                                    : MainMenu.storedItems.get(new StringBuffer().append("").append(listCache[tradeTab][selectedItemIdx]).toString()));
                        }
                    } else {
                        selectedItem = (Equipment) (tradeTab == 0
                                ? Game.players[0].bagItems.get(new StringBuffer().append("").append(listCache[tradeTab][selectedItemIdx]).toString())
                                : Game.players[0].itemsById.get(new StringBuffer().append("").append(listCache[tradeTab][selectedItemIdx]).toString()));
                    }
                    if (selectedItem != null) {
                        // The price shown when selling is halved by shifting right by 1.
                        HudRenderer.drawInt(g, actionType == 1 ? selectedItem.getPrice() >> 1 : (int) selectedItem.getPrice(), 7, 50, true);
                        UiLayout.drawText(g, new StringBuffer()
                                .append(tradeTab != 0 ? new StringBuffer().append("  ").append(selectedItem.getName()).append("&").toString() : "")
                                .append(selectedItem.describe(true)).toString(), 7, 51, 20, 62203, -1, 0);
                    }
                }
            }
            // Ceiling of length / 16: 17 items give 2 pages; the bar appears only with more than
            // one page.
            if ((pageCount = listCache[tradeTab].length % 16 == 0 ? listCache[tradeTab].length / 16 : listCache[tradeTab].length / 16 + 1) > 1) {
                HudRenderer.drawBar(g, 7, 53, pageIndex, pageCount);
            }
            // i runs over the current page only, 16..31 on page 1, drawn into cells 16 + i % 16.
            for (int i = pageIndex << 4; i < listCache[tradeTab].length && i < pageIndex + 1 << 4; i++) {
                short icon = -1;
                Equipment item = null;
                if (actionType == 0) {
                    // The shop has no item objects, so the icon comes from column 0 of armorData
                    // for tab 0 or weaponData otherwise.
                    icon = tradeTab == 0 ? GameData.armorData[listCache[tradeTab][i]][0] : GameData.weaponData[listCache[tradeTab][i]][0];
                } else if (actionType == 3) {
                    item = (Equipment) (tradeTab == 0
                            ? MainMenu.ownedItems.get(new StringBuffer().append("").append(listCache[tradeTab][i]).toString())
                            : MainMenu.storedItems.get(new StringBuffer().append("").append(listCache[tradeTab][i]).toString()));
                } else if (actionType == 1 || actionType == 2) {
                    item = (Equipment) (tradeTab == 0
                            ? Game.players[0].bagItems.get(new StringBuffer().append("").append(listCache[tradeTab][i]).toString())
                            : Game.players[0].itemsById.get(new StringBuffer().append("").append(listCache[tradeTab][i]).toString()));
                }
                if (item != null) {
                    short iconId = item.getIconId();
                    int idx = 16 + i % 16;
                    // A non-zero attrs[7] fills the cell background inset by one pixel.
                    if (item.attrs[7] != 0) {
                        short[] rect = UiLayout.getRect(7, idx);
                        g.setColor(16764536);
                        g.fillRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
                    }
                    HudRenderer.drawIconAt(g, 7, idx, iconId);
                    if (tradeTab == 0) {
                        HudRenderer.drawDigitsAt(g, new StringBuffer().append(item.attrs[2]).append("").toString(), 7, idx);
                    }
                    // attrs[6] of 1 adds newMarkImage at the cell's bottom right, anchor 40.
                    if (item.attrs[6] == 1) {
                        short[] rect = UiLayout.getRect(7, idx);
                        g.drawImage(Game.newMarkImage, rect[0] + rect[2], rect[1] + rect[3], 40);
                    }
                } else {
                    HudRenderer.drawIconAt(g, 7, 16 + i % 16, icon);
                }
            }
            if (tradeState == 0) {
                HudRenderer.animateMouse(g, 7, 10 + tradeTab);
            } else if (tradeState == 1) {
                HudRenderer.animateMouse(g, 7, 16 + selectedItemIdx % 16);
            }
        }
        switch (tradeState) {
            case 2:
                // Tab 0 shows the quantity dialog with total price, halved when selling; equipment
                // tabs get a plain confirmation.
                if (tradeTab == 0) {
                    drawLayout(g, 18);
                    UiLayout.drawText(g, tradeNames[actionType], 18, 4, 17, 62203, -1, 0);
                    UiLayout.drawText(g, selectedItem.getName(), 18, 5, 17, 62203, -1, 0);
                    UiLayout.drawText(g, new StringBuffer().append("").append(tradeCount).toString(), 18, 6, 17, 62203, -1, 0);
                    UiLayout.drawText(g, actionType == 1
                            ? new StringBuffer().append("").append(selectedItem.getPrice() * tradeCount / 2).toString()
                            : new StringBuffer().append("").append(selectedItem.getPrice() * tradeCount).toString(), 18, 7, 17, 62203, -1, 0);
                    break;
                }
                drawLayout(g, 20);
                UiLayout.drawText(g, new StringBuffer().append("\u662f\u5426\u786e\u8ba4").append(tradeNames[actionType])
                        .append("\u8be5\u7269\u54c1?").toString(), 20, 4, 17, 62203, -1, 0);
                break;
            default:
                break;
        }
        if (hasPopup) {
            HudRenderer.drawBanner(g, popupText);
        }
    }

    /**
     * Two-entry trade chooser. With storageMode 1 the choices become actions 2 and 3 instead of 0
     * and 1.
     */
    private static void updateTradeMenu() {
        if (hasPopup) {
            if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                hasPopup = false;
                popupText = "";
            }
            return;
        }
        if (InputManager.isPressed(1)) {
            if (--tradeChoice == -1) {
                tradeChoice = 1;
                return;
            }
        } else if (InputManager.isPressed(2)) {
            if (++tradeChoice == 2) {
                tradeChoice = 0;
                return;
            }
        } else {
            if (InputManager.isPressed(327680)) {
                // actionType is set before switchFrame(7), whose initFrame builds listCache from
                // it.
                actionType = tradeChoice;
                if (storageMode == 1) {
                    actionType += 2;
                }
                switchFrame(7);
                return;
            }
            if (InputManager.isPressed(131072)) {
                if (Game.currentScene == 19) {
                    Game.changeScene(4);
                    return;
                }
                Game.changeScene(Game.currentScene);
            }
        }
    }

    /**
     * Draws layout -23 in storage mode and -22 otherwise, highlighting sprite 2 + tradeChoice.
     */
    private static void drawTradeMenu(Graphics g) {
        drawLayout(g, storageMode == 1 ? -23 : -22);
        UiLayout.drawSprite(g, storageMode == 1 ? -23 : -22, 2 + tradeChoice);
        if (hasPopup) {
            HudRenderer.drawBanner(g, popupText);
        }
    }

    /**
     * Per-tick input dispatch on frameId; small frames are handled inline and the larger ones call
     * their own update method.
     */
    public static void update() {
        switch (frameId) {
            case -24:
                updateMap();
                return;
            case -22:
                updateTradeMenu();
                return;
            case -16:
                // Exchange frame: pick one of nine rows and trade ten of that item for the row's
                // gold.
                if (hasPopup) {
                    if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                        hasPopup = false;
                        popupText = "";
                    }
                    return;
                }
                if (InputManager.isPressed(131072)) {
                    clearExchange();
                    Game.changeScene(Game.currentScene);
                }
                if (InputManager.isPressed(1)) {
                    // Key 1 moves the highlight up; at the top row it scrolls the window up
                    // instead, stopping at 0.
                    if (listOffset > 0) {
                        listOffset--;
                        return;
                    }
                    if (--listTop < 0) {
                        listTop = 0;
                    }
                    return;
                } else if (InputManager.isPressed(2)) {
                    if (listOffset < 7) {
                        listOffset++;
                        return;
                    }
                    // Scrolling stops when the last visible row is the last entry; nine rows with
                    // eight visible allow listTop 0 or 1.
                    if (++listTop + 8 > upgradeCosts.length) {
                        listTop = upgradeCosts.length - 8;
                    }
                    return;
                } else if (InputManager.isPressed(327680)) {
                    // lastItemId is the highlighted item, set by drawExchange during paint.
                    Equipment owned = (Equipment) Game.players[0].bagItems.get(new StringBuffer().append(lastItemId).append("").toString());
                    // Ten of the item are taken per exchange, and the bag entry is removed when
                    // its count reaches zero.
                    if (owned != null && owned.attrs[2] >= 10) {
                        owned.attrs[2] -= 10;
                        // Row listTop + listOffset sets the gold: listTop 1 and listOffset 7 pay
                        // upgradeCosts[8], 500.
                        Game.players[0].addGold((int) upgradeCosts[listTop + listOffset]);
                        if (owned.attrs[2] <= 0) {
                            Game.players[0].bagItems.remove(new StringBuffer().append(lastItemId).append("").toString());
                        }
                        hasPopup = true;
                        popupText = successText;
                        return;
                    }
                    hasPopup = true;
                    popupText = failText;
                }
                return;
            case 0:
                // Frame 0 moves on to frame 1 on its first tick.
                switchFrame(1);
                return;
            case 1:
                if (!InputManager.isPressed(4) && !InputManager.isPressed(256)) {
                    if (!InputManager.isPressed(8) && !InputManager.isPressed(1024)) {
                        if (InputManager.isPressed(131072)) {
                            if (Game.currentScene == 19) {
                                Game.changeScene(4);
                                return;
                            }
                            Game.changeScene(Game.currentScene);
                        }
                        return;
                    }
                    // Key 8 or 1024 goes to frame 6 while playing, otherwise to inventory frame 2.
                    if (Game.isPlaying) {
                        switchFrame(6);
                        return;
                    }
                    switchFrame(2);
                    return;
                }
                switchFrame(6);
                return;
            case 2:
                // Inventory: formSub runs 0 tabs, 1 category, 2 grid, 3 action menu, 4 strengthen
                // confirm, 5 appraisal confirm and 6 appraisal progress.
                if (hasPopup) {
                    if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                        hasPopup = false;
                        popupText = "";
                    }
                    return;
                }
                switch (formSub) {
                    case 0:
                        if (!InputManager.isPressed(2) && !InputManager.isPressed(327680)) {
                            if (InputManager.isPressed(131072)) {
                                Game.changeScene(Game.currentScene);
                                return;
                            }
                            if (!InputManager.isPressed(4) && !InputManager.isPressed(256)) {
                                if (!InputManager.isPressed(8) && !InputManager.isPressed(1024)) {
                                    return;
                                }
                                switchFrame(3);
                                return;
                            }
                            switchFrame(1);
                            return;
                        }
                        formSub = 1;
                        subIndex = 0;
                        return;
                    case 1:
                        if (!InputManager.isPressed(4) && !InputManager.isPressed(256)) {
                            if (!InputManager.isPressed(8) && !InputManager.isPressed(1024)) {
                                if (!InputManager.isPressed(1) && !InputManager.isPressed(131072)) {
                                    if (!InputManager.isPressed(327680) && !InputManager.isPressed(2)) {
                                        return;
                                    }
                                    formSub = 2;
                                    pageIndex = 0;
                                    cursorIndex = 0;
                                    return;
                                }
                                formSub = 0;
                                subIndex = -1;
                                return;
                            }
                            // Categories 0..3 wrap in both directions.
                            subIndex = subIndex < 3 ? subIndex + 1 : 0;
                            return;
                        }
                        subIndex = subIndex > 0 ? subIndex - 1 : 3;
                        return;
                    case 2:
                        if (InputManager.isPressed(4)) {
                            if (cursorIndex > 0) {
                                cursorIndex--;
                            }
                            // Pages hold 24 cells in rows of 8; the page turns back when the
                            // cursor drops below pageIndex * 24.
                            if (cursorIndex < pageIndex * 24 && pageIndex > 0) {
                                pageIndex--;
                            }
                            return;
                        }
                        if (InputManager.isPressed(8)) {
                            int length = listIndexes[subIndex].length;
                            if (cursorIndex < length || cursorIndex % 24 != 23) {
                                cursorIndex++;
                            }
                            if (cursorIndex >= (pageIndex + 1) * 24) {
                                pageIndex++;
                            }
                            return;
                        }
                        if (InputManager.isPressed(1)) {
                            if (cursorIndex < 8) {
                                formSub = 1;
                                cursorIndex = -1;
                                return;
                            }
                            cursorIndex -= 8;
                            if (cursorIndex < pageIndex * 24 && pageIndex > 0) {
                                pageIndex--;
                            }
                            return;
                        }
                        if (InputManager.isPressed(2)) {
                            int length = listIndexes[subIndex].length;
                            // Moves down a row in the page's first two rows or while items
                            // continue past the page; cell 20 with 30 items goes to 28 and page 1.
                            if (cursorIndex % 24 < 16 || (pageIndex + 1) * 24 < length) {
                                cursorIndex += 8;
                            }
                            if (cursorIndex >= (pageIndex + 1) * 24) {
                                pageIndex++;
                            }
                            return;
                        }
                        if (InputManager.isPressed(131072)) {
                            formSub = 1;
                            return;
                        }
                        if (InputManager.isPressed(327680)) {
                            // Only categories 0 and 1 open an action menu, and only on a cell that
                            // holds an item.
                            if (subIndex == 0 && cursorIndex >= listIndexes[0].length
                                    || subIndex == 1 && cursorIndex >= listIndexes[1].length) {
                                return;
                            }
                            if (subIndex == 0 || subIndex == 1) {
                                formSub = 3;
                                subCursor = 0;
                            }
                            // Records the confirmed cell's rectangle for every category.
                            selectedSlotRect = UiLayout.getRect(2, 37 + cursorIndex % 24);
                        }
                        return;
                    case 3:
                        if (InputManager.isPressed(1)) {
                            // Category 0's menu has two entries and category 1's three, both
                            // wrapped.
                            if (subIndex == 0) {
                                subCursor = subCursor > 0 ? subCursor - 1 : 1;
                                return;
                            }
                            if (subIndex == 1) {
                                subCursor = subCursor > 0 ? subCursor - 1 : 2;
                            }
                            return;
                        }
                        if (InputManager.isPressed(2)) {
                            if (subIndex == 0) {
                                subCursor = subCursor <= 0 ? subCursor + 1 : 0;
                                return;
                            }
                            if (subIndex == 1) {
                                subCursor = subCursor < 2 ? subCursor + 1 : 0;
                            }
                            return;
                        }
                        if (InputManager.isPressed(327680)) {
                            if (subIndex == 0) {
                                if (subCursor == 0) {
                                    // useBagItem returns an index into PlayerActor.useMessages;
                                    // the lists are rebuilt because the stack may have shrunk or
                                    // gone, and formSub is set after loadBagLists because it
                                    // resets formSub to 0.
                                    popupText = PlayerActor.useMessages[Game.players[0].useBagItem(curItem)];
                                    hasPopup = true;
                                    loadBagLists();
                                    formSub = 2;
                                    subCursor = -1;
                                    return;
                                }
                                formSub = 2;
                                subCursor = -1;
                                return;
                            }
                            if (subIndex == 1) {
                                if (subCursor == 0) {
                                    // Item 32 is the material both strengthening and appraisal
                                    // consume; an item at index 31 cannot be strengthened further.
                                    Equipment crystal = Equipment.create((short) 1, (short) 32);
                                    if (curItem.getIndex() == 31) {
                                        popupText = "\u6b64\u77ff\u6750\u5df2\u8fbe\u6700\u9ad8\u7ea7\u522b";
                                        hasPopup = true;
                                        return;
                                    }
                                    // Strengthening needs at least one item 32, whose count is
                                    // kept for the dialog text.
                                    if (Game.players[0].countItem(crystal) > 0) {
                                        formSub = 4;
                                        stoneCount = Game.players[0].countItem(crystal);
                                        TextScroller.resetA = true;
                                        TextScroller.resetB = true;
                                        return;
                                    }
                                    popupText = "\u5927\u5730\u7ed3\u6676\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5f00\u542f\u5f3a\u5316\u7cfb\u7edf";
                                    hasPopup = true;
                                    return;
                                }
                                if (subCursor == 1) {
                                    Equipment crystal = Equipment.create((short) 1, (short) 32);
                                    if (Game.players[0].countItem(crystal) > 0) {
                                        formSub = 5;
                                        stoneCount = Game.players[0].countItem(crystal);
                                        return;
                                    }
                                    popupText = "\u5927\u5730\u7ed3\u6676\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5f00\u542f\u9274\u5b9a\u7cfb\u7edf";
                                    hasPopup = true;
                                    return;
                                }
                                formSub = 2;
                                subCursor = -1;
                                stoneCount = 0;
                            }
                            return;
                        }
                        if (InputManager.isPressed(131072)) {
                            formSub = 2;
                            subCursor = -1;
                            stoneCount = 0;
                        }
                        return;
                    case 4:
                        if (InputManager.isPressed(327680)) {
                            // Uses one of the item, adds the item of the next index, and uses one
                            // item 32; an item at index 29 becomes one at index 30.
                            Game.players[0].useBagItem(curItem);
                            Game.players[0].addItemToBag(Equipment.create((short) 1, (short) (curItem.getIndex() + 1)), true);
                            formSub = 2;
                            subCursor = -1;
                            stoneCount = 0;
                            Equipment crystal = Equipment.create((short) 1, (short) 32);
                            Game.players[0].useBagItem(crystal);
                            popupText = "\u5f3a\u5316\u6210\u529f";
                            hasPopup = true;
                            // formSub and subIndex are set after loadBagLists, which resets
                            // formSub, so focus returns to category 1.
                            loadBagLists();
                            formSub = 1;
                            subIndex = 1;
                            return;
                        }
                        if (InputManager.isPressed(131072)) {
                            formSub = 3;
                        }
                        return;
                    case 5:
                        // Appraisal uses one item 32 and the item, then starts the bar from 0.
                        if (InputManager.isPressed(327680)) {
                            Equipment crystal = Equipment.create((short) 1, (short) 32);
                            Game.players[0].useBagItem(crystal);
                            Game.players[0].useBagItem(curItem);
                            progressBar = 0;
                            formSub = 6;
                            return;
                        }
                        if (InputManager.isPressed(131072)) {
                            formSub = 3;
                        }
                        return;
                    case 6: {
                        // The bar grows one pixel per tick until it spans part 6 of layout 9.
                        // drawInventory picks rollItem when it draws the full bar, so confirming
                        // here relies on that paint having happened.
                        short[] rect = UiLayout.getRect(9, 6);
                        if (progressBar == rect[2]) {
                            if (!InputManager.isPressed(327680) && !InputManager.isPressed(131072)) {
                                return;
                            }
                            Game.players[0].addItem(rollItem, false);
                            popupText = new StringBuffer().append("\u5df2\u83b7\u5f97").append(rollItem.getName()).toString();
                            hasPopup = true;
                            loadBagLists();
                            rollItem = null;
                            formSub = 2;
                            subCursor = -1;
                            stoneCount = 0;
                            return;
                        }
                        progressBar++;
                        return;
                    }
                    default:
                        return;
                }
            case 3:
                updateEquipment();
                return;
            case 4:
                // Skills: stageMode 0 tabs, 1 the slot grid and its menu, 2 learning a skill.
                if (hasPopup) {
                    if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                        hasPopup = false;
                    }
                    return;
                }
                switch (stageMode) {
                    case 0:
                        if (!InputManager.isPressed(327680) && !InputManager.isPressed(2)) {
                            if (InputManager.isPressed(131072)) {
                                Game.changeScene(Game.currentScene);
                                return;
                            }
                            if (!InputManager.isPressed(4) && !InputManager.isPressed(32)) {
                                if (!InputManager.isPressed(8) && !InputManager.isPressed(128)) {
                                    return;
                                }
                                switchFrame(6);
                                return;
                            }
                            switchFrame(3);
                            return;
                        }
                        stageMode = 1;
                        slotIndex = 0;
                        return;
                    case 1:
                        switch (subMode) {
                            case 0:
                                if (InputManager.isPressed(327680)) {
                                    // A skill with no upgrades that is not unlocked goes to the
                                    // learn confirmation instead of the menu.
                                    if (Game.players[0].skills[slotIndex].getUpgrades() == 0 && !Game.players[0].skills[slotIndex].isUnlocked()) {
                                        stageMode = 2;
                                        return;
                                    }
                                    subMode = 1;
                                    subSub = 0;
                                    bonusSel = 0;
                                    return;
                                }
                                if (InputManager.isPressed(1)) {
                                    // Slots form two rows of four: key 1 from the top row leaves
                                    // the grid, and key 2 toggles between rows, so 2 goes to 6 and
                                    // 6 back to 2.
                                    if (slotIndex < 4) {
                                        stageMode = 0;
                                        return;
                                    }
                                    slotIndex -= 4;
                                    return;
                                }
                                if (InputManager.isPressed(2)) {
                                    slotIndex = slotIndex < 4 ? (byte) (slotIndex + 4) : (byte) (slotIndex - 4);
                                    return;
                                }
                                if (!InputManager.isPressed(4) && !InputManager.isPressed(256)) {
                                    if (!InputManager.isPressed(8) && !InputManager.isPressed(1024)) {
                                        if (InputManager.isPressed(131072)) {
                                            stageMode = 0;
                                            slotIndex = -1;
                                        }
                                        return;
                                    }
                                    // Key 8 wraps 7 to 0; both horizontal keys reset cursorPos to
                                    // restart the preview.
                                    slotIndex = slotIndex < 7 ? (byte) (slotIndex + 1) : (byte) 0;
                                    cursorPos = new short[2];
                                    return;
                                }
                                // Key 4 from slot 0 leaves slotIndex at -1 and gives focus back to
                                // the tabs.
                                if (--slotIndex == -1) {
                                    stageMode = 0;
                                }
                                cursorPos = new short[2];
                                return;
                            case 1:
                                switch (subSub) {
                                    case 0:
                                        if (InputManager.isPressed(1)) {
                                            bonusSel = bonusSel > 0 ? (byte) (bonusSel - 1) : bonusSel;
                                            return;
                                        }
                                        if (InputManager.isPressed(2)) {
                                            bonusSel = bonusSel < 2 ? (byte) (bonusSel + 1) : bonusSel;
                                            return;
                                        }
                                        if (InputManager.isPressed(327680)) {
                                            switch (bonusSel) {
                                                case 0:
                                                    // levelUp returns an index into SkillNode.messages.
                                                    popupText = SkillNode.messages[Game.players[0].skills[slotIndex].levelUp()];
                                                    hasPopup = true;
                                                    break;
                                                case 1:
                                                    // Resetting is refused at upgrade level 1; otherwise
                                                    // the paid confirmation opens.
                                                    if (Game.players[0].skills[slotIndex].getUpgrades() == 1) {
                                                        popupText = "\u5f53\u524d\u7b49\u7ea7\u4e3a1,\u4e0d\u80fd\u6d17\u70b9!";
                                                        hasPopup = true;
                                                        break;
                                                    }
                                                    subSub = 3;
                                                    return;
                                                case 2:
                                                    break;
                                                default:
                                                    return;
                                            }
                                            subMode = 0;
                                            return;
                                        }
                                        if (InputManager.isPressed(131072)) {
                                            subMode = 0;
                                        }
                                        return;
                                    case 1:
                                        if (InputManager.isPressed(4)) {
                                            if (slotIndex > 0 && Game.players[0].skills[slotIndex - 1].isUnlocked()) {
                                                slotIndex--;
                                            }
                                            return;
                                        }
                                        if (InputManager.isPressed(8)) {
                                            if (slotIndex < 7 && Game.players[0].skills[slotIndex + 1].isUnlocked()) {
                                                slotIndex++;
                                            }
                                            return;
                                        }
                                        if (InputManager.isPressed(131072)) {
                                            subSub = 0;
                                        }
                                        return;
                                    case 2:
                                        if (InputManager.isPressed(1)) {
                                            hotkey = hotkey > 0 ? (byte) (hotkey - 1) : hotkey;
                                            return;
                                        }
                                        if (InputManager.isPressed(2)) {
                                            hotkey = hotkey < 3 ? (byte) (hotkey + 1) : hotkey;
                                            return;
                                        }
                                        if (InputManager.isPressed(131072)) {
                                            subSub = 0;
                                            return;
                                        }
                                        if (InputManager.isPressed(327680)) {
                                            Game.players[0].skills[slotIndex].swapType(hotkey);
                                            popupText = "\u8bbe\u7f6e\u5feb\u6377\u952e\u6210\u529f!";
                                            hasPopup = true;
                                            subSub = 0;
                                        }
                                        return;
                                    case 3:
                                        if (InputManager.isPressed(327680)) {
                                            // The reset costs 500 gold and needs at least that
                                            // much before undoLevelUp runs.
                                            if (Game.players[0].gold >= 500) {
                                                Game.players[0].addGold(-500);
                                                Game.players[0].skills[slotIndex].undoLevelUp();
                                                subMode = 0;
                                                return;
                                            }
                                            popupText = "\u91d1\u5e01\u4e0d\u8db3!";
                                            hasPopup = true;
                                            return;
                                        }
                                        if (InputManager.isPressed(131072)) {
                                            subMode = 0;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    case 2:
                        if (InputManager.isPressed(327680)) {
                            // upgrade reports whether skill points sufficed; either way focus
                            // returns to the grid with a popup.
                            if (Game.players[0].skills[slotIndex].upgrade()) {
                                popupText = " \u5b66\u4e60\u6210\u529f,\u8be5\u6280\u80fd\u5df2\u5f00\u542f";
                            } else {
                                popupText = "\u4f60\u7684\u6280\u80fd\u70b9\u4e0d\u591f!";
                            }
                            stageMode = 1;
                            hasPopup = true;
                            return;
                        }
                        if (InputManager.isPressed(131072)) {
                            stageMode = 1;
                        }
                        return;
                    default:
                        return;
                }
            case 5:
                updateGenerals();
                return;
            case 6:
                // Options page: menuMode 0 is the tab row, 1 the option list with its dialogs in
                // menuSub.
                if (hasPopup) {
                    if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                        hasPopup = false;
                    }
                    return;
                }
                switch (menuMode) {
                    case 0:
                        if (!InputManager.isPressed(327680) && !InputManager.isPressed(2)) {
                            if (InputManager.isPressed(131072)) {
                                Game.changeScene(Game.currentScene);
                                return;
                            }
                            if (!InputManager.isPressed(4) && !InputManager.isPressed(32)) {
                                if (!InputManager.isPressed(8) && !InputManager.isPressed(128)) {
                                    return;
                                }
                                switchFrame(1);
                                return;
                            }
                            if (Game.isPlaying) {
                                switchFrame(1);
                                return;
                            }
                            switchFrame(4);
                            return;
                        }
                        menuMode = 1;
                        menuSub = 0;
                        optionCursor = 0;
                        return;
                    case 1:
                        switch (menuSub) {
                            case 0:
                                // Keys 1 and 4 decrease optionCursor and keys 2 and 8 increase it;
                                // decreasing from 0 gives focus back to the tab row.
                                if (!InputManager.isPressed(1) && !InputManager.isPressed(4)) {
                                    if (!InputManager.isPressed(2) && !InputManager.isPressed(8)) {
                                        if (InputManager.isPressed(327680)) {
                                            // Options 0 and 1 open the shop and storage choosers,
                                            // 2 and 3 the auto potion dialog, 4 and 5 the sound
                                            // dialog and 6 the dialog that leaves to scene 2.
                                            switch (optionCursor) {
                                                case 0:
                                                    menuSub = 4;
                                                    confirmCursor = 0;
                                                    break;
                                                case 1:
                                                    menuSub = 5;
                                                    confirmCursor = 0;
                                                    break;
                                                case 2:
                                                case 3:
                                                    menuSub = 2;
                                                    break;
                                                case 4:
                                                case 5:
                                                    menuSub = 1;
                                                    break;
                                                case 6:
                                                    menuSub = 3;
                                                    return;
                                                default:
                                                    return;
                                            }
                                            return;
                                        }
                                        if (InputManager.isPressed(131072)) {
                                            menuMode = 0;
                                            optionCursor = -1;
                                        }
                                        return;
                                    }
                                    // optionCursor stops at the last of the 7 options.
                                    optionCursor = optionCursor < optionCodes.length - 1 ? (byte) (optionCursor + 1) : optionCursor;
                                    return;
                                }
                                if (--optionCursor == -1) {
                                    menuMode = 0;
                                }
                                return;
                            case 1:
                                if (InputManager.isPressed(327680)) {
                                    // Option 4 turns sound on and starts track 1; option 5 turns
                                    // it off and stops every track.
                                    if (optionCursor == 4) {
                                        Game.soundOn = true;
                                        Game.musicPlayer.play(1, -1);
                                        menuSub = 0;
                                        return;
                                    }
                                    if (optionCursor == 5) {
                                        Game.soundOn = false;
                                        MusicPlayer.stopAll();
                                        menuSub = 0;
                                    }
                                    return;
                                }
                                if (InputManager.isPressed(131072)) {
                                    menuSub = 0;
                                }
                                return;
                            case 2:
                                if (InputManager.isPressed(327680)) {
                                    if (optionCursor == 2) {
                                        Game.autoPotion = true;
                                        menuSub = 0;
                                        return;
                                    }
                                    if (optionCursor == 3) {
                                        Game.autoPotion = false;
                                        menuSub = 0;
                                    }
                                    return;
                                }
                                if (InputManager.isPressed(131072)) {
                                    menuSub = 0;
                                }
                                return;
                            case 3:
                                if (InputManager.isPressed(327680)) {
                                    // Resets and cleans up the game and returns to scene 2 with
                                    // track 0 in place of track 1.
                                    Game.reset();
                                    System.gc();
                                    Game.cleanup();
                                    Game.changeScene(2);
                                    MusicPlayer.stop(1);
                                    Game.musicPlayer.play(0, -1);
                                    return;
                                }
                                if (InputManager.isPressed(131072)) {
                                    menuSub = 0;
                                }
                                return;
                            case 4:
                                if (InputManager.isPressed(1)) {
                                    confirmCursor = confirmCursor > 0 ? (byte) (confirmCursor - 1) : (byte) 1;
                                    return;
                                }
                                if (InputManager.isPressed(2)) {
                                    confirmCursor = confirmCursor <= 0 ? (byte) (confirmCursor + 1) : (byte) 0;
                                    return;
                                }
                                if (InputManager.isPressed(131072)) {
                                    confirmCursor = -1;
                                    menuSub = 0;
                                    return;
                                }
                                if (InputManager.isPressed(327680)) {
                                    // Same two choices as frame 14: 0 buys from catalogue 6, 1
                                    // sells.
                                    if (confirmCursor == 0) {
                                        actionType = 0;
                                        shopCatalogue = 6;
                                        switchFrame(7);
                                        return;
                                    }
                                    actionType = 1;
                                    switchFrame(7);
                                }
                                return;
                            case 5:
                                if (InputManager.isPressed(1)) {
                                    confirmCursor = confirmCursor > 0 ? (byte) (confirmCursor - 1) : (byte) 1;
                                    return;
                                }
                                if (InputManager.isPressed(2)) {
                                    confirmCursor = confirmCursor <= 0 ? (byte) (confirmCursor + 1) : (byte) 0;
                                    return;
                                }
                                if (InputManager.isPressed(131072)) {
                                    confirmCursor = -1;
                                    menuSub = 0;
                                    return;
                                }
                                if (InputManager.isPressed(327680)) {
                                    // Storage chooser: 0 deposits as action 2, 1 withdraws as
                                    // action 3.
                                    if (confirmCursor == 0) {
                                        actionType = 2;
                                        switchFrame(7);
                                        return;
                                    }
                                    actionType = 3;
                                    switchFrame(7);
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 7:
                updateTrade();
                return;
            case 14:
                updateShopChoice();
                return;
            case 16:
                updateSaveMenu();
                return;
            case 20:
                // Either key resets the game and returns to scene 2.
                if (InputManager.isPressed(327680) || InputManager.isPressed(131072)) {
                    Game.reset();
                    System.gc();
                    Game.cleanup();
                    Game.changeScene(2);
                }
                return;
            case 23:
                updateStageEnd();
                return;
            case 24:
                switch (pageMode) {
                    case 1:
                        // Accepted only once paint has set battleDone; leaves to scene 4 and
                        // clears the result state through close.
                        if (battleDone && (InputManager.isPressed(327680) || InputManager.isPressed(131072))) {
                            Game.changeScene(4);
                            close();
                        }
                        return;
                    case 2:
                        // Key 65536 restarts the stage. It reapplies the stage, syncs and persists
                        // session data, moves the player back to spawn and clears the drops.
                        if (InputManager.isPressed(65536)) {
                            Game.applyStage(Game.stageId);
                            SessionSync.flush();
                            Game.worldData.sync();
                            Game.players[0].attributes[8] = Game.players[0].spawnX;
                            Game.players[0].attributes[9] = Game.players[0].spawnY;
                            Game.changeScene(4);
                            Game.players[0].persist();
                            General.drops.removeAllElements();
                            return;
                        }
                        if (InputManager.isPressed(131072)) {
                            pageMode = 3;
                        }
                        return;
                    case 4:
                        // Keys 4 and 8 both toggle between the two rewards.
                        if (!InputManager.isPressed(4) && !InputManager.isPressed(8)) {
                            if (InputManager.isPressed(327680)) {
                                // Choice 0 reports and adds a gold amount of 0; choice 1 adds an
                                // item made by create(1, 0) to the bag and shows it on page 5.
                                if (choiceIdx == 0) {
                                    popupText = new StringBuffer().append("\u4f60\u5df2\u83b7\u5f97").append(0)
                                            .append("\u91d1\u5e01").toString();
                                    Game.players[0].addGold(0);
                                    hasPopup = true;
                                } else {
                                    rewardItem = Equipment.create((short) 1, (short) 0);
                                    Game.players[0].addItemToBag(rewardItem, true);
                                }
                                pageMode = 5;
                            }
                            return;
                        }
                        choiceIdx = (byte) ((choiceIdx + 1) % 2);
                        return;
                    case 5:
                        // Any input dismisses the gold popup and leaves; without a popup key
                        // 327680 leaves.
                        if (hasPopup) {
                            if (InputManager.hasInput()) {
                                hasPopup = false;
                                popupText = "";
                                Game.changeScene(Game.currentScene);
                            }
                            return;
                        }
                        if (InputManager.isPressed(327680)) {
                            Game.changeScene(Game.currentScene);
                        }
                        return;
                    default:
                        return;
                }
            case 25:
                updateTreasure();
                return;
            case 28:
                // Gift menu: giftState 0 lists the six entries, 1 is the claim page.
                if (hasPopup) {
                    if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                        hasPopup = false;
                        popupText = "";
                    }
                    return;
                }
                switch (giftState) {
                    case 0:
                        if (InputManager.isPressed(327680)) {
                            // Entry 5 refreshes the claim state and opens the claim page.
                            if (giftIndex == 5) {
                                initGiftMenu();
                                giftState = 1;
                                return;
                            }
                            if (giftIndex == 0) {
                                // Entry 0 is refused when petQueue already holds six generals;
                                // otherwise purchase 6 starts, passing whether it was purchased
                                // before.
                                if (Game.players[0].petQueue.size() >= 6) {
                                    Game.toastText = "\u5ba0\u7269\u680f\u5df2\u6ee1,\u65e0\u6cd5\u8d2d\u4e70.";
                                    Game.toastVisible = true;
                                    return;
                                }
                                Achievements.frameA = 17;
                                Achievements.frameB = 17;
                                Achievements.purchase((byte) 6, Achievements.isPurchased((byte) 6));
                                return;
                            }
                            if (giftIndex == 4) {
                                // Entry 4 starts purchase 1 only while achievement 1 is unlocked
                                // and unclaimed.
                                if (Achievements.unlocked[1] && !Achievements.claimed[1]) {
                                    Achievements.purchase((byte) 1, false);
                                } else {
                                    hasPopup = true;
                                    popupText = "\u53cc\u500d\u7ecf\u9a8c\u65e0\u9700\u91cd\u590d\u8d2d\u4e70!";
                                }
                            } else {
                                // Entries 1, 2 and 3 start purchases 7, 8 and 9.
                                Achievements.purchase((byte) (6 + giftIndex), false);
                            }
                            Achievements.frameA = 17;
                            Achievements.frameB = 17;
                            return;
                        }
                        if (InputManager.isPressed(131072)) {
                            Game.changeScene(4);
                            return;
                        }
                        if (InputManager.isPressed(1)) {
                            // Adding length - 1 before the modulo keeps the index non-negative:
                            // from 0 it gives 5.
                            giftIndex = (byte) ((giftIndex + giftNames.length - 1) % giftNames.length);
                            return;
                        }
                        if (InputManager.isPressed(2)) {
                            giftIndex = (byte) ((giftIndex + 1) % giftNames.length);
                        }
                        return;
                    case 1:
                        if (InputManager.isPressed(327680)) {
                            // Only the first unclaimed gift can be claimed, and only when its
                            // condition holds.
                            if (giftPick != -1 && giftAvailable[giftPick]) {
                                switch (giftPick) {
                                    case 0: {
                                        Equipment chest = Equipment.create((short) 1, (short) 29);
                                        Game.players[0].addItemToBag(chest, false);
                                        // cloneById(-1) makes a new general, stored in petQueue
                                        // under its attributes[0] id.
                                        General egg = General.cloneById(-1);
                                        Game.players[0].petQueue.put(String.valueOf(egg.attributes[0]), egg);
                                        Equipment food = Equipment.create((short) 1, (short) 47);
                                        Game.players[0].addItemStack(food, 5, false);
                                        break;
                                    }
                                    case 1: {
                                        Equipment attackStone = Equipment.create((short) 1, (short) 26);
                                        Game.players[0].addItemStack(attackStone, 10, false);
                                        Equipment defenseStone = Equipment.create((short) 1, (short) 27);
                                        Game.players[0].addItemStack(defenseStone, 10, false);
                                        Equipment critStone = Equipment.create((short) 1, (short) 28);
                                        Game.players[0].addItemStack(critStone, 5, false);
                                        break;
                                    }
                                    case 2: {
                                        Equipment treasure = Equipment.create((short) 1, (short) 36);
                                        Game.players[0].addItemStack(treasure, 5, false);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // Marks the gift claimed, and initGiftMenu then moves giftPick on
                                // to the next gift.
                                Achievements.giftClaimed[giftPick] = true;
                                Game.toastText = "\u9886\u53d6\u793c\u5305\u6210\u529f!";
                                Game.toastVisible = true;
                                initGiftMenu();
                                giftState = 0;
                            }
                            return;
                        }
                        if (InputManager.isPressed(131072)) {
                            initGiftMenu();
                            giftState = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 50:
                // Key 327680 starts purchase 6 passing true; key 131072 enters the current scene
                // again.
                if (InputManager.isPressed(327680)) {
                    Achievements.purchase((byte) 6, true);
                    Achievements.frameA = 8;
                    Achievements.frameB = 8;
                    return;
                }
                if (InputManager.isPressed(131072)) {
                    Game.changeScene(Game.currentScene);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Per-paint drawing dispatch on frameId, matching update; several draw methods also set
     * selection state that the next update reads.
     */
    public static void paint(Graphics g) {
        switch (frameId) {
            case -24:
                drawMap(g);
                return;
            case -22:
                drawTradeMenu(g);
                return;
            case -16:
                drawExchange(g);
                return;
            case 0:
                drawLayout(g, 0);
                return;
            case 1:
                drawLayout(g, 1);
                // updateExpBar refreshes expCurrent and expMax before they are drawn.
                Game.players[0].updateExpBar();
                // Bars scale by current over maximum: 30 of 120 experience fills 110 * 30 / 120 =
                // 27 pixels. The maximum must not be 0.
                HudRenderer.drawTwoToneBar(g, 1, 23, 110, Game.players[0].expCurrent * 110 / Game.players[0].expMax, 1572608, 937480, 5, true);
                HudRenderer.drawDigitsAt(g, new StringBuffer().append("      ").append(Game.players[0].expCurrent).append("/")
                        .append(Game.players[0].expMax).toString(), 1, 23);
                // Two 62-pixel bars for stats[2] of stats[3] and stats[4] of stats[5].
                HudRenderer.drawTwoToneBar(g, 1, 24, 62, Game.players[0].stats[2] * 62 / Game.players[0].stats[3], 16718135, 7341844, 5, true);
                HudRenderer.drawDigitsAt(g, new StringBuffer().append(Game.players[0].stats[2]).append("/").append(Game.players[0].stats[3]).toString(), 1, 24);
                HudRenderer.drawTwoToneBar(g, 1, 25, 62, Game.players[0].stats[4] * 62 / Game.players[0].stats[5], 16695627, 8213508, 5, true);
                HudRenderer.drawDigitsAt(g, new StringBuffer().append(Game.players[0].stats[4]).append("/").append(Game.players[0].stats[5]).toString(), 1, 25);
                HudRenderer.drawInt(g, Game.players[0].stats[6], 1, 26, true);
                HudRenderer.drawInt(g, Game.players[0].stats[7], 1, 27, true);
                HudRenderer.drawInt(g, Game.players[0].statValues[7], 1, 28, true);
                HudRenderer.drawInt(g, Game.players[0].stats[8], 1, 29, true);
                HudRenderer.drawInt(g, Game.players[0].stats[0], 1, 22, true);
                HudRenderer.drawInt(g, Game.players[0].gold, 1, 30, true);
                drawLayout(g, 0);
                UiLayout.drawSprite(g, 0, 2);
                HudRenderer.animateMouse(g, 0, 2);
                // The hero preview is drawn only outside of play.
                if (!Game.isPlaying) {
                    short[] rect = UiLayout.getRect(1, 21);
                    Game.players[0].getAnimation().drawFrame(g, 0, cursorPos, rect[0] + rect[2] - 20, rect[1] + rect[3], false);
                }
                return;
            case 2:
                drawInventory(g);
                return;
            case 3:
                drawEquipment(g);
                return;
            case 4:
                drawSkills(g);
                return;
            case 5:
                drawGenerals(g);
                return;
            case 6:
                if (menuMode != menuMode || menuSub != 4 || menuSub != 5) {
                    drawLayout(g, 6);
                    drawLayout(g, 0);
                    UiLayout.drawSprite(g, 0, 7);
                    HudRenderer.drawInt(g, Game.players[0].gold, 6, 14, true);
                    if (Game.soundOn) {
                        UiLayout.drawSprite(g, 6, 11);
                    } else {
                        UiLayout.drawSprite(g, 6, 12);
                    }
                    if (Game.autoPotion) {
                        UiLayout.drawSprite(g, 6, 9);
                    } else {
                        UiLayout.drawSprite(g, 6, 10);
                    }
                }
                switch (menuMode) {
                    case 0:
                        HudRenderer.animateMouse(g, 0, 7);
                        return;
                    case 1:
                        // optionCodes maps optionCursor to the sprite index of that option.
                        UiLayout.drawSprite(g, 6, optionCodes[optionCursor]);
                        switch (menuSub) {
                            case 0:
                                HudRenderer.animateMouse(g, 6, optionCodes[optionCursor]);
                                break;
                            case 1:
                                drawLayout(g, 20);
                                UiLayout.drawText(g, optionCursor == 4 ? "\u786e\u8ba4\u6253\u5f00\u97f3\u4e50?"
                                        : "\u786e\u8ba4\u5173\u95ed\u97f3\u4e50?", 20, 4, 17, 62203, -1, 0);
                                break;
                            case 2:
                                drawLayout(g, 20);
                                UiLayout.drawText(g, optionCursor == 2 ? "\u786e\u8ba4\u6253\u5f00\u81ea\u52a8\u559d\u836f?"
                                        : "\u786e\u8ba4\u5173\u95ed\u81ea\u52a8\u559d\u836f?", 20, 4, 17, 62203, -1, 0);
                                break;
                            case 3:
                                drawLayout(g, 20);
                                UiLayout.drawText(g, "\u8fd4\u56de\u4e3b\u83dc\u5355?", 20, 4, 17, 62203, -1, 0);
                                break;
                            case 4:
                                drawLayout(g, 14);
                                UiLayout.drawSprite(g, 14, 2 + confirmCursor);
                                HudRenderer.animateMouse(g, 14, 2 + confirmCursor);
                                break;
                            case 5:
                                drawLayout(g, 15);
                                UiLayout.drawSprite(g, 15, 2 + confirmCursor);
                                HudRenderer.animateMouse(g, 15, 2 + confirmCursor);
                                return;
                            default:
                                return;
                        }
                        return;
                    default:
                        return;
                }
            case 7:
                drawTrade(g);
                return;
            case 14:
                drawShopChoice(g);
                return;
            case 16:
                drawSaveMenu(g);
                return;
            case 20:
                drawLayout(g, 20);
                UiLayout.drawText(g, "\u4e3b\u89d2\u5df2\u6b7b\u4ea1!", 20, 4, 17, 62203, -1, 0);
                return;
            case 23:
                if (hasPopup) {
                    HudRenderer.drawBanner(g, popupText);
                    return;
                }
                drawLayout(g, 23);
                // Highlight sprite 4 + dialogTimer for the two choices.
                UiLayout.drawSprite(g, 23, 4 + dialogTimer);
                break;
            case 24:
                switch (pageMode) {
                    case 0: {
                        // The panel slides in first; then action 93 of the hero plays and page 1
                        // starts when it is done.
                        if (!started) {
                            if (HudRenderer.slidePanel(g, 24, 0, 0, 0, 10)) {
                                started = true;
                            }
                            return;
                        }
                        drawLayout(g, 24);
                        short[] rect = UiLayout.getRect(24, 4);
                        Game.heroSprites[Game.playerJob].drawFrame(g, 93, cursorPos, rect[0] + rect[2] - 20, rect[1] + rect[3] / 2, false);
                        if (Game.heroSprites[Game.playerJob].isAnimationDone(93, cursorPos)) {
                            pageMode = 1;
                        }
                        return;
                    }
                    case 1: {
                        drawLayout(g, 24);
                        // Holds the animation on the last frame of action 93.
                        cursorPos[0] = (short) (Game.heroSprites[Game.playerJob].getActionFrames(93) - 1);
                        short[] rect = UiLayout.getRect(24, 4);
                        Game.heroSprites[Game.playerJob].drawFrame(g, 93, cursorPos, rect[0] + rect[2] - 20, rect[1] + rect[3] / 2, false);
                        // Result lines appear one after another as the tick counter grows
                        if (++resultTicks > 20) {
                            UiLayout.drawText(g, new StringBuffer().append(Game.players[0].maxCombo).append("\u8fde\u51fb").toString(),
                                    24, 6, 17, 62203, -1, 0);
                        }
                        if (resultTicks > 10) {
                            // Seconds from ticks: 1200 moves at 50 ms is 60000 ms, shown as 1
                            // minute and 0 seconds.
                            int seconds = (int) (Game.players[0].totalMoves * Game.tickMillis / 1000L);
                            UiLayout.drawText(g, new StringBuffer().append(seconds / 60).append("\u5206").append(seconds % 60)
                                    .append("\u79d2").toString(), 24, 5, 17, 62203, -1, 0);
                        }
                        if (resultTicks > 30) {
                            if (Game.players[0].damageTaken == 0) {
                                UiLayout.drawText(g, "\u65e0\u53d7\u4f24", 24, 7, 17, 62203, -1, 0);
                            } else {
                                UiLayout.drawText(g, new StringBuffer().append(Game.players[0].damageTaken).append("").toString(),
                                        24, 7, 17, 62203, -1, 0);
                            }
                        }
                        // Stars appear one more per paint until starRating is reached, then
                        // battleDone lets update accept a key.
                        if (resultTicks > 40) {
                            short[] starRect = UiLayout.getRect(24, 8);
                            if (starsShown < starRating) {
                                starsShown++;
                                g.drawRegion(HudRenderer.wuxingImage2, 0, 0, 11 * starsShown, 9, 0, starRect[0] + starRect[2] / 2, starRect[1], 17);
                                return;
                            }
                            g.drawRegion(HudRenderer.wuxingImage2, 0, 0, 11 * starRating, 9, 0, starRect[0] + starRect[2] / 2, starRect[1], 17);
                            battleDone = true;
                        }
                        return;
                    }
                    case 2:
                        drawLayout(g, 20);
                        UiLayout.drawText(g,
                                "\u662f\u5426\u91cd\u65b0\u6311\u6218?&\u66f4\u9ad8\u7684\u8fc7\u5173\u8bc4\u4ef7\u5c06\u83b7\u5f97\u66f4\u591a\u7684\u91d1\u94b1\u548c\u66f4\u597d\u7684\u7269\u54c1\u5956\u52b1.",
                                20, 4, 17, 62203, -1, 0);
                        return;
                    case 3:
                        if (HudRenderer.slidePanel(g, 18, 0, 0, 13, 0)) {
                            pageMode = 4;
                        }
                        return;
                    case 4:
                        drawLayout(g, 18);
                        UiLayout.drawSprite(g, 18, 2 + choiceIdx);
                        return;
                    case 5:
                        // Shows the reward item when one was chosen, otherwise the gold popup.
                        if (rewardItem != null) {
                            drawLayout(g, 25);
                            UiLayout.drawText(g, "\u83b7\u5f97\u5956\u52b1", 25, 3, 17, 62203, -1, 0);
                            UiLayout.drawText(g, rewardItem.describe(true), 25, 4, 20, 62203, -1, 0);
                            return;
                        }
                        if (hasPopup) {
                            HudRenderer.drawBanner(g, popupText);
                        }
                        return;
                    default:
                        return;
                }
            case 25:
                switch (rewardState) {
                    case 0:
                        // The reward panel slides in first; rewardState 1 then shows the treasure
                        // number and rewardText.
                        if (HudRenderer.slidePanel(g, 25, 0, 0, 0, 11)) {
                            rewardState = 1;
                        }
                        return;
                    case 1:
                        drawLayout(g, 25);
                        UiLayout.drawText(g, new StringBuffer().append("\u83b7\u5f97\u5b9d\u85cf:").append(treasureId)
                                .append("\u53f7\u5b9d\u85cf").toString(), 25, 3, 17, 62203, -1, 0);
                        UiLayout.drawText(g, rewardText, 25, 4, 20, 62203, -1, 0);
                        return;
                    default:
                        return;
                }
            case 28:
                drawGiftMenu(g);
                return;
            case 50:
                drawLayout(g, 20);
                UiLayout.drawText(g,
                        "\u662f\u5426\u8fdb\u5165\"\u7cfb\u7edf\u8f85\u52a9\"\u83dc\u5355&\u8d2d\u4e70\"\u7231\u5a1c\u8f85\u52a9\"!",
                        20, 4, 17, 62203, -1, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Input for stage-end frame 23: choice 0 continues, choice 1 returns to the battle list.
     * Continuing starts the next stage unless the finished stage ends its chapter; that case and
     * choice 1 open the save menu's battle list with the cursor placed from the stage id.
     */
    private static void updateStageEnd() {
        if (hasPopup) {
            if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                hasPopup = false;
                popupText = "";
            }
            return;
        }
        if (InputManager.isPressed(1)) {
            // Both vertical keys toggle the two choices.
            dialogTimer = dialogTimer > 0 ? 0 : 1;
            return;
        }
        if (InputManager.isPressed(2)) {
            dialogTimer = dialogTimer > 0 ? 0 : 1;
            return;
        }
        if (InputManager.isPressed(327680)) {
            if (dialogTimer == 0) {
                // Stage 2 is the last stage of chapter 0.
                if (Game.stageId == 2) {
                    hasPopup = true;
                    popupText = "\u8bd5\u73a9\u6218\u573a\u7ed3\u675f\uff0c\u6309\u8fd4\u56de\u8fdb\u5165\u6218\u5f79\u9009\u62e9\uff01";
                    // switchFrame(16) runs openSaveMenu, which resets subState, so subState and
                    // loadMode are set after it; loadMode 1 makes the battle list start stages
                    // rather than a new game.
                    switchFrame(16);
                    subState = 6;
                    loadMode = 1;
                    if (Game.stageId <= 2) {
                        stageIndex = 0;
                        // In chapter 0 the cursor goes to the battle after the one played, stage
                        // id + 1.
                        stageTurn = (byte) (Game.stageId + 1);
                        stageRound = 0;
                        return;
                    }
                    // Inverse of the stage numbering: stage 14 gives chapter (14 - 3) / 6 + 1 = 2
                    // and battle 11 % 6 = 5.
                    stageIndex = (byte) ((Game.stageId - 3) / 6 + 1);
                    stageTurn = (byte) ((Game.stageId - 3) % 6);
                    stageRound = 0;
                    // Leaves stageRound at stageTurn - 2 when that is positive, else 0, so battle
                    // 5 shows the window 3..5.
                    while (stageRound + 2 < stageTurn) {
                        stageRound++;
                    }
                } else {
                    // Battle 5 ends a chapter. Java's remainder keeps the sign, so stages 0 and 1
                    // give -3 and -2 and go on to the next stage as well.
                    if ((Game.stageId - 3) % 6 != 5) {
                        // Spawn at the centre of tile (2, 14): with 16-pixel tiles x is 40 and y
                        // is 232.
                        short x = (short) (2 * Game.map.getTileWidth() + (Game.map.getTileWidth() >> 1));
                        short y = (short) (14 * Game.map.getTileHeight() + (Game.map.getTileHeight() >> 1));
                        Game.startStage(Game.stageId + 1, x, y, 1, false);
                        return;
                    }
                    hasPopup = true;
                    popupText = "\u6b64\u6218\u5f79\u6218\u573a\u7ed3\u675f\uff0c\u6309\u8fd4\u56de\u8fdb\u5165\u6218\u5f79\u9009\u62e9\uff01";
                    switchFrame(16);
                    subState = 6;
                    loadMode = 1;
                    if (Game.stageId <= 2) {
                        stageIndex = 0;
                        stageTurn = (byte) (Game.stageId + 1);
                        stageRound = 0;
                        return;
                    }
                    stageIndex = (byte) ((Game.stageId - 3) / 6 + 1);
                    stageTurn = (byte) ((Game.stageId - 3) % 6);
                    stageRound = 0;
                    while (stageRound + 2 < stageTurn) {
                        stageRound++;
                    }
                }
            } else {
                // Choice 1 opens the battle list without starting anything.
                switchFrame(16);
                subState = 6;
                loadMode = 1;
                if (Game.stageId <= 2) {
                    stageIndex = 0;
                    stageTurn = (byte) (Game.stageId + 1);
                    stageRound = 0;
                    return;
                }
                stageIndex = (byte) ((Game.stageId - 3) / 6 + 1);
                stageTurn = (byte) ((Game.stageId - 3) % 6);
                stageRound = 0;
                while (stageRound + 2 < stageTurn) {
                    stageRound++;
                }
            }
        } else if (InputManager.isPressed(131072)) {
            Game.changeScene(4);
        }
    }

    /**
     * The set bonuses of the pieces worn, for the equip page and a hero taken into play: the
     * bonuses are cleared and then set again from the set counts.
     */
    static void applySetBonus() {
        // Recounts setCounts from the pieces; this also resets formSub to 0 and replaces
        // listIndexes.
        loadEquipmentList();
        setBonusStats = new short[12];
        // Set bonuses stack: a larger set also gets the smaller set's effects
        if (setCounts[0] >= 3) {
            PlayerActor.hasSetBonus = true;
            // Cases fall through: with 4 pieces of set 0, slot 3 gains 50 and slot 5 gains 10.
            switch (setCounts[0]) {
                case 5:
                    setBonusStats[6] += 5;
                case 4:
                    setBonusStats[3] += 50;
                case 3:
                    setBonusStats[5] += 10;
                    break;
                default:
                    break;
            }
            Game.players[0].recomputeStats((byte) 5);
        } else if (setCounts[1] >= 3) {
            PlayerActor.hasSetBonus = true;
            switch (setCounts[1]) {
                case 5:
                    Game.players[0].comboRate = 2;
                case 4:
                    setBonusStats[3] += 100;
                case 3:
                    setBonusStats[1] += 100;
                    break;
                default:
                    break;
            }
            Game.players[0].recomputeStats((byte) 5);
        } else if (setCounts[2] >= 3) {
            PlayerActor.hasSetBonus = true;
            switch (setCounts[2]) {
                case 5:
                    Game.players[0].comboBonus = 2;
                case 4:
                    setBonusStats[3] += 200;
                case 3:
                    Game.players[0].damageBonus = 30;
                    break;
                default:
                    break;
            }
            Game.players[0].recomputeStats((byte) 5);
        } else if (setCounts[3] >= 3) {
            PlayerActor.hasSetBonus = true;
            switch (setCounts[3]) {
                case 5:
                    setBonusStats[6] += 20;
                case 4:
                    Game.players[0].comboBonus = 5;
                case 3:
                    Game.players[0].comboRate = 5;
                    break;
                default:
                    break;
            }
            Game.players[0].recomputeStats((byte) 5);
        } else if (setCounts[4] >= 3) {
            PlayerActor.hasSetBonus = true;
            switch (setCounts[4]) {
                case 5:
                    // Five pieces of set 4 set the cooldown of skills 0..3 to 0.
                    for (int t = 0; t < 4; t++) {
                        Game.players[0].skills[t].setCooldown(0);
                    }
                case 4:
                    Game.players[0].comboRate = 10;
                case 3:
                    setBonusStats[1] += 1000;
                    break;
                default:
                    break;
            }
            Game.players[0].recomputeStats((byte) 5);
        } else {
            // Without a set the flag is cleared and stats are recomputed the same way.
            PlayerActor.hasSetBonus = false;
            Game.players[0].recomputeStats((byte) 5);
        }
    }

    /**
     * Builds listIndexes[4], the equipment ids ordered by item index with the worn pieces moved to
     * the front, and counts pieces per set into setCounts.
     */
    private static void loadEquipmentList() {
        formSub = 1;
        int count = 0;
        formSub = 0;
        listIndexes = new int[5][];
        Enumeration keys = Game.players[0].itemsById.keys();
        int[] ids = new int[Game.players[0].itemsById.size()];
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ids[count++] = Integer.parseInt(key);
        }
        listIndexes[4] = new int[count];
        System.arraycopy(ids, 0, listIndexes[4], 0, count);
        // sorted is listIndexes[4] itself, so the sort changes it in place; indexes holds the sort
        // keys and is swapped in step.
        int[] sorted = listIndexes[4];
        int[] indexes = new int[sorted.length];
        for (int x = 0; x < indexes.length; x++) {
            indexes[x] = ((Equipment) Game.players[0].itemsById.get(new StringBuffer().append("").append(sorted[x]).toString())).getIndex();
        }
        // Each pass moves smaller indexes toward the front; ids with indexes 5, 2, 9 end in the
        // order 2, 5, 9.
        for (int x = 1; x < sorted.length; x++) {
            for (int y = sorted.length - 1; y >= x; y--) {
                if (indexes[y] < indexes[y - 1]) {
                    int temp = indexes[y - 1];
                    indexes[y - 1] = indexes[y];
                    indexes[y] = temp;
                    temp = sorted[y - 1];
                    sorted[y - 1] = sorted[y];
                    sorted[y] = temp;
                }
            }
        }
        // Move the currently worn pieces to the front of the list
        int prefix = 0;
        // stats[22..26] hold the ids of the five worn pieces, -1 when empty; each one found is
        // swapped into the next front position, in slot order.
        for (int x = 0; x < 5; x++) {
            if (Game.players[0].stats[x + 22] != -1) {
                for (int y = sorted.length - 1; y >= prefix; y--) {
                    if (sorted[y] == Game.players[0].stats[x + 22]) {
                        int temp = sorted[prefix];
                        sorted[prefix++] = sorted[y];
                        sorted[y] = temp;
                        break;
                    }
                }
            }
        }
        setCounts = new int[5];
        for (int x = 0; x < count; x++) {
            Equipment equip = (Equipment) Game.players[0].itemsById.get(new StringBuffer().append("").append(listIndexes[4][x]).toString());
            // Only pieces with attrs[6] of 1 and attrs[1] below 25 count; attrs[1] % 5 picks the
            // set, so 17 counts for set 2.
            if (equip.attrs[6] == 1 && equip.attrs[1] < 25) {
                if (equip.attrs[1] % 5 == 0) {
                    setCounts[0]++;
                } else if (equip.attrs[1] % 5 == 1) {
                    setCounts[1]++;
                } else if (equip.attrs[1] % 5 == 2) {
                    setCounts[2]++;
                } else if (equip.attrs[1] % 5 == 3) {
                    setCounts[3]++;
                } else if (equip.attrs[1] % 5 == 4) {
                    setCounts[4]++;
                }
            }
        }
    }

    /**
     * Input for equipment frame 3: tab focus (formSub 0), grid (1), action menu (3) and
     * enhancement dialog (5).
     */
    private static void updateEquipment() {
        if (hasPopup) {
            if (InputManager.isPressed(131072) || InputManager.isPressed(327680)) {
                hasPopup = false;
                popupText = "";
            }
            return;
        }
        switch (formSub) {
            case 0:
                if (!InputManager.isPressed(2) && !InputManager.isPressed(327680)) {
                    if (InputManager.isPressed(131072)) {
                        Game.changeScene(Game.currentScene);
                        return;
                    }
                    if (!InputManager.isPressed(4) && !InputManager.isPressed(256)) {
                        if (!InputManager.isPressed(8) && !InputManager.isPressed(1024)) {
                            break;
                        }
                        switchFrame(4);
                        return;
                    }
                    switchFrame(2);
                    return;
                }
                formSub = 1;
                cursorIndex = 0;
                return;
            case 1: {
                if (!InputManager.isPressed(4) && !InputManager.isPressed(256)) {
                    if (!InputManager.isPressed(8) && !InputManager.isPressed(1024)) {
                        if (InputManager.isPressed(1)) {
                            if (cursorIndex < 8) {
                                formSub = 0;
                                cursorIndex = -1;
                                return;
                            }
                            // The grid shows one row of 8 per page; key 1 past the first row jumps
                            // to the first cell of the previous page, so from page 1 the cursor
                            // goes to 0 on page 0.
                            cursorIndex = --pageIndex << 3;
                            return;
                        }
                        if (InputManager.isPressed(2)) {
                            int length = listIndexes[4].length;
                            // Key 2 jumps to the first cell of the next page when one exists; with
                            // 20 pieces, page 0 goes to cell 8 on page 1.
                            if (pageIndex + 1 << 3 < length) {
                                cursorIndex = pageIndex + 1 << 3;
                            }
                            if (cursorIndex >= pageIndex + 1 << 3) {
                                pageIndex++;
                            }
                            return;
                        }
                        if (InputManager.isPressed(327680)) {
                            int length = listIndexes[4].length;
                            if (cursorIndex < length) {
                                formSub = 3;
                                subCursor = 0;
                            }
                            return;
                        }
                        if (InputManager.isPressed(131072)) {
                            formSub = 0;
                            cursorIndex = -1;
                            return;
                        }
                        break;
                    }
                    int length = listIndexes[4].length;
                    if (cursorIndex < length || cursorIndex % 8 != 7) {
                        cursorIndex++;
                    }
                    if (cursorIndex >= pageIndex + 1 << 3) {
                        pageIndex++;
                    }
                    return;
                }
                if (cursorIndex > 0) {
                    cursorIndex--;
                }
                if (cursorIndex < pageIndex << 3 && pageIndex > 0) {
                    pageIndex--;
                    return;
                }
                break;
            }
            case 3:
                if (InputManager.isPressed(1)) {
                    subCursor = subCursor > 0 ? subCursor - 1 : 2;
                    return;
                }
                if (InputManager.isPressed(2)) {
                    subCursor = subCursor < 2 ? subCursor + 1 : 0;
                    return;
                }
                if (InputManager.isPressed(327680)) {
                    if (subCursor == 0) {
                        int result;
                        // equipItem returns an index into PlayerActor.equipMessages, 0 on success.
                        if ((result = Game.players[0].equipItem(curItem)) == 0) {
                            if (!PlayerActor.hasSetBonus) {
                                Game.players[0].recomputeStats((byte) 5);
                            }
                            // Combo and damage fields and skill cooldowns are reset before
                            // applySetBonus, so a bonus from a set that is no longer complete does
                            // not stay.
                            Game.players[0].comboRate = 0;
                            Game.players[0].damageBonus = 0;
                            Game.players[0].comboBonus = 0;
                            for (int t = 0; t < 4; t++) {
                                Game.players[0].skills[t].setCooldown(Game.players[0].skills[t].getCooldownMax());
                            }
                            // applySetBonus resets formSub through loadEquipmentList; the
                            // assignment below gives focus back to the grid.
                            applySetBonus();
                        }
                        popupText = PlayerActor.equipMessages[result];
                        hasPopup = true;
                        formSub = 1;
                        subCursor = -1;
                        return;
                    }
                    if (subCursor == 1) {
                        formSub = 5;
                        TextScroller.resetA = true;
                        for (int idx = 0; idx < 3; idx++) {
                            // Counts enhancement items 23, 24 and 25 for the dialog.
                            Equipment jade = Equipment.create((short) 1, (short) (idx + 23));
                            jadeCounts[idx] = Game.players[0].countItem(jade);
                        }
                        return;
                    }
                    if (subCursor == 2) {
                        formSub = 1;
                        subCursor = -1;
                        return;
                    }
                    break;
                }
                if (InputManager.isPressed(131072)) {
                    formSub = 1;
                    subCursor = -1;
                    return;
                }
                break;
            case 5:
                if (InputManager.isPressed(131072)) {
                    formSub = 3;
                    return;
                }
                if (InputManager.isPressed(327680)) {
                    // getFlag 0 uses item 23 for 10% more stats[4], rounded down (45 gains 4);
                    // getFlag 4 uses item 25 for +2 to stats[6]; others use item 24 for +3 to
                    // stats[5].
                    if (curItem.getFlag() == 0) {
                        if (jadeCounts[0] <= 0) {
                            popupText = "\u653b\u51fb\u52fe\u7389\u4e0d\u8db3";
                            hasPopup = true;
                            formSub = 3;
                            return;
                        }
                        Equipment jade = Equipment.create((short) 1, (short) 23);
                        Game.players[0].useBagItem(jade);
                        curItem.stats[4] += curItem.stats[4] / 10;
                        // A piece with attrs[6] of 1 makes the player's stats recompute with mode
                        // 1.
                        if (curItem.attrs[6] == 1) {
                            Game.players[0].recomputeStats((byte) 1);
                        }
                        popupText = "\u88c5\u5907\u5df2\u5f3a\u5316\u6210\u529f";
                        hasPopup = true;
                        formSub = 3;
                        return;
                    }
                    if (curItem.getFlag() == 4) {
                        if (jadeCounts[2] <= 0) {
                            popupText = "\u66b4\u51fb\u52fe\u7389\u4e0d\u8db3";
                            hasPopup = true;
                            formSub = 3;
                            return;
                        }
                        Equipment jade = Equipment.create((short) 1, (short) 25);
                        Game.players[0].useBagItem(jade);
                        curItem.stats[6] += 2;
                        if (curItem.attrs[6] == 1) {
                            Game.players[0].recomputeStats((byte) 1);
                        }
                        popupText = "\u88c5\u5907\u5df2\u5f3a\u5316\u6210\u529f";
                        hasPopup = true;
                        formSub = 3;
                        return;
                    }
                    if (jadeCounts[1] <= 0) {
                        popupText = "\u9632\u5fa1\u52fe\u7389\u4e0d\u8db3";
                        hasPopup = true;
                        formSub = 3;
                        return;
                    }
                    Equipment jade = Equipment.create((short) 1, (short) 24);
                    Game.players[0].useBagItem(jade);
                    curItem.stats[5] += 3;
                    if (curItem.attrs[6] == 1) {
                        Game.players[0].recomputeStats((byte) 1);
                    }
                    popupText = "\u88c5\u5907\u5df2\u5f3a\u5316\u6210\u529f";
                    hasPopup = true;
                    formSub = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the equipment page. On the grid it sets curItem from cursorIndex for the next update
     * and scrolls a tooltip for that piece; the set bonus lines replace the tier sprites while a
     * set is active.
     */
    private static void drawEquipment(Graphics g) {
        drawLayout(g, 3);
        drawLayout(g, 0);
        UiLayout.drawSprite(g, 0, 4);
        // The stats panel is told when no piece is under the cursor.
        boolean noSelection = cursorIndex == -1 || cursorIndex >= Game.players[0].itemsById.size();
        HudRenderer.drawStatsPanel(g, curItem, 3, 41, noSelection);
        HudRenderer.drawInt(g, Game.players[0].gold, 3, 62, true);
        // Icons for the five worn slots, stats[22..26].
        HudRenderer.drawItemIcon(g, 3, 30, Game.players[0].stats[22]);
        HudRenderer.drawItemIcon(g, 3, 31, Game.players[0].stats[23]);
        HudRenderer.drawItemIcon(g, 3, 32, Game.players[0].stats[24]);
        HudRenderer.drawItemIcon(g, 3, 33, Game.players[0].stats[25]);
        HudRenderer.drawItemIcon(g, 3, 34, Game.players[0].stats[26]);
        // Ceiling of length / 8: 9 pieces give 2 pages.
        if ((pageCount = listIndexes[4].length % 8 == 0 ? listIndexes[4].length / 8 : listIndexes[4].length / 8 + 1) > 1) {
            HudRenderer.drawBar(g, 3, 63, pageIndex, pageCount);
        }
        for (int i = pageIndex << 3; i < listIndexes[4].length && i < pageIndex + 1 << 3; i++) {
            Equipment item = (Equipment) Game.players[0].itemsById.get(new StringBuffer().append("").append(listIndexes[4][i]).toString());
            int idx = 53 + i % 8;
            HudRenderer.drawIconAt(g, 3, idx, item.getIconId());
            if (item.attrs[6] == 1) {
                short[] rect = UiLayout.getRect(3, idx);
                g.drawImage(Game.newMarkImage, rect[0] + rect[2], rect[1] + rect[3], 40);
            }
            if (cursorIndex == i) {
                curItem = item;
            }
        }
        boolean hasSetBonus = false;
        for (int i = 0; i < 5; i++) {
            if (setCounts[i] >= 3) {
                hasSetBonus = true;
                break;
            }
        }
        if (hasSetBonus && formSub != 5) {
            for (int i = 0; i < 5; i++) {
                if (setCounts[i] >= 3) {
                    UiLayout.drawText(g, setBonusDescs[i][0], 3, 61, 20, 62203, -1, 0);
                    UiLayout.drawText(g, setBonusDescs[i][1], 3, 38, 20, 62203, -1, 0);
                    UiLayout.drawText(g, setBonusDescs[i][2], 3, 40, 20, 62203, -1, 0);
                    // Sprites 65..67 mark the tiers reached at 3, 4 and 5 pieces, and 68..70 the
                    // tiers not reached.
                    if (setCounts[i] == 3) {
                        UiLayout.drawSprite(g, 3, 65);
                        UiLayout.drawSprite(g, 3, 69);
                        UiLayout.drawSprite(g, 3, 70);
                    } else if (setCounts[i] == 4) {
                        UiLayout.drawSprite(g, 3, 65);
                        UiLayout.drawSprite(g, 3, 66);
                        UiLayout.drawSprite(g, 3, 70);
                    } else if (setCounts[i] == 5) {
                        UiLayout.drawSprite(g, 3, 65);
                        UiLayout.drawSprite(g, 3, 66);
                        UiLayout.drawSprite(g, 3, 67);
                    }
                }
            }
        } else {
            UiLayout.drawSprite(g, 3, 68);
            UiLayout.drawSprite(g, 3, 69);
            UiLayout.drawSprite(g, 3, 70);
        }
        short[] rect = UiLayout.getRect(3, 29);
        Game.players[0].getAnimation().drawFrame(g, 0, cursorPos, rect[0] + rect[2] - 30, rect[1] + rect[3], false);
        switch (formSub) {
            case 0:
                HudRenderer.animateMouse(g, 0, 4);
                break;
            case 1: {
                UiLayout.drawSprite(g, 3, 20 + cursorIndex % 8);
                HudRenderer.animateMouse(g, 3, 20 + cursorIndex % 8);
                short[] np = UiLayout.getRect(3, 20 + cursorIndex % 8);
                if (cursorIndex < listIndexes[4].length) {
                    String text = new StringBuffer().append(curItem.getName()).append(":").append(curItem.getDescription())
                            .append("\u4e3b\u89d2\u6240\u9700\u7b49\u7ea7").append(curItem.getRequiredLevel(2)).append("\u7ea7")
                            .toString();
                    // A new text restarts the scroll offset and its timer.
                    if (!UiLayout.scrollText.equals(text)) {
                        UiLayout.scrollOffset = 0;
                        UiLayout.scrollText = text;
                        UiLayout.scrollTime = System.currentTimeMillis();
                    }
                    int textHeight;
                    // Cells 0..3 put the tooltip to the right of the cell, cells 4..7 to its left;
                    // both are 3 cells plus 8 pixels wide and 2 cells tall.
                    if (cursorIndex % 8 <= 3) {
                        MathUtil.fillAlphaRect(g, np[0] + 2 * np[2] - 5, np[1], 3 * np[2] + 8, 2 * np[3], -1728053248);
                        textHeight = TextScroller.drawWrappedText(g, text, UiLayout.scrollOffset, np[0] + 2 * np[2] - 5 + 1, np[1] + 1,
                                3 * np[2] - 2 + 8, 2 * np[3] - 2, 20, 62203, -1);
                    } else {
                        MathUtil.fillAlphaRect(g, np[0] - 3 * np[2], np[1], 3 * np[2] + 8, 2 * np[3], -1728053248);
                        textHeight = TextScroller.drawWrappedText(g, text, UiLayout.scrollOffset, np[0] - 3 * np[2] + 1, np[1] + 1,
                                3 * np[2] - 2 + 8, 2 * np[3] - 2, 20, 62203, -1);
                    }
                    // Text taller than the box scrolls up one pixel per paint once scrollDelay has
                    // passed since the text was set.
                    if (textHeight > 2 * np[3] && System.currentTimeMillis() - UiLayout.scrollTime >= UiLayout.scrollDelay) {
                        UiLayout.scrollOffset--;
                    }
                    // After scrolling past its full height the text restarts below the box, at 2
                    // cell heights.
                    if (-UiLayout.scrollOffset > textHeight) {
                        UiLayout.scrollOffset = 2 * np[3];
                    }
                }
                break;
            }
            case 3:
                // The action menu of layout 12 is drawn beside the cursor cell.
                drawLayoutBeside(g, 12, 3, 20 + cursorIndex % 8);
                UiLayout.drawPartOffset(g, 12, 2 + subCursor, 3, 20 + cursorIndex % 8, 5, 0);
                HudRenderer.animateMouseInner(g, 12, 2 + subCursor, 3, 20 + cursorIndex % 8);
                break;
            case 5: {
                drawLayout(g, 8);
                HudRenderer.drawIconAt(g, 8, 9, curItem.getIconId());
                UiLayout.drawText(g, curItem.getName(), 8, 10, 17, 62203, -1, 10);
                StringBuffer buffer = new StringBuffer();
                // The dialog text names the enhancement item and stat that match the piece's
                // getFlag, as in updateEquipment.
                if (curItem.getFlag() == 0) {
                    buffer.append(new StringBuffer().append("\u5df2\u6709\u653b\u51fb\u52fe\u7389").append(jadeCounts[0])
                            .append("\u4e2a&").toString());
                } else if (curItem.getFlag() == 4) {
                    buffer.append(new StringBuffer().append("\u5df2\u6709\u66b4\u51fb\u52fe\u7389").append(jadeCounts[2])
                            .append("\u4e2a&").toString());
                } else {
                    buffer.append(new StringBuffer().append("\u5df2\u6709\u9632\u5fa1\u52fe\u7389").append(jadeCounts[1])
                            .append("\u4e2a&").toString());
                }
                buffer.append(new StringBuffer().append("\u5f53\u524d\u7b49\u7ea7\u4e3a").append(curItem.attrs[4])
                        .append("\u7ea7").toString());
                if (curItem.getFlag() == 0) {
                    buffer.append(new StringBuffer().append("\u5f53\u524d\u653b\u51fb\u529b\u4e3a").append(curItem.stats[4]).toString());
                } else if (curItem.getFlag() == 4) {
                    buffer.append(new StringBuffer().append("\u5f53\u524d\u66b4\u51fb\u7387\u4e3a").append(curItem.stats[6])
                            .append("%").toString());
                } else {
                    buffer.append(new StringBuffer().append("\u5f53\u524d\u9632\u5fa1\u529b\u4e3a").append(curItem.stats[5]).toString());
                }
                UiLayout.drawText(g, buffer.toString(), 8, 11, 20, 62203, -1, 0);
                if (curItem.getFlag() == 0) {
                    UiLayout.drawText(g, "\u6b66\u5668\u653b\u51fb\u52a010%", 8, 12, 17, 62203, -1, 10);
                    break;
                }
                if (curItem.getFlag() == 4) {
                    UiLayout.drawText(g, "\u6b66\u5668\u66b4\u51fb\u7387\u52a02%", 8, 12, 17, 62203, -1, 10);
                    break;
                }
                UiLayout.drawText(g, "\u6b66\u5668\u9632\u5fa1\u52a03", 8, 12, 17, 62203, -1, 10);
                break;
            }
            default:
                break;
        }
        if (hasPopup) {
            HudRenderer.drawBanner(g, popupText);
        }
    }

    /**
     * Draws every part of a layout. The id is masked with 0xFF for the layouts array, so negative
     * ids work: -16 reads entry 240 and -22 entry 234, while drawPart gets the id unchanged.
     */
    public static void drawLayout(Graphics g, int layout) {
        int length = UiLayout.layouts[layout & 0xFF].length;
        for (int i = 0; i < length; i++) {
            UiLayout.drawPart(g, layout, i);
        }
    }

    /**
     * Draws a layout with its origin at the right edge and top of another layout's part, for menus
     * opened next to a grid cell.
     */
    private static void drawLayoutBeside(Graphics g, int layout, int rectLayout, int rectPart) {
        short[] rect = UiLayout.getRect(rectLayout, rectPart);
        drawLayoutAt(g, layout, rect[0] + rect[2], rect[1]);
    }

    /**
     * Draws every part of a layout shifted by (offX, offY), using the same 0xFF mask as
     * drawLayout.
     */
    public static void drawLayoutAt(Graphics g, int layout, int offX, int offY) {
        for (int i = 0; i < UiLayout.layouts[layout & 0xFF].length; i++) {
            UiLayout.drawPartAt(g, layout, i, offX, offY);
        }
    }

    /**
     * Makes frame current. Ids not in frameIds print a warning but are switched to all the same;
     * leaveFrame runs for the old frame only when the frame changes, and initFrame runs every
     * time.
     */
    public static void switchFrame(int frame) {
        boolean known = false;
        for (int i = 0; i < frameIds.length; i++) {
            if (frameIds[i] == frame) {
                known = true;
                prevFrameId = frameId;
                frameId = frame;
                break;
            }
        }
        if (!known) {
            System.out.println(new StringBuffer().append("frameManager\u4e2d\u4e0d\u542b\u503c\u4e3a").append(frame)
                    .append("\u7684Frame,\u8bf7\u68c0\u67e5!").toString());
            prevFrameId = frameId;
            frameId = frame;
        }
        if (prevFrameId != frameId) {
            // frameId already holds the new frame here, which leaveFrame(7) checks.
            leaveFrame(prevFrameId);
        }
        initFrame(frameId);
    }

    /**
     * Clears the state of a frame being left; frames with nothing to clear return at once.
     */
    private static void leaveFrame(int frame) {
        switch (frame) {
            case -24:
                return;
            case -22:
                tradeChoice = 0;
                storageMode = 0;
                return;
            case -16:
                clearExchange();
                return;
            case 0:
                return;
            case 1:
                return;
            case 2:
                subIndex = -1;
                cursorIndex = -1;
                subCursor = -1;
                curItem = null;
                rollItem = null;
                pageCount = 0;
                pageIndex = 0;
                return;
            case 3:
                cursorIndex = -1;
                subCursor = -1;
                curItem = null;
                pageCount = 0;
                pageIndex = 0;
                return;
            case 4:
                return;
            case 5:
                petIndex = -1;
                selectedPet = null;
                petPane = 0;
                return;
            case 6:
                return;
            case 7:
                pageCount = 0;
                pageIndex = 0;
                // actionType is kept when the new frame is 6 so updateTrade can pick the option
                // entry from it.
                if (frameId != 6) {
                    actionType = 0;
                }
                selectedItem = null;
                tradeTab = 0;
                return;
            case 16:
                cursorPos = new short[2];
                listReady = false;
                // Dropping the bar image makes openSaveMenu load it again next time.
                MainMenu.barImage = null;
                return;
            case 24:
                StageResult.active = false;
                starRating = 0;
                sortKey = 0;
                extraA = 0;
                extraB = 0;
                choiceIdx = 0;
                battleDone = false;
                rewardItem = null;
                cursorPos = new short[2];
                started = false;
                starsShown = 0;
                return;
            case 25:
                coins = -1;
                treasureId = -1;
                bagItem = null;
                equipItem = null;
                // rewardText is null until initFrame(25) builds it again.
                rewardText = null;
                bagCount = 0;
                equipCount = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Fills listIndexes rows 0..3 with the bag ids whose getFlag is 0, 2, 3 and 4, scanning the
     * whole bag once per row; row 4 stays null. Order follows the Hashtable's key enumeration.
     */
    private static void loadBagLists() {
        int count = 0;
        // Resets formSub to 0, so callers in mid-flow set it again afterwards.
        formSub = 0;
        listIndexes = new int[5][];
        Enumeration keys = Game.players[0].bagItems.keys();
        int[] ids = new int[Game.players[0].bagItems.size()];
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Equipment equip = (Equipment) Game.players[0].bagItems.get(key);
            if (equip.getFlag() == 0) {
                ids[count++] = Integer.parseInt(key);
            }
        }
        listIndexes[0] = new int[count];
        System.arraycopy(ids, 0, listIndexes[0], 0, count);
        count = 0;
        keys = Game.players[0].bagItems.keys();
        ids = new int[Game.players[0].bagItems.size()];
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Equipment equip = (Equipment) Game.players[0].bagItems.get(key);
            if (equip.getFlag() == 2) {
                ids[count++] = Integer.parseInt(key);
            }
        }
        listIndexes[1] = new int[count];
        System.arraycopy(ids, 0, listIndexes[1], 0, count);
        count = 0;
        keys = Game.players[0].bagItems.keys();
        ids = new int[Game.players[0].bagItems.size()];
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Equipment equip = (Equipment) Game.players[0].bagItems.get(key);
            if (equip.getFlag() == 3) {
                ids[count++] = Integer.parseInt(key);
            }
        }
        listIndexes[2] = new int[count];
        System.arraycopy(ids, 0, listIndexes[2], 0, count);
        count = 0;
        keys = Game.players[0].bagItems.keys();
        ids = new int[Game.players[0].bagItems.size()];
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Equipment equip = (Equipment) Game.players[0].bagItems.get(key);
            if (equip.getFlag() == 4) {
                ids[count++] = Integer.parseInt(key);
            }
        }
        listIndexes[3] = new int[count];
        System.arraycopy(ids, 0, listIndexes[3], 0, count);
    }

    /**
     * Draws the inventory page. With a category open it draws that page of listIndexes[subIndex]
     * and sets curItem to the cell under the cursor, then draws the dialog for formSub 3 to 6.
     */
    private static void drawInventory(Graphics g) {
        drawLayout(g, 2);
        drawLayout(g, 0);
        UiLayout.drawSprite(g, 0, 3);
        HudRenderer.drawInt(g, Game.players[0].gold, 2, 62, true);
        if (formSub != 0) {
            if (subIndex != -1) {
                UiLayout.drawSprite(g, 2, 9 + subIndex);
            }
            // 24 cells per page: 25 items give 2 pages.
            if ((pageCount = listIndexes[subIndex].length % 24 == 0 ? listIndexes[subIndex].length / 24 : listIndexes[subIndex].length / 24 + 1) > 1) {
                HudRenderer.drawBar(g, 2, 64, pageIndex, pageCount);
            }
            for (int i = pageIndex * 24; i < listIndexes[subIndex].length && i < (pageIndex + 1) * 24; i++) {
                Equipment item = (Equipment) Game.players[0].bagItems.get(new StringBuffer().append("").append(listIndexes[subIndex][i]).toString());
                int idx = 37 + i % 24;
                if (item != null) {
                    HudRenderer.drawIconAt(g, 2, idx, item.getIconId());
                    HudRenderer.drawDigitsAt(g, new StringBuffer().append(item.attrs[2]).append("").toString(), 2, idx);
                    if (cursorIndex == i) {
                        curItem = item;
                        UiLayout.drawText(g, item.describe(false), 2, 61, 20, 62203, -1, 0);
                    }
                }
            }
        }
        if (formSub == 3) {
            // Layout 10 holds category 0's two-entry menu and layout 11 category 1's three
            // entries.
            drawLayoutBeside(g, subIndex == 0 ? 10 : 11, 2, 37 + cursorIndex % 24);
            int layout = subIndex == 0 ? 10 : 11;
            UiLayout.drawPartOffset(g, layout, 2 + subCursor, 2, 37 + cursorIndex % 24, 3, 0);
            int mouseLayout = subIndex == 0 ? 10 : 11;
            HudRenderer.animateMouse(g, mouseLayout, 2 + subCursor);
        } else if (formSub == 4) {
            drawLayout(g, 8);
            HudRenderer.drawIconAt(g, 8, 9, curItem.getIconId());
            UiLayout.drawText(g, curItem.describe(false), 8, 10, 20, 62203, -1, 0);
            StringBuffer buffer = new StringBuffer();
            buffer.append(new StringBuffer().append("\u5df2\u6709\u5927\u5730\u7ed3\u6676").append(stoneCount).append("\u4e2a&").toString());
            buffer.append("\u662f\u5426\u4f7f\u7528\u4e00\u4e2a\u5927\u5730\u7ed3\u6676\u5f3a\u5316");
            buffer.append(new StringBuffer().append(curItem.getName()).append("\uff1f").toString());
            UiLayout.drawText(g, buffer.toString(), 8, 11, 20, 62203, -1, 0);
            // Names the item at the next index, which strengthening would give.
            UiLayout.drawText(g, new StringBuffer().append("\u4e0b\u4e00\u7ea7\u662f")
                    .append(Equipment.create((short) 1, (short) (curItem.getIndex() + 1)).getName()).toString(), 8, 12, 20, 62203, -1, 0);
        } else if (formSub == 5) {
            drawLayout(g, 20);
            StringBuffer buffer = new StringBuffer();
            buffer.append(new StringBuffer().append("\u5df2\u6709\u5927\u5730\u7ed3\u6676").append(stoneCount).append("\u4e2a&").toString());
            buffer.append("\u662f\u5426\u4f7f\u7528\u4e00\u4e2a\u5927\u5730\u7ed3\u6676\u9274\u5b9a");
            buffer.append(new StringBuffer().append(curItem.getName()).append("\uff1f").toString());
            UiLayout.drawText(g, buffer.toString(), 20, 4, 20, 62203, -1, 0);
        } else if (formSub == 6) {
            drawLayout(g, 9);
            short[] rect = UiLayout.getRect(9, 6);
            g.setColor(62203);
            // The fill is progressBar pixels wide, one more per update.
            g.fillRect(rect[0], rect[1], progressBar, rect[3]);
            if (progressBar == rect[2]) {
                UiLayout.drawSprite(g, 9, 8);
                if (rollItem == null) {
                    // The rarity is the item's note parsed as an int; one of the items createAll
                    // returns for it is picked at random and kept until confirm.
                    int rarity = Integer.parseInt(curItem.getNote());
                    Equipment[] candidates = Equipment.createAll((byte) rarity);
                    rollItem = candidates[MathUtil.random(candidates.length)];
                }
                HudRenderer.drawIconAt(g, 9, 9, rollItem.getIconId());
                UiLayout.drawText(g, rollItem.describe(false), 9, 6, 0, 0, -1, 0);
            } else {
                UiLayout.drawSprite(g, 9, 7);
            }
        }
        if (formSub == 0) {
            HudRenderer.animateMouse(g, 0, 3);
        } else if (formSub == 1 && subIndex != -1) {
            HudRenderer.animateMouse(g, 2, 9 + subIndex);
        } else if (formSub == 2 && cursorIndex != -1) {
            UiLayout.drawSprite(g, 2, 13 + cursorIndex % 24);
            HudRenderer.animateMouse(g, 2, 37 + cursorIndex % 24);
        }
        if (hasPopup) {
            HudRenderer.drawBanner(g, popupText);
        }
    }

    /**
     * Draws the skills page: eight skill icons with upgrade counts and a lock on slots 4..7 not
     * yet unlocked, the description and preview animation of the selected slot, then the dialog
     * for the current step.
     */
    private static void drawSkills(Graphics g) {
        drawLayout(g, 4);
        drawLayout(g, 0);
        UiLayout.drawSprite(g, 0, 5);
        HudRenderer.drawNumber(g, Game.players[0].stats[11], 4, 21);
        HudRenderer.drawInt(g, Game.players[0].gold, 4, 32, true);
        for (int i = 0; i < 8; i++) {
            HudRenderer.drawIconAt(g, 4, i + 22, Game.players[0].skills[i].getTitleId());
            HudRenderer.drawNumber(g, Game.players[0].skills[i].getUpgrades(), 4, i + 22);
            if (!Game.players[0].skills[i].isUnlocked() && i > 3) {
                short[] rect = UiLayout.getRect(4, i + 22);
                g.drawImage(Game.lockImage, rect[0], rect[1], 0);
            }
        }
        if (slotIndex != -1) {
            UiLayout.drawSprite(g, 4, 13 + slotIndex);
            UiLayout.drawText(g, Game.players[0].skills[slotIndex].getDescription(), 4, 30, 20, 62203, -1, 0);
            short[] rect = UiLayout.getRect(4, 31);
            // Slots 0..3 preview animation 11 + slot; the others show animation 0, 7 pixels
            // higher.
            if (slotIndex < 4) {
                Game.players[0].getAnimation().drawFrame(g, 11 + slotIndex, cursorPos, rect[0] + rect[2] - 20, rect[1] + rect[3], true);
            } else {
                Game.players[0].getAnimation().drawFrame(g, 0, cursorPos, rect[0] + rect[2] - 20, rect[1] + rect[3] - 7, true);
            }
        }
        switch (stageMode) {
            // With the tabs focused, skill 0's description and animation 11 are drawn.
            case 0: {
                HudRenderer.animateMouse(g, 0, 5);
                UiLayout.drawText(g, Game.players[0].skills[0].getDescription(), 4, 30, 20, 62203, -1, 0);
                short[] rect = UiLayout.getRect(4, 31);
                Game.players[0].getAnimation().drawFrame(g, 11, cursorPos, rect[0] + rect[2] - 20, rect[1] + rect[3], true);
                break;
            }
            case 1:
                switch (subMode) {
                    case 0:
                        if (slotIndex != -1) {
                            HudRenderer.animateMouse(g, 4, 22 + slotIndex);
                        }
                        break;
                    case 1:
                        switch (subSub) {
                            case 0:
                                drawLayoutBeside(g, 13, 4, 22 + slotIndex);
                                UiLayout.drawPartOffset(g, 13, 2 + bonusSel, 4, 22 + slotIndex, 3, 0);
                                HudRenderer.animateMouseInner(g, 13, 2 + bonusSel, 4, 22 + slotIndex);
                                break;
                            case 3:
                                drawLayout(g, 20);
                                UiLayout.drawText(g,
                                        "\u662f\u5426\u6d88\u8d39500\u91d1\u5e01 &\u91cd\u7f6e\u8be5\u6280\u80fd\u7b49\u7ea7 &\u91cd\u7f6e\u4ee5\u540e\u5c06\u6062\u590d\u5230\u4e00\u7ea7\u3002",
                                        20, 4, 17, 62203, -1, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                drawLayout(g, 20);
                UiLayout.drawText(g, new StringBuffer()
                        .append("\u662f\u5426\u5b66\u4e60\u6b64\u6280\u80fd?&\u5b66\u4e60\u5c06\u6d88\u8017")
                        .append(Game.players[0].skills[slotIndex].getCost()).append("\u70b9\u6280\u80fd\u70b9")
                        .toString(), 20, 4, 17, 62203, -1, 0);
                break;
            default:
                break;
        }
        if (hasPopup) {
            HudRenderer.drawBanner(g, popupText);
        }
    }

    /**
     * Clears the current frame's state through leaveFrame without changing frameId, then resets
     * list paging and drops Game.selectImage; frames 24 and 25 call it after their scene change.
     */
    public static void close() {
        leaveFrame(frameId);
        listOffset = 0;
        listTop = 0;
        pageCount = 0;
        pageIndex = 0;
        Game.selectImage = null;
    }

    /**
     * Drops the exchange list and scroll state; the next entry to frame -16 rebuilds them.
     */
    private static void clearExchange() {
        itemList = null;
        listOffset = 0;
        listTop = 0;
    }

    /**
     * Draws eight exchange rows from listTop with the item name plus "x10", its icon and its gold,
     * sets lastItemId to the highlighted entry, then shows how many of it the bag holds and the
     * player's gold.
     */
    private static void drawExchange(Graphics g) {
        drawLayout(g, -16);
        // The bar has upgradeCosts.length - 8 + 1 = 2 positions.
        HudRenderer.drawBar(g, -16, 49, listTop, upgradeCosts.length - 8 + 1);
        UiLayout.drawSprite(g, -16, 7 + listOffset);
        UiLayout.drawPart(g, -16, 41 + listOffset);
        StringBuffer buffer = new StringBuffer();
        for (int idx = 0; idx <= 7; idx++) {
            buffer.delete(0, buffer.length());
            buffer.append(itemList[idx + listTop].getName());
            buffer.append("x10");
            HudRenderer.drawIconAt(g, -16, idx + 15, itemList[idx + listTop].getIconId());
            short[] rect = UiLayout.getRect(-16, idx + 23);
            // Anchor 33 centres the text horizontally on the rectangle's bottom edge.
            TextRenderer.drawText(g, buffer.toString(), rect[0] + (rect[2] >> 1), rect[1] + rect[3], 33, 16777215);
            buffer.delete(0, buffer.length());
            buffer.append(upgradeCosts[idx + listTop]);
            short[] rect2 = UiLayout.getRect(-16, idx + 31);
            TextRenderer.drawText(g, buffer.toString(), rect2[0] + (rect2[2] >> 1), rect2[1] + rect2[3], 33, 16777215);
        }
        buffer.delete(0, buffer.length());
        // Read by update's confirm branch, so the exchange acts on the entry drawn last.
        lastItemId = itemList[listOffset + listTop].getId();
        buffer.append(lastItemId);
        Equipment item = (Equipment) Game.players[0].bagItems.get(buffer.toString());
        // Shows 0 when the bag has none of the item.
        short count = 0;
        if (item != null) {
            count = item.attrs[2];
        }
        short[] rect3 = UiLayout.getRect(-16, 39);
        buffer.delete(0, buffer.length());
        buffer.append(count);
        TextRenderer.drawText(g, buffer.toString(), rect3[0] + (rect3[2] >> 1), rect3[1] + rect3[3], 33, 16777215);
        short[] rect4 = UiLayout.getRect(-16, 40);
        buffer.delete(0, buffer.length());
        buffer.append(Game.players[0].gold);
        TextRenderer.drawText(g, buffer.toString(), rect4[0] + (rect4[2] >> 1), rect4[1] + rect4[3], 33, 16777215);
        if (hasPopup) {
            HudRenderer.drawBanner(g, popupText);
        }
    }

    /**
     * Reports whether a pending state should hold the caller: false with no pendingFlag or while
     * fixed effect 4 exists and is not done, true otherwise. Key 327680 clears both flags, but
     * that call still returns true.
     */
    public static boolean handlePending() {
        if (pendingFlag < 0) {
            return false;
        }
        if (Effect.fixedEffects[4] != null && !Effect.fixedEffects[4].isDone()) {
            return false;
        }
        if (InputManager.isPressed(327680)) {
            pendingFlag = -1;
            pendingFlagTwo = false;
        }
        return true;
    }

    /**
     * Grants the treasure on confirm once the panel is shown: gold, the bag item, and equipItem
     * equipCount times; it then clears the opened chest slot and leaves. close runs last because
     * leaveFrame(25) wipes the reward fields used above.
     */
    private static void updateTreasure() {
        if (rewardState == 1 && InputManager.isPressed(327680)) {
            if (coins != -1) {
                Game.players[0].addGold(coins);
            }
            if (bagItem != null) {
                Game.players[0].addItemToBag(bagItem, true);
                // addItemToBag adds one, so a bagCount of 3 stacks 2 more.
                if (bagCount > 1) {
                    Game.players[0].addItemStack(bagItem, bagCount - 1, false);
                }
            }
            if (equipItem != null) {
                for (int idx = 0; idx < equipCount; idx++) {
                    Game.players[0].addItem(equipItem, true);
                }
            }
            Game.players[0].chestSlots[Game.players[0].selectedChest] = -1;
            Game.changeScene(Game.currentScene);
            close();
        }
    }

    /**
     * Resets the gift menu, finds the next unclaimed gift and whether it can be claimed, and
     * builds the claim text.
     */
    private static void initGiftMenu() {
        giftIndex = 0;
        giftState = 0;
        giftRect = UiLayout.getRect(28, 3);
        giftPick = -1;
        // giftPick becomes the first of the three gifts not yet claimed.
        for (byte i = 0; i < 3; i++) {
            if (!Achievements.giftClaimed[i]) {
                giftPick = i;
                break;
            }
        }
        // Gift 2 needs 20 points, gift 1 needs 10, and gift 0 needs achievement 0 unlocked and
        // claimed; each also needs to be unclaimed.
        giftAvailable[2] = Achievements.totalPoints >= 20 && !Achievements.giftClaimed[2];
        giftAvailable[1] = Achievements.totalPoints >= 10 && !Achievements.giftClaimed[1];
        giftAvailable[0] = Achievements.unlocked[0] && Achievements.claimed[0] && !Achievements.giftClaimed[0];
        anyGift = giftAvailable[0] || giftAvailable[1] || giftAvailable[2];
        giftInfo = new StringBuffer();
        if (giftPick == -1) {
            giftInfo.append("\u4f60\u5df2\u7ecf\u9886\u53d6\u4e86\u6240\u6709\u793c\u5305!");
            return;
        }
        if (giftPick == 1 || giftPick == 2) {
            // For gifts 1 and 2 the text gives the points still missing, giftPick * 10 -
            // totalPoints: gift 2 with 13 points shows 7.
            if (giftPick * 10 - Achievements.totalPoints <= 0) {
                giftInfo.append("\u70b9\u51fb\u5373\u53ef\u9886\u53d6");
            } else {
                giftInfo.append("\u8fd8\u9700\u6d88\u8d39");
                giftInfo.append(giftPick * 10 - Achievements.totalPoints);
                giftInfo.append("\u5143\u5373\u53ef\u514d\u8d39\u83b7\u5f97");
            }
        }
        giftInfo.append(giftDescs[giftPick]);
    }

    /**
     * Draws the gift menu entries 22 pixels apart, the selected one marked by selectImage on both
     * sides, or the claim page text with its claim label when the gift can be claimed.
     */
    private static void drawGiftMenu(Graphics g) {
        drawLayout(g, 28);
        UiLayout.drawText(g, "\u8fd4\u56de", 28, 5, 17, 62203, -1, 0);
        switch (giftState) {
            case 0: {
                blinkTick++;
                UiLayout.drawText(g, "\u6e38\u620f\u8f85\u52a9", 28, 2, 17, 62203, -1, 0);
                UiLayout.drawText(g, "\u786e\u5b9a", 28, 4, 17, 62203, -1, 0);
                int length = giftNames.length;
                for (int idx = 0; idx < length; idx++) {
                    int itemColor = giftEntryColor;
                    // The gift entry blinks white while a gift is waiting
                    if (idx == 5) {
                        if (anyGift && blinkTick % 2 == 0 && itemColor != 16777215) {
                            itemColor = 16777215;
                        }
                    } else {
                        itemColor = entryColor;
                    }
                    if (idx == giftIndex) {
                        itemColor = selectedColor;
                    }
                    TextRenderer.drawText(g, giftNames[idx], giftRect[0] + giftRect[2] / 2, giftRect[1] + 10 + idx * 22, 17, itemColor);
                    if (idx == giftIndex) {
                        // Anchors 6 and 10 centre vertically on the left and right edges of the
                        // entry area.
                        g.drawImage(Game.selectImage, giftRect[0], giftRect[1] + 15 + idx * 22, 6);
                        g.drawImage(Game.selectImage, giftRect[0] + giftRect[2], giftRect[1] + 15 + idx * 22, 10);
                    }
                }
                break;
            }
            case 1:
                UiLayout.drawText(g, "\u9886\u53d6\u793c\u5305", 28, 2, 17, 62203, -1, 0);
                UiLayout.drawText(g, giftInfo.toString(), 28, 3, 17, 62203, -1, 0);
                if (giftPick != -1 && giftAvailable[giftPick]) {
                    UiLayout.drawText(g, "\u9886\u53d6", 28, 4, 17, 62203, -1, 0);
                }
                break;
            default:
                break;
        }
        if (hasPopup) {
            HudRenderer.drawBanner(g, popupText);
        }
    }
}
