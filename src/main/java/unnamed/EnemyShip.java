/*
 * Boss driven by a state machine in updateState, where integer state ids select the step and one
 * shared timer counts milliseconds down. chooseNextMove reads the health phase and picks a ranged
 * shot (states 500 to 503), another move, or a series of leaps (521 to 524). In phase 3 the first
 * finished leap series starts a dash cutscene (555, 550 to 554), and later series go to the
 * close-range loop (510 to 514). takeHit advances the phase and starts knockbacks (states 5 and
 * 6). onPush and onSectionEdge both go through reactTo, which ends approaches and dashes and
 * records wall bounces for leaps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Boss that alternates between firing from a distance and leaping at the
 * player. Its attacks change as its health drops below 80, 60 and 40 percent.
 */
public final class EnemyShip extends MovingSprite {

	/** Limit for the aiming check before a shot is fired. */
	private static final int MAX_AIM_ANGLE = FixedMath.toRadians(0x001E0000);

	// ----- Field declarations -----

	/** Z position the dash of the last phase heads for. */
	private int dashTargetZ;
	/** X position the dash of the last phase heads for. */
	private int dashTargetX;
	/** X speed of the current leap. */
	private int leapVelocityX;
	/** Z speed of the current leap. */
	private int leapVelocityZ;
	/** Angle that is mirrored when a leap bounces off a wall. */
	private int bounceAngle;
	/** Flight time used to compute the leap speed. */
	private int leapTime;
	/** Leaps left in the current series. */
	private int leapsLeft;
	/** Close-range attempts made in the current sequence. */
	private int closeAttackCount;
	/** Countdown for the current state. */
	private int timer;
	/** Health phase, from 0 to 3. */
	private int phase;
	/** Shots left in the current ranged attack. */
	private int volleys;
	/** Aiming attempts left before the ranged attack gives up. */
	private int aimTriesLeft;
	/** Whether the dash of the last phase has already been played. */
	private boolean retreated;
	/** Projectile spawned by the current shot. */
	private Combatant projectile;
	/** Whether the current leap hit a wall along X. */
	private boolean bouncedX;
	/** Whether the current leap hit a wall along Z. */
	private boolean bouncedZ;

	/**
	 * Creates the boss.
	 *
	 * @param typeIndex the object type
	 * @param variant the object variant
	 */
	public EnemyShip(int typeIndex, int variant)
	{
		super(typeIndex, variant);
		setCollision(8, 34);
		loadBox(230);
		playAnim(230);
		setFacing(true);
		setHp(600);
		// 600 matches getMaxHp, so the first chooseNextMove call below sees full health and stays
		// in phase 0.
		addFlags(870);
		initShadow(typeIndex);
		phase = 0;
		bouncedX = false;
		bouncedZ = false;
		retreated = false;
		chooseNextMove();
	}

	/**
	 * @see Sprite#getMaxHp
	 */
	public final int getMaxHp()
	{
		return 600;
	}

	/**
	 * @see Sprite#getHudIcon
	 */
	public final int getHudIcon()
	{
		return 179;
	}

	/**
	 * @see MovingSprite#getScoreValue
	 */
	public final int getScoreValue()
	{
		return 8000;
	}
	/**
	 * Resets the timer and picks the next move. When health is below the
	 * current phase's threshold (80, 60, 40 percent) the phase advances and
	 * the choice is made again for the new phase.
	 */
	private void chooseNextMove()
	{
		timer = 600;
		switch (phase) {
		case 0:
			if (getHpPercent() < 80) {
				phase = 1;
				// The recursive call lets one call cascade several phases: at 35 percent health
				// from phase 0 it passes phases 1 and 2 and reaches the phase 3 leaps.
				chooseNextMove();
			} else if (Sprite.rollChance(40)) {
				playAnim(242);
				startMove(655360);
			} else {
				startShooting(1);
				return;
			}
			break;

		case 1:
			if (getHpPercent() < 60) {
				phase = 2;
				chooseNextMove();
			} else if (Sprite.rollChance(25)) {
				playAnim(242);
				startMove(655360);
			} else {
				startShooting(1);
				return;
			}
			break;

		case 2:
			if (getHpPercent() < 40) {
				phase = 3;
				chooseNextMove();
			} else if (Sprite.rollChance(10)) {
				playAnim(242);
				startMove(655360);
			} else {
				startShooting(1);
				return;
			}
			break;

		case 3:
			// Phase 3 always leaps: two leaps of 0.75 s each (49152), as set by startLeaps.
			startLeaps(phase, Sprite.getPlayerUnit());
			break;

		default:
			break;
		}
	}

	private void resetToIdle()
	{
		timer = 600;
		playAnim(230);
		setState(0);
	}

	private void startShooting(int phase)
	{
		timer = 1500;
		aimTriesLeft = 3;
		volleys = 1;
		playAnim(242);
		setState(500);
	}

	private void startLeaps(int phase, BattleUnit player)
	{
		switch (phase) {
		case -1:
		case 0:
		case 3:
			leapsLeft = 2;
			// leapTime is a 16.16 fixed-point flight time in seconds, so 49152 is 0.75 s, 39321 is
			// 0.6 s and 42598 is 0.65 s.
			leapTime = 49152;
			break;
		case 1:
			leapsLeft = 4;
			leapTime = 39321;
			break;
		case 2:
			leapsLeft = 6;
			leapTime = 42598;
			break;
		default:
			break;
		}
		lungeAt(player);
	}

	private void lungeAt(BattleUnit player)
	{
		int playerX = player.getPosX();
		int playerY = player.getPosZ();
		int xJitter = Sprite.randomSigned();
		int offsetX = FixedMath.mul(xJitter, 2621440);
		int tx = playerX + offsetX;
		int ty = playerY + FixedMath.mul(Sprite.randomSigned(), 2621440);
		// The drop is g·t² / 2 with g = 1100 units/s² (72089600 = 1100 << 16), the same gravity
		// state 522 uses. The rise speed -drop / t makes the leap return to the ground after
		// leapTime. For t = 0.75 that is 618.75 / 2 = 309.375 and a rise speed of 412.5 units/s.
		int twiceDrop = FixedMath.mul(-72089600, FixedMath.mul(leapTime, leapTime));
		int drop = twiceDrop >> 1;
		int riseSpeed = FixedMath.div(-drop, leapTime);
		// The horizontal speed covers the gap in leapTime: a target 150 units ahead at t = 0.75
		// gives 200 units/s.
		leapVelocityX = FixedMath.div(tx - posX, leapTime);
		leapVelocityZ = FixedMath.div(ty - posZ, leapTime);
		setVelocityPerSecond(leapVelocityX, riseSpeed, leapVelocityZ);
		playAnimOnce(240);
		setAnimSpeed(81920);
		setState(521);
	}
	/**
	 * @see Sprite#updateState
	 */
	public final void updateState(GameView view, int dt)
	{
		super.updateState(view, dt);
		timer -= dt;
		BattleUnit player = view.getPlayer();
		switch (getState()) {
		case 0:
			if (timer < 0)
				chooseNextMove();
			break;

		case 4:
			if (!isAnimPlaying())
				resetToIdle();
			break;

		case 5:
			// Gravity here is 900 units/s² against the 300 units/s launch from knockBack. The boss
			// stays airborne until Y drops below -30 units (-1966080).
			integrateVelocity(view, 0, -58982400, 0);
			if (getPosY() >= -1966080)
				break;
			setPosY(0);
			// After landing it slides backward at a quarter of 80 units/s, so 20 units/s, mirrored
			// by facing.
			setVelocityPerSecond(mirrorX(-5242880) >> 2, 0, 0);
			playAnimOnce(229);
			setState(6);
			break;

		case 6:
			if (isAnimPlaying())
				break;
			if (getHp() <= 0) {
				playAnimOnce(228);
				setState(8);
			} else {
				// Outside phase 3 this is the only place where the 4-leap and 6-leap series of
				// phases 1 and 2 start.
				startLeaps(phase, player);
			}
			break;

		case 8:
			if (!isAnimPlaying()) {
				view.exitSlowMotion();
				view.advanceLevel();
				// State 9 matches no case, so the boss stays inert after the level advances.
				setState(9);
			}
			break;

		case 18:
			faceTarget(player);
			moveToward(view, dt, 2621440);
			if (timer < 0)
				chooseNextMove();
			break;

		case 500:
			faceTarget(player);
			int standoffX = posX;
			int playerX = player.getPosX();
			// The boss holds its X unless it is within 100 units of the player. Then it targets 90
			// units on the far side: with the boss at 300 and the player at 350, the target X is
			// 210.
			if (Math.abs(posX - playerX) < (100 << 16))
				standoffX += posX < playerX ? -(90 << 16) : (90 << 16);
			// When tryStepWorld returns false the approach stops and the shot wind-up (anim 237 at
			// 1.5x speed, 98304) begins.
			if (!tryStepWorld(view, dt, standoffX, player.getPosZ(), 5898240)) {
				playAnimOnce(237);
				setAnimSpeed(98304);
				setState(501);
			}
			break;

		case 501:
			if (isAnimPlaying())
				break;

			playAnimOnce(236);
			setAnimSpeed(98304);
			resetTo(502);
			break;

		case 502:
			if (isAnimPlaying())
				break;

			boolean aimed = false;
			if (isFacingToward(player)) {
				int dx = Math.abs(player.getPosX() - posX);
				int dy = player.getPosZ() - posZ;
				int dist = FixedMath.magnitude(dx, dy);
				if (dist > 0) {
					// The cosine of the angle between the line to the player and the X axis.
					// Multiplying by 65536 (1.0) leaves it unchanged. For dx = 100 and dz = 50,
					// the distance is about 111.8 and the angle is about 26.6 degrees, under the
					// limit, so the boss fires.
					int cosine = FixedMath.div(dx, dist);
					int cosProduct = FixedMath.mul(cosine, 65536);
					int angle = FixedMath.acos(cosProduct);
					aimed = angle < MAX_AIM_ANGLE;
				}
			}
			if (!aimed) {
				aimTriesLeft--;
				if (aimTriesLeft <= 0) {
					// After three failed aims the ranged attack turns into a two-leap series
					// (phase -1 uses the phase 0 values).
					startLeaps(-1, player);
				} else {
					faceTarget(player);
					playAnimOnce(236);
					setAnimSpeed(98304);
				}
			} else {
				int spawnCode = getVariant();
				projectile = view.spawnCombatant(38, spawnCode);
				playAnimOnce(241);
				setState(503);
			}
			break;

		case 503:
			if (!isAnimPlaying()) {
				projectile = null;
				volleys--;
				// volleys starts at 1 in startShooting, so one shot ends the attack and a new move
				// is chosen.
				if (volleys > 0) {
					playAnimOnce(237);
					setState(501);
				} else {
					chooseNextMove();
				}
			} else {
				// tryLaunchAt is retried on every frame of the throw animation while the
				// projectile is held.
				tryLaunchAt(projectile, player.getPosX(), player.getPosZ(), 22937600, 16,
						2);
			}
			break;

		case 510:
			if (!isAnimPlaying()) {
				timer = 7000;
				playAnim(235);
				setState(511);
			}
			break;

		case 511:
			faceTarget(player);
			if (timer < 0) {
				timer = 2500;
				playAnimOnce(231);
				setState(512);
			} else {
				int playerPosX = player.getPosX();
				int playerY = player.getPosZ();
				int minGapX = 1966080;
				int maxGapX = 2949120;
				int minGapY = 131072;
				int maxGapY = 720896;
				// The gaps are 30 to 45 units along X (1966080, 2949120) and 2 to 11 units along Z
				// (131072, 720896). A zero result starts the close attack, and any other value is
				// passed to moveDirectional, which moves at 120 units/s.
				int flags = getRectFlags(playerPosX, playerY, minGapX, maxGapX,
						minGapY, maxGapY);
				if (flags == 0) {
					playAnimOnce(234);
					setAnimSpeed(98304);
					resetTo(514);
					closeAttackCount++;
				} else {
					int speed = 7864320;
					moveDirectional(view, dt, flags, speed);
				}
			}
			break;

		case 512:
			if (timer < 0)
				chooseNextMove();
			break;

		case 513:
			if (timer < 0)
				if (closeAttackCount == 3) {
					timer = 2500;
					playAnimOnce(231);
					setState(512);
				} else {
					timer = 7000;
					playAnim(235);
					setState(511);
				}
			break;

		case 514:
			if (isAnimPlaying()) {
				int attack = 44;
				int fallbackAnim = -1;
				int targetMask = 2;
				// hitTargets runs on every frame of the swing with attack 44.
				hitTargets(view, attack, fallbackAnim, targetMask);
				break;
			}
			// Flag 16384 picks the 3 s pause in state 513 instead of the 2.5 s recovery in 512.
			if (hasFlag(16384)) {
				timer = 3000;
				playAnim(232);
				setState(513);
			} else {
				timer = 2500;
				playAnimOnce(231);
				setState(512);
			}
			break;

		case 521:
			if (!isAnimPlaying()) {
				playAnim(239);
				resetTo(522);
			}
			break;

		case 522:
			if (bouncedX) {
				// prevX is reflected about posX so that posX - prevX changes sign, together with
				// leapVelocityX. 205887 and 411775 are the 16.16 values near pi and two pi, so
				// bounceAngle is mirrored about the matching axis. The flags are cleared, so each
				// reported hit flips the motion once.
				prevX = posX - (prevX - posX);
				leapVelocityX = -leapVelocityX;
				int halfTurn = 205887;
				bounceAngle = halfTurn - bounceAngle;
				bouncedX = false;
			}
			if (bouncedZ) {
				prevZ = posZ - (prevZ - posZ);
				leapVelocityZ = -leapVelocityZ;
				bounceAngle = 411775 - bounceAngle;
				bouncedZ = false;
			}
			integrateVelocity(view, 0, -72089600, 0);
			if (getPosY() < 0) {
				setPosY(0);
				int playerState = player.getState();
				leapsLeft--;
				// The series ends early if the player is in state 5, 6 or 7.
				if (leapsLeft > 0 && playerState != 5 && playerState != 6 && playerState != 7) {
					playAnimOnce(238);
					setAnimSpeed(81920);
					setState(523);
				} else {
					playAnimOnce(238);
					setState(524);
				}
			}
			break;

		case 523:
			if (!isAnimPlaying())
				lungeAt(player);
			break;

		case 524:
			if (!isAnimPlaying())
				if (phase == 3 && !retreated) {
					retreated = true;
					int state = 555;
					playAnim(230);
					setState(state);
				} else if (phase == 3) {
					closeAttackCount = 0;
					int anim = 233;
					playAnimOnce(anim);
					setState(510);
				} else {
					chooseNextMove();
				}
			break;

		case 550:
			if (!tryStepWorld(view, dt, dashTargetX, dashTargetZ, 5898240)) {
				playAnim(230);
				setState(551);
			}
			break;

		case 551:
			if (player.isWaiting()) {
				timer = 600;
				// From here the timer is not set again until state 554, so it is already negative
				// there and 554 proceeds on its next update.
				setState(552);
			}
			break;

		case 552:
			if (timer < 0) {
				playAnimOnce(233);
				setState(553);
			}
			break;

		case 553:
			if (!isAnimPlaying()) {
				view.showPrompt(92);
				player.setPose(165);
				setState(554);
			}
			break;

		case 554:
			if (timer < 0) {
				GameView gameView = GameView.getInstance();
				gameView.endCutscene();
				int focusSpeed = 3276800;
				gameView.setFocus(null, focusSpeed);
				BattleUnit playerUnit = Sprite.getPlayerUnit();
				playerUnit.unlockAndIdle();
				timer = 7000;
				int anim = 235;
				playAnim(anim);
				setState(511);
			}
			break;

		case 555:
			if (view.isCameraSettled()) {
				GameView gameView = GameView.getInstance();
				gameView.startCutscene(true);
				int focusSpeed = 3276800;
				gameView.setFocus(this, focusSpeed);
				BattleUnit playerUnit = Sprite.getPlayerUnit();
				playerUnit.faceTarget(this);
				playerUnit = Sprite.getPlayerUnit();
				playerUnit.cancelAction();
				playerUnit = Sprite.getPlayerUnit();
				playerUnit.pause();
				faceTarget(Sprite.getPlayerUnit());
				// The dash target is 40 units behind the boss relative to its facing, at the same
				// Z.
				int xOffset = mirrorX(-2621440);
				dashTargetX = getPosX() + xOffset;
				dashTargetZ = getPosZ();
				timer = 7000;
				playAnim(242);
				setState(550);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * @see Sprite#paint
	 */
	public final void paint(javax.microedition.lcdui.Graphics g, int x, int y)
	{
		super.paint(g, x, y);
	}
	/**
	 * @see Sprite#canBeHit
	 */
	public final boolean canBeHit(int attack)
	{
		return super.canBeHit(attack);
	}

	/**
	 * @see Sprite#takeHit
	 */
	public final boolean takeHit(Sprite hitter, int attack)
	{
		super.takeHit(hitter, attack);
		takeDamage(SpriteFlags.getDamage(attack));
		if (getHp() <= 0) {
			GameView view = GameView.getInstance();
			// On death the boss drops its collision and takes the knockback. State 6 then sees
			// zero health and plays the death animation instead of leaping.
			view.freezeOthersInSlowMotion();
			setCollision(0, 0);
			boolean facingRight = !hitter.isFacingLeft();
			setFacing(facingRight);
			knockBack();
			GameScreen.addDefeatScore(this);
		} else {
			boolean phaseChanged = false;
			// Unlike chooseNextMove, a hit advances at most one phase, even if health falls past
			// several thresholds.
			switch (phase) {
			case 0:
				if (getHpPercent() < 80) {
					phase = 1;
					phaseChanged = true;
				}
				break;
			case 1:
				if (getHpPercent() < 60) {
					phase = 2;
					phaseChanged = true;
				}
				break;
			case 2:
				if (getHpPercent() < 40) {
					phase = 3;
					phaseChanged = true;
				}
				break;
			default:
				break;
			}
			if (phaseChanged) {
				setFacing(!hitter.isFacingLeft());
				knockBack();
				GameScreen.addScore(30);
			} else if (SpriteFlags.isKnockback(attack)) {
				// Attack 10 turns the boss toward the hitter. Other knockback attacks set it
				// facing opposite to the hitter's facing.
				if (attack == 10) {
					faceTarget(hitter);
				} else {
					setFacing(!hitter.isFacingLeft());
				}
				knockBack();
				GameScreen.addScore(30);
			} else {
				// Only flinch when not in a leap or close-range sequence.
				int state = getState();
				if (state != 521 && state != 522 && state != 524 && state != 523
						&& state != 511 && state != 510 && state != 514
						&& state != 513) {
					faceTarget(hitter);
					playAnimOnce(227);
					setState(4);
				}
				GameScreen.addScore(10);
			}
		}
		return true;
	}

	/**
	 * @see Sprite#onContact
	 */
	public final void onContact(Sprite other)
	{
		switch (getState()) {
		case 521:
		case 522:
		case 524:
			// Leap contact hurts only while posY is at most 50 units, with attack 46.
			if (posY <= (50 << 16) && other.canBeHit(46))
				other.takeHit(this, 46);
			break;
		default:
			break;
		}
	}

	public final void onPush(int side)
	{
		reactTo(side);
	}

	public final void onSectionEdge(int side)
	{
		reactTo(side);
	}

	private void reactTo(int side)
	{
		int state = getState();
		switch (state) {
		case 500:
			GameView view = GameView.getInstance();
			int leapPhase = -1;
			BattleUnit player = view.getPlayer();
			// A push or section edge during the ranged approach abandons the shot for a two-leap
			// series.
			startLeaps(leapPhase, player);
			break;
		case 522:
			int vx = deltaX();
			int vy = deltaZ();
			switch (side) {
			case 0:
				// A bounce is recorded only when the boss moves into the reported side, so contact
				// while moving away does not flip the leap back.
				if (vx < 0) {
					bouncedX = true;
					return;
				}
				break;
			case 1:
				if (vx > 0) {
					bouncedX = true;
					return;
				}
				break;
			case 2:
				if (vy < 0) {
					bouncedZ = true;
					return;
				}
				break;
			case 3:
				if (vy > 0) {
					bouncedZ = true;
					return;
				}
			}
			break;
		case 550:
			int anim = 230;
			// Reaching an edge during the dash ends it the same way as arriving at the target.
			playAnim(anim);
			int nextState = 551;
			setState(nextState);
			break;
		default:
			break;
		}
	}

	private void knockBack()
	{
		// The knockback is 80 units/s backward relative to facing and 300 units/s upward, and
		// state 5 handles the flight.
		int vx = mirrorX(-5242880);
		int vy = 19660800;
		int vz = 0;
		setVelocityPerSecond(vx, vy, vz);
		playAnimOnce(226);
		int state = 5;
		setState(state);
	}

}
