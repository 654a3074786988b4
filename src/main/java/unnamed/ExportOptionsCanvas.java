/*
 * Lets the user pick one of five export formats, change a quality value for formats 0 and 3 or a
 * bit depth for format 1, and then saves the choice to ColorSettings. The constructor copies the
 * current format and quality from ColorSettings and, when previews are on, builds a translucent
 * scaled copy of ColorSettings.image. paint draws the list with the selected row boxed, plus the
 * extra control that row needs. keyPressed and keyRepeated change selectedIndex, quality and
 * use24Bit. Confirming writes the values back and opens PixelEditorCanvas or FileBrowser, with
 * this canvas as the screen to return to.
 */
package unnamed;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Export format picker. The index into formatNames (JPG, BMP, PNG, GIF89, GIF87 as 0..4) is stored
 * in ColorSettings.imageFormat.
 */
public final class ExportOptionsCanvas extends Canvas {

    /**
     * Screen size is read once in the constructor, after full-screen mode is set, and every paint
     * reuses it.
     */
    private int width, height;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Bit depth for format 1. It is shown and toggled only while that row is selected, and becomes
     * 24 or 8 on confirm.
     */
    private boolean use24Bit = true;
    /**
     * ColorSettings.imageFormat must be within 0..4, or paint indexes past formatNames.
     */
    private int selectedIndex = ColorSettings.imageFormat;
    /**
     * The key handlers keep this within 1..100 by wrapping, but the start value is whatever
     * exportQuality holds. After a BMP confirm that is 24 or 8, so the next picker starts at that
     * quality.
     */
    private int quality = ColorSettings.exportQuality;
    private Image sourceImage;
    private Image previewImage;
    /**
     * Pixel width of the quality digits, used to size the highlight box. It must be recomputed on
     * every change to quality.
     */
    private int qualityTextWidth;
    /**
     * Vertical spacing between list rows, two pixels less than the bar height.
     */
    private int rowHeight;
    private Displayable previousScreen;
    private String[] formatNames = {"JPG", "BMP", "PNG", "GIF89", "GIF87"};

    public ExportOptionsCanvas(Displayable prev) {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        sourceImage = ColorSettings.image;
        previousScreen = prev;
        qualityTextWidth = font.stringWidth(String.valueOf(quality));
        rowHeight = LabelPainter.getBarHeight() - 2;
        // The preview exists only when showPreviews is set, and paint checks the same flag. It is
        // scaled like the slideshow and drawn at a fixed alpha of 120.
        if (ColorSettings.showPreviews) {
            // Portrait images are scaled to the height left between the two bars, less 5 pixels.
            // Landscape images are scaled to keep the aspect ratio at full screen width.
            if (sourceImage.getHeight() > sourceImage.getWidth()) {
                Image scaled = ImageFilters.resizeBilinear(sourceImage, 0, height - 2 * rowHeight - 5);
                previewImage = ImageFilters.withFixedAlpha(scaled, 120);
            } else {
                // Multiplying before dividing keeps precision in integer maths. For example, a
                // 200x100 image on a 240-wide screen gives 100 * 240 / 200 = 120.
                int targetH = sourceImage.getHeight() * width / sourceImage.getWidth();
                Image scaled = ImageFilters.resizeBilinear(sourceImage, 0, targetH);
                previewImage = ImageFilters.withFixedAlpha(scaled, 120);
            }
        }
    }

    /**
     * Rows start a quarter screen above centre, at height/2 - height/4 + i * rowHeight. With
     * height 320 and rowHeight 20, the five names sit at y 80 to 160, the quality label at row 5
     * (y 180) and the value or bit depth at row 6 (y 200).
     */
    public final void paint(Graphics g) {
        setFullScreenMode(true);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setFont(font);

        // The box is sized to the selected name, so selectedIndex must be a valid index here.
        int boxWidth = font.stringWidth(formatNames[selectedIndex]) + 2;

        if (ColorSettings.showPreviews) {
            // Anchor 3 is HCENTER | VCENTER, so the preview is centred on the screen.
            g.drawImage(previewImage, width / 2, height / 2, 3);
        }

        LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[4]);
        LabelPainter.drawTopBar(g, Strings.strings[56]);

        g.setColor(0);
        for (int i = 0; i < formatNames.length; i++) {
            // The selected row is skipped here so it can be drawn later in white, on top of its
            // highlight box.
            if (i != selectedIndex) {
                g.drawString(formatNames[i], width / 2, height / 2 - height / 4 + i * rowHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }

        g.setColor(0x3477D5);
        g.fillRect(width / 2 - boxWidth / 2 - 1, height / 2 - height / 4 + selectedIndex * rowHeight, boxWidth + 1, rowHeight);
        g.setColor(0x12396F);
        g.drawRect(width / 2 - boxWidth / 2 - 1, height / 2 - height / 4 + selectedIndex * rowHeight, boxWidth + 1, rowHeight);
        g.setColor(0xFFFFFF);
        g.drawString(formatNames[selectedIndex], width / 2, height / 2 - height / 4 + selectedIndex * rowHeight, Graphics.HCENTER | Graphics.TOP);

        if (selectedIndex == 1) {
            g.setColor(0x3477D5);
            // The box is always sized for the "24 bits" text, so its width does not change when
            // the depth toggles.
            int bitLabelWidth = font.stringWidth(String.valueOf(24) + " bits");
            g.fillRect(width / 2 - bitLabelWidth / 2 - 1, height / 2 - height / 4 + 6 * rowHeight, bitLabelWidth + 1, rowHeight);
            g.setColor(0xFFFFFF);

            if (use24Bit) {
                g.drawString(String.valueOf(24) + " bits", width / 2, height / 2 - height / 4 + 6 * rowHeight, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(String.valueOf(8) + " bits", width / 2, height / 2 - height / 4 + 6 * rowHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }

        if (selectedIndex == 0 || selectedIndex == 3) {
            g.setColor(0x3477D5);
            g.fillRect(width / 2 - qualityTextWidth / 2 - 1, height / 2 - height / 4 + 6 * rowHeight, qualityTextWidth + 1, rowHeight);
            g.setColor(0x12396F);
            g.drawRect(width / 2 - qualityTextWidth / 2 - 1, height / 2 - height / 4 + 6 * rowHeight, qualityTextWidth + 1, rowHeight);

            String qualityLabel = Strings.strings[57] + ":";
            // The label is drawn in the border colour still set by the drawRect above. Only the
            // value below is switched to white.
            g.drawString(qualityLabel, width / 2, height / 2 - height / 4 + 5 * rowHeight, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(quality), width / 2, height / 2 - height / 4 + 6 * rowHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void keyPressed(int key) {
        // The repaint is requested before the key is handled. The frame that follows shows the
        // updated state.
        this.repaint();
        int action = getGameAction(key);

        // Leaves without writing anything back to ColorSettings.
        if (key == DeviceConfig.rightSoftKey) {
            PPM.dsp.setCurrent(previousScreen);
        }

        // These are independent ifs rather than an else chain, so the navigation checks below
        // still run after a confirm.
        if (key == DeviceConfig.leftSoftKey || action == Canvas.FIRE) {
            // exportQuality carries the quality, or the bit depth (24 or 8) when BMP is selected.
            ColorSettings.exportQuality = quality;
            ColorSettings.imageFormat = selectedIndex;

            if (selectedIndex == 1) {
                ColorSettings.exportQuality = use24Bit ? 24 : 8;
            }

            // PNG and GIF89 first pass through the pixel editor in mode 0, which edits
            // ColorSettings.image. JPG, BMP and GIF87 go straight to the file browser at lastPath.
            if (selectedIndex == 2 || selectedIndex == 3) {
                PPM.dsp.setCurrent(new PixelEditorCanvas(this));
            } else {
                PPM.dsp.setCurrent(new FileBrowser(ColorSettings.lastPath, this));
            }
        }

        // Selection wraps: UP from 0 goes to 4, and DOWN from 4 goes back to 0.
        if (action == Canvas.UP) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = formatNames.length - 1;
            }
        }
        if (action == Canvas.DOWN) {
            selectedIndex++;
            if (selectedIndex > formatNames.length - 1) {
                selectedIndex = 0;
            }
        }
        // Quality changes only for JPG and GIF89, and it wraps: LEFT at 1 gives 100, RIGHT at 100
        // gives 1.
        if (action == Canvas.LEFT && (selectedIndex == 0 || selectedIndex == 3)) {
            quality--;
            if (quality < 1) {
                quality = 100;
            }
            qualityTextWidth = font.stringWidth(String.valueOf(quality));
        }
        if (action == Canvas.RIGHT && (selectedIndex == 0 || selectedIndex == 3)) {
            quality++;
            if (quality > 100) {
                quality = 1;
            }
            qualityTextWidth = font.stringWidth(String.valueOf(quality));
        }
        // For BMP, either LEFT or RIGHT flips between 24 and 8 bits.
        if ((action == Canvas.LEFT || action == Canvas.RIGHT) && selectedIndex == 1) {
            use24Bit = !use24Bit;
        }
    }

    /**
     * Repeats the navigation and quality stepping of keyPressed, but has no soft-key, confirm or
     * bit-depth handling. Holding a key never confirms and never makes the depth flicker.
     */
    public final void keyRepeated(int key) {
        this.repaint();
        int action = getGameAction(key);

        if (action == Canvas.UP) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = formatNames.length - 1;
            }
        }
        if (action == Canvas.DOWN) {
            selectedIndex++;
            if (selectedIndex > formatNames.length - 1) {
                selectedIndex = 0;
            }
        }
        if (action == Canvas.LEFT && (selectedIndex == 0 || selectedIndex == 3)) {
            quality--;
            if (quality < 1) {
                quality = 100;
            }
            qualityTextWidth = font.stringWidth(String.valueOf(quality));
        }
        if (action == Canvas.RIGHT && (selectedIndex == 0 || selectedIndex == 3)) {
            quality++;
            if (quality > 100) {
                quality = 1;
            }
            qualityTextWidth = font.stringWidth(String.valueOf(quality));
        }
    }
}
