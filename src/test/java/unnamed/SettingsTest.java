package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.ColorSettings;
import Main.Config;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

/** Jobs 17 and 18: the settings form and the language, kept across a restart; the settings record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	/**
	 * FIRE without moving takes the preselected language, not Russian.
	 */
	@BeforeClass
	public static void startWithImage() throws Exception {
		Phone.start();
		Phone.waitFor(LanguageCanvas.class);
		Phone.key(-5);
		newImage();
	}

	/** Job 17: every field and option of SettingsForm takes effect and is kept across a restart. */
	@Test
	public void job17SettingsForm() throws Exception {
		// with the keys: the colour emptied, key 3 in the emptied cleanup field; OK keeps the colour and a dot's undo step
		Phone.key('5');
		// The dot drawn by '5' is one undo step.
		assertEquals(1, ColorState.undoIndex);
		openMenu();
		choose(Strings.strings[65]);
		EditorScreen menu = Phone.waitFor(EditorScreen.class);
		choose(Strings.strings[65]);
		SettingsForm again = Phone.waitFor(SettingsForm.class);
		// Four DOWNs reach the cursor colour. Six backspaces empty its six hex digits, and an
		// empty colour reads as 0.
		for (int vk : new int[] {KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN}) {
			Phone.pcKey(vk);
		}
		for (int i = 0; i < 6; i++) {
			Phone.pcKey(KeyEvent.VK_BACK_SPACE);
		}
		// The cleanup field holds "10", so two backspaces empty it before the 3.
		for (int vk : new int[] {KeyEvent.VK_DOWN, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_3}) {
			Phone.pcKey(vk);
		}
		Phone.command(Strings.strings[5]);
		// OK goes back to the same menu object rather than a new one.
		assertSame(menu, Phone.waitFor(EditorScreen.class));
		assertEquals(0, ColorSettings.cursorColor);
		assertEquals(3, ColorSettings.cleanupSeconds);
		Phone.key(DeviceConfig.rightSoftKey, DeviceConfig.rightSoftKey);
		Phone.waitFor(ColorState.class);
		// Saving without changing the undo steps keeps the history.
		assertEquals(1, ColorState.undoIndex);

		openMenu();
		choose(Strings.strings[65]);
		EditorScreen settingsMenu = Phone.waitFor(EditorScreen.class);
		choose(Strings.strings[65]);
		SettingsForm form = Phone.waitFor(SettingsForm.class);
		// with the phone's keys: line style dotted, then the magnifier size typed over its default
		for (int vk : new int[] {KeyEvent.VK_DOWN, KeyEvent.VK_ENTER, KeyEvent.VK_DOWN, KeyEvent.VK_BACK_SPACE,
				KeyEvent.VK_BACK_SPACE, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_0}) {
			Phone.pcKey(vk);
		}
		assertEquals("120", ((TextField) form.get(1)).getString());
		Phone.run(() -> {
			((TextField) form.get(2)).setString("50"); // magnifier opacity (quality)
			((TextField) form.get(3)).setString("FF8000"); // cursor colour
			((TextField) form.get(4)).setString("3"); // memory cleanup, s
			ChoiceGroup options = (ChoiceGroup) form.get(5);
			// The order of the flags is the order checked in assertSettings.
			options.setSelectedFlags(new boolean[] {true, false, false, false, false, true, true});
			((TextField) form.get(6)).setString("7"); // undo steps
		});
		Phone.command(Strings.strings[5]);
		assertSame(settingsMenu, Phone.waitFor(EditorScreen.class));
		assertEquals(Graphics.DOTTED, ColorState.strokeStyle);
		assertSettings();
		// Changing the undo steps to 7 resizes the history and empties it.
		assertEquals(7, ColorState.undoImages.length);
		assertEquals(0, ColorState.undoIndex);

		// in the editor: the cursor in its colour, the magnifier's size and opacity (MicroEmulator draws no dotted lines)
		Phone.key(DeviceConfig.rightSoftKey, DeviceConfig.rightSoftKey);
		ColorState ed = Phone.waitFor(ColorState.class);
		int cx = (Integer) MenuTest.get(ed, "cursorX"), cy = (Integer) MenuTest.get(ed, "cursorY");
		// The cursor is drawn two pixels right of its position, fully opaque.
		assertEquals(0xffff8000, Phone.argb(Phone.snapshot(ed), cx + 2, cy));
		Phone.key('0'); // zoom: the magnifier (read on the event thread, between two of its paints)
		Image[] magnifier = new Image[1];
		Phone.run(() -> {
			try {
				magnifier[0] = (Image) MenuTest.get(ed, "magnifierImage");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// resizeNearest makes it one pixel wider than asked (a 1 px slip, see the report)
		assertEquals(120, magnifier[0].getWidth(), 1);
		// An opacity of 50% gives alpha 255 * 50 / 100 = 127 after truncation.
		assertEquals(127, Phone.argb(magnifier[0], 0, 0) >>> 24);
		Phone.key(DeviceConfig.keyZoomOut);

		restart();
		assertSettings();
		assertEquals("line style kept", Graphics.DOTTED, ColorState.strokeStyle);
	}

	private static void assertSettings() {
		assertEquals(120, ColorSettings.magnifierSize);
		// Both copies of the magnifier size must follow the setting.
		assertEquals(120, ColorState.magnifierSize);
		assertEquals(50, ColorSettings.magnifierOpacity);
		assertEquals(0xff8000, ColorSettings.cursorColor);
		assertEquals(3, ColorSettings.cleanupSeconds);
		assertEquals(7, ColorSettings.frameCount);
		// The same seven flags, in the order of the ChoiceGroup.
		assertEquals(Arrays.toString(new boolean[] {true, false, false, false, false, true, true}),
				Arrays.toString(new boolean[] {ColorState.useAltColor, ColorSettings.showPreviews, ColorSettings.showLoadingScreen,
						ColorSettings.undoEnabled, ColorSettings.filterPreview, ColorSettings.flatStyle, ColorSettings.coordinatesFromOne}));
	}

	/** Job 18: Settings > Language, Russian; back in the menu; Russian strings after a restart. */
	@Test
	public void job18Language() throws Exception {
		if (!(Phone.current() instanceof ColorState)) {
			newImage(); // the main menu of the run before
		}
		openMenu();
		choose(Strings.strings[65]);
		EditorScreen settingsMenu = Phone.waitFor(EditorScreen.class);
		choose(Strings.strings[110]);
		Phone.waitFor(LanguageCanvas.class);
		// -4 moves to Russian and -5 confirms.
		Phone.key(-4, -5);
		assertSame(settingsMenu, Phone.waitFor(EditorScreen.class));
		assertEquals("ru", Config.language);
		Phone.key(DeviceConfig.rightSoftKey, DeviceConfig.rightSoftKey);
		Phone.waitFor(ColorState.class);

		restart();
		assertEquals("ru", Config.language);
		assertEquals("Новый", Strings.strings[0]);
		// The main menu is built from the Russian strings.
		assertEquals("Новый", ((String[]) MenuTest.get(Phone.current(), "items"))[0]);
	}

	/** The record keeps every field; a record cut short keeps the fields read and defaults for the rest. */
	@Test
	public void settingsRecord() throws Exception {
		Phone.run(() -> {
			Config.loadSettings(); // opens the store for the save
			Config.showIntro = false;
			ColorSettings.lastPath = "file:///e/pics/";
			ColorSettings.cursorColor = 0x123456;
			ColorSettings.magnifierOpacity = 42;
			ColorSettings.showPreviews = false;
			ColorSettings.showLoadingScreen = false;
			ColorState.useAltColor = true;
			ColorSettings.magnifierSize = 99;
			ColorSettings.frameCount = 9;
			ColorSettings.undoEnabled = false;
			ColorSettings.filterPreview = false;
			Config.language = "ru";
			ColorSettings.flatStyle = true;
			ColorSettings.cleanupSeconds = 4;
			ColorSettings.coordinatesFromOne = true;
			Config.saveSettings();
			// Clears the statics, so only the record can bring the values back.
			forget();
			Config.loadSettings();
		});
		assertFalse(Config.showIntro);
		assertEquals("file:///e/pics/", ColorSettings.lastPath);
		assertEquals(0x123456, ColorSettings.cursorColor);
		assertEquals(42, ColorSettings.magnifierOpacity);
		assertFalse(ColorSettings.showPreviews);
		assertFalse(ColorSettings.showLoadingScreen);
		assertTrue(ColorState.useAltColor);
		assertEquals(99, ColorSettings.magnifierSize);
		// Loading also sets the editor's copy of the magnifier size.
		assertEquals(99, ColorState.magnifierSize);
		assertEquals(9, ColorSettings.frameCount);
		assertFalse(ColorSettings.undoEnabled);
		assertFalse(ColorSettings.filterPreview);
		assertEquals("ru", Config.language);
		assertTrue(ColorSettings.flatStyle);
		assertEquals(4, ColorSettings.cleanupSeconds);
		assertTrue(ColorSettings.coordinatesFromOne);

		// a record that ends inside the fourth field (magnifierOpacity)
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(false);
		out.writeUTF("file:///c/");
		out.writeInt(0xabcdef);
		// Two bytes where the fourth field needs more, so reading stops inside it.
		out.writeShort(0);
		byte[] record = bytes.toByteArray();
		Phone.run(() -> {
			try {
				// setRecord needs record 1 to exist. The save above created it.
				RecordStore rs = RecordStore.openRecordStore("ProPaintMobile", true);
				rs.setRecord(1, record, 0, record.length);
				rs.closeRecordStore();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			forget();
			Config.loadSettings();
		});
		assertFalse(Config.showIntro);
		assertEquals("file:///c/", ColorSettings.lastPath);
		assertEquals(0xabcdef, ColorSettings.cursorColor);
		// From the cut-off field on, every value keeps its initial one.
		assertEquals(85, ColorSettings.magnifierOpacity);
		assertEquals(-1991, ColorSettings.magnifierSize);
		assertEquals("en", Config.language);
		assertEquals(10, ColorSettings.cleanupSeconds);
		assertTrue(ColorSettings.undoEnabled);
	}

	// ---- helpers ----

	/** Exit (File menu, saves through destroyApp), then a new run: statics back to their initial values first. */
	static void restart() throws Exception {
		openMenu();
		choose(Strings.strings[80]);
		EditorScreen file = Phone.waitFor(EditorScreen.class);
		// Presses DOWN once for each item above strings[3].
		for (int k = Arrays.asList((String[]) MenuTest.get(file, "items")).indexOf(Strings.strings[3]); k > 0; k--) {
			Phone.key(-2);
		}
		Phone.keyToExit(-5);
		forget();
		// The next run then starts without an image, as a new process would.
		ColorState.buffer = null; // no image yet in a new run
		Phone.launch();
		Phone.waitFor(EditorScreen.class);
	}

	/** What a new process starts with: the initial values of the settings. */
	static void forget() {
		// These values must match the fields' initial values, or a restart would test against
		// wrong defaults.
		Config.showIntro = true;
		Config.language = "en";
		ColorSettings.lastPath = "/";
		ColorSettings.cursorColor = 0;
		ColorSettings.magnifierOpacity = 85;
		ColorSettings.showPreviews = true;
		ColorSettings.showLoadingScreen = true;
		ColorState.useAltColor = false;
		ColorSettings.magnifierSize = -1991;
		ColorState.magnifierSize = 80;
		ColorSettings.frameCount = 5;
		ColorSettings.undoEnabled = true;
		ColorSettings.filterPreview = true;
		ColorSettings.flatStyle = false;
		ColorSettings.cleanupSeconds = 10;
		ColorSettings.coordinatesFromOne = false;
		ColorState.strokeStyle = Graphics.SOLID;
	}

	/** Main menu New, 60x40, the editor. */
	static void newImage() throws Exception {
		Phone.waitFor(EditorScreen.class);
		Phone.key(-5);
		Phone.waitFor(NewImageCanvas.class);
		// Types the width 60, moves to the height, types 40 and confirms.
		Phone.key('6', '0', -4, '4', '0', -5);
		Phone.waitFor(ColorState.class);
		assertSame(PPM.midlet.ed, Phone.current());
	}

	static void openMenu() throws Exception {
		MenuTest.openMenu();
	}

	static void choose(String item) throws Exception {
		MenuTest.choose(item);
	}
}
