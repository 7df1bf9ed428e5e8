package com.velsavia.apps.brainfu;

import com.velsavia.apps.brain.BrainFinder3;
import com.velsavia.apps.diffeoregister.CostFunction;
import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.apps.uniformity.BiasFieldUtils;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.WeightingType;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Performs the necessary image alignment of multiple contrasts and time points within the BrainFu pipeline.
 * <p>
 * A static registerTimePoints() method does all the work.
 */
public class TimePointRegistration {
  /** The tolerance for convergence during registration. */
  static final float REGISTRATION_TOLERANCE = 0.00001F;

  /** The number of histogram bins to use when registration is by mutual information. */
  public static final int HISTOGRAM_BINS = 32;
  /** The number of levels in the pyramid used for coarse-to-fine resolution during diffeomorphic registration. */
  public static final int NUM_LEVELS = 4;

  /** The sigma of the Gaussian smoothing kernel along the X dimension on the highest resolution in the pyramid. */
  public static final float SMOOTHING_SIGMA_X = 10.0F;
  /** The sigma of the Gaussian smoothing kernel along the Y dimension on the highest resolution in the pyramid. */
  public static final float SMOOTHING_SIGMA_Y = 10.0F;
  /** The sigma of the Gaussian smoothing kernel along the Z dimension on the highest resolution in the pyramid. */
  public static final float SMOOTHING_SIGMA_Z = 10.0F;
  /** The minimum penalty value for terminating the registration. */
  public static final float MIN_PENALTY = 0.0F;

  /** The maximum number of iterations for the registration algorithm. */
  public static final int MAX_ITERATIONS = 150;
  /** The convergence tolerance for the registration algorithm. */
  static final float CONVERGENCE_TOLERANCE = 0.001F;


  /**
   * Static method to register the time point images to each other, and (optionally) to perform a diffeomorphic registration.
   * The registration process includes:
   *
   * <ol>
   *   <li> resampling input images (if necessary) <em>in all contrasts</em> to the same matrix size and same voxel
   *        dimensions;</li>
   *   <li> geometrically registering the time points to the half-way point;</li>
   *   <li> using these half-way transforms to re-sample (reslice) all other contrasts to the half-way space;</li>
   *   <li> differential bias correction of the registered images. This is calculated between the half-way time
   *        points and applied to all contrasts.</li>
   * </ol>
   *
   * @param images         the input images, indexed as [contrast][time point].
   * @param diffeo         set to true if diffeomorphic registration of half-way T1-weighted images is to be performed.
   * @param worker         a MonitorWorker object that is monitoring for worker cancelled
   * @param statusFrame    the ImageOrganiserFrame to show status on.
   * @param prefix         a prefix to prepend to status messages.
   * @param brainFindWeighting a WeightingType value to use for brain finding before intensity normalisation.
   *                       If null then brain finding is not applied.
   * @param writeTransforms set to true to write the transforms to files.
   * @param verbose        a flag to indicate whether we print a lot to the command line.
   *
   * @return a RegistrationResult object containing the images of all contrasts and time points.
   *
   * @throws RegisterException if problems were encountered in the alignments.
   * @throws CancelledException if the process was cancelled.
   */
  public static RegistrationResult registerTimePoints(final ReadableImage[][] images,
                                                      final boolean diffeo,
                                                      final MonitorWorker worker,
                                                      final ImageOrganiserFrame statusFrame,
                                                      final String prefix,
                                                      final WeightingType brainFindWeighting,
                                                      final boolean writeTransforms,
                                                      final boolean verbose)
          throws RegisterException, CancelledException, InvalidArgumentException {
    WritableImage diffeoImage = null;
    final int nContrasts = images.length;
    // Only the first contrast's time-point count is checked. Every later loop indexes time points
    // 0 and 1 in all contrasts, so each contrast must hold exactly two images. An empty outer
    // array fails here with an index exception.
    if (images[0].length != 2) {
      throw new InvalidArgumentException("two time points expected, got " + images[0].length);
    }

    // determine matrix sizes and resolutions
    int nCols = images[0][0].getNCols();
    int nRows = images[0][0].getNRows();
    int nSlices = images[0][0].getNSlices();

    // scan for maximum matrix sizes
    if (images[0][1].getNCols() > nCols) {
      nCols = images[0][1].getNCols();
    }

    if (images[0][1].getNRows() > nRows) {
      nRows = images[0][1].getNRows();
    }

    if (images[0][1].getNSlices() > nSlices) {
      nSlices = images[0][1].getNSlices();
    }

    try {
      // set up dimensions in case we need to resample the images

      float pixelXSize = images[0][0].getPixelXSize();
      float pixelYSize = images[0][0].getPixelYSize();
      float pixelZSize = images[0][0].getPixelZSize();

      if (images[0][1].getPixelXSize() < pixelXSize) {
        pixelXSize = images[0][1].getPixelXSize();
      }

      if (images[0][1].getPixelYSize() < pixelYSize) {
        pixelYSize = images[0][1].getPixelYSize();
      }

      if (images[0][1].getPixelZSize() < pixelZSize) {
        pixelZSize = images[0][1].getPixelZSize();
      }

      // Both arrays are kept in the same order: slices, rows, columns (Z, Y, X).
      final float[] pixelSizes = new float[]{pixelZSize, pixelYSize, pixelXSize};
      final int[] dimensions = new int[]{nSlices, nRows, nCols};

      // resample images, in all contrasts, as necessary to have the same resolution:
      for (int timePoint = 0; timePoint < 2; timePoint++) {
        for (int contrast = 0; contrast < nContrasts; contrast++) {

          // see if re-sampling required:
          boolean needsResample = false;
          // The tolerance is relative, at 0.0001. A 1.0 mm target and a 1.00005 mm image differ by
          // 0.00005 and are not resampled, while a 1.001 mm image would be.
          if (StrictMath.abs(
                  (images[contrast][timePoint].getPixelXSize() - pixelXSize) / pixelXSize) > 0.0001) {
            needsResample = true;
          }
          if (StrictMath.abs(
                  (images[contrast][timePoint].getPixelYSize() - pixelYSize) / pixelYSize) > 0.0001) {
            needsResample = true;
          }
          if (StrictMath.abs(
                  (images[contrast][timePoint].getPixelZSize() - pixelZSize) / pixelZSize) > 0.0001) {
            needsResample = true;
          }

          if (needsResample) { // yes, need to re-sample
            if (statusFrame != null) {
              statusFrame.showStatus("resampling time-point " + (timePoint + 1) + ", contrast " + (contrast + 1) + " ...");
            }

            if (verbose) {
              System.out.print(prefix +
                      ": resampling time-point " + (timePoint + 1) + ", contrast " + (contrast + 1) + " ...");
            }
            // Cancellation is polled here only when a status frame is present.
            if (statusFrame != null) {
              worker.checkCancelled("Resampling time-point " + (timePoint + 1) + ", contrast " + (contrast + 1));
            }
            try {
              ReadableImage original = images[contrast][timePoint];
              // This overwrites the entry in the caller's array, so after this call the caller
              // holds the resampled images.
              images[contrast][timePoint] = ImageUtils.reSample(
                      images[contrast][timePoint],
                      pixelSizes,
                      InterpolationType.SINC,
                      SubSampleType.LPF,
                      worker,
                      false);

            } catch (InvalidImageException ex) {
              throw new RegisterException("could not resample:" + ex.getMessage());
            } finally {
              if (verbose) System.out.println(" done.");
            }
          }

          // pad image, as necessary, to have the same matrix dimensions:
          boolean needsPad = false;
          if (images[contrast][timePoint].getNCols() < nCols) {
            needsPad = true;
          }
          if (images[contrast][timePoint].getNRows() < nRows) {
            needsPad = true;
          }
          if (images[contrast][timePoint].getNSlices() < nSlices) {
            needsPad = true;
          }

          if (needsPad) { // yes, need to pad
            if (statusFrame != null) {
              statusFrame.showStatus("padding time-point " + (timePoint + 1) + ", contrast " + (contrast + 1) + " ...");
            }

            if (verbose) System.out.print(prefix +
                      ": padding time-point " + (timePoint + 1) + ", contrast " + (contrast + 1) + " ...");

            try {
              // This also writes back into the caller's array.
              images[contrast][timePoint] = ImageUtils.pad(images[contrast][timePoint],
                      dimensions,
                      (MonitorWorker) null,
                      false);

            } catch (InvalidImageException ex) {
              throw new RegisterException("could not resample:" + ex.getMessage());
            } finally {
              if (verbose) System.out.println(" done.");
            }
          }
        }
      }

      final WritableImage[][] registeredImages = new WritableImage[nContrasts][2];

      // make brain mask from first time point first contrast image.
      final MaskBitSet mask = createMask(images[0][0], brainFindWeighting, statusFrame, prefix, worker, verbose);

      if (statusFrame != null) {
        // check the worker has not been cancelled
        worker.checkCancelled("Registering ...");
      }

      // register the half-way points of the time point images:
      final RegisterWorker registerWorker = new RegisterWorker(images[0][0],
              images[0][1],
              new TransformParams("TR"),
              false,
              true,
              mask,
              com.velsavia.apps.register.CostFunction.NORMALISED_CORRELATION,
              REGISTRATION_TOLERANCE,
              InterpolationType.LINEAR,
              true,
              true,
              false,
              (AffineTransform3D) null,
              1.0F,
              false,
              null,
              worker,
              false);
      // execute() starts the worker and get() below blocks until it ends, so status text shown in
      // between appears while it runs.
      registerWorker.execute();

      if (statusFrame != null) {
        statusFrame.showStatus("registering ...");
      }

      if (verbose) System.out.print(prefix + ": registering to half-way location ...");

      // A user cancel becomes CancelledException. Any other non-normal status becomes
      // RegisterException carrying the worker's message.
      ExitStatus status = registerWorker.get();
      if (status != ExitStatus.NORMAL) {
        if (status == ExitStatus.CANCELLED_BY_USER) {
          throw new CancelledException("cancelled");
        }
        throw new RegisterException(registerWorker.errorMessage);
      }

      // get the half-way images and transforms:
      registeredImages[0] = registerWorker.getHalfWayImages();
      final AffineTransform3D[] transforms = registerWorker.getHalfWayTransforms();

      if (verbose) System.out.println(" done.");

      // get transformed image pixels:
      float[] pixels0 = registeredImages[0][0].getPresentationPixelDataType().getPixelsAsFloat(registeredImages[0][0].getPix(true));
      float[] pixels1 = registeredImages[0][1].getPresentationPixelDataType().getPixelsAsFloat(registeredImages[0][1].getPix(true));

      if (pixels0.length != pixels1.length) {
        throw new InternalError("half-way registered images are not of the same size");
      }

      // calculate cumulative intensities of each registered first contrast image, and calculate mean:
      double sum = 0.0;
      final double[] cumulative = new double[2];

      for (int timePoint = 0; timePoint < 2; timePoint++) {
        // only try for first contrast (T1-weighted) images.
        cumulative[timePoint] = Histogram.newInstance(registeredImages[0][timePoint]).getCumulativeIntensity(0.98F, false);
        sum += cumulative[timePoint];
      }
      double mean = sum / (double)2;

      // re-sample second and subsequent contrasts, normalising by cumulative intensity ratios:
      for (int timePoint = 0; timePoint < 2; timePoint++) {
        // This scales each time point towards the mean. For example, cumulative values of 800 and
        // 1200 give a mean of 1000 and scales of 1.25 and 0.833. A zero cumulative value gives an
        // infinite scale.
        float scale = (float)(mean / cumulative[timePoint]);


        // A failed write only warns, and registration continues.
        if (writeTransforms) {
          try {
            // The transform is written against the first time-point image, under the name
            // suggested for this time point's input, together with its intensity scale.
            AffineTransform3DParser.writeTransform(images[0][0], // reference image
                    images[0][timePoint].getSuggestedFileName(),
                    transforms[timePoint],
                    scale,
                    false);
          } catch (IOException ex) {
            if (statusFrame != null) {
              Beep.boop();
              statusFrame.showStatus("write transform failed: " + ex.getMessage());
            } else {
              System.err.print(prefix + ": WARNING: write transform failed: " + ex.getMessage());
            }
          }
        }

        // The loop starts at 1 because contrast 0 already has its half-way images.
        for (int contrast = 1; contrast < nContrasts; contrast++) {
          // This applies the stored half-way transform and scale to this contrast. No cost
          // function or mask is given.
          final RegisterWorker transformWorker = new RegisterWorker(registeredImages[0][timePoint], // reference image
                  images[contrast][timePoint], // image to be transformed
                  (TransformParams) null, // we don't need to know the transform parameters
                  false, // no half-way transformed images
                  false, // no half-way transforms
                  (MaskBitSet) null, // mask
                  (com.velsavia.apps.register.CostFunction) null,
                  0.01F,
                  InterpolationType.LINEAR,
                  false,
                  false,
                  false,
                  transforms[timePoint],
                  scale,
                  false,
                  (ImageOrganiserFrame) null,
                  worker,
                  false);
          transformWorker.execute();

          if (statusFrame != null) {
            statusFrame.showStatus("transforming time point " + (timePoint + 1) +
                    ", contrast " + (contrast + 1) + " ...");;
          }

          if (verbose) {
            System.out.print(prefix + ": transforming time point " + (timePoint + 1) +
                    ", contrast " + (contrast + 1) + " ...");
          }

          // Status is mapped as for the half-way registration, and the error names the 1-based
          // time point and contrast.
          status = transformWorker.get();
          if (status != ExitStatus.NORMAL) {
            if (status == ExitStatus.CANCELLED_BY_USER) {
              throw new CancelledException("cancelled");
            }
            throw new RegisterException("for input image " + (timePoint + 1) +
                    ", contrast " + (contrast + 1) + ": " + transformWorker.errorMessage);
          }

          registeredImages[contrast][timePoint] = transformWorker.getRegisteredImage();
          if (verbose) System.out.println(" done.");
        }
      }

      if (verbose) System.out.print(prefix + ": differential bias correction ...");

      // correct the time-point images for differential bias field:
      WritableImage[] corrected;
      // This runs after all contrasts are in half-way space, so each pair is voxel-aligned. Each
      // contrast is corrected as its own pair, and both images are replaced.
      for (int contrast = 0; contrast < nContrasts; contrast++) {
        corrected = BiasFieldUtils.correctPair(
                registeredImages[contrast][0], registeredImages[contrast][1],
                true,
                false,
                (MonitorWorker) null);
        registeredImages[contrast][0] = corrected[0];
        registeredImages[contrast][1] = corrected[1];
      }
      if (verbose) System.out.println(" done.");

      if (diffeo) {
        if (verbose) System.out.print(prefix + ": diffeomorphically registering half-way T1-weighted images ...");

        // calculate displacement and jacobian field between half-way time-point T1-weighted images:
        final DiffeoRegisterWorker diffeoWorker = new DiffeoRegisterWorker(registeredImages[0][1],
                new ReadableImage[]{registeredImages[0][0]},
                false, // don't calculate a mutual info image
                com.velsavia.apps.register.CostFunction.RMS_DIFF,
                (AffineTransform3D) null, // transform
                false, // don't write transforms
                mask, // binary mask
                (File) null, // we don't need the displacements
                false, // don't write Jacobians
                HISTOGRAM_BINS,
                (Double) null, // intensity threshold left to the DiffeoRegister class to determine
                NUM_LEVELS,
                SMOOTHING_SIGMA_X, // smoothing sigma
                SMOOTHING_SIGMA_Y,
                SMOOTHING_SIGMA_Z,
                MIN_PENALTY,
                CONVERGENCE_TOLERANCE,
                InterpolationType.LINEAR,
                false, // downsample binary mask
                (ReadableImage) null, // no weighting image
                false, // no re-gridding
                false, // no transformation
                statusFrame,
                worker,
                true,
                (Integer) null, // number of threads
                false, // z-slice not inverted
                false, // y-slice not inverted
                false, // x-slice not inverted
                CostFunction.NORMALISED_CORRELATION,
                MAX_ITERATIONS,
                false, // don't write Montage
                false); // don't write objective function file
        // This blocks until the diffeomorphic worker finishes. Cancel and error statuses map as
        // for the half-way registration.
        diffeoWorker.execute();
        ExitStatus diffeoStatus = diffeoWorker.get();
        if (diffeoStatus != ExitStatus.NORMAL) {
          if (diffeoStatus == ExitStatus.CANCELLED_BY_USER) {
            throw new CancelledException("cancelled");
          }
          // else Exception was thrown
          throw new RegisterException("when diffeomorphically registering: " + diffeoWorker.errorMessage);
        }

        if (verbose) System.out.println(" done.");

        // Only the determinant image is kept; displacements are not written.
        diffeoImage = diffeoWorker.getDeterminantImage();
      }
      // create final mask from the registered first time point, first contrast image:
      MaskBitSet finalMask = createMask(registeredImages[0][0], brainFindWeighting,
              statusFrame, prefix, worker, 
              verbose);

      // diffeoImage is null here unless diffeo was true.
      return new RegistrationResult(registeredImages, finalMask, transforms, diffeoImage);
    } catch (ParameterNotSetException ex) {
      throw new RegisterException("could not register: " + ex.getMessage());
    } catch (InvalidArgumentException ex) {
        throw new RegisterException("could not register: " + ex.getMessage());
    } catch (InvalidImageException | IOException | ExecutionException | AlreadyProcessedException ex) {
      throw new RegisterException("could not register: " + ex.getMessage());
    } catch (InterruptedException ex) {
      throw new CancelledException("interrupted");
    }
  }

  /**
   * Creates a brain mask.
   *
   * @param image            the image to create a mask from.
   * @param brainFindWeighting if brain finding is to be done, then the tissue weighting type of the passed in image.
   *                         If null, then no brain finding is performed.
   * @param statusFrame      an ImageOrganiserFrame object to show status on.
   * @param prefix           a prefix to prepend to status messages.
   * @param worker           a MonitorWorker object that is monitoring for worker cancelled
   * @param verbose          flag to control how much output is printed to the command line.
   *
   * @return a MaskBitSet for the image.
   *
   * @throws RegisterException      if any serious problems were detected during mask creation.
   * @throws InvalidImageException  if there are issues with the image
   * @throws AlreadyProcessedException if the workers is already being executed, or if it has already been executed
   * @throws CancelledException     if the brain extraction was cancelled.
   */
  private static MaskBitSet createMask(final ReadableImage image,
                                       final WeightingType brainFindWeighting,
                                       final ImageOrganiserFrame statusFrame,
                                       final String prefix,
                                       final MonitorWorker worker,
                                       final boolean verbose)
          throws RegisterException, InvalidImageException, AlreadyProcessedException, CancelledException, IOException {
    final MaskBitSet mask;

    // A non-null weighting selects brain extraction. A null weighting falls back to an Otsu
    // threshold of the whole image.
    if (brainFindWeighting != null) { // we perform a brain extraction step
      try {
        // BrainFinder3 works on this writable image, and the mask is then built from that same
        // image, so the mask follows the extraction result.
        WritableImage writableImage = ImageUtils.getWritableImage(image);

        BrainFinder3 brainFinder =
                new BrainFinder3(worker,
                         writableImage,
                         brainFindWeighting);

        if (statusFrame != null) {
          statusFrame.showStatus("extracting brain from first image ...");
        }

        if (verbose) System.out.print(prefix + ": extracting brain from first image ...");

        // make a brain image to find the brain mask:
        brainFinder.execute();
        ExitStatus extractStatus = brainFinder.get();

        if (extractStatus != ExitStatus.NORMAL) {
          // something has gone wrong with brain finding

          if (extractStatus == ExitStatus.CANCELLED_BY_USER) {
            throw new CancelledException("cancelled");
          } else { // some other error condition
            throw new RegisterException("when extracting brain: " + brainFinder.errorMessage);
          }
        }

        if (verbose) System.out.println(" done.");
        mask = new MaskBitSet(writableImage);

      } catch (InterruptedException ex) {
        throw new CancelledException("interrupted");
      } catch (ExecutionException | InvalidArgumentException ex) {
        throw new InternalError(ex.getMessage(), ex);
      }
    } else { // brainFindWeighting is null; just use Otsu threshold

      // Foreground is decided by a single Otsu threshold on the image's histogram, with no brain
      // extraction.
      PixelDataType inPDT = image.getPresentationPixelDataType();
      Histogram histo = new Histogram(image.getPix(), inPDT);
      double otsuThreshold = histo.otsuThreshold();

      if (verbose) System.out.println(prefix + ": foreground threshold=" + otsuThreshold);

      mask = new MaskBitSet(image, otsuThreshold);
    }

    return mask;
  }
}
