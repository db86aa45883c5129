/*
 * Drives one enemy through a per-frame state machine: updateState subtracts the elapsed time from
 * a shared millisecond timer and dispatches on getState(), and chooseNextMove picks the next move
 * whenever a state finishes. Positions, speeds and distances are 16.16 fixed point (65536 is 1.0).
 * The constructor registers the sprite with the GameView singleton through setBossFocus, then
 * picks a first move. Phase 0 alternates approach attacks with walks to a path point followed by a
 * charge; once health drops under half, a scripted sequence (states 556 and 550–555) runs and sets
 * phase 1. onPush and onSectionEdge both route to handleBlocked, which redirects whatever move was
 * stopped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hunter extends unnamed.MovingSprite {

    /**
     * Millisecond countdown, decreased by elapsed in updateState; states 0, 18, 502, 506, 513,
     * 515, 516, 517 and 555 react once it goes below zero.
     */
    private int timer;

    /**
     * 0 until state 556 sets it to 1; selects the branch in chooseNextMove and in handleBlocked's
     * case 501.
     */
    private int phase;

    /**
     * Counts moves since the last acquireTarget; every fourth increment triggers a path-point walk
     * and resets it to 0.
     */
    private int attempts;

    /**
     * Holds an absolute destination in states 501, 502, 514 and 550, but state 514 overwrites both
     * fields with a charge velocity that state 516 passes to moveWithCollision.
     */
    private int targetX;

    private int targetZ;


    public Hunter(int type, int variant)  {
        super(type, variant);

        setCollision(8, 32);
        loadBox(577);
        playAnim(577);
        setFacing(true);
        setHp(600);
        addFlags(870);
        initShadow(type);
        unnamed.GameView.getInstance().setBossFocus(this);

        phase = 0;
        attempts = 4;
        // attempts starts at 4, so in phase 0 a first pick that skips the 20% roll increments it
        // to 5 and calls acquireTarget at once.
        chooseNextMove();
    }

    public final int getMaxHp() {
        return 600;
    }

    public final int getHudIcon() {
        return 186;
    }

    public final int getScoreValue() {
        return 1500;
    }

    private void chooseNextMove() {
        // The timer is reset before any branch, so states 0, 18, 502 and 503 each get a fresh
        // one-second window.
        timer = 1000;

        switch (phase) {
            case 0:
                // State 556 sets phase to 1, so this half-health check leads into the scripted
                // sequence only once.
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

    /**
     * State 0 only waits for the timer to go negative; both callers reach this with the timer
     * already below zero, so a new move is chosen on the next frame.
     */
    private void returnToIdle() {
        // Return to the base pose.
        playAnim(577);
        setState(0);
    }

    /**
     * Sprite.scratchA is a shared buffer, so the coordinates are copied into targetX and targetZ
     * straight away. State 514 then walks to the nearest point of path 0.
     */
    private void acquireTarget() {
        int[] out = unnamed.Sprite.scratchA;
        unnamed.GameView view = unnamed.GameView.getInstance();
        int pointIndex = view.findNearestPathPoint(0, this);
        view.getPathPoint(out, 0, pointIndex);
        targetX = out[0];
        targetZ = out[1];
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

    /**
     * Checks whether a 1310720 (20.0) margin past the bounding-box edge on the side of travel
     * crosses the section edge. If posX < targetX the right edge (posX + boxLeft + boxW) is tested
     * against getSectionRight; otherwise, including posX == targetX, the left edge is tested
     * against getSectionLeft.
     */
    private boolean isOutOfBounds(GameView view) {
        int left, right;
        if (posX < targetX) {
            left = posX + boxLeft;
            right = left + boxW;
            return right + 1310720 > view.getSectionRight();
        } else {
            left = posX + boxLeft;
            return left - 1310720 < view.getSectionLeft();
        }
    }

    public final void updateState(unnamed.GameView view, int elapsed) {
        // The superclass update runs first, so the state checks below see this frame's position
        // and animation.
        super.updateState(view, elapsed);
        timer -= elapsed;

        unnamed.BattleUnit unit = view.getPlayer();
        switch (getState()) {
            case 0:
                if (timer < 0)
                    chooseNextMove();
                break;
            // Stagger set by takeHit; the next move starts once the animation ends.
            case 4:
                if (!isAnimPlaying()) {
                    chooseNextMove();
                }
                break;
            case 5:
                // Applies a downward acceleration of -58982400 while the sprite is knocked into
                // the air.
                integrateVelocity(view, 0, -58982400, 0);
                // Landing is detected only below -1966080 (-30.0); Y is then snapped to 0 and the
                // sprite slides back at a quarter of the knockback speed, e.g. -5242880 >> 2 =
                // -1310720.
                if (getPosY() < -1966080) {
                    setPosY(0);
                    setVelocityPerSecond(mirrorX(-5242880) >> 2, 0, 0);
                    playAnimOnce(576);
                    setState(6);
                }
                break;
            case 6:
                if (!isAnimPlaying()) {
                    if (getHp() <= 0) {
                        setState(8);
                    } else {
                        // The follow-up animation depends on whether the player is within 4587520
                        // (70.0) and in front; both lead to state 7.
                        if (isWithinRadius(unit, 4587520) && isFacingToward(unit))
                            playAnimOnce(578);
                        else
                            playAnimOnce(575);
                        resetTo(7);
                    }
                }
                break;
            case 7:
                if (!isAnimPlaying()) {
                    chooseNextMove();
                } else {
                    // Deals damage through hitTargets with attack 36 on every frame the recovery
                    // animation plays.
                    hitTargets(view, 36, -1, 2);
                }
                break;
            case 8:
                if (!isAnimPlaying()) {
                    // On death: leave slow motion, advance the level, then park in state 9, which
                    // does nothing.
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
                    chooseNextMove();
                break;
            case 501:
                faceTarget(unit);
                // Circles the player toward the point set by handleBlocked; a new move is picked
                // once tryStepAround returns false.
                if (!tryStepAround(view, elapsed, targetX, targetZ, unit.getPosX(), unit.getPosZ(), 2621440, 5898240))
                    chooseNextMove();
                break;
            case 502:
                // The timer is not reset when state 505 enters this state, so the retreat lasts
                // only what is left of the window set by chooseNextMove, and may end on the next
                // frame.
                tryStepWorld(view, elapsed, targetX, targetZ, 9175040);
                if (timer < 0)
                    chooseNextMove();
                break;
            case 503:
                if (timer < 0)
                    chooseNextMove();
                else {
                    faceTarget(unit);
                    slideAlong(view, elapsed, unit.getPosX(), unit.getPosZ(), 5898240, false);
                }
                break;
            case 504:
                faceTarget(unit);
                // A zero result means the player is inside the 4587520 by 655360 region, so the
                // attack starts; any other value steers moveDirectional toward that region.
                int regionFlags = getRegionFlags(unit.getPosX(), unit.getPosZ(), 4587520, 655360);
                if (regionFlags == 0) {
                    playAnimOnce(571);
                    resetTo(505);
                } else {
                    moveDirectional(view, elapsed, regionFlags, 5898240);
                }
                break;
            case 505:
                if (!isAnimPlaying()) {
                    faceTarget(unnamed.Sprite.getPlayerUnit());
                    // Retreat point: 9830400 (150.0) behind the facing direction via mirrorX, plus
                    // a random Z offset built from half of randomSigned scaled by 9830400.
                    targetX = getPosX() + mirrorX(-9830400);
                    targetZ = getPosZ() + unnamed.FixedMath.mul(
                            unnamed.Sprite.randomSigned() >> 1,
                            9830400);
                    playAnim(583);
                    setState(502);
                } else {
                    hitTargets(view, 36, -1, 2);
                }
                break;
            case 506:
                // When the one-second approach runs out, a player more than 9830400 (150.0) away
                // in X ends the move; a nearer one gets the tighter approach of state 507.
                if (timer < 0) {
                    int distX = Math.abs(unit.getPosX() - posX);
                    if (distX > 9830400) {
                        returnToIdle();
                    } else {
                        setState(507);
                    }
                } else {
                    faceTarget(unit);
                    int rectFlags = getRectFlags(unit.getPosX(), unit.getPosZ(), 6553600, 9830400, 589824, 720896);
                    if (rectFlags == 0) {
                        // Inside the rectangle, animation 582 starts at speed 39321 (0.6),
                        // followed by 581 and 580 in states 509 and 511.
                        playAnimOnce(582);
                        setAnimSpeed(39321);
                        setState(509);
                    } else {
                        moveDirectional(view, elapsed, rectFlags, 5898240);
                    }
                }
                break;
            case 507: {
                // Same approach as state 506, with a smaller rectangle and no time limit; it ends
                // with animation 579 and state 510.
                int rectFlags = getRectFlags(unit.getPosX(), unit.getPosZ(), 1966080, 2621440, 589824, 720896);
                if (rectFlags == 0) {
                    playAnimOnce(579);
                    setState(510);
                } else {
                    moveDirectional(view, elapsed, rectFlags, 5898240);
                }
                break;
            }
            case 509:
                if (!isAnimPlaying()) {
                    playAnimOnce(581);
                    resetTo(511);
                }
                break;
            case 510:
                if (!isAnimPlaying()) {
                    // Both attack chains end in state 513, a pause of 800 ms before the next move.
                    timer = 800;
                    playAnim(577);
                    setState(513);
                } else {
                    hitTargets(view, 37, -1, 2);
                }
                break;
            case 511:
                if (!isAnimPlaying()) {
                    playAnimOnce(580);
                    setState(512);
                } else {
                    hitTargets(view, 37, -1, 2);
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
                    chooseNextMove();
                break;
            case 514: {
                // The charge starts when the path point is reached (tryStepWorld returns false) or
                // the sprite gets too near a section edge.
                if (isOutOfBounds(view) || !tryStepWorld(view, elapsed, targetX, targetZ, 5898240)) {
                    faceTarget(unit);
                    timer = 1000;

                    int dx = unit.getPosX() - getPosX();
                    int dy = unit.getPosZ() - getPosZ();
                    int len = unnamed.FixedMath.magnitude(dx, dy);
                    // A zero length would make the division below fail, so the sprite falls back
                    // to an approach attack; this break leaves the switch.
                    if (len == 0) {
                        prepareAttack();
                        break;
                    }

                    // Scales the direction to the player to length 17039360 (260.0): with dx = 3.0
                    // and dy = 4.0, len is 5.0, inv is 52.0 and the velocity is (156.0, 208.0).
                    int inv = unnamed.FixedMath.div(17039360, len);
                    targetX = unnamed.FixedMath.mul(dx, inv);
                    targetZ = unnamed.FixedMath.mul(dy, inv);
                    faceDirection(dx);
                    spawnMarker(view);

                    playAnim(573);
                    setState(515);
                }
                break;
            }
            case 515:
                // The wind-up lasts the 1000 ms set in state 514 or handleBlocked; markers are
                // then dropped every 200 ms while charging.
                if (timer < 0) {
                    timer = 200;
                    spawnMarker(view);
                    playAnim(572);
                    resetTo(516);
                }
                break;
            case 516:
                if (timer < 0) {
                    timer = 200;
                    spawnMarker(view);
                }

                // The charge keeps going until handleBlocked sees state 516 and switches to the
                // 1200 ms recovery of state 517.
                moveWithCollision(view, elapsed, targetX, targetZ);
                hitTargets(view, 38, -1, 2);
                break;
            case 517:
                if (timer < 0)
                    chooseNextMove();
                break;
            case 550:
                // The walk to the point chosen in state 556; a block or an arrival moves on to
                // state 551.
                if (isOutOfBounds(view) || !tryStepWorld(view, elapsed, targetX, targetZ, 5898240)) {
                    playAnim(577);
                    setState(551);
                }
                break;
            case 551:
                // Waits until the player reports isWaiting before the 600 ms pause and the two
                // animations.
                if (unit.isWaiting()) {
                    timer = 600;
                    setState(552);
                }
                break;
            case 552:
                if (timer < 0) {
                    playAnimOnce(582);
                    setState(553);
                }
                break;
            case 553:
                if (!isAnimPlaying()) {
                    playAnimOnce(581);
                    setState(554);
                }
                break;
            case 554:
                if (!isAnimPlaying()) {
                    view.showPrompt(76);
                    // The timer is set to 0, so after the next frame's subtraction state 555 ends
                    // the cutscene right away.
                    timer = 0;
                    unit.setPose(165);
                    setState(555);
                }
                break;
            case 555:
                if (timer < 0) {
                    unnamed.GameView.getInstance().endCutscene();
                    unnamed.Sprite.getPlayerUnit().unlockAndIdle();
                    returnToIdle();
                }
                break;
            case 556:
                // Waits for the camera to settle; phase is switched to 1 here, so chooseNextMove
                // uses the phase-1 branch after the sequence.
                if (view.isCameraSettled()) {
                    unnamed.GameView.getInstance().startCutscene(false);
                    phase = 1;
                    unnamed.Sprite.getPlayerUnit().pause();
                    faceTarget(unnamed.Sprite.getPlayerUnit());
                    // The walk point is 2621440 (40.0) behind the facing direction and 1966080
                    // (30.0) lower in Z; the player is aligned to its X.
                    targetX = getPosX() + mirrorX(-2621440);
                    targetZ = getPosZ() - 1966080;
                    unnamed.Sprite.getPlayerUnit().alignTo(targetX);
                    playAnim(583);
                    setState(550);
                }
                break;
        }
    }

    private void spawnMarker(unnamed.GameView view) {
        // The marker is created at the sprite's own position with its variant and type 94, plays
        // animation 90 once and copies the facing.
        Sprite marker = view.createObject(posX, posY, posZ, getVariant(), 94, true);
        marker.playAnimOnce(90);
        marker.setFacing(isFacingLeft());
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
    }

    /**
     * States 515 and 516 ignore hits before the superclass sees them. If super.takeHit leaves the
     * state at 516, the hit is also reported as not taken.
     */
    public final boolean takeHit(Sprite attacker, int attackType) {
        int state = getState();
        if (state == 516 || state == 515)
            return false;

        super.takeHit(attacker, attackType);
        if (getState() == 516)
            return false;

        setFacing(!attacker.isFacingLeft());

        // takeDamage returning true is handled as the defeat: other sprites freeze in slow motion,
        // collision is switched off, the sprite is knocked back and the defeat score is added.
        if (takeDamage(SpriteFlags.getDamage(attackType))) {
            unnamed.GameView.getInstance().freezeOthersInSlowMotion();
            setCollision(0, 0);
            setFacing(!attacker.isFacingLeft());
            startKnockback();
            unnamed.GameScreen.addDefeatScore(this);
        } else if (SpriteFlags.isKnockback(attackType)) {
            // Attack type 10 turns the sprite toward the attacker; other knockback attacks make it
            // face opposite to the attacker's facing.
            if (attackType == 10)
                faceTarget(attacker);
            else
                setFacing(!attacker.isFacingLeft());
            startKnockback();
            unnamed.GameScreen.addScore(30);
        } else {
            // Plain hits stagger the sprite in state 4 for 10 points; every path that gets this
            // far returns true.
            playAnimOnce(574);
            setState(4);
            unnamed.GameScreen.addScore(10);
        }
        return true;
    }

    public final void onContact(Sprite attacker) {
    }

    public final void onPush(int side) {
        handleBlocked(side);
    }

    public final void onSectionEdge(int side) {
        handleBlocked(side);
    }

    /**
     * State 5 ignores blocking so knockback flight goes on. In state 18 the velocity becomes 1.0
     * away from the blocked side, e.g. side 0 gives +X.
     */
    private void handleBlocked(int side) {
        int state = getState();
        switch (state) {
            case 5:
                return;
            case 18:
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
                        return;
                }
                return;
            case 501: {
                // In phase 1, a blocked circle move switches to waitAndFire.
                if (phase == 1) {
                    waitAndFire();
                    break;
                }

                unnamed.Sprite player = unnamed.Sprite.getPlayerUnit();
                int dx = player.getPosX() - getPosX();
                int dy = player.getPosZ() - getPosZ();

                // Picks a new circle point 3276800 (50.0) from the sprite toward the player: dx =
                // 30.0 and dy = 40.0 give len 50.0, inv 1.0 and a target offset of (30.0, 40.0).
                int len = unnamed.FixedMath.sqrt(unnamed.FixedMath.lengthSquared(dx, dy));
                if (len == 0) {
                    if (dx < 0) {
                        targetX = player.getPosX() - 3276800;
                    } else {
                        targetX = player.getPosX() + 3276800;
                    }
                    // With zero length, the point is placed 3276800 from the player along X, at
                    // the player's Z.
                    targetZ = player.getPosZ();
                } else {
                    int inv = unnamed.FixedMath.div(3276800, len);
                    targetX = getPosX() + unnamed.FixedMath.mul(dx, inv);
                    targetZ = getPosZ() + unnamed.FixedMath.mul(dy, inv);
                }

                playAnim(583);
                setState(501);
                break;
            }
            case 514:
                // A blocked walk to the path point goes straight to the 1000 ms wind-up.
                timer = 1000;
                playAnim(573);
                setState(515);
                break;
            case 516:
                // A blocked charge ends in a 1200 ms recovery before the next move.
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

    private void startKnockback() {
        // Launches backward at 5242880 (80.0), mirrored by facing, and upward at 19660800 (300.0);
        // state 5 then applies gravity until landing.
        setVelocityPerSecond(mirrorX(-5242880), 19660800, 0);
        playAnimOnce(570);
        setState(5);
    }
}
