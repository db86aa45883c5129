package unnamed;

import java.util.Vector;

/**
 * Background thread that loads and releases resources on request.
 * <p>
 * The thread is started by the constructor and waits on a request queue.
 * Loaded resource bytes are cached by key. A single shared instance is
 * available via {@link #getInstance()}.
 * </p>
 * <p>
 * Workflow:
 * </p>
 * <ol>
 *   <li>Requests queued via {@link #requestLoad(int)} or {@link #requestRelease(int)}.</li>
 *   <li>The background thread works through the queue in order.</li>
 *   <li>Resource bytes are read once, cached, and decoded; the result is kept for {@link #getResult()}.</li>
 *   <li>Subclasses override {@link #decode(byte[])} to parse binary resources,
 *       and {@link #onLoaded(int)} / {@link #onProcess(int)} hooks for state management.</li>
 * </ol>
 */
public class AsyncLoader extends Thread {

    private static int totalWork = 60;
    // Static singleton instance
    private static final AsyncLoader instance = new SoundPlayer();
    // Request queue: each entry is [requestType, resourceKey]; type 0 = load, 1 = release.
    private Vector queue = new Vector();
    // Work units used for the progress value.
    private int doneWork;
    protected boolean wavSupported;
    // Resource key currently loaded (or -1 if none).
    protected int currentKey;
    protected int priority;
    // 1 = skip new load requests while busy or while requests are pending.
    private int throttle;
    // Enable flag — if false, loading is disabled and currently loaded resource is released.
    private boolean enabled;
    // Result of the last decode.
    protected Object result;
    // Reference to the resource source for reading bytes.
    private ResourceSource source;

    /**
     * Cached resource byte arrays, parallel to the Integer keys in cacheKeys.
     */
    private Vector cacheData;
    private Vector cacheKeys;

    /**
     * Returns the singleton instance of the resource loader.
     *
     */
    public static final AsyncLoader getInstance() {
        return instance;
    }

    /** Turns throttling on; the argument is not used. */
    public final void setThrottle(int throttle) {
        this.throttle = 1;
    }

    public final void setLoadPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the loading progress as a percentage.
     *
     */
    public final int getProgress() {
        return this.doneWork * 100 / totalWork;
    }

    /** Loads and decodes the resource with the given key, using the byte cache. Called on the loader thread. */
    public void loadResource(int key) {
        if (this.currentKey == key) {
            return;
        }

        int resourceKey = key;

        byte[] data;
        if (!this.cacheKeys.contains(new Integer(resourceKey))) {
            data = this.source.read(resourceKey);
            this.cacheData.addElement(data);
            this.cacheKeys.addElement(new Integer(resourceKey));
        } else {
            data = (byte[])this.cacheData.elementAt(this.cacheKeys.indexOf(new Integer(resourceKey)));
        }

        byte[] resourceBytes = data;
        this.result = this.decode(resourceBytes);
    }

    /** Safe enqueueing of load requests with throttle logic. */
    public final void requestLoad(int key) {
        Vector queueVec = this.queue;
        synchronized (queueVec) {
            if (this.throttle == 1 && (!this.queue.isEmpty() || this.isBusy())) {
                return;
            }

            this.queue.addElement(new int[]{0, key});
            this.queue.notify();
        }
    }

    /** Enqueues a release request for the given resource key. */
    public final void requestRelease(int key) {
        Vector queueVec = this.queue;
        synchronized (queueVec) {
            this.queue.addElement(new int[]{1, key});
            this.queue.notify();
        }
    }

    /** Convenience: release the currently loaded resource. */
    public final void releaseCurrent() {
        if (this.currentKey == -1) {
            return;
        }

        this.requestRelease(this.currentKey);
    }

    /** Hook: update visual progress. */
    public void onProgress(int progress) {
    }

    /** Enable/disable loader. If disabled, loading stops and current resource released. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            this.releaseCurrent();
        }

    }

    /**
     * Returns true if the loader is currently enabled.
     *
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Sets/replaces the resource source.
     *
     */
    public final void setSource(ResourceSource source) {
        this.source = source;
    }

    /** Constructor: starts the background loader thread. */
    protected AsyncLoader() {
        this.queue = new Vector();
        this.doneWork = totalWork;
        this.wavSupported = false;
        this.currentKey = -1;
        this.priority = 1;
        this.throttle = 0;
        this.enabled = true;
        this.source = null;
        this.cacheData = new Vector();
        this.cacheKeys = new Vector();
        this.start();
    }

    /** Hook: decode bytes into resource object. */
    protected Object decode(byte[] data) {
        return null;
    }

    /**
     * Background thread loop. Runs indefinitely:
     * <ol>
     *   <li>For each queued request:
     *       <ul>
     *         <li>Load request: if enabled and not blocked by throttling, call
     *             onProcess with the current key, then loadResource and onLoaded.</li>
     *         <li>Release request: call onProcess with the request's key.</li>
     *       </ul>
     *   </li>
     *   <li>Wait on the queue until new requests arrive.</li>
     * </ol>
     */
    @Override
    public void run() {
        while(true) {
            Vector queueVec = this.queue;
            while(!this.queue.isEmpty()) {
                int[] entry = (int[])this.queue.elementAt(0);
                if (entry[0] == 0) {
                    int loadKey = entry[1];
                    if (this.enabled && (!this.isBusy() || this.throttle != 1)) {
                        this.onProcess(this.currentKey);
                        this.loadResource(loadKey);
                        this.onLoaded(loadKey);
                    }
                } else {
                    this.onProcess(entry[1]);
                }

                this.queue.removeElementAt(0);
            }

            synchronized(queueVec) {
                try {
                    if (this.queue.isEmpty()) {
                        this.queue.wait();
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Hook: returns true if a resource is currently being processed.
     * Subclasses override to track internal loading state.
     *
     */
    protected boolean isBusy() {
        return false;
    }

    /** Hook: called after resource load completes. */
    protected void onLoaded(int key) {
    }

    /**
     * Returns the cached result from the last load operation.
     *
     */
    protected final Object getResult() {
        return this.result;
    }

    /** Hook: called before a load with the current key, and for a release with its key. */
    protected void onProcess(int progress) {
    }
}
