package unnamed;

public final class Combatant extends Sprite {
   private short typeId;
   private short unitId;
   private byte burstLeft;
   private byte cooldown;
   private int moveX;
   private int moveY;
   private int lastY;
   private int aimY = -65536000;
   private short timer;
   private short stepSize;

   @Override
   public final void spawn(int typeIndex, int layer) {
      super.spawn(typeIndex, -1);
      this.unitId = (short)SpriteFlags.getTileValue(typeIndex);
      int animIndex = SpriteFlags.getLevelTwo(this.unitId);
      this.setAnimId(animIndex);
      this.setSpeedFor(animIndex);
      this.typeId = (short)SpriteFlags.getLevelOne(this.unitId);
      this.cooldown = (byte)SpriteFlags.getCounterB(this.typeId);
      if (SpriteFlags.isSolid(this.typeId)) {
         this.setCollision(8 << 6, 2);
      } else if (SpriteFlags.isClimbable(this.typeId)) {
         this.setCollision(4 << 6, 2);
      } else {
         this.setCollision(16, 2);
      }

      switch (typeIndex) {
         case 19:
            this.stepSize = 30;
            break;
         case 20:
            this.stepSize = 30;
            break;
         case 30:
            this.stepSize = 20;
            break;
         case 32:
            this.stepSize = 30;
            break;
         case 51:
            this.stepSize = 50;
            break;
         default:
            this.stepSize = 0;
      }

      this.burstLeft = 0;
      this.setFlag(32 | 64);
      this.aimY = -65536000;
   }

   @Override
   public final void changeType(int newAnim) {
      super.changeType(newAnim);
      this.unitId = (short)SpriteFlags.getTileValue(newAnim);
      this.typeId = (short)SpriteFlags.getLevelOne(this.unitId);
   }

   @Override
   public final int getKind() {
      return this.typeId;
   }

   @Override
   public final void updateState(GameView gameView, int deltaTime) {
      super.updateState(gameView, deltaTime);
      BattleUnit player = gameView.getCursor();
      this.timer = (short)(this.timer - deltaTime);
      int state;
      switch(state = this.getState()) {
         case 9:
            if (!this.isGrounded() && !this.isDying()) {
               this.setFlag(1 << 1);
               this.resumeIdle();
            }
            break;
         case 12:
         case 402:
         case 403:
            this.steerTo(gameView, 0, this.aimY, 0);
            if (this.getElevation() <= 0) {
               if (this.burstLeft == 0) {
                  this.stopMoving();
               }

               if (this.burstLeft > 0) {
                  this.clearFlagsAndSet(1 << 15);
                  this.burstLeft = (byte)(this.burstLeft - 1);
                  if (SpriteFlags.getCounterB(this.typeId) == 0) {
                     this.setSpriteId(SpriteFlags.getLevelFour(this.unitId));
                  }

                  if (this.getSubtype() == 52) {
                     gameView.onUnitEvent(this, 1, 0);
                  }
               } else if (this.getSubtype() != 36 && this.getSubtype() != 40 && this.getSubtype() != 41 && this.getSubtype() != 29 && this.getSubtype() != 31 && this.getSubtype() != 47 && this.getSubtype() != 45 && this.getSubtype() != 46) {
                  if (this.getSubtype() != 33 && this.getSubtype() != 43) {
                     this.resetTimers(0);
                     this.setFlag(32 | 64);
                     if (state == 402) {
                        this.goIdle();
                     } else {
                        if (SpriteFlags.isSolid(this.typeId)) {
                           if (this.getSubtype() == 52) {
                              this.setCollision(4 << 8, 8);
                           } else {
                              this.setCollision(8 << 6, 2);
                           }
                        } else {
                           if (SpriteFlags.isClimbable(this.typeId)) {
                              this.setAnimId(SpriteFlags.getLevelTwo(this.unitId));
                              this.setCollision(4 << 6, 2);
                              this.timer = 5000;
                              this.setState(407);
                              break;
                           }

                           this.setAnimId(SpriteFlags.getLevelTwo(this.unitId));
                        }

                        if (SpriteFlags.getCostFor(this.getSubtype()) >= 0) {
                           this.timer = SpriteFlags.getCostFor(this.getSubtype());
                           this.setState(407);
                        } else {
                           this.setState(0);
                        }
                     }
                  } else {
                     this.resetTimers(0);
                     this.setState(410);
                     this.timer = 1000;
                  }
               } else {
                  this.resetTimers(0);
                  this.goIdle();
               }
            }

            if (this.getSubtype() != 45 && this.getSubtype() != 46) {
               break;
            }

            if (this.getElevation() <= 5242880) {
               this.setCollision(16, 2);
               break;
            }

            this.setCollision(0, 0);
            break;
         case 400:
            if (this.typeId == 30) {
               this.setFlag(32 | 64);
               this.applyMotion(0, -65536000, 0);
               if (this.getElevation() < 0) {
                  this.setMotion(-4915200, 19660800, 0);
                  this.setSpriteId(399);
               } else if (!this.isGrounded()) {
                  this.setAnimId(SpriteFlags.getLevelTwo(this.unitId));
               }
            } else {
               this.steerTo(gameView, 0, 0, 0);
            }

            if (!this.stepOnGround(gameView, this.isFacingLeft()) && this.tryLandOn(gameView, true, 0)) {
               break;
            }

            this.setFlag(1 << 1);
            this.resumeIdle();
            break;
         case 404:
            this.applyMotion(this.moveX, 0, this.moveY);
            // reverse the vertical motion once the start height is passed
            if (this.hasFlag(1 << 24) && (this.moveY < 0 && this.posY < this.lastY || this.moveY > 0 && this.posY > this.lastY)) {
               this.moveY = -this.moveY;
               this.setFlag(1 << 24);
            }

            if (this.stepOnGround(gameView, this.moveX <= 0)) {
               this.setFlag(1 << 1);
               this.resumeIdle();
            }
            break;
         case 407:
            if (this.timer <= 0) {
               if (SpriteFlags.isSlippery(this.typeId) && this.getSubtype() != 30) {
                  this.alertNearby();
                  break;
               }

               switch(this.getSubtype()) {
                  case 20:
                     this.timer = 1000;
                     break;
                  case 48:
                     this.setAnimId(488);
                     this.timer = SpriteFlags.getCostFor(this.getSubtype());
                     break;
                  default:
                     this.setDelay(2000);
                     this.timer = 2000;
               }

               this.setState(408);
            }
            break;
         case 408:
            if (!this.isDying() && this.timer <= 0) {
               if (Sprite.getOwner().getHeldItem() == this) {
                  Sprite.getOwner().clearOwner();
               }

               switch(this.getSubtype()) {
                  case 20:
                     this.setCollision(16, 2);
                     this.alertNearby();
                     break;
                  case 48:
                     this.changeType(49);
                     this.setCollision(16, 2);
                     this.alertNearby();
                     break;
                  default:
                     this.resumeIdle();
               }
            }
            break;
         case 409:
            if (this.timer <= 0) {
               this.setState(12);
            }
            break;
         case 410:
            if (this.timer <= 0) {
               this.setAnimId(this.getSubtype() == 33 ? 355 : 360);
               this.setState(411);
               this.timer = 1000;
               break;
            }

            this.approachTarget(gameView, player, deltaTime);
            break;
         case 411:
            if (this.timer <= 0) {
               this.setFlag(4);
               this.setSpriteId(92);
               this.setState(412);
               if (this.inRangeOf(player, SpriteFlags.getSpeedFor(this.getSubtype())) && player.acceptsHit(51)) {
                  player.isTarget(this, 51);
               }
               break;
            }

            this.approachTarget(gameView, player, deltaTime);
            break;
         case 412:
            if (!this.isGrounded()) {
               this.setFlag(1 << 1);
               this.resumeIdle();
            }
            break;
         default:
            break;
      }

      // keep the sprite inside the horizontal scroll limits of the level
      if (this.isOutsideLevel() && this.stepOnGround(gameView, this.isFacingLeft())) {
         int minX = gameView.getTileMap().getObjectScrollMinX(gameView.getCurrentLevel());
         int maxX = gameView.getTileMap().getObjectScrollMaxX(gameView.getCurrentLevel());
         int[] rect = Sprite.rectBuf;
         this.getBounds(rect);
         if (this.posX > maxX) {
            this.posX = maxX - (rect[1] - this.posX);
         } else if (this.posX < minX) {
            this.posX = minX + (this.posX - rect[0]);
         }

         this.stopMoving();
      }
   }

   public final void onCollide(Sprite other) {
      int state = this.getState();
      int subtype = this.getSubtype();
      switch(state) {
         case 0:
         case 407:
         case 408:
            switch(other.getSubtype()) {
               case 0:
                  if (other.getState() == 110) {
                     this.goIdle();
                     return;
                  }

                  if (SpriteFlags.isClimbable(this.typeId)) {
                     BattleUnit unit = (BattleUnit)other;
                     unit.grabItem(this);
                     return;
                  }

                  return;
               default:
                  return;
            }
         case 12:
         case 400:
         case 404:
            break;
         case 402:
            if (SpriteFlags.isSolid(this.typeId)) {
               break;
            }

            return;
         case 406:
            if (other.getSubtype() == 0 && !this.hasFlag(1 << 14) && other.acceptsHit(this.typeId)) {
               other.isTarget(this, this.typeId);
               this.clearFlag(1 << 14);
               return;
            }

            return;
         default:
            return;
      }

      if (SpriteFlags.isSlippery(this.typeId)) {
         if (state != 12 && other.acceptsHit(this.typeId)) {
            this.alertNearby();
            return;
         }
      } else if (other.acceptsHit(this.typeId)) {
         if (other.getSubtype() == 0) {
            if (this.hasFlag(1 << 14)) {
               return;
            }

            this.clearFlag(1 << 14);
         }

         other.isTarget(this, this.typeId);
         if (SpriteFlags.getCounterB(this.typeId) == 1) {
            if (subtype != 45 && subtype != 46 && !SpriteFlags.isSolid(this.typeId)) {
               this.goIdle();
               return;
            }

            this.setAnimId(SpriteFlags.getLevelFour(this.unitId));
            this.setState(402);
            if (!SpriteFlags.isSolid(this.typeId)) {
               this.setCollision(0, 0);
            }

            this.spawnMarker(other);
            return;
         }

         this.spawnMarker(other);
      }
   }

   public final void onSignal(int signalType) {
      if (this.getState() == 9) {
         return;
      }

      switch(this.getSubtype()) {
         case 18:
         case 30:
            this.goIdle();
            break;
         case 20:
         case 34:
         case 38:
         case 39:
            if (signalType == 3) {
               this.setFlag(32 | 64 | 256 | 512);
               break;
            }

            if (SpriteFlags.isSlippery(this.typeId)) {
               this.alertNearby();
               return;
            }

            this.goIdle();
      }

   }

   public final void onAction(int air) {
      if (this.getState() == 400) {
         this.setFlag(32 | 64 | 256 | 512);
      }
   }

   public final void onBlocked(int direction) {
      if (this.getState() != 402 && this.getState() != 403) {
         super.onBlocked(direction);
      }

   }

   public final void launch(int speedX, int speedY, Sprite source) {
      this.adjustHeight(source);
      this.clearFlag(2 | 256 | 512);
      this.setFacingLeft(speedX <= 0);
      this.setMotion(speedX, speedY, 0);
      this.burstLeft = 2;
      if (this.cooldown == 0 || this.getSubtype() == 29 || this.getSubtype() == 31 || this.getSubtype() == 47 || this.getSubtype() == 36 || this.getSubtype() == 40 || this.getSubtype() == 41 || this.getSubtype() == 19) {
         this.setState(402);
         this.setCollision(0, 0);
      } else if (this.getSubtype() == 50) {
         this.setState(12);
         this.setCollision(4, 8);
      } else if (this.getSubtype() == 20) {
         this.setState(12);
         this.setCollision(16, 10);
      } else if (this.getSubtype() == 37) {
         this.setCollision(0, 0);
         this.setState(12);
      } else {
         if (this.getSubtype() == 52) {
            this.clearFlag(32 | 64);
         }

         this.setState(403);
         this.setCollision(0, 0);
      }

   }

   public final void collect() {
      GameScreen.addScore(this.stepSize);
      this.stepSize = 0;
      if (this.getSubtype() != 48) {
         this.setState(11);
      }

      this.setCollision(0, 0);
      this.setBounce(0);
      this.setFlag(1 << 1);
   }

   public final void attackTarget(int speedX, int speedY, int speedZ, Sprite source) {
      short type = this.typeId;
      if (!GameScreen.getInstance().getSpriteTable().testFlag(type, 1)) {
         this.adjustHeight(source);
         this.clearFlag(2 | 32 | 64 | 256 | 512);
         this.setFlag(1 << 14);
         this.setMotion(speedX, speedY, speedZ);
         this.burstLeft = 2;
         this.setAnimId(SpriteFlags.getLevelThree(this.unitId));
         boolean facingLeft;
         if (this.getSubtype() != 26 && this.getSubtype() != 25) {
            facingLeft = speedX <= 0;
         } else {
            facingLeft = false;
         }

         this.setFacingLeft(facingLeft);
         switch(this.getSubtype()) {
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
               this.burstLeft = 0;
               this.setState(12);
               return;
            case 27:
            case 33:
            case 42:
            case 43:
            case 49:
            case 50:
               this.burstLeft = 0;
               this.setState(12);
               break;
            case 48:
               this.burstLeft = 0;
            case 29:
            case 31:
            case 36:
            case 40:
            case 41:
            case 47:
               this.setCollision(0, this.getDuration());
               this.setFlag(32 | 64);
               this.setState(12);
               return;
            case 52:
               this.clearFlag(32 | 64 | 256 | 512);
               this.setState(12);
               return;
            default:
               break;
         }

         return;
      }

      this.clearFlag(1 << 1);
      this.setFlag(1 << 14 | 32 | 64);
      this.setMotion(speedX, speedY, speedZ);
      this.burstLeft = 2;
      this.setAnimId(SpriteFlags.getLevelThree(this.unitId));
      if (this.getSubtype() == 37 && speedZ != 0) {
         this.moveX = -speedX;
         this.moveY = -speedZ << 1;
         this.clearFlag(1 << 24);
      } else {
         this.moveX = -speedX << 1;
         this.moveY = -speedZ << 1;
         this.setFlag(1 << 24);
      }

      this.lastY = this.posY;
      this.setState(404);
   }

   public final void setAimY(int value) {
      this.aimY = value;
   }

   public final void dismiss() {
      this.setFlag(1 << 1);
      this.setState(11);
   }

   private void alertNearby() {
      GameView gameView = GameScreen.getInstance().getViewInstance();
      int radius = SpriteFlags.getSpeedFor(this.getSubtype());
      int count = gameView.queryNearby(this.posX, this.posY, radius, hitBoxes);
      int maxLayer = this.getY();
      if (count > 0) {
         Sprite[] results = gameView.getVisibleObjects();

         for(int i = 0; i < count; ++i) {
            Sprite result;
            if ((result = results[i]).acceptsHit(this.typeId)) {
               maxLayer = Math.max(result.getY(), maxLayer);
               ++maxLayer;
               result.isTarget(this, this.typeId);
            }
         }
      }

      if (this.getSubtype() != 30) {
         this.goIdle();
      }

   }

   private void goIdle() {
      this.setSpriteId(SpriteFlags.getLevelFour(this.unitId));
      this.setState(9);
      this.setCollision(0, 0);
      this.setFlag(1 << 2 | 1 << 8 | 1 << 9 | 32 | 64);
      short type = this.typeId;
      if (GameScreen.getInstance().getSpriteTable().testFlag(type, 4)) {
         this.setDelay(1000);
      }

   }

   private void spawnMarker(Sprite top) {
      Sprite marker = GameView.getInstance().spawnSprite(0, 0, 0, this.getLayer(), 94, true);
      if (top != null) {
         int depth = Math.max(top.getY(), marker.getY()) + 1;
         marker.setPosition(this.posX + top.getX() >> 1, this.posZ, depth);
      } else {
         marker.placeAt(this);
      }

      int animId = this.getSubtype() == 30 ? 565 : 93;
      marker.setAnim(animId, false);
   }

   public final void onDeath() {
      if (this.cooldown > 0) {
         this.cooldown = (byte)(this.cooldown - 1);
      }

   }

   public final void capCooldown(int value) {
      if (this.cooldown > 0) {
         this.cooldown = (byte)1;
      }

   }

   public final boolean isCooldownOver() {
      if (this.cooldown == 0) {
         return true;
      } else {
         return false;
      }
   }

   public final void knockBack(int value) {
      this.attackTarget(-4915200, 19660800, 0, this);
      this.setFlag(32 | 64);
      this.clearFlag(1 << 2);
   }

   private void approachTarget(GameView gameView, BattleUnit targetUnit, int delta) {
      int dx = targetUnit.getX() - this.posX;
      int dy = targetUnit.getY() - this.posY;
      this.syncWith(targetUnit);
      this.moveRelative(gameView, delta, dx, dy, 1966080);
   }

   private void adjustHeight(Sprite victim) {
      TileMap tileMap = GameView.getInstance().getTileMap();
      int[] rect = Sprite.rectBuf;
      this.getHitBounds(rect);
      int top = rect[2] >> 20;
      int bottom = rect[3] >> 20;
      int left = rect[0] >> 20;
      int right = rect[1] >> 20;
      if ((tileMap.getTile(left, top) & 1) == 0 && (tileMap.getTile(right, top) & 1) == 0) {
         if ((tileMap.getTile(left, bottom) & 1) == 0 && (tileMap.getTile(right, bottom) & 1) == 0 && rect[3] < tileMap.getObjectRight(0)) {
            return;
         }

         int offset = this.getHeight() + this.getVelocityY() + 65536;
         this.posY = victim.getY() + victim.getVelocityY() + victim.getHeight() - offset;
      } else {
         this.posY = victim.getY() + victim.getVelocityY() - this.getVelocityY() + 65536;
      }

   }

   public final void pause(int value) {
      this.timer = 500;
      this.setState(409);
      this.setCollision(0, 0);
   }

   public final boolean isItem() {
      return true;
   }
}
