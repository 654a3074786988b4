/*
 * Drives the emulated phone through the file browser: each test puts PNG or GIF files under
 * Phone.files, presses keys or picks menu items, then checks the editor's image, the stamp list,
 * new files on disk and how many files are open. The helpers listed, open, select, menu and get
 * come from SaveTest, so the browser is reached and read the same way there. Tests run in name
 * order and share state. The first creates folder c/ and appends one stamp, and the later tests
 * rely on both.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.SaveTest.get;
import static unnamed.SaveTest.listed;
import static unnamed.SaveTest.menu;
import static unnamed.SaveTest.open;
import static unnamed.SaveTest.select;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.DeviceConfig;
import Main.Strings;

/** Jobs 11 (the file browser) and 13 (its GIF tools), with the listing and going-up rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {

	/**
	 * Key codes as the emulated device sends them, the same values EditorTest uses. Each RGB
	 * colour marks one file or frame, so a later check can tell which one ended up where.
	 */
	private static final int LEFT = -3, DOWN = -2, FIRE = -5;
	private static final int[] RGB = {0xFF0000, 0x00FF00, 0x0000FF};

	@BeforeClass
	public static void start() throws Exception {
		Phone.startInEnglish();
	}

	@Test
	public void job11BrowseOpenViewAppendBack() throws Exception {
		// Two plain images and two empty folders give c/ a known mix of four entries.
		write(plain(12, 10, RGB[0]), "c/a.png");
		write(plain(6, 4, RGB[2]), "c/b.png");
		new File(Phone.files, "c/m").mkdirs();
		new File(Phone.files, "c/z").mkdirs();
		Phone.key(DOWN, FIRE); // main menu: Open
		FileBrowser b = listed();
		// Folder names carry a trailing slash, which is also how open() picks them.
		assertEquals(Arrays.asList("c/", "e/"), names(b));
		open("e/"); // an empty folder: its menu offers Back alone
		menu(Strings.strings[47]); // Back with no image: the main menu
		assertArrayEquals(new String[] {Strings.strings[47]}, (String[]) get(b, "menuItems"));
		Phone.waitFor(EditorScreen.class);
		Phone.key(DOWN, FIRE);
		assertEquals("/e/", get(listed(), "currentPath")); // opens in the last folder
		Phone.key(LEFT);

		open("c/");
		b = listed();
		assertEquals("/c/", get(b, "currentPath"));
		List<String> names = names(b);
		// Two folders plus two PNGs; any other file in c/ at this point would change the count.
		assertEquals(4, names.size());
		// Only the grouping is checked: the two folders fill the first two places in either order.
		assertTrue("folders first: " + names, names.subList(0, 2).containsAll(Arrays.asList("m/", "z/")));
		open("m/");
		assertEquals("/c/m/", get(listed(), "currentPath"));
		// The right soft key and LEFT both lead to the parent, and the listing is rebuilt with the
		// same four entries.
		Phone.key(DeviceConfig.rightSoftKey); // up to the parent
		assertEquals("/c/", get(b, "currentPath"));
		assertEquals(4, names(listed()).size());
		Phone.key(LEFT);
		assertEquals("/", get(b, "currentPath"));
		Phone.key(LEFT); // at the root it stays there
		assertEquals("/", get(b, "currentPath"));
		assertEquals(Arrays.asList("c/", "e/"), names(listed()));

		open("c/");
		open("a.png");
		Phone.waitFor(ColorState.class);
		assertPlain(ColorState.buffer, 12, 10, RGB[0]);

		SaveTest.fileMenu();
		Phone.key(DOWN, FIRE); // File > Open: the browser in the last folder
		assertEquals("/c/", get(listed(), "currentPath"));
		select("b.png");
		menu(Strings.strings[117]);
		ImageViewer viewer = Phone.waitFor(ImageViewer.class);
		assertPlain((Image) get(viewer, "image"), 6, 4, RGB[2]);
		Phone.key(FIRE);
		menu(Strings.strings[46]); // Append: a stamp
		Phone.waitFor(ColorState.class);
		assertPlain(ColorState.stampImages[0], 6, 4, RGB[2]);
		assertEquals(1, ColorState.stampIndex);
		// Appending adds a stamp without replacing the open image, so the red 12x10 buffer stays.
		assertPlain(ColorState.buffer, 12, 10, RGB[0]);

		SaveTest.fileMenu();
		Phone.key(DOWN, FIRE);
		menu(Strings.strings[47]); // Back with an image: the editor
		Phone.waitFor(ColorState.class);
		assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
	}

	/**
	 * Runs after job11BrowseOpen... by name, so the c/ folder written to here already exists.
	 */
	@Test
	public void job11ByteSwappedImageOpensAndItsFileIsClosed() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(plain(9, 7, RGB[1]), "png", png);
		byte[] b = png.toByteArray();
		// The number of bytes swapped depends on the file length: a 150-byte PNG falls in the n <
		// 200 band and swaps 50 + 150 % 20 = 60 bytes from each end. The loop mirrors the first
		// swap bytes with the last swap bytes.
		int n = b.length, swap = n < 100 ? 10 + n % 10 : n < 200 ? 50 + n % 20 : n < 300 ? 80 + n % 20 : 100 + n % 50;
		for (int k = 0; k < swap; k++) {
			byte t = b[k];
			b[k] = b[n - k - 1];
			b[n - k - 1] = t;
		}
		Files.write(new File(Phone.files, "c/swapped.png").toPath(), b);
		SaveTest.fileMenu();
		Phone.key(DOWN, FIRE);
		// Open files are counted once the browser is shown, so only what opening the image leaves
		// behind counts.
		int files = Phone.openFiles();
		open("swapped.png");
		Phone.waitFor(ColorState.class);
		assertPlain(ColorState.buffer, 9, 7, RGB[1]);
		assertEquals("files left open", files, Phone.openFiles());
	}

	@Test
	public void job11UndecodableImageLeavesTheBrowserAsItWas() throws Exception {
		Files.write(new File(Phone.files, "c/broken.png").toPath(), "not an image".getBytes());
		SaveTest.fileMenu();
		Phone.key(DOWN, FIRE);
		FileBrowser b = listed();
		open("broken.png");
		menu(Strings.strings[117]); // Show
		menu(Strings.strings[46]); // Append
		assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
		// A file that can't be decoded keeps the browser current for both Show and Append, with
		// nothing reported.
		assertEquals(b, Phone.current());
		// Still 1, the stamp appended by the first test, so the failed Append added none.
		assertEquals(1, ColorState.stampIndex);
		menu(Strings.strings[47]);
		Phone.waitFor(ColorState.class);
	}

	@Test
	public void job13AniGifToPngAndSequenceToAnimatedGif() throws Exception {
		// Three 10x8 frames, one per RGB colour, written as an animated GIF with ImageIO.
		ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(Phone.files, "c/anim.gif"))) {
			w.setOutput(out);
			w.prepareWriteSequence(null);
			for (int colour : RGB) {
				w.writeToSequence(new IIOImage(plain(10, 8, colour), null, null), null);
			}
			w.endWriteSequence();
		}
		new File(Phone.files, "c/seq").mkdirs();
		for (int i = 0; i < 3; i++) {
			write(plain(8, 6, RGB[i]), "c/seq/" + (i + 1) + ".png");
		}
		SaveTest.fileMenu();
		Phone.key(DOWN, FIRE);
		FileBrowser b = listed();
		assertEquals("/c/", get(b, "currentPath"));
		select("anim.gif");
		menu("AniGif->Png");
		Phone.waitFor(FileBrowser.class);
		// The output name is only known to start with anim and end in .png, so it is matched that
		// way.
		File[] pngs = new File(Phone.files, "c").listFiles((d, n) -> n.startsWith("anim") && n.endsWith(".png"));
		assertEquals(1, pngs.length);
		BufferedImage strip = ImageIO.read(pngs[0]);
		// The frames are laid side by side: 3 frames of width 10 give 30. Sampling x = i * 10 + 5
		// hits the middle of frame i.
		assertEquals(30, strip.getWidth());
		assertEquals(8, strip.getHeight());
		for (int i = 0; i < 3; i++) {
			// The source images have no alpha, so every pixel reads back opaque.
			assertEquals(0xFF000000 | RGB[i], strip.getRGB(i * 10 + 5, 4));
		}

		open("seq/");
		select("1.png");
		menu(Strings.strings[124]);
		Form form = Phone.waitFor(Form.class);
		// Field 0 takes the delay and field 1 the file name.
		Phone.run(() -> {
			((TextField) form.get(0)).setString("250");
			((TextField) form.get(1)).setString("movie");
		});
		int files = Phone.openFiles();
		Phone.command(Strings.strings[5]);
		Phone.waitFor(FileBrowser.class);
		// Files opened while the three PNGs become the GIF must all be closed again.
		assertEquals("files left open by the sequence", files, Phone.openFiles());
		ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(Phone.files, "c/seq/movie.gif"))) {
			r.setInput(in);
			assertEquals(3, r.getNumImages(true));
			for (int i = 0; i < 3; i++) {
				IIOMetadataNode root = (IIOMetadataNode) r.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				assertNotNull(gce);
				// GIF delays are in hundredths of a second, so the 250 typed in the form is
				// expected as 25.
				assertEquals("25", gce.getAttribute("delayTime"));
				BufferedImage frame = r.read(i);
				assertEquals(8, frame.getWidth());
				assertEquals(0xFF000000 | RGB[i], frame.getRGB(4, 3));
			}
		}

		// An empty delay keeps the form; a file that can't be made keeps it with line 59, and a
		// good name then saves.
		select("1.png");
		menu(Strings.strings[124]);
		Form again = Phone.waitFor(Form.class);
		Phone.run(() -> ((TextField) again.get(0)).setString(""));
		Phone.command(Strings.strings[5]);
		assertEquals(again, Phone.current());
		Phone.run(() -> {
			((TextField) again.get(0)).setString("100");
			((TextField) again.get(1)).setString("none/movie");
		});
		Phone.command(Strings.strings[5]);
		assertEquals(again, Phone.current());
		// The name field's label changes, which is how the refused name shows.
		assertEquals(Strings.strings[59], again.get(1).getLabel());
		Phone.run(() -> ((TextField) again.get(1)).setString("movie2"));
		Phone.command(Strings.strings[5]);
		Phone.waitFor(FileBrowser.class);
		assertEquals(0xFF000000 | RGB[0], ImageIO.read(new File(Phone.files, "c/seq/movie2.gif")).getRGB(4, 3));
		assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
	}

	/**
	 * The browser's fileNames field, in listing order.
	 */
	private static List<String> names(FileBrowser b) throws Exception {
		return Arrays.asList((String[]) get(b, "fileNames"));
	}

	/**
	 * TYPE_INT_RGB has no alpha channel. Index i walks row by row: x = i % w, y = i / w.
	 */
	static BufferedImage plain(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < w * h; i++) {
			img.setRGB(i % w, i / w, rgb);
		}
		return img;
	}

	/**
	 * The path is relative to Phone.files and its folder must already exist.
	 */
	static void write(BufferedImage img, String path) throws Exception {
		ImageIO.write(img, "png", new File(Phone.files, path));
	}

	/**
	 * Compares against the colour with alpha 0xFF, since the images read from plain files are
	 * fully opaque.
	 */
	private static void assertPlain(Image img, int w, int h, int rgb) {
		assertEquals(w, img.getWidth());
		assertEquals(h, img.getHeight());
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		int[] expected = new int[w * h];
		Arrays.fill(expected, 0xFF000000 | rgb);
		assertArrayEquals(expected, px);
	}
}
