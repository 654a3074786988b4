/*
 * Shared editor settings and drawing state held in public static fields, with no methods. Config
 * stores and restores a subset of them as one record, and SettingsForm edits several, so a field
 * added to the record must be written and read in the same order in both Config methods.
 */
package Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.Layer;

public final class ColorSettings {
    public static int red = 0;
    public static int green = 0;
    public static int blue = 0;
    public static int alpha = 255;
    /**
     * Persisted by Config and copied into ColorState.magnifierSize on load; SettingsForm only
     * accepts replacements of 1 or more.
     */
    public static int magnifierSize = -1991;
    /**
     * Shown and edited as the two-digit opacity field of SettingsForm and persisted by Config.
     */
    public static int magnifierOpacity = 85;
    /**
     * Number of undo frames; SettingsForm sizes ColorState.undoImages to this count.
     */
    public static int frameCount = 5;
    public static int cursorY = 0;
    public static int hoverX = 0;
    public static int hoverY = 0;
    public static int penWidth = 1;
    public static int cleanupSeconds = 10;
    public static int exportQuality = 85;
    public static int imageFormat = 0;
    public static int clipboardX;
    public static int clipboardY;
   
    public static int cursorColor = 0x000000;
    public static String lastPath = "/";
    public static String text = "";
    public static boolean showPreviews = true;
    public static boolean undoEnabled = true;
    public static boolean filterPreview = true;
    public static boolean useSystemFont = true;
    public static boolean flatStyle = false;
    public static boolean coordinatesFromOne = false;
    public static boolean showLoadingScreen = true;
    public static Font systemFont;
    public static Layer loadedFont;
    public static Layer fontSlot1 = null;
    public static Layer fontSlot2 = null;
    public static Layer fontSlot3 = null;
    public static String fontName1;
    public static String fontName2;
    public static String fontName3;
    public static Image image = null;
    public static int viewWidth;

    public static int viewHeight;

}
