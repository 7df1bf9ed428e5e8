package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.ImageRegistrationFrame;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.apps.uniformity.BiasFieldUtils;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.math.FourierTransform;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotConvergedException;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * A <code>SwingWorker</code> extension that manages the running of diffeomorphic registration calculations and the resulting images.
 * The work is done in the background, via the doInBackground method.
 */
public class DiffeoRegisterWorker extends MonitorWorker
{
   /**
    * Suffix that registerImage passes to ImageName.addSuffix with the moving image's name to build
    * the file name for the written vector fields.
    */
   static final String vectorFieldSuffix = "_V";
   /**
    * Suffix added to the moving image's name for the Jacobian determinant image that is saved when
    * saveDeterminantImage is set.
    */
   static final String determinantSuffix = "_Det";
   /**
    * Used when the constructor receives a null errorTolerance; a supplied tolerance must lie in
    * the half-open range (0, maxFractionalTolerance].
    */
   static final float defaultFractionalTolerance = 0.001f;
   /**
    * The constructor rejects only values strictly above this, so exactly 0.1 is accepted while
    * 0.1001 throws InvalidArgumentException.
    */
   public static final float maxFractionalTolerance = 0.1f;
   public static final int defaultMaxIterations = 100; // default maximum number of iterations
   /**
    * The constructor accepts maxIterations from 0 to this limit inclusive; with 0 the iteration
    * loop in iterateRegistration never runs.
    */
   public static final int maxIterationsLimit = 1000; // maximum allowed number of iterations

   /**
    * The number of samples to a side at which a multi-resolution registration starts.
    */
   static final int multiResolutionSamples = 32;
   static final int histogramBins = 256; // number of bins in a histogram

   static final CostFunction defaultCostFunction = CostFunction.CORRELATION_RATIO;
   static final InterpolationType defaultInterpolationType = InterpolationType.SINC;

   /**
    * Each regularisation penalty has a default and a maximum, and the constructor accepts a
    * penalty only in the closed range [0, max]: for example 10.0 passes, while 10.5 or -0.1
    * throws.
    */
   static final double membraneEnergyDefault = 0.5;
   static final double membraneEnergyMax = 10.0;
   static final double bendingEnergyDefault = 0.5;
   static final double bendingEnergyMax = 10.0;
   static final double elasticityDefault = 0.5;
   static final double elasticityMax = 10.0;
   static final double divergenceDefault = 0.5;
   static final double divergenceMax = 10.0;

   static final int defaultSampleCount = 16;   // default sample counts in each direction

   /**
    * The constructor also requires an even count, because registerImage integrates
    * integrationSteps / 2 steps on each side of the half-way time 0.5; for example 10 gives 5
    * steps per half, and 7 is rejected.
    */
   static final int minIntegrationSteps = 2;  // minimum number of time steps for the integration
   static final int maxIntegrationSteps = 64; // max number of time steps for the integration

   /**
    * Bounds checked in the constructor when a movie is requested; at least 3 frames means the
    * movie has a start frame, an end frame and at least one frame in between.
    */
   static final int minMovieFrames = 3;   // min number of frames when creating a movie of the transition
   static final int maxMovieFrames = 128; // max number of frames when creating a movie of the transition

   static final int defaultBiasSamples = 16;  // number of samples to use for bias correction

   private final ImageOrganiserFrame organiserFrame; // the organiser frame, to show progress
   /**
    * Never null after construction, because the constructor falls back to this worker; every
    * checkCancelled call and every nested worker goes through this reference.
    */
   private final MonitorWorker parentWorker;         // the parent worker, to enable the worker to be cancelled
   private final ReadableImage fixedImage;           // the fixed image
   /**
    * Iterated in order by doInBackground; each element is registered independently against the
    * same fixed image and mask.
    */
   private ReadableImage[] movingImages;             // the moving images
   private final boolean affinePreRegistration;      // do we perform an affine pre-registration first?
   private final CostFunction costFunction;          // which image cost function to use?
   private final AffineTransform3D affineTransform;  // optional affine transform to apply
   private final boolean multiResolution;            // do we perform the registration at multiple resolutions?
   private final int maxSamples;                     // maximum number of voxels to a side
   private final boolean rescaleIntensities;         // do we rescale the intensities to match the fixed image?
   /**
    * Passed to ThresholdMaskPanel.createMask together with maskSelector and maskFile, and recorded
    * in the audit information.
    */
   private final Double maskThreshold;               // threshold value for creating a mask on the fixed image
   private final MaskBitSet maskSelector;            // mask selector
   private final File maskFile;                      // mask file
   /**
    * Once construction finishes it lies in (0, maxFractionalTolerance]; it is passed to
    * DiffeoDeformation as its stopping criterion.
    */
   private float fractionalTolerance;                // the fractional tolerance to terminate registration with
   private final boolean writeFields;                // write the vector fields to file?
   /**
    * Holds the copied supplied fields when fieldsSupplied is true; otherwise registerImage fills
    * it after the finest resolution, and it is written and closed when writeFields is set.
    */
   private WritableImage vectorFields;               // vector fields to apply
   private final boolean fieldsSupplied;             // were vector fields supplied to apply, rather than computed?
   private final boolean applyInverse;               // if vector fields being applied, apply their inverse
   private final boolean writeRegistered;            // write the registered image to file?
   private final InterpolationType interpolationType;  // type of interpolation
   private final boolean displayResult;              // display the result in the organiser frame
   private final boolean closeAfterWrite;            // close registered image after write?
   /**
    * Not final, because when vector fields are supplied registerImage replaces it with the step
    * count read from those fields, if that count is positive.
    */
   private int integrationSteps;                     // the number of time steps for the integration
   private final double membraneEnergyPenalty;       // penalty to apply for the membrane energy
   private final double bendingEnergyPenalty;        // penalty to apply for the bending energy
   private final double elasticityPenalty;           // penalty to apply for the linear elasticity
   private final double divergencePenalty;           // penalty to apply to the divergence
   private final boolean saveHalfWayImages;          // save half-way images?
   private final boolean saveDeterminantImage;       // save the determinant image?
   /**
    * Rebuilt by registerImage for each moving image; it is closed after writing when
    * saveDeterminantImage is set.
    */
   private WritableImage determinantImage;           // the determinants image
   private final boolean intraSubject;               // for intra-subject registration
   /**
    * A null value means no movie is made; otherwise the constructor has confirmed it lies between
    * minMovieFrames and maxMovieFrames.
    */
   private final Integer movieFrames;                // create a movie?
   private final int maxIterations;                  // maximum number of iterations
   private final boolean biasCorrection;             // do we bias correct the output image?
   /**
    * Drives the diffeomorphic stage through DiffeoDeformation, whereas costFunction is used only
    * for the affine pre-registration.
    */
   private final com.velsavia.apps.diffeoregister.CostFunction costFunctionType; // the cost function type to use
   private final boolean verbose;                    // print extra messages to stdout?

   /**
    * Set by doInBackground before each registerImage call; output file names and the "Registered
    * image" audit entry are built from it.
    */
   private String movingImageName;

   /* Result:
    */
   private WritableImage registeredImage;      // reference to the registered image

   // information about the images:
   private final int nRows, nCols, nSlices;                 // size of fixed image
   /**
    * Stay at 1.0 on any axis whose size the fixed image does not have set; the full-resolution
    * warps and interpolators use these spacings.
    */
   float pixelXSize = 1.0f, pixelYSize = 1.0f, pixelZSize = 1.0f;          // pixel sizes of fixed image


   /**
    * Creates the background worker for diffeomorphic registration.
    *
    * @param fixedImage                 the fixed image to which the moving image(s) are registered.
    * @param movingImages               the moving images.
    * @param affinePreRegistration      do we perform an affine (linear) pre-registration first?
    * @param costFunction               the cost function to use for the affine pre-registration.
    * @param affineTransform            the affine transform to apply, or null.
    * @param rescaleIntensities         scale the intensities of the images before registering.
    * @param maskSelector               the mask to apply to the fixed image, to restrict the moving image(s) warping.
    * @param maskFile                   file from which to read the mask.
    * @param multiResolution            perform the registration at multiple resolutions.
    * @param maxSamples                 maximum number of samples to a side.
    * @param maskThreshold              the mask threshold.
    * @param integrationSteps           the number of time steps for the integration of the differential equations.
    * @param membraneEnergyPenalty      weighting for evaluating membrane energy.
    * @param bendingEnergyPenalty       weighting for evaluating bending energy.
    * @param elasticityPenalty          weighting for evaluating linear elasticity.
    * @param divergencePenalty          weighting for evaluating divergence.
    * @param errorTolerance             the fractional error tolerance for terminating the registration, or null for the default.
    * @param interpolationType          the type of interpolation to use.
    * @param writeFields                write the vector fields to disc?
    * @param preexistingVectorFields    fields to use instead of registering to the fixed image, or null to skip this step.
    * @param applyInverse               if vector fields being applied, apply their inverse.
    * @param writeRegistered            write the registered moving image to file?
    * @param organiserFrame             the organiser frame, if being used.
    * @param parentWorker               the parent worker, or null to use this worker.
    * @param intraSubject               set to true if the images are taken from the same subject, at different times, say.
    * @param movieFrames                number of frames in a movie of the image transition, or null to skip movie generation.
    * @param saveHalfWayImages          save the half-way fixed and moving images?
    * @param saveDeterminantImage       save the Jacobian determinant image?
    * @param biasCorrection             do we bias-correct the output image?
    * @param costFunctionType           the cost function type for the diffeomorphic registration.
    * @param maxIterations              the maximum number of allowed iterations.
    * @param closeAfterWrite            close the registered image after writing?
    * @param verbose                    print verbose output?
    * @throws InvalidImageException     if something wrong with the images.
    * @throws InvalidArgumentException  if a supplied argument is invalid or out of range.
    */
   public DiffeoRegisterWorker(final ReadableImage fixedImage,
                               final ReadableImage[] movingImages,
                               final boolean affinePreRegistration,
                               final CostFunction costFunction,
                               final AffineTransform3D affineTransform,
                               final boolean rescaleIntensities,
                               final MaskBitSet maskSelector,
                               final File maskFile,
                               final boolean multiResolution,
                               final int maxSamples,
                               final Double maskThreshold,
                               final int integrationSteps,
                               final double membraneEnergyPenalty,
                               final double bendingEnergyPenalty,
                               final double elasticityPenalty,
                               final double divergencePenalty,
                               Float errorTolerance,
                               final InterpolationType interpolationType,
                               final boolean writeFields,
                               final ReadableImage preexistingVectorFields,
                               final boolean applyInverse,
                               final boolean writeRegistered,
                               final ImageOrganiserFrame organiserFrame,
                               final MonitorWorker parentWorker,
                               final boolean intraSubject,
                               final Integer movieFrames,
                               final boolean saveHalfWayImages,
                               final boolean saveDeterminantImage,
                               final boolean biasCorrection,
                               final com.velsavia.apps.diffeoregister.CostFunction costFunctionType,
                               final int maxIterations,
                               final boolean closeAfterWrite,
                               final boolean verbose) throws InvalidImageException, InvalidArgumentException
   {
      // Parameter checks follow; each one throws InvalidArgumentException before any work starts,
      // so a constructed worker holds only values inside the checked ranges.
      super(organiserFrame, "DiffeoRegister");

      this.fixedImage = fixedImage;
      this.movingImages = movingImages;

      // check that the interpolation type is implemented
      boolean gooddata = false;
      // Linear scan of the interpolator's supported types; an identity comparison works because
      // InterpolationType values are enum constants.
      InterpolationType[] implementedTypes = VolumeInterpolator.getImplementedInterpolationTypes();
      for (int i = 0; i < implementedTypes.length; i++)
      {
         if (interpolationType == implementedTypes[i])
         {
            gooddata = true;
         }
      }
      if (!gooddata)
      {
         throw new InvalidArgumentException("interpolation with " + interpolationType + " is not implemented");
      }

      // Check fractionalTolerance
      if (errorTolerance != null)
      {
         // Example: 0.05 is accepted, 0.2 exceeds maxFractionalTolerance, and 0 or a negative
         // value fails the second check.
         this.fractionalTolerance = errorTolerance.floatValue();
         if (this.fractionalTolerance > maxFractionalTolerance)
         {
            throw new InvalidArgumentException("a fractional tolerance of greater than " + maxFractionalTolerance + " is not premitted");
         }
         else if (this.fractionalTolerance <= 0)
         {
            throw new InvalidArgumentException("the fractional tolerance must be greater than zero");
         }
      }
      else
      {
         // Used when no tolerance was given, which lets callers pass null for the default of
         // 0.001.
         this.fractionalTolerance = defaultFractionalTolerance;
      }

      // work out whether we're going to display the result after the registration
      this.displayResult = ((organiserFrame != null) &&
              (organiserFrame instanceof ImageRegistrationFrame) &&
              (organiserFrame.getDisplayer() != null) &&
              (organiserFrame.loadResultButton.isSelected()));

      // The fixed image's size fixes the grid of every output image, and registerImage requires
      // the moving image to reach this size before the diffeomorphic stage.
      this.nCols = fixedImage.getNCols();
      this.nRows = fixedImage.getNRows();
      this.nSlices = fixedImage.getNSlices();

      // Each pixel size is read separately; an unset size leaves the field's 1.0 default, so that
      // axis is treated as unit spacing.
      try
      {
         this.pixelXSize = fixedImage.getPixelXSize();
      }
      catch (ParameterNotSetException e)
      {
         // leave at default settings
      }
      try
      {
         this.pixelYSize = fixedImage.getPixelYSize();
      }
      catch (ParameterNotSetException e)
      {
         // leave at default settings
      }
      try
      {
         this.pixelZSize = fixedImage.getPixelZSize();
      }
      catch (ParameterNotSetException e)
      {
         // leave at default settings
      }

      // check fixed and moving images congruent
      RegisterWorker.checkImages(fixedImage, movingImages, organiserFrame, false, true);

      // The affine settings are stored as given; registerImage decides between applying
      // affineTransform and running a pre-registration.
      this.affinePreRegistration = affinePreRegistration;
      this.costFunction = costFunction;
      this.affineTransform = affineTransform;

      // check the number of integration steps:
      if ((integrationSteps < DiffeoRegisterWorker.minIntegrationSteps) ||
          (integrationSteps > DiffeoRegisterWorker.maxIntegrationSteps))
      {
         throw new InvalidArgumentException("number of integration time steps is outside the allowed range [" +
                             DiffeoRegisterWorker.minIntegrationSteps + ".." + DiffeoRegisterWorker.maxIntegrationSteps + "]");
      }
      // The range check has already passed, so only odd counts reach this branch; for example 6 is
      // stored and 5 throws.
      if (integrationSteps % 2 != 0)
      {
         throw new InvalidArgumentException("number of integration time steps must be an even number");
      }
      else
      {
         this.integrationSteps = integrationSteps;
      }
      // The four penalty checks follow the same pattern: a negative value or one above the
      // matching maximum throws, and the value is stored only after it passes.
      if ((membraneEnergyPenalty < 0) || (membraneEnergyPenalty > membraneEnergyMax))
      {
         throw new InvalidArgumentException("invalid membrane energy (" + membraneEnergyPenalty + "): must be between 0 and " + membraneEnergyMax);
      }
      else
      {
         this.membraneEnergyPenalty = membraneEnergyPenalty;
      }
      if ((bendingEnergyPenalty < 0) || (bendingEnergyPenalty > bendingEnergyMax))
      {
         throw new InvalidArgumentException("invalid bending energy (" + bendingEnergyPenalty + "): must be between 0 and " + bendingEnergyMax);
      }
      else
      {
         this.bendingEnergyPenalty = bendingEnergyPenalty;
      }
      if ((elasticityPenalty < 0) || (elasticityPenalty > elasticityMax))
      {
         throw new InvalidArgumentException("invalid linear elasticity (" + elasticityPenalty + "): must be between 0 and " + elasticityMax);
      }
      else
      {
         this.elasticityPenalty = elasticityPenalty;
      }
      if ((divergencePenalty < 0) || (divergencePenalty > divergenceMax))
      {
         throw new InvalidArgumentException("invalid divergence (" + divergencePenalty + "): must be between 0 and " + divergenceMax);
      }
      else
      {
         this.divergencePenalty = divergencePenalty;
      }
      // maxSamples is not range-checked here; registerImage uses it only to cap the power-of-two
      // size at the finest resolution.
      this.multiResolution = multiResolution;
      this.maxSamples = maxSamples;
      this.rescaleIntensities = rescaleIntensities;
      this.maskThreshold = maskThreshold;
      this.maskSelector = maskSelector;
      this.maskFile = maskFile;
      this.interpolationType = interpolationType;
      this.organiserFrame = organiserFrame;
      // Falling back to this worker makes checkCancelled calls work when no parent is given;
      // done() and registerImage also use the comparison parentWorker == this to decide who shows
      // dialogs.
      this.parentWorker = (parentWorker != null) ? parentWorker : this;
      this.closeAfterWrite = closeAfterWrite;
      this.verbose = verbose;

      this.movingImages = movingImages;

      // vector fields to apply, if supplied:
      this.writeFields = writeFields;
      // Supplied fields are copied into a writable image. When fields are supplied, registerImage
      // applies them instead of registering.
      this.fieldsSupplied = (preexistingVectorFields != null);
      // The fields are copied into a writable image so they can be read and later closed by
      // registerImage; an IOException is rethrown as InvalidImageException so the constructor's
      // declared exceptions are unchanged.
      if (preexistingVectorFields != null)
      {
         try
         {
            this.vectorFields = ImageUtils.getWritableImage(preexistingVectorFields);
         }
         catch (IOException e)
         {
            throw new InvalidImageException(e.getMessage(), e);
         }
      }
      else
      {
         this.vectorFields = null;
      }
      this.applyInverse = applyInverse;
      this.writeRegistered = writeRegistered;
      this.saveHalfWayImages = saveHalfWayImages;
      this.saveDeterminantImage = saveDeterminantImage;
      this.intraSubject = intraSubject;

      // The bounds apply only when a movie is requested: 2 frames is too few and 129 is too many,
      // while null skips the check.
      if (movieFrames != null)
      {
         if (movieFrames < DiffeoRegisterWorker.minMovieFrames)
         {
            throw new InvalidArgumentException("invalid number of movie frames (" + movieFrames +
                    "): must be at least " + DiffeoRegisterWorker.minMovieFrames);
         }
         else if (movieFrames > DiffeoRegisterWorker.maxMovieFrames)
         {
            throw new InvalidArgumentException("too many movie frames (" + movieFrames + "); max=" + DiffeoRegisterWorker.maxMovieFrames);
         }
      }
      this.movieFrames = movieFrames;
      this.biasCorrection = biasCorrection;
      this.costFunctionType = costFunctionType;

      // Negative counts and counts above maxIterationsLimit throw; 0 is allowed and makes each
      // resolution run no iteration.
      if (maxIterations < 0)
      {
         throw new InvalidArgumentException("invalid negative maximum number of iterations (" + maxIterations + ")");
      }
      else if (maxIterations > DiffeoRegisterWorker.maxIterationsLimit)
      {
         throw new InvalidArgumentException("invalid maximum number of iterations (" + maxIterations + "): must not be more than " + DiffeoRegisterWorker.maxIterationsLimit);
      }
      this.maxIterations = maxIterations;
   } // end constructor


   /**
    * Where all the work happens!
    *
    * @return An <code>ExitStatus</code> object containing the success or otherwise of the operation.
    */
   @Override
   public ExitStatus doInBackground()
   {
      // Runs one step below normal priority, so normal-priority threads such as the event thread
      // get the processor first during long calculations.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

      if (verbose)
      {
         System.out.println("DiffeoRegister: registering to fixed image " + fixedImage.getSuggestedFileName() + ".");
      }

      try
      {
         // The mask is built once from the fixed image and shared by every moving image;
         // registerImage and iterateRegistration treat a null mask as including all pixels.
         MaskBitSet mask = ThresholdMaskPanel.createMask(
                 this.organiserFrame,
                 "DiffeoRegister",
                 this.fixedImage,
                 this.maskThreshold,
                 this.maskSelector,
                 this.maskFile,
                 false,
                 (Float) null,
                 this.parentWorker,
                 this.verbose);

         // Moving images are processed one after another; any exception or write failure returns
         // at once, so later images in the array are not processed.
         for (ReadableImage movingImage : this.movingImages)
         {
            this.movingImageName = movingImage.getSuggestedFileName();
            // registerImage returns the output image and its result replaces registeredImage, so
            // getRegisteredImage reports only the most recent moving image.
            this.registeredImage = this.registerImage(movingImage, mask);
            if (this.registeredImage != null)
            {
               // write out registered image, if requested:
               try
               {
                  // The output name is the moving image's suggested name with the prefix "r" added
                  // by ImageName.addPrefix.
                  String outFileName = ImageName.addPrefix(this.movingImageName, "r");
                  this.registeredImage.setSuggestedFileName(outFileName);
                  if (this.displayResult)
                  {
                     // The image is loaded into the displayer before any write or close, so
                     // display happens even when closeAfterWrite then releases the image.
                     organiserFrame.getDisplayer().loadImage(this.registeredImage, (ImageLoaderWorker) null);
                  }
                  if (this.writeRegistered)
                  {
                     ImageWriter.write(this.registeredImage,
                                       outFileName,
                                       false,
                                       false);
                     // After closing, the field is set to null, so getRegisteredImage returns null
                     // for an image that was written and closed.
                     if (this.closeAfterWrite)
                     {
                        this.registeredImage.close();
                        this.registeredImage = null;
                     }
                     if (verbose)
                     {
                        System.out.println("DiffeoRegister: registered image saved to " + outFileName);
                     }
                  }
               }
               catch (InvalidImageException | IOException e)
               {
                  // A write failure ends processing with IMAGE_WRITE_ERROR; errorMessage is what
                  // done() later shows in the frame.
                  this.errorMessage = "could not write registered image: " + e.getMessage();
                  return ExitStatus.IMAGE_WRITE_ERROR;
               }
            }
         }
      }
      catch (InvalidImageException e)
      {
         // Each checked exception maps to its own ExitStatus, and errorMessage carries its message
         // for done(); a NotFittedException is reported as a numerical error.
         this.errorMessage = e.getMessage();
         return ExitStatus.INVALID_IMAGE_ERROR;
      }
      catch (NotFittedException nfe)
      {
         this.errorMessage = nfe.getMessage();
         return ExitStatus.NUMERICAL_ERROR;
      }
      catch (InvalidArgumentException e)
      {
         this.errorMessage = e.getMessage();
         return ExitStatus.INVALID_ARGUMENT;
      }
      catch (IOException e)
      {
         this.errorMessage = e.getMessage();
         return ExitStatus.IO_ERROR;
      }
      catch (com.velsavia.util.CancelledException e)
      {
         this.errorMessage = e.getMessage();
         return ExitStatus.CANCELLED_BY_USER;
      }
      catch (InstantiationException e)
      {
         this.errorMessage = e.getMessage();
         return ExitStatus.INTERNAL_ERROR;
      }
      catch (OutOfMemoryError e)
      {
         // A fixed message is stored instead of the error's own; the stack trace is printed only
         // without a frame, since with a frame done() shows errorMessage.
         this.errorMessage = "out of memory";
         if (organiserFrame == null)
         {
            e.printStackTrace(); // so we get a stack trace
                                 // if organiserFrame != null then we get an error message in the GUI
         }
         return ExitStatus.OUT_OF_MEMORY;
      }
      catch (Throwable t)
      {
         // Any other throwable, including the InternalError raised when the affine step fails, is
         // reported to ErrorConsole and becomes INTERNAL_ERROR.
         this.errorMessage = t.getMessage();
         ErrorConsole.report(t);
         return ExitStatus.INTERNAL_ERROR;
      }

      // Reached only if every moving image was registered and, where asked, written without an
      // exception.
      return ExitStatus.NORMAL;
   } // doInBackground()


   /**
    * Registers the moving image to the fixed image.
    *
    * @param movingImage the moving image.
    * @param mask        mask for registration region. May be null, in which case all
    *                    pixels are included.
    */
   private WritableImage registerImage(final ReadableImage movingImage,
                                       final MaskBitSet mask) throws InvalidImageException,
                                                                     NotFittedException,
                                                                     CancelledException,
                                                                     InvalidArgumentException,
                                                                     IOException,
                                                                     InstantiationException
   {
      if (verbose)
      {
         System.out.println("DiffeoRegister: registering image " + movingImage.getSuggestedFileName() + ".");
      }
      // The fixed and moving images are read in their own presentation types, and later steps
      // convert their pixels to float.
      PixelDataType presentationDataType = this.fixedImage.getPresentationPixelDataType();
      PixelDataType movingDataType = movingImage.getPresentationPixelDataType();

      // find intensity scale required to match fixed to moving image
      Histogram fixedHist = new Histogram(this.fixedImage.getPix(), presentationDataType);
      // The two histograms are built only so that fixedHist.match can find a scale between the
      // intensities; they are not used after that.
      Histogram movingHist = new Histogram(movingImage.getPix(), movingDataType);

      // The clip threshold is one tenth of fixedHist.getCumulativeIntensity(0.98f, true); for
      // example, a returned value of 2000 gives a threshold of 200 for the match.
      double clipThresh = fixedHist.getCumulativeIntensity(0.98f, true) / 10.0;
      float intensityScale = 1.0f;
      if (this.rescaleIntensities)
      {
         // The scale is the reciprocal of the match result; for example, a match of 2.0 gives 0.5
         // and halves every moving pixel. Without rescaling the scale stays 1.0, so the later
         // division at the output has no effect.
         intensityScale = 1.0f / fixedHist.match(movingHist, clipThresh);
         if (this.verbose)
         {
            System.out.println("DiffeoRegister: intensity scale=" + intensityScale);
         }
         if (this.organiserFrame != null)
         {
            // This throws CancelledException if the user has cancelled; like every cancellation
            // check in this method, it runs only when a frame is present.
            this.parentWorker.checkCancelled("Intensity scale=" + intensityScale);
            this.organiserFrame.showStatus("intensity scale=" + intensityScale);
         }
      }

      PixelDataType movingDataType32f = PixelDataType.FLOAT;
      // The moving pixels are converted to float and multiplied by intensityScale, so both images
      // enter registration on a comparable intensity scale.
      float[] movingPixels = movingDataType.getPixelsAsFloat(movingImage.getPix(true));
      movingDataType32f.scale(movingPixels, intensityScale);

      // A float-typed writable image of the moving image's class holds the scaled pixels; the rest
      // of the method works on this copy rather than on the caller's image.
      WritableImage registeredMovingImage = ImageUtils.getWritableImage(movingImage,
                                                                        ImageUtils.getWritableImageClass(movingImage.getClass()),
                                                                        movingImage.getNSlices(),
                                                                        PixelDataType.FLOAT);

      String inputImageFileName = movingImage.getSuggestedFileName();
      // The moving image is closed only after its pixels and suggested name have been taken,
      // because both are read from it on the lines above.
      if (this.closeAfterWrite)
      {
         movingImage.close();
      }
      registeredMovingImage.putPix(movingPixels, true);
      registeredMovingImage.setSuggestedFileName(inputImageFileName);

      WritableImage resampledMovingImage = null;
      // inputMovingImage starts as the scaled float copy and is replaced by the affine worker's
      // result if an affine step runs.
      ReadableImage inputMovingImage = registeredMovingImage;
      MaskBitSet resampledMask = null;
      // A single-slice fixed image is handled in 2D, which changes the layout of sampledDims and
      // the size of the Jacobian matrices.
      int dims = (this.nSlices == 1) ? 2 : 3;

      RegisterWorker affineRegWorker = null;
      // With a given transform, the RegisterWorker is built with null transform parameters and
      // this.affineTransform, so it applies the transform instead of searching for one.
      if (this.affineTransform != null) // affine registration already done
      {
         if (this.organiserFrame != null) this.organiserFrame.showStatus("applying affine transform ...");
         affineRegWorker = new RegisterWorker(this.fixedImage,
                                              inputMovingImage,
                                              null,
                                              false,
                                              false, // multiResolution
                                              null, // mask not required here
                                              null, // costFunction
                                              null, // error tolerance
                                              InterpolationType.SINC, // final interpolation type
                                              false, // intraSubject
                                              false,
                                              false,
                                              this.affineTransform,
                                              1.0f,
                                              false,
                                              this.organiserFrame,
                                              this.parentWorker,
                                              this.verbose);
      }
      else if (this.affinePreRegistration ||
               (this.nCols != inputMovingImage.getNCols()) ||
               (this.nRows != inputMovingImage.getNRows()) ||
               (this.nSlices != inputMovingImage.getNSlices()) ||
               differsInPixelSize(this.fixedImage, inputMovingImage)
      )
      {
         // affine pre-registration requested, or the images differ in size, number of slices or pixel size:
         // perform the pre-registration first, with default tolerance:
         if (this.costFunction == null)
         {
            // A pre-registration runs when requested, or when the moving image differs from the
            // fixed image in size, slice count or pixel spacing, because the diffeomorphic stage
            // needs matching grids; it cannot run without a cost function.
            throw new InvalidArgumentException("select to perform an affine pre-registration and cost function");
         }

         TransformParams transformParams;
         boolean multiResolution;
         boolean intraSubject;

         // Intra-subject runs use the transform parameters "TR" at a single resolution; other runs
         // use "A" at multiple resolutions, and the intraSubject flag is passed on to
         // RegisterWorker.
         if (this.intraSubject) // intra-subject registration
         {
            transformParams = new TransformParams("TR"); // use rigid body registration
            multiResolution = false;
            intraSubject = true;
         }
         else // inter-subject registration
         {
            transformParams = new TransformParams("A"); // use basic affine registration
            multiResolution = true;
            intraSubject = false;
         }

         if (this.verbose)
         {
            System.out.println("DiffeoRegister: performing " + (multiResolution ? "multi-resolution" : "single-resolution") + " affine registration ...");
         }
         if (this.organiserFrame != null)
         {
            this.organiserFrame.showStatus("affine registration ...");
            // A progress dialog is opened only when this worker is its own parent; a parent worker
            // is expected to show its own progress.
            if (this.parentWorker == this)
            {
               this.indeterminateMonitor = new IndeterminateProgressMonitor(this.organiserFrame,
                       "Affine pre-registration",
                       "Affine Registering");
            }
         }

         affineRegWorker = new RegisterWorker(this.fixedImage,
                                              inputMovingImage,
                                              transformParams,
                                              false,
                                              multiResolution,
                                              null, // no mask selection
                                              this.costFunction,
                                              null, // use default error tolerance
                                              InterpolationType.SINC, // final interpolation type
                                              intraSubject,
                                              false,
                                              this.writeFields,
                                              null, // no affine transform
                                              1.0f, // no intensity scaling
                                              false,
                                              this.organiserFrame,
                                              this.parentWorker,
                                              this.verbose);
      }

      try
      {
         // execute starts the affine worker on its own thread, and get blocks this background
         // thread until it finishes, so its result is ready before the diffeomorphic stage.
         if (affineRegWorker != null)
         {
            // we're doing a pre-registration first
            affineRegWorker.execute();
            try
            {
               ExitStatus exitStatus = affineRegWorker.get(); // let the worker do it's stuff
               // The affine worker's exit status is turned back into the matching exception, so
               // doInBackground's handlers report it under this worker's status; for example,
               // IO_ERROR becomes IOException and then IO_ERROR.
               switch (exitStatus)
               {
                  case CANCELLED_BY_USER:
                     throw new com.velsavia.util.CancelledException(affineRegWorker.errorMessage);
                  case INVALID_ARGUMENT:
                     throw new InvalidArgumentException(affineRegWorker.errorMessage);
                  case IO_ERROR:
                     throw new IOException(affineRegWorker.errorMessage);
                  case INTERNAL_ERROR:
                     throw new InternalError(affineRegWorker.errorMessage);
                  case NUMERICAL_ERROR:
                     throw new NotFittedException(affineRegWorker.errorMessage);
                  case NON_SPECIFIC_ERROR:
                     throw new InternalError(affineRegWorker.errorMessage);
                  case NORMAL: // OK
                     break;
                  default:
                     throw new InternalError("affine registration failed: " + affineRegWorker.errorMessage);
               }
            }
            catch (InterruptedException | CancellationException e)
            {
               // An interrupted wait or a cancelled affine worker is treated as a user
               // cancellation and reported as CANCELLED_BY_USER.
               throw new com.velsavia.util.CancelledException("interrupted");
            }
            catch (ExecutionException e)
            {
               throw new InternalError(e.getMessage());
            }

            // Later steps use the affine worker's registered image, which must now match the fixed
            // image in size for the check below to pass.
            inputMovingImage = affineRegWorker.getRegisteredImage();

            if (this.organiserFrame != null)
            {
               this.organiserFrame.showStatus("affine registration done");
            }
         }
      }
      finally
      {
         // The finally block closes the affine progress dialog even when the affine step throws,
         // and clears the reference so a later dialog can be opened.
         if (this.indeterminateMonitor != null)
         {
            this.indeterminateMonitor.close();
            this.indeterminateMonitor = null;
         }
      }

      // Warp pair: index 0 holds the fixed warp and index 1 the moving warp, the order
      // iterateRegistration returns and readVectorFields is expected to keep.
      Diffeomorphism[] diffeomorphisms = null;
      if (!this.fieldsSupplied) // performing a full registration:
      {
         // check for consistencies between fixed and moving images
         if (this.nCols != inputMovingImage.getNCols())
         {
            // After any affine step the moving image must match the fixed image in every
            // dimension, because both are resampled to the same sampledDims at each resolution.
            throw new InvalidArgumentException("number of columns for fixed image (" + this.nCols +
                                               ") must be the same as for the moving image (" + inputMovingImage.getNCols() + ")");
         }
         if (this.nRows != inputMovingImage.getNRows())
         {
            throw new InvalidArgumentException("number of rows for fixed image (" + this.nRows +
                                               ") must be the same as for the moving image (" + inputMovingImage.getNRows() + ")");
         }
         if (this.nSlices != inputMovingImage.getNSlices())
         {
            throw new InvalidArgumentException("number of slice for fixed image (" + this.nSlices +
                                               ") must be the same as for the moving image (" + inputMovingImage.getNSlices() + ")");
         }

         // Put up a progress dialog, if necessary:
         if ((this.organiserFrame != null) && (this.parentWorker == this))
         {
            // This progress dialog for the diffeomorphic stage stays open until the end of
            // registerImage.
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.organiserFrame,
                    "Registering ...",
                    "Diffeomorphic Registration");
         }

         if (this.verbose)
         {
            System.out.println("DiffeoRegister: fixed image is " + this.nCols + "x" + this.nRows + "x" + this.nSlices + " pixels.");
         }

         // Find the largest image dimension, and its power of two, limited to the maximum number of samples:
         int maxSize = this.nCols;
         if (this.nRows > maxSize)
         {
            maxSize = this.nRows;
         }
         if (this.nSlices > maxSize)
         {
            maxSize = this.nSlices;
         }
         // The largest side, taken to a power of two by floorPowerOfTwo, is capped at maxSamples;
         // for example, if floorPowerOfTwo gives 256 and maxSamples is 64, the finest resolution
         // uses 64 samples.
         int powerOfTwo = FourierTransform.floorPowerOfTwo(maxSize);
         if (powerOfTwo > this.maxSamples)
         {
            powerOfTwo = this.maxSamples;
         }

         int currentSamples = powerOfTwo;

         if (this.multiResolution) // we'll do the registration at multiple resolutions
         {
            // Multi-resolution starts at min(32, powerOfTwo) and doubles; with powerOfTwo 128 it
            // runs passes at 32, 64 and 128, while single resolution runs only the pass at
            // powerOfTwo.
            currentSamples = Math.min(DiffeoRegisterWorker.multiResolutionSamples, powerOfTwo); // at least one pass
            if (this.verbose)
            {
               System.out.println("DiffeoRegister: multi-resolution registration.");
            }
         }
         else if (this.verbose)
         {
            System.out.println("DiffeoRegister: registering at full resolution.");
         }

         if (this.verbose)
         {
            System.out.println("DiffeoRegister: differential operator has:");
            System.out.println("DiffeoRegister:   membrane energy penalty=" + this.membraneEnergyPenalty);
            System.out.println("DiffeoRegister:   bending energy penalty=" + this.bendingEnergyPenalty);
            System.out.println("DiffeoRegister:   linear elasticity penalty=" + this.elasticityPenalty);
            System.out.println("DiffeoRegister:   divergence penalty=" + this.divergencePenalty);
         }

         // Iterate over all desired resolutions:
         while (currentSamples <= powerOfTwo)
         {
            int[] sampledDims;
            // Dimensions are ordered slowest-varying first: rows then columns in 2D, and slices,
            // rows, columns in 3D.
            if (dims == 2)
            {
               sampledDims = new int[]{this.nRows, this.nCols};
            }
            else
            {
               sampledDims = new int[]{this.nSlices, this.nRows, this.nCols};
            }

            // Each dimension is capped at currentSamples and then replaced by its floorPowerOfTwo
            // if it is not already equal to it; for example, 181 rows at 64 samples becomes 64,
            // while 20 slices stays under 64 and is then reduced by floorPowerOfTwo.
            for (int i = 0; i < sampledDims.length; i++)
            {
               if (sampledDims[i] > currentSamples)
               {
                  sampledDims[i] = currentSamples;
               }
               if (sampledDims[i] != FourierTransform.floorPowerOfTwo(sampledDims[i]))
               {
                  sampledDims[i] = FourierTransform.floorPowerOfTwo(sampledDims[i]);
               }
            }

            if (this.verbose)
            {
               // The size is printed columns first by counting down from dims - 1, the reverse of
               // the storage order.
               System.out.println("DiffeoRegister: resampling images to " + sampledDims[dims - 1] + "x" + sampledDims[dims - 2] + ((dims == 3) ? ("x" + sampledDims[dims - 3]) : "") + " pixels.");
            }

            if (this.organiserFrame != null)
            {
               this.parentWorker.checkCancelled("Resampling to " + sampledDims[dims - 1] + "x" + sampledDims[dims - 2] + ((dims == 3) ? ("x" + sampledDims[dims - 3]) : ""));
               this.organiserFrame.showStatus("resampling ...");
            }
            // Both images are resampled to the same grid with linear interpolation and low-pass
            // subsampling, and the mask is resampled to match, so all three line up pixel for
            // pixel.
            WritableImage fixedResampledImage = ImageUtils.reSample(this.fixedImage,
                                                                    sampledDims,
                                                                    InterpolationType.LINEAR,
                                                                    SubSampleType.LPF,
                                                                    null,
                                                                    false);
            if (this.organiserFrame != null) this.parentWorker.checkCancelled();
            resampledMovingImage = ImageUtils.reSample(inputMovingImage,
                                                       sampledDims,
                                                       InterpolationType.LINEAR,
                                                       SubSampleType.LPF,
                                                       null,
                                                       false);
            if (mask != null)
            {
               if (this.organiserFrame != null) this.parentWorker.checkCancelled();
               resampledMask = mask.resample(sampledDims);
            }
            // The warps from the previous, coarser pass are passed in so each resolution refines
            // the last one; on the first pass they are null.
            diffeomorphisms = this.iterateRegistration(diffeomorphisms,
                                                       fixedResampledImage,
                                                       resampledMovingImage,
                                                       resampledMask,
                                                       dims,
                                                       this.maxIterations);
            // Doubling the sample count ends the loop after the pass at powerOfTwo; for example,
            // after 128 it becomes 256, which is greater than 128.
            currentSamples = 2 * currentSamples; // for the next iteration
         } // current samples <= powerOfTwo

         // build the vector fields image from the diffeomorphisms:
         this.vectorFields = Diffeomorphism.writeVectorFields(resampledMovingImage,
                                                              diffeomorphisms,
                                                              this.integrationSteps);
         // The vector fields come from the warps and grid of the last resolution pass, so they can
         // be written and later applied without re-registering.
         this.addAuditInfo(this.vectorFields);
      }
      else // simply applying previously saved vector fields
      {
         // Supplied vector fields skip the whole resolution loop; only the application steps below
         // run.
         if ((this.organiserFrame != null) && (this.parentWorker == this))
         {
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.organiserFrame,
                    "Applying deformation ...",
                    "Diffeomorphic Registration");
         }
         // A one-element array receives the step count stored in the fields; readVectorFields also
         // takes applyInverse to decide which direction is applied.
         int[] integrationStepsArray = new int[1];
         diffeomorphisms = Diffeomorphism.readVectorFields(this.vectorFields, integrationStepsArray, this.applyInverse);

         // A positive stored count replaces the constructor's value, so the fields are integrated
         // as they were written; otherwise the constructor's count is kept and a warning is shown.
         if (integrationStepsArray[0] > 0)
         {
            this.integrationSteps = integrationStepsArray[0];
         }
         else
         {
            if (this.organiserFrame != null)
            {
               this.organiserFrame.showError(new String[]{"The number of integration time steps could not",
                                                          "be found from the vector fields image.",
                                                          "Using " + this.integrationSteps + " integration time steps"});
            }
            else
            {
               System.err.println("DiffeoRegister: WARNING: number of integration time steps could not be found from the vector fields image.");
               System.err.println("DiffeoRegister: WARNING: using " + this.integrationSteps + " integration time steps.");
            }

         }

      }

      // This is the last cancellation point before the expensive full-resolution integration.
      if (this.organiserFrame != null) this.parentWorker.checkCancelled();

      // Apply deformations to moving image at full resolution :-
      diffeomorphisms[0] =
              new Diffeomorphism(diffeomorphisms[0],
                                 this.nCols,
                                 this.nRows,
                                 this.nSlices,
                                 this.pixelXSize,
                                 this.pixelYSize,
                                 this.pixelZSize,
                                 this.intraSubject);
      // Both warps are rebuilt at the fixed image's full size and pixel spacing from the coarser
      // ones, so the integration below produces one value per fixed-image pixel.
      diffeomorphisms[1] =
              new Diffeomorphism(diffeomorphisms[1],
                                 this.nCols,
                                 this.nRows,
                                 this.nSlices,
                                 this.pixelXSize,
                                 this.pixelYSize,
                                 this.pixelZSize,
                                 this.intraSubject);

      if (this.verbose)
      {
         System.out.print("DiffeoRegister: applying deformation .");
      }
      if (this.organiserFrame != null)
      {
         this.parentWorker.checkCancelled("Deforming image ...");
         this.organiserFrame.showStatus("deforming ...");
      }
      int[] sampledDims;
      if (dims == 2)
      {
         sampledDims = new int[]{this.nRows, this.nCols};
      }
      else
      {
         sampledDims = new int[]{this.nSlices, this.nRows, this.nCols};
      }
      // The moving image is resampled onto the full fixed-image grid; the same resampled image
      // also serves as the first movie frame.
      final ReadableImage resampledInputImage = ImageUtils.reSample(inputMovingImage, // the moving image, after any affine pre-registration
                                                                    sampledDims,
                                                                    InterpolationType.LINEAR,
                                                                    SubSampleType.LPF,
                                                                    null,
                                                                    false);
      if (this.verbose)
      {
         System.out.print(".");
      }
      if (this.organiserFrame != null) this.parentWorker.checkCancelled();

      // Samples the resampled moving image with the fixed image's spacing, returning 0 outside the
      // volume, using the interpolation type chosen by the user.
      VolumeInterpolator interpolator = VolumeInterpolator.getInstance(resampledInputImage.getPix(true),
                                                                       resampledInputImage.getPresentationPixelDataType(),
                                                                       this.nCols,
                                                                       this.nRows,
                                                                       this.nSlices,
                                                                       this.pixelXSize,
                                                                       this.pixelYSize,
                                                                       this.pixelZSize,
                                                                       BoundaryCondition.FIXED,
                                                                       0.0f, // zero boundary value
                                                                       this.interpolationType);
      int nPixels = this.nCols * this.nRows * this.nSlices;
      // Each pixel has a (dims+1)-square Jacobian and inverse Jacobian, set to the identity; in 3D
      // a 256-cubed image needs 16 floats per pixel per array, about 1 GB each, which is where
      // OutOfMemoryError is most likely.
      float[][][] jacobian = new float[nPixels][dims + 1][dims + 1];
      float[][][] inverseJacobian = new float[nPixels][dims + 1][dims + 1];
      for (int p = 0; p < nPixels; p++)
      {
         for (int r = 0; r < dims + 1; r++)
         {
            jacobian[p][r][r] = 1.0f;
            inverseJacobian[p][r][r] = 1.0f;
         }
      }
      // The moving warp carries the moving image from time 0 to the half-way time 0.5 in half the
      // integration steps, writing into the shared Jacobian arrays.
      float[] pixelsMidWay = diffeomorphisms[1].integrateParallel(0.0f, // integrationStartTime
                                                                  0.5f, // integrationEndTime
                                                                  this.integrationSteps / 2,
                                                                  interpolator,
                                                                  jacobian,
                                                                  inverseJacobian,
                                                                  this.parentWorker);
      if (this.verbose)
      {
         System.out.print(".");
      }
      if (this.organiserFrame != null) this.parentWorker.checkCancelled();

      // A new interpolator over the half-way float pixels feeds the second half of the
      // integration.
      interpolator = VolumeInterpolator.getInstance(pixelsMidWay,
                                                    PixelDataType.FLOAT,
                                                    this.nCols,
                                                    this.nRows,
                                                    this.nSlices,
                                                    this.pixelXSize,
                                                    this.pixelYSize,
                                                    this.pixelZSize,
                                                    BoundaryCondition.FIXED,
                                                    0.0f, // zero boundary value
                                                    this.interpolationType);
      // The fixed warp, run backwards from 0.5 to 0, brings the half-way image into the fixed
      // image's frame; the same Jacobian arrays are passed again, so both halves work on them.
      float[] pixels = diffeomorphisms[0].integrateParallel(0.5f, // integrationStartTime
                                                            0.0f, // integrationEndTime
                                                            this.integrationSteps / 2,
                                                            interpolator,
                                                            jacobian,
                                                            inverseJacobian,
                                                            this.parentWorker);
      if (this.verbose)
      {
         System.out.println(". done.");
      }
      if (this.organiserFrame != null) this.parentWorker.checkCancelled();
      // Bias correction changes the warped pixels in place by a median ratio against the fixed
      // image's float pixels, before the output type is chosen.
      if (this.biasCorrection)
      {
         if (this.verbose)
         {
            System.out.print("DiffeoRegister: bias correcting ...");
         }
         if (this.organiserFrame != null)
         {
            this.parentWorker.checkCancelled("Bias correction ...");
            this.organiserFrame.showStatus("bias correcting ...");
         }
         BiasFieldUtils.applyMedianRatio(presentationDataType.getPixelsAsFloat(this.fixedImage.getPix(true)),
                                         pixels, // in and out
                                         this.nCols,
                                         this.nRows,
                                         this.nSlices,
                                         false,
                                         this.parentWorker);
         if (this.verbose)
         {
            System.out.println(" done.");
         }
      }
      if (this.organiserFrame != null) this.parentWorker.checkCancelled();
      PixelDataType registeredMovingImageDataType;
      // With rescaling on, the output stays float on the fixed image's scale; otherwise the pixels
      // are divided by intensityScale, which is 1.0 in that case, and the moving image's own type
      // is restored.
      if (rescaleIntensities)
      {
         registeredMovingImageDataType = PixelDataType.FLOAT;
      }
      else
      {
         PixelDataType.FLOAT.scale(pixels, 1.0f / intensityScale);
         registeredMovingImageDataType = movingDataType;
      }
      // The output takes its geometry from the fixed image and its class from the input moving
      // image, so it overlays the fixed image.
      WritableImage registered = ImageUtils.getWritableImage(this.fixedImage,
                                                             ImageUtils.getWritableImageClass(inputMovingImage.getClass()),
                                                             this.nSlices,
                                                             registeredMovingImageDataType);
      // Intensity rescale settings are copied only for integer output types that support them,
      // since float pixels hold their values directly.
      if (registered.supportsIntensityRescaling() && !registeredMovingImageDataType.isFloatingPointType())
      {
         registered.setIntensityRescale(inputMovingImage.getIntensityRescale());
      }
      this.addAuditInfo(registered);
      // The float pixels are converted to the chosen output type for all nCols × nRows × nSlices
      // pixels before they are stored.
      registered.putPix(PixelDataType.FLOAT.coerce(pixels,
                                                   registeredMovingImageDataType,
                                                   0,
                                                   this.nCols * this.nRows * this.nSlices, // nPixels
                                                   (ComplexMode) null,
                                                   true),
                        true);

      // write the vector fields to disc, if requested:
      if (this.writeFields)
      {
         // The file name is built from the moving image's name with the "_V" suffix; the vector
         // fields are written and then closed.
         if (this.organiserFrame != null)
         {
            this.parentWorker.checkCancelled("Writing deformation ...");
            this.organiserFrame.showStatus("writing deformation ...");
         }
         String vectorFieldsFileName = ImageName.addSuffix(this.movingImageName, DiffeoRegisterWorker.vectorFieldSuffix);

         if (this.organiserFrame != null)
         {
            this.parentWorker.checkCancelled("Saving vector fields ...");
            this.organiserFrame.showStatus("saving fields...");
         }
         this.vectorFields.write(vectorFieldsFileName);
         this.vectorFields.close();
         if (this.verbose)
         {
            System.out.println("DiffeoRegister: vector fields written to " + vectorFieldsFileName);
         }
      }

      // Now calculate the determinant image:
      this.determinantImage = ImageUtils.getWritableImage(this.fixedImage,
                                                           ImageUtils.getWritableImageClass(inputMovingImage.getClass()),
                                                           this.nSlices,
                                                           PixelDataType.FLOAT);
      // The determinant image is always built, whether or not it is saved, so getDeterminantImage
      // can return it.
      this.addAuditInfo(this.determinantImage);

      // Calculate the determinants of the inverse Jacobians:
      final float[] determinants = new float[nPixels];
      // Only the top-left dims × dims block of each inverse Jacobian is used; for example, a 2D
      // block [[1.2, 0], [0, 1.0]] gives a determinant of 1.2.
      float[][] mat = new float[dims][dims];
      for (int vx = 0; vx < nPixels; vx++)
      {
         for (int i = 0; i < dims; i++)
         {
            for (int j = 0; j < dims; j++)
            {
               mat[i][j] = inverseJacobian[vx][i][j];
            }
         }
         determinants[vx] = MatrixUtils.determinant(mat);
      }
      // interpolate to float image pixels:
      float[] detPixels = (float[])this.interpolateToPixelData(determinants,
                                                               this.nCols,
                                                               this.nRows,
                                                               this.nSlices,
                                                               this.pixelXSize,
                                                               this.pixelYSize,
                                                               this.pixelZSize,
                                                               PixelDataType.FLOAT, // pixelType
                                                               InterpolationType.LINEAR);
      // The determinants are already on the fixed grid, so interpolateToPixelData samples them at
      // the fixed image's own pixel positions and stores them as float.
      this.determinantImage.putPix(detPixels, true);

      // Saving is optional; when it happens the determinant image is closed afterwards.
      if (this.saveDeterminantImage)
      {
         String determinantsFileName = ImageName.addSuffix(this.movingImageName, DiffeoRegisterWorker.determinantSuffix);
         if (this.verbose)
         {
            System.out.print("DiffeoRegister: saving Jacobian determinant image to " + determinantsFileName + " ...");
         }

         if (this.organiserFrame != null)
         {
            this.parentWorker.checkCancelled("Saving determinants image ...");
            this.organiserFrame.showStatus("saving determinants...");
         }
         this.determinantImage.write(determinantsFileName);
         this.determinantImage.close();
         if (this.verbose)
         {
            System.out.println(" done.");
         }
      }

      // save the midway images, if requested:
      if (this.saveHalfWayImages)
      {
         // The half-way images get the "hw" prefix: one version of the fixed image and one of the
         // moving image, both warped to the half-way time.
         String halfWayFixedFilename = ImageName.addPrefix(this.fixedImage.getSuggestedFileName(), "hw");
         if (this.verbose)
         {
            System.out.print("DiffeoRegister: saving half-way fixed image to " + halfWayFixedFilename + " ...");
         }
         if (this.organiserFrame != null)
         {
            this.parentWorker.checkCancelled("Saving half-way images ...");
            this.organiserFrame.showStatus("saving half-way images ...");
         }
         // The fixed image is carried from 0 to 0.5 by the fixed warp with linear interpolation;
         // null Jacobian arrays mean no Jacobian is tracked for this pass.
         float integrationStartTime = 0.0f;
         float integrationEndTime = 0.5f;
         interpolator = VolumeInterpolator.getInstance(this.fixedImage.getPix(true),
                                                       presentationDataType,
                                                       this.nCols,
                                                       this.nRows,
                                                       this.nSlices,
                                                       this.pixelXSize,
                                                       this.pixelYSize,
                                                       this.pixelZSize,
                                                       BoundaryCondition.FIXED,
                                                       0.0f, // zero boundary value
                                                       InterpolationType.LINEAR);
         pixels = diffeomorphisms[0].integrateParallel(integrationStartTime,
                                                       integrationEndTime,
                                                       this.integrationSteps / 2,
                                                       interpolator,
                                                       null, // no jacobians required
                                                       null,
                                                       this.parentWorker);
         // Built as a writable image from the fixed image, then given the warped pixels converted
         // to its presentation type.
         WritableImage halfWayFixed = ImageUtils.getWritableImage(this.fixedImage);
         halfWayFixed.putPix(PixelDataType.FLOAT.coerce(pixels,
                                                        halfWayFixed.getPresentationPixelDataType(),
                                                        true),
                             true);
         this.addAuditInfo(halfWayFixed);
         halfWayFixed.write(halfWayFixedFilename);
         halfWayFixed.close();
         String halfWayMovingFilename = ImageName.addPrefix(this.movingImageName, "hw");
         if (this.verbose)
         {
            System.out.println(" done.");
            System.out.print("DiffeoRegister: saving half-way moving image to " + halfWayMovingFilename + " ...");
         }
         if (this.organiserFrame != null) this.parentWorker.checkCancelled();
         // The half-way moving image is sampled from inputMovingImage at its own size and spacing,
         // with unset spacings defaulting to 1.0, rather than from the resampled copy.
         int origNCols = inputMovingImage.getNCols();
         int origNRows = inputMovingImage.getNRows();
         int origNSlices = inputMovingImage.getTotalNSlices();
         float origPixelXSize = 1.0f;
         float origPixelYSize = 1.0f;
         float origPixelZSize = 1.0f;
         try
         {
            origPixelXSize = inputMovingImage.getPixelXSize();
         }
         catch (ParameterNotSetException e)
         {
            // keep going
         }
         try
         {
            origPixelYSize = inputMovingImage.getPixelYSize();
         }
         catch (ParameterNotSetException e)
         {
            // keep going
         }
         try
         {
            origPixelZSize = inputMovingImage.getPixelZSize();
         }
         catch (ParameterNotSetException e)
         {
            // keep going
         }

         interpolator = VolumeInterpolator.getInstance(inputMovingImage.getPix(true),
                                                       inputMovingImage.getPresentationPixelDataType(),
                                                       origNCols,
                                                       origNRows,
                                                       origNSlices,
                                                       origPixelXSize,
                                                       origPixelYSize,
                                                       origPixelZSize,
                                                       BoundaryCondition.FIXED,
                                                       0.0f, // zero boundary value
                                                       this.interpolationType);
         // The moving warp carries the moving image to 0.5; interpolateToPixelData then maps the
         // result onto the fixed image's grid and pixel type.
         pixels = diffeomorphisms[1].integrateParallel(integrationStartTime,
                                                       integrationEndTime,
                                                       this.integrationSteps / 2,
                                                       interpolator,
                                                       null, // no jacobians needed
                                                       null,
                                                       this.parentWorker);
         WritableImage halfWayMoving = ImageUtils.getWritableImage(this.fixedImage);
         halfWayMoving.putPix(interpolateToPixelData(pixels,
                                                     origNCols,
                                                     origNRows,
                                                     origNSlices,
                                                     origPixelXSize,
                                                     origPixelYSize,
                                                     origPixelZSize,
                                                     halfWayMoving.getPresentationPixelDataType(),
                                                     this.interpolationType),
                              true);
         this.addAuditInfo(halfWayMoving);
         halfWayMoving.write(halfWayMovingFilename);
         halfWayMoving.close();
         if (this.verbose)
         {
            System.out.println(" done.");
         }
      }
      // save the movie image, if requested:
      if (this.movieFrames != null)
      {
         // The movie name uses the "_Movie" suffix; the movie holds movieFrames volumes from the
         // moving image to the registered result.
         String movieFileName = ImageName.addSuffix(this.movingImageName, "_Movie");

         if (this.verbose)
         {
            System.out.print("DiffeoRegister: saving transition movie image to " + movieFileName + " ...");
         }
         if (this.organiserFrame != null)
         {
            this.parentWorker.checkCancelled("Saving movie ...");
            this.organiserFrame.showStatus("saving movie...");
         }
         // The movie is a 4D float image of size frames × slices × rows × cols, built from the
         // input moving image.
         final WritableImage movieImage = ImageUtils.getWritableImage(inputMovingImage, // image
                                                                      ImageUtils.getWritableImageClass(inputMovingImage.getClass()),
                                                                      4, // number of dimensions
                                                                      new int[]{this.movieFrames, this.nSlices, this.nRows, this.nCols}, // dimensions
                                                                      PixelDataType.FLOAT);
         this.addAuditInfo(movieImage);
         // Frames are evenly spaced in time; for example, 5 frames give deltaTau = 0.25.
         float deltaTau = 1.0f / (float)(this.movieFrames - 1);
         float integrationEnd = 0.0f;
         int movieImageSliceIndex = 0;

         // Frame 0 is the resampled moving image unchanged; each later frame is warped from the
         // previous frame's pixels.
         pixels = resampledInputImage.getPresentationPixelDataType().getPixelsAsFloat(resampledInputImage.getPix(true));
         Object slicePixels = PixelDataType.FLOAT.getPixels(null,
                                                            this.nCols * this.nRows);
         for (int frameIndex = 0; frameIndex < this.movieFrames; frameIndex++)
         {
            if (this.organiserFrame != null)
            {
               this.parentWorker.checkCancelled("Saving movie ...");
            }
            if (frameIndex > 0)
            {
               interpolator = VolumeInterpolator.getInstance(pixels,
                                                             PixelDataType.FLOAT,
                                                             this.nCols,
                                                             this.nRows,
                                                             this.nSlices,
                                                             this.pixelXSize,
                                                             this.pixelYSize,
                                                             this.pixelZSize,
                                                             BoundaryCondition.FIXED,
                                                             0.0f, // zero boundary value
                                                             InterpolationType.LINEAR);
               // Before 0.5 the moving warp goes forward, and after that the fixed warp goes
               // backward. With 5 frames: frame 1 integrates the moving warp 0→0.25, frame 2
               // 0.25→0.5, frame 3 the fixed warp 0.5→0.25, and frame 4 0.25→0, which matches the
               // registered image.
               if (integrationEnd < 0.5)
               {
                  pixels = diffeomorphisms[1].integrateParallel(integrationEnd,
                                                                integrationEnd + deltaTau, // integration end
                                                                1, // integration steps
                                                                interpolator,
                                                                jacobian,
                                                                inverseJacobian,
                                                                this.parentWorker);
               }
               else
               {
                  pixels = diffeomorphisms[0].integrateParallel(1.0f - integrationEnd,
                                                                1.0f - integrationEnd - deltaTau, // integration end
                                                                1, // integration steps
                                                                interpolator,
                                                                jacobian,
                                                                inverseJacobian,
                                                                this.parentWorker);
               }
            }
            // Each frame's slices are copied into the 4D image at a running index, so frame f,
            // slice s lands at f × nSlices + s.
            for (int slice = 0; slice < this.nSlices; slice++)
            {
               slicePixels = PixelDataType.FLOAT.copyPixels(pixels,
                                                            slice * this.nCols * this.nRows,
                                                            slicePixels);
               movieImage.putSlice(slicePixels, movieImageSliceIndex++);
            }
            // The time advances only after an integration has run, so frame 0 leaves
            // integrationEnd at 0 and frame 1 starts from time 0.
            if (frameIndex > 0)
            {
               integrationEnd += deltaTau;
            }
         }
         movieImage.write(movieFileName);
         movieImage.close();
         if (this.verbose)
         {
            System.out.println(" done.");
         }
      }

      // The progress dialog opened for the diffeomorphic stage or for applying the fields is
      // closed here, on the normal path only.
      if (this.indeterminateMonitor != null) this.indeterminateMonitor.close();
      return registered;
   } // end registerImage()


   /**
    * Returns the output for the last moving image processed, or null if it was closed after
    * writing.
    */
   public WritableImage getRegisteredImage()
   {
      return this.registeredImage;
   }


   /**
    * Returns the determinant image from the last registerImage call; it has already been closed if
    * it was saved.
    */
   public WritableImage getDeterminantImage()
   {
      return this.determinantImage;
   }


   /**
    * Returns either the supplied fields or the fields computed for the last moving image.
    */
   public ReadableImage getVectorFields()
   {
      return this.vectorFields;
   }


   /**
    * Iterates the registration at a given resolution.
    *
    * @param diffeomorphisms the existing diffeomorphisms - null if first iteration
    * @param fixedImage      the fixed image
    * @param movingImage     the moving image
    * @param mask            mask for registration region. May be null, in which case all
    *                        pixels are included.
    * @param dims            2 for a 2D image, 3 for a 3D image
    * @param maxIterations   the maximum number of iterations
    * @return the new diffeomorphisms
    * @throws NotConvergedException if the registration failed to converge.
    * @throws CancelledException    if the registration was cancelled.
    * @throws InvalidImageException if the pixels of an image cannot be read.
    */
   private Diffeomorphism[] iterateRegistration(final Diffeomorphism[] diffeomorphisms,
                                                final ReadableImage fixedImage,
                                                final ReadableImage movingImage,
                                                final MaskBitSet mask,
                                                final int dims,
                                                final int maxIterations)
           throws NotConvergedException,
                  com.velsavia.util.CancelledException,
                  InstantiationException, InvalidImageException
   {
      // Called once per resolution; the images it receives are already resampled, so their size
      // and spacing differ from the full-size fields.
      if (this.organiserFrame != null)
      {
         this.organiserFrame.showStatus("starting diffeomorphic registration ...");
      }

      // The size comes from the resampled fixed image, not from the worker's full-size nCols,
      // nRows and nSlices.
      int nCols = fixedImage.getNCols();
      int nRows = fixedImage.getNRows();
      int nSlices = fixedImage.getNSlices();
      int nPixels = nCols * nRows * nSlices;

      float pixelXSize = 1.0f;
      try
      {
         pixelXSize = fixedImage.getPixelXSize();
      }
      catch (ParameterNotSetException e)
      {
         // keep default setting
      }
      float pixelYSize = 1.0f;
      try
      {
         pixelYSize = fixedImage.getPixelYSize();
      }
      catch (ParameterNotSetException e)
      {
         // keep default setting
      }
      float pixelZSize = 1.0f;
      try
      {
         pixelZSize = fixedImage.getPixelZSize();
      }
      catch (ParameterNotSetException e)
      {
         // keep default setting
      }

      // A new MomentaSolver is built for each resolution, because it needs the grid size and
      // spacing as well as the four penalties.
      MomentaSolver pdes = new MomentaSolver(this.membraneEnergyPenalty,
                                             this.bendingEnergyPenalty,
                                             this.elasticityPenalty,
                                             this.divergencePenalty,
                                             nCols,
                                             nRows,
                                             nSlices,
                                             pixelXSize,
                                             pixelYSize,
                                             pixelZSize);

      float[] fixedPixels = fixedImage.getPresentationPixelDataType().getPixelsAsFloat(fixedImage.getPix(true));
      float[] movingPixels = movingImage.getPresentationPixelDataType().getPixelsAsFloat(movingImage.getPix(true));

      // Computes the mean squared difference over the masked pixels as a starting value; for
      // example, differences of 2 and 4 give (4 + 16) / 2 = 10. If the mask selects no pixel this
      // is 0.0 / 0.0, which is NaN.
      int nInMask = 0;
      double sumSquare = 0.0;
      for (int pixelIndex = 0; pixelIndex < nPixels; pixelIndex++)
      {
         if ((mask == null) || mask.get(pixelIndex))
         {
            sumSquare += (fixedPixels[pixelIndex] - movingPixels[pixelIndex]) * (fixedPixels[pixelIndex] - movingPixels[pixelIndex]);
            nInMask++;
         }
      }

      // The previous resolution's warps, or null on the first pass, are passed in along with the
      // float pixels, the mask, the solver and the tolerance; the new warps are read from its
      // fixedWarp and movingWarp fields.
      DiffeoDeformation diffeoDeformation =
              new DiffeoDeformation(diffeomorphisms,
                                    fixedPixels, // Input data
                                    movingPixels, // model
                                    mask, // data mask: may be null
                                    nCols,
                                    nRows,
                                    nSlices,
                                    this.integrationSteps,
                                    this.fractionalTolerance,
                                    this.intraSubject,
                                    pixelXSize,
                                    pixelYSize,
                                    pixelZSize,
                                    pdes, // differential operator manager
                                    this.biasCorrection,
                                    this.costFunctionType,
                                    sumSquare / (double)nInMask);

      int iteration = 0;
      boolean isConverged = false;

      if (this.verbose)
      {
         System.out.println("DiffeoRegister: initial " + this.costFunctionType.toString() + "=" +
                                    LocaleIndependentFormats.FOUR_DP_FORMAT.format(diffeoDeformation.getLastCost()));
      }
      String lastVerboseOutput = "";

      // Each pass calls isConverged with the current count and then reads the last cost; the loop
      // stops at maxIterations or once convergence is reported, and the converging pass is
      // counted.
      while ((iteration < maxIterations) && !isConverged)
      {
         isConverged = diffeoDeformation.isConverged(iteration);
         float lastCost = diffeoDeformation.getLastCost();
         // A NaN cost ends registration at once with NotConvergedException, rather than carrying
         // NaN pixels into the later steps.
         if (Float.isNaN(lastCost))
         {
            if (this.verbose)
            {
               System.out.println();
            }
            throw new NotConvergedException("failed to converge - try increasing regularisation");
         }

         if (this.verbose)
         {

            // delete the text already printed
            for (int i = 0; i < lastVerboseOutput.length(); i++)
            {
               // Backspaces erase the previous progress text, so on a terminal the iteration count
               // and cost update on one line.
               System.out.print("\b");
            }
            lastVerboseOutput =
                    "DiffeoRegister: iter " + (iteration + 1) + ", " +
                            this.costFunctionType.toString() + "=" +
                    LocaleIndependentFormats.FOUR_DP_FORMAT.format(lastCost) +
                            " ";

            System.out.print(lastVerboseOutput);
         }
         if (this.organiserFrame != null)
         {
            this.parentWorker.checkCancelled("Iteration " + (iteration + 1));
            this.organiserFrame.showStatus("registering ...");
         }
         iteration++;
      } // end of iteration loop

      if (this.verbose)
      {
         for (int i = 0; i < lastVerboseOutput.length(); i++)
         {
            System.out.print("\b");
         }
         System.out.println(
                 "DiffeoRegister: after " + iteration + " iterations, final " + this.costFunctionType.toString() + "=" +
                 LocaleIndependentFormats.FOUR_DP_FORMAT.format(diffeoDeformation.getLastCost()));
      }

      // The fixed warp goes first and the moving warp second; registerImage relies on this order
      // at indices 0 and 1.
      return new Diffeomorphism[]{diffeoDeformation.fixedWarp, diffeoDeformation.movingWarp};
   } // iterateRegistration()


   /**
    * Reports a pixel-size mismatch, which in registerImage forces an affine pre-registration; a
    * size not set on either image counts as 1.0.
    */
   private boolean differsInPixelSize(final ReadableImage fixedImage,
                                      final ReadableImage movingImage)
   {
      float fixedImagePixelXSize = 1.0f;
      float movingImagePixelXSize = 1.0f;
      float fixedImagePixelYSize = 1.0f;
      float movingImagePixelYSize = 1.0f;
      float fixedImagePixelZSize = 1.0f;
      float movingImagePixelZSize = 1.0f;
      try
      {
         fixedImagePixelXSize = fixedImage.getPixelXSize();
      }
      catch (ParameterNotSetException e)
      {
         // use default settings
      }
      try
      {
         movingImagePixelXSize = movingImage.getPixelXSize();
      }
      catch (ParameterNotSetException e)
      {
         // use default settings
      }
      try
      {
         fixedImagePixelYSize = fixedImage.getPixelYSize();
      }
      catch (ParameterNotSetException e)
      {
         // use default settings
      }
      try
      {
         movingImagePixelYSize = movingImage.getPixelYSize();
      }
      catch (ParameterNotSetException e)
      {
         // use default settings
      }
      try
      {
         fixedImagePixelZSize = fixedImage.getPixelZSize();
      }
      catch (ParameterNotSetException e)
      {
         // use default settings
      }
      try
      {
         movingImagePixelZSize = movingImage.getPixelZSize();
      }
      catch (ParameterNotSetException e)
      {
         // use default settings
      }

      // Each axis is compared by its relative difference from the fixed size; for example, fixed
      // 1.0 with moving 1.0005 gives 0.0005 and counts as equal, while 1.002 gives 0.002 and
      // counts as different.
      return ((Math.abs(fixedImagePixelXSize - movingImagePixelXSize) / fixedImagePixelXSize) > 0.001) ||
              ((Math.abs(fixedImagePixelYSize - movingImagePixelYSize) / fixedImagePixelYSize) > 0.001) ||
              ((Math.abs(fixedImagePixelZSize - movingImagePixelZSize) / fixedImagePixelZSize) > 0.001);
   } // differsInPixelSize()


   /**
    * Interpolates float volume to pixels of desired type, at same size as fixed image.
    */
   private Object interpolateToPixelData(float[] pix,
                                         int origNCols,
                                         int origNRows,
                                         int origNSlices,
                                         float origPixelXSize,
                                         float origPixelYSize,
                                         float origPixelZSize,
                                         PixelDataType pixelType,
                                         InterpolationType interpolationType) throws InstantiationException
   {
      // The source grid is described by the given size and spacing, which may differ from the
      // fixed image's; points outside it read 0.
      VolumeInterpolator interpolator = VolumeInterpolator.getInstance(pix,
                                                                       PixelDataType.FLOAT,
                                                                       origNCols,
                                                                       origNRows,
                                                                       origNSlices,
                                                                       origPixelXSize,
                                                                       origPixelYSize,
                                                                       origPixelZSize,
                                                                       BoundaryCondition.FIXED,
                                                                       0.0f, // zero boundary value
                                                                       interpolationType);
      // Each point takes three floats (x, y, z), one point per fixed-image pixel.
      float[] points = new float[this.nCols * this.nRows * this.nSlices * 3];
      int pointIndex = 0;
      // Coordinates start at ROI.pixPosToMm(0.5, n, size) on each axis and advance by one pixel
      // size, with x changing fastest, so the output order matches slice, row, column pixel
      // storage.
      float z = (float)ROI.pixPosToMm(0.5, this.nSlices, this.pixelZSize);
      for (int slice = 0; slice < this.nSlices; slice++)
      {
         float y = (float)ROI.pixPosToMm(0.5, this.nRows, this.pixelYSize);
         for (int row = 0; row < this.nRows; row++)
         {
            float x = (float)ROI.pixPosToMm(0.5, this.nCols, this.pixelXSize);
            for (int col = 0; col < this.nCols; col++)
            {
               points[3 * pointIndex] = x;
               points[3 * pointIndex + 1] = y;
               points[3 * pointIndex + 2] = z;
               pointIndex++;
               x += this.pixelXSize;
            }
            y += this.pixelYSize;
         }
         z += this.pixelZSize;
      }
      float[] interpolatedPixels = interpolator.interpolate(points, null);
      // The interpolated float values are converted to the requested pixel type, which is why the
      // method returns Object.
      return PixelDataType.FLOAT.coerce(interpolatedPixels, pixelType, true);
   } // interpolateToPixelData()


   @Override
   public void done()
   {
      // The worker is removed from the frame's action list whether it finished, failed or was
      // cancelled.
      if (this.organiserFrame != null)
      {
         this.organiserFrame.showStatus("registration done");
         // delete this worker (even if we've been cancelled)
         this.organiserFrame.removeActionWorker(this);
      }
      super.done();

      // Errors are shown only for a run that was not cancelled, has an error message and has a
      // frame; the dialog appears only when this worker is its own parent.
      if (!this.isCancelled() && // ordinary end
          (this.errorMessage != null) && // error message set
          (this.organiserFrame != null)) // not running from the command-line
      {
         // deal with errors that the user should know about:
         this.organiserFrame.showStatus(this.errorMessage);
         if (this.parentWorker == this)
            this.organiserFrame.showError(this.errorMessage);
         // otherwise the parent will tell the user
      }

   } // done()

   /**
    * Appends all the relevant processing information as user-version tags in the header of a DiffeoRegister image.
    *
    * @param image the image to append the auditing information to.
    *
    * @throws IOException if there was a problem appending the audit info.
    */
   void addAuditInfo(final WritableImage image) throws IOException
   {
      // Every image written by this worker gets these vendor and build entries first.
      image.appendAuditInfo("Vendor", "Example_Imaging_Company");
      image.appendAuditInfo("Build version", Build.getVersion());

      image.appendAuditInfo("Program that created this image", "DiffeoRegister");

      // Uses the name of the moving image being processed, so the audit entries differ for each
      // moving image in the batch.
      image.appendAuditInfo("Registered image", this.movingImageName);
      image.appendAuditInfo("Registered to", this.fixedImage.getSuggestedFileName());

      // Which branch is taken depends on whether vector fields were supplied. Registration
      // parameters are written only when they were computed here.
      if (this.fieldsSupplied)
      {
         image.appendAuditInfo("Vector fields applied", this.vectorFields.getSuggestedFileName());
      }
      else
      {
         // A given affine transform is recorded as its string form; otherwise the entry records
         // whether a pre-registration was requested.
         if (this.affineTransform != null)
         {
            image.appendAuditInfo("Affine transform applied", this.affineTransform.toString());
         }
         else
         {
            image.appendAuditInfo("Affine pre-registration", Boolean.toString(this.affinePreRegistration));
         }

         image.appendAuditInfo("Multi-resolution registration", Boolean.toString(this.multiResolution));
         image.appendAuditInfo("Max. number of samples", Integer.toString(this.maxSamples));
         image.appendAuditInfo("Fractional tolerance", Float.toString(this.fractionalTolerance));
         image.appendAuditInfo("Membrane energy penalty", Double.toString(this.membraneEnergyPenalty));
         image.appendAuditInfo("Bending energy penalty", Double.toString(this.bendingEnergyPenalty));
         image.appendAuditInfo("Linear elasticity penalty", Double.toString(this.elasticityPenalty));
         image.appendAuditInfo("Divergence penalty", Double.toString(this.divergencePenalty));
         image.appendAuditInfo("Intra-subject registration", Boolean.toString(this.intraSubject));
         image.appendAuditInfo("Bias correction", Boolean.toString(this.biasCorrection));
         image.appendAuditInfo("Cost function", this.costFunctionType.toString());
         image.appendAuditInfo("Maximum number of iterations", Integer.toString(this.maxIterations));
         // Mask threshold, selector and file are recorded by the shared mask-audit helper, in the
         // same form other workers use.
         DynamicMaskSelectorWorker.appendMaskAuditInfo(image,
                                                       this.maskThreshold,
                                                       this.maskSelector,
                                                       this.maskFile);
      }
      // Written in both branches; with supplied fields it records the count read from those
      // fields, if one was found.
      image.appendAuditInfo("Number of integration steps", Integer.toString(this.integrationSteps));
      image.appendAuditInfo("Final interpolation type", this.interpolationType.toString());
      image.appendAuditInfo("Rescale intensities", Boolean.toString(this.rescaleIntensities));
   } // end addAuditInfo() method

} // class DiffeoRegisterWorker
