/**
 * Steps a cursor kept as an int[][]: row 0 holds the state fields and row 1 a table indexed by
 * state[8]. advance sets the start bounds by direction through resetState, then derives the offset
 * and current table entry in updateIndices, and isFinished tests the end condition.
 */
public final class CursorState {
   public static int[][] advance(int[][] cursor, int direction) {
      int[] state = cursor[0];
      resetState(cursor, direction);
      state[4] = state[5];
      state[3] = direction;
      // This runs after state[3] is set, because updateIndices uses its sign to choose state[5] or
      // state[6] as the base.
      updateIndices(cursor);
      return cursor;
   }

   public static boolean isFinished(int[][] cursor) {
      int[] state = cursor[0];
      return state[1] == 0 && state[8] == (state[3] > 0 ? state[7] - 1 : 0) && state[4] == state[6];
   }

   static void resetState(int[][] cursor, int direction) {
      int[] state = cursor[0];
      if (direction == 1) {
         state[8] = 0;
         state[5] = 0;
         state[6] = cursor[1][0];
      } else {
         state[8] = state[7] - 1;
         state[5] = state[11];
         state[6] = state[11] - cursor[1][state[7] - 1];
      }

   }

   static void updateIndices(int[][] cursor) {
      int[] state = cursor[0];
      state[9] = state[3] > 0 ? state[4] - state[5] : state[4] - state[6];
      state[10] = cursor[1][state[8]];
   }
}
