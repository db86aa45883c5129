package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Numbers written into the pager's own texts (scores, the page label): zero, and zeros inside a number. */
public class TextPagerTest {
    @Test
    public void appendIntWritesZeroAndInnerZeros() {
        TextPager pager = new TextPager();
        MutableString zero = pager.nextString();
        // Zero must still yield one digit.
        pager.appendInt(0);
        MutableString score = pager.nextString();
        pager.appendInt(1205);
        // Checked after the second append, so that append must leave the first text intact.
        assertEquals("0", zero.toString());
        assertEquals("1205", score.toString());
    }
}
