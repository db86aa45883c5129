package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static unnamed.HeadlessPhone.get;
import static unnamed.HeadlessPhone.set;

import java.io.DataInputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Stages played headless through the program's own classes: GameView loads each from the real level data on the
 * classpath (strips_levels.bin, its map, enemy_wave.bin, object_props.bin, weapons.bin, animdata.bin) load step by
 * load step and ticks it, on the HeadlessPhone; the menu flow is the real flow2.bin/layouts2.bin. The player's
 * blows are BattleUnit's own hit (isTarget with its combo hit type), the keys are GameView.setInput's.
 */
public class StagePlayTest {
    private static final int[] BOSS = {79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 90, 91};
    /** The music loader of a phone without a MIDI player: it reads the tracks and decodes them into nothing. */
    private static final AsyncLoader SILENT = new AsyncLoader() { };
    @Rule
    public final HeadlessPhone phone = new HeadlessPhone();
    private GameScreen screen;
    private GameView view;
    private MenuStateMachine states;

    @Before
    public void installScreen() {
        screen = phone.boot();
        ImageResources resources = screen.getResources();
        set(screen, "viewWidth", 64);                        // as load step 11 leaves it
        GameDataStore data = new GameDataStore(resources);
        data.hasData(0);
        set(screen, "spriteTable", data);
        set(screen, "random", new Random(3));
        SILENT.setSource(resources);
        set(GameScreen.class, "audio", SILENT);
        Renderer.initTables(resources);
        Renderer.initImages(resources);
        MapRenderer layouts = new MapRenderer(new DataInputStream(resources.openResource(94)), null, resources);
        states = new MenuStateMachine(new DataInputStream(resources.openResource(37)), layouts, (short) 0);
        screen.setDifficulty(0);                             // three lives, as the front end leaves it
        view = new GameView(screen, new TextPager(), states, layouts);
        set(screen, "scene", view);
        GameScreen.resetScores();
    }

    /** Menu command 23 (level select) after New Game: GameView state 40 at a stage of a world. */
    private void enterStage(int world, int stage) {
        screen.setCollected(world);
        screen.setSpent(stage);
        set(states, "currentState", 18);                    // the menu's flow ran first
        states.enter(view, 40);
    }

    /** Ticks (50 ms each, at most two minutes of play) until the flow is in one of the states, settled. */
    private void tickUntil(int... wanted) {
        for (int i = 0; i < 2400; i++) {
            for (int state : wanted) {
                if (states.peek() == state && !states.isBusy()) {
                    return;
                }
            }
            view.tick(50);
        }
        throw new AssertionError("still in state " + states.peek());
    }

    /** Loads the stage and skips its intro timeline (right soft key in state 48: command 13) into play (50). */
    private void play(int world, int stage) {
        enterStage(world, stage);
        toPlay();
    }

    /** From the loading screen (state 40) through the intro timeline into play. */
    private void toPlay() {
        tickUntil(40);
        tickUntil(48, 50);
        for (int i = 0; i < 2400 && states.peek() != 50; i++) {
            if (states.peek() == 48 && !states.isBusy()) {
                view.onCommand(13, (short) 0);
            }
            view.tick(50);
        }
        for (int i = 0; i < 200 && view.getPlayer().getState() != 0; i++) {
            view.tick(50);                                   // the player drops in (states 122, 124)
        }
    }

    /**
     * FIRE on a prompt of a fight or cutscene (state 49: command 12), the right soft key on a timeline (48: command
     * 13, skip). The prompt counts as shown (GameView.paintPrompt sets that while the box is drawn).
     */
    private void answerPrompt() {
        if (states.peek() == 48) {
            view.onCommand(13, (short) 0);
        } else {
            set(view, "textShown", true);
            view.onCommand(12, (short) 0);
        }
    }

    /**
     * Whatever the player can beat gets the player's last combo blow (hit type 2; BossSprite only takes 24, the swing
     * of prop 32), the breakable type-92 things of the last stage included; StageScene hiding in its limo is
     * grabbed instead (contact: BattleUnit.startTrade). No blows while the player is held by a boss or a cutscene.
     */
    private void strikeEverything() {
        BattleUnit player = view.getPlayer();
        if (player.isWaiting() || player.getState() == 132 || !view.isInputEnabled()) {
            return;
        }
        Sprite[] objects = view.getObjects();
        for (int i = 0; i < view.getObjectCount(); i++) {
            Sprite obj = objects[i];
            boolean boss = obj.getType() >= 79 && obj.getType() <= 91;
            boolean target = boss || obj.isEnemy() && obj.hasFlag(2) || obj.getType() == 92
                    || (obj.getType() == 6 || obj.getType() == 7) && obj.getState() == 0;
            int hit = obj.getType() == 87 ? 24 : 2;
            if (obj.getType() == 80 && ((MovingSprite) obj).isBlocked()) {
                obj.onContact(player);
                continue;
            }
            if (target && obj.canBeHit(hit)) {
                obj.isTarget(player, hit);
            }
        }
    }

    /** Walks right (the key mask of the right key, as GameScreen hands it to setInput each frame). */
    private void walkRight(int ticks) {
        for (int i = 0; i < ticks; i++) {
            view.setInput(0, new int[] {0, 65536});
            view.tick(50);
        }
        view.setInput(0, new int[] {0, 0});
    }

    /** Plays the current section: strikes everything every half second and walks right once it is clear. */
    private void clearSection() {
        int level = view.getCurrentLevel();
        for (int i = 0; i < 3000 && view.getCurrentLevel() == level && states.peek() != 40; i++) {
            if ((states.peek() == 48 || states.peek() == 49) && !states.isBusy()) {
                answerPrompt();
            }
            if (i % 10 == 0) {
                strikeEverything();
            }
            if ((Integer) get(view, "subState") >= 5) {
                view.setInput(0, new int[] {0, 65536});
            }
            view.tick(50);
        }
        view.setInput(0, new int[] {0, 0});
    }

    @Test
    public void newGameLoadsLevelOneWithItsMusicAndStartsItsFirstSection() {
        enterStage(0, 0);
        tickUntil(48);
        assertEquals(2, GameScreen.currentCommand);          // load step 1 asked for the world's track (strips t[3])
        TileMap map = view.getMap();
        assertEquals(3, map.getObjectCount());
        assertNotNull(map.getParent());                      // the foreground layer, map_01_01_mis_fg.bin
        // the stage's intro timeline (section 0, slot 7) is on; the player stands at the section's start point
        assertEquals(48 << 16, view.getPlayer().getPosX());
        view.onCommand(13, (short) 0);
        tickUntil(50);
        assertEquals(0, view.getCurrentLevel());
    }

    @Test
    public void thePlayerWalksTheCameraFollowsAndSectionsOpenInTurn() {
        play(0, 0);
        int x = view.getPlayer().getPosX();
        walkRight(40);
        assertTrue(view.getPlayer().getPosX() > x + (100 << 16));
        assertTrue(view.getCameraX() > 0);
        // the camera stays inside section 0 until it is cleared; then section 1 opens
        assertTrue(view.getCameraX() + (240 << 16) <= view.getSectionRight());
        clearSection();
        assertEquals(1, view.getCurrentLevel());
        assertTrue(view.getSectionLeft() >= 480 << 16);
    }

    @Test
    public void enemiesComeInWavesFromTheirSpawnersAndAreBeaten() {
        play(0, 0);
        int pending = 0;
        for (int i = 0; i < 200 && pending == 0; i++) {
            view.tick(50);
            pending = (Integer) get(view, "pendingCount");
        }
        assertTrue(pending > 0);                             // wave 0's events queued enemies at the spawners
        assertEquals(1, (Integer) get(view, "subState") >= 2 ? 1 : 0);
        Enemy enemy = null;
        for (int i = 0; i < 400 && enemy == null; i++) {
            view.tick(50);
            Sprite[] objects = view.getObjects();
            for (int j = 0; j < view.getObjectCount(); j++) {
                if (objects[j].isEnemy() && objects[j].getState() != 11) {
                    enemy = (Enemy) objects[j];
                }
            }
        }
        assertNotNull(enemy);
        int score = GameScreen.getScore();
        enemy.isTarget(view.getPlayer(), 0);
        assertEquals(100 - 35, enemy.getHp());               // weapons.bin row 0: 35 damage
        assertEquals(649, view.getIconIndex(9));             // the HUD's enemy bar: 65 % (per mille, rounded down)
        while (enemy.getHp() > 0) {
            enemy.isTarget(view.getPlayer(), 2);
        }
        assertTrue(GameScreen.getScore() > score);
    }

    private Sprite find(int type) {
        Sprite[] objects = view.getObjects();
        for (int i = 0; i < view.getObjectCount(); i++) {
            if (objects[i].getType() == type && objects[i].getState() != -1 && objects[i].getState() != 16) {
                return objects[i];
            }
        }
        return null;
    }

    @Test
    public void cratesBreakIntoPickupsPropsArePickedUpAndPowerUpsRun() {
        play(0, 0);
        BattleUnit player = view.getPlayer();
        Sprite crate = find(7);                              // a stacked crate holding pickup 3 (spawn record [2])
        crate.isTarget(player, 2);
        for (int i = 0; i < 40; i++) {
            view.tick(50);
        }
        Sprite pickup = find(3);
        assertNotNull(pickup);
        player.setHp(100);
        int score = GameScreen.getScore();
        pickup.onContact(player);                            // touching it: GameView.applyItem(3)
        assertEquals(166, player.getHp());
        assertEquals(score + 10, GameScreen.getScore());
        assertTrue(view.applyItem(16));                      // the helper pickups launch GameView's Enemy2 queue
        assertEquals(200, find(16).getState());
        for (int i = 0; i < 400 && player.getState() != 0; i++) {
            view.tick(50);
        }
        Combatant barrel = (Combatant) find(29);             // weapons.bin: prop 29 on row 52, can be picked up
        barrel.onContact(player);
        assertTrue(player.getHeldItem() == barrel);
    }

    @Test
    public void thePauseMenuOpensAndResumesAndQuittingLeavesTheLevel() {
        play(0, 0);
        view.setInput(0, new int[] {64, 0});                 // left soft key (GameScreen's viewWidth code)
        tickUntil(55);
        view.onCommand(19, (short) 0);                       // "main menu", confirmed (state 59: command 19)
        assertEquals(8, get(states, "nextState"));
        assertEquals(1, get(states, "nextArg"));             // scene 1: the front end
    }

    @Test
    public void losingAllHealthCostsALifeAndTheLastLifeEndsTheGame() {
        play(0, 0);
        BattleUnit player = view.getPlayer();
        Sprite enemy = new Sprite(69, 0);
        for (int life = 3; life >= 1; life--) {
            assertEquals(life, view.getLives());
            player.setHp(5);
            player.isTarget(enemy, 11);                      // an enemy punch (row 11: 10 damage)
            for (int i = 0; i < 400 && view.getLives() == life; i++) {
                view.tick(50);
            }
            if (life > 1) {
                assertEquals(life - 1, view.getLives());
                assertEquals(122, player.getState());        // dropped back in
                for (int i = 0; i < 200 && player.getState() != 0; i++) {
                    view.tick(50);
                }
            }
        }
        tickUntil(54);                                       // game over (53), then its menu: retry or quit
        view.onCommand(22, (short) 0);                       // retry
        tickUntil(40, 48, 50);
    }

    @Test
    public void beatingAWorldShowsTheResultsAndSavesTheProgress() {
        play(0, 0);
        screen.setSpent(3);
        GameScreen.addScore(1234);
        view.finishLevel();                                  // the end of the world's last stage
        tickUntil(51);                                       // the results
        GameDataStore saved = new GameDataStore(new ImageResources());
        saved.load();
        assertEquals(1, saved.getLevel());                   // world 2 is open in the level select
        assertTrue(saved.getScore(0) >= 1234);               // the world's high score
        view.onCommand(21, (short) 0);                       // results counted out, then back to the menu
        view.onCommand(21, (short) 0);
        assertEquals(10, get(states, "nextState"));
    }

    /** Every world from its first stage: each stage loads (GameView.finishLevel goes on to the next). */
    @Test
    public void everyStageLoadsInOrder() {
        for (int world = 0; world < 6; world++) {
            installScreen();
            play(world, 0);
            for (int stage = 1; stage < 4; stage++) {
                view.finishLevel();
                tickUntil(40);
                tickUntil(48, 50);
                assertEquals(stage, screen.getSpent());
                int mapId = screen.getSpriteTable().getTableSlot(world, stage, 4);
                assertTrue(ResourceTable.resourcePaths[mapId].startsWith("/map_0" + (world + 1) + "_0" + (stage + 1)));
                assertTrue(view.getMap().getObjectCount() >= 1);
            }
        }
    }

    /** Fights the stage's boss: the player strikes whatever can be hit, the boss fights back as its class does. */
    private int fightBoss(int stageIndex) {
        MovingSprite boss = (MovingSprite) get(view, "bossSprite");
        assertNotNull(boss);
        assertEquals(BOSS[stageIndex / 2], boss.getType());
        assertEquals(1000, view.getIconIndex(9));           // its health bar is on the HUD, full
        for (int i = 0; i < 12000; i++) {
            int state = states.peek();
            if (state == 40 || state == 51 || state == 61) {
                return state;
            }
            if ((state == 48 || state == 49) && !states.isBusy()) {
                answerPrompt();
            }
            if (i % 10 == 0) {
                strikeEverything();
                view.getPlayer().setHp(200);
            }
            // FIRE pressed and let go in turn: BattleUnit's grab (state 112) goes on with each press
            view.setInput(0, new int[] {0, view.getPlayer().getState() == 112 && i % 4 < 2 ? 4096 : 0});
            view.tick(50);
        }
        throw new AssertionError("boss " + boss.getType() + " still in state " + boss.getState());
    }

    /** Each boss is on its stage with its health bar, fights, is beaten, and its defeat ends the stage. */
    @Test
    public void everyBossIsFoughtAndBeaten() {
        StringBuffer unbeaten = new StringBuffer();
        for (int world = 0; world < 6; world++) {
            for (int stage = 1; stage < 4; stage += 2) {
                installScreen();
                play(world, 0);
                screen.setSpent(stage - 1);
                view.finishLevel();                          // the stage before the boss is over
                toPlay();
                try {
                    assertEquals(stage == 1 ? 40 : world < 5 ? 51 : 61, fightBoss(world * 4 + stage));
                } catch (AssertionError e) {
                    unbeaten.append(world * 4 + stage).append(": ").append(e.getMessage()).append('\n');
                }
            }
        }
        assertEquals("", unbeaten.toString());
    }

    /** The wave flag 0x400 of stage 1-1, section 2, starts MisCutscene 70: its enemy comes out, the player waits. */
    @Test
    public void aCutsceneWaveShowsItsEnemyAndHandsControlBack() {
        play(0, 0);
        clearSection();
        MisCutscene cutscene = null;
        for (int i = 0; i < 600 && cutscene == null; i++) {
            view.setInput(0, new int[] {0, i < 60 ? 65536 : 0});   // walk into section 2 until its waves start
            view.tick(50);
            cutscene = (MisCutscene) get(view, "cutscene");
        }
        assertNotNull(cutscene);
        tickUntil(49);                                       // the fight pauses: the player's input is locked
        for (int i = 0; i < 1200 && get(view, "cutscene") != null; i++) {
            view.tick(50);
        }
        assertNull(get(view, "cutscene"));
        tickUntil(50);
        assertNotNull(find(70));                             // the enemy type it introduced is in the fight
    }

    /** The last stage's end (its boss's defeat calls GameView.finishLevel) is the ending, which leads to the menu. */
    @Test
    public void theLastStageEndsTheGame() {
        play(5, 0);
        screen.setSpent(2);
        view.finishLevel();                                  // the stage before the last is over
        toPlay();
        view.finishLevel();
        tickUntil(61);                                       // the ending
        view.setInput(0, new int[] {0, 32});                 // FIRE ('5')
        tickUntil(63);                                       // its closing text, after state 62's wait
        view.onCommand(19, (short) 0);                       // "main menu"
        assertEquals(8, get(states, "nextState"));
        assertEquals(1, get(states, "nextArg"));
    }
}
