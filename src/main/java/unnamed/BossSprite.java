package unnamed;

public final class BossSprite extends MovingSprite {
    private static final int SPEED_LIMIT = FixedMath.toRadians(1474560);
    private int phase                    = 0;
    private int timer;
    private int moveFlag;
    private int facingFlip;
    private int targetX7;
    private int targetY7;
    private Sprite targetSprite;
    private Combatant player;
    private Combatant partner;
    private int cooldown;
    private int attackCount;
    private int retreatCount;
    private int sweepCount;
    private int[] pointX              = new int[4];
    private int[] pointY              = new int[4];
    private int[] pointOrder          = new int[3];
    private int orderIndex            = 0;

    public BossSprite(int startX, int startY) {
        super(startX, startY);
        setSize(8, 32);
        setAnimation(596);
        setStateFlags(32);
        setFrame(590);
        setFacing(true);
        setWidth(700);
        setHeight(870);
        setBaseX(startX);
        GameView view = GameScreen.getInstance().getLevelState();
        player = (Combatant) view.spawnSprite(0, 0, 0, view.getCurrentLevel(), 52, true);
        player.setMode(2);
        cooldown = 6000;
        computeTarget();
    }

    public final int getWidth4() {
        return 700;
    }

    public final int getHeight4() {
        return 187;
    }

    public final int getKind() {
        return 9000;
    }

    public final void updateState(GameView gameView, int delta) {
        super.updateState(gameView, delta);
        timer -= delta;
        cooldown -= delta;
        if (cooldown <= 0) {
            // Only spawn when no type 7 or type 32 sprite is present.
            if (gameView.findSpriteByType(7) == null && gameView.findSpriteByType(32) == null) {
                int[] bounds = tmpBounds;
                gameView.fillBounds(bounds, 2, 0);
                int fromX = bounds[0];
                int fromY = bounds[1];
                gameView.fillBounds(bounds, 2, 1);
                int toX = bounds[0];
                int toY = bounds[1];
                player.getBounds(bounds);
                int spawnZ = 19660800;
                int spawnX;
                int spawnY;
                // Retry while the spot lies inside the companion's bounds.
                do {
                    spawnX = Sprite.randomRange(fromX, toX);
                    spawnY = Sprite.randomRange(fromY, toY);
                } while (player.hasFlag(2) && SlotGrid.containsPoint(bounds, spawnX, spawnY));
                Sprite spawned = gameView.spawnSprite(spawnX, spawnZ, spawnY, -1, 7, true);
                spawned.setFlags(32);
                spawned.setState(12);
                spawned.resetStatus();
                spawned.setSize(0, 0);
                // Four corner points around the spawned sprite.
                pointX[0] = spawnX - 2621440;
                pointY[0] = spawnY - 1310720;
                pointX[1] = (spawnX - 2621440) + 5898240;
                pointY[1] = pointY[0];
                pointX[2] = pointX[1];
                pointY[2] = (spawnY - 1310720) + 4259840;
                pointX[3] = pointX[0];
                pointY[3] = pointY[2];
            }
            cooldown = 6000;
        }
        BattleUnit cursor = gameView.getCursor();
        switch (getState()) {
            case 0:
                faceTarget(cursor);
                if (timer <= 0) {
                    computeTarget();
                    return;
                }
                return;
            case 5:
                moveTo(gameView, 0, -58982400, 0);
                if (getVelocityY() < 0) {
                    GameScreen.getInstance().getLevelState().setMessage(500);
                    setCounter(0);
                    resetStatus();
                    setAnimIndex(595);
                    setState(6);
                    return;
                }
                return;
            case 6:
                if (!isAnimating()) {
                    if (getHealth() <= 0) {
                        setState(8);
                        return;
                    }
                    setAnimIndex(586);
                    setState(7);
                    return;
                }
                moveTo(gameView, 0, 0, 0);
                return;
            case 7:
                if (!isAnimating()) {
                    setStateFlags(32);
                    if (phase == 1 && getCounter() < 45) {
                        enterRageMode();
                        return;
                    } else if (isInRange(cursor, 4259840)) {
                        beginLeap();
                        return;
                    } else {
                        computeTarget();
                        return;
                    }
                } else {
                    return;
                }
            case 8:
                if (!isAnimating()) {
                    gameView.flushEffects();
                    gameView.advanceLevel();
                    setState(9);
                    return;
                }
                return;
            case 13:
                setVelocityX(pointX[pointOrder[orderIndex]] - x);
                boolean done = false;
                if (!moveTo(gameView, delta, pointX[pointOrder[orderIndex]], pointY[pointOrder[orderIndex]], getAttackPower())) {
                    if (orderIndex < pointOrder.length - 1 && isBlocked(gameView, cursor)) {
                        orderIndex++;
                        return;
                    }
                    done = true;
                } else if (!isBlocked(gameView, cursor)) {
                    done = true;
                }
                if (done) {
                    if (getPreviousState() == 13) {
                        computeTarget();
                        return;
                    }
                    break;
                }
                return;
            case 500:
                if (!pickNearestPoint(gameView, cursor)) {
                    faceTarget(cursor);
                    int destX = cursor.getX() + (x < cursor.getX() ? -4259840 : 4259840);
                    if (!isPathClear(gameView, destX, cursor.getY())) {
                        destX = cursor.getX() + (x < cursor.getX() ? 4259840 : -4259840);
                        if (!isPathClear(gameView, destX, cursor.getY())) {
                            setVelocityMagnitude(800);
                            return;
                        }
                    }
                    if (!moveTo(gameView, delta, destX, cursor.getY(), 4587520)) {
                        beginRetreat();
                        return;
                    }
                    if (Math.abs(cursor.getX() - x) >= 3276800) {
                        return;
                    }
                    int dy = cursor.getY() - y;
                    if (Math.abs(dy) >= 2621440) {
                        return;
                    }
                    if ((dy < 0 && cursor.getVelY() > 0) || (dy > 0 && cursor.getVelY() < 0)) {
                        beginRetreat();
                        return;
                    }
                    return;
                }
                return;
            case 501:
                getAnimator().setAutoReverse(false);
                if (!isAnimating()) {
                    if (hasFlag(16384)) {
                        setVelocityMagnitude(1600);
                        return;
                    }
                    computeTarget();
                    return;
                }
                pursue(gameView, 77, -1, 2);
                return;
            case 502:
                setVelocityX(targetX7 - x);
                if (!moveTo(gameView, delta, targetX7, targetY7, 4587520)) {
                    gameView.fillBounds(tmpBounds, moveFlag, facingFlip);
                    targetX7 = x;
                    targetY7 = tmpBounds[1];
                    faceTarget(cursor);
                    beginDrop(gameView);
                    return;
                }
                return;
            case 503:
                if (!moveTo(gameView, delta, x, targetY7, 4587520)) {
                    computeTarget();
                    return;
                } else if (!isAnimating()) {
                    if (hasFlag(16384)) {
                        setVelocityMagnitude(1600);
                        return;
                    } else {
                        beginDrop(gameView);
                        return;
                    }
                } else {
                    tryApproach(partner, 16384000, 0, 0, 16, 2);
                    return;
                }
            case 504:
                faceTarget(cursor);
                if (!isInRange(cursor, 5242880)) {
                    int abs = Math.abs(cursor.getX() - x);
                    int magnitude = FixedMath.magnitude(abs, cursor.getY() - y);
                    if (magnitude > 0 && FixedMath.cos(FixedMath.mul(FixedMath.div(abs, magnitude), 65536)) < SPEED_LIMIT) {
                        setAnimIndex(593);
                        setState(505);
                        return;
                    }
                }
                moveTo(gameView, delta, cursor.getX() + (x < cursor.getX() ? -5242880 : 5242880), cursor.getY(), 4587520);
                return;
            case 505:
                if (!isAnimating()) {
                    beginPounce(cursor);
                    return;
                }
                return;
            case 506:
                if (!isAnimating()) {
                    computeTarget();
                    return;
                }
                tryApproachOffset(player, targetX7, targetY7, 52428, -65536000, 1024, 2, 1);
                return;
            case 507:
                if (!moveTo(gameView, delta, player.getX() + Sprite.createSprite(-1638400, player.isFacingRight()), player.getY(), 4587520)) {
                    faceTarget(player);
                    player.release();
                    setStateFlags(32);
                    setAnimIndex(591);
                    setState(508);
                    return;
                }
                return;
            case 508:
                if (!isAnimating()) {
                    if (phase == 0 && getCounter() < 75) {
                        enterRageMode();
                        return;
                    } else {
                        computeTarget();
                        return;
                    }
                } else {
                    return;
                }
            case 509:
            case 511:
                if (!pickNearestPoint(gameView, cursor)) {
                    faceTarget(cursor);
                    boolean reached = false;
                    boolean isPursuing = getState() == 509;
                    int dy;
                    if (!moveTo(gameView, delta, cursor.getX() + (x < cursor.getX() ? -3276800 : 3276800), cursor.getY(), getAttackPower())
                            || Math.abs(cursor.getX() - x) < 3276800 && Math.abs(dy = cursor.getY() - y) < 2621440
                            && (dy < 0 && cursor.getVelY() > 0 || dy > 0 && cursor.getVelY() < 0)) {
                        reached = true;
                    }
                    if (reached) {
                        if (isPursuing) {
                            beginSpinAttack();
                            return;
                        } else {
                            beginSlamAttack();
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 510:
                if (!isAnimating()) {
                    if (hasFlag(16384)) {
                        setVelocityMagnitude(1600);
                        return;
                    }
                    computeTarget();
                    return;
                }
                pursue(gameView, 73, -1, 2);
                return;
            case 512:
                if (!isAnimating()) {
                    if (isNear(cursor, 4587520, 786432)) {
                        setAnimIndex(597);
                        setPhaseState(513);
                        return;
                    }
                    computeTarget();
                    return;
                }
                pursue(gameView, 74, -1, 2);
                return;
            case 513:
                if (!isAnimating()) {
                    if (hasFlag(16384)) {
                        setVelocityMagnitude(1600);
                        return;
                    }
                    computeTarget();
                    return;
                }
                pursue(gameView, 75, -1, 2);
                return;
            case 514:
                faceTarget(cursor);
                moveTo(gameView, delta, cursor.getX(), cursor.getY(), getAttackPower());
                if (isNear(cursor, 1966080, 327680)) {
                    beginLeap();
                    return;
                }
                return;
            case 515:
                if (!isAnimating()) {
                    if (hasFlag(16384)) {
                        setVelocityMagnitude(1600);
                        return;
                    }
                    computeTarget();
                    return;
                }
                pursue(gameView, 78, -1, 2);
                return;
            case 516:
                if (timer > 0) {
                    faceTarget(targetSprite);
                    moveTo(gameView, delta, targetSprite.getX(), targetSprite.getY(), 0, 0, 3276800, getAttackPower());
                    return;
                }
                break;
            case 517:
                if (timer > 0) {
                    faceTarget(cursor);
                    if (!moveTo(gameView, delta, targetX7, targetY7, getAttackPower())) {
                        break;
                    }
                    return;
                }
                break;
            case 600:
                if (gameView.isInputEnabled()) {
                    faceTarget(cursor);
                    if (phase == 1) {
                        setAnimIndex(593);
                    } else {
                        setAnimIndex(585);
                    }
                    setState(601);
                    return;
                }
                return;
            case 601:
                if (!isAnimating()) {
                    if (phase == 1) {
                        gameView.playSound(97);
                    } else {
                        gameView.playSounds(94, 95, 96);
                    }
                    timer = 0;
                    setState(602);
                    return;
                }
                return;
            case 602:
                if (timer <= 0) {
                    gameView.addSprite(null, 13107200);
                    gameView.resetCamera();
                    cursor.unlockAndIdle();
                    if (phase == 1) {
                        beginPounce(cursor);
                        return;
                    } else {
                        computeTarget();
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
        restorePreviousState();
    }

    private void computeTarget() {
        setFrame(player.hasFlag(2) ? 600 : 594);
        if (phase == 0) {
            if (player.hasFlag(2)) {
                startSwoop();
                return;
            } else if (attackCount < 2) {
                setState(500);
                attackCount++;
                return;
            } else if (retreatCount < 1) {
                int destX = 0;
                GameView level = GameView.getInstance();
                Sprite hero = Sprite.getPlayer();
                int side = level.pickSide(0, this);
                level.fillBounds(tmpBounds, 0, side);
                int cornerX = tmpBounds[0];
                if (hero.getX() < cornerX) {
                    destX = cornerX + Sprite.randomRange(5242880, 7864320);
                } else {
                    destX = cornerX - Sprite.randomRange(5242880, 7864320);
                }
                targetX7 = destX;
                targetY7 = tmpBounds[1];
                moveFlag = 0;
                facingFlip = side == 0 ? 1 : 0;
                setState(502);
                retreatCount++;
                return;
            } else {
                resetCounters();
                computeTarget();
                return;
            }
        } else if (phase == 1) {
            if (attackCount < 1) {
                if (player.hasFlag(2)) {
                    startSwoop();
                    return;
                }
                setState(500);
                attackCount++;
                return;
            } else if (retreatCount < 1) {
                if (player.hasFlag(2)) {
                    startSwoop();
                    return;
                }
                setState(504);
                retreatCount++;
                return;
            } else if (sweepCount < 1) {
                setState(509);
                sweepCount++;
                return;
            } else {
                resetCounters();
                computeTarget();
                return;
            }
        } else if (attackCount < 1) {
            setState(509);
            attackCount++;
            return;
        } else if (retreatCount < 2) {
            setState(511);
            retreatCount++;
            return;
        } else if (sweepCount < 1) {
            setState(514);
            sweepCount++;
            return;
        } else {
            resetCounters();
            setVelocityMagnitude(1500);
            return;
        }
    }

    private boolean isPathClear(GameView gameView, int destX, int destY) {
        int dx = destX - x;
        int dy = destY - y;
        int[] bounds = tmpBounds;
        getBounds(bounds);
        bounds[0] = bounds[0] + dx;
        bounds[1] = bounds[1] + dx;
        bounds[2] = bounds[2] + dy;
        bounds[3] = bounds[3] + dy;
        return gameView.isBlockedRect(bounds, 32);
    }

    private void resetCounters() {
        attackCount = 0;
        retreatCount = 0;
        sweepCount = 0;
    }

    private void setVelocityMagnitude(int duration) {
        timer = duration;
        setFrame(player.hasFlag(2) ? 596 : 590);
        setState(0);
    }

    private void beginLeap() {
        setAnimIndex(585);
        setPhaseState(515);
    }

    private void beginRetreat() {
        setAnimIndex(589);
        setPhaseState(501);
    }

    private void beginPounce(BattleUnit cursor) {
        setAnimIndex(592);
        setPhaseState(506);
        targetX7 = cursor.getX();
        targetY7 = cursor.getY();
    }

    private void startSwoop() {
        faceTarget(player);
        setState(507);
    }

    private void beginDrop(GameView gameView) {
        partner = gameView.createCombatant(53, -1);
        setAnimIndex(599);
        setPhaseState(503);
    }

    private void beginSpinAttack() {
        setAnimIndex(598);
        setPhaseState(510);
    }

    private void beginSlamAttack() {
        setAnimIndex(598);
        setSoundFlag(81920);
        setPhaseState(512);
    }

    private int getAttackPower() {
        if (phase == 2) {
            return 4915200;
        }
        return 4587520;
    }

    private boolean pickNearestPoint(GameView gameView, BattleUnit cursor) {
        if (!isBlocked(gameView, cursor)) {
            return false;
        }
        int nearest = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            int dx = Math.abs(x - pointX[i]);
            int dy = Math.abs(y - pointY[i]);
            int distance = ((dx >> 16) * (dx >> 16)) + ((dy >> 16) * (dy >> 16));
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = i;
            }
        }
        pointOrder[0] = nearest;
        pointOrder[1] = (Sprite.rollChance(50) ? nearest + 1 : nearest + 3) % 4;
        pointOrder[2] = (nearest + 2) % 4;
        orderIndex = 0;
        if (getState() != 13) {
            clearTarget();
        }
        setState(13);
        return true;
    }

    private boolean isBlocked(GameView gameView, BattleUnit playerUnit) {
        Sprite obstacle = gameView.findSpriteByType(7);
        if (obstacle == null || !obstacle.hasFlag(2) || obstacle.getVelocityY() > 0) {
            return false;
        }
        int[] ownBounds = tmpBounds;
        int[] unitBounds = tmpBounds2;
        getBounds(ownBounds);
        playerUnit.getBounds(unitBounds);
        int left = obstacle.getLeft();
        int right = left + obstacle.getWidth();
        int top = obstacle.getTop();
        int bottom = top + obstacle.getHeight();
        if ((ownBounds[1] <= left && unitBounds[1] <= left) || ((ownBounds[0] >= right && unitBounds[0] >= right) || ((ownBounds[3] <= top && unitBounds[3] <= top) || (ownBounds[2] >= bottom && unitBounds[2] >= bottom)))) {
            return false;
        }
        return true;
    }

    public final boolean isActive(int i) {
        return super.isActive(i);
    }

    public final boolean isTarget(Sprite sprite, int attackType) {
        super.isTarget(sprite, attackType);
        if (getState() == 515 || attackType != 24) {
            return false;
        }
        if (!player.isStunned()) {
            player.moveToward(x, 6553600, y);
            player.launch(Sprite.createSprite(6553600, !isFacingRight()), 3276800, this);
        }
        ((BattleUnit) sprite).cancelAction();
        setFacing(!sprite.isFacingRight());
        if (takeDamage(SpriteFlags.getDamage(attackType))) {
            GameView.getInstance().resetLevel();
            setSize(0, 0);
            enterIdleRage();
            cooldown = Integer.MAX_VALUE;
            GameScreen.collectItem(this);
        } else {
            enterIdleRage();
            GameScreen.addScore(30);
        }
        return true;
    }

    private void enterIdleRage() {
        setPosition(relativeX(-3932160), 12451840, 0);
        setAnimIndex(584);
        setState(5);
        setStateFlags(0);
    }

    public final void onBoss(Sprite sprite, int direction) {
        if (sprite.getTypeId() == 52 && getState() == 507) {
            setStateFlags(0);
        } else if (getState() == 503) {
            computeTarget();
        } else if (getState() != 517) {
            clearTarget();
            if (direction != 3 && y <= sprite.getY()) {
                if (direction == 2 || y < sprite.getY()) {
                    targetY7 = getY() + 3276800;
                }
            } else {
                targetY7 = getY() - 3276800;
            }
            if (Sprite.getPlayer().getX() > x) {
                targetX7 = getX() + 3276800;
            } else {
                targetX7 = getX() - 3276800;
            }
            timer = 1500;
            setState(517);
        }
    }

    public final void onKeyPressed(int key) {
        handleInput(key);
    }

    public final void onKeyReleased(int key) {
        handleInput(key);
    }

    private void handleInput(int key) {
        if (key == 0 || key == 1) {
            switch (getState()) {
                case 500:
                    beginRetreat();
                    return;
                case 504:
                    Sprite hero = Sprite.getPlayer();
                    targetX7 = hero.getX() >= getX() ? 3276800 : -3276800;
                    targetY7 = Sprite.rollChance(50) ? 3276800 : -3276800;
                    targetSprite = hero;
                    clearTarget();
                    timer = 1500;
                    setState(517);
                    return;
                case 509:
                    beginSpinAttack();
                    return;
                case 511:
                    beginSlamAttack();
                    return;
                case 514:
                    beginLeap();
                    return;
                default:
                    return;
            }
        }
    }

    private void enterRageMode() {
        GameView level = GameView.getInstance();
        level.setInputEnabled(true);
        level.getCursor().lockControls();
        level.addSprite(this, 13107200);
        phase++;
        setState(600);
        resetCounters();
    }
}
