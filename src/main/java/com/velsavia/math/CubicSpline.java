package com.velsavia.math;

/**
 * A cubic spline function with equally spaced knots.
 * Supports both periodic and non-periodic splines.
 */
public class CubicSpline
{
	/**
	 * The number of points.
	 */
	private final int pointCount;

	/**
	 * Boundary for x axis.
	 */
	private final double xMin, xMax;

	/**
	 * The spacing between points on the x axis.
	 */
	private final double step;

	/**
	 * Values of the function.
	 */
	private final double[] values;

	/**
	 * The second derivatives.
	 */
	private final double[] secondDerivatives;

	/**
	 * Flag to indicate that this is a periodic spline.
	 */
	private final boolean periodic;

	/**
	 * Initialises a periodic or natural cubic spline from a specified array of values.
	 *
	 * @param xMin     the minimum in the x axis.
	 * @param xMax     the maximum in the x axis.
	 * @param values   the values to pass through.
	 * @param periodic true if the spline is to be periodic.
	 */
	public CubicSpline(final double xMin,
					   final double xMax,
					   final float[] values,
					   final boolean periodic)
	{
		this(xMin, xMax, toDoubles(values), periodic);
	}

	/**
	 * Converts an array to an array of doubles.
	 *
	 * @param floats the input array.
	 * @return the corresponding double[].
	 */
	private static double[] toDoubles(final float[] floats)
	{
		double[] result = new double[floats.length];

		for (int i = 0; i < floats.length; i++)
			result[i] = floats[i];

		return result;
	}

	/**
	 * Initialises a periodic or natural cubic spline from a specified array of values.
	 *
	 * @param xMin     the minimum in the x axis.
	 * @param xMax     the maximum in the x axis.
	 * @param values   the values to pass through.
	 * @param periodic true if the spline is to be periodic.
	 */
	public CubicSpline(double xMin,
					   double xMax,
					   double[] values,
					   final boolean periodic)
	{
		// see if we have to fabricate a third value
		if (values.length == 1 && xMin == xMax)
		{
			// A single value with xMin == xMax becomes three equal values over [xMin - 1, xMax +
			// 1], giving step 1. A single value with xMin != xMax is not padded and fails the
			// minimum-count check below.
			final double[] temp = new double[3];
			temp[0] = temp[1] = temp[2] = values[0];
			values = temp;
			xMin -= 1.0;
			xMax += 1.0;
		}
		if (values.length == 2)
		{
			final double deltaX = xMax - xMin;
			if (periodic)
			{
				// The pair is repeated and the range extended by two spacings, so the step stays
				// deltaX. Example: {a, b} on [0, 1] becomes {a, b, a, b} on [0, 3], step 1.
				final double[] temp = new double[4];
				temp[0] = values[0];
				temp[1] = values[1];
				temp[2] = values[0];
				temp[3] = values[1];
				values = temp;
				xMax += 2.0 * deltaX;
			}
			else
			{ // add a third point to the end
				// The third point continues the straight line at the same spacing. Example: {2, 5}
				// on [0, 1] becomes {2, 5, 8} on [0, 2].
				double deltaY = values[1] - values[0];
				final double[] temp = new double[3];
				temp[0] = values[0];
				temp[1] = values[1];
				temp[2] = values[1] + deltaY;
				values = temp;
				xMax += deltaX;
			}
		}

		// prepare values
		int pointStart = 0; // used for periodic splines
		if (periodic)
		{
			if (values.length < 2)
				throw new IllegalArgumentException("a minimum of two data points is needed");

			// Periodic splines carry two guard points at each end, with the given values stored
			// from index 2.
			this.pointCount = values.length + 4;
			pointStart = 2;
		}
		else
		{ // natural spline
			if (values.length < 3)
				throw new IllegalArgumentException("a minimum of three data points is needed");

			this.pointCount = values.length;
		}

		// Knots are equally spaced: n values span n - 1 steps.
		this.step = (xMax - xMin) / (values.length - 1);
		this.values = new double[this.pointCount];
		this.secondDerivatives = new double[this.pointCount];

		if (periodic)
		{
			// The stored range includes the guard points, two steps beyond each end.
			this.xMin = xMin - this.step - this.step;
			this.xMax = xMax + this.step + this.step;
		}
		else
		{
			this.xMin = xMin;
			this.xMax = xMax;
		}

		// Checked after any padding, so a single value with xMin == xMax never reaches this error.
		if (this.step <= 0)
			throw new IllegalArgumentException("abscissa maximum (" + xMax +
				") must be greater than minimum (" + xMin + ")");

		for (int valueCount = 0; valueCount < values.length; valueCount++)
			this.values[valueCount + pointStart] = values[valueCount];

		// Guard values wrap around. Example: inputs {a, b, c, d} are stored as {c, d, a, b, c, d,
		// a, b}.
		if (periodic)
		{
			// extend the end points, at one end ...
			this.values[1] = values[values.length - 1];
			this.values[0] = values[values.length - 2];

			// ... and at the other
			this.values[this.values.length - 2] = this.values[2];
			this.values[this.values.length - 1] = this.values[3];
		}

		this.computeSecondDerivatives();

		this.periodic = periodic;
	}

	/**
	 * Sets the values for the points the spline will pass through.
	 *
	 * @param values the values to pass through.
	 */
	public void setValues(double[] values)
	{
		// see if we have to fabricate a third value
		if (values.length == 1)
		{
			values = new double[] {values[0], values[0], values[0]};
		}

		// this.values keeps the length set by the constructor; this method does not resize it or
		// change xMin, xMax or step.
		if (values.length == 2)
		{
			if (this.periodic)
			{
				values = new double[] {values[0], values[1], values[0], values[1]};
			}
			else
			{ // add a third point to the end
				double deltaY = values[1] - values[0];
				this.values[0] = values[0];
				this.values[1] = values[1];
				this.values[2] = values[1] + deltaY;
			}
		}

		// prepare values
		int pointStart = 0; // used for periodic splines

		if (this.periodic)
		{
			// copy the end points across
			this.values[1] = values[values.length - 1];
			this.values[0] = values[values.length - 2];
			pointStart = 2;
		}

		for (int valueCount = 0; valueCount < values.length; valueCount++)
			this.values[valueCount + pointStart] = values[valueCount];

		if (this.periodic)
		{
			// copy the end points across at the other end
			this.values[this.values.length - 2] = this.values[2];
			this.values[this.values.length - 1] = this.values[3];
		}

		this.computeSecondDerivatives();
	}

	/**
	 * Computes the second derivatives.
	 */
	private void computeSecondDerivatives()
	{
		final double[] u = new double[this.pointCount];
		this.secondDerivatives[0] = 0.0;
		u[0] = 0.0;
		// The same tridiagonal solve as for uneven knots, with the left fraction fixed at 0.5 and
		// the span xs[i+1] - xs[i-1] equal to 2 * step.
		for (int point = 1; point <= this.pointCount - 2; point++)
		{
			double temp = 0.5 * this.secondDerivatives[point - 1] + 2.0;
			this.secondDerivatives[point] = -0.5 / temp;
			u[point] = (this.values[point + 1] - this.values[point]) / this.step -
				(this.values[point] - this.values[point - 1]) / this.step;
			u[point] = (6.0 * u[point] / (2.0 * this.step) - 0.5 * u[point - 1]) / temp;
		}
		// All zero gives the natural end condition, so the last second derivative is zero.
		// Periodic splines use the same condition, applied at the outer guard points.
		double temp3 = 0.0, temp4 = 0.0, temp5 = 0.0;
		this.secondDerivatives[this.pointCount - 1] = (temp3 - temp4 * u[this.pointCount - 2]) /
			(temp4 * this.secondDerivatives[this.pointCount - 2] + 1.0);
		for (int point = this.pointCount - 2; point >= 0; point--)
		{
			this.secondDerivatives[point] = this.secondDerivatives[point] * this.secondDerivatives[point + 1] + u[point];
		}
	}

	/**
	 * Interpolate the spline function.
	 *
	 * @param newXSingle the abscissa to evaluate the function at.
	 * @return the value of the spline function.
	 */
	public double interpolate(double newXSingle)
	{
		// Outside the range the spline continues linearly along the slope at the nearest end.
		if (newXSingle <= this.xMin)
		{
			double tan = this.slope(this.xMin);
			double t = newXSingle - this.xMin;
			return this.values[0] + tan * t;
		}
		else if (newXSingle >= this.xMax)
		{
			double tan = this.slope(this.xMax);
			double t = newXSingle - this.xMax;
			return this.values[this.pointCount - 1] + tan * t;
		}
		else
		{
			int lowPoint;
			lowPoint = (int) StrictMath.floor((newXSingle - this.xMin) / this.step);
			int highPoint = lowPoint + 1;
			// temp2 and temp3 are the linear weights of the low and high knots and sum to 1.
			double temp2 = (this.xMin + highPoint * this.step - newXSingle) / this.step;
			double temp3 = (newXSingle - (this.xMin + lowPoint * this.step)) / this.step;
			return temp2 * this.values[lowPoint] + temp3 * this.values[highPoint] +
				((temp2 * temp2 * temp2 - temp2) * this.secondDerivatives[lowPoint] +
					(temp3 * temp3 * temp3 - temp3) * this.secondDerivatives[highPoint]) *
					(this.step * this.step) / 6.0;
		}
	}

	/**
	 * Computes the first derivative (slope) of the spline at a specified abscissa.
	 * Outside the range of the x axis, the slope at the nearest boundary is returned.
	 *
	 * @param newXSingle the abscissa to evaluate the slope at.
	 * @return the slope of the spline at the abscissa.
	 */
	public double slope(double newXSingle)
	{
		if (newXSingle < this.xMin)
			return this.slope(this.xMin);

		if (newXSingle > this.xMax)
			return this.slope(this.xMax);

		int lowPoint = (int) StrictMath.floor((newXSingle - this.xMin) / this.step);
		int highPoint = lowPoint + 1;

		// At x == xMax the floor lands on the last knot, so the last interval is used instead.
		// Example: 5 points and x = xMax give lowPoint 4, shifted to 3, with temp1 = step.
		if (highPoint == this.secondDerivatives.length)
		{
			highPoint--;
			lowPoint--;
		}

		double temp1 = newXSingle - (this.xMin + lowPoint * this.step);
		return (this.secondDerivatives[highPoint] - this.secondDerivatives[lowPoint]) * temp1 * temp1 / 2.0 /
			this.step + this.secondDerivatives[lowPoint] * temp1 + (this.values[highPoint] - this.values[lowPoint]) /
			this.step - (2.0 * this.step * this.secondDerivatives[lowPoint] + this.step * this.secondDerivatives[highPoint]) / 6.0;
	}

	/**
	 * Second derivative of the spline function at a specified abscissa.
	 * Zero is returned at or outside the range of the x axis.
	 *
	 * @param x the abscissa to evaluate the second derivative at.
	 * @return the second derivative of the spline function at the abscissa x.
	 */
	public double secondDerivative(double x)
	{
		// Zero at or beyond the ends, matching the linear extrapolation; inside, second
		// derivatives are interpolated linearly.
		if (x <= this.xMin) return 0.0;
		if (x >= this.xMax) return 0.0;

		int klo = (int) StrictMath.floor((x - this.xMin) / this.step);
		int khi = klo + 1;
		double t = x - (this.xMin + klo * this.step);
		return (this.secondDerivatives[khi] - this.secondDerivatives[klo]) * t / this.step + this.secondDerivatives[klo];
	}

}
