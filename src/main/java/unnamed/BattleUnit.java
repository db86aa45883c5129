/*
 * Runs a key-driven fighter as a per-frame state machine. setInputKeys packs key bits into
 * inputFlags: direction bits in the low byte and bit 0x400 for the attack keys. updateState reads
 * those flags every frame to walk, attack, charge, grab and throw, carry items, fly, or follow
 * scripted walks. Entry points such as takeHit, startGrab, grabItem, mount, startRespawn and
 * startExitWalk set a state and start an animation, and updateState moves on when that animation
 * ends. The shared fields heldItem, grabbed, mountTarget, currentAction and cooldown decide which
 * animation enterIdle and enterMoving pick and how paint merges sprites. inputLocked and
 * inputCancelled let scripted sequences take control away.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends  MovingSprite {

    /**
     * Two parallel combo routines. The sequence array holds the animation for each hit, and the
     * actions array holds the action id passed to hitTargets for that same hit. chooseRoutine
     * swaps in one pair and routineIndex indexes both, so each pair must keep the same length.
     */
    private static final int[] sequenceA = {127, 128, 129};
    private static final int[] actionsA = {0, 1, 2};
    private static final int[] sequenceB = {130, 131, 132};
    private static final int[] actionsB = {3, 4, 5};
    /**
     * Radius used when the respawn drop in state 122 lands and damages nearby objects. Read as
     * 16.16 fixed point like the other distances here, 5242880 / 65536 = 80 units.
     */
    private static int collideRange = 5242880;

    //  当前动作 (-1 = 无)
    private int currentAction;
    //  状态 118 的计时器
    private int holdTimer;
    //  冷却计时器 (>0 = 冷却中)
    private int cooldown;
    //  空闲动画切换计时
    private int idleAnimTimer;
    //  无敌计时器
    private int invulnerableTimer;
    //  无敌标志
    private boolean invulnerable;
    //  招式序列重置计时
    private int comboTimer;
    /**
     * Becomes true once moveTowardOffset in state 116 returns false while closing the Z gap to the
     * type-110 sprite. After that the walk moves forward on X, with detourZ as the only Z push.
     */
    private boolean rowReached;
    private boolean detourXSet;
    private boolean detourZSet;
    /**
     * Detour offsets set by onContactWith while walking in state 116. The paired *Set flag
     * protects the value for one update, then gets cleared. A detour therefore lasts through the
     * frame after the last contact and drops to zero on the frame after that.
     */
    private int detourX;
    private int detourZ;
    //  输入方向 Flag
    private int inputFlags;
    //  当前招式索引
    private int routineIndex;
    //  招式动画表
    private int[] attackAnims;
    //  招式ID表
    private int[] actionSequence;
    //  对话目标
    private MovingSprite grabbed;
    //  对话结束后的冷却
    private int grabCooldown;
    /**
     * Makes sure each strike in state 113 hits the grabbed sprite and spawns its effect only once,
     * even though the check runs every frame.
     */
    private boolean strikeLanded;
    /**
     * Limits the screen shake and onThrowImpact to one per throw in state 114; advanceGrab clears
     * it when a throw starts.
     */
    private boolean throwImpactDone;
    /**
     * Edge detector for state 112: the attack bit must be seen released before another press calls
     * advanceGrab, so holding the key advances only one step.
     */
    private boolean fireReleased;
    //  坐骑
    private Enemy2 mountTarget;
    //  飞行计时器
    private int flightTimer;
    /**
     * Action id passed to hitTargets on every frame of flight state 110; startDazed sets it to 7.
     */
    private int flightHitType;
    //  方向向量 X
    private int velX;
    //  方向向量 Y
    private int velZ;
    //  移动速度
    private int flightSpeed;
    /**
     * Overlay animations drawn by paint over the body while an item is held. itemIdleAnim is used
     * in state 0, itemSwingAnim in state 3, and itemAnim in all other states. grabItem fills them
     * in per item type.
     */
    private int itemSwingAnim;
    private int itemAnim;
    private int itemIdleAnim;
    private boolean heldItemSwitched;
    //  手持物品
    private Combatant heldItem;
    /**
     * Category and collide mask handed to tryLaunch or tryLobProjectileForward when state 10
     * releases the item. grabItem sets them from the item's kind, and a type-48 item can later
     * switch them to 553.
     */
    private int itemCategory;
    private int itemCollideMask;
    /**
     * After an item attack, charging is true and chargeTimer starts at 1000 ms. While in states
     * 0/1 the timer counts down, and if charging is still true when it reaches zero, the item is
     * thrown away. setInputKeys clears charging whenever the attack keys are up.
     */
    private boolean charging;
    private int chargeTimer;
    /**
     * Vertical acceleration applied in state 5 while airborne; startHitReaction sets it before
     * each launch.
     */
    private int gravity;
    /**
     * inputLocked makes takeHit refuse all hits and sends contacts, pushes and edge events to the
     * waiting state 131. inputCancelled makes updateState return at once.
     */
    private boolean inputLocked;
    private boolean inputCancelled;
    //  移动目标
    private int walkTargetX;
    /**
     * Destination of the scripted walk in state 130, set by startWalkTo.
     */
    private int walkTargetZ;

    /**
     * Matches the 200 HP that reset and startRespawn restore.
     */
    public final int getMaxHp() { return 200; }

    /**
     * Starts on routine A so attackAnims and actionSequence are non-null before the first
     * chooseRoutine call. reset then sets the collision, HP and idle state.
     */
    public BattleUnit(int x, int y) {
        super(0, -1);
        currentAction = -1;
        invulnerable = false;
        attackAnims = sequenceA;
        actionSequence = actionsA;
        loadBox(154);
        reset();
    }

    /**
     * Restores collision 2/816, 200 HP, idle, facing right and a zeroed cooldown, and drops the
     * held item, mount and grab partner. Other timers and flags keep their values.
     */
    public final void reset() {
        setCollision(2, 816);
        setBlockMask(3104);
        setHp(200);
        enterIdle();
        cooldown = 0;
        invulnerableTimer = 0;
        heldItem = null;
        currentAction = -1;
        setFacing(false);  // 朝右
        addFlags(870);
        initShadow(getType());
        mountTarget = null;
        grabbed = null;
    }

    //  0x400 键按下时攻击; 持有物品且充电中时不攻击
    private boolean shouldAttack(int input) {
        // While an item is held, an attack press during the post-attack charge window is ignored,
        // so only one item attack starts per charge.
        if (heldItem != null) {
            if (!charging && (input & 0x400) != 0) return true;
        } else {
            if ((input & 0x400) != 0) return true;
        }
        return false;
    }

    /**
     * Each frame: call the base update, tick the invulnerability, charge and combo timers, run the
     * case for the current state, and finally count down cooldown and grabCooldown, never letting
     * them go below zero. The input used is whatever setInputKeys last stored.
     */
    public final void updateState(GameView view, int dt) {
        // While cancelled, even the base update and every timer below are skipped, so the unit is
        // frozen until unlockInput or unlockAndIdle.
        if (inputCancelled) return;

        super.updateState(view, dt);

        // Sampled once after the base update. Cases that call isAnimPlaying() directly read a
        // fresh value instead.
        boolean animPlaying = isAnimPlaying();
        int input = inputFlags;
        //  方向位
        int directions = input & 0xFF;
        //  当前状态
        int state = getState();

        // The timer keeps running below zero; invulnerability ends on the first frame it is at or
        // below zero. startRespawn sets it to Integer.MAX_VALUE, so that invulnerability lasts
        // until state 124 replaces it with 1000.
        invulnerableTimer -= dt;
        if (invulnerableTimer <= 0) invulnerable = false;

        if (heldItem != null) {
            //  对 TypeId=48 物品特殊响应
            if (heldItem.getType() == 48 && !heldItemSwitched) {
                if (heldItem.getState() == 408) {
                    itemCategory = 553;
                    itemCollideMask = 553;
                    heldItemSwitched = true;
                }
            }
            //  物品持握计时
            if (getState() == 0 || getState() == 1) {
                chargeTimer -= dt;
                if (charging && chargeTimer <= 0) {
                    throwHeldItem();
                    charging = false;
                    GameScreen.getInstance().clearKeyFlags(4128);
                }
            }
        } else {
            // With no item, once 1000 ms pass after the last combo hit, chooseRoutine runs, and it
            // keeps running every frame while the timer stays at or below zero. That pins
            // routineIndex to 0 and clears flag 16384, which startAttack reads to continue a
            // combo. Grab states 112/113 are excluded because routineIndex counts grab strikes
            // there.
            comboTimer -= dt;
            if (comboTimer <= 0 && getState() != 112 && getState() != 113) {
                chooseRoutine();
            }
        }

        switch (state) {

            // Idle. Attack takes priority over movement, and movement over idle animation variety.
            case 0:
                if (shouldAttack(input)) {
                    startAttack(view, false);
                } else if (directions != 0) {
                    //  有方向输入 → 状态 1
                    enterMoving();
                    // 6553600 is 100.0 in 16.16 fixed point, the walking speed used throughout
                    // this class.
                    moveDirectional(view, dt, directions, 6553600);
                } else {
                    //  空闲动画切换
                    GameScreen app = GameScreen.getInstance();
                    //  每 5000ms 随机切换空闲帧
                    idleAnimTimer -= dt;
                    // Idle variety only plays when nothing is held or ridden and the cooldown is
                    // over. Sequence 16535 is 151 | 0x4000, the bit paint uses as its mirror flag.
                    // After an attack pose (151), or once the animation stops, the loop switches
                    // back to 154.
                    if (heldItem == null && mountTarget == null && cooldown <= 0) {
                        if (getAnimSequence() == 151 || getAnimSequence() == 16535 || !isAnimPlaying()) {
                            playAnim(154);
                            idleAnimTimer = 5000;
                        } else if (idleAnimTimer < 0) {
                            // The bounds are 154 << 16 and (158 << 16) - 1, so shifting right by
                            // 16 gives a one-shot animation from 154 to 157 every 5000 ms.
                            playAnimOnce(app.randomInt(10092544, 10354687) >> 16);
                            idleAnimTimer = 5000;
                        }
                    }
                }
                break;

            // Moving. The state is re-entered every frame with input, so the animation follows any
            // change in mount, item or cooldown.
            case 1:
                if (shouldAttack(input)) {
                    startAttack(view, false);
                } else if (directions == 0) {
                    //  零输入 → 状态 0
                    enterIdle();
                } else {
                    //  有输入 → 状态 1 移动
                    enterMoving();
                    moveDirectional(view, dt, directions, 6553600);
                    //  跟随坐骑
                    if (mountTarget != null) {
                        // The mount's position is updated after each step so it follows the body.
                        updateMount();
                    }
                }
                break;

            // Melee swing from startAttack, or an item swing of types 51/32.
            case 3:
                continueAttack(view, animPlaying);
                break;

            // Light-hit stagger from takeHit; it returns to idle when the animation ends.
            case 4:
                if (!animPlaying) {
                    enterIdle();
                }
                break;

            // Knockback. An airborne unit integrates with gravity and starts recovering from the
            // air once Y drops below zero. A ground hit (damage type 26, which does not lift Y)
            // waits for its animation instead.
            case 5:
                //  受击后退, 落地后恢复
                if (getPosY() > 0) {
                    integrateVelocity(view, 0, gravity, 0);
                    if (getPosY() < 0) startRecover(true);
                } else {
                    if (!isAnimPlaying()) {
                        startRecover(false);
                    }
                }
                break;

            // Getting up. At zero HP it dies. Otherwise it stays in this state until its bounds
            // overlap nothing with mask 2048, then enters state 7 with a 5000 ms cooldown.
            case 6:
                if (isAnimPlaying()) {
                    integrateVelocity(view, 0, 0, 0);
                } else {
                    if (getHp() <= 0) {
                        startDying(view);
                    } else {
                        // scratchA is a shared static buffer; getBounds fills it just before
                        // collectTargets reads it.
                        int[] buf = Sprite.scratchA;
                        getBounds(buf);
                        GameView vw = GameView.getInstance();
                        int overlapCount = vw.collectTargets(buf, 2048, false, true);
                        if (overlapCount == 0) {
                            cooldown = 5000;
                            playAnimOnce(143);
                            setState(7);
                        }
                    }
                }
                break;

            case 7:
                if (!animPlaying) enterIdle();
                break;

            // After the death animation ends and any blinking set by startDying stops, a life is
            // lost. The last-life path in startDying goes to state 9 instead, which has no case
            // here.
            case 8:
                if (!animPlaying && !isBlinking()) view.loseLife();
                break;

            //  物品攻击状态
            case 10:
                // Item release. The launch is retried each frame while the animation plays, until
                // it succeeds. Solid items are launched with an upward component of 3276800. A
                // type-50 item is lobbed at an overlapping type-90 sprite, and every other item is
                // launched straight.
                if (!isAnimPlaying()) {
                    //  完成 → 清理并入 idle
                    clearFlags(0x200);
                    heldItem = null;
                    currentAction = -1;
                    enterIdle();
                } else if (heldItem != null) {
                    if (SpriteFlags.isSolid(currentAction)) {
                        if (tryLaunch(heldItem, 16384000, 3276800, 0, itemCategory, itemCollideMask)) {
                            heldItem = null;
                            currentAction = -1;
                            clearFlags(0x200);
                        }
                    } else if (heldItem.getType() == 50) {
                        Sprite target = view.findByType(90);
                        if (target != null && overlapsBox(target)) {
                            // Multiplying by 0 makes tx the target's own X and ty its own Z.
                            int tx = target.getPosX() + FixedMath.mul(0, target.getBoxW());
                            int ty = target.getPosZ() + FixedMath.mul(0, target.getBoxH());
                            if (tryLobProjectileForward(heldItem, tx, ty, 32768, -65536000, itemCategory, itemCollideMask)) {
                                heldItem = null;
                                currentAction = -1;
                            }
                        } else {
                            if (tryLaunch(heldItem, 19660800, 0, 0, itemCategory, itemCollideMask)) {
                                heldItem = null;
                                currentAction = -1;
                            }
                        }
                    } else {
                        if (tryLaunch(heldItem, 19660800, 0, 0, itemCategory, itemCollideMask)) {
                            heldItem = null;
                            currentAction = -1;
                        }
                    }
                } else {
                    // With no item left and the animation still playing, the case ends early so
                    // idle waits for the animation.
                    break;
                }
                if (!animPlaying) enterIdle();
                break;

            case 104:
                if (!animPlaying) enterIdle();
                break;

            // Pickup from grabItem. Solid items go through an extra animation (159, state 106)
            // before idle; others go straight to idle.
            case 105:
                //  拾取动画结束后
                if (!animPlaying) {
                    heldItem.dismiss();
                    if (SpriteFlags.isSolid(currentAction)) {
                        playAnimOnce(159);
                        setState(106);
                    } else {
                        enterIdle();
                    }
                }
                break;

            case 106:
                if (!animPlaying) enterIdle();
                break;

            // Flight or knockback, entered through startKnockback or resumed from state 121. When
            // flightTimer runs out, the unit returns to idle with a 5000 ms cooldown.
            case 110:
                //  飞行状态
                flightTimer -= dt;
                if (flightTimer <= 0) {
                    cooldown = 5000;
                    enterIdle();
                } else {
                    // 加速
                    flightSpeed += FixedMath.mul(65536000, dt);
                    // The speed gains 1000 raw units per ms whatever dt is, capped at 150.0.
                    // Starting from 60.0, reaching the cap takes (9830400 - 3932160) / 1000 ≈ 5898
                    // ms.
                    if (flightSpeed > 9830400) flightSpeed = 9830400;

                    // Any direction input holds the speed at 60.0, so steering is slow and only
                    // coasting speeds up.
                    if ((directions & 0xFF) != 0) flightSpeed = 3932160;

                    //  输入方向 → velX/velZ
                    if ((directions & 1) != 0) {
                        // The first set bit wins. Bits 1/2 are left/right, 4/8 are Z -/+, and
                        // 0x10–0x80 are the four diagonals. With no input the previous vector is
                        // kept.
                        setFacing(true);
                        velX = -65536;
                        velZ = 0;
                    } else if ((directions & 2) != 0) {
                        setFacing(false);
                        velX = 65536;
                        velZ = 0;
                    } else if ((directions & 4) != 0) {
                        velX = 0;
                        velZ = -65536;
                    } else if ((directions & 8) != 0) {
                        velX = 0;
                        velZ = 65536;
                    } else if ((directions & 0x10) != 0) {
                        setFacing(true);
                        velX = -65536;
                        velZ = 65536;
                    } else if ((directions & 0x20) != 0) {
                        setFacing(false);
                        velX = 65536;
                        velZ = 65536;
                    } else if ((directions & 0x40) != 0) {
                        setFacing(true);
                        velX = -65536;
                        velZ = -65536;
                    } else if ((directions & 0x80) != 0) {
                        setFacing(false);
                        velX = 65536;
                        velZ = -65536;
                    }

                    //  动画速度匹配
                    int animSpeed = FixedMath.lerpLinear(65536, 131072, FixedMath.div(flightSpeed, 9830400));
                    getAnim().setSpeed(animSpeed);

                    // Cleared on every flight frame, as startAttack and advanceGrab do before a
                    // new swing.
                    lastHitFrame = -1;
                    hitTargets(view, flightHitType, -1, 104);

                    //  移动应用
                    moveWithCollision(view, dt, FixedMath.mul(velX, flightSpeed), FixedMath.mul(velZ, flightSpeed));
                }
                break;

            case 112: {
                //  对话状态
                int grabbedState = grabbed.getState();
                // Grab hold. If the partner has entered its state 4 or 5, the grab ends. Otherwise
                // a fresh attack press strikes, and pushing away from the facing direction (right
                // while facing left, left while facing right) with attack released sets
                // routineIndex to 3, so advanceGrab makes it 4 and throws at once.
                if (grabbedState == 4 || grabbedState == 5) {
                    endGrab();
                } else {
                    boolean gate = false;
                    if ((input & 0x400) != 0) {
                        if (fireReleased) {
                            advanceGrab();
                            fireReleased = false;
                        }
                    } else {
                        fireReleased = true;
                        if (isFacingLeft()) {
                            if ((input & 2) != 0) gate = true;
                        } else {
                            if ((input & 1) != 0) gate = true;
                        }
                        if (gate) {
                            routineIndex = 3;
                            advanceGrab();
                        }
                    }
                }
                break;
            }

            // Grab strike. On the frame whose byte is 1, the partner takes hit type 8 and an
            // effect spawns 22.0 forward and 36.0 up, one Z above the nearer of the two. When the
            // animation ends, a dead partner ends the grab; otherwise the unit returns to the hold
            // pose in state 112.
            case 113:
                if (!animPlaying) {
                    if (grabbed.getHp() <= 0) {
                        endGrab();
                    } else {
                        grabbed.onStrikeEnd();
                        playAnimOnce(144);
                        setState(112);
                    }
                } else if (!strikeLanded && getAnimFrameByte() == 1) {
                    grabbed.takeHit(this, 8);
                    int ox = isFacingLeft() ? -0x160000 : 0x160000;
                    int oy = 0x240000;
                    int depth = Math.max(posZ, grabbed.getPosZ());
                    Sprite obj = view.createObject(posX + ox, posY + oy, depth + 1,
                            view.getCurrentLevel(), 94, false);
                    obj.startAnimWithCode(93, false);
                    strikeLanded = true;
                }
                break;

            case 114:
                if (!animPlaying) {
                    endGrab();
                } else {
                    if (grabbed == null) {
                        hitTargets(view, 16, -1, 40);
                    } else if (grabbed.isHeldInThrow()) {
                        int savedCategory = grabbed.getCategory();
                        int savedMask = grabbed.getCollideMask();

                        setFacingLocal(!isFacingLeft());
                        grabbed.setCollision(0, 0);

                        hitTargets(view, 16, 327, 40);

                        grabbed.setCollision(savedCategory, savedMask);
                        setFacingLocal(!isFacingLeft());

                        // The first frame with animation point 1 triggers one 500 ms shake and
                        // tells the partner it hit the ground.
                        if (!throwImpactDone && getAnimPoint(Sprite.scratchA, 1)) {
                            throwImpactDone = true;
                            view.startShake(500);
                            grabbed.onThrowImpact();
                        }
                    }
                }
                continueAttack(view, animPlaying);
                break;

            // Exit sequence from startExitWalk: 115 plays 134 again and goes to 125, which clears
            // flags 864 and starts walking in 116.
            case 115:
                if (!animPlaying) {
                    playAnimOnce(134);
                    setState(125);
                }
                break;

            // Scripted exit walk. With a type-110 sprite present, the unit first closes the Z gap,
            // capped at ±100.0 per call (a gap of -30.0 is used as is, -250.0 becomes -100.0),
            // with detourX as the X offset. After that it walks forward with detourZ. With no such
            // sprite it steps straight right.
            case 116: {
                Sprite target = view.findByType(110);
                if (target != null) {
                    if (rowReached) {
                        moveTowardOffset(view, dt, 6553600, detourZ, 6553600);
                        if (!detourZSet) detourZ = 0;
                        detourZSet = false;
                    } else {
                        int diff = target.getPosZ() - posZ;
                        int far;
                        if (diff < 0) far = -6553600;
                        else far = 6553600;
                        if (!moveTowardOffset(view, dt, detourX, Math.abs(diff) < 6553600 ? diff : far, 6553600)) {
                            rowReached = true;
                        }
                        if (!detourXSet) detourX = 0;
                        detourXSet = false;
                    }
                } else {
                    tryStepRaw(dt, 6553600, 0, 6553600);
                }
                //  越过右边界时结束关卡
                int playerRight = getPosX() + (boxW << 1);
                if (playerRight > view.getSectionRight()) {
                    addFlags(864);
                    view.finishStage();
                }
                break;
            }

            // Water-type hit from takeHit. At zero HP it dies; otherwise it gets up with 1000 ms
            // of invulnerability.
            case 117:
                if (!animPlaying) {
                    if (getHp() <= 0) {
                        startDying(view);
                    } else {
                        invulnerableTimer = 1000;
                        invulnerable = true;
                        playAnimOnce(143);
                        setState(7);
                    }
                }
                break;

            // Charging a dash. Entered from enterIdle while attack is held with nothing carried or
            // ridden. After 600 ms it becomes state 119 (charged); releasing earlier drops back to
            // idle.
            case 118:
                holdTimer -= dt;
                if (holdTimer <= 0) {
                    setState(119);
                    playAnim(126);
                }
                if ((input & 0x400) != 0) {
                    if (directions != 0) {
                        enterMoving();
                        moveDirectional(view, dt, directions, 6553600);
                    }
                } else {
                    //  松开 → 进入 idle
                    enterIdle();
                }
                break;

            // Charged. Releasing attack starts the charged dash through startAttack(view, true).
            case 119:
                if ((input & 0x400) != 0) {
                    if (directions != 0) {
                        enterMoving();
                        moveDirectional(view, dt, directions, 6553600);
                    }
                } else {
                    //  松开 → 转入攻击
                    startAttack(view, true);
                }
                break;

            // Dash. Each frame velocity is scaled by 56360 / 65536 ≈ 0.86 and targets are hit with
            // action 6. At the end, holdTimer is reset to 600 after enterIdle, which may itself
            // have entered state 118.
            case 120:
                if (!isAnimPlaying()) {
                    enterIdle();
                    holdTimer = 600;
                } else {
                    integrateVelocity(view, 0, 0, 0);
                    scaleVelocity(56360, 0, 0);
                    hitTargets(view, 6, -1, 104);
                }
                break;

            // Interaction pause from startInteraction. When it ends, other objects are unfrozen
            // and saved flight state 110 resumes; any other saved state goes to idle.
            case 121:
                if (!isAnimPlaying()) {
                    view.unfreezeOthers(this);
                    int pendingState = getSavedState();
                    if (pendingState == 110) {
                        playAnim(161);
                        setState(110);
                    } else {
                        enterIdle();
                    }
                }
                break;

            // Respawn drop at -1000.0 gravity. On landing, every object within collideRange that
            // accepts hit type 10 takes it, then the landing animation plays in state 124.
            case 122:
                //  登场下落
                integrateVelocity(view, 0, -65536000, 0);
                if (getPosY() <= 0) {
                    //  通知范围内的对象
                    int count = view.getObjectCount();
                    Sprite[] objs = view.getObjects();
                    for (int i = 0; i < count; i++) {
                        Sprite obj = objs[i];
                        if (isWithinRadius(obj, collideRange) && obj.canBeHit(10)) {
                            obj.takeHit(this, 10);
                        }
                    }
                    setPosY(0);
                    playAnimOnce(163);
                    setState(124);
                }
                break;

            case 124:
                if (!isAnimPlaying()) {
                    //  登场完成 → 进入 idle
                    setCollision(2, 816);
                    setFlashTimer(1000);
                    enterIdle();
                    //  无敌 1 秒
                    invulnerableTimer = 1000;
                }
                break;

            case 125:
                if (!animPlaying) {
                    clearFlags(864);
                    enterMoving();
                    setState(116);
                }
                break;

            // Scripted walk from startWalkTo. When tryStepWorld returns false, the unit idles and
            // waits in state 131.
            case 130:
                //  到达目标
                if (!tryStepWorld(view, dt, walkTargetX, walkTargetZ, 6553600)) {
                    enterIdle();
                    setState(131);
                }
                break;

            // Scripted pose from setPose or unlockInput; waits in 131 once it ends.
            case 132:
                if (!isAnimPlaying()) setState(131);
                break;

            default:
                break;
        }

        //  冷却定时
        cooldown -= dt;
        // cooldown selects the attack-ready animations (151/169 instead of 154/172) and blocks
        // idle variety until it reaches 0.
        if (cooldown < 0) cooldown = 0;

        grabCooldown -= dt;
        if (grabCooldown < 0) grabCooldown = 0;
    }

    //  攻击动作的后续处理: 结束时回到 idle, 播放中继续出招
    private void continueAttack(GameView view, boolean animPlaying) {
        // Runs while a swing plays and once when it ends. On the end, an item swing with flag
        // 16384 set uses up one use of the item, throwing it when none are left. During the swing,
        // items hit with their action id (23 is sent as 24) and the item swing animation; bare
        // hands use the current routine's action, and an index past the table hits nothing.
        if (!animPlaying) {
            enterIdle();
            if (heldItem != null && hasFlag(16384)) {
                heldItem.consumeUse();
                if (heldItem.isUsedUp()) {
                    throwHeldItem();
                }
            }
        } else {
            if (heldItem != null) {
                int actionId = currentAction;
                if (actionId == 23) actionId = 24;
                hitTargets(view, actionId, itemSwingAnim, 104);
            } else if (routineIndex < actionSequence.length) {
                hitTargets(view, actionSequence[routineIndex], -1, 104);
            }
        }
    }

    /**
     * Ends the slow motion that takeHit starts on the last life. On the last life a life is lost
     * immediately in state 9; otherwise state 8 flashes for 1000 ms and loses the life when the
     * animation and blinking end.
     */
    private void startDying(GameView view) {
        view.exitSlowMotion();
        if (view.getLives() == 1) {
            playAnimOnce(135);
            setState(9);
            view.loseLife();
        } else {
            playAnimOnce(135);
            setState(8);
            setFlashTimer(1000);
        }
    }

    //  是否处于状态 0/1
    private boolean isIdleOrMoving() {
        // Facing changes from setInputKeys apply only in these two states, so attacks and
        // reactions keep their direction.
        switch (getState()) { case 0: case 1: return true; }
        return false;
    }

    /**
     * Draws the body merged with one overlay: the grab partner, the mount, or the held item,
     * checked in that order.
     */
    public final void paint(Graphics g, int sx, int sy) {
        if (grabbed != null) {
            //  对话状态: 双方合并绘制
            if (grabbed.isDrawnByGrabber()) {
                SequencePlayer mine = getAnim();
                int mySeq = mine.getSequence();
                int myFrame = mine.getFrame();
                SequencePlayer yours = grabbed.getAnim();
                int yourSeq = yours.getSequence();
                //  镜像 Flag
                if (isFacingLeft()) yourSeq |= 0x4000;
                grabbed.beginDraw();
                Renderer.drawSprite(g, mySeq, myFrame, yourSeq, myFrame, sx, sy, true);
                grabbed.endDraw();
            } else {
                super.paint(g, sx, sy);
            }
        } else if (mountTarget != null) {
            //  自身 + 坐骑合并绘制
            int mySeq = getAnim().getSequence();
            int myFrame = getAnim().getFrame();
            int yourSeq = mountTarget.getAnim().getSequence();
            int yourFrame = mountTarget.getAnim().getFrame();
            // The mount's mirror bit is cleared before merging.
            int mergeSeq = yourSeq & ~0x4000;
            Renderer.drawSprite(g, mySeq, myFrame, mergeSeq, yourFrame, sx, sy, true);
        } else if (heldItem != null) {
            // Action 23 is drawn without an overlay.
            if (currentAction == 23) {
                super.paint(g, sx, sy);
                return;
            }

            int mySeq = getAnim().getSequence();
            int myFrame = getAnim().getFrame();
            int yourSeq;
            switch (getState()) {
                case 0: yourSeq = itemIdleAnim; break;
                case 3: yourSeq = itemSwingAnim; break;
                default: yourSeq = itemAnim; break;
            }
            // The overlay frame follows the body but is clamped to the overlay's last frame. For
            // example, body frame 7 on a 5-frame overlay draws frame 4.
            int yourFrame = Math.min(myFrame, Renderer.getSequenceLength(yourSeq) - 1);
            // Action 62 instead alternates frames 0 and 1 every 100 ticks since the animation
            // started.
            if (currentAction == 62) {
                yourFrame = (getAnim().getTicksSinceStart() / 100) % 2;
            }
            Renderer.drawSprite(g, mySeq, myFrame, yourSeq, yourFrame, sx, sy, true);
        } else {
            super.paint(g, sx, sy);
        }
    }

    //  按键 → 输入方向 Flag
    public final void setInputKeys(int keys) {
        // Bits above the low byte are kept, so only the direction bits and 0x400 are rebuilt.
        // Attack keys 0x1020 take priority: while any of them is down, no direction bits are set
        // that frame.
        int flags = inputFlags & ~0xFF;

        if ((keys & 0x1020) != 0) {
            //  阻塞键按下: 设阻塞 Flag
            if (mountTarget != null) {
                GameScreen.getInstance().clearKeyFlags(4128);
            }
            flags = flags | 0x400;
        } else {
            // 清除阻塞 Flag
            flags = flags & ~0x400;

            // Any frame without attack keys cancels the item charge, so the timed throw in
            // updateState only happens if the key is held for the whole 1000 ms.
            if (heldItem != null) {
                charging = false;
            }

            // A single diagonal key maps straight to bits 0x10–0x80. Otherwise the vertical and
            // horizontal groups are checked separately and may combine. For example, keys 0x14
            // produce flags 0x04 | 0x01, up plus left.
            if ((keys & 0x80) != 0) {
                flags = flags | 0x10;
                if (isIdleOrMoving()) setFacing(true);
            } else if ((keys & 0x200) != 0) {
                flags = flags | 0x20;
                if (isIdleOrMoving()) setFacing(false);
            } else if ((keys & 0x02) != 0) {
                flags = flags | 0x40;
                if (isIdleOrMoving()) setFacing(true);
            } else if ((keys & 0x08) != 0) {
                flags = flags | 0x80;
                if (isIdleOrMoving()) setFacing(false);
            } else {
                if ((keys & 0x200E) != 0) {
                    flags = flags | 0x04;
                } else if ((keys & 0x4380) != 0) {
                    flags = flags | 0x08;
                }

                if ((keys & 0x8092) != 0) {
                    flags = flags | 0x01;
                    if (isIdleOrMoving()) setFacing(true);
                } else if ((keys & 0x10248) != 0) {
                    flags = flags | 0x02;
                    if (isIdleOrMoving()) setFacing(false);
                }
            }
        }

        inputFlags = flags;
    }

    //  切换到 idle 状态
    public final void enterIdle() {
        // Y is forced to ground, and the idle animation comes from mount, then item, then
        // cooldown. With attack held and nothing carried or ridden, the unit goes to state 118 and
        // returns before setting state 0 or resetting idleAnimTimer.
        setPosY(0);
        if (mountTarget != null) {
            playAnim(140);
        }
        else if (heldItem != null) {
            if (currentAction == 23) {
                playAnim(148);
            } else if (SpriteFlags.isSolid(currentAction)) {
                playAnim(152);
            } else if (SpriteFlags.isCarryable(currentAction)) {
                playAnim(158);
            } else {
                playAnim(153);
            }
        }
        else {
            if ((inputFlags & 0x400) != 0) {
                //  阻塞键按住: 进入 118
                playAnim(151);
                setState(118);
                holdTimer = 600;
                return;
            }
            if (cooldown > 0) {
                playAnim(151);
            } else {
                playAnim(154);
            }
        }
        idleAnimTimer = 5000;
        setState(0);
    }

    /**
     * The current state is saved so case 121 can resume flight afterwards.
     */
    public final void startInteraction() {
        saveState();
        playAnimOnce(125);
        setState(121);
    }

    /**
     * Always sets a 5000 ms cooldown and clears flag 16384 after reading it. A mounted unit stops
     * there. Bare-handed, it does a charged dash, the next combo step, or a new routine. With an
     * item, the animation and state depend on the item type, and the charge window starts.
     */
    private void startAttack(GameView view, boolean charged) {
        boolean isAttacking = hasFlag(16384);
        cooldown = 5000;
        lastHitFrame = -1;
        clearFlags(16384);

        if (mountTarget != null) {
            return;
        }

        if (heldItem == null) {
            if (charged) {
                chooseRoutine();
                playAnimOnce(164);
                setState(120);
                // 24903680 is 380.0 per second in the facing direction.
                setVelocityPerSecond(!isFacingLeft() ? 24903680 : -24903680, 0, 0);
                currentAction = 6;

                // The dash effect spawns at the unit's position with a layer mask of 1 shifted by
                // the current level, and copies the unit's facing.
                Sprite effect = view.createObject(posX, posY, posZ, 1 << view.getCurrentLevel(), 94, true);
                effect.playAnimOnce(90);
                effect.setFacing(isFacingLeft());
                return;
            } else if (isAttacking) {
                //  连击: 下一招
                routineIndex++;

                //  到达招式末尾 → 重选
                if (routineIndex == attackAnims.length) {
                    // Wraps the combo. From index 2 the increment gives 3, which equals the
                    // length, so a new routine restarts at 0.
                    chooseRoutine();
                }
                playAnimOnce(attackAnims[routineIndex]);
            } else {
                //  首次攻击
                chooseRoutine();
                playAnimOnce(attackAnims[routineIndex]);
            }
            setState(3);
            currentAction = actionSequence[routineIndex];
            comboTimer = 1000;
        } else {
            // Types 48 and 30 release the item in state 10 with animation 168, and the other
            // state-10 types use 167. Types 51/32 swing in state 3. Type 48 becomes 50 here, so
            // case 10 lobs it. Unlisted types keep the current state, but the charge still starts.
            switch (heldItem.getType()) {
                case 47:
                case 40:
                case 41:
                case 29:
                case 31:
                case 36:
                    playAnimOnce(167);
                    setState(10);
                    break;
                case 30:
                    playAnimOnce(168);
                    setState(10);
                    break;
                case 51:
                    playAnimOnce(166);
                    setState(3);
                    break;
                case 32:
                    playAnimOnce(147);
                    setState(3);
                    break;
                case 48:
                    heldItem.setType(50);
                    playAnimOnce(168);
                    setState(10);
                    break;
            }
            //  进入充电计时
            charging = true;
            // The countdown only runs in states 0/1, so it effectively starts after the item
            // animation returns to idle.
            chargeTimer = 1000;
        }
    }

    //  随机选择一组招式序列
    private void chooseRoutine() {
        // An even or odd random number picks routine A or B, with the index back at 0 and combo
        // flag 16384 cleared.
        routineIndex = 0;
        if (GameScreen.getInstance().randomInt(0, 100) % 2 == 0) {
            attackAnims = sequenceA;
            actionSequence = actionsA;
        } else {
            attackAnims = sequenceB;
            actionSequence = actionsB;
        }
        lastHitFrame = -1;
        clearFlags(16384);
    }

    //  启动对话
    public final void startGrab(MovingSprite enemy) {
        // A type-80 enemy can be grabbed from idle or moving. Any other enemy only while moving,
        // outside grabCooldown, and with nothing held or ridden. Animation point 0 of the hold
        // pose gives the position passed to onGrabbed.
        if (!enemy.isGrabbable()) return;

        int state = getState();
        if (enemy.getType() == 80) {
            if (state != 0 && state != 1) return;
        } else {
            if (state != 1) return;
            if (grabCooldown > 0) return;
            if (heldItem != null || mountTarget != null) return;
        }

        playAnim(144);
        int[] buf = Sprite.scratchA;
        getAnimPoint(buf, 0);
        routineIndex = 0;
        grabbed = enemy;
        enemy.onGrabbed(buf[0], buf[1], buf[2], isFacingLeft());
        setState(112);
    }

    /**
     * Each step increments routineIndex. Starting from 0, the first two presses strike (1, 2) and
     * the third throws (3). A partner that reports isThrownAtOnce is thrown on the first press.
     */
    private void advanceGrab() {
        cooldown = 5000;
        routineIndex++;
        if (!grabbed.isThrownAtOnce() && routineIndex < 3) {
            grabbed.onStrikeStart();
            currentAction = 8;
            strikeLanded = false;
            playAnimOnce(145);
            setState(113);
        } else {
            grabbed.onThrown();
            currentAction = 9;
            lastHitFrame = -1;
            throwImpactDone = false;
            playAnimOnce(146);
            setState(114);
        }
    }

    //  结束对话
    public final void endGrab() {
        // grabCooldown of 1000 ms blocks an immediate re-grab. chooseRoutine resets the grab
        // strike count held in routineIndex.
        grabbed = null;
        GameView.getInstance().setSecondaryFocus(null);
        grabCooldown = 1000;
        cooldown = 5000;       //  5 秒冷却
        chooseRoutine();     //  重置招式索引
        enterIdle();
    }

    //  进入状态 1
    private void enterMoving() {
        // The animation comes from mount, then item, then cooldown, mirroring enterIdle's order.
        setState(1);

        if (mountTarget != null) {
            playAnim(141);
        } else if (heldItem != null) {
            if (currentAction == 23) {
                playAnim(149);
            } else if (SpriteFlags.isSolid(currentAction)) {
                playAnim(170);
            } else if (SpriteFlags.isCarryable(currentAction)) {
                playAnim(173);
            } else {
                playAnim(171);
            }
        } else {
            if (cooldown > 0) {
                playAnim(169);
            } else {
                playAnim(172);
            }
        }
    }

    /**
     * Positions the mount right away so it does not lag one frame behind.
     */
    public final void mount(Enemy2 target) {
        mountTarget = target;
        enterIdle();
        updateMount();
    }

    public final void dismount() {
        mountTarget = null;
        enterIdle();
    }

    public final boolean isMounted() {
        if (mountTarget != null) return true;
        return false;
    }

    //  坐骑位置跟随
    private void updateMount() {
        // The mount is placed at point 0 of the body's current frame box, converted from pixels to
        // 16.16. Y is subtracted because the box grows downward. Z is one unit deeper than the
        // body.
        mountTarget.setFacing(isFacingLeft());
        Renderer.getFrameBox(Sprite.scratchA,
                getAnim().getSequence(), getAnim().getFrame(), 0);
        mountTarget.setPos(getPosX() + (Sprite.scratchA[0] << 16),
                getPosY() - (Sprite.scratchA[1] << 16),
                getPosZ() + 65536);
    }

    /**
     * Only sets the flight timer (10000 ms) and hit type, and freezes the animation. Entering
     * state 110 is left to startKnockback.
     */
    public final void startDazed(int duration, int hitType) {
        flightHitType = 7;
        //  计时 10000ms
        flightTimer = 10000;
        playAnim(137);
        getAnim().stopPlaying(false);
    }

    /**
     * Picks a random direction, normalizes it to unit length, starts at 60.0, and faces the side
     * the X component points to.
     */
    public final void startKnockback() {
        playAnim(161);
        setState(110);
        //  随机方向
        velX = Sprite.randomSigned();
        velZ = Sprite.randomSigned();

        normalizeVelocity();

        flightSpeed = 3932160;
        setFacing(velX < 0);
    }

    public final Combatant getHeldItem() { return heldItem; }

    public final boolean isInvulnerable() { return invulnerable; }

    /**
     * Sets the flight direction directly, without normalizing it.
     */
    public final void setVelocity(int x, int y) {
        velX = x;
        velZ = y;
    }

    public final void limitHeldItemToLastUse() {
        if (heldItem != null) heldItem.limitToLastUse(1);
    }

    //  丢下物品
    public final void dropItem() {
        // The item is placed at animation point 0 only when that point exists. heldItem must be
        // non-null.
        int[] buf = Sprite.scratchA;
        if (getAnimPoint(buf, 0)) {
            heldItem.setPosArray(buf);
        }
        heldItem.startDrop(2);
        heldItem = null;
        currentAction = -1;
        enterIdle();
    }

    //  捕获物品
    public final void grabItem(Combatant item) {
        // Accepted only when not mounted, when the item's kind differs from currentAction, and in
        // states 0/1. A held solid item blocks the pickup; a lighter one is thrown away first.
        int state = getState();
        if (mountTarget == null && currentAction != item.getKind()) {
            if (state != 0 && state != 1) return;

            if (this.heldItem != null) {
                //  已持有重物品时不捕获
                if (SpriteFlags.isSolid(this.heldItem.getKind())) return;
                throwHeldItem();
            }

            currentAction = item.getKind();
            this.heldItem = item;
            // Solid items get category 772, others 260, both with mask 40; case 10 uses these on
            // release.
            if (SpriteFlags.isSolid(this.heldItem.getKind())) {
                // 重物品
                itemCategory = 772;
                itemCollideMask = 40;
            } else {
                itemCategory = 260;
                itemCollideMask = 40;
            }
            playAnimOnce(160);
            setState(105);
            addFlags(0x200);
            //  按物品类型设置 3 个动画
            int animId;
            // Sets the overlay animations paint uses. Type 48 starts unswitched (554) only if the
            // item is in state 407. Unlisted types return before itemIdleAnim is set, keeping the
            // earlier value.
            switch (item.getType()) {
                case 51:
                    itemSwingAnim = 569;
                    itemAnim = 568;
                    animId = 568;
                    break;
                case 47:
                    itemSwingAnim = 413;
                    itemAnim = 413;
                    animId = 413;
                    break;
                case 40:
                    itemSwingAnim = 407;
                    itemAnim = 407;
                    animId = 407;
                    break;
                case 41:
                    itemSwingAnim = 409;
                    itemAnim = 409;
                    animId = 409;
                    break;
                case 29:
                    itemSwingAnim = 392;
                    itemAnim = 392;
                    animId = 392;
                    break;
                case 31:
                    itemSwingAnim = 396;
                    itemAnim = 396;
                    animId = 396;
                    break;
                case 36:
                    itemSwingAnim = 401;
                    itemAnim = 401;
                    animId = 401;
                    break;
                case 30:
                    itemSwingAnim = 566;
                    itemAnim = 562;
                    animId = 562;
                    break;
                case 32:
                    itemSwingAnim = -1;
                    itemAnim = -1;
                    animId = -1;
                    break;
                case 48:
                    itemSwingAnim = 555;
                    if (item.getState() == 407) {
                        itemAnim = 554;
                        animId = 554;
                        heldItemSwitched = false;
                    } else {
                        itemAnim = 553;
                        animId = 553;
                        heldItemSwitched = true;
                    }
                    break;
                default:
                    return;
            }
            itemIdleAnim = animId;
        }
    }

    //  抛出手持物品
    private void throwHeldItem() {
        // Sends the item backward, opposite to facing, at 100.0 from height 20.0 (0x140000). All
        // carry state is then cleared and a new routine is picked.
        int speedX = isFacingLeft() ? 6553600 : -6553600;
        heldItem.setPos(posX, 0x140000, posZ);
        heldItem.launch(speedX, 6553600, this);
        heldItem = null;
        currentAction = -1;
        clearFlags(0x200);
        enterIdle();
        chooseRoutine();
    }

    /**
     * In idle or moving, every action is allowed, and actions 15/17 throw the held item away
     * first. In other states only actions 3/4/5 are allowed, and only while mounted or in flight.
     */
    public final boolean canUse(int action) {
        int state = getState();
        if (state == 0 || state == 1) {
            switch (action) {
                case 15:
                case 17:
                    if (heldItem != null) throwHeldItem();
                    break;
            }
            return true;
        }
        //  非状态 0/1: 有坐骑或状态 110 时允许 3/4/5
        switch (action) {
            case 3: case 4: case 5:
                if (mountTarget != null || state == 110) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    //  受击反应
    private void startHitReaction(int damageType) {

        // Damage type 68 first turns the unit to face right. Type 44 is a high slow arc: 50.0
        // sideways, 500.0 up, and animation speed 8192 (0.125). Type 26 stays on the ground. Any
        // other type launches at 100.0 sideways and 200.0 up. Launched cases use -1000.0 gravity.
        if (damageType == 68) {
            setFacing(false);
        }
        if (damageType == 44) {
            setPosY(1);
            setVelocityPerSecond(mirrorX(-3276800), 32768000, 0);
            gravity = -65536000;
            playAnimOnce(136);
            getAnim().setSpeed(8192);
        } else if (damageType == 26) {
            playAnimOnce(136);
            setState(5);
        } else {
            setPosY(1);
            setVelocityPerSecond(mirrorX(-6553600), 13107200, 0);
            gravity = -65536000;
            playAnimOnce(136);
        }

        // Every path ends in state 5, including type 26, which also set it above.
        setState(5);
    }

    /**
     * Landing from the air keeps a slide of a quarter of the 100.0 knockback speed (25.0); a
     * ground recovery calls savePrev instead.
     */
    private void startRecover(boolean fromAir) {
        setPosY(0);
        if (fromAir) {
            setVelocityPerSecond(mirrorX(-6553600) >> 2, 0, 0);
        } else {
            savePrev();
        }
        playAnimOnce(150);
        setState(6);
    }

    /**
     * Invulnerability and the base check come first. The listed states (stagger, flight, throw,
     * exit walk, water hit, interaction and some others) ignore hits entirely.
     */
    public final boolean canBeHit(int type) {
        if (invulnerable) return false;
        if (!super.canBeHit(type)) return false;
        switch (getState()) {
            case 4:
            case 108:
            case 109:
            case 110:
            case 114:
            case 115:
            case 116:
            case 117:
            case 121:
            case 125:
                return false;
            default:
                return true;
        }
    }

    public final boolean takeHit(Sprite attacker, int damageType) {
        GameView stage = GameView.getInstance();
        // A locked unit refuses every hit. Any other hit returns true after being applied.
        if (inputLocked) return false;

        GameScreen.getInstance().vibrateFeedback();

        //  清除对话状态
        if (grabbed != null) {
            // Grab, held item and mount are all released before damage, so every reaction below
            // starts with nothing attached.
            grabbed.onReleased();
            endGrab();
        }

        //  释放物品持有
        if (heldItem != null) {
            throwHeldItem();
        }

        //  释放坐骑
        if (mountTarget != null) {
            mountTarget.retreat(stage);
            mountTarget = null;
        }

        // Damage comes from the damage type through SpriteFlags.getDamage.
        takeDamage(SpriteFlags.getDamage(damageType));

        if (getHp() <= 0) {
            // On the last life, slow motion starts and flags 864 are cleared. A lethal hit also
            // drops collision to 0/0 until respawn.
            if (stage.getLives() == 1) {
                stage.enterSlowMotion();
                clearFlags(864);
            }
            setCollision(0, 0);
            if (SpriteFlags.isWater(damageType)) {
                playAnimOnce(139);
                setState(117);
            } else {
                setFacing(!attacker.isFacingLeft());
                startHitReaction(damageType);
            }
        } else if (SpriteFlags.isWater(damageType)) {
            playAnimOnce(139);
            setState(117);
        } else if (SpriteFlags.isKnockback(damageType)) {
            faceTarget(attacker);
            startHitReaction(damageType);
        } else {
            setFacing(!attacker.isFacingLeft());
            playAnimOnce(133);
            //  冷却 5000 + 状态 4
            cooldown = 5000;
            setState(4);
        }

        stage.playHudHitAnim();

        return true;
    }

    /**
     * Starts at screen height (pixels shifted to 16.16) with zero velocity, dropping in state 122.
     * Invulnerability lasts until landing in state 124.
     */
    public final void startRespawn() {
        setHp(200);
        heldItem = null;
        currentAction = -1;
        setPosY(GameScreen.getInstance().getHeight() << 16);
        setVelocityPerSecond(0, 0, 0);
        setCollision(2, 816);
        addFlags(864);
        //  播放登场动画 + 入状态 122
        playAnimOnce(162);
        setState(122);
        //  无敌
        invulnerable = true;
        invulnerableTimer = Integer.MAX_VALUE;
    }

    /**
     * Throws any held item and faces right with no cooldown. It also resets the row and detour
     * fields that state 116 relies on.
     */
    public final void startExitWalk() {
        if (heldItem != null) throwHeldItem();
        setFacing(false);
        cooldown = 0;
        playAnimOnce(134);
        setState(115);
        rowReached = false;
        detourX = 0;
        detourZ = 0;
    }

    //  中断当前动作
    public final void cancelAction() {
        // Always locks hits. Unless it is in states 105, 106 or 151, the unit lands at Y 0, idles
        // and waits in 131; in those states the update is frozen instead.
        inputLocked = true;
        if (getState() != 105 && getState() != 106 && getState() != 151) {
            setPosY(0);
            enterIdle();
            setState(131);
            return;
        }
        inputCancelled = true;
    }

    //  封锁输入
    public final void lockInput() {
        // Freezes updates and refuses hits until unlockAndIdle.
        inputLocked = true;
        inputCancelled = true;
    }

    /**
     * Resumes updates in state 132, which becomes waiting state 131 once the animation ends.
     * inputLocked stays set.
     */
    public final void unlockInput() {
        inputCancelled = false;
        setState(132);
    }

    public final void unlockAndIdle() {
        inputLocked = false;
        inputCancelled = false;
        enterIdle();
    }

    public final void pause() {
        enterIdle();
        setState(131);
    }

    //  移动至目标正前方
    public final void moveTo(int targetX) {
        // The goal is 75.0 in front of targetX on the unit's facing side. The Z offset is a random
        // 30.0 to 50.0: (r + 65536) >> 1 maps r in -65536..65536 to 0..65536. That side is used if
        // the shifted bounds are free under mask 816; otherwise the opposite side is used without
        // another check.
        faceDirection(targetX - getPosX());
        int goalX = targetX + mirrorX(-4915200);
        //  随机 Z 偏移
        int offsetZ = FixedMath.lerpLinear(1966080, 3276800, (Sprite.randomSigned() + 65536) >> 1);
        if (Sprite.rollChance(50)) offsetZ = -offsetZ;
        //  检测偏移后的位置是否可行走
        int[] buf = Sprite.scratchA;
        getBounds(buf);
        buf[2] += offsetZ;
        buf[3] += offsetZ;
        if (GameView.getInstance().isAreaFree(buf, 816)) {
            startWalkTo(goalX, posZ + offsetZ);
        } else {
            startWalkTo(goalX, posZ - offsetZ);
        }
    }

    /**
     * Like moveTo but keeps the current Z, and clamps the goal so the box stays inside the
     * section's left and right edges.
     */
    public final void alignTo(int targetX) {
        faceDirection(targetX - getPosX());
        int goalX = targetX + mirrorX(-4915200);
        //  目标点保持在本段范围内
        GameView view = GameView.getInstance();
        goalX = Math.max(view.getSectionLeft() - boxLeft, Math.min(goalX, view.getSectionRight() - boxLeft - boxW));
        startWalkTo(goalX, posZ);
    }

    public final void setPose(int animIdx) {
        playAnimOnce(animIdx);
        setState(132);
    }

    //  设目标坐标并进入状态 130
    private void startWalkTo(int targetX, int targetZ) {
        // enterMoving picks the walking animation; the state is then replaced with 130.
        this.walkTargetX = targetX;
        this.walkTargetZ = targetZ;
        enterMoving();
        setState(130);
    }

    private void idleAndWait() {
        enterIdle();
        setState(131);
    }

    /**
     * State 131 is the rest state scripted moves end in.
     */
    public final boolean isWaiting() {
        if (getState() == 131) return true;
        return false;
    }

    //  按方向设置随机 velX/velZ
    private void setDirection(int side) {
        // Biases the new random direction away from the given side. Side 0 forces X into 0..1,
        // side 1 into -1..0, sides 2 and 3 do the same for Z. The vector is then normalized, speed
        // resets to 60.0, and the unit faces left for X at or below zero.
        flightSpeed = 3932160;
        switch (side) {
            case 0:
                velX = (Sprite.randomSigned() + 65536) >> 1;
                velZ = Sprite.randomSigned();
                break;
            case 1:
                velX = (Sprite.randomSigned() - 65536) >> 1;
                velZ = Sprite.randomSigned();
                break;
            case 2:
                velX = Sprite.randomSigned();
                velZ = (Sprite.randomSigned() + 65536) >> 1;
                break;
            case 3:
                velX = Sprite.randomSigned();
                velZ = (Sprite.randomSigned() - 65536) >> 1;
                break;
        }

        normalizeVelocity();
        setFacing(velX <= 0);
    }

    //  速度向量归一化
    private void normalizeVelocity() {
        // Scales the vector to unit length. For example, (65536, 65536) has length about 92682,
        // ratio 46340, and becomes about (46340, 46340). A zero vector gets ratio 1.0 and stays
        // zero.
        int length = FixedMath.hypot(velX, velZ);
        int ratio = length == 0 ? 65536 : FixedMath.div(65536, length);
        velX = FixedMath.mul(velX, ratio);
        velZ = FixedMath.mul(velZ, ratio);
    }

    /**
     * Returns true only when the removed object was the grab partner, which ends the grab.
     */
    public final boolean onObjectRemoved(Sprite partner) {
        if (partner == grabbed) {
            endGrab();
            return true;
        }
        return false;
    }

    /**
     * During the exit walk, signals 2/3 push the X offset forward by 100.0, and signal 1 pushes Z
     * away from the source's side by 100.0.
     */
    public final void onContactWith(Sprite source, int signal) {
        if (inputLocked) {
            idleAndWait();
            return;
        }
        if (getState() == 116) {
            if (signal == 2 || signal == 3) {
                detourX = 6553600;
                detourXSet = true;
                return;
            }
            if (signal == 1) {
                detourZ = posX < source.getPosX() ? -6553600 : 6553600;
                detourZSet = true;
            }
        }
    }

    /**
     * While flying, a push from a side redirects the flight away from that side.
     */
    public final void onPush(int side) {
        if (inputLocked) idleAndWait();
        if (getState() == 110) {
            setDirection(side);
        }
    }

    /**
     * Same bounce for section edges.
     */
    public final void onSectionEdge(int side) {
        if (inputLocked) idleAndWait();
        if (getState() == 110) {
            setDirection(side);
        }
    }

    //  X 轴移动量
    public final int getMoveX() {
        // Horizontal intent from bits 1/2 at 100.0, scaled by 46340 / 65536 ≈ 0.7071 when a
        // vertical bit is also set. Left plus up gives -4634000, about 70.7.
        int dx = 0;
        if ((inputFlags & 1) != 0) dx -= 6553600;  //  左
        if ((inputFlags & 2) != 0) dx += 6553600;  //  右
        //  斜向乘 0.707
        if ((inputFlags & 0xc) != 0) dx = FixedMath.mul(dx, 46340);
        return dx;
    }

    //  Y 轴移动量
    public final int getMoveZ() {
        // Vertical counterpart, scaled the same way when a horizontal bit is set.
        int dy = 0;
        if ((inputFlags & 4) != 0) dy -= 6553600;
        if ((inputFlags & 8) != 0) dy += 6553600;
        //  斜向乘 0.707
        if ((inputFlags & 3) != 0) dy = FixedMath.mul(dy, 46340);
        return dy;
    }

    /**
     * The unit reports itself as not hostile, worth no score, and not an opponent.
     */
    public final boolean isHostile() { return false; }

    public final int getScoreValue() { return 0; }

    public final boolean isOpponent() { return false; }
}
