package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules the stages rest on, checked on the real level data of every stage through GameDataStore and TileMap: the
 * rows GameDataStore.getFlag is asked for exist, every wave event has its spawner in its section, every boss map
 * holds its boss and the paths the boss walks.
 */
public class LevelDataTest {
    private static final int[] BOSS = {79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 90, 91};
    private GameDataStore data;

    @Before
    public void installScreen() throws Exception {
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafe.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        GameScreen screen = (GameScreen) unsafe.getMethod("allocateInstance", Class.class)
                .invoke(theUnsafe.get(null), GameScreen.class);
        ImageResources resources = new ImageResources();
        set(screen, "resources", resources);
        data = new GameDataStore(resources);
        assertTrue(data.hasData(0) && data.hasData(1) && data.hasData(2) && data.hasData(3));
        set(screen, "spriteTable", data);
        set(null, "instance", screen);
    }

    @After
    public void removeScreen() throws Exception {
        set(null, "instance", null);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private TileMap map(int stageIndex) {
        return new TileMap(data.getTableSlot(stageIndex / 4, stageIndex % 4, 4), null);
    }

    /** getFlag answers -1 past its (off-by-one) bound: every hit type the code passes and every prop's row exist. */
    @Test
    public void everyHitTypeAndPropHasItsRow() {
        assertTrue(data.getFlag(99, 1) > 0);                 // the highest row is still a row
        for (int type = 18; type <= 53; type++) {
            if (type == 21 || type == 23) {
                continue;                                    // no such prop (GameView.createObject)
            }
            int offset = data.findObjectIndex(type);
            assertTrue("prop " + type, offset >= 0);
            int row = data.getObjectValue(offset, 1);
            assertTrue(row >= 0 && data.getFlag(row, 1) >= 0);
        }
    }

    /** A wave event (partner location, time, object type) needs a spawner with that location in the section. */
    @Test
    public void everyWaveEventHasItsSpawnerInItsSection() {
        for (int si = 0; si < 24; si++) {
            TileMap map = map(si);
            short[] spawns = map.getAnimData();
            for (int section = 0; section < map.getObjectCount(); section++) {
                assertTrue(data.getMappedValue(si, section) > 0);       // SlotGrid: enemies allowed to attack
                for (int wave = 0; data.getNestedArray(si, section, wave) != null; wave++) {
                    int[] events = data.getNestedArray(si, section, wave);
                    for (int e = 0; e < GameDataStore.countTriples(events); e++) {
                        int location = GameDataStore.getTripleA(events, e);
                        int type = GameDataStore.getTripleC(events, e);
                        assertTrue(type >= 69 && type <= 77 && type != 74 && type != 75);
                        boolean found = false;
                        for (int i = 0; i < map.getAnimCount(); i++) {
                            int base = i << 3;
                            found |= spawns[base] >= 54 && spawns[base] <= 67 && spawns[base + 1] == location
                                    && (spawns[base + 7] & 1 << section) != 0;
                        }
                        assertTrue("stage " + si + " section " + section + " location " + location, found);
                    }
                }
            }
        }
    }

    /** A boss stage holds its boss; the bosses walk paths 0 to 3 of the map (Hunter, StageScene, BossSprite...). */
    @Test
    public void everyBossStageHoldsItsBossAndItsPaths() {
        for (int si = 1; si < 24; si += 2) {
            TileMap map = map(si);
            int bosses = 0;
            for (int i = 0; i < map.getAnimCount(); i++) {
                int type = map.getAnimData()[i << 3];
                if (type >= 79 && type <= 91 && type != 89) {
                    assertEquals(BOSS[si / 2], type);
                    bosses++;
                }
            }
            assertEquals(1, bosses);
            assertEquals(4, map.getShapeLength(0));
            assertTrue(map.getShapeLength(1) >= 1 && map.getShapeLength(2) >= 2 && map.getShapeLength(3) >= 2);
            assertTrue(map.getGroup(map.getObjectPriority(0)).currentSegment() != null);   // intro timeline
        }
    }
}
