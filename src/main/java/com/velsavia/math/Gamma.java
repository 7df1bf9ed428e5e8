package com.velsavia.math;

/**
 * Gamma probability density distribution function.
 */
public abstract class Gamma
{
	/**
	 * Gets the Gamma probability density function.
	 *
	 * @param shape   the shape coefficient.
	 * @param rate    the rate coefficient (rate=1/scale).
	 * @param x       the value at which to evaluate.
	 */
	public static double gammaDensity (double shape, double rate, double x)
	{
		// Negative x returns 0 before the parameter check, so an invalid shape or rate gives 0
		// there, not NaN.
		if (x < 0.0)
			return 0.0;

		if (shape <= 0.0 || rate <= 0.0)
			return Double.NaN;

		// rate^shape * x^(shape-1) * exp(-rate*x) / Gamma(shape) is computed in log space, so a
		// large shape or rate does not overflow before the division.
		return Math.exp( (shape - 1) * Math.log(x) + shape * Math.log(rate) - rate * x - logGamma(shape) );
	} // gammaDensity

	/* Lanczos series coefficients */
	private final static double[] lanczosCoefficients =
	{
		76.18009172947146, -86.50532032941678, 24.01409824083091,
		-1.231739572450155, 0.001208650973866179, -0.000005395239384953
	};

	/**
	 * Get the log of the Gamma function.
	 */
	public static double logGamma(final double xx)
	{
		// Lanczos-series approximation, meant for positive xx, which is divided into the series
		// sum. logGamma(1) comes out close to 0.
		double x, gXX, temp, ser;

		x = xx;
		temp = x + 5.5;
		temp -= (x + 0.5) * Math.log(temp);
		ser = 1.000000000190015;
		// x runs from xx+1 to xx+6, one term per coefficient.
		for (int i = 0; i < 6; i++)
		{
			x += 1;
			ser += lanczosCoefficients[i] / x;
		}
		gXX = -temp + Math.log(2.5066282746310007 * ser / xx);
		return gXX;
	} // logGamma

  /**
   * Main function for unit tests. Writes the density for several shape and rate pairs to System.out.
   */
  public static void main(String[] args)
  {
    double[] aa = new double[]{1.0, 2.0, 3.0, 5.0, 9.0};
    double[] bb = new double[]{0.5, 0.5, 0.5, 1.0, 2.0};

    /* output each distribution followed by a separator line */
    for (int j = 0; j < aa.length; j++)
    {
      for (float x = 0.0f; x <= 20.0f; x += 0.1)
        System.out.println(Float.toString(x) + " " + Gamma.gammaDensity(aa[j], bb[j], x));

      System.out.println("&");
    }
  } // main
  
} // class Gamma
