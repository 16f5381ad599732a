/*
 * Runs the title screen as a small state machine keyed by menuState. update reads input and moves
 * between the main list, the save-slot menu, sound settings, paged help and about text, and an
 * exit prompt; paint draws whichever state is current. All state lives in static fields, so
 * loadResources must run before paint can draw the title sprite, and unloadResources clears that
 * sprite again. The class also plays the intro story as numbered phases with fade overlays, draws
 * growing highlight boxes and a sliding cursor from a fixed layout table, and keeps two Hashtables
 * of Equipment keyed by id string.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu {
    // 主菜单选项
    private static String[] menuItems = new String[]{"开始游戏", "继续游戏", "更多游戏", "游戏圈圈", "游戏推荐", "设置", "帮助", "关于", "退出"};
    /**
     * Screen in use: 0 main list, 1 and 3 the save menu for a new or continued game, 4 sound
     * settings, 5 and 6 paged text, 7 exit prompt.
     */
    private static byte menuState = 0;
    /**
     * Main-list index put back into selectedIndex when a sub-screen returns, so the cursor lands
     * on the item that opened it.
     */
    private static int returnIndex;
    /**
     * Shared cursor whose meaning depends on menuState: main item, sound option (0 on, 1 off) or
     * page number.
     */
    private static int selectedIndex;
    private static boolean confirming;
    private static String confirmText;
    /**
     * Set when the cursor moves or the menu loads; paint skips drawing the highlighted item for
     * that one frame and then clears the flag.
     */
    private static boolean selectionChanged = false;

    private static Image menuCharImage = null;
    public static Image barImage = null;

    // 菜单文字图片每项的高度
    private static int menuItemHeight = 27;
    /**
     * Indexed by selectedIndex in state 4, so index 0 must stay the "on" entry.
     */
    private static final String[] soundOptions = new String[]{"声音开启", "声音关闭"};

    // 帮助/关于的页数
    private static int pageCount = 0;

    /**
     * Built once from titleBanks[0] and reused until unloadResources nulls it.
     */
    private static SpriteMap titleSprite;

    private static ResourceBank[] titleBanks;

    /**
     * Set by drawHighlight once the box has reached its full height.
     */
    public static boolean highlightDone;

    // 字符背景框大小
    public static int highlightSize = 8;
    // 字符背景框颜色
    private static int highlightFill = 0xB30D002C;
    /**
     * The dark colour draws the outer border one pixel outside the box; the light colour draws the
     * inner border.
     */
    private static int borderDark = 0x382101;
    private static int borderLight = 0xFFD356;

    /**
     * Multiplied by half the button width to slide the cursor; cursorMax is the start value that
     * drawButtonLabel replaces with a small offset.
     */
    public static byte cursorOffset = 0;
    public static byte cursorMax = 100;
    /**
     * One entry per button, each a list of five-int rows; drawHighlight and drawButtonLabel read
     * indices 1 to 4 of a row as x, y, width and height.
     */
    private static int[][][] buttonLayouts = new int[][][]{{{-1, 8, 258, 224, 60}, {-1, 2, 240, 86, 16}}, {{-1, 8, 258, 224, 60}, {-1, 128, 240, 110, 16}}, {{-1, 0, 262, 240, 58}, {-1, 0, 246, 16, 16}}, {{-1, 14, 120, 212, 80}}};
    private static Image storyImage1, storyImage2;
    private static String storyText1 = "如同深邃的黑暗中，一旦发现光芒，蛾子就会飞过去。然而，这是已经跟蛾子自身的意识无关，它已经无法逃脱这光芒。而对那些生活在海上的海贼们来说，这光芒来自于大海的尽头，来自于那个叫“黄金之城”的地方，同时也来自于一种名为梦想的东西。";
    private static String storyText2 = "而到达“黄金之城”的钥匙掌握在一个的男人手中！这个男人就是人们称之为“海盗之王”“四海的主人”的摩根船长！他以四海为家，发誓绝不踏上大陆！「当我在海上驰骋时，大家叫我船长摩根。当我在海上驰骋时，抗拒着上帝的法则。当我在海上驰骋时，四处游荡，找寻猎物。有一天我累了，于是我就在了这里！」最终摩根厌倦了海上的永无休止的厮杀，留在了诺亚海港，谁知在这里他被手下出卖，被皇家的海盗搜捕队攻击，摩根被捕，后被处以绞刑。";
    private static String storyText3 = "两个年轻人在自己成年之时决定为了各自理想，踏上了去寻找海盗王摩根留下的黄金之城的道路。邪恶的红胡子海盗团，性格怪异的沙漠狮王，面善的剑豪，还有一些未知的朋友一些未知的世界。那是一片一望无际的大海，那是男人展示自己力量和胆量的舞台。";
    /**
     * Story step from 0 to 4; advanceStory changes scene once it reaches 5.
     */
    private static byte storyPhase = 0;
    private static int storyTimer = 0;

    public static boolean storyFlag;
    /**
     * Alpha of the black overlay; fadeState 1 lowers it to show the scene, -1 means fully shown, 2
     * raises it to hide the scene, and 0 tells drawStory to move to the next phase.
     */
    private static short fadeAlpha = 255;
    private static byte fadeState = 0;
    // 故事文本总高度
    private static int textHeight;

    /**
     * Items keyed by the string form of their id; mergeItem stacks new items onto an entry with
     * the same name.
     */
    public static Hashtable ownedItems = new Hashtable();
    // 道具表
    public static Hashtable storedItems = new Hashtable();

    // 初始化主菜单资源
    public static void loadResources() {
        // Starting at item 0 with selectionChanged set hides the highlighted item for the first
        // frame.
        selectedIndex = 0;
        selectionChanged = true;
        // The bank array is allocated only once and is kept across reloads until unloadResources
        // nulls it.
        if (titleBanks == null) {
            titleBanks = new ResourceBank[1];
        }
        if (MainMenu.titleSprite == null) {
            // 从资源文件载入标题图片数据
            ResourceBank.load("/bin/res.bin", new int[]{0}, MainMenu.titleBanks, Game.spriteFrames);
            // Created only when none exists, so later entries reuse the loaded frames.
            MainMenu.titleSprite = new SpriteMap(MainMenu.titleBanks[0]);
        }
        MainMenu.titleSprite.setAnim(0);
        // This resets frame and tick to 0 together, so the title animation replays from its start
        // on every entry.
        MainMenu.titleSprite.frame = (MainMenu.titleSprite.tick = 0);
        MainMenu.titleSprite.setX(120);
        MainMenu.titleSprite.setY(160);
        menuCharImage = MathUtil.loadImage("MMchar", menuCharImage);
        barImage = MathUtil.loadImage("Bar", barImage);
    }

    // 卸载静态资源
    public static void unloadResources() {
        if (titleBanks != null) {
            // This releases the bank only if it was ever loaded. The fields are nulled afterwards
            // so loadResources can load them again.
            ResourceBank.release(new int[]{0}, MainMenu.titleBanks, Game.spriteFrames);
        }
        // Both fields are nulled so the next loadResources call loads the bank and rebuilds the
        // sprite.
        titleBanks = null;
        titleSprite = null;
        System.gc();
        menuCharImage = null;
        barImage = null;
    }

    public static void update() {
        // A pending session flag is turned into an exit request, which the next check handles in
        // the same call.
        if (SessionState.pending) {
            SessionState.pending = false;
            Game.exitRequested = true;
        }
        // An exit request overrides every screen and is handled before the state switch.
        if (Game.exitRequested) {
            Game.exitGame();
            return;
        }
        switch (menuState) {
            case 0:
                // Moves the cursor on the main list; without the matching key it returns the same
                // index.
                selectedIndex = nextEnabled(menuItems, selectedIndex);
                if (InputManager.isPressed(327680)) {
                    switch (selectedIndex) {
                        //开始游戏
                        case 0:
                            // New game and continue both open the save menu; loadMode and the
                            // state (1 or 3) tell the two cases apart, and update treats both
                            // states the same.
                            GameMenuScreen.loadMode = 0;
                            returnIndex = 0;
                            menuState = (byte) 1;
                            Game.prepare();
                            GameMenuScreen.openSaveMenu();
                            return;
                        //继续游戏
                        case 1:
                            GameMenuScreen.loadMode = 1;
                            returnIndex = 1;
                            menuState = (byte) 3;
                            Game.prepare();
                            GameMenuScreen.openSaveMenu();
                            return;
                        //更多游戏
                        case 2:
                            Game.changeScene(20);
                            return;
                        //游戏圈圈
                        case 3:
                            // This break leaves only the inner switch, so this item runs the block
                            // after it and ends in SessionState.startNew.
                            break;
                        //游戏推荐
                        case 4:
                            // With no save and no exit pending, this only raises exitRequested, so
                            // the next update call runs Game.exitGame.
                            if (!SessionState.hasSave() && !Game.exitRequested) {
                                Game.exitRequested = true;
                                return;
                            }
                            if (!SessionState.hasSave()) {
                                SessionState.load();
                            }
                            // continueGame runs only when ConfirmCheck.check passes; otherwise the
                            // press does nothing further.
                            if (ConfirmCheck.check()) {
                                SessionState.continueGame();
                                return;
                            }
                            return;
                        case 5:
                            returnIndex = 5;
                            menuState = (byte) 4;
                            // The sound option index is 0 for on and 1 for off, matching
                            // soundOptions. Game.soundOn changes only when the player confirms.
                            selectedIndex = Game.soundOn ? 0 : 1;
                            return;
                        case 6:
                            returnIndex = 6;
                            menuState = (byte) 5;
                            // loadTextPage resets selectedIndex to 0, so the text always opens at
                            // its first page.
                            loadTextPage(Game.pageTexts[0]);
                            return;
                        case 7:
                            returnIndex = 7;
                            menuState = (byte) 6;
                            loadTextPage(Game.helpTexts[0]);
                            return;
                        case 8:
                            returnIndex = 8;
                            menuState = (byte) 7;
                            return;
                        default:
                            return;
                    }
                    //游戏圈圈
                    if (!SessionState.hasSave() && !Game.exitRequested) {
                        Game.exitRequested = true;
                        return;
                    }
                    if (!SessionState.hasSave()) {
                        SessionState.load();
                    }
                    if (ConfirmCheck.check()) {
                        SessionState.startNew();
                        return;
                    }
                    return;
                }
                return;
            case 1:
            case 3:
                GameMenuScreen.updateSaveMenu();
                return;
            case 4:
                // 系统设置界面
                if (!confirming) {
                    selectedIndex = nextEnabled(soundOptions, selectedIndex);
                    if (InputManager.isPressed(327680)) confirming = true;
                    else if (InputManager.isPressed(131072)) {
                        backToMenu();
                    }
                } else {
                    if (InputManager.isPressed(327680)) {
                        // On confirm, the settings are saved and the music follows them. Both then
                        // return to the main menu at the remembered item.
                        Game.soundOn = selectedIndex == 0;
                        // The choice is saved before the music changes, so it persists even though
                        // it is applied right away.
                        Game.saveData.save();
                        if (Game.soundOn) {
                            Game.musicPlayer.play(0, -1);
                        } else MusicPlayer.stopAll();
                        backToMenu();
                        // confirming is cleared after backToMenu so the next visit opens on the
                        // option list rather than the prompt.
                        confirming = false;
                    } else if (InputManager.isPressed(131072)) {
                        confirming = false;
                    }
                }
                return;
            case 5: // 帮助模块
            case 6: // 关于游戏模块
                // Going back also drops the wrapped lines, which paint needs while in states 5 and
                // 6.
                if (InputManager.isPressed(131072)) {
                    menuState = (byte) 0;
                    Game.textLines = null;
                    selectedIndex = returnIndex;
                }
                if (InputManager.isPressed(8)) {
                    // Page moves clamp at both ends; nothing here wraps around.
                    if (selectedIndex < pageCount - 1) {
                        selectedIndex++;
                    }
                } else if (InputManager.isPressed(4)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                }
                return;
            case 7: // 退出游戏界面
                if (InputManager.isPressed(327680)) {
                    Game.quit();
                }
                if (InputManager.isPressed(131072)) {
                    menuState = (byte) 0;
                    selectedIndex = returnIndex;
                }
            default:
                return;
        }
    }

    public static void paint(Graphics g) {
        switch (menuState) {
            // 主菜单
            case 0:
                // The shared frame store is set before painting so the title sprite draws from the
                // frames loaded into Game.spriteFrames.
                ResourceBank.sprites = Game.spriteFrames;
                titleSprite.paint(g);
                titleSprite.update();
                // When animation 0 is still running and checkFrame(4) is true, the title switches
                // to animation 1.
                if (titleSprite.done == 0 && titleSprite.checkFrame(4)) {
                    titleSprite.setAnim(1);
                } else if (titleSprite.done == 0 && titleSprite.checkFrame(4)) {
                    titleSprite.setAnim(1);
                }
                // The menu text appears only after the title animation reports done == 1.
                if (titleSprite.done == 1) {
                    if (!selectionChanged) {
                        // menuCharImage is a vertical strip of 27-pixel rows, one per item; for
                        // item 2 the slice starts at y 54 and is drawn centred on (120, 279).
                        g.drawRegion(menuCharImage, 0, selectedIndex * menuItemHeight, menuCharImage.getWidth(), menuItemHeight, 0, 120, 279, 3);
                    }
                    selectionChanged = false;
                    if (Game.exitRequested) Game.drawOverlay(g);
                }
                return;
            case 1:
            case 3:
                // 开始游戏 继续游戏界面
                Game.drawBackground(g, 0);
                GameMenuScreen.drawSaveMenu(g);
                return;
            case 4:
                // 系统设置界面
                Game.drawBackground(g, 0);
                if (!confirming) {
                    TextRenderer.drawText(g, "设置", 120, 100, 17, 0xffffff);
                    for (int i = 0; i < soundOptions.length; i++) {
                        if (i == selectedIndex) {
                            // Rows sit at y = 160 + (i - 1) * 30, so option 0 is at 130 and option
                            // 1 at 160; the selected one is red.
                            TextRenderer.drawText(g, soundOptions[i], 120, 160 + (i - 1) * 30, 17, 0xff0000);
                        } else {
                            TextRenderer.drawText(g, soundOptions[i], 120, 160 + (i - 1) * 30, 17, 0xffffff);
                        }
                    }
                } else {
                    // The prompt text follows the option chosen before confirming.
                    if (selectedIndex == 0) confirmText = "确认开启音乐?";
                    else confirmText = "确认关闭音乐?";
                    TextRenderer.drawText(g, confirmText, 120, 100, 17, 0xffffff);
                }
                Game.drawSoftKeys(g, "确定", "返回", 0x3ACFF, 0xFFFFFFFF);
                return;
            case 5: // 帮助
            case 6: // 关于游戏
                Game.drawBackground(g, 0);

                // Wraps an out-of-range page back into range; for example, -1 with 3 pages becomes
                // 2.
                if (selectedIndex >= pageCount || selectedIndex < 0) {
                    // 当前页数控制
                    selectedIndex = (selectedIndex + pageCount) % pageCount;
                }

                int p = selectedIndex * 6;
                for (int h = 0; h < 6; h++) {
                    if (p + h >= Game.textLines.length) {
                        break;
                    }
                    // Lines are spaced 23 pixels apart, from y 90 to 205, each centred on x 120.
                    TextRenderer.drawOutlinedText(g, Game.textLines[p + h], 120, 90 + h * 23, 1 | 32, 0xFFFFFF, 0xFFFFFFFF);
                }

                // The arrows appear only when a page exists in that direction.
                if (selectedIndex != 0) {
                    TextRenderer.drawOutlinedText(g, "<<", 106, 266, 40, 0x808080, 0xFFFFFF);
                }
                if (selectedIndex != pageCount - 1) {
                    TextRenderer.drawOutlinedText(g, ">>", 134, 266, 36, 0x808080, 0xFFFFFF);
                }
                TextRenderer.drawText(g, "返回", 240, 320, 40, 0xffffff);
                return;
            case 7: // 退出游戏界面
                Game.drawBackground(g, 0);
                TextRenderer.drawOutlinedText(g, "是否退出游戏?", 120, 160, 1 | 32, 0x3acff, 0xffffffff);
                Game.drawSoftKeys(g, "确定", "返回", 0x3ACFF, 0xFFFFFFFF);
            default:
                return;
        }
    }

    /**
     * Unlike backToMenu, this also resets the save menu's own state.
     */
    public static void resetState() {
        selectedIndex = returnIndex;
        menuState = (byte) 0;
        GameMenuScreen.resetState();
    }

    // 重置菜单状态
    private static void backToMenu() {
        // Returns to the main list with the cursor on the item that opened the sub-screen.
        selectedIndex = returnIndex;
        menuState = (byte) 0;
    }

    private static void loadTextPage(String text) {
        // 帮助和关于页面
        Game.textLines = null;
        // Text is wrapped to 220 pixels and kept in Game.textLines for paint to split into pages.
        pageCount = (Game.textLines = MathUtil.wrapText(text, CharWidths.widths, 220)).length;
        // Ceiling division by six lines per page: 13 lines gives 12 / 6 + 1 = 3 pages, and 0 lines
        // still gives 1 page.
        pageCount = (pageCount - 1) / 6 + 1;
        selectedIndex = 0;
    }

    /**
     * Takes the current index and returns the next index that holds text, wrapping in both
     * directions; key masks 10 and 5 step forward and back, and any move sets selectionChanged.
     */
    private static int nextEnabled(String[] items, int count) {
        if (InputManager.isPressed(10)) {
            // Wraps past the end; with 9 items, index 8 steps to 9 and becomes 0.
            if (++count >= items.length) {
                count %= items.length;
            }
            while (true) {
                // Entries that are null or the empty literal are skipped, so at least one entry
                // must hold text or this loop never ends.
                if (items[count] != null && items[count] != "") {
                    break;
                }
                if (++count >= items.length) {
                    count %= items.length;
                }
            }
            selectionChanged = true;
            return count;
        } else if (InputManager.isPressed(5)) {
            count--;
            // Adding the length keeps the index non-negative: stepping back from 0 with 9 items
            // gives -1 + 9 = 8, which needs no modulo.
            if ((count += items.length) >= items.length) {
                count %= items.length;
            }
            while (true) {
                if (items[count] != null && items[count] != "") {
                    break;
                }
                if (--count >= items.length) {
                    count %= items.length;
                }
            }
            selectionChanged = true;
            return count;
        }
        return count;
    }

    /**
     * Row 0 of the layout is the box area behind the button.
     */
    public static final void drawButton(Graphics g, int softKey) {
        // 绘制按钮矩形
        drawHighlight(g, getButtonLayout(softKey)[0]);
    }

    public static void drawButtonLabel(Graphics g, int button) {
        // Half of row 1's width is the cursor's step; for layout 0 that is 86 >> 1 = 43.
        int halfWidth = getButtonLayout(button)[1][3] >> 1;
        switch (button) {
            case 327680:
                // From cursorMax, the cursor jumps to -2 for this button and to 2 for the other,
                // then steps one unit per call toward 0 and stays there: 100, -2, -1, 0, 0.
                cursorOffset = (byte) (cursorOffset == cursorMax ? -2 : cursorOffset + 1 < 0 ? cursorOffset + 1 : 0);
                break;
            case 327681:
                cursorOffset = (byte) (cursorOffset == cursorMax ? 2 : cursorOffset - 1 > 0 ? cursorOffset - 1 : 0);
                break;
        }
        // 光标以按钮宽度的一半为步长偏移
        int cursorX = getButtonLayout(button)[1][1] + halfWidth * cursorOffset;
        // The cursor's bottom edge sits on the row's bottom edge; for layout 0 that is 240 + 16 =
        // 256.
        int cursorY = getButtonLayout(button)[1][2] + getButtonLayout(button)[1][4];
        g.drawImage(Game.cursorImage, cursorX, cursorY, 32 | 4);
        // 在按钮上方绘制文字
        TextRenderer.drawText(g, Game.label, getButtonLayout(button)[1][1] + halfWidth + halfWidth * cursorOffset, getButtonLayout(button)[1][2], 17, Game.labelColor);

    }

    // 按钮布局
    public static final int[][] getButtonLayout(int button) {
        // Any other value returns null, which callers index right away, so only these four codes
        // may be passed.
        switch (button) {
            case 327680:
                return buttonLayouts[0];
            case 327681:
                return buttonLayouts[1];
            case 327682:
                return buttonLayouts[2];
            case 327683:
                return buttonLayouts[3];
            default:
                break;
        }
        return null;
    }

    // 绘制软按钮
    public static final void drawHighlight(Graphics g, int[] xywd) {
        // The box is centred vertically on the row's middle and widened 4 pixels on each side;
        // layout 0 row 0 gives a box 232 pixels wide starting at x 4, with a top edge at 288 - 8 -
        // 2 = 278 and a height of 16.
        MathUtil.fillAlphaRect(g, xywd[1] - 4, xywd[2] + xywd[4] / 2 - MainMenu.highlightSize - 2, xywd[3] + 8, MainMenu.highlightSize << 1, MainMenu.highlightFill);
        g.setColor(MainMenu.borderDark);
        g.drawRect(xywd[1] - 4 - 1, xywd[2] + xywd[4] / 2 - MainMenu.highlightSize - 2 - 1, xywd[3] + 8 + 1, (highlightSize << 1) + 1);
        g.setColor(MainMenu.borderLight);
        g.drawRect(xywd[1] - 4, xywd[2] + xywd[4] / 2 - MainMenu.highlightSize - 2, xywd[3] + 8 - 1, (highlightSize << 1) - 1);
        // Each call grows the half-height by 16 up to half the row height; for a 60-pixel row it
        // goes 8, 24, 30, and the next call sets highlightDone.
        if (MainMenu.highlightSize < (xywd[4] >> 1)) {
            MainMenu.highlightSize += 16;
            MainMenu.highlightSize = MainMenu.highlightSize < (xywd[4] >> 1) ? highlightSize : (xywd[4] >> 1);
        } else {
            MainMenu.highlightDone = true;
        }
    }

    /**
     * Resetting the phase makes the story start from its first narration next time.
     */
    public static void releaseStoryImages() {
        storyImage1 = null;
        storyImage2 = null;
        storyPhase = 0;
    }

    public static void loadStoryImages() {
        storyImage1 = MathUtil.loadImage("story_1", storyImage1);
        storyImage2 = MathUtil.loadImage("story_2", storyImage2);
        Game.dialogCover = MathUtil.loadImage("dialogCover", Game.dialogCover);
    }

    public static void advanceStory() {
        // Skipping starts a fade-in of the next phase and restarts its timer.
        if (InputManager.isPressed(16)) {
            fadeAlpha = 255;
            fadeState = 1;
            storyTimer = 0;
            ++storyPhase;
        }
        if (storyPhase >= 5) {
            Game.changeScene(0);
        }
    }

    /**
     * Each phase draws its content and then applies the fade overlay below; phases 1 to 3 wait for
     * the fade-out (fadeState 0) before moving on.
     */
    public static void drawStory(Graphics g) {
        Game.drawBackground(g, 0);
        int x;
        switch (storyPhase) {
            case 0: // 第一段旁白
                // The text scrolls up one pixel per frame from y 160; the returned height decides
                // when the passage has fully passed.
                textHeight = TextScroller.drawWrappedText(g, storyText1, 160 - ++storyTimer, 25, 80, 190, 160, 17, 0xFFCE78, -1);
                g.drawImage(Game.dialogCover, 120, 80, 17);
                // The same cover image is drawn rotated 180 degrees below the text, framing it top
                // and bottom.
                g.drawRegion(Game.dialogCover, 0, 0, Game.dialogCover.getWidth(), Game.dialogCover.getHeight(), 3, 120, 240, 33);
                if (storyTimer >= 80 + textHeight) {
                    storyTimer = 0;
                    storyPhase = (byte) 1;
                    fadeState = 1;
                }
                break;
            case 1: // 第一段插图
                if (fadeState == 0) {
                    storyTimer = 0;
                    storyPhase = (byte) 2;
                    fadeState = 1;
                    return;
                }
                if (fadeState == -1) {
                    // textHeight holds the height returned by the last draw, and this branch runs
                    // only while the fade-in has finished.
                    if (storyTimer <= textHeight - 80) {
                        textHeight = TextScroller.drawWrappedText(g, storyText2, 120 - ++storyTimer, 20, 180, 200, 120, 17, 0xFFCE78, -1);
                        g.drawImage(Game.dialogCover, 120, 180, 17);
                        g.drawRegion(Game.dialogCover, 0, 0, Game.dialogCover.getWidth(), Game.dialogCover.getHeight(), 3, 120, 300, 33);
                    } else {
                        fadeState = 2;
                    }
                }
                g.drawImage(storyImage1, 120, 80, 3);
                break;
            case 2: // 时间旁白
                if (fadeState == 0) {
                    storyTimer = 0;
                    storyPhase = (byte) 3;
                    fadeState = 1;
                    return;
                }
                // The caption stays for 40 frames after the fade-in and then fades out.
                if (fadeState == -1 && ++storyTimer > 40) {
                    fadeState = 2;
                }
                TextRenderer.drawText(g, "多年后...", 120, 160, 33, 0xFFCE78);
                break;
            case 3: // 第二段旁白
                if (fadeState == 0) {
                    storyTimer = 0;
                    storyPhase = (byte) 4;
                    fadeState = 1;
                    return;
                }
                if (fadeState == -1) {
                    if (storyTimer <= textHeight - 80) {
                        textHeight = TextScroller.drawWrappedText(g, storyText3, 120 - ++storyTimer, 20, 180, 200, 120, 17, 0xFFCE78, -1);
                        g.drawImage(Game.dialogCover, 120, 180, 17);
                        g.drawRegion(Game.dialogCover, 0, 0, Game.dialogCover.getWidth(), Game.dialogCover.getHeight(), 3, 120, 300, 33);
                    } else {
                        fadeState = 2;
                    }
                }
                g.drawImage(storyImage2, 120, 80, 3);
                break;
            case 4: // 跳转游戏界面
                Game.changeScene(0);
                break;
        }

        // The overlay is black with alpha fadeAlpha and changes by 5 per frame, so a full fade
        // takes about 51 frames.
        switch (fadeState) {
            case 1:
                x = fadeAlpha;
                fadeAlpha = (short) (x - 5);
                if (fadeAlpha >= 0) {
                    MathUtil.fillAlphaRect(g, 0, 0, 240, 320, fadeAlpha << 24);
                } else {
                    // Once the alpha goes below zero the scene is fully shown and no overlay is
                    // drawn.
                    fadeState = -1;
                }
                break;
            case 2:
                x = fadeAlpha;
                fadeAlpha = (short) (x + 5);
                if (fadeAlpha <= 255) {
                    MathUtil.fillAlphaRect(g, 0, 0, 240, 320, fadeAlpha << 24);
                } else {
                    g.fillRect(0, 0, 240, 320);
                    fadeState = 0;
                }
                break;
        }
    }

    /**
     * Searches owned items for one with the same name and adds count to its attrs[2]; otherwise
     * the item itself is stored with that count under its id. Both paths return true.
     */
    public static boolean mergeItem(Equipment item, int count) {
        Enumeration keys = ownedItems.keys();
        while (keys.hasMoreElements()) {
            String id = (String) keys.nextElement();
            Equipment owned = (Equipment) ownedItems.get(id);
            // 同名道具
            if (Equipment.isSameName(owned, item)) {
                // 增加已拥有的道具数量
                owned.attrs[2] += count;
                return true;
            }
        }
        item.attrs[2] = (short) count;
        // A different item with the same id is replaced.
        ownedItems.put(String.valueOf(item.getId()), item);
        return true;
    }

    // 按id记录道具
    public static boolean storeItem(Equipment item) {
        // A later item with the same id replaces the earlier one.
        storedItems.put(String.valueOf(item.getId()), item);
        return true;
    }
}
