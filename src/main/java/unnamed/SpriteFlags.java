/*
 * Answers per-type questions about objects. Most answers come from the game data store: integer
 * values by column (getTypeValue, getObjectValue), single-bit flag tests (isFlagSet) and an index
 * lookup. Two answers, blast radius and fuse time, are fixed switch tables keyed by spawn type
 * instead.
 */
package unnamed;

public final class SpriteFlags {
    private SpriteFlags() {
    }

    /**
     * Columns 1 and 2 of the type's values hold damage and use count; callers such as takeHit feed
     * damage straight into takeDamage.
     */
    public static int getDamage(int type) {
        return GameScreen.getInstance().getDataStore().getTypeValue(type, 1);
    }

    public static int getUseCount(int type) {
        return GameScreen.getInstance().getDataStore().getTypeValue(type, 2);
    }

    /**
     * Each flag test checks a different single bit (2, 8, 16, 32, 64, 128, 256), so one type can
     * carry several of them.
     */
    public static boolean isSolid(int type) {
        return GameScreen.getInstance().getDataStore().isFlagSet(type, 8);
    }

    public static boolean isHazard(int type) {
        return GameScreen.getInstance().getDataStore().isFlagSet(type, 64);
    }

    public static boolean isWater(int type) {
        return GameScreen.getInstance().getDataStore().isFlagSet(type, 256);
    }

    public static boolean isKnockback(int type) {
        return GameScreen.getInstance().getDataStore().isFlagSet(type, 16);
    }

    public static boolean isExplosive(int type) {
        return GameScreen.getInstance().getDataStore().isFlagSet(type, 128);
    }

    public static boolean isPassable(int type) {
        return GameScreen.getInstance().getDataStore().isFlagSet(type, 2);
    }

    public static boolean isCarryable(int type) {
        return GameScreen.getInstance().getDataStore().isFlagSet(type, 32);
    }

    public static int getObjectIndex(int type) {
    	return GameScreen.getInstance().getDataStore().findObjectIndex(type);
    }

    /**
     * Listed spawn types return a multiple of 65536, and every other type falls to 0.
     */
    public static int getBlastRadius(int spawnType) {
        switch (spawnType) {
        default:
            break;

        case 27:
            return 40 * 65536;

        case 33:
            return 50 * 65536;

        case 22:
            return 40 * 65536;

        case 49:
            return 40 * 65536;

        case 43:
            return 50 * 65536;

        case 42:
            return 40 * 65536;

        case 50:
            return 70 * 65536;

        case 30:
            return 60 * 65536;
        case 20:
            return 40 * 65536;
        }

        return 0;
    }

    /**
     * Unlisted types return -1, which callers can tell apart from the listed types that return 0.
     */
    public static short getFuseTime(int spawnType) {
        switch (spawnType) {
        default:
            break;

        case 49:
            return 0;

        case 22:
            return 0;

        case 27:
            return 0;

        case 20:
            return 1000;

        case 48:
            return 2500;

        case 26:
        case 25:
        case 24:
            return 0;

        case 50:
            return 0;

        case 42:
            return 0;
        }

        return -1;
    }

    /**
     * Columns 1 to 4 of the object values give kind, base, flight and break animations.
     */
    public static int getItemKind(int type) {
    	return GameScreen.getInstance().getDataStore().getObjectValue(type, 1);
    }
    public static int getBaseAnim(int type) {
        return GameScreen.getInstance().getDataStore().getObjectValue(type, 2);
    }
    public static int getFlightAnim(int type) {
        return GameScreen.getInstance().getDataStore().getObjectValue(type, 3);
    }
    public static int getBreakAnim(int type) {
        return GameScreen.getInstance().getDataStore().getObjectValue(type, 4);
    }

}
