package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFilters {
	private static int[] pixelCache;
	private static int[] channelMasks;	private static int[] shifts;

	static {
		channelMasks = new int[] { 0xFF000000, 0x00FF0000, 0x0000FF00,
                0x000000FF }; // A, R, G, B
		shifts = new int[] { 24, 16, 8, 0 }; // A, R, G, B
		final int[] sineTable = new int[]{
				0, 
				87, 
				174, 
				259, 
				342, 
				423, 
				500, 
				574,
				643, 
				707, 
				766, 
				819, 
				866, 
				906, 
				940, 
				966, 
				985, 
				996, 
				1000
		};
		final byte[][] blurKernel3x3 = new byte[][] {
				{ 1, 2, 1 }, 
				{ 2, 4, 2 }, 
				{ 1, 2, 1 } };
		final byte[][] blurKernel5x5 = new byte[][] {
				{
					0,
					1,
					2,
					1,
					0
				},
				{
					1,
					3,
					5,
					3,
					1
				},
				{
					2,
					5,
					9,
					5,
					2
				},
				{
					1,
					3,
					5,
					3,
					1
				},
				{
					0,
					1,
					2,
					1,
					0
				}
			};
		final byte[][] blurKernel5x7 = new byte[][] {
				{ 0, 1, 2, 1, 0, 1, 2 },
				{ 1, 3, 5, 3, 1, 1, 2 }, 
				{ 2, 5, 9, 5, 2, 5, 9 }, 
				{ 1, 3, 5, 3, 1, 3, 1 }, 
				{ 0, 1, 2, 1, 0, 0, 1 } };
		
	}

	/**
	 * Creates a new Image instance based on the original image on which the
	 * given Filter pass was applied.
	 * 
	 * @param sourceImage
	 *            The image on which to apply a Filter pass.
	 * @param filter
	 *            The type of effect to apply.
	 * @return A processed copy of the original image.
	 */
	public static Image applyEffect(Image sourceImage, int filter) {
		// The whole image is copied into one row-major ARGB array, index = y * width + x; every
		// filter below reads and writes this copy, so the source Image is never changed.
		int[] imageMatrix = new int[sourceImage.getWidth()
				* sourceImage.getHeight()];
		sourceImage.getRGB(imageMatrix, 0, sourceImage.getWidth(), 0, 0,
				sourceImage.getWidth(), sourceImage.getHeight());

		// 3x3 box blur
		if (filter == 5) {
			int sourceImageWidth = sourceImage.getWidth();
			// The first and last rows and columns are skipped so that the nine taps stay inside
			// the array and the row. The blur writes into a copy, so every pixel is averaged from
			// the unblurred neighbours.
			int[] blurred = new int[imageMatrix.length];
			System.arraycopy(imageMatrix, 0, blurred, 0, imageMatrix.length);
			for (int i = sourceImageWidth + 1; i < imageMatrix.length - 1
					- sourceImageWidth; i++) {
				if (i % sourceImageWidth == 0 || i % sourceImageWidth == sourceImageWidth - 1) {
					continue;
				}
				// Alpha is kept from the centre pixel and is not averaged.
				int alpha = imageMatrix[i] >>> 24;

				int red0 = (imageMatrix[i - 1 - sourceImageWidth] >> 16) & 0xFF;
				int green0 = (imageMatrix[i - 1 - sourceImageWidth] >> 8) & 0xFF;
				int blue0 = imageMatrix[i - 1 - sourceImageWidth] & 0xFF;

				int red1 = (imageMatrix[i - sourceImageWidth] >> 16) & 0xFF;
				int green1 = (imageMatrix[i - sourceImageWidth] >> 8) & 0xFF;
				int blue1 = imageMatrix[i - sourceImageWidth] & 0xFF;

				int red2 = (imageMatrix[i + 1 - sourceImageWidth] >> 16) & 0xFF;
				int green2 = (imageMatrix[i + 1 - sourceImageWidth] >> 8) & 0xFF;
				int blue2 = imageMatrix[i + 1 - sourceImageWidth] & 0xFF;

				int red3 = (imageMatrix[i - 1] >> 16) & 0xFF;
				int green3 = (imageMatrix[i - 1] >> 8) & 0xFF;
				int blue3 = imageMatrix[i - 1] & 0xFF;

				int red4 = (imageMatrix[i] >> 16) & 0xFF;
				int green4 = (imageMatrix[i] >> 8) & 0xFF;
				int blue4 = imageMatrix[i] & 0xFF;

				int red5 = (imageMatrix[i + 1] >> 16) & 0xFF;
				int green5 = (imageMatrix[i + 1] >> 8) & 0xFF;
				int blue5 = imageMatrix[i + 1] & 0xFF;

				int red6 = (imageMatrix[i - 1 + sourceImageWidth] >> 16) & 0xFF;
				int green6 = (imageMatrix[i - 1 + sourceImageWidth] >> 8) & 0xFF;
				int blue6 = imageMatrix[i - 1 + sourceImageWidth] & 0xFF;

				int red7 = (imageMatrix[i + sourceImageWidth] >> 16) & 0xFF;
				int green7 = (imageMatrix[i + sourceImageWidth] >> 8) & 0xFF;
				int blue7 = imageMatrix[i + sourceImageWidth] & 0xFF;

				int red8 = (imageMatrix[i + 1 + sourceImageWidth] >> 16) & 0xFF;
				int green8 = (imageMatrix[i + 1 + sourceImageWidth] >> 8) & 0xFF;
				int blue8 = imageMatrix[i + 1 + sourceImageWidth] & 0xFF;
				// Nine channel values of at most 255 add up to at most 2295, so the sum cannot
				// overflow. Integer division rounds down, so nine pixels of 10 and one of 11 can
				// never reach a higher level.
				int red = (red0 + red1 + red2 + red3 + red4 + red5 + red6
						+ red7 + red8) / 9;
				int green = (green0 + green1 + green2 + green3 + green4
						+ green5 + green6 + green7 + green8) / 9;
				int blue = (blue0 + blue1 + blue2 + blue3 + blue4 + blue5
						+ blue6 + blue7 + blue8) / 9;

				blurred[i] = alpha << 24 | red << 16 | green << 8 | blue;
			}

			// Blur returns here, so it cannot be combined with the per-pixel filters below.
			return Image.createRGBImage(blurred, sourceImage.getWidth(),
					sourceImage.getHeight(), true);
		}

		// One generator for the whole pass: a new one per pixel, seeded from the same millisecond,
		// gave the same choice to long runs of pixels.
		Random random = new Random();
		for (int i = 0; i < imageMatrix.length; i++) {
			// The unsigned shift keeps alpha in 0..255 even when the top bit is set.
			int alpha = imageMatrix[i] >>> 24;
			int red = (imageMatrix[i] >> 16) & 0xFF;
			int green = (imageMatrix[i] >> 8) & 0xFF;
			int blue = imageMatrix[i] & 0xFF;

			if (filter == 0) {
				// The sum is at most 765, so each third is at most 255 and needs no clamp.
				int sum = red + green + blue;
				red = sum / 3;
				green = sum / 3;
				blue = sum / 3;
			}

			if (filter == 1) {
				red = 255 - red;
				green = 255 - green;
				blue = 255 - blue;
			}

			if (filter == 2) {
				// Subtracting leaves a channel at 0 rather than going negative, so a channel of 15
				// becomes 0.
				red = red - 20 < 0 ? 0 : red - 20;
				green = green - 20 < 0 ? 0 : green - 20;
				blue = blue - 20 < 0 ? 0 : blue - 20;
			}

			if (filter == 3) {
				// Adding stops a channel at 255, so a channel of 240 becomes 255.
				red = red + 20 > 255 ? 255 : red + 20;
				green = green + 20 > 255 ? 255 : green + 20;
				blue = blue + 20 > 255 ? 255 : blue + 20;
			}

			if (filter == 4) {
				// Example: an intensity of 200 gives red 280, clamped to 255, green 240 and blue
				// 200. Blue is the intensity itself, so it needs no clamp.
				int intensity = (red + green + blue) / 3;
				red = intensity + 80;
				green = intensity + 40;
				blue = intensity;
				if (red > 255) {
					red = 255;
				}
				if (green > 255) {
					green = 255;
				}
			}

			// Randomly smears the pixel onto its left neighbour.
			if ((filter == 6) && (random.nextInt() >>> 1) % 10 < 4
					&& i > 0) {
				// The changed pixel is written into its left neighbour and then read back, so the
				// write at the end of the loop gives the same value to pixel i. The two pixels end
				// up equal.
				imageMatrix[i - 1] = alpha << 24 | red << 16 | green << 8 | blue;
				alpha = imageMatrix[i - 1] >>> 24;
				red = (imageMatrix[i - 1] >> 16) & 0xFF;
				green = (imageMatrix[i - 1] >> 8) & 0xFF;
				blue = imageMatrix[i - 1] & 0xFF;
			}

			if (filter == 7) {
				int intensity = (red + green + blue) / 3;
				// The threshold is strict, so an intensity of exactly 128 becomes black.
				if (intensity > 128) {
					blue = 255;
					green = 255;
					red = 255;
				} else {
					blue = 0;
					green = 0;
					red = 0;
				}
			}

			if (filter == 8) {
				// Each channel is rounded down to a multiple of 32, which leaves 8 levels per
				// channel. For example, 200 becomes 192.
				red -= red % 32;
				green -= green % 32;
				blue -= blue % 32;
			}

			if (filter == 9) {
				// The table is rebuilt for every pixel with the same arguments, so every pixel
				// gets the same curve. Example: 100 stays 100, 192 stays 192, 200 becomes 55 * 192
				// / 63 = 167, and 255 becomes 0.
				byte[] newCurveTable = fillCurveTable(192, 192, new byte[256]);
				// Masking with 0xFF reads the signed byte back as 0..255, so entries above 127 do
				// not turn negative.
				red = newCurveTable[red] & 0xFF;
				green = newCurveTable[green] & 0xFF;
				blue = newCurveTable[blue] & 0xFF;
			}

			imageMatrix[i] = (alpha << 24 | red << 16 | green << 8 | blue);
		}

		return Image.createRGBImage(imageMatrix, sourceImage.getWidth(),
				sourceImage.getHeight(), true);
	}

	/**
	 * Applies a palette to the source Image, creating a new Image instance.
	 * 
	 * @param sourceImage
	 *            The source image used to create the new Image.
	 * @param colorCount
	 *            The amount of colors in the new palette.
	 * @return A new image instance containing the colors of the original image
	 *         reduced according to the given color count.
	 */
	public static Image applyPaletteMap(Image sourceImage, int colorCount) {
		int[] imageMatrix = new int[sourceImage.getWidth()
				* sourceImage.getHeight()];
		sourceImage.getRGB(imageMatrix, 0, sourceImage.getWidth(), 0, 0,
				sourceImage.getWidth(), sourceImage.getHeight());
		// The pixels are copied column-major, as source[x][y], which is the layout passed to
		// quantize.
		int[][] source = new int[sourceImage.getWidth()][sourceImage.getHeight()];
		for (int i = source.length; i-- > 0;) {
			for (int j = source[0].length; j-- > 0;) {
				source[i][j] = imageMatrix[j * sourceImage.getWidth() + i];
			}
		}
		int[][] source0 = source;
		// After quantize, the entries of source0 are used as indices into the returned palette.
		// Each entry must therefore be a valid palette index.
		int[] palette = ColorQuantizer.quantize(source0, colorCount);
		int width = source0.length;
		int height = source0[0].length;
		int[] rgbData = new int[width * height];
		for (int i = width; i-- > 0;) {
			for (int j = height; j-- > 0;) {
				rgbData[j * width + i] = palette[source0[i][j]];
			}
		}
		// The result is built without alpha, so transparency in the source is lost.
		return Image.createRGBImage(rgbData, sourceImage.getWidth(),
				sourceImage.getHeight(), false);
	}

	/**
	 * Retrieves the specified value from the given color,
	 * 
	 * @param color
	 *            The color value containing the Alpha, Red, Green and Blue
	 *            components in that order.
	 * @param channel
	 *            The alpha ('a'), red ('r'), green ('g') or blue ('b')
	 *            component to retrieve.
	 * @return The specified color component, or the color itself for any
	 *         other channel.
	 */
	public static int getChannel(int color, char channel) {
		if (channel == 'a')
			return color >>> 24;
		if (channel == 'r')
			return (color >> 16) & 0xFF;
		if (channel == 'g')
			return (color >> 8) & 0xFF;
		if (channel == 'b')
			return color & 0xFF;
		// Any character other than 'a', 'r', 'g' or 'b' returns the packed color unchanged.
		return color;
	}

	/**
	 * Packs the specified color components into a single 32-bit value.
	 * 
	 * @param alpha
	 *            The alpha component.
	 * @param red
	 *            The red component.
	 * @param green
	 *            The green component.
	 * @param blue
	 *            The blue component.
	 * @return An integer representation of the specified color component.
	 */
	public static int packArgb(int alpha, int red, int green, int blue) {
		// The components are not masked, so each must already be in 0..255. A larger value spills
		// into the next channel.
		int color = (alpha << 24) | (red << 16) | (green << 8) | blue;
		return color;
	}

	/**
	 * Changes the target pixel replacing it's intensity with the provided color
	 * value.
	 * 
	 * @param source
	 *            The Image containing the image to process.
	 * @param x
	 *            The X position of the target pixel.
	 * @param y
	 *            The Y position of the target pixel.
	 * @param color
	 *            The new color of the target pixel.
	 * @return The filtered image.
	 */
	public static Image setPixel(Image source, int x, int y, int color) {
		// The whole image is copied just to change one pixel. Coordinates outside the image either
		// hit another row or throw ArrayIndexOutOfBoundsException.
		int[] imageMatrix = new int[source.getWidth() * source.getHeight()];
		source.getRGB(imageMatrix, 0, source.getWidth(), 0, 0,
				source.getWidth(), source.getHeight());
		int pixelIndex = y * source.getWidth() + x;
		imageMatrix[pixelIndex] = color;
		Image filteredImage = Image.createRGBImage(imageMatrix,
				source.getWidth(), source.getHeight(), true);
		return filteredImage;
	}

	/**
	 * Modifies the provided image using the specified alpha offset. The offset
	 * is added to the alpha value of every pixel and the result is clamped to
	 * the 0..255 range.
	 * 
	 * @param source
	 *            The source image to process.
	 * @param restore
	 *            Not used.
	 * @param offset
	 *            The alpha offset that will be added to the source image alpha
	 *            values.
	 * @return A new image instance with the specified alpha modification.
	 */
	public static Image shiftAlpha(Image source, int restore, int offset) {
		int[] imageMatrix = new int[source.getWidth() * source.getHeight()];
		source.getRGB(imageMatrix, 0, source.getWidth(), 0, 0,
				source.getWidth(), source.getHeight());

		for (int i = 0; i < imageMatrix.length; i++) {
			int alpha = imageMatrix[i] >>> 24;
			int red = (imageMatrix[i] >> 16) & 0xFF;
			int green = (imageMatrix[i] >> 8) & 0xFF;
			int blue = imageMatrix[i] & 0xFF;

			// Example: alpha 200 with offset 100 gives 255, and with offset -250 gives 0.
			alpha += offset;
			if (alpha > 255) {
				alpha = 255;
			}
			if (alpha < 0) {
				alpha = 0;
			}

			imageMatrix[i] = (alpha << 24 | red << 16 | green << 8 | blue);
		}

		return Image.createRGBImage(imageMatrix, source.getWidth(),
				source.getHeight(), true);
	}

	/**
	 * Obtain the value of the specified pixel.
	 * 
	 * @param source
	 *            The Image containing the image to process.
	 * @param x
	 *            The X position of the target pixel.
	 * @param y
	 *            The Y position of the target pixel.
	 * @return An integer containing the color value in ARGB format.
	 */
	public static int getPixel(Image source, int x, int y) {
		// The whole image is copied to read one pixel. Coordinates outside the image either read
		// another row or throw ArrayIndexOutOfBoundsException.
		int[] imageMatrix = new int[source.getWidth() * source.getHeight()];
		source.getRGB(imageMatrix, 0, source.getWidth(), 0, 0,
				source.getWidth(), source.getHeight());
		int pixelIndex = y * source.getWidth() + x;
		return imageMatrix[pixelIndex];
	}

	public static int pixelAt(int[] image, int width, int x, int y) {
		return image[y * width + x];
	}

	/**
	 * Creates an image from the provided picture in which every
	 * non-transparent pixel of the key color 0xFE00FD becomes fully
	 * transparent black. The color parameters are not used.
	 * 
	 * @param source
	 *            The source image containing the color to remove.
	 * @return A new image without the key color.
	 */
	public static Image removeColorKey(Image source, int removeR, int removeG,
			int removeB, int keepR, int keepG, int keepB, int keepA) {
		int[] imageMatrix = new int[source.getWidth() * source.getHeight()];
		source.getRGB(imageMatrix, 0, source.getWidth(), 0, 0,
				source.getWidth(), source.getHeight());

		for (int i = 0; i < imageMatrix.length; i++) {
			int alpha = imageMatrix[i] >>> 24;
			int red = (imageMatrix[i] >> 16) & 0xFF;
			int green = (imageMatrix[i] >> 8) & 0xFF;
			int blue = imageMatrix[i] & 0xFF;

			// Only an exact RGB match is treated as the key color; nearby colors are kept.
			if (red == 254 && green == 0 && blue == 253) {
				// Key pixels that are already fully transparent keep their RGB unchanged.
				if (alpha != 0) {
					alpha = 0;
					red = 0;
					green = 0;
					blue = 0;
				}
			}

			imageMatrix[i] = (alpha << 24 | red << 16 | green << 8 | blue);
		}
		return Image.createRGBImage(imageMatrix, source.getWidth(),
				source.getHeight(), true);
	}

	/**
	 * Creates a copy of the image with the alpha of every pixel set to 0x78.
	 * The given alpha is not used.
	 */
	public static Image withFixedAlpha(Image source, int alpha) {
		int[] imageMatrix = new int[source.getWidth() * source.getHeight()];
		source.getRGB(imageMatrix, 0, source.getWidth(), 0, 0,
				source.getWidth(), source.getHeight());

		for (int i = 0; i < imageMatrix.length; i++) {
			// 0x78 is 120, a partial alpha. The argument passed in is overwritten here.
			alpha = 0x78;
			int red = (imageMatrix[i] >> 16) & 0xFF;
			int green = (imageMatrix[i] >> 8) & 0xFF;
			int blue = imageMatrix[i] & 0xFF;
			imageMatrix[i] = (alpha << 24 | red << 16 | green << 8 | blue);
		}

		return Image.createRGBImage(imageMatrix, source.getWidth(),
				source.getHeight(), true);
	}

	/**
	 * Sets the alpha of every pixel in the given ARGB data, in place.
	 */
	public static int[] setAlphaAll(int[] sourceRGB, int h) {
		for (int i = 0; i < sourceRGB.length; i++) {
			int red = (sourceRGB[i] >> 16) & 0xFF;
			int green = (sourceRGB[i] >> 8) & 0xFF;
			int blue = sourceRGB[i] & 0xFF;
			// h is shifted without masking, so it must be in 0..255.
			sourceRGB[i] = (h << 24 | red << 16 | green << 8 | blue);
		}

		return sourceRGB;
	}

	/**
	 * Gives every pixel whose RGB matches the given color the given alpha,
	 * in place.
	 */
	public static int[] replaceColor(int[] sourceRGB, int replace, int alpha) {
		int removeR = getChannel(replace, 'r');
		int removeG = getChannel(replace, 'g');
		int removeB = getChannel(replace, 'b');

		for (int i = 0; i < sourceRGB.length; i++) {
			int a = sourceRGB[i] >>> 24;
			int red = (sourceRGB[i] >> 16) & 0xFF;
			int green = (sourceRGB[i] >> 8) & 0xFF;
			int blue = sourceRGB[i] & 0xFF;

			// Only RGB is compared; the pixel's current alpha does not affect the match.
			if (red == removeR && green == removeG && blue == removeB) {
				// alpha is shifted into place without masking, so it must be in 0..255.
				a = alpha;
			}

			sourceRGB[i] = (a << 24 | red << 16 | green << 8 | blue);
		}
		return sourceRGB;
	}

	/**
	 * Swaps two exact ARGB values in the provided image: pixels of
	 * <i>tintColor</i> get <i>alpha</i> and pixels of <i>alpha</i> get
	 * <i>tintColor</i>.
	 * 
	 * @param sourceImage
	 *            The image to process.
	 * @param tintColor
	 *            The first ARGB value.
	 * @param alpha
	 *            The second ARGB value.
	 * @return A new image instance with the two values swapped.
	 */
	public static Image tintImage(Image sourceImage, int tintColor,
			int alpha) {
		int[] imageMatrix = new int[sourceImage.getWidth()
				* sourceImage.getHeight()];
		sourceImage.getRGB(imageMatrix, 0, sourceImage.getWidth(), 0, 0,
				sourceImage.getWidth(), sourceImage.getHeight());

		// Swap through a temporary marker value.
		int replaceTarget = packArgb(0, 101, 102, 103);
		// The three passes must run in this order. Swapping directly would turn the pixels just
		// given tintColor back into alpha.
		imageMatrix = replaceValue(imageMatrix, tintColor, replaceTarget);
		imageMatrix = replaceValue(imageMatrix, alpha, tintColor);
		imageMatrix = replaceValue(imageMatrix, replaceTarget, alpha);

		return Image.createRGBImage(imageMatrix, sourceImage.getWidth(),
				sourceImage.getHeight(), true);
	}

	/**
	 * Resizes the provided source Image using the Nearest Neighbor sampling
	 * method.
	 * 
	 * @param source
	 *            The source Image to resize.
	 * @param newWidth
	 *            The new width of the generated image (one is added to its
	 *            absolute value).
	 * @param newHeight
	 *            The new height of the generated image (one is added to its
	 *            absolute value).
	 * @return A new Image instance representing the source image resized to the
	 *         provided dimensions.
	 */
	public static Image resizeNearest(Image source, int newWidth, int newHeight) {
		// The +1 means the output is never empty. Example: asking for a width of 49 from a
		// 100-pixel-wide source gives 50 columns, and sourceX = j * 100 / 50 = 2j.
		final int width = Math.abs(newWidth) + 1;
		final int height = Math.abs(newHeight) + 1;

		int[] imageMatrix = new int[source.getWidth() * source.getHeight()];
		source.getRGB(imageMatrix, 0, source.getWidth(), 0, 0,
				source.getWidth(), source.getHeight());

		int originalWidth = source.getWidth();
		int originalHeight = source.getHeight();

		int[] rgb = new int[width * height];
		// Resample the original image.
		for (int i = 0; i < height; i++) {
			// The integer division always rounds down, so the source row stays below
			// originalHeight.
			int sourceY = (i * originalHeight) / height;
			for (int j = 0; j < width; j++) {
				int sourceX = (j * originalWidth) / width;
				rgb[(width * i) + j] = imageMatrix[(originalWidth * sourceY)
						+ sourceX];
			}
		}

		return Image.createRGBImage(rgb, width, height, true);
	}

	/**
	 * Resizes the provided source Image using the bilinear sampling method.
	 * The width of the result follows from the aspect ratio of the source.
	 * 
	 * @param sourceImage
	 *            The source Image to resize.
	 * @param newWidth
	 *            Not used.
	 * @param newHeight
	 *            The new height of the generated image.
	 * @return A new Image instance representing the source image resized to the
	 *         provided height, or null if the source is null.
	 */
	public static Image resizeBilinear(Image sourceImage, int newWidth,
			int newHeight) {
		if (sourceImage == null) {
			return null;
		}

		int originalHeight = sourceImage.getHeight();
		int originalWidth = sourceImage.getWidth();
		// Example: a 200x100 source resized to a height of 50 gives a width of 100 and a step of
		// 25600 / 50 = 512, which is 2.0 source pixels per output pixel. The same step is used for
		// x and y, which keeps the aspect ratio.
		int width = ((originalWidth * newHeight) / originalHeight);
		// Source step per output pixel in 8.8 fixed point.
		int step = (originalHeight << 8) / newHeight;

		int xComponent;
		int yComponent;
		int[] imageMatrix = new int[0];

		try {
			int[] colorRegion = new int[originalWidth * originalHeight];
			imageMatrix = new int[width * newHeight];
			sourceImage.getRGB(colorRegion, 0, originalWidth, 0, 0,
					originalWidth, originalHeight);

			for (int i = 0; i < newHeight; i++) {
				// These integer parts index the source. xCoord and yCoord below hold the fraction
				// in 0..255.
				int sourceY = minInt(((i * step) >> 8),
						originalHeight);
				int yCoord = i * step - (sourceY << 8);

				for (int j = 0; j < width; j++) {
					int sourceX = minInt((j * step) >> 8,
							originalWidth);
					int xCoord = j * step - (sourceX << 8);

					int points = originalWidth * sourceY;

					// The right and lower neighbours are clamped to the last column and row, so
					// edge pixels sample themselves.
					int sourceX1 = minInt(sourceX + 1, originalWidth - 1);
					int sourceY1 = minInt((sourceY + 1), originalHeight
							- 1);

					int argb1 = colorRegion[points + sourceX];
					int argb2 = colorRegion[points + sourceX1];
					int argb3 = colorRegion[(originalWidth * sourceY1)
							+ sourceX];
					int argb4 = colorRegion[(originalWidth * sourceY1)
							+ sourceX1];

					int outputPos = (width * i) + j;
					imageMatrix[outputPos] = 0;

					// Only shifts 0, 8 and 16 are used, so blue, green and red are blended and
					// alpha stays 0. The image is created without alpha for that reason.
					for (int shift = 0; shift <= 16; shift += 8) {
						xComponent = (argb1 >> shift) & 0xff;
						yComponent = (argb2 >> shift) & 0xff;

						int secondXComp = (argb3 >> shift) & 0xff;
						int secondYComp = (argb4 >> shift) & 0xff;

						// 65025 is 255 * 255, the largest product of two weights. Example: with
						// xCoord = yCoord = 128, the four corners weigh about 0.25 each.
						imageMatrix[outputPos] = imageMatrix[outputPos]
								+ ((xComponent * (255 - xCoord) * (255 - yCoord)
										+ yComponent * xCoord * (255 - yCoord)
										+ secondXComp * (255 - xCoord) * yCoord
										+ secondYComp * xCoord * yCoord) / 65025 << shift);
					}
				}
			}
		} catch (Throwable e) {
		}

		return Image.createRGBImage(imageMatrix, width, newHeight, false);
	}

	/**
	 * Fill a bounded area of pixels with the desired color. Only pixels with
	 * exactly the color of the target pixel are filled.
	 * 
	 * @param sourceImage
	 *            The Image containing the image to process.
	 * @param targetX
	 *            The X position of the target pixel.
	 * @param targetY
	 *            The Y position of the target pixel.
	 * @param borderColor
	 *            Not used.
	 * @param fillColor
	 *            The color given to the filled pixels.
	 * @param maxDepth
	 *            The maximum recursion depth of the fill; -1991 fills without
	 *            limit.
	 * @return The filtered image.
	 */
	public static Image floodFill(Image sourceImage, int targetX,
			int targetY, int borderColor, int fillColor, int maxDepth) {
		// The target color is read before pixelCache is filled, so the fill starts from the
		// pixel's original value.
		int targetColor = getPixel(sourceImage, targetX, targetY);
		pixelCache = new int[sourceImage.getWidth() * sourceImage.getHeight()];
		sourceImage.getRGB(pixelCache, 0, sourceImage.getWidth(), 0, 0,
				sourceImage.getWidth(), sourceImage.getHeight());
		int width = sourceImage.getWidth();
		int height = sourceImage.getHeight();
		int red = getRed(targetColor);
		int green = getGreen(targetColor);
		int blue = getBlue(targetColor);
		int alpha = getAlpha(targetColor);
		// Pixels that already hold the marker are first set to 0, so they are not mistaken for
		// filled pixels. Each channel range is [c, c + 1), so only the exact target ARGB value is
		// filled.
		pixelCache = fillRegion(replaceValue(pixelCache,
				packArgb(0, 101, 102, 103), 0), width, height, red, red + 1,
				green, green + 1, blue, blue + 1, alpha, alpha + 1,
				packArgb(0, 101, 102, 103), targetX, targetY,
				maxDepth);
		// The marker is swapped for fillColor only after the fill. Because of this, a fillColor
		// equal to the target color still stops the recursion.
		pixelCache = replaceValue(pixelCache, packArgb(0, 101, 102, 103),
				fillColor);
		return Image.createRGBImage(pixelCache, sourceImage.getWidth(),
				sourceImage.getHeight(), true);
	}

	/**
	 * Recursively gives the fill color to the 4-connected pixels around the
	 * given position whose channels lie within the given half-open ranges.
	 * 
	 * @param in The ARGB data to edit.
	 * @param recurse A value greater than 0 limits the recursion depth; -1991
	 *            recurses without limit; any other value fills only the given
	 *            pixel.
	 * @return The edited data.
	 */
	private static int[] fillRegion(int[] in, int imageW, int imageH,
			int minr, int maxr, int ming, int maxg, int minb, int maxb,
			int mina, int maxa, int fillColor, int x, int y, int recurse) {
		int origcolor;
		// Stopping on pixels that already hold fillColor is what ends the recursion on visited
		// pixels.
		if ((origcolor = in[y * imageW + x]) == fillColor
				|| (getRed(origcolor) < minr
						|| getRed(origcolor) >= maxr
						|| getGreen(origcolor) < ming
						|| getGreen(origcolor) >= maxg
						|| getBlue(origcolor) < minb
						|| getBlue(origcolor) >= maxb || getAlpha(origcolor) < mina || getAlpha(origcolor) >= maxa))
			return in;
		in[y * imageW + x] = fillColor;
			// A positive value caps the depth. Every recursive call lowers it by one, and the
			// branch stops once it reaches 0.
			if (recurse > 0) {
				if (x > 0)
					fillRegion(in, imageW, imageH, minr, maxr, ming, maxg,
							minb, maxb, mina, maxa, fillColor, x - 1, y,
							recurse-1);
				if (y > 0) fillRegion(in, imageW, imageH, minr, maxr, ming, maxg,
						minb, maxb, mina, maxa, fillColor, x, y - 1,
						recurse-1);
				if (x + 1 < imageW)
					fillRegion(in, imageW, imageH, minr, maxr, ming, maxg,
							minb, maxb, mina, maxa, fillColor, x + 1, y,
							recurse-1);
				if (y + 1 < imageH)
					fillRegion(in, imageW, imageH, minr, maxr, ming, maxg,
							minb, maxb, mina, maxa, fillColor, x, y + 1,
							recurse-1);
			}
			// -1991 is passed through unchanged. The run of the row through x is filled by the
			// loops (a call with depth 0 fills one pixel if it is in range), and only the rows
			// above and below are recursed into, so the depth grows with the rows of the region,
			// not with its pixels: one call per pixel overflowed the stack on a 240x320 image.
			// Every value other than -1991 and positive values fills only the start pixel.
			if (recurse == -1991) {
				int left = x;
				int right = x;
				while (left > 0 && fillRegion(in, imageW, imageH, minr, maxr, ming, maxg, minb,
						maxb, mina, maxa, fillColor, left - 1, y, 0)[y * imageW + left - 1] == fillColor)
					left--;
				while (right + 1 < imageW && fillRegion(in, imageW, imageH, minr, maxr, ming, maxg, minb,
						maxb, mina, maxa, fillColor, right + 1, y, 0)[y * imageW + right + 1] == fillColor)
					right++;
				for (x = left; x <= right; x++) {
					if (y > 0) fillRegion(in, imageW, imageH, minr, maxr, ming, maxg,
							minb, maxb, mina, maxa, fillColor, x, y - 1, recurse);
					if (y + 1 < imageH)
						fillRegion(in, imageW, imageH, minr, maxr, ming, maxg,
								minb, maxb, mina, maxa, fillColor, x, y + 1,
								recurse);
				}
			}
		return in;
	}

	/**
	 * Substitutes all occurrences of the given value in the provided table
	 * with a defined alternative value.
	 * 
	 * @param table
	 *            The value table in which to replace the target color.
	 * @param value
	 *            The integer value to replace.
	 * @param replacement
	 *            The value that will replace every occurrence of
	 *            <i>value</i>.
	 * @return The processed table.
	 */
	private static int[] replaceValue(int[] table, int value, int replacement) {
		// Works in place on the given array. The returned reference is the same array.
		for (int i = 0; i < table.length; i++) {
			if (table[i] == value) {
				table[i] = replacement;
			}
		}

		return table;
	}

	/**
	 * Draws a grid made of dots, four pixels on and four off, from x = 40.
	 * 
	 * @param g
	 *            The Graphics instance with which to draw the grid.
	 * @param dotSize
	 *            Not used.
	 * @param y
	 *            The Y position of the first row.
	 * @param NUM_OF_COLS
	 *            The X position where every row ends.
	 * @param NUM_OF_ROWS
	 *            The number of rows.
	 */
	public static void drawDotGrid(Graphics g, int dotSize, int y,
			int NUM_OF_COLS, int NUM_OF_ROWS) {
		int color = 0x999999;
		int helperRow = 0;
		int helperCol1 = 0;
		for (int rows = 0; rows < NUM_OF_ROWS; rows++) {
			g.setColor(color);

			// Every even row restarts the column phase. Rows 0..3 use phase 0, and from row 4 the
			// row and column phases restart at -4, so blocks of rows take turns.
			if (rows % 2 == 0 && helperRow < 4 && helperRow >= 0) {
				helperCol1 = 0;
			} else if (rows % 2 == 0 && helperRow >= 4) {
				helperRow = -4;
				helperCol1 = -4;
			}

			// Columns always start at 40. NUM_OF_COLS is an end position, not a count.
			for (int columns = 40; columns < NUM_OF_COLS; columns++) {
				// A dot is drawn while the phase is 0..3; the phase then runs from -3 up to 0
				// without drawing, which gives four pixels on and four off.
				if (helperCol1 < 4 && helperCol1 >= 0) {
					g.drawLine(columns, y + rows, columns, y + rows);
				}
				if (helperCol1 >= 4) {
					helperCol1 = -4;
				}
				helperCol1++;
			}

			helperRow++;
		}
	}

	/**
	 * Draws a grid in which consecutive squares have alternate colors.
	 * 
	 * @param g
	 *            The Graphics instance with which to draw the grid.
	 * @param startX
	 *            The X position of the grid origin.
	 * @param startY
	 *            The Y position of the grid origin.
	 * @param width
	 *            The width of the drawing area.
	 * @param height
	 *            The height of the drawing area.
	 * @param tilesSide
	 *            The width and height of every tile in the grid (squared).
	 * @param colors
	 *            If present, the first element will contain the background
	 *            color of the grid and the second the color that will
	 *            alternate.
	 */
	public static void drawCheckerboard(Graphics g, int startX, int startY,
			int width, int height, int tilesSide, int[] colors) {
		// colors must not be null. An empty array selects the default dark pair.
		if (colors.length == 0) {
			colors = new int[] { 0x222222, 0x151515 };
		}

		g.setClip(startX, startY, width, height);
		g.setColor(colors[0]);
		g.fillRect(startX, startY, width, height);
		// The size is rounded up to a whole number of tiles. One more tile is added below, and
		// drawing starts one tile before the origin, so the clip always covers the edges.
		// tilesSide must not be 0.
		if (width / tilesSide * tilesSide != width) {
			width += tilesSide;
		}
		if (height / tilesSide * tilesSide != height) {
			height += tilesSide;
		}
		int columnCount = width / tilesSide + 1;
		int rowCount = height / tilesSide + 1;
		int drawX = startX - tilesSide;
		int drawY = startY - tilesSide;
		g.setColor(colors[1]);
		for (int row = 0; row < rowCount; row++) {
			for (int column = 0; column < columnCount; column++) {
				// A tile is drawn where the sum of its row and column is odd. The tile at the
				// origin therefore shows colors[0].
				if ((row + column) % 2 == 1) {
					g.fillRect(drawX + column * tilesSide, drawY + row
							* tilesSide, tilesSide, tilesSide);
				}
			}
		}
		// The clip is reset to the full screen size, not to the clip that was set before the call.
		g.setClip(0, 0, LabelPainter.getScreenWidth(), LabelPainter.getScreenHeight());
	}

	/**
	 * Replaces every pixel of the given color with a linear gradient between
	 * two colors. The gradient runs from the origin towards the given end
	 * point.
	 * 
	 * @param source
	 *            The image to process.
	 * @param targetColor
	 *            The exact ARGB value of the pixels to replace.
	 * @param startX
	 *            Not used.
	 * @param startY
	 *            Not used.
	 * @param endX
	 *            The X component of the gradient direction.
	 * @param endY
	 *            The Y component of the gradient direction.
	 * @param startColor
	 *            The ARGB color at the origin.
	 * @param endColor
	 *            The ARGB color at the end point.
	 * @return A new image instance with the gradient applied.
	 */
	public static Image fillLinearGradient(Image source, int targetColor,
			int startX, int startY, int endX, int endY, int startColor,
			int endColor) {
		int[] imageMatrix = new int[source.getWidth() * source.getHeight()];
		int width = source.getWidth();
		int height = source.getHeight();
		source.getRGB(imageMatrix, 0, width, 0, 0, width, height);
		// The gradient always starts at the origin.
		int startProjection = 0;
		// The pixel position is projected onto the vector (endX, endY). Example: with end point
		// (10, 0), endProjection is 100; a pixel at x = 5 projects to 50 and gets weights 0.5 and
		// 0.5.
		int endProjection = endX * endX + endY * endY;
		int[] colors = { startColor, endColor };
		double[] weights = new double[2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (imageMatrix[y * width + x] == targetColor) {
					int index = y * width + x;
					double projection = x * endX + y * endY;
					// Pixels beyond the end point get weights outside 0..1. The clamps below keep
					// the packed channels in 0..255.
					weights[0] = (endProjection - projection)
							/ (endProjection - startProjection);
					weights[1] = (projection - startProjection)
							/ (endProjection - startProjection);
					double alpha = 0.0;
					double red = 0.0;
					double blue = 0.0;
					double green = 0.0;
					for (int i = 0; i < weights.length; i++) {
						int color = colors[i];
						// The colors are blended premultiplied by alpha and divided by alpha
						// afterwards. A fully transparent end therefore does not pull the RGB of
						// the other end towards black.
						double weight = weights[i] * getAlpha(color) / 255.0;
						alpha += weight;
						red += getRed(color) * weight / 255.0;
						green += getGreen(color) * weight / 255.0;
						blue += getBlue(color) * weight / 255.0;
					}
					// A total alpha of 0 gives transparent black and avoids dividing by zero.
					imageMatrix[index] = alpha <= 0.0 ? packArgb(0, 0, 0, 0)
							: packArgb(clampToByte(0, 256, alpha * 255.0),
									clampToByte(0, 256, red / alpha * 255.0),
									clampToByte(0, 256, green / alpha * 255.0),
									clampToByte(0, 256, blue / alpha * 255.0));
				}
			}
		}
		return Image.createRGBImage(imageMatrix, width, height, true);
	}

	/**
	 * Draws a line in the given ARGB color. Horizontal and vertical lines are
	 * drawn through an ARGB buffer so that the alpha is kept; other lines use
	 * the plain line drawing of the Graphics object.
	 * 
	 * @param lineColor
	 *            The ARGB color of the line.
	 * @param g
	 *            The Graphics instance to draw with.
	 */
	public static void drawSolidLine(int lineColor, int x1, int y1, int x2,
			int y2, Graphics g) {
		// Both coordinate pairs are sorted, so a diagonal line is always drawn from its smaller x
		// and y to its larger x and y.
		if (y2 < y1) {
			int initY2 = y2;
			y2 = y1;
			y1 = initY2;
		}

		if (x2 < x1) {
			int initX2 = x2;
			x2 = x1;
			x1 = initX2;
		}

		if (x1 == x2 || y1 == y2) {
			// The end point is not included. A line from x = 3 to x = 7 covers 4 pixels, and a
			// single point gives a 1x1 block.
			int help1 = x2 - x1 == 0 ? 1 : x2 - x1;
			int help2 = y2 - y1 == 0 ? 1 : y2 - y1;
			int[] pixels = new int[Math.max(help1, help2)];

			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = lineColor;
			}
			// drawRGB with processAlpha set to true blends the line's alpha, which setColor cannot
			// do.
			g.drawRGB(pixels, 0, help1, x1, y1, help1, help2, true);
			return;
		}

		g.setColor(lineColor);
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws a line made of squares, stepping along the line with the
	 * Bresenham algorithm.
	 */
	public static void drawSquareLine(Graphics g, int x1, int y1, int x2,
			int y2, int square_size) {
		int x, y, width, height, curpixel;

		width = Math.abs(x2 - x1);
		height = Math.abs(y2 - y1);
		int dx1 = x2 < x1 ? -1 : 1;
		int dy1 = y2 < y1 ? -1 : 1;

		if (height <= width) {
			// numerator is the error term; denominator and numadd are the amounts added after a
			// straight step and after a diagonal step.
			int numerator = (height << 1) - width;
			int denominator = height << 1;
			int numadd = height - width << 1;

			// The start point is drawn before the loop, which then draws one square per step along
			// the major axis.
			g.drawRect(x1 - square_size / 2, y1 - square_size / 2,
					square_size / 2, square_size / 2);
			x = x1 + dx1;
			y = y1;
			for (curpixel = 1; curpixel <= width; curpixel++) {
				if (numerator > 0) {
					numerator += numadd;
					y += dy1;
				} else {
					numerator += denominator;
				}
				g.drawRect(x - square_size / 2, y - square_size / 2,
						square_size / 2, square_size / 2);
				x += dx1;
			}
			return;
		}

		int numerator = (width << 1) - height;
		int denominator = width << 1;
		int numadd = width - height << 1;

		g.drawRect(x1 - square_size / 2, y1 - square_size / 2,
				square_size / 2, square_size / 2);
		x = x1;
		y = y1 + dy1;
		for (curpixel = 1; curpixel <= height; curpixel++) {
			if (numerator > 0) {
				numerator += numadd;
				x += dx1;
			} else {
				numerator += denominator;
			}
			g.drawRect(x - square_size / 2, y - square_size / 2,
					square_size / 2, square_size / 2);
			y += dy1;
		}
	}

	/**
	 * Draws a vertical gradient between two ARGB colors, one horizontal line
	 * per row.
	 * 
	 * @param graphics
	 *            The destination Graphics object.
	 * @param startColor
	 *            The ARGB color of the top row.
	 * @param endColor
	 *            The ARGB color of the bottom row.
	 * @param x
	 *            The X position of the gradient.
	 * @param y
	 *            The Y position of the gradient.
	 * @param width
	 *            The width of the gradient area.
	 * @param height
	 *            The height of the gradient area.
	 */
	public static void drawVerticalGradient(Graphics graphics, int startColor,
			int endColor, int x, int y, int width, int height) {
		int valorA = 0;
		int valorR = 0;
		int valorG = 0;
		int valorB = 0;
		int startA = getChannel(startColor, 'a');
		int endA = getChannel(endColor, 'a');
		int startR = getChannel(startColor, 'r');
		int endR = getChannel(endColor, 'r');
		int startG = getChannel(startColor, 'g');
		int endG = getChannel(endColor, 'g');
		int startB = getChannel(startColor, 'b');
		int endB = getChannel(endColor, 'b');

		// One row is the top row, in the start color; the interpolation below divides by
		// height - 1.
		if (height == 1) {
			drawSolidLine(startColor, x, y, x + width, y, graphics);
			return;
		}

		// Ignores any alpha components and draws the gradient using an optimized
		// approach.
		if (startA == 255 && endA == 255) {
			try {
				int endX = width + x;
				int endY = height + y;

				for (int finalY = y; finalY < endY; finalY++) {
					// The interpolation reaches startR on the first row and endR on the last.
					// Example: from 0 to 255 over 6 rows, row 2 gives 0 + (-3 * 255 / 5) + 255 =
					// 102. A height of 1 is drawn above, as it would divide by zero.
					valorR = startR + (finalY - endY + 1)
							* (endR - startR)
							/ (endY - y - 1)
							+ (endR - startR);
					valorG = startG + (finalY - endY + 1)
							* (endG - startG)
							/ (endY - y - 1)
							+ (endG - startG);
					valorB = startB + (finalY - endY + 1)
							* (endB - startB)
							/ (endY - y - 1)
							+ (endB - startB);

					graphics.setColor(valorR, valorG, valorB);
					graphics.drawLine(x, finalY, endX - 1, finalY);
				}
			} catch (Exception e) {
			}

			return;
		}

		try {
			int endX = width + x;
			int endY = height + y;

			for (int finalY = y; finalY < endY; finalY++) {
				// Same interpolation with alpha included. Each row goes through drawSolidLine so
				// that the alpha is kept; it leaves out its end point, so it is given endX.
				valorA = startA + (finalY - endY + 1)
						* (endA - startA) / (endY - y - 1)
						+ (endA - startA);
				valorR = startR + (finalY - endY + 1)
						* (endR - startR) / (endY - y - 1)
						+ (endR - startR);
				valorG = startG + (finalY - endY + 1)
						* (endG - startG) / (endY - y - 1)
						+ (endG - startG);
				valorB = startB + (finalY - endY + 1)
						* (endB - startB) / (endY - y - 1)
						+ (endB - startB);

				drawSolidLine(packArgb(valorA, valorR, valorG, valorB), x,
						finalY, endX, finalY, graphics);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws a simple gradient effect on the desired destination. If both start
	 * and end colors contain no transparency, the alpha channel is ignored and
	 * the lines are drawn with the current Graphics color.
	 * 
	 * @param graphics
	 *            The destination Graphics object where to draw the gradient.
	 * @param startColor
	 *            The gradient starting color. The color also contains the alpha
	 *            channel value.
	 * @param endColor
	 *            The gradient ending color. The color also contains the alpha
	 *            channel value.
	 * @param x
	 *            The X position of the gradient.
	 * @param y
	 *            The Y position of the gradient.
	 * @param width
	 *            The width of the gradient area.
	 * @param height
	 *            The height of the gradient area.
	 */
	public static void drawHorizontalGradient(Graphics graphics, int startColor,
			int endColor, int x, int y, int width, int height) {
		int valorA = 0;
		int valorR = 0;
		int valorG = 0;
		int valorB = 0;
		int a = getChannel(startColor, 'a');
		int a2 = getChannel(endColor, 'a');
		int r = getChannel(startColor, 'r');
		int r2 = getChannel(endColor, 'r');
		int g = getChannel(startColor, 'g');
		int g2 = getChannel(endColor, 'g');
		int b = getChannel(startColor, 'b');
		int b2 = getChannel(endColor, 'b');

		// One column is the left column, in the start color; the interpolation below divides by
		// width - 1.
		if (width == 1) {
			drawSolidLine(startColor, x, y, x, y + height, graphics);
			return;
		}

		// Both colors must be fully opaque to take the setColor path; otherwise alpha is
		// interpolated as well.
		if (a == 255 && a2 == 255) {
			try {
				int endX = width + x;
				int endY = height + y;

				for (int finalX = x; finalX < endX; finalX++) {
					// Interpolates across the columns, from the start color at x to the end color
					// at endX - 1. A width of 1 is drawn above, as it would divide by zero.
					valorR = r + (finalX - endX + 1) * (r2 - r)
							/ (endX - x - 1) + (r2 - r);
					valorG = g + (finalX - endX + 1) * (g2 - g)
							/ (endX - x - 1) + (g2 - g);
					valorB = b + (finalX - endX + 1) * (b2 - b)
							/ (endX - x - 1) + (b2 - b);

					// The clamps guard against out-of-range results, for example from component
					// values outside 0..255.
					if (valorR > 255) {
						valorR = 255;
					}
					if (valorG > 255) {
						valorG = 255;
					}
					if (valorB > 255) {
						valorB = 255;
					}
					if (valorR < 0) {
						valorR = 0;
					}
					if (valorG < 0) {
						valorG = 0;
					}
					if (valorB < 0) {
						valorB = 0;
					}

					graphics.setColor(valorR, valorG, valorB);
					graphics.drawLine(finalX, y, finalX, endY - 1);
				}
			} catch (Exception e) {
			}

			return;
		}

		try {
			int endX = width + x;
			int endY = height + y;

			for (int finalX = x; finalX < endX; finalX++) {
				valorA = a + (finalX - endX + 1) * (a2 - a)
						/ (endX - x - 1) + (a2 - a);
				valorR = r + (finalX - endX + 1) * (r2 - r)
						/ (endX - x - 1) + (r2 - r);
				valorG = g + (finalX - endX + 1) * (g2 - g)
						/ (endX - x - 1) + (g2 - g);
				valorB = b + (finalX - endX + 1) * (b2 - b)
						/ (endX - x - 1) + (b2 - b);

				if (valorA > 255) {
					valorA = 255;
				}
				if (valorR > 255) {
					valorR = 255;
				}
				if (valorG > 255) {
					valorG = 255;
				}
				if (valorB > 255) {
					valorB = 255;
				}
				if (valorA < 0) {
					valorA = 0;
				}
				if (valorR < 0) {
					valorR = 0;
				}
				if (valorG < 0) {
					valorG = 0;
				}
				if (valorB < 0) {
					valorB = 0;
				}

				// drawSolidLine leaves out its end point, so it is given endY.
				drawSolidLine(packArgb(valorA, valorR, valorG, valorB),
						finalX, y, finalX, endY, graphics);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows an RGB strip, starting at x = 40, whose color runs from the
	 * minimum to the maximum components.
	 * 
	 * @param g
	 *            The graphics instance with which to draw the strip.
	 * @param minR
	 *            The starting red component of the band.
	 * @param maxR
	 *            The final red component of the band.
	 * @param minG
	 *            The starting green component of the band.
	 * @param maxG
	 *            The final green component of the band.
	 * @param minB
	 *            The starting blue component of the band.
	 * @param maxB
	 *            The final blue component of the band.
	 * @param startX
	 *            Not used.
	 * @param y
	 *            The y position where to start drawing the band.
	 * @param width
	 *            The width of the band.
	 * @param height
	 *            The height of the band.
	 */
	public static void drawRgbBand(Graphics g, int minR, int maxR, int minG,
			int maxG, int minB, int maxB, int startX, int y, int width,
			int height) {
		int r = 0;
		int gr = 0;
		int b = 0;
		try {
			// The band always starts at x = 40, whatever startX is.
			int endX = 40 + width;
			int endY = height + y;

			for (int x = 40; x < endX; x++) {
				// Same interpolation as the gradients. A width of 1 divides by zero, which the
				// catch block swallows.
				r = minR + (x - endX + 1) * (maxR - minR)
						/ (endX - 40 - 1) + (maxR - minR);
				gr = minG + (x - endX + 1) * (maxG - minG)
						/ (endX - 40 - 1) + (maxG - minG);
				b = minB + (x - endX + 1) * (maxB - minB) / (endX - 40 - 1)
						+ (maxB - minB);

				if (r > 255) {
					r = 255;
				}
				if (gr > 255) {
					gr = 255;
				}
				if (b > 255) {
					b = 255;
				}
				if (r < 0) {
					r = 0;
				}
				if (gr < 0) {
					gr = 0;
				}
				if (b < 0) {
					b = 0;
				}

				g.setColor(r, gr, b);
				g.drawLine(x, y, x, endY - 1);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fills a rectangle with a single ARGB color, keeping its alpha.
	 * 
	 * @param g
	 *            The destination Graphics object.
	 * @param a
	 *            The alpha component.
	 * @param r
	 *            The red component.
	 * @param gr
	 *            The green component.
	 * @param b
	 *            The blue component.
	 * @param x
	 *            The X position of the rectangle.
	 * @param y
	 *            The Y position of the rectangle.
	 * @param w
	 *            The width of the rectangle.
	 * @param h
	 *            The height of the rectangle.
	 */
	public static void fillRgbRect(Graphics g, int a, int r, int gr, int b,
			int x, int y, int w, int h) {
		// One buffer entry is allocated per pixel, so a large rectangle allocates w * h ints.
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			// The components are not masked, so each must already be in 0..255.
			rgb[i] = a << 24 | r << 16 | gr << 8 | b;
		}

		g.drawRGB(rgb, 0, w, x, y, w, h, true);
	}

	/**
	 * Draws a cubic Bezier curve using the first four provided points. If the
	 * input parameters are not suitable, the result is unknown.
	 * 
	 * @param g
	 *            The destination graphics object where to draw the curve.
	 * @param X
	 *            An array of the <b>X</b> components of the four points (P0, P1,
	 *            P2, P3).
	 * @param Y
	 *            An array of the <b>Y</b> components of the four points (P0, P1,
	 *            P2, P3).
	 */
	public static void drawBezierCurve(Graphics g, int[] X, int[] Y) {
		double oldX = X[0];
		double oldY = Y[0];

		// Stepping by 0.025 draws about 40 segments. Rounding errors in the sum decide whether a
		// last step near p = 1.025 runs, slightly past the end point.
		for (double p = 0.025; p <= 1.025; p += 0.025) {
			// The cubic Bernstein form expanded: (1-p)^3 P0 + 3p(1-p)^2 P1 + 3p^2(1-p) P2 + p^3
			// P3.
			double px = (X[0] + p * (-3 * X[0] + p * (3 * X[0] - X[0] * p))
					+ p * (3 * X[1] + p * (-6 * X[1] + 3 * X[1] * p)) + p * p
					* (3 * X[2] - 3 * X[2] * p) + X[3] * p * p * p);
			double py = (Y[0] + p * (-3 * Y[0] + p * (3 * Y[0] - Y[0] * p))
					+ p * (3 * Y[1] + p * (-6 * Y[1] + 3 * Y[1] * p)) + p * p
					* (3 * Y[2] - 3 * Y[2] * p) + Y[3] * p * p * p);
			g.drawLine((int) oldX, (int) oldY, (int) px, (int) py);
			oldX = px;
			oldY = py;
		}
	}

	// ------------------------------- Private Helper Methods -------------------------------

	/**
	 * Fills a 256-entry tone curve that rises linearly up to 192 and falls
	 * back to zero above it. The entries are stored as unsigned bytes.
	 * 
	 * @param baseline
	 *            The point where the curve turns.
	 * @param end
	 *            Not used.
	 * @param table
	 *            The table to fill (must contain 256 values).
	 * 
	 * @return The filled table.
	 */
	private static byte[] fillCurveTable(int baseline, int end, byte[] table) {
		int i = 0;
		for (i = 0; i < baseline; i++) {
			// baseline / baseline is 1, so the rising part maps every value i to itself.
			int value = i * baseline / baseline;
			table[i] = (byte) (value <= 255 ? value : 255);
		}

		for (i = baseline; i < 256; i++) {
			// Falls linearly from baseline at i = baseline to 0 at i = 255. baseline must not be
			// 255, or this divides by zero.
			int value = (255 - i) * baseline / (255 - baseline);
			table[i] = (byte) (value <= 255 ? value : 255);
		}

		return table;
	}

	/**
	 * Truncates the value to an int and clamps it to the 0..255 range. The
	 * first two parameters are not used.
	 * 
	 * @param resultant
	 *            The value to clamp.
	 * @return The clamped value.
	 */
	private static int clampToByte(int value1, int value2, double resultant) {
		// The cast truncates toward zero, so -0.5 becomes 0 and 255.9 becomes 255. NaN becomes 0.
		int newInt = (int) resultant;

		if (newInt < 0) {
			return 0;
		} else if (newInt >= 256) {
			return 255;
		}

		return newInt;
	}

	private static int getRed(int color) {
		// The mask and shift tables are indexed A, R, G, B. Index 1 selects red.
		return (color & channelMasks[1]) >>> shifts[1];
	}

	// ******************************************
	// name : getGreen
	//
	// param : int color : code de couleurs au format ARGB
	//
	// desc : extrait le component green du code couleurs passé en parametres
	//
	// return : un int compris entre 0 et 255
	//
	// ******************************************
	private static int getGreen(int color) {
		return (color & channelMasks[2]) >>> shifts[2];
	}

	// ******************************************
	// name : getBlue
	//
	// param : int color : code de couleurs au format ARGB
	//
	// desc : extrait le component Blue du code couleurs passé en parametres
	//
	// return : un int compris entre 0 et 255
	//
	// ******************************************
	private static int getBlue(int color) {
		return (color & channelMasks[3]) >>> shifts[3];
	}

	// ******************************************
	// name : getAlpha
	//
	// param : int color : code de couleurs au format ARGB
	//
	// desc : extrait le component alpha du code couleurs passé en parametres
	//
	// return : un int compris entre 0 et 255
	private static int getAlpha(int color) {
		// The unsigned shift keeps alpha in 0..255 when the top bit is set.
		return (color & channelMasks[0]) >>> shifts[0];
	}

	// ******************************************
	// name : minInt
	//
	// param : int x, int y
	//
	// desc : renvoie la valeur min entre x et y
	//
	// return : un int
	private static int minInt(int x, int y) {
		return (x > y) ? y : x;
	}
}
