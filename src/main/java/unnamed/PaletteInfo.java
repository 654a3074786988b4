package unnamed;

final class PaletteInfo
{
    int[][] pixels;
    int colorCount;
    int[] palette;
    OctreeNode encoder;
    int bitDepth;
    int indexWidth;
    int unusedCounter;

    PaletteInfo(int[][] pixels, int colorCount)
    {
        this.pixels = pixels;
        this.colorCount = colorCount;

        // bitDepth ends as the number of base-4 digits in colorCount, clamped to 2..8. For
        // example, 16 gives 3, 256 gives 5, and 0 gives 2.
        int remaining = colorCount;
        bitDepth = 1;

        while (remaining != 0)
        {
            remaining /= 4;
            ++bitDepth;
        }

        if (bitDepth > 1)
        {
            --bitDepth;
        }

        if (bitDepth > 8)
        {
            bitDepth = 8;
        }
        else if (bitDepth < 2)
        {
            bitDepth = 2;
        }

        // Created last because it is given this object with every field already set.
        encoder = new OctreeNode(this);
    }
}
