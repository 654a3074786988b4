/*
 * Builds and runs the app's full-screen menus. The constructor fills items from the shared Strings
 * table, and for menu 3 also from ColorState flags. paint draws the rows, the highlight and the
 * icons. keyPressed moves the selection; on FIRE or the left soft key it opens the screen whose
 * label equals the selected string, and the right soft key goes back. Menu 1 opens menus 2 to 5,
 * passing itself and the current image along. Menus 2 to 5 go back by building a fresh menu 1
 * rather than returning to an existing one.
 */
package unnamed;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen list menu. menuType picks the entries at construction, the titles paint draws and
 * what selection does. With ColorSettings.flatStyle off it paints over a random two-colour
 * gradient and a back buffer of random strokes; with it on, backBuffer and random stay null and
 * drawRandomStroke does nothing.
 */
public final class EditorScreen extends Canvas {
	private Font plainFont;
	private Font boldFont;
	private Font smallBoldFont;
	private int width;
	private int height;
	/**
	 * Off-screen image of random strokes, sized to the screen minus two plain-font heights. It
	 * stays null in flat style, and every user of it checks for null first.
	 */
	private Image backBuffer;
	private Image image;
	private Graphics backBufferGraphics;
	private Random random;
	/**
	 * Strip of 16 by 16 icons read side by side at x offsets 0, 16, 32 and so on. If loading fails
	 * it stays null, because the IOException is only printed.
	 */
	private Image iconStrip;
	/**
	 * Screen that some actions hand on as the place to return to. For a submenu this is the menu 1
	 * that opened it.
	 */
	private Displayable previousDisplayable;
	/**
	 * Random colours picked once in the constructor. paint uses them for the band behind the list
	 * rows.
	 */
	private int topGradientColor;
	private int bottomGradientColor;
	private String[] items;
	private int selectedIndex = 0;
	// 0 main menu, 1 editor menu, 2-5 its submenus
	private byte menuType;
	private int menuTextColor = 15658734;
	private int itemTextColor = 10673145;
	private int rowColor = 2712353;
	private int selectionBorderColor = 38143;
	private int selectionFillColor = 25768;
	private int selectedTextColor = 2631720;
	/**
	 * Written by paint: it ends each paint as the y just below the last row, relative to the list
	 * origin. The next paint reads it for the height of the coloured band.
	 */
	private int rowY;
	/**
	 * Pixel step between rows. It starts as the plain font height plus 2, and paint may shrink it
	 * for a long menu 3.
	 */
	private int rowHeight;
	/**
	 * Labels passed to BrushCanvas together with the cursor images in menu 4.
	 */
	private String[] secondaryItems;
	/**
	 * Labels handed to BrushCanvas by the menu 5 entry. Their count of 26 also sets the size of
	 * the image array built there.
	 */
	private String[] extraItems;

	/**
	 * previous is kept as previousDisplayable, and image is carried into every submenu this screen
	 * opens.
	 */
	public EditorScreen(byte type, Displayable previous, Image image) {
		this.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.backBuffer = null;
		this.setFullScreenMode(true);
		this.width = this.getWidth();
		this.height = this.getHeight();
		this.previousDisplayable = previous;
		this.image = image;
		this.menuType = type;

		try {
			this.iconStrip = Image.createImage("/res/icons.png");
		} catch (IOException e) {
			// Construction goes on without icons; paint then reads a null iconStrip.
			e.printStackTrace();
		}

		Vector v;
		switch (type) {
			case 0 -> this.items = new String[]{Strings.strings[0], Strings.strings[1], Strings.strings[129], Strings.strings[2], Strings.strings[3]};
			case 1 -> this.items = new String[]{Strings.strings[80], Strings.strings[81], Strings.strings[65], Strings.strings[28]};
			case 2 -> this.items = new String[]{Strings.strings[0], Strings.strings[1], Strings.strings[56], Strings.strings[129], Strings.strings[2], Strings.strings[3]};
			case 3 -> {
				v = new Vector();
				v.addElement(Strings.strings[86]);
				// The undo entry is offered only when there is something to undo and undo is on.
				// Selecting it checks again, because the state may change while the menu is open.
				if (ColorState.undoIndex != 0 && ColorSettings.undoEnabled) {
					v.addElement(Strings.strings[47]);
				}

				if (ColorState.hasClipboard) {
					v.addElement(Strings.strings[82]);
					v.addElement(Strings.strings[88]);
					v.addElement(Strings.strings[89]);
					v.addElement(Strings.strings[87]);
				}

				if (ColorState.stampsChanged) {
					v.addElement(Strings.strings[83]);
					v.addElement(Strings.strings[84]);
					v.addElement(Strings.strings[85]);
					v.addElement(Strings.strings[90]);
				}

				// Copies the Vector into the array so that paint and keyPressed index plain
				// Strings. Menu 3 holds 1 to 10 entries, always starting with strings[86].
				this.items = new String[v.size()];

				for(int i = 0; i < this.items.length; ++i) {
					this.items[i] = (String)v.elementAt(i);
				}
			}
			case 4 -> {
				this.items = new String[]{Strings.strings[65], Strings.strings[110], Strings.strings[92], Strings.strings[91]};
				this.secondaryItems = new String[]{Strings.strings[66], Strings.strings[10], Strings.strings[67], Strings.strings[14]};
			}
			case 5 -> {
				this.items = new String[]{Strings.strings[117], Strings.strings[9], Strings.strings[45], Strings.strings[93], Strings.strings[6], Strings.strings[94]};
				this.extraItems = new String[]{Strings.strings[68], Strings.strings[69], Strings.strings[70], Strings.strings[71], Strings.strings[72], Strings.strings[21], Strings.strings[73], Strings.strings[74], Strings.strings[75], Strings.strings[76], Strings.strings[77], Strings.strings[78] + "-", "XOR", "OR", Strings.strings[78] + "+", Strings.strings[79] + " RGB", Strings.strings[111], Strings.strings[112], Strings.strings[76] + " 2", Strings.strings[113], Strings.strings[114], Strings.strings[115], Strings.strings[116], Strings.strings[118], Strings.strings[118], Strings.strings[119]};
			}
		}

		this.rowHeight = this.plainFont.getHeight() + 2;
		if (!ColorSettings.flatStyle) {
			// random background colours and a random scribble in the back buffer
			this.random = new Random();
			// Each nextInt() >>> 1 is non-negative, so the modulo stays in range. The first
			// argument lands in 50 to 169 and the other three in 166 to 255.
			this.topGradientColor = ImageFilters.packArgb((this.random.nextInt() >>> 1) % 120 + 50, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90);
			this.bottomGradientColor = ImageFilters.packArgb((this.random.nextInt() >>> 1) % 120 + 50, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90);
			this.backBuffer = Image.createImage(this.width, this.height - 2 * this.plainFont.getHeight());
			this.backBufferGraphics = this.backBuffer.getGraphics();

			// The bound is redrawn on every pass, so the loop stops at the first draw not above i.
			// For example, draws of 30, 12 and then 1 give two strokes.
			for(int i = 0; i < (this.random.nextInt() >>> 1) % 50; ++i) {
				this.drawRandomStroke();
			}
		}

	}

	/**
	 * type is not read: this always builds the main menu, with no previous screen and no image,
	 * which the menu 0 actions never use.
	 */
	public EditorScreen(byte type) {
		this.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.backBuffer = null;
		this.setFullScreenMode(true);
		this.width = this.getWidth();
		this.height = this.getHeight();
		this.menuType = 0;

		try {
			this.iconStrip = Image.createImage("/res/icons.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.items = new String[]{Strings.strings[0], Strings.strings[1], Strings.strings[129], Strings.strings[2], Strings.strings[3]};
		this.rowHeight = this.plainFont.getHeight() + 2;
		if (!ColorSettings.flatStyle) {
			this.random = new Random();
			this.topGradientColor = ImageFilters.packArgb((this.random.nextInt() >>> 1) % 120 + 50, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90);
			this.bottomGradientColor = ImageFilters.packArgb((this.random.nextInt() >>> 1) % 120 + 50, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90);
			this.backBuffer = Image.createImage(this.width, this.height - 2 * this.plainFont.getHeight());
			this.backBufferGraphics = this.backBuffer.getGraphics();

			for(int i = 0; i < (this.random.nextInt() >>> 1) % 50; ++i) {
				this.drawRandomStroke();
			}
		}

	}

	protected final void paint(Graphics g) {
		this.setFullScreenMode(true);
		g.setFont(this.plainFont);
		g.setColor(16777215);
		// In flat style this white fill is the whole background.
		g.fillRect(0, 0, this.width, this.height);
		// The list starts two plain-font heights down. This leaves room above for the top bar that
		// the switch below draws.
		int verticalOffset = 2 * this.plainFont.getHeight();
		if (!ColorSettings.flatStyle && this.backBuffer != null) {
			LabelPainter.drawGradient(g, -7030807, -2234379, 0, 0, this.width, this.height);
			g.drawImage(this.backBuffer, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
			// The band runs from the list top for rowY pixels, and rowY still holds the value from
			// the previous paint. On the first paint the band is therefore 0 high.
			ImageFilters.drawVerticalGradient(g, this.bottomGradientColor, this.topGradientColor, 0, verticalOffset, this.width, this.rowY);
		}

		switch (this.menuType) {
			case 0 -> {
				LabelPainter.drawTopBar(g, "ProPaintMobile. " + DeviceConfig.version);
				LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[3]);
			}
			case 1 -> {
				LabelPainter.drawTopBar(g, Strings.strings[29]);
				LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[4]);
			}
			case 2 -> {
				LabelPainter.drawTopBar(g, Strings.strings[80]);
				LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[4]);
			}
			case 3 -> {
				LabelPainter.drawTopBar(g, Strings.strings[81]);
				LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[4]);
			}
			case 4 -> {
				LabelPainter.drawTopBar(g, Strings.strings[65]);
				LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[4]);
			}
			case 5 -> {
				LabelPainter.drawTopBar(g, Strings.strings[28]);
				LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[4]);
			}
		}

		// Menu 3 goes above 8 entries only when both the clipboard group and the stamps group are
		// present, giving 9 or 10 rows. Those rows switch to the small font and its height. The
		// new rowHeight stays in effect because the entries never change after construction.
		if (this.menuType == 3 && this.items.length > 8) {
			g.setFont(this.smallBoldFont);
			this.rowHeight = this.smallBoldFont.getHeight();
		} else {
			g.setFont(this.boldFont);
		}

		g.setColor(this.menuTextColor);
		// From here on, row y values are relative to the list top; the matching translate at the
		// end restores the origin.
		g.translate(0, verticalOffset);
		int i;
		if (this.items.length > 0) {
			// The highlight is drawn before the text, so the row labels land on top of it.
			g.setColor(this.selectionFillColor);
			g.fillRect(-1, this.selectedIndex * this.rowHeight, this.width, this.rowHeight - 1);
			g.setColor(this.selectionBorderColor);
			g.drawRect(-1, this.selectedIndex * this.rowHeight - 1, this.width, this.rowHeight);
		}

		this.rowY = 0;

		for(i = 0; i < this.items.length; ++i) {
			g.setColor(this.rowColor);
			// A row counts as selected when its y equals selectedIndex times rowHeight. For
			// example, with a 16-pixel step, index 2 matches the row at y 32.
			if (this.rowY == this.selectedIndex * this.rowHeight) {
				g.setColor(this.selectedTextColor);
				// The selected label is first drawn one pixel right and down in the dark colour.
				// The normal draw at x 18 then falls on top of it, offset by that pixel.
				g.drawString(this.items[i], 19, this.rowY + 1, 0);
				g.setColor(this.itemTextColor);
			}

			if (this.items[i].equals(Strings.strings[0]) || this.items[i].equals(Strings.strings[80]) || this.items[i].equals(Strings.strings[93]) || this.items[i].equals(Strings.strings[117])) {
				// drawRegion with transform 0 and anchor 0, which MIDP treats as TOP | LEFT,
				// copies one 16-pixel icon cell to x 1, left of the text at x 18.
				g.drawRegion(this.iconStrip, 0, 0, 16, 16, 0, 1, this.rowY + 1, 0);
			}

			if (this.items[i].equals(Strings.strings[1])) {
				g.drawRegion(this.iconStrip, 16, 0, 16, 16, 0, 1, this.rowY + 1, 0);
			}

			if (this.items[i].equals(Strings.strings[56])) {
				g.drawRegion(this.iconStrip, 32, 0, 16, 16, 0, 1, this.rowY + 1, 0);
			}

			if (this.items[i].equals(Strings.strings[2])) {
				g.drawRegion(this.iconStrip, 48, 0, 16, 16, 0, 1, this.rowY + 1, 0);
			}

			// strings[129] reuses the same icon cell, at x 48, as strings[2].
			if (this.items[i].equals(Strings.strings[129])) {
				g.drawRegion(this.iconStrip, 48, 0, 16, 16, 0, 1, this.rowY + 1, 0);
			}

			if (this.items[i].equals(Strings.strings[3])) {
				g.drawRegion(this.iconStrip, 64, 0, 16, 16, 0, 1, this.rowY + 1, 0);
			}

			if (this.items[i].equals(Strings.strings[28])) {
				g.drawRegion(this.iconStrip, 80, 0, 16, 16, 0, 1, this.rowY + 1, 0);
			}

			if (this.items[i].equals(Strings.strings[81])) {
				g.drawRegion(this.iconStrip, 96, 0, 16, 16, 0, 1, this.rowY + 1, 0);
			}

			if (this.items[i].equals(Strings.strings[65]) || this.items[i].equals(Strings.strings[110])) {
				g.drawRegion(this.iconStrip, 112, 0, 16, 16, 0, 1, this.rowY + 1, 0);
			}

			if (this.items[i].equals(Strings.strings[6])) {
				g.drawRegion(this.iconStrip, 128, 0, 16, 16, 0, 1, this.rowY + 1, 0);
			}

			if (this.items[i].equals(Strings.strings[9]) || this.items[i].equals(Strings.strings[45])) {
				// These images end at x = 18, left of the text.
				g.drawImage(PPM.midlet.ins[3], 18, this.rowY + 1, Graphics.TOP | Graphics.RIGHT);
			}

			if (this.items[i].equals(Strings.strings[94])) {
				g.drawImage(PPM.midlet.ins[17], 18, this.rowY + 1, Graphics.TOP | Graphics.RIGHT);
			}

			if (this.items[i].equals(Strings.strings[91])) {
				g.drawImage(PPM.midlet.ins[1], 18, this.rowY + 1, Graphics.TOP | Graphics.RIGHT);
			}

			if (this.items[i].equals(Strings.strings[92])) {
				g.drawImage(PPM.midlet.cur[0], 18, this.rowY + 1, Graphics.TOP | Graphics.RIGHT);
			}

			// Every label is drawn here. Unselected rows take rowColor, and the selected row takes
			// itemTextColor, which was set above.
			g.drawString(this.items[i], 18, this.rowY, 0);
			this.rowY += this.rowHeight;
		}

		// Two black lines just below the last row and two just above the list top frame the rows.
		g.setColor(0);
		g.drawLine(-1, this.rowY + 1, this.width + 1, this.rowY + 1);
		g.drawLine(-1, this.rowY + 2, this.width + 1, this.rowY + 2);
		g.drawLine(-1, -1, this.width + 1, -1);
		g.drawLine(-1, -2, this.width + 1, -2);
		// Undoes the earlier translate, so the origin returns to where it was at the start of
		// paint.
		g.translate(0, -verticalOffset);
	}

	public final void keyPressed(int keyCode) {
		int action = this.getGameAction(keyCode);
		// Every key press adds one more random stroke to the back buffer, so the background keeps
		// building up over time.
		if (!ColorSettings.flatStyle) {
			this.drawRandomStroke();
		}

		// repaint only queues a paint. The selection change below is already made by the time
		// paint runs.
		this.repaint();
		// Both directions wrap around the list.
		if (action == Canvas.UP || action == Canvas.LEFT) {
			--this.selectedIndex;
			if (this.selectedIndex < 0) {
				// For example, with 5 entries, pressing UP at index 0 moves to index 4.
				this.selectedIndex = this.items.length - 1;
			}
		}

		if (action == Canvas.DOWN || action == Canvas.RIGHT) {
			++this.selectedIndex;
			if (this.selectedIndex > this.items.length - 1) {
				this.selectedIndex = 0;
			}
		}

		// Each item test below stands alone and compares by string equality. Whichever label
		// matches the selected string decides the action.
		if (action == Canvas.FIRE || keyCode == DeviceConfig.leftSoftKey) {
			EditorScreen screen = this;
			String item = this.items[this.selectedIndex];
			TextViewer help;
			if (screen.menuType == 0) {
				if (item.equals(Strings.strings[0])) {
					PPM.dsp.setCurrent(new NewImageCanvas(screen));
				}

				if (item.equals(Strings.strings[1])) {
					PPM.dsp.setCurrent(new FileBrowser(ColorSettings.lastPath));
				}

				if (item.equals(Strings.strings[129])) {
					help = new TextViewer();
					// The help viewer gets this screen as its place to return to.
					help.loadFile("/lang/help", screen, Strings.strings[129]);
					PPM.dsp.setCurrent(help);
				}

				if (item.equals(Strings.strings[2])) {
					PPM.dsp.setCurrent(new AboutForm(2));
				}

				if (item.equals(Strings.strings[3])) {
					PPM.midlet.destroyApp(true);
				}
			}

			if (screen.menuType == 1) {
				if (item.equals(Strings.strings[80])) {
					// Each submenu gets this menu as previousDisplayable and carries the same
					// image.
					PPM.dsp.setCurrent(new EditorScreen((byte)2, screen, screen.image));
				}

				if (item.equals(Strings.strings[81])) {
					PPM.dsp.setCurrent(new EditorScreen((byte)3, screen, screen.image));
				}

				if (item.equals(Strings.strings[65])) {
					PPM.dsp.setCurrent(new EditorScreen((byte)4, screen, screen.image));
				}

				if (item.equals(Strings.strings[28])) {
					PPM.dsp.setCurrent(new EditorScreen((byte)5, screen, screen.image));
				}
			}

			if (screen.menuType == 2) {
				if (item.equals(Strings.strings[0])) {
					// Passes menu 1, the screen that opened this submenu, instead of this screen.
					PPM.dsp.setCurrent(new NewImageCanvas(screen.previousDisplayable));
				}

				if (item.equals(Strings.strings[1])) {
					PPM.dsp.setCurrent(new FileBrowser(ColorSettings.lastPath));
				}

				if (item.equals(Strings.strings[56])) {
					// Stores this menu's image in ColorSettings.image before the export screen is
					// shown.
					ColorSettings.image = screen.image;
					PPM.dsp.setCurrent(new ExportOptionsCanvas(screen.previousDisplayable));
				}

				if (item.equals(Strings.strings[129])) {
					help = new TextViewer();
					help.loadFile("/lang/help", screen, Strings.strings[129]);
					PPM.dsp.setCurrent(help);
				}

				if (item.equals(Strings.strings[2])) {
					PPM.dsp.setCurrent(new AboutForm(1));
				}

				if (item.equals(Strings.strings[3])) {
					PPM.midlet.destroyApp(true);
				}
			}

			if (screen.menuType == 3) {
				if (item.equals(Strings.strings[47])) {
					if (ColorState.undoIndex != 0 && ColorSettings.undoEnabled) {
						PPM.dsp.setCurrent(new ImageSlideshowCanvas(ColorState.undoImages, 1));
					} else {
						// The undo condition no longer holds, so this returns straight to the
						// editor.
						PPM.dsp.setCurrent(PPM.midlet.ed);
					}
				}

				if (item.equals(Strings.strings[82])) {
					ColorState.pushStamp();
					PPM.dsp.setCurrent(PPM.midlet.ed);
				}

				if (item.equals(Strings.strings[83])) {
					// Stamp state 1 here and 2 in the next entry. Both also make the stamp visible
					// before returning to the editor.
					ColorState.stampState = 1;
					ColorState.stampVisible = true;
					PPM.dsp.setCurrent(PPM.midlet.ed);
				}

				if (item.equals(Strings.strings[84])) {
					ColorState.stampState = 2;
					ColorState.stampVisible = true;
					PPM.dsp.setCurrent(PPM.midlet.ed);
				}

				if (item.equals(Strings.strings[85])) {
					PPM.dsp.setCurrent(new PixelEditorCanvas(screen, (byte)1));
				}

				if (item.equals(Strings.strings[86])) {
					PPM.midlet.ed.fillBackground();
					PPM.dsp.setCurrent(PPM.midlet.ed);
				}

				if (item.equals(Strings.strings[87])) {
					ColorState.clearClipboard();
					PPM.dsp.setCurrent(PPM.midlet.ed);
				}

				if (item.equals(Strings.strings[88])) {
					// Pushes a stamp and then fills the background, in that order, before
					// returning to the editor.
					ColorState.pushStamp();
					PPM.midlet.ed.fillBackground();
					PPM.dsp.setCurrent(PPM.midlet.ed);
				}

				if (item.equals(Strings.strings[89])) {
					PPM.midlet.ed.resetCanvas();
					PPM.dsp.setCurrent(PPM.midlet.ed);
				}

				if (item.equals(Strings.strings[90])) {
					ColorState.clearStamps();
					PPM.dsp.setCurrent(PPM.midlet.ed);
				}
			}

			if (screen.menuType == 4) {
				if (item.equals(Strings.strings[65])) {
					// Only the SettingsForm constructor runs here; its result is not passed to
					// setCurrent in this method.
					new SettingsForm(screen, screen.image);
				}

				if (item.equals(Strings.strings[91])) {
					PPM.dsp.setCurrent(new ColorPickerCanvas2(1));
				}

				if (item.equals(Strings.strings[92])) {
					PPM.dsp.setCurrent(new BrushCanvas(PPM.midlet.cur, screen.secondaryItems, 2));
				}

				if (item.equals(Strings.strings[110])) {
					PPM.dsp.setCurrent(new LanguageCanvas(screen));
				}
			}

			if (screen.menuType == 5) {
				if (item.equals(Strings.strings[117])) {
					PPM.dsp.setCurrent(new ImageViewer(screen.image));
				}

				if (item.equals(Strings.strings[9])) {
					PPM.dsp.setCurrent(new ColorPickerCanvas());
				}

				if (item.equals(Strings.strings[45])) {
					PPM.dsp.setCurrent(new OptionsScreen());
				}

				if (item.equals(Strings.strings[93])) {
					Image[] images = new Image[screen.extraItems.length];
					// Only slot 0 holds an image; the other 25 of the 26 slots stay null.
					images[0] = screen.image;
					PPM.dsp.setCurrent(new BrushCanvas(images, screen.extraItems, 3));
				}

				if (item.equals(Strings.strings[6])) {
					// As with SettingsForm, only the constructor runs here.
					new ToolsCanvas();
				}

				if (item.equals(Strings.strings[94])) {
					PPM.dsp.setCurrent(new ImageSizeCanvas(screen.previousDisplayable, Strings.strings[94], 0));
				}
			}
		}

		// Right soft key means back. Menu 0 quits, menu 1 shows the editor, and menus 2 to 5 build
		// a new menu 1 with this screen as previous.
		if (keyCode == DeviceConfig.rightSoftKey) {
			switch (this.menuType) {
				case 0 -> PPM.midlet.destroyApp(true);
				case 1 -> PPM.dsp.setCurrent(PPM.midlet.ed);
				case 2, 3, 4, 5 -> PPM.dsp.setCurrent(new EditorScreen((byte)1, this, this.image));
			}
		}

	}

	// draws one random line, rectangle or arc into the back buffer
	private void drawRandomStroke() {
		// Without the back buffer, which is the flat-style case, nothing is drawn.
		if (this.backBuffer != null) {
			// A draw of 0 to 7 picks the shape: five values give a line, two a rectangle and one
			// an arc. Each colour channel falls in 150 to 229.
			switch ((this.random.nextInt() >>> 1) % 8) {
				case 0, 1, 2, 3, 6 -> {
					this.backBufferGraphics.setColor((this.random.nextInt() >>> 1) % 80 + 150, (this.random.nextInt() >>> 1) % 80 + 150, (this.random.nextInt() >>> 1) % 80 + 150);
					this.backBufferGraphics.drawLine((this.random.nextInt() >>> 1) % this.width, (this.random.nextInt() >>> 1) % this.height, (this.random.nextInt() >>> 1) % this.width, (this.random.nextInt() >>> 1) % this.height);
				}
				case 4, 5 -> {
					this.backBufferGraphics.setColor((this.random.nextInt() >>> 1) % 80 + 150, (this.random.nextInt() >>> 1) % 80 + 150, (this.random.nextInt() >>> 1) % 80 + 150);
					this.backBufferGraphics.drawRect((this.random.nextInt() >>> 1) % this.width, (this.random.nextInt() >>> 1) % this.height, (this.random.nextInt() >>> 1) % this.width, (this.random.nextInt() >>> 1) % this.height);
				}
				case 7, 8 -> {
					this.backBufferGraphics.setColor((this.random.nextInt() >>> 1) % 80 + 150, (this.random.nextInt() >>> 1) % 80 + 150, (this.random.nextInt() >>> 1) % 80 + 150);
					this.backBufferGraphics.drawArc((this.random.nextInt() >>> 1) % this.width, (this.random.nextInt() >>> 1) % this.height, (this.random.nextInt() >>> 1) % this.width, (this.random.nextInt() >>> 1) % this.height, (this.random.nextInt() >>> 1) % 360, (this.random.nextInt() >>> 1) % 360);
				}
			}

		}
	}
}
