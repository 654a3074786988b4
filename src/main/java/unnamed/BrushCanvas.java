/*
 * A full-screen picker with four modes: mode 0 comes from the no-argument constructor, and modes
 * 1, 2 and 3 from the other constructor. It shows a grid of thumbnails in modes 0 to 2, or one
 * live preview in mode 3. Keys move a selected index and tune the chosen item's settings, either
 * in the static fields of ColorState or in this object's own filter fields. Confirm and back keys
 * return to the editor held by PPM.midlet.ed. paint records how many columns fit in a row, and the
 * UP and DOWN keys in the grid use that count, so grid movement depends on a paint having run. In
 * mode 3, updatePreview runs the chosen filter through an ImageFilter built on the first image,
 * and committing pushes an undo step before copying the preview into ColorState.buffer.
 */
package unnamed;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas for picking a tool (mode 1), a cursor shape (mode 2) or an image filter (mode 3)
public final class BrushCanvas extends Canvas {

    /**
     * Screen size is read once in each constructor, after full-screen mode is set; paint does not
     * read it again.
     */
    private int w;
    private int h;
    /**
     * One image per selectable item. Its length bounds the selected index, and LEFT and RIGHT wrap
     * over it. In mode 3 only element 0 is ever read, as the source for filters 7 and 25.
     */
    private Image[] thumbs;
    private String[] labels;
    /**
     * Shown in the brush bar; it stays empty until loadBrushFile has read a name.
     */
    private String brushName = "";
    private boolean showGrid = true;

    /**
     * Index into thumbs and labels. The constructor with a mode sets it from ColorState in modes 1
     * and 2, and it starts at 0 otherwise.
     */
    private int selected = 0;
    /**
     * Columns per grid row, rewritten by each paint. Before the first paint it is 0, so UP and
     * DOWN leave the selection where it is.
     */
    private int columns;
    private int mode;
    /**
     * Last image built by updatePreview. In mode 3 it is what gets committed into
     * ColorState.buffer.
     */
    private Image preview = null;

    /**
     * Set only in mode 3. Key 5 replaces it with one built on the committed preview.
     */
    private ImageFilter imageProcessor;

    /**
     * These three invert flags feed filter 10. Key 1 toggles red, UP toggles green and key 3
     * toggles blue.
     */
    private boolean invertBlue;
    /**
     * Toggled by key 7 on filter 16. When true, the rotated pixels go through toImage; when false,
     * through toMirroredImage.
     */
    private boolean filtersEnabled = true;
    private boolean invertRed;
    private boolean invertGreen;

    /**
     * Parameters for filters 11 to 14. Each one wraps within 0 to 255.
     */
    private int orValue;
    private int saturationBoost;
    private int saturation;
    private int xorValue;

    /**
     * The shifts and levels wrap within -255 to 255, and rotation within 0 to 359.
     */
    private int redShift;
    private int greenShift;
    private int blueShift;
    private int redLevel;
    private int greenLevel;
    private int blueLevel;
    private int rotation;
    /**
     * Passed to ImageFilters.applyPaletteMap for filter 25. It wraps within 1 to 65536.
     */
    private int colorDepth = 256;

    /**
     * The contrasts wrap within -150 to 150. The start value 50 gives a scale of 5 in
     * updatePreview.
     */
    private int redContrast = 50;
    private int greenContrast = 50;
    private int blueContrast = 50;

    /**
     * Cached Class object for loadBrushFile, filled on first use.
     */
    private static Class cls;

    /**
     * Leaves mode at 0 and uses the midlet's image array and the editor's toolNames directly,
     * without copying. No branch in keyPressed confirms or leaves the screen for mode 0.
     */
    public BrushCanvas() {
        setFullScreenMode(true);
        w = getWidth();
        h = getHeight();
        thumbs = PPM.midlet.ins;
        labels = PPM.midlet.ed.toolNames;
    }

    /**
     * images[0] must exist when m is 3, because the filter processor is built on it.
     */
    public BrushCanvas(Image[] images, String[] names, int m) {
        setFullScreenMode(true);
        w = getWidth();
        h = getHeight();

        // The arrays are copied into new ones, so later reassignment of slots in the caller's
        // arrays does not reach this screen.
        thumbs = new Image[images.length];
        labels = new String[names.length];
        mode = m;

        // Opens with the editor's current tool or cursor already highlighted.
        if (mode == 1) selected = ColorState.toolMode;
        if (mode == 2) selected = ColorState.cursorShape;
        if (mode == 3) imageProcessor = new ImageFilter(images[0]);

        System.arraycopy(images, 0, thumbs, 0, images.length);
        System.arraycopy(names, 0, labels, 0, names.length);
    }

    public final void paint(Graphics g) {
        setFullScreenMode(true);
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);

        if (mode == 1) {
            // Tool mode — show brush info bar
            if (selected == 0 || selected == 3) {
                // Each settings bar sits two bar heights above the bottom, clear of the title bar.
                // Tool 10 adds a second bar one height higher.
                LabelPainter.drawLabeledBar(g, Strings.strings[13] + " (7-,9+):", String.valueOf(ColorState.brushShape), brushName, 0, h - 2 * LabelPainter.getBarHeight());
            }
            if (selected == 11) {
                LabelPainter.drawLabeledBar(g, Strings.strings[32] + " (7-,9+):", String.valueOf(ColorState.eraserSize), "", 0, h - 2 * LabelPainter.getBarHeight());
            }
            if (selected == 14) {
                if (ColorState.horizontalGradient) {
                    LabelPainter.drawLabeledBar(g, Strings.strings[24] + ":", Strings.strings[102], "", 0, h - 2 * LabelPainter.getBarHeight());
                } else {
                    LabelPainter.drawLabeledBar(g, Strings.strings[24] + ":", Strings.strings[103], "", 0, h - 2 * LabelPainter.getBarHeight());
                }
            }
            if (selected == 13) {
                LabelPainter.drawLabeledBar(g, Strings.strings[104] + " (7-,9+):", String.valueOf(ColorState.sprayCount), "", 0, h - 2 * LabelPainter.getBarHeight());
            }
            if (selected == 4 || selected == 5) {
                LabelPainter.drawLabeledBar(g, Strings.strings[105] + " (7-,9+):", String.valueOf(ColorState.cornerRadius), "", 0, h - 2 * LabelPainter.getBarHeight());
            }
            if (selected == 6 || selected == 7) {
                LabelPainter.drawLabeledBar(g, Strings.strings[105] + " (1,7-,3,9+):", String.valueOf(ColorState.arcSweep), String.valueOf(ColorState.arcStart), 0, h - 2 * LabelPainter.getBarHeight());
            }
            if (selected == 10) {
                LabelPainter.drawLabeledBar(g, Strings.strings[106], "", "", 0, h - 3 * LabelPainter.getBarHeight());
                LabelPainter.drawLabeledBar(g, Strings.strings[107] + " (7-,9+):", String.valueOf(ColorState.floodTolerance), "", 0, h - 2 * LabelPainter.getBarHeight());
            }
            if (selected == 18) {
                LabelPainter.drawLabeledBar(g, Strings.strings[32] + " (7-,9+):", String.valueOf(ColorState.strokeWidth), "", 0, h - 2 * LabelPainter.getBarHeight());
            }
        }

        if (mode == 2) {
            // Every cursor shape except index 1 has a size bar, matching the keys 7 and 9, which
            // change pointSize only when selected is not 1.
            if (selected != 1) {
                LabelPainter.drawLabeledBar(g, Strings.strings[32] + " (7-,9+):", String.valueOf(ColorState.pointSize), "", 0, h - 2 * LabelPainter.getBarHeight());
            }
        }

        if (mode == 3) {
            // Filter mode — show preview and parameter overlays
            if (showGrid && ColorSettings.filterPreview) {
                // The selected filter runs again over the whole image on every repaint, which
                // includes each parameter step, but only while the preview is on.
                updatePreview();
                g.drawImage(preview, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);

                // Centered parameter bars based on selected filter
                if (selected == 10) LabelPainter.drawCenteredBar(g, "1-\u0110\u1ecf,2-L\u1ee5c,3-Lam", "", "");
                if (selected == 11) LabelPainter.drawCenteredBar(g, "2+,8-", String.valueOf(saturation), "");
                if (selected == 12) LabelPainter.drawCenteredBar(g, "2+,8-", String.valueOf(xorValue), "");
                if (selected == 13) LabelPainter.drawCenteredBar(g, "2+,8-", String.valueOf(orValue), "");
                if (selected == 14) LabelPainter.drawCenteredBar(g, "2+,8-", String.valueOf(saturationBoost), "");
                if (selected == 15) LabelPainter.drawCenteredBar(g, String.valueOf(redShift), String.valueOf(greenShift), String.valueOf(blueShift));
                // For filter 16, "M" appears while filtersEnabled is true, which is the toImage
                // path in updatePreview.
                if (selected == 16) LabelPainter.drawCenteredBar(g, "2+,8-,7-MR", String.valueOf(rotation), filtersEnabled ? "M" : "");
                if (selected == 21) LabelPainter.drawCenteredBar(g, String.valueOf(redLevel), String.valueOf(greenLevel), String.valueOf(blueLevel));
                if (selected == 22) LabelPainter.drawCenteredBar(g, String.valueOf(redContrast), String.valueOf(greenContrast), String.valueOf(blueContrast));
                if (selected == 25) LabelPainter.drawCenteredBar(g, "2+,8-", String.valueOf(colorDepth), "");
            }
        } else {
            // Grid of thumbnails
            if (showGrid) {
                // Every cell takes the size of thumbs[0] plus a 5-pixel gap. For example, with w =
                // 176 and 20-pixel thumbnails, cellW is 25 and maxX is 151, so columns start at x
                // = 5, 30, 55, 80, 105 and 130, which makes 6 per row.
                int shadowColor = 0x494949;
                int borderColor = 0xaeaeae;
                int lineH = LabelPainter.getBarHeight();
                int startY = lineH * 2;
                int cellW = thumbs[0].getWidth() + 5;
                int cellH = thumbs[0].getHeight() + 5;
                int maxX = w - 5 - thumbs[0].getWidth();
                // Rows run from two bar heights down to two bar heights above the bottom. Items
                // past the last row that fits are not drawn but can still be reached with LEFT and
                // RIGHT.
                int maxY = h - lineH * 2;

                int idx = 0;
                for (int ty = startY; ty < maxY; ty += cellH) {
                    // Reset at the start of each row and counted up across it. Every row has the
                    // same width, so after the loops it holds the number of columns per row.
                    columns = 0;
                    for (int tx = 5; tx < maxX; tx += cellW) {
                        // The highlight frame is drawn one pixel outside the cell, before the
                        // bounds check below.
                        if (selected == idx) {
                            g.setColor(0x0064a8);
                            g.drawRect(tx - 1, ty - 1, 1 + thumbs[selected].getWidth(), 1 + thumbs[selected].getHeight());
                        }
                        // Cells after the last thumbnail stay empty but are still counted in
                        // columns.
                        if (idx < thumbs.length) {
                            if (selected != idx) {
                                LabelPainter.drawGradient(g, shadowColor, borderColor, tx, ty, thumbs[idx].getWidth(), thumbs[idx].getHeight());
                                // Unselected thumbnails go through ImageFilters.applyEffect with 0,
                                // while the selected one is drawn unchanged.
                                g.drawImage(ImageFilters.applyEffect(thumbs[idx], 0), tx, ty, Graphics.LEFT | Graphics.TOP);
                            } else {
                                // Selected item: highlighted shadow and border
                                LabelPainter.drawGradient(g, 0x1b279a, 0x9999d9, tx, ty, thumbs[idx].getWidth(), thumbs[idx].getHeight());
                                g.drawImage(thumbs[idx], tx, ty, Graphics.LEFT | Graphics.TOP);
                            }
                            idx++;
                        }
                        columns++;
                    }
                }
            }
        }

        // Status bars
        LabelPainter.drawTopBar(g, (selected + 1) + ". " + labels[selected]);
        // The top bar drawn just above numbers the item from 1 and reads labels[selected], so
        // labels needs an entry for every thumbnail index.
        LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[47]);
    }

    /**
     * In mode 3, UP and DOWN change filter parameters rather than move through the grid. The
     * number keys step values up or down in pairs: 1 raises red and 7 lowers it, UP raises green
     * and DOWN lowers it, 3 raises blue and 9 lowers it. In mode 1, key 7 lowers a tool setting
     * and key 9 raises it.
     */
    public final void keyPressed(int keyCode) {
        int code = getGameAction(keyCode);

        // Right and left wrap around the item list.
        if (code == Canvas.RIGHT) {
            // Wraps to the first item after the last, and to the last item before the first.
            if (++selected >= thumbs.length) selected = 0;
            repaint();
        }
        if (code == Canvas.LEFT) {
            if (--selected < 0) selected = thumbs.length - 1;
            repaint();
        }
        // Moves by a whole row only if the target index exists, so on the last row DOWN does
        // nothing.
        if (code == Canvas.DOWN && mode != 3) {
            if (selected + columns < thumbs.length) selected += columns;
            repaint();
        }
        if (code == Canvas.UP && mode != 3) {
            if (selected - columns >= 0) selected -= columns;
            repaint();
        }

        if (keyCode == Canvas.KEY_NUM1) {
            if (mode == 1 && (selected == 6 || selected == 7)) {
                // With min 0, stepping down from 0 wraps to 360.
                ColorState.arcStart = stepDown(ColorState.arcStart, 360, 0, 1);
            }
            if (mode == 3) {
                if (selected == 10) invertRed = !invertRed;
                // Key 1 raises red by 1. Past 255 it wraps to -255, and past 150 for contrast it
                // wraps to -150.
                if (selected == 15) redShift = stepUp(redShift, 255, -255, 1);
                if (selected == 21) redLevel = stepUp(redLevel, 255, -255, 1);
                if (selected == 22) redContrast = stepUp(redContrast, 150, -150, 1);
            }
            repaint();
        }

        if (keyCode == Canvas.KEY_NUM3) {
            if (mode == 1 && (selected == 6 || selected == 7)) {
                ColorState.arcStart = stepUp(ColorState.arcStart, 360, 0, 1);
            }
            if (mode == 3) {
                if (selected == 10) invertBlue = !invertBlue;
                if (selected == 15) blueShift = stepUp(blueShift, 255, -255, 1);
                if (selected == 21) blueLevel = stepUp(blueLevel, 255, -255, 1);
                if (selected == 22) blueContrast = stepUp(blueContrast, 150, -150, 1);
            }
            repaint();
        }

        // The grid branches above exclude mode 3, so here UP only changes the selected filter's
        // green or single parameter.
        if (code == Canvas.UP && mode == 3) {
            if (selected == 10) invertGreen = !invertGreen;
            if (selected == 11) saturation = stepUp(saturation, 255, 0, 1);
            if (selected == 12) xorValue = stepUp(xorValue, 255, 0, 1);
            if (selected == 13) orValue = stepUp(orValue, 255, 0, 1);
            if (selected == 14) saturationBoost = stepUp(saturationBoost, 255, 0, 1);
            if (selected == 15) greenShift = stepUp(greenShift, 255, -255, 1);
            if (selected == 16) rotation = stepUp(rotation, 359, 0, 1);
            if (selected == 21) greenLevel = stepUp(greenLevel, 255, -255, 1);
            if (selected == 22) greenContrast = stepUp(greenContrast, 150, -150, 1);
            // Steps by 1 and wraps from 65536 to 1.
            if (selected == 25) colorDepth = stepUp(colorDepth, 65536, 1, 1);
            repaint();
        }
        // Filter 10 has no DOWN case, so green inversion is toggled only by UP.
        if (code == Canvas.DOWN && mode == 3) {
            if (selected == 11) saturation = stepDown(saturation, 255, 0, 1);
            if (selected == 12) xorValue = stepDown(xorValue, 255, 0, 1);
            if (selected == 13) orValue = stepDown(orValue, 255, 0, 1);
            if (selected == 14) saturationBoost = stepDown(saturationBoost, 255, 0, 1);
            if (selected == 15) greenShift = stepDown(greenShift, 255, -255, 1);
            if (selected == 16) rotation = stepDown(rotation, 359, 0, 1);
            if (selected == 21) greenLevel = stepDown(greenLevel, 255, -255, 1);
            if (selected == 22) greenContrast = stepDown(greenContrast, 150, -150, 1);
            if (selected == 25) colorDepth = stepDown(colorDepth, 65536, 1, 1);
            repaint();
        }

        if (keyCode == Canvas.KEY_NUM9) {
            if (mode == 1) {
                if (selected == 11) ColorState.eraserSize = stepUp(ColorState.eraserSize, 100, 3, 1);
                if (selected == 18) ColorState.strokeWidth = stepUp(ColorState.strokeWidth, 100, 2, 1);
                // Tolerance moves in steps of 100 within 100 to 2000, and spray count in steps of
                // 10 within 10 to 400. Both wrap to the lower bound.
                if (selected == 10) ColorState.floodTolerance = stepUp(ColorState.floodTolerance, 2000, 100, 100);
                if (selected == 13) ColorState.sprayCount = stepUp(ColorState.sprayCount, 400, 10, 10);
                if (selected == 14) ColorState.horizontalGradient = !ColorState.horizontalGradient;
                if (selected == 4 || selected == 5) ColorState.cornerRadius = stepUp(ColorState.cornerRadius, 100, 0, 1);
                if (selected == 6 || selected == 7) ColorState.arcSweep = stepUp(ColorState.arcSweep, 360, 0, 1);
                // Loads the next brush file. If that file cannot be read, loadBrushFile steps
                // brushShape back to one it can load.
                if (selected == 0 || selected == 3) { ColorState.brushShape++; loadBrushFile(); }
            }
            if (mode == 2 && selected != 1) {
                // Cursor size wraps from 100 back to 3.
                if (++ColorState.pointSize > 100) ColorState.pointSize = 3;
            }
            if (mode == 3) {
                if (selected == 15) blueShift = stepDown(blueShift, 255, -255, 1);
                if (selected == 21) blueLevel = stepDown(blueLevel, 255, -255, 1);
                if (selected == 22) blueContrast = stepDown(blueContrast, 150, -150, 1);
            }
            repaint();
        }

        if (keyCode == Canvas.KEY_NUM7) {
            if (mode == 1) {
                if (selected == 11) ColorState.eraserSize = stepDown(ColorState.eraserSize, 100, 3, 1);
                if (selected == 18) ColorState.strokeWidth = stepDown(ColorState.strokeWidth, 100, 2, 1);
                if (selected == 14) ColorState.horizontalGradient = !ColorState.horizontalGradient;
                // Lowering from 100 gives 0, which is below 100, so the value wraps to 2000.
                if (selected == 10 && (ColorState.floodTolerance -= 100) < 100) ColorState.floodTolerance = 2000;
                if (selected == 13 && (ColorState.sprayCount -= 10) < 10) ColorState.sprayCount = 400;
                if ((selected == 4 || selected == 5) && --ColorState.cornerRadius < 0) ColorState.cornerRadius = 100;
                if ((selected == 6 || selected == 7) && --ColorState.arcSweep < 0) ColorState.arcSweep = 360;
                // brushShape never goes below 0 through this key.
                if (selected == 0 || selected == 3) {
                    if (ColorState.brushShape > 1) { ColorState.brushShape--; loadBrushFile(); }
                    if (ColorState.brushShape == 1) ColorState.brushShape--;
                }
            }
            if (mode == 2 && selected != 1) {
                if (--ColorState.pointSize < 3) ColorState.pointSize = 100;
            }
            if (mode == 3) {
                if (selected == 15) redShift = stepDown(redShift, 255, -255, 1);
                // Key 7 on filter 16 switches between the plain and mirrored rotation output.
                if (selected == 16) { filtersEnabled = !filtersEnabled; }
                if (selected == 21) redLevel = stepDown(redLevel, 255, -255, 1);
                if (selected == 22) redContrast = stepDown(redContrast, 150, -150, 1);
            }
            repaint();
        }

        // Confirm / OK
        if (code == Canvas.FIRE && keyCode != '5' || keyCode == DeviceConfig.leftSoftKey) {
            // The condition above groups as (FIRE and not key 5) or left soft key. KEY_NUM5 equals
            // '5', so a 5 the device reports as FIRE is left to the key 5 branch below and is not
            // committed twice.
            if (mode == 1) {
                ColorState.toolMode = selected;
                ColorState.previewMode = false;
                // These editor fields are cleared so that the newly chosen tool starts with
                // drawing, thirdPointSet and polyCount reset.
                PPM.midlet.ed.drawing = false;
                PPM.midlet.ed.thirdPointSet = false;
                PPM.midlet.ed.polyCount = 0;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (mode == 2) {
                // The chosen cursor index is stored as a byte.
                ColorState.cursorShape = (byte) selected;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (mode == 3) {
                // The undo step is pushed before ColorState.buffer is replaced below.
                ColorState.pushUndo();
                // With the filter preview on, paint has already built it. With it off, paint skips
                // it, so it must be built here before it is used.
                if (!ColorSettings.filterPreview) updatePreview();
                Image backup;
                // With a clipboard, the target keeps the full picture size so the filtered piece
                // can be placed into it. Without one, the target takes the preview's size and
                // becomes the whole new picture.
                if (ColorState.hasClipboard) {
                    backup = Image.createImage(ColorState.imageWidth, ColorState.imageHeight);
                } else {
                    backup = Image.createImage(preview.getWidth(), preview.getHeight());
                }
                // bufferGraphics is pointed at the new image, so later drawing through it reaches
                // the buffer that replaces the old one.
                ColorState.bufferGraphics = backup.getGraphics();
                if (ColorState.hasClipboard) {
                    ColorState.bufferGraphics.drawImage(ColorState.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    // The old picture is copied first and the preview is drawn over it at the
                    // clipboard position.
                    ColorState.bufferGraphics.drawImage(preview, ColorSettings.clipboardX, ColorSettings.clipboardY, Graphics.LEFT | Graphics.TOP);
                } else {
                    ColorState.bufferGraphics.drawImage(preview, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                ColorState.buffer = backup;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
        }

        // Key 0 toggles the filter preview
        if (keyCode == Canvas.KEY_NUM0 && mode == 3) {
            // The preview setting lives in ColorSettings, so it persists after this screen closes.
            ColorSettings.filterPreview = !ColorSettings.filterPreview;
            repaint();
        }

        // Key 5 — apply and stay on this screen in filter mode
        if (keyCode == Canvas.KEY_NUM5) {
            // In modes 1 and 2, key 5 does the same as confirm and closes the screen.
            if (mode == 1) {
                ColorState.toolMode = selected;
                ColorState.previewMode = false;
                PPM.midlet.ed.drawing = false;
                PPM.midlet.ed.thirdPointSet = false;
                PPM.midlet.ed.polyCount = 0;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (mode == 2) {
                ColorState.cursorShape = (byte) selected;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (mode == 3) {
                // Each press pushes one undo step, so pressing key 5 repeatedly stacks several.
                ColorState.pushUndo();
                if (!ColorSettings.filterPreview) updatePreview();
                Image backup;
                if (ColorState.hasClipboard) {
                    backup = Image.createImage(ColorState.imageWidth, ColorState.imageHeight);
                } else {
                    backup = Image.createImage(preview.getWidth(), preview.getHeight());
                }
                ColorState.bufferGraphics = backup.getGraphics();
                if (ColorState.hasClipboard) {
                    ColorState.bufferGraphics.drawImage(ColorState.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    ColorState.bufferGraphics.drawImage(preview, ColorSettings.clipboardX, ColorSettings.clipboardY, Graphics.LEFT | Graphics.TOP);
                } else {
                    ColorState.bufferGraphics.drawImage(preview, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                ColorState.buffer = backup;
                // A new processor is built from the committed result (the filtered piece alone when
                // there is a clipboard), so the next filter applied on this screen stacks on top of
                // this one.
                imageProcessor = new ImageFilter(preview);
                // Rebuilt at once so the screen shows the current filter applied to the newly
                // committed image.
                updatePreview();
                repaint();
            }
        }

        // Back key
        if (keyCode == DeviceConfig.rightSoftKey) {
            // Back in mode 1 keeps the previous tool and only clears previewMode.
            if (mode == 1) {
                ColorState.previewMode = false;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (mode == 2) {
                // In mode 2, back also stores the highlighted cursor shape, just as confirm does.
                ColorState.cursorShape = (byte) selected;
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
            if (mode == 3) {
                // Back in mode 3 leaves ColorState.buffer as it was. Anything already committed
                // with key 5 stays.
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
        }
    }

    /**
     * Held keys take bigger steps than single presses: 5 for most values, 10 for rotation and 16
     * for colorDepth. Grid UP and DOWN, confirm, back and brush switching have no repeat handling.
     */
    public final void keyRepeated(int keyCode) {
        int code = getGameAction(keyCode);

        if (code == Canvas.RIGHT) {
            if (++selected >= thumbs.length) selected = 0;
            repaint();
        }
        if (code == Canvas.LEFT) {
            if (--selected < 0) selected = thumbs.length - 1;
            repaint();
        }
        // Holding UP on filter 10 toggles green inversion on each repeat.
        if (code == Canvas.UP && mode == 3) {
            if (selected == 10) invertGreen = !invertGreen;
            if (selected == 11) saturation = stepUp(saturation, 255, 0, 5);
            if (selected == 12) xorValue = stepUp(xorValue, 255, 0, 5);
            if (selected == 13) orValue = stepUp(orValue, 255, 0, 5);
            if (selected == 14) saturationBoost = stepUp(saturationBoost, 255, 0, 5);
            if (selected == 15) greenShift = stepUp(greenShift, 255, -255, 5);
            if (selected == 16) rotation = stepUp(rotation, 359, 0, 10);
            if (selected == 21) greenLevel = stepUp(greenLevel, 255, -255, 5);
            if (selected == 22) greenContrast = stepUp(greenContrast, 150, -150, 5);
            // Steps by 16. For example, 65530 + 16 = 65546, which is above 65536, so the value
            // wraps to 1.
            if (selected == 25) colorDepth = stepUp(colorDepth, 65536, 1, 16);
            repaint();
        }
        if (code == Canvas.DOWN && mode == 3) {
            if (selected == 11) saturation = stepDown(saturation, 255, 0, 5);
            if (selected == 12) xorValue = stepDown(xorValue, 255, 0, 5);
            if (selected == 13) orValue = stepDown(orValue, 255, 0, 5);
            if (selected == 14) saturationBoost = stepDown(saturationBoost, 255, 0, 5);
            if (selected == 15) greenShift = stepDown(greenShift, 255, -255, 5);
            if (selected == 16) rotation = stepDown(rotation, 359, 0, 10);
            if (selected == 21) greenLevel = stepDown(greenLevel, 255, -255, 5);
            if (selected == 22) greenContrast = stepDown(greenContrast, 150, -150, 5);
            if (selected == 25) colorDepth = stepDown(colorDepth, 65536, 1, 16);
            repaint();
        }

        // No repeat case exists for arcStart or for red inversion.
        if (keyCode == Canvas.KEY_NUM1) {
            if (mode == 3) {
                if (selected == 15) redShift = stepUp(redShift, 255, -255, 5);
                if (selected == 21) redLevel = stepUp(redLevel, 255, -255, 5);
                if (selected == 22) redContrast = stepUp(redContrast, 150, -150, 5);
            }
            repaint();
        }

        if (keyCode == Canvas.KEY_NUM3) {
            if (mode == 3) {
                if (selected == 15) blueShift = stepUp(blueShift, 255, -255, 5);
                if (selected == 21) blueLevel = stepUp(blueLevel, 255, -255, 5);
                if (selected == 22) blueContrast = stepUp(blueContrast, 150, -150, 5);
            }
            repaint();
        }

        if (keyCode == Canvas.KEY_NUM9) {
            if (mode == 1) {
                // These wrap in place with the same bounds as the stepUp and stepDown calls in
                // keyPressed.
                if (selected == 11 && ++ColorState.eraserSize > 100) ColorState.eraserSize = 3;
                if ((selected == 4 || selected == 5) && ++ColorState.cornerRadius > 100) ColorState.cornerRadius = 0;
                if (selected == 14) ColorState.horizontalGradient = !ColorState.horizontalGradient;
                if (selected == 10 && (ColorState.floodTolerance += 100) > 2000) ColorState.floodTolerance = 100;
                if (selected == 13 && (ColorState.sprayCount += 10) > 400) ColorState.sprayCount = 10;
                // Held, stroke width steps by 2. For example, 99 + 2 = 101, which is above 100, so
                // it wraps to 2.
                if (selected == 18) ColorState.strokeWidth = stepUp(ColorState.strokeWidth, 100, 2, 2);
                if ((selected == 6 || selected == 7) && ++ColorState.arcSweep > 360) ColorState.arcSweep = 0;
            }
            if (mode == 2 && selected != 1) {
                if (++ColorState.pointSize > 100) ColorState.pointSize = 3;
            }
            if (mode == 3) {
                if (selected == 15) blueShift = stepDown(blueShift, 255, -255, 5);
                if (selected == 21) blueLevel = stepDown(blueLevel, 255, -255, 5);
                if (selected == 22) blueContrast = stepDown(blueContrast, 150, -150, 5);
            }
            repaint();
        }

        if (keyCode == Canvas.KEY_NUM7) {
            if (mode == 1) {
                // Eraser size wraps from below 3 up to 100.
                if (selected == 11 && --ColorState.eraserSize < 3) ColorState.eraserSize = 100;
                if (selected == 14) ColorState.horizontalGradient = !ColorState.horizontalGradient;
                if (selected == 10 && (ColorState.floodTolerance -= 100) < 100) ColorState.floodTolerance = 2000;
                if (selected == 13 && (ColorState.sprayCount -= 10) < 10) ColorState.sprayCount = 400;
                if ((selected == 4 || selected == 5) && --ColorState.cornerRadius < 0) ColorState.cornerRadius = 100;
                if (selected == 18) ColorState.strokeWidth = stepDown(ColorState.strokeWidth, 100, 2, 2);
                if ((selected == 6 || selected == 7) && --ColorState.arcSweep < 0) ColorState.arcSweep = 360;
            }
            if (mode == 2 && selected != 1) {
                if (--ColorState.pointSize < 3) ColorState.pointSize = 100;
            }
            if (mode == 3) {
                if (selected == 15) redShift = stepDown(redShift, 255, -255, 5);
                if (selected == 21) redLevel = stepDown(redLevel, 255, -255, 5);
                if (selected == 22) redContrast = stepDown(redContrast, 150, -150, 5);
            }
            repaint();
        }
    }

    // Build the preview image for the selected filter
    private void updatePreview() {
        // Chooses the effect from selected and writes preview. For any index above 25 no branch
        // matches and preview keeps its previous image.
        if (selected == 7) {
            // The effect is tried on the original image first, and the processor is used only if
            // that returns null.
            preview = ImageFilters.applyEffect(thumbs[0], 7);
            if (preview == null) {
                // Preset filter apply
                preview = imageProcessor.toImage(imageProcessor.applyEffect(selected));
            }
        } else if (selected < 10) {
            // Indexes 0 to 9, except 7, pass their own index to applyEffect.
            preview = imageProcessor.toImage(imageProcessor.applyEffect(selected));
        }
        // The first argument passed is false; the three flags pick which channels to invert.
        if (selected == 10) preview = imageProcessor.toImage(imageProcessor.invertChannels(false, invertRed, invertGreen, invertBlue));
        if (selected == 11) preview = imageProcessor.toImage(imageProcessor.applyAdjustment(0, saturation));
        if (selected == 12) preview = imageProcessor.toImage(imageProcessor.applyAdjustment(1, xorValue));
        if (selected == 13) preview = imageProcessor.toImage(imageProcessor.applyAdjustment(2, orValue));
        if (selected == 14) preview = imageProcessor.toImage(imageProcessor.applyAdjustment(3, saturationBoost));
        if (selected == 15) preview = imageProcessor.toImage(imageProcessor.shiftRgb(redShift, greenShift, blueShift));
        if (selected == 16) {
            if (filtersEnabled) {
                preview = imageProcessor.toImage(imageProcessor.rotate(rotation));
            } else {
                // The same rotation is used, only the conversion to an image differs.
                preview = imageProcessor.toMirroredImage(imageProcessor.rotate(rotation));
            }
        }
        // Items 17 and 18 map to effect codes 11 and 12.
        if (selected == 17) preview = imageProcessor.toImage(imageProcessor.applyEffect(11));
        if (selected == 18) preview = imageProcessor.toImage(imageProcessor.applyEffect(12));
        if (selected == 19) preview = imageProcessor.toImage(imageProcessor.edgeDetect());
        if (selected == 20) preview = imageProcessor.toImage(imageProcessor.modeFilter());
        // Uses scale 1.0 with the level values as offsets. For example, redLevel = 10 gives a red
        // offset of 10.
        if (selected == 21) preview = imageProcessor.toImage(imageProcessor.adjustLevels(1.0, redLevel, 1.0, greenLevel, 1.0, blueLevel));
        // The contrasts are ints, so redContrast / 10 is integer division: redContrast = 50 gives
        // scale 5 and offset 128 - 5 * 128 = -512. redContrast = 59 gives the same values.
        if (selected == 22) preview = imageProcessor.toImage(imageProcessor.adjustLevels(redContrast / 10, 128.0 - redContrast / 10 * 128.0, greenContrast / 10, 128.0 - greenContrast / 10 * 128.0, blueContrast / 10, 128.0 - blueContrast / 10 * 128.0));
        // Items 23 and 24 run convolve with mode 1 and mode 0.
        if (selected == 23) preview = imageProcessor.toImage(imageProcessor.convolve((byte) 1));
        if (selected == 24) preview = imageProcessor.toImage(imageProcessor.convolve((byte) 0));
        // Reads thumbs[0] and not the processor, so a key 5 commit does not change the source for
        // this item or for item 7.
        if (selected == 25) preview = ImageFilters.applyPaletteMap(thumbs[0], colorDepth);
    }

    // Step a value up by delta, wrapping to min if it exceeds max
    private static int stepUp(int val, int max, int min, int delta) {
        // Wraps to min instead of clamping, and the overshoot is dropped. For example, stepUp(254,
        // 255, 0, 5) gives 259, which is above 255, so it returns 0.
        int v = val + delta;
        return v > max ? min : v;
    }

    // Step a value down by delta, wrapping to max if it goes below min
    private static int stepDown(int val, int max, int min, int delta) {
        // For example, stepDown(-253, 255, -255, 5) gives -258, which is below -255, so it returns
        // 255.
        int v = val - delta;
        return v < min ? max : v;
    }

    // Load a .ppb brush file from resources
    private void loadBrushFile() {
        // Reads brushes/N.ppb, where N is brushShape. The file layout is a UTF name, two shorts
        // for width and height, then width × height signed bytes that become the brush mask.
        try {
            InputStream stream;
            // The Class object of this screen is cached and used only to reach
            // getResourceAsStream with an absolute path.
            Class c = cls == null ? (cls = classForName("unnamed.BrushCanvas")) : cls;
            // getResourceAsStream returns null for a missing file, and the first read then throws,
            // which leads to the fallback below.
            stream = c.getResourceAsStream("/brushes/" + String.valueOf(ColorState.brushShape) + ".ppb");
            DataInputStream dis = new DataInputStream(stream);

            brushName = dis.readUTF();

            // A negative width or height makes the array allocation throw, which also leads to the
            // fallback.
            int bw = dis.readShort();
            // readShort is signed.
            int bh = dis.readShort();
            // The first index runs over the width and the second over the height.
            ColorState.brushMask = new int[bw][bh];

            int bx = 0;
            // Read brush mask rows
            while (bx < ColorState.brushMask.length) {
                // With a width of 0 the outer loop never runs, so brushMask[0] is never touched.
                int by = 0;
                while (by < ColorState.brushMask[0].length) {
                    // Bytes fill the mask one column at a time. For example, with 3×2 the order is
                    // [0][0], [0][1], [1][0] and so on.
                    ColorState.brushMask[bx][by] = dis.readByte();
                    by++;
                }
                bx++;
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Steps back one shape and tries again. Going past the last file therefore settles on
            // the highest number that loads, and brushName and brushMask keep that file's data.
            ColorState.brushShape--;
            loadBrushFile();
        }
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError. That is an Error, so the catch of
     * Exception in loadBrushFile does not handle it.
     */
    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
