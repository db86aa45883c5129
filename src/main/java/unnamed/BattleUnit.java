package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends  MovingSprite {

    private static final int[] sequenceA = {127, 128, 129};
    private static final int[] actionsA = {0, 1, 2};
    private static final int[] sequenceB = {130, 131, 132};
    private static final int[] actionsB = {3, 4, 5};
    private static int collideRange = 5242880;

    //  当前动作 (-1 = 无)
    private int currentAction;
    //  状态 118 的计时器
    private int idleTimer;
    //  冷却计时器 (>0 = 冷却中)
    private int cooldown;
    //  空闲动画切换计时
    private int actionTimer;
    //  无敌计时器
    private int stunTimer;
    //  无敌标志
    private boolean invulnerable;
    //  招式序列重置计时
    private int stateTimer;
    private boolean pendingHit;
    private boolean pendingPush;
    private boolean pendingTurn;
    private int pushX;
    private int pushY;
    //  输入方向 Flag
    private int inputFlags;
    //  当前招式索引
    private int routineIndex;
    //  招式动画表
    private int[] stateSequence;
    //  招式ID表
    private int[] actionSequence;
    //  对话目标
    private MovingSprite tradeTarget;
    //  对话结束后的冷却
    private int ignoreTimer;
    private boolean tradeReady;
    private boolean pingSent;
    private boolean wasHeld;
    //  坐骑
    private Enemy2 mountTarget;
    //  飞行计时器
    private int fleeTimer;
    private int hitFrame;
    //  方向向量 X
    private int velX;
    //  方向向量 Y
    private int velY;
    //  移动速度
    private int speed2;
    private int actionA;
    private int actionB;
    private int actionC;
    private boolean comboLock;
    //  手持物品
    private Pickup heldItem;
    private int itemOffsetX;
    private int itemOffsetY;
    private boolean charging;
    private int chargeTimer;
    private int liftHeight;
    private boolean inputLocked;
    private boolean inputCancelled;
    //  移动目标
    private int leapX;
    private int leapY;

    public final int getSpeed() { return 200; }

    public BattleUnit(int x, int y) {
        super(0, -1);
        currentAction = -1;
        invulnerable = false;
        stateSequence = sequenceA;
        actionSequence = actionsA;
        setFrameIdx(154);
        reset();
    }

    public final void reset() {
        setSize(2, 816);
        setMaskSize(3104);
        setHeight(200);
        enterIdle();
        cooldown = 0;
        stunTimer = 0;
        heldItem = null;
        currentAction = -1;
        setFacing(false);  // 朝右
        setRange(870);
        setSpeed(getTypeId());
        mountTarget = null;
        tradeTarget = null;
    }

    //  0x400 键按下时阻塞; 持有物品且充电中时不阻塞
    private boolean isBlocked(int input) {
        if (heldItem != null) {
            if (!charging && (input & 0x400) != 0) return true;
        } else {
            if ((input & 0x400) != 0) return true;
        }
        return false;
    }

    public final void updateState(GameView view, int dt) {
        if (inputCancelled) return;

        super.updateState(view, dt);

        boolean flag = isActive();
        int input = inputFlags;
        //  方向位
        int savedInput = input & 0xFF;
        //  当前状态
        int state = getState();

        stunTimer -= dt;
        if (stunTimer <= 0) invulnerable = false;

        if (heldItem != null) {
            //  对 TypeId=48 物品特殊响应
            if (heldItem.getTypeId() == 48 && !comboLock) {
                if (heldItem.getUnitId() == 408) {
                    itemOffsetX = 553;
                    itemOffsetY = 553;
                    comboLock = true;
                }
            }
            //  物品持握计时
            if (getState() == 0 || getState() == 1) {
                chargeTimer -= dt;
                if (charging && chargeTimer <= 0) {
                    releaseGrab();
                    charging = false;
                    AppContext.getInstance().clearKeyFlags(4128);
                }
            }
        } else {
            stateTimer -= dt;
            if (stateTimer <= 0 && getState() != 112 && getState() != 113) {
                chooseRoutine();
            }
        }

        switch (state) {

            case 0:
                if (isBlocked(input)) {
                    startAttack(view, false);
                } else if (savedInput != 0) {
                    //  有方向输入 → 状态 1
                    enterStunned();
                    moveDirectional(view, dt, savedInput, 6553600);
                } else {
                    //  空闲动画切换
                    AppContext app = AppContext.getInstance();
                    //  每 5000ms 随机切换空闲帧
                    actionTimer -= dt;
                    if (heldItem == null && mountTarget == null && cooldown <= 0) {
                        if (getFrameId() == 151 || getFrameId() == 16535 || !isActive()) {
                            playAnim(154);
                            actionTimer = 5000;
                        } else if (actionTimer < 0) {
                            setFrameId(app.randomInt(10092544, 10354687) >> 16);
                            actionTimer = 5000;
                        }
                    }
                }
                break;

            case 1:
                if (isBlocked(input)) {
                    startAttack(view, false);
                } else if (savedInput == 0) {
                    //  零输入 → 状态 0
                    enterIdle();
                } else {
                    //  有输入 → 状态 1 移动
                    enterStunned();
                    moveDirectional(view, dt, savedInput, 6553600);
                    //  跟随坐骑
                    if (mountTarget != null) {
                        updateMount();
                    }
                }
                break;

            case 3:
                continueAttack(view, flag);
                break;

            case 4:
                if (!flag) {
                    enterIdle();
                }
                break;

            case 5:
                //  受击后退, 落地后恢复
                if (getPosY() > 0) {
                    movePhysics(view, 0, liftHeight, 0);
                    if (getPosY() < 0) startRecover(true);
                } else {
                    if (!isActive()) {
                        startRecover(false);
                    }
                }
                break;

            case 6:
                if (isActive()) {
                    movePhysics(view, 0, 0, 0);
                } else {
                    if (getHealth() <= 0) {
                        returnHome(view);
                    } else {
                        int[] buf = GameObject.scratch;
                        loadVector(buf);
                        GameView vw = GameView.getInstance();
                        int result = vw.probeTerrain(buf, 2048, false, true);
                        if (result == 0) {
                            cooldown = 5000;
                            setFrameId(143);
                            transition(7);
                        }
                    }
                }
                break;

            case 7:
                if (!flag) enterIdle();
                break;

            case 8:
                if (!flag && !isDone()) view.onTimerTick();
                break;

            //  物品攻击状态
            case 10:
                if (!isActive()) {
                    //  完成 → 清理并入 idle
                    flags &= ~0x200;
                    heldItem = null;
                    currentAction = -1;
                    enterIdle();
                } else if (heldItem != null) {
                    if (UnitTable.isHeavy(currentAction)) {
                        if (tryApproach(heldItem, 16384000, 3276800, 0, itemOffsetX, itemOffsetY)) {
                            heldItem = null;
                            currentAction = -1;
                            flags &= ~0x200;
                        }
                    } else if (heldItem.getTypeId() == 50) {
                        GameObject target = view.findObjectByType(90);
                        if (target != null && isNear(target)) {
                            int tx = target.getPosX() + FixedMath.mul(0, target.getWidth());
                            int ty = target.getPosZ() + FixedMath.mul(0, target.getHeight());
                            if (tryApproachWithFrame(heldItem, tx, ty, 32768, -65536000, itemOffsetX, itemOffsetY)) {
                                heldItem = null;
                                currentAction = -1;
                            }
                        } else {
                            if (tryApproach(heldItem, 19660800, 0, 0, itemOffsetX, itemOffsetY)) {
                                heldItem = null;
                                currentAction = -1;
                            }
                        }
                    } else {
                        if (tryApproach(heldItem, 19660800, 0, 0, itemOffsetX, itemOffsetY)) {
                            heldItem = null;
                            currentAction = -1;
                        }
                    }
                } else {
                    break;
                }
                if (!flag) enterIdle();
                break;

            case 104:
                if (!flag) enterIdle();
                break;

            case 105:
                //  拾取动画结束后
                if (!flag) {
                    heldItem.release();
                    if (UnitTable.isHeavy(currentAction)) {
                        setFrameId(159);
                        transition(106);
                    } else {
                        enterIdle();
                    }
                }
                break;

            case 106:
                if (!flag) enterIdle();
                break;

            case 110:
                //  飞行状态
                fleeTimer -= dt;
                if (fleeTimer <= 0) {
                    cooldown = 5000;
                    enterIdle();
                } else {
                    // 加速
                    speed2 += FixedMath.mul(65536000, dt);
                    if (speed2 > 9830400) speed2 = 9830400;

                    if ((savedInput & 0xFF) != 0) speed2 = 3932160;

                    //  输入方向 → velX/velY
                    if ((savedInput & 1) != 0) {
                        setFacing(true);
                        velX = -65536;
                        velY = 0;
                    } else if ((savedInput & 2) != 0) {
                        setFacing(false);
                        velX = 65536;
                        velY = 0;
                    } else if ((savedInput & 4) != 0) {
                        velX = 0;
                        velY = -65536;
                    } else if ((savedInput & 8) != 0) {
                        velX = 0;
                        velY = 65536;
                    } else if ((savedInput & 0x10) != 0) {
                        setFacing(true);
                        velX = -65536;
                        velY = 65536;
                    } else if ((savedInput & 0x20) != 0) {
                        setFacing(false);
                        velX = 65536;
                        velY = 65536;
                    } else if ((savedInput & 0x40) != 0) {
                        setFacing(true);
                        velX = -65536;
                        velY = -65536;
                    } else if ((savedInput & 0x80) != 0) {
                        setFacing(false);
                        velX = 65536;
                        velY = -65536;
                    }

                    //  动画速度匹配
                    int animSpeed = FixedMath.lerpLinear(65536, 131072, FixedMath.div(speed2, 9830400));
                    getAnimator().setSpeed(animSpeed);

                    lastState = -1;
                    pursue(view, hitFrame, -1, 104);

                    //  移动应用
                    moveBy(view, dt, FixedMath.mul(velX, speed2), FixedMath.mul(velY, speed2));
                }
                break;

            case 112: {
                //  对话状态
                int traderState = tradeTarget.getState();
                if (traderState == 4 || traderState == 5) {
                    endTrade();
                } else {
                    boolean gate = false;
                    if ((input & 0x400) != 0) {
                        if (wasHeld) {
                            advanceTrade();
                            wasHeld = false;
                        }
                    } else {
                        wasHeld = true;
                        if (isFacingLeft()) {
                            if ((input & 2) != 0) gate = true;
                        } else {
                            if ((input & 1) != 0) gate = true;
                        }
                        if (gate) {
                            routineIndex = 3;
                            advanceTrade();
                        }
                    }
                }
                break;
            }

            case 113:
                if (!flag) {
                    if (tradeTarget.getHealth() <= 0) {
                        endTrade();
                    } else {
                        tradeTarget.onIdle();
                        setFrameId(144);
                        transition(112);
                    }
                } else if (!tradeReady && getStage() == 1) {
                    tradeTarget.isTarget(this, 8);
                    int ox = isFacingLeft() ? -0x160000 : 0x160000;
                    int oy = 0x240000;
                    int depth = Math.max(posZ, tradeTarget.getPosZ());
                    GameObject obj = view.spawnObject(posX + ox, posY + oy, depth + 1,
                            view.getCurrentLevel(), 94, false);
                    obj.setAnimState(93, false);
                    tradeReady = true;
                }
                break;

            case 114:
                if (!flag) {
                    endTrade();
                } else {
                    if (tradeTarget == null) {
                        pursue(view, 16, -1, 40);
                    } else if (tradeTarget.isEngaged()) {
                        int savedPX = tradeTarget.getSavedX();
                        int savedPY = tradeTarget.getSavedY();

                        setFlip(!isFacingLeft());
                        tradeTarget.setSize(0, 0);

                        pursue(view, 16, 327, 40);

                        tradeTarget.setSize(savedPX, savedPY);
                        setFlip(!isFacingLeft());

                        if (!pingSent && inRegion(GameObject.scratch, 1)) {
                            pingSent = true;
                            view.scheduleDelay(500);
                            tradeTarget.release();
                        }
                    }
                }
                continueAttack(view, flag);
                break;

            case 115:
                if (!flag) {
                    setFrameId(134);
                    transition(125);
                }
                break;

            case 116: {
                GameObject target = view.findObjectByType(110);
                if (target != null) {
                    if (pendingHit) {
                        sweepTo(view, dt, 6553600, pushY, 6553600);
                        if (!pendingTurn) pushY = 0;
                        pendingTurn = false;
                    } else {
                        int diff = target.getPosZ() - posZ;
                        int far;
                        if (diff < 0) far = -6553600;
                        else far = 6553600;
                        if (!sweepTo(view, dt, pushX, diff < far ? diff : far, 6553600)) {
                            pendingHit = true;
                        }
                        if (!pendingPush) pushX = 0;
                        pendingPush = false;
                    }
                } else {
                    sweepRaw(dt, 6553600, 0, 6553600);
                }
                //  越过右边界时结束关卡
                int playerRight = getPosX() + (halfWidth << 1);
                if (playerRight > view.getLevelTop()) {
                    setRange(864);
                    view.finishLevel();
                }
                break;
            }

            case 117:
                if (!flag) {
                    if (getHealth() <= 0) {
                        returnHome(view);
                    } else {
                        stunTimer = 1000;
                        invulnerable = true;
                        setFrameId(143);
                        transition(7);
                    }
                }
                break;

            case 118:
                idleTimer -= dt;
                if (idleTimer <= 0) {
                    transition(119);
                    playAnim(126);
                }
                if ((input & 0x400) != 0) {
                    if (savedInput != 0) {
                        enterStunned();
                        moveDirectional(view, dt, savedInput, 6553600);
                    }
                } else {
                    //  松开 → 进入 idle
                    enterIdle();
                }
                break;

            case 119:
                if ((input & 0x400) != 0) {
                    if (savedInput != 0) {
                        enterStunned();
                        moveDirectional(view, dt, savedInput, 6553600);
                    }
                } else {
                    //  松开 → 转入攻击
                    startAttack(view, true);
                }
                break;

            case 120:
                if (!isActive()) {
                    enterIdle();
                    idleTimer = 600;
                } else {
                    movePhysics(view, 0, 0, 0);
                    applyVelocity(56360, 0, 0);
                    pursue(view, 6, -1, 104);
                }
                break;

            case 121:
                if (!isActive()) {
                    view.removeObject(this);
                    int pendingState = getNextState();
                    if (pendingState == 110) {
                        playAnim(161);
                        transition(110);
                    } else {
                        enterIdle();
                    }
                }
                break;

            case 122:
                //  登场下落
                movePhysics(view, 0, -65536000, 0);
                if (getPosY() <= 0) {
                    //  通知范围内的对象
                    int count = view.getObjectCount();
                    GameObject[] objs = view.getObjects();
                    for (int i = 0; i < count; i++) {
                        GameObject obj = objs[i];
                        if (overlaps(obj, collideRange) && obj.canPerform(10)) {
                            obj.isTarget(this, 10);
                        }
                    }
                    setHoldMode(0);
                    setFrameId(163);
                    transition(124);
                }
                break;

            case 124:
                if (!isActive()) {
                    //  登场完成 → 进入 idle
                    setSize(2, 816);
                    setTimerValue(1000);
                    enterIdle();
                    //  无敌 1 秒
                    stunTimer = 1000;
                }
                break;

            case 125:
                if (!flag) {
                    clearFlags(864);
                    enterStunned();
                    transition(116);
                }
                break;

            case 130:
                //  到达目标
                if (!moveWithin(view, dt, leapX, leapY, 6553600)) {
                    enterIdle();
                    transition(131);
                }
                break;

            case 132:
                if (!isActive()) transition(131);
                break;

            default:
                break;
        }

        //  冷却定时
        cooldown -= dt;
        if (cooldown < 0) cooldown = 0;

        ignoreTimer -= dt;
        if (ignoreTimer < 0) ignoreTimer = 0;
    }

    //  攻击动作的后续处理: 结束时回到 idle, 播放中继续出招
    private void continueAttack(GameView view, boolean flag) {
        if (!flag) {
            enterIdle();
            if (heldItem != null && hasFlag(16384)) {
                heldItem.tickCooldown();
                if (heldItem.isCooldownReady()) {
                    releaseGrab();
                }
            }
        } else {
            if (heldItem != null) {
                int ctrlId = currentAction;
                if (ctrlId == 23) ctrlId = 24;
                pursue(view, ctrlId, actionA, 104);
            } else if (routineIndex < actionSequence.length) {
                pursue(view, actionSequence[routineIndex], -1, 104);
            }
        }
    }

    private void returnHome(GameView view) {
        view.resetBattle();
        if (view.getPhase() == 1) {
            setFrameId(135);
            transition(9);
            view.onTimerTick();
        } else {
            setFrameId(135);
            transition(8);
            setTimerValue(1000);
        }
    }

    //  是否处于状态 0/1
    private boolean isIdle() {
        switch (getState()) { case 0: case 1: return true; }
        return false;
    }

    public final void paint(Graphics g, int sx, int sy) {
        if (tradeTarget != null) {
            //  对话状态: 双方合并绘制
            if (tradeTarget.isSolid()) {
                Animator mine = getAnimator();
                int mySeq = mine.getSequence();
                int myFrame = mine.getFrame();
                Animator yours = tradeTarget.getAnimator();
                int yourSeq = yours.getSequence();
                //  镜像 Flag
                if (isFacingLeft()) yourSeq |= 0x4000;
                tradeTarget.beginDraw();
                SpriteUtil.drawSprite(g, mySeq, myFrame, yourSeq, myFrame, sx, sy, true);
                tradeTarget.endDraw();
            } else {
                super.paint(g, sx, sy);
            }
        } else if (mountTarget != null) {
            //  自身 + 坐骑合并绘制
            int mySeq = getAnimator().getSequence();
            int myFrame = getAnimator().getFrame();
            int yourSeq = mountTarget.getAnimator().getSequence();
            int yourFrame = mountTarget.getAnimator().getFrame();
            int mergeSeq = yourSeq & ~0x4000;
            SpriteUtil.drawSprite(g, mySeq, myFrame, mergeSeq, yourFrame, sx, sy, true);
        } else if (heldItem != null) {
            if (currentAction == 23) {
                super.paint(g, sx, sy);
                return;
            }

            int mySeq = getAnimator().getSequence();
            int myFrame = getAnimator().getFrame();
            int yourSeq;
            switch (getState()) {
                case 0: yourSeq = actionC; break;
                case 3: yourSeq = actionA; break;
                default: yourSeq = actionB; break;
            }
            int yourFrame = Math.min(myFrame, SpriteUtil.frameCount(yourSeq) - 1);
            if (currentAction == 62) {
                yourFrame = (getAnimator().getPixelOffset() / 100) % 2;
            }
            SpriteUtil.drawSprite(g, mySeq, myFrame, yourSeq, yourFrame, sx, sy, true);
        } else {
            super.paint(g, sx, sy);
        }
    }

    //  按键 → 输入方向 Flag
    public final void setVelocityMagnitude(int keys) {
        int flags = inputFlags & ~0xFF;

        if ((keys & 0x1020) != 0) {
            //  阻塞键按下: 设阻塞 Flag
            if (mountTarget != null) {
                AppContext.getInstance().clearKeyFlags(4128);
            }
            flags = flags | 0x400;
        } else {
            // 清除阻塞 Flag
            flags = flags & ~0x400;

            if (heldItem != null) {
                charging = false;
            }

            if ((keys & 0x80) != 0) {
                flags = flags | 0x10;
                if (isIdle()) setFacing(true);
            } else if ((keys & 0x200) != 0) {
                flags = flags | 0x20;
                if (isIdle()) setFacing(false);
            } else if ((keys & 0x02) != 0) {
                flags = flags | 0x40;
                if (isIdle()) setFacing(true);
            } else if ((keys & 0x08) != 0) {
                flags = flags | 0x80;
                if (isIdle()) setFacing(false);
            } else {
                if ((keys & 0x200E) != 0) {
                    flags = flags | 0x04;
                } else if ((keys & 0x4380) != 0) {
                    flags = flags | 0x08;
                }

                if ((keys & 0x8092) != 0) {
                    flags = flags | 0x01;
                    if (isIdle()) setFacing(true);
                } else if ((keys & 0x10248) != 0) {
                    flags = flags | 0x02;
                    if (isIdle()) setFacing(false);
                }
            }
        }

        inputFlags = flags;
    }

    //  切换到 idle 状态
    public final void enterIdle() {
        setHoldMode(0);
        if (mountTarget != null) {
            playAnim(140);
        }
        else if (heldItem != null) {
            if (currentAction == 23) {
                playAnim(148);
            } else if (UnitTable.isHeavy(currentAction)) {
                playAnim(152);
            } else if (UnitTable.isLight(currentAction)) {
                playAnim(158);
            } else {
                playAnim(153);
            }
        }
        else {
            if ((inputFlags & 0x400) != 0) {
                //  阻塞键按住: 进入 118
                playAnim(151);
                transition(118);
                idleTimer = 600;
                return;
            }
            if (cooldown > 0) {
                playAnim(151);
            } else {
                playAnim(154);
            }
        }
        actionTimer = 5000;
        transition(0);
    }

    public final void startInteraction() {
        releaseLink();
        setFrameId(125);
        transition(121);
    }

    private void startAttack(GameView view, boolean useInterval) {
        boolean isAttacking = hasFlag(16384);
        cooldown = 5000;
        lastState = -1;
        clearFlags(16384);

        if (mountTarget != null) {
            return;
        }

        if (heldItem == null) {
            if (useInterval) {
                chooseRoutine();
                int animId = 164;
                setFrameId(animId);
                transition(120);
                applyOffset(!isFacingLeft() ? 24903680 : -24903680, 0, 0);
                currentAction = 6;

                GameObject minion = view.spawnObject(posX, posY, posZ, 1 << view.getCurrentLevel(), 94, true);
                minion.setFrameId(90);
                minion.setFacing(isFacingLeft());
                return;
            } else if (isAttacking) {
                //  连击: 下一招
                routineIndex++;

                //  到达招式末尾 → 重选
                if (routineIndex == stateSequence.length) {
                    chooseRoutine();
                }
                setFrameId(stateSequence[routineIndex]);
            } else {
                //  首次攻击
                chooseRoutine();
                setFrameId(stateSequence[routineIndex]);
            }
            transition(3);
            currentAction = actionSequence[routineIndex];
            stateTimer = 1000;
        } else {
            switch (heldItem.getTypeId()) {
                case 47:
                case 40:
                case 41:
                case 29:
                case 31:
                case 36:
                    setFrameId(167);
                    transition(10);
                    break;
                case 30:
                    setFrameId(168);
                    transition(10);
                    break;
                case 51:
                    setFrameId(166);
                    transition(3);
                    break;
                case 32:
                    setFrameId(147);
                    transition(3);
                    break;
                case 48:
                    heldItem.changeType(50);
                    setFrameId(168);
                    transition(10);
                    break;
            }
            //  进入充电计时
            charging = true;
            chargeTimer = 1000;
        }
    }

    //  随机选择一组招式序列
    private void chooseRoutine() {
        routineIndex = 0;
        if (AppContext.getInstance().randomInt(0, 100) % 2 == 0) {
            stateSequence = sequenceA;
            actionSequence = actionsA;
        } else {
            stateSequence = sequenceB;
            actionSequence = actionsB;
        }
        lastState = -1;
        clearFlags(16384);
    }

    //  启动对话
    public final void startTrade(MovingSprite ent) {
        if (!ent.isBlocked()) return;

        int state = getState();
        if (ent.getTypeId() == 80) {
            if (state != 0 && state != 1) return;
        } else {
            if (state != 1) return;
            if (ignoreTimer > 0) return;
            if (heldItem != null || mountTarget != null) return;
        }

        int animId = 144;
        playAnim(animId);
        int[] buf = GameObject.scratch;
        tryLoadVector(buf, 0);
        routineIndex = 0;
        tradeTarget = ent;
        ent.onEvent(buf[0], buf[1], buf[2], isFacingLeft());
        transition(112);
    }

    private void advanceTrade() {
        cooldown = 5000;
        routineIndex++;
        if (!tradeTarget.isFlying() && routineIndex < 3) {
            tradeTarget.onReset();
            currentAction = 8;
            tradeReady = false;
            setFrameId(145);
            transition(113);
        } else {
            tradeTarget.onDeath();
            currentAction = 9;
            lastState = -1;
            pingSent = false;
            setFrameId(146);
            transition(114);
        }
    }

    //  结束对话
    public final void endTrade() {
        tradeTarget = null;
        ignoreTimer = 1000;
        cooldown = 5000;       //  5 秒冷却
        chooseRoutine();     //  重置招式索引
        enterIdle();
    }

    //  进入状态 1
    private void enterStunned() {
        transition(1);

        if (mountTarget != null) {
            playAnim(141);
        } else if (heldItem != null) {
            if (currentAction == 23) {
                playAnim(149);
            } else if (UnitTable.isHeavy(currentAction)) {
                playAnim(170);
            } else if (UnitTable.isLight(currentAction)) {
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

    public final void mount(Enemy2 target) {
        mountTarget = target;
        enterIdle();
        updateMount();
    }

    public final void dismount() {
        mountTarget = null;
        enterIdle();
    }

    public final boolean computeTarget() {
        if (mountTarget != null) return true;
        return false;
    }

    //  坐骑位置跟随
    private void updateMount() {
        mountTarget.setFacing(isFacingLeft());
        SpriteUtil.placeSprite(GameObject.scratch,
                getAnimator().getSequence(), getAnimator().getFrame(), 0);
        mountTarget.placeAt(getPosX() + (GameObject.scratch[0] << 16),
                getPosY() - (GameObject.scratch[1] << 16),
                getPosZ() + 65536);
    }

    public final void startDazed(int x, int y) {
        hitFrame = 7;
        //  计时 10000ms
        fleeTimer = 10000;
        playAnim(137);
        getAnimator().stopPlaying(false);
    }

    public final void startKnockback() {
        playAnim(161);
        transition(110);
        //  随机方向
        velX = GameObject.nextRandom();
        velY = GameObject.nextRandom();

        normalizeVelocity();

        speed2 = 3932160;
        setFacing(velX < 0);
    }

    public final Pickup getHeldItem() { return heldItem; }

    public final void releaseItem() {
        if (heldItem != null) heldItem.clampCooldown(1);
    }

    //  丢下物品
    public final void dropItem() {
        int[] buf = GameObject.scratch;
        if (tryLoadVector(buf, 0)) {
            heldItem.applyHold(buf);
        }
        heldItem.setHoldTime(2);
        heldItem = null;
        currentAction = -1;
        enterIdle();
    }

    //  捕获物品
    public final void grabItem(Pickup item) {
        int state = getState();
        if (mountTarget == null && currentAction != item.getKind()) {
            if (state != 0 && state != 1) return;

            if (this.heldItem != null) {
                //  已持有重物品时不捕获
                if (UnitTable.isHeavy(this.heldItem.getKind())) return;
                releaseGrab();
            }

            currentAction = item.getKind();
            this.heldItem = item;
            if (UnitTable.isHeavy(this.heldItem.getKind())) {
                // 重物品
                itemOffsetX = 772;
                itemOffsetY = 40;
            } else {
                itemOffsetX = 260;
                itemOffsetY = 40;
            }
            setFrameId(160);
            transition(105);
            flags = flags | 0x200;
            //  按物品类型设置 3 个动画
            int animId;
            switch (item.getTypeId()) {
                case 51:
                    actionA = 569;
                    actionB = 568;
                    animId = 568;
                    break;
                case 47:
                    actionA = 413;
                    actionB = 413;
                    animId = 413;
                    break;
                case 40:
                    actionA = 407;
                    actionB = 407;
                    animId = 407;
                    break;
                case 41:
                    actionA = 409;
                    actionB = 409;
                    animId = 409;
                    break;
                case 29:
                    actionA = 392;
                    actionB = 392;
                    animId = 392;
                    break;
                case 31:
                    actionA = 396;
                    actionB = 396;
                    animId = 396;
                    break;
                case 36:
                    actionA = 401;
                    actionB = 401;
                    animId = 401;
                    break;
                case 30:
                    actionA = 566;
                    actionB = 562;
                    animId = 562;
                    break;
                case 32:
                    actionA = -1;
                    actionB = -1;
                    animId = -1;
                    break;
                case 48:
                    actionA = 555;
                    if (item.getUnitId() == 407) {
                        actionB = 554;
                        animId = 554;
                        comboLock = false;
                    } else {
                        actionB = 553;
                        animId = 553;
                        comboLock = true;
                    }
                    break;
                default:
                    return;
            }
            actionC = animId;
        }
    }

    //  抛出手持物品
    private void releaseGrab() {
        int vX = isFacingLeft() ? 6553600 : -6553600;
        heldItem.dropAt(posX, 0x140000, posZ);
        heldItem.launch(vX, 6553600, this);
        heldItem = null;
        currentAction = -1;
        flags = flags & ~0x200;
        enterIdle();
        chooseRoutine();
    }

    public final boolean canUse(int action) {
        int state = getState();
        if (state == 0 || state == 1) {
            switch (action) {
                case 15:
                case 17:
                    if (heldItem != null) releaseGrab();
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
    private void startHitReaction(int animIdx) {

        if (animIdx == 68) {
            setFacing(false);
        }
        if (animIdx == 44) {
            setHoldMode(1);
            applyOffset(facingScale(-3276800), 32768000, 0);
            liftHeight = -65536000;
            setFrameId(136);
            getAnimator().setSpeed(8192);
        } else if (animIdx == 26) {
            setFrameId(136);
            transition(5);
        } else {
            setHoldMode(1);
            applyOffset(facingScale(-6553600), 13107200, 0);
            liftHeight = -65536000;
            setFrameId(136);
        }

        transition(5);
    }

    private void startRecover(boolean flag) {
        setHoldMode(0);
        if (flag) {
            applyOffset(facingScale(-6553600) >> 2, 0, 0);
        } else {
            clearItem();
        }
        setFrameId(150);
        transition(6);
    }

    public final boolean canPerform(int type) {
        if (invulnerable) return false;
        if (!super.canPerform(type)) return false;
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

    public final boolean isTarget(GameObject attacker, int damageType) {
        GameView stage = GameView.getInstance();
        if (inputLocked) return false;

        AppContext.getInstance().playClick();

        //  清除对话状态
        if (tradeTarget != null) {
            tradeTarget.onSpawn();
            endTrade();
        }

        //  释放物品持有
        if (heldItem != null) {
            releaseGrab();
        }

        //  释放坐骑
        if (mountTarget != null) {
            mountTarget.retreat(stage);
            mountTarget = null;
        }

        setDamageMode(UnitTable.lookupKind(damageType));

        if (getHealth() <= 0) {
            if (stage.getPhase() == 1) {
                stage.refreshObjects();
                clearFlags(864);
            }
            setSize(0, 0);
            if (UnitTable.isFinisher(damageType)) {
                setFrameId(139);
                transition(117);
            } else {
                setFacing(!attacker.isFacingLeft());
                startHitReaction(damageType);
            }
        } else if (UnitTable.isFinisher(damageType)) {
            setFrameId(139);
            transition(117);
        } else if (UnitTable.isThrow(damageType)) {
            hold(attacker);
            startHitReaction(damageType);
        } else {
            setFacing(!attacker.isFacingLeft());
            setFrameId(133);
            //  冷却 5000 + 状态 4
            cooldown = 5000;
            transition(4);
        }

        stage.endFrame();

        return true;
    }

    public final void startRespawn() {
        setHeight(200);
        heldItem = null;
        currentAction = -1;
        setHoldMode(((Canvas) AppContext.getInstance()).getHeight() << 16);
        applyOffset(0, 0, 0);
        setSize(2, 816);
        setRange(864);
        //  播放登场动画 + 入状态 122
        setFrameId(162);
        transition(122);
        //  无敌
        invulnerable = true;
        stunTimer = Integer.MAX_VALUE;
    }

    public final void startFaint() {
        if (heldItem != null) releaseGrab();
        setFacing(false);
        cooldown = 0;
        setFrameId(134);
        transition(115);
        pendingHit = false;
        pushX = 0;
        pushY = 0;
    }

    //  中断当前动作
    public final void cancelAction() {
        inputLocked = true;
        if (getState() != 105 && getState() != 106 && getState() != 151) {
            setHoldMode(0);
            enterIdle();
            transition(131);
            return;
        }
        inputCancelled = true;
    }

    //  封锁输入
    public final void lockInput() {
        inputLocked = true;
        inputCancelled = true;
    }

    public final void unlockInput() {
        inputCancelled = false;
        transition(132);
    }

    public final void unlockAndIdle() {
        inputLocked = false;
        inputCancelled = false;
        enterIdle();
    }

    public final void pause() {
        enterIdle();
        transition(131);
    }

    //  移动至目标正前方
    public final void moveTo(int targetX) {
        shiftX(targetX - getPosX());
        int goalX = targetX + facingScale(-4915200);
        //  随机 Z 偏移
        int rnd = FixedMath.lerpLinear(1966080, 3276800, (GameObject.nextRandom() + 65536) >> 1);
        if (GameObject.rollChance(50)) rnd = -rnd;
        //  检测偏移后的位置是否可行走
        int[] buf = GameObject.scratch;
        loadVector(buf);
        buf[2] += rnd;
        buf[3] += rnd;
        if (GameView.getInstance().probeTerrainCell(buf, 816)) {
            startLeap(goalX, posZ + rnd);
        } else {
            startLeap(goalX, posZ - rnd);
        }
    }

    public final void alignTo(int targetX) {
        shiftX(targetX - getPosX());
        int goalX = targetX + facingScale(-4915200);
        startLeap(goalX, posZ);
    }

    public final void setState(int animIdx) {
        setFrameId(animIdx);
        transition(132);
    }

    //  设目标坐标并进入状态 130
    private void startLeap(int targetX, int targetY) {
        this.leapX = targetX;
        this.leapY = targetY;
        enterStunned();
        transition(130);
    }

    private void idleAndWait() {
        enterIdle();
        transition(131);
    }

    public final boolean isWaiting() {
        if (getState() == 131) return true;
        return false;
    }

    //  按方向设置随机 velX/velY
    private void setDirection(int dir) {
        speed2 = 3932160;
        switch (dir) {
            case 0:
                velX = (GameObject.nextRandom() + 65536) >> 1;
                velY = GameObject.nextRandom();
                break;
            case 1:
                velX = (GameObject.nextRandom() - 65536) >> 1;
                velY = GameObject.nextRandom();
                break;
            case 2:
                velX = GameObject.nextRandom();
                velY = (GameObject.nextRandom() + 65536) >> 1;
                break;
            case 3:
                velX = GameObject.nextRandom();
                velY = (GameObject.nextRandom() - 65536) >> 1;
                break;
        }

        normalizeVelocity();
        setFacing(velX <= 0);
    }

    //  速度向量归一化
    private void normalizeVelocity() {
        int length = FixedMath.hypot(velX, velY);
        int ratio = length == 0 ? 65536 : FixedMath.div(65536, length);
        velX = FixedMath.mul(velX, ratio);
        velY = FixedMath.mul(velY, ratio);
    }

    public final boolean acceptTrade(GameObject partner) {
        if (partner == tradeTarget) {
            endTrade();
            return true;
        }
        return false;
    }

    public final void onSignal(GameObject source, int signal) {
        if (inputLocked) {
            idleAndWait();
            return;
        }
        if (getState() == 116) {
            if (signal == 2 || signal == 3) {
                pushX = 6553600;
                pendingPush = true;
                return;
            }
            if (signal == 1) {
                pushY = posX < source.getPosX() ? -6553600 : 6553600;
                pendingTurn = true;
            }
        }
    }

    public final void applyPush(int force) {
        if (inputLocked) idleAndWait();
        if (getState() == 110) {
            setDirection(force);
        }
    }

    public final void applyPull(int force) {
        if (inputLocked) idleAndWait();
        if (getState() == 110) {
            setDirection(force);
        }
    }

    //  X 轴移动量
    public final int getMoveX() {
        int dx = 0;
        if ((inputFlags & 1) != 0) dx -= 6553600;  //  左
        if ((inputFlags & 2) != 0) dx += 6553600;  //  右
        //  斜向乘 0.707
        if ((inputFlags & 0xc) != 0) dx = FixedMath.mul(dx, 46340);
        return dx;
    }

    //  Y 轴移动量
    public final int getMoveY() {
        int dy = 0;
        if ((inputFlags & 4) != 0) dy -= 6553600;
        if ((inputFlags & 8) != 0) dy += 6553600;
        //  斜向乘 0.707
        if ((inputFlags & 3) != 0) dy = FixedMath.mul(dy, 46340);
        return dy;
    }

    public final boolean isCollidable() { return false; }

    public final int getKind() { return 0; }

    public final boolean canSee() { return false; }
}
