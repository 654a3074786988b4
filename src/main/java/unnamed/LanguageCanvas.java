/*
 * Shows a full-screen chooser between two languages: paint draws the current choice and keyPressed
 * toggles or confirms it. The isVietnamese flag is the state the two share; any direction key
 * flips it and FIRE stores a language code on the shared midlet. launchMode, set by whichever
 * constructor ran, decides what confirming does: mode 0 calls the midlet's startingApp, and mode 1
 * also sets Config.language and shows the screen given to the constructor.
 */
package unnamed;

import Main.Config;
import Main.PPM;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class LanguageCanvas extends Canvas {
   private int screenWidth;
   private int screenHeight;
   /**
    * True selects the left slot and the "Việt Nam" label and confirms as code "en"; false confirms
    * as "ru".
    */
   private boolean isVietnamese = true;
   private Image arrowsImage;
   /**
    * 0 when built without arguments, 1 when built with a screen to return to.
    */
   private byte launchMode;
   private Displayable returnScreen;

   public LanguageCanvas() {
      this.setFullScreenMode(true);
      this.screenWidth = this.getWidth();
      this.launchMode = 0;
      this.screenHeight = this.getHeight();
      // Loads the tile image whose 26x25 regions at source x 0, 26, 52 and 78 paint draws in the
      // two slots.
      this.arrowsImage = new SpriteSheet().loadImage(4, 743);
   }

   public LanguageCanvas(Displayable returnScreen) {
      this.setFullScreenMode(true);
      this.screenWidth = this.getWidth();
      this.returnScreen = returnScreen;
      this.launchMode = 1;
      this.screenHeight = this.getHeight();
      this.arrowsImage = new SpriteSheet().loadImage(4, 743);
   }

   public final void paint(Graphics graphics) {
      this.setFullScreenMode(true);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      LabelPainter.drawTopBar(graphics, "Ngôn ngữ");
      graphics.setColor(3438549);
      if (this.isVietnamese) {
         // The highlight sits behind the left slot, starting 23 pixels left of its x, 52 by 29.
         LabelPainter.drawGradient(
            graphics, 1779610, 10066393, this.screenWidth / 2 - this.screenWidth / 4 - 23, this.screenHeight / 2 - 12, 52, 29
         );
         // Anchor 6 is left plus vertical centre and 10 is right plus vertical centre, so each
         // slot draws one tile starting at its x and another ending 3 pixels right of it.
         graphics.drawRegion(this.arrowsImage, 0, 0, 26, 25, 0, this.screenWidth / 2 - this.screenWidth / 4, this.screenHeight / 2, 6);
         graphics.drawRegion(this.arrowsImage, 52, 0, 26, 25, 0, this.screenWidth / 2 - this.screenWidth / 4 + 3, this.screenHeight / 2, 10);
         graphics.drawRegion(this.arrowsImage, 26, 0, 26, 25, 0, this.screenWidth / 2 + this.screenWidth / 4, this.screenHeight / 2, 6);
         graphics.drawRegion(this.arrowsImage, 78, 0, 26, 25, 0, this.screenWidth / 2 + this.screenWidth / 4 + 3, this.screenHeight / 2, 10);
      }
      else {
         // Selecting the other slot moves the highlight right and swaps the regions at source x 52
         // and 78 between the slots.
         LabelPainter.drawGradient(
            graphics, 1779610, 10066393, this.screenWidth / 2 + this.screenWidth / 4 - 23, this.screenHeight / 2 - 12, 52, 29
         );
         graphics.drawRegion(this.arrowsImage, 0, 0, 26, 25, 0, this.screenWidth / 2 - this.screenWidth / 4, this.screenHeight / 2, 6);
         graphics.drawRegion(this.arrowsImage, 78, 0, 26, 25, 0, this.screenWidth / 2 - this.screenWidth / 4 + 3, this.screenHeight / 2, 10);
         graphics.drawRegion(this.arrowsImage, 26, 0, 26, 25, 0, this.screenWidth / 2 + this.screenWidth / 4, this.screenHeight / 2, 6);
         graphics.drawRegion(this.arrowsImage, 52, 0, 26, 25, 0, this.screenWidth / 2 + this.screenWidth / 4 + 3, this.screenHeight / 2, 10);
      }

      graphics.setColor(0);
      if (this.isVietnamese) {
         // Anchor 17 centres the label horizontally with its top a sixth of the screen height
         // below the middle.
         graphics.drawString("Việt Nam", this.screenWidth / 2, this.screenHeight / 2 + this.screenHeight / 6, 17);
      }
      else {
         graphics.drawString("Русский", this.screenWidth / 2, this.screenHeight / 2 + this.screenHeight / 6, 17);
      }
   }

   public final void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      // repaint only queues a paint, so the toggle below is already done when paint runs.
      this.repaint();
      // With just two choices, every direction flips the selection.
      if (gameAction == Canvas.LEFT || gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT) {
         this.isVietnamese = !this.isVietnamese;
      }

      if (gameAction == Canvas.FIRE) {
         if (this.launchMode == 0) {
            try {
               // An exception from startingApp is only printed.
               PPM.midlet.lang = this.isVietnamese ? "en" : "ru";
               PPM.midlet.startingApp();
            } catch (MIDletStateChangeException e) {
               e.printStackTrace();
            }
         } else if (this.launchMode == 1) {
            // Mode 1 writes the code to both the midlet and Config before going back to the saved
            // screen.
            PPM.midlet.lang = this.isVietnamese ? "en" : "ru";
            Config.language = this.isVietnamese ? "en" : "ru";
            PPM.dsp.setCurrent(this.returnScreen);
         }
      }
   }
}
