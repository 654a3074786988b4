/*
 * Writes an Image to a file as an uncompressed 24-bit BMP. saveAsBmp opens the file and wraps the
 * connection's output stream in a DataOutputStream. On the "Siemens" platform it uses
 * FileConnection2; otherwise it uses FileConnection after create(). writeBitmap then writes the
 * 54-byte header through outputStream and the pixel rows through dataStream, and both reach the
 * same underlying stream in call order. shortBytes and intBytes produce the little-endian header
 * fields. On a failure, the stream and connection are closed and the error reaches the caller as
 * an IOException.
 */
package unnamed;

import Main.DeviceConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class BmpEncoder {

    private byte[] signature = new byte[]{(byte) 'B', (byte) 'M'};
    private int fileSize = 0;
    private int reserved1 = 0;
    private int reserved2 = 0;
    /**
     * 54 is the 14-byte file header plus the 40-byte info header in headerSize, so the pixel data
     * starts right after them.
     */
    private int dataOffset = 54;
    private int headerSize = 40;
    private int width = 0;
    private int rowSize = 0;
    private int height = 0;
    private int planes = 1;
    private int bitsPerPixel = 24;
    private int compression = 0;
    private int imageSize = 0;
    private int xPixelsPerMeter = 0;
    private int yPixelsPerMeter = 0;
    private int colorsUsed = 0;
    private int colorsImportant = 0;
    private int[] pixels;
    private OutputStream outputStream;
    private DataOutputStream dataStream;
    private Connection connection;
    private Image image;

    public final void saveAsBmp(Image image, String filePath) throws IOException {
        this.image = image;
        try {
            // This is reset to 24 on every call, so writeBitmap always takes its 24-bit branches.
            this.bitsPerPixel = 24;
            if (DeviceConfig.platform.equals("Siemens")) {
                int width = this.image.getWidth();
                int height = this.image.getHeight();
                FileConnection2 fc;
                fc = (FileConnection2) Connector.open(filePath, Connector.READ_WRITE);
                this.connection = fc;
                this.outputStream = fc.openOutputStream();
                this.dataStream = new DataOutputStream(this.outputStream);
                writeBitmap(width, height);
                this.dataStream.close();
                this.outputStream.close();
                fc.close();
            } else {
                int width = this.image.getWidth();
                int height = this.image.getHeight();
                FileConnection fc;
                (fc = (FileConnection) (this.connection = Connector.open(filePath, Connector.READ_WRITE))).create();
                this.outputStream = fc.openOutputStream();
                this.dataStream = new DataOutputStream(this.outputStream);
                writeBitmap(width, height);
                this.dataStream.close();
                this.outputStream.close();
                fc.close();
            }
        } catch (Exception e) {
            // The stream and the connection are closed on this path too. Errors reach the caller
            // as an IOException with the message built here.
            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (IOException e2) {
            }
            String errorMsg = e.getMessage();
            if (errorMsg == null || errorMsg.equals("")) {
                // If the exception has no message, its toString text is used instead, so the
                // thrown IOException still says what failed.
                errorMsg = new StringBuffer().append("").append(e).toString();
            }
            throw new IOException(errorMsg);
        }
    }

    private void writeBitmap(int width, int height) throws IOException {
        if (this.bitsPerPixel == 24) {
            // getRGB fills pixels row by row from the top, with a scan length equal to the width;
            // each value is 0xAARRGGBB.
            this.pixels = new int[this.image.getWidth() * this.image.getHeight()];
            this.image.getRGB(this.pixels, 0, this.image.getWidth(), 0, 0, this.image.getWidth(), this.image.getHeight());
        }
        this.width = width;
        this.height = height;
        int paddingBytes;
        if (this.bitsPerPixel == 24) {
            // Each BMP row must be a multiple of 4 bytes. Width 5 gives 15 bytes and 15 % 4 = 3,
            // so there is 1 padding byte and rowSize is 16. Width 4 gives 12 % 4 = 0, so the
            // result is 4, which the next check turns into 0.
            paddingBytes = 4 - (this.width * 3) % 4;
        } else {
            paddingBytes = 4 - this.width % 4;
        }
        if (paddingBytes == 4) {
            paddingBytes = 0;
        }
        this.rowSize = this.width * (this.bitsPerPixel == 24 ? 3 : 1) + paddingBytes;
        this.outputStream.write(this.signature);
        // For a 5×2 image this is 54 + 16 * 2 = 86 bytes.
        this.fileSize = this.dataOffset + this.rowSize * this.height;
        this.outputStream.write(intBytes(this.fileSize));
        this.outputStream.write(shortBytes(0));
        this.outputStream.write(shortBytes(0));
        this.outputStream.write(intBytes(this.dataOffset));
        this.outputStream.write(intBytes(this.headerSize));
        this.outputStream.write(intBytes(this.width));
        // A positive height tells readers that rows are stored bottom-up, which matches the loop
        // below.
        this.outputStream.write(intBytes(this.height));
        this.outputStream.write(shortBytes(this.planes));
        this.outputStream.write(shortBytes(this.bitsPerPixel));
        // Compression, image size, both resolutions and both colour counts are all zero, meaning
        // uncompressed data, for which a zero image size is allowed.
        this.outputStream.write(intBytes(0));
        this.outputStream.write(intBytes(0));
        this.outputStream.write(intBytes(0));
        this.outputStream.write(intBytes(0));
        this.outputStream.write(intBytes(0));
        this.outputStream.write(intBytes(0));
        byte[] rgbBytes = new byte[3];
        if (this.bitsPerPixel == 24) {
            paddingBytes = 4 - (this.width * 3) % 4;
        } else {
            paddingBytes = 4 - this.width % 4;
        }
        if (paddingBytes == 4) {
            paddingBytes = 0;
        }
        // only 24-bit output is produced, so there is no indexed pixel data
        byte[] indexedPixels = null;
        // rows are stored bottom-up
        for (int y = this.height; y > 0; --y) {
            for (int x = 0; x < this.width; ++x) {
                if (this.bitsPerPixel == 24) {
                    // y runs from height down to 1, so y - 1 picks the source rows from the last
                    // to the first.
                    int argb = this.pixels[(y - 1) * this.width + x];
                    // BMP stores each pixel as blue, green, red, and the alpha byte is dropped.
                    rgbBytes[0] = (byte) argb;
                    rgbBytes[1] = (byte) (argb >> 8);
                    rgbBytes[2] = (byte) (argb >> 16);
                    this.dataStream.write(rgbBytes);
                } else {
                    this.dataStream.write(indexedPixels[(y - 1) * this.width + x]);
                }
            }
            for (int padIdx = 1; padIdx <= paddingBytes; ++padIdx) {
                this.dataStream.write(0);
            }
        }
    }


    /**
     * The low byte comes first, so 54 becomes {54, 0}.
     */
    private static byte[] shortBytes(int value) {
        byte[] data;
        (data = new byte[2])[0] = (byte) value;
        data[1] = (byte) (value >> 8);
        return data;
    }

    /**
     * The value is written as four little-endian bytes, so 86 (0x56) becomes {0x56, 0, 0, 0}.
     */
    private static byte[] intBytes(int value) {
        byte[] data;
        (data = new byte[4])[0] = (byte) value;
        data[1] = (byte) (value >> 8);
        data[2] = (byte) (value >> 16);
        data[3] = (byte) (value >>> 24);
        return data;
    }
}
