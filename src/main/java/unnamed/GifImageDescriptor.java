/*
 * Holds the fields of a GIF image descriptor. writeTo emits them in order: the separator byte,
 * then left and top position, width and height as shorts via StreamUtil.writeShort, then the
 * packed-fields byte. The position is always written as 0, and packedFields is never assigned, so
 * it stays 0.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class GifImageDescriptor {

    private byte imageSeparator;
    private short leftPosition;
    private short topPosition;
    private short imageWidth;
    private short imageHeight;
    private byte packedFields;

    public GifImageDescriptor(short width, short height, char separator) {
        this.imageSeparator = (byte) separator;
        this.leftPosition = 0;
        this.topPosition = 0;
        this.imageWidth = width;
        this.imageHeight = height;
    }

    public final void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(this.imageSeparator);
        StreamUtil.writeShort(outputStream, (short) 0);
        StreamUtil.writeShort(outputStream, (short) 0);
        StreamUtil.writeShort(outputStream, this.imageWidth);
        StreamUtil.writeShort(outputStream, this.imageHeight);
        outputStream.write(this.packedFields);
    }
}
