package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The box tests that collisions, hit sweeps and sliding use: boxes are {left, right, near, far}. */
public class SlotGridTest {

    @Test
    public void boxesIntersectWhenBothRangesOverlapEdgesIncluded() {
        int[] a = {0, 10, 0, 10};
        assertTrue(SlotGrid.intersects(a, new int[] {5, 15, 5, 15}));
        assertTrue(SlotGrid.intersects(a, new int[] {10, 20, 10, 20}));   // touching edges
        assertFalse(SlotGrid.intersects(a, new int[] {11, 20, 0, 10}));   // apart in x
        assertFalse(SlotGrid.intersects(a, new int[] {0, 10, 11, 20}));   // apart in depth
    }

    @Test
    public void overlapDistanceIsTheShorterWayOut() {
        // The distance is the smaller of a.right - b.left and b.right - a.left, and 0 when the
        // boxes are apart. For b {7, 20} that is min(3, 20) = 3; for a {2, 4} inside {0, 10} it is
        // min(4, 8) = 4.
        int[] a = {0, 10, 0, 0};
        assertEquals(3, SlotGrid.overlapDistance(a, new int[] {7, 20, 0, 0}));   // b over a's right end
        assertEquals(4, SlotGrid.overlapDistance(a, new int[] {-5, 4, 0, 0}));   // b over a's left end
        assertEquals(4, SlotGrid.overlapDistance(new int[] {2, 4, 0, 0}, a));    // a inside b: out to the left
        assertEquals(4, SlotGrid.overlapDistance(a, new int[] {6, 8, 0, 0}));    // b inside a, near its right end
        assertEquals(0, SlotGrid.overlapDistance(a, new int[] {20, 30, 0, 0}));
    }

    @Test
    public void pointsAndScreenBoxes() {
        int[] box = {0, 10, 0, 10};
        // Edges count as inside: x 10 lies on the right edge.
        assertTrue(SlotGrid.containsPoint(box, 10, 0));
        assertFalse(SlotGrid.containsPoint(box, 11, 5));
        int[] out = new int[4];
        // depth is drawn at 0.6 (39321 in 16.16)
        SlotGrid.toMapBounds(out, new int[] {1, 2, 10 << 16, 20 << 16});
        // Left and right are copied as they are. Near and far are multiplied by 39321 and shifted
        // down 16, so (10 << 16) * 39321 >> 16 = 393210.
        assertArrayEquals(new int[] {1, 2, 393210, 786420}, out);
    }
}
