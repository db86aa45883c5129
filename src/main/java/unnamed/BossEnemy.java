package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Boss that drops in after a delay, throws missiles at the player until five
 * have been used up, and then leaves the arena.
 */
public final class BossEnemy extends Sprite {

	/** Sprite state ids. */
	private static final int FALL_IN  = 600;
	private static final int DROPPING = 602;
	private static final int ARENA    = 601;
	private static final int HIT      = 603;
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
	/** Position the boss lands at. */
	private int groundY;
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
	 * @param x initial X position
	 * @param y initial Y position
	 */
	public BossEnemy(int x, int y)
	{
		super(x, y);
		effect = new SequencePlayer();
		flashed = false;
		setFrame(FRAME_INTRO);
		setState(FALL_IN);
		setRadius(FRAME_INTRO);
		setSize(32, 2);
		setPriority(2);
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
	 * @param value delay value to set
	 */
	public final void setTimer(int value)
	{
		timer = value;
	}

	/**
	 * Places the boss relative to the current view and stores its landing position.
	 *
	 * @param x requested X position (replaced by one taken from the view)
	 * @param y Y position
	 * @param size size value passed to the base class
	 */
	public final void placeOnGround(int x, int y, int size)
	{
		GameView view = GameView.getInstance();
		int groundLevel;
		if (((Canvas) view.canvas).getWidth() >= ((Canvas) view.canvas).getHeight()) {
			int levelTop  = view.getLevelLeft();
			int levelBot  = view.getLevelTop();
			int levelLeft = view.getCameraXFixed();
			int levelRight = view.getCameraXRight();
			if (levelRight - levelLeft <= levelBot - levelTop)
				groundLevel = view.getLevelTop();
			else
				groundLevel = view.getCurrentLevel()
						== view.getTileMap().getLevelCount() - 1
						? levelBot
						: levelTop + levelRight - levelLeft;
		} else {
			groundLevel = view.getLevelTop();
		}
		super.placeOnGround(groundLevel, y, size);
		groundY = groundLevel;
		posX = groundY + (100 << 16);
	}

	/**
	 * @see Sprite#update
	 */
	public final void update(GameView view, int dt)
	{
		getDriver().update(dt);
		effect.advance(dt);

		int missileCount = view.countObjects(42);
		if (missileCount > 0) {
			Sprite[] candidates = view.getVisibleObjectsAlt();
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
			if (view.isPlayerLocked())
				break;
			timer -= dt;
			if (timer <= 0) {
				view.setEnabled(false);
				view.getCursor().cancelAction();
				view.attachSprite(this, 13107200);
				setState(DROPPING);
				setVelocity(-500 << 16, 0, 0);
			}
			break;

		case DROPPING:
			if (!view.isInputEnabled())
				break;
			moveBy(62914, 0, 0);
			applyMotion(view, 0, 0, 0);
			boolean landed;
			if (posX <= groundY - (45 << 16)) {
				posX = groundY - (45 << 16);
				landed = true;
			} else {
				landed = false;
				if (posX <= groundY && !flashed) {
					effect.setSequence(EFFECT_LAND, 16);
					flashed = true;
				}
			}
			if (landed) {
				view.freezePlayer();
				view.getCursor().unlockAndIdle();
				view.attachSprite(null, 13107200);
				view.setCameraTarget(this);
				setState(ARENA);
			}
			break;

		case ARENA:
			if (!view.isTransitioning()
					&& view.isInputEnabled()
					&& view.getCameraXRight()
							> getX() + getHeight() + getWidth() * 3 / 4) {
				setFrame(FRAME_TAUNT);
				setState(TAUNT);
			}
			break;

		case TAUNT:
			if (isAnimating())
				break;
			launchMissile(view);
			break;

		case MISSILE:
			if (isAnimating()) {
				if (overlapsBox(Sprite.scratch, 4)
						&& grabbedMissile != null) {
					Sprite cursor = view.getCursor();
					int cursorX = cursor.getX();
					int gravity = FixedMath.mul(65536, 65536);
					int initVelY = FixedMath.mul(-1000 << 16, gravity);
					int intY  = FixedMath.div(-Sprite.scratch[1] - (initVelY >> 1), 65536);
					int intX  = FixedMath.div(cursorX - Sprite.scratch[0], 65536);
					int cursorZ = cursor.getY();
					int intZ = FixedMath.div(cursorZ - Sprite.scratch[2], 65536);
					Combatant missile = grabbedMissile;
					missile.setBounds(Sprite.scratch);
					missile.setPriority(2);
					missile.setDepth(96);
					missile.attackTarget(intX, intY, intZ, this);
					missile.setSize(16, 2);
					grabbedMissile = null;
				}
				break;
			}
			if (attemptCount < 5) {
				launchMissile(view);
			} else {
				setFrame(FRAME_DEFEAT);
				setState(DEFEAT);
			}
			break;

		case HIT:
			posX += FixedMath.mul(13107200, dt << 6);
			if (posX > groundY + (100 << 16)) {
				setDepth(2);
				finishBoss();
			}
			break;

		case DEFEAT:
			if (isAnimating()) {
				break;
			}
			effect.setSequence(EFFECT_RECOVER, 16);
			setAnimation(FRAME_INTRO);
			setState(HIT);
			view.setCameraTarget(null);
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
		attemptCount++;
		if (attemptCount < 5) {
			int spawnCode = getSpawnCode();
			boolean gravity = true;
			int kind = 42;
			grabbedMissile = (Combatant) view.spawnObject(0, 0, 0,
					spawnCode, kind, gravity);
			grabbedMissile.setDepth(2);
			setFrame(FRAME_FIRE);
			setState(MISSILE);
		} else {
			setFrame(FRAME_DEFEAT);
			setState(DEFEAT);
		}
	}

	/**
	 * @see Sprite#paint
	 */
	public final void paint(Graphics g, int scrollX, int scrollY)
	{
		GameView level = GameScreen.getInstance().getLevelState();
		scrollX = level.worldToScreenX(posX, level.getScale());
		scrollY = level.worldToScreenY(0, posY, level.getScaleY());
		getDriver().paint(g, scrollX, scrollY);
		int[] bounds = Sprite.scratch;
		if (grabbedMissile != null && getState() == 604
				&& overlapsBox(bounds, 3)) {
			scrollX = level.worldToScreenX(bounds[0], level.getScale());
			scrollY = level.worldToScreenY(bounds[1], bounds[2], level.getScaleY());
			Renderer.paint(g, grabbedMissile.getSpriteX(), grabbedMissile.getSpriteY(), scrollX, scrollY);
		}
		if (effect.isPlaying()) {
			int offset = getHeightOffset();
			offset = FixedMath.mul(offset, 39321) >> 16;
			int facingSign = scrollY + offset;
			effect.paint(g, scrollX, facingSign);
		}
	}
}
