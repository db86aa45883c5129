package unnamed;

/**
 * Build settings of this version of the game.
 */
public final class Config {

    /**
     * Region code of this build. In region 1, {@link GameView} shows sprite 391 instead of the bonus
     * sprite 451 on the map markers; this build is region 0.
     */
    public static int getRegion() {
        return 0;
    }
}
