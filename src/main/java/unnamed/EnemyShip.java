package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Boss that alternates between firing from a distance and leaping at the
 * player. Its attacks change as its health drops below 80, 60 and 40 percent.
 */
public final class EnemyShip extends MovingSprite {

	/** Limit for the aiming check before a shot is fired. */
	private static final int MAX_RANGE = FixedMath.toRadians(0x001E0000);

	// ----- Field declarations -----

	/** Y position the dash of the last phase heads for. */
	private int dashTargetY;
	/** X position the dash of the last phase heads for. */
	private int dashTargetX;
	/** X speed of the current leap. */
	private int velocityX2;
	/** Y speed of the current leap. */
	private int velocityY2;
	/** Angle that is mirrored when a leap bounces off a wall. */
	private int bounceAngle;
	/** Flight time used to compute the leap speed. */
	private int attackSpeed;
	/** Leaps left in the current series. */
	private int attackCount;
	/** Close-range attempts made in the current sequence. */
	private int hitCount;
	/** Countdown for the current state. */
	private int timer;
	/** Health phase, from 0 to 3. */
	private int phase;
	/** Shots left in the current ranged attack. */
	private int volleys;
	/** Aiming attempts left before the ranged attack gives up. */
	private int remainingShots;
	/** Whether the dash of the last phase has already been played. */
	private boolean retreated;
	/** Projectile spawned by the current shot. */
	private Combatant target;
	/** Whether the current leap hit a wall along X. */
	private boolean bouncedX;
	/** Whether the current leap hit a wall along Y. */
	private boolean bouncedY;

	/**
	 * Creates the boss at the supplied spawn point.
	 *
	 * @param x the world X position
	 * @param y the world Y position
	 */
	public EnemyShip(int x, int y)
	{
		super(x, y);
		setSize(8, 34);
		setRadius(230);
		setAnimation(230);
		setFacing(true);
		setMaxHealth(600);
		setPriority(870);
		setSpawnIndex(x);
		phase = 0;
		bouncedX = false;
		bouncedY = false;
		retreated = false;
		computeTarget();
	}

	/**
	 * @see MovingSprite#getKind3
	 */
	public final int getKind3()
	{
		return 600;
	}

	/**
	 * @see MovingSprite#getRadius
	 */
	public final int getRadius()
	{
		return 179;
	}

	/**
	 * @see MovingSprite#getKind
	 */
	public final int getKind()
	{
		return 8000;
	}
	/**
	 * Resets the timer and picks the next move. When health is below the
	 * current phase's threshold (80, 60, 40 percent) the phase advances and
	 * the choice is made again for the new phase.
	 */
	private void computeTarget()
	{
		timer = 600;
		switch (phase) {
		case 0:
			if (getHealthPercent() < 80) {
				phase = 1;
				computeTarget();
			} else if (Sprite.rollChance(40)) {
				setAnimation(242);
				setSpeed(655360);
			} else {
				setVelocityMagnitude(1);
				return;
			}
			break;

		case 1:
			if (getHealthPercent() < 60) {
				phase = 2;
				computeTarget();
			} else if (Sprite.rollChance(25)) {
				setAnimation(242);
				setSpeed(655360);
			} else {
				setVelocityMagnitude(1);
				return;
			}
			break;

		case 2:
			if (getHealthPercent() < 40) {
				phase = 3;
				computeTarget();
			} else if (Sprite.rollChance(10)) {
				setAnimation(242);
				setSpeed(655360);
			} else {
				setVelocityMagnitude(1);
				return;
			}
			break;

		case 3:
			chooseAttack(phase, Sprite.getPlayer());
			break;

		default:
			break;
		}
	}

	private void resetToIdle()
	{
		timer = 600;
		setAnimation(230);
		setState(0);
	}

	private void setVelocityMagnitude(int phase)
	{
		timer = 1500;
		remainingShots = 3;
		volleys = 1;
		setAnimation(242);
		setState(500);
	}

	private void chooseAttack(int phase, BattleUnit cursor)
	{
		switch (phase) {
		case -1:
		case 0:
		case 3:
			attackCount = 2;
			attackSpeed = 49152;
			break;
		case 1:
			attackCount = 4;
			attackSpeed = 39321;
			break;
		case 2:
			attackCount = 6;
			attackSpeed = 42598;
			break;
		default:
			break;
		}
		lungeAt(cursor);
	}

	private void lungeAt(BattleUnit cursor)
	{
		int dt = attackSpeed;
		int cursorX = cursor.getX();
		int playerY = cursor.getY();
		int xJitter = Sprite.getRandom();
		int jitterY = FixedMath.mul(xJitter, 2621440);
		int tx = cursorX + jitterY;
		int ty = playerY + FixedMath.mul(Sprite.getRandom(), 2621440);
		int gravity = FixedMath.mul(-72089600, FixedMath.mul(dt, dt));
		int gravityHalf = gravity >> 1;
		int g = FixedMath.div(-gravityHalf, dt);
		velocityX2 = FixedMath.div(tx - posX, dt);
		velocityY2 = FixedMath.div(ty - posY, dt);
		setVelocity(velocityX2, g, velocityY2);
		setFrame(240);
		setJumpSpeed(81920);
		setState(521);
	}
	/**
	 * @see Sprite#update
	 */
	public final void update(GameView view, int dt)
	{
		super.update(view, dt);
		timer -= dt;
		BattleUnit cursor = view.getCursor();
		switch (getState()) {
		case 0:
			if (timer < 0)
				computeTarget();
			break;

		case 4:
			if (!isAnimating())
				resetToIdle();
			break;

		case 5:
			applyMotion(view, 0, -58982400, 0);
			if (getVelocityY() >= -1966080)
				break;
			setVelocityY(0);
			setVelocity(getAccelX(-5242880) >> 2, 0, 0);
			setFrame(229);
			setState(6);
			break;

		case 6:
			if (isAnimating())
				break;
			if (getHealth() <= 0) {
				setFrame(228);
				setState(8);
			} else {
				chooseAttack(phase, cursor);
			}
			break;

		case 8:
			if (!isAnimating()) {
				view.clearEffects();
				view.advanceLevel();
				setState(9);
			}
			break;

		case 18:
			lockOn(cursor);
			moveToward(view, dt, 2621440);
			if (timer < 0)
				computeTarget();
			break;

		case 500:
			lockOn(cursor);
			int standoffX = posX;
			int cursorX = cursor.getX();
			if (Math.abs(posX - cursorX) < (100 << 16))
				standoffX += posX < cursorX ? -(90 << 16) : (90 << 16);
			if (!stepToward(view, dt, standoffX, cursor.getY(), 5898240)) {
				setFrame(237);
				setJumpSpeed(98304);
				setState(501);
			}
			break;

		case 501:
			if (isAnimating())
				break;

			setFrame(236);
			setJumpSpeed(98304);
			setNextState(502);
			break;

		case 502:
			if (isAnimating())
				break;

			boolean los = false;
			if (isNear(cursor)) {
				int dx = Math.abs(cursor.getX() - posX);
				int dy = cursor.getY() - posY;
				int dist = FixedMath.magnitude(dx, dy);
				if (dist > 0) {
					int cosDist = FixedMath.div(dx, dist);
					int cosProduct = FixedMath.mul(cosDist, 65536);
					int angle = FixedMath.cos(cosProduct);
					los = angle < MAX_RANGE;
				}
			}
			if (!los) {
				remainingShots--;
				if (remainingShots <= 0) {
					chooseAttack(-1, cursor);
				} else {
					lockOn(cursor);
					setFrame(236);
					setJumpSpeed(98304);
				}
			} else {
				int spawnCode = getSpawnCode();
				target = view.spawnSprite(38, spawnCode);
				setFrame(241);
				setState(503);
			}
			break;

		case 503:
			if (!isAnimating()) {
				target = null;
				volleys--;
				if (volleys > 0) {
					setFrame(237);
					setState(501);
				} else {
					computeTarget();
				}
			} else {
				tryRetreat(target, cursor.getX(), cursor.getY(), 22937600, 16,
						2);
			}
			break;

		case 510:
			if (!isAnimating()) {
				timer = 7000;
				setAnimation(235);
				setState(511);
			}
			break;

		case 511:
			lockOn(cursor);
			if (timer < 0) {
				timer = 2500;
				setFrame(231);
				setState(512);
			} else {
				int state = cursor.getX();
				int playerY = cursor.getY();
				int xOffset = 1966080;
				int yOffset = 2949120;
				int searchRadiusX = 131072;
				int searchRadiusY = 720896;
				int flags = getRectFlags(state, playerY, xOffset, yOffset,
						searchRadiusX, searchRadiusY);
				if (flags == 0) {
					setFrame(234);
					setJumpSpeed(98304);
					setNextState(514);
					hitCount++;
				} else {
					int deltaY = 7864320;
					moveToward(view, dt, flags, deltaY);
				}
			}
			break;

		case 512:
			if (timer < 0)
				computeTarget();
			break;

		case 513:
			if (timer < 0)
				if (hitCount == 3) {
					timer = 2500;
					setFrame(231);
					setState(512);
				} else {
					timer = 7000;
					setAnimation(235);
					setState(511);
				}
			break;

		case 514:
			if (isAnimating()) {
				int focusRange = 44;
				int targetTag = -1;
				int priority = 2;
				pursue(view, focusRange, targetTag, priority);
				break;
			}
			if (hasFlag(16384)) {
				timer = 3000;
				setAnimation(232);
				setState(513);
			} else {
				timer = 2500;
				setFrame(231);
				setState(512);
			}
			break;

		case 521:
			if (!isAnimating()) {
				setAnimation(239);
				setNextState(522);
			}
			break;

		case 522:
			if (bouncedX) {
				shadowX = posX - (shadowX - posX);
				velocityX2 = -velocityX2;
				int rightAngle = 205887;
				bounceAngle = rightAngle - bounceAngle;
				bouncedX = false;
			}
			if (bouncedY) {
				shadowY = posY - (shadowY - posY);
				velocityY2 = -velocityY2;
				bounceAngle = 411775 - bounceAngle;
				bouncedY = false;
			}
			applyMotion(view, 0, -72089600, 0);
			if (getVelocityY() < 0) {
				setVelocityY(0);
				int kind = cursor.getState();
				attackCount--;
				if (attackCount > 0 && kind != 5 && kind != 6 && kind != 7) {
					setFrame(238);
					setJumpSpeed(81920);
					setState(523);
				} else {
					setFrame(238);
					setState(524);
				}
			}
			break;

		case 523:
			if (!isAnimating())
				lungeAt(cursor);
			break;

		case 524:
			if (!isAnimating())
				if (phase == 3 && !retreated) {
					retreated = true;
					int state = 555;
					setAnimation(230);
					setState(state);
				} else if (phase == 3) {
					hitCount = 0;
					int facingX = 233;
					setFrame(facingX);
					setState(510);
				} else {
					computeTarget();
				}
			break;

		case 550:
			if (!stepToward(view, dt, dashTargetX, dashTargetY, 5898240)) {
				setAnimation(230);
				setState(551);
			}
			break;

		case 551:
			if (cursor.isWaiting()) {
				timer = 600;
				setState(552);
			}
			break;

		case 552:
			if (timer < 0) {
				setFrame(233);
				setState(553);
			}
			break;

		case 553:
			if (!isAnimating()) {
				view.playEffect(92);
				cursor.setAction(165);
				setState(554);
			}
			break;

		case 554:
			if (timer < 0) {
				GameView view2 = GameView.getInstance();
				view2.freezePlayer();
				int facingX = 3276800;
				view2.attachSprite(null, facingX);
				BattleUnit cursor2 = Sprite.getPlayer();
				cursor2.unlockAndIdle();
				timer = 7000;
				int attackState = 235;
				setAnimation(attackState);
				setState(511);
			}
			break;

		case 555:
			if (view.isCameraReady()) {
				GameView view2 = GameView.getInstance();
				view2.setEnabled(true);
				int view2x = 3276800;
				view2.attachSprite(this, view2x);
				BattleUnit cursor2 = Sprite.getPlayer();
				cursor2.lockOn(this);
				cursor2 = Sprite.getPlayer();
				cursor2.cancelAction();
				cursor2 = Sprite.getPlayer();
				cursor2.pause();
				lockOn(Sprite.getPlayer());
				int xOffset = getAccelX(-2621440);
				dashTargetX = getX() + xOffset;
				dashTargetY = getY();
				timer = 7000;
				setAnimation(242);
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
	 * @see Sprite#isTarget
	 */
	public final boolean isTarget(Sprite hitter, int direction)
	{
		super.isTarget(hitter, direction);
		setCounterA(SpriteFlags.getCounterA(direction));
		if (getHealth() <= 0) {
			GameView view = GameView.getInstance();
			view.resetCombat();
			setSize(0, 0);
			boolean gravity = !hitter.isFacing();
			setFacing(gravity);
			returnHome();
			GameScreen.collectItem(this);
		} else {
			boolean phaseChanged = false;
			switch (phase) {
			case 0:
				if (getHealthPercent() < 80) {
					phase = 1;
					return true;
				}
				break;
			case 1:
				if (getHealthPercent() < 60) {
					phase = 2;
					phaseChanged = true;
				}
				break;
			case 2:
				if (getHealthPercent() < 40) {
					phase = 3;
					phaseChanged = true;
				}
				break;
			default:
				break;
			}
			if (phaseChanged) {
				setFacing(!hitter.isFacing());
				returnHome();
				GameScreen.addScore(30);
			} else if (SpriteFlags.isStrongAttack(direction)) {
				if (direction == 10) {
					lockOn(hitter);
				} else {
					setFacing(!hitter.isFacing());
				}
				returnHome();
				GameScreen.addScore(30);
			} else {
				// Only flinch when not in a leap or close-range sequence.
				int state = getState();
				if (state != 521 && state != 522 && state != 524 && state != 523
						&& state != 511 && state != 510 && state != 514
						&& state != 513) {
					lockOn(hitter);
					setFrame(227);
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
			if (altitude <= (50 << 16) && other.canBeHit(46))
				other.isTarget(this, 46);
			break;
		default:
			break;
		}
	}

	public final void onBulletHit(int side)
	{
		reactTo(side);
	}

	public final void onTouch(int side)
	{
		reactTo(side);
	}

	private void reactTo(int side)
	{
		int state = getState();
		switch (state) {
		case 500:
			GameView view = GameView.getInstance();
			int i = -1;
			BattleUnit cursor = view.getCursor();
			chooseAttack(i, cursor);
			break;
		case 522:
			int vx = getVelX();
			int vy = getVelY();
			switch (side) {
			case 0:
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
					bouncedY = true;
					return;
				}
				break;
			case 3:
				if (vy > 0) {
					bouncedY = true;
					return;
				}
			}
			break;
		case 550:
			int playerState = 230;
			setAnimation(playerState);
			int stateX = 551;
			setState(stateX);
			break;
		default:
			break;
		}
	}

	private void returnHome()
	{
		int vx = getAccelX(-5242880);
		int vy = 19660800;
		int vz = 0;
		setVelocity(vx, vy, vz);
		setFrame(226);
		int state = 5;
		setState(state);
	}

}
