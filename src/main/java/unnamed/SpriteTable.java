package unnamed;

public final class SpriteTable
{
    private int promptId;
    private int segmentDuration;
    private int[] links;
    private int[] objects;
    private int[] segments;
    private int[] edges;
    private int linkCount = 0;
    private int objectCount = 0;
    private int segmentCount = 0;
    private int edgeCount = 0;
    private int startX = -1;
    private int startY = -1;
    private int anchorX = -1;
    private int anchorY = -1;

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

        for (int i = 0; i < this.edgeCount; i++)
        {
          int base = i * 3;
          this.edges[base + 2] = -1;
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

    public final void allocateEdges(int count)
    {
        this.edgeCount = 0;
        this.edges = new int[count * 3];

        for (int i = 0; i < this.edges.length; i++)
          this.edges[i] = -1;
    }

    public final void addLink(int leftX, int rightY, int leftLen, int rightLen)
    {
        int maxLinks = this.links.length / 4;

        if (this.linkCount < maxLinks)
        {
            int base = this.linkCount << 2;
            this.links[base] = leftX;
            this.links[base + 1] = rightY;
            this.links[base + 2] = leftLen;
            this.links[base + 3] = rightLen;
            this.linkCount++;
        }
    }

    public final void addObject(int type, int x0, int y0, int x1, int y1, int startTime, int duration, int linger, int variant, int flipped, int kind)
    {
        int maxObjects = this.objects.length / 11;

        if (this.objectCount < maxObjects)
        {
            int base = this.objectCount * 11;
            this.objects[base] = type | (flipped > 0 ? 1 << 14 : 0);
            this.objects[base + 1] = variant;
            this.objects[base + 2] = x0;
            this.objects[base + 3] = y0;
            this.objects[base + 4] = x1;
            this.objects[base + 5] = y1;
            this.objects[base + 6] = startTime;
            this.objects[base + 7] = duration;
            this.objects[base + 8] = linger;
            this.objects[base + 9] = -1;
            this.objects[base + 10] = kind;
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

    public final void addEdge(int nSignalId, int nLeftXBoundary)
    {
        int maxEdges = this.edges.length / 3;
        if (this.edgeCount < maxEdges) {
            int base = this.edgeCount * 3;
            this.edges[base] = nSignalId;
            this.edges[base + 1] = nLeftXBoundary;
            this.edges[base + 2] = -1;
            this.edgeCount++;
            return;
        }

        return;
    }

    public final void setRange(int x, int y)
    {
        this.startX = x;
        this.startY = y;
    }

    public final void setLimits(int x, int y)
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

    public final int getOriginX()
    {
        return this.promptId;
    }

    public final int getOriginY()
    {
        return this.segmentDuration;
    }

    public final int getObjectCount()
    {
        return this.objectCount;
    }

    public final int sampleX(int time)
    {
        int i = 0;
        int accumulated = 0;
        int accumulatedPrev = 0;
        int prev = this.links[0];
        int value = prev;
        int count = this.linkCount;
        int[] links = this.links;

        do
        {
            int len;
            if (i >= count)
              break;

            len = links[(i << 2) + 2];
            int gap = links[(i << 2) + 3];
            accumulatedPrev = accumulated;
            accumulated += len + gap;
            prev = value;
            value = links[i << 2];
            if (value == -1)
                value = this.anchorX;
            else
            if (value == -2)
                value = this.startX;

            if (time <= accumulated)
                break;

            i++;
        } while (true);

        if (i == 0 && links[2] > 0)
            prev = this.startX;

        if (i >= count)
          i = count - 1;

        int f = FixedMath.linearStep(accumulatedPrev << 16,
                                 (accumulatedPrev + links[(i << 2) + 2]) << 16,
                                 time << 16);

        int q = FixedMath.mul(prev << 16, 65536 - f);
        q += FixedMath.mul(value << 16, f);

        return q >> 16;
    }

    public final int sampleY(int time, int surfaceY)
    {
        int i = 0;
        int accumulated = 0;
        int accumulatedPrev = 0;
        int prev = this.links[1];
        int value = prev;
        int count = this.linkCount;
        int[] links = this.links;

        do
        {
            int len;

            if (i >= count)
              break;

            len = links[(i << 2) + 2];
            int gap = links[(i << 2) + 3];
            accumulatedPrev = accumulated;
            accumulated += len + gap;
            prev = value;
            value = links[(i << 2) + 1];
            if (value == -1)
                value = this.anchorY + surfaceY;
            else
            if (value == -2)
                value = this.startY + surfaceY;

            if (time <= accumulated)
                break;

            i++;
        } while (true);

        if (i == 0 && links[2] > 0)
            prev = this.startY + surfaceY;

        if (i >= count)
          i = count - 1;

        int f = FixedMath.linearStep(accumulatedPrev << 16,
                                 (accumulatedPrev + links[(i << 2) + 2]) << 16,
                                 time << 16);

        int q = FixedMath.mul(prev << 16, 65536 - f);
        q += FixedMath.mul(value << 16, f);

        return q >> 16;
    }

    public final boolean tryFire(SequencePlayer sequencePlayer, int index, int time)
    {
        if (index >= 0 && index < this.objectCount)
        {
            int base = index * 11;
            int occurTime;
            if ((occurTime = this.objects[base + 6]) <= time)
            {
                int which = 16;
                if (this.objects[base + 1] > 0)
                    which = 20;

                sequencePlayer.setSequence(this.objects[base], which);
                this.objects[base + 9] = 1;
                return true;
            }
            return false;
        }

        return false;
    }

    public final boolean isBlocked(int index, int time)
    {
        boolean flag = false;

        if (isActive(index))
        {
            int base = index * 11;
            int occurTime = this.objects[base + 6];
            int duration = this.objects[base + 7];
            int linger = this.objects[base + 8];
            int actualTime = time - occurTime;

            if (occurTime + duration + linger >= this.segmentDuration)
              flag = true;
            else if (actualTime < duration + linger)
              flag = true;
        }

        return flag;
    }

    public final int getObjectX(int index, int time)
    {
        if (index >= 0 && index < this.objectCount)
        {
            int base = index * 11;
            int f1 = this.objects[base + 2];
            int f2 = this.objects[base + 4];
            int occurTime = this.objects[base + 6];
            int endTime = occurTime + this.objects[base + 7];
            int t = FixedMath.linearStep(occurTime << 16, endTime << 16, time << 16);
            int v1 = FixedMath.mul(f1 << 16, 65536 - t);
            v1 += FixedMath.mul(f2 << 16, t);

            return v1 >> 16;
        }

        return -1;
    }

    public final int getObjectY(int index, int time)
    {
        if (index >= 0 && index < this.objectCount)
        {
            int base = index * 11;
            int f1 = this.objects[base + 3];
            int f2 = this.objects[base + 5];
            int occurTime = this.objects[base + 6];
            int endTime = occurTime + this.objects[base + 7];
            int t = FixedMath.linearStep(occurTime << 16, endTime << 16, time << 16);
            int v1 = FixedMath.mul(f1 << 16, 65536 - t);
            v1 += FixedMath.mul(f2 << 16, t);

            return v1 >> 16;
        }

        return -1;
    }

    public final int getObjectType(int index)
    {
        if (index >= 0 && index < this.objectCount)
            return this.objects[index * 11 + 10];
        else
            return 2;
    }

    public final void fireEdges(int leftX, int edgeWidth, AsyncLoader asyncLoader)
    {
        if (asyncLoader == null)
        {
            return;
        }
        else
        {
            int[] edges = this.edges;

            for (int i = 0; i < this.edgeCount; i++)
            {
                int base = i * 3;
                int signalId;
                if (edges[base + 2] > 0 || (signalId = edges[base + 1]) < leftX - edgeWidth || signalId >= leftX) continue;

                asyncLoader.requestLoad(edges[base]);
                edges[base + 2] = 1;
            }

            return;
        }
    }
}
