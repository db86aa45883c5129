package unnamed;

/**
 * Boss of type 82 (stage 7, the rmj map): the fight of {@link Boss81} with its own sequences, hit type, health,
 * HUD icon and score.
 */
public final class Boss82 extends Boss81 {

    public Boss82(int type, int id) {
        // Fights as Boss81, with first sequence 361 and hit type 43.
        super(type, id, 361, 43);
    }

    public final int getMaxHp() {
        return 500;
    }

    public final int getHudIcon() {
        return 185;
    }

    public final int getScoreValue() {
        return 4000;
    }
}
