/*
 * Holds one timed scripted scene as flat int arrays with fixed strides: four ints per path link,
 * eleven per object, six per segment and three per music cue. Each allocate method must run before
 * its add method; it resets the count and fills the array with -1, and adds past capacity are
 * dropped. During play, sampleX and sampleY walk the links to place a mover, tryFire, isVisible
 * and getObjectX/Y drive each object, and fireMusicCues requests cue loads. resetFlags clears the
 * fired markers so the scene can run again.
 */
package unnamed;

public final class SpriteTable
{
    private int promptId;
    private int segmentDuration;
    /**
     * Each link holds x, y, move time and hold time. An x or y of -1 means the anchor position and
     * -2 means the start position.
     */
    private int[] links;
    /**
     * Each object holds a sequence with bit 14 set when mirrored, then looping, x0, y0, x1, y1,
     * start time, duration, linger, a fired marker in slot 9, and an underlay sequence.
     */
    private int[] objects;
    private int[] segments;
    /**
     * Each cue holds a load key, a time and a fired marker.
     */
    private int[] musicCues;
    private int linkCount = 0;
    private int objectCount = 0;
    private int segmentCount = 0;
    private int musicCueCount = 0;
    private int startX = -1;
    private int startY = -1;
    private int anchorX = -1;
    private int anchorY = -1;

    /**
     * An object counts as active only after tryFire has set slot 9 to 1; allocation, addObject and
     * resetFlags leave it at -1.
     */
    public final boolean isActive(int index)
    {
        if (this.objects[index * 11 + 9] > 0)
          return true;
        else
          return false;
    }

    public final void resetFlags()
    {
        for (int i = 0; i < this.objectCount; i++)
        {
          int base = i * 11;
          this.objects[base + 9] = -1;
        }

        for (int i = 0; i < this.musicCueCount; i++)
        {
          int base = i * 3;
          this.musicCues[base + 2] = -1;
        }
    }

    public final void allocateLinks(int count)
    {
        this.linkCount = 0;
        this.links = new int[count << 2];

        for (int i = 0; i < this.links.length; i++)
          this.links[i] = -1;
    }

    public final void allocateObjects(int count)
    {
        this.objectCount = 0;
        this.objects = new int[count * 11];

        for (int i = 0; i < this.objects.length; i++)
          this.objects[i] = -1;
    }

    public final void allocateSegments(int count)
    {
        this.segmentCount = 0;
        this.segments = new int[count * 6];

        for (int i = 0; i < this.segments.length; i++)
          this.segments[i] = -1;
    }

    public final void allocateMusicCues(int count)
    {
        this.musicCueCount = 0;
        this.musicCues = new int[count * 3];

        for (int i = 0; i < this.musicCues.length; i++)
          this.musicCues[i] = -1;
    }

    public final void addLink(int x, int y, int moveTime, int holdTime)
    {
        int maxLinks = this.links.length / 4;

        if (this.linkCount < maxLinks)
        {
            int base = this.linkCount << 2;
            this.links[base] = x;
            this.links[base + 1] = y;
            this.links[base + 2] = moveTime;
            this.links[base + 3] = holdTime;
            this.linkCount++;
        }
    }

    public final void addObject(int sequence, int x0, int y0, int x1, int y1, int startTime, int duration, int linger, int looping, int mirrored, int underlaySequence)
    {
        int maxObjects = this.objects.length / 11;

        if (this.objectCount < maxObjects)
        {
            int base = this.objectCount * 11;
            // The mirror flag is packed into bit 14 of the sequence, so sequence ids must stay
            // below 16384 to keep the two apart.
            this.objects[base] = sequence | (mirrored > 0 ? 1 << 14 : 0);
            this.objects[base + 1] = looping;
            this.objects[base + 2] = x0;
            this.objects[base + 3] = y0;
            this.objects[base + 4] = x1;
            this.objects[base + 5] = y1;
            this.objects[base + 6] = startTime;
            this.objects[base + 7] = duration;
            this.objects[base + 8] = linger;
            this.objects[base + 9] = -1;
            this.objects[base + 10] = underlaySequence;
            this.objectCount++;
        }
    }

    public final void addSegment(int x0, int y0, int x1, int y1, int nTicks, int nRiseTicks)
    {

        int maxSegments = this.segments.length / 6;
        if (this.segmentCount < maxSegments) {
            int base = this.segmentCount * 6;
            this.segments[base] = x0;
            this.segments[base + 1] = y0;
            this.segments[base + 2] = x1;
            this.segments[base + 3] = y1;
            this.segments[base + 4] = nTicks;
            this.segments[base + 5] = nRiseTicks;
            this.segmentCount++;
            return;
        }

        return;
    }

    public final void addMusicCue(int loadKey, int time)
    {
        int maxMusicCues = this.musicCues.length / 3;
        if (this.musicCueCount < maxMusicCues) {
            int base = this.musicCueCount * 3;
            this.musicCues[base] = loadKey;
            this.musicCues[base + 1] = time;
            this.musicCues[base + 2] = -1;
            this.musicCueCount++;
            return;
        }

        return;
    }

    public final void setStartPosition(int x, int y)
    {
        this.startX = x;
        this.startY = y;
    }

    public final void setAnchorPosition(int x, int y)
    {
        this.anchorX = x;
        this.anchorY = y;
    }

    public final void setPromptId(int id)
    {
        this.promptId = id;
    }

    public final void setSegmentDuration(int ticks)
    {
        this.segmentDuration = ticks;
    }

    public final int getPromptId()
    {
        return this.promptId;
    }

    public final int getSegmentDuration()
    {
        return this.segmentDuration;
    }

    public final int getObjectCount()
    {
        return this.objectCount;
    }

    /**
     * Walks the links, summing move plus hold times, until it reaches the first link whose end
     * time is at or after time. It keeps that link's resolved x and the previous one, then
     * interpolates over that link's move time only. For example, take startX 10, link 0 at x 50
     * with move 10 and hold 5, and link 1 at -1 with anchorX 80 and move 20. Time 20 falls in link
     * 1 with a window of 15 to 35, so f is 0.25 and the result is about 57. At least one link is
     * required.
     */
    public final int sampleX(int time)
    {
        int i = 0;
        int accumulated = 0;
        int accumulatedPrev = 0;
        int prev = this.links[0];
        int value = prev;

        do
        {
            int len;
            if (i >= this.linkCount)
              break;

            len = this.links[(i << 2) + 2];
            int gap = this.links[(i << 2) + 3];
            accumulatedPrev = accumulated;
            accumulated += len + gap;
            prev = value;
            value = this.links[i << 2];
            if (value == -1)
                value = this.anchorX;
            else
            if (value == -2)
                value = this.startX;

            if (time <= accumulated)
                break;

            i++;
        } while (true);

        // When the first link has a move time, motion starts from the start position; otherwise
        // prev keeps link 0's raw x, which may be a sentinel.
        if (i == 0 && this.links[2] > 0)
            prev = this.startX;

        // A time past the last link leaves i at linkCount, and clamping reuses the last link's
        // window and values.
        if (i >= this.linkCount)
          i = this.linkCount - 1;

        int f = FixedMath.linearStep(accumulatedPrev << 16,
                                 (accumulatedPrev + this.links[(i << 2) + 2]) << 16,
                                 time << 16);

        int interpolated = FixedMath.mul(prev << 16, 65536 - f);
        interpolated += FixedMath.mul(value << 16, f);

        return interpolated >> 16;
    }

    /**
     * Same walk as sampleX on the y slots. surfaceY is added only to values resolved from the
     * anchor or start sentinels, not to literal y values.
     */
    public final int sampleY(int time, int surfaceY)
    {
        int i = 0;
        int accumulated = 0;
        int accumulatedPrev = 0;
        int prev = this.links[1];
        int value = prev;

        do
        {
            int len;

            if (i >= this.linkCount)
              break;

            len = this.links[(i << 2) + 2];
            int gap = this.links[(i << 2) + 3];
            accumulatedPrev = accumulated;
            accumulated += len + gap;
            prev = value;
            value = this.links[(i << 2) + 1];
            if (value == -1)
                value = this.anchorY + surfaceY;
            else
            if (value == -2)
                value = this.startY + surfaceY;

            if (time <= accumulated)
                break;

            i++;
        } while (true);

        if (i == 0 && this.links[2] > 0)
            prev = this.startY + surfaceY;

        if (i >= this.linkCount)
          i = this.linkCount - 1;

        int f = FixedMath.linearStep(accumulatedPrev << 16,
                                 (accumulatedPrev + this.links[(i << 2) + 2]) << 16,
                                 time << 16);

        int interpolated = FixedMath.mul(prev << 16, 65536 - f);
        interpolated += FixedMath.mul(value << 16, f);

        return interpolated >> 16;
    }

    /**
     * Once time reaches the object's start, sets its sequence on the player in mode 16, or mode 20
     * when looping, and marks it fired. Each later call also returns true and sets the sequence
     * again.
     */
    public final boolean tryFire(SequencePlayer sequencePlayer, int index, int time)
    {
        if (index >= 0 && index < this.objectCount)
        {
            int base = index * 11;
            if (this.objects[base + 6] <= time)
            {
                int mode = 16;
                if (this.objects[base + 1] > 0)
                    mode = 20;

                sequencePlayer.setSequence(this.objects[base], mode);
                this.objects[base + 9] = 1;
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Once an object has fired, it stays visible for good when start + duration + linger reaches
     * the scene's segment duration; otherwise it is visible while elapsed time is under duration +
     * linger. With start 10, duration 20 and linger 5, a 100-tick scene shows it until time 35,
     * while a 30-tick scene keeps it visible.
     */
    public final boolean isVisible(int index, int time)
    {
        boolean visible = false;

        if (isActive(index))
        {
            int base = index * 11;
            int startTime = this.objects[base + 6];
            int duration = this.objects[base + 7];
            int linger = this.objects[base + 8];
            int elapsed = time - startTime;

            if (startTime + duration + linger >= this.segmentDuration)
              visible = true;
            else if (elapsed < duration + linger)
              visible = true;
        }

        return visible;
    }

    /**
     * Interpolates from x0 to x1 across the object's duration in 16.16 fixed point; returns -1 for
     * an index out of range.
     */
    public final int getObjectX(int index, int time)
    {
        if (index >= 0 && index < this.objectCount)
        {
            int base = index * 11;
            int fromX = this.objects[base + 2];
            int toX = this.objects[base + 4];
            int startTime = this.objects[base + 6];
            int endTime = startTime + this.objects[base + 7];
            int t = FixedMath.linearStep(startTime << 16, endTime << 16, time << 16);
            int x = FixedMath.mul(fromX << 16, 65536 - t);
            x += FixedMath.mul(toX << 16, t);

            return x >> 16;
        }

        return -1;
    }

    /**
     * Same interpolation from y0 to y1.
     */
    public final int getObjectY(int index, int time)
    {
        if (index >= 0 && index < this.objectCount)
        {
            int base = index * 11;
            int fromY = this.objects[base + 3];
            int toY = this.objects[base + 5];
            int startTime = this.objects[base + 6];
            int endTime = startTime + this.objects[base + 7];
            int t = FixedMath.linearStep(startTime << 16, endTime << 16, time << 16);
            int y = FixedMath.mul(fromY << 16, 65536 - t);
            y += FixedMath.mul(toY << 16, t);

            return y >> 16;
        }

        return -1;
    }

    /**
     * An out-of-range index gives 2 rather than a stored value.
     */
    public final int getUnderlaySequence(int index)
    {
        if (index >= 0 && index < this.objectCount)
            return this.objects[index * 11 + 10];
        else
            return 2;
    }

    /**
     * Requests each unfired cue whose time lies in [time - step, time) and marks it fired, so each
     * cue loads once per run. With time 100 and step 16, cues at 84 to 99 fire. A null loader
     * skips everything and leaves every cue unfired.
     */
    public final void fireMusicCues(int time, int step, AsyncLoader asyncLoader)
    {
        if (asyncLoader == null)
        {
            return;
        }
        else
        {
            for (int i = 0; i < this.musicCueCount; i++)
            {
                int base = i * 3;
                int cueTime;
                if (this.musicCues[base + 2] > 0 || (cueTime = this.musicCues[base + 1]) < time - step || cueTime >= time) continue;

                asyncLoader.requestLoad(this.musicCues[base]);
                this.musicCues[base + 2] = 1;
            }

            return;
        }
    }
}
