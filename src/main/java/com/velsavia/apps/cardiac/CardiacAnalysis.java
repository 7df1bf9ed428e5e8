package com.velsavia.apps.cardiac;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PreferencesSettable;

import javax.swing.JPanel;

/**
 * Interface for the ROI-based cardiac analyses that the CardiacAnalysisFrame and the
 * CardiacAnalysisWorker perform.
 */
public interface CardiacAnalysis
{
	/**
	 * Returns the name of this analysis.
	 *
	 * @return name.
	 */
	String getAnalysisName();

	/**
	 * Returns a description of this analysis (all lower case), for user feedback.
	 *
	 * @return description.
	 */
	String getAnalysisDescription();

	/**
	 * Performs the analysis. Results may be kept until reportAnalysis is called.
	 *
	 * @param parentFrame                the parent frame, or null if running from the command line.
	 * @param radialDividers             the RadialDividers, one for each slice location.
	 * @param endoEpicardiumSplitPercent the endo-/epicardium split percentage, or null for no split.
	 * @param rois                       the sorted ROIs, indexed [slice][time point][ROI].
	 * @param inputImages                the input images.
	 * @param contiguousTimes            true if the time points of a slice are contiguous in the images.
	 * @param nTimePoints                the number of time points.
	 * @param nCols                      the number of columns in the images.
	 * @param nRows                      the number of rows in the images.
	 * @param pixelXSize                 the pixel width in the images.
	 * @param pixelYSize                 the pixel height in the images.
	 * @param pixelZSize                 the pixel depth in the images.
	 * @param monitorWorker              the MonitorWorker that runs the analysis, to allow cancellation.
	 * @throws InvalidArgumentException if the arguments are inconsistent.
	 * @throws InvalidImageException    if the images cannot be analysed.
	 * @throws ROIException             if the ROIs cannot be analysed.
	 * @throws CancelledException       if the user cancelled the analysis.
	 */
	void doAnalysis(CardiacAnalysisFrame parentFrame,
					RadialDivider[] radialDividers,
					Integer endoEpicardiumSplitPercent,
					ROI[][][] rois,
					ReadableImage[] inputImages,
					boolean contiguousTimes,
					int nTimePoints,
					int nCols,
					int nRows,
					float pixelXSize,
					float pixelYSize,
					float pixelZSize,
					MonitorWorker monitorWorker)
		throws InvalidArgumentException, InvalidImageException, ROIException, CancelledException;

	/**
	 * Reports the results of the analysis: graphically if the frame is not null, and as a report.
	 *
	 * @param parentFrame the parent CardiacAnalysisFrame, or null if running from the command line.
	 */
	void reportAnalysis(CardiacAnalysisFrame parentFrame);

	/**
	 * A panel with which the user specifies the settings of one cardiac analysis.
	 */
	abstract class SpecifierPanel extends JPanel implements PreferencesSettable
	{
		/**
		 * The frame that this panel is part of.
		 */
		protected final CardiacAnalysisFrame parentFrame;

		/**
		 * Constructor.
		 *
		 * @param parentFrame the frame that this panel is part of.
		 */
		protected SpecifierPanel(final CardiacAnalysisFrame parentFrame)
		{
			super();
			this.parentFrame = parentFrame;
		}

		/**
		 * Gets a new analysis object for the settings in this panel.
		 *
		 * @return the analysis.
		 * @throws InvalidArgumentException if a setting is invalid.
		 */
		public abstract CardiacAnalysis getAnalysis() throws InvalidArgumentException;

	} // class SpecifierPanel

} // interface CardiacAnalysis
