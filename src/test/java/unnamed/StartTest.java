package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import Main.Config;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

/** Jobs 1 and 2: the language picker of the first run, the splash screen, the main menu, Exit. */
public class StartTest {

	@Test
	public void firstRunPicksLanguageThenLaterRunSkipsPicker() throws Exception {
		PPM midlet = Phone.start();
		Phone.waitFor(LanguageCanvas.class);
		Phone.key(-4); // the other choice: Russian
		Phone.key(-5);
		Phone.waitFor(EditorScreen.class);
		// Six steps show that the splash screen ran to its end.
		assertEquals(6, midlet.Menu.loadStep); // the splash screen went through its steps
		assertEquals("ru", Config.language);
		assertEquals("Новый", Strings.strings[0]);
		// The strings table has 130 lines.
		assertEquals(130, Strings.strings.length);

		// Exit (the last of New, Open, Help, About, Exit) saves the settings; the next run
		// starts on the main menu in the saved language.
		Phone.key(-1);
		Phone.keyToExit(DeviceConfig.leftSoftKey);
		// Cleared so that the next launch has to load the strings in the saved language.
		Strings.strings = null;
		assertNotSame(midlet, Phone.launch());
		Phone.waitFor(EditorScreen.class);
		assertEquals("Новый", Strings.strings[0]);

		// the splash screen of a run with a JAD Default-language other than en or ru, English saved
		SplashScreen[] splash = new SplashScreen[1];
		Phone.run(() -> {
			// A language other than en or ru, with English saved, makes the splash screen show its
			// message.
			PPM.midlet.lang = "de";
			Config.language = "en";
			splash[0] = new SplashScreen();
		});
		Phone.snapshot(splash[0]); // paints its message
		splash[0].loadStep = 6; // its thread then opens the main menu
	}
}
