/*
 * Keeps ten positions around an owner unit where enemies wait, and decides which enemy stands in
 * each. slotX and slotY hold the positions, slots holds the occupant of each, and each enemy's
 * slot id links back to its entry. The add and move methods pick an empty, walkable position
 * through findFreeSlot and record it with placeAt, while update drags every position along with
 * the owner and passes it to its occupant. A separate counter with a cooldown limits how many
 * enemies tryAcquire lets through until reset sets a new limit. The static helpers test and
 * measure boxes laid out as minimum X, maximum X, minimum Y, maximum Y.
 */
package unnamed;

public class SlotGrid {
   /**
    * Anchor that update clamps every slot position around.
    */
   BattleUnit owner;
   private int cooldown;
   private int acquiredCount;
   private int maxCount;
   /**
    * Occupants indexed by slot id; an entry is cleared by removeObject, clearSlots, or when
    * placeAt moves its enemy to another slot.
    */
   private Enemy[] slots;
   /**
    * Slot positions start at zero and only reach their ranges on the first update call.
    */
   private int[] slotX;
   private int[] slotY;

   public SlotGrid() {
   }

    /**
     * Edges count as inside, so a point lying exactly on box[1] or box[3] still returns true.
     */
    public static boolean containsPoint(int[] box, int x, int y) {
        if (x < box[0]) {
           return false;
        } else if (x > box[1]) {
           return false;
        } else if (y < box[2]) {
           return false;
        } else if (y > box[3]) {
           return false;
        } else {
           return true;
        }
    }

    public static boolean overlapsY(int[] a, int[] b) {
        if (a[2] > b[3]) {
           return false;
        } else if (b[2] > a[3]) {
           return false;
        } else {
           return true;
        }
    }

    /**
     * Both axes use inclusive bounds, so boxes that only touch at an edge count as intersecting.
     */
    public static boolean intersects(int[] a, int[] b) {
        if (a[0] <= b[1] && b[0] <= a[1]) {
           return overlapsY(a, b);
        } else {
           return false;
        }
    }

    /**
     * Measures overlap on the first axis only, indices 0 and 1, and returns 0 when the ranges are
     * disjoint. When one range lies inside the other it returns how far the inner one must move to
     * clear the nearer edge: a = [2, 4] inside b = [0, 10] has 2 free on the left and 6 on the
     * right, so it returns 4 - 0 = 4. Partial overlap returns the shared length, as a = [0, 5] and
     * b = [3, 8] give 2.
     */
    public static int overlapDistance(int[] a, int[] b) {
        if (a[0] >= b[0] && a[1] <= b[1]) {
           return a[0] - b[0] <= b[1] - a[1] ? a[1] - b[0] : b[1] - a[0];
        } else if (b[0] >= a[0] && b[1] <= a[1]) {
           return b[0] - a[0] <= a[1] - b[1] ? b[1] - a[0] : a[1] - b[0];
        } else if (a[0] <= b[0] && a[1] >= b[0]) {
           return a[1] - b[0];
        } else {
           return a[0] <= b[1] && a[1] >= b[1] ? b[1] - a[0] : 0;
        }
    }

    /**
     * X limits are copied and both Y limits are scaled by the same fixed-point factor; dst and src
     * may be the same array, since each index is read before it is written.
     */
    protected static void toMapBounds(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = FixedMath.mul(src[2], 39321);
        dst[3] = FixedMath.mul(src[3], 39321);
    }

    /**
     * Combines a group bit (1 for slots 0 to 3, 2 for 4 and 5, 4 for 6 and 7, 16 for 8 and 9) with
     * a side bit: 32 for slots whose anchor in update lies at lower X than the owner, 64 for
     * higher X. Slot 5 gives 2 | 64 = 66; any id outside 0 to 9, including -1, gives 0.
     */
    private static int slotFlags(int slot) {
        int flags;
        switch(slot) {
        case 0:
        case 1:
        case 2:
        case 3:
            flags = 1;
            break;
        case 4:
        case 5:
            flags = 2;
            break;
        case 6:
        case 7:
            flags = 4;
            break;
        case 8:
        case 9:
            flags = 16;
            break;
        default:
            flags = 0;
        }

        switch(slot) {
        case 0:
        case 1:
        case 4:
        case 6:
        case 8:
            flags |= 32;
            break;
        case 2:
        case 3:
        case 5:
        case 7:
        case 9:
            flags |= 64;
        }

        return flags;
    }

   public SlotGrid(GameView view, BattleUnit owner) {
      cooldown = 0;
      slots = new Enemy[10];
      slotX = new int[10];
      slotY = new int[10];
      this.owner = owner;
   }

   public void clearSlots() {
      for(int i = 0; i < 10; ++i) {
         slots[i] = null;
      }

   }

   public void addObject(Sprite sprite) {
      if (sprite.isEnemy()) {
         addSlotted((Enemy) sprite);
      }

   }

   public void removeObject(Sprite sprite) {
      if (sprite.isEnemy()) {
         Enemy enemy = (Enemy) sprite;
         int slot;
         if ((slot = enemy.getSlotId()) != -1) {
            slots[slot] = null;
         }

      }
   }

   /**
    * Keeps value within radius of center: clampSlot(100, 150, 20) returns 120, and a value already
    * in range stays put, so a slot only moves once the owner drags it past its range.
    */
   private static int clampSlot(int center, int value, int radius) {
      if (value < center - radius) {
         return center - radius;
      } else {
         return value > center + radius ? center + radius : value;
      }
   }

   /**
    * Scans all ten slots once, starting at a random index and wrapping, and skips occupied or
    * unwalkable ones. The first usable slot is kept as a fallback; the first usable slot whose
    * flags share a bit with mask replaces it, after which nothing changes the result. Returns -1
    * only when no slot is both empty and walkable; with mask -1 every slot matches, so the first
    * usable slot is taken.
    */
   private int findFreeSlot(Enemy enemy, int mask, boolean preferNearest) {
      int found = 0;
      int bestOffscreen = 1;
      GameScreen screen;
      GameView view = (screen = GameScreen.getInstance()).getLevelState();
      int best = -1;
      int start = screen.randomInt(0, 9);

      for(int i = 0; i < 10; ++i) {
         int slot;
         if (slots[slot = (i + start) % 10] == null && view.isWalkableAt(this.slotX[slot], this.slotY[slot])) {
            byte offscreen;
            // A slot counts as on screen when its X lies within the view's section bounds, edges
            // included.
            if (slotX[slot] <= view.getSectionRight() && slotX[slot] >= view.getSectionLeft()) {
               offscreen = 0;
            } else {
               offscreen = 1;
            }

            if (best == -1) {
               bestOffscreen = offscreen;
               best = slot;
            }

            // the first slot matching the mask wins unless it would replace an on-screen choice with an off-screen one
            if ((bestOffscreen != 0 || offscreen == 0) && (slotFlags(slot) & mask) != 0 && found == 0) {
               best = slot;
               found = 1;
               bestOffscreen = offscreen;
            }
         }
      }

      return best;
   }

   public void addSlotted(Enemy enemy) {
      int slot;
      if ((slot = findFreeSlot(enemy, enemy.getSlotMask(), false)) != -1) {
         placeAt(enemy, slot);
      }

   }

   public void moveToFreeSlot(Enemy enemy) {
      int slot;
      if ((slot = findFreeSlot(enemy, -1, false)) != -1) {
         placeAt(enemy, slot);
      }

   }

   /**
    * When enemy.isRightOf(owner) holds, slots carrying side bit 32 also qualify, otherwise those
    * with 64; because the bits are OR-ed in, slots matching the enemy's own mask still qualify
    * too.
    */
   public void addOnOtherSide(Enemy enemy) {
      int mask = enemy.getSlotMask();
      if (enemy.isRightOf(owner)) {
         mask |= 32;
      } else {
         mask |= 64;
      }

      int slot;
      if ((slot = findFreeSlot(enemy, mask, false)) != -1) {
         placeAt(enemy, slot);
      }

   }

   /**
    * findFreeSlot only returns empty slots, so copying the target entry into the previous slot
    * empties the slot the enemy leaves.
    */
   private void placeAt(Enemy enemy, int slot) {
      int previous;
      if ((previous = enemy.getSlotId()) != -1) {
         slots[previous] = slots[slot];
      }

      slots[slot] = enemy;
      enemy.setSlot(slot, slotX[slot], slotY[slot]);
   }

   /**
    * Subtracts elapsed from the acquisition cooldown, clamps each slot into a square of its own
    * radius around an anchor offset from the owner, then passes each occupied slot's position to
    * its enemy. Slots 8 and 9 use radius 0, so they sit exactly on their anchors.
    */
   public void update(int elapsed) {
      cooldown -= elapsed;
      int ownerX = owner.getPosX();
      int ownerZ = owner.getPosZ();
      // keep every slot within its range around the owner
      slotX[0] = clampSlot(ownerX - 3932160, slotX[0], 655360);
      slotY[0] = clampSlot(ownerZ - 2621440, slotY[0], 655360);
      slotX[1] = clampSlot(ownerX - 3932160, slotX[1], 655360);
      slotY[1] = clampSlot(ownerZ + 2621440, slotY[1], 655360);
      slotX[2] = clampSlot(ownerX + 3932160, slotX[2], 655360);
      slotY[2] = clampSlot(ownerZ - 2621440, slotY[2], 655360);
      slotX[3] = clampSlot(ownerX + 3932160, slotX[3], 655360);
      slotY[3] = clampSlot(ownerZ + 2621440, slotY[3], 655360);
      slotX[4] = clampSlot(ownerX - 5242880, slotX[4], 1310720);
      slotY[4] = clampSlot(ownerZ - 1966080, slotY[4], 1310720);
      slotX[5] = clampSlot(ownerX + 5242880, slotX[5], 1310720);
      slotY[5] = clampSlot(ownerZ + 1966080, slotY[5], 1310720);
      slotX[6] = clampSlot(ownerX - 5898240, slotX[6], 1310720);
      slotY[6] = clampSlot(ownerZ, slotY[6], 1310720);
      slotX[7] = clampSlot(ownerX + 5898240, slotX[7], 1310720);
      slotY[7] = clampSlot(ownerZ, slotY[7], 1310720);
      slotX[8] = clampSlot(ownerX - 2621440, slotX[8], 0);
      slotY[8] = clampSlot(ownerZ - 393216, slotY[8], 0);
      slotX[9] = clampSlot(ownerX + 2621440, slotX[9], 0);
      slotY[9] = clampSlot(ownerZ - 393216, slotY[9], 0);

      for(int index = 0; index < 10; ++index) {
         Enemy enemy;
         if ((enemy = slots[index]) != null) {
            enemy.setSlot(index, slotX[index], slotY[index]);
         }
      }

   }

   /**
    * Succeeds at once if the enemy already holds slot 8 or 9. Otherwise the second flag check is
    * needed because findFreeSlot falls back to any free slot when none carries bit 16.
    */
   public boolean placeIfFits(Enemy enemy) {
      if ((slotFlags(enemy.getSlotId()) & 16) != 0) {
         return true;
      } else {
         int slot;
         if ((slot = this.findFreeSlot(enemy, 16, false)) != -1 && (slotFlags(slot) & 16) != 0) {
            this.placeAt(enemy, slot);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Allows one acquisition per cooldown of 150, counted down by update, while fewer than maxCount
    * are held; both counts start at 0, so it refuses until reset sets a positive limit.
    */
   public boolean tryAcquire(Enemy enemy) {
      if (cooldown <= 0 && acquiredCount < maxCount) {
         cooldown = 150;
         ++acquiredCount;
         enemy.addFlags(65536);
         return true;
      } else {
         return false;
      }
   }

   public void release() {
      --acquiredCount;
   }

   public void reset(int count) {
      acquiredCount = 0;
      maxCount = count;
   }

   /**
    * Re-places occupants of slots 0 to 3, 8 and 9 (flags sharing a bit with 17) through
    * addSlotted, so each may move to an empty slot fitting its own mask, which frees the slot it
    * left.
    */
   public void refresh() {
      for(int index = 0; index < 10; ++index) {
         if ((slotFlags(index) & 17) != 0 && this.slots[index] != null) {
            this.addSlotted(this.slots[index]);
         }
      }

   }

   public void killAll() {
      for(int index = 0; index < 10; ++index) {
         if (slots[index] != null) {
            slots[index].kill();
         }
      }

   }
}
