/*
 * Compresses 8-bit palette indices with variable-width LZW in the layout GIF image data uses. The
 * output is a minimum-code-size byte, then codes packed least significant bit first into
 * length-prefixed sub-blocks, then a zero byte. encode reads pixels in order and looks up each
 * prefix and pixel pair in an open-addressed hash table. It emits the prefix's code through
 * writeCode when the pair is new. writeCode owns the bit buffer and widens codes as the table
 * fills, while appendToPacket and flushPacket own the sub-block buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class LzwEncoder {
    private int width;
    private int height;
    private byte[] pixels;
    private int initCodeSize;
    private int remaining;
    private int pixelPos;
    private int codeSize;
    /**
     * Codes never exceed 12 bits, and at most 4096 codes exist before the table is cleared.
     */
    private int maxBits = 12;
    private int maxCode;
    private int maxTableSize = 4096;
    /**
     * Each slot holds a (pixel << 12) + prefix key, or -1 when empty. codeTable holds that key's
     * code in the same slot.
     */
    private int[] hashKeys;
    private int hashSize = 5003;
    private int[] codeTable;
    private int nextCode = 0;
    /**
     * Set when a clear code is written, so that writeCode resets the width right after emitting
     * it.
     */
    private boolean clearPending = false;
    private int initBits;
    private int clearCode;
    private int endCode;
    private int[] maskTable = {0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};
    private int bitBuffer = 0;
    private int bitCount = 0;
    private int packetLength;
    /**
     * Sub-block buffer, flushed at 254 bytes, so every length byte is at most 254.
     */
    private byte[] packet;

    /**
     * Pixel values serve directly as single-pixel codes, so each must be below 1 << initCodeSize.
     * pixels must also hold at least width*height bytes.
     */
    LzwEncoder(int width, int height, byte[] pixels, int initCodeSize) {
        this.hashKeys = new int[5003];
        this.codeTable = new int[5003];
        this.packet = new byte[256];
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.initCodeSize = Math.max(2, initCodeSize);
    }

    private void appendToPacket(byte b, OutputStream out) throws IOException {
        byte[] bArr = this.packet;
        int i = this.packetLength;
        this.packetLength = i + 1;
        bArr[i] = b;
        if (this.packetLength >= 254) {
            flushPacket(out);
        }
    }

    private void clearHash(int hsize) {
        for (int i = 0; i < hsize; i++) {
            this.hashKeys[i] = -1;
        }
    }

    /**
     * Example with initCodeSize 8: the clear code is 256, the end code 257 and the first new code
     * 258. Codes start at 9 bits and widen once code 511 is taken.
     */
    final void encode(OutputStream os) throws IOException {
        os.write(this.initCodeSize);
        this.remaining = this.width * this.height;
        this.pixelPos = 0;
        this.initBits = this.initCodeSize + 1;
        this.clearPending = false;
        this.codeSize = this.initBits;
        this.maxCode = (1 << this.codeSize) - 1;
        this.clearCode = 1 << (this.initBits - 1);
        this.endCode = this.clearCode + 1;
        this.nextCode = this.clearCode + 2;
        this.packetLength = 0;
        int ent = nextPixel();
        int hshift = 0;
        // 5003 doubled four times first reaches 65536, so hshift2 is 4. Slots are (pixel << 4) ^
        // prefix, which stays below 4096 and inside the 5003 slots.
        for (int fcode = this.hashSize; fcode < 65536; fcode <<= 1) {
            hshift++;
        }
        int hshift2 = 8 - hshift;
        int hsizeReg = this.hashSize;
        clearHash(hsizeReg);
        // A leading clear code makes the decoder start from an empty table.
        writeCode(this.clearCode, os);
        outer:
        while (true) {
            int nextPixel = nextPixel();
            int c = nextPixel;
            if (nextPixel != -1) {
                int key = (c << this.maxBits) + ent;
                int i = (c << hshift2) ^ ent;
                int i2 = i;
                if (this.hashKeys[i] != key) {
                    if (this.hashKeys[i2] >= 0) {
                        // Secondary probe through the open-addressed hash table
                        int disp = hsizeReg - i2;
                        if (i2 == 0) {
                            disp = 1;
                        }
                        do {
                            i2 -= disp;
                            if (i2 < 0) {
                                i2 += hsizeReg;
                            }
                            if (this.hashKeys[i2] == key) {
                                ent = this.codeTable[i2];
                                continue outer;
                            }
                        } while (this.hashKeys[i2] >= 0);
                    }
                    // The pair is new: the prefix's code is emitted and the pixel becomes the new
                    // prefix.
                    writeCode(ent, os);
                    ent = c;
                    // Codes up to 4095 are assigned. At 4096 the table is wiped and a clear code
                    // is emitted instead.
                    if (this.nextCode < this.maxTableSize) {
                        int[] iArr = this.codeTable;
                        int i3 = i2;
                        int i4 = this.nextCode;
                        this.nextCode = i4 + 1;
                        iArr[i3] = i4;
                        this.hashKeys[i2] = key;
                    } else {
                        OutputStream os2 = os;
                        clearHash(this.hashSize);
                        this.nextCode = this.clearCode + 2;
                        this.clearPending = true;
                        writeCode(this.clearCode, os2);
                    }
                } else {
                    ent = this.codeTable[i2];
                }
            } else {
                // After the last pixel, the remaining prefix and then the end code are written,
                // and a zero-length block closes the data.
                writeCode(ent, os);
                writeCode(this.endCode, os);
                os.write(0);
                return;
            }
        }
    }

    private void flushPacket(OutputStream os) throws IOException {
        if (this.packetLength > 0) {
            os.write(this.packetLength);
            os.write(this.packet, 0, this.packetLength);
            this.packetLength = 0;
        }
    }

    private int nextPixel() {
        if (this.remaining == 0) {
            return -1;
        }
        this.remaining--;
        byte[] bArr = this.pixels;
        int i = this.pixelPos;
        this.pixelPos = i + 1;
        return bArr[i] & 255;
    }

    private void writeCode(int code, OutputStream os) throws IOException {
        // Keeps only the bitCount valid leftover bits and puts the code above them. Example at 9
        // bits: an empty buffer plus code 256 sends byte 0x00 and leaves 1 bit.
        this.bitBuffer &= this.maskTable[this.bitCount];
        if (this.bitCount > 0) {
            this.bitBuffer |= code << this.bitCount;
        } else {
            this.bitBuffer = code;
        }
        this.bitCount += this.codeSize;
        while (this.bitCount >= 8) {
            appendToPacket((byte) this.bitBuffer, os);
            this.bitBuffer >>= 8;
            this.bitCount -= 8;
        }
        // The width grows after the code that filled the current range is written. At 12 bits
        // maxCode becomes 4096, which nextCode never passes, so growth stops until a clear.
        if (this.nextCode > this.maxCode || this.clearPending) {
            if (this.clearPending) {
                this.maxCode = (1 << this.initBits) - 1;
                this.codeSize = this.initBits;
                this.clearPending = false;
            } else {
                this.codeSize++;
                if (this.codeSize == this.maxBits) {
                    this.maxCode = this.maxTableSize;
                } else {
                    this.maxCode = (1 << this.codeSize) - 1;
                }
            }
        }
        // The end code pushes out the last partial byte and the open sub-block.
        if (code == this.endCode) {
            while (this.bitCount > 0) {
                appendToPacket((byte) this.bitBuffer, os);
                this.bitBuffer >>= 8;
                this.bitCount -= 8;
            }
            flushPacket(os);
        }
    }
}
