package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends MovingSprite {

    private int idleFrame;
    private int hitFrame;

    private int paletteIndex;
    private int variant;
    private static final int[] FRAME_IDS = {0x12e, 0x12f, 0x130, 0x131, 0x132, 0x133};
    private int timer;
    private int range;
    private int extraRange;
    private int targetX3;
    private int targetY3;
    private int speedScale;
    private int pathIndex;
    private int sourceId = -1;
    private int targetPosX;
    private int targetPosY;
    private int cooldown;
    private int ignoreTimer;
    private int fleeTimer;
    private int stepIndex;
    private int[] stageFrames = null;
    private int[] stageNext = null;
    private int[] stageFallback = null;
    private int[] stageAlt = null;
    private static final int[] frameSetA = {0x15c, 0x151};
    private static final int[] frameSetB = {0x15b, 0x150};
    private static final int[] frameSetC = {0x15a, -1};
    private static final int[] frameSetD = {0xb, 0xc};
    private static final int[] frameSetE = {-1};
    private static final int[] frameSetF = {0x153};
    private static final int[] frameSetG = {-1};
    private static final int[] frameSetH = {0x17};
    private static final int[] frameSetI = {0x159};
    private static final int[] frameSetJ = {0x158};
    private static final int[] frameSetK = {0x157};
    private static final int[] frameSetL = {0xd};
    private static final int[] frameSetM = {0x151};
    private static final int[] frameSetN = {0x14e};
    private static final int[] frameSetO = {0x14d};
    private static final int[] frameSetP = {0xe};
    private static final int[] frameSetQ = {-1};
    private static final int[] frameSetR = {0x13f};
    private static final int[] frameSetS = {0x143};
    private static final int[] frameSetT = {0xf};
    private Combatant partner;
    private boolean alertFlag;
    private int anchorX;
    private int anchorY;

    public final void enter(int kind, int spawnY, int paletteIndex, int variant, Combatant partner) {
        super.setPosition(kind, spawnY);
        if (GameScreen.getInstance().getDifficulty() == 3 && kind == 0x45) {
            variant = 4;
        }
        this.paletteIndex = paletteIndex;
        this.variant = variant;
        removeFlags(0x20060);
        targetX3 = 0;
        targetY3 = 0;
        idleFrame = Sprite.randomRange(0xd999, 0x12666);
        hitFrame = Sprite.randomRange(0xe666, 0x11999);
        setAnimFrame(0x14c);
        setBounds(8, 34);
        setCollisionMask(0x220);
        stepIndex = 0;
        this.partner = partner;
        if (this.partner != null) {
            switch (partner.getTypeId()) {
                case 0x14: {
                    speedScale = 0x960000;
                    pathIndex = 0;
                    break;
                }
            }
        }
        switch (kind) {
            case 0x45: {
                if (this.partner != null && this.partner.getTypeId() == 0x20) {
                    stageFrames = frameSetE;
                    stageNext = frameSetF;
                    stageFallback = frameSetG;
                    stageAlt = frameSetH;
                    extraRange = 0x14;
                } else {
                    stageFrames = frameSetA;
                    stageNext = frameSetB;
                    stageFallback = frameSetC;
                    stageAlt = frameSetD;
                }
                setStrength(100);
                range = 0x32;
                break;
            }
            case 0x46: {
                stageFrames = frameSetI;
                stageNext = frameSetJ;
                stageFallback = frameSetK;
                stageAlt = frameSetL;
                setStrength(100);
                range = 0x64;
                break;
            }
            case 0x47: {
                stageFrames = frameSetQ;
                stageNext = frameSetR;
                stageFallback = frameSetS;
                stageAlt = frameSetT;
                setStrength(100);
                range = 0x64;
                break;
            }
            case 0x48: {
                stageFrames = frameSetM;
                stageNext = frameSetN;
                stageFallback = frameSetO;
                stageAlt = frameSetP;
                setStrength(100);
                range = 0x46;
                break;
            }
        }
        int roll;
        if ((roll = Sprite.randomRange(0, 99)) < 50) {
            playSequence(0x14b);
        } else if (roll < 75) {
            playSequence(0x149);
        } else {
            playSequence(0x14a);
        }
        enterState(0x17c);
    }

    public final boolean canLeap() {
        return false;
    }

    public final void computeTarget() {
        addFlags(0x20000);
    }

    public final boolean canRespawn() {
        if (testFlag(0x20000) && variant != 5) {
            return true;
        }
        return false;
    }

    public final int getPoints() {
        switch (getTypeId()) {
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

    public final int getFrameForVariant() {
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

    public final int getKind() {
        return range + extraRange;
    }

    public final boolean isSolid2() {
        return true;
    }

    private int computeFlags() {
        int flags = 0;
        switch (getTypeId()) {
            case 0x45:
                flags = 0x3c0000;
                break;
            case 0x46:
                flags = 0x3c0000;
                break;
            case 0x47:
                flags = 0x3c0000;
                break;
            case 0x48:
                flags = 0x3c0000;
                break;
        }
        return FixedMath.mul(flags, hitFrame);
    }

    protected final void playSequence(int frame) {
        super.playSequence(frame);
        setIdleFrame(idleFrame);
    }

    protected final void playSequenceAlt(int frame) {
        super.playSequenceAlt(frame);
        setIdleFrame(idleFrame);
    }

    public final void setTarget(int targetX, int targetY) {
        targetX3 = targetX;
        targetY3 = targetY;
    }

    public final int getSourceId() {
        return sourceId;
    }

    public final int getKind2() {
        switch (getTypeId()) {
            case 0x45: {
                if (partner != null) {
                    if (partner.getTypeId() == 0x20) {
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

    public final void setSource(int id, int x, int y) {
        sourceId = id;
        targetPosX = x;
        targetPosY = y;
    }

    private boolean isReachable() {
        int[] buf = Sprite.scratch;
        fillPosition(buf);
        if (Geometry.contains(buf, targetPosX, targetPosY) && Math.abs(targetPosX - posX) < 65536) {
            return true;
        }
        return false;
    }

    private void decide() {
        int kind = getTypeId();
        if (!isReachable()) {
            resetStance();
            enterState(0x172);
            return;
        }
        switch (kind) {
            case 0x45: {
                if (partner != null && !testFlag(128) && GameView.getInstance().getMapRender().canOccupy(this)) {
                    if (partner.getTypeId() != 0x14 && partner.getTypeId() != 0x13) {
                        startAttack(false);
                        return;
                    }
                    fillPosition(Sprite.scratch);
                    Sprite.getMap().fillPosition(Sprite.tmp);
                    if (Geometry.overlaps(Sprite.scratch, Sprite.tmp)) {
                        startAttack(false);
                        return;
                    }
                    releaseSlot();
                }
                if (GameView.getInstance().getMapRender().isOccupied(this)) {
                    resetStance();
                    timer = 2000;
                    enterState(0x173);
                    return;
                }
                idle();
                return;
            }
            case 0x46: {
                if (!GameView.getInstance().getMapRender().isOccupied(this)) {
                    GameView.getInstance().getMapRender().place(this);
                    enterState(0x172);
                    return;
                }
                resetStance();
                timer = 2000;
                enterState(0x173);
                return;
            }
            case 0x47: {
                if (GameView.getInstance().getMapRender().canOccupy(this)) {
                    enterState(0x141);
                    return;
                }
                idle();
                return;
            }
            case 0x48: {
                if (GameView.getInstance().getMapRender().canOccupy(this)) {
                    startWait();
                    return;
                }
                idle();
                break;
            }
        }
    }

    private void setVelocityMagnitude(int dt) {
        cooldown -= dt;
        if (cooldown < 0) {
            cooldown = 100;
            decide();
        }
    }

    private void retreat() {
        GameView.getInstance().getMapRender().remove(this);
        resetStance();
        enterState(0x172);
    }

    private boolean canSeePlayer(Building building) {
        if (ignoreTimer > 0) {
            return false;
        }
        int kind;
        if ((kind = getTypeId()) != 0x45 && kind != 0x46) {
            return false;
        }
        if (!canSee(building)) {
            return false;
        }
        if (testFlag(128)) {
            return false;
        }
        int half = 0x8000;
        int bx = building.getMoveX();
        int by = building.getMoveY();
        int dx = building.getX() + FixedMath.mul(bx, half);
        int dy = building.getY() + FixedMath.mul(by, half);
        int absX = Math.abs(dx - getX());
        int absY = Math.abs(dy - getY());
        if (absX > 0x1e0000 && absX < 0x320000 && absY < 0x50000 && GameView.getInstance().getMapRender().canOccupy(this)) {
            ignoreTimer = 5000;
            return true;
        }
        return false;
    }

    public final void updateState(GameView game, int dt) {
        super.updateState(game, dt);
        Building unit = game.getPlayer();
        if (testFlag(0x40000)) {
            timer -= dt;
        }
        if (ignoreTimer > 0) {
            ignoreTimer -= dt;
        }
        Combatant partner = this.partner;
        if (testFlag(128) && isTileFlagStub(game)) {
            removeFlags(128);
        }
        int kind = getTypeId();
        int state;
        switch (state = getState()) {
            case 0: {
                if (canSeePlayer(unit)) {
                    startAttack(false);
                    return;
                }
                if (timer < 0) {
                    GameView.getInstance().getMapRender().remove(this);
                    setVelocityMagnitude(dt);
                    return;
                }
                break;
            }
            case 4: {
                if (!isBusy()) {
                    switch (getTypeId()) {
                        case 0x45: {
                            if (Sprite.chance(20)) {
                                retreat();
                                return;
                            }
                            if (GameView.getInstance().getMapRender().canOccupy(this)) {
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
            case 385:
            case 5: {
                {
                    GameView game2 = game;
                    applyGravity(game2, 0, -0x3840000, 0);
                    if (getEnergy() < 0) {
                        setLockFlag(0);
                        setVelocity(scale(-0x500000) >> 2, 0, 0);
                        playSequenceAlt(328);
                        enterState(6);
                        break;
                    }
                    if (getState() == 0x181) {
                        hitSourceId = -1;
                        removeFlags(0x4000);
                        spawnEffect(game2, 17, -1, 8);
                    }
                    return;
                }
            }
            case 6: {
                if (!isBusy()) {
                    if (getHealth() <= 0) {
                        if (canRespawn()) {
                            setVelocity(0, 0, 0);
                            playSequenceAlt(349);
                            enterState(0x186);
                            return;
                        }
                        setBounds(0, 0);
                        setVelocity(0, 0, 0);
                        playSequence(0x141);
                        setMoveSpeed(1000);
                        enterState(9);
                        return;
                    }
                    playSequenceAlt(324);
                    enterState(7);
                    addFlags(128);
                    return;
                }
                applyGravity(game, 0, 0, 0);
                return;
            }
            case 7: {
                if (!isBusy()) {
                    idle();
                    return;
                }
                break;
            }
            case 9: {
                if (!isStuck()) {
                    removeFlags(2);
                    stopMotion();
                    return;
                }
                break;
            }
            case 13: {
                followTarget(game, dt, 0x3c0000);
                return;
            }
            case 130: {
                if (!moveTowardPoint(game, dt, anchorX, anchorY, 0x3c0000)) {
                    idle();
                    return;
                }
                break;
            }
            case 300: {
                fleeTimer -= dt;
                if (fleeTimer < 0) {
                    game.getPlayer().releaseGrab();
                    idle();
                    return;
                }
                break;
            }
            case 302: {
                int[] buf = Sprite.scratch;
                getMover().collidesWith(buf, 0);
                int curX = getX();
                int newX;
                if ((newX = unit.getX() + (buf[0] << 16)) != curX) {
                    setVelocity(0, 0, 0);
                    setPosX(newX);
                }
                removeFlags(96);
                addFlags(128);
                if (getPhase() == 2 && testFlag(0x80000)) {
                    int[] buf2 = Sprite.scratch;
                    readFrameBox(buf2, 0);
                    buf2[0] -= buf2[0] - unit.getX();
                    moveTo(buf2);
                    setVelocity(scale(0xfa0000), 0xa00000, 0);
                    playSequenceAlt(322);
                    setNextState(0xbbb);
                    return;
                }
                if (!isBusy()) {
                    GameScreen.addScore(30);
                    setVelocity(0, 0, 0);
                    playSequenceAlt(328);
                    enterState(6);
                    return;
                }
                break;
            }
            case 303: {
                if (!isBusy()) {
                    playSequenceAlt(stageNext[stepIndex]);
                    enterState(304);
                    return;
                }
                break;
            }
            case 304: {
                if (!isBusy()) {
                    int next = stageFallback[stepIndex];
                    if (partner != null && SpriteFlags.isHazard(partner.getKind())) {
                        this.partner = null;
                    }
                    if (next >= 0) {
                        playSequenceAlt(next);
                        enterState(305);
                        return;
                    }
                    releaseSlot();
                    idle();
                    return;
                }
                if (partner != null) {
                    if (SpriteFlags.isHazard(partner.getKind())) {
                        if (alertFlag) {
                            if (tryApproach(partner, speedScale, 0, 0, 0, 0)) {
                                this.partner = null;
                            }
                        } else if (tryApproach(partner, speedScale, 0, 0, 16, 2)) {
                            this.partner = null;
                        }
                    } else {
                        spawnEffect(game, partner.getKind(), -1, 2);
                    }
                } else {
                    spawnEffect(game, stageAlt[stepIndex], -1, 2);
                }
                if (getTypeId() == 0x46) {
                    // slow the horizontal push down until it would change sign
                    int next2;
                    if (((next2 = targetX3 - scale(FixedMath.mul(0x2580000, GameView.getScrollFixed()))) >= 0 ? 1 : 0) == (targetX3 >= 0 ? 1 : 0) && targetX3 != 0) {
                        targetX3 = next2;
                    } else {
                        targetX3 = 0;
                    }
                }
                if (targetX3 != 0 || targetY3 != 0) {
                    pushToward(game, dt, targetX3, targetY3);
                }
                if (getTypeId() == 0x47 && timer <= 0) {
                    releaseSlot();
                    if (stageFallback[stepIndex] >= 0) {
                        playSequenceAlt(stageFallback[stepIndex]);
                        enterState(305);
                        return;
                    }
                    idle();
                    return;
                }
                break;
            }
            case 305: {
                if (!isBusy()) {
                    if (testFlag(0x4000) && kind != 0x48 && kind != 0x47) {
                        if (getTypeId() == 0x45) {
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
            case 308: {
                int gap;
                if ((gap = measureGap(unit, 0xa0000, 0x50000)) != 0) {
                    slideToward(game, dt, gap, 0x3c0000);
                    return;
                }
                if (GameView.getInstance().getMapRender().canOccupy(this)) {
                    startAttack(false);
                    return;
                }
                break;
            }
            case 310: {
                if (!isBusy()) {
                    int dx;
                    int dy;
                    int dz;
                    if (targetX3 == 0 && targetY3 == 0) {
                        dx = unit.getX() - posX;
                        dy = 0x12c0000;
                        dz = unit.getY() - posY;
                        setFacing(unit.getX() < posX);
                        setVelocity(dx, dy, dz);
                        int mag;
                        if ((mag = FixedMath.magnitude(dx, dz)) == 0) {
                            idle();
                        } else {
                            int div = FixedMath.div(0x640000, mag);
                            dx = FixedMath.mul(dx, div);
                            dz = FixedMath.mul(dz, div);
                        }
                    } else {
                        dx = targetX3;
                        dy = 0x12c0000;
                        dz = targetY3;
                    }
                    setLockFlag(1);
                    setVelocity(dx, dy, dz);
                    playSequenceAlt(334);
                    setNextState(311);
                    return;
                }
                break;
            }
            case 311: {
                applyGravity(game, 0, -0x3e80000, 0);
                spawnEffect(game, stageAlt[stepIndex], -1, 2);
                if (getEnergy() <= 0) {
                    setLockFlag(0);
                    playSequenceAlt(333);
                    enterState(305);
                    return;
                }
                break;
            }
            case 320: {
                if (timer < 0) {
                    timer = 3000;
                    startAttack(false);
                    return;
                }
                break;
            }
            case 321: {
                int dx = unit.getX() - posX;
                int dy = unit.getY() - posY;
                setFacing(unit.getX() < posX);
                int mag;
                if ((mag = FixedMath.magnitude(dx, dy)) == 0) {
                    decide();
                    return;
                }
                int div = FixedMath.div(0x780000, mag);
                targetX3 = FixedMath.mul(dx, div);
                targetY3 = FixedMath.mul(dy, div);
                tick();
                return;
            }
            case 322: {
                if (timer < 0) {
                    GameView.getInstance().getMapRender().remove(this);
                    decide();
                    return;
                }
                break;
            }
            case 330: {
                applyGravity(game, 0, 0, 0);
                if (timer < 0) {
                    timer = 1000;
                    enterState(331);
                }
            }
            case 331: {
                if (timer < 0) {
                    if (isInRange(game.getPlayer())) {
                        timer = 1000;
                        return;
                    }
                    retreat();
                    return;
                }
                break;
            }
            case 350: {
                int[] buf = Sprite.scratch;
                if (readFrameBox(buf, 0)) {
                    partner.setVelocityXYZ(buf[0], buf[1], buf[2]);
                    partner.attackTarget(scale(0x1f40000), 0, 0, this);
                    enterState(351);
                    return;
                }
                break;
            }
            case 351: {
                Combatant partnerRef = this.partner;
                if (scale(partnerRef.getX() - getX()) < 0x310000) {
                    partnerRef.wakeUp();
                    playSequenceAlt(314);
                    enterState(352);
                    return;
                }
                break;
            }
            case 352: {
                if (!isBusy()) {
                    releaseSlot();
                    idle();
                    return;
                }
                break;
            }
            case 360: {
                if (!isBusy()) {
                    idle();
                    return;
                }
                break;
            }
            case 361: {
                applyGravity(game, 0, -0xa00000, 0);
                setVelocityAngle(0, 62259, 0);
                if (velocityY <= 0x3c0000) {
                    enterState(364);
                    timer = 150;
                    return;
                }
                break;
            }
            case 362: {
                applyGravity(game, 0, -0x2800000, 0);
                if (velocityY <= 0x140000) {
                    playSequenceAlt(351);
                    enterState(363);
                    return;
                }
                break;
            }
            case 363: {
                applyGravity(game, 0, -0x2800000, 0);
                if (velocityY <= 0) {
                    velocityY = 0;
                    idle();
                    return;
                }
                break;
            }
            case 364: {
                if (timer <= 0) {
                    setVelocity(isFacingRight() ? -0x320000 : 0x320000, 0x320000, 0);
                    playSequence(352);
                    enterState(362);
                    return;
                }
                break;
            }
            case 368: {
                if (!moveTowardPoint(game, dt, anchorX, posY, computeFlags())) {
                    addFlags(0x300);
                    idle();
                    return;
                }
                break;
            }
            case 370: {
                trackTarget(unit);
                if (canSeePlayer(unit)) {
                    startAttack(false);
                    return;
                }
                if (isReachable()) {
                    if (kind == 0x48) {
                        timer = 2000;
                    } else {
                        timer = 500;
                    }
                    decide();
                    return;
                }
                if (!approachPoint(game, dt, targetPosX, targetPosY, unit.getX(), unit.getY(), 0x280000, computeFlags())) {
                    idle();
                }
                setVelocityMagnitude(dt);
                return;
            }
            case 371: {
                trackTarget(unit);
                if (isReachable() && GameView.getInstance().getMapRender().canOccupy(this)) {
                    startAttack(false);
                    return;
                }
                if (canSeePlayer(unit)) {
                    startAttack(false);
                    return;
                }
                if (timer < 0) {
                    GameView.getInstance().getMapRender().remove(this);
                    enterState(0x172);
                    return;
                }
                setFacing(computeFacing(unit));
                moveTowardPoint(game, dt, targetPosX, targetPosY, computeFlags());
                return;
            }
            case 373: {
                if (!moveTowardPoint(game, dt, anchorX, anchorY, 0x3c0000)) {
                    enterState(0x172);
                    return;
                }
                break;
            }
            case 380: {
                if (reachedTarget(unit, 0x3c0000)) {
                    idle();
                    setVelocityMagnitude(dt);
                    return;
                }
                break;
            }
            case 390: {
                if (!isBusy()) {
                    variant = 5;
                    setBounds(8, 34);
                    setStrength(0);
                    setStrengthFrom(getPoints());
                    playSequenceAlt(324);
                    enterState(7);
                }
                break;
            }
            case 3003: {
                applyGravity(game, 0, -0x3e80000, 0);
                if (getEnergy() <= 0) {
                    GameScreen.addScore(30);
                    setLockFlag(0);
                    resetAnimation();
                    playSequenceAlt(328);
                    enterState(6);
                    activateShield();
                    return;
                }
                if (testFlag(0x100000)) {
                    GameScreen.addScore(10);
                    int dxs = posX - prevX;
                    prevX = posX + (dxs >> 1);
                    removeFlags(0x100000);
                    return;
                }
                break;
            }
        }
    }

    public final void beginPaint() {
        Palette.remap(150, 302, FRAME_IDS[variant]);
        Palette.select(paletteIndex);
    }

    public final void endPaint() {
        Palette.remap(-1, -1, -1);
        Palette.select(0);
    }

    public final void paint(Graphics graphics, int x, int y) {
        int state;
        // held or thrown enemies are not drawn here
        if ((state = getState()) != 300 && state != 301 && state != 302) {
            beginPaint();
            super.paint(graphics, x, y);
            endPaint();
        }
    }

    public final void stagger(Sprite attacker) {
        timer = 100;
        trackTarget(attacker);
        playSequence(312);
        enterState(330);
        setVelocity(scale(-0x3c0000), 0, 0);
    }

    public final boolean onHit(Sprite attacker, int type) {
        super.onHit(attacker, type);
        if (getTypeId() == 0x46) {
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
        releaseSlot();
        if (type == 10) {
            trackTarget(attacker);
        } else {
            boolean facing;
            if (type == 17) {
                facing = attacker.isFacingRight();
            } else {
                facing = !attacker.isFacingRight();
            }
            setFacing(facing);
        }
        if (takeDamage(SpriteFlags.damageOf(type))) {
            setBounds(0, 0);
            knockBack(type);
            GameScreen.onKilled(this);
        } else if (!SpriteFlags.isLauncher(type) && getEnergy() <= 0) {
            if (type == 8) {
                fleeTimer = getTypeId() == 0x46 ? 2000 : 4000;
                GameScreen.addScore(10);
            } else {
                if (partner == null) {
                    playSequenceAlt(320);
                } else {
                    switch (partner.getTypeId()) {
                        case 0x13:
                            if (getState() != 350 && getState() != 351) {
                                playSequenceAlt(315);
                                break;
                            }
                            dropPartner();
                            playSequenceAlt(320);
                            break;
                        case 0x14:
                            playSequenceAlt(309);
                            break;
                        case 0x20:
                            playSequenceAlt(340);
                            break;
                        default:
                            break;
                    }
                }
                getMover().setFrame(0);
                enterState(4);
                GameScreen.addScore(10);
            }
        } else {
            knockBack(type);
            GameScreen.addScore(30);
        }
        return true;
    }

    public final boolean canBeHit(int type) {
        int state;
        if ((state = getState()) == 17) {
            clearHold();
        }
        int current = getState();
        enterState(state);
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
            if (type != 32 && type != 7 && type != 31 && getTypeId() == 0x47 && current == 304) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean isInterruptible() {
        if (getSequence() == 312) {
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

    public final boolean canBeGrabbed() {
        int state;
        if ((state = getState()) != 6 && state != 5 && state != 3003) {
            return true;
        }
        return false;
    }

    public final boolean isHeld() {
        if (getState() == 302) {
            return true;
        }
        return false;
    }

    public final void grab(int x, int y, int z, boolean facingLeft) {
        setFacing(!facingLeft);
        placeAt(x, y, z);
        if (partner != null) {
            dropPartner();
        }
        releaseSlot();
        enterState(300);
        playSequence(326);
        if (getTypeId() == 0x46) {
            fleeTimer = 2000;
        } else {
            fleeTimer = 4000;
        }
        GameScreen.getInstance().getTracker().track(this);
    }

    public final void struggle() {
        enterState(301);
        playSequenceAlt(325);
        if (getTypeId() == 0x46) {
            fleeTimer = 2000;
            return;
        }
        fleeTimer = 4000;
    }

    public final void regrab() {
        playSequence(326);
        enterState(300);
        GameScreen.addScore(10);
    }

    public final void release() {
        int state;
        if ((state = getState()) != 3003 && state != 5) {
            idle();
        }
    }

    public final void onThrown() {
        GameView game = GameView.getInstance();
        enterState(302);
        playSequenceAlt(327);
        setFrameIndex(getMover().getFrameCount() - 1);
        int[] buf = Sprite.scratch;
        readFrameBox(buf, 0);
        setFrameIndex(0);
        int offset = buf[0] - posX;
        fillPosition(buf);
        buf[0] += offset;
        buf[1] += offset;
        if (buf[3] >= FixedMath.mul(game.getViewHeight(), 109226)) {
            removeFlags(0x80000);
            return;
        }
        if (!GameView.getInstance().isBlocked(buf, 0)) {
            addFlags(0x80000);
        } else {
            removeFlags(0x80000);
        }
        removeFlags(0x300000);
    }

    public final void takeFallDamage() {
        if (takeDamage(SpriteFlags.damageOf(9))) {
            setBounds(0, 0);
        }
    }

    public final void onTouch(Sprite other) {
        if (other.getTypeId() == 0) {
            if (other.isFacingRight() && posX < other.getX() || !other.isFacingRight() && posX > other.getX()) {
                ((Building) other).bump(this);
                return;
            }
        } else {
            handleCollision(-1);
        }
    }

    public final void onWallHit(Sprite other, int side) {
        handleCollision(side);
    }

    public final void onEdge(int side) {
        handleCollision(side);
    }

    public final void onObstacle(int side) {
        handleCollision(side);
    }

    private void handleCollision(int side) {
        switch (getState()) {
            case 304:
                if (getTypeId() == 0x47) {
                    releaseSlot();
                    timer = 2500;
                    playSequence(323);
                    enterState(322);
                    return;
                }
                break;
            case 370:
            case 371: {
                Math.max(1, Math.abs(targetPosX - posX));
                Math.max(1, Math.abs(targetPosY - posY));
                if (side != 3 && side != 2) {
                    if ((side == 0 || side == 1) && targetPosX >= posX + boxX && targetPosX <= posX + boxX + boxWidth) {
                        break;
                    }
                } else if (targetPosY >= posY + boxY && targetPosY <= posY + boxY + boxDepth) {
                    return;
                }
                if (side == 2 && targetPosY > posY || side == 3 && targetPosY < posY || side == 0 && targetPosX > posX
                        || side == 1 && targetPosX < posX) {
                    break;
                }
                // blocked away from the target: step around the obstacle
                GameView.getInstance().getMapRender().giveWay(this);
                if (getY() > 29491200) {
                    anchorY = getY() - 3276800;
                } else {
                    anchorY = getY() + 3276800;
                }
                if (targetPosX > posX) {
                    anchorX = getX() + 3276800;
                } else {
                    anchorX = getX() - 3276800;
                }
                timer = 1000;
                enterState(373);
                return;
            }
            case 373:
                if (timer < 0) {
                    idle();
                    return;
                }
                break;
            case 3003:
                if (side != 0 && side != 1) {
                    break;
                }
                addFlags(0x100000);
                activateShield();
                break;
            default:
                break;
        }
    }

    private void activateShield() {
        if (!testFlag(0x200000)) {
            if (takeDamage(SpriteFlags.damageOf(9))) {
                setBounds(0, 0);
            }
            GameView.getInstance().startShake(500);
            addFlags(0x200000);
        }
    }

    private void knockBack(int type) {
        int nextState = 5;
        int push = -0x500000;
        if (type == 18) {
            nextState = 385;
            push = -0xa50000;
        }
        removeFlags(96);
        setVelocity(scale(push), 0x12c0000, 0);
        playSequenceAlt(322);
        setNextState(nextState);
        dropPartner();
    }

    public final void kill() {
        if (getHealth() > 0) {
            if (GameScreen.getInstance().getDifficulty() == 5) {
                variant = 5;
            }
            setStrength(0);
            knockBack(-1);
        }
    }

    public final void startWait() {
        targetX3 = 0;
        targetY3 = 0;
        trackTarget(Sprite.getMap());
        playSequenceAlt(335);
        enterState(310);
    }

    public final void tick() {
        timer = 500;
        playSequence(319);
        enterState(320);
    }

    public final void attack() {
        startAttack(false);
    }

    public final void startAttack(boolean alertFlag) {
        this.alertFlag = alertFlag;
        int next = 303;
        if (partner != null && SpriteFlags.isHazard(partner.getKind())) {
            switch (partner.getTypeId()) {
                case 0x13:
                    trackTarget(GameView.getInstance().getPlayer());
                    playSequenceAlt(313);
                    next = 350;
                    break;
                case 0x14:
                    trackTarget(GameView.getInstance().getPlayer());
                    playSequenceAlt(308);
                    next = 304;
                    break;
                default:
                    break;
            }
        } else {
            // chained attacks step through the stage tables
            if (testFlag(0x4000)) {
                stepIndex++;
                if (stepIndex >= stageFrames.length) {
                    stepIndex = 0;
                }
            } else {
                stepIndex = 0;
            }
            if (stageFrames[stepIndex] >= 0) {
                playSequenceAlt(stageFrames[stepIndex]);
            } else {
                if (getTypeId() == 0x47) {
                    playSequence(stageNext[stepIndex]);
                } else {
                    playSequenceAlt(stageNext[stepIndex]);
                }
                next = 304;
            }
        }
        if (getTypeId() == 0x46) {
            targetX3 = scale(0xf00000);
        }
        setNextState(next);
    }

    private void releaseSlot() {
        if (testFlag(0x10000)) {
            removeFlags(0x10000);
            GameView.getInstance().getMapRender().freeSlot();
        }
        ignoreTimer = 5000;
    }

    public final void onReset(int value) {
        super.onReset(value);
        resetStance();
    }

    public final void onEnvironment(int event) {
        switch (event) {
            case 62:
            case 65:
                velocityY = 0xc80000;
                setVelocity(0, -0x12c0000, 0);
                setFacing(Sprite.chance(50));
                playSequence(353);
                enterState(361);
                return;
            case 63:
                setFacing(Sprite.chance(50));
                playSequenceAlt(338);
                enterState(360);
                return;
            case 66:
            case 67:
                playSequence(350);
                enterState(368);
                anchorX = posX + scale(0x3c0000);
                removeFlags(0x300);
                addFlags(4);
                return;
            default:
                idle();
                return;
        }
    }

    private void idle() {
        if (partner != null) {
            switch (partner.getTypeId()) {
                case 0x13:
                    playSequence(316);
                    break;
                case 0x14:
                    playSequence(310);
                    break;
                case 0x20:
                    playSequence(341);
                    break;
                default:
                    break;
            }
        } else {
            playSequence(332);
        }
        timer = 800;
        enterState(0);
    }

    private void resetStance() {
        if (partner != null) {
            switch (partner.getTypeId()) {
                case 0x13:
                    playSequence(317);
                    return;
                case 0x14:
                    playSequence(311);
                    return;
                case 0x20:
                    playSequence(342);
                    break;
                default:
                    break;
            }
            return;
        }
        playSequence(350);
    }

    private void dropPartner() {
        if (partner == null) {
            return;
        }
        GameScreen.addScore(extraRange);
        extraRange = 0;
        if (getState() != 351) {
            int throwSpeed = 0x3c0000;
            if (!isFacingRight()) {
                throwSpeed = -throwSpeed;
            }
            partner.setVelocityXYZ(posX, 0x140000, posY);
            partner.launch(throwSpeed, 0x3c0000, this);
            stageFrames = frameSetA;
            stageNext = frameSetB;
            stageFallback = frameSetC;
            stageAlt = frameSetD;
        }
        partner = null;
    }

    public final void setPartner(Combatant partner) {
        this.partner = partner;
    }

    public final Combatant getPartner() {
        return partner;
    }

    public final boolean isEnemy() {
        return true;
    }

    public final void moveToAnchor(int anchorX, int anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        resetStance();
        enterState(130);
    }
}
