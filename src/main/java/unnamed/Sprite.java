package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    protected short type;
    private short variant;
    private int flags;
    private short hp;
    private byte shadowWidth;
    private static final int shadowScale = -FixedMath.div(65536, 39321600);
    private short state = -1;
    private short savedState;
    protected int posX;
    protected int posY;
    protected int posZ;
    protected int boxLeft;
    protected int boxTop;
    protected int boxW;
    protected int boxH;
    protected int prevX;
    private int prevY;
    protected int prevZ;
    protected static int[] scratchA;
    protected static int[] scratchB;
    private short category;
    protected short collideMask;
    protected short blockMask;
    private byte pathIndex;
    private byte pathStep;
    private static int[] scratchC;
    private SequencePlayer anim;
    private short flashTimer;

    public Sprite() {
        this.anim = new SequencePlayer();
        this.flags = 0;
    }

    public Sprite(final int type, final int variant) {
        this();
        this.type = (short)type;
        this.variant = (short)variant;
    }

    public void init(final int x, final int y) {
        this.state = 0;
        this.type = (short)x;
        this.variant = (short)y;
        this.flags = 2912;
        this.initTilt(x);
        this.flashTimer = 0;
        this.addFlags(2);
        if (x == 110) {
            this.playAnimNoReverse(391);
            this.setState(11);
        }
    }

    public void setType(final int x) {
        this.type = (short)x;
    }

    public final int getType() {
        return this.type;
    }

    public boolean isSolid() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isStatic() {
        return false;
    }

    public boolean isCollidable() {
        return false;
    }

    public final int getVariant() {
        return this.variant;
    }

    public final void addFlags(final int n) {
        this.flags |= n;
    }

    public final void clearFlags(final int n) {
        this.flags &= ~n;
    }

    public final boolean hasFlag(final int n) {
        return (this.flags & n) != 0x0;
    }

    public boolean isGrounded() {
        return false;
    }

    public void onHit(final int n) {
    }

    public void onDamage(final int n) {
        if (this.type == 96) {
            this.hp = (short)((n == 0) ? 4 : n);
        }
    }

    public void onFrame(final int n) {
    }

    public void onContact(final Sprite sprite) {
    }

    public void onContactWith(final Sprite sprite, final int n) {
    }

    public void onPush(final int n) {
    }

    public void onMove(final int n) {
    }

    public final boolean isFacingRight() {
        return (this.flags & 0x800) == 0x0;
    }

    public final void faceDirection(final int n) {
        this.setFacing(n < 0);
    }

    public final boolean movingAway(final int n) {
        return (n > 0 && !this.isFacingRight()) || (n < 0 && this.isFacingRight());
    }

    public final void faceTarget(final Sprite sprite) {
        this.setFacing(sprite.posX < this.posX);
    }

    public final boolean isBehind(final Sprite sprite) {
        return (this.isFacingRight() && sprite.posX < this.posX) || (!this.isFacingRight() && sprite.posX > this.posX);
    }

    protected final int mirrorX(int n) {
        if (this.isFacingRight()) {
            n = -n;
        }
        return n;
    }

    protected static int signed(final int n, final boolean b) {
        if (b) {
            return -n;
        }
        return n;
    }

    public final boolean isSameFacing(final Sprite sprite) {
        return this.isLeftOf(sprite) == this.isFacingRight();
    }

    public final boolean isLeftOf(final Sprite sprite) {
        return sprite.posX < this.posX;
    }

    public final int getHp() {
        return this.hp;
    }

    public final int getHpPercent() {
        return this.hp * 100 / this.getMaxHp();
    }

    public final void setHp(final int n) {
        this.hp = (short)n;
    }

    public int getMaxHp() {
        return 0;
    }

    public final void heal(final int n) {
        final short hp = this.hp;
        this.hp = (short)Math.min(this.hp + n, this.getMaxHp());
        GameView.getInstance().updateBossStats(this, hp, this.hp);
    }

    public final boolean takeDamage(final int n) {
        final short hp = this.hp;
        this.hp -= (short)n;
        GameView.getInstance().setBossStats(this, hp, this.hp);
        return this.hp <= 0;
    }

    public boolean isTarget(final Sprite sprite, final int n) {
        return true;
    }

    public boolean canBeHit(final int n) {
        return this.state != 11 && this.state != 13 && this.state != 15 && this.state != 5 && this.state != 7 && this.state != 6 && this.state != 8 && this.state != 9;
    }

    public int getSize() {
        return -1;
    }

    public void onStart() {
    }

    public void onEnd() {
    }

    protected final void initTilt(final int n) {
        this.shadowWidth = (byte)(GameScreen.getInstance().getSpriteTable().lookupIntMapping(n, 8, -1) >> 16);
        this.addFlags(4);
    }

    public void drawShadow(final Graphics graphics, final int n, final int n2) {
        if (this.hasFlag(4) && this.isVisibleFlag()) {
            int n13;
            // the shadow shrinks as the sprite rises
            if ((n13 = FixedMath.mul(Sprite.shadowScale, this.posY) + 65536) > 0) {
                final int n4 = FixedMath.mul(n13, this.shadowWidth << 16) >> 16;
                final int n5 = FixedMath.mul(n13, FixedMath.mul(this.shadowWidth << 16, 26214)) >> 16;
                final int n6 = n - (n4 >> 1);
                final int n9 = n2 + (FixedMath.mul(0, 39321) >> 16) - (n5 >> 1);
                Renderer.setColor(graphics, 10);
                graphics.fillArc(n6, n9, n4 + 1, n5 + 1, 0, 360);
            }
        }
    }

    public static void drawDot(final Graphics graphics, final int n, final int n2, final int n3) {
        final int lookupIntMapping = GameScreen.getInstance().getSpriteTable().lookupIntMapping(n, 8, 0);
        final int n5 = FixedMath.mul(65536, lookupIntMapping) >> 16;
        final int n6 = FixedMath.mul(65536, FixedMath.mul(lookupIntMapping, 26214)) >> 16;
        final int n7 = n2 - (n5 >> 1);
        final int n8 = n3 - (n6 >> 1);
        Renderer.setColor(graphics, 10);
        graphics.fillArc(n7, n8, n5 + 1, n6 + 1, 0, 360);
    }

    public final int getState() {
        return this.state;
    }

    public void setState(final int n) {
        this.state = (short)n;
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

    public final void resetState() {
        this.setState(16);
    }

    public final boolean isRemoved() {
        return this.state == 16 || this.state == -1;
    }

    protected final void loadBox(final int n) {
        Renderer.getFrameBox(scratchA, n, 0, 0);
        this.boxLeft = scratchA[0] << 16;
        this.boxTop = FixedMath.mul(scratchA[1] << 16, 109226);
        this.boxW = scratchA[2] << 16;
        this.boxH = FixedMath.mul(scratchA[3] << 16, 109226);
    }

    protected final void setCollision(final int n, final int n2) {
        this.category = (short)n;
        this.collideMask = (short)n2;
    }

    protected final void setMask(final int n) {
        this.blockMask = (short)n;
    }

    public final boolean collidesWith(final Sprite sprite) {
        return (sprite.category & this.collideMask) != 0x0;
    }

    private boolean matchesMask(final Sprite sprite) {
        return (sprite.category & this.blockMask) != 0x0;
    }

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

    public final void setPosArray(final int[] array) {
        this.posX = array[0];
        this.posY = array[1];
        this.posZ = array[2];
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

    public final int getCollideW() {
        return this.category;
    }

    public final int getCollideMask() {
        return this.collideMask;
    }

    public final int getRight() {
        return this.posX + this.boxLeft;
    }

    public final int getBottom() {
        return this.posZ + this.boxTop;
    }

    protected final void savePrev() {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.prevZ = this.posZ;
    }

    protected final void interpolatePrev(final int n, final int n2, final int n3) {
        this.prevX = this.posX - FixedMath.mul(n, 2184);
        this.prevY = this.posY - FixedMath.mul(n2, 2184);
        this.prevZ = this.posZ - FixedMath.mul(n3, 2184);
    }

    protected final void alignY(final int n) {
        this.prevY = FixedMath.mul(this.posY - this.prevY, n);
        this.posY = 1;
    }

    protected final void lerpPos(final int n, final int n2, final int n3) {
        this.prevX = this.posX + FixedMath.mul(this.prevX - this.posX, n);
        this.prevY = this.posY + FixedMath.mul(this.prevY - this.posY, n2);
        this.prevZ = this.posZ + FixedMath.mul(this.prevZ - this.posZ, n3);
    }

    protected final void integrateVelocity(final GameView gameView, final int n, final int n2, final int n3) {
        for (int steps = GameView.getScrollTicks(), i = 0; i < steps; ++i) {
            final int n4 = this.posX - this.prevX + FixedMath.mul(0, 72);
            final int n5 = this.posY - this.prevY + FixedMath.mul(n2, 72);
            this.moveBy(gameView, n4, this.posZ - this.prevZ + FixedMath.mul(0, 72));
            this.prevY = this.posY;
            this.posY += n5;
        }
    }

    protected final void moveStepped(final int n, final int n2, final int n3) {
        for (int steps = GameView.getScrollTicks(), i = 0; i < steps; ++i) {
            final int n4 = this.posX - this.prevX + FixedMath.mul(n, 72);
            final int n5 = this.posY - this.prevY + FixedMath.mul(n2, 72);
            final int n6 = this.posZ - this.prevZ + FixedMath.mul(n3, 72);
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.prevZ = this.posZ;
            this.posX += n4;
            this.posY += n5;
            this.posZ += n6;
            if (n4 != 0) {
                this.faceDirection(n4);
            }
        }
    }

    protected final int deltaX() {
        return FixedMath.mul(this.posX - this.prevX, 72);
    }

    protected final int deltaY() {
        return FixedMath.mul(this.posY - this.prevY, 72);
    }

    protected final int deltaZ() {
        return FixedMath.mul(this.posZ - this.prevZ, 72);
    }

    protected final void getBounds(final int[] array) {
        if (this.isFacingRight()) {
            array[0] = this.posX + (-this.boxLeft - this.boxW);
            array[1] = this.posX - this.boxLeft;
        }
        else {
            array[0] = this.posX + this.boxLeft;
            array[1] = array[0] + this.boxW;
        }
        array[2] = this.posZ + this.boxTop;
        array[3] = array[2] + this.boxH;
    }

    protected final void getBoundsAlt(final int[] array) {
        if (this.isFacingRight()) {
            array[0] = this.posX + (-this.boxLeft - this.boxW);
            array[1] = this.posX - this.boxLeft;
        }
        else {
            array[0] = this.posX + this.boxLeft;
            array[1] = array[0] + this.boxW;
        }
        array[2] = FixedMath.mul(this.posZ + this.boxTop, 39321);
        array[3] = array[2] + FixedMath.mul(this.boxH, 39321);
    }

    public final void moveBy(final GameView gameView, final int n, final int n2) {
        final TileMap tileMap = gameView.getMap();
        final int posX = this.posX;
        final int posZ = this.posZ;
        final int n3 = ((n < 0) ? -16 : 16) << 15;
        final int n4 = ((n2 < 0) ? -16 : 16) << 15;
        int slideXAmount = 0;
        int slideZAmount = 0;
        final int n5 = FixedMath.div(n, n3) >> 16;
        final int n6 = FixedMath.div(n2, n4) >> 16;
        final int n7 = n - n3 * n5;
        final int n8 = n2 - n4 * n6;
        int n9 = 0;
        for (int i = 0; i < n6; ++i) {
            if (n9 != 0) {
                break;
            }
            slideZAmount = this.slideZ(gameView, tileMap, n4);
            this.posZ += n4 + slideZAmount;
            if (slideZAmount != 0) {
                n9 = 1;
            }
        }
        if (n8 != 0 && n9 == 0) {
            slideZAmount = this.slideZ(gameView, tileMap, n8);
            this.posZ += n8 + slideZAmount;
        }
        int n10 = 0;
        for (int j = 0; j < n5; ++j) {
            if (n10 != 0) {
                break;
            }
            slideXAmount = this.slideX(gameView, tileMap, n3);
            this.posX += n3 + slideXAmount;
            if (slideXAmount != 0) {
                n10 = 1;
            }
        }
        if (n7 != 0 && n10 == 0) {
            slideXAmount = this.slideX(gameView, tileMap, n7);
            this.posX += n7 + slideXAmount;
        }
        this.prevX = posX + slideXAmount;
        this.prevZ = posZ + slideZAmount;
    }

    public final boolean isClimbing() {
        return this.hasFlag(96) || this.hasFlag(32) || this.hasFlag(64);
    }

    private int slideX(final GameView gameView, final TileMap tileMap, int n) {
        this.getBounds(scratchA);
        scratchA[0] += n;
        scratchA[1] += n;
        int n5 = 0;
        int n6 = 0;
        final int n7 = scratchA[0];
        final int n8 = scratchA[1];
        final Sprite[] objects = gameView.getObjects();
        for (int objectCount = gameView.getObjectCount(), i = 0; i < objectCount; ++i) {
            Sprite sprite;
            if ((sprite = objects[i]) != this && this.matchesMask(sprite)) {
                scratchA[0] = n7 + n6;
                scratchA[1] = n8 + n6;
                sprite.getBounds(scratchB);
                if (SlotGrid.intersects(scratchA, scratchB)) {
                    n = SlotGrid.overlapDistance(scratchA, scratchB);
                    if (scratchA[0] < scratchB[0]) {
                        n6 -= n + 16384;
                        this.onContactWith(sprite, 1);
                        sprite.onContactWith(this, 0);
                    }
                    else {
                        n6 += n + 16384;
                        this.onContactWith(sprite, 0);
                        sprite.onContactWith(this, 1);
                    }
                }
            }
        }
        SlotGrid.copyBounds(scratchB, scratchA);
        n = scratchB[3] - scratchB[2];
        if (this.hasFlag(256)) {
            if (tileMap.collidesVertically(scratchB[1], scratchB[2], n, 1)) {
                final int snapLeft = tileMap.snapLeft(scratchB[1], scratchB[2], n, 1);
                final int levelTop;
                if ((levelTop = GameView.identity(snapLeft)) < scratchA[1] + 65536) {
                    n5 = 0 - (scratchA[1] - levelTop + 65536);
                    this.onPush(1);
                }
            }
            else {
                final int levelTop2;
                if (tileMap.collidesVertically(scratchB[0], scratchB[2], n, 1) && (levelTop2 = GameView.identity(tileMap.snapRight(scratchB[0], scratchB[2], n, 1))) > scratchA[0]) {
                    n5 = levelTop2 - scratchA[0];
                    this.onPush(0);
                }
            }
        }
        final int currentLevel = gameView.getCurrentLevel();
        if (this.hasFlag(32)) {
            int n11 = GameView.identity(tileMap.getObjectScrollMaxX(currentLevel));
            int cameraXFixed = GameView.identity(tileMap.getObjectScrollMinX(currentLevel));
            if (gameView.canvas.getWidth() >= gameView.canvas.getHeight() && gameView.getViewRight() - gameView.getViewLeft() > n11 - cameraXFixed) {
                if (gameView.getCurrentLevel() == gameView.getMap().getObjectCount() - 1) {
                    cameraXFixed = gameView.getViewLeft();
                }
                else {
                    n11 = gameView.getViewRight();
                }
            }
            if (n11 <= scratchA[1] + n5 + 65536) {
                n5 -= scratchA[1] + n5 - n11 + 65536;
                this.onMove(1);
            }
            else if (cameraXFixed >= scratchA[0] + n5) {
                n5 += cameraXFixed - scratchA[0] - n5;
                this.onMove(0);
            }
        }
        if (this.hasFlag(1024)) {
            final int worldX;
            if ((worldX = tileMap.getWorldX()) >= scratchA[0] + n5) {
                n5 += worldX - scratchA[0] - n5;
            }
            else {
                final int n12 = worldX + (GameScreen.getInstance().getWidth() << 16);
                int n13;
                if ((n13 = scratchA[1] + n5 + 65536 - n12) > 0) {
                    gameView.getMap().setPosition(worldX + n13, gameView.getMap().getWorldY());
                }
            }
        }
        return n5 + n6;
    }

    private int slideZ(final GameView gameView, final TileMap tileMap, int n) {
        this.getBounds(scratchA);
        scratchA[2] += n;
        scratchA[3] += n;
        int n5 = 0;
        int n6 = 0;
        final int n7 = scratchA[2];
        final int n8 = scratchA[3];
        final Sprite[] objects = gameView.getObjects();
        for (int objectCount = gameView.getObjectCount(), i = 0; i < objectCount; ++i) {
            Sprite sprite;
            if ((sprite = objects[i]) != this && this.matchesMask(sprite)) {
                scratchA[2] = n7 + n6;
                scratchA[3] = n8 + n6;
                sprite.getBounds(scratchB);
                if (SlotGrid.intersects(scratchA, scratchB)) {
                    // depth of the overlap along the z axis
                    n = (scratchA[2] >= scratchB[2] && scratchA[3] <= scratchB[3])
                            ? ((scratchA[2] - scratchB[2] <= scratchB[3] - scratchA[3]) ? scratchA[3] - scratchB[2] : scratchB[3] - scratchA[2])
                            : (scratchB[2] >= scratchA[2] && scratchB[3] <= scratchA[3])
                            ? ((scratchB[2] - scratchA[2] <= scratchA[3] - scratchB[3]) ? scratchB[3] - scratchA[2] : scratchA[3] - scratchB[2])
                            : (scratchA[2] <= scratchB[2] && scratchA[3] >= scratchB[2]) ? scratchA[3] - scratchB[2]
                            : (scratchA[2] <= scratchB[3] && scratchA[3] >= scratchB[3]) ? scratchB[3] - scratchA[2] : 0;
                    if (scratchA[2] < scratchB[2]) {
                        n6 -= n + 16384;
                        this.onContactWith(sprite, 3);
                        sprite.onContactWith(this, 2);
                    }
                    else {
                        n6 += n + 16384;
                        this.onContactWith(sprite, 2);
                        sprite.onContactWith(this, 3);
                    }
                }
            }
        }
        SlotGrid.copyBounds(scratchB, scratchA);
        n = scratchB[1] - scratchB[0];
        if (this.hasFlag(512)) {
            if (tileMap.collidesHorizontally(scratchB[0], scratchB[3], n, 1)) {
                final int snapUp = tileMap.snapUp(scratchB[0], scratchB[3], n, 1);
                final int levelBottom;
                if ((levelBottom = GameView.scaleY(snapUp)) < scratchA[3] + 65536) {
                    n5 = 0 - (scratchA[3] - levelBottom + 65536);
                    this.onPush(3);
                }
            }
            else {
                final int levelBottom2;
                if (tileMap.collidesHorizontally(scratchB[0], scratchB[2], n, 1) && (levelBottom2 = GameView.scaleY(tileMap.snapDown(scratchB[0], scratchB[2], n, 1))) > scratchA[2]) {
                    n5 = 0 + (levelBottom2 - scratchA[2]);
                    this.onPush(2);
                }
            }
        }
        if (this.hasFlag(64)) {
            final int levelRight = gameView.getSectionTop();
            final int mul = FixedMath.mul(levelRight, 109226);
            final int levelBottom3 = gameView.getSectionBottom();
            final int mul2 = FixedMath.mul(levelBottom3, 109226);
            if (mul2 <= scratchA[3] + n5 + 65536) {
                n5 -= scratchA[3] + n5 - mul2 + 65536;
                this.onMove(3);
            }
            else if (mul >= scratchA[2] + n5) {
                n5 += mul - scratchA[2] - n5;
                this.onMove(2);
            }
        }
        return n5 + n6;
    }

    public void startAnim(final int n) {
        this.startAnim(n, false);
    }

    public final void startAnim(final int n, final boolean b) {
        this.pathIndex = (byte)n;
        if (b) {
            this.pathStep = (byte)(GameView.getInstance().getPathInfo(this.pathIndex) - 1);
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

    public final boolean isStunned() {
        return this.state == 15;
    }

    public final int getPathStep() {
        return this.pathStep;
    }

    protected final void moveAlong(final GameView gameView, final int n, final int n2) {
        this.stepAlong(gameView, n, n2, false);
    }

    protected final void stepAlong(final GameView gameView, final int n, final int n2, final boolean b) {
        gameView.getPathPoint(scratchC, this.pathIndex, this.pathStep);
        final int n3 = scratchC[0];
        final int n4 = scratchC[1];
        this.faceDirection(n3 - this.posX);
        if (!this.tryStep(n, n3, n4, n2)) {
            if (b) {
                --this.pathStep;
                if (this.pathStep < 0) {
                    this.setState(15);
                }
            }
            else {
                ++this.pathStep;
                if (this.pathStep >= gameView.getPathInfo(this.pathIndex)) {
                    this.setState(15);
                }
            }
        }
    }

    protected final boolean tryStep(final int n, final int n2, final int n3, final int n4) {
        return this.tryStepRaw(n, n2 - this.posX, n3 - this.posZ, n4);
    }

    protected final boolean tryStepRaw(final int n, final int n2, final int n3, final int n4) {
        final int n5 = n << 6;
        final int magnitude = FixedMath.magnitude(n2, n3);
        final int mul = FixedMath.mul(n4, n5);
        if (magnitude >= mul) {
            final int mul2 = FixedMath.mul(FixedMath.div(n4, magnitude), n5);
            final int mul3 = FixedMath.mul(mul2, n2);
            this.setPosXZ(this.posX + mul3, this.posZ + FixedMath.mul(mul2, n3));
            this.updateWalkDirection(mul3);
        }
        return magnitude > mul;
    }

    protected final boolean tryStepWorld(final GameView gameView, final int n, final int n2, final int n3, final int n4) {
        return this.moveTowardOffset(gameView, n, n2 - this.posX, n3 - this.posZ, n4);
    }

    protected final boolean tryStepWorldRaw(final GameView gameView, final int n, int n2, int n3, final int n4, final int n5, final int n6, final int n7) {
        final int n8 = n2 - this.posX;
        final int n9 = n3 - this.posZ;
        final int n10 = n4 - this.posX;
        final int n11 = n5 - this.posZ;
        final int magnitude = FixedMath.magnitude(n8, n9);
        final int magnitude2 = FixedMath.magnitude(n10, n11);
        if (magnitude == 0 || magnitude2 == 0) {
            return this.tryStepWorld(gameView, n, n2, n3, n7);
        }
        final int div = FixedMath.div(n8, magnitude);
        final int div2 = FixedMath.div(n9, magnitude);
        final int div3 = FixedMath.div(n10, magnitude2);
        final int div4 = FixedMath.div(n11, magnitude2);
        // both targets lie in roughly the same direction: aim beside the second one instead
        if (FixedMath.mul(div, div3) + FixedMath.mul(div2, div4) > 16384 && magnitude > n6) {
            n2 = FixedMath.mul(div2, n6) + n4;
            n3 = FixedMath.mul(-div, n6) + n5;
        }
        return this.tryStepWorld(gameView, n, n2, n3, n7);
    }

    protected final boolean moveTowardOffset(final GameView gameView, final int n, final int n2, final int n3, final int n4) {
        final int n5 = n << 6;
        final int magnitude = FixedMath.magnitude(n2, n3);
        final int mul = FixedMath.mul(n4, n5);
        if (magnitude >= mul) {
            final int div = FixedMath.div(n4, magnitude);
            this.moveWithCollision(gameView, n, FixedMath.mul(div, n2), FixedMath.mul(div, n3));
            this.updateWalkDirection(n2);
        }
        return magnitude > mul;
    }

    protected final void moveWithCollision(final GameView gameView, final int n, final int n2, final int n3) {
        final int n4 = n << 6;
        final int mul = FixedMath.mul(n2, n4);
        this.moveBy(gameView, mul, FixedMath.mul(n3, n4));
        this.updateWalkDirection(mul);
    }

    protected final void slideAlong(final GameView gameView, final int n, final int n2, final int n3, final int n4, boolean right) {
        final int n5 = n2 - this.posX;
        final int n6 = n3 - this.posZ;
        int offsetX = 0;
        int offsetZ = 0;
        final int div = FixedMath.div(-n6, n5);
        if (div >= -158217 && div < -27145) {
            if (n5 < 0) {
                right = !right;
            }
            if (right) {
                offsetX = n4;
                offsetZ = -n4;
            }
            else {
                offsetX = -n4;
                offsetZ = n4;
            }
        }
        else if (div >= -27145 && div < 27145) {
            if (n5 < 0) {
                right = !right;
            }
            if (right) {
                offsetZ = -n4;
            }
            else {
                offsetZ = n4;
            }
        }
        else if (div >= 27145 && div < 158217) {
            if (n5 < 0) {
                right = !right;
            }
            if (right) {
                offsetX = (offsetZ = -n4);
            }
            else {
                offsetX = n4;
                offsetZ = n4;
            }
        }
        else {
            if (n6 < 0) {
                right = !right;
            }
            if (right) {
                offsetX = n4;
            }
            else {
                offsetX = -n4;
            }
        }
        this.moveTowardOffset(gameView, n, offsetX, offsetZ, n4);
    }

    protected final void updateWalkDirection(final int n) {
        if (this instanceof Sprite) {
            if (isFacingRight()) {
                this.anim.setAutoReverse(n > 0);
            }
            else {
                this.anim.setAutoReverse(n < 0);
            }
        }
    }

    protected static BattleUnit getCursorUnit() {
        return GameView.getInstance().getPlayer();
    }

    protected final boolean isAtRightEdge(final GameView gameView) {
        return this.isInViewX(gameView, true, 0);
    }

    protected final boolean isInViewX(final GameView gameView, final boolean b, final int n) {
        final int cameraXFixed = gameView.getViewLeft();
        final int cameraXRight = gameView.getViewRight();
        if (b) {
            final int posX;
            if ((posX = this.posX + this.boxLeft) >= cameraXFixed && posX + this.boxW <= cameraXRight) {
                return true;
            }
        }
        else if (this.posX >= cameraXFixed && this.posX <= cameraXRight) {
            return true;
        }
        return false;
    }

    protected final boolean isInViewY(final GameView gameView, final boolean b, final int n) {
        final int mul = FixedMath.mul(gameView.getViewTop(), 109226);
        final int mul2 = FixedMath.mul(gameView.getViewBottom(), 109226);
        final int n2;
        return (n2 = this.posZ + this.boxTop) >= mul && n2 + this.boxH <= mul2;
    }

    protected final boolean isInView(final GameView gameView) {
        return this.isInViewX(gameView, true, 0) && this.isInViewY(gameView, true, 0);
    }

    protected final boolean isOnTileRow(final GameView gameView) {
        final TileMap tileMap = gameView.getMap();
        final int currentLevel = gameView.getCurrentLevel();
        final int n = GameView.identity(tileMap.getObjectScrollMinX(currentLevel));
        final int n2 = GameView.identity(tileMap.getObjectScrollMaxX(currentLevel));
        this.getBounds(scratchA);
        return scratchA[0] >= n && scratchA[1] <= n2;
    }

    protected final boolean isPastEdge(final GameView gameView, final boolean b) {
        final TileMap tileMap = gameView.getMap();
        final int currentLevel = gameView.getCurrentLevel();
        this.getBounds(scratchA);
        if (b) {
            return scratchA[1] < tileMap.getObjectScrollMinX(currentLevel);
        }
        return scratchA[0] > tileMap.getObjectScrollMaxX(currentLevel);
    }

    protected final boolean overlapsBox(final Sprite sprite) {
        this.getBounds(scratchA);
        sprite.getBounds(scratchB);
        return SlotGrid.intersects(scratchA, scratchB);
    }

    protected static boolean rollChance(final int n) {
        return GameScreen.getInstance().randomPercent() < n;
    }

    /** An animation speed (16.16, 65536 = as authored) from a percentage. */
    protected static int toSpeed(final int percent) {
        return (percent << 16) / 100;
    }

    protected static int randomRange(final int n, final int n2) {
        if (n2 < n) {
            return GameScreen.getInstance().randomInt(n2, n);
        }
        return GameScreen.getInstance().randomInt(n, n2);
    }

    protected final int pickRandomIndex(final int n, final int n2, final int n3) {
        if (n3 == 0) {
            return randomRange(1, n2);
        }
        if (n3 == n2) {
            return randomRange(0, n2 - 1);
        }
        if (n3 > 0 && n3 < n2) {
            if (rollChance(50)) {
                return randomRange(0, n3 - 1);
            }
            return randomRange(n3 + 1, n2);
        }
        else {
            return randomRange(0, n2);
        }
    }

    protected static int randomSigned() {
        return GameScreen.getInstance().randomInt(-65536, 65536);
    }

    protected final boolean isNear(final Sprite sprite, final int n, final int n2) {
        return Math.abs(sprite.posX - this.posX) <= n && Math.abs(sprite.posZ - this.posZ) <= n2;
    }

    protected final boolean isWithinRadius(final Sprite sprite, final int n) {
        final int n5 = sprite.posX - this.posX >> 16;
        final int n6 = sprite.posZ - this.posZ >> 16;
        final int n7 = n >> 16;
        return n5 * n5 + n6 * n6 <= n7 * n7;
    }

    public boolean isBlocked(final Sprite sprite) {
        return false;
    }

    protected final SequencePlayer getAnim() {
        return this.anim;
    }

    public void updateState(final GameView gameView, final int n) {
        if (this.state == 11) {
            return;
        }
        if (this.isBlinking()) {
            this.flashTimer -= (short)n;
            if (this.flashTimer < 0) {
                this.flashTimer = 0;
            }
        }
        this.anim.advance(n);
        if (!this.anim.isPlaying() && this.expiresWithAnim()) {
            this.clearFlags(2);
            this.setState(16);
        }
    }

    public void paint(final Graphics graphics, final int n, final int n2) {
        if (this.type == 96) {
            final int n3 = this.posX >> 20;
            final int n4 = FixedMath.mul(this.posZ, 39321) >> 20;
            final int n5 = (n3 - this.hp) << 4;
            final int n6 = this.hp << 4;
            final int n7 = n4 + 1 << 4;
            GameView.getInstance().getMap().drawClipped(graphics, n - n6, n2 - n7, n5, 0, n6, n7);
            return;
        }
        if (this.isVisibleFlag()) {
            this.anim.paint(graphics, n, n2);
        }
    }

    public final int getAnimSequence() {
        return this.anim.getSequence();
    }

    protected void playAnim(final int n) {
        this.anim.setSequence(this.applyFacing(n), 4);
    }

    protected void playAnimNoReverse(final int n) {
        this.anim.setSequence(this.applyFacing(n), 0);
    }

    protected final void setAnimFrame(final int n) {
        this.anim.setFrame(n);
    }

    protected final void setAnimSpeed(final int n) {
        this.anim.setSpeed(n);
    }

    protected final boolean isAnimPlaying() {
        return this.anim.isPlaying();
    }

    protected final byte getAnimFrameByte() {
        return (byte)this.anim.getFrame();
    }

    protected final boolean collidesAnim(final int[] array, final int n) {
        return Renderer.getFrameBox(array, this.anim.getSequence(), this.getAnimFrameByte(), n);
    }

    protected final boolean overlapsAnim(final int[] array, final int n) {
        return this.collidesAnimFlip(array, n, false);
    }

    protected final boolean collidesAnimFlip(final int[] array, final int n, final boolean b) {
        if (this.collidesAnim(array, n)) {
            array[0] = (array[0] << 16) + this.posX;
            if (b) {
                array[2] = (array[1] << 16) + this.posZ;
                array[1] = this.posY;
                return true;
            }
            array[1] = -(array[1] << 16) + this.posY;
            array[2] = this.posZ;
            return true;
        }
        else {
            return false;
        }
    }

    protected final boolean collidesAnimOffset(final int[] array, final int n, final int n2) {
        if (this.collidesAnim(array, n)) {
            final int mul = FixedMath.mul(n2, 39321);
            array[0] = (array[0] << 16) + this.posX;
            array[1] = -(array[1] << 16) + this.posY + mul;
            array[2] = this.posZ + n2;
            return true;
        }
        return false;
    }

    public final void setFacing(final boolean b) {
        if (this.isFacingRight() != b) {
            this.setFacingLocal(b);
            final int applyFacing = this.applyFacing(this.anim.getSequence());
            final byte animFrameByte = this.getAnimFrameByte();
            final int n = this.anim.getOffset();
            if (this.anim.isLooping()) {
                this.anim.setSequence(applyFacing, 4);
                this.anim.setFrame(animFrameByte);
                this.anim.setOffset(n);
            }
            else {
                this.anim.setSequence(applyFacing, 0);
                this.anim.setFrame(animFrameByte);
                this.anim.setOffset(n);
            }
        }
    }

    public final void setFacingLocal(final boolean b) {
        if (b != this.isFacingRight()) {
            this.boxLeft = -(this.boxW + this.boxLeft);
        }
        if (!b) {
            this.flags |= 0x800;
        }
        else {
            this.flags &= 0xFFFFF7FF;
        }
    }

    public int applyFacing(final int n) {
        int n2;
        if (this.isFacingRight()) {
            n2 = (n | 0x4000);
        }
        else {
            n2 = (n & 0xFFFFBFFF);
        }
        return n2;
    }

    public void setSequenceFlip(final int n) {
    }

    public final boolean isVisibleFlag() {
        return this.hasFlag(2) && (!this.isBlinking() || this.flashTimer / 100 % 2 == 0);
    }

    public final boolean isBlinking() {
        return this.flashTimer > 0;
    }

    public final void setFlashTimer(final int n) {
        this.flashTimer = (short)n;
    }

    public void onDie(final int n) {
        this.saveState();
        this.setState(17);
        this.anim.setSpeed(0);
    }

    public final boolean isPaused() {
        return this.state == 17;
    }

    public final void resumeAfterDeath() {
        if (this.state == 17) {
            this.restoreState();
            this.anim.setSpeed(65536);
        }
    }

    public final boolean expiresWithAnim() {
        return this.type == 94 || this.type == 10;
    }

    public boolean isAlive() {
        return false;
    }

    public boolean isEnemy() {
        return false;
    }

    public boolean isPartner() {
        return false;
    }

    public boolean canRetreat() {
        return this.expiresWithAnim() && this.anim.getSequence() != 54;
    }

    public final void startAnimWithCode(final int n, final boolean b) {
        this.playAnimNoReverse(n);
    }

    public boolean hasStatusFlag() {
        return this.hasFlag(8);
    }

    public final boolean isType23() {
        return this.type == 23;
    }

    static {
        Sprite.scratchA = new int[4];
        Sprite.scratchB = new int[4];
        Sprite.scratchC = new int[2];
    }
}
