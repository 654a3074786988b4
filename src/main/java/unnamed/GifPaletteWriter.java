package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes an image of at most 256 distinct colours as a GIF87a file with a global colour table.
 */
final class GifPaletteWriter {

    private int width;
    private int height;
    /**
     * Room for 256 colours only; the image must not have more, since each pixel keeps its index in
     * one byte.
     */
    private int[] colors = new int[256];
    private int colorCount;
    private byte[] pixels;

    GifPaletteWriter(Image image) {
        width = image.getWidth();
        height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        pixels = new byte[argb.length];
        int index = 0;
        for (int i = 0; i < argb.length; i++) {
            // Neighbouring pixels mostly share a colour, so the last index is tried first.
            if (index >= colorCount || colors[index] != argb[i]) {
                for (index = 0; index < colorCount && colors[index] != argb[i]; index++) {
                }
                if (index == colorCount) {
                    colors[colorCount++] = argb[i];
                }
            }
            // Indices up to 255 wrap to negative bytes and are read back with & 0xFF.
            pixels[i] = (byte) index;
        }
    }

    final void write(OutputStream out) throws IOException {
        int bits = StreamUtil.bitsNeeded(colorCount);
        out.write(new byte[]{'G', 'I', 'F', '8', '7', 'a'});
        StreamUtil.writeShort(out, (short) width);
        StreamUtil.writeShort(out, (short) height);
        // Global colour table present, colour resolution and table size both 2^bits.
        out.write(0x80 | (bits - 1) << 4 | (bits - 1));
        // Background colour index 0 and no aspect ratio.
        out.write(0);
        out.write(0);
        // Entries past colorCount are zero, so the table is padded to 2^bits with black.
        for (int i = 0; i < 1 << bits; i++) {
            out.write(colors[i] >> 16);
            out.write(colors[i] >> 8);
            out.write(colors[i]);
        }
        new GifImageDescriptor((short) width, (short) height, ',').writeTo(out);
        // GIF needs a minimum code size of at least 2.
        int codeSize = Math.max(2, bits);
        out.write(codeSize);
        compress(new BitWriter(out), codeSize);
        // A zero-length sub-block ends the image data; ';' is the trailer.
        out.write(0);
        out.write(';');
        out.flush();
    }

    /**
     * LZW over the pixel indices. Strings are kept as (prefix code, next index) keys in an
     * open-addressed hash table; the table restarts with a clear code once 4096 codes are used.
     */
    private void compress(BitWriter bw, int codeSize) throws IOException {
        int clearCode = 1 << codeSize;
        // 5003 slots exceed the 4096 codes, so linear probing always reaches a free slot before a
        // restart.
        int[] keys = new int[5003];
        short[] codes = new short[5003];
        int nextCode = 0;
        int codeBits = codeSize + 1;
        // The first pixel starts the first string, so the image needs at least one pixel.
        int prefix = pixels[0] & 0xFF;
        // The extra last step adds a dummy string, so the end code gets the width the decoder,
        // one entry behind, expects.
        for (int i = 1; i <= pixels.length; i++) {
            // nextCode starts at 0, so the first step always writes the opening clear code.
            if (nextCode == 0 || nextCode == 4096) {
                bw.writeBits(clearCode, codeBits);
                for (int k = 0; k < keys.length; k++) {
                    keys[k] = -1;
                }
                nextCode = clearCode + 2;
                codeBits = codeSize + 1;
            }
            // A key packs a prefix code of at most 12 bits with an 8-bit index, so it is never
            // negative and never reaches 0x7FFFFFFF; -1 marks a free slot.
            int key = i < pixels.length ? prefix << 8 | pixels[i] & 0xFF : 0x7FFFFFFF;
            int slot = key % 5003;
            while (keys[slot] != -1 && keys[slot] != key) {
                slot = (slot + 1) % 5003;
            }
            if (keys[slot] == key) {
                prefix = codes[slot];
                continue;
            }
            bw.writeBits(prefix, codeBits);
            keys[slot] = key;
            codes[slot] = (short) nextCode++;
            // The decoder adds each string one code later, so the width grows only once
            // nextCode has passed 2^codeBits.
            if (nextCode > 1 << codeBits && codeBits < 12) {
                codeBits++;
            }
            // The string that did not match restarts from its last pixel.
            prefix = key & 0xFF;
        }
        bw.writeBits(clearCode + 1, codeBits);
        // BitWriter has no flush: the last partial sub-block is written from its fields.
        int length = bw.bufferIndex + (bw.bitsLeft == 8 ? 0 : 1);
        if (length > 0) {
            bw.out.write(length);
            bw.out.write(bw.buffer, 0, length);
        }
    }
}
