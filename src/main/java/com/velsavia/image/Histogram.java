package com.velsavia.image;

import com.velsavia.math.PolynomialFit;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.BitSet;
import com.velsavia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Histogram of pixel values in our images, which calculates useful statistics.
 * <p>
 * The Histogram is very flexible and can describe histograms with any sort of pixel value.
 * <p>
 * A Histogram is constructed using one of the constructors or using the static method <code>newInstance()</code>.  Once the Histogram has been created:
 * <ul>
 * <li>you can obtain information about it using methods such as getPeakHeight(), getMedian() etc.; and
 * <li>you can normalise it in place using the normalise() method.
 * </ul>
 */
public class Histogram {

  /**
   * Default number of bins for float and double histograms.
   */
  private static final int TARGET_N_FLOAT_BINS = 1000;

  /**
   * The number of pixels in each histogram bin.
   */
  private final double[] count;
  /**
   * The minimum pixel value of the histogram (left edge of the left-most bin).
   */
  private final double histoMin;
  /**
   * The bin width.
   */
  private final double binWidth;

  /**
   * Constructor for a histogram from an array of float bin counts.
   *
   * @param count    the array containing the data for the histogram.
   * @param histoMin the minimum pixel value of the histogram (i.e. the left edge of the first bin).
   * @param binWidth the bin width.
   */
  public Histogram(float[] count, double histoMin, double binWidth) {
    // Counts are copied into a new double array, so later changes do not reach the caller's float
    // array.
    this.count = new double[count.length];
    for (int i = 0; i < count.length; i++)
      this.count[i] = count[i];
    this.histoMin = histoMin;
    this.binWidth = binWidth;
  } // constructor

  /**
   * Constructor for a histogram of an image, or set of double values.
   *
   * @param count    the array containing the data for the histogram.
   * @param histoMin the minimum pixel value of the histogram (i.e. the left edge of the first bin).
   * @param binWidth the bin width.
   */
  public Histogram(double[] count, double histoMin, double binWidth) {
    // The caller's array is kept, not copied, so setCount, scale and normalise change it in place.
    this.count = count;
    this.histoMin = histoMin;
    this.binWidth = binWidth;
  } // constructor

  /**
   * Static method to create a Histogram of an image.
   * <p>
   * If the image is complex, the histogram will be of the magnitude of the voxels.
   * <p>
   * This implementation does not require the image data to be loaded into memory in its entirety, but it requires several passes through the image data.
   *
   * @param image the image to take histogram of.
   * @return a newly constructed Histogram of the image.
   */
  public static Histogram newInstance(ReadableImage image)
          throws InvalidImageException {
    int totalNSlices = image.getTotalNSlices();
    PixelDataType presentationPixelDataType = image.getPresentationPixelDataType();
    // Every slice holds cols * rows pixels.
    int nPixels = image.getNCols() * image.getNRows();

    // first pass - just scan for the min and max
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    Object data = null;

    Histogram sliceHistogram;
    for (int i = 0; i < totalNSlices; i++) {
      data = image.getSlice(data, i);
      // These per-slice Histograms are only used for their bin range, so the global min and max
      // can extend past the data to the bin edges. This first pass uses the magnitude mode, which
      // only complex data makes use of.
      sliceHistogram = new Histogram(data, presentationPixelDataType, ComplexMode.MAGNITUDE);
      if (sliceHistogram.getHistoMin() < min)
        min = sliceHistogram.getHistoMin();
      if (sliceHistogram.getHistoMax() > max)
        max = sliceHistogram.getHistoMax();
    } // for

    // now re-do, with these min and max values
    data = image.getSlice(data, 0);
    Histogram histogram = new Histogram(data, 0, nPixels, presentationPixelDataType, min, max, ComplexMode.MAGNITUDE);
    for (int i = 1; i < totalNSlices; i++) {
      data = image.getSlice(data, i);
      histogram.addValues(data, 0, nPixels, presentationPixelDataType, ComplexMode.MAGNITUDE);
    } // for

    return histogram;
  } // newInstance()

  /**
   * Constructor for a histogram of a data array.
   *
   * @param data the data to take Histogram of.
   * @param type data type of the data - one of BYTE, SHORT, INT, FLOAT, DOUBLE, UBYTE, USHORT, UINT, RGB_INTERLACED, RGB_BY_PLANE, BINARY.
   */
  public Histogram(Object data, PixelDataType type)
          throws InvalidImageException {
    this(data, 0, type.getNPixels(data), type);
  } // constructor

  /**
   * Constructor for a complex histogram of a data array.
   *
   * @param data the data to take Histogram of.
   * @param type data type of the data - should be COMPLEX.
   * @param mode the manner in which to calculate histograms of complex images.
   *             Must not be null for complex images.
   */
  public Histogram(Object data, PixelDataType type, ComplexMode mode)
          throws InvalidImageException {
    this(data, 0, type.getNPixels(data), type, mode);
  } // constructor

  /**
   * Constructor for a histogram of a subset of a data array.
   *
   * @param data   data to take Histogram of.
   * @param offset offset into the data of the first element.
   * @param len    number of elements to take, starting from offset.
   * @param type   data type of the data - one of BYTE, SHORT, INT, FLOAT, DOUBLE, UBYTE, USHORT, UINT, RGB_INTERLACED, RGB_BY_PLANE, BINARY.
   */
  public Histogram(Object data, int offset, int len, PixelDataType type)
          throws InvalidImageException {
    this(data, offset, len, type, getMinMax(data, offset, len, type, (ComplexMode) null), (ComplexMode) null);
  } // constructor

  /**
   * Constructor for a complex histogram of a subset of a data array.
   *
   * @param data   data to take Histogram of.
   * @param offset offset into the data of the first element.
   * @param len    number of elements to take, starting from offset.
   * @param type   data type of the data - one of BYTE, SHORT, INT, FLOAT, DOUBLE, UBYTE, USHORT, UINT, RGB_INTERLACED, RGB_BY_PLANE, BINARY.
   * @param mode   the manner in which to calculate histograms of complex images.
   *               Must not be null for complex images.
   */
  public Histogram(Object data, int offset, int len, PixelDataType type, ComplexMode mode)
          throws InvalidImageException {
    this(data, offset, len, type, getMinMax(data, offset, len, type, mode), mode);
  } // constructor

  /**
   * Constructor for a histogram of a subset of a data array, with a specified min and max pixel value.
   *
   * @param data   data to take Histogram of.
   * @param offset offset into the data of the first element.
   * @param len    number of elements to take, starting from offset.
   * @param type   data type of the data - one of BYTE, SHORT, INT, FLOAT, DOUBLE, UBYTE, USHORT, UINT, RGB_INTERLACED, RGB_BY_PLANE, BINARY.
   * @param minMax a double array containing the min and max values of the histogram.
   * @param mode   the manner in which to calculate histograms of complex images.
   *               Must not be null for complex images.
   */
  private Histogram(Object data, int offset, int len, PixelDataType type, double[] minMax, ComplexMode mode)
          throws InvalidImageException {
    this(data, offset, len, type, minMax[0], minMax[1], mode);
  } // constructor

  /**
   * Constructor for a histogram of a subset of a data array, with specified min, max pixel value and bin width.
   *
   * @param data     data to take Histogram of.
   * @param offset   offset into the data of the first element.
   * @param len      number of elements to take, starting from offset.
   * @param type     data type of the data - one of BYTE, SHORT, INT, FLOAT, DOUBLE, UBYTE, USHORT, UINT, RGB_INTERLACED, RGB_BY_PLANE, BINARY.
   * @param histoMin the minimum pixel value of the histogram (i.e. the left edge of the first bin).
   * @param max      the maximum pixel value of the histogram.
   * @param binWidth the bin width.  Should be positive.
   * @param mode     the manner in which to calculate histograms of complex images.
   *                 Must not be null for complex images.
   * @throws InvalidImageException if the values cannot be added for this pixel type.
   */
  public Histogram(Object data, int offset, int len, PixelDataType type, double histoMin,
                   double max, double binWidth, ComplexMode mode)
          throws InvalidImageException {
    // The bin count comes straight from the given width. If the range is an exact multiple of the
    // width, one more bin is added so that max starts a bin of its own. Example: histoMin 0, max
    // 10, width 2 gives ceil(5) = 5, and 5 * 2 == 10, so 6 bins.
    int nBins = (int) Math.ceil((max - histoMin) / binWidth);
    if (nBins * binWidth == max - histoMin)
      nBins++; // allow room for max in a bin that starts it

    // initialise
    this.count = new double[nBins];
    this.binWidth = binWidth;
    this.histoMin = histoMin;

    // sort the values into a histogram
    this.addValues(data, offset, len, type, mode);

  } // full constructor

  /**
   * Constructor for a histogram of a subset of a data array, with specified min and max pixel value,
   * but the bin width and bin specification is automatically generated.
   *
   * @param data   data to take Histogram of.
   * @param offset offset into data of first voxel
   * @param len    number of voxels
   * @param type   data type of the data - one of BYTE, SHORT, INT, FLOAT, DOUBLE, UBYTE, USHORT, UINT, RGB_INTERLACED, RGB_BY_PLANE, BINARY.
   * @param min    the minimum pixel expected in the intensity range of the image
   * @param max    the maximum pixel expected in the intensity range of the image
   * @param mode   the manner in which to calculate histograms of complex images.
   *               Must not be null for complex images.
   * @throws InvalidImageException if the type is COMPLEX, and the mode is not set, or if the max is less than the min
   */
  public Histogram(Object data, int offset, int len, PixelDataType type, double min, double max, ComplexMode mode)
          throws InvalidImageException {
    // Bins come from calcBins, so the stored histoMin may be below min. For floating types it is
    // rounded down to a multiple of the bin width.
    Histogram.BinSpec binSpec = calcBins(min, max, type, mode);
    // initialise
    this.count = new double[binSpec.nBins];
    this.binWidth = binSpec.binWidth;
    this.histoMin = binSpec.min;

    // sort the values into a histogram
    this.addValues(data, offset, len, type, mode);
  } // constructor

  /**
   * Constructor for a histogram of a subset of a data array, with specified min, max pixel value and number of bins.
   *
   * @param data   data to take Histogram of.
   * @param offset offset into the data of the first element.
   * @param len    number of elements to take, starting from offset.
   * @param type   data type of the data - one of BYTE, SHORT, INT, FLOAT, DOUBLE, UBYTE, USHORT, UINT, RGB_INTERLACED, RGB_BY_PLANE, BINARY.
   * @param min    the minimum pixel value of the histogram (i.e. the left edge of the first bin).
   * @param max    the maximum pixel value of the histogram.
   * @param nBins  the number of bins.
   * @param mode   the manner in which to calculate histograms of complex images.
   *               Must not be null for complex images.
   * @throws InvalidImageException if the number of bins is negative, or the bins or values cannot be set up.
   */
  public Histogram(Object data, int offset, int len, PixelDataType type, double min, double max, int nBins, ComplexMode mode)
          throws InvalidImageException {
    BinSpec binSpec = calcBins(min, max, nBins, type, mode);

    // initialise
    count = new double[binSpec.nBins];
    this.binWidth = binSpec.binWidth;
    this.histoMin = binSpec.min;

    // sort the values into a histogram
    this.addValues(data, offset, len, type, mode);
  } // constructor

  /**
   * Copy constructor.
   *
   * @param histogram The other Histogram to copy values from.
   */
  public Histogram(Histogram histogram) {
    this.histoMin = histogram.histoMin;
    this.binWidth = histogram.binWidth;
    // Independent copy of the counts; changes to either Histogram do not reach the other.
    this.count = Arrays.copyOf(histogram.count, histogram.count.length);
  } // copy constructor

  /**
   * Method to add values to an existing Histogram - any values that are outside the Histogram range will be ignored.
   *
   * @param data   data to take Histogram of.
   * @param offset offset into the data of the first element.
   * @param len    number of elements to take, starting from offset.
   * @param type   data type of the data - one of BYTE, SHORT, INT, FLOAT, DOUBLE, UBYTE, USHORT, UINT, RGB_INTERLACED, RGB_BY_PLANE, BINARY.
   * @param mode   the manner in which to calculate histograms of complex images.
   *               Must not be null for complex images.
   * @throws InvalidImageException if the type is COMPLEX, the mode is not set or the image type is not recognised.
   */
  public void addValues(Object data, int offset, int len, PixelDataType type, ComplexMode mode)
          throws InvalidImageException {
    // Every value up to the top edge of the last bin is counted: integer values up to the largest
    // one that a bin holds, floating-point values strictly below that edge.
    double histoMax = getMaxBinnableValue(type);
    double histoTop = this.histoMin + ((double) this.count.length * this.binWidth);
    // Integer paths index from floor(histoMin). The RGB paths compare values with histoMin itself
    // but index from binStart.
    int binStart = (int) Math.floor(histoMin); // the internal starting (int) value of the bins

    switch (type) {
      case BINARY:
        // Special case: if there are only two bins (0 and 1) count all 1s and 0s
        if (histoMin == 0 && histoMax == 1) {
          BitSet bArr = (BitSet) data;
          double onesBefore = count[1];
          for (int v = 0; v < len; v++) {
            if (bArr.get(offset + v))
              count[1]++;
          } // for
          // Bin 0 is derived rather than counted: it gains len minus the 1s counted in this call,
          // adding to whatever bin 0 held before.
          count[0] += len - (count[1] - onesBefore);
        } // if
        else
          throw new InvalidImageException("a Binary image needs min and max histogram bin values of 0 and 1");
        break;
      case BYTE:
        byte[] byteArr = (byte[]) data;
        if (binWidth == 1) { // fast method
          for (int i = 0; i < len; i++) {
            byte value = byteArr[offset + i];
            if (value >= binStart && value <= histoMax)
              count[value - binStart]++;
          }
        } // if
        else { // slow method
          for (int i = 0; i < len; i++) {
            byte value = byteArr[offset + i];
            if (value >= binStart && value <= histoMax)
              count[(int) ((value - binStart) / binWidth)]++;
          } // for
        } // else
        break;
      case UBYTE:
        byteArr = (byte[]) data;
        if (binWidth == 1) { // fast method
          for (int i = 0; i < len; i++) {
            // Masking maps signed bytes to 0..255, so -1 becomes 255.
            short ushort = (short) (byteArr[offset + i] & 0xff);
            if (ushort >= binStart && ushort <= histoMax)
              count[ushort - binStart]++;
          }
        } // if
        else { // slow method
          for (int i = 0; i < len; i++) {
            short ushort = (short) (byteArr[offset + i] & 0xff);
            if (ushort >= binStart && ushort <= histoMax)
              count[(int) ((ushort - binStart) / binWidth)]++;
          } // for
        } // else
        break;
      case RGB_BY_PLANE:
        byteArr = (byte[]) data;
        // Plane layout: all red bytes, then all green, then all blue, each plane a third of the
        // array. Pixel p takes one byte from each plane.
        int nPixels = byteArr.length / 3;
        if (binWidth == 1) { // fast method
          for (int p = 0; p < len; p++) { // p is the pixel number
            short pixVal = PixelDataType.toLuminance(byteArr[offset + p],
                    byteArr[offset + p + nPixels],
                    byteArr[offset + p + 2 * nPixels]);
            if (pixVal >= histoMin && pixVal <= histoMax)
              count[pixVal - binStart]++;
          } // for
        } // if
        else { // slow method
          for (int p = 0; p < len; p++) { // p is the pixel number
            short pixVal = PixelDataType.toLuminance(byteArr[offset + p],
                    byteArr[offset + p + nPixels],
                    byteArr[offset + p + 2 * nPixels]);
            if (pixVal >= histoMin && pixVal <= histoMax)
              count[(int) ((pixVal - binStart) / binWidth)]++;
          } // for
        } // else
        break;
      case RGB_INTERLACED:
      case COLOURPACKED:
        byteArr = (byte[]) data;
        // Pixels are stored contiguously with this stride, and the first three bytes of each are
        // taken as the colour channels.
        int arrayElementsPerPixel = type.getArrayElementsPerPixel();
        if (binWidth == 1) { // fast method
          for (int i = 0; i < len; i++) {
            short pixVal = PixelDataType.toLuminance(byteArr[arrayElementsPerPixel * (offset + i)],
                    byteArr[(arrayElementsPerPixel * (offset + i)) + 1],
                    byteArr[(arrayElementsPerPixel * (offset + i)) + 2]);
            if (pixVal < histoMin || pixVal > histoMax)
              continue;
            count[pixVal - binStart]++;
          }
        } // if
        else { // slow method
          for (int i = 0; i < len; i++) {
            short pixVal = PixelDataType.toLuminance(byteArr[arrayElementsPerPixel * (offset + i)],
                    byteArr[(arrayElementsPerPixel * (offset + i)) + 1],
                    byteArr[(arrayElementsPerPixel * (offset + i)) + 2]);
            if (pixVal >= histoMin && pixVal <= histoMax)
              count[(int) ((pixVal - binStart) / binWidth)]++;
          } // for
        } // else
        break;
      case SHORT:
        short[] shortArr = (short[]) data;
        if (binWidth == 1) { // fast method
          // With binStart 0 and width 1, the value itself is the bin index. Negative values are
          // excluded by the value >= 0 test.
          if (binStart == 0) { // ultra fast method
            for (int i = 0; i < len; i++) {
              short value = shortArr[offset + i];
              if (value >= 0 && value <= histoMax)
                count[value]++;
            }
          } // if
          else { // still fast method
            for (int i = 0; i < len; i++) {
              short value = shortArr[offset + i];
              if (value >= binStart && value <= histoMax)
                count[value - binStart]++;
            }
          } // else
        } // if
        else { // slow method
          for (int i = 0; i < len; i++) {
            short value = shortArr[offset + i];
            if (value >= binStart && value <= histoMax)
              count[(int) Math.floor((value - binStart) / binWidth)]++;
          } // for
        } // else
        break;
      case USHORT:
        shortArr = (short[]) data;
        if (binWidth == 1) { // fast method
          for (int i = 0; i < len; i++) {
            // Masking maps signed shorts to 0..65535.
            int ushort = shortArr[offset + i] & 0xffff;
            if (ushort >= binStart && ushort <= histoMax)
              count[ushort - binStart]++;
          } // for
        } // if
        else { // slow method
          for (int i = 0; i < len; i++) {
            int ushort = shortArr[offset + i] & 0xffff;
            if (ushort >= binStart && ushort <= histoMax)
              count[(int) ((ushort - binStart) / binWidth)]++;
          } // for
        } // else
        break;
      case INT:
        int[] intArr = (int[]) data;
        for (int i = 0; i < len; i++) {
          int value = intArr[offset + i];
          if (value >= binStart && value <= histoMax)
            count[(int) (((long) value - binStart) / binWidth)]++;
        } // for
        break;
      case UINT:
        intArr = (int[]) data;
        for (int i = 0; i < len; i++) {
          // Masking gives 0..4294967295 in a long, so values above Integer.MAX_VALUE stay
          // positive.
          long uint = intArr[offset + i] & 0xffffffffL;
          if (uint >= binStart && uint <= histoMax)
            count[(int) ((uint - binStart) / binWidth)]++;
        } // for
        break;
      case LONG:
        long[] longArr = (long[]) data;
        for (int i = 0; i < len; i++) {
          long value = longArr[offset + i];
          if (value >= binStart && value <= histoMax)
            count[(int) ((value - binStart) / binWidth)]++;
        } // for
        break;
      case FLOAT:
        float[] floatArr = (float[]) data;
        float NaNPixelValue = 0;
        for (int i = 0; i < len; i++) {
          float value = floatArr[offset + i];
          if (Float.isNaN(value)) {
            continue;
          } // if
          if (Float.isInfinite(value)) {
            continue;
          } // if
          // NaN and infinite values were skipped above. Only values in [histoMin, histoTop) are
          // counted, and floor puts each one in the bin whose left edge is at or below it.
          if (value >= histoMin && value < histoTop)
            count[(int) Math.floor((value - histoMin) / binWidth)]++;
        } // for
        break;
      case DOUBLE:
        double[] doubleArr = (double[]) data;
        for (int i = 0; i < len; i++) {
          double value = doubleArr[offset + i];
          if (Double.isNaN(value)) {
            continue;
          } // if
          if (Double.isInfinite(value)) {
            continue;
          } // if
          if (value >= histoMin && value < histoTop)
            count[(int) Math.floor((value - histoMin) / binWidth)]++;
        } // for
        break;
      case COMPLEX: { // complex image
        if (mode == null)
          throw new InvalidImageException("the complex calculation mode must be specified for Complex images");
        // Complex data is interleaved: pixel i has its real part at 2 * (offset + i) and its
        // imaginary part just after.
        float[] complexArray = (float[]) data;
        float pixelValue;
        for (int i = 0; i < len; i++) {
          if (mode == ComplexMode.REAL) {
            pixelValue = complexArray[2 * (offset + i)];
            if (Float.isNaN(pixelValue)) {
              continue;
            } // if NaN real part
          } // if mode == REAL
          else if (mode == ComplexMode.IMAGINARY) {
            pixelValue = complexArray[(2 * (offset + i)) + 1];
            if (Float.isNaN(pixelValue)) {
              continue;
            } // if NaN imaginary part
          } // if mode == IMAGINARY
          else { // neither real nor imaginary
            float real = complexArray[2 * (offset + i)];
            float imaginary = complexArray[(2 * (offset + i)) + 1];
            // check for NaNs
            if (Float.isNaN(real) || Float.isNaN(imaginary)) {
              continue;
            } // if NaN
            // An infinite part gives an infinite pixel value, which the test below then skips.
            if (Float.isInfinite(real) || Float.isInfinite(imaginary)) {
              pixelValue = Float.POSITIVE_INFINITY;
            } // if Inf
            else { // real, imag are okay
              if (mode == ComplexMode.MAGNITUDE)
                pixelValue = (float) Math.sqrt((real * real) + (imaginary * imaginary));
              else { // mode == PHASE
                // The phase of a zero vector is defined here as 0.
                if (real == 0.0F && imaginary == 0.0F) // mode == PHASE
                  pixelValue = 0.0F;
                else
                  pixelValue = (float) Math.atan2(imaginary, real);
              } // else mode == PHASE
            } // else real / imag are OK
          } // else real or imag or phase
          if (Float.isNaN(pixelValue)) {
            continue;
          } // if calculated NaN
          if (Float.isInfinite(pixelValue)) {
            continue;
          } // if calculated infinite
          if (pixelValue >= histoMin && pixelValue < histoTop)
            this.count[(int) Math.floor((pixelValue - histoMin) / binWidth)]++;
        } // for
        break;
      } // case COMPLEX
      case DOUBLECOMPLEX: { // double precision complex image
        if (mode == null)
          throw new InvalidImageException("the complex calculation mode must be specified for Complex images");
        double[] complexArray = (double[]) data;
        double pixelValue;
        for (int i = 0; i < len; i++) {
          if (mode == ComplexMode.REAL) {
            pixelValue = complexArray[2 * (offset + i)];
            if (Double.isNaN(pixelValue)) {
              continue;
            } // if NaN real part
          } // if mode == REAL
          else if (mode == ComplexMode.IMAGINARY) {
            pixelValue = complexArray[(2 * (offset + i)) + 1];
            if (Double.isNaN(pixelValue)) {
              continue;
            } // if NaN imaginary part
          } // if mode == IMAGINARY
          else { // neither real nor imaginary
            double real = complexArray[2 * (offset + i)];
            double imaginary = complexArray[(2 * (offset + i)) + 1];
            // check for NaNs
            if (Double.isNaN(real) || Double.isNaN(imaginary)) {
              continue;
            } // if NaN
            if (Double.isInfinite(real) || Double.isInfinite(imaginary)) {
              pixelValue = Double.POSITIVE_INFINITY;
            } // if Inf
            else { // real, imag are okay
              if (mode == ComplexMode.MAGNITUDE)
                pixelValue = Math.sqrt((real * real) + (imaginary * imaginary));
              else { // mode == PHASE
                if (real == 0.0 && imaginary == 0.0) // mode == PHASE
                  pixelValue = 0.0;
                else
                  pixelValue = Math.atan2(imaginary, real);
              } // else mode == PHASE
            } // else real / imag are OK
          } // else real or imag or phase
          if (Double.isNaN(pixelValue)) {
            continue;
          } // if calculated NaN
          if (Double.isInfinite(pixelValue)) {
            continue;
          } // if calculated infinite
          if (pixelValue >= histoMin && pixelValue < histoTop)
            this.count[(int) Math.floor((pixelValue - histoMin) / binWidth)]++;
        } // for
        break;
      } // case DOUBLECOMPLEX
      default:
        throw new InvalidImageException("cannot create Histogram for pixel type " + type.toString());
    } // switch
  } // addValues()

  /**
   * Get the bin width used in calculating this Histogram.
   *
   * @return the bin width.
   */
  public double getBinWidth() {
    return this.binWidth;
  } // getBinWidth()

  /**
   * Class to describe the bin specification in a Histogram.
   */
  public static class BinSpec {
    /**
     * The min value of the bins.
     */
    public double min;
    /**
     * The number of bins.
     */
    public int nBins;
    /**
     * The bin width.
     */
    public double binWidth;

    /**
     * Constructor.
     *
     * @param min      the minimum value in the Histogram.
     * @param nBins    the number of bins.
     * @param binWidth the bin width.
     */
    BinSpec(double min, int nBins, double binWidth) {
      this.min = min;
      this.nBins = nBins;
      this.binWidth = binWidth;
    } // constructor

    /**
     * Get a String representation of the Histogram Bin Specification.
     *
     * @return a string describing the specification.
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("min=").append(this.min);
      builder.append(" nBins=").append(this.nBins);
      builder.append(" binWidth=").append(this.binWidth);
      return builder.toString();
    } // toString()
  } // class BinSpec

  /**
   * A method for calculating histogram bin specification, using the preferred number of bins.
   * <p>
   * This is to allow histograms to be recalculated and consolidated with different alignment
   * starting from different minimums.
   *
   * @param min  the minimum of the range to be binned.
   * @param max  the maximum of the range to be binned.
   * @param type the data type of the image
   * @param mode the manner in which to calculate histograms of complex images.
   * @return the BinSpec describing the bins.
   * @throws InvalidImageException if the min > max, or if min or max is infinite or NaN for floating point types.
   */
  public static BinSpec calcBins(double min, double max, PixelDataType type, ComplexMode mode)
          throws InvalidImageException {
    final double targetNFloatBins = ((double) TARGET_N_FLOAT_BINS);
    BinSpec binSpec;

    // Checked before any branch, so phase and binary specs also need min <= max.
    if (max < min)
      throw new InvalidImageException("invalid histogram min/max (min=" + min + " max=" + max + ")");

    if (type.isComplex() && mode == ComplexMode.PHASE) {
      int n = 360;
      // 360 bins of π/180 (one degree each) starting at -π cover -π up to π. n / 2 is integer
      // division, exact for 360.
      binSpec = new BinSpec(-Math.PI, n, Math.PI / (double) (n / 2));
    } // if phase image
    else if (type == PixelDataType.BINARY) {
      binSpec = new BinSpec(0, 2, 1);
    } // if binary image
    else if (max == min) {
      binSpec = new BinSpec(min, 1, 1);
    } // if min = max
    else {
      // 8-bit and colour types always get 256 fixed bins, whatever min and max are.
      if (type == PixelDataType.UBYTE || type == PixelDataType.RGB_BY_PLANE ||
              type == PixelDataType.RGB_INTERLACED || type == PixelDataType.COLOURPACKED) { // if ubyte or rgb
        binSpec = new BinSpec(0, 256, 1);
      } // if 8bit image
      else if (type == PixelDataType.BYTE) { // byte
        binSpec = new BinSpec(-128, 256, 1);
      } // if byte
      else if (type == PixelDataType.FLOAT || type == PixelDataType.DOUBLE ||
              type == PixelDataType.COMPLEX || type == PixelDataType.DOUBLECOMPLEX) { // use floating point bins
        if (Double.isInfinite(min) || Double.isInfinite(max))
          throw new InvalidImageException("cannot calculate histogram bin size for pixels of infinite intensity");
        else if (Double.isNaN(min) || Double.isNaN(max))
          throw new InvalidImageException("cannot calculate histogram bin size for pixels that are Not-a-Number");
        else {
          // round the range up to the next power of 10, and divide it into the target number of bins
          double binWidth = Math.pow(10, StrictMath.ceil(StrictMath.log10(max - min))) / targetNFloatBins;

          // round the min down to the next multiple of binWidth
          double binMin = Math.floor(min / binWidth) * binWidth;

          // figure out the number of bins
          int nBins = (int) Math.ceil((max - binMin) / binWidth);

          // The extra bin keeps max below the top edge of the last bin when max lies on a bin
          // edge, because floating values are only counted below that edge. Example: min 0.1, max
          // 651.5 gives a range of 651.4, rounded up to 1000, so width 1; binMin 0, ceil(651.5) =
          // 652, and 653 bins, so getHistoMax is 652 and the top edge 653.
          binSpec = new BinSpec(binMin, nBins + 1, binWidth);
        } // else min and max are OK
      } // else if floating point type
      else { // integer bins
        long binMin = (long) Math.floor(min);
        long absMax = (long) Math.floor(max);
        long binWidth = 1L;
        long nBins = (absMax - binMin + (long) 1) / binWidth;
        // Doubles the width until there are at most 65536 bins. Example: min 0, max 200000 gives
        // 200001 bins at width 1, 100001 at width 2 and 50001 at width 4, where the loop stops.
        while (nBins > 65536) {
          binWidth *= 2;
          nBins = (long) Math.ceil((double) (absMax - binMin + 1) / binWidth);
        } // while
        binSpec = new BinSpec(binMin, (int) nBins, binWidth);
      } // else integer bins
    } // else something other than a phase, binary or constant image

    return binSpec;
  } // calcBins()

  /**
   * A method for calculating histogram bin specification, using a specified number of bins.
   * <p>
   * This is to allow histograms to be recalculated and consolidated with different alignment
   * starting from different minimums.
   *
   * @param min   the minimum of the range to be binned.
   * @param max   the maximum of the range to be binned.
   * @param nBins the number of bins.
   * @param type  the data type of the image
   * @param mode  the manner in which to calculate histograms of complex images.
   * @return the BinSpec describing the bins.
   * @throws InvalidImageException if nBins is negative, if the min > max, or if min or max is infinite or NaN for floating point types.
   */
  public static BinSpec calcBins(double min, double max, int nBins, PixelDataType type, ComplexMode mode)
          throws InvalidImageException {
    BinSpec binSpec;

    // Negative counts are refused here; zero is passed on to the branches below.
    if (nBins < 0) throw new InvalidImageException("invalid number of histogram bins: " + nBins);

    if (type.isComplex() && mode == ComplexMode.PHASE) {
      // Phase bins always start at -π and split 2π evenly. This branch and the max == min branch
      // run before the max < min check, so neither of them validates the order.
      binSpec = new BinSpec(-Math.PI, nBins, (2 * Math.PI) / (double) nBins);
    } // if phase image
    else if (max == min) {
      // A constant range gets width 1 whatever nBins is.
      binSpec = new BinSpec(min, nBins, 1);
    } // if min = max
    else {
      if (max < min)
        throw new InvalidImageException("invalid histogram min/max (min=" + min + " max=" + max + ")");
      switch (type) {
        case BINARY:
          binSpec = new BinSpec(0, 2, 1);
          break;
        case BYTE:
        case UBYTE:
        case RGB_BY_PLANE:
        case RGB_INTERLACED:
        case COLOURPACKED:
        case SHORT:
        case USHORT:
          // Width is the inclusive integer range over nBins. Example: min 0, max 255, nBins 64
          // give width 4.
          binSpec = new BinSpec((int) Math.floor(min), nBins, (max - min + 1.0) / (double) nBins);
          break;
        case FLOAT:
        case DOUBLE:
        case COMPLEX:
        case DOUBLECOMPLEX:
          if (Double.isInfinite(min) || Double.isInfinite(max))
            throw new InvalidImageException("cannot calculate histogram bin size for min/max of infinite intensity");
          else if (Double.isNaN(min) || Double.isNaN(max))
            throw new InvalidImageException("cannot calculate histogram bin size for min/max that is NaN (not a number");
          else
            binSpec = new BinSpec(min, nBins,
                    (max - min + 4.0 * Math.ulp(Math.max(Math.abs(min), Math.abs(max)))) / (double) nBins);
          // add in a few units in the last place of the larger of |min| and |max| (more than the
          // rounding of min + nBins * binWidth) so that max falls below the top edge of the last bin
          break;
        default:
          long binMin = (long) Math.floor(min);
          // Integer division truncates the width. Example: min 0 and max 999 with 100 bins give
          // width 10, and so do min 0 and max 1000. nBins greater than the range + 1 gives width
          // 0, and nBins 0 throws ArithmeticException.
          long binWidth = ((long) Math.floor(max) - binMin + 1L) / nBins;
          binSpec = new BinSpec(binMin, nBins, binWidth);
          break;
      } // switch
    } // else

    return binSpec;
  } // calcBins() with number of bins

  /**
   * Method to find out the min and max of an image or data buffer.
   *
   * @param data the image buffer of type indicated by type.
   * @param type indication of the buffer type.
   * @param mode the manner in which to calculate histograms of complex images.
   *             Must not be null for complex images.
   * @return a double array, where the 1st element is min and the 2nd max.
   * @throws InvalidImageException if there is a problem scanning the image.
   */
  public static double[] getMinMax(Object data, PixelDataType type, ComplexMode mode)
          throws InvalidImageException {
    return getMinMax(data, 0, type.getNPixels(data), type, mode);
  } // getMinMax()

  /**
   * Method to find out the min and max of an image or data buffer.
   *
   * @param data   the data buffer of type indicated by dataType.
   * @param offset offset into the data buffer at which to start.
   * @param len    number of buffer voxels to scan from offset.
   * @param type   one of BYTE, UBYTE (or RGB_BY_PLANE), SHORT, USHORT, INT
   *               UINT, LONG, FLOAT, DOUBLE, COMPLEX or BINARY.
   * @param mode   the manner in which to calculate histograms of complex images.
   *               Must not be null for complex images.
   * @return a double array, where the 1st element is min and the 2nd max.
   * @throws InvalidImageException if there is a problem scanning the image.
   */
  public static double[] getMinMax(Object data, int offset, int len, PixelDataType type, ComplexMode mode)
          throws InvalidImageException {
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;

    if (type == null)
      throw new InvalidImageException("unspecified (null) data type");

    if (type == PixelDataType.BINARY) {
      min = 0.0;
      max = 1.0;
    } // if Binary
    else if (type == PixelDataType.UBYTE || type == PixelDataType.RGB_BY_PLANE ||
            type == PixelDataType.RGB_INTERLACED || type == PixelDataType.COLOURPACKED) {
      min = 0;
      max = 255;
    } // if ubyte or rgb
    else if (type == PixelDataType.BYTE) {
      byte[] bArray = (byte[]) data;
      for (int i = 0; i < len; i++) {
        byte value = bArray[offset + i];
        if (value < min)
          min = value;
        if (value > max)
          max = value;
      } // for
    } // if BYTE
    else if (type == PixelDataType.SHORT) {
      short[] shortArray = (short[]) data;
      for (int i = 0; i < len; i++) {
        short value = shortArray[offset + i];
        if (value < min)
          min = value;
        if (value > max)
          max = value;
      } // for
    } // if SHORT
    else if (type == PixelDataType.USHORT) {
      short[] ushortArray = (short[]) data;
      for (int i = 0; i < len; i++) {
        int value = ushortArray[offset + i] & 0xffff;
        if (value < min)
          min = value;
        if (value > max)
          max = value;
      } // for
    } // if USHORT
    else if (type == PixelDataType.INT) {
      int[] intArray = (int[]) data;
      for (int i = 0; i < len; i++) {
        int value = intArray[offset + i];
        if (value < min)
          min = value;
        if (value > max)
          max = value;
      } // for
    } // if INT
    else if (type == PixelDataType.UINT) {
      int[] uintArray = (int[]) data;
      for (int i = 0; i < len; i++) {
        long value = uintArray[offset + i] & 0xffffffffL;
        if (value < min)
          min = value;
        if (value > max)
          max = value;
      } // for
    } // if UINT
    else if (type == PixelDataType.LONG) {
      long[] longArray = (long[]) data;
      for (int i = 0; i < len; i++) {
        long value = longArray[offset + i];
        if (value < min)
          min = value;
        if (value > max)
          max = value;
      } // for
    } // if LONG
    else if (type == PixelDataType.FLOAT) {
      float[] floatArray = (float[]) data;
      for (int i = 0; i < len; i++) {
        float value = floatArray[offset + i];
        if (value < min)
          min = value;
        if (value > max)
          max = value;
      } // for
    } // if FLOAT
    else if (type == PixelDataType.DOUBLE) {
      double[] doubleArray = (double[]) data;
      for (int i = 0; i < len; i++) {
        double value = doubleArray[offset + i];
        if (value < min)
          min = value;
        if (value > max)
          max = value;
      } // for
    } // if DOUBLE
    else if (type == PixelDataType.COMPLEX) {
      if (mode == null)
        throw new InvalidImageException("the complex calculation mode must be specified for Complex images");

      float[] complexArray = (float[]) data;
      // Real, imaginary and magnitude modes share one range: min comes from the real and imaginary
      // parts, and max from the magnitude. Since the magnitude is at least |real| and |imag|, this
      // range contains the values of any of the three modes. Example: (3, -4) gives min -4 and max
      // 5.
      if (mode == ComplexMode.REAL || mode == ComplexMode.IMAGINARY || mode == ComplexMode.MAGNITUDE) {
        for (int i = 0; i < len; i++) {
          double real = complexArray[2 * (offset + i)];
          double imaginary = complexArray[(2 * (offset + i)) + 1];
          double magnitude = Math.sqrt((real * real) + (imaginary * imaginary));
          if (real < min)
            min = real;
          if (imaginary < min)
            min = imaginary;
          if (magnitude > max)
            max = magnitude;
        } // for
      } // if real / imaginary / magnitude
      else { // phase
        min = -Math.PI;
        max = Math.PI;
      } // else phase
    } // if COMPLEX
    else if (type == PixelDataType.DOUBLECOMPLEX) {
      if (mode == null)
        throw new InvalidImageException("the complex calculation mode must be specified for Complex images");

      double[] complexArray = (double[]) data;
      if (mode == ComplexMode.REAL || mode == ComplexMode.IMAGINARY || mode == ComplexMode.MAGNITUDE) {
        for (int i = 0; i < len; i++) {
          double real = complexArray[2 * (offset + i)];
          double imaginary = complexArray[(2 * (offset + i)) + 1];
          double magnitude = Math.sqrt((real * real) + (imaginary * imaginary));
          if (real < min)
            min = real;
          if (imaginary < min)
            min = imaginary;
          if (magnitude > max)
            max = magnitude;
        } // for
      } // if real / imaginary / magnitude
      else { // phase
        min = -Math.PI;
        max = Math.PI;
      } // else phase
    } // if DOUBLECOMPLEX
    else
      throw new InvalidImageException("cannot find min/max for pixel type " + type.toString());

    // Nothing was recorded, because len is 0, the array is empty or every float value is NaN; NaN
    // fails both comparisons. The range then becomes {0, 0}. Infinite values, by contrast, are
    // recorded and later make calcBins throw for floating types.
    if (min == Double.POSITIVE_INFINITY || max == Double.NEGATIVE_INFINITY) {
      return new double[]{0, 0};
    } // if no finite min or max was found

    return new double[]{min, max};
  } // getMinMax(index)

  /**
   * Get a cumulative Histogram of a Histogram
   *
   * @return the cumulative Histogram
   */
  public Histogram getCumulativeHistogram() {
    double[] cumulativeCount = new double[count.length];
    cumulativeCount[0] = count[0];
    for (int i = 1; i < count.length; i++)
      cumulativeCount[i] = cumulativeCount[i - 1] + count[i];

    return new Histogram(cumulativeCount, this.histoMin, this.binWidth);

  } // getCumulativeHistogram()

  /**
   * Get the number of histogram bins.
   *
   * @return the number of histogram bins.
   */
  public int getNBins() {
    return this.count.length;
  } // getNBins()

  /**
   * Get the number of pixels in a specified bin.
   *
   * @param index 0-based index of the bin.
   * @return the number of pixels in the specified bin.
   */
  public double getCount(int index) {
    return this.count[index];
  } // getCount()

  /**
   * Set the number of pixels in a specified bin.
   *
   * @param index 0-based index of the bin.
   * @param n     the new number of pixels in the specified bin.
   */
  public void setCount(int index, double n) {
    this.count[index] = n;
  } // setCount()

  /**
   * Get the minimum value in this histogram.
   *
   * @return the minimum value.
   */
  public double getHistoMin() {
    return this.histoMin;
  } // getHistoMin()

  /**
   * Get the maximum value in this histogram.
   *
   * @return the maximum value.
   */
  public double getHistoMax() {
    // This is the left edge of the last bin, not its top edge. For example, histoMin 0, bin width
    // 2 and 6 bins give 10, although that bin covers 10 up to 12.
    return this.histoMin + ((this.count.length - 1) * this.binWidth);
  } // getHistoMax()

  /**
   * Get the maximum pixel value for the specified pixel type that is expressible
   * in this histogram - may be more than the maximum of the data as it may occur
   * in the larger value of a bin.
   *
   * @param type the data type.
   * @return the maximum value expressible as a bin pixel value.
   */
  public double getMaxBinnableValue(PixelDataType type) {
    // Floating bins are continuous, so the limit is just below the top edge of the last bin.
    if (type == PixelDataType.FLOAT ||
            type == PixelDataType.DOUBLE ||
            type == PixelDataType.DOUBLEDOUBLE ||
            type.isComplex()) {
      // back off from the upper edge of the last bin by 1e-15
      if (((double) this.count.length * this.binWidth) > 1e-15)
        return this.histoMin + ((double) this.count.length * this.binWidth) - 1.0e-15;
      else
        return this.histoMin;
    } // if
    else {
      // Integer bins: the top edge of the last bin minus 1. Example: histoMin 0, 256 bins of width
      // 1 give 255.
      return this.histoMin + ((double) this.count.length * this.binWidth) - 1;
    }
  } // getMaxBinnableValue()

  /**
   * Get the height of the biggest peak in this histogram.
   *
   * @param ignoreZeroes flag - if true, values of zero are ignored.
   * @return the height of the biggest peak.
   */
  public double getPeakHeight(boolean ignoreZeroes) {
    // ignoreZeroes skips the bin whose left edge is exactly 0, not bins with no count. An
    // all-empty Histogram gives 0.
    double peak = 0;
    for (int i = 0; i < this.count.length; i++)
      if (this.count[i] > peak &&
              (!ignoreZeroes || this.histoMin + ((double) i * this.binWidth) != 0))
        peak = count[i];

    return peak;
  } // getPeakHeight()

  /**
   * Get the position (intensity) of the biggest peak in this histogram.
   *
   * @param ignoreZeroes flag - if true, values of zero are ignored.
   * @return the position of the biggest peak.
   */
  public double getPeakPosition(boolean ignoreZeroes) {
    double peak = 0;
    int maxPosition = 0;
    // Strict > keeps the first of equal peaks. If no bin has a positive count, histoMin is
    // returned.
    for (int i = 0; i < this.count.length; i++)
      if (this.count[i] > peak &&
              (!ignoreZeroes || this.histoMin + ((double) i * this.binWidth) != 0)) {
        peak = count[i];
        maxPosition = i;
      } // if

    return histoMin + ((double) maxPosition * binWidth);
  } // getPeakPosition()

  /**
   * Get the median value of this histogram.
   *
   * @return the median value.
   */
  public double getMedian() {
    return getMedian(false);
  } // getMedian()

  /**
   * Get the median value of this histogram.
   *
   * @param ignoreZeroes flag - if true, values of zero are ignored, so are not included in the median.
   * @return the median intensity.
   */
  public double getMedian(boolean ignoreZeroes) {
    // An empty Histogram has halfArea 0, which is met at bin 0, so the result is histoMin. Medians
    // are reported as bin left edges or midpoints between them.
    double halfArea = this.getTotalCount(ignoreZeroes) / 2;
    double area = 0;
    int i;
    int lastNonZero = 0;
    boolean thisBinIsZero;
    for (i = 0; i < this.count.length; i++) {
      thisBinIsZero = true;
      if (!ignoreZeroes || this.histoMin + ((double) i * this.binWidth) != 0) {
        area += this.count[i];
        if (this.count[i] != 0)
          thisBinIsZero = false;
      } // if

      // are we exactly at the half way point?
      if (StrictMath.abs(area - halfArea) < 0.000000001)
        return histoMin + ((double) i * binWidth);

      else if (area > halfArea)
        return histoMin + (((double) (i + lastNonZero) / (double) 2) * binWidth);
      // Updated only after the tests above, so lastNonZero always refers to a bin before the one
      // being tested. It starts at 0 even if bin 0 is empty.
      if (!thisBinIsZero)
        lastNonZero = i;
    } // for

    // we never got past half the area, so return the top bin
    return histoMin + (double) (this.count.length - 1) * this.binWidth;
  } // getMedian()

  /**
   * Get the mean intensity of this histogram.
   *
   * @return the mean value.
   */
  public double getMean() {
    return this.getMean(false);
  } // getMean()

  /**
   * Get the mean intensity of this histogram.
   *
   * @param ignoreZeroes flag - if true, values of zero are ignored, so are not included in the mean.
   * @return the mean value.
   */
  public double getMean(boolean ignoreZeroes) {
    double nPixels = 0.0;
    double obMean = 0.0;

    for (int i = 0; i < this.count.length; i++) {
      if (!ignoreZeroes || this.histoMin + ((double) i * this.binWidth) != 0) {
        nPixels += count[i];
        // Offsets from histoMin are summed and histoMin is added once at the end, using bin left
        // edges. No counted pixels gives 0.0.
        obMean += count[i] * (i * this.binWidth);
      } // if
    } // for
    if (nPixels != 0) {
      return this.histoMin + (obMean / nPixels);
    } // if
    else {
      return 0.0;
    } // else
  } // getMean()

  /**
   * Get the standard deviation of this histogram.
   *
   * @return the standard deviation.
   */
  public double getSD() {
    return this.getSD(false);
  } // getSD()

  /**
   * Get the standard deviation of this histogram.
   *
   * @param ignoreZeroes flag - if true, values of zero are ignored, so are not included in the standard deviation.
   * @return the standard deviation.
   */
  public double getSD(boolean ignoreZeroes) {
    double sumOfSquares = 0.0;
    double nPixels = 0.0;
    double mean = this.getMean(ignoreZeroes);

    double diff;
    for (int i = 0; i < this.count.length; i++) {
      if (!ignoreZeroes || this.histoMin + ((double) i * this.binWidth) != 0) {
        diff = this.histoMin + ((double) i * this.binWidth) - mean;
        sumOfSquares += diff * diff * count[i];
        nPixels += count[i];
      } // if not zero and ignoreZeroes
    } // for

    // Population SD about bin left edges, dividing by n. If no pixels are counted, this is 0 / 0
    // and gives NaN.
    return Math.sqrt(sumOfSquares / nPixels);

  } // getSD()


  /**
   * Get the intensity of the cumulative histogram below which <code>cumulativeAreaFraction</code> of the area lies.
   *
   * @param cumulativeAreaFraction fraction of the area under the cumulative histogram to test.
   * @param ignoreZeroes           flag - if true, values of zero are not included in the area.
   * @return the intensity which separates the bottom <code>cumulativeAreaFraction</code> of the area under the cumulative histogram,
   * from the rest.
   */
  public double getCumulativeIntensity(float cumulativeAreaFraction, boolean ignoreZeroes) {
    // A fraction of zero or less returns the first bin with any count, and ignoreZeroes is not
    // applied here.
    if (cumulativeAreaFraction <= 0.0F) {
      for (int i = 0; i < this.count.length; i++)
      // find first non-zero value
      {
        if (this.count[i] > 0.0)
          return this.histoMin + ((double) i * this.binWidth);
      } // for

      return this.histoMin;
    } // if zero intensity requested

    // else work out the cumulative intensity
    double totalCount = this.getTotalCount(ignoreZeroes);
    double cumulativeArea = 0.0;
    for (int i = 0; i < this.count.length; i++) {
      // The test runs before bin i is added, so the result is the left edge of the first bin
      // reached after the fraction is met. Example: counts [1, 1, 2] with fraction 0.5 reach 0.5
      // after bin 1, so bin 2's left edge is returned.
      if (cumulativeArea >= (double) cumulativeAreaFraction)
        return this.histoMin + ((double) i * this.binWidth);
      if (!ignoreZeroes || this.histoMin + ((double) i * this.binWidth) != 0)
        cumulativeArea += this.count[i] / totalCount;
    } // for

    // the fraction was not reached, so return the highest non-zero intensity
    for (int i = this.count.length - 1; i > 0; i--) {
      if (this.count[i] > 0.0)
        return this.histoMin + (double) i * this.binWidth;
    } // for

    return this.histoMin;

  } // getCumulativeIntensity()

  /**
   * Add the bins from another Histogram to this histogram, putting the result in a new Histogram.
   *
   * @param histogram the other Histogram to add.
   * @param type      type of pixel data in the Histogram
   * @return the resultant Histogram.
   */
  public Histogram add(Histogram histogram, PixelDataType type) {
    double binWidth;
    double newMin;
    double newMax = Math.max(this.getHistoMax(), histogram.getHistoMax());
    newMin = Math.min(this.histoMin, histogram.histoMin);
    binWidth = Math.min(this.binWidth, histogram.binWidth);
    if (binWidth <= 0) // fall back to the larger bin width if the smaller is not positive
      binWidth = Math.max(this.binWidth, histogram.binWidth);
    // The +1 is needed because newMax is a left edge, and the bin starting there must exist.
    int newNBins = (int) Math.ceil((newMax - newMin) / binWidth) + 1;
    if (newNBins < 0)
      throw new InternalError("non-positive number of bins (" + newNBins + "); min=" + newMin + " max=" + newMax + " bin width=" + binWidth);
    double[] newCount = new double[newNBins];
    Histogram newHistogram = new Histogram(newCount, newMin, binWidth);
    int newBin;
    for (int i = 0; i < this.count.length; i++) {
      // Each source bin is placed by its left edge only, so all of a wide bin's count lands in the
      // single new bin holding that edge. Example: merging min 0 width 1 (4 bins) with min 2 width
      // 2 (3 bins) gives min 0, width 1, max 6 and 7 bins; the other Histogram's bin at 4 goes
      // wholly into new bin 4.
      newBin = (int) ((this.histoMin + ((double) i * this.binWidth) - newMin) / binWidth);
      newHistogram.count[newBin] += this.count[i];
    } // for
    for (int i = 0; i < histogram.count.length; i++) {
      newBin = (int) ((histogram.histoMin + ((double) i * histogram.binWidth) - newMin) / binWidth);
      newHistogram.count[newBin] += histogram.count[i];
    } // for

    return newHistogram;
  } // add()

  /**
   * Get the total area under the histogram.
   *
   * @return the total area.
   */
  public double getAreaUnder() {
    return this.getAreaUnder(false);
  } // getAreaUnder()

  /**
   * Get the total area under the histogram.
   *
   * @param ignoreZeroes flag - if true, values of zero are ignored, so are not included in the total area.
   * @return the total area.
   */
  public double getAreaUnder(boolean ignoreZeroes) {
    // Total count times bin width.
    return this.getTotalCount(ignoreZeroes) * this.binWidth;
  } // getAreaUnder()

  /**
   * Get the total counts for all the histogram bins.
   *
   * @return the total counts.
   */
  public double getTotalCount() {
    return this.getTotalCount(false);
  } // getTotalCount()

  /**
   * Get the total counts for all the histogram bins.
   *
   * @param ignoreZeroes flag - if true, values of zero are ignored, so are not included in the total count.
   * @return the total counts.
   */
  public double getTotalCount(boolean ignoreZeroes) {
    double totalCount = 0.0;
    for (int i = 0; i < this.count.length; i++) {
      if (!ignoreZeroes || this.histoMin + ((double) i * this.binWidth) != 0)
        totalCount += this.count[i];
    } // for
    return totalCount;
  } // getTotalCount(ignoreZeroes)

  /**
   * Get the total counts for all histogram bins with intensity greater than or equal to the specified intensity.
   *
   * @param minIntensity the minimum intensity to include.
   * @return the total counts.
   */
  public double getTotalCount(double minIntensity) {
    double totalCount = 0.0;
    for (int i = 0; i < this.count.length; i++) {
      // A bin counts when its left edge is at or above minIntensity. This overload takes a double,
      // unlike getTotalCount(boolean).
      if (this.histoMin + ((double) i * this.binWidth) >= minIntensity)
        totalCount += this.count[i];
    } // for
    return totalCount;
  } // getTotalCount(minValue)

  /**
   * Get the entropy for the histogram, normalised:
   * H = -Sum[p(a).ln(p(a))], where p(a) is the fraction of the total count in bin a.
   *
   * @return the entropy.
   */
  public double getEntropy() {
    double totalCount = this.getTotalCount();
    double entropy = 0.0;
    double p;
    for (int i = 0; i < this.count.length; i++) {
      p = this.count[i] / totalCount;
      // Empty bins are skipped because 0 * ln(0) would give NaN. The log is natural. A total of 0
      // makes every p NaN, so the result is 0.
      if (p > 0)
        entropy += -p * Math.log(p);
    } // for
    return entropy;
  } // getEntropy()

  /**
   * Normalise the Histogram by making the total count 1.
   */
  public void normalise() {
    double totalCount = 0.0;
    for (int i = 0; i < count.length; i++)
      totalCount += count[i];

    // An all-zero Histogram is left unchanged.
    if (totalCount != 0.0)
      scale(1.0 / totalCount);

  } // normalise()

  /**
   * Scale all the pixel counts by the specified amount.
   *
   * @param scaleFactor the scale factor to apply.
   */
  public void scale(double scaleFactor) {
    for (int i = 0; i < count.length; i++) {
      count[i] *= scaleFactor;
    } // for
  } // scale()

  /**
   * Otsu's thresholding method.
   *
   * @return the pixel value (intensity) that separates the image into two classes.
   */
  public double otsuThreshold() {
    double total = getTotalCount();

    double m = 0.0; // the total mass (intensity)
    for (int i = 0; i < count.length; i++) m += (this.histoMin + (double) i * this.binWidth) * count[i];

    double sigmaB = 0.0;
    double maxSigma = -Double.MAX_VALUE;
    double sum1 = 0.0;
    double w1 = 0.0; // ===> number of points in class 1 (background)
    double threshold = this.histoMin;

    for (int i = 0; i < this.count.length; i++) {
      double threshold1 = this.histoMin + (double) i * this.binWidth;
      w1 += this.count[i];
      // Leading empty bins are skipped. When w2 reaches 0, every pixel is in class 1, so no
      // further split exists. If all counts are in one bin, the loop breaks there and histoMin is
      // returned.
      if (w1 == 0) // prevent divide by zero errors
        continue;

      double w2 = total - w1; // ===> now that we have the other one we can compute the other
      if (w2 == 0) // We've used up everything, so now nothing is left
        break;

      // The running sums are only updated once both classes are known to be non-empty. The
      // returned threshold is the left edge of the last bin in the lower class.
      sum1 += threshold1 * this.count[i]; // OK to update running totals now

      double m1 = sum1 / w1; // these are our current 'class means'
      double m2 = (m - sum1) / w2;

      // Between-class variance without dividing by total squared; a constant factor does not
      // change which threshold maximises it.
      sigmaB = w1 * w2 * (m1 - m2) * (m1 - m2); // calculate the current sum...

      if (sigmaB > maxSigma) { // and compare it with what previously found to be the best
        maxSigma = sigmaB;
        threshold = threshold1; // this is the best threshold to split on so far
      } // if
    } // for

    return threshold;
  } // otsuThreshold()


  /**
   * Match the histogram to another histogram, finding a multiple k of the range of this histogram, so that k*its range matches the other histogram.
   * <p>
   * Only intensities of this histogram at or above descendingPercentile are used.
   *
   * @param histogramToMatch the histogram to match to.
   * @param descendingPercentile the minimum intensity of this histogram to use in the matching.
   * @return the value k so that this*k matches as nearly as possible histogramToMatch.
   * @throws NotFittedException       if the matching failed.
   * @throws InvalidArgumentException if the fit cannot be set up.
   */
  public float match(Histogram histogramToMatch, double descendingPercentile)
          throws NotFittedException, InvalidArgumentException {
    // normalise the histograms, just in case
    Histogram refHistogram = new Histogram(this);
    Histogram matchHistogram = new Histogram(histogramToMatch);
    // Both copies are normalised so that each cumulative Histogram ends at 1 and the two can be
    // compared fraction for fraction. Working on copies leaves this Histogram and the argument
    // untouched.
    refHistogram.normalise();
    matchHistogram.normalise();
    Histogram refCumulativeHistogram = refHistogram.getCumulativeHistogram();
    Histogram matchCumulativeHistogram = matchHistogram.getCumulativeHistogram();

    int maxNPoints = this.count.length;

    // keep the ratios and intensities in dynamic lists
    List intensities = new ArrayList(maxNPoints);
    List ratios = new ArrayList(maxNPoints);

    double refIntensity;
    double matchIntensity;
    double ratio;
    double refCumulativeCount;
    // Only ever moves forward. This works because the reference cumulative values visited are
    // non-decreasing, so the matching bin can never lie behind the pointer.
    int matchHighPointer = 0; // keep track so we don't have to search the whole histogram

    for (int refLowPointer = 0; refLowPointer < maxNPoints; refLowPointer++, refLowPointer++) // increment by 2 so fewer points are stored
    {
      refIntensity = this.histoMin + ((double) refLowPointer * this.binWidth);
      refCumulativeCount = refCumulativeHistogram.count[refLowPointer];

      // only use the highest part of the distribution
      if (!(refIntensity >= descendingPercentile &&
              refCumulativeHistogram.count[refLowPointer] < 0.98))
        continue;

      // find the corresponding bin in the other histogram
      while (matchHighPointer < matchCumulativeHistogram.count.length - 1 &&
              matchCumulativeHistogram.count[matchHighPointer] < refCumulativeCount)
        matchHighPointer++;

      matchIntensity = matchCumulativeHistogram.histoMin +
              ((double) matchHighPointer * matchCumulativeHistogram.binWidth);

      // figure out a ratio
      ratio = matchIntensity / refIntensity;
      // Drops zero, negative and NaN ratios; for example, a zero matchIntensity gives 0 and is not
      // stored.
      if (ratio > 0.0) {
        intensities.add(refIntensity);
        ratios.add(ratio);
      } // if
    } // for

    int nRatios = intensities.size();

    if (nRatios == 0)
      throw new NotFittedException("could not match Histograms");

    // fit a constant to the data
    double[] x = new double[nRatios];
    double[] y = new double[nRatios];
    double[] w = new double[x.length];
    for (int i = 0; i < nRatios; i++) {
      x[i] = (Double) intensities.get(i);
      y[i] = (Double) ratios.get(i);
      w[i] = 1.0;
    } // for


    // Degree-0 polynomial of ratio against intensity with unit weights; its constant term is the
    // returned k.
    PolynomialFit fit = new PolynomialFit(0, x, y, w);
    double[] param = fit.getCoefficients();
    return (float) param[0];

  } // match(histogram to match, minFraction)


  /**
   * Get a String representation of this Histogram.
   *
   * @return a String containing the bin edges and counts in the format "<bin-min><space><count><newline>".
   */
  @Override
  public String toString() {
    // The reported max is the left edge of the last bin, as in getHistoMax.
    StringBuilder builder = new StringBuilder("Histogram: min=" + this.histoMin + "; max=" +
            (this.histoMin + (double) (this.count.length - 1) * this.binWidth) +
            "; bin width=" + this.binWidth + Platform.LINE_SEPARATOR);
    for (int i = 0; i < this.count.length; i++) {
      builder.append((this.histoMin + (double) i * this.binWidth) + " " + this.count[i] + Platform.LINE_SEPARATOR);
    } // for
    return builder.toString();
  } // toString()

  /**
   * Main method for testing.
   */
  public static void main(String[] args) {
    System.out.println("Testing " + Histogram.class.getName());
    try {
      double min = 0.0;
      double max = 0.0;
      Histogram.BinSpec binSpec = Histogram.calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
      System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
      // Each case checks that the spec covers [min, max]: the left edge is not above min, and the
      // top edge of the last bin is not below max.
      if (binSpec.min > min || binSpec.min + binSpec.binWidth * binSpec.nBins < max)
        throw new InternalError("bad binSpec: " + binSpec);

      min = 0.0;
      max = 1.0;
      binSpec = Histogram.calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
      System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
      if (binSpec.min > min || binSpec.min + binSpec.binWidth * binSpec.nBins < max)
        throw new InternalError("bad binSpec: " + binSpec);

      min = 0.0;
      max = 1000.0001;
      binSpec = Histogram.calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
      System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
      if (binSpec.min > min || binSpec.min + binSpec.binWidth * binSpec.nBins < max)
        throw new InternalError("bad binSpec: " + binSpec);

      min = 0.0;
      max = 600.0001;
      binSpec = Histogram.calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
      System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
      if (binSpec.min > min || binSpec.min + binSpec.binWidth * binSpec.nBins < max)
        throw new InternalError("bad binSpec: " + binSpec);

      min = 599.0;
      max = 600.0001;
      binSpec = Histogram.calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
      System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
      if (binSpec.min > min || binSpec.min + binSpec.binWidth * binSpec.nBins < max)
        throw new InternalError("bad binSpec: " + binSpec);

      min = -1.0;
      max = 0.0;
      binSpec = Histogram.calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
      System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
      if (binSpec.min > min || binSpec.min + binSpec.binWidth * binSpec.nBins < max)
        throw new InternalError("bad binSpec: " + binSpec);

      min = -1000.0001;
      max = 0.0;
      binSpec = Histogram.calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
      System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
      if (binSpec.min > min || binSpec.min + binSpec.binWidth * binSpec.nBins < max)
        throw new InternalError("bad binSpec: " + binSpec);

      min = -600.0001;
      max = 0.0;
      binSpec = Histogram.calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
      System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
      if (binSpec.min > min || binSpec.min + binSpec.binWidth * binSpec.nBins < max)
        throw new InternalError("bad binSpec: " + binSpec);

      min = -600.0001;
      max = -599.0;
      binSpec = Histogram.calcBins(min, max, PixelDataType.DOUBLE, (ComplexMode) null);
      System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
      if (binSpec.min > min || binSpec.min + binSpec.binWidth * binSpec.nBins < max)
        throw new InternalError("bad binSpec: " + binSpec);

      min = 0.1;
      max = 651.5;
      binSpec = Histogram.calcBins(min, max, PixelDataType.FLOAT, (ComplexMode) null);
      System.out.println("Min=" + min + " max=" + max + " -> bin spec=" + binSpec);
      if (binSpec.min > min || binSpec.min + binSpec.binWidth * binSpec.nBins < max)
        throw new InternalError("bad binSpec: " + binSpec);
    } catch (InvalidImageException ie) {
      ie.printStackTrace();
      System.err.println(Histogram.class.getName() + ": *** FAILED ***");
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    } // catch

    System.out.println(Histogram.class.getName() + ": *** PASSED ***");
    System.exit(ExitStatus.NORMAL.getStatus());

  } // main()

} // Histogram class
