package com.velsavia.apps.register;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.IndexedTriangleArray;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.LineSeries;
import com.velsavia.graph.TableSeparator;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Vector3d;

/**
 * A Worker that performs registration of a time-series of multi-dimensional images.
 * <p>
 * After construction, the {@link #doInBackground} method is run as a background thread by the Java SwingWorker utility.
 * Once the {@link #doInBackground} method has finished, the {@link #done} method is called, in the Swing Event Dispatch thread.
 */
public class TimeSeriesRegisterWorker extends MonitorWorker
{
   /**
    * Resource path for this application; it is not used in the code shown here.
    */
   static final String APP_PATH = "com/velsavia/apps/timeseriesregister";

   /** The size of the buffer for image data. */
   static final int BUFFER_SIZE = 128;

   /** The input images. */
   private ReadableImage[] inputImages;

   /** The application frame. */
   private final TimeSeriesRegisterFrame frame;

   /** The edges in tomographic space. */
   private final List<ROI> rois;

   /** The number of time points. */
   private Integer nTimePoints;

   /** True if the time points are contiguous. */
   private final boolean contiguousTimes;

   /** The time point to which the ROIs correspond. */
   private final Integer timePoint;

   /** The initial transform. */
   private final TransformParams initialTransform;

   /** The dataMask threshold. */
   private final Double maskThreshold;

   /** The dataMask selector. */
   private MaskBitSet maskSelector;

   /** The dataMask file. */
   private final File maskFile;

   /** The cost function for optimisation. */
   private final CostFunction costFunction;

   /** True if the intensities of the images should be rescaled to the moving image. */
   private final boolean rescaleIntensities;

   /** The stopping criterion, as a fraction of the initial absolute cost. */
   private float tolerance;

   /** The interpolation type to be used during registration. */
   private final InterpolationType interpolationType = InterpolationType.LINEAR;

   /** Verbose mode. */
   private final boolean verbose;

   /** Show graphs of transformation parameters at end of fit. */
   private final boolean showGraphs;

   /** The interval between worker cancellation checks (ms). */
   private static final int CHECK_INTERVAL_MS = 5000;

   /** Turn debugging on or off directly in the code. */
   static final boolean DEBUG = false;

   /**
    * Constructs a time-series Worker object, for invoking in a GUI application.
    *
    * @param frame            the frame from which this method was invoked.
    * @param initialTransform the initial transform parameters.
    * @param nTimePoints      the number of time points.
    * @param rescale          true if the intensities of the images should be rescaled to the moving image.
    * @param maskThreshold    the dataMask threshold.
    * @param maskSelector     the dataMask selector.
    * @param maskFile         the dataMask file from which to read the dataMask, or null if not reading from file.
    * @param costFunction     the cost function for optimisation.
    * @param rois             the normalised ROIs to be matched between the fixed and moving images.
    * @param timePoint        the time point to which the ROIs correspond.
    * @param fractionalTolerance  the fractional tolerance for the optimisation. This will be the fractional decrease in the cost function to
    *                         stop the optimisation. If null, the default (0.0001) will be used.
    * @param showGraphs       show graphs of transformation parameters at end of fit.
    * @throws InvalidArgumentException if one or other of the arguments is out of range.
    */
   public TimeSeriesRegisterWorker(final TimeSeriesRegisterFrame frame,
                                   final TransformParams initialTransform,
                                   final Integer nTimePoints,
                                   final boolean rescale,
                                   final Double maskThreshold,
                                   final MaskBitSet maskSelector,
                                   final File maskFile,
                                   final CostFunction costFunction,
                                   final List<ROI> rois,
                                   final Integer timePoint,
                                   final Float fractionalTolerance,
                                   final boolean showGraphs)
         throws InvalidArgumentException
   {
      // GUI entry point: the frame supplies the contiguous-times setting, the images are read from
      // the frame later in doInBackground, and verbose output is always off.
      this(null, // inputImages
            frame,
            initialTransform,
            nTimePoints,
            frame.getContiguousContrasts(),
            rescale,
            maskThreshold,
            maskSelector,
            maskFile,
            costFunction,
            rois,
            timePoint,
            fractionalTolerance,
            showGraphs,
            false); // verbose
   }

   /**
    * Constructs a multi-slice Worker object, for invoking in a command-line application.
    *
    * @param inputImages       the input images.
    * @param initialTransform  the initial transform parameters.
    * @param nTimePoints       the number of time points (may be null).
    * @param contiguousTimes   true if the time points are contiguous.
    * @param rescaleIntensities      true if the intensities of the images should be rescaled to the moving image.
    * @param maskThreshold     the dataMask threshold.
    * @param maskSelector      the dataMask selector.
    * @param maskFile          the dataMask file from which to read the dataMask, or null if not reading from file.
    * @param costFunction      the cost function for optimisation.
    * @param rois              the normalised ROIs to be matched between the fixed and moving images.
    * @param timePoint         the time point to which the ROIs correspond.
    * @param fractionalTolerance   the fractional tolerance for the optimisation. This will be the fractional decrease in the cost function to
    *                          stop the optimisation. If null, the default (0.0001) will be used.
    * @param verbose           the verbose mode state.
    * @throws InvalidArgumentException if one or other of the arguments is out of range.
    */
   public TimeSeriesRegisterWorker(final ReadableImage[] inputImages,
                                   final TransformParams initialTransform,
                                   final Integer nTimePoints,
                                   final boolean contiguousTimes,
                                   final boolean rescaleIntensities,
                                   final Double maskThreshold,
                                   final MaskBitSet maskSelector,
                                   final File maskFile,
                                   final CostFunction costFunction,
                                   final List<ROI> rois,
                                   final Integer timePoint,
                                   final Float fractionalTolerance,
                                   final boolean verbose)
         throws InvalidArgumentException
   {
      // Command-line entry point: there is no frame, so no status, progress monitor or error
      // dialogs, and graphs are never shown; verbose output is the only report.
      this(inputImages,
            null, // frame
            initialTransform,
            nTimePoints,
            contiguousTimes,
            rescaleIntensities,
            maskThreshold,
            maskSelector,
            maskFile,
            costFunction,
            rois,
            timePoint,
            fractionalTolerance,
            false, // showGraphs
            verbose);
   }

   /**
    * Constructs a multi-slice Worker object.
    *
    * @param inputImages       the input images, if not from a frame (may be null).
    * @param frame             the frame from which this method was invoked (may be null).
    * @param initialTransform  the initial transform parameters.
    * @param nTimePoints       the number of time points (may be null).
    * @param contiguousTimes   true if the time points are contiguous.
    * @param rescaleIntensities      true if the intensities of the images should be rescaled to the moving image.
    * @param maskThreshold     the dataMask threshold.
    * @param maskSelector      the dataMask selector.
    * @param maskFile          the dataMask file from which to read the dataMask, or null if not reading from file.
    * @param costFunction      the cost function for optimisation.
    * @param rois              the normalised ROIs to be matched between the fixed and moving images.
    * @param timePoint         the time point to which the ROIs correspond.
    * @param fractionalTolerance   the fractional tolerance for the optimisation. This will be the fractional decrease in the cost function to
    *                          stop the optimisation. If null, the default (0.0001) will be used.
    * @param showGraphs        show graphs of transformation parameters at end of fit.
    * @param verbose           the verbose mode state.
    * @throws InvalidArgumentException if one or other of the arguments is out of range.
    */
   private TimeSeriesRegisterWorker(final ReadableImage[] inputImages,
                                    final TimeSeriesRegisterFrame frame,
                                    final TransformParams initialTransform,
                                    final Integer nTimePoints,
                                    final boolean contiguousTimes,
                                    final boolean rescaleIntensities,
                                    final Double maskThreshold,
                                    final MaskBitSet maskSelector,
                                    final File maskFile,
                                    final CostFunction costFunction,
                                    final List<ROI> rois,
                                    final Integer timePoint,
                                    final Float fractionalTolerance,
                                    final boolean showGraphs,
                                    final boolean verbose)
         throws InvalidArgumentException
   {
      // The frame may be null here, as it is for command-line use.
      super(frame, "TSRegister");

      // The accepted tolerance range is greater than 0 and at most 0.05. A null value selects the
      // default of 1e-4, which stops the fit at a 0.01% fractional decrease in cost.
      if (fractionalTolerance != null)
      {
         this.tolerance = fractionalTolerance.floatValue();
         if (this.tolerance > 0.05f)
            throw new InvalidArgumentException("a fractional tolerance of more than 0.05 is not allowed");
         if (this.tolerance <= 0f)
            throw new InvalidArgumentException("the fractional tolerance must be greater than zero");
      }
      else
         this.tolerance = 1e-4f;

      // A null value here means doInBackground must read the images from the frame. If there is no
      // frame either, the run ends with "no images to register".
      this.inputImages = inputImages; // may be null
      this.frame = frame;

      // Deleted ROIs are dropped. The list is new, but the ROI objects are the caller's own, so
      // the slice renumbering in doInBackground changes the caller's ROIs too. A null list selects
      // averaged-reference registration instead of edge matching.
      if (rois != null)
      {
         this.rois = new LinkedList<ROI>();
         for (final ROI roi : rois)
            if (!roi.isDeleted())
               this.rois.add(roi);
      }
      else
         this.rois = null;
      this.timePoint = timePoint;
      this.initialTransform = initialTransform;
      this.nTimePoints = nTimePoints;
      this.contiguousTimes = contiguousTimes;
      this.rescaleIntensities = rescaleIntensities;
      this.maskThreshold = maskThreshold;
      this.maskSelector = maskSelector;
      this.maskFile = maskFile;
      this.costFunction = costFunction;
      this.showGraphs = showGraphs;
      this.verbose = verbose;
   }

   @Override
   public ExitStatus doInBackground()
   {
      // The worker thread runs one step below Thread.NORM_PRIORITY (5).
      Thread.currentThread().setPriority(4);

      try
      {
         // Images are read from the frame only when the caller supplied none.
         if ((this.inputImages == null) && (this.frame != null))
         {
            this.frame.showStatus("reading input images ...");
            try
            {
               this.inputImages = this.frame.getInputImages(true);
            }
            catch (InvalidArgumentException e)
            {
               this.errorMessage = "could not open images to register: " + e.getMessage();
               return ExitStatus.IMAGE_OPEN_ERROR;
            }
         }

         // At least one input image is needed, because later code reads the size from
         // inputImages[0].
         if ((this.inputImages == null) || (this.inputImages.length < 1))
         {
            this.errorMessage = "no images to register";
            return ExitStatus.INVALID_ARGUMENT;
         }

         int nOriginalSliceLocations = this.inputImages.length;
         ReadableImage referenceImageTC = null; // image in tomographic coordinates
         int nSlices;
         try
         {
            // check input images are all stackable:
            nSlices = MultiContrastAnalysisFrame.getNSliceLocations(this.inputImages,
                  this.nTimePoints,
                  this.contiguousTimes,
                  "time point");
            // The number of time points is derived from the images only when the caller left it
            // null. nSlices is computed first, using the caller's (possibly null) value.
            if (this.nTimePoints == null)
               this.nTimePoints = MultiContrastAnalysisFrame.getNContrasts(this.inputImages,
                     this.nTimePoints,
                     this.contiguousTimes,
                     "time point");

            // create the reference image in tomographic coordinates:
            referenceImageTC = createFixedImage(this.inputImages, this.rois, this.timePoint, this.nTimePoints, nSlices, this.contiguousTimes);

            // make ROIs compatible with referenceImageTC:
            if (this.rois != null)
               if (this.inputImages.length > 1) // multiple input images
               {
                  // createFixedImage has already rejected this combination with its own message.
                  // This check is reached only if that one did not fire.
                  if (this.contiguousTimes)
                  {
                     this.errorMessage = "cannot perform edge-matching on multiple input images with contiguous times";
                     return ExitStatus.INVALID_ARGUMENT;
                  }
               }
               else // 1 input image
                  for (final ROI r : this.rois)
                  {
                     // In a single image, slices hold every slice location at every time point.
                     // With contiguous times the layout is slice = location * nTimePoints + t.
                     // Otherwise it is slice = t * nSlices + location. For example, with 5 time
                     // points, contiguous slice 12 becomes location 2. With 10 locations,
                     // non-contiguous slice 23 becomes location 3.
                     final int oldSlice = r.getSlice();
                     final int newSlice;
                     if (this.contiguousTimes)
                        newSlice = oldSlice / this.nTimePoints;
                     else
                        newSlice = oldSlice % nSlices;
                     r.setSlice(newSlice);
                  }

         }
         catch (InvalidArgumentException e)
         {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_ARGUMENT;
         }
         catch (OutOfMemoryError e)
         {
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
         }

         // create a triangle array representing outlines of regions defined by ROIs
         IndexedTriangleArray triangleArray = null;
         WritableImage referenceImageMask = null;
         if (this.rois != null)
            try
            {
               // triangulateAndMask writes into a writable copy of the reference. The copy then
               // replaces the reference, and the original is closed so only one reference image
               // stays open.
               referenceImageMask = ImageUtils.getWritableImage(referenceImageTC);
               triangleArray = RegisterWorker.triangulateAndMask(referenceImageMask, this.rois, this, this.verbose);
               referenceImageTC.close();
               referenceImageTC = referenceImageMask;
            }
            catch (InvalidImageException e)
            {
               this.errorMessage = e.getMessage();
               ImageUtils.closeImages(referenceImageMask, referenceImageTC);
               ImageUtils.closeImages(this.inputImages);
               return ExitStatus.INVALID_IMAGE_ERROR;
            }
            catch (IOException e)
            {
               this.errorMessage = e.getMessage();
               ImageUtils.closeImages(referenceImageMask, referenceImageTC);
               ImageUtils.closeImages(this.inputImages);
               return ExitStatus.IO_ERROR;
            }
            catch (OutOfMemoryError e)
            {
               this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
               ImageUtils.closeImages(referenceImageMask, referenceImageTC);
               ImageUtils.closeImages(this.inputImages);
               return ExitStatus.OUT_OF_MEMORY;
            }

         // clear partial transformations if only one slice location:
         if (nSlices == 1)
            this.initialTransform.clearPartial();

         // Output images exist on disk before any time point is registered, because putSlicePix
         // writes each registered time point straight into them.
         final WritableImage[] outputImages = new WritableImage[this.inputImages.length];
         // create registered output images:
         for (int i = 0; i < this.inputImages.length; i++)
         {
            try
            {
               outputImages[i] = createOutputImage(this.inputImages[i]);
            }
            catch (IOException e)
            {
               this.errorMessage = "couldn't create output image: " + e.getMessage();
               ImageUtils.closeImages(referenceImageTC);
               ImageUtils.closeImages(this.inputImages);
               ImageUtils.closeImages(outputImages);
               return ExitStatus.IMAGE_CREATE_ERROR;
            }
            catch (InvalidImageException e)
            {
               this.errorMessage = "couldn't create output image: " + e.getMessage();
               ImageUtils.closeImages(referenceImageTC);
               ImageUtils.closeImages(this.inputImages);
               ImageUtils.closeImages(outputImages);
               return ExitStatus.IMAGE_CREATE_ERROR;
            }
         }

         // Registration always works on one 3-D volume (slices x rows x cols) per time point.
         final int nDims = 3;

         // get image size:
         final int nCols = this.inputImages[0].getNCols();
         final int nRows = this.inputImages[0].getNRows();

         // The order is slowest-varying first: slices, then rows, then cols. The floating UNCImage
         // is built with the same order.
         final int[] dims = new int[]{nSlices, nRows, nCols};
         // A pixel size that is not set on the reference counts as 1 in that direction.
         float pixelXSize = 1f;
         float pixelYSize = 1f;
         float pixelZSize = 1f;
         try
         {
            pixelXSize = referenceImageTC.getPixelXSize();
         }
         catch (ParameterNotSetException e)
         {
         }
         try
         {
            pixelYSize = referenceImageTC.getPixelYSize();
         }
         catch (ParameterNotSetException e)
         {
         }
         try
         {
            pixelZSize = referenceImageTC.getPixelZSize();
         }
         catch (ParameterNotSetException e)
         {
         }
         // The limits are scaled once and shared by every time point, because all volumes have the
         // same grid and pixel sizes.
         final float[] scaledLimits = this.initialTransform.getScaledLimits(
               pixelXSize,
               pixelYSize,
               pixelZSize,
               nCols,
               nRows,
               nSlices,
               null);
         if (this.frame != null)
         {
            // The maximum is nTimePoints + 1 because checkCancelled reports time point i as
            // progress i + 1.
            this.monitor = new ProgressMonitor(this.frame,
                  "Registering time series ...", "Registering time point 1", 0, this.nTimePoints + 1);
         }

         try
         {
            // There is one transform per time point, indexed from zero. plotTransforms reads them
            // in this order.
            final AffineTransform3D[] transforms = new AffineTransform3D[this.nTimePoints.intValue()];
            for (int i = 0; i < this.nTimePoints.intValue(); i++)
            {
               if (this.verbose)
                  System.out.println(getProgName() + ": registering time point " + Integer.toString(i + 1));
               if (this.frame != null)
                  this.frame.showStatus("registering time point " + Integer.toString(i + 1));
               // Cancellation is checked before each time point, so a cancel is acted on at the
               // next boundary at the latest.
               checkCancelled("Registering time point " + Integer.toString(i + 1), i + 1);

               // put the floating slice pixels into a UNCImage object:
               try (final UNCImage floatingImage = new UNCImage(UNCPixFormat.REAL, nDims, dims))
               {
                  try
                  {
                     // set the image parameters:
                     floatingImage.setPixelXSize(pixelXSize);
                     floatingImage.setPixelYSize(pixelYSize);
                     floatingImage.setPixelZSize(pixelZSize);
                     for (int z = 0; z < nSlices; z++)
                        floatingImage.putSlice(
                              MultiContrastAnalysisFrame.getSlicePix(z, i, this.inputImages, this.contiguousTimes,
                                    nSlices, null, "time point", true),
                              z);
                  }
                  catch (InvalidImageException e)
                  {
                     this.errorMessage = "could not create image to register: " + e.getMessage();
                     return ExitStatus.IMAGE_CREATE_ERROR;
                  }

                  // calculate the dataMask:
                  this.maskSelector = ThresholdMaskPanel.createMask(this.frame, "TSRegister", referenceImageTC, this.maskThreshold,
                        this.maskSelector, this.maskFile, false, null, this, false);

                  // register to the reference image:
                  final TransformParams transformParams = new TransformParams(this.initialTransform);
                  try
                  {
                     final TransformParams result =
                           RegisterWorker.registerAtResolution(
                                 referenceImageTC,
                                 floatingImage,
                                 nCols, nRows, nSlices, // reference image
                                 pixelXSize, pixelYSize, pixelZSize,
                                 transformParams,
                                 scaledLimits,
                                 this.tolerance,
                                 this.costFunction,
                                 null, // ThreeDParameters
                                 this.rois, // edges
                                 triangleArray, // IndexedTriangleArray
                                 InterpolationType.LINEAR, // interpolationType
                                 this.maskSelector,
                                 null, // logImageOrganiserFrame
                                 this, // progressMonitorFrame
                                 this.verbose);
                     // A cancel raised during the fit is picked up here, before any resampling
                     // work.
                     transforms[i] = result.toAffineTransform();
                     this.checkCancelled();

                     // now, apply the inverse of the transform:
                     final AffineTransform3D inverseTfm = new AffineTransform3D();
                     // The inverse maps each voxel of the reference grid to the point to sample in
                     // the floating volume. This is how the floating data is resampled onto the
                     // reference grid.
                     inverseTfm.invert(transforms[i]);
                     final float[] inverseCoords = inverseTfm.transform(nCols, nRows, nSlices,
                           pixelXSize, pixelYSize, pixelZSize,
                           null);
                     final Object floatingPix = floatingImage.getPix(true);
                     if (this.frame != null)
                        this.frame.showStatus("interpolating ...");

                     if (this.verbose)
                        System.out.print(getProgName() + ": resampling image ... ");
                     // Samples that fall outside the floating volume are given the fixed value 0.
                     final VolumeInterpolator interpolator = VolumeInterpolator.getInstance(
                           floatingPix,
                           PixelDataType.FLOAT,
                           nCols,
                           nRows,
                           nSlices,
                           pixelXSize,
                           pixelYSize,
                           pixelZSize,
                           BoundaryCondition.FIXED,
                           0f, // fixedValue
                           interpolationType);
                     // The result holds nCols * nRows * nSlices values, arranged slice by slice
                     // with the column index varying fastest.
                     float[] interpolatedPix = interpolator.interpolate(inverseCoords, (float[]) null); // output pixels
                     if (this.verbose)
                        System.out.println("done.");
                     this.checkCancelled();

                     // rescale if requested:
                     float regressionScale = 1F;
                     // Each time point gets its own scale, fitted against the reference within the
                     // current mask. The scale multiplies every interpolated pixel, including
                     // those outside the mask.
                     if (this.rescaleIntensities)
                     {
                        regressionScale = RegisterWorker.regressionScale(
                              (float[]) referenceImageTC.getPix(true),
                              interpolatedPix,
                              this.maskSelector);
                        if (this.verbose)
                           System.out.println("TSRegister: intensity scale=" + regressionScale);
                        if (this.frame != null)
                           this.frame.showStatus("intensity scale=" + regressionScale);
                        for (int j = 0; j < interpolatedPix.length; j++)
                           interpolatedPix[j] *= regressionScale;
                     }
                     if (this.frame != null)
                        this.frame.showStatus("writing image ...");

                     this.checkCancelled();

                     // write out the resampled images:
                     float[] slicePix = null;
                     for (int z = 0; z < nSlices; z++)
                     {
                        // Slice z occupies the range [nCols*nRows*z, nCols*nRows*(z+1)). For
                        // example, a 256 x 256 slice 2 spans 131072 to 196608.
                        slicePix = Arrays.copyOfRange(interpolatedPix, nCols * nRows * z, nCols * nRows * (z + 1));
                        // The slice goes back to the same place in the outputs as it came from in
                        // the inputs: location z, time point i, with the same contiguous layout.
                        MultiContrastAnalysisFrame.putSlicePix(slicePix, z, i, outputImages,
                              this.contiguousTimes, nSlices, "time point");
                     }

                  }
                  catch (InvalidArgumentException e)
                  {
                     this.errorMessage = e.getMessage();
                     return ExitStatus.INVALID_IMAGE_ERROR;
                  }
                  catch (InstantiationException e)
                  {
                     this.errorMessage = e.getMessage();
                     return ExitStatus.INTERNAL_ERROR;
                  }
                  catch (RegisterException e)
                  {
                     this.errorMessage = e.getMessage();
                     return ExitStatus.INTERNAL_ERROR;
                  }

               } // end of try-with-resources, so dispose of UNCImage

            } // end of loop through time points

            if (this.frame != null)
               this.frame.showStatus("registration complete");
            if (this.verbose)
               System.out.println("TSRegister: registration complete.");
            // Verbose mode prints the transform table even when graphs were not requested.
            if (this.showGraphs || this.verbose)
               plotTransforms(transforms, this.initialTransform, this.frame, this.verbose);

         }
         catch (InvalidArgumentException e)
         {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_ARGUMENT;
         }
         catch (CancelledException e)
         {
            // The worker's cancel is called with false, so the running thread is not interrupted.
            cancel(false);
            return ExitStatus.CANCELLED_BY_USER;
         }
         catch (OutOfMemoryError e)
         {
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
         }
         finally
         {
            // Cleanup runs on every exit from the registration loop, including errors and cancel.
            // Failures closing the reference or the input images are ignored.
            try
            {
               referenceImageTC.close();
            }
            catch (InvalidImageException e)
            {
            }
            catch (IOException e)
            {
            }

            // The worker closes the input images itself, including images passed in by a
            // command-line caller.
            for (final ReadableImage inputImage : this.inputImages)
               try
               {
                  inputImage.close();
               }
               catch (InvalidImageException e)
               {
               }
               catch (IOException e)
               {
               }

            // close output images:
            ExitStatus closeStatus = null;
            for (final ReadableImage outputImage : outputImages)
               try
               {
                  // A return inside finally replaces whatever status the try block returned. A
                  // failure closing an output therefore turns even a successful run into
                  // IMAGE_WRITE_ERROR.
                  outputImage.close();
               }
               catch (InvalidImageException e)
               {
                  this.errorMessage = "problem closing output image: " + e.getMessage();
                  closeStatus = ExitStatus.IMAGE_WRITE_ERROR;
               }
               catch (IOException e)
               {
                  this.errorMessage = "problem closing output image: " + e.getMessage();
                  closeStatus = ExitStatus.IMAGE_WRITE_ERROR;
               }
            if (closeStatus != null)
               return closeStatus;
         }

         return ExitStatus.NORMAL; // all is well

      }
      catch (final Throwable t)
      {
         // Any other failure, including runtime exceptions, is reported to the error console and
         // turned into INTERNAL_ERROR rather than escaping the worker.
         ErrorConsole.report(t);
         this.errorMessage = t.toString();
         return ExitStatus.INTERNAL_ERROR;
      }
   }

   /**
    * Performs tidying up after registration.
    */
   @Override
   public void done()
   {
      if (this.frame != null)
      {
         this.frame.showStatus("registration done");
         // The worker is removed from the frame before super.done runs.
         this.frame.removeActionWorker(this);
      }

      super.done();

      // No error is shown after a manual cancel. Without a frame, the message stays in
      // errorMessage for the caller.
      if (!isCancelled()) // so long as it hasn't been manually cancelled
         // show error message, if there is one:
         if (this.errorMessage != null)
            if (this.frame != null)
            {
               this.frame.showStatus(this.errorMessage);
               this.frame.showError(this.errorMessage);
            }
   }

   /**
    * Creates the image used as the reference.
    *
    * @param inputImages     the input images.
    * @param rois            the list of edges (may be null).
    * @param timePoint       the time point for the edges.
    * @param nTimePoints     the number of time points or contrasts.
    * @param nSlices         the number of slice locations.
    * @param contiguousTimes true if the time points are contiguous.
    */
   private ReadableImage createFixedImage(final ReadableImage[] inputImages,
                                          final List<ROI> rois,
                                          final Integer timePoint,
                                          final Integer nTimePoints,
                                          final int nSlices,
                                          final boolean contiguousTimes)
         throws InvalidArgumentException
   {
      // The reference volume is either the average of all time points (no ROIs) or the slices of
      // the single time point on which the ROIs lie.
      final ReadableImage[] tcInputImages = inputImages;
      // first create a blank image on which to create the fixed image:
      WritableImage fixedImage;
      int[] dims = null;
      try
      {
         final int nDims = 3;

         // get image size:
         final int nCols = tcInputImages[0].getNCols();
         final int nRows = tcInputImages[0].getNRows();

         // The layout is the same as the floating volumes in doInBackground (slices, rows, cols),
         // so the two can be registered voxel for voxel.
         dims = new int[]{nSlices, nRows, nCols};
         fixedImage = new UNCImage(UNCPixFormat.REAL, nDims, dims);
         // copy the pixel sizes from the first input image:
         Float xSize = null;
         Float ySize = null;
         Float zSize = null;
         try
         {
            // Pixel sizes come from the first input image. A size that is not set stays null in
            // the spacing array.
            xSize = inputImages[0].getPixelXSize();
         }
         catch (ParameterNotSetException e)
         {
         }
         try
         {
            ySize = inputImages[0].getPixelYSize();
         }
         catch (ParameterNotSetException e)
         {
         }
         try
         {
            zSize = inputImages[0].getPixelZSize();
         }
         catch (ParameterNotSetException e)
         {
         }
         final Float[] pixelSpacings = new Float[]{xSize, ySize, zSize};
         fixedImage.setPixelSpacing(pixelSpacings);
      }
      catch (UNCException e)
      {
         if (this.frame != null)
            this.frame.showStatus("could not create fixed image");
         throw new InvalidArgumentException("could not create fixed image: " + e.getMessage(), e);
      }
      catch (InvalidImageException | IOException e)
      {
         if (this.frame != null)
            this.frame.showStatus("could not create fixed image");
         throw new InvalidArgumentException("could not create fixed image: " + e.getMessage(), e);
      }

      // This buffer is replaced by getSlicePix on each read. Its length, rows * cols, is the
      // per-slice pixel count.
      float[] slicePix = new float[dims[1] * dims[2]];
      try
      {
         // fill the slices with either the average of all time points, or the selected time point
         // according to whether a list of edges is supplied:
         if (rois == null)
         {
            // replace with an average image:
            final float[] avSlicePix = new float[dims[1] * dims[2]];
            for (int sl = 0; sl < nSlices; sl++)
            {
               // The sum is reset for each slice location, because the buffer is reused across
               // slices.
               Arrays.fill(avSlicePix, 0f);
               // sum the input slices:
               for (int t = 0; t < nTimePoints.intValue(); t++)
               {
                  slicePix = (float[]) MultiContrastAnalysisFrame.getSlicePix(sl, t, tcInputImages, contiguousTimes,
                        nSlices, null, "time point", true);
                  for (int i = 0; i < slicePix.length; i++)
                     avSlicePix[i] = avSlicePix[i] + slicePix[i];
               }
               // finish averaging calculation:
               for (int i = 0; i < slicePix.length; i++)
                  avSlicePix[i] = avSlicePix[i] / (float) nTimePoints.intValue();
               fixedImage.putSlice(avSlicePix, sl);
            }
         }
         else
         {
            Integer definedTimePoint = null;
            for (final ROI r : rois)
            {
               final int slice = r.getSlice();
               final int sl, t;
               // The slice number is decoded with the same layout rules used when renumbering in
               // doInBackground. For example, with 5 contiguous time points, slice 12 is location
               // 2, time point 2.
               if (inputImages.length == 1)
                  if (contiguousTimes)
                  {
                     sl = slice / nTimePoints.intValue();
                     t = slice % nTimePoints.intValue();
                  }
                  else
                  {
                     t = slice / nSlices;
                     sl = slice % nSlices;
                  }
               else
               { // multiple input images
                  if (contiguousTimes)
                     throw new InvalidArgumentException("edge-based registration connot be performed with multiple input images containing contiguous time points");
                  // With several images, the ROI slice number is only a location, so the time
                  // point must be given explicitly.
                  if (timePoint == null)
                     throw new InvalidArgumentException("the time point to which the ROIs correspond must be specified with option " + TSRegister.ROI_TIME_OPTION.getOpt());
                  t = timePoint.intValue();
                  sl = slice;
               }
               // The first ROI fixes the time point. Any ROI at a different time point is
               // rejected, because the reference can only hold one time point.
               if (definedTimePoint == null)
                  definedTimePoint = t;
               if (definedTimePoint.intValue() != t)
                  throw new InvalidArgumentException("rois must all be defined at the same time point; some are at time point " + definedTimePoint + ", and some are at time point " + Integer.toString(t));
               slicePix = (float[]) MultiContrastAnalysisFrame.getSlicePix(sl, t, tcInputImages, contiguousTimes,
                     nSlices, null, "time point", true);
               // Only slice locations that carry an ROI are filled from the input. The other
               // slices are not written here. Several ROIs on one slice rewrite the same data.
               fixedImage.putSlice(slicePix, sl);
            }
         }

      }
      catch (InvalidImageException e)
      {
         if (this.frame != null)
            this.frame.showStatus("could not create fixed image");
         throw new InvalidArgumentException("could not create fixed image: " + e.getMessage(), e);
      }

      return fixedImage;
   }

   /**
    * Checks that two images can be registered.
    *
    * @param firstImage  the first readable image (the reference image).
    * @param secondImage the second readable image (the floating image).
    */
   void checkImages(final ReadableImage firstImage,
                    final ReadableImage secondImage)
         throws InvalidArgumentException
   {
      // The images are accepted only if both have the same dimensionality, from 2 to 4, and the
      // second has one array element per pixel.
      final int nDim = firstImage.getNDim();

      if (nDim > 4)
         throw new InvalidArgumentException("first image has too many dimensions (" + nDim + ")");

      // check if the data type is real:
      final PixelDataType presentationPixelDataType = secondImage.getPresentationPixelDataType();
      if (presentationPixelDataType.getArrayElementsPerPixel() > 1)
         throw new InvalidArgumentException("cannot handle images of type " + presentationPixelDataType.toString());

      // check the number of dimensions:
      if (secondImage.getNDim() != nDim)
         throw new InvalidArgumentException("input image does not have same dimensionality (" + secondImage.getNDim() + ") as first image (" + nDim + ")");

      // check if it is legitimate to build the output image name:
      if ((secondImage instanceof UNCImage) && !UNCImage.getPreferredOverwrite())
         if (ImageUtils.imageExists(ImageName.addPrefix(secondImage.getSuggestedFileName(),
               "r"), UNCImage.class))
            throw new InvalidArgumentException("image " + ImageName.addPrefix(secondImage.getSuggestedFileName(),
                  "r") + " already exists");

      // check that the number of dimensions are legitimate:
      final int nDims2 = secondImage.getNDim();
      if ((nDims2 < 2) || (nDims2 > 4))
         throw new InvalidArgumentException("cannot register " + nDims2 + "-dimensional images");
   }

   /**
    * Creates and appends audit info to the output image for a specified input image.
    *
    * @param inputImage readable input image.
    */
   WritableImage createOutputImage(final ReadableImage inputImage)
         throws InvalidImageException, IOException
   {
      // create output image:
      final String outputName = ImageName.addPrefix(inputImage.getSuggestedFileName(), "r");
      // The output starts as a writable copy of the input, so the header comes from the input
      // image. Its pixels are overwritten later, slice by slice.
      final WritableImage writableImage = ImageUtils.getWritableImage(inputImage);

      // amend the audit info:
      writableImage.appendAuditInfo("Vendor", "Velsavia_Systems_Limited");
      writableImage.appendAuditInfo("Class that created this image", getClass().getName());
      writableImage.appendAuditInfo("Build version", Build.getVersion());
      writableImage.appendAuditInfo("Registered image", inputImage.getSuggestedFileName());
      writableImage.appendAuditInfo("Cost function", this.costFunction.toString());
      writableImage.appendAuditInfo("Fractional tolerance", Float.toString(this.tolerance));
      writableImage.appendAuditInfo("Initial transform", this.initialTransform.toString());
      writableImage.appendAuditInfo("Contiguous times", Boolean.toString(this.contiguousTimes));
      writableImage.appendAuditInfo("Rescale intensities", Boolean.toString(this.rescaleIntensities));
      DynamicMaskSelectorWorker.appendMaskAuditInfo(writableImage, this.maskThreshold, this.maskSelector, this.maskFile);
      // The image is written, closed and reopened under the name that write returned, which may
      // differ from outputName. The reopened image is the one that receives the registered slices.
      final String writtenName = writableImage.write(outputName);
      writableImage.close();
      return ImageUtils.getWritableImage(writtenName);
   }

   /**
    * Plots a series of 4x4 transforms as graphs.
    *
    * @param transforms an array of affine transforms.
    * @param params     the transformation parameters to be fitted.
    * @param frame   a JFrame to use as the parent for graph windows. Can be null for writing to stdout only.
    * @param verbose    verbose mode.
    */
   private static void plotTransforms(final AffineTransform3D[] transforms,
                                      final TransformParams params,
                                      final TimeSeriesRegisterFrame frame,
                                      final boolean verbose)
   {
      final String separator = TableSeparator.getPreferred().separator;
      final int nTimePoints = transforms.length;
      // get12 fills 12 values, the top three rows of the 4x4 matrix in row-major order. Indices 3,
      // 7 and 11 are the translations, 0, 5 and 10 the diagonal, and the others the off-diagonal
      // terms.
      final float[][] transformData = new float[nTimePoints][12];
      final int[] timePoints = new int[nTimePoints];
      final float[] paramsOverTime = new float[nTimePoints];

      // rearrange the data into a format suitable for plotting:
      int offset = -20;
      for (int i = 0; i < nTimePoints; i++)
      {
         timePoints[i] = i + 1;
         // A null transform leaves its row as zeros in the translation and shear tables.
         if (transforms[i] != null)
            transforms[i].get12(transformData[i]);
      }

      // plot translations in mm:
      if ((params.tx != null) || (params.ty != null) || (params.tz != null))
      {
         GraphWindow graph = null;
         if (frame != null)
         {
            graph = new GraphWindow("Translation", frame, null, true, true, false);
            graph.graphPanel.setXLabel("Time point");
            graph.graphPanel.setYLabel("Translation / mm");
            graph.setReadout(GridMode.X_ONLY, "Time point=", null, null, null);
         }
         if (params.tx != null)
         {
            if (verbose)
               System.out.println("# translation in x direction");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = transformData[i][3];
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.BLACK);
               lineSeries.setLabel("x");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (params.ty != null)
         {
            if (verbose)
               System.out.println("# translation in y direction");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = transformData[i][7];
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.RED);
               lineSeries.setLabel("y");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (params.tz != null)
         {
            if (verbose)
               System.out.println("# translation in z direction");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = transformData[i][11];
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setLabel("z");
               lineSeries.setColor(Color.GREEN);
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (graph != null)
         {
            FrameUtils.centreComponent(graph, frame);
            Point point = graph.getLocation();
            point.translate(offset, offset);
            offset += 10;
            graph.setLocation(point);
            graph.setVisible(true);
         }
      }

      // plot decomposed 3D rotations:
      if ((params.rx != null) || (params.ry != null) || (params.rz != null))
      {
         // subtract the normalised rotation matrix from the transform data:
         final Matrix3f[] rotMats = new Matrix3f[nTimePoints];
         // This block changes transformData in place. When rotations are plotted, the shears
         // plotted later are the off-diagonal terms after the rotation part has been subtracted.
         // Moving this block after the shear plot would change those values.
         for (int i = 0; i < nTimePoints; i++)
         {
            final AffineTransform3D normTransform = new AffineTransform3D();
            normTransform.normalizeCP(transforms[i]);
            rotMats[i] = new Matrix3f();
            // rotation matrix is top-left 3x3 part:
            normTransform.get(rotMats[i]);

            transformData[i][0] -= rotMats[i].m00;
            transformData[i][1] -= rotMats[i].m01;
            transformData[i][2] -= rotMats[i].m02;
            transformData[i][4] -= rotMats[i].m10;
            transformData[i][5] -= rotMats[i].m11;
            transformData[i][6] -= rotMats[i].m12;
            transformData[i][8] -= rotMats[i].m20;
            transformData[i][9] -= rotMats[i].m21;
            transformData[i][10] -= rotMats[i].m22;
         }
         GraphWindow graph = null;
         if (frame != null)
         {
            graph = new GraphWindow("Rotation", frame, null, true, true, false);
            graph.graphPanel.setXLabel("Time point");
            graph.graphPanel.setYLabel("Rotation / degrees");
            graph.setReadout(GridMode.X_ONLY, "Time point=", null, null, null);
         }

         if (params.rx != null)
         {
            if (verbose)
               System.out.println("# rotation about x-axis");
            for (int i = 0; i < nTimePoints; i++)
            {
               // The angles come from entries of the normalised 3x3 part and are shown in degrees.
               paramsOverTime[i] = (float) Math.toDegrees(Math.atan2(-rotMats[i].m12, rotMats[i].m11));
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.BLACK);
               lineSeries.setLabel("x");
               graph.graphPanel.addSeries(lineSeries);
            }
         }

         if (params.ry != null)
         {
            if (verbose)
               System.out.println("# rotation about y-axis");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = (float) Math.toDegrees(Math.atan2(rotMats[i].m02, rotMats[i].m00));
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.RED);
               lineSeries.setLabel("y");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (params.rz != null)
         {
            if (verbose)
               System.out.println("# rotation about z-axis");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = (float) Math.toDegrees(Math.atan2(-rotMats[i].m01, rotMats[i].m00));
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.GREEN);
               lineSeries.setLabel("z");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (graph != null)
         {
            FrameUtils.centreComponent(graph, frame);
            Point point = graph.getLocation();
            point.translate(offset, offset);
            offset += 10;
            graph.setLocation(point);
            graph.setVisible(true);
         }
      } // end of rotation plot

      // plot scalings:
      if ((params.sx != null) || (params.sy != null) || (params.sz != null))
      {
         // Scale factors are near 1, so they are shown to six decimal places instead of three.
         Vector3d[] scales = new Vector3d[nTimePoints];
         for (int i = 0; i < nTimePoints; i++)
         {
            scales[i] = new Vector3d();
            transforms[i].getScale(scales[i]);
         }
         GraphWindow graph = null;
         if (frame != null)
         {
            graph = new GraphWindow("Scaling", frame, null, true, true, false);
            graph.graphPanel.setXLabel("Time point");
            graph.graphPanel.setYLabel("Scaling factor");
            graph.setReadout(GridMode.X_ONLY, "Time point=", null, null, null);
         }
         if (params.sx != null)
         {
            if (verbose)
               System.out.println("# scaling in x direction");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = (float) scales[i].x;
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.SIX_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.BLACK);
               lineSeries.setLabel("x");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (params.sy != null)
         {
            if (verbose)
               System.out.println("# scaling in y direction");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = (float) scales[i].y;
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.SIX_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.RED);
               lineSeries.setLabel("y");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (params.sz != null)
         {
            if (verbose)
               System.out.println("# scaling in z direction");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = (float) scales[i].z;
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.SIX_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.GREEN);
               lineSeries.setLabel("z");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (graph != null)
         {
            FrameUtils.centreComponent(graph, frame);
            Point point = graph.getLocation();
            point.translate(offset, offset);
            offset += 10;
            graph.setLocation(point);
            graph.setVisible(true);
         }
      }

      // plot shears:
      if ((params.sxy != null) || (params.sxz != null) || (params.syx != null) ||
            (params.syz != null) || (params.szx != null) || (params.szy != null))
      {
         GraphWindow graph = null;
         if (frame != null)
         {
            graph = new GraphWindow("Shear", frame, null, true, true, false);
            graph.graphPanel.setXLabel("Time point");
            graph.graphPanel.setYLabel("Shear");
            graph.setReadout(GridMode.X_ONLY, "Time point=", null, null, null);
         }

         if (params.sxy != null)
         {
            if (verbose)
               System.out.println("# x-y shear");
            for (int i = 0; i < nTimePoints; i++)
            {
               // Shears are read from the off-diagonal entries: 1 is xy, 2 is xz, 4 is yx, 6 is
               // yz, 8 is zx and 9 is zy.
               paramsOverTime[i] = transformData[i][1];
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.BLACK);
               lineSeries.setLabel("xy");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (params.sxz != null)
         {
            if (verbose)
               System.out.println("# x-z shear");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = transformData[i][2];
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.RED);
               lineSeries.setLabel("xz");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (params.syx != null)
         {
            if (verbose)
               System.out.println("# y-x shear");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = transformData[i][4];
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.GREEN);
               lineSeries.setLabel("yx");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (params.syz != null)
         {
            if (verbose)
               System.out.println("# y-z shear");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = transformData[i][6];
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.BLUE);
               lineSeries.setLabel("yz");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (params.szx != null)
         {
            if (verbose)
               System.out.println("# z-x shear");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = transformData[i][8];
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.MAGENTA);
               lineSeries.setLabel("zx");
               graph.graphPanel.addSeries(lineSeries);
            }
         }
         if (params.szy != null)
         {
            if (verbose)
               System.out.println("# z-y shear");
            for (int i = 0; i < nTimePoints; i++)
            {
               paramsOverTime[i] = transformData[i][9];
               if (verbose)
                  System.out.println(Integer.toString(i + 1) + separator + Float.toString(paramsOverTime[i]));
            }
            if (verbose)
               System.out.println("&");
            if (graph != null)
            {
               final LineSeries lineSeries = new LineSeries(timePoints, paramsOverTime, LocaleIndependentFormats.THREE_DP_FORMAT);
               lineSeries.setDrawLines(true);
               lineSeries.setDrawSymbols(false);
               lineSeries.setColor(Color.ORANGE);
               lineSeries.setLabel("zy");
               graph.graphPanel.addSeries(lineSeries);
            }
         }

         if (graph != null)
         {
            FrameUtils.centreComponent(graph, frame);
            Point point = graph.getLocation();
            point.translate(offset, offset);
            offset += 10;
            graph.setLocation(point);
            graph.setVisible(true);
         }
      } // end of shear plot
   }

}
