package unnamed;

/**
 * Boss of type 81 (stage 5, the svt map). It walks up beside the player, swings at him with the hit box of its
 * attack sequence, flinches when hit and, when its health is gone, is knocked down and ends the stage the way the
 * other bosses do (states 5, 8 and 9). {@link Boss82} fights the same way with its own sequences and values.
 * The sequence ids and hit types of both are guesses: no other code names them.
 */
public class Boss81 extends MovingSprite {

    /** Sequence offsets from the boss's first sequence id. */
    private static final int KNOCKED = 0;
    private static final int HURT = 1;
    private static final int DEATH = 2;
    private static final int IDLE = 3;
    private static final int ATTACK = 4;
    private static final int WALK = 5;

    private final int firstSequence;

    /** Hit type of the swing: SpriteFlags row of its damage. */
    private final int hitType;

    private int timer;

    public Boss81(int type, int id) {
        this(type, id, 535, 39);
    }

    protected Boss81(int type, int id, int firstSequence, int hitType) {
        super(type, id);
        this.firstSequence = firstSequence;
        this.hitType = hitType;

        // The collision size is set to 0 on defeat, and loadBox takes the idle sequence, the one
        // pause() plays.
        setCollision(8, 32);
        loadBox(firstSequence + IDLE);
        setFacing(true);
        // getMaxHp is overridden, so a Boss82 starts with 500 health, not 400.
        setHp(getMaxHp());
        addFlags(870);
        initShadow(type);
        // pause() goes last: it sets the first state, 501.
        pause();
    }

    public int getMaxHp() {
        return 400;
    }

    public int getHudIcon() {
        return 182;
    }

    public int getScoreValue() {
        return 3000;
    }

    /**
     * Waits 800 ms in the idle sequence (state 501), after which the boss walks (state 0).
     */
    private void pause() {
        timer = 800;
        playAnim(firstSequence + IDLE);
        setState(501);
    }

    public final void updateState(GameView view, int elapsed) {
        super.updateState(view, elapsed);
        // The timer runs down in every state, but only state 501 reads it.
        timer -= elapsed;

        BattleUnit unit = view.getPlayer();
        switch (getState()) {
            case 0:
                faceTarget(unit);
                int aim = getRectFlags(unit.getPosX(), unit.getPosZ(), 1966080, 2621440, 589824, 720896);
                // A result of 0 starts the swing; any other value is passed on as the direction of
                // the move.
                if (aim == 0) {
                    playAnimOnce(firstSequence + ATTACK);
                    resetTo(500);
                } else {
                    moveDirectional(view, elapsed, aim, 5898240);
                }
                break;
            case 4:
                if (!isAnimPlaying())
                    pause();
                break;
            case 5:
                // Falls under a constant downward pull from the upward speed takeHit gave it,
                // until it is below -1966080; it is then put back at 0.
                integrateVelocity(view, 0, -58982400, 0);
                if (getPosY() < -1966080) {
                    setPosY(0);
                    playAnimOnce(firstSequence + DEATH);
                    setState(8);
                }
                break;
            case 8:
                if (!isAnimPlaying()) {
                    // State 9 is handled nowhere here, so the stage ends only once.
                    view.exitSlowMotion();
                    view.advanceLevel();
                    setState(9);
                }
                break;
            case 500:
                if (isAnimPlaying())
                    hitTargets(view, hitType, -1, 2);
                else
                    pause();
                break;
            case 501:
                if (timer < 0) {
                    playAnim(firstSequence + WALK);
                    setState(0);
                }
                break;
        }
    }

    public final boolean takeHit(Sprite source, int hit) {
        super.takeHit(source, hit);
        // True when the damage used up the health: the boss is knocked down. Else it only
        // flinches.
        if (takeDamage(SpriteFlags.getDamage(hit))) {
            GameView.getInstance().freezeOthersInSlowMotion();
            setCollision(0, 0);
            // The facing is set before the knock-back speed, which goes through mirrorX.
            setFacing(!source.isFacingLeft());
            setVelocityPerSecond(mirrorX(-5242880), 19660800, 0);
            playAnimOnce(firstSequence + KNOCKED);
            setState(5);
            GameScreen.addDefeatScore(this);
        } else {
            faceTarget(source);
            playAnimOnce(firstSequence + HURT);
            setState(4);
            GameScreen.addScore(10);
        }
        // Every hit is taken, whichever branch ran.
        return true;
    }
}
