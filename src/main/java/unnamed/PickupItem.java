package unnamed;

/**
 * Object of type 92, placed by the map on the stage of the type-91 boss (LevelScene). When that boss's closing
 * sequence runs out of lives, LevelScene collects every one of them, which takes it out of the level.
 */
public final class PickupItem extends Sprite {

    public PickupItem(int type, int id) {
        super(type, id);
        setState(0);
        addFlags(2);
        playAnim(43);
        loadBox(43);
        setCollision(8, 0);
    }

    /** Broken by the player: the boss loses one of its lives (LevelScene.decrementLives had no other caller). */
    public final boolean takeHit(Sprite source, int hit) {
        ((LevelScene) GameView.getInstance().findByType(91)).decrementLives();
        markRemoved();
        return true;
    }

    public final void collect(GameView view) {
        // Unlike a hit, this takes no life from the boss.
        markRemoved();
    }
}
