/*
 * Stand-in for the phone's video player, for running in MicroEmulator 2.0.4, which has no video:
 * this is not the real JSR-135 implementation. It shadows the emulator's Manager (it must come
 * before the emulator's jar on the classpath): video types get a VideoFilePlayer, audio types and
 * tones go to the emulator's own players as before.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/** Creates players (JSR-135 Manager, with the members MicroEmulator's own Manager has). */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        // Always empty here, though video/3gpp and video/mp4 are served; JSR-135 lists the
        // supported types.
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /**
     * Plays a .3gp or .mp4 file:// locator. The file is read through the emulator's own file
     * connection, so the locator maps to the same file on disk as in the file browser (the JSR-75
     * fsRoot, by default user.home/.microemulator/filesystem). Any other locator has no player.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        String name = locator.toLowerCase();
        String type = name.endsWith(".3gp") ? "video/3gpp"
                : name.endsWith(".mp4") ? "video/mp4" : null;
        if (type == null || !name.startsWith("file://")) {
            throw new MediaException("No player for " + locator);
        }
        FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
        try (InputStream in = file.openInputStream()) {
            return createPlayer(in, type);
        } finally {
            file.close();
        }
    }

    /** Video types get a VideoFilePlayer; sampled audio and MIDI get the emulator's players. */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        Player player;
        if (type.startsWith("video/")) {
            player = new VideoFilePlayer(stream, type);
        } else if (type.equals("audio/x-wav") || type.equals("audio/basic")
                || type.equals("audio/mpeg")) {
            SampledAudioPlayer audio = new SampledAudioPlayer();
            audio.open(stream, type);
            player = audio;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else {
            // Returns null here, where JSR-135 throws MediaException for a type it cannot play.
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** Called by the emulator's tone player too. */
    public static synchronized void playTone(int note, int duration, int volume)
            throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
