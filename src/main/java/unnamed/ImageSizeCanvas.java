/*
 * Lets the user type a new width and height for the image in ColorState.buffer and then resizes it
 * to that size. Both fields start at the buffer's current size. paint draws the width field left
 * of center, the height field right of center and a keep-aspect box below them, and highlights
 * whichever of the three focusIndex selects. keyPressed moves focus with the direction keys, types
 * digits into the focused field and toggles aspect locking. On confirm it passes the typed size to
 * ImageFilters.resizeNearest and switches to PPM.midlet.ed, while the right soft key returns to
 * the screen given to the constructor.
 */
package unnamed;

import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ImageSizeCanvas extends Canvas
{
    /**
     * sourceWidth and sourceHeight keep the size at construction for aspect locking. The two field
     * widths are measured once from the starting text, so the boxes do not grow as digits are
     * typed.
     */
    private int screenWidth, screenHeight, widthFieldWidth, heightFieldWidth, widthValue, heightValue, sourceWidth, sourceHeight;
    private Displayable previousScreen;
    private String title, widthText, heightText;
	private Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM); 
    /**
     * 0 is the width field, 1 the height field and 2 the keep-aspect box; keyPressed wraps it from
     * 2 back to 0.
     */
    private byte focusIndex = 0;
    private int editLocked;
    /**
     * While a replace flag is true, the next digit starts a new number instead of being appended.
     * Both start true, so the first digit typed replaces the shown size.
     */
    private boolean replaceWidthDigits = true, replaceHeightDigits = true, keepAspect = false;

    /**
     * Reads the size of ColorState.buffer, so that buffer must be set before this screen is built.
     */
    public ImageSizeCanvas(Displayable previousScreen,String title,int mode)
    {
        setFullScreenMode(true);
        widthValue = ColorState.buffer.getWidth();
        heightValue = ColorState.buffer.getHeight();
        sourceWidth = widthValue;
        sourceHeight = heightValue;
        editLocked = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.title = title;
        widthText = String.valueOf(widthValue);
        heightText = String.valueOf(heightValue);
        widthFieldWidth = font.stringWidth(widthText) + 2;
        heightFieldWidth = font.stringWidth(heightText) + 2;
        this.previousScreen = previousScreen;
    }

    protected final void paint(Graphics graphics)
    {
        setFullScreenMode(true);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        LabelPainter.drawTopBar(graphics, title);
        LabelPainter.drawTitleBar(graphics, Strings.strings[5], Strings.strings[4]);
        // Boxes are two pixels shorter than a bar. The width box is centered at a quarter of the
        // screen width and the height box at three quarters. Example: screenWidth 240 and
        // widthFieldWidth 30 put the width box's left edge at 120 - 60 - 15 - 1 = 44.
        int boxHeight = LabelPainter.getBarHeight() - 2;
        graphics.setColor(3438549);

        // The focus highlight is filled before the outlines and text so they are drawn on top of
        // it.
        if (focusIndex == 0)
        {
            graphics.fillRect(screenWidth / 2 - screenWidth / 4 - widthFieldWidth / 2 - 1, screenHeight / 2 - boxHeight / 2, widthFieldWidth + 1, boxHeight);
        }

        if (focusIndex == 1)
        {
            graphics.fillRect(screenWidth / 2 + screenWidth / 4 - heightFieldWidth / 2 - 1, screenHeight / 2 - boxHeight / 2, heightFieldWidth + 1, boxHeight);
        }

        if (focusIndex == 2)
        {
            graphics.fillRect(screenWidth / 2 - heightFieldWidth / 2 - 1, screenHeight / 2 + boxHeight * 2, heightFieldWidth + 1, boxHeight);
        }

        graphics.setColor(1194351);
        graphics.drawRect(screenWidth / 2 - screenWidth / 4 - widthFieldWidth / 2 - 1, screenHeight / 2 - boxHeight / 2, widthFieldWidth + 1, boxHeight);
        graphics.drawRect(screenWidth / 2 + screenWidth / 4 - heightFieldWidth / 2 - 1, screenHeight / 2 - boxHeight / 2, heightFieldWidth + 1, boxHeight);

        // The keep-aspect box is filled while locking is on and only outlined while it is off; its
        // width comes from heightFieldWidth.
        if (keepAspect)
        {
            graphics.fillRect(screenWidth / 2 - heightFieldWidth / 2 - 1, screenHeight / 2 + boxHeight * 2, heightFieldWidth + 1, boxHeight);
        }
        else
        {
            graphics.drawRect(screenWidth / 2 - heightFieldWidth / 2 - 1, screenHeight / 2 + boxHeight * 2, heightFieldWidth + 1, boxHeight);
        }

        graphics.setFont(font);
        graphics.drawString(widthText, screenWidth / 2 - screenWidth / 4 - widthFieldWidth / 2 + 1, screenHeight / 2 - boxHeight / 2, 20);
        graphics.drawString(heightText, screenWidth / 2 + screenWidth / 4 - heightFieldWidth / 2 + 1, screenHeight / 2 - boxHeight / 2, 20);
        graphics.setColor(0);
        graphics.drawString(Strings.strings[54], screenWidth / 2 - screenWidth / 4, screenHeight / 2 - boxHeight * 2, 17);
        graphics.drawString(Strings.strings[55], screenWidth / 2 + screenWidth / 4, screenHeight / 2 - boxHeight * 2, 17);
        graphics.drawString(Strings.strings[109], screenWidth / 2, screenHeight / 2 + boxHeight - 4, 17);
    }

    public final void keyPressed(int keyCode)
    {
        // repaint only requests a redraw, so the state changes made below still show in that
        // redraw.
        repaint();
        int gameAction = getGameAction(keyCode);

        // Keys 2, 4, 6 and 8 can map to these game actions; excluding them keeps those keys free
        // for typing digits. Every direction moves focus forward the same way, so Left and Up also
        // advance.
        if (gameAction == Canvas.UP && keyCode != KEY_NUM2|| gameAction == Canvas.RIGHT && keyCode != KEY_NUM6 || gameAction == Canvas.DOWN && keyCode != KEY_NUM8|| gameAction == Canvas.LEFT && keyCode != KEY_NUM4)
        {
            ++focusIndex;

            if (focusIndex > 2)
            {
                focusIndex = 0;
            }
        }

        // No return follows, so the checks below still run for this key.
        if (keyCode == DeviceConfig.rightSoftKey)
        {
            PPM.dsp.setCurrent(previousScreen);
        }

        // FIRE coming from key 5 is excluded so that 5 can be typed as a digit.
        if (keyCode == DeviceConfig.leftSoftKey || gameAction == Canvas.FIRE && keyCode != KEY_NUM5)
        {
            // On the keep-aspect box, confirming only toggles locking and returns before any
            // resize.
            if (focusIndex == 2 && editLocked == 0)
            {
                keepAspect = !keepAspect;
                return;
            }

            // Both texts hold only the starting size or digits typed here, so parseInt gets digits
            // only. A typed "0" gives -1 and blocks the resize.
            widthValue = Integer.parseInt(widthText) - 1;
            heightValue = Integer.parseInt(heightText) - 1;

            // resizeNearest adds the one back, so the typed size is the size made. The resize and
            // the switch back to the editor happen only when both typed sizes are at least 1 and
            // editing is not locked.
            if (widthValue >= 0 && heightValue >= 0 && editLocked == 0)
            {
                ColorState.setImage(ImageFilters.resizeNearest(ColorState.buffer, widthValue, heightValue));
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
        }

        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            if (focusIndex == 0)
            {
                if (replaceWidthDigits)
                {
                    // KEY_NUM0 through KEY_NUM9 are 48 through 57, so subtracting 48 gives the
                    // digit 0 through 9.
                    widthText = String.valueOf(keyCode - 48);
                    replaceWidthDigits = false;
                }
                else
                {
                    widthText += String.valueOf(keyCode - 48);
                }

                if (keepAspect)
                {
                    // The other field is recomputed from the source ratio with integer division.
                    // Example: a 128 x 96 source and width "64" give height 64 * 96 / 128 = 48.
                    heightValue = Integer.parseInt(widthText) * sourceHeight / sourceWidth;
                    heightText = String.valueOf(heightValue);
                }
            }
            else if (focusIndex == 1)
            {
                if (replaceHeightDigits)
                {
                    heightText = String.valueOf(keyCode - 48);
                    replaceHeightDigits = false;
                }
                else
                {
                    heightText += String.valueOf(keyCode - 48);
                }

                if (keepAspect)
                {
                    widthValue = Integer.parseInt(heightText) * sourceWidth / sourceHeight;
                    widthText = String.valueOf(widthValue);
                }
            }

            // A field takes at most three digits: after the third, the next digit starts over, so
            // typing 1, 2, 8, 5 leaves "5". Both texts are checked, so a three-digit value set by
            // aspect locking also makes the next digit in that field start over.
            if (widthText.length() == 3)
            {
                replaceWidthDigits = true;
            }

            if (heightText.length() == 3)
            {
                replaceHeightDigits = true;
            }
        }
    }
}
