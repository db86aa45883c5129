package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyShip2 extends MovingSprite
{
	public final int getStateId()
	{
		return 500;
	}

	private int[] xHistory;
	private int[] yHistory;
	private int grid;
	
	private boolean enraged;

	private int waitTicks;
	private int attackCount;
	private int hitCount;
	private int sideA;
	private int sideB;
	private int sideAState;
	private int targetX8;
	private int targetY8;
	
	private int lockX;
		
	private static boolean inRange(TileMap map, int[] rect, int pathType)
	{
		return map.overlapsEntity(rect[0], rect[2], rect[1], rect[3] - rect[2], pathType);
	}
	
	private int sideOf(TileMap map, int[] rect)
	{
		if (inRange(map, rect, 1))
		{
			return 1;
		}
		if (inRange(map, rect, 2))
		{
			return 2;
		}
		return 0;
	}


	public EnemyShip2(int x, int y)
	{
		super(x, y);

		this.xHistory = new int[8];
		this.yHistory = new int[8];
		this.enraged = false;

		setMode(500);
		setCycle(8, 6);
		setVariant(218);
		setVelocityMagnitude(0);
		setFacing(true);
		setFlags(870);
		setPalette(x);

		this.attackCount = 0;
		this.hitCount = 0;

		// eight evenly spaced directions around a full turn
		int step = FixedMath.div(411775, 524288);

		int phase = 0;

		for(int i = 0; i < 8; i++)
		{
			this.xHistory[i] = FixedMath.mul(FixedMath.sin(phase), 250<<16);
			this.yHistory[i] = FixedMath.mul(FixedMath.cosFromAngle(phase), 250<<16);

			phase += step;
		}

		this.chooseAttack(GameView.getInstance());
	}

	public final int getBaseFrame()
	{
		return 178;
	}

	public final int getKind()
	{
		return 6000;
	}

	public final void updateState(GameView view, int ticks)
	{
		Combatant cursor;
		Sprite drop;

		super.updateState(view, ticks);

		cursor = view.getCursor();
		drop = cursor;

		TileMap levelMap;
		levelMap = view.getTileMap();
		int[] recA = Sprite.boxA;
		int[] recB = Sprite.boxB;

		drop.fillBounds(recB);
		this.fillBounds(recA);
		this.sideA = this.sideOf(levelMap, recA);
		this.sideB = this.sideOf(levelMap, recB);

		this.waitTicks -= ticks;

		switch(this.getPhase())
		{
		case 0:
			if(this.waitTicks <= 0)
			{
				this.chooseAttack(view);
				return;
			}

			this.trackTarget(cursor);
			return;

		case 4:
			if(isAnimating() == false && tryApproach(view, cursor) == false)
			{
				if(this.hitCount == 3)
				{
					this.setAttackMode(true);
					return;
				}

				this.chooseAttack(view);
				return;
			}

			break;

		case 5:
			this.accelerate(view, 0, -(900 << 16), 0);

			if(this.getVelocityY() < -(30 << 16))
			{
				this.setVelocity(0);
				this.moveVelocity(this.applyScale(-(80 << 16)) >> 2, 0, 0);
				this.setFrame(217);
				this.setState(6);
			}

			return;

		case 6:
			if(isAnimating() == false)
			{
				if(this.getHealth() <= 0)
				{
					setFrame(210);
					setState(8);
					return;
				}

				if(this.isWithin(cursor, 100 << 16, 50 << 16))
				{
					this.setFrame(222);
					this.setState(505);
					return;
				}

				this.setFrame(216);
				this.setState(7);
				return;
			}

			break;

		case 7:
			if(isAnimating() == false && tryApproach(view, cursor) == false)
			{
				this.setVelocityMagnitude(0);
				return;
			}

			break;

		case 8:
			if(isAnimating() == false)
			{
				view.finishBattle();
				view.advanceStage();
				this.setState(9);
				return;
			}

			break;

		case 500:
			if(isAnimating() == false)
			{
				this.trackTarget(cursor);

				if(this.enraged)
				{
					this.setFrame(212);
					this.setNextState(502);
				}
				else
				{
					this.setFrame(219);
					this.setNextState(502);
				}

				this.attackCount++;
				this.hitCount = 0;
				return;
			}

			this.updateProjectileLoop(view, 42, -1, 2);
			return;

		case 501:
			if(isAnimating() == false)
			{
				if(hasFlags(16384))
				{
					setVelocityMagnitude(1500);
				}
				else
				{
					setVelocityMagnitude(300);
				}
			}
			else
			{
				this.updateProjectileLoop(view, 42, -1, 2);
			}
			return;

		case 502:
			if(isAnimating() == false)
			{
				this.setFrame(220);
				this.setState(503);
				return;
			}

			this.updateProjectileLoop(view, this.enraged ? 41 : 40, -1, 2);
			return;

		case 503:
			if(isAnimating() == false)
			{
				if(this.attackCount < 3)
				{
					if(hasFlags(16384))
					{
						setVelocityMagnitude(1500);
					}
					else
					{
						this.chooseAttack(view);
					}
				}
				else
				{
					if (this.enraged)
					{
						this.grid = 0;
						setFrame(223);
						setRotation(108789);
						setNextState(506);
					}
					else
					{
						this.attackCount = 0;
						this.setVelocityMagnitude(3000);
					}
				}
			}

			return;

		case 504:
			if(isAnimating() == false)
			{
				this.enraged = true;
				this.setVelocityMagnitude(0);
				return;
			}

			break;

		case 505:
			if(isAnimating() == false)
			{
				if(tryApproach(view,cursor) == false)
				{
					this.setVelocityMagnitude(0);
				}
			}
			else
			{
				this.updateProjectileLoop(view, 40, -1, 2);
			}

			return;

		case 506:
			if(isAnimating() == false)
			{
				this.grid++;

				if(this.grid < 2)
				{
					setFrame(223);
					setRotation(108789);
					setNextState(506);
					return;
				}

				this.grid = 0;
				this.attackCount = 0;
				this.setVelocityMagnitude(3000);
				return;
			}

			if(hasFlags(16384) == false)
			{
				int[] spawnPos = Sprite.boxB;

				if(this.fillAttachPoint(spawnPos, 1))
				{
					// fire every other direction, starting from the current volley
					for(int i = this.grid; i < 8; i += 2)
					{
						Projectile shot = (Projectile) view.spawnObject(spawnPos[0], spawnPos[1], spawnPos[2], this.getDepth(), 34, true);
						shot.launch(this.xHistory[i], 0, this.yHistory[i], this);
						shot.setPhase(256);
					}

					setFlags(16384);
					return;
				}
			}

			break;

		case 508:
			if(this.sideA == this.sideAState)
			{
				if(this.sideA == this.sideB)
				{
					setState(509);
				}
				else
				{
					setState(507);
				}
			}
			else
			{
				this.trackTarget(cursor);
				this.approachPoint(view, ticks, this.targetX8, this.targetY8, 90 << 16);
			}

			return;

		case 507:
			if(this.sideA == 1)
			{
				this.setFacing(false);

				if(this.approachPoint(view, ticks, view.getLevelLeft() + (100 << 16), cursor.getAnchorY(), 90 << 16) == false)
				{
					if(cursor.getX() < (view.getLevelTop() - (60 << 16)))
					{
						this.setAttackMode(false);
					}
					else
					{
						this.setVelocityMagnitude(1200);
					}
				}
			}
			else if(this.sideA == 2)
			{
				this.setFacing(true);

				if(this.approachPoint(view, ticks, view.getLevelTop() - (100 << 16), cursor.getAnchorY(), 90 << 16) == false)
				{
					if(cursor.getBottomY() > (view.getLevelLeft() + (60 << 16)))
					{
						this.setAttackMode(false);
					}
					else
					{
						this.setVelocityMagnitude(1200);
					}
				}
			}
			else
			{
				this.chooseAttack(view);
			}

			return;

		case 509:
			if(this.isWithin(cursor, 40 << 16, 10 << 16))
			{
				this.setAttackMode(true);
			}
			else
			{
				this.moveDirectional(view, ticks, this.getZoneFlags(cursor, 40 << 16, 10 << 16), 90 << 16);
			}

			return;

		case 551:
			if(cursor.isWaiting())
			{
				this.waitTicks = 500;
				this.setState(552);
			}

			return;

		case 552:
			if(this.waitTicks < 0)
			{
				this.setFrame(214);
				this.setState(553);
			}

			return;

		case 550:
			if(this.approachPoint(view, ticks, this.lockX, this.rangeUnit, 90 << 16) == false)
			{
				this.setAnimation(218);
				this.setState(551);
			}

			return;

		case 553:
			if(isAnimating() == false)
			{
				view.showMessage(88);
				this.setAnimation(211);
				this.setState(554);
				cursor.setPose(165);
			}

			return;

		case 554:
			if(this.waitTicks < 0)
			{
				this.enraged = true;
				view.pauseAll();
				cursor.unlockAndIdle();
				view.detach(null, 13107200);
				setVelocityMagnitude(0);
			}

			return;

		case 510:
			if(this.waitTicks <= 0)
			{
				if(this.isWithin(cursor, 100 << 16, 20 << 16))
				{
					this.setAttackMode(false);
				}
				else
				{
					this.chooseAttack(view);
				}
			}
			else
			{
				this.trackTarget(cursor);

				int  i = cursor.getX();
				i += (i < this.posY) ? (100 << 16) : ( -(100 << 16));

				if(this.approachPoint(view, ticks, i, cursor.getY(), 90 << 16)==false)
				{
					if(this.retreatFrom(view))
					{
						this.setAttackMode(false);
					}
				}
			}

			return;

		case 511:
			if(this.sideA == 0 && this.waitTicks <= 0)
			{
				this.chooseAttack(view);
			}
			else
			{
				this.trackTarget(cursor);
				this.approachPoint(view, ticks, this.targetX8, this.targetY8, 90 << 16);
			}

			return;

		case 512:
			if(this.waitTicks <= 0)
			{
				this.chooseAttack(view);
			}
			else
			{
				this.trackTarget(cursor);

				if(this.approachPointOffset(view, ticks, cursor.getX() + this.targetX8, cursor.getY() + this.targetY8, cursor.getX(), cursor.getY(), 40 << 16, 90 << 16) == false)
				{
					this.chooseAttack(view);
				}
			}

			return;
		}
	}
	
	public final boolean canTakeDamage(int skill)
	{
		int stateId;
		
		stateId = this.getPhase();
		
		if (super.canTakeDamage(skill) == true)
		{
			if (stateId != 504 && stateId != 500 && stateId != 505 && stateId < 550)
			{
				return (true);
			}
		}
		
		return (false);
	}

	public final boolean isTarget(Sprite unit, int skillId)
	{
		super.isTarget(unit, skillId);

		if(this.matchesAction(SpriteFlags.getCounterA(skillId)))
		{
			GameView.getInstance().resetScene();
			setCycle(0, 0);
			setFacing(unit.isGrounded() == false);
			this.computeTarget();

			GameScreen.collectItem(this);
		}
		else if(SpriteFlags.isLadder(skillId))
		{
			if (skillId == 10)
			{
				this.trackTarget(unit);
			}
			else
			{
				this.setFacing(unit.isGrounded() == false);
			}
			this.computeTarget();

			GameScreen.addScore(30);
		}
		else
		{
			this.trackTarget(unit);

			this.hitCount++;

			if(this.getPhase() == 506)
			{
				this.attackCount = 0;
			}

			this.setFrame(209);
			this.setState(4);

			GameScreen.addScore(10);
		}

		return true;
	}

	public final void paint(Graphics g, int dx, int dy)
	{
		super.paint(g, dx, dy);
	}


	public final void onAttached(Sprite unit)
	{
		return;
	}

	private void computeTarget()
	{
		int localX = applyScale(-(80 << 16));
		int localY = 300 << 16;

		moveVelocity(localX, localY, 0);

		this.setFrame(208);
		this.setNextState(5);

		return;
	}

	private void chooseAttack(GameView view)
	{
		if((this.sideA == 1 && this.sideB == 2) || (this.sideA == 2 && this.sideB == 1))
		{
			this.setState(507);
		}
		else if(this.sideA == this.sideB)
		{
			if(this.sideA == 0 && this.getPhase() != 510)
			{
				this.setState(510);
				this.waitTicks = 800;
			}
			else
			{
				if(Sprite.rollChance(60))
				{
					this.setState(509);
				}
				else
				{
					this.setState(511);
					this.waitTicks = 1000;
					this.targetX8 = Sprite.randomRange(view.getLevelLeft(), view.getLevelTop());
					this.targetY8 = this.rangeUnit << 2;
				}
			}
		}
		else
		{
			if(this.sideA == 0)
			{
				this.setState(508);
				this.sideAState = this.posY < (180 << 16) ? 1 : 2;
				this.targetY8 = 0;

				if(this.sideAState == 1)
				{
					this.targetX8 = view.getLevelLeft()  + Sprite.randomRange(0, 100 << 16);
				}
				else
				{
					this.targetX8 = view.getLevelTop() -  Sprite.randomRange(0, 100 << 16);
				}
			}
			else
			{
				this.setState(511);
				this.waitTicks = 1000;
				this.targetX8 = Sprite.randomRange(view.getLevelLeft(), view.getLevelTop());
				this.targetY8 = this.rangeUnit << 2;
			}
		}

		if(this.enraged)
		{
			this.setAnimation(215);
		}
		else
		{
			this.setAnimation(225);
		}
	}

	private boolean tryApproach(GameView view, Combatant cursor)
	{
		if(this.getCooldown() < 50 && this.enraged == false)
		{
			view.setInputEnabled(false);
			cursor.cancelAction();
			view.detach(this, 13107200);
			this.trackTarget(cursor);

			if(this.posY < (view.getLevelLeft() + (50 << 16)))
			{
				this.lockX = view.getLevelLeft() + (50 << 16);
			}
			else if(this.posY > (view.getLevelTop() - (50 << 16)))
			{
				this.lockX = view.getLevelTop() - (50 << 16);
			}
			else
			{
				this.lockX = this.posY;
			}
			cursor.alignTo(this.lockX);
			this.setAnimation(225);
			this.setState(550);

			return true;
		}
		else
		{
			return false;
		}
	}

	private void setVelocityMagnitude(int waitTicks1)
	{
		if(this.enraged)
		{
			this.setAnimation(211);
		}
		else
		{
			this.setAnimation(218);
		}

		this.setState(0);
		this.waitTicks = waitTicks1;
	}

	private void setAttackMode(boolean Aanim)
	{
		if(this.enraged)
		{
			this.setFrame(213);
		}
		else
		{
			this.setFrame(221);
		}

		if(Aanim)
		{
			this.setNextState(501);
		}
		else
		{
			this.setNextState(500);
		}
	}

	public final void onSignal(int skillId)
	{
		this.handleSignal(skillId);
	}

	public final void onSignalAlt(int param)
	{
		this.handleSignal(param);
	}

	private void handleSignal(int param)
	{
		int phase = this.getPhase();
		if(phase == 550)
		{
			this.setAnimation(218);
			this.setState(551);

			return;
		}

		if(phase == 508)
		{
			if((param == 0 && this.sideA == 2) || (param == 1 && this.sideA == 1))
			{
				this.chooseAttack(GameView.getInstance());

				return;
			}

			if(param != 2)
			{
				return;
			}
		}
		else
		{
			if(phase != 510)
			{
				return;
			}

			if(param == 3)
			{
				this.setAttackMode(false);

				return;
			}
		}

		this.aimAtPlayer();
	}

	private void aimAtPlayer()
	{
		Sprite player = Sprite.getPlayer();

		int i = 40 << 16;
		this.targetX8 = (player.getX() < this.getX()) ? -i : i;
		i = 10 << 16;
		this.targetY8 = Sprite.rollChance(50) ? i : -i;
		this.waitTicks = 1200;
		this.setState(512);
	}
}
