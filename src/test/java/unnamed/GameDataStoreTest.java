package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/** The stage table a level is loaded from (/strips_levels.bin) and the saved progress (RMS "simpsons_dat"). */
public class GameDataStoreTest {
    private final File strips = new File(new File(GameDataStoreTest.class.getResource("GameDataStoreTest.class")
            .getPath()).getParentFile().getParentFile(), ResourceTable.resourcePaths[225]);
    private MicroEmulator previous;
    private boolean installed;

    @After
    public void cleanUp() {
        strips.delete();
        if (installed) {
            MIDletBridge.setMicroEmulator(previous);
        }
    }

    @Test
    public void readsImageGroupsAndOneWorldOfStages() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);                    // image records: id, group mask
        out.writeShort(134);
        out.writeLong(0x21L);
        out.writeByte(1);                     // worlds
        out.writeByte(2);                     // stages of world 0: flags, then slots 2..7
        out.writeLong(0x1080200000L);         // low word has bit 31 set
        out.writeShort(40); out.writeShort(28); out.writeShort(101); out.writeShort(-1); out.writeShort(-1); out.writeShort(-1);
        out.writeLong(0L);
        out.writeShort(41); out.writeShort(29); out.writeShort(103); out.writeShort(29); out.writeShort(104); out.writeShort(7);
        out.writeShort(77); out.writeShort(78); out.writeShort(2); out.writeShort(39);   // world slots 1..4
        FileOutputStream file = new FileOutputStream(strips);
        file.write(bytes.toByteArray());
        file.close();

        GameDataStore store = new GameDataStore(new ImageResources());
        assertTrue(store.hasData(0));
        assertEquals(134, store.getIds()[0]);
        assertEquals(0x21L, store.getValues()[0]);
        assertEquals(1, store.getTableCount());
        assertEquals(2, store.getTableValue(0, 0));       // stage count
        assertEquals(2, store.getTableValue(0, 3));       // music key
        assertEquals(39, store.getTableRate(0));          // sprite set
        assertEquals(0, store.findIndexById(77));
        assertEquals(101, store.getTableSlot(0, 0, 4));   // map of stage 0
        assertEquals(-1, store.getTableSlot(0, 0, 7));    // no background
        assertEquals(104, store.getTableSlot(0, 1, 6));   // overlay map of stage 1
        // GameView joins the two flag words back into the stage's long
        long flags = store.getTableSlot(0, 0, 0) & 0xffffffffL | (long) store.getTableSlot(0, 0, 1) << 32;
        assertEquals(0x1080200000L, flags);
    }

    @Test
    public void progressSurvivesSaveAndLoad() {
        previous = MIDletBridge.getMicroEmulator();
        final RecordStoreManager records = new MemoryRecordStoreManager();
        MicroEmulator emulator = (MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? records : null;
                    }
                });
        records.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
        installed = true;

        GameDataStore store = new GameDataStore(null);
        store.load();                                     // first run: nothing saved yet
        assertEquals(-1, store.getLevel());
        store.resetLevel();                               // new game
        store.updateScore(2, 1500);
        store.updateScore(2, 900);                        // only a better score is kept
        assertTrue(store.save());

        GameDataStore loaded = new GameDataStore(null);
        loaded.load();
        assertEquals(0, loaded.getLevel());
        assertEquals(1500, loaded.getScore(2));
        assertEquals(0, loaded.getScore(0));
    }
}
