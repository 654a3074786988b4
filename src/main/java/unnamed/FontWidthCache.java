/*
 * Caches the pixel width of each character of a Font, so repeated width queries ask the font only
 * once per character. getInstance keeps one cache per distinct font in two parallel Vectors, and
 * stringWidth adds up charWidth over the string.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class FontWidthCache {

    private static Vector instances = new Vector();
    private static Vector fonts = new Vector();
    private Font font;
    private byte[][] widthTable;

    /**
     * A linear search by equals. Both vectors grow together, so index i refers to the same font in
     * each.
     */
    public static FontWidthCache getInstance(Font font) {
        for (int i = 0; i < instances.size(); i++) {
            if (fonts.elementAt(i).equals(font)) {
                return (FontWidthCache) instances.elementAt(i);
            }
        }

        fonts.addElement(font);
        FontWidthCache cache = new FontWidthCache(font);
        instances.addElement(cache);
        return cache;
    }

    private FontWidthCache(Font font) {
        this.font = font;
        // Blocks start as null and are allocated only when a character in that high-byte range is
        // first measured.
        widthTable = new byte[256][];

        for (int i = 0; i < 256; i++) {
            widthTable[i] = null;
        }

    }

    public final int charWidth(char ch) {
        // The 16-bit char is split into a block index and a slot: 'A' (0x41) uses block 0, slot
        // 0x41.
        int highByte = (ch >> 8) & 0xFF;
        int lowByte = ch & 0xFF;

        // lazily allocate one 256-entry block per high byte; -1 marks an uncached width
        if (widthTable[highByte] == null) {
            widthTable[highByte] = new byte[256];
            for (int k = 0; k < 256; k++) {
                widthTable[highByte][k] = -1;
            }
        }

        if (widthTable[highByte][lowByte] == -1) {
            widthTable[highByte][lowByte] = (byte) font.charWidth(ch);
        }

        return widthTable[highByte][lowByte];
    }

    public final int stringWidth(String str) {
        int length = str.length();
        int total = 0;

        for (int i = 0; i < length; i++) {
            total += charWidth(str.charAt(i));
        }

        return total;
    }
}
