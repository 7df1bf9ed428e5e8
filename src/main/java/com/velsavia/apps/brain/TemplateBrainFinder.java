package com.velsavia.apps.brain;

import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Template-based brain extraction class.  This class performs template-based skull stripping on brain MRIs
 * by registering a template image and its brain mask to the image.
 */
public class TemplateBrainFinder extends BrainFinderWorker {
  /**
   * The registration tolerance.
   */
  private static final float registrationTolerance = 0.005F;

  /**
   * The maximum number of samples to a side to use in the diffeomorphic registration.
   */
  private static final int maxSamples = 32;

  /**
   * The number of integration time steps to use in the diffeomorphic registration.
   */
  private static final int integrationSteps = 2;

  /**
   * The maximum number of iterations to use in the diffeomorphic registration.
   */
  private static final int maxIterations = 150;

  /**
   * The membrane energy weighting to use in the diffeomorphic registration.
   */
  private static final double membraneEnergyPenalty = 0.1D;

  /**
   * The bending energy weighting to use in the diffeomorphic registration.
   */
  private static final double bendingEnergyPenalty = 1.0D;

  /**
   * The linear elasticity weighting to use in the diffeomorphic registration.
   */
  private static final double elasticityPenalty = 1.0D;

  /**
   * The divergence weighting to use in the diffeomorphic registration.
   */
  private static final double divergencePenalty = 0.1D;

  /**
   * The template image that is registered to the input MRI.
   */
  private ReadableImage templateImage = null;

  /**
   * The mask in the space of the template image that defines the region where the brain is.
   */
  private ReadableImage brainMask = null;

  // Methods

  /**
   * Constructor, specifying everything explicitly.
   *
   * @param image             The image to stripped.
   * @param outputFile        the file to write the stripped image to.
   * @param registrationImage the template to register with the input image
   * @param brainMaskImage    a mask in the space of the registration image that defines the region where the brain is
   * @param verbose           true to produce verbose output.
   * @param speedUp           true to speed up the algorithm.
   * @param writeVrml         true to write a VRML file displaying the brain surface.
   * @throws InvalidImageException    if the brain mask does not have the same dimensions as the template.
   * @throws InvalidArgumentException if the input parameters are invalid.
   * @throws AlreadyProcessedException if the image appears to have already been processed by this program
   */
  TemplateBrainFinder(final ReadableImage image,
                      final File outputFile,
                      final ReadableImage registrationImage,
                      final ReadableImage brainMaskImage,
                      final boolean verbose,
                      final boolean speedUp,
                      final boolean writeVrml)
          throws InvalidImageException,
          AlreadyProcessedException,
          InvalidArgumentException {
    // Command-line path: with no organiser, viewer or worker, this finder is its own progress
    // owner, no progress dialogs are shown, and ROIs are found largest first.
    this(null,          // no image organiser frame
            null,          // no Image viewer
            null,          // no worker for progress owner
            image,
            outputFile,
            registrationImage,
            brainMaskImage,
            verbose,
            speedUp,
            false,              // find ROIs largest first
            writeVrml);
  }


  /**
   * Constructor with an image organiser frame.
   *
   * @param organiserFrame    the frame for displaying images, or null if none.
   * @param image             the image to stripped.
   * @param outputFile        the file to write the stripped image to.
   * @param registrationImage the template to register with the input image
   * @param brainMaskImage    a mask in the space of the registration image that defines the region where the brain is
   * @param verbose           true to produce verbose output.
   * @param speedUp           true to speed up the algorithm.
   * @throws InvalidImageException    if the brain mask does not have the same dimensions as the template.
   * @throws InvalidArgumentException if the input parameters are invalid
   * @throws AlreadyProcessedException if the image appears to have already been processed by this program
   */
  TemplateBrainFinder(final ImageOrganiserFrame organiserFrame,
                      final ReadableImage image,
                      final File outputFile,
                      final ReadableImage registrationImage,
                      final ReadableImage brainMaskImage,
                      final boolean verbose,
                      final boolean speedUp)
          throws InvalidImageException,
          AlreadyProcessedException,
          InvalidArgumentException {
    // Same as the full constructor but with no viewer and no worker; VRML output is always off on
    // this path.
    this(organiserFrame,
            null,          // no Image viewer
            null,          // no worker for progress owner
            image,
            outputFile,
            registrationImage,
            brainMaskImage,
            verbose,
            speedUp,
            false,              // find ROIs largest first
            false);             // don't write VRML
  }

  /**
   * Constructor with an image viewer.
   *
   * @param organiserFrame    the frame for displaying images, or null if none.
   * @param imageViewer       the image viewer to display images, or null if none.
   * @param imageToBeViewed   the image to be stripped.
   * @param registrationImage the template to register with the input image
   * @param brainMaskImage    a mask in the space of the registration image that defines the region where the brain is
   * @param verbose           true to produce verbose output.
   * @param speedUp           true to speed up the algorithm.
   * @throws InvalidImageException    if the brain mask does not have the same dimensions as the template.
   * @throws InvalidArgumentException if the input parameters are invalid.
   * @throws AlreadyProcessedException if the image appears to have already been processed by this program
   */
  TemplateBrainFinder(final ImageOrganiserFrame organiserFrame,
                      final ImageViewer imageViewer,
                      final ReadableImage imageToBeViewed,
                      final ReadableImage registrationImage,
                      final ReadableImage brainMaskImage,
                      final boolean verbose,
                      final boolean speedUp)
          throws InvalidImageException,
          AlreadyProcessedException,
          InvalidArgumentException {
    // Viewer path: no output file is given, so the stripped result is only shown, never written.
    this(organiserFrame,
            imageViewer,
            null,          // no worker for progress owner
            imageToBeViewed,
            null,          // no output file since it is being viewed
            registrationImage,
            brainMaskImage,
            verbose,
            speedUp,
            false,         // find ROIs largest first
            false);        // don't write VRML
  }

  /**
   * Private constructor.
   *
   * @param organiserFrame    the frame for displaying images, or null if none.
   * @param imageViewer       the image viewer for viewing, or null if none.
   * @param worker            the worker thread of the progress owner during a process, or null if none.
   * @param image             the image to be stripped.
   * @param outputFile        the file to write the stripped image to.
   * @param registrationImage the template to register with the input image
   * @param brainMaskImage    a mask in the space of the registration image that defines the region where the brain is
   * @param verbose           true to produce verbose output.
   * @param speedUp           true to speed up algorithm if possible.
   * @param smallFirst        true to find the smallest ROIs first, false to find
   *                          the largest first.
   * @param writeVrml         true to write a VRML file displaying the brain surface.
   * @throws InvalidImageException    if the brain mask does not have the same dimensions as the template.
   * @throws InvalidArgumentException if the input parameters are invalid.
   * @throws AlreadyProcessedException if the image appears to have already been processed by this program
   */
  private TemplateBrainFinder(final ImageOrganiserFrame organiserFrame,
                              final ImageViewer imageViewer,
                              final MonitorWorker worker,
                              final ReadableImage image,
                              final File outputFile,
                              final ReadableImage registrationImage,
                              final ReadableImage brainMaskImage,
                              final boolean verbose,
                              final boolean speedUp,
                              final boolean smallFirst,
                              final boolean writeVrml)
          throws InvalidImageException,
          AlreadyProcessedException,
          InvalidArgumentException {
    // Runs under the name "BrainFinder2" with a fixed 0.5 tolerance and 250 histogram bins; the
    // true argument is passed in the writeImages slot.
    super(organiserFrame,
            imageViewer,
            "BrainFinder2",
            worker,
            image,
            outputFile,
            verbose,
            0.5F,              // tolerance
            250,               // histogram bins
            speedUp,
            smallFirst,
            true,
            writeVrml);

    // Both references are kept as given; prepareSphere later replaces them with registered
    // versions, so a second call would start from already registered images.
    this.templateImage = registrationImage;
    this.brainMask = brainMaskImage;

    // check the dimensions of brain mask
    int nCols = registrationImage.getNCols();
    // The mask must match the template voxel for voxel, because both are later moved into image
    // space with the same affine and deformation. The input image is not checked against the
    // template here.
    int nRows = registrationImage.getNRows();
    int nSlices = registrationImage.getTotalNSlices();
    if (brainMaskImage.getNCols() != nCols ||
            brainMaskImage.getNRows() != nRows ||
            brainMaskImage.getTotalNSlices() != nSlices)
      throw new InvalidImageException("brain mask image does not have the same dimensions as the template");
  } // constructor


  /**
   * Generate the initial sphere by registering the template and brain mask to the image.
   *
   * @throws InvalidImageException if the image is invalid or the registration failed.
   * @throws CancelledException    if the process was cancelled.
   */
  @Override
  void prepareSphere()
          throws InvalidImageException,
          CancelledException, IOException {
    // Any RegisterException from the stages below reaches the catch at the end and becomes an
    // InvalidImageException, so callers only see InvalidImageException, CancelledException or
    // IOException.
    try {
      Histogram oldHisto = null;

      try {
        // The pixels and type come from the superclass and should always form a valid histogram,
        // so a failure here is treated as an internal error.
        oldHisto = new Histogram(this.pixels, this.pixelType);
      } catch (InvalidImageException e) {
        throw new InternalError(e.getMessage(), e);  // this shouldn't happen
      }

      // 2nd percentile intensity
      this.elasticity = (float) oldHisto.getCumulativeIntensity(0.02F, false);

      // Dropped here; only the in-brain histogram built further down is used after this point.
      oldHisto = null;

      // affine registration of the template to the image
      if (this.verbose)
        System.out.print("BrainFinder2: affine registering template ...");
      if (this.imageOrganiser != null) {
        this.imageOrganiser.showStatus("affine registering template");
        // A progress dialog is opened only when this finder owns its own progress; under an
        // outside worker that worker reports progress instead.
        if (this.progressOwner == this) {
          this.indeterminateMonitor = new IndeterminateProgressMonitor(this.imageOrganiser,
                  "Registering template ...",
                  "Brain Finder");
        }
      }

      AffineTransform3D afterTransform = null;
      RegisterWorker registerWorker;
      ReadableImage vectorFields = null;

      try {
        TransformParams transformParams = new TransformParams("A");
        registerWorker = new RegisterWorker(this.image,
                this.templateImage,
                transformParams,
                false,
                true,
                null,  // no mask
                CostFunction.MUTUAL_INFO,
                registrationTolerance,
                InterpolationType.LINEAR,
                true,
                false,
                false,
                null,          // no transform to apply first
                1.0F,
                false,
                this.imageOrganiser,
                this,
                false);
        // execute() starts the worker on another thread; get() below blocks until it ends, so the
        // results are read only after completion.
        registerWorker.execute();

        // now check that the worker thread has fully completed
        ExitStatus exitStatus = registerWorker.get();
        // A user cancel is kept separate from a failure, so cancelling is never reported as a
        // registration error.
        if (exitStatus != ExitStatus.NORMAL) {
          if (exitStatus == ExitStatus.CANCELLED_BY_USER)
            throw new CancelledException("cancelled");
          else
            throw new RegisterException("when affine registering to template: " + registerWorker.errorMessage);
        }
        if (this.verbose) {
          System.out.println(" done.");
        }
        // This affine is kept so the brain mask can later be moved with exactly the same alignment
        // as the template.
        afterTransform = registerWorker.getTransform();
        // The template is replaced by its affinely registered version, which gives the
        // diffeomorphic stage a roughly aligned starting point.
        this.templateImage = registerWorker.getRegisteredImage();
        registerWorker = null;  // tidy up
      } catch (InvalidArgumentException e) {
        // Argument and execution failures both become RegisterException; interruption and future
        // cancellation become CancelledException.
        throw new RegisterException("could not register: " + e.getMessage());
      } catch (ExecutionException e) {
        throw new RegisterException("could not register: " + e.getMessage());
      } catch (InterruptedException | CancellationException e) {
        throw new CancelledException("cancelled");
      } finally {
        // Runs on success and on failure, so a failed or cancelled stage never leaves the dialog
        // open.
        if (this.imageOrganiser != null && this.progressOwner == this) {
          if (this.indeterminateMonitor != null) {
            this.indeterminateMonitor.close();
            this.indeterminateMonitor = null;
          }
        }
      }

      // now do a diffeomorphic registration of the template
      if (this.imageOrganiser != null) {
        this.imageOrganiser.showStatus("diffeo registering template");
        // The cancel check happens only when there is an organiser; without one, the diffeomorphic
        // stage starts right away.
        this.progressOwner.checkCancelled("Diffeo registering ...");
        if (this.progressOwner == this) {
          this.indeterminateMonitor = new IndeterminateProgressMonitor(this.imageOrganiser,
                  "Registering template ...",
                  "Brain Finder");
        }
      }

      try {
        // Deforms the affinely registered template onto the image using normalised correlation, at
        // most 32 samples to a side, 2 integration steps and at most 150 iterations.
        DiffeoRegisterWorker diffeoRegWorker = new DiffeoRegisterWorker(this.image,
                new ReadableImage[]{this.templateImage},
                false,
                CostFunction.NORMALISED_CORRELATION,
                null,
                false,
                null,
                null,
                true,
                maxSamples,
                null,
                integrationSteps,
                membraneEnergyPenalty,
                bendingEnergyPenalty,
                elasticityPenalty,
                divergencePenalty,
                null,
                InterpolationType.LINEAR,
                false,
                null,
                false,
                false,
                this.imageOrganiser,
                this,    // progress owner
                false,
                null,
                false,
                false,
                false,
                com.velsavia.apps.diffeoregister.CostFunction.NORMALISED_CORRELATION,
                maxIterations,
                false,
                false);
        diffeoRegWorker.execute();

        // This message is printed after execute(), so the worker may already be running when it
        // appears.
        if (this.verbose)
          System.out.print("BrainFinder2: diffeomorphically registering template ...");

        // now check that the worker thread has fully completed
        ExitStatus exitStatus = diffeoRegWorker.get();
        if (exitStatus != ExitStatus.NORMAL) {
          if (exitStatus == ExitStatus.CANCELLED_BY_USER)
            throw new CancelledException("cancelled");
          else
            throw new RegisterException("template image: " + diffeoRegWorker.errorMessage);
        }
        if (this.verbose) {
          System.out.println(" done.");
        }
        // The deformation vector fields are kept, not a warped image; the mask stage below reuses
        // them so the mask follows the template warp.
        vectorFields = diffeoRegWorker.getVectorFields();
        diffeoRegWorker = null;  // tidy up
      } catch (InvalidArgumentException e) {
        throw new RegisterException("could not diffeomorphically register: " + e.getMessage());
      } catch (ExecutionException e) {
        throw new RegisterException("could not diffeomorphically register: " + e.getMessage());
      } catch (InterruptedException | CancellationException e) {
        throw new CancelledException("cancelled");
      } finally {
        if (this.imageOrganiser != null && this.progressOwner == this) {
          if (this.indeterminateMonitor != null) {
            this.indeterminateMonitor.close();
            this.indeterminateMonitor = null;
          }
        }
      }

      // now register the brain mask
      if (this.imageOrganiser != null) {
        this.imageOrganiser.showStatus("registering brain mask");
        if (this.progressOwner == this) {
          this.indeterminateMonitor = new IndeterminateProgressMonitor(this.imageOrganiser,
                  "Registering brain mask ...",
                  "Brain Finder");
        }
      }
      try {
        // A float copy is clamped, so the caller's mask is left untouched and fractional values
        // fit.
        WritableImage brainMaskCopy = ImageUtils.getWritableImage(this.brainMask, PixelDataType.FLOAT);
        float[] floatPixels = (float[]) brainMaskCopy.getPix(true);
        // clamp the mask values to the range 0 to 1
        for (int p = 0; p < floatPixels.length; p++) {
          if (floatPixels[p] < 0.0F)
            floatPixels[p] = 0.0F;
          if (floatPixels[p] > 1.0F)
            floatPixels[p] = 1.0F;
        } // for
        // The clamped array is written back so the copy that gets registered holds the clamped
        // values.
        brainMaskCopy.putPix(floatPixels, true);

        try {
          // The template's affine goes in the transform-to-apply-first slot, with no transform
          // parameters and no cost function, so the mask takes the template's alignment instead of
          // being matched to the image on its own.
          registerWorker = new RegisterWorker(this.image,
                  brainMaskCopy,
                  null,
                  false,
                  false,
                  null, // no mask
                  null, // no cost function
                  registrationTolerance,
                  InterpolationType.LINEAR,
                  true,
                  false,
                  false,
                  afterTransform,
                  1.0F,
                  false,
                  this.imageOrganiser,
                  this,
                  false);
          registerWorker.execute();

          // now check that the worker thread has fully completed
          ExitStatus exitStatus = registerWorker.get();
          if (exitStatus != ExitStatus.NORMAL) {
            if (exitStatus == ExitStatus.CANCELLED_BY_USER)
              throw new CancelledException("cancelled");
            else
              throw new RegisterException("when registering brain mask: " + registerWorker.errorMessage);
          }
          // From here on, brainMask is the affinely moved copy, not the constructor argument.
          this.brainMask = registerWorker.getRegisteredImage();
          registerWorker = null;  // tidy up
        } catch (InvalidArgumentException e) {
          throw new RegisterException("could not register: " + e.getMessage());
        } catch (ExecutionException e) {
          throw new RegisterException("could not register: " + e.getMessage());
        } catch (InterruptedException | CancellationException e) {
          throw new CancelledException("cancelled");
        }

        // diffeomorphically register the brain mask
        try {
          // The template's vector fields are passed in the slot that was null for the template
          // stage, so the mask gets the same deformation.
          DiffeoRegisterWorker diffeoRegWorker = new DiffeoRegisterWorker(this.image,
                  new ReadableImage[]{this.brainMask},
                  false,
                  CostFunction.NORMALISED_CORRELATION,
                  null,
                  false,
                  null,
                  null,
                  true,
                  maxSamples,
                  null,
                  integrationSteps,
                  membraneEnergyPenalty,
                  bendingEnergyPenalty,
                  elasticityPenalty,
                  divergencePenalty,
                  null,
                  InterpolationType.LINEAR,
                  false,
                  vectorFields,
                  false,
                  false,
                  this.imageOrganiser,
                  this,
                  false,
                  null,
                  false,
                  false,
                  false,
                  com.velsavia.apps.diffeoregister.CostFunction.NORMALISED_CORRELATION,
                  maxIterations,
                  false,
                  false);
          diffeoRegWorker.execute();

          // now check that the worker thread has fully completed
          ExitStatus exitStatus = diffeoRegWorker.get();
          if (exitStatus != ExitStatus.NORMAL) {
            if (exitStatus == ExitStatus.CANCELLED_BY_USER)
              throw new CancelledException("cancelled");
            else
              throw new RegisterException("brain mask image: " + diffeoRegWorker.errorMessage);
          }
          // The mask is now in image space and is used both for the initial sphere and for the
          // intensity statistics below.
          this.brainMask = diffeoRegWorker.getRegisteredImage();
          diffeoRegWorker = null;  // tidy up
        } catch (InvalidArgumentException e) {
          throw new RegisterException("could not diffeomorphically register: " + e.getMessage());
        } catch (ExecutionException e) {
          throw new RegisterException("could not diffeomorphically register: " + e.getMessage());
        } catch (InterruptedException | CancellationException e) {
          throw new CancelledException("cancelled");
        }
      } finally {
        // One cleanup covers both mask stages, because they share one progress dialog.
        if (this.imageOrganiser != null && this.progressOwner == this) {
          if (this.indeterminateMonitor != null) {
            this.indeterminateMonitor.close();
            this.indeterminateMonitor = null;
          }
        }
      }

      // now find the brain in the registered brain mask image and use it as the initial sphere
      this.sphere = BrainFinder5.findBrain(this.brainMask,
              0.5F,
              BrainFinder4.DEFAULT_SPHERE_VERTEX_COUNT,
              this.imageOrganiser,
              this,
              this.verbose);

      // zero the image outside the registered brain mask, and use the histogram of the result
      float[] outsideBrainPixels = this.image.getPresentationPixelDataType().getPixelsAsFloat(this.image.getPix(true));
      // The loop below indexes the mask with image indices, so it relies on registration having
      // resampled the mask onto the image grid.
      float[] brainMaskPixels = this.brainMask.getPresentationPixelDataType().getPixelsAsFloat(this.brainMask.getPix(true));
      int nPixels = outsideBrainPixels.length;
      for (int j = 0; j < nPixels; j++) {
        // Linear interpolation leaves mask values between 0 and 1; a voxel counts as brain at 0.5
        // or above.
        if (brainMaskPixels[j] < 0.5F)
          outsideBrainPixels[j] = 0.0F;
      }
      // Voxels outside the mask are zeroed, not dropped, so this histogram also contains the zeros
      // from outside the brain.
      Histogram inBrainHistogram = new Histogram(outsideBrainPixels, PixelDataType.FLOAT);
      this.curvatureWeight = (float) inBrainHistogram.getMedian(true);
      this.balanceWeight = (float) inBrainHistogram.getHistoMax();
      // The threshold lies halfway between the 2nd percentile and the in-brain maximum; for
      // example, 20 and 420 give 220.
      this.smoothingWeight = this.elasticity + 0.5F * (this.balanceWeight - this.elasticity);

      // get the initial radius from the largest ROI
      try {
        // The bounds check is off. An empty list means the warped mask yielded no brain, which
        // counts as a failed registration.
        List<ROI> rois = this.findROIs(this.minVoxelSize, false);
        if (rois.size() == 0)
          throw new InvalidImageException("registration failed: no brain ROIs found");
        // find the maximum sized ROI
        ROI maxROI = rois.get(0);
        // Only the area is used, to pick the largest ROI; on equal areas the earlier ROI is kept.
        double maxArea = maxROI.getStats(null,
                (PixelDataType) null,
                256, 256,
                0,
                1.0F, 1.0F,
                (ComplexMode) null).area;
        for (int i = 1; i < rois.size(); i++) {
          ROI roi = rois.get(i);
          double newArea = roi.getStats(null,
                  (PixelDataType) null,
                  256, 256,
                  0,
                  1.0F, 1.0F,
                  (ComplexMode) null).area;
          if (newArea > maxArea) {
            maxROI = roi;
            maxArea = newArea;
          } // if
        } // for
        // The largest Feret diameter is divided by 20; for example, 160 mm gives an initial radius
        // of 8 mm.
        double feret = maxROI.getFeret().getMax();
        this.initialRadius = (float) feret / 20.0F;

        if (this.verbose)
          System.out.println("BrainFinder2: mean radius=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(initialRadius) + " mm.");
      } catch (ROIException e) {
        throw new InvalidImageException("registration failed: " + e.getMessage());
      }
    } catch (RegisterException e) {
      // The registration failure message is passed on unchanged as an InvalidImageException.
      throw new InvalidImageException(e.getMessage());
    } // catch

    if (this.verbose) {
      // Printed only after every stage succeeded; the "max" shown is the in-brain histogram
      // maximum.
      System.out.println(getProgName() + ": 2%ile=" + this.elasticity + "; max=" + this.balanceWeight + "; threshold=" + this.smoothingWeight);
    }
  } // prepareSphere

  /**
   * The same radius bounds apply at every vertex; for example, an initialRadius of 8 mm gives 4
   * mm.
   */
  @Override
  public float minRadiusAt(int vertexNumber) {
    return this.initialRadius / 2.0F;
  } // minRadiusAt

  /**
   * For example, an initialRadius of 8 mm gives a maximum of 12 mm.
   */
  @Override
  public float maxRadiusAt(int vertexNumber) {
    return 1.5F * this.initialRadius;
  } // maxRadiusAt
}
