package unnamed;

import com.ea.simpsons3.MonkeyApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Text, fonts, text banks and the more-games entries (SKELETON: signatures fixed, bodies to be written). */
public final class Platform {
    public static MIDlet midlet;

    private Platform() {
    }

    public static void init(MonkeyApp app) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void prepare(Graphics g) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setTextData(byte[] data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int selectBank(int bank) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void restoreBank(int bank) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void freeBank(int bank) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object createFont(Image image, byte[] data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setFont(Object font) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getFontHeight() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getLineSpacing() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getTextWidth(MutableString text) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void drawText(MutableString text, int x, int y, int anchor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void wrapText(MutableString text, short[] lines, int width, short separator) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void drawWrapped(MutableString text, short[] lines, int first, int count, int x, int y, int anchor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Object getBuiltinTable() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static MutableString getBuiltinText(Object table, int id, MutableString slot) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static MutableString getText(int id, MutableString slot) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void select(short language) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static MutableString moreGamesItem(int index, int unused, Object unusedToo) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int loadChunk(int chunk) {
        throw new UnsupportedOperationException("not written yet");
    }
}
