package com.velsavia.apps.brain;

import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import org.jogamp.vecmath.Point3f;

/**
 * A class for stripping the skull off a 3D MRI of the brain.
 * <p>
 * If enhanced editing is selected, the ROIs created from the mesh are edited on a slice-by-slice basis.
 */
public final class BrainFinder4 extends BrainFinderWorker {
  /**
   * The number of histogram bins to use
   */
  private static final int DEFAULT_HISTOGRAM_BINS = 1000;

  /**
   * The default number of vertices of the initial sphere.
   */
  public static final int DEFAULT_SPHERE_VERTEX_COUNT = 5120;

  /**
   * Scale factor to use for initial sphere radius relative to best guess so far.
   */
  private static final float SPHERE_SCALE = 0.65F;

  /**
   * The sphere will be constructed with this many vertices.
   */
  private final int sphereVertexCount;

  /**
   * Use enhanced brain editing.
   */
  private final boolean enhancedEditing;

  /**
   * Returns the stored preference for enhanced brain editing.
   *
   * @return true if enhanced editing is preferred.
   */
  static boolean getEnhancedPreference() {
    // Per-user preference; it is false when never stored.
    return Preferences.userRoot().node("/com/velsavia/apps/brain").getBoolean("enhanced", false);
  }

  /**
   * Stores the preference for enhanced brain editing.
   *
   * @param enhanced true if enhanced editing is preferred.
   */
  static void setEnhancedPreference(boolean enhanced) {
    // Stored under the same node and key that getEnhancedPreference reads.
    Preferences.userRoot().node("/com/velsavia/apps/brain").putBoolean("enhanced", enhanced);
  }


  //Constructors

  /**
   * Constructor of a brain finder for use from the command line.
   *
   * @param image             the image to stripped.
   * @param outputFile        output file to write stripped image to.
   * @param verbose           true to produce verbose output.
   * @param tolerance         the tolerance as a percentage change.
   * @param enhancedEditing   if true, use enhanced brain editing algorithm.
   * @param writeImages       if true, write the brain mask and brain images.
   * @param speedUp           true to speed up the algorithm.
   * @param writeVrml         true to write WRL files of the brain.
   * @throws InvalidArgumentException  if one or more arguments are invalid.
   * @throws AlreadyProcessedException if the image has already been processed by this program.
   * @throws InvalidImageException if the pixels of the image cannot be read.
   */
  BrainFinder4(final ReadableImage image,
               final File outputFile,
               final boolean verbose,
               final float tolerance,
               final boolean enhancedEditing,
               final boolean writeImages,
               final boolean speedUp,
               final boolean writeVrml)
          throws AlreadyProcessedException,
          InvalidArgumentException, InvalidImageException {
    // Command-line path with no organiser, viewer or outside progress owner; ROIs are found
    // largest first.
    this(null, // no Image organiser
            null, // no Image viewer
            null, // no progress owner
            image,
            outputFile,
            verbose,
            tolerance,
            enhancedEditing,
            writeImages,
            speedUp,
            false, // find the largest ROIs first
            writeVrml);
  }

  /**
   * Constructor of a brain finder.
   *
   * @param imageOrganiser  the frame for displaying images, or null if none.
   * @param imageViewer     the ImageViewer that is being used for editing, or null if none.
   * @param image           the image to stripped.
   * @param outputFile      file to write stripped image to.
   * @param verbose         true to produce verbose output.
   * @param tolerance       the tolerance as a percentage change.
   * @param enhancedEditing if true, use enhanced brain editing algorithm.
   * @param writeImages     if true, write the brain mask and brain images.
   * @param speedUp         true to speed up the algorithm.
   * @throws InvalidArgumentException  if one or more arguments are invalid.
   * @throws AlreadyProcessedException if the image has already been processed by this program.
   * @throws InvalidImageException if the pixels of the image cannot be read.
   */
  BrainFinder4(final ImageOrganiserFrame imageOrganiser,
               final ImageViewer imageViewer,
               final ReadableImage image,
               final File outputFile,
               final boolean verbose,
               final float tolerance,
               final boolean enhancedEditing,
               final boolean writeImages,
               final boolean speedUp)
          throws AlreadyProcessedException,
          InvalidArgumentException, InvalidImageException {
    // Interactive path; VRML output is always off.
    this(imageOrganiser,
            imageViewer,
            null, // no progress owner
            image,
            outputFile,
            verbose,
            tolerance,
            enhancedEditing,
            writeImages,
            speedUp,
            false, // find the largest ROIs first
            false); // don't write VRML
  }

  /**
   * Constructor of a brain finder without an output file.
   *
   * @param imageOrganiser  the frame for displaying images, or null if none.
   * @param imageViewer     the ImageViewer that is being used for editing, or null if none.
   * @param image           the image to stripped.
   * @param verbose         true to produce verbose output.
   * @param tolerance       the tolerance as a percentage change.
   * @param enhancedEditing if true, use enhanced brain editing algorithm.
   * @param smallFirst      not used.
   * @param speedUp         true to speed up the algorithm.
   * @throws InvalidArgumentException  if one or more arguments are invalid.
   * @throws AlreadyProcessedException if the image has already been processed by this program.
   * @throws InvalidImageException if the pixels of the image cannot be read.
   */
  BrainFinder4(final ImageOrganiserFrame imageOrganiser,
               final ImageViewer imageViewer,
               final ReadableImage image,
               final boolean verbose,
               final float tolerance,
               final boolean enhancedEditing,
               final boolean smallFirst,
               final boolean speedUp)
          throws AlreadyProcessedException,
          InvalidArgumentException, InvalidImageException {
    // The smallFirst argument is ignored here; largest first is always passed, and writeImages is
    // forced true.
    this(imageOrganiser,
            imageViewer,
            null, // no progress owner
            image,
            null, // no output file
            verbose,
            tolerance,
            enhancedEditing,
            true,  // writeImages == true
            speedUp,
            false, // find the largest ROIs first
            false); // don't write VRML
  }

  /**
   * Constructor for use from a {@link MonitorWorker}.
   *
   * @param progressOwner the worker that owns the progress of this one.
   * @param image         the image to have it's brain mask found.
   * @param maxIterations not used.
   * @param tolerance     the tolerance as a percentage change.
   * @throws InvalidArgumentException  if one or more arguments are invalid.
   * @throws AlreadyProcessedException if the image has already been processed by this program.
   * @throws InvalidImageException if the pixels of the image cannot be read.
   */
  public BrainFinder4(final MonitorWorker progressOwner,
                      final WritableImage image,
                      final int maxIterations,
                      final float tolerance)
          throws AlreadyProcessedException,
          InvalidArgumentException, InvalidImageException {
    // maxIterations is ignored. Output is always verbose, smallest ROIs are found first, and
    // enhanced editing is off.
    this(null, // no imageOrganiser
            null, // no image viewer
            progressOwner,
            image,
            null, // no output file
            true, // verbose
            tolerance,
            false, // don't use enhanced editing
            false, // no images
            false, // don't speed up
            true,  // smallFirst == true
            false);     // don't write VRML
  }


  /**
   * Private constructor.
   *
   * @param imageOrganiser  the frame for displaying images, or null if none.
   * @param imageViewer     the ImageViewer that is being used for editing, or null if none.
   * @param progressOwner   the progress owner, during processing, or null if none.
   * @param image           the image to stripped.
   * @param outputFile      output file to write stripped image to.
   * @param verbose         true to produce verbose output.
   * @param tolerance       the tolerance as a percentage change.
   * @param enhancedEditing if true, use enhanced brain editing algorithm.
   * @param writeImages     if true, write the brain mask and brain images.
   * @param speedUp         true to speed up the algorithm.
   * @param smallFirst      true to find the smallest ROIs first, false to find
   *                        the largest first.
   * @param writeVrml       true to write WRL files of the brain.
   * @throws InvalidArgumentException  if one or more arguments are invalid.
   * @throws AlreadyProcessedException if the image has already been processed by this program.
   * @throws InvalidImageException if the pixels of the image cannot be read.
   */
  private BrainFinder4(final ImageOrganiserFrame imageOrganiser,
                       final ImageViewer imageViewer,
                       final MonitorWorker progressOwner,
                       final ReadableImage image,
                       final File outputFile,
                       final boolean verbose,
                       final float tolerance,
                       final boolean enhancedEditing,
                       final boolean writeImages,
                       final boolean speedUp,
                       final boolean smallFirst,
                       final boolean writeVrml)
          throws AlreadyProcessedException,
          InvalidArgumentException, InvalidImageException {
    // Runs under the name "BrainFinder" with 1000 histogram bins.
    super(imageOrganiser,
            imageViewer,
            "BrainFinder",
            progressOwner,
            image,
            outputFile,
            verbose,
            tolerance,
            DEFAULT_HISTOGRAM_BINS,
            speedUp,
            smallFirst,
            writeImages,
            writeVrml);
    // The vertex count comes from DEFAULT_SPHERE_VERTEX_COUNT, the same constant TemplateBrainFinder
    // passes as the number of tessellations.
    this.sphereVertexCount = DEFAULT_SPHERE_VERTEX_COUNT;
    this.enhancedEditing = enhancedEditing;
  } // constructor


  /**
   * Generate the initial sphere.
   */
  @Override
  void prepareSphere() {
    Histogram oldHisto = null;

    try {
      // The pixels and type come from the superclass and should always form a valid histogram, so
      // a failure here is treated as an internal error.
      oldHisto = new Histogram(this.pixels, this.pixelType);
    } catch (InvalidImageException e) {
      throw new InternalError(e.getMessage(), e);  // this shouldn't happen
    }

    // 2nd percentile intensity
    this.elasticity = (float) oldHisto.getCumulativeIntensity(0.02F, false);

    // 98th percentile intensity
    this.balanceWeight = (float) oldHisto.getCumulativeIntensity(0.98F, false);

    // The threshold lies 10% of the way from the 2nd to the 98th percentile; for example, 10 and
    // 510 give 60.
    this.smoothingWeight = this.elasticity + 0.1F * (this.balanceWeight - this.elasticity);

    if (this.verbose) {
      System.out.println(getProgName() + ": 2%ile=" + this.elasticity + "; 98%ile=" + this.balanceWeight + "; threshold=" + this.smoothingWeight);
    }
    if (this.imageOrganiser != null) {
      this.imageOrganiser.showStatus("2%ile=" + this.elasticity + "; 98%ile=" + this.balanceWeight + "; t=" + this.smoothingWeight);
    }

    // find the intensity-weighted centroid of the voxels above threshold, and use it as the centre of the sphere
    double X = 0.0;
    double Y = 0.0;
    double Z = 0.0;
    double MASScm = 0.0; // total mass
    // Counts every voxel at or above the threshold and feeds the volume-based radius estimate.
    int nBrainVoxels = 0;  // used to determine initial radius
    int sliceOffset = 0;
    int rowOffset;
    double voxelIntensity;
    double totalSquaredDistance = 0.0D;
    // sliceOffset and rowOffset walk the flat array, so the index is s*nRows*nCols + r*nCols + c.
    for (int s = 0; s < this.nSlices; s++) {
      rowOffset = sliceOffset;
      for (int r = 0; r < this.nRows; r++) {
        for (int c = 0; c < this.nCols; c++) {
          voxelIntensity = this.pixelType.getDoubleValue(this.pixels, rowOffset + c);
          if (voxelIntensity >= this.smoothingWeight) {
            // Capping at the 98th percentile stops a few very bright voxels from pulling the
            // centroid toward them.
            if (voxelIntensity > this.balanceWeight)
              voxelIntensity = this.balanceWeight;
            X += voxelIntensity * (double) c;
            Y += voxelIntensity * (double) r;
            Z += voxelIntensity * (double) s;
            MASScm += voxelIntensity;
            nBrainVoxels++;
          } // if
        } // for
        rowOffset += this.nCols;
      } // for
      sliceOffset += (this.nRows * this.nCols);
    } // for

    // the positions found are pixel coordinates, so we convert to mm
    float xCentre = (float) ROI.pixPosToMm((X / MASScm) + 0.5D, this.nCols, this.pixelWidth);
    // Adding 0.5 moves from a voxel index to its centre. If no voxel reaches the threshold, MASScm
    // is 0 and each centre coordinate is 0/0, which is NaN.
    float yCentre = (float) ROI.pixPosToMm((Y / MASScm) + 0.5D, this.nRows, this.pixelHeight);
    float zCentre = (float) ROI.pixPosToMm((Z / MASScm) + 0.5D, this.nSlices, this.sliceThickness);

    // estimate the likely radius to use
    float radius = (float) Math.pow(nBrainVoxels * this.pixelWidth * this.pixelHeight * this.sliceThickness * 3.0F / (4.0D * Math.PI), 1.0D / 3.0D);

    // The radius is that of a sphere whose volume equals the above-threshold volume; for example,
    // 1,000,000 voxels of 1 mm³ give about 62 mm.
    if (this.verbose) {
      System.out.println(getProgName() + ": brain centre is at [" + xCentre + ", " + yCentre + ", " + zCentre + "]");
      System.out.println(getProgName() + ": approx. head/brain radius=" + radius + " mm");
    }
    if (this.imageOrganiser != null)
      this.imageOrganiser.showStatus("approx. head/brain radius=" + radius + " mm");


    // rebuild the histogram from the voxels inside the sphere only
    int histogramBin;
    // Counts are zeroed but the minimum and bin width are kept, so voxels are binned exactly as
    // before.
    int nHistoBins = oldHisto.getNBins();
    for (histogramBin = 0; histogramBin < nHistoBins; histogramBin++)
      oldHisto.setCount(histogramBin, 0.0D);
    double histoMin = oldHisto.getHistoMin();
    double histoBinWidth = oldHisto.getBinWidth();

    float px, py, pz;
    sliceOffset = 0;
    float radiusSquared = radius * radius;
    // Offsets start at the first voxel centre relative to the sphere centre and step by one voxel
    // size per index.
    pz = (float) ROI.pixPosToMm(0.5D, this.nSlices, this.sliceThickness) - zCentre;
    for (int s = 0; s < this.nSlices; s++) {
      py = (float) ROI.pixPosToMm(0.5D, this.nRows, this.pixelHeight) - yCentre;
      rowOffset = sliceOffset;
      for (int r = 0; r < this.nRows; r++) {
        px = (float) ROI.pixPosToMm(0.5D, this.nCols, this.pixelWidth) - xCentre;
        for (int c = 0; c < this.nCols; c++) {
          // Only voxels strictly inside the sphere are counted.
          if ((px * px + py * py + pz * pz) < radiusSquared) {
            // only bothering with the inside of the sphere
            voxelIntensity = this.pixelType.getDoubleValue(this.pixels, rowOffset + c);
            // Values at or outside the 2nd and 98th percentiles are skipped, so the median ignores
            // background and the brightest voxels.
            if (voxelIntensity > this.elasticity && voxelIntensity < this.balanceWeight) {
              histogramBin = (int) ((voxelIntensity - histoMin) / histoBinWidth);
              oldHisto.setCount(histogramBin, oldHisto.getCount(histogramBin) + 1.0D);
            } // if
          } // if
          px += this.pixelWidth;
        } // for
        rowOffset += this.nCols;
        py += this.pixelHeight;
      } // for
      sliceOffset += (this.nRows * this.nCols);
      pz += this.sliceThickness;
    } // for

    // median intensity inside the sphere
    this.curvatureWeight = (float) oldHisto.getMedian();

    if (this.verbose) {
      System.out.println(getProgName() + ": approx. median brain intensity=" + this.curvatureWeight);
    }
    if (this.imageOrganiser != null) {
      this.imageOrganiser.showStatus("approx. median brain intensity=" + this.curvatureWeight);
    }

    // now create the initial sphere
    this.sphere = TessellatedSphere.newInstance(SPHERE_SCALE * radius, new Point3f(xCentre, yCentre, zCentre), this.sphereVertexCount);
  } // prepareSphere()


  /**
   * Find the ROIs which define the mask.
   * Overrides the superclass implementation, by performing enhanced brain editing as required.
   *
   * @param minVoxelCount the minimum number of voxels allowed within an ROI.
   * @param checkBounds   if true, check if the returned ROIs are outside the bounds of the image.
   * @return a List of the ROIs needed to define a mask for the brain.
   * @throws ROIException      if an ROIs could not be created.
   * @throws CancelledException if the operation was cancelled.
   */
  @Override
  List<ROI> findROIs(final float minVoxelCount,
                     final boolean checkBounds)
          throws ROIException,
          CancelledException {
    // find all ROIs within the warped mesh
    List<ROI> rois = super.findROIs(minVoxelCount, checkBounds);

    // Without enhanced editing, the superclass ROIs are returned unchanged.
    if (this.enhancedEditing) {
      // enhanced editing was requested
      try {
        if (this.verbose)
          System.out.println(getProgName() + ": enhanced brain editing.");
        if (this.imageOrganiser != null) {
          // The dialog is opened only with an organiser; the finally block closes it under the
          // same condition.
          this.indeterminateMonitor = new IndeterminateProgressMonitor(this.imageOrganiser,
                  getProgName() + " enhanced extraction ...",
                  "Brain Finder");
        }

        // the 'over-bright' threshold is the mean plus 2.5 standard deviations
        Histogram oldHisto = null;
        try {
          oldHisto = new Histogram(this.pixels, this.pixelType);
        } catch (InvalidImageException e) {
          throw new InternalError(e.getMessage(), e);  // this shouldn't happen
        }
        // For example, a mean of 200 with an SD of 60 gives an upper limit of 350.
        float overBrightThreshold = (float) (oldHisto.getMean(true) + 2.5D * oldHisto.getSD(true));
        if (this.verbose) {
          System.out.println(getProgName() + ": max. allowed intensity=" + overBrightThreshold);
        }
        if (this.imageOrganiser != null) {
          this.imageOrganiser.showStatus("max. allowed intensity=" + overBrightThreshold);
        }

        // New ROIs are built from the current sphere at the median-intensity level; in this branch
        // they replace the superclass result.
        List<ROI> newBrainROIs = this.createROIs(this.sphere,
                minVoxelCount,
                true,
                this.curvatureWeight);
        LinkedList<IrregularROI> originalSliceROIs = new LinkedList<>();
        List<ROI> eyeROIs = new LinkedList<>();
        // The mean in-plane voxel size; for example, 0.9 mm and 1.1 mm give 1.0 mm.
        float erosionDistance = (this.pixelWidth + this.pixelHeight) / 2.0F;

        if (this.verbose)
          System.out.print(getProgName() + ": editing over-bright regions ...");
        if (this.imageOrganiser != null) {
          this.imageOrganiser.showStatus("editing over-bright regions");
        }
        for (int slice = 0; slice < this.nSlices; slice++) { // for each slice
          if (this.verbose)
            System.out.print(".");

          // progressOwner is dereferenced with no null check, so it must be set before enhanced
          // editing runs.
          this.progressOwner.checkCancelled("Editing slice " + Integer.toString(slice + 1));

          // find all the ROIs in that slice
          originalSliceROIs.clear();
          Iterator<ROI> theseROIs = newBrainROIs.iterator();
          ROI roi;
          while (theseROIs.hasNext()) {
            roi = theseROIs.next();
            // Every ROI from createROIs is cast to IrregularROI, so any other type would throw
            // here.
            if (roi.getSlice() == slice)
              originalSliceROIs.add((IrregularROI) roi);
          } // while

          // find over-bright regions on the slice
          eyeROIs.clear();
          // Collects the regions on this slice that are brighter than the over-bright threshold.
          eyeROIs.addAll(ContourROI.getInstances(this.pixels,
                  this.pixelType,
                  ComplexMode.MAGNITUDE,
                  (BitSet) null,
                  slice, nCols, nRows, pixelWidth, this.pixelHeight,
                  (byte) 0,
                  overBrightThreshold,
                  IntensityRelation.HYPERINTENSE,
                  false,
                  false));

          // cut out the over-bright regions
          Iterator<IrregularROI> sliceIter = originalSliceROIs.iterator();
          while (sliceIter.hasNext()) {
            IrregularROI sliceROI = sliceIter.next(); // original ROI

            if (eyeROIs != null) {
              // dilate the over-bright regions
              List<ROI> dilatedROIs = new LinkedList<>();
              Iterator<ROI> eyeROIsIter = eyeROIs.iterator();
              while (eyeROIsIter.hasNext()) {
                ROI eyeROI = eyeROIsIter.next();
                dilatedROIs.addAll(eyeROI.dilate(erosionDistance));
              }
              // eyeROIs keeps the undilated regions, so each ROI on the same slice is cut by
              // regions dilated once by erosionDistance.

              if (dilatedROIs != null && dilatedROIs.size() > 0) {
                // we've found over-bright regions on this slice
                newBrainROIs.remove(sliceROI);


                eyeROIsIter = dilatedROIs.iterator();
                // andNot receives the whole over-bright list on every pass, not eyeROI alone.
                while (eyeROIsIter.hasNext()) {
                  ROI eyeROI = eyeROIsIter.next();

                  // replace the original ROI with a series of ROIs missing the over-bright ROIs
                  List<ROI> completedROIs = sliceROI.andNot(dilatedROIs, this.progressOwner.indeterminateMonitor);
                  Iterator<ROI> insideIter = completedROIs.iterator();
                  while (insideIter.hasNext()) {
                    ROI insideROI = insideIter.next();
                    if (!newBrainROIs.contains(insideROI)) { // make sure we don't add the same one twice
                      newBrainROIs.add(insideROI); // add the clipped ROI
                    }
                  } // while

                } // while over-bright regions
              } // if over-bright regions found on the slice
            } // if over-bright regions exist
          } // for each ROI
        } // for slice


        if (this.imageOrganiser != null) {
          String message = "removing fluff ...";
          this.imageOrganiser.showStatus(message);
          this.progressOwner.checkCancelled(getProgName() + ": " + message);
        }

        // fluff removal (eroding, finding surviving ROIs, growing them back)
        int nComputing = 0;

        // Eroding and then dilating by the same distance drops strands narrower than about twice
        // erosionDistance; for example, at 1.0 mm, bridges under about 2 mm vanish.
        Iterator<ROI> fluffIter = newBrainROIs.iterator();
        List<ROI> removedFluffROIs = new LinkedList<>();
        while (fluffIter.hasNext()) {
          if (this.verbose) {
            if ((nComputing % 10) == 0)
              System.out.print(".");
          }
          this.progressOwner.checkCancelled();
          nComputing++;
          ROI roi = fluffIter.next();
          List<ROI> fluffFreeROIs = roi.dilate(-erosionDistance);
          // A null erosion result means nothing survived, so that ROI is dropped completely.
          if (fluffFreeROIs != null) {
            Iterator<ROI> removedFluffIter = fluffFreeROIs.iterator();
            while (removedFluffIter.hasNext()) {
              ROI removedFluffROI = removedFluffIter.next();
              this.progressOwner.checkCancelled();

              removedFluffROIs.addAll(removedFluffROI.dilate(erosionDistance));
            } // while
          } // if there's anything left
        } // for each ROI
        // In enhanced mode the returned ROIs are the edited and opened set; the superclass list is
        // discarded.
        rois = removedFluffROIs;
        if (this.verbose)
          System.out.println(" done.");
      } finally {
        if (this.imageOrganiser != null) {
          // The monitor was created under this same condition, so it is non-null here.
          this.indeterminateMonitor.close();
          this.indeterminateMonitor = null;
        }
      }
    } // if enhanced editing was required

    return rois;
  } // findROIs

} // class BrainFinder4
