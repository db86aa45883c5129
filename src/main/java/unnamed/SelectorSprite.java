package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectorSprite extends Sprite {
	private int idleTimer;
	private int selection;

	public SelectorSprite(int typeId, int faction) {
		super(typeId, faction);
		switch (typeId) {
		case 111:
			playAnim(398);
			loadBox(398);
			break;
		case 112:
		case 113:
			playAnim(426);
			loadBox(426);
			break;
		}
		setState(0);
		addFlags(2);
	}

	public final void onDamage(int filter) {
		selection = filter;
		if (getType() == 112 || getType() == 113) {
			applySelection();
		}
	}

	public final void updateState(GameView view, int timeDelta) {
		super.updateState(view, timeDelta);
		BattleUnit cursor = view.getPlayer();
		int id = getType();
		idleTimer -= timeDelta;
		if (id == 111) {
			switch (getState()) {
			case 0:
				if (tryMerge(cursor, 26)) {
					playAnimNoReverse(92);
					idleTimer = 100;
					setState(152);
				}
				break;
			case 152:
				if (!isAnimPlaying()) {
					clearFlags(2);
					resetState();
				}
				break;
			case 12:
				integrateVelocity(view, 0, -65536000, 0);
				if (getPosY() <= 0) {
					setPosY(0);
					setState(0);
				}
				break;
			}
		} else {
			switch (getState()) {
			case 0:
				if (idleTimer <= 0) {
					if (id == 112) {
						applySelection();
					} else {
						setFacing(!isFacingRight());
						if (isFacingRight()) {
							startAnim(selection, true);
						} else {
							startAnim(selection);
						}
					}
				}
				break;
			case 13:
				moveAlong(view, timeDelta, 0x960000);
				break;
			case 14:
				stepAlong(view, timeDelta, 0x960000, true);
				break;
			case 15:
				idleTimer = 0;
				setState(0);
				break;
			}
			tryMerge(cursor, 27);
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		super.paint(graphics, x, y);
	}

	public final void onDie(int context) {
		if (getType() == 111) {
			setPosY(0x12c0000);
			savePrev();
			setState(12);
		}
	}

	private void applySelection() {
		int[] buf = Sprite.scratchA;
		GameView.getInstance().getPathPoint(buf, selection, 0);
		setPosXZ(buf[0], buf[1]);
		startAnim(selection);
	}

	private boolean tryMerge(BattleUnit unit, int data) {
		if (unit.canBeHit(data)) {
			int[] mine = Sprite.scratchA;
			int[] theirs = Sprite.scratchB;
			getBounds(mine);
			unit.getBounds(theirs);
			if (SlotGrid.intersects(mine, theirs)) {
				unit.isTarget(this, data);
				return true;
			}
		}
		return false;
	}
}
