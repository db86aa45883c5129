package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sentry extends MovingSprite {

    private boolean direction;

    private int timer;

    private boolean bursting = false;

    private int burstCount;

    private int shotCooldown;

    private int minX;

    private int maxX;

    private int currentX;

    private boolean sweeping = false;

    private int burstRemaining;

    private int stepTimer;

    private int sweepX;

    private int sweepY;

    private boolean passive;

    private boolean reversed = false;

    private int phaseCount;

    private int cycles;

    private int lastX;

    private int lastY;

    private Combatant missile;

    private int dirX;

    private int dirY;

    private int mode = 99;

    private static final int trackRadius = FixedMath.toRadians(1966080);

    public Sentry(int x, int y)  {
        super(x, y);

        setAnimation(482);
        setAwake(true);
        setRange(600);
        setSize(8, 258);
        setSpriteIndex(482);

        if (GameScreen.getInstance().getLevelState().getStage() == 19) {
            passive = false;
            computeTarget();
            setLifetime(870);
        } else {
            passive = true;
            setState(550);
            setLifetime(6);
        }

        setGroup(x);
        missile = (Combatant)GameView.getInstance().spawnObject(0, 0, 0, y, 44, true);
        missile.setMode(2);
    }

    public final int getWidth() {
        return 600;
    }

    public final boolean canSee() {
        if (passive) return false;
        return true;
    }

    public final void setDelaySeconds(int seconds) {
        timer = seconds * 1000;
    }

    public final int getHeight() {
        return 183;
    }

    public final int getKind() {
        return 10000;
    }

    public final void updateState(GameView view, int elapsed) {
        super.updateState(view, elapsed);
        timer -= elapsed;
        shotCooldown -= elapsed;
        stepTimer -= elapsed;

        if (getState() < 521) {
            if (bursting) {
                if (shotCooldown <= 0) {
                    if (currentX - 1638400 <= minX)
                        currentX = Sprite.clamp(currentX + 1638400, maxX);
                    else if (currentX + 1638400 < maxX && Sprite.randomChance(50))
                        currentX = Sprite.clamp(currentX + 1638400, maxX);
                    else
                        currentX = Sprite.clamp(minX, currentX - 1638400);

                    view.spawnObject(view.getViewLeft() - 5242880, 0, currentX, view.getLevelTop(), 100, true);

                    if (--burstCount <= 0) {
                        bursting = false;
                    } else {
                        shotCooldown = 350 + Sprite.clamp(-100, 100);
                    }
                }
            }

            if (sweeping) {
                if (stepTimer <= 0) {
                    if (sweepX - 3276800 <= 4587520) {
                        sweepX = Sprite.clamp(sweepX + 3276800, 28180480);
                    } else if (sweepX + 3276800 < 28180480 && Sprite.randomChance(50)) {
                        sweepX = Sprite.clamp(sweepX + 3276800, 28180480);
                    } else {
                        sweepX = Sprite.clamp(4587520, sweepX - 3276800);
                    }

                    if (sweepY - 1966080 <= 19660800) {
                        sweepY = Sprite.clamp(sweepY + 1966080, 29491200);
                    } else if (sweepY + 1966080 < 29491200 && Sprite.randomChance(50)) {
                        sweepY = Sprite.clamp(sweepY + 1966080, 29491200);
                    } else {
                        sweepY = Sprite.clamp(19660800, sweepY - 1966080);
                    }

                    spawnShot(view, Sprite.randomChance(10) ? 46 : 45, sweepX, sweepY);
                    if (--burstRemaining > 0) {
                        stepTimer = 350 + Sprite.clamp(-100, 100);
                    } else {
                        sweeping = false;
                    }
                }
            }
        }

        BattleUnit unit = view.getCurrentLevel();
        switch (getState()) {
            case 4:
                if (!isAnimating() && timer < 0)
                    startWander(600);
                break;
            case 5:
                moveDirectional(view, 0, -58982400, 0);
                if (getAltitude() < 0) {
                    setGravity(0);
                    placeAt(jitter(-5242880) >> 2, 0, 0);
                    setFrameIndex(480);
                    setState(6);
                }
                break;
            case 6:
                if (!isAnimating()) {
                    if (getHealth() <= 0) {
                        setState(8);
                    } else {
                        setFrameIndex(481);
                        setState(7);
                    }
                }
                break;
            case 7:
                if (!isAnimating()) {
                    if (isPathClear(unit, 5242880, 1638400)) {
                        setFrameIndex(468);
                        setState(506);
                    } else {
                        startWander(1000);
                    }
                }
                break;
            case 8:
                if (!isAnimating()) {
                    view.clearScreen();
                    view.flashScreen();
                    setState(9);
                }
                break;
            case 500:
                if (!isAnimating()) {
                    setFrameIndex(470);
                    setState(501);
                }
                break;
            case 501:
                if (!isAnimating()) {
                    int hp = getHealth() << 16;
                    int miss = 65536 - FixedMath.div(hp, 600 << 16);
                    miss = FixedMath.clamp(10, 25, miss);

                    sweeping = true;
                    stepTimer = 0;
                    burstRemaining = miss;
                    sweepX = 20971520;
                    sweepY = 44236800;
                    setFrameIndex(469);
                    setState(502);
                }
                break;
            case 502:
                if (!isAnimating())
                    startWander(4000);
                break;
            case 503:
                if (!isAnimating()) {
                    setFrameIndex(470);
                    setState(504);
                }
                break;
            case 504:
                if (!isAnimating()) {
                    view.setFlagValue(65536);
                    setFrameIndex(469);
                    setState(505);
                    if (passive) {
                        view.stopMusic();
                        view.getCurrentLevel().releaseItem();
                        view.clearTarget(null, 13107200);
                    }
                }
                break;
            case 505:
                if (!isAnimating()) {
                    setAwake(true);
                    setFrameIndex(477);
                    setState(509);
                }
                break;
            case 506:
                if (!isAnimating()) {
                    setFrameIndex(467);
                    setState(507);
                }
                break;
            case 507:
                if (!isAnimating()) {
                    setFrameIndex(466);
                    setState(508);
                } else {
                    playEffect(view, 58, -1, 2);
                }
                break;
            case 508:
                if (!isAnimating())
                    startWander(1000);
                break;
            case 509:
                if (!isAnimating()) {
                    int type = view.getLevelKind();
                    if (type == 16)
                        beginPatrol(24903680, 30801920, 8);
                    else if (type == 18)
                        beginPatrol(26214400, 30801920, 8);
                    else {
                        int hp = getHealth() << 16;
                        int miss = 65536 - FixedMath.div(hp, 600 << 16);
                        miss = FixedMath.clamp(8, 16, miss);

                        beginPatrol(22937600, 30801920, miss);
                    }
                    setAnimation(476);
                    setState(510);
                }
                break;
            case 510:
                if (view.getSprite(100) == null) {
                    setFrameIndex(475);
                    setState(511);
                }
                break;
            case 511:
                if (!isAnimating()) {
                    if (passive) {
                        setAwake(false);
                        setAnimation(483);
                        setState(552);
                    } else {
                        startWander(2000);
                    }
                }
                break;
            case 512:
                int dx;
                int dy;
                trackTarget(unit);
                if ((dx = Math.abs(unit.getX() - posX)) < 6553600 || (dy = FixedMath.sqrt(dx, unit.getY() - posY)) <= 0 || FixedMath.hypot(FixedMath.mul(FixedMath.div(dx, dy), 65536)) >= trackRadius) {
                    approachPoint(view, elapsed, posX + (posX < unit.getX() ? -6553600 : 6553600), unit.getY(), 6553600);
                    trackTarget(unit);
                } else {
                    setFrameIndex(474);
                    setState(513);
                    lastX = unit.getX();
                    lastY = unit.getY();
                }
                break;
            case 513:
                if (!isAnimating()) {
                    setFrameIndex(473);
                    resetTo(514);
                }
                break;
            case 514:
                if (!isAnimating())
                    setState(515);
                else if (chaseTarget(missile, lastX, lastY, 32768000, 16, 2)) {
                    lastX = missile.getX() - posX;
                    lastY = missile.getY() - posY;
                }
                break;
            case 515:
                if (!isCollidable(missile.getBounds()) && (isGrounded() && missile.getX() > posX + lastX || !isGrounded() && missile.getX() < posX + lastX)) {
                    setFrameIndex(472);
                    setState(516);
                    missile.release();
                }
                break;
            case 516:
                if (!isAnimating())
                    computeTarget();
                break;
            case 517:
                if (timer <= 0)
                    computeTarget();
                else
                    pursue(view, elapsed, 6553600);
                break;
            case 518:
                if (timer <= 0) {
                    setState(512);
                } else {
                    trackTarget(unit);
                    if (!approachOffset(view, elapsed, unit.getX() + dirX, unit.getY() + dirY, unit.getX(), unit.getY(), 3932160, 6553600)) {
                        setState(512);
                    }
                }
                break;
            case 520:
                if (view.isPlayerLocked()) {
                    setFrameIndex(471);
                    setState(521);
                }
                break;
            case 521:
                if (!isAnimating()) {
                    setFrameIndex(470);
                    setState(522);
                }
                break;
            case 522:
                if (!isAnimating()) {
                    setFrameIndex(469);
                    setState(523);
                    view.setFlagValue(65536);
                }
                break;
            case 523:
                if (!isAnimating()) {
                    view.resetCamera();

                    if (mode == 99) {
                        view.setLevelKey(99);
                        mode = 100;
                    } else {
                        view.setLevelKey(100);
                        mode = -1;
                    }

                    timer = 0;
                    setState(524);
                }
                break;
            case 524:
                if (timer <= 0) {
                    view.clearTarget(null, 13107200);
                    view.setFlagValue(65536);
                    view.stopMusic();
                    unit.releaseItem();
                    setFrameIndex(477);
                    setState(509);
                }
                break;
            case 550:
                if (timer <= 0 && !view.hasFlag(1)) {
                    view.setInputEnabled(false);
                    view.getCurrentLevel().pause();
                    view.clearTarget(this, 13107200);
                    setAnimation(483);
                    setState(551);
                    setAwake(true);
                }
                break;
            case 551:
                boolean atTarget = false;
                if (view.isPlayerLocked()) {
                    moveX(elapsed, -6553600, 0, 6553600);
                    if (posX <= view.getCurrentX() - 3276800) {
                        posX = view.getCurrentX() - 3276800;
                        atTarget = true;
                    }
                }
                if (atTarget) {
                    setFrameIndex(471);
                    setState(503);
                }
                break;
            case 552:
                moveX(elapsed, 6553600, 0, 6553600);
                if (posX >= view.getCurrentX() + 1966080) {
                    setMode(2);
                    setStateNow();
                }
                break;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
    }

    private void startWander(int newTimer) {
        super.initWander();
        setAnimation(483);
        setState(517);
        timer = newTimer;
    }

    private void computeTarget() {
        if (!bursting && !sweeping) {
            if (phaseCount < 3) {
                if (!reversed && (phaseCount == 1 && direction || phaseCount == 2 && !direction)) {
                    reversed = true;
                    setAnimation(483);
                    setState(512);
                } else {
                    phaseCount++;
                    setFrameIndex(471);
                    setState(500);
                }
            }
            else if (cycles < 1) {
                cycles++;
                if (mode == -1) {
                    setFrameIndex(471);
                    setState(503);
                } else {
                    GameView view = GameView.getInstance();
                    view.setInputEnabled(true);
                    view.getCurrentLevel().pause();
                    view.clearTarget(this, 13107200);
                    setState(520);
                }
            } else {
                direction = !direction;
                reversed = false;
                cycles = 0;
                phaseCount = 0;
            }
        } else {
            timer = 500;
        }
    }

    public final boolean canFire(int key) {
        int state = getState();
        if (!super.canFire(key) || passive || state == 506 || state == 507 || state == 513 || state == 514 || state == 516 || state == 515)
            return false;
        else
            return true;
    }

    public final boolean onTrigger(Sprite trigger, int flags) {
        super.onTrigger(trigger, flags);

        if (hasFlagsA(SpriteFlags.getCounterA(flags))) {
            GameView.getInstance().onHit();
            setSize(0, 0);
            setAwake(!trigger.isGrounded());
            resetAfterHit();
            trigger.setSize(0, 0);
            GameScreen.collectItem(this);
        } else if (SpriteFlags.isLadder(flags)) {
            if (flags == 10)
                trackTarget(trigger);
            else
                setAwake(!trigger.isGrounded());
            resetAfterHit();
            GameScreen.addScore(30);
        } else {
            int state = getState();
            if (state != 500 && state != 501 && state != 503 && state != 504 && state != 505 && state != 509) {
                setFrameIndex(478);
                setState(4);
                timer = 400;
            }
            GameScreen.addScore(10);
        }

        return true;
    }

    private void resetAfterHit() {
        placeAt(jitter(-5242880), 19660800, 0);
        setFrameIndex(479);
        resetTo(5);
    }

    public final void keyPressed(int key) {
        handleKey(key);
    }

    public final void keyReleased(int key) {
        handleKey(key);
    }

    private void handleKey(int dir) {
        if (getState() == 517) {
            switch (dir) {
                case 0:
                    velocityX = 65536;
                    velocityY = 0;
                    return;
                case 1:
                    velocityX = -65536;
                    velocityY = 0;
                    return;
                case 2:
                    velocityX = 0;
                    velocityY = 65536;
                    return;
                case 3:
                    velocityX = 0;
                    velocityY = -65536;
            }
        } else if (getState() == 512) {
            if (dir == 0 || dir == 1) {
                dirX = Sprite.getPlayer().getX() >= getX() ? 3932160 : -3932160;
                dirY = Sprite.randomChance(50) ? 3932160 : -3932160;
                timer = 1500;
                setState(518);
            }
        }
    }

    public static void spawnShot(GameView view, int kind, int x, int y) {
        Combatant missile = (Combatant)view.spawnObject(x, 26214400, y, -1, kind, true);
        missile.arm();
        missile.setAimY(-32768000);
        missile.setState(12);
        missile.setTargetX(500);
    }

    private void beginPatrol(int minX, int maxX, int burst) {
        bursting = true;
        shotCooldown = 0;
        this.minX = minX;
        this.maxX = maxX;
        this.currentX = minX;
        burstCount = burst;
    }
}
