package com.velsavia.apps.cord;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.CubicSpline;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.jogamp.vecmath.Point2d;

/**
 * A refiner of an existing cord, which starts from ROIs already provided, one per slice.
 */
public final class CordRefiner extends CordFinder3
{
	private com.velsavia.math.CubicSpline xFit;
	private com.velsavia.math.CubicSpline yFit;
	private final double[][] radii;
	private final double[][] initialRadii;

	/**
	 * Constructor.
	 *
	 * @param frame       For positioning dialog boxes. May be null for no graphics.
	 * @param sliceSeries The image whose cord is to be found.
	 * @param ROIs		Collection of ROIs to be fitted to these slices.
	 * @param minSlice    The min slice in the range to fit data to. This is the min slice index, starting from 0.
	 * @param maxSlice    The max slice in the range to fit data to. This is the max slice index, starting from 0.
	 * @param resolution  number of pixels along each edge of each sub-sampled pixel.
	 * @param verbose     If set, debugging info will be printed as the algorithm progresses.
	 */
	CordRefiner(final ImageOrganiserFrame frame,
			final ReadableImage sliceSeries,
			final List<ROI> ROIs,
			final int minSlice,
			final int maxSlice,
			final float resolution,
			final boolean verbose,
			final MonitorWorker worker)
		throws InvalidArgumentException
	{
		// The slice range passed here is replaced by computeRadii with the span of the ROIs.
		super(frame, sliceSeries, (Integer)null, (Integer)null, resolution, verbose, minSlice, maxSlice, worker);
		this.radii = this.computeRadii(ROIs);
		// Deep copy, so the starting radii stay fixed while radii is changed during iteration.
		this.initialRadii = new double[this.radii.length][];
		for (int i = 0; i < this.radii.length; i++)
			this.initialRadii[i] = java.util.Arrays.copyOf(this.radii[i], this.radii[i].length);
	}

	/**
	 * Sets minSlice and maxSlice to the span of the ROI slices, requires exactly one IrregularROI
	 * in every slice of that span, and returns 64 vertex distances from the ROI centre per slice. For
	 * an empty list max - min + 1 overflows to 2.
	 */
	private double[][] computeRadii(List<ROI> ROIs)
		throws InvalidArgumentException
	{
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (ROI roi : ROIs)
		{
			final int ROISlice = roi.getSlice();
			if (ROISlice < min)
				min = ROISlice;
			if (ROISlice > max)
				max = ROISlice;
		}
		this.minSlice = min;
		this.maxSlice = max;

		double[] slices = new double[max - min + 1];
		// Integer.MIN_VALUE marks a slot not yet filled by an ROI.
		Arrays.fill(slices, Integer.MIN_VALUE);
		double[] xVals = new double[max - min + 1];
		double[] yVals = new double[max - min + 1];
		// The centre values are set below from the mean of each ROI's vertices.
		Arrays.fill(xVals, 0d);
		Arrays.fill(yVals, 0d);
		double[][] radii = new double[max - min + 1][64];
		int s = 0;
		for (ROI roi : ROIs)
		{
			if (roi instanceof IrregularROI)
			{
				int slice = roi.getSlice();
				if (slices[slice - min] != Integer.MIN_VALUE)
					throw new InvalidArgumentException("slice " + Integer.toString(slice + 1) + " contains more than one ROI");
				// The order check below forces slice - min to equal s, so the slot written here is
				// the one the duplicate check reads; ROIs must arrive in ascending slice order
				// with no gaps.
				slices[s] = slice;
				if (slice - min != s)
					throw new InvalidArgumentException("slice " + Integer.toString(slice) + " does not contain an ROI");
				final Point2D[] vertices = ((IrregularROI)roi).getVertices();
				// Each ROI needs at least 64 vertices; only the first 64 are used.
				double cx = 0d;
				double cy = 0d;
				for (int j = 0; j < 64; j++)
				{
					cx += vertices[j].getX();
					cy += vertices[j].getY();
				}
				cx /= 64;
				cy /= 64;
				xVals[s] = cx;
				yVals[s] = cy;
				for (int j = 0; j < 64; j++)
				{
					double x = vertices[j].getX() - cx;
					double y = vertices[j].getY() - cy;
					radii[s][j] = Math.sqrt(x * x + y * y);
				}
				s++;
			}
		}
		if (s != max - min + 1)
			throw new InvalidArgumentException("slice " + Integer.toString(min + s + 1) + " does not contain an ROI");
		// A single slice gives no span for a spline, so the range is widened to min - 1 to max + 1
		// with three equal values, giving a constant position.
		if (min != max)
		{
			this.xFit = new CubicSpline(min, max, xVals, false);
			this.yFit = new CubicSpline(min, max, yVals, false);
		}
		else // fudge to allow a single slice
		{
			this.xFit = new CubicSpline(min - 1, max + 1, new double[]{xVals[0], xVals[0], xVals[0]}, false);
			this.yFit = new CubicSpline(min - 1, max + 1, new double[]{yVals[0], yVals[0], yVals[0]}, false);
		}
		return radii;
	}

	@Override
	public ExitStatus doInBackground()
	{

		// One below Thread.NORM_PRIORITY.
		Thread.currentThread().setPriority(4);

		try
		{
			// tell the user that we have started finding the spinal cord
			if (this.frame != null)
			{
				this.frame.showStatus("finding cord between slices " + Integer.toString(this.minSlice + 1) + " and " + Integer.toString(this.maxSlice + 1));
			}

			// do some up front calculations
			this.computeGradients();

			// fit our spline (initialised already by ROIs) to the points

			final Point2d[] guessedPoints = new Point2d[this.nSlices];
			// The loop writes maxSlice - minSlice + 1 points, so nSlices must be at least that.
			int i = 0;
			for (int s = this.minSlice; s <= this.maxSlice; s++)
				guessedPoints[i++] = new Point2d(this.xFit.interpolate(s), this.yFit.interpolate(s));

			if (this.frame != null)
			{
				this.monitorWorker.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
					this.getProgName() + ": iterating ...",
					"Cord Refinement");
			}

			final int maxIter = 500; // maximum number of iterations

			int iter = 0;
			// The pre-increment allows at most 499 calls to iterateStage.
			while (++iter < maxIter)
			{
				if (!this.iterateStage(this.maxNCoeff, this.maxOrder, this.minSlice, this.maxSlice, this.nSlices, this.pixelZSize, this.radii, guessedPoints, true, this.initialRadii, null, null, this.xFit, this.yFit, this.resolution, this.xGradient, this.yGradient, this.zGradient, this.pixelArea))
					break; // finished iterating

				this.monitorWorker.checkCancelled();

			} // end of stage loop

			if (this.monitorWorker.indeterminateMonitor != null)
			{
				this.monitorWorker.indeterminateMonitor.close();
				this.monitorWorker.indeterminateMonitor = null;
			}

			// Failures while writing the result map to ROI_ERROR below.
			this.finishOutput(guessedPoints, this.radii);

			return ExitStatus.NORMAL;

		}
		catch (NotFittedException nfe)
		{
			this.errorMessage = nfe.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (IOException | ROIException ioe)
		{
			this.errorMessage = "could not write ROIs: " + ioe.getMessage();
			return ExitStatus.ROI_ERROR;
		}
		catch (InvalidArgumentException iae)
		{
			this.errorMessage = iae.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (CancelledException ce)
		{
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError oome)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			// Catch-all kept last so the specific handlers above take precedence.
			t.printStackTrace();
			this.errorMessage = t.getClass() + ": " + t.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
	}

}
