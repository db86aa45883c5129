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
    private boolean alerted;
    /** True after the first round has ended; later rounds advance the stage. */
    private boolean started = false;
    /** Step counter within the current stage's attack pattern. */
    private int stepIndex;
    /** Contact reaction queued by onContactWith, handled at the end of updateState. */
    private boolean pendingTrigger;

    // === Tracking ===
    /** Helper sprite created in the constructor and aimed at the player in state 0x1f9. */
    private Sprite player;
    /** Remaining lives (3 at start). */
    private int lives;
    /** Smoothed movement on X, clamped in moveCamera. */
    private int offsetX;
    /** Smoothed movement on Y, clamped in moveCamera. */
    private int offsetY;
    /** Combatant created in state 0x1fa and moved in state 0x1fb. */
    private Combatant target;
    /** Cooldown (ms) for input 6 in canBeHit. */
    private int cooldown;

    /** Spawn types per stage for the closing sequence. */
    private int[] stage0Spawns = {24, 24, 24, 25};
    private int[] stage1Spawns = {24, 24, 24, 26};
    private int[] stage2Spawns = {24, 24, 24, 24};
    private int[] stage3Spawns = {};
    /** Sprites of type 94 released one by one by setVelocityMagnitude. */
    private Sprite[] sprites = new Sprite[10];
    /** Combatants released one by one by setVelocityMagnitude. */
    private Combatant[] images = new Combatant[10];
    /** Index of the next entry to release. */
    private int spawnIndex;
    /** Countdown (ms) until the next release. */
    private int spawnTimer;

    public LevelScene(int x, int depth) {
        super(x, depth);
        setMask(34);
        loadBox(58);
        playAnimNoReverse(58);
        setFacing(true);
        setHp(800);
        addFlags(870);
        initTilt(x);

        int layer = getVariant();
        player = GameView.getInstance().createObject(0, 0, 0, layer, 23, false);
        player.playAnim(88);
        player.setState(11);
        player.clearFlags(2);

        lives = 3;
        resetTimer();
    }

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

    public final void pursue(GameView view, int animation, int frame, int flags) {
        boolean facing = isFacingRight();
        setFacingLocal(false);
        super.pursue(view, animation, frame, flags);
        setFacingLocal(facing);
    }

    public final int getMaxHp() {
        if (stage == 3) {
            return 400;
        }
        return 800;
    }

    public final int getSize() {
        return 177;
    }

    /**
     * @see MovingSprite#getKind()
     */
    public final int getKind() {
        return 12000;
    }

    public final boolean isVulnerable() {
        if (getState() == 0x209 && !GameView.getInstance().isInBattle()) {
            return true;
        }
        return false;
    }

    private boolean isTimeUp() {
        int duration = getHpPercent();
        switch (stage) {
            case 0:
                if (duration < 60) return true;
                break;
            case 1:
                if (duration < 40) return true;
                break;
            case 2:
                if (duration < 0) return true;
                break;
            case 3:
                if (duration < 0) return true;
                break;
        }
        return false;
    }

    private void advanceStep() {
        if (isTimeUp()) {
            returnToMenu();
            return;
        }
        if (lives == 0) {
            finishLevel();
            return;
        } else {
            switch (stage) {
                case 0:
                    switch (stepIndex++) {
                        case 0:
                        case 1:
                            playIntroSequence();
                            return;
                        case 2:
                            playIntroSequence();
                            return;
                        case 3:
                            playIntroSequence();
                            return;
                        case 4:
                            playRetrySequence();
                            return;
                        case 5:
                            resetTimer();
                            return;
                    }
                    // Pattern finished, start over
                    stepIndex = 0;
                    break;
                case 1:
                    switch (stepIndex++) {
                        case 0:
                            playRetrySequence();
                            return;
                        case 1:
                            playRetrySequence();
                            return;
                        case 2:
                            playRetrySequence();
                            return;
                        case 3:
                            playRetrySequence();
                            return;
                        case 4:
                            resetTimer();
                            return;
                    }
                    // Pattern finished, start over
                    stepIndex = 0;
                    break;
                case 2:
                    switch (stepIndex++) {
                        case 0:
                            playPauseSequence();
                            return;
                        case 1:
                            playPauseSequence();
                            return;
                        case 2:
                            playPauseSequence();
                            return;
                        case 3:
                            playPauseSequence();
                            return;
                        case 4:
                            resetTimer();
                            return;
                    }
                    // Pattern finished, start over
                    stepIndex = 0;
                    break;
                case 3:
                    switch (stepIndex++) {
                        case 0:
                            playFinaleSequence();
                            return;
                        case 1:
                            resetTimer();
                            return;
                        case 2:
                            playFinaleSequence();
                            return;
                        case 3:
                            playFinaleSequence();
                            return;
                    }
                    // Pattern finished, start over
                    stepIndex = 0;
                    break;
            }
        }
    }

    private void resetTimer() {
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

    private void finishLevel() {
        GameView.getInstance().setSecondaryFocus(null);
        if (started) {
            showStartMessage();
            setState(0x208);
        } else {
            returnToMenu();
        }
    }

    private void showStartMessage() {
        switch (stage) {
            case 0:
                playAnimNoReverse(79);
                return;
            case 1:
                playAnimNoReverse(51);
                return;
            case 2:
                playAnimNoReverse(68);
                return;
            case 3:
                playAnimNoReverse(76);
                break;
        }
    }

    private void showRetryMessage() {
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

    private void playIntroSequence() {
        playAnim(56);
        setState(500);
    }

    private void playRetrySequence() {
        if (stage == 0) {
            playAnimNoReverse(56);
        } else {
            playAnimNoReverse(48);
        }
        setState(505);
    }

    private void playResumeSequence() {
        if (stage == 0) {
            playAnimNoReverse(42);
        } else {
            playAnimNoReverse(45);
        }
        setState(508);
    }

    private void playPauseSequence() {
        timer = 0x03e8;
        playAnim(65);
        setState(510);
    }

    private void playFinaleSequence() {
        playAnim(74);
        setState(515);
    }

    public final void updateState(GameView view, int dt) {
        super.updateState(view, dt);
        timer -= dt;
        cooldown -= dt;
        BattleUnit cursor = view.getPlayer();
        switch (getState()) {

            case 0:
                if (timer < 0) advanceStep();
                break;

            case 4:
                if (!isAnimPlaying()) {
                    if (isTimeUp()) {
                        advanceStep();
                    } else {
                        showRetryMessage();
                        setState(0x209);
                    }
                }
                break;

            case 0x1f4: {
                trackTarget(view);
                if (lives == 0) {
                    finishLevel();
                    break;
                }
                Sprite self = this;
                int dist = Sprite.getCursorUnit().getPosX() - self.getPosX();
                boolean threat = false;
                if (dist <= 0 && Math.abs(dist) <= 0x960000) {
                    int[] ba = Sprite.scratchA;
                    int[] bb = Sprite.scratchB;
                    self.getBounds(ba);
                    Sprite.getCursorUnit().getBounds(bb);
                    threat = ba[2] <= bb[2] && ba[3] >= bb[3];
                }
                if (threat) {
                    playAnimNoReverse(62);
                    setState(0x1f5);
                }
                break;
            }

            case 0x1f5:
                if (!isAnimPlaying()) {
                    if (lives == 0) {
                        finishLevel();
                        break;
                    }
                    playAnimNoReverse(60);
                    resetTo(0x1f6);
                }
                break;

            case 0x1f6:
                pursue(view, 66, -1, 0x22);
                if (!isAnimPlaying()) {
                    playAnimNoReverse(61);
                    setState(0x1f7);
                }
                break;

            case 0x1f7:
                if (!isAnimPlaying()) {
                    if (hasFlag(0x4000)) {
                        resetTimer();
                        timer = 0x03e8;
                        break;
                    } else {
                        advanceStep();
                    }
                }
                break;

            case 0x1f9: {
                if (lives == 0) {
                    finishLevel();
                    break;
                }
                Sprite self = this;
                boolean vis = Sprite.getCursorUnit().getPosX() < self.getPosX() - 0x2f0000
                        && self.isInViewX(GameView.getInstance(), false, 0);
                if (vis) {
                    // Aim the helper sprite at the player
                    player.setState(0);
                    player.getAnim().setSequence(88, 16);
                    player.faceTarget(Sprite.getCursorUnit());
                    player.addFlags(2);
                    if (stage == 0) {
                        playAnimNoReverse(43);
                    } else {
                        playAnimNoReverse(46);
                    }
                    setState(0x1fa);
                    break;
                } else {
                    trackTarget(view);
                    break;
                }
            }

            case 0x1fa:
                if (player.isAnimPlaying()) {
                    player.faceTarget(Sprite.getCursorUnit());
                }
                if (lives == 0) {
                    playResumeSequence();
                    break;
                }
                if (!isAnimPlaying()) {
                    if (stage == 0) {
                        playAnimNoReverse(41);
                    } else {
                        playAnimNoReverse(44);
                    }
                    target = (Combatant) view.createObject(0, 0, 0, getVariant(), 22, false);
                    resetTo(0x1fb);
                }
                break;

            case 0x1fb: {
                int tx = player.getPosX();
                int ty = player.getPosZ();
                tryApproachWithFrame(target, tx, ty, 0xcccc, 0xfc180000, 8, 0x22);
                if (!isAnimPlaying()) {
                    playResumeSequence();
                }
                break;
            }

            case 0x1fc:
                player.clearFlags(2);
                player.setState(0xb);
                if (!isAnimPlaying()) {
                    resetTimer();
                    timer = 0x012c;
                    setState(0x1fd);
                }
                break;

            case 0x1fd:
                if (timer <= 0) {
                    advanceStep();
                }
                break;

            case 0x1fe:
                moveCamera(view, 0x8000, computeDriftY());
                if (lives == 0) {
                    finishLevel();
                    break;
                }
                if (timer < 0) {
                    int[] ba = Sprite.scratchA;
                    int[] bb = Sprite.scratchB;
                    getBounds(ba);
                    Sprite.getCursorUnit().getBounds(bb);
                    if (ba[2] <= bb[2] && ba[3] >= bb[3]) {
                        timer = 0x04b0;
                        setState(0x1ff);
                    }
                }
                break;

            case 0x1ff:
                moveCamera(view, -0x80000, 0);
                if (lives == 0) {
                    finishLevel();
                    break;
                }
                if (timer >= 0) {
                    GameView v = view;
                    Sprite self = this;
                    int width = self.getPosX() + self.getBoxLeft();
                    int wall = width - self.getBoxW();
                    if (!(wall < v.getSectionLeft())) {
                        break;
                    }
                }
                {
                    // Time is up or the left edge of the level was reached
                    setState(0x200);
                }
                break;

            case 0x200:
                moveCamera(view, 0x10000, 0);
                if (lives == 0) {
                    finishLevel();
                    break;
                }
                if (getPosX() > getGroundLevel(view) && getPosX() > cursor.getPosX()) {
                    alerted = false;
                    advanceStep();
                }
                break;

            case 0x203: {
                trackTarget(view);
                if (lives == 0) {
                    finishLevel();
                    break;
                }
                Sprite self = this;
                int dist = Sprite.getCursorUnit().getPosX() - self.getPosX();
                boolean vis = (dist <= 0) && (Math.abs(dist) <= 0x780000);
                if (vis) {
                    int[] ba = Sprite.scratchA;
                    int[] bb = Sprite.scratchB;
                    self.getBounds(ba);
                    Sprite.getCursorUnit().getBounds(bb);
                    vis = SlotGrid.overlapsY(ba, bb);
                }
                if (vis) {
                    playAnimNoReverse(73);
                    setState(0x204);
                    break;
                } else {
                    break;
                }
            }

            case 0x204:
                if (lives == 0) {
                    finishLevel();
                    break;
                }
                if (!isAnimPlaying()) {
                    playAnimNoReverse(72);
                    resetTo(0x205);
                }
                break;

            case 0x205:
                pursue(view, 69, -1, 0x22);
                if (lives == 0) {
                    finishLevel();
                    break;
                }
                if (!isAnimPlaying()) {
                    if (hasFlag(0x4000)) {
                        resetTimer();
                        timer = 0x03e8;
                        break;
                    } else {
                        advanceStep();
                    }
                }
                break;

            case 0x208:
                if (!isAnimPlaying()) {
                    timer = 0xbb8;
                    showRetryMessage();
                    setState(0x209);
                }
                break;

            case 0x209:
                if (timer < 0 && lives > 0) {
                    Sprite self = this;
                    switch (stage) {
                        case 0:
                            self.playAnimNoReverse(0x50);
                            break;
                        case 1:
                            self.playAnimNoReverse(0x34);
                            break;
                        case 2:
                            self.playAnimNoReverse(0x45);
                            break;
                        case 3:
                            self.playAnimNoReverse(0x4d);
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
                if (view.isInputEnabled()) {
                    if (started) {
                        GameView v = view;
                        Sprite.getCursorUnit().pause();

                        // Select spawn pattern based on the stage
                        LevelScene self = this;
                        Sprite[] flames = self.sprites;
                        Combatant[] units = self.images;
                        int stagetype = self.stage;
                        int[] pattern = null;
                        int seed = 0;
                        switch (stagetype) {
                            case 0:
                                pattern = self.stage0Spawns;
                                self.playAnimNoReverse(0x3b);
                                seed = self.getBoxTop() + self.getBoxH();
                                break;
                            case 1:
                                pattern = self.stage1Spawns;
                                self.playAnimNoReverse(0x28);
                                seed = self.getBoxTop();
                                break;
                            case 2:
                                pattern = self.stage2Spawns;
                                self.playAnimNoReverse(0x40);
                                seed = self.getBoxTop() + self.getBoxH();
                                break;
                            case 3:
                                pattern = self.stage3Spawns;
                                seed = self.getBoxTop();
                                break;
                        }
                        int[] ba = Sprite.scratchA;
                        int count = 0;
                        for (int i = 0; i < pattern.length; ++i) {
                            if (self.collidesAnimOffset(ba, i, ++seed)) {
                                int x = ba[0];
                                int y = ba[1];
                                int layer = ba[2];
                                Combatant unit;
                                unit = (Combatant) v.createObject(x, y, layer, self.getVariant(), pattern[i], true);
                                unit.setState(0xb);
                                unit.clearFlags(2);
                                units[count] = unit;
                                Sprite spr;
                                spr = v.createObject(x, y, layer + 10, self.getVariant(), 94, true);
                                spr.setState(0xb);
                                spr.clearFlags(2);
                                flames[count] = spr;
                                count++;
                            }
                        }
                        // Flames occupy the tail of the roster.
                        for (; count < 10; ++count) {
                            units[count] = null;
                            int x = self.getPosX() + FixedMath.mul(0x280000, Sprite.randomSigned());
                            int y = self.getPosY()
                                    + FixedMath.mul(0x140000, Sprite.randomSigned() + 0x10000);
                            int layer = self.getPosZ() + self.getBoxTop() + self.getBoxH() + 10;
                            Sprite spr;
                            spr = v.createObject(x, y, layer, self.getVariant(), 94, true);
                            spr.setState(0xb);
                            spr.clearFlags(2);
                            flames[count] = spr;
                        }
                        // The last stage skips the release sequence and goes
                        // straight to the closing event.
                        if (self.stage == 3) {
                            self.spawnTimer = 0;
                            self.spawnIndex = 0;
                            self.timer = 0xbb8;
                            v.exitSlowMotion();
                            self.setState(0x22e);
                        } else {
                            self.spawnTimer = 0xaa;
                            self.spawnIndex = 0;
                            self.timer = 0x01f4;
                            self.setState(0x229);
                        }
                    } else {
                        showStartMessage();
                        setState(0x227);
                    }
                }
                break;
            }

            case 0x227:
                if (!isAnimPlaying()) advanceStage();
                break;

            case 0x229:
                setVelocityMagnitude(dt);

                if (timer < 0) {
                    timer = 0x07d0;
                    cursor.moveTo(getPosX());
                    setState(0x22a);
                }
                break;

            case 0x22a:
                setVelocityMagnitude(dt);

                if (cursor.isWaiting() && timer < 0 && !isAnimPlaying()) {
                    if (stage == 2) {
                        timer = 0x07d0;
                        cursor.setPose(0x7d);
                        setState(0x22c);
                        break;
                    } else {
                        if (stage == 0) {
                            view.showPrompt(0x68);
                        } else {
                            view.showPrompt(0x69);
                        }
                        cursor.setPose(0xa5);
                        view.setFocus(null, 0x640000);
                        setState(0x22b);
                        break;
                    }
                }
                break;

            case 0x22b:
                setVelocityMagnitude(dt);

                if (view.isInputEnabled()) {
                    if (lives == 0) {
                        collectSprites(view);
                    }
                    advanceStage();
                }
                break;

            case 0x22c:
                setVelocityMagnitude(dt);

                if (cursor.isWaiting() && timer < 0) {
                    collectSprites(view);
                    playAnimNoReverse(77);
                    cursor.setPose(0xa5);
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
                setVelocityMagnitude(dt);

                if (timer < 0) {
                    view.beginFade(0x03e8, 0x8ccc);
                    setState(0x22f);
                }
                break;

            case 0x22f:
                setVelocityMagnitude(dt);

                if (view.isFadedOut()) {
                    view.finishScene();
                }
                break;
        }
        // Consume the contact reaction queued by onContactWith
        if (pendingTrigger) {
            if (getState() < 0x226 || getState() > 0x22f) {
                setState(0x214);
                Sprite self = this;
                switch (stage) {
                    case 0:
                        self.playAnimNoReverse(0x39);
                        break;
                    case 1:
                        self.playAnimNoReverse(0x31);
                        break;
                    case 2:
                        self.playAnimNoReverse(0x42);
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

    private void trackTarget(GameView view) {
        int playerX = Sprite.getCursorUnit().getPosX();
        int column = getPosX();
        getGroundLevel(view);
        int dx, dy = computeDriftY();
        dx = (playerX < column - 0x780000) ? -0x10000 : 0x10000;
        boolean behind = playerX > column;
        if (behind && isInView(view)) {
            dy = 0;
        }
        moveCamera(view, dx, dy);
    }

    private void moveCamera(GameView view, int targetX, int targetY) {
        final int kCamAccel = 0xa0000;
        clearFlags(96);
        int elapsed = GameView.getScrollFixed();
        int dirX = targetX < offsetX ? -kCamAccel : kCamAccel;
        int dirY = targetY < offsetY ? -kCamAccel : kCamAccel;
        offsetX += FixedMath.mul(dirX, elapsed);
        offsetY += FixedMath.mul(dirY, elapsed);
        // Clamp to limits
        offsetX = Math.min(Math.max(offsetX, -0x50000), 0x50000);
        offsetY = Math.min(Math.max(offsetY, -0x16666), 0x16666);
        moveWithCollision(view, elapsed, offsetX, offsetY);
    }

    /// @brief Vertical drift toward the player's base Y
    private int computeDriftY() {
        final int kVertDrift = 0x16666;
        int plrY = Sprite.getCursorUnit().getPosZ();
        int selfY = getPosZ();
        return (plrY > selfY) ? kVertDrift : -kVertDrift;
    }

    private static int getGroundLevel(GameView view) {
        int roomBottom = view.getSectionRight();
        return roomBottom - 0x960000;
    }

    public final boolean canBeHit(int id) {
        if (getState() != 0x209 && getState() != 4) return false;
        boolean canReact = (id == 6);
        if (canReact) {
            if (cooldown > 0) return false;
            cooldown = 0x03e8;
        }
        return true;
    }

    /**
     * @see Sprite#isTarget(Sprite,int)
     */
    public final boolean isTarget(Sprite target, int type) {
        super.isTarget(target, type);
        boolean terminal = takeDamage(SpriteFlags.getCounterA(type));
        if (terminal) {
            if (stage == 3) {
                GameView.getInstance().freezeAll();
                setCollision(0, 0);
                GameScreen.collectItem(this);
            }
            returnToMenu();
        } else if (isTimeUp()) {
            returnToMenu();
        } else {
            // Pick the per-stage reaction animation.
            switch (stage) {
                case 0:
                    playAnimNoReverse(0x37);
                    break;
                case 1:
                    playAnimNoReverse(0x2f);
                    break;
                case 2:
                    playAnimNoReverse(0x3f);
                    break;
                case 3:
                    playAnimNoReverse(0x47);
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
                if (!alerted && other.canBeHit(0x44)) {
                    other.isTarget(this, 0x44);
                    alerted = true;
                }
                break;

            default:
                if (state >= 0x226 && state <= 0x22f) break;
                if (!other.canBeHit(0x41)) break;
                other.isTarget(this, 0x41);
                pendingTrigger = true;
                break;
        }
    }

    public final void onPush(int source) {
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

    public final void onMove(int id) {
    }

    private void returnToMenu() {
        GameView view = GameView.getInstance();
        view.startBattle(true);
        view.setFocus(this, 0x640000);
        Sprite.getCursorUnit().cancelAction();
        setState(0x226);
    }

    private void advanceStage() {
        GameView view = GameView.getInstance();
        view.endBattle();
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
                    setMask(0x20);
                    break;
            }
            // Reset advance steps
            stepIndex = 0;
            advanceStep();
        } else {
            started = true;
            timer = 0xbb8;
            showRetryMessage();
            setState(0x209);
        }
    }

    private void collectSprites(GameView view) {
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

    private void setVelocityMagnitude(int timerDelta) {
        spawnTimer = spawnTimer - timerDelta;
        if (spawnTimer < 0) {
            spawnTimer = spawnTimer + 0xaa;
            if (spawnIndex < 10) {
                if (sprites[spawnIndex] != null) {
                    Sprite spr = sprites[spawnIndex];
                    spr.playAnimNoReverse(0x36);
                    spr.addFlags(2);
                    spr.setState(0);
                }
                if (images[spawnIndex] != null) {
                    int x = FixedMath.mul(0x3c0000, Sprite.randomSigned());
                    int y = 0xc80000 + FixedMath.mul(0xa0000, Sprite.randomSigned() + 0x10000);
                    Combatant spr = images[spawnIndex];
                    spr.attackTarget(x, y, 0, this);
                    spr.addFlags(2);
                    spr.setAimY(-0x1900000);
                }
                spawnIndex += 1;
            } else if (stage == 3) {
                // After all entries are released, the last stage refills
                // the roster with new flames and starts over.
                Sprite[] flames = sprites;
                GameView v = GameView.getInstance();
                int i = 0;
                while (i < 10) {
                    Sprite spr = v.createObject(getPosX() + FixedMath.mul(0x280000, Sprite.randomSigned() - 0x8000),
                            getPosY() + FixedMath.mul(0x140000, Sprite.randomSigned()),
                            getPosZ() + getBoxTop() + getBoxH() + 10, getVariant(), 94, true);
                    if (spr != null) {
                        spr.setState(0xb);
                        spr.clearFlags(2);
                        flames[i] = spr;
                    }
                    i += 1;
                }
                spawnIndex = 0;
            }
        }
    }

    public final void onTimerTick(int timerId) {
        // Any timer tick returns to the idle state.
        resetTimer();
    }

}
