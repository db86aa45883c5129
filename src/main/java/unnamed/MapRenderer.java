/*
 * Loads a per-frame scene description from a binary stream and paints it. Each frame owns a slice
 * of cells, anchor segments, keyframes and draw commands, and offset arrays of frameCount + 1
 * entries locate those slices. readData fills every slice in one pass. paintCommands copies a
 * frame's segments into a scratch array, animates them from the keyframes at the given phase, then
 * walks the command list, turning each command's anchor points into screen positions before
 * drawing rectangles, text, images, tiles or sprites. tick and reset drive the clock behind
 * scrolling text, updateSprites advances the sprite pool and rewinds its cursor, and setScene must
 * supply the GameState before any command that queries it is painted.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
    /**
     * Flat RGB triples, three entries per colour, indexed by fillPaletteRect as paletteIndex * 3.
     */
    private int[] palette;
    private int[] imageIds;
    /**
     * Parallel to imageIds; an entry stays null if its load fails, and image commands skip null
     * entries.
     */
    private Image[] images;
    /**
     * Per-frame start positions into cells; entry f + 1 is the end of frame f, so there is one
     * more entry than frames.
     */
    private short[] cellOffsets;
    private short[] segmentOffsets;
    /**
     * Cursor into sprites for type-3 commands, rewound to 0 only by updateSprites.
     */
    private int spriteIndex;
    /**
     * Three shorts per cell: a value, a type, and a third short that the finders skip.
     */
    private short[] cells;
    /**
     * Four shorts per record as loaded: base X, base Y, then X and Y offsets scaled by layoutX and
     * layoutY.
     */
    private short[] segments;
    /**
     * Scratch copy that paintCommands animates, so the loaded segments keep their base values
     * across paints.
     */
    private short[] workSegments;
    private short[] keyframeOffsets;
    /**
     * Three shorts per keyframe: packed segment index and interpolation type, phase, target value.
     */
    private short[] keyframes;
    private SequencePlayer[] sprites;
    private short[] commands;
    private short[] commandOffsets;
    private TextPager host;
    private GameState scene;
    private int elapsed;
    private int warmup;
    /**
     * Indexed by command type: 1 means the command reads one anchor record (4 shorts) from
     * workSegments, 2 means it reads two (8 shorts).
     */
    private static final int[] commandPointCounts;
    /**
     * Number of argument shorts that follow each command type; these must match what readData
     * stores per type, or paintCommands loses its place in the stream.
     */
    private static final int[] commandSizes;

    static {
        int[] pointCounts = new int[14];
        commandPointCounts = pointCounts;
        pointCounts[2] = 1;
        pointCounts[8] = 1;
        pointCounts[12] = 1;
        pointCounts[3] = 1;
        pointCounts[4] = 1;
        pointCounts[5] = 1;
        pointCounts[1] = 2;
        pointCounts[0] = 2;
        pointCounts[7] = 2;
        pointCounts[6] = 2;
        pointCounts[10] = 2;
        pointCounts[13] = 2;
        pointCounts[9] = 1;
        pointCounts[11] = 2;
        int[] sizes = new int[14];
        commandSizes = sizes;
        sizes[2] = 1;
        sizes[8] = 1;
        sizes[12] = 5;
        sizes[3] = 1;
        sizes[4] = 3;
        sizes[5] = 3;
        sizes[1] = 1;
        sizes[0] = 1;
        sizes[7] = 4;
        sizes[6] = 4;
        sizes[10] = 5;
        sizes[13] = 2;
        sizes[9] = 3;
        sizes[11] = 7;
    }

    /**
     * If reading fails the IOException is swallowed and image loading is skipped, leaving later
     * arrays unset.
     */
    public MapRenderer(DataInputStream dIn, TextPager host, ImageResources imageBank) {
        this.host = host;
        try {
            readData(dIn);
            // Images are loaded only after readData, because imageIds and images are sized there.
            for (int k = 0; k < this.imageIds.length; ++k) {
                this.images[k] = ImageResources.loadImage(this.imageIds[k]);
            }
        } catch (IOException e) {}
    }

    /**
     * Reads a header (frame count, palette, image ids, four totals that size the flat arrays) and
     * then each frame's commands, cells, segments and keyframes into shared arrays, recording
     * where each frame's slice begins.
     */
    private final void readData(DataInputStream dIn) throws IOException {
        byte frameCount = dIn.readByte();
        // The count byte is in colours; each colour takes three unsigned bytes, so 4 colours give
        // 12 entries.
        int paletteSize = dIn.readByte() * 3;
        this.palette = new int[paletteSize];
        for (int k = 0; k < paletteSize; ++k) {
            this.palette[k] = dIn.readUnsignedByte();
        }
        byte imageCount = dIn.readByte();
        this.imageIds = new int[imageCount];
        this.images = new Image[imageCount];
        for (int k = 0; k < imageCount; ++k) {
            this.imageIds[k] = readShortOrDefault(dIn);
        }
        short commandTotal = dIn.readShort();
        short segmentTotal = dIn.readShort();
        short keyframeTotal = dIn.readShort();
        short cellTotal = dIn.readShort();
        // frameCount + 1 entries so the end of the last frame can be stored after the loop.
        this.cellOffsets = new short[frameCount + 1];
        this.segmentOffsets = new short[frameCount + 1];
        this.keyframeOffsets = new short[frameCount + 1];
        this.commandOffsets = new short[frameCount + 1];
        this.cells = new short[cellTotal];
        this.commands = new short[commandTotal];
        this.segments = new short[segmentTotal];
        this.workSegments = new short[segmentTotal];
        this.keyframes = new short[keyframeTotal];
        short cellPos = 0;
        short segPos = 0;
        short keyframePos = 0;
        short cmdPos = 0;
        int frame;
        // The stream gives the command and cell counts first, but reads the commands themselves
        // last in each frame.
        for (frame = 0; frame < frameCount; ++frame) {
            this.cellOffsets[frame] = cellPos;
            this.segmentOffsets[frame] = segPos;
            this.keyframeOffsets[frame] = keyframePos;
            this.commandOffsets[frame] = cmdPos;
            byte commandCount = dIn.readByte();
            byte cellCount = dIn.readByte();
            for (int k = 0; k < cellCount; ++k) {
                // Each cell is stored as three shorts: a short value and two signed bytes.
                this.cells[cellPos++] = dIn.readShort();
                this.cells[cellPos++] = dIn.readByte();
                this.cells[cellPos++] = dIn.readByte();
            }
            byte segmentCount = dIn.readByte();
            for (int k = 0; k < segmentCount; ++k) {
                // The two coordinates are signed shorts and the two offsets are unsigned bytes
                // from 0 to 255.
                this.segments[segPos++] = dIn.readShort();
                this.segments[segPos++] = dIn.readShort();
                this.segments[segPos++] = (short) dIn.readUnsignedByte();
                this.segments[segPos++] = (short) dIn.readUnsignedByte();
            }
            short keyframeCount = dIn.readShort();
            for (int k = 0; k < keyframeCount; ++k) {
                // Segment index with the interpolation type in the top two bits, then time and value
                this.keyframes[keyframePos] = dIn.readShort();
                // The byte is shifted into bits 14 and 15, so the index must fit in 14 bits; the
                // cast back to short may make the entry negative, which paintCommands masks away.
                this.keyframes[keyframePos++] |= dIn.readByte() << 14;
                this.keyframes[keyframePos++] = dIn.readShort();
                this.keyframes[keyframePos++] = dIn.readShort();
            }
            for (int k = 0; k < commandCount; ++k) {
                final byte kind = dIn.readByte();
                // The type is stored in front of its arguments, so the painter reads the type and
                // then skips commandSizes[type] shorts.
                this.commands[cmdPos++] = kind;
                switch (kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 8:
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        break;
                    case 3:
                        this.commands[cmdPos++] = readShortOrDefault(dIn);
                        break;
                    case 4:
                        this.commands[cmdPos++] = readShortOrDefault(dIn);
                        this.commands[cmdPos++] = dIn.readShort();
                        this.commands[cmdPos++] = dIn.readShort();
                        break;
                    case 5:
                        this.commands[cmdPos++] = dIn.readShort();
                        this.commands[cmdPos++] = dIn.readShort();
                        this.commands[cmdPos++] = readShortOrDefault(dIn);
                        break;
                    case 6:
                        this.commands[cmdPos++] = dIn.readShort();
                        this.commands[cmdPos++] = dIn.readShort();
                        this.commands[cmdPos++] = readShortOrDefault(dIn);
                        this.commands[cmdPos++] = dIn.readByte();
                        break;
                    case 7:
                        this.commands[cmdPos++] = readShortOrDefault(dIn);
                        this.commands[cmdPos++] = dIn.readShort();
                        this.commands[cmdPos++] = readShortOrDefault(dIn);
                        this.commands[cmdPos++] = dIn.readByte();
                        break;
                    case 9:
                        this.commands[cmdPos++] = dIn.readShort();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        break;
                    case 10:
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        break;
                    case 11:
                        this.commands[cmdPos++] = dIn.readShort();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        break;
                    case 12:
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        break;
                    case 13:
                        this.commands[cmdPos++] = readShortOrDefault(dIn);
                        this.commands[cmdPos++] = (short) dIn.readUnsignedByte();
                        break;
                    // An unknown type stores no arguments; painting it would then index past the
                    // 14-entry tables.
                    default:
                        break;
                }
            }
        }
        // frame equals frameCount here, so this writes the end marker that closes the last frame's
        // range.
        this.cellOffsets[frame] = cellPos;
        this.segmentOffsets[frame] = segPos;
        this.keyframeOffsets[frame] = keyframePos;
        this.commandOffsets[frame] = cmdPos;
        // A fixed pool of 16 players shared by all type-3 commands of a paint pass.
        this.sprites = new SequencePlayer[16];
        for (int k = 0; k < this.sprites.length; ++k) {
            this.sprites[k] = new SequencePlayer();
        }
    }

    /**
     * Returns -1 instead of throwing when the stream cannot supply a short, for example at its
     * end.
     */
    private static short readShortOrDefault(DataInputStream dIn) {
        try {
            return dIn.readShort();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Commands of types 1, 2, 5, 6 and 13 call into scene, so this must run before such commands
     * are painted.
     */
    public final void setScene(GameState scene) {
        this.scene = scene;
    }

    /**
     * Scans the frame's cells and returns the value of the ordinal-th cell whose type is 0,
     * counting from zero; for cells (5,0),(9,2),(7,0) and ordinal 1 it returns 7, and -1 if there
     * are too few.
     */
    public final int findNthValue(int frameIndex, int ordinal) {
        short start = this.cellOffsets[frameIndex];
        short end = this.cellOffsets[frameIndex + 1];
        int found = 0;
        int pos = start;
        while (pos < end) {
            short value = this.cells[pos++];
            int type = this.cells[pos++];
            // Skips the third short of the cell.
            ++pos;
            if (type == 0) {
                if (found == ordinal) {
                    return value;
                }
                ++found;
            }
        }
        return -1;
    }

    /**
     * Returns the first type-2 cell value, in stream order, that is at least minValue, or -1; this
     * is the first match, not the smallest.
     */
    public final int findValueAtLeast(int frameIndex, int minValue) {
        short start = this.cellOffsets[frameIndex];
        short end = this.cellOffsets[frameIndex + 1];
        int pos = start;
        while (pos < end) {
            short value = this.cells[pos++];
            int type = this.cells[pos++];
            ++pos;
            if (type == 2 && value >= minValue) {
                return value;
            }
        }
        return -1;
    }

    /**
     * The 500 units of warmup must be consumed by tick before elapsed starts to grow, so scrolling
     * text holds still after a reset.
     */
    public final void reset() {
        this.elapsed = 0;
        this.warmup = 500;
    }

    /**
     * While warmup is positive each call only subtracts delta; the call that brings it to zero or
     * below still adds nothing to elapsed.
     */
    public final void tick(int delta) {
        if (this.warmup > 0) {
            this.warmup -= delta;
            return;
        }
        // elapsed keeps its whole part in the upper 16 bits, which drawItem reads with elapsed >>
        // 16.
        this.elapsed += FixedMath.mul(delta << 16, 1092);
    }

    public final void updateSprites(int delta) {
        for (SequencePlayer sequencePlayer : this.sprites) {
            sequencePlayer.advance(delta);
        }
        // Rewinding here lets the next paint pass hand the pool out from the start again; at most
        // 16 type-3 commands may be painted between calls.
        this.spriteIndex = 0;
    }

    public final void resetSprites() {
        for (SequencePlayer sequencePlayer : this.sprites) {
            sequencePlayer.setSequence(0, 16);
            sequencePlayer.stopPlaying(false);
        }
    }

    /**
     * Adds offset/255 of scale to base with integer division, e.g. base 10, offset 128, width 240
     * gives 10 + 30720 / 255 = 130.
     */
    private static int layoutX(int base, int offset, int scale) {
        return base + scale * offset / 255;
    }

    /**
     * Same formula as layoutX, applied with the height as scale.
     */
    private static int layoutY(int base, int offset, int scale) {
        return base + scale * offset / 255;
    }

    /**
     * Animates the frame's segment values for phase, then draws each command of the frame in
     * stream order; width and height scale the segment offsets and screenX and screenY translate
     * every point.
     */
    public final void paintCommands(Graphics g, int frameIndex, int screenX, int screenY, int width, int height,
            int phase) {
        // --- Keyframe interpolation ---
        int segStart = this.segmentOffsets[frameIndex];
        // Both arrays share segStart, so each frame's scratch values sit at the same positions as
        // its loaded ones.
        int segCount = this.segmentOffsets[frameIndex + 1] - segStart;
        System.arraycopy(this.segments, segStart, this.workSegments, segStart, segCount);

        int keyframe = this.keyframeOffsets[frameIndex];
        int keyframeEnd = this.keyframeOffsets[frameIndex + 1];

        int prevIndex = -1;
        int prevPhase = 0;
        int prevValue = -1;

        // Keyframes for one segment index are expected to be consecutive and in rising phase
        // order; a change of index starts a new track.
        while (keyframe < keyframeEnd) {
            int packed = this.keyframes[keyframe++];
            int interpolation = (packed >> 14) & 3;
            int index = packed & 0x3FFF;
            short curPhase = this.keyframes[keyframe++];
            int curValue = this.keyframes[keyframe++];

            // Previous track ended before the phase: hold its last value
            if (index != prevIndex) {
                // The track just finished had its last keyframe before phase, so its final value
                // is held.
                if (prevPhase < phase && prevIndex != -1) {
                    this.workSegments[segStart + prevIndex] = (short) prevValue;
                }
            }

            // Start a new track
            if (index != prevIndex) {
                // Each track begins from an implicit keyframe at phase 0 holding the segment's
                // current value.
                prevPhase = 0;
                prevValue = this.workSegments[segStart + index];
            }

            // Interpolate between the previous and current keyframe
            if (curPhase == phase) {
                this.workSegments[segStart + index] = (short) curValue;
            } else if (prevPhase < phase && curPhase > phase) {
                // The top two bits select the curve: 0 holds the earlier value, 1 is linear, 2
                // uses FixedMath.smoothStep; the value 3 changes nothing.
                switch (interpolation) {
                    case 0:
                        this.workSegments[segStart + index] = (short) prevValue;
                        break;
                    case 1: {
                        int span = curPhase - prevPhase;
                        int dx = phase - prevPhase;
                        // Linear blend, e.g. prev (phase 0, value 10), current (phase 10, value
                        // 30), phase 4: (4*30 + 6*10) / 10 = 18.
                        this.workSegments[segStart + index] = (short) ((dx * curValue + (span - dx) * prevValue) / span);
                        break;
                    }
                    case 2: {
                        int t = FixedMath.smoothStep(prevPhase << 16, curPhase << 16, phase << 16);
                        // t is used as a 16.16 weight, with 65536 meaning all of the current
                        // value.
                        int inv = 65536 - t;
                        this.workSegments[segStart + index] = (short) ((inv * prevValue + t * curValue) >> 16);
                        break;
                    }
                }
            }

            prevIndex = index;
            prevPhase = curPhase;
            prevValue = curValue;
        }

        // Applies the hold rule to the last track, which no index change follows.
        if (prevPhase < phase && prevIndex != -1) {
            this.workSegments[segStart + prevIndex] = (short) prevValue;
        }

        // --- Rendering commands ---
        short[] cmd = this.commands;
        // Anchor records are taken in command order from the frame's first segment, so the segment
        // layout must match the point counts of the frame's commands.
        int segIdx = this.segmentOffsets[frameIndex];
        int cmdPos = this.commandOffsets[frameIndex];
        short cmdEnd = this.commandOffsets[frameIndex + 1];

        int drawX = 0, drawY = 0;
        int drawX2 = 0, drawY2 = 0;

        while (cmdPos < cmdEnd) {
            // After this, cmdPos points at the command's first argument, which every case below
            // reads.
            int type = cmd[cmdPos++];

            // A one-point command leaves drawX2 and drawY2 holding values from an earlier command.
            if (commandPointCounts[type] == 1) {
                // Single-point mode: blend the start point only
                short baseX = this.workSegments[segIdx++];
                short baseY = this.workSegments[segIdx++];
                drawX = layoutX(baseX, this.workSegments[segIdx++], width) + screenX;
                drawY = layoutY(baseY, this.workSegments[segIdx++], height) + screenY;
            } else {
                // Two-point mode: blend start and end points
                short baseX = this.workSegments[segIdx++];
                short baseY = this.workSegments[segIdx++];
                drawX = layoutX(baseX, this.workSegments[segIdx++], width) + screenX;
                drawY = layoutY(baseY, this.workSegments[segIdx++], height) + screenY;
                short baseX2 = this.workSegments[segIdx++];
                short baseY2 = this.workSegments[segIdx++];
                drawX2 = layoutX(baseX2, this.workSegments[segIdx++], width) + screenX;
                drawY2 = layoutY(baseY2, this.workSegments[segIdx++], height) + screenY;
            }

            short assetIndex;
            MutableString item;

            // Several cases adjust their drawing for particular argument positions in the whole
            // command stream, so moving data in the stream changes which entries get those
            // adjustments.
            switch (type) {
                case 0: // fillRect
                    // At these positions a rectangle extended 12 pixels down is filled before the
                    // normal fill below.
                    if (!(cmdPos == 963 || cmdPos == 965)) {
                        if (!(cmdPos == 977 || cmdPos == 975)) {
                            if (!(cmdPos == 971 || cmdPos == 973)) {
                                if (!(cmdPos == 606 || cmdPos == 608)) {
                                    if (!(cmdPos == 2311 || cmdPos == 2313 || cmdPos == 2305)) {
                                        if (!(cmdPos == 1447 || cmdPos == 1445 || cmdPos == 1449 || cmdPos == 1455
                                                || cmdPos == 1453)) {
                                            if (!(cmdPos == 1485 || cmdPos == 1483)) {
                                                // Zeroing both corners gives the fill below zero
                                                // width and height.
                                                if (cmdPos == 1467 || cmdPos == 1471 || cmdPos == 1473) {
                                                    drawY2 = drawY = drawX2 = drawX = 0;
                                                }
                                            } else {
                                                fillPaletteRect(g, drawX, drawY, drawX2, drawY2 + 4, cmd[cmdPos]);
                                            }
                                        } else {
                                            drawY2 = drawY = drawX2 = drawX = 0;
                                        }
                                    } else {
                                        drawY2 = drawY = drawX2 = drawX = 0;
                                    }
                                } else {
                                    drawY2 = drawY = drawX2 = drawX = 0;
                                }
                            } else {
                                drawY2 = drawY = drawX2 = drawX = 0;
                            }
                        } else {
                            // At these positions the extra rectangle extends 2 pixels up and 6
                            // down.
                            fillPaletteRect(g, drawX, drawY - 2, drawX2, drawY2 + 6, cmd[cmdPos]);
                        }
                    } else {
                        fillPaletteRect(g, drawX, drawY, drawX2, drawY2 + 12, cmd[cmdPos]);
                    }
                    // Arguments: palette index. The corners are the command's two anchor points.
                    fillPaletteRect(g, drawX, drawY, drawX2, drawY2, cmd[cmdPos]);
                    break;
                case 1: // icon between two points
                    // Arguments: a value passed to drawBoxContent with both anchor points.
                    this.scene.drawBoxContent(g, cmd[cmdPos], drawX, drawY, drawX2, drawY2);
                    break;
                case 2: // icon at a point
                    this.scene.drawIconAt(g, cmd[cmdPos], drawX, drawY);
                    break;
                case 3: // animated sprite
                    // Takes the next player in the pool and sets its sequence from the argument
                    // before painting at the anchor.
                    this.sprites[this.spriteIndex].setSequence(cmd[cmdPos], 4);
                    this.sprites[this.spriteIndex++].paint(g, drawX, drawY);
                    break;
                case 4: // drawTextById
                    // Arguments: text id, then the value used as anchor (cmdPos + 1), then a third
                    // value passed before the coordinates.
                    String str = this.host.getTextById(cmd[cmdPos]).toString();
                    if (cmdPos == 617 || cmdPos == 645) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY + 4,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 621) {
                        // These positions draw the text directly in red through Graphics rather
                        // than through the host.
                        g.setColor(255, 0, 0);
                        g.drawString(str, drawX, drawY + 8, cmd[cmdPos + 1]);
                    } else if (cmdPos == 653) {
                        g.setColor(255, 0, 0);
                        g.drawString(str, drawX, drawY + 9, cmd[cmdPos + 1]);
                    } else if (cmdPos == 625 || cmdPos == 649) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY + 12,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 629 || cmdPos == 657) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY + 16,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 633 || cmdPos == 661) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY + 20,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 637 || cmdPos == 665) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY + 24,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 2440) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY - 1,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 9) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY - 2,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 931) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY - 1,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 756) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY + 8,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 764) {
                        // This position shifts the text 40 pixels left instead of adjusting Y.
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX - 40, drawY,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 967) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY + 3,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 1558 || cmdPos == 1562 || cmdPos == 1566) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY - 7,
                                cmd[cmdPos + 1]);
                    } else if (cmdPos == 1570) {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY - 5,
                                cmd[cmdPos + 1]);
                    } else {
                        this.host.drawTextById(cmd[cmdPos], cmd[cmdPos + 2], drawX, drawY,
                                cmd[cmdPos + 1]);
                    }
                    break;
                case 5: // item text
                    // Overrides one coordinate with a fixed value for these two positions.
                    if (cmdPos == 2029) {
                        drawX = 27;
                    } else if (cmdPos == 851) {
                        drawY = 303;
                    }
                    // Arguments: item id, anchor, then the value drawAligned takes in the same
                    // slot as drawItem's font.
                    this.host.drawAligned(this.scene.getItemText(cmd[cmdPos]),
                            cmd[cmdPos + 2], drawX, drawY, cmd[cmdPos + 1]);
                    break;
                case 6: // item text in a box
                    // Arguments: item id, align, font, and animation style, passed to drawItem
                    // with both anchor points as the box.
                    item = this.scene.getItemText(cmd[cmdPos]);
                    drawItem(g, item, cmd[cmdPos + 1], cmd[cmdPos + 2], cmd[cmdPos + 3], drawX, drawY, drawX2,
                            drawY2);
                    break;
                case 7: // text in a box
                    this.host.getTextById(cmd[cmdPos]).toString();
                    // Same as type 6, but the text comes from the host by id.
                    drawItem(g, this.host.getTextById(cmd[cmdPos]), cmd[cmdPos + 1], cmd[cmdPos + 2],
                            cmd[cmdPos + 3], drawX, drawY, drawX2, drawY2);
                    break;
                case 8: // drawImage
                    // Arguments: index into images; the image is drawn with its top-left at the
                    // anchor.
                    assetIndex = cmd[cmdPos];
                    Image image;
                    if ((image = this.images[assetIndex]) != null) {
                        g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 9: // drawSprite
                    if (cmdPos == 669) {
                        drawY = drawX = 0;
                    }
                    assetIndex = cmd[cmdPos];
                    // These offsets are unsigned bytes, so the frame can only be pushed right and
                    // down by 0 to 255 pixels.
                    int deltaX = cmd[cmdPos + 1];
                    int deltaY = cmd[cmdPos + 2];
                    Renderer.drawFrame(g, assetIndex, 0, drawX + deltaX, drawY + deltaY);
                    break;
                case 10: // drawTiledImage
                    // Arguments: image index and a source rectangle; the rectangle is repeated
                    // across the box between the two anchors.
                    assetIndex = cmd[cmdPos];
                    int srcX = cmd[cmdPos + 1];
                    int srcY = cmd[cmdPos + 2];
                    int srcX2 = cmd[cmdPos + 3];
                    int srcY2 = cmd[cmdPos + 4];
                    Image tiledImage;
                    if ((tiledImage = this.images[assetIndex]) != null) {
                        int oldClipX = g.getClipX();
                        int oldClipY = g.getClipY();
                        int oldClipW = g.getClipWidth();
                        int oldClipH = g.getClipHeight();
                        int tileW = srcX2 - srcX;
                        int tileH = srcY2 - srcY;
                        // Clips to the intersection of the box and the current clip so tiles
                        // spilling past the box edge are cut off.
                        g.setClip(Math.max(drawX, oldClipX), Math.max(drawY, oldClipY),
                                Math.min(drawX2, oldClipW + oldClipX) - Math.max(drawX, oldClipX),
                                Math.min(drawY2, oldClipH + oldClipY) - Math.max(drawY, oldClipY));
                        // The loops step by the tile size, so the source rectangle needs positive
                        // width and height; e.g. a 16-pixel tile over 0 to 40 draws at 0, 16 and
                        // 32, the last cut at 40.
                        for (int y = drawY; y < drawY2; y += tileH) {
                            for (int x = drawX; x < drawX2; x += tileW) {
                                g.drawRegion(tiledImage, srcX, srcY, tileW, tileH, 0, x, y, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // Restoring the earlier clip keeps it from leaking into later commands.
                        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                    }
                    break;
                case 11: // tiled sprite
                    if (cmdPos == 2071) {
                        // For this position the tiled area extends 6 pixels further down.
                        tileFrame(g, drawX, drawY, drawX2, drawY2 + 6, cmd[cmdPos], cmd[cmdPos + 1],
                                cmd[cmdPos + 2], cmd[cmdPos + 3], cmd[cmdPos + 4], cmd[cmdPos + 5],
                                cmd[cmdPos + 6]);
                    } else {
                        tileFrame(g, drawX, drawY, drawX2, drawY2, cmd[cmdPos], cmd[cmdPos + 1],
                                cmd[cmdPos + 2], cmd[cmdPos + 3], cmd[cmdPos + 4], cmd[cmdPos + 5],
                                cmd[cmdPos + 6]);
                    }
                    break;
                case 12: // drawPartialImage
                    // Arguments: image index and a crop rectangle in image pixels.
                    assetIndex = cmd[cmdPos];
                    int cropX = cmd[cmdPos + 1];
                    int cropY = cmd[cmdPos + 2];
                    int cropX2 = cmd[cmdPos + 3];
                    int cropY2 = cmd[cmdPos + 4];
                    Image croppedImage;
                    if ((croppedImage = this.images[assetIndex]) != null) {
                        // The crop is clamped to the image bounds before drawRegion is called.
                        int left = Math.max(cropX, 0);
                        int top = Math.max(cropY, 0);
                        int right = Math.min(cropX2, croppedImage.getWidth());
                        int bottom = Math.min(cropY2, croppedImage.getHeight());
                        if (left >= 0 && right <= croppedImage.getWidth() && top >= 0) {
                            croppedImage.getHeight();
                        }
                        g.drawRegion(croppedImage, left, top, right - left, bottom - top, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 13: // sprite frame chosen by game state
                    int iconIndex;
                    // getIconTime returning -1 means nothing is drawn; otherwise its result is the
                    // frame passed to drawSpriteFrame, with the box given as width and height.
                    if ((iconIndex = this.scene.getIconTime(cmd[cmdPos + 1])) != -1) {
                        Renderer.drawSpriteFrame(g, cmd[cmdPos], drawX, drawY, drawX2 - drawX, drawY2 - drawY,
                                iconIndex);
                    }
                    break;
            }

            // Skips the argument shorts so cmdPos lands on the next command's type.
            cmdPos += commandSizes[type];
        }
    }

    // === Command helpers ===

    private void fillPaletteRect(Graphics g, int x1, int y1, int x2, int y2, int paletteIndex) {
        // Three palette entries make one colour, so index 2 reads entries 6, 7 and 8.
        g.setColor(this.palette[paletteIndex * 3], this.palette[paletteIndex * 3 + 1],
                this.palette[paletteIndex * 3 + 2]);
        // Width and height are differences of corners, so equal corners fill nothing.
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Repeats frame 0 of a sequence across the box, each copy shifted by the offsets; the source
     * rectangle only sets the step between copies and must have positive size.
     */
    private static void tileFrame(Graphics g, int x1, int y1, int x2, int y2, int sequence,
            int offsetX, int offsetY, int srcX, int srcY, int srcX2, int srcY2) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int tileWidth = srcX2 - srcX;
        int tileHeight = srcY2 - srcY;
        // Intersects the box with the existing clip and restores the old clip after the loop.
        g.setClip(Math.max(x1, oldClipX), Math.max(y1, oldClipY),
                Math.min(x2, oldClipW + oldClipX) - Math.max(x1, oldClipX),
                Math.min(y2, oldClipH + oldClipY) - Math.max(y1, oldClipY));
        for (int ty = y1; ty < y2; ty += tileHeight) {
            for (int tx = x1; tx < x2; tx += tileWidth) {
                Renderer.drawFrame(g, sequence, 0, tx + offsetX, ty + offsetY);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    private void drawItem(Graphics g, MutableString item, int align, int font, int animStyle,
            int x1, int y1, int x2, int y2) {
        // An empty string draws nothing, even with a marquee style.
        if (item.length() == 0)
            return;

        // Style 1 draws a single line, scrolling when it is too wide; any other style wraps the
        // text inside the box.
        if (animStyle == 1) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();

            // Text wider than the box scrolls as a marquee
            int textWidth = this.host.getTextWidth(item, font);
            if (textWidth >= x2 - x1) {
                // The 30 extra pixels are the gap before the text repeats.
                int repeatWidth = textWidth + 30;
                // With textWidth 100 the period is 130; elapsed >> 16 = 150 gives offset 20, so
                // copies are drawn at x1 - 20 and x1 + 110.
                int offset = (this.elapsed >> 16) % repeatWidth;
                g.setClip(x1, y1, x2 - x1, y2 - y1);
                this.host.drawAligned(item, font, x1 - offset, y1, Graphics.TOP | Graphics.LEFT);
                // A second copy one period later fills the gap as the first scrolls out of the
                // box.
                this.host.drawAligned(item, font, x1 - offset + repeatWidth, y1, Graphics.TOP | Graphics.LEFT);
                g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            } else {
                // Text that fits is centred between the box edges.
                this.host.drawAligned(item, font, (x1 + x2) / 2, y1, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            this.host.drawWrappedInBox(item, font, x1, y1, x2 - x1, y2 - y1,
                    align);
        }
    }
}
