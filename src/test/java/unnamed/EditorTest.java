package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;

/**
 * Jobs 3 to 6 on one blank 160x60 image: New image, drawing in the editor, the tool grid with its
 * parameters and the Settings menu, the two colour pickers; and the rules they rest on (zero size
 * refused, undo ring, flood tolerance). The methods run in name order on the same editor.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {

	private static final int BLACK = 0xff000000, WHITE = 0xffffffff;
	/**
	 * Key codes of the emulated device. Digits, '#' and '*' are sent as characters.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, UNDO = -8, CANCEL = -11;
	private static ColorState ed;

	/** Job 3, and the rule that a zero width or height is refused. */
	@Test
	public void a_newImageOfTypedSizeOpensBlankInEditor() throws Exception {
		// Started here rather than in a @BeforeClass, because the later methods go on with the
		// editor this one opens.
		Phone.startInEnglish();
		Phone.key(FIRE); // New, the first item
		NewImageCanvas size = Phone.waitFor(NewImageCanvas.class);
		// Typed into the width field; the left soft key confirms.
		Phone.key('0', '0', '0', DeviceConfig.leftSoftKey);
		assertSame("zero width refused", size, Phone.current());
		// RIGHT moves to the height field.
		Phone.key('1', '6', '0', RIGHT, '0', DeviceConfig.leftSoftKey);
		assertSame("zero height refused", size, Phone.current());
		Phone.key('6', '0', DeviceConfig.leftSoftKey);
		ed = Phone.waitFor(ColorState.class);
		assertSame(PPM.midlet.ed, ed);
		Image img = ColorState.buffer;
		assertEquals(160, img.getWidth());
		assertEquals(60, img.getHeight());
		int[] px = new int[160 * 60];
		img.getRGB(px, 0, 160, 0, 0, 160, 60);
		for (int p : px) {
			assertEquals(WHITE, p);
		}
	}

	/** Job 4: tools at the cursor, moves, undo, cancel, zoom, command mode, pointer taps. */
	@Test
	public void b_drawsAtCursorWithUndoCancelZoomCommandsAndTaps() throws Exception {
		moveTo(40, 40);
		Phone.key('5'); // pen, tool 0
		assertEquals(BLACK, px(40, 40));
		assertEquals(WHITE, px(41, 40));
		// Each entry is a key with its expected x and y step. The corner digits 3, 9, 7 and 1 move
		// diagonally, and the whole round trip ends back at (40,40).
		int[][] moves = { { RIGHT, 1, 0 }, { DOWN, 0, 1 }, { LEFT, -1, 0 }, { UP, 0, -1 }, { '3', 1, -1 }, { '9', 1, 1 },
				{ '7', -1, 1 }, { '1', -1, -1 } };
		int x = 40, y = 40;
		for (int[] m : moves) {
			Phone.key(m[0]);
			x += m[1];
			y += m[2];
			assertArrayEquals("after key " + m[0], new int[] { x, y }, cursor());
		}
		// A single undo step removes the dot.
		Phone.key(UNDO);
		assertEquals(WHITE, px(40, 40));
		Phone.key('5');
		Phone.pcKey(KeyEvent.VK_BACK_SPACE); // the device profile maps Backspace to -8
		assertEquals(WHITE, px(40, 40));

		Phone.key('0');
		assertEquals(2, read("zoomFactor"));
		Phone.key(DeviceConfig.keyZoomIn);
		assertEquals(3, read("zoomFactor"));
		Phone.key(DeviceConfig.keyZoomOut, DeviceConfig.keyZoomOut);
		assertEquals(1, read("zoomFactor"));

		// Command mode: # 2 swaps draw and back colours, # 1 samples the colour under the cursor.
		Phone.key('5');
		moveTo(42, 40);
		Phone.key('5', '#', '2');
		assertEquals(WHITE, ColorState.drawColor);
		assertEquals(BLACK, ColorState.backColor);
		// The swapped draw colour is white, so this dot covers the black one at (42,40).
		Phone.key('5');
		assertEquals(WHITE, px(42, 40));
		moveTo(40, 40);
		Phone.key('#', '1');
		assertEquals(BLACK, ColorState.drawColor);
		Phone.key('#', '#');
		assertEquals(1, (byte) get(Phone.waitFor(EditorScreen.class), "menuType"));
		Phone.key(DeviceConfig.rightSoftKey);
		Phone.waitFor(ColorState.class);

		DisplayAccess touch = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		int[] scroll = { read("scrollX"), read("scrollY") };
		// Screen point = image point + scroll, the inverse of cursor().
		touch.pointerPressed(60 + scroll[0], 50 + scroll[1]);
		touch.pointerReleased(60 + scroll[0], 50 + scroll[1]);
		Phone.idle();
		assertEquals(BLACK, px(60, 50));
		Phone.key(UNDO); // the tap ran the pen once, so one undo clears it
		assertEquals(WHITE, px(60, 50));

		// Rectangle: a shape started at (30,30) is cancelled, so the next press starts anew.
		tool(4);
		moveTo(30, 30);
		Phone.key('5', CANCEL);
		moveTo(10, 10);
		Phone.key('5');
		moveTo(150, 12);
		Phone.key('5');
		assertEquals(WHITE, px(20, 30));
		assertEquals(BLACK, px(10, 11));
		assertEquals(BLACK, px(150, 11));
		assertEquals(BLACK, px(80, 12));
		assertEquals(WHITE, px(80, 11));

		// Flood fill with fire fills the whole one-pixel corridor inside the rectangle.
		tool(10);
		moveTo(11, 11);
		Phone.key(FIRE);
		assertEquals(BLACK, px(149, 11));
		assertEquals(WHITE, px(80, 20));
		Phone.key(UNDO);
		assertEquals(WHITE, px(11, 11));
		assertEquals(WHITE, px(149, 11));
	}

	/** Rule: with more than ColorSettings.frameCount edits the undo ring drops the oldest image. */
	@Test
	public void c_undoRingKeepsOnlyFrameCountSteps() throws Exception {
		tool(0);
		// One edit more than the ring holds, with the dots 4 px apart.
		int n = ColorSettings.frameCount + 1;
		for (int i = 0; i < n; i++) {
			moveTo(100 + 4 * i, 45);
			Phone.key('5');
		}
		for (int i = 0; i < n; i++) {
			Phone.key(UNDO);
		}
		assertEquals("the first dot's undo image was dropped", BLACK, px(100, 45));
		for (int i = 1; i < n; i++) {
			assertEquals(WHITE, px(100 + 4 * i, 45));
		}
	}

	/**
	 * Rule: key 7 on the fill tool fills with ColorState.floodTolerance (set in the grid, 7 steps
	 * it by 100) as recursion depth, so in the corridor of test b it stops 100 px from the start
	 * where fire filled all of it.
	 */
	@Test
	public void d_floodToleranceLimitsKey7Fill() throws Exception {
		BrushCanvas grid = openGrid();
		select(grid, 10);
		Phone.key('7', '7', '7', '7');
		assertEquals(100, ColorState.floodTolerance);
		Phone.key(FIRE);
		Phone.waitFor(ColorState.class);
		moveTo(11, 11);
		Phone.key('7');
		// On the fill tool, 7 fills instead of moving the cursor.
		assertArrayEquals(new int[] { 11, 11 }, cursor());
		// Depth 100 from x = 11 reaches x = 111 and no further.
		assertEquals(BLACK, px(111, 11));
		assertEquals(WHITE, px(112, 11));
		assertEquals(WHITE, px(149, 11));
	}

	/** Job 5: the soft key opens the tool grid; brush mask; cursor shape and pen width from Settings. */
	@Test
	public void e_toolGridBrushMaskCursorAndPenWidth() throws Exception {
		BrushCanvas grid = openGrid();
		select(grid, 0);
		// the value box of the bar darkens to dark blue in its bottom row, not to a red-brown
		Image shot = Phone.snapshot(grid);
		// The row three pixels above the label bar. Blue minus red is checked on every pixel of
		// it.
		int bluer = 0, bottom = grid.getHeight() - LabelPainter.getBarHeight() - 3;
		for (int x = 0; x < shot.getWidth(); x++) {
			int p = Phone.argb(shot, x, bottom), d = (p & 0xff) - (p >> 16 & 0xff);
			assertTrue("x " + x, d > -15);
			bluer += d > 15 ? 1 : 0;
		}
		assertTrue(bluer > 0);
		Phone.key('9', FIRE); // brush 1, /brushes/1.ppb: a 5x5 disc without its corners
		Phone.waitFor(ColorState.class);
		assertEquals(0, ColorState.toolMode);
		moveTo(70, 30);
		Phone.key('5');
		// The mask's top-left corner is at the cursor. The disc covers x 70..74 and y 30..34, with
		// (70,30) and (74,34) as cut corners.
		assertEquals(WHITE, px(70, 30));
		assertEquals(BLACK, px(71, 30));
		assertEquals(BLACK, px(70, 31));
		assertEquals(BLACK, px(74, 32));
		assertEquals(WHITE, px(74, 34));
		assertEquals(WHITE, px(75, 32));
		openGrid();
		Phone.key('7', FIRE); // back to the plain pen
		Phone.waitFor(ColorState.class);
		assertEquals(0, ColorState.brushShape);

		settings(2); // Cursor: the square (shape 3), size 4 + 1
		Phone.waitFor(BrushCanvas.class);
		Phone.key(RIGHT, RIGHT, RIGHT, '9', FIRE);
		Phone.waitFor(ColorState.class);
		moveTo(80, 30);
		int[] c = { read("cursorX"), read("cursorY") };
		shot = Phone.snapshot(ed);
		// cursorX and cursorY are screen coordinates, matching the snapshot.
		assertEquals(BLACK, Phone.argb(shot, c[0] + 3, c[1] + 3));
		assertEquals(WHITE, Phone.argb(shot, c[0] + 1, c[1]));

		settings(3); // Pen width 1 + 3
		Phone.waitFor(ColorPickerCanvas2.class);
		Phone.key(RIGHT, RIGHT, RIGHT, FIRE);
		Phone.waitFor(ColorState.class);
		assertEquals(4, ColorSettings.penWidth);
		tool(1); // line, drawn with ImageFilters.drawSquareLine: squares of side width / 2 + 1
		moveTo(20, 50);
		Phone.key('5');
		moveTo(60, 50);
		Phone.key('5');
		int rows = 0;
		for (int row = 44; row < 58; row++) {
			rows += px(40, row) == BLACK ? 1 : 0;
		}
		assertEquals("rows of a horizontal line of pen width 4", 4 / 2 + 1, rows);
	}

	/** Job 6: short '*' opens the ARGB picker, held '*' the palette; the next stroke has the colour. */
	@Test
	public void f_colourFromArgbPickerAndPalette() throws Exception {
		tool(0);
		Phone.key('*');
		Phone.waitFor(ColorPickerCanvas.class);
		Phone.key('2', '5', '8', '1', DeviceConfig.leftSoftKey); // red 0, green 0, blue 0, red 0-1 = 255
		Phone.waitFor(ColorState.class);
		moveTo(90, 40);
		Phone.key('5');
		assertEquals(0xffff0000, px(90, 40));

		Phone.hold('*');
		Phone.waitFor(OptionsScreen.class);
		Phone.key(RIGHT, DeviceConfig.leftSoftKey); // from red (255,0,0) to (255,0,85)
		Phone.waitFor(ColorState.class);
		moveTo(92, 40);
		Phone.key('5');
		assertEquals(0xffff0055, px(92, 40));
	}

	/** Rule: cancel also drops the points of a curve (tool 19) in progress; four new presses draw it. */
	@Test
	public void g_cancelDropsCurvePointsInProgress() throws Exception {
		tool(19);
		for (int i = 0; i < 3; i++) {
			moveTo(100 + 10 * i, 20 + 5 * i);
			Phone.key('5');
		}
		Phone.key(CANCEL);
		for (int i = 0; i < 4; i++) {
			moveTo(100 + 15 * i, 56);
			Phone.key('5');
		}
		for (int x = 100; x < 145; x++) { // the straight curve (100,56)..(145,56), give or take a row
			boolean drawn = false;
			for (int y = 55; y <= 57; y++) {
				drawn |= px(x, y) == ColorState.drawColor;
			}
			assertEquals("curve at x " + x, true, drawn);
		}
		// choosing the tool again in the grid drops them too
		for (int i = 0; i < 3; i++) {
			moveTo(100 + 10 * i, 20 + 5 * i);
			Phone.key('5');
		}
		tool(19);
		for (int i = 0; i < 4; i++) {
			moveTo(100 + 15 * i, 50);
			Phone.key('5');
		}
		for (int x = 100; x < 145; x++) {
			boolean drawn = false;
			for (int y = 49; y <= 51; y++) {
				drawn |= px(x, y) == ColorState.drawColor;
			}
			assertEquals("curve at x " + x, true, drawn);
		}
	}

	/** Job 4: fire fills a plain region of a 240x320 image (one call per pixel overflowed the stack). */
	@Test
	public void h_fireFloodFillsWhole240x320Image() throws Exception {
		// Opens New from the menu. The 240x320 image replaces the 160x60 one for any later method.
		MenuTest.openMenu();
		MenuTest.choose(Main.Strings.strings[80]);
		MenuTest.choose(Main.Strings.strings[0]);
		Phone.waitFor(NewImageCanvas.class);
		Phone.key('2', '4', '0', RIGHT, '3', '2', '0', DeviceConfig.leftSoftKey);
		Phone.waitFor(ColorState.class);
		tool(10);
		Phone.key(FIRE);
		int[] all = MenuTest.pixels(ColorState.buffer);
		assertEquals(240 * 320, all.length);
		// Every pixel takes the draw colour, so the fill spread over the whole image.
		assertArrayEquals(MenuTest.filled(all.length, ColorState.drawColor), all);
	}

	private static int px(int x, int y) {
		return Phone.argb(ColorState.buffer, x, y);
	}

	/** Opens the editor menu with # #, then Settings, then its item. */
	private static void settings(int item) throws Exception {
		Phone.key('#', '#');
		Phone.waitFor(EditorScreen.class);
		Phone.key(DOWN, DOWN, FIRE);
		// Settings is the third item of the editor menu, which then shows menuType 4.
		assertEquals(4, (byte) get(Phone.waitFor(EditorScreen.class), "menuType"));
		for (int i = 0; i < item; i++) {
			Phone.key(DOWN);
		}
		Phone.key(FIRE);
	}

	/** The left soft key shows the title bar, then (again) opens the tool grid through paint. */
	private static BrushCanvas openGrid() throws Exception {
		// Up to three presses, each followed by a wait of up to 25 × 20 ms = 500 ms for the grid.
		for (int i = 0; i < 3 && !(Phone.current() instanceof BrushCanvas); i++) {
			if (!ColorState.previewMode) { // a press while the grid is pending would toggle it off
				Phone.key(DeviceConfig.leftSoftKey);
			}
			for (int t = 0; t < 25 && !(Phone.current() instanceof BrushCanvas); t++) {
				Thread.sleep(20);
			}
		}
		return Phone.waitFor(BrushCanvas.class);
	}

	private static void select(BrushCanvas grid, int tool) throws Exception {
		int from = (int) get(grid, "selected");
		// The grid has 20 tools and RIGHT wraps, so going from 19 to 0 takes one press.
		for (int i = 0; i < (tool - from + 20) % 20; i++) {
			Phone.key(RIGHT);
		}
		assertEquals(tool, (int) get(grid, "selected"));
	}

	private static void tool(int tool) throws Exception {
		select(openGrid(), tool);
		Phone.key(FIRE);
		Phone.waitFor(ColorState.class);
		assertEquals(tool, ColorState.toolMode);
	}

	/** Drags the pointer to image point (x, y), which moves the cursor without drawing. */
	private static void moveTo(int x, int y) throws Exception {
		// The drag goes to screen coordinates, the image point plus scroll.
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess()
				.pointerDragged(x + read("scrollX"), y + read("scrollY"));
		Phone.idle();
		assertArrayEquals(new int[] { x, y }, cursor());
	}

	/** The cursor in image coordinates. */
	private static int[] cursor() throws Exception {
		int[] v = new int[2];
		Phone.run(() -> {
			// Image coordinates are the cursor's screen position minus the scroll.
			v[0] = (int) get(ed, "cursorX") - (int) get(ed, "scrollX");
			v[1] = (int) get(ed, "cursorY") - (int) get(ed, "scrollY");
		});
		return v;
	}

	private static int read(String field) throws Exception {
		int[] v = new int[1];
		Phone.run(() -> v[0] = (int) get(ed, field));
		return v[0];
	}

	/**
	 * Reads a private field by reflection. A renamed field fails the test with an AssertionError.
	 */
	private static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
