package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.Arrays;

import javax.swing.JPanel;

/**
 * Interface for all spatial filters.
 * <p>
 * All filters must implement the filter(...) and filterInPlace(...) methods.
 */
public interface SpatialFilter
{
	/**
	 * The number of dots to display in a progress bar.
	 */
	static final int N_DOTS = 30;

	/**
	 * Filters an image ReadableImage, returning a new image
	 * with the same header info.
	 *
	 * @param image the image to be filtered.
	 * @return the filtered image, leaving the input image unchanged.
	 * @throws InvalidImageException if this is the wrong type of image for the filter.
	 */
	WritableImage filter(final ReadableImage image) throws InvalidImageException, IOException;

	/**
	 * Filters an image ReadableImage, returning a new image
	 * with the same header info.
	 * @param image the image to be filtered.
	 * @param worker the worker to monitor cancel events. Can be null if none.
	 * @param verbose print progress to stdout if true.
	 * @return the filtered image, leaving the input image unchanged.
	 * @throws InvalidImageException if this is the wrong type of image for the filter.
	 * @throws CancelledException if the operation is cancelled by the user.
	 */
	WritableImage filter(final ReadableImage image, final MonitorWorker worker, final boolean verbose)
			throws InvalidImageException, CancelledException, IOException;

	/**
	 * Filters a WritableImage in place.
	 *
	 * @param image the WritableImage to be filtered.
	 * @throws InvalidImageException if this is the wrong type of image for the filter.
	 */
	void filterInPlace(final WritableImage image) throws InvalidImageException;

	/**
	 * Filters a WritableImage in place.
	 *
	 * @param image the WritableImage to be filtered.
	 * @param worker the worker to monitor cancel events. Can be null if none.
	 * @param verbose print progress to stdout if true.
	 * @throws InvalidImageException if this is the wrong type of image for the filter.
	 * @throws CancelledException if the operation is cancelled by the user.
	 */
	void filterInPlace(final WritableImage image, final MonitorWorker worker, final boolean verbose)
			throws InvalidImageException, CancelledException;

	/**
	 * Filters an array of data in place.
	 *
	 * @param data   the array of data elements to be filtered in place.
	 *               <p>
	 *               For most filters, this is a 3D volume, with the slices in ascending order.
	 *               </p>
	 * @param pixelDataType The pixel data type of the image.
	 * @param nCols The number of columns in the data.
	 * @param nRows The number of rows in the data.
	 * @param nSlices The number of slices in the data.
	 */
	public void filterInPlace(final Object data, PixelDataType pixelDataType, int nCols, int nRows, int nSlices);

	/**
	 * Filters an array of data in place.
	 *
	 * @param data   the array of data elements to be filtered in place.
	 *               <p>
	 *               For most filters, this is a 3D volume, with the slices in ascending order.
	 *               </p>
	 * @param pixelDataType The pixel data type of the image.
	 * @param nCols The number of columns in the data.
	 * @param nRows The number of rows in the data.
	 * @param nSlices The number of slices in the data.
	 * @param worker the worker to monitor cancel events. Can be null if none.
	 * @param verbose print progress to stdout if true.
	 * @throws CancelledException if the operation is cancelled by the user.
	 */
	public void filterInPlace(final Object data,
							  PixelDataType pixelDataType,
							  int nCols,
							  int nRows,
							  int nSlices,
							  final MonitorWorker worker,
							  final boolean verbose) throws CancelledException;

	/**
	 * Replaces all NaNs in the supplied data set with the average of their valid neighbours.
	 * Replacements are made in-place - if a NaN has no valid neighbours, it is left alone and remains a NaN.
	 * This is done recursively
	 *
	 * @param data             the data in which all NaNs must be replaced.
	 * @param nCols               the number of columns in the data.
	 * @param nRows               the number of rows in the data.
	 * @param nSlices               the number of slices in the data.
	 * @param nIterations       the number of iterations of neighbour smoothing to be performed.
	 * @param boundaryCondition the required boundary condition.
	 * @param monitor           the MonitorWorker to handle cancel events.
	 * @param zeroValid not used by this method.
	 */
	static void removeNaNs(final float[] data,
						   int nCols, int nRows, int nSlices,
						   int nIterations,
						   final BoundaryCondition boundaryCondition,
						   final MonitorWorker monitor,
						   final boolean zeroValid)
	{
		// first quickly check if any NaNs are present
		boolean doReplacement = false; // set to true if we find a NaN
		// Quick scan: if there is no NaN at all, the data is returned untouched with no copy made.
		for (float f : data)
			if (Float.isNaN(f))
			{
				doReplacement = true;
				break;
			}
		if (!doReplacement)
			return;

		// Neighbours are read from this snapshot, so a NaN filled during this pass does not count
		// for its neighbours until the next iteration.
		final float[] savedData = Arrays.copyOf(data, data.length);
		final int sliceSize = nCols * nRows;
		for (int s = 0; s < nSlices; s++)
		{
			int sliceBase = s * sliceSize;
			for (int row = 0; row < nRows; row++)
			{
				if (monitor != null)
				{
					// Cancellation is checked once per row.
					monitor.checkCancelled();
				}
				int pixelBase = sliceBase + row * nCols;
				for (int col = 0; col < nCols; col++)
				{
					if (Float.isNaN(savedData[pixelBase + col]))
					{
						int goodNeighbours = 0;
						float goodNeighbourSum = 0.0f;
						for (int ds = -1; ds <= 1; ds++)
						{
							// Indices that the boundary condition maps outside 0..n-1 are skipped,
							// so those neighbours do not count.
							int ss = boundaryCondition.getIndex(s + ds, nSlices);
							if (ss >= 0 && ss < nSlices)
								for (int dr = -1; dr <= 1; dr++)
								{
									int ssr = boundaryCondition.getIndex(row + dr, nRows);
									if (ssr >= 0 && ssr < nRows)
										for (int dc = -1; dc <= 1; dc++)
										{
											int ssrc = boundaryCondition.getIndex(col + dc, nCols);
											if (ssrc >= 0 && ssrc < nCols)
											{
												// Example: nCols=4, nRows=3 gives sliceSize=12;
												// ss=1, ssr=2, ssrc=3 gives offset 12+8+3 = 23.
												int offset = ss * sliceSize + ssr * nCols + ssrc;
												// The 3x3x3 block includes the centre voxel, but it
												// is NaN here, so it never adds to the sum.
												if (!Float.isNaN(savedData[offset]))
												{
													goodNeighbourSum += savedData[offset];
													goodNeighbours++;
												}
											}
										}
								}
						}
						// A NaN whose neighbours are all NaN is left as NaN for this pass.
						if (goodNeighbours > 0)
						{
							// Example: valid neighbours 1.0 and 3.0 give 2.0.
							data[pixelBase + col] = goodNeighbourSum / goodNeighbours;
						}
					}
				}
			}
		}

		// One recursive call per remaining iteration; nIterations of 1 or less gives a single
		// pass, and later passes stop early once no NaN remains.
		if (nIterations > 1)
			removeNaNs(data, nCols, nRows, nSlices, nIterations - 1, boundaryCondition, monitor, zeroValid);
	}

	/**
	 * Replaces all NaNs in the supplied data set with the average of their valid neighbours.
	 * Replacements are made in-place - if a NaN has no valid neighbours, it is left alone and remains a NaN.
	 * This is done recursively
	 *
	 * @param data             the data in which all NaNs must be replaced.
	 * @param nCols               the number of columns in the data.
	 * @param nRows               the number of rows in the data.
	 * @param nSlices               the number of slices in the data.
	 * @param nIterations       the number of iterations of neighbour smoothing to be performed.
	 * @param boundaryCondition the required boundary condition.
	 * @param monitor           the MonitorWorker to handle cancel events.
	 * @param zeroValid not used by this method.
	 */
	static void removeNaNs(final double[] data,
						   int nCols, int nRows, int nSlices,
						   int nIterations,
						   final BoundaryCondition boundaryCondition,
						   final MonitorWorker monitor,
						   final boolean zeroValid)
	{
		// first quickly check if any NaNs are present
		boolean doReplacement = false; // set to true if we find a NaN
		for (double d : data)
			if (Double.isNaN(d))
			{
				doReplacement = true;
				break;
			}
		if (!doReplacement)
			return;

		// Snapshot for this pass, as in the float version: replacements made in this pass are not
		// used as neighbours until the next pass.
		final double[] savedData = Arrays.copyOf(data, data.length);
		final int sliceSize = nCols * nRows;
		for (int s = 0; s < nSlices; s++)
		{
			int sliceBase = s * sliceSize;
			for (int row = 0; row < nRows; row++)
			{
				if (monitor != null)
				{
					monitor.checkCancelled();
				}
				int pixelBase = sliceBase + row * nCols;
				for (int col = 0; col < nCols; col++)
				{
					if (Double.isNaN(savedData[pixelBase + col]))
					{
						int goodNeighbours = 0;
						// The sum is accumulated as a double and the average is assigned into the
						// double array.
						double goodNeighbourSum = 0.0;
						for (int ds = -1; ds <= 1; ds++)
						{
							int ss = boundaryCondition.getIndex(s + ds, nSlices);
							if (ss >= 0 && ss < nSlices)
								for (int dr = -1; dr <= 1; dr++)
								{
									int ssr = boundaryCondition.getIndex(row + dr, nRows);
									if (ssr >= 0 && ssr < nRows)
										for (int dc = -1; dc <= 1; dc++)
										{
											int ssrc = boundaryCondition.getIndex(col + dc, nCols);
											if (ssrc >= 0 && ssrc < nCols)
											{
												int offset = ss * sliceSize + ssr * nCols + ssrc;
												if (!Double.isNaN(savedData[offset]))
												{
													goodNeighbourSum += savedData[offset];
													goodNeighbours++;
												}
											}
										}
								}
						}
						if (goodNeighbours > 0)
						{
							data[pixelBase + col] = goodNeighbourSum / goodNeighbours;
						}
					}
				}
			}
		}

		// Recursion depth equals the requested iteration count.
		if (nIterations > 1)
			removeNaNs(data, nCols, nRows, nSlices, nIterations - 1, boundaryCondition, monitor, zeroValid);
	}

	/**
	 * A panel on which the user specifies the settings of a filter.
	 * <p>
	 * Each filter class offers one through its static getSpecifierPanel(String) method, which is
	 * given the name of a Preferences node where the panel keeps the user's last settings.
	 */
	public abstract static class SpecifierPanel extends JPanel
	{
		/**
		 * Gets the filter specified by the settings on this panel.
		 *
		 * @param image the image that the filter will be applied to, needed to relate sizes given
		 *              in mm to numbers of pixels.
		 * @return a SpatialFilter to filter images with.
		 * @throws InvalidArgumentException if the settings do not specify a valid filter.
		 */
		public abstract SpatialFilter getFilter(ReadableImage image)
			throws InvalidArgumentException;

	} // class SpecifierPanel
}
