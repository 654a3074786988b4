/*
 * Edits an image pixel by pixel as an ARGB int array drawn over a checkerboard. A cursor moves by
 * keys or pointer, and the view scrolls when the cursor nears an edge. paint moves the cursor
 * while a direction flag is held and ends by calling repaint, so it redraws continuously;
 * keyRepeated sets the flags and keyReleased clears them. Tools replace the whole pixel array
 * through ImageFilters. Select turns the array back into an Image. In mode 1 the 0 and # keys save
 * the current stamp and step to the next or previous filled slot.
 */
package unnamed;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen editor for one image held as an ARGB array. Mode 0 edits
 * ColorSettings.image. Mode 1 edits the stamp in slot stampIndex - 1.
 */
public final class PixelEditorCanvas extends Canvas {

    private int width, height;
    /**
     * Row-major, so pixel (x, y) is at y * imageWidth + x. Its length must match imageWidth *
     * imageHeight, which loadImage resets together.
     */
    private int[] pixels;
    /**
     * Screen offset of the image's top-left corner. The cursor's image position is cursorX -
     * imageX, cursorY - imageY.
     */
    private int imageX = 0;
    private int imageY = 0;
    private int imageWidth;
    private int imageHeight;
    /**
     * Set by keyRepeated, cleared by keyReleased and read by paint, which moves one step per frame
     * while a flag is set.
     */
    private boolean movingUp;
    private boolean movingDown;
    private boolean movingLeft;
    private boolean movingRight;
    private int cursorX = 10;
    private int cursorY = 10;
    /**
     * Only the arm length of the drawn crosshair.
     */
    private byte brushRadius = 4;
    /**
     * Distance per single key press. stepSize is the distance per frame while a key is held, and
     * paint sets it to 1 before use.
     */
    private byte moveStep = 1;
    private byte stepSize = 2;
    /**
     * Both alpha values are shorts, so the step past 255 can be seen and wrapped to 0.
     */
    private short colorAlpha = 255;
    private short imageAlpha = 0xFF;
    private Displayable previousScreen;
    /**
     * Chooses the checkerboard colour that alternates with white. The star key cycles it through
     * the four entries.
     */
    private int paletteIndex = 0;
    private byte mode;

    private int[] palette = {
        (0xCCCCCC), (0xFF00FF), (0x444444), (0x00EEEE)
    };

    public PixelEditorCanvas(Displayable prev) {
        previousScreen = prev;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        mode = 0;
        imageWidth = (ColorSettings.image.getWidth());
        imageHeight = (ColorSettings.image.getHeight());
        pixels = new int[imageWidth * imageHeight];
        // Copies ColorSettings.image into the array, with a scan length equal to the width.
        ColorSettings.image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    }

    /**
     * Always enters mode 1. It marks stampState 3 and shows the stamp, which enables the 0 and #
     * keys. stampIndex is 1-based, so it must be at least 1 here.
     */
    public PixelEditorCanvas(Displayable prev, byte mode) {
        previousScreen = prev;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        this.mode = 1;
        ColorState.stampState = 3;
        ColorState.stampVisible = true;
        loadImage(ColorState.stampImages[ColorState.stampIndex - 1]);
    }

    public final void paint(Graphics g) {
        setFullScreenMode(true);

        g.setColor(0xC0C0C0);
        g.fillRect(0, 0, width, height);
        // The checkerboard covers only the image area. Transparent pixels drawn next show through
        // to it.
        ImageFilters.drawCheckerboard(g, imageX, imageY, imageWidth, imageHeight, 5, new int[]{palette[paletteIndex], 0xFFFFFF});
        g.setColor(0);
        // The border sits one pixel outside the image on every side.
        g.drawRect(imageX - 1, imageY - 1, imageWidth + 1, imageHeight + 1);
        // With processAlpha true, translucent pixels blend over the checkerboard.
        g.drawRGB(pixels, 0, imageWidth, imageX, imageY, imageWidth, imageHeight, true);

        LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[4]);
        stepSize = 1;

        int centerX;
        int centerY;
        if (movingUp && cursorY >= 0 && cursorY <= height) {
            cursorY -= stepSize;
        }
        if (movingDown && cursorY >= 0 && cursorY <= height) {
            cursorY += stepSize;
        }
        if (movingLeft && cursorX >= 0 && cursorX <= width) {
            cursorX -= stepSize;
        }
        if (movingRight && cursorX >= 0 && cursorX <= width) {
            cursorX += stepSize;
        }
        // scroll the image when the cursor nears a screen edge
        if (cursorX > width - 10) {
            imageX -= 25;
            cursorX -= 25;
        }
        if (cursorX < 10) {
            imageX += 25;
            cursorX += 25;
        }
        if (cursorY > height - 10) {
            imageY -= 25;
            cursorY -= 25;
        }
        if (cursorY < 10) {
            imageY += 25;
            cursorY += 25;
        }

        int radius = brushRadius;
        centerX = cursorX;
        centerY = cursorY;
        g.setColor(ColorSettings.cursorColor);
        // The four arms start one pixel out from the centre, so the pixel under the cursor stays
        // visible.
        g.drawLine(centerX + 1, centerY, centerX + radius, centerY);
        g.drawLine(centerX - radius, centerY, centerX - 1, centerY);
        g.drawLine(centerX, centerY - radius, centerX, centerY - 1);
        g.drawLine(centerX, centerY + 1, centerX, centerY + radius);

        // The info bar gets both alpha values and the cursor position in image coordinates.
        LabelPainter.drawInfoBar(g, String.valueOf(colorAlpha) + " | " + String.valueOf(imageAlpha), cursorX - imageX, cursorY - imageY);
        // Asking for a repaint inside paint schedules the next frame at once. This keeps the
        // held-key movement going.
        repaint();
    }

    /**
     * Tool 0 passes the colour of the pixel under the cursor and colorAlpha to replaceColor. Tool 1
     * passes imageAlpha to setAlphaAll. Both replace the pixel array with the result.
     */
    private void applyTool(int tool) {
        if (tool == 0) {
            pixels = ImageFilters.replaceColor(
                    pixels,
                    ImageFilters.pixelAt(pixels, imageWidth, cursorX - imageX, cursorY - imageY),
                    colorAlpha);
        }
        if (tool == 1) {
            pixels = ImageFilters.setAlphaAll(pixels, imageAlpha);
        }
    }

    public final void keyRepeated(int key) {
        // The raw codes -1 to -4 count as directions alongside 2, 8, 4 and 6. Held movement starts
        // only on repeat; a first press moves once through keyPressed.
        if (key == Canvas.KEY_NUM2 || key == -1) {
            movingUp = true;
        }
        if (key == Canvas.KEY_NUM8 || key == -2) {
            movingDown = true;
        }
        if (key == Canvas.KEY_NUM4 || key == -3) {
            movingLeft = true;
        }
        if (key == Canvas.KEY_NUM6 || key == -4) {
            movingRight = true;
        }

        // Both alpha values wrap within 0..255. A change to imageAlpha reapplies tool 1 at once.
        if (key == Canvas.KEY_NUM7) {
            colorAlpha--;
            if (colorAlpha < 0) {
                colorAlpha = 0xFF;
            }
        } else if (key == Canvas.KEY_NUM9) {
            colorAlpha++;
            if (colorAlpha > 0xFF) {
                colorAlpha = 0;
            }
        } else if (key == Canvas.KEY_NUM1) {
            imageAlpha--;
            if (imageAlpha < 0) {
                imageAlpha = 0xFF;
            }
            applyTool(1);
        } else if (key == Canvas.KEY_NUM3) {
            imageAlpha++;
            if (imageAlpha > 0xFF) {
                imageAlpha = 0;
            }
            applyTool(1);
        }
    }

    public final void keyReleased(int key) {
        // Clears the same key sets that keyRepeated checks, which stops the per-frame movement.
        if (key == Canvas.KEY_NUM2 || key == -1) {
            movingUp = false;
        }
        if (key == Canvas.KEY_NUM8 || key == -2) {
            movingDown = false;
        }
        if (key == Canvas.KEY_NUM4 || key == -3) {
            movingLeft = false;
        }
        if (key == Canvas.KEY_NUM6 || key == -4) {
            movingRight = false;
        }
    }

    public final void keyPressed(int key) {
        int action = this.getGameAction(key);
        // Select turns the edited pixels into a new image. In mode 1 it replaces the current
        // stamp; otherwise it replaces ColorSettings.image and opens the file browser.
        if (key == DeviceConfig.leftSoftKey) {
            if (mode == 1) {
                ColorState.stampImages[ColorState.stampIndex - 1] = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
                PPM.dsp.setCurrent(PPM.midlet.ed);
            } else {
                ColorSettings.image = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
                PPM.dsp.setCurrent(new FileBrowser(ColorSettings.lastPath, this));
            }
        }
        // Leaves without turning the array back into an image, so unsaved edits are dropped.
        if (key == DeviceConfig.rightSoftKey) {
            PPM.dsp.setCurrent(previousScreen);
        }
        // Direction actions are checked first. A number key that getGameAction maps to a direction
        // moves the cursor and never reaches the tool keys below.
        if (action == Canvas.UP) {
            if (cursorY >= 0 && cursorY <= height) {
                cursorY -= moveStep;
            }
        } else if (action == Canvas.DOWN) {
            if (cursorY >= 0 && cursorY <= height) {
                cursorY += moveStep;
            }
        } else if (action == Canvas.LEFT) {
            if (cursorX >= 0 && cursorX <= width) {
                cursorX -= moveStep;
            }
        } else if (action == Canvas.RIGHT) {
            if (cursorX >= 0 && cursorX <= width) {
                cursorX += moveStep;
            }
        } else {
            // Key 5 or raw -5 applies the colour tool at the cursor.
            if (key == Canvas.KEY_NUM5 || key == -5) {
                applyTool(0);
            } else if (key == Canvas.KEY_STAR) {
                paletteIndex++;
                if (paletteIndex > palette.length - 1) {
                    paletteIndex = 0;
                }
            } else if (key == Canvas.KEY_NUM7) {
                colorAlpha--;
                if (colorAlpha < 0) {
                    colorAlpha = 0xFF;
                }
            } else if (key == Canvas.KEY_NUM9) {
                colorAlpha++;
                if (colorAlpha > 0xFF) {
                    colorAlpha = 0;
                }
            } else if (key == Canvas.KEY_NUM1) {
                imageAlpha--;
                if (imageAlpha < 0) {
                    imageAlpha = 0xFF;
                }
                applyTool(1);
            } else if (key == Canvas.KEY_NUM3) {
                imageAlpha++;
                if (imageAlpha > 0xFF) {
                    imageAlpha = 0;
                }
                applyTool(1);
            } else if (key == Canvas.KEY_NUM0 && ColorState.stampState == 3) {
                ColorState.stampImages[ColorState.stampIndex - 1] = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
                if (ColorState.stampIndex < ColorState.stampImages.length && ColorState.stampImages[ColorState.stampIndex] != null) {
                    ColorState.stampIndex++;
                }
                loadImage(ColorState.stampImages[ColorState.stampIndex - 1]);
            } else if (key == Canvas.KEY_POUND && ColorState.stampState == 3) {
                ColorState.stampImages[ColorState.stampIndex - 1] = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
                if (ColorState.stampIndex > 1 && ColorState.stampImages[ColorState.stampIndex - 2] != null) {
                    ColorState.stampIndex--;
                }
                loadImage(ColorState.stampImages[ColorState.stampIndex - 1]);
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
        // Dragging only moves the cursor. Pointer positions are screen coordinates, the same space
        // as cursorX.
        cursorX = x;
        cursorY = y;
    }

    protected final void pointerPressed(int x, int y) {
        cursorX = x;
        cursorY = y;
        // A tap runs the colour tool twice, once on press and once on release.
        applyTool(0);
    }

    protected final void pointerReleased(int x, int y) {
        cursorX = x;
        cursorY = y;
        applyTool(0);
    }

    /**
     * Resets the size and pixels together. imageX and imageY are kept, so the view offset carries
     * over between stamps.
     */
    private void loadImage(Image img) {
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        pixels = new int[imageWidth * imageHeight];
        img.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    }
}
