package com.velsavia.dynamic;

/**
 * The result of fitting a {@link DynamicModel} to the time-series of one pixel or region: the
 * values of the model's variables, the RMS error of the fit and the fitted (or otherwise derived)
 * time-course.
 */
public abstract class DynamicResult {

    /**
     * The model that produced this result.
     */
    private final DynamicModel model;

    /**
     * The values of the model's variables, in the order of the model's variable names.
     */
    private final float[] fittedVarValues;

    /**
     * The RMS error in the fit of the data to the model.
     */
    private final float rmsError;

    /**
     * The fitted time-course, or null if there is none.
     */
    private final float[] fittedCurve;

    /**
     * Constructs a DynamicResult.
     *
     * @param model           the model that produced this result.
     * @param fittedVarValues the values of the model's variables, in the order of
     *                        {@link DynamicModel#getVarNames()}.
     * @param rmsError        the RMS error in the fit of the data to the model.
     * @param fittedCurve     the fitted time-course, or null if there is none.
     */
    public DynamicResult(final DynamicModel model,
                         final float[] fittedVarValues,
                         final float rmsError,
                         final float[] fittedCurve) {
        this.model = model;
        this.fittedVarValues = fittedVarValues;
        this.rmsError = rmsError;
        this.fittedCurve = fittedCurve;
    }

    /**
     * Gets the values of the model's variables.
     *
     * @return the fitted variable values, in the order of {@link #getVarNames()}.
     */
    public float[] getFittedVarValues() {
        return this.fittedVarValues;
    }

    /**
     * Gets the RMS error in the fit of the data to the model.
     *
     * @return the RMS error.
     */
    public float getRMSError() {
        return this.rmsError;
    }

    /**
     * Gets the fitted time-course.
     *
     * @return the fitted time-course, or null if there is none (e.g. for a failed fit).
     */
    public float[] getFittedCurve() {
        return this.fittedCurve;
    }

    /**
     * Gets the names of the model's variables.
     *
     * @return the variable names of the model that produced this result.
     */
    public String[] getVarNames() {
        return this.model.getVarNames();
    }

    /**
     * Gets the units of the model's variables.
     *
     * @return the variable units of the model that produced this result.
     */
    public String[] getVarUnits() {
        return this.model.getVarUnits();
    }

    /**
     * Gets a title for the result, for display.
     *
     * @return the result title.
     */
    public abstract String getResultTitle();

} // class DynamicResult
