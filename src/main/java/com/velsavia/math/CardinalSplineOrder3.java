package com.velsavia.math;

/**
 * A CardinalSplineOrder3, contains a collection of third-order B-splines.
 */
class CardinalSplineOrder3 extends CardinalSplineFunction
{
	/**
	 * Constructor.
	 *
	 * @param xMin the minimum x value to cover.
	 * @param xMax the maximum x value to cover.
	 * @param nBasisFunctions number of basis functions to use.
	 *
	 * @throws IllegalArgumentException if nBasisFunctions < 4
	 * @throws IllegalArgumentException if xMax < xMin
	 */
	CardinalSplineOrder3(final float xMin,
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
	 * @param coeffs the amplitudes of the basis functions. coeffs.length indicates number of basis functions. Must be >= 4.
	 *
	 * @throws IllegalArgumentException if coeffs.length < 4.
	 * @throws IllegalArgumentException if xMax < xMin
	 */
	CardinalSplineOrder3(final float xMin,
	                     final float xMax,
	                     final float[] coeffs)
		throws IllegalArgumentException
	{
		// Order 3 needs at least four coefficients. With four over [0, 3], the spacing is 1 and
		// each basis spans four spacings.
		super(3, xMin, xMax, coeffs);
	} // constructor

} // CardinalSplineOrder3
