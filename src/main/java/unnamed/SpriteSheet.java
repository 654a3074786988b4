/*
 * Loads an image from /res/<id>.dat by reading exactly size bytes. It swaps a size-dependent
 * number of bytes between the two ends, then wraps the result with four fixed bytes before and
 * four after. The wrapped bytes are handed to Image.createImage.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public final Image loadImage(int resourceId, int size) {
        try {
            byte[] rawData = new byte[size];
            // readFully throws if the resource is shorter than size, and a missing resource fails
            // on the first read. Either way the catch prints the error and returns null.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/" + String.valueOf(resourceId) + ".dat"));
            dis.readFully(rawData, 0, rawData.length);
            dis.close();
            // Undo the swap of bytes between the start and the end of the data
            int limit = size < 100 ? 10 + (size % 10)
                    : size < 200 ? 50 + (size % 20)
                    : size < 300 ? 80 + (size % 20)
                    : 100 + (size % 50);
            // Example: for size 150 the limit is 50 + 150 % 20 = 60, so bytes 0 to 59 trade places
            // with the last 60.
            for (int i = 0; i < limit; i++) {
                byte temp = rawData[i];
                rawData[i] = rawData[(rawData.length - i) - 1];
                rawData[(rawData.length - i) - 1] = temp;
            }
            // Put back the leading PNG signature bytes and the trailing IEND CRC
            byte[] finalData = new byte[rawData.length + 8];
            byte[] finalData2 = finalData;
            byte[] finalData3 = finalData;
            finalData[0] = -119;
            finalData3[1] = 80;
            finalData3[2] = 78;
            finalData3[3] = 71;
            byte[] finalData4 = finalData3;
            // rawData fills offsets 4 to size + 3. The four fixed bytes occupy offsets 0 to 3 in
            // front and the last four offsets behind.
            for (int i2 = 0; i2 < rawData.length; i2++) {
                finalData4[i2 + 4] = rawData[i2];
            }
            finalData4[finalData4.length - 4] = -82;
            finalData4[finalData4.length - 3] = 66;
            finalData4[finalData4.length - 2] = 96;
            finalData4[finalData4.length - 1] = -126;
            return Image.createImage(finalData4, 0, finalData4.length);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
