package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Test;

/**
 * A 3x2 map with one record of each kind, read the way GameView uses it: spawns (8 fields, the second a byte),
 * markers, sections (tile rows to 16.16 pixels, start point raw), triggers and paths.
 */
public class TileMapTest {
    private static final int MAP = 101;
    private final File file = new File(new File(TileMapTest.class.getResource("TileMapTest.class").getPath())
            .getParentFile().getParentFile(), ResourceTable.resourcePaths[MAP]);

    @After
    public void cleanUp() throws Exception {
        file.delete();
        screenField(null, true).set(null, null);
    }

    /** TileMap reads through GameScreen.getInstance().getResources(); a Canvas cannot be built without a device. */
    private static Field screenField(Class<?> type, boolean isStatic) {
        for (Field field : GameScreen.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) == isStatic
                    && field.getType() == (type == null ? GameScreen.class : type)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new AssertionError("no field");
    }

    private static void installScreen() throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object screen = unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null),
                GameScreen.class);
        screenField(ImageResources.class, false).set(screen, new ImageResources());
        screenField(null, true).set(null, screen);
    }

    private static void shorts(DataOutputStream out, int... values) throws Exception {
        for (int value : values) {
            out.writeShort(value);
        }
    }

    @Test
    public void loadsEveryRecordKind() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        shorts(out, 3, 2);                                      // columns, rows
        out.write(new byte[] {0, 0, 0, 1, 2, 3, 4, 5});         // 2 unused, tile indices
        out.write(new byte[] {1, 0, 0, 1, 0, 0, 0, 1});         // has flags, unused, flags (1 = blocked)
        out.writeByte(1);                                       // spawn: type, byte arg, mode, x, y, delay, ?, mask
        shorts(out, 69);
        out.writeByte(3);
        shorts(out, 7, 40, 50, 500, 0, 1);
        out.writeByte(1);                                       // marker: item, x, y, mask
        shorts(out, 451, 10, 20, 3);
        out.writeByte(1);                                       // section: left, top, right, bottom (tiles), start, ...
        shorts(out, 0, 1, 2, 1, 32, 24, 0, 5, -1, 0);
        out.writeByte(1);                                       // trigger: left, top, right, bottom, kind, tag
        shorts(out, 16, 0, 40, 30, 68, -1);
        out.write(new byte[] {1, 2});                           // one path of two points
        shorts(out, 10, 20, 30, 40);
        out.writeByte(0);                                       // no timelines
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes.toByteArray());
        stream.close();
        installScreen();

        TileMap map = new TileMap(MAP, null);
        assertEquals(3, map.getColumns());
        assertEquals(2, map.getRows());
        assertEquals(0, map.getTile(0, 0));
        assertEquals(1, map.getTile(2, 1));
        assertEquals(1, map.getTile(3, 0));                     // outside the map counts as blocked
        assertArrayEquals(new short[] {69, 3, 7, 40, 50, 500, 0, 1}, map.getAnimData());
        assertArrayEquals(new short[] {451, 10, 20, 3}, map.getSpriteRects());

        assertEquals(1, map.getObjectCount());
        assertEquals(16 << 16, map.getObjectLeft(0));           // top row 1 -> 16 px
        assertEquals(32 << 16, map.getObjectRight(0));          // bottom row 1 -> its lower edge, 32 px
        assertEquals(32 << 16, map.getObjectTop(0));            // start x
        assertEquals(24 << 16, map.getObjectBottom(0));         // start y
        assertEquals(5, map.getObjectPriority(0));
        assertEquals(-1, map.getObjectExtraA(0));

        assertEquals(68, map.getEntityKind(0));
        assertEquals(-1, map.getEntityTag(0));
        assertTrue(map.overlapsEntityX(10 << 16, 6 << 16, 0));
        assertFalse(map.overlapsEntityX(41 << 16, 1, 0));
        map.activateEntity(0);
        assertTrue(map.isEntityActive(0));
        map.clearEntityFlags();
        assertFalse(map.isEntityActive(0));
        assertArrayEquals(new short[] {10, 20, 30, 40}, map.getShape(0));
    }
}
