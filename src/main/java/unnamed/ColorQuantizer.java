package unnamed;

public final class ColorQuantizer
{
	/** Squares of the values from -255 to 255. */
	private static int[] squareTable = new int[511];

	/** Weight added to a node per pixel, by tree level. */
	static int[] bitMasks;

	static
	{
		for (int i = -255; i <= 255; i++) {
			squareTable[i + 255] = i * i;
		}

		bitMasks = new int[9];

		for (int i = 0; i < bitMasks.length; i++) {
			// Level 0 gets 32768, and each deeper level gets half as much: level 8 gets 128.
			bitMasks[i] = 1 << (15 - i);
		}
	}

	public static int[] quantize(int[][] bitmap, int maxColors) {
		PaletteInfo tree = new PaletteInfo(bitmap, maxColors);
		PaletteInfo root = tree;
		buildTree(tree);
		reduceTree(tree);
		int result[] = setPixels(root);
		return result;
    }

    /**
     * Adds every pixel of the bitmap to the color tree.
     */
	private static void buildTree(PaletteInfo tree) {
		int pixel, red, green, blue;
		int[][] bm = tree.pixels;
		int bmh = bm.length;
		int width = bm[0].length;

		while (bmh-- > 0) {
			int bmw = width;

			while (bmw-- > 0) {
				pixel = bm[bmh][bmw];
				red = (pixel >> 16) & 0xff;
				green = (pixel >> 8) & 0xff;
				blue = pixel & 0xff;

				// Prune the tree when it grows too large.
				if (tree.nodeCount > 266817) {
					System.out.println("pruning");
					tree.root.removeLeaves();
					tree.depth--;
				}

				OctreeNode node = tree.root;

				for (int level = 1; level <= tree.depth; level++) {
					// Bits 0, 1 and 2 of the child index come from red, green and blue being above
					// the node's midpoint.
					int branch = (((red > node.midRed) ? 1 : 0) |
							(((green > node.midGreen) ? 1 : 0) << 1) |
							(((blue > node.midBlue) ? 1 : 0) << 2));

					if (node.children[branch] == null) {
						new OctreeNode(node, branch, level);
					}

					node = node.children[branch];
					node.weight += bitMasks[level];
				}

				node.pixelCount++;
				node.redSum += red;
				node.greenSum += green;
				node.blueSum += blue;
			}
		}
    }
    
    /**
     * Merges tree nodes until no more than the maximum number of colors remain.
     */
	private static void reduceTree(PaletteInfo tree) {
		int threshold = 1;

		while (tree.colorCount > tree.maxColors) {
			tree.colorCount = 0;
			// Each pass counts the colours again and returns the threshold for the next pass,
			// until no more than maxColors remain.
			threshold = tree.root.pruneByThreshold(threshold, Integer.MAX_VALUE);
		}
    }

    /**
     * Builds the palette and replaces every pixel with its palette index.
     */
	private static int[] setPixels(PaletteInfo tree) {
		tree.palette = new int[tree.colorCount];
		// The count is reset because buildPalette() uses it to number the palette entries.
		tree.colorCount = 0;
		tree.root.buildPalette();
		int pixel, red, green, blue;
		int[][] bm = tree.pixels;
		int bmh = bm.length;
		int width = bm[0].length;
		Marker compositeColor = new Marker();

		while (bmh-- > 0) {
			int bmw = width;

			while (bmw-- > 0) {
				pixel = bm[bmh][bmw];
				red = (pixel >> 16) & 0xff;
				green = (pixel >> 8) & 0xff;
				blue = pixel & 0xff;

				OctreeNode node = tree.root;

				// Each pixel goes down to its deepest surviving node and takes that node's palette
				// index.
				while (true) {
					int branch = (((red > node.midRed) ? 1 : 0) |
							(((green > node.midGreen) ? 1 : 0) << 1) |
							(((blue > node.midBlue) ? 1 : 0) << 2));

					if (node.children[branch] == null) {
						break;
					} else {
						node = node.children[branch];
					}
				}
				
				// The bitmap is changed in place: each pixel becomes a palette index.
				bm[bmh][bmw] = node.paletteIndex;
			}
		}
		return tree.palette;
    }
}
