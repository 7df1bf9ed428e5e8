package com.velsavia.apps.cardiac;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.MonitorWorker;

/**
 * Interface for ROI-based cardiac analysis.
 */
public interface Analysis
{
	/** Name of the SA segmental ROI analysis. */
	String SEGMENTAL_ANALYSIS_NAME = "Segmental Analysis";

	/**
	 * Returns the name of this analysis.
	 * @return name.
	 */
	String getAnalysisName();

	/**
	 * Returns a description of this analysis, for user feedback.
	 * @return description.
	 */
	String getAnalysisDescription();

	/**
	 * Performs the ROI analysis.
	 *
	 * @param parentFrame             the parent frame, or null if running from the command line.
	 * @param radialDividers          the list of RadialDividers.
	 * @param endoEpicardiumSplitPercent the percentage of the distance between these points which represents
	 *                                the first split, between endo- and epi-cardium.
	 * @param rois                    array of arrays of arrays of sorted ROIs.
	 * @param inputImages             the input images.
	 * @param contiguousTimes		  true for CINE time points lie in successive CINE volumes, false for CINE time
	 *                                points all in same CINE volume.
	 * @param nTimePoints             number of time points.
	 * @param nCols                   number of columns in the images.
	 * @param nRows                   number of rows in the images.
	 * @param pixelWidth              pixel width in the images.
	 * @param pixelHeight             pixel height in the images.
	 * @param monitorWorker           the MonitorWorker, in case we need to allow cancellation.
	 */
	void doAnalysis(final CardiacAnalysisFrame parentFrame,
					final RadialDivider[] radialDividers,
					final Integer endoEpicardiumSplitPercent,
					final ROI[][][] rois,
					final ReadableImage[] inputImages,
					final boolean contiguousTimes,
					final int nTimePoints,
					final int nCols,
					final int nRows,
					final float pixelWidth,
					final float pixelHeight,
					final MonitorWorker monitorWorker);

	/**
	 * Report the results of the analysis, if running from a GUI.
	 *
	 * @param parentFrame the parent CardiacAnalysisFrame, so the results can be reported graphically.
	 */
	void reportAnalysis(CardiacAnalysisFrame parentFrame);
}
