package unnamed;

import com.ea.simpsons3.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The "more games" portal: a list of other games, each with a link. {@link TextPager#initPortal} gives it the fonts
 * and the bytes of /moregames; the front end ({@link ExitScreen}, menu state 12) opens it with
 * {@code load("mnu")}, then updates and draws it while {@link #isActive()}, and {@link GameScreen} hands it the raw
 * key codes meanwhile. The subclass paints the background.
 * <p>
 * /moregames, read with {@link DataInputStream}: {@code ubyte count}, then {@code count} times
 * {@code UTF name; UTF link} ({@code writeUTF} strings). Entry i is also what {@code Platform.moreGamesItem(i, ..)}
 * gives the menu layout. An absent or empty file means no entries, and the portal does not open.
 * <p>
 * Keys: up ({@code -1}, '2') and down ({@code -2}, '8') move the selection; fire ({@code -5}, '5') or the left
 * soft key ({@code -6}) leaves the portal on the selected entry, whose link the next {@link #update()} opens
 * through {@link MonkeyApp#launchUrl}; the right soft key ({@code -7}) or clear ({@code -8}) leaves it without one.
 */
public abstract class Screen {
    private int width;
    private int height;
    private Object[] fonts;
    /**
     * Empty arrays, not null, so load and draw work before setData.
     */
    private String[] names = new String[0];
    private String[] links = new String[0];
    private boolean open;
    private int selected;
    private String pendingLink;

    public Screen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** True while the portal runs: from a successful {@link #load} until it has been left and its link opened. */
    public boolean isActive() {
        // Stays true after leaving, until update() has taken the link, so the caller keeps calling
        // update().
        return open || pendingLink != null;
    }

    /** True while the list page is shown. */
    public boolean isOpen() {
        return open;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void handleKey(int keyCode) {
        if (!open) {
            return;
        }
        switch (keyCode) {
            case -1:
            case '2':
                // Adding names.length keeps the value positive, so up from entry 0 wraps to the
                // last one. load opens only with entries, so the length is not 0.
                selected = (selected + names.length - 1) % names.length;
                break;
            case -2:
            case '8':
                selected = (selected + 1) % names.length;
                break;
            case -5:
            case -6:
            case '5':
                // The link is not opened here but on the next update().
                pendingLink = links[selected];
                open = false;
                break;
            case -7:
            case -8:
                // No link is set, so isActive() turns false at once.
                open = false;
                break;
            default:
                break;
        }
    }

    public void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    /** Reads the entries of /moregames; null (no file) leaves none, and so does a cut-off file. */
    public void setData(byte[] data) {
        String[][] entries = readEntries(data);
        names = entries[0];
        links = entries[1];
    }

    /** The names and the links of the /moregames entries in {@code data}; none for null or cut-off data. */
    static String[][] readEntries(byte[] data) {
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Row 0 for the names and row 1 for the links, both count long.
                String[][] entries = new String[2][in.readUnsignedByte()];
                for (int i = 0; i < entries[0].length; i++) {
                    entries[0][i] = in.readUTF();
                    entries[1][i] = in.readUTF();
                }
                return entries;
            } catch (IOException e) {
            }
        }
        // After a cut-off read, the entries already read are dropped as well.
        return new String[2][0];
    }

    /** Opens a page; "mnu" is the list of entries. False when there is no such page or nothing to list. */
    public boolean load(String page) {
        if (!"mnu".equals(page) || names.length == 0) {
            return false;
        }
        // Each open starts on the first entry and drops a link not yet opened.
        selected = 0;
        pendingLink = null;
        open = true;
        return true;
    }

    public void update() {
        if (pendingLink != null) {
            String link = pendingLink;
            // Cleared before the launch, so the link is opened only once.
            pendingLink = null;
            MonkeyApp.launchUrl(link);
        }
    }

    public void draw(Graphics g) {
        drawBackdrop(g);
        Font font = (Font) fonts[0];
        // Rows have 4 px of padding; the text is drawn 2 px below each row's top.
        int lineHeight = font.getHeight() + 4;
        // The list is centred vertically. With more rows than fit, y starts negative and the list
        // is cut off at both ends.
        int y = (height - names.length * lineHeight) / 2;
        for (int i = 0; i < names.length; i++) {
            // The highlight is drawn only while the list is open. fonts must hold two Fonts: index
            // 1 is for the selected row.
            if (open && i == selected) {
                g.setColor(16777215);
                g.fillRect(0, y, width, lineHeight);
                g.setColor(0);
                g.setFont((Font) fonts[1]);
            } else {
                g.setColor(16777215);
                g.setFont(font);
            }
            g.drawString(names[i], width >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }

    public abstract void drawBackdrop(Graphics g);
}
