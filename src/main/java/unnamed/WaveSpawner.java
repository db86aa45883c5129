/*
 * Runs a spawner sprite that holds up to eight queued sprites, releases them one at a time, and
 * follows up to eight released ones until they are done. enqueueSpawn fills the queue, and
 * updateState steps through states 0 to 5: waiting for a queued sprite, an entry step whose form
 * depends on type (a scrolling animation for 62, a free-area check for 63, a timed shot for 65),
 * an opening animation, a spawning phase that releases the queue head on a timer and drops
 * finished sprites, a closing animation, and a wait before returning to 0. spawnObject places each
 * sprite on a path or at the spawner, and paint draws the followed sprites itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WaveSpawner extends Sprite {
   /**
    * Created only for type 62; drawn at X position scroll while scrolling is true.
    */
   private SequencePlayer scrollAnim = null;
   /**
    * World X of the scrolling animation; it moves toward posX in state 1 and away from it in state
    * 5.
    */
   private int scroll;
   private boolean scrolling = false;
   /**
    * -1 means sprites start at the spawner's own position; otherwise the path used both to place
    * sprites and to decide when a followed sprite is finished.
    */
   private int spawnPathId = -1;
   /**
    * Read only by getLocation and by the messages built when a list is full.
    */
   private int location = -1;
   /**
    * Followed sprites in no particular order; a removal moves the last entry into the hole.
    */
   private Sprite[] spawned = new Sprite[8];
   /**
    * First-in, first-out queue with its head at index 0; spawnObject shifts the rest down after
    * each release.
    */
   private Sprite[] queued = new Sprite[8];
   private int spawnedCount = 0;
   private int queuedCount = 0;
   /**
    * Counts down by elapsed: the entry delay for type 65 and the interval between releases in
    * state 3.
    */
   private int timer;
   /**
    * Static scratch array that receives the path start point in createObject.
    */
   private static int[] lookupBuffer = new int[2];
   /**
    * Z offsets around the spawner that type 64 tries when placing a sprite.
    */
   private static final int[] spawnOffsets;
   private int spawnIndex = 0;
   /**
    * Lets type 65 fire its shot and wait 2500 only on its first activation after init; later
    * activations set the timer to 0 and pass state 1 on the next update.
    */
   private boolean firstFrame;

   static {
      int[] offsets = new int[5];
      offsets[0] = -2949120;
      offsets[1] = -983040;
      offsets[2] = 0;
      offsets[3] = 983040;
      offsets[4] = 2949120;
      spawnOffsets = offsets;
   }

   /**
    * Resets both lists and the timer so a spawner re-initialised with another type starts empty,
    * then begins in state 0 playing mapping slot 1.
    */
   public final void init(int typeIndex, int variant) {
      super.init(typeIndex, variant);
      switch (typeIndex) {
         case 62:
            loadBox(601);
            scrollAnim = new SequencePlayer();
            scrollAnim.setSequence(601, 20);
            scrolling = false;
            scroll = 0;
            clearFlags(2);
            clearFlags(4);
            break;
         case 63:
            loadBox(529);
            break;
         case 65:
            clearFlags(2);
      }

      spawnedCount = 0;
      queuedCount = 0;
      timer = 0;
      spawnPathId = -1;
      location = -1;
      spawnIndex = 0;
      firstFrame = true;
      playAnim(lookupSequence((short)1));
      setState(0);
   }

   /**
    * Maps this type and a slot through the data store, with 391 as the last argument. Slot 1 plays
    * in states 0 and 5, slot 2 on entering state 2, slot 3 in state 3, slot 4 in state 4, and slot
    * 0 gives the image paint draws.
    */
   private int lookupSequence(short slot) {
      GameDataStore table = GameScreen.getInstance().getDataStore();
      return table.lookupMapping((short)getType(), slot, (short) 391);
   }

   public final boolean isWaveSpawner() {
      return true;
   }

   public final boolean isType64() {
      if (getType() == 64) {
         return true;
      }
      return false;
   }

   public final void setSpawnParam1(int loc) {
      location = loc;
   }

   public final int getLocation() {
      return location;
   }

   public final void setSpawnParam2(int point) {
      spawnPathId = point;
   }

   /**
    * For type 64 on a landscape canvas, an X within 5242880 of the section is pushed out beyond it
    * on the side nearer to the section midpoint: with a section from 0 to 1000, X = 300 becomes
    * -5242880 and X = 700 becomes 1000 + 5242880. An X outside that band is kept.
    */
   public final void setPos(int newX, int newY, int newZ) {
      int x = newX;
      GameView view = GameView.getInstance();
      boolean landscape;
      if (view.canvas.getWidth() >= view.canvas.getHeight()) {
         landscape = true;
      } else {
         landscape = false;
      }

      clamp: {
         if (landscape && getType() == 64) {
            int left = view.getSectionLeft();
            int right = view.getSectionRight();
            if (x >= left - 5242880 && x <= right + 5242880) {
               if (x < right + left >> 1) {
                  x = left - 5242880;
                  break clamp;
               }

               x = right + 5242880;
            }
         }
      }

      super.setPos(x, newY, newZ);
   }

   public final void updateState(GameView view, int elapsed) {
      super.updateState(view, elapsed);
      // The scroll animation advances in every state except 17.
      if (scrollAnim != null && getState() != 17) {
         scrollAnim.advance(elapsed);
      }

      int state = getState();
      int type = getType();
      switch (state) {
         case 0:
            // Nothing starts while the view reports slow motion or an exit walk, or while the
            // queue is empty.
            if (!view.isSlowMotionOrExitWalk() && queuedCount > 0) {
               if (type == 63) {
                  getBounds(scratchA);
                  // while the spawn area is occupied the spawner stays in this state
                  if (view.getCurrentLevel() != 0 || location != 6) {
                     if (view.collectTargets(scratchA, 10, false, true) != 0) {
                        break;
                     }
                  }

                  // Type 63 releases its queue head here without following it, before the opening
                  // animation starts.
                  spawnObject(queued[0], false);
               } else if (type == 62) {
                  setAnimSpeed(Sprite.toSpeed(50));
                  int sequence = 601;
                  if (!isFacingLeft()) {
                     sequence = 16985;
                  }

                  scrollAnim.setSequence(sequence, 20);
                  scrolling = true;
                  int[] bounds = scratchA;
                  getBounds(bounds);
                  // The start point lies beyond the far section edge by the frame's extent on that
                  // side of posX, so the animation moves in from off the section toward posX.
                  if (isFacingLeft()) {
                     scroll = view.getMap().getSectionRight(view.getCurrentLevel()) + (posX - bounds[0]);
                  } else {
                     scroll = view.getMap().getSectionLeft(view.getCurrentLevel()) - (bounds[1] - posX);
                  }
               } else if (type == 65) {
                  if (firstFrame) {
                     firstFrame = false;
                     timer = 2500;
                     Sentry.spawnShot(view, 45, posX, posZ);
                  } else {
                     timer = 0;
                  }
               }

               setState(1);
            }
            break;
         // Types other than 62 go straight to the opening animation, except that type 65 first
         // waits for its timer to run out.
         case 1:
            if (type != 62) {
               if (type == 65) {
                  timer -= elapsed;
                  if (timer > 0) {
                     break;
                  }
               }

               addFlags(2);
               playAnimOnce(lookupSequence((short)2));
               setState(2);
               return;
            }

            byte reached = 0;

            // Type 62 moves scroll toward posX by FixedMath.mul(6553600, elapsed << 6) each update
            // and snaps to posX once it reaches or passes it.
            if (isFacingLeft()) {
               scroll -= FixedMath.mul(6553600, elapsed << 6);
               if (scroll <= posX) {
                  scroll = posX;
                  reached = 1;
               }
            } else {
               scroll += FixedMath.mul(6553600, elapsed << 6);
               if (scroll >= posX) {
                  scroll = posX;
                  reached = 1;
               }
            }

            if (reached == 0) {
               break;
            }

            // If the view is in slow motion on arrival, the opening and spawning states are
            // skipped and the spawner goes straight to state 5.
            if (view.isSlowMotionOrExitWalk()) {
               setState(5);
               return;
            }

            addFlags(2);
            playAnimOnce(lookupSequence((short)2));
            setState(2);
            return;
         case 2:
            if (!isAnimPlaying()) {
               // The timer is zeroed so the first release in state 3 happens on the next update if
               // the queue is not empty.
               timer = 0;
               playAnim(lookupSequence((short)3));
               setState(3);
               return;
            }
            break;
         case 3:
            timer -= elapsed;
            // Releases the queue head and follows it, then restarts the interval from
            // defaultTimer.
            if (!view.isSlowMotionOrExitWalk() && timer <= 0 && queuedCount > 0) {
               spawnObject(queued[0], true);
               timer = this.defaultTimer();
            }

            int index;
            // With a path, types other than 66 and 67 finish a sprite once it reaches the path
            // end. Types 66 and 67 call enterFromSpawner on a sprite in state 15 every update and
            // finish it once its state is none of 15, 13 or 368. A finished sprite gets flag 2,
            // and index is stepped back so the entry moved into its place is checked as well.
            if (spawnPathId >= 0) {
               for(index = 0; index < spawnedCount; ++index) {
                  Sprite sprite = spawned[index];
                  int remove = 0;
                  if (this.getType() != 67 && this.getType() != 66) {
                     if (sprite.isAtPathEnd()) {
                        remove = 1;
                     }
                  } else if (sprite.getState() == 15) {
                     sprite.enterFromSpawner(this.getType());
                  } else if (sprite.getState() != 13 && sprite.getState() != 368) {
                     remove = 1;
                  }

                  if (remove != 0) {
                     if (sprite.getState() == 15) {
                        sprite.enterFromSpawner(this.getType());
                     }

                     sprite.addFlags(2);
                     spawned[index] = spawned[--spawnedCount];
                     --index;
                  }
               }
            } else if (type != 62 && type != 65) {
               // Without a path, these types stop following a sprite once its box is in the view
               // along X.
               for(index = 0; index < spawnedCount; ++index) {
                  if (spawned[index].isBoxInViewX(view)) {
                     spawned[index] = spawned[--spawnedCount];
                     --index;
                  }
               }
            } else {
               for(index = 0; index < spawnedCount; ++index) {
                  // Types 62 and 65 stop following a sprite when its Y reaches 0 or its state is
                  // 5.
                  if (spawned[index].getPosY() == 0 || spawned[index].getState() == 5) {
                     spawned[index] = spawned[--spawnedCount];
                     --index;
                  }
               }
            }

            // Moves on to closing when both lists are empty, or in slow motion once no sprites are
            // followed even if some remain queued.
            if (!view.isSlowMotionOrExitWalk() || spawnedCount != 0) {
               if (spawnedCount != 0 || queuedCount != 0) {
                  break;
               }
            }

            playAnimOnce(lookupSequence((short)4));
            setState(4);
            return;
         case 4:
            if (!isAnimPlaying()) {
               // Types 62 and 65 start a 1000 flash timer as they leave the closing animation.
               if (type == 62 || type == 65) {
                  setFlashTimer(1000);
               }

               playAnim(lookupSequence((short)1));
               setState(5);
               return;
            }
            break;
         case 5:
            // Type 62 keeps scrolling the same way until it is past the opposite section edge by
            // the frame's extent on that side, clears flag 2 while out of view, and only returns
            // to state 0 once both conditions hold.
            if (type == 62) {
               if (!isInView(view)) {
                  clearFlags(2);
               }

               int step = elapsed << 6;
               int[] bounds = scratchA;
               getBounds(bounds);
               boolean done;
               if (isFacingLeft()) {
                  int leftEdge = view.getMap().getSectionLeft(view.getCurrentLevel());
                  scroll -= FixedMath.mul(6553600, step);
                  if (scroll < leftEdge - (bounds[1] - posX)) {
                     done = true;
                     scrolling = false;
                  } else {
                     done = false;
                  }

                  if (!done) {
                     break;
                  }
               } else {
                  int rightEdge = view.getMap().getSectionRight(view.getCurrentLevel());
                  scroll += FixedMath.mul(6553600, step);
                  if (scroll > rightEdge + (posX - bounds[0])) {
                     done = true;
                     scrolling = false;
                  } else {
                     done = false;
                  }

                  if (!done) {
                     break;
                  }
               }

               if (isInView(view)) {
                  break;
               }
            } else if (type == 65) {
               // Type 65 waits until it leaves the view; other types return to state 0 at once.
               if (isInView(view)) {
                  break;
               }

               clearFlags(2);
            }

            setState(0);
      }

   }

   public final void paint(Graphics g, int x, int y) {
      if (getType() == 62) {
         if (scrolling) {
            GameView view = GameScreen.getInstance().getLevelState();
            int scrollX = view.getMap().getWorldX();
            int scrollY = view.getMap().getWorldY();
            // The scrolling animation uses scroll for X and the spawner's own Z, with Y fixed at
            // 0.
            int screenX = view.toScreenX(scroll, scrollX);
            int screenY = view.toScreenY(0, posZ, scrollY);
            scrollAnim.paint(g, screenX, screenY);
         }
      }

      int image;
      // Types other than 66 and 67 draw nothing in states 0 and 5, since 391 is never drawn; types
      // 66 and 67 always use mapping slot 0.
      if (this.getType() != 67 && this.getType() != 66) {
         if (this.getState() == 0 || this.getState() == 5) {
            image = 391;
         } else {
            image = this.lookupSequence((short)0);
         }
      } else {
         image = this.lookupSequence((short)0);
      }

      if (image != 391) {
         Renderer.drawFrame(g, image, 0, x, y);
      }

      // Types 55 to 61 also draw their queued sprites, before the followed ones.
      if (this.isSpecialType()) {
         this.renderAll(g, x, y, this.queued, this.queuedCount);
      }

      this.renderAll(g, x, y, this.spawned, this.spawnedCount);
      super.paint(g, x, y);
   }

   /**
    * Draws each sprite at its own screen position, clipped to this spawner's frame box unless the
    * type is 66 or 67 and the sprite is not in state 13 with variant 1. The clip is saved in
    * scratchB and restored after each sprite, and clipRect only narrows the clip already set. Flag
    * 2 is set while the sprite draws, then left set only when the sprite's Z is greater than the
    * spawner's.
    */
   private void renderAll(Graphics g, int x, int y, Sprite[] sprites, int count) {
      for(int index = 0; index < count; ++index) {
         Sprite sprite;
         if ((sprite = sprites[index]) != null && !sprite.isRemoved()) {
            int[] bounds = null;
            int[] savedClip = null;
            if (this.getType() != 67 && this.getType() != 66 || sprite.getState() == 13 && sprite.getVariant() == 1) {
               bounds = scratchA;
            }

            if (bounds != null && this.getAnim().copyFrameBox(bounds, 0)) {
               savedClip = scratchB;
               savedClip[0] = g.getClipX();
               savedClip[1] = g.getClipY();
               savedClip[2] = g.getClipWidth();
               savedClip[3] = g.getClipHeight();
               g.clipRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
            }

            GameView view = GameScreen.getInstance().getLevelState();
            int screenX = view.toScreenX(sprite.getPosX(), view.getScrollX());
            int screenY = view.toScreenY(sprite.getPosY(), sprite.getPosZ(), view.getScrollY());
            sprite.addFlags(2);
            sprite.drawShadow(g, screenX, screenY);
            sprite.paint(g, screenX, screenY);
            sprite.clearFlags(2);
            if (savedClip != null) {
               g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
            }

            if (sprite.getPosZ() > this.getPosZ()) {
               sprite.addFlags(2);
            }
         }
      }

   }

   /**
    * Refuses once eight sprites are queued. Otherwise adds flags, clears bits 2, 32 and 64, and
    * puts the sprite in state 11. A first sprite queued during state 3 restarts the timer, so it
    * waits a full interval before release.
    */
   public final boolean enqueueSpawn(GameView view, Sprite sprite, int flags) {
      if (queuedCount < 8) {
         sprite.addFlags(flags);
         sprite.clearFlags(98);
         sprite.setState(11);
         queued[queuedCount++] = sprite;
         if (getState() == 3 && queuedCount == 1) {
            timer = this.defaultTimer();
         }

         return true;
      } else {
         (new StringBuffer("too many queued spawned objects at location: ")).append(this.location).toString();
         return false;
      }
   }

   /**
    * Always removes queued[0] from the queue, whatever sprite is passed, so callers pass the head
    * and need at least one queued sprite.
    */
   private void spawnObject(Sprite sprite, boolean track) {
      int type = getType();
      if (spawnPathId != -1) {
         sprite.startPath(spawnPathId);
         // Enemies from types 66 and 67 also restart animation 332 from frame 0 and lose flag 4.
         if ((getType() == 67 || getType() == 66) && sprite.isEnemy()) {
            sprite.playAnimOnce(332);
            sprite.setAnimFrame(0);
            sprite.clearFlags(4);
         }
      } else {
         sprite.copyPos(this);
         if (type == 64) {
            GameView view = GameView.getInstance();
            int[] bounds = Sprite.scratchA;
            // Each release picks an offset index through pickRandomIndex, which is also given the
            // previous index.
            spawnIndex = this.pickRandomIndex(0, spawnOffsets.length - 1, spawnIndex);
            sprite.setPosZ(getPosZ() + spawnOffsets[spawnIndex]);
            sprite.getBounds(bounds);
            int attempts = spawnOffsets.length;

            // try the following offsets in turn until the area is free
            while(attempts >= 0 && !view.isAreaFree(bounds, sprite.getCollideMask())) {
               --attempts;
               ++spawnIndex;
               if (spawnIndex >= spawnOffsets.length) {
                  spawnIndex = 0;
               }

               sprite.setPosZ(getPosZ() + spawnOffsets[spawnIndex]);
               sprite.getBounds(bounds);
            }
         }

         sprite.enterFromSpawner(type);
         sprite.addFlags(2);
      }

      // A sprite released while eight are already followed is placed but not followed.
      if (track) {
         if (spawnedCount < 8) {
            spawned[spawnedCount++] = sprite;
         } else {
            (new StringBuffer("too many objects already in spawn location: ")).append(this.location).toString();
         }
      }

      // Type 63 puts the sprite at the spawner's X with Y 0 and Z moved by a scaled height taken
      // from the frame box of image 532.
      if (type == 63) {
         int[] imageBounds;
         Renderer.getFrameBox(imageBounds = Sprite.scratchA, 532, 0, 0);
         int height = imageBounds[1] << 16;
         sprite.setPos(posX, 0, posZ + FixedMath.mul(height, 109226));
      }


      for(int index = 1; index < queuedCount; ++index) {
         queued[index - 1] = queued[index];
      }

      --queuedCount;
   }

   /**
    * Starts a new object at the first point of the spawn path with Y 0, or at the spawner's
    * position if it has no path, using the spawner's variant.
    */
   public final Sprite createObject(GameView view, int kind) {
      int x;
      int y;
      int z;
      if (spawnPathId != -1) {
         int[] position = lookupBuffer;
         view.getPathPoint(position, spawnPathId, 0);
         x = position[0];
         y = 0;
         z = position[1];
      } else {
         x = getPosX();
         y = getPosY();
         z = getPosZ();
      }

      Sprite created = view.createObject(x, y, z, getVariant(), kind, false);
      return created;
   }

   /**
    * Types 55 to 61, 54 and 62 to 65 wait 1000 between releases; any other type returns 0, so
    * state 3 releases on every update while sprites are queued.
    */
   private int defaultTimer() {
      if (this.isSpecialType()) {
         return 1000;
      } else {
         switch (this.getType()) {
            case 54:
               return 1000;
            case 62:
               return 1000;
            case 63:
               return 1000;
            case 64:
               return 1000;
            case 65:
               return 1000;
            default:
               return 0;
         }
      }
   }

   public final boolean isNotIdle() {
      if (getState() != 0) {
         return true;
      }

      return false;
   }

   /**
    * Empties both lists without changing the sprites in them and returns to state 0.
    */
   public final void reset() {
      spawnedCount = 0;
      queuedCount = 0;
      playAnimOnce(lookupSequence((short)1));
      setState(0);
   }

   private boolean isSpecialType() {
      int type = getType();
      if (type != 55 && type != 56 && type != 57 && type != 58 && type != 59 && type != 60 && type != 61) {
         return false;
      }

      return true;
   }

   public final boolean isIdleType63() {
      if (getType() == 63 && getState() == 0) {
         return true;
      }

      return false;
   }
}
