/*
 * Stand-in for the phone's video player, for running in MicroEmulator 2.0.4, which has no video:
 * this is not the real JSR-135 implementation. It draws nothing on the canvas; it keeps a play
 * clock and decodes, with JCodec, the real frame at that clock when a snapshot is asked for.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Size;
import org.jcodec.scale.AWTUtil;
import org.microemu.MIDletBridge;

/** A video Player that is its own VideoControl. Times are in microseconds, as in JSR-135. */
final class VideoFilePlayer implements Player, VideoControl {

    private final String type;
    /** The stream copied to a temporary file, since JCodec reads from a seekable file. */
    private final File file;
    private int state = UNREALIZED;
    private SeekableByteChannel channel;
    private FrameGrab grab;
    private int sourceWidth;
    private int sourceHeight;
    private long duration;
    /** The media time at the last start, stop or setMediaTime. */
    private long baseTime;
    /** System.currentTimeMillis() at the last start or setMediaTime. */
    private long startedAt;

    VideoFilePlayer(InputStream stream, String type) throws IOException {
        this.type = type;
        file = File.createTempFile("video", null);
        file.deleteOnExit();
        Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A closed player must not be used again. */
    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void checkRealized() {
        check();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is not realized");
        }
    }

    /** Opens the file with JCodec: a codec JCodec lacks (H.263, common in .3gp) fails here. */
    public synchronized void realize() throws MediaException {
        check();
        if (state != UNREALIZED) {
            return;
        }
        try {
            channel = NIOUtils.readableChannel(file);
            grab = FrameGrab.createFrameGrab(channel);
            Size size = grab.getMediaInfo().getDim();
            sourceWidth = size.getWidth();
            sourceHeight = size.getHeight();
            duration = (long) (grab.getVideoTrack().getMeta().getTotalDuration() * 1000000);
        } catch (Exception e) {
            NIOUtils.closeQuietly(channel);
            throw new MediaException("Cannot decode " + type + ": " + e);
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            startedAt = System.currentTimeMillis();
            state = STARTED;
        }
    }

    public synchronized void stop() throws MediaException {
        check();
        if (state == STARTED) {
            baseTime = getMediaTime();
            state = PREFETCHED;
        }
    }

    public synchronized void deallocate() {
        check();
        if (state == STARTED) {
            baseTime = getMediaTime();
        }
        if (state > REALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        NIOUtils.closeQuietly(channel);
        file.delete();
        MIDletBridge.removeMediaPlayer(this);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        baseTime = Math.max(0, Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        return baseTime;
    }

    /** The play clock; it stops at the end of the video, where the last frame stays. */
    public synchronized long getMediaTime() {
        check();
        long time = baseTime;
        if (state == STARTED) {
            time += (System.currentTimeMillis() - startedAt) * 1000;
        }
        return Math.min(time, duration);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        check();
        return state == UNREALIZED ? TIME_UNKNOWN : duration;
    }

    public String getContentType() {
        check();
        return type;
    }

    /** Looping is not simulated: the video plays once. */
    public void setLoopCount(int count) {
        check();
    }

    /** No events are delivered, so listeners are not kept. */
    public void addPlayerListener(PlayerListener playerListener) {
        check();
    }

    public void removePlayerListener(PlayerListener playerListener) {
        check();
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] {this};
    }

    public synchronized Control getControl(String controlType) {
        checkRealized();
        // A null type throws NullPointerException here, where JSR-135 throws
        // IllegalArgumentException.
        return controlType.equals("VideoControl")
                || controlType.equals("javax.microedition.media.control.VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        // The Canvas argument is ignored here; JSR-135 throws IllegalArgumentException when it is
        // not a Canvas.
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("Only USE_DIRECT_VIDEO");
        }
        return null;
    }

    /** The stand-in draws no moving pictures, so the display settings below change nothing. */
    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setVisible(boolean visible) {
    }

    public int getSourceWidth() {
        return sourceWidth;
    }

    public int getSourceHeight() {
        return sourceHeight;
    }

    /** The frame at the play clock as PNG bytes; only the default (null) type is supported. */
    public synchronized byte[] getSnapshot(String imageType) throws MediaException {
        checkRealized();
        if (imageType != null) {
            throw new MediaException("Unsupported snapshot type " + imageType);
        }
        try {
            // JCodec finds no frame at the very end, so the clock's end shows the last frame.
            grab.seekToSecondPrecise(Math.min(getMediaTime(), duration - 1) / 1000000.0);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(AWTUtil.toBufferedImage(grab.getNativeFrame()), "png", png);
            return png.toByteArray();
        } catch (Exception e) {
            throw new MediaException("Cannot grab a frame: " + e);
        }
    }
}
