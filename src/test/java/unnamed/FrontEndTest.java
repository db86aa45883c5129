package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The front end of issue 8 on the shipped /flow2.bin, /layouts2.bin, /hdr, /moregames and /strips_levels.bin: a
 * GameScreen runs its load steps 0-11 and then takes key codes through keyPressed/update as MicroEmulator hands
 * them over, on the HeadlessPhone.
 */
public class FrontEndTest {
    /**
     * Digit and star keys arrive as their character codes.
     */
    private static final int UP = '2', DOWN = '8', FIRE = '5', RIGHT_SOFT = -7, STAR = '*';
    @Rule
    public final HeadlessPhone phone = new HeadlessPhone();
    private GameScreen screen;

    @Before
    public void bootIntoTheMainMenu() {
        screen = phone.boot();
        for (int i = 0; i < 12; i++) {
            screen.loadNext();
        }
        // getState is null until a scene exists; the 200-frame cap ends the loop, so a missing
        // state 35 fails the test instead of hanging it.
        for (int i = 0; i < 200 && (screen.getState() == null || state() != 35); i++) {
            run(1);                                             // ExitScreen's load steps, then state 35
        }
    }

    private void run(int frames) {
        for (int i = 0; i < frames; i++) {
            // Each frame is 20 ms.
            screen.update(20);
        }
    }

    /** Presses and releases a key; the menu is given time for its transitions. */
    private void key(int code) {
        screen.keyPressed(code);
        run(1);
        screen.keyReleased(code);
        // Four more frames (80 ms) let the menu finish its transition before the next key.
        run(4);
    }

    private int state() {
        return screen.getState().states.peek();
    }

    /** Main menu items: 0 new game, 1 level select, 2 options, 3 help, 4 about, 5 scores, 6 more games, 7 exit. */
    private void choose(int item) {
        int[][] tables = (int[][]) HeadlessPhone.get(screen.getState().states, "itemTable");
        // At most 8 presses, one per main menu item, so an item that never comes under the cursor
        // cannot loop forever.
        for (int i = 0; i < 8 && tables[0][1] != item; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void startLoadsIntoTheMainMenuWithTheMenuMusic() {
        assertTrue(screen.getState() instanceof ExitScreen);
        assertEquals(35, state());
        assertEquals(0, GameScreen.currentTrack);             // music key 0 = /00_menu.mid
        assertEquals("阿森一族3", screen.getState().ui.getTextById(0).toString());
    }

    @Test
    public void textIsDrawnInTheFontsMadeForTheGlyphImages() {
        screen.getState().ui.getFontHeight(1);
        assertSame(Platform.createFont(ImageResources.loadImage(262), null), HeadlessPhone.get(Platform.class, "font"));
    }

    @Test
    public void anImageDecodedAfterTheCollectionIsLoaded() {
        int[] decodes = {0};
        // Only the first getDeviceDisplay call throws; every later call returns null.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getDeviceDisplay") && decodes[0]++ == 0) {
                        throw new OutOfMemoryError();           // the first decode of bart_arms.png
                    }
                    return null;                                // the ones after the collection get no display
                }));
        screen.resetLoadIndex();
        screen.loadChunk(screen.getDataStore().getGroupMasks()[0], new int[] {0}, new int[] {0}, 0);
        assertEquals(3, decodes[0]);                            // bart_arms.png twice, the next image once
    }

    @Test
    public void cursorAndFireFollowTheFlowAndBackReturns() {
        key(DOWN);                                              // level select is skipped: no game yet
        key(FIRE);
        assertEquals(38, state());                              // options
        key(RIGHT_SOFT);
        assertEquals(35, state());
        key(RIGHT_SOFT);                                        // back on the main menu asks to quit
        assertEquals(14, state());
        key(RIGHT_SOFT);
        assertEquals(35, state());
    }

    @Test
    public void soundSwitchesTheMusicAndTheSavedSettingIsReadOnTheNextStart() {
        choose(2);
        key(FIRE);                                              // 声音: music off at once
        assertFalse(GameScreen.getAudio().isEnabled());
        key(DOWN);
        key(FIRE);                                              // 震动: the flag saved in simpsons3set
        assertFalse(screen.isVibrationOn());
        assertEquals(28, screen.getOnOffTextId(37));           // shown as 关

        // The second boot shares this rule's record stores, so it reads what the first screen
        // saved.
        GameScreen next = phone.boot();
        for (int i = 0; i < 4; i++) {
            next.loadNext();                                    // step 3 reads the record store
        }
        assertFalse(next.isVibrationOn());
    }

    @Test
    public void helpPageScrolls() {
        choose(3);
        assertEquals(32, state());
        TextPager pager = screen.getState().ui;
        pager.layoutText(1, 120, 60, 72);                       // as drawBoxContent(3) lays the page out
        assertEquals("1/", pager.getPageLabel().toString().substring(0, 2));
        key(DOWN);
        assertEquals("2/", pager.getPageLabel().toString().substring(0, 2));
        key(UP);
        assertEquals("1/", pager.getPageLabel().toString().substring(0, 2));
    }

    @Test
    public void moreGamesListsTheEntriesTakesKeysAndClosesBackToTheMenu() {
        choose(6);
        assertEquals(12, state());
        assertTrue(screen.getPortal().isOpen());
        assertEquals("阿森一族2", Platform.moreGamesItem(0, 0, null).toString());
        screen.keyPressed(-2);                                  // the portal has the keys now
        assertTrue(screen.getPortal().isOpen());
        screen.keyPressed(RIGHT_SOFT);
        // Five frames let the portal close before the state is checked.
        run(5);
        assertFalse(screen.getPortal().isActive());
        assertEquals(35, state());
    }

    @Test
    public void levelSelectIsRefusedBeforeAGameIsStartedAndOpenAfter() {
        assertFalse(screen.getState().isItemEnabled(21));
        choose(0);                                              // new game: the story page of world 0
        assertEquals(18, state());
        key(RIGHT_SOFT);
        choose(1);
        assertEquals(30, state());
        key(DOWN);
        key(FIRE);                                              // world 1 is locked
        assertEquals(999, screen.getState().getIconTime(19));
        // 60 frames (1.2 s) later the level select is still shown.
        run(60);
        assertEquals(30, state());
        key(UP);
        key(FIRE);                                              // world 0 starts after the fade
        // Up to 100 frames (2 s) for the fade and the level load; getLevelState stays null until
        // then.
        for (int i = 0; i < 100 && screen.getLevelState() == null; i++) {
            run(1);
        }
        assertNotNull(screen.getLevelState());
    }

    @Test
    public void quitScreenRightKeyEndsTheMidlet() {
        choose(7);
        assertEquals(14, state());
        key(FIRE);
        assertTrue(ExitScreen.quitRequested);
        screen.startGameThread();
        screen.keyPressed(RIGHT_SOFT);
        assertFalse(GameScreen.isRunning());
    }

    @Test
    public void pauseTakesTheLevelToThePauseMenuAndResumeGoesOn() {
        // A GameView sharing the menu's ui, states and map renderer, made the screen's scene by
        // reflection.
        GameView level = new GameView(screen, screen.getState().ui, screen.getState().states,
                screen.getState().mapRenderer);
        level.states.enter(level, 50);
        HeadlessPhone.set(screen, "scene", level);
        screen.pause();
        assertTrue(screen.isPaused());
        screen.resume();
        assertFalse(screen.isPaused());
        // One tick after resume must show the pause menu, state 55.
        level.tick(20);
        assertEquals(55, level.states.peek());
        level.setInput(0, new int[] {0, 32});                   // '5' on 继续
        level.states.update(20);
        assertEquals(50, level.states.peek());
    }

    @Test
    public void unlockCodeOpensEveryStageOnlyWithTheJadProperty() {
        // Without the Cheats-Enabled flag, three presses of * change nothing and world 5 stays at
        // 999.
        for (int i = 0; i < 3; i++) {
            key(STAR);
        }
        assertFalse(screen.cheatUnlock);
        assertEquals(999, screen.getState().getIconTime(15));
        HeadlessPhone.set(screen, "cheatsEnabled", true);       // Cheats-Enabled: on
        for (int i = 0; i < 3; i++) {
            key(STAR);
        }
        assertTrue(screen.cheatUnlock);
        assertTrue(screen.getState().isItemEnabled(21));
        assertEquals(0, screen.getState().getIconTime(15));   // world 5 is open
    }
}
