/*
 * Full-screen editor for the four channels held in the static ColorSettings fields alpha, red,
 * green and blue, each kept in 0..255. paint draws one bar per channel whose length follows its
 * value, plus a preview strip of the combined colour and the ARGB hex code. Number, star and pound
 * keys step or reset channels in keyPressed. While the platform repeats a key, keyRepeated stores
 * it in heldKey, and the thread started by the constructor applies the same step every 5 ms until
 * keyReleased clears it. The left soft key applies the colour to ColorState and returns to
 * PPM.midlet.ed; the right one returns without applying it.
 */
package unnamed;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ColorPickerCanvas extends Canvas implements Runnable {

    private Thread thread;
    /**
     * This is the key code the run loop keeps applying; 0 means no key is held.
     */
    private int heldKey;
    private int canvasWidth;
    private int canvasHeight;
    private String hexAlpha;
    private String hexRed;
    private String hexGreen;
    private String hexBlue;
    private String hexArgb;
    private Font font;

    public ColorPickerCanvas() {
        this.setFullScreenMode(true);
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        this.heldKey = 0;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The run loop has no exit condition, so this thread keeps polling heldKey after the
        // canvas is left.
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        g.setColor(0x64A8);
        g.drawRect(0, 0, this.canvasWidth - 1, this.canvasHeight - 1);

        LabelPainter.drawTopBar(g, new StringBuffer().append(Strings.strings[9]).append(". ARGB").toString());

        g.setFont(this.font);
        // colorIndex holds a row height: the font height plus 2. Row k (red 1, green 2, blue 3,
        // alpha 4) starts at k * colorIndex + 7 + 3k, which leaves 3 pixels between rows. With a
        // 12-pixel font the rows start at 24, 41, 58 and 75, and the preview row at 5 * colorIndex
        // + 24 starts at 94.
        int colorIndex = this.font.getHeight() + 2;
        int yPos = colorIndex + 10;

        g.setColor(255, 0, 0);
        g.drawString(new StringBuffer().append("").append(ColorSettings.red).toString(), 10, yPos + 1, 20);
        g.setColor(0x94FF);
        g.drawRect(39, yPos, this.canvasWidth - 8 - 39, colorIndex);
        // The filled length is value * (canvasWidth - 48) / 255, so 255 fills the whole inside of
        // the outline drawn from x 39. With canvasWidth 176 and red 128, the bar is 128 * 128 /
        // 255 = 64 pixels long.
        ImageFilters.drawRgbBand(g, ColorSettings.red, 0xFF, 0, 0, 0, 0, 40, yPos + 1, ColorSettings.red * (this.canvasWidth - 8 - 40) / 255, colorIndex - 1);

        g.setColor(0, 255, 0);
        yPos = 13 + (colorIndex << 1);
        g.drawString(new StringBuffer().append("").append(ColorSettings.green).toString(), 10, yPos + 1, 20);
        g.setColor(0x94FF);
        g.drawRect(39, yPos, this.canvasWidth - 8 - 39, colorIndex);
        ImageFilters.drawRgbBand(g, 0, 0, ColorSettings.green, 0xFF, 0, 0, 40, yPos + 1, ColorSettings.green * (this.canvasWidth - 8 - 40) / 255, colorIndex - 1);

        g.setColor(0, 0, 255);
        yPos = 16 + colorIndex * 3;
        g.drawString(new StringBuffer().append("").append(ColorSettings.blue).toString(), 10, yPos + 1, 20);
        g.setColor(0x94FF);
        g.drawRect(39, yPos, this.canvasWidth - 8 - 39, colorIndex);
        ImageFilters.drawRgbBand(g, 0, 0, 0, 0, ColorSettings.blue, 0xFF, 40, yPos + 1, ColorSettings.blue * (this.canvasWidth - 8 - 40) / 255, colorIndex - 1);

        g.setColor(0, 0, 0);
        yPos = 19 + (colorIndex << 2);
        g.drawString(new StringBuffer().append("").append(ColorSettings.alpha).toString(), 10, yPos + 1, 20);
        g.setColor(0x94FF);
        g.drawRect(39, yPos, this.canvasWidth - 8 - 39, colorIndex);

        // Below full opacity the alpha bar is drawn translucent, with ImageFilters.drawDotGrid
        // under it when ColorSettings.showPreviews is set. At 255 a solid black bar fills the row.
        if (ColorSettings.alpha != 255) {
            if (ColorSettings.showPreviews) {
                ImageFilters.drawDotGrid(g, 40, yPos, this.canvasWidth - 8, colorIndex);
            }
            ImageFilters.fillRgbRect(g, ColorSettings.alpha, 0, 0, 0, 40, yPos + 1, ColorSettings.alpha * (this.canvasWidth - 8 - 40) / 255, colorIndex - 1);
        } else {
            g.setColor(0);
            g.fillRect(40, yPos, this.canvasWidth - 8 - 40, colorIndex);
        }

        // The outline uses the RGB inverse of the chosen colour so that it stays visible against
        // the preview.
        g.setColor(0xFF - ColorSettings.red, 0xFF - ColorSettings.green, 0xFF - ColorSettings.blue);
        g.drawRect(9, 24 + colorIndex * 5, this.canvasWidth - 17, colorIndex);
        g.setColor(0);
        // The left half is painted black before the colour is laid over the full strip, so a
        // translucent colour is seen over both black and the white background.
        g.fillRect(10, 25 + colorIndex * 5, this.canvasWidth / 2 - 9, colorIndex - 1);
        ImageFilters.fillRgbRect(g, ColorSettings.alpha, ColorSettings.red, ColorSettings.green, ColorSettings.blue, 10, 25 + colorIndex * 5, this.canvasWidth - 8 - 10, colorIndex - 1);

        g.setColor(0x64A8);
        // Each channel becomes two lowercase hex digits. Alpha 255, red 0, green 16 and blue 10
        // give ff, 00, 10 and 0a, shown as ff00100a.
        this.hexAlpha = Integer.toHexString(ColorSettings.alpha);
        if (this.hexAlpha.length() < 2) {
            this.hexAlpha = new StringBuffer().append("0").append(this.hexAlpha).toString();
        }
        this.hexRed = Integer.toHexString(ColorSettings.red);
        if (this.hexRed.length() < 2) {
            this.hexRed = new StringBuffer().append("0").append(this.hexRed).toString();
        }
        this.hexGreen = Integer.toHexString(ColorSettings.green);
        if (this.hexGreen.length() < 2) {
            this.hexGreen = new StringBuffer().append("0").append(this.hexGreen).toString();
        }
        this.hexBlue = Integer.toHexString(ColorSettings.blue);
        if (this.hexBlue.length() < 2) {
            this.hexBlue = new StringBuffer().append("0").append(this.hexBlue).toString();
        }
        this.hexArgb = new StringBuffer().append(this.hexAlpha).append(this.hexRed).append(this.hexGreen).append(this.hexBlue).toString();
        g.drawString(this.hexArgb, 10, this.canvasHeight - colorIndex * 3, 20);
        LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[4]);
    }

    public final void run() {
        // a held key keeps adjusting its channel
        while (true) {
            // This uses the same key map as keyPressed. Keys 1 and 3 step red down and up with
            // wrap-around (0 - 1 gives 255, 255 + 1 gives 0), and key 2 sets red to 0. Keys 4 to 6
            // do the same for green, 7 to 9 for blue, and star, 0 and pound for alpha. Here 0
            // clears alpha, whereas keyPressed uses 0 to swap colours.
            if (this.heldKey == Canvas.KEY_NUM1 && --ColorSettings.red < 0) {
                ColorSettings.red = 255;
            }
            if (this.heldKey == Canvas.KEY_NUM2) {
                ColorSettings.red = 0;
            }
            if (this.heldKey == Canvas.KEY_NUM3 && ++ColorSettings.red > 255) {
                ColorSettings.red = 0;
            }
            if (this.heldKey == Canvas.KEY_NUM4 && --ColorSettings.green < 0) {
                ColorSettings.green = 255;
            }
            if (this.heldKey == Canvas.KEY_NUM5) {
                ColorSettings.green = 0;
            }
            if (this.heldKey == Canvas.KEY_NUM6 && ++ColorSettings.green > 255) {
                ColorSettings.green = 0;
            }
            if (this.heldKey == Canvas.KEY_NUM7 && --ColorSettings.blue < 0) {
                ColorSettings.blue = 255;
            }
            if (this.heldKey == Canvas.KEY_NUM8) {
                ColorSettings.blue = 0;
            }
            if (this.heldKey == Canvas.KEY_NUM9 && ++ColorSettings.blue > 255) {
                ColorSettings.blue = 0;
            }
            if (this.heldKey == Canvas.KEY_STAR && --ColorSettings.alpha < 0) {
                ColorSettings.alpha = 255;
            }
            if (this.heldKey == Canvas.KEY_NUM0) {
                ColorSettings.alpha = 0;
            }
            if (this.heldKey == Canvas.KEY_POUND && ++ColorSettings.alpha > 255) {
                ColorSettings.alpha = 0;
            }
            // The canvas repaints only while a key is held, so an idle canvas is not redrawn every
            // cycle.
            if (this.heldKey != 0) {
                repaint();
            }
            try {
                // The 5 ms pause allows up to about 200 steps per second while a key is held.
                Thread.sleep(5L);
            } catch (Exception e) {
            }
        }
    }

    public final void keyPressed(int keyCode) {
        repaint();
        if (keyCode == DeviceConfig.leftSoftKey) {
            // Clearing heldKey stops the run loop from changing channels after the canvas is left.
            this.heldKey = 0;
            // packArgb combines the four channels into the drawing colour that
            // ColorState.bufferGraphics uses from now on.
            ColorState.drawColor = ImageFilters.packArgb(ColorSettings.alpha, ColorSettings.red, ColorSettings.green, ColorSettings.blue);
            ColorState.bufferGraphics.setColor(ColorState.drawColor);
            PPM.dsp.setCurrent(PPM.midlet.ed);
        }
        if (keyCode == DeviceConfig.rightSoftKey) {
            this.heldKey = 0;
            PPM.dsp.setCurrent(PPM.midlet.ed);
        }
        if (keyCode == Canvas.KEY_NUM1 && --ColorSettings.red < 0) {
            ColorSettings.red = 255;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            ColorSettings.red = 0;
        }
        if (keyCode == Canvas.KEY_NUM3 && ++ColorSettings.red > 255) {
            ColorSettings.red = 0;
        }
        if (keyCode == Canvas.KEY_NUM4 && --ColorSettings.green < 0) {
            ColorSettings.green = 255;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            ColorSettings.green = 0;
        }
        if (keyCode == Canvas.KEY_NUM6 && ++ColorSettings.green > 255) {
            ColorSettings.green = 0;
        }
        if (keyCode == Canvas.KEY_NUM7 && --ColorSettings.blue < 0) {
            ColorSettings.blue = 255;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            ColorSettings.blue = 0;
        }
        if (keyCode == Canvas.KEY_NUM9 && ++ColorSettings.blue > 255) {
            ColorSettings.blue = 0;
        }
        if (keyCode == Canvas.KEY_STAR && --ColorSettings.alpha < 0) {
            ColorSettings.alpha = 255;
        }
        if (keyCode == Canvas.KEY_NUM0) {
            // swap the current colour with the previously stored one
            int previousArgb = ColorState.backColor;
            ColorState.backColor = ImageFilters.packArgb(ColorSettings.alpha, ColorSettings.red, ColorSettings.green, ColorSettings.blue);
            ColorSettings.alpha = ImageFilters.getChannel(previousArgb, 'a');
            ColorSettings.red = ImageFilters.getChannel(previousArgb, 'r');
            ColorSettings.green = ImageFilters.getChannel(previousArgb, 'g');
            ColorSettings.blue = ImageFilters.getChannel(previousArgb, 'b');
        }
        if (keyCode == Canvas.KEY_POUND && ++ColorSettings.alpha > 255) {
            ColorSettings.alpha = 0;
        }
    }

    public final void keyRepeated(int keyCode) {
        // The first step comes from keyPressed; the run loop only takes over once the platform
        // reports repeats.
        this.heldKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        this.heldKey = 0;
    }
}
