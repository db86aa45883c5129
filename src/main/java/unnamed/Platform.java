package unnamed;

import com.ea.simpsons3.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Text, fonts, text banks and the more-games entries, drawn with lcdui fonts on the Graphics given to
 * {@link #prepare}.
 * <p>
 * The text data ({@code /hdr}, handed over by {@link #setTextData}) is a run of banks, one after the other, to
 * the end of the data (big-endian, as {@link DataInputStream} reads it):
 * </p>
 * <pre>
 * bank := ushort count; count x UTF      (UTF = ushort byte length + modified UTF-8, DataOutputStream.writeUTF)
 * </pre>
 * Text {@code id} of a bank is its {@code id}-th string. A '|' in a text ends a line. Bank b holds the texts of
 * language b (0 or 1; the data may end after bank 0); the built-in texts 0..3 are always read from bank 0, which
 * is loaded with the data. Bank 2 holds the names of the more-games entries, read from {@code /moregames}
 * (resource 275: {@code ubyte count; count x {UTF name; UTF link}}, absent or empty = no entries).
 * {@link #loadBank} loads a bank, {@link #freeBank} drops it.
 */
public final class Platform {
    public static MIDlet midlet;
    private static final int MORE_GAMES_BANK = 2;
    private static byte[] textData;
    /**
     * Rows 0 and 1 hold the two languages; row 2 holds the more-games names.
     */
    private static String[][] banks = new String[3][];
    private static int bank;
    private static Graphics graphics;
    private static Font font = Font.getDefaultFont();
    /**
     * Set by the last wrapText, so drawWrapped trims the same separator.
     */
    private static char separator = '|';

    private Platform() {
    }

    public static void init(MonkeyApp app) {
        midlet = app;
    }

    /** Sets the Graphics the text is drawn on. */
    public static void prepare(Graphics g) {
        graphics = g;
    }

    public static void setTextData(byte[] data) {
        textData = data;
        // Bank 0 is read at once so that the built-in texts are there before any language is
        // chosen.
        loadBank(0);
    }

    /** Makes {@code index} the bank that {@link #getText} reads; returns the bank that was current. */
    public static int selectBank(int index) {
        // Nothing is loaded here: the bank must already be in memory before getText reads it.
        int previous = bank;
        bank = index;
        return previous;
    }

    public static void restoreBank(int index) {
        bank = index;
    }

    /** Drops the texts of a bank; {@link #loadBank} reads them again from the text data. */
    public static void freeBank(int index) {
        banks[index] = null;
    }

    /**
     * The lcdui font that stands in for a bitmap font: the system font whose height is nearest to the height of
     * the glyph image (the default font when there is no image). The glyph metrics ({@code data}) are not used,
     * lcdui measures its own glyphs.
     */
    public static Object createFont(Image image, byte[] data) {
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        Font best = Font.getDefaultFont();
        // Without an image the loop does not run. A size replaces the best only when strictly
        // nearer, so on a tie the earlier one is kept.
        for (int i = 0; image != null && i < sizes.length; i++) {
            Font candidate = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]);
            if (Math.abs(candidate.getHeight() - image.getHeight()) < Math.abs(best.getHeight() - image.getHeight())) {
                best = candidate;
            }
        }
        return best;
    }

    public static void setFont(Object newFont) {
        font = (Font) newFont;
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    /** Space between two lines beyond the font height: none, an lcdui font's height includes its leading. */
    public static int getLineSpacing() {
        return 0;
    }

    public static int getTextWidth(MutableString text) {
        return font.stringWidth(text.toString());
    }

    public static void drawText(MutableString text, int x, int y, int anchor) {
        // Each axis is filled in on its own: lcdui accepts an anchor of 0 but throws for one that
        // gives only one axis.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        graphics.setFont(font);
        graphics.drawString(text.toString(), x, y, anchor);
    }

    /**
     * Breaks a text into lines no wider than {@code width}: at each {@code separator}, else after the last space
     * that fits, else before the first character that does not fit. Fills {@code lines[0]} with the line count
     * and {@code lines[1..count]} with the index where each line starts. A separator right after another one
     * makes an empty line, which starts at the second separator.
     */
    public static void wrapText(MutableString text, short[] lines, int width, short separator) {
        Platform.separator = (char) separator;
        int length = text.length();
        int count = 0;
        int start = 0;
        // An empty text gives 0 lines. A separator at the very end adds no empty line after it.
        while (start < length) {
            // Line starts go from index 1, as index 0 holds the count, so lines needs room for
            // count + 1 entries.
            lines[++count] = (short) start;
            int next = length;
            int space = -1;
            int lineWidth = 0;
            for (int i = start; i < length; i++) {
                char c = text.charAt(i);
                if (c == separator) {
                    // The next line starts after the separator; the separator stays at the end of
                    // this line.
                    next = i + 1;
                    break;
                }
                if (c == ' ') {
                    space = i;
                }
                lineWidth += font.charWidth(c);
                // The i > start test keeps at least one character per line, even when one is wider
                // than width, so start always moves on.
                if (lineWidth > width && i > start) {
                    // A break at a space leaves the space at the end of this line. Without one,
                    // character i starts the next line.
                    next = space > start ? space + 1 : i;
                    break;
                }
            }
            start = next;
        }
        lines[0] = (short) count;
    }

    /** Draws lines {@code first..first+count-1} of a text that {@link #wrapText} broke into {@code lines}. */
    public static void drawWrapped(MutableString text, short[] lines, int first, int count, int x, int y,
            int anchor) {
        String str = text.toString();
        // The vertical part of the anchor is dropped: lines are always drawn from their top.
        anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
        if (anchor == 0) {
            anchor = Graphics.LEFT;
        }
        graphics.setFont(font);
        for (int i = first; i < first + count; i++) {
            int start = lines[i];
            // The last line runs to the end of the text.
            int end = i < lines[0] ? lines[i + 1] : str.length();
            // One trailing separator or space, left there by wrapText, is not drawn.
            if (end > start && (str.charAt(end - 1) == separator || str.charAt(end - 1) == ' ')) {
                end--;
            }
            graphics.drawSubstring(str, start, end - start, x, y, anchor | Graphics.TOP);
            y += getFontHeight() + getLineSpacing();
        }
    }

    /** The bank the built-in texts 0..3 come from, whatever the language. */
    public static Object getBuiltinTable() {
        return banks[0];
    }

    public static MutableString getBuiltinText(Object table, int id, MutableString slot) {
        return copy(((String[]) table)[id], slot);
    }

    /** Copies text {@code id} of the current bank into {@code slot}. */
    public static MutableString getText(int id, MutableString slot) {
        return copy(banks[bank][id], slot);
    }

    /** Switches the texts to a language: loads its bank and makes it current. */
    public static void select(short language) {
        // The bank is read again even when it is loaded already.
        loadBank(language);
        bank = language;
    }

    /** The name of more-games entry {@code index}, empty past the last entry. */
    public static MutableString moreGamesItem(int index, int unused, Object unusedToo) {
        // The names are read on first use, and again after freeBank(2).
        if (banks[MORE_GAMES_BANK] == null) {
            loadBank(MORE_GAMES_BANK);
        }
        String[] names = banks[MORE_GAMES_BANK];
        return new MutableString(index < names.length ? names[index] : "");
    }

    /**
     * Loads a bank: the more-games names from /moregames for bank 2, else the bank from the text data.
     * Returns its text count, or -1 when the text data holds no such bank.
     */
    public static int loadBank(int index) {
        try {
            String[] texts;
            if (index == MORE_GAMES_BANK) {
                // Only the names are kept; the links of /moregames are read by Screen.
                texts = Screen.readEntries(GameScreen.getInstance().getResources().readStreamBytes(275, 10000))[0];
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(textData));
                // Earlier banks are passed over text by text, using each UTF length prefix.
                for (int skipped = 0; skipped < index; skipped++) {
                    for (int remaining = in.readUnsignedShort(); remaining > 0; remaining--) {
                        in.skipBytes(in.readUnsignedShort());
                    }
                }
                texts = new String[in.readUnsignedShort()];
                for (int i = 0; i < texts.length; i++) {
                    texts[i] = in.readUTF();
                }
            }
            banks[index] = texts;
            return texts.length;
        } catch (IOException e) {
            return -1;
        }
    }

    private static MutableString copy(String text, MutableString slot) {
        // Setting the length to 0 first blanks the whole slot, which the loop then overwrites.
        slot.setLength(0);
        slot.setLength(text.length());
        for (int i = 0; i < text.length(); i++) {
            slot.setChar(i, text.charAt(i));
        }
        return slot;
    }
}
