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
 *       and {@link #onLoaded(int)} / {@link #onRelease(int)} hooks for state management.</li>
 * </ol>
 */
public class AsyncLoader extends Thread {

    /**
     * Volume starts at this value, so getVolumeLevel returns 100 until the volume changes.
     */
    private static int maxVolume = 60;
    // Static singleton instance
    private static final AsyncLoader instance = new SoundPlayer();
    // Request queue: each entry is [requestType, resourceKey]; type 0 = load, 1 = release.
    private Vector queue = new Vector();
    // Volume level, out of maxVolume.
    private int volume;
    protected boolean wavSupported;
    // Resource key currently loaded (or -1 if none).
    protected int currentKey;
    protected int loopCount;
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
    /**
     * Holds Integer keys in the same order as cacheData, so an index in one addresses the other.
     * Entries are only ever added, so each distinct key stays cached.
     */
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
        // Once on, throttling stays on; nothing here sets it back to 0.
        this.throttle = 1;
    }

    public final void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    /**
     * Returns the volume level as a percentage.
     *
     */
    public final int getVolumeLevel() {
        // Integer division truncates, e.g. a volume of 59 gives 59 * 100 / 60 = 98.
        return this.volume * 100 / maxVolume;
    }

    /** Loads and decodes the resource with the given key, using the byte cache. Called on the loader thread. */
    public void loadResource(int key) {
        // A request for the key that is already current neither reads nor decodes, so result keeps
        // its earlier value.
        if (this.currentKey == key) {
            return;
        }

        byte[] data;
        // contains and indexOf compare with equals, so a new Integer finds the stored one with the
        // same value.
        if (!this.cacheKeys.contains(new Integer(key))) {
            data = this.source.read(key);
            // Data and key are appended together so both vectors keep the same length and order.
            this.cacheData.addElement(data);
            this.cacheKeys.addElement(new Integer(key));
        } else {
            data = (byte[])this.cacheData.elementAt(this.cacheKeys.indexOf(new Integer(key)));
        }

        // Result is replaced on every load, whether the bytes came from the cache or the source.
        this.result = this.decode(data);
    }

    /** Safe enqueueing of load requests with throttle logic. */
    public final void requestLoad(int key) {
        // The throttle check, the add and the notify share one lock, so a loader thread waiting on
        // the queue cannot miss the wakeup.
        synchronized (this.queue) {
            // With throttling on, a load is dropped while anything is queued or isBusy is true.
            // Release requests are never dropped.
            if (this.throttle == 1 && (!this.queue.isEmpty() || this.isBusy())) {
                return;
            }

            this.queue.addElement(new int[]{0, key});
            this.queue.notify();
        }
    }

    /** Enqueues a release request for the given resource key. */
    public final void requestRelease(int key) {
        synchronized (this.queue) {
            this.queue.addElement(new int[]{1, key});
            this.queue.notify();
        }
    }

    /** Convenience: release the currently loaded resource. */
    public final void releaseCurrent() {
        // -1 means nothing is loaded, so no release is queued.
        if (this.currentKey == -1) {
            return;
        }

        this.requestRelease(this.currentKey);
    }

    /** Hook: vibrate for the given time in milliseconds. */
    public void vibrate(int duration) {
    }

    /** Enable/disable loader. If disabled, loading stops and current resource released. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling queues a release. Loads already queued stay in the queue, but run skips them
        // while disabled.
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
        this.volume = maxVolume;
        this.wavSupported = false;
        this.currentKey = -1;
        this.loopCount = 1;
        this.throttle = 0;
        this.enabled = true;
        this.source = null;
        this.cacheData = new Vector();
        this.cacheKeys = new Vector();
        // start is the last step, so every field above is set before run reads it. Fields of a
        // subclass are set only after this constructor returns.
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
     *             onRelease with the current key, then loadResource and onLoaded.</li>
     *         <li>Release request: call onRelease with the request's key.</li>
     *       </ul>
     *   </li>
     *   <li>Wait on the queue until new requests arrive.</li>
     * </ol>
     */
    @Override
    public void run() {
        while(true) {
            while(!this.queue.isEmpty()) {
                // The head is read here and removed only after it is handled, so requestLoad sees
                // a non-empty queue while a request is in progress.
                int[] entry = (int[])this.queue.elementAt(0);
                if (entry[0] == 0) {
                    int loadKey = entry[1];
                    if (this.enabled && (!this.isBusy() || this.throttle != 1)) {
                        // The current key may be -1 when nothing is loaded.
                        this.onRelease(this.currentKey);
                        this.loadResource(loadKey);
                        this.onLoaded(loadKey);
                    }
                } else {
                    this.onRelease(entry[1]);
                }

                this.queue.removeElementAt(0);
            }

            synchronized(this.queue) {
                try {
                    // Re-checking under the lock catches a request added after the inner loop
                    // emptied the queue. Without it, that request's notify would be missed.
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
    protected void onRelease(int key) {
    }
}
