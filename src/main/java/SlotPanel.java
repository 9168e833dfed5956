/**
 * Keeps a two-entry item panel and a cursor that walks across board slots. Item changes go through
 * addItem and removeItem, and refreshImages maps items to GameBoard sprites. update takes slot
 * numbers from the tasks queue, and moveTo converts each into a walk of single-slot steps appended
 * to waypoints, with -1 and -2 entries as markers. pendingSlot is where the last queued walk ends,
 * and the next walk starts there.
 */
public final class SlotPanel {
   static int[] slotTypes;
   public static int[] slotItems;
   public static Sprite2[] slotImages;
   public static int originX;
   public static int originY;
   static int direction;
   static int lastSlot;
   static int travelled;
   static int pendingSlot;
   static int savedSlot;
   static int[] waypoints;
   static int[] tasks;
   static int anchorSlot;
   static boolean needsRedraw;
   static Sprite cursorSprite;
   static int hudWidth;

   /**
    * Puts the cursor at slot 19, 6 pixels below its position, empties both queues and both items,
    * and zeroes the first 20 task entries.
    */
   public static void resetSlots() {
      originX = GameBoard.slotPositions[19][0];
      originY = GameBoard.slotPositions[19][1];
      cursorSprite.posX = originX;
      cursorSprite.posY = originY + 6;
      cursorSprite.setAnimation(3, 0, true);
      direction = travelled = 0;
      lastSlot = pendingSlot = 19;
      IntQueue.clear(waypoints);
      IntQueue.clear(tasks);
      anchorSlot = pendingSlot;
      needsRedraw = true;

      for (int i = 0; i < 20; i++) {
         tasks[i] = 0;
      }

      slotItems[0] = 0;
      slotItems[1] = 0;
      refreshImages();
   }

   /**
    * Uses the first entry holding item 0 and fails when both are taken.
    */
   public static boolean addItem(int item, int value) {
      int slot = findSlot(0);
      if (slot != -1) {
         slotItems[slot] = item;
         slotTypes[slot] = 0;
         refreshImages();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Empties matching entries and marks their type -1. It returns the last index cleared, or -1;
    * removing item 1 also calls addScore for that entry's index.
    */
   public static int removeItem(int item, boolean removeAll) {
      int removed = -1;

      for(int i = 0; i < 2; ++i) {
         if (slotItems[i] == item) {
            slotItems[i] = 0;
            slotTypes[i] = -1;
            refreshImages();
            if (item == 1) {
               GameBoard.addScore(18 + i, 0, -1, 10);
            }

            removed = i;
            if (!removeAll) {
               break;
            }
         }
      }

      return removed;
   }

   public static int findSlot(int item) {
      int found = -1;

      for(int i = 0; i < 2; ++i) {
         if (slotItems[i] == item) {
            found = i;
            break;
         }
      }

      return found;
   }

   public static void refreshImages() {
      for(int i = 0; i < 2; ++i) {
         Sprite2 image = null;
         // Items 1 to 5 map to GameBoard sprites; 0 and any other value leave the image null.
         switch(slotItems[i]) {
         case 0:
         default:
            break;
         case 1:
            image = GameBoard.pauseSprite;
            break;
         case 2:
            image = GameBoard.soundSprite;
            break;
         case 3:
            image = GameBoard.musicSprite;
            break;
         case 4:
            image = GameBoard.vibrationSprite;
            break;
         case 5:
            image = GameBoard.iconSprite;
         }

         slotImages[i] = image;
      }

   }

   static void update(boolean process) {
      int[] queue = tasks;
      // With tasks[1] zero and no redraw pending, the cursor target becomes slot 7 when its row
      // type is 0, or otherwise a free slot found in its own row, queued followed by -2.
      if (queue[1] == 0) {
         if (!needsRedraw) {
            pendingSlot = GameBoard.getRowType(pendingSlot) == 0 ? 7 : GameBoard.findFreeSlot(pendingSlot, GameBoard.getRowType(pendingSlot));
            IntQueue.offer(waypoints, pendingSlot);
            IntQueue.offer(waypoints, -2);
         }

      } else if (!GameBoard.isFirstLevel || LevelData.tutorialSteps[LevelState.stepIndex][6] != 3 || LevelState.actionMask == 0) {
         if (process) {
            // Kind 65536 walks to the task slot and anchors 4. Kinds 4 and 65537 to 65539 walk to
            // slot 9 and anchor the task slot. Any other kind only undims the slot's monster.
            switch(GameBoard.getSlotKind(IntQueue.peek(tasks))) {
            case 65536:
               moveTo(IntQueue.poll(tasks));
               anchorSlot = 4;
               break;
            case 4:
            case 65537:
            case 65538:
            case 65539:
               moveTo(9);
               anchorSlot = IntQueue.poll(tasks);
               break;
            default:
               Monster monster;
               if ((monster = GameBoard.getSlotItem(IntQueue.poll(tasks))) != null) {
                  monster.dimmed = false;
               }
            }
         }

         // This is cleared even when process is false.
         needsRedraw = false;
      }
   }

   /**
    * Slots in adjacent rows differ by 10, and a walk changes row only through a free slot. From
    * row 0 to row 2, it goes along row 0, down into row 1, along it, into row 2 and on to the
    * target. Within one row, the walk is a single range.
    */
   static void moveTo(int target) {
      int from = pendingSlot;
      int fromRow = GameBoard.getRowType(from);
      int toRow = GameBoard.getRowType(target);
      if (fromRow == toRow) {
         shiftRange(from, target);
      } else {
         int slot;
         if (fromRow == 0) {
            shiftRange(from, (slot = GameBoard.findFreeSlot(from + 10, 1)) - 10);
            IntQueue.offer(waypoints, slot);
            if (toRow == 2) {
               int nextSlot;
               shiftRange(slot, (nextSlot = GameBoard.findFreeSlot(slot + 10, 2)) - 10);
               IntQueue.offer(waypoints, nextSlot);
               shiftRange(nextSlot, target);
            } else {
               shiftRange(slot, target);
            }
         } else if (fromRow == 2) {
            slot = GameBoard.findFreeSlot(from, 2);
            shiftRange(from, slot);
            from = slot - 10;
            IntQueue.offer(waypoints, from);
            if (toRow == 0) {
               slot = GameBoard.findFreeSlot(from, 1);
               shiftRange(from, slot);
               from = GameBoard.findFreeSlot(slot - 10, 0);
               IntQueue.offer(waypoints, from);
               shiftRange(from, target);
            } else {
               shiftRange(from, target);
            }
         } else if (fromRow == 1) {
            if (toRow == 0) {
               slot = GameBoard.findFreeSlot(from, 1);
               shiftRange(from, slot);
               from = slot - 10;
               IntQueue.offer(waypoints, from);
               shiftRange(from, target);
            } else {
               shiftRange(from, (slot = GameBoard.findFreeSlot(from + 10, 2)) - 10);
               IntQueue.offer(waypoints, slot);
               shiftRange(slot, target);
            }
         }
      }

      IntQueue.offer(waypoints, -1);
      pendingSlot = target;
   }

   /**
    * Emits every slot after from up to and including to: 3 to 6 gives 4, 5, 6, and 6 to 3 gives 5,
    * 4, 3. Equal ends emit nothing.
    */
   private static void shiftRange(int from, int to) {
      if (from != to) {
         if (from < to) {
            ++from;

            while(from <= to) {
               IntQueue.offer(waypoints, from++);
            }
         } else {
            while(--from >= to) {
               IntQueue.offer(waypoints, from);
            }
         }

      }
   }

   /**
    * When the last slot is 19 and a redraw is pending, slot 29 is queued, followed by the -2
    * marker.
    */
   public static void checkReset() {
      if (lastSlot == 19 && needsRedraw) {
         IntQueue.offer(waypoints, 29);
         IntQueue.offer(waypoints, -2);
      }

   }
}
