/*
 * Loads a piece-based sprite sheet from a stream and draws its pieces, with optional palette
 * swapping. A paletted sprite keeps its PNG bytes and its per-palette colour data. Switching
 * palette rewrites the PNG's palette chunk in place, recomputes its CRC and decodes a new Image,
 * caching one per palette. Once every palette is decoded, the raw bytes are dropped. Sprites
 * without palette data decode a single image at load time.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaletteSprite {
    /**
     * True when the stream carried coordinate tables; such sprites ignore setPaletteFrom.
     */
    private boolean hasCoords;
    private short pieceCount;
    private short[] srcCoords;
    private short[] dstCoords;
    private byte paletteCount;
    /**
     * Bytes per palette slice; 0 or less means a single image with no palette swapping.
     */
    private short paletteSize;
    /**
     * All palette slices stored back to back. They are released together with pngData once every
     * palette has an image.
     */
    private byte[] indexData;
    private byte[] pngData;
    private Image[] paletteImages;
    /**
     * Per-piece images indexed by piece + pieceCount * palette; drawPiece uses them when
     * currentImage is null.
     */
    private Image[] pieceImages;
    /**
     * Starts at -1 in read, so the first setPalette(0) is not skipped as unchanged.
     */
    private int currentPalette;
    private Image currentImage;
    private boolean cacheEnabled;
    /**
     * CRC-32 lookup table, built on first use and shared by all sprites.
     */
    private static int[] crcTable;

    private void setPalette(int palette) {
        // A sprite with no palette data has only a single image and ignores palette changes.
        if (this.paletteSize <= 0) {
            return;
        }
        if (palette == this.currentPalette) {
            return;
        }
        // A palette outside 0 to paletteCount - 1 throws IllegalArgumentException.
        if (palette < 0 || palette >= this.paletteCount) {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
        if (palette != this.currentPalette) {
            this.currentPalette = palette;
            // With cacheEnabled the image stays null, so drawPiece falls back to pieceImages.
            this.currentImage = null;
            if (this.cacheEnabled) {
                return;
            }
            // A palette decoded earlier is reused without patching the PNG bytes again.
            if (this.paletteImages[this.currentPalette] != null) {
                this.currentImage = this.paletteImages[this.currentPalette];
                return;
            }
            // The shared PNG bytes are overwritten in place with this palette's colours and then
            // decoded, and the Image is kept for this palette.
            patchPalette(this.pngData, this.indexData, this.currentPalette, this.paletteSize);
            this.currentImage = (this.paletteImages[this.currentPalette] = Image.createImage(this.pngData, 0, this.pngData.length));
            // The raw bytes are released only when every palette has an image, because later
            // patches need them. After that, the cache branch above always returns first.
            for (int i = 0; i < this.paletteCount; ++i) {
                if (this.paletteImages[i] == null) {
                    return;
                }
            }
            this.indexData = null;
            this.pngData = null;
        }
    }

    // Walks the PNG chunks (after the 8-byte signature), replaces the PLTE data and recomputes its CRC
    private static void patchPalette(byte[] png, byte[] paletteData, int paletteIndex, int paletteSize) {
        // A PNG chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC over
        // type and data; the scan starts past the 8-byte signature.
        int offset = 8;
        while (true) {
            int chunkLength = ((png[offset] & 0xFF) << 24) + ((png[offset + 1] & 0xFF) << 16) + ((png[offset + 2] & 0xFF) << 8)
                    + (png[offset + 3] & 0xFF);
            // The loop stops only at the palette chunk, so the data must contain one; otherwise
            // reading passes the end of the array and throws.
            if (png[offset + 4] == 80 && png[offset + 5] == 76 && png[offset + 6] == 84 && png[offset + 7] == 69) {
                // Palette slices have length paletteSize; the copy writes chunkLength bytes, so the
                // two are assumed to match.
                System.arraycopy(paletteData, paletteIndex * paletteSize, png, offset + 4 + 4, chunkLength);
                int crcStart = offset + 4;
                int crcEnd = crcStart + chunkLength + 4;
                // crcEnd is also where the CRC field starts, so the result is written big-endian
                // right there.
                int crc = crc32(png, crcStart, crcEnd);
                png[crcEnd] = (byte) (crc >> 24);
                png[crcEnd + 1] = (byte) (crc >> 16);
                png[crcEnd + 2] = (byte) (crc >> 8);
                png[crcEnd + 3] = (byte) crc;
                return;
            }
            // Skips the 12 bytes of length, type and CRC plus the data length.
            offset += chunkLength + 8 + 4;
        }
    }

    private static int crc32(byte[] data, int offset, int end) {
        // Standard CRC-32 as used by PNG: reflected polynomial 0xEDB88320, start value all ones
        // and a complemented result.
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < crcTable.length; ++i) {
                int c = i;
                for (int j = 0; j < 8; ++j) {
                    if ((c & 0x1) == 0x1) {
                        c = (0xEDB88320 ^ c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[i] = c;
            }
        }
        for (int k = offset; k < end; ++k) {
            // Handles one byte per step by table lookup. data[k] is sign-extended, but & 0xFF
            // keeps only the low byte for the index.
            crc = (crc >>> 8 ^ crcTable[(crc ^ data[k]) & 0xFF]);
        }
        return ~crc;
    }

    /**
     * For a sprite read without coordinate tables: it takes the source's coordinate arrays (the
     * same array objects) and then switches palette.
     */
    public final void setPaletteFrom(PaletteSprite source, final int palette) {
        if (this.hasCoords) {
            return;
        }
        this.srcCoords = source.srcCoords;
        this.dstCoords = source.dstCoords;
        this.setPalette(palette);
    }

    /**
     * The piece index selects the pair at entries 2i and 2i+1, so piece 3 reads entries 6 and 7.
     * 0x14 is Graphics.TOP | Graphics.LEFT.
     */
    public final void drawPiece(Graphics g, final int index, final int x, final int y, final int opacity, final int transform) {
        short sx = this.srcCoords[index << 1];
        short sy = this.srcCoords[(index << 1) + 1];
        if (this.currentImage == null) {
            // Per-piece images are indexed by piece plus pieceCount times the palette.
            Game.drawRegion(g, this.pieceImages[index + this.pieceCount * this.currentPalette], 0, 0, sx, sy, x, y, 0x14, transform);
        } else {
            short dx = this.dstCoords[index << 1];
            short dy = this.dstCoords[(index << 1) + 1];
            Game.drawRegion(g, this.currentImage, dx, dy, sx, sy, x, y, 0x14, transform);
        }
    }

    public final int getX(final int piece) {
        return this.srcCoords[piece << 1];
    }

    public final int getY(final int piece) {
        return this.srcCoords[(piece << 1) + 1];
    }

    public static PaletteSprite read(DataInputStream input) {
        try {
            PaletteSprite sprite;
            (sprite = new PaletteSprite()).hasCoords = (input.readByte() == 0);
            sprite.pieceCount = input.readShort();
            if (sprite.hasCoords) {
                sprite.srcCoords = new short[sprite.pieceCount << 1];
                for (int i = 0; i < sprite.pieceCount; ++i) {
                    sprite.srcCoords[i << 1] = input.readShort();
                    sprite.srcCoords[(i << 1) + 1] = input.readShort();
                }
                sprite.dstCoords = new short[sprite.pieceCount << 1];
                for (int i = 0; i < sprite.pieceCount; ++i) {
                    sprite.dstCoords[i << 1] = input.readShort();
                    sprite.dstCoords[(i << 1) + 1] = input.readShort();
                }
            }
            sprite.paletteCount = input.readByte();
            sprite.paletteImages = new Image[sprite.paletteCount];
            sprite.paletteSize = input.readShort();
            if (sprite.paletteSize > 0) {
                // The index data holds one slice of paletteSize bytes per palette, read back to
                // back.
                byte[] data = new byte[sprite.paletteCount * sprite.paletteSize];
                input.readFully(data);
                sprite.indexData = data;
                // The PNG is preceded by its length as an int.
                byte[] png = new byte[input.readInt()];
                input.readFully(png);
                sprite.pngData = png;
                sprite.pieceImages = new Image[sprite.pieceCount * sprite.paletteCount];
                // Makes the following setPalette(0) decode palette 0 immediately.
                sprite.currentPalette = -1;
                sprite.setPalette(0);
            } else {
                // Without palettes, the image is decoded once here and never changes.
                int len = input.readInt();
                byte[] singleData = new byte[len];
                input.readFully(singleData);
                sprite.currentImage = Image.createImage(singleData, 0, singleData.length);
            }
            return sprite;
        } catch (Throwable t) {
            // Any failure, including IOException, propagates unchanged through rethrow without a
            // checked declaration.
            throw rethrow(t);
        }
    }

    /**
     * Drops every reference; afterwards the sprite cannot be drawn, since drawPiece reads
     * srcCoords.
     */
    public final void release() {
        this.srcCoords = null;
        this.dstCoords = null;
        this.indexData = null;
        this.pngData = null;
        this.paletteImages = null;
        this.pieceImages = null;
        this.indexData = null;
        this.pngData = null;
        this.currentImage = null;
        this.pieceImages = null;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
