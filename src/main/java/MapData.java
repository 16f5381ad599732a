/**
 * A stage map: cols x rows cells of tileW x tileH pixels. Layer 0 holds the cells' tiles
 * (cells), layer 1 the actor standing on a cell, layer 2 the walls (1 = blocked); terrain holds
 * each cell's ground kind (2 and 3 push right and left). The static tables hold the enemies'
 * walking paths.
 */
public final class MapData {

    /** Per path: rows {start step, next step, action}. */
    public static short[][][] paths = new short[0][][];
    /** Per path: x, y offsets of its corners. */
    public static short[][] pathSteps = new short[0][];

    public int cols;
    public int rows;
    private final int tileW;
    private final int tileH;
    public byte[] cells;
    public byte[] terrain;
    private final byte[][] layers;

    public MapData(int cols, int rows, int tileW, int tileH) {
        this.cols = cols;
        this.rows = rows;
        this.tileW = tileW;
        this.tileH = tileH;
        this.cells = new byte[cols * rows];
        this.terrain = new byte[cols * rows];
        this.layers = new byte[][] { this.cells, new byte[cols * rows], new byte[cols * rows] };
        for (int i = 0; i < this.layers[1].length; ++i) {
            this.layers[1][i] = -1;
        }
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= getPixelWidth() || y >= getPixelHeight()) {
            return -1;
        }
        return y / this.tileH * this.cols + x / this.tileW;
    }

    /** The value of the layer at pixel (x, y); -1 outside the map. */
    public int getCell(byte layer, int x, int y) {
        int i = index(x, y);
        return i < 0 ? -1 : this.layers[layer][i];
    }

    public void setCell(byte layer, int x, int y, byte value) {
        int i = index(x, y);
        if (i >= 0) {
            this.layers[layer][i] = value;
        }
    }

    /** True where a walker is blocked: a wall cell or outside the map. */
    public boolean isWall(int x, int y) {
        int i = index(x, y);
        return i < 0 || this.layers[2][i] == 1;
    }

    public int getPixelWidth() {
        return this.cols * this.tileW;
    }

    public int getPixelHeight() {
        return this.rows * this.tileH;
    }

    public int getTileWidth() {
        return this.tileW;
    }

    public int getTileHeight() {
        return this.tileH;
    }
}
