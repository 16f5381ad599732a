/** Character widths for wrapping: [0] an ASCII character, [1] any other (a CJK glyph). */
public final class CharWidths {

    /**
     * A non-ASCII glyph is counted twice as wide as an ASCII one.
     */
    public static final byte[] widths = { 8, 16 };

    private CharWidths() {}
}
