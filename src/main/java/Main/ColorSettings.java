package Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.Layer;

/**
 * Global editor state shared by all screens. Only the fields written in Config.saveSettings
 * survive a restart; the rest reset to these initial values.
 */
public final class ColorSettings {
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int cursorX = 0;
    public static int alphaMax = 255;
    /**
     * This initial value stays in effect only until stored settings or the settings form replace
     * it.
     */
    public static int cacheLimit = -1991;
    /**
     * Shown and edited as the two-digit "quality" field of SettingsForm and persisted by Config.
     */
    public static int gridSize = 85;
    public static int frameCount = 5;
    public static int cursorY = 0;
    public static int hoverX = 0;
    public static int hoverY = 0;
    public static int penWidth = 1;
    public static int maxUndo = 10;
    public static int defaultAlpha = 85;
    public static int mode = 0;
    public static int scrollX;
    public static int scrollY;
   
    /**
     * Packed as 0xRRGGBB when six hex digits are entered. Eight digits also fill the top byte.
     */
    public static int colorValue = 0x000000;
    public static String rootPath = "/";
    public static String lastFilePath = "";
    public static boolean smoothDrawing = true;
    public static boolean showGrid = true;
    public static boolean snapToGrid = true;
    public static boolean showToolbar = true;
    public static boolean invertColors = false;
    public static boolean fullScreen = false;
    public static boolean showLoadingScreen = true;
    public static Font uiFont;
    public static Layer currentTool;
    public static Layer selectedLayer = null;
    public static Layer clipboard = null;
    public static Layer overlay = null;
    public static String exportPath;
    public static String importPath;
    public static String tempPath;
    public static Image placeholderImage = null;
    public static int viewWidth;

    public static int viewHeight;

}
