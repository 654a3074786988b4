/*
 * Loads a bitmap font from a binary stream laid out as a little-endian header, one width byte per
 * character code 32 to 255, and an embedded image holding every glyph. Glyph positions are not
 * stored but recomputed from the widths. Both constructors parse the same layout, close the input
 * and decode the image. They then make pixels of the stored transparent colour see-through by
 * rebuilding the image from ARGB data. setColor recolours glyphs the same way. drawString clips to
 * one glyph cell at a time, draws the shifted sheet, and restores the caller's clip at the end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Layer {
    private Image image = null;
    /**
     * Top-left corner of each glyph within image, indexed by character code. Only the layout loop
     * fills these.
     */
    private short[] xOffsets = null;
    private short[] yOffsets = null;
    /**
     * Pixel width per character code. Zero means no glyph, and drawString skips the character
     * without advancing.
     */
    private byte[] charWidths = null;
    private InputStream input;
    private byte charHeight;
    /**
     * Current glyph colour in the form replaceKeyColor returns. The alpha byte is OR-ed back in
     * before matching pixels.
     */
    private int color;
    private int transparentColor;

    /**
     * Low byte first. read() returns -1 at end of stream, which the mask turns into 255, so a
     * short stream gives values like 65535 rather than an exception.
     */
    private int readShort() throws IOException {
        return input.read() & 255 | (input.read() & 255) << 8;
    }

    /**
     * Two little-endian halves, low half first, giving a little-endian 32-bit value.
     */
    private int readInt() throws IOException {
        return input.read() & 255 | (input.read() & 255) << 8 | ((input.read() & 255) | (input.read() & 255) << 8) << 16;
    }

    private byte readByte() throws IOException {
        return (byte) input.read();
    }

    /**
     * Every Exception or OutOfMemoryError, including a missing resource failing on the first read,
     * becomes a bare Exception. rethrow$ throws it although the constructor declares no checked
     * exception.
     */
    public Layer(String path) {
        try {
            try {
                this.xOffsets = new short[256];
                this.yOffsets = new short[256];
                this.charWidths = new byte[256];
                this.input = getClass().getResourceAsStream(path);
                // The stream must start with the 16-bit value 13313; otherwise it is closed and
                // loading fails.
                if (readShort() != 13313) {
                    this.input.close();
                    throw new Exception();
                }
                // Header fields that are read and dropped: this 32-bit value and the byte after
                // the height.
                readInt();
                this.charHeight = readByte();
                readByte();
                this.color = readInt();
                this.transparentColor = readInt();
                // Codes 0 to 31 get zero width, so control characters draw nothing.
                for (int i = 0; i < 32; i++) {
                    this.xOffsets[i] = 0;
                    this.yOffsets[i] = 0;
                    this.charWidths[i] = 0;
                }
                // Glyphs are laid out in rows at most 200 pixels wide
                short x = 0;
                short y = 0;
                // This rule must match how glyphs were placed in the image. Example with every
                // width 8: codes 32 to 56 sit at x 0 to 192 on row 0, then x is 200 and code 57
                // wraps to x 0, y charHeight.
                for (int i2 = 32; i2 < 256; i2++) {
                    byte width = readByte();
                    if (x + width > 200) {
                        x = 0;
                        y = (short) (y + this.charHeight);
                    }
                    this.xOffsets[i2] = x;
                    this.yOffsets[i2] = y;
                    this.charWidths[i2] = width;
                    x = (short) (x + width);
                }
                // A length prefix followed by exactly that many image bytes. readFully throws if
                // the stream ends early.
                int dataLength = readInt();
                byte[] imgData = new byte[dataLength];
                new DataInputStream(this.input).readFully(imgData, 0, dataLength);
                this.input.close();
                this.image = Image.createImage(imgData, 0, imgData.length);
                // Pixels equal to the opaque form of the stored colour become 0, fully
                // transparent. The field then holds 16777216, which is what replaceKeyColor
                // returns for 0.
                this.transparentColor = replaceKeyColor(0, this.transparentColor);
            } catch (Exception e) {
                throw new Exception();
            } catch (OutOfMemoryError e2) {
                throw new Exception();
            }
        } catch (Throwable th) {
            throw rethrow$(th);
        }
    }

    /**
     * Parses exactly as the path constructor does, on a caller's stream. It closes in both on
     * success and on a bad header.
     */
    public Layer(InputStream in) {
        try {
            try {
                this.xOffsets = new short[256];
                this.yOffsets = new short[256];
                this.charWidths = new byte[256];
                this.input = in;
                if (readShort() != 13313) {
                    this.input.close();
                    throw new Exception();
                }
                readInt();
                this.charHeight = readByte();
                readByte();
                this.color = readInt();
                this.transparentColor = readInt();
                for (int i = 0; i < 32; i++) {
                    this.xOffsets[i] = 0;
                    this.yOffsets[i] = 0;
                    this.charWidths[i] = 0;
                }
                short x = 0;
                short y = 0;
                for (int i2 = 32; i2 < 256; i2++) {
                    byte width = readByte();
                    if (x + width > 200) {
                        x = 0;
                        y = (short) (y + this.charHeight);
                    }
                    this.xOffsets[i2] = x;
                    this.yOffsets[i2] = y;
                    this.charWidths[i2] = width;
                    x = (short) (x + width);
                }
                int dataLength = readInt();
                byte[] data = new byte[dataLength];
                new DataInputStream(this.input).readFully(data, 0, dataLength);
                this.input.close();
                this.image = Image.createImage(data, 0, data.length);
                this.transparentColor = replaceKeyColor(0, this.transparentColor);
            } catch (Exception e) {
                throw new Exception();
            } catch (OutOfMemoryError e2) {
                throw new Exception();
            }
        } catch (Throwable th) {
            throw rethrow$(th);
        }
    }

    /**
     * Example: with color holding 0x0000FF00, setColor(0xFFFF0000) turns opaque green pixels red,
     * and color becomes 0x00FF0000, ready to match red on the next call.
     */
    public final void setColor(int newColor) {
        this.color = replaceKeyColor(newColor, this.color);
    }

    /**
     * Reads the whole image as ARGB, replaces exact matches, and rebuilds it with alpha on, so a
     * replacement with alpha 0 is see-through. Returns newColor plus 16777216, which for an opaque
     * colour wraps the alpha byte to zero.
     */
    private int replaceKeyColor(int newColor, int oldColor) {
        int oldRgb = oldColor | -16777216;
        int w = this.image.getWidth();
        int h = this.image.getHeight();
        // Each call allocates w*h ints plus a new image.
        int[] pixels = new int[w * h];
        this.image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == oldRgb) {
                pixels[i] = newColor;
            }
        }
        this.image = Image.createRGBImage(pixels, w, h, true);
        return newColor - -16777216;
    }

    public final void drawString(Graphics g, int x, int y, String s) {
        Graphics graphics = g;
        int[] clipState = new int[4];
        clipState[0] = graphics.getClipX();
        clipState[1] = graphics.getClipY();
        clipState[2] = graphics.getClipWidth();
        clipState[3] = graphics.getClipHeight();
        int[] clipSaved = clipState;
        for (int i = 0; i < s.length(); i++) {
            // Map Unicode Cyrillic to the single-byte code page used by the glyph table
            char c = s.charAt(i);
            // These two are handled first because the generic shift would map 1025 to 177. Other
            // codes above 1024 drop by 848, so 1040 becomes 192.
            if (c == 1025) {
                c = 168;
            } else if (c == 1105) {
                c = 184;
            }
            if (c > 1024) {
                c -= 848;
            }
            // Codes past the 256-entry tables have no glyph and are skipped like zero widths.
            if (c < 256 && this.charWidths[c] != 0) {
                // Only glyphs lying wholly left of x 0 are skipped; they still advance x.
                if (x + this.charWidths[c] >= 0) {
                    g.setClip(x, y, this.charWidths[c], this.charHeight);
                    // Anchor 20 is TOP|LEFT. The sheet is shifted by the glyph's offsets so its
                    // cell lands at x, y, and the clip hides the rest.
                    g.drawImage(this.image, x - this.xOffsets[c], y - this.yOffsets[c], 20);
                }
                x += this.charWidths[c];
            }
        }
        // Restores the clip saved before the loop, which every setClip call inside the loop had
        // replaced.
        g.setClip(clipSaved[0], clipSaved[1], clipSaved[2], clipSaved[3]);
    }

    /**
     * Throws ex unchanged because the cast to T is erased. The RuntimeException return type lets
     * callers write throw rethrow$(th).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable ex) throws T {
        throw (T) ex;
    }
}
