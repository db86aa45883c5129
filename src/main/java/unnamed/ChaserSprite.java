/*
 * Drives an enemy through an integer state machine that updateState advances once per frame, with
 * timer counting down by dt. From idle it alternates two kinds of run. A point run goes to one of
 * four path points and ends in single throws and a volley at the player. An edge run ends in two
 * dashes across the section, a walk to a path point and a 13-throw volley followed by state 518,
 * the only state where canBeHit accepts attacks other than type 63. takeHit starts either a
 * knockback arc (states 5 to 8) or a short flinch. pointX, pointZ, segmentCount and segmentIndex
 * carry throw plans from the states that choose targets to the states that throw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChaserSprite extends MovingSprite {
    /**
     * Throw targets: there are three slots because chooseSegmentCount never asks for more than
     * three, and the 13-throw volley reuses slot 0 alone.
     */
    private int[] pointX = new int[3];
    private int[] pointZ = new int[3];
    /**
     * segmentCount comes from chooseSegmentCount (1 to 3); segmentIndex counts the throws done so
     * far, in a point-run sequence and in the 13-throw volley alike.
     */
    private int segmentCount;
    private int segmentIndex;
    /**
     * Path point index last picked by chooseNextTarget, which skips it next time; it starts at 0,
     * so point 0 is skipped on the first pick.
     */
    private int lastTarget;
    /**
     * Object made by createProjectile for the throw in progress; set to null when the throw
     * animation ends.
     */
    private Combatant projectile = null;
    /**
     * Bounds that clamp the Z line the sprite takes up opposite the player in states 504 and 505.
     */
    private static final int minZ;
    private static final int maxZ;

    static {
    	int minUnscaled = 10813440;
        minZ = FixedMath.mul(minUnscaled, 109226);
        int maxUnscaled = 18022400;
        maxZ = FixedMath.mul(maxUnscaled, 109226);
    }
    
    /**
     * Dashes finished in the current edge run; the second one ends it.
     */
    private int bounceCount;
    private int runSpeed;
    private int targetX;
    private int targetZ;
    /**
     * Reduced by dt in every updateState; states 0, 505, 515, 518 and 522 wait for it to reach
     * zero or below.
     */
    private int timer;
    /**
     * pointRunCount counts point runs (up to 3) and edgeRunCount counts edge runs (up to 1)
     * started in the current round of chooseNextTarget.
     */
    private int pointRunCount;
    private int edgeRunCount;
    private int cycleCount;
    /**
     * Volleys thrown from state 511 since arriving at a path point; after one, state 514 sends the
     * sequence to idle.
     */
    private int phaseCount;
    /**
     * Filled by createProjectile to match the object it chose, then passed to every lob of that
     * object.
     */
    private int projectileCategory;
    private int projectileMask;
    private boolean aimLeft;
	/**
	 * Shown on the first arrival in state 503; set to -1 afterwards, so later arrivals skip the
	 * cutscene and go straight to 516.
	 */
	private int promptId=102;

    public ChaserSprite(int type, int variant) {
        super(type,variant);
        this.playAnimOnce(497);
        this.setFacing(true);
        this.setHp(500);
        this.setCollision(8,6);
        this.loadBox(497);
        this.addFlags(838);
        this.initShadow(type);
        // State 0 with timer still at 0 makes the first updateState call chooseNextTarget right
        // away.
        this.setState(0);
    }

    public final int getMaxHp() {
        return 500;
    }

    public final int getHudIcon() {
        return 184;
    }

    public final int getScoreValue() {
        return 11000;
    }

    public final void updateState(GameView view, int dt) {
        super.updateState(view, dt);
        timer -= dt;
        BattleUnit player = view.getPlayer();
        switch (this.getState()) {
            case 5:
                // Knockback fall: gravity is applied until posY drops below 0, then the sprite is
                // grounded and slides at a quarter (the >> 2) of the knockback's horizontal speed.
                this.integrateVelocity(view,0, -58982400, 0);
                if (this.getPosY() < 0) {
                    this.setPosY(0);
                    this.setVelocityPerSecond(this.mirrorX(-5242880) >> 2, 0, 0);
                    this.playAnimOnce(496);
                    this.setState(6);
                }
                break;
            case 6:
                if (!this.isAnimPlaying()) {
                    // Zero or less hp goes to the defeat state 8; otherwise animation 495 plays in
                    // state 7, which resumes the pattern through chooseNextTarget.
                    if (this.getHp() <= 0) {
                        this.setState(8);
                    } else {
                        this.playAnimOnce(495);
                        this.setState(7);
                    }
                }
                break;
            case 7:
                if (!this.isAnimPlaying()) {
                    this.chooseNextTarget(view,player);
                }
                break;
            case 0:
                if (timer <= 0) {
                    this.chooseNextTarget(view,player);
                }
                break;
            case 4:
                if (!this.isAnimPlaying()) {
                    this.returnToIdle(0);
                }
                break;
            case 8:
                if (!this.isAnimPlaying()) {
                    // State 9 has no case here, so the sprite does nothing more once the level is
                    // advanced.
                    view.exitSlowMotion();
                    view.advanceLevel();
                    this.setState(9);
                }
                break;
            case 500:
                // tryStep returning false means the target has been reached; here that is the edge
                // point set in chooseNextTarget.
                if (!this.tryStep(dt,targetX, targetZ, 8519680)) {
                    this.faceTarget(player);
                    this.setState(504);
                }
                break;
            case 501:
                // Arrival at a path point starts a throw sequence: counters reset, wind-up
                // animation 490, then state 513.
                if (!this.tryStep(dt,targetX, targetZ, 8519680)) {
                    this.chooseSegmentCount();
                    this.phaseCount = 0;
                    this.cycleCount = 0;
                    this.segmentIndex = 0;
                    this.faceTarget(player);
                    this.playAnimOnce(490);
                    this.setState(513);
                }
                break;
            case 502:
                this.tryStep(dt,targetX, targetZ, 8519680);
                if (this.isInSectionX(view)) {
                    this.addFlags(256);
                    this.returnToIdle(0);
                }
                // falls through to 503
            case 503:
                if (!this.tryStep(dt,targetX, targetZ, 8519680)) {
                    if(this.promptId==-1){
                        this.playAnimOnce(485);
                        this.setState(516);
                    }else{
                        GameView gameView = GameView.getInstance();
                        gameView.startCutscene(true);
                        gameView.getPlayer().cancelAction();
                        gameView.setFocus(this, 13107200);
                        this.setState(520);
                        this.faceTarget(gameView.getPlayer());
                    }
                }
                break;
            case 504:
                // The target Z follows the player every frame inside [minZ, maxZ]: with the player
                // above maxZ the sprite walks to maxZ.
                this.targetZ = Math.min(maxZ, Math.max(player.getPosZ(), minZ));
                if (!this.tryStep(dt,targetX, targetZ, 8519680)) {
                    this.playAnimOnce(492);
                    this.setState(506);
                    this.faceTarget(player);
                    this.clearFlags(256);
                    this.bounceCount = 0;
                }
                break;
            case 505:
                if (this.timer <= 0) {
                    // Unlike state 504, posZ is set directly here, so the sprite snaps onto the
                    // player's clamped Z before the next dash.
                    this.posZ = Math.min(maxZ, Math.max(player.getPosZ(), minZ));
                    this.playAnimOnce(492);
                    this.setState(506);
                }
                break;
            case 506:
                if (!this.isAnimPlaying()) {
                    this.chooseRunSpeed();
                    // The dash side comes from comparing posX with the span's midpoint, and the
                    // target lies 3932160 past the far edge. Example: left 0, right 2000000, posX
                    // 300000 is left of 1000000, so the sprite faces right and runs to 5932160.
                    int leftEdge = Math.min(view.getSectionLeft(), view.getViewLeft());
                    int rightEdge = view.getSectionRight();
                    if (this.posX < leftEdge + (rightEdge - leftEdge >> 1)) {
                        this.setFacing(false);
                        this.targetX = rightEdge + 3932160;
                    } else {
                        this.setFacing(true);
                        this.targetX = leftEdge - 3932160;
                    }

                    this.targetZ = this.posZ;
                    this.playAnim(491);
                    this.resetTo(507);
                }
                break;
            case 507:
                if (!this.tryStep(dt,targetX, targetZ, runSpeed)) {
                    // A dash ended: the second one sends the sprite to path 1 point 0 in state 503
                    // with segmentIndex cleared for the volley. The first one waits 300, 400 or
                    // 500 in state 505 for a random percent below 33, below 66 or otherwise.
                    ++this.bounceCount;
                    if (this.bounceCount >= 2) {
                        view.getPathPoint(Sprite.scratchA,1,0);
                        this.targetX = Sprite.scratchA[0];
                        this.targetZ = Sprite.scratchA[1];
                        this.faceDirection(this.targetX - this.posX);
                        this.playAnim(498);
                        this.setState(503);
                        this.segmentIndex = 0;
                    } else {
                        int chance = GameScreen.getInstance().randomPercent();
                        this.timer = chance < 33 ? 300 : (chance < 66 ? 400 : 500);
                        this.setState(505);
                    }
                } else {
                    // Attack 64 is applied to anything touched on every frame of the dash.
                    this.hitTargets(view,64, -1, 2);
                }
                break;
            case 508:
                if (!this.tryStep(dt,targetX, targetZ, runSpeed)) {
                    int leftEdge = view.getSectionLeft();
                    int rightEdge = view.getSectionRight();
                    // Picks the nearer edge, puts posZ at a random value between the Z of two path
                    // 0 points on that side, and walks to 1966080 inside that edge.
                    if (this.posX - leftEdge < rightEdge - this.posX) {
                        view.getPathPoint(Sprite.scratchA,0, 2);
                        view.getPathPoint(Sprite.scratchB,0, 1);
                        this.posZ = Sprite.randomRange(Sprite.scratchA[1],Sprite.scratchB[1]);
                        this.targetX = leftEdge + 1966080;
                        this.targetZ = this.posZ;
                        this.setFacing(false);
                    } else {
                        view.getPathPoint(Sprite.scratchA,0, 3);
                        view.getPathPoint(Sprite.scratchB,0, 0);
                        this.posZ = Sprite.randomRange(Sprite.scratchA[1],Sprite.scratchB[1]);
                        this.targetX = rightEdge - 1966080;
                        this.targetZ = this.posZ;
                        this.setFacing(true);
                    }


                    this.playAnim(498);
                    this.setState(502);
                }
                break;
            case 509:
                if (!this.isAnimPlaying()) {
                    this.playAnim(494);
                    this.setState(518);
                }
                break;
            case 511:
                if (!this.isAnimPlaying()) {
                    this.chooseSegmentCount();
                    // Example for segmentCount 3: halfSpan is 4915200, so the points lie on the
                    // line from the sprite to the player at -4915200, -1638400 and +1638400 from
                    // the player. With distance 0 there is no direction, and the previous points
                    // are kept.
                    int halfSpan = segmentCount * 3276800 >> 1;
                    int deltaX = player.getPosX() - this.posX;
                    int deltaY = player.getPosZ() - this.posZ;
                    int distance = FixedMath.magnitude(deltaX, deltaY);
                    if (distance != 0) {
                        // first point lies half the span back from the player, the others follow in fixed steps
                        int backScale = FixedMath.div(halfSpan, distance);
                        this.pointX[0] = player.getPosX() - FixedMath.mul(deltaX, backScale);
                        this.pointZ[0] = player.getPosZ() - FixedMath.mul(deltaY, backScale);
                        int stepScale = FixedMath.div(3276800, distance);
                        int stepX = FixedMath.mul(deltaX, stepScale);
                        int stepY = FixedMath.mul(deltaY, stepScale);
                        for (int i = 1; i < segmentCount; i++) {
                            this.pointX[i] = this.pointX[i - 1] + stepX;
                            this.pointZ[i] = this.pointZ[i - 1] + stepY;
                        }
                        this.segmentIndex = 0;
                    }
                    // phaseCount is raised here, so the next time state 514 ends a sequence it
                    // goes to idle instead of to another volley.
                    this.playAnimOnce(489);
                    this.resetTo(512);
                    ++this.phaseCount;
                }
                break;
            case 512:
            	if (!this.isAnimPlaying()) {
            		projectile = null;
            		returnToIdle(0);
            		break;
            	}
            	int[] releasePos = Sprite.scratchB;
            	// The first frame where getAnimPoint yields release point 1 creates and lobs all
            	// segmentCount projectiles at once; flag 16384 stops later frames of the same
            	// animation from releasing again.
            	if (!hasFlag(16384)
            			&& getAnimPoint(releasePos,1)) {
            		addFlags(16384);
            		for(int i=0; i<segmentCount; i++){
	            		createProjectile(view);
	            		projectile.setPosArray(releasePos);
	            		this.lobProjectile(projectile,pointX[i], pointZ[i], 32768,
	            				-65536000,
	            				projectileCategory,
            					projectileMask,
            					0);
            		}
            	}
                break;
            case 513:
                if (!this.isAnimPlaying()) {
                    // After the wind-up, the throw animation starts together with a fresh
                    // projectile for state 514.
                    this.playAnimOnce(489);
                    this.resetTo(514);
                    createProjectile(view);
                }
                break;
            case 514:
            	if (!this.isAnimPlaying()) {
            		projectile = null;
	            	// Throw animation over: segmentIndex moves on, and once every segment is
	            	// thrown the sequence either waits 800 in state 515 before a volley or returns
	            	// to idle. It returns to idle when the player is in state 5, 6 or 7 or
	            	// phaseCount has already reached 1.
	            	++segmentIndex;
                    if (segmentIndex >= segmentCount) {
                    	cycleCount++;
                    	segmentIndex = 0;
                    	int playerState = player.getState();
                    	boolean playerKnockedDown = playerState==5||playerState==6||playerState==7;
                    	if (!playerKnockedDown&& cycleCount < 1) {
        	                playAnimOnce(490);
        	                setState(513);
        	            } else{
        	            	if(!playerKnockedDown&& phaseCount < 1) {
	            	            timer=800;
	            	            playAnim(497);
	            	            setState(515);
	            	            break;
        	            	}else{
	            	            returnToIdle(0);
        	            	}
        	            }
                    } else {
	                    playAnimOnce(490);
	                    addFlags(131072);
	                    setState(513);
            		}
                    break;
                }
            	// While the throw animation plays, the lob is retried each frame at the player's
            	// current position.
            	tryLobProjectile(projectile,player.getPosX(), player.getPosZ(), 32768,
            		-65536000,
            		projectileCategory,
					projectileMask,
					0);
            	break;
            case 515:
            	if(timer<=0){
            		playAnimOnce(490);
	                setState(511);
            	}
            	break;
            case 516:
            	if(!this.isAnimPlaying()){
            		// Starts the 13-throw volley: aimLeft true makes the first target lie on the
            		// left side.
            		aimLeft = true;
                    createProjectile(view);
                    this.pickThrowTarget();
                    playAnim(486);
                    this.resetTo(517);
            	}
                break;
            case 517:
            	if(tryLobProjectile(projectile,
            			pointX[0],
						pointZ[0],
            			32768, -65536000,
            			projectileCategory,
    					projectileMask,
    					0)){
            		// Only a lob that tryLobProjectile reports as done counts; after 13 the sprite
            		// holds pose 494 for 5000 in state 518, otherwise it switches sides and
            		// prepares the next object and target.
            		segmentIndex++;
            		if(segmentIndex>=13){
                        this.playAnim(494);
                        this.setState(518);
                        timer=5000;
                        break;
            		}else{
			            aimLeft = !aimLeft;
                        createProjectile(view);
			            this.pickThrowTarget();
            		}
        		}
            	break;
            case 518:
            	// A flinch here goes through state 509 and back without touching timer, so hits do
            	// not lengthen this window.
            	if(timer<=0){
            		this.returnToIdle(0);
            	}
            	break;
            case 520:
                // The prompt sequence waits until the camera has settled on this sprite and the
                // player reports waiting.
                if(view.isCameraSettled()){
                    if(player.isWaiting()){
                        this.playAnimOnce(485);
                        this.setState(521);
                    }
                }

                break;

            case 521:
                if(!this.isAnimPlaying()){
                    view.showPrompt(this.promptId);
                    // promptId -1 keeps the cutscene from repeating, and timer 0 lets state 522
                    // finish on the next frame.
                    this.promptId=-1;
                    this.timer = 0;
                    this.setState(522);
                }

                break;
            case 522:
                if(timer<=0){
                    // Hands the camera and control back, then starts the volley directly in state
                    // 517, skipping the animation wait of state 516.
                    view.setFocus(null,13107200);
                    view.endCutscene();
                    player.unlockAndIdle();
                    aimLeft = true;
                    this.createProjectile(view);
                    this.pickThrowTarget();
                    playAnim(486);
                    this.setState(517);
                }
        }

    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        super.paint(graphics, offsetX, offsetY);
    }

    private void returnToIdle(int unused) {
        // Zeroing timer makes state 0 call chooseNextTarget on the very next update.
        timer = 0;
        playAnim(497);
        setState(0);
    }

    /**
     * Starts either a point run (up to three per round) or an edge run (one per round). When both
     * are used up it clears the counters and goes round the loop once more, so the loop runs at
     * most twice.
     */
    private void chooseNextTarget(GameView view, BattleUnit player) {
        while (true) {
            if (pointRunCount < 3) {
                int playerPoint = view.findNearestPathPoint(0,player);
                int[] targets = Sprite.scratchA;
                int count = 0;
                // Candidates are path 0 points 0 to 3 minus lastTarget and the point nearest the
                // player: three when those two coincide, otherwise two. Example: lastTarget 0 and
                // the player nearest 2 leave points 1 and 3.
                for (int i = 0; i < 4; i++) {
                    if (i != lastTarget
                    		&& i != playerPoint) {
                    	targets[count++] = i;
                    }
                }
                int next = 0;
                if(count==3){
                	// With three candidates the first wins when rollChance(33) passes; otherwise
                	// rollChance(50) picks between the second and third.
                	if(Sprite.rollChance(33)){
                		next = targets[0];
                	} else if(Sprite.rollChance(50)){
                		next = targets[1];
                	} else{
                		next = targets[2];
                	}
                } else if(Sprite.rollChance(50)){
            		next = targets[0];
            	} else{
            		next = targets[1];
            	}
                lastTarget = next;
            	view.getPathPoint(Sprite.scratchA,0, next);
                targetX = Sprite.scratchA[0];
                targetZ = Sprite.scratchA[1];
                faceDirection(targetX- posX);
                playAnim(498);
                setState(501);
                pointRunCount++;
                return;
            } else if (edgeRunCount < 1) {
                this.chooseRunSpeed();
                int leftEdge = view.getSectionLeft();
                int rightEdge = view.getSectionRight();
                // Walks to 1966080 inside the nearer edge, keeping the current Z; state 500 then
                // lines up with the player for the dashes.
                if (this.posX - leftEdge < rightEdge - this.posX) {
                    this.targetX = leftEdge + 1966080;
                } else {
                    this.targetX = rightEdge - 1966080;
                }

                this.targetZ = this.posZ;
                this.playAnim(498);
                this.setState(500);
                this.faceDirection(this.targetX - this.posX);
                ++this.edgeRunCount;
                return;
            } else {
                // both counters used up: start over with a new round of targets
                pointRunCount = 0;
                edgeRunCount = 0;
            }
        }
    }

    /**
     * Attack 63 always lands; any other attack lands only when super.canBeHit agrees and the state
     * is 518.
     */
    public final boolean canBeHit(int attackType) {
        if (attackType == 63) {
            return true;
        } else {
            int state = getState();
            if(super.canBeHit(attackType)){
            	if(state<500)
            		return false;
            	switch(state){
            	case 518:
            		return true;
               }
            }
        	return false;
        }
    }

    /**
     * When takeDamage returns true, other objects freeze in slow motion, collision turns off and
     * the defeat knockback starts. A knockback attack type launches without defeat (type 10 turns
     * toward the source), and any other hit flinches. The method returns true in every case.
     */
    public final boolean takeHit(Sprite source, int attackType) {
        super.takeHit(source, attackType);
        if(takeDamage(SpriteFlags.getDamage(attackType))){
    		GameView.getInstance().freezeOthersInSlowMotion();
    		setCollision(0,0);
    		setFacing(!source.isFacingLeft());
    		this.startKnockback();
        	GameScreen.addDefeatScore(this);
    	}else
        if (SpriteFlags.isKnockback(attackType)) {
        	if(attackType==10)
        		faceTarget(source);
        	else
        		setFacing(!source.isFacingLeft());
        	this.startKnockback();
        	GameScreen.addScore(30);
    	}else{
            if (this.getState() == 518) {
            	faceTarget(source);
                playAnimOnce(493);
                this.setState(509);
            }else{
	            playAnimOnce(493);
	            setState(4);
            }
        	GameScreen.addScore(10);
        }
        	
        return true;
    }

    private void startKnockback() {
        // Launch velocity mirrored by facing plus an upward part, then state 5 applies gravity
        // until landing.
        setVelocityPerSecond(mirrorX(-5242880), 19660800, 0);
        playAnimOnce(484);
        this.resetTo(5);
    }
    private void createProjectile(GameView view) {
		// rollChance(10) picks object kind 48 with category and mask 0; otherwise kind 49 with
		// category 16 and mask 2. Flag 2 is cleared on either object before it is thrown.
		if (Sprite.rollChance(10)) {
            projectile = (Combatant) (view).createObject(
                    0,
                    0,
                    0,
                    getVariant(),
                    48, true);
            projectileCategory = 0;
            projectileMask = 0;
        } else {
            projectile = (Combatant) (view).createObject(
                    0,
                    0,
                    0,
                    getVariant(),
                    49, true);
            projectileCategory = 16;
            projectileMask = 2;
        }
		projectile.clearFlags(2);
	}

	private void chooseSegmentCount() {
        // Random percent below 33 gives 3 segments, below 66 gives 2, and otherwise 1.
        int chance = GameScreen.getInstance().randomPercent();
        if (chance < 33) {
            segmentCount = 3;
        } else if (chance < 66) {
            segmentCount = 2;
        } else {
            segmentCount = 1;
        }
    }

    private void chooseRunSpeed() {
        // Dash speed for states 507 and 508, chosen by the same below-33, below-66 split.
        int chance = GameScreen.getInstance().randomPercent();
        if (chance < 33) {
            runSpeed = 19660800;
        } else if (chance < 66) {
            runSpeed = 18022400;
        } else {
            runSpeed = 16384000;
        }
    }

	private void pickThrowTarget() {
		// Target for one volley throw. dirX is pushed one unit of 65536 toward the chosen side and
		// then halved, and offsetX shifts the point 1638400 to that side. The direction is scaled
		// to a random length between 3276800 and 4587520. Example: aimLeft with randomX 0 gives
		// dirX -32768. A zero-length direction falls back to the sprite's own position.
		int randomX = Sprite.randomSigned();
        int dirY = Sprite.randomSigned();
        int dirX, offsetX;
        if (aimLeft) {
            dirX = randomX - 65536 >> 1;
            offsetX = -1638400;
        } else {
            dirX = randomX + 65536 >> 1;
            offsetX = 1638400;
        }
        int distance = FixedMath.magnitude(dirX, dirY);
        if (distance == 0) {
            pointX[0] = posX;
            pointZ[0] = posZ;
        } else {
            int scale = FixedMath.div(Sprite.randomRange(3276800, 4587520), distance);
            pointX[0] = posX + offsetX + FixedMath.mul(dirX, scale);
            pointZ[0] = posZ + FixedMath.mul(dirY, scale);
        }
	}
}
