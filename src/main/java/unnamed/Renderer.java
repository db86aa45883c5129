package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's image, animation-sequence and palette library. Other files called it Gfx, SpriteUtil, Palette and
 * Sprite.drawImage; all callers point here.
 * <p>
 * Image ids are resource indices ({@link ResourceTable#resourcePaths}): 134 is /master.png, 39 /front_end.png,
 * 150..155 the six /mis_heads*.png. Each image is held in four palette variants (0 = as loaded, 1..3 =
 * recoloured, see {@link #loadImage}); {@link #selectPalette} picks the variant that is drawn.
 * A sequence is a list of frames, shown one after the other, each for its own number of ticks (milliseconds).
 * A frame is a list of parts, each a piece (a rectangle of one image) drawn at an offset from the anchor point,
 * and a list of boxes (rectangles relative to the anchor, used for collisions and attachment points).
 * Bit 0x4000 of a sequence id mirrors the sequence horizontally: parts are drawn mirrored about the anchor and
 * a box x,y,w,h is returned as -(x+w),y,w,h.
 * </p>
 * <p>
 * The data files (big-endian, read with {@link DataInputStream}; ushort = readUnsignedShort, short = readShort,
 * ubyte = readUnsignedByte):
 * </p>
 * <pre>
 * /animdata.bin (resource 0), read by initTables:
 *   ushort sequenceCount;  sequenceCount x ubyte frameCount      sequence s owns the next frameCount frames
 *   ushort frameCount;     frameCount x { ushort ticks; ubyte partCount; ubyte boxCount }     in sequence order
 *   ushort partCount;      partCount x { ushort piece; short dx; short dy }                  in frame order
 *   ushort boxCount;       boxCount x { short x; short y; short w; short h }                 in frame order
 *
 * /image.bin (resource 68), read by initImages:
 *   ushort pieceCount;     pieceCount x { ubyte image; short x; short y; short w; short h }
 *                          image = sprite-image index, its resource is ResourceTable.imageResourceIds[image];
 *                          x,y,w,h = the rectangle of the image the piece shows
 *   ubyte commonCount;     commonCount x ushort resource        images that initCache keeps loaded
 *
 * /color.bin (resource 25), read by initColors:
 *   r, g, b (3 ubytes) per colour, to the end of the file; colour i is the i-th triple
 * </pre>
 * A part's top-left corner is at (x + dx, y + dy) for the anchor (x, y), or at (x - dx - w, y + dy) mirrored.
 * Every sequence id the code uses must be in the data (a sequence may have no frames).
 */
public final class Renderer {
    private static final int MIRROR = 0x4000;
    private static int[] sequenceStart;
    private static int[] frameTicks;
    private static int[] partStart;
    private static int[] boxStart;
    private static short[] parts;
    private static short[] boxes;
    private static short[] pieces;
    private static short[] commonImages;
    private static int[] colors;
    /**
     * One row per resource index, each with its four palette variants.
     */
    private static Image[][] images = new Image[ResourceTable.resourcePaths.length][4];
    private static int palette;
    private static int remapImage = -1;
    private static int remapShift;

    private Renderer() {
    }

    /** Reads the sequences, frames, parts and boxes from /animdata.bin. */
    public static void initTables(ImageResources res) {
        try {
            DataInputStream in = new DataInputStream(res.openResource(0));
            readAnimations(in);
            in.close();
        } catch (IOException e) {}
    }

    static void readAnimations(DataInputStream in) throws IOException {
        // Each entry is the running total of frame counts, so sequence s has frames
        // sequenceStart[s] to sequenceStart[s + 1] - 1. Counts 2, 0, 3 give 0, 2, 2, 5.
        sequenceStart = new int[in.readUnsignedShort() + 1];
        for (int s = 1; s < sequenceStart.length; s++) {
            sequenceStart[s] = sequenceStart[s - 1] + in.readUnsignedByte();
        }
        int frameCount = in.readUnsignedShort();
        frameTicks = new int[frameCount];
        partStart = new int[frameCount + 1];
        boxStart = new int[frameCount + 1];
        for (int f = 0; f < frameCount; f++) {
            frameTicks[f] = in.readUnsignedShort();
            // Summed the same way as the sequences, so frame f owns parts partStart[f] to
            // partStart[f + 1] - 1, and likewise its boxes.
            partStart[f + 1] = partStart[f] + in.readUnsignedByte();
            boxStart[f + 1] = boxStart[f] + in.readUnsignedByte();
        }
        parts = new short[in.readUnsignedShort() * 3];
        for (int i = 0; i < parts.length; i++) {
            // Three shorts per part: piece, then dx and dy. Only the piece is read unsigned.
            parts[i] = (short) (i % 3 == 0 ? in.readUnsignedShort() : in.readShort());
        }
        boxes = new short[in.readUnsignedShort() * 4];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = in.readShort();
        }
    }

    /** Reads the colour table from /color.bin. */
    public static void initColors(ImageResources res) {
        byte[] data = res.readStreamBytes(25, 10000);
        // Bytes past the last whole triple are ignored.
        colors = new int[data.length / 3];
        for (int i = 0; i < colors.length; i++) {
            // Packed as 0xRRGGBB: 255, 128, 0 gives 0xFF8000.
            colors[i] = (data[3 * i] & 0xff) << 16 | (data[3 * i + 1] & 0xff) << 8 | data[3 * i + 2] & 0xff;
        }
    }

    /** Reads the image pieces and the common images from /image.bin. */
    public static void initImages(ImageResources res) {
        try {
            DataInputStream in = new DataInputStream(res.openResource(68));
            pieces = new short[in.readUnsignedShort() * 5];
            for (int i = 0; i < pieces.length; i += 5) {
                // The resource id is stored, not the sprite-image index, so drawFrame indexes
                // images with it directly. Five shorts per piece.
                pieces[i] = ResourceTable.imageResourceIds[in.readUnsignedByte()];
                for (int k = 1; k < 5; k++) {
                    pieces[i + k] = in.readShort();
                }
            }
            commonImages = new short[in.readUnsignedByte()];
            for (int i = 0; i < commonImages.length; i++) {
                commonImages[i] = (short) in.readUnsignedShort();
            }
            in.close();
        } catch (IOException e) {}
    }

    /** Loads the common images that are not loaded (again after a group of images was freed). */
    public static void initCache(ImageResources res) {
        for (int i = 0; i < commonImages.length; i++) {
            // Only variant 0 is checked; preloadImage fills only that one.
            if (images[commonImages[i]][0] == null) {
                preloadImage(res, commonImages[i]);
            }
        }
    }

    public static void preloadImage(ImageResources res, int id) {
        loadImage(res, (short) id, null, null, 0);
    }

    /**
     * Loads image {@code id} into palette variant {@code variant}: as it is when {@code paletteIn} is null, else
     * with each colour paletteIn[i] of its PLTE replaced by paletteOut[i]. Variant -1 puts the image in all four
     * variants. Returns false when memory ran out; an image that is missing stays null and is not drawn.
     */
    public static boolean loadImage(ImageResources res, short id, int[] paletteIn, int[] paletteOut, int variant) {
        Image image;
        try {
            // Only OutOfMemoryError is caught. On failure the variants keep what they held.
            image = paletteIn == null ? ImageResources.loadImage(id) : res.recolorPng(id, paletteIn, paletteOut);
        } catch (OutOfMemoryError e) {
            return false;
        }
        for (int v = 0; v < 4; v++) {
            if (v == variant || variant == -1) {
                images[id][v] = image;
            }
        }
        return true;
    }

    public static void freeImage(int id, int variant) {
        images[id][variant] = null;
    }

    /** The number of frames in the sequence. */
    public static int getSequenceLength(int sequence) {
        // The mirror bit is cleared before the id is used as an index.
        sequence &= ~MIRROR;
        return sequenceStart[sequence + 1] - sequenceStart[sequence];
    }

    /** How many ticks (milliseconds) the frame is shown. */
    public static int getFrameTicks(int sequence, int frame) {
        return frameTicks[sequenceStart[sequence & ~MIRROR] + frame];
    }

    /** Draws a frame with its anchor at (x, y); a sequence without frames draws nothing. */
    public static void drawFrame(Graphics g, int sequence, int frame, int x, int y) {
        // This check comes first: a sequence without frames would otherwise read the first frame
        // of the next sequence.
        if (getSequenceLength(sequence) == 0) {
            return;
        }
        boolean mirror = (sequence & MIRROR) != 0;
        int f = sequenceStart[sequence & ~MIRROR] + frame;
        for (int p = 3 * partStart[f]; p < 3 * partStart[f + 1]; p += 3) {
            int piece = 5 * parts[p];
            int id = pieces[piece];
            // The remap works on the resource id, before the image is looked up.
            if (id == remapImage) {
                id += remapShift;
            }
            Image image = images[id][palette];
            if (image != null) {
                int w = pieces[piece + 3];
                // Mirrored, the part flips about the anchor. With dx = 3, w = 10 and x = 100, it
                // starts at 87 rather than 103.
                g.drawRegion(image, pieces[piece + 1], pieces[piece + 2], w, pieces[piece + 4],
                        mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                                : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                        mirror ? x - parts[p + 1] - w : x + parts[p + 1], y + parts[p + 2],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the frame that is shown {@code time} ticks into the sequence (the last frame once the sequence is
     * over), anchored at the centre of the box x, y, width, height.
     */
    public static void drawSpriteFrame(Graphics g, int sequence, int x, int y, int width, int height, int time) {
        int frame = 0;
        // Ticks 100, 200, 300 and time 250 give frame 1. Any time of 600 or more stays on frame 2.
        // With no frames the loop does not run.
        while (frame < getSequenceLength(sequence) - 1 && time >= getFrameTicks(sequence, frame)) {
            time -= getFrameTicks(sequence, frame);
            frame++;
        }
        drawFrame(g, sequence, frame, x + (width >> 1), y + (height >> 1));
    }

    /**
     * Draws two frames at one anchor as one figure (a unit with what it carries, rides or talks to): sequence B
     * is mirrored relative to A, so B faces the way A faces unless its own mirror bit is set. With
     * {@code behind} B is drawn first, under A.
     */
    public static void drawSprite(Graphics g, int sequenceA, int frameA, int sequenceB, int frameB, int x, int y,
            boolean behind) {
        // XOR: a mirror bit on both A and B cancels, so B faces opposite to A.
        sequenceB ^= sequenceA & MIRROR;
        if (behind) {
            drawFrame(g, sequenceB, frameB, x, y);
        }
        drawFrame(g, sequenceA, frameA, x, y);
        if (!behind) {
            drawFrame(g, sequenceB, frameB, x, y);
        }
    }

    public static void setColor(Graphics g, int index) {
        g.setColor(colors[index]);
    }

    /**
     * Copies box {@code index} of the frame, x, y, w, h, into {@code out} (as much as it holds: StageScene and Enemy2
     * hand over 3-int position buffers); false if the frame has no such box.
     */
    public static boolean getFrameBox(int[] out, int sequence, int frame, int index) {
        int f = sequenceStart[sequence & ~MIRROR] + frame;
        int box = boxStart[f] + index;
        // A box past the frame's own count gives false and leaves out unchanged.
        if (box >= boxStart[f + 1]) {
            return false;
        }
        for (int k = 0; k < 4 && k < out.length; k++) {
            out[k] = boxes[4 * box + k];
        }
        // Mirroring reads out[2], so a mirrored sequence needs out to hold at least 3 ints.
        if ((sequence & MIRROR) != 0) {
            // Box x = -4, w = 10 gives x = -6.
            out[0] = -(out[0] + out[2]);
        }
        return true;
    }

    /**
     * Until called with (-1, -1, -1), parts that show image {@code image} show image {@code image + to - from}
     * instead: an Enemy shows its head variant v (images 150..155) with (150, 302, 302 + v).
     */
    public static void setImageRemap(int image, int from, int to) {
        remapImage = image;
        // Only the difference is kept. Passing (-1, -1, -1) sets remapImage to -1, which matches
        // no id, and the shift to 0.
        remapShift = to - from;
    }

    /** The palette variant the images are drawn in (0 = as loaded). */
    public static void selectPalette(int index) {
        // Must be 0..3, the variants loadImage fills.
        palette = index;
    }
}
