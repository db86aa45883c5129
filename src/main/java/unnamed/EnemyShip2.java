/*
 * Runs a 500-hp boss as a state machine advanced by updateState. Each frame, updateState first
 * works out which map area (1, 2 or none) the boss and the player stand in, then counts down
 * waitTicks. chooseNextMove uses those areas to pick a movement state, and movement states lead
 * into the attack states. takeHit and the push and edge callbacks break into these states with a
 * flinch, a knockback or a detour. Dropping below half hp starts a one-time cutscene in states 550
 * to 554 that sets enraged. Enraged changes animations and the combo hit type, and adds a radial
 * shot volley after every third attack.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyShip2 extends MovingSprite
{
	public final int getMaxHp()
	{
		return 500;
	}

	/**
	 * Eight precomputed shot velocities, each 250 units per second in length, indexed by
	 * direction.
	 */
	private int[] shotVelocityX;
	private int[] shotVelocityZ;
	/**
	 * Which half of the eight directions the current volley fires: 0 fires indices 0, 2, 4, 6 and
	 * 1 fires 1, 3, 5, 7.
	 */
	private int volley;
	
	private boolean enraged;

	/**
	 * Tick countdown shared by several states: idle, wandering, detours and the cutscene.
	 */
	private int waitTicks;
	/**
	 * Attacks started from state 500; when it reaches 3, state 503 either fires volleys (if
	 * enraged) or takes a long 3000-tick rest.
	 */
	private int attackCount;
	/**
	 * Flinches since the last charge attack; the third flinch in a row answers with a single
	 * attack.
	 */
	private int hitCount;
	/**
	 * Map area this boss stands in (1, 2 or 0 for neither), recomputed at the start of every
	 * update.
	 */
	private int ownSide;
	private int playerSide;
	/**
	 * Side chosen by state 508 as its destination.
	 */
	private int targetSide;
	private int destX;
	private int destZ;
	
	/**
	 * X clamped to 50 units inside the section edges, where the boss and player line up for the
	 * cutscene.
	 */
	private int lockX;
		
	private static boolean overlapsArea(TileMap map, int[] rect, int area)
	{
		// Passes the rect's left, top and right values, plus its height as rect[3] - rect[2], to
		// the map's overlap test.
		return map.overlapsEntity(rect[0], rect[2], rect[1], rect[3] - rect[2], area);
	}
	
	/**
	 * Area 1 is checked first, so a rect overlapping both areas counts as side 1.
	 */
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


	/**
	 * Angle step is fullCircle (411775) divided by 8.0 (524288 in Q16.16), about 51471, so index i
	 * points at i eighths of a turn.
	 */
	public EnemyShip2(int typeIndex, int variant)
	{
		super(typeIndex, variant);

		this.shotVelocityX = new int[8];
		this.shotVelocityZ = new int[8];
		this.enraged = false;

		setHp(500);
		setCollision(8, 6);
		loadBox(218);
		idleFor(0);
		setFacing(true);
		addFlags(870);
		initShadow(typeIndex);

		this.attackCount = 0;
		this.hitCount = 0;

		// eight evenly spaced directions around a full turn
		int step = FixedMath.div(411775, 524288);

		int angle = 0;

		for(int i = 0; i < 8; i++)
		{
			this.shotVelocityX[i] = FixedMath.mul(FixedMath.cos(angle), 250<<16);
			this.shotVelocityZ[i] = FixedMath.mul(FixedMath.sin(angle), 250<<16);

			angle += step;
		}

		// Called before ownSide and playerSide are first computed, so both are still 0 and the
		// first move follows the same-area branch.
		this.chooseNextMove(GameView.getInstance());
	}

	public final int getHudIcon()
	{
		return 178;
	}

	public final int getScoreValue()
	{
		return 6000;
	}

	public final void updateState(GameView view, int ticks)
	{
		BattleUnit player;

		super.updateState(view, ticks);

		player = view.getPlayer();

		TileMap levelMap;
		levelMap = view.getMap();
		int[] ownBounds = Sprite.scratchA;
		int[] playerBounds = Sprite.scratchB;

		player.getBounds(playerBounds);
		this.getBounds(ownBounds);
		// Both use the shared scratch arrays filled just above, so these calls must stay before
		// any other use of them this frame.
		this.ownSide = this.sideOf(levelMap, ownBounds);
		this.playerSide = this.sideOf(levelMap, playerBounds);

		this.waitTicks -= ticks;

		switch(this.getState())
		{
		case 0:
			if(this.waitTicks <= 0)
			{
				this.chooseNextMove(view);
				return;
			}

			this.faceTarget(player);
			return;

		// Flinch recovery: once the animation ends, the enrage cutscene takes priority over the
		// third-hit counterattack.
		case 4:
			if(isAnimPlaying() == false && tryStartEnrageScene(view, player) == false)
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

		// Airborne knockback: the Y velocity is pulled down at 900 units per second squared until
		// Y passes -30 units, then the boss lands at Y 0 with a slide a quarter of the knockback
		// speed.
		case 5:
			this.integrateVelocity(view, 0, -(900 << 16), 0);

			if(this.getPosY() < -(30 << 16))
			{
				this.setPosY(0);
				this.setVelocityPerSecond(this.mirrorX(-(80 << 16)) >> 2, 0, 0);
				this.playAnimOnce(217);
				this.setState(6);
			}

			return;

		// After landing, a dead boss plays the death animation; a live one counterattacks if the
		// player is within 100 by 50 units, otherwise it gets up.
		case 6:
			if(isAnimPlaying() == false)
			{
				if(this.getHp() <= 0)
				{
					playAnimOnce(210);
					setState(8);
					return;
				}

				if(this.isNear(player, 100 << 16, 50 << 16))
				{
					this.playAnimOnce(222);
					this.setState(505);
					return;
				}

				this.playAnimOnce(216);
				this.setState(7);
				return;
			}

			break;

		case 7:
			if(isAnimPlaying() == false && tryStartEnrageScene(view, player) == false)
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

		// Charge attack: it hits with type 42 while the animation runs, then chains into the combo
		// in state 502 and counts one attack.
		case 500:
			if(isAnimPlaying() == false)
			{
				this.faceTarget(player);

				if(this.enraged)
				{
					this.playAnimOnce(212);
					this.resetTo(502);
				}
				else
				{
					this.playAnimOnce(219);
					this.resetTo(502);
				}

				this.attackCount++;
				this.hitCount = 0;
				return;
			}

			this.hitTargets(view, 42, -1, 2);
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
				this.hitTargets(view, 42, -1, 2);
			}
			return;

		case 502:
			if(isAnimPlaying() == false)
			{
				this.playAnimOnce(220);
				this.setState(503);
				return;
			}

			this.hitTargets(view, this.enraged ? 41 : 40, -1, 2);
			return;

		// After the combo, the boss keeps moving until three attacks are done; then, if enraged,
		// it fires two volleys.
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
						playAnimOnce(223);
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
				if(tryStartEnrageScene(view,player) == false)
				{
					this.idleFor(0);
				}
			}
			else
			{
				this.hitTargets(view, 40, -1, 2);
			}

			return;

		case 506:
			if(isAnimPlaying() == false)
			{
				this.volley++;

				if(this.volley < 2)
				{
					playAnimOnce(223);
					setAnimSpeed(108789);
					resetTo(506);
					return;
				}

				this.volley = 0;
				this.attackCount = 0;
				this.idleFor(3000);
				return;
			}

			// Flag 16384 is set right after spawning, so the spawn runs at most once while the
			// flag stays set.
			if(hasFlag(16384) == false)
			{
				int[] spawnPos = Sprite.scratchB;

				if(this.getAnimPoint(spawnPos, 1))
				{
					// fire every other direction, starting from the current volley
					for(int i = this.volley; i < 8; i += 2)
					{
						Combatant shot = (Combatant) view.createObject(spawnPos[0], spawnPos[1], spawnPos[2], this.getVariant(), 34, true);
						shot.launchAttack(this.shotVelocityX[i], 0, this.shotVelocityZ[i], this);
						shot.clearFlags(256);
					}

					addFlags(16384);
					return;
				}
			}

			break;

		// Travels to the chosen side; once there, it chases if the player is on that side too,
		// otherwise it uses state 507.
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
				this.faceTarget(player);
				this.tryStepWorld(view, ticks, this.destX, this.destZ, 90 << 16);
			}

			return;

		// Takes a spot 100 units inside its own side's edge at the player's depth. When the step
		// returns false, it attacks only if the player is more than 60 units away from the far
		// edge, otherwise it waits 1200 ticks.
		case 507:
			if(this.ownSide == 1)
			{
				this.setFacing(false);

				if(this.tryStepWorld(view, ticks, view.getSectionLeft() + (100 << 16), player.getPosZ(), 90 << 16) == false)
				{
					if(player.getPosX() < (view.getSectionRight() - (60 << 16)))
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

				if(this.tryStepWorld(view, ticks, view.getSectionRight() - (100 << 16), player.getPosZ(), 90 << 16) == false)
				{
					if(player.getPosX() > (view.getSectionLeft() + (60 << 16)))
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
			if(this.isNear(player, 40 << 16, 10 << 16))
			{
				this.startAttack(true);
			}
			else
			{
				this.moveDirectional(view, ticks, this.getZoneFlags(player, 40 << 16, 10 << 16), 90 << 16);
			}

			return;

		// Cutscene: wait for the player to settle, wait 500 more ticks, play the enrage animation,
		// then show the prompt.
		case 551:
			if(player.isWaiting())
			{
				this.waitTicks = 500;
				this.setState(552);
			}

			return;

		case 552:
			if(this.waitTicks < 0)
			{
				this.playAnimOnce(214);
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
				player.setPose(165);
			}

			return;

		case 554:
			if(this.waitTicks < 0)
			{
				this.enraged = true;
				view.endCutscene();
				player.unlockAndIdle();
				view.setFocus(null, 13107200);
				idleFor(0);
			}

			return;

		// Approach: heads for a point 100 units from the player on the boss's own side. It attacks
		// on arrival if on screen, and when time runs out it attacks only if within 100 by 20
		// units.
		case 510:
			if(this.waitTicks <= 0)
			{
				if(this.isNear(player, 100 << 16, 20 << 16))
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
				this.faceTarget(player);

				int  standoffX = player.getPosX();
				standoffX += (standoffX < this.posX) ? (100 << 16) : ( -(100 << 16));

				if(this.tryStepWorld(view, ticks, standoffX, player.getPosZ(), 90 << 16)==false)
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
				this.faceTarget(player);
				this.tryStepWorld(view, ticks, this.destX, this.destZ, 90 << 16);
			}

			return;

		case 512:
			if(this.waitTicks <= 0)
			{
				this.chooseNextMove(view);
			}
			else
			{
				this.faceTarget(player);

				// Circles toward the offset set by goAroundPlayer, passing around the player's
				// position at 40 units; if the move fails, the boss picks a new plan.
				if(this.tryStepAround(view, ticks, player.getPosX() + this.destX, player.getPosZ() + this.destZ, player.getPosX(), player.getPosZ(), 40 << 16, 90 << 16) == false)
				{
					this.chooseNextMove(view);
				}
			}

			return;
		}
	}
	
	/**
	 * Immune during the charge, the enrage transition, the counterattack, and every state from 550
	 * up, which covers the cutscene.
	 */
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

	/**
	 * Returns true in every case. A lethal hit knocks the boss back with the rest of the scene
	 * frozen in slow motion. A knockback skill pushes it back for 30 points, and any other hit
	 * causes a flinch worth 10 points.
	 */
	public final boolean takeHit(Sprite unit, int skillId)
	{
		super.takeHit(unit, skillId);

		if(this.takeDamage(SpriteFlags.getDamage(skillId)))
		{
			GameView.getInstance().freezeOthersInSlowMotion();
			setCollision(0, 0);
			setFacing(unit.isFacingLeft() == false);
			this.knockBack();

			GameScreen.addDefeatScore(this);
		}
		else if(SpriteFlags.isKnockback(skillId))
		{
			if (skillId == 10)
			{
				this.faceTarget(unit);
			}
			else
			{
				this.setFacing(unit.isFacingLeft() == false);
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

			this.playAnimOnce(209);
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
		int vx = mirrorX(-(80 << 16));
		int vy = 300 << 16;

		setVelocityPerSecond(vx, vy, 0);

		this.playAnimOnce(208);
		this.resetTo(5);

		return;
	}

	/**
	 * Example: boss in area 1 and player in area 2 leads to state 507. Both in no area leads to
	 * state 510 for 800 ticks, or, if already in 510, a 60/40 choice between chasing and
	 * wandering. Boss in no area and player in an area leads to state 508, heading for side 1 when
	 * posX is below 180 units.
	 */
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
					this.destZ = this.posZ << 2;
				}
			}
		}
		else
		{
			if(this.ownSide == 0)
			{
				this.setState(508);
				this.targetSide = this.posX < (180 << 16) ? 1 : 2;
				this.destZ = 0;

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
				this.destZ = this.posZ << 2;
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

	/**
	 * Triggers once, below 50% hp while not yet enraged. Example: posX 20 units past the section's
	 * left edge gives lockX at 50 units past it.
	 */
	private boolean tryStartEnrageScene(GameView view, BattleUnit player)
	{
		if(this.getHpPercent() < 50 && this.enraged == false)
		{
			view.startCutscene(false);
			player.cancelAction();
			view.setFocus(this, 13107200);
			this.faceTarget(player);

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
			player.alignTo(this.lockX);
			this.playAnim(225);
			this.setState(550);

			return true;
		}
		else
		{
			return false;
		}
	}

	private void idleFor(int ticks)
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
		this.waitTicks = ticks;
	}

	/**
	 * single selects the one-hit attack (501); otherwise it starts the charge (500) that leads
	 * into the combo.
	 */
	private void startAttack(boolean single)
	{
		if(this.enraged)
		{
			this.playAnimOnce(213);
		}
		else
		{
			this.playAnimOnce(221);
		}

		if(single)
		{
			this.resetTo(501);
		}
		else
		{
			this.resetTo(500);
		}
	}

	public final void onPush(int side)
	{
		this.reactTo(side);
	}

	public final void onSectionEdge(int side)
	{
		this.reactTo(side);
	}

	/**
	 * Handles push and edge events: it ends the cutscene walk early, re-plans or detours during
	 * state 508, and in state 510 it attacks on side 3 and detours on any other side.
	 */
	private void reactTo(int side)
	{
		int state = this.getState();
		if(state == 550)
		{
			this.playAnim(218);
			this.setState(551);

			return;
		}

		if(state == 508)
		{
			if((side == 0 && this.ownSide == 2) || (side == 1 && this.ownSide == 1))
			{
				this.chooseNextMove(GameView.getInstance());

				return;
			}

			if(side != 2)
			{
				return;
			}
		}
		else
		{
			if(state != 510)
			{
				return;
			}

			if(side == 3)
			{
				this.startAttack(false);

				return;
			}
		}

		this.goAroundPlayer();
	}

	private void goAroundPlayer()
	{
		Sprite player = Sprite.getPlayerUnit();

		int offset = 40 << 16;
		// The X offset puts the destination on the far side of the player, so the boss moves past
		// them; the Z offset is a random 10 units either way.
		this.destX = (player.getPosX() < this.getPosX()) ? -offset : offset;
		offset = 10 << 16;
		this.destZ = Sprite.rollChance(50) ? offset : -offset;
		this.waitTicks = 1200;
		this.setState(512);
	}
}
