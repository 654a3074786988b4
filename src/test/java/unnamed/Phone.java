package unnamed;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.microedition.ImplFactory;

import Main.PPM;

/**
 * Runs Main.PPM in MicroEmulator's headless mode inside the test JVM, as the README starts it:
 * the system class loader, the attributes of PPM.jad, the device profile of device/ppm and the
 * JSR-75 file system rooted in a fresh folder with the roots c/ and e/. MicroEmulator and the
 * MIDlet keep static state, so each test class starts it once in its own JVM.
 */
final class Phone {

	private static final long TIMEOUT_MS = 20000;
	/**
	 * Filled by the listener on emulator threads and read by the tests, so it needs a thread-safe
	 * list.
	 */
	static final List<String> errors = new CopyOnWriteArrayList<>();
	private static Common common;
	/** The folder behind file:///, holding the roots c/ and e/. */
	static File files;

	private Phone() {
	}

	/** Starts Main.PPM on a fresh file system and record store; returns the MIDlet. */
	static synchronized PPM start() throws Exception {
		// A new temp folder each start, so no files carry over from earlier runs.
		files = Files.createTempDirectory("phone").toFile();
		new File(files, "c").mkdirs();
		new File(files, "e").mkdirs();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				// Only error-level messages are kept; other levels are dropped.
				if (level == MessageListener.ERROR) {
					errors.add(title + ": " + text + (t == null ? "" : " " + t));
				}
			}
		});
		NoUiDisplayComponent screen = new NoUiDisplayComponent();
		common = new Common(new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return screen;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources are loaded through the current MIDlet's class.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// Platform requests are refused, so none is carried out.
				return false;
			}
		});
		common.registerImplementation("org.microemu.cldc.file.FileSystem", Map.of("fsRoot", files.getAbsolutePath()), true);
		// An in-memory record store, so every JVM starts with it empty.
		List<String> args = new ArrayList<>(List.of("--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", new File("PPM.jad").getAbsolutePath(), "--device", "ppm/device.xml", "Main.PPM"));
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		Properties jad = new Properties();
		try (InputStream in = new FileInputStream("PPM.jad")) {
			jad.load(in);
		}
		// The suite name comes from MIDlet-Name in PPM.jad.
		Launcher.setSuiteName(jad.getProperty("MIDlet-Name"));
		return launch();
	}

	/** Starts Main.PPM, picks the first language (English) and waits for the main menu. */
	static EditorScreen startInEnglish() throws Exception {
		start();
		waitFor(LanguageCanvas.class);
		// Fire picks the first entry of the language list.
		key(-5);
		return waitFor(EditorScreen.class);
	}

	/** Starts the MIDlet again in the same emulator, as a later run of the program. */
	static PPM launch() throws Exception {
		common.initMIDlet(true);
		// Any other current MIDlet means the launch failed; the recorded errors say why.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof PPM)) {
			throw new IllegalStateException("MIDlet did not start: " + errors);
		}
		idle();
		return PPM.midlet;
	}

	static Display display() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Waits until the event thread has run everything queued so far. */
	static void idle() throws InterruptedException {
		// Two rounds: work queued during the first round has finished by the end of the second.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display().callSerially(done::countDown);
			if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				throw new AssertionError("event thread did not get idle");
			}
		}
	}

	/** Waits until a Displayable of the given class is current. */
	static <T extends Displayable> T waitFor(Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// Polls every 20 ms for up to 20 s.
		while (!type.isInstance(current())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected " + type.getName() + " but current is " + current());
			}
			Thread.sleep(20);
		}
		// Lets the new screen's queued events run before it is returned.
		idle();
		return type.cast(current());
	}

	/** Presses and releases a key code through the emulator's event queue. */
	static void key(int... keyCodes) throws InterruptedException {
		for (int keyCode : keyCodes) {
			// Each key is fully handled before the next one is sent.
			access().keyPressed(keyCode);
			access().keyReleased(keyCode);
			idle();
		}
	}

	/** Presses a key that ends the MIDlet (Exit): no waiting on its event thread afterwards. */
	static void keyToExit(int keyCode) throws InterruptedException {
		// No release and no idle, because the event thread stops with the MIDlet; a fixed pause
		// stands in.
		access().keyPressed(keyCode);
		Thread.sleep(500);
	}

	/** Holds a key long enough for one repeat, then releases it. */
	static void hold(int keyCode) throws InterruptedException {
		access().keyPressed(keyCode);
		// Exactly one repeat comes between press and release.
		access().keyRepeated(keyCode);
		idle();
		access().keyReleased(keyCode);
		idle();
	}

	/** Presses a PC keyboard key as the emulator window does, through the device profile. */
	static void pcKey(int vk) throws InterruptedException {
		J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		// Goes through the device profile's key bindings, so unbound PC keys are rejected.
		J2SEButton b = im.getButton(new KeyEvent(new Container(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, vk,
				KeyEvent.CHAR_UNDEFINED));
		if (b == null) {
			throw new IllegalArgumentException("no button bound to " + KeyEvent.getKeyText(vk));
		}
		im.buttonPressed(b, '\0');
		im.buttonReleased(b, '\0');
		Thread.sleep(100);
		idle();
	}

	/** Fires the command with the given label on the current screen, as its soft key would. */
	static void command(String label) throws Exception {
		Displayable d = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		// The first command whose label matches wins.
		for (Object o : (java.util.Vector<?>) commands.invoke(d)) {
			Command c = (Command) o;
			if (c.getLabel().equals(label)) {
				CommandListener l = (CommandListener) listener.invoke(d);
				// The listener runs on the event thread, as a soft-key press would run it.
				run(() -> l.commandAction(c, d));
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Runs code on the event thread and waits for it; rethrows what it threw. */
	static void run(Runnable r) throws InterruptedException {
		AtomicReference<Throwable> failure = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		display().callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				failure.set(t);
			} finally {
				done.countDown();
			}
		});
		if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
			throw new AssertionError("event thread did not run the task");
		}
		if (failure.get() != null) {
			// A failure on the event thread is rethrown here as an AssertionError, with the
			// original as cause.
			throw new AssertionError("task failed on the event thread", failure.get());
		}
		idle();
	}

	/** Paints the Canvas on the event thread into an Image of its size. */
	static Image snapshot(Canvas c) throws Exception {
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		Method paint = null;
		// Canvas declares paint, so the search stops there at the latest.
		for (Class<?> k = c.getClass(); paint == null; k = k.getSuperclass()) {
			try {
				paint = k.getDeclaredMethod("paint", Graphics.class);
			} catch (NoSuchMethodException e) {
				// in the superclass
			}
		}
		paint.setAccessible(true);
		Method p = paint;
		run(() -> {
			try {
				p.invoke(c, img.getGraphics());
			} catch (ReflectiveOperationException e) {
				// Rethrows the exception thrown inside paint, not the reflection wrapper.
				throw new RuntimeException(e.getCause());
			}
		});
		return img;
	}

	/** 0xAARRGGBB of one pixel. */
	static int argb(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}

	/** How many file connections are open now (the emulator's JSR-75 list of them). */
	static int openFiles() throws Exception {
		Object fs = ImplFactory.getCGFImplementation("file:///");
		// Reads the emulator's private list of open connections by reflection.
		Field f = fs.getClass().getDeclaredField("openConnection");
		f.setAccessible(true);
		return ((List<?>) f.get(fs)).size();
	}
}
