/*
 * Runs the game's canvas: it loads resources step by step, then drives the active scene and paints
 * it double-buffered. Key events are queued under the canvas lock and folded into a held-key
 * bitmask once per update, and the scene sees that mask on the same update. Scene changes are only
 * requested through setPendingScene and are carried out at the next update once loading has
 * reached step 12. Music, vibration, the settings record and the running score totals are also
 * kept here, shared through static fields and the single instance built by init.
 */
package unnamed;

import com.ea.simpsons3.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends Canvas implements ResourceTable {
    private MonkeyApp app;
    private static boolean running;
    private GameState scene;
    private boolean paused;
    private BackdropScreen portal = null;
    private boolean keyCapture = false;
    private ImageResources resources = null;
    private GameDataStore dataStore;
    public static int currentTrack;
    private static boolean musicRequested;
    private static AsyncLoader audio;
    private Random random;
    private TextPager textPager;
    private MenuStateMachine stateMachine = null;
    private MapRenderer mapRenderer = null;
    private boolean cheatsEnabled = false;
    private long lastToggle = 0;
    private long now;
    /**
     * Minimum gap in milliseconds between two music toggles accepted by toggleMusic.
     */
    private long toggleInterval = 670;
    private boolean pendingGc;
    private static GameScreen instance = null;
    public static boolean visible = true;
    private Thread gameThread = null;
    private boolean painting = false;
    private Image backBuffer;
    public static Graphics backGraphics;
    public static boolean landscape = false;
    private SceneRenderer renderer = new SceneRenderer();
    /**
     * Bitmask of the actions currently held, as produced by mapKeyCode; a bit is set by a queued
     * press and cleared by a queued release.
     */
    private int keyMask;
    /**
     * Value passed to the scene in keyPair[0] while a soft key or the clear key is held; 0 when
     * none is held.
     */
    private int softKeyValue;
    /**
     * Pending key events in arrival order: a positive entry is a press and a negative entry is a
     * release. At most 8 are kept between updates, and later events are dropped.
     */
    private int[] keyQueue;
    private int[] keyPair = new int[2];
    private int keyCount;
    private int leftSoftKeyValue;
    private int rightSoftKeyValue;
    /**
     * Scene id to switch to at the next update, or -1 for none; pendingMenuState is the menu state
     * passed to the new scene.
     */
    private int pendingScene = -1;
    private int pendingMenuState = -1;
    public boolean cheatMenuRequested = false;
    public boolean cheatUnlock = false;
    public int cheatCode = -1;
    // Key sequences; element 0 holds how far the sequence has been matched.
    private static final int[][] cheatSequences = {
        {0, 1024, 1024, 1024},
        {0, 1024, 1024, 2},
        {0, 1024, 1024, 4},
        {0, 1024, 1024, 8},
        {0, 1024, 1024, 16},
        {0, 1024, 1024, 32},
        {0, 1024, 1024, 64},
        {0, 1024, 1024, 128},
        {0, 1024, 1024, 256},
        {0, 1024, 1024, 512},
    };
    private int loadIndex;
    private boolean vibrationOn;
    /**
     * Current step of loadNext; values 0 to 11 are still loading and 12 means ready.
     */
    private int loadStep;
    private boolean startWithLanguageMenu;
    public static int bottomBarHeight = 18;
    private int worldIndex;
    private int stageIndex;
    private static int scoreTotal;
    private static int bonusTotal;
    private int lives;

    public final BackdropScreen getPortal() {
        return portal;
    }

    public final boolean isPortalActive() {
        return portal != null && portal.isActive();
    }

    public final void setKeyCapture(boolean capture) {
        keyCapture = capture;
    }

    public final void sizeChanged(int width, int height) {
        if (isPortalActive()) {
            portal.resize(width, height);
        }
    }

    public final ImageResources getResources() {
        return resources;
    }

    public final GameDataStore getDataStore() {
        return dataStore;
    }

    public static AsyncLoader getAudio() {
        return audio;
    }

    /**
     * Track 9 is ignored entirely. A negative track only releases the current one, and a track
     * other than the current one is released before the new one is requested. currentTrack only
     * changes while audio is enabled.
     */
    public final void playMusic(int track) {
        if (track != 9) {
            musicRequested = true;

            if (audio.isEnabled()) {
                if (currentTrack != track && currentTrack != -1) {
                    audio.requestRelease(currentTrack);
                }
                if (track >= 0) {
                    audio.setLoopCount(-1);
                    audio.requestLoad(track);
                }
                currentTrack = track;
            }
        }
    }

    public final void toggleMusic() {
        now = System.currentTimeMillis();
        // Debounces repeated toggles: a second call within toggleInterval of the last accepted one
        // does nothing.
        if (now - lastToggle > toggleInterval) {
            audio.setEnabled(!audio.isEnabled());
            try {
                Thread.sleep(200L);
            } catch (Exception ignored) {}
            lastToggle = System.currentTimeMillis();
        }
    }

    public final void stopMusic() {
        if (audio.isEnabled() && currentTrack >= 0) {
            audio.requestRelease(currentTrack);
            currentTrack = -1;
        }
        // Clears the track even when audio is disabled, so the next playMusic call will not
        // release a stale track.
        currentTrack = -1;
    }

    public static void init(MonkeyApp app) {
        instance = new GameScreen(app);
    }

    public static GameScreen getInstance() {
        return instance;
    }

    private GameScreen(MonkeyApp app) {
        Platform.init(app);
        this.app = app;
        running = false;
        keyQueue = new int[8];
        keyCount = 0;
        pendingGc = false;
        // Cheat sequences only take effect when the application property is exactly "on", ignoring
        // surrounding spaces.
        cheatsEnabled = this.app.getAppProperty("Cheats-Enabled") != null
            && "on".equals(this.app.getAppProperty("Cheats-Enabled").trim());
    }

    public final MIDlet getMidlet() {
        return app;
    }

    public final synchronized void resetLoading() {
        loadStep = 0;
    }

    public final void shutdown() {
        running = false;
        if (scene != null) {
            scene.release();
        }
        collectGarbageNow(true);
        stopMusic();
    }

    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        visible = false;
        pause();
    }

    public final void startGameThread() {
        running = true;
        // The loop thread is created once; later calls only set running again.
        if (gameThread == null) {
            gameThread = new GameLoop(this);
            gameThread.start();
        }
    }

    public final void update(int delta) {
        int clear = 0;
        synchronized (this) {
            // Releases are applied first, from newest to oldest, so keys released since the last
            // update drop out of keyMask. Releasing a soft key or the clear key also clears
            // softKeyValue.
            for (int i = keyCount - 1; i >= 0; i--) {
                if (keyQueue[i] < 0) {
                    keyMask &= ~-keyQueue[i];
                    if (-keyQueue[i] == 131072 || -keyQueue[i] == 262144 || -keyQueue[i] == 524288) {
                        softKeyValue = 0;
                    }
                }
            }

            // Presses set their bits and cancel any release of the same bit seen earlier in the
            // queue. Releases queued after a press are collected in clear and removed only after
            // the scene has ticked, so a quick tap still lasts one tick. Example: the queue [4,
            // -4] sets bit 4, the tick sees it, and clearKeyFlags(4) then removes it. The queue
            // [-4, 4] leaves bit 4 held.
            for (int i = 0; i < keyCount; i++) {
                if (keyQueue[i] > 0) {
                    keyMask |= keyQueue[i];
                    clear &= ~keyQueue[i];
                    if (keyQueue[i] == 524288) {
                        softKeyValue = 8;
                    } else if (keyQueue[i] == 262144) {
                        softKeyValue = rightSoftKeyValue;
                    } else if (keyQueue[i] == 131072) {
                        softKeyValue = leftSoftKeyValue;
                    }
                } else {
                    clear |= -keyQueue[i];
                }
            }
            keyCount = 0;
        }

        // Caps the step at 150 ms so a long stall does not advance the scene by one huge step.
        if (delta > 150) {
            delta = 150;
        }
        if (loadStep != 12) {
            // While loading, each update runs exactly one loading step and the scene is not
            // ticked.
            loadNext();
        } else {
            if (pendingScene != -1) {
                int sceneId = pendingScene;
                int menuState = pendingMenuState;
                // The old scene is released and garbage collected before the new one is built, so
                // the two are never held at once.
                if (scene != null) {
                    scene.release();
                }
                scene = null;
                collectGarbageNow(true);
                switch (sceneId) {
                    case 0:
                        // Scene id 0 resets loading and stops the game instead of building a
                        // scene.
                        loadStep = 0;
                        stopGame();
                        break;
                    case 1:
                        scene = new ExitScreen(this, this.textPager, this.stateMachine, this.mapRenderer);
                        break;
                    case 2:
                        scene = new GameView(this, this.textPager, this.stateMachine, this.mapRenderer);
                        break;
                }
                if (sceneId != 0) {
                    // The menu state machine and map renderer are pointed at the new scene before
                    // it is told it has been entered. Held keys are then dropped so a key pressed
                    // in the old scene does not carry over.
                    stateMachine.enter(scene, menuState);
                    mapRenderer.setScene(scene);
                    scene.onEntered();
                    keyMask = 0;
                    resetKeyState();
                }

                pendingScene = -1;
                pendingMenuState = -1;
            }
            if (scene != null) {
                if (!audio.isEnabled() && currentTrack != -1) {
                    audio.requestRelease(currentTrack);
                }
                // The scene receives the soft-key value in slot 0 and the held-key mask in slot 1.
                keyPair[1] = keyMask;
                keyPair[0] = softKeyValue;
                scene.setInput(0, keyPair);
                scene.tick(delta);
            }
        }
        clearKeyFlags(clear);
        if (pendingGc) {
            collectGarbage();
            pendingGc = false;
        }
    }

    public static void stopGame() {
        audio.releaseCurrent();
        running = false;
    }

    public final void pause() {
        // Repeated calls are ignored until resume clears the flag.
        if (paused) {
            return;
        }
        resetKeyState();
        keyMask = 0;
        if (scene != null) {
            scene.onPause();
        }
        if (!audio.isEnabled() && currentTrack != -1) {
            audio.requestRelease(currentTrack);
        }
        try {
            // releaseCurrent is guarded because audio stays null until loading step 6 has run.
            audio.releaseCurrent();
        } catch (NullPointerException ignored) {}
        paused = true;
    }

    public final void resume() {
        if (!paused) {
            return;
        }
        try {
            // Waits half a second before restarting the loop; the key state is then dropped so
            // keys pressed while hidden are not seen as held.
            Thread.sleep(500L);
        } catch (InterruptedException ignored) {}
        resetKeyState();
        keyMask = 0;
        keyCount = 0;
        paused = false;
        startGameThread();
    }

    public final boolean isPaused() {
        return paused;
    }

    public final synchronized void paint(Graphics graphics) {
        if (ExitScreen.quitRequested) {
            ExitScreen.drawExitScreen(graphics);
            return;
        }
        if (getWidth() > getHeight()) {
            landscape = true;
        } else {
            landscape = false;
        }
        try {
            int alpha;
            // The back buffer is rebuilt whenever the canvas size changes, for example after a
            // rotation, and backGraphics is replaced with it.
            if (backBuffer == null || backBuffer.getWidth() != getWidth() || backBuffer.getHeight() != super.getHeight()) {
                backBuffer = Image.createImage(getWidth(), getHeight());
                backGraphics = backBuffer.getGraphics();
            }
            Platform.prepare(backGraphics);
            // The scene is drawn only after all loading steps are done; until then the loading
            // screen is drawn instead. The fade is drawn between the scene and its overlay, so the
            // overlay is not faded.
            if (running && loadStep == 12 && scene != null) {
                scene.paint(backGraphics);
                if (stateMachine != null && (alpha = stateMachine.getAlpha()) != 255) {
                    drawFade(backGraphics, alpha);
                }
                scene.paintOverlay(backGraphics);
            } else {
                drawLoading(backGraphics);
            }
            graphics.drawImage(backBuffer, 0, 0, 0);
        } finally {
            painting = false;
        }
    }

    public final void drawLoading(Graphics graphics) {
        if (loadStep > 1) {
            // Picks the animation frame from the loading progress. Example: at loadStep 5 with no
            // scene and a 4-frame sequence, progress is 4 and frame 4 % 4 = 0 is drawn. The screen
            // is plain black for steps 0 and 1, before the renderer tables exist.
            int progress = (loadStep - 1) + (scene != null ? scene.getLoadingOffset() : 0);
            int frameCount = Renderer.getSequenceLength(550);
            int frameIndex = progress % frameCount;
            Renderer.setColor(graphics, 14);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            Renderer.drawFrame(graphics, 550, frameIndex, getWidth() >> 1, getHeight() >> 1);
        } else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    private void drawFade(Graphics graphics, int alpha) {
        // The clamped alpha is copied into all three colour bytes, so 127 gives the grey 0x7F7F7F.
        int clamped = Math.min(Math.max(alpha, 0), 255);
        int color = clamped | (clamped << 8) | (clamped << 16);
        renderer.setViewport(0, 0, getWidth(), getHeight());
        renderer.setBlendMode(66);
        renderer.setColor(color);
        renderer.render(graphics);
    }

    public final void drawDimmed(Graphics graphics) {
        drawFade(graphics, 127);
    }

    /**
     * Turns a raw key code into one action bit. Code -11 yields 0, which the key handlers ignore.
     * Listed characters and digits get fixed bits, any other positive code gets 1024, and negative
     * codes are mapped through the platform game action; an unknown action also gets 1024.
     */
    private int mapKeyCode(int code) {
        if (code == -11) {
            return 0;
        }
        switch (code) {
            case 35: return 2048;
            case 42: return 1024;
            case 119: return 4;
            case 114: return 16;
            case 49: return 2;
            case 121: return 64;
            case 50: return 4;
            case 116: return 32;
            case 51: return 8;
            case 105: return 256;
            case 52: return 16;
            case 55: return 128;
            case 53: return 32;
            case 57: return 512;
            case 56: return 256;
            case 54: return 64;
            case -7: return 262144;
            case -6: return 131072;
            case 48: return 1;
            case -11: return 524288;
            case -8: return 524288;
        }
        if (code > 0) {
            return 1024;
        }
        try {
            switch (getGameAction(code)) {
                case Canvas.DOWN: return 16384;
                case Canvas.RIGHT: return 65536;
                case Canvas.LEFT: return 32768;
                case Canvas.UP: return 8192;
                case Canvas.FIRE: return 4096;
            }
        } catch (IllegalArgumentException ignored) {
            return 1024;
        }
        return 1024;
    }

    public final synchronized void keyPressed(int keyCode) {
        // While the exit screen is up, the left soft key exits the application and the right soft
        // key only stops the loop.
        if (ExitScreen.quitRequested) {
            if (keyCode == -6) {
                try {
                    stopGame();
                    MonkeyApp.exit(MonkeyApp.instance);
                } catch (Exception ignored) {}
                return;
            }
            if (keyCode == -7) {
                stopGame();
                return;
            }
        }
        if (keyCapture) {
            // In capture mode the raw key code goes to the backdrop screen and is neither queued
            // nor checked against the cheat sequences.
            portal.handleKey(keyCode);
            return;
        }
        int action = mapKeyCode(keyCode);
        if (action == 0 || keyCount >= keyQueue.length) {
            return;
        }
        keyQueue[keyCount++] = action;

        // Each sequence keeps its match position in element 0. A matching key advances it, and any
        // other key resets it to 0 without testing that key as a new start. Example: action bits
        // 1024, 1024, 4 complete sequence 2 and set cheatCode to 72 when cheats are enabled.
        for (int i = 0; i < cheatSequences.length; i++) {
            int[] seq = cheatSequences[i];
            int last = seq.length - 1;
            int pos = seq[0];
            int expected = seq[pos + 1];
            if (expected == action) {
                pos++;
                if (pos == last) {
                    pos = 0;
                    switch (i) {
                        case 1: if (cheatsEnabled) cheatCode = 69; break;
                        case 2: if (cheatsEnabled) cheatCode = 72; break;
                        case 3: if (cheatsEnabled) cheatCode = 70; break;
                        case 4: if (cheatsEnabled) cheatCode = 76; break;
                        case 5: if (cheatsEnabled) cheatCode = 73; break;
                        case 6: if (cheatsEnabled) cheatCode = 71; break;
                        case 7: if (cheatsEnabled) cheatCode = 77; break;
                        case 8: if (cheatsEnabled) cheatCode = 101; break;
                        case 9: if (cheatsEnabled) cheatCode = 102; break;
                        case 0:
                            if (cheatsEnabled) {
                                cheatMenuRequested = true;
                                cheatUnlock = true;
                            }
                            break;
                    }
                }
            } else {
                pos = 0;
            }
            seq[0] = pos;
        }
    }

    public final void keyRepeated(int unusedKeyCode) {
    }

    public final synchronized void keyReleased(int keyCode) {
        int action = mapKeyCode(keyCode);
        if (action == 0 || keyCount >= keyQueue.length) {
            return;
        }
        // Releases are queued negated so update can tell them from presses.
        keyQueue[keyCount++] = -action;
    }

    public final void clearKeyFlags(int flags) {
        keyMask &= ~flags;
    }

    public final void resetKeyState() {
        softKeyValue = 0;
        // Drops the soft-key value and the clear-key bit but keeps the other held keys.
        clearKeyFlags(524288);
    }

    public final int getLeftSoftKeyValue() {
        return leftSoftKeyValue;
    }

    public final int getRightSoftKeyValue() {
        return rightSoftKeyValue;
    }

    public static final void collectGarbage() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(15L);
        } catch (InterruptedException ignored) {}
    }

    private void collectGarbageNow(boolean immediate) {
        collectGarbage();
        pendingGc = false;
    }

    public final GameState getState() {
        return scene;
    }

    public final GameView getLevelState() {
        if (scene instanceof GameView) {
            return (GameView) scene;
        }
        return null;
    }

    public final void setPendingScene(int sceneId, int menuState) {
        pendingScene = sceneId;
        pendingMenuState = menuState;
    }

    public final int randomInt(int min, int max) {
        // Both bounds are inclusive: randomInt(0, 99) returns 0 to 99. The generator only exists
        // from loading step 11 on.
        return min + random.nextInt(max + 1 - min);
    }

    public final int randomPercent() {
        return randomInt(0, 99);
    }

    public final void vibrateFeedback() {
        vibrate(400);
    }

    public final void vibrate(int duration) {
        if (vibrationOn) {
            audio.vibrate(duration);
        }
    }

    public final void resetLoadIndex() {
        loadIndex = 0;
    }

    public final boolean loadGroup(long mask) {
        return loadChunk(mask, null, null, 0);
    }

    // Loads at most two images of the group per call; true once the whole table has been walked.
    public final boolean loadChunk(long mask, int[] paletteIn, int[] paletteOut, int option) {
        // Scanning resumes at loadIndex, so callers must reset it before walking a new group.
        short[] ids = dataStore.getIds();
        long[] masks = dataStore.getGroupMasks();
        int loaded = 0;
        int i;
        // Loads at most two matching images per call. Example: with ten ids matching at 1, 3 and
        // 5, the first call loads 1 and 3 and stops with loadIndex 4. The second call loads 5,
        // reaches the end and returns true.
        for (i = loadIndex; i < ids.length && loaded < 2; i++) {
            if ((masks[i] & mask) != 0L) {
                int attempts = 1;
                boolean done;
                // A failed load is retried once after a garbage collection; a second failure
                // throws an Error and ends loading.
                while (!(done = Renderer.loadImage(this.resources, ids[i], paletteIn, paletteOut, option)) && attempts < 2) {
                    attempts++;
                    collectGarbage();
                }
                if (!done) {
                    throw new Error("OOM");
                }
                loaded++;
            }
        }
        loadIndex = i;
        return i == ids.length;
    }

    public final void unloadGroup(long mask, int unused) {
        short[] ids = dataStore.getIds();
        long[] masks = dataStore.getGroupMasks();
        for (int i = 0; i < ids.length; i++) {
            if ((masks[i] & mask) != 0L) {
                short id = ids[i];
                // Every matching image is freed in four variants, numbered 0 to 3.
                for (int variant = 0; variant < 4; variant++) {
                    Renderer.freeImage(id, variant);
                }
            }
        }
        collectGarbage();
    }

    public final boolean isVibrationOn() {
        return vibrationOn;
    }

    public final void setVibrationOn(boolean on) {
        vibrationOn = on;
    }

    public final boolean saveSettings() {
        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        boolean error = false;
        try {
            // The store is deleted first, so the reopened store is empty and the record is added
            // fresh as record 1, which loadNext reads back.
            RecordStore.deleteRecordStore("simpsons3set");
        } catch (Exception ignored) {}
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // The value 87 is written as a format marker; loadNext only accepts vibration data
            // stored after this marker.
            dos.writeInt(87);
            dos.writeBoolean(vibrationOn);
            byte[] data = baos.toByteArray();
            store = RecordStore.openRecordStore("simpsons3set", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            error = true;
        }
        try {
            // Closing is skipped only if the output stream was never created. Any exception while
            // writing or closing makes the method return false.
            if (dos != null) {
                dos.close();
                baos.close();
                store.closeRecordStore();
            }
        } catch (Exception e) {
            error = true;
        }
        return !error;
    }

    public final int getOnOffTextId(int item) {
        // Item 34 reports audio and item 37 reports vibration, returning 29 for on and 28 for off.
        // While the canvas is hidden, item 34 always reports 28, and any other item gives -1.
        if (item == 34) {
            if (visible) {
                return !audio.isEnabled() ? 28 : 29;
            }
            audio.isEnabled();
            return 28;
        }
        if (item == 37) {
            return vibrationOn ? 29 : 28;
        }
        return -1;
    }

    // Performs one step of the loading sequence; step 12 means loading is done.
    public final void loadNext() {
        System.out.println(new StringBuffer("m_loadingState===").append(loadStep).toString());

        // The order matters: later steps use what earlier ones built. Images need resources from
        // step 0, the map renderer needs the text pager from step 4, and step 8 needs the data
        // store from step 7. The portal in step 10 needs the text pager.
        switch (loadStep) {
            case 0: {
                resources = new ImageResources();
                loadStep++;
                break;
            }
            case 1: {
                Renderer.initTables(resources);
                Renderer.initColors(resources);
                Renderer.initImages(resources);
                Renderer.initCache(resources);
                loadStep++;
                break;
            }
            case 2: {
                loadStep++;
                break;
            }
            case 3: {
                RecordStore store = null;
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                try {
                    store = RecordStore.openRecordStore("simpsons3set", false);
                    byte[] data = store.getRecord(1);
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    int version = dis.readInt();
                    // A record with another marker gets vibration on and is rewritten in the
                    // current format. A missing store also means on but writes nothing, and any
                    // other read error leaves the flag unchanged.
                    if (version == 87) {
                        vibrationOn = dis.readBoolean();
                    } else {
                        vibrationOn = true;
                        saveSettings();
                    }
                } catch (RecordStoreNotFoundException e) {
                    vibrationOn = true;
                } catch (Exception ignored) {}
                try {
                    if (dis != null) {
                        dis.close();
                        bais.close();
                    }
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {}
                loadStep++;
                break;
            }
            case 4: {
                textPager = new TextPager();
                textPager.allocateTables();
                startWithLanguageMenu = textPager.load();
                loadStep++;
                break;
            }
            case 5: {
                mapRenderer = new MapRenderer(new DataInputStream(resources.openResource(94)), textPager, resources);
                stateMachine = new MenuStateMachine(new DataInputStream(resources.openResource(37)), mapRenderer, (short) 0);
                Renderer.preloadImage(resources, 134);
                loadStep++;
                break;
            }
            case 6: {
                audio = AsyncLoader.getInstance();
                audio.setThrottle(1);
                audio.setSource(resources);
                currentTrack = -1;
                loadStep++;
                break;
            }
            case 7: {
                dataStore = new GameDataStore(resources);
                dataStore.load();
                loadStep++;
                break;
            }
            case 8: {
                dataStore.ensureLoaded(0);
                loadIndex = 0;
                // Unlike later group loads, the whole of group bit 1 is loaded inside this single
                // step.
                while (!loadChunk(1L, null, null, 0)) {
                }
                loadStep++;
                break;
            }
            case 9: {
                Renderer.initCache(resources);
                loadStep++;
                break;
            }
            case 10: {
                portal = new BackdropScreen(getWidth(), getHeight());
                textPager.initPortal(portal, resources);
                loadStep++;
                break;
            }
            case 11: {
                random = new Random();
                worldIndex = 0;
                if (startWithLanguageMenu) {
                    // Menu state 1 is used when the text pager reports that a language still has
                    // to be chosen, and 0 otherwise.
                    setPendingScene(1, 1);
                } else {
                    setPendingScene(1, 0);
                }
                int leftValue = 64;
                int rightValue = 128;
                if (leftValue != leftSoftKeyValue) {
                    leftSoftKeyValue = leftValue;
                }
                if (rightValue != rightSoftKeyValue) {
                    rightSoftKeyValue = rightValue;
                }
                // Starts the carried lives at the minimum, which is 3.
                setCarriedLives(0);
                loadStep++;
                break;
            }
        }
    }

    public final int getWorld() {
        return worldIndex;
    }

    public final int getStage() {
        return stageIndex;
    }

    public final void setWorld(int value) {
        worldIndex = value;
    }

    public final void setStage(int value) {
        stageIndex = value;
    }

    public static void resetScores() {
        scoreTotal = 0;
        bonusTotal = 0;
    }

    public static void addScore(int amount) {
        scoreTotal += amount;
    }

    public static void addDefeatScore(Sprite sprite) {
        // Only hostile sprites score, and they are cast to MovingSprite. Opponents add to the
        // bonus; others add to the score, tripled while the level reports it. Example: a value of
        // 50 adds 150 in that case.
        if (sprite.isHostile()) {
            MovingSprite ms = (MovingSprite) sprite;
            if (ms.isOpponent()) {
                bonusTotal += ms.getScoreValue();
            } else if (instance.getLevelState().isScoreTripled()) {
                scoreTotal += 3 * ms.getScoreValue();
            } else {
                scoreTotal += ms.getScoreValue();
            }
        }
    }

    public static void addBonus(int amount) {
        bonusTotal += amount;
    }

    public static int getScore() {
        return scoreTotal;
    }

    public static int getBonus() {
        return bonusTotal;
    }

    public static int getTotalScore() {
        return scoreTotal + bonusTotal;
    }

    public final int getCarriedLives() {
        return lives;
    }

    public final void setCarriedLives(int value) {
        // Lives never go below 3: setCarriedLives(1) stores 3, while 5 stays 5.
        lives = Math.max(value, 3);
    }

    /**
     * Package-level accessors used by the loop thread to read the screen's state without public
     * getters.
     */
    static boolean isRunning() {
        return running;
    }

    static boolean isPausedOf(GameScreen screen) {
        return screen.paused;
    }

    static boolean isPainting(GameScreen screen) {
        return screen.painting;
    }

    static int getLoadStepOf(GameScreen screen) {
        return screen.loadStep;
    }

    static void markPainting(GameScreen screen, boolean value) {
        screen.painting = true;
    }

    static MonkeyApp getAppOf(GameScreen screen) {
        return screen.app;
    }
}
