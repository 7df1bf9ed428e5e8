package com.velsavia.math;

/**
 * A CardinalSplineOrder2, contains a collection of second-order B-splines.
 */
class CardinalSplineOrder2 extends CardinalSplineFunction
{
	/**
	 * Constructor.
	 *
	 * @param xMin the minimum x value to cover.
	 * @param xMax the maximum x value to cover.
	 * @param nBasisFunctions number of basis functions to use.
	 *
	 * @throws IllegalArgumentException if nBasisFunctions < 3
	 * @throws IllegalArgumentException if xMax < xMin
	 */
	CardinalSplineOrder2(final float xMin,
	                     final float xMax,
	                     final int nBasisFunctions)
		throws IllegalArgumentException
	{
		// All coefficients start at zero, so the spline is 0 everywhere until they are set or
		// fitted.
		this(xMin, xMax, new float[nBasisFunctions]);
	} // constructor

	/**
	 * Constructor.
	 *
	 * @param xMin the minimum x value to cover.
	 * @param xMax the maximum x value to cover.
	 * @param coeffs the amplitudes of the basis functions. coeffs.length indicates number of basis functions. Must be >= 3.
	 *
	 * @throws IllegalArgumentException if coeffs.length < 3
	 * @throws IllegalArgumentException if xMax < xMin
	 */
	CardinalSplineOrder2(final float xMin,
	                     final float xMax,
	                     final float[] coeffs)
		throws IllegalArgumentException
	{
		// Order 2 needs at least three coefficients. With exactly three over [0, 2], the bases are
		// placed at 0, 1 and 2.
		super(2, xMin, xMax, coeffs);
	} // constructor

} // CardinalSplineOrder2
