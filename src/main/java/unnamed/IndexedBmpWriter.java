package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Writes an Image as an uncompressed 8-bit BMP: the 54-byte headers, a palette of up to 256
 * entries made by ColorQuantizer, then one index byte per pixel. The whole file is written by the
 * constructor.
 */
final class IndexedBmpWriter {

    IndexedBmpWriter(Image image, DataOutputStream out) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        int[][] bitmap = GifStreamWriter.rows(argb, width, height);
        // quantize replaces each pixel of bitmap with its palette index.
        int[] palette = ColorQuantizer.quantize(bitmap, 256);
        // Rows are padded to a multiple of 4 bytes; width 10 gives 12.
        int rowSize = (width + 3) & ~3;
        // 14 bytes of file header and 40 of info header, then 4 bytes per colour; 256 colours give
        // 1078.
        int dataOffset = 54 + 4 * palette.length;
        out.write('B');
        out.write('M');
        // File size: a 10x10 image of 256 colours gives 1078 + 12 * 10 = 1198.
        writeInt(out, dataOffset + rowSize * height);
        writeInt(out, 0);
        writeInt(out, dataOffset);
        writeInt(out, 40);
        writeInt(out, width);
        writeInt(out, height);
        // One plane of 8 bits per pixel.
        writeShort(out, 1);
        writeShort(out, 8);
        // No compression, image size and resolution 0, then colours used and important.
        writeInt(out, 0);
        writeInt(out, 0);
        writeInt(out, 0);
        writeInt(out, 0);
        writeInt(out, palette.length);
        writeInt(out, palette.length);
        // Palette entries are blue, green, red and a reserved 0.
        for (int i = 0; i < palette.length; i++) {
            writeInt(out, palette[i] & 0xFFFFFF);
        }
        // rows are stored bottom-up
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < rowSize; x++) {
                // After quantize the bitmap holds palette indices; padding bytes are 0.
                out.write(x < width ? bitmap[y][x] : 0);
            }
        }
        out.flush();
    }

    private static void writeShort(DataOutputStream out, int value) throws IOException {
        out.write(value);
        // Both helpers write the low byte first and keep only 8 bits per write.
        out.write(value >> 8);
    }

    /**
     * Little-endian, as BMP headers require; 54 gives bytes 36 00 00 00.
     */
    private static void writeInt(DataOutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >>> 24);
    }
}
