package com.velsavia.apps.active;

import com.velsavia.filter.SobelFilter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.Histogram;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.math.ComplexFourierTransform;
import com.velsavia.math.ComplexInterpolator;
import com.velsavia.math.FourierTransform;
import com.velsavia.math.ForwardFft;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.PolynomialFit;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.HollowROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.Twiddler;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector2d;
import org.jogamp.vecmath.Vector2f;
import org.jogamp.vecmath.Vector3d;

/**
 * Class for propagating ROIs between image slices collected repeatedly over time.
 * <p>
 * The input ROIs, defined at different time points, are sorted and then iteratively moved towards the image
 * intensity profiles, with their shapes smoothed over time.
 * <p>
 * The calling program can either supply an array of image slices, or an image that has been loaded in an {@link ImageViewer}.
 * <p>
 * The work is carried out in a background thread so that the routine can be cancelled.
 *
 * @see ROIPropagationFrame
 */
public final class RoiPropagator extends MonitorWorker
{
	/**
	 * Maximum number of iterations to use when propagating ROIs.
	 */
	static final int MAX_ITERATIONS = 500;

	/**
	 * Maximum number of shape coefficients to use if the value is not set.
	 */
	private static final int MAX_SHAPE_COEFFS = 64;

	/**
	 * Convergence tolerance in ROI knot motion, as a fraction of the ROI equivalent radius.
	 * <p>
	 * If all ROI knots move less than this during an iteration, we assume convergence has occurred.
	 */
	static final float CONVERGENCE_TOLERANCE = 0.0001F;

	/**
	 * The span of the sampling along the normal at each knot, as a fraction of the equivalent radius of the ROI.
	 * <p>
	 * The profile extends this fraction of the equivalent radius on either side of the knot.
	 */
	static final float NORMAL_SPAN = 0.2F;

	/**
	 * Number of samples to take for the intensity profile, along the normal for each knot.
	 */
	private static final int SAMPLES_PER_NORMAL = 65;

	/**
	 * Number of different units in a Spline ROI.
	 */
	static final int UNIT_COUNT = 1;

	/**
	 * Default number of shape coefficients.
	 */
	static final int DEFAULT_SHAPE_COEFFS = 64;

	/**
	 * Default number of time coefficients.
	 */
	static final int DEFAULT_TIME_COEFFS = 64;

	/**
	 * Maximum number of retries when fitting ROIs.
	 */
	static final int MAX_RETRIES = 12;

	/**
	 * The multiplier to use to compute the step size when computing gradients by finite differences.
	 * <p>
	 * The normal step will be this value multiplied by the equivalent radius of the ROI region.
	 */
	private static final float NORMAL_STEP_FRACTION = 0.01F;

	/**
	 * Relative weight given to the intensity derivative normal to the ROI.
	 */
	private static final float GRADIENT_WEIGHT = 0.75F;

	/**
	 * Relative weight given to the mean absolute difference between the current and reference intensity profiles.
	 */
	private static final float AREA_WEIGHT = 1.0F - GRADIENT_WEIGHT;

	/**
	 * Frame with a progress monitor bar that should be updated.
	 * Set to {@code null} if no frame is to be so updated.
	 */
	private final ImageOrganiserFrame frame;

	/**
	 * The ROI holder with the ROI to propagate.
	 * Set to {@code null} if none is defined.
	 */
	private final ImageViewer roiHolder;

	/**
	 * If true, diagnostic messages will be written to system out.
	 */
	private final boolean verbose;

	/**
	 * The input ROIs.
	 */
	private final List<ROI> inputROIs;

	/**
	 * Writer object for writing output ROIs.
	 */
	private final Writer roiWriter;

	/**
	 * The images to process.
	 */
	private final ReadableImage[] images;

	/**
	 * Whether input image slices are interleaved in time or not.
	 */
	private final boolean interleaved;

	/**
	 * Pixels from which to compute the gradient if a displayed image is supplied.
	 */
	private Object pixels;

	/**
	 * The pixel type to process, if known: may be null.
	 */
	private final PixelDataType pixelType;

	/**
	 * Number of rows-per-slice in the image volume(s).
	 */
	private final int nRows;

	/**
	 * Number of columns-per-slice in the image volume(s).
	 */
	private final int nCols;

	/**
	 * The number of slices.
	 */
	private int nSlices;

	/**
	 * The number of time points.
	 */
	private int nTimePoints;

	/**
	 * The x size of pixels in the image (mm).
	 */
	private final float pixelXSize;

	/**
	 * The y size of pixels in the image (mm).
	 */
	private final float pixelYSize;

	/**
	 * The z size of pixels in the image (mm).
	 */
	private final float pixelZSize;

	/**
	 * Number of shape coefficients to use, or {@code null} to select a number from the ROIs.
	 */
	private final Integer numShapeCoeffs;

	/**
	 * Whether the time series is extended by repetition before and after the acquired time points.
	 */
	private final boolean extendedCoeffs;

	/**
	 * Number of time coefficients to use.
	 */
	private int numTimeCoeffs;

	/**
	 * The interpolators for the spatial intensity variation, indexed by time point.
	 */
	VolumeInterpolator[] intensityInterpolators;

	/**
	 * The interpolators for the intensity gradient in the X direction, indexed by time point.
	 */
	VolumeInterpolator[] xGradInterpolators;

	/**
	 * The interpolators for the intensity gradient in the Y direction, indexed by time point.
	 */
	VolumeInterpolator[] yGradInterpolators;

	/**
	 * The interpolators for the intensity gradient in the Z direction, indexed by time point.
	 */
	VolumeInterpolator[] zGradInterpolators;

	/**
	 * The ROIs, indexed as [slice][time][roi].
	 * Note that {@code null} is an allowed value for a ROI.
	 */
	SplineROI[][][] splineROIs;

	/**
	 * The reference intensity profiles along the ROI normal for each ROI knot.
	 * Indexed by [slice][time][roi][knot][profile sample]
	 */
	float[][][][][] shapeSamples;

	/**
	 * The output ROIs.
	 */
	List<ROI> outputROIs;

	/**
	 * The default step size.
	 */
	static final float DEFAULT_STEP = 0.01F;

	/**
	 * Constructor for a ROI propagator, for supplied separate images.
	 *
	 * @param images         the image slices to process.
	 *                       All images in the array must have a single-valued pixel data type.
	 * @param nTimePoints    the number of time points of data in the input images.
	 * @param interleaved    if true then the input slices alternate over time periods, otherwise the time points are all acquired in separate time blocks.
	 * @param rois           the ROIs to propagate.
	 * @param outputFileName the file to save the propagated ROIs.
	 * @param numShapeCoeffs number of shape coefficients to use. If set to {@code null}, a number is selected from the ROIs.
	 * @param extendedCoeffs if true, the time series is extended by repetition before and after the acquired time points.
	 * @param numTimeCoeffs  number of time coefficients to use when smoothing over time.
	 * @param timeCoeffsFraction value from 0 to 1, used if the number of time coefficients is not set. If also {@code null}, one less than the number of time points is used.
	 * @param verbose        if true, verbose messages will be written to the system output.
	 * @throws AlreadyProcessedException if the ROI file already exists.
	 * @throws InvalidArgumentException  if there is a problem with the arguments.
	 */
	RoiPropagator(final ReadableImage[] images,
				  final Integer nTimePoints,
				  final boolean interleaved,
				  final List<ROI> rois,
				  final String outputFileName,
				  final Integer numShapeCoeffs,
				  final boolean extendedCoeffs,
				  final Integer numTimeCoeffs,
				  final Float timeCoeffsFraction,
				  final boolean verbose) throws AlreadyProcessedException, InvalidArgumentException
	{
		this((ImageOrganiserFrame) null, images, nTimePoints, interleaved, rois, outputFileName,
			 numShapeCoeffs, extendedCoeffs, numTimeCoeffs,
			 timeCoeffsFraction, verbose);
	}

	/**
	 * Constructor for a ROI propagator, for supplied separate images.
	 *
	 * @param frame          ImageOrganiserFrame to monitor progress and respond to requests to cancel.
	 * @param images         the image slices to process.
	 *                       All images in the array must have a single-valued pixel data type.
	 * @param nTimePoints    the number of time points of data in the input images.
	 * @param interleaved    if true then the input slices alternate over time periods, otherwise the time points are all acquired in separate time blocks.
	 * @param rois           the ROIs to propagate.
	 * @param outputFileName the file to save the propagated ROIs.
	 * @param numShapeCoeffs number of shape coefficients to use. If set to {@code null}, a number is selected from the ROIs.
	 * @param extendedCoeffs if true, the time series is extended by repetition before and after the acquired time points.
	 * @param numTimeCoeffs  number of time coefficients to use when smoothing over time.
	 * @param timeCoeffsFraction value from 0 to 1, used if the number of time coefficients is not set. If also {@code null}, one less than the number of time points is used.
	 * @param verbose        if true, verbose messages will be written to the system output.
	 * @throws AlreadyProcessedException if the ROI file already exists.
	 * @throws InvalidArgumentException  if there is a problem with the arguments.
	 */
	RoiPropagator(final ImageOrganiserFrame frame,
				  final ReadableImage[] images,
				  final Integer nTimePoints,
				  final boolean interleaved,
				  final List<ROI> rois,
				  final String outputFileName,
				  final Integer numShapeCoeffs,
				  final boolean extendedCoeffs,
				  final Integer numTimeCoeffs,
				  final Float timeCoeffsFraction,
				  final boolean verbose) throws AlreadyProcessedException, InvalidArgumentException
	{
		super(frame, "ROIPropagate");

		// In command-line mode an existing file stops processing, and the caller reuses the ROIs
		// already in it. In GUI mode the user can choose to overwrite.
		if (new File(outputFileName).exists())
			if (frame == null) // in command line mode
			{
				System.out.println(this.getProgName() + ": output ROI file " +
					outputFileName + " already exists.");
				System.out.println(this.getProgName() + ": skipping propagation; using ROIs from file.");
				throw new AlreadyProcessedException("ROI file " + outputFileName + " already exists");
			} else // in GUI mode
			{
				Object[] options = {"Overwrite ROIs", "Cancel"};
				JOptionPane pane =
					new JOptionPane(new String[]{"ROI file already exists and may contain", "the propagated ROIs or other ROIs."},
						JOptionPane.ERROR_MESSAGE,
						JOptionPane.OK_CANCEL_OPTION,
						null,
						options,
						options[1]);
				JDialog dialog = pane.createDialog(frame, "ROI File Exists!");

				dialog.pack();
				dialog.setVisible(true);
				// Closing the dialog without a choice gives a null value, which is treated as
				// Cancel.
				if ((pane.getValue() == null) ||
					((String) pane.getValue()).equals("Cancel"))
					throw new AlreadyProcessedException("ROI file " + outputFileName + " already exists");
				// if we get to here then we want to overwrite the ROIs in the ROI file
				new File(outputFileName).delete();
			}
		this.images = images;
		this.verbose = verbose;
		this.frame = frame;
		this.roiHolder = null;
		this.inputROIs = rois;
		try
		{
			// test pixel data types of input file and get dimensions
			for (ReadableImage image : images)
			{
				PixelDataType pdt = image.getPresentationPixelDataType();
				if (pdt.getArrayElementsPerPixel() != 1)
					throw new InvalidArgumentException(this.getProgName() + " doesn't work with " +
						pdt.toString() + " images");
			}
			this.interleaved = interleaved;
			this.nCols = images[0].getNCols();
			this.nRows = images[0].getNRows();

			this.nSlices = MultiContrastAnalysisFrame.getNSliceLocations(images,
				nTimePoints,
				interleaved,
				"time points");
			this.nTimePoints = MultiContrastAnalysisFrame.getNContrasts(images,
				nTimePoints,
				interleaved,
				"time points");
			// A single time point with several slices is taken as one slice position with its time
			// points stacked along z.
			if ((this.nTimePoints == 1) && (this.nSlices > 1))
			{
				this.nTimePoints = this.nSlices;
				this.nSlices = 1; // assume concatenated time slices along z direction
			}

			this.pixelXSize = images[0].getPixelXSize();
			this.pixelYSize = images[0].getPixelYSize();
			this.pixelZSize = images[0].getPixelZSize();

			// The writer is opened after any deletion above, so an overwrite starts from an empty
			// file.
			this.roiWriter = openRoiWriter(outputFileName);
		}
		catch (ParameterNotSetException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		this.numShapeCoeffs = numShapeCoeffs;
		this.extendedCoeffs = extendedCoeffs;
		if (numTimeCoeffs != null)
		{
			// Asking for more time coefficients than time points is clamped to the number of time
			// points, which also turns off time smoothing.
			if (numTimeCoeffs > this.nTimePoints)
			{
				this.numTimeCoeffs = this.nTimePoints;
				final String msg = "specified number of time coefficients (" + numTimeCoeffs + ") is greater" +
					" than number of time points (" + this.nTimePoints + "); resetting to " + this.nTimePoints;
				if (verbose)
					System.out.println(this.getProgName() + ": " + msg + ".");
				if (this.frame != null)
					this.frame.showWarning(msg);
			} else
				this.numTimeCoeffs = numTimeCoeffs;
		} else
		{
			if (timeCoeffsFraction != null)
			{
				float coeffsFraction = timeCoeffsFraction.floatValue();
				if (coeffsFraction < 0.0f)
					coeffsFraction = 0.0f;
				if (coeffsFraction > 1.0f)
					coeffsFraction = 1.0f;
				// The fraction is clamped to 0..1 and the result is at least 1. For example, 20
				// time points with a fraction of 0.5 give ceil(20*0.5) = 10.
				this.numTimeCoeffs = (int) Math.ceil(this.nTimePoints * coeffsFraction);
				if (this.numTimeCoeffs < 1)
					this.numTimeCoeffs = 1;
			} else
				this.numTimeCoeffs = this.nTimePoints - 1;
		}

		this.pixelType = null;
	}

	/**
	 * Constructor for a ROI propagator for a displayed image and its ROI holder.
	 *
	 * @param frame             ImageOrganiserFrame to monitor progress and respond to requests to cancel.
	 * @param image             the image to process. It must have a single-valued pixel data type.
	 * @param rois              the ROIs to propagate.
	 * @param roiHolder         the ROI holder to which the propagated ROIs are added.
	 * @param nTimePoints       the number of time points of data in the image.
	 *                          Can be null, in which case all slices are treated as time points.
	 * @param interleaved       if true then the input slices alternate over time periods, otherwise the time points are all acquired in separate time blocks.
	 * @param numShapeCoeffs    number of (Fourier) shape coefficients to use. If set to {@code null}, a number is selected from the ROIs.
	 * @param extendedCoeffs    if true, the time series is extended by repetition before and after the acquired time points.
	 * @param numTimeCoeffs     number of time coefficients to use when smoothing over time.
	 * @param timeCoeffsFraction value from 0 to 1, used if the number of time coefficients is not set. If also {@code null}, one less than the number of time points is used.
	 * @throws InvalidArgumentException if there is a problem with the arguments.
	 */
	public RoiPropagator(final ImageOrganiserFrame frame,
						 final DisplayableImage image,
						 final List<ROI> rois,
						 final ImageViewer roiHolder,
						 final Integer nTimePoints,
						 final boolean interleaved,
						 final Integer numShapeCoeffs,
						 final boolean extendedCoeffs,
						 final Integer numTimeCoeffs,
						 final Float timeCoeffsFraction) throws InvalidArgumentException
	{
		super(frame, "ROIPropagate");

		// Existing ROIs in the holder must be unloaded first. If the user declines, nothing is
		// propagated.
		if (roiHolder instanceof CanAddROIToFrame)
			if (!((CanAddROIToFrame) roiHolder).unloadROIs(frame, true))
				throw new InvalidArgumentException("cannot proceed without unloading current ROIs");

		this.frame = frame;
		this.roiHolder = roiHolder;
		this.verbose = false;
		try
		{
			this.nCols = image.getNCols();
			this.nRows = image.getNRows();
			final int nSliceTime = image.getTotalNSlices();
			if (nTimePoints == null)
			{
				this.nSlices = 1;
				this.nTimePoints = nSliceTime;
			} else if (nTimePoints == 1) // time only
			{
				this.nTimePoints = nSliceTime;
				this.nSlices = 1;
			} else // 3-D + time
			{
				this.nTimePoints = nTimePoints;
				// Integer division: for example, 30 slices with 4 time points give 7 slice
				// positions, and the 2 leftover slices are not used.
				this.nSlices = nSliceTime / this.nTimePoints;
			}
			this.interleaved = interleaved;

			try
			{
				this.pixelXSize = image.getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
				throw new InvalidArgumentException("pixel width is is unset");
			}
			try
			{
				this.pixelYSize = image.getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
				throw new InvalidArgumentException("pixel height is unset");
			}
			try
			{
				this.pixelZSize = image.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				throw new InvalidArgumentException("slice thickness is unset");
			}

			// test pixel data type of input file
			this.pixelType = image.getPresentationPixelDataType();
			if (this.pixelType.getArrayElementsPerPixel() != 1)
				throw new InvalidArgumentException(this.getProgName() + " doesn't work with " +
					this.pixelType.toString() + " images");
			// Without this copy, the pixels taken from the displayed image would be shared with
			// it.
			this.pixels = this.pixelType.copyPixels(image.getPix(true)); // copy the pixels array
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		this.inputROIs = rois;
		this.numShapeCoeffs = numShapeCoeffs;
		this.extendedCoeffs = extendedCoeffs;
		if (numTimeCoeffs != null)
		{
			if (numTimeCoeffs > this.nTimePoints)
			{
				this.numTimeCoeffs = this.nTimePoints;
				final String msg = "specified number of time coefficients (" + numTimeCoeffs + ") is greater" +
					" than number of time points (" + this.nTimePoints + "); resetting to " + this.nTimePoints;
				if (this.verbose)
					System.out.println(this.getProgName() + ": " + msg + ".");
				if (this.frame != null)
					this.frame.showWarning(msg);
			} else
				this.numTimeCoeffs = numTimeCoeffs;
		} else
		{
			if (timeCoeffsFraction != null)
			{
				float coeffsFraction = timeCoeffsFraction.floatValue();
				if (coeffsFraction < 0.0f)
					coeffsFraction = 0.0f;
				if (coeffsFraction > 1.0f)
					coeffsFraction = 1.0f;
				// For example, 20 time points with a fraction of 0.5 give ceil(20*0.5) = 10, with
				// a floor of 1.
				this.numTimeCoeffs = (int) Math.ceil(this.nTimePoints * coeffsFraction);
				if (this.numTimeCoeffs < 1)
					this.numTimeCoeffs = 1;
			} else
				this.numTimeCoeffs = this.nTimePoints - 1;
		}
		// With no images array and no writer, pixels come from the copy above and results reach
		// the ROI holder only through done().
		this.images = null; // the pixels are taken from the supplied image
		this.roiWriter = null;
	}

	/**
	 * Do the main part of the ROI propagation in a background thread.
	 *
	 * @return the exit status of the task.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Runs one step below normal priority so the GUI stays responsive.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
		if (this.verbose)
		{
			System.out.println(this.getProgName() + ": processing a " +
				this.nCols + "x" + this.nRows + "x" + this.nSlices + "x" + this.nTimePoints +
				" image.");
			System.out.println(this.getProgName() + ": number of time coefficients=" + this.numTimeCoeffs);
		}
		if (this.frame != null)
			this.frame.showStatus("processing a " + this.nCols + "x" + this.nRows + "x" +
				this.nSlices + "x" + this.nTimePoints + " image.");

		// first of all, sort ROIs into the right order, by slice position and time point
		try
		{
			this.splineROIs = sortROIs(this.inputROIs,
				this.nTimePoints,
				this.nSlices,
				this.interleaved,
				this);
		}
		catch (InvalidArgumentException e)
		{
			this.errorMessage = e.getMessage();
			this.closeRoiWriter();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (CancelledException e)
		{
			this.errorMessage = "cancelled";
			this.closeRoiWriter();
			return ExitStatus.CANCELLED_BY_USER;
		}

		// okay, now do the ROI fitting
		SobelFilter xFilter = null; // set up the x, y, and z Sobel filters for spatial gradient computation
		SobelFilter yFilter = null;
		SobelFilter zFilter = null;
		// A single slice uses 2-D Sobel kernels and no z filter. The z gradients are then left at
		// zero.
		if (this.nSlices == 1)
		{
			xFilter = SobelFilter.new2DXInstance(this.pixelXSize);
			yFilter = SobelFilter.new2DYInstance(this.pixelYSize);
		} else
		{
			xFilter = SobelFilter.new3DXInstance(this.pixelXSize);
			yFilter = SobelFilter.new3DYInstance(this.pixelYSize);
			zFilter = SobelFilter.new3DZInstance(this.pixelZSize);
		}
		try
		{
			float[][] intensities = new float[this.nTimePoints][];
			float[][] xGradients = new float[this.nTimePoints][];
			float[][] yGradients = new float[this.nTimePoints][];
			float[][] zGradients = new float[this.nTimePoints][];

			float[] slicePix;
			int slicePixOffset;
			int t, s;
			if (this.verbose)
				System.out.print(this.getProgName() + ": creating gradient images .");
			if (this.frame != null)
			{
				this.frame.showStatus("creating gradient images .");
				this.indeterminateMonitor =
					new IndeterminateProgressMonitor(this.frame,
						this.getProgName() + ": creating gradient image ...",
						"ROI Propagation");
			}
			for (t = 0; t < this.nTimePoints; t++)
			{
				intensities[t] = new float[this.nCols * this.nRows * this.nSlices];
				xGradients[t] = new float[this.nCols * this.nRows * this.nSlices];
				yGradients[t] = new float[this.nCols * this.nRows * this.nSlices];
				zGradients[t] = new float[this.nCols * this.nRows * this.nSlices];
				for (s = 0; s < this.nSlices; s++)
				{
					if (this.pixels != null) // we use the supplied pixels
					{
						// Index of this slice and time in the supplied pixel block. For example,
						// with 5 time points, slice 2 at t=3 is slice 13 when interleaved. With 4
						// slices, the same slice and time is slice 14 when not interleaved.
						int sliceIndex;
						if (this.interleaved)
							sliceIndex = (s * this.nTimePoints + t);
						else
							sliceIndex = (t * this.nSlices + s);
						slicePixOffset = sliceIndex * this.nCols * this.nRows;
						slicePix = (float[]) this.pixelType.coerce(this.pixels,
							PixelDataType.FLOAT,
							slicePixOffset,
							this.nCols * this.nRows,
							null,
							false);
					} else // we get the slicePix array from the images[] array of input images in time order
						slicePix = (float[]) MultiContrastAnalysisFrame.getSlicePix(s,
							t,
							this.images,
							this.interleaved,
							this.nSlices,
							null,
							"time point",
							true);

					// Each slice is copied into all three gradient arrays first, and the Sobel
					// filters then overwrite them in place with the derivatives.
					PixelDataType.FLOAT.copyPixels(slicePix, intensities[t], this.nCols * this.nRows * s);
					PixelDataType.FLOAT.copyPixels(slicePix, xGradients[t], this.nCols * this.nRows * s);
					PixelDataType.FLOAT.copyPixels(slicePix, yGradients[t], this.nCols * this.nRows * s);
					// In 2-D there is only one slice, so filling the whole array here does not
					// clear data from other slices.
					if (zFilter != null)
						PixelDataType.FLOAT.copyPixels(slicePix, zGradients[t], this.nCols * this.nRows * s);
					else
						Arrays.fill(zGradients[t], 0.0f); // 2D
				}
				if (this.verbose)
					System.out.print(".");

				// filter the xGradients to make an x-gradient image
				if (this.frame != null)
				{
					this.checkCancelled(this.getProgName() + ": creating x-gradient image at t " + (t + 1) + " ...");
					this.frame.showStatus("creating x-gradient image ..");
				}
				xFilter.filterInPlace(xGradients[t], PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices, this, false);

				// filter the yGradients to make an y-gradient image
				if (this.frame != null)
				{
					this.checkCancelled(this.getProgName() + ": creating y-gradient image at t " + (t + 1) + " ...");
					this.frame.showStatus("creating y-gradient image ..");
				}
				yFilter.filterInPlace(yGradients[t], PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices, this, false);

				// filter the zGradients to make an z-gradient image
				if (this.frame != null)
				{
					this.checkCancelled(this.getProgName() + ": creating z-gradient image at t " + (t + 1) + " ...");
					this.frame.showStatus("creating z-gradient images ...");
				}
				if (zFilter != null)
					zFilter.filterInPlace(zGradients[t], PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices, this, false);
			} // for t
			if (this.verbose)
				System.out.println(" done.");

			// Intensities are only scaled, not offset, so profile differences and the gradient
			// term are on comparable scales across images.
			normaliseIntensities(intensities);

			normaliseGradients(xGradients, yGradients, zGradients);

			// now we make some volume interpolators for the intensity and its gradients
			try
			{
				this.intensityInterpolators = new VolumeInterpolator[this.nTimePoints];
				this.xGradInterpolators = new VolumeInterpolator[this.nTimePoints];
				this.yGradInterpolators = new VolumeInterpolator[this.nTimePoints];
				this.zGradInterpolators = new VolumeInterpolator[this.nTimePoints];
				for (t = 0; t < this.nTimePoints; t++)
				{
					// One interpolator per time point. Positions are given in millimetres using
					// the pixel sizes.
					this.intensityInterpolators[t] = VolumeInterpolator.getInstance(intensities[t],
						PixelDataType.FLOAT,
						this.nCols,
						this.nRows,
						this.nSlices,
						this.pixelXSize,
						this.pixelYSize,
						this.pixelZSize,
						BoundaryCondition.FIXED,
						0.0f,
						InterpolationType.LINEAR);
					this.xGradInterpolators[t] = VolumeInterpolator.getInstance(xGradients[t],
						PixelDataType.FLOAT,
						this.nCols,
						this.nRows,
						this.nSlices,
						this.pixelXSize,
						this.pixelYSize,
						this.pixelZSize,
						BoundaryCondition.FIXED,
						0.0f,
						InterpolationType.LINEAR);
					this.yGradInterpolators[t] = VolumeInterpolator.getInstance(yGradients[t],
						PixelDataType.FLOAT,
						this.nCols,
						this.nRows,
						this.nSlices,
						this.pixelXSize,
						this.pixelYSize,
						this.pixelZSize,
						BoundaryCondition.FIXED,
						0.0f,
						InterpolationType.LINEAR);
					this.zGradInterpolators[t] = VolumeInterpolator.getInstance(zGradients[t],
						PixelDataType.FLOAT,
						this.nCols,
						this.nRows,
						this.nSlices,
						this.pixelXSize,
						this.pixelYSize,
						this.pixelZSize,
						BoundaryCondition.FIXED,
						0.0f,
						InterpolationType.LINEAR);
				} // for t
			}
			catch (InstantiationException e)
			{
				throw new InternalError(e.getMessage());
			}

			// process the ROIs slice by slice
			this.shapeSamples = new float[this.nSlices][this.nTimePoints][][][];
			int sl;
			for (sl = 0; sl < this.nSlices; sl++)
			{
				// see at which time points ROIs are defined
				int nTimesWithROIs = 0;
				int timesIndex = 0;
				int firstIndex = -1;
				int nROIs = 0; // the number of ROIs that we will fit
				// nROIs is taken from the first time point that has ROIs. Every other time point
				// with ROIs holds the same number, because sortROIs rejects mismatches.
				for (t = 0; t < this.nTimePoints; t++)
					if (this.splineROIs[sl][t].length > 0)
					{
						nTimesWithROIs++;
						if (firstIndex == -1)
						{
							nROIs = this.splineROIs[sl][t].length;
							firstIndex = t;
						}
					}
				double[] times = null;
				// With extension, each ROI time is repeated one full series earlier and later. For
				// example, 10 time points with ROIs at t=2 and t=7 give times -8, -3, 2, 7, 12,
				// 17, which keeps the splines anchored beyond both ends.
				if (this.extendedCoeffs)
					times = new double[nTimesWithROIs * 3];
				else
					times = new double[nTimesWithROIs];
				// Times are filled in increasing t order within each block, so the times array
				// stays sorted for the splines.
				for (t = 0; t < this.nTimePoints; t++)
					if (this.splineROIs[sl][t].length > 0)
					{
						if (this.extendedCoeffs)
						{
							times[timesIndex] = t - this.nTimePoints;
							times[timesIndex + nTimesWithROIs] = t;
							times[timesIndex + 2 * nTimesWithROIs] = t + this.nTimePoints;
						} else
							times[timesIndex] = t;
						timesIndex++;
					}

				// now propagate each ROI in turn
				this.checkCancelled();
				for (t = 0; t < this.nTimePoints; t++)
					this.shapeSamples[sl][t] = new float[nROIs][][];
				float[] equivRadii = new float[nROIs];
				int r;
				for (r = 0; r < nROIs; r++)
				{
					// firstly, we need to align each of the ROIs over time, so that they have matching numbers and orientations of knots
					// make a list for each ROI of the ROIs over time
					List<SplineROI> rois = new LinkedList<SplineROI>();
					// Only time points with the same ROI count as the first one take part in
					// alignment. Every time point with ROIs has that count, because sortROIs
					// rejects mismatches.
					for (t = 0; t < this.nTimePoints; t++)
						if ((this.splineROIs[sl][t].length == nROIs) && (this.splineROIs[sl][t][r] != null))
							rois.add(this.splineROIs[sl][t][r]);
					// Gives all time points of this ROI matching knot counts and orientation. The
					// per-knot splines across time below depend on knot k being the same place on
					// the shape at each time.
					SplineROI.alignKnots(rois, MAX_SHAPE_COEFFS);

					// The equivalent radius is computed once per ROI, from the mean area over
					// time. It sets both the profile span and the gradient step for this ROI.
					equivRadii[r] = (float) meanRadius(this.splineROIs[sl], r);

					// find the number of knots after alignment
					int nKnots = 0;
					for (t = 0; t < this.nTimePoints; t++)
						if ((this.splineROIs[sl][t].length > 0) &&
							(this.splineROIs[sl][t][r] != null))
						{
							nKnots = this.splineROIs[sl][t][r].getKnotPoints().length;
							break;
						}

					// allocate the reference profiles for all knots at all time points
					for (t = 0; t < this.nTimePoints; t++)
						this.shapeSamples[sl][t][r] = new float[nKnots][SAMPLES_PER_NORMAL];

					// now, for each knot, collect the x and y knot positions and intensity profiles at the time points with ROIs
					double[][] knotX = null;
					double[][] knotY = null;
					float[][][] samples = null;
					if (this.extendedCoeffs)
					{
						knotX = new double[nKnots][nTimesWithROIs * 3];
						knotY = new double[nKnots][nTimesWithROIs * 3];
						samples = new float[nKnots][nTimesWithROIs * 3][];
					} else
					{
						knotX = new double[nKnots][nTimesWithROIs];
						knotY = new double[nKnots][nTimesWithROIs];
						samples = new float[nKnots][nTimesWithROIs][];
					}
					int refT = 0;
					for (t = 0; t < this.nTimePoints; t++)
					{
						if (this.splineROIs[sl][t].length > 0)
						{
							final SplineROI refROI = this.splineROIs[sl][t][r];
							if (refROI != null)
							{
								final Point2D[] refKnots = refROI.getKnotPoints();
								for (int k = 0; k < nKnots; k++)
								{
									knotX[k][refT] = refKnots[k].getX();
									knotY[k][refT] = refKnots[k].getY();
									samples[k][refT] = this.sampleProfile(sl, t, r, k, equivRadii[r]);
									if (this.extendedCoeffs)
									{
										// The copies at the shifted times repeat the same knot
										// positions and profiles. The first and last time points
										// are then fitted as if the series wrapped around.
										knotX[k][refT + nTimesWithROIs] = knotX[k][refT];
										knotY[k][refT + nTimesWithROIs] = knotY[k][refT];
										samples[k][refT + nTimesWithROIs] = Arrays.copyOf(samples[k][refT], samples[k][refT].length);
										knotX[k][refT + 2 * nTimesWithROIs] = knotX[k][refT];
										knotY[k][refT + 2 * nTimesWithROIs] = knotY[k][refT];
										samples[k][refT + 2 * nTimesWithROIs] = Arrays.copyOf(samples[k][refT], samples[k][refT].length);
									}
								}
								refT++;
							}
						}
					}

					// now we make splines for the x and y coordinates and for the profile intensities across time
					NaturalCubicSpline[] xSpline = new NaturalCubicSpline[nKnots];
					NaturalCubicSpline[] ySpline = new NaturalCubicSpline[nKnots];
					NaturalCubicSpline[][] profileSplines = new NaturalCubicSpline[nKnots][SAMPLES_PER_NORMAL];
					double[][] smoothKnotX = new double[this.nTimePoints][nKnots];
					double[][] smoothKnotY = new double[this.nTimePoints][nKnots];
					for (int k = 0; k < nKnots; k++)
					{
						// Knot positions and each profile sample are splined separately across
						// time and evaluated at every integer time point. Time points without
						// input ROIs therefore get interpolated shapes and reference profiles.
						xSpline[k] = NaturalCubicSpline.create(times, knotX[k]);
						ySpline[k] = NaturalCubicSpline.create(times, knotY[k]);
						double[] profile = new double[times.length];
						for (int p = 0; p < SAMPLES_PER_NORMAL; p++)
						{
							for (int c = 0; c < times.length; c++)
								profile[c] = samples[k][c][p];
							profileSplines[k][p] = NaturalCubicSpline.create(times, profile);
						}
						for (t = 0; t < this.nTimePoints; t++)
						{
							smoothKnotX[t][k] = xSpline[k].evaluate(t);
							smoothKnotY[t][k] = ySpline[k].evaluate(t);
							for (int p = 0; p < SAMPLES_PER_NORMAL; p++)
								this.shapeSamples[sl][t][r][k][p] = (float) profileSplines[k][p].evaluate(t);
						}
					} // knots
					// Open or closed is taken from the first aligned ROI and applied to every time
					// point.
					final boolean closed = !(rois.get(0) instanceof OpenSplineROI);
					for (t = 0; t < this.nTimePoints; t++)
					{
						// Time points that had no ROIs get a fresh array here, so after this loop
						// every time point holds nROIs ROIs.
						if ((this.splineROIs[sl][t] == null) || (this.splineROIs[sl][t].length == 0))
							this.splineROIs[sl][t] = new SplineROI[nROIs];
						this.splineROIs[sl][t][r] = new SplineROI(smoothKnotX[t],
							smoothKnotY[t],
							closed,
							ROIState.NORMAL);
						this.splineROIs[sl][t][r].setSlice(sl);
					}
				} // r - ROIs

				// loop over each ROI at this slice location
				for (r = 0; r < nROIs; r++)
				{
					int nShapeCoeffs = -1;
					if (this.numShapeCoeffs != null)
						nShapeCoeffs = this.numShapeCoeffs.intValue();
					else
					{
						// find the biggest number of knots
						int maxNKnots = 0;
						for (t = 0; t < this.nTimePoints; t++)
							if ((this.splineROIs[sl][t] != null) && (this.splineROIs[sl][t].length > 0))
							{
								// Counts only the knots that survive reduction at 0.05. The
								// automatic number of shape coefficients is the largest such count
								// over time, capped at MAX_SHAPE_COEFFS.
								final SplineROI reducedROI = this.splineROIs[sl][t][r].reduce(0.05F); // only keep the significant knots
								final int nKnots = reducedROI.getNPoints();
								if (nKnots > maxNKnots)
									maxNKnots = nKnots;
							}
						if (maxNKnots > MAX_SHAPE_COEFFS)
							nShapeCoeffs = MAX_SHAPE_COEFFS;
						else
							nShapeCoeffs = maxNKnots;
					}

					if (this.verbose)
						System.out.println(this.getProgName() + ": number of shape coeffs for ROI " + (r + 1) +
							" in slice " + (sl + 1) + "=" + nShapeCoeffs);

					if (this.frame != null)
					{
						this.checkCancelled(this.getProgName() + ": slice " + (sl + 1) + ", ROI " + (r + 1) + " iterating ...");
						this.frame.showStatus("iterating ...");
					}
					// Example: an equivalent radius of 20 pixels gives a tolerance of 0.002 and a
					// squared tolerance of 4e-6.
					final double sqTol = StrictMath.pow(meanRadius(this.splineROIs[sl], r) * CONVERGENCE_TOLERANCE, 2); // squared tolerance in pixels for the knot motion

					// allow this ROI to converge; smoothing over time may lead to some divergences.
					SplineROI[] origRois = new SplineROI[this.nTimePoints]; // we keep the originals in case we reduce the number of shape coeffs
					Vector2f[][] changes = new Vector2f[this.nTimePoints][];
					for (t = 0; t < this.nTimePoints; t++)
					{
						origRois[t] = (SplineROI) this.splineROIs[sl][t][r].getCopy();
						final int nKnots = origRois[t].getNPoints();
						changes[t] = new Vector2f[nKnots];
						for (int k = 0; k < nKnots; k++)
							changes[t][k] = new Vector2f();
					}
					boolean propagated = false;
					Twiddler twiddler = null;
					while (!propagated)
					{
						try
						{
							if (this.verbose)
								twiddler = new Twiddler(this.getProgName() + ": propagating ");
							int iteration = 0;
							// Stops after MAX_ITERATIONS even without convergence. The loop below
							// then marks the ROI as propagated anyway, so an unconverged result is
							// accepted.
							while ((iteration++ < MAX_ITERATIONS) &&
								(propagateOnce(sl, r, nShapeCoeffs, changes, equivRadii[r], sqTol)))
							{
								if (twiddler != null)
									twiddler.twiddle();
								// Cancellation is checked every 20 iterations and only when a
								// frame is present.
								if ((this.frame != null) && (iteration % 20 == 0))
									this.checkCancelled(this.getProgName() + ": slice " + (sl + 1) + ", ROI " + (r +
										1) + ": iteration " + iteration);
							}
							propagated = true;
							if (twiddler != null)
								twiddler.done("done after " + Integer.toString(iteration - 1) + " iterations.");
						}
						catch (NotFittedException e)
						{
							// Each failure halves the shape coefficients and restarts from the
							// saved ROIs. For example 64 goes to 32, 16, 8, 4 and 2, and a failure
							// at 2 ends the whole run with ROI_ERROR. An odd count such as 3 drops
							// by 1.
							if (nShapeCoeffs > 2)
							{
								int decrement = nShapeCoeffs / 2;
								if (decrement < 1)
									decrement = 1;
								// The retry must start from the pre-iteration shapes and zero
								// accumulated motion, or the divergence that caused the failure
								// would carry into the next attempt.
								nShapeCoeffs -= decrement;
								if (twiddler != null)
									twiddler.done("failed (" + e.getMessage() + "), reducing number of shape coeffs to "
										+ nShapeCoeffs + ".");
								// try again
								for (t = 0; t < this.nTimePoints; t++)
								{
									// restore the original ROI
									this.splineROIs[sl][t][r] = (SplineROI) origRois[t].getCopy();
									// reset changes with zero motion
									final int nKnots = this.splineROIs[sl][t][r].getNPoints();
									for (int k = 0; k < nKnots; k++)
										changes[t][k].set(0.0F, 0.0F);
								}
							} else
							{
								this.errorMessage = "propagation failed: " + e.getMessage();
								return ExitStatus.ROI_ERROR;
							}
						}
					}
				} // for r
			} // for sl

			this.writeROIs();

			return ExitStatus.NORMAL;
		}
		catch (IOException | ROIException e)
		{
			this.errorMessage = "could not write ROIs: " + e.getMessage();
			return ExitStatus.ROI_ERROR;
		}
		catch (InvalidImageException e)
		{
			this.errorMessage = "could not Sobel filter input image: " + e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (InvalidArgumentException e)
		{
			this.errorMessage = "invalid argument" + e.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (CancelledException e)
		{
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError e)
		{
			// Must precede the catch of Error, since OutOfMemoryError is a subclass and would
			// otherwise be unreachable.
			final String msg = "not enough memory - contact support for information about" +
				" how to increase the amount of memory available to Jim";
			this.errorMessage = msg;
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Error e)
		{
			e.printStackTrace();
			final String msg = "unexpected error " + e.getMessage();
			this.errorMessage = msg;
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (Throwable t1)
		{
			t1.printStackTrace();
			final String msg = "unexpected throwable " + t1.getMessage();
			this.errorMessage = msg;
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// Runs after writeROIs, which still passes these pixels to ROI.write.
			this.pixels = null; // release memory
			if (this.indeterminateMonitor != null)
				this.indeterminateMonitor.close();
			this.closeRoiWriter();
		}
	} // doInBackground

	/**
	 * Closes the output ROI file writer, if there is one.
	 */
	private void closeRoiWriter()
	{
		if (this.roiWriter != null)
			try
			{
				this.roiWriter.close();
			}
			catch (IOException ignore)
			{
			}
	}

	/**
	 * Method invoked by the AWT event dispatching thread when this worker has terminated.
	 */
	@Override
	public void done()
	{
		if (this.frame != null)
		{
			if (this.roiHolder != null)
				this.roiHolder.setSliceEnabled(false);
			this.frame.removeActionWorker(this);
			if (this.roiHolder != null)
				this.frame.readyCursors();
			this.frame.setEnabled(true);
			this.frame.showStatus("ROIs propagated");
		}

		super.done();
		if (this.errorMessage == null)
		{
			if (!this.isCancelled())
			{
				// The ROIs are added to the holder only on success without cancellation.
				if ((this.roiHolder != null) && (this.roiHolder instanceof CanAddROIToFrame))
				{
					try
					{
						((CanAddROIToFrame) this.roiHolder).addROIs(this.outputROIs);
					}
					catch (ROIException e)
					{
						frame.showError(e.getMessage());
						return;
					}
				}
				if ((this.frame != null) && (this.frame instanceof ROIPropagationFrame))
				{
					((ROIPropagationFrame) this.frame).propagatedROIs = this.splineROIs;
					Beep.boop();
					JOptionPane.showMessageDialog(this.frame,
						new String[]{"ROIs have been propagated. Review", "before performing ROI calculations."},
						"ROIs propagated",
						JOptionPane.INFORMATION_MESSAGE);
				}
			}
		} else
		{
			if (this.frame != null)
			{
				this.frame.showStatus(this.errorMessage);
				this.frame.showError(this.errorMessage);
			}
		}
	} // done

	/**
	 * Sorts a list of ROIs into a 3-dimensional array of individual shapes.
	 *
	 * @param inputROIs   the list of input ROIs.
	 * @param nTimePoints the number of time points.
	 * @param nSlices     the number of slice locations.
	 * @param interleaved whether input slices are interleaved in time.
	 * @param worker      the worker that is running this method, in order to check for cancellations.
	 *                    If null, they will not be checked for.
	 * @return the split ROIs, indexed as [z slice][time][ROI shape].
	 * @throws InvalidArgumentException if there was a problem with the supplied ROIs.
	 */
	@SuppressWarnings("unchecked")
	public static SplineROI[][][] sortROIs(final List<ROI> inputROIs,
										   final int nTimePoints,
										   final int nSlices,
										   final boolean interleaved,
										   final MonitorWorker worker) throws InvalidArgumentException
	{
		if (inputROIs == null || inputROIs.size() == 0)
			throw new InvalidArgumentException("no input ROIs");

		if (worker != null)
			worker.checkCancelled("Sorting ROIs .");

		// first of all, cast everything that isn't a SplineROI into one
		// put ROIs into lists, indexed by slice and time
		int t, z;
		// One list per slice and time. A HollowROI adds several entries here.
		ArrayList<SplineROI>[][] sliceTimeROIs = new ArrayList[nSlices][nTimePoints];
		for (z = 0; z < nSlices; z++)
			for (t = 0; t < nTimePoints; t++)
				sliceTimeROIs[z][t] = new ArrayList<SplineROI>();
		for (ROI roi : inputROIs)
		{
			if (worker != null)
				worker.checkCancelled();
			if (!roi.isDeleted())
			{
				// ROIs of any type not handled by toSplines give an empty list and are dropped.
				final List<SplineROI> newRois = toSplines(roi);
				if (newRois.size() > 0)
				{
					final int sliceNumber = roi.getSlice();
					int zSlice = -1;
					int tPoint = -1;
					// Converts the stored slice number to a slice and time index. For example,
					// with 10 time points interleaved, slice 23 becomes z=2, t=3. With 4 slices
					// not interleaved, it becomes z=3, t=5. Slice numbers must be below
					// nSlices*nTimePoints.
					if (interleaved)
					{
						zSlice = sliceNumber / nTimePoints;
						tPoint = sliceNumber % nTimePoints;
					} else
					{
						zSlice = sliceNumber % nSlices;
						tPoint = sliceNumber / nSlices;
					}

					sliceTimeROIs[zSlice][tPoint].addAll(newRois);
				}
			}
		}
		if (worker != null)
			worker.checkCancelled("Sorting ROIs ..");

		// set false once any slice has ROIs
		boolean javaBugOccurred = true;
		for (z = 0; z < nSlices; z++)
		{
			int nROIs = -1; // number of ROIs for this slice; must be the same at each time point with ROIs
			for (t = 0; t < nTimePoints; t++)
			{
				if (worker != null)
					worker.checkCancelled();
				if (sliceTimeROIs[z][t].size() > 0)
				{
					if (nROIs < 0)
					{
						nROIs = sliceTimeROIs[z][t].size();
						// Only the first time point with ROIs is sorted by area. Later time points
						// are ordered by matching to it.
						Collections.sort(sliceTimeROIs[z][t], new SplineROIAreaComparator());
						if (nROIs > 0)
							javaBugOccurred = false;
					} else
					{
						if (sliceTimeROIs[z][t].size() != nROIs)
							throw new InvalidArgumentException("number of ROIs differs at time point " + (t + 1) + ", slice " + (z + 1));
					}
				}
			}
		}
		// This is still true only when no slice had any ROIs at any time point.
		if (javaBugOccurred)
			throw new InvalidArgumentException("no ROIs of an appropriate type (Spline, Irregular or Elliptical)");

		// now copy them all to a 3D array of ROI shapes, matching each ROI at the first time point with ROIs
		// to the closest unselected ROI at each other time point.
		SplineROI[][][] splineROIs = new SplineROI[nSlices][nTimePoints][];
		if (worker != null)
			worker.checkCancelled("Sorting ROIs ...");
		for (z = 0; z < nSlices; z++)
		{
			int refT = -1; // reference time for finding the ROIs at all other times
			for (t = 0; t < nTimePoints; t++)
			{
				if (worker != null)
					worker.checkCancelled();
				final int nROIs = sliceTimeROIs[z][t].size();
				// Time points without ROIs get an empty array, not null.
				splineROIs[z][t] = new SplineROI[nROIs]; // second index is in order of the reference ROI
				if (nROIs > 0)
				{
					if (refT < 0) // first time point with ROIs
					{
						// just copy the sliceTimeROIs
						refT = t;
						for (int r = 0; r < nROIs; r++)
							splineROIs[z][t][r] = sliceTimeROIs[z][t].get(r);
					} else // not the reference time point
					{
						// compute array of distances between the reference ROIs and the ROIs at the current time point
						float[][] dist = new float[nROIs][nROIs]; // first index is for the reference ROI, second is for the comparison ROI

						// The distances are measured against the sorted reference list, whose
						// order was copied into splineROIs for the reference time.
						for (int r0 = 0; r0 < nROIs; r0++)
							for (int r = 0; r < nROIs; r++)
								dist[r0][r] = RoiPropagator.roiDistance(sliceTimeROIs[z][refT].get(r0), sliceTimeROIs[z][t].get(r));

						// now insert the closest current ROI into the correct array row
						for (int r = 0; r < nROIs; r++)
						{
							// Greedy matching: each pass takes the globally closest remaining
							// pair, ties going to the lowest reference and then the lowest current
							// index.
							float minD = Float.MAX_VALUE;
							int refROI = -1, selROI = -1; // pointers to the closest
							for (int r0 = 0; r0 < nROIs; r0++)
								for (int r1 = 0; r1 < nROIs; r1++)
									if (dist[r0][r1] < minD)
									{
										minD = dist[r0][r1];
										refROI = r0;
										selROI = r1;
									}
							// we now know which ROI is the closest to the reference ROI, and which the current ROI
							splineROIs[z][t][refROI] = sliceTimeROIs[z][t].get(selROI);
							// put the value maximum in the distance[][] now to ensure this ROI isn't used again
							for (int r0 = 0; r0 < nROIs; r0++)
								dist[r0][selROI] = Float.MAX_VALUE;
							// Blanks the matched reference row and current column so that neither
							// ROI is used again.
							for (int r1 = 0; r1 < nROIs; r1++)
								dist[refROI][r1] = Float.MAX_VALUE;
						} // for r
					} // not reference time point
				} // if (nROIs>0)
			} // for t
		} // for z
		return splineROIs;
	} // sortROIs

	/**
	 * Converts one ROI to zero or more SplineROIs. Unsupported types give an empty list, and a
	 * HollowROI expands to its outer ROI followed by its inner ROIs.
	 */
	private static List<SplineROI> toSplines(final ROI roi) throws InvalidArgumentException
	{
		final List<SplineROI> newROIs = new LinkedList<SplineROI>();

		try
		{
			if (roi instanceof SplineROI)
			{
				SplineROI roi2 = (SplineROI) roi;
				newROIs.add(roi2);
			} else if (roi instanceof IrregularROI)
			{
				IrregularROI roi2 = (IrregularROI) roi;
				SplineROI roi3 = roi2.toSpline();
				newROIs.add(roi3);
			} else if (roi instanceof EllipticalROI)
			{
				EllipticalROI roi2 = (EllipticalROI) roi;
				SplineROI roi3 = roi2.toSpline();
				newROIs.add(roi3);
			} else if (roi instanceof LineROI)
			{
				// A line becomes a two-point curved line before conversion, so it is treated as an
				// open shape.
				LineROI roi2 = (LineROI) roi;
				double[] xs = {roi2.getX1(), roi2.getX2()};
				double[] ys = {roi2.getY1(), roi2.getY2()};
				CurvedLineROI roi3 = new CurvedLineROI(xs, ys, xs.length, ROIState.NORMAL);
				SplineROI roi4 = roi3.toSpline();
				newROIs.add(roi4);
			} else if (roi instanceof HollowROI)
			{
				HollowROI roi2 = (HollowROI) roi;
				List<SplineROI> outerROIs = toSplines(roi2.getOuterROI());
				newROIs.addAll(outerROIs);
				for (ROI innerROI : roi2.getInnerROIs())
				{
					List<SplineROI> innerSplines = toSplines(innerROI);
					newROIs.addAll(innerSplines);
				}
			}
		}
		catch (ROIException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}

		return newROIs;
	} // toSplines

	/**
	 * Get the ROIs used.
	 *
	 * @return the ROIs, indexed as [slice][time][roi].
	 */
	SplineROI[][][] getSplineROIs()
	{
		return this.splineROIs;
	}

	/**
	 * Calculate the equivalent radius of a given ROI from its mean area over time.
	 * <br>
	 * If the ROI is not present at any time point, the calculated radius will be NaN.
	 *
	 * @param rois   the ROIs for one slice, indexed as [time][ROI shape].
	 * @param roiIdx the ROI index.
	 * @return the equivalent radius.
	 */
	private static double meanRadius(final ROI[ /*time*/][ /*r*/] rois,
									 final int roiIdx)
	{
		final int nTimes = rois.length;
		double area = 0;
		int nPoints = 0;
		// Example: a mean area of 314.16 gives a radius of 10.
		for (int t = 0; t < nTimes; t++)
			if ((rois[t] != null) && (rois[t].length > 0))
			{
				ROI roi = rois[t][roiIdx];
				if (roi != null)
				{
					// A ROI present at no time point leaves nPoints at 0. The result is then NaN,
					// which propagates into the tolerance and profile spans.
					area += roi.getStats(null, null, 1, 1, 0, 1.0f, 1.0f, null).area;
					nPoints++;
				}
			}
		// equivalent radius of a circle of area A is r=sqrt(Area/pi)
		return Math.sqrt(area / (double) nPoints / Math.PI);
	}

	/**
	 * Write the ROIs.
	 *
	 * @throws IOException if there was a problem writing the output file.
	 */
	private void writeROIs() throws IOException
	{
		Twiddler twiddler = null;
		if (this.verbose)
		{
			System.out.print(this.getProgName() + ": writing ROIs ");
			twiddler = new Twiddler();
		}
		if (this.frame != null)
			this.checkCancelled(this.getProgName() + ": outputting ROIs ...");
		this.outputROIs = new LinkedList<ROI>();
		for (int sl = 0; sl < this.nSlices; sl++)
		{
			// Every time point holds nROIs entries after doInBackground, so the count at time 0
			// applies to all of them.
			final int nROIs = this.splineROIs[sl][0].length;
			for (int t = 0; t < this.nTimePoints; t++)
				for (int r = 0; r < nROIs; r++)
				{
					if (twiddler != null)
						twiddler.twiddle();
					// Reduction at 0.02 keeps more knots than the 0.05 used to pick the
					// shape-coefficient count. The slice number is then mapped back with the
					// inverse of the sortROIs mapping.
					if (this.splineROIs[sl][t][r] != null)
					{
						// simplify the output if possible
						this.splineROIs[sl][t][r] = this.splineROIs[sl][t][r].reduce(0.02F); // only keep the significant knots
						if (this.interleaved)
							this.splineROIs[sl][t][r].setSlice(sl * this.nTimePoints + t);
						else
							this.splineROIs[sl][t][r].setSlice(t * this.nSlices + sl);
						this.outputROIs.add(this.splineROIs[sl][t][r]);
					}
				}
		}
		if (this.roiWriter != null)
		{
			ROI.write(this.outputROIs,
				this.roiWriter,
				"ROI Propagator",
				this.pixels,
				this.nCols,
				this.nRows,
				this.pixelXSize,
				this.pixelYSize,
				this.pixelType,
				null);
			// The writer is closed here after one write, so writeROIs can run only once per
			// instance. The displayed-image constructor never opens a writer.
			this.roiWriter.close();
		}
		if (twiddler != null)
			twiddler.done();
	} // writeROIs

	/**
	 * Normalise stored intensities.
	 * <p>
	 * The intensities are divided by the range between the cumulative intensities at 2% and 98%.
	 * </p>
	 * <p>
	 * If this range is zero, then the histogram min and max are used instead. If this is also zero then an exception is thrown.
	 * </p>
	 *
	 * @param intensities the values to scale.
	 * @throws InvalidImageException if there was no data range to scale.
	 */
	private static void normaliseIntensities(final float[][] intensities) throws InvalidImageException
	{
		final int nTimes = intensities.length;
		final int nPix = intensities[0].length;
		final Histogram histo = new Histogram(intensities[0], 0, nPix, PixelDataType.FLOAT);
		for (int t = 1; t < nTimes; t++)
			histo.addValues(intensities[t], 0, nPix, PixelDataType.FLOAT, null);
		// The 2% and 98% points are pooled over all time points, so one scale applies to the whole
		// series. For example, 100 and 900 give a range of 800, and a value of 400 becomes 0.5.
		double min = histo.getCumulativeIntensity(2.0f / 100.0f, true);
		float range = (float) (histo.getCumulativeIntensity(98.0f / 100.0f, true) - min);
		// A flat central range falls back to the full histogram range. A constant image fails with
		// InvalidImageException.
		if (range == 0)
		{
			min = histo.getHistoMin();
			range = (float) (histo.getHistoMax() - min);
		}
		if (range == 0)
			throw new InvalidImageException("no data range");
		for (int t = 0; t < nTimes; t++)
			for (int p = 0; p < nPix; p++)
				intensities[t][p] /= range;
	}

	/**
	 * Normalise stored gradients.
	 * <p>
	 * This is done by dividing the gradients by the range of the gradient magnitude over all times.
	 * </p>
	 *
	 * @param xGradients the x gradient values to scale.
	 * @param yGradients the y gradient values to scale.
	 * @param zGradients the z gradient values to scale.
	 */
	private static void normaliseGradients(final float[][] xGradients,
										   final float[][] yGradients,
										   final float[][] zGradients)
	{
		final int nTimes = xGradients.length;
		final int nPix = xGradients[0].length;
		float max = -Float.MAX_VALUE;
		float min = Float.MAX_VALUE;
		for (int t = 0; t < nTimes; t++)
			for (int p = 0; p < nPix; p++)
			{
				final float mag = (float) Math.sqrt(xGradients[t][p] * xGradients[t][p] +
					yGradients[t][p] * yGradients[t][p] +
					zGradients[t][p] * zGradients[t][p]);
				if (mag < min)
					min = mag;
				if (mag > max)
					max = mag;
			}
		final float range = max - min; // in principle, the min should be zero but we allow for minor imperfections
		// All three components share one divisor, so gradient directions are kept. For example, a
		// magnitude range of 0 to 50 maps a gradient of (30, 40, 0) to (0.6, 0.8, 0).
		for (int t = 0; t < nTimes; t++)
			for (int p = 0; p < nPix; p++)
			{
				xGradients[t][p] /= range;
				yGradients[t][p] /= range;
				zGradients[t][p] /= range;
			}
	}

	/**
	 * Take a single optimising step for a single ROI specified by slice and ROI index for all time points.
	 *
	 * @param slice        the slice to process.
	 * @param r            the ROI shape index to process.
	 * @param nShapeCoeffs the number of shape coefficients in use.
	 * @param changes      the accumulated knot changes, indexed [time][knot].
	 * @param radius       the radius of the ROI region.
	 * @param sqTol        square of the knot displacement below which an iteration counts as converged.
	 * @return true if more iterations are required, false if convergence has been reached.
	 */
	@SneakyThrows
	public boolean propagateOnce(final int slice,
								 final int r,
								 final int nShapeCoeffs,
								 final Vector2f[][] changes,
								 final float radius,
								 final double sqTol)
		throws NotFittedException
	{
		// Annotated with SneakyThrows so that CancelledException reaches doInBackground without
		// being declared. NotFittedException is declared, because the iteration loop there relies
		// on catching it.
		boolean moreIterations = true;
		// loop over each time point
		int t = 0;
		// accumulate new knot x and y points here
		double[][] knotX = new double[this.nTimePoints][]; // current ROI knot x points
		double[][] knotY = new double[this.nTimePoints][]; // current ROI knot y points
		double[][] oldKnotX = new double[this.nTimePoints][]; // old ROI knot x points
		double[][] oldKnotY = new double[this.nTimePoints][]; // old ROI knot y points

		// set up knotX and knotY
		for (t = 0; t < this.nTimePoints; t++)
		{
			final Point2D[] points = this.splineROIs[slice][t][r].getKnotPoints();
			final int nKnots = points.length;
			oldKnotX[t] = new double[nKnots];
			oldKnotY[t] = new double[nKnots];
			knotX[t] = new double[nKnots];
			knotY[t] = new double[nKnots];
			for (int k = 0; k < nKnots; k++)
			{
				oldKnotX[t][k] = points[k].getX();
				oldKnotY[t][k] = points[k].getY();

				knotX[t][k] = oldKnotX[t][k];
				knotY[t][k] = oldKnotY[t][k];
			}
		}

		// set up threads - 1 per CPU
		int nProcessors = Runtime.getRuntime().availableProcessors();
		List<PropagateOnceThread> threads = new LinkedList<PropagateOnceThread>();
		for (t = 0; t < this.nTimePoints; t++)
		{
			this.checkCancelled();
			// Caps the number of live threads at the processor count by waiting for the oldest one
			// before starting another. An interrupt while waiting is reported as a cancellation.
			while (threads.size() >= nProcessors)
			{
				try
				{
					threads.get(0).join();
				}
				catch (InterruptedException e)
				{
					throw new CancelledException("cancelled");
				}
				threads.remove(0);
			}
			PropagateOnceThread pot = new PropagateOnceThread(this,
				slice,
				t,
				r,
				knotX[t],
				knotY[t],
				changes[t],
				radius);
			pot.start();
			threads.add(pot);
		}
		// All threads must be joined before knotX and knotY are smoothed and written back below.
		// Otherwise those arrays would be read while a time point is still being processed.
		while (threads.size() > 0)
		{
			try
			{
				threads.get(0).join();
			}
			catch (InterruptedException e)
			{
				throw new CancelledException("cancelled");
			}
			threads.remove(0);
		}

		// fix discontinuities in knot movement by smoothing the shape coefficients over time
		RoiPropagator.smoothCoefficients(knotX, this.nTimePoints, nShapeCoeffs, this.extendedCoeffs, this.numTimeCoeffs);
		RoiPropagator.smoothCoefficients(knotY, this.nTimePoints, nShapeCoeffs, this.extendedCoeffs, this.numTimeCoeffs);

		// reset knot positions
		Point2d oldKnot = new Point2d(), newKnot = new Point2d();
		boolean converged = true;
		for (t = 0; t < this.nTimePoints; t++)
		{
			// The smoothed knots replace the ROI shape before the checks, so a thrown exception
			// leaves the modified shape in place. The caller restores it from its saved copies.
			this.splineROIs[slice][t][r].setKnotPoints(knotX[t], knotY[t]);
			// A self-intersecting shape also aborts this attempt and triggers the same retry with
			// fewer shape coefficients.
			if (this.splineROIs[slice][t][r].selfIntersects())
				throw new NotFittedException("self-intersecting ROI");
			final int nKnots = knotX[t].length; // knot number
			for (int k = 0; k < nKnots; k++)
			{
				oldKnot.set(oldKnotX[t][k], oldKnotY[t][k]);
				newKnot.set(knotX[t][k], knotY[t][k]);
				// Every knot at every time point must move less than the tolerance for the
				// iteration to count as converged.
				final double sqDist = newKnot.distanceSquared(oldKnot);
				if (sqDist > sqTol)
					converged = false;
				// A single-iteration move larger than the equivalent radius is treated as
				// divergence. The exception is caught by the caller, which retries with fewer
				// shape coefficients.
				if (sqDist > radius * radius)
				{
					if (this.numShapeCoeffs != null)
						throw new NotFittedException("divergence detected: use fewer" +
							" shape/time coefficients or define the ROIs at more time points");
					else
						throw new NotFittedException("divergence detected");
				}
			}
		} // for t - time points

		if (converged)
			moreIterations = false;

		return moreIterations;
	} // propagateOnce

	/**
	 * Smooth a series of knot coordinates over time.
	 * <p>
	 * This uses a Fourier transform of the knot coordinates at each time point, removes the high shape frequencies,
	 * smooths the remaining coefficients over time, then transforms back.
	 * </p>
	 *
	 * @param knotCoords   the knot coordinates over time.
	 * @param nTimePoints  the number of time points.
	 * @param nShapeCoeffs the number of shape coefficients to keep.
	 * @param extended     if true, the coefficients are resampled over time and smoothed by Fourier filtering; otherwise they are fitted with polynomials in time.
	 * @param nTimeCoeffs  the number of time coefficients to keep.
	 * @throws NotFittedException       if there was a problem with the smoothing.
	 * @throws InvalidArgumentException if there was a problem with the time series.
	 */
	private static void smoothCoefficients(final double[][] knotCoords,
										   final int nTimePoints,
										   final int nShapeCoeffs,
										   final boolean extended,
										   final int nTimeCoeffs) throws NotFittedException, InvalidArgumentException
	{
		// Fourier transform the points
		DoubleComplex[][] knotsTrans = new DoubleComplex[nTimePoints][];
		// Marks which spectral indices were cleared. The time smoothing below touches only the
		// unmarked ones, so cleared coefficients stay zero at every time point.
		boolean[] changeMask = null; // which frequencies are set to zero
		for (int t = 0; t < nTimePoints; t++)
		{
			final FourierTransform ft = new ForwardFft(knotCoords[t]);
			ft.transform(false);
			knotsTrans[t] = ft.getComplexResult();
			if (changeMask == null)
				changeMask = new boolean[knotsTrans[t].length];
			// Zeroes the high shape frequencies in the middle of the spectrum. For example, with
			// nShapeCoeffs 8 and a transform length of 32, indices 6 to 26 are cleared and 0 to 5
			// and 27 to 31 are kept. The mask is sized from the first time point, so every row of
			// knotCoords must have the same number of knots.
			for (int k = (nShapeCoeffs / 2) + 2; k < knotsTrans[t].length - (nShapeCoeffs / 2) - 1; k++)
			{
				knotsTrans[t][k] = new DoubleComplex();
				changeMask[k] = true;
			}
		}
		// smooth the remaining shape coefficients over time
		if (nTimeCoeffs < nTimePoints)
		{
			if (extended)
			{
				int extTimePoints = 1;
				// Rounds the resampled series up to the next power of two, e.g. 20 time points
				// give 32.
				while (extTimePoints < nTimePoints)
					extTimePoints *= 2;
				// With 20 time points and 32 resampled points, timeScaling is 0.625. Resampled
				// point t is read at time t*0.625 and mapped back at t/0.625, so the original time
				// points land on resampled positions 0, 1.6, 3.2 and so on.
				final double timeScaling = (double) nTimePoints / extTimePoints;
				DoubleComplex[] timePoints;
				DoubleComplex[] extTimePoints2;
				timePoints = new DoubleComplex[nTimePoints];
				extTimePoints2 = new DoubleComplex[extTimePoints];

				for (int c = 0; c < knotsTrans[0].length; c++)
					if (!changeMask[c])
					{
						// copy the time points for the current coefficient - this contains imaginary parts also
						for (int t = 0; t < nTimePoints; t++)
							timePoints[t] = knotsTrans[t][c];
						// create an interpolator over time (from 0 to nTimePoints-1)
						ComplexInterpolator interp = new ComplexInterpolator(0.0,
							nTimePoints - 1,
							timePoints,
							extended);
						// resample
						for (int t = 0; t < extTimePoints; t++)
							extTimePoints2[t] = interp.interpolate(t * timeScaling);
						// do the Fourier transform
						FourierTransform ft = new ForwardFft(extTimePoints2);
						ft.transform(false);
						// Low-pass in time. With nTimeCoeffs 8 and 32 samples, indices 5 to 27 are
						// cleared and 0 to 4 and 28 to 31 are kept.
						DoubleComplex[] smoothed = ft.getComplexResult();
						// set high coefficients to zero
						for (int i = nTimeCoeffs / 2 + 1; i < smoothed.length - nTimeCoeffs / 2; i++)
							smoothed[i] = new DoubleComplex();
						// reverse transform
						ft = new ComplexFourierTransform(smoothed);
						ft.transform(false);
						extTimePoints2 = ft.getComplexResult();
						// interpolate the transformed points
						interp = new ComplexInterpolator(0, extTimePoints - 1, extTimePoints2, extended);
						// get the coefficients for this time point
						for (int t = 0; t < nTimePoints; t++)
							knotsTrans[t][c] = interp.interpolate(t / timeScaling);
					}
			} else
			{
				// Without extension, each kept coefficient's real and imaginary parts are fitted
				// separately by an equally weighted polynomial over t = 0..nTimePoints-1 with
				// nTimeCoeffs terms, then re-evaluated at each integer time.
				double[] realCoeffs = new double[nTimePoints];
				double[] imagCoeffs = new double[nTimePoints];
				final double[] t = new double[nTimePoints];
				final double[] weights = new double[nTimePoints];
				for (int i = 0; i < nTimePoints; i++)
				{
					t[i] = i;
					weights[i] = 1.0; // all the same weight
				}
				for (int c = 0; c < knotsTrans[0].length; c++)
					if (!changeMask[c]) // only compute values for coefficients that were kept
					{
						// copy the coefficients over time into vectors
						for (int i = 0; i < nTimePoints; i++)
						{
							realCoeffs[i] = knotsTrans[i][c].getReal();
							imagCoeffs[i] = knotsTrans[i][c].getImag();
						} // for i

						// now fit to a polynomial
						PolynomialFit realFit = new PolynomialFit(nTimeCoeffs, t, realCoeffs, weights);
						PolynomialFit imagFit = new PolynomialFit(nTimeCoeffs, t, imagCoeffs, weights);

						// now compute the best fit coefficients
						for (int i = 0; i < nTimePoints; i++)
							knotsTrans[i][c] = new DoubleComplex(realFit.evaluate(i), imagFit.evaluate(i));
					}
			}
		}

		// transform back to get the new knot positions
		final int offset = (knotsTrans[0].length - knotCoords[0].length) / 2;
		// The transform can be longer than the knot list. The knots are read from the centre of
		// the inverse result, e.g. length 32 with 28 knots gives offset 2. Only the real part is
		// kept as the coordinate.
		for (int t = 0; t < nTimePoints; t++)
		{
			final FourierTransform ft = new ComplexFourierTransform(knotsTrans[t]);
			ft.transform(false);
			knotsTrans[t] = ft.getComplexResult();

			for (int k = 0; k < knotCoords[t].length; k++) // for each knot
				knotCoords[t][k] = knotsTrans[t][k + offset].getReal();
		} // for t
	} // smoothCoefficients

	/**
	 * Computes the displacement of a knot along its normal that reduces the difference between the current and
	 * reference intensity profiles and follows the reference sign of the normal intensity derivative.
	 * <p>
	 * The gradient is estimated by finite differences, moving the knot a small step along its outward normal.
	 * </p>
	 *
	 * @param slice  the slice index.
	 * @param t      the time point.
	 * @param r      the ROI shape index.
	 * @param knot   the knot index.
	 * @param radius the equivalent radius of the ROI.
	 * @return the knot displacement along the normal.
	 */
	Vector2d knotGradient(final int slice,
								  final int t,
								  final int r,
								  final int knot,
								  final float radius)
	{
		final SplineROI roi = this.splineROIs[slice][t][r];
		final float[] refProfile = this.shapeSamples[slice][t][r][knot];
		// The sign comes from the smoothed reference profile for this time point, not from the
		// current image, so the edge polarity stays fixed during iteration.
		final int derivSign = gradientSign(refProfile);
		final float[] thisProfile = this.sampleProfile(slice, t, r, knot, radius);

		final double meanAbsDiff = this.meanAbsDifference(thisProfile, refProfile);

		final float ncd = this.normalDerivative(roi, slice, t, knot);

		// Move the knot by the set step size, see how the profile difference and normal derivative change.
		final Point2D knotPoint = roi.getKnotPoint(knot);
		final Vector2d outwardNormal = roi.getNormal(knot);
		final Vector2d stepVector = new Vector2d(outwardNormal);
		// Finite-difference step. For example, a radius of 20 gives a step of 0.2 along the
		// outward normal.
		final double dist = RoiPropagator.NORMAL_STEP_FRACTION * radius;
		stepVector.scale(dist);
		final Point2D stepPoint = new Point2D.Double(knotPoint.getX() + stepVector.x, knotPoint.getY() + stepVector.y);
		// The knot is moved on the shared ROI until the restore below. Anything reading this ROI
		// in the meantime sees the stepped knot.
		roi.setKnotPoint(stepPoint, knot);

		final float[] newProfile = this.sampleProfile(slice,
			t, r, knot, radius);
		final double newMeanAbsDiff = this.meanAbsDifference(newProfile, refProfile);
		final float newNCD = this.normalDerivative(roi, slice, t, knot);

		// Return the knot position, as we don't want to shift it yet.
		roi.setKnotPoint(knotPoint, knot);

		// The cost change combines the profile mismatch (weight 0.25) with the normal derivative
		// (weight 0.75). The derivative term is signed by the reference slope, so moving towards a
		// stronger edge of the same polarity lowers the cost. A flat reference slope (sign 0)
		// leaves only the profile term.
		final double meanAbsGrad = (newMeanAbsDiff - meanAbsDiff) * AREA_WEIGHT +
			(ncd - newNCD) * derivSign * GRADIENT_WEIGHT; // aim to minimise difference
		// For example, a cost change of +0.01 over a step of 0.2 gives grad 0.05.
		final double grad = meanAbsGrad / dist;

		// turn it into a normal vector
		outwardNormal.scale(-grad);

		// The normal is scaled by -grad. A positive cost change outward therefore pushes the knot
		// inward, and a negative one pushes it outward.
		return outwardNormal;
	} // knotGradient

	/**
	 * Determine whether gradient is positive or negative at the mid point of the given profile.
	 *
	 * @param profile the profile.
	 * @return +1 if the gradient is positive, 0 if it has zero gradient, -1 if the gradient is negative.
	 */
	private int gradientSign(float[] profile)
	{
		// With 65 samples, mid is 32, so the slope is taken between samples 31 and 33 around the
		// knot.
		final int mid = profile.length / 2;
		final float grad = profile[mid + 1] - profile[mid - 1];
		if (grad > 0)
			return 1;
		if (grad < 0)
			return -1;
		return 0;
	} // gradientSign

	/**
	 * Compute the mean absolute difference between the intensities in the current profile and the stored profile.
	 *
	 * @param profile      the profile.
	 * @param storedValues the reference profile to which the current profile is being compared.
	 * @return the mean absolute difference.
	 */
	private double meanAbsDifference(final float[] profile,
									 final float[] storedValues)
	{
		final int nSamples = profile.length;
		double sum = 0.0;
		for (int i = 0; i < nSamples; i++)
			sum += Math.abs(profile[i] - storedValues[i]);
		// Dividing by SAMPLES_PER_NORMAL matches the profile length, because every profile is
		// built with that many samples.
		return sum / (double) SAMPLES_PER_NORMAL;
	}

	/**
	 * Compute the intensity profile of the specified ROI knot, along the knot normal, at the given time point.
	 * <p>
	 * The profile is centred on the knot and extends NORMAL_SPAN times {@code dist} on either side, making up SAMPLES_PER_NORMAL samples.
	 * </p>
	 *
	 * @param slice the slice for which the intensity profile should be computed.
	 * @param t     the time point for which the intensity profile should be computed.
	 * @param r     the ROI shape index for which the intensity profile should be computed.
	 * @param knot  the knot index for which the intensity profile should be computed.
	 * @param dist  the equivalent radius of the ROI.
	 * @return the requested intensity profile, or {@code null} if there are no ROIs at this slice and time point.
	 */
	private float[] sampleProfile(final int slice,
								  final int t,
								  final int r,
								  final int knot,
								  final float dist)
	{
		float[] profile = null;

		// Returns null when this slice and time have no ROIs, so callers must only ask for time
		// points that have them.
		if ((this.splineROIs[slice][t] != null) && (this.splineROIs[slice][t].length > 0))
		{
			final SplineROI roi = this.splineROIs[slice][t][r];
			profile = new float[SAMPLES_PER_NORMAL];

			// find start point
			final double zPos = ROI.pixPosToMm(slice + 0.5, this.nSlices, this.pixelZSize);
			final Point2D knotPoint = roi.getKnotPoint(knot);
			Point3d from = new Point3d(knotPoint.getX(), knotPoint.getY(), zPos); // assume interpolate position is middle of slice
			final Vector2d direction = roi.getNormal(knot);
			// Step length along the normal. For example, a radius of 20 gives a span of 4 on
			// either side and a step of 4/32 = 0.125. The profile then covers -4 to +4 in 65
			// samples, with sample 32 at the knot.
			direction.scale(dist * NORMAL_SPAN / ((SAMPLES_PER_NORMAL - 1) / 2));
			final Vector3d stepVector = new Vector3d(direction.x, direction.y, 0);
			// step back half the profile, then sample forwards along the normal
			for (int n = 0; n < (SAMPLES_PER_NORMAL - 1) / 2; n++)
				from.sub(stepVector);
			for (int p = 0; p < SAMPLES_PER_NORMAL; p++)
			{
				profile[p] = this.interpolateIntensity(from, t);
				from.add(stepVector);
			}
		}

		return profile;
	} // profile

	/**
	 * Interpolate the image intensity at the current point.
	 *
	 * @param p    the point to evaluate.
	 * @param time the time index
	 * @return the intensity
	 */
	private float interpolateIntensity(final Point3d p,
									   final int time)
	{
		final float[] posn = {(float) p.x, (float) p.y, (float) p.z};
		final float[] res = new float[1];
		// The interpolators were created with a FIXED boundary and a value of 0. Samples taken
		// past the volume edge use that fixed value.
		this.intensityInterpolators[time].interpolate(posn, res);
		return res[0];
	}

	/**
	 * Computes the image intensity derivative normal to the ROI at a knot at the given time point.
	 *
	 * @param roi   the SplineROI.
	 * @param slice the slice for which the intensity derivative should be computed.
	 * @param t     the time point for which the intensity derivative should be computed.
	 * @param knot  the knot number.
	 * @return the intensity derivative along the knot normal.
	 */
	private float normalDerivative(final SplineROI roi,
								   final int slice,
								   final int t,
								   final int knot)
	{

		// find start point
		final double zPos = ROI.pixPosToMm(slice + 0.5, this.nSlices, this.pixelZSize);
		final Vector3d knotDirection = new Vector3d();
		{
			final Point2D startPoint = roi.getKnotPoint(knot);
			Point3d from = new Point3d(startPoint.getX(), startPoint.getY(), zPos); // assume interpolate location is middle of slice
			final Vector2d normal = roi.getNormal(knot);
			final Vector3d grad = this.interpolateGradient(from, t);
			// The z component of the direction is zero, so only the x and y gradients contribute,
			// even for a 3-D volume.
			knotDirection.set(normal.x, normal.y, 0);
			return (float) knotDirection.dot(grad);
		}
	} // normalDerivative

	/**
	 * Interpolate the gradient at the current point.
	 *
	 * @param p    the point to evaluate.
	 * @param time the time point
	 * @return the gradient.
	 */
	private Vector3d interpolateGradient(final Point3d p,
										 final int time)
	{
		final float[] posn = {(float) p.x, (float) p.y, (float) p.z};
		final float[] res = new float[1];
		this.xGradInterpolators[time].interpolate(posn, res);
		final float dX = res[0];
		this.yGradInterpolators[time].interpolate(posn, res);
		final float dY = res[0];
		this.zGradInterpolators[time].interpolate(posn, res);
		final float dZ = res[0];

		return new Vector3d(dX, dY, dZ);
	}

	/**
	 * Open the ROI writer for an already checked file name.
	 *
	 * @param outputFileName the output file name, or {@code null} if no ROI file should be opened.
	 * @return the writer for the ROI file, or {@code null} if no ROI file is to be opened.
	 * @throws InvalidArgumentException if could not write to the ROI file.
	 */
	public static Writer openRoiWriter(final String outputFileName) throws InvalidArgumentException
	{
		Writer roiWriter = null;

		if (outputFileName != null)
		{
			final File roiFile = new File(outputFileName);
			try
			{
				// The unused canonical path makes an unresolvable name fail here, where it is
				// reported as a ROI file creation error.
				@SuppressWarnings({"unused", "ResultOfMethodCallIgnored"})
				final String unused = roiFile.getCanonicalPath();
				try
				{
					roiWriter = new OutputStreamWriter(new FileOutputStream(roiFile), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					// can't support UTF-8 encoding - try without encoding
					roiWriter = new OutputStreamWriter(new FileOutputStream(roiFile));
				}
				try
				{
					// Failure to set POSIX permissions, such as on file systems without POSIX
					// support, is ignored and the file stays open for writing.
					Files.setPosixFilePermissions(roiFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
				}
				catch (Exception ignore)
				{
				}
			}
			catch (FileNotFoundException e)
			{
				throw new InvalidArgumentException("couldn't create ROI file: " +
					e.getMessage(),
					e);
			}
			catch (IOException e)
			{
				throw new InvalidArgumentException("couldn't create ROI file: " +
					e.getMessage(),
					e);
			}
		}

		return roiWriter;
	}

	/**
	 * Calculate a pseudo-metric distance between the given ROIs.
	 * <p>
	 * For regions, the pseudo-metric combines the distance between the centroids with the differences in area
	 * and in area-to-perimeter ratio. For linear ROIs, it combines the centroid distance with the length difference.
	 * </p>
	 * <p>
	 * If the trimmed, non-empty ROI annotations are equal, the distance is zero. This allows annotated
	 * ROIs to be matched across time.
	 * </p>
	 *
	 * @param roi1 the reference ROI.
	 * @param roi2 the ROI to compare.
	 * @return the distance, or {@code Float.MAX_VALUE} if either region has no area.
	 */
	static float roiDistance(final ROI roi1, final ROI roi2)
	{
		final String annotation1 = roi1.getAnnotation();
		final String annotation2 = roi2.getAnnotation();
		// Matching non-blank annotations after trimming give distance 0, so they always pair first
		// in the greedy matching.
		if ((annotation1 != null) && (annotation2 != null))
		{
			final String trimmed1 = annotation1.trim();
			final String trimmed2 = annotation2.trim();
			// if the strings match, trivial distance
			if ((trimmed1.length() > 0) && (trimmed2.length() > 0) && (trimmed1.equals(trimmed2)))
				return 0.0f;
		}

		final Point2d roi1Centroid = roi1.getCentroid();
		final Point2d roi2Centroid = roi2.getCentroid();

		// Example for lines: centroids 3 apart with lengths 8 and 10 give 3/3 + |8 - 10| = 3.
		if ((roi1 instanceof LinearROI) && (roi2 instanceof LinearROI))
		{
			final LinearROI lROI1 = (LinearROI) roi1;
			final double len1 = lROI1.getLength();
			final LinearROI lROI2 = (LinearROI) roi2;
			final double len2 = lROI2.getLength();
			// combine centroid and length difference
			return (float) (roi1Centroid.distance(roi2Centroid) / Math.sqrt((len1 + len2) / 2.0) +
				Math.abs(len1 - len2));
		}

		final double area1 = roi1.getStats(null, null, 1, 1, 0, 1.0f, 1.0f, null).area;
		double area2 = roi2.getStats(null, null, 1, 1, 0, 1.0f, 1.0f, null).area;
		// A zero-area region is never preferred, because it gets the maximum distance.
		if ((area1 > 0.0) && (area2 > 0.0))
		{
			// combine centroid and area differences
			final double perimeter1 = roi1.getPerimeter();
			final double perimeter2 = roi2.getPerimeter();
			// Example for regions: equal areas of 100 and equal area-to-perimeter ratios with
			// centroids 5 apart give 5/10 + 0 + 0 = 0.5.
			return (float) (roi1Centroid.distance(roi2Centroid) / Math.sqrt((area1 + area2) / 2.0) +
				Math.sqrt(Math.abs(area1 - area2) / ((area1 + area2) / 2.0)) +
				Math.sqrt(Math.abs(area1 / perimeter1 - area2 / perimeter2)));
		} else
			return Float.MAX_VALUE;

	}
}
