package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The hit rules a boss fight rests on, reached through Sprite's names: a boss starts at its getMaxHp, isTarget takes
 * the hit type's damage (SpriteFlags row) and flinches, canBeHit refuses hits while down; Enemy2 updates once launched.
 */
public class BossFightTest {

    @Before
    public void installScreenViewAndSequences() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1024);                 // 1024 sequences of one 100 ms frame, no parts, no boxes
        for (int i = 0; i < 1024; i++) {
            out.writeByte(1);
        }
        out.writeShort(1024);
        for (int i = 0; i < 1024; i++) {
            out.writeShort(100);
            out.writeShort(0);
        }
        out.writeShort(0);
        out.writeShort(0);
        Renderer.readAnimations(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        short[] rows = new short[3 * 64];     // hit types 39 and 43: damage 150
        rows[3 * 39 + 1] = 150;
        rows[3 * 43 + 1] = 150;
        GameDataStore table = new GameDataStore(new ImageResources());
        set(table, "flags", rows);
        set(table, "intMappings", new int[0]);
        GameScreen screen = allocate(GameScreen.class);
        set(screen, "spriteTable", table);
        set(screen, "scene", allocate(GameView.class));
        set(null, "instance", screen);
    }

    @After
    public void removeScreen() throws Exception {
        set(null, "instance", null);
    }

    private static <T> T allocate(Class<T> type) throws Exception {
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafe.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        return type.cast(unsafe.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), type));
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = (owner == null ? GameScreen.class : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @Test
    public void bossesTakeHitsFromTheirMaxHealth() {
        Sprite hitter = new Sprite();
        Sprite[] bosses = {new Boss81(81, 0), new Boss82(82, 0)};
        int[] hits = {39, 43};
        int[] maxHp = {400, 500};
        for (int i = 0; i < bosses.length; i++) {
            assertEquals(maxHp[i], bosses[i].getHp());
            assertTrue(bosses[i].canBeHit(hits[i]));
            assertTrue(bosses[i].isTarget(hitter, hits[i]));
            assertEquals(maxHp[i] - 150, bosses[i].getHp());
            assertEquals(4, bosses[i].getState());
        }

        Sprite chaser = new ChaserSprite(90, 0);
        assertEquals(500, chaser.getMaxHp());
        chaser.isTarget(hitter, 39);
        assertEquals(70, chaser.getHpPercent());
        assertEquals(4, chaser.getState());
    }

    @Test
    public void hitsAreRefusedWhileDownOrInAProtectedMove() {
        Sprite boss = new Boss81(81, 0);
        for (int state = 5; state <= 9; state++) {
            boss.setState(state);
            assertFalse(boss.canBeHit(39));
        }
        Sprite anchor = new EnemyShip2(84, 0);
        anchor.setState(0);
        assertTrue(anchor.canBeHit(39));
        anchor.setState(550);
        assertFalse(anchor.canBeHit(39));
    }

    @Test
    public void enemy2UpdatesOnlyOnceLaunched() {
        Enemy2 helper = new Enemy2(16, -1);
        helper.setState(200);
        helper.setPosX(100 << 16);
        helper.updateState(null, 100);
        assertEquals(100 << 16, helper.getPosX());
        helper.addFlags(2);
        helper.updateState(null, 100);
        assertTrue(helper.getPosX() < 100 << 16);
    }
}
