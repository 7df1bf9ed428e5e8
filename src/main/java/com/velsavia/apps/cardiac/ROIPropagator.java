package com.velsavia.apps.cardiac;

import com.velsavia.apps.active.RoiPropagator;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.segmentation.SurfaceSolver;
import com.velsavia.util.Beep;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.Twiddler;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import org.jogamp.vecmath.Vector2d;

/**
 * A Swing worker that runs in the background and propagates all the ROIs contained in the
 * current CardiacAnalysisFrame.
 */
public final class ROIPropagator extends MonitorWorker
{
	/**
	 * The program name used for the command-line propagator.
	 */
	private static final String AUTO_PROPAGATE_NAME = "AutoPropagate";

	/**
	 * The number of knots in the ROI.
	 */
	private static final int KNOT_COUNT = 32;

	/**
	 * The number of knots in the output ROI.
	 */
	private static final int COARSE_KNOT_COUNT = 16;

	/**
	 * Closed ROI padding
	 */
	private static final int CLOSED_ROI_PADDING = 4;

	/**
	 * The number of samples along each normal.
	 */
	private static final int PROFILE_LENGTH = 65;

	private static final int DEFAULT_KNOT_COUNT = 32;



	/**
	 * Factor to multiply by new average radius to calculate
	 * normals lengths.
	 */
	private static final double RADIUS_FACTOR = 0.25;


	/**
	 * Factor to multiply by the length of an open ROI to calculate normal lengths.
	 */
	private static final double LENGTH_FACTOR = 0.0125;
	
	/**
	 * Default standard deviation for Gaussian blurring.
	 */
	private static final float DEFAULT_SIGMA = 2.0F;

	/**
	 * The parent CardiacAnalysisFrame.
	 */
	private final CardiacAnalysisFrame parent;
	
	/**
	 * The owner of the ROIs.
	 */	
	private final ImageViewer roiOwner;
	
	/**
	 * Verbose flag.
	 */	
	private final boolean verbose;

	/**
	 * The user-defined ROIs.
	 */
	private final List<ROI> rois;

	/**
	 * The input images.
	 */
	private final ReadableImage[] images;
	
	/**
	 * Slice major order flag.
	 */
	private final boolean sliceMajorOrder;
	
	/**
	 * The pixel data of the input images.
	 */
	private Object pixelData;
	
	/**
	 * Pixel data type of the input images.
	 */
	private final PixelDataType pixelType;
	
	/**
	 * The number of columns in the image.
	 */
	private final int nCols;
	
	/**
	 * The number of rows in the image.
	 */
	private final int nRows;
	
	/**
	 * The number of slices in the image.
	 */
	private int nSlices;
	
	/**
	 * The number of time points in the image.
	 */
	private int nTimePoints;
	
	/**
	 * The pixel width (mm).
	 */
	private final float pixelWidth;
	
	/**
	 * The pixel height (mm).
	 */
	private final float pixelHeight;
	
	/**
	 * The slice thickness (mm).
	 */
	private final float sliceThickness;

	/**
	 * The output file name.
	 */
	private final String outputFile;
	
	/**
	 * The set of ROIs to output.
	 */
	final List<ROI> propagatedROIs = new LinkedList<ROI>();

	/**
	 * Creates a new instance of an ROI propagator set to propagate
	 * ROIs in the background.
	 * <p>When the ROI propagator has completed, the user should 
	 * check the propagator's exit status to determine
	 * whether it has been successful, and also check the error message to display to the user.</p>
	 *
	 * @param images            The images to propagate the ROIs on.
	 * @param nTimePoints       the number of time points, after discounting any fixed echo images, if known.
	 * @param sliceMajorOrder   the order of images, if any time frames are embedded in slices.
	 * @param rois              the ROIs in the frame.
	 * @param outputFile        the output ROI file.
	 * @param verbose           verbose flag.
	 * @throws InvalidArgumentException if this task is unable to proceed.
	 */
	ROIPropagator(final ReadableImage[] images,
				  final Integer nTimePoints,
				  final boolean sliceMajorOrder,
				  final List<ROI> rois,
				  final String outputFile,
				  final boolean verbose)
		throws InvalidArgumentException
	{
		// This is the command-line path: there is no parent frame, and pixels are read per plane
		// from images, so pixelType and pixelData stay null.
		super((CardiacAnalysisFrame)null, AUTO_PROPAGATE_NAME);

		// delete the output file, if it already exists
		if (new File(outputFile).exists())
			new File(outputFile).delete();
		this.outputFile = outputFile;

		this.images = images;
		this.verbose = verbose;
		this.parent = null;
		this.roiOwner = null;
		this.rois = rois;

		try
		{
			// check that all images are single component
			for (final ReadableImage image: images)
			{
				final PixelDataType pixelType = image.getPresentationPixelDataType();
				if (pixelType.getArrayElementsPerPixel() != 1)
					throw new InvalidArgumentException(this.getProgName() + " doesn't work with " +
						pixelType.toString() + " images");
			}

			// get other image parameters
			this.sliceMajorOrder = sliceMajorOrder;
			this.nCols = images[0].getNCols();
			this.nRows = images[0].getNRows();

			this.nSlices = MultiContrastAnalysisFrame.getNSliceLocations(images, nTimePoints, sliceMajorOrder, "time points");
			this.nTimePoints = MultiContrastAnalysisFrame.getNContrasts(images, nTimePoints, sliceMajorOrder, "time points");
			// A single contrast spread over several slice locations is treated as one slice with
			// that many time points. For example, 30 locations x 1 becomes 1 slice x 30 time
			// points.
			if (this.nTimePoints == 1 && this.nSlices > 1) // single fixed echo image
			{
				this.nTimePoints = this.nSlices;
				this.nSlices = 1;
			}
			
			this.pixelWidth = images[0].getPixelXSize();
			this.pixelHeight = images[0].getPixelYSize();
			this.sliceThickness = images[0].getPixelZSize();
			this.pixelType = null;
		}
		catch (final ParameterNotSetException ex)
		{
			// A ParameterNotSetException from any of the getters above surfaces as
			// InvalidArgumentException.
			throw new InvalidArgumentException(ex.getMessage(), ex);
		}
	} // ROIPropagator main constructor

	/**
	 * Creates a new instance of an ROI propagator set to propagate
	 * ROIs in the background.
	 * <p>The current ROIs are unloaded from the ROI owner by this constructor.</p>
	 * <p>When the ROI propagator has completed, the user should 
	 * check the propagator's exit status to determine
	 * whether it has been successful, and also check the error message to display to the user.</p>
	 * 
	 * @param parent	        the parent CardiacAnalysisFrame.
	 * @param image             an image read from the input file.
	 * @param roiOwner          the owner of the ROIs.
	 * @param rois              a list of ROIs created by the user.
	 * @param nTimePoints       The number of time points, after discounting any fixed echo images, if known.
 	 * @param sliceMajorOrder   the order of DICOMs, if any time frames are embedded in slices.
	 * @throws InvalidArgumentException if the ROIs could not be unloaded or
	 * there is a problem with the image.
	 */
	public ROIPropagator(final CardiacAnalysisFrame parent,
						 final DisplayableImage image,
						 final List<ROI> rois,
						 final ImageViewer roiOwner,
						 final Integer nTimePoints,
						 final boolean sliceMajorOrder)
		throws InvalidArgumentException
	{
		super(parent, "Cardiac");
		// The ROIs are unloaded from the owner before anything else. If the owner refuses,
		// construction fails and nothing is propagated.
		if (roiOwner instanceof CanAddROIToFrame)
		{
			final CanAddROIToFrame roiSetter = (CanAddROIToFrame)roiOwner;
			if (!roiSetter.unloadROIs(rois, parent, true))
				throw new InvalidArgumentException("cannot proceed without unloading current ROIs");
		}
		this.parent = parent;
		this.roiOwner = roiOwner;
		this.verbose = false;
		this.images = null;
		this.outputFile = null;

		try
		{
			this.nCols = image.getNCols();
			this.nRows = image.getNRows();
			final int totalNSlices = image.getTotalNSlices();

			// The null check must come before nTimePoints == 1, which unboxes the Integer.
			if (nTimePoints == null)
			{
				// not a time series
				this.nSlices = 1;
				this.nTimePoints = totalNSlices;
			}
			else if (nTimePoints == 1)
			{
				this.nTimePoints = totalNSlices;
				this.nSlices = 1;
			}
			else
			{
				this.nTimePoints = nTimePoints;
				// This is integer division: 50 images with 25 time points give 2 slices, and any
				// remainder is dropped.
				this.nSlices = totalNSlices / nTimePoints; // note: could be 1
			}
			this.sliceMajorOrder = sliceMajorOrder;
					
			try
			{
				this.pixelWidth = image.getPixelXSize();
			}
			catch (final ParameterNotSetException ex)
			{
				throw new InvalidArgumentException("pixel width is is unset");
			}
			try
			{
				this.pixelHeight = image.getPixelYSize();
			}
			catch (final ParameterNotSetException ex)
			{
				throw new InvalidArgumentException("pixel height is unset");
			}
			try
			{
				this.sliceThickness = image.getPixelZSize();
			}
			catch (final ParameterNotSetException ex)
			{
				throw new InvalidArgumentException("slice thickness is unset");
			}
			
			this.pixelType = image.getPresentationPixelDataType();
			if (this.pixelType.getArrayElementsPerPixel() != 1)
				throw new InvalidArgumentException(this.getProgName() + " doesn't work with " +
					this.pixelType.toString() + " images");
			// Pixels are kept in the presentation data type and converted to float one plane at a
			// time in doInBackground.
			this.pixelData = this.pixelType.copyPixels(image.getPix(true));
		}
		catch (final InvalidImageException ex)
		{
			throw new InvalidArgumentException(ex.getMessage(), ex);
		}

		this.rois = rois;
	} // ROIPropagator constructor		   
	
	/**
	 * Works in the background to calculate the propagated ROIs from the user-defined ROIs.
	 */
	@Override
	public ExitStatus doInBackground()
	{

		// Priority 4 is below Thread.NORM_PRIORITY (5), so interactive threads take precedence.
		Thread.currentThread().setPriority(4);

		if (this.verbose)
		{
			System.out.println(this.getProgName() + ": processing a "
					+ this.nCols + "x" + this.nRows + "x" + this.nSlices + "x" + this.nTimePoints + " image.");
			System.out.print(this.getProgName() + ": sorting ROIs ...");
		}

		if (this.parent != null)
			this.parent.showStatus("processing a "
								   + this.nCols + "x" + this.nRows + "x" + this.nSlices + "x" + this.nTimePoints + " image.");

		// set up progress monitor
		if (this.getComponent() != null)
		{
			this.indeterminateMonitor = new IndeterminateProgressMonitor(this.getComponent(),
					"Sorting ROIs ...",
					"Cardiac Propagation");
		}
		try
		{
			final SplineROI[][][] splineROIs =	RoiPropagator.sortROIs(this.rois, this.nTimePoints, this.nSlices, this.sliceMajorOrder, this);
			if (this.verbose)
				System.out.println(" done.");
			
			// This array is reused for every slice. Each entry holds one nCols x nRows plane as
			// floats and is overwritten before use.
			final float[][] pixels = new float[this.nTimePoints][];
			for (int slice = 0; slice < this.nSlices; slice++)
			{
				Integer roisPerSlice = null;
				for (int timePoint = 0; timePoint < this.nTimePoints; timePoint++)
				{
					// ROI index roi is matched across time points, so every time point that has
					// ROIs in this slice must have the same count. Time points with none are
					// skipped here.
					if (splineROIs[slice][timePoint].length > 0)
					{
						if (roisPerSlice == null)
						{
							roisPerSlice = splineROIs[slice][timePoint].length;
						}
						else if (roisPerSlice != splineROIs[slice][timePoint].length)
						{
							throw new InvalidArgumentException("mis-matched number of ROIs at time-point " + (timePoint + 1) +
								" in slice " + (slice + 1));
						}
					}
				}
				
				// A slice with no ROIs at any time point gets no propagation and no pixel loading.
				if (roisPerSlice == null)
				{
					if (this.verbose)
						System.out.println(this.getProgName() + ": no ROIs in slice " + (slice + 1) + ".");
				}
				else
				{
					if (this.verbose)
						System.out.println(this.getProgName() + ": slice " + (slice + 1) + ".");

					// when no ROIs for a time point, expand the array
					for (int timePoint = 0; timePoint < this.nTimePoints; timePoint++)
					{
						// Empty time points get an array of nulls of the common length, which
						// propagate() treats as time points to fill.
						if (splineROIs[slice][timePoint].length == 0)
							splineROIs[slice][timePoint] = new SplineROI[roisPerSlice];
					}
					
					// calculate mean intensity
					double sum = 0.0;
					for (int timePoint = 0; timePoint < this.nTimePoints; timePoint++)
					{
						if (this.images != null)
						{
							/* get float pixels corresponding to location */
							pixels[timePoint] = (float[])MultiContrastAnalysisFrame.getSlicePix(slice, timePoint,
									this.images, this.sliceMajorOrder, this.nSlices, (MaskBitSet)null, "time point", true);
						}
						else
						{
							final int index;
							if (this.sliceMajorOrder)
							{
								// This is the index of a slice and time point in the flat image
								// stack. With 4 slices and 10 time points, slice 1 at time point 2
								// is 1 * 10 + 2 = 12 in slice-major order, and 2 * 4 + 1 = 9
								// otherwise.
								index = slice * this.nTimePoints + timePoint;
							}
							else
								index = timePoint * this.nSlices + slice;
							pixels[timePoint] = (float[])this.pixelType.coerce(this.pixelData,
									PixelDataType.FLOAT,										
									index * this.nCols * this.nRows,
									this.nCols * this.nRows, (ComplexMode)null, false);
						}
						for (int p = 0; p < pixels[timePoint].length; p++)
							sum += pixels[timePoint][p];
					}
					// The mean covers every pixel of every time point in this slice. Rescaling by
					// it makes profile distances independent of overall intensity. A mean of 0
					// gives a scale factor of infinity.
					final double mean = sum / (this.nTimePoints * pixels[0].length);
					
					// rescale to intensity of 1
					for (int timePoint = 0; timePoint < this.nTimePoints; timePoint++)
						PixelDataType.FLOAT.scale(pixels[timePoint], 1.0 / mean);
					
					// Each ROI index is propagated on its own across all time points of the slice.
					// fillInterpolatedROI assumes exactly KNOT_COUNT knots, hence the
					// re-approximation below.
					for (int roi = 0; roi < roisPerSlice; roi++)
					{
						// first approximate the ROIs at the correct number of knots
						for (int timePoint = 0; timePoint < this.nTimePoints; timePoint++)
							if (splineROIs[slice][timePoint][roi] != null)
								splineROIs[slice][timePoint][roi] = splineROIs[slice][timePoint][roi].approximate(KNOT_COUNT);

						Twiddler twiddler = null;
						if (this.verbose)
						{
							System.out.print(this.getProgName() + ": ROI " + (roi + 1) + " ");
							twiddler = new Twiddler();
						}
						this.checkCancelled("Slice " + (slice + 1) + " ROI " + (roi + 1) + " ...");
						propagate(0, pixels, splineROIs[slice], roi, this.nCols, this.nRows, this.pixelWidth, this.pixelHeight,
							this.nTimePoints, twiddler, this);
						// twiddler is non-null exactly when verbose is set.
						if (this.verbose)
							twiddler.done();
					}
				}
			}
			// The ROIs are written before the self-intersection check, so propagatedROIs and the
			// output file hold results even when the check then returns ROI_ERROR. writeROIs also
			// replaces each entry with its 16-knot approximation, and that version is what the
			// check tests.
			this.writeROIs(splineROIs);

			// check for self-intersecting ROIs
			for (int slice = 0; slice < this.nSlices; slice++)
			{
				if (splineROIs[slice] != null)
				{
					for (int timePoint = 0; timePoint < this.nTimePoints; timePoint++)
					{
						if (splineROIs[slice][timePoint] != null)
						{
							final int nROIs = splineROIs[slice][timePoint].length;
							for (int roiIndex = 0; roiIndex < nROIs; roiIndex++)
							{
								if (splineROIs[slice][timePoint][roiIndex].selfIntersects())
								{
									this.errorMessage = "WARNING: self-intersecting ROI found in slice " + (slice+1) +
										"; time-point " + (timePoint+1);
									return ExitStatus.ROI_ERROR;
								}
							}
						}
					}
				}
			}
		}
		catch (final InvalidArgumentException ex)
		{
			this.errorMessage = ex.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (InvalidImageException ex)
		{
			this.errorMessage = ex.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (IOException ex)
		{
			this.errorMessage = ex.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (ROIException ex)
		{
			this.errorMessage = ex.getMessage();
			return ExitStatus.ROI_ERROR;
		}
		catch (CancelledException ex)
		{
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Throwable t)
		{
			// Any other error is printed and reported as INTERNAL_ERROR instead of escaping the
			// worker.
			t.printStackTrace();
			this.errorMessage = t.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		return ExitStatus.NORMAL;
	}

	/**
	 * Updates the GUI if successful.
	 */
	@Override
	public void done()
	{
		// undo the start up actions
		if (this.parent != null)
		{
			// The frame is restored before super.done(), whatever the outcome.
			if (this.roiOwner != null)
				this.roiOwner.setSliceEnabled(false);
			this.parent.removeActionWorker(this);

			if (this.roiOwner != null)
			{
				this.parent.readyCursors();
			}

			this.parent.setEnabled(true);
			this.parent.showStatus("ROIs propagated");
		}

		super.done();

		// only update the GUI if the worker was not cancelled
		if (!this.isCancelled())
		{
			if (this.errorMessage == null) // was successful
			{
				if (this.roiOwner != null &&
					this.roiOwner instanceof CanAddROIToFrame)
				{
					try
					{
						final CanAddROIToFrame roiSetter = (CanAddROIToFrame)this.roiOwner;
						// The propagated ROIs, already reduced to 16 knots by writeROIs, are
						// handed to the owner only when there is no error and the worker was not
						// cancelled.
						roiSetter.addROIs(this.propagatedROIs);
					}
					catch (ROIException ex)
					{
						parent.showError(ex.getMessage());
						return;
					}
				}

				if (this.parent != null)
				{
					Beep.boop();
					JOptionPane.showMessageDialog(this.parent,
							new String[]{"ROIs have been propagated. Review", "before performing ROI calculations."},
							"ROIs propagated",
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else // was not successful
			{
				// On failure, the ROIs unloaded by the constructor are put back through the
				// parent.
				if (this.parent != null)
				{
					this.parent.showStatus(this.errorMessage);
					this.parent.showError(this.errorMessage);
					// restore any pre-propagated ROIs
					this.parent.restorePrePropagatedROIs();
				}
			}
		}
	}

	/**
	 * Propagate the ROIs with the given time point sequence to the specified start time point.
	 *
	 * @param startTimePoint the time point at which the search for unfilled time points begins.
	 * @param pixels		          array of pre-fetched float pixels for all time points.
	 * @param rois			          array of SplineROIs which may or may not contain null
	 *                                elements, and which must be set with the interpolated values.
	 * @param nTimePoints             the number of time points in the sequence
	 * @param twiddler                to tick after intermediate calculations (if not null)
	 * @param propagator              the ROIPropagator to check for user cancellation.
	 * @param roi				  	  the ROI we are working on.
	 * @param nRows				  	  the number of rows in the images.
	 * @param nCols				  	  the number of columns in the images.
	 * @param pixelHeight			  the pixel height (mm).
	 * @param pixelWidth			  the pixel width (mm).
	 * @throws InvalidArgumentException if there is a problem with the arguments
	 */
	private static void propagate(final int startTimePoint,
								  final float[][] pixels,
								  final SplineROI[][] rois,
								  final int roi,
								  final int nCols,
								  final int nRows,
								  final float pixelWidth,
								  final float pixelHeight,
								  final int nTimePoints,
								  final Twiddler twiddler,
								  final ROIPropagator propagator)
		throws InvalidArgumentException
	{

		// check that there are sufficient ROIs 
		final BitSet set  = new BitSet(nTimePoints);
		for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
			set.set(timePoint, rois[timePoint][roi] != null);
		// At least one user-drawn ROI with this index is needed to propagate from. A fully drawn
		// series needs no work and also ends the recursion.
		if (set.cardinality() == 0)
			throw new InvalidArgumentException("no user-defined ROIs");

		if (set.cardinality() == nTimePoints)
			return;

		// get the next unfilled gap
		int firstUnfilledGap = set.nextClearBit(startTimePoint);
		// -1 is taken to mean there is no clear bit at or after the start, so the search wraps to
		// time point 0. The same applies to resumePropagatingFrom.
		if (firstUnfilledGap == -1)
		{
			firstUnfilledGap = set.nextClearBit(0);
		}

		// advance to the last unfilled element before a defined one
		int startPropagationFrom = firstUnfilledGap;
		// This loop ends because at least one bit is set. It stops on the last clear index before
		// a set one, walking circularly.
		while (!set.get(ROIPropagator.nextIndex(startPropagationFrom, nTimePoints)))
			startPropagationFrom = ROIPropagator.nextIndex(startPropagationFrom, nTimePoints);

		// find the next unfilled gap after that
		int resumePropagatingFrom = set.nextClearBit(ROIPropagator.nextIndex(ROIPropagator.nextIndex(startPropagationFrom, nTimePoints), nTimePoints));
		if (resumePropagatingFrom == -1)
		{
			resumePropagatingFrom = set.nextClearBit(0);
		}

		// fill in what you can
		ROIPropagator.fillInterpolatedROI(pixels, ROIPropagator.previousIndex(resumePropagatingFrom, nTimePoints),
			resumePropagatingFrom, ROIPropagator.nextIndex(resumePropagatingFrom, nTimePoints), roi,
			rois, nCols, nRows, pixelWidth, pixelHeight, nTimePoints);
		if (twiddler != null)
			twiddler.twiddle();

		ROIPropagator.fillInterpolatedROI(pixels, ROIPropagator.nextIndex(startPropagationFrom, nTimePoints), startPropagationFrom,
			ROIPropagator.previousIndex(startPropagationFrom, nTimePoints), roi,
			rois, nCols, nRows, pixelWidth, pixelHeight, nTimePoints);
		if (twiddler != null)
			twiddler.twiddle();

		// check to see we haven't been cancelled
		propagator.checkCancelled();
		
		// recurse to complete the remainder
		ROIPropagator.propagate(ROIPropagator.nextIndex(resumePropagatingFrom, nTimePoints), pixels, rois, roi,
			nCols, nRows, pixelWidth, pixelHeight, nTimePoints, twiddler, propagator);

		// check to see we haven't been cancelled
		propagator.checkCancelled();

	} // propagate()

	/**
	 * Utility to return previous index in a time-series.
	 * @param index the index.
	 * @param nTimePoints the number of time points.
	 * @return the previous index.
	 */
	private static int previousIndex(final int index, final int nTimePoints)
	{
		// Time points are circular: previousIndex(0) is nTimePoints - 1, so gaps are filled across
		// the end of the series. With 20 time points, previousIndex(0) is 19.
		if (index > 0)
			return index - 1;
		else
			return nTimePoints - 1;
	} // previousIndex()
	
	/**
	 * Utility to return next index in a time-series.
	 * @param index the index.
	 * @param nTimePoints the number of time points.
	 * @return the next index.
	 */
	private static int nextIndex(final int index, final int nTimePoints)
	{
		// nextIndex(nTimePoints - 1) wraps to 0. With 20 time points, nextIndex(19) is 0.
		if (index < nTimePoints - 1)
			return index + 1;
		else
			return 0;
	} // nextIndex()
	
	/**
	 * Interpolate a spline ROI between two others.
	 * @param pixels the pixels for all time points.
	 * @param time1 the time point of the first spline ROI.
	 * @param timeInterp the time point of the spline ROI, this one is to be interpolated and then set in rois.
	 * @param time2 the time point of the second spline ROI (the ROI there may be null).
	 * @param roi the ROI index to be interpolated.
	 * @param rois the array of ROIs, which may contain null elements
	 * @param nCols the number of columns in the image.
	 * @param nRows the number of rows in the image.
	 * @param pixelWidth the pixel width (mm).
	 * @param pixelHeight the pixel height (mm).
	 * @param nTimePoints the number of time points.
	 */
	private static void fillInterpolatedROI(final float[][] pixels,
											final int time1,
											final int timeInterp,
											final int time2,
											final int roi,
											final SplineROI[][] rois,
    										final int nCols,
    										final int nRows,
    										final float pixelWidth,
    										final float pixelHeight,
    										final int nTimePoints)
	{
		final int padding;
		// Padding follows the type of the ROI at time1, which is always set. A closed ROI gives
		// 32 + 2 * 4 = 40 rows per
		// block, an open one gives 32.
		if (rois[time1][roi] instanceof OpenSplineROI)
			padding = 0;
		else
			padding = CLOSED_ROI_PADDING;
		final int nCircularKnots = KNOT_COUNT + 2 * padding;
		
		final SplineROI spline1 = rois[time1][roi];

		// prepare the initial ROI for interpolation		
		final float[][] profiles;
		final int nProfiles;
		// With no ROI at time2, the clone of spline1 is the starting shape and only time1 and
		// timeInterp are scored. Otherwise the start is the midpoint of the two neighbours.
		if (rois[time2][roi] == null) // one ROI, two profiles
		{
			nProfiles = 2;
			profiles = new float[nProfiles * nCircularKnots][ROIPropagator.PROFILE_LENGTH];
			rois[timeInterp][roi] = spline1.clone();
		}
		else
		{
			nProfiles = 3;
			profiles = new float[nProfiles * nCircularKnots][ROIPropagator.PROFILE_LENGTH];
			SplineROI.alignKnots(rois[time1][roi], rois[time2][roi], KNOT_COUNT); // align knot point order along perimeter

			// interpolate between the two ROIs
			rois[timeInterp][roi] = SplineROI.interpolate(spline1,
				rois[time2][roi],
				0.5);
		}
		
		// calculate normal length
		final double normalLength = ROIPropagator.normalOffset(spline1);
		// This equals the spacing of the profile samples, so one solver step moves a knot by one
		// sample.
		final double normalStep = normalLength / KNOT_COUNT; // z step (mm)
		
		// get profiles from the first spline ROI;
		final float[] profile1 = ROIPropagator.sampleProfiles(pixels[time1], spline1,
			nCols, nRows, pixelWidth, pixelHeight, normalLength);

		// calculate average profile of the neighbours
		if (rois[time2][roi] != null)
		{
			// The second neighbour is sampled along spline1's knots and normals, not its own, so
			// both profiles describe the same positions before they are averaged into the
			// reference.
			final float[] profile2 = ROIPropagator.sampleProfiles(pixels[time2], spline1,
				nCols, nRows, pixelWidth, pixelHeight, normalLength);
			for (int i = 0; i < profile1.length; i++)
				profile1[i] = (profile1[i] + profile2[i]) / 2.0F;
		}
	
		// This working space is shared by all entries in times. Each pass writes every value
		// before reading it.
		final double[][] newX = new double[ROIPropagator.PROFILE_LENGTH][KNOT_COUNT]; // working space for x coords of profiles
		final double[][] newY = new double[ROIPropagator.PROFILE_LENGTH][KNOT_COUNT];
				
		// calculate the ROI profiles along its normal vectors
		final int[] times;
		if (rois[time2][roi] != null) // two ROIs
			times = new int[]{time1, timeInterp, time2};
		else
			times = new int[]{time1, timeInterp};

		int timeIndex = 0;
		// timeIndex follows the order of times, so block 0 is time1, block 1 is timeInterp and
		// block 2, if present, is time2.
		for (final int currentTimePoint : times)
		{
			final SplineROI roiCurrent = rois[currentTimePoint][roi];
    	
			// iterate over the length of the ROI
			for (int knot = 0; knot < KNOT_COUNT; knot++)
			{
				// calculate the profile along the knot's normal vector
				final Point2D knotPoint = roiCurrent.getKnotPoint(knot);
				final Vector2d normal = roiCurrent.getNormal(knot);
				final Vector2d incX = new Vector2d(normal);
				incX.scale(-normalLength);
				final Vector2d stepX = new Vector2d(incX);
				// The step is normalLength / 32 along the normal, so the 65 strips run from
				// -normalLength to +normalLength, with strip 32 on the knot. For example, 64 steps
				// of 2.5 / 32 cover 5.0. Changing this factor or PROFILE_LENGTH without the other
				// moves the centre off strip 32.
				stepX.scale(-0.03125);
				newX[0][knot] = knotPoint.getX() + incX.x;
				newY[0][knot] = knotPoint.getY() + incX.y;
				for (int z = 1; z < ROIPropagator.PROFILE_LENGTH; z++)
				{
					newX[z][knot] = newX[z-1][knot] + stepX.x;
					newY[z][knot] = newY[z-1][knot] + stepX.y;
				}
			} // for each knot along this ROI

			for (int strip = 0; strip < ROIPropagator.PROFILE_LENGTH; strip++)
			{
				final SplineROI newrois;
				if (roiCurrent instanceof OpenSplineROI)
				{
					newrois = new OpenSplineROI(newX[strip], newY[strip], ROIState.NORMAL);
				}
				else
					newrois = new SplineROI(newX[strip], newY[strip], true, ROIState.NORMAL);

				// get the profiles of the next ROI
				final float[] filledProfiles = sampleProfiles(pixels[currentTimePoint], newrois,
					nCols, nRows, pixelWidth, pixelHeight, normalLength);
				for (int knot = 0; knot < KNOT_COUNT; knot++)
				{
					// Each block holds the padding rows, then one row per knot. Column strip holds
					// the RMS distance between the reference profile and the profile sampled with
					// that knot moved to offset strip. A low value means the image there matches
					// the reference.
					profiles[timeIndex * nCircularKnots + knot + padding][strip] =
						(float)ROIPropagator.profileDistance(profile1, filledProfiles, knot);
				}
				// fill out the padding of the closed ROI
				for (int i = 0; i < padding; i++)
				{
					// For closed ROIs the leading padding rows copy block rows 32 to 35 (knots 28
					// to 31), and the trailing rows copy knots 0 to 3, so the path sees the
					// contour wrap around. All 32 knot rows must be filled before this loop runs.
					profiles[timeIndex * nCircularKnots + i][strip] = profiles[timeIndex * nCircularKnots + i + KNOT_COUNT][strip];
					profiles[timeIndex * nCircularKnots + padding + KNOT_COUNT + i][strip] = profiles[timeIndex * nCircularKnots + i + padding][strip];
				}
			} // for each strip
			
			timeIndex++;
		} // for each current time point
		
		// now solve the minimum cost shortest path
		final SurfaceSolver solver = new SurfaceSolver(profiles, nCircularKnots, nProfiles,
			1, ROIPropagator.PROFILE_LENGTH, (Twiddler)null, null);
		solver.addLevelEdge(1 + KNOT_COUNT/8, KNOT_COUNT, 1);
		final int[] shortestPath = new int[nCircularKnots * nProfiles];
		solver.solve(shortestPath);
		
		// get the result into a new arrays
		final double[] x = new double[KNOT_COUNT];
		final double[] y = new double[KNOT_COUNT];
		final SplineROI newROI = rois[timeInterp][roi];
		
		// set the new ROI values
		int knotIndex = nCircularKnots + padding;
		for (int knot = 0; knot < KNOT_COUNT; knot++)
		{
			final Vector2d normal = newROI.getNormal(knot);
			final Point2D knotPoint = newROI.getKnotPoint(knot);
			final int zKnot = shortestPath[knotIndex++];

			// mark the chosen position in the profile costs
			profiles[nCircularKnots + knot + padding][zKnot] = 1.0F;
			
			// Profile sample 32 is the knot itself, so zKnot - KNOT_COUNT is the signed offset in
			// steps of normalStep. With a normal length of 2.5, zKnot 40 moves the knot 8 * 2.5 /
			// 32 = 0.625 along the normal, and zKnot 0 moves it the full 2.5 against it. This only
			// holds while PROFILE_LENGTH is 2 * KNOT_COUNT + 1 and the sampling step is 1/32 of
			// the normal length.
			normal.scale((zKnot - KNOT_COUNT) * normalStep);
			x[knot] = knotPoint.getX() + normal.x;
			y[knot] = knotPoint.getY() + normal.y;
		}
		newROI.setKnotPoints(x, y);
		rois[timeInterp][roi] = newROI.approximate(COARSE_KNOT_COUNT).approximate(KNOT_COUNT);
		
	} // fillInterpolatedROI()
	
	/**
	 * Get the ROI profiles from a blurred image.
	 * @param pixels the input pixels.
	 * @param roi the input ROI.
	 * @param nCols the number of columns in the image.
	 * @param nRows the number of rows in the image.
	 * @param pixelWidth the pixel width (mm).
	 * @param pixelHeight the pixel height (mm).
	 * @param normalLength the normal length (mm).
	 * @return float array containing profiles.
	 */
	private static float[] sampleProfiles(final float[] pixels,
										  final SplineROI roi,
	    								  final int nCols,
	    								  final int nRows,
	    								  final float pixelWidth,
	    		    					  final float pixelHeight,
	    		    					  final double normalLength)
	{
		final double normalStep = roi.getSMax() / KNOT_COUNT; // step (mm)
		// The layout is knot * 65 + sample, giving 32 * 65 = 2080 values. profileDistance relies
		// on the same layout.
		final float[] profiles = new float[ROIPropagator.PROFILE_LENGTH * KNOT_COUNT];

		try
		{
			// set up the interpolator
			final VolumeInterpolator interpolator = VolumeInterpolator.getInstance(pixels,
				PixelDataType.FLOAT,
				nCols, nRows, 1,
				pixelWidth, pixelHeight, 1.0F,
				BoundaryCondition.PERIODIC, 0.0F,
				InterpolationType.LINEAR);
			final float[] coords = new float[3];
			coords[2] = 0.0F;
			final float[] result = new float[1];
		
			// iterate over the length of the ROI
			for (int knot = 0; knot < KNOT_COUNT; knot++)
			{
				// calculate the profile along the knot's normal vector
				final Point2D knotPoint = roi.getKnotPoint(knot);
				final Vector2d normal = roi.getNormal(knot);
				final Vector2d incX = new Vector2d(normal);
				incX.scale(-normalLength);
				final Vector2d step = new Vector2d(incX);
				// This uses the same 1/32 step as fillInterpolatedROI, so sample 32 of each knot
				// lies on the knot and the profiles line up with the strip offsets there.
				step.scale(-0.03125);
				Point2D point = new Point2D.Double(knotPoint.getX() + incX.x, knotPoint.getY() + incX.y);
				for (int profileSample = 0; profileSample < ROIPropagator.PROFILE_LENGTH; profileSample++)
				{
					coords[0] = (float)point.getX();
					coords[1] = (float)point.getY();
					float[] sample = interpolator.interpolate(coords, result);
					profiles[knot * ROIPropagator.PROFILE_LENGTH + profileSample] = sample[0];
					point = new Point2D.Double(point.getX() + step.x, point.getY() + step.y);
				} // for each point along this profile line
			} // for each knot along this ROI

			// blur the profiles
			final float[] profileMaxes = { 1F, 1F };
			// Blurring acts only across neighbouring knots, with sigma 2. Closed ROIs wrap, so
			// knot 31 neighbours knot 0. Open ROIs use a fixed boundary at their ends.
			final float[] profileSigmas = { 0F, DEFAULT_SIGMA }; // no blurring along the profiles
			final BoundaryCondition boundaryCondition;
			if (roi instanceof OpenSplineROI)
				boundaryCondition = BoundaryCondition.FIXED;
			else
				boundaryCondition = BoundaryCondition.PERIODIC;
		    final GaussianBlurFilter blurFilter = GaussianBlurFilter.newInstance(profileMaxes, profileSigmas, boundaryCondition);
		    blurFilter.filterInPlaceFloat(profiles, ROIPropagator.PROFILE_LENGTH, KNOT_COUNT, 1, (MonitorWorker)null, false); // no need for monitor

			return profiles;
		}
		catch (final InstantiationException | InvalidArgumentException	| CancelledException ex)
		{	// should never get here
			// The caught exceptions are not expected with these fixed arguments, so they surface
			// as InternalError.
			throw new InternalError(ex.getMessage(), ex);
		}
	} // sampleProfiles()
	
	/**
	 * Calculate the distance between two profiles, given a knot index.
	 * @param profile1 One profile
	 * @param profile2 The other profile.
	 * @param knot the knot index.
	 * @return the distance between the two knots.
	 */
	static double profileDistance(final float[] profile1, final float[] profile2, final int knot)
	{
		// calculate the distance between the two profiles
		double sumSquaredDist = 0.0;
		for (int z = 0; z < ROIPropagator.PROFILE_LENGTH; z++)
		{
			final float dist = profile1[knot * ROIPropagator.PROFILE_LENGTH + z] - profile2[knot * ROIPropagator.PROFILE_LENGTH + z];
			sumSquaredDist += dist * dist;
		}
		// This is the RMS difference over the 65 samples of one knot. A constant difference of 0.2
		// at every sample gives 0.2.
		return Math.sqrt(sumSquaredDist / ROIPropagator.PROFILE_LENGTH);
	} // profileDistance()
	
	/**
	 * Static method to calculate normal offset.
	 * @param spline1 the first spline ROI.
	 * @return the normal offset (mm).
	 */
	private static double normalOffset(final SplineROI spline1)
	{
		// set the normal length
		final double normalLength;
		// Open ROIs use 1.25% of their length, so a length of 80 gives 1.0.
		if (spline1 instanceof OpenSplineROI)
			normalLength = ((OpenSplineROI)spline1).getLength() * LENGTH_FACTOR;
		else
			normalLength = Math.sqrt(spline1.getStats(null, (PixelDataType)null, 256, 256, 0, 1.0F, 1.0F, (ComplexMode)null).area / Math.PI) * RADIUS_FACTOR;
		return normalLength;
	} // normalOffset()
	/**
	 * Collects the propagated ROIs and, if the <code>outputFile</code>
	 * member variable is set, writes them to that file.
	 * <p>If <code>verbose</code> is true, then the object will output progress
	 * information to <code>System.out</code>.</p>
	 *
	 * @param rois			the array of ROIs to write out.
	 * @throws ROIException 			  if invalid ROIs are found.
	 * @throws InvalidArgumentException   if invalid arguments are found.
	 * @throws IOException                if there was a problem writing the output file.
	 */
	private void writeROIs(final SplineROI[][][] rois)
			throws ROIException, InvalidArgumentException, IOException
	{
		if (rois == null)
			throw new ROIException("no ROIs to output");

		Twiddler twiddler = null;
		if (this.verbose)
		{
			System.out.print(this.getProgName() + ": writing ROIs to " + this.outputFile + " ");
			twiddler = new Twiddler();
		}

		// Cancellation is only checked when there is a parent frame.
		if (this.parent != null)
			this.checkCancelled(this.getProgName() + ": outputting ROIs ...");

		// collect the ROIs for output
		for (int slice = 0; slice < this.nSlices; slice++)
		{
			if (rois[slice] != null)
			{
				for (int contrast = 0; contrast < this.nTimePoints; contrast++)
				{
					int imageIndex;
					if (rois[slice][contrast] == null)
					{
						// Every time point of a non-null slice must hold an array. Null entries
						// inside it are skipped.
						throw new ROIException("no propagated ROIs for slice " + (slice + 1) + " in frame " + (contrast + 1));
					}
					else
					{
						if (this.sliceMajorOrder)
						{
							imageIndex = slice * this.nTimePoints + contrast;
						}
						else
							imageIndex = contrast * this.nSlices + slice;
						final int nROIs = rois[slice][contrast].length;
						for (int roiIndex = 0; roiIndex < nROIs; roiIndex++)
						{
							if (twiddler != null)
								twiddler.twiddle();
							if (rois[slice][contrast][roiIndex] != null)
							{
								rois[slice][contrast][roiIndex].setSlice(imageIndex);
								// The reduced ROI replaces the array entry, so later readers of
								// rois see COARSE_KNOT_COUNT knots.
								rois[slice][contrast][roiIndex] = rois[slice][contrast][roiIndex].approximate(COARSE_KNOT_COUNT);
								this.propagatedROIs.add(rois[slice][contrast][roiIndex]);
							}
						}  // for each ROI
					} // else ROIs contained
				} // for each time point
			} // if rois in slices
		} // for each slice

		if (this.outputFile != null)
		{
			// just write out the ROIs
			final Writer fileWriter = RoiPropagator.openRoiWriter(this.outputFile);
			// In the command-line path, pixelData and pixelType are null here.
			ROI.write(this.propagatedROIs, fileWriter, "Cardiac", this.pixelData,
				this.nCols, this.nRows,
				this.pixelWidth, this.pixelHeight, this.pixelType, (ComplexMode)null);
			fileWriter.close();
		}

		if (twiddler != null)
			twiddler.done();

	} // method writeROIs()
	
} // class ROIPropagator
