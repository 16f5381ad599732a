/** Measures text in the game font. */
public final class TextUtil {

    private TextUtil() {}

    public static int stringWidth(String text) {
        // Same font that TextRenderer draws with, so widths match the drawn text.
        return TextRenderer.font.stringWidth(text);
    }
}
