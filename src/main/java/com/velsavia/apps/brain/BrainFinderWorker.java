package com.velsavia.apps.brain;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.uniformity.UnicorrWorker;
import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.geom3d.ThreeDModelType;
import com.velsavia.geom3d.ThreeDModelWriter;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A worker class to find the brain outline using a model deformation method.
 */
abstract class BrainFinderWorker extends MonitorWorker
{
   /**
    * Number of polynomial orders for uniformity correction.
    */
   private static final int UNICORR_ORDER = 2;

   /**
    * Maximum number of iterations for uniformity correction.
    */
   private static final int UNICORR_MAX_ITERATIONS = 500;

   /**
    * Flag indicating whether uniformity correction is done first.
    */
   private final boolean correctUniformity; 

   /**
    * Starting radius used to compute the balance radii.
    */
   static final float INITIAL_RADIUS = 20f;

   static private final int RAY_SEGMENTS = 20;

   /** Number of steps taken inwards along each vertex normal when colouring the model. */
   static private final int RAY_STEPS = 10;

   protected final ImageOrganiserFrame imageOrganiser;
   protected final ImageViewer roiHolder;
   protected final MonitorWorker progressOwner;
   protected final ReadableImage image;
   protected final PixelDataType pixelType;
   protected final Object pixels;
   protected final int nRows;
   protected final int nCols;
   protected final int nSlices;
   protected final int nVoxels;
   protected final float pixelWidth;
   protected final float pixelHeight;
   protected final float sliceThickness;
   protected TessellatedSphere sphere; // the deformable sphere model
   private final Writer roiWriter;
   private final boolean writeVrml;
   private final boolean maskImageSlices;
   private final boolean checkSelfIntersection;
   protected final int iterations;
   protected final boolean verbose;
   protected final float thresholdFraction; // fraction of sphere average for object_blend
   protected float elasticity;
   protected float balanceWeight;
   protected float smoothingWeight;
   protected float curvatureWeight;
   protected float lMean;
   protected float initialRadius;            // the initial radius of the sphere
   protected float minRadius;               // minimum balance radius at the current iteration
   protected float maxRadius;               // maximum balance radius at the current iteration
   protected float meanRadius;              // mean of the reciprocal minimum and maximum radii
   protected float curvatureScale;          // curvature scaling
   protected float minVoxelSize;            // minimum voxel size


   /**
    * The constructor.
    *
    * @param imageOrganiser      reference to the image organiser that needs to know about the progress we make.
    * @param roiHolder           the ROI holder. Set to null if BrainFinder is running in standalone mode.
    * @param progressTitle       the name passed to the MonitorWorker.
    * @param progressOwner       worker that owns any progress monitor, or null if unknown.
    * @param image               the image that we want to find the brain
    * @param roiFile             if non-null, write the output ROIs to this file
    * @param correctUniformity   apply uniformity correction before the brain finding
    * @param thresholdFraction   controls the object_blend threshold, between 0 and 1.
    * @param iterations          maximum number of iterations to go.
    * @param writeVRML           if true, write a VRML representation of the model
    * @param maskImageSlices     if true, mask the slices in the input image
    * @param checkSelfIntersect flag to control checking for self-intersection of ROIs.
    * @param verbose             set verbose operation
    * @throws InvalidImageException if the pixels of the image cannot be read.
    */
   BrainFinderWorker(final ImageOrganiserFrame imageOrganiser,
                     final ImageViewer roiHolder,
                     final String progressTitle,
                     final MonitorWorker progressOwner,
                     final ReadableImage image,
							final File roiFile,
                     final boolean correctUniformity,
                     final float thresholdFraction,
                     final int iterations,
                     final boolean writeVRML,
                     final boolean maskImageSlices,
                     final boolean checkSelfIntersect,
                     final boolean verbose
   )
      throws AlreadyProcessedException, InvalidArgumentException, InvalidImageException
   {
      super(imageOrganiser, progressTitle);
      this.imageOrganiser = imageOrganiser;
      this.roiHolder = roiHolder;
      // Existing ROIs must be unloaded before a new outline is added. If the holder refuses, the
      // worker is not built.
      if (roiHolder != null && roiHolder instanceof CanAddROIToFrame)
         if (!((CanAddROIToFrame)roiHolder).unloadROIs(this.imageOrganiser, false))
            throw new InvalidArgumentException("cannot proceed without unloading current ROIs");
      // With no owner given, this worker owns its own progress monitors. Every later monitor
      // create and close checks progressOwner == this.
      if (progressOwner == null)
         this.progressOwner = this;
      else // the monitor is provided by the progressOwner
         this.progressOwner = progressOwner;
      this.image = image;
      this.pixelType = image.getPresentationPixelDataType();
      // Pixel types that use more than one array element per pixel are rejected, because the
      // sampling and masking code reads one value per index.
      if (pixelType.getArrayElementsPerPixel() != 1)
         throw new InvalidArgumentException(this.getProgName() + " doesn't work with " + this.pixelType.toString() + " images");
      // Uniformity correction and background zeroing modify this array in place. maskImage later
      // puts it into the image.
      this.pixels = pixelType.copyPixels(image.getPix(true), null);
      this.correctUniformity = correctUniformity;
      // Both 0 and 1 are rejected, so only values strictly inside the range are accepted.
      if ((thresholdFraction <= 0.0f) || (thresholdFraction >= 1.0f))
         throw new InvalidArgumentException("invalid threshold fraction value (" + thresholdFraction +
                                            "): must be between 0 and 1 exclusive");
      this.thresholdFraction = thresholdFraction;
      this.writeVrml = writeVRML;
      this.maskImageSlices = maskImageSlices;
      this.iterations = iterations;
      this.checkSelfIntersection = checkSelfIntersect;
      this.verbose = verbose;


      // get 3D image parameters
      this.nCols = image.getNCols();
      this.nRows = image.getNRows();
      this.nSlices = image.getNSlices();
      if (image.getNDim() != 3)
         throw new InvalidArgumentException("brain finder only works with 3-dimensional images");
      // A 3-dimensional image with a single slice is also refused.
      if (this.nSlices < 2)
         throw new InvalidArgumentException("brain finder only works with 3-dimensional images");

      // get the pixel sizes
      try
      {
         // Each missing voxel dimension is reported separately as an argument error.
         this.pixelWidth = image.getPixelXSize();
      }
      catch (ParameterNotSetException e)
      {
         throw new InvalidArgumentException("pixel width is is unset");
      }
      try
      {
         this.pixelHeight = image.getPixelYSize();
      }
      catch (ParameterNotSetException e)
      {
         throw new InvalidArgumentException("pixel height is unset");
      }
      try
      {
         this.sliceThickness = image.getPixelZSize();
      }
      catch (ParameterNotSetException e)
      {
         throw new InvalidArgumentException("slice thickness is unset");
      }

      // determine minimum voxel size
      if (this.pixelWidth <= this.pixelHeight && this.pixelWidth <= this.sliceThickness)
         this.minVoxelSize = this.pixelWidth;
      else if (this.pixelHeight <= this.pixelWidth && this.pixelHeight <= this.sliceThickness)
         this.minVoxelSize = this.pixelHeight;
      else
         this.minVoxelSize = this.sliceThickness;

      // set up the ROI file writer if necessary
      if (roiFile != null)
      {
			try
			{
            if (roiFile.exists())
            {
               // Without an image organiser nobody can be asked, so an existing ROI file is
               // treated as already processed and the caller keeps using it.
               if (this.imageOrganiser == null)
               {
                  System.out.println(this.getProgName() + ": ROI file " + roiFile.toString() + " already exists.");
                  System.out.println(this.getProgName() + ": skipping brain finding; using ROIs from file.");
                  throw new AlreadyProcessedException("ROI file " + roiFile.toString() + " already exists");
               }
               else // there is an image organiser to ask for confirmation
               {
                  final Object[] options = {"Overwrite ROIs", "Cancel"};
                  final JOptionPane pane = new JOptionPane(new String[]{
                     "ROI file already exists and may contain",
                     "the brain outline or other ROIs."
                  },
                                                           JOptionPane.ERROR_MESSAGE,
                                                           JOptionPane.OK_CANCEL_OPTION,
                                                           null,
                                                           options,
                                                           options[1]);
                  final JDialog dialog = pane.createDialog(this.imageOrganiser, "ROI File Exists!");
                  dialog.pack();
                  dialog.setVisible(true);
                  // Closing the dialogue leaves the value null, which counts as Cancel. Cancel is
                  // also the default button.
                  if (pane.getValue() == null || ((String)pane.getValue()).equals("Cancel"))
                     throw new AlreadyProcessedException("ROI file " + roiFile.toString() + " already exists");
                  // else assume Overwrite ROIs - delete the old ROI file
                  roiFile.delete();
               }
            }

            roiFile.getCanonicalPath(); // fails early if the path can't be resolved
            OutputStreamWriter writer;
            try
            {
               // UTF-8 is preferred, with the platform default encoding as the fallback.
               writer = new OutputStreamWriter(new FileOutputStream(roiFile), "UTF-8");
            }
            catch (UnsupportedEncodingException uee)
            {
               writer = new OutputStreamWriter(new FileOutputStream(roiFile));
            }
				try
				{
					// This only affects permissions. On file systems without POSIX attributes the
					// call throws UnsupportedOperationException, which is ignored, and the writer
					// already opened stays in use.
					Files.setPosixFilePermissions(roiFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
				}
				catch (Exception e)  // ignore exceptions
				{
				}
            this.roiWriter = writer;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught before IOException, because it is a
				// subclass.
				throw new InvalidArgumentException("couldn't create ROI file: " + e.getMessage(), e);
			}
			catch (IOException e)
			{
				throw new InvalidArgumentException("couldn't create ROI file: " + e.getMessage(), e);
			}
      }
      else
         this.roiWriter = null;

      this.nVoxels = this.nCols * this.nRows * this.nSlices;

      // initialise the radius
      this.initialRadius = INITIAL_RADIUS;

      if (this.verbose)
         System.out.println(this.getProgName() + ": processing a " + this.nCols + "x" + this.nRows + "x" + this.nSlices + " image.");
      if (this.imageOrganiser != null)
         this.imageOrganiser.showStatus("processing a " + this.nCols + "x" + this.nRows + "x" + this.nSlices + " image.");
   }


   @Override
   public ExitStatus doInBackground()
   {
      // Only this worker thread is lowered. The pool threads created in evolveSphere come from the
      // default thread factory and run at normal priority.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

      try
      {
         this.correctUniformity();

         this.prepareSphere();

         // lMean holds the value from the prepared sphere until evolveSphere refreshes it on every
         // 50th iteration.
         this.lMean = this.sphere.getLMean();

         Twiddler twiddler = null;
         if (this.verbose)
         {
            System.out.print(this.getProgName() + ": iterating ");
            twiddler = new Twiddler();
         }
         // A monitor is created only when this worker owns progress. The finally block below
         // closes it under the same condition, so it is never closed when it was never created.
         if (this.imageOrganiser != null && this.progressOwner == this)
            this.monitor = new ProgressMonitor(this.imageOrganiser,
                                               "Brain Finder",
                                               "", // note
                                               0,
                                               this.iterations);
         int iteration = 0;
         try
         {
            // The post-increment means evolveSphere sees iterations 1 to this.iterations, so the
            // last pass reaches the smallest balance radii. If iterations is zero or negative, the
            // sphere is not evolved at all.
            while (!this.isCancelled() && iteration++ < this.iterations)
            {
               this.evolveSphere(this.sphere, iteration);
               if (this.verbose && (iteration % 20) == 0)
                  twiddler.twiddle();

               try
               {
                  // The percentage uses integer arithmetic, so iteration 37 of 500 reports "Done
                  // 7%".
                  this.checkCancelled("Done " + iteration * 100 / this.iterations + "%", iteration);
               }
               catch (CancelledException e)
               {
                  this.errorMessage = "cancelled";
                  return ExitStatus.CANCELLED_BY_USER;
               }
            }
         }
         catch (InvalidImageException e)
         {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_ARGUMENT;
         }
         finally
         {
            if (this.imageOrganiser != null && this.progressOwner == this)
            {
               this.monitor.close();
               monitor = null;
            }
         }

         if (this.verbose)
            twiddler.done();

         // The ROI width is 1.5 times the smallest voxel dimension. For voxels of 0.9 x 0.9 x 1.2
         // mm this gives 1.35 mm.
         final List<ROI> rois = this.findROIs((float)(Math.min(Math.min(this.pixelWidth, this.pixelHeight), this.sliceThickness) * 1.5), false);
         // With no ROIs the run ends here, so no ROI file, VRML model or masking is produced.
         if (rois.size() == 0)
         {
            this.errorMessage = "no brain ROIs found - try adjusting settings";
            return ExitStatus.NON_SPECIFIC_ERROR;
         }

         // ROIs are written before the VRML model is built. writeBrainShape evolves its own
         // refined sphere and overwrites lMean, but the ROIs already come from this.sphere.
         try
         {
            // write the ROIs
            this.writeROIs(rois);

            // write the brain shape if requested.
            this.writeBrainShape();

            // mask the image if requested to do so
            this.maskImage(rois);

            // ROIs reach the viewer only after they have been written and the image masked. A
            // failure at this point returns ROI_ERROR even though the file is already written.
            if (this.roiHolder != null && this.roiHolder instanceof CanAddROIToFrame)
            {
               this.roiHolder.setSliceEnabled(false);
               try
               {
                  ((CanAddROIToFrame)this.roiHolder).addROIs(rois);
               }
               catch (ROIException e)
               {
                  this.errorMessage = "couldn't load ROIs: " + e.getMessage();
                  return ExitStatus.ROI_ERROR;
               }
            }
            return ExitStatus.NORMAL;
         }
         catch (ROIException e)
         {
            this.errorMessage = e.getMessage();
            return ExitStatus.ROI_ERROR;
         }
      }
      catch (IOException e)
      {
         this.errorMessage = e.getMessage();
         return ExitStatus.IO_ERROR;
      }
      catch (InvalidImageException e)
      {
         this.errorMessage = e.getMessage();
         return ExitStatus.INTERNAL_ERROR;
      }
      catch (ROIException e)
      {
         this.errorMessage = e.getMessage();
         return ExitStatus.ROI_ERROR;
      }
      catch (CancelledException e)
      {
         this.errorMessage = "cancelled";
         return ExitStatus.CANCELLED_BY_USER;
      }
      catch (OutOfMemoryError e)
      {
         this.errorMessage = "not enough memory - contact support for information" +
                             " about how to increase the amount of memory available to Jim";
         return ExitStatus.OUT_OF_MEMORY;
      }
      catch (Throwable t)
      {
         ErrorConsole.report(t);
         this.errorMessage = t.toString();
         return ExitStatus.INTERNAL_ERROR;
      }
      finally
      {
         // This closes the uniformity monitor if correctUniformity exits before its own finally
         // block runs, for example when building the temporary image fails.
         if (this.indeterminateMonitor != null)
         {
            this.indeterminateMonitor.close();
            this.indeterminateMonitor = null;
         }
         // The ROI writer is released however the run ends; closing it again is harmless.
         if (this.roiWriter != null)
         {
            try
            {
               this.roiWriter.close();
            }
            catch (IOException e)  // ignore exceptions
            {
            }
         }
      }
   } // doInBackground()


   /**
    * Called when processing is done.
    * This has been overridden so that the GUI can be re-enabled.
    */
   @Override
   public void done()
   {
      // The GUI is re-enabled and "brain found" is shown whatever the outcome. A failure status
      // set further down replaces that message.
      if (this.imageOrganiser != null)
      {
         if (this.roiHolder != null)
            this.imageOrganiser.readyCursors();
         this.imageOrganiser.setEnabled(true);
         this.imageOrganiser.showStatus("brain found");
      }

      super.done();

      // check whether the process completed normally
      boolean completedNormally;

      // A non-null errorMessage counts as failure even when doInBackground returned NORMAL. This
      // is how a failed VRML write is reported after the ROIs were already saved.
      if (this.isCancelled())   // task was cancelled
         completedNormally = false;
      else if (this.errorMessage != null)
         completedNormally = false;
      else
         completedNormally = true;

      if (completedNormally)
      {
         if (this.imageOrganiser != null)
         {
            if (this.imageOrganiser instanceof BrainFinderFrame)
            {
               Beep.boop();
               JOptionPane.showMessageDialog(this.imageOrganiser,
                                             new String[]{
                                                "Brain has been found. Review the brain",
                                                "outline (if required) before calculating the BPF."
                                             },
                                             "Brain found",
                                             JOptionPane.INFORMATION_MESSAGE);
            }
         }
      }
      else if (!this.isCancelled()) // did not complete normally
      {
         // show error dialogue
         if (this.imageOrganiser != null)
         {
            this.imageOrganiser.showStatus(this.errorMessage);
            this.imageOrganiser.showError(this.errorMessage);
         }
      }
   } // done()


   /**
    * Prepare the sphere for evolution.
    *
    * @throws InvalidImageException if a suitable image is not provided.
    * @throws CancelledException    if the task was cancelled.
    */
   abstract void prepareSphere()
      throws InvalidImageException, CancelledException, IOException;


   /**
    * Perform one iteration of the evolution of the sphere model.
    *
    * @param sphere    the sphere to evolve.
    * @param iteration the current iteration number.
    * @throws InvalidImageException if an image is invalid.
    * @throws CancelledException    if the task was cancelled.
    */
   final void evolveSphere(final TessellatedSphere sphere,
                           final int iteration
   )
      throws InvalidImageException, CancelledException
   {
      // Adjacency, normals and radii of curvature are all taken from the current coordinates
      // before any task starts moving vertices.
      final int nVertices = sphere.getVertexCount();
      final int[][] adjacentVertexIDs = sphere.getAdjacentVerticesIndexedArray();

      final Vector3f[] normals = sphere.recalculateNormals();
      final float[] radiiOfCurvature = sphere.getRadiiOfCurvature();

      // The tasks write into this array while still reading the old coordinates from the sphere.
      // Every index from 0 to nVertices - 1 must be filled, because the whole array replaces the
      // coordinates at the end.
      final Point3f[] coordinates = new Point3f[nVertices];  // storage for new coordinates

      // With initialRadius 20 the balance radii start at 10 and 30 and shrink linearly to 5 and 15
      // at the final iteration.
      this.minRadius = this.minRadiusAt(iteration);
      this.maxRadius = this.maxRadiusAt(iteration);
      // This is the mean curvature of the two balance radii. For radii 10 and 30 it is (0.1 +
      // 0.0333) / 2 = 0.0667, and at the end (0.2 + 0.0667) / 2 = 0.1333.
      this.meanRadius = (1.0f / this.minRadius + 1.0f / this.maxRadius) / 2.0f;
      // This scales the curvature band to a width of 6. For radii 10 and 30 it is 6 / (0.1 -
      // 0.0333) = 90, and for 5 and 15 it is 45.
      this.curvatureScale = 6.0f / (1.0f / this.minRadius - 1.0f / this.maxRadius);

      // Iteration 0 also satisfies this test, so the 20 passes in writeBrainShape begin from the
      // refined sphere's own mean.
      if (iteration % 50 == 0)  // recalculate the mean every 50th iteration
      {
         this.lMean = sphere.getLMean();
      }

      final int nCores = Runtime.getRuntime().availableProcessors();
      try
      {
         // A new pool is created for each iteration and shut down once its tasks have been
         // submitted.
         final ExecutorService threadExecutor = Executors.newFixedThreadPool(nCores);

         // Ranges are split evenly and the last one is shorter. For example, 642 vertices on 4
         // cores gives three ranges of 161 and one of 159.
         final int pointsPerCore = (int)Math.ceil((double)nVertices / (double)nCores);
         final List<SphereUpdateThread> threads = new LinkedList<SphereUpdateThread>();
         int nPointsDone = 0;
         while (nPointsDone < nVertices)
         {
            int endIndex = nPointsDone + pointsPerCore;
            if (endIndex > nVertices)
               endIndex = nVertices;
            final SphereUpdateThread oneThread = this.createEvolveTask(sphere,
                                                                       nPointsDone,
                                                                       endIndex,
                                                                       adjacentVertexIDs,
                                                                       normals,
                                                                       radiiOfCurvature,
                                                                       coordinates);
            threads.add(oneThread);
            threadExecutor.submit(oneThread);
            nPointsDone += pointsPerCore;
         }
         threadExecutor.shutdown();  // finish when the threads are complete
         threadExecutor.awaitTermination(60, TimeUnit.MINUTES);
         // check there were no errors
         for (SphereUpdateThread task : threads)
         {
            // The first failing task, in range order, has its error rethrown. The sphere then
            // keeps its old coordinates, because setCoordinates is skipped.
            if (task.error != null)
               throw task.error;
         }
      }
      catch (InterruptedException e)
      {
         // An interrupt while waiting for the tasks is reported as cancellation.
         throw new CancelledException("brain finding was interrupted because it was taking too long");
      }

      // New positions take effect only after every range is done, so each task sees one consistent
      // model.
      sphere.setCoordinates(coordinates);
   } // evolveSphere()


   /**
    * Create a thread to evolve a sphere.
    *
    * @param sphere              the TessellatedSphere.
    * @param startIndex          start of the range of points to evolve.
    * @param endIndex            end of the range of points to evolve.
    * @param adjacentVertexIDs   adjacent vertices.
    * @param normals             normals to the vertices.
    * @param radiiOfCurvature    radii of curvature at the vertices.
    * @param newVerticesCoords   the array in which the new vertices can be stored.
    */
   protected SphereUpdateThread createEvolveTask(final TessellatedSphere sphere,
                                                 final int startIndex,
                                                 final int endIndex,
                                                 final int[][] adjacentVertexIDs,
                                                 final Vector3f[] normals,
                                                 final float[] radiiOfCurvature,
                                                 final Point3f[] newVerticesCoords)
   {
      return new SphereUpdateThread(this.pixels,
                                    this.pixelType,
                                    this.nCols,
                                    this.nRows,
                                    this.nSlices,
                                    this.pixelWidth,
                                    this.pixelHeight,
                                    this.sliceThickness,
                                    sphere,
                                    adjacentVertexIDs,
                                    normals,
                                    radiiOfCurvature,
                                    this.smoothingWeight,
                                    this.curvatureWeight,
                                    this.elasticity,
                                    this.minVoxelSize,
                                    this.thresholdFraction,
                                    this.lMean,
                                    this.meanRadius,
                                    this.curvatureScale,
                                    this.initialRadius,
                                    startIndex,
                                    endIndex,
                                    newVerticesCoords);
   } // createEvolveTask()


   /**
    * Calculate the minimum radius balance point for the spherical model at the current step.
    * This method may be overridden.
    *
    * @param iteration the current iteration.
    * @return the minimum radius at that iteration.
    */
   protected float minRadiusAt(final int iteration)
   {
      // The balance radius falls linearly from initialRadius to initialRadius / 2 and is halved
      // here. With 500 iterations and initialRadius 20, iteration 250 gives (20 - 10 * 250 / 500)
      // / 2 = 7.5.
      final float minSocketBalance = this.initialRadius / 2f;
      return  (this.initialRadius -
               ((this.initialRadius - minSocketBalance) * iteration / this.iterations)
              ) / 2.0f;
   } // minRadiusAt()


   /**
    * Calculate the maximum radius balance point for the spherical model at the current step.
    * This method may be overridden.
    *
    * @param iteration the current iteration.
    * @return the maximum radius at that iteration.
    */
   protected float maxRadiusAt(final int iteration)
   {
      // This uses the same linear schedule as minRadiusAt but scaled by 1.5. Iteration 250 of 500
      // gives 15 * 1.5 = 22.5.
      final float minSocketBalance = this.initialRadius / 2f;
      return (this.initialRadius -
                 ((this.initialRadius -  minSocketBalance) * iteration / this.iterations)
                ) * 1.5f;
   } // maxRadiusAt()


   /**
    * Correct the uniformity in the image.
    *
    * @throws InvalidImageException if uniformity correction fails.
    */
   protected void correctUniformity()
      throws InvalidImageException, CancelledException, IOException
   {
      if (this.correctUniformity)
      {
         // The indeterminate monitor is created and closed under the same ownership condition.
         if (this.imageOrganiser != null && this.progressOwner == this)
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.imageOrganiser,
                                                                         "Correcting uniformity ...", "Brain Finder");
         // The temporary image has a single frame and copies the voxel sizes, so the bias field is
         // fitted in millimetre space.
         try (final NIFTIImage tempImage = new NIFTIImage(ANZPixFormat.getInstance(this.pixelType),
                                                          (short)this.nCols,
                                                          (short)this.nRows,
                                                          (short)this.nSlices,
                                                          (short)1))
         {
            tempImage.setPixelXSize(this.pixelWidth);
            tempImage.setPixelYSize(this.pixelHeight);
            tempImage.setPixelZSize(this.sliceThickness);
            tempImage.putPix(this.pixels, true);

            final UnicorrWorker unicorrWorker = new UnicorrWorker(this.getProgName(), tempImage,
                                                                  this.imageOrganiser, this.progressOwner,
                                                                  UNICORR_ORDER, (Double)null, (MaskBitSet)null, // use defaults
                                                                  (java.util.List<ROI>)null, // no ROIs
                                                                  UNICORR_MAX_ITERATIONS,
                                                                  this.verbose);
            // The worker runs asynchronously, and get() below blocks until it finishes.
            unicorrWorker.execute();
            try
            {
               final ExitStatus unicorrStatus = unicorrWorker.get();
               switch (unicorrStatus)
               {
                  case NORMAL:
                     break;
                  case CANCELLED_BY_USER:
                     throw new CancelledException();
                  default:
                     // InternalError is an Error, so it escapes the specific catches in
                     // doInBackground and ends up as INTERNAL_ERROR there.
                     throw new InternalError("uniformity correction failed: " + unicorrWorker.errorMessage);
               }
            }
            catch (InterruptedException | CancellationException e)
            {
               throw new CancelledException();
            }
            catch (ExecutionException e)
            {
               throw new InternalError("uniformity correction failed: " + e.getMessage(), e);
            }
            finally
            {
               if (this.imageOrganiser != null && this.progressOwner == this)
               {
                  this.indeterminateMonitor.close();
                  this.indeterminateMonitor = null;
               }
            }

            try
            {
               try (final ReadableImage resultImage = unicorrWorker.getBiasField())
               {
                  // The bias field is read as float values, one per pixel of the working array.
                  final float[] biasField = (float[])resultImage.getPix(true);
                  final int nPix = this.pixelType.getNPixels(this.pixels);
                  for (int p = 0; p < nPix; p++)
                  {
                     // divide the image by the bias field
                     final double newVal = this.pixelType.getDoubleValue(this.pixels, p) / biasField[p];
                     this.pixelType.setValue(this.pixels, p, newVal);
                  }
               }
            }
            catch (InvalidImageException e)
            {
               throw new InvalidImageException("uniformity correction failed: " + e.getMessage(), e);
            }
         }
         catch (InvalidArgumentException e)
         {
            // Argument errors from building the temporary image or the worker are turned into an
            // internal failure.
            throw new InternalError("uniformity correction failed: " + e.getMessage(), e);
         }
      }
   } // correctUniformity()


   /**
    *  Write out the tessellated sphere.
    */
   protected void writeBrainShape()
      throws CancelledException
   {
      if (this.writeVrml)
      {
         try
         {
            // construct the name of the output file
            final String baseName;
            // Without an image, the viewer's title names the output file.
            if (this.image != null)
               baseName = this.image.getSuggestedFileName();
            else
               baseName = this.roiHolder.getTitle();
            final String outFileName = ImageName.addExtension(baseName, ThreeDModelType.VRML.fileExtension);
            if (this.imageOrganiser != null)
               this.imageOrganiser.showStatus("writing brain shape to " + outFileName);
            else
               System.out.print(this.getProgName() + ": writing brain shape to " + outFileName + " ...");

            final File outputFile = new File(outFileName);
            outputFile.getCanonicalPath(); // fails early if the path can't be resolved
            if (outputFile.exists())
               outputFile.delete();

            // Need to smooth and increase the resolution of the generated model.
            // Have a finer-grained tessellated sphere to work with for the VRML model.
            TessellatedSphere vrmlSphere = this.sphere.tessellate(); // start higher than sphere
            // The sphere is refined at least once and then until it has more than 5120 triangles.
            while (vrmlSphere.getNTriangles() <= 5*1024) // recalculate sphere for VRML output
            {
               vrmlSphere = vrmlSphere.tessellate();
            }
            // The refined sphere has shorter edges, so its own mean replaces the one used for the
            // coarse model. this.lMean is left with this value.
            this.lMean = vrmlSphere.getLMean();
            // These passes use the early part of the radius schedule. With 500 iterations,
            // iteration 19 gives a minimum radius of (20 - 10 * 19 / 500) / 2 = 9.81.
            for (int iteration = 0; iteration < 20; iteration++)  // do a few iterations with the new lMean
               this.evolveSphere(vrmlSphere, iteration);

            // colour the sphere before writing
            colourSphere(vrmlSphere, this.pixels, this.pixelType, this.minVoxelSize,
                         this.nCols, this.nRows, this.nSlices, this.pixelWidth, this.pixelHeight, this.sliceThickness);

            try (final ThreeDModelWriter writer = new ThreeDModelWriter(ThreeDModelType.VRML, outputFile))
            {
               writer.writeModel(vrmlSphere);
            }

            if (this.imageOrganiser != null)
               this.imageOrganiser.showStatus("brain shape written to " + outFileName);
            else
            {
               System.out.println(" done.");
            }
         }
         catch (IOException e)
         {
            // Failures here set errorMessage without throwing. doInBackground still returns
            // NORMAL, but done() shows the error.
            this.errorMessage = "could not write VRML file: " + e.getMessage();
         }
         catch (InvalidImageException e)
         {
            this.errorMessage = "could not write VRML file: " + e.getMessage();
         }
      }
   } // writeBrainShape()


   protected void writeROIs(final List<ROI> rois)
	   throws ROIException
   {
		if (this.roiWriter != null)
		{
			try
			{
				ROI.write(rois, this.roiWriter, "Created by BrainFinder", null, this.nCols, this.nRows,
						    this.pixelWidth, this.pixelHeight, this.pixelType, (ComplexMode)null);
            // The writer is closed after one write, so writeROIs can write only once per worker.
            this.roiWriter.close();
			}
			catch (IOException e)
			{
				throw new ROIException("couldn't write ROIs: " + e.getMessage() + ".");
			}
		}
   } // writeROIs()


   /**
    * Mask the image slices
    *
    * @param rois the brain ROIs
    */
   protected void maskImage(final List<ROI> rois)
      throws InvalidImageException
   {
      if (this.maskImageSlices)
      {
         // Images that are not writable are left unmasked without any error.
         if (this.image != null && this.image instanceof WritableImage)
         {
            {
               final WritableImage writableImage = (WritableImage)this.image;
               // The working pixels are stored first, so masking and the resulting image reflect
               // any uniformity correction.
               writableImage.putPix(this.pixels, true);
               Object blankSlice = null;
               for (int slice = 0; slice < this.nSlices; slice++)
               {
                  final List<ROI> sliceROIs = new LinkedList<>();
                  for (ROI roi : rois)
                     if (roi.getSlice() == slice)
                        sliceROIs.add(roi);
                  if (sliceROIs.size() == 0)
                  {
                     // A slice with no brain ROI is replaced whole, and the blank slice array is
                     // passed back in on each later use.
                     blankSlice = this.pixelType.getPixels(blankSlice, this.nCols * this.nRows); // blank slice
                     writableImage.putSlice(blankSlice, slice);
                  }
                  else
                  {
                     Object pixSlice = writableImage.getSlice(slice);
                     // mask the slice
                     ROI.getStats(sliceROIs,
                                  pixSlice,
                                  this.pixelType,
                                  this.nCols,
                                  this.nRows,
                                  0,
                                  this.pixelWidth,
                                  this.pixelHeight,
                                  CombineMode.UNION,
                                  MaskAction.MASK_OUTSIDE,  // zeros outside ROIs
                                  MaskMode.HALF, // only include voxels whose centres are inside the ROI
                                  0.0D,  // brightness offset
                                  (ComplexMode)null
                     );
                     writableImage.putSlice(pixSlice, slice);
                  }
               }
            }
         }
      }
   } // maskImage()


   /**
    * Set the colour of vertices based on the nominal intensity.
    *
    * @param sphere       the TessellatedSphere to colour
    * @param pixels       the pixels of the input image.
    * @param pixelType    the type of the pixels.
    * @param stepSize     size of step to go inwards.
    * @param nCols        number of columns.
    * @param nRows        number of rows.
    * @param nSlices      number of slices.
    * @param pixelWidth   pixel width (mm).
    * @param pixelHeight  pixel height (mm).
    * @param sliceThickness slice thickness (mm).
    */
   private static void colourSphere(final TessellatedSphere sphere,
                                    final Object pixels,
                                    final PixelDataType pixelType,
                                    final float stepSize,
                                    final int nCols,
                                    final int nRows,
                                    final int nSlices,
                                    final float pixelWidth,
                                    final float pixelHeight,
                                    final float sliceThickness
   )
   {
      final int nVertices = sphere.getVertexCount();
      final Vector3f[] normals = sphere.recalculateNormals(); // now pointing outwards
      final float[] intensities = new float[nVertices];
      final Point3f tempPoint = new Point3f();
      final Vector3f tempVect = new Vector3f();  // outwards normal
      for (int vertexID = 0; vertexID < nVertices; vertexID++)
      {
         // find the brightness of the pixels inside the vertex
         sphere.getCoordinate(vertexID, tempPoint);
         final int col = (int)ROI.mmPosToPix(tempPoint.x, pixelWidth, nCols);
         final int row = (int)ROI.mmPosToPix(tempPoint.y, pixelHeight, nRows);
         final int slice = (int)ROI.mmPosToPix(tempPoint.z, sliceThickness, nSlices);

         // step inwards along the normal
         tempVect.set(normals[vertexID]);  // outwards normal
         // The step is the outward normal reversed and scaled by stepSize, which is the minimum
         // voxel size.
         tempVect.scale(-1 * stepSize);
         // RAY_STEPS samples are taken, the first at the vertex itself. Points off the image add 0
         // but still count in the average.
         for (int seg = 0; seg < RAY_STEPS; seg++)
         {
            intensities[vertexID] += sampleValue(tempPoint, pixels, pixelType, nCols, nRows,
                                                 nSlices, pixelWidth, pixelHeight, sliceThickness);
            tempPoint.add(tempVect);
         }
         intensities[vertexID] = intensities[vertexID] / RAY_STEPS;
      }

      // find min and max intensities
      float minIntensity = Float.MAX_VALUE;
      // This starts at -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float,
      // not the most negative.
      float maxIntensity = -Float.MAX_VALUE;
      for (final float intensity : intensities)
      {
         if (intensity < minIntensity)
            minIntensity = intensity;
         if (intensity > maxIntensity)
            maxIntensity = intensity;
      }

      // colour the vertices
      final float intensityRange = maxIntensity - minIntensity;
      for (int vertexID = 0; vertexID < nVertices; vertexID++)
      {
         // This maps the dimmest vertex to black and the brightest to white. Color's float
         // constructor needs components in the range 0 to 1.
         final float r = (intensities[vertexID] - minIntensity) / intensityRange;
         sphere.setColor(vertexID, new Color(r, r, r));
      }
   } // colourSphere()


   /**
    * Sample the value at a point in a 3D image.
    *
    * @param point        the point at which to sample the image intensity.
    * @param pixels       the pixels of the image.
    * @param pixelType    the type of the pixels.
    * @param nCols        number of columns.
    * @param nRows        number of rows.
    * @param nSlices      number of slices.
    * @param pixelWidth   pixel width (mm).
    * @param pixelHeight  pixel height (mm).
    * @param sliceThickness slice thickness (mm).
    * @return the value at the point, or 0 if the point is outside the image.
    */
   protected static float sampleValue(final Point3f point,
                                      final Object pixels,
                                      final PixelDataType pixelType,
                                      final int nCols,
                                      final int nRows,
                                      final int nSlices,
                                      final float pixelWidth,
                                      final float pixelHeight,
                                      final float sliceThickness
   )
   {
      // The cast truncates toward zero, so a position between -1 and 0 maps to index 0 and is
      // sampled instead of counting as off the image.
      final int col = (int)ROI.mmPosToPix(point.x, pixelWidth, nCols);
      final int row = (int)ROI.mmPosToPix(point.y, pixelHeight, nRows);
      final int slice = (int)ROI.mmPosToPix(point.z, sliceThickness, nSlices);
      if (col < 0 || col >= nCols || row < 0 || row >= nRows || slice < 0 || slice >= nSlices)
         return 0;  // off the image - no value

      // Pixels are stored slice by slice, then row by row. In a 256 x 256 image, slice 2, row 3,
      // column 4 is at 2 * 65536 + 3 * 256 + 4 = 131844.
      return (float)pixelType.getDoubleValue(pixels, slice * nRows * nCols + row * nCols + col);
   }


   /**
    * Get the ROIs from the current sphere model.
    *
    * @param roiWidth       width of the ROI.
    * @param zeroBackground if true, set the background of the slices to zero.
    * @return a List of ROIs.
    * @throws CancelledException if the task was cancelled.
    */
   List<ROI> findROIs(final float roiWidth,
                      final boolean zeroBackground
   )
      throws ROIException, CancelledException
   {
      // Background pixels are set to 0 when zeroBackground is true.
      return this.createROIs(this.sphere,
                             roiWidth,
                             zeroBackground,
                             0.0D // background brightness
      );
   }


   /**
    * Get the ROIs from a sphere model, slice by slice.
    *
    * @param sphere          the sphere used to create the ROIs.
    * @param roiWidth       width of the ROI.
    * @param zeroBackground if true, set the background of the slices to zero.
    * @param background     if the zeroBackground flag is set, set the background pixels to this value.
    * @return a List of ROIs.
    */
   protected final List<ROI> createROIs(final TessellatedSphere sphere,
                                        final float roiWidth,
                                        final boolean zeroBackground,
                                        final double background)
      throws ROIException
   {
      // The result may hold several ROIs per slice, or none at all.
      final List<ROI> rois = new ArrayList<ROI>(this.nSlices);

      if (this.imageOrganiser != null && this.progressOwner == this)
         this.monitor = new ProgressMonitor(this.imageOrganiser,
                                            "Brain Finder",
                                            "Creating ROIs, slice 1",
                                            0,
                                            this.nSlices);
      try
      {
         for (int slice = 0; slice < this.nSlices; slice++)           // do the slices, finding any ROIs
         {
            // Each slice is cut through the model at its centre plane, slice + 0.5, converted to
            // millimetres.
            final List<ROI> sliceROIs = sphere.getROIs((float)ROI.pixPosToMm(slice + 0.5, this.nSlices, this.sliceThickness), roiWidth);
            for (ROI roi : sliceROIs)
            {
               // The cast assumes the model returns IrregularROI outlines. A single
               // self-intersection aborts the whole list.
               if (this.checkSelfIntersection)
                  if (((IrregularROI)roi).selfIntersects())
                     throw new ROIException("self-intersecting ROIs detected in slice " + Integer.toString(slice + 1));
               roi.setSlice(slice);
               rois.add(roi);
            }

            // Zeroing acts on the working pixel array at this slice's offset of nCols * nRows *
            // slice.
            if (zeroBackground)
            {
               // A slice with no outline is scaled by 0 in full.
               if (sliceROIs == null || sliceROIs.size() == 0)
                  this.pixelType.scale(this.pixels,
						                     0.0D, // zero everything in the slice
								               this.nCols * this.nRows * slice,
								               this.nCols * this.nRows);
               else
                  ROI.getStats(sliceROIs,
                               this.pixels,
                               this.pixelType,
                               this.nCols,
                               this.nRows,
                               this.nCols * this.nRows * slice, // offset into the image
                               this.pixelWidth,
                               this.pixelHeight,
                               CombineMode.XOR,
                               MaskAction.MASK_OUTSIDE,
                               MaskMode.HALF, // only include voxels whose centres are inside the ROI
                               background,
                               (ComplexMode)null
					                );
            }
            // This is checked once per slice, and the slice number shown is 1-based.
            this.checkCancelled("Creating ROIs, slice " + Integer.toString(slice + 1), slice);
         }
      }
      finally
      {
         if (this.imageOrganiser != null && this.progressOwner == this)
         {
            this.monitor.close();
            monitor = null;
         }
      }

      return rois;
   } // createROIs()

} // class BrainFinderWorker
