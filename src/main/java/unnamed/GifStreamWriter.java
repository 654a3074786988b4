package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes a GIF89a stream frame by frame. Each frame is reduced by ColorQuantizer and stored with
 * its own colour table; the logical screen takes the size of the first frame.
 */
final class GifStreamWriter {

    private OutputStream out;
    private int colorCount = 256;
    private int repeatCount = -1;
    /** Frame delay in hundredths of a second. */
    private int delay;
    private boolean started;

    /**
     * Must come before the first addFrame, which writes to this stream.
     */
    final void begin(OutputStream out) {
        this.out = out;
    }

    /** At most n colours per frame, capped at 256. */
    final void setColorCount(int n) {
        colorCount = Math.min(n, 256);
    }

    /** -1 writes no loop block, 0 loops forever, n repeats n times. */
    final void setRepeatCount(int n) {
        repeatCount = n;
    }

    final void setDelay(int ms) {
        // Rounds to the nearest hundredth: 125 ms gives 13.
        delay = (ms + 5) / 10;
    }

    /** The pixels as rows, the form ColorQuantizer takes. */
    static int[][] rows(int[] argb, int width, int height) {
        int[][] bitmap = new int[height][width];
        for (int y = 0; y < height; y++) {
            System.arraycopy(argb, y * width, bitmap[y], 0, width);
        }
        return bitmap;
    }

    final boolean addFrame(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        int[][] bitmap = rows(argb, width, height);
        // Pixels under half alpha share one more palette entry, the transparent one.
        boolean clear = false;
        for (int i = 0; i < argb.length; i++) {
            // The unsigned shift gives alpha as 0..255.
            clear |= argb[i] >>> 24 < 128;
        }
        // quantize replaces each pixel of bitmap with its palette index.
        int[] palette = ColorQuantizer.quantize(bitmap, clear ? Math.min(colorCount, 255) : colorCount);
        // The transparent index sits one past the quantized colours, its table entry being black.
        int transparent = palette.length;
        if (clear) {
            int[] grown = new int[transparent + 1];
            System.arraycopy(palette, 0, grown, 0, transparent);
            palette = grown;
        }
        byte[] indices = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                indices[y * width + x] = (byte) (argb[y * width + x] >>> 24 < 128 ? transparent : bitmap[y][x]);
            }
        }
        // A local table has at least 2 entries, hence at least 1 bit.
        int bits = Math.max(1, StreamUtil.bitsNeeded(palette.length));
        try {
            // The header goes out with the first frame only; later frames are placed at 0,0 with
            // their own size.
            if (!started) {
                started = true;
                out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
                // Logical screen without a global colour table.
                StreamUtil.writeShort(out, (short) width);
                StreamUtil.writeShort(out, (short) height);
                // Flags 0, so no global table, then background index 0 and no aspect ratio.
                out.write(new byte[]{0, 0, 0});
                if (repeatCount >= 0) {
                    // NETSCAPE2.0 application block: one sub-block of 3 bytes, id 1, then the loop
                    // count.
                    out.write(new byte[]{0x21, (byte) 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1});
                    StreamUtil.writeShort(out, (short) repeatCount);
                    out.write(0);
                }
            }
            // Graphic control extension: no disposal, the transparency flag, the delay and the
            // transparent index.
            out.write(new byte[]{0x21, (byte) 0xF9, 4, (byte) (clear ? 1 : 0)});
            StreamUtil.writeShort(out, (short) delay);
            // The transparent index is written only when the frame has clear pixels; then the
            // block terminator.
            out.write(new byte[]{(byte) (clear ? transparent : 0), 0});
            // Image descriptor with a local colour table of 2^bits entries.
            out.write(0x2C);
            StreamUtil.writeShort(out, (short) 0);
            StreamUtil.writeShort(out, (short) 0);
            StreamUtil.writeShort(out, (short) width);
            StreamUtil.writeShort(out, (short) height);
            // 0x80 sets the local table flag; the low bits give a table size of 2^bits.
            out.write(0x80 | (bits - 1));
            for (int i = 0; i < 1 << bits; i++) {
                int rgb = i < palette.length ? palette[i] : 0;
                out.write(rgb >> 16);
                out.write(rgb >> 8);
                out.write(rgb);
            }
            new LzwEncoder(width, height, indices, bits).encode(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the trailer and closes the stream. */
    final void finish() {
        try {
            out.write(0x3B);
            out.flush();
            out.close();
        } catch (IOException e) {
        }
    }
}
