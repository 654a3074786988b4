package unnamed;

/**
 * This class implements the quantization tables
 */
final class QuantTables {
  /* Block size */
  public int blockSize = 8;

  /* Quantization tables for Luminance & Chrominance */
  public /*  * */Object [] quantTables = new Object[2];

  /* Scaling factors for DCT */
  public /*  * */Object[] dctScales = new Object[2];

  /* Luminance quantization values */
  private int[] lumQuant = new int[blockSize * blockSize];

  /* Scaling factors for the entries of the luminance table */
  private double[] lumScale = new double[blockSize * blockSize];

  /* Chromincance quantization values */
  private int[] chromQuant = new int[blockSize * blockSize];

  /* Scaling factors for the entries of the chrominance table */
  private double[] chromScale = new double[blockSize * blockSize];

  /**
   * Constructor. This builds the tables for the given quality.
   *
   * @param quality desired quality
   */
  public QuantTables(JpegWriter jw,int quality) {
    /* Copy standard tables, scaled according to quality */
    buildTables(quality);
}

  /**
   * This function sets up the quantization tables for the luminance and chrominance channels at a 
   * specific quality level.
   *
   * @param quality desired JPEG quality
   */
  private void buildTables(int quality) {
    /* Scaling factors for the AAN (Arai, Agui & Nakajima) DCT algorithm */
    double[] aanScalef = {
		1.0, 1.387039845, 1.306562965, 1.175875602,
		1.0, 0.785694958, 0.541196100, 0.275899379
    };
    // Builds the luminance and chrominance tables in row-major 8x8 order, scaled to the given
    // quality.
    int i; /* index */
    int scaleFactor; /* temp variable */
    int qualityFactor = quality; /* Q param */
    
    /* Anything 0 or less would set the Q table to the maximum,
     * so cap this at 1.
     */
    if (qualityFactor <= 0) {
      // Quality is clamped to 1..100 so the scale formula below never divides by zero.
      qualityFactor = 1;
    }
    if (qualityFactor > 100) {
      qualityFactor = 100;
    }

    /* Establish the scale factor */
    if (qualityFactor < 50) {
      // For quality under 50 the tables are enlarged: quality 25 gives 5000/25 = 200, which
      // doubles every entry.
      scaleFactor = 5000 / qualityFactor;
    } else {
      // From 50 up the tables shrink linearly: 50 gives 100 (unchanged), 75 gives 50 (halved), 100
      // gives 0.
      scaleFactor = 200 - (qualityFactor << 1);
    }

    /* Create the lum table */
    int cur= 0;
    lumQuant[cur++] = 16;
    lumQuant[cur++] = 11;
    lumQuant[cur++] = 10;
    lumQuant[cur++] = 16;
    lumQuant[cur++] = 24;
    lumQuant[cur++] = 40;
    lumQuant[cur++] = 51;
    lumQuant[cur++] = 61;
    lumQuant[cur++] = 12;
    lumQuant[cur++] = 12;
    lumQuant[cur++] = 14;
    lumQuant[cur++] = 19;
    lumQuant[cur++] = 26;
    lumQuant[cur++] = 58;
    lumQuant[cur++] = 60;
    lumQuant[cur++] = 55;
    lumQuant[cur++] = 14;
    lumQuant[cur++] = 13;
    lumQuant[cur++] = 16;
    lumQuant[cur++] = 24;
    lumQuant[cur++] = 40;
    lumQuant[cur++] = 57;
    lumQuant[cur++] = 69;
    lumQuant[cur++] = 56;
    lumQuant[cur++] = 14;
    lumQuant[cur++] = 17;
    lumQuant[cur++] = 22;
    lumQuant[cur++] = 29;
    lumQuant[cur++] = 51;
    lumQuant[cur++] = 87;
    lumQuant[cur++] = 80;
    lumQuant[cur++] = 62;
    lumQuant[cur++] = 18;
    lumQuant[cur++] = 22;
    lumQuant[cur++] = 37;
    lumQuant[cur++] = 56;
    lumQuant[cur++] = 68;
    lumQuant[cur++] = 109;
    lumQuant[cur++] = 103;
    lumQuant[cur++] = 77;
    lumQuant[cur++] = 24;
    lumQuant[cur++] = 35;
    lumQuant[cur++] = 55;
    lumQuant[cur++] = 64;
    lumQuant[cur++] = 81;
    lumQuant[cur++] = 104;
    lumQuant[cur++] = 113;
    lumQuant[cur++] = 92;
    lumQuant[cur++] = 49;
    lumQuant[cur++] = 64;
    lumQuant[cur++] = 78;
    lumQuant[cur++] = 87;
    lumQuant[cur++] = 103;
    lumQuant[cur++] = 121;
    lumQuant[cur++] = 120;
    lumQuant[cur++] = 101;
    lumQuant[cur++] = 72;
    lumQuant[cur++] = 92;
    lumQuant[cur++] = 95;
    lumQuant[cur++] = 98;
    lumQuant[cur++] = 112;
    lumQuant[cur++] = 100;
    lumQuant[cur++] = 103;
    lumQuant[cur++] = 99;

    /* Quantize and force into the correct range */
    for (int ii = 0; ii < 64; ii++) {
    // Entries are scaled and rounded to nearest, then kept in 1..255 so that each fits one byte
    // and is never zero. At scale 50: (16*50+50)/100 = 8. At scale 0 every entry becomes 1.
    int temp = (lumQuant[ii] * scaleFactor + 50) / 100;
    if (temp <= 0) {
        temp = 1;
    }
    if (temp > 255) {
        temp = 255;
    }
    lumQuant[ii] = temp;
    }


    /* Establish values for DCT */
    i = 0;
    for (int ii = 0; ii < 8; ii++) {
      for (int jj = 0; jj < 8; jj++) {
    // Folds the AAN row and column factors and the 8x normalisation into one reciprocal per
    // coefficient, so quantizing becomes a multiply. For entry 0 with value 16: 1/(16*1*1*8) =
    // 1/128.
    lumScale[i] = 1.0 / (lumQuant[i] * aanScalef[ii] * aanScalef[jj] * 8.0);
    i += 1;
      }
    }

    /* Create the chrominance quantization table */
    cur =0;
    chromQuant[cur++] = 17;
    chromQuant[cur++] = 18;
    chromQuant[cur++] = 24;
    chromQuant[cur++] = 47;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 18;
    chromQuant[cur++] = 21;
    chromQuant[cur++] = 26;
    chromQuant[cur++] = 66;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 24;
    chromQuant[cur++] = 26;
    chromQuant[cur++] = 56;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 47;
    chromQuant[cur++] = 66;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;
    chromQuant[cur++] = 99;

    for (int ii = 0; ii < 64; ii++) {
    int temp = (chromQuant[ii] * scaleFactor + 50) / 100;
    if (temp <= 0) {
        temp = 1;
    }
    // Same 1..255 clamp as the luminance table. Here 255 itself also maps to 255.
    if (temp >= 255) {
        temp = 255;
    }
    chromQuant[ii] = temp;
    }

    i = 0;
    for (int ii = 0; ii < 8; ii++) {
      for (int jj = 0; jj < 8; jj++) {
    chromScale[i] = 1.0 / (chromQuant[i] * aanScalef[ii] * aanScalef[jj] * 8.0);
    i += 1;
      }
    }


    /* Set pointers */
    quantTables[0] = lumQuant;
    dctScales[0] = lumScale;

    quantTables[1] = chromQuant;
    dctScales[1] =chromScale ;
  }
}
