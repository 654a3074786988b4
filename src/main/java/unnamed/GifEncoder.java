/*
 * Drives a GifStreamWriter held in a static field through a fixed order: begin on the stream, set
 * the colour and repeat counts, add the frames, finish, then clear the field. Calls that overlap
 * would share that one writer.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class GifEncoder {

    private static GifStreamWriter encoder = null;

    public final void writeSingleFrame(int colorCount, int maxColors, OutputStream outputStream, Image bitmap) {
        encoder = new GifStreamWriter();
        encoder.begin(outputStream);
        encoder.setColorCount(colorCount);
        encoder.setRepeatCount(-1);
        addFrame(bitmap);
        encoder.finish();
        encoder = null;
    }

    public final void writeAnimation(int delayFirst, int delayLast, int delayMiddle, OutputStream outputStream, Image[] images) {
        encoder = new GifStreamWriter();
        encoder.begin(outputStream);
        encoder.setColorCount(99);
        encoder.setRepeatCount(0);

        for (int i = 0; i < images.length; i++) {
            encoder.setDelay(delayMiddle);
            addFrame(images[i]);
        }

        encoder.finish();
        encoder = null;
    }

    /**
     * Returns 1 if the writer accepted the frame and -1 otherwise.
     */
    private static int addFrame(Image image) {
        if (!encoder.addFrame(image)) {
            return -1;
        }
        return 1;
    }
}
