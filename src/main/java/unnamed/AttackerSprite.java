/*
 * An enemy whose defeat advances the level. It carries a projectile and cycles between closing in
 * on the player, throwing, recovering and fighting at close range, all driven by the integer state
 * switch in updateState. The constructor creates two extra Combatant objects. guide is launched
 * outward and comes back, and stepLinkedMotion makes projectile trail it, sway around it or circle
 * the attacker, depending on mode. Throws are counted in attempts: the third of a cycle uses
 * thirdThrowMode and sends the projectile off on its own, and the attacker later walks to fetch
 * it. Falling below half health switches both throw modes once, through a short cutscene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AttackerSprite extends MovingSprite {
    /**
     * Angular rate for the circling swing of mode 3; mode 2 uses the constant 655360 instead.
     */
    private static final int SWING_RATE = FixedMath.mul(52428, 411775);
    /**
     * Leader object launched by tryLaunch in state 501. In modes 0 to 2 the projectile's position
     * is copied from it, and in mode 3 its X distance from the attacker sets the circle radius.
     */
    private Combatant guide;
    /**
     * The thrown object; it is dismissed when caught or fetched, and launched on its own after the
     * third throw.
     */
    private Combatant projectile;
    /**
     * True while the attacker carries the projectile; it selects between paired animation ids such
     * as 287 and 298.
     */
    private boolean holdingProjectile = true;
    /**
     * Mode for the first two throws of a cycle; it is 0 until the half-health change sets it to 2.
     */
    private int throwMode = 0;
    /**
     * Mode for the third throw of a cycle; it is 1 until the half-health change sets it to 3.
     */
    private int thirdThrowMode = 1;
    /**
     * Mode of the throw in flight, picked in state 500 from the two fields above.
     */
    private int mode;
    private boolean flipSwing;
    private int swingAngle;
    /**
     * Grows by delta shifted left by 6 while the projectile flies, so a delta of 50 adds 3200; it
     * is reset to 0 in state 500.
     */
    private int swingTime;
    /**
     * Launch speeds for the guide, set per mode in state 500 and passed to tryLaunch on each tick
     * of state 501.
     */
    private int throwSpeedX;
    private int throwSpeedZ;
    /**
     * Target offset from the player for sidestep state 518, set in onBlocked.
     */
    private int offsetX;
    private int offsetZ;
    /**
     * Throws started in the current cycle. startThrow increments it, and state 502 resets it to 0
     * after the third throw.
     */
    private int attempts = 0;
    /**
     * Flinching hits since the last throw return or knockback. Once it is non-zero the counter
     * attack is armed and canBeHit narrows to states 510 and 511.
     */
    private int hitsTaken = 0;
    /**
     * Shared countdown for the daze in 510, the sidestep in 518 and the wait in 522; each of these
     * states sets it before relying on it.
     */
    private int timer;
    /**
     * Time until the next counter attack is allowed; it is set to 2000 on each flinch and each
     * close attack.
     */
    private int cooldown;

    public AttackerSprite(int typeCode, int spawnId) {
        super(typeCode, spawnId);
        playAnim(283);
        setFacing(true);
        setCollision(8, 6);
        loadBox(283);
        setHp(300);
        addFlags(870);
        initShadow(typeCode);
        GameView view = GameScreen.getInstance().getLevelState();
        // Both helpers are made once here and kept for the attacker's lifetime; startThrow moves
        // them onto the attacker before each throw.
        projectile = (Combatant) view.createObject(0, 0, 0, spawnId, 37, true);
        projectile.clearFlags(6);
        guide = (Combatant) view.createObject(0, 0, 0, spawnId, 37, true);
        guide.clearFlags(6);
        // With the starting counters this always picks state 515.
        startApproach();
    }

    public final int getMaxHp() {
        return 300;
    }

    public final int getHudIcon() {
        return 181;
    }

    public final int getScoreValue() {
        return 7000;
    }

    public final void updateState(GameView view, int delta) {
        super.updateState(view, delta);
        int previous = getState();
        timer -= delta;
        cooldown -= delta;
        BattleUnit player = Sprite.getPlayerUnit();
        // The switch below still dispatches on previous, which is the state read before any
        // counter attack started here.
        if (cooldown <= 0 && player.canBeHit(47) && isWithinRadius(player, 2621440)) {
            // counter only after being hit and while not busy with another action
            boolean counter;
            if (hitsTaken == 0) {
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
                startCloseAttack(player);
            }
        }
        switch (previous) {
        case 4:
            if (!isAnimPlaying()) {
                startApproach();
            }
            break;
        case 5:
            // Knockback flight: gravity acts each tick until Y drops below ground. The remaining
            // slide is a quarter of the backward knockback speed: -5242880 shifted right by 2
            // gives -1310720, mirrored by facing.
            integrateVelocity(view, 0, -58982400, 0);
            if (getPosY() < 0) {
                setPosY(0);
                setVelocityPerSecond(mirrorX(-5242880) >> 2, 0, 0);
                playAnimOnce(holdingProjectile ? 282 : 295);
                setState(6);
            }
            break;
        case 6:
            if (!isAnimPlaying()) {
                // Hp at or below zero here means the hit that caused the knockback was lethal, so
                // the defeat animation replaces getting up.
                if (getHp() <= 0) {
                    setState(8);
                } else {
                    playAnimOnce(holdingProjectile ? 281 : 294);
                    setState(7);
                }
            }
            break;
        case 7:
            if (!isAnimPlaying()) {
                if (isWithinRadius(player, 2621440)) {
                    startCloseAttack(player);
                } else if (holdingProjectile) {
                    startApproach();
                } else {
                    playAnim(298);
                    setState(508);
                }
            }
            break;
        case 8:
            if (!isAnimPlaying()) {
                // State 9 has no case, so after this the attacker no longer acts.
                view.exitSlowMotion();
                view.advanceLevel();
                setState(9);
            }
            break;
        case 500:
            if (!isAnimPlaying()) {
                playAnimOnce(284);
                resetTo(501);
                // Worked example: with the starting modes, attempts 1 and 2 throw in mode 0 and
                // attempt 3 in mode 1. After the half-health change they use mode 2 and mode 3.
                mode = attempts == 3 ? thirdThrowMode : throwMode;
                throwSpeedZ = 0;
                switch (mode) {
                case 0:
                    throwSpeedX = 32768000;
                    break;

                case 1:
                    throwSpeedX = 22937600;
                    // Mode 1 is slower on X and drifts diagonally in depth, to a randomly chosen
                    // side.
                    throwSpeedZ = Sprite.rollChance(50) ? 9830400 : -9830400;
                    break;

                case 2:
                    throwSpeedX = 32768000;
                    // Modes 2 and 3 pick a random swing direction; stepLinkedMotion applies it by
                    // negating swingAngle.
                    flipSwing = Sprite.rollChance(50);
                    break;

                case 3:
                    throwSpeedX = 32768000;
                    flipSwing = Sprite.rollChance(50);
                    break;
                }
                swingAngle = 0;
                swingTime = 0;
                projectile.playAnim(276);
            }
            break;
        case 501:
            if (!isAnimPlaying()) {
                holdingProjectile = false;
                playAnim(286);
                setState(502);
            } else {
                // The launch is retried on every tick of the animation. Once it succeeds the
                // projectile gets flag 2, and only then does stepLinkedMotion move it.
                if (tryLaunch(guide, throwSpeedX, 0, throwSpeedZ, 0, 0)) {
                    guide.clearFlags(2);
                    projectile.addFlags(2);
                    projectile.playAnim(276);
                }
                stepLinkedMotion(player, delta);
            }
            break;
        case 502:
            stepLinkedMotion(player, delta);
            // The return ends once the guide is no longer moving forward relative to facing and is
            // within 0x320000 of the attacker on X.
            if (!isMovingForward(guide.deltaX()) && Math.abs(guide.getPosX() - posX) <= 0x320000) {
                // The third throw is not caught. The guide is dropped and the projectile is
                // launched on its own: from a point ahead of the attacker in mode 1, and from his
                // own position otherwise. The attacker then stays dazed through states 504 and
                // 510.
                if (attempts == 3) {
                    attempts = 0;
                    guide.dismiss();
                    switch (mode) {
                    case 1:
                        projectile.setPosXZ(posX + mirrorX(0x320000), posZ);
                        projectile.launch(mirrorX(9830400), 16384000, this);
                        break;

                    default:
                        projectile.copyPos(this);
                        projectile.setPosZ(posZ);
                        projectile.launch(projectile.mirrorX(9830400), 16384000, this);
                        break;
                    }
                    playAnimOnce(292);
                    setState(504);
                    Sprite spawned = GameView.getInstance().createObject(0, 0, 0, getVariant(), 94, true);
                    spawned.copyPos(projectile);
                    spawned.startAnimWithCode(93, false);
                    // The effect's Z is set one unit past the larger of the attacker's and the
                    // effect's Z values.
                    spawned.setPosZ(Math.max(this.getPosZ(), spawned.getPosZ()) + 1);
                } else {
                    projectile.dismiss();
                    guide.dismiss();
                    playAnimOnce(291);
                    setState(503);
                }
                // Clearing hitsTaken disarms the counter attack and restores the wider canBeHit
                // window for the next cycle.
                hitsTaken = 0;
            }
            break;
        case 503:
            if (!isAnimPlaying()) {
                holdingProjectile = true;
                startApproach();
            }
            break;
        case 504:
            if (!isAnimPlaying()) {
                playAnim(293);
                // Hits during this daze go to state 511, which returns here without resetting the
                // timer.
                timer = 4000;
                setState(510);
            }
            break;
        case 505:
            if (!isAnimPlaying()) {
                playAnimOnce(holdingProjectile ? 289 : 300);
                setState(506);
            }
            break;
        case 506:
            // The strike is tested on every tick of the strike animation; whether it lands more
            // than once depends on the player's canBeHit.
            if (isWithinRadius(player, 0x3c0000) && player.canBeHit(47)) {
                player.takeHit(this, 47);
            }
            if (!isAnimPlaying()) {
                playAnimOnce(holdingProjectile ? 288 : 299);
                setState(507);
            }
            break;
        case 507:
            if (!isAnimPlaying()) {
                if (holdingProjectile) {
                    startApproach();
                } else {
                    playAnim(298);
                    setState(508);
                }
            }
            break;
        case 508:
            faceTarget(projectile);
            if (!tryStepWorld(view, delta, projectile.getPosX(), projectile.getPosZ(), 6553600)) {
                boolean done = false;
                // This change runs once, because it sets throwMode to 2 and the test then fails.
                // It can only trigger when the walk to the dropped projectile ends.
                if (throwMode != 2 && getHpPercent() < 50) {
                    done = true;
                    throwMode = 2;
                    thirdThrowMode = 3;
                    GameView stage = GameView.getInstance();
                    stage.startCutscene(true);
                    stage.getPlayer().pause();
                    stage.setFocus(this, 0xC80000);
                    // The projectile is taken back here instead of through pickUpProjectile, so
                    // cutscene states 520 to 522 replace the pickup animation.
                    holdingProjectile = true;
                    projectile.dismiss();
                    setState(520);
                    faceTarget(stage.getPlayer());
                }
                if (!done) {
                    pickUpProjectile();
                }
            }
            break;
        case 509:
            if (!isAnimPlaying()) {
                startApproach();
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
            // The target lies 7864320 from the player on X, on the attacker's side, at the
            // player's depth. Worked example: a player at 20000000 and an attacker at 0 give
            // 12135680.
            if (!tryStepWorld(view, delta, player.getPosX() + (player.getPosX() >= posX ? -7864320 : 7864320), player.getPosZ(), 6553600)) {
                startThrow();
            }
            break;
        case 516: {
            int dx = Math.abs(player.getPosX() - posX);
            int dy = Math.abs(player.getPosZ() - posZ);
            // The attacker throws once lined up: at least 6553600 apart on X, within 1310720 in
            // depth, and in view. Otherwise it keeps closing on the same offset point as state
            // 515.
            if (dx >= 6553600 && dy <= 1310720 && isInView(view)) {
                startThrow();
            } else {
                tryStepWorld(view, delta, player.getPosX() + (player.getPosX() >= posX ? -7864320 : 7864320), player.getPosZ(), 6553600);
            }
            break;
        }
        case 517:
            // Used only for the third throw after the half-health change: the attacker walks
            // straight at the player and throws from within 6553600.
            if (isWithinRadius(player, 6553600)) {
                startThrow();
            } else {
                faceTarget(player);
                tryStep(delta, player.getPosX(), player.getPosZ(), 6553600);
            }
            break;
        case 518:
            if (timer <= 0) {
                startApproach();
            } else {
                faceTarget(player);
                // The attacker sidesteps toward the offset point until the timer runs out or
                // tryStepAround returns false, then plans again through startApproach.
                if (!tryStepAround(view, delta, player.getPosX() + offsetX, player.getPosZ() + offsetZ, player.getPosX(), player.getPosZ(), 0x3c0000, 6553600)) {
                    startApproach();
                }
            }
            break;
        case 520:
            if (view.isCameraSettled()) {
                playAnimOnce(297);
                setState(521);
            }
            break;
        case 521:
            if (!isAnimPlaying()) {
                view.showPrompt(90);
                // With timer at zero, the decrement on the next tick ends state 522 at once.
                timer = 0;
                setState(522);
            }
            break;
        case 522:
            if (timer <= 0) {
                view.setFocus(null, 0xC80000);
                view.endCutscene();
                player.unlockAndIdle();
                startApproach();
            }
            break;
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        super.paint(graphics, x, y);
    }

    /**
     * Chooses the movement state for the next throw. Worked example: the starting modes give 515
     * for attempts 0 and 1 and 516 for attempts 2. After the change, attempts 0 and 1 give 516 and
     * attempts 2 gives 517.
     */
    private void startApproach() {
        playAnim(holdingProjectile ? 287 : 298);
        if (attempts + 1 < 3) {
            if (throwMode == 0) {
                setState(515);
                return;
            }
        } else if (thirdThrowMode != 1) {
            setState(517);
            return;
        }
        setState(516);
    }

    /**
     * A throw needs a carried projectile; without one the attacker walks to fetch it instead. Both
     * helpers are moved onto the attacker and their previous positions saved, then the windup
     * plays at speed 262144.
     */
    private void startThrow() {
        if (holdingProjectile) {
            attempts++;
            projectile.copyPos(this);
            projectile.savePrev();
            guide.copyPos(this);
            guide.savePrev();
            faceTarget(Sprite.getPlayerUnit());
            playAnimOnce(285);
            setAnimSpeed(262144);
            setState(500);
        } else {
            playAnim(298);
            setState(508);
        }
    }

    private void pickUpProjectile() {
        holdingProjectile = true;
        projectile.dismiss();
        playAnimOnce(297);
        setState(509);
    }

    private void startCloseAttack(BattleUnit player) {
        cooldown = 2000;
        faceTarget(player);
        playAnimOnce(holdingProjectile ? 290 : 301);
        setState(505);
    }

    /**
     * Before the first flinch of a cycle, the attacker can be hit only while moving (515 to 518),
     * walking to the projectile (508) or dazed (510, 511). After a flinch, it can be hit only
     * while dazed.
     */
    public final boolean canBeHit(int command) {
        if (super.canBeHit(command)) {
            int state = getState();
            if (hitsTaken == 0) {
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

    /**
     * There are three outcomes. A true result from takeDamage starts the defeat path through slow
     * motion and knockback. A knockback command launches the attacker without defeat. Any other
     * hit flinches into state 4, or into 511 while dazed, where it does not count toward
     * hitsTaken. The method always returns true.
     */
    public final boolean takeHit(Sprite attacker, int command) {
        super.takeHit(attacker, command);
        if (takeDamage(SpriteFlags.getDamage(command))) {
            GameView.getInstance().enterSlowMotion();
            setFacing(!attacker.isFacingLeft());
            startKnockback();
            GameScreen.addDefeatScore(this);
        } else if (SpriteFlags.isKnockback(command)) {
            if (command == 10) {
                faceTarget(attacker);
            } else {
                setFacing(!attacker.isFacingLeft());
            }
            startKnockback();
            GameScreen.addScore(30);
        } else {
            if (getState() != 510 && getState() != 511) {
                hitsTaken++;
                cooldown = 2000;
                playAnimOnce(holdingProjectile ? 280 : 292);
                setState(4);
            } else {
                playAnimOnce(292);
                setState(511);
            }
            faceTarget(attacker);
            GameScreen.addScore(10);
        }
        return true;
    }

    /**
     * Launches the attacker backward relative to facing and upward; state 5 then applies gravity
     * until landing. Clearing hitsTaken disarms the counter attack.
     */
    private void startKnockback() {
        setVelocityPerSecond(mirrorX(-5242880), 19660800, 0);
        playAnimOnce(holdingProjectile ? 279 : 278);
        resetTo(5);
        hitsTaken = 0;
    }

    public final void onPush(int side) {
        onBlocked(side);
    }

    public final void onSectionEdge(int side) {
        onBlocked(side);
    }

    /**
     * While approaching, a block on side 0 or 1 starts a 1000-tick sidestep. Its target is 3932160
     * past the player on X, away from the attacker, on a random side in depth. A block on side 3
     * throws at once. A block while fetching picks the projectile up where the attacker stands.
     */
    private void onBlocked(int side) {
        int state = getState();
        if (state == 517 || state == 515 || state == 516) {
            if (side == 0 || side == 1) {
                offsetX = Sprite.getPlayerUnit().getPosX() >= getPosX() ? 3932160 : -3932160;
                offsetZ = Sprite.rollChance(50) ? 3932160 : -3932160;
                timer = 1000;
                setState(518);
            } else if (side == 3) {
                startThrow();
            }
        } else if (state == 508) {
            pickUpProjectile();
        }
    }

    /**
     * Does nothing until the launch in state 501 sets flag 2 on the projectile; from then on it
     * also advances the projectile's animation.
     */
    private void stepLinkedMotion(BattleUnit player, int delta) {
        if (projectile.hasFlag(2)) {
            projectile.getAnim().advance(delta);
            swingTime += delta << 6;
            switch (mode) {
            default:
                break;
            case 0:
            case 1:
                projectile.copyPos(guide);
                break;

            case 2: {
                // Mode 2: the projectile follows the guide and sways in depth by sin(swingAngle)
                // times 1966080.
                swingAngle = FixedMath.mul(swingTime, 655360);
                if (flipSwing) {
                    swingAngle = -swingAngle;
                }
                int swingZ = FixedMath.mul(FixedMath.sin(swingAngle), 1966080);
                projectile.copyPos(guide);
                projectile.setPosZ(projectile.getPosZ() + swingZ);
                break;
            }

            case 3:
                swingAngle = FixedMath.mul(swingTime, SWING_RATE);
                if (flipSwing) {
                    swingAngle = -swingAngle;
                }
                // Mode 3: the projectile circles the attacker at a radius equal to the guide's X
                // distance, and facing left adds a fixed angle offset.
                if (isFacingLeft()) {
                    swingAngle += 205887;
                }
                int dx = Math.abs(guide.getPosX() - posX);
                int sx = FixedMath.mul(FixedMath.cos(swingAngle), dx);
                int sy = FixedMath.mul(FixedMath.sin(swingAngle), dx);
                projectile.setPos(posX + sx, guide.getPosY(), posZ + sy);
                break;
            }
            // Contact uses hit command 48, apart from the close strike's 47. The effect is placed
            // at the midpoint on X because the shift binds after the addition: X values 100 and
            // 300 give 200.
            if (player.canBeHit(48)) {
                projectile.getBounds(Sprite.scratchA);
                player.getBounds(Sprite.scratchB);
                if (SlotGrid.intersects(Sprite.scratchA, Sprite.scratchB)) {
                    player.takeHit(projectile, 48);
                    Sprite spawned = GameView.getInstance().createObject(0, 0, 0, getVariant(), 94, true);
                    int maxDepth = Math.max(projectile.getPosZ(), player.getPosZ()) + 1;
                    spawned.setPos(projectile.getPosX() + player.getPosX() >> 1, projectile.getPosY(), maxDepth);
                    spawned.startAnimWithCode(93, false);
                }
            }
        }
    }

}
