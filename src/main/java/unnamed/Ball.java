package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Level object of kind 6, 7 or 14.
 * <p>
 * Kind 6 can be knocked away by the player when the current level matches its
 * group, and slides away, bouncing off the edges, until it comes to rest. Kinds 7 and 14 burst into the air
 * when hit, award points and, when grouped, start the whole group swinging or
 * bursting together.
 * </p>
 */
public final class Ball extends Sprite {

    private int effectId; // kind of the object spawned above the ball when it bursts (0 = none)
    private boolean bounceX; // horizontal motion hit an edge; mirror prevX around posX (reverse the X speed) on the next tick
    private boolean bounceZ; // vertical motion hit an edge; mirror prevZ around posZ (reverse the Z speed) on the next tick
    private int points; // points awarded when the ball is hit
    private int group; // group id; balls sharing it react together
    private int count; // number of extra stacked layers drawn and spawned (kind 7)
    private int swingTimer; // remaining swing time in state 156
    private int swing; // horizontal swing offset while in state 156
    private boolean swingDir; // true while the swing moves forward
    private boolean armed; // kind 7 with a group: a hit triggers the whole group

    /**
     * Applies a new state and configures appearance, physics and collision flags.
     */
    public final void init(int kind, int animState) {
        // The base init runs first, and the per-kind settings below overwrite what it set.
        super.init(kind, animState);
        int frameId = -1;

        // For any other kind, frameId stays -1.
        switch (kind) {
            case 6:
                frameId = 427;
                points = 0;
                break;
            case 7:
                frameId = 394;
                setHp(10);
                points = 30;
                break;
            case 14:
                frameId = 447;
                setHp(200);
                addFlags(16);
                points = 0;
                break;
        }

        playAnimOnce(frameId);
        loadBox(frameId);
        setCollision(0x20, 0);
        // These fields are reset here, so setSpawnParam1 and setSpawnParam2 must be called after
        // init.
        group = 0;
        count = 0;
        effectId = 0;
        armed = false;
        addFlags(256);
        clearFlags(100);
    }

    /**
     * Assigns the ball to a group. A grouped kind 7 ball gets extra layers and is armed.
     */
    public final void setSpawnParam1(int groupId) {
        this.group = groupId;

        // Group 0 means ungrouped. Only a grouped kind 7 ball gets extra layers, 150 hp and the
        // armed flag.
        if (getType() == 7 && groupId != 0) {
            count = Sprite.randomRange(1, 2);
            setHp(150);
            armed = true;
        }
    }

    public final int getGroup() {
        return group;
    }

    public final void setSpawnParam2(int effectKind) {
        this.effectId = effectKind;
    }

    /** Always hostile. */
    public final boolean isHostile() {
        return true;
    }

    /**
     * Per-tick update: falling, bursting, springing back and swinging.
     */
    public final void updateState(GameView engine, int deltaTime) {
        super.updateState(engine, deltaTime);
        int state = getState();

        switch (state) {
            case 9:
                // State 9 waits for the current animation to finish, then removes the ball.
                if (isAnimPlaying() != true) {
                    clearFlags(2);
                    markRemoved();
                }

                return;
            case 12:
                integrateVelocity(engine, 0, -58982400, 0);
                // Reaching the ground ends the fall and returns the ball to rest in state 0.
                if (getPosY() <= 0) {
                    setPosY(0);
                    setState(0);
                    engine.spawnPair(this, 1, 2);
                    setCollision(0x20, 0);
                }

                return;
            case 152:
                integrateVelocity(engine, 0, -52428800, 0);
                // Landing from a burst leads to removal through state 9.
                if (getPosY() <= 0) {
                    setPosY(0);
                    savePrev();
                    setFlashTimer(1000);
                    setState(9);
                }

                return;
            case 154:
                if (bounceX) {
                    // Speed is the difference between pos and prev, so mirroring prev reverses it.
                    // Example: posX 10, prevX 12 gives prevX 8, so the next step is +2 instead of
                    // -2.
                    this.prevX = posX - (this.prevX - posX);
                    bounceX = false;
                }

                if (bounceZ) {
                    this.prevZ = posZ - (this.prevZ - posZ);
                    bounceZ = false;
                }

                // Damps X and Z motion each tick by the factor 64880 / 65536.
                scaleVelocity(64880, 0, 64880);
                integrateVelocity(engine, 0, 0, 0);
                int offset = FixedMath.magnitude(posX - this.prevX, posZ - this.prevZ);
                // Once the per-tick movement falls below 131072, the ball stops hitting and is
                // removed through state 9.
                if (offset < 131072) {
                    setCollision(0x20, 0);
                    setFlashTimer(1000);
                    setState(9);
                    return;
                }

                // still fast enough: hit whatever is in range
                if (offset > 262144) {
                    int[] box = scratchA;
                    getBounds(box);
                    int matches = engine.collectTargets(box, 8, true, true);
                    if (matches > 0) {
                        Sprite[] nearby = engine.getQueryResults();

                        for (int i = 0; i < matches; ++i) {
                            if (nearby[i].canBeHit(25)) {
                                nearby[i].takeHit(this, 25);
                            }
                        }

                        return;
                    }
                }

                return;
            case 155:
                if (getHp() <= 0) {
                    GameView gameView = GameView.getInstance();
                    Sprite player = Sprite.getPlayerUnit();
                    // The matches include this ball itself, since it has the same kind and group.
                    int sameKindCount = gameView.countByType(getType());
                    if (sameKindCount > 0) {
                        Sprite[] entities = gameView.getTypeMatches();

                        for(int idx = 0; idx < sameKindCount; ++idx) {
                            // The cast assumes every object of this kind is a Ball.
                            Ball ball = (Ball)entities[idx];
                            if (ball.group == group) {
                                // Every ball in the group flies in the direction the player faces,
                                // not the attacker.
                                ball.spawnBurst(player.isFacingLeft());
                            }
                        }
                    }

                    return;
                } else {
                    GameView gameView = GameView.getInstance();
                    int sameKindCount = gameView.countByType(getType());
                    if (sameKindCount > 0) {
                        Sprite[] entities = gameView.getTypeMatches();

                        for(int idx = 0; idx < sameKindCount; ++idx) {
                            Ball ball = (Ball)entities[idx];
                            if (ball.group == group) {
                                // Each ball gets its own swing time of 250 ± 125 and a random
                                // start direction, so the group does not swing in step.
                                ball.swingTimer = 250 + Sprite.randomRange(-125, 125);
                                ball.swing = 0;
                                ball.swingDir = Sprite.rollChance(50);
                                ball.setState(156);
                            }
                        }
                    }

                    return;
                }
            case 156:
                // When the swing time runs out, the ball returns to rest.
                swingTimer = swingTimer - deltaTime;
                if (swingTimer <= 0) {
                    setState(0);
                    return;
                }

                if (swingDir) {
                    swing += FixedMath.mul(deltaTime << 6, 2621440);
                    // The swing can pass ±65536 by up to one step before the direction flips.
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
    public final void paint(Graphics g, int screenX, int screenY) {
        // Flying (152) and dying (9) balls are drawn without their stacked layers.
        if (getType() == 7 && count > 0 && getState() != 152 && getState() != 9) {
            GameView gameView = GameView.getInstance();
            int[] offsets = Sprite.scratchA;
            getAnimPoint(offsets, 0);
            // While swinging, the draw position is recomputed from posX + swing at height 0, and
            // the screen position passed in is ignored.
            if (getState() == 156) {
                screenX = gameView.toScreenX(this.posX + swing, gameView.getScrollX());
                screenY = gameView.toScreenY(0, posZ, gameView.getScrollY());
            }
            // Each extra layer is drawn one step further, where the step is the screen distance to
            // animation point 0.
            int layerStep = gameView.toScreenY(offsets[1], posZ, gameView.getScrollY()) - screenY;
            super.paint(g, screenX, screenY);

            for (int layer = 1; layer <= count; ++layer) {
                Renderer.drawFrame(g, getAnimSequence(), 0, screenX, screenY + layer * layerStep);
            }
        } else {
            if (getState() == 156) {
                GameView gameView = GameView.getInstance();
                screenX = gameView.toScreenX(this.posX + swing, gameView.getScrollX());
                screenY = gameView.toScreenY(0, posZ, gameView.getScrollY());
            }

            super.paint(g, screenX, screenY);
        }

    }

    /**
     * Kind 14 ignores hits while swinging; kind 6 ignores hit type 10.
     */
    public final boolean canBeHit(int hitType) {
        if (getType() == 14) {
            if (super.canBeHit(hitType)) {
                if (this.getState() == 156) {
                    return false;
                }

                return true;
            }

            return false;
        }

        if (getType() == 6) {
            if (super.canBeHit(hitType)) {
                // Hit type 10 never moves a kind 6 ball.
                if (hitType != 10) {
                    return true;
                }

                return false;
            }

            return false;
        }

        return super.canBeHit(hitType);
    }

    /**
     * Handles being hit. Two behaviors based on kind:
     * <ul>
     *   <li>Kind 6: knocked away from the hitter when the current level matches its group.
     *   <li>Kind 7/14: bursts (or triggers its group) and awards points.
     * </ul>
     */
    public final boolean takeHit(Sprite attacker, int hitType) {
        boolean knockable = false;

        switch (getType()) {
            case 6:
                // Group 0 would require level -1.
                knockable = GameView.getInstance().getCurrentLevel() == group - 1;
                break;
        }

        if (knockable) {
            // A sliding ball can be hit again, and the hit gives it a new direction.
            if (this.getState() != 0 && getState() != 154) {
                return false;
            }

            int pushSign = attacker.isFacingLeft() ? -65536 : 65536;

            int dirX;
            int dirZ;
            int dist;
            do {
                // The shift binds after the addition, so the result is (random + pushSign) / 2.
                // This biases the push toward the attacker's facing.
                dirX = Sprite.randomSigned() + pushSign >> 1;
                dirZ = Sprite.randomSigned();
                dist = FixedMath.magnitude(dirX, dirZ);
            } while (dist <= 0);

            // Dividing by the length makes the speed 19660800 whatever the direction.
            int scale = FixedMath.div(19660800, dist);
            setVelocityPerSecond(FixedMath.mul(scale, dirX), 0, FixedMath.mul(scale, dirZ));
            setState(154);
            setCollision(0x40, 0);
            return true;
        }

        boolean bursts = false;

        switch (getType()) {
            case 7:
            case 14:
                bursts = true;
        }

        if (bursts) {
            // In any state other than rest or swinging, the hit is absorbed with no damage.
            if (this.getState() != 0 && this.getState() != 156) {
                return true;
            }

            takeDamage(SpriteFlags.getDamage(hitType));
            if (getType() == 14) {
                playAnimOnce(449);
                setState(155);
            } else if (getType() == 7) {
                // An armed ball goes to state 155 on every hit and scores each time. State 155
                // then bursts the group at 0 hp or sets it swinging otherwise.
                if (armed != false) {
                    setState(155);
                    GameScreen.addScore(points);
                } else {
                    // An unarmed ball scores only on the hit that brings it to 0 hp.
                    if (getHp() > 0) {
                        return true;
                    }

                    spawnBurst(attacker.isFacingLeft());
                    GameScreen.addScore(points);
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
    private void spawnBurst(boolean flyLeft) {
        if (effectId != 0) {
            int spawnX = getPosX();
            int spawnZ = getPosZ() + 65536;
            GameView.getInstance().createObject(spawnX, 0, spawnZ, getVariant(), effectId, true);
        }
        switch (getType()) {
            case 7: {
                int speedX = Sprite.signed(4587520, flyLeft);
                if (armed != false) {
                    int[] bounds = Sprite.scratchA;
                    getAnimPoint(bounds, 0);
                    // The layer step here is in world units from animation point 0, matching the
                    // layers drawn in paint.
                    int layerStep = bounds[1] - posY;

                    for (int layer = 1; layer <= count; ++layer) {
                        Ball child = (Ball) GameView.getInstance().createObject(0, 0, 0, getVariant(), 7, true);
                        child.playAnimOnce(395);
                        child.setPos(posX, posY + layer * layerStep, posZ);
                        // Each child's X speed lies between speedX and 2 * speedX.
                        child.setVelocityPerSecond(Sprite.randomRange(speedX, speedX << 1), 13107200, 0);
                        child.setState(152);
                    }
                }

                playAnimOnce(395);
                setVelocityPerSecond(speedX, 13107200, 0);
                break;
            }
            case 14: {
                playAnimOnce(448);
                int speedX = Sprite.randomRange(2293760, 4587520);
                int speedY = Sprite.randomRange(6553600, 13107200);
                setVelocityPerSecond(Sprite.signed(speedX, flyLeft), speedY, 0);
                break;
            }
        }

        // State 152 ends when posY <= 0, so the flight starts one unit above the ground.
        setPosY(getPosY() + 1);
        setCollision(0, 0);
        setState(152);
    }

    public final void onPush(int direction) {
        if (this.getState() == 154) {
            checkEdgeBounce(direction);
        }

    }

    public final void onSectionEdge(int direction) {
        if (this.getState() == 154) {
            checkEdgeBounce(direction);
        }

    }

    /**
     * Sets the bounce flags when the ball moves into the edge on the given side.
     */
    private void checkEdgeBounce(int direction) {
        // The deltas are the motion since the previous position. A bounce is flagged only when
        // moving into that edge, so a ball already moving away is not turned back.
        int velX = this.deltaX();
        int velZ = this.deltaZ();

        // Side 0 bounces negative X motion, 1 positive X, 2 negative Z and 3 positive Z.
        switch (direction) {
            case 0:
                if (velX < 0) {
                    bounceX = true;
                }

                return;
            case 1:
                if (velX > 0) {
                    bounceX = true;
                }

                return;
            case 2:
                if (velZ < 0) {
                    bounceZ = true;
                }

                return;
            case 3:
                if (velZ > 0) {
                    bounceZ = true;
                }
        }

    }
}
