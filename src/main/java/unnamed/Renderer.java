package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game's image, animation-sequence and palette library (SKELETON: signatures fixed, bodies to be written).
 * Other files called it Gfx, SpriteUtil and Sprite.drawImage; all callers point here.
 */
public final class Renderer {
    private Renderer() {
    }

    public static void initTables(ImageResources res) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void initStrings(ImageResources res) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void initImages(ImageResources res) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void initCache(ImageResources res) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void preloadImage(ImageResources res, int id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean loadImage(ImageResources res, short id, int[] paletteIn, int[] paletteOut, int variant) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void freeImage(int id, int variant) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getSequenceLength(int sequence) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getFrameTicks(int sequence, int frame) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void drawFrame(Graphics g, int sequence, int frame, int x, int y) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void drawSpriteFrame(Graphics g, int sequence, int x, int y, int width, int height, int frame) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void drawSprite(Graphics g, int sequenceA, int frameA, int sequenceB, int frameB, int x, int y,
            boolean flag) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setColor(Graphics g, int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean getFrameBox(int[] out, int sequence, int frame, int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void remapPalette(int from, int to, int sequence) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void selectPalette(int index) {
        throw new UnsupportedOperationException("not written yet");
    }
}
