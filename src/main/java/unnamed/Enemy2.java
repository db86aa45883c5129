package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy of kind 15, 16 or 17 that enters from outside the screen edge,
 * moves to a target x, performs its action and then leaves the screen again.
 * <ul>
 *   <li>Kind 15 jumps up at the target, attaches to the player and spawns a
 *       kind-18 {@link Combatant} while its probe bounds are set.</li>
 *   <li>Kind 16 hits the objects around it with hit type 32 once.</li>
 *   <li>Kind 17 registers itself with the player and queues a cursor event.</li>
 * </ul>
 * {@link #frames} holds the kind's frames by stage (0 = approach, 1 = action,
 * 2 = leaving).
 */
public final class Enemy2 extends Sprite {

    private static final int[] kind16Frames = new int[]{247, 246, 247}; // kind 16 frames
    private static final int[] kind15Frames = new int[]{10, 12, 10}; // kind 15 frames
    private static final int[] kind17Frames = new int[]{249, 248, 249}; // kind 17 frames
    private int[] frames; // frame strip for this kind; assigned once in the constructor
    private int targetX; // x position where the approach stops
    private int timer; // kind 15: counts down each tick; reset to 4000 when attaching to the player
    private boolean spawnedChild; // kind 15: the Combatant has been spawned in the current state 201
    private int[] probe = new int[3]; // kind 15 bounds buffer handed to the spawned Combatant
    private boolean shaken; // kind 16: the area hit has already been done

    /**
     * Selects the kind's frame strip and shows its first frame.
     */
    public Enemy2(int kind, int unused) {
        super(kind, -1);
        this.setCollision(0, 0);
        this.clearFlags(2);
        // Only kinds 15, 16 and 17 are valid. Any other kind leaves frames null, and frames[0]
        // below then throws NullPointerException.
        int[] frames = null; // frame strip selected per kind below

        switch (kind) {
            case 15:
                frames = kind15Frames;
                break;
            case 16:
                frames = kind16Frames;
                break;
            case 17:
                frames = kind17Frames;
        }

        this.frames = frames;
        this.loadBox(frames[0]);
    }

    /** Kind 15 is not drawn while in state 201. */
    public final void paint(Graphics graphics, int worldX, int worldY) {
        int state = this.getState();
        if (this.getType() == 15 && state == 201) {
            return;
        }

        super.paint(graphics, worldX, worldY);
    }

    /** Kind 15 is not drawn while in state 201. */
    public final void drawShadow(Graphics graphics, int worldX, int worldY) {
        int state = this.getState();
        if (this.getType() == 15 && state == 201) {
            return;
        }

        super.drawShadow(graphics, worldX, worldY);
    }

    /**
     * Per-tick state machine. States: 200 = approaching, 201 = acting,
     * 202 = leaving, 203 = kind 15 jumping, 204 = kind 15 knocked back.
     */
    public final void updateState(GameView context, int elapsed) {
        super.updateState(context, elapsed);
        int kind = this.getType();
        // Nothing happens until launch sets flag 2. Clearing flag 2 after leaving the screen stops
        // all updates.
        if (!this.hasFlag(2)) {
            return;
        }

        if (kind == 15) {
            this.timer = this.timer - elapsed;
            // Kind 15 always faces the same way as the player.
            this.setFacing(context.getPlayer().isFacingLeft());
            switch (this.getState()) {
                case 200:
                    if (this.reachedTarget()) {
                        this.playAnimOnce(11);
                        this.setState(203);
                        this.setVelocityPerSecond(0, 19660800, 0);
                    } else {
                        this.advance(elapsed, 11141120);
                    }
                    break;
                case 201:
                    if (!context.canAct()) {
                        this.retreat(context);
                    } else if (!this.isAnimPlaying()) {
                        // Restarting the action animation allows one new Combatant per animation
                        // cycle.
                        this.playAnimOnce(12);
                        this.setState(201);
                        this.spawnedChild = false;
                    } else if (!this.spawnedChild && this.getAnimPoint(this.probe, 0)) {
                        this.spawnedChild = true;
                        Combatant attack = (Combatant) context.createObject(0, 0, 0, this.getVariant(), 18, true);
                        attack.setPosArray(this.probe);
                        attack.setCollision(260, 40);
                        attack.launchAttack(this.mirrorX(13107200), 0, 0, this);
                    }
                    break;
                case 202:
                    if (this.passedEdge(context)) {
                        this.clearFlags(2);
                        this.setState(0);
                    } else {
                        this.advance(elapsed, 11141120);
                    }
                    break;
                case 203:
                    this.integrateVelocity(context, 0, -58982400, 0);
                    // Kind 15 attaches to the player at the top of the jump, once vertical motion
                    // turns downward.
                    if (this.deltaY() < 0) {
                        context.getPlayer().mount(this);
                        context.unfreezeOthers(this);
                        this.timer = 4000;
                        this.playAnimOnce(12);
                        this.setState(201);
                        this.spawnedChild = false;
                    }
                    break;
                case 204:
                    this.integrateVelocity(context, 0, -58982400, 0);
                    // Landing from the knock-back switches to leaving, with Y clamped to the
                    // ground.
                    if (this.getPosY() < 0) {
                        this.playAnim(this.frames[2]);
                        this.setState(202);
                        this.setPosY(0);
                    }
            }

            return;
        }

        if (kind == 16) {
            switch (this.getState()) {
                case 200:
                    if (this.reachedTarget()) {
                        // Snapping to the target removes any overshoot from the last step.
                        this.posX = this.targetX;
                        this.playAnimOnce(this.frames[1]);
                        this.setState(201);
                        this.shaken = false;
                    } else {
                        this.advance(elapsed, 9175040);
                    }
                    break;
                case 201:
                    if (!this.isAnimPlaying()) {
                        context.unfreezeOthers(this);
                        this.playAnim(this.frames[2]);
                        // Turning around sends the enemy back out the way it came.
                        this.setFacing(!this.isFacingLeft());
                        this.setState(202);
                    } else if (!this.shaken && this.getAnimBox(Sprite.scratchA, 0)) {
                        int matches = context.countNear(this.posX, this.posZ, 9830400, 8);
                        if (matches > 0) {
                            Sprite[] objects = context.getQueryResults();

                            for (int i = 0; i < matches; ++i) {
                                if (objects[i].canBeHit(32)) {
                                    objects[i].takeHit(this, 32);
                                }
                            }
                        }

                        // The shake starts even when nothing was in range.
                        context.startShake(500);
                        this.shaken = true;
                    }
                    break;
                case 202:
                    if (this.passedEdge(context)) {
                        this.clearFlags(2);
                        this.setState(0);
                    } else {
                        this.advance(elapsed, 9175040);
                    }
            }

            return;
        }

        switch (this.getState()) {
            case 200:
                if (this.reachedTarget()) {
                    this.posX = this.targetX;
                    BattleUnit player = Sprite.getPlayerUnit();
                    player.mount(this);
                    context.getPlayer().startDazed(10000, 7);
                    this.playAnimOnce(this.frames[1]);
                    this.setState(201);
                } else {
                    this.advance(elapsed, 7864320);
                }
                break;
            case 201:
                int[] bounds = Sprite.scratchA;
                // The player plays frame 142 only when it is not already animating and ticks have
                // elapsed.
                if (GameView.getElapsedTicks() > 0 && this.getAnimBox(bounds, 0) && !Sprite.getPlayerUnit().isAnimPlaying()) {
                    Sprite.getPlayerUnit().playAnimOnce(142);
                }

                if (!this.isAnimPlaying()) {
                    context.unfreezeOthers(this);
                    context.getPlayer().dismount();
                    this.playAnim(this.frames[2]);
                    this.setFacing(!this.isFacingLeft());
                    this.setState(202);
                }
                break;
            case 202:
                if (this.passedEdge(context)) {
                    this.clearFlags(2);
                    this.setState(0);
                } else {
                    this.advance(elapsed, 7864320);
                }
        }

    }

    /**
     * Starts the approach: picks the facing and target x for the kind, places
     * the sprite just outside the screen edge it enters from and registers it
     * with the game view.
     */
    public final void launch(GameView context) {
        Sprite player = context.getPlayer();
        this.playAnim(this.frames[0]);
        this.setState(200);
        int left = context.getViewLeft();
        int width = GameScreen.getInstance().getWidth();
        // The screen width is shifted into world units to give the right view edge.
        int right = left + (width << 16);
        int z;
        if (this.getType() == 16) {
            // The shift binds after the addition, so this is the midpoint of the view.
            this.targetX = context.getViewLeft() + context.getViewRight() >> 1;
            z = 26214400;
        } else if (this.getType() == 17) {
            // When the player is in the left half, the enemy faces left and so enters from the
            // right edge.
            if (player.getPosX() < left + right >> 1) {
                this.setFacing(true);
            } else {
                this.setFacing(false);
            }

            int[] box = Sprite.scratchA;
            Renderer.getFrameBox(box, 248, 0, 0);
            int offsetX = box[0] << 16;
            int offsetY = FixedMath.mul(box[1] << 16, 109226);
            this.targetX = player.getPosX() - this.mirrorX(offsetX);
            z = player.getPosZ() - offsetY;
        } else {
            this.setFacing(player.isFacingLeft());
            // Kind 15 stops 1048576 short of the player, on the side it enters from.
            this.targetX = player.getPosX() + (!this.isFacingLeft() ? -1048576 : 1048576);
            z = player.getPosZ() + 655360;
        }

        // The start point is 2097152 outside the edge opposite the facing direction.
        int startX = !this.isFacingLeft() ? left - 2097152 : right + 2097152;
        this.addFlags(2);
        this.setPos(startX, 0, z + 1);
        // Other objects stay frozen until the action ends and unfreezeOthers is called.
        context.freezeAllExcept(this.getType(), this, this);
    }

    /** Moves posX in the facing direction by the elapsed time times the speed. */
    private void advance(int elapsed, int speed) {
        int elapsedFixed = elapsed << 6;
        if (this.isFacingLeft()) {
            this.posX = this.posX - FixedMath.mul(elapsedFixed, speed);
        } else {
            this.posX = this.posX + FixedMath.mul(elapsedFixed, speed);
        }

    }

    /** True once posX has reached or passed targetX in the facing direction. */
    private boolean reachedTarget() {
        // Overshooting the target also counts as reached.
        return (!this.isFacingLeft() && this.posX >= this.targetX) || (this.isFacingLeft() && this.posX <= this.targetX);
    }

    /**
     * Kind 15 is knocked back: turns around, jumps away and lets the player go (dismount).
     */
    public final void retreat(GameView context) {
        this.playAnimOnce(11);
        this.setState(204);
        this.setFacing(!this.isFacingLeft());
        this.setVelocityPerSecond(this.mirrorX(1966080), 9830400, 0);
        context.getPlayer().dismount();
    }

    /** True once the sprite has moved past the camera edge it is heading for. */
    private boolean passedEdge(GameView context) {
        if (this.isFacingLeft()) {
            // The whole box must be past the edge before the enemy counts as gone.
            int rightEdge = this.posX + this.boxLeft + this.boxW;
            int minX = context.getViewLeft();
            if (rightEdge < minX) {
                return true;
            }
        } else {
            int leftEdge = this.posX + this.boxLeft;
            int maxX = context.getViewRight();
            if (leftEdge > maxX) {
                return true;
            }
        }

        return false;
    }
}
