package com.velsavia.math;

/**
 * A class implementing a Quadratic B-spline basis function.
 */
class QuadraticBSpline extends BasisFunction
{
    /**
     * Constructor - calculates the parameters of the quadratic B-spline basis function from the centre point and the spacing.
     *
     * @param value  the value/coefficient associated with this basis function.
     * @param centre the centre of the second order support of the B-spline.
     * @param scale  the scale of this basis function, in units of the basis function "spacing".
     */
    QuadraticBSpline(final float value, final float centre, final float scale)
    {
        // the centre of a second-order spline is 1.5 "units" from the origin
        super(value, centre - 1.5f * scale, scale);
    } // constructor

    /**
     * Evaluate the B-spline basis function at a given point.
     *
     * @param x the point where we want the value.
     * @return the value of the quadratic B-spline at the point requested.
     */
    @Override
    float basisValue(final float x)
    {
        // The support is the open interval (0, 3), so both endpoints return 0. The pieces join at
        // value 0.5 at x=1 and at x=2, and peak at 0.75 at x=1.5.
        if (x <= 0.0F || x >= 3.0F)
            return 0.0F;
        else if (x <= 1.0F)
            return x * x / 2.0F;
        // else x > 1
        else if (x <= 2.0F)
        {
            // x >1 and x <= 2
            float y = x - 1.0F;
            // -y^2 + y + 0.5 for y in (0, 1]. At y=0 and y=1 it gives 0.5, matching the outer
            // pieces.
            return y * -1.0F * y + y + 0.5F;
        }
        // else x > 2
        else
        {
            // x > 2 and x < 3
            float y = x - 2.0F;
            // Mirror image of the first piece: (1 - y)^2 / 2 falls from 0.5 to 0 as y goes towards
            // 1.
            return (1.0F - y) * (1.0F - y) / 2.0F;
        }
    } // basisValue

    /**
     * Get the second derivative of the B-spline basis function at a given point.
     *
     * @param x the point where we want the value.
     * @return the second derivative of this quadratic B-spline basis function at the point given.
     */
    @Override
    float basisDerivative(final float x)
    {
        // The second derivative is constant on each piece: 1, -2 and 1. These are the derivatives
        // of x^2/2, -y^2 + y + 0.5 and (1 - y)^2/2. They are in unscaled units of x.
        if (x <= 0.0F || x >= 3.0F)
            return 0.0F;
        else if (x <= 1.0F)
            return 1.0F;
        // else x > 1
        else if (x <= 2.0F)
            // x > 1 and x <= 2
            return -2.0F;
        else
            // x > 2 and x < 3
            return 1.0F;

    } // basisDerivative

    /**
     * Return a string representation of the B-spline basis function.
     * <p>
     * This will be a single line giving the centre and the coefficient of the basis function.
     *
     * @return a string description of the basis function.
     */
    @Override
    public String toString()
    {
        // Recovers the centre by undoing the constructor's shift. For example, offset 7 with scale
        // 2 gives centre 10.
        return "Quadratic B-spline centre=" + (offset + 1.5d * scale) + " coeff=" + value;
    } // toString()

} // class QuadraticBSpline
