/*
 * Runs a thrown or carried object as a numeric state machine. launch, launchAttack, knockBack and
 * startDrop put it into a flight state. updateState then applies gravity, bounces and landing
 * rules, and moves it on to idle (0), a fuse (407/408), homing toward the player (410/411) or a
 * break animation before removal (9). onContact deals hits during flight and lets a type-0 sprite
 * pick up carryable objects while they rest. Most per-object data comes from SpriteFlags, keyed by
 * kind, objectIndex or type. init must run first because it derives both keys.
 */
package unnamed;

public final class Combatant extends Sprite {
   /**
    * Derived from objectIndex in init and setType. It keys most SpriteFlags lookups and is the hit
    * type passed to canBeHit and takeHit.
    */
   private short kind;
   /**
    * Looked up from the type. It selects the base, break and flight animations.
    */
   private short objectIndex;
   /**
    * launch and launchAttack set this to 2. Each ground contact in a falling state spends one, so
    * the object bounces twice before the landing rules apply.
    */
   private byte bouncesLeft;
   /**
    * Starts at getUseCount(kind). consumeUse and limitToLastUse lower it, and launch treats 0 as
    * used up.
    */
   private byte usesLeft;
   /**
    * Per-update step used by state 404. launchAttack sets it to the launch speed reversed and
    * doubled.
    */
   private int moveX;
   private int moveZ;
   /**
    * Depth at the start of a 404 flight. The depth reversal is measured against it.
    */
   private int startZ;
   /**
    * Vertical acceleration used while falling. setGravity overrides it and init restores it.
    */
   private int gravity = -65536000;
   /**
    * Countdown lowered by deltaTime on every update in every state. It may go negative, and the
    * states compare it with 0.
    */
   private short timer;
   /**
    * Score granted by collect. collect then zeroes it, so a second collect adds nothing.
    */
   private short scoreValue;

   @Override
   public final void init(int typeIndex, int variant) {
      // The variant argument is not forwarded; -1 is passed instead.
      super.init(typeIndex, -1);
      this.objectIndex = (short)SpriteFlags.getObjectIndex(typeIndex);
      int animIndex = SpriteFlags.getBaseAnim(this.objectIndex);
      this.playAnim(animIndex);
      this.loadBox(animIndex);
      this.kind = (short)SpriteFlags.getItemKind(this.objectIndex);
      this.usesLeft = (byte)SpriteFlags.getUseCount(this.kind);
      // The first matching test wins, so a kind that is both solid and carryable gets the solid
      // collision.
      if (SpriteFlags.isSolid(this.kind)) {
         this.setCollision(8 << 6, 2);
      } else if (SpriteFlags.isCarryable(this.kind)) {
         this.setCollision(4 << 6, 2);
      } else {
         this.setCollision(16, 2);
      }

      // Types not listed here are worth 0 points.
      switch (typeIndex) {
         case 19:
            this.scoreValue = 30;
            break;
         case 20:
            this.scoreValue = 30;
            break;
         case 30:
            this.scoreValue = 20;
            break;
         case 32:
            this.scoreValue = 30;
            break;
         case 51:
            this.scoreValue = 50;
            break;
         default:
            this.scoreValue = 0;
      }

      // Resetting bounces, flags and gravity makes a reused object start clean, undoing any
      // earlier setGravity.
      this.bouncesLeft = 0;
      this.clearFlags(32 | 64);
      this.gravity = -65536000;
   }

   @Override
   public final void setType(int newType) {
      super.setType(newType);
      this.objectIndex = (short)SpriteFlags.getObjectIndex(newType);
      this.kind = (short)SpriteFlags.getItemKind(this.objectIndex);
   }

   public final int getKind() {
      return this.kind;
   }

   @Override
   public final void updateState(GameView gameView, int deltaTime) {
      super.updateState(gameView, deltaTime);
      BattleUnit player = gameView.getPlayer();
      // Decrementing here, before the switch, makes every countdown state see the time already
      // spent this frame.
      this.timer = (short)(this.timer - deltaTime);
      int state;
      switch(state = this.getState()) {
         case 9:
            // Removal waits until both the break animation and the blink have finished.
            if (!this.isAnimPlaying() && !this.isBlinking()) {
               this.clearFlags(1 << 1);
               this.markRemoved();
            }
            break;
         case 12:
         case 402:
         case 403:
            // The three falling states share one integration step: 12 and 403 settle on landing,
            // while 402 breaks on landing.
            this.integrateVelocity(gameView, 0, this.gravity, 0);
            if (this.getPosY() <= 0) {
               // savePrev is only called once no bounces remain, that is on the landing contact
               // itself.
               if (this.bouncesLeft == 0) {
                  this.savePrev();
               }

               // Example: after launch sets bouncesLeft to 2, the first two ground contacts
               // reverse the fall and the third runs the landing rules below.
               if (this.bouncesLeft > 0) {
                  this.bounceY(1 << 15);
                  this.bouncesLeft = (byte)(this.bouncesLeft - 1);
                  if (SpriteFlags.getUseCount(this.kind) == 0) {
                     this.playAnimOnce(SpriteFlags.getBreakAnim(this.objectIndex));
                  }

                  if (this.getType() == 52) {
                     gameView.spawnPair(this, 1, 0);
                  }
               } else if (this.getType() != 36 && this.getType() != 40 && this.getType() != 41 && this.getType() != 29 && this.getType() != 31 && this.getType() != 47 && this.getType() != 45 && this.getType() != 46) {
                  // Types 33 and 43 land and then start homing on the player, with 1000 on the
                  // timer.
                  if (this.getType() != 33 && this.getType() != 43) {
                     this.setPosY(0);
                     this.clearFlags(32 | 64);
                     if (state == 402) {
                        this.beginDestroy();
                     } else {
                        // Solid objects get their solid collision back without an animation
                        // change; type 52 uses a different collision.
                        if (SpriteFlags.isSolid(this.kind)) {
                           if (this.getType() == 52) {
                              this.setCollision(4 << 8, 8);
                           } else {
                              this.setCollision(8 << 6, 2);
                           }
                        } else {
                           // A carryable object gets a fixed 5000 fuse. The break leaves the
                           // switch early and skips the fuse-time lookup below.
                           if (SpriteFlags.isCarryable(this.kind)) {
                              this.playAnim(SpriteFlags.getBaseAnim(this.objectIndex));
                              this.setCollision(4 << 6, 2);
                              this.timer = 5000;
                              this.setState(407);
                              break;
                           }

                           this.playAnim(SpriteFlags.getBaseAnim(this.objectIndex));
                        }

                        // A negative fuse time from SpriteFlags means the object simply rests in
                        // state 0.
                        if (SpriteFlags.getFuseTime(this.getType()) >= 0) {
                           this.timer = SpriteFlags.getFuseTime(this.getType());
                           this.setState(407);
                        } else {
                           this.setState(0);
                        }
                     }
                  } else {
                     this.setPosY(0);
                     this.setState(410);
                     this.timer = 1000;
                  }
               } else {
                  this.setPosY(0);
                  this.beginDestroy();
               }
            }

            // Only types 45 and 46 change collision by height: they can be hit at or below 5242880
            // and cannot be hit above it.
            if (this.getType() != 45 && this.getType() != 46) {
               break;
            }

            if (this.getPosY() <= 5242880) {
               this.setCollision(16, 2);
               break;
            }

            this.setCollision(0, 0);
            break;
         case 400:
            // Kind 30 moves by its own steps rather than by integrateVelocity. Once it dips below
            // 0 it gets a new velocity and plays animation 399 once.
            if (this.kind == 30) {
               this.clearFlags(32 | 64);
               this.moveStepped(0, -65536000, 0);
               if (this.getPosY() < 0) {
                  this.setVelocityPerSecond(-4915200, 19660800, 0);
                  this.playAnimOnce(399);
               } else if (!this.isAnimPlaying()) {
                  this.playAnim(SpriteFlags.getBaseAnim(this.objectIndex));
               }
            } else {
               // Other kinds fly straight, with zero gravity.
               this.integrateVelocity(gameView, 0, 0, 0);
            }

            // A state-400 projectile is removed as soon as it passes the section edge it faces, or
            // leaves the horizontal view.
            if (!this.isPastEdge(gameView, this.isFacingLeft()) && this.isInViewX(gameView, true, 0)) {
               break;
            }

            this.clearFlags(1 << 1);
            this.markRemoved();
            break;
         case 404:
            this.moveStepped(this.moveX, 0, this.moveZ);
            // reverse the depth motion once the start depth is passed
            if (this.hasFlag(1 << 24) && (this.moveZ < 0 && this.posZ < this.startZ || this.moveZ > 0 && this.posZ > this.startZ)) {
               this.moveZ = -this.moveZ;
               this.clearFlags(1 << 24);
            }

            // Which edge is tested depends on the sign of moveX: moveX <= 0 tests the left edge.
            if (this.isPastEdge(gameView, this.moveX <= 0)) {
               this.clearFlags(1 << 1);
               this.markRemoved();
            }
            break;
         case 407:
            if (this.timer <= 0) {
               // Explosive objects other than type 30 detonate as soon as the fuse ends. The other
               // types first enter a second countdown in state 408.
               if (SpriteFlags.isExplosive(this.kind) && this.getType() != 30) {
                  this.hitNearby();
                  break;
               }

               switch(this.getType()) {
                  // Type 20 waits another 1000, type 48 switches to animation 488 and reloads its
                  // fuse, and every other type flashes for 2000.
                  case 20:
                     this.timer = 1000;
                     break;
                  case 48:
                     this.playAnim(488);
                     this.timer = SpriteFlags.getFuseTime(this.getType());
                     break;
                  default:
                     this.setFlashTimer(2000);
                     this.timer = 2000;
               }

               this.setState(408);
            }
            break;
         case 408:
            if (!this.isBlinking() && this.timer <= 0) {
               // The player drops the object before it detonates or is removed, so it is no longer
               // held.
               if (Sprite.getPlayerUnit().getHeldItem() == this) {
                  Sprite.getPlayerUnit().dropItem();
               }

               switch(this.getType()) {
                  case 20:
                     this.setCollision(16, 2);
                     this.hitNearby();
                     break;
                  case 48:
                     // Type 48 becomes type 49, and setType refreshes kind before the blast uses
                     // it.
                     this.setType(49);
                     this.setCollision(16, 2);
                     this.hitNearby();
                     break;
                  default:
                     this.markRemoved();
               }
            }
            break;
         case 409:
            // startDrop holds the object here for 500 with no collision, then lets it fall in
            // state 12. bouncesLeft is not changed.
            if (this.timer <= 0) {
               this.setState(12);
            }
            break;
         case 410:
            if (this.timer <= 0) {
               // Once the homing time runs out, a second 1000 countdown starts with animation 355
               // for type 33 and 360 for other types.
               this.playAnim(this.getType() == 33 ? 355 : 360);
               this.setState(411);
               this.timer = 1000;
               break;
            }

            this.approachTarget(gameView, player, deltaTime);
            break;
         case 411:
            if (this.timer <= 0) {
               this.clearFlags(4);
               this.playAnimOnce(92);
               this.setState(412);
               // The blast at the end of homing is only tested against the player, within this
               // type's blast radius, using hit type 51.
               if (this.isWithinRadius(player, SpriteFlags.getBlastRadius(this.getType())) && player.canBeHit(51)) {
                  player.takeHit(this, 51);
               }
               break;
            }

            this.approachTarget(gameView, player, deltaTime);
            break;
         case 412:
            if (!this.isAnimPlaying()) {
               this.clearFlags(1 << 1);
               this.markRemoved();
            }
            break;
         default:
            break;
      }

      // keep the sprite inside the horizontal scroll limits of the level
      if (this.isKeptInSection() && this.isPastEdge(gameView, this.isFacingLeft())) {
         int minX = gameView.getMap().getSectionLeft(gameView.getCurrentLevel());
         int maxX = gameView.getMap().getSectionRight(gameView.getCurrentLevel());
         int[] rect = Sprite.scratchA;
         this.getBounds(rect);
         // The box edge, not the origin, is placed on the limit. Example: posX 100, right bound
         // rect[1] 110, maxX 105 gives posX 95, so the right edge sits at 105.
         if (this.posX > maxX) {
            this.posX = maxX - (rect[1] - this.posX);
         } else if (this.posX < minX) {
            this.posX = minX + (this.posX - rect[0]);
         }

         this.savePrev();
      }
   }

   public final void onContact(Sprite other) {
      int state = this.getState();
      int subtype = this.getType();
      switch(state) {
         // While resting or on a fuse, only type-0 sprites matter. One in state 110 breaks the
         // object; otherwise a carryable object is handed to it, which relies on a type-0 sprite
         // being a BattleUnit.
         case 0:
         case 407:
         case 408:
            switch(other.getType()) {
               case 0:
                  if (other.getState() == 110) {
                     this.beginDestroy();
                     return;
                  }

                  if (SpriteFlags.isCarryable(this.kind)) {
                     BattleUnit unit = (BattleUnit)other;
                     unit.grabItem(this);
                     return;
                  }

                  return;
               default:
                  return;
            }
         // The three flight states go on to the hit logic after the switch.
         case 12:
         case 400:
         case 404:
            break;
         case 402:
            // A breaking object in state 402 can still hit things only if it is solid.
            if (SpriteFlags.isSolid(this.kind)) {
               break;
            }

            return;
         case 406:
            // State 406 hits a type-0 sprite once. Flag 1 << 14 blocks any repeat until
            // launchAttack clears it.
            if (other.getType() == 0 && !this.hasFlag(1 << 14) && other.canBeHit(this.kind)) {
               other.takeHit(this, this.kind);
               this.addFlags(1 << 14);
               return;
            }

            return;
         default:
            return;
      }

      if (SpriteFlags.isExplosive(this.kind)) {
         // Explosives detonate on the first hittable contact in any flight state except 12.
         if (state != 12 && other.canBeHit(this.kind)) {
            this.hitNearby();
            return;
         }
      } else if (other.canBeHit(this.kind)) {
         // A type-0 target is hit at most once per flight because of flag 1 << 14. Other targets
         // are hit on every contact.
         if (other.getType() == 0) {
            if (this.hasFlag(1 << 14)) {
               return;
            }

            this.addFlags(1 << 14);
         }

         other.takeHit(this, this.kind);
         // Whether the object breaks depends on the kind's base use count from SpriteFlags, not on
         // usesLeft.
         if (SpriteFlags.getUseCount(this.kind) == 1) {
            // Non-solid objects other than types 45 and 46 break in place. The others play their
            // break animation and fall in state 402, and lose collision unless solid.
            if (subtype != 45 && subtype != 46 && !SpriteFlags.isSolid(this.kind)) {
               this.beginDestroy();
               return;
            }

            this.playAnim(SpriteFlags.getBreakAnim(this.objectIndex));
            this.setState(402);
            if (!SpriteFlags.isSolid(this.kind)) {
               this.setCollision(0, 0);
            }

            this.spawnMarker(other);
            return;
         }

         this.spawnMarker(other);
      }
   }

   public final void onPush(int side) {
      // Objects already breaking ignore pushes.
      if (this.getState() == 9) {
         return;
      }

      switch(this.getType()) {
         case 18:
         case 30:
            this.beginDestroy();
            break;
         case 20:
         case 34:
         case 38:
         case 39:
            // For these types, side 3 only clears motion flags and the object survives. Any other
            // side makes it explode if explosive, or break otherwise.
            if (side == 3) {
               this.clearFlags(32 | 64 | 256 | 512);
               break;
            }

            if (SpriteFlags.isExplosive(this.kind)) {
               this.hitNearby();
               return;
            }

            this.beginDestroy();
      }

   }

   public final void onSectionEdge(int side) {
      // The side argument is not used; only projectiles in state 400 react.
      if (this.getState() == 400) {
         this.clearFlags(32 | 64 | 256 | 512);
      }
   }

   public final void freeze(int sourceType) {
      // Objects that are breaking and falling (402) or falling after a launch (403) cannot be
      // frozen.
      if (this.getState() != 402 && this.getState() != 403) {
         super.freeze(sourceType);
      }

   }

   public final void launch(int speedX, int speedY, Sprite source) {
      this.alignDepthWith(source);
      this.addFlags(2 | 256 | 512);
      // A speedX of 0 counts as facing left.
      this.setFacing(speedX <= 0);
      this.setVelocityPerSecond(speedX, speedY, 0);
      this.bouncesLeft = 2;
      // Used-up objects and the listed types fly with no collision in state 402, so they break
      // when they land.
      if (this.usesLeft == 0 || this.getType() == 29 || this.getType() == 31 || this.getType() == 47 || this.getType() == 36 || this.getType() == 40 || this.getType() == 41 || this.getType() == 19) {
         this.setState(402);
         this.setCollision(0, 0);
      } else if (this.getType() == 50) {
         this.setState(12);
         this.setCollision(4, 8);
      } else if (this.getType() == 20) {
         this.setState(12);
         this.setCollision(16, 10);
      } else if (this.getType() == 37) {
         this.setCollision(0, 0);
         this.setState(12);
      } else {
         if (this.getType() == 52) {
            this.addFlags(32 | 64);
         }

         // All remaining types fall in state 403 with no collision and settle on landing.
         this.setState(403);
         this.setCollision(0, 0);
      }

   }

   public final void collect() {
      GameScreen.addScore(this.scoreValue);
      // Zeroing after adding makes repeated collect calls score only once. Type 48 keeps its
      // current state.
      this.scoreValue = 0;
      if (this.getType() != 48) {
         this.setState(11);
      }

      this.setCollision(0, 0);
      this.setBlockMask(0);
      this.clearFlags(1 << 1);
   }

   public final void launchAttack(int speedX, int speedY, int speedZ, Sprite source) {
      // Data-store flag 1 for this kind picks the mode. Without it, the object flies under the
      // per-type rules below; with it, it takes the straight 404 path.
      if (!GameScreen.getInstance().getDataStore().isFlagSet(this.kind, 1)) {
         this.alignDepthWith(source);
         this.addFlags(2 | 32 | 64 | 256 | 512);
         this.clearFlags(1 << 14);
         this.setVelocityPerSecond(speedX, speedY, speedZ);
         this.bouncesLeft = 2;
         this.playAnim(SpriteFlags.getFlightAnim(this.objectIndex));
         boolean facingLeft;
         // Types 25 and 26 always face right. The others face by the sign of speedX, with 0
         // counting as left.
         if (this.getType() != 26 && this.getType() != 25) {
            facingLeft = speedX <= 0;
         } else {
            facingLeft = false;
         }

         this.setFacing(facingLeft);
         switch(this.getType()) {
            case 18:
            case 20:
            case 28:
            case 30:
            case 34:
            case 35:
            case 38:
            case 39:
            case 53:
               this.setState(400);
               return;
            case 22:
            case 24:
            case 25:
            case 26:
               this.bouncesLeft = 0;
               this.setState(12);
               return;
            case 27:
            case 33:
            case 42:
            case 43:
            case 49:
            case 50:
               this.bouncesLeft = 0;
               this.setState(12);
               break;
            // Type 48 has no break, so after dropping its bounces it also takes the 29/31/36
            // setup: collision category 0 with its existing mask.
            case 48:
               this.bouncesLeft = 0;
            case 29:
            case 31:
            case 36:
            case 40:
            case 41:
            case 47:
               this.setCollision(0, this.getCollideMask());
               this.clearFlags(32 | 64);
               this.setState(12);
               return;
            case 52:
               this.addFlags(32 | 64 | 256 | 512);
               this.setState(12);
               return;
            // Types not listed keep whatever state they already had.
            default:
               break;
         }

         return;
      }

      this.addFlags(1 << 1);
      this.clearFlags(1 << 14 | 32 | 64);
      this.setVelocityPerSecond(speedX, speedY, speedZ);
      this.bouncesLeft = 2;
      this.playAnim(SpriteFlags.getFlightAnim(this.objectIndex));
      if (this.getType() == 37 && speedZ != 0) {
         // -speedX << 1 is the negated speed doubled. Example: speedX 65536 gives moveX -131072.
         // Type 37 with depth motion keeps single X speed and arms the one-time depth reversal.
         this.moveX = -speedX;
         this.moveZ = -speedZ << 1;
         this.addFlags(1 << 24);
      } else {
         this.moveX = -speedX << 1;
         this.moveZ = -speedZ << 1;
         this.clearFlags(1 << 24);
      }

      this.startZ = this.posZ;
      this.setState(404);
   }

   public final void setGravity(int value) {
      this.gravity = value;
   }

   public final void dismiss() {
      this.clearFlags(1 << 1);
      this.setState(11);
   }

   private void hitNearby() {
      GameView gameView = GameScreen.getInstance().getLevelState();
      int radius = SpriteFlags.getBlastRadius(this.getType());
      // Any sprite the query returns that accepts this kind as a hit type is hit once.
      int count = gameView.countNear(this.posX, this.posZ, radius, this.collideMask);
      int maxLayer = this.getPosZ();
      if (count > 0) {
         Sprite[] results = gameView.getQueryResults();

         for(int i = 0; i < count; ++i) {
            Sprite result;
            if ((result = results[i]).canBeHit(this.kind)) {
               maxLayer = Math.max(result.getPosZ(), maxLayer);
               ++maxLayer;
               result.takeHit(this, this.kind);
            }
         }
      }

      // Type 30 survives its own blast, so it can be hit repeatedly; every other type breaks.
      if (this.getType() != 30) {
         this.beginDestroy();
      }

   }

   private void beginDestroy() {
      // State 9 removes the object once this animation and any blink have finished.
      this.playAnimOnce(SpriteFlags.getBreakAnim(this.objectIndex));
      this.setState(9);
      this.setCollision(0, 0);
      this.clearFlags(1 << 2 | 1 << 8 | 1 << 9 | 32 | 64);
      // Data-store flag 4 for this kind adds a 1000 flash to the break.
      if (GameScreen.getInstance().getDataStore().isFlagSet(this.kind, 4)) {
         this.setFlashTimer(1000);
      }

   }

   private void spawnMarker(Sprite target) {
      Sprite marker = GameView.getInstance().createObject(0, 0, 0, this.getVariant(), 94, true);
      if (target != null) {
         // The marker sits one depth step in front of the nearer of the two sprites. Its X is
         // their midpoint: posX 100 and target 200 give 150.
         int depth = Math.max(target.getPosZ(), this.getPosZ()) + 1;
         marker.setPos(this.posX + target.getPosX() >> 1, this.posY, depth);
      } else {
         marker.copyPos(this);
      }

      // Type 30 uses marker animation 565; every other type uses 93.
      int animId = this.getType() == 30 ? 565 : 93;
      marker.startAnimWithCode(animId, false);
   }

   public final void consumeUse() {
      // The count stops at 0 rather than wrapping.
      if (this.usesLeft > 0) {
         this.usesLeft = (byte)(this.usesLeft - 1);
      }

   }

   public final void limitToLastUse(int value) {
      // The argument is ignored. Any positive count becomes 1, and 0 stays 0.
      if (this.usesLeft > 0) {
         this.usesLeft = (byte)1;
      }

   }

   public final boolean isUsedUp() {
      if (this.usesLeft == 0) {
         return true;
      } else {
         return false;
      }
   }

   public final void knockBack(int value) {
      // Reuses launchAttack with fixed speeds and this object as the depth source. The argument is
      // ignored, and flags 32 | 64 are cleared afterwards even for type 52.
      this.launchAttack(-4915200, 19660800, 0, this);
      this.clearFlags(32 | 64);
      this.addFlags(1 << 2);
   }

   private void approachTarget(GameView gameView, BattleUnit targetUnit, int delta) {
      // dy holds the depth (Z) difference. moveTowardOffset closes the gap at most at speed
      // 1966080.
      int dx = targetUnit.getPosX() - this.posX;
      int dy = targetUnit.getPosZ() - this.posZ;
      this.faceTarget(targetUnit);
      this.moveTowardOffset(gameView, delta, dx, dy, 1966080);
   }

   private void alignDepthWith(Sprite source) {
      TileMap tileMap = GameView.getInstance().getMap();
      int[] rect = Sprite.scratchA;
      this.getBounds(rect);
      // Box edges are turned into tile indices by shifting right 20 bits, then the tile flag bit 1
      // is tested at each corner.
      int top = rect[2] >> 20;
      int bottom = rect[3] >> 20;
      int left = rect[0] >> 20;
      int right = rect[1] >> 20;
      // If either top corner is blocked, the box top is placed 65536 beyond the source's box top.
      if ((tileMap.getTileFlags(left, top) & 1) == 0 && (tileMap.getTileFlags(right, top) & 1) == 0) {
         // If only a bottom corner is blocked, or the box reaches the section bottom, the box
         // bottom is placed 65536 short of the source's box bottom. Otherwise the depth is
         // unchanged.
         if ((tileMap.getTileFlags(left, bottom) & 1) == 0 && (tileMap.getTileFlags(right, bottom) & 1) == 0 && rect[3] < tileMap.getSectionBottom(0)) {
            return;
         }

         int offset = this.getBoxH() + this.getBoxTop() + 65536;
         this.posZ = source.getPosZ() + source.getBoxTop() + source.getBoxH() - offset;
      } else {
         this.posZ = source.getPosZ() + source.getBoxTop() - this.getBoxTop() + 65536;
      }

   }

   public final void startDrop(int value) {
      // The argument is ignored. After 500, state 409 hands over to falling state 12.
      this.timer = 500;
      this.setState(409);
      this.setCollision(0, 0);
   }

   public final boolean isItem() {
      return true;
   }
}
