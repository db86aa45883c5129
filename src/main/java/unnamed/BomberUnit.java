package unnamed;

public final class BomberUnit extends Sprite
{
	private int targetSpeed;
	private int accel;
	private int pendingState;
	private int fireTimer;

	public final void applyTick(int skillId, int frame)
	{
		super.applyTick(skillId, frame);

		switch(skillId)
		{
		case 97: case 98: case 99: case 103: case 104: case 105: case 106: case 107: case 108: case 109:
			targetSpeed = 150 << 16;
			accel = 50 << 16;
			setAnimation(this.pickSound((short)5));
			setState(500);
			break;

		case 100:
			targetSpeed = Sprite.randomRange(150 << 16, 250 << 16);
			this.fireTimer = 240;

			enterState(502);
			break;

		}

		pendingState = -1;
	}

	public final boolean canRetreat()
	{
		return true;
	}

	public final void setPendingState(int state)
	{
		pendingState = state;
	}

	public final void updateIdle(int ticks)
	{
		switch(getTypeId())
		{
		case 101:
			enterState(503);
			setVelocity(60 << 16);
			break;

		case 102:
			enterState(504);
			break;

		}

		setCycle(8, 2);
	}

	private void enterState(int frameId)
	{
		int animId;

		animId = pickSound((short)7);

		setAnimation(animId);
		setVariant(animId);

		if (getTypeId() == 100)
		{
			setFacing(false);
		}
		else
		{
			setFacing(true);
		}

		setState(frameId);
		setPhase(288);
	}

	private void tryLockTarget(GameView view, int frameId)
	{
		Combatant target;
		target = view.getCursor();

		if (target.getSide() != 2) return;

		boolean overlaps;
		int[] ownBox;
		int[] targetBox;

		ownBox = Sprite.boxA;
		targetBox = Sprite.boxB;

		this.fillBox(ownBox);
		target.fillBox(targetBox);

		overlaps = SlotGrid.intersects(ownBox, targetBox);

		if (overlaps  && target.canTakeDamage(frameId))
		{
			target.isTarget(this, frameId);

			Sprite obj;

			int explX = target.getX();
			int explY = 4587520;
			int explZ = Math.max(getY(), target.getY()) + 1;

			obj = GameView.getInstance().spawnObject(explX, explY, explZ, getDepth(), 94, true);
			obj.setAux(93, false);
		}

	}

	private int pickSound(short slot)
	{
		GameDataStore store;
		store = GameScreen.getInstance().getSpriteTable();

		return store.lookupMapping((short)this.getTypeId(), slot, (short)391);
	}

	public final void updateState(GameView view, int ticks)
	{
		super.updateState(view, ticks);
		this.fireTimer -= ticks;

		switch(getPhase())
		{

		case 13:
			this.stepToward(view, ticks, targetSpeed);
			return;

		case 15:
			setPhase(2);
			finish();
			return;
		case 503:
			moveBy(ticks, -(150 << 16), 0, 150 << 16);
			if ((this.getX() + this.getHeight5() + this.getWidth5()) < view.getLevelLeft())
			{
				setPhase(2);
				finish();
			}
			else
			{
				tryLockTarget(view, 28);
			}
			return;

		case 504:
			moveBy(ticks, -(180 << 16), 0, 180 << 16);
			if ((this.getX() + this.getHeight5() + this.getWidth5()) < view.getLevelLeft())
			{
				setPhase(2);
				finish();
			}
			else
			{
				Sprite player;

				player = Sprite.getPlayer();
				int dist = this.getX() - player.getX();
				int dropY = this.getY() - player.getY();
				// swoop down when the player is just ahead on the same line
				if (Math.abs(dropY) < 20 << 16 && dist > 30 << 16 && dist < 100 << 16 && this.getMoveMode()==3)
				{
					moveVelocity(-(180 << 16), 180 << 16, 0);
					setAnimation(174);
					setState(505);
				}
			}


			tryLockTarget(view, 29);
			return;

		case 505:
			applyForce(0, -(600 << 16), 0);

			if (this.getVelocityY() < 0)
			{
				setVelocity(0);
				setAnimation(175);
				setMoveMode(2);
				setState(504);
			}

			tryLockTarget(view, 29);
			return;

		case 501:
			if (this.isGrounded())
			{
				moveBy(ticks, -targetSpeed, 0, targetSpeed);
				if (this.posY <= view.getCameraXFixed() - (30 << 16))
				{
					setPhase(2);
					finish();
					return;
				}
			}
			else
			{
				moveBy(ticks, targetSpeed, 0, targetSpeed);

				int camera = Math.max(view.getCameraXRight(), view.getLevelTop()) ;

				if (this.posY >= camera + (30 << 16))
				{
					setPhase(2);
					finish();
					return;
				}
			}
			break;

		case 502:
			if (this.fireTimer < 0)
			{
				this.fireTimer = 320;

				view.addObject(this);
			}

			moveBy(ticks, targetSpeed, 0, targetSpeed);

			if ((this.posY + this.width) >= view.getLevelTop() )
			{
				int count = view.countType(100);

				if (count <= 2)
				{
					view.resetCamera();
				}

				setPhase(2);
				finish();
			}
			else
			{
				tryLockTarget(view, 59);
			}
			refreshBox();
			return;

		case 500:
			if (this.isNearTarget(view.getCursor(), this.accel))
			{
				setFacing(view.getCursor().getX() >= this.posY);

				boolean shoot;

				switch(this.frameId)
				{
				case 107: case 108: case 109: case 103: case 104: case 105: case 106:
					shoot = true;
					break;
				default:
					shoot = false;
				}

				if (shoot)
				{
					view.spawnObject(getX(), getVelocityY(), getY(),  getDepth(), 5, true);
				}

				setAnimation(pickSound((short)6));

				if (this.isGrounded())
				{
					setState(501);
				}
				else if (pendingState != -1)
				{
					resumeState(pendingState);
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
