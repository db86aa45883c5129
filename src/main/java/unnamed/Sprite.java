/*
 * Models one game object whose position, hit box and implicit velocity are kept in 16.16 fixed
 * point, and moves it through the map with per-axis collision against other objects, tile walls
 * and section limits. Velocity is never stored: it is the difference between the current and
 * previous position, so savePrev, setVelocityPerSecond, scaleVelocity, moveStepped and moveBy all
 * shape motion by rewriting prevX, prevY and prevZ. moveBy splits a move into steps, z before x,
 * and each step asks slideZ or slideX for a correction that clears the box and fires contact, push
 * and section-edge callbacks on the objects involved. A short state number drives removal, path
 * following, freezing and hit immunity, while a SequencePlayer plays the animation whose mirrored
 * variant follows the facing bit in flags. Three static scratch arrays are shared by every
 * instance, so what one method leaves in them is only valid until the next method that fills them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Type id; this class gives types 96, 110, 94, 10 and 23 their own handling in init, paint,
     * setSpawnParam2, expiresWithAnim and isType23.
     */
    protected short type;
    private short variant;
    /**
     * Bit set read through hasFlag: 2 is required by isVisibleFlag and cleared on expiry, 4
     * enables drawShadow, 0x800 means facing right, 256 and 512 enable tile collision on x and z,
     * 32 and 64 clamp to the section on x and z, and 1024 ties the box to the map's screen area.
     */
    private int flags;
    /**
     * Hit points, but for type 96 paint reads it as the width of the drawn map strip in 16-pixel
     * columns, set through setSpawnParam2.
     */
    private short hp;
    private byte shadowWidth;
    /**
     * Negative slope of shadow size against height: drawShadow computes 65536 + shadowScale *
     * posY, so the shadow shrinks as posY grows and is skipped once that value reaches zero.
     */
    private static final int shadowScale = -FixedMath.div(65536, 39321600);
    /**
     * Starts at -1, which isRemoved counts as removed until init sets 0; 16 marks removal, 11
     * makes updateState return at once, 13 to 15 are path states and 17 is frozen.
     */
    private short state = -1;
    /**
     * Holds one saved state for freeze and unfreeze; saveState overwrites it, so only a single
     * level is kept.
     */
    private short savedState;
    protected int posX;
    protected int posY;
    protected int posZ;
    /**
     * Hit box offset and size in 16.16, relative to posX horizontally and to posZ vertically;
     * loadBox fills them and setFacingLocal mirrors boxLeft.
     */
    protected int boxLeft;
    protected int boxTop;
    protected int boxW;
    protected int boxH;
    /**
     * Previous position: pos minus prev is the per-tick velocity read by moveStepped and the delta
     * methods, so writing prev changes speed without moving the sprite.
     */
    protected int prevX;
    private int prevY;
    protected int prevZ;
    /**
     * Shared working buffers for bounds in [left, right, top, bottom] order; slideX and slideZ
     * fill both while looping over objects, so a caller must not keep data in them across a move.
     */
    protected static int[] scratchA;
    protected static int[] scratchB;
    /**
     * Bits this object exposes: another sprite collides with it when that sprite's collideMask
     * shares a bit, and is blocked by it in moveBy when that sprite's blockMask does.
     */
    private short category;
    protected short collideMask;
    protected short blockMask;
    /**
     * Path being followed and the index of the point now targeted; both are bytes, so values above
     * 127 wrap.
     */
    private byte pathIndex;
    private byte pathStep;
    private static int[] scratchC;
    private SequencePlayer anim;
    /**
     * Blink countdown, reduced by deltaTime in updateState and clamped at zero; while it is
     * positive isVisibleFlag alternates.
     */
    private short flashTimer;

    /**
     * Leaves state at -1 and flags at 0, so a sprite made here counts as removed and faces left
     * until init runs.
     */
    public Sprite() {
        this.anim = new SequencePlayer();
        this.flags = 0;
    }

    public Sprite(final int type, final int variant) {
        this();
        this.type = (short)type;
        this.variant = (short)variant;
    }

    /**
     * Resets a sprite for reuse: state 0, the default flag set, the shadow width from the data
     * store, visibility bit 2 and no blinking. 2912 is 0x800 | 0x200 | 0x100 | 0x40 | 0x20, so the
     * sprite starts facing right with tile collision and section clamping on both axes.
     */
    public void init(final int type, final int variant) {
        this.state = 0;
        this.type = (short)type;
        this.variant = (short)variant;
        this.flags = 2912;
        this.initShadow(type);
        this.flashTimer = 0;
        this.addFlags(2);
        // Type 110 starts sequence 391 once and then enters state 11, which updateState skips, so
        // that animation does not advance until the state changes.
        if (type == 110) {
            this.playAnimOnce(391);
            this.setState(11);
        }
    }

    public void setType(final int type) {
        this.type = (short)type;
    }

    public final int getType() {
        return this.type;
    }

    public boolean isDrawnByGrabber() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isStatic() {
        return false;
    }

    public boolean isHostile() {
        return false;
    }

    public final int getVariant() {
        return this.variant;
    }

    public final void addFlags(final int mask) {
        this.flags |= mask;
    }

    public final void clearFlags(final int mask) {
        this.flags &= ~mask;
    }

    public final boolean hasFlag(final int flag) {
        return (this.flags & flag) != 0x0;
    }

    public boolean isGrounded() {
        return false;
    }

    public void setSpawnParam1(final int value) {
    }

    /**
     * Only type 96 uses the value, as the strip width paint reads from hp; zero falls back to 4.
     */
    public void setSpawnParam2(final int value) {
        if (this.type == 96) {
            this.hp = (short)((value == 0) ? 4 : value);
        }
    }

    public void setStartDelay(final int value) {
    }

    public void onContact(final Sprite sprite) {
    }

    public void onContactWith(final Sprite sprite, final int side) {
    }

    public void onPush(final int side) {
    }

    public void onSectionEdge(final int side) {
    }

    /**
     * Bit 0x800 set means facing right; clear means facing left.
     */
    public final boolean isFacingLeft() {
        return (this.flags & 0x800) == 0x0;
    }

    public final void faceDirection(final int dx) {
        this.setFacing(dx < 0);
    }

    /**
     * True only when dx points the way the sprite faces; zero dx is never forward.
     */
    public final boolean isMovingForward(final int dx) {
        return (dx > 0 && !this.isFacingLeft()) || (dx < 0 && this.isFacingLeft());
    }

    public final void faceTarget(final Sprite sprite) {
        this.setFacing(sprite.posX < this.posX);
    }

    public final boolean isInFront(final Sprite sprite) {
        return (this.isFacingLeft() && sprite.posX < this.posX) || (!this.isFacingLeft() && sprite.posX > this.posX);
    }

    /**
     * Converts an offset authored for right-facing into the current facing by negating it when
     * facing left.
     */
    protected final int mirrorX(int value) {
        if (this.isFacingLeft()) {
            value = -value;
        }
        return value;
    }

    protected static int signed(final int value, final boolean negate) {
        if (negate) {
            return -value;
        }
        return value;
    }

    /**
     * True when this sprite faces the other: right of it and facing left, or at or left of its x
     * and facing right.
     */
    public final boolean isFacingToward(final Sprite sprite) {
        return this.isRightOf(sprite) == this.isFacingLeft();
    }

    public final boolean isRightOf(final Sprite sprite) {
        return sprite.posX < this.posX;
    }

    public final int getHp() {
        return this.hp;
    }

    /**
     * Integer percentage that truncates: hp 30 of a maximum 120 gives 25. The maximum comes from
     * getMaxHp, which returns 0 unless overridden.
     */
    public final int getHpPercent() {
        return this.hp * 100 / this.getMaxHp();
    }

    public final void setHp(final int hp) {
        this.hp = (short)hp;
    }

    public int getMaxHp() {
        return 0;
    }

    /**
     * Caps the new value at getMaxHp and reports old and new values to GameView so the change can
     * be shown.
     */
    public final void heal(final int amount) {
        final short oldHp = this.hp;
        this.hp = (short)Math.min(this.hp + amount, this.getMaxHp());
        GameView.getInstance().showHpGain(this, oldHp, this.hp);
    }

    /**
     * Subtracts with no floor, so hp can go negative; the result says whether the sprite is now at
     * or below zero, e.g. hp 3 minus 5 leaves -2 and returns true.
     */
    public final boolean takeDamage(final int amount) {
        final short oldHp = this.hp;
        this.hp -= (short)amount;
        GameView.getInstance().showHpLoss(this, oldHp, this.hp);
        return this.hp <= 0;
    }

    public boolean takeHit(final Sprite attacker, final int hitType) {
        return true;
    }

    public boolean canBeHit(final int hitType) {
        // Immune in states 5 through 9, 11, 13 and 15; hitType is not read here.
        return this.state != 11 && this.state != 13 && this.state != 15 && this.state != 5 && this.state != 7 && this.state != 6 && this.state != 8 && this.state != 9;
    }

    public int getHudIcon() {
        return -1;
    }

    public void onStart() {
    }

    public void onEnd() {
    }

    /**
     * Reads the shadow width from data-store entry 8 for the type, keeping only the integer part
     * of the 16.16 value, then enables shadow drawing with bit 4.
     */
    protected final void initShadow(final int type) {
        this.shadowWidth = (byte)(GameScreen.getInstance().getDataStore().lookupIntMapping(type, 8, -1) >> 16);
        this.addFlags(4);
    }

    /**
     * Draws a filled ellipse centred on (x, y), only for sprites with bit 4 that are currently
     * visible; width is shadowWidth and height is that scaled by 26214, both multiplied by the
     * height scale. At posY 0 the scale is 65536 and the width equals shadowWidth.
     */
    public void drawShadow(final Graphics graphics, final int x, final int y) {
        if (this.hasFlag(4) && this.isVisibleFlag()) {
            int scale;
            // the shadow shrinks as the sprite rises
            if ((scale = FixedMath.mul(Sprite.shadowScale, this.posY) + 65536) > 0) {
                final int width = FixedMath.mul(scale, this.shadowWidth << 16) >> 16;
                final int height = FixedMath.mul(scale, FixedMath.mul(this.shadowWidth << 16, 26214)) >> 16;
                final int left = x - (width >> 1);
                final int top = y + (FixedMath.mul(0, 39321) >> 16) - (height >> 1);
                Renderer.setColor(graphics, 10);
                graphics.fillArc(left, top, width + 1, height + 1, 0, 360);
            }
        }
    }

    /**
     * Same ellipse as drawShadow at full scale, sized from the data store by type without needing
     * an instance; a missing entry yields size 0.
     */
    public static void drawDot(final Graphics graphics, final int type, final int x, final int y) {
        final int size = GameScreen.getInstance().getDataStore().lookupIntMapping(type, 8, 0);
        final int width = FixedMath.mul(65536, size) >> 16;
        final int height = FixedMath.mul(65536, FixedMath.mul(size, 26214)) >> 16;
        final int left = x - (width >> 1);
        final int top = y - (height >> 1);
        Renderer.setColor(graphics, 10);
        graphics.fillArc(left, top, width + 1, height + 1, 0, 360);
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Overridable, and markRemoved, freeze, startPath and stepAlong go through it, while
     * restoreState writes the field directly.
     */
    public void setState(final int state) {
        this.state = (short)state;
    }

    public final void saveState() {
        this.savedState = this.state;
    }

    public final void restoreState() {
        this.state = this.savedState;
    }

    public final int getSavedState() {
        return this.savedState;
    }

    public final void markRemoved() {
        this.setState(16);
    }

    /**
     * The initial -1 also counts, so a constructed sprite that never ran init is treated as
     * removed.
     */
    public final boolean isRemoved() {
        return this.state == 16 || this.state == -1;
    }

    /**
     * Reads frame 0's box of the sequence into scratchA as whole units, converts it to 16.16 and
     * scales the vertical pair by 109226, the factor isInViewZ and slideZ also apply to vertical
     * view and section values.
     */
    protected final void loadBox(final int sequence) {
        Renderer.getFrameBox(scratchA, sequence, 0, 0);
        this.boxLeft = scratchA[0] << 16;
        this.boxTop = FixedMath.mul(scratchA[1] << 16, 109226);
        this.boxW = scratchA[2] << 16;
        this.boxH = FixedMath.mul(scratchA[3] << 16, 109226);
    }

    protected final void setCollision(final int category, final int mask) {
        this.category = (short)category;
        this.collideMask = (short)mask;
    }

    protected final void setBlockMask(final int mask) {
        this.blockMask = (short)mask;
    }

    /**
     * One-sided: only the other sprite's category is tested against this sprite's mask.
     */
    public final boolean collidesWith(final Sprite sprite) {
        return (sprite.category & this.collideMask) != 0x0;
    }

    /**
     * Decides which objects block this one during slideX and slideZ.
     */
    private boolean matchesMask(final Sprite sprite) {
        return (sprite.category & this.blockMask) != 0x0;
    }

    /**
     * Overridable, unlike setPosXZ and copyPos, which write the fields directly.
     */
    public void setPos(final int posX, final int posY, final int posZ) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
    }

    public final void setPosXZ(final int posX, final int posZ) {
        this.posX = posX;
        this.posZ = posZ;
    }

    public final void copyPos(final Sprite sprite) {
        this.posX = sprite.posX;
        this.posY = sprite.posY;
        this.posZ = sprite.posZ;
    }

    public final void setPosArray(final int[] pos) {
        this.posX = pos[0];
        this.posY = pos[1];
        this.posZ = pos[2];
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final int getPosZ() {
        return this.posZ;
    }

    public final int getPrevX() {
        return this.prevX;
    }

    public final int getPrevY() {
        return this.prevY;
    }

    public final int getPrevZ() {
        return this.prevZ;
    }

    public final void setPosX(final int posX) {
        this.posX = posX;
    }

    public final void setPosY(final int posY) {
        this.posY = posY;
    }

    public final void setPosZ(final int posZ) {
        this.posZ = posZ;
    }

    public final int getBoxLeft() {
        return this.boxLeft;
    }

    public final int getBoxTop() {
        return this.boxTop;
    }

    public final int getBoxW() {
        return this.boxW;
    }

    public final int getBoxH() {
        return this.boxH;
    }

    public final int getCategory() {
        return this.category;
    }

    public final int getCollideMask() {
        return this.collideMask;
    }

    /**
     * Unlike getBounds these ignore facing and return posX + boxLeft and posZ + boxTop as stored.
     */
    public final int getLeft() {
        return this.posX + this.boxLeft;
    }

    public final int getTop() {
        return this.posZ + this.boxTop;
    }

    /**
     * Zeroes the implicit velocity by making prev equal to pos.
     */
    protected final void savePrev() {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.prevZ = this.posZ;
    }

    /**
     * Places prev behind pos by each velocity scaled by 2184, so the next integration step carries
     * that velocity; pos is unchanged.
     */
    protected final void setVelocityPerSecond(final int velX, final int velY, final int velZ) {
        this.prevX = this.posX - FixedMath.mul(velX, 2184);
        this.prevY = this.posY - FixedMath.mul(velY, 2184);
        this.prevZ = this.posZ - FixedMath.mul(velZ, 2184);
    }

    protected final void bounceY(final int factor) {
        this.prevY = FixedMath.mul(this.posY - this.prevY, factor);
        this.posY = 1;
    }

    /**
     * Scales each axis' implicit velocity by moving prev along the pos-to-prev line: 32768 halves
     * the speed, 0 stops it and a negative factor reverses it.
     */
    protected final void scaleVelocity(final int scaleX, final int mapYToZ, final int scaleZ) {
        this.prevX = this.posX + FixedMath.mul(this.prevX - this.posX, scaleX);
        this.prevY = this.posY + FixedMath.mul(this.prevY - this.posY, mapYToZ);
        this.prevZ = this.posZ + FixedMath.mul(this.prevZ - this.posZ, scaleZ);
    }

    /**
     * Runs once per elapsed tick: x and z move through moveBy with collision at their current
     * velocity, while y integrates freely with accelY * 72 added each tick. moveBy rewrites prevX
     * and prevZ itself, so only prevY is saved here.
     */
    protected final void integrateVelocity(final GameView gameView, final int accelX, final int accelY, final int accelZ) {
        for (int steps = GameView.getElapsedTicks(), i = 0; i < steps; ++i) {
            final int dx = this.posX - this.prevX + FixedMath.mul(0, 72);
            final int dy = this.posY - this.prevY + FixedMath.mul(accelY, 72);
            this.moveBy(gameView, dx, this.posZ - this.prevZ + FixedMath.mul(0, 72));
            this.prevY = this.posY;
            this.posY += dy;
        }
    }

    /**
     * Verlet-style integration without collision: each tick the velocity pos - prev gains accel *
     * 72, prev takes the old pos and pos advances. Example: pos 10, prev 8 and an accel term of 1
     * give dx 3, then prev 10 and pos 13. Facing follows any nonzero x velocity.
     */
    protected final void moveStepped(final int accelX, final int accelY, final int accelZ) {
        for (int steps = GameView.getElapsedTicks(), i = 0; i < steps; ++i) {
            final int dx = this.posX - this.prevX + FixedMath.mul(accelX, 72);
            final int dy = this.posY - this.prevY + FixedMath.mul(accelY, 72);
            final int dz = this.posZ - this.prevZ + FixedMath.mul(accelZ, 72);
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.prevZ = this.posZ;
            this.posX += dx;
            this.posY += dy;
            this.posZ += dz;
            if (dx != 0) {
                this.faceDirection(dx);
            }
        }
    }

    /**
     * The per-tick velocity pos - prev scaled by 72, the same factor moveStepped applies to
     * acceleration.
     */
    protected final int deltaX() {
        return FixedMath.mul(this.posX - this.prevX, 72);
    }

    protected final int deltaY() {
        return FixedMath.mul(this.posY - this.prevY, 72);
    }

    protected final int deltaZ() {
        return FixedMath.mul(this.posZ - this.prevZ, 72);
    }

    /**
     * Writes [left, right, top, bottom] in world 16.16, mirroring the box about posX when facing
     * left. Example: posX 100, boxLeft -10, boxW 30 gives [90, 120] facing right and [80, 110]
     * facing left.
     */
    protected final void getBounds(final int[] bounds) {
        if (this.isFacingLeft()) {
            bounds[0] = this.posX + (-this.boxLeft - this.boxW);
            bounds[1] = this.posX - this.boxLeft;
        }
        else {
            bounds[0] = this.posX + this.boxLeft;
            bounds[1] = bounds[0] + this.boxW;
        }
        bounds[2] = this.posZ + this.boxTop;
        bounds[3] = bounds[2] + this.boxH;
    }

    /**
     * Same horizontal extent as getBounds; the vertical pair is scaled by 39321, the factor paint
     * and getAnimPointAtDepth also apply to z.
     */
    protected final void getMapBounds(final int[] bounds) {
        if (this.isFacingLeft()) {
            bounds[0] = this.posX + (-this.boxLeft - this.boxW);
            bounds[1] = this.posX - this.boxLeft;
        }
        else {
            bounds[0] = this.posX + this.boxLeft;
            bounds[1] = bounds[0] + this.boxW;
        }
        bounds[2] = FixedMath.mul(this.posZ + this.boxTop, 39321);
        bounds[3] = bounds[2] + FixedMath.mul(this.boxH, 39321);
    }

    /**
     * Splits each axis into steps of 16 << 15 plus a remainder, z first and then x, and calls
     * slideZ or slideX for every step; the first step that returns a nonzero correction ends that
     * axis and skips its remainder. Example: dx of 20 << 16 gives two steps of 8 << 16 and a rest
     * of 4 << 16. A zero dx or dz makes no calls for that axis.
     */
    public final void moveBy(final GameView gameView, final int dx, final int dz) {
        final TileMap tileMap = gameView.getMap();
        final int startX = this.posX;
        final int startZ = this.posZ;
        final int stepX = ((dx < 0) ? -16 : 16) << 15;
        final int stepZ = ((dz < 0) ? -16 : 16) << 15;
        int slideXAmount = 0;
        int slideZAmount = 0;
        final int stepCountX = FixedMath.div(dx, stepX) >> 16;
        final int stepCountZ = FixedMath.div(dz, stepZ) >> 16;
        final int restX = dx - stepX * stepCountX;
        final int restZ = dz - stepZ * stepCountZ;
        int blockedZ = 0;
        for (int i = 0; i < stepCountZ; ++i) {
            if (blockedZ != 0) {
                break;
            }
            slideZAmount = this.slideZ(gameView, tileMap, stepZ);
            this.posZ += stepZ + slideZAmount;
            if (slideZAmount != 0) {
                blockedZ = 1;
            }
        }
        if (restZ != 0 && blockedZ == 0) {
            slideZAmount = this.slideZ(gameView, tileMap, restZ);
            this.posZ += restZ + slideZAmount;
        }
        int blockedX = 0;
        for (int j = 0; j < stepCountX; ++j) {
            if (blockedX != 0) {
                break;
            }
            slideXAmount = this.slideX(gameView, tileMap, stepX);
            this.posX += stepX + slideXAmount;
            if (slideXAmount != 0) {
                blockedX = 1;
            }
        }
        if (restX != 0 && blockedX == 0) {
            slideXAmount = this.slideX(gameView, tileMap, restX);
            this.posX += restX + slideXAmount;
        }
        // Only the last step applied on an axis can carry a nonzero correction, so afterwards pos
        // - prev is the distance of the steps taken without their correction and the push is not
        // counted as velocity.
        this.prevX = startX + slideXAmount;
        this.prevZ = startZ + slideZAmount;
    }

    /**
     * True when flag 32 or 64 is set.
     */
    public final boolean isKeptInSection() {
        return this.hasFlag(96) || this.hasFlag(32) || this.hasFlag(64);
    }

    /**
     * Returns the x correction for shifting the box by dx: separation from blocking objects first,
     * then tile walls under flag 256, section edges under flag 32 and map edges under flag 1024.
     */
    private int slideX(final GameView gameView, final TileMap tileMap, final int dx) {
        this.getBounds(scratchA);
        scratchA[0] += dx;
        scratchA[1] += dx;
        int push = 0;
        int objectPush = 0;
        final int left = scratchA[0];
        final int right = scratchA[1];
        final Sprite[] objects = gameView.getObjects();
        for (int objectCount = gameView.getObjectCount(), i = 0; i < objectCount; ++i) {
            Sprite sprite;
            // Each blocking object is tested against the box already shifted by the push from
            // earlier objects, so pushes from several objects stack.
            if ((sprite = objects[i]) != this && this.matchesMask(sprite)) {
                scratchA[0] = left + objectPush;
                scratchA[1] = right + objectPush;
                sprite.getBounds(scratchB);
                if (SlotGrid.intersects(scratchA, scratchB)) {
                    final int overlap = SlotGrid.overlapDistance(scratchA, scratchB);
                    // Separates by the overlap plus 16384, a quarter unit of clearance, and tells
                    // both objects where they met: the one on the left gets side 1 and the one on
                    // the right side 0.
                    if (scratchA[0] < scratchB[0]) {
                        objectPush -= overlap + 16384;
                        this.onContactWith(sprite, 1);
                        sprite.onContactWith(this, 0);
                    }
                    else {
                        objectPush += overlap + 16384;
                        this.onContactWith(sprite, 0);
                        sprite.onContactWith(this, 1);
                    }
                }
            }
        }
        // Tile tests run in map space, so the world box is converted into scratchB and its
        // vertical span becomes the depth passed to the map.
        SlotGrid.toMapBounds(scratchB, scratchA);
        final int depth = scratchB[3] - scratchB[2];
        if (this.hasFlag(256)) {
            // The right edge is tested first, and the left edge only when the right one does not
            // collide, so at most one wall push and one onPush call happen per step.
            if (tileMap.collidesVertically(scratchB[1], scratchB[2], depth, 1)) {
                final int snapLeft = tileMap.snapLeft(scratchB[1], scratchB[2], depth, 1);
                final int wallX;
                if ((wallX = GameView.identity(snapLeft)) < scratchA[1] + 65536) {
                    // Keeps the right edge one unit (65536) left of the wall: with the wall at 99
                    // and the right edge at 100, push is -(100 - 99 + 1) = -2 units.
                    push = 0 - (scratchA[1] - wallX + 65536);
                    this.onPush(1);
                }
            }
            else {
                final int wallX;
                if (tileMap.collidesVertically(scratchB[0], scratchB[2], depth, 1) && (wallX = GameView.identity(tileMap.snapRight(scratchB[0], scratchB[2], depth, 1))) > scratchA[0]) {
                    push = wallX - scratchA[0];
                    this.onPush(0);
                }
            }
        }
        final int currentLevel = gameView.getCurrentLevel();
        if (this.hasFlag(32)) {
            int maxX = GameView.identity(tileMap.getSectionRight(currentLevel));
            int minX = GameView.identity(tileMap.getSectionLeft(currentLevel));
            // On a screen at least as wide as tall whose view is wider than the section, the clamp
            // moves to the view edge: the last section frees its left limit, any other its right
            // limit.
            if (gameView.canvas.getWidth() >= gameView.canvas.getHeight() && gameView.getViewRight() - gameView.getViewLeft() > maxX - minX) {
                if (gameView.getCurrentLevel() == gameView.getMap().getSectionCount() - 1) {
                    minX = gameView.getViewLeft();
                }
                else {
                    maxX = gameView.getViewRight();
                }
            }
            // Clamps the right edge one unit inside maxX, otherwise the left edge to minX; both
            // tests include the wall push already found.
            if (maxX <= scratchA[1] + push + 65536) {
                push -= scratchA[1] + push - maxX + 65536;
                this.onSectionEdge(1);
            }
            else if (minX >= scratchA[0] + push) {
                push += minX - scratchA[0] - push;
                this.onSectionEdge(0);
            }
        }
        // Keeps the left edge at or right of the map's worldX; when the right edge would pass one
        // screen width beyond it, the map scrolls right by the overflow instead of the sprite
        // being pushed.
        if (this.hasFlag(1024)) {
            final int worldX;
            if ((worldX = tileMap.getWorldX()) >= scratchA[0] + push) {
                push += worldX - scratchA[0] - push;
            }
            else {
                final int viewRight = worldX + (GameScreen.getInstance().getWidth() << 16);
                int overflow;
                if ((overflow = scratchA[1] + push + 65536 - viewRight) > 0) {
                    gameView.getMap().setPosition(worldX + overflow, gameView.getMap().getWorldY());
                }
            }
        }
        // Object and wall corrections add together into the one value moveBy applies.
        return push + objectPush;
    }

    /**
     * Same scheme as slideX on the vertical axis: sides 3 and 2, tile walls under flag 512
     * converted through GameView.mapYToZ, and the section top and bottom under flag 64.
     */
    private int slideZ(final GameView gameView, final TileMap tileMap, final int dz) {
        this.getBounds(scratchA);
        scratchA[2] += dz;
        scratchA[3] += dz;
        int push = 0;
        int objectPush = 0;
        final int top = scratchA[2];
        final int bottom = scratchA[3];
        final Sprite[] objects = gameView.getObjects();
        for (int objectCount = gameView.getObjectCount(), i = 0; i < objectCount; ++i) {
            Sprite sprite;
            if ((sprite = objects[i]) != this && this.matchesMask(sprite)) {
                scratchA[2] = top + objectPush;
                scratchA[3] = bottom + objectPush;
                sprite.getBounds(scratchB);
                if (SlotGrid.intersects(scratchA, scratchB)) {
                    // depth of the overlap along the z axis
                    final int overlap = (scratchA[2] >= scratchB[2] && scratchA[3] <= scratchB[3])
                            ? ((scratchA[2] - scratchB[2] <= scratchB[3] - scratchA[3]) ? scratchA[3] - scratchB[2] : scratchB[3] - scratchA[2])
                            : (scratchB[2] >= scratchA[2] && scratchB[3] <= scratchA[3])
                            ? ((scratchB[2] - scratchA[2] <= scratchA[3] - scratchB[3]) ? scratchB[3] - scratchA[2] : scratchA[3] - scratchB[2])
                            : (scratchA[2] <= scratchB[2] && scratchA[3] >= scratchB[2]) ? scratchA[3] - scratchB[2]
                            : (scratchA[2] <= scratchB[3] && scratchA[3] >= scratchB[3]) ? scratchB[3] - scratchA[2] : 0;
                    // A contained box takes the shorter way out and a partial overlap takes the
                    // shared span. Example: this box 10..20 inside 5..30 gives 10 - 5 <= 30 - 20,
                    // so overlap is 20 - 5 = 15 and, as 10 is not below 5, the box moves down by
                    // 15.25 to clear 30.
                    if (scratchA[2] < scratchB[2]) {
                        objectPush -= overlap + 16384;
                        this.onContactWith(sprite, 3);
                        sprite.onContactWith(this, 2);
                    }
                    else {
                        objectPush += overlap + 16384;
                        this.onContactWith(sprite, 2);
                        sprite.onContactWith(this, 3);
                    }
                }
            }
        }
        SlotGrid.toMapBounds(scratchB, scratchA);
        final int width = scratchB[1] - scratchB[0];
        if (this.hasFlag(512)) {
            // Bottom edge first, keeping it one unit above the wall found by snapUp; the top edge
            // is checked against snapDown only when the bottom is clear.
            if (tileMap.collidesHorizontally(scratchB[0], scratchB[3], width, 1)) {
                final int snapUp = tileMap.snapUp(scratchB[0], scratchB[3], width, 1);
                final int wallZ;
                if ((wallZ = GameView.mapYToZ(snapUp)) < scratchA[3] + 65536) {
                    push = 0 - (scratchA[3] - wallZ + 65536);
                    this.onPush(3);
                }
            }
            else {
                final int wallZ;
                if (tileMap.collidesHorizontally(scratchB[0], scratchB[2], width, 1) && (wallZ = GameView.mapYToZ(tileMap.snapDown(scratchB[0], scratchB[2], width, 1))) > scratchA[2]) {
                    push = 0 + (wallZ - scratchA[2]);
                    this.onPush(2);
                }
            }
        }
        if (this.hasFlag(64)) {
            final int sectionTop = gameView.getSectionTop();
            // Section limits come in the view's vertical units and are scaled by 109226 into z, as
            // in isInViewZ.
            final int minZ = FixedMath.mul(sectionTop, 109226);
            final int sectionBottom = gameView.getSectionBottom();
            final int maxZ = FixedMath.mul(sectionBottom, 109226);
            if (maxZ <= scratchA[3] + push + 65536) {
                push -= scratchA[3] + push - maxZ + 65536;
                this.onSectionEdge(3);
            }
            else if (minZ >= scratchA[2] + push) {
                push += minZ - scratchA[2] - push;
                this.onSectionEdge(2);
            }
        }
        return push + objectPush;
    }

    public void startPath(final int pathId) {
        this.startPath(pathId, false);
    }

    /**
     * Forward paths start by heading for point 1, reverse ones for the last point; state 13 or 14
     * records the direction and stepAlong sets 15 at the end.
     */
    public final void startPath(final int pathId, final boolean reverse) {
        this.pathIndex = (byte)pathId;
        if (reverse) {
            this.pathStep = (byte)(GameView.getInstance().getPathPointCount(this.pathIndex) - 1);
            this.setState(14);
        }
        else {
            this.pathStep = 1;
            this.setState(13);
        }
    }

    public final boolean isOnPath() {
        return this.state == 13 || this.state == 14 || this.state == 15;
    }

    public final boolean isAtPathEnd() {
        return this.state == 15;
    }

    public final int getPathStep() {
        return this.pathStep;
    }

    /**
     * Always steps forward through the point indices, whichever state startPath set.
     */
    protected final void moveAlong(final GameView gameView, final int deltaTime, final int speed) {
        this.stepAlong(gameView, deltaTime, speed, false);
    }

    /**
     * Targets point pathStep, faces it and moves one step; once the point is within one step,
     * tryStep returns false and the index advances, and running past either end sets state 15. The
     * sprite does not snap onto a point closer than one step.
     */
    protected final void stepAlong(final GameView gameView, final int deltaTime, final int speed, final boolean reverse) {
        gameView.getPathPoint(scratchC, this.pathIndex, this.pathStep);
        final int x = scratchC[0];
        final int z = scratchC[1];
        this.faceDirection(x - this.posX);
        if (!this.tryStep(deltaTime, x, z, speed)) {
            if (reverse) {
                --this.pathStep;
                if (this.pathStep < 0) {
                    this.setState(15);
                }
            }
            else {
                ++this.pathStep;
                if (this.pathStep >= gameView.getPathPointCount(this.pathIndex)) {
                    this.setState(15);
                }
            }
        }
    }

    protected final boolean tryStep(final int deltaTime, final int x, final int z, final int speed) {
        return this.tryStepRaw(deltaTime, x - this.posX, z - this.posZ, speed);
    }

    /**
     * Moves straight toward (dx, dz) by exactly speed * seconds, with seconds taken as deltaTime
     * << 6, when at least that far away; returns true only while the target stays farther than one
     * step. Example: a target 10 units away with a 4-unit step moves 4 and returns true; at 3
     * units nothing moves and false is returned.
     */
    protected final boolean tryStepRaw(final int deltaTime, final int dx, final int dz, final int speed) {
        final int seconds = deltaTime << 6;
        final int distance = FixedMath.magnitude(dx, dz);
        final int step = FixedMath.mul(speed, seconds);
        if (distance >= step) {
            final int scale = FixedMath.mul(FixedMath.div(speed, distance), seconds);
            final int moveX = FixedMath.mul(scale, dx);
            this.setPosXZ(this.posX + moveX, this.posZ + FixedMath.mul(scale, dz));
            this.updateWalkDirection(moveX);
        }
        return distance > step;
    }

    /**
     * Same as tryStep but the move passes through moveBy, so walls and objects can stop it.
     */
    protected final boolean tryStepWorld(final GameView gameView, final int deltaTime, final int x, final int z, final int speed) {
        return this.moveTowardOffset(gameView, deltaTime, x - this.posX, z - this.posZ, speed);
    }

    /**
     * The point to avoid is compared by the dot product of unit directions; above 16384 with the
     * target beyond avoidRadius, the aim becomes a point avoidRadius from the avoid point along
     * (dirZ, -dirX), the target direction turned a quarter. A zero distance to either point falls
     * back to a direct step.
     */
    protected final boolean tryStepAround(final GameView gameView, final int deltaTime, int x, int z, final int avoidX, final int avoidZ, final int avoidRadius, final int speed) {
        final int dx = x - this.posX;
        final int dz = z - this.posZ;
        final int avoidDx = avoidX - this.posX;
        final int avoidDz = avoidZ - this.posZ;
        final int distance = FixedMath.magnitude(dx, dz);
        final int avoidDistance = FixedMath.magnitude(avoidDx, avoidDz);
        if (distance == 0 || avoidDistance == 0) {
            return this.tryStepWorld(gameView, deltaTime, x, z, speed);
        }
        final int dirX = FixedMath.div(dx, distance);
        final int dirZ = FixedMath.div(dz, distance);
        final int avoidDirX = FixedMath.div(avoidDx, avoidDistance);
        final int avoidDirZ = FixedMath.div(avoidDz, avoidDistance);
        // both targets lie in roughly the same direction: aim beside the second one instead
        if (FixedMath.mul(dirX, avoidDirX) + FixedMath.mul(dirZ, avoidDirZ) > 16384 && distance > avoidRadius) {
            x = FixedMath.mul(dirZ, avoidRadius) + avoidX;
            z = FixedMath.mul(-dirX, avoidRadius) + avoidZ;
        }
        return this.tryStepWorld(gameView, deltaTime, x, z, speed);
    }

    /**
     * Dividing speed by distance gives a velocity of length speed along (dx, dz), which
     * moveWithCollision scales by seconds, so a free move covers exactly one step, as in
     * tryStepRaw.
     */
    protected final boolean moveTowardOffset(final GameView gameView, final int deltaTime, final int dx, final int dz, final int speed) {
        final int seconds = deltaTime << 6;
        final int distance = FixedMath.magnitude(dx, dz);
        final int step = FixedMath.mul(speed, seconds);
        if (distance >= step) {
            final int scale = FixedMath.div(speed, distance);
            this.moveWithCollision(gameView, deltaTime, FixedMath.mul(scale, dx), FixedMath.mul(scale, dz));
            this.updateWalkDirection(dx);
        }
        return distance > step;
    }

    /**
     * Converts a per-second velocity into this frame's distance, moves with collision and reverses
     * the walk animation when moving against the facing.
     */
    protected final void moveWithCollision(final GameView gameView, final int deltaTime, final int velX, final int velZ) {
        final int seconds = deltaTime << 6;
        final int dx = FixedMath.mul(velX, seconds);
        this.moveBy(gameView, dx, FixedMath.mul(velZ, seconds));
        this.updateWalkDirection(dx);
    }

    /**
     * Picks an offset of size speed across the line to the target, using the slope -dz/dx in four
     * bands; right is flipped when dx is negative, or dz in the steep band, so the turning sense
     * stays tied to where the target is. Example: a target straight to the right (dz 0) lands in
     * the middle band with right true, giving offsetZ -speed, a pure z move.
     */
    protected final void slideAlong(final GameView gameView, final int deltaTime, final int x, final int z, final int speed, boolean right) {
        final int dx = x - this.posX;
        final int dz = z - this.posZ;
        int offsetX = 0;
        int offsetZ = 0;
        final int slope = FixedMath.div(-dz, dx);
        if (slope >= -158217 && slope < -27145) {
            if (dx < 0) {
                right = !right;
            }
            if (right) {
                offsetX = speed;
                offsetZ = -speed;
            }
            else {
                offsetX = -speed;
                offsetZ = speed;
            }
        }
        else if (slope >= -27145 && slope < 27145) {
            if (dx < 0) {
                right = !right;
            }
            if (right) {
                offsetZ = -speed;
            }
            else {
                offsetZ = speed;
            }
        }
        else if (slope >= 27145 && slope < 158217) {
            if (dx < 0) {
                right = !right;
            }
            if (right) {
                offsetX = (offsetZ = -speed);
            }
            else {
                offsetX = speed;
                offsetZ = speed;
            }
        }
        else {
            if (dz < 0) {
                right = !right;
            }
            if (right) {
                offsetX = speed;
            }
            else {
                offsetX = -speed;
            }
        }
        this.moveTowardOffset(gameView, deltaTime, offsetX, offsetZ, speed);
    }

    /**
     * Plays the animation reversed while moving against the facing, e.g. facing left with dx > 0.
     */
    protected final void updateWalkDirection(final int dx) {
        if (this instanceof Sprite) {
            if (isFacingLeft()) {
                this.anim.setReversed(dx > 0);
            }
            else {
                this.anim.setReversed(dx < 0);
            }
        }
    }

    protected static BattleUnit getPlayerUnit() {
        return GameView.getInstance().getPlayer();
    }

    protected final boolean isBoxInViewX(final GameView gameView) {
        return this.isInViewX(gameView, true, 0);
    }

    /**
     * With wholeBox the entire box, unmirrored, must lie within the view; otherwise only posX is
     * tested. The third parameter is not read.
     */
    protected final boolean isInViewX(final GameView gameView, final boolean wholeBox, final int unused) {
        final int viewLeft = gameView.getViewLeft();
        final int viewRight = gameView.getViewRight();
        if (wholeBox) {
            final int left;
            if ((left = this.posX + this.boxLeft) >= viewLeft && left + this.boxW <= viewRight) {
                return true;
            }
        }
        else if (this.posX >= viewLeft && this.posX <= viewRight) {
            return true;
        }
        return false;
    }

    /**
     * View top and bottom are scaled by 109226 into z and the whole box must fit between them; the
     * last two parameters are not read.
     */
    protected final boolean isInViewZ(final GameView gameView, final boolean unused, final int unused2) {
        final int viewTop = FixedMath.mul(gameView.getViewTop(), 109226);
        final int viewBottom = FixedMath.mul(gameView.getViewBottom(), 109226);
        final int top;
        return (top = this.posZ + this.boxTop) >= viewTop && top + this.boxH <= viewBottom;
    }

    protected final boolean isInView(final GameView gameView) {
        return this.isInViewX(gameView, true, 0) && this.isInViewZ(gameView, true, 0);
    }

    /**
     * True when the facing-aware box lies wholly between the current section's left and right
     * limits.
     */
    protected final boolean isInSectionX(final GameView gameView) {
        final TileMap tileMap = gameView.getMap();
        final int currentLevel = gameView.getCurrentLevel();
        final int minX = GameView.identity(tileMap.getSectionLeft(currentLevel));
        final int maxX = GameView.identity(tileMap.getSectionRight(currentLevel));
        this.getBounds(scratchA);
        return scratchA[0] >= minX && scratchA[1] <= maxX;
    }

    /**
     * True once the box is wholly beyond the chosen edge: its right side left of the section's
     * left edge, or its left side right of the right edge.
     */
    protected final boolean isPastEdge(final GameView gameView, final boolean leftEdge) {
        final TileMap tileMap = gameView.getMap();
        final int currentLevel = gameView.getCurrentLevel();
        this.getBounds(scratchA);
        if (leftEdge) {
            return scratchA[1] < tileMap.getSectionLeft(currentLevel);
        }
        return scratchA[0] > tileMap.getSectionRight(currentLevel);
    }

    protected final boolean overlapsBox(final Sprite sprite) {
        this.getBounds(scratchA);
        sprite.getBounds(scratchB);
        return SlotGrid.intersects(scratchA, scratchB);
    }

    /**
     * Succeeds when GameScreen's randomPercent draw is below percent.
     */
    protected static boolean rollChance(final int percent) {
        return GameScreen.getInstance().randomPercent() < percent;
    }

    /** An animation speed (16.16, 65536 = as authored) from a percentage. */
    protected static int toSpeed(final int percent) {
        // Shifts before dividing to keep the fraction: 50 gives (50 << 16) / 100 = 32768.
        return (percent << 16) / 100;
    }

    /**
     * Accepts the bounds in either order by swapping them before calling randomInt.
     */
    protected static int randomRange(final int from, final int to) {
        if (to < from) {
            return GameScreen.getInstance().randomInt(to, from);
        }
        return GameScreen.getInstance().randomInt(from, to);
    }

    /**
     * Picks from 0 to max while avoiding exclude: at either end the other end's range is used, and
     * inside the range a 50 percent roll chooses the part below or above it. Example: max 4 and
     * exclude 2 draw from 0..1 or 3..4. An exclude outside 0..max uses the whole range.
     */
    protected final int pickRandomIndex(final int unused, final int max, final int exclude) {
        if (exclude == 0) {
            return randomRange(1, max);
        }
        if (exclude == max) {
            return randomRange(0, max - 1);
        }
        if (exclude > 0 && exclude < max) {
            if (rollChance(50)) {
                return randomRange(0, exclude - 1);
            }
            return randomRange(exclude + 1, max);
        }
        else {
            return randomRange(0, max);
        }
    }

    /**
     * A random value between -65536 and 65536, that is between -1.0 and 1.0 in 16.16.
     */
    protected static int randomSigned() {
        return GameScreen.getInstance().randomInt(-65536, 65536);
    }

    /**
     * A box-shaped test: both axis distances must be within their own range.
     */
    protected final boolean isNear(final Sprite sprite, final int rangeX, final int rangeZ) {
        return Math.abs(sprite.posX - this.posX) <= rangeX && Math.abs(sprite.posZ - this.posZ) <= rangeZ;
    }

    /**
     * Drops to whole units before squaring, because squaring a 16.16 distance overflows int;
     * radius 100 units compares dx*dx + dz*dz against 10000. Fractions are truncated.
     */
    protected final boolean isWithinRadius(final Sprite sprite, final int radius) {
        final int dx = sprite.posX - this.posX >> 16;
        final int dz = sprite.posZ - this.posZ >> 16;
        final int r = radius >> 16;
        return dx * dx + dz * dz <= r * r;
    }

    public boolean onObjectRemoved(final Sprite sprite) {
        return false;
    }

    protected final SequencePlayer getAnim() {
        return this.anim;
    }

    /**
     * State 11 skips everything, including blinking and animation. Types whose sprite ends with
     * its animation are hidden and marked removed once the sequence stops playing.
     */
    public void updateState(final GameView gameView, final int deltaTime) {
        if (this.state == 11) {
            return;
        }
        if (this.isBlinking()) {
            this.flashTimer -= (short)deltaTime;
            if (this.flashTimer < 0) {
                this.flashTimer = 0;
            }
        }
        this.anim.advance(deltaTime);
        if (!this.anim.isPlaying() && this.expiresWithAnim()) {
            this.clearFlags(2);
            this.setState(16);
        }
    }

    /**
     * Type 96 draws a strip of the tile map instead of an animation: for posX 160 << 16 and hp 4,
     * tileX is 10, srcX is (10 - 4) << 4 = 96 and the strip is 64 pixels wide, ending at x.
     */
    public void paint(final Graphics graphics, final int x, final int y) {
        if (this.type == 96) {
            final int tileX = this.posX >> 20;
            final int tileY = FixedMath.mul(this.posZ, 39321) >> 20;
            final int srcX = (tileX - this.hp) << 4;
            final int width = this.hp << 4;
            final int height = tileY + 1 << 4;
            GameView.getInstance().getMap().drawClipped(graphics, x - width, y - height, srcX, 0, width, height);
            return;
        }
        if (this.isVisibleFlag()) {
            this.anim.paint(graphics, x, y);
        }
    }

    public final int getAnimSequence() {
        return this.anim.getSequence();
    }

    /**
     * Mode 4 is the one setFacing re-applies to looping sequences and mode 0 to the rest; both
     * pick the mirrored id for the current facing.
     */
    protected void playAnim(final int sequence) {
        this.anim.setSequence(this.applyFacing(sequence), 4);
    }

    protected void playAnimOnce(final int sequence) {
        this.anim.setSequence(this.applyFacing(sequence), 0);
    }

    protected final void setAnimFrame(final int frame) {
        this.anim.setFrame(frame);
    }

    protected final void setAnimSpeed(final int speed) {
        this.anim.setSpeed(speed);
    }

    protected final boolean isAnimPlaying() {
        return this.anim.isPlaying();
    }

    protected final byte getAnimFrameByte() {
        return (byte)this.anim.getFrame();
    }

    /**
     * Fills box with box number index of the current frame through Renderer and returns Renderer's
     * result.
     */
    protected final boolean getAnimBox(final int[] box, final int index) {
        return Renderer.getFrameBox(box, this.anim.getSequence(), this.getAnimFrameByte(), index);
    }

    protected final boolean getAnimPoint(final int[] point, final int index) {
        return this.getAnimWorldPoint(point, index, false);
    }

    /**
     * Turns an animation point into world 16.16: x is offset from posX. With depthFromY the
     * frame's vertical value becomes a z offset and y stays posY; otherwise it is negated and
     * added to posY.
     */
    protected final boolean getAnimWorldPoint(final int[] point, final int index, final boolean depthFromY) {
        if (this.getAnimBox(point, index)) {
            point[0] = (point[0] << 16) + this.posX;
            if (depthFromY) {
                point[2] = (point[1] << 16) + this.posZ;
                point[1] = this.posY;
                return true;
            }
            point[1] = -(point[1] << 16) + this.posY;
            point[2] = this.posZ;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Like getAnimWorldPoint but shifted by dz in depth, adding dz to z and dz scaled by 39321 to
     * y.
     */
    protected final boolean getAnimPointAtDepth(final int[] point, final int index, final int dz) {
        if (this.getAnimBox(point, index)) {
            final int dy = FixedMath.mul(dz, 39321);
            point[0] = (point[0] << 16) + this.posX;
            point[1] = -(point[1] << 16) + this.posY + dy;
            point[2] = this.posZ + dz;
            return true;
        }
        return false;
    }

    /**
     * Acts only on a real change: mirrors the box, swaps the sequence for its mirrored id and
     * restores frame and offset so the animation continues where it was, keeping its looping or
     * one-shot mode.
     */
    public final void setFacing(final boolean faceLeft) {
        if (this.isFacingLeft() != faceLeft) {
            this.setFacingLocal(faceLeft);
            final int sequence = this.applyFacing(this.anim.getSequence());
            final byte frame = this.getAnimFrameByte();
            final int offset = this.anim.getOffset();
            if (this.anim.isLooping()) {
                this.anim.setSequence(sequence, 4);
                this.anim.setFrame(frame);
                this.anim.setOffset(offset);
            }
            else {
                this.anim.setSequence(sequence, 0);
                this.anim.setFrame(frame);
                this.anim.setOffset(offset);
            }
        }
    }

    /**
     * Mirrors boxLeft within the box width when the facing changes (boxLeft -10 with boxW 30
     * becomes -20), then sets or clears bit 0x800; the animation is left alone.
     */
    public final void setFacingLocal(final boolean faceLeft) {
        if (faceLeft != this.isFacingLeft()) {
            this.boxLeft = -(this.boxW + this.boxLeft);
        }
        if (!faceLeft) {
            this.flags |= 0x800;
        }
        else {
            this.flags &= 0xFFFFF7FF;
        }
    }

    /**
     * Left-facing sequences are the ids with bit 0x4000 set; facing right clears that bit.
     */
    public int applyFacing(final int sequence) {
        int result;
        if (this.isFacingLeft()) {
            result = (sequence | 0x4000);
        }
        else {
            result = (sequence & 0xFFFFBFFF);
        }
        return result;
    }

    public void enterFromSpawner(final int value) {
    }

    /**
     * Needs bit 2; while blinking, visibility alternates every 100 timer units, e.g. 250 gives 2,
     * even and shown, while 150 gives 1 and hidden.
     */
    public final boolean isVisibleFlag() {
        return this.hasFlag(2) && (!this.isBlinking() || this.flashTimer / 100 % 2 == 0);
    }

    public final boolean isBlinking() {
        return this.flashTimer > 0;
    }

    public final void setFlashTimer(final int time) {
        this.flashTimer = (short)time;
    }

    /**
     * Saves the current state before entering 17, so a second freeze saves 17 over the first saved
     * state; the value is not read.
     */
    public void freeze(final int value) {
        this.saveState();
        this.setState(17);
        this.anim.setSpeed(0);
    }

    public final boolean isFrozen() {
        return this.state == 17;
    }

    /**
     * Acts only from state 17, and sets speed back to 65536, the authored rate, rather than any
     * speed set before freezing.
     */
    public final void unfreeze() {
        if (this.state == 17) {
            this.restoreState();
            this.anim.setSpeed(65536);
        }
    }

    /**
     * Types 94 and 10 end with their animation in updateState.
     */
    public final boolean expiresWithAnim() {
        return this.type == 94 || this.type == 10;
    }

    public boolean isAlive() {
        return false;
    }

    public boolean isEnemy() {
        return false;
    }

    public boolean isWaveSpawner() {
        return false;
    }

    /**
     * Those same types qualify unless they are playing sequence 54.
     */
    public boolean canBeCleared() {
        return this.expiresWithAnim() && this.anim.getSequence() != 54;
    }

    /**
     * The second parameter is not read; the sequence plays once.
     */
    public final void startAnimWithCode(final int sequence, final boolean unused) {
        this.playAnimOnce(sequence);
    }

    public boolean hasStatusFlag() {
        return this.hasFlag(8);
    }

    public final boolean isType23() {
        return this.type == 23;
    }

    static {
        // Sized for [left, right, top, bottom] bounds and an [x, z] path point; every sprite
        // shares them.
        Sprite.scratchA = new int[4];
        Sprite.scratchB = new int[4];
        Sprite.scratchC = new int[2];
    }
}
