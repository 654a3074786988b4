package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.Config;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

/** Jobs 1 and 2: the language picker of the first run, the splash screen, the main menu, Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void firstRunPicksLanguageThenLaterRunSkipsPicker() throws Exception {
		PPM midlet = Phone.start();
		LanguageCanvas picker = Phone.waitFor(LanguageCanvas.class);
		Phone.key(-4); // the other choice: Russian
		Phone.key(-5);
		EditorScreen menu = Phone.waitFor(EditorScreen.class);
		assertEquals("ru", Config.language);
		assertEquals("Новый", Strings.strings[0]);
		assertEquals(130, Strings.strings.length);

		// Exit (the last of New, Open, Help, About, Exit) saves the settings.
		Phone.key(-1);
		Phone.keyToExit(DeviceConfig.leftSoftKey);
		PPM later = Phone.launch();
		Phone.waitFor(EditorScreen.class);
		assertTrue(later != midlet);
		assertEquals("Новый", Strings.strings[0]);
	}
}
