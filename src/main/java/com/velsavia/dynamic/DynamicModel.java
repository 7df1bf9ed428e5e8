package com.velsavia.dynamic;

import com.velsavia.image.ColourMapping;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * An interface which any {@link DynamicModel} can expose.
 */
public interface DynamicModel {

    /**
     * Gets a name for the model which is used in the titles of output images and .csv files.
     */
    String getModelName();

    /**
     * Gets a description of the model which is used in graph labels etc.
     *
     * @return a short description of the model, in one or two words.
     */
    String getModelDescription();

    /**
     * Gets the names of the variable which this model produces.
     */
    String[] getVarNames();

    /**
     * Gets the units in which each variable is measured.
     */
    String[] getVarUnits();

    /**
     * Gets a colour mapping object for each image output by this model.
     */
    ColourMapping[] getVarColourMappings();

    /**
     * Checks whether the leastSquaresDiff array should be computed.
     *
     * @return <code>true</code> if the least squares diff will be output as an image.
     */
    boolean computesRMSDiff();

    /**
     * Returns true if auto-correlation should be corrected by the model.
     *
     * @return true if auto-correlation is to be corrected by the model.
     */
    boolean getCorrectAutoCorrelation();

    /**
     * Gets the time-interval between successive frames in the time-dependent data.
     *
     * @return the time interval between successive frames.
     */
    float getDt();

    /**
     * Check whether a Bonferonni correction has been specified.
     *
     * @return true if a Bonferonni correction has been specified.
     */
    boolean getDoBonferroni();

    /**
     * Sets the Bonferroni N value.
     *
     * @param bonferroniNValue the value of N to use in the Bonferroni correction.
     * @throws InvalidArgumentException if the Bonferroni N is invalid.
     */
    void setBonferroniN(final float bonferroniNValue) throws InvalidArgumentException;

    /**
     * Fits the model to the time-series of data at a given 2D image location.
     *
     * @param data      the time-series data to which the model will be fitted.
     * @param width     the width of the images, in pixels.
     * @param imgindx   the index of the image pixel plane to fit.
     * @param sliceindx index of the slice to be fitted.
     * @param acp       the autocorrelation parameters to be used, or <code>null</code>.
     * @param mwo       an optional {@link com.velsavia.util.MonitorWorker}
     *                  object for cancelling the fit
     *                  and monitoring progress.
     * @return a <code>DynamicResult</code> object comprising the results of the model fitting.
     * @throws NotFittedException if the fit fails for whatever reason.
     * @throws CancelledException if the fit is cancelled.
     */
    DynamicResult fit(float[] data,
                      int width,
                      int imgindx,
                      int sliceindx,
                      AutoCorrelationEstimate acp,
                      MonitorWorker mwo) throws NotFittedException, CancelledException;

} // DynamicModel class
