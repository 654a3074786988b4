/*
 * Stand-in for the phone's video player, for running in MicroEmulator 2.0.4, which has no video:
 * this is not the real JSR-135 implementation. It holds only the members VideoPlayerCanvas calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/** Controls the display of video (JSR-135 VideoControl, reduced to what the player screen uses). */
public interface VideoControl extends Control {

    /** Display mode that renders the video directly onto a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    /** Sets the display mode; for USE_DIRECT_VIDEO the argument is the Canvas, null is returned. */
    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();

    /** Returns the frame shown now as an encoded image; a null type asks for the default format. */
    byte[] getSnapshot(String imageType) throws MediaException;
}
