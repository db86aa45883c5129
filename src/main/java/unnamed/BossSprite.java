/*
 * Runs a boss enemy as a state machine driven by updateState, which switches on the current state
 * each tick and moves between approach, attack, throw, fetch, knockback, cutscene and death
 * states. chooseNextMove picks the next action from a fixed per-phase sequence tracked by three
 * counters, and enterRageMode raises phase at HP thresholds, changing that sequence and move
 * speed. In parallel, a cooldown spawns a type 7 obstacle and records four corner points around
 * it; when that obstacle lies between boss and player, pickNearestPoint saves the current state
 * and detours around the corners in state 13. Hits come in through takeHit, and contact or
 * blocking callbacks redirect the current action.
 */
package unnamed;

public final class BossSprite extends MovingSprite {
    /**
     * Angle threshold used in state 504: the item throw starts only when the line to the player is
     * within this angle of the X axis.
     */
    private static final int ANGLE_LIMIT = FixedMath.toRadians(1474560);
    /**
     * Rage level, raised by enterRageMode: 0 at start, 1 below 75% HP, 2 below 45% HP.
     */
    private int phase                    = 0;
    /**
     * Counts down by delta each update; idle (state 0) and the timed detours 516 and 517 end when
     * it reaches zero or below.
     */
    private int timer;
    private int pathId;
    private int pointIndex;
    private int targetX;
    private int targetZ;
    private Sprite targetSprite;
    private Combatant item;
    private Combatant projectile;
    /**
     * Time left before the next obstacle spawn attempt; reset to 6000 after each attempt and set
     * to Integer.MAX_VALUE on defeat so spawning effectively stops.
     */
    private int cooldown;
    /**
     * How many times each slot of the current phase's move sequence has run; all three are cleared
     * together when the sequence completes or the phase changes.
     */
    private int firstMoveCount;
    private int secondMoveCount;
    private int thirdMoveCount;
    /**
     * Corners of the rectangle around the last spawned obstacle, indexed 0 to 3 going around it,
     * used as detour waypoints.
     */
    private int[] pointX              = new int[4];
    private int[] pointZ              = new int[4];
    /**
     * Detour route chosen by pickNearestPoint as corner indices; orderIndex is the position in
     * this route.
     */
    private int[] pointOrder          = new int[3];
    private int orderIndex            = 0;

    public BossSprite(int type, int variant) {
        super(type, variant);
        setCollision(8, 32);
        loadBox(596);
        setBlockMask(32);
        playAnim(590);
        setFacing(true);
        setHp(700);
        addFlags(870);
        initShadow(type);
        GameView view = GameScreen.getInstance().getLevelState();
        // The boss owns one thrown item for its whole life; flag 2 is cleared so chooseNextMove
        // does not start by fetching it.
        item = (Combatant) view.createObject(0, 0, 0, view.getCurrentLevel(), 52, true);
        item.clearFlags(2);
        cooldown = 6000;
        // Starts the first move right away, so the boss never waits in its initial state.
        chooseNextMove();
    }

    public final int getMaxHp() {
        return 700;
    }

    public final int getHudIcon() {
        return 187;
    }

    public final int getScoreValue() {
        return 9000;
    }

    public final void updateState(GameView gameView, int delta) {
        super.updateState(gameView, delta);
        timer -= delta;
        cooldown -= delta;
        // The cooldown is reset whether or not a spawn happened, so a blocked attempt waits
        // another full period.
        if (cooldown <= 0) {
            // Only spawn when no type 7 or type 32 sprite is present.
            if (gameView.findByType(7) == null && gameView.findByType(32) == null) {
                int[] bounds = Sprite.scratchA;
                // The spawn point is picked uniformly inside the box spanned by points 0 and 1 of
                // path 2.
                gameView.getPathPoint(bounds, 2, 0);
                int fromX = bounds[0];
                int fromY = bounds[1];
                gameView.getPathPoint(bounds, 2, 1);
                int toX = bounds[0];
                int toY = bounds[1];
                item.getBounds(bounds);
                int spawnHeight = 19660800;
                int spawnX;
                int spawnY;
                // Retry while the spot lies inside the item's bounds.
                do {
                    spawnX = Sprite.randomRange(fromX, toX);
                    spawnY = Sprite.randomRange(fromY, toY);
                } while (item.hasFlag(2) && SlotGrid.containsPoint(bounds, spawnX, spawnY));
                Sprite spawned = gameView.createObject(spawnX, spawnHeight, spawnY, -1, 7, true);
                spawned.addFlags(32);
                spawned.setState(12);
                spawned.savePrev();
                spawned.setCollision(0, 0);
                // Four corner points around the spawned sprite.
                pointX[0] = spawnX - 2621440;
                pointZ[0] = spawnY - 1310720;
                pointX[1] = (spawnX - 2621440) + 5898240;
                pointZ[1] = pointZ[0];
                pointX[2] = pointX[1];
                pointZ[2] = (spawnY - 1310720) + 4259840;
                pointX[3] = pointX[0];
                pointZ[3] = pointZ[2];
            }
            cooldown = 6000;
        }
        BattleUnit player = gameView.getPlayer();
        // Cases that break instead of returning fall through to restoreState below, returning to
        // the state saved before a detour.
        switch (getState()) {
            case 0:
                faceTarget(player);
                if (timer <= 0) {
                    chooseNextMove();
                    return;
                }
                return;
            case 5:
                // Knockback fall: the downward acceleration is applied each tick until height goes
                // below zero, then the boss is snapped to ground and the landing animation starts.
                integrateVelocity(gameView, 0, -58982400, 0);
                if (getPosY() < 0) {
                    GameScreen.getInstance().getLevelState().startShake(500);
                    setPosY(0);
                    savePrev();
                    playAnimOnce(595);
                    setState(6);
                    return;
                }
                return;
            case 6:
                if (!isAnimPlaying()) {
                    // The player is released only after landing, and a boss at zero HP goes to the
                    // death state instead of getting up.
                    player.unlockAndIdle();
                    if (getHp() <= 0) {
                        setState(8);
                        return;
                    }
                    playAnimOnce(586);
                    setState(7);
                    return;
                }
                integrateVelocity(gameView, 0, 0, 0);
                return;
            case 7:
                if (!isAnimPlaying()) {
                    // Restores the block mask that startKnockback cleared, before any further
                    // action.
                    setBlockMask(32);
                    // Second rage check, which only applies once the first has already moved phase
                    // to 1.
                    if (phase == 1 && getHpPercent() < 45) {
                        enterRageMode();
                        return;
                    } else if (isWithinRadius(player, 4259840)) {
                        beginLeap();
                        return;
                    } else {
                        chooseNextMove();
                        return;
                    }
                } else {
                    return;
                }
            case 8:
                if (!isAnimPlaying()) {
                    gameView.exitSlowMotion();
                    gameView.advanceLevel();
                    setState(9);
                    return;
                }
                return;
            case 13:
                // Walks toward the current detour corner and faces along X toward it.
                faceDirection(pointX[pointOrder[orderIndex]] - posX);
                boolean done = false;
                if (!tryStepWorld(gameView, delta, pointX[pointOrder[orderIndex]], pointZ[pointOrder[orderIndex]], getMoveSpeed())) {
                    // On reaching a corner, go to the next one only while the obstacle still
                    // blocks; after the third corner, or once unblocked, the detour ends.
                    if (orderIndex < pointOrder.length - 1 && isBlocked(gameView, player)) {
                        orderIndex++;
                        return;
                    }
                    done = true;
                } else if (!isBlocked(gameView, player)) {
                    done = true;
                }
                if (done) {
                    // If the detour began from state 13 itself, there is no earlier action to
                    // restore, so a fresh move is picked instead.
                    if (getSavedState() == 13) {
                        chooseNextMove();
                        return;
                    }
                    break;
                }
                return;
            case 500:
                // pickNearestPoint returning true means a detour was started this tick, so the
                // approach is skipped.
                if (!pickNearestPoint(gameView, player)) {
                    faceTarget(player);
                    // Aims for a spot 4259840 beside the player on the boss's own side; if that
                    // area is not free, the far side is tried, and if both are occupied the boss
                    // idles for 800.
                    int destX = player.getPosX() + (posX < player.getPosX() ? -4259840 : 4259840);
                    if (!isPathClear(gameView, destX, player.getPosZ())) {
                        destX = player.getPosX() + (posX < player.getPosX() ? 4259840 : -4259840);
                        if (!isPathClear(gameView, destX, player.getPosZ())) {
                            idleFor(800);
                            return;
                        }
                    }
                    if (!tryStepWorld(gameView, delta, destX, player.getPosZ(), 4587520)) {
                        beginAttack();
                        return;
                    }
                    // Early attack: within 3276800 on X and 2621440 on Z while the player moves
                    // toward the boss on Z (player below and moving up, or above and moving down).
                    if (Math.abs(player.getPosX() - posX) >= 3276800) {
                        return;
                    }
                    int dy = player.getPosZ() - posZ;
                    if (Math.abs(dy) >= 2621440) {
                        return;
                    }
                    if ((dy < 0 && player.getMoveZ() > 0) || (dy > 0 && player.getMoveZ() < 0)) {
                        beginAttack();
                        return;
                    }
                    return;
                }
                return;
            case 501:
                // Hits are applied every tick while the attack animation plays; once it ends, flag
                // 16384 makes the boss rest 1600 before the next move.
                getAnim().setReversed(false);
                if (!isAnimPlaying()) {
                    if (hasFlag(16384)) {
                        idleFor(1600);
                        return;
                    }
                    chooseNextMove();
                    return;
                }
                hitTargets(gameView, 77, -1, 2);
                return;
            case 502:
                faceDirection(targetX - posX);
                // When the walk to the chosen X ends, the target becomes the Z of the other end of
                // path 0 at the current X, and the projectile throw starts.
                if (!tryStepWorld(gameView, delta, targetX, targetZ, 4587520)) {
                    gameView.getPathPoint(Sprite.scratchA, pathId, pointIndex);
                    targetX = posX;
                    targetZ = Sprite.scratchA[1];
                    faceTarget(player);
                    beginThrowProjectile(gameView);
                    return;
                }
                return;
            case 503:
                // Walks along Z only; reaching targetZ ends the throw sequence even while the
                // animation still plays.
                if (!tryStepWorld(gameView, delta, posX, targetZ, 4587520)) {
                    chooseNextMove();
                    return;
                } else if (!isAnimPlaying()) {
                    if (hasFlag(16384)) {
                        idleFor(1600);
                        return;
                    } else {
                        beginThrowProjectile(gameView);
                        return;
                    }
                } else {
                    // The projectile spawned in beginThrowProjectile is offered for launch on
                    // every tick of the throw animation.
                    tryLaunch(projectile, 16384000, 0, 0, 16, 2);
                    return;
                }
            case 504:
                faceTarget(player);
                if (!isWithinRadius(player, 5242880)) {
                    int distX = Math.abs(player.getPosX() - posX);
                    int distance = FixedMath.magnitude(distX, player.getPosZ() - posZ);
                    // The cosine of the angle is distX over distance, e.g. distX 3 and distance 5
                    // give about 53 degrees; the throw starts only below ANGLE_LIMIT, and distance
                    // 0 skips the check to avoid dividing by zero.
                    if (distance > 0 && FixedMath.acos(FixedMath.mul(FixedMath.div(distX, distance), 65536)) < ANGLE_LIMIT) {
                        playAnimOnce(593);
                        setState(505);
                        return;
                    }
                }
                // Otherwise keeps moving to a spot 5242880 beside the player on the boss's side.
                tryStepWorld(gameView, delta, player.getPosX() + (posX < player.getPosX() ? -5242880 : 5242880), player.getPosZ(), 4587520);
                return;
            case 505:
                if (!isAnimPlaying()) {
                    beginThrowItem(player);
                    return;
                }
                return;
            case 506:
                if (!isAnimPlaying()) {
                    chooseNextMove();
                    return;
                }
                // The item is lobbed toward the player position stored when the throw began, not
                // where the player is now.
                tryLobProjectile(item, targetX, targetZ, 52428, -65536000, 1024, 2, 1);
                return;
            case 507:
                // Walks to a point 1638400 beside the item, on a side set by the item's facing,
                // then picks it up; the block mask is restored because contact with the item in
                // state 507 clears it.
                if (!tryStepWorld(gameView, delta, item.getPosX() + Sprite.signed(-1638400, item.isFacingLeft()), item.getPosZ(), 4587520)) {
                    faceTarget(item);
                    item.dismiss();
                    setBlockMask(32);
                    playAnimOnce(591);
                    setState(508);
                    return;
                }
                return;
            case 508:
                if (!isAnimPlaying()) {
                    // First rage check, made only after the item is back in hand.
                    if (phase == 0 && getHpPercent() < 75) {
                        enterRageMode();
                        return;
                    } else {
                        chooseNextMove();
                        return;
                    }
                } else {
                    return;
                }
            case 509:
            case 511:
                if (!pickNearestPoint(gameView, player)) {
                    faceTarget(player);
                    boolean reached = false;
                    // The same approach serves both attacks; only the state decides spin (509) or
                    // slam (511).
                    boolean spinAttack = getState() == 509;
                    int dy;
                    if (!tryStepWorld(gameView, delta, player.getPosX() + (posX < player.getPosX() ? -3276800 : 3276800), player.getPosZ(), getMoveSpeed())
                            || Math.abs(player.getPosX() - posX) < 3276800 && Math.abs(dy = player.getPosZ() - posZ) < 2621440
                            && (dy < 0 && player.getMoveZ() > 0 || dy > 0 && player.getMoveZ() < 0)) {
                        reached = true;
                    }
                    if (reached) {
                        if (spinAttack) {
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
                if (!isAnimPlaying()) {
                    if (hasFlag(16384)) {
                        idleFor(1600);
                        return;
                    }
                    chooseNextMove();
                    return;
                }
                hitTargets(gameView, 73, -1, 2);
                return;
            case 512:
                if (!isAnimPlaying()) {
                    // A slam that ends with the player still near chains into a follow-up attack
                    // (513) instead of a new move.
                    if (isNear(player, 4587520, 786432)) {
                        playAnimOnce(597);
                        resetTo(513);
                        return;
                    }
                    chooseNextMove();
                    return;
                }
                hitTargets(gameView, 74, -1, 2);
                return;
            case 513:
                if (!isAnimPlaying()) {
                    if (hasFlag(16384)) {
                        idleFor(1600);
                        return;
                    }
                    chooseNextMove();
                    return;
                }
                hitTargets(gameView, 75, -1, 2);
                return;
            case 514:
                faceTarget(player);
                tryStepWorld(gameView, delta, player.getPosX(), player.getPosZ(), getMoveSpeed());
                // In phase 2 the boss chases the player directly and leaps once close.
                if (isNear(player, 1966080, 327680)) {
                    beginLeap();
                    return;
                }
                return;
            case 515:
                if (!isAnimPlaying()) {
                    if (hasFlag(16384)) {
                        idleFor(1600);
                        return;
                    }
                    chooseNextMove();
                    return;
                }
                hitTargets(gameView, 78, -1, 2);
                return;
            case 516:
                // Circles around targetSprite at the offset set by handleBlocked until the timer
                // runs out, then restores the saved state.
                if (timer > 0) {
                    faceTarget(targetSprite);
                    tryStepAround(gameView, delta, targetSprite.getPosX() + targetX, targetSprite.getPosZ() + targetZ, targetSprite.getPosX(), targetSprite.getPosZ(), 3276800, getMoveSpeed());
                    return;
                }
                break;
            case 517:
                if (timer > 0) {
                    faceTarget(player);
                    // Sidestep set up by onContactWith; ends at the target or when the timer
                    // expires, then restores the saved state.
                    if (!tryStepWorld(gameView, delta, targetX, targetZ, getMoveSpeed())) {
                        break;
                    }
                    return;
                }
                break;
            case 600:
                // Rage cutscene: waits for the camera to reach the boss before the roar animation.
                if (gameView.isCameraSettled()) {
                    faceTarget(player);
                    if (phase == 1) {
                        playAnimOnce(593);
                    } else {
                        playAnimOnce(585);
                    }
                    setState(601);
                    return;
                }
                return;
            case 601:
                if (!isAnimPlaying()) {
                    if (phase == 1) {
                        gameView.showPrompt(97);
                    } else {
                        gameView.showPrompts(94, 95, 96);
                    }
                    // Zeroing the timer makes state 602 finish on the next update, since delta is
                    // subtracted first.
                    timer = 0;
                    setState(602);
                    return;
                }
                return;
            case 602:
                if (timer <= 0) {
                    gameView.setFocus(null, 13107200);
                    gameView.stopShake();
                    gameView.endCutscene();
                    player.unlockAndIdle();
                    if (phase == 1) {
                        // After the first rage the boss opens with an item throw; after the second
                        // it resumes its move sequence.
                        beginThrowItem(player);
                        return;
                    } else {
                        chooseNextMove();
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
        restoreState();
    }

    /**
     * Picks the next action from the phase's sequence. Phase 0 runs approach twice then the corner
     * walk once; phase 1 runs approach, item throw and spin once each; phase 2 runs spin, slam
     * twice and chase. In phases 0 and 1 the sequence restarts at once by recursion, while phase 2
     * rests 1500 after each round. A pending item fetch takes priority in phase 0, and in phase 1
     * before its first two slots.
     */
    private void chooseNextMove() {
        playAnim(item.hasFlag(2) ? 600 : 594);
        if (phase == 0) {
            if (item.hasFlag(2)) {
                fetchItem();
                return;
            } else if (firstMoveCount < 2) {
                setState(500);
                firstMoveCount++;
                return;
            } else if (secondMoveCount < 1) {
                int destX = 0;
                GameView level = GameView.getInstance();
                Sprite hero = Sprite.getPlayerUnit();
                // The corner is the path 0 point nearest the boss; the destination lies 5242880 to
                // 7864320 past it on the side away from the player, and the throw later runs
                // toward the other path point.
                int side = level.findNearestPathPoint(0, this);
                level.getPathPoint(Sprite.scratchA, 0, side);
                int cornerX = Sprite.scratchA[0];
                if (hero.getPosX() < cornerX) {
                    destX = cornerX + Sprite.randomRange(5242880, 7864320);
                } else {
                    destX = cornerX - Sprite.randomRange(5242880, 7864320);
                }
                targetX = destX;
                targetZ = Sprite.scratchA[1];
                pathId = 0;
                // Assumes path 0 has points 0 and 1, taking whichever one the boss is not nearest.
                pointIndex = side == 0 ? 1 : 0;
                setState(502);
                secondMoveCount++;
                return;
            } else {
                resetCounters();
                chooseNextMove();
                return;
            }
        } else if (phase == 1) {
            if (firstMoveCount < 1) {
                if (item.hasFlag(2)) {
                    fetchItem();
                    return;
                }
                setState(500);
                firstMoveCount++;
                return;
            } else if (secondMoveCount < 1) {
                if (item.hasFlag(2)) {
                    fetchItem();
                    return;
                }
                setState(504);
                secondMoveCount++;
                return;
            } else if (thirdMoveCount < 1) {
                setState(509);
                thirdMoveCount++;
                return;
            } else {
                resetCounters();
                chooseNextMove();
                return;
            }
        } else if (firstMoveCount < 1) {
            setState(509);
            firstMoveCount++;
            return;
        } else if (secondMoveCount < 2) {
            setState(511);
            secondMoveCount++;
            return;
        } else if (thirdMoveCount < 1) {
            setState(514);
            thirdMoveCount++;
            return;
        } else {
            resetCounters();
            idleFor(1500);
            return;
        }
    }

    /**
     * Shifts the boss's box by the move offset and asks whether that area is free, so it checks
     * the destination spot and not the route to it.
     */
    private boolean isPathClear(GameView gameView, int destX, int destY) {
        int dx = destX - posX;
        int dy = destY - posZ;
        int[] bounds = Sprite.scratchA;
        getBounds(bounds);
        bounds[0] = bounds[0] + dx;
        bounds[1] = bounds[1] + dx;
        bounds[2] = bounds[2] + dy;
        bounds[3] = bounds[3] + dy;
        return gameView.isAreaFree(bounds, 32);
    }

    private void resetCounters() {
        firstMoveCount = 0;
        secondMoveCount = 0;
        thirdMoveCount = 0;
    }

    /**
     * The idle animation depends on whether the item is away (flag 2); the boss stays in state 0
     * until the timer expires.
     */
    private void idleFor(int duration) {
        timer = duration;
        playAnim(item.hasFlag(2) ? 596 : 590);
        setState(0);
    }

    private void beginLeap() {
        playAnimOnce(585);
        resetTo(515);
    }

    private void beginAttack() {
        playAnimOnce(589);
        resetTo(501);
    }

    private void beginThrowItem(BattleUnit player) {
        playAnimOnce(592);
        resetTo(506);
        targetX = player.getPosX();
        targetZ = player.getPosZ();
    }

    private void fetchItem() {
        faceTarget(item);
        setState(507);
    }

    private void beginThrowProjectile(GameView gameView) {
        // A fresh projectile is spawned per throw and replaces the field's previous reference.
        projectile = gameView.spawnCombatant(53, -1);
        playAnimOnce(599);
        resetTo(503);
    }

    private void beginSpinAttack() {
        playAnimOnce(598);
        resetTo(510);
    }

    private void beginSlamAttack() {
        playAnimOnce(598);
        // Same animation as the spin but with a changed playback speed.
        setAnimSpeed(81920);
        resetTo(512);
    }

    private int getMoveSpeed() {
        if (phase == 2) {
            return 4915200;
        }
        return 4587520;
    }

    /**
     * Starts a detour when the obstacle blocks the way to the player. The route is the nearest
     * corner, then a random neighbour, then the opposite corner: e.g. nearest 3 gives 3, then 0 or
     * 2, then 1. The active state is saved unless a detour is already running, so restoreState
     * returns to the original action.
     */
    private boolean pickNearestPoint(GameView gameView, BattleUnit player) {
        if (!isBlocked(gameView, player)) {
            return false;
        }
        int nearest = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            int dx = Math.abs(posX - pointX[i]);
            int dy = Math.abs(posZ - pointZ[i]);
            // Distances are shifted right 16 bits before squaring so the products stay within int
            // range.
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
            saveState();
        }
        setState(13);
        return true;
    }

    private boolean isBlocked(GameView gameView, BattleUnit playerUnit) {
        Sprite obstacle = gameView.findByType(7);
        // Only a grounded type 7 obstacle with flag 2 can block.
        if (obstacle == null || !obstacle.hasFlag(2) || obstacle.getPosY() > 0) {
            return false;
        }
        int[] ownBounds = Sprite.scratchA;
        int[] unitBounds = Sprite.scratchB;
        getBounds(ownBounds);
        playerUnit.getBounds(unitBounds);
        int left = obstacle.getLeft();
        int right = left + obstacle.getBoxW();
        int top = obstacle.getTop();
        int bottom = top + obstacle.getBoxH();
        // Not blocked when boss and player both lie wholly on one side of the obstacle box (both
        // left, right, above or below); any other layout counts as blocked.
        if ((ownBounds[1] <= left && unitBounds[1] <= left) || ((ownBounds[0] >= right && unitBounds[0] >= right) || ((ownBounds[3] <= top && unitBounds[3] <= top) || (ownBounds[2] >= bottom && unitBounds[2] >= bottom)))) {
            return false;
        }
        return true;
    }

    public final boolean canBeHit(int attackType) {
        return super.canBeHit(attackType);
    }

    public final boolean takeHit(Sprite sprite, int attackType) {
        super.takeHit(sprite, attackType);
        // The base handler always runs, but only attack type 24 affects the boss, and not during a
        // leap.
        if (getState() == 515 || attackType != 24) {
            return false;
        }
        if (!item.isAtPathEnd()) {
            // A hit knocks the item loose from the boss's position, launched forward unless it is
            // already at its path end.
            item.setPos(posX, 6553600, posZ);
            item.launch(Sprite.signed(6553600, !isFacingLeft()), 3276800, this);
        }
        ((BattleUnit) sprite).cancelAction();
        setFacing(!sprite.isFacingLeft());
        // A fatal hit still plays the knockback, and state 6 sends the boss to death after
        // landing.
        if (takeDamage(SpriteFlags.getDamage(attackType))) {
            GameView.getInstance().enterSlowMotion();
            setCollision(0, 0);
            startKnockback();
            cooldown = Integer.MAX_VALUE;
            GameScreen.addDefeatScore(this);
        } else {
            startKnockback();
            GameScreen.addScore(30);
        }
        return true;
    }

    private void startKnockback() {
        // Pushed back and up away from its facing; the block mask stays cleared until state 7.
        setVelocityPerSecond(mirrorX(-3932160), 12451840, 0);
        playAnimOnce(584);
        setState(5);
        setBlockMask(0);
    }

    public final void onContactWith(Sprite sprite, int direction) {
        // Contact with the item while fetching it clears the block mask; contact during a
        // throw-walk ends the throw.
        if (sprite.getType() == 52 && getState() == 507) {
            setBlockMask(0);
        } else if (getState() == 503) {
            chooseNextMove();
        } else if (getState() != 517) {
            saveState();
            // Sidestep of 3276800 on Z away from the contacted sprite; with equal Z and direction
            // not 2, targetZ keeps its previous value.
            if (direction != 3 && posZ <= sprite.getPosZ()) {
                if (direction == 2 || posZ < sprite.getPosZ()) {
                    targetZ = getPosZ() + 3276800;
                }
            } else {
                targetZ = getPosZ() - 3276800;
            }
            // The X part of the sidestep always moves toward the player.
            if (Sprite.getPlayerUnit().getPosX() > posX) {
                targetX = getPosX() + 3276800;
            } else {
                targetX = getPosX() - 3276800;
            }
            timer = 1500;
            setState(517);
        }
    }

    public final void onPush(int side) {
        handleBlocked(side);
    }

    public final void onSectionEdge(int side) {
        handleBlocked(side);
    }

    private void handleBlocked(int side) {
        // Only sides 0 and 1 react; during an approach, blocking triggers that approach's attack
        // at once.
        if (side == 0 || side == 1) {
            switch (getState()) {
                case 500:
                    beginAttack();
                    return;
                case 504:
                    Sprite hero = Sprite.getPlayerUnit();
                    // Offsets are relative to the player and are followed in state 516 until the
                    // timer expires.
                    targetX = hero.getPosX() >= getPosX() ? 3276800 : -3276800;
                    targetZ = Sprite.rollChance(50) ? 3276800 : -3276800;
                    targetSprite = hero;
                    saveState();
                    timer = 1500;
                    setState(516);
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
        level.startCutscene(true);
        level.getPlayer().lockInput();
        level.setFocus(this, 13107200);
        phase++;
        setState(600);
        resetCounters();
    }
}
