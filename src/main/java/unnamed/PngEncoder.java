package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Encodes an Image as an 8-bit RGBA PNG (colour type 6, no filtering). The zlib stream is built
 * here: level 0 gives stored blocks, any other level one fixed-Huffman block whose LZ77 search
 * follows up to 4 * level hash-chain links.
 */
final class PngEncoder {

    /**
     * Byte-wise table of the reflected CRC-32 used by PNG. crc() starts from -1, and writeChunk
     * inverts the result.
     */
    private static final int[] CRC_TABLE = new int[256];
    /** Base lengths (codes 257..285) and distances (codes 0..29), and their extra bits. */
    private static final int[] LENGTH_BASE = new int[29];
    private static final int[] LENGTH_EXTRA = new int[29];
    private static final int[] DIST_BASE = new int[30];
    private static final int[] DIST_EXTRA = new int[30];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
        LENGTH_BASE[0] = 3;
        DIST_BASE[0] = 1;
        // Each base is the previous base plus the range its extra bits cover. Codes 257..264 are
        // lengths 3..10, and 265 starts at 11 with one extra bit. Distance code 4 starts at 5 with
        // one extra bit, so it covers 5..6.
        for (int i = 0; i < 30; i++) {
            DIST_EXTRA[i] = i < 4 ? 0 : i / 2 - 1;
            if (i < 29) {
                LENGTH_EXTRA[i] = i < 8 || i == 28 ? 0 : i / 4 - 1;
            }
            if (i > 0) {
                DIST_BASE[i] = DIST_BASE[i - 1] + (1 << DIST_EXTRA[i - 1]);
                if (i < 29) {
                    LENGTH_BASE[i] = LENGTH_BASE[i - 1] + (1 << LENGTH_EXTRA[i - 1]);
                }
            }
        }
        // The doubling rule would give 227 + 2^5 = 259 for code 285. Deflate fixes that code at
        // 258 with no extra bits, so it is set after the loop.
        LENGTH_BASE[28] = 258;
    }

    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int bitBuffer;
    private int bitCount;

    private PngEncoder() {
    }

    static byte[] encode(Image image, int level) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        // Each row is filter byte 0 followed by R, G, B, A per pixel.
        byte[] raw = new byte[height * (width * 4 + 1)];
        int pos = 0;
        for (int i = 0; i < argb.length; i++) {
            if (i % width == 0) {
                raw[pos++] = 0;
            }
            // getRGB gives 0xAARRGGBB, but PNG wants R, G, B, A, so alpha goes last. The casts
            // keep the low 8 bits.
            raw[pos++] = (byte) (argb[i] >> 16);
            raw[pos++] = (byte) (argb[i] >> 8);
            raw[pos++] = (byte) argb[i];
            raw[pos++] = (byte) (argb[i] >>> 24);
        }
        PngEncoder png = new PngEncoder();
        png.out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // A second encoder serves only as a byte buffer for the 13 IHDR data bytes.
        PngEncoder header = new PngEncoder();
        header.writeInt(width);
        header.writeInt(height);
        // Bit depth 8, colour type 6, deflate, no filter method, no interlace.
        header.out.write(new byte[]{8, 6, 0, 0, 0});
        png.writeChunk("IHDR", header.out.toByteArray());
        png.writeChunk("IDAT", zlib(raw, level));
        png.writeChunk("IEND", new byte[0]);
        return png.out.toByteArray();
    }

    /**
     * Big-endian. ByteArrayOutputStream.write keeps only the low 8 bits of each value.
     */
    private void writeInt(int value) {
        out.write(value >>> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    /** Length, type, data and the CRC-32 of type and data. */
    private void writeChunk(String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes();
        writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        // The CRC covers type and data but not the length.
        int crc = crc(-1, typeBytes);
        writeInt(~crc(crc, data));
    }

    private static int crc(int crc, byte[] data) {
        for (int i = 0; i < data.length; i++) {
            crc = CRC_TABLE[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        return crc;
    }

    /** zlib header 78 01, the deflate data and the Adler-32 of data. */
    private static byte[] zlib(byte[] data, int level) {
        PngEncoder z = new PngEncoder();
        // CMF 0x78 is deflate with a 32 KB window, and 0x7801 = 30721 = 31 * 991 passes the zlib
        // header check.
        z.out.write(0x78);
        z.out.write(0x01);
        if (level == 0) {
            int pos = 0;
            // This is a do-while, so empty data still gets one final stored block of length 0.
            do {
                // 65535 is the largest LEN a stored block can hold.
                int len = Math.min(data.length - pos, 65535);
                // BFINAL on the last block, BTYPE 00, then LEN and its complement, low byte first.
                z.out.write(pos + len == data.length ? 1 : 0);
                z.out.write(len);
                z.out.write(len >> 8);
                z.out.write(~len);
                z.out.write(~len >> 8);
                z.out.write(data, pos, len);
                pos += len;
            } while (pos < data.length);
        } else {
            // The chain length grows with the level. For example, level 9 follows up to 36 links.
            z.deflateFixed(data, level * 4);
        }
        // Adler-32 over the uncompressed bytes. Reducing after every byte keeps a and b below
        // 65521, so nothing overflows.
        int a = 1;
        int b = 0;
        for (int i = 0; i < data.length; i++) {
            a = (a + (data[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        z.writeInt(b << 16 | a);
        return z.out.toByteArray();
    }

    /**
     * One final block with the fixed Huffman codes. Matches of 3..258 bytes within 32 KB are found
     * through a hash of the next three bytes, following at most maxChain earlier positions.
     */
    private void deflateFixed(byte[] data, int maxChain) {
        // Both tables span the 32 KB window. head holds the newest position per hash, and prev
        // holds the one before it at pos & 0x7FFF; -1 means none.
        int[] head = new int[1 << 15];
        int[] prev = new int[1 << 15];
        for (int i = 0; i < head.length; i++) {
            head[i] = -1;
        }
        // BFINAL 1, then BTYPE 01 (fixed Huffman) as two bits.
        writeBits(1, 1);
        writeBits(1, 2);
        int pos = 0;
        while (pos < data.length) {
            int bestLength = 0;
            int bestDistance = 0;
            // The hash needs three bytes, so the last two positions are only ever literals and are
            // never inserted.
            if (pos + 2 < data.length) {
                int hash = ((data[pos] & 0xFF) << 10 ^ (data[pos + 1] & 0xFF) << 5 ^ data[pos + 2] & 0xFF) & 0x7FFF;
                int max = Math.min(258, data.length - pos);
                int candidate = head[hash];
                // Candidates get older along the chain, so the first one past distance 32768 ends
                // the search.
                for (int chain = maxChain; candidate >= 0 && pos - candidate <= 32768 && chain > 0; chain--) {
                    int len = 0;
                    while (len < max && data[candidate + len] == data[pos + len]) {
                        len++;
                    }
                    if (len > bestLength) {
                        bestLength = len;
                        bestDistance = pos - candidate;
                    }
                    // The candidate's slot is still intact here. Its next write would be at
                    // candidate + 32768, which is at least pos and happens only after this loop.
                    candidate = prev[candidate & 0x7FFF];
                }
                prev[pos & 0x7FFF] = head[hash];
                head[hash] = pos;
            }
            if (bestLength >= 3) {
                int code = 28;
                // This picks the highest code whose base fits. For example, 10 gives code 7
                // (symbol 264, no extra bits), and 11 gives code 8 (symbol 265, extra bit 0).
                while (LENGTH_BASE[code] > bestLength) {
                    code--;
                }
                writeSymbol(257 + code);
                writeBits(bestLength - LENGTH_BASE[code], LENGTH_EXTRA[code]);
                code = 29;
                while (DIST_BASE[code] > bestDistance) {
                    code--;
                }
                // Distance codes are fixed 5-bit codes sent most significant bit first, hence the
                // reversal.
                writeBits(reverse(code, 5), 5);
                writeBits(bestDistance - DIST_BASE[code], DIST_EXTRA[code]);
                // Positions inside the match are not hashed, which keeps the search short.
                pos += bestLength;
            } else {
                writeSymbol(data[pos++] & 0xFF);
            }
        }
        writeSymbol(256);
        // Pads the last byte so the Adler-32 starts on a byte boundary.
        if (bitCount > 0) {
            writeBits(0, 8 - bitCount);
        }
    }

    /** Fixed literal/length code of the symbol (0..287), sent most significant bit first. */
    private void writeSymbol(int symbol) {
        // Fixed code ranges: 0..143 are 8 bits from 0x30, 144..255 are 9 bits from 0x190, 256..279
        // are 7 bits from 0, and 280..287 are 8 bits from 0xC0.
        if (symbol < 144) {
            writeBits(reverse(0x30 + symbol, 8), 8);
        } else if (symbol < 256) {
            writeBits(reverse(0x190 + symbol - 144, 9), 9);
        } else if (symbol < 280) {
            writeBits(reverse(symbol - 256, 7), 7);
        } else {
            writeBits(reverse(0xC0 + symbol - 280, 8), 8);
        }
    }

    /**
     * Reverses the low length bits. For example, reverse(0b110, 3) = 0b011.
     */
    private static int reverse(int code, int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            result = result << 1 | code >> i & 1;
        }
        return result;
    }

    /** Least significant bit first, as deflate packs everything but the Huffman codes. */
    private void writeBits(int value, int count) {
        // value must have no bits at or above count. At most 7 bits wait in the buffer and the
        // largest count is 13, so 20 bits fit in the int.
        bitBuffer |= value << bitCount;
        bitCount += count;
        while (bitCount >= 8) {
            out.write(bitBuffer);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }
}
