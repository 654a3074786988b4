/*
 * MIDlet entry point that starts the editor and saves settings on pause and exit. startApp loads
 * the stored settings first, then either goes straight to startingApp with the saved language or,
 * while showIntro is set, shows a LanguageCanvas instead. startingApp loads the string table,
 * builds the ColorState and cuts the tool icons, advancing the splash screen's loadStep five times
 * as it goes. destroyApp clears showIntro before saving, so the flag is stored as false and the
 * next start skips the language screen.
 */
package Main;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ColorState;
import unnamed.EditorScreen;
import unnamed.ImageFilters;
import unnamed.LanguageCanvas;
import unnamed.SplashScreen;
import unnamed.SpriteSheet;

public class PPM extends MIDlet {

    public String path = "/c:/other/";
    public String imgname = "ProPaintImage";
    public static Display dsp;
    public static PPM midlet;
    public SplashScreen Menu;
    public ColorState ed;
    public Strings locale;
    public Image ins[];
    public Image cur[];
    public String lang;

    /**
     * The static midlet and dsp let other screens, such as SettingsForm, switch displays without
     * holding a reference to this object.
     */
    public PPM() {
        midlet = this;
        dsp = Display.getDisplay(this);
    }

    @Override
    public void startApp() throws MIDletStateChangeException {
        // Read from the application descriptor; without that entry the language falls back to
        // "en".
        lang = getAppProperty("Default-language");
        if (lang == null) {
            lang = "en";
        }
        // Must run before the showIntro test below, because that flag and the saved language both
        // come from the stored record.
        Config.loadSettings();

        Menu = new SplashScreen();
        Menu.setFullScreenMode(true);

        if (((!Config.showIntro))) {
            lang = Config.language;
            startingApp();
        } else {
            dsp.setCurrent(new LanguageCanvas());
        }
    }

    public void startingApp() throws MIDletStateChangeException {
        if ((getAppProperty("Loading-Screen").equals("true")) && ColorSettings.showLoadingScreen) {
            dsp.setCurrent(Menu);
        }

        Menu.loadStep++;

        try {
            // Fills the static Strings.strings table; if the file for this language is missing or
            // lacks the UTF-8 BOM, "en" is tried, and startup aborts only if that fails too.
            locale = new Strings(lang);
            Config.language = lang;
        } catch (IOException ex) {
            Config.language = "en";
            try {
                locale = new Strings("en");
            } catch (IOException ex2) {
                throw new MIDletStateChangeException("Cannot load even default \"en\" locale!");
            }
        }

        Menu.loadStep++;

        ed = new ColorState();

        // One icon slot per tool name; loadIcons fills every slot.
        ins = new Image[ed.toolNames.length];

        cur = new Image[4];

        loadIcons();

        Menu.loadStep++;

        Menu.loadStep++;

        try {
            Thread.sleep(200);
        } catch (java.lang.InterruptedException ex) {
            ex.printStackTrace();
        }

        Menu.loadStep++;

        if (!(getAppProperty("Loading-Screen").equals("true")) && !ColorSettings.showLoadingScreen) {
            startUI();
        }
    }

    public void startUI() {

        if (((!Config.showIntro))) {
            dsp.setCurrent(new EditorScreen((byte) 0));
        } else {
            dsp.setCurrent(new EditorScreen((byte) 0));
        }
    }

    public void pauseApp() {

        Config.saveSettings();
        notifyPaused();

    }

    public void destroyApp(boolean unc) {
        if (Config.showIntro) {
            Config.showIntro = false;
        }
        Config.saveSettings();
        notifyDestroyed();

    }

    /**
     * Cuts 22×18 tiles from sprite strips, tile i starting at x = 22·i. Screens under 176 px tall
     * get scaled tiles of width·22/176 by height·18/220, so a 128×160 screen gives 16 by 13 with
     * integer division.
     */
    private void loadIcons() {
        SpriteSheet pold = new SpriteSheet();

        Image old = pold.loadImage(2, 1735);

        for (int i = 0; i < ins.length; i++) {
            if (Menu.getHeight() < 176) {
                ins[i] = ImageFilters.resizeNearest(Image.createImage(old, 22 * i, 0, 22, 18, 0), Menu.getWidth() * 22 / 176, Menu.getHeight() * 18 / 220);
            } else {
                ins[i] = Image.createImage(old, 22 * i, 0, 22, 18, 0);
            }
        }

        Image mini = pold.loadImage(3, 0x79);
        for (int i = 0; i < cur.length - 1; i++) {
            if (Menu.getHeight() < 176) {
                cur[i] = ImageFilters.resizeNearest(Image.createImage(mini, 22 * i, 0, 22, 18, 0), Menu.getWidth() * 22 / 176, Menu.getHeight() * 18 / 220);
            } else {
                cur[i] = Image.createImage(mini, 22 * i, 0, 22, 18, 0);
            }
        }

        // Only cur[0] to cur[2] come from the second strip; the fourth cursor icon reuses tool
        // icon 4.
        cur[3] = ins[4];


    }
}
