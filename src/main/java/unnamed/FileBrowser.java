/*
 * Shows the entries of one folder on a full-screen canvas, folders first, and lets the user move a
 * cursor through them, enter and leave folders, and act on files through a pop-up menu. paint
 * draws everything into an offscreen buffer: it refreshes fileNames through reloadEntries when
 * needsReload is set, draws the rows with an icon picked by extension, then the menu if it is open
 * and the path and title bars, and copies the buffer to the screen. keyPressed changes the cursor
 * fields, currentPath and needsReload, and runs menu actions that pass images, fonts and videos to
 * other screens. A thread started by each constructor slides scrollX back and forth and repaints
 * every 100 ms, so a long path scrolls. Navigation keeps ColorSettings.lastPath equal to
 * currentPath, and showNotify adopts lastPath when the two differ.
 */
package unnamed;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The Runnable side is only the path scroller in run(); all other work happens on the key and
 * paint callbacks.
 */
public final class FileBrowser extends Canvas implements Runnable {

    /**
     * Offscreen image the size of the canvas; paint draws into it and then copies it to the screen
     * in one drawImage. The # key replaces it with one of the new canvas size.
     */
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Set only by the options-mode constructor; Back returns to it when the browser is in options
     * mode.
     */
    private Displayable parentDisplayable;

    /**
     * Folder whose entries are listed; folder names carry their own '/' and are appended directly,
     * so this is expected to end with '/'.
     */
    private String currentPath;
    private FontWidthCache textMeasurer;
    /**
     * y of the row being drawn; paint resets it to 0 and adds rowHeight per row, and a row is
     * highlighted when this equals selectedY.
     */
    private int rowY = 0;
    /**
     * Pixel offset of the highlighted row below topMargin; the key handlers keep it equal to
     * (selectedIndex - firstIndex) * rowHeight.
     */
    private int selectedY = 0;
    /**
     * Index of the first entry drawn at the top of the list.
     */
    private int firstIndex;
    /**
     * Index into fileNames of the entry under the cursor, used by open, Show, Append and the
     * conversion items.
     */
    private int selectedIndex;

    private int canvasHeight;
    private int canvasWidth;
    private int topMargin;
    /**
     * Height of one list row: the list font height plus 2 pixels of spacing.
     */
    private int rowHeight;
    /**
     * Highlighted menu row; UP and DOWN clamp it to the item range without wrapping.
     */
    private int menuIndex;

    /**
     * Raw listing from the platform helper, in listing order; fileNames holds the reordered copy.
     */
    private Vector entries = new Vector();
    /**
     * Entry names with folders first; it is filled by reloadEntries, which paint calls before
     * drawing rows.
     */
    private String[] fileNames;
    /**
     * When true, the next paint lists currentPath again; paint clears it at the end.
     */
    private boolean needsReload = true;

    /**
     * Menu box geometry; paint recomputes all four fields from menuItems each time the menu is
     * drawn.
     */
    private int menuWidth;
    private int menuHeight;
    private int menuX;
    private int menuY;

    /**
     * Source image from which loadIcons cuts the five 15-pixel-high icons.
     */
    private Image iconSheet;
    private Image folderIcon;
    private Image imageIcon;
    private Image unknownIcon;
    private Image fontIcon;
    private Image videoIcon;

    private boolean menuVisible;

    /**
     * Lower-case extensions without the dot; hasExtension adds the dot and lowercases the file
     * name before comparing.
     */
    private String[] imageExtensions = {"gif", "jpeg", "jpg", "bmp", "png", "ico", "wbmp", "bmx", "tga"};
    private String[] videoExtensions = {"3gp", "mp4", "mpeg", "wmv"};
    private String[] fontExtensions = {"fnt"};
    /**
     * Menu shown by the left soft key; buildMenu replaces it when the menu opens, and its first
     * item tells options mode apart from normal mode.
     */
    private String[] menuItems = new String[]{
        Strings.strings[1],
        Strings.strings[117],
        "AniGif->Png",
        Strings.strings[46],
        Strings.strings[47]
    };

    /**
     * Style 1 is Font.STYLE_BOLD; the list, the menu measurement and the path bar all use bold
     * small system fonts.
     */
    private Font listFont = Font.getFont(Font.FACE_SYSTEM, 1, Font.SIZE_SMALL);
    private Font measureFont = Font.getFont(Font.FACE_SYSTEM, 1, Font.SIZE_SMALL);
    private Font pathFont = Font.getFont(Font.FACE_SYSTEM, 1, Font.SIZE_SMALL);
    /**
     * Height of one menu row, also used to step the rows and to centre their text.
     */
    private int fontHeight = measureFont.getHeight();
    /**
     * Toggled by the # key; paint reapplies it on every frame.
     */
    private boolean fullScreen = true;

    private Thread scrollThread;
    /**
     * Left x of the path text while it scrolls; it runs between 0 and about -maxScrollX in steps
     * of 2.
     */
    private int scrollX;
    /**
     * scrollingBack moves the text left and scrollingForward moves it back to 0; run() keeps
     * exactly one of them true after each step.
     */
    private boolean scrollingBack;
    private boolean scrollingForward;
    /**
     * How many pixels the path is wider than the screen; e.g. a 260 px path on a 240 px screen
     * gives 20, so scrollX sweeps from 0 to -20 and back.
     */
    private int maxScrollX;

    /**
     * Packed 0xRRGGBB values handed to Graphics.setColor.
     */
    private int backgroundColor = 15658734;
    private int blackColor = 0x000000;
    private int selectedTextColor = 10673145;
    private int textColor = 2712353;
    private int menuSelectedTextColor = 16645883;
    private int selectionColor = 38143;
    private int menuColor = 25768;
    private int selectedItemColor = 2631720;

    public FileBrowser(String path) {
        currentPath = path;

        // Full-screen mode is set before getHeight and getWidth so the buffer matches the
        // full-screen canvas size.
        setFullScreenMode(true);
        canvasHeight = getHeight();
        canvasWidth = getWidth();
        buffer = Image.createImage(canvasWidth, canvasHeight);
        bufferGraphics = buffer.getGraphics();

        loadIcons();

        rowHeight = listFont.getHeight() + 2;
        // Leaves room above the list for the path bar: the path font height plus 3 pixels.
        topMargin = pathFont.getHeight() + 3;
        // Negative when the path fits on screen. The scroll loop then stops after one step, and
        // paint centres the label without scrollX.
        maxScrollX = pathFont.stringWidth(currentPath) - getWidth();

        scrollThread = new Thread(this);
        // Measures menu item widths in paint.
        textMeasurer = FontWidthCache.getInstance(measureFont);
        scrollX = 0;
        // Starts with the left-moving phase; the thread it starts loops without end, repainting
        // every 100 ms.
        scrollingBack = true;
        scrollingForward = false;
        scrollThread.start();
    }
    
    /**
     * Options-mode constructor. Other code detects this mode by checking whether menuItems[0]
     * equals Strings.strings[48], so that string must stay first in this array and in buildMenu's
     * options branch.
     */
    public FileBrowser(String path, Displayable parent) {
        // Keeps the screen to return to when Back is chosen in options mode.
        parentDisplayable = parent;
        currentPath = path;

        setFullScreenMode(true);
        canvasHeight = getHeight();
        canvasWidth = getWidth();
        buffer = Image.createImage(canvasWidth, canvasHeight);
        bufferGraphics = buffer.getGraphics();

        loadIcons();

        // Options set: Options, New folder and Back; buildMenu keeps Options first so the mode
        // survives later rebuilds.
        menuItems = new String[]{
            Strings.strings[48],
            Strings.strings[126],
            Strings.strings[47]
        };

        rowHeight = listFont.getHeight() + 2;
        topMargin = pathFont.getHeight() + 3;
        // Same derivation as in the other constructor; a non-positive result means the path fits
        // and is drawn centred by the top bar.
        maxScrollX = pathFont.stringWidth(currentPath) - getWidth();

        scrollThread = new Thread(this);
        textMeasurer = FontWidthCache.getInstance(measureFont);
        scrollX = 0;
        scrollingBack = true;
        scrollingForward = false;
        scrollThread.start();
    }

    public final void run() {
        while (true) {
            if (scrollingBack) {
                // Odd widths end one step past the limit: with maxScrollX 21 the text goes 0, -2,
                // ..., -20, then -22 before turning back.
                if (scrollX > -maxScrollX) {
                    scrollX -= 2;
                } else {
                    scrollingBack = false;
                    scrollingForward = true;
                }
            }
            if (scrollingForward) {
                // A forward step can run in the same pass as the turn above, so the direction
                // changes without a pause.
                if (scrollX < 0) {
                    scrollX += 2;
                } else {
                    scrollingBack = true;
                    scrollingForward = false;
                }
            }

            try {
                // 2 pixels per 100 ms gives a scroll speed of about 20 pixels per second; an
                // interrupt only shortens the wait.
                Thread.sleep(100);
            } catch (Exception e) {
            }

            // This repaint also redraws the list every 100 ms, so changes made on other screens
            // appear without a key press.
            repaint();
        }
    }

    public final void paint(Graphics graphic) {
        setFullScreenMode(fullScreen);
        Graphics graph = bufferGraphics;
        FileBrowser fb = this;

        setFullScreenMode(fb.fullScreen);
        // Must run before the rows are drawn, since it fills fileNames when needsReload is set.
        fb.reloadEntries();

        // clear the background
        graph.setColor(16777215);
        // Clears the whole buffer so rows from the previous frame and a closed menu leave nothing
        // behind.
        graph.fillRect(0, 0, fb.canvasWidth, fb.canvasHeight);

        // draw the list of files
        graph.setFont(fb.listFont);
        graph.setColor(fb.backgroundColor);
        // Shifts the origin below the path bar so row y values start at 0; it is undone before the
        // menu and bars, which use screen coordinates.
        graph.translate(0, fb.topMargin);

        // The highlight bar is drawn before the text so the names lie on top of it; an empty
        // folder gets no bar.
        if (fb.fileNames.length > 0) {
            graph.setColor(fb.menuColor);
            graph.fillRect(-1, fb.selectedY, fb.getWidth(), fb.rowHeight - 1);
            graph.setColor(fb.selectionColor);
            graph.drawRect(-1, fb.selectedY - 1, fb.getWidth(), fb.rowHeight);
        }
        fb.rowY = 0;

        // Draws from firstIndex to the end of the list; rows below the canvas fall outside the
        // buffer and are not seen.
        for (int i = fb.firstIndex; i < fb.fileNames.length; i++) {
            graph.setColor(fb.textColor);
            if (fb.rowY == fb.selectedY) {
                graph.setColor(fb.selectedItemColor);
                // The selected name is drawn first one pixel right and down in selectedItemColor,
                // then again at the normal spot in selectedTextColor, giving a shadowed label.
                graph.drawString(fb.fileNames[i], 19, (fb.rowY) + 1, Graphics.TOP | Graphics.LEFT);
                graph.setColor(fb.selectedTextColor);
            }

            // draw the file icon
            if (fb.fileNames[i].indexOf("/") != -1) {
                // directory entry
                graph.drawImage(fb.folderIcon, 1, (fb.rowY) + 1, Graphics.TOP | Graphics.LEFT);
            } else if (hasExtension(fb.imageExtensions, fb.fileNames[i])) {
                graph.drawImage(fb.imageIcon, 1, (fb.rowY) + 1, Graphics.TOP | Graphics.LEFT);
            } else if (hasExtension(fb.fontExtensions, fb.fileNames[i])) {
                graph.drawImage(fb.fontIcon, 1, (fb.rowY) + 1, Graphics.TOP | Graphics.LEFT);
            } else if (hasExtension(fb.videoExtensions, fb.fileNames[i])) {
                graph.drawImage(fb.videoIcon, 1, (fb.rowY) + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                graph.drawImage(fb.unknownIcon, 1, (fb.rowY) + 1, Graphics.TOP | Graphics.LEFT);
            }

            // x 18 places the name right of the icons, which are at most 16 pixels wide.
            graph.drawString(fb.fileNames[i], 18, fb.rowY, Graphics.TOP | Graphics.LEFT);
            fb.rowY += fb.rowHeight;
        }

        // restore the transform translation
        graph.translate(0, -fb.topMargin);

        if (fb.menuVisible) {
            Graphics graph2 = graph;
            FileBrowser fb2 = fb;
            graph2.setFont(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
            fb2.menuWidth = 0;
            // Finds the widest item in measureFont; the box is 4 pixels wider than that.
            for (int i = fb2.menuWidth = 0; i < fb2.menuItems.length; ++i) {
                int width;
                if ((width = fb2.textMeasurer.stringWidth(fb2.menuItems[i])) <= fb2.menuWidth) {
                    continue;
                }
                fb2.menuWidth = width;
            }
            fb2.menuWidth += 4;
            fb2.menuX = 2;
            fb2.menuHeight = fb2.fontHeight * fb2.menuItems.length;
            // Places the menu above the bottom by canvasHeight/13 and a little more per item; e.g.
            // canvasHeight 320, fontHeight 16 and 5 items give menuHeight 80 and menuY
            // 320-80-24-5+1 = 212.
            fb2.menuY = fb2.canvasHeight - fb2.menuHeight - fb2.canvasHeight / 13 - fb2.menuItems.length + 1;
            for (int i = 0; i < fb2.menuItems.length; ++i) {
                graph2.setColor(fb2.backgroundColor);
                // Rows step by fontHeight - 1, so neighbouring rows share one border line.
                graph2.fillRect(fb2.menuX + 1, fb2.menuY + 1 + i * (fb2.fontHeight - 1), fb2.menuWidth - 1, fb2.fontHeight - 1);
                graph2.setColor(fb2.menuColor);
                graph2.drawRect(fb2.menuX + 1, fb2.menuY + 1 + i * (fb2.fontHeight - 1), fb2.menuWidth - 1, fb2.fontHeight - 1);
                graph2.setColor(fb2.blackColor);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the y offset canvasHeight/31 -
                // fontHeight/2 sets the text within its row.
                graph2.drawString(fb2.menuItems[i], fb2.menuX + 4, fb2.menuY + i * (fb2.fontHeight - 1) + fb2.canvasHeight / 31 - fb2.fontHeight / 2, 20);
            }
            graph2.setColor(fb2.selectionColor);
            // The highlighted row is painted again over the plain one with the selection colour
            // and a black border.
            graph2.fillRect(fb2.menuX + 1, fb2.menuY + 1 + fb2.menuIndex * (fb2.fontHeight - 1), fb2.menuWidth - 1, fb2.fontHeight - 1);
            graph2.setColor(fb2.blackColor);
            graph2.drawRect(fb2.menuX + 1, fb2.menuY + 1 + fb2.menuIndex * (fb2.fontHeight - 1), fb2.menuWidth - 1, fb2.fontHeight - 1);
            graph2.setColor(fb2.menuSelectedTextColor);
            graph2.drawString(fb2.menuItems[fb2.menuIndex], fb2.menuX + 4, fb2.menuY + fb2.menuIndex * (fb2.fontHeight - 1) + fb2.canvasHeight / 31 - fb2.fontHeight / 2, 20);
        }

        // A path wider than the screen is drawn from the left at scrollX, which run() moves.
        LabelPainter.drawTopBar(bufferGraphics, maxScrollX > 0 ? null : currentPath);
        if (maxScrollX > 0) {
            bufferGraphics.setFont(pathFont);
            // y 2 puts the scrolling path inside the top bar, in the same font used to compute
            // maxScrollX.
            bufferGraphics.drawString(currentPath, scrollX, 2, Graphics.TOP | Graphics.LEFT);
        }
        // Drawn after the list and menu so it lies on top of them.
        LabelPainter.drawTitleBar(bufferGraphics, Strings.strings[29], Strings.strings[4]);
        // Later paints reuse fileNames until a navigation step sets the flag again.
        fb.needsReload = false;
        // draw the buffer into the canvas
        graphic.drawImage(buffer, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Rebuilds the menu for the entry under the cursor. In options mode only the option items are
     * offered. Otherwise the entries are Open, then image or font actions, and Back is always
     * last. An empty folder offers Back alone, since the other entries act on the selection.
     */
    private void buildMenu() {
        Vector vector = new Vector();
        // Options mode is detected from the current first item, which stays Options because this
        // branch puts it first again.
        if (menuItems[0].equals(Strings.strings[48])) {
            vector.addElement(Strings.strings[48]);
            vector.addElement(Strings.strings[126]);
        } else if (fileNames.length > 0) {

            vector.addElement(Strings.strings[1]);
            // Images get Show, an extra action for names starting "1.", a GIF conversion for
            // ".gif" names, and Append; fonts get Show only.
            if (hasExtension(imageExtensions, fileNames[selectedIndex])) {
                vector.addElement(Strings.strings[117]);
                if (fileNames[selectedIndex].startsWith("1.")) {
                    vector.addElement(Strings.strings[124]);
                }
                if (fileNames[selectedIndex].toLowerCase().endsWith(".gif")) {
                    vector.addElement("AniGif->Png");
                }
                vector.addElement(Strings.strings[46]);
            }
            if (hasExtension(fontExtensions, fileNames[selectedIndex])) {
                vector.addElement(Strings.strings[117]);
            }
        }
        vector.addElement(Strings.strings[47]);

        // The Vector is copied into a fresh array, so menuIndex must be reset by the caller, as
        // the left soft key handler does.
        menuItems = new String[vector.size()];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = (String) vector.elementAt(i);
        }
    }

    private void loadIcons() {
        // The icons are cut at x 0, 16, 30, 43 and 57 from this sheet; if a cut fails, it and the
        // later icons stay null.
        iconSheet = new SpriteSheet().loadImage(0, 763);
        try {
            imageIcon = Image.createImage(iconSheet, 0, 0, 16, 15, Sprite.TRANS_NONE);
            folderIcon = Image.createImage(iconSheet, 16, 0, 14, 15, Sprite.TRANS_NONE);
            unknownIcon = Image.createImage(iconSheet, 30, 0, 13, 15, Sprite.TRANS_NONE);
            videoIcon = Image.createImage(iconSheet, 43, 0, 13, 15, Sprite.TRANS_NONE);
            fontIcon = Image.createImage(iconSheet, 57, 0, 13, 15, Sprite.TRANS_NONE);
        } catch (Exception exception) {
        }
    }

    private void reloadEntries() {
        if (needsReload) {
            Vector listEntries;
            System.out.println("Бугага");
            if (DeviceConfig.platform.equals("Siemens")) {
                // Both helpers return a Vector of String names for currentPath; the Siemens one is
                // used only on that platform.
                entries = FileLoader.listFiles(currentPath);
            } else {
                entries = FileUtil.listDirectory(currentPath);
            }
            // Copies the Vector into an array so the drawing and key code can index it directly.
            String[] names = new String[(listEntries = entries).size()];
            for (int i = 0; i < listEntries.size(); i++) {
                names[i] = (String) listEntries.elementAt(i);
            }
            fileNames = names;
            String[] sorted;
            // Stable partition into a new array of the same length: folders in listing order, then
            // files in listing order, with no alphabetical sort. E.g. ["a.png", "img/", "b.fnt",
            // "x/"] becomes ["img/", "x/", "a.png", "b.fnt"]. The two passes test opposite
            // conditions, so each name lands exactly once.
            String[] in2 = new String[(sorted = fileNames).length];
            int out = 0;
            // directories first, then files
            for (int i = 0; i < sorted.length; i++) {
                if (sorted[i].indexOf("/") != -1) {
                    in2[out++] = sorted[i];
                }
            }
            for (int i = 0; i < sorted.length; i++) {
                if (sorted[i].indexOf("/") == -1) {
                    in2[out++] = sorted[i];
                }
            }
            fileNames = in2;
        }
    }

    private void openEntry(String name) {
        Object image = null;
        if (name.indexOf("/") != -1) { // if is a directory
            // Folder names end with '/', so appending keeps currentPath ending with '/'; lastPath
            // follows so showNotify does not revert the move.
            currentPath = currentPath + name;
            ColorSettings.lastPath = currentPath;
            needsReload = true;
            // The cursor returns to the top because the new listing has different entries and
            // length.
            selectedIndex = 0;
            firstIndex = 0;
            selectedY = 0;
        } else if (hasExtension(imageExtensions, name)) { // if is a image
            if (menuItems[0].equals(Strings.strings[48])) return; // Not load images in options mode
            // Load the image
            if (DeviceConfig.platform.equals("Siemens")) {
                image = FileLoader.loadImage(currentPath, name);
            } else {
                image = FileUtil.loadImage(currentPath, name);
            }
            // Names that match no branch here, such as unknown types, leave the browser unchanged.
            if (image == null) return; // undecodable: the browser stays as it was

            // hasExtension matched a dot, so lastIndexOf('.') is found and the stored name drops
            // only the last extension.
            PPM.midlet.imgname = name.substring(0, name.lastIndexOf('.'));

            // The editor buffer is created from the first image's size only when none exists yet;
            // later images go into the existing buffer.
            if (ColorState.buffer == null) {
                PPM.midlet.ed.initBuffer(((Image) (image)).getWidth(), ((Image) (image)).getHeight());
            }
            ColorState.setImage(((Image) (image)));
            PPM.dsp.setCurrent(PPM.midlet.ed);
        } else if (hasExtension(fontExtensions, name) && ColorState.buffer != null) { // if is a font and image is loaded
            if (menuItems[0].equals(Strings.strings[48])) return; // Not load in options mode

            if (DeviceConfig.platform.equals("Siemens")) {
                // Fills the first empty slot of three; when all are taken, slot 1 is overwritten.
                if (ColorSettings.fontSlot1 == null) {
                    FileLoader.loadFontSlot(currentPath, name, 1);
                } else if (ColorSettings.fontSlot2 == null) {
                    FileLoader.loadFontSlot(currentPath, name, 2);
                } else if (ColorSettings.fontSlot3 == null) {
                    FileLoader.loadFontSlot(currentPath, name, 3);
                } else {
                    // if all slots are used, reuse the first slot
                    FileLoader.loadFontSlot(currentPath, name, 1);
                }
            } else {
                if (ColorSettings.fontSlot1 == null) {
                    FileUtil.loadFontSlot(currentPath, name, 1);
                } else if (ColorSettings.fontSlot2 == null) {
                    FileUtil.loadFontSlot(currentPath, name, 2);
                } else if (ColorSettings.fontSlot3 == null) {
                    FileUtil.loadFontSlot(currentPath, name, 3);
                } else {
                    // if all slots are used, reuse the first slot
                    FileUtil.loadFontSlot(currentPath, name, 1);
                }
            }

            PPM.dsp.setCurrent(PPM.midlet.ed);
        } else if (hasExtension(videoExtensions, name)) { // if is a video format
            if (menuItems[0].equals(Strings.strings[48])) return; // Not load videos in options mode
            if (DeviceConfig.platform.equals("Siemens")) return; // Disable player to Siemens devices
            // Start the video player
            PPM.dsp.setCurrent(new VideoPlayerCanvas(this, currentPath + name));
        }
    }

    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);

        // While the menu is open, arrows move menuIndex and FIRE or RIGHT triggers the item under
        // it. Each action resets menuIndex to 0 before the next equals test, so at most the first
        // matching action and any later ones matching item 0 can run in the same key press; Back
        // is followed by none.
        if (menuVisible) { // if menu is visible

            // Arrow moves stop at the first and last items instead of wrapping.
            if (gameAction == Canvas.UP) {
                if (menuIndex > 0) {
                    menuIndex--;
                }
            }
            if (gameAction == Canvas.DOWN) {
                if (menuIndex < menuItems.length - 1) {
                    menuIndex++;
                }
            }

            if (gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT) { // fire or right pressed
                if (menuItems[menuIndex].equals(Strings.strings[1])) { // Open
                    menuIndex = 0;
                    menuVisible = false;
                    // Open appears only when the folder has entries, so selectedIndex indexes
                    // fileNames here.
                    openEntry(fileNames[selectedIndex]);
                    ColorSettings.lastPath = currentPath;
                    // reset and read new scrollX
                    scrollX = 0;
                    // openEntry may have entered a folder, so the scroll range is recomputed for
                    // the new path.
                    maxScrollX = pathFont.stringWidth(currentPath) - getWidth();
                }
                if (menuItems[menuIndex].equals(Strings.strings[117])) { // Show
                    menuIndex = 0;
                    menuVisible = false;
                    Image image;
                    // Images are decoded normally; font files are shown as images through the
                    // helpers that read their packed form.
                    if (hasExtension(imageExtensions, fileNames[selectedIndex])) {
                        if (DeviceConfig.platform.equals("Siemens")) {
                            image = FileLoader.loadImage(currentPath, fileNames[selectedIndex]);
                        } else {
                            image = FileUtil.loadImage(currentPath, fileNames[selectedIndex]);
                        }
                        // Nothing happens when decoding fails; the viewer is given this browser.
                        if (image != null) PPM.dsp.setCurrent(new ImageViewer(image, this));
                    }
                    if (hasExtension(fontExtensions, fileNames[selectedIndex])) {
                        if (DeviceConfig.platform.equals("Siemens")) {
                            image = FileLoader.loadImageSkipHeader(currentPath, fileNames[selectedIndex]);
                        } else {
                            image = FileUtil.loadPackedImage(currentPath, fileNames[selectedIndex]);
                        }
                        if (image != null) PPM.dsp.setCurrent(new ImageViewer(image, this));
                    }

                    ColorSettings.lastPath = currentPath;
                    // reset and read new scrollX
                    scrollX = 0;
                    maxScrollX = pathFont.stringWidth(currentPath) - getWidth();
                }

                if (menuItems[menuIndex].equals("AniGif->Png")) { // convert the gif to png
                    menuIndex = 0;
                    menuVisible = false;
                    String abPath = currentPath;
                    String fileName = fileNames[selectedIndex];

                    if (DeviceConfig.platform.equals("Siemens")) {
                        FileBrowser fb = this;
                        FileConnection2 fc = null;
                        try {
                            String path = abPath;
                            String fName = fileName;
                            fc = (FileConnection2) Connector.open("file://" + path + fName, Connector.READ);
                            // The GIF is read into ColorSettings.image and imageFormat 2 is set
                            // before ImageSaver is created, which may rely on them.
                            ColorSettings.image = SaveImageScreen.loadImageStrip(fc.openInputStream());
                            ColorSettings.imageFormat = 2;
                            // Checks for an existing PNG under lastPath, not abPath. The
                            // conversion only starts when no output with that name exists.
                            boolean convert = !FileLoader.exists(ColorSettings.lastPath + fName + ".png");

                            if (convert) {
                                new ImageSaver(fb, fName);
                            }

                            // The connection is closed in both the normal and the failure path;
                            // any exception ends the conversion with a stack trace.
                            fc.close();

                        } catch (Exception exception) {
                            exception.printStackTrace();
                            try {
                                fc.close();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        FileBrowser fb = this;
                        FileConnection fc = null;

                        try {
                            String path = abPath;
                            String fName = fileName;
                            fc = (FileConnection) Connector.open("file://" + path + fName, Connector.READ);
                            ColorSettings.image = SaveImageScreen.loadImageStrip(fc.openInputStream());
                            ColorSettings.imageFormat = 2;
                            // Same existence check as the Siemens branch, through the other
                            // platform helper.
                            boolean convert = !FileUtil.fileExists(ColorSettings.lastPath + fName + ".png");

                            if (convert) {
                                new ImageSaver(fb, fName);
                            }

                            fc.close();

                        } catch (Exception exception) {
                            exception.printStackTrace();
                            try {
                                fc.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    
                    ColorSettings.lastPath = currentPath;
                    reloadEntries();
                }

                // Shown only for image names starting with "1."; it hands the current folder and
                // the selected name to SaveImageScreen.
                if (menuItems[menuIndex].equals(Strings.strings[124])) {
                    menuIndex = 0;
                    menuVisible = false;
                    new SaveImageScreen(this, currentPath, fileNames[selectedIndex]);

                    reloadEntries();
                }

                if (menuItems[menuIndex].equals(Strings.strings[46])) { // Append
                    menuIndex = 0;
                    menuVisible = false;
                    Image image = null;

                    // Append needs an image already loaded in the editor; the selected image is
                    // passed to loadStamp and the editor is shown.
                    if (hasExtension(imageExtensions, fileNames[selectedIndex])
                            && ColorState.buffer != null) {
                        if (DeviceConfig.platform.equals("Siemens")) {
                            image = FileLoader.loadImage(currentPath, fileNames[selectedIndex]);
                        } else {
                            image = FileUtil.loadImage(currentPath, fileNames[selectedIndex]);
                        }
                        if (image != null) {
                            ColorState.loadStamp(image);
                            PPM.dsp.setCurrent(PPM.midlet.ed);
                        }
                    }

                    ColorSettings.lastPath = currentPath;
                    // reset and read new scrollX
                    scrollX = 0;
                    maxScrollX = pathFont.stringWidth(currentPath) - getWidth();
                }

                if (menuItems[menuIndex].equals(Strings.strings[47])) { // Back
                    menuIndex = 0;
                    menuVisible = false;
                    ColorSettings.lastPath = currentPath;
                    // Back goes to the parent screen in options mode, to the editor when an image
                    // is loaded, or else to a new EditorScreen.
                    if (menuItems[0].equals(Strings.strings[48])) { // In options mode Back button works differently
                        PPM.dsp.setCurrent(parentDisplayable);
                    } else if (ColorState.buffer != null) { // If an image is loaded
                        PPM.dsp.setCurrent(PPM.midlet.ed);
                    } else {
                        PPM.dsp.setCurrent(new EditorScreen((byte) 0));
                    }
                } else if (menuItems[menuIndex].equals(Strings.strings[48])) { // Options
                    menuIndex = 0;
                    menuVisible = false;
                    ColorSettings.lastPath = currentPath;
                    PPM.dsp.setCurrent(new SaveForm(this));
                }

                // New folder is offered only in options mode.
                if (menuItems[menuIndex].equals(Strings.strings[126])) {
                    menuIndex = 0;
                    menuVisible = false;
                    // The form answers later; showNotify then moves into the folder it made.
                    new NewFolderForm(Strings.strings[126], this, currentPath);
                }
            }

            // The left soft key closes the open menu.
            if (keyCode == DeviceConfig.leftSoftKey) {
                menuVisible = !menuVisible;
            }
        } else {
            // Opening the menu rebuilds its items for the entry under the cursor and highlights
            // the first.
            if (keyCode == DeviceConfig.leftSoftKey) {
                menuVisible = true;
                menuIndex = 0;
                buildMenu();
            }
            // handle the back action, decreasing the last path index and
            // loading the parent path
            if (gameAction == Canvas.LEFT || keyCode == DeviceConfig.rightSoftKey) {
                FileBrowser fb = this;
                int index;

                if ((index = currentPath.lastIndexOf('/',
                        fb.currentPath.length() - 2)) != -1) {
                    fb.currentPath = fb.currentPath.substring(0, index + 1);
                    ColorSettings.lastPath = currentPath;
                    fb.needsReload = true;
                    fb.selectedY = 0;
                    fb.selectedIndex = 0;
                    fb.firstIndex = 0;
                } else {
                    fb.currentPath = "/";
                    fb.selectedY = 0;
                    fb.selectedIndex = 0;
                    fb.firstIndex = 0;
                }

                // reset scroll
                scrollX = 0;
                maxScrollX = pathFont.stringWidth(currentPath) - getWidth();
            }

            // handle the selection/opening action on the list of files
            switch (gameAction) {
                case Canvas.FIRE: // 8;
                case Canvas.RIGHT: // 5;
                    // FIRE and RIGHT open the selected entry; an empty folder opens nothing.
                    if (fileNames.length > 0) {
                        openEntry(fileNames[selectedIndex]);
                    }

                    // reset and read new scrollX
                    scrollX = 0;
                    maxScrollX = pathFont.stringWidth(currentPath) - getWidth();
                    break;
                case Canvas.UP: // 1;
                    FileBrowser fb2 = this;
                    if (fileNames.length > 0) {
                        if (fb2.selectedIndex == 0) {
                            fb2.selectedIndex = fb2.fileNames.length - 1;
                            // (getHeight() - 2 * topMargin) / rowHeight is the count of rows that
                            // fit. E.g. height 320, topMargin 15, rowHeight 14 give 20; with 30
                            // entries, wrapping from the top sets firstIndex 11 and selectedY (29
                            // - 11) * 14 = 252.
                            if (fb2.fileNames.length > (fb2.getHeight() - 2 * fb2.topMargin) / fb2.rowHeight) {
                                fb2.firstIndex = fb2.fileNames.length - ((fb2.getHeight() - 2 * fb2.topMargin) / fb2.rowHeight) + 1;
                                fb2.selectedY = (fb2.fileNames.length - 1 - fb2.firstIndex) * fb2.rowHeight;
                            } else {
                                fb2.selectedY = (fb2.fileNames.length - 1) * fb2.rowHeight;
                            }
                        } else if (fb2.selectedY == 0 & fb2.selectedIndex > 0) {
                            --fb2.firstIndex;
                            --fb2.selectedIndex;
                        } else if (fb2.selectedY > 0) {
                            fb2.selectedY -= fb2.rowHeight;
                            --fb2.selectedIndex;
                        }
                        fb2.repaint();
                    }
                    break;
                case Canvas.DOWN: // 6;
                    FileBrowser fb = this;

                    if (fileNames.length > 0) {
                        // Down from the last entry wraps to the top of the list.
                        if (fb.selectedIndex == fb.fileNames.length - 1) {
                            fb.selectedY = 0;
                            fb.selectedIndex = 0;
                            fb.firstIndex = 0;
                        } else if (fb.selectedIndex > (fb.getHeight() - 2 * fb.topMargin) / fb.rowHeight - 3) {
                            if (fb.selectedY >= fb.getHeight() - 2 * fb.topMargin - 2 * fb.rowHeight) {
                                ++fb.firstIndex;
                                ++fb.selectedIndex;
                            } else {
                                ++fb.selectedIndex;
                                fb.selectedY += fb.rowHeight;
                            }
                        } else {
                            fb.selectedY += fb.rowHeight;
                            ++fb.selectedIndex;
                        }
                        fb.repaint();
                    }
                    break;
            }

            switch (keyCode) {
                // Switching mode changes the canvas size, so the buffer is rebuilt at the new
                // size; rowHeight and topMargin stay as they were.
                case Canvas.KEY_POUND: // toggles full screen
                    if (fullScreen) {
                        fullScreen = false;
                    } else {
                        fullScreen = true;
                    }
                    setFullScreenMode(fullScreen);
                    canvasWidth = getWidth();
                    canvasHeight = getHeight();
                    buffer = Image.createImage(canvasWidth, canvasHeight);
                    bufferGraphics = buffer.getGraphics();
                    break;
            }
        }
        // Every key press ends with a repaint, even when nothing changed.
        repaint();
    }

    public final void keyRepeated(int keyCode) {
        // A held key repeats the full press, so cursor moves, menu toggles and the # toggle all
        // repeat.
        keyPressed(keyCode);
    }

    /**
     * Every action keeps lastPath equal to currentPath, except the new folder form, which appends
     * the folder it made to lastPath once the browser is left: the browser moves into it.
     */
    protected final void showNotify() {
        // lastPath differs after the new folder form; the browser adopts it, resets the cursor and
        // relists.
        if (!currentPath.equals(ColorSettings.lastPath)) {
            currentPath = ColorSettings.lastPath;
            needsReload = true;
            selectedIndex = 0;
            firstIndex = 0;
            selectedY = 0;
        }
    }

    private static boolean hasExtension(String[] extensions, String fileName) {
        // Case-insensitive on the name and requires the dot, so "Photo.PNG" matches "png" but a
        // name that is just "png" does not; an empty list returns false.
        for (int i = 0; i < extensions.length; i++) {
            if (fileName.toLowerCase().endsWith("." + extensions[i])) {
                return true;
            }
        }
        return false;
    }
}
