/*
 * Shows one image at a time, scaled to the screen, and pages with LEFT and RIGHT, wrapping at both
 * ends. The page count comes from ColorState.undoIndex in both constructors. The no-argument
 * constructor views PPM.midlet.ins and offers no way out through the soft keys. The two-argument
 * constructor copies the images and sets selectMode to 1. In that mode, confirming restores
 * ColorState.undoImages[pageIndex] into ColorState.buffer and returns to PPM.midlet.ed.
 */
package unnamed;

import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen pager over a set of images. The counter reads (pageIndex + 1) followed by
 * ColorState.undoIndex, so undoIndex is taken as the page count.
 */
public final class ImageSlideshowCanvas extends Canvas {

    private int width, height;
    private Image[] images;
    private boolean showImage = true;
    private int pageIndex = 0;
    /**
     * Zero from the no-argument constructor. Only the value 1 makes confirm restore an image and
     * makes the soft keys return to the editor.
     */
    private int selectMode;

    public ImageSlideshowCanvas() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        images = PPM.midlet.ins;
    }

    /**
     * Restore mode. Paging and display use the copied array, but the restore itself reads
     * ColorState.undoImages.
     */
    public ImageSlideshowCanvas(Image[] imgs, int o) {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        images = new Image[ColorState.undoIndex];
        selectMode = 1;
        // Only the first ColorState.undoIndex entries are copied. imgs must hold at least that
        // many, or arraycopy throws.
        System.arraycopy(imgs, 0, images, 0, ColorState.undoIndex);
    }

    public final void paint(Graphics g) {
        setFullScreenMode(true);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        String counterText = Strings.strings[47] + " " + (pageIndex + 1) + " " + Strings.strings[108] + " " + ColorState.undoIndex;
        LabelPainter.drawTopBar(g, counterText);
        LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[47]);

        if (showImage) {
            int barHeight = LabelPainter.getBarHeight();
            Image scaled;
            // The image is rescaled on every paint, using the same portrait and landscape rule as
            // the export preview.
            if (images[pageIndex].getHeight() > images[pageIndex].getWidth()) {
                scaled = ImageFilters.resizeBilinear(images[pageIndex], 0, height - barHeight * 2 - 5);
            } else {
                int targetH = images[pageIndex].getHeight() * width / images[pageIndex].getWidth();
                scaled = ImageFilters.resizeBilinear(images[pageIndex], 0, targetH);
            }
            g.drawImage(scaled, width / 2, height / 2, 3);
        }
    }

    public final void keyPressed(int key) {
        int action = this.getGameAction(key);
        if (action == Canvas.RIGHT) {
            pageIndex++;
            // With undoIndex 3, RIGHT from page 2 goes to 0, and LEFT from page 0 goes to 2.
            if (pageIndex >= ColorState.undoIndex) {
                pageIndex = 0;
            }
            repaint();
        }
        if (action == Canvas.LEFT) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = ColorState.undoIndex - 1;
            }
            repaint();
        }
        if (action == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == DeviceConfig.leftSoftKey) {
            if (selectMode == 1) {
                if (ColorState.undoIndex > 0) {
                    // undoIndex is lowered before the copy, which shrinks the page count seen by
                    // the counter and by paging.
                    ColorState.undoIndex--;
                    // The entry is drawn into a new mutable image with anchor 0x14 (TOP | LEFT).
                    // Drawing through bufferGraphics then changes only that copy.
                    Image restored = Image.createImage(ColorState.undoImages[pageIndex].getWidth(), ColorState.undoImages[pageIndex].getHeight());
                    Graphics bg = restored.getGraphics();
                    bg.drawImage(ColorState.undoImages[pageIndex], 0, 0, 0x14);
                    ColorState.buffer = restored;
                    ColorState.bufferGraphics = bg;
                    ColorState.imageWidth = restored.getWidth();
                    ColorState.imageHeight = restored.getHeight();
                }
                // Returns to the editor even when undoIndex was already 0 and nothing was
                // restored.
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }

        }
        if (key == DeviceConfig.rightSoftKey) {
            if (selectMode == 1) {
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
        }
    }

    /**
     * Only paging repeats, so holding a key scrolls the pages but never confirms.
     */
    public final void keyRepeated(int key) {
        int action = this.getGameAction(key);
        if (action == Canvas.RIGHT) {
            pageIndex++;
            if (pageIndex >= ColorState.undoIndex) {
                pageIndex = 0;
            }
            repaint();
        }
        if (action == Canvas.LEFT) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = ColorState.undoIndex - 1;
            }
            repaint();
        }
    }
}
