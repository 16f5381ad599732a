/*
 * Static drawing helpers for the HUD and menus: item icons, stat numbers with equipment
 * differences, scroll bars, fill bars, a dropping or sliding panel and a trailing four-frame
 * cursor. Nearly every helper finds its position by asking UiLayout.getRect for a column and row
 * cell, then draws digits or sprites inside that cell. Some fields carry state across frames: the
 * slide position and velocity persist between slidePanel calls, and frameX/frameY hold the cursor
 * trail that animateMouse and animateMouseInner move on each call. Images and the sprite panel are
 * loaded once in the static initializer, so Game's sprite data must exist before this class is
 * first used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {
   /**
    * Sprite sheet taken from Game.spriteFrames at Game.spriteIndex during class init; drawIconAt
    * draws its frames centred in a cell.
    */
   static SpriteFrame panel;
   /**
    * Scratch cell rectangle shared by several helpers; each one reassigns it from
    * UiLayout.getRect, so it only holds the most recent lookup.
    */
   private static short[] rect;
   private static Image digitsGreen;
   private static Image digitsRed;
   private static Image mouseImage;
   static Image wuxingImage1;
   static Image wuxingImage2;
   static Image zhedangImage2;
   static Image zhedangImage1;
   /**
    * Four equal-width frames cut from the mouse strip; index 0 leads the trail and is drawn last,
    * so it sits on top.
    */
   static Image[] mouseFrames;
   /**
    * Current on-screen positions of the cursor frames, eased toward their targets by the
    * animateMouse methods; they start at 0,0.
    */
   public static int[] frameX;
   public static int[] frameY;
   /**
    * Slide state persists between slidePanel calls; when slideDone is true, the next call restarts
    * the animation from its off-screen start.
    */
   private static int panelX;
   private static int panelY;
   private static int panelOffset;
   private static int panelOffsetY;
   private static int slideVelX;
   private static int slideVelY;
   private static int slideSpeed;
   private static boolean slideDone;

   /**
    * An itemId of -1 means an empty slot and draws nothing. The item is looked up in player 0's
    * itemsById under its id as a string; when its attrs[7] is non-zero, the column-3 cell of that
    * row is filled with a highlight colour before the icon is drawn on top.
    */
   public static void drawItemIcon(Graphics graphics, int column, int row, int itemId) {
      if(itemId == -1) {
         return;
      }

      Equipment item;
      if((item = (Equipment)Game.players[0].itemsById.get(String.valueOf(itemId))).attrs[7] != 0) {
         short[] cell = UiLayout.getRect(3, row);
         graphics.setColor(16764536);
         graphics.fillRect(cell[0], cell[1], cell[2], cell[3]);
      }

      drawIconAt(graphics, 3, row, item.getIconId());
   }

   /**
    * Draws the sprite frame centred on the cell, and a frame of -1 draws nothing. For example, a
    * cell at x 10 with width 30 centres at x 25.
    */
   public static void drawIconAt(Graphics graphics, int column, int row, int frame) {
      if(frame == -1) {
         return;
      }

      rect = UiLayout.getRect(column, row);
      int centerX = rect[0] + rect[2] / 2;
      int centerY = rect[1] + rect[3] / 2;
      panel.draw(graphics, frame, 0, centerX, centerY, false);
   }

   public static void drawBanner(Graphics graphics, String text) {
      // Translucent strip 40 pixels tall starting at y 140, edged by two-pixel lines at top and
      // bottom, with the text centred at 120,160, the strip's midpoint.
      MathUtil.fillAlphaRect(graphics, 0, 140, 240, 40, -802610135);
      graphics.setColor(8709891);
      graphics.drawLine(0, 140, 240, 140);
      graphics.drawLine(0, 141, 240, 141);
      graphics.drawLine(0, 179, 240, 179);
      graphics.drawLine(0, 180, 240, 180);
      TextRenderer.drawText(graphics, text, 120, 160, 3, 16764023);
   }

   /**
    * Player 0's current stats go on odd rows 41 to 51. When equipment is given and hideDiff is
    * false, each non-zero difference from getEquipStats goes on the even row below its stat, and
    * zero differences draw nothing.
    */
   public static void drawStatsPanel(Graphics graphics, Equipment equipment, int unusedX, int unusedY, boolean hideDiff) {
      drawNumber(graphics, Game.players[0].stats[3], 3, 41);
      drawNumber(graphics, Game.players[0].stats[5], 3, 43);
      drawInt(graphics, Game.players[0].stats[6], 3, 45, true);
      drawInt(graphics, Game.players[0].stats[7], 3, 47, true);
      drawInt(graphics, Game.players[0].statValues[7], 3, 49, true);
      drawInt(graphics, Game.players[0].stats[8], 3, 51, true);
      if(equipment != null && !hideDiff) {
         short[] diff;
         // Positive values get a '+' so the first character is always a sign, which
         // drawSignedNumber replaces with a coloured sign glyph. For example, 5 becomes +5 in
         // green and -3 stays -3 in red.
         if((diff = Game.players[0].getEquipStats(equipment))[1] != 0) {
            drawSignedNumber(graphics, new StringBuffer().append(diff[1] < 0?"":"+").append(diff[1]).toString(), 3, 42);
         }

         if(diff[3] != 0) {
            drawSignedNumber(graphics, new StringBuffer().append(diff[3] < 0?"":"+").append(diff[3]).toString(), 3, 44);
         }

         if(diff[4] != 0) {
            drawSignedNumber(graphics, new StringBuffer().append(diff[4] < 0?"":"+").append(diff[4]).toString(), 3, 46);
         }

         if(diff[5] != 0) {
            drawSignedNumber(graphics, new StringBuffer().append(diff[5] < 0?"":"+").append(diff[5]).toString(), 3, 48);
         }

         // The diff indices map out of order: diff[7] goes on row 50 and diff[6] on row 52.
         if(diff[7] != 0) {
            drawSignedNumber(graphics, new StringBuffer().append(diff[7] < 0?"":"+").append(diff[7]).toString(), 3, 50);
         }

         if(diff[6] != 0) {
            drawSignedNumber(graphics, new StringBuffer().append(diff[6] < 0?"":"+").append(diff[6]).toString(), 3, 52);
         }

      }
   }

   /**
    * The generic thumb moves through the cell height minus 2 in count steps and is cell height /
    * count tall. For example, height 102, count 10 and position 3 give top+30 and a thumb 10
    * pixels tall.
    */
   public static void drawBar(Graphics graphics, int column, int row, int position, int count) {
      short[] cell = UiLayout.getRect(column, row);
      int barY = cell[1] + (cell[3] - 2) * position / count;
      // Column 21 draws barImage instead, stepped over 148 pixels, with the last position pushed
      // 11 further down; anchor 20 is TOP|LEFT.
      if(column == 21) {
         barY = cell[1] + position * 148 / count;
         if(position == count - 1) {
            barY += 11;
         }

         graphics.drawImage(MainMenu.barImage, cell[0] + 2, barY + 8, 20);
      } else {
         graphics.setColor(16777215);
         graphics.fillRect(cell[0], barY, cell[2], cell[3] / count);
      }
   }

   // slides a panel in and lets it bounce; returns true once it has settled
   public static boolean slidePanel(Graphics graphics, int panelId, int row, int column, int speed, int gravity) {
      short[] cell = UiLayout.getRect(panelId, 0);
      // On the first call, or the first call after a slide finished, the panel starts off-screen:
      // at 320 minus half its width horizontally, or at half its height minus 240 vertically.
      if(slideDone) {
         panelX = 320 - cell[2] / 2;
         panelY = cell[3] / 2 - 240;
         panelOffset = 0;
         panelOffsetY = 0;
         slideDone = false;
         slideVelX = 0;
         slideSpeed = speed;
         slideVelY = 0;
      }

      // A non-zero gravity drops the panel vertically and takes precedence over speed; when both
      // are zero, nothing is drawn and false is returned.
      if(gravity != 0) {
         GameMenuScreen.drawLayoutAt(graphics, panelId, 0, panelY);
         // Completion is checked before moving, so the call that lands on 0 draws there and the
         // next call reports done and re-arms slideDone.
         if(panelY == 0) {
            slideDone = true;
            return true;
         }

         // The position moves by the old velocity and then gravity is added. For example, gravity
         // 2 moves the panel 0, 2, 4 and then 6 pixels on successive calls.
         panelY += slideVelY;
         slideVelY += gravity;
         // The screen shakes on every call whose next step would reach or pass 0, including the
         // approaches after a bounce.
         if(panelY + slideVelY >= 0) {
            Game.shakeScreen(3, 400);
         }

         // Once past 0, the panel snaps home if it is within 4 pixels; otherwise it bounces back
         // up at 12 pixels per call. After a snap, the -12 never takes effect because the next
         // call stops at 0.
         if(panelY > 0) {
            if(panelY < 4) {
               panelY = 0;
            }

            slideVelY = -12;
         }
      } else if(speed != 0) {
         GameMenuScreen.drawLayoutAt(graphics, panelId, panelX, 0);
         if(panelX == 0) {
            slideDone = true;
            return true;
         }

         panelX += slideVelX;
         slideVelX += slideSpeed;
         if(panelX + slideVelX <= 0) {
            Game.shakeScreen(3, 400);
         }

         if(panelX <= 0) {
            if(0 - panelX < 4) {
               panelX = 0;
            }

            slideVelX = 12;
         }
      }

      return false;
   }

   public static void drawTwoToneBar(Graphics graphics, int column, int row, int width, int fillWidth, int fillColor, int emptyColor, int height, boolean shifted) {
      rect = UiLayout.getRect(column, row);
      // The bar sits 3 pixels in from the cell, and 6 lower when shifted. It is a white block of
      // width by height, with a 1-pixel border left around the fill and empty parts.
      int barX = rect[0] + 3;
      int barY = rect[1] + (shifted?6:0);
      // Above 2, fillWidth loses the 2 border pixels. For example, width 50 and fillWidth 30 give
      // a 28-pixel fill and a 20-pixel empty part: 1+28+20+1 = 50.
      if(fillWidth > 2) {
         fillWidth -= 2;
      }

      graphics.setColor(16777215);
      graphics.fillRect(barX, barY, width, height);
      graphics.setColor(fillColor);
      graphics.fillRect(barX + 1, barY + 1, fillWidth, height - 2);
      graphics.setColor(emptyColor);
      graphics.fillRect(barX + 1 + fillWidth, barY + 1, width - fillWidth - 2, height - 2);
   }

   public static void drawNumber(Graphics graphics, int value, int column, int row) {
      drawInt(graphics, value, column, row, false);
   }

   // the sign glyph sits at offset 70 in the digit strip
   private static void drawSignedNumber(Graphics graphics, String text, int column, int row) {
      // Glyphs are 7 pixels wide and drawn 3 right and 4 down from the cell corner, matching
      // drawInt's inset. A leading '-' picks the red strip and anything else the green one, with
      // the sign glyph taken from the same place in both. Every character after the first must be
      // a digit.
      rect = UiLayout.getRect(column, row);
      int x = rect[0] + 3;
      int y = rect[1] + 4;
      Image digits;
      if(text.charAt(0) == '-') {
         digits = digitsRed;
         graphics.drawRegion(digits, 70, 0, 7, 7, 0, x, y, 20);
      } else {
         digits = digitsGreen;
         graphics.drawRegion(digits, 70, 0, 7, 7, 0, x, y, 20);
      }

      for(int i = 1; i < text.length(); ++i) {
         graphics.drawRegion(digits, (text.charAt(i) - 48) * 7, 0, 7, 7, 0, x + i * 7, y, 20);
      }

   }

   public static void drawDigitsAt(Graphics graphics, String text, int column, int row) {
      rect = UiLayout.getRect(column, row);
      drawDigits(graphics, text, rect[0], rect[1]);
   }

   public static void drawDigits(Graphics graphics, String text, int x, int y) {
      // Each character advances 7 pixels: a space leaves a gap, '/' comes from offset 70 and is 5
      // wide, and anything else is read as a digit at (c - '0') * 7, as in "12/30".
      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) != ' ') {
            graphics.drawRegion(Game.digitImage, text.charAt(i) == '/'?70:(text.charAt(i) - 48) * 7, 0, text.charAt(i) == '/'?5:7, 7, 0, x + i * 7, y, 20);
         }
      }

   }

   public static void drawInt(Graphics graphics, int value, int column, int row, boolean inset) {
      rect = UiLayout.getRect(column, row);
      // The inset moves the digits 3 right and 4 down, the same offset drawSignedNumber uses;
      // values below zero print as 0.
      int x = inset?rect[0] + 3:rect[0];
      int y = inset?rect[1] + 4:rect[1];
      if(value < 0) {
         value = 0;
      }

      String digits = String.valueOf(value);

      for(int i = 0; i < digits.length(); ++i) {
         graphics.drawRegion(Game.digitImage, (digits.charAt(i) - 48) * 7, 0, 7, 7, 0, x + i * 7, y, 20);
      }

   }

   public static void drawNumberWithImage(Graphics graphics, Image digitImage, int unused, int value, int x, int y) {
      String digits = String.valueOf(value);
      // The image is treated as ten equal digit cells for 0 to 9. Values of 100 and up shift left
      // one digit width and values from 10 to 99 shift half a digit, keeping the number roughly
      // centred on x; digits sit width + 1 apart. For example, with width 80 the value 42 draws at
      // x-4 and x+5.
      int digitWidth = digitImage.getWidth() / 10;
      if(value >= 100) {
         x -= digitWidth;
      } else if(value >= 10) {
         x -= digitWidth / 2;
      }

      for(int i = 0; i < digits.length(); ++i) {
         graphics.drawRegion(digitImage, (digits.charAt(i) - 48) * digitWidth, 0, digitWidth, digitImage.getHeight(), 0, x + i * (digitWidth + 1), y, 20);
      }

   }

   // each trailing frame eases halfway toward the one ahead of it
   public static void animateMouse(Graphics graphics, int column, int row) {
      short[] cell = UiLayout.getRect(column, row);

      // Frames are visited from last to first, so frame i reads frame i-1's position before frame
      // i-1 moves this call, which keeps each frame one step behind.
      for(int i = mouseFrames.length - 1; i >= 0; --i) {
         graphics.drawImage(mouseFrames[i], frameX[i], frameY[i], 0);
         // Frame 0 targets the cell's bottom-right corner.
         int targetX = cell[0] + cell[2];
         int targetY = cell[1] + cell[3];
         // The shop columns 10 to 13 move the target by offsets taken from selectedSlotRect.
         if(column >= 10 && column <= 13) {
            targetX += GameMenuScreen.selectedSlotRect[0] + GameMenuScreen.selectedSlotRect[2] + 5;
            targetY += GameMenuScreen.selectedSlotRect[1] + GameMenuScreen.selectedSlotRect[3] - 15;
         }

         if(i != 0) {
            targetX = frameX[i - 1];
            targetY = frameY[i - 1];
         }

         // The remaining distance is halved on each call and snaps once the next half would round
         // to 0. For example, going from 0 to 10, x becomes 5, 7, 8 and then 10.
         if(frameX[i] != targetX) {
            frameX[i] += (targetX - frameX[i]) / 2;
            if((targetX - frameX[i]) / 2 == 0) {
               frameX[i] = targetX;
            }
         }

         if(frameY[i] != targetY) {
            frameY[i] += (targetY - frameY[i]) / 2;
            if((targetY - frameY[i]) / 2 == 0) {
               frameY[i] = targetY;
            }
         }
      }

   }

   public static void animateMouseInner(Graphics graphics, int column, int row, int innerColumn, int innerRow) {
      short[] outer = UiLayout.getRect(column, row);
      short[] inner = UiLayout.getRect(innerColumn, innerRow);

      for(int i = mouseFrames.length - 1; i >= 0; --i) {
         graphics.drawImage(mouseFrames[i], frameX[i], frameY[i], 0);
         // Frame 0 targets the inner cell's bottom-right corner, offset by the outer cell's right
         // edge in x but only by its top in y; the trailing and easing match animateMouse.
         int targetX = inner[0] + inner[2] + outer[0] + outer[2];
         int targetY = inner[1] + inner[3] + outer[1];
         if(i != 0) {
            targetX = frameX[i - 1];
            targetY = frameY[i - 1];
         }

         if(frameX[i] != targetX) {
            frameX[i] += (targetX - frameX[i]) / 2;
            if((targetX - frameX[i]) / 2 == 0) {
               frameX[i] = targetX;
            }
         }

         if(frameY[i] != targetY) {
            frameY[i] += (targetY - frameY[i]) / 2;
            if((targetY - frameY[i]) / 2 == 0) {
               frameY[i] = targetY;
            }
         }
      }

   }

   public static void fillRectPanel(Graphics graphics, int x, int y, int width, int height) {
      // Fills the rectangle through MathUtil.fillAlphaRect with colour value 0.
      MathUtil.fillAlphaRect(graphics, x, y, width, height, 0);
   }

   static {
      // Game.spriteFrames must already be populated, because this runs the first time HudRenderer
      // is used.
      panel = Game.spriteFrames[Game.spriteIndex];
      rect = new short[4];
      digitsRed = MathUtil.loadImage("UI_shuzired");
      digitsGreen = MathUtil.loadImage("UI_shuzigreen");
      mouseImage = MathUtil.loadImage("mouse");
      wuxingImage1 = MathUtil.loadImage("wuxing1");
      wuxingImage2 = MathUtil.loadImage("wuxing2");
      zhedangImage2 = MathUtil.loadImage("zhedang2");
      zhedangImage1 = MathUtil.loadImage("zhedang1");
      mouseFrames = new Image[4];
      // The mouse strip is split into four equal-width frames, after which the source image
      // reference is dropped and only the cut frames are kept.
      int frameWidth = mouseImage.getWidth() / mouseFrames.length;
      int frameHeight = mouseImage.getHeight();

      for(int i = 0; i < mouseFrames.length; ++i) {
         mouseFrames[i] = Image.createImage(mouseImage, i * frameWidth, 0, frameWidth, frameHeight, 0);
      }

      mouseImage = null;
      frameX = new int[4];
      frameY = new int[4];
      panelX = 0;
      panelY = 0;
      panelOffset = 0;
      panelOffsetY = 0;
      slideVelX = 0;
      slideVelY = 0;
      slideSpeed = 10;
      // Starting with slideDone true makes the first slidePanel call set up its start position.
      slideDone = true;
   }
}
