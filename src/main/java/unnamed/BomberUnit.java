/*
 * Drives a simple enemy or hazard sprite through a state machine chosen by its type: init or
 * setSpawnParam1 sets the opening state, and updateState advances it every frame. Waiting types
 * stay put until the player comes within triggerRadius. They then fly off horizontally, or follow
 * the path given to setSpawnParam2. Moving states call tryHitPlayer each frame and remove the
 * sprite once it passes a view or section edge.
 */
package unnamed;

public final class BomberUnit extends Sprite
{
	/**
	 * Horizontal speed in Q16.16 units per second, used by states 501 and 502 and by moveAlong in
	 * state 13.
	 */
	private int targetSpeed;
	private int triggerRadius;
	private int pathId;
	/**
	 * Countdown in ticks that updateState lowers every frame; state 502 spawns a marker each time
	 * it goes below zero.
	 */
	private int fireTimer;

	public final void init(int type, int variant)
	{
		super.init(type, variant);

		switch(type)
		{
		// These types wait in state 500 until the player is within 50 units.
		case 97: case 98: case 99: case 103: case 104: case 105: case 106: case 107: case 108: case 109:
			targetSpeed = 150 << 16;
			triggerRadius = 50 << 16;
			playAnim(this.lookupAnim((short)5));
			setState(500);
			break;

		case 100:
			// Each type-100 sprite draws its own speed between 150 and 250 units, so a group of
			// them spreads out.
			targetSpeed = Sprite.randomRange(150 << 16, 250 << 16);
			this.fireTimer = 240;

			enterState(502);
			break;

		}

		// Reset after the switch, so setSpawnParam2 only takes effect if it is called after init.
		pathId = -1;
	}

	public final boolean canBeCleared()
	{
		return true;
	}

	public final void setSpawnParam2(int path)
	{
		pathId = path;
	}

	/**
	 * The value argument is unused; only types 101 and 102 change state here, but every type gets
	 * setCollision(8, 2).
	 */
	public final void setSpawnParam1(int value)
	{
		switch(getType())
		{
		case 101:
			enterState(503);
			setPosY(60 << 16);
			break;

		case 102:
			enterState(504);
			break;

		}

		setCollision(8, 2);
	}

	/**
	 * Shared entry for states 502 to 504: it plays animation slot 7, sizes the hit box from it,
	 * and sets facing so type 100 is the only type facing the other way.
	 */
	private void enterState(int state)
	{
		int animId;

		animId = lookupAnim((short)7);

		playAnim(animId);
		loadBox(animId);

		if (getType() == 100)
		{
			setFacing(false);
		}
		else
		{
			setFacing(true);
		}

		setState(state);
		clearFlags(288);
	}

	/**
	 * Hits the player only when its category is 2, its box overlaps this sprite's box, and it
	 * accepts hitType; on a hit it spawns effect object 94 at the player's X.
	 */
	private void tryHitPlayer(GameView view, int hitType)
	{
		BattleUnit target;
		target = view.getPlayer();

		if (target.getCategory() != 2) return;

		boolean overlaps;
		int[] ownBox;
		int[] targetBox;

		// These are shared static buffers, so they are only valid until the next caller that uses
		// them.
		ownBox = Sprite.scratchA;
		targetBox = Sprite.scratchB;

		this.getBounds(ownBox);
		target.getBounds(targetBox);

		overlaps = SlotGrid.intersects(ownBox, targetBox);

		if (overlaps  && target.canBeHit(hitType))
		{
			target.takeHit(this, hitType);

			Sprite obj;

			int explX = target.getPosX();
			int explY = 4587520;
			// One past the larger Z of the two sprites.
			int explZ = Math.max(getPosZ(), target.getPosZ()) + 1;

			obj = GameView.getInstance().createObject(explX, explY, explZ, getVariant(), 94, true);
			obj.startAnimWithCode(93, false);
		}

	}

	/**
	 * Maps this sprite's type and an animation slot to an animation id through the data store.
	 */
	private int lookupAnim(short slot)
	{
		GameDataStore store;
		store = GameScreen.getInstance().getDataStore();

		return store.lookupMapping((short)this.getType(), slot, (short)391);
	}

	public final void updateState(GameView view, int ticks)
	{
		super.updateState(view, ticks);
		// Lowered in every state, but only state 502 reads it.
		this.fireTimer -= ticks;

		switch(getState())
		{

		case 13:
			this.moveAlong(view, ticks, targetSpeed);
			return;

		case 15:
			clearFlags(2);
			markRemoved();
			return;
		case 503:
			tryStepRaw(ticks, -(150 << 16), 0, 150 << 16);
			// Removal waits until the box's right edge, posX + boxLeft + boxW, is left of the
			// section's left edge.
			if ((this.getPosX() + this.getBoxLeft() + this.getBoxW()) < view.getSectionLeft())
			{
				clearFlags(2);
				markRemoved();
			}
			else
			{
				tryHitPlayer(view, 28);
			}
			return;

		case 504:
			tryStepRaw(ticks, -(180 << 16), 0, 180 << 16);
			if ((this.getPosX() + this.getBoxLeft() + this.getBoxW()) < view.getSectionLeft())
			{
				clearFlags(2);
				markRemoved();
				return;
			}
			else
			{
				Sprite player;

				player = Sprite.getPlayerUnit();
				int dist = this.getPosX() - player.getPosX();
				int distZ = this.getPosZ() - player.getPosZ();
				// swoop down when the player is just ahead on the same line
				if (Math.abs(distZ) < 20 << 16 && dist > 30 << 16 && dist < 100 << 16 && this.getHp()==3)
				{
					// The swoop needs hp exactly 3; state 505 sets hp to 2 when it ends, so each
					// sprite swoops at most once.
					setVelocityPerSecond(-(180 << 16), 180 << 16, 0);
					playAnim(174);
					setState(505);
				}
			}


			tryHitPlayer(view, 29);
			return;

		case 505:
			// Applies a steady downward Y change each step; once Y drops below 0 it is clamped to
			// 0 and the sprite returns to state 504.
			moveStepped(0, -(600 << 16), 0);

			if (this.getPosY() < 0)
			{
				setPosY(0);
				playAnim(175);
				setHp(2);
				setState(504);
			}

			tryHitPlayer(view, 29);
			return;

		case 501:
			if (this.isFacingLeft())
			{
				tryStepRaw(ticks, -targetSpeed, 0, targetSpeed);
				// The sprite is removed only after it is 30 units past the view's left edge, so it
				// is off screen first.
				if (this.posX <= view.getViewLeft() - (30 << 16))
				{
					clearFlags(2);
					markRemoved();
					return;
				}
			}
			else
			{
				tryStepRaw(ticks, targetSpeed, 0, targetSpeed);

				// Uses the farther of the view and section right edges, so the sprite is not
				// removed while still visible.
				int rightEdge = Math.max(view.getViewRight(), view.getSectionRight()) ;

				if (this.posX >= rightEdge + (30 << 16))
				{
					clearFlags(2);
					markRemoved();
					return;
				}
			}
			break;

		case 502:
			if (this.fireTimer < 0)
			{
				this.fireTimer = 320;

				view.spawnMarker(this);
			}

			tryStepRaw(ticks, targetSpeed, 0, targetSpeed);

			if ((this.posX + this.boxLeft) >= view.getSectionRight() )
			{
				// The count of type-100 sprites probably includes this one, so the shake stops
				// when at most one other remains.
				int count = view.countByType(100);

				if (count <= 2)
				{
					view.stopShake();
				}

				clearFlags(2);
				markRemoved();
			}
			else
			{
				tryHitPlayer(view, 59);
			}
			savePrev();
			return;

		case 500:
			// Checked every frame while waiting; only the first frame the player is inside the
			// radius triggers the action.
			if (this.isWithinRadius(view.getPlayer(), this.triggerRadius))
			{
				setFacing(view.getPlayer().getPosX() >= this.posX);

				boolean shoot;

				switch(this.type)
				{
				// Types 97 to 99 are the only ones here that do not shoot.
				case 107: case 108: case 109: case 103: case 104: case 105: case 106:
					shoot = true;
					break;
				default:
					shoot = false;
				}

				if (shoot)
				{
					view.createObject(getPosX(), getPosY(), getPosZ(),  getVariant(), 5, true);
				}

				playAnim(lookupAnim((short)6));

				// Path following applies only to sprites that face away from the left; left-facing
				// ones always use state 501.
				if (this.isFacingLeft())
				{
					setState(501);
				}
				else if (pathId != -1)
				{
					startPath(pathId);
				}
				else
				{
					setState(501);
				}
			}

			return;
		}
	}
}
