/*
 * Reads the device file system through file connections opened in read mode: it lists roots or
 * directory entries, checks existence, decodes images, fills font slots in ColorSettings and loads
 * numbered image sequences. Failures are caught and reported through null, false or partial
 * results instead of exceptions. loadImage and loadImageSkipHeader both retry through
 * loadReversedImage when normal decoding fails.
 */
package unnamed;

import Main.ColorSettings;
import Main.DeviceConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class FileLoader {
  /**
   * Shared across calls, holding whichever listing was enumerated most recently.
   */
  private static Enumeration en;

  /**
   * The path "/" lists the file system roots; any other path is opened and its entries are
   * collected in listing order. On an IOException the vector still holds whatever entries were
   * added before the failure.
   */
  public static Vector listFiles(String path) {
    Vector localVector;
    String str;
    FileConnection2 fileConnection2 = null;
    localVector = new Vector();
    str = "";
    System.out.println(DeviceConfig.platform);
    try {
      if ("/".equals(path)) {
        en = FileSystemRegistry.listRoots();
        while (en.hasMoreElements()) localVector.addElement((String) en.nextElement());
        if (fileConnection2 != null) {
          fileConnection2.close();
          fileConnection2 = null;
        }
      } else {
        fileConnection2 = (FileConnection2) Connector.open("file://" + path, 1);
        for (en = fileConnection2.listFiles(); en.hasMoreElements();) {
          str = (String) en.nextElement();
          localVector.addElement(str);
        }
        if (fileConnection2 != null) {
          fileConnection2.close();
          fileConnection2 = null;
        }
      }
    } catch (IOException localIOException) {
      try {
        fileConnection2.close();
      } catch (Exception localException) {
      }
    }
    return localVector;
  }

  /**
   * Decodes the whole file as an image; on any failure it closes what was opened and retries with
   * loadReversedImage, returning null when nothing can be decoded.
   */
  public static Image loadImage(String dir, String name) {
    Image localImage = null;
    FileConnection2 fileConnection2 = null;
    InputStream localInputStream = null;
    try {
      fileConnection2 = (FileConnection2) Connector.open("file://" + dir + name, 1);
      localImage = Image.createImage(localInputStream = fileConnection2.openInputStream());
    localInputStream.close();
    fileConnection2.close();
    } catch (Exception localException1) {
      try {
        fileConnection2.close();
        localInputStream.close();
      } catch (Exception localException2) {
      }
      try {
        localImage = loadReversedImage(dir, name);
      } catch (Exception localException2) {
        System.gc();
      }
    }
    return localImage;
  }

  /**
   * Expects 240 leading bytes, then a 4-byte little-endian length, then that many bytes of image
   * data.
   */
  public static Image loadImageSkipHeader(String dir, String name) {
    Image localImage = null;
    FileConnection2 fileConnection2 = null;
    InputStream localInputStream = null;
    try {
      fileConnection2 = (FileConnection2) Connector.open("file://" + dir + name, 1);
      (localInputStream = fileConnection2.openInputStream()).skip(240L);
      // Assembles the length low byte first: bytes 10 27 00 00 give 0x2710, which is 10000. A top
      // byte of 0x80 or more makes the value negative.
      int i = (localInputStream.read() & 0xFF) | ((localInputStream.read() & 0xFF) << 8) | ((localInputStream.read() & 0xFF | (localInputStream.read() & 0xFF) << 8) << 16);
      // The length must fit in what remains after the 240 skipped bytes and the 4 length bytes;
      // otherwise the IOException sends control to the reversed-image fallback.
      if ((i < 0) || (i > fileConnection2.getFileSize() - 244L)) throw new IOException();
      byte[] arrayOfByte = new byte[i];
      new DataInputStream(localInputStream).readFully(arrayOfByte, 0, i);
      localImage = Image.createImage(arrayOfByte, 0, i);
    localInputStream.close();
    fileConnection2.close();
    } catch (Exception localException1) {
      try {
        fileConnection2.close();
        localInputStream.close();
      } catch (Exception localException2) {
      }
      try {
        localImage = loadReversedImage(dir, name);
      } catch (Exception localException2) {
        System.gc();
      }
    }
    return localImage;
  }

  /**
   * Any failure while opening or querying the connection also yields false.
   */
  public static final boolean exists(String path) {
    FileConnection2 fileConnection2 = null;
    boolean i = false;
    try {
      System.out.println(path);
      fileConnection2 = (FileConnection2) Connector.open("file://" + path, 1);
      if (fileConnection2.exists()) i = true;
      else i = false;
      fileConnection2.close();
    } catch (Exception localException) {
      i = false;
    }
    return i;
  }

  /**
   * Reads the whole file, swaps a number of leading bytes with their mirror positions at the end,
   * then decodes the result as an image. It returns null on any error.
   */
  private static Image loadReversedImage(String dir, String name) {
    Image localImage = null;
    FileConnection2 fileConnection2 = null;
    DataInputStream localDataInputStream = null;
    try {
      fileConnection2 = (FileConnection2) Connector.open("file://" + dir + name, 1);
      int i;
      byte[] arrayOfByte = new byte[i = (int) fileConnection2.getFileSize()];
      (localDataInputStream = fileConnection2.openDataInputStream()).readFully(arrayOfByte, 0, i);
      localDataInputStream.close();
      fileConnection2.close();
      // swap a size-dependent number of bytes from the head with those from the tail
      for (int j = i < 100 ? 10 + i % 10 : i < 200 ? 50 + i % 20 : i < 300 ? 80 + i % 20 : 100 + i % 50, k = 0; k < j; k++) {
        byte m = arrayOfByte[k];
        arrayOfByte[k] = arrayOfByte[(i - k - 1)];
        arrayOfByte[(i - k - 1)] = m;
      }
      localImage = Image.createImage(arrayOfByte, 0, i);
    } catch (Exception localException) {
      try {
        fileConnection2.close();
        localDataInputStream.close();
      } catch (Exception localException2) {
      }
    }
    return localImage;
  }

  /**
   * Slots 1 to 3 each receive a Layer built from the stream, along with the file name. Any other
   * slot value reads nothing but still closes the connection.
   */
  public static void loadFontSlot(String dir, String name, int slot) {
    FileConnection2 fileConnection2 = null;
    InputStream localInputStream = null;
    try {
      fileConnection2 = (FileConnection2) Connector.open("file://" + dir + name, 1);
      localInputStream = fileConnection2.openInputStream();
      if (slot == 1) {
        ColorSettings.fontSlot1 = new Layer(localInputStream);
        ColorSettings.fontName1 = name;
      }
      if (slot == 2) {
        ColorSettings.fontSlot2 = new Layer(localInputStream);
        ColorSettings.fontName2 = name;
      }
      if (slot == 3) {
        ColorSettings.fontSlot3 = new Layer(localInputStream);
        ColorSettings.fontName3 = name;
      }
      localInputStream.close();
      fileConnection2.close();
    } catch (Exception localException) {
      localException.printStackTrace();
      try {
        fileConnection2.close();
        localInputStream.close();
      } catch (Exception localException2) {
      }
    }
  }

  /**
   * Tries dir + 1 + name, then dir + 2 + name and so on, stopping at the first file that cannot be
   * opened or decoded. With dir "/img/" and name ".png" it loads "/img/1.png", "/img/2.png" and so
   * on. If the first file fails, the result is an empty array; the attempt that ends the loop
   * always prints its stack trace.
   */
  public static Image[] loadImageSequence(String dir, String name) {
    Vector localVector = new Vector();
    int i = 1;
    int j = 1;
    while (i != 0) {
      FileConnection2 fileConnection2 = null;
      InputStream localInputStream = null;
      try {
        fileConnection2 = (FileConnection2) Connector.open("file://" + dir + j + name, 1);
        localInputStream = fileConnection2.openInputStream();
        localVector.addElement(Image.createImage(localInputStream));
        localInputStream.close();
        fileConnection2.close();
      } catch (Exception localException) {
        localException.printStackTrace();
        i = 0;
        try {
          fileConnection2.close();
          localInputStream.close();
        } catch (Exception localException2) {
        }
      }
      j++;
    }
    Image[] arrayOfImage = new Image[localVector.size()];
    for (int k = 0; k < arrayOfImage.length; k++) arrayOfImage[k] = ((Image) localVector.elementAt(k));
    return arrayOfImage;
  }
}
