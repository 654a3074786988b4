/*
 * Checks the text viewer, the About form and the fallback to English as one session: JUnit runs
 * the three tests in name order, and each relies on what the one before it left. The first picks
 * Russian and leaves the main menu cursor on Help, which the second uses to reach About; the third
 * expects that saved language, swaps in one with no file, exits and relaunches. Viewer state is
 * read from private fields by reflection, and what is drawn from screen snapshots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.Config;
import Main.DeviceConfig;
import Main.Strings;

/** Job 15 (Help in TextViewer), job 16 (About) and the fallback to English for a missing language. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewerTest {

	/**
	 * The main menu seen before Help opens; closing the viewer must return to this same instance.
	 */
	private static EditorScreen menu;

	@Test
	public void a_helpScrollsPagesJumpsChangesFontTogglesImagesCloses() throws Exception {
		Phone.start();
		Phone.waitFor(LanguageCanvas.class);
		Phone.key(-4, -5); // Russian, so that the last test can see the fallback to English
		menu = Phone.waitFor(EditorScreen.class);
		Phone.key(-2, -2, -5); // Help
		TextViewer help = Phone.waitFor(TextViewer.class);
		// pageEnd stays 0 until the text is in; this polls every 20 ms for up to five seconds.
		for (long end = System.currentTimeMillis() + 5000; pageEnd(help) == 0;) { // loaded by a thread
			assertTrue("help not loaded", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		assertEquals("HELP\n", line0(help));
		int firstPageEnd = pageEnd(help);
		int firstPageLines = lines(help).length;
		// The first page ends before TextStream.size, so the help spans more than one page and
		// paging has somewhere to go.
		assertTrue(firstPageEnd > 0 && firstPageEnd < TextStream.size);
		assertTrue("no text drawn", inked(help));

		Phone.key(-2); // a line down
		// One line down moves the page start past "HELP\n", which is five characters long.
		assertEquals(5, pageStart(help));
		assertEquals("\n", line0(help));
		Phone.key(-1); // and up again
		assertEquals(0, pageStart(help));
		assertEquals("HELP\n", line0(help));
		Phone.key(-4); // next page
		assertEquals(firstPageEnd, pageStart(help));
		Phone.key(-3); // previous page
		assertEquals(0, pageStart(help));
		assertEquals("HELP\n", line0(help));

		Phone.key('7'); // end
		// The last page ends exactly at the end of the text and starts after the first page ends.
		assertEquals(TextStream.size, pageEnd(help));
		assertTrue(pageStart(help) > firstPageEnd);
		Phone.key('1'); // start
		assertEquals(0, pageStart(help));
		assertEquals("HELP\n", line0(help));

		Phone.key('9'); // previous font: wraps from small plain to large bold
		assertEquals(Font.SIZE_LARGE, font(help).getSize());
		assertEquals(Font.STYLE_BOLD, font(help).getStyle());
		assertEquals("HELP\n", line0(help));
		// The large bold font fits fewer lines on a page than small plain did.
		assertTrue(lines(help).length < firstPageLines);
		Phone.key('3'); // next font: wraps back to small plain
		assertEquals(Font.SIZE_SMALL, font(help).getSize());
		assertEquals(Font.STYLE_PLAIN, font(help).getStyle());
		// Back in small plain, the first page breaks at the same place as before.
		assertEquals(firstPageEnd, pageEnd(help));

		Phone.key('*');
		// Each press of this key flips imagesEnabled, so two presses restore it.
		assertFalse((Boolean) field(help, "imagesEnabled"));
		Phone.key('*');
		assertTrue((Boolean) field(help, "imagesEnabled"));

		// a colour marker named by a six-letter word is not drawn, the words after it are
		Phone.run(() -> TextViewer.openFromStream(help, new ByteArrayInputStream("#yellow Hi".getBytes()), null, false));
		javax.microedition.lcdui.Image shot = Phone.snapshot(help);
		// The first text line is taken to begin two pixels below topMargin and to be one
		// lineHeight tall.
		int y0 = (Integer) field(help, "topMargin") + 2;
		for (int y = y0; y < y0 + (Integer) field(help, "lineHeight"); y++) {
			// From just past the width of Hi plus a three-pixel margin to mid-screen, every pixel
			// of that line must be opaque white, so the marker word left no ink.
			for (int x = 3 + font(help).stringWidth("Hi"); x < shot.getWidth() / 2; x++) {
				assertEquals(x + "," + y, 0xffffffff, Phone.argb(shot, x, y));
			}
		}

		Phone.key(DeviceConfig.rightSoftKey); // close
		assertSame(menu, Phone.waitFor(EditorScreen.class));
		// Closing must also drop the viewer's source.
		assertNull(field(help, "source"));
	}

	@Test
	public void b_aboutShowsMemoryAndNamesReloadsAndGoesBack() throws Exception {
		Phone.key(-2, -5); // About, below Help
		AboutForm about = Phone.waitFor(AboutForm.class);
		assertAbout(about);
		// After reload the same form stays shown and must pass the same checks again.
		Phone.command(Strings.strings[49]); // reload
		assertSame(about, Phone.current());
		assertAbout(about);
		Phone.command(Strings.strings[4]); // back
		// Back leads to a main menu, which need not be the one from the first test.
		Phone.waitFor(EditorScreen.class); // a new main menu
	}

	@Test
	public void c_savedLanguageWithoutFileFallsBackToEnglish() throws Exception {
		// The Russian chosen in the first test is still the saved language.
		assertEquals("ru", Config.language);
		Config.language = "xx"; // as if strings_xx.loc had been removed since the last run
		// Moves up to Exit, leaves with the left soft key and launches again, so startup meets a
		// language with no file.
		Phone.key(-1); // Exit, the last item
		Phone.keyToExit(DeviceConfig.leftSoftKey);
		Phone.launch();
		Phone.waitFor(EditorScreen.class);
		// The relaunch must fall back to English and load its strings.
		assertEquals("en", Config.language);
		assertEquals("New", Strings.strings[0]);
	}

	private static void assertAbout(AboutForm about) {
		// Items 0 to 2 carry the memory figures and item 4 the fixed credits; item 3 is not
		// checked.
		assertEquals(5, about.size());
		String percent = ((StringItem) about.get(0)).getText();
		String total = ((StringItem) about.get(1)).getText();
		String free = ((StringItem) about.get(2)).getText();
		// Each figure is a localised label, a colon and a number: a percentage of one to three
		// digits, a total with no leading zero, and a free amount of any digits.
		assertTrue(percent, percent.matches(Strings.strings[50] + ": \\d{1,3}%\n"));
		assertTrue(total, total.matches(Strings.strings[51] + ": [1-9]\\d*\n"));
		assertTrue(free, free.matches(Strings.strings[52] + ": \\d+\n"));
		assertEquals("PPM\nby Unnamed\n\nA paint program for mobile phones.\n", ((StringItem) about.get(4)).getText());
	}

	private static boolean inked(TextViewer v) throws Exception {
		javax.microedition.lcdui.Image img = Phone.snapshot(v);
		int y0 = (Integer) field(v, "topMargin") + 2;
		for (int y = y0; y < y0 + (Integer) field(v, "lineHeight"); y++) {
			for (int x = 0; x < img.getWidth() / 2; x++) {
				// Masking with 0xc0c0c0 leaves zero only when every channel is below 0x40, so
				// 0xff303030 counts as ink and 0xff404040 does not.
				if ((Phone.argb(img, x, y) & 0xc0c0c0) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads a field declared on the object's own class, private ones included.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String[] lines(TextViewer v) throws Exception {
		return (String[]) field(v, "lines");
	}

	private static String line0(TextViewer v) throws Exception {
		// The text of the first line on the current page.
		return lines(v)[0];
	}

	private static int pageStart(TextViewer v) throws Exception {
		return (Integer) field(v, "pageStart");
	}

	private static int pageEnd(TextViewer v) throws Exception {
		return (Integer) field(v, "pageEnd");
	}

	private static Font font(TextViewer v) throws Exception {
		return (Font) field(v, "font");
	}
}
