package com.velsavia.math;

import java.io.Serializable;

/**
 * A natural cubic spline that is constrained to pass through a specified array of data points
 * {@code (xs, ys)}, which may have double or single precision data.
 * A natural cubic spline has zero second derivative at {@code xs[0]} and {@code xs[size - 1]}.
 * The data points {@code xs} must be in ascending order.
 * <p>
 * Specify slopes at the boundaries of the spline using the {@link #setBoundarySlopes(double, double) setBoundarySlopes()}
 * method.
 * </p>
 * <p>
 * The spline must pass through a minimum of three points. If you only want to pass
 * through one or two points, then use the static {@link #create(double[] xs, double ys[]) create()} method, which
 * will fabricate a suitable third point for you.
 * </p>
 */
public class NaturalCubicSpline
	extends TabulatedFunction
	implements Serializable
{
	private final static long serialVersionUID = 42L;

	/**
	 * The second derivatives. Call {@link #getSecondDerivatives() getSecondDerivatives()} to obtain this.
	 */
	private double[] secondDerivatives = null;

	/**
	 * The derivative in the first order section at {@code this.xs[0]}.
	 * Set using {@link #setBoundarySlopes(double, double) setBoundarySlopes()}.
	 * If null, a second derivative of zero at the first abscissa is implicitly assumed.
	 */
	private Double startSlope = null;

	/**
	 * The derivative in the last order section at {@code this.xs[this.xs.length - 1]}.
	 * Set using {@link #setBoundarySlopes(double, double) setBoundarySlopes()}.
	 * If null, a second derivative of zero at the last abscissa is implicitly assumed.
	 */
	private Double endSlope = null;

	/**
	 * Creates a natural cubic spline that passes through the specified points.
	 *
	 * @param xs the x-axis points.
	 * @param ys the points to pass through.
	 * @return a new natural cubic spline in {@code (xs, ys)}.
	 */
	public static NaturalCubicSpline createFromFloats(final float[] xs, final float[] ys)
	{
		double[] xsDouble = new double[xs.length];
		double[] ysDouble = new double[ys.length];

		for (int i = 0; i < xs.length; i++)
			xsDouble[i] = xs[i];
		for (int i = 0; i < ys.length; i++)
			ysDouble[i] = ys[i];

		return create(xsDouble, ysDouble);
	}

	/**
	 * Creates a natural cubic spline that passes through the specified points.
	 *
	 * @param xs the x-axis points.
	 * @param ys the points to pass through.
	 * @return a new natural cubic spline in {@code (xs, ys)}.
	 */
	public static NaturalCubicSpline createMixed(final double[] xs, final float[] ys)
	{
		double[] ysDouble = new double[ys.length];

		for (int i = 0; i < ys.length; i++)
			ysDouble[i] = ys[i];

		return create(xs, ysDouble);
	}

	/**
	 * Creates a natural cubic spline that passes through the specified points.
	 *
	 * @param xs the x-axis points.
	 * @param ys the points to pass through.
	 * @return a new natural cubic spline in {@code (xs, ys)}.
	 */
	public static NaturalCubicSpline create(final double[] xs, final double[] ys)
	{
		// Fewer than three points are padded to three. One point gives a flat spline at x - 1, x,
		// x + 1; two points gain their midpoint, e.g. (0, 2) and (4, 6) add (2, 4), so the spline
		// is a straight line. Empty arrays run neither branch and yield three points all at (0,
		// 0).
		if (xs.length < 3)
		{ // fabricate three points
			double[] newXs = new double[3];
			double[] newYs = new double[3];
			if (xs.length == 1)
			{
				newXs[0] = xs[0] - 1.0;
				newXs[1] = xs[0];
				newXs[2] = xs[0] + 1.0;
				newYs[0] = ys[0];
				newYs[1] = ys[0];
				newYs[2] = ys[0];
			}
			else if (xs.length == 2)
			{
				newXs[0] = xs[0];
				newXs[1] = (xs[0] + xs[1]) / 2.0;
				newXs[2] = xs[1];
				newYs[0] = ys[0];
				newYs[1] = (ys[0] + ys[1]) / 2.0;
				newYs[2] = ys[1];
			}
			return new NaturalCubicSpline(newXs, newYs);
		}
		else
			return new NaturalCubicSpline(xs, ys);
	}

	/**
	 * Constructs a numerically-derived cubic spline from tabulated data. Use the
	 * static 'create' method when fewer than three points are available.
	 *
	 * @param xs x-axis abscissas
	 * @param ys tabulated function with an entry for each {@code xs}.
	 */
	protected NaturalCubicSpline(final double[] xs, final double[] ys)
	{
		super(xs, ys);
	}

	/**
	 * Sets the derivative of this spline at the left and right extrema, for
	 * use with {@link #evaluate(double) evaluate()}.
	 * <p>
	 * For natural cubic splines, the second derivative at the extrema is implicitly set to zero;
	 * use this method to set the slopes at the extrema instead.
	 * </p>
	 *
	 * @param startSlope slope in the first cubic at {@code this.xs[0]}.
	 * @param endSlope   slope in the last cubic at {@code this.xs[this.xs.length - 1]}.
	 */
	public void setBoundarySlopes(double startSlope, double endSlope)
	{
		// Once set, slopes cannot be cleared back to the natural end condition, since null is only
		// the initial state.
		this.startSlope = startSlope;
		this.endSlope = endSlope;
		secondDerivatives = null; // force recalculation on next usage
	}

	/**
	 * Gets the second derivatives of this spline.
	 *
	 * @return the second derivatives.
	 */
	public double[] getSecondDerivatives()
	{
		// Computed lazily and cached; the returned array is the internal one, so changes to it
		// alter later evaluations.
		if (secondDerivatives == null)
			computeSecondDerivatives();
		return secondDerivatives;
	}

	/**
	 * (Re)computes the second derivatives.
	 */
	private void computeSecondDerivatives()
	{
		double mu = 0.0,
			startP = 0.0,
			endP = 0.0,
			endMu = 0.0;

		// Tridiagonal solve in two passes: the forward sweep stores the decomposition factors in
		// secondDerivatives and the reduced right-hand side in u, and the final loop
		// back-substitutes.
		final double[] u = new double[this.size];
		this.secondDerivatives = new double[this.size];
		// Without a start slope the first second derivative is zero (natural end); with one, the
		// first row enforces that slope at xs[0].
		if (this.startSlope == null)
			u[0] = this.secondDerivatives[0] = 0.0;
		else
		{
			this.secondDerivatives[0] = -0.5;
			u[0] = (3.0 / (this.xs[1] - this.xs[0])) * ((this.ys[1] - this.ys[0]) / (this.xs[1] - this.xs[0]) - this.startSlope);
		}
		for (int i = 1; i <= this.size - 2; i++)
		{
			// mu is the fraction of the span xs[i-1]..xs[i+1] lying left of xs[i]; equal spacing
			// gives 0.5.
			mu = (this.xs[i] - this.xs[i - 1]) / (this.xs[i + 1] - this.xs[i - 1]);
			double p = mu * this.secondDerivatives[i - 1] + 2.0;
			this.secondDerivatives[i] = (mu - 1.0) / p;
			u[i] = (this.ys[i + 1] - this.ys[i]) / (this.xs[i + 1] - this.xs[i]) -
				(this.ys[i] - this.ys[i - 1]) / (this.xs[i] - this.xs[i - 1]);
			u[i] = (6.0 * u[i] / (this.xs[i + 1] - this.xs[i - 1]) - mu * u[i - 1]) / p;
		}
		double qEnd = 0.0, un = 0.0;
		// With no end slope, qEnd and un stay zero, so the last second derivative comes out as
		// zero.
		if (this.endSlope == null)
		{
			endMu = 0.0;
			qEnd = 0.0;
		}
		else
		{
			qEnd = 0.5;
			un = (3.0 / (this.xs[this.size - 1] - this.xs[this.size - 2])) *
				(this.endSlope - (this.ys[this.size - 1] - this.ys[this.size - 2]) / (this.xs[this.size - 1] - this.xs[this.size - 2]));
		}
		this.secondDerivatives[this.size - 1] = (un - qEnd * u[this.size - 2]) /
			(qEnd * this.secondDerivatives[this.size - 2] + 1.0);
		// Back-substitution must run from the end, since each value needs its right neighbour
		// already final.
		for (int i = this.size - 2; i >= 0; i--)
		{
			this.secondDerivatives[i] = this.secondDerivatives[i] * this.secondDerivatives[i + 1] + u[i];
		}
	}

	@Override
	public double evaluate(double newXSingle)
	{
		if (this.secondDerivatives == null)
			this.computeSecondDerivatives(); // see if we need to recompute the second derivatives

		double w4; // weighting between right-hand knot for newSingle
		double w3; // weighting between left-hand knot for newSingle

		// perform the interpolation
		if (newXSingle <= this.xMin)
		{
			// extrapolate using the first derivative
			final double firstDerivative = this.slope(this.xMin);

			double ey = firstDerivative * (newXSingle - this.xMin);
			return this.ys[0] + ey;
		}
		else if (newXSingle >= this.xMax)
		{
			// extrapolate using the last derivative
			final double lastDerivative = this.slope(this.xMax);

			double ey = lastDerivative * (newXSingle - this.xMax);
			return this.ys[this.size - 1] + ey;
		}
		else
		{ // newXSingle is between extrema
			int low;

			low = super.findInterval(newXSingle);
			int high = low + 1;
			double delX = this.xs[high] - this.xs[low];
			// w4 and w3 are linear weights summing to 1. Example: knots 1 and 3 with x = 1.5 give
			// w4 = 0.75 and w3 = 0.25.
			w4 = (this.xs[high] - newXSingle) / delX;
			w3 = (newXSingle - this.xs[low]) / delX;
			return w4 * this.ys[low] + w3 * this.ys[high] +
				((w4 * w4 * w4 - w4) * this.secondDerivatives[low] +
					(w3 * w3 * w3 - w3) * this.secondDerivatives[high]) *
					(delX * delX) / 6.0;
		}
	}

	/**
	 * Computes the first derivative of this natural cubic spline at the specified {@code newXSingle}.
	 *
	 * @param newXSingle the abscissa.
	 * @return the first derivative of this natural cubic spline.
	 */
	public double slope(double newXSingle)
	{
		if (this.secondDerivatives == null)
			this.computeSecondDerivatives(); // see if we need to recompute the second derivatives

		// The slope is clamped beyond the ends, matching the linear extrapolation in evaluate().
		if (newXSingle < this.xMin)
			return slope(this.xMin);

		if (newXSingle > this.xMax)
			return slope(this.xMax);

		final int low;
		low = super.findInterval(newXSingle);
		final int high = low + 1;
		final double delX = this.xs[high] - this.xs[low];
		double delX2 = newXSingle - this.xs[low];

		// Exact derivative of the cubic used by evaluate() on this interval, with delX2 the
		// distance from the left knot.
		return ((this.secondDerivatives[high] - this.secondDerivatives[low])) * delX2 * delX2 / 2.0 / delX +
			this.secondDerivatives[low] * delX2 +
			(this.ys[high] - this.ys[low]) / delX -
			((2.0 * delX * this.secondDerivatives[low] + delX * this.secondDerivatives[high])) / 6.0;

	}

	/**
	 * Computes the second derivative of this natural cubic spline at the specified {@code newXSingle}.
	 *
	 * @param newXSingle the abscissa.
	 * @return the second derivative of this natural cubic spline.
	 */
	public double secondDerivative(double newXSingle)
	{
		if (this.secondDerivatives == null)
			this.computeSecondDerivatives(); // see if we need to recompute the second derivatives

		// Zero outside the range matches the linear extrapolation; inside, second derivatives vary
		// linearly between knots.
		if (newXSingle < this.xMin)
			return 0.0;

		if (newXSingle > this.xMax)
			return 0.0;

		final int low;
		low = super.findInterval(newXSingle);
		final int high = low + 1;
		final double delX = this.xs[high] - this.xs[low];
		final double span = this.xs[high] - this.xs[low];
		final double frac = (newXSingle - this.xs[low]) / span;

		return (1.0 - frac) * this.secondDerivatives[low] + frac * this.secondDerivatives[high];

	}
}
