/*
 * Draws tiled strips, framed boxes and digit text with Sprite2 images, and holds small helpers for
 * loading sprites and strings from consecutive resource ids, a shared flag array, countdown
 * counters and bit fields. drawFrame builds its four edges from drawStrip. drawText saves the
 * Graphics clip into ScreenUtil fields, narrows the clip to one glyph cell per character, and
 * restores the saved clip at the end.
 */
import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
   public static int[] flags;

   public static void drawStrip(Graphics graphics, Sprite2 sprite, int length, int x, int y, boolean vertical, int transform) {
      int correction = 0;
      // Vertical strips step by sprite height, but when transform >> 2 is nonzero the sprite width
      // is used as the step for both directions.
      int step = vertical && (transform >> 2) == 0 ? sprite.getHeight() : sprite.getWidth();

      for(int pos = 0; pos < length; pos += step) {
         // The last tile is pulled back so it ends exactly at length: for length 20 and step 8,
         // tiles go at 0 and 8, and the one at 16 gets correction -4 and is drawn at 12.
         if (pos + step > length) {
            correction = length - (pos + step);
         }

         if (vertical) {
            sprite.drawAnchored(graphics, x, y + pos + correction, transform);
         } else {
            sprite.drawAnchored(graphics, x + pos + correction, y, transform);
         }
      }

   }

   public static void fillTiles(Graphics graphics, Sprite2 sprite, int x, int y, int width, int height) {
      for(int tileX = 0; tileX < width; tileX += sprite.getWidth()) {
         for(int tileY = 0; tileY < height; tileY += sprite.getHeight()) {
            sprite.draw(graphics, x + tileX, y + tileY);
         }
      }

   }

   /**
    * Places the corner sprite at the four corners with transforms 0, 2, 3 and 6, fills the gaps
    * between them with edge strips, then fills the interior with color. For width 100 and an
    * 8-pixel corner, innerWidth is 84.
    */
   public static void drawFrame(Graphics graphics, Sprite2 corner, Sprite2 edge, int x, int y, int width, int height, int color) {
      corner.drawAnchored(graphics, x, y, 0);
      corner.drawTransformed(graphics, x + width - corner.getWidth(), y, 20, 2);
      corner.drawTransformed(graphics, x + width - corner.getWidth(), y + height - corner.getHeight(), 20, 3);
      corner.drawTransformed(graphics, x, y + height - corner.getHeight(), 20, 6);
      int innerWidth = width - (corner.getWidth() << 1);
      int innerHeight = height - (corner.getHeight() << 1);
      drawStrip(graphics, edge, innerWidth, x + corner.getWidth(), y, false, 0);
      drawStrip(graphics, edge, innerWidth, x + corner.getWidth(), y + innerHeight + corner.getHeight(), false, 3);
      drawStrip(graphics, edge, innerHeight, x, y + corner.getHeight(), true, 6);
      drawStrip(graphics, edge, innerHeight, x + innerWidth + corner.getWidth(), y + corner.getHeight(), true, 5);
      graphics.setColor(color);
      graphics.fillRect(x + corner.getWidth(), y + corner.getHeight(), innerWidth, innerHeight);
   }

   /**
    * Sprite i is built from the resource with id firstId + i.
    */
   public static Sprite2[] loadSprites(int firstId, int count) {
      Sprite2[] sprites = new Sprite2[count];

      for(int i = 0; i < count; ++i) {
         sprites[i] = new Sprite2(ResourceReader.readResource(firstId + i));
      }

      return sprites;
   }

   public static String[] loadStrings(int firstId, int count) {
      String[] strings = new String[17];

      for(int i = 0; i < 17; ++i) {
         strings[i] = ResourceCache.getString(firstId + i);
      }

      return strings;
   }

   public static void clearFlags() {
      for(int i = 0; i < flags.length; ++i) {
         flags[i] = 0;
      }

   }

   public static void setFlag(int index, int value) {
      flags[index] = value;
   }

   /**
    * Returns true only on the call that brings a positive counter to zero or below, clamping it at
    * 0. A counter of 3 reduced by 5 becomes 0 and returns true; later calls return false because
    * the counter is no longer positive.
    */
   public static boolean decrementCounter(int[] counters, int index, int amount) {
      boolean expired = false;
      if (counters[index] > 0) {
         counters[index] -= amount;
         if (counters[index] <= 0) {
            counters[index] = 0;
            expired = true;
         }
      }

      return expired;
   }

   public static void clearArray(int[] values, int unusedIndex) {
      int length = values.length;

      for(int i = 0; i < length; ++i) {
         values[i] = 0;
      }

   }

   public static void drawText(Graphics graphics, char[] chars, Sprite2 font, int charWidth, int centerX, int y, boolean alignFlag, boolean extraFlag) {
      int length = chars.length;
      // Centers the text on centerX by half the character count: 5 chars of width 8 around 60
      // start at 60 - 2*8 = 44. A negative start is clamped to 0.
      int drawX = centerX - (length >> 1) * charWidth;
      if (drawX < 0) {
         drawX = 0;
      }

      ScreenUtil.clipX = graphics.getClipX();
      ScreenUtil.clipY = graphics.getClipY();
      ScreenUtil.clipWidth = graphics.getClipWidth();
      ScreenUtil.clipHeight = graphics.getClipHeight();

      for(int i = 0; i < length; drawX += charWidth) {
         graphics.setClip(drawX, y, charWidth, font.getHeight());
         // glyph order in the font strip: '*', '+', '-', then digits
         int glyphOffset;
         // The font strip is shifted left by the glyph's offset so that glyph falls inside the
         // clip cell. Digit '5' (char 53) with charWidth 8 gives 8*(5+3) = 64.
         switch(chars[i]) {
         case '*':
            glyphOffset = 0;
            break;
         case '+':
            glyphOffset = charWidth;
            break;
         default:
            glyphOffset = charWidth * (chars[i] - 48 + 3);
            break;
         case '-':
            glyphOffset = charWidth << 1;
         }

         font.draw(graphics, drawX - glyphOffset, y);
         ++i;
      }

      graphics.setClip(ScreenUtil.clipX, ScreenUtil.clipY, ScreenUtil.clipWidth, ScreenUtil.clipHeight);
   }

   /**
    * Clears the mask bits and ORs in bits << shift. Example: value 15, mask 12, shift 2, bits 1
    * gives (15 & ~12) | 4 = 7, and extractBits(7, 12, 2) returns 1.
    */
   public static int packBits(int value, int mask, int shift, int bits) {
      return value & ~mask | bits << shift;
   }

   public static int extractBits(int value, int mask, int shift) {
      return (value & mask) >> shift;
   }

   public static void showTextScreen(String title, String text) {
      TextPanel.showMessage(title, text);
      TextPanel.fitToScreen();
   }

   static {
      // Math.max(5, 8) gives eight flag entries.
      flags = new int[Math.max(5, 8)];
   }
}
