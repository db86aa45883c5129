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
        setIdleSequence(283);
        setFlipped(true);
        setSize(8, 6);
        setBaseSequence(283);
        setRange(300);
        setDelay(870);
        setFaction(typeCode);
        GameView view = GameScreen.getInstance().getStage();
        firstTarget = (Combatant) view.spawnObject(0, 0, 0, spawnId, 37, true);
        firstTarget.setSpeedFactor(6);
        secondTarget = (Combatant) view.spawnObject(0, 0, 0, spawnId, 37, true);
        secondTarget.setSpeedFactor(6);
        computeTarget();
    }

    public final int getSpriteWidth() {
        return 300;
    }

    public final int getSpriteHeight() {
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
        BattleUnit player = Sprite.getPlayer();
        if (cooldown <= 0 && player.canPerform(47) && isInRange(player, 2621440)) {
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
            if (!isAnimating()) {
                computeTarget();
            }
            break;
        case 5:
            moveDirectional(view, 0, -58982400, 0);
            if (getY() < 0) {
                setY(0);
                setPositionXYZ(randomRange(-5242880) >> 2, 0, 0);
                setActionSequence(facingRight ? 282 : 295);
                setState(6);
            }
            break;
        case 6:
            if (!isAnimating()) {
                if (getHp() <= 0) {
                    setState(8);
                } else {
                    setActionSequence(facingRight ? 281 : 294);
                    setState(7);
                }
            }
            break;
        case 7:
            if (!isAnimating()) {
                if (isInRange(player, 2621440)) {
                    startCooldown(player);
                } else if (facingRight) {
                    computeTarget();
                } else {
                    setIdleSequence(298);
                    setState(508);
                }
            }
            break;
        case 8:
            if (!isAnimating()) {
                view.clearEffects();
                view.advanceLevel();
                setState(9);
            }
            break;
        case 500:
            if (!isAnimating()) {
                setActionSequence(284);
                resetTo(501);
                mode = attempts == 3 ? awayMode : homeMode;
                targetY6 = 0;
                switch (mode) {
                case 0:
                    targetX6 = 32768000;
                    break;

                case 1:
                    targetX6 = 22937600;
                    targetY6 = Sprite.randomChance(50) ? 9830400 : -9830400;
                    break;

                case 2:
                    targetX6 = 32768000;
                    flipSwing = Sprite.randomChance(50);
                    break;

                case 3:
                    targetX6 = 32768000;
                    flipSwing = Sprite.randomChance(50);
                    break;
                }
                swingOffset = 0;
                swingAccum = 0;
                firstTarget.setIdleSequence(276);
            }
            break;
        case 501:
            if (!isAnimating()) {
                facingRight = false;
                setIdleSequence(286);
                setState(502);
            } else {
                if (tryApproach(secondTarget, targetX6, 0, targetY6, 0, 0)) {
                    secondTarget.setSpeedFactor(2);
                    firstTarget.setDelay(2);
                    firstTarget.setIdleSequence(276);
                }
                stepLinkedMotion(player, delta);
            }
            break;
        case 502:
            stepLinkedMotion(player, delta);
            if (!isBlockedAt(secondTarget.getLane()) && Math.abs(secondTarget.getX() - anchorX) <= 0x320000) {
                if (attempts == 3) {
                    attempts = 0;
                    secondTarget.resetState();
                    switch (mode) {
                    case 1:
                        firstTarget.placeAt(anchorX + randomRange(0x320000), anchorY);
                        firstTarget.launch(randomRange(9830400), 16384000, this);
                        break;

                    default:
                        firstTarget.attachTo(this);
                        firstTarget.setDepth(anchorY);
                        firstTarget.launch(firstTarget.randomRange(9830400), 16384000, this);
                        break;
                    }
                    setActionSequence(292);
                    setState(504);
                    Sprite spawned = GameView.getInstance().spawnObject(0, 0, 0, getCenter(), 94, true);
                    spawned.setLink(firstTarget);
                    spawned.startSequence(93, false);
                    spawned.setDepth(Math.max(this.getDepth(), spawned.getDepth()) + 1);
                } else {
                    firstTarget.resetState();
                    secondTarget.resetState();
                    setActionSequence(291);
                    setState(503);
                }
                retreats = 0;
            }
            break;
        case 503:
            if (!isAnimating()) {
                facingRight = true;
                computeTarget();
            }
            break;
        case 504:
            if (!isAnimating()) {
                setIdleSequence(293);
                timer = 4000;
                setState(510);
            }
            break;
        case 505:
            if (!isAnimating()) {
                setActionSequence(facingRight ? 289 : 300);
                setState(506);
            }
            break;
        case 506:
            BattleUnit cursor = view.getCursor();
            if (isInRange(cursor, 0x3c0000) && cursor.canPerform(47)) {
                cursor.isTarget(this, 47);
            }
            if (!isAnimating()) {
                setActionSequence(facingRight ? 288 : 299);
                setState(507);
            }
            break;
        case 507:
            if (!isAnimating()) {
                if (facingRight) {
                    computeTarget();
                } else {
                    setIdleSequence(298);
                    setState(508);
                }
            }
            break;
        case 508:
            faceTarget(firstTarget);
            if (!tryAdvance(view, delta, firstTarget.getX(), firstTarget.getDepth(), 6553600)) {
                boolean done = false;
                if (homeMode != 2 && getHealthPercent() < 50) {
                    done = true;
                    homeMode = 2;
                    awayMode = 3;
                    startAttack();
                    GameView stage = GameView.getInstance();
                    stage.setPaused(true);
                    stage.getCursor().pause();
                    stage.bindSprite(this, 0xC80000);
                    facingRight = true;
                    firstTarget.clearTarget();
                    setState(520);
                    faceTarget(stage.getCursor());
                }
                if (!done) {
                    returnHome();
                }
            }
            break;
        case 509:
            if (!isAnimating()) {
                computeTarget();
            }
            break;
        case 510:
            if (timer < 0) {
                setIdleSequence(298);
                setState(508);
            }
            break;
        case 511:
            if (!isAnimating()) {
                setIdleSequence(293);
                setState(510);
            }
            break;
        case 515:
            faceTarget(player);
            if (!tryAdvance(view, delta, player.getX() + (player.getX() >= anchorX ? -7864320 : 7864320), player.getDepth(), 6553600)) {
                startJump();
            }
            break;
        case 516: {
            int dx = Math.abs(player.getX() - anchorX);
            int dy = Math.abs(player.getDepth() - anchorY);
            if (dx >= 6553600 && dy <= 1310720 && tryLockTarget(view)) {
                startJump();
            } else {
                tryAdvance(view, delta, player.getX() + (player.getX() >= anchorX ? -7864320 : 7864320), player.getDepth(), 6553600);
            }
            break;
        }
        case 517:
            if (isInRange(player, 6553600)) {
                startJump();
            } else {
                faceTarget(player);
                tryStep(delta, player.getX(), player.getDepth(), 6553600);
            }
            break;
        case 518:
            if (timer <= 0) {
                computeTarget();
            } else {
                faceTarget(player);
                if (!tryAdvanceOffset(view, delta, player.getX() + offsetX, player.getDepth() + offsetY, player.getX(), player.getDepth(), 0x3c0000, 6553600)) {
                    computeTarget();
                }
            }
            break;
        case 520:
            if (view.isInputEnabled()) {
                setActionSequence(297);
                setState(521);
            }
            break;
        case 521:
            if (!isAnimating()) {
                view.startShake(90);
                timer = 0;
                setState(522);
            }
            break;
        case 522:
            if (timer <= 0) {
                view.bindSprite(null, 0xC80000);
                view.clearBattle();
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
        setIdleSequence(facingRight ? 287 : 298);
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
            firstTarget.setLink(this);
            firstTarget.resetTimer();
            secondTarget.setLink(this);
            secondTarget.resetTimer();
            faceTarget(Sprite.getPlayer());
            setActionSequence(285);
            setJumpSpeed(262144);
            setState(500);
        } else {
            setIdleSequence(298);
            setState(508);
        }
    }

    private void returnHome() {
        facingRight = true;
        firstTarget.clearTarget();
        setActionSequence(297);
        setState(509);
    }

    private void startCooldown(BattleUnit player) {
        cooldown = 2000;
        faceTarget(player);
        setActionSequence(facingRight ? 290 : 301);
        setState(505);
    }

    public final boolean acceptsCommand(int command) {
        if (super.acceptsCommand(command)) {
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
        if (isLethal(ObjectFactory.typeOf(command))) {
            GameView.getInstance().resetCombo();
            setFlipped(!attacker.isFlipped());
            resetAfterHit();
            GameScreen.collectItem(this);
        } else if (ObjectFactory.isSpecial(command)) {
            if (command == 10) {
                faceTarget(attacker);
            } else {
                setFlipped(!attacker.isFlipped());
            }
            resetAfterHit();
            GameScreen.addScore(30);
        } else {
            if (getState() != 510 && getState() != 511) {
                retreats++;
                cooldown = 2000;
                setActionSequence(facingRight ? 280 : 292);
                setState(4);
            } else {
                setActionSequence(292);
                setState(511);
            }
            faceTarget(attacker);
            GameScreen.addScore(10);
        }
        return true;
    }

    private void resetAfterHit() {
        setPositionXYZ(randomRange(-5242880), 19660800, 0);
        setActionSequence(facingRight ? 279 : 278);
        resetTo(5);
        retreats = 0;
    }

    public final void onAnimationStep(int sequence) {
        setVelocityMagnitude(sequence);
    }

    public final void onAnimationEnd(int sequence) {
        setVelocityMagnitude(sequence);
    }

    private void setVelocityMagnitude(int sequence) {
        int state = getState();
        if (state == 517 || state == 515 || state == 516) {
            if (sequence == 0 || sequence == 1) {
                offsetX = Sprite.getPlayer().getX() >= getX() ? 3932160 : -3932160;
                offsetY = Sprite.randomChance(50) ? 3932160 : -3932160;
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
        if (firstTarget.hasCharges(2)) {
            firstTarget.getSequencePlayer().advance(delta);
            swingAccum += delta << 6;
            switch (mode) {
            default:
                break;
            case 0:
            case 1:
                firstTarget.setLink(secondTarget);
                break;

            case 2: {
                swingOffset = FixedMath.mul(swingAccum, 655360);
                if (flipSwing) {
                    swingOffset = -swingOffset;
                }
                int cos = FixedMath.mul(FixedMath.cosFromAngle(swingOffset), 1966080);
                firstTarget.setLink(secondTarget);
                firstTarget.setDepth(firstTarget.getDepth() + cos);
                break;
            }

            case 3:
                swingOffset = FixedMath.mul(swingAccum, MAX_SWING);
                if (flipSwing) {
                    swingOffset = -swingOffset;
                }
                if (isFlipped()) {
                    swingOffset += 205887;
                }
                int dx = Math.abs(secondTarget.getX() - anchorX);
                int sx = FixedMath.mul(FixedMath.sin(swingOffset), dx);
                int sy = FixedMath.mul(FixedMath.cosFromAngle(swingOffset), dx);
                firstTarget.setPosition(anchorX + sx, secondTarget.getY(), anchorY + sy);
                break;
            }
            if (player.canPerform(48)) {
                firstTarget.copyBounds(Sprite.boundsA);
                player.copyBounds(Sprite.boundsB);
                if (SlotGrid.intersects(Sprite.boundsA, Sprite.boundsB)) {
                    player.isTarget(firstTarget, 48);
                    Sprite spawned = GameView.getInstance().spawnObject(0, 0, 0, getCenter(), 94, true);
                    int maxDepth = Math.max(player.getDepth(), player.getDepth()) + 1;
                    spawned.setPosition(firstTarget.getX() + player.getX() >> 1, firstTarget.getY(), maxDepth);
                    spawned.startSequence(93, false);
                }
            }
        }
    }

}
