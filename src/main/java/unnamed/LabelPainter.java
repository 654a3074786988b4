/*
 * Draws the screen chrome: a bar across the top with a centered title, a bar across the bottom
 * with a left and a right label, and small text strips for status lines. Each is filled flat or as
 * a banded vertical gradient, depending on ColorSettings.flatStyle. Sizes come from the small
 * system font through getBarHeight and from the size of PPM.midlet.Menu, not from the Graphics
 * target. drawGradient sets one solid color per band and drops alpha, while drawGradientRgb builds
 * ARGB pixel rows for drawRGB so that translucent colors blend.
 */
package unnamed;

import Main.PPM;
import Main.ColorSettings;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabelPainter
{
    /**
     * All text is drawn and measured in this font; strips get padding by measuring their text with
     * one extra "H".
     */
    private static Font font1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static
    {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        FontWidthCache.getInstance(font1);
        font1.getHeight();
    }

    /**
     * Fills getBarHeight rows at the bottom of the screen. Example: screenHeight 320 and a
     * 14-pixel font (bar height 16) give barTop 305, a fill over rows 304 through 319, and text at
     * y = (320 + 305 + 1 - 14) / 2 = 306. The left label is anchored top-left at x 2 and the right
     * one top-right 2 pixels from the edge; a null label is skipped.
     */
    public static void drawTitleBar(Graphics graphics, String leftLabel, String rightLabel)
    {
        int screenHeight = getScreenHeight();
        int barTop = screenHeight - getBarHeight() + 1;
        int textY = (screenHeight + barTop + 1 - font1.getHeight()) / 2;

        if (ColorSettings.flatStyle)
        {
            graphics.setColor(3438549);
            graphics.fillRect(0, barTop - 1, getScreenWidth(), screenHeight - barTop + 1);
        }
        else
        {
            // drawGradient reads only the low 24 bits of these colors.
            drawGradient(graphics, -801867819, -804112017, 0, barTop - 1, getScreenWidth(), screenHeight - barTop + 1);
        }

        graphics.setColor(16777215);
        graphics.setFont(font1);

        if (leftLabel != null)
        {
            graphics.drawString(leftLabel, 2, textY, 20);
        }

        if (rightLabel != null)
        {
            graphics.drawString(rightLabel, getScreenWidth() - 2, textY, 24);
        }
    }

    /**
     * Fills rows 0 through getBarHeight, one row more than a bar, and centers the title at y 2
     * with anchor 17, which is top plus horizontal center.
     */
    public static void drawTopBar(Graphics graphics, String title)
    {
        if (ColorSettings.flatStyle)
        {
            graphics.setColor(1194351);
            graphics.fillRect(0, 0, getScreenWidth(), getBarHeight() + 1);
        }
        else
        {
            drawGradient(graphics, -804112017, -801867819, 0, 0, getScreenWidth(), getBarHeight() + 1);
        }

        graphics.setColor(16777215);
        graphics.setFont(font1);

        if (title != null)
        {
            graphics.drawString(title, getScreenWidth() / 2, 2, 17);
        }
    }

    public static void drawHeader(Graphics graphics, String title, String rightLabel)
    {
        drawTopBar(graphics, title);
        // The left label is empty, so only the right label shows in the bottom bar.
        drawTitleBar(graphics, "", rightLabel);
    }

    /**
     * Draws two strips in the top right corner: the label on ColorState.backColor against the
     * right edge, and "x:y" on ColorState.drawColor just left of it. Each strip is its text width
     * plus one "H". Each text is drawn in black and then in white one pixel right and down, which
     * leaves a dark edge beside the white text.
     */
    public static void drawInfoBar(Graphics graphics, String label, int x, int y)
    {
        int height = font1.getHeight();
        int backColor = ColorState.backColor;

        if (ColorSettings.flatStyle)
        {
            graphics.setColor(backColor);
            graphics.fillRect(getScreenWidth() - font1.stringWidth(label + "H"), 1, font1.stringWidth(label + "H"), height);
        }
        else
        {
            drawGradientRgb(graphics, backColor, backColor, getScreenWidth() - font1.stringWidth(label + "H"), 1, font1.stringWidth(label + "H"), height);
        }

        int drawColor = ColorState.drawColor;

        if (ColorSettings.flatStyle)
        {
            graphics.setColor(drawColor);
            graphics.fillRect(getScreenWidth() - font1.stringWidth(label + "H") - font1.stringWidth("" + x + ":" + y + "H"), 1, font1.stringWidth("" + x + ":" + y + "H"), height);
        }
        else
        {
            drawGradientRgb(graphics, drawColor, drawColor, getScreenWidth() - font1.stringWidth(label + "H") - font1.stringWidth("" + x + ":" + y + "H"), 1, font1.stringWidth("" + x + ":" + y + "H"), height);
        }

        graphics.setFont(font1);

        if (label != null)
        {
            int labelRight = getScreenWidth() - 2;
            graphics.setColor(0);
            graphics.drawString(label, labelRight, 0, 24);
            graphics.setColor(16777215);
            graphics.drawString(label, labelRight + 1, 1, 24);
        }

        // The coordinate text ends 2 pixels left of the label strip's left edge, matching the
        // 2-pixel inset of the label.
        int coordRight = getScreenWidth() - 2 - font1.stringWidth(label + "H");
        graphics.setColor(0);
        graphics.drawString("" + x + ":" + y, coordRight, 0, 24);
        graphics.setColor(16777215);
        graphics.drawString("" + x + ":" + y, coordRight + 1, 1, 24);
    }

    /**
     * Draws at row y a label strip starting at x -5 and a value strip right after it; off flat
     * style each strip darkens toward the bottom through adjustColorLuminance. The x parameter is
     * replaced by the label strip width before value1 is drawn, and value2 goes one value1 + "H"
     * width further right.
     */
    public static void drawLabeledBar(Graphics graphics, String label, String value1, String value2, int x, int y)
    {
        int height = font1.getHeight();
        int labelColor = -1872597912;

        if (ColorSettings.flatStyle)
        {
            graphics.setColor(labelColor);
            // Starting at -5 keeps the strip's first 5 columns off screen, so the visible part
            // runs from 0 to its width minus 5.
            graphics.fillRect(-5, y, font1.stringWidth(label + "H"), height);
        }
        else
        {
            drawGradientRgb(graphics, labelColor, adjustColorLuminance(labelColor, -64), -5, y, font1.stringWidth(label + "H"), height);
        }

        int valueColor = -1875681634;

        if (ColorSettings.flatStyle)
        {
            graphics.setColor(valueColor);
            graphics.fillRect(-5 + font1.stringWidth(label + "H"), y, font1.stringWidth("" + value1 + ":" + value2 + "H"), height);
        }
        else
        {
            drawGradientRgb(graphics, valueColor, adjustColorLuminance(valueColor, -64), -5 + font1.stringWidth(label + "H"), y, font1.stringWidth("" + value1 + ":" + value2 + "H"), height);
        }

        graphics.setColor(0);
        graphics.setFont(font1);

        if (label != null)
        {
            graphics.drawString(label, 0, y, 20);
        }

        if (!value1.equals("") || !value1.equals(null))
        {
            x = 0 + font1.stringWidth(label + "H");
            graphics.drawString(value1, x, y, 20);
        }

        if (!value2.equals("") || !value2.equals(null))
        {
            graphics.drawString(value2, x + font1.stringWidth(value1 + "H"), y, 20);
        }
    }

    /**
     * Centers up to three text pieces as one strip on the row just above the bottom bar. Empty
     * pieces add no width. Example: screen width 240 and total width 100 give textX 70 and a fill
     * from 65 through 164.
     */
    public static void drawCenteredBar(Graphics graphics, String first, String second, String third)
    {
        int height = font1.getHeight();
        int totalWidth = (first.equals("") ? 0 : font1.stringWidth(first + "H")) + (second.equals("") ? 0 : font1.stringWidth(second + "H")) + (third.equals("") ? 0 : font1.stringWidth(third + "H"));
        int textX = getScreenWidth() / 2 - totalWidth / 2;
        int barY = getScreenHeight() - 2 * getBarHeight();

        if (ColorSettings.flatStyle)
        {
            graphics.setColor(3438549);
            graphics.fillRect(textX - 5, barY, totalWidth, height);
        }
        else
        {
            drawGradient(graphics, 3438549, 5156826, textX - 5, barY, totalWidth, height);
        }

        graphics.setColor(0);
        graphics.setFont(font1);

        if (first != null)
        {
            graphics.drawString(first, textX, barY, 20);
        }

        if (!second.equals(""))
        {
            textX += font1.stringWidth(first + "H");
            graphics.drawString(second, textX, barY, 20);
        }

        if (!third.equals(""))
        {
            // When second is empty textX has not moved, so third is placed one first + "H" width
            // after the start, right after first.
            graphics.drawString(third, textX + font1.stringWidth((second.equals("") ? first : second) + "H"), barY, 20);
        }
    }

    /**
     * Both sizes come from PPM.midlet.Menu, so every bar is sized to that displayable whatever
     * Graphics is passed in.
     */
    public static int getScreenWidth()
    {
        return PPM.midlet.Menu.getWidth();
    }

    public static int getScreenHeight()
    {
        return PPM.midlet.Menu.getHeight();
    }

    /**
     * Lowers every channel, alpha included, by 64 and clamps each to 0..255: a channel of 200
     * becomes 136 and one of 40 becomes 0. Alpha is read with >>> so negative colors still give
     * 0..255.
     */
    private static int adjustColorLuminance(int color, int amount)
    {
        int blue = (color & 255) - 64;
        int green = (color >> 8 & 255) - 64;
        int red = (color >> 16 & 255) - 64;
        int alpha;

        if ((alpha = (color >>> 24) - 64) < 0)
        {
            alpha = 0;
        }
        else if (alpha > 255)
        {
            alpha = 255;
        }

        if (blue < 0)
        {
            blue = 0;
        }
        else if (255 < blue)
        {
            blue = 255;
        }

        if (green < 0)
        {
            green = 0;
        }
        else if (255 < green)
        {
            green = 255;
        }

        if (red < 0)
        {
            red = 0;
        }
        else if (255 < red)
        {
            red = 255;
        }

        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Paints a vertical gradient in horizontal bands, one fillRect per band. Band 0 at the top
     * gets fromColor and the last band toColor, with channels interpolated linearly in between.
     */
    public static void drawGradient(Graphics graphics, int fromColor, int toColor, int x, int y, int width, int height)
    {
        int red1 = fromColor >> 16 & 255;
        int green1 = fromColor >> 8 & 255;
        int blue1 = fromColor & 255;
        int red2 = toColor >> 16 & 255;
        int green2 = toColor >> 8 & 255;
        int blue2 = toColor & 255;

        // one band per three pixels of height, at least eight bands
        int steps;

        // A negative height gives a negative quotient, which is turned positive here.
        if ((steps = height / 3) < 0)
        {
            steps = -steps;
        }

        if (steps < 8)
        {
            steps = 8;
        }

        // With height 16 there are 8 bands of 2 rows each. With height 3 the band edges come out
        // equal for most steps, so only bands 2, 5 and 7 are drawn, one row each, and the check
        // below skips the rest.
        for (int step = steps - 1; step >= 0; --step)
        {
            int top = step * height / steps + y;
            int bottom = (step + 1) * height / steps + y;

            if (top != bottom)
            {
                graphics.setColor(step * (red2 - red1) / (steps - 1) + red1, step * (green2 - green1) / (steps - 1) + green1, step * (blue2 - blue1) / (steps - 1) + blue1);
                graphics.fillRect(x, top, width, bottom - top);
            }
        }
    }

    /**
     * Uses the same banding as drawGradient, with alpha interpolated along with the color
     * channels.
     */
    private static void drawGradientRgb(Graphics graphics, int fromColor, int toColor, int x, int y, int width, int height)
    {
        int alpha1 = fromColor >>> 24;
        int red1 = fromColor >> 16 & 255;
        int green1 = fromColor >> 8 & 255;
        int blue1 = fromColor & 255;
        int alpha2 = toColor >>> 24;
        int red2 = toColor >> 16 & 255;
        int green2 = toColor >> 8 & 255;
        int blue2 = toColor & 255;

        int steps;

        if ((steps = height / 3) < 0)
        {
            steps = -steps;
        }

        if (steps < 8)
        {
            steps = 8;
        }

        for (int step = steps - 1; step >= 0; --step)
        {
            int top = step * height / steps + y;
            int bottom = (step + 1) * height / steps + y;

            if (top != bottom)
            {
                // drawRGB keeps the alpha channel, which fillRect would drop
                int[] band = new int[width * (bottom - top)];

                for (int index = 0; index < band.length; ++index)
                {
                    // Every pixel of a band gets the same ARGB value. Since + binds tighter than
                    // << and << tighter than |, each channel is interpolated before it is shifted
                    // into place.
                    band[index] = step * (alpha2 - alpha1) / (steps - 1) + alpha1 << 24 | step * (red2 - red1) / (steps - 1) + red1 << 16 | step * (green2 - green1) / (steps - 1) + green1 << 8 | step * (blue2 - blue1) / (steps - 1) + blue1;
                }

                // The part left of x = 0 is skipped here, since MicroEmulator's drawRGB does not clip.
                graphics.drawRGB(band, -Math.min(x, 0), width, Math.max(x, 0), top, width + Math.min(x, 0), bottom - top, true);
            }
        }
    }

    /**
     * Example: a 14-pixel font gives a 16-pixel bar.
     */
    public static int getBarHeight()
    {
        return font1.getHeight() + 2;
    }
}
