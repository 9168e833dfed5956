/**
 * Counts ticks and sums their deltas, zeroing both on the seventh call, when tickCount exceeds
 * maxTicks.
 */
public final class FrameTimer {
   private static int tickCount = 0;
   private static int elapsed = 0;
   private static int maxTicks = 6;

   public static void tick(long delta) {
      ++tickCount;
      elapsed += delta;
      if (tickCount > maxTicks) {
         elapsed = 0;
         tickCount = 0;
      }

   }
}
