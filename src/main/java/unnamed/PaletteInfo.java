package unnamed;

final class PaletteInfo
{
    int[][] pixels;
    int maxColors;
    int[] palette;
    OctreeNode root;
    int depth;
    int colorCount;
    int nodeCount;

    PaletteInfo(int[][] pixels, int maxColors)
    {
        this.pixels = pixels;
        this.maxColors = maxColors;

        // depth ends as the number of base-4 digits in maxColors, clamped to 2..8. For
        // example, 16 gives 3, 256 gives 5, and 0 gives 2.
        int remaining = maxColors;
        depth = 1;

        while (remaining != 0)
        {
            remaining /= 4;
            ++depth;
        }

        if (depth > 1)
        {
            --depth;
        }

        if (depth > 8)
        {
            depth = 8;
        }
        else if (depth < 2)
        {
            depth = 2;
        }

        // Created last because it is given this object with every field already set.
        root = new OctreeNode(this);
    }
}
