package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuStateMachine
{
    private GameState view;
    private MapRenderer resources;
    private short stackSize;
    private short[] stack;
    // 10 ints per state: icon, item table, softkey layout, value, type, action, 4 packed actions
    private int[] stateTable;
    private int[][] itemTable;
    private int transitionType;
    private int nextState;
    private int nextArg;
    private int fadeTimer;
    private int alpha;
    private int currentState;
    private static int previousState=0;

    public int getAlpha() {
        return alpha;
    }

    public MenuStateMachine(final DataInputStream in, final MapRenderer sprites, final short animTimeout) {
        this.stateTable =  null;
        this.itemTable = null;
        this.view = null;
        this.resources = null;
        this.stackSize = 0;
        this.stack = new short[8];
        this.nextState = -1;
        this.nextArg = -1;
        this.currentState = -1;
        this.resources = sprites;
        this.stack[0] = 0;
        this.stackSize = 1;
        this.transitionType = 0;
        this.alpha = 255;
        this.load(in);
    }
    
    public final void enter(final GameState gs, final int menu) {
        this.view = gs;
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
    
    public final void update(final int elapsed) {
        final int sid = this.peek();
        final int itid = this.getType(sid);
        
        if (this.view.isAnimated(sid))
        {
            this.resources.tick(elapsed);
            this.resources.updateSprites(elapsed);
        }
        else
        {
            this.resources.updateSprites(0);
        }
        
        if (itid == 0)
        {
            if (this.transitionType != 0)
            {
                if (this.transitionType == 2) {
                    this.changeState(sid);
                    return;
                }
               
                // play the exit effect before leaving, if there is one
                final int icon = this.getIcon(sid);
                int action = this.view.getExitEffect(sid);
                if (this.transitionType == 5) {
                    action = -5;
                }
                
                if (action != -4 && action != -5 && (icon == -1 || this.resources.findValueAtLeast(icon, 0) == -1)) {
                    action = -1;
                }
                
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
                if ((table = this.currentTable()) != -1 && (this.getTableEntry(table, 2) & 0x10) != 0x0)
                {
		            final int icon2 = this.getIcon(sid);
		            final int itemIndex = this.itemTable[this.currentTable()][1];
		            final int target = this.resources.findFirstValue(icon2, itemIndex);
		            int value = this.getValue(sid);
		            final boolean changed = value != target;
		            if (value < target) {
		                value = Math.min(value + elapsed, target);
		            }
		            else if (value > target) {
		                value = Math.max(value - elapsed, target);
		            }
		            this.setValue(sid, value);
		            if (changed && value == target) {
		                this.fireActionsOfType(9);
		                return;
		            }
	            }
            }
        }
        else
        {      
        	if  (itid != 4)      	
        	{
	            final int action2 = this.stateTable[sid * 10 + 5];
	            final int icon3 = this.getIcon(sid);
	            int n2 = this.getValue(sid);
	            switch (action2)
	            {
		            case -5:
		            	this.fadeTimer -= elapsed;
		            	if (this.fadeTimer < 0) {
	                        this.alpha = 0;
	                        this.resolveNext();
	                        return;
		            	}
		            	this.alpha = 255 * this.fadeTimer / 1000;
		            		
		            	return;
	                case -4:
	                	this.fadeTimer -= elapsed;
	                	if (this.fadeTimer < 0) {
	            	        this.alpha = 255;
	            	        this.resolveNext();
	            	        return;
	                	}
	                	this.alpha = 255 - 255 * this.fadeTimer / 1000;
	            		
	                	return;
	                case -3:
	                	n2 -= elapsed;
	                	if (n2 <= 0) {
	                        this.setValue(sid, 0);
	                        this.resolveNext();
	                        return;
	                	}
	                	this.setValue(sid, n2);
	            		
	                	return;
	                case -1:
	                	this.setType(sid, 0);
	                	return;
		            default:
		            {
		            	final int end = this.resources.findValueAtLeast(icon3, n2);
		            	if (n2 + elapsed >= end) {
		                    this.setValue(sid, end);
		                    this.resolveNext();
		                    return;
		                }
		                this.setValue(sid, n2 + elapsed);
		            	break;
		            }
        		}
        	}
        }
    }
    
    private void enterState(final int sid) {
        final int icon = this.getIcon(sid);
        int action = this.view.getEnterEffect(sid);
        int n3 = -1;
        if (sid == 30) {
            final int n = this.resources.findFirstValue(this.getIcon(sid), 0);
            if (this.getValue(sid) < n) {
                this.setValue(sid, n);
            }
        }
        if (icon != -1) {
            n3 = this.resources.findValueAtLeast(icon, 0);
        }
        if (icon == -1) {
            this.finishState(sid);
        }
        else if (action != -1 && (n3 != -1 || action == -4 || action == -5)) {
            this.setType(sid, 1);
        }
        else {
            if (n3 == -1) {
                action = -1;
                this.setValue(sid, 0);
            }
            else if (this.getTable(sid) == -1) {
                this.setValue(sid, n3);
            }
            this.finishState(sid);
        }
        this.setAction(sid, action);
    }
    
    private void resolveNext() {
        this.fireActionsOfType(8);
        final int n = this.peek();
        switch (this.getType(n)) {
            case 1: {
                this.finishState(n);
                return;
            }
            case 2: {
                this.changeState(n);
                return;
            }
            case 3: {
                this.setType(n, 0);
                this.advanceCursor();
                break;
            }
            default:
                break;
        }
    }
    
    private void finishState(final int sid)
    {
        this.setType(sid, 0);
        this.advanceCursor();
    }
    
    private void changeState(final int n)
    {       	
    	this.view.onLeaveState();
    	
    	previousState=n;
    	
        int nextState = this.nextState;
        final int nextStateChange = this.transitionType;
        this.transitionType = 0;
        if (nextState == 35 && GameScreen.getInstance().isSceneReady())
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
                final int id = nextState;
                while (this.stackSize > 0) {
                    this.pop();
                }
                this.push(id);
                this.resources.reset();
                
                final int icon;
                if ((icon = this.getIcon(id)) < 93 || icon > 97) {
                    this.resources.resetSprites();
                }
                this.view.onEnterState(nextState);
                this.enterState(nextState);
                break;
            }
            case 2: {
                this.push(nextState);
                this.view.onEnterState(nextState);
                this.enterState(nextState);
                break;
            }
            case 3: {
                this.pop();
                break;
            }
            case 4: {
                this.pop();
                this.push(nextState);
                this.view.onEnterState(nextState);
                this.enterState(nextState);
                break;
            }
            case 5:
            {
            	GameScreen.getInstance().setPendingState(nextArg,nextState);
            	break;
            }
            default:
                break;
        }
    }
    
    private void drawElement(final Graphics g, final int sid, final int x, final int y, final int w, final int h) {
        int icon = this.getIcon(sid);
        final int value = this.getValue(sid);
        if (icon == 88 && GameScreen.landscape) {
            icon = 124;
        }
        if (icon != -1) {
            this.resources.paintCommands(g, icon, x, y, w, h, value);
        }
    }
    
    public final void draw(final Graphics g, final int drawX, final int drawY, final int w, final int h) {
        final short sc = this.stackSize;
        final short[] stack = this.stack;
        for (int i = 0; i < sc - 1; ++i) {
            this.drawElement(g, stack[i], 0, 0, w, h);
        }
        final GameState gameState = GameScreen.getInstance().getState();
        if (peek() == 48 || peek() == 49)
        {
            gameState.drawOverlay(g);
            drawElement(g, stack[sc-1], 0, 0, w, h);
        }
        else
        {
        	drawElement(g, stack[sc-1], 0, 0, w, h);
            gameState.drawOverlay(g);
        }            
        if (sc > 0) 
        {        	
            final short currentId = stack[sc - 1];
            final int softkeyLayout = this.view.getSoftkeyLayout(currentId);
            this.drawCommands(g, 0, 0, w, h, (softkeyLayout == -1) ? this.stateTable[currentId * 10 + 2] : softkeyLayout);
        }
    }
    
    public final void handleEvent(final int type, final int[] args) {
        if (this.isBusy() && this.peek() != 7) {
            return;
        }
        switch (type) {
            case 0: {
                this.processEvent(args);
            }
            default:
                break;
        }
    }
    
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
    
    public final void requestJump(final int targetState) {
    	currentState=targetState;
    	
        nextState = targetState;
        this.transitionType = 2;
    }
    
    public final void requestEvent(final int type, final int stateId) {
        this.transitionType = 5;
        this.nextArg = type;
        this.nextState = stateId;
    }
    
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
                if ((tmp = this.resources.findValueAtLeast(icon, 0)) != -1) {
                    this.setValue(sid, tmp);
                }
                this.fadeTimer = 1000;
                this.alpha = 0;
                return;
            }
            case -3: {
                this.setValue(sid, this.resources.findValueAtLeast(icon, 0));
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
    
    private int getItem(final int slot)
    {
        final int currentTable = this.currentTable();
        return this.itemTable[currentTable][4 + (this.itemTable[currentTable][1] << 2) + slot];
    }
    
    private int currentTable() {
        return this.getTable(this.peek());
    }
    
    public final void requestSlotValue(final int slot, final int value) {
        this.itemTable[6][1] = value;
    }
    
    public final void refreshCounter(final int stateId) {
        final int n = this.getTable(30);
        final int a = this.itemTable[n][1];
        final int icon = this.getIcon(30);
        this.setValue(30, this.resources.findFirstValue(icon, a));
    }
    
    private final void advanceCursor() {
        final int table;
        if ((table = this.getTable(this.peek())) != -1) {
            --this.itemTable[table][1];
            this.moveCursor(1, true);
        }
    }
    
    private final void moveCursor(final int step, final boolean wrap) {
        final int[] table = this.itemTable[this.currentTable()];
        final int n;
        int n2 = n = table[0];
        int n3 = table[1];
        int n4 = 0;
        // skip items that are not enabled
        while (n4 == 0) {
            n3 += step;
            if (n3 >= n2) {
                if (step <= 0 || !wrap) {
                    break;
                }
                n3 = 0;
            }
            else if (n3 < 0) {
                if (step >= 0 || !wrap) {
                    break;
                }
                n3 = n2 - 1;
            }
            n4 = 1;
            if (!this.view.isItemEnabled(table[4 + (n3 << 2)])) {
                n4 = 0;
            }
        }
        if (n4 != 0) {
            final int n5 = n3;
            final int[] table2 = this.itemTable[this.currentTable()];
            table2[1] = n5;
            final int peek;
            final int icon = this.getIcon(peek = this.peek());
            if ((table2[2] & 0x10) == 0x0) {
                this.setValue(peek, this.resources.findFirstValue(icon, n5));
            }
            this.fireEntries(7);
        }
    }
    
    private void load(final DataInputStream in)
    {
        int[][] s = null;
        int i = 0;
        try {
            final int[] states = new int[10 * in.readByte()];
            while (i < states.length) {
                states[i] = readShortSafe(in);
                states[i + 1] = readShortSafe(in);
                states[i + 2] = in.readByte();
                final byte count = in.readByte();
                for (int j = 0; j < count; ++j) {
                    states[i + 6 + j] = pack(in.readByte(), in.readByte(), readShortSafe(in));
                }
                for (int j = count; j < 4; ++j) {
                    states[i + 6 + j] = pack((byte)0, (byte)0, (short)0);
                }
                i += 10;
            }
            this.stateTable = states;
            s = new int[in.readByte()][];
            for (i = 0; i < s.length; ++i) {
                final int flags = in.readInt();
                final byte itemCount = in.readByte();
                final int[] items = new int[(itemCount << 2) + 4];
                items[0] = itemCount;
                items[1] = 0;
                items[2] = flags;
                items[3] = (((flags & 0x10) == 0x0) ? 1 : 0);
                for (int j = 4; j < items.length; j += 4) {
                    items[j + 0] = readShortSafe(in);
                    final byte numItems = in.readByte();
                    for (int k = 0; k < numItems; ++k) {
                        items[j + 1 + k] = pack(in.readByte(), in.readByte(), readShortSafe(in));
                    }
                    for (int k = numItems; k < 3; ++k) {
                        items[j + 1 + k] = pack((byte)0, (byte)0, (short)0);
                    }
                }
                s[i] = items;
            }
            this.itemTable = s;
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
        return trigger & 0xff | type << 8 | arg << 16;
    }
    
    private void drawCommands(final Graphics g, final int x, final int y, final int width, final int height, final int idx) {
        boolean supp = this.isBusy();
        final int st = this.peek();
        if (st >= 18 && st <= 29) {
            supp = false;
        }
        if (idx != 0 && !supp) {
            int cmd;
            switch (idx) {
                case 1:
                    cmd = 28;
                    if (GameScreen.landscape) {
                        cmd = 27;
                    }
                    break;
                case 2:
                    cmd = 24;
                    if (GameScreen.landscape) {
                        cmd = 120;
                    }
                    break;
                case 3:
                    cmd = 30;
                    if (GameScreen.landscape) {
                        cmd = 122;
                    }
                    break;
                case 4:
                    cmd = 50;
                    if (GameScreen.landscape) {
                        cmd = 123;
                    }
                    break;
                case 5:
                    cmd = 61;
                    break;
                case 6:
                    cmd = 26;
                    if (GameScreen.landscape) {
                        cmd = 121;
                    }
                    break;
                default:
                    new StringBuffer("Unknown softkey layout: ").append(idx).toString();
                    // unknown layouts fall through to layout 7
                case 7:
                    cmd = 20;
                    if (GameScreen.landscape) {
                        cmd = 117;
                    }
                    break;
                case 8:
                    cmd = 22;
                    if (GameScreen.landscape) {
                        cmd = 118;
                    }
                    break;
            }
            this.resources.paintCommands(g, cmd, x, y, width, height, 0);
        }
    }
    
    private void fireActionsOfType(final int typ) {
        final int[] items = this.stateTable;
        for (int i = 0; i < 4; ++i) {
            final int packedAction = items[this.peek() * 10 + 6 + i];
            if ((byte)packedAction == typ) {
                this.dispatchAction(packedAction);
            }
        }
    }
    
    private void fireEntries(final int typ) {
        for (int i = 0; i < 3; ++i) {
            final int entry = this.getItem((short)(i + 1));
            final int typ2 = (byte)entry;
            if (typ2 == typ) {
                this.dispatchAction(entry);
            }
        }
    }
    
    private void dispatchAction(final int entry) {
        final byte typ = (byte)(entry >> 8);
        final int action = entry >> 16;
        switch (typ) {
            case 1: {
                this.requestState(action);
                return;
            }
            case 2: {
                this.requestJump(action);
                return;
            }
            case 3: {
                this.transitionType = 3;
                return;
            }
            case 4: {
                this.nextState = action;
                this.transitionType = 4;
                return;
            }
            default: {
                this.view.onCommand(typ, (short)action);
                return;
            }
        }
    }
    
    private boolean checkHit(final GameState gs, final int cmd, final int x, final int y)
    {
    	GameScreen instance = GameScreen.getInstance();
        final int n = (byte)cmd;
        switch (n) {
            case 1: {
                return gs.isKeyHit(x, y, 32784, 0);
            }
            case 2: {
                return gs.isKeyHit(x, y, 65600, 0);
            }
            case 5: {
                return gs.isKeyHit(x, y, 4128, instance.getViewWidth());
            }
            case 3: {
                return gs.isKeyHit(x, y, 8196, 0);
            }
            case 4: {
                return gs.isKeyHit(x, y, 16640, 0);
            }
            case 6: {
                return gs.isKeyHit(x, y, 524288, instance.getViewHeight());
            }
            default:
                break;           
        }
        return false;
    }
    
    private void processEvent(final int[] pos)
    {
        final int y = pos[1];
        final int x = pos[0];
        final GameState gs = GameScreen.getInstance().getState();
        final int[] states = this.stateTable;
        final int table;
        if ((table = this.currentTable()) != -1)
        {
            for (int i = 0; i < 3; ++i)
            {
                final int cmd = this.getItem((short)(i + 1));
                boolean hit = this.checkHit(gs, cmd, y, x);
                if (hit) {
                    this.dispatchAction(cmd);
                    return;
                }
            }
        }
        for (int i = 0; i < 4; ++i) {
            final int cmd = states[this.peek() * 10 + 6 + i];
            final boolean hit = this.checkHit(gs, cmd, y, x);
            if (hit) {
                this.dispatchAction(cmd);
                return;
            }
        }
        if (table == -1) {
            return;
        }
        int dx = 0;
        int ctlL = 65600;
        int ctlR = 32784;
        if ((this.itemTable[table][2] & 0x4) != 0x0) {
            ctlL = 16640;
            ctlR = 8196;
        }
        if (gs.isKeyHit(y, x, ctlL, 1)) {
            dx = 1;
        }
        else if (gs.isKeyHit(y, x, ctlR, 1)) {
            dx = -1;
        }
        if ((this.getTableEntry(table, 2) & 0x8) != 0x0) {
            dx = -dx;
        }
        if (dx != 0) {
            this.moveCursor(dx, this.getTableEntry(table, 3) == 1);
        }
    }
}
