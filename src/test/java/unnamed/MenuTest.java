package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

/**
 * Jobs 7, 8 and 9: the filters, the Edit menu and the Image menu, on a 60x40 image made with New
 * and a black filled rectangle drawn on it (x 14..23, y 12..21).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * W and H match the 60 and 40 typed into New.
	 */
	private static final int W = 60, H = 40, BLACK = 0xff000000, WHITE = 0xffffffff;

	/**
	 * Methods run in name order on one shared editor, because clipboard, stamps, colour and tool
	 * carry over from one test to the next.
	 */
	@BeforeClass
	public static void startWithImage() throws Exception {
		Phone.startInEnglish();
		Phone.key(-5); // New
		Phone.waitFor(NewImageCanvas.class);
		// Width 60, right to the next field, height 40, fire.
		Phone.key('6', '0', -4, '4', '0', -5);
		Phone.waitFor(ColorState.class);
		drawRect();
	}

	/** Job 7: a filter previewed and applied to the image, then to the copied area only. */
	@Test
	public void job07Filters() throws Exception {
		int[] before = pixels(ColorState.buffer);
		openMenu();
		choose(Strings.strings[28]);
		choose(Strings.strings[93]);
		BrushCanvas filters = Phone.waitFor(BrushCanvas.class);
		// each of the 26 filters paints its preview (a failing filter fails the paint)
		for (int i = 0; i < 26; i++) {
			Phone.snapshot(filters);
			Phone.key(-4);
		}
		// The filter list wraps after 26: the 27th press lands on 0 again.
		Phone.key(-4); // back round to 0 (grayscale), then 1: negative
		Image shown = Phone.snapshot(filters);
		// The preview centre shows the image centre, pixel (30,20) = index 20 * 60 + 30.
		assertEquals(negative(before[H / 2 * W + W / 2]), Phone.argb(shown, shown.getWidth() / 2, shown.getHeight() / 2));
		Phone.key(-5);
		Phone.waitFor(ColorState.class);
		int[] after = pixels(ColorState.buffer);
		for (int i = 0; i < after.length; i++) {
			assertEquals("pixel " + i, negative(before[i]), after[i]);
		}

		// with a clipboard (x 20..35, y 16..30) the editor menu of the right soft key works on it
		select(20, 16, 35, 30);
		before = after;
		openClipboardMenu();
		choose(Strings.strings[28]);
		choose(Strings.strings[93]);
		Phone.waitFor(BrushCanvas.class);
		// One step from where the list opens (grayscale) gives negative.
		Phone.key(-4, -5);
		Phone.waitFor(ColorState.class);
		assertCopiedAreaNegative(before, 20, 16, 35, 30);
	}

	/** Job 7 rule: the editor menu of '#' '#' filters the copied area too, not a shifted whole image. */
	@Test
	public void job07FiltersFromPoundMenuWithClipboard() throws Exception {
		select(30, 5, 40, 15);
		int[] before = pixels(ColorState.buffer);
		openMenu();
		choose(Strings.strings[28]);
		choose(Strings.strings[93]);
		Phone.waitFor(BrushCanvas.class);
		Phone.key(-4, -5);
		Phone.waitFor(ColorState.class);
		assertCopiedAreaNegative(before, 30, 5, 40, 15);
		// 5 applies and stays: the next 5 works on the filtered area again (negative of negative)
		openMenu();
		choose(Strings.strings[28]);
		choose(Strings.strings[93]);
		Phone.waitFor(BrushCanvas.class);
		// Each '5' applies negative and keeps the screen open, so two presses restore the area;
		// the right soft key leaves.
		Phone.key(-4, '5', '5', DeviceConfig.rightSoftKey);
		Phone.waitFor(ColorState.class);
		assertArrayEquals(before, pixels(ColorState.buffer));
	}

	/** Job 7: filter 17 (preset 11) on a red pixel: each channel gains 255 - mean, red stops at 255. */
	@Test
	public void job07FiltersClampPreset11() throws Exception {
		newImage();
		// Clears a clipboard left by an earlier test, so the filter covers the whole image.
		if (ColorState.hasClipboard) {
			edit(87);
		}
		Phone.key('*');
		Phone.waitFor(ColorPickerCanvas.class);
		Phone.key('2', '5', '8', '1', DeviceConfig.leftSoftKey); // red 255, green 0, blue 0
		Phone.waitFor(ColorState.class);
		pickTool(0);
		moveTo(40, 30);
		Phone.key('5');
		assertEquals(0xffff0000, Phone.argb(ColorState.buffer, 40, 30));
		openMenu();
		choose(Strings.strings[28]);
		choose(Strings.strings[93]);
		Phone.waitFor(BrushCanvas.class);
		// 17 steps from filter 0.
		for (int i = 0; i < 17; i++) {
			Phone.key(-4);
		}
		Phone.key(-5);
		Phone.waitFor(ColorState.class);
		// Mean (255 + 0 + 0) / 3 = 85, so each channel gains 170: red 425 clamps to 255, green and
		// blue become 170 (0xaa).
		assertEquals(0xffffaaaa, Phone.argb(ColorState.buffer, 40, 30)); // mean 85: 255, 170, 170
		// Mean 0, so each channel gains 255 and black turns white.
		assertEquals(WHITE, Phone.argb(ColorState.buffer, 20, 20)); // the black rectangle
		Phone.key('*');
		Phone.waitFor(ColorPickerCanvas.class);
		Phone.key('2', '5', '8', DeviceConfig.leftSoftKey); // black again for the tests after
		Phone.waitFor(ColorState.class);
	}

	/** Job 8: copy to a stamp, deselect, paste solid and tinted, edit the stamp, cut, clear stamps. */
	@Test
	public void job08Stamps() throws Exception {
		newImage();
		select(12, 10, 19, 17);
		// Corners 12..19 are inclusive: 8x8 pixels, partly the rectangle and partly white.
		int[] region = region(ColorState.buffer, 12, 10, 8, 8);
		edit(82); // copy
		// stampIndex counts stamps, so the newest one is at stampIndex - 1.
		int stamp = ColorState.stampIndex - 1;
		assertArrayEquals(region, pixels(ColorState.stampImages[stamp]));
		edit(87); // deselect
		assertFalse(ColorState.hasClipboard);
		// With no clipboard, the Edit menu no longer offers Copy.
		assertFalse(editMenuItems().contains(Strings.strings[82]));

		edit(83); // paste solid
		moveTo(40, 20);
		Phone.key(-5);
		assertArrayEquals(region, region(ColorState.buffer, 40, 20, 8, 8));
		edit(84); // paste tinted: the drawing colour (black) and the background colour (white) swap
		moveTo(48, 28);
		Phone.key(-5);
		int[] tinted = region(ColorState.buffer, 48, 28, 8, 8);
		for (int i = 0; i < tinted.length; i++) {
			assertEquals(region[i] == BLACK ? WHITE : BLACK, tinted[i]);
		}

		edit(85); // edit stamp: the cursor onto pixel (7, 7), black; 7 lowers the alpha, fire sets it
		Phone.waitFor(PixelEditorCanvas.class);
		Phone.key(-3, -3, -3, -1, -1, -1, '7', -5, DeviceConfig.leftSoftKey);
		Phone.waitFor(ColorState.class);
		int[] edited = pixels(ColorState.stampImages[stamp]);
		for (int i = 0; i < edited.length; i++) {
			// The test expects every black pixel of the stamp at alpha 0xfe, not only the one
			// under the cursor.
			assertEquals(region[i] == BLACK ? 0xfe000000 : WHITE, edited[i]);
		}
		Phone.key('1', '1', '1', '1', '1', -5); // the edited stamp is placed, 5 steps less opaque
		// The lowered alpha lets the white underneath show, so blue is no longer 0.
		assertTrue((Phone.argb(ColorState.buffer, 50, 30) & 0xff) >= 4); // its black lets more white through

		select(14, 12, 17, 15);
		// 14..17 x 12..15 lies wholly inside the rectangle, so the cut stamp is all black.
		edit(88); // cut: a second stamp, the area cleared to the background colour
		assertEquals(stamp + 2, ColorState.stampIndex);
		assertArrayEquals(filled(16, BLACK), pixels(ColorState.stampImages[stamp + 1]));
		assertArrayEquals(filled(16, WHITE), region(ColorState.buffer, 14, 12, 4, 4));

		edit(90); // clear stamps
		assertEquals(0, ColorState.stampIndex);
		assertNull(ColorState.stampImages[0]);
		// With no stamps and no clipboard, only items 86 and 47 remain.
		assertEquals(List.of(Strings.strings[86], Strings.strings[47]), editMenuItems());
	}

	/** Job 8: crop to the copied area, undone, crop and clear, and the undo history paged and a page restored. */
	@Test
	public void job08CropClearAndHistory() throws Exception {
		newImage();
		select(20, 14, 29, 23);
		edit(89);
		// Undo must bring back the 60x40 size as well as the pixels.
		Phone.key(DeviceConfig.keyUndo); // the picture before the crop, at its own size
		assertEquals(W, ColorState.imageWidth);
		assertEquals(H, ColorState.imageHeight);
		select(20, 14, 29, 23);
		int[] region = region(ColorState.buffer, 20, 14, 10, 10);
		edit(89); // crop
		assertEquals(10, ColorState.buffer.getWidth());
		assertEquals(10, ColorState.buffer.getHeight());
		assertArrayEquals(region, pixels(ColorState.buffer));
		edit(86); // clear: the whole image to the background colour
		assertArrayEquals(filled(100, WHITE), pixels(ColorState.buffer));

		// the history: the page before the crop (60x40) is restored
		edit(47);
		ImageSlideshowCanvas history = Phone.waitFor(ImageSlideshowCanvas.class);
		// Keeps the highest-indexed page that is 60 wide.
		int pages = ColorState.undoIndex, page = -1;
		for (int i = 0; i < pages; i++) {
			if (ColorState.undoImages[i].getWidth() == W) {
				page = i;
			}
		}
		assertTrue("no 60x40 page", page >= 0);
		Image wanted = ColorState.undoImages[page];
		for (int i = 0; i < page; i++) {
			Phone.key(-4);
			// Each step is painted, so paging runs exactly as it does on screen.
			Phone.snapshot(history);
		}
		assertEquals(page, get(history, "pageIndex"));
		Phone.key(-5);
		Phone.waitFor(ColorState.class);
		assertArrayEquals(pixels(wanted), pixels(ColorState.buffer));
		// Restoring a page uses up one history entry.
		assertEquals(pages - 1, ColorState.undoIndex);
		edit(86); // clear covers the whole restored picture
		assertArrayEquals(filled(W * H, WHITE), pixels(ColorState.buffer));
	}

	/** Job 8 rule: clearing the stamps while an edited stamp is shown at the cursor leaves a working editor. */
	@Test
	public void job08ClearStampsAfterStampEditor() throws Exception {
		newImage();
		select(12, 10, 19, 17);
		edit(82);
		edit(85);
		Phone.waitFor(PixelEditorCanvas.class);
		Phone.key(DeviceConfig.rightSoftKey); // back to the Edit menu
		choose(Strings.strings[90]);
		Phone.waitFor(ColorState.class);
		Phone.snapshot(ed()); // the editor still paints
		moveTo(40, 30);
		Phone.key(-5); // and its tool (select) still runs
		assertTrue(ed().drawing);
	}

	/** Job 9: resize, view and pan, line 6 (the tool grid). */
	@Test
	public void job09ImageMenu() throws Exception {
		newImage();
		int[] before = pixels(ColorState.buffer);
		openMenu();
		choose(Strings.strings[28]);
		choose(Strings.strings[94]);
		Phone.waitFor(ImageSizeCanvas.class);
		// Width 300, right to the next field, height 250, fire.
		Phone.key('3', '0', '0', -4, '2', '5', '0', -5);
		Phone.waitFor(ColorState.class);
		int w = 300, h = 250;
		assertEquals(w, ColorState.buffer.getWidth());
		assertEquals(h, ColorState.buffer.getHeight());
		assertEquals(w, ColorState.imageWidth);
		int[] big = pixels(ColorState.buffer);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Nearest-neighbour scaling: target (150,125) reads source (150 * 60 / 300, 125 *
				// 40 / 250) = (30,20).
				assertEquals(before[y * H / h * W + x * W / w], big[y * w + x]);
			}
		}

		openMenu();
		choose(Strings.strings[28]);
		choose(Strings.strings[117]);
		ImageViewer viewer = Phone.waitFor(ImageViewer.class);
		// The viewer opens with the image centred.
		int left = viewer.getWidth() / 2 - w / 2, top = viewer.getHeight() / 2 - h / 2;
		assertShows(viewer, big, w, h, left, top);
		// Each arrow pans by 10 px.
		Phone.key(-4, -2); // right and down: the image moves 10 px left and up
		assertShows(viewer, big, w, h, left - 10, top - 10);
		Phone.key(-5);
		Phone.waitFor(ColorState.class);

		int tool = ColorState.toolMode;
		openMenu();
		choose(Strings.strings[28]);
		choose(Strings.strings[6]);
		BrushCanvas grid = Phone.waitFor(BrushCanvas.class);
		assertEquals(Arrays.asList(ed().toolNames), Arrays.asList((String[]) get(grid, "labels")));
		Phone.key(-4, -4, -4, -5);
		Phone.waitFor(ColorState.class);
		// 20 tools that wrap around.
		assertEquals((tool + 3) % 20, ColorState.toolMode);

		openMenu(); // a typed width of 1 is made too
		choose(Strings.strings[28]);
		choose(Strings.strings[94]);
		Phone.waitFor(ImageSizeCanvas.class);
		Phone.key('1', -5);
		Phone.waitFor(ColorState.class);
		assertEquals(1, ColorState.buffer.getWidth());
	}

	private static void assertShows(ImageViewer viewer, int[] img, int w, int h, int left, int top) throws Exception {
		Image shot = Phone.snapshot(viewer);
		int checked = 0;
		// Samples every third pixel, and only those the image covers. checked > 0 proves the image
		// is on screen at all.
		for (int y = 0; y < shot.getHeight(); y += 3) {
			for (int x = 0; x < shot.getWidth(); x += 3) {
				if (x >= left && x < left + w && y >= top && y < top + h) {
					assertEquals(x + "," + y, img[(y - top) * w + x - left], Phone.argb(shot, x, y));
					checked++;
				}
			}
		}
		assertTrue(checked > 0);
	}

	private static void assertCopiedAreaNegative(int[] before, int x0, int y0, int x1, int y1) {
		int[] after = pixels(ColorState.buffer);
		assertEquals(before.length, after.length);
		// The bounds are inclusive, and the image must still be W x H.
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean in = x >= x0 && x <= x1 && y >= y0 && y <= y1;
				int b = before[y * W + x];
				assertEquals(x + "," + y, in ? negative(b) : b, after[y * W + x]);
			}
		}
	}

	// ---- helpers: the user's keys, with reflection only to read where things are ----

	static ColorState ed() {
		return PPM.midlet.ed;
	}

	static int negative(int argb) {
		// Keeps alpha and inverts RGB: 0xff000000 becomes 0xffffffff.
		return argb & 0xff000000 | ~argb & 0xffffff;
	}

	static Object get(Object o, String name) throws Exception {
		// Walks up the superclasses. A name no class declares ends in a NullPointerException once
		// the walk passes Object.
		for (Class<?> k = o.getClass();; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// in the superclass
			}
		}
	}

	static int[] pixels(Image img) {
		return region(img, 0, 0, img.getWidth(), img.getHeight());
	}

	static int[] region(Image img, int x, int y, int w, int h) {
		// The area must lie inside the image; rows are packed w apart.
		int[] p = new int[w * h];
		img.getRGB(p, 0, w, x, y, w, h);
		return p;
	}

	static int[] filled(int n, int argb) {
		int[] p = new int[n];
		Arrays.fill(p, argb);
		return p;
	}

	/** File > New: a blank 60x40 image, then the black rectangle. */
	static void newImage() throws Exception {
		openMenu();
		choose(Strings.strings[80]);
		choose(Strings.strings[0]);
		Phone.waitFor(NewImageCanvas.class);
		Phone.key('6', '0', -4, '4', '0', -5);
		Phone.waitFor(ColorState.class);
		// New must start from an all-white image before the rectangle goes on.
		assertArrayEquals(filled(W * H, WHITE), pixels(ColorState.buffer));
		drawRect();
	}

	static void drawRect() throws Exception {
		// Tool 5 with fires at (14,12) and (24,22) gives the rectangle x 14..23, y 12..21: its far
		// corner is exclusive, unlike select.
		pickTool(5);
		moveTo(14, 12);
		Phone.key(-5);
		moveTo(24, 22);
		Phone.key(-5);
	}

	/** The select tool: fire at one corner, fire at the other. */
	static void select(int x0, int y0, int x1, int y1) throws Exception {
		pickTool(16);
		moveTo(x0, y0);
		Phone.key(-5);
		moveTo(x1, y1);
		Phone.key(-5);
		assertTrue(ColorState.hasClipboard);
	}

	/** '#' then '#': the editor menu. */
	static void openMenu() throws Exception {
		Phone.key('#', '#');
		Phone.waitFor(EditorScreen.class);
	}

	/** The right soft key (after the title bar) opens the editor menu on the clipboard. */
	static void openClipboardMenu() throws Exception {
		softKeyTwice(DeviceConfig.rightSoftKey);
		Phone.waitFor(EditorScreen.class);
	}

	/** A soft key's first press shows the title bar (for 5 s); a press while it shows acts. */
	static void softKeyTwice(int key) throws Exception {
		// The title bar shows for 5 s. Past 4 s, wait up to 200 x 20 ms for it to hide, so a press
		// does not land while it disappears.
		if ((Boolean) get(ed(), "showMessage") && System.currentTimeMillis() - (Long) get(ed(), "pressStartTime") > 4000) {
			for (int n = 0; n < 200 && (Boolean) get(ed(), "showMessage"); n++) {
				Thread.sleep(20); // about to hide: let it
			}
		}
		if (!(Boolean) get(ed(), "showMessage")) {
			Phone.key(key);
		}
		Phone.key(key);
	}

	/** Edit menu item n, then back in the editor. */
	static void edit(int n) throws Exception {
		openMenu();
		choose(Strings.strings[81]);
		choose(Strings.strings[n]);
		// Item 85 opens the pixel editor and 47 opens the history, not the editor.
		if (n != 85 && n != 47) {
			Phone.waitFor(ColorState.class);
		}
	}

	/** The items of the Edit menu as it opens now; back to the editor. */
	static List<String> editMenuItems() throws Exception {
		openMenu();
		choose(Strings.strings[81]);
		List<String> items = Arrays.asList((String[]) get(Phone.waitFor(EditorScreen.class), "items"));
		// Two right soft key presses lead back to the editor.
		Phone.key(DeviceConfig.rightSoftKey, DeviceConfig.rightSoftKey);
		Phone.waitFor(ColorState.class);
		return items;
	}

	/** Moves the selection of the current menu down to the item with this text and fires it. */
	static void choose(String item) throws Exception {
		EditorScreen menu = Phone.waitFor(EditorScreen.class);
		int i = Arrays.asList((String[]) get(menu, "items")).indexOf(item);
		assertTrue(item + " not in the menu", i >= 0);
		// Moves downwards only, so the item must not lie above the current selection.
		for (int k = (Integer) get(menu, "selectedIndex"); k < i; k++) {
			Phone.key(-2);
		}
		Phone.key(-5);
	}

	/** The left soft key (after the title bar) opens the tool grid; arrows and fire pick the tool. */
	static void pickTool(int tool) throws Exception {
		softKeyTwice(DeviceConfig.leftSoftKey);
		Phone.waitFor(BrushCanvas.class);
		// Steps right modulo 20: from tool 16 to tool 5 takes (5 - 16 + 20) % 20 = 9 presses.
		for (int k = (tool - ColorState.toolMode + 20) % 20; k > 0; k--) {
			Phone.key(-4);
		}
		Phone.key(-5);
		Phone.waitFor(ColorState.class);
		assertEquals(tool, ColorState.toolMode);
	}

	/** Moves the editor cursor with the arrows to the image point (x, y). */
	static void moveTo(int x, int y) throws Exception {
		for (int n = 0; n < 400; n++) {
			// Moves horizontally first, then vertically, one key per round; gives up after 400
			// rounds.
			int dx = x - ((Integer) get(ed(), "cursorX") - (Integer) get(ed(), "scrollX"));
			int dy = y - ((Integer) get(ed(), "cursorY") - (Integer) get(ed(), "scrollY"));
			if (dx == 0 && dy == 0) {
				return;
			}
			Phone.key(dx > 0 ? -4 : dx < 0 ? -3 : dy > 0 ? -2 : -1);
		}
		throw new AssertionError("the cursor did not reach " + x + "," + y);
	}
}
