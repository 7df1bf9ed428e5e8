package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.Complex;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.FloatComplex;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FixedSizeLabel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.UIScaling;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * A filter that performs patch similarity processing on an image.
 */
public final class PatchSimilarityFilter implements SpatialFilter
{
  /**
   * Used for the constructor's clamp and in the help text.
   */
  private static final int MAX_NOISE_SUPPRESSION_LEVEL_PERCENT = 100;

  /**
   * A small +ve number that is used to avoid NaN.
   */
  private static final float SMALL = 1E-8f;

  /**
   * A look-up table of the exponential function, by which we can approximate the
   * exponential function to a precision of 1/1000th.
   */
  private static final float[] EXP_LUT;
  private static final float LUTMAX = 30.0f;
  private static final float LUTMAX_MINUS_1 = 29.0f;
  private static final float LUTPRECISION = 1000.0f;

  // initialise the look-up table
  static
  {
    // 30 * 1000 = 30000 entries; entry i holds e^(-i/1000) for i/1000 in [0, 30).
    final int lut_size = StrictMath.round(LUTMAX * LUTPRECISION);
    EXP_LUT = new float[lut_size];
    for (int i = 0; i < lut_size; i++)
      EXP_LUT[i] = (float)java.lang.StrictMath.exp(-(float)i / LUTPRECISION);
  }

  /**
   * Exponential look-up to a given precision. The argument x is
   * assumed to be in the range [0, LUTMAX).
   *
   * @param x the value to  make the exp() look-up.
   * @return the look-up value for e^(-x).
   * This is equal to exp(-x) to a precision of
   * approximately 1/LUTPRECISION.
   */
  static float expLookup(float x)
  {
    // Returning zero from 29 upwards keeps EXP_LUT[i + 1] inside the 30000-entry table, since just
    // below 29 i is 28999. e^-29 is about 2.5e-13, far below the table precision. x must not be
    // negative or i becomes a negative index, so callers clamp the distance to zero first.
    if (x >= LUTMAX_MINUS_1)
      return 0.0f;

    // linear interpolation
    int i = (int)Math.floor((double)x * LUTPRECISION);
    float a = EXP_LUT[i];
    float b = EXP_LUT[i + 1];
    // Example: x = 0.0015 gives i = 1 and a fraction of 0.5, so the result lies midway between
    // EXP_LUT[1] and EXP_LUT[2].
    return a + (b - a) * (x * LUTPRECISION - (float)i);
  }

  public static final Option NOISE_SUPPRESSION_LEVEL_PERCENT_OPTION;

  static
  {
    // OptionBuilder keeps its settings in static state that create() consumes and resets, so these
    // calls must stay together and end with create().
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Specifies the noise suppresion level for a patch similarity filter, as a percentage of the robust image intensity range. " +
      "Maximum value: " + MAX_NOISE_SUPPRESSION_LEVEL_PERCENT + "; default: 10%.");
    OptionBuilder.withLongOpt("noise-percent");
    OptionBuilder.withArgName("level");
    NOISE_SUPPRESSION_LEVEL_PERCENT_OPTION = OptionBuilder.create("np");
  }

  public static final Option NOISE_SD_OPTION;

  static
  {
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Specifies the noise suppresion level for a patch similarity filter, as a noise intensity standard deviation (SD).");
    OptionBuilder.withLongOpt("noise-sd");
    OptionBuilder.withArgName("SD");
    NOISE_SD_OPTION = OptionBuilder.create("nsd");
  }

  /**
   * Options relevant to this filter.
   */
  private static final Options OPTIONS;

  static
  {
    OPTIONS = new Options();
    // Placing both options in one group means -np and -nsd cannot be given together.
    OptionGroup noiseOptionGroup = new OptionGroup();
    noiseOptionGroup.addOption(NOISE_SUPPRESSION_LEVEL_PERCENT_OPTION);
    noiseOptionGroup.addOption(NOISE_SD_OPTION);
    OPTIONS.addOptionGroup(noiseOptionGroup);
    OPTIONS.addOption(FilterSelection.THREE_D_OPTION);
  }

  /**
   * Creates a patch similarity filter from a command line.
   *
   * @param commandLine from the command like parser.
   * @param image       the image this filter will process.
   * @return a patch similarity filter with the relevant parameters.
   */
  @SneakyThrows
  public static PatchSimilarityFilter newInstance(CommandLine commandLine, ReadableImage image)
  {
    // The checked InvalidArgumentException leaves this method undeclared through @SneakyThrows.
    // The 10% default applies unless a noise SD is given.
    Float noisePercent = 10.0f;  // default value
    if (commandLine.hasOption(NOISE_SUPPRESSION_LEVEL_PERCENT_OPTION.getOpt()))
    {
      // read the noise suppression level
      try
      {
        noisePercent = Float.parseFloat(commandLine.getOptionValue(NOISE_SUPPRESSION_LEVEL_PERCENT_OPTION.getOpt()));
        if (noisePercent <= 0.0f)
          throw new InvalidArgumentException("invalid non-positive percentage noise suppression level: " + noisePercent);
        if (noisePercent > 100.0f)
          throw new InvalidArgumentException("percentage noise suppression level too big (max: 100)");
      }
      catch (NullPointerException e)
      {
        // getOptionValue returns null when no value follows, and Float.parseFloat(null) throws
        // NullPointerException.
        throw new InvalidArgumentException("enter the noise sppression level");
      }
      catch (InvalidArgumentException | NumberFormatException e)
      {
        // Range errors thrown above are also caught here and rewrapped with this prefix.
        throw new InvalidArgumentException("invalid noise suppression level: " + e.getMessage(), e);
      }
    }
    Float noiseSD = null;
    if (commandLine.hasOption(NOISE_SD_OPTION.getOpt()))
    {
      // read the noise standard deviation
      try
      {
        noiseSD = Float.parseFloat(commandLine.getOptionValue(NOISE_SD_OPTION.getOpt()));
        if (noiseSD <= 0.0f)
          throw new InvalidArgumentException("invalid non-positive noise standard deviation: " + noiseSD);
        // Cleared so that the 10% default does not clash with the SD, since the constructor
        // accepts only one.
        noisePercent = null;
      }
      catch (NullPointerException e)
      {
        throw new InvalidArgumentException("enter the noise standard deviation");
      }
      catch (InvalidArgumentException | NumberFormatException e)
      {
        throw new InvalidArgumentException("invalid noise standard deviation: " + e.getMessage(), e);
      }
    }

    return PatchSimilarityFilter.newInstance(image,
                                             noisePercent,
                                             noiseSD,
                                             commandLine.hasOption(FilterSelection.THREE_D_OPTION.getOpt()));
  }

  /**
   * Static method to create a new PatchSimilarityFilter of the correct type to handle the given image.
   *
   * @param image        the image this PatchSimilarity filter will process.
   * @param noisePercent the estimate of the noise in the image, as a percentage of the robust intensity range. If null, noiseSD must be non-null.
   * @param noiseSD      the estimate of the noise in the image, as a standard deviation. If null, noisePercent must be non-null.
   * @param threeD       whether to perform 3-D filtering.
   * @return the new PatchSimilarityFilter.
   */
  public static PatchSimilarityFilter newInstance(ReadableImage image, Float noisePercent, Float noiseSD, boolean threeD)
  {
    return newInstance(image.getPresentationPixelDataType(),
                       noisePercent,
                       noiseSD,
                       threeD);
  }

  /**
   * Static method to create a new PatchSimilarityFilter of the correct type to handle the given image.
   *
   * @param pixelDataType      describes the type of pixels in the image that will be processed.
   * @param noisePercent the estimate of the noise in the image, as a percentage of the robust intensity range. If null, noiseSD must be non-null.
   * @param noiseSD      the estimate of the noise in the image, as a standard deviation. If null, noisePercent must be non-null.
   * @param threeD       whether to perform 3-D filtering.
   * @return the new PatchSimilarityFilter.
   */
  public static PatchSimilarityFilter newInstance(PixelDataType pixelDataType, Float noisePercent, Float noiseSD, boolean threeD)
  {
    return new PatchSimilarityFilter(pixelDataType, noisePercent, noiseSD, threeD);
  }

  /**
   * Number of image channels.
   */
  final int nChannels;

  /**
   * The radius of the search block, in pixels.
   */
  int searchBlock;

  /**
   * The radius of the patches, in pixels.
   */
  int patchRadius;

  /**
   * h is equal to filterParameter times the noise standard deviation in the image. Larger h = more denoising.
   */
  private float filterParameter;

  /**
   * Whether to perform 3-D filtering.
   */
  private final boolean threeD;

  /**
   * Expected noise intensity, as a percentage of robust intensity range. Only set if noiseSD is null.
   */
  private final Float noisePercent;

  /**
   * Expected noise intensity. Only set if noisePercent is null.
   */
  private final Float noiseSD;

  /**
   * Constructor for constructing a new PatchSimilarity filter.
   *
   * @param pixelDataType      describes the type of pixels in the image that will be processed.
   * @param noisePercent the expected noise level in the image, as a percentage of the robust intensity range. If null, noiseSD must be non-null.
   * @param noiseSD      expected noise level in the image, as a noise standard deviation. If null, noisePercent must be non-null.
   * @param threeD       whether the filter is 3-D.
   */
  public PatchSimilarityFilter(PixelDataType pixelDataType, Float noisePercent, Float noiseSD, boolean threeD)
  {
    // Exactly one of noisePercent and noiseSD must be given; if both are null, unboxing noiseSD
    // below throws NullPointerException.
    if ((noisePercent != null) && (noiseSD != null))
      throw new IllegalArgumentException("you may not specify the noise level as both a percentage and a standard deviation");
    if (noisePercent != null)
    {
      // check the percentage noise suppression level is acceptable
      if (noisePercent <= 0.0f)
        throw new IllegalArgumentException("invalid non-positive percentage noise suppression level: " + noisePercent);
      // Levels above the maximum are clamped here, whereas newInstance(CommandLine) rejects them.
      if (noisePercent > MAX_NOISE_SUPPRESSION_LEVEL_PERCENT)
      {
        noisePercent = (float)MAX_NOISE_SUPPRESSION_LEVEL_PERCENT;
      }
      this.noisePercent = noisePercent;
      this.noiseSD = null;
    }
    else
      // noiseSD is non-null
    {
      if (noiseSD <= 0.0f)
        throw new IllegalArgumentException("invalid non-positive noise SD: " + noiseSD);
      this.noiseSD = noiseSD;
      this.noisePercent = null;
    }

    this.threeD = threeD;

    // set the number of channels
    if (pixelDataType.isColourType())
      this.nChannels = 3;
    else if (pixelDataType.isComplex())
      this.nChannels = 2;
    else
      this.nChannels = 1;
  }

  /**
   * A string representation of the filter.
   */
  public String toString()
  {
    // searchBlock and patchRadius are 0 until the first filtering call, then hold the values it
    // chose.
    return PatchSimilarityFilter.class.getSimpleName() +
      (this.threeD ? " 3D" : " 2D") +
      (this.noisePercent != null ? "; Noise percent=" + this.noisePercent : "") +
      (this.noiseSD != null ? "; Noise SD=" + this.noiseSD : "") +
      "; Search block size=" + this.searchBlock +
      "; Patch radius=" + this.patchRadius;
  }

  // Implementation of SpatialFilter interface

  public WritableImage filter(ReadableImage image)
    throws InvalidImageException, IOException
  {
    try
    {
      return this.filter(image, null, false);
    }
    catch (CancelledException e)
    {
      // With no worker, a CancelledException can only come from an interrupt while waiting for the
      // threads.
      throw new InternalError("unexpected cancellation: " + e.getMessage());
    }
  }

  public WritableImage filter(ReadableImage image, MonitorWorker worker, boolean verbose)
    throws InvalidImageException, CancelledException, IOException
  {
    final WritableImage result = ImageUtils.getWritableImage(image);

    this.filterInPlace(result, worker, verbose);

    return result;
  }

  public void filterInPlace(WritableImage image)
    throws InvalidImageException
  {
    try
    {
      this.filterInPlace(image, null, false);
    }
    catch (CancelledException e)
    {
      assert false : "unexpected cancellation " + e.getMessage();
    }
  }

  public void filterInPlace(WritableImage image, MonitorWorker worker, boolean verbose)
    throws CancelledException, InvalidImageException
  {
    // The filtered array is put back afterwards, so the image holds the result whether or not
    // getPix returned a copy.
    Object pixels = image.getPix(false);
    PixelDataType pixelDataType = image.getPresentationPixelDataType();
    int nCols = image.getNCols();
    int nRows = image.getNRows();
    int nSlices = image.getNSlices();

    filterInPlace(pixels, pixelDataType, nCols, nRows, nSlices, worker, verbose);

    image.putPix(pixels, false);
  }

  public void filterInPlace(Object pixels, PixelDataType pixelDataType, int nCols, int nRows, int nSlices)
  {
    try
    {
      this.filterInPlace(pixels, pixelDataType, nCols, nRows, nSlices, null, false);
    }
    catch (CancelledException e)
    {
      assert false : "unexpected cancellation " + e.getMessage();
    }
  }

  public void filterInPlace(Object pixels, PixelDataType pixelDataType, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose)
    throws CancelledException
  {
    // Counts pixels over all slices.
    final int nValues = pixelDataType.getNPixels(pixels);

    if (pixelDataType.isColourType())
    {
      // store the pixel colour values in an array of floats
      final float[][] colourValues = new float[3][nValues];
      // Colour channels are filtered as three float planes on a fixed range of 255, so no
      // histogram is needed.
      for (int i = 0; i < nValues; i++)
      {
        Color colourValue = pixelDataType.getColorValue(pixels, i);
        colourValues[0][i] = colourValue.getRed();
        colourValues[1][i] = colourValue.getGreen();
        colourValues[2][i] = colourValue.getBlue();
      }
      // filter the image
      this.filterInPlaceFloat(colourValues, nCols, nRows, nSlices, 255.0f, worker, verbose);
      // store back in original array
      for (int i = 0; i < nValues; i++)
      {
        if (colourValues[0][i] < 0.0f)
          colourValues[0][i] = 0.0f;
        if (colourValues[0][i] > 255.0f)
          colourValues[0][i] = 255.0f;
        pixelDataType.setColorValue(pixels, new Color(java.lang.Math.round(colourValues[0][i]),
                                                      java.lang.Math.round(colourValues[1][i]),
                                                      java.lang.Math.round(colourValues[2][i])
        ), i);
      }
    }
    else if (pixelDataType.isComplex())
    {
      // store the pixel complex values in an array of floats
      final float[][] complexValues = new float[2][nValues];
      for (int i = 0; i < nValues; i++)
      {
        Complex complexValue = pixelDataType.getComplexValue(pixels, i);
        complexValues[0][i] = (float)complexValue.getReal();
        complexValues[1][i] = (float)complexValue.getImag();
      }
      // remove NaN values
      SpatialFilter.removeNaNs(complexValues[0], nCols, nRows, nSlices, this.patchRadius, BoundaryCondition.FIXED, worker, verbose);
      SpatialFilter.removeNaNs(complexValues[1], nCols, nRows, nSlices, this.patchRadius, BoundaryCondition.FIXED, worker, verbose);

      // 100 is kept if the histogram cannot be built.
      float intensityRange = 100.0f; // default value
      try
      {
        // For complex data the robust range comes from the magnitude histogram, while the real and
        // imaginary planes are what gets filtered.
        final Histogram h = new Histogram(pixels, pixelDataType, ComplexMode.MAGNITUDE);
        final float magnitude95 = (float)h.getCumulativeIntensity(0.95f, true);
        final float magnitude05 = (float)h.getCumulativeIntensity(0.05f, true);
        intensityRange = magnitude95 - magnitude05;
      }
      catch (InvalidImageException e)
      {
        // shouldn't happen
      }
      // filter the image
      this.filterInPlaceFloat(complexValues, nCols, nRows, nSlices, intensityRange, worker, verbose);
      // store back in original array
      for (int i = 0; i < nValues; i++)
        pixelDataType.setComplexValue(pixels, new FloatComplex(complexValues[0][i], complexValues[1][i]), i);
    }
    else // not color, not complex
    {
      final float[][] floatData = new float[1][];
      floatData[0] = pixelDataType.getPixelsAsFloat(pixels);
      // remove NaN values
      SpatialFilter.removeNaNs(floatData[0], nCols, nRows, nSlices, this.patchRadius, BoundaryCondition.FIXED, worker, verbose);

      // calculate the intensity range
      float intensityRange = 100.0f; // default value
      try
      {
        final Histogram h = new Histogram(floatData[0], PixelDataType.FLOAT);
        final float intensity95 = (float)h.getCumulativeIntensity(0.95f, true);
        final float intensity05 = (float)h.getCumulativeIntensity(0.05f, true);
        // Robust range between the 5th and 95th percentiles. Example: 20 and 220 give 200.
        intensityRange = intensity95 - intensity05;
      }
      catch (InvalidImageException e)
      {
        // shouldn't happen
      }
      // filter the image
      this.filterInPlaceFloat(floatData, nCols, nRows, nSlices, intensityRange, worker, verbose);
      // copy back to the original pixels
      pixelDataType.copyPixels(PixelDataType.FLOAT.coerce(floatData[0], pixelDataType, true), pixels);
    }
  }

  private void filterInPlaceFloat(final float[][] image,
                                  final int nCols,
                                  final int nRows,
                                  final int nSlices,
                                  final float intensityRange,
                                  final MonitorWorker worker,
                                  final boolean verbose)
    throws CancelledException
  {
    // get the noise level
    float noiseLevel;
    if (this.noisePercent == null)    // noiseSD must be non-null
    {
      noiseLevel = 100.0f * this.noiseSD / intensityRange;
    }
    else
    {
      noiseLevel = this.noisePercent;
    }
    // choose the patch radius, search block size and filter parameter from the noise level
    switch (this.nChannels)
    {
      // Parameters are chosen on every call from a table keyed by channel count, with inclusive
      // upper bounds. A level of zero, NaN or above the last bound falls to the final branch. Each
      // call overwrites patchRadius, searchBlock and filterParameter, so one instance must not
      // filter two images at once.
      case 1:   // monochrome image
        if ((noiseLevel > 0.0f) && (noiseLevel <= 15.0f))
        {
          this.patchRadius = 1;
          this.searchBlock = 10;
          this.filterParameter = 0.4f;
        }
        else if ((noiseLevel > 15.0f) && (noiseLevel <= 30.0f))
        {
          this.patchRadius = 2;
          this.searchBlock = 10;
          this.filterParameter = 0.4f;
        }
        else if ((noiseLevel > 30.0f) && (noiseLevel <= 45.0f))
        {
          this.patchRadius = 3;
          this.searchBlock = 17;
          this.filterParameter = 0.35f;
        }
        else if ((noiseLevel > 45.0f) && (noiseLevel <= 75.0f))
        {
          this.patchRadius = 4;
          this.searchBlock = 17;
          this.filterParameter = 0.35f;
        }
        else
        {
          this.patchRadius = 5;
          this.searchBlock = 17;
          this.filterParameter = 0.3f;
        }
        break;
      case 2:   // complex image
        if ((noiseLevel > 0.0f) && (noiseLevel <= 20.0f))
        {
          this.patchRadius = 1;
          this.searchBlock = 10;
          this.filterParameter = 0.45f;
        }
        else if ((noiseLevel > 20.0f) && (noiseLevel <= 40.0f))
        {
          this.patchRadius = 2;
          this.searchBlock = 10;
          this.filterParameter = 0.4f;
        }
        else if ((noiseLevel > 40.0f) && (noiseLevel <= 60.0f))
        {
          this.patchRadius = 3;
          this.searchBlock = 17;
          this.filterParameter = 0.35f;
        }
        else
        {
          this.patchRadius = 3;
          this.searchBlock = 17;
          this.filterParameter = 0.3f;
        }
        break;
      case 3:   // colour image
        if ((noiseLevel > 0.0f) && (noiseLevel <= 25.0f))
        {
          this.patchRadius = 1;
          this.searchBlock = 10;
          this.filterParameter = 0.55f;
        }
        else if ((noiseLevel > 25.0f) && (noiseLevel <= 55.0f))
        {
          this.patchRadius = 2;
          this.searchBlock = 17;
          this.filterParameter = 0.4f;
        }
        else
        {
          this.patchRadius = 3;
          this.searchBlock = 17;
          this.filterParameter = 0.35f;
        }
        break;
      default:
        throw new InternalError("unimplemented number of image channels: " + this.nChannels);
    }
    // set up the monitor worker
    if (worker != null)
    {
      // The progress maximum is nSlices times nRows / nThreads, and the threads of slice k start
      // counting at k * vStride. Example: 10 slices of 256 rows on 4 processors give a maximum of
      // 640, with slice k starting at 64k.
      worker.setAction("Filtering", 0, nSlices * (nRows / Runtime.getRuntime().availableProcessors()));
    }

    if (verbose)
      System.out.print("filtering ");

    if (this.threeD && (nSlices > 1))
    {
      // In 3-D the search volume grows with the cube of searchBlock, so both radii are raised to
      // the 2/3 power and rounded up. Example: searchBlock 17 becomes 7 and 10 becomes 5; patch
      // radii 1 to 3 are unchanged, while 4 and 5 become 3. The reduced values stay in the fields,
      // so toString reports them after a 3-D run.
      this.patchRadius = (int)Math.ceil(Math.pow(this.patchRadius, 2.0 / 3.0));
      this.searchBlock = (int)Math.ceil(Math.pow(this.searchBlock, 2.0 / 3.0));

      this.filterInPlaceFloat3D(image, nCols, nRows, nSlices, intensityRange, worker, verbose);
    }
    else
    {
      this.filterInPlaceFloat2D(image, nCols, nRows, nSlices, intensityRange, worker, verbose);
    }

    if (verbose)
      System.out.println(" done.");
  }

  private void filterInPlaceFloat2D(final float[][] image,
                                    final int nCols,
                                    final int nRows,
                                    final int nSlices,
                                    final float intensityRange,
                                    final MonitorWorker worker,
                                    final boolean verbose)
    throws CancelledException
  {
    final int sliceSize = nCols * nRows;
    final int filterSize = sliceSize * nSlices;
    final int patchSize = 2 * this.patchRadius + 1;
    final int patchSquareSize = patchSize * patchSize;
    final int nGreyValues = this.nChannels * patchSquareSize;
    // A percentage is converted to an SD on the robust range. Example: 10% of a range of 200 gives
    // noise_sd 20 and sigma2 400.
    final float noise_sd = (this.noisePercent != null) ? this.noisePercent * intensityRange / 100.0f : this.noiseSD;
    final float sigma2 = noise_sd * noise_sd;
    final float h = this.filterParameter * noise_sd;
    final float h2nGrey = h * h * (float)nGreyValues;
    final int[] Z = new int[sliceSize];            // number of patch estimates for each pixel in the slice
    final float[][] filteredImage = new float[this.nChannels][sliceSize]; // used to store the filtered image in the current slice for all channels

    final int nThreads = Runtime.getRuntime().availableProcessors();
    // One block of rows per processor. Example: 100 rows on 8 processors gives blocks of 13 rows,
    // the last holding 9.
    final int blockHeight = (int)Math.ceil((double)nRows / (double)nThreads);
    final int vStride = nRows / nThreads;
    // Progress is reported roughly 30 times over the run; with fewer than 30 rows in total
    // vUpdates is 0 and progress is never reported.
    final int vUpdates = nSlices * nRows / 30;

    for (int k = 0; k < nSlices; k++)
    {
      ExecutorService executor = Executors.newFixedThreadPool(nThreads);

      final int z = k; // loop counter to use inside thread
      final int sliceOffset = k * sliceSize;
      // In 2-D, Z and filteredImage hold only the current slice, so they are cleared before each
      // slice.
      Arrays.fill(Z, 0);
      for (int i = 0; i < this.nChannels; i++)
        Arrays.fill(filteredImage[i], 0.0f);
      int counter = k * vStride;
      // Blocks run in parallel and only read image. Its current slice is not rewritten until every
      // block has finished, so each distance sees original values.
      for (int vStart = 0; vStart < nRows; vStart += blockHeight)
      {
        int vEnd = vStart + blockHeight;
        if (vEnd > nRows)
          vEnd = nRows;
        final int vs = vStart; // starting row for vertical block
        final int ve = vEnd;   // ending row for vertical block
        Thread thread = new Thread()
        {
          @Override
          public void run()
          {
            // last centre row and column at which a whole patch lies inside the slice
            final int maxRow = nRows - patchRadius - 1;
            final int maxCol = nCols - patchRadius - 1;
            // weighted sum of the patches in the search block, for each channel
            final float[][] patchSum = new float[nChannels][patchSquareSize];
            int progress = counter;

            for (int v = vs; v < ve; v++)
            {
              // progress advances once per row, including rows skipped below, so the count matches
              // the rows in the block.
              if ((worker != null) && (vUpdates > 0) && (progress++ % vUpdates == 0))
              {
                worker.checkCancelled(progress);
                if (verbose)
                {
                  System.out.print(".");
                }
              }
              // Rows within patchRadius of the edges cannot centre a whole patch, but their pixels
              // still receive estimates from patches centred further in.
              if ((v < patchRadius) || (v > maxRow))
                continue;
              for (int u = patchRadius; u <= maxCol; u++)
              {
                for (int c = 0; c < nChannels; c++)
                  Arrays.fill(patchSum[c], 0.0f);
                float weightSum = 0.0f;

                // compare this patch with every whole patch in the search block
                final int vLow = Math.max(v - searchBlock, patchRadius);
                // The window is clipped so every candidate patch lies wholly inside the slice;
                // near edges it is smaller than 2 * searchBlock + 1.
                final int vHigh = Math.min(v + searchBlock, maxRow);
                final int uLow = Math.max(u - searchBlock, patchRadius);
                final int uHigh = Math.min(u + searchBlock, maxCol);
                for (int v2 = vLow; v2 <= vHigh; v2++)
                {
                  for (int u2 = uLow; u2 <= uHigh; u2++)
                  {
                    // distance corrected for the expected noise contribution
                    float d = l2Dist2D(image, u, v, z, u2, v2, patchRadius, nCols, nRows) - 2.0f * sigma2 * nGreyValues;
                    if (d < 0.0f)
                      d = 0.0f;
                    // The centre patch always lies in its own search window, and its corrected
                    // distance clamps to zero. It therefore adds a weight of exactly 1, so
                    // weightSum is never below 1 when it divides the patch sums. SMALL keeps the
                    // quotient finite when noise_sd is zero, as when the 5th and 95th intensity
                    // percentiles coincide.
                    final float weight = expLookup(d / (h2nGrey + SMALL));
                    weightSum += weight;
                    int patchIndex = 0;
                    for (int pv = 0; pv < patchSize; pv++)
                    {
                      int index = sliceOffset + (v2 - patchRadius + pv) * nCols + u2 - patchRadius;
                      for (int pu = 0; pu < patchSize; pu++)
                      {
                        for (int c = 0; c < nChannels; c++)
                          patchSum[c][patchIndex] += weight * image[c][index];
                        patchIndex++;
                        index++;
                      }
                    }
                  }
                }

                // add the denoised patch to the estimates of each of its pixels
                synchronized (Z)
                {
                  // Patches centred on neighbouring rows of different blocks overlap, so additions
                  // to the shared filteredImage and Z are made under one lock on Z.
                  int patchIndex = 0;
                  for (int pv = 0; pv < patchSize; pv++)
                  {
                    // filteredImage and Z are indexed within the slice, unlike image, which needs
                    // sliceOffset.
                    int index = (v - patchRadius + pv) * nCols + u - patchRadius;
                    for (int pu = 0; pu < patchSize; pu++)
                    {
                      for (int c = 0; c < nChannels; c++)
                        filteredImage[c][index] += patchSum[c][patchIndex] / weightSum;
                      Z[index]++;
                      patchIndex++;
                      index++;
                    }
                  }
                }
              }
            }
          } // run()
        }; // thread
        thread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
        executor.submit(thread);
        // Cancellation is checked between block submissions, so a cancel stops further blocks
        // being queued for this slice.
        if (worker != null && worker.isCancelled())
        {
          executor.shutdown();
          throw new CancelledException("filter cancelled");
        }
      }

      // A new pool is used per slice and is shut down and awaited before the slice is written
      // back.
      executor.shutdown();

      try
      {
        if (!executor.awaitTermination(10, TimeUnit.MINUTES))
        {
          executor.shutdownNow();
          throw new CancelledException("filter timed out");
        }
      }
      catch (InterruptedException e)
      {
        // An interrupt while waiting is reported as a cancellation.
        throw new CancelledException("interrupted");
      }

      // store the filtered image in this slice
      for (int i = 0; i < sliceSize; i++)
      {
        // Z counts the patch estimates for each pixel, and the stored value is their mean. A pixel
        // stays unchanged only when no whole patch covers it, which happens when the slice has
        // fewer than 2 * patchRadius + 1 rows or columns.
        if (Z[i] > 0.0f)
        {
          for (int j = 0; j < this.nChannels; j++)
            image[j][sliceOffset + i] = filteredImage[j][i] / Z[i];
        }
      }

      if (worker != null && worker.isCancelled())
        throw new CancelledException("filter cancelled");

    }
  }

  private void filterInPlaceFloat3D(final float[][] image,
                                    final int nCols,
                                    final int nRows,
                                    final int nSlices,
                                    final float intensityRange,
                                    final MonitorWorker worker,
                                    final boolean verbose)
    throws CancelledException
  {
    final int sliceSize = nCols * nRows;
    final int filterSize = sliceSize * nSlices;
    final int patchSize = 2 * this.patchRadius + 1;
    final int patchSquareSize = patchSize * patchSize;
    final int patchVolume = patchSquareSize * patchSize;
    final int nGreyValues = this.nChannels * patchVolume;
    final float noise_sd = (this.noisePercent != null) ? this.noisePercent * intensityRange / 100.0f : this.noiseSD;
    final float sigma2 = noise_sd * noise_sd;
    final float h = this.filterParameter * noise_sd;
    final float h2nGrey = h * h * (float)nGreyValues;
    final int[] Z = new int[filterSize];            // number of patch estimates for each pixel in the volume
    final float[][] filteredImage = new float[this.nChannels][filterSize]; // used to store the filtered image in the whole volume for all channels

    final int nThreads = Runtime.getRuntime().availableProcessors();
    final int blockHeight = (int)Math.ceil((double)nRows / (double)nThreads);
    final int vStride = nRows / nThreads;
    final int vUpdates = nSlices * nRows / 30;

    // 3-D patches span slices, so estimates are accumulated over the whole volume and image is
    // only written after all slices. Every distance is therefore computed on unfiltered data.
    for (int k = 0; k < nSlices; k++)
    {
      ExecutorService executor = Executors.newFixedThreadPool(nThreads);

      final int z = k; // loop counter to use inside thread
      int counter = k * vStride;
      for (int vStart = 0; vStart < nRows; vStart += blockHeight)
      {
        int vEnd = vStart + blockHeight;
        if (vEnd > nRows)
          vEnd = nRows;
        final int vs = vStart; // starting row for vertical block
        final int ve = vEnd;   // ending row for vertical block
        Thread thread = new Thread()
        {
          @Override
          public void run()
          {
            // last centre slice, row and column at which a whole patch lies inside the volume
            final int maxSlice = nSlices - patchRadius - 1;
            final int maxRow = nRows - patchRadius - 1;
            final int maxCol = nCols - patchRadius - 1;
            // weighted sum of the patches in the search block, for each channel
            final float[][] patchSum = new float[nChannels][patchVolume];
            int progress = counter;

            for (int v = vs; v < ve; v++)
            {
              if ((worker != null) && (vUpdates > 0) && (progress++ % vUpdates == 0))
              {
                worker.checkCancelled(progress);
                if (verbose)
                {
                  System.out.print(".");
                }
              }
              // Whole slices within patchRadius of either end are skipped as centres, but the row
              // loop still runs so progress is counted.
              if ((z < patchRadius) || (z > maxSlice) || (v < patchRadius) || (v > maxRow))
                continue;
              for (int u = patchRadius; u <= maxCol; u++)
              {
                for (int c = 0; c < nChannels; c++)
                  Arrays.fill(patchSum[c], 0.0f);
                float weightSum = 0.0f;

                // compare this patch with every whole patch in the search block
                final int sLow = Math.max(z - searchBlock, patchRadius);
                final int sHigh = Math.min(z + searchBlock, maxSlice);
                final int vLow = Math.max(v - searchBlock, patchRadius);
                final int vHigh = Math.min(v + searchBlock, maxRow);
                final int uLow = Math.max(u - searchBlock, patchRadius);
                final int uHigh = Math.min(u + searchBlock, maxCol);
                for (int s2 = sLow; s2 <= sHigh; s2++)
                {
                  for (int v2 = vLow; v2 <= vHigh; v2++)
                  {
                    for (int u2 = uLow; u2 <= uHigh; u2++)
                    {
                      // distance corrected for the expected noise contribution
                      float d = l2Dist3D(image, u, v, z, u2, v2, s2, patchRadius, nCols, nRows) - 2.0f * sigma2 * nGreyValues;
                      if (d < 0.0f)
                        d = 0.0f;
                      final float weight = expLookup(d / (h2nGrey + SMALL));
                      weightSum += weight;
                      int patchIndex = 0;
                      for (int ps = 0; ps < patchSize; ps++)
                      {
                        for (int pv = 0; pv < patchSize; pv++)
                        {
                          // This index already spans slices, so no separate slice offset is added.
                          int index = (s2 - patchRadius + ps) * sliceSize + (v2 - patchRadius + pv) * nCols + u2 - patchRadius;
                          for (int pu = 0; pu < patchSize; pu++)
                          {
                            for (int c = 0; c < nChannels; c++)
                              patchSum[c][patchIndex] += weight * image[c][index];
                            patchIndex++;
                            index++;
                          }
                        }
                      }
                    }
                  }
                }

                // add the denoised patch to the estimates of each of its pixels
                synchronized (Z)
                {
                  for (int ps = 0; ps < patchSize; ps++)
                  {
                    for (int pv = 0; pv < patchSize; pv++)
                    {
                      // patchIndex is recomputed per row, in the same slice, row, column order
                      // used when patchSum was filled.
                      int patchIndex = ps * patchSquareSize + pv * patchSize;
                      int index = (z - patchRadius + ps) * sliceSize + (v - patchRadius + pv) * nCols + u - patchRadius;
                      for (int pu = 0; pu < patchSize; pu++)
                      {
                        for (int c = 0; c < nChannels; c++)
                          filteredImage[c][index] += patchSum[c][patchIndex] / weightSum;
                        Z[index]++;
                        patchIndex++;
                        index++;
                      }
                    }
                  }
                }
              }
            }
          } // run()
        }; // thread
        thread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
        executor.submit(thread);
      }

      executor.shutdown();

      try
      {
        if (!executor.awaitTermination(10, TimeUnit.MINUTES))
        {
          executor.shutdownNow();
          throw new CancelledException("filter timed out");
        }
      }
      catch (InterruptedException e)
      {
        throw new CancelledException("interrupted");
      }

      if (worker != null && worker.isCancelled())
        throw new CancelledException("filter cancelled");

    }

    // store the filtered image
    for (int i = 0; i < filterSize; i++)
    {
      if (Z[i] > 0.0f)
      {
        for (int j = 0; j < this.nChannels; j++)
          image[j][i] = filteredImage[j][i] / Z[i];
      }
    }
  }

  /**
   * Calculate the L2 distance between a patch centred at image[col, row, slice]
   * and a patch centred at image [col2, row2, slice].
   *
   * @param channels the channels of the image.
   * @param col      one column defining the 2-D patch.
   * @param row      one row defining the 2-D patch.
   * @param slice    the slice number defining the 2-D patch.
   * @param col2     the other column defining the 2-D patch.
   * @param row2     the other row defining the 2-D patch.
   * @param radius   the radius of the patches.
   * @param nCols    the number of columns in the "image".
   * @param nRows    the number of rows in the "image".
   * @return the L2 distance between the two 2-D patches.
   */
  private static float l2Dist2D(float[][] channels,
                                final int col,
                                final int row,
                                final int slice,
                                final int col2,
                                final int row2,
                                final int radius,
                                final int nCols,
                                final int nRows)
  {
    // Per-channel distances are summed so colour and complex patches are compared on all channels
    // together; nGreyValues counts values across channels to match.
    float result = 0.0f;
    for (float[] channel : channels)
      result += l2Dist2D(channel, col, row, slice, col2, row2, radius, nCols, nRows);

    return result;
  }

  /**
   * Calculate the L2 distance between a patch centred at image[col, row, slice]
   * and a patch centred at image [col2, row2, slice].
   *
   * @param channel the channel of the image.
   * @param col     one column defining the 2-D patch.
   * @param row     one row defining the 2-D patch.
   * @param slice   the slice number defining the 2-D patch.
   * @param col2    the other column defining the 2-D patch.
   * @param row2    the other row defining the 2-D patch.
   * @param radius  the radius of the patches.
   * @param nCols   the number of columns in the "image".
   * @param nRows   the number of rows in the "image".
   * @return the L2 distance between the two 2-D patches.
   */
  private static float l2Dist2D(final float[] channel,
                                final int col,
                                final int row,
                                final int slice,
                                final int col2,
                                final int row2,
                                final int radius,
                                final int nCols,
                                final int nRows)
  {
    // Returns the sum of squared differences with no square root, which is the quantity the
    // weights are built on. Both patches must lie wholly inside the slice, because indices are not
    // checked.
    float result = 0.0f;
    final int sliceOffset = slice * nCols * nRows;
    for (int v = -radius; v <= radius; v++)
    {
      int col_row_offset = (row + v) * nCols + col - radius;
      int col2_row2_offset = (row2 + v) * nCols + col2 - radius;
      for (int u = -radius; u <= radius; u++)
      {
        {
          final float diff = (channel[sliceOffset + col_row_offset] - channel[sliceOffset + col2_row2_offset]);
          result += diff * diff;
          col_row_offset++;
          col2_row2_offset++;
        }
      }
    }

    return result;
  }


  /**
   * Calculate the L2 distance between a patch centred at image[col, row, slice]
   * and a patch centred at image [col2, row2, slice2].
   *
   * @param channels the channels of the image.
   * @param col      one column defining the 3-D patch.
   * @param row      one row defining the 3-D patch.
   * @param slice    the slice number defining the 3-D patch.
   * @param col2     the other column defining the 3-D patch.
   * @param row2     the other row defining the 3-D patch.
   * @param slice2   the other slice defining the 3-D patch.
   * @param radius   the radius of the patches.
   * @param nCols    the number of columns in the image.
   * @param nRows    the number of rows in the image.
   * @return the L2 distance between the two 3-D patches.
   */
  private static float l2Dist3D(float[][] channels,
                                final int col,
                                final int row,
                                final int slice,
                                final int col2,
                                final int row2,
                                final int slice2,
                                final int radius,
                                final int nCols,
                                final int nRows)
  {
    float result = 0.0f;
    for (float[] channel : channels)
      result += l2Dist3D(channel, col, row, slice, col2, row2, slice2, radius, nCols, nRows);

    return result;
  }

  /**
   * Calculate the L2 distance between a patch centred at channel[col, row, slice]
   * and a patch centred at channel[col2, row2, slice2].
   *
   * @param channel the channel of the image.
   * @param col     one column defining the 3-D patch.
   * @param row     one row defining the 3-D patch.
   * @param slice   the slice number defining the 3-D patch.
   * @param col2    the other column defining the 3-D patch.
   * @param row2    the other row defining the 3-D patch.
   * @param slice2  the other slice defining the 3-D patch.
   * @param radius  the radius of the patches.
   * @param nCols   the number of columns in the image.
   * @param nRows   the number of rows in the image.
   * @return the L2 distance between the two 3-D patches.
   */
  private static float l2Dist3D(final float[] channel,
                                final int col,
                                final int row,
                                final int slice,
                                final int col2,
                                final int row2,
                                final int slice2,
                                final int radius,
                                final int nCols,
                                final int nRows)
  {
    // Also a sum of squared differences with no square root. Both patches must lie wholly inside
    // the volume.
    float result = 0.0f;
    final int nSliceValues = nCols * nRows;
    for (int z = -radius; z <= radius; z++)
    {
      for (int v = -radius; v <= radius; v++)
      {
        int col_row_slice_offset = (slice + z) * nSliceValues + (row + v) * nCols + col - radius;
        int col2_row2_slice2_offset = (slice2 + z) * nSliceValues + (row2 + v) * nCols + col2 - radius;
        for (int u = -radius; u <= radius; u++)
        {
          {
            final float diff = (channel[col_row_slice_offset] - channel[col2_row2_slice2_offset]);
            result += diff * diff;
            col_row_slice_offset++;
            col2_row2_slice2_offset++;
          }
        }
      }
    }

    return result;
  }


  /**
   * Gets the option name used by this panel of options.  Returns "patch".
   */
  public static String getOptionName()
  {
    return "patch";
  }


  /**
   * Gets the list of options relevant to this panel of options.
   */
  public static Options getOptions()
  {
    return OPTIONS;
  }

  public static SpecifierPanel getSpecifierPanel(final String preferencesNodeName)
  {
    return new PatchSimilaritySpecifierPanel(preferencesNodeName);
  }

  public static String getName()
  {
    return "Patch Similarity";
  }

  /**
   * A panel for selecting the filter parameters (2D/3D, etc.).
   */
  public static class PatchSimilaritySpecifierPanel extends SpatialFilter.SpecifierPanel
  {
    public static final String THREE_D_PREFERENCE_NAME = "patchSimilarity3D";
    private static final String SPECIFY_NOISE_PERCENT_PREFERENCE_NAME = "patchSimilaritySpecifyNoisePercent";
    private static final String NOISE_PERCENT_PREFERENCE_NAME = "patchSimilarityNoisePercent";
    private static final String NOISE_SD_PREFERENCE_NAME = "patchSimilarityNoiseSD";

    // default settings
    public static final boolean DEFAULT_THREE_D = false;
    private static final boolean DEFAULT_SPECIFY_NOISE_PERCENT = true;
    private static final int DEFAULT_NOISE_PERCENT = 10;
    private static final int DEFAULT_NOISE_SD = 20;

    private final JRadioButton twoDButton = new JRadioButton("2-D filter");
    private final JRadioButton threeDButton = new JRadioButton("3-D filter");

    final JCheckBox noisePercentCheckBox = new JCheckBox("Specifiy noise level as a percentage of robust image intensity range");
    final JSlider noisePercentSlider = new JSlider(SwingConstants.HORIZONTAL, 1, 100, DEFAULT_NOISE_PERCENT);
    /**
     * Created with the text "100%" so the label is sized for the widest value.
     */
    final FixedSizeLabel noisePercentLabel = new FixedSizeLabel("100%", Color.BLACK);

    private final VelsaviaFormattedTextField noiseSDTextField;

    final private String preferencesNodeName;

    /**
     * Constructs the panel of filter options.
     * <p>
     * The panel contains components that allow the selection of 2-D or 3-D filtering and of the noise level,
     * either as a percentage of the robust image intensity range or as a noise standard deviation.
     */
    PatchSimilaritySpecifierPanel(final String preferencesNodeName)
    {
      this.setLayout(new GridBagLayout());
      this.preferencesNodeName = preferencesNodeName;
      final Preferences thePrefs = Preferences.userRoot().node(preferencesNodeName);

      noisePercentCheckBox.setSelected(thePrefs.getBoolean(SPECIFY_NOISE_PERCENT_PREFERENCE_NAME, DEFAULT_SPECIFY_NOISE_PERCENT));
      noisePercentSlider.setValue(thePrefs.getInt(NOISE_PERCENT_PREFERENCE_NAME, DEFAULT_NOISE_PERCENT));
      noisePercentSlider.setToolTipText("Set the noise suppression level, as a percentage of the robust image intensity range.");

      noiseSDTextField = new VelsaviaFormattedTextField(thePrefs.getFloat(NOISE_SD_PREFERENCE_NAME, (float)DEFAULT_NOISE_SD));
      noiseSDTextField.setToolTipText("Set the standard deviation of the noise");

      // button group to select between 2-D or 3-D filter
      final ButtonGroup threeDButtonGroup = new ButtonGroup(); // for preventing more than one button from being selected
      threeDButtonGroup.add(this.twoDButton);
      threeDButtonGroup.add(this.threeDButton);
      this.twoDButton.setToolTipText("Select a 2-D filter");
      this.threeDButton.setToolTipText("Select a 3-D filter");
      // doClick selects the button through the group, as a user click would.
      if (thePrefs.getBoolean(THREE_D_PREFERENCE_NAME, DEFAULT_THREE_D))
        this.threeDButton.doClick();
      else
        this.twoDButton.doClick();

      final JPanel noisePercentPanel = new JPanel();
      noisePercentPanel.setLayout(new GridBagLayout());

      noisePercentSlider.addChangeListener(new ChangeListener()
      {
        @Override
        public void stateChanged(final ChangeEvent e)
        {
          noisePercentLabel.setText(Integer.toString(noisePercentSlider.getValue()) + "%");
        }
      });
      // Set once here because the listener only fires on later changes.
      noisePercentLabel.setText(Integer.toString(noisePercentSlider.getValue()) + "%");
      GridBagConstrainer.constrain(noisePercentPanel,
                                   new JLabel("Noise suppression level"),
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, UIScaling.scaleInt(10), 0, UIScaling.scaleInt(2));
      GridBagConstrainer.constrain(noisePercentPanel,
                                   noisePercentSlider,
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(noisePercentPanel,
                                   noisePercentLabel,
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   UIScaling.scaleInt(2), 0, 0, 0);
      GridBagConstrainer.constrain(noisePercentPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

      final JPanel noiseSDPanel = new JPanel();
      noiseSDPanel.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(noiseSDPanel,
                                   new JLabel("Noise SD"),
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, UIScaling.scaleInt(10), 0, UIScaling.scaleInt(2));
      GridBagConstrainer.constrain(noiseSDPanel,
                                   noiseSDTextField,
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(noiseSDPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);

      final JPanel noiseControlsPanel = new JPanel();
      noiseControlsPanel.setLayout(new GridBagLayout());

      GridBagConstrainer.constrain(noiseControlsPanel,
                                   noisePercentCheckBox,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, UIScaling.scaleInt(2), 0, 0);
      GridBagConstrainer.constrain(noiseControlsPanel,
                                   noisePercentPanel,
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, UIScaling.scaleInt(0), 0, 0);
      GridBagConstrainer.constrain(noiseControlsPanel,
                                   noiseSDPanel,
                                   0, 2,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, UIScaling.scaleInt(0), 0, 0);
      GridBagConstrainer.constrain(noiseControlsPanel,
                                   new JPanel(),
                                   0, 3,
                                   1, 1,
                                   GridBagConstraints.BOTH,
                                   GridBagConstraints.NORTHWEST,
                                   1.0, 1.0,
                                   0, 0, 0, 0);

      noisePercentCheckBox.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          noisePercentPanel.setVisible(noisePercentCheckBox.isSelected());
          noiseSDPanel.setVisible(!noisePercentCheckBox.isSelected());
        }
      });
      // Only one of the two inputs is visible, and getFilter reads the one the check box selects.
      noisePercentPanel.setVisible(noisePercentCheckBox.isSelected());
      noiseSDPanel.setVisible(!noisePercentCheckBox.isSelected());

      final JPanel filterTypePanel = new JPanel();
      filterTypePanel.setLayout(new GridBagLayout());

      GridBagConstrainer.constrain(filterTypePanel,
                                   this.twoDButton,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, UIScaling.scaleInt(10), 0, 0);
      GridBagConstrainer.constrain(filterTypePanel,
                                   this.threeDButton,
                                   0, 1,
                                   1, 1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0, 0.0,
                                   0, UIScaling.scaleInt(10), 0, 0);
      GridBagConstrainer.constrain(filterTypePanel,
                                   new JPanel(), // filler
                                   0, 2,
                                   1, 1,
                                   GridBagConstraints.VERTICAL,
                                   GridBagConstraints.WEST,
                                   0.0, 1.0,
                                   0, 0, 0, 0);

      // position the component
      GridBagConstrainer.constrain(this,
                                   filterTypePanel,
                                   0, 0,
                                   1, 1,
                                   GridBagConstraints.VERTICAL,
                                   GridBagConstraints.NORTHWEST,
                                   0.0, 1.0,
                                   0, 0, 0, 0);
      GridBagConstrainer.constrain(this,
                                   noiseControlsPanel,
                                   1, 0,
                                   1, 1,
                                   GridBagConstraints.BOTH,
                                   GridBagConstraints.NORTH,
                                   1.0, 1.0,
                                   UIScaling.scaleInt(2), 0, 0, 0);

    } // constructor()

    /**
     * The slider only yields 1 to 100, so the percent path always passes the constructor's checks.
     */
    public SpatialFilter getFilter(ReadableImage sourceImage)
      throws InvalidArgumentException
    {
      Float noisePercent = null;
      Float noiseSD = null;
      if (noisePercentCheckBox.isSelected())
        noisePercent = (float)noisePercentSlider.getValue();
      else
      {
        // Non-numeric text makes parseFloat throw NumberFormatException, which propagates from
        // this method.
        noiseSD = Float.parseFloat(noiseSDTextField.getText());
        if (noiseSD == null)
          throw new InvalidArgumentException("enter the standard deviation of the noise");
      }
      final PatchSimilarityFilter f = PatchSimilarityFilter.newInstance(sourceImage, noisePercent, noiseSD, threeDButton.isSelected());
      // Preferences are stored only after the filter has been built, so rejected values are not
      // remembered.
      final Preferences thePrefs = Preferences.userRoot().node(preferencesNodeName);
      thePrefs.putBoolean(THREE_D_PREFERENCE_NAME, threeDButton.isSelected());
      thePrefs.putBoolean(SPECIFY_NOISE_PERCENT_PREFERENCE_NAME, noisePercentCheckBox.isSelected());
      if (noisePercentCheckBox.isSelected())
        thePrefs.putInt(NOISE_PERCENT_PREFERENCE_NAME, noisePercentSlider.getValue());
      else
        thePrefs.putFloat(NOISE_SD_PREFERENCE_NAME, noiseSD);
      return f;
    }

  }

}
// end of class PatchSimilarityFilter
