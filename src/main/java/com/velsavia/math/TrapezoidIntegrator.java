package com.velsavia.math;

/**
 * A class for integrating functions by the trapezoid rule.
 */
public class TrapezoidIntegrator
{
	/**
	 * Integrates a function by the trapezoid rule.
	 *
	 * @param function	an array representing the function to integrate.
	 *                  Function values assumed to be at uniform bin centres
	 * @param zStepSize the spacing between samples
	 * @return the integral of the function over its samples multiplied by <code>zStepSize</code>
	 */
	public static double integrate(final float[] function,
																 final float zStepSize)
	{
		// Widened to double so the sum accumulates in double precision.
		final double[] doubleFunction = new double[function.length];
		for (int j = 0; j < function.length; j++)
			doubleFunction[j] = function[j];

		return integrate(doubleFunction, zStepSize);
	} // integrate()

	/**
	 * Integrates a function by the trapezoid rule.
	 *
	 * @param function	an array representing the function to integrate.
	 *                  Function values assumed to be at uniform bin centres.
	 * @param zStepSize the spacing between samples
	 * @return the integral of the function over its samples multiplied by <code>zStepSize</code>
	 */
	public static double integrate(final double[] function,
																 final float zStepSize)
	{
		final int nz = function.length; // number of function samples
		double integral;

		// Fewer than two samples, including an empty array, gives 0.
		if (nz > 1)
		{
			integral = function[0] / 2;                 // first and last terms are half-weighted
			for (int z = 1; z < nz - 1; z++)
				integral += function[z];
			integral += function[nz - 1] / 2;
			// Example: samples 1, 2, 3 with step 0.5 give (0.5 + 2 + 1.5) * 0.5 = 2.0.
			integral *= zStepSize;
		}
		else
			integral = 0.0;

		return integral;
	} // integrate()

} // class TrapezoidIntegrator
