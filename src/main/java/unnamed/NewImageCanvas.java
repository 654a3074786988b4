package unnamed;

import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Asks for the width and height of a blank image, typed on the keypad as in ImageSizeCanvas, and
 * opens it in the editor. focusIndex 0 is the width box and 1 the height box. Both start at the
 * screen size.
 */
public final class NewImageCanvas extends Canvas
{
    private int screenWidth, screenHeight;
    private Displayable previousScreen;
    private String widthText, heightText;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private byte focusIndex = 0;
    private boolean replaceWidthDigits = true, replaceHeightDigits = true;

    public NewImageCanvas(Displayable previousScreen)
    {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        widthText = String.valueOf(screenWidth);
        heightText = String.valueOf(screenHeight);
        this.previousScreen = previousScreen;
    }

    protected final void paint(Graphics graphics)
    {
        setFullScreenMode(true);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        LabelPainter.drawTopBar(graphics, Strings.strings[53]);
        LabelPainter.drawTitleBar(graphics, Strings.strings[5], Strings.strings[4]);
        int boxHeight = LabelPainter.getBarHeight() - 2;
        // Wide enough for four digits, so the starting screen size can show as well.
        int boxWidth = font.stringWidth("0000") + 2;
        // The boxes are centred a quarter of the screen width left and right of centre; the
        // focused one is filled.
        for (int i = 0; i < 2; i++)
        {
            // A 240-pixel screen puts the box centres at 60 and 180.
            int x = screenWidth / 2 + (2 * i - 1) * (screenWidth / 4);
            graphics.setColor(i == focusIndex ? 3438549 : 1194351);
            if (i == focusIndex)
            {
                graphics.fillRect(x - boxWidth / 2 - 1, screenHeight / 2 - boxHeight / 2, boxWidth + 1, boxHeight);
            }
            else
            {
                graphics.drawRect(x - boxWidth / 2 - 1, screenHeight / 2 - boxHeight / 2, boxWidth + 1, boxHeight);
            }
            graphics.setFont(font);
            graphics.setColor(i == focusIndex ? 16777215 : 1194351);
            graphics.drawString(i == 0 ? widthText : heightText, x, screenHeight / 2 - boxHeight / 2, 17);
            graphics.setColor(0);
            // Labels are strings 54 and 55, two box heights above the centre.
            graphics.drawString(Strings.strings[54 + i], x, screenHeight / 2 - boxHeight * 2, 17);
        }
    }

    public final void keyPressed(int keyCode)
    {
        // The repaint is only requested here; the changes made below are all shown when it runs.
        repaint();
        int gameAction = getGameAction(keyCode);

        // As in ImageSizeCanvas, digit keys that double as directions stay typeable, and every
        // direction moves the focus to the other box.
        if (gameAction == Canvas.UP && keyCode != KEY_NUM2 || gameAction == Canvas.RIGHT && keyCode != KEY_NUM6 || gameAction == Canvas.DOWN && keyCode != KEY_NUM8 || gameAction == Canvas.LEFT && keyCode != KEY_NUM4)
        {
            // Any direction toggles between 0 and 1.
            focusIndex = (byte) (1 - focusIndex);
        }

        if (keyCode == DeviceConfig.rightSoftKey)
        {
            PPM.dsp.setCurrent(previousScreen);
        }

        // 5 types a digit and never confirms, even where it is the fire key.
        if (keyCode == DeviceConfig.leftSoftKey || gameAction == Canvas.FIRE && keyCode != KEY_NUM5)
        {
            // The texts only ever hold digits, starting from the screen size.
            int width = Integer.parseInt(widthText);
            int height = Integer.parseInt(heightText);

            // A zero size is refused and the screen stays.
            if (width > 0 && height > 0)
            {
                // The editor is laid out for the first image only; later images replace its
                // buffer, as FileBrowser and VideoPlayerCanvas do.
                if (ColorState.buffer == null)
                {
                    PPM.midlet.ed.initBuffer(width, height);
                }
                else
                {
                    ColorState.setImage(Image.createImage(width, height));
                }
                PPM.dsp.setCurrent(PPM.midlet.ed);
            }
        }

        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            // The first digit after the screen opens replaces the shown number and later digits
            // append; a fourth digit starts a new number, so each side stays at 999 or below.
            String digit = String.valueOf(keyCode - 48);
            if (focusIndex == 0)
            {
                widthText = replaceWidthDigits ? digit : widthText + digit;
                // Typing 1, 2, 3, 4 gives "123", and the 4 starts a new number.
                replaceWidthDigits = widthText.length() == 3;
            }
            else
            {
                heightText = replaceHeightDigits ? digit : heightText + digit;
                replaceHeightDigits = heightText.length() == 3;
            }
        }
    }
}
