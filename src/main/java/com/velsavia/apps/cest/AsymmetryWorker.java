package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * A worker class that computes the Z-spectrum asymmetry.
 */
public final class AsymmetryWorker extends SpectrumWorker {

  /**
   * The offset frequency (or range of frequencies) for which the asymmetry will be computed.
   */
  private final float[] offsetRange;

  /**
   * The S0 image.
   */
  private final ReadableImage s0Image;

  /**
   * The B0 image.
   */
  private final ReadableImage b0Image;

  /**
   * The output image.
   */
  final WritableImage outputImage;

  /**
   * Constructor for command line applications.
   *
   * @param images      the images.
   * @param slices      the number of slices.
   * @param interleaved whether the slices are interleaved.
   * @param freqOffsets the frequency offsets (in ppm).
   * @param offsetRange the offset frequency (or range of frequencies) for which the asymmetry will be computed
   * @param s0Image     the S0 map image
   * @param b0Image     the B0 map image
   * @param threshold   the threshold to create a mask.
   * @param maskFile    the mask.
   * @param maskROI     the mask ROI file to create the mask.
   * @param verbose     whether to print out progress messages.
   * @throws ImageSaveException       if there was a problem writing output images.
   * @throws InvalidImageException    if there was a problem opening images.
   * @throws InvalidArgumentException if there was a problem with the arguments.
   */
  public AsymmetryWorker(final ReadableImage[] images,
                         final int slices,
                         final boolean interleaved,
                         final float[] freqOffsets,
                         final float[] offsetRange,
                         final ReadableImage s0Image,
                         final ReadableImage b0Image,
                         final Double threshold,
                         final MaskBitSet maskFile,
                         final File maskROI,
                         final boolean verbose)
          throws ImageSaveException, InvalidImageException, InvalidArgumentException {
    // Command-line use has no frame or viewer, so both are passed as null.
    this(null,
            null,
            images,
            slices,
            interleaved,
            freqOffsets,
            threshold,
            maskFile,
            maskROI,
            offsetRange,
            s0Image,
            b0Image,
            verbose);
  }

  /**
   * Constructor for use with GUI applications.
   *
   * @param frame            the CEST analysis frame.
   * @param viewer           an image viewer, or null if not required.
   * @param selectedImages   the images.
   * @param slices           the number of slices.
   * @param interleaved      whether the slices are interleaved.
   * @param freqOffsets      the frequency offsets (in ppm).
   * @param threshold        the threshold to create a mask.
   * @param maskSelectionROI the mask.
   * @throws ImageSaveException       if there was a problem writing output images.
   * @throws InvalidImageException    if there was a problem opening images.
   * @throws InvalidArgumentException if there was a problem with the arguments.
   * @throws UnsetImageException      if an image has not been set.
   */
  public static AsymmetryWorker fromSelection(final CestAnalysisFrame frame,
                                              final ImageViewer viewer,
                                              final ReadableImage[] selectedImages,
                                              final int slices,
                                              final boolean interleaved,
                                              final float[] freqOffsets,
                                              final Double threshold,
                                              final MaskBitSet maskSelectionROI,
                                              final File outputFile)
          throws ImageSaveException, InvalidImageException, UnsetImageException, InvalidArgumentException {

    // The selected tab must be an AsymmetryPanel, or the cast fails. Offsets and the S0 and B0
    // images are taken from that panel, and verbose is always false.
    final AsymmetryPanel asymmPanel = (AsymmetryPanel) frame.tabbedPane.getSelectedComponent();
    return new AsymmetryWorker(frame,
            viewer,
            selectedImages,
            slices,
            interleaved,
            freqOffsets,
            threshold,
            maskSelectionROI,
            outputFile,
            asymmPanel.getOffsets(),
            asymmPanel.getS0Image(),
            asymmPanel.getB0Image(),
            false);
  }


  /**
   * Constructor for GUI applications.
   *
   * @param frame         an instance of a partially-completed CEST analysis frame, or null if not required.
   * @param viewer        an image viewer to display any results, or null if not required.
   * @param selectedImages the images.
   * @param slices      the number of slices.
   * @param interleaved whether the slices are interleaved.
   * @param freqOffsets the frequency offsets (in ppm).
   * @param threshold   the threshold to create a mask.
   * @param mask        the mask.
   * @param offsetRange offset frequency range for which the asymmetry will be computed
   * @param s0Image     the S0 map image
   * @param b0Image     the B0 map image
   * @param verbose     whether to print out progress messages.
   * @throws ImageSaveException       if there was a problem writing output images.
   * @throws InvalidImageException    if there was a problem opening images.
   * @throws InvalidArgumentException if there was a problem with the arguments.
   */
  public AsymmetryWorker(final CestAnalysisFrame frame,
                         final ImageViewer viewer,
                         final ReadableImage[] selectedImages,
                         final int slices,
                         final boolean interleaved,
                         final float[] freqOffsets,
                         final Double threshold,
                         final MaskBitSet mask,
                         final File file,
                         final float[] offsetRange,
                         final ReadableImage s0Image,
                         final ReadableImage b0Image,
                         final boolean verbose)
          throws ImageSaveException, InvalidImageException, InvalidArgumentException {
    super(frame, viewer, "Asymmetry", selectedImages, slices, freqOffsets, interleaved, threshold, mask, file, verbose);
    this.offsetRange = offsetRange;
    this.s0Image = s0Image;
    this.b0Image = b0Image;
    // checkImages reads offsetRange, s0Image and b0Image, so it must run after they are assigned.
    // It also writes the output file during construction, before any background work starts.
    this.outputImage = this.checkImages(selectedImages);
  }


  @Override
  public ExitStatus doInBackground() {
    // Priority 4 is below Thread.NORM_PRIORITY (5), so interactive threads are favoured over this
    // work.
    Thread.currentThread().setPriority(4);

    // The offset list is printed only for interleaved input, and regardless of verbose.
    if (this.interleaved) {
      System.out.println(getProgName() + ": " + this.freqOffsets.length + " frequency offsets.");
      System.out.print(getProgName() + ": frequency offsets are ");
      for (int i = 0; i < this.freqOffsets.length; i++) {
        System.out.print(Float.toString(this.freqOffsets[i]));
        if (i != this.freqOffsets.length - 1)
          System.out.print(",");
      }
      System.out.println(" ppm");
    }

    // When tool is null, no progress monitor is created and no status messages are shown.
    if (this.tool != null) {
      this.indeterminateMonitor = new IndeterminateProgressMonitor(this.tool,
              "Asymmetry", "Asymmetry processing ...");
      this.tool.showStatus("reading images ...");
    }
    try {
      // A mask is built only when none was supplied and either a mask file or a threshold was
      // given.
      if (this.maskSelection == null && (this.maskFile != null || this.maskThreshold != null)) {
        // create mask
        checkCancelled("Creating mask");
        if (this.tool != null)
          this.tool.showStatus("creating mask ...");
        try {
          DynamicMaskSelectorWorker maskSelectorTask = new DynamicMaskSelectorWorker(this.tool,
                  getProgName(),
                  this.images,
                  false,
                  0.0f,
                  this.maskFile,
                  this.maskThreshold,
                  this.freqOffsets.length,
                  this.slices,
                  this.contiguous,
                  0,
                  0,
                  this,
                  this.interleaved);
          maskSelectorTask.execute();
          ExitStatus status = maskSelectorTask.get();
          switch (status) {
            case NORMAL:
              this.maskSelection = maskSelectorTask.getBinaryMask();
              break;
            case CANCELLED_BY_USER:
              // Marks this worker cancelled without interrupting the running thread, so done sees
              // isCancelled as true.
              this.cancel(false);
              return ExitStatus.CANCELLED_BY_USER;
            default:
              // Any other status from mask creation is passed back unchanged, and no error message
              // is set.
              return status; // mask creation failed for some reason
          }
        } catch (InvalidArgumentException e) {
          this.errorMessage = "analysis failed: " + e.getMessage();
          return ExitStatus.INTERNAL_ERROR;
        } catch (CancellationException | InterruptedException e) {
          this.errorMessage = "cancelled";
          return ExitStatus.CANCELLED_BY_USER;
        } catch (ExecutionException e) {
          this.errorMessage = "analysis failed: " + e.getMessage();
          return ExitStatus.INTERNAL_ERROR;
        }
      }

      // read the image pixels
      float[][] zValues = readPixels(this.images,
              this.width,
              this.height,
              this.slices,
              this.freqOffsets,
              this.sliceOffsets,
              this.interleaved);

      // close the input images
      for (ReadableImage image : this.images) {
        // All pixels are already in memory, so the inputs are closed here. A failure to close is
        // ignored.
        try {
          image.close();
        } catch (IOException ignored) {
        }
      }
      if (this.tool != null)
        this.tool.showStatus("Asymmetry analysis started ...");

      checkCancelled("Processing ...");
      AsymmetryCalculator asymm = new AsymmetryCalculator(this.width,
              this.height,
              this.slices,
              this.freqOffsets,
              this.offsetRange,
              this.s0Image,
              this.b0Image,
              this.maskSelection,    // null if none selected
              this,
              this.interleaved);
      // The result has one value per pixel and is written to the output image created in the
      // constructor.
      float[] asymmetries = asymm.computeAsymmetry(zValues);
      {
        this.outputImage.putPix(asymmetries, true);
      }
      try {
        this.outputImage.close();
      } catch (IOException e) {
        this.errorMessage = "could not write asymmetry image: " + e.getMessage();
        return ExitStatus.IMAGE_WRITE_ERROR;
      }
    } catch (InvalidArgumentException e) {
      this.errorMessage = e.getMessage();
      return ExitStatus.INVALID_ARGUMENT;
    } catch (InvalidImageException e) {
      this.errorMessage = e.getMessage();
      return ExitStatus.INVALID_IMAGE_ERROR;
    } catch (CancelledException e) {
      // No message is set here; a cancelled run ends without an error being shown.
      return ExitStatus.CANCELLED_BY_USER;
    } finally {
      closeImages(true, this.outputImage);
    }

    return ExitStatus.NORMAL;
  }

  @Override
  public void done() {
    if (this.tool != null) {
      this.tool.removeActionWorker(this);
      this.tool.showStatus("Asymmetry analysis complete");
    }

    super.done();

    // Errors are shown only for runs that were not cancelled and have a tool. Command-line runs
    // print errorMessage in Asymmetry instead.
    if (!this.isCancelled())
      if (this.errorMessage != null)
        if (this.tool != null) {
          this.tool.showStatus(this.errorMessage);
          this.tool.showError(this.errorMessage);
        }
  }


  /**
   * Checks if the selected spectrum images can be processed.
   *
   * @return the output image.
   * @throws ImageSaveException    if there was a problem writing output images.
   * @throws InvalidImageException if there was a problem opening images.
   */
  private WritableImage checkImages(final ReadableImage[] selectedImages)
          throws ImageSaveException, InvalidImageException {
    String outputImageName;
    // The file name suffix depends on the range. For example, a single 3.5 gives "_Asym_3.5", and
    // 2 to 4 gives "_Asym_2.0-4.0".
    if (this.offsetRange[0] == this.offsetRange[1])
      outputImageName = ImageName.addSuffix(selectedImages[0].getSuggestedFileName(),
              "_Asym_" + Float.toString(this.offsetRange[0]));
    else
      outputImageName = ImageName.addSuffix(selectedImages[0].getSuggestedFileName(),
              "_Asym_" + Float.toString(this.offsetRange[0]) + "-" + Float.toString(this.offsetRange[1]));
    try {
      WritableImage result = ImageUtils.getWritableImage(selectedImages[0],
              ImageUtils.getWritableImageClass(selectedImages[0].getClass()),
              this.slices,
              PixelDataType.FLOAT);
      this.addAuditInfo(result);
      // The audit entry always uses the range form, so a single offset 3.5 is recorded as "3.5-3.5
      // ppm".
      result.appendAuditInfo("Asymmetry frequency offset range",
              Float.toString(this.offsetRange[0]) + "-" + Float.toString(this.offsetRange[1]) + " ppm");
      // s0Image and b0Image must be non-null here.
      result.appendAuditInfo("S0 image", this.s0Image.getSuggestedFileName());
      result.appendAuditInfo("B0 map", this.b0Image.getSuggestedFileName());
      // The output is written and closed so the file exists on disk. It is then reopened by name,
      // and that reopened image is what is returned for later writing.
      result.write(outputImageName);
      result.close();
      return ImageUtils.getWritableImage(outputImageName);

    } catch (IOException e) {
      // IOException is rethrown as ImageSaveException, with the intended output name included.
      throw new ImageSaveException("could not create output image " + outputImageName + ": " + e.getMessage());
    }
  }


}
