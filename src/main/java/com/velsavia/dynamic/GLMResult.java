package com.velsavia.dynamic;

/**
 * The result of fitting a {@link GLM} to the time-series of one pixel: the beta values of the
 * conditions, then a T and a p value for each contrast vector.
 */
class GLMResult extends DynamicResult {

    /**
     * Constructor.
     *
     * @param glm             the GLM that produced this result.
     * @param fittedVarValues the condition betas, then a (T, p) pair for each contrast vector.
     * @param fittedCurve     the fitted time-course.
     * @param rmsError        the RMS difference between the data and the fitted time-course.
     */
    GLMResult(final GLM glm,
              final float[] fittedVarValues,
              final float[] fittedCurve,
              final float rmsError) {
        super(glm, fittedVarValues, rmsError, fittedCurve);
    }

    /**
     * Get a title for display.
     *
     * @return the title string
     */
    @Override
    public String getResultTitle() {
        return "GLM";
    }

}
