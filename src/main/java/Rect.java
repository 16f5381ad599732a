/** A screen area. */
public final class Rect {
    /**
     * x, y is the corner; nothing here keeps width and height non-negative.
     */
    public int x;
    public int y;
    public int width;
    public int height;
}
