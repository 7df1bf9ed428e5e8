package com.velsavia.math;

/**
 * Interpolates between a set of points by fixing the values of a function at discrete points, and linearly
 * interpolating between these points.
 */
public class LinearInterpolator extends TabulatedFunction
{
  /**
   * Creates a LinearInterpolator, handling the the case of <code>xs</code> and <code>ys</code> single-element arrays
   * correctly.
   *
   * @param xs the abscissa
   * @param ys the ordinates at the specified <code>xs</code>
   * @return the LinearInterpolator
   */
  public static LinearInterpolator create(final double[] xs,
                                                final double[] ys)
  {
    // A single point gives no edge slope, so a second point one unit to the right with the same
    // value is added, which makes f constant. Example: xs {3}, ys {7} gives 7 everywhere.
    if (xs.length == 1)
    {
    	double[] xs2 = new double[2];
    	double[] ys2 = new double[2];
			xs2[0] = xs[0];
			xs2[1] = xs[0] + 1.0;
			ys2[0] = ys[0];
			ys2[1] = ys[0];
			return new LinearInterpolator(xs2, ys2);
    }
    else
			return new LinearInterpolator(xs, ys);
	} // create()

  /* =============================================== Public methods =============================================== */

	/**
	 * Creates a LinearInterpolator from the specified abscissa and ordinates.
	 *
	 * @param xs the abscissa, in increasing value
	 * @param ys the ordinates at the specified <code>xs</code>
	 */
	public LinearInterpolator(final double[] xs,
														final double[] ys)
	{
		super(xs, ys);
	} // constructor

	/**
	 * Evaluates the function at the specified abscissa.
	 *
	 * @param x the abscissa specifying the location in the abscissa
	 * @return the value f(x)
	 */
	@Override
	public double evaluate(final double x)
	{
		// At x equal to xMin this gives exactly ys[0]. Beyond either end the slope of the end
		// segment is used, so at least two points with distinct xs are needed.
		if (x <= xMin)
		{
			// we're beyond the left hand edge, so linearly extrapolate
			final double slope = (ys[1] - ys[0]) / (xs[1] - xs[0]); // slope at left hand edge
			return ys[0] + (x - xMin) * slope;
		}
		else if (x >= xMax)
		{
			// we're beyond the right hand edge, so linearly extrapolate
			final double slope = (ys[size - 1] - ys[size - 2]) / (xs[size - 1] - xs[size - 2]); // slope at R edge
			return ys[size - 1] + (x - xMax) * slope;
		}
		else
		{
			/* find the interval containing x and interpolate within it */
			int i = findInterval(x);
			int velvetIdx = i + 1;
			final double xWidth = xs[velvetIdx] - xs[i];
			// t is the fraction of the way across the interval: 0 at xs[i], approaching 1 at the
			// next point.
			final double t = (x - xs[i]) / xWidth;
			final double yDelta = ys[velvetIdx] - ys[i];
			return ys[i] + t * yDelta;
		}
	} // evaluate()

} // class LinearInterpolator
