/**
 * Holds static player fields and sprites. reset restores defaults and animations, so the sprites
 * must be assigned before it is called. applyDelta moves offset within -maxHealth..maxHealth and
 * does nothing while mode is 3. Because reset sets limit to maxHealth, positive deltas pass only
 * while offset is negative.
 */
public final class PlayerState {
   public static int health;
   public static int mode;
   public static int maxHealth;
   static int limit;
   static int offset;
   static int lastValue;
   static int counter;
   public static Sprite headSprite;
   public static Sprite bodySprite;
   public static Sprite tailSprite;
   public static Sprite footSprite;
   static boolean dirty;

   public static void reset() {
      health = 0;
      mode = 0;
      bodySprite.animFile = 10;
      bodySprite.setAnimation(0, 0, false);
      tailSprite.setAnimation(0, 0, false);
      footSprite.setAnimation(4, 0, false);
      dirty = false;
      limit = maxHealth;
      offset = 0;
      counter = 0;
      lastValue = 0;
   }

   public static void applyDelta(int delta) {
      if (GameBoard.isFirstLevel) {
         delta = Math.max(0, delta);
      }

      if (mode != 3) {
         // Example with maxHealth 100 and limit 100: offset -30 plus 50 gives 20, and any later
         // positive delta is dropped.
         if (delta > 0 && offset >= maxHealth - limit) {
            delta = 0;
         }

         if ((offset += delta) > maxHealth) {
            offset = maxHealth;
         } else if (offset < -maxHealth) {
            offset = -maxHealth;
         }

      }
   }
}
