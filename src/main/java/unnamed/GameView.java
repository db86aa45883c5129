package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends GameState {

   private boolean paused = false;
   private int stage;
   private static int waitTimer;
   private boolean keyPending;
   private int blinkTimer;
   private Animation scrollState;
   private Image background;
   private TileMap currentMap;
   private CollisionManager mapRenderer;
   private Cutscene cutscene;
   private Player player;
   private Boss bossSprite;
   private PowerUp spawnQueue;
   private PowerUp effectQueue;
   private PowerUp itemQueue;
   private PowerUp activeQueue;
   private static final int[] POOL_SIZES = new int[]{32, 16, 32, 12, 32, 32, 32};
   private GameObject[] objectPool;
   private int[] poolOffsets;
   private int poolCount;
   private GameObject[] pendingObjects;
   private GameObject[] objects;
   private int objectCount;
   private GameObject[] visibleObjects;
   private int[] visibleIndices;
   private static final int[] BONUS_IDS = new int[]{451};
   private int[] tmpBoundsA = new int[4];
   private int[] tmpBoundsB = new int[4];
   private static int scrollFixed = 3276;
   private static int scrollAccumulator;
   private static int scrollTicks;
   private int[] bufferA = new int[4];
   private int[] bufferB = new int[4];
   private int stateFlags;
   private int anchorIndex;
   private GameObject focusTarget;
   private static int offsetFixedX;
   private static int viewWidthFixed;
   private static int viewHeightFixed;
   private int cameraSpeed = 13107200;
   private GameObject bossFocus;
   private GameObject secondaryFocus;
   private int cameraTarget;
   private int cameraVelX;
   private int cameraVelY;
   private int cameraFriction;
   private int cameraOffsetX;
   private int cameraOffsetY;
   private int currentLevel;
   private int hostileCount;
   private boolean toggleState = false;
   private int pendingSelection = -1;
   private long levelFlags;
   private Timeline timeline;
   private boolean pendingRetry;
   private boolean textShown;
   private int retryWait;
   private int retryWaitMax;
   private int textWidth;
   private int bossStartX;
   private int bossStartY;
   private int bossStartOffset;
   private int shakeTimer;
   private int remainingTicks;
   private int selectedCell = 0;
   private int lastCell;
   private int pendingCount;
   private boolean pauseFlag;
   private int subState;
   private boolean skipTransition;
   private int[] commandBuffer = new int[3];
   private int commandIndex = 0;
   private int zoomFixed;
   private GameObject activeBoss;
   private int bossHealth;
   private int bossMaxHealth;
   private int bossFlashTimer;
   private int playerHealth;
   private int hitFlashTimer;
   private int statGroup;
   private int timeAccum;
   private int scoreA;
   private int scoreB;
   private int scoreC;
   private static int BANNER_HEIGHT = 8519;
   private int transitionTarget;
   private int transitionProgress;
   private boolean transitionActive = false;
   private boolean transitionIn;
   private int fadeAlpha;
   private int transitionStyle;


   public GameView(GameCanvas canvas, UiManager ui, StateStack states, GameContext context) {
      super(canvas, ui, states, context);
      this.zoomFixed = 65536;
      this.scrollState = new Animation();
      this.remainingTicks = this.canvas.getStartLives();

      for(int i = 0; i < 3; ++i) {
         this.commandBuffer[i] = -1;
      }

      this.commandIndex = 0;
   }

   public static GameView getInstance() {
      return GameCanvas.getInstance().getGameView();
   }

   public final CollisionManager getMapRender() {
      return this.mapRenderer;
   }

   public final void update() {
      this.showStatus();
   }

   public final void onFrameStart() {
      if(this.states.getState() == 50) {
         this.states.push(55);
      }

   }

   public final void onEnter() {
      LevelData data = this.canvas.getLevelData();
      this.objectPool = null;
      this.clearPending();
      this.pendingObjects = null;
      this.sortObjectsAndSave();
      this.canvas.setFeatures(32L, -1);
      data.unloadBank(2);
      data.unloadBank(3);
      data.unloadBank(1);
      this.resetStatus();
      this.canvas.releaseLevel();
   }

   private void showStatus() {
      int spriteSet = this.canvas.getLevelData().getSpriteSet(this.canvas.getWorld());
      Gfx.loadSprites(this.canvas.getResources(), spriteSet);
      Gfx.loadSprites(this.canvas.getResources(), 39);
   }

   private void resetStatus() {
      int spriteSet = this.canvas.getLevelData().getSpriteSet(this.canvas.getWorld());
      Gfx.releaseSprites(spriteSet, 0);
      Gfx.releaseSprites(39, 0);
   }

   public final void handleEvent(int type, int[] event) {
      StateStack stack;
      if((stack = this.states).isBusy()) {
         return;
      }

      GameCanvas game = this.canvas;
      int x = event[1];
      int y = event[0];
      switch(stack.getState()) {
      case 50:
         if(this.hitTest(x, y, 0, game.getPauseAreaWidth())) {
            stack.push(55);
            game.vibrate(0);
            return;
         }

         if(game.pauseRequested) {
            stack.push(47);
            game.pauseRequested = false;
            return;
         }

         if(game.selectedAction != -1) {
            int action = game.selectedAction;

            for(int i = 0; i < this.objectCount; ++i) {
               GameObject obj;
               int sections = (obj = this.objects[i]).getSectionMask();
               if((sections & 1 << this.currentLevel) != 0 && obj.isPartner()) {
                  Partner partner;
                  GameObject target = (partner = (Partner)obj).getTarget(this, action);
                  partner.attack(this, target, 0);
                  break;
               }
            }

            game.selectedAction = -1;
            return;
         }

         if(!GameCanvas.getInstance().getGameView().isSlowMotion()) {
            this.player.moveTo(x);
         }

         return;
      default:
         stack.handleInput(0, event);
         if(stack.isBusy()) {
            return;
         }

         return;
      }
   }

   public final void tick(int delta) {
      this.states.tick(delta);
      if(this.states.isBusy() && !this.skipTransition && this.states.getState() != 54) {
         return;
      }

      if(this.transitionActive) {
         this.transitionProgress += delta;
         if(this.transitionProgress >= this.transitionTarget) {
            this.transitionProgress = this.transitionTarget;
            this.transitionActive = false;
         }

         this.fadeAlpha = FixedMath.div(this.transitionProgress << 16, this.transitionTarget - 250 << 16);
         this.fadeAlpha = Math.min(this.fadeAlpha, 65536);
         if(!this.transitionIn) {
            this.fadeAlpha = 65536 - this.fadeAlpha;
         }
      }

      if(this.commandIndex < 3 && this.commandBuffer[this.commandIndex] != -1) {
         this.tickCommand(delta);
         return;
      }

      TileMap map = this.currentMap;
      switch(this.states.getState()) {
      case 40:
         if(!this.states.isBusy()) {
            this.blinkTimer += delta;
            this.tickLoading(delta);
         }
         break;
      case 41:
         this.player.reset();
         this.playerHealth = this.player.getHealth();
         this.canvas.storeLives(0);
         this.remainingTicks = this.canvas.getStartLives();
         this.placeFocus();
         if(this.activeQueue != null) {
            this.activeQueue.clearFlags(2);
            this.activeQueue = null;
         }

         if(this.canvas.getStage() == 0) {
            this.states.setState(50);
            this.startLevel(0);
            break;
         }

         this.sortObjectsAndSave();
         this.canvas.setStage(0);
         this.states.setState(40);
         this.stage = 0;
         break;
      case 42:
         this.player.reset();
         this.playerHealth = this.player.getHealth();
         this.canvas.storeLives(0);
         this.remainingTicks = this.canvas.getStartLives();
         if(this.activeQueue != null) {
            this.activeQueue.clearFlags(2);
            this.activeQueue = null;
         }

         this.states.setState(40);
         this.stage = 0;
         break;
      case 43:
         if(this.pendingSelection != -1) {
            int timelineId;
            if((timelineId = map.getTriggerTimeline(this.pendingSelection)) != -1) {
               this.loadMapPresentation(map, timelineId);
            }

            this.pendingSelection = -1;
            break;
         }

         if(!this.toggleState) {
            this.toggleState = true;
            this.loadMapPresentation(map, map.getOutroTimeline(this.currentLevel));
            break;
         }

         this.toggleState = false;
         this.states.setState(50);
         this.advanceCommand();
         break;
      case 44:
         this.startLevel(this.currentLevel);
         break;
      case 45:
         if(!this.toggleState) {
            this.toggleState = true;
            this.loadMapPresentation(map, map.getIntroTimeline(this.currentLevel));
            break;
         }

         this.toggleState = false;
         this.states.setState(50);
         break;
      case 48: {
         GameObject[] actors = this.objects;

         for(int i = 0; i < this.objectCount; ++i) {
            GameObject actor;
            if((actor = actors[i]).isCinematicActor()) {
               actor.update(this, delta);
            }
         }

         if(this.timeline != null) {
            if(!this.transitionActive && (!this.isFadedOut() || this.transitionStyle != 36044)) {
               Timeline current;
               TimelineEvent event = (current = this.timeline).getCurrentEvent();
               current.update(delta);
               this.updateCamera();
               this.tickCommand(delta);
               if(current.isFinished() && (event.getPromptId() == -1 || this.pendingRetry && this.retryWait == 0)) {
                  if(current.advance()) {
                     this.pendingRetry = false;
                     this.textShown = false;
                     break;
                  }

                  this.exitLevel();
               }
            }
         }
         break;
      }
      case 49:
      case 50: {
         int step = delta;
         if(this.zoomFixed != 65536) {
            int scaled = FixedMath.mul(step << 6, this.zoomFixed);
            advanceScroll(step = step * this.zoomFixed >> 16, scaled);
         } else {
            advanceScroll(step, step << 6);
         }

         if(this.states.getState() != 49) {
            switch(this.subState) {
            case 0:
               if(!this.isPlayerLocked() && (this.stateFlags & 4) == 0) {
                  if(this.currentMap.getScrollX() < this.getSectionLeft() && (this.canvas.getWidth() < this.canvas.getHeight() || this.currentLevel != this.currentMap.getSectionCount() - 1)) {
                     break;
                  }

                  if(this.hasWave(0)) {
                     this.selectedCell = 0;
                     this.subState = 1;
                     break;
                  }

                  this.subState = 3;
               }
               break;
            case 1:
               if((this.getWaveFlags(this.selectedCell) & 2) == 0) {
                  this.startWave(this.selectedCell);
                  this.subState = 2;
               }
               break;
            case 2: {
               LevelData data = this.canvas.getLevelData();
               int stageIndex = this.getStageIndex();
               int[] wave = data.getWave(stageIndex, this.currentLevel, this.selectedCell);
               int previousTime = this.lastCell;
               this.lastCell += step;
               int eventCount = LevelData.getEventCount(wave);
               boolean pending = false;

               for(int i = 0; i < eventCount; ++i) {
                  int time = LevelData.getEventTime(wave, i);
                  if((this.getWaveFlags(this.selectedCell) & 0x10) == 0 && this.pendingCount == 0) {
                     this.lastCell = time;
                  }

                  if(time > previousTime && time <= this.lastCell) {
                     int partnerId = LevelData.getEventPartner(wave, i);
                     int action = LevelData.getEventAction(wave, i);
                     GameObject[] candidates = this.objects;
                     int count = this.objectCount;
                     int index = 0;
                     Partner partner;

                     while(true) {
                        if(index >= count) {
                           partner = null;
                           break;
                        }

                        GameObject obj;
                        Partner candidate;
                        if((obj = candidates[index]).isPartner() && (candidate = (Partner)obj).getId() == partnerId && (candidate.isReady() || candidate.isAvailable(this))) {
                           partner = candidate;
                           break;
                        }

                        ++index;
                     }

                     if(partner != null) {
                        if(action == 111) {
                           this.assignTarget(partner, partner.getTarget(this, action));
                           continue;
                        }

                        GameObject target = partner.getTarget(this, action);
                        this.assignTarget(partner, target);
                        this.trySpecialHit(i, target);
                     }
                  } else if(time > this.lastCell) {
                     pending = true;
                  }
               }

               if(!pending) {
                  this.subState = 3;
               }
               break;
            }
            case 3: {
               boolean waveDone;
               check: {
                  int flags;
                  if(((flags = this.getWaveFlags(this.selectedCell)) & 1) == 0 || this.hostileCount <= 0) {
                     if((flags & 8) != 0) {
                        if(this.pendingCount > 0) {
                           this.pauseFlag = true;
                        }

                        if(!this.pauseFlag) {
                           waveDone = false;
                           break check;
                        }
                     }

                     if((flags & 2) != 0) {
                        waveDone = this.pendingCount == 0 && this.hostileCount == 1;
                     } else {
                        int remaining = this.pendingCount + this.hostileCount;
                        if((flags & 4) != 0 && this.getWaveData(this.selectedCell + 1) != null) {
                           waveDone = remaining <= 1;
                           break check;
                        }

                        waveDone = remaining == 0;
                     }
                  } else {
                     waveDone = false;
                  }
               }

               if(waveDone) {
                  this.subState = 4;
               }
               break;
            }
            case 4:
               if(this.hasWave(this.selectedCell + 1)) {
                  ++this.selectedCell;
                  this.subState = 1;
                  break;
               }

               if(this.currentLevel < this.currentMap.getSectionCount() - 1) {
                  this.subState = 5;
                  break;
               }

               this.subState = 6;
               this.advanceLevel();
               break;
            default:
               break;
            }
         }

         if(this.cutscene != null) {
            this.cutscene.update(this, step);
            if(this.cutscene.getProgress() == 100) {
               this.cutscene = null;
            }
         }

         this.mapRenderer.update(step);
         // drop objects that reached the removed state and compact the list
         GameObject[] list = this.objects;
         int count = this.objectCount;
         int kept = 0;

         for(int i = 0; i < count; ++i) {
            if(list[i].getState() == 16) {
               GameObject removed = list[i];
               this.mapRenderer.remove(removed);
               if(removed.hasFlag(8192)) {
                  --this.pendingCount;
               } else if(removed.hasFlag(4096)) {
                  --this.hostileCount;
               }

               GameObject[] all = this.objects;

               for(int j = 0; j < this.objectCount && (all[j] == removed || !all[j].references(removed)); ++j) {
               }

               removed.setState(-1);
            } else {
               list[kept++] = list[i];
            }
         }

         this.objectCount = kept;
         this.sortObjects();
         GameObject[] sorted = this.objects;
         if(this.states.getState() != 49) {
            this.player.update(this, step);

            for(int i = 0; i < this.objectCount; ++i) {
               if(sorted[i] != this.player) {
                  sorted[i].update(this, step);
               }
            }
         } else {
            for(int i = 0; i < this.objectCount; ++i) {
               if(!sorted[i].isPaused()) {
                  sorted[i].update(this, step);
               }
            }
         }

         int[] boundsA = this.bufferA;
         int[] boundsB = this.bufferB;

         for(int i = 0; i < this.objectCount; ++i) {
            GameObject first;
            (first = sorted[i]).getBounds(boundsA);

            for(int j = i + 1; j < this.objectCount; ++j) {
               GameObject second = sorted[j];
               boolean firstHits = first.canHit(second);
               boolean secondHits = second.canHit(first);
               if(firstHits || secondHits) {
                  second.getBounds(boundsB);
                  if(CollisionManager.overlaps(boundsA, boundsB)) {
                     if(firstHits) {
                        first.onHit(second);
                     }

                     if(secondHits) {
                        second.onHit(first);
                     }
                  }
               }
            }
         }

         TileMap triggerMap;
         int triggerCount = (triggerMap = this.currentMap).getTriggerCount();
         GameObject playerObject = this.player;
         int[] box = GameObject.tmpBox;
         playerObject.getCollisionBox(box);

         for(int i = 0; i < triggerCount; ++i) {
            if(!triggerMap.isTriggerUsed(i) && triggerMap.isTriggerHit(box[0], box[1] - box[0], i)) {
               triggerMap.useTrigger(i);
               int timelineId;
               if((timelineId = triggerMap.getTriggerTimeline(i)) != -1) {
                  this.loadMapPresentation(triggerMap, timelineId);
               } else if(i == triggerMap.getExitTrigger(this.currentLevel)) {
                  if(this.isSectionCleared()) {
                     this.advanceLevel();
                  } else {
                     triggerMap.resetTrigger(i);
                  }
               }
            }
         }

         if(this.playerHealth < this.player.getHealth()) {
            this.playerHealth += step * 100 / 1000;
            if(this.playerHealth > this.player.getHealth()) {
               this.playerHealth = this.player.getHealth();
            }
         }

         if(this.activeBoss != null && this.bossHealth < this.activeBoss.getHealth()) {
            this.bossHealth += step * 100 / 1000;
            if(this.bossHealth > this.activeBoss.getHealth()) {
               this.bossHealth = this.activeBoss.getHealth();
            }
         }

         if(this.hitFlashTimer > 0) {
            this.hitFlashTimer -= step;
         }

         if(this.bossFlashTimer > 0) {
            this.bossFlashTimer -= step;
            if(this.bossFlashTimer <= 0 && this.bossMaxHealth <= 0 && this.activeBoss != null && this.activeBoss.isEnemy() && !((Enemy)this.activeBoss).isAlive()) {
               this.activeBoss = null;
            }
         }

         if(this.isSectionCleared() && this.getSectionRight() - this.player.getX() < 6553600) {
            this.advanceLevel();
         }

         // camera shake
         int remaining = this.cameraTarget;
         int amplitude = FixedMath.mul(1966080, this.cameraFriction);
         int offsetX = this.cameraOffsetX;
         int offsetY = this.cameraOffsetY;
         int left;
         if((left = remaining - (step << 6)) > 0) {
            if(this.cameraVelX != 0) {
               offsetX = FixedMath.mul(FixedMath.sin(FixedMath.mul(left, this.cameraVelX)), amplitude);
            }

            if(this.cameraVelY != 0) {
               offsetY = FixedMath.mul(FixedMath.cos(FixedMath.mul(left, this.cameraVelY)), amplitude);
            }
         } else {
            left = 0;
            offsetX = 0;
            offsetY = 0;
         }

         this.cameraTarget = left;
         this.cameraOffsetX = offsetX;
         this.cameraOffsetY = offsetY;
         this.currentMap.setShake(this.cameraOffsetX, this.cameraOffsetY);
         // camera follows the focus object with a dead zone
         int speed = FixedMath.mul(scrollFixed, this.cameraSpeed);
         int deadZone = speed >> 4;
         int viewWidth = viewWidthFixed;
         int halfWidth = viewWidth >> 1;
         int halfHeight = viewHeightFixed >> 1;
         int centerX = this.currentMap.getScrollX() + halfWidth - this.cameraOffsetX;
         int centerY = this.currentMap.getScrollY() + halfHeight - this.cameraOffsetY;
         GameObject target;
         if((target = this.focusTarget) == null) {
            target = this.player;
         }

         int targetX = target.getX();
         if(target.getType() == 0) {
            targetX += target.facingOffset(1966080);
         }

         GameObject depthTarget;
         if((depthTarget = this.focusTarget) == null) {
            depthTarget = this.player;
         }

         int targetY = FixedMath.mul(depthTarget.getZ(), 39321) - 1966080;
         if((this.stateFlags & 0x10) != 0 && this.bossFocus != null) {
            targetX = this.clampCameraXToObject(targetX, this.bossFocus);
         }

         if(this.secondaryFocus != null && (this.stateFlags & 8) != 0) {
            targetX = this.clampCameraXToObject(targetX, this.secondaryFocus);
         }

         if((this.stateFlags & 8) != 0) {
            targetX = this.clampCameraXToObject(targetX, this.player);
         }

         int cameraY;
         if((this.stateFlags & 0x20) != 0) {
            targetX = this.clampCameraX(targetX);
            cameraY = this.clampCameraY(targetY);
         } else {
            if((this.stateFlags & 1) == 0) {
               targetX = this.clampCameraXToSection(targetX);
            }

            cameraY = this.clampCameraY(targetY);
         }

         int moveX = 0;
         int moveY = 0;
         if(centerX <= targetX - deadZone) {
            moveX = 0 + Math.min(speed, targetX - centerX);
         }

         if(centerX >= targetX + deadZone) {
            moveX += Math.max(-speed, targetX - centerX);
         }

         if(centerY <= cameraY - deadZone) {
            moveY = 0 + Math.min(speed, cameraY - centerY);
         }

         if(centerY >= cameraY + deadZone) {
            moveY += Math.max(-speed, cameraY - centerY);
         }

         if((this.stateFlags & 1) != 0) {
            moveX = Math.max(moveX, 0);
            if(this.canvas.getWidth() >= this.canvas.getHeight()) {
               boolean reached;
               if(this.getSectionRight() - this.getSectionLeft() >= viewWidth) {
                  reached = this.currentMap.getScrollX() >= this.getSectionLeft();
               } else {
                  reached = this.player.getX() + this.player.getBoxX() >= this.getSectionLeft();
               }

               if(reached) {
                  this.clearFlag(1);
                  this.player.setFlags(96);
                  this.player.clearFlags(1024);
                  this.collectItems();
               }
            } else if(this.player.getX() + this.player.getBoxX() >= this.getSectionLeft()) {
               this.clearFlag(1);
               this.player.setFlags(96);
               this.player.clearFlags(1024);
               this.collectItems();
            }
         }

         if(moveX == 0 && moveY == 0) {
            this.clearFlag(2);
            this.clearFlag(4);
            this.cameraSpeed = 13107200;
         }

         this.currentMap.scrollTo(centerX + moveX - halfWidth, centerY + moveY - halfHeight);
         break;
      }
      case 51: {
         this.timeAccum += delta;
         int steps = this.timeAccum / 80;
         this.timeAccum -= steps * 80;
         if(steps != 0) {
            int target;
            int current;
            switch(this.statGroup) {
            case 0:
               target = GameCanvas.getScore();
               current = this.scoreA;
               this.scoreA = clampStep(target, current, steps);
               break;
            case 1:
               target = GameCanvas.getBonus();
               current = this.scoreB;
               this.scoreB = clampStep(target, current, steps);
               break;
            case 2:
               target = GameCanvas.getScore() + GameCanvas.getBonus();
               current = this.scoreC;
               this.scoreC = clampStep(target, current, steps);
               break;
            default:
               target = 1;
               current = 2;
               break;
            }

            if(current == target) {
               ++this.statGroup;
            }
         }
         break;
      }
      case 54: {
         this.shakeTimer = Math.max(0, this.shakeTimer - delta);
         int endX = this.bossStartOffset + (this.currentMap.getScrollX() + this.getViewRight() >> 1);
         int endZ = 3932160 + FixedMath.mul(this.currentMap.getScrollY() + this.getViewBottom() >> 1, 109226);
         int progress = 65536 - FixedMath.div(this.shakeTimer << 16, 32768000);
         int x = FixedMath.lerp(this.bossStartX, endX, progress);
         int z = FixedMath.lerp(this.bossStartY, endZ, progress);
         this.player.placeAt(x, z);
         break;
      }
      case 62:
         if((waitTimer -= delta) < 0) {
            this.showPrompts(109, -1, -1);
            this.states.setState(63);
         }
         break;
      default:
         break;
      }

      Animation animation;
      (animation = this.scrollState).tick(delta);
      if(!animation.isPlaying()) {
         animation.play(188, 4);
      }

   }

   public final void paint(Graphics graphics) {
      Canvas screen = this.canvas;
      int width = screen.getWidth();
      int height = screen.getHeight();
      int state = this.states.getState();
      this.setViewport(0, 0, width, height - GameCanvas.softKeyHeight);
      if(state != 0 && state != 8 && state != 9 && state != 35 && state != 54 && state != 51 && state != 40 && state != 41 && state != 44 && state != 43) {
         if(this.background != null) {
            graphics.drawImage(this.background, 0, 0, 20);
         }

         this.currentMap.paint(graphics);
         if(this.timeline != null) {
            GameObject[] list = this.objects;
            int scrollX = this.currentMap.getScrollX();
            int scrollY = this.currentMap.getScrollY();

            for(int i = 0; i < this.objectCount; ++i) {
               GameObject obj;
               if((obj = list[i]).isCinematicActor() && obj.isGroundLayer()) {
                  this.drawObject(graphics, obj, scrollX, scrollY);
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               GameObject obj;
               if((obj = list[i]).isCinematicActor() && !obj.isGroundLayer()) {
                  obj.drawShadow(graphics, this.diffX(obj.getX(), scrollX), this.diffXOffset(0, obj.getZ(), scrollY));
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               GameObject obj;
               if((obj = list[i]).isCinematicActor() && !obj.isGroundLayer()) {
                  this.drawObject(graphics, obj, scrollX, scrollY);
               }
            }

            TileMap map;
            int originX = -((map = this.currentMap).getScrollX() >> 16) + map.getOffsetX();
            int originY = -(map.getScrollY() >> 16) + map.getOffsetY();
            this.timeline.paint(graphics, originX, originY);
         } else if(this.zoomFixed == 65536) {
            int scrollX = this.currentMap.getScrollX();
            int scrollY = this.currentMap.getScrollY();

            for(int i = 0; i < this.objectCount; ++i) {
               GameObject obj;
               if((obj = this.objects[i]).isGroundLayer() && (obj == this.player || obj != this.player)) {
                  this.drawObject(graphics, obj, scrollX, scrollY);
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               GameObject obj;
               if(!(obj = this.objects[i]).isGroundLayer()) {
                  int screenX = this.diffX(obj.getX(), scrollX);
                  int screenY = this.diffXOffset(0, obj.getZ(), scrollY);
                  if(obj == this.player || obj != this.player) {
                     obj.drawShadow(graphics, screenX, screenY);
                  }
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               GameObject obj;
               if(!(obj = this.objects[i]).isGroundLayer() && (obj == this.player || obj != this.player)) {
                  this.drawObject(graphics, obj, scrollX, scrollY);
               }
            }
         } else {
            // slow motion: interpolate between previous and current positions
            TileMap map;
            int scrollX = (map = this.currentMap).getScrollX();
            int scrollY = map.getScrollY();
            int blend = FixedMath.div(scrollAccumulator, 2184);

            for(int i = 0; i < this.objectCount; ++i) {
               GameObject obj;
               if((obj = this.objects[i]).isGroundLayer()) {
                  int x;
                  int y;
                  int z;
                  if(obj.isStatic()) {
                     x = obj.getX();
                     y = obj.getY();
                     z = obj.getZ();
                  } else {
                     if(this.canInterpolate(obj)) {
                        x = FixedMath.lerp(obj.getPrevX(), obj.getX(), blend);
                     } else {
                        x = obj.getX();
                     }

                     y = FixedMath.lerp(obj.getPrevY(), obj.getY(), blend);
                     z = FixedMath.lerp(obj.getPrevZ(), obj.getZ(), blend);
                  }

                  obj.draw(graphics, this.diffX(x, scrollX), this.diffXOffset(y, z, scrollY));
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               GameObject obj;
               if(!(obj = this.objects[i]).isGroundLayer()) {
                  if(!obj.isStatic()) {
                     this.canInterpolate(obj);
                  }

                  obj.drawShadow(graphics, this.diffX(obj.getX(), scrollX), this.diffXOffset(0, obj.getZ(), scrollY));
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               GameObject obj;
               if(!(obj = this.objects[i]).isGroundLayer()) {
                  int x;
                  int y;
                  int z;
                  if(obj.isStatic()) {
                     x = obj.getX();
                     y = obj.getY();
                     z = obj.getZ();
                  } else {
                     if(this.canInterpolate(obj)) {
                        x = FixedMath.lerp(obj.getPrevX(), obj.getX(), blend);
                     } else {
                        x = obj.getX();
                     }

                     y = FixedMath.lerp(obj.getPrevY(), obj.getY(), blend);
                     z = FixedMath.lerp(obj.getPrevZ(), obj.getZ(), blend);
                  }

                  obj.draw(graphics, this.diffX(x, scrollX), this.diffXOffset(y, z, scrollY));
               }
            }
         }

         TileMap overlay;
         if((overlay = this.currentMap.getOverlay()) != null) {
            overlay.paint(graphics);
         }
      } else {
         Gfx.setColor(graphics, 0);
         graphics.fillRect(0, 0, width, height);
      }

      if(state == 54) {
         this.paintPlayerOverlay(graphics);
      }

      if(state != 41) {
         this.states.paint(graphics, 0, 0, width, height);
      }

      if(state == 46) {
         int centerX = screen.getWidth() / 2;
         int centerY = screen.getHeight() / 2;
         this.ui.drawText(49, 0, centerX, centerY, 3);
      }

   }

   public final void paintPlayerOverlay(Graphics graphics) {
      if(this.paused) {
         this.drawObject(graphics, this.player, this.currentMap.getScrollX(), this.currentMap.getScrollY());
      }

   }

   protected final void updateStage() {
      GameCanvas game = this.canvas;
      ResourceLoader resources = game.getResources();
      LevelData data = game.getLevelData();
      int world = game.getWorld();
      int stageIndex = game.getStage();
      switch(this.stage) {
      case 0:
         this.sortObjectsAndSave();
         game.advanceLoading();
         ++this.stage;
         this.blinkTimer = 0;
         return;
      case 1: {
         GameCanvas current = this.canvas;
         int currentWorld = current.getWorld();
         int currentStage = current.getStage();
         int track = 9;
         if((currentStage & 1) == 0) {
            track = this.canvas.getLevelData().getWorldValue(currentWorld, 3);
         }

         game.playTrack(track);
         ++this.stage;
         return;
      }
      case 2:
      case 3:
      case 4:
      case 5:
      case 6: {
         long flags;
         if(((flags = data.getStageValue(world, stageIndex, 0) & 0xffffffffL | (long)data.getStageValue(world, stageIndex, 1) << 32) & 0x1000000000L) != 0L) {
            flags |= 4L;
         }

         this.levelFlags = flags;
         int[] colors = new int[]{2515586, 1919843, 15718338, 16579836, 27574};
         int[] altColors = null;
         int variant = 0;
         long feature;
         switch(this.stage) {
         case 2:
            feature = flags & 0x200000L;
            colors = null;
            variant = 0;
            break;
         case 3:
            feature = flags & 0x400000L;
            altColors = new int[]{14540253, 11184810, 15718338, 16579836, 8947848};
            variant = 1;
            break;
         case 4:
            feature = flags & 0x800000L;
            altColors = new int[]{2236962, 1118481, 4473924, 6710886, 14540253};
            variant = 2;
            break;
         case 5:
            feature = flags & 0x1000000L;
            altColors = new int[]{8544806, 6507293, 15718338, 16579836, 11954944};
            variant = 3;
            break;
         default:
            if(((feature = flags & ~0x1e00000L) & 0x100000L) != 0L) {
               variant = -1;
            }

            colors = null;
            break;
         }

         if(feature != 0L && !game.loadFeatureSet(feature, colors, altColors, variant)) {
            break;
         }

         game.advanceLoading();
         ++this.stage;
         return;
      }
      case 7:
         Gfx.loadCommonSprites(resources);
         ++this.stage;
         return;
      case 8: {
         int imageId;
         if((imageId = data.getStageValue(world, stageIndex, 7)) == -1) {
            this.background = null;
         } else {
            this.background = ResourceLoader.loadImage(imageId);
         }

         int tilesId;
         Image tiles;
         if((tilesId = data.getStageValue(world, stageIndex, 3)) == -1) {
            tiles = null;
         } else {
            tiles = ResourceLoader.loadImage(tilesId);
         }

         int mapId;
         TileMap map;
         if((mapId = data.getStageValue(world, stageIndex, 4)) == -1) {
            map = null;
         } else {
            map = new TileMap(mapId, tiles);
         }

         this.currentMap = map;
         int overlayTilesId;
         Image overlayTiles;
         if((overlayTilesId = data.getStageValue(world, stageIndex, 5)) == -1) {
            overlayTiles = tiles;
         } else {
            overlayTiles = ResourceLoader.loadImage(overlayTilesId);
         }

         int overlayId;
         if((overlayId = data.getStageValue(world, stageIndex, 6)) != -1) {
            map.setOverlay(new TileMap(overlayId, overlayTiles));
         }

         this.setViewport(0, 0, game.getWidth(), game.getHeight() - GameCanvas.softKeyHeight);
         ++this.stage;
         return;
      }
      case 9:
         if(data.loadBank(2)) {
            ++this.stage;
            return;
         }
         break;
      case 10:
         if(data.loadBank(3)) {
            ++this.stage;
            return;
         }
         break;
      case 11:
         if(data.loadBank(1)) {
            ++this.stage;
            return;
         }
         break;
      case 12:
         if(stageIndex == 0) {
            int total = 0;
            int[] offsets = this.poolOffsets = new int[7];

            for(int i = 0; i < 7; ++i) {
               offsets[i] = total;
               total += POOL_SIZES[i];
            }

            GameObject[] pool = this.objectPool = new GameObject[total];
            int index = 0;

            for(int i = 0; i < POOL_SIZES[0]; ++i) {
               pool[index++] = new Effect();
            }

            for(int i = 0; i < POOL_SIZES[1]; ++i) {
               pool[index++] = new Enemy();
            }

            for(int i = 0; i < POOL_SIZES[2]; ++i) {
               pool[index++] = new Npc();
            }

            for(int i = 0; i < POOL_SIZES[3]; ++i) {
               pool[index++] = new Item();
            }

            for(int i = 0; i < POOL_SIZES[4]; ++i) {
               pool[index++] = new GameObject();
            }

            for(int i = 0; i < POOL_SIZES[5]; ++i) {
               pool[index++] = new Partner();
            }

            for(int i = 0; i < POOL_SIZES[6]; ++i) {
               pool[index++] = new Prop();
            }

            this.pendingObjects = new GameObject[32];
            this.poolCount = 0;
            this.objects = new GameObject[128];
            this.visibleObjects = new GameObject[128];
            this.visibleIndices = new int[128];
            System.gc();
            this.player = new Player(0, -1);
            this.playerHealth = this.player.getHealth();
            this.placeObject(this.player, 0, false);
            this.spawnQueue = new PowerUp(16, -1);
            this.itemQueue = new PowerUp(15, -1);
            this.effectQueue = new PowerUp(17, -1);
            this.placeObject(this.spawnQueue, 0, false);
            this.placeObject(this.itemQueue, 0, false);
            this.placeObject(this.effectQueue, 0, false);
            this.mapRenderer = new CollisionManager(this, this.player);
         } else {
            this.resetObjects();
         }

         ++this.stage;
         return;
      case 13:
         ++this.stage;
         return;
      case 14:
         this.placeFocus();
         this.startLevel(0);
         this.stage = -1;
         break;
      default:
         break;
      }
   }

   public final void restartLevel() {
      this.canvas.playTrack(1);
      this.loadMapPresentation(this.currentMap, 1);
      this.startFadeIn();
   }

   private void resetObjects() {
      GameObject[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         list[i] = null;
      }

      for(int i = 0; i < this.objectPool.length; ++i) {
         this.objectPool[i].setState(-1);
      }

      this.clearPending();
      this.objectCount = 0;
      this.player.reset();
      this.placeObject(this.spawnQueue, 0, false);
      this.placeObject(this.itemQueue, 0, false);
      this.placeObject(this.effectQueue, 0, false);
      this.placeObject(this.player, 0, false);
      this.bossSprite = null;
      this.activeBoss = null;
      this.mapRenderer.clear();
      this.bossFocus = null;
   }

   public final void onStateEnter(int state) {
      this.ui.reset();
      switch(state) {
      case 40:
         this.showStatus();
         return;
      case 48:
         this.resetStatus();
         return;
      case 50:
         this.resetStatus();
         return;
      case 51:
         this.statGroup = 0;
         this.scoreA = 0;
         this.scoreB = 0;
         this.scoreC = 0;
         this.timeAccum = 0;
         this.canvas.getLevelData().resetProgress();
         return;
      case 62:
         waitTimer = 5900;
         break;
      default:
         break;
      }
   }

   public final void onExit() {}

   public final int handleKeyPress(int state) {
      switch(state) {
      case 40:
         return -4;
      case 48:
         if(!this.isBossIntro()) {
            this.beginFade(400, BANNER_HEIGHT);
         }
         break;
      case 50:
         break;
      case 53:
         return -5;
      case 62:
         return -4;
      case 63:
         return -1;
      default:
         return -2;
      }

      if(this.keyPending) {
         this.keyPending = false;
         return -4;
      }

      return -1;
   }

   public final int handleKeyRelease(int state) {
      switch(state) {
      case 40:
         this.keyPending = true;
         return -5;
      case 48:
         if(!this.isBossIntro()) {
            this.startFadeIn();
         }
         break;
      case 53:
         return -1;
      case 54:
         this.paused = false;
         this.keyPending = true;
         return -5;
      case 61:
         return -5;
      case 62:
      case 63:
         return -1;
      default:
         break;
      }

      return -3;
   }

   public final boolean isKeyEnabled(int state) {
      switch(state) {
      case 55:
      case 56:
      case 58:
      case 59:
      case 60:
      case 63:
         return false;
      default:
         return true;
      }
   }

   public final boolean hasKeyAction(int state) {
      return true;
   }

   public final void onCommand(int command, short argument) {
      GameCanvas game = this.canvas;
      StateStack stack = this.states;
      switch(command) {
      case 5:
         this.ui.scroll(1);
         return;
      case 6:
         this.ui.scroll(-1);
         return;
      case 12:
         if(this.textShown) {
            if(!this.ui.isScrolling()) {
               if(stack.getState() == 49) {
                  ++this.commandIndex;
                  this.pendingRetry = !this.hasCommand();
                  return;
               }

               this.pendingRetry = true;
               return;
            }

            this.ui.scroll(1);
            return;
         }

         return;
      case 13:
         this.exitLevel();
         return;
      case 17: {
         GameCanvas.restarting = true;
         game.restart();
         int track = 9;
         if((game.getStage() & 1) == 0) {
            track = game.getLevelData().getWorldValue(game.getWorld(), 3);
         }

         game.playTrack(track);
         return;
      }
      case 18:
         game.setSoundEnabled(!game.isSoundEnabled());
         game.applySound();
         game.saveSettings();
         return;
      case 19:
         game.storeLives(0);
         this.states.open(1, 8);
         return;
      case 20:
         game.storeLives(0);
         GameCanvas.resetScore();
         this.states.open(1, 9);
         return;
      case 21:
         if(this.statGroup != 3) {
            this.scoreA = GameCanvas.getScore();
            this.scoreB = GameCanvas.getBonus();
            this.scoreC = this.scoreA + this.scoreB;
            this.statGroup = 3;
            return;
         }

         game.storeLives(this.remainingTicks);
         this.states.open(1, 10);
         return;
      case 22:
         stack.setState(41);
         GameCanvas.resetScore();
         return;
      case 25:
         this.states.setState(42);
         return;
      case 26:
         this.states.pop();
         this.mapRenderer.cancel();
         this.notifyPartners();
         this.advanceLevel();
         return;
      case 27:
         this.states.pop();
         this.finishLevel();
         return;
      case 28:
         this.player.setHealth(this.player.getMaxHealth());
         break;
      case 29:
         this.mapRenderer.cancel();
         this.notifyPartners();
         break;
      case 30:
         this.activeQueue = this.itemQueue;
         this.itemQueue.activate(this);
         this.canvas.pauseRequested = false;
         break;
      case 31:
         this.activeQueue = this.spawnQueue;
         this.spawnQueue.activate(this);
         this.canvas.pauseRequested = false;
         break;
      case 32:
         this.activeQueue = this.effectQueue;
         this.effectQueue.activate(this);
         this.canvas.pauseRequested = false;
         break;
      case 35:
         break;
      default:
         return;
      }

      this.states.pop();
   }

   public final MutableString getMutableString(int id) {
      GameCanvas game = this.canvas;
      StateStack stack = this.states;
      UiManager text = this.ui;
      LevelData data = this.canvas.getLevelData();
      switch(id) {
      case 1:
      case 5:
         return text.getEmpty();
      case 3:
         switch(stack.getState()) {
         case 59:
            return text.getText(42);
         case 60:
            return text.getText(44);
         default:
            break;
         }
         break;
      case 8:
         return text.getText(game.textId(34));
      case 9:
         return text.getText(game.textId(37));
      case 10:
         return text.getText(game.textId(36));
      case 17:
         return text.getText(game.getLevelData().getStageValue(game.getWorld(), game.getStage(), 2));
      case 18:
         return text.getText(game.getLevelData().getWorldValue(game.getWorld(), 1));
      case 20:
         switch(stack.getState()) {
         case 47:
         case 55:
         case 56:
            return text.getText(12);
         case 48:
            return text.getText(9);
         case 50:
            return text.getText(19);
         case 58:
            return text.getText(10);
         case 59:
         case 60:
            return text.getText(14);
         default:
            break;
         }
         break;
      case 21:
         switch(stack.getState()) {
         case 47:
         case 55:
         case 56:
         case 58:
            return text.getText(10);
         case 48:
            return text.getText(16);
         case 50:
            return text.getText(8);
         case 59:
         case 60:
            return text.getText(15);
         default:
            break;
         }
         break;
      case 22:
         return new MutableString("-");
      case 23:
         return new MutableString("-");
      case 24:
         return new MutableString("-");
      case 25: {
         MutableString result = this.ui.begin();
         this.ui.append("x");
         this.ui.appendNumber(Math.max(0, this.remainingTicks - 1));
         return result;
      }
      case 26: {
         MutableString result = this.ui.begin();
         if(this.states.getState() == 51) {
            this.ui.appendNumber(this.scoreA);
         } else {
            this.ui.appendNumber(GameCanvas.getScore());
         }

         return result;
      }
      case 27: {
         MutableString result = this.ui.begin();
         this.ui.appendNumber(this.scoreB);
         return result;
      }
      case 28: {
         MutableString result = this.ui.begin();
         this.ui.appendNumber(this.scoreC);
         return result;
      }
      case 29: {
         MutableString result = this.ui.begin();
         int best = Math.max(data.getHighScore(this.canvas.getWorld()), this.scoreC);
         this.ui.appendNumber(best);
         return result;
      }
      default:
         break;
      }

      new StringBuffer("unknown mutable string: ").append(id).toString();
      return null;
   }

   private static int pickClamped(GameObject obj, int shown, int actual, int flashTimer, boolean steady) {
      if(obj == null) {
         return -1;
      }

      int value;
      if(actual > shown) {
         value = shown;
      } else if(steady && flashTimer > 0) {
         value = shown;
      } else if(!steady && flashTimer > 0 && flashTimer / 33 % 2 == 0) {
         value = shown;
      } else {
         value = actual;
      }

      return FixedMath.mul(1000 << 16, FixedMath.div(value, obj.getMaxHealth())) >> 16;
   }

   public final int getStatusValue(int id) {
      switch(id) {
      case 7:
         return pickClamped(this.player, this.playerHealth, this.player.getHealth(), this.hitFlashTimer, false);
      case 8:
         return pickClamped(this.player, this.playerHealth, this.player.getHealth(), this.hitFlashTimer, true);
      case 9:
         if(this.activeBoss == null) {
            return -1;
         }

         return pickClamped(this.activeBoss, this.bossHealth, this.bossMaxHealth, this.bossFlashTimer, false);
      case 10:
         if(this.activeBoss == null) {
            return -1;
         }

         return pickClamped(this.activeBoss, this.bossHealth, this.bossMaxHealth, this.bossFlashTimer, true);
      case 11:
         if(this.activeBoss == null) {
            return -1;
         }
         break;
      case 12:
         if(!this.hasFlag(1) && !this.isSectionCleared()) {
            return -1;
         }

         if(this.currentLevel == this.currentMap.getSectionCount() - 1 && (this.player.getState() == 115 || this.player.getState() == 116)) {
            return -1;
         }
         break;
      case 13:
         if(this.blinkTimer / 100 % 2 == 0) {
            return -1;
         }
         break;
      default:
         break;
      }

      return 0;
   }

   public final void paintCommand(Graphics graphics, int id, int left, int top, int right, int bottom) {
      switch(id) {
      case 2: {
         if(this.hasCommand()) {
            this.paintPrompt(graphics, left, top, right, bottom, this.commandBuffer[this.commandIndex]);
            return;
         }

         Timeline current;
         TimelineEvent event;
         int promptId;
         if((current = this.timeline) != null && (event = current.getCurrentEvent()) != null && (promptId = event.getPromptId()) != -1) {
            this.paintPrompt(graphics, left, top, right, bottom, promptId);
         }

         return;
      }
      case 3:
         this.ui.drawBox(1, left, top, right, bottom, 72, 20);
         break;
      default:
         break;
      }
   }

   public final void showLeftSoft() {
      this.scrollState.play(190, 16);
   }

   public final void showRightSoft() {
      this.scrollState.play(189, 16);
   }

   public final void paintSoftKey(Graphics graphics, int id, int x, int y) {
      switch(id) {
      case 2:
         Gfx.drawSprite(graphics, 188, 0, x, y);
         return;
      case 7:
         this.scrollState.paint(graphics, x, y);
         return;
      case 8: {
         int icon;
         if((icon = this.activeBoss != null ? this.activeBoss.getIcon() : -1) != -1) {
            if(GameCanvas.flipped) {
               icon ^= 0x4000;
            }

            Gfx.drawSprite(graphics, icon, 0, x, y);
         }
         break;
      }
      case 9:
         Gfx.drawSprite(graphics, 14, 0, x, y);
         return;
      case 10:
         Gfx.drawSprite(graphics, 15, 0, x, y);
         return;
      case 11:
         Gfx.drawSprite(graphics, 16, 0, x, y);
         return;
      case 12:
         Gfx.drawSprite(graphics, 17, 0, x, y);
         return;
      case 13:
         Gfx.drawSprite(graphics, 18, 0, x, y);
         return;
      case 14:
         Gfx.drawSprite(graphics, 19, 0, x, y);
         return;
      case 15:
         this.canvas.paintSoftKeys(graphics);
         return;
      default:
         break;
      }
   }

   private GameObject takeFromPool(int pool) {
      int start = this.poolOffsets[pool];
      int size = POOL_SIZES[pool];
      GameObject[] all = this.objectPool;

      for(int i = start; i < start + size; ++i) {
         GameObject obj;
         if((obj = all[i]).getState() == -1) {
            return obj;
         }
      }

      new StringBuffer("Couldn\'t create object in pool ").append(pool).append(" -- no more free objects").toString();
      return all[start];
   }

   private GameObject spawnFromPool(int pool, int type, int id) {
      GameObject obj;
      if((obj = this.takeFromPool(pool)) != null) {
         obj.init(type, id);
      }

      return obj;
   }

   private Enemy spawnEnemy(int type, int id, int first, int second, Prop escort) {
      Enemy enemy;
      if((enemy = (Enemy)this.takeFromPool(1)) != null) {
         enemy.setup(type, id, first, second, escort);
      }

      return enemy;
   }

   private void clearPending() {
      for(int i = 0; i < this.poolCount; ++i) {
         this.pendingObjects[i] = null;
      }

      this.poolCount = 0;
   }

   private GameObject trackPending(GameObject obj) {
      this.pendingObjects[this.poolCount++] = obj;
      return obj;
   }

   public final GameObject[] getObjects() {
      return this.objects;
   }

   public final int getObjectCount() {
      return this.objectCount;
   }

   private void startLevel(int level) {
      this.stateFlags = 24;
      this.currentLevel = level;
      this.zoomFixed = 65536;
      this.cameraTarget = 0;
      this.resetObjects();
      this.currentMap.reset();
      this.clearSelectionAll();
      this.loadMap(level, true);
   }

   public final GameObject createObject(int x, int y, int z, int id, int type, boolean sorted) {
      GameObject created;
      switch(type) {
      case 3:
      case 4:
      case 5:
      case 15:
      case 16:
      case 17:
         created = this.spawnFromPool(3, type, id);
         break;
      case 6:
      case 7:
      case 14:
         created = this.spawnFromPool(2, type, id);
         break;
      case 18:
      case 22:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 51:
      case 52:
      case 53:
         created = this.spawnFromPool(6, type, id);
         break;
      case 23:
      case 94:
      case 96:
         created = this.spawnFromPool(4, type, id);
         break;
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
         created = this.spawnFromPool(5, type, id);
         break;
      case 68:
         created = this.trackPending(new Trigger(type, id));
         break;
      case 69:
         created = this.spawnEnemy(type, id, 0, 0, null);
         break;
      case 70:
         created = this.spawnEnemy(type, id, 2, 2, null);
         break;
      case 71:
         created = this.spawnEnemy(type, id, 3, 1, null);
         break;
      case 72:
         created = this.spawnEnemy(type, id, 1, 3, null);
         break;
      case 73:
         created = this.spawnEnemy(69, id, 0, 0, this.spawnCombatant(20, id));
         break;
      case 76:
         created = this.spawnEnemy(69, id, 0, 0, this.spawnCombatant(19, id));
         break;
      case 77:
         created = this.spawnEnemy(69, id, 0, 0, this.spawnCombatant(32, id));
         break;
      case 79:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 90:
      case 91:
         switch(type) {
         case 79:
            this.bossSprite = new Boss79(type, id);
            break;
         case 80:
            this.bossSprite = new Boss80(type, id);
            break;
         case 81:
            this.bossSprite = new Boss81(type, id);
            break;
         case 82:
            this.bossSprite = new Boss82(type, id);
            break;
         case 83:
            this.bossSprite = new Boss83(type, id);
            break;
         case 84:
            this.bossSprite = new Boss84(type, id);
            break;
         case 85:
            this.bossSprite = new Boss85(type, id);
            break;
         case 86:
            this.bossSprite = new Boss86(type, id);
            break;
         case 87:
            this.bossSprite = new Boss87(type, id);
            break;
         case 88:
            this.bossSprite = new Boss88(type, id);
            break;
         case 90:
            this.bossSprite = new Boss90(type, id);
            break;
         case 91:
            this.bossSprite = new Boss91(type, id);
            break;
         default:
            new StringBuffer("invalid boss type: ").append(type).toString();
            break;
         }

         if(this.bossSprite.hasHealthBar()) {
            this.activeBoss = this.bossSprite;
            this.bossHealth = this.bossSprite.getMaxHealth();
            this.bossMaxHealth = this.bossSprite.getMaxHealth();
            this.bossFocus = this.bossSprite;
         }

         created = this.bossSprite;
         break;
      case 89:
         created = this.trackPending(new Boss88(type, id));
         break;
      case 92:
         created = this.trackPending(new Spawner(type, id));
         break;
      case 98:
      case 99:
      case 100:
      case 101:
      case 102:
         created = this.spawnFromPool(0, type, id);
         break;
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
         created = this.spawnFromPool(0, type, id);
         break;
      case 110:
         created = this.spawnFromPool(4, type, id);
         break;
      case 111:
      case 112:
      case 113:
         created = this.trackPending(new TargetObject(type, id));
         break;
      default:
         System.out.println(new StringBuffer("unknown object type: ").append(type).toString());
         created = null;
         break;
      }

      GameObject obj = created;
      if(created != null) {
         obj.setPosition(x, y, z);
         obj.resetInterpolation();
         this.placeObject(obj, z, sorted);
         this.mapRenderer.add(obj);
      }

      return obj;
   }

   public final Prop spawnCombatant(int type, int id) {
      Prop prop;
      (prop = (Prop)this.spawnFromPool(6, type, id)).clearFlags(2);
      prop.setState(11);
      this.placeObject(prop, 0, true);
      return prop;
   }

   public final void spawnMarker(GameObject source) {
      GameObject marker;
      (marker = this.createObject(0, 0, 0, -1, 94, true)).setLifetime(90);
      marker.attachTo(source);
      marker.setFacing(source.isFacingLeft());
   }

   public final void spawnPair(GameObject source, int unused, int second) {
      int[] box = this.bufferA;
      source.getHitBox(box, 1, true);
      GameObject first;
      (first = this.createObject(0, 0, 0, -1, 94, true)).setLifetime(90);
      first.setFromBox(box);
      first.setFacing(source.isFacingLeft());
      if(second >= 0) {
         source.getHitBox(box, second, true);
         GameObject other;
         (other = this.createObject(0, 0, 0, -1, 94, true)).setLifetime(90);
         other.setFromBox(box);
         other.setFacing(!source.isFacingLeft());
      }

   }

   // bubble sort of the draw order by depth
   private void sortObjects() {
      GameObject[] list = this.objects;
      int count;
      if((count = this.objectCount) <= 1) {
         return;
      }

      if(this.getStageIndex() == 5 && this.findByType(14) != null) {
         for(int pass = 0; pass < count; ++pass) {
            boolean swapped = false;

            for(int i = 0; i < count - pass - 1; ++i) {
               GameObject current = list[i];
               GameObject next;
               int nextDepth = (next = list[i + 1]).getZ() - next.getX();
               int currentDepth = current.getZ() - current.getX();
               if(!next.isAlwaysOnTop() && !current.isAlwaysBehind() && (nextDepth < currentDepth || nextDepth == currentDepth && next.getZ() < current.getZ() || current.isAlwaysOnTop() || next.isAlwaysBehind())) {
                  list[i] = next;
                  list[i + 1] = current;
                  swapped = true;
               }
            }

            if(!swapped) {
               return;
            }
         }

         return;
      }

      for(int pass = 0; pass < count; ++pass) {
         boolean swapped = false;

         for(int i = 0; i < count - pass - 1; ++i) {
            GameObject current = list[i];
            GameObject next;
            if(!(next = list[i + 1]).isAlwaysOnTop() && !current.isAlwaysBehind() && (next.getZ() < current.getZ() || current.isAlwaysOnTop() || next.isAlwaysBehind())) {
               list[i] = next;
               list[i + 1] = current;
               swapped = true;
            }
         }

         if(!swapped) {
            break;
         }
      }

   }

   public final boolean placeObject(GameObject obj, int depth, boolean sorted) {
      int index = 0;
      if(this.objectCount == this.objects.length) {
         return false;
      }

      if(!sorted) {
         index = this.objectCount;
      } else if(this.objectCount > 0) {
         for(index = 0; index < this.objectCount && depth <= this.objects[index].getZ(); ++index) {
         }
      }

      GameObject[] list = this.objects;
      int count = this.objectCount;
      GameObject carried = list[index];

      for(int i = index + 1; i <= count; ++i) {
         GameObject displaced = list[i];
         list[i] = carried;
         carried = displaced;
      }

      list[index] = obj;
      ++this.objectCount;
      return true;
   }

   public final int collectTargets(int[] area, int mask, boolean withDepth, boolean onlyFlagged) {
      int[] bounds = this.tmpBoundsA;
      GameObject[] list = this.objects;
      GameObject[] found = this.visibleObjects;
      int[] depths = this.visibleIndices;
      int count = 0;
      if(withDepth) {
         for(int i = 0; i < this.objectCount; ++i) {
            GameObject obj = list[i];
            if((!onlyFlagged || obj.hasFlag(2)) && (obj.getCategory() & mask) != 0) {
               obj.getBounds(bounds);
               if(CollisionManager.overlaps(area, bounds)) {
                  int depth = CollisionManager.overlapDepth(area, bounds);
                  found[count] = obj;
                  depths[count] = depth;
                  ++count;
               }
            }
         }

         return count;
      }

      for(int i = 0; i < this.objectCount; ++i) {
         GameObject obj = list[i];
         if((!onlyFlagged || obj.hasFlag(2)) && (obj.getCategory() & mask) != 0) {
            obj.getBounds(bounds);
            if(CollisionManager.overlaps(area, bounds)) {
               found[count] = obj;
               ++count;
            }
         }
      }

      return count;
   }

   public final int countNear(int x, int z, int radius, int mask) {
      GameObject[] list = this.objects;
      GameObject[] found = this.visibleObjects;
      int range = radius >> 16;
      int centerX = x >> 16;
      int centerZ = z >> 16;
      int count = 0;
      int rangeSquared = range * range;

      for(int i = 0; i < this.objectCount; ++i) {
         GameObject obj;
         if(((obj = list[i]).getCategory() & mask) != 0) {
            int dx = (obj.getX() >> 16) - centerX;
            int dz = (obj.getZ() >> 16) - centerZ;
            if(dx * dx + dz * dz <= rangeSquared) {
               found[count] = obj;
               ++count;
            }
         }
      }

      return count;
   }

   public final GameObject[] getVisibleObjects() {
      return this.visibleObjects;
   }

   public final int[] getVisibleIndices() {
      return this.visibleIndices;
   }

   public final GameObject findByType(int type) {
      GameObject[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         if(list[i].getType() == type) {
            return list[i];
         }
      }

      return null;
   }

   public final int countByType(int type) {
      GameObject[] list = this.objects;
      GameObject[] found = this.visibleObjects;
      int count = 0;

      for(int i = 0; i < this.objectCount; ++i) {
         if(list[i].getType() == type) {
            found[count++] = list[i];
         }
      }

      return count;
   }

   public final GameObject[] getVisibleObjectsAlt() {
      return this.visibleObjects;
   }

   public final GameObject findNearest(GameObject source, int unused, GameObject ignored) {
      GameObject[] list = this.objects;
      GameObject nearest = null;
      int best = Integer.MAX_VALUE;
      int sourceX = source.getX() >> 16;
      int sourceZ = source.getZ() >> 16;

      for(int i = 0; i < this.objectCount; ++i) {
         GameObject obj;
         if((obj = list[i]) != null && obj.getType() == 14) {
            int dx = (obj.getX() >> 16) - sourceX;
            int dz = (obj.getZ() >> 16) - sourceZ;
            int distance;
            if((distance = dx * dx + dz * dz) < best) {
               best = distance;
               nearest = obj;
            }
         }
      }

      return nearest;
   }

   public final Partner findPartnerOf(int id) {
      for(int i = 0; i < this.objectCount; ++i) {
         GameObject obj;
         Partner partner;
         if((obj = this.objects[i]).isAvailable(this) && obj.isPartner() && (partner = (Partner)obj).getId() == id) {
            return partner;
         }
      }

      return null;
   }

   public final boolean isSolidAt(int x, int z) {
      TileMap map = this.currentMap;
      int pixelX = x >> 16;
      int pixelY = FixedMath.mul(z, 39321) - 0 >> 16;
      int tileX = pixelX >> 4;
      int tileY = pixelY >> 4;
      if(tileX >= 0 && tileX < map.getWidthTiles() && tileY >= 0 && tileY < map.getHeightTiles()) {
         if((map.getTile(tileX, tileY) & 1) != 0) {
            return false;
         }

         return true;
      }

      return false;
   }

   public final boolean isBlockedRect(int[] area, int mask) {
      TileMap map = this.currentMap;
      int[] tiles;
      CollisionManager.copy(tiles = this.tmpBoundsB, area);
      tiles[0] >>= 20;
      tiles[1] >>= 20;
      tiles[2] >>= 20;
      tiles[3] >>= 20;
      if(tiles[0] >= 0 && tiles[1] < map.getWidthTiles() && tiles[2] >= 0 && tiles[3] < map.getHeightTiles()) {
         int centerX = tiles[0] + (tiles[1] - tiles[0] >> 1);
         int centerY = tiles[2] + (tiles[3] - tiles[2] >> 1);
         if((map.getTile(tiles[0], tiles[2]) & 1) == 0 && (map.getTile(tiles[1], tiles[2]) & 1) == 0 && (map.getTile(tiles[0], tiles[3]) & 1) == 0 && (map.getTile(tiles[1], tiles[3]) & 1) == 0 && (map.getTile(centerX, centerY) & 1) == 0) {
            if(mask > 0 && this.collectTargets(area, mask, false, true) > 0) {
               return false;
            }

            return true;
         }

         return false;
      }

      return false;
   }

   private static void advanceScroll(int step, int fixedStep) {
      scrollFixed = fixedStep;
      scrollAccumulator += scrollFixed;
      scrollTicks = 0;

      while(scrollAccumulator > 2184) {
         ++scrollTicks;
         scrollAccumulator -= 2184;
      }

   }

   public static int getScrollFixed() {
      return scrollFixed;
   }

   public static int getScrollTicks() {
      return scrollTicks;
   }

   private void setFlag(int flag) {
      this.stateFlags |= flag;
   }

   private void clearFlag(int flag) {
      this.stateFlags &= ~flag;
   }

   public final boolean hasFlag(int flag) {
      if((this.stateFlags & flag) != 0) {
         return true;
      }

      return false;
   }

   private void placeFocus() {
      int left = this.currentMap.getSectionLeft(0);
      int bottom = this.currentMap.getHeightTiles() << 20;
      this.currentMap.scrollTo(left, bottom - viewHeightFixed);
   }

   public final int getCameraX() {
      return this.currentMap.getScrollX();
   }

   public final int getCameraY() {
      return this.currentMap.getScrollY();
   }

   public final void setBossFocus(GameObject obj) {
      this.bossFocus = obj;
   }

   public final void setSecondaryFocus(GameObject obj) {
      this.secondaryFocus = obj;
   }

   public final GameObject getFocusObject() {
      return this.secondaryFocus;
   }

   private int clampCameraX(int x) {
      int halfWidth = this.canvas.getWidth() << 16 >> 1;
      int left = this.currentMap.getAnchorLeft(this.anchorIndex);
      int right = this.currentMap.getAnchorRight(this.anchorIndex);
      return Math.min(Math.max(x, left + halfWidth), right - halfWidth);
   }

   private int clampCameraXToSection(int x) {
      int width;
      int halfWidth = (width = this.canvas.getWidth() << 16) >> 1;
      int left = this.getSectionLeft();
      int right = this.getSectionRight();
      int result;
      if(this.canvas.getWidth() >= this.canvas.getHeight() && right - left <= width) {
         if(this.currentLevel == this.currentMap.getSectionCount() - 1) {
            result = right - halfWidth;
         } else {
            result = left + halfWidth;
         }
      } else {
         result = Math.min(Math.max(x, left + halfWidth), right - halfWidth);
      }

      return result;
   }

   private int clampCameraY(int y) {
      int lower = Math.max(y, this.getSectionTop() + (viewHeightFixed >> 1));
      return Math.min(this.getSectionBottom() - (viewHeightFixed >> 1), lower);
   }

   private int clampCameraXToObject(int x, GameObject obj) {
      int halfWidth = this.canvas.getWidth() << 16 >> 1;
      int left;
      int right = (left = obj.getX() + obj.getBoxX()) + obj.getBoxWidth();
      return Math.max(Math.min(x, left + halfWidth), right - halfWidth);
   }

   public final void setFocus(GameObject obj, int speed) {
      this.focusTarget = obj;
      this.cameraSpeed = speed;
      this.setFlag(2);
      if(obj == null) {
         this.setFlag(8);
         return;
      }

      this.clearFlag(8);
   }

   public final boolean isInputEnabled() {
      if((this.stateFlags & 2) == 0) {
         return true;
      }

      return false;
   }

   public final void setCameraStep(int duration) {
      this.cameraTarget = duration << 6;
      this.cameraVelX = 3932160;
      this.cameraVelY = 4325376;
      this.cameraFriction = 6553;
      this.canvas.vibrate(duration);
   }

   public final void resetCamera() {
      this.cameraTarget = 0;
      this.canvas.vibrate(0);
   }

   public final void advanceLevel() {
      if(this.currentMap.getOutroTimeline(this.currentLevel) != -1) {
         this.states.setState(43);
         return;
      }

      this.advanceCommand();
   }

   public final boolean isPlayerLocked() {
      if((this.stateFlags & 1) != 0) {
         return true;
      }

      return false;
   }

   private final void loadMap(int level, boolean start) {
      TileMap map;
      if((map = this.currentMap).getIntroTimeline(level) != -1) {
         this.states.setState(45);
      } else {
         int state;
         if((state = this.states.getState()) != 50 && state != 43) {
            this.states.setState(50);
         }
      }

      this.currentLevel = level;
      if(start) {
         int startX = map.getStartX(level);
         int startY = map.getStartY(level);
         int startZ = FixedMath.mul(startY, 109226);
         this.player.setPosition(startX, 0, startZ);
         this.player.spawn();
      } else {
         this.setFlag(1);
         this.player.clearFlags(96);
         this.player.setFlags(1024);
      }

      this.hostileCount = 0;

      for(int i = 0; i < this.objectCount; ++i) {
         this.objects[i].clearFlags(4096);
      }

      this.clearSelectionAll();
      this.mapRenderer.setMode(this.canvas.getLevelData().getSectionParam(this.getStageIndex(), level));
      int levelBit = 1 << level;
      int previousBit = level <= 0 ? 0 : 1 << level - 1;
      int spawnCount = map.getSpawnCount();
      short[] spawns = map.getSpawnData();

      for(int i = 0; i < spawnCount; ++i) {
         int base = i << 3;
         short mask;
         if(((mask = spawns[base + 7]) & levelBit) != 0 && (mask & previousBit) == 0) {
            int spawnX = spawns[base + 3] << 16;
            int spawnY = spawns[base + 4] << 16;
            GameObject obj;
            if((obj = this.createObject(spawnX, 0, FixedMath.mul(spawnY, 109226), mask, spawns[base], true)) != null) {
               obj.setSpawnArg(spawns[base + 1]);
               obj.setSpawnMode(spawns[base + 2]);
               obj.setSpawnDelay(spawns[base + 5]);
               if(obj.isHostile()) {
                  obj.setFlags(4096);
                  ++this.hostileCount;
               }

               this.trySpecialHit(i, obj);
            }
         }
      }

      int markerCount = map.getMarkerCount();
      short[] markers = map.getMarkerData();

      markerLoop:
      for(int i = 0; i < markerCount; ++i) {
         int base = i << 2;
         short mask;
         if(((mask = markers[base + 3]) & levelBit) != 0 && (mask & previousBit) == 0) {
            int markerX = markers[base + 1] << 16;
            int markerY = markers[base + 2] << 16;
            int markerZ = FixedMath.mul(markerY, 109226);
            short item;
            if((item = markers[base]) != -1) {
               GameObject obj;
               (obj = this.spawnFromPool(4, 10, mask)).setPosition(markerX, 0, markerZ);
               this.placeObject(obj, markerZ, true);
               if(Config.getRegion() == 1) {
                  for(int j = 0; j < BONUS_IDS.length; ++j) {
                     if(item == BONUS_IDS[j]) {
                        obj.setItem(391);
                        continue markerLoop;
                     }
                  }
               }

               obj.setItem(item);
            }
         }
      }

      this.sortObjects();
   }

   private void advanceCommand() {
      if(this.currentLevel < this.currentMap.getSectionCount() - 1) {
         this.loadMap(this.currentLevel + 1, false);
         return;
      }

      if(this.currentMap.getOutroTimeline(this.currentLevel) == -1) {
         if(this.itemQueue.isActive()) {
            this.itemQueue.deactivate(this);
         }

         this.clearFlag(8);
         this.player.walkOff();
         return;
      }

      this.finishLevel();
   }

   private void collectItems() {
      int levelBit = 1 << this.currentLevel;
      int count = this.objectCount;
      GameObject[] list = this.objects;

      for(int i = 0; i < count; ++i) {
         GameObject obj;
         if(((obj = list[i]).getSectionMask() & levelBit) == 0 && obj.isSectionBound()) {
            obj.remove();
         }
      }

   }

   public final void finishLevel() {
      GameCanvas game;
      LevelData data = (game = this.canvas).getLevelData();
      int world = game.getWorld();
      int stageIndex;
      if((stageIndex = game.getStage()) < data.getWorldValue(world, 0) - 1) {
         game.setStage(stageIndex + 1);
         this.states.setState(40);
         this.stage = 0;
         return;
      }

      if(world < data.getWorldCount() - 1 - 1) {
         GameCanvas.addBonus(1000);
         this.states.setState(51);
         return;
      }

      data.recordScore(this.canvas.getWorld(), GameCanvas.getTotalScore());
      data.save();
      this.states.setState(61);
   }

   public final int getStageIndex() {
      return (this.canvas.getWorld() << 2) + this.canvas.getStage();
   }

   public final int getCurrentLevel() {
      return this.currentLevel;
   }

   public final int getSectionLeft() {
      return this.currentMap.getSectionLeft(this.currentLevel);
   }

   public final int getSectionRight() {
      return this.currentMap.getSectionRight(this.currentLevel);
   }

   public final int getSectionTop() {
      return this.currentMap.getSectionTop(this.currentLevel);
   }

   public final int getSectionBottom() {
      return this.currentMap.getSectionBottom(this.currentLevel);
   }

   public final int getViewLeft() {
      return this.currentMap.getScrollX();
   }

   public final int getViewRight() {
      return this.currentMap.getScrollX() + (this.canvas.getWidth() << 16);
   }

   public final int getViewTop() {
      return this.currentMap.getScrollY();
   }

   public final int getViewBottom() {
      return this.currentMap.getScrollY() + (this.canvas.getHeight() << 16);
   }

   public final int getScrollX() {
      return this.currentMap.getScrollX();
   }

   public final int getScrollY() {
      return this.currentMap.getScrollY();
   }

   private void sortObjectsAndSave() {
      long flags = this.levelFlags & ~0x20L;
      this.canvas.setFeatures(flags, -1);
   }

   public final TileMap getMap() {
      return this.currentMap;
   }

   private void setViewport(int x, int y, int width, int height) {
      if(this.currentMap == null) {
         return;
      }

      this.currentMap.setViewport(0, 0, width, height);
      offsetFixedX = 0 << 16;
      viewWidthFixed = width << 16;
      viewHeightFixed = height << 16;
   }

   private void drawObject(Graphics graphics, GameObject obj, int scrollX, int scrollY) {
      obj.draw(graphics, this.diffX(obj.getX(), scrollX), this.diffXOffset(obj.getY(), obj.getZ(), scrollY));
   }

   private boolean canInterpolate(GameObject obj) {
      int dx = obj.getX() - obj.getPrevX();
      int left;
      int right = (left = obj.getX() + obj.getBoxX()) + obj.getBoxWidth();
      int top;
      int bottom = (top = obj.getZ() + obj.getBoxZ()) + obj.getBoxDepth();
      int tileLeft = left + dx >> 20;
      int tileRight = right + dx >> 20;
      int tileTop = FixedMath.mul(top, 39321) >> 20;
      int tileBottom = FixedMath.mul(bottom, 39321) >> 20;
      if(right + dx <= this.getSectionRight() && left + dx >= this.getSectionLeft() && (this.currentMap.getTile(tileLeft, tileTop) & 1) == 0 && (this.currentMap.getTile(tileRight, tileTop) & 1) == 0 && (this.currentMap.getTile(tileLeft, tileBottom) & 1) == 0 && (this.currentMap.getTile(tileRight, tileBottom) & 1) == 0) {
         return true;
      }

      return false;
   }

   public static int identity(int value) {
      return value;
   }

   public static int scaleY(int value) {
      return FixedMath.mul(value, 109226);
   }

   private static int scaleX(int value) {
      return FixedMath.mul(value, 39321);
   }

   public final int diffX(int x, int scrollX) {
      return (x + 32768 >> 16) - (scrollX + 32768 >> 16);
   }

   public final int diffXOffset(int y, int z, int scrollY) {
      int projected = scaleX(z);
      return (projected - y + 32768 >> 16) - (scrollY + 32768 >> 16) + (offsetFixedX >> 16);
   }

   private void loadMapPresentation(TileMap map, int timelineId) {
      this.currentMap = map;
      Timeline current;
      (current = map.getTimeline(timelineId)).setFont(GameCanvas.getFont());
      current.setOrigin(map.getScrollX() >> 16, map.getScrollY() >> 16);
      int focusX = this.player.getX() + this.player.facingOffset(1966080);
      int focusY = FixedMath.mul(this.player.getZ() - 1966080, 39321);
      int halfWidth = viewWidthFixed >> 1;
      if(focusX < this.getSectionLeft() + halfWidth) {
         focusX = this.getSectionLeft() + halfWidth;
      } else if(focusX > this.getSectionRight() - halfWidth) {
         focusX = this.getSectionRight() - halfWidth;
      }

      if(this.bossSprite != null) {
         int bossRight = this.bossSprite.getX() + this.bossSprite.getBoxX() + this.bossSprite.getBoxWidth();
         if(focusX + halfWidth < bossRight) {
            focusX = bossRight - halfWidth;
         }
      }

      current.setFocus(focusX >> 16, focusY >> 16);
      current.setActive(true);
      this.timeline = current;
      this.pendingRetry = false;
      this.textShown = false;

      for(int i = 0; i < map.getTriggerCount(); ++i) {
         if(!map.isTriggerUsed(i) && map.getTriggerType(i) == 68) {
            map.useTrigger(i);
            this.anchorIndex = i;
            this.setFlag(32);
            break;
         }
      }

      this.updateCamera();
      this.states.push(48);
   }

   private void exitLevel() {
      if(this.timeline.getId() == 1 && this.getStageIndex() == 23) {
         this.finishLevel();
         return;
      }

      this.states.pop();
      this.timeline = null;
      this.clearFlag(32);
      this.setFlag(4);
   }

   private void updateCamera() {
      int focusX = this.timeline.getFocusX() << 16;
      int focusY = this.timeline.getFocusY() << 16;
      int cameraX;
      int cameraY;
      if(this.hasFlag(32)) {
         cameraX = this.clampCameraX(focusX);
         cameraY = this.clampCameraY(focusY);
      } else {
         cameraX = this.clampCameraXToSection(focusX);
         cameraY = this.clampCameraY(focusY);
      }

      this.currentMap.scrollTo(cameraX - (viewWidthFixed >> 1), cameraY - (viewHeightFixed >> 1));
   }

   private void tickCommand(int delta) {
      if(this.pendingRetry && this.retryWait == 0) {
         this.retryWait = this.retryWaitMax;
         return;
      }

      if(this.retryWait > 0) {
         this.retryWait -= delta;
         if(this.retryWait < 0) {
            this.retryWait = 0;
            if(this.pendingRetry) {
               this.commandBuffer[this.commandIndex++] = -1;
               if(this.commandIndex == 3) {
                  this.commandIndex = 0;
               }
            }
         }
      }

   }

   private void paintPrompt(Graphics graphics, int left, int top, int right, int bottom, int promptId) {
      int style;
      switch(promptId) {
      case 107:
         style = 1;
         break;
      case 108:
      case 109:
         style = 3;
         break;
      default:
         style = 2;
         break;
      }

      int icon = -1;
      int iconLength = 0;
      int boxStyle = 0;
      if(style != 0) {
         left += 4;
         right -= 4;
         top += 4;
         if(!this.textShown) {
            int lines = this.ui.getLineCount(promptId, 0, right - left);
            this.textWidth = this.ui.getLineHeight(0) * lines;
         }

         bottom = top + this.textWidth;
      }

      switch(style) {
      case 1:
         if(this.bossSprite != null) {
            icon = promptIcon(this.bossSprite.isRightOf(this.player));
         } else {
            icon = 77;
         }

         boxStyle = 1;
         break;
      case 2:
         if(this.bossSprite != null) {
            icon = promptIcon(this.player.isRightOf(this.bossSprite));
         } else {
            icon = 78;
         }

         boxStyle = 1;
         break;
      case 3:
         icon = 79;
         boxStyle = 1;
         break;
      default:
         break;
      }

      if(icon != -1) {
         iconLength = Player.getAnimLength(icon, 0);
      }

      if(!this.textShown) {
         this.ui.layout(boxStyle, right - left, bottom - top, promptId);
         this.textShown = true;
         this.retryWait = iconLength;
         this.retryWaitMax = iconLength;
      }

      if(icon != -1) {
         int frame;
         if(this.pendingRetry) {
            frame = this.retryWait;
         } else {
            frame = iconLength - this.retryWait;
         }

         Player.drawAnim(graphics, icon, left, top, right - left, bottom - top, frame);
      }

      if(this.retryWait == 0) {
         this.ui.drawBox(boxStyle, left, top, right, bottom, promptId, 17);
      }

   }

   private static int promptIcon(boolean facingRight) {
      if(facingRight) {
         return 77;
      }

      return 78;
   }

   public final int getPromptType(int state) {
      switch(state) {
      case 48:
         if(this.timeline != null) {
            if(!this.transitionActive && (!this.isFadedOut() || this.transitionStyle != 36044)) {
               if(this.timeline.getCurrentEvent().getPromptId() >= 0 && (this.ui.isScrolling() || this.timeline.isFinished())) {
                  return 4;
               }

               return 6;
            }

            return 0;
         }
         break;
      case 49:
      case 63:
         if(this.commandIndex < 3 && this.commandBuffer[this.commandIndex] != -1) {
            if(!this.transitionActive) {
               return 5;
            }
         }

         return 0;
      case 50:
         return 3;
      default:
         break;
      }

      return -1;
   }

   public final void loseLife() {
      --this.remainingTicks;
      if(this.remainingTicks == 0) {
         this.paused = true;
         this.bossStartX = this.player.getX();
         this.bossStartY = this.player.getZ();
         this.shakeTimer = 500;
         this.bossStartOffset = this.player.facingOffset(983040);
         this.states.setState(53);
         return;
      }

      this.player.respawn();
      this.mapRenderer.onPlayerDeath();
   }

   public final void freezeAll() {
      this.enterSlowMotion();
      GameObject[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         if(list[i] != this.player) {
            list[i].freeze(-1);
         }
      }

   }

   public final boolean applyItem(int item) {
      Player current;
      if(!(current = this.player).canUse(item)) {
         return false;
      }

      switch(item) {
      case 3:
         current.heal(66);
         GameCanvas.addScore(10);
         break;
      case 4:
         current.heal(200);
         GameCanvas.addScore(20);
         break;
      case 5:
         ++this.remainingTicks;
         GameCanvas.addScore(50);
         current.revive();
         this.clearAllExcept(-1, current, current);
         break;
      case 15:
         this.activeQueue = this.itemQueue;
         this.activeQueue.activate(this);
         GameCanvas.addScore(20);
         break;
      case 16:
         this.activeQueue = this.spawnQueue;
         this.activeQueue.activate(this);
         GameCanvas.addScore(20);
         break;
      case 17:
         this.activeQueue = this.effectQueue;
         this.activeQueue.activate(this);
         GameCanvas.addScore(20);
         break;
      default:
         break;
      }

      return true;
   }

   public final Player getPlayer() {
      return this.player;
   }

   public final int getLives() {
      return this.remainingTicks;
   }

   private int[] getWaveData(int index) {
      int stageIndex = this.getStageIndex();
      int level = this.currentLevel;
      return GameCanvas.getInstance().getLevelData().getWave(stageIndex, level, index);
   }

   private void clearSelectionAll() {
      this.selectedCell = 0;
      this.subState = 0;
      this.pendingCount = 0;

      for(int i = 0; i < this.objectCount; ++i) {
         this.objects[i].clearFlags(8192);
      }

   }

   public final void startWave(int index) {
      this.selectedCell = index;
      this.lastCell = -1;
      this.subState = 2;
      this.pauseFlag = false;
      int flags;
      if(((flags = this.getWaveFlags(this.selectedCell)) & 0x40) != 0) {
         this.cutscene = new Cutscene(this, 73);
         return;
      }

      if((flags & 0x20) != 0) {
         this.cutscene = new Cutscene(this, 76);
         return;
      }

      if((flags & 0x80) != 0) {
         this.cutscene = new Cutscene(this, 71);
         return;
      }

      if((flags & 0x100) != 0) {
         this.cutscene = new Cutscene(this, 72);
         return;
      }

      if((flags & 0x200) != 0) {
         this.cutscene = new Cutscene(this, 77);
         return;
      }

      if((flags & 0x400) != 0) {
         this.cutscene = new Cutscene(this, 70);
      }

   }

   public final boolean isSectionCleared() {
      if(this.getWaveData(this.selectedCell) == null && this.bossSprite == null) {
         if(this.canvas.getWidth() >= this.canvas.getHeight()) {
            if(this.getSectionRight() - this.player.getX() < 6553600) {
               return true;
            }

            return false;
         }

         TileMap map = this.currentMap;
         int exit;
         if((exit = map.getExitTrigger(this.currentLevel)) >= 0) {
            return this.currentMap.isTriggerUsed(exit);
         }
      }

      if(this.subState == 5 && (this.bossSprite == null || this.bossSprite.getState() == 9)) {
         return true;
      }

      return false;
   }

   public final boolean isWaveStarting() {
      if(this.subState == 1) {
         return true;
      }

      return false;
   }

   public final boolean assignTarget(Partner partner, GameObject target) {
      if(target.getType() == 111) {
         if(partner.attack(this, target, 0)) {
            return true;
         }
      } else if(partner.attack(this, target, 8192)) {
         ++this.pendingCount;
         return true;
      }

      return false;
   }

   private int getWaveFlags(int index) {
      LevelData data = this.canvas.getLevelData();
      int stageIndex = this.getStageIndex();
      int[] wave;
      if((wave = data.getWave(stageIndex, this.currentLevel, index)) == null) {
         return 0;
      }

      return LevelData.getWaveFlags(wave);
   }

   private boolean hasWave(int index) {
      LevelData data = this.canvas.getLevelData();
      int stageIndex = this.getStageIndex();
      if(data.getWave(stageIndex, this.currentLevel, index) != null) {
         return true;
      }

      return false;
   }

   public final void getPathPoint(int[] point, int pathId, int index) {
      short[] path = this.currentMap.getPath(pathId);
      point[0] = path[index << 1] << 16;
      point[1] = FixedMath.mul(path[(index << 1) + 1] << 16, 109226);
   }

   public final int findNearestPathPoint(int pathId, GameObject obj) {
      short[] path = this.currentMap.getPath(pathId);
      int x = obj.getX() >> 16;
      int z = obj.getZ() >> 16;
      int nearest = -1;
      int best = Integer.MAX_VALUE;

      for(int i = 0; i < path.length; i += 2) {
         int dx = x - path[i];
         int dz = z - (FixedMath.mul(path[i + 1] << 16, 109226) >> 16);
         int distance;
         if((distance = dx * dx + dz * dz) < best) {
            best = distance;
            nearest = i >> 1;
         }
      }

      return nearest;
   }

   public final int getPathInfo(int pathId) {
      return this.currentMap.getPathInfo(pathId);
   }

   public final boolean canAct() {
      int state;
      if((state = this.player.getState()) != 5 && state != 6 && state != 7 && state != 8 && state != 122 && state != 124) {
         return true;
      }

      return false;
   }

   public final void startBattle(boolean skip) {
      this.beginFade(400, BANNER_HEIGHT);
      this.states.push(49);
      this.skipTransition = skip;
      this.clearCommandState();
   }

   public final void showPrompt(int promptId) {
      this.showPrompts(promptId, -1, -1);
   }

   public final void showPrompts(int first, int second, int third) {
      this.commandBuffer[0] = first;
      this.commandBuffer[1] = second;
      this.commandBuffer[2] = third;
      this.commandIndex = 0;
      this.textShown = false;
      this.pendingRetry = false;
   }

   public final void endBattle() {
      this.startFadeIn();
      this.skipTransition = false;
      this.clearCommandState();
      this.states.pop();
   }

   public final boolean isInBattle() {
      if(this.states.getState() == 49) {
         return true;
      }

      return false;
   }

   private void clearCommandState() {
      for(int i = 0; i < 3; ++i) {
         this.commandBuffer[i] = -1;
      }

      this.commandIndex = 0;
      this.textShown = false;
   }

   private boolean hasCommand() {
      if(this.commandIndex < 3 && this.commandBuffer[this.commandIndex] >= 0) {
         return true;
      }

      return false;
   }

   public final void enterSlowMotion() {
      this.zoomFixed = 16384;
      GameObject[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         GameObject obj;
         if((obj = list[i]).getY() == 0) {
            obj.resetInterpolation();
         }
      }

      this.player.setVelocity(0, 0);
      this.resetCamera();
   }

   public final void exitSlowMotion() {
      this.zoomFixed = 65536;
   }

   private boolean isSlowMotion() {
      if(this.zoomFixed == 16384) {
         return true;
      }

      return false;
   }

   public final boolean isSpecialCamera() {
      if(!this.isSlowMotion() && this.player.getState() != 115 && this.player.getState() != 116) {
         return false;
      }

      return true;
   }

   public final boolean isSkippable() {
      if(!this.spawnQueue.isActive() && !this.player.isInvulnerable() && this.player.getState() != 110) {
         return false;
      }

      return true;
   }

   public final void clearAllExcept(int value, GameObject focus, GameObject keep) {
      GameObject[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         if(list[i] != keep) {
            list[i].freeze(value);
         }
      }

      this.setFocus(focus, 3276800);
   }

   public final void clearOthers(GameObject keep) {
      GameObject[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         if(list[i] != keep) {
            list[i].release();
         }
      }

      this.setFocus((GameObject)null, 3276800);
   }

   public final void setActiveBoss(GameObject boss) {
      this.activeBoss = boss;
      this.bossHealth = boss.getHealth();
      this.bossMaxHealth = boss.getHealth();
      this.bossFlashTimer = 0;
   }

   public final void setBossStats(GameObject obj, int health, int maxHealth) {
      if(obj.getType() == 0) {
         this.hitFlashTimer = 500;
         this.playerHealth = health;
         return;
      }

      if(obj.getIcon() != -1) {
         this.setActiveBoss(obj);
         this.bossHealth = health;
         this.bossMaxHealth = maxHealth;
         this.bossFlashTimer = 500;
      }

   }

   public final void updateBossStats(GameObject obj, int health, int maxHealth) {
      if(obj.getType() == 0) {
         this.playerHealth = health;
         return;
      }

      this.bossMaxHealth = maxHealth;
      this.bossHealth = health;
   }

   // counts a displayed number up towards the target one digit at a time
   private static int clampStep(int target, int current, int steps) {
      int digit = 100000;

      do {
         if(target / digit % 10 != current / digit % 10) {
            return Math.min(current + digit * steps, target);
         }
      } while((digit /= 10) != 0);

      return target;
   }

   private void trySpecialHit(int index, GameObject obj) {
      if(this.canvas.getWorld() == 5 && obj.isEnemy() && index * 16699 % 3 == 0) {
         ((Enemy)obj).enrage();
      }

   }

   private void notifyPartners() {
      for(int i = 0; i < this.objectCount; ++i) {
         if(this.objects[i].isPartner()) {
            ((Partner)this.objects[i]).cancelAction();
         }
      }

   }

   public final void beginFade(int duration, int style) {
      this.transitionTarget = duration + 250;
      this.transitionProgress = 0;
      this.transitionActive = true;
      this.transitionIn = true;
      this.fadeAlpha = 0;
      this.transitionStyle = style;
   }

   private void startFadeIn() {
      this.transitionProgress = 0;
      this.transitionActive = true;
      this.transitionIn = false;
      this.fadeAlpha = 65536;
   }

   public final boolean isFadedOut() {
      if(this.fadeAlpha == 65536 && !this.transitionActive) {
         return true;
      }

      return false;
   }

   public final void paintLetterbox(Graphics graphics) {
      if(this.transitionActive || this.isFadedOut() || this.isBossIntro()) {
         int width = this.canvas.getWidth();
         int height = this.canvas.getHeight();
         int barHeight = FixedMath.mul(this.fadeAlpha, FixedMath.mul(this.transitionStyle, this.canvas.getHeight() << 16)) >> 16;
         if(this.isBossIntro()) {
            barHeight = Math.max(barHeight, FixedMath.mul(BANNER_HEIGHT, this.canvas.getHeight() << 16) >> 16);
         }

         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, width, barHeight);
         graphics.fillRect(0, height + 0 - barHeight, width, barHeight);
      }
   }

   private boolean isBossIntro() {
      if(this.bossSprite != null && this.bossSprite.getType() == 91 && (this.bossSprite.getState() == 559 || this.bossSprite.getState() == 558) && this.states.getState() != 63) {
         return true;
      }

      return false;
   }
}
