/*
 * Loads images and raw bytes for resources indexed into path, size and music-ID tables, and can
 * rewrite palette colours of an indexed PNG before decoding it. openResource is the stream source
 * for both byte readers. read maps an ID through musicIds before reading. recolorPng reads the
 * whole file, edits the palette bytes in place, rewrites that chunk's CRC-32 and passes the buffer
 * to Image.createImage. The CRC lookup table is built on the first recolour that finds a palette
 * and is then kept in the instance for later calls.
 */
package unnamed;

/**
 * Image resource loader.
 */
public final class ImageResources implements ResourceTable, ResourceSource {
    // Cached CRC32 lookup table for PNG chunk CRC recompute.
    private int[] crcTable;

    /** Load a PNG resource by index. */
    public static javax.microedition.lcdui.Image loadImage(int id) {
        // Any Throwable yields null rather than propagating, including a bad index into
        // resourcePaths.
        javax.microedition.lcdui.Image out = null;
        try {
            out = javax.microedition.lcdui.Image.createImage(resourcePaths[id]);
        } catch (Throwable e) {
            return null;
        }
        return out;
    }

    /** ResourceSource: open a raw resource stream by index. */
    public final java.io.InputStream openResource(int resId) {
        return getClass().getResourceAsStream(resourcePaths[resId]);
    }

    /**
     * ResourceSource: read resource bytes by name ID, mapping it
     * through ResourceTable.musicIds.
     */
    public final byte[] read(int id) {
        return readResourceBytes(musicIds[id]);
    }

    /** Reads at most 10000 bytes of a resource; the second argument is not used. */
    public final byte[] readStreamBytes(int resId, int sizeHint) {
        byte[] all = null;
        // The fixed 10000-byte buffer caps the result, so a longer resource is cut at 10000 bytes.
        // Null is returned when the stream cannot be opened or an IOException occurs.
        byte[] buffer = new byte[10000];
        try {
            java.io.InputStream in = openResource(resId);
            if (in != null) {
                int read;
                int total = 0;
                int remaining = 10000;
                // Reads continue until read returns 0 or -1. Once remaining reaches 0 the request
                // length is 0, which ends the loop. Example: a 3000-byte resource leaves total at
                // 3000 and returns a 3000-byte copy.
                while ((read = in.read(buffer, total, remaining)) > 0) {
                    total += read;
                    remaining -= read;
                }
                in.close();
                all = new byte[total];
                System.arraycopy(buffer, 0, all, 0, total);
            }
        } catch (java.io.IOException ioe) {
        }
        return all;
    }

    public final byte[] readResourceBytes(int id) {
        // The buffer is sized from resourceSizes, so readFully needs at least that many bytes. A
        // shorter stream or any other exception yields null.
        byte[] buffer = new byte[resourceSizes[id]];
        try {
            java.io.DataInputStream din = new java.io.DataInputStream(openResource(id));
            din.readFully(buffer);
            din.close();
        } catch (Exception e) {
            return null;
        }
        return buffer;
    }

    /**
     * Big-endian read of four bytes, each masked with 0xff so negative bytes don't sign-extend.
     * Bytes 00 00 00 0D give 13.
     */
    private static final int readInt32(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /// Replace palette entries in an indexed PNG, recompute the PLTE
    /// chunk CRC and decode the result as a new Image.
    /// @param resId          resource table index of the source PNG.
    /// @param srcColors      palette colours to find (RGB int[]), one entry
    ///                       per substitution; set 0xFF00FF to skip.
    /// @param dstColors      replacement colours (parallel to srcColors).
    /// @return the decoded Image, or null.
    public final javax.microedition.lcdui.Image recolorPng(int resId, int[] srcColors, int[] dstColors) {
        byte[] png = readResourceBytes(resId);
        int magic0 = png[0] & 0xff;
        int magic1 = png[1] & 0xff;
        int magic2 = png[2] & 0xff;
        int magic3 = png[3] & 0xff;
        int magic4 = png[4] & 0xff;
        int magic5 = png[5] & 0xff;
        int magic6 = png[6] & 0xff;
        int magic7 = png[7] & 0xff;
        // Rejects anything that does not start with the eight-byte PNG signature.
        if ((magic0 != 137) || (magic1 != 80) || (magic2 != 78) || (magic3 != 71)
                || (magic4 != 13) || (magic5 != 10) || (magic6 != 26) || (magic7 != 10)) {
            return null;
        }
        int length = readInt32(png, 8);
        int type = readInt32(png, 12);
        byte bitDepth = 0;
        byte colorType = 0;
        // Bit depth and colour type sit at offsets 24 and 25: after the 8-byte signature, the
        // 4-byte length, the 4-byte type, and 8 bytes of width and height. They are read only if
        // the first chunk has a positive length and the expected type code. Otherwise both stay 0
        // and the next check rejects the image.
        if ((length > 0) && (type == 1229472850)) {
            bitDepth = png[24];
            colorType = png[25];
        }
        // Only palette images (colour type 3) with 4- or 8-bit indices are recoloured.
        if (((bitDepth != 4) && (bitDepth != 8)) || (colorType != 3)) {
            return null;
        }
        int paletteLength = 0;
        int paletteOffset = 0;
        // Walks chunks from offset 8; each spans 12 + length bytes (length, type, data, CRC).
        // Example: a 13-byte first chunk puts the next one at 8 + 13 + 12 = 33. If the palette
        // chunk type is never seen, paletteOffset stays 0.
        for (int chunkStart = 8;;) {
            length = readInt32(png, chunkStart);
            type = readInt32(png, chunkStart + 4);
            if (type == 1347179589) {
                paletteLength = length;
                paletteOffset = chunkStart;
                break;
            }
            chunkStart = chunkStart + length + 12;
            if (chunkStart >= png.length) {
                break;
            }
        }
        // Palette data starts after the 8-byte length and type fields. Each entry is 3 bytes, so a
        // 48-byte palette gives 16 entries.
        int paletteAddr = paletteOffset + 8;
        int srcCount = srcColors.length;
        int entryCount = paletteLength / 3;
        // Each source colour is compared with every entry, and all matches are overwritten in
        // place. Because pairs are applied in order, a later source colour can match an entry that
        // an earlier pair already rewrote.
        for (int i = 0; i < srcCount; ++i) {
            if (srcColors[i] != 0xff00ff) {
                int srcRed = (srcColors[i] >> 16) & 255;
                int srcGreen = (srcColors[i] >> 8) & 255;
                int srcBlue = srcColors[i] & 255;
                int[] rgb = new int[3];
                // The cursor moves three bytes per entry, two inside the body and one in the loop
                // update, while j counts the entries that remain.
                for (int paletteCursor = paletteAddr, j = entryCount;; ++paletteCursor) {
                    --j;
                    if (j < 0) {
                        break;
                    }
                    int red = png[paletteCursor] & 0xff;
                    rgb[0] = red;
                    int val = png[(++paletteCursor)] & 0xff;
                    rgb[1] = val;
                    paletteCursor += 1;
                    val = png[paletteCursor] & 0xff;
                    rgb[2] = val;
                    if ((rgb[0] == srcRed) && (rgb[1] == srcGreen) && (rgb[2] == srcBlue)) {
                        int dstRed = (dstColors[i] >> 16) & 0xff;
                        int dstGreen = (dstColors[i] >> 8) & 0xff;
                        int dstBlue = dstColors[i] & 255;
                        png[(paletteCursor - 2)] = (byte) dstRed;
                        png[(paletteCursor - 1)] = (byte) dstGreen;
                        png[paletteCursor] = (byte) dstBlue;
                    }
                }
            }
        }
        // paletteOffset is 0 only when no palette chunk was found, since the search begins at 8;
        // the CRC is then left as it was.
        if (paletteOffset > 0) {
            int chunkCrc = 0xffffffff;
            // Standard CRC-32 table with the reflected polynomial 0xedb88320, built once and
            // cached in crcTable.
            if (crcTable == null) {
                crcTable = new int[256];
                for (int entryIdx = 0; entryIdx <= 255; ++entryIdx) {
                    chunkCrc = entryIdx;
                    for (int j = 8; j > 0; --j) {
                        if ((chunkCrc & 1) == 1) {
                            chunkCrc = ((chunkCrc >>> 1) ^ 0xedb88320);
                        } else {
                            chunkCrc >>>= 1;
                        }
                    }
                    crcTable[entryIdx] = chunkCrc;
                }
            }
            chunkCrc = 0xffffffff;
            // The CRC covers the 4-byte type field and the data but not the length, so it spans
            // paletteLength + 4 bytes. For a 48-byte palette at offset 33 it reads bytes 37
            // through 88, and the result is written big-endian at bytes 89 to 92.
            for (int crcStart = paletteOffset + 4, k = crcStart; k < (crcStart + paletteLength + 4); ++k) {
                int crcTableIndex = (chunkCrc & 255) ^ (png[k] & 255);
                chunkCrc = chunkCrc >>> 8 ^ crcTable[crcTableIndex];
            }
            chunkCrc = ~chunkCrc;
            int crcOffset = paletteOffset + 4 + 4 + paletteLength;
            png[crcOffset] = (byte) ((chunkCrc & 0xff000000) >> 24);
            png[++crcOffset] = (byte) ((chunkCrc >>> 16) & 255);
            png[++crcOffset] = (byte) ((chunkCrc >>> 8) & 255);
            png[crcOffset + 1] = (byte) (chunkCrc & 0xff);
        }
        // A decoding failure returns null.
        try {
            javax.microedition.lcdui.Image image =
                javax.microedition.lcdui.Image.createImage(png, 0, png.length);
            if (image == null) {
                return null;
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }

}
