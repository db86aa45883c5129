package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Boss that drops in after a delay, throws missiles at the player until five
 * have been used up, and then leaves the arena.
 */
public final class BossEnemy extends Sprite {

	/** Sprite state ids. */
	private static final int FALL_IN  = 600;
	/**
	 * State ids are declared out of numeric order; the ids themselves are what setState receives,
	 * so values must stay unique, not ordered.
	 */
	private static final int DROPPING = 602;
	private static final int ARENA    = 601;
	private static final int LEAVING  = 603;
	private static final int MISSILE  = 604;
	private static final int TAUNT    = 605;
	private static final int DEFEAT   = 606;

	private static final int FRAME_INTRO   = 251;
	private static final int FRAME_FIRE    = 262;
	private static final int FRAME_TAUNT   = 263;
	private static final int FRAME_DEFEAT  = 264;
	private static final int EFFECT_LAND    = 16474;
	private static final int EFFECT_RECOVER = 90;

	// ----- Field declarations -----

	/** Effect sequence played on landing and when leaving. */
	private SequencePlayer effect;
	/** Right edge of the view: the boss enters and leaves 100 px right of it and lands 45 px left of it. */
	private int edgeX;
	/** Delay before the boss drops in. */
	private int timer;
	/** Number of missiles launched so far. */
	private int attemptCount;
	/** Missile held until it is thrown. */
	private Combatant grabbedMissile;
	/** Whether the landing effect has been started. */
	private boolean flashed;

	/**
	 * Creates the boss in its waiting state.
	 *
	 * @param type sprite type
	 * @param variant sprite variant
	 */
	public BossEnemy(int type, int variant)
	{
		super(type, variant);
		effect = new SequencePlayer();
		flashed = false;
		playAnimOnce(FRAME_INTRO);
		setState(FALL_IN);
		loadBox(FRAME_INTRO);
		setCollision(32, 2);
		addFlags(2);
		setFacing(false);
	}

	/**
	 * @see Sprite#isTargetable
	 */
	public final boolean isTargetable()
	{
		return true;
	}

	/**
	 * Sets the delay before the boss drops in.
	 *
	 * @param delay delay value to set
	 */
	public final void setStartDelay(int delay)
	{
		timer = delay;
	}

	/**
	 * Places the boss relative to the current view and stores the right edge of the view it lands by.
	 *
	 * @param x requested X position (replaced by one taken from the view)
	 * @param y Y position
	 * @param z Z position
	 */
	public final void setPos(int x, int y, int z)
	{
		GameView view = GameView.getInstance();
		int rightEdge;
		if (view.canvas.getWidth() >= view.canvas.getHeight()) {
			int sectionLeft  = view.getSectionLeft();
			int sectionRight = view.getSectionRight();
			int viewLeft = view.getViewLeft();
			int viewRight = view.getViewRight();
			// When the view fits inside the section, the section's right edge is used; otherwise,
			// except in the last section, the edge is the section's left edge plus one view width.
			if (viewRight - viewLeft <= sectionRight - sectionLeft)
				rightEdge = view.getSectionRight();
			else
				rightEdge = view.getCurrentLevel()
						== view.getMap().getSectionCount() - 1
						? sectionRight
						: sectionLeft + viewRight - viewLeft;
		} else {
			rightEdge = view.getSectionRight();
		}
		super.setPos(rightEdge, y, z);
		edgeX = rightEdge;
		// The X passed to the superclass is replaced here: the boss starts 100 px right of the
		// stored edge.
		posX = edgeX + (100 << 16);
	}

	/**
	 * @see Sprite#updateState
	 */
	public final void updateState(GameView view, int dt)
	{
		getAnim().advance(dt);
		effect.advance(dt);

		// Any type-42 object carrying flag 16384 forces the count to its limit of 5, so no further
		// missile is spawned and the boss goes on to its defeat animation.
		int missileCount = view.countByType(42);
		if (missileCount > 0) {
			Sprite[] candidates = view.getTypeMatches();
			for (int i = 0; i < missileCount; i++) {
				Combatant missile = (Combatant) candidates[i];
				if (missile.hasFlag(16384)) {
					attemptCount = 5;
					break;
				}
			}
		}
		switch (getState()) {
		case FALL_IN:
			// The start delay does not count down while the view is moving into the next section.
			if (view.isEnteringNextSection())
				break;
			timer -= dt;
			if (timer <= 0) {
				view.startCutscene(false);
				view.getPlayer().cancelAction();
				view.setFocus(this, 13107200);
				setState(DROPPING);
				// Drops in at 500 px per second toward smaller X.
				setVelocityPerSecond(-500 << 16, 0, 0);
			}
			break;

		case DROPPING:
			if (!view.isCameraSettled())
				break;
			// Velocity is scaled by 62914/65536, about 0.96, on each update, so the approach slows
			// as it nears the landing spot.
			scaleVelocity(62914, 0, 0);
			integrateVelocity(view, 0, 0, 0);
			boolean landed;
			// Landing is 45 px left of the edge; any overshoot is clamped back to that spot.
			if (posX <= edgeX - (45 << 16)) {
				posX = edgeX - (45 << 16);
				landed = true;
			} else {
				landed = false;
				// The landing effect starts once, on first crossing the edge; flashed keeps it
				// from restarting on later updates.
				if (posX <= edgeX && !flashed) {
					effect.setSequence(EFFECT_LAND, 16);
					flashed = true;
				}
			}
			if (landed) {
				view.endCutscene();
				view.getPlayer().unlockAndIdle();
				view.setFocus(null, 13107200);
				view.setSecondaryFocus(this);
				setState(ARENA);
			}
			break;

		case ARENA:
			// Taunting waits until the view's right edge passes three quarters of the box width,
			// so most of the boss is on screen.
			if (!view.isInCutscene()
					&& view.isCameraSettled()
					&& view.getViewRight()
							> getPosX() + getBoxLeft() + getBoxW() * 3 / 4) {
				playAnimOnce(FRAME_TAUNT);
				setState(TAUNT);
			}
			break;

		case TAUNT:
			if (isAnimPlaying())
				break;
			launchMissile(view);
			break;

		case MISSILE:
			if (isAnimPlaying()) {
				// Point 4 of the throw animation is the release; the missile is thrown once,
				// because the reference is cleared right after.
				if (getAnimPoint(Sprite.scratchA, 4)
						&& grabbedMissile != null) {
					Sprite player = view.getPlayer();
					int playerX = player.getPosX();
					// Flight time is one second (65536). velY brings the missile back to height 0
					// after that second under -1000 px/s² gravity: released at 40 px, velY = -40 +
					// 500 = 460 px/s.
					int durationSq = FixedMath.mul(65536, 65536);
					int fall = FixedMath.mul(-1000 << 16, durationSq);
					int velY  = FixedMath.div(-Sprite.scratchA[1] - (fall >> 1), 65536);
					// X and Z speeds cover the gap to the player in that same second.
					int velX  = FixedMath.div(playerX - Sprite.scratchA[0], 65536);
					int playerZ = player.getPosZ();
					int velZ = FixedMath.div(playerZ - Sprite.scratchA[2], 65536);
					grabbedMissile.setPosArray(Sprite.scratchA);
					// Flag 2 was cleared while the missile was held and is set again at release.
					grabbedMissile.addFlags(2);
					grabbedMissile.clearFlags(96);
					grabbedMissile.launchAttack(velX, velY, velZ, this);
					grabbedMissile.setCollision(16, 2);
					grabbedMissile = null;
				}
				break;
			}
			if (attemptCount < 5) {
				launchMissile(view);
			} else {
				playAnimOnce(FRAME_DEFEAT);
				setState(DEFEAT);
			}
			break;

		case LEAVING:
			// Moves 200 px times dt*64/65536 per update; a dt of 16 gives about 3.1 px.
			posX += FixedMath.mul(13107200, dt << 6);
			// Removed once back at the starting point, 100 px right of the edge.
			if (posX > edgeX + (100 << 16)) {
				clearFlags(2);
				markRemoved();
			}
			break;

		case DEFEAT:
			if (isAnimPlaying()) {
				break;
			}
			effect.setSequence(EFFECT_RECOVER, 16);
			playAnim(FRAME_INTRO);
			setState(LEAVING);
			view.setSecondaryFocus(null);
			break;

		default:
			break;
		}
	}

	/**
	 * Spawns the next boss missile and switches to the carrying state.
	 */
	private void launchMissile(GameView view)
	{
		// Counted before the check, so a call after the fifth missile goes straight to the defeat
		// animation without spawning.
		attemptCount++;
		if (attemptCount <= 5) {
			int spawnCode = getVariant();
			boolean sorted = true;
			int kind = 42;
			grabbedMissile = (Combatant) view.createObject(0, 0, 0,
					spawnCode, kind, sorted);
			grabbedMissile.clearFlags(2);
			playAnimOnce(FRAME_FIRE);
			setState(MISSILE);
		} else {
			playAnimOnce(FRAME_DEFEAT);
			setState(DEFEAT);
		}
	}

	/**
	 * @see Sprite#paint
	 */
	public final void paint(Graphics g, int scrollX, int scrollY)
	{
		GameView level = GameScreen.getInstance().getLevelState();
		// Screen position is recomputed from the level's scroll; the passed coordinates are
		// overwritten.
		scrollX = level.toScreenX(posX, level.getScrollX());
		scrollY = level.toScreenY(0, posZ, level.getScrollY());
		getAnim().paint(g, scrollX, scrollY);
		int[] bounds = Sprite.scratchA;
		if (grabbedMissile != null && getState() == MISSILE
				&& getAnimPoint(bounds, 3)) {
			scrollX = level.toScreenX(bounds[0], level.getScrollX());
			scrollY = level.toScreenY(bounds[1], bounds[2], level.getScrollY());
			Renderer.drawFrame(g, grabbedMissile.getAnimSequence(), grabbedMissile.getAnimFrameByte(), scrollX, scrollY);
		}
		if (effect.isPlaying()) {
			int offset = getBoxTop();
			// The effect sits at 39321/65536, about 0.6, of the box top offset: an offset of -50
			// gives -30.
			offset = FixedMath.mul(offset, 39321) >> 16;
			int effectY = scrollY + offset;
			effect.paint(g, scrollX, effectY);
		}
	}
}
