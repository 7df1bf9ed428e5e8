package com.velsavia.math;

/**
 * A zero-order CardinalSplineFunction, contains a collection of zero-order B-splines.
 */
class CardinalSplineOrder0 extends CardinalSplineFunction
{
	/**
	 * Constructor.
	 *
	 * @param xMin the minimum x value to cover.
	 * @param xMax the maximum x value to cover.
	 * @param nBasisFunctions number of basis functions to use.
	 *
	 * @throws IllegalArgumentException if nBasisFunctions < 1
	 * @throws IllegalArgumentException if xMax < xMin
	 */
	CardinalSplineOrder0(final float xMin,
	                     final float xMax,
	                     final int nBasisFunctions)
		throws IllegalArgumentException
	{
		// The coefficients all start at zero. A negative count throws NegativeArraySizeException
		// before the range is checked.
		this(xMin, xMax, new float[nBasisFunctions]);
	} // constructor

	/**
	 * Constructor.
	 *
	 * @param xMin the minimum x value to cover.
	 * @param xMax the maximum x value to cover.
	 * @param coeffs the amplitudes of the basis functions. Length indicates number of basis functions. Must be >= 1.
	 *
	 * @throws IllegalArgumentException if nBasisFunctions < 1
	 * @throws IllegalArgumentException if xMax < xMin
	 */
	CardinalSplineOrder0(final float xMin,
	                     final float xMax,
	                     final float[] coeffs)
		throws IllegalArgumentException
	{
		// Order 0 accepts any count of one or more. A single box gets a spacing of twice the range
		// width and sits at the midpoint.
		super(0, xMin, xMax, coeffs);
	} // constructor

} // CardinalSplineOrder0
