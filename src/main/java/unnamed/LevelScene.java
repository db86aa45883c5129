/*
 * Runs a multi-stage opponent as a state machine stepped by updateState, whose timer and cooldown
 * count down by dt every frame. advanceStep chooses the next attack from a per-stage pattern
 * indexed by stepIndex. The start methods set an animation and a state, and updateState carries
 * that state through approach, strike and recovery. Falling under the stage's HP threshold, a
 * lethal hit, or lives reaching 0 before the first round ends all enter the cutscene path at state
 * 0x226. That path parks spawned units and flames, releases them through releaseNext and ends in
 * advanceStage moving to the next stage. onContactWith queues contacts in pendingTrigger, which
 * updateState turns into a reaction state at its end.
 */
package unnamed;

/**
 * Multi-stage scene actor driven by a state machine. It tracks the
 * player, runs a per-stage attack pattern and plays the sequence that
 * follows its defeat before moving on to the next stage.
 */
public final class LevelScene extends MovingSprite {
    // === State ===
    /** Current stage (0–3); selects animations, spawn types and timings. */
    private int stage = 0;
    /** Countdown (ms) used by the current state. */
    private int timer;
    /** Set once the contact reaction of state 0x1ff has been triggered. */
    private boolean dashHitLanded;
    /** True after the first round has ended; later rounds advance the stage. */
    private boolean started = false;
    /** Step counter within the current stage's attack pattern. */
    private int stepIndex;
    /** Contact reaction queued by onContactWith, handled at the end of updateState. */
    private boolean pendingTrigger;

    // === Tracking ===
    /** Helper sprite created in the constructor and aimed at the player in state 0x1f9. */
    private Sprite aimMarker;
    /** Remaining lives (3 at start). */
    private int lives;
    /** Smoothed movement on X, clamped in steer. */
    private int speedX;
    /** Smoothed movement on Z, clamped in steer. */
    private int speedZ;
    /** Combatant created in state 0x1fa and moved in state 0x1fb. */
    private Combatant projectile;
    /** Cooldown (ms) for input 6 in canBeHit. */
    private int cooldown;

    /** Spawn types per stage for the closing sequence. */
    private int[] stage0Spawns = {24, 24, 24, 25};
    private int[] stage1Spawns = {24, 24, 24, 26};
    private int[] stage2Spawns = {24, 24, 24, 24};
    /**
     * Empty, so stage 3 creates no units and its closing sequence fills all ten slots with
     * scattered flames.
     */
    private int[] stage3Spawns = {};
    /** Sprites of type 94 released one by one by releaseNext. */
    private Sprite[] flames = new Sprite[10];
    /** Combatants released one by one by releaseNext. */
    private Combatant[] units = new Combatant[10];
    /** Index of the next entry to release. */
    private int spawnIndex;
    /** Countdown (ms) until the next release. */
    private int spawnTimer;

    public LevelScene(int typeCode, int spawnId) {
        super(typeCode, spawnId);
        setBlockMask(34);
        loadBox(58);
        playAnimOnce(58);
        setFacing(true);
        setHp(800);
        addFlags(870);
        initShadow(typeCode);

        int variant = getVariant();
        // Created once and reused by every throw. It stays parked in state 11 with flag 2 cleared
        // until state 0x1f9 aims it, and state 0x1fc parks it again.
        aimMarker = GameView.getInstance().createObject(0, 0, 0, variant, 23, false);
        aimMarker.playAnim(88);
        aimMarker.setState(11);
        aimMarker.clearFlags(2);

        lives = 3;
        // Starts in state 0 with a 1000 ms timer, so the first attack is chosen about a second
        // after creation.
        startIdle();
    }

    /**
     * Collision flags are recomputed on every state change, always with mask 34. The default is 8;
     * outside stage 3, the return run 0x200 and the vulnerable states 0x208 to 0x20a use 0x808.
     */
    public final void setState(int state) {
        super.setState(state);
        int flags = 8;
        switch (state) {
            case 0x200:
            case 0x208:
            case 0x209:
            case 0x20a:
                if (stage != 3) {
                    flags = 0x808;
                }
                break;
            default:
                break;
        }
        setCollision(flags, 34);
    }

    public final int applyFacing(int value) {
        return value;
    }

    /**
     * Runs the base hit check with local facing forced to false, then restores the saved facing so
     * only the hit test sees the change.
     */
    public final void hitTargets(GameView view, int animation, int frame, int flags) {
        boolean facing = isFacingLeft();
        setFacingLocal(false);
        super.hitTargets(view, animation, frame, flags);
        setFacingLocal(facing);
    }

    /**
     * advanceStage calls setHp(getMaxHp()) right after switching to stage 3, so HP is refilled to
     * 400 there.
     */
    public final int getMaxHp() {
        if (stage == 3) {
            return 400;
        }
        return 800;
    }

    public final int getHudIcon() {
        return 177;
    }

    /**
     * @see MovingSprite#getScoreValue()
     */
    public final int getScoreValue() {
        return 12000;
    }

    /**
     * Only the vulnerable state 0x209 counts, and only outside a cutscene.
     */
    public final boolean isVulnerable() {
        if (getState() == 0x209 && !GameView.getInstance().isInCutscene()) {
            return true;
        }
        return false;
    }

    /**
     * Thresholds are 60% in stage 0 and 40% in stage 1. Stages 2 and 3 compare against 0, so they
     * trigger only if getHpPercent returns a negative value. Example: stage 0 at 55% returns true,
     * and advanceStep or takeHit then starts the cutscene.
     */
    private boolean isBelowStageHp() {
        int hpPercent = getHpPercent();
        switch (stage) {
            case 0:
                if (hpPercent < 60) return true;
                break;
            case 1:
                if (hpPercent < 40) return true;
                break;
            case 2:
                if (hpPercent < 0) return true;
                break;
            case 3:
                if (hpPercent < 0) return true;
                break;
        }
        return false;
    }

    /**
     * Checks in priority order: the HP threshold, then lives at 0, then the stage pattern.
     * stepIndex is post-incremented, so when it passes the last case it is reset and nothing
     * starts in this call. In state 0 the timer is still negative, so the next frame calls again
     * and begins step 0. Example in stage 0: steps 0 to 3 close attack, 4 throw, 5 idle, 6 resets.
     */
    private void advanceStep() {
        if (isBelowStageHp()) {
            startCutscene();
            return;
        }
        if (lives == 0) {
            stopAttack();
            return;
        } else {
            switch (stage) {
                case 0:
                    switch (stepIndex++) {
                        case 0:
                        case 1:
                            startCloseAttack();
                            return;
                        case 2:
                            startCloseAttack();
                            return;
                        case 3:
                            startCloseAttack();
                            return;
                        case 4:
                            startThrowAttack();
                            return;
                        case 5:
                            startIdle();
                            return;
                    }
                    // Pattern finished, start over
                    stepIndex = 0;
                    break;
                case 1:
                    switch (stepIndex++) {
                        case 0:
                            startThrowAttack();
                            return;
                        case 1:
                            startThrowAttack();
                            return;
                        case 2:
                            startThrowAttack();
                            return;
                        case 3:
                            startThrowAttack();
                            return;
                        case 4:
                            startIdle();
                            return;
                    }
                    // Pattern finished, start over
                    stepIndex = 0;
                    break;
                case 2:
                    switch (stepIndex++) {
                        case 0:
                            startDashAttack();
                            return;
                        case 1:
                            startDashAttack();
                            return;
                        case 2:
                            startDashAttack();
                            return;
                        case 3:
                            startDashAttack();
                            return;
                        case 4:
                            startIdle();
                            return;
                    }
                    // Pattern finished, start over
                    stepIndex = 0;
                    break;
                case 3:
                    // The last stage runs its close attack at steps 0, 2 and 3, with a single idle
                    // at step 1.
                    switch (stepIndex++) {
                        case 0:
                            startLastStageCloseAttack();
                            return;
                        case 1:
                            startIdle();
                            return;
                        case 2:
                            startLastStageCloseAttack();
                            return;
                        case 3:
                            startLastStageCloseAttack();
                            return;
                    }
                    // Pattern finished, start over
                    stepIndex = 0;
                    break;
            }
        }
    }

    /**
     * Each idle lasts 1000 ms in state 0 before the next step. Callers that need a different wait
     * overwrite timer after this call.
     */
    private void startIdle() {
        switch (stage) {
            case 0:
                playAnim(58);
                break;
            case 1:
                playAnim(50);
                break;
            case 2:
                playAnim(67);
                break;
            case 3:
                playAnim(75);
                break;
        }
        timer = 0x03e8;
        setState(0);
    }

    public final void decrementLives() {
        lives--;
    }

    public final void incrementLives() {
        lives++;
    }

    /**
     * Once the first round has ended, running out of lives opens a vulnerable window: 0x208, then
     * 0x209 with 3000 ms. Before that it goes to the cutscene, whose first pass only sets started.
     */
    private void stopAttack() {
        GameView.getInstance().setSecondaryFocus(null);
        if (started) {
            playVulnerableStartAnim();
            setState(0x208);
        } else {
            startCutscene();
        }
    }

    private void playVulnerableStartAnim() {
        switch (stage) {
            case 0:
                playAnimOnce(79);
                return;
            case 1:
                playAnimOnce(51);
                return;
            case 2:
                playAnimOnce(68);
                return;
            case 3:
                playAnimOnce(76);
                break;
        }
    }

    private void playVulnerableAnim() {
        switch (stage) {
            case 0:
                playAnim(89);
                return;
            case 1:
                playAnim(53);
                return;
            case 2:
                playAnim(70);
                return;
            case 3:
                playAnim(78);
                break;
        }
    }

    /**
     * State 500 is 0x1f4, the approach phase of the close attack in updateState.
     */
    private void startCloseAttack() {
        playAnim(56);
        setState(500);
    }

    /**
     * State 505 is 0x1f9, where the throw waits for the player to come into range.
     */
    private void startThrowAttack() {
        if (stage == 0) {
            playAnimOnce(56);
        } else {
            playAnimOnce(48);
        }
        setState(505);
    }

    /**
     * State 508 is 0x1fc, which parks the aim marker and returns to idle.
     */
    private void endThrowAttack() {
        if (stage == 0) {
            playAnimOnce(42);
        } else {
            playAnimOnce(45);
        }
        setState(508);
    }

    /**
     * State 510 is 0x1fe. The 1000 ms timer keeps the approach going at least that long before the
     * overlap check can start the charge.
     */
    private void startDashAttack() {
        timer = 0x03e8;
        playAnim(65);
        setState(510);
    }

    /**
     * State 515 is 0x203, the stage 3 counterpart of the close attack.
     */
    private void startLastStageCloseAttack() {
        playAnim(74);
        setState(515);
    }

    /**
     * timer and cooldown drop by dt every frame whatever the state, so they go negative and stay
     * there until something resets them.
     */
    public final void updateState(GameView view, int dt) {
        super.updateState(view, dt);
        timer -= dt;
        cooldown -= dt;
        BattleUnit player = view.getPlayer();
        switch (getState()) {

            case 0:
                if (timer < 0) advanceStep();
                break;

            // State 4 is the hit reaction set by takeHit. timer is not reset here, so re-entering
            // 0x209 resumes whatever remained of the vulnerable window.
            case 4:
                if (!isAnimPlaying()) {
                    if (isBelowStageHp()) {
                        advanceStep();
                    } else {
                        playVulnerableAnim();
                        setState(0x209);
                    }
                }
                break;

            // Close-attack approach. It strikes only when the player is at or to the left of this
            // actor within 0x960000, and entries 2 and 3 of this actor's bounds enclose the
            // player's (self[2] <= player[2], self[3] >= player[3]).
            case 0x1f4: {
                trackTarget(view);
                if (lives == 0) {
                    stopAttack();
                    break;
                }
                int dist = Sprite.getPlayerUnit().getPosX() - getPosX();
                boolean threat = false;
                if (dist <= 0 && Math.abs(dist) <= 0x960000) {
                    // The static scratch arrays avoid an allocation each frame.
                    int[] selfBox = Sprite.scratchA;
                    int[] playerBox = Sprite.scratchB;
                    getBounds(selfBox);
                    Sprite.getPlayerUnit().getBounds(playerBox);
                    threat = selfBox[2] <= playerBox[2] && selfBox[3] >= playerBox[3];
                }
                if (threat) {
                    playAnimOnce(62);
                    setState(0x1f5);
                }
                break;
            }

            case 0x1f5:
                if (!isAnimPlaying()) {
                    if (lives == 0) {
                        stopAttack();
                        break;
                    }
                    playAnimOnce(60);
                    resetTo(0x1f6);
                }
                break;

            case 0x1f6:
                // hitTargets runs on every frame of the strike animation, so hits are tested for
                // its whole length.
                hitTargets(view, 66, -1, 0x22);
                if (!isAnimPlaying()) {
                    playAnimOnce(61);
                    setState(0x1f7);
                }
                break;

            case 0x1f7:
                if (!isAnimPlaying()) {
                    // With flag 0x4000 set, the pattern pauses in idle instead of stepping.
                    if (hasFlag(0x4000)) {
                        startIdle();
                        timer = 0x03e8;
                        break;
                    } else {
                        advanceStep();
                    }
                }
                break;

            // Throw: tracks the player until the player is more than 0x2f0000 to the left and this
            // actor is in view horizontally.
            case 0x1f9: {
                if (lives == 0) {
                    stopAttack();
                    break;
                }
                boolean inRange = Sprite.getPlayerUnit().getPosX() < getPosX() - 0x2f0000
                        && isInViewX(GameView.getInstance(), false, 0);
                if (inRange) {
                    // Aim the helper sprite at the player
                    aimMarker.setState(0);
                    aimMarker.getAnim().setSequence(88, 16);
                    aimMarker.faceTarget(Sprite.getPlayerUnit());
                    aimMarker.addFlags(2);
                    if (stage == 0) {
                        playAnimOnce(43);
                    } else {
                        playAnimOnce(46);
                    }
                    setState(0x1fa);
                    break;
                } else {
                    trackTarget(view);
                    break;
                }
            }

            // The marker keeps turning toward the player while its own animation runs. Running out
            // of lives here still ends the throw through endThrowAttack.
            case 0x1fa:
                if (aimMarker.isAnimPlaying()) {
                    aimMarker.faceTarget(Sprite.getPlayerUnit());
                }
                if (lives == 0) {
                    endThrowAttack();
                    break;
                }
                if (!isAnimPlaying()) {
                    if (stage == 0) {
                        playAnimOnce(41);
                    } else {
                        playAnimOnce(44);
                    }
                    // The projectile is created once the wind-up ends, and state 0x1fb lobs it
                    // each frame toward the marker's position.
                    projectile = (Combatant) view.createObject(0, 0, 0, getVariant(), 22, false);
                    resetTo(0x1fb);
                }
                break;

            case 0x1fb: {
                int markerX = aimMarker.getPosX();
                int markerZ = aimMarker.getPosZ();
                tryLobProjectileForward(projectile, markerX, markerZ, 0xcccc, 0xfc180000, 8, 0x22);
                if (!isAnimPlaying()) {
                    endThrowAttack();
                }
                break;
            }

            case 0x1fc:
                aimMarker.clearFlags(2);
                aimMarker.setState(0xb);
                if (!isAnimPlaying()) {
                    // timer is set after startIdle, replacing its 1000 ms with 300 ms, and state
                    // 0x1fd replaces the state 0 that startIdle set.
                    startIdle();
                    timer = 0x012c;
                    setState(0x1fd);
                }
                break;

            case 0x1fd:
                if (timer <= 0) {
                    advanceStep();
                }
                break;

            // Dash approach: steers toward +0x8000 on X while drifting in depth toward the player.
            // Once the initial timer has run out, box overlap starts a 1200 ms charge.
            case 0x1fe:
                steer(view, 0x8000, computeDriftZ());
                if (lives == 0) {
                    stopAttack();
                    break;
                }
                if (timer < 0) {
                    int[] selfBox = Sprite.scratchA;
                    int[] playerBox = Sprite.scratchB;
                    getBounds(selfBox);
                    Sprite.getPlayerUnit().getBounds(playerBox);
                    if (selfBox[2] <= playerBox[2] && selfBox[3] >= playerBox[3]) {
                        timer = 0x04b0;
                        setState(0x1ff);
                    }
                }
                break;

            case 0x1ff:
                // Charge: steers toward -0x80000 on X with no depth change.
                steer(view, -0x80000, 0);
                if (lives == 0) {
                    stopAttack();
                    break;
                }
                if (timer >= 0) {
                    // The charge ends early once the box's left edge minus its width falls left of
                    // the section's left bound.
                    int boxEdgeX = getPosX() + getBoxLeft();
                    int beyondEdgeX = boxEdgeX - getBoxW();
                    if (!(beyondEdgeX < view.getSectionLeft())) {
                        break;
                    }
                }
                {
                    // Time is up or the left edge of the level was reached
                    setState(0x200);
                }
                break;

            case 0x200:
                steer(view, 0x10000, 0);
                if (lives == 0) {
                    stopAttack();
                    break;
                }
                // The return run ends only once this actor is right of both getDashReturnX and the
                // player. Clearing dashHitLanded lets the next charge hit once again.
                if (getPosX() > getDashReturnX(view) && getPosX() > player.getPosX()) {
                    dashHitLanded = false;
                    advanceStep();
                }
                break;

            case 0x203: {
                trackTarget(view);
                if (lives == 0) {
                    stopAttack();
                    break;
                }
                int dist = Sprite.getPlayerUnit().getPosX() - getPosX();
                // The stage 3 close attack strikes when the player is at or to the left within
                // 0x780000 and SlotGrid.overlapsY reports that the two bounds overlap.
                boolean inRange = (dist <= 0) && (Math.abs(dist) <= 0x780000);
                if (inRange) {
                    int[] selfBox = Sprite.scratchA;
                    int[] playerBox = Sprite.scratchB;
                    getBounds(selfBox);
                    Sprite.getPlayerUnit().getBounds(playerBox);
                    inRange = SlotGrid.overlapsY(selfBox, playerBox);
                }
                if (inRange) {
                    playAnimOnce(73);
                    setState(0x204);
                    break;
                } else {
                    break;
                }
            }

            case 0x204:
                if (lives == 0) {
                    stopAttack();
                    break;
                }
                if (!isAnimPlaying()) {
                    playAnimOnce(72);
                    resetTo(0x205);
                }
                break;

            case 0x205:
                hitTargets(view, 69, -1, 0x22);
                if (lives == 0) {
                    stopAttack();
                    break;
                }
                if (!isAnimPlaying()) {
                    if (hasFlag(0x4000)) {
                        startIdle();
                        timer = 0x03e8;
                        break;
                    } else {
                        advanceStep();
                    }
                }
                break;

            case 0x208:
                if (!isAnimPlaying()) {
                    // Sets the 3000 ms vulnerable window once the start animation ends.
                    timer = 0xbb8;
                    playVulnerableAnim();
                    setState(0x209);
                }
                break;

            case 0x209:
                // While lives is 0 this state never ends on its own. Otherwise the recover
                // animation starts once the timer runs out.
                if (timer < 0 && lives > 0) {
                    switch (stage) {
                        case 0:
                            playAnimOnce(0x50);
                            break;
                        case 1:
                            playAnimOnce(0x34);
                            break;
                        case 2:
                            playAnimOnce(0x45);
                            break;
                        case 3:
                            playAnimOnce(0x4d);
                            break;
                    }
                    setState(0x20a);
                }
                break;

            case 0x20a:
                if (!isAnimPlaying()) advanceStep();
                break;

            case 0x214:
                if (!isAnimPlaying()) advanceStep();
                break;

            case 0x226: {
                // Waits for the camera to settle. On the first pass (started false) it only plays
                // the vulnerable start animation and leads through 0x227 to advanceStage. Later
                // passes build the spawn roster.
                if (view.isCameraSettled()) {
                    if (started) {
                        Sprite.getPlayerUnit().pause();

                        // Select spawn pattern based on the stage
                        int[] pattern = null;
                        int depthOffset = 0;
                        switch (stage) {
                            case 0:
                                pattern = stage0Spawns;
                                playAnimOnce(0x3b);
                                depthOffset = getBoxTop() + getBoxH();
                                break;
                            case 1:
                                pattern = stage1Spawns;
                                playAnimOnce(0x28);
                                depthOffset = getBoxTop();
                                break;
                            case 2:
                                pattern = stage2Spawns;
                                playAnimOnce(0x40);
                                depthOffset = getBoxTop() + getBoxH();
                                break;
                            case 3:
                                pattern = stage3Spawns;
                                depthOffset = getBoxTop();
                                break;
                        }
                        int[] box = Sprite.scratchA;
                        int count = 0;
                        for (int i = 0; i < pattern.length; ++i) {
                            // depthOffset is pre-incremented, so the first query uses one above
                            // the base. count advances only when a point is found, which keeps
                            // filled slots contiguous from 0. Each unit gets a parked flame 10
                            // above it in Z.
                            if (getAnimPointAtDepth(box, i, ++depthOffset)) {
                                int x = box[0];
                                int y = box[1];
                                int z = box[2];
                                Combatant unit;
                                unit = (Combatant) view.createObject(x, y, z, getVariant(), pattern[i], true);
                                unit.setState(0xb);
                                unit.clearFlags(2);
                                units[count] = unit;
                                Sprite flame;
                                flame = view.createObject(x, y, z + 10, getVariant(), 94, true);
                                flame.setState(0xb);
                                flame.clearFlags(2);
                                flames[count] = flame;
                                count++;
                            }
                        }
                        // Flames occupy the tail of the roster.
                        for (; count < 10; ++count) {
                            // Example: stage 0 with all four points found fills slots 0 to 3 with
                            // a unit and a flame, then slots 4 to 9 get only a flame scattered
                            // around this actor.
                            units[count] = null;
                            int x = getPosX() + FixedMath.mul(0x280000, Sprite.randomSigned());
                            int y = getPosY()
                                    + FixedMath.mul(0x140000, Sprite.randomSigned() + 0x10000);
                            int z = getPosZ() + getBoxTop() + getBoxH() + 10;
                            Sprite flame;
                            flame = view.createObject(x, y, z, getVariant(), 94, true);
                            flame.setState(0xb);
                            flame.clearFlags(2);
                            flames[count] = flame;
                        }
                        // The last stage skips the release sequence and goes
                        // straight to the closing event.
                        if (stage == 3) {
                            spawnTimer = 0;
                            spawnIndex = 0;
                            timer = 0xbb8;
                            view.exitSlowMotion();
                            setState(0x22e);
                        } else {
                            // The first release comes after 170 ms, and the release phase 0x229
                            // lasts 500 ms.
                            spawnTimer = 0xaa;
                            spawnIndex = 0;
                            timer = 0x01f4;
                            setState(0x229);
                        }
                    } else {
                        playVulnerableStartAnim();
                        setState(0x227);
                    }
                }
                break;
            }

            case 0x227:
                if (!isAnimPlaying()) advanceStage();
                break;

            case 0x229:
                releaseNext(dt);

                // After 500 ms the player is sent to this actor's X and given 2000 ms in 0x22a.
                if (timer < 0) {
                    timer = 0x07d0;
                    player.moveTo(getPosX());
                    setState(0x22a);
                }
                break;

            case 0x22a:
                releaseNext(dt);

                // Continues only when the player is waiting, the timer is out and this actor's
                // animation has ended. Stage 2 takes the extra 0x22c and 0x22d steps; other stages
                // show their prompt and move straight to 0x22b.
                if (player.isWaiting() && timer < 0 && !isAnimPlaying()) {
                    if (stage == 2) {
                        timer = 0x07d0;
                        player.setPose(0x7d);
                        setState(0x22c);
                        break;
                    } else {
                        if (stage == 0) {
                            view.showPrompt(0x68);
                        } else {
                            view.showPrompt(0x69);
                        }
                        player.setPose(0xa5);
                        view.setFocus(null, 0x640000);
                        setState(0x22b);
                        break;
                    }
                }
                break;

            case 0x22b:
                releaseNext(dt);

                // advanceStage ends the cutscene. Pickups are collected here only when lives is
                // already 0.
                if (view.isCameraSettled()) {
                    if (lives == 0) {
                        collectPickups(view);
                    }
                    advanceStage();
                }
                break;

            case 0x22c:
                releaseNext(dt);

                // Stage 2 collects pickups, which also sets lives to 0, before its closing
                // animation.
                if (player.isWaiting() && timer < 0) {
                    collectPickups(view);
                    playAnimOnce(77);
                    player.setPose(0xa5);
                    timer = 0x03e8;
                    setState(0x22d);
                    break;
                }
                break;

            case 0x22d:
                if (!isAnimPlaying() && timer < 0) {
                    view.showPrompt(0x6a);
                    view.setFocus(null, 0x640000);
                    setState(0x22b);
                    break;
                }
                break;

            case 0x22e:
                releaseNext(dt);

                // Stage 3 ending: releases continue, a fade starts after 3000 ms, and 0x22f
                // finishes the scene once the fade is complete.
                if (timer < 0) {
                    view.beginFade(0x03e8, 0x8ccc);
                    setState(0x22f);
                }
                break;

            case 0x22f:
                releaseNext(dt);

                if (view.isFadedOut()) {
                    view.finishScene();
                }
                break;
        }
        // Consume the contact reaction queued by onContactWith
        if (pendingTrigger) {
            // Outside the cutscene states, the queued contact becomes reaction state 0x214 with a
            // per-stage animation; inside them it is dropped. Stage 3 has no case because
            // onContactWith never queues in that stage.
            if (getState() < 0x226 || getState() > 0x22f) {
                setState(0x214);
                switch (stage) {
                    case 0:
                        playAnimOnce(0x39);
                        break;
                    case 1:
                        playAnimOnce(0x31);
                        break;
                    case 2:
                        playAnimOnce(0x42);
                        break;
                }
                {
                    pendingTrigger = false;
                }
            } else {
                pendingTrigger = false;
            }
        }
    }

    /**
     * Closes in on X: targets -0x10000 when the player is more than 0x780000 to the left,
     * otherwise +0x10000. Depth drifts toward the player unless the player is to the right and
     * this actor is in view.
     */
    private void trackTarget(GameView view) {
        int playerX = Sprite.getPlayerUnit().getPosX();
        int selfX = getPosX();
        getDashReturnX(view);
        int dx, dy = computeDriftZ();
        dx = (playerX < selfX - 0x780000) ? -0x10000 : 0x10000;
        boolean behind = playerX > selfX;
        if (behind && isInView(view)) {
            dy = 0;
        }
        steer(view, dx, dy);
    }

    /**
     * Each call moves speed by a fixed step of 0xa0000 times the frame time toward the target, so
     * speed alternates around the target rather than settling on it. The frame time comes from
     * GameView.getFrameTime, not from the dt passed to updateState.
     */
    private void steer(GameView view, int targetX, int targetZ) {
        final int accel = 0xa0000;
        clearFlags(96);
        int elapsed = GameView.getFrameTime();
        int dirX = targetX < speedX ? -accel : accel;
        int dirZ = targetZ < speedZ ? -accel : accel;
        speedX += FixedMath.mul(dirX, elapsed);
        speedZ += FixedMath.mul(dirZ, elapsed);
        // Clamp to limits
        speedX = Math.min(Math.max(speedX, -0x50000), 0x50000);
        // X speed is clamped to ±0x50000 and Z to ±0x16666, the same magnitude computeDriftZ
        // returns.
        speedZ = Math.min(Math.max(speedZ, -0x16666), 0x16666);
        moveWithCollision(view, elapsed, speedX, speedZ);
    }

    /// @brief Depth drift toward the player's Z
    private int computeDriftZ() {
        final int drift = 0x16666;
        int playerZ = Sprite.getPlayerUnit().getPosZ();
        int selfZ = getPosZ();
        // Equal depths give the negative drift.
        return (playerZ > selfZ) ? drift : -drift;
    }

    private static int getDashReturnX(GameView view) {
        int sectionRight = view.getSectionRight();
        // The return run of state 0x200 may end this far, 0x960000, left of the section's right
        // bound.
        return sectionRight - 0x960000;
    }

    /**
     * Hits count only in states 0x209 and 4. Type 6 is limited to one per 1000 ms: of two type-6
     * hits 400 ms apart, the first is accepted and the second refused.
     */
    public final boolean canBeHit(int hitType) {
        if (getState() != 0x209 && getState() != 4) return false;
        boolean canReact = (hitType == 6);
        if (canReact) {
            if (cooldown > 0) return false;
            cooldown = 0x03e8;
        }
        return true;
    }

    /**
     * @see Sprite#takeHit(Sprite,int)
     */
    public final boolean takeHit(Sprite attacker, int hitType) {
        // The base handler runs first, then damage is taken from SpriteFlags. A lethal hit or
        // dropping under the stage threshold starts the cutscene. Otherwise reaction state 4 is
        // entered and 10 points are added. Returns true in every case.
        super.takeHit(attacker, hitType);
        boolean killed = takeDamage(SpriteFlags.getDamage(hitType));
        if (killed) {
            // In stage 3 a lethal hit also freezes the others, removes collision and awards the
            // defeat score before the cutscene.
            if (stage == 3) {
                GameView.getInstance().freezeOthersInSlowMotion();
                setCollision(0, 0);
                GameScreen.addDefeatScore(this);
            }
            startCutscene();
        } else if (isBelowStageHp()) {
            startCutscene();
        } else {
            // Pick the per-stage reaction animation.
            switch (stage) {
                case 0:
                    playAnimOnce(0x37);
                    break;
                case 1:
                    playAnimOnce(0x2f);
                    break;
                case 2:
                    playAnimOnce(0x3f);
                    break;
                case 3:
                    playAnimOnce(0x47);
                    break;
            }
            setState(4);
            GameScreen.addScore(10);
        }
        return true;
    }

    public final void onContact(Sprite other) {
        onContactWith(other, -1);
    }

    public final void onContactWith(Sprite other, int event) {
        // Contact harms others only outside stage 3, outside the hurt and vulnerable states and
        // outside the cutscene range. During the charge 0x1ff it hits with type 0x44 once per
        // charge. In any other state it hits with 0x41 and queues a reaction for updateState.
        int state = getState();
        // The last stage ignores contact.
        if (stage == 3) return;
        switch (state) {
            case 4:
            case 0x208:
            case 0x209:
            case 0x20a:
                break;

            case 0x1ff:
                if (!dashHitLanded && other.canBeHit(0x44)) {
                    other.takeHit(this, 0x44);
                    dashHitLanded = true;
                }
                break;

            default:
                if (state >= 0x226 && state <= 0x22f) break;
                if (!other.canBeHit(0x41)) break;
                other.takeHit(this, 0x41);
                pendingTrigger = true;
                break;
        }
    }

    public final void onPush(int side) {
        // A push in any state except the dash states 0x1fe to 0x200 cuts the current action short
        // and moves to the next step.
        int state = getState();
        switch (state) {
            case 0x1fe:
            case 0x1ff:
            case 0x200:
                break;

            default:
                advanceStep();
                break;
        }
    }

    public final void onSectionEdge(int side) {
    }

    private void startCutscene() {
        // Focuses the camera on this actor and cancels the player's action before entering 0x226.
        GameView view = GameView.getInstance();
        view.startCutscene(true);
        view.setFocus(this, 0x640000);
        Sprite.getPlayerUnit().cancelAction();
        setState(0x226);
    }

    private void advanceStage() {
        // Stages advance 0 to 1 to 2 to 3 and then stay at 3. advanceStep checks the new stage's
        // threshold first; entering stage 1 at 55% HP is above 40%, so the pattern starts at step
        // 0. The first call only marks started and opens a 3000 ms vulnerable window.
        GameView view = GameView.getInstance();
        view.endCutscene();
        view.getPlayer().unlockAndIdle();
        view.setFocus(null, 0x640000);
        if (started) {
            switch (stage) {
                case 0:
                    stage = 1;
                    break;
                case 1:
                    stage = 2;
                    break;
                case 2:
                    stage = 3;
                    setHp(getMaxHp());
                    setBlockMask(0x20);
                    break;
            }
            // Reset advance steps
            stepIndex = 0;
            advanceStep();
        } else {
            started = true;
            timer = 0xbb8;
            playVulnerableAnim();
            setState(0x209);
        }
    }

    private void collectPickups(GameView view) {
        // Sets lives to 0 and calls collect on every object of type 0x5c, each of which must be a
        // PickupItem.
        lives = 0;
        int count = view.getObjectCount();
        Sprite[] objects = view.getObjects();
        for (int i = 0; i < count; i++) {
            Sprite spr = objects[i];
            if (spr.getType() == 0x5c) {
                PickupItem pickup = (PickupItem) spr;
                pickup.collect(view);
            }
        }
    }

    private void releaseNext(int dt) {
        // Releases one slot per 170 ms. Adding 0xaa keeps the overshoot: with 170 left and dt 200
        // the timer reaches -30, one slot is released, and 140 remain. A slow frame that covers
        // several periods still releases only one slot.
        spawnTimer = spawnTimer - dt;
        if (spawnTimer < 0) {
            spawnTimer = spawnTimer + 0xaa;
            if (spawnIndex < 10) {
                if (flames[spawnIndex] != null) {
                    Sprite flame = flames[spawnIndex];
                    // A flame becomes active with animation 0x36. A unit is launched with a random
                    // X speed, an upward Y speed and gravity.
                    flame.playAnimOnce(0x36);
                    flame.addFlags(2);
                    flame.setState(0);
                }
                if (units[spawnIndex] != null) {
                    int launchSpeedX = FixedMath.mul(0x3c0000, Sprite.randomSigned());
                    int launchSpeedY = 0xc80000 + FixedMath.mul(0xa0000, Sprite.randomSigned() + 0x10000);
                    Combatant unit = units[spawnIndex];
                    unit.launchAttack(launchSpeedX, launchSpeedY, 0, this);
                    unit.addFlags(2);
                    unit.setGravity(-0x1900000);
                }
                spawnIndex += 1;
            } else if (stage == 3) {
                // After all entries are released, the last stage refills
                // the roster with new flames and starts over.
                GameView view = GameView.getInstance();
                int i = 0;
                while (i < 10) {
                    Sprite flame = view.createObject(getPosX() + FixedMath.mul(0x280000, Sprite.randomSigned() - 0x8000),
                            getPosY() + FixedMath.mul(0x140000, Sprite.randomSigned()),
                            getPosZ() + getBoxTop() + getBoxH() + 10, getVariant(), 94, true);
                    if (flame != null) {
                        flame.setState(0xb);
                        flame.clearFlags(2);
                        flames[i] = flame;
                    }
                    i += 1;
                }
                spawnIndex = 0;
            }
        }
    }

    public final void onTimerTick(int timerId) {
        // Any timer tick returns to the idle state.
        startIdle();
    }

}
