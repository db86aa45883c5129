/*
 * Plays a chain of SpriteTable segments as one timeline, keeping a shared distance that grows by
 * delta times speedScale. Each segment uses local time, the distance minus where the segment
 * began; when that reaches the segment's duration, advancing moves to the next segment, whose
 * start is the end point of the previous one. A new SequencePlayer is made per object on each
 * segment; objects start once their segment fires them, and then are advanced and painted at
 * sampled positions. Segments must be allocated and added, and start called, before update or
 * paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SegmentTimeline {
    private int index = -1;
    private boolean started;
    private int elapsed = 0;
    private int originX = -1;
    private int originY = -1;
    private int anchorX = -1;
    private int anchorY = -1;
    private int distance = 0;
    private int segmentStart = 0;
    private int speedScale = 1;
    private int segmentIndex = 0;
    private int segmentCount = 0;
    private SpriteTable[] segments;
    private SequencePlayer[] sprites;
    private AsyncLoader listener = null;

    SegmentTimeline() {
        started = false;
    }

    final void setIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    public final void setListener(AsyncLoader listener) {
        this.listener = listener;
    }

    /**
     * Resets the fill count; addSegment ignores segments beyond this count.
     */
    final void allocateSegments(int count) {
        segmentCount = 0;
        segments = new SpriteTable[count];
    }

    final void addSegment(SpriteTable segment) {
        if (segmentCount < segments.length) {
            segments[segmentCount] = segment;
            segmentCount++;
        }
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    public final void start(boolean enabled) {
        started = true;
        segmentIndex = -1;
        distance = 0;
        // Each segment loops over the full array, so all slots must have been filled by
        // addSegment.
        for (int i = 0; i < segments.length; i++) {
            segments[i].resetFlags();
        }
        advanceSegment();
    }

    public final void update(int delta) {
        if (!isFinished()) {
            int step = delta * speedScale;
            // At the end of a segment, distance stops growing; advancing from here runs only while
            // started is false.
            if (isSegmentDone()) {
                if (!started) {
                    advanceSegment();
                }
            } else {
                distance += step;
            }
            moveSprites(step);
        }
    }

    private void moveSprites(int step) {
        // Local time within the current segment; objects not yet active are offered the chance to
        // fire at this time every tick.
        int offset = distance - segmentStart;
        SpriteTable currentSegment = currentSegment();
        for (int i = 0; i < currentSegment.getObjectCount(); i++) {
            if (!currentSegment.isActive(i)) {
                currentSegment.tryFire(sprites[i], i, offset);
            }
            if (currentSegment.isActive(i)) {
                sprites[i].advance(step);
            }
        }
        // Music cues fire only at normal speed, so a scaled-up timeline plays silently.
        if (listener != null && speedScale == 1) {
            currentSegment.fireMusicCues(offset, step, listener);
        }
    }

    private boolean isFinished() {
        return segmentIndex >= segments.length;
    }

    public final boolean isSegmentDone() {
        return currentSegment().getSegmentDuration() <= distance - segmentStart;
    }

    public final boolean advanceSegment() {
        if (segmentIndex >= 0) {
            SpriteTable currentSegment = currentSegment();
            // The previous segment's end point becomes the origin for the next one, chaining
            // positions across segments.
            setOrigin(currentSegment.sampleX(currentSegment.getSegmentDuration()), currentSegment.sampleY(currentSegment.getSegmentDuration(), 0));
        }
        segmentIndex++;
        if (segmentIndex >= segments.length) {
            return false;
        }
        // Returns false past the last segment, leaving segmentIndex at the array length so
        // isFinished holds.
        segmentStart = distance;
        SpriteTable spriteTable = segments[segmentIndex];
        spriteTable.setStartPosition(originX, originY);
        spriteTable.setAnchorPosition(anchorX, anchorY);
        int objectCount = spriteTable.getObjectCount();
        sprites = new SequencePlayer[objectCount];
        for (int i = 0; i < objectCount; i++) {
            sprites[i] = new SequencePlayer();
        }
        // A zero step fires any objects due at local time 0 without moving them.
        moveSprites(0);
        return true;
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        int time = distance - segmentStart;
        SpriteTable currentSegment = currentSegment();
        // Underlays are drawn for all objects before any sprite, so no sprite is covered by
        // another object's underlay.
        for (int i = 0; i < currentSegment.getObjectCount(); i++) {
            if (currentSegment.isVisible(i, time)) {
                Renderer.drawFrame(graphics, currentSegment.getUnderlaySequence(i), 0, currentSegment.getObjectX(i, time) + offsetX, currentSegment.getObjectY(i, time) + offsetY);
            }
        }
        for (int i = 0; i < currentSegment.getObjectCount(); i++) {
            if (currentSegment.isVisible(i, time)) {
                sprites[i].paint(graphics, currentSegment.getObjectX(i, time) + offsetX, currentSegment.getObjectY(i, time) + offsetY);
            }
        }
    }

    public final int getCurrentX() {
        int time = distance - segmentStart;
        if (isFinished()) {
            // Once finished, positions come from the last segment at the time since its start.
            return segments[segments.length - 1].sampleX(time);
        }
        return segments[segmentIndex].sampleX(time);
    }

    public final int getCurrentY() {
        int time = distance - segmentStart;
        if (isFinished()) {
            return segments[segments.length - 1].sampleY(time, 0);
        }
        return segments[segmentIndex].sampleY(time, 0);
    }

    /**
     * Clamps to the last segment after the timeline ends, so paint and sampling stay in range.
     */
    public final SpriteTable currentSegment() {
        int current = segmentIndex;
        if (isFinished()) {
            current = segments.length - 1;
        }
        return segments[current];
    }
}
