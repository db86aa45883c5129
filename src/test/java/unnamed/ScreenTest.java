package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The more-games portal's keys while GameScreen hands them over. */
public class ScreenTest {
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
        assertFalse(portal(0).load("mnu"));
        Screen empty = new BackdropScreen(240, 320);
        empty.setData(null);
        assertFalse(empty.load("mnu"));
        Screen screen = portal(2);
        assertFalse(screen.load("other"));
        assertFalse(screen.isActive());
        assertTrue(screen.load("mnu"));
        assertTrue(screen.isOpen());
        assertTrue(screen.isActive());
    }

    @Test
    public void backLeavesWithoutALinkAndMovingDoesNotLeave() throws IOException {
        Screen screen = portal(2);
        screen.load("mnu");
        screen.handleKey(-1);
        screen.handleKey('8');
        screen.handleKey(-4);
        assertTrue(screen.isOpen());
        screen.handleKey(-7);
        assertFalse(screen.isOpen());
        assertFalse(screen.isActive());
        screen.handleKey(-5); // ignored once closed
        assertFalse(screen.isActive());
    }

    @Test
    public void fireLeavesOnTheEntryAndStaysActiveUntilItsLinkIsOpened() throws IOException {
        Screen screen = portal(3);
        screen.load("mnu");
        screen.handleKey(-2);
        screen.handleKey(-5);
        assertFalse(screen.isOpen());
        assertTrue(screen.isActive());
    }
}
