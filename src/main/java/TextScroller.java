/*
 * Draws text under a clip: a wrapping routine that breaks lines on '&' or on width and returns the
 * height used, three independent marquee scrollers, and an anchor-point helper. The drawing
 * methods share the saved clip fields: each saves the caller's clip, narrows the clip to its own
 * area and restores it before returning. Each scroller keeps its own offset and last text between
 * calls, so one scroller serves one scrolling line at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller {
   /**
    * Holds the caller's clip saved by saveClip; there is a single slot, so saves do not nest.
    */
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   /**
    * Scroller A's state is its pixel offset, the text it is scrolling, and a flag that other code
    * can set to restart it on the next call. B and C repeat this pattern, except that C's flag is
    * private.
    */
   private static short offsetA;
   private static String textA = "";
   public static boolean resetA = true;
   private static short offsetB;
   private static String textB = "";
   public static boolean resetB = true;
   private static short offsetC;
   private static String textC = "";
   private static boolean resetC = true;

   private static void saveClip(Graphics graphics) {
      clipX = graphics.getClipX();
      clipY = graphics.getClipY();
      clipW = graphics.getClipWidth();
      clipH = graphics.getClipHeight();
   }

   private static void restoreClip(Graphics graphics) {
      graphics.setClip(clipX, clipY, clipW, clipH);
   }

   // '&' starts a new line; lines also wrap at 12 pixels per character
   public static int drawWrappedText(Graphics graphics, String text, int offsetY, int x, int y, int width, int height, int anchor, int color, int outlineColor) {
      saveClip(graphics);
      String line = null;
      int lineWidth = 0;
      int drawX = x;
      int lineY = y;
      int bottom = 0;
      int lineStart = 0;

      for(int i = 0; i < text.length(); ++i) {
         // Every character counts as 12 pixels, whatever its glyph. For example, width 36 fits
         // three characters; the fourth pushes the count to 48 and ends the line.
         lineWidth += 12;
         if(text.charAt(i) == '&') {
            // The '&' itself is left out of the line.
            line = text.substring(lineStart, i - 1 + 1);
            lineStart = i + 1;
            lineWidth = 0;
         } else if(lineWidth > width) {
            // Stepping i back makes the overflowing character start the next line when the loop
            // revisits it.
            --i;
            line = text.substring(lineStart, i + 1);
            lineWidth = 0;
            lineStart = i + 1;
         } else if(i == text.length() - 1) {
            // The last character flushes whatever remains.
            line = text.substring(lineStart, i + 1);
            lineWidth = 0;
         }

         if(line != null) {
            graphics.setClip(x, y, width, height);
            // Anchor 17 (HCENTER|TOP) centres each line and then falls through to draw like 20
            // (TOP|LEFT). Any other anchor draws nothing but still advances 15 pixels per line.
            switch(anchor) {
            case 17:
               drawX = x + (width >> 1);
            case 20:
               TextRenderer.drawOutlinedText(graphics, line, drawX, lineY + offsetY, anchor, color, outlineColor);
               break;
            default:
               break;
            }

            lineY += 15;
            bottom = lineY;
            line = null;
         }
      }

      restoreClip(graphics);
      // The result is 15 pixels per line drawn, measured from y.
      return bottom - y;
   }

   public static final void drawScrollingA(Graphics graphics, String text, Rect area, int color, int outlineColor) {
      if(text != null && text != "") {
         if(resetA) {
            offsetA = 0;
            textA = "";
            resetA = false;
         }

         // New text starts at minus half the area width, so it first appears from the middle of
         // the area. Each call moves it 3 pixels left, and once it has fully passed, it wraps to
         // -width and re-enters from the right edge. For example, width 100 places new text at
         // x+51.
         if(!textA.equals(text)) {
            offsetA = (short)(-(area.width / 2));
            textA = text;
         }

         saveClip(graphics);
         // The clip is 3 pixels narrower than the area.
         graphics.setClip(area.x, area.y, area.width - 3, area.height);
         TextRenderer.drawOutlinedText(graphics, text, area.x - offsetA + 1, area.y, 20, color, outlineColor);
         offsetA = (short)(offsetA + 3);
         if(offsetA > TextUtil.stringWidth(text)) {
            offsetA = (short)(-area.width);
         }

         restoreClip(graphics);
      }
   }

   public static final void drawScrollingB(Graphics graphics, String text, Rect area, int color, int outlineColor) {
      if(text != null && text != "") {
         if(resetB) {
            offsetB = 0;
            textB = "";
            resetB = false;
         }

         if(!textB.equals(text)) {
            offsetB = (short)(-(area.width / 2));
            textB = text;
         }

         saveClip(graphics);
         graphics.setClip(area.x, area.y, area.width - 3, area.height);
         TextRenderer.drawOutlinedText(graphics, text, area.x - offsetB + 1, area.y, 20, color, outlineColor);
         offsetB = (short)(offsetB + 3);
         if(offsetB > TextUtil.stringWidth(text)) {
            offsetB = (short)(-area.width);
         }

         restoreClip(graphics);
      }
   }

   public static final void drawScrollingC(Graphics graphics, String text, Rect area, int color, int outlineColor) {
      if(text != null && text != "") {
         if(resetC) {
            offsetC = 0;
            textC = "";
            resetC = false;
         }

         if(!textC.equals(text)) {
            offsetC = (short)(-(area.width / 2));
            textC = text;
         }

         saveClip(graphics);
         graphics.setClip(area.x, area.y, area.width - 3, area.height);
         TextRenderer.drawOutlinedText(graphics, text, area.x - offsetC + 1, area.y, 20, color, outlineColor);
         offsetC = (short)(offsetC + 3);
         if(offsetC > TextUtil.stringWidth(text)) {
            offsetC = (short)(-area.width);
         }

         restoreClip(graphics);
      }
   }

   public static short[] computeOffset(short[] rect, int anchor, boolean unused) {
      short[] result = new short[2];
      result[0] = rect[0];
      result[1] = rect[1];
      // Anchor bits follow the Graphics constants: 32 (BOTTOM) moves y to the bottom edge, 1
      // (HCENTER) moves x to the middle, and failing that 8 (RIGHT) moves x to the right edge;
      // otherwise the top-left corner is returned. A new array is built on each call.
      if((anchor & 32) != 0) {
         result[1] += rect[3];
      }

      if((anchor & 1) != 0) {
         result[0] += rect[2] >> 1;
      } else if((anchor & 8) != 0) {
         result[0] += rect[2];
      }

      return result;
   }
}
