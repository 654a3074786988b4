/*
 * Reads the device file system over read-only JSR-75 file connections, closing each one on success
 * and again in the catch path. Directory names are returned as a Vector, a path's existence as a
 * boolean, and images as Image objects; font data is parsed into one of three ColorSettings slots.
 * loadImage and loadPackedImage both fall back to loadReversedImage, which undoes a head-and-tail
 * byte swap over the whole file. loadImageSequence repeats the plain image read over numbered file
 * names until one fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import Main.ColorSettings;
import Main.DeviceConfig;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public final class FileUtil
{
  /**
   * It is static and reassigned by every listDirectory call, so it only refers to the most recent
   * listing.
   */
  private static Enumeration entries;

  /**
   * "/" lists the file system roots. Any other path lists its entries read-only. An IOException
   * closes the connection and returns whatever was collected, possibly nothing.
   */
  public static Vector listDirectory(String path) {
    Vector items = new Vector();
    System.out.println(DeviceConfig.platform);

    FileConnection connection = null;
    try
    {
      if ("/".equals(path)) {
        entries = FileSystemRegistry.listRoots();
      } else {
        connection = (FileConnection)Connector.open("file://" + path, 1);
        entries = connection.list();
      }

      while (entries.hasMoreElements()) {
        items.addElement((String)entries.nextElement());
      }

      if (connection != null)
        connection.close();
    }
    catch (IOException e)
    {
      try {
        connection.close();
      } catch (Exception e2) {
      }
    }
    return items;
  }

  public static Image loadImage(String dir, String name) {
    Image image = null;
    FileConnection fc = null;
    InputStream is = null;
    try {
      fc = (FileConnection)Connector.open("file://" + dir + name, 1);

      is = fc.openInputStream();
      image = Image.createImage(is);
      is.close();
      fc.close();
    } catch (Exception e) {
      try {
        fc.close();
        is.close();
      } catch (Exception e2) {
      }
      try {
        // This runs after any failure of the direct read, including a file that opens but is not a
        // decodable image. loadReversedImage returns null when it fails too.
        image = loadReversedImage(dir, name); // try reversed
      } catch (Exception e2) {
        System.gc();
      }
    }
    return image;
  }

  public static Image loadPackedImage(String dir, String name)
  {
    Image image = null;
    FileConnection connection = null;
    InputStream stream = null;
    try {
      connection = (FileConnection)Connector.open("file://" + dir + name, 1);

      stream = connection.openInputStream();

      // skip the header; the next four bytes hold the little-endian length of the embedded image
      stream.skip(240L);

      // The four bytes are assembled low byte first: 0x10 0x27 0x00 0x00 gives 0x2710, which is
      // 10000.
      int length = (stream.read() & 0xFF | (stream
        .read() & 0xFF) << 8 | (stream.read() & 0xFF | (stream.read() & 
        0xFF) << 8) << 16);
      // The image must fit after the 240 skipped bytes and the 4 length bytes, so a 10244-byte
      // file allows at most 10000. Failing this check goes to the reversed fallback.
      if (length < 0 || length > connection.fileSize() - 244L) {
        throw new IOException();
      }

      byte[] bytes =
        new byte[length];
      new DataInputStream(stream).readFully(bytes, 0, bytes.length);

      image = Image.createImage(bytes, 0, bytes.length);
      stream.close();
      connection.close();
    }
    catch (Exception e)
    {
      try {
        connection.close();
        stream.close();
      } catch (Exception e2) {
      }
    	try {
    		image = loadReversedImage(dir, name); // try reversed
    	} catch (Exception e2) {
    		System.gc();
    	}
    }
    return image;
  }

  public static final boolean fileExists(String path)
  {
    boolean exists = false;
    try
    {
      System.out.println(path);
      FileConnection connection = (FileConnection)Connector.open("file://" + path, 1);

      exists = connection.exists();

      connection.close();
    }
    catch (Exception e) {
    	// Any failure to open or query the path, including a malformed path, reports the file as
    	// absent.
    	exists = false;
    }
    return exists;
  }
  
  /**
   * Reads the whole file, then swaps the first shift bytes with the last shift bytes in mirror
   * order before decoding. Applying the same swap again restores the original order.
   */
  private static Image loadReversedImage(String path, String path2) {
		Image image = null;
		FileConnection fileConnection = null;
		DataInputStream is = null;
		try {
			fileConnection = (FileConnection) Connector.open("file://" + path + path2, 1);
			int size = (int) fileConnection.fileSize();
			byte[] bytes = new byte[size];
			
			is = fileConnection.openDataInputStream();
			
			is.readFully(bytes, 0, size);
			is.close();
			fileConnection.close();
			
			// number of leading bytes that were swapped with the trailing ones
			int shift = 0;
			
			// shift depends only on the file size: a 150-byte file gives 50 + 150 % 20 = 60, so
			// bytes 0 to 59 trade places with bytes 149 down to 90.
			if( size < 100 ){
				shift = 10+(size%10);
			} else
			if( size < 200 ){
				shift = 50+(size%20);	
			} else
			if( size < 300 ){
				shift = 80+(size%20);
			} else {
				shift = 100+(size%50);	
			}
			
			for(int i = 0; i < shift; i++){
				byte tByte = bytes[i];
				bytes[i] = bytes[(size)-i-1];
				bytes[(size)-i-1] = tByte;
			}
			
			image = Image.createImage(bytes, 0, size);
		} catch (Exception e) {
			try {
				fileConnection.close();
				is.close();
			} catch (Exception e2) {
			}
		}
		return image;
	}

  /**
   * Errors are printed, and the slot's font and name stay as they were, because both are assigned
   * only after the Layer is built.
   */
  public static void loadFontSlot(String path, String name, int slot)
  {
    FileConnection fc = null;
    InputStream stream = null;
    try
    {
      fc = (FileConnection)Connector.open("file://" + path + name, 1);
      stream = fc.openInputStream();

      // Slots 1 to 3 each take the font and its file name. Any other value reads nothing.
      if (slot == 1) {
        ColorSettings.fontSlot1 = new Layer(stream);
        ColorSettings.fontName1 = name;
      }
      if (slot == 2) {
        ColorSettings.fontSlot2 = new Layer(stream);
        ColorSettings.fontName2 = name;
      }
      if (slot == 3) {
        ColorSettings.fontSlot3 = new Layer(stream);
        ColorSettings.fontName3 = name;
      }

      stream.close();
      fc.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      try {
        fc.close();
        stream.close();
      } catch (Exception e2) {
      }
    }
  }

  public static Image[] loadImageSequence(String prefix, String suffix)
  {
    int i = 1;
    Vector loaded = new Vector();
    int j = 1;
    // loads prefix + 1 + suffix, prefix + 2 + suffix, ... until a file fails to open
    while (i != 0) {
      FileConnection fc = null;
      InputStream stream = null;
      try {
        StringBuffer sb = new StringBuffer();
        sb.append("file://");
        sb.append(prefix);
        sb.append(j);
        sb.append(suffix);

        fc = (FileConnection)Connector.open(sb.toString(), 1);

        stream = fc.openInputStream();
        loaded.addElement(Image.createImage(stream));

        stream.close();
        fc.close();
        j++;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        i = 0;
        try {
          fc.close();
          stream.close();
        } catch (Exception e2) {
        }
      }
    }
    Image[] images = new Image[loaded.size()];
    for (int k = 0; k < images.length; k++) {
      images[k] = ((Image)loaded.elementAt(k));
    }
    return images;
  }
}
