package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.math.NumericalPreferences;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * The one compartment perfusion model.
 * <p>
 * The data are fitted with the Tofts model, and the MTT is then calculated as
 * vd / F.
 */
public class OneCmptModel extends DCEMRIModel {
    public static final String RATE_UNIT = "ml/min/ml";

    /**
     * A string used to indicate this model in command line options.
     */
    private static final String optionSpecifier = "o";

    private final ToftsModel toftsModel;

    private static final double MINUTES_PER_SECOND = 0.01666666753590107;

    private static final double DEFAULT_FRACTION = 0.2;

    /**
     * Constructor, which sets important variables.
     */
    public OneCmptModel() {
        // Names and units are parallel arrays in result order: F, vd, MTT.
        super("1Cmpt",
              "one compartment perfusion model",
              new String[] {"F", "vd", "MTT"},
              new String[] {RATE_UNIT, "%", "s"});
        // Each OneCmptModel owns its own ToftsModel, which does the actual fitting.
        this.toftsModel = new ToftsModel();
    } // constructor

    /**
     * Static factory method to create a new OneCmptModel.
     */
    public static OneCmptModel newInstance() {
        return new OneCmptModel();
    } // newInstance()


    /**
     * Gets a string that can be used to specify this model on the command line.
     *
     * @return a short String used to specify this model on the command line.
     */
    @Override
    public String getOptionSpecifier() {
        return optionSpecifier;
    } // getOptionSpecifier()


    /**
     * Sets the Arterial Input Function to be used for modelling.
     *
     * @param aif               the Arterial Input Function to be used for modelling.
     * @param timeBetweenImages the time between each of the Ct images (s).
     * @see DCEMRIModel#setInputFunction(ArterialInputFunction, float)
     */
    @Override
    public void setInputFunction(final ArterialInputFunction aif,
                                 final float timeBetweenImages) {
        super.setInputFunction(aif, timeBetweenImages);
        // The inner Tofts model does the fit, so it must get the same AIF and frame spacing as
        // this model.
        this.toftsModel.setInputFunction(aif, timeBetweenImages);
    } // setInputFunction()


    /**
     * Does the fit to the data.
     *
     * @param Ct                  the tissue enhancement data.
     * @param truncatedFrames     passed on to the Tofts model fit.
     * @param steadyStates        passed on to the Tofts model fit.
     * @param sequenceDelay       passed on to the Tofts model fit.
     * @param autoCorrelationEstimate an estimate of the temporal autocorrelation in the data, or null.
     * @param monitorWorker       a MonitorWorker that can be checked to see whether the processing
     *                            should abort. May be null.
     * @return a result containing the fitted parameters.
     * @throws CancelledException      if the calculation was cancelled via the monitorWorker.
     */
    @Override
    public OneCompartmentResult fit(final float[] Ct,
                     final int truncatedFrames,
                     final int steadyStates,
                     final int sequenceDelay,
                     final AutoCorrelationEstimate autoCorrelationEstimate,
                     final MonitorWorker monitorWorker) throws CancelledException {
        ToftsModelResult toftsResult = this.toftsModel.fit(Ct, truncatedFrames, steadyStates, sequenceDelay, autoCorrelationEstimate, monitorWorker);
        float[] fittedVarValues = toftsResult.getFittedVarValues();
        // The first two Tofts values are taken as F (per minute) and the volume (%); MTT is derived
        // from them, in seconds.
        float f = fittedVarValues[0];
        float vp = fittedVarValues[1];
        float[] fittedCurve = toftsResult.getFittedCurve();
        // Only F > 0 with volume >= 0 is accepted. NaN fails both comparisons, and F > 0 keeps the
        // MTT division finite.
        if (!(f > 0.0f && vp >= 0.0f))
            if (NumericalPreferences.isNanOnFitFailure()) {
                // This overwrites the curve array returned by the Tofts result, not a copy made
                // here.
                Arrays.fill(fittedCurve, Float.NaN);
                return new OneCompartmentResult(Float.NaN, Float.NaN, Float.NaN, Float.NaN, fittedCurve);
            }
            else
                return new OneCompartmentResult(0f, 0f, 0f, 0f, fittedCurve);
        else
            return new OneCompartmentResult(f, vp, (float) (vp / 100.0 / f / MINUTES_PER_SECOND), toftsResult.getRMSError(), fittedCurve);
    } // fit() method

} // OneCmptModel class
