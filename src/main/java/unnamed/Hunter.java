package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hunter extends unnamed.MovingSprite {

    private int timer;

    private int phase;

    private int attempts;

    private int targetX;

    private int targetY;


    public Hunter(int x, int y)  {
        super(x, y);

        setSize(8, 32);
        setSpriteIndex(577);
        setAnimation(577);
        setAwake(true);
        setRange(600);
        setLifetime(870);
        setGroup(x);
        unnamed.GameView.getInstance().registerSprite(this);

        phase = 0;
        attempts = 4;
        computeTarget();
    }

    public final int getWidth() {
        return 600;
    }

    public final int getHeight() {
        return 186;
    }

    public final int getKind() {
        return 1500;
    }

    private void computeTarget() {
        timer = 1000;

        switch (phase) {
            case 0:
                if (getEnergy() < 50) {
                    setAnimation(577);
                    setState(556);
                } else {
                    if (unnamed.Sprite.randomChance(20)) {
                        setAnimation(583);
                        startMove(851968);
                    } else if (++attempts >= 4) {
                        acquireTarget();
                        attempts = 0;
                    } else {
                        prepareAttack();
                    }
                }
                break;
            case 1:
                if (++attempts >= 4) {
                    acquireTarget();
                    attempts = 0;
                } else {
                    waitAndFire();
                }
                break;
        }
    }

    private void returnToIdle() {
        // Return to the base pose.
        setAnimation(577);
        setState(0);
    }

    private void acquireTarget() {
        int[] out = unnamed.Sprite.scratch;
        unnamed.GameView view = unnamed.GameView.getInstance();
        int target = view.findTarget(0, this);
        view.readTarget(out, 0, target);
        targetX = out[0];
        targetY = out[1];
        setAnimation(583);
        setState(514);
    }

    private void prepareAttack() {
        setAnimation(583);
        setState(504);
    }

    private void waitAndFire() {
        setAnimation(583);
        setState(506);
    }

    private boolean isOutOfBounds(GameView view) {
        int t0, t1;
        if (posX < targetX) {
            t0 = posX + offsetX;
            t1 = t0 + offsetY;
            return t1 + 1310720 > view.getLevelRight();
        } else {
            t0 = posX + offsetX;
            return t0 - 1310720 < view.getLevelLeft();
        }
    }

    public final void updateState(unnamed.GameView view, int elapsed) {
        super.updateState(view, elapsed);
        timer -= elapsed;

        unnamed.BattleUnit unit = view.getCurrentLevel();
        switch (getState()) {
            case 0:
                if (timer < 0)
                    computeTarget();
                break;
            case 4:
                if (!isAnimating()) {
                    computeTarget();
                }
                break;
            case 5:
                moveDirectional(view, 0, -58982400, 0);
                if (getAltitude() < -1966080) {
                    setGravity(0);
                    placeAt(jitter(-5242880) >> 2, 0, 0);
                    setFrameIndex(576);
                    setState(6);
                }
                break;
            case 6:
                if (!isAnimating()) {
                    if (getHealth() <= 0) {
                        setState(8);
                    } else {
                        if (canReach(unit, 4587520) && isFacing(unit))
                            setFrameIndex(578);
                        else
                            setFrameIndex(575);
                        resetTo(7);
                    }
                }
                break;
            case 7:
                if (!isAnimating()) {
                    computeTarget();
                } else {
                    playEffect(view, 36, -1, 2);
                }
                break;
            case 8:
                if (!isAnimating()) {
                    view.clearScreen();
                    view.flashScreen();
                    setState(9);
                }
                break;
            case 9:
                break;
            case 18:
                trackTarget(unit);
                pursue(view, elapsed, 5898240);
                if (timer < 0)
                    computeTarget();
                break;
            case 501:
                trackTarget(unit);
                if (!approachOffset(view, elapsed, targetX, targetY, unit.getX(), unit.getY(), 2621440, 5898240))
                    computeTarget();
                break;
            case 502:
                approachPoint(view, elapsed, targetX, targetY, 9175040);
                if (timer < 0)
                    computeTarget();
                break;
            case 503:
                if (timer < 0)
                    computeTarget();
                else {
                    trackTarget(unit);
                    moveToPoint(view, elapsed, unit.getX(), unit.getY(), 5898240, false);
                }
                break;
            case 504:
                trackTarget(unit);
                int dist = steerDistance(unit.getX(), unit.getY(), 4587520, 655360);
                if (dist == 0) {
                    setFrameIndex(571);
                    resetTo(505);
                } else {
                    steerTo(view, elapsed, dist, 5898240);
                }
                break;
            case 505:
                if (!isAnimating()) {
                    trackTarget(unnamed.Sprite.getPlayer());
                    targetX = getX() + jitter(-9830400);
                    targetY = getY() + unnamed.FixedMath.mul(
                            unnamed.Sprite.getPlayerHeight() >> 1,
                            9830400);
                    setAnimation(583);
                    setState(502);
                } else {
                    playEffect(view, 36, -1, 2);
                }
                break;
            case 506:
                if (timer < 0) {
                    int aim = Math.abs(unit.getX() - posX);
                    if (aim > 9830400) {
                        returnToIdle();
                    } else {
                        setState(507);
                    }
                } else {
                    trackTarget(unit);
                    int aim = aimDistance(unit.getX(), unit.getY(), 6553600, 9830400, 589824, 720896);
                    if (aim == 0) {
                        setFrameIndex(582);
                        setFlagsTarget(39321);
                        setState(509);
                    } else {
                        steerTo(view, elapsed, aim, 5898240);
                    }
                }
                break;
            case 507: {
                int aim = aimDistance(unit.getX(), unit.getY(), 1966080, 2621440, 589824, 720896);
                if (aim == 0) {
                    setFrameIndex(579);
                    setState(510);
                } else {
                    steerTo(view, elapsed, aim, 5898240);
                }
                break;
            }
            case 509:
                if (!isAnimating()) {
                    setFrameIndex(581);
                    resetTo(511);
                }
                break;
            case 510:
                if (!isAnimating()) {
                    timer = 800;
                    setAnimation(577);
                    setState(513);
                } else {
                    playEffect(view, 37, -1, 2);
                }
                // falls through
            case 511:
                if (!isAnimating()) {
                    setFrameIndex(580);
                    setState(512);
                } else {
                    playEffect(view, 37, -1, 2);
                }
                break;
            case 512:
                if (!isAnimating()) {
                    timer = 800;
                    setAnimation(577);
                    setState(513);
                }
                break;
            case 513:
                if (timer < 0)
                    computeTarget();
                break;
            case 514: {
                if (isOutOfBounds(view) || !approachPoint(view, elapsed, targetX, targetY, 5898240)) {
                    trackTarget(unit);
                    timer = 1000;

                    int dx = unit.getX() - getX();
                    int dy = unit.getY() - getY();
                    int len = unnamed.FixedMath.sqrt(dx, dy);
                    if (len == 0) {
                        prepareAttack();
                        break;
                    }

                    int inv = unnamed.FixedMath.div(17039360, len);
                    targetX = unnamed.FixedMath.mul(dx, inv);
                    targetY = unnamed.FixedMath.mul(dy, inv);
                    setVelocityX(dx);
                    retreatStep(view);

                    setAnimation(573);
                    setState(515);
                }
                break;
            }
            case 515:
                if (timer < 0) {
                    timer = 200;
                    retreatStep(view);
                    setAnimation(572);
                    resetTo(516);
                }
                break;
            case 516:
                if (timer < 0) {
                    timer = 200;
                    retreatStep(view);
                }

                stepToward(view, elapsed, targetX, targetY);
                playEffect(view, 38, -1, 2);
                break;
            case 517:
                if (timer < 0)
                    computeTarget();
                break;
            case 550:
                if (isOutOfBounds(view) || !approachPoint(view, elapsed, targetX, targetY, 5898240)) {
                    setAnimation(577);
                    setState(551);
                }
                break;
            case 551:
                if (unit.isWaiting()) {
                    timer = 600;
                    setState(552);
                }
                break;
            case 552:
                if (timer < 0) {
                    setFrameIndex(582);
                    setState(553);
                }
                break;
            case 553:
                if (!isAnimating()) {
                    setFrameIndex(581);
                    setState(554);
                }
                break;
            case 554:
                if (!isAnimating()) {
                    view.setLevelKey(76);
                    timer = 0;
                    unit.setHeldState(165);
                    setState(555);
                }
                break;
            case 555:
                if (timer < 0) {
                    unnamed.GameView.getInstance().stopMusic();
                    unnamed.Sprite.getPlayer().releaseItem();
                    returnToIdle();
                }
                break;
            case 556:
                if (view.isInputEnabled()) {
                    unnamed.GameView.getInstance().setInputEnabled(false);
                    phase = 1;
                    unnamed.Sprite.getPlayer().pause();
                    trackTarget(unnamed.Sprite.getPlayer());
                    targetX = getX() + jitter(-2621440);
                    targetY = getY() - 1966080;
                    unnamed.Sprite.getPlayer().setTargetX(targetX);
                    setAnimation(583);
                    setState(550);
                }
                break;
        }
    }

    private void retreatStep(unnamed.GameView view) {
        Sprite dash = view.spawnObject(posX, posZ, posY, getLayer(), 94, true);
        dash.setFrameIndex(90);
        dash.setAwake(isGrounded());
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
    }

    public final boolean onTrigger(Sprite trigger, int flags) {
        int state = getState();
        if (state == 516 || state == 515)
            return false;

        super.onTrigger(trigger, flags);
        if (getState() == 516)
            return false;

        setAwake(!trigger.isGrounded());

        if (hasFlagsA(SpriteFlags.getCounterA(flags))) {
            unnamed.GameView.getInstance().onHit();
            setSize(0, 0);
            setAwake(!trigger.isGrounded());
            retreatAndEvade();
            unnamed.GameScreen.collectItem(this);
        } else if (SpriteFlags.isLadder(flags)) {
            if (flags == 10)
                trackTarget(trigger);
            else
                setAwake(!trigger.isGrounded());
            retreatAndEvade();
            unnamed.GameScreen.addScore(30);
        } else {
            setFrameIndex(574);
            setState(4);
            unnamed.GameScreen.addScore(10);
        }
        return true;
    }

    public final void onHitBy(Sprite attacker) {
    }

    public final void keyPressed(int key) {
        handleKey(key);
    }

    public final void keyReleased(int key) {
        handleKey(key);
    }

    private void handleKey(int dir) {
        int state = getState();
        switch (state) {
            case 5:
                return;
            case 18:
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
                        return;
                }
                return;
            case 501: {
                if (phase == 1) {
                    waitAndFire();
                    break;
                }

                unnamed.Sprite player = unnamed.Sprite.getPlayer();
                int dx = player.getX() - getX();
                int dy = player.getY() - getY();

                int len = unnamed.FixedMath.squareRoot(unnamed.FixedMath.lengthSquared(dx, dy));
                if (len == 0) {
                    if (dx < 0) {
                        targetX = player.getX() - 3276800;
                    } else {
                        targetX = player.getX() + 3276800;
                    }
                    targetY = player.getY();
                } else {
                    int inv = unnamed.FixedMath.div(3276800, len);
                    targetX = getX() + unnamed.FixedMath.mul(dx, inv);
                    targetY = getY() + unnamed.FixedMath.mul(dy, inv);
                }

                setAnimation(583);
                setState(501);
                break;
            }
            case 514:
                timer = 1000;
                setAnimation(573);
                setState(515);
                break;
            case 516:
                timer = 1200;
                setAnimation(577);
                setState(517);
                break;
            case 550:
                setAnimation(577);
                setState(551);
                break;
        }
    }

    private void retreatAndEvade() {
        placeAt(jitter(-5242880), 19660800, 0);
        setFrameIndex(570);
        setState(5);
    }
}
