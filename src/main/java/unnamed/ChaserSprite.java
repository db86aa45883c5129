package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChaserSprite extends MovingSprite {
    private int[] pointX = new int[3];
    private int[] pointY = new int[3];
    private int segmentCount;
    private int segmentIndex;
    private int lastTarget;
    private Combatant frame = null;
    private static final int minSpeed;
    private static final int maxSpeed;

    static {
    	int base = 10813440;
        minSpeed = FixedMath.mul(base, 109226);
        int base2 = 18022400;
        maxSpeed = FixedMath.mul(base2, 109226);
    }
    
    private int bounceCount;
    private int speedLimit2;
    private int targetX2;
    private int targetY2;
    private int timer;
    private int retryCount;
    private int attemptCount;
    private int cycleCount;
    private int phaseCount;
    private int frameOffsetX;
    private int frameOffsetY;
    private boolean facingFlipped;
	private int lastSound=102;

    public ChaserSprite(int posX, int posY) {
        super(posX,posY);
        this.setFrameSet(497);
        this.setFacing(true);
        this.setSpeed(500);
        this.setSize(8,6);
        this.setCollisionMask(497);
        this.setFlags(838);
        this.setGroup(posX);
        this.setState(0);
    }

    public final int getSpeed() {
        return 500;
    }

    public final int getRadius() {
        return 184;
    }

    public final int getKind() {
        return 11000;
    }

    public final void updateState(GameView view, int dt) {
        super.updateState(view, dt);
        timer -= dt;
        BattleUnit cursor = view.getCursor();
        switch (this.getState()) {
            case 5:
                this.applyMotion(view,0, -58982400, 0);
                if (this.getVelocityY() < 0) {
                    this.setVelocityY(0);
                    this.setVelocity(this.computeSpeed(-5242880) >> 2, 0, 0);
                    this.setFrameSet(496);
                    this.setState(6);
                }
                break;
            case 6:
                if (!this.isAnimating()) {
                    if (this.getHealth() <= 0) {
                        this.setState(8);
                    } else {
                        this.setFrameSet(495);
                        this.setState(7);
                    }
                }
                break;
            case 7:
                if (!this.isAnimating()) {
                    this.chooseNextTarget(view,cursor);
                }
                break;
            case 0:
                if (timer <= 0) {
                    this.chooseNextTarget(view,cursor);
                }
                break;
            case 4:
                if (!this.isAnimating()) {
                    this.setVelocityMagnitude(0);
                }
                break;
            case 8:
                if (!this.isAnimating()) {
                    view.clearPending();
                    view.flushPending();
                    this.setState(9);
                }
                break;
            case 500:
                if (!this.reachedTarget(dt,targetX2, targetY2, 8519680)) {
                    this.faceTarget(cursor);
                    this.setState(504);
                }
                break;
            case 501:
                if (!this.reachedTarget(dt,targetX2, targetY2, 8519680)) {
                    this.chooseSegmentCount();
                    this.phaseCount = 0;
                    this.cycleCount = 0;
                    this.segmentIndex = 0;
                    this.faceTarget(cursor);
                    this.setFrameSet(490);
                    this.setState(513);
                }
                break;
            case 502:
                this.reachedTarget(dt,targetX2, targetY2, 8519680);
                if (this.isStuck(view)) {
                    this.setFlags(256);
                    this.setVelocityMagnitude(0);
                }
                // falls through to 503
            case 503:
                if (!this.reachedTarget(dt,targetX2, targetY2, 8519680)) {
                    if(this.lastSound==-1){
                        this.setFrameSet(485);
                        this.setState(516);
                    }else{
                        GameView gameView = GameView.getInstance();
                        gameView.setPaused(true);
                        gameView.getCursor().cancelAction();
                        gameView.attachTo(this, 13107200);
                        this.setState(520);
                        this.faceTarget(gameView.getCursor());
                    }
                }
                break;
            case 504:
                this.targetX2 = Math.min(maxSpeed, Math.max(cursor.getY(), minSpeed));
                if (!this.reachedTarget(dt,targetX2, targetY2, 8519680)) {
                    this.setFrameSet(492);
                    this.setState(506);
                    this.faceTarget(cursor);
                    this.clearFlags(256);
                    this.bounceCount = 0;
                }
                break;
            case 505:
                if (this.timer <= 0) {
                    this.posY = Math.min(maxSpeed, Math.max(cursor.getY(), minSpeed));
                    this.setFrameSet(492);
                    this.setState(506);
                }
                break;
            case 506:
                if (!this.isAnimating()) {
                    this.chooseStepLength();
                    int currentLevel = view.getCurrentLevel();
                    int leftEdge = Math.min(view.getTileMap().getLeftEdge(currentLevel), view.getCameraXFixed());
                    int rightEdge = view.getTileMap().getRightEdge(currentLevel);
                    if (this.posX < leftEdge + (rightEdge + leftEdge >> 1)) {
                        this.setFacing(false);
                        this.targetX2 = rightEdge + 3932160;
                    } else {
                        this.setFacing(true);
                        this.targetX2 = leftEdge - 3932160;
                    }

                    this.targetY2 = this.posY;
                    this.setAnimation(491);
                    this.resetTo(507);
                }
                break;
            case 507:
                if (!this.reachedTarget(dt,targetX2, targetY2, speedLimit2)) {
                    ++this.bounceCount;
                    if (this.bounceCount >= 2) {
                        view.fillScratch(Sprite.scratchX,1,0);
                        this.targetX2 = Sprite.scratchX[0];
                        this.targetY2 = Sprite.scratchX[1];
                        this.setVelocityX(this.targetX2 - this.posX);
                        this.setAnimation(498);
                        this.setState(503);
                        this.segmentIndex = 0;
                    } else {
                        int chance = this.randomPercent();
                        this.timer = chance < 33 ? 300 : (chance < 66 ? 400 : 500);
                        this.setState(505);
                    }
                } else {
                    this.pursue(view,64, -1, 2);
                }
                break;
            case 508:
                if (!this.reachedTarget(dt,targetX2, targetY2, speedLimit2)) {
                    int level = view.getCurrentLevel();
                    int leftEdge = view.getTileMap().getLeftEdge(level);
                    int rightEdge = view.getTileMap().getRightEdge(level);
                    if (this.posX - leftEdge < rightEdge - this.posX) {
                        view.fillScratch(Sprite.scratchX,0, 2);
                        view.fillScratch(Sprite.scratchY,0, 1);
                        this.posY = Sprite.getAngle(Sprite.scratchX[1],Sprite.scratchY[1]);
                        this.targetX2 = leftEdge + 1966080;
                        this.targetY2 = this.posY;
                        this.setFacing(false);
                    } else {
                        view.fillScratch(Sprite.scratchX,0, 3);
                        view.fillScratch(Sprite.scratchY,0, 0);
                        this.posY = Sprite.getAngle(Sprite.scratchX[1],Sprite.scratchY[1]);
                        this.targetX2 = rightEdge - 1966080;
                        this.targetY2 = this.posY;
                        this.setFacing(true);
                    }


                    this.setAnimation(498);
                    this.setState(502);
                }
                break;
            case 509:
                if (!this.isAnimating()) {
                    this.setAnimation(494);
                    this.setState(518);
                }
                break;
            case 511:
                if (!this.isAnimating()) {
                    this.chooseSegmentCount();
                    int halfSpan = segmentCount * 3276800 >> 1;
                    int deltaX = cursor.getX() - this.posX;
                    int deltaY = cursor.getY() - this.posY;
                    int distance = FixedMath.magnitude(deltaX, deltaY);
                    if (distance != 0) {
                        // first point lies half the span back from the cursor, the others follow in fixed steps
                        int backScale = FixedMath.div(halfSpan, distance);
                        this.pointX[0] = cursor.getX() - FixedMath.mul(deltaX, backScale);
                        this.pointY[0] = cursor.getY() - FixedMath.mul(deltaY, backScale);
                        int stepScale = FixedMath.div(3276800, distance);
                        int stepX = FixedMath.mul(deltaX, stepScale);
                        int stepY = FixedMath.mul(deltaY, stepScale);
                        for (int i = 1; i < segmentCount; i++) {
                            this.pointX[i] = this.pointX[i - 1] + stepX;
                            this.pointY[i] = this.pointY[i - 1] + stepY;
                        }
                        this.segmentIndex = 0;
                    }
                    this.setFrameSet(489);
                    this.resetTo(512);
                    ++this.phaseCount;
                }
                break;
            case 512:
            	if (!this.isAnimating()) {
            		frame = null;
            		setVelocityMagnitude(0);
            		break;
            	}
            	int[] path = Sprite.scratchY;
            	if (!isFlagSet(16384)
            			&& checkPath(path,1)) {
            		setFlags(16384);
            		for(int i=0; i<segmentCount; i++){
	            		createFrame(view);
	            		frame.setPath(path);
	            		int targetX = pointX[i];
						int targetY = pointY[i];
	            		this.moveTowardOffset(frame,targetX, targetY, 32768,
	            				-65536000,
	            				frameOffsetX,
            					frameOffsetY,
            					0);
            		}
            	}
                break;
            case 513:
                if (!this.isAnimating()) {
                    this.setFrameSet(489);
                    this.resetTo(514);
                    createFrame(view);
                }
                break;
            case 514:
            	if (!this.isAnimating()) {
            		frame = null;
	            	++segmentIndex;
                    if (segmentIndex >= segmentCount) {
                    	cycleCount++;
                    	segmentIndex = 0;
                    	int cursorState = cursor.getState();
                    	boolean player = cursorState==5||cursorState==6||cursorState==7;
                    	if (!player&& cycleCount < 1) {
        	                setFrameSet(490);
        	                setState(513);
        	            } else{
        	            	if(!player&& phaseCount < 1) {
	            	            timer=800;
	            	            setAnimation(497);
	            	            setState(515);
	            	            break;
        	            	}else{
	            	            setVelocityMagnitude(0);
        	            	}
        	            }
                    } else {
	                    setFrameSet(490);
	                    addFlags(131072);
	                    setState(513);
            		}
                    break;
                }
            	tryApproachOffset(frame,cursor.getX(), cursor.getY(), 32768,
            		-65536000,
            		frameOffsetX,
					frameOffsetY,
					0);
            	break;
            case 515:
            	if(timer<=0){
            		setFrameSet(490);
	                setState(511);
            	}
            	break;
            case 516:
            	if(!this.isAnimating()){
            		facingFlipped = true;
                    createFrame(view);
                    this.randomizeStart();
                    setAnimation(486);
                    this.resetTo(517);
            	}
                break;
            case 517:
            	if(tryApproachOffset(frame,
            			pointX[0],
						pointY[0],
            			32768, -65536000,
            			frameOffsetX,
    					frameOffsetY,
    					0)){
            		segmentIndex++;
            		if(segmentIndex>=13){
                        this.setAnimation(494);
                        this.setState(518);
                        timer=5000;
                        break;
            		}else{
			            facingFlipped = !facingFlipped;
                        createFrame(view);
			            this.randomizeStart();
            		}
        		}
            	break;
            case 518:
            	if(timer<=0){
            		this.setVelocityMagnitude(0);
            	}
            	break;
            case 520:
                if(view.isInputEnabled()){
                    if(view.isInputReady()){
                        this.setFrameSet(485);
                        this.setState(521);
                    }
                }

                break;

            case 521:
                if(!this.isAnimating()){
                    view.setFocusTarget(this.lastSound);
                    this.lastSound=-1;
                    this.timer = 0;
                    this.setState(522);
                }

                break;
            case 522:
                if(timer<=0){
                    view.attachTo(null,13107200);
                    view.clearFocus();
                    cursor.unlockAndIdle();
                    facingFlipped = true;
                    this.createFrame(view);
                    this.randomizeStart();
                    setAnimation(486);
                    this.setState(517);
                }
        }

    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        super.paint(graphics, offsetX, offsetY);
    }

    private void setVelocityMagnitude(int dir) {
        timer = 0;
        setAnimation(497);
        setState(0);
    }

    private void chooseNextTarget(GameView view, BattleUnit cursor) {
        while (true) {
            if (retryCount < 3) {
                int zone = view.pickSide(0,cursor);
                int last = lastTarget;
                int[] targets = Sprite.scratchX;
                int idx = 0;
                for (int i = 0; i < 4; i++) {
                    if (i != last
                    		&& i != zone) {
                    	targets[idx++] = i;
                    }
                }
                int next = 0;
                if(idx==1){
                	if(Sprite.chance(33)){
                		next = targets[0];
                	} else if(Sprite.chance(50)){
                		next = targets[1];
                	} else{
                		next = targets[2];
                	}
                } else if(Sprite.chance(50)){
            		next = targets[0];
            	} else{
            		next = targets[1];
            	}
                lastTarget = next;
            	view.fillScratch(Sprite.scratchX,0, next);
                targetX2 = Sprite.scratchX[0];
                targetY2 = Sprite.scratchX[1];
                setVelocityX(targetX2- posX);
                setAnimation(498);
                setState(501);
                retryCount++;
                return;
            } else if (attemptCount < 1) {
                this.chooseStepLength();
                int currentLevel = view.getCurrentLevel();
                int leftEdge = view.getTileMap().getLeftEdge(currentLevel);
                int rightEdge = view.getTileMap().getRightEdge(currentLevel);
                if (this.posX - leftEdge < rightEdge - this.posX) {
                    this.targetX2 = leftEdge + 1966080;
                } else {
                    this.targetX2 = rightEdge - 1966080;
                }

                this.targetY2 = this.posY;
                this.setAnimation(498);
                this.setState(500);
                this.setVelocityX(this.targetX2 - this.posX);
                ++this.attemptCount;
                return;
            } else {
                // both counters used up: start over with a new round of targets
                retryCount = 0;
                attemptCount = 0;
            }
        }
    }

    public final boolean isInterruptible(int status) {
        if (status == 63) {
            return true;
        } else {
            int i = getState();
            if(super.isInterruptible(status)){
            	if(i<500)
            		return false;
            	switch(i){
            	case 518:
            		return true;
               }
            }
        	return false;
        }
    }

    public final boolean isTarget(Sprite source, int flags) {
        super.isTarget(source, flags);
        if(isCounterMatch(SpriteFlags.getCounterA(flags))){
    		GameView.getInstance().resetWorld();
    		setSize(0,0);
    		setFacing(!source.isFlying());
    		this.computeTarget();
        	GameScreen.collectItem(this);
    	}else
        if (SpriteFlags.isLadder(flags)) {
        	if(flags==10)
        		faceTarget(source);
        	else
        		setFacing(!source.isFlying());
        	this.computeTarget();
        	GameScreen.addScore(30);
    	}else{
            if (this.getState() == 518) {
            	faceTarget(source);
                setFrameSet(493);
                this.setState(509);
            }else{
	            setFrameSet(493);
	            setState(4);
            }
        	GameScreen.addScore(10);
        }
        	
        return true;
    }

    private void computeTarget() {
        setVelocity(computeSpeed(-5242880), 19660800, 0);
        setFrameSet(484);
        this.resetTo(5);
    }
    private void createFrame(GameView view) {
		if (Sprite.chance(10)) {
            frame = (Combatant) (view).spawnObject(
                    0,
                    0,
                    0,
                    getSpawnType(),
                    48, true);
            frameOffsetX = 0;
            frameOffsetY = 0;
        } else {
            frame = (Combatant) (view).spawnObject(
                    0,
                    0,
                    0,
                    getSpawnType(),
                    49, true);
            frameOffsetX = 16;
            frameOffsetY = 2;
        }
		frame.setSlot(2);
	}

	private void chooseSegmentCount() {
        int chance = randomPercent();
        if (chance < 33) {
            segmentCount = 3;
        } else if (chance < 66) {
            segmentCount = 2;
        } else {
            segmentCount = 1;
        }
    }

    private void chooseStepLength() {
        int chance = randomPercent();
        if (chance < 33) {
            speedLimit2 = 19660800;
        } else if (chance < 66) {
            speedLimit2 = 18022400;
        } else {
            speedLimit2 = 16384000;
        }
    }

	private void randomizeStart() {
		int groundOffsetX = Sprite.randomValue();
        int groundOffsetY = Sprite.randomValue();
        int startX, startY;
        if (facingFlipped) {
            startX = groundOffsetX - 65536 >> 1;
            startY = -1638400;
        } else {
            startX = groundOffsetX + 65536 >> 1;
            startY = 1638400;
        }
        int distance = FixedMath.magnitude(startX, groundOffsetY);
        if (distance == 0) {
            pointX[0] = posX;
            pointY[0] = posY;
        } else {
            int scale = FixedMath.div(Sprite.getAngle(3276800, 4587520), distance);
            pointX[0] = posX + startY + FixedMath.mul(startX, scale);
            pointY[0] = posY + FixedMath.mul(groundOffsetY, scale);
        }
	}
}
