package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectorSprite extends Sprite {
	private int idleTimer;
	private int selection;

	public SelectorSprite(int typeId, int faction) {
		super(typeId, faction);
		switch (typeId) {
		case 111:
			setIdleSequence(398);
			setBaseSequence(398);
			break;
		case 112:
		case 113:
			setIdleSequence(426);
			setBaseSequence(426);
			break;
		}
		setState(0);
		setDelay(2);
	}

	public final void setSelection(int filter) {
		selection = filter;
		if (getTypeId() == 112 || getTypeId() == 113) {
			applySelection();
		}
	}

	public final void updateState(GameView view, int timeDelta) {
		super.updateState(view, timeDelta);
		BattleUnit cursor = view.getCursor();
		int id = getTypeId();
		idleTimer -= timeDelta;
		if (id == 111) {
			switch (getState()) {
			case 0:
				if (tryMerge(cursor, 26)) {
					setActionSequence(92);
					idleTimer = 100;
					setState(152);
				}
				break;
			case 152:
				if (!isAnimating()) {
					setSpeedFactor(2);
					clearPending();
				}
				break;
			case 12:
				moveDirectional(view, 0, -65536000, 0);
				if (getY() <= 0) {
					setY(0);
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
						setFlipped(!isFlipped());
						if (isFlipped()) {
							slideTo(selection, true);
						} else {
							startTimer(selection);
						}
					}
				}
				break;
			case 13:
				moveWithin(view, timeDelta, 0x960000);
				break;
			case 14:
				moveAcross(view, timeDelta, 0x960000, true);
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
		if (getTypeId() == 111) {
			setY(0x12c0000);
			resetTimer();
			setState(12);
		}
	}

	private void applySelection() {
		int[] buf = Sprite.boundsA;
		GameView.getInstance().searchBounds(buf, selection, 0);
		placeAt(buf[0], buf[1]);
		startTimer(selection);
	}

	private boolean tryMerge(BattleUnit unit, int data) {
		if (unit.canPerform(data)) {
			int[] mine = Sprite.boundsA;
			int[] theirs = Sprite.boundsB;
			copyBounds(mine);
			unit.copyBounds(theirs);
			if (SlotGrid.intersects(mine, theirs)) {
				unit.isTarget(this, data);
				return true;
			}
		}
		return false;
	}
}
