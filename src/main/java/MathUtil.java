import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Shared helpers: random numbers, integer geometry on {x1,y1,x2,y2} boxes, angles on a 256-step
 * circle, alpha fills, text wrapping and resource loading from /bin/.
 */
public final class MathUtil {

    private static final Random rnd = new Random();
    // sin of 0..64 steps of the 256-step circle, times 1024
    private static final short[] sinTable = new short[65];

    static {
        for (int i = 0; i <= 64; ++i) {
            // Rounded to the nearest whole number; sinTable[64] is 1024.
            sinTable[i] = (short) (Math.sin(i * Math.PI / 128) * 1024 + 0.5);
        }
    }

    private MathUtil() {}

    /** 0 to n - 1; 0 when n is not positive. */
    public static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        // >>> 1 clears the sign bit, so the remainder is never negative.
        return (rnd.nextInt() >>> 1) % n;
    }

    /** lo to hi, both included. */
    public static int random(int lo, int hi) {
        // hi below lo makes the range non-positive, so lo comes back.
        return lo + random(hi - lo + 1);
    }

    /** True n times in d. */
    public static boolean chance(int n, int d) {
        return random(d) < n;
    }

    public static boolean percentChance(int p) {
        return chance(p, 100);
    }

    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // Newton steps downward from n; the result is the floor of the root, e.g. 10 gives 3.
        int x = n;
        int y = (x + 1) >> 1;
        while (y < x) {
            x = y;
            y = (x + n / x) >> 1;
        }
        return x;
    }

    private static int sin256(int a) {
        // Wraps any angle onto 0-255; e.g. -1 becomes 255.
        a &= 255;
        if (a <= 64) {
            return sinTable[a];
        }
        // 65-128 mirror the first quarter, and 129-255 are the first half negated.
        if (a <= 128) {
            return sinTable[128 - a];
        }
        return -sin256(a - 128);
    }

    /** speed times the cosine of angle a (256 steps, 0 = +x). */
    public static int cosStep(int speed, int a) {
        // cos a = sin(a + 64); >> 10 undoes the 1024 scale. E.g. speed 8 at angle 0 gives 8.
        return speed * sin256(a + 64) >> 10;
    }

    /** speed times the sine of angle a (256 steps, 64 = +y). */
    public static int sinStep(int speed, int a) {
        return speed * sin256(a) >> 10;
    }

    /** Direction of (dx, dy) on the 256-step circle: 0 = +x, 64 = +y. */
    public static int angle(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; ++a) {
            // Keeps the step whose unit vector has the largest dot product with (dx, dy). long
            // keeps large deltas from overflowing, and (0, 0) gives 0 because only a strictly
            // larger dot replaces it.
            long dot = (long) dx * sin256(a + 64) + (long) dy * sin256(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /** Corner boxes {x1,y1,x2,y2} that share any area. */
    public static boolean intersects(short[] a, short[] b) {
        // Strict tests: boxes that only touch at an edge don't intersect. contains counts the
        // edges.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static boolean contains(int x, int y, short[] box) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    public static void offsetRect(short[] box, int dx, int dy) {
        box[0] += dx;
        box[2] += dx;
        box[1] += dy;
        box[3] += dy;
    }

    /** Fills with an ARGB colour, blending by its alpha, inside the clip. */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        // Clipped first, so the row buffer is never wider than the clip.
        int x2 = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int y2 = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = x2 - x;
        h = y2 - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = argb;
        }
        for (int j = 0; j < h; ++j) {
            // One drawRGB call per row, reusing the single-row buffer.
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /** The image /bin/NAME.png, or the cached one when it is already loaded. */
    public static Image loadImage(String name, Image cached) {
        if (cached != null) {
            return cached;
        }
        return loadImage(name);
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/bin/" + name + ".png");
        } catch (Exception e) {
            // A missing image gives null.
            System.out.println("no image " + name);
            return null;
        }
    }

    /** A realized MIDI player for /bin/FILE, or null when it can't be made. */
    public static Player loadPlayer(String file) {
        try {
            InputStream in = MathUtil.class.getResourceAsStream("/bin/" + file);
            if (in == null) {
                return null;
            }
            Player p = Manager.createPlayer(in, "audio/midi");
            p.realize();
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth. widths[0] is the width of an ASCII
     * character, widths[1] of any other; '&' and '\n' start a new line.
     */
    public static String[] wrapText(String text, byte[] widths, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int w = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // '&' on an empty line still adds an empty line; a trailing empty line is not added.
            if (c == '&' || c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
                continue;
            }
            int cw = c < 128 ? widths[0] : widths[1];
            // Breaks only a non-empty line, so a character wider than maxWidth still gets its own
            // line.
            if (w + cw > maxWidth && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
            }
            line.append(c);
            w += cw;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }
}
