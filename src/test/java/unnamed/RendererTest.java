/*
 * Builds a small animation table in memory and loads it into Renderer's static tables before each
 * test, so every test reads the same three sequences. The tests then check three things against
 * that data: how SequencePlayer advances frames by their tick counts, how getFrameBox mirrors a
 * box under bit 0x4000, and that a sequence with no frames can be drawn and played with a null
 * Graphics.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** Frame ticks and frame boxes as /animdata.bin gives them: SequencePlayer stepping by them, boxes mirrored. */
public class RendererTest {
    @Before
    public void readTwoSequences() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is a short, and each sequence's frame count is one byte, written in sequence
        // order.
        out.writeShort(3);                    // sequence 0: two frames, sequence 1: one frame, sequence 2: none
        out.writeByte(2);
        out.writeByte(1);
        out.writeByte(0);
        // Frame records run on across sequences, so sequence 1's only frame is the third record,
        // the one whose last byte is 1.
        out.writeShort(3);                    // frames: ticks, parts, boxes
        out.writeShort(100); out.writeByte(0); out.writeByte(0);
        out.writeShort(50); out.writeByte(0); out.writeByte(0);
        out.writeShort(30); out.writeByte(0); out.writeByte(1);
        out.writeShort(0);                    // no parts
        out.writeShort(1);                    // one box: 2, -10, 4, 8
        out.writeShort(2); out.writeShort(-10); out.writeShort(4); out.writeShort(8);
        Renderer.readAnimations(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void playerShowsEachFrameForItsTicks() {
        SequencePlayer player = new SequencePlayer();
        player.setSequence(0, 0);
        assertTrue(player.advance(10));       // starts on frame 0
        // The first call's 10 ms only starts the player: frame 0 has had 100 ms here, which is not
        // over its 100 ticks.
        assertFalse(player.advance(100));
        assertTrue(player.advance(1));        // 101 ms > 100 ms
        assertEquals(1, player.getFrame());
        assertTrue(player.advance(50));       // past the last frame: stops there
        assertFalse(player.isPlaying());
        assertEquals(1, player.getFrame());
    }

    @Test
    public void boxesAreMirroredWithTheSequence() {
        int[] box = new int[4];
        assertTrue(Renderer.getFrameBox(box, 1, 0, 0));
        assertArrayEquals(new int[] {2, -10, 4, 8}, box);
        // Mirroring turns left into -(left + width), here -(2 + 4) = -6, and keeps the other three
        // values.
        assertTrue(Renderer.getFrameBox(box, 1 | 0x4000, 0, 0));
        assertArrayEquals(new int[] {-6, -10, 4, 8}, box);
        // Sequence 1 has no frame 1, and sequence 0's frames have no box, so both lookups fail.
        assertFalse(Renderer.getFrameBox(box, 1, 0, 1));
        assertFalse(Renderer.getFrameBox(box, 0, 1, 0));
    }

    @Test
    public void aSequenceWithoutFramesDrawsNothing() {
        // The Graphics is null, so this passes only if nothing is drawn for an empty sequence.
        Renderer.drawSpriteFrame(null, 2, 0, 0, 16, 16, 0);   // frame 0 would lie past the tables
        SequencePlayer player = new SequencePlayer();
        player.setSequence(2, 0);
        player.paint(null, 0, 0);
    }
}
