package com.velsavia.apps.fitter;

import com.velsavia.math.ObjectiveFunction;

/**
 * Inversion recovery model residual function: the sum of squared differences
 * between the measurements and the model.
 */

class InversionRecoveryResidual
	implements ObjectiveFunction
{
	/** The times (TIs) of the input measurements. */
	final float[] times;

	/** The data points of the measurements. */
	final float[] measurements;

	/** The inversion recovery model. */
	final IRT1   model;

	/**
	 * Constructor.
	 * @param model 			the inversion recovery model.
	 * @param times			the times (TIs) of the input measurements.
	 * @param signal  	the data points of the measurements.
	 */
	InversionRecoveryResidual(final IRT1 model, final float[] times, final float[] signal)
	{
		this.model = model;
		this.times = times;
		this.measurements = signal;
	} // constructor

	/**
	 * Gets the number of variables used in this function.
	 *
	 * @return the number of variables used in this function.
	 */
	@Override
	public int getNVars()
	{
		// Two parameters, read as p[0] and p[1] in eval.
		return 2;
	} // getNVars

	/**
	 * Evaluate the residual function for this set of parameters.
	 *
	 * @param p Array of parameters for this function: M0, and T1.
	 * @param findGradient Calculate the gradient vector as well?
	 * @return the residual function value
	 */
	@Override
	public float eval(final float[] p, final boolean findGradient)
	{
		final float  m0 = p[0];
		final float  t1 = p[1];
		final int   n = this.times.length;
		// Accumulated in double and narrowed to float only on return.
		double sum = 0;
        double signalSq;

		for (int i = 0; i < n; i++)
		{
			// The model value per point is m0 * (1 - 2 exp(-time * p[1])). With absoluteValue a
			// negative value is flipped, so for m0 = 100 and an exponential of 1 the model gives
			// 100 rather than -100.
			signalSq = m0 * (1.0 - 2.0 * Math.exp(-this.times[i]*t1));
            if (this.model.absoluteValue && signalSq < 0.0)
            	signalSq *= -1.0;
			double diff = this.measurements[i] - signalSq;
			sum += diff * diff;
		} // for

		return (float)sum;
	} // eval()
} // class InversionRecoveryResidual
