package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The art and music data as the game reads it from the classpath: /animdata.bin, /image.bin and /color.bin through
 * Renderer, the recoloured enemy images and the music through ImageResources' exact-size read.
 */
public class ArtDataTest {
    /**
     * JUnit builds a new test instance for each method, so every test reads the tables through its
     * own ImageResources.
     */
    private final ImageResources res = new ImageResources();

    @Before
    public void readTheArtData() {
        Renderer.initTables(res);
        Renderer.initColors(res);
        Renderer.initImages(res);
    }

    @Test
    public void everySequenceIdHasFrames() {
        // Ids 0..699 must each have at least one frame; a zero-length sequence gives a player
        // nothing to show.
        for (int s = 0; s < 700; s++) {
            assertTrue("sequence " + s, Renderer.getSequenceLength(s) >= 1);
        }
        assertTrue(Renderer.getFrameTicks(550, 0) > 0);   // the loading screen divides by 550's length
    }

    @Test
    public void attackSweepIsAheadOfTheBodyAndFollowsTheMirror() {
        int[] box = new int[4];
        assertTrue(Renderer.getFrameBox(box, 154, 0, 0));  // the player's loadBox: a body centred on the anchor
        assertEquals(-box[2] / 2, box[0]);
        assertTrue(Renderer.getFrameBox(box, 127, 1, 0));  // first combo swing (hitTargets reads box 0)
        assertTrue(box[0] >= 0 && box[0] + box[2] >= 40);  // reaches an enemy in the attack slot 40 px away
        // Bit 0x4000 mirrors the sequence, so the same swing box must then end at or left of the
        // anchor.
        assertTrue(Renderer.getFrameBox(box, 127 | 0x4000, 1, 0));
        assertTrue(box[0] + box[2] <= 0);
        SequencePlayer swing = new SequencePlayer();       // hitTargets takes the box unmirrored and mirrors it itself
        swing.setSequence(127 | 0x4000, 0);
        assertTrue(swing.copyUnmirroredFrameBox(box, 0));
        assertTrue(box[0] >= 0);
        assertTrue(Renderer.getFrameBox(box, 347, 0, 1));  // Enemy swing: box 1 is where a thrown weapon starts
    }

    /** readResourceBytes gives null for a file shorter than its ResourceTable size (SoundPlayer then fails). */
    @Test
    public void recolouredImagesArePalettePngsAndTheMusicIsOfItsTableSize() {
        for (int id = 145; id <= 164; id++) {              // mis_*.png, recoloured into palette variants 1..3
            byte[] png = res.readResourceBytes(id);
            assertNotNull(ResourceTable.resourcePaths[id], png);
            // Byte 25 is IHDR's colour type: 8 signature bytes, 4 length, 4 chunk type, 4 width, 4
            // height, 1 bit depth.
            assertEquals(3, png[25]);                      // IHDR colour type: palette
        }
        for (int key = 0; key < ResourceTable.musicIds.length; key++) {
            assertNotNull("music " + key, res.read(key));  // the loader's ResourceSource, by music key
        }
        // Resource 25 holds three bytes per colour, so 15 colours need at least 45 bytes.
        assertTrue(res.readStreamBytes(25, 10000).length >= 3 * 15);   // colours 0..14 are used
    }
}
