/*
 * Decodes a GIF stream into a list of fully composited frames, each the size of the logical screen
 * and stored with its delay. decode resets state, then readHeader reads the screen size and global
 * color table, and readContents walks the blocks until the trailer. A graphic control extension
 * sets disposal, transparency and delay for the next image only. Each image descriptor is
 * LZW-decoded into pixels and drawn over a base chosen by the previous frame's disposal. Errors
 * are recorded in status rather than thrown, and the loops stop once it is nonzero.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GifDecoder {
  private InputStream input;
  /**
   * 0 means success, 1 a format or read error, 2 a null stream; decode returns this value.
   */
  private int status;
  private int width;
  private int height;
  private boolean hasGlobalTable;
  private int globalTableSize;
  private int[] globalColors;
  private int[] localColors;
  /**
   * Points at either the local or the global table for the frame being decoded.
   */
  private int[] activeColors;
  private int bgIndex;
  private int lastBgColor;
  private int prevBgColor;
  private boolean hasLocalTable;
  private boolean interlaced;
  private int localTableSize;
  private int frameLeft;
  private int frameTop;
  private int frameWidth;
  private int frameHeight;
  /**
   * Position and size of the last stored frame, used when its disposal clears that rectangle.
   */
  private int prevLeft;
  private int prevTop;
  private int prevWidth;
  private int prevHeight;
  private Image frameImage;
  private Image prevImage;
  /**
   * 256 bytes because a sub-block length byte is at most 255.
   */
  private byte[] blockBuffer;
  private int blockSize;
  private int disposal;
  private int prevDisposal;
  private boolean transparent;
  private int delay;
  private int transIndex;
  /**
   * LZW tables sized for 12-bit codes (4096 entries); the stack gets one extra byte for the
   * deferred first character.
   */
  private short[] prefix;
  private byte[] suffix;
  private byte[] stack;
  private byte[] pixels;
  private Vector frames;
  private int frameCount;

  public GifDecoder() {
    this.blockBuffer = new byte[256];
    this.blockSize = 0;
    this.disposal = 0;
    this.prevDisposal = 0;
    this.transparent = false;
    this.delay = 0;
  }

  public final int getFrameCount() {
    return this.frameCount;
  }

  /**
   * Indices outside 0..frameCount-1 return null.
   */
  public final Image getFrame(int paramInt) {
    Image localImage = null;
    if ((paramInt >= 0) && (paramInt < this.frameCount)) localImage = ((ImageHolder)this.frames.elementAt(paramInt)).image;
    return localImage;
  }

  public final int decode(InputStream paramInputStream) {
    this.status = 0;
    this.frameCount = 0;
    this.frames = new Vector();
    this.globalColors = null;
    this.localColors = null;
    if (paramInputStream != null) {
      this.input = paramInputStream;
      readHeader();
      if (!hasError()) {
        readContents();
        if (this.frameCount < 0) this.status = 1;
      }
    }
    else {
      this.status = 2;
    }
    try {
      paramInputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    return this.status;
  }

  private boolean hasError() {
    if (this.status != 0) return true;
    return false;
  }

  /**
   * At end of stream this returns -1, which readContents treats as an unknown block and flags as
   * an error; status is set here only when read throws.
   */
  private int readByte() {
    int i = 0;
    try {
      i = this.input.read();
    } catch (Exception localException) {
      this.status = 1;
    }
    return i;
  }

  /**
   * The first byte gives the sub-block length; a zero terminator returns 0, and a short read sets
   * status to 1.
   */
  private int readBlock() {
    int i = 0;
    this.blockSize = readByte();
    if (this.blockSize > 0) try {
      int j = 0;
      while (i < this.blockSize) {
        if ((j = this.input.read(this.blockBuffer, i, this.blockSize - i)) == -1) break;
        i += j;
      }
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    if (i < this.blockSize) this.status = 1;
    return i;
  }

  /**
   * Each entry is three bytes of red, green and blue packed as an opaque pixel, so FF 80 00
   * becomes 0xFFFF8000. The array always has 256 slots, so any byte index stays in bounds. A
   * single read returning fewer bytes than requested counts as an error.
   */
  private int[] readColorTable(int paramInt) {
    int i = paramInt * 3;
    int[] arrayOfInt = null;
    byte[] arrayOfByte = new byte[i];
    int j = 0;
    try {
      j = this.input.read(arrayOfByte);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    if (j < i) this.status = 1;
    else {
      arrayOfInt = new int[256];
      int k = 0;
      int i1 = 0;
      while (k < paramInt) {
        int m = arrayOfByte[(i1++)] & 0xFF;
        int n = arrayOfByte[(i1++)] & 0xFF;
        int i2 = arrayOfByte[(i1++)] & 0xFF;
        arrayOfInt[(k++)] = (0xFF000000 | m << 16 | n << 8 | i2);
      }
    }
    return arrayOfInt;
  }

  private void readContents() {
    int i = 1;
    while ((i != 0) && (!hasError())) {
      int j;
      switch (j = readByte()) {
      // 59 is the trailer, 44 an image descriptor, 33 an extension introducer, and a stray 0 is
      // skipped.
      case 59:
        i = 0;
        break;
      case 44:
        this.frameLeft = readShort();
        this.frameTop = readShort();
        this.frameWidth = readShort();
        this.frameHeight = readShort();
        if ((this.frameLeft < 0) || (this.frameTop < 0) || (this.frameWidth < 0) || (this.frameHeight < 0) || ((long) this.frameWidth * this.frameHeight > Integer.MAX_VALUE)) this.status = 1;
        int k;
        this.hasLocalTable = ((k = readByte()) & 0x80) != 0;
        this.interlaced = ((k & 0x40) != 0);
        // The low three bits n give 2 << n entries, so 0 gives 2 and 7 gives 256.
        this.localTableSize = (2 << (k & 0x7));
        if (this.hasLocalTable) {
          this.localColors = readColorTable(this.localTableSize);
          this.activeColors = this.localColors;
        }
        else {
          this.activeColors = this.globalColors;
          // transIndex still holds the value from the last graphic control extension, so the
          // background is recorded as fully transparent when it uses that index.
          if (this.bgIndex == this.transIndex) this.lastBgColor = 0;
        }
        int m = 0;
        if (this.activeColors == null) this.status = 1;
        else if (this.transparent) {
          m = this.activeColors[this.transIndex];
          this.activeColors[this.transIndex] = 0;
        }
        if (!hasError()) {
          int n = this.frameWidth * this.frameHeight;
          if ((this.pixels == null) || (this.pixels.length < n)) this.pixels = new byte[n];
          if (this.prefix == null) this.prefix = new short[4096];
          if (this.suffix == null) this.suffix = new byte[4096];
          if (this.stack == null) this.stack = new byte[4097];
          // LZW decoding of the frame's pixel indices
          int i1 = readByte();
          if ((i1 < 0) || (i1 > 11)) {
            this.status = 1;
            break;
          }
          // For a minimum size of 8 this gives clear code 256, end code 257, first free code 258,
          // code size 9 and mask 511.
          int i2 = 1 << i1;
          int i3 = i2 + 1;
          int i4 = i2 + 2;
          int i5 = -1;
          int i6 = i1 + 1;
          int i7 = (1 << i6) - 1;
          for (int i8 = 0; i8 < i2; i8++) {
            this.prefix[i8] = 0;
            this.suffix[i8] = ((byte)i8);
          }
          int i9 = 0;
          int i10 = 0;
          int i11 = 0;
          int i12 = 0;
          int i13 = 0;
          int i14 = 0;
          int i15 = 0;
          int i16 = 0;
          while (i16 < n)
            if (i11 == 0) {
              if (i14 < i6) {
                if (i13 == 0) {
                  i13 = readBlock();
                  if (i13 <= 0) break;
                  i9 = 0;
                }
                // Code bits arrive least significant first, so each new byte is placed above the
                // bits already buffered.
                i15 += ((this.blockBuffer[i9] & 0xFF) << i14);
                i14 += 8;
                i9++;
                i13--;
              }
              else {
                int i23 = i15 & i7;
                i15 >>= i6;
                i14 -= i6;
                if (i23 > i4) break;
                if (i23 == i3) break;
                if (i23 == i2) {
                  i6 = i1 + 1;
                  i7 = (1 << i6) - 1;
                  i4 = i2 + 2;
                  i5 = -1;
                } else {
                  if (i5 == -1) {
                    this.stack[(i11++)] = this.suffix[i23];
                    i5 = i23;
                    i10 = i23;
                  } else {
                    int i24 = i23;
                    // A code equal to the next free slot is not in the table yet: it decodes as
                    // the previous string plus that string's first character.
                    if (i23 == i4) {
                      this.stack[(i11++)] = ((byte)i10);
                      i23 = i5;
                    }
                    // Walking the prefix chain pushes characters in reverse order; popping the
                    // stack below writes them forwards.
                    while (i23 > i2) {
                      this.stack[(i11++)] = this.suffix[i23];
                      i23 = this.prefix[i23];
                    }
                    i10 = this.suffix[i23] & 0xFF;
                    if (i4 >= 4096) break;
                    this.stack[(i11++)] = ((byte)i10);
                    this.prefix[i4] = ((short)i5);
                    this.suffix[i4] = ((byte)i10);
                    i4++;
                    // When the next free code reaches a power of two, the code width grows: at 512
                    // with mask 511 the width becomes 10 and the mask 1023. The check against 4096
                    // stops growth at 12 bits.
                    if (((i4 & i7) == 0) && (i4 < 4096)) {
                      i6++;
                      i7 += i4;
                    }
                    i5 = i24;
                  }
                }
              }
            }
            else {
              i11--;
              this.pixels[(i12++)] = this.stack[i11];
              i16++;
            }
          int i17 = i12;
          while (i17 < n) this.pixels[(i17++)] = 0;
          // Consumes any remaining image sub-blocks up to the zero-length terminator.
          skipExtension();
          if (!hasError()) {
            this.frameCount += 1;
            this.frameImage = Image.createImage(this.width, this.height);
            int[] arrayOfInt = new int[this.width * this.height];
            // A previous disposal of 0, as with the first frame or one without a graphic control
            // extension, leaves the base all zero, which is fully transparent. Disposal 1 keeps
            // the previous image, 2 clears its rectangle, and 3 restores the frame before it.
            if (this.prevDisposal > 0) {
              if (this.prevDisposal == 3) {
                int i18;
                // When decoding the fourth frame, frameCount is 4 and i18 is 2, so the base
                // becomes frame index 1, the one before the previous frame.
                if ((i18 = this.frameCount - 2) > 0) this.prevImage = getFrame(i18 - 1);
                else this.prevImage = null;
              }
              if (this.prevImage != null) {
                this.prevImage.getRGB(arrayOfInt, 0, this.width, 0, 0, this.width, this.height);
                if (this.prevDisposal == 2) {
                  int i19 = 0;
                  // The cleared rectangle becomes transparent when the current frame uses
                  // transparency, and the previous background color otherwise.
                  if (!this.transparent) i19 = this.prevBgColor;
                  for (int i20 = 0; (i20 < this.prevHeight) && (this.prevTop + i20 < this.height); i20++) {
                    int i21;
                    int i22 = (i21 = (this.prevTop + i20) * this.width + this.prevLeft) + this.prevWidth;
                    int i29 = (this.prevTop + i20 + 1) * this.width;
                    if (i22 > i29) i22 = i29;
                    for (int i25 = i21; i25 < i22; i25++) arrayOfInt[i25] = i19;
                  }
                }
              }
            }
            int i26 = 1;
            int i27 = 8;
            int i28;
            // Interlaced rows are stored in four passes: every eighth row from 0, then from 4,
            // every fourth from 2, and every second from 1. With a height of 10 the rows come in
            // the order 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
            for (int i30 = i28 = 0; i30 < this.frameHeight; i30++) {
              int i31 = i30;
              if (this.interlaced) {
                if (i28 >= this.frameHeight) switch (++i26) {
                case 2:
                  i28 = 4;
                  break;
                case 3:
                  i28 = 2;
                  i27 = 4;
                  break;
                case 4:
                  i28 = 1;
                  i27 = 2;
                }
                i31 = i28;
                i28 += i27;
              }
              int i32;
              // Rows below the logical screen are dropped, and each row is clipped at the screen's
              // right edge.
              if ((i32 = i31 + this.frameTop) < this.height) {
                int m1 = i32 * this.width;
                int m3 = m1 + this.frameLeft;
                int i33 = m3 + this.frameWidth;
                if (m1 + this.width < i33) i33 = m1 + this.width;
                int i34 = i30 * this.frameWidth;
                while (m3 < i33) {
                  int i35 = this.pixels[(i34++)] & 0xFF;
                  int i36 = this.activeColors[i35];
                  // A zero color, from the transparent entry or an unfilled table slot, keeps the
                  // base pixel.
                  if (i36 != 0) arrayOfInt[m3] = i36;
                  m3++;
                }
              }
            }
            this.frameImage = Image.createRGBImage(arrayOfInt, this.width, this.height, true);
            this.frames.addElement(new ImageHolder(this.frameImage, this.delay));
            if (this.transparent) this.activeColors[this.transIndex] = m;
            // The current frame becomes the previous one, and the control-extension values reset
            // so they apply to a single image only.
            this.prevDisposal = this.disposal;
            this.prevLeft = this.frameLeft;
            this.prevTop = this.frameTop;
            this.prevWidth = this.frameWidth;
            this.prevHeight = this.frameHeight;
            this.prevImage = this.frameImage;
            this.prevBgColor = this.lastBgColor;
            this.disposal = 0;
            this.transparent = false;
            this.delay = 0;
            this.localColors = null;
          }
        }
        break;
      case 0:
        break;
      case 33:
        switch (j = readByte()) {
        case 249:
          readByte();
          j = readByte();
          // Disposal sits in bits 2 to 4 and transparency in bit 0. A stated disposal of 0 is
          // treated as 1, keeping the image for the next frame.
          this.disposal = ((j & 0x1C) >> 2);
          if (this.disposal == 0) this.disposal = 1;
          this.transparent = ((j & 0x1) != 0);
          // The delay is stored in hundredths of a second, so multiplying by 10 gives
          // milliseconds.
          this.delay = (readShort() * 10);
          this.transIndex = readByte() & 0xFF;
          readByte();
          break;
        case 255:
          readBlock();
          String str = "";
          // The first 11 bytes of the block identify the application extension.
          for (int n = 0; n < 11; n++) str = new StringBuffer().append(str).append((char)this.blockBuffer[n]).toString();
          if (str.equals("NETSCAPE2.0")) skipLoopExtension();
          else skipExtension();
          break;
        default:
          skipExtension();
        }
        break;
      default:
        this.status = 1;
      }
    }
  }

  private void readHeader() {
    String str = "";
    // Only the "GIF" prefix of the six-byte signature is checked; the version letters are accepted
    // as they come.
    for (int i = 0; i < 6; i++) str = new StringBuffer().append(str).append((char)readByte()).toString();
    if (!str.startsWith("GIF")) this.status = 1;
    else {
      this.width = readShort();
      this.height = readShort();
      // A truncated stream makes readShort return -1, so this check sets the error.
      if ((this.width < 0) || (this.height < 0) || ((long) this.width * this.height > Integer.MAX_VALUE)) this.status = 1;
      int j;
      this.hasGlobalTable = ((j = readByte()) & 0x80) != 0;
      this.globalTableSize = (2 << (j & 0x7));
      this.bgIndex = readByte() & 0xFF;
      // Skips the pixel aspect ratio byte.
      readByte();
      if ((this.hasGlobalTable) && (!hasError())) {
        this.globalColors = readColorTable(this.globalTableSize);
        if (this.globalColors != null) this.lastBgColor = this.globalColors[this.bgIndex];
      }
    }
  }

  private void skipLoopExtension() {
    do
      readBlock();
    while ((this.blockSize > 0) && (!hasError()));
  }

  /**
   * Little-endian: bytes 40 01 give 320.
   */
  private int readShort() {
    int i = 0;
    i = readByte() | readByte() << 8;
    return i;
  }

  /**
   * Reads sub-blocks until a zero-length terminator or an error.
   */
  private void skipExtension() {
    do
      readBlock();
    while ((this.blockSize > 0) && (!hasError()));
  }
}
