package com.velsavia.math;

/**
 * A B-spline basis function of order 1.
 */
class ConstantBSpline extends BasisFunction
{
    /**
     * The constructor.
     *
     * @param coefficient the coefficient for the B-spline basis function.
     * @param centre      the centre of the basis function.
     * @param scale       the width of the basis function.
     */
    ConstantBSpline(final float coefficient,
                    final float centre,
                    final float scale)
    {
        // The base class is given the left edge, not the centre; e.g. centre 2 and scale 1 give an
        // offset of 1.5.
        super(coefficient, centre - 0.5f * scale, scale);
    }


    /**
     * Calculates the value of the basis function at point x, where x is in the range [0, 1].
     *
     * @param x the point at which the basis function is to be calculated.
     * @return the value of the basis function.
     */
    @Override
    float basisValue(final float x)
    {
        // Half-open [0, 1): at a shared knot only one of two adjacent splines is 1, so they never
        // overlap.
        if (x < 0.0f || x >= 1.0f)
            return 0.0f;
        else
            return 1.0f;
    }

    /**
     * Calculates the derivative of the basis function at point x; infinite at the step edges.
     *
     * @param x the point at which the derivative is to be calculated.
     * @return the derivative of the basis function.
     */
    @Override
    float basisDerivative(final float x)
    {
        // Exact equality only; any other point inside or outside the step has zero slope.
        if (x == 0.0f)
            return +Float.POSITIVE_INFINITY;
        else if (x == 1.0f)
            return Float.NEGATIVE_INFINITY;
        else
            return 0.0f;
    }

    /**
     * Returns a string representation of this basis function.
     *
     * @return a string representation of this basis function.
     */
    @Override
    public String toString()
    {
        // Recovers the centre from the stored left edge: offset + scale/2.
        return "Constant B-spline centre=" + (offset + 0.5 * scale) + " coeff=" + value;
    }

}
