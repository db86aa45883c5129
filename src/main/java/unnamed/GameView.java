/*
 * Runs one playable stage. It loads the stage's resources over several calls, keeps a pooled list
 * of world objects, runs the enemy waves of each map section, moves and shakes the camera,
 * resolves contacts between objects, and paints the scene along with the HUD boxes and icons.
 * Control arrives through tick, paint, setInput and the callbacks the state machine invokes, and
 * the state number on top of states picks what each of them does. The objects array ties the work
 * together: createObject and placeObject add to it, tick updates, collides, compacts and sorts it,
 * and the query methods write into one shared results buffer. Positions are 16.16 fixed point and
 * the camera is the world position of currentMap. Timing, view size and the state-62 wait are
 * static, so every instance shares them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends GameState {

   private boolean gameOver = false;
   private int loadStage;
   /**
    * Static countdown for state 62. onEnterState sets it to 5900, and once it drops below zero
    * tick shows prompt 109 and requests state 63.
    */
   private static int waitTimer;
   /**
    * Set by getExitEffect when leaving state 40 or 54. The next getEnterEffect call that reaches
    * its shared tail returns -4 once and clears it.
    */
   private boolean fadeInPending;
   /**
    * Grows by delta only while loading in state 40. getIconTime id 13 divides it by 100 to blink
    * an icon.
    */
   private int blinkTimer;
   private SequencePlayer iconAnim;
   private Image background;
   private TileMap currentMap;
   private SlotGrid slotGrid;
   private MisCutscene cutscene;
   private BattleUnit player;
   private MovingSprite bossSprite;
   private Enemy2 kind16Sprite;
   private Enemy2 kind17Sprite;
   private Enemy2 kind15Sprite;
   /**
    * Companion sprite launched last through applyItem or a command. States 41 and 42 clear its
    * flag 2 and forget it.
    */
   private Enemy2 launchedSprite;
   /**
    * Capacity of each pool, in construction order: 0 BomberUnit, 1 Enemy, 2 Ball, 3 PickupActor, 4
    * Sprite, 5 WaveSpawner, 6 Combatant. The total is 188 objects.
    */
   private static final int[] POOL_SIZES = new int[]{32, 16, 32, 12, 32, 32, 32};
   /**
    * All pooled objects, built once when stage 0 loads. A slot counts as free while its object's
    * state is -1.
    */
   private Sprite[] objectPool;
   /**
    * Start index of each pool inside objectPool, summed from POOL_SIZES as 0, 32, 48, 80, 92, 124,
    * 156.
    */
   private int[] poolOffsets;
   private int pendingObjectCount;
   /**
    * Objects made with new instead of taken from a pool, at most 32. clearPending drops these
    * references whenever objects are reset.
    */
   private Sprite[] pendingObjects;
   /**
    * Live objects in draw order, with room for 128. Only the first objectCount entries are
    * meaningful.
    */
   private Sprite[] objects;
   private int objectCount;
   /**
    * Shared output of collectTargets, countNear and countByType. Each call overwrites it, so a
    * caller must read its results before the next query.
    */
   private Sprite[] queryResults;
   /**
    * Overlap distances parallel to queryResults. collectTargets writes them only when asked with
    * withOverlap.
    */
   private int[] queryOverlaps;
   /**
    * Marker item ids that loadMap replaces with animation 391 when Config reports region 1.
    */
   private static final int[] BONUS_IDS = new int[]{451};
   private int[] tmpBoundsA = new int[4];
   private int[] tmpBoundsB = new int[4];
   /**
    * Fixed step of the latest gameplay frame: the plain step shifted left by 6, then scaled by
    * timeScale. The camera multiplies its speed by it.
    */
   private static int frameTime = 3276;
   /**
    * Leftover fixed time not yet turned into whole ticks of 2184. In slow motion paint uses it to
    * blend each object between its previous and current position.
    */
   private static int tickRemainder;
   /**
    * Whole ticks of 2184 counted by the latest advanceClock call.
    */
   private static int elapsedTicks;
   /**
    * Scratch bounds for the collision pass and for spawnPair, so no arrays are allocated each
    * frame.
    */
   private int[] bufferA = new int[4];
   private int[] bufferB = new int[4];
   /**
    * Camera and section bits: 1 entering the next section, 2 camera moving to a new focus, 4 set
    * when a presentation ends and cleared once the camera stops, 8 keep the player in view, 0x10
    * keep bossFocus in view, 0x20 clamp to the anchor entity.
    */
   private int stateFlags;
   /**
    * Map entity whose left and right bounds limit the camera while flag 0x20 is set.
    */
   private int anchorIndex;
   /**
    * Object the camera follows. Null means the player.
    */
   private Sprite focusTarget;
   private static int offsetFixedY;
   /**
    * View width and height in fixed point, written by setViewport. The height excludes the bottom
    * bar.
    */
   private static int viewWidthFixed;
   private static int viewHeightFixed;
   /**
    * Follow rate, multiplied by frameTime each frame. The camera returns to this default once it
    * stops moving.
    */
   private int cameraSpeed = 13107200;
   private Sprite bossFocus;
   private Sprite secondaryFocus;
   /**
    * Remaining shake time in the same shifted units as frameTime, so each frame subtracts the step
    * shifted left by 6.
    */
   private int shakeTime;
   private int shakeRateX;
   private int shakeRateY;
   private int shakeStrength;
   private int cameraOffsetX;
   private int cameraOffsetY;
   /**
    * Index of the current map section. It also picks the bit tested in object variants and spawn
    * masks.
    */
   private int currentLevel;
   /**
    * Hostiles spawned by loadMap that are still alive. An object with flag 4096 lowers it when it
    * is removed.
    */
   private int hostileCount;
   private boolean presentationShown = false;
   /**
    * Entity whose presentation the next state-43 tick should play, or -1 for none.
    */
   private int pendingSelection = -1;
   /**
    * Loaded resource groups as a 64-bit set built from two table slots. unloadLevelGroups releases
    * all of them except bit 0x20.
    */
   private long levelFlags;
   /**
    * Timeline of the running presentation. While it is non-null, paint and state 48 switch into
    * presentation mode.
    */
   private SegmentTimeline timeline;
   /**
    * Set when the player dismisses the current prompt. The icon then plays backwards, and the slot
    * is freed when the icon finishes.
    */
   private boolean promptClosing;
   private boolean textShown;
   /**
    * Icon animation time left for the current prompt. Text is drawn only when it is 0.
    */
   private int promptAnimTime;
   private int promptAnimLength;
   private int textHeight;
   /**
    * Player position when the last life was lost. State 54 slides the player from here towards the
    * middle of the view over 500 delta units.
    */
   private int gameOverStartX;
   private int gameOverStartZ;
   private int gameOverOffsetX;
   private int gameOverTimer;
   private int lives;
   /**
    * Index of the running wave in the current section's wave table.
    */
   private int waveIndex = 0;
   /**
    * Wave clock compared with event times. startWave sets it to -1 so that an event at time 0
    * fires.
    */
   private int waveTime;
   /**
    * Spawns queued on wave spawners with flag 8192 that have not yet been removed.
    */
   private int pendingCount;
   /**
    * Latched once a wave with flag 8 has a pending spawn. Until then such a wave cannot finish.
    */
   private boolean waveHadSpawns;
   /**
    * Wave step of tick: 0 wait for section entry, 1 start a wave, 2 fire events, 3 wait until
    * cleared, 4 pick the next wave or section, 5 and 6 set once no waves remain.
    */
   private int subState;
   /**
    * Lets tick keep running while the state machine is busy, for cutscenes started with skip set.
    */
   private boolean skipTransition;
   /**
    * Up to three queued prompt ids, -1 for an empty slot. While the current slot holds an id, tick
    * runs only the prompt and skips the state logic.
    */
   private int[] promptQueue = new int[3];
   private int promptIndex = 0;
   /**
    * 16.16 game speed: 65536 is normal and 16384 is slow motion, which quarters the step.
    */
   private int timeScale;
   private Sprite activeBoss;
   /**
    * Boss health shown on the bar, moving towards the real value. bossActualHealth holds the real
    * value and bossFlashTimer drives the blink after a hit.
    */
   private int bossHealth;
   private int bossActualHealth;
   private int bossFlashTimer;
   /**
    * Player health shown on the bar. It rises towards the real hp after a hit or a heal.
    */
   private int playerHealth;
   private int hitFlashTimer;
   /**
    * Results line that is counting up: 0 score, 1 bonus, 2 total, 3 finished.
    */
   private int statGroup;
   private int timeAccum;
   private int shownScore;
   private int shownBonus;
   private int shownTotal;
   /**
    * Bar height fraction that beginFade and the boss intro use for the top and bottom letterbox
    * bars.
    */
   private static int BANNER_HEIGHT = 8519;
   /**
    * Fade length plus a 250-unit hold, set by beginFade. startFadeIn reuses it.
    */
   private int transitionTarget;
   private int transitionProgress;
   private boolean transitionActive = false;
   private boolean transitionIn;
   /**
    * 16.16 fade amount. drawOverlay scales the bar height by it.
    */
   private int fadeAlpha;
   private int barHeightFraction;


   /**
    * Lives are carried over from the canvas, time runs at normal speed, and all three prompt slots
    * start empty.
    */
   public GameView(GameScreen canvas, TextPager ui, MenuStateMachine states, MapRenderer context) {
      super(canvas, ui, states, context);
      this.timeScale = 65536;
      this.iconAnim = new SequencePlayer();
      this.lives = this.canvas.getCarriedLives();

      for(int i = 0; i < 3; ++i) {
         this.promptQueue[i] = -1;
      }

      this.promptIndex = 0;
   }

   public static GameView getInstance() {
      return GameScreen.getInstance().getLevelState();
   }

   public final SlotGrid getSlotGrid() {
      return this.slotGrid;
   }

   public final void onEntered() {
      this.preloadImages();
   }

   /**
    * Pausing during play opens state 55, the same state the left soft key opens.
    */
   public final void onPause() {
      if(this.states.peek() == 50) {
         this.states.requestPush(55);
      }

   }

   /**
    * Drops the pools, pending objects, loaded groups, data blocks 1 to 3 and both images, and
    * stops the music. Only loadStep at stage 0 rebuilds objectPool; other stages reuse it through
    * resetObjects.
    */
   public final void release() {
      GameDataStore data = this.canvas.getDataStore();
      this.objectPool = null;
      this.clearPending();
      this.pendingObjects = null;
      this.unloadLevelGroups();
      this.canvas.unloadGroup(32L, -1);
      data.clearData(2);
      data.clearData(3);
      data.clearData(1);
      this.freeImages();
      this.canvas.stopMusic();
   }

   private void preloadImages() {
      // The sprite image comes from the current world's table entry. Fixed image 39 is loaded with
      // it, and freeImages releases the same pair.
      int spriteSet = this.canvas.getDataStore().getTableImageId(this.canvas.getWorld());
      Renderer.preloadImage(this.canvas.getResources(), spriteSet);
      Renderer.preloadImage(this.canvas.getResources(), 39);
   }

   private void freeImages() {
      int spriteSet = this.canvas.getDataStore().getTableImageId(this.canvas.getWorld());
      Renderer.freeImage(spriteSet, 0);
      Renderer.freeImage(39, 0);
   }

   /**
    * keys[0] holds the soft key and keys[1] the held keys. All input is ignored while the state
    * machine is changing state.
    */
   public final void setInput(int type, int[] keys) {
      MenuStateMachine stack;
      if((stack = this.states).isBusy()) {
         return;
      }

      GameScreen game = this.canvas;
      int heldKeys = keys[1];
      int softKey = keys[0];
      switch(stack.peek()) {
      case 50:
         if(this.isKeyHit(heldKeys, softKey, 0, game.getLeftSoftKeyValue())) {
            stack.requestPush(55);
            game.vibrate(0);
            return;
         }

         // The cheat menu opens only when no other state change is already pending, and the
         // request is consumed.
         if(game.cheatMenuRequested && !stack.isChangePending()) {
            stack.requestPush(47);
            game.cheatMenuRequested = false;
            return;
         }

         // A cheat code makes the first wave spawner whose variant has the current section's bit
         // create an object of that action type and queue it with flag 0, so it does not count
         // towards pendingCount.
         if(game.cheatCode != -1) {
            int action = game.cheatCode;

            for(int i = 0; i < this.objectCount; ++i) {
               Sprite obj;
               int sections = (obj = this.objects[i]).getVariant();
               if((sections & 1 << this.currentLevel) != 0 && obj.isWaveSpawner()) {
                  WaveSpawner partner;
                  Sprite target = (partner = (WaveSpawner)obj).createObject(this, action);
                  partner.enqueueSpawn(this, target, 0);
                  break;
               }
            }

            game.cheatCode = -1;
            return;
         }

         // In slow motion the player's keys are dropped, so the player keeps the zero velocity set
         // by enterSlowMotion.
         if(!GameScreen.getInstance().getLevelState().isSlowMotion()) {
            this.player.setInputKeys(heldKeys);
         }

         return;
      default:
         // Every state other than play passes the keys on to the state machine.
         stack.handleEvent(0, keys);
         if(stack.isBusy()) {
            return;
         }

         return;
      }
   }

   /**
    * Each call first advances the state machine and the fade, then runs a queued prompt or the
    * logic for the top state, and finally advances the HUD icon animation.
    */
   public final void tick(int delta) {
      this.states.update(delta);
      // While a state change is in progress, only state 54 or a cutscene started with skip keeps
      // ticking.
      if(this.states.isBusy() && !this.skipTransition && this.states.peek() != 54) {
         return;
      }

      if(this.transitionActive) {
         this.transitionProgress += delta;
         if(this.transitionProgress >= this.transitionTarget) {
            this.transitionProgress = this.transitionTarget;
            this.transitionActive = false;
         }

         // The fade reaches full after transitionTarget minus 250 and then holds. With
         // beginFade(400, ...) the target is 650, so progress 200 gives 200/400 = 32768 (half),
         // and 400 to 650 stays at 65536.
         this.fadeAlpha = FixedMath.div(this.transitionProgress << 16, this.transitionTarget - 250 << 16);
         this.fadeAlpha = Math.min(this.fadeAlpha, 65536);
         if(!this.transitionIn) {
            this.fadeAlpha = 65536 - this.fadeAlpha;
         }
      }

      // A queued prompt pauses all state logic until tickPrompt has emptied the slot.
      if(this.promptIndex < 3 && this.promptQueue[this.promptIndex] != -1) {
         this.tickPrompt(delta);
         return;
      }

      switch(this.states.peek()) {
      case 40:
         // Loading runs one loadStep per tick, and only once the state change into 40 has settled.
         if(!this.states.isBusy()) {
            this.blinkTimer += delta;
            this.runLoadStep(delta);
         }
         break;
      // Full restart: resets the player, shield health and lives, and places the camera at section
      // 0. From stage 0 the level restarts at once; any other stage unloads and reloads from stage
      // 0 through state 40.
      case 41:
         this.player.reset();
         this.playerHealth = this.player.getHp();
         this.canvas.setCarriedLives(0);
         this.lives = this.canvas.getCarriedLives();
         this.placeCameraAtStart();
         if(this.launchedSprite != null) {
            this.launchedSprite.clearFlags(2);
            this.launchedSprite = null;
         }

         if(this.canvas.getStage() == 0) {
            this.states.requestState(50);
            this.startLevel(0);
            break;
         }

         this.unloadLevelGroups();
         this.canvas.setStage(0);
         this.states.requestState(40);
         this.loadStage = 0;
         break;
      case 42:
         // Retry: resets the player and lives, then reloads the current stage through state 40
         // from loadStage 0.
         this.player.reset();
         this.playerHealth = this.player.getHp();
         this.canvas.setCarriedLives(0);
         this.lives = this.canvas.getCarriedLives();
         if(this.launchedSprite != null) {
            this.launchedSprite.clearFlags(2);
            this.launchedSprite = null;
         }

         this.states.requestState(40);
         this.loadStage = 0;
         break;
      case 43:
         // State 43 takes up to three ticks. First it plays an entity timeline picked by
         // pendingSelection. Then it plays the section's end presentation once. On the next entry
         // it returns to play and moves to the next section.
         if(this.pendingSelection != -1) {
            int timelineId;
            if((timelineId = this.currentMap.getEntityTimeline(this.pendingSelection)) != -1) {
               this.loadMapPresentation(this.currentMap, timelineId);
            }

            this.pendingSelection = -1;
            break;
         }

         if(!this.presentationShown) {
            this.presentationShown = true;
            this.loadMapPresentation(this.currentMap, this.currentMap.getSectionEndTimeline(this.currentLevel));
            break;
         }

         this.presentationShown = false;
         this.states.requestState(50);
         this.goToNextLevel();
         break;
      case 44:
         // Restarts the current section from scratch, with its player start position.
         this.startLevel(this.currentLevel);
         break;
      case 45:
         // Plays the section's start presentation once, then the next entry returns to play.
         if(!this.presentationShown) {
            this.presentationShown = true;
            this.loadMapPresentation(this.currentMap, this.currentMap.getSectionStartTimeline(this.currentLevel));
            break;
         }

         this.presentationShown = false;
         this.states.requestState(50);
         break;
      case 48: {
         // During a presentation only objects with the status flag update; the camera follows the
         // timeline instead of the player.
         Sprite[] actors = this.objects;

         for(int i = 0; i < this.objectCount; ++i) {
            Sprite actor;
            if((actor = actors[i]).hasStatusFlag()) {
               actor.updateState(this, delta);
            }
         }

         if(this.timeline != null) {
            // The timeline is held while a fade runs, and while the screen is fully faded with bar
            // fraction 36044.
            if(!this.transitionActive && (!this.isFadedOut() || this.barHeightFraction != 36044)) {
               SegmentTimeline current;
               SpriteTable event = (current = this.timeline).currentSegment();
               current.update(delta);
               this.updateCamera();
               this.tickPrompt(delta);
               // A segment ends only after its prompt, if any, has been dismissed and its closing
               // animation has finished. When the last segment ends, endPresentation leaves state
               // 48.
               if(current.isSegmentDone() && (event.getPromptId() == -1 || this.promptClosing && this.promptAnimTime == 0)) {
                  if(current.advanceSegment()) {
                     this.promptClosing = false;
                     this.textShown = false;
                     break;
                  }

                  this.endPresentation();
               }
            }
         }
         break;
      }
      case 49:
      case 50: {
         int step = delta;
         // In slow motion the step is scaled before use. With delta 40 and timeScale 16384,
         // objects advance 10 and the fixed step becomes 2560 scaled to 640.
         if(this.timeScale != 65536) {
            int scaled = FixedMath.mul(step << 6, this.timeScale);
            advanceClock(step = step * this.timeScale >> 16, scaled);
         } else {
            advanceClock(step, step << 6);
         }

         // Waves progress only in state 50. During cutscene state 49 they hold where they are.
         if(this.states.peek() != 49) {
            switch(this.subState) {
            case 0:
               // Waits until section entry is done and flag 4 is clear, then until the camera
               // reaches the section's left edge. In landscape on the last section it does not
               // wait for the camera.
               if(!this.isEnteringNextSection() && (this.stateFlags & 4) == 0) {
                  if(this.currentMap.getWorldX() < this.getSectionLeft() && (this.canvas.getWidth() < this.canvas.getHeight() || this.currentLevel != this.currentMap.getSectionCount() - 1)) {
                     break;
                  }

                  if(this.hasWave(0)) {
                     this.waveIndex = 0;
                     this.subState = 1;
                     break;
                  }

                  this.subState = 3;
               }
               break;
            case 1:
               // A wave with flag 2 is not started here. Sub-state 1 stays until startWave is
               // called.
               if((this.getWaveFlags(this.waveIndex) & 2) == 0) {
                  this.startWave(this.waveIndex);
                  this.subState = 2;
               }
               break;
            case 2: {
               GameDataStore data = this.canvas.getDataStore();
               int stageIndex = this.getStageIndex();
               int[] wave = data.getWave(stageIndex, this.currentLevel, this.waveIndex);
               int previousTime = this.waveTime;
               // Each event fires once, on the frame whose clock interval (previousTime, waveTime]
               // contains its time.
               this.waveTime += step;
               int eventCount = GameDataStore.countWaveEvents(wave);
               boolean pending = false;

               for(int i = 0; i < eventCount; ++i) {
                  int time = GameDataStore.getEventTime(wave, i);
                  // Without flag 0x10 and with nothing pending, the clock jumps to each event's
                  // time. The next event then fires at once instead of waiting out the gap, and it
                  // stops jumping once a spawn is pending.
                  if((this.getWaveFlags(this.waveIndex) & 0x10) == 0 && this.pendingCount == 0) {
                     this.waveTime = time;
                  }

                  if(time > previousTime && time <= this.waveTime) {
                     int partnerId = GameDataStore.getEventLocation(wave, i);
                     int action = GameDataStore.getEventType(wave, i);
                     Sprite[] candidates = this.objects;
                     int count = this.objectCount;
                     int index = 0;
                     WaveSpawner partner;

                     while(true) {
                        if(index >= count) {
                           partner = null;
                           break;
                        }

                        Sprite obj;
                        WaveSpawner candidate;
                        // The spawner must share the event's location id and either have type 64
                        // or lie inside the current section horizontally. If none matches, the
                        // event is skipped.
                        if((obj = candidates[index]).isWaveSpawner() && (candidate = (WaveSpawner)obj).getLocation() == partnerId && (candidate.isType64() || candidate.isInSectionX(this))) {
                           partner = candidate;
                           break;
                        }

                        ++index;
                     }

                     if(partner != null) {
                        // Type 111 is queued without touching pendingCount or respawn marking, and
                        // continue moves straight on to the next event.
                        if(action == 111) {
                           this.queueSpawn(partner, partner.createObject(this, action));
                           continue;
                        }

                        Sprite target = partner.createObject(this, action);
                        this.queueSpawn(partner, target);
                        this.markRespawning(i, target);
                     }
                  } else if(time > this.waveTime) {
                     pending = true;
                  }
               }

               // When no event lies beyond the clock, every event has fired and the wave waits to
               // be cleared.
               if(!pending) {
                  this.subState = 3;
               }
               break;
            }
            case 3: {
               boolean waveDone;
               check: {
                  int flags;
                  // Flag 1 keeps the wave open while any hostile lives. Flag 8 keeps it open until
                  // it has had a pending spawn. Flag 2 finishes with exactly one hostile left and
                  // nothing pending. Flag 4 finishes with at most one left when another wave
                  // follows. Otherwise the wave needs pending plus hostile to reach 0.
                  if(((flags = this.getWaveFlags(this.waveIndex)) & 1) == 0 || this.hostileCount <= 0) {
                     if((flags & 8) != 0) {
                        if(this.pendingCount > 0) {
                           this.waveHadSpawns = true;
                        }

                        if(!this.waveHadSpawns) {
                           waveDone = false;
                           break check;
                        }
                     }

                     if((flags & 2) != 0) {
                        waveDone = this.pendingCount == 0 && this.hostileCount == 1;
                     } else {
                        int remaining = this.pendingCount + this.hostileCount;
                        if((flags & 4) != 0 && this.getWaveData(this.waveIndex + 1) != null) {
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
               // The next wave in the same section starts if one exists. Otherwise a non-last
               // section waits in sub-state 5 for isSectionCleared, and the last section moves to
               // 6 and advances at once.
               if(this.hasWave(this.waveIndex + 1)) {
                  ++this.waveIndex;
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
            // The cutscene is dropped once its state reaches 100.
            this.cutscene.update(this, step);
            if(this.cutscene.getState() == 100) {
               this.cutscene = null;
            }
         }

         this.slotGrid.update(step);
         // drop objects that reached the removed state and compact the list
         Sprite[] list = this.objects;
         int count = this.objectCount;
         int kept = 0;

         for(int i = 0; i < count; ++i) {
            // State 16 marks an object for removal. Kept objects are packed to the front in their
            // existing order.
            if(list[i].getState() == 16) {
               Sprite removed = list[i];
               this.slotGrid.removeObject(removed);
               // Flag 8192 counts towards pendingCount and flag 4096 towards hostileCount, so
               // removing either keeps the wave checks correct.
               if(removed.hasFlag(8192)) {
                  --this.pendingCount;
               } else if(removed.hasFlag(4096)) {
                  --this.hostileCount;
               }

               // Each other object is offered the removal in order until the first one returns
               // true from onObjectRemoved.
               for(int j = 0; j < this.objectCount && (list[j] == removed || !list[j].onObjectRemoved(removed)); ++j) {
               }

               // State -1 returns the object to its pool, where takeFromPool can find it again.
               removed.setState(-1);
            } else {
               list[kept++] = list[i];
            }
         }

         this.objectCount = kept;
         // Sorting after compaction keeps the draw order right for this frame's paint.
         this.sortObjects();
         if(this.states.peek() != 49) {
            // In play the player updates before everything else. In state 49 only unfrozen objects
            // update, the player included.
            this.player.updateState(this, step);

            for(int i = 0; i < this.objectCount; ++i) {
               if(list[i] != this.player) {
                  list[i].updateState(this, step);
               }
            }
         } else {
            for(int i = 0; i < this.objectCount; ++i) {
               if(!list[i].isFrozen()) {
                  list[i].updateState(this, step);
               }
            }
         }

         int[] boundsA = this.bufferA;
         int[] boundsB = this.bufferB;

         // Each unordered pair is tested once. A contact fires for each side that collidesWith the
         // other, but only if their bounds actually intersect.
         for(int i = 0; i < this.objectCount; ++i) {
            Sprite first;
            (first = list[i]).getBounds(boundsA);

            for(int j = i + 1; j < this.objectCount; ++j) {
               Sprite second = list[j];
               boolean firstHits = first.collidesWith(second);
               boolean secondHits = second.collidesWith(first);
               if(firstHits || secondHits) {
                  second.getBounds(boundsB);
                  if(SlotGrid.intersects(boundsA, boundsB)) {
                     if(firstHits) {
                        first.onContact(second);
                     }

                     if(secondHits) {
                        second.onContact(first);
                     }
                  }
               }
            }
         }

         // Map trigger entities activate when the player's map bounds overlap them on the X axis.
         // A trigger with a timeline starts a presentation.
         int triggerCount = this.currentMap.getEntityCount();
         int[] box = Sprite.scratchA;
         this.player.getMapBounds(box);

         for(int i = 0; i < triggerCount; ++i) {
            if(!this.currentMap.isEntityActive(i) && this.currentMap.overlapsEntityX(box[0], box[1] - box[0], i)) {
               this.currentMap.activateEntity(i);
               int timelineId;
               if((timelineId = this.currentMap.getEntityTimeline(i)) != -1) {
                  this.loadMapPresentation(this.currentMap, timelineId);
               } else if(i == this.currentMap.getSectionExitEntity(this.currentLevel)) {
                  if(this.isSectionCleared()) {
                     this.advanceLevel();
                  } else {
                     this.currentMap.deactivateEntity(i);
                  }
               }
            }
         }

         // Displayed health rises by step*100/1000 per frame, so step 50 adds 5, and it is capped
         // at the real hp.
         if(this.playerHealth < this.player.getHp()) {
            this.playerHealth += step * 100 / 1000;
            if(this.playerHealth > this.player.getHp()) {
               this.playerHealth = this.player.getHp();
            }
         }

         if(this.activeBoss != null && this.bossHealth < this.activeBoss.getHp()) {
            this.bossHealth += step * 100 / 1000;
            if(this.bossHealth > this.activeBoss.getHp()) {
               this.bossHealth = this.activeBoss.getHp();
            }
         }

         if(this.hitFlashTimer > 0) {
            this.hitFlashTimer -= step;
         }

         if(this.bossFlashTimer > 0) {
            this.bossFlashTimer -= step;
            // When a dead enemy boss's flash ends with its real health at zero, its bar is
            // removed.
            if(this.bossFlashTimer <= 0 && this.bossActualHealth <= 0 && this.activeBoss != null && this.activeBoss.isEnemy() && !((Enemy)this.activeBoss).isAlive()) {
               this.activeBoss = null;
            }
         }

         // Once the section is cleared, the player coming within 6553600 (100 pixels) of its right
         // edge advances the level.
         if(this.isSectionCleared() && this.getSectionRight() - this.player.getPosX() < 6553600) {
            this.advanceLevel();
         }

         // camera shake
         int remaining = this.shakeTime;
         // Shake offsets follow a wave over the remaining time, scaled by shakeStrength. When the
         // time runs out both offsets return to 0.
         int amplitude = FixedMath.mul(1966080, this.shakeStrength);
         int offsetX = this.cameraOffsetX;
         int offsetY = this.cameraOffsetY;
         int timeLeft;
         if((timeLeft = remaining - (step << 6)) > 0) {
            if(this.shakeRateX != 0) {
               offsetX = FixedMath.mul(FixedMath.cos(FixedMath.mul(timeLeft, this.shakeRateX)), amplitude);
            }

            if(this.shakeRateY != 0) {
               offsetY = FixedMath.mul(FixedMath.acos(FixedMath.mul(timeLeft, this.shakeRateY)), amplitude);
            }
         } else {
            timeLeft = 0;
            offsetX = 0;
            offsetY = 0;
         }

         this.shakeTime = timeLeft;
         this.cameraOffsetX = offsetX;
         this.cameraOffsetY = offsetY;
         this.currentMap.setOffset(this.cameraOffsetX, this.cameraOffsetY);
         // camera follows the focus object with a dead zone
         int speed = FixedMath.mul(frameTime, this.cameraSpeed);
         // The dead zone is one sixteenth of the per-frame speed. The camera moves only when the
         // target is at least that far from the center, and never by more than speed per axis.
         int deadZone = speed >> 4;
         int viewWidth = viewWidthFixed;
         int halfWidth = viewWidth >> 1;
         int halfHeight = viewHeightFixed >> 1;
         // Taking the shake offset out of the center keeps the shake from feeding back into the
         // follow.
         int centerX = this.currentMap.getWorldX() + halfWidth - this.cameraOffsetX;
         int centerY = this.currentMap.getWorldY() + halfHeight - this.cameraOffsetY;
         Sprite target;
         if((target = this.focusTarget) == null) {
            target = this.player;
         }

         int targetX = target.getPosX();
         // For type 0 the target is pushed 30 pixels ahead in the facing direction, through
         // mirrorX.
         if(target.getType() == 0) {
            targetX += target.mirrorX(1966080);
         }

         // The target height is the projected Z raised by 1966080 (30 pixels).
         int targetY = FixedMath.mul(target.getPosZ(), 39321) - 1966080;
         // Each active clamp keeps a focus object's box within the view. The player clamp runs
         // last, so the player wins when the boxes cannot all fit.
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
         // During an anchored presentation X is limited to the anchor entity. Otherwise X is
         // limited to the section unless the section is being entered.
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
         // Example: center 100, target 130, speed 10 (all in pixels): moveX = min(10, 30) = 10. If
         // the target is left of the center, moveX = max(-10, difference).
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

         // While entering a section the camera never scrolls back. Entry ends when the view, or
         // the player's box when the section is narrower than the view, reaches the section's left
         // edge.
         if((this.stateFlags & 1) != 0) {
            moveX = Math.max(moveX, 0);
            if(this.canvas.getWidth() >= this.canvas.getHeight()) {
               boolean reached;
               if(this.getSectionRight() - this.getSectionLeft() >= viewWidth) {
                  reached = this.currentMap.getWorldX() >= this.getSectionLeft();
               } else {
                  reached = this.player.getPosX() + this.player.getBoxLeft() >= this.getSectionLeft();
               }

               // Ending entry gives the player flags 96 back, clears 1024, and removes objects
               // that belong only to other sections. This is the reverse of loadMap with start
               // false.
               if(reached) {
                  this.clearFlag(1);
                  this.player.addFlags(96);
                  this.player.clearFlags(1024);
                  this.removeObjectsOfOtherLevels();
               }
            } else if(this.player.getPosX() + this.player.getBoxLeft() >= this.getSectionLeft()) {
               this.clearFlag(1);
               this.player.addFlags(96);
               this.player.clearFlags(1024);
               this.removeObjectsOfOtherLevels();
            }
         }

         // Once the camera stops, both the moving flag and flag 4 clear and the follow speed
         // returns to its default.
         if(moveX == 0 && moveY == 0) {
            this.clearFlag(2);
            this.clearFlag(4);
            this.cameraSpeed = 13107200;
         }

         this.currentMap.setPosition(centerX + moveX - halfWidth, centerY + moveY - halfHeight);
         break;
      }
      case 51: {
         // One count-up step runs per 80 delta units. When a line reaches its target, the next
         // line starts, and group 3 stops the counting.
         this.timeAccum += delta;
         int steps = this.timeAccum / 80;
         this.timeAccum -= steps * 80;
         if(steps != 0) {
            int target;
            int current;
            switch(this.statGroup) {
            case 0:
               target = GameScreen.getScore();
               current = this.shownScore;
               this.shownScore = countUpStep(target, current, steps);
               break;
            case 1:
               target = GameScreen.getBonus();
               current = this.shownBonus;
               this.shownBonus = countUpStep(target, current, steps);
               break;
            case 2:
               target = GameScreen.getScore() + GameScreen.getBonus();
               current = this.shownTotal;
               this.shownTotal = countUpStep(target, current, steps);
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
         // Over 500 delta units the player slides linearly from where the last life was lost to a
         // point between the view's edges, plus a facing offset. Timer 250 gives progress 32768,
         // the halfway point.
         this.gameOverTimer = Math.max(0, this.gameOverTimer - delta);
         int endX = this.gameOverOffsetX + (this.currentMap.getWorldX() + this.getViewRight() >> 1);
         int endZ = 3932160 + FixedMath.mul(this.currentMap.getWorldY() + this.getViewBottom() >> 1, 109226);
         int progress = 65536 - FixedMath.div(this.gameOverTimer << 16, 32768000);
         int x = FixedMath.lerp(this.gameOverStartX, endX, progress);
         int z = FixedMath.lerp(this.gameOverStartZ, endZ, progress);
         this.player.setPosXZ(x, z);
         break;
      }
      case 62:
         // onEnterState sets the wait to 5900. When it runs out, prompt 109 shows and state 63
         // follows.
         if((waitTimer -= delta) < 0) {
            this.showPrompts(109, -1, -1);
            this.states.requestState(63);
         }
         break;
      default:
         break;
      }

      SequencePlayer animation;
      (animation = this.iconAnim).advance(delta);
      // Once a one-shot HUD animation ends, the idle sequence 188 plays again.
      if(!animation.isPlaying()) {
         animation.setSequence(188, 4);
      }

   }

   /**
    * Loading, results, game over and several menu states draw a black screen. Other states draw
    * the background, map, objects and overlay, and then the state machine's own layers on top.
    */
   public final void paint(Graphics graphics) {
      Canvas screen = this.canvas;
      int width = screen.getWidth();
      int height = screen.getHeight();
      int state = this.states.peek();
      this.setViewport(0, 0, width, height - GameScreen.bottomBarHeight);
      if(state != 0 && state != 8 && state != 9 && state != 35 && state != 54 && state != 51 && state != 40 && state != 41 && state != 44 && state != 43) {
         if(this.background != null) {
            graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
         }

         this.currentMap.draw(graphics);
         if(this.timeline != null) {
            // During a presentation only objects with the status flag are drawn, in three passes:
            // grounded objects, then shadows of airborne ones, then airborne ones.
            Sprite[] list = this.objects;
            int scrollX = this.currentMap.getWorldX();
            int scrollY = this.currentMap.getWorldY();

            for(int i = 0; i < this.objectCount; ++i) {
               Sprite obj;
               if((obj = list[i]).hasStatusFlag() && obj.isGrounded()) {
                  this.drawObject(graphics, obj, scrollX, scrollY);
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               Sprite obj;
               if((obj = list[i]).hasStatusFlag() && !obj.isGrounded()) {
                  obj.drawShadow(graphics, this.toScreenX(obj.getPosX(), scrollX), this.toScreenY(0, obj.getPosZ(), scrollY));
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               Sprite obj;
               if((obj = list[i]).hasStatusFlag() && !obj.isGrounded()) {
                  this.drawObject(graphics, obj, scrollX, scrollY);
               }
            }

            int originX = -(this.currentMap.getWorldX() >> 16) + this.currentMap.getOriginX();
            int originY = -(this.currentMap.getWorldY() >> 16) + this.currentMap.getOriginY();
            this.timeline.paint(graphics, originX, originY);
         } else if(this.timeScale == 65536) {
            // At normal speed the same three passes run over every object.
            int scrollX = this.currentMap.getWorldX();
            int scrollY = this.currentMap.getWorldY();

            for(int i = 0; i < this.objectCount; ++i) {
               Sprite obj;
               if((obj = this.objects[i]).isGrounded() && (obj == this.player || obj != this.player)) {
                  this.drawObject(graphics, obj, scrollX, scrollY);
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               Sprite obj;
               if(!(obj = this.objects[i]).isGrounded()) {
                  int screenX = this.toScreenX(obj.getPosX(), scrollX);
                  int screenY = this.toScreenY(0, obj.getPosZ(), scrollY);
                  if(obj == this.player || obj != this.player) {
                     obj.drawShadow(graphics, screenX, screenY);
                  }
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               Sprite obj;
               if(!(obj = this.objects[i]).isGrounded() && (obj == this.player || obj != this.player)) {
                  this.drawObject(graphics, obj, scrollX, scrollY);
               }
            }
         } else {
            // slow motion: interpolate between previous and current positions
            int scrollX = this.currentMap.getWorldX();
            int scrollY = this.currentMap.getWorldY();
            // The blend is the unfinished fraction of a 2184 tick, so a remainder of 1092 draws
            // objects halfway between their previous and current positions.
            int blend = FixedMath.div(tickRemainder, 2184);

            for(int i = 0; i < this.objectCount; ++i) {
               Sprite obj;
               if((obj = this.objects[i]).isGrounded()) {
                  int x;
                  int y;
                  int z;
                  // Static objects are drawn where they are, without blending.
                  if(obj.isStatic()) {
                     x = obj.getPosX();
                     y = obj.getPosY();
                     z = obj.getPosZ();
                  } else {
                     // X is blended only when canInterpolate says the blended box stays in the
                     // section and off blocking tiles. Y and Z are always blended.
                     if(this.canInterpolate(obj)) {
                        x = FixedMath.lerp(obj.getPrevX(), obj.getPosX(), blend);
                     } else {
                        x = obj.getPosX();
                     }

                     y = FixedMath.lerp(obj.getPrevY(), obj.getPosY(), blend);
                     z = FixedMath.lerp(obj.getPrevZ(), obj.getPosZ(), blend);
                  }

                  obj.paint(graphics, this.toScreenX(x, scrollX), this.toScreenY(y, z, scrollY));
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               Sprite obj;
               if(!(obj = this.objects[i]).isGrounded()) {
                  if(!obj.isStatic()) {
                     this.canInterpolate(obj);
                  }

                  // Shadows use the current, unblended position.
                  obj.drawShadow(graphics, this.toScreenX(obj.getPosX(), scrollX), this.toScreenY(0, obj.getPosZ(), scrollY));
               }
            }

            for(int i = 0; i < this.objectCount; ++i) {
               Sprite obj;
               if(!(obj = this.objects[i]).isGrounded()) {
                  int x;
                  int y;
                  int z;
                  if(obj.isStatic()) {
                     x = obj.getPosX();
                     y = obj.getPosY();
                     z = obj.getPosZ();
                  } else {
                     if(this.canInterpolate(obj)) {
                        x = FixedMath.lerp(obj.getPrevX(), obj.getPosX(), blend);
                     } else {
                        x = obj.getPosX();
                     }

                     y = FixedMath.lerp(obj.getPrevY(), obj.getPosY(), blend);
                     z = FixedMath.lerp(obj.getPrevZ(), obj.getPosZ(), blend);
                  }

                  obj.paint(graphics, this.toScreenX(x, scrollX), this.toScreenY(y, z, scrollY));
               }
            }
         }

         TileMap overlay;
         // The map's overlay layer, when present, is drawn over all objects.
         if((overlay = this.currentMap.getOverlay()) != null) {
            overlay.draw(graphics);
         }
      } else {
         Renderer.setColor(graphics, 0);
         graphics.fillRect(0, 0, width, height);
      }

      if(state == 54) {
         // In game over state 54 the player is drawn again on top, through paintOverlay.
         this.paintOverlay(graphics);
      }

      if(state != 41) {
         this.states.draw(graphics, 0, 0, width, height);
      }

      // State 46 draws text 49 centered on the screen.
      if(state == 46) {
         int centerX = screen.getWidth() / 2;
         int centerY = screen.getHeight() / 2;
         this.ui.drawTextById(49, 0, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   public final void paintOverlay(Graphics graphics) {
      // Draws the player only while gameOver is set. loseLife sets it and leaving state 54 clears
      // it.
      if(this.gameOver) {
         this.drawObject(graphics, this.player, this.currentMap.getWorldX(), this.currentMap.getWorldY());
      }

   }

   /**
    * Runs one loading stage per call, driven by tick in state 40. A stage that is not ready leaves
    * loadStage unchanged so the next call retries it, and stage 14 sets loadStage to -1 when
    * loading is done.
    */
   protected final void loadStep() {
      ImageResources resources = this.canvas.getResources();
      GameDataStore data = this.canvas.getDataStore();
      int world = this.canvas.getWorld();
      int stageIndex = this.canvas.getStage();
      switch(this.loadStage) {
      case 0:
         this.unloadLevelGroups();
         this.canvas.resetLoadIndex();
         ++this.loadStage;
         this.blinkTimer = 0;
         return;
      case 1: {
         int currentWorld = this.canvas.getWorld();
         int currentStage = this.canvas.getStage();
         int track = 9;
         // Odd stages play track 9, and even stages play the track from world table value 3.
         if((currentStage & 1) == 0) {
            track = this.canvas.getDataStore().getTableValue(currentWorld, 3);
         }

         this.canvas.playMusic(track);
         ++this.loadStage;
         return;
      }
      case 2:
      case 3:
      case 4:
      case 5:
      case 6: {
         long flags;
         // The 64-bit group set joins table slot 0 (low 32 bits) and slot 1 (high 32 bits). Bit
         // 0x1000000000 also sets bit 4.
         if(((flags = data.getTableSlot(world, stageIndex, 0) & 0xffffffffL | (long)data.getTableSlot(world, stageIndex, 1) << 32) & 0x1000000000L) != 0L) {
            flags |= 4L;
         }

         this.levelFlags = flags;
         int[] colors = new int[]{2515586, 1919843, 15718338, 16579836, 27574};
         int[] altColors = null;
         int variant = 0;
         long feature;
         // Stages 2 to 5 each load one group bit, 0x200000 through 0x1000000, with their own
         // colors and variant. Stage 6 loads every remaining bit, with variant -1 when bit
         // 0x100000 is present.
         switch(this.loadStage) {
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

         // A group that is absent is skipped. A chunk that is not yet loaded breaks out and
         // retries the same stage next call.
         if(feature != 0L && !this.canvas.loadChunk(feature, colors, altColors, variant)) {
            break;
         }

         this.canvas.resetLoadIndex();
         ++this.loadStage;
         return;
      }
      case 7:
         Renderer.initCache(resources);
         ++this.loadStage;
         return;
      case 8: {
         int imageId;
         // Table slots 7, 3, 4, 5 and 6 give background, tiles, map, overlay tiles and overlay. A
         // slot of -1 means none, and the overlay reuses the main tiles when it has no tile set of
         // its own.
         if((imageId = data.getTableSlot(world, stageIndex, 7)) == -1) {
            this.background = null;
         } else {
            this.background = ImageResources.loadImage(imageId);
         }

         int tilesId;
         Image tiles;
         if((tilesId = data.getTableSlot(world, stageIndex, 3)) == -1) {
            tiles = null;
         } else {
            tiles = ImageResources.loadImage(tilesId);
         }

         int mapId;
         TileMap map;
         if((mapId = data.getTableSlot(world, stageIndex, 4)) == -1) {
            map = null;
         } else {
            map = new TileMap(mapId, tiles);
         }

         this.currentMap = map;
         int overlayTilesId;
         Image overlayTiles;
         if((overlayTilesId = data.getTableSlot(world, stageIndex, 5)) == -1) {
            overlayTiles = tiles;
         } else {
            overlayTiles = ImageResources.loadImage(overlayTilesId);
         }

         int overlayId;
         if((overlayId = data.getTableSlot(world, stageIndex, 6)) != -1) {
            map.setOverlay(new TileMap(overlayId, overlayTiles));
         }

         // The viewport is set only now because setViewport does nothing until a map exists.
         this.setViewport(0, 0, this.canvas.getWidth(), this.canvas.getHeight() - GameScreen.bottomBarHeight);
         ++this.loadStage;
         return;
      }
      case 9:
         // Stages 9 to 11 wait for data blocks 2, 3 and 1, each retried until ensureLoaded returns
         // true.
         if(data.ensureLoaded(2)) {
            ++this.loadStage;
            return;
         }
         break;
      case 10:
         if(data.ensureLoaded(3)) {
            ++this.loadStage;
            return;
         }
         break;
      case 11:
         if(data.ensureLoaded(1)) {
            ++this.loadStage;
            return;
         }
         break;
      case 12:
         // The pools and object arrays are built only for stage 0. The order of the fill loops
         // must match POOL_SIZES, because takeFromPool's callers cast by pool index.
         if(stageIndex == 0) {
            int total = 0;
            int[] offsets = this.poolOffsets = new int[7];

            for(int i = 0; i < 7; ++i) {
               offsets[i] = total;
               total += POOL_SIZES[i];
            }

            Sprite[] pool = this.objectPool = new Sprite[total];
            int index = 0;

            for(int i = 0; i < POOL_SIZES[0]; ++i) {
               pool[index++] = new BomberUnit();
            }

            for(int i = 0; i < POOL_SIZES[1]; ++i) {
               pool[index++] = new Enemy();
            }

            for(int i = 0; i < POOL_SIZES[2]; ++i) {
               pool[index++] = new Ball();
            }

            for(int i = 0; i < POOL_SIZES[3]; ++i) {
               pool[index++] = new PickupActor();
            }

            for(int i = 0; i < POOL_SIZES[4]; ++i) {
               pool[index++] = new Sprite();
            }

            for(int i = 0; i < POOL_SIZES[5]; ++i) {
               pool[index++] = new WaveSpawner();
            }

            for(int i = 0; i < POOL_SIZES[6]; ++i) {
               pool[index++] = new Combatant();
            }

            this.pendingObjects = new Sprite[32];
            this.pendingObjectCount = 0;
            this.objects = new Sprite[128];
            this.queryResults = new Sprite[128];
            this.queryOverlaps = new int[128];
            System.gc();
            // The player and the three companions are appended unsorted, ahead of anything the
            // level spawns.
            this.player = new BattleUnit(0, -1);
            this.playerHealth = this.player.getHp();
            this.placeObject(this.player, 0, false);
            this.kind16Sprite = new Enemy2(16, -1);
            this.kind15Sprite = new Enemy2(15, -1);
            this.kind17Sprite = new Enemy2(17, -1);
            this.placeObject(this.kind16Sprite, 0, false);
            this.placeObject(this.kind15Sprite, 0, false);
            this.placeObject(this.kind17Sprite, 0, false);
            this.slotGrid = new SlotGrid(this, this.player);
         } else {
            // Later stages reuse the pools and free every slot through resetObjects.
            this.resetObjects();
         }

         ++this.loadStage;
         return;
      case 13:
         ++this.loadStage;
         return;
      case 14:
         // The camera starts at section 0's bottom left, and the level starts at section 0.
         this.placeCameraAtStart();
         this.startLevel(0);
         this.loadStage = -1;
         break;
      default:
         break;
      }
   }

   public final void finishScene() {
      // Plays music 1 and presentation timeline 1, and starts fading the bars out.
      this.canvas.playMusic(1);
      this.loadMapPresentation(this.currentMap, 1);
      this.startFadeIn();
   }

   /**
    * Clears the live list, frees every pool slot and forgets pending objects. It then re-adds the
    * three companions and the player, and drops the boss and camera boss focus.
    */
   private void resetObjects() {
      Sprite[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         list[i] = null;
      }

      for(int i = 0; i < this.objectPool.length; ++i) {
         this.objectPool[i].setState(-1);
      }

      this.clearPending();
      this.objectCount = 0;
      this.player.reset();
      this.placeObject(this.kind16Sprite, 0, false);
      this.placeObject(this.kind15Sprite, 0, false);
      this.placeObject(this.kind17Sprite, 0, false);
      this.placeObject(this.player, 0, false);
      this.bossSprite = null;
      this.activeBoss = null;
      this.slotGrid.clearSlots();
      this.bossFocus = null;
   }

   /**
    * Entering loading preloads images, and entering a presentation or play frees them. Results
    * zero the counters and unlock the next world, and state 62 arms its wait.
    */
   public final void onEnterState(int state) {
      this.ui.resetScroll();
      switch(state) {
      case 40:
         this.preloadImages();
         return;
      case 48:
         this.freeImages();
         return;
      case 50:
         this.freeImages();
         return;
      case 51:
         this.statGroup = 0;
         this.shownScore = 0;
         this.shownBonus = 0;
         this.shownTotal = 0;
         this.timeAccum = 0;
         this.canvas.getDataStore().unlockNextWorld();
         return;
      case 62:
         waitTimer = 5900;
         break;
      default:
         break;
      }
   }

   public final void onLeaveState() {}

   /**
    * Returns the effect code for entering a state. Entering presentation 48 also starts the
    * letterbox, unless the boss intro already shows it, and falls to the tail with play state 50,
    * where a pending fade-in makes it return -4.
    */
   public final int getEnterEffect(int state) {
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

      if(this.fadeInPending) {
         this.fadeInPending = false;
         return -4;
      }

      return -1;
   }

   /**
    * Returns the effect code for leaving a state. Leaving loading or game over arms the fade-in
    * for the next entry, and leaving game over also clears gameOver. Leaving presentation 48
    * starts fading the bars out, unless the boss intro holds them.
    */
   public final int getExitEffect(int state) {
      switch(state) {
      case 40:
         this.fadeInPending = true;
         return -5;
      case 48:
         if(!this.isBossIntro()) {
            this.startFadeIn();
         }
         break;
      case 53:
         return -1;
      case 54:
         this.gameOver = false;
         this.fadeInPending = true;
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

   /**
    * States 55, 56, 58, 59, 60 and 63 report false and every other state reports true.
    */
   public final boolean isAnimated(int state) {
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

   public final boolean isItemEnabled(int state) {
      return true;
   }

   /**
    * Commands 28 to 35 fall through to a final state pop. Every other handled command returns
    * earlier, and unknown commands do nothing.
    */
   public final void onCommand(int command, short argument) {
      switch(command) {
      case 5:
         this.ui.scroll(1);
         return;
      case 6:
         this.ui.scroll(-1);
         return;
      case 12:
         // Confirm pages through the text first. On the last page it closes the prompt, but during
         // a cutscene it moves to the next queued prompt and closes only when none remains.
         if(this.textShown) {
            if(!this.ui.hasMore()) {
               if(this.states.peek() == 49) {
                  ++this.promptIndex;
                  this.promptClosing = !this.hasPrompt();
                  return;
               }

               this.promptClosing = true;
               return;
            }

            this.ui.scroll(1);
            return;
         }

         return;
      case 13:
         this.endPresentation();
         return;
      case 17: {
         // After toggling music, the stage's track starts again: track 9 on odd stages, otherwise
         // the world's table track.
         GameScreen.visible = true;
         this.canvas.toggleMusic();
         int track = 9;
         if((this.canvas.getStage() & 1) == 0) {
            track = this.canvas.getDataStore().getTableValue(this.canvas.getWorld(), 3);
         }

         this.canvas.playMusic(track);
         return;
      }
      case 18:
         this.canvas.setVibrationOn(!this.canvas.isVibrationOn());
         this.canvas.vibrateFeedback();
         this.canvas.saveSettings();
         return;
      case 19:
         // Commands 19 and 20 drop carried lives and request scene 8 or 9. Command 20 also resets
         // the scores.
         this.canvas.setCarriedLives(0);
         this.states.requestScene(1, 8);
         return;
      case 20:
         this.canvas.setCarriedLives(0);
         GameScreen.resetScores();
         this.states.requestScene(1, 9);
         return;
      case 21:
         // The first press skips the count-up to the final values. A second press carries the
         // lives into scene 10.
         if(this.statGroup != 3) {
            this.shownScore = GameScreen.getScore();
            this.shownBonus = GameScreen.getBonus();
            this.shownTotal = this.shownScore + this.shownBonus;
            this.statGroup = 3;
            return;
         }

         this.canvas.setCarriedLives(this.lives);
         this.states.requestScene(1, 10);
         return;
      case 22:
         this.states.requestState(41);
         GameScreen.resetScores();
         return;
      case 25:
         this.states.requestState(42);
         return;
      case 26:
         // Skip: pops the menu, kills the slot grid, resets spawners and advances the section.
         this.states.requestPop();
         this.slotGrid.killAll();
         this.resetPartners();
         this.advanceLevel();
         return;
      case 27:
         this.states.requestPop();
         this.finishStage();
         return;
      case 28:
         this.player.setHp(this.player.getMaxHp());
         break;
      case 29:
         this.slotGrid.killAll();
         this.resetPartners();
         break;
      case 30:
         // Commands 30 to 32 launch one companion and clear the cheat menu request.
         this.launchedSprite = this.kind15Sprite;
         this.kind15Sprite.launch(this);
         this.canvas.cheatMenuRequested = false;
         break;
      case 31:
         this.launchedSprite = this.kind16Sprite;
         this.kind16Sprite.launch(this);
         this.canvas.cheatMenuRequested = false;
         break;
      case 32:
         this.launchedSprite = this.kind17Sprite;
         this.kind17Sprite.launch(this);
         this.canvas.cheatMenuRequested = false;
         break;
      case 35:
         break;
      default:
         return;
      }

      this.states.requestPop();
   }

   /**
    * Returns the text for a menu or HUD item id. The soft key labels (ids 20 and 21) depend on the
    * state on top, and an unknown id returns null.
    */
   public final MutableString getItemText(int id) {
      switch(id) {
      case 1:
      case 5:
         return this.ui.getPageLabel();
      case 3:
         switch(this.states.peek()) {
         case 59:
            return this.ui.getTextById(42);
         case 60:
            return this.ui.getTextById(44);
         default:
            break;
         }
         break;
      case 8:
         return this.ui.getTextById(this.canvas.getOnOffTextId(34));
      case 9:
         return this.ui.getTextById(this.canvas.getOnOffTextId(37));
      case 10:
         return this.ui.getTextById(this.canvas.getOnOffTextId(36));
      case 17:
         return this.ui.getTextById(this.canvas.getDataStore().getTableSlot(this.canvas.getWorld(), this.canvas.getStage(), 2));
      case 18:
         return this.ui.getTextById(this.canvas.getDataStore().getTableValue(this.canvas.getWorld(), 1));
      case 20:
         switch(this.states.peek()) {
         case 47:
         case 55:
         case 56:
            return this.ui.getTextById(12);
         case 48:
            return this.ui.getTextById(9);
         case 50:
            return this.ui.getTextById(19);
         case 58:
            return this.ui.getTextById(10);
         case 59:
         case 60:
            return this.ui.getTextById(14);
         default:
            break;
         }
         break;
      case 21:
         switch(this.states.peek()) {
         case 47:
         case 55:
         case 56:
         case 58:
            return this.ui.getTextById(10);
         case 48:
            return this.ui.getTextById(16);
         case 50:
            return this.ui.getTextById(8);
         case 59:
         case 60:
            return this.ui.getTextById(15);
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
         MutableString result = this.ui.nextString();
         this.ui.appendText("x");
         // Shows lives minus one, never below 0, so 3 lives read "x2".
         this.ui.appendInt(Math.max(0, this.lives - 1));
         return result;
      }
      case 26: {
         MutableString result = this.ui.nextString();
         // During results the score counts up. Elsewhere it shows the live score.
         if(this.states.peek() == 51) {
            this.ui.appendInt(this.shownScore);
         } else {
            this.ui.appendInt(GameScreen.getScore());
         }

         return result;
      }
      case 27: {
         MutableString result = this.ui.nextString();
         this.ui.appendInt(this.shownBonus);
         return result;
      }
      case 28: {
         MutableString result = this.ui.nextString();
         this.ui.appendInt(this.shownTotal);
         return result;
      }
      case 29: {
         MutableString result = this.ui.nextString();
         // Shows the higher of the saved world score and the counted total.
         int best = Math.max(this.canvas.getDataStore().getScore(this.canvas.getWorld()), this.shownTotal);
         this.ui.appendInt(best);
         return result;
      }
      default:
         break;
      }

      new StringBuffer("unknown mutable string: ").append(id).toString();
      return null;
   }

   /**
    * Turns health into a bar value from 0 to 1000, for example 50 of max 200 gives 250. A rising
    * bar shows the lagging value. After a hit a steady bar keeps the old value until the flash
    * ends, and a blinking one swaps between old and new every 33 delta units (timer 30 shows old,
    * 60 shows new). A null object returns -1.
    */
   private static int healthBarValue(Sprite obj, int shown, int actual, int flashTimer, boolean steady) {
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

      return FixedMath.mul(1000 << 16, FixedMath.div(value, obj.getMaxHp())) >> 16;
   }

   /**
    * Returns -1 to hide an icon and a bar value or 0 to show it. Ids 7 to 10 are player and boss
    * bars in blinking and steady form. Id 11 needs a boss, and id 12 needs section entry or a
    * cleared section.
    */
   public final int getIconTime(int id) {
      switch(id) {
      case 7:
         return healthBarValue(this.player, this.playerHealth, this.player.getHp(), this.hitFlashTimer, false);
      case 8:
         return healthBarValue(this.player, this.playerHealth, this.player.getHp(), this.hitFlashTimer, true);
      case 9:
         if(this.activeBoss == null) {
            return -1;
         }

         return healthBarValue(this.activeBoss, this.bossHealth, this.bossActualHealth, this.bossFlashTimer, false);
      case 10:
         if(this.activeBoss == null) {
            return -1;
         }

         return healthBarValue(this.activeBoss, this.bossHealth, this.bossActualHealth, this.bossFlashTimer, true);
      case 11:
         if(this.activeBoss == null) {
            return -1;
         }
         break;
      case 12:
         if(!this.hasFlag(1) && !this.isSectionCleared()) {
            return -1;
         }

         // The id 12 icon is also hidden on the last section while the player is in state 115 or
         // 116.
         if(this.currentLevel == this.currentMap.getSectionCount() - 1 && (this.player.getState() == 115 || this.player.getState() == 116)) {
            return -1;
         }
         break;
      case 13:
         // The loading blink hides the icon in alternating 100-unit periods: blinkTimer 50 hides
         // and 150 shows.
         if(this.blinkTimer / 100 % 2 == 0) {
            return -1;
         }
         break;
      default:
         break;
      }

      return 0;
   }

   public final void drawBoxContent(Graphics graphics, int id, int left, int top, int right, int bottom) {
      switch(id) {
      // A queued prompt takes priority over the prompt of the current presentation segment.
      case 2: {
         if(this.hasPrompt()) {
            this.paintPrompt(graphics, left, top, right, bottom, this.promptQueue[this.promptIndex]);
            return;
         }

         SegmentTimeline current;
         SpriteTable event;
         int promptId;
         if((current = this.timeline) != null && (event = current.currentSegment()) != null && (promptId = event.getPromptId()) != -1) {
            this.paintPrompt(graphics, left, top, right, bottom, promptId);
         }

         return;
      }
      case 3:
         this.ui.drawLines(1, left, top, right, bottom, 72, Graphics.TOP | Graphics.LEFT);
         break;
      default:
         break;
      }
   }

   public final void playHudPickupAnim() {
      // Both HUD reactions play once over sequence 188's slot. When they end, tick restores the
      // idle sequence.
      this.iconAnim.setSequence(190, 16);
   }

   public final void playHudHitAnim() {
      this.iconAnim.setSequence(189, 16);
   }

   public final void drawIconAt(Graphics graphics, int id, int x, int y) {
      switch(id) {
      case 2:
         Renderer.drawFrame(graphics, 188, 0, x, y);
         return;
      case 7:
         this.iconAnim.paint(graphics, x, y);
         return;
      case 8: {
         int icon;
         // The boss icon is drawn only for a boss with a HUD icon, with bit 0x4000 flipped in
         // landscape.
         if((icon = this.activeBoss != null ? this.activeBoss.getHudIcon() : -1) != -1) {
            if(GameScreen.landscape) {
               icon ^= 0x4000;
            }

            Renderer.drawFrame(graphics, icon, 0, x, y);
         }
         break;
      }
      case 9:
         Renderer.drawFrame(graphics, 14, 0, x, y);
         return;
      case 10:
         Renderer.drawFrame(graphics, 15, 0, x, y);
         return;
      case 11:
         Renderer.drawFrame(graphics, 16, 0, x, y);
         return;
      case 12:
         Renderer.drawFrame(graphics, 17, 0, x, y);
         return;
      case 13:
         Renderer.drawFrame(graphics, 18, 0, x, y);
         return;
      case 14:
         Renderer.drawFrame(graphics, 19, 0, x, y);
         return;
      case 15:
         this.canvas.drawDimmed(graphics);
         return;
      default:
         break;
      }
   }

   /**
    * Returns the first object in the pool's slice whose state is -1. If every slot is taken it
    * returns the slice's first object, which its caller then reinitializes.
    */
   private Sprite takeFromPool(int pool) {
      int start = this.poolOffsets[pool];
      int size = POOL_SIZES[pool];
      Sprite[] all = this.objectPool;

      for(int i = start; i < start + size; ++i) {
         Sprite obj;
         if((obj = all[i]).getState() == -1) {
            return obj;
         }
      }

      new StringBuffer("Couldn\'t create object in pool ").append(pool).append(" -- no more free objects").toString();
      return all[start];
   }

   /**
    * Takes a slot and initializes it with the type and id before returning it.
    */
   private Sprite spawnFromPool(int pool, int type, int id) {
      Sprite obj;
      if((obj = this.takeFromPool(pool)) != null) {
         obj.init(type, id);
      }

      return obj;
   }

   /**
    * Pool 1 holds only Enemy objects, which is why the cast holds. setup also gives the enemy its
    * palette, variant and optional partner.
    */
   private Enemy spawnEnemy(int type, int id, int paletteIndex, int variant, Combatant partner) {
      Enemy enemy;
      if((enemy = (Enemy)this.takeFromPool(1)) != null) {
         enemy.setup(type, id, paletteIndex, variant, partner);
      }

      return enemy;
   }

   private void clearPending() {
      for(int i = 0; i < this.pendingObjectCount; ++i) {
         this.pendingObjects[i] = null;
      }

      this.pendingObjectCount = 0;
   }

   /**
    * Records an object allocated with new. The caller must keep the count below the array's 32
    * entries.
    */
   private Sprite trackPending(Sprite obj) {
      this.pendingObjects[this.pendingObjectCount++] = obj;
      return obj;
   }

   public final Sprite[] getObjects() {
      return this.objects;
   }

   public final int getObjectCount() {
      return this.objectCount;
   }

   /**
    * Flags 24 are 8 and 0x10, so the camera keeps both the player and the boss focus in view.
    * Normal speed, no shake, a fresh object list, cleared entities and reset waves come before the
    * section loads.
    */
   private void startLevel(int level) {
      this.stateFlags = 24;
      this.currentLevel = level;
      this.timeScale = 65536;
      this.shakeTime = 0;
      this.resetObjects();
      this.currentMap.clearEntityFlags();
      this.resetWaves();
      this.loadMap(level, true);
   }

   /**
    * Creates an object of the given type from its pool or with new, then sets its position and
    * previous position, inserts it into the live list and registers it with the slot grid. An
    * unknown type returns null and nothing is added.
    */
   public final Sprite createObject(int x, int y, int z, int id, int type, boolean sorted) {
      Sprite created;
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
         created = this.trackPending(new BossEnemy(type, id));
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
         // Types 73, 76 and 77 create a Combatant of type 20, 19 or 32 first, then an enemy of
         // type 69 partnered with it.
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
            // Each boss type builds a new instance that replaces bossSprite.
            this.bossSprite = new Hunter(type, id);
            break;
         case 80:
            this.bossSprite = new StageScene(type, id);
            break;
         case 81:
            this.bossSprite = new Boss81(type, id);
            break;
         case 82:
            this.bossSprite = new Boss82(type, id);
            break;
         case 83:
            this.bossSprite = new WanderSprite(type, id);
            break;
         case 84:
            this.bossSprite = new EnemyShip2(type, id);
            break;
         case 85:
            this.bossSprite = new AttackerSprite(type, id);
            break;
         case 86:
            this.bossSprite = new EnemyShip(type, id);
            break;
         case 87:
            this.bossSprite = new BossSprite(type, id);
            break;
         case 88:
            this.bossSprite = new Sentry(type, id);
            break;
         case 90:
            this.bossSprite = new ChaserSprite(type, id);
            break;
         case 91:
            this.bossSprite = new LevelScene(type, id);
            break;
         default:
            new StringBuffer("invalid boss type: ").append(type).toString();
            break;
         }

         // A boss that is an opponent becomes the HUD's active boss at full health and the
         // camera's boss focus.
         if(this.bossSprite.isOpponent()) {
            this.activeBoss = this.bossSprite;
            this.bossHealth = this.bossSprite.getMaxHp();
            this.bossActualHealth = this.bossSprite.getMaxHp();
            this.bossFocus = this.bossSprite;
         }

         created = this.bossSprite;
         break;
      case 89:
         created = this.trackPending(new Sentry(type, id));
         break;
      case 92:
         created = this.trackPending(new PickupItem(type, id));
         break;
      case 97:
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
         created = this.trackPending(new SelectorSprite(type, id));
         break;
      default:
         System.out.println(new StringBuffer("unknown object type: ").append(type).toString());
         created = null;
         break;
      }

      if(created != null) {
         created.setPos(x, y, z);
         // Saving the previous position here keeps the slow-motion blend from drawing a jump from
         // the old slot position.
         created.savePrev();
         this.placeObject(created, z, sorted);
         this.slotGrid.addObject(created);
      }

      return created;
   }

   /**
    * Spawns a Combatant from pool 6, clears its flag 2, puts it in state 11 and inserts it sorted
    * at depth 0.
    */
   public final Combatant spawnCombatant(int type, int id) {
      Combatant prop;
      (prop = (Combatant)this.spawnFromPool(6, type, id)).clearFlags(2);
      prop.setState(11);
      this.placeObject(prop, 0, true);
      return prop;
   }

   public final void spawnMarker(Sprite source) {
      // A type-94 object that plays animation 90 once at the source's position and facing.
      Sprite marker;
      (marker = this.createObject(0, 0, 0, -1, 94, true)).playAnimOnce(90);
      marker.copyPos(source);
      marker.setFacing(source.isFacingLeft());
   }

   /**
    * Places one type-94 marker at the source's animation point 1. A second marker at point second
    * faces the other way, and it is skipped when second is negative.
    */
   public final void spawnPair(Sprite source, int unused, int second) {
      int[] box = this.bufferA;
      source.getAnimWorldPoint(box, 1, true);
      Sprite first;
      (first = this.createObject(0, 0, 0, -1, 94, true)).playAnimOnce(90);
      first.setPosArray(box);
      first.setFacing(source.isFacingLeft());
      if(second >= 0) {
         source.getAnimWorldPoint(box, second, true);
         Sprite other;
         (other = this.createObject(0, 0, 0, -1, 94, true)).playAnimOnce(90);
         other.setPosArray(box);
         other.setFacing(!source.isFacingLeft());
      }

   }

   // bubble sort of the draw order by depth
   private void sortObjects() {
      Sprite[] list = this.objects;
      int count;
      if((count = this.objectCount) <= 1) {
         return;
      }

      // On stage index 5 with a type-14 object present, depth becomes Z minus X, with ties ordered
      // by Z.
      if(this.getStageIndex() == 5 && this.findByType(14) != null) {
         for(int pass = 0; pass < count; ++pass) {
            boolean swapped = false;

            for(int i = 0; i < count - pass - 1; ++i) {
               Sprite current = list[i];
               Sprite next;
               int nextDepth = (next = list[i + 1]).getPosZ() - next.getPosX();
               int currentDepth = current.getPosZ() - current.getPosX();
               // Pushable objects move towards the end and type-23 objects towards the front.
               // Pairs are never swapped when the next object is pushable or the current one is
               // type 23.
               if(!next.isPushable() && !current.isType23() && (nextDepth < currentDepth || nextDepth == currentDepth && next.getPosZ() < current.getPosZ() || current.isPushable() || next.isType23())) {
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
            Sprite current = list[i];
            Sprite next;
            // Otherwise the list is sorted by ascending Z, and a pass with no swap ends the sort
            // early.
            if(!(next = list[i + 1]).isPushable() && !current.isType23() && (next.getPosZ() < current.getPosZ() || current.isPushable() || next.isType23())) {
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

   /**
    * Inserts obj into the live list and returns false when all 128 places are full. Unsorted
    * inserts append, and sorted inserts go before the first object whose Z is below depth.
    */
   public final boolean placeObject(Sprite obj, int depth, boolean sorted) {
      int index = 0;
      if(this.objectCount == this.objects.length) {
         return false;
      }

      if(!sorted) {
         index = this.objectCount;
      } else if(this.objectCount > 0) {
         // Example: Z values [5, 3, 1] and depth 3 skip the 5 and the 3 and stop at index 2.
         for(index = 0; index < this.objectCount && depth <= this.objects[index].getPosZ(); ++index) {
         }
      }

      Sprite[] list = this.objects;
      int count = this.objectCount;
      Sprite carried = list[index];

      // Shifts the tail up by one. This writes objects[objectCount], which is in range because a
      // full list has already returned.
      for(int i = index + 1; i <= count; ++i) {
         Sprite displaced = list[i];
         list[i] = carried;
         carried = displaced;
      }

      list[index] = obj;
      ++this.objectCount;
      return true;
   }

   /**
    * Collects objects whose category matches mask and whose bounds intersect area, keeping only
    * flag-2 objects when onlyFlagged is set. The overlap variant also records overlap distances,
    * and the result is the count written into queryResults.
    */
   public final int collectTargets(int[] area, int mask, boolean withOverlap, boolean onlyFlagged) {
      int[] bounds = this.tmpBoundsA;
      Sprite[] list = this.objects;
      Sprite[] found = this.queryResults;
      int[] overlaps = this.queryOverlaps;
      int count = 0;
      if(withOverlap) {
         for(int i = 0; i < this.objectCount; ++i) {
            Sprite obj = list[i];
            if((!onlyFlagged || obj.hasFlag(2)) && (obj.getCategory() & mask) != 0) {
               obj.getBounds(bounds);
               if(SlotGrid.intersects(area, bounds)) {
                  int overlap = SlotGrid.overlapDistance(area, bounds);
                  found[count] = obj;
                  overlaps[count] = overlap;
                  ++count;
               }
            }
         }

         return count;
      }

      for(int i = 0; i < this.objectCount; ++i) {
         Sprite obj = list[i];
         if((!onlyFlagged || obj.hasFlag(2)) && (obj.getCategory() & mask) != 0) {
            obj.getBounds(bounds);
            if(SlotGrid.intersects(area, bounds)) {
               found[count] = obj;
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Compares whole pixels against the squared radius, so a radius of 10 pixels accepts dx*dx +
    * dz*dz up to 100.
    */
   public final int countNear(int x, int z, int radius, int mask) {
      Sprite[] list = this.objects;
      Sprite[] found = this.queryResults;
      int range = radius >> 16;
      int centerX = x >> 16;
      int centerZ = z >> 16;
      int count = 0;
      int rangeSquared = range * range;

      for(int i = 0; i < this.objectCount; ++i) {
         Sprite obj;
         if(((obj = list[i]).getCategory() & mask) != 0) {
            int dx = (obj.getPosX() >> 16) - centerX;
            int dz = (obj.getPosZ() >> 16) - centerZ;
            if(dx * dx + dz * dz <= rangeSquared) {
               found[count] = obj;
               ++count;
            }
         }
      }

      return count;
   }

   public final Sprite[] getQueryResults() {
      return this.queryResults;
   }

   public final int[] getQueryOverlaps() {
      return this.queryOverlaps;
   }

   public final Sprite findByType(int type) {
      // Returns the first object of the type in draw order, or null.
      Sprite[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         if(list[i].getType() == type) {
            return list[i];
         }
      }

      return null;
   }

   /**
    * Writes every object of the type into queryResults and returns how many there are.
    * getTypeMatches returns the same buffer.
    */
   public final int countByType(int type) {
      Sprite[] list = this.objects;
      Sprite[] found = this.queryResults;
      int count = 0;

      for(int i = 0; i < this.objectCount; ++i) {
         if(list[i].getType() == type) {
            found[count++] = list[i];
         }
      }

      return count;
   }

   public final Sprite[] getTypeMatches() {
      return this.queryResults;
   }

   /**
    * Returns the type-14 object nearest to source by squared pixel distance on X and Z, or null.
    * The other two parameters are not read.
    */
   public final Sprite findNearest(Sprite source, int unused, Sprite ignored) {
      Sprite[] list = this.objects;
      Sprite nearest = null;
      int best = Integer.MAX_VALUE;
      int sourceX = source.getPosX() >> 16;
      int sourceZ = source.getPosZ() >> 16;

      for(int i = 0; i < this.objectCount; ++i) {
         Sprite obj;
         if((obj = list[i]) != null && obj.getType() == 14) {
            int dx = (obj.getPosX() >> 16) - sourceX;
            int dz = (obj.getPosZ() >> 16) - sourceZ;
            int distance;
            if((distance = dx * dx + dz * dz) < best) {
               best = distance;
               nearest = obj;
            }
         }
      }

      return nearest;
   }

   public final WaveSpawner findPartnerOf(int id) {
      // Returns the first wave spawner inside the current section whose location equals id, or
      // null.
      for(int i = 0; i < this.objectCount; ++i) {
         Sprite obj;
         WaveSpawner partner;
         if((obj = this.objects[i]).isInSectionX(this) && obj.isWaveSpawner() && (partner = (WaveSpawner)obj).getLocation() == id) {
            return partner;
         }
      }

      return null;
   }

   /**
    * A point is walkable when it lies inside the map and its 16-pixel tile lacks blocking flag 1.
    * Z is projected first, and points outside the map count as blocked.
    */
   public final boolean isWalkableAt(int x, int z) {
      TileMap map = this.currentMap;
      int pixelX = x >> 16;
      int pixelY = FixedMath.mul(z, 39321) - 0 >> 16;
      int tileX = pixelX >> 4;
      int tileY = pixelY >> 4;
      if(tileX >= 0 && tileX < map.getColumns() && tileY >= 0 && tileY < map.getRows()) {
         if((map.getTileFlags(tileX, tileY) & 1) != 0) {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Shifting right by 20 turns fixed-point pixels into 16-pixel tiles. The four corner tiles and
    * the center tile must be unblocked, and with a positive mask no flagged object may overlap the
    * area.
    */
   public final boolean isAreaFree(int[] area, int mask) {
      TileMap map = this.currentMap;
      int[] tiles;
      SlotGrid.toMapBounds(tiles = this.tmpBoundsB, area);
      tiles[0] >>= 20;
      tiles[1] >>= 20;
      tiles[2] >>= 20;
      tiles[3] >>= 20;
      if(tiles[0] >= 0 && tiles[1] < map.getColumns() && tiles[2] >= 0 && tiles[3] < map.getRows()) {
         int centerX = tiles[0] + (tiles[1] - tiles[0] >> 1);
         int centerY = tiles[2] + (tiles[3] - tiles[2] >> 1);
         if((map.getTileFlags(tiles[0], tiles[2]) & 1) == 0 && (map.getTileFlags(tiles[1], tiles[2]) & 1) == 0 && (map.getTileFlags(tiles[0], tiles[3]) & 1) == 0 && (map.getTileFlags(tiles[1], tiles[3]) & 1) == 0 && (map.getTileFlags(centerX, centerY) & 1) == 0) {
            if(mask > 0 && this.collectTargets(area, mask, false, true) > 0) {
               return false;
            }

            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Adds the fixed step to the remainder and counts whole ticks of 2184. With a step of 3200 the
    * first frame gives 1 tick and leaves 1016, and the next gives 1 tick and leaves 2032.
    */
   private static void advanceClock(int step, int fixedStep) {
      frameTime = fixedStep;
      tickRemainder += frameTime;
      elapsedTicks = 0;

      while(tickRemainder > 2184) {
         ++elapsedTicks;
         tickRemainder -= 2184;
      }

   }

   public static int getFrameTime() {
      return frameTime;
   }

   public static int getElapsedTicks() {
      return elapsedTicks;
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

   private void placeCameraAtStart() {
      int left = this.currentMap.getSectionLeft(0);
      // Rows shifted left by 20 is the map height in fixed-point pixels, so the view's bottom sits
      // on the map's bottom edge.
      int bottom = this.currentMap.getRows() << 20;
      this.currentMap.setPosition(left, bottom - viewHeightFixed);
   }

   public final int getCameraX() {
      return this.currentMap.getWorldX();
   }

   public final int getCameraY() {
      return this.currentMap.getWorldY();
   }

   public final void setBossFocus(Sprite obj) {
      this.bossFocus = obj;
   }

   public final void setSecondaryFocus(Sprite obj) {
      this.secondaryFocus = obj;
   }

   public final Sprite getSecondaryFocus() {
      return this.secondaryFocus;
   }

   /**
    * Keeps the camera center inside the anchor entity, half a screen in from each of its edges.
    */
   private int clampCameraX(int x) {
      int halfWidth = this.canvas.getWidth() << 16 >> 1;
      int left = this.currentMap.getEntityLeft(this.anchorIndex);
      int right = this.currentMap.getEntityRight(this.anchorIndex);
      return Math.min(Math.max(x, left + halfWidth), right - halfWidth);
   }

   private int clampCameraXToSection(int x) {
      int width;
      int halfWidth = (width = this.canvas.getWidth() << 16) >> 1;
      int left = this.getSectionLeft();
      int right = this.getSectionRight();
      int result;
      // In landscape, a section no wider than the screen pins the view to its right edge on the
      // last section and to its left edge otherwise.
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

   /**
    * Keeps the vertical center half a view inside the section's top and bottom.
    */
   private int clampCameraY(int y) {
      int lower = Math.max(y, this.getSectionTop() + (viewHeightFixed >> 1));
      return Math.min(this.getSectionBottom() - (viewHeightFixed >> 1), lower);
   }

   /**
    * Keeps the object's box inside the view. With a half width of 60 and a box from 100 to 140, X
    * is held between 80 and 160.
    */
   private int clampCameraXToObject(int x, Sprite obj) {
      int halfWidth = this.canvas.getWidth() << 16 >> 1;
      int left;
      int right = (left = obj.getPosX() + obj.getBoxLeft()) + obj.getBoxW();
      return Math.max(Math.min(x, left + halfWidth), right - halfWidth);
   }

   /**
    * Starting a focus change marks the camera as moving until it settles. A null focus returns the
    * camera to the player and sets flag 8 to keep the player in view.
    */
   public final void setFocus(Sprite obj, int speed) {
      this.focusTarget = obj;
      this.cameraSpeed = speed;
      this.setFlag(2);
      if(obj == null) {
         this.setFlag(8);
         return;
      }

      this.clearFlag(8);
   }

   public final boolean isCameraSettled() {
      if((this.stateFlags & 2) == 0) {
         return true;
      }

      return false;
   }

   /**
    * Shakes for duration delta units, stored shifted left by 6 to match the step, and vibrates for
    * the same duration.
    */
   public final void startShake(int duration) {
      this.shakeTime = duration << 6;
      this.shakeRateX = 3932160;
      this.shakeRateY = 4325376;
      this.shakeStrength = 6553;
      this.canvas.vibrate(duration);
   }

   public final void stopShake() {
      this.shakeTime = 0;
      this.canvas.vibrate(0);
   }

   public final void advanceLevel() {
      // A section with an end presentation goes through state 43 first. Otherwise it advances at
      // once.
      if(this.currentMap.getSectionEndTimeline(this.currentLevel) != -1) {
         this.states.requestState(43);
         return;
      }

      this.goToNextLevel();
   }

   public final boolean isEnteringNextSection() {
      if((this.stateFlags & 1) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Switches to a section. The start case puts the player at the section start and respawns it,
    * and the continue case begins section entry. It then resets the hostile and wave counts and
    * spawns the objects and markers first needed in this section.
    */
   private final void loadMap(int level, boolean start) {
      TileMap map;
      // A start presentation plays through state 45. Otherwise play state 50 is requested unless
      // play or state 43 is already on top.
      if((map = this.currentMap).getSectionStartTimeline(level) != -1) {
         this.states.requestState(45);
      } else {
         int state;
         if((state = this.states.peek()) != 50 && state != 43) {
            this.states.requestState(50);
         }
      }

      this.currentLevel = level;
      if(start) {
         int startX = map.getSectionStartX(level);
         int startY = map.getSectionStartY(level);
         int startZ = FixedMath.mul(startY, 109226);
         this.player.setPos(startX, 0, startZ);
         this.player.startRespawn();
      } else {
         this.setFlag(1);
         this.player.clearFlags(96);
         this.player.addFlags(1024);
      }

      this.hostileCount = 0;

      for(int i = 0; i < this.objectCount; ++i) {
         this.objects[i].clearFlags(4096);
      }

      this.resetWaves();
      this.slotGrid.reset(this.canvas.getDataStore().getMaxAttackers(this.getStageIndex(), level));
      // Objects already live from the previous section are not spawned again. For section 2,
      // levelBit is 4 and previousBit is 2, so a spawn with mask 6 is skipped and one with mask 4
      // is created.
      int levelBit = 1 << level;
      int previousBit = level <= 0 ? 0 : 1 << level - 1;
      int spawnCount = map.getSpawnCount();
      short[] spawns = map.getSpawnData();

      for(int i = 0; i < spawnCount; ++i) {
         // Each spawn record is 8 shorts: type, two parameters, x, y, a start delay and the
         // section mask at index 7. The mask is also passed as the object's id.
         int base = i << 3;
         short mask;
         if(((mask = spawns[base + 7]) & levelBit) != 0 && (mask & previousBit) == 0) {
            int spawnX = spawns[base + 3] << 16;
            int spawnY = spawns[base + 4] << 16;
            Sprite obj;
            if((obj = this.createObject(spawnX, 0, FixedMath.mul(spawnY, 109226), mask, spawns[base], true)) != null) {
               obj.setSpawnParam1(spawns[base + 1]);
               obj.setSpawnParam2(spawns[base + 2]);
               obj.setStartDelay(spawns[base + 5]);
               if(obj.isHostile()) {
                  obj.addFlags(4096);
                  ++this.hostileCount;
               }

               this.markRespawning(i, obj);
            }
         }
      }

      int markerCount = map.getMarkerCount();
      short[] markers = map.getMarkerData();

      markerLoop:
      for(int i = 0; i < markerCount; ++i) {
         // Each marker record is 4 shorts: item, x, y and the section mask. An item of -1 spawns
         // nothing.
         int base = i << 2;
         short mask;
         if(((mask = markers[base + 3]) & levelBit) != 0 && (mask & previousBit) == 0) {
            int markerX = markers[base + 1] << 16;
            int markerY = markers[base + 2] << 16;
            int markerZ = FixedMath.mul(markerY, 109226);
            short item;
            if((item = markers[base]) != -1) {
               Sprite obj;
               (obj = this.spawnFromPool(4, 10, mask)).setPos(markerX, 0, markerZ);
               this.placeObject(obj, markerZ, true);
               if(Config.getRegion() == 1) {
                  for(int j = 0; j < BONUS_IDS.length; ++j) {
                     if(item == BONUS_IDS[j]) {
                        obj.playAnim(391);
                        continue markerLoop;
                     }
                  }
               }

               obj.playAnim(item);
            }
         }
      }

      this.sortObjects();
   }

   private void goToNextLevel() {
      // Moves to the next section when there is one. On the last section with no end presentation,
      // a launched type-15 companion retreats and the player walks out. Otherwise the stage
      // finishes.
      if(this.currentLevel < this.currentMap.getSectionCount() - 1) {
         this.loadMap(this.currentLevel + 1, false);
         return;
      }

      if(this.currentMap.getSectionEndTimeline(this.currentLevel) == -1) {
         if(this.kind15Sprite.hasFlag(2)) {
            this.kind15Sprite.retreat(this);
         }

         this.clearFlag(8);
         this.player.startExitWalk();
         return;
      }

      this.finishStage();
   }

   private void removeObjectsOfOtherLevels() {
      // Marks for removal every clearable object whose variant lacks the current section's bit.
      int levelBit = 1 << this.currentLevel;
      int count = this.objectCount;
      Sprite[] list = this.objects;

      for(int i = 0; i < count; ++i) {
         Sprite obj;
         if(((obj = list[i]).getVariant() & levelBit) == 0 && obj.canBeCleared()) {
            obj.markRemoved();
         }
      }

   }

   public final void finishStage() {
      GameDataStore data = this.canvas.getDataStore();
      int world = this.canvas.getWorld();
      int stageIndex;
      // The next stage of the same world reloads through state 40. After the last stage, a world
      // before the final two table entries earns a 1000 bonus and shows results; otherwise the
      // total is saved and state 61 follows.
      if((stageIndex = this.canvas.getStage()) < data.getTableValue(world, 0) - 1) {
         this.canvas.setStage(stageIndex + 1);
         this.states.requestState(40);
         this.loadStage = 0;
         return;
      }

      if(world < data.getTableCount() - 1 - 1) {
         GameScreen.addBonus(1000);
         this.states.requestState(51);
         return;
      }

      data.updateScore(this.canvas.getWorld(), GameScreen.getTotalScore());
      data.save();
      this.states.requestState(61);
   }

   public final int getStageIndex() {
      // Four stage slots per world, so world 2 stage 1 gives 9. This index keys the wave and
      // attacker tables.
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
      return this.currentMap.getWorldX();
   }

   public final int getViewRight() {
      return this.currentMap.getWorldX() + (this.canvas.getWidth() << 16);
   }

   public final int getViewTop() {
      return this.currentMap.getWorldY();
   }

   public final int getViewBottom() {
      return this.currentMap.getWorldY() + (this.canvas.getHeight() << 16);
   }

   public final int getScrollX() {
      return this.currentMap.getWorldX();
   }

   public final int getScrollY() {
      return this.currentMap.getWorldY();
   }

   private void unloadLevelGroups() {
      // Unloads every loaded group except bit 0x20.
      long flags = this.levelFlags & ~0x20L;
      this.canvas.unloadGroup(flags, -1);
   }

   public final TileMap getMap() {
      return this.currentMap;
   }

   /**
    * Only width and height are used. It does nothing until a map exists.
    */
   private void setViewport(int x, int y, int width, int height) {
      if(this.currentMap == null) {
         return;
      }

      this.currentMap.setBounds(0, 0, width, height);
      offsetFixedY = 0 << 16;
      viewWidthFixed = width << 16;
      viewHeightFixed = height << 16;
   }

   private void drawObject(Graphics graphics, Sprite obj, int scrollX, int scrollY) {
      obj.paint(graphics, this.toScreenX(obj.getPosX(), scrollX), this.toScreenY(obj.getPosY(), obj.getPosZ(), scrollY));
   }

   /**
    * Tests whether the box, moved by this frame's X motion, stays inside the section and off
    * blocking tiles at its four corners.
    */
   private boolean canInterpolate(Sprite obj) {
      int dx = obj.getPosX() - obj.getPrevX();
      int left;
      int right = (left = obj.getPosX() + obj.getBoxLeft()) + obj.getBoxW();
      int top;
      int bottom = (top = obj.getPosZ() + obj.getBoxTop()) + obj.getBoxH();
      int tileLeft = left + dx >> 20;
      int tileRight = right + dx >> 20;
      int tileTop = FixedMath.mul(top, 39321) >> 20;
      int tileBottom = FixedMath.mul(bottom, 39321) >> 20;
      if(right + dx <= this.getSectionRight() && left + dx >= this.getSectionLeft() && (this.currentMap.getTileFlags(tileLeft, tileTop) & 1) == 0 && (this.currentMap.getTileFlags(tileRight, tileTop) & 1) == 0 && (this.currentMap.getTileFlags(tileLeft, tileBottom) & 1) == 0 && (this.currentMap.getTileFlags(tileRight, tileBottom) & 1) == 0) {
         return true;
      }

      return false;
   }

   public static int identity(int value) {
      return value;
   }

   public static int mapYToZ(int value) {
      return FixedMath.mul(value, 109226);
   }

   private static int projectDepth(int value) {
      return FixedMath.mul(value, 39321);
   }

   public final int toScreenX(int x, int scrollX) {
      // Rounds to the nearest pixel before subtracting scroll: x 0x18000 (1.5 pixels) with scroll
      // 0 gives 2.
      return (x + 32768 >> 16) - (scrollX + 32768 >> 16);
   }

   public final int toScreenY(int y, int z, int scrollY) {
      // Screen Y is projected Z minus height Y, rounded and then shifted by the scroll.
      int projected = projectDepth(z);
      return (projected - y + 32768 >> 16) - (scrollY + 32768 >> 16) + (offsetFixedY >> 16);
   }

   /**
    * Starts a timeline on the map, anchored at the player's look-ahead point and clamped so that
    * the section and the boss's right edge stay in view. It then activates the first inactive
    * kind-68 entity as the camera anchor and pushes presentation state 48.
    */
   private void loadMapPresentation(TileMap map, int timelineId) {
      this.currentMap = map;
      SegmentTimeline current;
      (current = map.getTimeline(timelineId)).setListener(GameScreen.getAudio());
      current.setOrigin(map.getWorldX() >> 16, map.getWorldY() >> 16);
      int focusX = this.player.getPosX() + this.player.mirrorX(1966080);
      int focusY = FixedMath.mul(this.player.getPosZ() - 1966080, 39321);
      int halfWidth = viewWidthFixed >> 1;
      if(focusX < this.getSectionLeft() + halfWidth) {
         focusX = this.getSectionLeft() + halfWidth;
      } else if(focusX > this.getSectionRight() - halfWidth) {
         focusX = this.getSectionRight() - halfWidth;
      }

      if(this.bossSprite != null) {
         int bossRight = this.bossSprite.getPosX() + this.bossSprite.getBoxLeft() + this.bossSprite.getBoxW();
         if(focusX + halfWidth < bossRight) {
            focusX = bossRight - halfWidth;
         }
      }

      current.setAnchor(focusX >> 16, focusY >> 16);
      current.start(true);
      this.timeline = current;
      this.promptClosing = false;
      this.textShown = false;

      for(int i = 0; i < map.getEntityCount(); ++i) {
         if(!map.isEntityActive(i) && map.getEntityKind(i) == 68) {
            map.activateEntity(i);
            this.anchorIndex = i;
            this.setFlag(32);
            break;
         }
      }

      this.updateCamera();
      this.states.requestPush(48);
   }

   private void endPresentation() {
      // Timeline 1 on stage index 23 finishes the stage. Any other timeline pops back, drops the
      // timeline and anchor clamp, and sets flag 4 until the camera settles.
      if(this.timeline.getIndex() == 1 && this.getStageIndex() == 23) {
         this.finishStage();
         return;
      }

      this.states.requestPop();
      this.timeline = null;
      this.clearFlag(32);
      this.setFlag(4);
   }

   private void updateCamera() {
      // Centers the view on the timeline's current point, clamped by the anchor or by the section.
      int focusX = this.timeline.getCurrentX() << 16;
      int focusY = this.timeline.getCurrentY() << 16;
      int cameraX;
      int cameraY;
      if(this.hasFlag(32)) {
         cameraX = this.clampCameraX(focusX);
         cameraY = this.clampCameraY(focusY);
      } else {
         cameraX = this.clampCameraXToSection(focusX);
         cameraY = this.clampCameraY(focusY);
      }

      this.currentMap.setPosition(cameraX - (viewWidthFixed >> 1), cameraY - (viewHeightFixed >> 1));
   }

   private void tickPrompt(int delta) {
      // A close request first rewinds the timer to the full icon length. The icon then plays
      // backwards, and when the timer passes below zero the slot is emptied and the index moves
      // on, wrapping from 3 to 0.
      if(this.promptClosing && this.promptAnimTime == 0) {
         this.promptAnimTime = this.promptAnimLength;
         return;
      }

      if(this.promptAnimTime > 0) {
         this.promptAnimTime -= delta;
         if(this.promptAnimTime < 0) {
            this.promptAnimTime = 0;
            if(this.promptClosing) {
               this.promptQueue[this.promptIndex++] = -1;
               if(this.promptIndex == 3) {
                  this.promptIndex = 0;
               }
            }
         }
      }

   }

   private void paintPrompt(Graphics graphics, int left, int top, int right, int bottom, int promptId) {
      int style;
      // Prompt 107 uses style 1 and prompts 108 and 109 use style 3; all others use style 2.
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
         // Text height is measured once per prompt, when it first lays out.
         if(!this.textShown) {
            int lines = this.ui.measureLines(promptId, 0, right - left);
            this.textHeight = this.ui.getFontHeight(0) * lines;
         }

         bottom = top + this.textHeight;
      }

      switch(style) {
      case 1:
         // Speaker icons 77 and 78 are chosen by which side of the player the boss stands on, or
         // fixed when there is no boss.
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
         iconLength = Renderer.getFrameTicks(icon, 0);
      }

      // The first paint of a prompt lays out its text and starts the opening animation at the
      // icon's full length.
      if(!this.textShown) {
         this.ui.layoutText(boxStyle, right - left, bottom - top, promptId);
         this.textShown = true;
         this.promptAnimTime = iconLength;
         this.promptAnimLength = iconLength;
      }

      if(icon != -1) {
         int frame;
         // Opening shows frames counting up from 0, and closing shows them counting back down.
         if(this.promptClosing) {
            frame = this.promptAnimTime;
         } else {
            frame = iconLength - this.promptAnimTime;
         }

         Renderer.drawSpriteFrame(graphics, icon, left, top, right - left, bottom - top, frame);
      }

      if(this.promptAnimTime == 0) {
         this.ui.drawLines(boxStyle, left, top, right, bottom, promptId, Graphics.HCENTER | Graphics.TOP);
      }

   }

   private static int promptIcon(boolean leftOf) {
      // Returns icon 77 when leftOf is true and 78 otherwise.
      if(leftOf) {
         return 77;
      }

      return 78;
   }

   public final int getSoftkeyLayout(int state) {
      // Presentation returns 4 when its prompt has more text or its segment is done, 6 otherwise,
      // and 0 while the timeline is held. States 49 and 63 return 5 while a prompt is queued and
      // no fade runs. Play returns 3, and other states return -1.
      switch(state) {
      case 48:
         if(this.timeline != null) {
            if(!this.transitionActive && (!this.isFadedOut() || this.barHeightFraction != 36044)) {
               if(this.timeline.currentSegment().getPromptId() >= 0 && (this.ui.hasMore() || this.timeline.isSegmentDone())) {
                  return 4;
               }

               return 6;
            }

            return 0;
         }
         break;
      case 49:
      case 63:
         if(this.promptIndex < 3 && this.promptQueue[this.promptIndex] != -1) {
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
      // The last life starts the game-over slide from the player's spot, offset 15 pixels ahead,
      // and requests state 53. Any other loss respawns the player and refreshes the slot grid.
      --this.lives;
      if(this.lives == 0) {
         this.gameOver = true;
         this.gameOverStartX = this.player.getPosX();
         this.gameOverStartZ = this.player.getPosZ();
         this.gameOverTimer = 500;
         this.gameOverOffsetX = this.player.mirrorX(983040);
         this.states.requestState(53);
         return;
      }

      this.player.startRespawn();
      this.slotGrid.refresh();
   }

   public final void freezeOthersInSlowMotion() {
      // Enters slow motion and freezes every object except the player with value -1.
      this.enterSlowMotion();
      Sprite[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         if(list[i] != this.player) {
            list[i].freeze(-1);
         }
      }

   }

   public final boolean applyItem(int item) {
      BattleUnit current;
      // Returns false when the player cannot use the item. Items 3 and 4 heal, item 5 adds a life
      // and freezes everything else with the camera on the player, and items 15 to 17 launch a
      // companion. Each also adds score.
      if(!(current = this.player).canUse(item)) {
         return false;
      }

      switch(item) {
      case 3:
         current.heal(66);
         GameScreen.addScore(10);
         break;
      case 4:
         current.heal(200);
         GameScreen.addScore(20);
         break;
      case 5:
         ++this.lives;
         GameScreen.addScore(50);
         current.startInteraction();
         this.freezeAllExcept(-1, current, current);
         break;
      case 15:
         this.launchedSprite = this.kind15Sprite;
         this.launchedSprite.launch(this);
         GameScreen.addScore(20);
         break;
      case 16:
         this.launchedSprite = this.kind16Sprite;
         this.launchedSprite.launch(this);
         GameScreen.addScore(20);
         break;
      case 17:
         this.launchedSprite = this.kind17Sprite;
         this.launchedSprite.launch(this);
         GameScreen.addScore(20);
         break;
      default:
         break;
      }

      return true;
   }

   public final BattleUnit getPlayer() {
      return this.player;
   }

   public final int getLives() {
      return this.lives;
   }

   private int[] getWaveData(int index) {
      // Returns the wave table entry for the current stage and section, or null when there is
      // none.
      int stageIndex = this.getStageIndex();
      int level = this.currentLevel;
      return GameScreen.getInstance().getDataStore().getWave(stageIndex, level, index);
   }

   private void resetWaves() {
      // Restarts the wave sequence and clears every object's pending-spawn flag, so removals no
      // longer lower pendingCount.
      this.waveIndex = 0;
      this.subState = 0;
      this.pendingCount = 0;

      for(int i = 0; i < this.objectCount; ++i) {
         this.objects[i].clearFlags(8192);
      }

   }

   /**
    * Starts a wave at the first event. The first cutscene flag found, checked in the order 0x40,
    * 0x20, 0x80, 0x100, 0x200, 0x400, starts cutscene 73, 76, 71, 72, 77 or 70.
    */
   public final void startWave(int index) {
      this.waveIndex = index;
      this.waveTime = -1;
      this.subState = 2;
      this.waveHadSpawns = false;
      int flags;
      if(((flags = this.getWaveFlags(this.waveIndex)) & 0x40) != 0) {
         this.cutscene = new MisCutscene(this, 73);
         return;
      }

      if((flags & 0x20) != 0) {
         this.cutscene = new MisCutscene(this, 76);
         return;
      }

      if((flags & 0x80) != 0) {
         this.cutscene = new MisCutscene(this, 71);
         return;
      }

      if((flags & 0x100) != 0) {
         this.cutscene = new MisCutscene(this, 72);
         return;
      }

      if((flags & 0x200) != 0) {
         this.cutscene = new MisCutscene(this, 77);
         return;
      }

      if((flags & 0x400) != 0) {
         this.cutscene = new MisCutscene(this, 70);
      }

   }

   public final boolean isSectionCleared() {
      // With no waves left and no boss, landscape checks the 100-pixel distance to the right edge
      // and portrait checks the exit trigger. Otherwise it is cleared only in sub-state 5 with no
      // boss or a boss in state 9.
      if(this.getWaveData(this.waveIndex) == null && this.bossSprite == null) {
         if(this.canvas.getWidth() >= this.canvas.getHeight()) {
            if(this.getSectionRight() - this.player.getPosX() < 6553600) {
               return true;
            }

            return false;
         }

         int exit;
         if((exit = this.currentMap.getSectionExitEntity(this.currentLevel)) >= 0) {
            return this.currentMap.isEntityActive(exit);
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

   public final boolean queueSpawn(WaveSpawner partner, Sprite target) {
      // Type 111 is queued with flag 0 and is not counted. Every other type is queued with flag
      // 8192 and counted in pendingCount. It returns false when the spawner refuses.
      if(target.getType() == 111) {
         if(partner.enqueueSpawn(this, target, 0)) {
            return true;
         }
      } else if(partner.enqueueSpawn(this, target, 8192)) {
         ++this.pendingCount;
         return true;
      }

      return false;
   }

   /**
    * Returns the flags of the wave, or 0 for a wave that does not exist.
    */
   private int getWaveFlags(int index) {
      GameDataStore data = this.canvas.getDataStore();
      int stageIndex = this.getStageIndex();
      int[] wave;
      if((wave = data.getWave(stageIndex, this.currentLevel, index)) == null) {
         return 0;
      }

      return GameDataStore.getWaveFlags(wave);
   }

   private boolean hasWave(int index) {
      GameDataStore data = this.canvas.getDataStore();
      int stageIndex = this.getStageIndex();
      if(data.getWave(stageIndex, this.currentLevel, index) != null) {
         return true;
      }

      return false;
   }

   /**
    * Paths are x, y pairs in pixels. The point comes back with x in fixed point and y projected
    * into Z.
    */
   public final void getPathPoint(int[] point, int pathId, int index) {
      short[] path = this.currentMap.getShape(pathId);
      point[0] = path[index << 1] << 16;
      point[1] = FixedMath.mul(path[(index << 1) + 1] << 16, 109226);
   }

   /**
    * Returns the index of the path point nearest to obj by squared pixel distance, or -1 for an
    * empty path.
    */
   public final int findNearestPathPoint(int pathId, Sprite obj) {
      short[] path = this.currentMap.getShape(pathId);
      int x = obj.getPosX() >> 16;
      int z = obj.getPosZ() >> 16;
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

   public final int getPathPointCount(int pathId) {
      return this.currentMap.getShapeLength(pathId);
   }

   public final boolean canAct() {
      int state;
      // The player cannot act in states 5 to 8, 122 or 124.
      if((state = this.player.getState()) != 5 && state != 6 && state != 7 && state != 8 && state != 122 && state != 124) {
         return true;
      }

      return false;
   }

   public final void startCutscene(boolean skip) {
      // Starts the letterbox, pushes cutscene state 49 and empties the prompt queue.
      this.beginFade(400, BANNER_HEIGHT);
      this.states.requestPush(49);
      this.skipTransition = skip;
      this.clearPrompts();
   }

   public final void showPrompt(int promptId) {
      this.showPrompts(promptId, -1, -1);
   }

   /**
    * Replaces the whole queue and restarts at the first slot, so an earlier prompt is dropped even
    * if it was still showing.
    */
   public final void showPrompts(int first, int second, int third) {
      this.promptQueue[0] = first;
      this.promptQueue[1] = second;
      this.promptQueue[2] = third;
      this.promptIndex = 0;
      this.textShown = false;
      this.promptClosing = false;
   }

   public final void endCutscene() {
      // Fades the bars out, empties the prompts and pops the cutscene state.
      this.startFadeIn();
      this.skipTransition = false;
      this.clearPrompts();
      this.states.requestPop();
   }

   public final boolean isInCutscene() {
      if(this.states.peek() == 49) {
         return true;
      }

      return false;
   }

   private void clearPrompts() {
      for(int i = 0; i < 3; ++i) {
         this.promptQueue[i] = -1;
      }

      this.promptIndex = 0;
      this.textShown = false;
   }

   private boolean hasPrompt() {
      if(this.promptIndex < 3 && this.promptQueue[this.promptIndex] >= 0) {
         return true;
      }

      return false;
   }

   public final void enterSlowMotion() {
      // Saving the previous positions of grounded objects stops the blend from starting partway
      // through a move.
      this.timeScale = 16384;
      Sprite[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         Sprite obj;
         if((obj = list[i]).getPosY() == 0) {
            obj.savePrev();
         }
      }

      this.player.setVelocity(0, 0);
      this.stopShake();
   }

   public final void exitSlowMotion() {
      this.timeScale = 65536;
   }

   private boolean isSlowMotion() {
      if(this.timeScale == 16384) {
         return true;
      }

      return false;
   }

   public final boolean isSlowMotionOrExitWalk() {
      if(!this.isSlowMotion() && this.player.getState() != 115 && this.player.getState() != 116) {
         return false;
      }

      return true;
   }

   public final boolean isScoreTripled() {
      // True while the type-16 companion is launched, the player is invulnerable, or the player is
      // in state 110.
      if(!this.kind16Sprite.hasFlag(2) && !this.player.isInvulnerable() && this.player.getState() != 110) {
         return false;
      }

      return true;
   }

   /**
    * Freezes every object except keep, then moves the camera to focus at speed 3276800.
    * unfreezeOthers undoes this and returns the camera to the player.
    */
   public final void freezeAllExcept(int value, Sprite focus, Sprite keep) {
      Sprite[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         if(list[i] != keep) {
            list[i].freeze(value);
         }
      }

      this.setFocus(focus, 3276800);
   }

   public final void unfreezeOthers(Sprite keep) {
      Sprite[] list = this.objects;

      for(int i = 0; i < this.objectCount; ++i) {
         if(list[i] != keep) {
            list[i].unfreeze();
         }
      }

      this.setFocus(null, 3276800);
   }

   public final void setActiveBoss(Sprite boss) {
      // Shows the boss bar full at the boss's current hp, with no flash.
      this.activeBoss = boss;
      this.bossHealth = boss.getHp();
      this.bossActualHealth = boss.getHp();
      this.bossFlashTimer = 0;
   }

   public final void showHpLoss(Sprite obj, int previousHp, int currentHp) {
      // Type 0 flashes the player bar for 500 and restarts it from the old hp. Another object with
      // a HUD icon becomes the active boss, and its bar blinks from the old hp towards the new
      // one.
      if(obj.getType() == 0) {
         this.hitFlashTimer = 500;
         this.playerHealth = previousHp;
         return;
      }

      if(obj.getHudIcon() != -1) {
         this.setActiveBoss(obj);
         this.bossHealth = previousHp;
         this.bossActualHealth = currentHp;
         this.bossFlashTimer = 500;
      }

   }

   public final void showHpGain(Sprite obj, int previousHp, int currentHp) {
      // A heal makes the bar rise from the previous hp towards the new one, on the player bar for
      // type 0 and on the boss bar otherwise.
      if(obj.getType() == 0) {
         this.playerHealth = previousHp;
         return;
      }

      this.bossActualHealth = currentHp;
      this.bossHealth = previousHp;
   }

   // counts a displayed number up towards the target one digit at a time
   private static int countUpStep(int target, int current, int steps) {
      // Moves up by steps units of the highest digit from 100000 down that still differs, capped
      // at the target. From 0 to 3250 with one step each time it goes 1000, 2000, 3000, 3100,
      // 3200, 3210 and so on. Differences only above 100000 jump straight to the target.
      int digit = 100000;

      do {
         if(target / digit % 10 != current / digit % 10) {
            return Math.min(current + digit * steps, target);
         }
      } while((digit /= 10) != 0);

      return target;
   }

   private void markRespawning(int index, Sprite obj) {
      // Since 16699 leaves remainder 1 when divided by 3, indexes 0, 3, 6 and so on qualify. Only
      // enemies in world 5 get respawn.
      if(this.canvas.getWorld() == 5 && obj.isEnemy() && index * 16699 % 3 == 0) {
         ((Enemy)obj).enableRespawn();
      }

   }

   private void resetPartners() {
      // Resets every live wave spawner.
      for(int i = 0; i < this.objectCount; ++i) {
         if(this.objects[i].isWaveSpawner()) {
            ((WaveSpawner)this.objects[i]).reset();
         }
      }

   }

   public final void beginFade(int duration, int barHeightFraction) {
      // Fades the bars in over duration, then holds for 250 more. The bars reach barHeightFraction
      // of the screen height.
      this.transitionTarget = duration + 250;
      this.transitionProgress = 0;
      this.transitionActive = true;
      this.transitionIn = true;
      this.fadeAlpha = 0;
      this.barHeightFraction = barHeightFraction;
   }

   private void startFadeIn() {
      // Fades the bars out from full over the length of the last beginFade.
      this.transitionProgress = 0;
      this.transitionActive = true;
      this.transitionIn = false;
      this.fadeAlpha = 65536;
   }

   public final boolean isFadedOut() {
      // True when the bars are fully shown and no fade runs.
      if(this.fadeAlpha == 65536 && !this.transitionActive) {
         return true;
      }

      return false;
   }

   public final void drawOverlay(Graphics graphics) {
      // Draws black bars at the top and bottom, sized by fade amount times fraction times screen
      // height. During the boss intro they never shrink below BANNER_HEIGHT.
      if(this.transitionActive || this.isFadedOut() || this.isBossIntro()) {
         int width = this.canvas.getWidth();
         int height = this.canvas.getHeight();
         int barHeight = FixedMath.mul(this.fadeAlpha, FixedMath.mul(this.barHeightFraction, this.canvas.getHeight() << 16)) >> 16;
         if(this.isBossIntro()) {
            barHeight = Math.max(barHeight, FixedMath.mul(BANNER_HEIGHT, this.canvas.getHeight() << 16) >> 16);
         }

         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, width, barHeight);
         graphics.fillRect(0, height + 0 - barHeight, width, barHeight);
      }
   }

   private boolean isBossIntro() {
      // A type-91 boss in state 558 or 559 counts as the intro, except while state 63 is on top.
      if(this.bossSprite != null && this.bossSprite.getType() == 91 && (this.bossSprite.getState() == 559 || this.bossSprite.getState() == 558) && this.states.peek() != 63) {
         return true;
      }

      return false;
   }
}
