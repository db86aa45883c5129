package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Rules the stages rest on, checked on the real level data of every stage through GameDataStore and TileMap: how
 * TileMap reads a map, the rows GameDataStore.getTypeValue is asked for exist, every wave event has its spawner in its
 * section.
 */
public class LevelDataTest {
    @Rule
    public final HeadlessPhone phone = new HeadlessPhone();
    private GameDataStore data;

    @Before
    public void installScreen() {
        GameScreen screen = phone.boot();
        data = new GameDataStore(screen.getResources());
        // All four data groups are loaded up front, because the stage tables below are read from
        // them.
        assertTrue(data.ensureLoaded(0) && data.ensureLoaded(1) && data.ensureLoaded(2) && data.ensureLoaded(3));
        HeadlessPhone.set(screen, "dataStore", data);
    }

    private TileMap map(int stageIndex) {
        // Stages run 4 to a world, so stage 5 is world 1, stage 1; slot 4 of that entry is what
        // TileMap reads.
        return new TileMap(data.getTableSlot(stageIndex / 4, stageIndex % 4, 4), null);
    }

    /** Stage 1-1: 90x20 tiles, the floor rows 10-19 open, sections over all 20 rows, the end trigger at x 1160-1180. */
    @Test
    public void aMapKeepsThePlayerInsideAndItsSectionsAndTriggersInPixels() {
        TileMap map = map(0);
        assertEquals(0, map.getTileFlags(0, 15));
        assertEquals(1, map.getTileFlags(-1, 15));                   // outside the map counts as blocked
        // 20 rows of 16 px make 320 px, shifted into Q16.16; the multiplication binds before the
        // shift.
        assertEquals(20 * 16 << 16, map.getSectionBottom(0));     // a section's bottom row 19 -> its lower edge
        // 1150 + width 10 = 1160 touches the trigger's left edge, while 1181 lies past its right
        // edge at 1180.
        assertTrue(map.overlapsEntityX(1150 << 16, 10 << 16, 0));   // edges touching count
        assertFalse(map.overlapsEntityX(1181 << 16, 10 << 16, 0));
    }

    /** getTypeValue answers -1 past its (off-by-one) bound: every hit type the code passes and every prop's row exist. */
    @Test
    public void everyHitTypeAndPropHasItsRow() {
        assertTrue(data.getTypeValue(99, 1) > 0);                 // the highest row is still a row
        // Prop types 18..53 each need an object entry whose row exists.
        for (int type = 18; type <= 53; type++) {
            if (type == 21 || type == 23) {
                continue;                                    // no such prop (GameView.createObject)
            }
            int offset = data.findObjectIndex(type);
            assertTrue("prop " + type, offset >= 0);
            int row = data.getObjectValue(offset, 1);
            assertTrue(row >= 0 && data.getTypeValue(row, 1) >= 0);
        }
    }

    /** A wave event (partner location, time, object type) needs a spawner with that location in the section. */
    @Test
    public void everyWaveEventHasItsSpawnerInItsSection() {
        // 24 stages: 6 worlds of 4.
        for (int si = 0; si < 24; si++) {
            TileMap map = map(si);
            short[] spawns = map.getSpawnData();
            for (int section = 0; section < map.getSectionCount(); section++) {
                assertTrue(data.getMaxAttackers(si, section) > 0);       // SlotGrid: enemies allowed to attack
                // getWave returns null after the last wave of the section.
                for (int wave = 0; data.getWave(si, section, wave) != null; wave++) {
                    int[] events = data.getWave(si, section, wave);
                    for (int e = 0; e < GameDataStore.countWaveEvents(events); e++) {
                        int location = GameDataStore.getEventLocation(events, e);
                        int type = GameDataStore.getEventType(events, e);
                        assertTrue(type >= 69 && type <= 77 && type != 74 && type != 75);
                        boolean found = false;
                        for (int i = 0; i < map.getSpawnCount(); i++) {
                            // Spawn records are 8 shorts each: [0] is the kind (54..67 for a
                            // spawner), [1] the location, [7] a mask with one bit per section.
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
}
