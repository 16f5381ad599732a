import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the game font. Anchors may use VCENTER (2), which is turned into TOP with the
 * line centred on y.
 */
public final class TextRenderer {

    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private TextRenderer() {}

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        if (text == null) {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // drawString rejects VCENTER, so it becomes TOP with y raised half a line.
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= font.getHeight() / 2;
        }
        // Once any anchor bit is set, drawString needs both a horizontal and a vertical one; the
        // missing one defaults to LEFT or TOP.
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Text with a one-pixel outline; an outline of -1 draws none. */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        // Outline first and text last, so the text lies on top.
        if (outline != -1) {
            drawText(g, text, x - 1, y, anchor, outline);
            drawText(g, text, x + 1, y, anchor, outline);
            drawText(g, text, x, y - 1, anchor, outline);
            drawText(g, text, x, y + 1, anchor, outline);
        }
        drawText(g, text, x, y, anchor, color);
    }
}
