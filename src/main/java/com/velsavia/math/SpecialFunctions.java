package com.velsavia.math;

/**
 * A class to house special functions.
 */
public class SpecialFunctions
{
	/** log(sqrt(pi)). */
	private final static double LOG_SQRT_PI = StrictMath.log(StrictMath.sqrt(StrictMath.PI));

	/** 1.0 / sqrt(pi). */
	private final static double INV_SQRT_PI = 1.0 / StrictMath.sqrt(StrictMath.PI);

	/** Use this clamp to avoid underflow errors for exponential functions. */
	public static final int EXP_LIMIT = 20;

	/**
	 * Evaluates a series in x built from erf and exponential terms, whose number of terms depends on k.
	 * @param x the value at which to evaluate.
	 * @param k determines the number of terms in the series.
	 * @return the series value at x, or 1 if x <= 0 or k < 1.
	 */
	public static double erfSeries(final double x, final int k)
	{
		if (x <= 0 || k < 1)
			return 1.0d;

		final double x_2 = 0.5 * x;
		// kdd is true for even k. Even k start from e and step n = 1, 2, ...; odd k start from the
		// erf term and step n = 0.5, 1.5, ... up to (k - 1) / 2. For k = 4 the result is e * (1 +
		// x / 2).
		final boolean kdd = (k & 1) == 0;
		final double e = k > 1 ? expClamped(-x_2) : 0;
		double w = kdd ? e : 2.0 * erf(-StrictMath.sqrt(x));
		if (k > 2)
		{
			double ret;
			double lw;
			final double kd = 0.5 * (k - 1.0);
			double n = (kdd ? 1.0 : 0.5);

			// Beyond x / 2 = 20, e is clamped to 0. Each term therefore combines the growth of
			// (x/2)^n and the decay exp(-x/2) into one exponent in log space.
			if (x_2 > EXP_LIMIT)
			{
				// calculate with logs
				double l = kdd ? 0.0 : LOG_SQRT_PI;
				final double lx = StrictMath.log(x_2);
				for (; n <= kd; ++n)
				{
					l = StrictMath.log(n) + l;
					lw = n * lx - x_2 - l;
					ret = expClamped(lw);

					w += ret;
				}
			}
			else
			{ // direct calculation
				double v = kdd ? 1.0 : INV_SQRT_PI / StrictMath.sqrt(x_2);
				ret = 0;
				for (; n <= kd; ++n)
				{
					v *= x_2 / n;
					ret += v;
				}
				w += e * ret;
			}
			return w;
		}
		else
			return w;
	} // erfSeries

	/**
	 * erf(x) function.
	 *
	 * @param x variable.
	 *
	 * @return function value.
	 */
	public static double erf(double x)
	{
		double ret, a = 6.0;
		if (x == 0.0)
			ret = 0.;
		else
		{
			double az = 0.5 * Math.abs(x);
			// For |x| >= 6 the value saturates at 1 before the final mapping.
			if (az >= (0.5 * a))
			{
				ret = 1.0;
			}
			else if (az < 1.)
			{
				a = az * az;
				ret = ((((((((0.000124818987 *
				  a - 0.001075204047) * a
				  + 0.005198775019) * a
				  - 0.019198292004) * a
				  + 0.059054035642) * a
				  - 0.151968751364) * a
				  + 0.319152932694) * a
				  - 0.5319230073) * a
				  + 0.797884560593) * az * 2.0;
			}
			else
			{
				az = az - 2.0;
				ret = (((((((((((((((-4.5255659e-05
				  * az + 0.00015252929) * az
				  - 1.9538132e-05) * az
				  - 0.000676904986) * az
				  + 0.001390604284) * az
				  - 0.00079462082) * az
				  - 0.002034254874) * az
				  + 0.006549791214) * az
				  - 0.010557625006) * az
				  + 0.011630447319) * az
				  - 0.009279453341) * az
				  + 0.005353579108) * az
				  - 0.002141268741) * az
				  + 0.000535310849) * az
				  + 0.999936657524));
			} // else
		} // else
		// This maps ret onto [0, 1]: x = 0 gives 0.5, large positive x gives 1 and large negative
		// x gives 0.
		if (x > 0)
			ret = (ret + 1.0) * 0.5;
		else
			ret = (1.0 - ret) * 0.5;

		return ret;
	} // erf

	/**
	 * Include a check to avoid underflow exceptions.
	 * @param y exponent.
	 * @return Math.exp(y) unless y is too large and negative.
	 */
	public static double expClamped(final double y)
	{
		// exp(-20) is about 2.1e-9, so any smaller result is returned as exactly 0.
		if (y < -EXP_LIMIT)
			return 0.0;
		else
			return Math.exp(y);
	} // expClamped

} // SpecialFunctions
