/*
 * Runs a menu-style game state on top of a shared state machine (`states`), keyed by the integer
 * state id that `peek` returns. Each `tick` first advances the machine and then acts on the
 * current state: it runs staged loading through `loadStep` and `stepCount`, runs timed waits,
 * drives the portal screen, and plays a score count-up animation. `setInput` and `onCommand` turn
 * key hits and menu commands into state requests and data-store changes. The UI reads labels and
 * icon values back through `getItemText`, `getIconTime` and `isItemEnabled`. `onEnterState` must
 * set the timers and animation fields that `tick` and `getIconTime` later read, and the static
 * `drawExitScreen` paints a fixed 240x320 screen without using any instance state.
 */
package unnamed;

import com.ea.simpsons3.MonkeyApp;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExitScreen extends GameState {
   /**
    * Set to 3000 ms on entering states 4–6; `tick` counts it down by each delta and advances the
    * state once it runs out.
    */
   private int waitTimer;
   /**
    * Counts completed `loadStep` stages. A value of 4 means loading is done, and `tick` resets it
    * to 0 after choosing the next state.
    */
   private int stepCount = 0;
   /**
    * Set by command 8; nothing in this class clears it.
    */
   public static boolean quitRequested = false;
   public static boolean busy = false;
   /**
    * Loaded on the first successful `drawExitScreen` call and reused on later calls.
    */
   private static Image logoImage;
   /**
    * Guards command 23 so a repeated key hit sends it only once; `onLeaveState` clears it.
    */
   private boolean confirmSent;
   /**
    * World index captured on entering state 31; the animation counts toward the value for
    * `lastLevel + 1`.
    */
   private int lastLevel;
   /**
    * Animation phase for state 31: 0 waits, 1 counts up, 2 holds.
    */
   private int phase;
   private int phaseTimer;
   /**
    * Animated value that the count-up raises; `getIconTime` returns it for id 14.
    */
   private int shownValue;

   static {
      // Requests the default font once when the class loads; the result is not kept.
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   public ExitScreen(GameScreen screen, TextPager textPager, MenuStateMachine stateMachine, MapRenderer mapRenderer) {
      super(screen, textPager, stateMachine, mapRenderer);
   }

   public final void onEntered() {
   }

   public final void onPause() {
   }

   /**
    * Unloads group 18, the group `loadStep` loads in its step 2, and resets the canvas load index.
    */
   public final void release() {
      GameScreen gameScreen = GameScreen.getInstance();
      gameScreen.unloadGroup(18L, -1);
      gameScreen.resetLoadIndex();
   }

   /**
    * Keys go to the state machine first, so the state and busy flag read below already reflect
    * this input.
    */
   public final void setInput(int type, int[] keys) {
      this.states.handleEvent(0, keys);
      int state = this.states.peek();
      boolean machineBusy = this.states.isBusy();
      boolean confirmState = state == 7;
      boolean inListRange;
      if (state >= 18 && state <= 29) {
         inListRange = true;
      } else {
         inListRange = false;
      }

      int softKey;
      boolean hit;
      int heldKeys;
      // While the machine is busy, input is dropped unless the state is 7 or in the range 18–29.
      if (machineBusy && !confirmState && !inListRange) {
         return;
      } else {
         heldKeys = keys[1];
         softKey = keys[0];
         // In state 7 the hit is tested with -1 for both key arguments; a hit resets the current
         // entry and requests state 35.
         if (confirmState) {
            hit = this.isKeyHit(heldKeys, softKey, -1, -1);
            if (hit) {
               this.states.resetCurrent();
               this.states.requestState(35);
            }
         } else if (machineBusy && inListRange) {
            hit = this.isKeyHit(heldKeys, softKey, 524288, 128);
            if (hit && !this.confirmSent) {
               this.confirmSent = true;
               this.states.resetCurrent();
               short noArg = 0;
               this.onCommand(23, noArg);
            }
         }

      }
   }

   /**
    * The state is read after `update`, so a transition made during this update is handled in the
    * same tick.
    */
   public final void tick(int delta) {
      this.states.update(delta);
      int state = this.states.peek();
      boolean expired;
      switch(state) {
      case 0:
      case 8:
      case 9:
      case 10:
      case 17:
         // Shared loading states. Once all four stages are done, the next state is chosen: 8 goes
         // to 35, 9 to 30, 10 to 30 in world 5 and to 31 otherwise, 17 to 18, and 0 keeps the
         // default of 2.
         if (this.stepCount >= 4) {
            int nextState = 2;
            switch(this.states.peek()) {
            case 8:
               nextState = 35;
               break;
            case 9:
               nextState = 30;
               break;
            case 10:
               if (this.canvas.getWorld() == 5) {
                  nextState = 30;
               } else {
                  nextState = 31;
               }
               break;
            case 17:
               nextState = 18;
            }

            this.states.requestState(nextState);
            this.stepCount = 0;
         } else if (!this.states.isBusy()) {
            this.runLoadStep(delta);
         }
         break;
      case 1:
      case 2:
      case 3:
      case 7:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      default:
         break;
      case 4:
      case 5:
      case 6:
         // Example: with `waitTimer` at 50 and a delta of 50, remaining is 0, so the next state is
         // requested and the timer drops to 0. On the next tick the `waitTimer > 0` test fails, so
         // the request is not repeated.
         expired = false;
         int remaining = this.waitTimer - delta;
         if (remaining <= 0) {
            expired = true;
         }

         if (expired && this.waitTimer > 0) {
            this.states.requestState(state + 1);
         }

         this.waitTimer -= delta;
         return;
      // The portal updates while active. Once inactive, the key capture enabled in
      // `onEnterState(12)` is released and state 35 is requested.
      case 12:
         Screen portal = this.canvas.getPortal();
         if (portal.isActive()) {
            portal.update();
            return;
         }

         this.canvas.setKeyCapture(false);
         this.states.requestState(35);
         break;
      case 31:
         // Score animation: wait, count up to the next level's value, hold, then go to state 30.
         switch(this.phase) {
         case 0:
            // Counts down the 1600 ms set by `onEnterState(31)` before counting starts.
            this.phaseTimer -= delta;
            if (this.phaseTimer < 0) {
               this.phase = 1;
            }
            break;
         case 1:
            // Adds half the delta, but at least 1. A delta of 40 adds 20; a delta of 1 adds 1
            // because `1 >> 1` is 0.
            this.shownValue += Math.max(1, delta >> 1);
            int limit = this.mapRenderer.findNthValue(18, this.lastLevel + 1);
            // Clamps to the target so the shown value never passes it, then holds for 1300 ms.
            if (this.shownValue >= limit) {
               this.shownValue = limit;
               this.phaseTimer = 1300;
               this.phase = 2;
            }
            break;
         case 2:
            // After the hold, the phase is reset so a later entry starts cleanly, and state 30 is
            // requested.
            this.phaseTimer -= delta;
            if (this.phaseTimer < 0) {
               this.phase = 0;
               this.states.requestState(30);
            }
         }
      }

   }

   public final int getLoadingOffset() {
      return this.stepCount;
   }

   /**
    * Runs one stage per call. Stage 2 repeats until `loadGroup(18L)` returns true. After stage 3,
    * `stepCount` is 4 and further calls do nothing.
    */
   protected final void loadStep() {
      switch(this.stepCount) {
      case 0:
         this.canvas.resetLoadIndex();
         ++this.stepCount;
         return;
      case 1:
         this.canvas.playMusic(0);
         ++this.stepCount;
         return;
      case 2:
         if (this.canvas.loadGroup(18L)) {
            ++this.stepCount;
         }
         break;
      case 3:
         // The renderer cache is built only after group 18 has loaded in stage 2.
         Renderer.initCache(this.canvas.getResources());
         ++this.stepCount;
      }

   }

   /**
    * Clears to black first. State 0 shows loading, state 12 shows the portal only while it is
    * active, and every other state is drawn by the machine across the whole canvas.
    */
   public final void paint(Graphics g) {
      Renderer.setColor(g, 0);
      g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      int state = this.states.peek();
      if (state == 0) {
         this.canvas.drawLoading(g);
      } else if (state == 12) {
         if (this.canvas.getPortal().isActive()) {
            this.canvas.getPortal().draw(g);
         }
      } else {
         this.states.draw(g, 0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      }
   }

   /**
    * Overlay commands are painted only in the timed states 4–6 and in state 7.
    */
   public final void paintOverlay(Graphics g) {
      switch(this.states.peek()) {
      case 4:
      case 5:
      case 6:
      case 7:
         this.mapRenderer.paintCommands(g, 99, 0, 0, this.canvas.getWidth(), this.canvas.getHeight(), 0);
      }

   }

   public final void drawOverlay(Graphics g) {
   }

   /**
    * Uses fixed coordinates for a 240x320 screen. If the logo fails to load, `logoImage` stays
    * null and the next call tries again.
    */
   public static void drawExitScreen(Graphics g) {
      if (logoImage == null) {
         try {
            logoImage = Image.createImage("/logo/last.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      String exitLabel = "退出";
      String okLabel = "确定";
      String moreGamesLine = "更多精彩游戏";
      String channelLine = "尽在游戏频道";
      String siteLine = "wap.mobilegames.example";
      // Black background, logo at the top-left, then white (16777215 is 0xFFFFFF) text centred at
      // x=120, with the two soft labels in the bottom corners.
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(logoImage, 0, 0, 0);
      g.setColor(16777215);
      g.drawString(moreGamesLine, 120, 135, Graphics.HCENTER | Graphics.TOP);
      g.drawString(channelLine, 120, 160, Graphics.HCENTER | Graphics.TOP);
      g.drawString(siteLine, 120, 180, Graphics.HCENTER | Graphics.TOP);
      g.drawString(exitLabel, 235, 318, Graphics.BOTTOM | Graphics.RIGHT);
      g.drawString(okLabel, 5, 318, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * Most commands return from their own case. Command 7 with no reached world, and command 9,
    * break out to the restart code at the end.
    */
   public final void onCommand(int command, short arg) {
      GameDataStore store = this.canvas.getDataStore();
      StringBuffer message = new StringBuffer("action==========");
      System.out.println(message.append(command).toString());
      switch(command) {
      case 5:
         this.ui.scroll(1);
         return;
      case 6:
         this.ui.scroll(-1);
         return;
      case 7:
         // With any world unlocked (index 0 or more), state 15 is pushed; otherwise the command
         // falls through to the restart.
         int level = store.getUnlockedWorld();
         if (level >= 0) {
            this.states.requestPush(15);
            return;
         }
         break;
      case 8:
         quitRequested = true;
         return;
      case 9:
         break;
      case 10:
         // An argument of 0 enables audio and any other value disables it; music 0 is then
         // replayed and state 35 is requested.
         AsyncLoader audio = GameScreen.getAudio();
         boolean enabled;
         if (arg == 0) {
            enabled = true;
         } else {
            enabled = false;
         }

         audio.setEnabled(enabled);
         this.canvas.playMusic(0);
         this.states.requestState(35);
         return;
      case 11:
         // Wipes and saves progress, returns to world 0 and clears `cheatUnlock`, so locked worlds
         // are blocked again.
         store.resetProgress();
         store.save();
         this.canvas.setWorld(0);
         this.states.requestState(35);
         this.canvas.cheatUnlock = false;
         return;
      case 14:
         // Same one-shot guard as in `setInput`.
         if (!this.confirmSent) {
            this.confirmSent = true;
            short noArg = 0;
            this.onCommand(23, noArg);
         }

         return;
      case 15:
         Screen portal = this.canvas.getPortal();
         // Exits the application only when the portal isn't open.
         if (!portal.isOpen()) {
            MonkeyApp.exit(MonkeyApp.instance);
            GameScreen.stopGame();
         }

         return;
      case 16:
         // After selecting `arg` on the platform, state 1 moves to state 0 and any other state
         // moves to state 37.
         Platform.select(arg);
         if (this.states.peek() == 1) {
            this.states.requestState(0);
         } else {
            this.states.requestState(37);
         }

         return;
      case 17:
         GameScreen.visible = true;
         this.canvas.toggleMusic();
         this.canvas.playMusic(0);
         return;
      case 18:
         // Flips vibration, saves the setting, then vibrates as feedback.
         this.canvas.setVibrationOn(this.canvas.isVibrationOn() ^ true);
         this.canvas.saveSettings();
         this.canvas.vibrateFeedback();
         return;
      case 23:
         // Without `cheatUnlock`, worlds past the unlocked one are refused. Example: with world 2
         // unlocked, an id mapping to index 3 is ignored.
         int index = store.findIndexById(arg);
         if (!this.canvas.cheatUnlock) {
            int currentLevel = store.getUnlockedWorld();
            if (index > currentLevel) {
               return;
            }
         }

         // Starts the chosen world at stage 0 with cleared scores.
         this.canvas.setWorld(index);
         this.canvas.setStage(0);
         GameScreen.resetScores();
         this.states.requestScene(2, 40);
         return;
      default:
         return;
      }

      // Commands 7 (when no level is reached) and 9 restart from the first level.
      this.canvas.setWorld(0);
      GameScreen.resetScores();
      store.resetUnlockedWorld();
      this.canvas.playMusic(8);
      this.states.requestState(18);
   }

   /**
    * Maps UI item ids to text. Ids 3, 20 and 21 depend on the current state, and unhandled ids
    * return null.
    */
   public final MutableString getItemText(int id) {
      GameDataStore store = this.canvas.getDataStore();
      MutableString text;
      switch(id) {
      case 1:
      case 5:
         return this.ui.getPageLabel();
      case 3:
         switch(this.states.peek()) {
         case 2:
            text = this.ui.getTextById(43);
            return text;
         case 14:
            text = this.ui.getTextById(39);
            return text;
         case 15:
            text = this.ui.getTextById(40);
            return text;
         case 16:
            text = this.ui.getTextById(41);
            return text;
         default:
            return null;
         }
      case 7:
         text = this.ui.getTextById(51);
         return text;
      case 8:
         text = this.ui.getTextById(this.canvas.getOnOffTextId(34));
         return text;
      case 9:
         text = this.ui.getTextById(this.canvas.getOnOffTextId(37));
         return text;
      case 10:
         text = this.ui.getTextById(this.canvas.getOnOffTextId(36));
         return text;
      case 12:
         MutableString firstGame = Platform.moreGamesItem(0, 0, null);
         return firstGame;
      case 13:
         MutableString secondGame = Platform.moreGamesItem(1, 0, null);
         return secondGame;
      case 14:
         MutableString thirdGame = Platform.moreGamesItem(2, 0, null);
         return thirdGame;
      case 15:
         MutableString fourthGame = Platform.moreGamesItem(3, 0, null);
         return fourthGame;
      case 16:
         MutableString fifthGame = Platform.moreGamesItem(4, 0, null);
         return fifthGame;
      case 19:
         // The text id for the world name comes from column 2 of the store table row for the
         // current world.
         MutableString levelName = this.ui.getTextById(store.getTableValue(this.canvas.getWorld(), 2));
         return levelName;
      case 20:
         switch(this.states.peek()) {
         case 2:
         case 14:
         case 15:
            text = this.ui.getTextById(14);
            return text;
         case 30:
         case 34:
         case 35:
         case 37:
            text = this.ui.getTextById(12);
            return text;
         default:
            return null;
         }
      case 21:
         switch(this.states.peek()) {
         case 2:
         case 14:
         case 15:
            text = this.ui.getTextById(15);
            return text;
         case 30:
         case 34:
         case 35:
         case 37:
            text = this.ui.getTextById(10);
            return text;
         default:
            return null;
         }
      // Ids 30–35 map in reverse order to score slots 5–0 (id 30 reads slot 5, id 35 reads slot
      // 0). The string comes from `ui.nextString`, `ui.appendInt` is then called with that slot's
      // score, and the same string is returned.
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
         MutableString line = this.ui.nextString();
         byte slot = -1;
         switch(id) {
         case 30:
            slot = 5;
            break;
         case 31:
            slot = 4;
            break;
         case 32:
            slot = 3;
            break;
         case 33:
            slot = 2;
            break;
         case 34:
            slot = 1;
            break;
         case 35:
            slot = 0;
         }

         int score = store.getScore(slot);
         this.ui.appendInt(score);
         return line;
      default:
         StringBuffer message = new StringBuffer("unknown mutable string: ");
         message.append(id).toString();
         return null;
      }
   }

   public final int getSoftkeyLayout(int id) {
      return -1;
   }

   /**
    * Returns -1, 999, `shownValue` or 0 depending on the id; ids not handled here return 0.
    */
   public final int getIconTime(int id) {
      switch(id) {
      case 1:
         // Id 1 gives -1 at scroll index 0, and id 2 gives -1 when the UI reports no more content.
         int scrollIndex = this.ui.getScrollIndex();
         if (scrollIndex == 0) {
            return -1;
         }
         break;
      case 2:
         if (!this.ui.hasMore()) {
            return -1;
         }
         break;
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      default:
         break;
      case 5:
         // Id 5 gives -1 whenever item 21 is enabled.
         boolean available = this.isItemEnabled(21);
         if (available) {
            return -1;
         }
         break;
      case 14:
         return this.shownValue;
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
         // Ids 15–20 map to slots 5–0, the same reverse order `getItemText` uses for ids 30–35.
         boolean highlighted = false;
         byte slot = -1;
         switch(id) {
         case 15:
            slot = 5;
            break;
         case 16:
            slot = 4;
            break;
         case 17:
            slot = 3;
            break;
         case 18:
            slot = 2;
            break;
         case 19:
            slot = 1;
            break;
         case 20:
            slot = 0;
         }

         int nextLevel = this.lastLevel + 1;
         // Only the slot for `lastLevel + 1`, the world the count-up targets, can be highlighted.
         if (slot == nextLevel) {
            highlighted = true;
         }

         // The newly reached entry blinks while the animation holds.
         if (highlighted) {
            if (this.phase == 2) {
               // Alternates every 100 ms. Example: `phaseTimer` 1250 gives 12, which is even, so
               // -1 is returned; 1150 gives 11, which is odd, so the normal value follows.
               int ticks = this.phaseTimer / 100;
               int blink = ticks & 1;
               if (blink == 0) {
                  return -1;
               }
            }
         }

         // Slots past the unlocked world return 999 unless `cheatUnlock` is set, in which case
         // they return 0.
         int level = this.canvas.getDataStore().getUnlockedWorld();
         if (slot > level) {
            if (!this.canvas.cheatUnlock) {
               return 999;
            }
            break;
         }
      }

      return 0;
   }

   /**
    * Only ids 1 and 3 draw content; both draw page 1 of the UI lines within the given box.
    */
   public final void drawBoxContent(Graphics g, int id, int x, int y, int width, int height) {
      switch(id) {
      case 1:
         this.ui.drawLines(1, x, y, width, height, 73, 20);
         break;
      case 3:
         this.ui.drawLines(1, x, y, width, height, 72, 20);
      }

   }

   /**
    * Id 15 draws the dimmed canvas; other ids draw nothing.
    */
   public final void drawIconAt(Graphics g, int id, int x, int y) {
      switch(id) {
      case 15:
         this.canvas.drawDimmed(g);
      default:
      }
   }

   /**
    * Only id 21 is conditional: it is enabled with `cheatUnlock` or once any world is unlocked.
    */
   public final boolean isItemEnabled(int id) {
      switch(id) {
      case 21:
         if (this.canvas.cheatUnlock) {
            return true;
         } else {
            int level = this.canvas.getDataStore().getUnlockedWorld();
            if (level >= 0) {
               return true;
            }

            return false;
         }
      default:
         return true;
      }
   }

   /**
    * Resets scrolling and logs the state on every entry. States 4–6 set the wait timer and then
    * fall into state 30's return.
    */
   public final void onEnterState(int state) {
      this.ui.resetScroll();
      StringBuffer message = new StringBuffer("state=========");
      System.out.println(message.append(state).toString());
      switch(state) {
      case 4:
      case 5:
      case 6:
         this.waitTimer = 3000;
      case 30:
         return;
      // Selects item `level + 1` in list 6, snaps list 30 to it, then starts the animation from
      // this world's value. Example: at world 2 it counts from `findNthValue(18, 2)` up to
      // `findNthValue(18, 3)`.
      case 31:
         int level = this.canvas.getWorld();
         this.states.setSelectedItem(6, level + 1);
         this.states.snapToSelectedItem(30);
         this.lastLevel = level;
         this.phase = 0;
         this.phaseTimer = 1600;
         this.shownValue = this.mapRenderer.findNthValue(18, level);
         return;
      case 12:
         // Loads bank 2 and logs the result, then turns on key capture before loading the portal;
         // `tick` turns capture off when the portal closes.
         int chunk = Platform.loadBank(2);
         StringBuffer chunkMessage = new StringBuffer("more games chunk loaded: ");
         System.out.println(chunkMessage.append(chunk).toString());
         this.canvas.setKeyCapture(true);
         Screen portal = this.canvas.getPortal();
         boolean loaded = portal.load("mnu");
      default:
      }
   }

   /**
    * When command 23 was sent during the state, scene (2, 40) is requested on leaving and the
    * guard is cleared, so the next state can send it again.
    */
   public final void onLeaveState() {
      if (this.confirmSent) {
         this.states.requestScene(2, 40);
         this.confirmSent = false;
      }

   }

   /**
    * Entry effect per id: -4 for 5, 6, 8, 9, 10 and 31; -1 for 30; -2 for all others.
    */
   public final int getEnterEffect(int id) {
      switch(id) {
      case 5:
      case 6:
         return -4;
      case 8:
      case 9:
      case 10:
         return -4;
      case 30:
         return -1;
      case 31:
         return -4;
      default:
         return -2;
      }
   }

   /**
    * Exit effect per id: -5 for 4–6; -1 for 3, 7, 30, 31 and the listed ids in 18–29; -3 for all
    * others.
    */
   public final int getExitEffect(int id) {
      switch(id) {
      case 3:
      case 7:
         return -1;
      case 4:
      case 5:
      case 6:
         return -5;
      case 18:
      case 20:
      case 21:
      case 22:
      case 24:
      case 26:
      case 27:
      case 28:
      case 29:
         return -1;
      case 30:
         return -1;
      case 31:
         return -1;
      default:
         return -3;
      }
   }

   public final boolean isAnimated(int id) {
      return true;
   }
}
