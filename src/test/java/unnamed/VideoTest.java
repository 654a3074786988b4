/*
 * Drives the phone through video playback: it encodes a three-frame 64×48 clip into c/clip.mp4,
 * goes from the language screen and main menu into the file browser and opens the clip in
 * VideoPlayerCanvas. Keys then freeze and resume the player, leave it back to the same browser,
 * reopen it and send a frozen frame to the editor, whose buffer must have the clip's size and one
 * of its colours. It ends with an undecodable .3gp that must still draw something and close its
 * file on Back. Private fields are read by reflection, and waits poll every 20 ms for up to five
 * seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.Test;

import Main.DeviceConfig;
import Main.PPM;

/** Job 14: a video opened from the file browser plays, fire freezes a frame, fire again edits it. */
public class VideoTest {

	/** The clip's frames, one a second. */
	private static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff};

	@Test
	public void videoPlaysFreezesResumesLeavesAndSendsFrameToEditor() throws Exception {
		PPM midlet = Phone.start();
		// A frame rate of 1 makes each of the three COLOURS frames last one second, so any frozen
		// frame is a flat fill of one colour.
		AWTSequenceEncoder enc = AWTSequenceEncoder.createSequenceEncoder(new File(Phone.files, "c/clip.mp4"), 1);
		for (int rgb : COLOURS) {
			BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = frame.createGraphics();
			g.setColor(new Color(rgb));
			g.fillRect(0, 0, 64, 48);
			g.dispose();
			enc.encodeImage(frame);
		}
		enc.finish();

		Phone.waitFor(LanguageCanvas.class);
		Phone.key(-5);
		Phone.waitFor(EditorScreen.class);
		Phone.key(-2, -5); // Open
		FileBrowser browser = Phone.waitFor(FileBrowser.class);
		String[] roots = names(browser);
		// Presses the key once for each position above c/ in the root list: with c/ at index 2 it
		// presses twice, and if c/ is absent indexOf gives -1 and nothing is pressed.
		for (int i = Arrays.asList(roots).indexOf("c/"); i > 0; i--) {
			Phone.key(-2);
		}
		Phone.key(-5); // into c/
		// Waits until c/ lists exactly clip.mp4, failing with the listing it saw after five
		// seconds.
		for (long end = System.currentTimeMillis() + 5000; !Arrays.asList(names(browser)).equals(Arrays.asList("clip.mp4"));) {
			assertTrue("c/ lists " + Arrays.toString(names(browser)), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}

		// Play, freeze, back resumes, back again leaves to the browser.
		Phone.key(-5);
		VideoPlayerCanvas video = Phone.waitFor(VideoPlayerCanvas.class);
		Player player = (Player) field(video, "player");
		assertNotNull("the player was not made", player);
		assertEquals(Player.STARTED, player.getState());
		// While the video plays, the canvas centre reads opaque black; a clip colour only shows
		// once a frame is frozen.
		assertEquals(0xff000000, centre(Phone.snapshot(video)));
		Phone.key(-5);
		assertEquals(Player.PREFETCHED, player.getState());
		Image frozen = Phone.snapshot(video);
		// Called only for its check: it fails unless the frozen centre is near one of the three
		// clip colours.
		frameColour(centre(frozen));
		assertEquals("black around the frame", 0xff000000, Phone.argb(frozen, 0, 0));
		Phone.key(DeviceConfig.rightSoftKey);
		assertSame(video, Phone.current());
		assertEquals(Player.STARTED, player.getState());
		assertEquals(0xff000000, centre(Phone.snapshot(video)));
		Phone.key(DeviceConfig.rightSoftKey);
		assertSame(browser, Phone.waitFor(FileBrowser.class));
		assertEquals(Player.CLOSED, player.getState());
		// Read now because video is replaced by a new canvas below; asserting it last lets the
		// editor hand-off still run.
		boolean fileLeftOpen = ((FileConnection) field(video, "videoFile")).isOpen(); // checked at the end

		// Again: freeze, then fire sends the frame to the editor.
		Phone.key(-5);
		video = Phone.waitFor(VideoPlayerCanvas.class);
		Phone.key(-5);
		int colour = frameColour(centre(Phone.snapshot(video)));
		Phone.key(-5);
		assertSame(midlet.ed, Phone.waitFor(ColorState.class));
		assertEquals(64, ColorState.buffer.getWidth());
		assertEquals(48, ColorState.buffer.getHeight());
		// Pixels two in from opposite corners of the 64×48 buffer must both match the frozen
		// colour, so the whole frame was copied.
		assertEquals(colour, frameColour(Phone.argb(ColorState.buffer, 2, 2)));
		assertEquals(colour, frameColour(Phone.argb(ColorState.buffer, 61, 45)));
		assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
		assertFalse("leaving the player leaves the video file open", fileLeftOpen);

		// A file it cannot play: the player shows why, its keys do nothing, Back leaves.
		Files.write(new File(Phone.files, "c/bad.3gp").toPath(), new byte[64]);
		SaveTest.fileMenu();
		Phone.key(-2, -5);
		SaveTest.open("bad.3gp");
		video = Phone.waitFor(VideoPlayerCanvas.class);
		Image shown = Phone.snapshot(video);
		int[] px = new int[shown.getWidth() * shown.getHeight()];
		shown.getRGB(px, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		// Some pixel must differ from opaque black, so the canvas shows something in place of the
		// video.
		assertTrue("nothing but black", Arrays.stream(px).anyMatch(p -> p != 0xff000000));
		Phone.key('0', -5, DeviceConfig.rightSoftKey);
		Phone.waitFor(FileBrowser.class);
		assertFalse(((FileConnection) field(video, "videoFile")).isOpen());
		assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
	}

	/**
	 * The browser's fileNames field stays null until a listing exists; this polls it and fails
	 * after five seconds.
	 */
	private static String[] names(FileBrowser browser) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; field(browser, "fileNames") == null;) {
			assertTrue("the browser lists nothing", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return (String[]) field(browser, "fileNames");
	}

	/**
	 * getDeclaredField finds only fields declared on the object's own class, not inherited ones;
	 * setAccessible lets private fields be read.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Reads the pixel at half width and half height, e.g. (32, 24) on a 64×48 image.
	 */
	private static int centre(Image img) {
		return Phone.argb(img, img.getWidth() / 2, img.getHeight() / 2);
	}

	/** The clip colour this pixel shows (lossy coding leaves it near, not equal); fails if none. */
	private static int frameColour(int argb) {
		// Compares the low three bytes channel by channel, ignoring alpha, and returns the first
		// colour whose largest gap is below 48: 0xfff00a05 differs from 0xff0000 by 15, 10 and 5,
		// so it counts as red.
		for (int rgb : COLOURS) {
			int d = 0;
			for (int s = 0; s < 24; s += 8) {
				d = Math.max(d, Math.abs((argb >> s & 0xff) - (rgb >> s & 0xff)));
			}
			if (d < 48) {
				return rgb;
			}
		}
		throw new AssertionError("not a frame of the clip: " + Integer.toHexString(argb));
	}
}
