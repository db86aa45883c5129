package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageScene extends MovingSprite{
	private Sprite menu = null;
	private int[] choices = new int[3];
	private int[] values = new int[3];
	private int[] limits = new int[3];
	private int selection;
	private int target = -1;
	private int[] position = new int[2];
	private int timer;
	private int counter = 0;
	private int attempts = 0;
	private boolean ready;
	private int pendingCode = 78;

	public StageScene(int x, int y) {
		super(x, y);
		int[] att = Sprite.scratchA;
		GameView level = GameScreen.getInstance().getLevelState();
		level.getPathPoint(att, 1, 0);
		Sprite hud = new Sprite(93, y);
		hud.addFlags(2);
		hud.setPos(att[0], 0, att[1]);
		hud.playAnimNoReverse(257);
		hud.setFacing(false);
		hud.collidesAnimFlip(choices, 0, true);
		hud.playAnimNoReverse(259);
		hud.collidesAnimFlip(values, 0, true);
		hud.playAnimNoReverse(258);
		hud.collidesAnimFlip(limits, 0, true);
		hud.playAnim(252);
		level.placeObject(hud, att[1], true);
		menu = hud;

		setCollision(0, 0);
		loadBox(273);
		addFlags(870);
		initTilt(x);
		playAnimNoReverse(265);
		setState(602);
		setFacing(true);
		setHp(250);
	}

	public final int getMaxHp() {
		return 250;
	}

	public final int getSize() {
		return 180;
	}

	public final int getKind() {
		return 2000;
	}
	//对象状态变化 
	public final void updateState(GameView world, int dt) {
		super.updateState(world, dt);
		BattleUnit cursor = world.getPlayer();
		timer -= dt;
		switch (getState()) {
		case 4:
			if (!isAnimPlaying()) {
				if (counter >= 3) {
					if (attempts < 3) {
						counter = 0;
						advanceTarget(world);
						return;
					}
					startAttack();
					return;
				}
				playAnim(275);
				setState(601);
				return;
			}
			break;
		case 5:
			integrateVelocity(world, 0, -58982400, 0);
			if (getPosY() < -1966080) {
				setPosY(0);
				interpolatePrev(mirrorX(-5242880) >> 2, 0, 0);
				playAnimNoReverse(268);
				setState(6);
			}
			return;
		case 6:
			if (!isAnimPlaying()) {
				if (getHp() <= 0) {
					world.getMapRender().refresh();
					setState(8);
					return;
				}
				playAnimNoReverse(270);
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
				world.exitSlowMotion();
				world.advanceLevel();
				setState(9);
				return;
			}
			break;
		case 600:
			if (!tryStepWorld(world, dt, choices[0], choices[2], 9830400)) {
				clearFlags(2);
				menu.playAnimNoReverse(257);
				setState(610);
				setFacing(false);
				return;
			}
			break;
		case 601:
			faceDirection(position[0] - posX);
			if (!tryStepWorld(world, dt, position[0], position[1], 9830400)) {
				if (world.canAct()) {
					playAnimNoReverse(265);
					if (tryAttack(world)) {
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
				tryAttack(world);
				startAttack();
				return;
			}
			break;
		case 603:
			if (!menu.isAnimPlaying()) {
				computeTarget();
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
			if (!menu.isAnimPlaying()) {
				if (ready) {
					menu.playAnimNoReverse(255);
					setState(603);
					return;
				}
				setCollision(8, 2);
				menu.playAnim(260);
				timer = 2000;
				setState(609);
				return;
			}
			break;
		case 606:
			if (!menu.isAnimPlaying()) {
				menu.playAnim(251);
				setState(607);
				loadBox(258);
				copyPos(menu);
				setFacing(false);
				timer = 2000;
				return;
			}
			break;
		case 607:
			if (timer <= 0) {
				setCollision(8, 2);
				menu.playAnimNoReverse(261);
				setState(605);
				ready = false;
				if (world.canAct() && tryAttack(world))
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
				computeTarget();
				return;
			}
			break;
		case 610:
			if (!menu.isAnimPlaying()) {
				computeTarget();
				return;
			}
			break;
		case 612:
			if (!menu.isAnimPlaying()) {	
				cursor.getAnim().setSpeed(65536);
				menu.playAnim(252);
				setPosArray(values);
				setFacing(true);
				addFlags(2);
				loadBox(273);
				playAnimNoReverse(270);
				setState(613);
				return;
			}
			break;
		case 613:
			if (!isAnimPlaying()) {
				counter = 0;
				attempts = 0;
				advanceTarget(world);
				return;
			}
			break;
		case 620:
			if (world.isInputEnabled()) {
				setState(621);
				return;
			}
			break;
		case 621:
			if ((!hasFlag(2) && !menu.isAnimPlaying())
					|| (hasFlag(2) && !isAnimPlaying())) {
				world.showPrompt(pendingCode);
				pendingCode = -1;
				timer = 0;
				setState(622);
				return;
			}
			break;
		case 622:
			if (timer <= 0) {
				world.setFocus(null, 13107200);
				world.endBattle();
				cursor.unlockAndIdle();
				restoreState();
				if (getState() == 601) {
					pauseBeforeNext();
					return;
				}
				menu.playAnimNoReverse(255);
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

	private void computeTarget() {
		setCollision(0, 0);
		menu.playAnimNoReverse(256);
		setState(606);
	}

	private void startAttack() {
		setCollision(0, 0);
		playAnim(275);
		setState(600);
		faceDirection(choices[0] - posX);
	}

	private void advanceTarget(GameView world) {
		if (attempts >= 3) {
			startAttack();
			return;
		}
		target = pickRandomIndex(0, world.getPathInfo(selection) - 1, target);
		world.getPathPoint(position, selection, target);
		playAnim(275);
		setState(601);
		faceDirection(position[0] - posX);
		attempts++;
	}

	private void pauseBeforeNext() {
		playAnim(273);
		setState(608);
		timer = 2000;
	}

	private boolean tryAttack(GameView world) {
		if (getHpPercent() > 70) {
			GameScreen.getInstance().playSound(Sprite.randomRange(0, 2));

		} else if (getHpPercent() > 40) {
			GameScreen.getInstance().playSound(Sprite.randomRange(3, 4));

		} else {
			GameScreen.getInstance().playSound(5);
			if (pendingCode != -1) {
				saveState();
				GameView view = GameView.getInstance();
				view.startBattle(true);
				view.getPlayer().cancelAction();
				view.setFocus(this, 13107200);
				setState(620);
				faceTarget(view.getPlayer());
				return false;
			}
		}

		return true;
	}

	public final void onDamage(int pick) {
		selection = pick;
	}

	private void showResult() {
		interpolatePrev(mirrorX(-5242880), 19660800, 0);
		playAnimNoReverse(267);
		resetTo(5);
	}

	public final boolean isBlocked() {
		int state = getState();
		if (state == 609 || state == 603)
			return true;
		if (state == 605 && getAnimFrameByte() >= 1)
			return true;
		if (state == 606 && getAnimFrameByte() <= 2)
			return true;
		return false;
	}

	public final boolean isFlying() {
		return true;
	}

	public final void onTrigger(int trigger, int cond, int dir, boolean flag) {

		menu.playAnim(258);
		setState(611);
		GameScreen.getInstance().getLevelState().setSecondaryFocus(this);

	}

	public final void onDeath() {
		menu.playAnimNoReverse(259);
		setState(612);

	}

	public final void onWake() {
		if (takeDamage(SpriteFlags.getCounterA(9))) {
			GameView.getInstance().freezeAll();
			GameView.getInstance().getMapRender().refresh();
			playAnimNoReverse(268);
			setState(8);
		}
	}

	public final void onSpawn() {

		computeTarget();
	}

	public final void onContact(Sprite s) {

		switch (s.getType()) {
		case 0:
			if (!isBlocked())
				break;
			((BattleUnit) s).startTrade(this);
			s.setFacing(false);
			break;
		}
	}
	//各个指令的许可操作。 
	public final boolean canBeHit(int key) {
		if (isBlocked())
			return true;
		int state = getState();
		if (super.canBeHit(key) && state != 605 && state != 606
				&& state != 610 && state != 607 && state != 609
				&& state != 603 && state != 612 && state != 613)
			return true;
		return false;
	}

	public final boolean isTarget(Sprite s, int hit) {
		super.isTarget(s, hit);
		if (isBlocked()) {			
			((BattleUnit) s).playAnimNoReverse(146);
			s.getAnim().setFrame(1);
			s.getAnim().setSpeed(0);
			((BattleUnit) s).setState(114);
			onDeath();
			menu.getAnim().setFrame(0);
			menu.getAnim().setSpeed(Sprite.toSpeed(50));
			return true;
		}
		counter++;
		if (takeDamage(SpriteFlags.getCounterA(hit))) {
			GameView.getInstance().freezeAll();
			setCollision(0, 0);
			setFacing(!s.isFacingRight());
			showResult();
			GameView.getInstance().getMapRender().refresh();
			GameScreen.collectItem(this);

		} else if (SpriteFlags.isLadder(hit)) {
			if (hit == 10) {
				faceTarget(s);
			} else {
				setFacing(!s.isFacingRight());
			}
			showResult();

		} else {
			faceTarget(s);
			saveState();
			playAnimNoReverse(266);
			setState(4);

		}
		return true;
	}

}
