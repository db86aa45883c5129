/*
 * Builds portal data for a BackdropScreen and checks when load accepts it and what FIRE does. The
 * data is an entry count byte followed by a name and a link string for each entry.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The more-games portal: when it opens, and FIRE on an entry (moving and the back key are in FrontEndTest). */
public class ScreenTest {
    /**
     * Each string is written with writeUTF, so the screen must read it back in that modified UTF-8
     * form.
     */
    private static Screen portal(int entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(entries);
        for (int i = 0; i < entries; i++) {
            out.writeUTF("game " + i);
            out.writeUTF("http://example.com/" + i);
        }
        Screen screen = new BackdropScreen(240, 320);
        screen.setData(bytes.toByteArray());
        return screen;
    }

    @Test
    public void opensOnlyTheMenuPageAndOnlyWithEntries() throws IOException {
        Screen missing = new BackdropScreen(240, 320);
        missing.setData(null);                                  // no /moregames
        // With no data the menu page is refused.
        assertFalse(missing.load("mnu"));
        // With entries present, any page other than "mnu" is still refused.
        assertFalse(portal(2).load("other"));
    }

    @Test
    public void fireLeavesOnTheEntryAndStaysActiveUntilItsLinkIsOpened() throws IOException {
        Screen screen = portal(3);
        assertTrue(screen.load("mnu"));
        // Key -2 moves the selection and -5 is FIRE on the chosen entry.
        screen.handleKey(-2);
        screen.handleKey(-5);
        // The screen is closed but still active, which leaves the entry's link to be opened
        // afterwards.
        assertFalse(screen.isOpen());
        assertTrue(screen.isActive());
    }
}
