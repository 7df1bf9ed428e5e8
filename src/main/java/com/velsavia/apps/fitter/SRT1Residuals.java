package com.velsavia.apps.fitter;

import com.velsavia.math.ObjectiveFunction;

/**
 * An objective function for Saturation Recovery functions of the form
 * <pre>
 *     <b>y = A(1 - e<sup>-Rt</sup>)</b>
 * </pre>
 */
class SRT1Residuals implements ObjectiveFunction
{
    /**
     * times and signals are kept by reference and paired by index. signals must be at least as
     * long as times, or eval throws.
     */
    final float[] times;
    final float[] signals;
    final SRT1 function;

    /**
     * Instantiates an objective function for Saturation Recovery curves
     * of the form A(1 - e<sup>-Rt</sup>)
     *
     * @param function The function that will be applied in this Objective Function
     * @param times    the time values
     * @param signals  the signals at those times
     */
    SRT1Residuals(final SRT1 function, final float[] times, final float[] signals)
    {
        this.function = function;
        this.times = times;
        this.signals = signals;
    } // constructor


    /**
     * @return the number of variables in this function (=2).
     */
    @Override
    public int getNVars()
    {
        return 2;
    } // getNVars()


    /**
     * The objective function to be minimised when estimating A and R.
     *
     * @param params the parameters to evaluate the value of the objective function for.
     * @return the value of the objective function.
     */
    @Override
    public float eval(float[] params, boolean clipped)
    {
        // This returns the sum of squared residuals against A(1 - e^(-Rt)). params[0] is A and
        // params[1] is R, in units reciprocal to the times; clipped is not used. For example,
        // A=100, R=0.001 and t=1000 give a model value of 63.2, so a signal of 60 adds about 10.2.
        // Empty arrays give 0.
        float A = params[0];
        float R = params[1];
        int nPoints = this.times.length;

        // NB - we use Doubles internally to avoid losses in precision due to floating-point arithmetic
        double sumOfSquaredErrors = 0.0;
        for (int i = 0; i < nPoints; i++)
        { // for each data point
            // R·t is formed in float before widening to double for exp.
            double difference = (this.signals[i] - A * (1.0 - Math.exp(-R * this.times[i])));
            sumOfSquaredErrors += difference * difference;
        }
        return (float) sumOfSquaredErrors;

    } //eval()


} // class SRT1Residuals
