/*
 * Builds a colour octree for palette reduction. Each node covers a cube of RGB space centred at
 * midRed, midGreen and midBlue, with up to eight children chosen by one bit per channel. A new
 * node adds itself to the counters of the shared PaletteInfo. A detached node folds its pixel
 * count and colour sums into its parent. removeLeaves and pruneByThreshold shrink the tree
 * bottom-up, then buildPalette writes the average colour of each node that holds pixels into
 * owner.palette and records its slot in paletteIndex.
 */
package unnamed;

final class OctreeNode {

    private PaletteInfo owner;
    private OctreeNode parent;
    OctreeNode[] children;
    private int childCount;
    private int childIndex;
    private int depth;
    int midRed;
    int midGreen;
    int midBlue;
    int weight;
    int pixelCount;
    int redSum;
    int greenSum;
    int blueSum;
    int paletteIndex;

    /**
     * Root node. Its parent is itself, which toString checks, and it is not counted in nodeCount.
     * Its maximal weight keeps it through pruneByThreshold for any threshold below
     * Integer.MAX_VALUE.
     */
    OctreeNode(PaletteInfo owner) {
        this.owner = owner;
        this.parent = this;
        this.children = new OctreeNode[8];
        this.childIndex = 0;
        this.depth = 0;
        this.weight = Integer.MAX_VALUE;
        this.midRed = 0x80;
        this.midGreen = 0x80;
        this.midBlue = 0x80;
    }

    OctreeNode(OctreeNode parent, int index, int depth) {
        this.owner = parent.owner;
        this.parent = parent;
        this.children = new OctreeNode[8];
        this.childIndex = index;
        this.depth = depth;

        PaletteInfo pi = this.owner;
        // Every new node counts in owner.nodeCount. Only nodes at owner.depth also count in
        // owner.colorCount.
        pi.nodeCount++;
        if (depth == pi.depth) {
            pi.colorCount++;
        }

        parent.childCount++;
        parent.children[index] = this;

        // shift the parent's cube center by half of this level's edge length
        int offset = (1 << (8 - depth)) >> 1;
        this.midRed = parent.midRed + ((index & 1) > 0 ? offset : -offset);
        this.midGreen = parent.midGreen + ((index & 2) > 0 ? offset : -offset);
        this.midBlue = parent.midBlue + ((index & 4) > 0 ? offset : -offset);
    }

    /**
     * Pushes this node's pixels and sums into the parent so its colour still counts there, then
     * unlinks it. colorCount is not changed here.
     */
    private void detach() {
        parent.childCount--;
        parent.pixelCount += pixelCount;
        parent.redSum += redSum;
        parent.greenSum += greenSum;
        parent.blueSum += blueSum;
        parent.children[childIndex] = null;
        owner.nodeCount--;
        owner = null;
        parent = null;
    }

    /**
     * Post-order: every node at owner.depth is detached, moving its pixels up one level.
     */
    final void removeLeaves() {
        if (childCount != 0) {
            for (int i = 0; i < 8; i++) {
                if (children[i] != null) {
                    children[i].removeLeaves();
                }
            }
        }
        if (depth == owner.depth) {
            detach();
        }
    }

    /**
     * Nodes at or under the threshold are merged away. The return value is the smallest weight
     * among the nodes kept, and each kept node with pixels adds one to owner.colorCount.
     */
    final int pruneByThreshold(int threshold, int minWeight) {
        // Children are pruned first, so their sums reach this node before its own weight is
        // tested.
        if (childCount != 0) {
            for (int i = 0; i < 8; i++) {
                if (children[i] != null) {
                    minWeight = children[i].pruneByThreshold(threshold, minWeight);
                }
            }
        }
        if (weight <= threshold) {
            detach();
        } else {
            if (pixelCount != 0) {
                owner.colorCount++;
            }
            if (weight < minWeight) {
                minWeight = weight;
            }
        }
        return minWeight;
    }

    /**
     * Palette entries are written in post-order from owner.colorCount upward. Each entry is the
     * rounded average colour, fully opaque; e.g. redSum 10 over 4 pixels gives (10 + 2) / 4 = 3.
     */
    final void buildPalette() {
        // Children are handled first, so their slots come before their parent's.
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
            // Packs as 0xFF << 24 | r << 16 | g << 8 | b. For example, r 3, g 0, b 255 gives
            // 0xFF0300FF. owner.palette needs room for every node that has pixels.
            owner.palette[owner.colorCount] = (((0xFF << 8 | (r & 0xFF)) << 8 | (g & 0xFF)) << 8 | (b & 0xFF));
            int t = owner.colorCount++;
            paletteIndex = t;
        }
    }

    /**
     * Gives, for example, "node 1 [192,64,64]" for child index 1 of the root: red high, green and
     * blue low.
     */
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
        sb.append(midRed);
        sb.append(',');
        sb.append(midGreen);
        sb.append(',');
        sb.append(midBlue);
        sb.append(']');
        return new String(sb);
    }
}
