/*
 * Picks the encoder and file extension from Main.ColorSettings.imageFormat: 0 is JPEG, 1 is BMP, 2
 * is PNG, and 3 and 4 are GIF. Each constructor does the whole job in a fixed order: it captures
 * the image, builds the base path, runs save, then sets the display. Every branch creates a new
 * file and writes through an encoder class. Any exception is caught inside save and only sets
 * failed, so nothing is thrown to the caller. After construction, the failed flag is the only
 * result the object carries.
 */
package unnamed;

import Main.PPM;

import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Writes the shared ColorSettings.image to lastPath plus a name, in the format chosen by
 * ColorSettings.imageFormat, then switches the display.
 */
public final class ImageSaver {
    /**
     * Captured from Main.ColorSettings.image when the saver is built, so reassigning that field
     * afterwards does not change which image is saved.
     */
    private Image image;
    private Displayable displayable;
    private String fileUrl;
    /**
     * Copied from Main.ColorSettings.exportQuality at the start of save and passed to the JPEG and
     * GIF writers.
     */
    private int quality;
    private String basePath;
    /** Set when the file could not be written; SaveForm then shows its message. */
    boolean failed;

    /**
     * After save has already switched to displayable, this switches again to PPM.midlet.ed, so ed
     * is what stays on screen.
     */
    public ImageSaver(Displayable displayable, String name, byte flag) {
        this.displayable = displayable;
        this.image = Main.ColorSettings.image;
        this.basePath = new StringBuffer().append(Main.ColorSettings.lastPath).append(name).toString();
        save();
        PPM.dsp.setCurrent(PPM.midlet.ed);
    }

    /**
     * Repeats the switch to displayable that each branch of save has already made.
     */
    public ImageSaver(Displayable displayable, String name) {
        this.displayable = displayable;
        this.image = Main.ColorSettings.image;
        this.basePath = new StringBuffer().append(Main.ColorSettings.lastPath).append(name).toString();
        save();
        PPM.dsp.setCurrent(displayable);
    }

    private void save() {
        // exportQuality serves as the quality for every format. In BMP mode the value 8 selects
        // the indexed writer.
        this.quality = Main.ColorSettings.exportQuality;
        this.fileUrl = new StringBuffer().append("file://").append(this.basePath).toString();
        // An imageFormat outside 0 to 4 matches no case. No file is written, failed stays false,
        // and the constructor still switches the display.
        switch (Main.ColorSettings.imageFormat) {
            case 0:
                Image image = this.image;
                String url = this.fileUrl;
                FileConnection con = null;
                OutputStream out = null;
                try {
                    con = (FileConnection) Connector.open(new StringBuffer().append(url).append(".jpg").toString());
                    // FileConnection.create fails if the file already exists, so an existing name
                    // is never overwritten. The error is printed and marks the save failed.
                    con.create();
                    out = con.openDataOutputStream();
                    // The writer is built and not kept, so its constructor must write the whole
                    // image to out. The stream is flushed and closed before the connection.
                    new JpegWriter(image, quality, out);
                    out.flush();
                    out.close();
                    con.close();
                    System.gc();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    failed = true;
                    // Closes whatever was opened before the failure. Errors while closing are
                    // ignored, so failed stays the only signal.
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (con != null) {
                            con.close();
                        }
                    } catch (Exception ex4) {
                    }
                }
                PPM.dsp.setCurrent(this.displayable);
                break;
            case 1:
                Image image2 = this.image;
                String url2 = this.fileUrl;
                // Only the exact value 8 selects IndexedBmpWriter. Any other quality goes to
                // BmpEncoder, which receives the full .bmp URL and opens the file itself.
                if (Main.ColorSettings.exportQuality == 8) {
                    FileConnection con2 = null;
                    DataOutputStream out2 = null;
                    try {
                        con2 = (FileConnection) Connector.open(new StringBuffer().append(url2).append(".bmp").toString());
                        con2.create();
                        out2 = con2.openDataOutputStream();
                        new IndexedBmpWriter(image2, out2);
                        out2.close();
                        con2.close();
                        System.gc();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                        failed = true;
                        try {
                            if (out2 != null) {
                                out2.close();
                            }
                            if (con2 != null) {
                                con2.close();
                            }
                        } catch (Exception ex4) {
                        }
                    }
                } else {
                    try {
                        BmpEncoder bmpEncoder = new BmpEncoder();
                        // Unlike the other branches, no connection is opened here. Any exception
                        // from BmpEncoder is printed and sets failed.
                        bmpEncoder.saveAsBmp(image2, new StringBuffer().append(url2).append(".bmp").toString());
                    } catch (Exception ex3) {
                        ex3.printStackTrace();
                        failed = true;
                    }
                }
                PPM.dsp.setCurrent(this.displayable);
                break;
            case 2:
                Image image3 = this.image;
                String url3 = this.fileUrl;
                byte[] bytes = null;
                try {
                    // Encoding runs before the file is opened, with a fixed second argument of 9
                    // rather than quality. An encoding exception is swallowed here and leaves
                    // bytes null.
                    bytes = PngEncoder.encode(image3, 9);
                } catch (Exception e) {
                }
                FileConnection con3 = null;
                OutputStream out3 = null;
                try {
                    con3 = (FileConnection) Connector.open(new StringBuffer().append(url3).append(".png").toString());
                    con3.create();
                    // Here the plain output stream is used, whereas the JPEG and BMP branches open
                    // a data output stream.
                    out3 = con3.openOutputStream();
                    out3.write(bytes);
                    if (out3 != null) {
                        out3.close();
                    }
                    if (con3 != null) {
                        con3.close();
                    }
                } catch (Exception e2) {
                    // Also reached when encoding failed and bytes is null.
                    failed = true;
                    try {
                        if (out3 != null) {
                            out3.close();
                        }
                        if (con3 != null) {
                            con3.close();
                        }
                    } catch (Exception e3) {
                    }
                }
                // A failure in this branch marks the save failed. The display still switches back.
                PPM.dsp.setCurrent(this.displayable);
                break;
            case 3:
                // Format 3 passes type 89 and format 4 passes 87. saveGif tests for exactly 89, so
                // format 4 takes the palette path.
                saveGif(this.image, this.quality, this.fileUrl, 89);
                PPM.dsp.setCurrent(this.displayable);
                break;
            case 4:
                saveGif(this.image, this.quality, this.fileUrl, 87);
                PPM.dsp.setCurrent(this.displayable);
                break;
        }
    }

    /**
     * Type 89 goes through GifEncoder with quality. Any other type is first reduced to a
     * 256-entry palette, and quality is ignored.
     */
    private void saveGif(Image image, int quality, String url, int type) {
        if (type == 89) {
            FileConnection con = null;
            try {
                // Mode 2 is Connector.WRITE. The file is still created explicitly, so an existing
                // file makes create throw and the save fail.
                con = (FileConnection) Connector.open(new StringBuffer().append(url).append(".gif").toString(), 2);
                con.create();
                GifEncoder encoder = new GifEncoder();
                // The connection's output stream goes straight to the encoder. Unlike the other
                // path, a failure here sets failed without printing the stack trace.
                encoder.writeSingleFrame(quality, -1, con.openOutputStream(), image);
                con.close();
            } catch (Exception ex) {
                failed = true;
            }
        } else {
            FileConnection con2 = null;
            try {
                con2 = (FileConnection) Connector.open(new StringBuffer().append(url).append(".gif").toString(), 2);
                con2.create();
                // The palette mapping runs after the file has been created and before anything is
                // written to it.
                GifPaletteWriter gifWriter = new GifPaletteWriter(ImageFilters.applyPaletteMap(image, 256));
                gifWriter.write(con2.openOutputStream());
                con2.close();
            } catch (Exception ex2) {
                ex2.printStackTrace();
                failed = true;
            }
        }
    }
}
