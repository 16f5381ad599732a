import javax.microedition.lcdui.Graphics;

/**
 * Screen layouts of the menus. layouts[id][part] is {x, y, w, h, frame}: a cell and the frame of
 * the UI sprite set drawn in it (-1 for none). The scroll fields keep the state of the one
 * scrolling tooltip.
 */
public final class UiLayout {

    public static short[][][] layouts = new short[0][][];
    public static String scrollText = "";
    public static int scrollOffset;
    public static long scrollTime;
    public static long scrollDelay = 1000L;

    private UiLayout() {}

    /** A new {x, y, w, h} of the part. */
    public static short[] getRect(int layout, int part) {
        short[] p = layouts[layout][part];
        return new short[] { p[0], p[1], p[2], p[3] };
    }

    public static void drawPart(Graphics g, int layout, int part) {
        drawPartAt(g, layout, part, 0, 0);
    }

    public static void drawPartAt(Graphics g, int layout, int part, int offX, int offY) {
        short[] p = layouts[layout][part];
        if (p.length > 4 && p[4] >= 0) {
            drawIcon(g, p[4], p[0] + offX, p[1] + offY);
        }
    }

    /** Draws the frame of the UI sprite set in the part's cell, moved by (dx, dy). */
    public static void drawPartOffset(Graphics g, int layout, int part, int frameLayout, int framePart, int dx, int dy) {
        short[] p = layouts[layout][part];
        short[] f = layouts[frameLayout][framePart];
        if (f.length > 4 && f[4] >= 0) {
            drawIcon(g, f[4], p[0] + dx, p[1] + dy);
        }
    }

    /** Draws the part's own frame (the cursor or marker of a list). */
    public static void drawSprite(Graphics g, int layout, int part) {
        drawPart(g, layout, part);
    }

    private static void drawIcon(Graphics g, int frame, int x, int y) {
        SpriteFrame ui = Game.spriteFrames[Game.spriteIndex];
        if (ui != null) {
            ui.draw(g, frame, 0, x, y, false);
        }
    }

    /** Text in the part's cell, dy below its top, placed by the anchor (17 centred, 20 left). */
    public static void drawText(Graphics g, String text, int layout, int part, int anchor, int color, int outline, int dy) {
        short[] p = layouts[layout][part];
        int x = (anchor & Graphics.HCENTER) != 0 ? p[0] + p[2] / 2 : (anchor & Graphics.RIGHT) != 0 ? p[0] + p[2] : p[0];
        TextRenderer.drawOutlinedText(g, text, x, p[1] + dy, anchor, color, outline);
    }
}
