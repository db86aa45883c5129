package unnamed;

/**
 * Object of type 92, placed by the map on the stage of the type-91 boss (LevelScene). When that boss's closing
 * sequence runs out of lives, LevelScene collects every one of them, which takes it out of the level.
 */
public final class PickupItem extends Sprite {

    public PickupItem(int type, int id) {
        super(type, id);
    }

    public final void collect(GameView view) {
        resetState();
    }
}
