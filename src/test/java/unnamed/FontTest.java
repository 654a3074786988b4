package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.SaveTest.get;
import static unnamed.SaveTest.menu;
import static unnamed.SaveTest.open;
import static unnamed.SaveTest.select;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

/** Job 12: .fnt files into the three font slots, the glyph sheet viewed, the text tool. */
public class FontTest {

	/**
	 * Key codes as MenuTest uses them: -2 down, -4 right, -5 fire.
	 */
	private static final int DOWN = -2, RIGHT = -4, FIRE = -5;
	/**
	 * Key colour of the glyph sheet, which the text tool must leave unpainted.
	 */
	private static final int KEY = 0xFF00FF;

	@Test
	public void job12FontSlotsGlyphSheetAndTextTool() throws Exception {
		Phone.startInEnglish();
		BrowserTest.write(BrowserTest.plain(60, 60, 0xFFFFFF), "c/white.png");
		// Glyph sheet: 'A'..'Z' 6 px wide side by side, each a black 4x6 block in key colour.
		BufferedImage sheet = BrowserTest.plain(156, 8, KEY);
		// 26 glyphs of 6 px make the 156 px width. Columns 1..4 of each glyph and rows 1..6 are
		// black; columns 0 and 5 and rows 0 and 7 keep the key colour.
		for (int x = 0; x < 156; x++) {
			for (int y = 1; y < 7; y++) {
				if (x % 6 >= 1 && x % 6 <= 4) {
					sheet.setRGB(x, y, 0);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(sheet, "png", png);
		ByteArrayOutputStream fnt = new ByteArrayOutputStream();
		fnt.write(new byte[] {0x01, 0x34, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, (byte) 0xFF, 0, (byte) 0xFF, 0});
		// One width byte for each code 32..255 (224 bytes): 6 for 'A'..'Z', 0 for everything else.
		for (int c = 32; c < 256; c++) {
			fnt.write(c >= 'A' && c <= 'Z' ? 6 : 0);
		}
		int n = png.size();
		// PNG length as four little-endian bytes with the top byte fixed at 0, so the sheet must
		// stay under 16 MiB.
		fnt.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), 0});
		png.writeTo(fnt);
		// Identical bytes in f1..f3, so every slot should hold the same font.
		for (int i = 1; i <= 3; i++) {
			Files.write(new File(Phone.files, "c/f" + i + ".fnt").toPath(), fnt.toByteArray());
		}

		Phone.key(DOWN, FIRE); // main menu: Open
		open("c/");
		open("white.png");
		for (int i = 1; i <= 3; i++) {
			SaveTest.fileMenu();
			Phone.key(DOWN, FIRE);
			open("f" + i + ".fnt");
			Phone.waitFor(ColorState.class);
		}
		assertTrue(ColorSettings.fontSlot1 != null && ColorSettings.fontSlot2 != null && ColorSettings.fontSlot3 != null);
		assertEquals("f1.fnt f2.fnt f3.fnt", ColorSettings.fontName1 + " " + ColorSettings.fontName2 + " " + ColorSettings.fontName3);

		SaveTest.fileMenu();
		Phone.key(DOWN, FIRE);
		select("f2.fnt");
		menu(Strings.strings[117]);
		Image glyphs = (Image) get(Phone.waitFor(ImageViewer.class), "image");
		assertEquals(156, glyphs.getWidth());
		assertEquals(8, glyphs.getHeight());
		// (2,3) lies inside the first glyph block; (0,3) is a gap column and keeps the key colour,
		// now opaque.
		assertEquals(0xFF000000, Phone.argb(glyphs, 2, 3));
		assertEquals(0xFF000000 | KEY, Phone.argb(glyphs, 0, 3));
		Phone.key(FIRE);
		menu(Strings.strings[47]);

		// Tool 15 from the tool grid (left soft key twice).
		ColorState ed = Phone.waitFor(ColorState.class);
		Phone.key(DeviceConfig.leftSoftKey, DeviceConfig.leftSoftKey);
		BrushCanvas grid = Phone.waitFor(BrushCanvas.class);
		// Depends on RIGHT stepping through every tool until 15 comes up.
		while ((Integer) get(grid, "selected") != 15) {
			Phone.key(RIGHT);
		}
		Phone.key(FIRE);
		Phone.waitFor(ColorState.class);
		assertEquals(15, ColorState.toolMode);

		// System font: the first press asks for the text, the next draws it.
		int x = (Integer) get(ed, "cursorX") - (Integer) get(ed, "scrollX");
		int y = (Integer) get(ed, "cursorY") - (Integer) get(ed, "scrollY");
		text("AB", 1);
		int[] px = new int[60 * 20];
		// A 60x20 strip from the cursor row, across the whole image width; anything not opaque
		// white counts as drawn.
		ColorState.buffer.getRGB(px, 0, 60, 0, y, 60, 20);
		int drawn = 0;
		for (int p : px) {
			drawn += p != 0xFFFFFFFF ? 1 : 0;
		}
		assertTrue(drawn > 20);

		// A loaded font (the first one offered after the three sizes), 25 px lower.
		for (int i = 0; i < 25; i++) {
			Phone.key(DOWN);
		}
		text("AB", 3);
		// y follows the 25 presses, at one pixel each.
		y += 25;
		assertEquals(ColorSettings.fontSlot1, ColorSettings.loadedFont);
		for (int dx = 0; dx < 12; dx++) {
			// 'A' covers dx 0..5 and 'B' covers 6..11; only columns 1..4 of each are black.
			// Key-colour columns stay white, so the key is never drawn.
			int expected = dx % 6 >= 1 && dx % 6 <= 4 ? 0xFF000000 : 0xFFFFFFFF;
			assertEquals("column " + dx, expected, Phone.argb(ColorState.buffer, x + dx, y + 3));
		}
		// Row 0 of the sheet is all key colour.
		assertEquals(0xFFFFFFFF, Phone.argb(ColorState.buffer, x + 2, y));

		// Characters the font has no glyph for (a dash, a Vietnamese letter) are skipped.
		for (int i = 0; i < 12; i++) {
			Phone.key(DOWN);
		}
		// Another 12 pixels down, so this line's glyph row 3 sits at y + 15. If the two missing
		// glyphs took any width, 'B' would not start at dx 6.
		text("A\u2014\u1ea1B", 3);
		for (int dx = 0; dx < 12; dx++) {
			int expected = dx % 6 >= 1 && dx % 6 <= 4 ? 0xFF000000 : 0xFFFFFFFF;
			assertEquals("column " + dx, expected, Phone.argb(ColorState.buffer, x + dx, y + 15));
		}
		// Collects every error-level message the emulator reported during the run.
		assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
	}

	/** Fire opens TextInputScreen: the text, a font choice, OK; fire again draws it. */
	private static void text(String s, int font) throws Exception {
		// In the form, index 1 is a system font and index 3 is the first loaded font.
		Phone.key(FIRE);
		TextInputScreen form = Phone.waitFor(TextInputScreen.class);
		Phone.run(() -> {
			((TextField) form.get(0)).setString(s);
			((ChoiceGroup) form.get(1)).setSelectedIndex(font, true);
		});
		Phone.command(Strings.strings[5]);
		Phone.waitFor(ColorState.class);
		// After OK the text waits at the cursor in drawing mode; the next fire places it.
		assertTrue(PPM.midlet.ed.drawing);
		Phone.key(FIRE);
	}
}
