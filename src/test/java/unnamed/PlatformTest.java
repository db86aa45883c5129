/*
 * Checks Platform.wrapText on the headless phone's 6-pixel font, where a 25-pixel line fits four
 * characters.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;

/** Platform.wrapText with a font whose characters are all 6 pixels wide. */
public class PlatformTest {
    @Rule
    public final HeadlessPhone phone = new HeadlessPhone();

    private static short[] wrap(String text, int width) {
        short[] lines = new short[8];
        Platform.wrapText(new MutableString(text), lines, width, (short) '|');
        // lines[0] is the line count and the start offsets follow it, so count + 1 entries are
        // kept.
        short[] used = new short[lines[0] + 1];
        System.arraycopy(lines, 0, used, 0, used.length);
        return used;
    }

    @Test
    public void breaksAfterTheLastSpaceThatFitsAtSeparatorsAndCutsLongWords() {
        // "ab cd" is 30 pixels, so "cd" moves to offset 3, and the '|' at 5 starts "e" at 6.
        assertArrayEquals(new short[] {3, 0, 3, 6}, wrap("ab cd|e", 25));
        assertArrayEquals(new short[] {3, 0, 2, 3}, wrap("a||b", 100));   // an empty line starts at the second
        assertArrayEquals(new short[] {2, 0, 4}, wrap("abcdefg", 25));
        assertArrayEquals(new short[] {0}, wrap("", 25));
    }
}
