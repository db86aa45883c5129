package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyShip2 extends MovingSprite
{
	public final int getMaxHp()
	{
		return 500;
	}

	private int[] shotVelocityX;
	private int[] shotVelocityY;
	private int volley;
	
	private boolean enraged;

	private int waitTicks;
	private int attackCount;
	private int hitCount;
	private int ownSide;
	private int playerSide;
	private int targetSide;
	private int destX;
	private int destY;
	
	private int lockX;
		
	private static boolean overlapsArea(TileMap map, int[] rect, int pathType)
	{
		return map.overlapsEntity(rect[0], rect[2], rect[1], rect[3] - rect[2], pathType);
	}
	
	private int sideOf(TileMap map, int[] rect)
	{
		if (overlapsArea(map, rect, 1))
		{
			return 1;
		}
		if (overlapsArea(map, rect, 2))
		{
			return 2;
		}
		return 0;
	}


	public EnemyShip2(int x, int y)
	{
		super(x, y);

		this.shotVelocityX = new int[8];
		this.shotVelocityY = new int[8];
		this.enraged = false;

		setHp(500);
		setCollision(8, 6);
		loadBox(218);
		idleFor(0);
		setFacing(true);
		addFlags(870);
		initTilt(x);

		this.attackCount = 0;
		this.hitCount = 0;

		// eight evenly spaced directions around a full turn
		int step = FixedMath.div(411775, 524288);

		int phase = 0;

		for(int i = 0; i < 8; i++)
		{
			this.shotVelocityX[i] = FixedMath.mul(FixedMath.sin(phase), 250<<16);
			this.shotVelocityY[i] = FixedMath.mul(FixedMath.cosFromAngle(phase), 250<<16);

			phase += step;
		}

		this.chooseNextMove(GameView.getInstance());
	}

	public final int getSize()
	{
		return 178;
	}

	public final int getKind()
	{
		return 6000;
	}

	public final void updateState(GameView view, int ticks)
	{
		BattleUnit cursor;
		Sprite drop;

		super.updateState(view, ticks);

		cursor = view.getPlayer();
		drop = cursor;

		TileMap levelMap;
		levelMap = view.getMap();
		int[] recA = Sprite.scratchA;
		int[] recB = Sprite.scratchB;

		drop.getBounds(recB);
		this.getBounds(recA);
		this.ownSide = this.sideOf(levelMap, recA);
		this.playerSide = this.sideOf(levelMap, recB);

		this.waitTicks -= ticks;

		switch(this.getState())
		{
		case 0:
			if(this.waitTicks <= 0)
			{
				this.chooseNextMove(view);
				return;
			}

			this.faceTarget(cursor);
			return;

		case 4:
			if(isAnimPlaying() == false && tryStartEnrageScene(view, cursor) == false)
			{
				if(this.hitCount == 3)
				{
					this.hitCount = 0;
					this.startAttack(true);
					return;
				}

				this.chooseNextMove(view);
				return;
			}

			break;

		case 5:
			this.integrateVelocity(view, 0, -(900 << 16), 0);

			if(this.getPosY() < -(30 << 16))
			{
				this.setPosY(0);
				this.interpolatePrev(this.mirrorX(-(80 << 16)) >> 2, 0, 0);
				this.playAnimNoReverse(217);
				this.setState(6);
			}

			return;

		case 6:
			if(isAnimPlaying() == false)
			{
				if(this.getHp() <= 0)
				{
					playAnimNoReverse(210);
					setState(8);
					return;
				}

				if(this.isNear(cursor, 100 << 16, 50 << 16))
				{
					this.playAnimNoReverse(222);
					this.setState(505);
					return;
				}

				this.playAnimNoReverse(216);
				this.setState(7);
				return;
			}

			break;

		case 7:
			if(isAnimPlaying() == false && tryStartEnrageScene(view, cursor) == false)
			{
				this.idleFor(0);
				return;
			}

			break;

		case 8:
			if(isAnimPlaying() == false)
			{
				view.exitSlowMotion();
				view.advanceLevel();
				this.setState(9);
				return;
			}

			break;

		case 500:
			if(isAnimPlaying() == false)
			{
				this.faceTarget(cursor);

				if(this.enraged)
				{
					this.playAnimNoReverse(212);
					this.resetTo(502);
				}
				else
				{
					this.playAnimNoReverse(219);
					this.resetTo(502);
				}

				this.attackCount++;
				this.hitCount = 0;
				return;
			}

			this.pursue(view, 42, -1, 2);
			return;

		case 501:
			if(isAnimPlaying() == false)
			{
				if(hasFlag(16384))
				{
					idleFor(1500);
				}
				else
				{
					idleFor(300);
				}
			}
			else
			{
				this.pursue(view, 42, -1, 2);
			}
			return;

		case 502:
			if(isAnimPlaying() == false)
			{
				this.playAnimNoReverse(220);
				this.setState(503);
				return;
			}

			this.pursue(view, this.enraged ? 41 : 40, -1, 2);
			return;

		case 503:
			if(isAnimPlaying() == false)
			{
				if(this.attackCount < 3)
				{
					if(hasFlag(16384))
					{
						idleFor(1500);
					}
					else
					{
						this.chooseNextMove(view);
					}
				}
				else
				{
					if (this.enraged)
					{
						this.volley = 0;
						playAnimNoReverse(223);
						setAnimSpeed(108789);
						resetTo(506);
					}
					else
					{
						this.attackCount = 0;
						this.idleFor(3000);
					}
				}
			}

			return;

		case 504:
			if(isAnimPlaying() == false)
			{
				this.enraged = true;
				this.idleFor(0);
				return;
			}

			break;

		case 505:
			if(isAnimPlaying() == false)
			{
				if(tryStartEnrageScene(view,cursor) == false)
				{
					this.idleFor(0);
				}
			}
			else
			{
				this.pursue(view, 40, -1, 2);
			}

			return;

		case 506:
			if(isAnimPlaying() == false)
			{
				this.volley++;

				if(this.volley < 2)
				{
					playAnimNoReverse(223);
					setAnimSpeed(108789);
					resetTo(506);
					return;
				}

				this.volley = 0;
				this.attackCount = 0;
				this.idleFor(3000);
				return;
			}

			if(hasFlag(16384) == false)
			{
				int[] spawnPos = Sprite.scratchB;

				if(this.overlapsAnim(spawnPos, 1))
				{
					// fire every other direction, starting from the current volley
					for(int i = this.volley; i < 8; i += 2)
					{
						Combatant shot = (Combatant) view.createObject(spawnPos[0], spawnPos[1], spawnPos[2], this.getVariant(), 34, true);
						shot.attackTarget(this.shotVelocityX[i], 0, this.shotVelocityY[i], this);
						shot.clearFlags(256);
					}

					addFlags(16384);
					return;
				}
			}

			break;

		case 508:
			if(this.ownSide == this.targetSide)
			{
				if(this.ownSide == this.playerSide)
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
				this.faceTarget(cursor);
				this.tryStepWorld(view, ticks, this.destX, this.destY, 90 << 16);
			}

			return;

		case 507:
			if(this.ownSide == 1)
			{
				this.setFacing(false);

				if(this.tryStepWorld(view, ticks, view.getSectionLeft() + (100 << 16), cursor.getPosZ(), 90 << 16) == false)
				{
					if(cursor.getPosX() < (view.getSectionRight() - (60 << 16)))
					{
						this.startAttack(false);
					}
					else
					{
						this.idleFor(1200);
					}
				}
			}
			else if(this.ownSide == 2)
			{
				this.setFacing(true);

				if(this.tryStepWorld(view, ticks, view.getSectionRight() - (100 << 16), cursor.getPosZ(), 90 << 16) == false)
				{
					if(cursor.getPosX() > (view.getSectionLeft() + (60 << 16)))
					{
						this.startAttack(false);
					}
					else
					{
						this.idleFor(1200);
					}
				}
			}
			else
			{
				this.chooseNextMove(view);
			}

			return;

		case 509:
			if(this.isNear(cursor, 40 << 16, 10 << 16))
			{
				this.startAttack(true);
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
				this.playAnimNoReverse(214);
				this.setState(553);
			}

			return;

		case 550:
			if(this.tryStepWorld(view, ticks, this.lockX, this.posZ, 90 << 16) == false)
			{
				this.playAnim(218);
				this.setState(551);
			}

			return;

		case 553:
			if(isAnimPlaying() == false)
			{
				view.showPrompt(88);
				this.playAnim(211);
				this.setState(554);
				cursor.setPose(165);
			}

			return;

		case 554:
			if(this.waitTicks < 0)
			{
				this.enraged = true;
				view.endBattle();
				cursor.unlockAndIdle();
				view.setFocus(null, 13107200);
				idleFor(0);
			}

			return;

		case 510:
			if(this.waitTicks <= 0)
			{
				if(this.isNear(cursor, 100 << 16, 20 << 16))
				{
					this.startAttack(false);
				}
				else
				{
					this.chooseNextMove(view);
				}
			}
			else
			{
				this.faceTarget(cursor);

				int  i = cursor.getPosX();
				i += (i < this.posX) ? (100 << 16) : ( -(100 << 16));

				if(this.tryStepWorld(view, ticks, i, cursor.getPosZ(), 90 << 16)==false)
				{
					if(this.isInView(view))
					{
						this.startAttack(false);
					}
				}
			}

			return;

		case 511:
			if(this.ownSide == 0 && this.waitTicks <= 0)
			{
				this.chooseNextMove(view);
			}
			else
			{
				this.faceTarget(cursor);
				this.tryStepWorld(view, ticks, this.destX, this.destY, 90 << 16);
			}

			return;

		case 512:
			if(this.waitTicks <= 0)
			{
				this.chooseNextMove(view);
			}
			else
			{
				this.faceTarget(cursor);

				if(this.tryStepWorldRaw(view, ticks, cursor.getPosX() + this.destX, cursor.getPosZ() + this.destY, cursor.getPosX(), cursor.getPosZ(), 40 << 16, 90 << 16) == false)
				{
					this.chooseNextMove(view);
				}
			}

			return;
		}
	}
	
	public final boolean canBeHit(int skill)
	{
		int stateId;
		
		stateId = this.getState();
		
		if (super.canBeHit(skill) == true)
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

		if(this.takeDamage(SpriteFlags.getCounterA(skillId)))
		{
			GameView.getInstance().freezeAll();
			setCollision(0, 0);
			setFacing(unit.isFacingRight() == false);
			this.knockBack();

			GameScreen.collectItem(this);
		}
		else if(SpriteFlags.isLadder(skillId))
		{
			if (skillId == 10)
			{
				this.faceTarget(unit);
			}
			else
			{
				this.setFacing(unit.isFacingRight() == false);
			}
			this.knockBack();

			GameScreen.addScore(30);
		}
		else
		{
			this.faceTarget(unit);

			this.hitCount++;

			if(this.getState() == 506)
			{
				this.attackCount = 0;
			}

			this.playAnimNoReverse(209);
			this.setState(4);

			GameScreen.addScore(10);
		}

		return true;
	}

	public final void paint(Graphics g, int dx, int dy)
	{
		super.paint(g, dx, dy);
	}


	public final void onContact(Sprite unit)
	{
		return;
	}

	private void knockBack()
	{
		int localX = mirrorX(-(80 << 16));
		int localY = 300 << 16;

		interpolatePrev(localX, localY, 0);

		this.playAnimNoReverse(208);
		this.resetTo(5);

		return;
	}

	private void chooseNextMove(GameView view)
	{
		if((this.ownSide == 1 && this.playerSide == 2) || (this.ownSide == 2 && this.playerSide == 1))
		{
			this.setState(507);
		}
		else if(this.ownSide == this.playerSide)
		{
			if(this.ownSide == 0 && this.getState() != 510)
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
					this.destX = Sprite.randomRange(view.getSectionLeft(), view.getSectionRight());
					this.destY = this.posZ << 2;
				}
			}
		}
		else
		{
			if(this.ownSide == 0)
			{
				this.setState(508);
				this.targetSide = this.posX < (180 << 16) ? 1 : 2;
				this.destY = 0;

				if(this.targetSide == 1)
				{
					this.destX = view.getSectionLeft()  + Sprite.randomRange(0, 100 << 16);
				}
				else
				{
					this.destX = view.getSectionRight() -  Sprite.randomRange(0, 100 << 16);
				}
			}
			else
			{
				this.setState(511);
				this.waitTicks = 1000;
				this.destX = Sprite.randomRange(view.getSectionLeft(), view.getSectionRight());
				this.destY = this.posZ << 2;
			}
		}

		if(this.enraged)
		{
			this.playAnim(215);
		}
		else
		{
			this.playAnim(225);
		}
	}

	private boolean tryStartEnrageScene(GameView view, BattleUnit cursor)
	{
		if(this.getHpPercent() < 50 && this.enraged == false)
		{
			view.startBattle(false);
			cursor.cancelAction();
			view.setFocus(this, 13107200);
			this.faceTarget(cursor);

			if(this.posX < (view.getSectionLeft() + (50 << 16)))
			{
				this.lockX = view.getSectionLeft() + (50 << 16);
			}
			else if(this.posX > (view.getSectionRight() - (50 << 16)))
			{
				this.lockX = view.getSectionRight() - (50 << 16);
			}
			else
			{
				this.lockX = this.posX;
			}
			cursor.alignTo(this.lockX);
			this.playAnim(225);
			this.setState(550);

			return true;
		}
		else
		{
			return false;
		}
	}

	private void idleFor(int waitTicks1)
	{
		if(this.enraged)
		{
			this.playAnim(211);
		}
		else
		{
			this.playAnim(218);
		}

		this.setState(0);
		this.waitTicks = waitTicks1;
	}

	private void startAttack(boolean Aanim)
	{
		if(this.enraged)
		{
			this.playAnimNoReverse(213);
		}
		else
		{
			this.playAnimNoReverse(221);
		}

		if(Aanim)
		{
			this.resetTo(501);
		}
		else
		{
			this.resetTo(500);
		}
	}

	public final void onPush(int skillId)
	{
		this.reactTo(skillId);
	}

	public final void onMove(int param)
	{
		this.reactTo(param);
	}

	private void reactTo(int param)
	{
		int phase = this.getState();
		if(phase == 550)
		{
			this.playAnim(218);
			this.setState(551);

			return;
		}

		if(phase == 508)
		{
			if((param == 0 && this.ownSide == 2) || (param == 1 && this.ownSide == 1))
			{
				this.chooseNextMove(GameView.getInstance());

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
				this.startAttack(false);

				return;
			}
		}

		this.aimAtPlayer();
	}

	private void aimAtPlayer()
	{
		Sprite player = Sprite.getCursorUnit();

		int i = 40 << 16;
		this.destX = (player.getPosX() < this.getPosX()) ? -i : i;
		i = 10 << 16;
		this.destY = Sprite.rollChance(50) ? i : -i;
		this.waitTicks = 1200;
		this.setState(512);
	}
}
