package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Attack-hit flag 16384 of MovingSprite, item hiding in Combatant and Enemy's grab hooks for the player. */
public class MovingSpriteTest {
    private static final int HIT_LANDED = 16384;

    private static MovingSprite attacker() {
        return new MovingSprite(70, 0) {
            public int getKind() {
                return 0;
            }
        };
    }

    @Test
    public void resetToClearsTheHitFlagAndRearmsTheFrameGate() {
        MovingSprite sprite = attacker();
        sprite.addFlags(HIT_LANDED);
        sprite.lastState = 3;
        sprite.resetTo(303);
        assertFalse(sprite.hasFlag(HIT_LANDED));
        assertEquals(-1, sprite.lastState);
        assertEquals(303, sprite.getState());
    }

    @Test
    public void pursueDoesNothingOnceAHitHasLanded() {
        MovingSprite sprite = attacker();
        sprite.addFlags(HIT_LANDED);
        // returns before it touches the view
        sprite.pursue(null, 17, -1, 8);
        assertTrue(sprite.hasFlag(HIT_LANDED));
    }

    @Test
    public void combatantDismissHidesTheItem() {
        Combatant item = new Combatant();
        item.addFlags(2);
        item.dismiss();
        assertFalse(item.hasFlag(2));
        assertEquals(11, item.getState());
    }

    @Test
    public void enemyGrabHooksFollowItsState() {
        Enemy enemy = new Enemy();
        enemy.setState(0);
        assertTrue(enemy.isBlocked());
        assertFalse(enemy.isActive());
        enemy.setState(302);
        assertTrue(enemy.isActive());
        enemy.setState(5);
        assertFalse(enemy.isBlocked());
        assertTrue(enemy.isEnemy());
    }
}
