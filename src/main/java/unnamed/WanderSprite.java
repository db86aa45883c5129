/*
 * Runs a second enemy's state machine, advanced once per frame by updateState, with timer,
 * modeTimer and cooldown each counting down by dt. chooseNextMove is the hub. It picks a random
 * move, a close swing (states 590 to 592), a back-off ending in a charge (595 to 597), or a short
 * cutscene with a prompt (603, 600 to 602) that also ends in a charge. Each cutscene started from
 * chooseNextMove raises mode from 0 to 1 or from 1 to 2, and mode changes both the choice weights
 * and how the charge steers. takeHit and reactTo send hits and contacts back into that hub.
 */
package unnamed;

public final class WanderSprite extends MovingSprite {
    private int mode = 0;
    private int timer;
    /**
     * In mode 1, while this is positive chooseNextMove chases; once it runs out the sprite backs
     * off and the count restarts at 2000.
     */
    private int modeTimer = 0;
    /**
     * Charge direction angle, used only in mode 1, where it turns toward the player each frame.
     */
    private int heading;
    private int velX;
    private int velZ;
    /**
     * Sideways offset of the circling target in state 590, on the far side of the player.
     */
    private int offsetX;
    /**
     * Set by startChase and cleared by startBackOff; decides whether a finished flinch turns into
     * a swing.
     */
    private boolean chasing;
    /**
     * Collects flag 16384 over a charge; a charge with a hit gets a shorter rest afterwards.
     */
    private boolean landedHit;
    /**
     * Time until the next marker during a charge.
     */
    private int cooldown;

    public WanderSprite(int typeIndex, int variant) {
        super(typeIndex, variant);
        setCollision(8, 32);
        loadBox(28);
        playAnim(28);
        setFacing(true);
        setHp(600);
        addFlags(870);
        initShadow(typeIndex);
        chooseNextMove();
    }

    public final int getMaxHp() {
        return 600;
    }

    public final int getHudIcon() {
        return 176;
    }

    public final int getScoreValue() {
        return 5000;
    }

    private void chooseNextMove() {
        // Sets timer to 1800 first, so idle states and state 18 retry after 1800 even when no
        // other branch changes anything.
        timer = 1800;
        if (Sprite.rollChance(25)) {
            playAnim(32);
            startMove(5898240);
        } else {
            switch (mode) {
            case 0:
                if (Sprite.rollChance(70)) {
                	// With the camera still moving, this call leaves the state as it was, and the
                	// cutscene is only tried again on a later call.
                	if(GameView.getInstance().isCameraSettled()){
	                	this.mode = 1;
	                    this.modeTimer = 2000;
	                    this.startScene();
                	}
                } else {
                	this.startChase();
                }
                return;
            case 1:
                if (Sprite.rollChance(30)) {
                	if(GameView.getInstance().isCameraSettled()){
                		this.mode = 2;
                		this.startScene();
                	}
                } else {
                    if (this.modeTimer > 0) {
                		this.startChase();
                	}else{
                		this.startBackOff();
                		this.modeTimer = 2000;
                	}
                }
                return;
            case 2:
                startBackOff();
                break;
            }
        }
    }

    private void startChase() {
        chasing = true;
        playAnim(32);
        // Within 5242880 of the player the sprite circles first (590, for up to 1800); from
        // farther away it approaches directly (591, up to 3000).
        if (isWithinRadius(Sprite.getPlayerUnit(), 5242880)) {
            offsetX = Sprite.getPlayerUnit().getPosX() >= getPosX() ? 0x370000
                    : -0x370000;
            timer = 1800;
            setState(590);
        } else {
            timer = 3000;
            setState(591);
        }
    }

    private void startBackOff() {
        // cooldown 0 makes the first marker of the coming charge spawn at once.
        cooldown = 0;
        chasing = false;
        playAnim(32);
        resetTo(595);
    }

    public final void updateState(GameView view, int dt) {
        super.updateState(view, dt);
        timer -= dt;
        modeTimer -= dt;
        cooldown -= dt;
        BattleUnit player = view.getPlayer();
        switch (getState()) {
        default:
            break;
        case 4:
            if (!isAnimPlaying()) {
                if (chasing) {
                    faceTarget(player);
                    playAnimOnce(21);
                    resetTo(592);
                } else {
                    chooseNextMove();
                }
            }
            break;
        case 5:
            integrateVelocity(view,0, -58982400, 0);
            // Landing counts only once posY drops below -1966080; the sprite is then snapped back
            // to 0.
            if (getPosY() < -1966080) {
                setPosY(0);
                setVelocityPerSecond(mirrorX(-4587520) >> 2, 0, 0);
                playAnimOnce(27);
                setState(6);
            }
            break;
        case 6:
            if (!isAnimPlaying()) {
                if (getHp() <= 0) {
                    setState(8);
                } else {
                    playAnimOnce(25);
                    setState(7);
                }
            } else {
                // Keeps the sprite sliding with its current velocity while the landing animation
                // plays.
                integrateVelocity(view,0, 0, 0);
            }
            break;
        case 7:
            if (!isAnimPlaying()) {
                // Bit 0x4000 is stripped from the sequence before comparing with 25, the getup
                // animation. After it the sprite counterattacks in state 593, then goes through
                // 594 back to idle.
                if ((getAnimSequence() & ~0x4000) == 25) {
                    playAnimOnce(26);
                    resetTo(593);
                } else {
                    chooseNextMove();
                }
            }
            break;
        case 8:
            if (!isAnimPlaying()) {
                view.exitSlowMotion();
                view.advanceLevel();
                setState(9);
            }
            break;
        case 0:
        case 598:
            if (timer < 0) {
                chooseNextMove();
            }

            break;
        case 18:
            faceTarget(player);
            moveToward(view,dt,0x500000);
            if (timer < 0) {
                chooseNextMove();
            }
            break;
        case 591:
        	int dir = 
        		getRectFlags(player.getPosX(),
					player.getPosZ(), 0x2d0000, 0x370000, 0x80000, 0xc0000);
        	faceTarget(player);
        	if(dir==0){
        		this.playAnimOnce(21);
        		this.resetTo(592);
        	}else{
                if (timer < 0) {
                    chooseNextMove();
                } else{
                	this.moveDirectional(view,dt, dir, 0x500000);
                }
            }
            break;
        case 590:
            if (timer < 0) {
                setState(591);
            } else {
                faceTarget(player);
                int cx = player.getPosX();
                int cy = player.getPosZ();
                // Steps toward the point offsetX beside the player while going round the player
                // with size 0x370000; when tryStepAround reports false the sprite falls back to
                // the direct approach.
                if (!tryStepAround(view, dt, 
                		cx + offsetX,
                		cy, cx, cy, 0x370000, 0x500000)) {
                    setState(591);
                }
            }
            break;
        case 592:
        	if(this.isAnimPlaying()){
                this.hitTargets(view,33,-1,2);
        	}else{
	        	this.playAnim(28);
	            this.setState(0);
        		
        	}
            break;

        case 593:
        	if(this.isAnimPlaying()){
                // The rising attack applies attack 34 and moves forward at 0xc80000 for as long as
                // the animation plays.
                this.hitTargets(view,34,-1,2);
            	this.moveDirectional(view,dt, isFacingLeft()?1:2, 0xc80000);
        	}else{
            	this.playAnimOnce(24);
	            this.setState(594);
        		
        	}
            break;

        case 594:
        	if(!this.isAnimPlaying()){
        		this.playAnimOnce(28);
	            this.setState(0);
        	}
            break;

        case 595:
        	// Once timer is below 0 the direction is forced to 0, so the back-off ends even
        	// without reaching the spot getFlagsTo aims for.
        	int direction = timer<0?0:getFlagsTo(player,655360000);
        	faceTarget(player);
        	if(direction==0){
        		this.playAnimOnce(30);
        		this.setState(596);
        	}else{
        		this.moveDirectional(view,dt, direction, 0x730000);
        	}
            break;
        case 596:
        	if(!this.isAnimPlaying()){
        		aimAt(player);
        	}
            break;

        case 597:
            // Charge over: the rest in state 598 lasts 2200 after a hit and 3600 otherwise.
            if (timer < 0) {
            	if(landedHit){
            		timer=2200;
            	}else{
            		timer=3600;
            	}
                this.playAnim(23);
                this.setState(598);
                break;
            }
        	if(mode==1){
            	int deltaAngle = FixedMath.atan2((player.getPosZ() - this.getPosZ()), player.getPosX()- getPosX());
            	deltaAngle = FixedMath.wrapAngle(deltaAngle -heading);
            	// turn toward the player, limited to a fixed rate per elapsed time
            	int max = FixedMath.mul(dt<<6, 52428);
            	heading += deltaAngle > max ? max : (deltaAngle<-max ? -max : deltaAngle);
            	heading = FixedMath.wrapAngle(heading);
            	// Mode 1 homes at a fixed 5898240 along heading; other modes keep the straight
            	// velocity set in aimAt.
            	velX = FixedMath.mul(FixedMath.cos(heading), 5898240);
        		velZ = FixedMath.mul(FixedMath.sin(heading), 5898240);
        	}
            if (cooldown <= 0) {
            	// The facing is turned toward velX only while the marker is spawned, then
            	// restored.
            	boolean facingRight = this.isFacingLeft();

            	this.faceDirection(velX);

            	view.spawnMarker(this);
            	this.setFacing(facingRight);
            	cooldown = mode==1 ?500: 250;
            }

            this.moveWithCollision(view,dt, velX, velZ);
            // Flag 16384 is cleared every frame after being folded into landedHit, so each frame
            // reports only new contact.
            this.landedHit|=hasFlag(16384);
            this.clearFlags(16384);
            hitTargets(view,35,-1,2);
            break;

        case 602:
        	if(timer<=0){
        		view.setFocus(null,13107200);
        		view.endCutscene();
        		player.unlockAndIdle();
        		this.aimAt(player);
        	}
        	break;
        case 603:
        	// Two camera waits in a row: the first starts the cutscene and moves the focus here,
        	// the second (state 600) waits for that move to end.
        	if(view.isCameraSettled()){
        		GameView gameView = GameView.getInstance();
                gameView.startCutscene(true);
                gameView.getPlayer().cancelAction();
                gameView.setFocus(this,13107200);
                this.setState(600);
                break;
        	}

        	break;
        case 600:
        	if(view.isCameraSettled()){
                this.playAnimOnce(30);
                this.setState(601);
        	}

        	break;

        case 601:
        	if(!this.isAnimPlaying()){
        		if(mode==1){
        			// Prompt 85 in mode 1, 84 otherwise; timer 0 lets state 602 hand control back
        			// on the next frame.
        			view.showPrompt(85);
        		}else{
            		view.showPrompt(84);
        		}
                timer = 0;
                this.setState(602);
        	}

        	break;

        }

    }

    private void aimAt(BattleUnit player) {
        // Starts a charge. In mode 1 it sets heading toward the player for a 4500 homing run.
        // Otherwise it sets a fixed velocity of length 11796480 toward the player for 6500.
        // landedHit is cleared in both cases.
        landedHit = false;
        int playerX = player.getPosX();
        int playerY = player.getPosZ();
        int deltaX = (playerX - getPosX());
        int deltaY = (playerY - getPosZ());
        if(mode==1){
        	this.timer = 4500;
        	this.heading = FixedMath.atan2(deltaY, deltaX);
        }else{
        	this.timer = 6500;
        	int speed = 11796480;
            int distance = FixedMath.magnitude(deltaX, deltaY);
            int scale = FixedMath.div(speed, distance);
            velX = FixedMath.mul(deltaX, scale);
            velZ = FixedMath.mul(deltaY, scale);
        }
        playAnim(31);
        resetTo(597);
    }

    /**
     * States 593, 596 and 597 (rising attack, charge wind-up and charge) reject every attack.
     */
    public final boolean canBeHit(int attack) {
        int state = getState();
        if(super.canBeHit(attack)){
        	if(state==593||state==597||state==596){
        		return false;
        	}
        	return true;
        }
        return false;
    }

    public final boolean takeHit(Sprite hitter, int attack) {
        super.takeHit(hitter, attack);
        // During the charge wind-up and the charge a hit is turned away with false and no damage,
        // although super.takeHit has already run.
        boolean charging = 
        	(getState() == 596 || getState() == 597);

        if (charging)
            return false;
        setFacing(!hitter.isFacingLeft());
        // Same outcome order as the other enemies: defeat knockback, knockback attack type, or a
        // flinch into state 4.
        if(takeDamage(SpriteFlags.getDamage(attack))){
    		GameView.getInstance().freezeOthersInSlowMotion();
    		setCollision(0,0);
        	knockBack();
        	GameScreen.addDefeatScore(this);
    	}else
        if (SpriteFlags.isKnockback(attack)) {
        	if(attack==10)
        		faceTarget(hitter);
        	else
        		setFacing(!hitter.isFacingLeft());
        	knockBack();
        	GameScreen.addScore(30);
    	}else{
        	playAnimOnce(22);
            setState(4);
        	GameScreen.addScore(10);
        }

        return true;
    }

    public final void onPush(int side) {
        reactTo(side);
    }

    public final void onSectionEdge(int side) {
        reactTo(side);
    }

    private void reactTo(int side) {
        int state = getState();
        // Contacts are ignored while falling, landing, resting, in the cutscene or in the rising
        // attack.
        if (state == 5 || state == 6 || state == 598
        		|| state == 600 || state == 601 || state == 602
        		|| state == 593 || state == 594){
            return;
        }
        if (state == 597) {
        	if(mode!=1){
                int angle = 0;
                switch (side) {
                case 0:
                    angle = 0;
                    break;
                case 1:
                    angle = 205887;
                    velX = -velX;
                    break;
                case 2:
                    angle = 308832;
                    break;
                case 3:
                    angle = 102944;
                    velZ = -velZ;
                    break;
                }
                // Rebounds off a wall or edge with an angle set by side plus random jitter, at the
                // same speed aimAt uses.
                angle += FixedMath.mul(randomSigned(), 51472);
                velX = FixedMath.mul(FixedMath.cos(angle), 11796480);
                velZ = -FixedMath.mul(FixedMath.sin(angle), 11796480);
        	}else if(timer<=3500){
        		timer=3000;
                this.playAnim(23);
                this.setState(598);
        	}
        	return;
        }
		if (state != 18) {
            timer = 0;
        }
        chooseNextMove();
    }

    private void knockBack() {
        // Launch velocity mirrored by facing plus an upward part; state 5 applies gravity until
        // landing.
        setVelocityPerSecond(mirrorX(-4587520), 13107200, 0);
        playAnimOnce(20);
        setState(5);
    }

    private void startScene() {
        playAnim(28);
    	setState(603);
    }
}
