package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sprite's health fraction, hit protocol and facing (the flip bit that isFacingRight() tests). */
public class SpriteTest {

    @Test
    public void hpPercentIsHpOverTheSubclassMaximum() {
        Sprite boss = new Sprite(80, 0) {
            public int getMaxHp() {
                return 600;
            }
        };
        boss.setHp(150);
        assertEquals(25, boss.getHpPercent());
        boss.setHp(600);
        assertEquals(100, boss.getHpPercent());
    }

    @Test
    public void canBeHitExceptWhileHiddenOnAPathOrDown() {
        Sprite sprite = new Sprite();
        sprite.setState(0);
        assertTrue(sprite.canBeHit(0));
        int[] immune = {5, 6, 7, 8, 9, 11, 13, 15};
        for (int i = 0; i < immune.length; i++) {
            sprite.setState(immune[i]);
            assertFalse("state " + immune[i], sprite.canBeHit(0));
        }
        sprite.setState(17);
        assertTrue(sprite.isPaused());
        sprite.resetState();
        assertTrue(sprite.isRemoved());
    }

    @Test
    public void flipBitMirrorsOffsetsBoxAndSequence() {
        Sprite sprite = new Sprite();
        sprite.setFacingLocal(false);
        sprite.boxLeft = 10 << 16;
        sprite.boxW = 20 << 16;
        assertFalse(sprite.isFacingRight());
        assertEquals(5, sprite.mirrorX(5));
        assertEquals(7, sprite.applyFacing(7));
        assertTrue(sprite.movingAway(1));

        sprite.setFacingLocal(true);
        assertTrue(sprite.isFacingRight());
        assertEquals(-5, sprite.mirrorX(5));
        assertEquals(7 | 0x4000, sprite.applyFacing(7));
        assertEquals(-(30 << 16), sprite.boxLeft);
        assertTrue(sprite.movingAway(-1));

        Sprite target = new Sprite();
        target.setPosX(-(100 << 16));
        assertTrue(sprite.isBehind(target));
        assertTrue(sprite.isLeftOf(target));
    }
}
