package com.velsavia.math;

/**
 * Basis function for a cubic B-spline.
 */
class CubicBSpline extends BasisFunction
{
	/**
	 * Constructor.
	 *
	 * @param value  coefficient of this basis function.
	 * @param offset the centre of this basis function.
	 * @param scale  scaling factor to apply to the x-axis.
	 */
	CubicBSpline(final float value, final float offset, final float scale)
	{
		// Shifting the offset back by two scale units puts the centre at local coordinate 2, which
		// toString reverses by adding 2*scale.
		super(value, offset - scale - scale, scale);
	}

	@Override
	float basisValue(float x)
	{
		float ax;

		// Support is the open interval (0, 4); the value peaks at 4/6 at x = 2 and is 1/6 at x = 1
		// and x = 3.
		if (x <= 0.0F || x >= 4.0F)
			return 0.0F;

		if (x <= 1.0F)
			return x*x*x/6.0F;

		if (x <= 2.0F)
		{
			x -= 1.0F;
			ax = x*x*x;
			return (-3.0F*ax + 3.0F*x*x + 3.0F*x + 1.0F)/6.0F;
		}
		if (x <= 3.0F)
		{
			x -= 2.0F;
			ax = x*x*x;
			return (3.0F*ax - 6.0F*x*x + 4.0F)/6.0F;
		}

		x -= 3.0F;

		ax = x*x*x;
		return (-ax + 3.0F*x*x - 3.0F*x + 1.0F)/6.0F;
	}

	@Override
	float basisDerivative(float x)
	{
		if (x <= 0.0F || x >= 4.0F)
			return 0.0F;

		if (x <= 1.0F)
			return x;

		if (x <= 2.0F)
			return -3.0F*(x - 1.0F) + 1.0F;

		if (x <= 3.0F)
			return 3.0F*(x - 2.0F) - 2.0F;

		return -(x - 3.0F) + 1.0F;
	}

	@Override
	public String toString()
	{
		return "Cubic B-spline centre=" + (offset + 2*scale) + " coeff=" + value;
	}
}
