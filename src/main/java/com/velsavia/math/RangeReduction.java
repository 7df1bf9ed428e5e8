package com.velsavia.math;

/**
 * Implements argument reduction to within Pi/2, splitting Pi/2 into three parts for extra precision.
 */
class RangeReduction
{
	/**
	 * The 'quadrant' of the input value.
	 */
	private final int quadrant;

	/**
	 * The reduced value.
	 */
	private final double reducedValue;

	/**
	 * The error in the reduced value.
	 */
	private final double reducedError;

	/**
	 * Constructor
	 * @param x the x value to be reduced.
	 */
	RangeReduction(final double x)
	{
		// x * 2/Pi
		final double pi2 = x * 0.6366197723675814;
		// The cast truncates towards zero, so n may be too large by one, and the loop steps it
		// down until the remainder is positive. x = 0 gives r = 0 at n = 0, which fails r > 0, so
		// the result is n = -1 with r ≈ π/2.
		int n = (int) pi2;
		for (;; --n)
		{
			double y = x;
			// π/2 is subtracted in three parts, largest first, so each partial product n·part
			// keeps full precision.
			double z = -n * 1.570796251296997;
			double r = y + z;
			// This recovers the rounding error lost in y + z; delta accumulates this error over
			// all three subtractions.
			double delta = -(r - y - z);
			y = -n * 7.549789948768648e-08;
			z = r;
			r = y + z;
			delta -= (r - z - y);
			y = -n * 6.123233995736766e-17;
			z = r;
			r = y + z;
			delta -= (r - z - y);

			if (r > 0)
			{
				this.quadrant = n;
				this.reducedValue = r;
				this.reducedError = delta;
				return;
			} // if
		} // for
	} // constructor


	/**
	 * Gets the 'quadrant' of the input value.
	 * @return the 'quadrant' of the input value.
	 */
	int getQuadrant()
	{
		return quadrant;
	} // getQuadrant()


	/**
	 * Gets the reduced value.
	 * @return the reduced value.
	 */
	double getReducedValue()
	{
		return reducedValue;
	} // getReducedValue()


	/**
	 * Gets the error in the reduced value.
	 * @return the error in the reduced value.
	 */
	double getReducedError()
	{
		return reducedError;
	} // getReducedError()

} // class RangeReduction
