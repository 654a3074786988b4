/*
 * Drives the paint program through the simulated phone to open a generated four-colour image and
 * save it in each export format, then reads every file back with ImageIO to check pixels, headers
 * and bit depth. The same run covers a name whose folder is missing and a name already taken. A
 * second test checks that ColorQuantizer stays within the palette size asked for, and that the
 * three indexed writers handle a 4096-colour gradient. The helpers read private fields by
 * reflection and press DOWN until the field names the wanted row, so each one needs the screen it
 * waits for to be showing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.Strings;

/** Job 10 (File > Save in every format) and the rules its writers rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	/** Quadrant colours of the test image: top left, top right, bottom left, bottom right. */
	private static final int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
	private static final int RIGHT = -4, DOWN = -2, FIRE = -5, OK = -6;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startInEnglish();
	}

	@Test
	public void job10SaveInEveryFormat() throws Exception {
		BufferedImage src = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				// The quadrant index is (y/16)*2 + x/16, so pixel (20,5) gives 0*2+1 = 1 (green)
				// and pixel (5,20) gives 2 (blue).
				src.setRGB(x, y, COLORS[(y / 16) * 2 + x / 16]);
			}
		}
		// The source goes into c/ under the phone's file root, where the browser steps below look
		// for it.
		ImageIO.write(src, "png", new File(Phone.files, "c/src.png"));
		Phone.key(DOWN, FIRE); // main menu: Open
		open("c/");
		open("src.png");
		Phone.waitFor(ColorState.class);

		// Full path once: PNG, the transparency editor makes the colour under its cursor (10,10)
		// transparent ('9' turns the alpha 255 to 0, fire applies it), a new folder, save here.
		exportOptions(2);
		Phone.key(FIRE);
		Phone.waitFor(PixelEditorCanvas.class);
		Phone.key('9', FIRE, OK);
		menu(Strings.strings[126]);
		Form folderForm = Phone.waitFor(Form.class);
		assertEquals(Strings.strings[126], folderForm.getTitle());
		Phone.command(Strings.strings[5]);
		FileBrowser browser = Phone.waitFor(FileBrowser.class);
		// Confirming the new folder moves the browser into it, and every later save lands there.
		assertTrue(new File(Phone.files, "c/NewFolder").isDirectory());
		assertEquals("/c/NewFolder/", get(browser, "currentPath"));
		saveHere("pic");
		BufferedImage png = read("pic.png");
		// Quadrant 0 holds the cursor point (10,10), so its red alone must come back with alpha 0.
		// The loop below checks that the other three stay opaque.
		assertEquals(0, png.getRGB(8, 8) >>> 24);
		for (int q = 1; q < 4; q++) {
			// Samples the middle of each quadrant. For q = 3 that is (8+16, 8+16) = (24,24),
			// yellow.
			assertEquals(0xFF000000 | COLORS[q], png.getRGB(8 + q % 2 * 16, 8 + q / 2 * 16));
		}

		// The other formats through the shortest path: format -> (folder kept) -> save here.
		exportOptions(0);
		for (int i = 0; i < 15; i++) {
			Phone.key(RIGHT); // quality 85 -> 100
		}
		Phone.key(FIRE);
		saveHere("pic");
		// JPEG is lossy, so each channel may differ by up to 12.
		assertQuadrants(read("pic.jpg"), 12);
		byte[] jpg = Files.readAllBytes(file("pic.jpg").toPath());
		int dqt = 0;
		// Scans for the FF DB marker of the quantization table. If there is no marker, the index
		// runs past the array and the test fails.
		while (!((jpg[dqt] & 0xFF) == 0xFF && (jpg[dqt + 1] & 0xFF) == 0xDB)) {
			dqt++;
		}
		byte[] ones = new byte[64];
		Arrays.fill(ones, (byte) 1);
		// The offset of 5 skips the two marker bytes, the two length bytes and the precision/table
		// byte, which leaves the 64 table entries.
		assertArrayEquals("quality 100 gives a table of ones", ones, Arrays.copyOfRange(jpg, dqt + 5, dqt + 69));

		exportOptions(1); // BMP, 24 bits
		Phone.key(FIRE);
		saveHere("pic");
		assertQuadrants(read("pic.bmp"), 0);
		// Reads the file again to see the stored depth, since read() only checks the size.
		assertEquals(24, ImageIO.read(file("pic.bmp")).getColorModel().getPixelSize());

		exportOptions(1);
		Phone.key(RIGHT, FIRE); // 8 bits
		saveHere("pic8");
		BufferedImage bmp8 = read("pic8.bmp");
		assertEquals(8, bmp8.getColorModel().getPixelSize());
		assertQuadrants(bmp8, 0);

		exportOptions(3); // GIF89: the transparency editor first, which it keeps as PNG does
		Phone.key(FIRE);
		Phone.waitFor(PixelEditorCanvas.class);
		Phone.key('9', FIRE, OK);
		saveHere("pic");
		// The first six bytes of a GIF are its version signature.
		assertEquals("GIF89a", new String(Files.readAllBytes(file("pic.gif").toPath()), 0, 6, "US-ASCII"));
		BufferedImage gif = read("pic.gif");
		assertEquals(0, gif.getRGB(8, 8) >>> 24);
		for (int q = 1; q < 4; q++) {
			assertEquals(0xFF000000 | COLORS[q], gif.getRGB(8 + q % 2 * 16, 8 + q / 2 * 16));
		}

		exportOptions(4);
		Phone.key(FIRE);
		saveHere("pic87");
		assertEquals("GIF87a", new String(Files.readAllBytes(file("pic87.gif").toPath()), 0, 6, "US-ASCII"));
		assertQuadrants(read("pic87.gif"), 0);

		// A file that can't be made (its folder isn't there): the form stays and says so (line 59),
		// then another name saves.
		exportOptions(1);
		Phone.key(FIRE);
		// The name form opens from the browser's menu. Its folder is the current one, c/NewFolder.
		menu(Strings.strings[48]);
		enterName("none/pic");
		// shown() joins the title and the item texts, so the message is found in whichever screen
		// is showing.
		assertTrue("shows line 59, shown: " + shown(), shown().contains(Strings.strings[59]));
		// The name is typed into the same form again, which stayed open after the failure.
		enterName("pic2");
		Phone.waitFor(ColorState.class);
		assertQuadrants(read("pic2.bmp"), 0);

		// An existing name: the form says so (line 59) and the file is left as it was.
		byte[] before = Files.readAllBytes(file("pic.jpg").toPath());
		exportOptions(0);
		Phone.key(FIRE);
		menu(Strings.strings[47]); // Back: the format screen again, not the name form
		Phone.waitFor(ExportOptionsCanvas.class);
		Phone.key(FIRE);
		menu(Strings.strings[48]);
		enterName("pic");
		assertTrue("shows line 59, shown: " + shown(), shown().contains(Strings.strings[59]));
		// The existing JPEG must be byte-for-byte what it was before the refused save.
		assertArrayEquals(before, Files.readAllBytes(file("pic.jpg").toPath()));
		assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
	}

	/** ColorQuantizer never gives more colours than asked; the indexed writers with 4096 colours. */
	@Test
	public void rulesPaletteBoundWithManyColours() throws Exception {
		int[] argb = new int[64 * 64];
		for (int i = 0; i < argb.length; i++) {
			int x = i % 64, y = i / 64;
			// Red is x*4, green is y*4 and blue is (x+y)*2, each within 0..252. Red and green
			// encode the position, so all 4096 pixels differ. Example: (10,3) gives 0xFF280C1A.
			argb[i] = 0xFF000000 | x * 4 << 16 | y * 4 << 8 | (x + y) * 2;
		}
		for (int n : new int[] {2, 16, 85, 256}) {
			// The rows are copied again for each n because the checks below read quantize's bitmap
			// back as palette indices.
			int[][] bitmap = new int[64][];
			for (int y = 0; y < 64; y++) {
				bitmap[y] = Arrays.copyOfRange(argb, y * 64, y * 64 + 64);
			}
			int[] palette = ColorQuantizer.quantize(bitmap, n);
			assertTrue(n + " colours asked, " + palette.length + " given", palette.length >= 1 && palette.length <= n);
			for (int[] row : bitmap) {
				for (int index : row) {
					assertTrue(index >= 0 && index < palette.length);
				}
			}
		}
		Image image = Image.createRGBImage(argb, 64, 64, false);
		ByteArrayOutputStream gif89 = new ByteArrayOutputStream();
		new GifEncoder().writeSingleFrame(256, -1, gif89, image);
		ByteArrayOutputStream gif87 = new ByteArrayOutputStream();
		new GifPaletteWriter(ImageFilters.applyPaletteMap(image, 256)).write(gif87);
		ByteArrayOutputStream bmp8 = new ByteArrayOutputStream();
		new IndexedBmpWriter(image, new DataOutputStream(bmp8));
		for (ByteArrayOutputStream written : Arrays.asList(gif89, gif87, bmp8)) {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(written.toByteArray()));
			assertEquals(64, img.getWidth());
			assertEquals(64, img.getHeight());
			Set<Integer> colours = new HashSet<>();
			long error = 0;
			for (int i = 0; i < argb.length; i++) {
				int got = img.getRGB(i % 64, i / 64);
				colours.add(got);
				for (int shift = 0; shift < 24; shift += 8) {
					error += Math.abs((got >> shift & 0xFF) - (argb[i] >> shift & 0xFF));
				}
			}
			assertTrue(colours.size() <= 256);
			// The budget is a mean absolute error under 8 per channel: 3 channels times 4096
			// pixels times 8.
			assertTrue("mean error " + error / (3.0 * argb.length), error < 3 * 8 * argb.length);
		}
	}

	/**
	 * getDeclaredField looks only at the object's own runtime class, so the field must be declared
	 * there and not in a superclass.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static File file(String name) {
		return new File(Phone.files, "c/NewFolder/" + name);
	}

	private static BufferedImage read(String name) throws Exception {
		// Every saved picture must keep the 32x32 size of the source.
		BufferedImage img = ImageIO.read(file(name));
		assertEquals(32, img.getWidth());
		assertEquals(32, img.getHeight());
		return img;
	}

	/**
	 * Compares the centre of each quadrant with COLORS, channel by channel, allowing up to
	 * tolerance per channel (0 for the lossless formats).
	 */
	private static void assertQuadrants(BufferedImage img, int tolerance) {
		for (int q = 0; q < 4; q++) {
			int got = img.getRGB(8 + q % 2 * 16, 8 + q / 2 * 16);
			for (int shift = 0; shift < 24; shift += 8) {
				int diff = Math.abs((got >> shift & 0xFF) - (COLORS[q] >> shift & 0xFF));
				assertTrue(Integer.toHexString(got) + " for " + Integer.toHexString(COLORS[q]), diff <= tolerance);
			}
		}
	}

	/** From the editor: '#' '#' (editor menu), then File. */
	static void fileMenu() throws Exception {
		// '#' '#' opens the editor menu and FIRE takes its first row. The second wait is for the
		// submenu that replaces it.
		Phone.waitFor(ColorState.class);
		Phone.key('#', '#');
		Phone.waitFor(EditorScreen.class);
		Phone.key(FIRE);
		Phone.waitFor(EditorScreen.class);
	}

	/** File menu: Save, then the format row. */
	private static void exportOptions(int format) throws Exception {
		fileMenu();
		// The third row of that submenu leads to the export options.
		Phone.key(DOWN, DOWN, FIRE);
		ExportOptionsCanvas options = Phone.waitFor(ExportOptionsCanvas.class);
		// Presses DOWN until the selected row equals format, so the number of presses depends on
		// where the selection starts.
		while ((Integer) get(options, "selectedIndex") != format) {
			Phone.key(DOWN);
		}
	}

	/** Waits for the browser's listing, then moves to the entry and fires. */
	static void open(String name) throws Exception {
		select(name);
		Phone.key(FIRE);
	}

	static void select(String name) throws Exception {
		FileBrowser b = listed();
		String[] names = (String[]) get(b, "fileNames");
		assertTrue(name + " in " + Arrays.toString(names), Arrays.asList(names).contains(name));
		// The name was already checked to be in the listing, and each DOWN moves the selection on
		// until that name is under it.
		while (!names[(Integer) get(b, "selectedIndex")].equals(name)) {
			Phone.key(DOWN);
		}
	}

	static FileBrowser listed() throws Exception {
		FileBrowser b = Phone.waitFor(FileBrowser.class);
		// Polls every 20 ms for at most 200 rounds, about 4 s, while the listing is stale. After
		// that it returns the browser either way.
		for (int i = 0; i < 200 && (Boolean) get(b, "needsReload"); i++) {
			Thread.sleep(20);
		}
		return b;
	}

	/** The browser's menu (left soft key), down to the item, fire. */
	static void menu(String item) throws Exception {
		FileBrowser b = listed();
		// OK opens the browser's menu. The loop then steps until the row under menuIndex reads
		// item.
		Phone.key(OK);
		while (!((String[]) get(b, "menuItems"))[(Integer) get(b, "menuIndex")].equals(item)) {
			Phone.key(DOWN);
		}
		Phone.key(FIRE);
	}

	static void enterName(String name) throws Exception {
		SaveForm form = Phone.waitFor(SaveForm.class);
		// The text is set through Phone.run, and item 0 of the form is the name field. Command 5
		// then confirms the form.
		Phone.run(() -> ((TextField) form.get(0)).setString(name));
		Phone.command(Strings.strings[5]);
	}

	private static void saveHere(String name) throws Exception {
		menu(Strings.strings[48]);
		enterName(name);
		// A successful save ends back in the editor. A failed one leaves the form up, and this
		// wait is then not met.
		Phone.waitFor(ColorState.class);
	}

	/** The texts the current screen shows. */
	static String shown() {
		Displayable d = Phone.current();
		// String.valueOf turns a null title into "null" rather than throwing.
		StringBuilder s = new StringBuilder(String.valueOf(d.getTitle()));
		if (d instanceof Alert) {
			s.append(' ').append(((Alert) d).getString());
		}
		if (d instanceof Form) {
			for (int i = 0; i < ((Form) d).size(); i++) {
				Item item = ((Form) d).get(i);
				// Every form item adds its label, and string items add their text as well.
				s.append(' ').append(item.getLabel());
				if (item instanceof StringItem) {
					s.append(' ').append(((StringItem) item).getText());
				}
			}
		}
		return s.toString();
	}
}
