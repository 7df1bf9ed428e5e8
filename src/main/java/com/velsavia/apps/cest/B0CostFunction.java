package com.velsavia.apps.cest;

import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.math.ObjectiveFunction;

/**
 * An objective function to ask a spline interpolator how asymmetric a set of points is about a given x value.
 * <p>
 */
class B0CostFunction implements ObjectiveFunction
{
	// fields
	final NaturalCubicSpline interpolator;
	final double minX;         // minimum value of x
	final double maxX;         // maximum value of x
	final double step;         // step size for interpolation
	final int halfSteps;       // number of steps from mean to min/max value

	/**
	 * Constructor.
	 * @param x   the x-values of the data to be interpolated.
	 * @param y   the corresponding y-values of the data to be interpolated.
	 */
	B0CostFunction(final double[] x, final double[] y)
	{
		// A natural cubic spline through the measured Z-spectrum points.
		this.interpolator = NaturalCubicSpline.create(x, y);
		// determine the range of x values
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (double xVal: x)
		{
			if (xVal < min)
				min = xVal;
			if (xVal > max)
				max = xVal;
		}
		this.minX = min;
		this.maxX = max;

		// compute step size
		// we do this the rough way by finding the step size in the data.
		// assume that the data points are equally spaced
		this.step = (this.maxX - this.minX) / (double)(x.length - 1) / 10.0;
		// Reaches half the x span each side of the centre. This always equals 5*(n-1) samples, so
		// 11 offsets give 50.
		this.halfSteps = (int)((this.maxX - this.minX) / this.step / 2.0);

	} // constructor

	/**
	 * Get the number of variables to the cost function.
	 * <p>
	 *     This is always one for this class.
	 * </p>
	 * @return  one.
	 *
	 */
	@Override
	public int getNVars()
	{
		return 1;
	}

	/**
	 * Evaluate the cost function.
	 *
	 * @param p      the point where the function is to be evaluated. The array of x0 is [x], where
	 *               x represents the x shift in ppm.
	 * @param debug  ignored.
	 *
	 * @return the cost function result.
	 */
	@Override
	public float eval(final float[] p, final boolean debug)
	{
		final float xMean = p[0];
		double totalCost = 0.0;
		// step out from the mean to the minimum value
		double downField = xMean - this.step;
		double upField = xMean + this.step;
		// Sums squared differences of spline values at equal distances either side of xMean. A
		// spectrum symmetric about xMean costs zero.
		for (int stepIdx = 0; stepIdx < halfSteps; stepIdx++)
		{
			double upValue = this.interpolator.evaluate(upField);
			double downValue = this.interpolator.evaluate(downField);
			double difference = upValue - downValue;
			totalCost += difference * difference;
			downField -= this.step;
			upField += this.step;
		} // step out from mean

		return (float) totalCost;
	}

} // class B0CostFunction
