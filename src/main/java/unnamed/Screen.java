package unnamed;

import javax.microedition.lcdui.Graphics;

/** The "more games" portal fed with /moregames (SKELETON: signatures fixed, bodies to be written). */
public abstract class Screen {
    public Screen(int width, int height) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isActive() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isOpen() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resize(int width, int height) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void handleKey(int keyCode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setFonts(Object[] fonts) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setData(byte[] data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean load(String page) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void update() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void draw(Graphics g) {
        throw new UnsupportedOperationException("not written yet");
    }

    public abstract void drawBackdrop(Graphics g);
}
