/*
 * Base for hostile sprites that move around and strike. It offers eight-way stepping, strikes
 * driven by animation frames, and projectile helpers for straight, aimed and lobbed shots. The
 * strike and launch helpers share lastHitFrame, so one animation frame triggers at most one strike
 * or launch; resetTo re-arms them when the state changes. Region-flag queries tell AI code where a
 * point lies relative to this sprite. A ring walk and a random wander move the sprite while it
 * faces the player, and the grab and throw hooks default to doing nothing.
 */
package unnamed;

public abstract class MovingSprite extends Sprite {
   // specialized moving sprite with additional motion states
   protected byte lastHitFrame;

   // motion parameters for directional movement
   private int startX;
   /**
    * startMove records the centre point. computeTarget picks a point on a circle of this radius
    * around it.
    */
   private int startZ;
   private int targetX;
   private int targetZ;
   private int radius;

   // velocity components
   protected int velocityX;
   /**
    * Used as the wander heading, normalised to length 65536.
    */
   protected int velocityZ;

   /**
    * Length of the random turn added at each wander step (10 << 16). That is half the weight of
    * the current heading (20 << 16), so the heading changes gradually.
    */
   private int turnWeight = 655360;

   // wandering behavior timers
   private short wanderTimer;
   /**
    * The heading is redrawn once wanderTimer's accumulated deltaTime reaches wanderInterval.
    */
   private int headingWeight = 20 << 16;
   private short wanderInterval = 100;

   protected MovingSprite() {
   }

   public MovingSprite(int type, int variant) {
      super(type, variant);
   }

   protected final void moveDirectional(GameView view, int deltaTime, int direction, int speed) {
      // Scales deltaTime by 65536 and divides by 1000. Example: 50 gives 3276, after truncation.
      int seconds = (deltaTime << 16) / 1000;
      int dx = 0;
      int dz = 0;

      // Codes 1/2 move along -X/+X and 4/8 along -Z/+Z. 5, 6, 9 and 10 combine them, and 64, 128,
      // 16 and 32 are aliases for those diagonals, with the same factor applied to both axes.
      // Unknown codes do not move the sprite.
      switch (direction) {
         case 1:
            dx = -speed;
            break;
         case 2:
            dx = speed;
            break;
         case 4:
            dz = -speed;
            break;
         case 5:
         case 64:
            dz = dx = -FixedMath.mul(speed, 46340);
            break;
         case 6:
         case 128:
            dx = FixedMath.mul(speed, 46340);
            dz = -dx;
            break;
         case 8:
            dz = speed;
            break;
         case 9:
         case 16:
            dx = -FixedMath.mul(speed, 46340);
            dz = -dx;
            break;
         case 10:
         case 32:
            dx = FixedMath.mul(speed, 46340);
            dz = dx;
            break;
      }

      int moveX = FixedMath.mul(dx, seconds);
      int moveZ = FixedMath.mul(dz, seconds);
      moveBy(view, moveX, moveZ);
      faceDirection(moveX);
   }

   protected final void resetTo(int newState) {
      // -1 re-arms the strike and launch helpers for the first frame of the new state. Clearing 2
      // << 13 lifts the block on further hits.
      lastHitFrame = -1;
      clearFlags(2 << 13);
      setState(newState);
   }

   protected void hitTargets(GameView gameView, int hitType, int fallbackAnim, int targetMask) {
      // For sprites other than type 0, a landed hit blocks further hits until resetTo.
      if (this.getType() != 0 && this.hasFlag(2 << 13)) {
         return;
      }

      SequencePlayer anim = this.getAnim();
      byte frameIndex = (byte)anim.getFrame();
      // Each frame index is checked once, so a frame shown for several updates strikes only once.
      if (this.lastHitFrame != frameIndex) {
         int[] frameBox = Sprite.scratchA;
         int[] hitBounds = Sprite.scratchB;
         boolean hasRect;
         if (!(hasRect = anim.copyUnmirroredFrameBox(frameBox, 0)) && fallbackAnim >= 0) {
            // The fallback frame is clamped to the last frame of the fallback animation, because
            // the current animation may be longer.
            int safeFrame = Math.min(anim.getFrame(), Renderer.getSequenceLength(fallbackAnim) - 1);
            hasRect = Renderer.getFrameBox(frameBox, fallbackAnim, safeFrame, 0);
         }

         if (!hasRect) {
            return;
         }

         // build sweep bounds for hitTargets query
         if (this.isFacingLeft()) {
            // X extent is the frame box offset plus its width, mirrored when facing left. Example:
            // offset 10 and width 20 give [posX+10, posX+30] facing right and [posX-30, posX-10]
            // facing left, in units shifted left 16.
            hitBounds[0] = this.posX + (-frameBox[0] - frameBox[2] << 16);
            hitBounds[1] = this.posX + (-frameBox[0] << 16);
         } else {
            hitBounds[0] = this.posX + (frameBox[0] << 16);
            hitBounds[1] = this.posX + (frameBox[0] + frameBox[2] << 16);
         }

         // Hit types with data-store flag 512 take their depth extent from the frame box. Others
         // use the sprite's own box.
         if (GameScreen.getInstance().getDataStore().isFlagSet(hitType, 512)) {
            hitBounds[2] = this.posZ + FixedMath.mul(frameBox[1] << 16, 109226);
            hitBounds[3] = this.posZ + FixedMath.mul(frameBox[3] << 16, 109226);
         } else {
            hitBounds[2] = this.posZ + this.boxTop;
            hitBounds[3] = hitBounds[2] + this.boxH;
         }

         int targetCount;
         if ((targetCount = gameView.collectTargets(hitBounds, targetMask, true, false)) <= 0) {
            return;
         }

         Sprite[] targets = gameView.getQueryResults();
         int[] overlaps = gameView.getQueryOverlaps();

         for(int i = 0; i < targetCount; ++i) {
            // try to acquire target from sweep results
            if (targets[i].canBeHit(hitType)) {
               int hitRefused = targets[i].takeHit(this, hitType) ? 0 : 1;
               if (this.getState() != 114) {
                  int markerX;
                  if (targets[i].getPosX() < this.posX) {
                     // The marker is placed half the overlap in from the edge on the target's
                     // side.
                     markerX = hitBounds[0] + (overlaps[i] >> 1);
                  } else {
                     markerX = hitBounds[1] - (overlaps[i] >> 1);
                  }

                  // spawn alert marker above target
                  int markerY = -((frameBox[1] << 16) + (frameBox[3] << 15));
                  int markerZ = Math.max(this.getPosZ(), targets[i].getPosZ()) + 1;
                  Sprite marker = gameView.createObject(markerX, markerY, markerZ, this.getVariant(), 94, false);
                  // Marker animation 94 marks a hit that takeHit refused, and 93 marks one it
                  // accepted.
                  if (hitRefused != 0) {
                     marker.startAnimWithCode(94, false);
                  } else {
                     marker.startAnimWithCode(93, false);
                  }
               }

               // Every hittable target in the sweep is hit this frame, because the frame and flag
               // are only checked on entry.
               this.lastHitFrame = frameIndex;
               this.addFlags(2 << 13);
            }
         }
      }
   }

   protected final boolean tryLaunch(Combatant projectile, int velX, int velY, int velZ, int hitCategory, int hitMask) {
      if (this.getAnimFrameByte() != this.lastHitFrame) {
         int[] launchPoint = Sprite.scratchA;
         // Nothing happens, and false is returned, without launch point 1 in the current frame or
         // with a null projectile. The frame is only recorded on success.
         if (this.getAnimPoint(launchPoint, 1) && projectile != null) {
            projectile.setCollision(hitCategory, hitMask);
            projectile.setPosArray(launchPoint);
            projectile.launchAttack(this.mirrorX(velX), velY, velZ, this);
            this.lastHitFrame = this.getAnimFrameByte();
            return true;
         }
      }

      return false;
   }

   protected final boolean tryLaunchAt(Combatant projectile, int targetX, int targetZ, int speed, int hitCategory, int hitMask) {
      if (this.getAnimFrameByte() != this.lastHitFrame) {
         int[] launchPoint = Sprite.scratchA;
         if (this.getAnimPoint(launchPoint, 1)) {
            // The target is aimed at only if it lies in front of the facing and at a nonzero
            // distance. Otherwise the projectile flies straight ahead at speed, with no depth
            // motion.
            boolean inFront = (targetX = targetX - launchPoint[0]) < 0 && this.isFacingLeft() || targetX > 0 && !this.isFacingLeft();
            int dist;
            if (inFront && (dist = FixedMath.magnitude(targetX, targetZ -= launchPoint[2])) > 0) {
               // Scaling by speed/dist gives the velocity length speed. Example: offset (3,4) with
               // speed 10 gives scale 2 and velocity (6,8), in 16.16 units.
               int scale = FixedMath.div(speed, dist);
               projectile.setCollision(hitCategory, hitMask);
               projectile.setPosArray(launchPoint);
               projectile.launchAttack(FixedMath.mul(targetX, scale), 0, FixedMath.mul(targetZ, scale), this);
               this.lastHitFrame = this.getAnimFrameByte();
               return true;
            }

            projectile.setCollision(hitCategory, hitMask);
            projectile.setPosArray(launchPoint);
            projectile.launchAttack(this.mirrorX(speed), 0, 0, this);
            this.lastHitFrame = this.getAnimFrameByte();
            return true;
         }
      }

      return false;
   }

   protected final boolean tryLobProjectileForward(Combatant projectile, int targetX, int targetZ, int duration, int gravity, int hitCategory, int hitMask) {
      return this.tryLobProjectile(projectile, targetX, targetZ, duration, gravity, hitCategory, hitMask, 1);
   }

   protected final boolean tryLobProjectile(Combatant projectile, int targetX, int targetZ, int duration, int gravity, int hitCategory, int hitMask, int direction) {
      if (this.getAnimFrameByte() != this.lastHitFrame) {
         int[] launchPoint = Sprite.scratchA;
         if (this.getAnimPoint(launchPoint, 1)) {
            // The projectile starts at launch point 1, and lobProjectile then computes velocities
            // from that position.
            projectile.setPos(launchPoint[0], launchPoint[1], launchPoint[2]);
            return this.lobProjectile(projectile, targetX, targetZ, duration, gravity, hitCategory, hitMask, direction);
         }
      }

      return false;
   }

   protected final boolean lobProjectile(Combatant projectile, int targetX, int targetZ, int duration, int gravity, int hitCategory, int hitMask, int direction) {
      // Velocities are chosen so the projectile reaches the target X and Z, and height 0, after
      // duration under gravity. Example: start height 0, duration 65536, gravity -131072 gives
      // halfGravity -65536 and velY 65536.
      int halfGravity = FixedMath.mul(gravity, FixedMath.mul(duration, duration)) >> 1;
      int velY = FixedMath.div(-projectile.getPosY() - halfGravity, duration);
      int velX = FixedMath.div(targetX - projectile.getPosX(), duration);
      int velZ = FixedMath.div(targetZ - projectile.getPosZ(), duration);
      // Direction 0 always fires at the target. With a nonzero direction the facing test can
      // instead fire with X negated and no depth (direction 1), or refuse with false (other
      // values).
      if (direction != 0 && (velX >= 0 || !this.isFacingLeft()) && (velX <= 0 || this.isFacingLeft())) {
         if (direction != 1) {
            return false;
         } else {
            projectile.setCollision(hitCategory, hitMask);
            projectile.launchAttack(-velX, velY, 0, this);
            this.lastHitFrame = this.getAnimFrameByte();
            return true;
         }
      } else {
         projectile.setCollision(hitCategory, hitMask);
         projectile.launchAttack(velX, velY, velZ, this);
         this.lastHitFrame = this.getAnimFrameByte();
         return true;
      }
   }

   /**
    * Defaults for the grab and throw queries. The callbacks that follow do nothing at this level.
    */
   public boolean isGrabbable() {
      return false;
   }

   public boolean isDrawnByGrabber() {
      return false;
   }

   public boolean isHeldInThrow() {
      return true;
   }

   public boolean isThrownAtOnce() {
      return false;
   }

   public void onGrabbed(int x, int y, int z, boolean facingLeft) {
   }

   public void onStrikeStart() {
   }

   public void onStrikeEnd() {
   }

   public void onThrown() {
   }

   public void onThrowImpact() {
   }

   public void onReleased() {
   }

   public void beginDraw() {
   }

   public void endDraw() {
   }

   @Override
   public final void init(int type, int variant) {
      super.init(type, variant);
      // Clearing 4 << 16 lets updateState check the path again after a reset.
      this.clearFlags(4 << 16);
   }

   @Override
   public boolean isHostile() {
      return true;
   }

   public boolean isOpponent() {
      return true;
   }

   public abstract int getScoreValue();

   @Override
   public void updateState(GameView view, int deltaTime) {
      super.updateState(view, deltaTime);
      // Once a hostile sprite is found off its path, it gets flag 4 << 16 and the check stops
      // until init clears the flag.
      if (this.isHostile() && !this.hasFlag(4 << 16)) {
         if (!this.isOnPath()) {
            this.addFlags(4 << 16);
            return;
         }
      }

   }

   protected final int getZoneFlags(Sprite other, int rangeX, int rangeZ) {
      return this.getRegionFlags(other.getPosX(), other.getPosZ(), rangeX, rangeZ);
   }

   /**
    * Bit 1 or 2 marks a target more than rangeX to the left or right. Bit 4 or 8 marks one more
    * than rangeZ toward -Z or +Z. 0 means inside the box.
    */
   protected final int getRegionFlags(int targetX, int targetZ, int rangeX, int rangeZ) {
      int dx = targetX - this.posX;
      int dz = targetZ - this.posZ;
      int result = 0;
      if (dx < -rangeX) {
         result = 1;
      } else if (dx > rangeX) {
         result = 2;
      }

      if (dz < -rangeZ) {
         result |= 4;
      } else if (dz > rangeZ) {
         result |= 8;
      }

      return result;
   }

   protected final int getRectFlags(int x, int z, int minDistX, int maxDistX, int minDistZ, int maxDistZ) {
      // Bit 1 is set when this sprite is closer than minDistX on the -X side of x, or farther than
      // maxDistX on the +X side; moving toward -X helps in both cases. Bit 2 is the mirror case.
      // Example: min 10, max 50: dx -5 or 60 gives 1, 5 or -60 gives 2, 30 or 0 gives 0. Z uses
      // bits 4 and 8 in the same way.
      int dx = this.posX - x;
      int dz = this.posZ - z;
      int result = 0;
      if ((dx >= 0 || dx <= -minDistX) && dx <= maxDistX) {
         if (dx > 0 && dx < minDistX || dx < -maxDistX) {
            result = 2;
         }
      } else {
         result = 1;
      }

      if ((dz >= 0 || dz <= -minDistZ) && dz <= maxDistZ) {
         if (dz > 0 && dz < minDistZ || dz < -maxDistZ) {
            result |= 8;
         }
      } else {
         result |= 4;
      }

      return result;
   }

   protected final int getFlagsTo(BattleUnit unit, int maxDistSq) {
      int dx = this.posX - unit.getPosX();
      int dz = this.posZ - unit.getPosZ();
      int result = 0;
      // Outside the range the result is 0. Inside it, ties on X or Z resolve to bit 1 or bit 4.
      if (FixedMath.lengthSquared(dx, dz) < maxDistSq) {
         if (dx <= 0) {
            result = 1;
         } else if (dx > 0) {
            result = 2;
         }

         if (dz <= 0) {
            result |= 4;
         } else if (dz > 0) {
            result |= 8;
         }
      }

      return result;
   }

   protected final void startMove(int radius) {
      this.startX = this.getPosX();
      this.startZ = this.getPosZ();
      this.radius = radius;
      this.computeTarget();
      // The ring walk runs in state 18 and is driven by moveToward.
      this.setState(18);
   }

   private void computeTarget() {
      // The random value becomes an angle, and the target is placed at that angle on the circle
      // around the start point.
      int angle = FixedMath.mul(Sprite.randomSigned(), 205887);
      int offsetX = FixedMath.cos(angle);
      int offsetZ = FixedMath.sin(angle);
      this.targetX = this.startX + FixedMath.mul(offsetX, this.radius);
      this.targetZ = this.startZ + FixedMath.mul(offsetZ, this.radius);
   }

   protected final void moveToward(GameView gameView, int deltaTime, int speed) {
      this.faceTarget(Sprite.getPlayerUnit());
      // The sprite keeps facing the player whichever way it steps. A failed step picks a new point
      // on the circle.
      if (!this.tryStepWorld(gameView, deltaTime, this.targetX, this.targetZ, speed)) {
         this.computeTarget();
      }
   }

   protected final void initWander() {
      this.wanderTimer = 0;
      // Starts from a random heading of unit length (65536).
      this.velocityX = Sprite.randomSigned();
      this.velocityZ = Sprite.randomSigned();
      this.setVelocityMagnitude(65536);
   }

   protected final void wander(GameView gameView, int deltaTime, int speed) {
      this.faceTarget(Sprite.getPlayerUnit());
      this.wanderTimer += deltaTime;
      if (this.wanderTimer >= this.wanderInterval) {
         this.wanderTimer = 0;
         // Each step mixes the weighted old heading with a random vector of length turnWeight,
         // then rescales to unit length. Resetting the timer to 0 drops any overshoot.
         int previousX = FixedMath.mul(this.headingWeight, this.velocityX);
         int previousY = FixedMath.mul(this.headingWeight, this.velocityZ);
         this.velocityX = Sprite.randomSigned();
         this.velocityZ = Sprite.randomSigned();
         this.setVelocityMagnitude(this.turnWeight);
         this.velocityX = previousX + this.velocityX;
         this.velocityZ = previousY + this.velocityZ;
         this.setVelocityMagnitude(65536);
      }

      // The step goal is the current position plus the heading times speed, so the heading sets
      // the direction and speed sets how far.
      this.tryStepWorld(gameView, deltaTime, this.posX + FixedMath.mul(this.velocityX, speed), this.posZ + FixedMath.mul(this.velocityZ, speed), speed);
   }

   private void setVelocityMagnitude(int length) {
      int currentLength;
      // A zero vector becomes (length, 0). Otherwise both parts are scaled: (3,4)<<16 rescaled to
      // 65536 gives scale 13107 and (39321, 52428).
      if ((currentLength = FixedMath.magnitude(this.velocityX, this.velocityZ)) == 0) {
         this.velocityX = length;
         this.velocityZ = 0;
      } else {
         int scale = FixedMath.div(length, currentLength);
         this.velocityX = FixedMath.mul(this.velocityX, scale);
         this.velocityZ = FixedMath.mul(this.velocityZ, scale);
      }
   }

   public boolean takeHit(Sprite other, int type) {
      // Reports every hit as accepted and changes nothing, so hitTargets shows marker 93 for this
      // sprite.
      return true;
   }
}
