/*
 * Runs an on-device paint editor: the picture lives in a static off-screen image (buffer), and a
 * cursor moved by keys, held keys or the pointer chooses where tools act. Each key press or tap
 * goes to commitTool, which either records a corner or point or draws the finished shape into
 * buffer through bufferGraphics. paint repeats every frame: it shows buffer at the scroll offset,
 * moves the cursor for held keys, previews the unfinished shape on the screen graphics only, and
 * draws the magnifier and the status bars. Most settings, the buffer, the undo ring, the stamps
 * and the clipboard are static fields shared with the other screens. initBuffer must run before
 * the first paint, and pushUndo is called before each edit so that the undo key can restore the
 * previous picture.
 */
package unnamed;

import Main.ColorSettings;
import Main.PPM;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ColorState extends Canvas
implements Runnable {

	// Buffers
	public static Image buffer;
	/**
	 * Screen position of the image's top-left pixel. A screen cursor at (cx, cy) is over image
	 * pixel (cx - scrollX, cy - scrollY); paint changes these in steps of 25 when the cursor nears
	 * an edge.
	 */
	private int scrollX = 0, scrollY = 0;
	/**
	 * Rebuilt on every frame while zoomFactor is 2 or more.
	 */
	private Image magnifierImage;
	/**
	 * 1 means the magnifier is off; values 2 to 9 magnify by that factor, and the zoom keys wrap
	 * around between 1 and 9.
	 */
	private int zoomFactor = 1;
	/**
	 * Side of the magnified view in screen pixels; initBuffer replaces this default.
	 */
	public static int magnifierSize = 80;
	public static Graphics bufferGraphics;

	// Motion
	private boolean moveUp, moveDown, moveLeft, moveRight;
	/**
	 * Time the title-bar message was shown; paint hides it after 5000 ms.
	 */
	private long pressStartTime;
	private long timerNow;
	/**
	 * Set when # turns on command mode; paint turns the mode off once more than 1000 ms have
	 * passed.
	 */
	private long commandStartTime;
	/**
	 * Time of the latest frame, compared with commandStartTime.
	 */
	private long frameTime;

	// Preferences
	public static int eraserSize = 5;
	public static int strokeWidth = 5;
	public static boolean horizontalGradient = true;
	public static int brushShape = 0;
	/**
	 * Grid of 0 and 1 used when brushShape is not 0; cell [i][j] plots the pixel at cursor + (i,
	 * j), so the mask's top-left sits on the cursor. Every row is read to the length of row 0.
	 */
	public static int[][] brushMask;
	/**
	 * 0 gives square corners; any other value is passed to the round-rect calls as both arc width
	 * and height.
	 */
	public static int cornerRadius = 0;
	/**
	 * Arc start and sweep in degrees, as drawArc and fillArc take them; 360 and 0 give a full
	 * ellipse.
	 */
	public static int arcSweep = 360;
	public static int arcStart = 0;
	public static int sprayCount = 20;
	/**
	 * Tolerance passed to the flood fill that the 7 key runs.
	 */
	public static int floodTolerance = 500;
	/**
	 * When set, the dot cursor and the magnifier's cursor mark use ColorSettings.cursorColor
	 * instead of red.
	 */
	public static boolean useAltColor = false;
	/**
	 * While the menu message is up, a set previewMode makes paint switch to the brush screen.
	 */
	public static boolean previewMode = false;
	private boolean showMessage = false;
	private int angle = 0;

	// Tools
	private boolean commandMode = false;
	/**
	 * Indexed by toolMode for the info bar. It holds twenty names, so toolMode must stay within 0
	 * to 19.
	 */
	public String[] toolNames ={Main.Strings.strings[10],Main.Strings.strings[11],
Main.Strings.strings[12],Main.Strings.strings[13],Main.Strings.strings[14],Main.Strings.strings[15],
Main.Strings.strings[16],Main.Strings.strings[17],Main.Strings.strings[18],Main.Strings.strings[19],
Main.Strings.strings[20],Main.Strings.strings[21],Main.Strings.strings[22],Main.Strings.strings[23],
Main.Strings.strings[24],Main.Strings.strings[25],Main.Strings.strings[26],Main.Strings.strings[27],
Main.Strings.strings[127],Main.Strings.strings[128]};
	/**
	 * Chooses the tool: 0 pen, 1 ruling pen, 2 connected line, 3 brush, 4 and 5 rectangle, 6 and 7
	 * ellipse, 8 and 9 triangle, 10 flood fill, 11 eraser, 12 color pick, 13 spray, 14 gradient,
	 * 15 text, 16 crop and copy, 17 cut and paste, 18 checker, 19 Bezier.
	 */
	public static int toolMode = 0;
	/**
	 * 0 means no stamp, 1 solid, 2 tinted, 3 transparent. With any other value, stampVisible makes
	 * commitTool place the stamp instead of running the tool.
	 */
	public static int stampState = 0;
	/**
	 * A single press moves the cursor moveStep pixels; a held key moves it fastStep pixels per
	 * frame, and paint lowers fastStep to 1 while a shape is in progress.
	 */
	private byte moveStep = 1;
	private byte fastStep = 2;
	/**
	 * 0 crosshair, 1 single dot, 2 circle, 3 square.
	 */
	public static byte cursorShape = 0;
	public static int drawColor = 0xff000000;
	public static int backColor = 0xffffffff;
	public static byte strokeStyle = Graphics.SOLID;
	/**
	 * True while a multi-press tool has stored its first point, or while the brush is down.
	 */
	public boolean drawing = false;
	public static boolean stampVisible = false;
	/**
	 * Marks the second stage of the triangle tools (two vertices stored) and of cut and paste
	 * (selection captured).
	 */
	public boolean thirdPointSet = false;
	/**
	 * First triangle vertex, in image coordinates.
	 */
	private int anchorX, anchorY;
	private int canvasWidth, canvasHeight;
	public static int imageWidth, imageHeight;
	private int cursorX = 10;
	private int cursorY = 10;
	/**
	 * Cursor size, and the spread of the spray tool.
	 */
	public static byte pointSize = 4;
	/**
	 * First corner or point of a shape, in image coordinates; paint adds the scroll offset before
	 * drawing with it.
	 */
	private int startX;
	private int startY;
	private boolean showBackground = true;
	/**
	 * Ring of snapshots filled by pushUndo; undoIndex is the next slot to write, and the undo key
	 * restores the slot just below it.
	 */
	public static Image[] undoImages;
	public static int undoIndex = 0;
	/**
	 * Nine stamp slots. When drawing a stamp, stampIndex is 1-based (slot stampIndex - 1 is
	 * shown); when a stamp is added, it is the slot to write.
	 */
	public static Image[] stampImages = new Image[9];
	private static Image clipboard;
	private static Image selectionImage;
	public static boolean hasClipboard = false;
	public static boolean stampsChanged = false;
	public static byte stampIndex = 0;
	/**
	 * Opacity of the transparent stamp, from 0 to 255 with wraparound; the stamp is drawn with an
	 * alpha shift of alphaLevel - 255, so 255 leaves it unchanged.
	 */
	private static short alphaLevel = 255;
	/**
	 * The four Bezier control points in image coordinates; polyCount says how many are stored.
	 */
	private int[] polyX = new int[4], polyY = new int[4];
	public int polyCount = 0;
	private boolean dragged;

	/***Methods ***/

	// Initialise the drawing buffer and start the background thread.
	public final void initBuffer(int imageWidth, int imageHeight) {
		// Full-screen mode is set before getWidth and getHeight are read, so the canvas size below
		// is the full-screen size.
		setFullScreenMode(true);
		buffer = Image.createImage(imageWidth, imageHeight);
		bufferGraphics = buffer.getGraphics();
		if (ColorSettings.undoEnabled) {
			// The undo ring exists only with undoEnabled set. Slot 0 starts as the live buffer and
			// the first pushUndo overwrites it.
			undoImages = new Image[ColorSettings.frameCount];
			// Until the first pushUndo, slot 0 refers to buffer itself rather than to a copy.
			undoImages[0] = buffer;
		}
		bufferGraphics.setColor(drawColor);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// A setting of -1991 makes the magnifier a third of the screen width; any other value
		// is used directly as its size in pixels.
		if (ColorSettings.magnifierSize == -1991) {
			magnifierSize = canvasWidth / 3;
		} else {
			magnifierSize = ColorSettings.magnifierSize;
		}

		// These assignments set the static fields, which other screens also read.
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		// The thread runs run(), the periodic garbage-collection loop, for as long as the program
		// lives.
		Thread t = new Thread(this);
		t.start();
	}

	public final void paint(Graphics g) {
		// Background
		if (showBackground) {
			// Grey backdrop, then a black frame one pixel outside the image edges, so the image
			// bounds stay visible after scrolling.
			setFullScreenMode(true);
			g.setColor(0x00afafaf);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(0x00000000);
			g.drawRect(-1 + scrollX, -1 + scrollY, imageWidth + 1, imageHeight + 1);
		}

		// The committed picture; every preview below draws over it on the screen graphics and does
		// not change buffer.
		g.drawImage(buffer, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
		if (drawing) {
			fastStep = 1;
		} else {
			fastStep = 2;
		}
		// Held-key movement set by keyRepeated. The bounds test runs before the step, so the
		// cursor can go one step past the canvas edge before it stops.
		if (moveUp == true) {
			if (cursorY >= 0 && cursorY <= canvasHeight) {
				cursorY = cursorY - fastStep;
			}
		}
		if (moveDown == true) {
			if (cursorY >= 0 && cursorY <= canvasHeight) {
				cursorY = cursorY + fastStep;
			}
		}
		if (moveLeft == true) {
			if (cursorX >= 0 && cursorX <= canvasWidth) {
				cursorX = cursorX - fastStep;
			}
		}
		if (moveRight == true) {
			if (cursorX >= 0 && cursorX <= canvasWidth) {
				cursorX = cursorX + fastStep;
			}
		}

		// Within 10 pixels of an edge, the image and the cursor both shift by 25, so the image
		// pixel under the cursor stays the same. Example: on a 240-wide canvas, cursorX 232 with
		// scrollX 0 becomes cursorX 207 with scrollX -25, and 232 - 0 = 207 - (-25).
		if (cursorX > (canvasWidth - 10)) {
			scrollX = scrollX - 25;
			cursorX = cursorX - 25;
		}
		if (cursorX < 10) {
			scrollX = scrollX + 25;
			cursorX = cursorX + 25;
		}
		if (cursorY > (canvasHeight - 10)) {
			scrollY = scrollY - 25;
			cursorY = cursorY - 25;
		}
		if (cursorY < 10) {
			scrollY = scrollY + 25;
			cursorY = cursorY + 25;
		}

		if (drawing) {
			g.setColor(drawColor);

			g.setStrokeStyle(strokeStyle);

			// Ruling pen drawing
			if (toolMode == 1) {
				g.setStrokeStyle(Graphics.SOLID);
				ImageFilters.drawSquareLine(g, startX + scrollX, startY + scrollY, cursorX,
						cursorY, ColorSettings.penWidth);
				g.setStrokeStyle(strokeStyle);
			}

			// Connected line drawing
			if (toolMode == 2) {
				ImageFilters.drawSquareLine(g, startX + scrollX, startY + scrollY, cursorX,
						cursorY, ColorSettings.penWidth);
			}

			// Brush tool
			if (toolMode == 3 && drawing) {
				bufferGraphics.setStrokeStyle(Graphics.SOLID);
				if (brushShape == 0) {
					bufferGraphics.drawLine(cursorX - scrollX, cursorY - scrollY, cursorX - scrollX, cursorY - scrollY);
				}
				else {
					for (int i=0; i<brushMask.length; i++) {
						for (int j=0; j<brushMask[0].length; j++) {
							if (brushMask[i][j] == 1) {
								bufferGraphics.drawLine(cursorX - scrollX + i, cursorY - scrollY + j, 
										cursorX - scrollX + i, cursorY - scrollY + j);
							}
						}
					}
				}
				bufferGraphics.setStrokeStyle(strokeStyle);
			}

			// Rect/square tool drawing
			if (toolMode == 4) {
				// The shape* helpers give the rectangle between start and cursor in screen
				// coordinates, so the preview can be dragged in any direction.
				if (cornerRadius == 0) {
					//rectangle
					g.drawRect(shapeLeft(), shapeTop(), shapeRight() - shapeLeft(), shapeBottom() - shapeTop());
				} else {		
					//rounded corners
					g.drawRoundRect(shapeLeft(), shapeTop(), shapeRight() - shapeLeft(), shapeBottom() - shapeTop(),
							cornerRadius, cornerRadius);
				}
			}

			// Filled rect/square tool drawing
			if (toolMode == 5) {
				if (cornerRadius == 0) {
					g.fillRect(shapeLeft(), shapeTop(), shapeRight() - shapeLeft(), shapeBottom() - shapeTop());
				}
				g.fillRoundRect(shapeLeft(), shapeTop(), shapeRight() - shapeLeft(), shapeBottom() - shapeTop(),
						cornerRadius, cornerRadius);
			}

			// Circle/ellipse tool drawing
			if (toolMode == 6) {
				g.drawArc(shapeLeft(), shapeTop(), shapeRight() - shapeLeft(), shapeBottom() - shapeTop(),
						arcStart, arcSweep);
			}

			// Filled Circle/ellipse tool drawing
			if (toolMode == 7) {
				g.fillArc(shapeLeft(), shapeTop(), shapeRight() - shapeLeft(), shapeBottom() - shapeTop(),
						arcStart, arcSweep);
			}
			// Outline triangle tool drawing
			if (toolMode == 8) {
				// Before the second vertex, only the first edge follows the cursor; after it, all
				// three edges are drawn with the cursor as the third vertex.
				if (drawing && thirdPointSet == false) {
					g.drawLine(anchorX + scrollX, anchorY + scrollY, cursorX, cursorY);
				} else {
					ImageFilters.drawSquareLine(g, anchorX + scrollX, anchorY + scrollY, startX + scrollX, 
							startY + scrollY, ColorSettings.penWidth);
					ImageFilters.drawSquareLine(g, startX + scrollX, startY + scrollY, cursorX, cursorY,
							ColorSettings.penWidth);
					ImageFilters.drawSquareLine(g, cursorX, cursorY, anchorX + scrollX, anchorY + scrollY,
							ColorSettings.penWidth); 
				}
			}

			// Filled triangle tool drawing
			if (toolMode == 9) {
				if (drawing && thirdPointSet == false) {
					g.drawLine(anchorX + scrollX, anchorY + scrollY, cursorX, cursorY);
				} else {
					g.fillTriangle(anchorX + scrollX, anchorY + scrollY, startX + scrollX, 
							startY + scrollY, cursorX, cursorY);
				}
			}

			// Gradient fill tool drawing
			if (toolMode == 14) {
				if (horizontalGradient) {
					ImageFilters.drawHorizontalGradient(g, drawColor, backColor, shapeLeft(), 
							shapeTop(), shapeRight() - shapeLeft(), shapeBottom() - shapeTop());
				} else {
					ImageFilters.drawVerticalGradient(g, drawColor, backColor, shapeLeft(), 
							shapeTop(), shapeRight() - shapeLeft(), shapeBottom() - shapeTop());
				}
			}

			// Text tool drawing
			if (toolMode == 15) {
				// The text appears at the cursor, with the system font or the loaded font as
				// ColorSettings chooses.
				if (ColorSettings.useSystemFont) {
					g.setFont(ColorSettings.systemFont);
					g.drawString(ColorSettings.text, cursorX, cursorY, g.TOP | g.LEFT);
				} else {
					ColorSettings.loadedFont.setColor(drawColor);
					ColorSettings.loadedFont.drawString(g, cursorX, cursorY,
							ColorSettings.text);
				}
			}

			// Crop and copy tool drawing
			if (toolMode == 16) {
				// Dotted red selection box; the stroke style is restored afterwards for the
				// drawing that follows.
				g.setStrokeStyle(Graphics.DOTTED);
				g.setColor(0x00ff0000);
				g.drawRect(shapeLeft(), shapeTop(), (shapeRight() - shapeLeft()), (shapeBottom() - shapeTop()));
				g.setStrokeStyle(strokeStyle);
			}

			// Cut and paste tool drawing
			if (toolMode == 17) {
				if (thirdPointSet == false) { //selection is not available
					g.setStrokeStyle(Graphics.DOTTED);
					g.setColor(0x00ff0000);
					g.drawRect(shapeLeft(), shapeTop(), (shapeRight() - shapeLeft()), (shapeBottom() - shapeTop()));
					g.setStrokeStyle(strokeStyle);
				} else { //selection is available
					// Once the selection is captured, it is shown scaled nearest-neighbour to the
					// rectangle between the start point and the cursor, so moving the cursor
					// resizes the paste.
					g.drawImage(ImageFilters.resizeNearest(selectionImage, shapeRight() - shapeLeft(), shapeBottom() - shapeTop()), shapeLeft(), shapeTop(), g.TOP | g.LEFT);
				}
			}

			//checker pattern
			if (toolMode == 18) {
				ImageFilters.drawCheckerboard(g, shapeLeft(), shapeTop(), shapeRight() - shapeLeft(), shapeBottom() - shapeTop(), strokeWidth, 
						new int[] {drawColor, backColor});
			}

			if (toolMode == 19) { //bezier polygon
				// Each stored control point gets a 2x2 dot and a line to the next point; the last
				// stored point is then joined to the cursor.
				for (int i = 0; i < polyCount; i++) {
					g.fillRect(polyX[i] -1 + scrollX, polyY[i] -1 + scrollY, 2, 2);
					if (polyCount > 1 && i < polyCount -1 ) {
						g.drawLine(polyX[i] + scrollX, polyY[i] + scrollY,
								polyX[i + 1] + scrollX, polyY[i + 1] + scrollY);
					}
				}
				g.drawLine(polyX[polyCount-1] + scrollX, polyY[polyCount-1] + scrollY, cursorX, cursorY);
			}


		}

		// Draw stamp
		if (stampVisible) {
			g.setColor(drawColor);
			g.setStrokeStyle(strokeStyle);
			if (stampState == 1) { //solid color
				g.drawImage(stampImages[stampIndex - 1], cursorX, cursorY,
						g.TOP | g.LEFT);
			}
			if (stampState == 2) { //tinted
				g.drawImage(ImageFilters.tintImage(stampImages[stampIndex - 1], drawColor, backColor), cursorX, cursorY,
						g.TOP | g.LEFT);
			}
			if (stampState == 3) { //transparent
				g.drawImage(ImageFilters.shiftAlpha(stampImages[stampIndex - 1], 0, alphaLevel - 255),
						cursorX, cursorY, g.TOP | g.LEFT);
			}
		}

		// Draw the cursor; the eraser uses its own size.
		if (toolMode != 11) {
			drawCursor(g, pointSize);
		} else {
			drawCursor(g, eraserSize);
		}

		//Canvas magnifier
		if (zoomFactor >= 2) {
			int cropX = 0;
			int cropY = 0;
			try {
				// The buffer region shown is magnifierSize / zoomFactor pixels square, centred on
				// the cursor's image pixel and clamped inside the image. Example: size 80, zoom 4
				// gives a 20-pixel window; a cursor at image x 5 gives 5 - 10 = -5, clamped to 0.
				cropX = Math.min(Math.max(cursorX - scrollX - (magnifierSize / 2 / zoomFactor), 0), imageWidth - (magnifierSize / zoomFactor));
				cropY = Math.min(Math.max(cursorY - scrollY - (magnifierSize / 2 / zoomFactor), 0), imageHeight - (magnifierSize / zoomFactor));
				try {
					// createImage throws if the window reaches outside buffer. The retry raises
					// the zoom by 4 to take a smaller window, and if that also fails a blank image
					// is shown instead.
					magnifierImage = Image.createImage(buffer, cropX, cropY, (magnifierSize / zoomFactor), (magnifierSize / zoomFactor), Sprite.TRANS_NONE);
				} catch (Exception e) {
					try {				
						zoomFactor = zoomFactor + 4;
						magnifierImage = Image.createImage(buffer, cropX, cropY, (magnifierSize / zoomFactor), (magnifierSize / zoomFactor), Sprite.TRANS_NONE);
					} catch (Exception e2) {
						magnifierImage = Image.createImage(magnifierSize, magnifierSize);
					}
				}
				int selectedColor;
				if (useAltColor) {
					selectedColor = 0xff000000 | ColorSettings.cursorColor;
				} else {
					selectedColor = 0xffff0000;
				}
				// Only when the cursor is over the image is its pixel marked inside the crop, at
				// the crop-relative position, before the crop is scaled up.
				if (cursorX - scrollX >= 0 && cursorX - scrollX < imageWidth && cursorY - scrollY >= 0 && cursorY - scrollY < imageHeight) {
					magnifierImage = ImageFilters.setPixel(magnifierImage, cursorX - scrollX - cropX, cursorY - scrollY - cropY, selectedColor);
				}					
				magnifierImage = ImageFilters.resizeNearest(magnifierImage, magnifierSize, magnifierSize);
				// The magnifier opacity setting is a percentage turned into an alpha shift. 100
				// gives 0, and 50 gives 127-255 = -128.
				magnifierImage = ImageFilters.shiftAlpha(magnifierImage, 0, ((ColorSettings.magnifierOpacity * 255) / 100) - 255);
			} catch (Exception ex) {
				ex.printStackTrace();
				magnifierImage = Image.createImage(magnifierSize, magnifierSize);
			}

			g.setColor(drawColor);
			// The frame and the magnified view sit in the top-right corner, just below the bar
			// height that LabelPainter reports.
			g.drawRect(canvasWidth - 1 - magnifierImage.getWidth(), LabelPainter.getBarHeight() - 1, magnifierImage.getWidth() + 2,magnifierImage.getHeight() + 2);
			g.drawImage(magnifierImage, canvasWidth, LabelPainter.getBarHeight(), Graphics.TOP | Graphics.RIGHT);
		}

		frameTime = System.currentTimeMillis();

		// Command mode lasts about a second after # is pressed, whether or not a command key
		// follows.
		if (frameTime - commandStartTime > 1000) {commandMode = false;}

		// With the menu message up, previewMode switches to the brush screen; otherwise the title
		// bar is drawn until 5000 ms after pressStartTime.
		if (showMessage) {
			if (previewMode) {
				PPM.dsp.setCurrent(new BrushCanvas(PPM.midlet.ins, toolNames, 1));
			} else {
				LabelPainter.drawTitleBar(g, Main.Strings.strings[28], Main.Strings.strings[29]);
				timerNow = System.currentTimeMillis();
				if (timerNow - pressStartTime > 5000) {
					showMessage = false;
				}
			}
		}
		int firstCoordinate;
		// The coordinates shown are image coordinates, counted from 1 when
		// ColorSettings.coordinatesFromOne is set; a tool name starting with "+" means a shape is
		// in progress.
		if (ColorSettings.coordinatesFromOne) {firstCoordinate = 1;} else {firstCoordinate = 0;}
		if (drawing) {
			LabelPainter.drawInfoBar(g, "+"+toolNames[toolMode], cursorX - scrollX + firstCoordinate, cursorY - scrollY + firstCoordinate);
		} else {
			LabelPainter.drawInfoBar(g, toolNames[toolMode], cursorX - scrollX + firstCoordinate, cursorY - scrollY + firstCoordinate);
		}
		// Asking for the next frame from inside paint keeps frames coming, which held-key
		// movement, the previews and the timeouts all rely on.
		repaint();
	}

	// Draw with the currently selected tool.
	private void commitTool(int mode) {
		// Stamps are checked before the tool: with a stamp visible, a press places it at the
		// cursor's image position and then hides the stamp, so each stamp is placed once.
		bufferGraphics.setColor(drawColor);
		bufferGraphics.setStrokeStyle(strokeStyle);

		// Stamps
		if (stampState == 1 && stampVisible) { //solid color
			pushUndo();
			bufferGraphics.drawImage(stampImages[stampIndex - 1], cursorX - scrollX, cursorY - scrollY, 
					Graphics.TOP | Graphics.LEFT);
			stampState = 0;
			stampVisible = false;
			return;
		}
		if (stampState == 2 && stampVisible) { //tinted
			pushUndo();
			bufferGraphics.drawImage(ImageFilters.tintImage(stampImages[stampIndex - 1], drawColor, backColor), cursorX - scrollX, cursorY - scrollY, 
					Graphics.TOP | Graphics.LEFT);
			stampState = 0;
			stampVisible = false;
			return;
		}

		if (stampState == 3 && stampVisible) { //transparent
			pushUndo();
			bufferGraphics.drawImage(ImageFilters.shiftAlpha(stampImages[stampIndex - 1], 0, alphaLevel - 255), cursorX - scrollX, cursorY - scrollY, 
					Graphics.TOP | Graphics.LEFT);
			stampState = 0;
			stampVisible = false;
			return;
		}

		// Pen tool
		if (mode == 0) {
			// The pen draws one dot, or the brush mask, at the cursor on each press, with a
			// snapshot before each dot.
			bufferGraphics.setStrokeStyle(Graphics.SOLID);
			pushUndo();
			if (brushShape == 0) {
				ImageFilters.drawSolidLine(drawColor, cursorX - scrollX, cursorY - scrollY,
						cursorX - scrollX, cursorY - scrollY, bufferGraphics);
			}
			else {

				for (int i=0; i<brushMask.length; i++) {
					for (int j=0; j<brushMask[0].length; j++) {
						if (brushMask[i][j] == 1) {
							bufferGraphics.drawLine(cursorX - scrollX + i, cursorY - scrollY + j, 
									cursorX - scrollX + i, cursorY - scrollY + j);
						}
					}
				}
			}
			bufferGraphics.setStrokeStyle(strokeStyle);

			return;
		}

		// Ruling pen tool
		if (mode == 1 && drawing == true) {
			pushUndo();
			ImageFilters.drawSquareLine(bufferGraphics, startX, startY, cursorX - scrollX,
					cursorY - scrollY, ColorSettings.penWidth);
			drawing = false;
			return;
		} else if (mode == 1 && drawing == false) {
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			drawing = true;
			return;
		}

		// Connected line tool
		if (mode == 2 && drawing == true) {
			pushUndo();
			ImageFilters.drawSquareLine(bufferGraphics, startX, startY,
					cursorX - scrollX, cursorY - scrollY, ColorSettings.penWidth);
			drawing = true;
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			return;
		} else if (mode == 2 && drawing == false) {
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			drawing = true;
			return;
		}

		// Brush tool
		if (mode == 3) {
			// The snapshot is taken only when the brush goes down, so a whole brush stroke undoes
			// in one step.
			if (drawing == false) {pushUndo();}

			drawing = !drawing;
			return;
		}

		// Rect/square tool
		if (mode == 4 && drawing == true) {
			pushUndo();		
			if (cornerRadius == 0) {
				bufferGraphics.drawRect(selectLeft(), selectTop(), selectRight() - selectLeft(), selectBottom() - selectTop());
			} else {
				bufferGraphics.drawRoundRect(selectLeft(), selectTop(), selectRight() - selectLeft(), selectBottom() - selectTop(), cornerRadius, cornerRadius);
			}
			drawing = false;
			return;
		} else if (mode == 4 && drawing == false) {
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			drawing = true;
			return;
		}

		// Filled rect/square tool
		if (mode == 5 && drawing == true) {
			pushUndo();
			if (cornerRadius == 0) {
				bufferGraphics.fillRect(selectLeft(), selectTop(), selectRight() - selectLeft(), selectBottom() - selectTop());
			} else {
				bufferGraphics.fillRoundRect(selectLeft(), selectTop(), selectRight() - selectLeft(), selectBottom() - selectTop(), 
						cornerRadius, cornerRadius);
			}
			drawing = false;
			return;
		} else if (mode == 5 && drawing == false) {
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			drawing = true;
			return;
		}

		// Circle/ellipse tool
		if (mode == 6 && drawing == true) {
			pushUndo();			
			bufferGraphics.drawArc(selectLeft(), selectTop(), selectRight() - selectLeft(), selectBottom() - selectTop(), 
					arcStart, arcSweep);
			drawing = false;
			return;
		} else if (mode == 6 && drawing == false) {
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			drawing = true;
			return;
		}

		// Filled circle/ellipse tool
		if (mode == 7 && drawing == true) {
			pushUndo();			
			bufferGraphics.fillArc(selectLeft(), selectTop(), selectRight() - selectLeft(), selectBottom() - selectTop(),
					arcStart, arcSweep);
			drawing = false;
			return;
		} else if (mode == 7 && drawing == false) {
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			drawing = true;
			return;
		}

		// Outline triangle tool
		if (mode == 8 && drawing == true && thirdPointSet == true) {
			pushUndo();			
			ImageFilters.drawSquareLine(bufferGraphics, anchorX, anchorY, startX, 
					startY, ColorSettings.penWidth);
			ImageFilters.drawSquareLine(bufferGraphics, startX, startY, cursorX - scrollX, cursorY - scrollY,
					ColorSettings.penWidth);
			ImageFilters.drawSquareLine(bufferGraphics, cursorX - scrollX, cursorY - scrollY, anchorX, anchorY, 
					ColorSettings.penWidth); 
			thirdPointSet = false;
			drawing = false;
			return;
		} else if (mode == 8 && drawing == false && thirdPointSet == false) {
			anchorX = cursorX - scrollX; //set first vertex
			anchorY = cursorY - scrollY;
			drawing = true;
			return;
		} else if (mode == 8 && drawing == true && thirdPointSet == false) {
			startX = cursorX - scrollX; //set second vertex
			startY = cursorY - scrollY;
			thirdPointSet = true;
			return;
		}

		// Filled triangle tool
		if (mode == 9 && drawing == true && thirdPointSet == true) {
			pushUndo();			
			bufferGraphics.fillTriangle(anchorX, anchorY, startX, startY, cursorX - scrollX, cursorY - scrollY);
			thirdPointSet = false;
			drawing = false;
			return;
		} else if (mode == 9 && drawing == false && thirdPointSet == false) {
			anchorX = cursorX - scrollX; //set first vertex
			anchorY = cursorY - scrollY;
			drawing = true;
			return;
		}else if (mode == 9 && drawing == true && thirdPointSet == false) {
			startX = cursorX - scrollX; //set second vertex
			startY = cursorY - scrollY;
			thirdPointSet = true;
			return;
		}

		// Flood fill tool
		if (mode == 10) {
			// The fill result is copied into a new blank image, and bufferGraphics is taken from
			// that image before it becomes buffer, so later drawing goes to the new buffer. This
			// path passes -1991 where the 7-key fill passes floodTolerance.
			pushUndo();
			Image filterImage = ImageFilters.floodFill(buffer, cursorX - scrollX, cursorY - scrollY,
					0, drawColor, -1991);
			Image newBuffer = Image.createImage(filterImage.getWidth(), filterImage.getHeight());
			bufferGraphics = newBuffer.getGraphics();
			bufferGraphics.drawImage(filterImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			buffer = newBuffer;
			return;
		}

		// Eraser tool
		if (mode == 11) {
			pushUndo();
			// An eraserSize square centred on the cursor, clamped inside the image, is run through
			// effect 5 and drawn back over a copy of buffer. Example: size 5 with image x 1 gives
			// 1 - 2 = -1, clamped to 0.
			int cropX = Math.min(Math.max(cursorX - scrollX - (eraserSize / 2), 0), imageWidth - eraserSize);
			int cropY = Math.min(Math.max(cursorY - scrollY - (eraserSize / 2), 0), imageHeight - eraserSize);
			Image filterImage = Image.createImage(buffer, cropX, cropY, eraserSize, eraserSize, Sprite.TRANS_NONE);
			Image newBuffer = Image.createImage(buffer.getWidth(), buffer.getHeight());
			bufferGraphics = newBuffer.getGraphics();
			bufferGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.drawImage(ImageFilters.applyEffect(filterImage, 5), cropX, cropY, Graphics.TOP | Graphics.LEFT);
			buffer = newBuffer;
			return;
		}

		// Color selection tool
		if (mode == 12) {
			sampleColor();
			return;
		}

		// Spray gun
		if (mode == 13) {
			pushUndo();
			// The offsets come from (nextInt() % pointSize) / 2, which may be negative. With
			// pointSize 4 the remainder is from -3 to 3, so each dot lands within 1 pixel of the
			// cursor on each axis.
			Random r = new Random();

			for (int i = 0; i < sprayCount; i++) {
				int pointX = r.nextInt() % pointSize / 2;
				int pointY = r.nextInt() % pointSize / 2;
				bufferGraphics.drawLine(cursorX - scrollX + pointX, cursorY - scrollY + pointY, cursorX - scrollX + pointX, cursorY - scrollY + pointY);
			}
			return;
		}

		// Gradient fill tool
		if (mode == 14 && drawing == true) {
			pushUndo();
			if (horizontalGradient) {
				ImageFilters.drawHorizontalGradient(bufferGraphics, drawColor, backColor, selectLeft(), 
						selectTop(), selectRight() - selectLeft(), selectBottom() - selectTop());
			} else {
				ImageFilters.drawVerticalGradient(bufferGraphics, drawColor, backColor, selectLeft(),
						selectTop(), selectRight() - selectLeft(), selectBottom() - selectTop());
			}
			drawing = false;
			return;
		} else if (mode == 14 && drawing == false) {
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			drawing = true;
			return;
		}

		// Text tool
		if (mode == 15 && drawing == true) {
			pushUndo();
			if (ColorSettings.useSystemFont) {
				bufferGraphics.setFont(ColorSettings.systemFont);
				bufferGraphics.drawString(ColorSettings.text, cursorX - scrollX,
						cursorY - scrollY, Graphics.TOP | Graphics.LEFT);
			} else {
				ColorSettings.loadedFont.setColor(drawColor);
				ColorSettings.loadedFont.drawString(bufferGraphics, cursorX - scrollX, cursorY - scrollY, 
						ColorSettings.text);
			}
			drawing = false;
			return;
		} else if (mode == 15 && drawing == false) {
			// The first press opens text input. The preview then shows ColorSettings.text
			// at the cursor, and the next press draws it into the image.
			new TextInputScreen();
			drawing = true;
			return;
		}

		// Crop and copy tool
		if (mode == 16 && drawing == true) {
			// The copy's top-left is kept in ColorSettings so that the 7-key gradient can draw its
			// result back at the same place.
			ColorSettings.clipboardX = selectLeft();
			ColorSettings.clipboardY = selectTop();

			try {
				hasClipboard = true;
				// The +1 includes both corner pixels: start x 10 with cursor x 12 gives width 3.
				// If createImage throws, no clipboard is kept.
				clipboard = Image.createImage(buffer, selectLeft(), selectTop(), selectRight() - selectLeft() + 1, selectBottom() - selectTop() + 1, Sprite.TRANS_NONE);
			} catch (Exception e) {
				clipboard = null;
				hasClipboard = false;
			}

			drawing = false;
			return;
		} else if (mode == 16 && drawing == false) {
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			drawing = true;
			return;
		}

		// Cut and paste tool
		if (mode == 17 && drawing && thirdPointSet) {
			pushUndo();
			bufferGraphics.drawImage(ImageFilters.resizeNearest(
						selectionImage,
						selectRight() - selectLeft(),
						selectBottom() - selectTop()),
					selectLeft(),
					selectTop(),
					Graphics.TOP | Graphics.LEFT);
			selectionImage = null;
			thirdPointSet = false;
			drawing = false;						
			return;
		} else if (mode == 17 && drawing && thirdPointSet == false) {
			try {
				thirdPointSet = true;
				selectionImage = Image.createImage(
						buffer,
						selectLeft(),
						selectTop(),
						selectRight() - selectLeft() + 1,
						selectBottom() - selectTop() + 1,
						Sprite.TRANS_NONE);
				thirdPointSet = true;
			} catch (Exception e) { //image exception
				selectionImage = null;
				thirdPointSet = false;
				drawing = false;
			}
			return;
		} else if (mode == 17 && drawing == false && thirdPointSet == false) {
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			drawing = true;
			return;
		}

		// Checker/bitmap pattern
		if (mode == 18 && drawing == true) {
			pushUndo();
			ImageFilters.drawCheckerboard(bufferGraphics, selectLeft(), selectTop(), selectRight() - selectLeft(), 
					selectBottom() - selectTop(), strokeWidth, new int[] {drawColor, backColor}); 
			drawing = false;
			return;
		} else if (mode == 18 && drawing == false) {
			startX = cursorX - scrollX;
			startY = cursorY - scrollY;
			drawing = true;
			return;
		}


		//bezier polygon
		if (mode == 19) { 

			// Four presses: the first stores point 0 and sets drawing, the next two store points 1
			// and 2, and the fourth stores point 3, draws the curve and resets polyCount.
			if (drawing == true && polyCount == 3) {
				pushUndo();
				polyX[polyCount] = cursorX - scrollX;
				polyY[polyCount] = cursorY - scrollY;
				ImageFilters.drawBezierCurve(bufferGraphics, polyX, polyY);
				polyCount = 0;
				drawing = false; 
			} else if (drawing == true && polyCount < 3) {
				if (polyCount < 4) {  
					polyX[polyCount] = cursorX - scrollX;
					polyY[polyCount] = cursorY - scrollY;
					polyCount++;
				}				
			} else if (drawing == false ) {
				polyX[polyCount] = cursorX - scrollX;
				polyY[polyCount] = cursorY - scrollY;
				polyCount++;
				drawing = true;
			}
			return;
		}
	}

	// Draw the cursor in the selected shape.
	private void drawCursor(Graphics g, int size) {
		// size is the arm length of the crosshair and the diameter of the circle and square
		// shapes; the crosshair arms leave the centre pixel empty.
		if (cursorShape == 0) { // crosshair
			g.setColor(ColorSettings.cursorColor);
			g.drawLine(cursorX + 1, cursorY, cursorX + size, cursorY);
			g.drawLine(cursorX - size, cursorY, cursorX - 1, cursorY);
			g.drawLine(cursorX, cursorY - size, cursorX, cursorY - 1);
			g.drawLine(cursorX, cursorY + 1, cursorX, cursorY + size);
		}
		if (cursorShape == 1) { // dot
			if (useAltColor) {
				g.setColor(ColorSettings.cursorColor);
			} else {
				g.setColor(0x00ff0000);
			}
			g.drawLine(cursorX, cursorY, cursorX, cursorY);
		}
		if (cursorShape == 2) { // arc (circle)
			g.setColor(ColorSettings.cursorColor);
			g.drawArc(cursorX - (size / 2), cursorY - (size / 2), size, size, 0, 360);	
		}
		if (cursorShape == 3) { // square
			g.setColor(ColorSettings.cursorColor);
			g.drawRect(cursorX - (size / 2), cursorY - (size / 2), size, size);			
		}
	}

	/*** Input events ***/
	public final void keyRepeated(int key) {
		// Repeat events set the held-movement flags that paint applies on every frame, and
		// keyReleased clears them. Keys 7, 9, 1 and 3 set two flags for a diagonal.
		int gameAction = getGameAction(key);

		//Up
		if (gameAction == Canvas.UP) {
			moveUp = true;
			return;
		}

		//Down
		if (gameAction == Canvas.DOWN) {
			moveDown = true;
			return;
		}

		//Left
		if (gameAction == Canvas.LEFT) {
			moveLeft = true;
			return;
		}

		//Right
		if (gameAction == Canvas.RIGHT) {
			moveRight = true;
			return;
		}

		if (key == Canvas.KEY_NUM7) {
			moveDown = true;
			moveLeft = true;
			return;
		}

		if (key == Canvas.KEY_NUM9) {
			moveDown = true;
			moveRight = true;
			return;
		}

		if (key == Canvas.KEY_NUM1) {
			// With the transparent stamp shown, keys 1 and 3 change its opacity instead of moving,
			// wrapping from 0 to 255 and from 255 to 0.
			if (stampState != 3) {
				moveUp = true;
				moveLeft = true;
				return;
			} else {
				alphaLevel--;
				if (alphaLevel < 0) {
					alphaLevel = 255;
				}
				return;
			}
		}

		if (key == Canvas.KEY_NUM3) {
			if (stampState != 3) {
				moveUp = true;
				moveRight = true;
				return;
			} else {
				alphaLevel++;
				if (alphaLevel > 255) {
					alphaLevel = 0;
				}
				return;
			}
		}

		//Options screen
		if (key == Canvas.KEY_STAR) {
			PPM.dsp.setCurrent(new OptionsScreen());
		}
	}

	public final void keyReleased(int key) {
		// Release clears the same flags as the matching repeat, so the cursor stops when the key
		// is let go.
		int gameAction = getGameAction(key);

		//Up
		if (gameAction == Canvas.UP) {
			moveUp = false;
			return;
		}

		//Down
		if (gameAction == Canvas.DOWN) {
			moveDown = false;
			return;
		}

		//Left
		if (gameAction == Canvas.LEFT) {
			moveLeft = false;
			return;
		}

		//Right
		if (gameAction == Canvas.RIGHT) {
			moveRight = false;
			return;
		}

		if (key == Canvas.KEY_NUM7) {
			moveDown = false;
			moveLeft = false;
			return;
		}

		if (key == Canvas.KEY_NUM9) {
			moveDown = false;
			moveRight = false;
			return;
		}

		if (key == Canvas.KEY_NUM1) {
			moveUp = false;
			moveLeft = false;
			return;
		}

		if (key == Canvas.KEY_NUM3) {
			moveUp = false;
			moveRight = false;
			return;
		}
		if (key == Canvas.KEY_STAR) {
			PPM.dsp.setCurrent(new ColorPickerCanvas());
		}
	}

	public final void keyPressed(int key) {
		// The order of checks matters: command mode first, then the device soft keys, then
		// movement and the number keys.
		int game = getGameAction(key);

		//Run command. 
		if (commandMode) {
			// Only #, 1 and 2 act in command mode. Any other key is swallowed while command mode
			// stays on until paint's timeout.
			switch (key) {
				case Canvas.KEY_POUND:
					commandMode = false;
					// As from the soft key: the menu works on the clipboard when there is one.
					PPM.dsp.setCurrent(new EditorScreen((byte) 1, this, hasClipboard ? clipboard : buffer));
					break;
				case Canvas.KEY_NUM1:
					sampleColor();
					commandMode = false;
					return;
				case Canvas.KEY_NUM2:
					// Swap the drawing and background colors
					int tempColorA = backColor;
					// Swap: the background becomes the color held in the ColorSettings channels,
					// and the old background becomes drawColor, with its channels copied back into
					// ColorSettings.
					backColor = ImageFilters.packArgb(ColorSettings.alpha,
							ColorSettings.red, ColorSettings.green,
							ColorSettings.blue);
					ColorSettings.alpha = ImageFilters.getChannel(tempColorA,
							'a');
					ColorSettings.red = ImageFilters.getChannel(tempColorA,
							'r');
					ColorSettings.green = ImageFilters.getChannel(tempColorA,
							'g');
					ColorSettings.blue = ImageFilters.getChannel(tempColorA,
							'b');
					drawColor = tempColorA;
					commandMode = false;
					return;
			}
			return;
		}

		//Skip preview
		if (key == Main.DeviceConfig.keyMenu && showMessage) {
			// Toggles whether the menu goes to the brush screen; turning preview off restarts the
			// 5-second title timer.
			previewMode = !previewMode;
			if (!previewMode) {
				pressStartTime = System.currentTimeMillis();
			}
			return;
		} else if (key == Main.DeviceConfig.keyUndo) {
			//Undo
			if (undoIndex > 0 && ColorSettings.undoEnabled) {
				// The index is stepped back first, so the slot restored is the snapshot pushUndo
				// took before the latest edit. It is copied into a new image, and the size is
				// restored with it.
				undoIndex--;
				Image newBuffer = Image.createImage(undoImages[undoIndex].getWidth(), undoImages[undoIndex].getHeight());
				bufferGraphics = newBuffer.getGraphics();
				bufferGraphics.drawImage(undoImages[undoIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
				buffer = newBuffer;
				imageWidth = newBuffer.getWidth();
				imageHeight = newBuffer.getHeight();
			}
			return;
		} else if (key == Main.DeviceConfig.keyCancel) {		
			// Cancel the current shape
			drawing = false;
			thirdPointSet = false;
			polyCount = 0;
			return;
		} else if (key == Main.DeviceConfig.keyEdit && showMessage) {
			// Open the editor with the clipboard or the whole image
			if (hasClipboard) {
				PPM.dsp.setCurrent(new EditorScreen((byte) 1, this, clipboard));
			} else {
				PPM.dsp.setCurrent(new EditorScreen((byte) 1, this, buffer));
			}
			return;
		} else if ((key == Main.DeviceConfig.keyMenu || key == Main.DeviceConfig.keyEdit) && !showMessage) {
			showMessage = !showMessage;
			//Skip preview
			if (!previewMode && showMessage) { 
				pressStartTime = System.currentTimeMillis();
			}
			return;
		}

		//Cursor Movement
		//Up
		if (game == Canvas.UP) {
			// A single press moves the cursor by moveStep; as with held keys, the bounds test runs
			// before the step.
			if (cursorY >= 0 && cursorY <= canvasHeight) {
				cursorY = cursorY - moveStep;
			}
			return;
		} else if (game == Canvas.DOWN) {
			if (cursorY >= 0 && cursorY <= canvasHeight) {
				cursorY = cursorY + moveStep;
			}
			return;
		} else if (game == Canvas.LEFT) {
			if (cursorX >= 0 && cursorX <= canvasWidth) {
				cursorX = cursorX - moveStep;
			}
			return;
		} else if (game == Canvas.RIGHT) {
			if (cursorX >= 0 && cursorX <= canvasWidth) {
				cursorX = cursorX + moveStep;
			}
			return;
		} else if (key == Canvas.KEY_NUM1) {
			if (stampState == 3) {
				alphaLevel--;
				if (alphaLevel < 0) {
					alphaLevel = 255;
				}
				return;
			} else {
				if (cursorY >= 0 && cursorY <= canvasHeight) {
					cursorY = cursorY - moveStep;
				}

				if (cursorX >= 0 && cursorX <= canvasWidth) {
					cursorX = cursorX - moveStep;
				}
				return;
			}
		} else if (key == Canvas.KEY_NUM7) {
			if (stampState == 1 || stampState == 2 || stampState == 3) {
				// Previous stamp
				if (stampIndex > 1 && (stampImages[stampIndex - 2] != null)) {
					stampIndex--;
				}
				return;
			} else if (toolMode == 10) {
				// With the flood-fill tool, 7 fills using floodTolerance.
				pushUndo();
				Image filterImage = ImageFilters.floodFill(buffer, cursorX - scrollX, cursorY - scrollY,
						0, drawColor, floodTolerance);
				Image newBuffer = Image.createImage(filterImage.getWidth(), filterImage.getHeight());
				bufferGraphics = newBuffer.getGraphics();
				bufferGraphics.drawImage(filterImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				buffer = newBuffer;
				return;	
			} else if (toolMode == 14) {
				// With the gradient tool, 7 runs the linear gradient fill from the pixel under the
				// cursor: over the clipboard image, which is drawn back at its copy position, or
				// over the whole buffer when there is no clipboard.
				pushUndo();
				Image gradientImage = null;
				if (hasClipboard) {
					gradientImage = ImageFilters.fillLinearGradient(clipboard, ImageFilters.getPixel(buffer, cursorX - scrollX, cursorY - scrollY),
							0, 0, clipboard.getWidth(), clipboard.getHeight(), drawColor, backColor); 
				} else {
					gradientImage = ImageFilters.fillLinearGradient(buffer, ImageFilters.getPixel(buffer, cursorX - scrollX, cursorY - scrollY),
							0, 0, canvasWidth, canvasHeight, drawColor, backColor);
				}

				Image newBuffer = Image.createImage(buffer.getWidth(), buffer.getHeight());
				bufferGraphics = newBuffer.getGraphics();
				if (hasClipboard) {
					bufferGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawImage(gradientImage, ColorSettings.clipboardX, ColorSettings.clipboardY, Graphics.TOP | Graphics.LEFT);

				} else {
					bufferGraphics.drawImage(gradientImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}

				buffer = newBuffer;
				return;
			} else {
				if (cursorY >= 0 && cursorY <= canvasHeight) {
					cursorY = cursorY + moveStep;
				}

				if (cursorX >= 0 && cursorX <= canvasWidth) {
					cursorX = cursorX - moveStep;
				}
				return;
			}
		} else if (key == Canvas.KEY_NUM9) {
			if (stampState == 1 || stampState == 2 || stampState == 3) {
				// Next stamp
				if (stampIndex < (stampImages.length) && (stampImages[stampIndex] != null)) {
					stampIndex++;
				}
				return;
			} else if (toolMode == 18) {
				// With the checker tool, 9 advances angle by 2 degrees and wraps to 0 past 359.
				angle = angle + 2;
				if (angle > 359) {
					angle = 0;
					return;
				}
			} else {
				if (cursorY >= 0 && cursorY <= canvasHeight) {
					cursorY = cursorY + moveStep;
				}

				if (cursorX >= 0 && cursorX <= canvasWidth) {
					cursorX = cursorX + moveStep;
				}
				return;
			}
		} else if (key == Canvas.KEY_NUM3) {
			if (stampState == 3) {
				alphaLevel++;
				if (alphaLevel > 255) {
					alphaLevel = 0;
				}
				return;
			} else {
				if (cursorY >= 0 && cursorY <= canvasHeight) {
					cursorY = cursorY - moveStep;
				}

				if (cursorX >= 0 && cursorX <= canvasWidth) {
					cursorX = cursorX + moveStep;
				}
				return;
			}
		} else if (key == Canvas.KEY_NUM5 || key == -5) { //Draws/ Fires.

			// 5, or key code -5, runs the current tool at the cursor.
			commitTool(toolMode);
			return;
		} else if (key == Canvas.KEY_POUND) { //Command mode. 
			commandMode = true;
			commandStartTime = System.currentTimeMillis();
			return;
		} else if (key == Canvas.KEY_NUM0 || key == Main.DeviceConfig.keyZoomIn) { //Zoom in.
			// Zoom in wraps 9 back to 1, which turns the magnifier off; zoom out from 1 gives 0,
			// which wraps to 9.
			zoomFactor++;
			if (zoomFactor > 9) {
				zoomFactor = 1;
			} else {
				return;
			}
		} else if (key == Main.DeviceConfig.keyZoomOut) { //Zoom out.
			zoomFactor--;
			if (zoomFactor < 1) {
				zoomFactor = 9;
			}
		}		 
	}

	// Pointer input
	protected final void pointerDragged(int pointerX, int pointerY) {
		// The pointer moves the cursor straight to its screen position; drawing waits for the
		// release.
		cursorX = pointerX;
		cursorY = pointerY;
		dragged = true;
	}

	protected final void pointerPressed(int pointerX, int pointerY) {	
		System.out.println(pointerX + " " + pointerY);
		dragged = false;
		// Taps in the 10-pixel bottom-right corner open the editor on the clipboard or the
		// picture, taps in the bottom-left corner open the brush screen, and any other tap moves
		// the cursor and runs the tool.
		if ((pointerX > (canvasWidth - 10)) && (pointerY > (canvasHeight - 10))) {
			if (hasClipboard) {
				PPM.dsp.setCurrent(new EditorScreen((byte) 1, this, clipboard));
			} else {				
				PPM.dsp.setCurrent(new EditorScreen((byte) 1, this, buffer));
			}
			return;
		} else if ((pointerX < 10) && (pointerY > (canvasHeight - 10))) {
			PPM.dsp.setCurrent(new BrushCanvas(PPM.midlet.ins, toolNames, 1));


			return;
		}

		cursorX = pointerX;
		cursorY = pointerY;
		commitTool(toolMode);
	}

	/**
	 * After a drag, release also runs the tool. A drag therefore starts a two-point tool on press
	 * and finishes it where the pointer lifts; a tap runs the tool once, on press.
	 */
	protected final void pointerReleased(int pointerX, int pointerY) {
		cursorX = pointerX;
		cursorY = pointerY;
		if (dragged) {
			commitTool(toolMode);
		}
	}

	// Get color from the selected pixel.
	private void sampleColor() {
		// Reads the pixel under the cursor in image coordinates and splits it into the
		// ColorSettings channels, so the color settings hold the picked color.
		drawColor = ImageFilters.getPixel(buffer, cursorX - scrollX, cursorY - scrollY);

		ColorSettings.alpha = ImageFilters.getChannel(drawColor, 'a');
		ColorSettings.red = ImageFilters.getChannel(drawColor, 'r');
		ColorSettings.green = ImageFilters.getChannel(drawColor, 'g');
		ColorSettings.blue = ImageFilters.getChannel(drawColor, 'b');	
	}

	/**
	 * Larger of the start x and the cursor's image x.
	 */
	private int selectRight() {
		if (cursorX - scrollX > startX) {
			return (cursorX - scrollX);
		} else {
			return startX;
		}
	}

	/**
	 * Smaller of the start x and the cursor's image x.
	 */
	private int selectLeft() {
		if (cursorX - scrollX < startX) {
			return (cursorX - scrollX);
		} else {
			return startX;
		}
	}

	/**
	 * Smaller of the start y and the cursor's image y.
	 */
	private int selectTop() {
		if (cursorY - scrollY < startY) {
			return (cursorY - scrollY);
		} else {
			return startY;
		}

	}

	/**
	 * Larger of the start y and the cursor's image y.
	 */
	private int selectBottom() {
		if (cursorY - scrollY > startY) {
			return (cursorY - scrollY);
		} else {
			return startY;
		}
	}

	/**
	 * The shape* helpers give the same bounds in screen coordinates by adding the scroll offset to
	 * the start point, for previews drawn on the screen graphics.
	 */
	private int shapeRight() {
		if (cursorX > startX + scrollX) {
			return cursorX;
		} else {
			return startX + scrollX;
		}
	}

	private int shapeLeft() {
		if (cursorX < startX + scrollX) {
			return cursorX;
		} else {
			return startX + scrollX;
		}
	}

	private int shapeTop() {
		if (cursorY < startY + scrollY) {
			return cursorY;
		} else {
			return startY + scrollY;
		}

	}

	private int shapeBottom() {
		if (cursorY > startY + scrollY) {
			return cursorY;
		} else {
			return startY + scrollY;
		}

	}

	public static void setImage(Image newImage) {
		// The new picture is copied into a new blank image, and bufferGraphics is taken from it,
		// so later drawing lands in the new buffer and the image size follows the new picture. The
		// clipboard is dropped, while the undo ring is kept.
		Image newBuffer = Image.createImage(newImage.getWidth(), newImage.getHeight());
		bufferGraphics = newBuffer.getGraphics();
		bufferGraphics.drawImage(newImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		buffer = newBuffer;
		imageWidth = newImage.getWidth();
		imageHeight = newImage.getHeight();
		clearClipboard();
		System.gc();	
	}

	/**
	 * Snapshots the buffer before an edit. It does nothing unless ColorSettings.undoEnabled is set,
	 * the same flag that decides whether initBuffer allocates undoImages, so the array is never
	 * touched while it is null.
	 */
	public static void pushUndo () {
		if (!ColorSettings.undoEnabled) {return;}
		// When the ring is full, every snapshot moves down one slot, dropping the oldest. Example
		// with frameCount 3: pushes fill slots 0, 1 and 2 and leave undoIndex at 3; the next push
		// shifts, sets undoIndex to 2, writes slot 2 and sets undoIndex back to 3.
		if (undoIndex > (ColorSettings.frameCount -1)) {
			for (int i = 0 ; i < ColorSettings.frameCount -1 ; i++) {
				undoImages[i] = undoImages[i + 1];
			}
			undoIndex--;
		}

		// The snapshot is effect 10 applied to buffer, not buffer itself, so later drawing does
		// not change it.
		undoImages[undoIndex] = ImageFilters.applyEffect(buffer, 10);
		undoIndex = undoIndex > (ColorSettings.frameCount -1) ? 0 : undoIndex + 1;
	}

	public static void pushStamp () {
		// Stores the clipboard at stampIndex and advances. When the last slot is used, the slots
		// shift down one, so the newest stamp ends at stampIndex - 1, where the 1-based stamp
		// lookup finds it. Example with 9 slots: writing at 8 shifts it to 7, and stampIndex ends
		// at 8.
		stampImages[stampIndex] = clipboard;
		stampsChanged = true;
		if ((stampIndex + 1) >= (stampImages.length)) {
			for (int i = 0 ; i < (stampImages.length -1) ; i++) {
				stampImages[i] = stampImages[i + 1];
			}
			stampIndex--;
		}

		stampIndex++;
	}

	public final void fillBackground() {
		pushUndo();
		bufferGraphics.setColor(backColor);
		// Without a clipboard the whole image is filled with backColor; with one, only the
		// rectangle between the start point and the cursor, inclusive of both corners.
		if (hasClipboard == false) {
			bufferGraphics.fillRect(0, 0, imageWidth, imageHeight); 
		} else {
			bufferGraphics.fillRect(selectLeft(), selectTop(), selectRight() - selectLeft() + 1, 
					selectBottom() - selectTop() + 1);
		}
	}

	public final void resetCanvas() {
		// Needs a clipboard image, since setImage reads its size. The picture becomes the
		// clipboard, and the cursor and scroll return to their starting values.
		pushUndo();
		setImage(clipboard);
		hasClipboard = false;
		stampsChanged = false;
		cursorX = 10;
		cursorY = 10;
		scrollX = 0;
		scrollY = 0;	
	}

	public static void clearClipboard() {
		clipboard = null;
		hasClipboard = false;
		// Dropping the reference and collecting lets the clipboard's memory be reclaimed.
		System.gc();
	}

	// Wipe stamps and clipboard.
	public static void clearStamps() {
		clipboard = null;
		for (int i = 0; i < stampImages.length; i++) {
			stampImages[i] = null;
		}
		stampIndex = 0;
		// No stamp is left to show.
		stampState = 0;
		stampVisible = false;
		hasClipboard = false;
		stampsChanged = false;
		System.gc();
	}

	// Append a stamp to the stamp array.
	public static void loadStamp(Image newStamp) {
		// A loaded stamp also becomes the clipboard, positioned at the image origin, and is stored
		// in the stamp slots the same way pushStamp stores one.
		ColorSettings.clipboardX = 0;
		ColorSettings.clipboardY = 0;
		int stampWidth = newStamp.getWidth();
		int stampHeight = newStamp.getHeight();
		clipboard = newStamp;
		stampImages[stampIndex] = clipboard;
		hasClipboard = true;
		stampsChanged = true;
		if ((stampIndex + 1) >= (stampImages.length)) {
			for (int i = 0 ; i < (stampImages.length -1) ; i++) {
				stampImages[i] = stampImages[i + 1];
			}
			stampIndex--;
		}
		stampIndex++;	
	}

	//Garbage Collection Thread
	public final void run() {
		// Collects garbage, then sleeps ColorSettings.cleanupSeconds seconds. Any exception is
		// ignored, so the loop never ends, and the thread's priority is raised to the maximum on
		// each pass.
		while (true) {
			try {
				System.gc();				
				Runtime.getRuntime().gc();   
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				Thread.currentThread().sleep(1000 * ColorSettings.cleanupSeconds);
			} catch (Exception ex) {
			}
		}
	}
}
