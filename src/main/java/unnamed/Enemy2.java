package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * An enemy of kind 15, 16 or 17 that enters from outside the screen edge,
 * moves to a target x, performs its action and then leaves the screen again.
 * <ul>
 *   <li>Kind 15 jumps up at the target, attaches to the cursor and spawns a
 *       kind-18 {@link Combatant} while its probe bounds are set.</li>
 *   <li>Kind 16 hits the objects around it with hit type 32 once.</li>
 *   <li>Kind 17 registers itself with the player and queues a cursor event.</li>
 * </ul>
 * {@link #frames} holds the kind's frames by stage (0 = approach, 1 = action,
 * 2 = leaving).
 */
public final class Enemy2 extends Sprite {

    private static final int[] runFrames = new int[]{247, 246, 247}; // kind 16 frames
    private static final int[] spawnFrames = new int[]{10, 12, 10}; // kind 15 frames
    private static final int[] dieFrames = new int[]{249, 248, 249}; // kind 17 frames
    private int[] frames; // frame strip for this kind; assigned once in the constructor
    private int targetX; // x position where the approach stops
    private int timer; // kind 15: counts down each tick; reset to 4000 when attaching to the cursor
    private boolean spawnedChild; // kind 15: the Combatant has been spawned in the current state 201
    private int[] probe = new int[3]; // kind 15 bounds buffer handed to the spawned Combatant
    private boolean shaken; // kind 16: the area hit has already been done

    /**
     * Selects the kind's frame strip and shows its first frame.
     */
    public Enemy2(int kind, int animState) {
        super(kind, -1);
        this.setFlags(0, 0);
        this.setRadius(2);
        int[] frames = null; // frame strip selected per kind below

        switch (kind) {
            case 15:
                frames = spawnFrames;
                break;
            case 16:
                frames = runFrames;
                break;
            case 17:
                frames = dieFrames;
        }

        this.frames = frames;
        this.setFrameIndex(frames[0]);
    }

    /** Kind 15 is not drawn while in state 201. */
    public final void paint(Graphics graphics, int worldX, int worldY) {
        int mod = this.getAnimState();
        if (this.getKind() == 15 && mod == 201) {
            return;
        }

        super.paint(graphics, worldX, worldY);
    }

    /** Kind 15 is not drawn while in state 201. */
    public final void paintFront(Graphics graphics, int worldX, int worldY) {
        int mod = this.getAnimState();
        if (this.getKind() == 15 && mod == 201) {
            return;
        }

        super.paintFront(graphics, worldX, worldY);
    }

    /**
     * Per-tick state machine. States: 200 = approaching, 201 = acting,
     * 202 = leaving, 203 = kind 15 jumping, 204 = kind 15 knocked back.
     */
    public final void update(GameView context, int worldX) {
        super.update(context, worldX);
        int newState = this.getKind();
        if (!this.isAlive()) {
            return;
        }

        GameView context1;
        Enemy2 unit;
        int delta;
        if (newState == 15) {
            delta = worldX;
            context1 = context;
            unit = this;
            unit.timer = unit.timer - delta;
            unit.setFacing(context1.getCursor().isFacingRight());
            switch (unit.getAnimState()) {
                case 200:
                    if (unit.reachedTarget()) {
                        unit.setFrameId(11);
                        unit.setAnimState(203);
                        unit.setVelocity(0, 19660800, 0);
                    } else {
                        unit.advance(delta, 11141120);
                    }
                    break;
                case 201:
                    if (context1.isLocked()) {
                        unit.retreat(context1);
                    } else if (!unit.isFinished()) {
                        unit.setFrameId(12);
                        unit.setAnimState(201);
                        unit.spawnedChild = false;
                    } else if (!unit.spawnedChild && unit.readBounds(unit.probe, 0)) {
                        unit.spawnedChild = true;
                        Combatant attack = (Combatant) context1.spawnObject(0, 0, 0, unit.getLayer(), 18, true);
                        attack.setProbe(unit.probe);
                        attack.setSize(260, 40);
                        attack.attackTarget(unit.scaleOffset(13107200), 0, 0, unit);
                    }
                    break;
                case 202:
                    if (unit.passedEdge(context1)) {
                        unit.setRadius(2);
                        unit.setAnimState(0);
                    } else {
                        unit.advance(delta, 11141120);
                    }
                    break;
                case 203:
                    unit.applyForce(context1, 0, -58982400, 0);
                    if (unit.getTimeLeft() < 0) {
                        context1.getCursor().attach(unit);
                        context1.removeObject(unit);
                        unit.timer = 4000;
                        unit.setFrameId(12);
                        unit.setAnimState(201);
                        unit.spawnedChild = false;
                    }
                    break;
                case 204:
                    unit.applyForce(context1, 0, -58982400, 0);
                    if (unit.getHealth() < 0) {
                        unit.setFrameTarget(unit.frames[2]);
                        unit.setAnimState(202);
                        unit.setHealth(0);
                    }
            }

            return;
        }

        if (newState == 16) {
            delta = worldX;
            context1 = context;
            unit = this;
            switch (unit.getAnimState()) {
                case 200:
                    if (unit.reachedTarget()) {
                        unit.originX = unit.targetX;
                        unit.setFrameId(unit.frames[1]);
                        unit.setAnimState(201);
                        unit.shaken = false;
                    } else {
                        unit.advance(delta, 9175040);
                    }
                    break;
                case 201:
                    if (!unit.isFinished()) {
                        context1.removeObject(unit);
                        unit.setFrameTarget(unit.frames[2]);
                        unit.setFacing(!unit.isFacingRight());
                        unit.setAnimState(202);
                    } else if (!unit.shaken && unit.overlapsBounds(Sprite.scratchBounds, 0)) {
                        int matches = context1.queryObjectsAt(unit.originX, unit.originY, 9830400, 8);
                        if (matches > 0) {
                            Sprite[] objects = context1.getVisibleObjects();

                            for (int i = 0; i < matches; ++i) {
                                if (objects[i].handleKey(32)) {
                                    objects[i].onCollide(unit, 32);
                                }
                            }
                        }

                        context1.setDelay(500);
                        unit.shaken = true;
                    }
                    break;
                case 202:
                    if (unit.passedEdge(context1)) {
                        unit.setRadius(2);
                        unit.setAnimState(0);
                    } else {
                        unit.advance(delta, 9175040);
                    }
            }

            return;
        }

        delta = worldX;
        context1 = context;
        unit = this;
        switch (unit.getAnimState()) {
            case 200:
                if (unit.reachedTarget()) {
                    unit.originX = unit.targetX;
                    Sprite player = Sprite.getPlayerSprite();
                    player.register(unit);
                    context1.getCursor().queueEvent(10000, 7);
                    unit.setFrameId(unit.frames[1]);
                    unit.setAnimState(201);
                } else {
                    unit.advance(delta, 7864320);
                }
                break;
            case 201:
                int[] bounds = Sprite.scratchBounds;
                if (unit.getStepCount() > 0 && unit.overlapsBounds(bounds, 0) && !Sprite.getPlayerSprite().isFinished()) {
                    Sprite.getPlayerSprite().setFrameId(142);
                }

                if (!unit.isFinished()) {
                    context1.removeObject(unit);
                    context1.getCursor().clearBuffer();
                    unit.setFrameTarget(unit.frames[2]);
                    unit.setFacing(!unit.isFacingRight());
                    unit.setAnimState(202);
                }
                break;
            case 202:
                if (unit.passedEdge(context1)) {
                    unit.setRadius(2);
                    unit.setAnimState(0);
                } else {
                    unit.advance(delta, 7864320);
                }
        }

    }

    /**
     * Starts the approach: picks the facing and target x for the kind, places
     * the sprite just outside the screen edge it enters from and registers it
     * with the game view.
     */
    public final void launch(GameView context) {
        Sprite cursor = context.getCursor();
        this.setFrameTarget(this.frames[0]);
        this.setAnimState(200);
        int left = context.getTileMap().getLeftBound();
        int width = ((Canvas) GameScreen.getInstance()).getWidth();
        int right = left + (width << 16);
        int y;
        if (this.getKind() == 16) {
            this.targetX = context.getCameraXFixed() + context.getCameraXRight() >> 1;
            y = 26214400;
        } else if (this.getKind() == 17) {
            if (cursor.getCenterX() < left + right >> 1) {
                this.setFacing(true);
            } else {
                this.setFacing(false);
            }

            int[] size = Sprite.scratchBounds;
            Renderer.loadOffsets(size, 248, 0, 0);
            int offsetX = size[0] << 16;
            int offsetY = FixedMath.mul(size[1] << 16, 109226);
            this.targetX = cursor.getCenterX() - this.scaleOffset(offsetX);
            y = cursor.getCenterY() - offsetY;
        } else {
            this.setFacing(cursor.isFacingRight());
            this.targetX = cursor.getCenterX() + (!this.isFacingRight() ? -1048576 : 1048576);
            y = cursor.getCenterY() + 655360;
        }

        int startX = !this.isFacingRight() ? left - 2097152 : right + 2097152;
        this.setScale(2);
        this.setLocation(startX, 0, y + 1);
        context.enqueueSprite(this.getKind(), this, this);
    }

    /** Moves originX in the facing direction by the elapsed time times the speed. */
    private void advance(int speed, int length) {
        int var3 = speed << 6;
        if (this.isFacingRight()) {
            this.originX = this.originX - FixedMath.mul(var3, length);
        } else {
            this.originX = this.originX + FixedMath.mul(var3, length);
        }

    }

    /** True once originX has reached or passed targetX in the facing direction. */
    private boolean reachedTarget() {
        return (!this.isFacingRight() && this.originX >= this.targetX) || (this.isFacingRight() && this.originX <= this.targetX);
    }

    /**
     * Kind 15 is knocked back: turns around, jumps away and flushes the cursor.
     */
    public final void retreat(GameView context) {
        this.setFrameId(11);
        this.setAnimState(204);
        this.setFacing(!this.isFacingRight());
        this.setVelocity(this.scaleOffset(1966080), 9830400, 0);
        context.getCursor().flush();
    }

    /** True once the sprite has moved past the camera edge it is heading for. */
    private boolean passedEdge(GameView context) {
        if (this.isFacingRight()) {
            int width = this.originX + this.halfWidth + this.halfHeight;
            int minX = context.getCameraXFixed();
            if (width < minX) {
                return true;
            }
        } else {
            int edge = this.originX + this.halfWidth;
            int maxX = context.getCameraXRight();
            if (edge > maxX) {
                return true;
            }
        }

        return false;
    }
}
