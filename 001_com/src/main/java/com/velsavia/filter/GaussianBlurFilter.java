package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.InvalidArgumentException;

import java.text.ParseException;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Gaussian blur filter for blurring images.
 * <p>
 * It is constructed for a given pixel size and full-width-half-maximum blur
 * (possibly of different widths in the x-, y-, and z-directions).
 * <p>
 * Some pre-set filters are available:
 * <table border = 1>
 * <th><b>Filter</th>
 * <th><b>Description</th>
 * <tr><td>THREE_D_GAUSS_3</td>
 * 		<td>a 3-D 3x3x3 Gaussian blur</td></tr>
 * <tr><td>THREE_D_GAUSS_5</td>
 * 		<td>a 3-D 5x5x5 Gaussian blur</td></tr>
 * <tr><td>THREE_D_GAUSS_7</td>
 * 		<td>a 3-D 7x7x7 Gaussian blur</td></tr>
 * <tr><td>TWO_D_GAUSS_3</td>
 * 		<td>a 2-D 3x3 Gaussian blur</td></tr>
 * <tr><td>TWO_D_GAUSS_5</td>
 * 		<td>a 2-D 5x5 Gaussian blur</td></tr>
 * <tr><td>TWO_D_GAUSS_7</td>
 * 		<td>a 2-D 7x7 Gaussian blur</td></tr>
 * </table>
 * <p>
 * The filter can be created using a static method <code>newInstance()</code>. This takes the actual pixel sizes and blur full-width-half-max as parameters.
 * The filters will have odd kernel sizes to maintain symmetry.
 */
public class GaussianBlurFilter extends FixedWeightsKernelFilter
                                implements SpatialFilter {

  /** The minimum weight kept at the edge of the Gaussian kernel. */
  private static final float MIN_KERNEL_WEIGHT_GAUSSIAN = 0.01f;

  /** A pre-set 3-D 3x3x3 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter THREE_D_GAUSS_3;

  /** A pre-set 3-D 5x5x5 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter THREE_D_GAUSS_5;

  /** A pre-set 3-D 7x7x7 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter THREE_D_GAUSS_7;

  /** A pre-set 3-D 9x9x9 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter THREE_D_GAUSS_9;

  /** A pre-set 3-D 11x11x11 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter THREE_D_GAUSS_11;

  /** A pre-set 3-D 13x13x13 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter THREE_D_GAUSS_13;

  /** A pre-set 2-D 3x3 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter TWO_D_GAUSS_3;

  /** A pre-set 2-D 5x5 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter TWO_D_GAUSS_5;

  /** A pre-set 2-D 7x7 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter TWO_D_GAUSS_7;

  /** A pre-set 2-D 9x9 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter TWO_D_GAUSS_9;

  /** A pre-set 2-D 11x11 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter TWO_D_GAUSS_11;

  /** A pre-set 2-D 13x13 Gaussian blur filter. */
  public static final FixedWeightsKernelFilter TWO_D_GAUSS_13;

  static {
    // Static initialisers run in textual order, so these pre-set filters are built before OPTIONS
    // and FWHM_OPTION are assigned further down. Nothing on this path may read those fields.
    try {
      // Each pre-set is computed on a 1 mm grid, where the natural kernel is wider than the named
      // size, and copyResize then cuts it to the stated dimensions. For example, FWHM 1.5 gives
      // sigma of about 0.637 and a natural width of 5, which is resized to 3.
      THREE_D_GAUSS_3 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                       new float[]{1.5f, 1.5f, 1.5f})
              .copyResize(new int[]{3, 3, 3}, true);
      THREE_D_GAUSS_5 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                       new float[]{2.5f, 2.5f, 2.5f})
              .copyResize(new int[]{5, 5, 5}, true);
      THREE_D_GAUSS_7 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                       new float[]{3.5f, 3.5f, 3.5f})
              .copyResize(new int[]{7, 7, 7}, true);
      THREE_D_GAUSS_9 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                       new float[]{5.5f, 5.5f, 5.5f})
              .copyResize(new int[]{9, 9, 9}, true);
      THREE_D_GAUSS_11 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                        new float[]{7.5f, 7.5f, 7.5f})
              .copyResize(new int[]{11, 11, 11}, true);
      THREE_D_GAUSS_13 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                        new float[]{9.5f, 9.5f, 9.5f})
              .copyResize(new int[]{13, 13, 13}, true);
      // The 2-D pre-sets pass two-element arrays. The pixel sizes are therefore padded with a z
      // size of 1 and the kernel gets a single slice, which matches the trailing 1 in the resize.
      TWO_D_GAUSS_3 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                     new float[]{1.5f, 1.5f})
              .copyResize(new int[]{3, 3, 1}, true);
      TWO_D_GAUSS_5 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                     new float[]{2.5f, 2.5f})
              .copyResize(new int[]{5, 5, 1}, true);
      TWO_D_GAUSS_7 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                     new float[]{3.5f, 3.5f})
              .copyResize(new int[]{7, 7, 1}, true);
      TWO_D_GAUSS_9 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                     new float[]{5.5f, 5.5f})
              .copyResize(new int[]{9, 9, 1}, true);
      TWO_D_GAUSS_11 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                      new float[]{7.5f, 7.5f})
              .copyResize(new int[]{11, 11, 1}, true);
      TWO_D_GAUSS_13 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                      new float[]{9.5f, 9.5f})
              .copyResize(new int[]{13, 13, 1}, true);
    } catch (InvalidArgumentException e) {
      // All arguments above are constants with valid lengths and non-negative FWHMs, so this is
      // not expected to be reached. If it were, class initialisation would fail.
      throw new InternalError(e.getMessage());
    }
  }

  /**
   * Constructor. Not used, because we use a static factory method.
   */
  private GaussianBlurFilter() {
    super();
  }

  /**
   * Constructor. Assume fixed boundary condition.
   *
   * @param kernel a 3D array of floats containing the Gaussian blur kernel.
   */
  private GaussianBlurFilter(float[][][] kernel) {
    this(kernel, BoundaryCondition.FIXED);
  }

  /**
   * Constructor.
   *
   * @param kernel a 3D array of floats containing the Gaussian blur kernel.
   * @param bc     the boundary condition to use in the filter (see {@link BoundaryCondition}).
   */
  private GaussianBlurFilter(float[][][] kernel,
                             BoundaryCondition bc) {
    super(kernel,
          true,
          bc);
  }

  /**
   * Gets a new Gaussian blur filter from the image and command-line options.
   *
   * @param clArgsList the command-line argument list.
   * @param image      the image that the filter will be applied to.
   * @throws InvalidArgumentException if the FWHM list given on the command line is invalid.
   */
  @SneakyThrows
  public static GaussianBlurFilter newInstance(CommandLine clArgsList,
                                               ReadableImage image)

  {
    // get the FWHM values from the command line
    float[] fwhmList;
    // Only the -W (fwhm) option is read here; BLUR_FWHM is not consulted by this method.
    if (clArgsList.hasOption(FWHM_OPTION.getOpt())) {
      FloatListParser listParser = null;
      try {
        listParser = new FloatListParser(clArgsList.getOptionValue(FWHM_OPTION.getOpt()));
        fwhmList = listParser.getList(0.0f, Float.MAX_VALUE);
        // A single value, or more than three, is refused. Two values give an in-plane blur and
        // three give a 3-D blur.
        if (fwhmList.length < 2 || fwhmList.length > 3) {
          throw new InvalidArgumentException("you must supply either 2 or 3 FWHM values as a comma-separated list");
        }
      } catch (InvalidArgumentException | ParseException e) {
        // Both the length check above and parse failures arrive here, so every message carries the
        // same prefix. @SneakyThrows lets this checked exception escape even though the method
        // does not declare it.
        throw new InvalidArgumentException("illegal full-width-half-max list: " + e.getMessage(),
                                           e);
      }
    } else {
      // With no option given, a 2-D blur of 1 mm FWHM in x and y is used.
      fwhmList = new float[]{1.0f, 1.0f};
    }

    // get an instance
    return GaussianBlurFilter.newInstance(image, fwhmList);
  }

  /**
   * Gets a new Gaussian blur filter associated with the given image, with specified FWHM blurs. Assumes fixed boundary condition.
   *
   * @param image a ReadableImage, used purely to get x- and y-dimensions and, if appropriate, the z-dimension.
   * @param fwhm  a float array containing FWHM values of the blurring kernel in mm, with length 2 (for in-plane blurring) or 3 (for 3-D
   *              blurring).
   * @throws InvalidArgumentException if any FWHM value is negative.
   */
  public static GaussianBlurFilter newInstance(ReadableImage image,
                                               float[] fwhm)
          throws InvalidArgumentException {
    return GaussianBlurFilter.newInstance(image, fwhm, BoundaryCondition.FIXED);
  }

  /**
   * Gets a new Gaussian blur filter associated with the given image, with specified FWHM blurs.
   *
   * @param image a ReadableImage, used purely to get x- and y-dimensions and, if appropriate, the z-dimension.
   * @param fwhm  a float array containing FWHM values of the blurring kernel in mm, with length 2 (for an in-plane Gaussian blur) or 3
   *              (for a 3D Gaussian blur).
   * @param bc    the boundary condition to use in the filter (see {@link BoundaryCondition}).
   * @throws InvalidArgumentException if any FWHM value is negative.
   */
  public static GaussianBlurFilter newInstance(ReadableImage image,
                                               float[] fwhm,
                                               BoundaryCondition bc)
          throws InvalidArgumentException {
    // Each pixel size falls back to 1.0 when the image has none set, so the FWHM is then
    // effectively measured in pixels.
    float pixelX = 1.0f;
    try {
      pixelX = image.getPixelXSize();
    } catch (ParameterNotSetException ign) {
    }

    float pixelY = 1.0f;
    try {
      pixelY = image.getPixelYSize();
    } catch (ParameterNotSetException ign) {
    }

    // The z size is only requested for a 3-D blur. For 2-D the kernel has one slice and
    // pixelSizes[2] is never read.
    float pixelZ = 1.0f;
    if (fwhm.length > 2) {
      try {
        pixelZ = image.getPixelZSize();
      } catch (ParameterNotSetException ign) {
      }
    }

    return GaussianBlurFilter.newInstance(new float[]{pixelX, pixelY, pixelZ}, fwhm, bc);
  }

  /**
   * Gets a new Gaussian blur filter associated with the given pixel dimensions, with specified FWHM blurs.
   * Assumes fixed boundary condition.
   *
   * @param pixelSizes a float array of pixel sizes, with length 2 (for an in-plane Gaussian blur) or 3 (for a 3D Gaussian blur).
   * @param fwhm       a float array containing FWHM values of the blurring kernel in mm, with length 2 (for an in-plane Gaussian blur) or 3
   *                   (for a 3D Gaussian blur).
   * @throws InvalidArgumentException if <code>pixelSizes</code> or <code>fwhm</code> has length less than 2 or any FWHM value is negative.
   */
  public static GaussianBlurFilter newInstance(float[] pixelSizes,
                                               float[] fwhm)
          throws InvalidArgumentException {
    return GaussianBlurFilter.newInstance(pixelSizes, fwhm, BoundaryCondition.FIXED);
  }

  /**
   * Gets a new Gaussian blur filter associated with the given pixel dimensions, with specified FWHM blurs.
   *
   * @param pixelSizes a float array of pixel sizes, with length 2 (for an in-plane Gaussian blur) or 3 (for a 3D Gaussian blur).
   * @param fwhm       a float array containing FWHM values of the blurring kernel in mm, with length 2 (for an in-plane Gaussian blur) or 3
   *                   (for a 3D Gaussian blur).
   * @param bc         the boundary condition to use in the filter (see {@link BoundaryCondition}).
   * @throws InvalidArgumentException if <code>pixelSizes</code> or <code>fwhm</code> has length less than 2 or any FWHM value is negative.
   */
  public static GaussianBlurFilter newInstance(float[] pixelSizes,
                                               float[] fwhm,
                                               BoundaryCondition bc)
          throws InvalidArgumentException {

    // check that we have a sensible set of pixel sizes and FWHM values
    if (pixelSizes.length < 2) {
      throw new InvalidArgumentException("can't get a Gaussian blur filter for a pixel sizes array of length " + pixelSizes.length +
                                                 " (must at least 2)");
    }

    // Padding with 1.0 keeps pixelSizes[2] valid for indexing. It only matters when fwhm has a
    // third value, and in that case a z spacing of 1 is used.
    if (pixelSizes.length < 3) { // assume we don't want a filter in the slice direction
      pixelSizes = new float[]{pixelSizes[0],
                               pixelSizes[1],
                               1.0f};
    }

    if (fwhm.length < 2) {
      throw new InvalidArgumentException("can't get a Gaussian blur filter for a FWHM array of length " + fwhm.length +
                                                 " (must be at least 2)");
    }
    // Zero is allowed: a zero FWHM gives sigma 0, a width of one pixel in that direction, and no
    // weighting along it. FWHM values after the third are ignored.
    if (fwhm[0] < 0.0f) {
      throw new InvalidArgumentException("illegal negative FWHM for Gaussian blur filter: " + fwhm[0]);
    }
    if (fwhm[1] < 0.0f) {
      throw new InvalidArgumentException("illegal negative FWHM for Gaussian blur filter: " + fwhm[1]);
    }
    if (fwhm.length > 2) {
      if (fwhm[2] < 0.0f) {
        throw new InvalidArgumentException("illegal negative FWHM for Gaussian blur filter: " + fwhm[2]);
      }
    }

    // calculate Gaussian sigmas from the FWHMs.
    float xSigma = GaussianBlurFilter.getGaussianSigma(fwhm[0]);
    float ySigma = GaussianBlurFilter.getGaussianSigma(fwhm[1]);
    // Leaving kSigma at 0 skips the z factor below. With a 2-D FWHM the kernel also has one slice,
    // so zPos is always 0.
    float kSigma = 0.0f; // to ensure that we don't have a filter in the slice direction
    if (fwhm.length > 2) {
      kSigma = GaussianBlurFilter.getGaussianSigma(fwhm[2]);
    }

    // create the kernel array - must have odd dimensions
    float[][][] kernel = new float[(fwhm.length > 2) ? GaussianBlurFilter.getGaussianKernelSize(kSigma,
                                                                                                pixelSizes[2]) : 1]
            [GaussianBlurFilter.getGaussianKernelSize(ySigma,
                                                      pixelSizes[1])]
            [GaussianBlurFilter.getGaussianKernelSize(xSigma,
                                                      pixelSizes[0])];

    // fill the Gaussian kernel array with the Gaussian weights based upon the pixel sizes and blur widths
    for (int kernelSlice = 0; kernelSlice < kernel.length; kernelSlice++) {
      // The array order is [slice][row][col], i.e. z, y, x. Because sizes are odd, (length - 1) /
      // 2 is the exact centre: a length of 5 gives offsets of -2..2 pixels, scaled to mm by the
      // pixel size.
      float zPos = (kernelSlice - (kernel.length - 1) / 2) * pixelSizes[2];  // offset from the kernel centre along the z-axis
      for (int kernelRow = 0; kernelRow < kernel[0].length; kernelRow++) {
        float yPos = (kernelRow - (kernel[0].length - 1) / 2) * pixelSizes[1];  // offset from the kernel centre along the y-axis
        for (int kernelCol = 0; kernelCol < kernel[0][0].length; kernelCol++) {
          float xPos = (kernelCol - (kernel[0][0].length - 1) / 2) * pixelSizes[0];  // offset from the kernel centre along the x-axis
          // Each weight is a product of separable 1-D Gaussians, so the centre element is exactly
          // 1 and the array is not normalised here. A direction whose sigma is 0 contributes a
          // factor of 1.
          kernel[kernelSlice][kernelRow][kernelCol] = 1.0f;
          if (xSigma != 0.0f) {
            kernel[kernelSlice][kernelRow][kernelCol] *= StrictMath.exp(-(xPos * xPos) / (2.0f * xSigma * xSigma));
          }
          if (ySigma != 0.0f) {
            kernel[kernelSlice][kernelRow][kernelCol] *= StrictMath.exp(-(yPos * yPos) / (2.0f * ySigma * ySigma));
          }
          if (kSigma != 0.0f) {
            kernel[kernelSlice][kernelRow][kernelCol] *= StrictMath.exp(-(zPos * zPos) / (2.0f * kSigma * kSigma));
          }
        } // for (int kernelCol...
      } // for (int kernelRow...
    } // for (int kernelSlice...

    return new GaussianBlurFilter(kernel, bc);

  }

  /**
   * Gets the Gaussian sigma from a FWHM value.
   */
  private static float getGaussianSigma(float fwhm) {
    // sqrt(8 ln 2) ≈ 2.3548 is the FWHM of a unit-sigma Gaussian. For example, FWHM 2.5 gives
    // sigma ≈ 1.062.
    return fwhm / (float) StrictMath.sqrt(8.0 * Math.log(2.0)); // factor to convert fwhm to Gaussian sigma
  }

  /**
   * Calculates how big the kernel array has to be in order to capture all the non-zero weights in the Gaussian kernel.
   * Always returns an odd-valued kernel width, so that we can locate a definite 'centre' element in the Gaussian kernel
   * for convolution purposes.
   *
   * @param gaussianSigma the sigma of the required Gaussian kernel.
   * @param pixelSize     the pixel size of the image data.
   * @return the width of the kernel array to use (always an odd number).
   */
  private static int getGaussianKernelSize(float gaussianSigma,
                                           float pixelSize) {

    // first calculate the number of pixels.
    int nPixels = 0;
    // A zero pixel size skips the search and gives width 1. Otherwise nPixels stops at the first
    // whole-pixel distance whose weight is at most MIN_KERNEL_WEIGHT_GAUSSIAN, and that distance
    // is kept as the half-width. Example: with sigma 1.062 and pixel size 1, the weight at 3 is
    // about 0.0185 and at 4 about 0.0008, so nPixels is 4 and the width is 9. With sigma 0, the
    // first exponent is 0/0 (NaN), the comparison is false, and the width is 1.
    if (StrictMath.abs(pixelSize) > 0.0f) {
      while (StrictMath.exp(-(nPixels * nPixels) * pixelSize * pixelSize / 2.0f / gaussianSigma / gaussianSigma)
              > MIN_KERNEL_WEIGHT_GAUSSIAN) {
        nPixels++;
      }
    }

    // next, return an odd-numbered kernel width
    return 2 * nPixels + 1; // will give an odd number
  }

  /**
   * Provides an option name for a command-line tool from the filter name.
   */
  public static String getOptionName() {
    return "gaussian";
  }

  /**
   * The filter options.
   */
  private static final Options OPTIONS = new Options();

  /**
   * The Full-Width-Half-Max Gaussian blur filter width option to be used in command-line tools.
   */
  public static final Option FWHM_OPTION;

  /**
   * The Gaussian blur filter width option.
   */
  public static final Option BLUR_FWHM;

  static {
    // OptionBuilder holds its settings in static state until create() is called. Each group of
    // calls must therefore end with create() before the next group starts, and must not interleave
    // with other threads using OptionBuilder.
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Specifies the FWHM width of a Gaussian blur filter to smooth the images.");
    OptionBuilder.withLongOpt("filter");
    OptionBuilder.withArgName("width");
    // BLUR_FWHM is built but never added to OPTIONS, so getOptions exposes only -W.
    BLUR_FWHM = OptionBuilder.create("f");

    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Specify the full-width-half-maximum filter widths in mm (Gaussian blur filter). " +
                                          "Supply a comma-separated list of widths, with two elements in the list " +
                                          "for a 2-D filter, and three elements for a 3-D filter.");
    OptionBuilder.withLongOpt("fwhm");
    FWHM_OPTION = OptionBuilder.create("W");

    OPTIONS.addOption(FWHM_OPTION);
  }

  /**
   * Gets filter options.
   *
   * @return Options object containing the Gaussian blur filter width option.
   */
  public static Options getOptions() {
    return OPTIONS;
  }

  /**
   * Gets the specifier panel for this filter.
   *
   * @param preferencesNodeName the name of a Preferences node, used to store and retrieve default settings.
   */
  public static SpecifierPanel getSpecifierPanel(String preferencesNodeName) {
    return new GaussianBlurSpecifierPanel(preferencesNodeName);
  }

  /**
   * The name of the Gaussian blur filter.
   */
  public static String getName() {
    return "Gaussian blur";
  }

  /**
   * Main method, for testing purposes only.
   */
  public static void main(String[] args) {
    System.out.println("Testing " + GaussianBlurFilter.class.getName());
    System.out.println("3X3 Gaussian blur is " + TWO_D_GAUSS_3);
    System.out.println("5X5 Gaussian blur is " + TWO_D_GAUSS_5);
    System.out.println("7X7 Gaussian blur is " + TWO_D_GAUSS_7);
    System.out.println("9X9 Gaussian blur is " + TWO_D_GAUSS_9);
    System.out.println("11X11 Gaussian blur is " + TWO_D_GAUSS_11);
    System.out.println("13X13 Gaussian blur is " + TWO_D_GAUSS_13);
    float[] pixelSizes = new float[]{1.0f, 1.0f};
    float[] fwhm = new float[]{1.0f, 1.0f};
    try {
      GaussianBlurFilter filter = GaussianBlurFilter.newInstance(pixelSizes, fwhm);
      System.out.println("2-D filter is " + filter.toString());
      if (Math.abs(filter.sumWeights() - 1.0f) > 0.0001f) { // check that weights add up to 1
        System.err.println("Weights sum to " + filter.sumWeights() + " which is not equal to 1 *** FAILED ***.");
        System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      filter = GaussianBlurFilter.newInstance(pixelSizes, new float[]{5.0f, 5.0f});
      System.out.println("2-D filter is " + filter.toString());
      if (Math.abs(filter.sumWeights() - 1.0f) > 0.0001f) { // check that weights add up to 1
        System.err.println("Weights sum to " + filter.sumWeights() + " which is not equal to 1 *** FAILED ***.");
        System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
    } catch (Exception e) {
      System.err.println(e.getMessage() + " *** FAILED ***.");
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }
    System.out.println(GaussianBlurFilter.class.getName() + " PASSED.");
    System.exit(ExitStatus.NORMAL.getStatus());
  }

}
