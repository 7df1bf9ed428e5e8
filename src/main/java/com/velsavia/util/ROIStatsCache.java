package com.velsavia.util;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIStats;

import java.util.LinkedList;
import java.util.List;

/**
 * A caching object that calculates and caches the statistics of the intensities within an ROI.
 */
public class ROIStatsCache
{
	/**
	 * Holds clones of the ROIs whose statistics are cached, so that later edits to the caller's
	 * ROIs fail the equals test.
	 */
	private final List<ROI> cachedROIs = new LinkedList<>();
	private ROIStats[][] cachedROIStats = null;

	/**
	 * Forces the cache to be cleared.
	 */
	public void clearCache()
	{
		synchronized (this)
		{
			this.cachedROIs.clear();
			this.cachedROIStats = null;
		}
	}

	/**
	 * Gets the mean intensity in the ROI, cached for display.
	 *
	 * @param images           array of ReadableImages to get the mean of the ROI inside.
	 * @param rois             a list of ROIs for the y-axis.
	 * @param nSlices          the number of image slices
	 * @param nContrasts       the number of sub-images (e.g. multi-echo or diffusion tensor images, or complex magnitude and phase)
	 * @param contrastsFirst   true if the contrasts vary first (if false, then the slices vary first)
	 * @param multiROIPlotMode choose to plot ROIs individually, or average the ROIs together
	 * @param maskName         the name of a mask to be applied to the image data (if appropriate). If null, no mask will be applied.
	 * @param worker           the MonitorWorker to send progress events to.
	 * @return a float array of y-values suitable to pass to the ResponsePlotFrame constructor.
	 * @throws InvalidArgumentException if the intensity within an ROI cannot be calculated, or the plot mode is unknown.
	 * @throws InvalidImageException if the pixels of an image cannot be read.
	 */
	public float[][] getY(final ReadableImage[] images,
								  final List<ROI> rois,
								  final int nSlices,
								  final int nContrasts,
								  final boolean contrastsFirst,
								  final RoamingResponseDialog.MultiROIPlotMode multiROIPlotMode, // choose to plot ROIs individually, or average the ROIs together
								  final String maskName,
								  final MonitorWorker worker)
		throws InvalidArgumentException, InvalidImageException
	{
		final float[][] y;

		final int nROIs = rois.size();
		// test the ROI against the cached ROI
		synchronized (this)
		{
			// The cache is reused only if the count matches and every ROI equals the cached ROI at
			// the same position, so reordering the ROIs also forces a recalculation.
			if (this.cachedROIs.size() == nROIs)
			{
				for (int roiNumber = 0; roiNumber < nROIs; roiNumber++)
				{
					ROI currentROI = rois.get(roiNumber);
					if (currentROI == null)
					{
						// clear ROI cache if this ROI is null
						this.cachedROIs.clear();
						this.cachedROIStats = null;
						break;
					}
					else if (!currentROI.equals(this.cachedROIs.get(roiNumber)))
					{
						// cache is invalid
						this.cachedROIs.clear();
						this.cachedROIStats = null;
						break;
					}
				}
			}
			else // clear ROI cache if the number of ROIs has changed
			{
				// cache is invalid
				this.cachedROIs.clear();
				this.cachedROIStats = null;
			}

			if (this.cachedROIStats == null)
			{
				// Dimensions and pixel sizes come from the first image only. A pixel size that is
				// not set counts as 1.
				int nColumns = images[0].getNCols();
				int nRows = images[0].getNRows();
				float pixelSizeX = 1.0f, pixelSizeY = 1.0f;
				try
				{
					pixelSizeX = images[0].getPixelXSize();
				}
				catch (ParameterNotSetException ignored)
				{
				}
				try
				{
					pixelSizeY = images[0].getPixelYSize();
				}
				catch (ParameterNotSetException ignored)
				{
				}

				// get the mean of each subimage in the ROI
				PixelDataType dataType;
				Object pixels;
				int sliceIndex;
				// Indexed [contrast][roi], the reverse of the [roi][contrast] layout of the
				// returned array.
				this.cachedROIStats = new ROIStats[nContrasts][nROIs];
				for (int roiNumber = 0; roiNumber < nROIs; roiNumber++)
				{
					ROI roi = rois.get(roiNumber);
					// work out which slice this is
					int slice = roi.getSlice();
					// With contrasts first, 3 contrasts and ROI slice 7 give slice index 2.
					// Otherwise, 10 slices and ROI slice 23 give slice index 3.
					if (contrastsFirst)
						sliceIndex = slice / nContrasts;
					else
						sliceIndex = slice % nSlices;
					for (int contrast = 0; contrast < nContrasts; contrast++)
					{
						// Progress counts ROI and contrast pairs. For example, ROI 2, contrast 1
						// with 3 contrasts is step 7.
						worker.checkCancelled("Calculating ...",
											  roiNumber * nContrasts + contrast);

						pixels = MultiContrastAnalysisFrame.getSlicePix(sliceIndex, contrast, images,
																		contrastsFirst, nSlices, (MaskBitSet) null,
																		maskName, false);

						// get the data type.
						dataType = MultiContrastAnalysisFrame.getSliceDataType(sliceIndex, contrast,
																			   images, contrastsFirst,
																			   nSlices, false);

						this.cachedROIStats[contrast][roiNumber] = roi.getStats(pixels,
																				dataType,
																				nColumns,
																				nRows,
																				0,
																				pixelSizeX,
																				pixelSizeY,
																				(ComplexMode) null); // complex mode
						// After this throw the ROI list is still empty, so the next call with any
						// ROIs recomputes every statistic.
						if (this.cachedROIStats[contrast][roiNumber] == null ||
							!this.cachedROIStats[contrast][roiNumber].getValidIntensityStats())
							throw new InvalidArgumentException("could not get intensity for ROI " + Integer.toString(roiNumber + 1));

						// Only the mean is read below, so the histogram is released.
						this.cachedROIStats[contrast][roiNumber].clearHisto(); // don't need the histogram

					} // for each contrast (sub-image)
				} // for each ROI

				// add cloned ROIs to the cached ROI list
				for (ROI currentROI : rois)
					this.cachedROIs.add(currentROI.clone());
			}

			// fill the y-array
			switch (multiROIPlotMode)
			{
				case INDIVIDUAL:
					y = new float[nROIs][nContrasts];
					for (int contrast = 0; contrast < nContrasts; contrast++)
					{
						for (int roiIndex = 0; roiIndex < nROIs; roiIndex++)
							y[roiIndex][contrast] = (float) this.cachedROIStats[contrast][roiIndex].mean;
					}
					break;
				// Folds each contrast's statistics from all ROIs into one row, using
				// getCumulativeStats.
				case AVERAGE:
					y = new float[1][nContrasts];
					for (int contrast = 0; contrast < nContrasts; contrast++)
					{
						// combine the statistics for each contrast (sub-image)
						List<ROIStats> roiStatsList = new LinkedList<>();
						for (int roiIndex = 0; roiIndex < nROIs; roiIndex++)
							roiStatsList.add(this.cachedROIStats[contrast][roiIndex]);
						ROIStats cumulativeStats = ROIStats.getCumulativeStats(roiStatsList, PixelDataType.FLOAT);
						y[0][contrast] = (float) cumulativeStats.mean;
					}
					break;
				default:
					throw new InvalidArgumentException("unknown plot mode: " + multiROIPlotMode);
			}
		} // synchronize

		return y;

	} // getY method
} // ROIStatsCache class
