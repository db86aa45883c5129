/*
 * Runs a scripted sequence for one object type. The constructor starts a cutscene, picks a spawner
 * for the type and points the camera at it. `update`, called with elapsed milliseconds, then
 * advances a state machine: spawn, approach a target point, an optional second move, a
 * type-specific action, waiting for the actor's busy animation states to clear, then release.
 * `approach` and `perform` pick per-type targets and actions and set the next state themselves.
 * `update` only reads the actor's state and the timer to decide when to call them.
 */
package unnamed;

public final class MisCutscene {
  /**
   * Step of the sequence: 0 to 6 while running, 100 after `release`; no case handles 100, so later
   * updates change nothing but a timer still above zero.
   */
  private int state;
  /**
   * Countdown in the units of `update`'s `ms`; state 0 waits until it is zero or below.
   */
  private int timer;
  private int objectType;
  private Enemy actor;
  private WaveSpawner spawner;
  /**
   * Set only in `perform` for types 73 and 76, and read by the type 73 completion check in state
   * 4.
   */
  private Combatant partner;
  private int targetX, targetZ;

  public MisCutscene() {}

  /**
   * Creates the cutscene for the given object type.
   */
  public MisCutscene(GameView view, int type) {
    objectType = type;
    view.startCutscene(false);
    view.getPlayer().cancelAction();

    int spawnerType;
    // Maps object type to spawner type; for example, 72 and 73 share spawner 6, and any unlisted
    // type gives -1.
    switch (type) {
      case 70: spawnerType = 7; break;
      case 71: spawnerType = 8; break;
      case 72: spawnerType = 6; break;
      case 73: spawnerType = 6; break;
      case 76: spawnerType = 7; break;
      case 77: spawnerType = 12; break;
      default:
        // the message is built but never shown
        new StringBuffer("unknown object type for MisCutscene: ").append(type).toString();
        spawnerType = -1;
        break;
    }

    spawner = view.findPartnerOf(spawnerType);
    view.setFocus(spawner, 16384000);
    // State 0 spawns only after this delay has run out and the camera has settled on the spawner.
    timer = 1000;
    state = 0;
  }

  protected final int getState() { return state; }

  public final void update(GameView view, int ms) {
    BattleUnit player = view.getPlayer();
    boolean complete = false;
    int actorState = 0;

    // update the actor
    if(actor != null) {
      actor.updateState(view, ms);
      actorState = actor.getState();
    }

    if(timer > 0) {
      timer -= ms;
    }

    switch(state) {
      case 0:
        if(view.isCameraSettled() && timer <= 0) {
          actor = (Enemy)spawner.createObject(view, objectType);
          view.queueSpawn(spawner, actor);
          view.setFocus(actor, 16384000);
          state = 1;
        }
        break;
      case 1: // wait for the actor to spawn
        // The spawner is no longer busy; type 71 first waits in state 6 for the actor to leave
        // state 368 before approaching.
        if(!spawner.isNotIdle()) {
          if(objectType == 71) {
            state = 6;
          }
          else {
            approach(player);
          }
        }
        break;
      case 2: // wait for the actor to reach the destination
        if(actorState != 130) {
          if(objectType == 73) {
            targetX = actor.getPosX() + 2621440;
            // Second move for type 73: X shifts by 2621440, and a player Z of 26000000, below
            // 26869760, gives `targetZ` 28180480; otherwise 25559040.
            targetZ = player.getPosZ() < 26869760 ? 28180480 : 25559040;
            actor.faceTarget(player);
            actor.moveToAnchor(targetX, targetZ);
            state = 3;
          }
          else {
            perform(player);
          }
        }
        break;
      case 3:
        if(actorState != 130) {
          perform(player);
        }
        break;
      case 4: // wait for activity to finish
        // Each type lists the actor states that still count as busy, and `complete` turns true
        // once `actorState` is none of them; type 73 also waits until the partner loses flag 2,
        // and unlisted types stay incomplete.
        complete = false;
        switch(objectType) {
        case 70:
          complete = actorState != 331
            && actorState != 330;
          break;
        case 71:
          complete = actorState != 320
            && actorState != 304
            && actorState != 322;
          break;
        case 72:
          complete = actorState != 311
            && actorState != 310;
          break;
        case 73:
          complete = actorState != 304
            && actorState != 303
            && actorState != 305
            && !partner.hasFlag(2);
          break;
        case 76:
          complete = actorState != 304
            && actorState != 303
            && actorState != 305
            && actorState != 352
            && actorState != 350
            && actorState != 351;
          break;
        case 77:
          complete = actorState != 304
            && actorState != 303
            && actorState != 305;
          break;
        }

        if(complete) {
          // Types 70 and 77 attack again and wait in state 5, with 77 turning around first; 73
          // gets a fresh partner from `spawnCombatant(20, variant)` before release; the rest
          // release at once.
          switch(objectType) {
          case 70:
            actor.attack();
            state = 5;
            break;
          case 73:
            actor.setPartner(GameView.getInstance().spawnCombatant(20,
              actor.getVariant()));
            release();
            break;
          case 77:
            actor.setFacing(actor.isFacingLeft() == false);
            actor.attack();
            state = 5;
            break;
          default:
            release();
            break;
          }
        }
        break;
      case 5: // wait for the last animation to finish
        complete = false;
        // Only types 70 and 77 reach state 5.
        switch(objectType) {
        case 70:
        case 77:
          complete = actorState != 304
            && actorState != 303
            && actorState != 305;
          break;
        }

        if(complete) {
          release();
        }
        break;
      case 6: // wait for the current animation to end
        if(actor.getState() != 368) {
          approach(player);
        }
        break;
    }
  }

  private void release() {
    // Dropping the actor stops `update` from advancing it.
    actor = null;
    GameView view = GameView.getInstance();
    view.endCutscene();
    BattleUnit player = view.getPlayer();
    player.unlockAndIdle();
    view.setFocus(null, 16384000);
    state = 100;
  }

  /**
   * Chooses a destination by type, mostly offset from the actor's position. For 76, a player Z
   * below 26869760 gives `targetZ` 26869760 + 1966080 = 28835840. The actor then moves there
   * facing the player, and the state becomes 2.
   */
  private void approach(BattleUnit player) {
    switch(objectType) {
    case 70:
      targetX = actor.getPosX() + 1966080;
      targetZ = actor.getPosZ() - 1966080;
      break;
    case 71:
      targetX = 34078720;
      targetZ = 29491200;
      break;
    case 72:
      if(player.getPosZ() < actor.getPosZ()) {
        targetX = actor.getPosX() + 5242880;
        targetZ = actor.getPosZ() + 2621440;
      }
      else {
        targetX = actor.getPosX() - 4587520;
        targetZ = actor.getPosZ() - 2621440;
      }
      break;
    case 73:
      targetX = actor.getPosX();
      targetZ = actor.getPosZ() + 2621440;
      break;
    case 76:
      targetX = actor.getPosX() + 3276800;
      targetZ = 26869760;
      targetZ += player.getPosZ() < 26869760 ?
        1966080 : -1966080;
      break;
    case 77:
      targetX = actor.getPosX() - 1310720;
      targetZ = actor.getPosZ() + 5242880;
      break;
    }
    actor.faceTarget(player);
    actor.moveToAnchor(targetX, targetZ);
    state = 2;
  }

  /**
   * Starts the type's main action and enters state 4, except when 73 or 76 has no partner, where
   * `release` has already set state 100.
   */
  private void perform(BattleUnit player) {
    switch(objectType) {
    case 70:
      actor.stagger(player);
      break;
    case 71: {
      int destX = player.getPosX();
      int destY = player.getPosZ() < 29491200 ? 30801920 : 28180480;

      int distX = destX - actor.getPosX();
      int distY = destY - actor.getPosZ();

      // Both offset components are scaled by the same factor, 7864320 divided by the offset's
      // magnitude, so the velocity keeps pointing from the actor toward the destination.
      int mult = FixedMath.div(7864320,
          FixedMath.magnitude(distX, distY));
      actor.delayAttack();
      actor.setMoveVelocity(FixedMath.mul(distX, mult), FixedMath.mul(distY, mult));
      actor.faceDirection(distX);
      break;
    }
    case 72: {
      // The jump's X direction depends on the player's Z relative to the actor: negative when the
      // player's Z is smaller.
      int distX = (player.getPosZ() < actor.getPosZ() ?
        -6553600 : 6553600);
      actor.startJumpAttack();
      actor.setMoveVelocity(distX, 0);
      actor.faceDirection(distX);
      break;
    }
    case 73:
    case 76:
      partner = actor.getPartner();
      if(partner == null) { // knocked out of its hands on the way in: nothing left to show
        release();
        return;
      }
      // The partner is placed on the actor, and the camera follows it while the attack starts.
      partner.copyPos(actor);
      GameView.getInstance().setFocus(partner, 16384000);
      actor.startAttack(true);
      break;
    case 77:
      actor.attack();
      break;
    }
    state = 4;
  }
}
