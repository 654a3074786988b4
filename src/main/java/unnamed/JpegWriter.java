package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Baseline JPEG writer: float AAN DCT, the quality-scaled tables of QuantTables and the standard
 * Huffman tables of the JPEG specification (Annex K). The whole file is written by the
 * constructor.
 */
final class JpegWriter {

    /** Natural (row-major) position of each zigzag index. */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

    /**
     * Code counts per length 1..16 of the DC luminance, AC luminance, DC chrominance and AC
     * chrominance tables.
     */
    private static final int[][] BITS = {
        {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0},
        {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d},
        {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0},
        {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77}};

    /**
     * Leading symbols of the two AC tables; the rest of each table is every other run/size symbol
     * (run 0..15, size 1..10) in increasing order.
     */
    private static final int[][] AC_HEAD = {
        {0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51,
            0x61, 0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1,
            0x15, 0x52, 0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16},
        {0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07,
            0x61, 0x71, 0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09,
            0x23, 0x33, 0x52, 0xf0, 0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25,
            0xf1}};

    private OutputStream out;
    /** Symbols of the four Huffman tables, in the order of BITS. */
    private int[][] values = new int[4][];
    /** Code and code length per symbol, for each of the four tables. */
    private int[][] codes = new int[4][256];
    private int[][] codeLengths = new int[4][256];
    private int bitBuffer;
    private int bitCount;

    JpegWriter(Image image, int quality, OutputStream out) throws IOException {
        this.out = out;
        JpegEncoder info = new JpegEncoder(this, image);
        QuantTables tables = new QuantTables(this, quality);
        for (int t = 0; t < 4; t++) {
            // DC tables hold the 12 size symbols 0..11; AC tables hold 162 run/size symbols.
            if ((t & 1) == 0) {
                values[t] = new int[12];
                for (int i = 0; i < 12; i++) {
                    values[t][i] = i;
                }
            } else {
                int[] head = AC_HEAD[t >> 1];
                values[t] = new int[162];
                System.arraycopy(head, 0, values[t], 0, head.length);
                int n = head.length;
                for (int sym = 1; sym < 256; sym++) {
                    // Size 0 is left out here: its only symbols, end of block 0x00 and the run of
                    // sixteen 0xF0, are in the head, so 16 runs times 10 sizes plus those two make
                    // 162.
                    if ((sym & 15) != 0 && (sym & 15) <= 10 && indexOf(head, sym) < 0) {
                        values[t][n++] = sym;
                    }
                }
            }
            // Canonical codes: consecutive within a length, doubled at each longer length.
            int code = 0;
            int k = 0;
            for (int len = 1; len <= 16; len++) {
                for (int i = 0; i < BITS[t][len - 1]; i++) {
                    // codes and codeLengths are indexed by symbol, not by position, so writeCode
                    // looks a symbol up directly.
                    codes[t][values[t][k]] = code++;
                    codeLengths[t][values[t][k++]] = len;
                }
                // For the DC luminance table this gives 00 for symbol 0, 010 to 110 for symbols
                // 1..5 and 1110 for symbol 6.
                code <<= 1;
            }
        }
        // The scan has to be padded to a whole byte before the end-of-image marker.
        writeHeaders(info, tables);
        writeScan(info, tables);
        flushBits();
        writeMarker(0xD9);
    }

    private static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private void writeMarker(int marker) throws IOException {
        out.write(0xFF);
        out.write(marker);
    }

    /** Writes a marker and the 2-byte length of a segment with the given payload size. */
    private void writeSegment(int marker, int length) throws IOException {
        writeMarker(marker);
        // The stored length counts its own two bytes: the JFIF payload of 14 writes 16.
        out.write((length + 2) >> 8);
        out.write(length + 2);
    }

    private void writeHeaders(JpegEncoder info, QuantTables tables) throws IOException {
        writeMarker(0xD8);
        // JFIF 1.01, no density units, 1:1 aspect, no thumbnail.
        writeSegment(0xE0, 14);
        out.write(new byte[]{'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});
        byte[] comment = info.creator.getBytes();
        writeSegment(0xFE, comment.length);
        out.write(comment);
        // The tables are kept in natural order; DQT lists them in zigzag order.
        writeSegment(0xDB, 130);
        for (int t = 0; t < 2; t++) {
            int[] q = (int[]) tables.quantTables[t];
            out.write(t);
            for (int i = 0; i < 64; i++) {
                out.write(q[ZIGZAG[i]]);
            }
        }
        // 6 bytes of precision, size and count, then 3 per component.
        writeSegment(0xC0, 6 + 3 * info.componentCount);
        out.write(info.precision);
        out.write(info.height >> 8);
        out.write(info.height);
        out.write(info.width >> 8);
        out.write(info.width);
        out.write(info.componentCount);
        for (int c = 0; c < info.componentCount; c++) {
            out.write(info.componentIds[c]);
            out.write(info.horizontalSampling[c] << 4 | info.verticalSampling[c]);
            out.write(info.quantTableIds[c]);
        }
        // Each table has an id byte and 16 counts, plus 12 symbols per DC and 162 per AC table:
        // 416 bytes.
        writeSegment(0xC4, 4 * 17 + 2 * 12 + 2 * 162);
        for (int t = 0; t < 4; t++) {
            // Class (0 DC, 1 AC) in the high nibble, table id in the low one.
            out.write((t & 1) << 4 | t >> 1);
            for (int i = 0; i < 16; i++) {
                out.write(BITS[t][i]);
            }
            for (int i = 0; i < values[t].length; i++) {
                out.write(values[t][i]);
            }
        }
        writeSegment(0xDA, 4 + 2 * info.componentCount);
        out.write(info.componentCount);
        for (int c = 0; c < info.componentCount; c++) {
            out.write(info.componentIds[c]);
            out.write(info.dcTableIds[c] << 4 | info.acTableIds[c]);
        }
        out.write(info.spectralStart);
        out.write(info.spectralEnd);
        out.write(info.successiveHigh << 4 | info.successiveLow);
    }

    /**
     * One block of each component per MCU, since no component is subsampled. Padding cells repeat
     * the last real row and column so the edge blocks carry no false colour.
     */
    private void writeScan(JpegEncoder info, QuantTables tables) throws IOException {
        float[] block = new float[64];
        int[] lastDc = new int[info.componentCount];
        for (int by = 0; by < info.blocksPerColumn[0]; by++) {
            for (int bx = 0; bx < info.blocksPerLine[0]; bx++) {
                for (int c = 0; c < info.componentCount; c++) {
                    float[][] plane = (float[][]) info.componentData[c];
                    for (int i = 0; i < 64; i++) {
                        int y = Math.min(by * 8 + (i >> 3), info.height - 1);
                        int x = Math.min(bx * 8 + (i & 7), info.width - 1);
                        // The level shift centres 8-bit samples on zero before the transform.
                        block[i] = plane[y][x] - 128f;
                    }
                    // Rows first, then columns, for the two-dimensional transform.
                    for (int i = 0; i < 8; i++) {
                        fdct(block, i * 8, 1);
                    }
                    for (int i = 0; i < 8; i++) {
                        fdct(block, i, 8);
                    }
                    double[] scale = (double[]) tables.dctScales[info.quantTableIds[c]];
                    // Table id d uses entry 2d for DC and 2d + 1 for AC, the order of BITS.
                    int dcTable = info.dcTableIds[c] * 2;
                    int acTable = info.acTableIds[c] * 2 + 1;
                    // Multiplying by scale quantizes; floor(x + 0.5) rounds halves upwards,
                    // including for negatives.
                    int dc = (int) Math.floor(block[0] * scale[0] + 0.5);
                    // DC is coded as the change from the previous block of the same component,
                    // starting from 0.
                    writeValue(dcTable, 0, dc - lastDc[c]);
                    lastDc[c] = dc;
                    int run = 0;
                    for (int k = 1; k < 64; k++) {
                        int z = ZIGZAG[k];
                        int v = (int) Math.floor(block[z] * scale[z] + 0.5);
                        if (v == 0) {
                            run++;
                            continue;
                        }
                        // More than 15 zeros before a value are sent as runs of sixteen (0xF0)
                        // each.
                        for (; run > 15; run -= 16) {
                            writeCode(acTable, 0xF0);
                        }
                        writeValue(acTable, run, v);
                        run = 0;
                    }
                    // End of block is needed only when the block ends in zeros.
                    if (run > 0) {
                        writeCode(acTable, 0);
                    }
                }
            }
        }
    }

    /**
     * Forward AAN DCT of 8 values from off with the given step, in place; the results carry the
     * AAN factors that QuantTables.dctScales removes.
     */
    private static void fdct(float[] d, int off, int step) {
        float t0 = d[off] + d[off + 7 * step];
        float t7 = d[off] - d[off + 7 * step];
        float t1 = d[off + step] + d[off + 6 * step];
        float t6 = d[off + step] - d[off + 6 * step];
        float t2 = d[off + 2 * step] + d[off + 5 * step];
        float t5 = d[off + 2 * step] - d[off + 5 * step];
        float t3 = d[off + 3 * step] + d[off + 4 * step];
        float t4 = d[off + 3 * step] - d[off + 4 * step];
        float t10 = t0 + t3;
        float t13 = t0 - t3;
        float t11 = t1 + t2;
        float t12 = t1 - t2;
        d[off] = t10 + t11;
        d[off + 4 * step] = t10 - t11;
        float z1 = (t12 + t13) * 0.707106781f;
        d[off + 2 * step] = t13 + z1;
        d[off + 6 * step] = t13 - z1;
        t10 = t4 + t5;
        t11 = t5 + t6;
        t12 = t6 + t7;
        float z5 = (t10 - t12) * 0.382683433f;
        float z2 = 0.541196100f * t10 + z5;
        float z4 = 1.306562965f * t12 + z5;
        float z3 = t11 * 0.707106781f;
        float z11 = t7 + z3;
        float z13 = t7 - z3;
        d[off + 5 * step] = z13 + z2;
        d[off + 3 * step] = z13 - z2;
        d[off + step] = z11 + z4;
        d[off + 7 * step] = z11 - z4;
    }

    /** Writes the code for (run, size of value) followed by the value's size bits. */
    private void writeValue(int table, int run, int value) throws IOException {
        int magnitude = value < 0 ? -value : value;
        int size = 0;
        // 5 needs 3 bits, as does -5, which is sent as -6 masked to 3 bits, 010; a zero value has
        // size 0 and sends no bits.
        while (magnitude >> size != 0) {
            size++;
        }
        writeCode(table, run << 4 | size);
        // Negative values are sent as value - 1 in size bits (one's complement).
        writeBits(value < 0 ? value - 1 : value, size);
    }

    private void writeCode(int table, int symbol) throws IOException {
        writeBits(codes[table][symbol], codeLengths[table][symbol]);
    }

    /** Most significant bit first; each 0xFF data byte is followed by a stuffed 0. */
    private void writeBits(int value, int count) throws IOException {
        // At most 7 bits stay pending and a count is at most 16, so the 23 bits in use fit in the
        // int; higher bits are masked off on output.
        bitBuffer = bitBuffer << count | value & ((1 << count) - 1);
        bitCount += count;
        while (bitCount >= 8) {
            int b = bitBuffer >> (bitCount - 8) & 0xFF;
            out.write(b);
            if (b == 0xFF) {
                out.write(0);
            }
            bitCount -= 8;
        }
    }

    /** Pads the last byte with 1 bits. */
    private void flushBits() throws IOException {
        if (bitCount > 0) {
            // Masking 0x7F to the missing bit count fills the last byte with ones.
            writeBits(0x7F, 8 - bitCount);
        }
    }
}
