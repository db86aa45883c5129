/*
 * Runs one enemy fighter as a state machine on top of MovingSprite. setup picks per-kind attack
 * tables, scores, and random animation and walk rates; updateState then advances the current state
 * each frame using dt, the shared timers and the player's position. Movement and attack turns go
 * through the slot grid from GameView: the enemy walks to an assigned slot, must be granted a turn
 * by tryAcquire before most attacks, and gives it back through releaseSlot. Hits, grabs, throws
 * and collisions arrive as callbacks that switch states, and updateState then plays those states
 * out. An optional partner Combatant changes clips, scoring and attack style until it is dropped
 * or thrown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends MovingSprite {

    /**
     * Random per-enemy playback rate. The playAnim overrides reapply it each time a clip starts.
     */
    private int animSpeed;
    /**
     * Random multiplier picked in setup between 0xe666 and 0x11999, a range that brackets 0x10000.
     * computeSpeed scales every walking speed by it.
     */
    private int speedFactor;

    private int paletteIndex;
    /**
     * Colour variant from 0 to 5. It indexes REMAP_TARGETS in beginDraw, so it must stay inside
     * the six entries; 5 also blocks canRespawn.
     */
    private int variant;
    private static final int[] REMAP_TARGETS = {0x12e, 0x12f, 0x130, 0x131, 0x132, 0x133};
    /**
     * General countdown in dt units. updateState lowers it only while flag 0x40000 is set.
     */
    private int timer;
    /**
     * getScoreValue pays baseScore plus partnerScore. dropPartner pays partnerScore out early and
     * zeroes it.
     */
    private int baseScore;
    private int partnerScore;
    /**
     * Horizontal move velocity used by the strike in state 304 and the jump in 310. startAttack,
     * startJumpAttack, state 321 and setMoveVelocity overwrite it.
     */
    private int velX;
    private int velZ;
    /**
     * Launch speed that state 304 passes to tryLaunch. Only setup sets it, and only for a partner
     * of type 0x14.
     */
    private int speedScale;
    private int pathIndex;
    /**
     * Stays -1 until setSlot assigns a slot; slotX and slotZ are the point the enemy walks to.
     */
    private int slotId = -1;
    private int slotX;
    private int slotZ;
    /**
     * Countdown that throttles decidePeriodically.
     */
    private int cooldown;
    /**
     * While positive, canSeePlayer refuses. Both releaseSlot and a successful sighting reset it to
     * 5000.
     */
    private int ignoreTimer;
    /**
     * Time left before a held enemy breaks free in state 300.
     */
    private int fleeTimer;
    /**
     * Shared index into the four attack tables. startAttack advances it on chained attacks and
     * wraps it.
     */
    private int stepIndex;
    /**
     * Four parallel tables with one entry per attack step: the wind-up clip, the strike clip, the
     * recovery clip, and the hit type for hitTargets. A -1 clip means that phase is skipped.
     */
    private int[] beforeAnims = null;
    private int[] strikeAnims = null;
    private int[] afterAnims = null;
    private int[] strikeHitTypes = null;
    /**
     * Kind 0x45 without a partner has two steps, and the second has no recovery clip, so chained
     * attacks alternate between them.
     */
    private static final int[] kind69Before = {0x15c, 0x151};
    private static final int[] kind69Strike = {0x15b, 0x150};
    private static final int[] kind69After = {0x15a, -1};
    private static final int[] kind69HitTypes = {0xb, 0xc};
    /**
     * Kind 0x45 with a type 0x20 partner has a single strike with no wind-up or recovery.
     */
    private static final int[] kind69Partner32Before = {-1};
    private static final int[] kind69Partner32Strike = {0x153};
    private static final int[] kind69Partner32After = {-1};
    private static final int[] kind69Partner32HitTypes = {0x17};
    /**
     * Kinds 0x46 and 0x48 have one step with all three phases. Kind 0x47 has no wind-up.
     */
    private static final int[] kind70Before = {0x159};
    private static final int[] kind70Strike = {0x158};
    private static final int[] kind70After = {0x157};
    private static final int[] kind70HitTypes = {0xd};
    private static final int[] kind72Before = {0x151};
    private static final int[] kind72Strike = {0x14e};
    private static final int[] kind72After = {0x14d};
    private static final int[] kind72HitTypes = {0xe};
    private static final int[] kind71Before = {-1};
    private static final int[] kind71Strike = {0x13f};
    private static final int[] kind71After = {0x143};
    private static final int[] kind71HitTypes = {0xf};
    /**
     * Optional companion carried by this enemy. It is nulled when dropped, once launched, or when
     * a hazard partner's strike ends.
     */
    private Combatant partner;
    /**
     * Set per attack in startAttack. It selects which tryLaunch arguments state 304 uses.
     */
    private boolean throwWithoutCollision;
    /**
     * Target point for states 130, 368 and 373. moveToAnchor, enterFromSpawner or the detour in
     * handleCollision sets it.
     */
    private int anchorX;
    private int anchorZ;

    /**
     * Must run before the enemy is updated. It reinitialises the base sprite, clears flags 0x20060
     * (which include the respawn flag), draws fresh random rates and fills the attack tables and
     * score for the kind. For kind 0x45 with three carried lives, the variant argument is replaced
     * by 4. The kind must be 0x45 to 0x48, or startAttack finds no tables. Example: kind 0x45 with
     * a type 0x20 partner is worth 0x32 + 0x14 = 70 points until the partner is dropped.
     */
    public final void setup(int kind, int id, int paletteIndex, int variant, Combatant partner) {
        super.init(kind, id);
        if (GameScreen.getInstance().getCarriedLives() == 3 && kind == 0x45) {
            variant = 4;
        }
        this.paletteIndex = paletteIndex;
        this.variant = variant;
        clearFlags(0x20060);
        velX = 0;
        velZ = 0;
        animSpeed = Sprite.randomRange(0xd999, 0x12666);
        speedFactor = Sprite.randomRange(0xe666, 0x11999);
        loadBox(0x14c);
        setCollision(8, 34);
        setBlockMask(0x220);
        stepIndex = 0;
        this.partner = partner;
        // Only a type 0x14 partner gets the launch speed that state 304 uses when it throws the
        // partner.
        if (this.partner != null) {
            switch (partner.getType()) {
                case 0x14: {
                    speedScale = 0x960000;
                    pathIndex = 0;
                    break;
                }
            }
        }
        switch (kind) {
            case 0x45: {
                if (this.partner != null && this.partner.getType() == 0x20) {
                    beforeAnims = kind69Partner32Before;
                    strikeAnims = kind69Partner32Strike;
                    afterAnims = kind69Partner32After;
                    strikeHitTypes = kind69Partner32HitTypes;
                    partnerScore = 0x14;
                } else {
                    beforeAnims = kind69Before;
                    strikeAnims = kind69Strike;
                    afterAnims = kind69After;
                    strikeHitTypes = kind69HitTypes;
                }
                setHp(100);
                baseScore = 0x32;
                break;
            }
            case 0x46: {
                beforeAnims = kind70Before;
                strikeAnims = kind70Strike;
                afterAnims = kind70After;
                strikeHitTypes = kind70HitTypes;
                setHp(100);
                baseScore = 0x64;
                break;
            }
            case 0x47: {
                beforeAnims = kind71Before;
                strikeAnims = kind71Strike;
                afterAnims = kind71After;
                strikeHitTypes = kind71HitTypes;
                setHp(100);
                baseScore = 0x64;
                break;
            }
            case 0x48: {
                beforeAnims = kind72Before;
                strikeAnims = kind72Strike;
                afterAnims = kind72After;
                strikeHitTypes = kind72HitTypes;
                setHp(100);
                baseScore = 0x46;
                break;
            }
        }
        // Rolls below 50 choose clip 0x14b, rolls from 50 to 74 choose 0x149, and the rest choose
        // 0x14a. The enemy then waits in state 0x17c (380) until the player comes near.
        int roll;
        if ((roll = Sprite.randomRange(0, 99)) < 50) {
            playAnim(0x14b);
        } else if (roll < 75) {
            playAnim(0x149);
        } else {
            playAnim(0x14a);
        }
        setState(0x17c);
    }

    public final boolean isThrownAtOnce() {
        return false;
    }

    /**
     * Sets the flag that canRespawn checks; setup clears it again.
     */
    public final void enableRespawn() {
        addFlags(0x20000);
    }

    /**
     * The respawn path ends in state 390, which sets variant 5. After one respawn the enemy cannot
     * respawn again unless setup runs again.
     */
    public final boolean canRespawn() {
        if (hasFlag(0x20000) && variant != 5) {
            return true;
        }
        return false;
    }

    /**
     * Every kind, listed or not, gets 100.
     */
    public final int getMaxHp() {
        switch (getType()) {
            case 0x46: {
                return 100;
            }
            case 0x47: {
                return 100;
            }
            case 0x48: {
                return 100;
            }
        }
        return 100;
    }

    /**
     * Variants 1 to 5 map to icons 0xc0 to 0xc4. Variant 0 and any other value give 0xbf.
     */
    public final int getHudIcon() {
        switch (variant) {
            case 1: {
                return 0xc0;
            }
            case 2: {
                return 0xc1;
            }
            case 3: {
                return 0xc2;
            }
            case 4: {
                return 0xc3;
            }
            case 5: {
                return 0xc4;
            }
        }
        return 0xbf;
    }

    /**
     * After dropPartner zeroes partnerScore, this is baseScore alone.
     */
    public final int getScoreValue() {
        return baseScore + partnerScore;
    }

    public final boolean isDrawnByGrabber() {
        return true;
    }

    /**
     * Each of the four kinds walks at a base of 0x3c0000 scaled by speedFactor. Any other kind
     * gets 0.
     */
    private int computeSpeed() {
        int speed = 0;
        switch (getType()) {
            case 0x45:
                speed = 0x3c0000;
                break;
            case 0x46:
                speed = 0x3c0000;
                break;
            case 0x47:
                speed = 0x3c0000;
                break;
            case 0x48:
                speed = 0x3c0000;
                break;
        }
        return FixedMath.mul(speed, speedFactor);
    }

    /**
     * Reapplies this enemy's animSpeed, because starting a clip through the base call would
     * otherwise use the base rate.
     */
    protected final void playAnim(int frame) {
        super.playAnim(frame);
        setAnimSpeed(animSpeed);
    }

    protected final void playAnimOnce(int frame) {
        super.playAnimOnce(frame);
        setAnimSpeed(animSpeed);
    }

    /**
     * A nonzero velocity stored here is used unchanged by the jump in state 310 and by the strike
     * movement in 304.
     */
    public final void setMoveVelocity(int velX, int velZ) {
        this.velX = velX;
        this.velZ = velZ;
    }

    public final int getSlotId() {
        return slotId;
    }

    /**
     * The grid mask depends on kind and partner. Kind 0x45 alone gives 1, with a type 0x20 partner
     * 2, and with another partner 4. Kind 0x46 gives 2, kinds 0x47 and 0x48 give 4, and any other
     * kind gives -1.
     */
    public final int getSlotMask() {
        switch (getType()) {
            case 0x45: {
                if (partner != null) {
                    if (partner.getType() == 0x20) {
                        return 2;
                    }
                    return 4;
                }
                return 1;
            }
            case 0x46: {
                return 2;
            }
            case 0x47:
            case 0x48: {
                return 4;
            }
        }
        return -1;
    }

    public final void setSlot(int id, int x, int z) {
        slotId = id;
        slotX = x;
        slotZ = z;
    }

    /**
     * The enemy counts as arrived when the slot point lies inside its current bounds and its
     * horizontal distance is under 65536.
     */
    private boolean isAtSlot() {
        int[] buf = Sprite.scratchA;
        getBounds(buf);
        if (SlotGrid.containsPoint(buf, slotX, slotZ) && Math.abs(slotX - posX) < 65536) {
            return true;
        }
        return false;
    }

    /**
     * Called once the enemy should act at its slot. If it is off the slot, it resets its stance
     * and walks there in state 0x172 (370). The attacking branches first need tryAcquire to grant
     * a turn; otherwise they place the enemy to wait or idle.
     */
    private void decide() {
        int kind = getType();
        if (!isAtSlot()) {
            resetStance();
            setState(0x172);
            return;
        }
        switch (kind) {
            case 0x45: {
                // Kind 0x45 with a partner and without flag 128: partners other than 0x14 and 0x13
                // attack at once. With those two partner types, the enemy attacks only while its
                // bounds touch the player's; otherwise it returns the turn.
                if (partner != null && !hasFlag(128) && GameView.getInstance().getSlotGrid().tryAcquire(this)) {
                    if (partner.getType() != 0x14 && partner.getType() != 0x13) {
                        startAttack(false);
                        return;
                    }
                    getBounds(Sprite.scratchA);
                    Sprite.getPlayerUnit().getBounds(Sprite.scratchB);
                    if (SlotGrid.intersects(Sprite.scratchA, Sprite.scratchB)) {
                        startAttack(false);
                        return;
                    }
                    releaseSlot();
                }
                // Without an attack, the enemy waits in state 0x173 (371) for 2000 if placeIfFits
                // succeeds, and idles otherwise.
                if (GameView.getInstance().getSlotGrid().placeIfFits(this)) {
                    resetStance();
                    timer = 2000;
                    setState(0x173);
                    return;
                }
                idle();
                return;
            }
            case 0x46: {
                // Kind 0x46 takes no turn here. If placed it waits in state 371; otherwise it
                // joins the slotted list and walks again.
                if (!GameView.getInstance().getSlotGrid().placeIfFits(this)) {
                    GameView.getInstance().getSlotGrid().addSlotted(this);
                    setState(0x172);
                    return;
                }
                resetStance();
                timer = 2000;
                setState(0x173);
                return;
            }
            case 0x47: {
                // Kind 0x47 goes to state 0x141 (321), which aims a dash at the player. Kind 0x48
                // starts a jump attack instead.
                if (GameView.getInstance().getSlotGrid().tryAcquire(this)) {
                    setState(0x141);
                    return;
                }
                idle();
                return;
            }
            case 0x48: {
                if (GameView.getInstance().getSlotGrid().tryAcquire(this)) {
                    startJumpAttack();
                    return;
                }
                idle();
                break;
            }
        }
    }

    /**
     * cooldown drops by dt, and decide runs once it goes negative, after which the wait reloads to
     * 100. With dt 40 the count goes 100, 60, 20, -20, so decide runs on the third call.
     */
    private void decidePeriodically(int dt) {
        cooldown -= dt;
        if (cooldown < 0) {
            cooldown = 100;
            decide();
        }
    }

    /**
     * Gets a free slot from the grid and walks toward it in state 370.
     */
    private void retreat() {
        GameView.getInstance().getSlotGrid().moveToFreeSlot(this);
        resetStance();
        setState(0x172);
    }

    /**
     * Only kinds 0x45 and 0x46 react, and only when facing the player, without flag 128 and
     * outside the ignore window. The player's position is projected along its move vector scaled
     * by 0x8000. The enemy commits when that point is between 0x1e0000 and 0x320000 away in x and
     * less than 0x50000 away in z, and the grid grants a turn.
     */
    private boolean canSeePlayer(BattleUnit player) {
        if (ignoreTimer > 0) {
            return false;
        }
        int kind;
        if ((kind = getType()) != 0x45 && kind != 0x46) {
            return false;
        }
        if (!isInFront(player)) {
            return false;
        }
        if (hasFlag(128)) {
            return false;
        }
        int half = 0x8000;
        int moveX = player.getMoveX();
        int moveY = player.getMoveZ();
        int aheadX = player.getPosX() + FixedMath.mul(moveX, half);
        int aheadZ = player.getPosZ() + FixedMath.mul(moveY, half);
        int distX = Math.abs(aheadX - getPosX());
        int distZ = Math.abs(aheadZ - getPosZ());
        if (distX > 0x1e0000 && distX < 0x320000 && distZ < 0x50000 && GameView.getInstance().getSlotGrid().tryAcquire(this)) {
            ignoreTimer = 5000;
            return true;
        }
        return false;
    }

    /**
     * The base update runs first, followed by the shared countdowns. Flag 128 is set after getting
     * up and while thrown; it blocks sightings and is cleared once the enemy is back inside the
     * section's x range. Nothing follows the switch, so break and return both end the frame.
     */
    public final void updateState(GameView game, int dt) {
        super.updateState(game, dt);
        BattleUnit player = game.getPlayer();
        if (hasFlag(0x40000)) {
            timer -= dt;
        }
        if (ignoreTimer > 0) {
            ignoreTimer -= dt;
        }
        if (hasFlag(128) && isInSectionX(game)) {
            clearFlags(128);
        }
        int kind = getType();
        switch (getState()) {
            // State 0 is idle, entered through idle with timer 800. Once the timer runs out, the
            // enemy takes a free slot and decides at the throttled rate.
            case 0: {
                if (canSeePlayer(player)) {
                    startAttack(false);
                    return;
                }
                if (timer < 0) {
                    GameView.getInstance().getSlotGrid().moveToFreeSlot(this);
                    decidePeriodically(dt);
                    return;
                }
                break;
            }
            // State 4 is the hurt reaction set by takeHit. When its clip ends, kind 0x45 retreats
            // on a 20% roll; otherwise it attacks if granted a turn and retreats if not. The other
            // three kinds always retreat.
            case 4: {
                if (!isAnimPlaying()) {
                    switch (getType()) {
                        case 0x45: {
                            if (Sprite.rollChance(20)) {
                                retreat();
                                return;
                            }
                            if (GameView.getInstance().getSlotGrid().tryAcquire(this)) {
                                startAttack(false);
                                return;
                            }
                            retreat();
                            return;
                        }
                        case 0x46:
                        case 0x47:
                        case 0x48: {
                            retreat();
                            return;
                        }
                        default: {
                            idle();
                            return;
                        }
                    }
                }
                break;
            }
            // States 5 and 385 are knockback flight under a downward acceleration of -0x3840000.
            // On reaching the ground, y is clamped to 0, the enemy slides back at a quarter of
            // -0x500000, and it plays the landing clip in state 6. State 385 comes from a type 18
            // hit; in it, the flying body hits others with type 17, and lastHitFrame and flag
            // 0x4000 are reset every frame.
            case 385:
            case 5: {
                {
                    integrateVelocity(game, 0, -0x3840000, 0);
                    if (getPosY() < 0) {
                        setPosY(0);
                        setVelocityPerSecond(mirrorX(-0x500000) >> 2, 0, 0);
                        playAnimOnce(328);
                        setState(6);
                        break;
                    }
                    if (getState() == 0x181) {
                        lastHitFrame = -1;
                        clearFlags(0x4000);
                        hitTargets(game, 17, -1, 8);
                    }
                    return;
                }
            }
            // State 6 slides with no acceleration until the landing clip ends. A dead enemy then
            // either starts the respawn clip into state 390, or loses collision and blinks for
            // 1000 in state 9. A live enemy gets up in state 7 with flag 128 set.
            case 6: {
                if (!isAnimPlaying()) {
                    if (getHp() <= 0) {
                        if (canRespawn()) {
                            setVelocityPerSecond(0, 0, 0);
                            playAnimOnce(349);
                            setState(0x186);
                            return;
                        }
                        setCollision(0, 0);
                        setVelocityPerSecond(0, 0, 0);
                        playAnim(0x141);
                        setFlashTimer(1000);
                        setState(9);
                        return;
                    }
                    playAnimOnce(324);
                    setState(7);
                    addFlags(128);
                    return;
                }
                integrateVelocity(game, 0, 0, 0);
                return;
            }
            case 7: {
                if (!isAnimPlaying()) {
                    idle();
                    return;
                }
                break;
            }
            // The enemy is removed once blinking stops; flag 2 is cleared first.
            case 9: {
                if (!isBlinking()) {
                    clearFlags(2);
                    markRemoved();
                    return;
                }
                break;
            }
            case 13: {
                moveAlong(game, dt, 0x3c0000);
                return;
            }
            // Walks to the point given to moveToAnchor and idles when tryStepWorld reports false.
            case 130: {
                if (!tryStepWorld(game, dt, anchorX, anchorZ, 0x3c0000)) {
                    idle();
                    return;
                }
                break;
            }
            // State 300 means held by the player. When fleeTimer runs out, the enemy ends the grab
            // and idles. State 301 has no case here, so the countdown pauses there.
            case 300: {
                fleeTimer -= dt;
                if (fleeTimer < 0) {
                    game.getPlayer().endGrab();
                    idle();
                    return;
                }
                break;
            }
            // State 302 is being thrown. Each frame, x is pinned to the player's x plus the clip's
            // frame-box offset shifted left by 16. At frame byte 2, if onThrown found room (flag
            // 0x80000), the enemy moves to the clip point with x set to the player's (buf[0] -
            // (buf[0] - p) leaves p) and is launched into state 0xbbb (3003). Without room, the
            // clip ends, and the enemy stops and enters state 6 for 30 points.
            case 302: {
                int[] buf = Sprite.scratchA;
                getAnim().copyFrameBox(buf, 0);
                int curX = getPosX();
                int newX;
                if ((newX = player.getPosX() + (buf[0] << 16)) != curX) {
                    setVelocityPerSecond(0, 0, 0);
                    setPosX(newX);
                }
                clearFlags(96);
                addFlags(128);
                if (getAnimFrameByte() == 2 && hasFlag(0x80000)) {
                    getAnimPoint(buf, 0);
                    buf[0] -= buf[0] - player.getPosX();
                    setPosArray(buf);
                    setVelocityPerSecond(mirrorX(0xfa0000), 0xa00000, 0);
                    playAnimOnce(322);
                    resetTo(0xbbb);
                    return;
                }
                if (!isAnimPlaying()) {
                    GameScreen.addScore(30);
                    setVelocityPerSecond(0, 0, 0);
                    playAnimOnce(328);
                    setState(6);
                    return;
                }
                break;
            }
            // The wind-up clip has ended, so the strike clip of the same step starts.
            case 303: {
                if (!isAnimPlaying()) {
                    playAnimOnce(strikeAnims[stepIndex]);
                    setState(304);
                    return;
                }
                break;
            }
            // State 304 is the active strike. It ends when its clip ends, or for kind 0x47 on
            // timer or collision. At the end, a hazard partner is forgotten, and the step's
            // recovery clip runs in state 305 if there is one; otherwise the turn is returned and
            // the enemy idles. While the strike runs, a hazard partner is launched, a plain
            // partner hits with its own kind, and without a partner the step's hit type is used.
            case 304: {
                if (!isAnimPlaying()) {
                    int next = afterAnims[stepIndex];
                    if (partner != null && SpriteFlags.isHazard(partner.getKind())) {
                        this.partner = null;
                    }
                    if (next >= 0) {
                        playAnimOnce(next);
                        setState(305);
                        return;
                    }
                    releaseSlot();
                    idle();
                    return;
                }
                if (partner != null) {
                    if (SpriteFlags.isHazard(partner.getKind())) {
                        // throwWithoutCollision passes zeros instead of 16 and 2 as the last
                        // tryLaunch arguments. The partner is forgotten only once tryLaunch
                        // succeeds, so a failed launch is tried again next frame.
                        if (throwWithoutCollision) {
                            if (tryLaunch(partner, speedScale, 0, 0, 0, 0)) {
                                this.partner = null;
                            }
                        } else if (tryLaunch(partner, speedScale, 0, 0, 16, 2)) {
                            this.partner = null;
                        }
                    } else {
                        hitTargets(game, partner.getKind(), -1, 2);
                    }
                } else {
                    hitTargets(game, strikeHitTypes[stepIndex], -1, 2);
                }
                // Kind 0x46 starts the strike with velX set to mirrorX(0xf00000) by startAttack.
                // Each frame, velX loses mirrorX(0x2580000 times frame time). Example: velX 10
                // with a step of 15 gives -5, which changes sign, so velX becomes 0 and
                // moveWithCollision stops running.
                if (getType() == 0x46) {
                    // slow the horizontal push down until it would change sign
                    int slowedX;
                    if (((slowedX = velX - mirrorX(FixedMath.mul(0x2580000, GameView.getFrameTime()))) >= 0 ? 1 : 0) == (velX >= 0 ? 1 : 0) && velX != 0) {
                        velX = slowedX;
                    } else {
                        velX = 0;
                    }
                }
                if (velX != 0 || velZ != 0) {
                    moveWithCollision(game, dt, velX, velZ);
                }
                // Kind 0x47's strike is not tied to a one-shot clip, so the timer also ends it
                // here.
                if (getType() == 0x47 && timer <= 0) {
                    releaseSlot();
                    if (afterAnims[stepIndex] >= 0) {
                        playAnimOnce(afterAnims[stepIndex]);
                        setState(305);
                        return;
                    }
                    idle();
                    return;
                }
                break;
            }
            // State 305 is recovery. If flag 0x4000 is still set, kind 0x45 chains into the next
            // table step without releasing its turn, and kind 0x46 retreats without releasing. In
            // every other case, the turn is returned before retreating.
            case 305: {
                if (!isAnimPlaying()) {
                    if (hasFlag(0x4000) && kind != 0x48 && kind != 0x47) {
                        if (getType() == 0x45) {
                            startAttack(false);
                            return;
                        }
                        retreat();
                        return;
                    }
                    releaseSlot();
                    retreat();
                    return;
                }
                break;
            }
            // While getZoneFlags returns a nonzero direction for the 0xa0000 by 0x50000 zone, the
            // enemy moves that way. At zero, it attacks if granted a turn.
            case 308: {
                int direction;
                if ((direction = getZoneFlags(player, 0xa0000, 0x50000)) != 0) {
                    moveDirectional(game, dt, direction, 0x3c0000);
                    return;
                }
                if (GameView.getInstance().getSlotGrid().tryAcquire(this)) {
                    startAttack(false);
                    return;
                }
                break;
            }
            // State 310 is the jump wind-up from startJumpAttack, which zeroes velX and velZ, so
            // the jump aims at the player. The horizontal offset is multiplied by div(0x640000,
            // mag), which gives it length 0x640000 at any distance. A preset velocity from state
            // 321 or setMoveVelocity is used unchanged. Zero distance makes the enemy idle
            // instead.
            case 310: {
                if (!isAnimPlaying()) {
                    int dx;
                    int dy;
                    int dz;
                    if (velX == 0 && velZ == 0) {
                        dx = player.getPosX() - posX;
                        dy = 0x12c0000;
                        dz = player.getPosZ() - posZ;
                        setFacing(player.getPosX() < posX);
                        setVelocityPerSecond(dx, dy, dz);
                        int mag;
                        if ((mag = FixedMath.magnitude(dx, dz)) == 0) {
                            idle();
                            return;
                        } else {
                            int div = FixedMath.div(0x640000, mag);
                            dx = FixedMath.mul(dx, div);
                            dz = FixedMath.mul(dz, div);
                        }
                    } else {
                        dx = velX;
                        dy = 0x12c0000;
                        dz = velZ;
                    }
                    // Starting at y 1 keeps state 311's ground check (y <= 0) from ending the jump
                    // on its first frame.
                    setPosY(1);
                    setVelocityPerSecond(dx, dy, dz);
                    playAnimOnce(334);
                    resetTo(311);
                    return;
                }
                break;
            }
            // State 311 is the airborne jump under -0x3e80000. It hits every frame with the step's
            // hit type and goes to recovery state 305 on landing.
            case 311: {
                integrateVelocity(game, 0, -0x3e80000, 0);
                hitTargets(game, strikeHitTypes[stepIndex], -1, 2);
                if (getPosY() <= 0) {
                    setPosY(0);
                    playAnimOnce(333);
                    setState(305);
                    return;
                }
                break;
            }
            // State 320 waits out the 500 set by delayAttack, then reloads the timer to 3000 and
            // strikes.
            case 320: {
                if (timer < 0) {
                    timer = 3000;
                    startAttack(false);
                    return;
                }
                break;
            }
            // Aims velX and velZ at the player with length 0x780000, then waits in state 320
            // before the strike that moves with them. Standing exactly on the player's spot falls
            // back to decide.
            case 321: {
                int dx = player.getPosX() - posX;
                int dz = player.getPosZ() - posZ;
                setFacing(player.getPosX() < posX);
                int mag;
                if ((mag = FixedMath.magnitude(dx, dz)) == 0) {
                    decide();
                    return;
                }
                int div = FixedMath.div(0x780000, mag);
                velX = FixedMath.mul(dx, div);
                velZ = FixedMath.mul(dz, div);
                delayAttack();
                return;
            }
            // State 322 follows kind 0x47's collision in handleCollision. After 2500, the enemy
            // takes a free slot and decides.
            case 322: {
                if (timer < 0) {
                    GameView.getInstance().getSlotGrid().moveToFreeSlot(this);
                    decide();
                    return;
                }
                break;
            }
            // State 330 is the stagger: the enemy slides back until its 100 runs out. It then
            // falls through into 331 with the timer just set to 1000, so the check there does not
            // fire on that frame.
            case 330: {
                integrateVelocity(game, 0, 0, 0);
                if (timer < 0) {
                    timer = 1000;
                    setState(331);
                }
            }
            // The enemy keeps waiting in steps of 1000 while it overlaps the player's box, then
            // retreats.
            case 331: {
                if (timer < 0) {
                    if (overlapsBox(game.getPlayer())) {
                        timer = 1000;
                        return;
                    }
                    retreat();
                    return;
                }
                break;
            }
            // State 350 is the throw by a type 0x13 partner. When the clip point is available, the
            // partner is placed there and sent forward at mirrorX(0x1f40000), with this enemy
            // passed along.
            case 350: {
                int[] buf = Sprite.scratchA;
                if (getAnimPoint(buf, 0)) {
                    partner.setPos(buf[0], buf[1], buf[2]);
                    partner.launchAttack(mirrorX(0x1f40000), 0, 0, this);
                    setState(351);
                    return;
                }
                break;
            }
            // When the partner's x offset, mirrored for facing, is under 0x310000, the partner is
            // dismissed and clip 314 plays before the turn is returned.
            case 351: {
                if (mirrorX(partner.getPosX() - getPosX()) < 0x310000) {
                    partner.dismiss();
                    playAnimOnce(314);
                    setState(352);
                    return;
                }
                break;
            }
            case 352: {
                if (!isAnimPlaying()) {
                    releaseSlot();
                    idle();
                    return;
                }
                break;
            }
            case 360: {
                if (!isAnimPlaying()) {
                    idle();
                    return;
                }
                break;
            }
            // States 361 to 364 are the drop-in from spawner events 62 and 65. The enemy falls
            // from y 0xc80000 with its y velocity scaled by 62259 each frame until y 0x3c0000,
            // pauses 150 in state 364, then hops sideways at ±0x320000 with lift 0x320000 in 362.
            // It switches clip at y 0x140000 in 363 and idles on landing.
            case 361: {
                integrateVelocity(game, 0, -0xa00000, 0);
                scaleVelocity(0, 62259, 0);
                if (posY <= 0x3c0000) {
                    setState(364);
                    timer = 150;
                    return;
                }
                break;
            }
            case 362: {
                integrateVelocity(game, 0, -0x2800000, 0);
                if (posY <= 0x140000) {
                    playAnimOnce(351);
                    setState(363);
                    return;
                }
                break;
            }
            case 363: {
                integrateVelocity(game, 0, -0x2800000, 0);
                if (posY <= 0) {
                    posY = 0;
                    idle();
                    return;
                }
                break;
            }
            case 364: {
                if (timer <= 0) {
                    setVelocityPerSecond(isFacingLeft() ? -0x320000 : 0x320000, 0x320000, 0);
                    playAnim(352);
                    setState(362);
                    return;
                }
                break;
            }
            // State 368 walks from spawner events 66 and 67 toward anchorX, keeping its current z.
            // When tryStepWorld reports false, it sets flags 0x300 (cleared on entry) and idles.
            case 368: {
                if (!tryStepWorld(game, dt, anchorX, posZ, computeSpeed())) {
                    addFlags(0x300);
                    idle();
                    return;
                }
                break;
            }
            // State 370 walks toward the slot. At the slot, it sets the timer (2000 for kind 0x48,
            // 500 otherwise) and decides. On the way, tryStepAround steers relative to the player
            // with 0x280000, and decidePeriodically still runs after a failed step has idled.
            case 370: {
                faceTarget(player);
                if (canSeePlayer(player)) {
                    startAttack(false);
                    return;
                }
                if (isAtSlot()) {
                    if (kind == 0x48) {
                        timer = 2000;
                    } else {
                        timer = 500;
                    }
                    decide();
                    return;
                }
                if (!tryStepAround(game, dt, slotX, slotZ, player.getPosX(), player.getPosZ(), 0x280000, computeSpeed())) {
                    idle();
                }
                decidePeriodically(dt);
                return;
            }
            // State 371 waits near the slot and attacks once it is at the slot with a granted
            // turn, or on a sighting. When the timer expires, it takes a fresh free slot and walks
            // again. Otherwise, it steps toward the slot point, with facing taken from isRightOf
            // after faceTarget.
            case 371: {
                faceTarget(player);
                if (isAtSlot() && GameView.getInstance().getSlotGrid().tryAcquire(this)) {
                    startAttack(false);
                    return;
                }
                if (canSeePlayer(player)) {
                    startAttack(false);
                    return;
                }
                if (timer < 0) {
                    GameView.getInstance().getSlotGrid().moveToFreeSlot(this);
                    setState(0x172);
                    return;
                }
                setFacing(isRightOf(player));
                tryStepWorld(game, dt, slotX, slotZ, computeSpeed());
                return;
            }
            // State 373 is the detour set in handleCollision; when tryStepWorld reports false,
            // walking to the slot resumes.
            case 373: {
                if (!tryStepWorld(game, dt, anchorX, anchorZ, 0x3c0000)) {
                    setState(0x172);
                    return;
                }
                break;
            }
            // State 380 is entered from setup and does nothing until the player is within
            // 0x3c0000.
            case 380: {
                if (isWithinRadius(player, 0x3c0000)) {
                    idle();
                    decidePeriodically(dt);
                    return;
                }
                break;
            }
            // End of respawn: variant 5 prevents later respawns, and collision is restored to
            // setup's 8 by 34. Hp is zeroed and then healed by getMaxHp, giving 100, and the enemy
            // gets up into state 7.
            case 390: {
                if (!isAnimPlaying()) {
                    variant = 5;
                    setCollision(8, 34);
                    setHp(0);
                    heal(getMaxHp());
                    playAnimOnce(324);
                    setState(7);
                }
                break;
            }
            // State 3003 is throw flight. On landing, the enemy scores 30, plays the landing clip
            // into state 6, and takes impact damage through takeThrowImpact, once per throw. A
            // side-wall contact sets flag 0x100000 in handleCollision and is scored here for 10.
            // prevX is then moved past posX by half the last step: prevX 100 and posX 120 give dxs
            // 20 and prevX 130.
            case 3003: {
                integrateVelocity(game, 0, -0x3e80000, 0);
                if (getPosY() <= 0) {
                    GameScreen.addScore(30);
                    setPosY(0);
                    savePrev();
                    playAnimOnce(328);
                    setState(6);
                    takeThrowImpact();
                    return;
                }
                if (hasFlag(0x100000)) {
                    GameScreen.addScore(10);
                    int dxs = posX - prevX;
                    prevX = posX + (dxs >> 1);
                    clearFlags(0x100000);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Must be paired with endDraw. It remaps image range 150 to 302 to this variant's target and
     * selects the enemy's palette.
     */
    public final void beginDraw() {
        Renderer.setImageRemap(150, 302, REMAP_TARGETS[variant]);
        Renderer.selectPalette(paletteIndex);
    }

    /**
     * Restores a neutral remap and palette 0, so sprites drawn afterwards are unaffected.
     */
    public final void endDraw() {
        Renderer.setImageRemap(-1, -1, -1);
        Renderer.selectPalette(0);
    }

    /**
     * In every other state, the base paint is wrapped in beginDraw and endDraw.
     */
    public final void paint(Graphics graphics, int x, int y) {
        int state;
        // held or thrown enemies are not drawn here
        if ((state = getState()) != 300 && state != 301 && state != 302) {
            beginDraw();
            super.paint(graphics, x, y);
            endDraw();
        }
    }

    /**
     * Sets a short 100 timer, pushes the enemy back at mirrorX(-0x3c0000) and enters state 330.
     * canBeCleared refuses while clip 312 is playing.
     */
    public final void stagger(Sprite attacker) {
        timer = 100;
        faceTarget(attacker);
        playAnim(312);
        setState(330);
        setVelocityPerSecond(mirrorX(-0x3c0000), 0, 0);
    }

    /**
     * Returns true once the hit is taken, and false only when kind 0x46 shrugs it off. Grounded
     * light hits enter the hurt state 4. Lethal, knockback-type or airborne hits launch the enemy
     * through knockBack. Each outcome adds its own score.
     */
    public final boolean takeHit(Sprite attacker, int type) {
        super.takeHit(attacker, type);
        // Kind 0x46 ignores types 0 to 5 unless it is held or in its own attack (303 to 305). It
        // only staggers, takes no damage and keeps its slot.
        if (getType() == 0x46) {
            boolean held;
            switch (getState()) {
                case 300:
                case 301:
                case 302:
                    held = true;
                    break;
                default:
                    held = false;
                    break;
            }
            if (!held) {
                if (type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 5) {
                    switch (getState()) {
                        case 303:
                        case 304:
                        case 305:
                            break;
                        default:
                            stagger(attacker);
                            return false;
                    }
                }
            }
        }
        // Type 10 turns toward the attacker. Type 17 matches the attacker's facing, and every
        // other type takes the opposite of it.
        releaseSlot();
        if (type == 10) {
            faceTarget(attacker);
        } else {
            boolean facing;
            if (type == 17) {
                facing = attacker.isFacingLeft();
            } else {
                facing = !attacker.isFacingLeft();
            }
            setFacing(facing);
        }
        if (takeDamage(SpriteFlags.getDamage(type))) {
            setCollision(0, 0);
            knockBack(type);
            GameScreen.addDefeatScore(this);
        } else if (!SpriteFlags.isKnockback(type) && getPosY() <= 0) {
            if (type == 8) {
                fleeTimer = getType() == 0x46 ? 2000 : 4000;
                GameScreen.addScore(10);
            } else {
                if (partner == null) {
                    playAnimOnce(320);
                } else {
                    switch (partner.getType()) {
                        case 0x13:
                            if (getState() != 350 && getState() != 351) {
                                playAnimOnce(315);
                                break;
                            }
                            dropPartner();
                            playAnimOnce(320);
                            break;
                        case 0x14:
                            playAnimOnce(309);
                            break;
                        case 0x20:
                            playAnimOnce(340);
                            break;
                        default:
                            break;
                    }
                }
                getAnim().setFrame(0);
                setState(4);
                GameScreen.addScore(10);
            }
        } else {
            // Airborne or knockback-type hits launch the enemy and score 30.
            knockBack(type);
            GameScreen.addScore(30);
        }
        return true;
    }

    /**
     * In state 17, unfreeze runs, current records the state it leaves, and setState then restores
     * the state read first. Type 32 skips the base check and is refused only in the listed states.
     * Other types also need super.canBeHit, and are refused in spawn states 360 to 364 and 368, in
     * 385, and while held or thrown. Type 32 has already returned, so kind 0x47 in state 304
     * accepts only types 7 and 31.
     */
    public final boolean canBeHit(int type) {
        int state;
        if ((state = getState()) == 17) {
            unfreeze();
        }
        int current = getState();
        setState(state);
        if (type == 32) {
            if (current != 11 && current != 13 && current != 15 && current != 8 && current != 9 && current != 360
                    && current != 368 && current != 300 && current != 301 && current != 302 && current != 3003) {
                return true;
            }
            return false;
        }
        if (!super.canBeHit(type)) {
            return false;
        }
        if (current != 362 && current != 363 && current != 364 && current != 361 && current != 360 && current != 368
                && current != 385 && current != 300 && current != 301 && current != 302 && current != 3003) {
            if (type != 32 && type != 7 && type != 31 && getType() == 0x47 && current == 304) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * While the stagger clip 312 plays this is refused; otherwise only the idle, approach, waiting
     * and partner-flight states listed below allow it.
     */
    public final boolean canBeCleared() {
        if (getAnimSequence() == 312) {
            return false;
        }
        switch (getState()) {
            case 0:
            case 1:
            case 303:
            case 305:
            case 306:
            case 307:
            case 308:
            case 309:
            case 312:
            case 322:
            case 351:
            case 370:
            case 371:
                return true;
            default:
                return false;
        }
    }

    /**
     * Refused during knockback 5, landing 6 and throw flight 3003.
     */
    public final boolean isGrabbable() {
        int state;
        if ((state = getState()) != 6 && state != 5 && state != 3003) {
            return true;
        }
        return false;
    }

    public final boolean isHeldInThrow() {
        if (getState() == 302) {
            return true;
        }
        return false;
    }

    /**
     * The enemy takes the grab position facing against the player's facing flag. It drops any
     * partner, returns its turn, and starts the hold with a break-free time of 2000 for kind 0x46
     * or 4000 otherwise. It also becomes the level's secondary focus.
     */
    public final void onGrabbed(int x, int y, int z, boolean playerFacingLeft) {
        setFacing(!playerFacingLeft);
        setPos(x, y, z);
        if (partner != null) {
            dropPartner();
        }
        releaseSlot();
        setState(300);
        playAnim(326);
        if (getType() == 0x46) {
            fleeTimer = 2000;
        } else {
            fleeTimer = 4000;
        }
        GameScreen.getInstance().getLevelState().setSecondaryFocus(this);
    }

    /**
     * Moves to state 301 and reloads fleeTimer. State 301 has no update case, so the countdown
     * resumes only after onStrikeStart returns the enemy to 300.
     */
    public final void onStrikeEnd() {
        setState(301);
        playAnimOnce(325);
        if (getType() == 0x46) {
            fleeTimer = 2000;
            return;
        }
        fleeTimer = 4000;
    }

    public final void onStrikeStart() {
        playAnim(326);
        setState(300);
        GameScreen.addScore(10);
    }

    /**
     * A release leaves an enemy already flying (3003) or knocked back (5) in its motion; any other
     * state idles.
     */
    public final void onReleased() {
        int state;
        if ((state = getState()) != 3003 && state != 5) {
            idle();
        }
    }

    /**
     * Jumps the throw clip to its last frame to read where its point ends, then returns to frame
     * 0. The bounds' x edges are shifted by that offset to test the landing area. Flag 0x80000,
     * which state 302 needs before it launches, is set only when buf[3] is under
     * mul(sectionBottom, 109226) and isAreaFree agrees. Past that early return, flags 0x100000 and
     * 0x200000 are cleared, so the new flight can score a wall hit and take impact again.
     */
    public final void onThrown() {
        GameView game = GameView.getInstance();
        setState(302);
        playAnimOnce(327);
        setAnimFrame(getAnim().getFrameCount() - 1);
        int[] buf = Sprite.scratchA;
        getAnimPoint(buf, 0);
        setAnimFrame(0);
        int offset = buf[0] - posX;
        getBounds(buf);
        buf[0] += offset;
        buf[1] += offset;
        if (buf[3] >= FixedMath.mul(game.getSectionBottom(), 109226)) {
            clearFlags(0x80000);
            return;
        }
        if (GameView.getInstance().isAreaFree(buf, 0)) {
            addFlags(0x80000);
        } else {
            clearFlags(0x80000);
        }
        clearFlags(0x300000);
    }

    /**
     * Applies type 9 damage directly. Unlike takeThrowImpact, it has no once-per-throw flag and no
     * shake.
     */
    public final void onThrowImpact() {
        if (takeDamage(SpriteFlags.getDamage(9))) {
            setCollision(0, 0);
        }
    }

    /**
     * A type 0 sprite starts a grab, through a cast to BattleUnit, when this enemy is not in state
     * 11 and lies on the side that sprite faces. A type 0 contact that fails this does nothing.
     * Contacts from other types go to handleCollision with side -1.
     */
    public final void onContact(Sprite other) {
        if (other.getType() == 0) {
            if (getState() != 11 && (other.isFacingLeft() && posX < other.getPosX() || !other.isFacingLeft() && posX > other.getPosX())) {
                ((BattleUnit) other).startGrab(this);
                return;
            }
        } else {
            handleCollision(-1);
        }
    }

    public final void onContactWith(Sprite other, int side) {
        handleCollision(side);
    }

    public final void onSectionEdge(int side) {
        handleCollision(side);
    }

    public final void onPush(int side) {
        handleCollision(side);
    }

    /**
     * Reacts to a blocked side by state. Side 0 or 1 is an x side, 2 or 3 a z side, and -1 a plain
     * contact.
     */
    private void handleCollision(int side) {
        switch (getState()) {
            case 304:
                // Kind 0x47's strike stops on a collision; the enemy returns its turn and waits
                // 2500 in state 322.
                if (getType() == 0x47) {
                    releaseSlot();
                    timer = 2500;
                    playAnim(323);
                    setState(322);
                    return;
                }
                break;
            case 370:
            // While heading for the slot, a contact is ignored if the slot lies within the box's
            // span along the blocked side. It is also ignored on side 2 with the slot at greater
            // z, 3 at smaller z, 0 at greater x, or 1 at smaller x. Side -1 matches neither test
            // and always leads to the detour.
            case 371: {
                Math.max(1, Math.abs(slotX - posX));
                Math.max(1, Math.abs(slotZ - posZ));
                if (side != 3 && side != 2) {
                    if ((side == 0 || side == 1) && slotX >= posX + boxLeft && slotX <= posX + boxLeft + boxW) {
                        break;
                    }
                } else if (slotZ >= posZ + boxTop && slotZ <= posZ + boxTop + boxH) {
                    return;
                }
                if (side == 2 && slotZ > posZ || side == 3 && slotZ < posZ || side == 0 && slotX > posX
                        || side == 1 && slotX < posX) {
                    break;
                }
                // blocked away from the target: step around the obstacle
                GameView.getInstance().getSlotGrid().addOnOtherSide(this);
                // The detour anchor is 3276800 (0x320000) away in z, downward when z exceeds
                // 29491200 and upward otherwise, and 0x320000 toward the slot in x. Example: z
                // 31457280 gives anchorZ 28180480. The 1000 timer bounds the detour through the
                // state 373 check.
                if (getPosZ() > 29491200) {
                    anchorZ = getPosZ() - 3276800;
                } else {
                    anchorZ = getPosZ() + 3276800;
                }
                if (slotX > posX) {
                    anchorX = getPosX() + 3276800;
                } else {
                    anchorX = getPosX() - 3276800;
                }
                timer = 1000;
                setState(373);
                return;
            }
            // A collision during the detour, once its 1000 has run out, ends it with idle.
            case 373:
                if (timer < 0) {
                    idle();
                    return;
                }
                break;
            // In throw flight, only a side 0 or 1 contact counts as a wall hit.
            case 3003:
                if (side != 0 && side != 1) {
                    break;
                }
                addFlags(0x100000);
                takeThrowImpact();
                break;
            default:
                break;
        }
    }

    /**
     * Applies type 9 damage and a 500 shake once per throw, guarded by flag 0x200000, which
     * onThrown clears.
     */
    private void takeThrowImpact() {
        if (!hasFlag(0x200000)) {
            if (takeDamage(SpriteFlags.getDamage(9))) {
                setCollision(0, 0);
            }
            GameView.getInstance().startShake(500);
            addFlags(0x200000);
        }
    }

    /**
     * Sends the enemy up at 0x12c0000 and back at mirrorX(-0x500000) into state 5. Type 18 instead
     * pushes harder, at -0xa50000, into state 385, where the body hits others. Any partner is
     * dropped.
     */
    private void knockBack(int type) {
        int nextState = 5;
        int push = -0x500000;
        if (type == 18) {
            nextState = 385;
            push = -0xa50000;
        }
        clearFlags(96);
        setVelocityPerSecond(mirrorX(push), 0x12c0000, 0);
        playAnimOnce(322);
        resetTo(nextState);
        dropPartner();
    }

    /**
     * Only affects a living enemy. With five carried lives, variant 5 rules out a respawn. Hp is
     * zeroed and the enemy is knocked back as an ordinary hit.
     */
    public final void kill() {
        if (getHp() > 0) {
            if (GameScreen.getInstance().getCarriedLives() == 5) {
                variant = 5;
            }
            setHp(0);
            knockBack(-1);
        }
    }

    /**
     * Zeroing velX and velZ makes state 310 aim the jump at the player.
     */
    public final void startJumpAttack() {
        velX = 0;
        velZ = 0;
        faceTarget(Sprite.getPlayerUnit());
        playAnimOnce(335);
        setState(310);
    }

    /**
     * The 500 wait before the strike also lets state 321's aimed velocity carry into the attack.
     */
    public final void delayAttack() {
        timer = 500;
        playAnim(319);
        setState(320);
    }

    public final void attack() {
        startAttack(false);
    }

    /**
     * Chooses the opening clip and the next state: 303 for a wind-up, 304 for a direct strike, 350
     * for the partner throw. resetTo then enters that state.
     */
    public final void startAttack(boolean throwWithoutCollision) {
        this.throwWithoutCollision = throwWithoutCollision;
        int next = 303;
        // With a hazard partner, type 0x13 throws it through state 350. Type 0x14 plays clip 308
        // straight into 304, where the partner is launched. Any other hazard type plays no new
        // clip and enters 303.
        if (partner != null && SpriteFlags.isHazard(partner.getKind())) {
            switch (partner.getType()) {
                case 0x13:
                    faceTarget(GameView.getInstance().getPlayer());
                    playAnimOnce(313);
                    next = 350;
                    break;
                case 0x14:
                    faceTarget(GameView.getInstance().getPlayer());
                    playAnimOnce(308);
                    next = 304;
                    break;
                default:
                    break;
            }
        } else {
            // chained attacks step through the attack tables
            if (hasFlag(0x4000)) {
                stepIndex++;
                if (stepIndex >= beforeAnims.length) {
                    stepIndex = 0;
                }
            } else {
                stepIndex = 0;
            }
            // A -1 wind-up skips state 303 and starts the strike in 304. Kind 0x47 uses playAnim
            // rather than playAnimOnce, and its state 304 also ends on timer or collision.
            if (beforeAnims[stepIndex] >= 0) {
                playAnimOnce(beforeAnims[stepIndex]);
            } else {
                if (getType() == 0x47) {
                    playAnim(strikeAnims[stepIndex]);
                } else {
                    playAnimOnce(strikeAnims[stepIndex]);
                }
                next = 304;
            }
        }
        // Kind 0x46 lunges at mirrorX(0xf00000); state 304 then slows the lunge to zero.
        if (getType() == 0x46) {
            velX = mirrorX(0xf00000);
        }
        resetTo(next);
    }

    /**
     * The grid is released only if flag 0x10000 is set, and clearing the flag first keeps it from
     * being released twice. ignoreTimer is reset to 5000 on every call, so canSeePlayer stays off
     * for that long.
     */
    private void releaseSlot() {
        if (hasFlag(0x10000)) {
            clearFlags(0x10000);
            GameView.getInstance().getSlotGrid().release();
        }
        ignoreTimer = 5000;
    }

    /**
     * Resets the stance clip after the base class takes the value.
     */
    public final void setSpawnParam1(int value) {
        super.setSpawnParam1(value);
        resetStance();
    }

    /**
     * Spawner events 62 and 65 drop the enemy in from above, and 63 plays an entry clip. Events 66
     * and 67 walk it 0x3c0000 forward, with facing taken into account by mirrorX. Any other event
     * idles.
     */
    public final void enterFromSpawner(int event) {
        switch (event) {
            case 62:
            case 65:
                posY = 0xc80000;
                setVelocityPerSecond(0, -0x12c0000, 0);
                setFacing(Sprite.rollChance(50));
                playAnim(353);
                setState(361);
                return;
            case 63:
                setFacing(Sprite.rollChance(50));
                playAnimOnce(338);
                setState(360);
                return;
            case 66:
            case 67:
                playAnim(350);
                setState(368);
                anchorX = posX + mirrorX(0x3c0000);
                clearFlags(0x300);
                addFlags(4);
                return;
            default:
                idle();
                return;
        }
    }

    /**
     * The idle clip depends on the partner type; an unlisted partner type keeps the current clip.
     * The timer restarts at 800 so state 0 waits before seeking a slot.
     */
    private void idle() {
        if (partner != null) {
            switch (partner.getType()) {
                case 0x13:
                    playAnim(316);
                    break;
                case 0x14:
                    playAnim(310);
                    break;
                case 0x20:
                    playAnim(341);
                    break;
                default:
                    break;
            }
        } else {
            playAnim(332);
        }
        timer = 800;
        setState(0);
    }

    /**
     * Plays a standing clip chosen by partner type, or 350 without a partner. An unlisted partner
     * type keeps the current clip.
     */
    private void resetStance() {
        if (partner != null) {
            switch (partner.getType()) {
                case 0x13:
                    playAnim(317);
                    return;
                case 0x14:
                    playAnim(311);
                    return;
                case 0x20:
                    playAnim(342);
                    break;
                default:
                    break;
            }
            return;
        }
        playAnim(350);
    }

    /**
     * Pays out partnerScore and zeroes it. Outside state 351, where the partner is already in
     * flight, the partner is placed at y 0x140000 and launched at 0x3c0000 when facing left, or
     * -0x3c0000 otherwise. The enemy also switches to kind 0x45's no-partner attack tables,
     * whatever its kind.
     */
    private void dropPartner() {
        if (partner == null) {
            return;
        }
        GameScreen.addScore(partnerScore);
        partnerScore = 0;
        if (getState() != 351) {
            int throwSpeed = 0x3c0000;
            if (!isFacingLeft()) {
                throwSpeed = -throwSpeed;
            }
            partner.setPos(posX, 0x140000, posZ);
            partner.launch(throwSpeed, 0x3c0000, this);
            beforeAnims = kind69Before;
            strikeAnims = kind69Strike;
            afterAnims = kind69After;
            strikeHitTypes = kind69HitTypes;
        }
        partner = null;
    }

    /**
     * Only the reference changes; the attack tables and partnerScore set by setup stay as they
     * are.
     */
    public final void setPartner(Combatant partner) {
        this.partner = partner;
    }

    public final Combatant getPartner() {
        return partner;
    }

    public final boolean isEnemy() {
        return true;
    }

    /**
     * Shows the standing clip and walks to the point in state 130, idling once tryStepWorld
     * reports false.
     */
    public final void moveToAnchor(int anchorX, int anchorZ) {
        this.anchorX = anchorX;
        this.anchorZ = anchorZ;
        resetStance();
        setState(130);
    }
}
