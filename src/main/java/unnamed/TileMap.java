/*
 * Loads a tiled level from a binary resource and keeps its tile indices, tile flags and record
 * tables for spawns, markers, sections, entities, shapes and timeline groups. The map draws its
 * visible part from a tile sheet of 16x16 tiles, eight per sheet row. It also answers collision
 * and snapping queries in 16.16 fixed point, where shifting right by 20 turns a position into a
 * tile number. The load constructor reads everything once. setBounds then fixes the on-screen view
 * and the scroll factors for an optional chain of overlay maps. setPosition and setOffset move the
 * whole chain, and draw renders the map using the sum of position and offset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a 2D tiled map made of 16x16 pixel tiles. Supports:
 * <p>
 * 1) Blitting (drawing) to a graphics context <p>
 * 2) Tile collision tests <p>
 * 3) Access to the map's object, entity, shape and group data <p>
 */
public final class TileMap {

    /**
     * True if the tilemap has been loaded from ROM.
     */
    private boolean loaded;

    /**
     * Used for blitting the tiles to the image. This has all
     * the tiles neatly arranged, for example, 8 per row with x * 16, y * 16
     * pixel size
     */
    private Image tileImage;

    /**
     * Amount of tiles per row
     */
    private int columns;
    /**
     * Amount of rows
     */
    private int rows;

    // The data describing the tiles
    private byte[] tileIndices; // array of indices, specifying the tiled image tile number at (x, y)
    private byte[] tileFlags; // array of flags with same size as indices, that describe the tile's attributes

    /**
     * Eight shorts per spawn record, filled by readSpawnData; null when the stream gives no
     * positive spawn count.
     */
    private short[] spawnData;
    private int spawnCount;
    /**
     * Four shorts per marker record; null when the marker count is zero.
     */
    private short[] markerData;
    private int markerCount;
    /**
     * Ten shorts per section. Slots 0 to 3 are the left, top, right and bottom edges in pixels,
     * already converted from tiles by readSections. The getters shift them by 16 into fixed point.
     */
    private short[] sectionData;
    private int sectionCount;
    /**
     * Seven shorts per entity. Slot 0 is a runtime active flag that is never read from the stream.
     * Slots 1 to 4 are the left, top, right and bottom bounds, slot 5 is the kind and slot 6 is
     * the timeline.
     */
    private short[] entityData;
    private int entityCount;
    /**
     * One array per shape of alternating coordinate pairs, so getShapeLength halves the array
     * length to get the vertex count.
     */
    private short[][] shapes;

    private SegmentTimeline[] groups;

    private Image cacheImage;
    private Graphics graphics;
    private boolean initialized;
    private boolean dirty;

    private int panX;
    private int tickCount;
    private int tickPhase;
    private int lastTick;

    /**
     * Next map in a chain that setBounds, setPosition and setOffset all walk, each passing values
     * on to the overlay after handling this map.
     */
    private TileMap overlay;
    /**
     * Scroll factors computed by setBounds: stepX scales x and stepY is added to y when
     * setPosition hands a position on to the overlay.
     */
    private int stepX;
    private int stepY;

    /**
     * On-screen view rectangle in pixels; draw limits the target area to it.
     */
    private int originX;
    private int originY;

    private int viewWidth;
    private int viewHeight;

    /**
     * Fixed-point 16.16 position from setPosition. The offset from setOffset is added to it, and
     * draw rounds the sum to whole pixels.
     */
    private int posX;
    private int posY;
    private int offsetX;
    private int offsetY;

    /**
     * Construct empty tile map
     */
    public TileMap() {
        // reset already clears loaded, so this empty map reports nothing loaded and has null tile
        // arrays.
        reset();
        loaded = false;
    }

    /**
     * Load a tile map from ROM and set the tile image predefined.
     *
     * @param id    Resource ID
     * @param image Tile image
     */
    public TileMap(int id, Image image) {
        reset();
        // load returns early only when loaded is already true, and reset has just cleared it, so
        // the resource is always read here.
        load(id);
        // A null image leaves tileImage null as set by reset, so the map has no sheet to draw
        // from.
        if (image != null) {
            tileImage = image;
        }
        loaded = true;
    }

    /**
     * Sets all fields' default values.
     */
    private void reset() {
        loaded = false;
        tileImage = null;
        columns = 0;
        rows = 0;
        tileIndices = null;
        tileFlags = null;
        spawnData = null;
        spawnCount = 0;
        markerData = null;
        markerCount = 0;
        sectionData = null;
        sectionCount = 0;
        entityData = null;
        entityCount = 0;
        shapes = null;
        groups = null;
        cacheImage = null;
        graphics = null;
        initialized = false;
        dirty = false;
        panX = 0;
        tickCount = 0;
        tickPhase = 0;
        lastTick = 0;
        overlay = null;
        stepX = 0;
        originX = 0;
        originY = 0;
        viewWidth = 0;
        viewHeight = 0;
        posX = 0;
        posY = 0;
    }

    /**
     * Loads tile map from ROM. <p>
     * <p>
     * The format is:
     * <p>
     * u8 (unused)<br>
     * u16 columns<br>
     * u16 rows<br>
     * u8 (unused)<br>
     * u8 (unused)<br>
     * [u8 x rows * columns] tile indices<br>
     * <p>
     * u8 hasFlags; if 1: u8 (unused), [u8 x rows * columns] tile flags<br>
     * <p>
     * s8 amount, followed by the spawn records<br>
     * <p>
     * u8 amount, followed by the records, for each further section<br>
     * ...<br>
     *
     * @param id Resource ID
     * @return True if loaded, false if the map was already loaded
     */
    private boolean load(int id) {
        // Garbage collection runs before and after the allocations below, so the large tile arrays
        // are built with as much free heap as the runtime can give.
        System.gc();

        if (loaded) {
            return false;
        }

        // Instance of ImageResources class
        ImageResources resources = GameScreen.getInstance().getResources();

        // DataInputStream created with an Inputstream reading data from the ROM
        DataInputStream data = new DataInputStream(resources.openResource(id));


        ////// Reading bytes from ROM
        try {
            // Fields are read in a fixed order and every skipped byte must still be consumed, or
            // each later field would shift.
            data.readUnsignedByte(); // unused

            int columns = data.readUnsignedShort();
            int rows = data.readUnsignedShort();

            data.readUnsignedByte(); // unused
            data.readUnsignedByte(); // unused


            this.columns = columns;
            this.rows = rows;

            // Indices are stored row-major, so tile (x, y) sits at x + y * columns; drawTiles and
            // getTileFlags both depend on this layout.
            byte[] indices = new byte[columns * rows];
            for (int i = 0; i < (columns * rows); i++) {
                indices[i] = data.readByte();
            }
            this.tileIndices = indices;

            // Only a value of exactly 1 reads a flag array. Any other value leaves tileFlags null,
            // and the stream goes straight on to the spawn count.
            int hasFlags = data.readUnsignedByte();
            if (hasFlags == 1) {
                data.readUnsignedByte(); // unused
                byte[] flags = new byte[columns * rows];
                for (int i = 0; i < (columns * rows); i++) {
                    flags[i] = data.readByte();
                }
                this.tileFlags = flags;
            }

            int amount;

            // The spawn count is read as a signed byte, unlike the later counts. Only a positive
            // value reads records, but the raw value is stored in spawnCount either way.
            amount = data.readByte();
            if (amount > 0) {
                this.spawnData = readSpawnData(amount, data);
            }
            this.spawnCount = amount;

            amount = data.readUnsignedByte();
            if (amount > 0) {
                this.markerData = readMarkerData(amount, data);
            }
            this.markerCount = amount;

            amount = data.readUnsignedByte();
            if (amount > 0) {
                this.sectionData = readSections(amount, data);
            }
            this.sectionCount = amount;

            amount = data.readUnsignedByte();
            if (amount > 0) {
                this.entityData = readEntities(amount, data);
            }
            this.entityCount = amount;

            // Shapes and groups keep no count field; callers index the arrays directly. A zero
            // count leaves them null.
            amount = data.readUnsignedByte();
            if (amount > 0) {
                this.shapes = readShapes(amount, data);
            }

            amount = data.readUnsignedByte();
            if (amount > 0) {
                this.groups = readGroups(amount, data);
            }
            // An IOException skips to the empty catch. Fields assigned before the failure keep
            // their values, the stream is left open, and the map is still marked loaded below.
            data.close();
        } catch (IOException e) {
        }
        System.gc();

        loaded = true;
        return true;
    }

    /**
     * Read spawn data. Each record has 8 elements; the second one is
     * stored as a byte, the others as shorts.
     *
     * @param amount how many spawn records to read
     * @param data   data stream to read from
     * @return spawn data
     * @throws IOException
     */
    private static short[] readSpawnData(int amount, DataInputStream data) throws IOException {
        // amount << 3 equals amount * 8. Each record takes 7 shorts plus 1 byte in the stream, so
        // 2 records use 30 bytes and fill 16 slots.
        short[] result = new short[amount << 3];
        for (int i = 0; i < result.length; i++) {
            short s;
            if (i % 8 == 1) {
                // readByte sign-extends, so slot 1 ranges from -128 to 127 while the other slots
                // hold full shorts.
                s = data.readByte();
            } else {
                s = data.readShort();
            }
            result[i] = s;
        }
        return result;
    }

    private static short[] readMarkerData(int amount, DataInputStream data) throws IOException {
        // Four shorts per marker, read with no conversion; amount << 2 equals amount * 4.
        short[] result = new short[amount << 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = data.readShort();
        }
        return result;
    }

    private static short[] readSections(int amount, DataInputStream data) throws IOException {
        short[] result = new short[amount * 10];
        for (int i = 0; i < result.length; i++) {
            short s;
            // Slots 0 and 1 turn a tile number into the pixel of its leading edge. Slots 2 and 3
            // add one tile first, so they hold the pixel just past the last tile. For example,
            // columns 2 to 5 become left 32 and right 96.
            if (i % 10 < 2) {
                s = (short) (data.readShort() << 4);
            } else if (i % 10 < 4) {
                s = (short) ((data.readShort() + 1) << 4);
            } else {
                // Slots 4 to 9 keep their raw values; the getters supply any scaling.
                s = data.readShort();
            }
            result[i] = s;
        }
        return result;
    }

    /**
     * Read entity data
     *
     * @param entityCount  amount of entities to read
     * @param data stream to read from
     * @return an array with all entities
     * @throws IOException if reading fails
     */
    private static short[] readEntities(int entityCount, DataInputStream data) throws IOException {
        short[] result = new short[entityCount * 7];
        for (int i = 0; i < result.length; i++) {
            short s;
            // Slot 0 is not in the stream; it starts at 0 and is set by activateEntity and cleared
            // by deactivateEntity. Each entity therefore uses six shorts of input but seven array
            // slots.
            if (i % 7 == 0) {
                s = 0;
            } else {
                s = data.readShort();
            }
            result[i] = s;
        }
        return result;
    }

    /**
     * Reads shape data. Data is an array of arrays.<br>
     * <p>
     * Each shape is stored as a vertex count followed by that many
     * pairs of coordinates, so the length of each array is twice
     * its vertex count.
     *
     * @param recordCount amount of shapes
     * @param data        input
     * @return shapes
     * @throws IOException if reading failed
     */
    private static short[][] readShapes(int recordCount, DataInputStream data) throws IOException {
        short[][] result = new short[recordCount][];

        for (int i = 0; i < recordCount; i++) {
            // The vertex count is an unsigned byte, so a shape has at most 255 vertices and 510
            // coordinates. A count of 0 gives an empty array, not null.
            int vertexCount = data.readUnsignedByte();
            short[] shape = new short[vertexCount << 1];
            for (int j = 0; j < (vertexCount << 1); j++) {
                shape[j] = data.readShort();
            }
            result[i] = shape;
        }
        return result;
    }

    /**
     * Reads the groups. Each group holds a variable number of segments.
     *
     * @param recordCount amount of records
     * @param data        input
     * @return the groups
     * @throws IOException if reading failed
     */
    private static SegmentTimeline[] readGroups(int recordCount, DataInputStream data) throws IOException {
        // Each group is a SegmentTimeline given its own array index. Each segment record is read
        // in stream order: two shorts and a third short with two skipped bytes between them, then
        // four counted lists (links, objects, segments and music cues). Each list's count goes to
        // its allocate method before its records are added.
        SegmentTimeline[] result = new SegmentTimeline[recordCount];

        // Loops through amount of groups
        for (int i = 0; i < recordCount; i++) {
            result[i] = new SegmentTimeline();

            result[i].setIndex(i);
            int segmentCount = data.readUnsignedByte();
            result[i].allocateSegments(segmentCount);

            for (int j = 0; j < segmentCount; j++) {
                SpriteTable table = new SpriteTable();
                table.setPromptId(data.readShort()); // 0x00
                data.readShort(); // 0x02
                table.setSegmentDuration(data.readShort()); // 0x04
                data.readByte(); // 0x06
                data.readByte(); // 0x07

                int linkCount = data.readUnsignedByte();
                table.allocateLinks(linkCount);
                for (int l = 0; l < linkCount; l++) {
                    table.addLink(data.readShort(), data.readShort(), data.readShort(), data.readShort());
                }

                int objectCount = data.readUnsignedByte();
                table.allocateObjects(objectCount);
                for (int l = 0; l < objectCount; l++) {
                    // Each object record is eight shorts, two booleans passed on as 0 or 1, and a
                    // final short. That is 20 bytes per object.
                    table.addObject(data.readShort(), data.readShort(), data.readShort(), data.readShort(), data.readShort(), data.readShort(), data.readShort(), data.readShort(), data.readBoolean() ? 1 : 0, data.readBoolean() ? 1 : 0, data.readShort());
                }

                int tableSegmentCount = data.readUnsignedByte();
                table.allocateSegments(tableSegmentCount);
                for (int l = 0; l < tableSegmentCount; l++) {
                    // Each inner segment is an unsigned byte, four shorts and an int, so 13 bytes.
                    table.addSegment(data.readUnsignedByte(), data.readShort(), data.readShort(), data.readShort(), data.readShort(), data.readInt());
                }

                // Unlike the other list counts, this one is a signed byte. A negative value gives
                // no loop passes.
                byte edgeCount = data.readByte();
                table.allocateMusicCues(edgeCount);
                for (int l = 0; l < edgeCount; l++) {
                    table.addMusicCue(data.readShort(), data.readShort());
                }
                result[i].addSegment(table);
            }
        }
        return result;
    }

    /**
     * Draw the visible tiles onto the graphics Context.
     *
     * @param g the graphics context to draw to
     */
    public final void draw(Graphics g) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();

        // Adds half a unit (0x8000) before shifting out the 16 fraction bits, so the fixed-point
        // position rounds to the nearest pixel. For example, 0x00128000 (18.5) becomes 19.
        // Addition binds before the shift.
        int pixelX = posX + offsetX + 0x0008000 >> 16;
        int pixelY = posY + offsetY + 0x0008000 >> 16;

        int newX = clipX;
        int newY = clipY;
        int newW = clipW;
        int newH = clipH;

        // Moves the target area's top-left corner inside the view rectangle set by setBounds. The
        // width and height are then cut so the area does not run past the view's right or bottom
        // edge.
        if (clipX < originX) {
            newX = originX;
        }
        if (clipY < originY) {
            newY = originY;
        }
        if (newX + clipW > originX + viewWidth) {
            newW = clipW - (newX + clipW - (originX + viewWidth));
        }
        if (newY + clipH > originY + viewHeight) {
            newH = clipH - (newY + clipH - (originY + viewHeight));
        }
        drawTiles(g, pixelX, pixelY, newX, newY, newW, newH);
        // drawTiles keeps every blit inside the rectangle through the region sizes it passes to
        // drawRegion; the caller's clip is restored afterwards.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a given map area at an explicit pixel offset into a given screen rectangle, without
     * the view clamping and position rounding that draw applies.
     */
    public final void drawClipped(Graphics g, int rectX, int rectY, int xOffset, int yOffset, int w, int h) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();

        drawTiles(g, xOffset, yOffset, rectX, rectY, w, h);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Splits the target rectangle into a grid of pieces: an optional partial left column, whole
     * 16-pixel columns and an optional partial right column, repeated for a partial top row, whole
     * rows and a partial bottom row. For example, xOffset 37 and width 100 give a 5-pixel skip, so
     * left piece 11, five full columns (80) and right piece 9, which add up to 100.
     */
    private void drawTiles(Graphics g, int xOffset, int yOffset, int rectX, int rectY, int rectW, int rectH) {
        // Partial and full tile areas to blit:
        int fullColumns = 0;
        int widthRight = 0;
        int fullRows = 0;
        int heightBottom = 0;

        // The low four bits are the pixel offset inside the first tile; the rest, shifted by 4,
        // picks the tile.
        final int partPx = xOffset & 0xf; // partial pixels
        final int partPy = yOffset & 0xf; // partial pixels

        int widthLeft = 0;
        if (partPx > 0) {
            widthLeft = 16 - partPx;
        }
        int heightTop = 0;
        if (partPy > 0) {
            heightTop = 16 - partPy;
        }
        // When the first partial tile is wider than the whole rectangle, only that piece is drawn,
        // and fullColumns and widthRight stay 0.
        if (widthLeft > rectW) {
            widthLeft = rectW;
        } else {
            final int width = (rectW - widthLeft);
            fullColumns = width >> 4;
            widthRight = width & 0xf; // fast modulo
        }
        if (heightTop > rectH) {
            heightTop = rectH;
        } else {
            final int height = (rectH - heightTop);
            fullRows = height >> 4;
            heightBottom = height & 0xf; // fast modulo
        }

        // index of the current tile and of the first tile of the current row
        int index, rowIndex;
        // Index of the tile under the top-left pixel. rowIndex remembers the start of the current
        // row, so each row can restart from it after adding columns.
        index = rowIndex = (yOffset >> 4) * columns + (xOffset >> 4);

        int tileX = rectX;
        int tileY = rectY;

        // Each piece checks its index against this limit, and the method returns at the first tile
        // past the end of the array, drawing nothing further.
        final int maxTileIndex = tileIndices.length - 1;


        // TOP ROW (partial height)
        if (heightTop > 0) {
            // LEFT
            if (widthLeft > 0) {
                if (index >= 0) {
                    if (index > maxTileIndex) {
                        return;
                    }
                    // The sheet is eight tiles wide, so tile & 7 picks the sheet column and tile
                    // >> 3 the sheet row, each times 16. Adding partPx and partPy skips the part
                    // of the tile that has scrolled off. For example, tile 19 with partPx 5 is
                    // read from sheet x 53, y 32.
                    final int tile = tileIndices[index++] & 0xff;
                    if (tile != 255) { // 255 marks an empty cell
                        g.drawRegion(tileImage, ((tile & 7) << 4) + partPx, ((tile >> 3) << 4) + partPy, widthLeft, heightTop, 0, rectX, rectY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                tileX += widthLeft;
            }

            // MIDDLE
            for (int i = 0; i < fullColumns; i++) {
                if (index >= 0) {
                    if (index > maxTileIndex) {
                        return;
                    }
                    final int tile = tileIndices[index++] & 0xff;
                    if (tile != 255) {
                        g.drawRegion(tileImage, (tile & 7) << 4, ((tile >> 3) << 4) + partPy, 16, heightTop, 0, tileX, rectY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                tileX += 16;
            }

            // RIGHT
            if (widthRight > 0) {
                if (index >= 0) {
                    if (index > maxTileIndex) {
                        return;
                    }
                    // The right piece does not advance index, because the next row restarts from
                    // rowIndex anyway.
                    final int tile = tileIndices[index] & 0xff;
                    if (tile != 255) {
                        g.drawRegion(tileImage, (tile & 7) << 4, ((tile >> 3) << 4) + partPy, widthRight, heightTop, 0, tileX, rectY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            tileY = rectY + heightTop;
            // Moves down one map row; the top row's height was heightTop, so full rows start right
            // below it.
            index = rowIndex += columns;
        }

        // FULL ROWS
        for (int row = 0; row < fullRows; row++) {
            int x = rectX;

            // LEFT
            if (widthLeft > 0) {
                if (index >= 0) {
                    if (index > maxTileIndex) {
                        return;
                    }
                    final int tile = tileIndices[index++] & 0xff;
                    if (tile != 255) {
                        // Full rows take whole 16-pixel tile heights, so only the horizontal skip
                        // partPx is applied to the source.
                        g.drawRegion(tileImage, ((tile & 7) << 4) + partPx, (tile >> 3) << 4, widthLeft, 16, 0, rectX, tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                x += widthLeft;
            }

            // MIDDLE
            for (int u = 0; u < fullColumns; u++) {
                if (index >= 0) {
                    if (index > maxTileIndex) {
                        return;
                    }
                    final int tile = tileIndices[index++] & 0xff;
                    if (tile != 255) {
                        g.drawRegion(tileImage, (tile & 7) << 4, (tile >> 3) << 4, 16, 16, 0, x, tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                x += 16;
            }

            // RIGHT
            if (widthRight > 0) {
                if (index >= 0) {
                    if (index > maxTileIndex) {
                        return;
                    }
                    int tile = tileIndices[index] & 0xff;
                    if (tile != 255) {
                        g.drawRegion(tileImage, (tile & 7) << 4, (tile >> 3) << 4, widthRight, 16, 0, x, tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            tileY += 16;
            index = rowIndex += columns;
        }

        // BOTTOM ROW (partial height)
        if (heightBottom > 0) {
            // The bottom strip shows the top heightBottom pixels of each tile, so its source y
            // starts at the tile's top edge.
            int x = rectX;
            if (widthLeft > 0) {
                if (index >= 0) {
                    if (index > maxTileIndex) {
                        return;
                    }
                    int tile = tileIndices[index++] & 0xff;
                    if (tile != 255) {
                        g.drawRegion(tileImage, ((tile & 7) << 4) + partPx, ((tile >> 3) << 4), widthLeft, heightBottom, 0, rectX, tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                x += widthLeft;
            }
            for (int i = 0; i < fullColumns; i++) {
                if (index >= 0) {
                    if (index > maxTileIndex) {
                        return;
                    }
                    int tile = tileIndices[index++] & 0xff;
                    if (tile != 255) {
                        g.drawRegion(tileImage, (tile & 7) << 4, (tile >> 3) << 4, 16, heightBottom, 0, x, tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                x += 16;
            }
            if (widthRight > 0) {
                if (index >= 0) {
                    if (index > maxTileIndex) {
                        return;
                    }
                    int tile = tileIndices[index] & 0xff;
                    if (tile != 255) {
                        g.drawRegion(tileImage, (tile & 7) << 4, (tile >> 3) << 4, widthRight, heightBottom, 0, x, tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            return;
        }
    }

    public final void setOverlay(TileMap map) {
        this.overlay = map;
    }

    public final TileMap getOverlay() {
        return this.overlay;
    }

    public final int getOriginX() {
        return this.originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    /**
     * Sets the view rectangle on this map and, in turn, on every overlay in the chain. Each map
     * then computes the factors setPosition uses to move its overlay in step with it.
     */
    public final void setBounds(int x, int y, int width, int height) {
        this.originX = x;
        this.originY = y;
        this.viewWidth = width;
        this.viewHeight = height;

        if (this.overlay != null) {
            this.overlay.setBounds(x, y, width, height);

            // Map sizes in pixels, from 16 pixels per tile.
            final int overlayWidth = overlay.columns << 4;
            final int overlayHeight = overlay.rows << 4;
            final int thisWidth = this.columns << 4;
            final int thisHeight = this.rows << 4;
            // Both arguments are 16.16 values: the overlay's scrollable width over this map's
            // scrollable width, each being the map width minus the view width. For example, maps
            // of 320 and 640 pixels with a 240-pixel view pass 80 and 400.
            this.stepX = FixedMath.div((overlayWidth - width) << 16, (thisWidth - width) << 16);
            // A vertical shift, not a ratio: the overlay's y is this map's y plus the height
            // difference. A 160-pixel overlay over a 240-pixel map gets y reduced by 80 pixels.
            this.stepY = (overlayHeight - thisHeight) << 16;
        }
    }

    /**
     * Fixed-point 16.16 sum of position and offset, unrounded; draw rounds this same sum to
     * pixels.
     */
    public final int getWorldX() {
        return posX + offsetX;
    }

    public final int getWorldY() {
        return posY + offsetY;
    }

    /**
     * Gives this map the position, then walks the overlay chain. At each step, x is multiplied by
     * the current map's stepX and stepY is added to y, so every overlay scrolls by its own factor.
     * The loop ends at the first map whose overlay is null.
     */
    public final void setPosition(int x, int y) {
        TileMap map = this;

        do {
            map.posX = x;
            map.posY = y;
            if (map.overlay == null) {
                break;
            }

            x = FixedMath.mul(x, map.stepX);
            y += map.stepY;
            map = map.overlay;
        } while (true);

    }

    /**
     * The same offset goes to every map in the chain without scaling, unlike setPosition.
     */
    public final void setOffset(int x, int y) {
        TileMap map = this;

        do {
            map.offsetX = x;
            map.offsetY = y;
            if (map.overlay == null) {
                break;
            }
            map = map.overlay;
        } while (true);
    }

    public final int getColumns() {
        return this.columns;
    }

    public final int getRows() {
        return this.rows;
    }

    /**
     * Any cell outside the columns-by-rows grid gives 1. Bit 0 is the bit the collision and snap
     * methods treat as solid, so the area outside the map counts as blocked.
     */
    public final int getTileFlags(int x, int y) {
        int idx = -1;
        if (x >= 0 && x < columns && y >= 0 && y < rows) {
            idx = x + y * columns;
        }
        if (idx < 0 || idx >= tileFlags.length) {
            return 1;
        } else {
            return tileFlags[idx];
        }
    }

    public final int getSpawnCount() {
        return this.spawnCount;
    }

    public final short[] getSpawnData() {
        return this.spawnData;
    }

    /**
     * Section slot 7, returned as stored with no fixed-point shift, like the end timeline and exit
     * entity.
     */
    public final int getSectionStartTimeline(int section) {
        return this.sectionData[section * 10 + 7];
    }

    public final int getSectionTop(int section) {
        return this.sectionData[1 + section * 10] << 16;
    }

    public final int getSectionBottom(int section) {
        return this.sectionData[3 + section * 10] << 16;
    }

    /**
     * Returns the leftmost camera position for a section in 16.16. When the section is narrower
     * than the screen, it returns the position whose screen ends at the section's right edge, kept
     * at 0 or more. For example, a section from 32 to 192 on a 240-pixel screen gives max(0, -48)
     * = 0.
     */
    public final int getSectionLeft(int section) {
        final int startX = this.sectionData[section * 10] << 16;
        final int endX = this.sectionData[2 + section * 10] << 16;
        final int screenWidth = GameScreen.getInstance().getWidth() << 16;

        if ((endX - startX) < screenWidth) {
            return Math.max(0, endX - screenWidth);
        } else {
            return startX;
        }
    }

    /**
     * Pairs with getSectionLeft. A section narrower than the screen gets a right bound of at least
     * one screen width, so in the example above 192 becomes 240.
     */
    public final int getSectionRight(int section) {
        final int startX = this.sectionData[section * 10] << 16;
        final int endX = this.sectionData[2 + section * 10] << 16;
        final int screenWidth = GameScreen.getInstance().getWidth() << 16;

        if (endX - startX < screenWidth) {
            return Math.max(endX, screenWidth);
        } else {
            return endX;
        }
    }

    public final int getSectionStartX(int section) {
        return this.sectionData[4 + section * 10] << 16;
    }

    public final int getSectionStartY(int section) {
        return this.sectionData[5 + section * 10] << 16;
    }

    public final int getSectionEndTimeline(int section) {
        return this.sectionData[8 + section * 10];
    }

    public final int getSectionExitEntity(int section) {
        return this.sectionData[9 + section * 10];
    }

    public final int getEntityCount() {
        return this.entityCount;
    }

    public final int getMarkerCount() {
        return markerCount;
    }

    public final short[] getMarkerData() {
        return markerData;
    }

    public final int getSectionCount() {
        return sectionCount;
    }

    public final int getEntityLeft(int entityIndex) {
        return this.entityData[1 + entityIndex * 7] << 16;
    }

    public final int getEntityRight(int entityIndex) {
        return this.entityData[3 + entityIndex * 7] << 16;
    }

    /**
     * All bounds are 16.16 and every edge test is inclusive, so a box that only touches an
     * entity's edge still counts as overlapping. Each early return rules out one side.
     */
    public final boolean overlapsEntity(int x, int y, int w, int h, int entityIndex) {
        int entityLeft = this.entityData[1 + entityIndex * 7] << 16;
        int entityRight = this.entityData[3 + entityIndex * 7] << 16;
        int entityTop = this.entityData[2 + entityIndex * 7] << 16;
        int entityBottom = this.entityData[4 + entityIndex * 7] << 16;

        if (x + w < entityLeft) {
            return false;
        }
        if (x > entityRight) {
            return false;
        }
        if (y + h < entityTop) {
            return false;
        }

        return y <= entityBottom;
    }

    /**
     * Same inclusive test as overlapsEntity, but on the x axis only.
     */
    public final boolean overlapsEntityX(int x, int w, int entityIndex) {
        int entityLeft = this.entityData[1 + entityIndex * 7] << 16;
        int entityRight = this.entityData[3 + entityIndex * 7] << 16;

        if (x + w < entityLeft) {
            return false;
        }
        return x <= entityRight;
    }

    public final void activateEntity(int entityIndex) {
        this.entityData[entityIndex * 7] = 1;
    }

    public final void deactivateEntity(int entityIndex) {
        this.entityData[entityIndex * 7] = 0;
    }

    /**
     * Clears only the runtime flag in slot 0 of each entity; the bounds, kind and timeline read
     * from the stream stay as loaded.
     */
    public final void clearEntityFlags() {
        for (int i = 0; i < this.entityCount; ++i) {
            this.entityData[i * 7] = 0;
        }
    }

    public final boolean isEntityActive(int entityIndex) {
        // Only a flag of exactly 1 counts as active, which is the value activateEntity stores.
        if (entityData[entityIndex * 7] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final int getEntityTimeline(int entityIndex) {
        return this.entityData[6 + entityIndex * 7];
    }

    public final int getEntityKind(int entityIndex) {
        return this.entityData[5 + entityIndex * 7];
    }

    public final short[] getShape(int shapeIndex) {
        return this.shapes[shapeIndex];
    }

    /**
     * Coordinates are stored in pairs, so the vertex count is half the array length.
     */
    public final int getShapeLength(int shapeIndex) {
        return this.shapes[shapeIndex].length >> 1;
    }

    public final boolean collidesVertically(int x, int y, int w, int h) {
        // x + 32768 rounds a 16.16 value to the nearest pixel, and shifting by 20 (16 fraction
        // bits plus 4 for 16-pixel tiles) gives the tile. For example, 0x001F8000 (31.5 pixels)
        // rounds to 32, which is tile 2.
        int col = x + 32768 >> 20;
        int rowStart = y + 32768 >> 20;
        int rowEnd = y + h + 32768 >> 20;

        if (col < 0) {
            col = 0;
        }
        if (rowStart < 0) {
            rowStart = 0;
        }
        // Clamping only narrows the loop. Any cell still outside the grid reads as solid through
        // getTileFlags.
        if (rowEnd >= this.rows) {
            rowEnd = this.rows - 1;
        }

        // Checks the single tile column under x from the top row to the bottom row of the box, and
        // returns true at the first cell with flag bit 0 set.
        for (int row = rowStart; row <= rowEnd; ++row) {
            int tile = this.getTileFlags(col, row);
            if ((tile & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    public final boolean collidesHorizontally(int x, int y, int w, int h) {
        // Mirror of collidesVertically: one tile row under y, scanned from the left column to the
        // right column of the box.
        int row = y + 32768 >> 20;
        int colStart = x + 32768 >> 20;
        int colEnd = x + w + 32768 >> 20;

        if (row < 0) {
            row = 0;
        }
        if (colStart < 0) {
            colStart = 0;
        }
        if (colEnd >= this.columns) {
            colEnd = this.columns - 1;
        }
        for (int col = colStart; col <= colEnd; ++col) {
            int tile = this.getTileFlags(col, row);
            if ((tile & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans rows upward from the tile under y, over the columns spanned by x to x + w. It stops at
     * the first row with no solid cell and returns the top edge of the row below it, (row + 1) <<
     * 20, in fixed point. If every row up to row 0 is blocked, y comes back unchanged.
     */
    public final int snapUp(int x, int y, int w, int h) {
        boolean blocked;
        int col;
        int snappedY = y;
        int rowStop = 0;
        int colLeft = x + 32768 >> 20;
        int colRight = x + w + 32768 >> 20;

        if (colLeft < 0) {
            colLeft = 0;
        }
        if (colRight >= this.columns) {
            colRight = this.columns - 1;
        }

        int startRow = y + 32768 >> 20;
        if (startRow < 0) {
            startRow = 0;
        }
        if (startRow >= this.rows) {
            startRow = this.rows - 1;
        }

        for (int row = startRow; row >= rowStop; --row) {
            int rowBlocked = 0;
            // This inner loop has no break, so it checks every column even after finding a block;
            // the result is the same as in the other snap methods.
            for (col = colLeft; col <= colRight; ++col) {
                blocked = (this.getTileFlags(col, row) & 1) != 0;
                if (!blocked) continue;
                rowBlocked = 1;
            }
            if (rowBlocked != 0) continue;
            snappedY = row + 1 << 20;
            break;
        }
        return snappedY;
    }

    /**
     * Scans rows downward from the tile under y to the last row. It returns the top edge of the
     * first row whose spanned columns are all free, or y unchanged if none is.
     */
    public final int snapDown(int x, int y, int w, int h) {
        boolean blocked;
        int snappedY = y;
        int colLeft = x + 32768 >> 20;
        int colRight = x + w + 32768 >> 20;
        int rowStop = this.rows - 1;

        if (colLeft < 0) {
            colLeft = 0;
        }
        if (colRight >= this.columns) {
            colRight = this.columns - 1;
        }

        int startRow = y + 32768 >> 20;
        if (startRow < 0) {
            startRow = 0;
        }
        if (startRow >= this.rows) {
            startRow = this.rows - 1;
        }

        for (int row = startRow; row <= rowStop; ++row) {
            boolean rowBlocked = false;
            for (int col = colLeft; col <= colRight; ++col) {
                blocked = (this.getTileFlags(col, row) & 1) != 0;
                if (!blocked) continue;
                rowBlocked = true;
                break;
            }
            if (rowBlocked) continue;
            snappedY = row << 20;
            break;
        }
        return snappedY;
    }

    /**
     * Scans columns rightward from the tile under x, over the rows spanned by y to y + h. It
     * returns the left edge of the first fully free column, or x if every column to the map edge
     * is blocked.
     */
    public final int snapRight(int x, int y, int w, int h) {
        boolean blocked;
        int row;
        int snappedX = x;
        int colStop = this.columns - 1;
        int rowTop = y + 32768 >> 20;
        int rowBottom = y + h + 32768 >> 20;

        if (rowTop < 0) {
            rowTop = 0;
        }
        if (rowBottom >= this.rows) {
            rowBottom = this.rows - 1;
        }

        int startCol = x + 32768 >> 20;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startCol > colStop) {
            startCol = colStop;
        }

        for (int col = startCol; col <= colStop; ++col) {
            boolean columnBlocked = false;
            for (row = rowTop; row <= rowBottom; ++row) {
                blocked = (this.getTileFlags(col, row) & 1) != 0;
                if (!blocked) continue;
                columnBlocked = true;
                break;
            }
            if (columnBlocked) continue;
            snappedX = col << 20;
            break;
        }
        return snappedX;
    }

    /**
     * Scans columns leftward to column 0 and returns the right edge, (col + 1) << 20, of the first
     * fully free column, or x unchanged if all are blocked.
     */
    public final int snapLeft(int x, int y, int w, int h) {
        boolean blocked;
        int row;
        int snappedX = x;
        int colStop = this.columns - 1;
        int rowTop = y + 32768 >> 20;
        int rowBottom = y + h + 32768 >> 20;

        if (rowTop < 0) {
            rowTop = 0;
        }
        if (rowBottom >= this.rows) {
            rowBottom = this.rows - 1;
        }

        int startCol = x + 32768 >> 20;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startCol > colStop) {
            startCol = colStop;
        }

        for (int col = startCol; col >= 0; --col) {
            boolean columnBlocked = false;
            for (row = rowTop; row <= rowBottom; ++row) {
                blocked = (this.getTileFlags(col, row) & 1) != 0;
                if (!blocked) continue;
                columnBlocked = true;
                break;
            }
            if (columnBlocked) continue;
            snappedX = col + 1 << 20;
            break;
        }
        return snappedX;
    }

    /**
     * Groups are kept in stream order, and readGroups also gives each one its array position as
     * its index.
     */
    public final SegmentTimeline getTimeline(int groupIndex) {
        return this.groups[groupIndex];
    }
}
