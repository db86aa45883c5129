/*
 * Boots a headless phone and loads the renderer tables and data group 3, then puts the data store
 * into the screen's dataStore field. The sprite constructors in the tests read boxes and mappings
 * from these, so the setup must run first. The tests cover when canBeHit refuses, how resetTo
 * rearms the hit flag and frame gate, a helper that waits for flag 2, a zero-distance step, the HP
 * percentage, and how the flip bit mirrors offsets, boxes and sequence numbers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Sprite's hit protocol (when a hit is taken, once a swing) and facing (the flip bit that isFacingLeft() tests). */
public class SpriteTest {
    /**
     * Equal to 1 << 14: the hit-landed bit in a sprite's flags.
     */
    private static final int HIT_LANDED = 16384;

    @Rule
    public final HeadlessPhone phone = new HeadlessPhone();

    /** The boxes (animdata) and the mappings (initShadow) that the constructors read. */
    @Before
    public void readTheArtAndTables() {
        GameScreen screen = phone.boot();
        // The tables must be loaded before the data store and the sprite constructors use them.
        Renderer.initTables(screen.getResources());
        GameDataStore data = new GameDataStore(screen.getResources());
        data.ensureLoaded(3);
        HeadlessPhone.set(screen, "dataStore", data);
    }

    @Test
    public void hitsAreRefusedWhileHiddenOnAPathOrDownAndInAProtectedMove() {
        Sprite sprite = new Sprite();
        sprite.setState(0);
        assertTrue(sprite.canBeHit(0));
        // In every one of these states a plain sprite turns a hit away.
        int[] immune = {5, 6, 7, 8, 9, 11, 13, 15};
        for (int i = 0; i < immune.length; i++) {
            sprite.setState(immune[i]);
            assertFalse("state " + immune[i], sprite.canBeHit(0));
        }
        // For type 84 the same attack 39 is accepted in state 0 and refused in state 550.
        Sprite anchor = new EnemyShip2(84, 0);
        anchor.setState(0);
        assertTrue(anchor.canBeHit(39));
        anchor.setState(550);
        assertFalse(anchor.canBeHit(39));
    }

    @Test
    public void anAttackLandsOnceUntilResetToRearmsIt() {
        // Overrides getScoreValue to return 0, so this sprite adds nothing to the score.
        MovingSprite sprite = new MovingSprite(70, 0) {
            public int getScoreValue() {
                return 0;
            }
        };
        sprite.addFlags(HIT_LANDED);
        sprite.hitTargets(null, 17, -1, 8);                         // returns before it looks at the view
        // Both the flag and this frame marker are set, so resetTo must clear each of them.
        sprite.lastHitFrame = 3;
        sprite.resetTo(303);
        assertFalse(sprite.hasFlag(HIT_LANDED));
        assertEquals(-1, sprite.lastHitFrame);                     // the frame gate of hitTargets is open again
    }

    @Test
    public void aHelperMovesOnlyOnceLaunched() {
        Enemy2 helper = new Enemy2(16, -1);
        helper.setState(200);
        helper.setPosX(100 << 16);
        // In state 200 without flag 2 an update leaves x unchanged.
        helper.updateState(null, 100);
        assertEquals(100 << 16, helper.getPosX());
        // Flag 2 launches the helper, and the next update moves it to a smaller x.
        helper.addFlags(2);
        helper.updateState(null, 100);
        assertTrue(helper.getPosX() < 100 << 16);
    }

    /** A fighter that already stands on the point it steps to (a zero distance) has arrived: no step, no division. */
    @Test
    public void aStepToThePointTheSpriteStandsOnIsNoStep() {
        Sprite sprite = new Sprite(70, 0);
        sprite.setPosX(100 << 16);
        // The target x equals the current x, so the distance is zero and the call reports no step.
        assertFalse(sprite.tryStepAround(null, 50, 100 << 16, 0, 140 << 16, 0, 40 << 16, 100 << 16));
        assertEquals(100 << 16, sprite.getPosX());
    }

    @Test
    public void hpPercentIsHpOverTheSubclassMaximum() {
        Sprite boss = new Sprite(80, 0) {
            public int getMaxHp() {
                return 600;
            }
        };
        boss.setHp(150);
        // 150 * 100 / 600 = 25.
        assertEquals(25, boss.getHpPercent());
    }

    @Test
    public void flipBitMirrorsOffsetsBoxAndSequence() {
        Sprite sprite = new Sprite();
        sprite.setFacingLocal(false);
        // Both values are 16.16, so when the sprite is flipped the box's left edge becomes -(10 +
        // 20) = -30 in pixels.
        sprite.boxLeft = 10 << 16;
        sprite.boxW = 20 << 16;
        assertFalse(sprite.isFacingLeft());
        assertEquals(5, sprite.mirrorX(5));
        assertEquals(7, sprite.applyFacing(7));
        assertTrue(sprite.isMovingForward(1));

        sprite.setFacingLocal(true);
        assertTrue(sprite.isFacingLeft());
        assertEquals(-5, sprite.mirrorX(5));
        // The same 0x4000 bit that getFrameBox reads as mirrored.
        assertEquals(7 | 0x4000, sprite.applyFacing(7));
        assertEquals(-(30 << 16), sprite.boxLeft);
        assertTrue(sprite.isMovingForward(-1));

        Sprite target = new Sprite();
        // The sprite sits at x 0 facing left, so a target at -100 is in front of it and lies to
        // its left.
        target.setPosX(-(100 << 16));
        assertTrue(sprite.isInFront(target));
        assertTrue(sprite.isRightOf(target));
    }
}
