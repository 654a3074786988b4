package unnamed;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Palette beside the ARGB picker: an 8x8 grid of the 64 opaque colours whose channels are
 * 0, 85, 170 or 255. The arrows move the selection; OK, fire or 5 makes it the drawing colour and
 * returns to the editor, Back returns without a change.
 */
public final class OptionsScreen extends Canvas {

    /** Starts on the palette colour nearest to the channels of the drawing colour. */
    private int selected = (ColorSettings.red + 42) / 85 * 16 + (ColorSettings.green + 42) / 85 * 4 + (ColorSettings.blue + 42) / 85;

    public OptionsScreen() {
        setFullScreenMode(true);
    }

    /** Colour n has red n / 16, green n / 4 % 4 and blue n % 4, each step being 85. */
    private static int colorAt(int n) {
        // n runs 0..63: 27 gives red 85, green 170 and blue 255.
        return ImageFilters.packArgb(255, n / 16 * 85, n / 4 % 4 * 85, n % 4 * 85);
    }

    public final void paint(Graphics g) {
        setFullScreenMode(true);
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        // toHexString drops leading zeros, so pure blue shows as FF.
        LabelPainter.drawTopBar(g, Strings.strings[45] + " " + Integer.toHexString(colorAt(selected) & 0xFFFFFF).toUpperCase());
        LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[4]);

        // Square cells fill the space between the bars, centred.
        int bar = LabelPainter.getBarHeight() + 2;
        // With a bar of 22, a 176x208 screen gives cells of min(176, 164) / 8 = 20.
        int cell = Math.min(w, h - 2 * bar) / 8;
        int left = (w - 8 * cell) / 2;
        // Centred on the full height, which matches the space between the bars when the bars are
        // the same height.
        int top = (h - 8 * cell) / 2;
        for (int n = 0; n < 64; n++) {
            g.setColor(colorAt(n) & 0xFFFFFF);
            g.fillRect(left + n % 8 * cell, top + n / 8 * cell, cell, cell);
        }
        // The selected cell is framed in black and white, so the frame shows on every colour.
        int x = left + selected % 8 * cell;
        int y = top + selected / 8 * cell;
        g.setColor(0);
        g.drawRect(x, y, cell - 1, cell - 1);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 1, y + 1, cell - 3, cell - 3);
    }

    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // The selection wraps around the grid.
        if (action == Canvas.LEFT) selected = (selected + 63) % 64;
        if (action == Canvas.RIGHT) selected = (selected + 1) % 64;
        if (action == Canvas.UP) selected = (selected + 56) % 64;
        if (action == Canvas.DOWN) selected = (selected + 8) % 64;
        repaint();

        // 5 confirms here as well, whether or not it is the fire key.
        if (keyCode == DeviceConfig.leftSoftKey || action == Canvas.FIRE || keyCode == KEY_NUM5) {
            // The channels are stored as well, as sampleColor does, so the ARGB picker and the
            // colour swap start from the chosen colour.
            ColorState.drawColor = colorAt(selected);
            ColorSettings.alpha = 255;
            ColorSettings.red = selected / 16 * 85;
            ColorSettings.green = selected / 4 % 4 * 85;
            ColorSettings.blue = selected % 4 * 85;
            // The buffer's Graphics takes the colour at once, so the next stroke uses it.
            ColorState.bufferGraphics.setColor(ColorState.drawColor);
            PPM.dsp.setCurrent(PPM.midlet.ed);
        }
        if (keyCode == DeviceConfig.rightSoftKey) {
            PPM.dsp.setCurrent(PPM.midlet.ed);
        }
    }

    /**
     * Only the arrows repeat, so holding OK or Back acts once.
     */
    public final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.UP || action == Canvas.DOWN) {
            keyPressed(keyCode);
        }
    }
}
