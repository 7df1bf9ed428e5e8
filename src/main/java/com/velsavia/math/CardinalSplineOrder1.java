package com.velsavia.math;

/**
 * A first-order CardinalSplineFunction, contains a collection of first-order B-splines.
 */
class CardinalSplineOrder1 extends CardinalSplineFunction
{
	/**
	 * Constructor.
	 *
	 * @param xMin the minimum x value to cover.
	 * @param xMax the maximum x value to cover.
	 * @param nBasisFunctions number of basis functions to use.
	 *
	 * @throws IllegalArgumentException if nBasisFunctions < 2
	 * @throws IllegalArgumentException if xMax < xMin
	 */
	CardinalSplineOrder1(final float xMin,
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
	 * @param coeffs the amplitudes of the basis functions. coeffs.length indicates number of basis functions. Must be >= 2.
	 *
	 * @throws IllegalArgumentException if coeffs.length < 2
	 * @throws IllegalArgumentException if xMax < xMin
	 */
	CardinalSplineOrder1(final float xMin,
	                     final float xMax,
	                     final float[] coeffs)
		throws IllegalArgumentException
	{
		// Order 1 needs at least two coefficients, placed at xMin and xMax when there are exactly
		// two. Fewer make the base constructor throw IllegalArgumentException.
		super(1, xMin, xMax, coeffs);
	} // constructor

} // CardinalSplineOrder1
