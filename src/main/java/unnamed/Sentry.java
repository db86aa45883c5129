/*
 * Runs an enemy whose behaviour depends on the stage: at stage index 19 it fights (passive is
 * false), and anywhere else it plays a scripted pass that starts in state 550 and walks off
 * screen. All values are 16.16 fixed point (65536 is 1.0). updateState first runs two spawners
 * independent of the state machine while the state is below 521: a barrage that creates type-100
 * objects at the left edge of the view, and a sweep of falling shots. It then dispatches on the
 * state. chooseNextMove sequences rounds of sweeps, a single throw of the missile object the
 * constructor creates once and reuses, and a barrage that may be preceded by a prompt cutscene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sentry extends MovingSprite {

    /**
     * Chooses whether the round's single throw replaces the second or the third step (phaseCount 1
     * or 2); chooseNextMove flips it after each round.
     */
    private boolean earlyThrow;

    /**
     * Millisecond countdown shared by the wander, stagger, start-delay and cutscene states.
     */
    private int timer;

    /**
     * Barrage spawner: burstCount shots separated by shotCooldown, at Z values between minZ and
     * maxZ.
     */
    private boolean bursting = false;

    private int burstCount;

    private int shotCooldown;

    private int minZ;

    private int maxZ;

    private int currentZ;

    /**
     * Sweep spawner: burstRemaining shots separated by stepTimer, at random sweepX/sweepZ
     * positions.
     */
    private boolean sweeping = false;

    private int burstRemaining;

    private int stepTimer;

    private int sweepX;

    private int sweepZ;

    private boolean passive;

    private boolean threw = false;

    private int phaseCount;

    private int cycles;

    /**
     * Hold the player's position when the throw starts; after a successful launch they hold the
     * missile's offset from the sprite instead.
     */
    private int lastX;

    private int lastZ;

    private Combatant missile;

    /**
     * Offset from the player that state 518 steps toward after a side block in state 512.
     */
    private int dirX;

    private int dirZ;

    /**
     * Prompt shown at the next cutscene: 99, then 100, then -1, after which chooseNextMove skips
     * the cutscene.
     */
    private int nextPrompt = 99;

    /**
     * Largest angle between the line to the player and the X axis at which a throw is allowed.
     */
    private static final int maxAimAngle = FixedMath.toRadians(1966080);

    public Sentry(int typeIndex, int variant)  {
        super(typeIndex, variant);

        playAnim(482);
        setFacing(true);
        setHp(600);
        setCollision(8, 258);
        loadBox(482);

        // At stage 19 the sprite starts fighting at once; elsewhere it waits in state 550 for the
        // start delay.
        if (GameScreen.getInstance().getLevelState().getStageIndex() == 19) {
            passive = false;
            chooseNextMove();
            addFlags(870);
        } else {
            passive = true;
            setState(550);
            addFlags(6);
        }

        initShadow(typeIndex);
        // One missile is created up front with flag 2 cleared and reused for every throw.
        missile = (Combatant)GameView.getInstance().createObject(0, 0, 0, variant, 44, true);
        missile.clearFlags(2);
    }

    public final int getMaxHp() {
        return 600;
    }

    public final boolean isOpponent() {
        if (passive) return false;
        return true;
    }

    /**
     * Converts seconds to milliseconds; state 550 waits for this to run out.
     */
    public final void setStartDelay(int seconds) {
        timer = seconds * 1000;
    }

    public final int getHudIcon() {
        return 183;
    }

    public final int getScoreValue() {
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
                    // Each barrage shot moves Z by at least 1638400 (25.0) from the last: with
                    // minZ 350.0 and maxZ 470.0, the first shot from 350.0 goes to a random value
                    // in [375.0, 470.0].
                    if (currentZ - 1638400 <= minZ)
                        currentZ = Sprite.randomRange(currentZ + 1638400, maxZ);
                    else if (currentZ + 1638400 < maxZ && Sprite.rollChance(50))
                        currentZ = Sprite.randomRange(currentZ + 1638400, maxZ);
                    else
                        currentZ = Sprite.randomRange(minZ, currentZ - 1638400);

                    // Objects appear 5242880 (80.0) left of the view at the chosen Z; state 510
                    // waits until none of them is left.
                    view.createObject(view.getViewLeft() - 5242880, 0, currentZ, view.getCurrentLevel(), 100, true);

                    if (--burstCount <= 0) {
                        bursting = false;
                    } else {
                        shotCooldown = 350 + Sprite.randomRange(-100, 100);
                    }
                }
            }

            if (sweeping) {
                if (stepTimer <= 0) {
                    // Same jump rule on both axes: X stays in [70.0, 430.0] with steps of 50.0,
                    // and Z in [300.0, 450.0] with steps of 30.0. The starting Z of 675.0 lies
                    // above that range, so the first shot takes Z from [300.0, 645.0].
                    if (sweepX - 3276800 <= 4587520) {
                        sweepX = Sprite.randomRange(sweepX + 3276800, 28180480);
                    } else if (sweepX + 3276800 < 28180480 && Sprite.rollChance(50)) {
                        sweepX = Sprite.randomRange(sweepX + 3276800, 28180480);
                    } else {
                        sweepX = Sprite.randomRange(4587520, sweepX - 3276800);
                    }

                    if (sweepZ - 1966080 <= 19660800) {
                        sweepZ = Sprite.randomRange(sweepZ + 1966080, 29491200);
                    } else if (sweepZ + 1966080 < 29491200 && Sprite.rollChance(50)) {
                        sweepZ = Sprite.randomRange(sweepZ + 1966080, 29491200);
                    } else {
                        sweepZ = Sprite.randomRange(19660800, sweepZ - 1966080);
                    }

                    // One shot in ten uses kind 46, the rest kind 45.
                    spawnShot(view, Sprite.rollChance(10) ? 46 : 45, sweepX, sweepZ);
                    if (--burstRemaining > 0) {
                        stepTimer = 350 + Sprite.randomRange(-100, 100);
                    } else {
                        sweeping = false;
                    }
                }
            }
        }

        BattleUnit player = view.getPlayer();
        switch (getState()) {
            case 4:
                // After a stagger, the sprite wanders once both the animation and the 400 ms from
                // takeHit are over.
                if (!isAnimPlaying() && timer < 0)
                    startWander(600);
                break;
            case 5:
                integrateVelocity(view, 0, -58982400, 0);
                // Unlike the landing check elsewhere, the landing height here is 0; the sprite
                // then slides at a quarter of the knockback speed.
                if (getPosY() < 0) {
                    setPosY(0);
                    setVelocityPerSecond(mirrorX(-5242880) >> 2, 0, 0);
                    playAnimOnce(480);
                    setState(6);
                }
                break;
            case 6:
                if (!isAnimPlaying()) {
                    if (getHp() <= 0) {
                        setState(8);
                    } else {
                        playAnimOnce(481);
                        setState(7);
                    }
                }
                break;
            case 7:
                if (!isAnimPlaying()) {
                    // If the player is close on recovery, a melee chain runs through states
                    // 506–508 (hits with attack 58 in 507); otherwise the sprite wanders for a
                    // second.
                    if (isNear(player, 5242880, 1638400)) {
                        playAnimOnce(468);
                        setState(506);
                    } else {
                        startWander(1000);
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
                    playAnimOnce(470);
                    setState(501);
                }
                break;
            case 501:
                if (!isAnimPlaying()) {
                    // t = 1.0 - hp/600 in fixed point; lerp maps it so that full health gives 10
                    // sweep shots and zero health 25.
                    int hp = getHp() << 16;
                    int count = 65536 - FixedMath.div(hp, 600 << 16);
                    count = FixedMath.lerp(10, 25, count);

                    sweeping = true;
                    stepTimer = 0;
                    burstRemaining = count;
                    sweepX = 20971520;
                    sweepZ = 44236800;
                    playAnimOnce(469);
                    setState(502);
                }
                break;
            case 502:
                if (!isAnimPlaying())
                    startWander(4000);
                break;
            case 503:
                if (!isAnimPlaying()) {
                    playAnimOnce(470);
                    setState(504);
                }
                break;
            case 504:
                if (!isAnimPlaying()) {
                    view.exitSlowMotion();
                    playAnimOnce(469);
                    setState(505);
                    // In passive mode this barrage ends the cutscene started in state 550 and
                    // gives control back to the player.
                    if (passive) {
                        view.endCutscene();
                        view.getPlayer().unlockAndIdle();
                        view.setFocus(null, 13107200);
                    }
                }
                break;
            case 505:
                if (!isAnimPlaying()) {
                    setFacing(true);
                    playAnimOnce(477);
                    setState(509);
                }
                break;
            case 506:
                if (!isAnimPlaying()) {
                    playAnimOnce(467);
                    setState(507);
                }
                break;
            case 507:
                if (!isAnimPlaying()) {
                    playAnimOnce(466);
                    setState(508);
                } else {
                    hitTargets(view, 58, -1, 2);
                }
                break;
            case 508:
                if (!isAnimPlaying())
                    startWander(1000);
                break;
            case 509:
                if (!isAnimPlaying()) {
                    int stage = view.getStageIndex();
                    // Stages 16 and 18 use 8 shots with a higher minZ; other stages scale 8 to 16
                    // shots with the damage taken, like the sweep count.
                    if (stage == 16)
                        startBarrage(24903680, 30801920, 8);
                    else if (stage == 18)
                        startBarrage(26214400, 30801920, 8);
                    else {
                        int hp = getHp() << 16;
                        int count = 65536 - FixedMath.div(hp, 600 << 16);
                        count = FixedMath.lerp(8, 16, count);

                        startBarrage(22937600, 30801920, count);
                    }
                    playAnim(476);
                    setState(510);
                }
                break;
            case 510:
                // Waits until findByType returns null, meaning no barrage object is left.
                if (view.findByType(100) == null) {
                    playAnimOnce(475);
                    setState(511);
                }
                break;
            case 511:
                if (!isAnimPlaying()) {
                    // The passive sprite then turns right and walks off in state 552; the fighting
                    // one wanders for two seconds.
                    if (passive) {
                        setFacing(false);
                        playAnim(483);
                        setState(552);
                    } else {
                        startWander(2000);
                    }
                }
                break;
            case 512:
                int dx;
                int dist;
                faceTarget(player);
                // The throw needs the player at least 6553600 (100.0) away in X and within
                // maxAimAngle of the X axis: dx 300.0 and dz 100.0 give about 18 degrees, which
                // passes. Short-circuiting means dist is only computed once dx passes.
                if ((dx = Math.abs(player.getPosX() - posX)) < 6553600 || (dist = FixedMath.magnitude(dx, player.getPosZ() - posZ)) <= 0 || FixedMath.acos(FixedMath.mul(FixedMath.div(dx, dist), 65536)) >= maxAimAngle) {
                    // Otherwise the sprite moves to a point 100.0 from the player on its own side,
                    // at the player's Z.
                    tryStepWorld(view, elapsed, posX + (posX < player.getPosX() ? -6553600 : 6553600), player.getPosZ(), 6553600);
                    faceTarget(player);
                } else {
                    playAnimOnce(474);
                    setState(513);
                    lastX = player.getPosX();
                    lastZ = player.getPosZ();
                }
                break;
            case 513:
                if (!isAnimPlaying()) {
                    playAnimOnce(473);
                    resetTo(514);
                }
                break;
            case 514:
                if (!isAnimPlaying())
                    setState(515);
                else if (tryLaunchAt(missile, lastX, lastZ, 32768000, 16, 2)) {
                    lastX = missile.getPosX() - posX;
                    lastZ = missile.getPosZ() - posZ;
                }
                break;
            case 515:
                // Ends the throw once the missile is no longer moving forward and its X has come
                // back past the stored offset on the sprite's side; the missile is then dismissed.
                if (!isMovingForward(missile.deltaX()) && (isFacingLeft() && missile.getPosX() > posX + lastX || !isFacingLeft() && missile.getPosX() < posX + lastX)) {
                    playAnimOnce(472);
                    setState(516);
                    missile.dismiss();
                }
                break;
            case 516:
                if (!isAnimPlaying())
                    chooseNextMove();
                break;
            case 517:
                if (timer <= 0)
                    chooseNextMove();
                else
                    wander(view, elapsed, 6553600);
                break;
            case 518:
                if (timer <= 0) {
                    setState(512);
                } else {
                    faceTarget(player);
                    // After a side block, steps for up to 1500 ms toward the player plus (dirX,
                    // dirZ), then goes back to aiming.
                    if (!tryStepAround(view, elapsed, player.getPosX() + dirX, player.getPosZ() + dirZ, player.getPosX(), player.getPosZ(), 3932160, 6553600)) {
                        setState(512);
                    }
                }
                break;
            case 520:
                if (view.isCameraSettled()) {
                    playAnimOnce(471);
                    setState(521);
                }
                break;
            case 521:
                if (!isAnimPlaying()) {
                    playAnimOnce(470);
                    setState(522);
                }
                break;
            case 522:
                if (!isAnimPlaying()) {
                    playAnimOnce(469);
                    setState(523);
                    view.exitSlowMotion();
                }
                break;
            case 523:
                if (!isAnimPlaying()) {
                    view.stopShake();

                    // The first prompt cutscene shows prompt 99 and the second 100; after that
                    // nextPrompt is -1 and chooseNextMove goes straight to state 503.
                    if (nextPrompt == 99) {
                        view.showPrompt(99);
                        nextPrompt = 100;
                    } else {
                        view.showPrompt(100);
                        nextPrompt = -1;
                    }

                    // A zero timer lets state 524 end the cutscene on the next frame.
                    timer = 0;
                    setState(524);
                }
                break;
            case 524:
                if (timer <= 0) {
                    view.setFocus(null, 13107200);
                    view.exitSlowMotion();
                    view.endCutscene();
                    player.unlockAndIdle();
                    playAnimOnce(477);
                    setState(509);
                }
                break;
            case 550:
                // Starts the passive entrance once the start delay has run out and view flag 1 is
                // clear.
                if (timer <= 0 && !view.hasFlag(1)) {
                    view.startCutscene(false);
                    view.getPlayer().pause();
                    view.setFocus(this, 13107200);
                    playAnim(483);
                    setState(551);
                    setFacing(true);
                }
                break;
            case 551:
                boolean atTarget = false;
                if (view.isCameraSettled()) {
                    // Moves left at 6553600 (100.0) per second until X reaches the camera X minus
                    // 50.0, where it is clamped and the barrage wind-up begins.
                    tryStepRaw(elapsed, -6553600, 0, 6553600);
                    if (posX <= view.getCameraX() - 3276800) {
                        posX = view.getCameraX() - 3276800;
                        atTarget = true;
                    }
                }
                if (atTarget) {
                    playAnimOnce(471);
                    setState(503);
                }
                break;
            case 552:
                tryStepRaw(elapsed, 6553600, 0, 6553600);
                // Once the sprite is 1966080 (30.0) past the camera X, it clears flag 2 and
                // removes itself.
                if (posX >= view.getCameraX() + 1966080) {
                    clearFlags(2);
                    markRemoved();
                }
                break;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
    }

    /**
     * Sets the duration before the state so that state 517 runs the wander for newTimer ms before
     * the next choice.
     */
    private void startWander(int newTimer) {
        super.initWander();
        playAnim(483);
        setState(517);
        timer = newTimer;
    }

    /**
     * A round is three sweeps with one throw in place of the second or third (via earlyThrow and
     * threw), then one barrage, possibly after a prompt cutscene. The reset branch sets no state,
     * so the waiting state 516 or 517 calls this again on the next frame and a new round begins.
     * While a spawner is still active, only the timer is extended by 500 ms.
     */
    private void chooseNextMove() {
        if (!bursting && !sweeping) {
            if (phaseCount < 3) {
                if (!threw && (phaseCount == 1 && earlyThrow || phaseCount == 2 && !earlyThrow)) {
                    threw = true;
                    playAnim(483);
                    setState(512);
                } else {
                    phaseCount++;
                    playAnimOnce(471);
                    setState(500);
                }
            }
            else if (cycles < 1) {
                cycles++;
                if (nextPrompt == -1) {
                    playAnimOnce(471);
                    setState(503);
                } else {
                    GameView view = GameView.getInstance();
                    view.startCutscene(true);
                    view.getPlayer().pause();
                    view.setFocus(this, 13107200);
                    setState(520);
                }
            } else {
                earlyThrow = !earlyThrow;
                threw = false;
                cycles = 0;
                phaseCount = 0;
            }
        } else {
            timer = 500;
        }
    }

    /**
     * The passive sprite can never be hit, and neither can the melee chain (506, 507) or any throw
     * state (513–516).
     */
    public final boolean canBeHit(int attack) {
        int state = getState();
        if (!super.canBeHit(attack) || passive || state == 506 || state == 507 || state == 513 || state == 514 || state == 516 || state == 515)
            return false;
        else
            return true;
    }

    public final boolean takeHit(Sprite hitter, int attack) {
        super.takeHit(hitter, attack);

        // On defeat, slow motion starts and collision is switched off for both this sprite and the
        // hitter before the knockback.
        if (takeDamage(SpriteFlags.getDamage(attack))) {
            GameView.getInstance().enterSlowMotion();
            setCollision(0, 0);
            setFacing(!hitter.isFacingLeft());
            knockBack();
            hitter.setCollision(0, 0);
            GameScreen.addDefeatScore(this);
        } else if (SpriteFlags.isKnockback(attack)) {
            if (attack == 10)
                faceTarget(hitter);
            else
                setFacing(!hitter.isFacingLeft());
            knockBack();
            GameScreen.addScore(30);
        } else {
            int state = getState();
            // Plain hits do not interrupt the sweep and barrage animation states; score is added
            // either way.
            if (state != 500 && state != 501 && state != 503 && state != 504 && state != 505 && state != 509) {
                playAnimOnce(478);
                setState(4);
                timer = 400;
            }
            GameScreen.addScore(10);
        }

        return true;
    }

    private void knockBack() {
        setVelocityPerSecond(mirrorX(-5242880), 19660800, 0);
        playAnimOnce(479);
        resetTo(5);
    }

    public final void onPush(int side) {
        reactTo(side);
    }

    public final void onSectionEdge(int side) {
        reactTo(side);
    }

    private void reactTo(int side) {
        // While wandering, a block sets a velocity of 1.0 away from the blocked side; while
        // aiming, a block on side 0 or 1 starts a 1500 ms sidestep in state 518.
        if (getState() == 517) {
            switch (side) {
                case 0:
                    velocityX = 65536;
                    velocityZ = 0;
                    return;
                case 1:
                    velocityX = -65536;
                    velocityZ = 0;
                    return;
                case 2:
                    velocityX = 0;
                    velocityZ = 65536;
                    return;
                case 3:
                    velocityX = 0;
                    velocityZ = -65536;
            }
        } else if (getState() == 512) {
            if (side == 0 || side == 1) {
                dirX = Sprite.getPlayerUnit().getPosX() >= getPosX() ? 3932160 : -3932160;
                // dirX puts the sidestep point 60.0 past the player in X toward the player's side,
                // and dirZ picks a random side in Z.
                dirZ = Sprite.rollChance(50) ? 3932160 : -3932160;
                timer = 1500;
                setState(518);
            }
        }
    }

    /**
     * The y parameter is used as the Z coordinate. The shot starts at height 26214400 (400.0) with
     * variant -1, stores its previous position, falls with gravity -32768000, and gets state 12
     * and a 500 ms flash.
     */
    public static void spawnShot(GameView view, int kind, int x, int y) {
        Combatant missile = (Combatant)view.createObject(x, 26214400, y, -1, kind, true);
        missile.savePrev();
        missile.setGravity(-32768000);
        missile.setState(12);
        missile.setFlashTimer(500);
    }

    private void startBarrage(int minZ, int maxZ, int burst) {
        bursting = true;
        shotCooldown = 0;
        this.minZ = minZ;
        this.maxZ = maxZ;
        // The first shot starts from minZ, so the jump rule in updateState always sends it upward.
        this.currentZ = minZ;
        burstCount = burst;
    }
}
