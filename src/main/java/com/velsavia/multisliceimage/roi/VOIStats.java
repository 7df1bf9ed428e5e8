package com.velsavia.multisliceimage.roi;

import com.velsavia.apps.particle.Connectivity;
import com.velsavia.apps.particle.IntensityExpression;
import com.velsavia.apps.particle.VolumeMask;
import com.velsavia.dicom.Uid;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.util.BitSet;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jogamp.vecmath.Point3i;

/**
 * Holds statistics for a volume of interest (VOI).
 */
public class VOIStats
{
	/**
	 * The volume of this VOI (in cubic mm).
	 */
	public final double volume;

	/**
	 * The mean value of this VOI.
	 */
	public final double mean;

	/**
	 * The standard deviation of this VOI.
	 */
	public final double stddev;

	/**
	 * The minimum pixel value of this VOI.
	 */
	public final double min;

	/**
	 * The maximum pixel value of this VOI.
	 */
	public final double max;

	/**
	 * The histogram of pixel values in this VOI, from which the median is found.
	 *
	 * @see #getMedian
	 */
	public Histogram histo = null;

	/**
	 * The first slice of the VOI (zero-relative).
	 */
	public int firstSlice;

	/**
	 * The last slice of the VOI (zero-relative).
	 */
	public int lastSlice;

	/**
	 * True if there were valid intensity statistics.
	 */
	public final boolean validIntensityStats; // there were valid intensity statistics

	/**
	 * Statistics are pooled over all the ROIs in the VOI; the volume is the pooled area times the
	 * slice thickness.
	 */
	public VOIStats(final List<ROIStats> roiStats,
					final int firstSlice,
					final int lastSlice,
					final float sliceThickness,
					final PixelDataType pixelDataType)
	{
		ROIStats pooledStats = ROIStats.getCumulativeStats(roiStats, pixelDataType);
		this.mean = pooledStats.mean;
		this.stddev = pooledStats.stddev;
		this.min = pooledStats.min;
		this.max = pooledStats.max;
		this.histo = pooledStats.histo;
		this.firstSlice = firstSlice;
		this.lastSlice = lastSlice;
		this.validIntensityStats = pooledStats.validIntensityStats;
		this.volume = pooledStats.area * sliceThickness;
	} // constructor

	/**
	 * Determines whether the intensity stats calculated for this VOI are valid.
	 *
	 * @return true if the intensity stats for this VOI are valid, false otherwise.
	 */
	public boolean getValidIntensityStats()
	{
		return this.validIntensityStats;
	} // getValidIntensityStats() method

	public double getMedian() throws ROIException
	{
		if (histo != null)
		{
			return histo.getMedian();
		} // if
		else
		{
			throw new ROIException("median value was not calculated");
		} // else

	} // getMedian() method

	/**
	 * Values come in the order volume, mean, stddev, min, max, median; slice numbers are not
	 * included. A missing median is written as "N/A", so every requested column is filled.
	 */
	public List<String> getWriteDescription(boolean writeVolume,
											boolean writeMean,
											boolean writeStddev,
											boolean writeMin,
											boolean writeMax,
											boolean writeMedian,
											PixelDataType presentationPdt,
											ComplexMode complexMode)
	{
		List<String> description = new LinkedList<>();
		if (writeVolume)
			description.add(LocaleIndependentFormats.SIX_DP_FORMAT.format(this.volume));
		if (this.validIntensityStats)
		{
			// only write intensity stats if they are valid
			if (writeMean)
				description.add(LocaleIndependentFormats.getPixelValueString(this.mean,
						presentationPdt, complexMode));
			if (writeStddev)
				description.add(LocaleIndependentFormats.getPixelValueString(this.stddev,
						presentationPdt, complexMode));
			if (writeMin)
				description.add(LocaleIndependentFormats.getPixelValueString(this.min,
						presentationPdt, complexMode));
			if (writeMax)
				description.add(LocaleIndependentFormats.getPixelValueString(this.max,
						presentationPdt, complexMode));
			if (writeMedian)
			{
				try
				{
					description.add(LocaleIndependentFormats.getPixelValueString(this.getMedian(),
							presentationPdt, complexMode));
				}
				catch (ROIException e)
				{
					description.add("N/A");
				} // catch
			} // if
		} // if

		return description;
	} // getWriteDescription() method


	/**
	 * Returns a String array of column headers.
	 */
	public String[] getColumnHeaders()
	{
		// Gives 8 headers with a median, 7 without one, and 3 when the intensity stats are not valid.
		String VOLUME_COL_HEADER = "Volume/cubic mm";
		String FIRST_SLICE_COL_HEADER = "First slice";
		String LAST_SLICE_COL_HEADER = "Last slice";
		String MEAN_COL_HEADER = "Mean intensity";
		String STDDEV_COL_HEADER = "Stddev intensity";
		String MIN_COL_HEADER = "Min intensity";
		String MAX_COL_HEADER = "Max intensity";
		String MEDIAN_COL_HEADER = "Median intensity";

		if (this.validIntensityStats && this.histo != null)
			return new String[]{VOLUME_COL_HEADER,
					FIRST_SLICE_COL_HEADER,
					LAST_SLICE_COL_HEADER,
					MEAN_COL_HEADER,
					STDDEV_COL_HEADER,
					MIN_COL_HEADER,
					MAX_COL_HEADER,
					MEDIAN_COL_HEADER};
		else if (this.validIntensityStats)
			return new String[]{VOLUME_COL_HEADER,
					FIRST_SLICE_COL_HEADER,
					LAST_SLICE_COL_HEADER,
					MEAN_COL_HEADER,
					STDDEV_COL_HEADER,
					MIN_COL_HEADER,
					MAX_COL_HEADER};
		else
			return new String[]{VOLUME_COL_HEADER,
					FIRST_SLICE_COL_HEADER,
					LAST_SLICE_COL_HEADER};
	} // getColumnHeaders() method


	/**
	 * Gets an array of number formats for the different numerical fields in this VOIStats (e.g. volumes).
	 * <p>
	 * Each element of the array returned corresponds to the value returned by getData().
	 *
	 * @see #getData()
	 */
	public DecimalFormat[] getColumnFormats()
	{
		// The array length must match getData(): 8 with a median, 7 without one, and 3 when the
		// intensity stats are not valid.
		if (this.validIntensityStats)
		{
			boolean haveMedian = false;
			try
			{
				getMedian();
				haveMedian = true;
			} // try
			catch (ROIException e)
			{
				// no median available
			} // catch
			if (haveMedian)
			{
				// include median column
				return new DecimalFormat[]{LocaleIndependentFormats.FOUR_DP_FORMAT,
						LocaleIndependentFormats.NO_DP_FORMAT,
						LocaleIndependentFormats.NO_DP_FORMAT,
						LocaleIndependentFormats.FOUR_DP_FORMAT,
						LocaleIndependentFormats.FOUR_DP_FORMAT,
						LocaleIndependentFormats.FOUR_DP_FORMAT,
						LocaleIndependentFormats.FOUR_DP_FORMAT,
						LocaleIndependentFormats.FOUR_DP_FORMAT};
			} // if
			else
			{
				// median is not available
				return new DecimalFormat[]{LocaleIndependentFormats.FOUR_DP_FORMAT,
						LocaleIndependentFormats.NO_DP_FORMAT,
						LocaleIndependentFormats.NO_DP_FORMAT,
						LocaleIndependentFormats.FOUR_DP_FORMAT,
						LocaleIndependentFormats.FOUR_DP_FORMAT,
						LocaleIndependentFormats.FOUR_DP_FORMAT,
						LocaleIndependentFormats.FOUR_DP_FORMAT};
			} // else
		} // if
		else
			return new DecimalFormat[]{LocaleIndependentFormats.FOUR_DP_FORMAT,
					LocaleIndependentFormats.NO_DP_FORMAT,
					LocaleIndependentFormats.NO_DP_FORMAT};
	} // getColumnFormats() method


	/**
	 * Returns an array of numerical data, as an alternative to a string.
	 * <p>
	 * This method is designed for use in a spreadsheet. It returns an array of numerical data
	 * with one value for each column format.
	 */
	public double[] getData()
	{
		// Slice numbers are made one-based for display, e.g. firstSlice 0 is reported as 1.
		if (this.validIntensityStats)
		{
			try
			{
				double median = this.getMedian();
				// median is valid
				return new double[]{this.volume,
						this.firstSlice + 1,
						this.lastSlice + 1,
						this.mean,
						this.stddev,
						this.min,
						this.max,
						median};
			} // try
			catch (ROIException e)
			{
				// median not valid
				return new double[]{this.volume,
						this.firstSlice + 1,
						this.lastSlice + 1,
						this.mean,
						this.stddev,
						this.min,
						this.max};
			} // catch
		} // if
		else
			return new double[]{this.volume,
					this.firstSlice + 1,
					this.lastSlice + 1};
	} // getData() method

	/**
	 * Returns a List of VOIStats for a list of ROIs, for connected VOIs.
	 * <p>
	 * A connected volume of interest is one that consists of ROIs in adjacent slices that intersect.
	 *
	 * @param image          the image to be analysed.
	 * @param rois           the list of ROIs to be analysed.
	 * @param assignGroupUid if true then the ROIs that make up each VOI are all given the same group UID.
	 * @param complexMode    the complex mode to use for calculating statistics.
	 * @param worker         an optional MonitorWorker.
	 */
	public static List<VOIStats> getVOIStats(final ReadableImage image,
											 final List<ROI> rois,
											 final boolean assignGroupUid,
											 final ComplexMode complexMode,
											 final MonitorWorker worker)
	{
		// Finds connected components of the union of all ROI masks, then gives each ROI to the
		// first component it overlaps.
		try
		{
			// get the image's parameters
			final int nCols = image.getNCols();
			final int nRows = image.getNRows();
			final int nSlices = image.getTotalNSlices();
			// Pixel sizes that are not set default to 1.0, so areas are then counted in pixels.
			float xSize;
			try
			{
				xSize = image.getPixelXSize();
			} // try
			catch (ParameterNotSetException e)
			{
				xSize = 1.0f;
			} // catch
			float ySize;
			try
			{
				ySize = image.getPixelYSize();
			} // try
			catch (ParameterNotSetException e)
			{
				ySize = 1.0f;
			} // catch

			Float sliceThickness;
			try
			{
				sliceThickness = image.getPixelZSize();
			} // try
			catch (ParameterNotSetException e)
			{
				sliceThickness = null;
			} // catch
			// If the z pixel size is missing or not positive, the slice thickness is used; if that
			// also fails, 1.0 is used.
			if (sliceThickness == null || sliceThickness <= 0.0)
				sliceThickness = image.getSliceThickness(); // try the more general method
			if (sliceThickness == null || sliceThickness <= 0.0)
				sliceThickness = 1.0f;

			final Object pix = image.getPix(true);
			final PixelDataType pdt = image.getPresentationPixelDataType();

			List<VOIStats> voiStats = new LinkedList<>();
			// Holds the ROIs not yet assigned to a VOI. A ROI is removed once assigned, so it is
			// counted in at most one VOI.
			List<ROI> orphanedROIs = new ArrayList<>();
			orphanedROIs.addAll(rois);
			try (final WritableImage binImage = ImageUtils.getWritableImage(image, NIFTIImage.class,
							nSlices, PixelDataType.BINARY))
			{
				// the idea here is that we generate a binary image that covers all ROIs, i.e. every pixel
				// under a ROI is set in the binary image.
				// we then process the binary image with a VolumeMask object, which will do the hard
				// work of determining the connected components.
				// then, we use each connected component VolumeMask to calculate stats for ROIs
				// that are under the connected component

				if (binImage.supportsIntensityRescaling())
					binImage.setIntensityRescale(1.0f, 0.0f); // protect from intensity rescaling
				// One slice buffer is reused for every slice. It is set to all ones before
				// masking, and cleared for slices that have no ROIs.
				final Object allSlicesPixels = PixelDataType.BINARY.getPixels(null, nCols * nRows);
				final BitSet binary1 = new BitSet(nCols * nRows);
				binary1.set(); // set all bits
				final BitSet binary2 = new BitSet(nCols * nRows);
				binary2.clear(); // clear all bits
				for (int s = 0; s < nSlices; s++)
				{
					if (worker != null)
						worker.checkCancelled();
					PixelDataType.BINARY.setPixels(binary1, allSlicesPixels);

					// see if any ROIs are under this slice
					List<ROI> roisThisSlice = new LinkedList<>();
					for (ROI roi : rois)
					{
						if (roi.getSlice() == s)
							roisThisSlice.add(roi);
					} // for
					// Masking outside the union of this slice's ROIs leaves set only the pixels
					// under at least one ROI.
					if (roisThisSlice.size() > 0)
						// get a mask for the ROI...
						ROI.getStats(roisThisSlice, allSlicesPixels, PixelDataType.BINARY,
								nCols, nRows,
								0, // start position of this slice
								xSize,
								ySize,
								// an operation that unions all the ROI areas together in the image...
								CombineMode.UNION,
								// next are the ROIStats parameters.
								MaskAction.MASK_OUTSIDE, // maskAction
								MaskMode.HALF, // maskMode
								0.0, // maskThreshold
								ComplexMode.MAGNITUDE); // complex mode
					else
						// set all pixels to zero
						PixelDataType.BINARY.setPixels(binary2, allSlicesPixels);

					// write allSlicesPixels to binImage
					binImage.putSlice(allSlicesPixels, s);
				} // for - for each slice
				// On a binary image, "GT 0" selects every set voxel.
				IntensityExpression exp = IntensityExpression.parse("GT 0"); // above zero intensity
				VolumeMask roiVolume = new VolumeMask(exp, // intensity expression
						(List) null, // no timeSeries images
						false,
						binImage.getPix(true), // the pixel values, descaled
						PixelDataType.BINARY, // pixel data type is binary i.e. 1=true
						ComplexMode.MAGNITUDE, // irrelevant for binary pixels
						nCols, nRows, nSlices, 0); // image size coords
				if (worker != null)
					worker.checkCancelled();
				// now find all the possible VOIs in this roiVolume object - connected components
				// of pixels at the expression we have created.
				int nVOIs = 0;
				// Each voxel still set is the seed of a new component. The component is removed
				// from roiVolume afterwards, so none of its voxels seeds it again.
				for (int p = 0; p < roiVolume.size(); p++)
				{
					if (roiVolume.get(p))
					{
						// found another seed pixel...
						if (worker != null)
							worker.checkCancelled();
						// calculate coords
						nVOIs++;
						// The flat index is slice*nCols*nRows + row*nCols + col, e.g. with 4
						// columns and 3 rows, index 17 gives slice 1, row 1, column 1.
						int sliceStartPos = p / (nCols * nRows);
						int rowStartPos = (p - sliceStartPos * nCols * nRows) / nCols;
						int colStartPos = p - sliceStartPos * nCols * nRows - rowStartPos * nCols;
						final Point3i seed = new Point3i(colStartPos, rowStartPos, sliceStartPos);
						// Grows the connected component from the seed, with voxels joined as set
						// by Connectivity.EDGE.
						VolumeMask VOIMask = new VolumeMask(seed, // the seed point
								exp, // algorithm expression
								(short) nSlices,
								roiVolume, // the algorithm roiVolume
								PixelDataType.BINARY, // pixel data type
								(ComplexMode) null, // complex mode
								Connectivity.EDGE, // connectivity model
								nCols, nRows, nSlices, 0, (MonitorWorker) null); // image size coords

						Uid uid = null;
						if (assignGroupUid)
						{
							// Each component gets its own new group UID.
							uid = new Uid("ROI Group UID");
							if (worker != null)
								worker.checkCancelled("ROI group " + Integer.toString(nVOIs));
						} // if

						// and count the voxels that are *in* each ROI within this VOI
						// to do this we use the binary pixel data in the VOI mask
						int firstSlice = VOIMask.getFirstSetSlice();
						int lastSlice = VOIMask.getLastSetSlice();
						List<ROIStats> roiStats = new LinkedList<>();
						// A negative first or last slice means the component has no set slice; it
						// then gives no VOIStats.
						if (firstSlice < 0 || lastSlice < 0)
							roiStats = null;
						else
						{
							for (int s = firstSlice; s <= lastSlice; s++)
							{
								// loop over remaining ROIs and gather stats
								Iterator<ROI> roiIter = orphanedROIs.iterator();
								while (roiIter.hasNext())
								{
									ROI orphanedROI = roiIter.next();
									if (s != orphanedROI.getSlice())
										continue;

									// Masks the component's slice outside this ROI; the count
									// below then shows whether the ROI overlaps the component.
									final BitSet mask = VOIMask.getSlice(s);
									orphanedROI.getStats(mask,
											PixelDataType.BINARY,
											nCols, nRows,
											0, // offset from start of the mask
											xSize,
											ySize,
											MaskAction.MASK_OUTSIDE,
											MaskMode.ANY,
											0.0, // threshold
											(PrintStream) null, // print stream
											false,
											ComplexMode.MAGNITUDE);
									if (mask.cardinality() > 0)
									{
										if (assignGroupUid)
											orphanedROI.setGroupUid(uid);
										// The real statistics come from the image pixels, starting
										// at this slice's offset, s*nCols*nRows.
										roiStats.add(orphanedROI.getStats(pix,
												pdt,
												nCols, nRows,
												s * nCols * nRows,
												xSize,
												ySize,
												complexMode));
										// remove the orphaned ROI from further analysis
										roiIter.remove();
									} // if
								} // for - for each orphaned roi
							} // for - for each slice
						} // else

						// remove the VOI from the binary image, so we don't twice count ROI pixels
						roiVolume.andNot(VOIMask);

						// Components with no matching ROI statistics are dropped.
						if (roiStats != null && roiStats.size() > 0)
							voiStats.add(new VOIStats(roiStats, firstSlice, lastSlice, sliceThickness, pdt));

					} // if
				} // for - for each voxel
			} // try
			catch (InvalidImageException e)
			{
				throw new ROIException(e.getMessage(), e);
			} // catch 
			catch (IOException e)
			{
				throw new ROIException(e.getMessage(), e);
			} // catch
			catch (ParseException e)
			{
				throw new ROIException(e.getMessage(), e);
			} // catch
			return voiStats;
		} // try
		catch (Throwable thrown)
		{
			// any exception is passed on to the caller unchanged
			throw sneakyThrow(thrown);
		} // catch
	} // getVOIStats() method

	@Override
	public String toString()
	{
		String description = "VOIStats volume=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.volume);
		if (this.validIntensityStats)
			description += " mean=" + this.mean + " stddev=" + this.stddev +
					" min=" + this.min + " max=" + this.max;
		else
			description += " (invalid intensity stats)";

		return description;

	} // toString() method

	/**
	 * The unchecked cast is erased at run time, so the original throwable, checked or not, is
	 * thrown as it is; the return type lets the caller write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	} // sneakyThrow() method

} // class VOIStats
