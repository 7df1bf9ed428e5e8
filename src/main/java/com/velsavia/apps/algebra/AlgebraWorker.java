package com.velsavia.apps.algebra;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.mask.MaskerWorker;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.NamedVariable;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.ProgressMonitor;

/**
 * A worker that computes an output image by evaluating an expression over a number of input images.
 *
 */
public final class AlgebraWorker extends MonitorWorker
{
  /**
   * The package path for icons for this application.
   */
  final static String packagePath = "/com/velsavia/apps/algebra";

  /**
   * The input images.
   */
  final ReadableImage inputImages[];

  /**
   * The output image.
   */
  WritableImage outputImage;

  /**
   * The file name of the output image, if written to disk.
   */
  String outputFileName;

  /**
   * The expression to evaluate.
   */
  final Expression expression;

  /**
   * The variables that appear in the expression.
   */
  List variables;

  /**
   * The parent frame.
   */
  final AlgebraFrame parent;

  /**
   * The image viewer in which to store the calculated image.
   */
  final ImageViewer imageStore;

  /**
   * The threshold.
   */
  final Double threshold;

  /**
   * The lower clipping limit, or null if none.
   */
  Double minLimit;

  /**
   * The upper clipping limit, or null if none.
   */
  Double maxLimit;

  /**
   * True if the mask is made with the Brain Finder algorithm.
   */
  private final boolean useBrainFinder;

  /**
   * The brain threshold for brain finding, or null if none is given.
   */
  private final Float brainThreshold;

  /**
   * The mask bitmap for the image.
   */
  private MaskBitSet binaryMask;

  /**
   * The file name from which to read a mask.
   */
  private final File maskFile;

  /**
   * If true, the output image is written to disk and closed when done.
   */
  final boolean discardOutput;

  /**
   * If true then print status information.
   */
  final boolean verbose;

  /**
   * Calculate an expression using a number of input images to give a new output image.
   *
   * @param expressionString the expression to evaluate.
   * @param threshold        the threshold for evaluation of an input image.
   * @param minLimit         the lower clipping limit.
   * @param maxLimit         the upper clipping limit.
   * @param inputImages      the input images.
   * @param variableNames    the names of the variables for the images.
   * @param useBrainFinder   if true, mask with the Brain Finder algorithm.
   * @param brainThreshold   the brain threshold for brain finding (if useBrainFinder is true).
   * @param binaryMask       the mask bitmap. This can be null, in which case a dynamic mask (created from the inputImages) is set.
   * @param maskFile         the name of the file from which to read the mask, if already created.  This is only relevant if binaryMask is null.
   * @param outputFileName   the output image file.
   * @param useFloat         if true, output image has floating point pixels.
   * @param verbose          if true print status information.
   * @throws com.velsavia.util.InvalidArgumentException if any of the parameters are invalid, e.g. the expression
   *                                                   is invalid, there are no input images, etc.
   */
  public AlgebraWorker(final String expressionString,
                       final Double threshold,
                       final Double minLimit,
                       final Double maxLimit,
                       final ReadableImage[] inputImages,
                       final String[] variableNames,
                       final boolean useBrainFinder,
                       final Float brainThreshold,
                       final MaskBitSet binaryMask,
                       final File maskFile,
                       final String outputFileName,
                       final boolean useFloat,
                       final boolean verbose)
    throws InvalidArgumentException
  {
    // The output is written to disk exactly when an output file name is given.
    this(expressionString,
         threshold,
         minLimit,
         maxLimit,
         inputImages,
         variableNames,
         (AlgebraFrame) null,
         (ImageViewer) null,
         useBrainFinder,
         brainThreshold,
         binaryMask,
         maskFile,
         outputFileName,
         useFloat,
         (outputFileName != null),
         verbose);

  } // public constructor

  /**
   * Calculate an expression using a number of input images to give a new output image.
   *
   * @param expressionString the expression to evaluate.
   * @param threshold        the threshold for evaluation of an input image.
   * @param minLimit         the lower clipping limit.
   * @param maxLimit         the upper clipping limit.
   * @param inputImages      the input images.
   * @param variableNames    the names of the variables for the images.
   * @param parent           the parent frame.
   * @param imageStore       the image viewer in which to store the output image.
   * @param useBrainFinder   if true, mask with the Brain Finder algorithm.
   * @param brainThreshold   the brain threshold for brain finding (if useBrainFinder is true).
   * @param binaryMask       the mask bitmap. This can be null, in which case a dynamic mask (created from the inputImages) is set.
   * @param maskFile         the name of the file from which to read the mask, if already created.  This is only relevant if binaryMask is null.
   * @param useFloat         if true, output image has floating point pixels.
   * @param discardOutput    if true, the output image is written to disk and closed when done, rather than being put into an ImageViewer.
   * @throws com.velsavia.util.InvalidArgumentException if any of the parameters are invalid, e.g. the expression
   *                                                   is invalid, there are no input images, etc.
   */
  public AlgebraWorker(final String expressionString,
                       final Double threshold,
                       final Double minLimit,
                       final Double maxLimit,
                       final ReadableImage[] inputImages,
                       final String[] variableNames,
                       final AlgebraFrame parent,
                       final ImageViewer imageStore,
                       final boolean useBrainFinder,
                       final Float brainThreshold,
                       final MaskBitSet binaryMask,
                       final File maskFile,
                       final boolean useFloat,
                       final boolean discardOutput)
    throws InvalidArgumentException
  {
    this(expressionString,
         threshold,
         minLimit,
         maxLimit,
         inputImages,
         variableNames,
         parent,
         imageStore,
         useBrainFinder,
         brainThreshold,
         binaryMask,
         maskFile,
         (String) null,
         useFloat,
         discardOutput,
         false);

  } // public constructor

  /**
   * Calculate an expression using a number of input images to give a new output image.
   *
   * @param expressionString the expression to evaluate.
   * @param threshold        the threshold for evaluation of an input image.
   * @param minLimit         the lower clipping limit.
   * @param maxLimit         the upper clipping limit.
   * @param inputImages      the input images.
   * @param variableNames    the names of the variables for the images.
   * @param parent           the parent frame.
   * @param imageStore       the image viewer in which to store the output image.
   * @param useBrainFinder   if true, mask with the Brain Finder algorithm.
   * @param brainThreshold   the brain threshold for brain finding (if useBrainFinder is true).
   * @param binaryMask       the mask bitmap. This can be null, in which case a dynamic mask (created from the inputImages) is set.
   * @param maskFile         the name of the file from which to read the mask, if already created.  This is only relevant if binaryMask is null.
   * @param outputFileName   the output image file.  Only relevant if discardOutput is true.
   * @param useFloat         if true, output image has floating point pixels.
   * @param discardOutput    if true, the output image is written to disk and closed when done, rather than being put into an ImageViewer.
   * @param verbose          if true print status information.
   * @throws com.velsavia.util.InvalidArgumentException if any of the parameters are invalid, e.g. the expression
   *                                                   is invalid, there are no input images, etc.
   */
  AlgebraWorker(final String expressionString,
                final Double threshold,
                final Double minLimit,
                final Double maxLimit,
                final ReadableImage[] inputImages,
                final String[] variableNames,
                final AlgebraFrame parent,
                final ImageViewer imageStore,
                final boolean useBrainFinder,
                final Float brainThreshold,
                final MaskBitSet binaryMask,
                final File maskFile,
                final String outputFileName,
                final boolean useFloat,
                final boolean discardOutput,
                final boolean verbose)
    throws InvalidArgumentException
  {
    super(parent, "Algebra");

    this.parent = parent;
    this.imageStore = imageStore;
    this.verbose = verbose;

    // check if any variable names are reserved
    for (int imageN = 0; imageN < variableNames.length; imageN++)
    {
      // Names for which ExpressionParser.isName is true are rejected before parsing. This stops an
      // input variable from taking the place of a name the parser already knows.
      if (ExpressionParser.isName(variableNames[imageN]))
      {
        if (parent != null)
          parent.showStatus("reserved variable name");
        throw new InvalidArgumentException("variable " + variableNames[imageN] + " is a reserved name");
      }
    }

    // parse the expression
    this.expression = this.parseExpression(expressionString, variableNames, parent);

    this.useBrainFinder = useBrainFinder;
    this.brainThreshold = brainThreshold;
    this.binaryMask = binaryMask;
    this.maskFile = maskFile;
    this.discardOutput = discardOutput;

    this.threshold = threshold;

    // Either limit may be given on its own. When both are given, equal limits are rejected as well
    // as reversed ones.
    if (minLimit != null && maxLimit != null)
      if (maxLimit <= minLimit)
        throw new InvalidArgumentException("invalid limits");
    this.minLimit = minLimit;
    this.maxLimit = maxLimit;

    // create the output image
    this.outputImage = this.createOutputImage(inputImages, outputFileName, useFloat, discardOutput);

    this.inputImages = inputImages;

  } // package-private constructor

  /**
   * Parse an expression for the algebra program.
   * <p/>
   * The variables in the expression are created, but the input images are not set.  This is performed by the
   * {@link #doInBackground()} method.
   *
   * @param expressionString the expression to parse.
   * @param variableNames    a list of the variable names.
   * @param parent           the parent frame, or null if none.
   * @return the parsed expression.
   * @throws com.velsavia.util.InvalidArgumentException if the expression cannot be parsed.
   */
  Expression parseExpression(final String expressionString,
                             final String[] variableNames,
                             final AlgebraFrame parent)
    throws InvalidArgumentException
  {
    Expression expression;
    ExpressionParser parser = new ExpressionParser();

    // set up the variables
    List vars = new LinkedList();
    for (int imageN = 0; imageN < variableNames.length; imageN++)
    {
      NamedVariable var = new NamedVariable(variableNames[imageN], 0.0);
      vars.add(var);
    }
    parser.setVariables(vars);
    // The same NamedVariable objects are held by the parser and by this list. doInBackground sets
    // their values by index, so variable N takes its value from inputImages[N]. variableNames must
    // therefore be in the same order as the input images.
    this.variables = vars;

    try
    {
      // The simplified form is what gets evaluated per pixel and recorded in the audit trail.
      // Parse failures are shown in the parent's status bar, if there is one, and are rethrown as
      // InvalidArgumentException.
      expression = parser.parse(expressionString).simplify();
    }
    catch (ExpressionException ee)
    {
      if (parent != null)
        parent.showStatus(ee.getMessage());
      throw new InvalidArgumentException(ee.getMessage(), ee);
    }

    return expression;

  } // parseExpression method

  /**
   * Check the input images, and create and return an output image if valid.
   *
   * @param inputImages    the input images.
   * @param outputFileName the name of the output image file, only relevant if discardOutput is true.
   * @param useFloat       if true, output image should have floating point pixels.
   * @param discardOutput  true if the output image must be written to disk rather than kept in memory.
   * @return the output image.
   * @throws InvalidArgumentException if the algebra cannot be performed, e.g. the images are of different sizes.
   */
  WritableImage createOutputImage(final ReadableImage[] inputImages,
                                  final String outputFileName,
                                  final boolean useFloat,
                                  final boolean discardOutput)
    throws InvalidArgumentException
  {
    WritableImage outputImage;
    final int nImages = inputImages.length;

    // check that we have some images
    if (nImages < 1)
    {
      if (this.parent != null)
        this.parent.showStatus("no input images");
      throw new InvalidArgumentException("no input images");
    }
    // check that all input images are the same size
    for (int imageN = 1; imageN < nImages; imageN++)
    {
      // Only the slice, row and column counts must match the first image. Input pixel types may
      // differ, because each input is read with its own type.
      if (inputImages[imageN].getTotalNSlices() != inputImages[0].getTotalNSlices())
        throw new InvalidArgumentException("invalid input image " + (imageN + 1) + ": "
                                           + " total number of image slices (" + inputImages[imageN].getTotalNSlices() + ")"
                                           + " is different from first image (" + inputImages[0].getTotalNSlices() + ")");
      if (inputImages[imageN].getNRows() != inputImages[0].getNRows())
        throw new InvalidArgumentException("invalid input image " + (imageN + 1) + ": "
                                           + " number of image rows (" + inputImages[imageN].getNRows() + ")"
                                           + " is different from first image (" + inputImages[0].getNRows() + ")");
      if (inputImages[imageN].getNCols() != inputImages[0].getNCols())
        throw new InvalidArgumentException("invalid input image " + (imageN + 1) + ": "
                                           + " number of image columns (" + inputImages[imageN].getNCols() + ")"
                                           + " is different from first image (" + inputImages[0].getNCols() + ")");
    }
    // create the new output image
    try
    {
      final PixelDataType pixelDataType;
      // Unless floating point is requested, the result is stored in the first image's presentation
      // pixel type, whatever the other inputs' types are.
      if (useFloat)
        pixelDataType = PixelDataType.FLOAT;
      else
        pixelDataType = inputImages[0].getPresentationPixelDataType();
      outputImage = ImageUtils.getWritableImage(inputImages[0], pixelDataType);
      if (outputImage.supportsIntensityRescaling())
      {
        // identity intensity rescale
        outputImage.setIntensityRescale(1.0f, 0.0f);
      }
      // set the pixel spacing, based on the parameters of the first image
      Float xSize = null,
        ySize = null,
        zSize = null,
        ms = null;
      // Each spacing is read separately, so a parameter that is not set becomes null without
      // losing the others.
      try
      {
        xSize = inputImages[0].getPixelXSize();
      }
      catch (ParameterNotSetException ipe)
      {
      }
      try
      {
        ySize = inputImages[0].getPixelYSize();
      }
      catch (ParameterNotSetException ipe)
      {
      }
      try
      {
        zSize = inputImages[0].getPixelZSize();
      }
      catch (ParameterNotSetException ipe)
      {
      }
      try
      {
        // The time between frames is taken from the first image only. A negative value is replaced
        // by zero.
        ms = inputImages[0].getTimeBetweenFrames();
        // a negative time between frames is set to zero
        if (ms != null)
          if (ms < 0.0f)
            ms = 0.0f;
      }
      catch (ParameterNotSetException ipe)
      {
      }
      outputImage.setPixelSpacing(new Float[]
                                    {
                                    xSize,
                                    ySize,
                                    zSize,
                                    ms
                                    });
      outputImage.setImageOrientationPositionPatient(inputImages[0].getImageOrientationPatient(),
                                                     inputImages[0].getImagePositionPatient(),
                                                     true);

      // set the audit trail
      outputImage.appendAuditInfo("Vendor", "Example_Imaging_Vendor");
      outputImage.appendAuditInfo("Class that created this image", "Algebra");
      outputImage.appendAuditInfo("Build version", Build.getVersion());
      outputImage.appendAuditInfo("Algebra expression", this.expression.toString());
      outputImage.appendAuditInfo("Threshold", (this.threshold == null ? "none" : this.threshold.toString()));
      outputImage.appendAuditInfo("Limit min", (this.minLimit == null ? "none" : this.minLimit.toString()));
      outputImage.appendAuditInfo("Limit max", (this.maxLimit == null ? "none" : this.maxLimit.toString()));
      StringBuilder builder;
      if (inputImages[0].getSuggestedFileName() == null)
        builder = new StringBuilder("<unknown>");
      else
        builder = new StringBuilder(inputImages[0].getSuggestedFileName());
      for (int imageN = 1; imageN < inputImages.length; imageN++)
        if (inputImages[imageN].getSuggestedFileName() == null)
          builder.append(",<unknown>");
        else
          builder.append("," + inputImages[imageN].getSuggestedFileName());
      outputImage.appendAuditInfo("Input images", builder.toString());
      DynamicMaskSelectorWorker.appendMaskAuditInfo(outputImage, useBrainFinder, brainThreshold, this.threshold, this.binaryMask, this.maskFile);

      // write the output image to disk and reopen it from there
      if (discardOutput)
      {
        // ImageWriter.write returns the name actually written, which getOutputFileName reports.
        // The in-memory image is closed and reopened from that file, so the slices computed later
        // go into the disk-based image.
        this.outputFileName = ImageWriter.write(outputImage, outputFileName, false, false, this.parent);
        outputImage.close();
        outputImage = ImageUtils.getWritableImage(this.outputFileName);
      }
    }
    catch (InvalidImageException ice)
    {
      if (this.parent != null)
        this.parent.showStatus(ice.getMessage());
      throw new InvalidArgumentException(ice.getMessage(), ice);
    }
    catch (java.io.IOException ioe)
    {
      if (this.parent != null)
        this.parent.showStatus(ioe.getMessage());
      throw new InvalidArgumentException(ioe.getMessage(), ioe);
    }
    catch (com.velsavia.util.CancelledException ce)
    {
      if (this.parent != null)
        this.parent.showStatus(ce.getMessage());
      throw new InvalidArgumentException(ce.getMessage(), ce);
    }
    // catch any out of memory problems
    catch (OutOfMemoryError oome)
    {
      if (this.parent != null)
        this.parent.showStatus("out of memory");
      throw new InvalidArgumentException("not enough memory for result");
    }

    return outputImage;

  } // createOutputImage method

  /**
   * Evaluate the expression for every pixel of the output image in the background.
   */
  @Override
  public ExitStatus doInBackground()
  {
    int sliceN;
    int pixelN;
    int imageN;
    final PixelDataType[] pixelDataTypes;
    Object[] inPix = null;
    Object scratchPixels = null;
    int minInt = Integer.MAX_VALUE;
    int maxInt = Integer.MIN_VALUE;
    int percentDone = 0;
    float percentage = 0.0f;

    // The calculation runs just below normal priority, so normal-priority threads are favoured
    // over it.
    Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

    final int nImages = this.inputImages.length;

    try
    {
      final int nSlices = this.outputImage.getTotalNSlices();
      final int nRows = this.outputImage.getNRows();
      final int nCols = this.outputImage.getNCols();
      final int nVoxels = nSlices * nRows * nCols;
      final int nPixelsPerSlice = nRows * nCols;
      inPix = new Object[nImages];

      // get the pixel data types of the input image(s)
      pixelDataTypes = new PixelDataType[nImages];
      for (imageN = 0; imageN < nImages; imageN++)
      {
        pixelDataTypes[imageN] = this.inputImages[imageN].getPresentationPixelDataType();
        // Only images with one array element per pixel can be fed to a scalar variable, so
        // anything else is refused.
        if (pixelDataTypes[imageN].getArrayElementsPerPixel() > 1)
        {
          this.errorMessage = "cannot handle images of type " + pixelDataTypes[imageN].toString();
          return ExitStatus.INVALID_ARGUMENT;
        }
        inPix[imageN] = pixelDataTypes[imageN].getPixels(scratchPixels, nCols * nRows);
      }

      // With no mask supplied, a mask is built from the input images. execute() followed by get()
      // blocks this worker until the mask selector finishes. If the user cancels the selector,
      // this worker is cancelled too. Exceptions from get() other than CancellationException reach
      // the Throwable handler below.
      if (this.binaryMask == null)
        try
        {
          // set the dynamic mask
          final DynamicMaskSelectorWorker maskSelector = new DynamicMaskSelectorWorker(this.parent,
                                                                                       this.getProgName(),
                                                                                       this.inputImages,
                                                                                       this.useBrainFinder,
                                                                                       this.brainThreshold,
                                                                                       this.maskFile,
                                                                                       this.threshold,
                                                                                       this.inputImages.length,
                                                                                       nSlices, // total number of slices
                                                                                       false,
                                                                                       0,
                                                                                       0,
                                                                                       this,
                                                                                       this.verbose);
          maskSelector.execute();
          final ExitStatus maskStatus = maskSelector.get();
          switch (maskStatus)
          {
            case NORMAL:
              // This is the mask that is applied to each output slice after it has been
              // calculated.
              this.binaryMask = maskSelector.getBinaryMask();
              break;
            case CANCELLED_BY_USER:
              this.cancel(false);
              return ExitStatus.CANCELLED_BY_USER;
            default:
              return maskStatus;
          } // switch
        }
        catch (InvalidArgumentException ia)
        {
          this.errorMessage = "analysis failed: " + ia.getMessage();
          return ExitStatus.INTERNAL_ERROR;
        }
        catch (CancellationException ce)
        {
          this.errorMessage = "cancelled";
          return ExitStatus.CANCELLED_BY_USER;
        }

      // allocate the output pixel array
      final PixelDataType outputPixelDataType = this.outputImage.getPresentationPixelDataType();
      // A single slice buffer is reused for every slice. No clearing is needed, because every
      // pixel is written on each pass.
      final Object outSlicePix = outputPixelDataType.getPixels(scratchPixels, nCols * nRows);

      if (this.verbose)
        System.out.print(this.getProgName() + ": done " + LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format((double) percentDone / 100.0f));
      if (this.parent != null)
        this.monitor = new ProgressMonitor(this.parent, "Image Algebra",
                                       "Performing image algebra ...", 0, 99);
      for (sliceN = 0; sliceN < nSlices; sliceN++)
      {
        for (imageN = 0; imageN < nImages; imageN++)
        {
          try
          {
            // All input slices are fetched before evaluation, without a mask, so every pixel is
            // evaluated. The mask is applied afterwards, to the output slice only.
            inPix[imageN] = MultiContrastAnalysisFrame.getSlicePix(sliceN, // slice number
                                                                   imageN, // contrast number
                                                                   this.inputImages, // local images
                                                                   false,
                                                                   nSlices, // total number of slices
                                                                   (MaskBitSet) null, // no mask
                                                                   "variable",
                                                                   false);
          }
          catch (InvalidImageException ice)
          {
            this.errorMessage = "problem getting pixels for input image " + (imageN + 1) + ": " + ice.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
          }
        }
        // calculate this slice
        for (pixelN = 0; pixelN < nPixelsPerSlice; pixelN++)
        {
          // now sort out the progress monitor
          percentage = ((float) sliceN * nPixelsPerSlice + pixelN + 1.0f) / nVoxels;
          // A cancellation request throws CancelledException here, which ends the run with
          // CANCELLED_BY_USER.
          this.checkCancelled(); // might throw the CancelledException
          if ((int) (percentage * 100.0f) != percentDone)
          {
            this.checkCancelled(LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format(percentage) + " complete",
                                (int) (percentage * 100.0f));
            if (this.verbose)
            {
              // This erases exactly the characters of the percentage printed last time, so the
              // terminal shows one updating figure. It depends on the initial 0% having been
              // printed before the loop.
              int nCharsInPercentage = LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format((double) percentDone / 100.0f).length();
              for (int backN = 0; backN < nCharsInPercentage; backN++)
                System.out.print("\b");
              System.out.print(LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format(percentage));
            }
            percentDone = (int) (percentage * 100.0f);
          }
          // calculate this pixel; it is set to zero if all inputs are below the threshold
          boolean inThreshold = true;
          // A pixel is evaluated if any input is at or above the threshold. It is set to zero only
          // if every input is below it. With a null threshold the expression is always evaluated.
          // For example, with threshold 10, inputs (3, 12) are evaluated but inputs (3, 9) give
          // zero. Every variable is still updated either way.
          for (imageN = 0; imageN < nImages; imageN++)
          {
            double value = pixelDataTypes[imageN].getDoubleValue(inPix[imageN], pixelN);
            if (this.threshold == null || value >= this.threshold)
              inThreshold = false;
            ((NamedVariable) this.variables.get(imageN)).setValue(value);
          }
          // The zero given to below-threshold pixels still passes through the clipping below. With
          // minLimit 5, such pixels come out as 5, not 0.
          double value;
          if (inThreshold)
            value = 0.0;
          else
            value = this.expression.evaluate();
          // clipping
          if (this.minLimit != null)
            if (value < this.minLimit)
              value = this.minLimit;
          if (this.maxLimit != null)
            if (value > this.maxLimit)
              value = this.maxLimit;
          outputPixelDataType.setValue(outSlicePix, pixelN, value);
        } // for pixels

        // apply the mask
        if (this.binaryMask != null)
          MaskerWorker.applyMask(outSlicePix, outputPixelDataType, this.binaryMask.getSliceBits(sliceN), nPixelsPerSlice,
                                 MaskAction.MASK_OUTSIDE, 0.0);

        // keep tally of upper and lower values
        for (pixelN = 0; pixelN < nPixelsPerSlice; pixelN++)
        {
          int intValue = (int) outputPixelDataType.getDoubleValue(outSlicePix, pixelN);
          if (intValue < minInt)
            minInt = intValue;
          if (intValue > maxInt)
            maxInt = intValue;
        }

        // put pixels in output image
        {
          this.outputImage.putSlice(outSlicePix, sliceN);
        }

      } // for slices
      if (this.verbose)
        System.out.println("");

      // The sentinels are still in place only if no pixel was processed. In that case the min/max
      // is left unset. A failure to set it is ignored and does not fail the run.
      if (minInt != Integer.MAX_VALUE && maxInt != Integer.MIN_VALUE)
      {
        try
        {
          this.outputImage.setMinMax(minInt, maxInt);
        }
        catch (com.velsavia.image.InvalidImageException ii)
        {
        }
      }

      return ExitStatus.NORMAL;
    }
    catch (OutOfMemoryError e)
    {
      this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
      return ExitStatus.OUT_OF_MEMORY;
    }
    catch (CancelledException c)
    {
      return ExitStatus.CANCELLED_BY_USER;
    }
    catch (final Throwable t)
    {
      // Any other failure is reported to the error console and returned as INTERNAL_ERROR. Its
      // text becomes the error message shown by done().
      ErrorConsole.report(t);

      this.errorMessage = t.toString();
      return ExitStatus.INTERNAL_ERROR;
    }
    finally
    {
      // close the input image(s)
      for (imageN = 0; imageN < nImages; imageN++)
        try
        {
          this.inputImages[imageN].close();
        }
        catch (InvalidImageException | IOException e)
        {
          // ignore close exception
        }
      // now set the output image
      try
      {
        // When the output is discarded, the image is closed and the field is nulled, so
        // getOutputImage returns null afterwards. The file name stays available. Otherwise the
        // image is handed to the viewer only after a successful, uncancelled run, and only if the
        // viewer agreed to unload its current image.
        if (this.discardOutput)
        {
          this.outputImage.close();
          this.outputImage = null;
        }
        else if (!this.isCancelled() && this.errorMessage == null && this.imageStore != null)
        {
          this.outputImage.setSuggestedFileName("AlgebraOutputImage");
          if (this.imageStore.unloadImage())
            this.imageStore.setImage(this.outputImage);
        }
      }
      catch (IOException ioe)
      {
        // A return inside finally replaces whatever the try block returned, so a close failure is
        // reported even after an otherwise normal run.
        this.errorMessage = "problem closing output image: " + ioe.getMessage();
        return ExitStatus.IMAGE_WRITE_ERROR;
      }
      catch (InvalidImageException e)
      {
        this.errorMessage = "problem closing output image: " + e.getMessage();
        return ExitStatus.IMAGE_WRITE_ERROR;
      }

      // release the variables that hold the input image values
      this.variables = null;
    } // finally

  } // doInBackground method

  /**
   * Called on completion of worker.
   */
  @Override
  public void done()
  {
    if (this.parent != null)
    {
      // The worker is removed from the parent before the superclass completion runs. The error
      // dialog is only shown for runs that were not cancelled.
      this.parent.removeActionWorker(this);
      this.parent.showStatus("calculation done");
    }
    super.done();
    if (!this.isCancelled())
      if (this.errorMessage != null && this.parent != null)
      {
        this.parent.showStatus(this.errorMessage);
        this.parent.showError(this.errorMessage);
      }

  } // done method

  /**
   * Get the output image.
   *
   * @return the completed output image.
   */
  public WritableImage getOutputImage()
  {
    // This returns null after a run that discarded its output.
    return this.outputImage;

  } // getOutputImage() method

  /**
   * Get the file name of the output image.
   *
   * @return the output file name.
   */
  public String getOutputFileName()
  {
    // This is null unless the output was written to disk.
    return this.outputFileName;

  } // getOutputFileName() method

} // class AlgebraWorker
