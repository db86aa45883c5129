package unnamed;

public abstract class MovingSprite extends Sprite {
   // specialized moving sprite with additional motion states
   protected byte lastState;

   // motion parameters for directional movement
   private int startX;
   private int startY;
   private int targetX;
   private int targetY;
   private int speed;

   // velocity components
   protected int velocityX;
   protected int velocityY;

   private int speedLimit = 655360;

   // wandering behavior timers
   private short wanderTimer;
   private int wanderStrength = 20 << 16;
   private short wanderInterval = 100;

   protected MovingSprite() {
   }

   public MovingSprite(int typeIndex, int layer) {
      super(typeIndex, layer);
   }

   protected final void moveDirectional(GameView view, int speedUnits, int direction, int magnitude) {
      int speedValue = (speedUnits << 16) / 1000;
      int delta = 0;
      int vertical1 = 0;

      switch (direction) {
         case 1:
            delta = -magnitude;
            break;
         case 2:
            delta = magnitude;
            break;
         case 4:
            vertical1 = -magnitude;
            break;
         case 5:
         case 64:
            vertical1 = delta = -FixedMath.mul(magnitude, 46340);
            break;
         case 6:
         case 128:
            delta = FixedMath.mul(magnitude, 46340);
            vertical1 = -delta;
            break;
         case 8:
            vertical1 = magnitude;
            break;
         case 9:
         case 16:
            delta = -FixedMath.mul(magnitude, 46340);
            vertical1 = -delta;
            break;
         case 10:
         case 32:
            delta = FixedMath.mul(magnitude, 46340);
            vertical1 = delta;
            break;
      }

      int horizontal = FixedMath.mul(delta, speedValue);
      int vertical2 = FixedMath.mul(vertical1, speedValue);
      moveBy(view, horizontal, vertical2);
      faceDirection(horizontal);
   }

   protected final void resetTo(int newState) {
      lastState = -1;
      clearFlags(2 << 13);
      setState(newState);
   }

   protected void pursue(GameView gameView, int chaseRadius, int fallbackAnim, int targetMask) {
      if (this.getType() != 0 && this.hasFlag(2 << 13)) {
         return;
      }

      SequencePlayer player = this.getAnim();
      byte frameIndex = (byte)player.getFrame();
      if (this.lastState != frameIndex) {
         int[] currentAabb = Sprite.scratchA;
         int[] chaseBounds = Sprite.scratchB;
         boolean hasRect;
         if (!(hasRect = player.overlapsWith(currentAabb, 0)) && fallbackAnim >= 0) {
            int safeFrame = Math.min(player.getFrame(), Renderer.getSequenceLength(fallbackAnim) - 1);
            hasRect = Renderer.getFrameBox(currentAabb, fallbackAnim, safeFrame, 0);
         }

         if (!hasRect) {
            return;
         }

         // build sweep bounds for pursue query
         if (this.isFacingRight()) {
            chaseBounds[0] = this.posX + (-currentAabb[0] - currentAabb[2] << 16);
            chaseBounds[1] = this.posX + (-currentAabb[0] << 16);
         } else {
            chaseBounds[0] = this.posX + (currentAabb[0] << 16);
            chaseBounds[1] = this.posX + (currentAabb[0] + currentAabb[2] << 16);
         }

         if (GameScreen.getInstance().getSpriteTable().isFlagSet(chaseRadius, 512)) {
            chaseBounds[2] = this.posZ + FixedMath.mul(currentAabb[1] << 16, 109226);
            chaseBounds[3] = this.posZ + FixedMath.mul(currentAabb[3] << 16, 109226);
         } else {
            chaseBounds[2] = this.posZ + this.boxTop;
            chaseBounds[3] = chaseBounds[2] + this.boxH;
         }

         int visibleCount;
         if ((visibleCount = gameView.collectTargets(chaseBounds, targetMask, true, false)) <= 0) {
            return;
         }

         Sprite[] visibleObjects = gameView.getVisibleObjects();
         int[] visibleIndices = gameView.getVisibleIndices();

         for(int i = 0; i < visibleCount; ++i) {
            // try to acquire target from sweep results
            if (visibleObjects[i].canBeHit(chaseRadius)) {
               int direction = visibleObjects[i].isTarget(this, chaseRadius) ? 0 : 1;
               if (this.getState() != 114) {
                  int markerX;
                  if (visibleObjects[i].getPosX() < this.posX) {
                     markerX = chaseBounds[0] + (visibleIndices[i] >> 1);
                  } else {
                     markerX = chaseBounds[1] - (visibleIndices[i] >> 1);
                  }

                  // spawn alert marker above target
                  int markerYBase = -((currentAabb[1] << 16) + (currentAabb[3] << 15));
                  int markerY = Math.max(this.getPosZ(), visibleObjects[i].getPosZ()) + 1;
                  Sprite marker = gameView.createObject(markerX, markerYBase, markerY, this.getVariant(), 94, false);
                  if (direction != 0) {
                     marker.startAnimWithCode(94, false);
                  } else {
                     marker.startAnimWithCode(93, false);
                  }
               }

               this.lastState = frameIndex;
               this.addFlags(2 << 13);
            }
         }
      }
   }

   protected final boolean tryApproach(Combatant npc, int speed, int velY, int velZ, int hitMask, int hitBase) {
      if (this.getAnimFrameByte() != this.lastState) {
         int[] attackBounds = Sprite.scratchA;
         if (this.overlapsAnim(attackBounds, 1) && npc != null) {
            npc.setCollision(hitMask, hitBase);
            npc.setPosArray(attackBounds);
            npc.attackTarget(this.mirrorX(speed), velY, velZ, this);
            this.lastState = this.getAnimFrameByte();
            return true;
         }
      }

      return false;
   }

   protected final boolean tryRetreat(Combatant npc, int offsetX, int offsetY, int speed, int hitMask, int hitBase) {
      if (this.getAnimFrameByte() != this.lastState) {
         int[] retreatBounds = Sprite.scratchA;
         if (this.overlapsAnim(retreatBounds, 1)) {
            boolean behind = (offsetX = offsetX - retreatBounds[0]) < 0 && this.isFacingRight() || offsetX > 0 && !this.isFacingRight();
            int distSq;
            if (behind && (distSq = FixedMath.magnitude(offsetX, offsetY -= retreatBounds[2])) > 0) {
               int velY = FixedMath.div(speed, distSq);
               npc.setCollision(hitMask, hitBase);
               npc.setPosArray(retreatBounds);
               npc.attackTarget(FixedMath.mul(offsetX, velY), 0, FixedMath.mul(offsetY, velY), this);
               this.lastState = this.getAnimFrameByte();
               return true;
            }

            npc.setCollision(hitMask, hitBase);
            npc.setPosArray(retreatBounds);
            npc.attackTarget(this.mirrorX(speed), 0, 0, this);
            this.lastState = this.getAnimFrameByte();
            return true;
         }
      }

      return false;
   }

   protected final boolean tryApproachWithFrame(Combatant npc, int targetX, int targetY, int duration, int gravity, int hitMask, int hitBase) {
      return this.tryApproachOffset(npc, targetX, targetY, duration, gravity, hitMask, hitBase, 1);
   }

   protected final boolean tryApproachOffset(Combatant npc, int targetX, int targetY, int duration, int gravity, int hitMask, int hitBase, int direction) {
      if (this.getAnimFrameByte() != this.lastState) {
         int[] bounds = Sprite.scratchA;
         if (this.overlapsAnim(bounds, 1)) {
            npc.setPos(bounds[0], bounds[1], bounds[2]);
            return this.moveTowardOffset(npc, targetX, targetY, duration, gravity, hitMask, hitBase, direction);
         }
      }

      return false;
   }

   protected final boolean moveTowardOffset(Combatant npc, int targetX, int targetY, int duration, int gravity, int hitMask, int hitBase, int direction) {
      int halfGravity = FixedMath.mul(gravity, FixedMath.mul(duration, duration)) >> 1;
      int velY = FixedMath.div(-npc.getPosY() - halfGravity, duration);
      int velX = FixedMath.div(targetX - npc.getPosX(), duration);
      int velZ = FixedMath.div(targetY - npc.getPosZ(), duration);
      if (direction != 0 && (velX >= 0 || !this.isFacingRight()) && (velX <= 0 || this.isFacingRight())) {
         if (direction != 1) {
            return false;
         } else {
            npc.setCollision(hitMask, hitBase);
            npc.attackTarget(-velX, velY, 0, this);
            this.lastState = this.getAnimFrameByte();
            return true;
         }
      } else {
         npc.setCollision(hitMask, hitBase);
         npc.attackTarget(velX, velY, velZ, this);
         this.lastState = this.getAnimFrameByte();
         return true;
      }
   }

   public boolean isBlocked() {
      return false;
   }

   public boolean isSolid() {
      return false;
   }

   public boolean isActive() {
      return true;
   }

   public boolean isFlying() {
      return false;
   }

   public void onTrigger(int param1, int param2, int param3, boolean param4) {
   }

   public void onReset() {
   }

   public void onIdle() {
   }

   public void onDeath() {
   }

   public void onWake() {
   }

   public void onSpawn() {
   }

   public void beginDraw() {
   }

   public void endDraw() {
   }

   @Override
   public final void init(int typeIndex, int layer) {
      super.init(typeIndex, layer);
      this.clearFlags(4 << 16);
   }

   @Override
   public boolean isCollidable() {
      return true;
   }

   public boolean canSee() {
      return true;
   }

   public abstract int getKind();

   @Override
   public void updateState(GameView view, int deltaTime) {
      super.updateState(view, deltaTime);
      if (this.isCollidable() && !this.hasFlag(4 << 16)) {
         if (!this.isInAction()) {
            this.addFlags(4 << 16);
            return;
         }
      }

   }

   protected final int getZoneFlags(Sprite other, int width, int height) {
      return this.getRegionFlags(other.getPosX(), other.getPosZ(), width, height);
   }

   protected final int getRegionFlags(int targetX, int targetY, int width, int height) {
      int dx = targetX - this.posX;
      int dy = targetY - this.posZ;
      int result = 0;
      if (dx < -width) {
         result = 1;
      } else if (dx > width) {
         result = 2;
      }

      if (dy < -height) {
         result |= 4;
      } else if (dy > height) {
         result |= 8;
      }

      return result;
   }

   protected final int getRectFlags(int width, int height, int halfWidth, int halfHeight, int depthBefore, int depthAfter) {
      int dx = this.posX - width;
      int dy = this.posZ - height;
      int result = 0;
      if ((dx >= 0 || dx <= -halfWidth) && dx <= halfHeight) {
         if (dx > 0 && dx < halfWidth || dx < -halfHeight) {
            result = 2;
         }
      } else {
         result = 1;
      }

      if ((dy >= 0 || dy <= -depthBefore) && dy <= depthAfter) {
         if (dy > 0 && dy < depthBefore || dy < -depthAfter) {
            result |= 8;
         }
      } else {
         result |= 4;
      }

      return result;
   }

   protected final int getFlagsTo(BattleUnit unit, int maxDistSq) {
      int dx = this.posX - unit.getPosX();
      int dy = this.posZ - unit.getPosZ();
      int result = 0;
      if (FixedMath.lengthSquared(dx, dy) < maxDistSq) {
         if (dx <= 0) {
            result = 1;
         } else if (dx > 0) {
            result = 2;
         }

         if (dy <= 0) {
            result |= 4;
         } else if (dy > 0) {
            result |= 8;
         }
      }

      return result;
   }

   protected final void startMove(int radius) {
      this.startX = this.getPosX();
      this.startY = this.getPosZ();
      this.speed = radius;
      this.computeTarget();
      this.setState(18);
   }

   private void computeTarget() {
      int angle = FixedMath.mul(Sprite.randomSigned(), 205887);
      int offsetX = FixedMath.sin(angle);
      int offsetY = FixedMath.cosFromAngle(angle);
      this.targetX = this.startX + FixedMath.mul(offsetX, this.speed);
      this.targetY = this.startY + FixedMath.mul(offsetY, this.speed);
   }

   protected final void moveToward(GameView gameView, int deltaTime, int speed) {
      this.faceTarget(Sprite.getCursorUnit());
      if (!this.tryStepWorld(gameView, deltaTime, this.targetX, this.targetY, speed)) {
         this.computeTarget();
      }
   }

   protected final void initWander() {
      this.wanderTimer = 0;
      this.velocityX = Sprite.randomSigned();
      this.velocityY = Sprite.randomSigned();
      this.setVelocityMagnitude(65536);
   }

   protected final void wander(GameView gameView, int deltaTime, int speed) {
      this.faceTarget(Sprite.getCursorUnit());
      this.wanderTimer += deltaTime;
      if (this.wanderTimer >= this.wanderInterval) {
         this.wanderTimer = 0;
         int previousX = FixedMath.mul(this.wanderStrength, this.velocityX);
         int previousY = FixedMath.mul(this.wanderStrength, this.velocityY);
         this.velocityX = Sprite.randomSigned();
         this.velocityY = Sprite.randomSigned();
         this.setVelocityMagnitude(this.speedLimit);
         this.velocityX = previousX + this.velocityX;
         this.velocityY = previousY + this.velocityY;
         this.setVelocityMagnitude(65536);
      }

      this.tryStepWorld(gameView, deltaTime, this.posX + FixedMath.mul(this.velocityX, speed), this.posZ + FixedMath.mul(this.velocityY, speed), speed);
   }

   private void setVelocityMagnitude(int length) {
      int currentLength;
      if ((currentLength = FixedMath.magnitude(this.velocityX, this.velocityY)) == 0) {
         this.velocityX = length;
         this.velocityY = 0;
      } else {
         int scale = FixedMath.div(length, currentLength);
         this.velocityX = FixedMath.mul(this.velocityX, scale);
         this.velocityY = FixedMath.mul(this.velocityY, scale);
      }
   }

   public boolean isTarget(Sprite other, int type) {
      return true;
   }
}
