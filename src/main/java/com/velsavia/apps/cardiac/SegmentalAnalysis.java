package com.velsavia.apps.cardiac;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.MonitorWorker;

/**
 * A segmental cardiac analysis.
 * <p/>
 * Implementing classes contain the quantification algorithms.
 * <p/>
 */
public interface SegmentalAnalysis
{
    /**
     * Interface fields are always public static final, so this name is one shared constant that
     * any class can reach through the interface. Implementations still supply their own name
     * through getAnalysisName. Per the doAnalysis contract, reportAnalysis is the point at which
     * stored results are reported.
     */
    public static final String SEGMENTAL_ANALYSIS_NAME = "Segmental Analysis"; // the name of the analysis

    /**
     * Gets the name of the analysis.
     *
     * @return the name as text.
     */
    public abstract String getAnalysisName();

    /**
     * Gets the description of the analysis.
     *
     * @return the description as text.
     */
    public abstract String getAnalysisDescription();

    /**
     * Do the analysis.
     * <p>
     * The doAnalysis() call may store results internally until the reportAnalysis() call is made.
     *
     * @param frame                      the parent frame.
     * @param dividers                   the now-defined RadialDividers, one for each slice.
     * @param endoEpicardiumSplitPercent the percentage of the way from the endocardium to the epicardium to split the analysis
     *                                   into endocardial and epicardial segments; if null, the whole myocardium will be analysed
     *                                   as one and no split will be made.
     * @param rois                       the ROIs used in the analysis.
     * @param inputImages                the input images for the analysis.
     * @param sliceMajor                 true if the images are in slice-major order.
     * @param totalNSlices               the total number of slices.
     * @param nCols                      the number of pixel columns.
     * @param nRows                      the number of pixel rows.
     * @param pixelXSize                 the pixel width.
     * @param pixelYSize                 the pixel height.
     * @param worker                     the action worker that is executing this method.
     */
    public void doAnalysis(final CardiacAnalysisFrame frame,
                           final RadialDivider[] dividers,
                           final Integer endoEpicardiumSplitPercent,
                           final ROI[][][] rois,
                           final ReadableImage[] inputImages,
                           final boolean sliceMajor,
                           final int totalNSlices,
                           final int nCols,
                           final int nRows,
                           final float pixelXSize,
                           final float pixelYSize,
                           final MonitorWorker worker);

    /**
     * Do any reporting of the analysis.
     *
     * @param frame the parent frame.
     */
    public abstract void reportAnalysis(CardiacAnalysisFrame frame);

} // end of SegmentalAnalysis interface
