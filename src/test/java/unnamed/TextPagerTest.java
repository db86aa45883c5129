package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The page label "page x/y": numbers written into the pager's own page texts, then put into a text with %0/%1. */
public class TextPagerTest {
    @Test
    public void appendIntWritesIntoThePageJustTaken() {
        TextPager pager = new TextPager();
        MutableString page = pager.nextPage();
        pager.appendInt(3);
        MutableString total = pager.nextPage();
        pager.appendInt(120);
        MutableString signed = pager.nextPage();
        pager.appendText("x");
        pager.appendInt(-7);
        MutableString zero = pager.nextPage();
        pager.appendInt(0);
        assertEquals("3", page.toString());
        assertEquals("120", total.toString());
        assertEquals("x-7", signed.toString());
        assertEquals("0", zero.toString());
        MutableString label = new MutableString("page %0/%1").withArguments(new MutableString[] {page, total});
        assertEquals("page 3/120", label.toString());
    }
}
