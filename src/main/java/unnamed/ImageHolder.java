package unnamed;

import javax.microedition.lcdui.Image;

final class ImageHolder {
    public Image image;

    /**
     * The id is accepted but not stored.
     */
    public ImageHolder(Image image, int id) {
        this.image = image;
    }
}
