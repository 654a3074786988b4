/*
 * Shows a loading screen while a background thread waits for the load to finish, then starts the
 * main interface. The screen shows a gradient header and footer, a rounded panel with the icon,
 * and the current status message. The constructor starts the thread and sets loadStep to 1. Other
 * code raises loadStep, and each paint shows messages[loadStep]. The thread repaints in a loop
 * until loadStep reaches the last index, 6 for the seven-entry arrays. It then calls
 * PPM.midlet.startUI().
 */
package unnamed;

import Main.PPM;
import Main.Config;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements Runnable
{
  private int screenWidth;
  private int screenHeight;
  /**
   * Face 64, style 0, size 8 are the MIDP constants for proportional, plain, large. The status
   * strings and titles use this font.
   */
  private Font titleFont = Font.getFont(64, 0, 8);

  private Font textFont = Font.getFont(0, 0, 0);
  // Written by the starting thread and polled by the loader thread, so every read must see the
  // latest write.
  public volatile byte loadStep = 0;

  /**
   * The final empty entry is never shown in practice, because run stops as soon as loadStep
   * reaches its index.
   */
  private String[] messages;

  public Thread loaderThread = new Thread(this);
  private Image logoImage;

  public SplashScreen()
  {
    setFullScreenMode(true);
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();

    System.out.println(Config.language);
    // "ru" gets the Russian messages; every other language, whatever the midlet language, the
    // English ones.
    if (Config.language.equalsIgnoreCase("ru")) {
      this.messages = new String[] { "Инициализация", "Загрузка текста", "Загрузка картинок", "Загрузка классов", "Загрузка раб. области", "Загрузка завершена", "" };
    } else
    {
      this.messages = 
        new String[] { "Initialization", "Đang tải văn bản", "Đang tải hình ảnh", "Đang tải tệp classes", "Loading workspace", "Hoàn tất", "" };
    }
    try {
      this.logoImage = Image.createImage("/res/icon.png");
      // The thread is started before loadStep moves to 1. An early repaint may still show
      // messages[0].
      this.loaderThread.start(); this.loadStep = ((byte)(this.loadStep + 1));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void paint(Graphics graphics)
  {
    setFullScreenMode(true);
    graphics.setFont(this.textFont);
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    String statusText = "Đang tải";
    int height = getHeight();
    int bottomBarTop = height - getTextHeight() + 1;
    // The baseline is chosen to centre the title-font text vertically in the bottom gradient bar.
    int statusY = (height + bottomBarTop + 1 - this.titleFont.getHeight()) / 2;
    SplashScreen.fillGradient(graphics, -801867819, -804112017, 0, bottomBarTop - 1, getWidth(), height - bottomBarTop + 1);
    graphics.setColor(16777215);
    graphics.setFont(this.titleFont);
    graphics.drawString(statusText, getWidth() - 2, statusY, 24);
    String titleText = "ProPaintMobile";
    SplashScreen.fillGradient(graphics, -804112017, -801867819, 0, 0, getWidth(), getTextHeight() + 1);
    graphics.setColor(16777215);
    graphics.setFont(this.titleFont);
    graphics.drawString(titleText, getWidth() / 2, 2, 17);
    Image logo = this.logoImage;
    String message = this.messages[(this.loadStep + 1 - 1)];
    String brandText = "ProPaintMobile";
    graphics.setColor(3438549);
    // The header space above the inner panel is the icon height plus a thirty-second of the
    // screen. Example: screen 320, icon 32 gives 32 + 10 = 42. The inner panel top is then 80, the
    // outer panel top 38, and the icon sits at y=40.
    int headerHeight = logo.getHeight() + this.screenHeight / 32;
    graphics.fillRoundRect(10, this.screenHeight / 2 - this.screenHeight / 4 - headerHeight, this.screenWidth - 20, this.screenHeight / 2 + headerHeight + 2, 10, 10);
    graphics.setColor(1194351);
    graphics.fillRoundRect(12, this.screenHeight / 2 - this.screenHeight / 4, this.screenWidth - 24, this.screenHeight / 2, 8, 8);
    if (logo != null) {
      graphics.drawImage(logo, 15, this.screenHeight / 2 - this.screenHeight / 4 - headerHeight + 2, 20);
    }
    graphics.setColor(16777215);
    graphics.setFont(this.titleFont);
    if (message != null) {
      graphics.drawString(message, this.screenWidth / 2, this.screenHeight / 2 - this.screenHeight / 4 + 2, 17);
    }

    String appName = PPM.midlet.getAppProperty("MIDlet-Name");
    String appVersion = PPM.midlet.getAppProperty("MIDlet-Version");
    String appVendor = PPM.midlet.getAppProperty("MIDlet-Vendor");
    // Name, version and vendor come from the MIDlet's JAD or manifest attributes via
    // getAppProperty.
    graphics.drawString(new StringBuffer().append(appName).append(" v.").append(appVersion).toString(), 15, this.screenHeight / 2 - this.screenHeight / 4 + headerHeight + 2, 20);
    graphics.drawString(new StringBuffer().append("By ").append(appVendor).toString(), 15, this.screenHeight / 2 - this.screenHeight / 4 + headerHeight * 2 + 2, 20);
    graphics.drawString(brandText, this.screenWidth - 14, this.screenHeight / 2 - this.screenHeight / 4 - headerHeight + 2, 24);
  }

  // Fills a band of the given height with a vertical gradient, in at least 8 colour steps.
  private static void fillGradient(Graphics graphics, int startColor, int endColor, int x, int y, int width, int height)
  {
    // Only the low 24 bits of each colour are used, so the high byte of the negative constants
    // passed in is ignored.
    int startRed = startColor >> 16 & 0xFF;
    int startGreen = startColor >> 8 & 0xFF;
    int startBlue = startColor & 0xFF;
    int endRed = endColor >> 16 & 0xFF;
    int endGreen = endColor >> 8 & 0xFF;
    int endBlue = endColor & 0xFF;
    int steps;
    // The band count is about one per three pixels but never fewer than 8. Example: height 20
    // gives 6, which is raised to 8. The band edges then fall at 0, 2, 5, 7, 10, 12, 15, 17, 20.
    if ((steps = height / 3) < 0) steps = -steps;
    if (steps < 8) steps = 8;
    for (int step = steps - 1; step >= 0; step--) {
      int top = step * height / steps + y;
      int bottom = (step + 1) * height / steps + y;
      // Integer division can give a band zero pixels when height is small. Such bands are skipped.
      if (top != bottom) {
        // Each channel is interpolated linearly over steps - 1. Band 0 (the top) gets startColor
        // and the last band gets endColor exactly.
        graphics.setColor(step * (endRed - startRed) / (steps - 1) + startRed, step * (endGreen - startGreen) / (steps - 1) + startGreen, step * (endBlue - startBlue) / (steps - 1) + startBlue);

        graphics.fillRect(0, top, width, bottom - top);
      }
    }
  }

  /**
   * Each gradient bar is derived from this height: one title-font line plus two pixels of padding.
   */
  private int getTextHeight()
  {
    return this.titleFont.getHeight() + 2;
  }

  public final void run() { try {
      // This loop repaints back to back with no sleep. It only ends when another thread raises
      // loadStep to messages.length - 1.
      while (this.loadStep < this.messages.length - 1) {
        repaint();
      }
    } catch (Exception e) {
    }
    // Any exception inside the loop is swallowed, and control still reaches startUI.
    PPM.midlet.startUI();
  }
}
