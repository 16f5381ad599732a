import javax.microedition.lcdui.Graphics;

/**
 * A number or word that rises from a point of the field and fades. Kinds: 0 health, 1 mana,
 * 2 experience, 9 "no mana", 13 damage or a message.
 */
public final class FloatText {

    private final int kind;
    private final String text;
    private final int x;
    private int y;
    private int ticks;

    public FloatText(int kind, String text, int x, int y) {
        this.kind = kind;
        this.text = text;
        this.x = x;
        this.y = y;
    }

    public FloatText(int kind, int value, int x, int y) {
        // A value of -1 shows the fixed warning text instead of a number; kind 13 gets a minus
        // sign, every other kind a plus.
        this(kind, value == -1 ? "体力不足" : (kind == 13 ? "-" : "+") + value, x, y);
    }

    /** Rises one step; false once it is gone. */
    public boolean update() {
        // Two pixels a tick for 20 ticks: it rises 40 pixels over one second at the 50 ms tick.
        this.y -= 2;
        return ++this.ticks < 20;
    }

    public void paint(Graphics g) {
        int color = this.kind == 0 ? 0x00FF00 : this.kind == 1 ? 0x3ACFFF : this.kind == 2 ? 0xFFFF00 : 0xFF3030;
        // Drawn 60 pixels above its point, in camera space.
        TextRenderer.drawOutlinedText(g, this.text, this.x - Game.cameraX, this.y - Game.cameraY - 60, Graphics.HCENTER | Graphics.BOTTOM, color, 0);
    }
}
