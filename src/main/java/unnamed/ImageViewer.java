/*
 * Shows one image on a full-screen canvas and lets the keys pan it when it is larger than the
 * screen. The image is drawn centred on the point (imageX, imageY), which starts at the screen
 * centre. Each arrow press moves that point by up to 10 pixels, clamped so the image edge never
 * passes inside the screen edge. Fire, the right soft key or cancel hands the display back to the
 * screen it came from. Held keys repeat the same panning.
 */
package unnamed;

import Main.DeviceConfig;
import Main.PPM;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both constructors need the screen size before the pan limits can be computed, so full-screen
 * mode is set first.
 */
public final class ImageViewer extends Canvas {
  private int screenWidth;
  private int screenHeight;
  private int imageX;
  private int imageY;
  private Image image;

  private Displayable returnScreen = null;
  private int imageWidth;
  private int imageHeight;
  private int stepX;
  private int stepY;

  public ImageViewer(Image image) {
    setFullScreenMode(true);

    this.screenWidth = getWidth();
    this.screenHeight = getHeight();

    this.imageX = (this.screenWidth / 2);
    this.imageY = (this.screenHeight / 2);
    this.image = image;
    this.imageWidth = image.getWidth();
    this.imageHeight = image.getHeight();
    this.stepX = 10;
    this.stepY = 10;
  }

  public ImageViewer(Image image, Displayable returnScreen)
  {
    setFullScreenMode(true);
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    this.returnScreen = returnScreen;
    this.imageX = (this.screenWidth / 2);
    this.imageY = (this.screenHeight / 2);
    this.image = image;
    this.imageWidth = image.getWidth();
    this.imageHeight = image.getHeight();
    this.stepX = 10;
    this.stepY = 10;
  }

  public final void paint(Graphics graphics) {
    setFullScreenMode(true); graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // Anchor 3 is HCENTER|VCENTER, so imageX/imageY are the image's centre, not its corner.
    graphics.drawImage(this.image, this.imageX, this.imageY, 3);
  }

  // Scrolls the image within its bounds; fire, back or cancel leaves the viewer.
  public final void keyPressed(int keyCode) {
    int gameAction;
    // UP stops when the image's top edge reaches y=0, at imageY = imageHeight/2. Example: screen
    // height 320, image height 600; imageY goes 160, 170, … 290, then the last step adds 300 - 290
    // = 10 and lands exactly on 300.
    if ((gameAction = getGameAction(keyCode)) == Canvas.UP && this.imageY < this.imageHeight / 2) {
      this.imageY += (this.imageY + this.stepY < this.imageHeight / 2 ? this.stepY : this.imageHeight / 2 - this.imageY);
      repaint();
      return;
    }
    // The DOWN limit puts the bottom edge on the screen bottom: 320 - 600/2 = 20 in the example
    // above. An image shorter than the screen fails both tests (for height 100: 160 < 50 and 160 >
    // 270 are false), so it stays centred.
    if (gameAction == Canvas.DOWN && this.imageY > this.screenHeight - this.imageHeight / 2) {
      this.imageY -= (this.imageY - this.stepY > this.screenHeight - this.imageHeight / 2 ? this.stepY : this.imageY - (this.screenHeight - this.imageHeight / 2));
      repaint();
      return;
    }
    if (gameAction == Canvas.LEFT && this.imageX < this.imageWidth / 2) {
      this.imageX += (this.imageX + this.stepX < this.imageWidth / 2 ? this.stepX : this.imageWidth / 2 - this.imageX);
      repaint();
      return;
    }
    if (gameAction == Canvas.RIGHT && this.imageX > this.screenWidth - this.imageWidth / 2) {
      this.imageX -= (this.imageX - this.stepX > this.screenWidth - this.imageWidth / 2 ? this.stepX : this.imageX - (this.screenWidth - this.imageWidth / 2));
      repaint();
      return;
    }
    // This is reached only when no pan happened, so an arrow at its limit falls through here and
    // does nothing.
    if (gameAction == Canvas.FIRE || (keyCode == DeviceConfig.rightSoftKey) || (keyCode == DeviceConfig.keyCancel))
    {
      if (this.returnScreen != null) {
        PPM.dsp.setCurrent(this.returnScreen);
      } else
        PPM.dsp.setCurrent(PPM.midlet.ed);
    }
  }

  /**
   * Forwarding to keyPressed makes a held arrow keep scrolling until it hits the clamp.
   */
  public final void keyRepeated(int keyCode)
  {
    keyPressed(keyCode);
  }
}
