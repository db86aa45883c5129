/*
 * Drives a stack of menu states loaded from a binary table, animating each state's value and alpha
 * through enter and exit effects before accepting input. Requests from callers or from packed
 * actions only record a pending transition; the next update call on an idle top state plays any
 * exit effect and then applies the change to the stack. Key events are matched against the
 * selected item's packed actions, then the top state's own actions, then cursor movement, and
 * matches are dispatched as transitions or forwarded to the scene's onCommand. Drawing paints
 * every stacked state from the bottom up, then the softkey graphic for the top state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuStateMachine
{
    /**
     * Scene that supplies enter and exit effects, softkey overrides, item enablement and command
     * handling; set by enter, so enter must run before update, draw or input.
     */
    private GameState scene;
    private MapRenderer mapRenderer;
    private short stackSize;
    /**
     * State ids, bottom first; capacity is eight entries and peek requires at least one.
     */
    private short[] stack;
    // 10 ints per state: icon, item table, softkey layout, value, type, action, 4 packed actions
    private int[] stateTable;
    /**
     * One array per item table: [0] item count, [1] selected index, [2] flags, [3] wrap flag (1
     * when flag 0x10 is clear), then four ints per item holding its id and three packed actions.
     */
    private int[][] itemTable;
    /**
     * Pending change: 0 none, 1 replace the whole stack, 2 push, 3 pop, 4 replace the top, 5 hand
     * off to another scene.
     */
    private int transitionType;
    private int nextState;
    private int nextScene;
    /**
     * Milliseconds left in a fade; both fades start it at 1000.
     */
    private int fadeTimer;
    private int alpha;
    /**
     * Last state id passed to requestState or requestPush, or -1 before any request.
     */
    private int currentState;
    /**
     * Id of the state most recently left by changeState, shared by all instances.
     */
    private static int previousState=0;

    public int getAlpha() {
        return alpha;
    }

    /**
     * State 0 is pushed before loading so peek has a valid top even before enter is called.
     */
    public MenuStateMachine(final DataInputStream in, final MapRenderer mapRenderer, final short unused) {
        this.stateTable =  null;
        this.itemTable = null;
        this.scene = null;
        this.mapRenderer = null;
        this.stackSize = 0;
        this.stack = new short[8];
        this.nextState = -1;
        this.nextScene = -1;
        this.currentState = -1;
        this.mapRenderer = mapRenderer;
        this.stack[0] = 0;
        this.stackSize = 1;
        this.transitionType = 0;
        this.alpha = 255;
        this.load(in);
    }
    
    /**
     * Discards the whole stack and starts the given state's enter effect; unlike changeState, it
     * does not call the scene's onEnterState.
     */
    public final void enter(final GameState gs, final int menu) {
        this.scene = gs;
        this.stackSize = 0;
        this.push(menu);
        this.enterState(menu);
    }
    
    private void push(final int value) {
        this.stack[this.stackSize++] = (short)value;
    }
    
    private void pop() {
        --this.stackSize;
    }
    
    /**
     * Each call advances the top state only: an idle state either starts a pending transition or
     * slides toward its selected item, while a busy state steps its current effect and calls
     * resolveNext when that effect ends.
     */
    public final void update(final int elapsed) {
        final int sid = this.peek();
        final int type = this.getType(sid);
        
        // Non-animated states still update sprites, but with zero elapsed time, so they stay
        // frozen.
        if (this.scene.isAnimated(sid))
        {
            this.mapRenderer.tick(elapsed);
            this.mapRenderer.updateSprites(elapsed);
        }
        else
        {
            this.mapRenderer.updateSprites(0);
        }
        
        if (type == 0)
        {
            if (this.transitionType != 0)
            {
                // A push skips the exit effect, because the current state stays under the new one.
                if (this.transitionType == 2) {
                    this.changeState(sid);
                    return;
                }
               
                // play the exit effect before leaving, if there is one
                final int icon = this.getIcon(sid);
                int action = this.scene.getExitEffect(sid);
                // A scene change always fades out, whatever exit effect the scene asked for.
                if (this.transitionType == 5) {
                    action = -5;
                }
                
                // Fades run without stops in the icon, but every other effect needs at least one
                // stop, so a state without stops leaves at once.
                if (action != -4 && action != -5 && (icon == -1 || this.mapRenderer.findValueAtLeast(icon, 0) == -1)) {
                    action = -1;
                }
                
                // Marking the state type 2 makes later updates play the effect; resolveNext then
                // calls changeState when it ends.
                if (action != -1) {
                    this.setType(sid, 2);
                    this.setAction(sid, action);
                    return;
                }
                this.changeState(sid);
            }
            else
            {
                // slide the value towards the selected item's value
                final int table;
                // Only tables with flag 0x10 slide; moveCursor sets the value directly for the
                // others.
                if ((table = this.currentTable()) != -1 && (this.getTableEntry(table, 2) & 0x10) != 0x0)
                {
		            final int icon = this.getIcon(sid);
		            final int itemIndex = this.itemTable[this.currentTable()][1];
		            final int target = this.mapRenderer.findNthValue(icon, itemIndex);
		            int value = this.getValue(sid);
		            final boolean changed = value != target;
		            // The value moves by at most the elapsed time per tick, for example value 100,
		            // target 160, elapsed 40 gives 140, then 160 on the next tick.
		            if (value < target) {
		                value = Math.min(value + elapsed, target);
		            }
		            else if (value > target) {
		                value = Math.max(value - elapsed, target);
		            }
		            this.setValue(sid, value);
		            // Trigger 9 fires once, on the tick the value arrives, and not again while it
		            // stays on target.
		            if (changed && value == target) {
		                this.fireStateActions(9);
		                return;
		            }
	            }
            }
        }
        else
        {      
        	// Type 4 states are left untouched here and stay busy until resetCurrent or another
        	// call changes their type.
        	if  (type != 4)      	
        	{
	            final int action = this.stateTable[sid * 10 + 5];
	            final int icon = this.getIcon(sid);
	            int value = this.getValue(sid);
	            switch (action)
	            {
		            // Fade out: with 750 ms left, alpha is 255*750/1000 = 191, and at zero it is
		            // held at 0 before resolving.
		            case -5:
		            	this.fadeTimer -= elapsed;
		            	if (this.fadeTimer < 0) {
	                        this.alpha = 0;
	                        this.resolveNext();
	                        return;
		            	}
		            	this.alpha = 255 * this.fadeTimer / 1000;
		            		
		            	return;
	                // Fade in mirrors the fade out: 750 ms left gives 255 - 191 = 64.
	                case -4:
	                	this.fadeTimer -= elapsed;
	                	if (this.fadeTimer < 0) {
	            	        this.alpha = 255;
	            	        this.resolveNext();
	            	        return;
	                	}
	                	this.alpha = 255 - 255 * this.fadeTimer / 1000;
	            		
	                	return;
	                // Counts the value down by elapsed time, clamping at 0 before resolving.
	                case -3:
	                	value -= elapsed;
	                	if (value <= 0) {
	                        this.setValue(sid, 0);
	                        this.resolveNext();
	                        return;
	                	}
	                	this.setValue(sid, value);
	            		
	                	return;
	                // No effect: the state becomes idle on the next update.
	                case -1:
	                	this.setType(sid, 0);
	                	return;
		            default:
		            {
		            	// Advances to the next stop at or after the current value; for example
		            	// value 130, stop 150, elapsed 30 reaches 160, so it clamps to 150 and
		            	// resolves.
		            	final int end = this.mapRenderer.findValueAtLeast(icon, value);
		            	if (value + elapsed >= end) {
		                    this.setValue(sid, end);
		                    this.resolveNext();
		                    return;
		                }
		                this.setValue(sid, value + elapsed);
		            	break;
		            }
        		}
        	}
        }
    }
    
    /**
     * Picks the enter effect: icon -1 finishes at once, an effect with a stop or a fade makes the
     * state type 1 so update plays it, and otherwise the value is set and the state finishes at
     * once.
     */
    private void enterState(final int sid) {
        final int icon = this.getIcon(sid);
        int action = this.scene.getEnterEffect(sid);
        int firstStop = -1;
        // State 30 never starts below its first item's value, so the value it kept from earlier
        // does not show a spot before the first item.
        if (sid == 30) {
            final int firstItemValue = this.mapRenderer.findNthValue(this.getIcon(sid), 0);
            if (this.getValue(sid) < firstItemValue) {
                this.setValue(sid, firstItemValue);
            }
        }
        if (icon != -1) {
            firstStop = this.mapRenderer.findValueAtLeast(icon, 0);
        }
        if (icon == -1) {
            this.finishState(sid);
        }
        else if (action != -1 && (firstStop != -1 || action == -4 || action == -5)) {
            this.setType(sid, 1);
        }
        else {
            // Without any stop the effect is cleared and the value reset to 0.
            if (firstStop == -1) {
                action = -1;
                this.setValue(sid, 0);
            }
            else if (this.getTable(sid) == -1) {
                this.setValue(sid, firstStop);
            }
            this.finishState(sid);
        }
        // Runs last so the effect's starting value and timer overwrite anything set above.
        this.setAction(sid, action);
    }
    
    /**
     * Trigger 8 actions fire before the type is examined; they only record a pending transition,
     * which the next idle update applies.
     */
    private void resolveNext() {
        this.fireStateActions(8);
        final int sid = this.peek();
        switch (this.getType(sid)) {
            case 1: {
                this.finishState(sid);
                return;
            }
            case 2: {
                this.changeState(sid);
                return;
            }
            case 3: {
                // Type 3 is only reset here; this class never sets it.
                this.setType(sid, 0);
                this.moveCursorToEnabledItem();
                break;
            }
            default:
                break;
        }
    }
    
    private void finishState(final int sid)
    {
        this.setType(sid, 0);
        this.moveCursorToEnabledItem();
    }
    
    private void changeState(final int sid)
    {       	
    	// The scene is told before the stack changes, while peek still returns the state being
    	// left.
    	this.scene.onLeaveState();
    	
    	previousState=sid;
    	
        int nextState = this.nextState;
        final int nextStateChange = this.transitionType;
        // Cleared before any enterState runs, so requests made by the new state's onEnterState or
        // trigger actions are kept.
        this.transitionType = 0;
        // Two target ids are redirected: 35 becomes 36 only while the portal is active, and 37
        // always becomes 38.
        if (nextState == 35 && GameScreen.getInstance().isPortalActive())
        { 
        	nextState = 36;
        }       
        if (nextState == 37)
        { 
        	nextState = 38;
        }        
        
        System.out.println(previousState+"preState!!!!!!!!!!!!!!!!!!!!");
        System.out.println(nextState+"nextState#################");
        System.out.println(this.nextState+"m_nextState1111111111111");
        System.out.println(this.transitionType+"m_nextStateChange888888888888");
        
        switch(nextStateChange)
        {
            case 1: {
                while (this.stackSize > 0) {
                    this.pop();
                }
                this.push(nextState);
                this.mapRenderer.reset();
                
                final int icon;
                // Sprites are kept when the new state's icon is 93 to 97.
                if ((icon = this.getIcon(nextState)) < 93 || icon > 97) {
                    this.mapRenderer.resetSprites();
                }
                this.scene.onEnterState(nextState);
                this.enterState(nextState);
                break;
            }
            case 2: {
                this.push(nextState);
                this.scene.onEnterState(nextState);
                this.enterState(nextState);
                break;
            }
            case 3: {
                // The revealed state is not re-entered, so it resumes with the type, value and
                // cursor it had.
                this.pop();
                break;
            }
            case 4: {
                this.pop();
                this.push(nextState);
                this.scene.onEnterState(nextState);
                this.enterState(nextState);
                break;
            }
            case 5:
            {
            	// The stack is left alone; GameScreen receives both the scene id and the state id.
            	GameScreen.getInstance().setPendingScene(nextScene,nextState);
            	break;
            }
            default:
                break;
        }
    }
    
    /**
     * Icon 88 has a landscape variant, 124.
     */
    private void drawElement(final Graphics g, final int sid, final int x, final int y, final int w, final int h) {
        int icon = this.getIcon(sid);
        final int value = this.getValue(sid);
        if (icon == 88 && GameScreen.landscape) {
            icon = 124;
        }
        if (icon != -1) {
            this.mapRenderer.paintCommands(g, icon, x, y, w, h, value);
        }
    }
    
    public final void draw(final Graphics g, final int drawX, final int drawY, final int w, final int h) {
        final short depth = this.stackSize;
        // All states below the top are painted first, so lower menus stay visible beneath pushed
        // ones.
        for (int i = 0; i < depth - 1; ++i) {
            this.drawElement(g, stack[i], 0, 0, w, h);
        }
        final GameState gameState = GameScreen.getInstance().getState();
        // For top states 48 and 49 the game overlay goes under the top state; for all others it is
        // painted above it.
        if (peek() == 48 || peek() == 49)
        {
            gameState.drawOverlay(g);
            drawElement(g, stack[depth-1], 0, 0, w, h);
        }
        else
        {
        	drawElement(g, stack[depth-1], 0, 0, w, h);
            gameState.drawOverlay(g);
        }            
        if (depth > 0) 
        {        	
            final short currentId = stack[depth - 1];
            // The scene's layout wins unless it returns -1, in which case the state table's layout
            // is used.
            final int softkeyLayout = this.scene.getSoftkeyLayout(currentId);
            this.drawCommands(g, 0, 0, w, h, (softkeyLayout == -1) ? this.stateTable[currentId * 10 + 2] : softkeyLayout);
        }
    }
    
    /**
     * Input is dropped while the top state is busy, except for state 7; only event type 0 is
     * processed.
     */
    public final void handleEvent(final int type, final int[] keys) {
        if (this.isBusy() && this.peek() != 7) {
            return;
        }
        switch (type) {
            case 0: {
                this.processEvent(keys);
            }
            default:
                break;
        }
    }
    
    /**
     * True while the top state is playing an effect, that is, its type is nonzero.
     */
    public final boolean isBusy()
    {
        if (this.getType(this.peek()) != 0) {
            return true;
        }
        return false;
    }
    
    public final boolean isChangePending() {
        return this.transitionType != 0;
    }
    
    public final void requestPop()
    {
        this.transitionType = 3;
    }
    
    /**
     * The first request ever made is sent to state 35 whatever id is passed; the change itself
     * waits for update.
     */
    public final void requestState(int targetState)
    {
    	System.out.println("55555555curState:"+currentState);
    	System.out.println("44444444stateId:"+targetState);
    	
    	if(currentState==-1)
    	{
    		targetState=35;
    	}
    		
        currentState=targetState;
        
    	nextState = targetState;
        this.transitionType = 1;
    }
    
    public final void requestPush(final int targetState) {
    	currentState=targetState;
    	
        nextState = targetState;
        this.transitionType = 2;
    }
    
    /**
     * Type 5 forces a fade-out exit in update before the hand-off.
     */
    public final void requestScene(final int sceneId, final int stateId) {
        this.transitionType = 5;
        this.nextScene = sceneId;
        this.nextState = stateId;
    }
    
    /**
     * Forces the top state idle, cutting short any effect without resolving it.
     */
    public final void resetCurrent() {
        this.setType(this.peek(), 0);
    }
    
    public final int peek() {
        return this.stack[this.stackSize - 1];
    }
    
    private int getIcon(final int sid) {
        return this.stateTable[sid * 10];
    }
    
    private int getTable(final int sid) {
        return this.stateTable[sid * 10 + 1];
    }
    
    private int getValue(final int sid) {
        return this.stateTable[sid * 10 + 3];
    }
    
    private void setValue(final int sid, final int value) {
        this.stateTable[sid * 10 + 3] = value;
    }
    
    private int getType(final int sid) {
        return this.stateTable[sid * 10 + 4];
    }
    
    private void setType(final int sid, final int type) {
        this.stateTable[sid * 10 + 4] = type;
    }
    
    /**
     * Stores the effect and sets up its start: -5 restarts the timer but keeps the current alpha,
     * -4 jumps to the first stop and starts from alpha 0, -3 and -2 set the value and full alpha,
     * and other codes change nothing else.
     */
    private void setAction(final int sid, final int action)
    {
        this.stateTable[sid * 10 + 5] = action;
        final int icon = this.getIcon(sid);
        
        final int tmp;
        switch (action) {
            case -5: {
                this.fadeTimer = 1000;
                break;
            }
            case -4: {
                if ((tmp = this.mapRenderer.findValueAtLeast(icon, 0)) != -1) {
                    this.setValue(sid, tmp);
                }
                this.fadeTimer = 1000;
                this.alpha = 0;
                return;
            }
            case -3: {
                this.setValue(sid, this.mapRenderer.findValueAtLeast(icon, 0));
                this.alpha = 255;
                return;
            }
            case -2: {
                this.setValue(sid, 0);
                this.alpha = 255;
                return;
            }
            case -1://initial action：没有特殊效果
            {
                return;
            }
            default:
                break;
        }
    }
    
    private int getTableEntry(final int table, final int offset)
    {
        return this.itemTable[table][offset];
    }
    
    /**
     * Reads slot 1 to 3 of the selected item's four-int block; for example, selected index 2 and
     * slot 1 read index 4 + 8 + 1 = 13.
     */
    private int getItem(final int slot)
    {
        final int currentTable = this.currentTable();
        return this.itemTable[currentTable][4 + (this.itemTable[currentTable][1] << 2) + slot];
    }
    
    private int currentTable() {
        return this.getTable(this.peek());
    }
    
    /**
     * Sets the selected index of item table 6 only, without moving the value; update slides toward
     * it if that table has flag 0x10.
     */
    public final void setSelectedItem(final int unusedTable, final int index) {
        this.itemTable[6][1] = index;
    }
    
    /**
     * Jumps state 30's value straight to its selected item's value, with no slide.
     */
    public final void snapToSelectedItem(final int stateId) {
        final int table = this.getTable(30);
        final int selected = this.itemTable[table][1];
        final int icon = this.getIcon(30);
        this.setValue(30, this.mapRenderer.findNthValue(icon, selected));
    }
    
    /**
     * Stepping back one and then searching forward with wrap lands on the current item if it is
     * enabled, or the next enabled one, and fires trigger 7.
     */
    private final void moveCursorToEnabledItem() {
        final int table;
        if ((table = this.getTable(this.peek())) != -1) {
            --this.itemTable[table][1];
            this.moveCursor(1, true);
        }
    }
    
    /**
     * Skips disabled items in the given direction; without wrap, hitting either end leaves the
     * selection unchanged, while with wrap for example index 3 of 4 stepping forward goes to 0.
     */
    private final void moveCursor(final int step, final boolean wrap) {
        final int[] table = this.itemTable[this.currentTable()];
        int count = table[0];
        int index = table[1];
        int found = 0;
        // skip items that are not enabled
        while (found == 0) {
            index += step;
            if (index >= count) {
                if (step <= 0 || !wrap) {
                    break;
                }
                index = 0;
            }
            else if (index < 0) {
                if (step >= 0 || !wrap) {
                    break;
                }
                index = count - 1;
            }
            found = 1;
            if (!this.scene.isItemEnabled(table[4 + (index << 2)])) {
                found = 0;
            }
        }
        if (found != 0) {
            final int[] items = this.itemTable[this.currentTable()];
            items[1] = index;
            final int sid;
            final int icon = this.getIcon(sid = this.peek());
            // Non-sliding tables jump the value at once; sliding ones leave it for update.
            if ((items[2] & 0x10) == 0x0) {
                this.setValue(sid, this.mapRenderer.findNthValue(icon, index));
            }
            this.fireItemActions(7);
        }
    }
    
    /**
     * Format: a state count byte, then for each state an icon short, a table short, a layout byte
     * and up to four actions; then a table count byte and, for each table, an int of flags and an
     * item count byte, followed by each item's id and up to three actions.
     */
    private void load(final DataInputStream in)
    {
        int[][] itemTables = null;
        int i = 0;
        try {
            // The count is read as a signed byte, so the stream cannot declare more than 127
            // states or tables.
            final int[] states = new int[10 * in.readByte()];
            while (i < states.length) {
                states[i] = readShortSafe(in);
                states[i + 1] = readShortSafe(in);
                states[i + 2] = in.readByte();
                final byte count = in.readByte();
                for (int j = 0; j < count; ++j) {
                    states[i + 6 + j] = pack(in.readByte(), in.readByte(), readShortSafe(in));
                }
                // Unused action slots are padded with trigger 0, which no trigger check matches,
                // so padding never fires.
                for (int j = count; j < 4; ++j) {
                    states[i + 6 + j] = pack((byte)0, (byte)0, (short)0);
                }
                i += 10;
            }
            this.stateTable = states;
            itemTables = new int[in.readByte()][];
            for (i = 0; i < itemTables.length; ++i) {
                final int flags = in.readInt();
                final byte itemCount = in.readByte();
                final int[] items = new int[(itemCount << 2) + 4];
                items[0] = itemCount;
                items[1] = 0;
                items[2] = flags;
                items[3] = (((flags & 0x10) == 0x0) ? 1 : 0);
                for (int j = 4; j < items.length; j += 4) {
                    items[j + 0] = readShortSafe(in);
                    final byte actionCount = in.readByte();
                    for (int k = 0; k < actionCount; ++k) {
                        items[j + 1 + k] = pack(in.readByte(), in.readByte(), readShortSafe(in));
                    }
                    for (int k = actionCount; k < 3; ++k) {
                        items[j + 1 + k] = pack((byte)0, (byte)0, (short)0);
                    }
                }
                itemTables[i] = items;
            }
            this.itemTable = itemTables;
        }
        catch (IOException ignored) {
            this.stateTable = null;
            this.itemTable = null;
        }
    }
    
    private static short readShortSafe(final DataInputStream in) {
        try {
            return in.readShort();
        }
        catch (IOException e) {
            return -1;
        }
    }
    
    // low byte: trigger, second byte: action type, high short: argument
    private static int pack(final byte trigger, final byte type, final short arg) {
        // The trigger byte is masked so the cast back to byte recovers it; for example trigger 1,
        // type 2, argument 5 packs to 1 + 512 + 327680 = 328193.
        return trigger & 0xff | type << 8 | arg << 16;
    }
    
    private void drawCommands(final Graphics g, final int x, final int y, final int width, final int height, final int layout) {
        // Softkeys are hidden while an effect plays, except in states 18 to 29; layout 0 never
        // draws.
        boolean hidden = this.isBusy();
        final int sid = this.peek();
        if (sid >= 18 && sid <= 29) {
            hidden = false;
        }
        if (layout != 0 && !hidden) {
            int icon;
            switch (layout) {
                case 1:
                    icon = 28;
                    if (GameScreen.landscape) {
                        icon = 27;
                    }
                    break;
                case 2:
                    icon = 24;
                    if (GameScreen.landscape) {
                        icon = 120;
                    }
                    break;
                case 3:
                    icon = 30;
                    if (GameScreen.landscape) {
                        icon = 122;
                    }
                    break;
                case 4:
                    icon = 50;
                    if (GameScreen.landscape) {
                        icon = 123;
                    }
                    break;
                case 5:
                    icon = 61;
                    break;
                case 6:
                    icon = 26;
                    if (GameScreen.landscape) {
                        icon = 121;
                    }
                    break;
                default:
                    new StringBuffer("Unknown softkey layout: ").append(layout).toString();
                    // unknown layouts fall through to layout 7
                case 7:
                    icon = 20;
                    if (GameScreen.landscape) {
                        icon = 117;
                    }
                    break;
                case 8:
                    icon = 22;
                    if (GameScreen.landscape) {
                        icon = 118;
                    }
                    break;
            }
            this.mapRenderer.paintCommands(g, icon, x, y, width, height, 0);
        }
    }
    
    /**
     * Dispatches every one of the top state's four actions whose low byte equals the trigger, not
     * only the first.
     */
    private void fireStateActions(final int trigger) {
        for (int i = 0; i < 4; ++i) {
            final int packedAction = this.stateTable[this.peek() * 10 + 6 + i];
            if ((byte)packedAction == trigger) {
                this.dispatchAction(packedAction);
            }
        }
    }
    
    /**
     * Scans the three action slots of the selected item, so it needs a current item table.
     */
    private void fireItemActions(final int trigger) {
        for (int i = 0; i < 3; ++i) {
            final int entry = this.getItem((short)(i + 1));
            final int entryTrigger = (byte)entry;
            if (entryTrigger == trigger) {
                this.dispatchAction(entry);
            }
        }
    }
    
    /**
     * The arithmetic shift keeps the argument's sign; types 1 to 4 set transitions and any other
     * type goes to the scene as a command.
     */
    private void dispatchAction(final int entry) {
        final byte type = (byte)(entry >> 8);
        final int arg = entry >> 16;
        switch (type) {
            case 1: {
                this.requestState(arg);
                return;
            }
            case 2: {
                this.requestPush(arg);
                return;
            }
            case 3: {
                this.transitionType = 3;
                return;
            }
            case 4: {
                this.nextState = arg;
                this.transitionType = 4;
                return;
            }
            default: {
                this.scene.onCommand(type, (short)arg);
                return;
            }
        }
    }
    
    /**
     * Triggers 1 to 6 each test one key mask; triggers 5 and 6 also pass the current soft key
     * values from GameScreen, and any other trigger never hits.
     */
    private boolean checkHit(final GameState gs, final int entry, final int heldKeys, final int softKey)
    {
    	GameScreen instance = GameScreen.getInstance();
        final int trigger = (byte)entry;
        switch (trigger) {
            case 1: {
                return gs.isKeyHit(heldKeys, softKey, 32784, 0);
            }
            case 2: {
                return gs.isKeyHit(heldKeys, softKey, 65600, 0);
            }
            case 5: {
                return gs.isKeyHit(heldKeys, softKey, 4128, instance.getLeftSoftKeyValue());
            }
            case 3: {
                return gs.isKeyHit(heldKeys, softKey, 8196, 0);
            }
            case 4: {
                return gs.isKeyHit(heldKeys, softKey, 16640, 0);
            }
            case 6: {
                return gs.isKeyHit(heldKeys, softKey, 524288, instance.getRightSoftKeyValue());
            }
            default:
                break;           
        }
        return false;
    }
    
    /**
     * keys[0] is the soft key and keys[1] the held keys; the first matching action wins, items
     * before state actions, and navigation runs only if none matched.
     */
    private void processEvent(final int[] keys)
    {
        final int heldKeys = keys[1];
        final int softKey = keys[0];
        final GameState gs = GameScreen.getInstance().getState();
        final int table;
        if ((table = this.currentTable()) != -1)
        {
            for (int i = 0; i < 3; ++i)
            {
                final int entry = this.getItem((short)(i + 1));
                boolean hit = this.checkHit(gs, entry, heldKeys, softKey);
                if (hit) {
                    this.dispatchAction(entry);
                    return;
                }
            }
        }
        for (int i = 0; i < 4; ++i) {
            final int entry = this.stateTable[this.peek() * 10 + 6 + i];
            final boolean hit = this.checkHit(gs, entry, heldKeys, softKey);
            if (hit) {
                this.dispatchAction(entry);
                return;
            }
        }
        if (table == -1) {
            return;
        }
        int dx = 0;
        // The default masks are the ones triggers 2 and 1 test; flag 0x4 swaps in those of
        // triggers 4 and 3.
        int nextKeys = 65600;
        int previousKeys = 32784;
        if ((this.itemTable[table][2] & 0x4) != 0x0) {
            nextKeys = 16640;
            previousKeys = 8196;
        }
        if (gs.isKeyHit(heldKeys, softKey, nextKeys, 1)) {
            dx = 1;
        }
        else if (gs.isKeyHit(heldKeys, softKey, previousKeys, 1)) {
            dx = -1;
        }
        // Flag 0x8 reverses the direction of travel.
        if ((this.getTableEntry(table, 2) & 0x8) != 0x0) {
            dx = -dx;
        }
        if (dx != 0) {
            // Wrapping uses the flag computed in load, so only tables without flag 0x10 wrap
            // around.
            this.moveCursor(dx, this.getTableEntry(table, 3) == 1);
        }
    }
}
