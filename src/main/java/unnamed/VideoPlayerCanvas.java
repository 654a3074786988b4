package unnamed;

import Main.PPM;
import Main.DeviceConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Full-screen video player. The first fire press freezes the current frame and the second sends it
 * to the editor. Back leaves the player, or resumes playback from a frozen frame.
 */
public final class VideoPlayerCanvas
  extends Canvas
{
  private Displayable returnScreen;
  private FileConnection videoFile;
  private InputStream fileStream;
  private Player player;
  private VideoControl videoControl;
  private Image snapshot;
  /** Why the video could not be played, shown in place of it; null while it plays. */
  private String error;
  private int width;
  private int height;
  private boolean showingSnapshot = false;
  private boolean fullScreen = true;

  public VideoPlayerCanvas(Displayable returnScreen, String path)
  {
    super.setFullScreenMode(true);
    this.returnScreen = returnScreen;
    width = getWidth();
    height = getHeight();
    
    String path2 = path;
    
    try {
    // Mode 1 is Connector.READ. The stream is opened before the player exists so it can serve as
    // the fallback source.
    videoFile = (FileConnection)Connector.open(("file://" + path2), 1);
    fileStream = videoFile.openInputStream();

    //create a player instance
    
    String type = path2.toLowerCase();
    
    // A known extension maps to a MIME type. Any other extension leaves the lowercased path in
    // type.
    if( type.endsWith(".3gp") ){
	    type = "video/3gpp";
    } else
    if( type.endsWith(".mp4") ){
    	type = "video/mp4";
    } else
    if( type.endsWith(".wmv") ){
    	type = "video/x-ms-wmv";
    } else
    if( type.endsWith(".mpeg") ){
    	type = "video/mpeg";
    }
    
    // The file locator is tried first. The stream and type are used only if that throws.
    try {
    	 player = Manager.createPlayer("file://"+path2);
    } catch( Exception e ){
         player = Manager.createPlayer(fileStream, type);
    }

    // initialize the player
		player.realize();

		// grab the video control and set it to the current display
		videoControl = (VideoControl) player.getControl("VideoControl");
    // The player must be realized before getControl, and the display mode must be set before
    // full-screen or layout calls. A failure in this block leaves player or videoControl null and
    // is shown on the canvas; the keys then do nothing but Back, which leaves.
    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
    videoControl.setDisplayFullScreen(fullScreen);
    
    // Centers the video at its source size. A 240x320 screen with a 176x144 source is placed at
    // (32, 88).
    layoutVideo();
    
    player.start();
    
    } catch (Exception e) {
      error = e.toString();
    }
    
  }

  /**
   * An exception skips the remaining player releases but still closes the file, and the display
   * always returns to returnScreen.
   */
  private void closePlayer() {
    try {
      player.stop();
      player.deallocate();
      player.close();
      fileStream.close();
      videoFile.close();
      videoControl = null;
    } catch (Exception e) {
      try {
        videoFile.close();
        fileStream.close();
      } catch (Exception e2) {
      }
    }
    PPM.dsp.setCurrent(returnScreen);
  }

  public final void paint(Graphics g)
  {
    super.setFullScreenMode(true);
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    if (showingSnapshot) {
      // Anchor 3 is HCENTER|VCENTER, so the frame is centered on the black fill.
      g.drawImage(snapshot, width / 2, height / 2, 3);
    }
    if (error != null) {
      g.setColor(0xFFFFFF);
      g.drawString(error, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  public final void keyPressed(int keyCode) {
    int gameAction = getGameAction(keyCode);
    if (keyCode == Canvas.KEY_NUM0) {
      // Key 0 toggles full-screen video.
      fullScreen = (fullScreen ? false : true);
      try {
        videoControl.setDisplayFullScreen(fullScreen);
      } catch (Exception e) {
        e.printStackTrace();
      }
      repaint();
    }
    // first fire press freezes the current frame, the second one sends it to the editor
    if(  (gameAction == Canvas.FIRE || keyCode == DeviceConfig.leftSoftKey) && !showingSnapshot ){
              
          try {
            // A null format requests the default snapshot encoding. If capture fails,
            // showingSnapshot stays false but playback still stops.
            byte[] bytes = videoControl.getSnapshot(null);
            snapshot = Image.createImage(new ByteArrayInputStream(bytes));
            showingSnapshot = true;
          } catch (Exception e) {
          }
          try {
            player.stop();
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Returning here keeps the same press from reaching the send-to-editor branch below.
          return;
    }
    if ((gameAction == Canvas.FIRE || keyCode == DeviceConfig.leftSoftKey ) && showingSnapshot) {
      // When no buffer exists yet, one is created at the snapshot's size.
      if (ColorState.buffer == null) {
        PPM.midlet.ed.initBuffer(snapshot.getWidth(), snapshot
          .getHeight());
      }
      ColorState.setImage(snapshot);
      // Redirected so closePlayer lands on the editor.
      returnScreen = PPM.midlet.ed;
      closePlayer();
    }
    if ((keyCode == DeviceConfig.rightSoftKey) && (!showingSnapshot))
      closePlayer();
    else if ((keyCode == DeviceConfig.rightSoftKey) && (showingSnapshot)) {
      // This always sets false here, because this branch runs only while a snapshot is shown.
      showingSnapshot = (showingSnapshot ? false : true);
      try {
        player.start();
      } catch (MediaException e) {
        e.printStackTrace();
        return;
      }
    }
  }

  private void layoutVideo()
  {
    videoControl.setDisplayLocation(this.width / 2 - 
      videoControl.getSourceWidth() / 2, this.height / 2 - 
      videoControl.getSourceHeight() / 2);
    try
    {
      videoControl.setDisplaySize(videoControl.getSourceWidth(), 
        videoControl.getSourceHeight());
    }
    catch (Exception e)
    {
    }
    videoControl.setVisible(true);
  }
}
