import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One animation set: a sheet of pieces and its actions. Each action has a step value, two
 * per-action values and its frames. Each frame has its ticks, flags, boxes and the pieces that
 * draw it.
 *
 * Stream form, big-endian: the sheet (PaletteSprite.read), then short actions, and for each
 * action short frames, short duration, short spriteX, short spriteY, then for each frame
 * short ticks, byte end, byte damageLevel, byte extraTicks, byte move, byte eventCode, byte power,
 * short[4] body box, short[4] attack box, byte pieces, and for each piece byte index,
 * short dx, short dy, byte transform.
 */
public final class SpriteFrame {

    // frame record layout
    private static final int TICKS = 0, END = 1, LEVEL = 2, EXTRA = 3, MOVE = 4, EVENT = 5, POWER = 6,
            BODY = 7, ATTACK = 11, PIECES = 15;

    /**
     * Static, so one override applies to every set at once.
     */
    private static PaletteSprite[] palettes;

    PaletteSprite sheet;
    public short[] frameCounts;
    private short[][] actionValues;
    private short[][][] frames;

    /** Sheets to draw with in place of each set's own; null goes back to the own ones. */
    public static void setFrames(PaletteSprite[] sheets) {
        palettes = sheets;
    }

    public static SpriteFrame read(DataInputStream in) throws IOException {
        SpriteFrame s = new SpriteFrame();
        s.sheet = PaletteSprite.read(in);
        int actions = in.readShort();
        s.frameCounts = new short[actions];
        // Three shorts each, in this order: duration, spriteX, spriteY.
        s.actionValues = new short[actions][3];
        s.frames = new short[actions][][];
        for (int a = 0; a < actions; ++a) {
            int n = in.readShort();
            s.frameCounts[a] = (short) n;
            for (int k = 0; k < 3; ++k) {
                s.actionValues[a][k] = in.readShort();
            }
            s.frames[a] = new short[n][];
            for (int f = 0; f < n; ++f) {
                short ticks = in.readShort();
                // Header only; its last slot stays unused and the piece count goes straight into
                // rec.
                short[] head = new short[PIECES + 1];
                head[TICKS] = ticks;
                for (int k = END; k <= POWER; ++k) {
                    // Bytes are sign-extended, so these fields hold -128 to 127.
                    head[k] = in.readByte();
                }
                for (int k = BODY; k < PIECES; ++k) {
                    head[k] = in.readShort();
                }
                int pieces = in.readByte();
                // 16 header shorts, then 4 per piece (index, dx, dy, transform); a frame with 2
                // pieces is 24 long.
                short[] rec = new short[PIECES + 1 + pieces * 4];
                System.arraycopy(head, 0, rec, 0, PIECES);
                rec[PIECES] = (short) pieces;
                for (int p = 0; p < pieces; ++p) {
                    int o = PIECES + 1 + p * 4;
                    rec[o] = in.readByte();
                    rec[o + 1] = in.readShort();
                    rec[o + 2] = in.readShort();
                    rec[o + 3] = in.readByte();
                }
                s.frames[a][f] = rec;
            }
        }
        return s;
    }

    private short[] frame(int action, int frame) {
        short[][] fs = this.frames[action];
        // A frame past the end gives the last one; frame must not be negative.
        return fs[frame < fs.length ? frame : fs.length - 1];
    }

    private PaletteSprite sheetOf() {
        // Only the first override sheet is used, for every set.
        return palettes != null && palettes.length > 0 ? palettes[0] : this.sheet;
    }

    private void drawPieces(Graphics g, int action, int frame, int x, int y, boolean flip, boolean backwards) {
        // Bad or empty actions draw nothing; the getters below do no such check, so they need a
        // valid action.
        if (action < 0 || action >= this.frames.length || this.frames[action].length == 0) {
            return;
        }
        short[] rec = frame(action, frame);
        PaletteSprite sh = sheetOf();
        int n = rec[PIECES];
        for (int i = 0; i < n; ++i) {
            // Backwards walks the pieces from last to first, which changes which piece lies on
            // top.
            int o = PIECES + 1 + (backwards ? n - 1 - i : i) * 4;
            int piece = rec[o];
            int dx = rec[o + 1];
            int transform = rec[o + 3];
            if (flip) {
                // Mirrors the offset about x, shifted by the piece's getX; transform value 2 is
                // toggled, so flipping twice restores it.
                dx = -dx - sh.getX(piece);
                transform ^= 2;
            }
            sh.drawPiece(g, piece, x + dx, y + rec[o + 2], 0, transform);
        }
    }

    public void draw(Graphics g, int action, int frame, int x, int y, boolean flip) {
        drawPieces(g, action, frame, x, y, flip, false);
    }

    /** The same frame with its pieces laid from last to first. */
    public void drawReversed(Graphics g, int action, int frame, int x, int y, boolean flip) {
        drawPieces(g, action, frame, x, y, flip, true);
    }

    /** Draws the frame that {frame, tick} points at, then advances it by one tick. */
    public void drawFrame(Graphics g, int action, short[] animFrame, int x, int y, boolean flip) {
        // Draws before advancing, so the frame and tick passed in are the ones shown.
        draw(g, action, animFrame[0], x, y, flip);
        applyAnimTimes(action, animFrame);
    }

    /** MIDP 2.0 has no scaled drawing; the frame is drawn at its own size. */
    public void drawScaled(Graphics g, int action, int frame, int x, int y, boolean flip) {
        draw(g, action, frame, x, y, flip);
    }

    /** Advances {frame, tick} by one tick, wrapping to the first frame after the last. */
    public void applyAnimTimes(int action, short[] animFrame) {
        // An empty action leaves the counter as it is.
        if (action >= this.frames.length || this.frames[action].length == 0) {
            return;
        }
        animFrame[1]++;
        // Ticks are at least 1, so every frame lasts at least one call.
        if (animFrame[1] >= getFrameTicks(action, animFrame[0])) {
            animFrame[1] = 0;
            animFrame[0]++;
            if (animFrame[0] >= this.frameCounts[action]) {
                animFrame[0] = 0;
            }
        }
    }

    /** True when {frame, tick} has come round to the start of the action. */
    public boolean isAnimationDone(int action, short[] animFrame) {
        // Also true before the first advance, so test it after advancing.
        return animFrame[0] == 0 && animFrame[1] == 0;
    }

    public int getActionFrames(int action) {
        return this.frameCounts[action];
    }

    /** Ticks that the frame is shown. */
    public int getFrameTicks(int action, int frame) {
        // A stored 0 or negative counts as 1, so no frame is skipped and totals never stall.
        return Math.max(1, frame(action, frame)[TICKS]);
    }

    /** A new box {x1,y1,x2,y2}: kind 1 body, 2 attack. */
    public short[] getBox(byte kind, int action, int frame) {
        short[] rec = frame(action, frame);
        int o = kind == 2 ? ATTACK : BODY;
        // A new array; callers may change it without touching the set.
        return new short[] { rec[o], rec[o + 1], rec[o + 2], rec[o + 3] };
    }

    public int getDuration(int action) {
        return this.actionValues[action][0];
    }

    public int getSpriteX(int action) {
        return this.actionValues[action][1];
    }

    public int getSpriteY(int action) {
        return this.actionValues[action][2];
    }

    public boolean isEnd(int action, int frame) {
        return frame(action, frame)[END] != 0;
    }

    public int getDamageLevel(int action, int frame) {
        return frame(action, frame)[LEVEL];
    }

    public int getExtraTicks(int action, int frame) {
        return frame(action, frame)[EXTRA];
    }

    public int getMove(int action, int frame) {
        return frame(action, frame)[MOVE];
    }

    public int getEventCode(int action, int frame) {
        return frame(action, frame)[EVENT];
    }

    public int getPower(int action, int frame) {
        return frame(action, frame)[POWER];
    }

    public int getTotalTicks(int action) {
        int t = 0;
        for (int f = 0; f < this.frameCounts[action]; ++f) {
            // Example: frames of 3, 0 and 2 ticks give 6, the zero counted as 1.
            t += getFrameTicks(action, f);
        }
        return t;
    }

    /** Ticks of the action already shown. */
    public int getElapsedTicks(int action, short[] animFrame) {
        // Example: frame 2, tick 1, with earlier frames of 3 and 4 ticks, gives 8.
        int t = animFrame[1];
        for (int f = 0; f < animFrame[0]; ++f) {
            t += getFrameTicks(action, f);
        }
        return t;
    }

    public void release() {
        // After this, calls that read frames fail.
        this.sheet.release();
        this.frames = null;
    }
}
