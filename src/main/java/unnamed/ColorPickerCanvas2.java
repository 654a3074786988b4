/*
 * Shows a full-screen preview for choosing a pen width from 1 to 49. LEFT and RIGHT step the value
 * and redraw a line of that width across the middle of the screen. Confirming stores the value in
 * ColorSettings.penWidth and shows PPM.midlet.ed again.
 */
package unnamed;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;
import Main.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorPickerCanvas2 extends Canvas {
  public ColorPickerCanvas2() {
    setFullScreenMode(true);
    this.width = getWidth();
    this.height = getHeight();
    this.images = PPM.midlet.ins;
  }

  public ColorPickerCanvas2(int direction) {
    setFullScreenMode(true);
    this.width = getWidth();
    this.height = getHeight();
    this.images = new Image[ColorState.undoIndex];
    // Only this constructor sets active to 1. The confirm and cancel keys in keyPressed need that,
    // so a canvas built with the no-argument constructor ignores them.
    this.active = 1;
    System.arraycopy(this.images, 0, this.images, 0, ColorState.undoIndex);
  }

  public final void paint(Graphics g) {
    setFullScreenMode(true);
    g.setColor(16777215);
    g.fillRect(0, 0, this.width, this.height);
    LabelPainter.drawTopBar(g, Strings.strings[91] + " " + this.selected);
    LabelPainter.drawTitleBar(g, Strings.strings[5], Strings.strings[47]);
    g.setColor(0);
    // The horizontal line spans the full width at half height and receives the selected width as
    // its last argument, so it previews the current choice.
    ImageFilters.drawSquareLine(g, 0, this.height / 2, this.width, this.height / 2, this.selected);
  }

  public final void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    if (action == Canvas.RIGHT) {
      this.selected++;
      // Values wrap inside 1..49: stepping right from 49 gives 50, which resets to 1, and stepping
      // left from 1 gives 0, which becomes 49.
      if (this.selected >= 50) this.selected = 1;
      repaint();
    }
    if (action == Canvas.LEFT) {
      this.selected--;
      if (this.selected < 1) this.selected = 49;
      repaint();
    }
    // FIRE, key 5 or the left soft key commit the width before switching displays; the right soft
    // key switches back without storing anything.
    if (((action == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5) || (keyCode == DeviceConfig.leftSoftKey)) && (this.active == 1)) {
      ColorSettings.penWidth = this.selected;
      PPM.dsp.setCurrent(PPM.midlet.ed);
    }
    if ((keyCode == DeviceConfig.rightSoftKey) && (this.active == 1)) PPM.dsp.setCurrent(PPM.midlet.ed);
  }

  /**
   * Repeats only the stepping so a held key keeps scrolling; confirm and cancel react to single
   * presses only.
   */
  public final void keyRepeated(int keyCode) {
    int action = getGameAction(keyCode);
    if (action == Canvas.RIGHT) {
      this.selected++;
      if (this.selected >= 50) this.selected = 1;
      repaint();
    }
    if (action == Canvas.LEFT) {
      this.selected--;
      if (this.selected < 1) this.selected = 49;
      repaint();
    }
  }

  private int width;
  private int height;
  private Image[] images;
  /**
   * Initialised from the current pen width when the canvas is constructed, so the picker opens on
   * the width already in use.
   */
  private int selected = ColorSettings.penWidth;
  private int active;
}
