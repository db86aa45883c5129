package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One scene that {@link GameScreen} runs at a time: the front end ({@link ExitScreen}) or a level
 * ({@link GameView}). The menu flow ({@link MenuStateMachine}) and the layout frames ({@link MapRenderer})
 * call back into the scene through the members below.
 */
public abstract class GameState {
    protected GameScreen canvas;
    protected TextPager ui;
    protected MenuStateMachine states;
    protected MapRenderer mapRenderer;

    public GameState(GameScreen canvas, TextPager ui, MenuStateMachine states, MapRenderer mapRenderer) {
        this.canvas = canvas;
        this.ui = ui;
        this.states = states;
        this.mapRenderer = mapRenderer;
    }

    /** Called once after the scene has been entered. */
    public abstract void onEntered();

    /** Called when the scene is left: frees what it loaded. */
    public abstract void release();

    public abstract void onPause();

    /** keys[0] is the soft-key value, keys[1] the mask of held keys. */
    public abstract void setInput(int type, int[] keys);

    public abstract void tick(int delta);

    public abstract void paint(Graphics g);

    /** Drawn after the fade. */
    public abstract void paintOverlay(Graphics g);

    /** Added to the load step that the loading screen shows. */
    public int getLoadingOffset() {
        return 0;
    }

    /** One step of the scene's own loading. */
    protected abstract void loadStep();

    protected final void runLoadStep(int delta) {
        // delta is not used: each call runs exactly one step.
        loadStep();
    }

    /**
     * True when one of the keys in mask is held, or when the soft key that sets auxKey is; the key is then used up.
     */
    public final boolean isKeyHit(int keys, int aux, int mask, int auxKey) {
        // Held keys are checked before the soft key, and only the bits of mask are cleared.
        if ((keys & mask) != 0) {
            canvas.clearKeyFlags(mask);
            return true;
        }
        // An auxKey of 0 or 1 never matches, so passing one of them checks the held keys alone.
        if (auxKey > 1 && aux == auxKey) {
            canvas.resetKeyState();
            return true;
        }
        return false;
    }

    public abstract boolean isAnimated(int state);

    public abstract int getExitEffect(int state);

    public abstract int getEnterEffect(int state);

    public abstract void onLeaveState();

    public abstract void onEnterState(int state);

    public abstract void drawOverlay(Graphics g);

    /** -1 keeps the layout of the state table. */
    public abstract int getSoftkeyLayout(int state);

    public abstract void onCommand(int command, short arg);

    public abstract boolean isItemEnabled(int item);

    public abstract void drawBoxContent(Graphics g, int id, int x1, int y1, int x2, int y2);

    public abstract void drawIconAt(Graphics g, int id, int x, int y);

    public abstract MutableString getItemText(int id);

    /** -1 hides the icon. */
    public abstract int getIconTime(int id);
}
