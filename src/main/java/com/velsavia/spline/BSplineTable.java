package com.velsavia.spline;

/**
 * Shared B-spline basis functions of the orders (degrees) 0 to {@link #MAX_ORDER}, indexed by order.
 */
public final class BSplineTable
{
	/**
	 * The highest order held.
	 */
	public static final int MAX_ORDER = 9;

	/**
	 * The basis functions, indexed by order.
	 */
	public static final BSplineBasis[] bases = new BSplineBasis[MAX_ORDER + 1];
	static
	{
		for (int order = 0; order <= MAX_ORDER; order++)
			bases[order] = BSplineBasis.create(order);
	}

	private BSplineTable()
	{
	}
}
