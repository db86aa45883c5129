/*
 * A stage object with two behaviors chosen by type. Type 111 hits the player once on contact with
 * hit type 26, then removes itself after its animation ends. Types 112 and 113 travel the path
 * given by setSpawnParam2 and try hit type 27 on every tick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectorSprite extends Sprite {
	private int idleTimer;
	private int pathId;

	public SelectorSprite(int typeId, int variant) {
		super(typeId, variant);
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

	/**
	 * Types 112 and 113 start moving at once, from path point 0.
	 */
	public final void setSpawnParam2(int path) {
		pathId = path;
		if (getType() == 112 || getType() == 113) {
			restartPath();
		}
	}

	public final void updateState(GameView view, int timeDelta) {
		super.updateState(view, timeDelta);
		BattleUnit player = view.getPlayer();
		int id = getType();
		idleTimer -= timeDelta;
		if (id == 111) {
			switch (getState()) {
			case 0:
				if (tryHit(player, 26)) {
					playAnimOnce(92);
					idleTimer = 100;
					setState(152);
				}
				break;
			case 152:
				if (!isAnimPlaying()) {
					clearFlags(2);
					markRemoved();
				}
				break;
			case 12:
				// Raised by freeze, it falls under gravity and goes back to state 0 on reaching
				// the ground, where it can hit again.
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
				// Type 112 jumps back to the first point and repeats. Type 113 flips its facing
				// each time and alternates between the two startPath calls.
				if (idleTimer <= 0) {
					if (id == 112) {
						restartPath();
					} else {
						setFacing(!isFacingLeft());
						if (isFacingLeft()) {
							startPath(pathId, true);
						} else {
							startPath(pathId);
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
				// At the end of the path, a zero idleTimer makes state 0 start it again on the
				// next tick.
				idleTimer = 0;
				setState(0);
				break;
			}
			tryHit(player, 27);
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		super.paint(graphics, x, y);
	}

	public final void freeze(int context) {
		if (getType() == 111) {
			setPosY(0x12c0000);
			savePrev();
			setState(12);
		}
	}

	private void restartPath() {
		int[] point = Sprite.scratchA;
		GameView.getInstance().getPathPoint(point, pathId, 0);
		setPosXZ(point[0], point[1]);
		startPath(pathId);
	}

	private boolean tryHit(BattleUnit unit, int hitType) {
		if (unit.canBeHit(hitType)) {
			int[] mine = Sprite.scratchA;
			int[] theirs = Sprite.scratchB;
			getBounds(mine);
			unit.getBounds(theirs);
			if (SlotGrid.intersects(mine, theirs)) {
				unit.takeHit(this, hitType);
				return true;
			}
		}
		return false;
	}
}
