/*
 * Reads an image's ARGB pixels once at construction and builds filtered copies of them: 3x3
 * convolutions, per-pixel colour effects, adjustments, channel shifts and inversions, rotation,
 * edge and mode filters, and levels. Every public filter only reads the pixels array and returns a
 * new width*height array, so each filter starts from the original image, not from an earlier
 * filter's output. Callers turn a returned array back into an image with toImage or
 * toMirroredImage, which use the constructor's width and height, so the array must hold
 * width*height entries. Private helpers split colours into channels, pack them back and bound them
 * to 0..255.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageFilter {
   /**
    * Masks for the alpha, red, green and blue bytes of an ARGB int, picked by
    * alphaIndex..blueIndex and paired with the shifts in channelShifts; getRed, getGreen, getBlue
    * and invertChannels read them.
    */
   private int[] channelMasks = new int[]{-16777216, 16711680, 65280, 255};
   private int alphaIndex = 0;
   private int redIndex = 1;
   private int greenIndex = 2;
   private int blueIndex = 3;
   private int[] channelShifts = new int[]{24, 16, 8, 0};
   /**
    * Kernel chosen by the most recent convolve call; it is kept between calls, so a type outside
    * 0..2 reuses the previous kernel.
    */
   private int[] kernel;
   // sin(0..90 degrees in steps of 5) scaled by 1000
   private int[] sineTable = new int[]{
      0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766, 819, 866, 906, 940, 966, 985, 996, 1000
   };
   /**
    * Source pixels in ARGB row-major order, with pixel (x, y) at x + y * width; no method writes
    * to it after construction.
    */
   private int[] pixels;
   private int width;
   private int height;

   public ImageFilter(Image image) {
      this.width = image.getWidth();
      this.height = image.getHeight();
      this.pixels = new int[this.width * this.height];
      // Scan length width packs the rows back to back, which is the layout every filter indexes
      // by.
      image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
   }

   /**
    * Applies a 3x3 kernel to each interior pixel and copies the outer one-pixel frame from the
    * source. Type 0 gives centre minus lower-right neighbour plus 128, type 1 the reverse plus
    * 128, and type 2 nine times the centre minus the eight neighbours with no bias. In a flat area
    * of value 100, types 0 and 1 give 128 and type 2 gives 900 - 800 = 100.
    */
   public final int[] convolve(byte type) {
      int bias = 0;
      switch (type) {
         case 0 -> {
            this.kernel = new int[]{0, 0, 0, 0, 1, 0, 0, 0, -1};
            bias = 128;
         }
         case 1 -> {
            this.kernel = new int[]{0, 0, 0, 0, -1, 0, 0, 0, 1};
            bias = 128;
         }
         case 2 -> this.kernel = new int[]{-1, -1, -1, -1, 9, -1, -1, -1, -1};
      }

      // Kernel entry kx + ky * 3 weights the sample at offset (kx - 1, ky - 1) from the current
      // pixel.
      int[] kernel = this.kernel;
      int offset = bias;
      int radius = 1;
      int kernelSize = 3;
      int[] result = new int[this.pixels.length];
      // The copy gives the frame pixels, which the loops skip, their source values.
      System.arraycopy(this.pixels, 0, result, 0, this.pixels.length);

      // Bounds 1..width-2 and 1..height-2 keep every one of the nine taps inside the array.
      for (int x = 1; x < this.width - radius; x++) {
         for (int y = 1; y < this.height - radius; y++) {
            int index = x + y * this.width;
            int red = 0;
            int green = 0;
            int blue = 0;

            for (int kx = 0; kx < 3; kx++) {
               for (int ky = 0; ky < 3; ky++) {
                  int sampleRed = this.pixels[index + (kx - radius) + (ky - radius) * this.width] >> 16 & 0xFF;
                  int sampleGreen = this.pixels[index + (kx - radius) + (ky - radius) * this.width] >> 8 & 0xFF;
                  int sampleBlue = this.pixels[index + (kx - radius) + (ky - radius) * this.width] & 0xFF;
                  red += sampleRed * kernel[kx + ky * kernelSize];
                  green += sampleGreen * kernel[kx + ky * kernelSize];
                  blue += sampleBlue * kernel[kx + ky * kernelSize];
               }
            }

            // The signed shift gives -1 for alpha 255, but shifting it left by 24 again restores
            // the same top byte.
            int alpha = this.pixels[index] >> 24;
            // Sums can leave 0..255 (type 2 reaches 9 * 255), so the bias is added first and each
            // channel is clamped before packing.
            red += offset;
            green += offset;
            blue += offset;
            if (red > 255) {
               red = 255;
            }

            if (green > 255) {
               green = 255;
            }

            if (blue > 255) {
               blue = 255;
            }

            if (red < 0) {
               red = 0;
            }

            if (green < 0) {
               green = 0;
            }

            if (blue < 0) {
               blue = 0;
            }

            result[index] = alpha << 24 | red << 16 | green << 8 | blue;
         }
      }

      return result;
   }

   /**
    * Builds an image with alpha processing from width*height ARGB values, such as an array a
    * filter returned.
    */
   public final Image toImage(int[] data) {
      return Image.createRGBImage(data, this.width, this.height, true);
   }

   /**
    * Builds the same image as toImage, then copies all of it with a horizontal mirror transform.
    */
   public final Image toMirroredImage(int[] data) {
      return Image.createImage(Image.createRGBImage(data, this.width, this.height, true), 0, 0, this.width, this.height, Sprite.TRANS_MIRROR);
   }

   /**
    * Effect 5 is a box blur; every other code runs a per-pixel effect, and a code with no branch
    * below, such as 10 or 13, returns an unchanged copy.
    */
   public final int[] applyEffect(int effect) {
      int[] result = new int[this.width * this.height];
      int rowWidth = 0;
      if (effect == 5) {
         // 3x3 box blur; the first and last rows and columns keep their pixels
         rowWidth = this.width;
         System.arraycopy(this.pixels, 0, result, 0, result.length);

         // Indices run from the second row to the second-last row, so all nine taps stay in range.
         // Pixels in the first and last columns are skipped, so none takes a neighbour from the
         // next or previous row.
         for (int i = rowWidth + 1; i < result.length - 1 - rowWidth; i++) {
            if (i % rowWidth == 0 || i % rowWidth == rowWidth - 1) {
               continue;
            }

            int nwRed = this.pixels[i - 1 - rowWidth] >> 16 & 0xFF;
            int nwGreen = this.pixels[i - 1 - rowWidth] >> 8 & 0xFF;
            int nwBlue = this.pixels[i - 1 - rowWidth] & 0xFF;
            int nRed = this.pixels[i - rowWidth] >> 16 & 0xFF;
            int nGreen = this.pixels[i - rowWidth] >> 8 & 0xFF;
            int nBlue = this.pixels[i - rowWidth] & 0xFF;
            int neRed = this.pixels[i + 1 - rowWidth] >> 16 & 0xFF;
            int neGreen = this.pixels[i + 1 - rowWidth] >> 8 & 0xFF;
            int neBlue = this.pixels[i + 1 - rowWidth] & 0xFF;
            int wRed = this.pixels[i - 1] >> 16 & 0xFF;
            int wGreen = this.pixels[i - 1] >> 8 & 0xFF;
            int wBlue = this.pixels[i - 1] & 0xFF;
            int cRed = this.pixels[i] >> 16 & 0xFF;
            int cGreen = this.pixels[i] >> 8 & 0xFF;
            int cBlue = this.pixels[i] & 0xFF;
            int eRed = this.pixels[i + 1] >> 16 & 0xFF;
            int eGreen = this.pixels[i + 1] >> 8 & 0xFF;
            int eBlue = this.pixels[i + 1] & 0xFF;
            int swRed = this.pixels[i - 1 + rowWidth] >> 16 & 0xFF;
            int swGreen = this.pixels[i - 1 + rowWidth] >> 8 & 0xFF;
            int swBlue = this.pixels[i - 1 + rowWidth] & 0xFF;
            int sRed = this.pixels[i + rowWidth] >> 16 & 0xFF;
            int sGreen = this.pixels[i + rowWidth] >> 8 & 0xFF;
            int sBlue = this.pixels[i + rowWidth] & 0xFF;
            int seRed = this.pixels[i + 1 + rowWidth] >> 16 & 0xFF;
            int seGreen = this.pixels[i + 1 + rowWidth] >> 8 & 0xFF;
            int seBlue = this.pixels[i + 1 + rowWidth] & 0xFF;
            int alpha = this.pixels[i] >>> 24;
            // Each channel is the truncated mean of its nine taps: nine reds summing to 1000 give
            // 111.
            result[i] = alpha << 24
               | ((nwRed + nRed + neRed + wRed + cRed + eRed + swRed + sRed + seRed) / 9) << 16
               | ((nwGreen + nGreen + neGreen + wGreen + cGreen + eGreen + swGreen + sGreen + seGreen) / 9) << 8
               | (nwBlue + nBlue + neBlue + wBlue + cBlue + eBlue + swBlue + sBlue + seBlue) / 9;
         }
      } else {
         // One generator for the whole pass: a new one per pixel, seeded from the same
         // millisecond, gave the same choice to long runs of pixels.
         Random random = new Random();
         for (int i = 0; i < result.length; i++) {
            int alpha = this.pixels[i] >>> 24;
            int red = this.pixels[i] >> 16 & 0xFF;
            int green = this.pixels[i] >> 8 & 0xFF;
            int blue = this.pixels[i] & 0xFF;
            // Each check compares against a different code, so at most one effect block runs per
            // pixel.
            if (effect == 0) {
               // Gray is the truncated mean of the three channels: 10, 20 and 31 give 20.
               int sum = red + green + blue;
               red = sum / 3;
               green = sum / 3;
               blue = sum / 3;
            }

            if (effect == 1) {
               red = 255 - red;
               green = 255 - green;
               blue = 255 - blue;
            }

            if (effect == 2) {
               // Darken (2) and brighten (3) move each channel by 20, stopping at 0 and 255.
               red = red - 20 < 0 ? 0 : red - 20;
               green = green - 20 < 0 ? 0 : green - 20;
               blue = blue - 20 < 0 ? 0 : blue - 20;
            }

            if (effect == 3) {
               red = red + 20 > 255 ? 255 : red + 20;
               green = green + 20 > 255 ? 255 : green + 20;
               blue = blue + 20 > 255 ? 255 : blue + 20;
            }

            // Blue takes the mean and red and green sit 80 and 40 above it: a mean of 100 gives
            // 180, 140, 100, and a mean of 200 gives 255, 240, 200 after clamping.
            if (effect == 4) {
               blue = (red + green + blue) / 3;
               red = blue + 80;
               green = blue + 40;
               if (red > 255) {
                  red = 255;
               }

               if (green > 255) {
                  green = 255;
               }
            }

            if (effect == 6) {
               // nextInt() >>> 1 is non-negative, so its remainder mod 10 falls below 4 for
               // roughly four pixels in ten. Such a pixel is also written over the previous index,
               // which for the first column is the last pixel of the row above; the reload reads
               // back the values just written, so the current pixel keeps its own colour.
               if ((random.nextInt() >>> 1) % 10 < 4 && i > 0) {
                  result[i - 1] = alpha << 24 | red << 16 | green << 8 | blue;
                  alpha = result[i - 1] >>> 24;
                  red = result[i - 1] >> 16 & 0xFF;
                  green = result[i - 1] >> 8 & 0xFF;
                  blue = result[i - 1] & 0xFF;
               }
            }

            if (effect == 7) {
               // A mean above 128 gives white; 128 or less gives black.
               if ((red + green + blue) / 3 > 128) {
                  blue = 255;
                  green = 255;
                  red = 255;
               } else {
                  blue = 0;
                  green = 0;
                  red = 0;
               }
            }

            if (effect == 8) {
               // Rounds each channel down to a multiple of 32, leaving eight levels: 200 becomes
               // 192, 31 becomes 0.
               red -= red % 32;
               green -= green % 32;
               blue -= blue % 32;
            }

            if (effect == 9) {
               byte[] table;
               // The table is rebuilt for each pixel, but its entries depend only on the index, so
               // every pixel gets the same mapping.
               red = (table = buildLookupTable(192, 192, new byte[256]))[red] & 0xFF;
               green = table[green] & 0xFF;
               blue = table[blue] & 0xFF;
            }

            if (effect == 11) {
               // A channel above the mean passes 255 and is clamped: red 200 with mean 100 gives
               // 255, not a value spilling into the next channel's bits.
               int average = (red + green + blue) / 3;
               red = clamp(0, 255, red + 255 - average);
               green = clamp(0, 255, green + 255 - average);
               blue = clamp(0, 255, blue + 255 - average);
            }

            if (effect == 12) {
               // Folds each channel around the middle and doubles the distance: 200 gives 144, 50
               // gives 154, and both 0 and 255 give 254.
               red = red > 127 ? 2 * (red - 128) : 2 * (127 - red);
               green = green > 127 ? 2 * (green - 128) : 2 * (127 - green);
               blue = blue > 127 ? 2 * (blue - 128) : 2 * (127 - blue);
            }

            result[i] = alpha << 24 | red << 16 | green << 8 | blue;
         }
      }

      return result;
   }

   // Interpolates sin(degrees) * 1000 for 0..90 degrees
   private int lookupSine(int degrees) {
      // Between table entries it interpolates linearly with truncation: 37 degrees uses entries 7
      // and 8 (574 and 643) and gives (643 - 574) * 2 / 5 + 574 = 601. The argument must lie in
      // 0..90; 90 reads the last entry directly.
      return degrees % 5 == 0 ? this.sineTable[degrees / 5] : (this.sineTable[degrees / 5 + 1] - this.sineTable[degrees / 5]) * (degrees % 5) / 5 + this.sineTable[degrees / 5];
   }

   /**
    * Masking then shifting without sign extension leaves each channel in 0..255.
    */
   private int getRed(int color) {
      return (color & this.channelMasks[this.redIndex]) >>> this.channelShifts[this.redIndex];
   }

   private int getGreen(int color) {
      return (color & this.channelMasks[this.greenIndex]) >>> this.channelShifts[this.greenIndex];
   }

   private int getBlue(int color) {
      return (color & this.channelMasks[this.blueIndex]) >>> this.channelShifts[this.blueIndex];
   }

   /**
    * Channels must already be in 0..255; a larger value would overlap the next channel's bits.
    */
   private static int pack(int alpha, int red, int green, int blue) {
      return alpha << 24 | red << 16 | green << 8 | blue;
   }

   /**
    * Truncates the double toward zero, then bounds it to 0..255; the min and max arguments are not
    * read, so the bounds are fixed. 255.9 gives 255, 300.0 gives 255, -0.7 gives 0.
    */
   private static int clamp(int min, int max, double value) {
      return (int)value < 0 ? 0 : ((int)value >= 256 ? 255 : (int)value);
   }

   /**
    * Mode 0 scales each channel's distance from the pixel's mean by amount/255, modes 1 and 2 XOR
    * and OR every channel with amount, and mode 3 pushes channels away from the mean by amount/128
    * of their distance; other modes copy the colour. Results are clamped to 0..255 after the mode
    * runs.
    */
   public final int[] applyAdjustment(int mode, int amount) {
      int[] result = new int[this.width * this.height];

      for (int i = 0; i < result.length; i++) {
         int alpha = this.pixels[i] >>> 24;
         int red = this.pixels[i] >> 16 & 0xFF;
         int green = this.pixels[i] >> 8 & 0xFF;
         int blue = this.pixels[i] & 0xFF;
         if (mode == 0) {
            int gray = (red + green + blue) / 3;
            // Red 200 with mean 100 and amount 128 gives 100 + 100 * 128 / 255 = 150; amount 0
            // gives plain gray.
            red = gray + (red - gray) * amount / 255;
            green = gray + (green - gray) * amount / 255;
            blue = gray + (blue - gray) * amount / 255;
         }

         if (mode == 1) {
            red ^= amount;
            green ^= amount;
            blue ^= amount;
         }

         if (mode == 2) {
            red |= amount;
            green |= amount;
            blue |= amount;
         }

         if (mode == 3) {
            int average = (red + green + blue) / 3;
            // Red 200 with mean 100 and amount 64 gives 200 + 100 * 64 / 128 = 250; a channel
            // below the mean drops instead.
            red -= (average - red) * amount / 128;
            green -= (average - green) * amount / 128;
            blue -= (average - blue) * amount / 128;
         }

         if (alpha > 255) {
            alpha = 255;
         }

         if (alpha < 0) {
            alpha = 0;
         }

         // Scaling with large amounts, or XOR and OR with amount above 255, can leave 0..255, so
         // each channel is clamped here.
         if (red > 255) {
            red = 255;
         }

         if (red < 0) {
            red = 0;
         }

         if (green > 255) {
            green = 255;
         }

         if (green < 0) {
            green = 0;
         }

         if (blue > 255) {
            blue = 255;
         }

         if (blue < 0) {
            blue = 0;
         }

         result[i] = alpha << 24 | red << 16 | green << 8 | blue;
      }

      return result;
   }

   /**
    * Adds a fixed offset per channel and clamps while alpha stays as it was: red 250 with redShift
    * 20 gives 255, blue 10 with blueShift -30 gives 0.
    */
   public final int[] shiftRgb(int redShift, int greenShift, int blueShift) {
      int[] result = new int[this.width * this.height];

      for (int i = 0; i < result.length; i++) {
         int alpha = this.pixels[i] >>> 24;
         int red = this.pixels[i] >> 16 & 0xFF;
         int green = this.pixels[i] >> 8 & 0xFF;
         int blue = this.pixels[i] & 0xFF;
         int newRed = red + redShift;
         int newGreen = green + greenShift;
         int newBlue = blue + blueShift;
         if (newRed > 255) {
            newRed = 255;
         }

         if (newRed < 0) {
            newRed = 0;
         }

         if (newGreen > 255) {
            newGreen = 255;
         }

         if (newGreen < 0) {
            newGreen = 0;
         }

         if (newBlue > 255) {
            newBlue = 255;
         }

         if (newBlue < 0) {
            newBlue = 0;
         }

         result[i] = alpha << 24 | newRed << 16 | newGreen << 8 | newBlue;
      }

      return result;
   }

   /**
    * Each flag turns its channel c into 255 - c on its own, with channels read through the mask
    * and shift tables.
    */
   public final int[] invertChannels(boolean invertAlpha, boolean invertRed, boolean invertGreen, boolean invertBlue) {
      int[] result = new int[this.width * this.height];

      for (int i = 0; i < result.length; i++) {
         int color = this.pixels[i];
         int red = this.getRed(color);
         if (invertRed) {
            red = 255 - red;
         }

         int green = this.getGreen(color);
         if (invertGreen) {
            green = 255 - green;
         }

         int blue = this.getBlue(color);
         if (invertBlue) {
            blue = 255 - blue;
         }

         int alpha = (color & this.channelMasks[0]) >>> this.channelShifts[0];
         if (invertAlpha) {
            alpha = 255 - alpha;
         }

         result[i] = pack(alpha, red, green, blue);
      }

      return result;
   }

   /**
    * Rotates about the image centre by angle degrees with nearest-pixel inverse mapping: each
    * destination pixel computes where its source lies and copies that pixel. Sine and cosine come
    * from lookupSine as integers scaled by 1000.
    */
   public final int[] rotate(int angle) {
      int sign = 1;
      int sineAngle;
      // Java's remainder keeps the sign, giving -359..359; a negative angle is handled by its
      // magnitude with sign -1, since sine is odd. Angle -90 gives sineAngle 90, sign -1 and sin
      // -1000.
      if ((sineAngle = angle % 360) < 0) {
         sineAngle = -sineAngle;
         sign = -1;
      }

      // Each quadrant reuses the 0..90 table: 120 degrees reads sin(60) = 866, 200 degrees reads
      // -sin(20) = -342.
      int sin = sineAngle <= 90
         ? sign * this.lookupSine(sineAngle)
         : (sineAngle <= 180 ? sign * this.lookupSine(180 - sineAngle) : (sineAngle <= 270 ? -sign * this.lookupSine(sineAngle - 180) : -sign * this.lookupSine(360 - sineAngle)));
      int cosineAngle;
      // Cosine is even, so only the magnitude is needed.
      if ((cosineAngle = angle % 360) < 0) {
         cosineAngle = -cosineAngle;
      }

      int cos;
      // The first quadrant reads cos(a) as sin(90 - a), and the others follow by symmetry: 120
      // gives -sin(30) = -500, 300 gives sin(30) = 500.
      if (cosineAngle <= 90) {
         cos = this.lookupSine(90 - cosineAngle);
      }
      else if (cosineAngle <= 180) {
         cos = -this.lookupSine(cosineAngle - 90);
      }
      else if (cosineAngle <= 270) {
         cos = -this.lookupSine(270 - cosineAngle);
      }
      else {
         cos = this.lookupSine(cosineAngle - 270);
      }

      // Integer halves: for width 10 the pivot column is 5.
      int centerX = this.width / 2;
      int centerY = this.height / 2;
      int[] result = new int[this.width * this.height];

      for (int y = 0; y < this.height; y++) {
         for (int x = 0; x < this.width; x++) {
            result[y * this.width + x] = 0;
            // Division truncates toward zero. At 90 degrees (sin 1000, cos 0) this gives sourceX =
            // y - centerY + centerX and sourceY = centerX - x + centerY.
            int sourceX = (cos * (x - centerX) + sin * (y - centerY)) / 1000 + centerX;
            int sourceY = -(sin * (x - centerX) - cos * (y - centerY)) / 1000 + centerY;
            // A source outside the image leaves 0, a fully transparent pixel.
            if (sourceY > -1 && sourceX > -1 && sourceY < this.height && sourceX < this.width) {
               result[y * this.width + x] = this.pixels[sourceY * this.width + sourceX];
            }
         }
      }

      return result;
   }

   // Sobel edge detection, edge pixels reuse the nearest pixel inside the image
   public final int[] edgeDetect() {
      // Computes horizontal and vertical gradients with 3x3 kernels whose non-zero weights are all
      // -1 or 1. Each output channel is the gradient magnitude divided by 1.8 and clamped to 255,
      // and alpha is copied from the source.
      int[] result = new int[this.width * this.height];
      int index = 0;
      float[] kernelX = new float[]{-1.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F};
      float[] kernelY = new float[]{-1.0F, -1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};

      for (int y = 0; y < this.height; y++) {
         for (int x = 0; x < this.width; x++) {
            int gradientYRed = 0;
            int gradientYGreen = 0;
            int gradientYBlue = 0;
            int gradientXRed = 0;
            int gradientXGreen = 0;
            int gradientXBlue = 0;
            // Keeps the alpha byte in its own position, so it can be ORed into the result
            // unshifted.
            int alpha = this.pixels[y * this.width + x] & ~0xFFFFFF;

            for (int dy = -1; dy <= 1; dy++) {
               int row = y + dy;
               int rowOffset;
               // A row outside the image falls back to the current row y, and below a column
               // outside falls back to x.
               if (0 <= row && row < this.height) {
                  rowOffset = row * this.width;
               }
               else {
                  rowOffset = y * this.width;
               }

               // Index of the middle weight in kernel row dy + 1; adding dx picks the column, so
               // dy = -1 and dx = 1 give 2.
               int kernelCenter = 3 * (dy + 1) + 1;

               for (int dx = -1; dx <= 1; dx++) {
                  int column = x + dx;
                  if (0 > column || column >= this.width) {
                     column = x;
                  }

                  int pixel = this.pixels[rowOffset + column];
                  float weightY = kernelY[kernelCenter + dx];
                  float weightX = kernelX[kernelCenter + dx];
                  int red = pixel >> 16 & 0xFF;
                  int green = pixel >> 8 & 0xFF;
                  int blue = pixel & 0xFF;
                  gradientYRed += (int)(weightY * red);
                  gradientYGreen += (int)(weightY * green);
                  gradientYBlue += (int)(weightY * blue);
                  gradientXRed += (int)(weightX * red);
                  gradientXGreen += (int)(weightX * green);
                  gradientXBlue += (int)(weightX * blue);
               }
            }

            // Each gradient is at most 3 * 255 = 765, so the magnitude can reach about 1082, and
            // 1082 / 1.8 is about 601, which the clamps cut to 255; a magnitude of 180 gives 100.
            int red = (int)(Math.sqrt(gradientYRed * gradientYRed + gradientXRed * gradientXRed) / 1.8);
            int green = (int)(Math.sqrt(gradientYGreen * gradientYGreen + gradientXGreen * gradientXGreen) / 1.8);
            int blue = (int)(Math.sqrt(gradientYBlue * gradientYBlue + gradientXBlue * gradientXBlue) / 1.8);
            if (red > 255) {
               red = 255;
            }

            if (red < 0) {
               red = 0;
            }

            if (green > 255) {
               green = 255;
            }

            if (green < 0) {
               green = 0;
            }

            if (blue > 255) {
               blue = 255;
            }

            if (blue < 0) {
               blue = 0;
            }

            // index advances in the same row-major order as y * width + x.
            result[index++] = alpha | red << 16 | green << 8 | blue;
         }
      }

      return result;
   }

   // Takes the most frequent value of each channel in a 7x7 neighbourhood
   public final int[] modeFilter() {
      // For each pixel it counts the channel values of the image pixels within three rows and
      // columns, so a corner sees 16 samples and an interior pixel 49. Output alpha is 255
      // whatever the source alpha.
      int[] result = new int[this.width * this.height];
      int index = 0;
      int[] redCounts = new int[256];
      int[] greenCounts = new int[256];
      int[] blueCounts = new int[256];

      for (int y = 0; y < this.height; y++) {
         for (int x = 0; x < this.width; x++) {
            // The count arrays are reused for every pixel, so they are zeroed before each window.
            for (int level = 0; level < 256; level++) {
               blueCounts[level] = 0;
               greenCounts[level] = 0;
               redCounts[level] = 0;
            }

            for (int dy = -3; dy <= 3; dy++) {
               int row = y + dy;
               if (0 <= row && row < this.height) {
                  int rowOffset = row * this.width;

                  for (int dx = -3; dx <= 3; dx++) {
                     int column = x + dx;
                     if (0 <= column && column < this.width) {
                        int pixel = this.pixels[rowOffset + column];
                        redCounts[pixel >> 16 & 0xFF]++;
                        greenCounts[pixel >> 8 & 0xFF]++;
                        blueCounts[pixel & 0xFF]++;
                     }
                  }
               }
            }

            int red = 0;
            int green = 0;
            int blue = 0;

            // Starting at level 0 and moving only on a strictly larger count sends ties to the
            // lowest level: equal counts at 10 and 40 give 10.
            for (int level = 1; level < 256; level++) {
               if (redCounts[level] > redCounts[red]) {
                  red = level;
               }

               if (greenCounts[level] > greenCounts[green]) {
                  green = level;
               }

               if (blueCounts[level] > blueCounts[blue]) {
                  blue = level;
               }
            }

            result[index++] = -16777216 | red << 16 | green << 8 | blue;
         }
      }

      return result;
   }

   /**
    * Maps each channel c to c * scale + offset, truncated and bounded to 0..255 by clamp, and
    * makes every pixel opaque. Red 100 with scale 1.5 and offset -20 gives 130.
    */
   public final int[] adjustLevels(double redScale, double redOffset, double greenScale, double greenOffset, double blueScale, double blueOffset) {
      int[] result = new int[this.width * this.height];

      for (int i = 0; i < this.pixels.length; i++) {
         int color = this.pixels[i];
         result[i] = pack(
            255,
            clamp(0, 256, this.getRed(color) * redScale + redOffset),
            clamp(0, 256, this.getGreen(color) * greenScale + greenOffset),
            clamp(0, 256, this.getBlue(color) * blueScale + blueOffset)
         );
      }

      return result;
   }

   /**
    * Fills 0..191 with an identity ramp and 192..255 with a falling one: 192 maps to 192, 224 to
    * 94, 255 to 0. The first two arguments are not read.
    */
   private static byte[] buildLookupTable(int unusedStart, int unusedEnd, byte[] table) {
      for (int i = 0; i < 192; i++) {
         int value = i * 192 / 192;
         // The byte cast stores values above 127 as negative bytes, so readers mask with 0xFF.
         table[i] = (byte)(value <= 255 ? value : 255);
      }

      for (int i = 192; i < 256; i++) {
         int value = (255 - i) * 192 / 63;
         table[i] = (byte)(value <= 255 ? value : 255);
      }

      return table;
   }
}
