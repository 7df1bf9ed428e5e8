package com.velsavia.spline;

/**
 * The centred B-spline basis function of a given order (polynomial degree).
 * <p>
 * The function of order n is not zero for |w| &lt; (n + 1) / 2, where it is made of n + 1 polynomial pieces, each of
 * degree n and one unit wide.
 */
public class BSplineBasis
{
	/**
	 * The order (degree) of the B-spline.
	 */
	private final int order;

	/**
	 * The polynomial coefficients of the pieces: coefficients[k][j] is the coefficient of u^(order - j) in piece k,
	 * where u (from 0 to 1) is the position within the piece, and piece k starts at w = k - (order + 1) / 2.
	 */
	private final double[][] coefficients;

	/**
	 * Constructs the basis function of an order.
	 *
	 * @param order the order (degree), 0 or more.
	 */
	private BSplineBasis(final int order)
	{
		this.order = order;
		this.coefficients = new double[order + 1][order + 1];
		// beta(w) = (1/n!) sum_{i=0}^{n+1} (-1)^i C(n+1, i) (w + (n+1)/2 - i)_+^n. Within piece k, with
		// w + (n+1)/2 = k + u, the terms with i <= k are non-zero: (k - i + u)^n.
		final double factorial = factorial(order);
		for (int k = 0; k <= order; k++)
		{
			for (int i = 0; i <= k; i++)
			{
				final double sign = (i % 2 == 0 ? 1.0 : -1.0) * binomial(order + 1, i) / factorial;
				final double a = k - i;
				// (a + u)^n = sum_p C(n, p) a^(n-p) u^p
				for (int p = 0; p <= order; p++)
					this.coefficients[k][order - p] += sign * binomial(order, p) * Math.pow(a, order - p);
			}
		}
	}

	/**
	 * Creates the basis function of an order.
	 *
	 * @param order the order (degree), 0 or more.
	 * @return the basis function.
	 */
	public static BSplineBasis create(final int order)
	{
		if (order < 0)
			throw new IllegalArgumentException("invalid B-spline order " + order);
		return new BSplineBasis(order);
	}

	/**
	 * Gets the order (degree) of this basis function.
	 */
	public int getOrder()
	{
		return this.order;
	}

	/**
	 * Evaluates the basis function.
	 *
	 * @param w the position, from the centre of the function.
	 * @return the value.
	 */
	public double evaluate(final double w)
	{
		final double x = w + (this.order + 1) / 2.0;
		if (x < 0.0 || x >= this.order + 1)
			return 0.0;
		final int k = (int) x;
		final double u = x - k;
		double value = 0.0;
		for (int j = 0; j <= this.order; j++)
			value = value * u + this.coefficients[k][j];
		return value;
	}

	/**
	 * Gets the polynomial coefficients of the pieces of this basis function: element [k][j] is the coefficient of
	 * u^(order - j) in piece k, where u (from 0 to 1) is the position within the piece.
	 *
	 * @return a copy of the coefficients.
	 */
	public double[][] getCoefficients()
	{
		final double[][] copy = new double[this.order + 1][];
		for (int k = 0; k <= this.order; k++)
			copy[k] = this.coefficients[k].clone();
		return copy;
	}

	private static double factorial(final int n)
	{
		double f = 1.0;
		for (int i = 2; i <= n; i++)
			f *= i;
		return f;
	}

	private static double binomial(final int n, final int k)
	{
		return factorial(n) / (factorial(k) * factorial(n - k));
	}
}
