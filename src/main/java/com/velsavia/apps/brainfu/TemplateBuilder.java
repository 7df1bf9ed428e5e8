/*
 * Brings every time-point and contrast onto one grid, using the finest voxel size and largest
 * extent of the first contrast, then registers each first-contrast image to the given template,
 * averages the inverted transforms and moves the template to that mean position. Each iteration
 * registers every first-contrast image to the current template in parallel, rescales the results
 * to a common 98th-percentile intensity and averages them into the next template, rebuilding the
 * registration mask by brain extraction or by an intensity threshold. Afterwards the other
 * contrasts reuse the first contrast's transforms and scale factors, each image set is
 * bias-corrected, and optional Jacobian images are built between successive time-points. The
 * caller's input array is updated in place with any resampled or padded images, and each worker's
 * abnormal exit status becomes a RegisterException or CancelledException.
 */
package com.velsavia.apps.brainfu;

import com.velsavia.apps.algebra.AlgebraWorker;
import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.mask.MaskerWorker;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.apps.uniformity.BiasFieldUtils;
import com.velsavia.geom3d.AffineTransform3D;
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
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Builds a subject-specific registered template by iteratively registering all time-points to a common space.
 * <p/>
 * Usage:
 * <p/>
 * <pre>
 * ReadableImage[][] inputImages = ...;
 * WritableImage templateImage = ...;
 * RegistrationResult result = TemplateBuilder.buildTemplate(inputImages, false, templateImage, ...);
 * </pre>
 */
public class TemplateBuilder
{
   /**
    * Default tolerance for fitting.
    */
   static final float tolerance = 0.01f;

   /**
    * Build a subject-specific template by mutually register a time-series of images.
    *
    * @param ris                         The images, indexed by contrast and then by time-point.
    * @param createJacobians             if true, create Jacobian determinant images between successive time-points.
    * @param templateImage               the template image.
    * @param monitorWorker               allows for cancellation.
    * @param frame                       if non-null, use for display of status.
    * @param logPrefix                   the string used as a prefix for log messages.
    * @param iterations                  the number of iterations to use.
    * @param brainWeighting              if non-null, do brain extraction in the space of the template image.
    * @param writeTransforms             if true, write the new transforms to file.
    * @param verbose                     if true, print lots of messages.
    *
    * @return a RegistrationResult from which the registered images and corresponding transforms can be extracted.
    *
    * @throws CancelledException     if the registration was cancelled.
    * @throws RegisterException      if could not register.
    */
   public static RegistrationResult buildTemplate( final ReadableImage[][] ris,
                                                   boolean createJacobians,
                                                   final WritableImage templateImage,
                                                   final MonitorWorker monitorWorker,
                                                   final ImageOrganiserFrame frame,
                                                   final String logPrefix,
                                                   final int iterations,
                                                   final WeightingType brainWeighting,
                                                   final boolean writeTransforms,
                                                   final boolean verbose )
      throws CancelledException, RegisterException
   {
      // Stays null in the returned result unless createJacobians is true.
      WritableImage[] jacobianImages = null;

      // The first contrast, ris[0], is the reference: its images drive the grid choice, the
      // registrations and the intensity scaling. At least one contrast and one time-point are
      // required, since ris[0][0] is read directly.
      int nContrasts = ris.length;
      int nT = ris[0].length;    // number of time points
   // find the sizes of all input images
      int finalNCols = ris[0][0].getNCols();
      // Only the first contrast is scanned here, so the other contrasts are later padded to the
      // first contrast's largest extent.
      int finalNRows = ris[0][0].getNRows();
      int finalNSlices = ris[0][0].getNSlices();
      // Keeps the maximum of each dimension over all time-points, so no time-point has to be
      // cropped. For example, 256x256x120 and 240x256x140 give 256x256x140.
      for ( int t = 1; t < nT; t++ )
      {
         if ( ris[0][t].getNCols() > finalNCols )
            finalNCols = ris[0][t].getNCols();
         if ( ris[0][t].getNRows() > finalNRows )
            finalNRows = ris[0][t].getNRows();
         if ( ris[0][t].getNSlices() > finalNSlices )
            finalNSlices = ris[0][t].getNSlices();
      }

   // find the smallest voxel dimensions in all images
      try
      {
         // Keeps the smallest voxel size on each axis, so resampling only ever refines the coarser
         // time-points onto the finest grid seen in the first contrast.
         float finalPixelXSize = ris[0][0].getPixelXSize();
         float finalPixelYSize = ris[0][0].getPixelYSize();
         float finalPixelZSize = ris[0][0].getPixelZSize();

         for ( int t = 1; t < nT; t++ )
         {
            if ( ris[0][t].getPixelXSize() < finalPixelXSize )
               finalPixelXSize = ris[0][t].getPixelXSize();
            if ( ris[0][t].getPixelYSize() < finalPixelYSize )
               finalPixelYSize = ris[0][t].getPixelYSize();
            if ( ris[0][t].getPixelZSize() < finalPixelZSize )
               finalPixelZSize = ris[0][t].getPixelZSize();
         }
         // Both arrays run from slowest to fastest axis (slices, rows, columns), which is the
         // order passed to reSample and pad below.
         float[] voxelSizes = {finalPixelZSize, finalPixelYSize, finalPixelXSize};
         // Padding target built from the maxima found above; it is used both for the inputs and
         // later for the template.
         int[] samples = {finalNSlices, finalNRows, finalNCols};

      // resample and pad all images
         for ( int t = 0; t < nT; t++ )
         {
            // Every contrast of every time-point is checked, so extra contrasts are also brought
            // onto the first contrast's grid.
            for ( int c = 0; c < nContrasts; c++ )
            {
               boolean needToResample = false;
               // Uses a relative difference with a 0.0001 threshold, so rounding noise in stored
               // voxel sizes does not force a resample. With a target of 1.0 mm, 1.00005 mm gives
               // 0.00005 and is kept, while 1.2 mm gives 0.2 and is resampled.
               if ( StrictMath.abs((ris[c][t].getPixelXSize()-finalPixelXSize)/finalPixelXSize) > 0.0001 )
                  needToResample = true;
               if ( StrictMath.abs((ris[c][t].getPixelYSize()-finalPixelYSize)/finalPixelYSize) > 0.0001 )
                  needToResample = true;
               if ( StrictMath.abs((ris[c][t].getPixelZSize()-finalPixelZSize)/finalPixelZSize) > 0.0001 )
                  needToResample = true;

               if ( needToResample )
               {
                  if ( frame != null )
                     frame.showStatus("resampling time-point " + (t+1) + ", contrast " + (c+1) + " ...");
                  if ( verbose )
                     System.out.print(logPrefix + ": resampling time-point " + (t+1) +
                                      ", contrast " + (c+1) + " ...");
                  // The progress monitor is only created when a frame exists, matching the close
                  // in the finally block, which is guarded by the same test.
                  if ( frame != null )
                     monitorWorker.indeterminateMonitor =
                           new IndeterminateProgressMonitor(frame, "Resampling ...",
                                                            "Resampling time-point " + (t+1) +
                                                            ", contrast " + (c+1));
                  try
                  {
                     ReadableImage prevRI = ris[c][t];
                     // Replaces the element in the caller's array, so after this method returns
                     // the caller holds the resampled image rather than the one passed in.
                     ris[c][t] = ImageUtils.reSample(ris[c][t],
                                                     voxelSizes,
                                                     InterpolationType.LINEAR,
                                                     SubSampleType.LPF,
                                                     monitorWorker,
                                                     false);
                  }
                  catch ( InvalidImageException e )
                  {
                     // Wraps the image error so callers see one exception type for registration
                     // failures.
                     throw new RegisterException("could not resample:" + e.getMessage());
                  }
                  finally
                  {
                     if ( verbose )
                        System.out.println(" done.");
                     if ( frame != null )
                        monitorWorker.indeterminateMonitor.close();
                  }
               }

               // Checked after resampling because resampling changes the sample counts; any
               // dimension smaller than the target triggers padding.
               boolean needToPad = false;
               if ( ris[c][t].getNCols() < finalNCols )
                  needToPad = true;
               if ( ris[c][t].getNRows() < finalNRows )
                  needToPad = true;
               if ( ris[c][t].getNSlices() < finalNSlices )
                  needToPad = true;

               if ( needToPad )
               {
                  if ( frame != null )
                     frame.showStatus("padding time-point " + (t+1) + ", contrast " + (c+1) + " ...");
                  if ( verbose )
                     System.out.print(logPrefix + ": padding time-point " + (t+1) + ", contrast " + (c+1) + " ...");
                  try
                  {
                     ReadableImage prevRI = ris[c][t];
                     // Pads up to the common sample counts, again overwriting the caller's array
                     // element.
                     ris[c][t] = ImageUtils.pad(ris[c][t],
                                                samples,
                                                null,
                                                false);
                  }
                  catch ( InvalidImageException e )
                  {
                     throw new RegisterException("could not resample:" + e.getMessage());
                  }
                  finally
                  {
                     if ( verbose )
                        System.out.println(" done.");
                  }
               } // if( needToPad )
            } // for( int c...
         } // for ( int t...

         // make a mask from the template image
         final PixelDataType pt = templateImage.getPresentationPixelDataType();
         // The threshold is a tenth of the template's 98th-percentile cumulative intensity. For
         // example, a 98th percentile of 1200 gives a threshold of 120. The same value is reused
         // for the mask of the moved template.
         final Double threshold = new Histogram(templateImage.getPix(), pt).getCumulativeIntensity(0.98f, false) / 10.0;
         // Mask taken from the template at that threshold; it restricts the first round of
         // registrations.
         MaskBitSet mask = new MaskBitSet(templateImage, threshold);
         // Starts at the class tolerance and is halved after each round of registration, so later
         // rounds fit more tightly.
         float finalTol = tolerance;
         int iRW;
         // One worker per time-point; the array is refilled in every iteration and read back in
         // the same index order.
         RegisterWorker[] rw = new RegisterWorker[nT]; // array of registration workers
         WritableImage[][] registeredImages = new WritableImage[nContrasts][nT]; // array of registered images;
         // Collects one inverted transform per time-point, in time-point order, for averaging.
         List halfWayTransforms = new LinkedList();
         double meanScaleFactor = 0.0;
         // Per time-point 98th-percentile intensities from the latest iteration; they set both the
         // image rescaling and the scale written with each transform.
         double[] scaleFactors = new double[nT];
         AffineTransform3D[] transforms = new AffineTransform3D[nT];
         WritableImage currentTemplate = null;

      /* register the input images to the template, and find the average transform */
         // launch registration workers in parallel:
         if ( monitorWorker.indeterminateMonitor != null )
            monitorWorker.checkCancelled("Registering to template ...");
         iRW = 0; // start with first registration worker
         // Starts all registrations before waiting on any, so the time-points are registered to
         // the template concurrently.
         for ( ReadableImage ri : ris[0] )
         {
            // The template is the fixed image and each first-contrast time-point the moving one,
            // scored by mutual information inside the template mask.
            rw[iRW++] = new RegisterWorker(templateImage,
                                           ri,
                                           new TransformParams(0f, 0f, 0f, 0f, null, 0f, null, null, null, null, null, null, null, null, null),
                                           false,
                                           false,
                                           mask,
                                           CostFunction.MUTUAL_INFO,
                                           finalTol,
                                           InterpolationType.LINEAR,
                                           false,
                                           false,
                                           false,
                                           null,
                                           1.0f,
                                           false,
                                           null,
                                           monitorWorker,
                                           false); // don't force save
            rw[iRW - 1].execute();
         } // for (int i...

      // collect resulting transforms
         finalTol /= 2.0f;
         iRW = 0;
         // Waits on the workers in launch order; iRW tracks the same index as worker so messages
         // and results line up with the time-point.
         for ( RegisterWorker worker : rw )
         {
            if ( frame != null )
               frame.showStatus("waiting for time point " + (iRW + 1) + " to be registered to template ...");
            if ( verbose )
               System.out.print(logPrefix + ": waiting for time point " + (iRW + 1) +
                                " to be registered to template ...");
            // get blocks until that worker finishes. Any non-normal status aborts the whole build,
            // and the workers still running are not waited for.
            ExitStatus status = rw[iRW].get();
            if ( status != ExitStatus.NORMAL )
            {
               if ( status == ExitStatus.CANCELLED_BY_USER )
                  throw new CancelledException("cancelled");
               else
                  throw new RegisterException("for input image " + (iRW + 1) + ": " + worker.errorMessage);
            }

            if ( verbose )
               System.out.println(" done.");

            AffineTransform3D thisAffine = worker.getTransform();
            // Inverted in place before being stored, so the list holds the reverse of each
            // registration and its average places the template at the mean position of the
            // time-points.
            thisAffine.invert();
            halfWayTransforms.add(thisAffine);
            iRW++;
         } // for(RegisterWorker worker...

         // Closes whichever monitor is current before a new one is installed for resampling the
         // template.
         if ( frame != null && monitorWorker.indeterminateMonitor != null )
            monitorWorker.indeterminateMonitor.close();

         if ( frame != null )
            monitorWorker.indeterminateMonitor =
                  new IndeterminateProgressMonitor(frame, "Resampling ...",
                                                   "Resampling template image ...");
         // Averages the inverted transforms into the transform that moves the template to the mean
         // position.
         AffineTransform3D averageTransform = AffineTransform3D.average(halfWayTransforms);

         // make currentTemplate the template:
         RegisterWorker templateWorker = new RegisterWorker(ris[0][0],
                                                            templateImage,
                                                            (TransformParams)null,
                                                            false,
                                                            false,
                                                            (MaskBitSet)null,
                                                            (CostFunction)null,
                                                            Float.valueOf(tolerance),
                                                            InterpolationType.LINEAR,
                                                            false,
                                                            false,
                                                            false,
                                                            averageTransform,
                                                            1.0f,
                                                            false,
                                                            null,
                                                            monitorWorker,
                                                            false); // don't force save
         if ( frame != null )
            frame.showStatus("transforming template image to average position ...");
         if ( verbose )
            System.out.print(logPrefix + ": transforming template image to average position ...");

         // Runs the single worker and waits at once, since the iterations need the moved template.
         templateWorker.execute();
         ExitStatus status = templateWorker.get();
         if ( status != ExitStatus.NORMAL )
         {
            if ( status == ExitStatus.CANCELLED_BY_USER )
               throw new CancelledException("cancelled");
            else
               throw new RegisterException(templateWorker.errorMessage);
         }
         if ( verbose )
            System.out.println(" done.");

         // The moved template seeds the iterations; it is replaced by an average after every
         // iteration.
         currentTemplate = templateWorker.getRegisteredImage(); // this is our initial template

         // Compares exactly, unlike the relative test used for the inputs, so any difference from
         // the common voxel size leads to a resample.
         if ( finalPixelXSize != currentTemplate.getPixelXSize() ||
              finalPixelYSize != currentTemplate.getPixelYSize() ||
              finalPixelZSize != currentTemplate.getPixelZSize() )
         {
            if ( frame != null )
               frame.showStatus("resampling template image to " +
                                finalPixelXSize + "x" +
                                finalPixelYSize + "x" +
                                finalPixelZSize + " mm ...");
            if ( verbose )
               System.out.print(logPrefix + ": resampling template image to " +
                                finalPixelXSize + "x" +
                                finalPixelYSize + "x" +
                                finalPixelZSize + " mm ...");
            // No monitor is passed here; an InvalidImageException from this call reaches the outer
            // handler and is reported as a failure to register.
            currentTemplate = ImageUtils.reSample(currentTemplate,
                                                  voxelSizes,
                                                  InterpolationType.LINEAR,
                                                  SubSampleType.LPF,
                                                  null,
                                                  false);
            if ( verbose )
               System.out.println(" done.");
         } // if ( finalPixelXSize != currentTemplate.getPixelXSize()...

         if ( finalNCols != currentTemplate.getNCols() ||
              finalNRows != currentTemplate.getNRows() ||
              finalNSlices != currentTemplate.getNSlices() )
         {
            if ( frame != null )
               frame.showStatus("padding template image to " +
                                finalNCols + "x" +
                                finalNRows + "x" +
                                finalNSlices + " samples ...");
            if ( verbose )
               System.out.print(logPrefix + ": padding template image to " +
                                finalNCols + "x" +
                                finalNRows + "x" +
                                finalNSlices + " samples ...");
            // Brings the template to the same sample counts as the inputs so that voxel-wise
            // averaging and masking line up.
            currentTemplate = ImageUtils.pad(currentTemplate,
                                             samples,
                                             null,
                                             false);
            if ( verbose )
               System.out.println(" done.");
         } // if ( finalNCols != currentTemplate.getNCols()...


         // Reuses the original template's threshold on the moved template; this mask guides the
         // first iteration and is replaced after each iteration.
         MaskBitSet newMask = new MaskBitSet(currentTemplate, threshold);
         // These counts are assumed to match every registered image, since the masking and
         // averaging arrays below are sized from them.
         final int nImageCols = currentTemplate.getNCols();
         final int nImageRows = currentTemplate.getNRows();
         final int nImageSlices = currentTemplate.getNSlices();

         // Builds the averaging expression over named inputs. With three time-points it gives
         // names I0, I1, I2 and the formula (I0+I1+I2)/3; with one it gives (I0)/1.
         String[] names = new String[nT];
         names[0] = "I0";
         String formula = "(" + names[0];
         for ( int t = 1; t < nT; t++ )
         {
            names[t] = "I" + Integer.toString(t);
            formula += "+" + names[t];
         }
         formula += ")/" + Integer.toString(nT);

         // now run the iteration, if requested
         CostFunction costFunc = CostFunction.MUTUAL_INFO;
         // Each pass registers, rescales and averages once, so the template is rebuilt the
         // requested number of times.
         for ( int iteration = 0; iteration < iterations; iteration++ )
         {
            if ( monitorWorker.indeterminateMonitor != null )
               monitorWorker.checkCancelled();
            if ( frame != null )
               frame.showStatus("iteration " + (iteration + 1));
            if ( verbose )
               System.out.println(logPrefix + ": iteration " + (iteration + 1));

            // launch registration workers in parallel, registering the template to the input images:
            if ( iteration > 0 )
            {
               costFunc = CostFunction.RMS_DIFF;
               if ( monitorWorker.indeterminateMonitor != null )
                  monitorWorker.indeterminateMonitor.setMessage("Registering to subject-specific template ...");
            }
            iRW = 0; // start with first registration worker
            // Workers from the previous pass are overwritten here; all have already been waited
            // on.
            for ( ReadableImage ri : ris[0] )
            {
               // The tenth argument becomes true only from the third iteration (index 2) on; each
               // time-point is registered to the current template with the current mask and
               // tolerance.
               rw[iRW] = new RegisterWorker(currentTemplate,
                                            ri,
                                            new TransformParams("TR"),
                                            false,
                                            true, // centre initial registration
                                            newMask,
                                            costFunc,
                                            finalTol,
                                            InterpolationType.LINEAR,
                                            iteration > 1,
                                            false,
                                            false,
                                            null, // no transform
                                            1.0f,
                                            false,
                                            null,
                                            monitorWorker,
                                            false); // don't force save
               rw[iRW++].execute();
            } // for(ReadableImage ri...
            // Halves after each iteration: 0.005 in the first, 0.0025 in the second, and so on.
            finalTol /= 2.0f;

            // collect resulting transforms
            iRW = 0;
            double sumScores = 0.0;
            for ( RegisterWorker worker : rw )
            {
               if ( verbose )
                  System.out.print(logPrefix + ": waiting for time point " + (iRW + 1) +
                                   " to be registered to template in the average position ...");
               status = rw[iRW].get();
               if ( status != ExitStatus.NORMAL )
               {
                  if ( status == ExitStatus.CANCELLED_BY_USER )
                     throw new CancelledException("cancelled");
                  else
                     throw new RegisterException("for input image " + (iRW + 1) + ": " + worker.errorMessage);
               }

               if ( verbose )
                  System.out.println(" done.");

               // Closes the previous iteration's image for this time-point before storing the new
               // one; in the first iteration the slot is still null.
               if ( registeredImages[0][iRW] != null )
                  registeredImages[0][iRW].close();
               registeredImages[0][iRW] = worker.getRegisteredImage();
               transforms[iRW] = worker.getTransform();
               // Records the 98th-percentile cumulative intensity of the registered image as its
               // brightness score.
               scaleFactors[iRW] = Histogram.newInstance(registeredImages[0][iRW]).getCumulativeIntensity(0.98f, false);
               sumScores += scaleFactors[iRW];

               iRW++;
            } // for(RegisterWorker worker...
            // Mean of the scores over all time-points, used as the common target brightness.
            meanScaleFactor = sumScores / (double)(nT);

            // rescale the images to have the same mean score at 98th percentile:
            iRW = 0;
            for ( ReadableImage ri : registeredImages[0] )
            {
               // Ratio that brings this time-point to the mean. With scores 800 and 1200 the mean
               // is 1000, so the factors are 1.25 and about 0.833.
               double scaleFactor = meanScaleFactor / scaleFactors[iRW];
               String[] tempNames = {"I1"};
               // The factor is written into the expression as text, so the expression reads, for
               // example, I1*1.25.
               String tempFormula = "I1*" + scaleFactor;
               AlgebraWorker scaleWorker = new AlgebraWorker(tempFormula,
                                                             null,
                                                             0d,
                                                             null,
                                                             new ReadableImage[]{ri},
                                                             tempNames,
                                                             false, // not verbose
                                                             null,
                                                             null, // no mask
                                                             null,
                                                             null,
                                                             false,
                                                             false);
               if ( verbose )
                  System.out.print(logPrefix + ": rescaling time point " + (iRW + 1) + " by a factor of " + LocaleIndependentFormats.THREE_DP_FORMAT.format(scaleFactor) + " ...");
               scaleWorker.execute();
               status = scaleWorker.get();
               if ( status != ExitStatus.NORMAL )
               {
                  if ( status == ExitStatus.CANCELLED_BY_USER )
                     throw new CancelledException("cancelled");
                  else
                     throw new RegisterException("when rescaling registered image: " + scaleWorker.errorMessage);
               }
               if ( verbose )
                  System.out.println(" done.");
               // The unscaled image is closed only after the scaling worker has finished, because
               // it was that worker's input.
               WritableImage prevImage = registeredImages[0][iRW];
               registeredImages[0][iRW] = scaleWorker.getOutputImage();   // replace registered image
               prevImage.close();   // get rid of old, unscaled image
               iRW++;
            } // for(ReadableImage ri...

         // average scaled images to form new template:
            ReadableImage[] timePoints = new ReadableImage[registeredImages[0].length];
            for ( int t = 0; t < registeredImages[0].length; t++ )
               timePoints[t] = registeredImages[0][t].getCopy();
            AlgebraWorker algWorker = new AlgebraWorker(formula,
                                                        null,
                                                        0d,
                                                        null,
                                                        timePoints,
                                                        names,
                                                        false,    // not verbose
                                                        null,
                                                        null,     // no mask
                                                        null,
                                                        null,
                                                        false,
                                                        false);
            if ( verbose )
               System.out.print(logPrefix + ": averaging to form subject-specific template ...");
            algWorker.execute();
            status = algWorker.get();
            if ( status != ExitStatus.NORMAL )
            {
               if ( status == ExitStatus.CANCELLED_BY_USER )
                  throw new CancelledException("cancelled");
               else
                  throw new RegisterException("when calculating average image: " + algWorker.errorMessage);
            }
            if ( verbose )
               System.out.println(" done.");

            // The average becomes the registration target for the next iteration and, after the
            // loop, the returned template.
            currentTemplate = algWorker.getOutputImage();
            if ( brainWeighting != null )
            {
               // Skipped on the last iteration, so with brain weighting the final mask comes from
               // the template before the last average; with a single iteration it stays the
               // threshold mask.
               if ( iteration < iterations - 1 ) // do this for all except last 
               {
                  // Brain extraction runs on a copy, leaving the averaged template's pixels as
                  // they are; the mask is then built from the processed copy.
                  WritableImage copy = currentTemplate.getCopy();
                  com.velsavia.apps.brain.BrainFinder3 brainFinder =
                        new com.velsavia.apps.brain.BrainFinder3(monitorWorker,
                                                                copy,
                                                                brainWeighting);
                  if ( frame != null )
                     frame.showStatus("extracting brain from subject-specific template ...");
                  if ( verbose )
                     System.out.print(logPrefix + ": extracting brain from subject-specific template ...");
                  brainFinder.execute();
                  status = brainFinder.get();
                  if ( status != ExitStatus.NORMAL )
                  {
                     if ( status == ExitStatus.CANCELLED_BY_USER )
                        throw new CancelledException("cancelled");
                     else
                        throw new RegisterException("when extracting brain: " + brainFinder.errorMessage);
                  }
                  newMask = new MaskBitSet(copy);
                  if ( verbose )
                     System.out.println(" done.");
               }
            }  // if (brainWeighting != null)...
            else
            {
               // Without brain weighting the threshold is recomputed from the new average on every
               // iteration, including the last, as a tenth of its 98th percentile.
               final PixelDataType pt2 = currentTemplate.getPresentationPixelDataType();
               final Double newThreshold = new Histogram(currentTemplate.getPix(), pt2).getCumulativeIntensity(0.98f, false) / 10.0;
               if ( verbose )
                  System.out.println(logPrefix + ": threshold=" + newThreshold);
               newMask = new MaskBitSet(currentTemplate, newThreshold);
            }
         } // for (int iteration
         // With brain weighting the final template is masked using the last brain mask, applied
         // with MASK_OUTSIDE and a value of 0.0.
         if ( brainWeighting != null )
         {
            if ( frame != null )
               frame.showStatus("masking template ...");
            if ( verbose )
               System.out.print(logPrefix + ": masking subject-specific template ...");
            // The pixels are read, masked in place by applyMask over all voxels, then written back
            // with putPix.
            Object pix = currentTemplate.getPix(true);
            MaskerWorker.applyMask(pix,
                                   currentTemplate.getPresentationPixelDataType(),
                                   newMask,
                                   nImageCols * nImageRows * nImageSlices,
                                   MaskAction.MASK_OUTSIDE,
                                   0.0);
            currentTemplate.putPix(pix, true);
            if ( verbose )
               System.out.println(" done.");
         } // if ( brainWeighting != null) ...

         // Bias correction of the first contrast runs only when more than one iteration was done,
         // and the corrected array replaces the registered images.
         if ( iterations > 1 )
         {
            if ( verbose )
               System.out.print(logPrefix + ": differential bias correction ...");
            registeredImages[0] = BiasFieldUtils.correctEach(currentTemplate,
                                                                         registeredImages[0],
                                                                         false,
                                                                         null);
            if ( verbose )
               System.out.println(" done.");
         }

         // Each time-point's transform is written together with the same scale factor used when it
         // was rescaled.
         if ( writeTransforms )
         {
            // write transforms
            for ( int t = 0; t < nT; t++ )
            {
               // Same ratio as in the rescaling step, computed from the last iteration's scores.
               float scaleFactor = (float)(meanScaleFactor / scaleFactors[t]);
               try
               {
                  // Named after the time-point's current image in the caller's array, which may be
                  // a resampled or padded replacement.
                  com.velsavia.geom3d.AffineTransform3DParser.writeTransform(currentTemplate,
                                                                            ris[0][t].getSuggestedFileName(),
                                                                            transforms[t],
                                                                            scaleFactor,
                                                                            false);
               }
               catch ( IOException e )
               {
                  // A failed write is reported but does not stop the build; the loop continues
                  // with the next time-point.
                  if ( frame != null )
                  {
                     Beep.boop();
                     frame.showStatus("write transform failed: " + e.getMessage());
                  }
                  else
                  {
                     System.err.print(logPrefix + ": WARNING: write transform failed: " + e.getMessage());
                  }
               }
            } // for ( int t = 0; t < nT; t++ )
         } // if (writeTransforms)


         // register all images

         for ( int i = 0; i < nT; i++ )
         {
            // Starts at contrast 1 because the first contrast was registered in the iterations;
            // the others are carried by the same transforms.
            for ( int c = 1; c < nContrasts; c++ )
            {
               // The other contrasts are scaled by the first contrast's factor for that
               // time-point, so intensities move in step across contrasts.
               float scaleFactor = (float)(meanScaleFactor / scaleFactors[i]);
            // register ris[1+]
               RegisterWorker registerWorker = new RegisterWorker(currentTemplate,
                                                                  ris[c][i],
                                                                  (TransformParams)null,
                                                                  false,
                                                                  false,
                                                                  (MaskBitSet)null,
                                                                  (CostFunction)null,
                                                                  Float.valueOf(tolerance),
                                                                  InterpolationType.LINEAR,
                                                                  false,
                                                                  false,
                                                                  false,
                                                                  transforms[i],
                                                                  scaleFactor,
                                                                  false,
                                                                  (ImageOrganiserFrame)null,
                                                                  monitorWorker,
                                                                  false); // don't force save
               // Started and then waited on straight away, so the extra contrasts are transformed
               // one after another.
               registerWorker.execute(); // run in background
               if ( frame != null )
                  frame.showStatus("transforming time point " + (i + 1) + ", contrast " + (c + 1) + " ...");
               if ( verbose )
                  System.out.print(logPrefix + ": transforming time point " + (i + 1) +
                                   ", contrast " + (c + 1) + " ...");
               status = registerWorker.get();
               if ( status != ExitStatus.NORMAL )
               {
                  if ( status == ExitStatus.CANCELLED_BY_USER )
                     throw new CancelledException("cancelled");
                  else
                     throw new RegisterException("for input image " + (i + 1) +
                                                 ", contrast " + (c + 1) + ": " +
                                                 registerWorker.errorMessage);
               }

               // Fills the remaining rows of registeredImages, so every contrast has an image for
               // every time-point in the result.
               registeredImages[c][i] = registerWorker.getRegisteredImage();
               if ( verbose )
                  System.out.println(" done.");

            } // for ( int c = 1; c < nContrasts; c++ )
         } // for ( int i = 0; i < nT; i++ )

         // bias correct registered images for the extra contrasts:
         for ( int c = 1; c < nContrasts; c++ ) // for all contrasts except the first ...
         {
            // calculate average image
            float[] average = new float[nImageCols * nImageRows * nImageSlices];
            for ( int t = 0; t < nT; t++ ) // ... accumulate each time-point
            {
               PixelDataType dataType = registeredImages[c][t].getPresentationPixelDataType();
               // Pixels are converted to float so images of any stored type can be summed.
               float[] rawPix = dataType.getPixelsAsFloat(registeredImages[c][t].getPix(true));
               for ( int p = 0; p < average.length; p++ )
                  average[p] += rawPix[p];
            }
            // Divides the sums by the number of time-points to finish the average.
            for ( int p = 0; p < average.length; p++ )
               average[p] /= (float)nT;

            // bias correct each time-point against the average.
            for ( int t = 0; t < nT; t++ )
            {
               PixelDataType dataType = registeredImages[c][t].getPresentationPixelDataType();
               float[] rawPix = dataType.getPixelsAsFloat(registeredImages[c][t].getPix(true));
               // Corrects each time-point against that contrast's own average; rawPix, as left by
               // this call, is what gets written back.
               BiasFieldUtils.applyMedianRatio(average,
                                               rawPix,
                                               nImageCols,
                                               nImageRows,
                                               nImageSlices,
                                               false,
                                               null);

               // Converts the float pixels back to the image's own data type before storing them.
               final Object newPix = PixelDataType.FLOAT.coerce(rawPix, dataType, true);
               registeredImages[c][t].putPix(newPix, true);
            } // for (int t = 0; t < nT...
         } // for (int c = 1; c < nContrasts...

         if ( createJacobians )
         {
            // One image per successive pair, so nT time-points give nT-1 images and a single
            // time-point gives an empty array.
            jacobianImages = new WritableImage[nT - 1];
            for ( int t = 0; t < nT - 1; t++ )
            {
               if ( verbose )
                  System.out.print(logPrefix + ": creating Jacobian determinants for time point " + (t+1) + "->" + (t+2) + " ...");
               // The later time-point is the fixed image and the earlier one the moving image,
               // registered within the final mask; the result supplies the Jacobian determinant
               // image for that step.
               final DiffeoRegisterWorker registerWorker = new DiffeoRegisterWorker(registeredImages[0][t+1],
                                                                                    new ReadableImage[]{registeredImages[0][t]},
                                                                                    false,
                                                                                    CostFunction.RMS_DIFF,
                                                                                    null,
                                                                                    false,
                                                                                    newMask,
                                                                                    null,
                                                                                    false,
                                                                                    32,
                                                                                    null,
                                                                                    4,
                                                                                    10.0,
                                                                                    10.0,
                                                                                    10.0,
                                                                                    0.0,
                                                                                    0.001f,
                                                                                    InterpolationType.LINEAR,
                                                                                    false,
                                                                                    null,
                                                                                    false,
                                                                                    false,
                                                                                    frame,
                                                                                    monitorWorker,
                                                                                    true,
                                                                                    null,
                                                                                    false,
                                                                                    false,
                                                                                    false,
                                                                                    com.velsavia.apps.diffeoregister.CostFunction.NORMALISED_CORRELATION,
                                                                                    150,
                                                                                    false,
                                                                                    false);
               registerWorker.execute(); // run in background
               status = registerWorker.get();
               if ( status != ExitStatus.NORMAL )
               {
                  if ( status == ExitStatus.CANCELLED_BY_USER )
                     throw new CancelledException("cancelled");
                  else
                  {
                     if ( verbose )
                        System.out.println(" failed.");
                     // The hint about brain extraction is added only when brain weighting was not
                     // used.
                     String errorMessage = "could not diffeomorphically register (failed to converge)";
                     if ( brainWeighting == null )
                        errorMessage += "; try using brain-extraction";
                     throw new RegisterException(errorMessage);
                  }
               }
               if ( verbose )
                  System.out.println(" done.");

               jacobianImages[t] = registerWorker.getDeterminantImage();
            }
         }

         // Returns all contrasts' registered images, the final mask, the first contrast's
         // transforms, the final template and any Jacobian images.
         return new RegistrationResult(registeredImages, newMask, transforms, currentTemplate, jacobianImages);
      }
      catch ( ParameterNotSetException e )
      {
         // Checked exceptions from image and worker calls are wrapped so callers only handle
         // RegisterException and CancelledException.
         throw new RegisterException("could not register: " + e.getMessage());
      }
      catch ( InvalidArgumentException e )
      {
         throw new RegisterException("could not register: " + e.getMessage());
      }
      catch ( InvalidImageException | IOException | ExecutionException | AlreadyProcessedException e )
      {
         throw new RegisterException("could not register: " + e.getMessage());
      }
      catch ( InterruptedException e )
      {
         // An interrupt while waiting on a worker is reported as a cancellation.
         throw new CancelledException("interrupted");
      }
   } // buildTemplate()

}
