package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/** ResourceSource.read: a music key is looked up through idCodes and read at exactly its table size. */
public class ImageResourcesTest {
    private final File menuMusic = new File(new File(ImageResourcesTest.class.getResource("ImageResourcesTest.class")
            .getPath()).getParentFile().getParentFile(), ResourceTable.resourcePaths[ResourceTable.idCodes[0]]);

    private void writeMenuMusic(int size) throws IOException {
        byte[] data = new byte[size];
        data[0] = 'M';
        FileOutputStream out = new FileOutputStream(menuMusic);
        out.write(data);
        out.close();
    }

    @After
    public void removeMenuMusic() {
        menuMusic.delete();
    }

    @Test
    public void readsTheResourceOfTheKeyAtItsTableSize() throws IOException {
        int size = ResourceTable.resourceSizes[265];
        writeMenuMusic(size + 10);
        byte[] data = new ImageResources().read(0);
        assertEquals(size, data.length);
        assertEquals('M', data[0]);
        assertEquals(size, new ImageResources().read(1).length);   // keys 0 and 1 share /00_menu.mid
    }

    @Test
    public void aShorterResourceReadsAsNull() throws IOException {
        writeMenuMusic(10);
        assertNull(new ImageResources().read(0));
    }
}
