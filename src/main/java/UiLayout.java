import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen layouts of the menus. layouts[id & 0xFF][part] is {x, y, w, h, frame, selected}: a
 * cell, the frame of the UI sprite set that the layout draws in it, and the one that marks it
 * when it is selected (-1 for none). Ids may be negative. The scroll fields keep the state of the
 * one scrolling tooltip.
 */
public final class UiLayout {

    /**
     * Slot is id & 0xFF, so -16 lands at 240 and would share it with id 240.
     */
    public static short[][][] layouts = new short[256][][];
    public static String scrollText = "";
    public static int scrollOffset;
    public static long scrollTime;
    public static long scrollDelay = 1000L;

    // UI set frames: a panel, a cell, the selection mark, a cover and a bar.
    private static final int PANEL = 110, CELL = 111, MARK = 112, COVER = 113, BAR = 114;

    static {
        // 0 the tab bar: status, bag, equipment, skills, generals and map, system
        put(0, new Object[] { part(0, 0, 240, 36, PANEL, -1), none(1), row(6, 4, 38, 0, 36, 28, 6, CELL, MARK) });
        // 1 status: hero, level, experience, health, rage, attack, defence, speed, crit, gold
        put(1, new Object[] { part(0, 36, 240, 284, PANEL, -1), none(20), part(140, 50, 90, 110, -1, -1),
            row(16, 50, 0, 24, 110, 18, 9, CELL, -1) });
        // 2 bag: 4 tabs, 24 marks and cells, the description, gold, the page bar
        put(2, new Object[] { part(0, 36, 240, 284, PANEL, -1), none(8), row(8, 44, 56, 0, 52, 20, 4, CELL, MARK),
            grid(8, 70, 28, 28, 8, 24, -1, MARK), grid(8, 70, 28, 28, 8, 24, CELL, -1),
            part(8, 160, 224, 90, -1, -1), part(8, 290, 100, 16, -1, -1), none(1), part(228, 70, 8, 84, BAR, -1) });
        // 3 equipment: 8 list marks, the hero, 5 worn slots, set texts, the stats panel, 8 list
        // cells, tooltip, gold, page bar and the set pieces
        put(3, new Object[] { part(0, 36, 240, 284, PANEL, -1), none(19), grid(8, 236, 28, 28, 8, 8, -1, MARK), none(1),
            part(160, 44, 70, 90, -1, -1), row(8, 44, 0, 28, 28, 26, 5, CELL, -1), none(3),
            part(44, 140, 190, 16, -1, -1), none(1), part(44, 156, 190, 16, -1, -1),
            grid(44, 44, 54, 16, 2, 12, -1, -1), grid(8, 236, 28, 28, 8, 8, CELL, -1),
            part(44, 120, 190, 16, -1, -1), part(8, 296, 100, 16, -1, -1), part(228, 236, 8, 56, BAR, -1), none(1),
            row(150, 176, 16, 0, 14, 14, 6, -1, MARK) });
        // 4 skills: 8 slot marks, skill points, 8 slots, the description, the preview, gold
        put(4, new Object[] { part(0, 36, 240, 284, PANEL, -1), none(12), grid(20, 50, 52, 40, 4, 8, -1, MARK),
            part(160, 140, 60, 16, -1, -1), grid(20, 50, 52, 40, 4, 8, CELL, -1), part(8, 150, 150, 140, -1, -1),
            part(160, 160, 70, 90, -1, -1), part(8, 296, 100, 16, -1, -1) });
        // 5 generals: 5 list rows (22 and 23 also the actions), text, preview, level, attack,
        // experience, tactic, gold, the deployed mark and 6 not-owned covers
        put(5, new Object[] { part(0, 36, 240, 284, PANEL, -1), none(16), row(8, 44, 0, 24, 80, 22, 7, CELL, MARK),
            part(96, 200, 136, 60, -1, -1), part(100, 44, 70, 80, -1, -1), part(176, 50, 56, 16, -1, -1),
            part(176, 74, 56, 16, -1, -1), part(96, 130, 136, 16, -1, -1), part(96, 150, 136, 40, -1, -1),
            part(8, 296, 100, 16, -1, -1), none(1), part(176, 98, 40, 16, MARK, MARK), row(8, 44, 0, 24, 80, 22, 6, -1, COVER) });
        // 6 system: 7 options (shop, storage, auto-potion on/off, music on/off, title), gold
        put(6, new Object[] { part(0, 36, 240, 284, PANEL, -1), none(6), row(40, 56, 0, 30, 160, 24, 7, CELL, MARK),
            part(8, 296, 100, 16, -1, -1) });
        // 7 trade: 6 tabs, 16 cells, the price, the description, gold, the page bar, the title
        put(7, new Object[] { part(0, 36, 240, 284, PANEL, -1), none(9), row(8, 64, 38, 0, 36, 20, 6, CELL, MARK),
            grid(8, 90, 28, 28, 8, 16, CELL, MARK), none(18), part(150, 296, 80, 16, -1, -1),
            part(8, 150, 224, 130, -1, -1), part(8, 296, 100, 16, -1, -1), part(228, 90, 8, 56, BAR, -1), none(1),
            part(60, 40, 120, 20, -1, -1) });
        // 8 a confirm page with an item: icon, name, text, note
        put(8, new Object[] { part(20, 90, 200, 160, PANEL, -1), none(8), part(30, 100, 28, 28, CELL, -1),
            part(60, 100, 150, 20, -1, -1), part(30, 135, 180, 80, -1, -1), part(30, 220, 180, 20, -1, -1) });
        // 9 identification: the bar (its width the maximum), running and done marks, the result
        put(9, new Object[] { part(20, 100, 200, 120, PANEL, -1), none(5), part(40, 150, 100, 10, -1, -1),
            part(40, 120, 160, 20, MARK, MARK), part(40, 120, 160, 20, MARK, MARK), part(106, 170, 28, 28, CELL, -1) });
        // 10, 11, 12, 13 popups beside a cell: use/cancel; refine/identify/cancel;
        // equip/enhance/cancel; level up/reset/cancel
        put(10, new Object[] { part(0, 0, 60, 48, PANEL, -1), none(1), row(4, 4, 0, 20, 52, 18, 2, CELL, MARK) });
        // Same cells as 12 and 13 but built apart, so changing one leaves the others as they are.
        put(11, new Object[] { part(0, 0, 60, 68, PANEL, -1), none(1), row(4, 4, 0, 20, 52, 18, 3, CELL, MARK) });
        put(12, new Object[] { part(0, 0, 60, 68, PANEL, -1), none(1), row(4, 4, 0, 20, 52, 18, 3, CELL, MARK) });
        put(13, new Object[] { part(0, 0, 60, 68, PANEL, -1), none(1), row(4, 4, 0, 20, 52, 18, 3, CELL, MARK) });
        // 14 buy/sell, 15 store/withdraw
        put(14, new Object[] { part(60, 120, 120, 80, PANEL, -1), none(1), row(70, 130, 0, 30, 100, 24, 2, CELL, MARK) });
        put(15, new Object[] { part(60, 120, 120, 80, PANEL, -1), none(1), row(70, 130, 0, 30, 100, 24, 2, CELL, MARK) });
        // 16 save slots: 3 slots and the delete hint
        put(16, new Object[] { part(0, 0, 240, 320, PANEL, -1), none(4), row(30, 70, 0, 60, 180, 50, 3, CELL, MARK),
            none(3), part(30, 270, 180, 20, -1, -1) });
        // 18 quantity: 2 choices, the action, the item, the count, the cost
        put(18, new Object[] { part(40, 100, 160, 130, PANEL, -1), none(1), row(50, 200, 70, 0, 60, 20, 2, CELL, MARK),
            row(50, 108, 0, 22, 140, 20, 4, -1, -1) });
        // 20 a dialog
        put(20, new Object[] { part(20, 110, 200, 100, PANEL, -1), none(3), part(30, 125, 180, 75, -1, -1) });
        // 21 chapters: 4 rows, their stars, marks and locks, the page bar
        put(21, new Object[] { part(0, 0, 240, 320, PANEL, -1), none(1), row(20, 50, 0, 60, 196, 46, 4, CELL, -1),
            none(13), row(30, 82, 0, 60, 55, 9, 4, -1, -1), row(20, 50, 0, 60, 196, 46, 4, -1, MARK),
            row(20, 50, 0, 60, 196, 46, 4, -1, COVER), part(222, 50, 10, 176, BAR, -1) });
        // 22 battles: 3 rows, their gauges, the chapter name, marks and locks
        put(22, new Object[] { part(0, 0, 240, 320, PANEL, -1), none(2), row(20, 60, 0, 70, 196, 46, 3, CELL, -1),
            none(9), row(206, 62, 0, 70, 9, 40, 3, -1, -1), part(20, 290, 200, 20, -1, -1),
            row(20, 60, 0, 70, 196, 46, 3, -1, MARK), row(20, 60, 0, 70, 196, 46, 3, -1, COVER) });
        // 23 after a battle: next battle, battle list
        put(23, new Object[] { part(50, 120, 140, 80, PANEL, -1), none(3), row(60, 130, 0, 30, 120, 24, 2, CELL, MARK) });
        // 24 the result: hero, time, combo, damage taken, stars
        put(24, new Object[] { part(10, 60, 220, 198, PANEL, -1), none(3), part(20, 80, 90, 120, -1, -1),
            row(120, 90, 0, 28, 100, 20, 3, -1, -1), part(120, 180, 100, 20, -1, -1) });
        // 25 treasure: the title, the rewards
        put(25, new Object[] { part(20, 80, 200, 160, PANEL, -1), none(2), part(30, 90, 180, 20, -1, -1),
            part(30, 120, 180, 110, -1, -1) });
        // 26 class choice: the name, the preview, the description
        put(26, new Object[] { part(0, 0, 240, 320, PANEL, -1), none(3), part(20, 40, 200, 20, -1, -1),
            part(20, 70, 200, 120, -1, -1), part(20, 200, 200, 100, -1, -1) });
        // 28 game assist: the title, the list, ok, back
        put(28, new Object[] { part(10, 30, 220, 280, PANEL, -1), none(1), part(20, 40, 200, 20, -1, -1),
            part(40, 70, 160, 140, -1, -1), part(20, 280, 60, 20, -1, -1), part(160, 280, 60, 20, -1, -1) });
        // 30 resume the suspended save, or not
        put(30, new Object[] { part(50, 120, 140, 80, PANEL, -1), none(1), row(60, 130, 0, 30, 120, 24, 2, CELL, MARK) });
        // -16 exchange: 8 row marks, icons, names, prices, the count owned, gold, 8 row shades, bar
        put(-16, new Object[] { part(0, 0, 240, 320, PANEL, -1), none(6), row(8, 40, 0, 30, 214, 28, 8, -1, MARK),
            row(12, 40, 0, 30, 28, 28, 8, CELL, -1), row(44, 40, 0, 30, 110, 28, 8, -1, -1),
            row(160, 40, 0, 30, 60, 28, 8, -1, -1), part(20, 280, 80, 20, -1, -1), part(140, 280, 80, 20, -1, -1),
            row(8, 40, 0, 30, 214, 28, 8, COVER, -1), part(226, 40, 8, 236, BAR, -1) });
        // -22 buy/sell, -23 store/withdraw, -24 the world map
        put(-22, new Object[] { part(60, 120, 120, 80, PANEL, -1), none(1), row(70, 130, 0, 30, 100, 24, 2, CELL, MARK) });
        // -22 lands at 234, -23 at 233 and -24 at 232.
        put(-23, new Object[] { part(60, 120, 120, 80, PANEL, -1), none(1), row(70, 130, 0, 30, 100, 24, 2, CELL, MARK) });
        // Only a panel: part 0 is the one part.
        put(-24, new Object[] { part(0, 36, 240, 284, PANEL, -1) });
    }

    private UiLayout() {}

    /**
     * One part wrapped as a one-row array so put can join it with row, grid and none.
     */
    private static short[][] part(int x, int y, int w, int h, int frame, int selected) {
        return new short[][] { { (short) x, (short) y, (short) w, (short) h, (short) frame, (short) selected } };
    }

    /** n unused parts. */
    private static short[][] none(int n) {
        short[][] out = new short[n][];
        for (int i = 0; i < n; ++i) {
            // Frame and mark -1, so drawIcon skips both; these only pad. Adding or removing one
            // shifts the index of every later part.
            out[i] = new short[] { 0, 0, 0, 0, -1, -1 };
        }
        return out;
    }

    /** n cells of w x h from (x, y), each (dx, dy) after the last. */
    private static short[][] row(int x, int y, int dx, int dy, int w, int h, int n, int frame, int selected) {
        short[][] out = new short[n][];
        for (int i = 0; i < n; ++i) {
            // Example: layout 0's row(6, 4, 38, 0, ...) puts its six tabs at x 6, 44, 82, 120, 158
            // and 196.
            out[i] = part(x + i * dx, y + i * dy, w, h, frame, selected)[0];
        }
        return out;
    }

    /** n cells of w x h in rows of cols, from (x, y). */
    private static short[][] grid(int x, int y, int w, int h, int cols, int n, int frame, int selected) {
        short[][] out = new short[n][];
        for (int i = 0; i < n; ++i) {
            // Example: layout 2's grid(8, 70, 28, 28, 8, ...) puts cell 9 at (36, 98); 24 cells
            // make 3 rows.
            out[i] = part(x + i % cols * w, y + i / cols * h, w, h, frame, selected)[0];
        }
        return out;
    }

    /**
     * Part numbers are positions in the joined list: layout 2 has panel 0, padding 1-8, tabs 9-12,
     * marks 13-36 and cells 37-60.
     */
    private static void put(int id, Object[] pieces) {
        Vector parts = new Vector();
        for (int i = 0; i < pieces.length; ++i) {
            short[][] p = (short[][]) pieces[i];
            for (int j = 0; j < p.length; ++j) {
                parts.addElement(p[j]);
            }
        }
        short[][] out = new short[parts.size()][];
        parts.copyInto(out);
        // A later put to the same slot replaces the earlier one.
        layouts[id & 0xFF] = out;
    }

    /** A new {x, y, w, h} of the part. */
    public static short[] getRect(int layout, int part) {
        // Ids are masked as in put, so negative ids find their slot.
        short[] p = layouts[layout & 0xFF][part];
        // A copy; changing it does not move the part.
        return new short[] { p[0], p[1], p[2], p[3] };
    }

    public static void drawPart(Graphics g, int layout, int part) {
        drawPartAt(g, layout, part, 0, 0);
    }

    public static void drawPartAt(Graphics g, int layout, int part, int offX, int offY) {
        short[] p = layouts[layout & 0xFF][part];
        // The part's frame is an action of the UI set, drawn at that action's frame 0.
        drawIcon(g, p[4], p[0] + offX, p[1] + offY);
    }

    /** Draws the selection mark of a popup's part beside the cell (frameLayout, framePart), moved by (dx, dy). */
    public static void drawPartOffset(Graphics g, int layout, int part, int frameLayout, int framePart, int dx, int dy) {
        short[] p = layouts[layout & 0xFF][part];
        short[] cell = layouts[frameLayout & 0xFF][framePart];
        // Placed from the cell's right edge: a cell (36, 98, 28, 28) and a part at (4, 4) put the
        // mark at (68, 102).
        drawIcon(g, p[5], cell[0] + cell[2] + p[0] + dx, cell[1] + p[1] + dy);
    }

    /** Draws the part's selection mark. */
    public static void drawSprite(Graphics g, int layout, int part) {
        short[] p = layouts[layout & 0xFF][part];
        // Draws selected, p[5], at the part's own place; -1 draws nothing.
        drawIcon(g, p[5], p[0], p[1]);
    }

    private static void drawIcon(Graphics g, int frame, int x, int y) {
        SpriteFrame ui = Game.spriteFrames[Game.spriteIndex];
        // Skips -1 frames and draws nothing while the UI set is not loaded.
        if (frame >= 0 && ui != null) {
            ui.draw(g, frame, 0, x, y, false);
        }
    }

    /**
     * Text in the part's cell, dy below its top: anchors 17 (centred) and 20 (left) wrap it in the
     * cell, with '&' starting a line; any other anchor places one line at the cell's corner.
     */
    public static void drawText(Graphics g, String text, int layout, int part, int anchor, int color, int outline, int dy) {
        short[] p = layouts[layout & 0xFF][part];
        // 17 is HCENTER | TOP and 20 is LEFT | TOP.
        if (anchor == 17 || anchor == 20) {
            TextScroller.drawWrappedText(g, text, dy, p[0], p[1], p[2], p[3], anchor, color, outline);
        } else {
            // HCENTER takes the cell's centre, any other anchor its left edge; BOTTOM takes the
            // cell's bottom, any other its top.
            int x = (anchor & Graphics.HCENTER) != 0 ? p[0] + p[2] / 2 : p[0];
            int y = (anchor & Graphics.BOTTOM) != 0 ? p[1] + p[3] : p[1];
            // dy moves the line down; an outline of -1 draws none.
            TextRenderer.drawOutlinedText(g, text, x, y + dy, anchor, color, outline);
        }
    }
}
