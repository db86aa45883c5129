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
		int[] att = Sprite.sharedPoint;
		GameView level = GameScreen.getInstance().getLevelState();
		level.getSpot(att, 1, 0);
		Sprite hud = new Sprite(93, y);
		hud.setFlags(2);
		hud.setPosition(att[0], 0, att[1]);
		hud.playAnimation(257);
		hud.setFlipped(false);
		hud.getAnchor(choices, 0, true);
		hud.playAnimation(259);
		hud.getAnchor(values, 0, true);
		hud.playAnimation(258);
		hud.getAnchor(limits, 0, true);
		hud.loopAnimation(252);
		level.addSprite(hud, att[1], true);
		menu = hud;

		setHitBox(0, 0);
		setDefaultAnimation(273);
		setFlags(870);
		setStartX(x);
		playAnimation(265);
		setState(602);
		setFlipped(true);
		setExtent(250);
	}

	public final int getPreferredWidth() {
		return 250;
	}

	public final int getPreferredHeight() {
		return 180;
	}

	public final int getKind() {
		return 2000;
	}
	//对象状态变化 
	public final void updateState(GameView world, int dt) {
		super.updateState(world, dt);
		BattleUnit cursor = world.getCursor();
		timer -= dt;
		switch (getState()) {
		case 4:
			if (!isAnimating()) {
				if (counter >= 3) {
					if (attempts < 3) {
						counter = 0;
						advanceTarget(world);
						return;
					}
					startAttack();
					return;
				}
				loopAnimation(275);
				setState(601);
				return;
			}
			break;
		case 5:
			move(world, 0, -58982400, 0);
			if (getVelocityZ() < -1966080) {
				setVelocityZ(0);
				setVelocity(directional(-5242880) >> 2, 0, 0);
				playAnimation(268);
				setState(6);
			}
			return;
		case 6:
			if (!isAnimating()) {
				if (getHealth() <= 0) {
					world.getMapRender().unlock();
					setState(8);
					return;
				}
				playAnimation(270);
				setState(7);
				return;
			}
			break;
		case 7:
			if (!isAnimating()) {
				advanceTarget(world);
				return;
			}
			break;
		case 8:
			if (!isAnimating()) {
				world.clearStage();
				world.advanceLevel();
				setState(9);
				return;
			}
			break;
		case 600:
			if (!moveTowards(world, dt, choices[0], choices[2], 9830400)) {
				clearFlags(2);
				menu.playAnimation(257);
				setState(610);
				setFlipped(false);
				return;
			}
			break;
		case 601:
			faceTowards(position[0] - posX);
			if (!moveTowards(world, dt, position[0], position[1], 9830400)) {
				if (world.isPlayerInRange()) {
					playAnimation(265);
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
			if (!isAnimating()) {
				tryAttack(world);
				startAttack();
				return;
			}
			break;
		case 603:
			if (!menu.isAnimating()) {
				computeTarget();
				return;
			}
			break;
		case 604:
			if (!isAnimating()) {
				pauseBeforeNext();
				return;
			}
			break;
		case 605:
			if (!menu.isAnimating()) {
				if (ready) {
					menu.playAnimation(255);
					setState(603);
					return;
				}
				setHitBox(8, 2);
				menu.loopAnimation(260);
				timer = 2000;
				setState(609);
				return;
			}
			break;
		case 606:
			if (!menu.isAnimating()) {
				menu.loopAnimation(251);
				setState(607);
				setDefaultAnimation(258);
				attachTo(menu);
				setFlipped(false);
				timer = 2000;
				return;
			}
			break;
		case 607:
			if (timer <= 0) {
				setHitBox(8, 2);
				menu.playAnimation(261);
				setState(605);
				ready = false;
				if (world.isPlayerInRange() && tryAttack(world))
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
			if (!menu.isAnimating()) {
				computeTarget();
				return;
			}
			break;
		case 612:
			if (!menu.isAnimating()) {	
				menu.loopAnimation(252);
				moveTo(values);
				setFlipped(true);
				setFlags(2);
				setDefaultAnimation(273);
				playAnimation(270);
				setState(613);
				return;
			}
			break;
		case 613:
			if (!isAnimating()) {
				counter = 0;
				attempts = 0;
				advanceTarget(world);
				return;
			}
			break;
		case 620:
			if (world.isReady()) {
				setState(621);
				return;
			}
			break;
		case 621:
			if ((!hasFlags(2) && !menu.isAnimating())
					|| (hasFlags(2) && !isAnimating())) {
				world.triggerEvent(pendingCode);
				pendingCode = -1;
				timer = 0;
				setState(622);
				return;
			}
			break;
		case 622:
			if (timer <= 0) {
				world.focusCamera(null, 13107200);
				world.resumePlay();
				cursor.unlockAndIdle();
				unlockControl();
				if (getState() == 601) {
					pauseBeforeNext();
					return;
				}
				menu.playAnimation(255);
				setState(603);
				setFlipped(false);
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
		setHitBox(0, 0);
		menu.playAnimation(256);
		setState(606);
	}

	private void startAttack() {
		setHitBox(0, 0);
		loopAnimation(275);
		setState(600);
		faceTowards(choices[0] - posX);
	}

	private void advanceTarget(GameView world) {
		if (attempts >= 3) {
			startAttack();
			return;
		}
		target = randomExcept(0, world.getSpotCount(selection) - 1, target);
		world.getSpot(position, selection, target);
		loopAnimation(275);
		setState(601);
		faceTowards(position[0] - posX);
		attempts++;
	}

	private void pauseBeforeNext() {
		loopAnimation(273);
		setState(608);
		timer = 2000;
	}

	private boolean tryAttack(GameView world) {
		if (getHealthPercent() > 70) {
			world.playSound(Sprite.randomRange(0, 2));

		} else if (getHealthPercent() > 40) {
			world.playSound(Sprite.randomRange(3, 4));

		} else {
			world.playSound(5);
			if (pendingCode != -1) {
				lockControl();
				GameView view = GameView.getInstance();
				view.setCutscene(true);
				view.getCursor().cancelAction();
				view.focusCamera(this, 13107200);
				setState(620);
				setTarget(view.getCursor());
				return false;
			}
		}

		return true;
	}

	public final void setSelection(int pick) {
		selection = pick;
	}

	private void showResult() {
		setVelocity(directional(-5242880), 19660800, 0);
		playAnimation(267);
		setRecoil(5);
	}

	public final boolean isBlocked() {
		int state = getState();
		if (state == 609 || state == 603)
			return true;
		if (state == 605 && getFrame() >= 1)
			return true;
		if (state == 606 && getFrame() <= 2)
			return true;
		return false;
	}

	public final boolean isFlying() {
		return true;
	}

	public final void onEvent(int trigger, int cond, int dir, boolean flag) {

		menu.loopAnimation(258);
		setState(611);
		GameScreen.getInstance().getLevelState().addTarget(this);

	}

	public final void onDeath() {
		menu.playAnimation(259);
		setState(612);

	}

	public final void onWake() {
		if (takeDamage(SpriteFlags.damageFor(9))) {
			GameView.getInstance().onBossKilled();
			GameView.getInstance().getMapRender().unlock();
			playAnimation(268);
			setState(8);
		}
	}

	public final void onSpawn() {

		computeTarget();
	}

	public final void onTargetHit(Sprite s) {

		switch (s.getType()) {
		case 0:
			if (!isBlocked())
				break;
			((BattleUnit) s).grab(this);
			s.setFlipped(false);
			break;
		}
	}
	//各个指令的许可操作。 
	public final boolean isKeyAllowed(int key) {
		if (isBlocked())
			return true;
		int state = getState();
		if (super.isKeyAllowed(key) && state != 605 && state != 606
				&& state != 610 && state != 607 && state != 609
				&& state != 603 && state != 612 && state != 613)
			return true;
		return false;
	}

	public final boolean isTarget(Sprite s, int hit) {
		super.isTarget(s, hit);
		if (isBlocked()) {			
			((BattleUnit) s).playAnimation(146);
			s.getMotion().setMode(1);
			s.getMotion().setSpeed(0);
			((BattleUnit) s).setState(114);
			onDeath();
			menu.getMotion().setMode(0);
			menu.getMotion().setSpeed(50);
			return true;
		}
		counter++;
		if (takeDamage(SpriteFlags.damageFor(hit))) {
			GameView.getInstance().onBossKilled();
			setHitBox(0, 0);
			setFlipped(!s.isFlipped());
			showResult();
			GameView.getInstance().getMapRender().unlock();
			GameScreen.registerKill(this);

		} else if (SpriteFlags.isKnockback(hit)) {
			if (hit == 10) {
				setTarget(s);
			} else {
				setFlipped(!s.isFlipped());
			}
			showResult();

		} else {
			setTarget(s);
			lockControl();
			playAnimation(266);
			setState(4);

		}
		return true;
	}

}
