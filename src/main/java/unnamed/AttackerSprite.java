package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AttackerSprite extends MovingSprite {
    private static final int MAX_SWING = FixedMath.mul(52428, 411775);
    private Combatant secondTarget;
    private Combatant firstTarget;
    private boolean facingRight = true;
    private int homeMode = 0;
    private int awayMode = 1;
    private int mode;
    private boolean flipSwing;
    private int swingOffset;
    private int swingAccum;
    private int targetX6;
    private int targetY6;
    private int offsetX;
    private int offsetY;
    private int attempts = 0;
    private int retreats = 0;
    private int timer;
    private int cooldown;

    public AttackerSprite(int typeCode, int spawnId) {
        super(typeCode, spawnId);
        playAnim(283);
        setFacing(true);
        setCollision(8, 6);
        loadBox(283);
        setHp(300);
        addFlags(870);
        initTilt(typeCode);
        GameView view = GameScreen.getInstance().getLevelState();
        firstTarget = (Combatant) view.createObject(0, 0, 0, spawnId, 37, true);
        firstTarget.clearFlags(6);
        secondTarget = (Combatant) view.createObject(0, 0, 0, spawnId, 37, true);
        secondTarget.clearFlags(6);
        computeTarget();
    }

    public final int getMaxHp() {
        return 300;
    }

    public final int getSize() {
        return 181;
    }

    public final int getKind() {
        return 7000;
    }

    public final void updateState(GameView view, int delta) {
        super.updateState(view, delta);
        int previous = getState();
        timer -= delta;
        cooldown -= delta;
        BattleUnit player = Sprite.getCursorUnit();
        if (cooldown <= 0 && player.canBeHit(47) && isWithinRadius(player, 2621440)) {
            // counter only after being hit and while not busy with another action
            boolean counter;
            if (retreats == 0) {
                counter = false;
            } else {
                switch (getState()) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                case 507:
                case 509:
                case 510:
                case 511:
                case 520:
                case 521:
                case 522:
                    counter = false;
                    break;
                default:
                    counter = true;
                    break;
                }
            }
            if (counter) {
                startCooldown(player);
            }
        }
        switch (previous) {
        case 4:
            if (!isAnimPlaying()) {
                computeTarget();
            }
            break;
        case 5:
            integrateVelocity(view, 0, -58982400, 0);
            if (getPosY() < 0) {
                setPosY(0);
                interpolatePrev(mirrorX(-5242880) >> 2, 0, 0);
                playAnimNoReverse(facingRight ? 282 : 295);
                setState(6);
            }
            break;
        case 6:
            if (!isAnimPlaying()) {
                if (getHp() <= 0) {
                    setState(8);
                } else {
                    playAnimNoReverse(facingRight ? 281 : 294);
                    setState(7);
                }
            }
            break;
        case 7:
            if (!isAnimPlaying()) {
                if (isWithinRadius(player, 2621440)) {
                    startCooldown(player);
                } else if (facingRight) {
                    computeTarget();
                } else {
                    playAnim(298);
                    setState(508);
                }
            }
            break;
        case 8:
            if (!isAnimPlaying()) {
                view.exitSlowMotion();
                view.advanceLevel();
                setState(9);
            }
            break;
        case 500:
            if (!isAnimPlaying()) {
                playAnimNoReverse(284);
                resetTo(501);
                mode = attempts == 3 ? awayMode : homeMode;
                targetY6 = 0;
                switch (mode) {
                case 0:
                    targetX6 = 32768000;
                    break;

                case 1:
                    targetX6 = 22937600;
                    targetY6 = Sprite.rollChance(50) ? 9830400 : -9830400;
                    break;

                case 2:
                    targetX6 = 32768000;
                    flipSwing = Sprite.rollChance(50);
                    break;

                case 3:
                    targetX6 = 32768000;
                    flipSwing = Sprite.rollChance(50);
                    break;
                }
                swingOffset = 0;
                swingAccum = 0;
                firstTarget.playAnim(276);
            }
            break;
        case 501:
            if (!isAnimPlaying()) {
                facingRight = false;
                playAnim(286);
                setState(502);
            } else {
                if (tryApproach(secondTarget, targetX6, 0, targetY6, 0, 0)) {
                    secondTarget.clearFlags(2);
                    firstTarget.addFlags(2);
                    firstTarget.playAnim(276);
                }
                stepLinkedMotion(player, delta);
            }
            break;
        case 502:
            stepLinkedMotion(player, delta);
            if (!movingAway(secondTarget.deltaX()) && Math.abs(secondTarget.getPosX() - posX) <= 0x320000) {
                if (attempts == 3) {
                    attempts = 0;
                    secondTarget.dismiss();
                    switch (mode) {
                    case 1:
                        firstTarget.setPosXZ(posX + mirrorX(0x320000), posZ);
                        firstTarget.launch(mirrorX(9830400), 16384000, this);
                        break;

                    default:
                        firstTarget.copyPos(this);
                        firstTarget.setPosZ(posZ);
                        firstTarget.launch(firstTarget.mirrorX(9830400), 16384000, this);
                        break;
                    }
                    playAnimNoReverse(292);
                    setState(504);
                    Sprite spawned = GameView.getInstance().createObject(0, 0, 0, getVariant(), 94, true);
                    spawned.copyPos(firstTarget);
                    spawned.startAnimWithCode(93, false);
                    spawned.setPosZ(Math.max(this.getPosZ(), spawned.getPosZ()) + 1);
                } else {
                    firstTarget.dismiss();
                    secondTarget.dismiss();
                    playAnimNoReverse(291);
                    setState(503);
                }
                retreats = 0;
            }
            break;
        case 503:
            if (!isAnimPlaying()) {
                facingRight = true;
                computeTarget();
            }
            break;
        case 504:
            if (!isAnimPlaying()) {
                playAnim(293);
                timer = 4000;
                setState(510);
            }
            break;
        case 505:
            if (!isAnimPlaying()) {
                playAnimNoReverse(facingRight ? 289 : 300);
                setState(506);
            }
            break;
        case 506:
            BattleUnit cursor = view.getPlayer();
            if (isWithinRadius(cursor, 0x3c0000) && cursor.canBeHit(47)) {
                cursor.isTarget(this, 47);
            }
            if (!isAnimPlaying()) {
                playAnimNoReverse(facingRight ? 288 : 299);
                setState(507);
            }
            break;
        case 507:
            if (!isAnimPlaying()) {
                if (facingRight) {
                    computeTarget();
                } else {
                    playAnim(298);
                    setState(508);
                }
            }
            break;
        case 508:
            faceTarget(firstTarget);
            if (!tryStepWorld(view, delta, firstTarget.getPosX(), firstTarget.getPosZ(), 6553600)) {
                boolean done = false;
                if (homeMode != 2 && getHpPercent() < 50) {
                    done = true;
                    homeMode = 2;
                    awayMode = 3;
                    GameView stage = GameView.getInstance();
                    stage.startBattle(true);
                    stage.getPlayer().pause();
                    stage.setFocus(this, 0xC80000);
                    facingRight = true;
                    firstTarget.dismiss();
                    setState(520);
                    faceTarget(stage.getPlayer());
                }
                if (!done) {
                    returnHome();
                }
            }
            break;
        case 509:
            if (!isAnimPlaying()) {
                computeTarget();
            }
            break;
        case 510:
            if (timer < 0) {
                playAnim(298);
                setState(508);
            }
            break;
        case 511:
            if (!isAnimPlaying()) {
                playAnim(293);
                setState(510);
            }
            break;
        case 515:
            faceTarget(player);
            if (!tryStepWorld(view, delta, player.getPosX() + (player.getPosX() >= posX ? -7864320 : 7864320), player.getPosZ(), 6553600)) {
                startJump();
            }
            break;
        case 516: {
            int dx = Math.abs(player.getPosX() - posX);
            int dy = Math.abs(player.getPosZ() - posZ);
            if (dx >= 6553600 && dy <= 1310720 && isInView(view)) {
                startJump();
            } else {
                tryStepWorld(view, delta, player.getPosX() + (player.getPosX() >= posX ? -7864320 : 7864320), player.getPosZ(), 6553600);
            }
            break;
        }
        case 517:
            if (isWithinRadius(player, 6553600)) {
                startJump();
            } else {
                faceTarget(player);
                tryStep(delta, player.getPosX(), player.getPosZ(), 6553600);
            }
            break;
        case 518:
            if (timer <= 0) {
                computeTarget();
            } else {
                faceTarget(player);
                if (!tryStepWorldRaw(view, delta, player.getPosX() + offsetX, player.getPosZ() + offsetY, player.getPosX(), player.getPosZ(), 0x3c0000, 6553600)) {
                    computeTarget();
                }
            }
            break;
        case 520:
            if (view.isInputEnabled()) {
                playAnimNoReverse(297);
                setState(521);
            }
            break;
        case 521:
            if (!isAnimPlaying()) {
                view.showPrompt(90);
                timer = 0;
                setState(522);
            }
            break;
        case 522:
            if (timer <= 0) {
                view.setFocus(null, 0xC80000);
                view.endBattle();
                player.unlockAndIdle();
                computeTarget();
            }
            break;
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        super.paint(graphics, x, y);
    }

    private void computeTarget() {
        playAnim(facingRight ? 287 : 298);
        if (attempts + 1 < 3) {
            if (homeMode == 0) {
                setState(515);
                return;
            }
        } else if (awayMode != 1) {
            setState(517);
            return;
        }
        setState(516);
    }

    private void startJump() {
        if (facingRight) {
            attempts++;
            firstTarget.copyPos(this);
            firstTarget.savePrev();
            secondTarget.copyPos(this);
            secondTarget.savePrev();
            faceTarget(Sprite.getCursorUnit());
            playAnimNoReverse(285);
            setAnimSpeed(262144);
            setState(500);
        } else {
            playAnim(298);
            setState(508);
        }
    }

    private void returnHome() {
        facingRight = true;
        firstTarget.dismiss();
        playAnimNoReverse(297);
        setState(509);
    }

    private void startCooldown(BattleUnit player) {
        cooldown = 2000;
        faceTarget(player);
        playAnimNoReverse(facingRight ? 290 : 301);
        setState(505);
    }

    public final boolean canBeHit(int command) {
        if (super.canBeHit(command)) {
            int state = getState();
            if (retreats == 0) {
                if (state != 517 && state != 515 && state != 516 && state != 518 && state != 508 && state != 510 && state != 511) {
                    return false;
                }
                return true;
            }
            if (state != 510 && state != 511) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean isTarget(Sprite attacker, int command) {
        super.isTarget(attacker, command);
        if (takeDamage(SpriteFlags.getCounterA(command))) {
            GameView.getInstance().enterSlowMotion();
            setFacing(!attacker.isFacingRight());
            resetAfterHit();
            GameScreen.collectItem(this);
        } else if (SpriteFlags.isLadder(command)) {
            if (command == 10) {
                faceTarget(attacker);
            } else {
                setFacing(!attacker.isFacingRight());
            }
            resetAfterHit();
            GameScreen.addScore(30);
        } else {
            if (getState() != 510 && getState() != 511) {
                retreats++;
                cooldown = 2000;
                playAnimNoReverse(facingRight ? 280 : 292);
                setState(4);
            } else {
                playAnimNoReverse(292);
                setState(511);
            }
            faceTarget(attacker);
            GameScreen.addScore(10);
        }
        return true;
    }

    private void resetAfterHit() {
        interpolatePrev(mirrorX(-5242880), 19660800, 0);
        playAnimNoReverse(facingRight ? 279 : 278);
        resetTo(5);
        retreats = 0;
    }

    public final void onPush(int sequence) {
        setVelocityMagnitude(sequence);
    }

    public final void onMove(int sequence) {
        setVelocityMagnitude(sequence);
    }

    private void setVelocityMagnitude(int sequence) {
        int state = getState();
        if (state == 517 || state == 515 || state == 516) {
            if (sequence == 0 || sequence == 1) {
                offsetX = Sprite.getCursorUnit().getPosX() >= getPosX() ? 3932160 : -3932160;
                offsetY = Sprite.rollChance(50) ? 3932160 : -3932160;
                timer = 1000;
                setState(518);
            } else if (sequence == 3) {
                startJump();
            }
        } else if (state == 508) {
            returnHome();
        }
    }

    private void stepLinkedMotion(BattleUnit player, int delta) {
        if (firstTarget.hasFlag(2)) {
            firstTarget.getAnim().advance(delta);
            swingAccum += delta << 6;
            switch (mode) {
            default:
                break;
            case 0:
            case 1:
                firstTarget.copyPos(secondTarget);
                break;

            case 2: {
                swingOffset = FixedMath.mul(swingAccum, 655360);
                if (flipSwing) {
                    swingOffset = -swingOffset;
                }
                int cos = FixedMath.mul(FixedMath.cosFromAngle(swingOffset), 1966080);
                firstTarget.copyPos(secondTarget);
                firstTarget.setPosZ(firstTarget.getPosZ() + cos);
                break;
            }

            case 3:
                swingOffset = FixedMath.mul(swingAccum, MAX_SWING);
                if (flipSwing) {
                    swingOffset = -swingOffset;
                }
                if (isFacingRight()) {
                    swingOffset += 205887;
                }
                int dx = Math.abs(secondTarget.getPosX() - posX);
                int sx = FixedMath.mul(FixedMath.sin(swingOffset), dx);
                int sy = FixedMath.mul(FixedMath.cosFromAngle(swingOffset), dx);
                firstTarget.setPos(posX + sx, secondTarget.getPosY(), posZ + sy);
                break;
            }
            if (player.canBeHit(48)) {
                firstTarget.getBounds(Sprite.scratchA);
                player.getBounds(Sprite.scratchB);
                if (SlotGrid.intersects(Sprite.scratchA, Sprite.scratchB)) {
                    player.isTarget(firstTarget, 48);
                    Sprite spawned = GameView.getInstance().createObject(0, 0, 0, getVariant(), 94, true);
                    int maxDepth = Math.max(firstTarget.getPosZ(), player.getPosZ()) + 1;
                    spawned.setPos(firstTarget.getPosX() + player.getPosX() >> 1, firstTarget.getPosY(), maxDepth);
                    spawned.startAnimWithCode(93, false);
                }
            }
        }
    }

}
