/*
 * A boss enemy that hides inside a companion prop sprite, walks between random points on a path,
 * and can be grabbed and thrown only while it is coming out of the prop. The constructor creates
 * the prop and samples three world points from its animations. updateState runs a state machine
 * where the 6xx states mostly wait for the prop's animation or a shared millisecond timer, while
 * takeHit, onGrabbed, onThrown and onThrowImpact move the machine from outside. Once, at low
 * health, vibrateByHpOrPrompt saves the state and runs a short cutscene (620 to 622) that shows
 * pendingCode and then restores the saved state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageScene extends MovingSprite{
	private Sprite prop = null;
	/**
	 * These hold three-component world points taken from the prop's animations 257, 259 and 258;
	 * exitPoint is where the boss reappears after being thrown.
	 */
	private int[] entryPoint = new int[3];
	private int[] exitPoint = new int[3];
	private int[] triggerPoint = new int[3];
	private int pathId;
	/**
	 * A value of -1 means no path point has been picked yet; it is passed back to pickRandomIndex
	 * as the previous index.
	 */
	private int targetIndex = -1;
	private int[] targetPoint = new int[2];
	private int timer;
	/**
	 * hitCount counts ordinary hits, and after three of them state 4 ends the current walk.
	 * attempts counts advanceTarget calls, and after three of those the boss walks back to the
	 * entry point.
	 */
	private int hitCount = 0;
	private int attempts = 0;
	private boolean ready;
	/**
	 * This is the prompt shown by the low-health cutscene; it is set to -1 once shown, so the
	 * cutscene runs at most once.
	 */
	private int pendingCode = 78;

	public StageScene(int type, int variant) {
		super(type, variant);
		// This is a shared scratch buffer, so its values are read right away, before any other
		// call can overwrite them.
		int[] point = Sprite.scratchA;
		GameView view = GameScreen.getInstance().getLevelState();
		view.getPathPoint(point, 1, 0);
		Sprite sprite = new Sprite(93, variant);
		sprite.addFlags(2);
		sprite.setPos(point[0], 0, point[1]);
		sprite.playAnimOnce(257);
		// Each getAnimWorldPoint call samples the animation started just before it, so each
		// playAnimOnce/getAnimWorldPoint pair must stay in this order; after that the prop settles
		// on looping animation 252.
		sprite.setFacing(false);
		sprite.getAnimWorldPoint(entryPoint, 0, true);
		sprite.playAnimOnce(259);
		sprite.getAnimWorldPoint(exitPoint, 0, true);
		sprite.playAnimOnce(258);
		sprite.getAnimWorldPoint(triggerPoint, 0, true);
		sprite.playAnim(252);
		view.placeObject(sprite, point[1], true);
		prop = sprite;

		setCollision(0, 0);
		loadBox(273);
		addFlags(870);
		initShadow(type);
		playAnimOnce(265);
		// The boss starts in 602, which waits for intro animation 265 to end before it walks to
		// the entry point.
		setState(602);
		setFacing(true);
		setHp(250);
	}

	public final int getMaxHp() {
		return 250;
	}

	public final int getHudIcon() {
		return 180;
	}

	public final int getScoreValue() {
		return 2000;
	}
	//对象状态变化 
	public final void updateState(GameView world, int dt) {
		super.updateState(world, dt);
		BattleUnit player = world.getPlayer();
		// The timer counts down every frame in every state, but only states 607, 608, 609 and 622
		// read it.
		timer -= dt;
		switch (getState()) {
		// This is the hit reaction set by takeHit. Three counted hits pick a new target, or walk
		// back once attempts reaches 3; fewer hits resume the walk to the current target.
		case 4:
			if (!isAnimPlaying()) {
				if (hitCount >= 3) {
					if (attempts < 3) {
						hitCount = 0;
						advanceTarget(world);
						return;
					}
					walkToEntryPoint();
					return;
				}
				playAnim(275);
				setState(601);
				return;
			}
			break;
		case 5:
			// Airborne knockback with downward acceleration: once Y passes -1966080 the boss lands
			// at 0 and slides at a quarter of the mirrored launch speed, for example -5242880 >> 2
			// = -1310720.
			integrateVelocity(world, 0, -58982400, 0);
			if (getPosY() < -1966080) {
				setPosY(0);
				setVelocityPerSecond(mirrorX(-5242880) >> 2, 0, 0);
				playAnimOnce(268);
				setState(6);
			}
			return;
		case 6:
			if (!isAnimPlaying()) {
				// After the landing animation, a dead boss refreshes the slot grid and goes to 8;
				// a living one plays get-up animation 270.
				if (getHp() <= 0) {
					world.getSlotGrid().refresh();
					setState(8);
					return;
				}
				playAnimOnce(270);
				setState(7);
				return;
			}
			break;
		case 7:
			if (!isAnimPlaying()) {
				advanceTarget(world);
				return;
			}
			break;
		case 8:
			if (!isAnimPlaying()) {
				// This ends slow motion and advances the level once; state 9 has no case here, so
				// the boss stays in it.
				world.exitSlowMotion();
				world.advanceLevel();
				setState(9);
				return;
			}
			break;
		case 600:
			// When tryStepWorld returns false the walk is done, and the boss drops flag 2 and
			// enters the prop.
			if (!tryStepWorld(world, dt, entryPoint[0], entryPoint[2], 9830400)) {
				// Flag 2 is off while the boss is inside the prop and is set again in 612; state
				// 621 uses it to choose which animation to wait for.
				clearFlags(2);
				prop.playAnimOnce(257);
				setState(610);
				setFacing(false);
				return;
			}
			break;
		case 601:
			faceDirection(targetPoint[0] - posX);
			if (!tryStepWorld(world, dt, targetPoint[0], targetPoint[1], 9830400)) {
				// If vibrateByHpOrPrompt returns false it has already switched to 620, so break
				// keeps that state instead of pausing.
				if (world.canAct()) {
					playAnimOnce(265);
					if (vibrateByHpOrPrompt(world)) {
						setState(604);
						return;
					}
					break;
				}
				pauseBeforeNext();
				return;
			}
			break;
		case 602:
			if (!isAnimPlaying()) {
				vibrateByHpOrPrompt(world);
				walkToEntryPoint();
				return;
			}
			break;
		case 603:
			if (!prop.isAnimPlaying()) {
				hideInProp();
				return;
			}
			break;
		case 604:
			if (!isAnimPlaying()) {
				pauseBeforeNext();
				return;
			}
			break;
		case 605:
			if (!prop.isAnimPlaying()) {
				// ready is true only when the player could act and no cutscene started; then the
				// boss hides again, otherwise it stays exposed and grabbable in 609 for 2000.
				if (ready) {
					prop.playAnimOnce(255);
					setState(603);
					return;
				}
				setCollision(8, 2);
				prop.playAnim(260);
				timer = 2000;
				setState(609);
				return;
			}
			break;
		case 606:
			if (!prop.isAnimPlaying()) {
				// After the prop's hide animation 256, the boss snaps to the prop with box 258 and
				// waits 2000 in 607.
				prop.playAnim(251);
				setState(607);
				loadBox(258);
				copyPos(prop);
				setFacing(false);
				timer = 2000;
				return;
			}
			break;
		case 607:
			if (timer <= 0) {
				setCollision(8, 2);
				prop.playAnimOnce(261);
				setState(605);
				ready = false;
				if (world.canAct() && vibrateByHpOrPrompt(world))
					ready = true;
				return;
			}
			break;
		case 608:
			if (timer <= 0) {
				advanceTarget(world);
				return;
			}
			break;
		case 609:
			if (timer <= 0) {
				hideInProp();
				return;
			}
			break;
		case 610:
			if (!prop.isAnimPlaying()) {
				hideInProp();
				return;
			}
			break;
		case 612:
			if (!prop.isAnimPlaying()) {	
				// This restores the player's animation speed; takeHit sets the attacker's speed to
				// 0 when it grabs.
				player.getAnim().setSpeed(65536);
				prop.playAnim(252);
				setPosArray(exitPoint);
				setFacing(true);
				addFlags(2);
				loadBox(273);
				playAnimOnce(270);
				setState(613);
				return;
			}
			break;
		case 613:
			if (!isAnimPlaying()) {
				// Both counters are reset so the boss gets a full new cycle of three attempts
				// after being thrown out.
				hitCount = 0;
				attempts = 0;
				advanceTarget(world);
				return;
			}
			break;
		case 620:
			if (world.isCameraSettled()) {
				setState(621);
				return;
			}
			break;
		case 621:
			// The code waits for whichever sprite is visible: its own animation when flag 2 is
			// set, otherwise the prop's.
			if ((!hasFlag(2) && !prop.isAnimPlaying())
					|| (hasFlag(2) && !isAnimPlaying())) {
				world.showPrompt(pendingCode);
				pendingCode = -1;
				// Setting the timer to 0 lets 622 finish on the next frame.
				timer = 0;
				setState(622);
				return;
			}
			break;
		case 622:
			if (timer <= 0) {
				world.setFocus(null, 13107200);
				world.endCutscene();
				player.unlockAndIdle();
				// This returns to the state saved in vibrateByHpOrPrompt; a saved 601 continues
				// with a pause, and any other state hides the boss in the prop.
				restoreState();
				if (getState() == 601) {
					pauseBeforeNext();
					return;
				}
				prop.playAnimOnce(255);
				setState(603);
				setFacing(false);
			}
			break;
		default:
			break;
		}
	}
	//绘制 
	public final void paint(Graphics g, int x, int y) {	
		super.paint(g, x, y);
	}

	/**
	 * This removes collision and starts the prop's hide animation; state 606 then waits for it to
	 * end.
	 */
	private void hideInProp() {
		setCollision(0, 0);
		prop.playAnimOnce(256);
		setState(606);
	}

	private void walkToEntryPoint() {
		setCollision(0, 0);
		playAnim(275);
		setState(600);
		faceDirection(entryPoint[0] - posX);
	}

	private void advanceTarget(GameView world) {
		if (attempts >= 3) {
			walkToEntryPoint();
			return;
		}
		// The new index ranges over every point of path pathId, and the previous index is passed
		// in; attempts goes up after each pick, so the fourth call retreats.
		targetIndex = pickRandomIndex(0, world.getPathPointCount(pathId) - 1, targetIndex);
		world.getPathPoint(targetPoint, pathId, targetIndex);
		playAnim(275);
		setState(601);
		faceDirection(targetPoint[0] - posX);
		attempts++;
	}

	private void pauseBeforeNext() {
		playAnim(273);
		setState(608);
		timer = 2000;
	}

	/**
	 * Above 70 percent a random strength from 0 to 2 is used, above 40 from 3 to 4, otherwise 5.
	 * At exactly 40 percent the else branch runs, and on the first such call it starts the
	 * cutscene and returns false.
	 */
	private boolean vibrateByHpOrPrompt(GameView world) {
		if (getHpPercent() > 70) {
			GameScreen.getInstance().vibrate(Sprite.randomRange(0, 2));

		} else if (getHpPercent() > 40) {
			GameScreen.getInstance().vibrate(Sprite.randomRange(3, 4));

		} else {
			GameScreen.getInstance().vibrate(5);
			if (pendingCode != -1) {
				saveState();
				GameView view = GameView.getInstance();
				view.startCutscene(true);
				view.getPlayer().cancelAction();
				view.setFocus(this, 13107200);
				setState(620);
				faceTarget(view.getPlayer());
				return false;
			}
		}

		return true;
	}

	public final void setSpawnParam2(int path) {
		pathId = path;
	}

	private void knockBack() {
		// The launch velocity is mirrored by facing with upward speed 19660800, and resetTo(5)
		// puts the boss into the airborne state.
		setVelocityPerSecond(mirrorX(-5242880), 19660800, 0);
		playAnimOnce(267);
		resetTo(5);
	}

	public final boolean isGrabbable() {
		int state = getState();
		// The boss is grabbable while exposed (603, 609), from frame 1 of coming out (605), and up
		// to frame 2 of hiding (606).
		if (state == 609 || state == 603)
			return true;
		if (state == 605 && getAnimFrameByte() >= 1)
			return true;
		if (state == 606 && getAnimFrameByte() <= 2)
			return true;
		return false;
	}

	public final boolean isThrownAtOnce() {
		return true;
	}

	public final void onGrabbed(int x, int y, int z, boolean facingLeft) {

		prop.playAnim(258);
		// State 611 has no case in updateState, so the boss waits there until onThrown or
		// onReleased.
		setState(611);
		GameScreen.getInstance().getLevelState().setSecondaryFocus(this);

	}

	public final void onThrown() {
		prop.playAnimOnce(259);
		setState(612);

	}

	public final void onThrowImpact() {
		// Throw damage uses type 9; when takeDamage returns true the boss enters the death
		// sequence in 8, like a lethal hit.
		if (takeDamage(SpriteFlags.getDamage(9))) {
			GameView.getInstance().freezeOthersInSlowMotion();
			GameView.getInstance().getSlotGrid().refresh();
			playAnimOnce(268);
			setState(8);
		}
	}

	public final void onReleased() {

		hideInProp();
	}

	public final void onContact(Sprite other) {

		switch (other.getType()) {
		case 0:
			// Only type 0 sprites, cast to BattleUnit, can start a grab, and only while
			// isGrabbable holds.
			if (!isGrabbable())
				break;
			((BattleUnit) other).startGrab(this);
			other.setFacing(false);
			break;
		}
	}
	//各个指令的许可操作。 
	public final boolean canBeHit(int hitType) {
		// A grabbable boss can always be hit; otherwise hits are refused in every state tied to
		// the prop.
		if (isGrabbable())
			return true;
		int state = getState();
		if (super.canBeHit(hitType) && state != 605 && state != 606
				&& state != 610 && state != 607 && state != 609
				&& state != 603 && state != 612 && state != 613)
			return true;
		return false;
	}

	public final boolean takeHit(Sprite attacker, int hit) {
		super.takeHit(attacker, hit);
		// Hitting a grabbable boss freezes the attacker on frame 1 of animation 146 with speed 0,
		// then throws the boss out of the prop at prop speed toSpeed(50).
		if (isGrabbable()) {			
			((BattleUnit) attacker).playAnimOnce(146);
			attacker.getAnim().setFrame(1);
			attacker.getAnim().setSpeed(0);
			((BattleUnit) attacker).setState(114);
			onThrown();
			prop.getAnim().setFrame(0);
			prop.getAnim().setSpeed(Sprite.toSpeed(50));
			return true;
		}
		// Only hits that reach this point count toward the three that end a walk in state 4.
		hitCount++;
		if (takeDamage(SpriteFlags.getDamage(hit))) {
			GameView.getInstance().freezeOthersInSlowMotion();
			setCollision(0, 0);
			setFacing(!attacker.isFacingLeft());
			knockBack();
			GameView.getInstance().getSlotGrid().refresh();
			GameScreen.addDefeatScore(this);

		} else if (SpriteFlags.isKnockback(hit)) {
			// Hit 10 turns the boss toward the attacker; other knockbacks set it to face opposite
			// the attacker's facing.
			if (hit == 10) {
				faceTarget(attacker);
			} else {
				setFacing(!attacker.isFacingLeft());
			}
			knockBack();

		} else {
			faceTarget(attacker);
			saveState();
			playAnimOnce(266);
			setState(4);

		}
		return true;
	}

}
