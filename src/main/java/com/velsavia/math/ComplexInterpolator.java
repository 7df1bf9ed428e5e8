package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * A class to perform 1 dimensional function interpolation, using complex data, by cubic splines, with a given set of data points (xi, yi), where yi are complex numbers,
 * and where the xi are equally spaced independent variable values.
 *
<p>
 * A pair of cubic splines is built from the real and imaginary parts of the set of complex numbers.
 *
 */

public class ComplexInterpolator
{
	/**
	 * Cubic spline for the real parts of the complex numbers.
	 */
	private final CubicSpline real;

	/**
	 * Cubic spline for the imaginary parts of the complex numbers.
	 */
	private final CubicSpline imag;

	/**
	 * Constructs an interpolator for values at the whole numbers from 0 to n-1.
	 *
	 * @param complexs The values as an array of complex numbers. There is assumed to be one value per whole number,
	 *                 from 0 to n-1. The array is indexed from 0 to n-1.
	 * @param periodic If true then the data is assumed to be periodic in x.
	 */
	public ComplexInterpolator(final DoubleComplex[] complexs,
									   final boolean periodic)
	{
		// n values are placed at x = 0, 1, ..., n-1, so the spacing is exactly 1; for example, 5
		// values span 0 to 4.
		this(0.0, complexs.length-1, complexs, periodic);
	} // constructor


	/**
	 * Constructs an interpolator for values equally spaced between xMin and xMax.
	 * 
	 * @param xMin The minimum x value.
	 * @param xMax The maximum x value.
	 * @param complexs The values as an array of complex numbers.
	 * @param periodic If true then the data is assumed to be periodic in x.
	 */
	public ComplexInterpolator(final double xMin,
						   final double xMax,
						   final DoubleComplex[] complexs,
						   final boolean periodic)
	{
		// A cubic spline is linear in its data values, so splining the real and imaginary parts
		// separately gives the same curve as one complex spline.
		final double[] reals = new double[complexs.length];
		final double[] imags = new double[complexs.length];
		for (int i = 0; i < complexs.length; ++i)
		{
			// A null element throws a NullPointerException here, before either spline is built.
			reals[i] = complexs[i].getReal();
			imags[i] = complexs[i].getImag();
		} // for
		
		// Both splines use the same x range and periodic flag, so their knots line up at every x.
		this.real = new CubicSpline(xMin, xMax, reals, periodic);
		this.imag = new CubicSpline(xMin, xMax, imags, periodic);
	} // constructor


	/**
	 * Interpolates the given x data, using the cubic spline model.
	 *
	 * @param x the value at which to interpolate the data.
	 * @return the interpolated value.
	 */
	public DoubleComplex interpolate(final double x)
	{
		// Each part is evaluated at the same x and then recombined, so this returns a new object
		// on every call.
		return new DoubleComplex(this.real.interpolate(x), this.imag.interpolate(x));
	} // interpolate()


	/**
	 * Gets the derivative of the interpolated x data at the given x value.
	 *
	 * @param x the value at which to calculate the derivative.
	 *
	 * @return the derivative of the interpolated function at x.
	 */
	public DoubleComplex derivative(final double x)
	{
		return new DoubleComplex(this.real.slope(x), this.imag.slope(x));
	} // derivative()


	/**
	 * Gets the second derivative of the interpolated x data at the given x value.
	 *
	 * @param x the value at which to calculate the second derivative.
	 *
	 * @return the second derivative of the interpolated function at x.
	 */
	public DoubleComplex secondDerivative(double x)
	{
		return new DoubleComplex(this.real.secondDerivative(x), this.imag.secondDerivative(x));
	} // secondDerivative()

} // ComplexInterpolator class
