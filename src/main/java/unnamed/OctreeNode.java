package unnamed;

/**
 * Octree node for colour reduction. Each node holds its cube centre, pixel and channel sums, and
 * the palette slot it was given.
 */
final class OctreeNode {

    private PaletteInfo owner;
    private OctreeNode parent;
    OctreeNode[] children;
    private int childCount;
    private int childIndex;
    private int depth;
    int red;
    int green;
    int blue;
    int distance;
    int pixelCount;
    int redSum;
    int greenSum;
    int blueSum;
    int paletteIndex;

    OctreeNode(PaletteInfo owner) {
        this.owner = owner;
        // The root is its own parent; toString uses this to print "root". Its centre is mid-range
        // (128) on each channel.
        this.parent = this;
        this.children = new OctreeNode[8];
        this.childIndex = 0;
        this.depth = 0;
        this.distance = Integer.MAX_VALUE;
        this.red = 0x80;
        this.green = 0x80;
        this.blue = 0x80;
    }

    OctreeNode(OctreeNode parent, int index, int depth) {
        this.owner = parent.owner;
        this.parent = parent;
        this.children = new OctreeNode[8];
        this.childIndex = index;
        this.depth = depth;

        PaletteInfo pi = this.owner;
        // Every new node counts in owner.unusedCounter. Only nodes at owner.bitDepth also count in
        // owner.indexWidth.
        pi.unusedCounter++;
        if (depth == pi.bitDepth) {
            pi.indexWidth++;
        }

        parent.childCount++;
        parent.children[index] = this;

        // shift the parent's cube center by half of this level's edge length
        int offset = (1 << (8 - depth)) >> 1;
        this.red = parent.red + ((index & 1) > 0 ? offset : -offset);
        this.green = parent.green + ((index & 2) > 0 ? offset : -offset);
        this.blue = parent.blue + ((index & 4) > 0 ? offset : -offset);
    }

    /**
     * Sums and counts are folded into the parent so merged colours keep their weight. owner and
     * parent are nulled afterwards, so a node can be detached only once.
     */
    private void detach() {
        parent.childCount--;
        parent.pixelCount += pixelCount;
        parent.redSum += redSum;
        parent.greenSum += greenSum;
        parent.blueSum += blueSum;
        parent.children[childIndex] = null;
        owner.unusedCounter--;
        owner = null;
        parent = null;
    }

    /**
     * Post-order: children fold their sums up before this node detaches.
     */
    final void removeLeaves() {
        if (childCount != 0) {
            for (int i = 0; i < 8; i++) {
                if (children[i] != null) {
                    children[i].removeLeaves();
                }
            }
        }
        if (depth == owner.bitDepth) {
            detach();
        }
    }

    /**
     * Nodes at or under the threshold are merged away. The return value is the smallest distance
     * among the nodes kept, and each kept node with pixels adds one to owner.indexWidth.
     */
    final int pruneByThreshold(int threshold, int minDist) {
        if (childCount != 0) {
            for (int i = 0; i < 8; i++) {
                if (children[i] != null) {
                    minDist = children[i].pruneByThreshold(threshold, minDist);
                }
            }
        }
        if (distance <= threshold) {
            detach();
        } else {
            if (pixelCount != 0) {
                owner.indexWidth++;
            }
            if (distance < minDist) {
                minDist = distance;
            }
        }
        return minDist;
    }

    /**
     * Palette entries are written in post-order from owner.indexWidth upward. Each entry is the
     * rounded average colour, fully opaque; e.g. redSum 10 over 4 pixels gives (10 + 2) / 4 = 3.
     */
    final void buildPalette() {
        if (childCount != 0) {
            for (int j = 0; j < 8; j++) {
                if (children[j] != null) {
                    children[j].buildPalette();
                }
            }
        }
        if (pixelCount != 0) {
            int r = (redSum + (pixelCount >> 1)) / pixelCount;
            int g = (greenSum + (pixelCount >> 1)) / pixelCount;
            int b = (blueSum + (pixelCount >> 1)) / pixelCount;
            owner.palette[owner.indexWidth] = (((0xFF << 8 | (r & 0xFF)) << 8 | (g & 0xFF)) << 8 | (b & 0xFF));
            int t = owner.indexWidth++;
            paletteIndex = t;
        }
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        if (parent == this) {
            sb.append("root");
        } else {
            sb.append("node");
        }
        sb.append(' ');
        sb.append(depth);
        sb.append(" [");
        sb.append(red);
        sb.append(',');
        sb.append(green);
        sb.append(',');
        sb.append(blue);
        sb.append(']');
        return new String(sb);
    }
}
