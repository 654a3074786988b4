package unnamed;

import javax.microedition.lcdui.Image;

final class ImageHolder {
    public Image image;

    /**
     * The delay is accepted but not stored.
     */
    public ImageHolder(Image image, int delay) {
        this.image = image;
    }
}
