package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static unnamed.HeadlessPhone.get;
import static unnamed.HeadlessPhone.set;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The levels played as a player plays them: a GameScreen runs its load steps, the menu is driven by key codes, and in
 * a level a small key player holds the number keys (2/4/6/8 to move, 5 is FIRE) and the soft keys that
 * GameScreen.keyPressed/update hand on to GameView.setInput, and paints the screen each frame, so that prompts are
 * shown and can be answered with FIRE. It walks to the nearest enemy, boss, crate or barrel and strikes it, and walks
 * right when nothing is left, picking up pickups on the way (and in 5-2 the prop whose swing hurts the boss). The
 * game's random numbers are seeded so that every run plays the same game.
 */
public class StagePlayTest {
    /**
     * Number keys are sent as their character codes. frame() keeps the held keys in one int at bit
     * (code & 31): '2' 18, '4' 20, '5' 21, '6' 22, '8' 24, -7 25, -6 26. Every key needs a bit of
     * its own.
     */
    private static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** Paints nothing: the screen is drawn for the code paths that painting runs (prompt layout), not for pixels. */
    private static final Graphics SCREEN = new NoPaint();
    private static class NoPaint extends Graphics {
        public void setColor(int rgb) { }
        public void setFont(Font font) { }
        public void setClip(int x, int y, int width, int height) { }
        public void clipRect(int x, int y, int width, int height) { }
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        public int getClipWidth() { return 240; }
        public int getClipHeight() { return 320; }
        public void fillRect(int x, int y, int width, int height) { }
        public void drawRect(int x, int y, int width, int height) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void fillArc(int x, int y, int width, int height, int start, int arc) { }
        public void fillRoundRect(int x, int y, int width, int height, int aw, int ah) { }
        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
        public void drawString(String text, int x, int y, int anchor) { }
        public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) { }
        public void drawChar(char c, int x, int y, int anchor) { }
        public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) { }
        public void drawImage(Image image, int x, int y, int anchor) { }
        public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }
        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) { }
    }
    /** A 240x320 frame, black at first, that keeps the fills and the anchor point of each text in their colour. */
    private static final class Pixels extends NoPaint {
        private final int[] rgb = new int[240 * 320];
        private int color;
        /**
         * Only the RGB part is kept, so a black fill reads as 0 whatever its alpha.
         */
        public void setColor(int rgb) { color = rgb & 0xffffff; }
        public void fillRect(int x, int y, int width, int height) {
            for (int row = Math.max(y, 0); row < Math.min(y + height, 320); row++) {
                for (int column = Math.max(x, 0); column < Math.min(x + width, 240); column++) {
                    rgb[row * 240 + column] = color;
                }
            }
        }
        /**
         * Text marks only its anchor pixel, which is enough for showsText to find it.
         */
        public void drawString(String text, int x, int y, int anchor) { fillRect(x, y, 1, 1); }
        public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) { fillRect(x, y, 1, 1); }
        /** Rows 40 to 279 (the text area between a scene's letterbox bars) hold a pixel that is not black. */
        boolean showsText() {
            // Indices 9600 to 67199 are exactly rows 40 to 279 of the 240-wide frame.
            for (int i = 40 * 240; i < 280 * 240; i++) {
                if (rgb[i] != 0) {
                    return true;
                }
            }
            return false;
        }
    }
    @Rule
    public final HeadlessPhone phone = new HeadlessPhone();
    private GameScreen screen;
    private int held;
    private int frame;
    private Sprite target;
    private int targetHp;
    private int sinceHit;
    private int wander;

    /** Start, the main menu, vibration off in the options (the test phone has no display to vibrate), and New Game. */
    @Before
    public void startANewGame() {
        screen = phone.boot();
        // The twelve load steps are run by hand before any update.
        for (int i = 0; i < 12; i++) {
            screen.loadNext();
        }
        // Updates until the main menu (state 35) is on top. The seed set next makes every run draw
        // the same random numbers.
        for (int i = 0; i < 200 && (screen.getState() == null || menuState() != 35); i++) {
            screen.update(20);
        }
        set(screen, "random", new Random(5));
        key(DOWN);                                              // level select is skipped: no game yet
        key(FIRE);                                              // options
        key(DOWN);
        key(FIRE);                                              // 震动 off
        key(RIGHT_SOFT);
        key(UP);
        key(FIRE);                                              // New Game: the story page of world 0
        key(FIRE);
        // Once the story page is answered, wait for the level's GameView.
        for (int i = 0; i < 200 && view() == null; i++) {
            screen.update(20);
        }
        assertNotNull(view());
    }

    private int menuState() {
        return screen.getState().states.peek();
    }

    private GameView view() {
        return screen.getState() instanceof GameView ? (GameView) screen.getState() : null;
    }

    /** The level's boss, once a map is loaded (null before, and in levels without one). */
    private Sprite boss() {
        return view() == null || view().getMap() == null ? null : (Sprite) get(view(), "bossSprite");
    }

    /**
     * One update sees the key down. Four more follow the release before the next key is sent.
     */
    private void key(int code) {
        screen.keyPressed(code);
        screen.update(20);
        screen.keyReleased(code);
        for (int i = 0; i < 4; i++) {
            screen.update(20);
        }
    }

    /** One frame of 50 ms with these keys held: presses and releases as the keys change, then update and paint. */
    private void frame(int... keys) {
        // Bits of the keys held this frame. A key is pressed only if it was not held last frame,
        // so a key held across frames counts as one press.
        int now = 0;
        for (int code : keys) {
            now |= 1 << (code & 31);
            if ((held & 1 << (code & 31)) == 0) {
                screen.keyPressed(code);
            }
        }
        // Every key held last frame but not now is released. This list must contain every code
        // that frame() is given.
        for (int code : new int[] {UP, DOWN, LEFT, RIGHT, FIRE, LEFT_SOFT, RIGHT_SOFT}) {
            if ((held & 1 << (code & 31)) != 0 && (now & 1 << (code & 31)) == 0) {
                screen.keyReleased(code);
            }
        }
        held = now;
        screen.update(50);
        // The screen is painted every frame so that prompts are laid out and can be answered.
        Platform.prepare(SCREEN);
        screen.getState().paint(SCREEN);
        frame++;
    }

    /** FIRE pressed every other frame pair: each press is a new blow, an answer to a prompt or a menu choice. */
    private int[] tapFire() {
        // Held for frames 0 and 1 of every four, released for 2 and 3, so each group of four
        // frames starts a fresh press.
        return frame % 4 < 2 ? new int[] {FIRE} : new int[0];
    }

    private static boolean worthAttacking(Sprite obj) {
        int type = obj.getType();
        int state = obj.getState();
        // States -1 and 16 are never targets.
        if (state == -1 || state == 16) {
            return false;
        }
        // Types 79 to 91 include the bosses these tests meet (79, 87 and 90). In states 8 and 9
        // they are skipped.
        if (type >= 79 && type <= 91) {
            return state != 8 && state != 9;
        }
        if (obj.isEnemy()) {
            // Enemies with hp left, outside the states 9, 11, 13 and 15 that canBeHit refuses.
            return obj.getHp() > 0 && state != 9 && state != 11 && state != 13 && state != 15;
        }
        // && binds tighter than ||: types 6, 7 and 14 only in state 0 or 156, and type 92 in any
        // state except those excluded above.
        return (type == 6 || type == 7 || type == 14) && (state == 0 || state == 156) || type == 92;
    }

    /**
     * The keys a player would hold now: answer whatever is not play with FIRE; in play walk up to the nearest thing
     * worth attacking, face it and strike (the dodging type 70 is only struck while it attacks); step aside when
     * blows have not landed for a while; walk right when the section is clear.
     */
    private int[] keys() {
        GameView view = view();
        // Anything other than play (state 50) on top, including no view at all, is answered with
        // FIRE.
        if (view == null || view.states.peek() != 50) {
            return tapFire();
        }
        BattleUnit player = view.getPlayer();
        if (player.getState() == 112) {
            return tapFire();                                   // a grabbed enemy: punch it
        }
        Sprite best = null;
        long bestDistance = Long.MAX_VALUE;
        Sprite[] objects = view.getObjects();
        for (int i = 0; i < view.getObjectCount(); i++) {
            Sprite obj = objects[i];
            // Subtraction binds tighter than >>, so the 16.16 difference is shifted to whole
            // pixels before it is squared as a long.
            long dx = obj.getPosX() - player.getPosX() >> 16;
            long dz = obj.getPosZ() - player.getPosZ() >> 16;
            if (obj != player && worthAttacking(obj) && dx * dx + dz * dz < bestDistance) {
                bestDistance = dx * dx + dz * dz;
                best = obj;
            }
        }
        if (best != null && best.getType() == 87 && player.getHeldItem() == null) {
            // If the nearest target is type 87 and the player holds nothing, the last prop 32
            // found in state 0 with flag 2 is chosen instead.
            for (int i = 0; i < view.getObjectCount(); i++) {
                if (objects[i].getType() == 32 && objects[i].getState() == 0 && objects[i].hasFlag(2)) {
                    best = objects[i];                          // 5-2's boss is only hurt by a swing of prop 32
                }
            }
        }
        // Only when there is no target: a pickup in state 0 within the section's left and right
        // bounds. The last one found wins.
        for (int i = 0; best == null && i < view.getObjectCount(); i++) {
            int type = objects[i].getType();
            if ((type == 3 || type == 4 || type == 5) && objects[i].getState() == 0 && view.getSectionLeft() <= objects[i].getPosX()
                    && objects[i].getPosX() <= view.getSectionRight()) {
                best = objects[i];                              // a pickup: walk onto it
            }
        }
        if (best == null) {
            return new int[] {RIGHT};
        }
        // sinceHit counts the frames since the target, or its hp, last changed.
        if (best != target || best.getHp() != targetHp) {
            target = best;
            targetHp = best.getHp();
            sinceHit = 0;
        }
        // After 80 frames (4 s at 50 ms) without the target's hp changing, wander for 12 frames.
        if (++sinceHit > 80) {
            sinceHit = 0;
            wander = 12;
        }
        if (wander > 0) {
            wander--;
            // Each pattern is held for 7 frames, cycling through all 6 by the frame count.
            return new int[][] {{UP}, {DOWN}, {LEFT}, {RIGHT}, {UP, LEFT}, {DOWN, RIGHT}}[frame / 7 % 6];
        }
        int x = player.getPosX() >> 16;
        int z = player.getPosZ() >> 16;
        // >> binds tighter than >=, so pixels are compared with pixels. Side 1 means the target is
        // right of the player or level with him.
        int side = best.getPosX() >> 16 >= x ? 1 : -1;
        boolean dodger = best.getType() == 70 && (best.getState() < 300 || best.getState() > 305);
        boolean pickup = best.getType() <= 5 || best.getType() == 32;
        // Stand on the player's side of the target: 60 px off a dodger, 30 px off anything else,
        // and on top of a pickup. A target at x 200 with the player to its left gives x 170.
        int wantX = (best.getPosX() >> 16) - side * (dodger ? 60 : pickup ? 0 : 30);
        int wantZ = best.getPosZ() >> 16;
        List<Integer> keys = new ArrayList<Integer>();
        // Being within 5 px in x and within 3 px in depth counts as having arrived.
        if (x < wantX - 5 || x > wantX + 5) {
            keys.add(x < wantX ? RIGHT : LEFT);
        }
        if (z < wantZ - 3 || z > wantZ + 3) {
            keys.add(z < wantZ ? DOWN : UP);
        }
        if (!keys.isEmpty()) {
            // Always two keys are returned; a single direction is given twice.
            return new int[] {keys.get(0), keys.size() > 1 ? keys.get(1) : keys.get(0)};
        }
        // In place but facing away: the key toward the target is pressed.
        if (side < 0 != player.isFacingLeft()) {
            return new int[] {side < 0 ? LEFT : RIGHT};
        }
        // A dodger is waited for and plain pickups are walked onto. Prop 32 and every other target
        // get FIRE.
        return dodger || pickup && best.getType() != 32 ? new int[0] : tapFire();
    }

    private int stage() {
        // Stages are numbered 0 to 23: 1-1 is 0, world 5's first stage is 16, and 6-4 is 5 * 4 + 3
        // = 23.
        return screen.getWorld() * 4 + screen.getStage();
    }

    @Test
    public void levelOneIsPlayedByTheKeysSectionBySectionIntoWiggumsFight() {
        GameView view = view();
        int[] entered = {-1, -1, -1};
        boolean cutscene = false;
        boolean hitShown = false;
        boolean collected = false;
        List<Sprite> pickups = new ArrayList<Sprite>();
        // Runs until 1-2 (stage 1) starts, for at most 6000 frames (300 s).
        for (int i = 0; i < 6000 && stage() == 0; i++) {
            frame(keys());
            // Frames out of play, or with a different view, only record whether a scene was shown.
            if (view() != view || view.getMap() == null || view.states.peek() != 50) {
                cutscene |= get(view, "cutscene") != null;
                continue;
            }
            BattleUnit player = view.getPlayer();
            int level = view.getCurrentLevel();
            // entered holds the frame in which each of the three sections was first played.
            if (entered[level] == -1) {
                entered[level] = frame;
                assertEquals(2, GameScreen.currentTrack);     // the world's track (strips t[3]) plays
            }
            // the camera keeps the player on the screen (give or take a camera shake)
            int onScreen = player.getPosX() - view.getCameraX() >> 16;
            // 32 px of slack is allowed on either side of the 240 px screen.
            assertTrue("player at " + onScreen + " on the screen", onScreen >= -32 && onScreen <= 240 + 32);
            // a grab's camera focus is let go when the grab is over
            int state = player.getState();
            assertTrue(state == 112 || state == 113 || state == 114 || view.getSecondaryFocus() == null);
            // Icon 9 counts as shown while its time is between 0 and 999.
            hitShown |= view.getIconTime(9) >= 0 && view.getIconTime(9) < 1000;
            for (Sprite pickup : pickups) {                     // a pickup lying there a frame ago is gone
                // A pickup that was in state 0 last frame counts as collected if it has left state
                // 0 within 32 px of the player.
                collected |= pickup.getState() != 0 && Math.abs(pickup.getPosX() - player.getPosX()) < 32 << 16;
            }
            pickups.clear();
            // The list is rebuilt each frame from the pickups still lying in state 0.
            for (int k = 0; k < view.getObjectCount(); k++) {
                Sprite obj = view.getObjects()[k];
                if (obj.getType() >= 3 && obj.getType() <= 5 && obj.getState() == 0) {
                    pickups.add(obj);
                }
            }
        }
        assertEquals(1, stage());                               // 1-2, Wiggum, is loading
        assertTrue(entered[0] >= 0 && entered[0] < entered[1] && entered[1] < entered[2]);
        assertTrue(cutscene);                                   // section 2's wave brought in its enemy with a scene
        assertTrue(hitShown);                                   // the HUD showed the health of an enemy struck
        assertTrue(collected);                                  // a crate's pickup was walked onto
        assertTrue(GameScreen.getScore() > 0);
    }

    /**
     * Every stage in order, each boss beaten by the keys, a world's results saved,
     * and after 6-4 the ending, whose right soft key leads back to the main menu.
     */
    @Test
    public void theWholeGameIsPlayedByTheKeysToTheEndingAndTheMenu() {
        List<Integer> stages = new ArrayList<Integer>();
        boolean results = false;
        int health = 0;
        int thrown = 0;
        // Ends once 6-4 has been reached and the main menu is back, or after 150000 frames.
        for (int i = 0; i < 150000 && !(stages.contains(23) && view() == null && menuState() == 35); i++) {
            // A new entry is added on each change of stage, so a replay after a game over shows up
            // as a step back.
            if (stages.isEmpty() || stages.get(stages.size() - 1) != stage()) {
                stages.add(stage());
            }
            GameView view = view();
            if (view != null && view.getMap() != null) {
                Sprite boss = boss();
                results |= view.states.peek() == 51;
                // during a boss's scene (state 49) the player cannot act, and the boss does not fight
                int hp = view.getPlayer() == null ? health : view.getPlayer().getHp();
                // The test fails if the player's hp falls from last frame while a boss's scene
                // (49) is on top.
                if (boss != null && view.states.peek() == 49 && hp < health) {
                    throw new AssertionError("hurt during a scene of stage " + stage() + " by " + boss.getType());
                }
                health = hp;
                // thrown off 1-4's limo (state 114, its pose stopped), the player is on his feet again within 5 s
                thrown = view.getPlayer() != null && view.getPlayer().getState() == 114 ? thrown + 1 : 0;
                assertTrue("held in 114 in stage " + stage(), thrown < 100);
                // Checked once the ending's state has settled, before any key is sent to it.
                if (view.states.peek() == 63 && !view.states.isBusy()) {
                    Pixels ending = new Pixels();               // no fade left over from Burns' end covers it
                    Platform.prepare(ending);
                    // A fresh frame that starts black: text found in rows 40 to 279 shows that
                    // nothing covers the ending.
                    view.paint(ending);
                    assertTrue(ending.showsText());
                    key(RIGHT_SOFT);                            // the ending's closing text: main menu
                    continue;
                }
            }
            frame(keys());
        }
        assertTrue(stages.toString(), results);
        // A new store reads back what the game saved.
        GameDataStore saved = new GameDataStore(new ImageResources());
        saved.load();
        assertEquals(stages.toString(), 5, saved.getUnlockedWorld());   // every world is open in the level select
        for (int stage = 0; stage < 24; stage++) {
            assertTrue("stage " + stage + " in " + stages, stages.contains(stage));
        }
        for (int k = 1; k < stages.size(); k++) {               // on, or back to a world's start after a game over
            int from = stages.get(k - 1);
            int to = stages.get(k);
            // Each step is either the next stage or back to the first stage of the same world, for
            // example from 14 to 12.
            assertTrue(stages.toString(), to == from + 1 || to == from / 4 * 4 && to <= from);
        }
        assertNull(view());
        assertEquals(35, menuState());
    }

    /** Frames (FIRE answering the stage's intro) until the level is in play and settled. */
    private void toPlay() {
        // Up to 400 frames until a level with its map is in play and not busy.
        for (int i = 0; i < 400 && (view() == null || view().getMap() == null || view().states.peek() != 50
                || view().states.isBusy()); i++) {
            frame(tapFire());
        }
        // Then until the player's state is 0.
        for (int i = 0; i < 200 && view().getPlayer().getState() != 0; i++) {
            frame();                                            // the player drops in (states 122, 124)
        }
    }

    /** The pause menu's fifth item, main menu, confirmed. */
    private void quitToTheMenu() {
        // Pause, then four steps down from the first item to the fifth.
        key(LEFT_SOFT);
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertEquals(59, view().states.peek());
        key(FIRE);
        // Waits for the main menu with no transition running.
        for (int i = 0; i < 400 && (view() != null || menuState() != 35 || screen.getState().states.isBusy()); i++) {
            screen.update(20);
        }
    }

    @Test
    public void theLeftSoftKeyPausesFireResumesAndMainMenuLeavesTheLevel() {
        toPlay();
        key(LEFT_SOFT);
        assertEquals(55, view().states.peek());
        key(FIRE);                                              // 继续
        assertEquals(50, view().states.peek());
        quitToTheMenu();
        assertNull(view());
        assertEquals(35, menuState());
    }

    @Test
    public void losingEveryLifeEndsTheGameAndRetryPlaysTheStageAgain() {
        toPlay();
        GameView view = view();
        int lives = view.getLives();
        // Lives never rise while the player stands still. The loop ends on game over (54).
        for (int i = 0; i < 20000 && view.states.peek() != 54; i++) {
            frame();                                            // the player stands still and the enemies win
            assertTrue(view.getLives() <= lives);
            lives = view.getLives();
        }
        assertEquals(54, view.states.peek());                   // game over, then its menu: retry or quit
        key(FIRE);
        toPlay();
        // Retry restarts the same stage with 3 lives.
        assertEquals(3, view().getLives());
        assertEquals(0, stage());
    }

    /** The unlock code in a frame where a boss has just asked for its scene (state 49): the scene comes first. */
    @Test
    public void theCheatMenuOpensInPlayAndNotOverAPendingScene() {
        toPlay();
        GameView view = view();
        screen.cheatMenuRequested = true;                          // the unlock code (with Cheats-Enabled: on)
        // Both requests arrive in the same frame, and the scene is shown first.
        view.startCutscene(false);                                // as a boss starts its scene in a frame of play
        frame();
        assertEquals(49, view.states.peek());
        view.endCutscene();
        for (int i = 0; i < 10 && view.states.peek() != 47; i++) {
            frame();
        }
        assertEquals(47, view.states.peek());                   // back in play, the cheat menu opens
    }

    /** A scene's meeting point beyond the section's edge (the player at the right wall) is kept inside it. */
    @Test
    public void aScenesMeetingPointIsKeptInsideTheSection() {
        toPlay();
        GameView view = view();
        BattleUnit player = view.getPlayer();
        // Walks right until x has not changed for 10 frames, which means the player is at the
        // section's right wall.
        for (int i = 0, still = 0, x = 0; i < 400 && still < 10; i++) {
            frame(RIGHT);                                       // to the right edge of section 0
            still = player.getPosX() == x ? still + 1 : 0;
            x = player.getPosX();
        }
        frame();
        player.pause();
        player.alignTo(player.getPosX() - (30 << 16));         // 75 px right of a point 30 px left: past the wall
        for (int i = 0; i < 40 && !player.isWaiting(); i++) {
            frame();
        }
        assertTrue(player.isWaiting());
        // The right edge of the player's box ends at or before the section's right edge.
        assertTrue(player.getPosX() + player.getBoxLeft() + player.getBoxW() <= view.getSectionRight());
    }

    /**
     * 1-1 (90 columns) with a pillar in column 1 and the top wall open in row 0 of columns 3-4: a sprite pushed out
     * of a wall tile past the section's left or top edge stops at that edge.
     */
    @Test
    public void aSpritePushedOutOfAWallPastTheSectionsEdgeStopsAtTheEdge() {
        toPlay();
        GameView view = view();
        byte[] tiles = (byte[]) get(view.getMap(), "tileFlags");
        for (int row = 10; row < 20; row++) {
            // Tiles are indexed as column + row * 90.
            tiles[1 + row * 90] = 1;
        }
        // Indices 3 and 4 are row 0, columns 3 and 4.
        tiles[3] = tiles[4] = 0;
        Sprite sprite = new Sprite(70, 0);
        sprite.addFlags(256 | 512 | 32 | 64);
        sprite.boxW = 24 << 16;
        sprite.boxH = 30 << 16;
        sprite.setPos(28 << 16, 0, 400 << 16);                      // x 4-28: its right edge in the pillar
        // Pushed out of the pillar to the left, it stops with its left edge on the section's edge
        // at x 0.
        sprite.moveBy(view, -1 << 16, 0);
        assertEquals(24 << 16, sprite.getPosX());                   // x 0-24
        sprite.setPos(72 << 16, 0, 5 << 16);                        // in the opening, its lower edge in the wall below
        // Pushed up out of the wall below, it stops at depth 0.
        sprite.moveBy(view, 0, -1 << 16);
        assertEquals(0, sprite.getPosZ());
    }

    /** On a landscape screen a type 64 spawner inside a section is set off its nearer edge, one beyond it stays. */
    @Test
    public void aSpawnerIsSetOutsideTheSectionOnALandscapeScreen() {
        toPlay();
        set(screen, "width", 320);
        set(screen, "height", 240);
        // From here on the screen is 320 by 240. The x given to setPos is adjusted at once: inside
        // the section it becomes -80, while -200 is kept.
        WaveSpawner spawner = new WaveSpawner();
        spawner.setType(64);
        spawner.setPos(100 << 16, 0, 0);
        assertEquals(-80 << 16, spawner.getPosX());
        spawner.setPos(-200 << 16, 0, 0);
        assertEquals(-200 << 16, spawner.getPosX());
    }

    /**
     * World 5 from the level select of a saved game. 5-2 (BossSprite): each of its scenes hands control back. 5-4
     * (Sentry), the player standing back: the boss throws its weapon and catches it on its way back, and after its
     * rounds its scene hands control back.
     */
    @Test
    public void theBossesOfWorldFiveHandControlBackAfterEachOfTheirScenes() {
        toPlay();
        quitToTheMenu();
        GameDataStore progress = screen.getDataStore();
        // Each pass unlocks the world after the one that is set, so four passes open world 5.
        for (int world = 0; world < 4; world++) {
            screen.setWorld(world);
            progress.unlockNextWorld();                            // as if worlds 1-4 were beaten: world 5 is open
        }
        key(DOWN);
        key(FIRE);                                              // level select
        // Four steps down reach the fifth world.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);                                              // world 5
        for (int i = 0; i < 200 && view() == null; i++) {
            screen.update(20);
        }
        // World 5 starts at stage 16.
        assertEquals(16, stage());
        int scenes = 0;
        int sinceScene = -1;
        for (int i = 0; i < 20000 && stage() < 18; i++) {
            frame(keys());
            GameView view = view();
            Sprite boss = boss();
            // While type 87 is in state 602 the count restarts. 40 frames after it leaves that
            // state, play must be back on top.
            if (boss != null && boss.getType() == 87 && boss.getState() == 602) {
                sinceScene = 0;
            } else if (sinceScene >= 0 && ++sinceScene == 40) {
                assertEquals(50, view.states.peek());           // the scene is over: back in play
                scenes++;
                sinceScene = -1;
            }
        }
        assertEquals(18, stage());
        assertTrue(scenes > 0);
        for (int i = 0; i < 20000 && stage() < 19; i++) {
            frame(keys());
        }
        boolean caught = false;
        boolean scene = false;
        for (int i = 0; i < 2000 && !(scene && view().states.peek() == 50); i++) {
            // Standing back: no keys during play, and FIRE only to answer prompts.
            frame(view() == null || view().states.peek() == 50 ? new int[0] : tapFire());
            Sprite boss = boss();
            caught |= boss != null && boss.getState() == 516;
            scene |= boss != null && boss.getState() == 524;
        }
        assertTrue(caught);
        assertTrue(scene);
        assertEquals(50, view().states.peek());
    }

    /** A ball of a group (kind 7, drawn with one or two extra layers) bursts into itself and one ball per layer. */
    @Test
    public void aGroupedBallBurstsIntoOneBallPerLayer() {
        toPlay();
        GameView view = view();
        Ball ball = (Ball) view.createObject(200 << 16, 0, 399 << 16, -1, 7, true);
        ball.setSpawnParam1(9);                                          // group 9: armed, one or two layers
        int balls = view.countByType(7);
        ball.setHp(1);
        ball.takeHit(view.getPlayer(), 1);
        ball.updateState(view, 50);
        // One new ball for each layer; count holds the number of layers.
        assertEquals(balls + (Integer) get(ball, "count"), view.countByType(7));
    }

    /** In the exit walk (state 116) the player steps up to a marker a little up the screen, and no further. */
    @Test
    public void theExitWalkStopsAtAMarkerALittleUpTheScreen() {
        toPlay();
        GameView view = view();
        BattleUnit player = view.getPlayer();
        int z = player.getPosZ() - (10 << 16);
        // A marker (type 110) 200 px to the right and 10 px up the screen.
        view.createObject(player.getPosX() + (200 << 16), 0, z, -1, 110, true);
        player.startExitWalk();
        // 60 updates of 50 ms, 3 s, which is time enough to reach the marker.
        for (int i = 0; i < 60; i++) {
            player.updateState(view, 50);
        }
        assertEquals(116, player.getState());
        // It stops at the marker's depth, less than 5 px below it.
        assertTrue(player.getPosZ() >= z && player.getPosZ() < z + (5 << 16));
    }

    /**
     * In 1-1's second section (480 to 960), far from the world's origin. 5-2's boss, stopped by a wall while it closes
     * in (504), walks around the player to his far side: from his left it goes right, from his right it passes below
     * him (not off to the origin). Type 90's boss, right of the section's middle, dashes to the left edge.
     */
    @Test
    public void bossesInASectionAwayFromTheOriginHeadForItsPoints() {
        toPlay();
        GameView view = view();
        BattleUnit player = view.getPlayer();
        // The second section, x 480 to 960.
        view.advanceLevel();
        for (int i = 0; i < 100; i++) {
            frame(RIGHT);
        }
        // Placed 40 px left of the player; onPush(0) is the push it gets from his left.
        BossSprite boss = (BossSprite) view.createObject(player.getPosX() - (40 << 16), 0, player.getPosZ(), -1, 87, true);
        boss.setState(504);
        boss.onPush(0);
        int x = boss.getPosX();
        for (int i = 0; i < 10; i++) {
            boss.updateState(view, 50);
        }
        assertTrue(boss.getPosX() > x);
        // Now 80 px right of him; from this side it passes below him, toward larger depth.
        boss.setPosXZ(player.getPosX() + (80 << 16), player.getPosZ());
        boss.setState(504);
        boss.onPush(1);
        for (int i = 0; i < 10; i++) {
            boss.updateState(view, 50);
        }
        assertTrue(boss.getPosZ() > player.getPosZ());
        // Placed at x 900, right of the section's middle (720). Once it is in state 507 it moves
        // left.
        Sprite chaser = view.createObject(900 << 16, 0, player.getPosZ(), -1, 90, true);
        chaser.setState(506);
        for (int i = 0; i < 100 && chaser.getState() != 507; i++) {
            chaser.updateState(view, 50);
        }
        x = chaser.getPosX();
        chaser.updateState(view, 50);
        assertTrue(chaser.getPosX() < x);
    }

    /** The Hunter's close attack (state 510) over: the idle pose that follows strikes no one standing in it. */
    @Test
    public void theHuntersIdlePoseAfterItsCloseAttackStrikesNoOne() {
        toPlay();
        BattleUnit player = view().getPlayer();
        // Waits until the player's protection after the drop-in is over.
        for (int i = 0; i < 40 && !player.canBeHit(37); i++) {
            frame();                                            // the second of safety after the drop-in
        }
        Hunter hunter = new Hunter(79, 0);
        hunter.setPosXZ(player.getPosX(), player.getPosZ());
        hunter.playAnimOnce(579);
        // resetTo clears the landed flag, so a blow could still land.
        hunter.resetTo(510);                                    // no blow of it has landed yet
        while (hunter.isAnimPlaying()) {
            // Advances the animation until it has played out.
            hunter.getAnim().advance(1000);                     // the attack pose played out, and missed
        }
        int hp = player.getHp();
        hunter.updateState(view(), 50);
        assertEquals(513, hunter.getState());
        assertEquals(hp, player.getHp());
    }
}
