/*
 * Each export runs inside the constructor. It builds the file URL from ColorSettings.lastPath and
 * the given name, then picks a private saver by ColorSettings.imageFormat. Each saver appends its
 * own extension, opens a connection, writes and closes. Savers catch their own exceptions and
 * record them only in failed, so callers read failed after construction.
 */
package unnamed;

import Main.ColorSettings;
import Main.DeviceConfig;
import Main.PPM;

import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Saves ColorSettings.image in the format chosen by imageFormat as soon as it is built, then shows
 * the editor.
 */
public final class ImageExporter {

    private Displayable displayable;
    private String filePath;
    private String fileName;
    private Image image;
    private int quality;
    /** Set when the file could not be written; SaveForm then shows its message. */
    boolean failed;

    public ImageExporter(Displayable displayable, String filename) {
        this.displayable = displayable;
        this.image = ColorSettings.image;
        this.fileName = new StringBuffer().append(ColorSettings.lastPath).append(filename).toString();
        this.quality = ColorSettings.exportQuality;
        this.filePath = new StringBuffer().append("file://").append(this.fileName).toString();
        // The formats are 0 JPEG, 1 BMP, 2 PNG, 3 GIF through GifEncoder and 4 GIF through
        // GifPaletteWriter; any other value writes nothing.
        switch (ColorSettings.imageFormat) {
            case 0:
                saveJpeg(this.image, this.quality, this.filePath);
                PPM.dsp.setCurrent(this.displayable);
                break;
            case 1:
                saveBmp(this.image, this.filePath);
                PPM.dsp.setCurrent(this.displayable);
                break;
            case 2:
                savePng(this.image, this.filePath);
                PPM.dsp.setCurrent(this.displayable);
                break;
            case 3:
                saveGif(this.image, this.quality, this.filePath, 89);
                PPM.dsp.setCurrent(this.displayable);
                break;
            case 4:
                saveGif(this.image, this.quality, this.filePath, 87);
                PPM.dsp.setCurrent(this.displayable);
                break;
        }
        // This runs after every branch, so the editor is set current after the displayable chosen
        // in the case.
        PPM.dsp.setCurrent(PPM.midlet.ed);
    }

    private void saveJpeg(Image image, int quality, String path) {
        OutputStream outputStream = null;
        FileConnection2 fc;
        try {
            // The quality setting is passed on as the JPEG quality.
            fc = (FileConnection2) Connector.open(new StringBuffer().append(path).append(".jpg").toString());
            outputStream = fc.openDataOutputStream();
            new JpegWriter(image, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            fc.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
    }

    private void saveBmp(Image image, String path) {
        // An exportQuality of 8 selects IndexedBmpWriter; every other value uses the 24-bit
        // BmpEncoder.
        if (ColorSettings.exportQuality != 8) {
            try {
                new BmpEncoder().saveAsBmp(image, new StringBuffer().append(path).append(".bmp").toString());
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        } else {
            FileConnection2 fc;
            try {
                fc = (FileConnection2) Connector.open(new StringBuffer().append(path).append(".bmp").toString());
                DataOutputStream outputStream2 = fc.openDataOutputStream();
                new IndexedBmpWriter(image, outputStream2);
                outputStream2.close();
                fc.close();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        }
    }


    private void savePng(Image png, String path) {
        byte[] pngData = null;
        try {
            // If encoding fails, pngData stays null and the write below throws and marks the save
            // failed.
            pngData = PngEncoder.encode(png, 9);
        } catch (Exception e) {
        }
        // The encoded bytes are written only on the "Siemens" platform; elsewhere nothing is
        // written and failed stays false.
        if (DeviceConfig.platform.equals("Siemens")) {
            FileConnection2 fc;
            OutputStream os = null;
            try {
                fc = (FileConnection2) Connector.open(new StringBuffer().append(path).append(".png").toString());
                os = fc.openOutputStream();
                os.write(pngData);
                if (os != null) {
                    os.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
                failed = true;
            }
        }
    }

    private void saveGif(Image png, int color, String path, int schema) {
        // Schema 89 writes one frame through GifEncoder, passing the quality setting as its colour
        // count. Otherwise the image is reduced by ImageFilters.applyPaletteMap with 256 and
        // written by GifPaletteWriter.
        if (schema == 89) {
            try {
                FileConnection2 fc;
                fc = (FileConnection2) Connector.open(new StringBuffer().append(path).append(".gif").toString(), Connector.WRITE);
                new GifEncoder().writeSingleFrame(color, -1, fc.openOutputStream(), png);
                fc.close();
            } catch (Exception e) {
                failed = true;
            }
        } else {
            try {
                FileConnection2 fc;
                fc = (FileConnection2) Connector.open(new StringBuffer().append(path).append(".gif").toString(), Connector.WRITE);
                new GifPaletteWriter(ImageFilters.applyPaletteMap(png, 256)).write(fc.openOutputStream());
                fc.close();
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        }
    }
}
