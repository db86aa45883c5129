/*
 * Checks FixedMath's Q16.16 helpers (multiply, divide, square root, vector length, interpolation,
 * atan2 and cos) against exact values or, through assertClose, within a raw-unit tolerance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Q16.16 arithmetic that movement, distances and health bars rest on. */
public class FixedMathTest {
    private static final int ONE = 65536;

    @Test
    public void multipliesAndDividesInSixteenDotSixteen() {
        assertEquals(-ONE / 2, FixedMath.mul(-ONE, ONE / 2));
        // 150/600 is 0.25, which is 16384 raw, ONE/4.
        assertEquals(ONE / 4, FixedMath.div(150 << 16, 600 << 16));   // a health fraction: 150 of 600
    }

    @Test
    public void squareRootCoversTableSearchAndLargeInputs() {
        assertEquals(0, FixedMath.sqrt(-5));
        // A raw 4 is 4/65536; its root 1/128 is 65536/128 = 512 raw, so small inputs keep
        // fractional precision.
        assertEquals(512, FixedMath.sqrt(4));
        assertClose(2 * ONE, FixedMath.sqrt(4 * ONE), 64);
        assertClose(ONE, FixedMath.sqrt(ONE), 64);
        assertClose(100 * ONE, FixedMath.sqrt(10000 * ONE), 1024);
    }

    @Test
    public void distancesOfWholeAndFractionalVectors() {
        assertClose(5 * ONE, FixedMath.magnitude(3 * ONE, -4 * ONE), 64);
        assertClose(ONE / 2, FixedMath.magnitude(ONE / 2, 0), 64);       // a fraction alone
        // 1.5 * 1.41421 * 65536 gives 139023 raw.
        assertClose(139023, FixedMath.magnitude(3 * ONE / 2, -3 * ONE / 2), 64);   // 1.5 * sqrt(2)
    }

    @Test
    public void interpolationAndSteps() {
        // 10 + 15 * 0.5 = 17.5, and the result is truncated to 17.
        assertEquals(17, FixedMath.lerp(10, 25, ONE / 2));
        assertEquals(0, FixedMath.linearStep(ONE, 2 * ONE, 0));
        assertEquals(ONE, FixedMath.smoothStep(ONE, 2 * ONE, 3 * ONE));
        assertEquals(ONE / 2, FixedMath.smoothStep(0, 2 * ONE, ONE));
    }

    @Test
    public void anglesFollowTheQuadrants() {
        assertEquals(0, FixedMath.atan2(0, ONE));
        // The negative x axis gives π, 3.14159 * 65536 = 205887 raw; straight down gives -π/2.
        assertEquals(205887, FixedMath.atan2(0, -ONE));
        assertEquals(-102944, FixedMath.atan2(-ONE, 0));
        assertClose(205887 / 4, FixedMath.atan2(100 * ONE, 100 * ONE), 700);
        assertClose(-3 * 205887 / 4, FixedMath.atan2(-100 * ONE, -100 * ONE), 700);
        assertClose(205887 / 4, FixedMath.atan2(3 * ONE / 2, 3 * ONE / 2), 700);
        assertClose(0, FixedMath.cos(0) - ONE, 300);
        assertTrue(FixedMath.cos(205887) < -ONE + 300);
    }

    /**
     * The tolerance is in raw units, so 64 is 1/1024.
     */
    private static void assertClose(int expected, int actual, int tolerance) {
        assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
    }
}
