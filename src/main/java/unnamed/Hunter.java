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

        setCollision(8, 32);
        loadBox(577);
        playAnim(577);
        setFacing(true);
        setHp(600);
        addFlags(870);
        initTilt(x);
        unnamed.GameView.getInstance().setBossFocus(this);

        phase = 0;
        attempts = 4;
        computeTarget();
    }

    public final int getMaxHp() {
        return 600;
    }

    public final int getSize() {
        return 186;
    }

    public final int getKind() {
        return 1500;
    }

    private void computeTarget() {
        timer = 1000;

        switch (phase) {
            case 0:
                if (getHpPercent() < 50) {
                    playAnim(577);
                    setState(556);
                } else {
                    if (unnamed.Sprite.rollChance(20)) {
                        playAnim(583);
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
        playAnim(577);
        setState(0);
    }

    private void acquireTarget() {
        int[] out = unnamed.Sprite.scratchA;
        unnamed.GameView view = unnamed.GameView.getInstance();
        int target = view.findNearestPathPoint(0, this);
        view.getPathPoint(out, 0, target);
        targetX = out[0];
        targetY = out[1];
        playAnim(583);
        setState(514);
    }

    private void prepareAttack() {
        playAnim(583);
        setState(504);
    }

    private void waitAndFire() {
        playAnim(583);
        setState(506);
    }

    private boolean isOutOfBounds(GameView view) {
        int t0, t1;
        if (posX < targetX) {
            t0 = posX + boxLeft;
            t1 = t0 + boxW;
            return t1 + 1310720 > view.getSectionRight();
        } else {
            t0 = posX + boxLeft;
            return t0 - 1310720 < view.getSectionLeft();
        }
    }

    public final void updateState(unnamed.GameView view, int elapsed) {
        super.updateState(view, elapsed);
        timer -= elapsed;

        unnamed.BattleUnit unit = view.getPlayer();
        switch (getState()) {
            case 0:
                if (timer < 0)
                    computeTarget();
                break;
            case 4:
                if (!isAnimPlaying()) {
                    computeTarget();
                }
                break;
            case 5:
                integrateVelocity(view, 0, -58982400, 0);
                if (getPosY() < -1966080) {
                    setPosY(0);
                    interpolatePrev(mirrorX(-5242880) >> 2, 0, 0);
                    playAnimNoReverse(576);
                    setState(6);
                }
                break;
            case 6:
                if (!isAnimPlaying()) {
                    if (getHp() <= 0) {
                        setState(8);
                    } else {
                        if (isWithinRadius(unit, 4587520) && isSameFacing(unit))
                            playAnimNoReverse(578);
                        else
                            playAnimNoReverse(575);
                        resetTo(7);
                    }
                }
                break;
            case 7:
                if (!isAnimPlaying()) {
                    computeTarget();
                } else {
                    pursue(view, 36, -1, 2);
                }
                break;
            case 8:
                if (!isAnimPlaying()) {
                    view.exitSlowMotion();
                    view.advanceLevel();
                    setState(9);
                }
                break;
            case 9:
                break;
            case 18:
                faceTarget(unit);
                moveToward(view, elapsed, 5898240);
                if (timer < 0)
                    computeTarget();
                break;
            case 501:
                faceTarget(unit);
                if (!tryStepWorldRaw(view, elapsed, targetX, targetY, unit.getPosX(), unit.getPosZ(), 2621440, 5898240))
                    computeTarget();
                break;
            case 502:
                tryStepWorld(view, elapsed, targetX, targetY, 9175040);
                if (timer < 0)
                    computeTarget();
                break;
            case 503:
                if (timer < 0)
                    computeTarget();
                else {
                    faceTarget(unit);
                    slideAlong(view, elapsed, unit.getPosX(), unit.getPosZ(), 5898240, false);
                }
                break;
            case 504:
                faceTarget(unit);
                int dist = getRegionFlags(unit.getPosX(), unit.getPosZ(), 4587520, 655360);
                if (dist == 0) {
                    playAnimNoReverse(571);
                    resetTo(505);
                } else {
                    moveDirectional(view, elapsed, dist, 5898240);
                }
                break;
            case 505:
                if (!isAnimPlaying()) {
                    faceTarget(unnamed.Sprite.getCursorUnit());
                    targetX = getPosX() + mirrorX(-9830400);
                    targetY = getPosZ() + unnamed.FixedMath.mul(
                            unnamed.Sprite.randomSigned() >> 1,
                            9830400);
                    playAnim(583);
                    setState(502);
                } else {
                    pursue(view, 36, -1, 2);
                }
                break;
            case 506:
                if (timer < 0) {
                    int aim = Math.abs(unit.getPosX() - posX);
                    if (aim > 9830400) {
                        returnToIdle();
                    } else {
                        setState(507);
                    }
                } else {
                    faceTarget(unit);
                    int aim = getRectFlags(unit.getPosX(), unit.getPosZ(), 6553600, 9830400, 589824, 720896);
                    if (aim == 0) {
                        playAnimNoReverse(582);
                        setAnimSpeed(39321);
                        setState(509);
                    } else {
                        moveDirectional(view, elapsed, aim, 5898240);
                    }
                }
                break;
            case 507: {
                int aim = getRectFlags(unit.getPosX(), unit.getPosZ(), 1966080, 2621440, 589824, 720896);
                if (aim == 0) {
                    playAnimNoReverse(579);
                    setState(510);
                } else {
                    moveDirectional(view, elapsed, aim, 5898240);
                }
                break;
            }
            case 509:
                if (!isAnimPlaying()) {
                    playAnimNoReverse(581);
                    resetTo(511);
                }
                break;
            case 510:
                if (!isAnimPlaying()) {
                    timer = 800;
                    playAnim(577);
                    setState(513);
                } else {
                    pursue(view, 37, -1, 2);
                }
                break;
            case 511:
                if (!isAnimPlaying()) {
                    playAnimNoReverse(580);
                    setState(512);
                } else {
                    pursue(view, 37, -1, 2);
                }
                break;
            case 512:
                if (!isAnimPlaying()) {
                    timer = 800;
                    playAnim(577);
                    setState(513);
                }
                break;
            case 513:
                if (timer < 0)
                    computeTarget();
                break;
            case 514: {
                if (isOutOfBounds(view) || !tryStepWorld(view, elapsed, targetX, targetY, 5898240)) {
                    faceTarget(unit);
                    timer = 1000;

                    int dx = unit.getPosX() - getPosX();
                    int dy = unit.getPosZ() - getPosZ();
                    int len = unnamed.FixedMath.magnitude(dx, dy);
                    if (len == 0) {
                        prepareAttack();
                        break;
                    }

                    int inv = unnamed.FixedMath.div(17039360, len);
                    targetX = unnamed.FixedMath.mul(dx, inv);
                    targetY = unnamed.FixedMath.mul(dy, inv);
                    faceDirection(dx);
                    retreatStep(view);

                    playAnim(573);
                    setState(515);
                }
                break;
            }
            case 515:
                if (timer < 0) {
                    timer = 200;
                    retreatStep(view);
                    playAnim(572);
                    resetTo(516);
                }
                break;
            case 516:
                if (timer < 0) {
                    timer = 200;
                    retreatStep(view);
                }

                moveWithCollision(view, elapsed, targetX, targetY);
                pursue(view, 38, -1, 2);
                break;
            case 517:
                if (timer < 0)
                    computeTarget();
                break;
            case 550:
                if (isOutOfBounds(view) || !tryStepWorld(view, elapsed, targetX, targetY, 5898240)) {
                    playAnim(577);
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
                    playAnimNoReverse(582);
                    setState(553);
                }
                break;
            case 553:
                if (!isAnimPlaying()) {
                    playAnimNoReverse(581);
                    setState(554);
                }
                break;
            case 554:
                if (!isAnimPlaying()) {
                    view.showPrompt(76);
                    timer = 0;
                    unit.setPose(165);
                    setState(555);
                }
                break;
            case 555:
                if (timer < 0) {
                    unnamed.GameView.getInstance().endBattle();
                    unnamed.Sprite.getCursorUnit().unlockAndIdle();
                    returnToIdle();
                }
                break;
            case 556:
                if (view.isInputEnabled()) {
                    unnamed.GameView.getInstance().startBattle(false);
                    phase = 1;
                    unnamed.Sprite.getCursorUnit().pause();
                    faceTarget(unnamed.Sprite.getCursorUnit());
                    targetX = getPosX() + mirrorX(-2621440);
                    targetY = getPosZ() - 1966080;
                    unnamed.Sprite.getCursorUnit().alignTo(targetX);
                    playAnim(583);
                    setState(550);
                }
                break;
        }
    }

    private void retreatStep(unnamed.GameView view) {
        Sprite dash = view.createObject(posX, posY, posZ, getVariant(), 94, true);
        dash.playAnimNoReverse(90);
        dash.setFacing(isFacingRight());
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
    }

    public final boolean isTarget(Sprite trigger, int flags) {
        int state = getState();
        if (state == 516 || state == 515)
            return false;

        super.isTarget(trigger, flags);
        if (getState() == 516)
            return false;

        setFacing(!trigger.isFacingRight());

        if (takeDamage(SpriteFlags.getCounterA(flags))) {
            unnamed.GameView.getInstance().freezeAll();
            setCollision(0, 0);
            setFacing(!trigger.isFacingRight());
            retreatAndEvade();
            unnamed.GameScreen.collectItem(this);
        } else if (SpriteFlags.isLadder(flags)) {
            if (flags == 10)
                faceTarget(trigger);
            else
                setFacing(!trigger.isFacingRight());
            retreatAndEvade();
            unnamed.GameScreen.addScore(30);
        } else {
            playAnimNoReverse(574);
            setState(4);
            unnamed.GameScreen.addScore(10);
        }
        return true;
    }

    public final void onContact(Sprite attacker) {
    }

    public final void onPush(int key) {
        handleKey(key);
    }

    public final void onMove(int key) {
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

                unnamed.Sprite player = unnamed.Sprite.getCursorUnit();
                int dx = player.getPosX() - getPosX();
                int dy = player.getPosZ() - getPosZ();

                int len = unnamed.FixedMath.sqrt(unnamed.FixedMath.lengthSquared(dx, dy));
                if (len == 0) {
                    if (dx < 0) {
                        targetX = player.getPosX() - 3276800;
                    } else {
                        targetX = player.getPosX() + 3276800;
                    }
                    targetY = player.getPosZ();
                } else {
                    int inv = unnamed.FixedMath.div(3276800, len);
                    targetX = getPosX() + unnamed.FixedMath.mul(dx, inv);
                    targetY = getPosZ() + unnamed.FixedMath.mul(dy, inv);
                }

                playAnim(583);
                setState(501);
                break;
            }
            case 514:
                timer = 1000;
                playAnim(573);
                setState(515);
                break;
            case 516:
                timer = 1200;
                playAnim(577);
                setState(517);
                break;
            case 550:
                playAnim(577);
                setState(551);
                break;
        }
    }

    private void retreatAndEvade() {
        interpolatePrev(mirrorX(-5242880), 19660800, 0);
        playAnimNoReverse(570);
        setState(5);
    }
}
