package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Level object of kind 6, 7 or 14.
 * <p>
 * Kind 6 can be knocked away by the player when the current level matches its
 * group and springs back towards its origin. Kinds 7 and 14 burst into the air
 * when hit, award points and, when grouped, start the whole group swinging or
 * bursting together.
 * </p>
 */
public final class Ball extends Sprite {

    private int effectId; // kind of the object spawned above the ball when it bursts (0 = none)
    private boolean bounceLeft; // horizontal motion hit an edge; mirror posX around originX on the next tick
    private boolean bounceUp; // vertical motion hit an edge; mirror posY around originY on the next tick
    private int timer; // points awarded when the ball is hit
    private int group; // group id; balls sharing it react together
    private int count; // number of extra stacked layers drawn and spawned (kind 7)
    private int cooldown; // remaining swing time in state 156
    private int swing; // horizontal swing offset while in state 156
    private boolean swingDir; // true while the swing moves forward
    private boolean armed; // kind 7 with a group: a hit triggers the whole group

    /**
     * Applies a new state and configures appearance, physics and collision flags.
     */
    public final void setState(int kind, int animState) {
        super.setState(kind, animState);
        int frameId = -1;

        switch (kind) {
            case 6:
                frameId = 427;
                timer = 0;
                break;
            case 7:
                frameId = 394;
                setSpeed(10);
                timer = 30;
                break;
            case 14:
                frameId = 447;
                setSpeed(200);
                setScale(16);
                timer = 0;
                break;
        }

        setFrameId(frameId);
        setFrameIndex(frameId);
        setFlags(0x20, 0);
        group = 0;
        count = 0;
        effectId = 0;
        armed = false;
        setScale(256);
        setRadius(100);
    }

    /**
     * Assigns the ball to a group. A grouped kind 7 ball gets extra layers and is armed.
     */
    public final void setGroup(int kind) {
        this.group = kind;

        if (getKind() == 7 && kind != 0) {
            count = Sprite.randomRange(1, 2);
            setSpeed(150);
            armed = true;
        }
    }

    public final int getGroup() {
        return group;
    }

    public final void setEffectId(int kind) {
        this.effectId = kind;
    }

    /** Always collidable. */
    public final boolean isCollidable() {
        return true;
    }

    /**
     * Per-tick update: falling, bursting, springing back and swinging.
     */
    public final void update(GameView engine, int deltaTime) {
        super.update(engine, deltaTime);
        int state = getAnimState();

        switch (state) {
            case 9:
                if (isAnimating() != true) {
                    setRadius(2);
                    clearFlags();
                }

                return;
            case 12:
                applyForce(engine, 0, -58982400, 0);
                if (getHealth() <= 0) {
                    setHealth(0);
                    setAnimState(0);
                    engine.sendEvent(this, 1, 2);
                    setFlags(0x20, 0);
                }

                return;
            case 152:
                applyForce(engine, 0, -52428800, 0);
                if (getHealth() <= 0) {
                    setHealth(0);
                    resetEffects();
                    setDelay(1000);
                    setAnimState(9);
                }

                return;
            case 154:
                if (bounceLeft) {
                    this.posX = originX - (this.posX - originX);
                    bounceLeft = false;
                }

                if (bounceUp) {
                    this.posY = originY - (this.posY - originY);
                    bounceUp = false;
                }

                setMotion(64880, 0, 64880);
                applyForce(engine, 0, 0, 0);
                int offset = FixedMath.magnitude(originX - this.posX, originY - this.posY);
                if (offset < 131072) {
                    setFlags(0x20, 0);
                    setDelay(1000);
                    setAnimState(9);
                    return;
                }

                // far enough from the origin: hit whatever is in range
                if (offset > 262144) {
                    int[] box = scratchBounds;
                    fillBounds(box);
                    int matches = engine.queryInRange(box, 8, true, true);
                    if (matches > 0) {
                        Sprite[] nearby = engine.getVisibleObjects();

                        for (int i = 0; i < matches; ++i) {
                            if (nearby[i].handleKey(25)) {
                                nearby[i].onCollide(this, 25);
                            }
                        }

                        return;
                    }
                }

                return;
            case 155:
                if (getCooldown() <= 0) {
                    GameView gameView = GameView.getInstance();
                    Sprite player = Sprite.getPlayerSprite();
                    int kindId = getKind();
                    kindId = gameView.countOfKind(kindId);
                    if (kindId > 0) {
                        Sprite[] entities = gameView.getVisibleObjectsAlt();
                        int groupId = group;

                        for(int idx = 0; idx < kindId; ++idx) {
                            Ball ball = (Ball)entities[idx];
                            if (ball.group == groupId) {
                                ball.spawnBurst(player.isFacingRight());
                            }
                        }
                    }

                    return;
                } else {
                    GameView gameView = GameView.getInstance();
                    int kindId = getKind();
                    kindId = gameView.countOfKind(kindId);
                    if (kindId > 0) {
                        Sprite[] entities = gameView.getVisibleObjectsAlt();
                        int groupId = group;

                        for(int idx = 0; idx < kindId; ++idx) {
                            Ball ball = (Ball)entities[idx];
                            if (ball.group == groupId) {
                                ball.cooldown = 250 + Sprite.randomRange(-125, 125);
                                ball.swing = 0;
                                ball.swingDir = Sprite.randomBelow(50);
                                ball.setAnimState(156);
                            }
                        }
                    }

                    return;
                }
            case 156:
                cooldown = cooldown - deltaTime;
                if (cooldown <= 0) {
                    setAnimState(0);
                    return;
                }

                if (swingDir) {
                    swing += FixedMath.mul(deltaTime << 6, 2621440);
                    if (swing >= 65536) {
                        swingDir = false;
                    }
                } else {
                    swing -= FixedMath.mul(deltaTime << 6, 2621440);
                    if (swing <= -65536) {
                        swingDir = true;
                    }
                }

                return;
        }

    }

    /**
     * Renders the ball with its stacked layers and swing offset.
     */
    public final void paint(Graphics g, int posX, int posY) {
        if (getKind() == 7 && count > 0 && getAnimState() != 152 && getAnimState() != 9) {
            GameView gameView = GameView.getInstance();
            int[] offsets = Sprite.scratchBounds;
            readBounds(offsets, 0);
            if (getAnimState() == 156) {
                posX = gameView.clampX(originX + swing, gameView.getCameraXMin());
                posY = gameView.clampY(0, originY, gameView.getCameraYMin());
            }
            int layerStep = gameView.clampY(offsets[1], originY, gameView.getCameraYMin()) - posY;
            super.paint(g, posX, posY);

            for (int layer = 1; layer <= count; ++layer) {
                Renderer.draw(g, getImageId(), 0, posX, posY + layer * layerStep);
            }
        } else {
            if (getAnimState() == 156) {
                GameView gameView = GameView.getInstance();
                posX = gameView.clampX(originX + swing, gameView.getCameraXMin());
                posY = gameView.clampY(0, originY, gameView.getCameraYMin());
            }

            super.paint(g, posX, posY);
        }

    }

    /**
     * Kind 14 ignores hits while swinging; kind 6 ignores hit type 10.
     */
    public final boolean handleKey(int ch) {
        if (getKind() == 14) {
            if (super.handleKey(ch)) {
                if (this.getAnimState() == 156) {
                    return false;
                }

                return true;
            }

            return false;
        }

        if (getKind() == 6) {
            if (super.handleKey(ch)) {
                if (ch != 10) {
                    return true;
                }

                return false;
            }

            return false;
        }

        return super.handleKey(ch);
    }

    /**
     * Handles being hit. Two behaviors based on kind:
     * <ul>
     *   <li>Kind 6: knocked away from the hitter when the current level matches its group.
     *   <li>Kind 7/14: bursts (or triggers its group) and awards points.
     * </ul>
     */
    public final boolean onCollide(Sprite sprite, int shiftAmt) {
        Ball ball = this;
        boolean bouncyCondition = false;

        switch (getKind()) {
            case 6:
                bouncyCondition = GameView.getInstance().getCurrentLevel() == ball.group - 1;
                break;
        }

        if (bouncyCondition) {
            if (this.getAnimState() != 0 && getAnimState() != 154) {
                return false;
            }

            int turnSign = sprite.isFacingRight() ? -65536 : 65536;

            int dirX;
            int dirY;
            int dist;
            do {
                dirX = Sprite.getTrackY() + turnSign >> 1;
                dirY = Sprite.getTrackY();
                dist = FixedMath.magnitude(dirX, dirY);
            } while (dist <= 0);

            int inv = FixedMath.div(19660800, dist);
            setVelocity(FixedMath.mul(inv, dirX), 0, FixedMath.mul(inv, dirY));
            setAnimState(154);
            setFlags(0x40, 0);
            return true;
        }

        boolean destCondition = false;

        switch (getKind()) {
            case 7:
            case 14:
                destCondition = true;
        }

        if (destCondition) {
            if (this.getAnimState() != 0 && this.getAnimState() != 156) {
                return true;
            }

            setPower(SpriteFlags.getCounterA(shiftAmt));
            if (getKind() == 14) {
                setFrameId(449);
                setAnimState(155);
            } else if (getKind() == 7) {
                if (armed != false) {
                    setAnimState(155);
                    GameScreen.addScore(timer);
                } else {
                    if (getCooldown() > 0) {
                        return true;
                    }

                    spawnBurst(sprite.isFacingRight());
                    GameScreen.addScore(timer);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Spawns the burst effect and launches the ball; an armed kind 7 ball also
     * launches one child per extra layer.
     */
    private void spawnBurst(boolean shiftAmt) {
        if (effectId != 0) {
            int centerX = getCenterX();
            int centerY = getCenterY() + 65536;
            GameView.getInstance().spawnObject(centerX, 0, centerY, getLayer(), effectId, true);
        }
        switch (getKind()) {
            case 7: {
                int speedX = Sprite.signedValue(4587520, shiftAmt);
                if (armed != false) {
                    int[] bounds = Sprite.scratchBounds;
                    readBounds(bounds, 0);
                    int layerStep = bounds[1] - anchorY;

                    for (int layer = 1; layer < count; ++layer) {
                        Ball child = (Ball) GameView.getInstance().spawnObject(0, 0, 0, getLayer(), 7, true);
                        child.setFrameId(395);
                        child.setLocation(originX, anchorY + layer * layerStep, originY);
                        child.setVelocity(Sprite.randomRange(speedX, speedX << 1), 13107200, 0);
                        child.setAnimState(152);
                    }
                }

                setFrameId(395);
                setVelocity(speedX, 13107200, 0);
                break;
            }
            case 14: {
                setFrameId(448);
                int speedX = Sprite.randomRange(2293760, 4587520);
                int speedY = Sprite.randomRange(6553600, 13107200);
                setVelocity(Sprite.signedValue(speedX, shiftAmt), speedY, 0);
                break;
            }
        }

        setHealth(getHealth() + 1);
        setFlags(0, 0);
        setAnimState(152);
    }

    public final void onDragHorizontal(int direction) {
        if (this.getAnimState() == 154) {
            checkEdgeBounce(direction);
        }

    }

    public final void onDragVertical(int direction) {
        if (this.getAnimState() == 154) {
            checkEdgeBounce(direction);
        }

    }

    /**
     * Sets the bounce flags when the ball moves into the edge on the given side.
     */
    private void checkEdgeBounce(int direction) {
        int velX = this.getVelX();
        int velY = this.getVelY();

        switch (direction) {
            case 0:
                if (velX < 0) {
                    bounceLeft = true;
                }

                return;
            case 1:
                if (velX > 0) {
                    bounceLeft = true;
                }

                return;
            case 2:
                if (velY < 0) {
                    bounceUp = true;
                }

                return;
            case 3:
                if (velY > 0) {
                    bounceUp = true;
                }
        }

    }
}
