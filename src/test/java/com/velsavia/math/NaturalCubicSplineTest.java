/*
 * Checks that a natural cubic spline hits its five unevenly spaced knots, and that a two-knot
 * spline is the line y = x + 2, with slope 1, even outside its knots.
 */
package com.velsavia.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NaturalCubicSplineTest
{
	@Test
	void passesThroughItsKnotsAndReproducesAStraightLine()
	{
		final double[] xs = {0, 1, 2.5, 4, 7};
		final double[] ys = {1, 3, 0, 2, 5};
		final NaturalCubicSpline spline = NaturalCubicSpline.create(xs, ys);
		for (int i = 0; i < xs.length; i++)
			assertEquals(ys[i], spline.evaluate(xs[i]), 1e-9);

		final NaturalCubicSpline line = NaturalCubicSpline.create(new double[] {0, 4}, new double[] {2, 6});
		for (double x = -1; x <= 5; x += 0.25)
			assertEquals(x + 2, line.evaluate(x), 1e-9);
		assertEquals(1.0, line.slope(1.7), 1e-9);
	}
}
