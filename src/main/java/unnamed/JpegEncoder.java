/*
 * Prepares an Image for JPEG encoding. The constructor reads the pixels and works out each
 * component's size, rounded up to whole 8×8 blocks, along with its block counts. It then converts
 * RGB into Y, Cb and Cr float planes stored in componentData. The public fields carry the frame
 * and scan parameters alongside that data. All sampling factors are 1, so no component is
 * subsampled.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class JpegEncoder {

    private Image sourceImage;
    public int width;
    public int height;
    public int precision = 8;
    String creator;
    public int[] blocksPerLine;
    public int[] blocksPerColumn;
    public Object[] componentData;
    public int componentCount = 3;
    public int[] componentIds = new int[]{1, 2, 3};
    public int[] horizontalSampling = new int[]{1, 1, 1};
    public int[] verticalSampling = new int[]{1, 1, 1};
    /**
     * Y uses table 0 and both chroma components share table 1, for quantisation and for both kinds
     * of Huffman table.
     */
    public int[] quantTableIds = new int[]{0, 1, 1};
    public int[] dcTableIds = new int[]{0, 1, 1};
    public int[] acTableIds = new int[]{0, 1, 1};
    private boolean[] paddedWidthFlags = new boolean[]{false, false, false};
    private boolean[] paddedHeightFlags = new boolean[]{false, false, false};
    /**
     * A spectral range of 0..63 with both approximation values at 0 describes a baseline
     * sequential scan covering all coefficients.
     */
    public int spectralStart = 0;
    public int spectralEnd = 63;
    public int successiveHigh = 0;
    public int successiveLow = 0;
    private int[] componentWidths;
    private int[] componentHeights;
    private int maxHorizontalSampling;
    private int maxVerticalSampling;

    public JpegEncoder(JpegWriter writer, Image image) {
        this.componentData = new Object[this.componentCount];
        this.componentWidths = new int[this.componentCount];
        this.componentHeights = new int[this.componentCount];
        this.blocksPerLine = new int[this.componentCount];
        this.blocksPerColumn = new int[this.componentCount];
        this.sourceImage = image;
        this.width = this.sourceImage.getWidth();
        this.height = this.sourceImage.getHeight();
        this.creator = "Creates by ProPaintMobile";
        initComponents();
    }

    private void initComponents() {
        int[] rgbBuffer = new int[this.width * this.height];
        this.sourceImage.getRGB(rgbBuffer, 0, this.width, 0, 0, this.width, this.height);
        this.maxHorizontalSampling = 1;
        this.maxVerticalSampling = 1;
        for (int i = 0; i < this.componentCount; ++i) {
            this.maxHorizontalSampling = Math.max(this.maxHorizontalSampling, this.horizontalSampling[i]);
            this.maxVerticalSampling = Math.max(this.maxVerticalSampling, this.verticalSampling[i]);
        }
        for (int idx = 0; idx < this.componentCount; ++idx) {
            // This rounds up to whole blocks. Width 20 gives ceil(2.5) = 3, which shifted left by
            // 3 is 24. That differs from 20, so the width is flagged as padded and blocksPerLine
            // is 3. Width 16 stays 16 with no flag.
            this.componentWidths[idx] = (this.width % 8 != 0 ? (int) Math.ceil((double) this.width / 8.0) << 3 : this.width) / this.maxHorizontalSampling * this.horizontalSampling[idx];
            if (this.componentWidths[idx] != this.width / this.maxHorizontalSampling * this.horizontalSampling[idx]) {
                this.paddedWidthFlags[idx] = true;
            }
            this.blocksPerLine[idx] = (int) Math.ceil((double) this.componentWidths[idx] / 8.0);
            this.componentHeights[idx] = (this.height % 8 != 0 ? (int) Math.ceil((double) this.height / 8.0) << 3 : this.height) / this.maxVerticalSampling * this.verticalSampling[idx];
            if (this.componentHeights[idx] != this.height / this.maxVerticalSampling * this.verticalSampling[idx]) {
                this.paddedHeightFlags[idx] = true;
            }
            this.blocksPerColumn[idx] = (int) Math.ceil((double) this.componentHeights[idx] / 8.0);
        }
        // All three planes take component 0's size, which matches the others because every
        // sampling factor is 1. The padded cells past width and height stay 0.
        float[][] componentY = new float[this.componentHeights[0]][this.componentWidths[0]];
        float[][] componentCb = new float[this.componentHeights[0]][this.componentWidths[0]];
        float[][] componentCr = new float[this.componentHeights[0]][this.componentWidths[0]];
        int rgbIdx = 0;
        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                // The alpha bits are ignored.
                int r = rgbBuffer[rgbIdx] >> 16 & 0xFF;
                int g = rgbBuffer[rgbIdx] >> 8 & 0xFF;
                int b = rgbBuffer[rgbIdx] & 0xFF;
                // This is the JFIF conversion. Cb and Cr are shifted by 128 so that grey stays
                // centred; for example, white 255,255,255 gives Y 255 with Cb and Cr at 128.
                componentY[y][x] = (float) (0.299 * (float) r + 0.587 * (float) g + 0.114 * (float) b);
                componentCb[y][x] = 128.0f + (float) (-0.16874 * (float) r - 0.33126 * (float) g + 0.5 * (float) b);
                componentCr[y][x] = 128.0f + (float) (0.5 * (float) r - 0.41869 * (float) g - 0.08131 * (float) b);
                ++rgbIdx;
            }
        }
        this.componentData[0] = componentY;
        this.componentData[1] = componentCb;
        this.componentData[2] = componentCr;
    }
}
