package com.velsavia.math;

/**
 * Simple function of two variables for testing minimisation.  Defines a quadratic function:
 * <pre>
 *  z = a * x * x + b * y * y + c * x + d * y + e
 * </pre>
 * whose minimum (for positive a and b) lies at x = -c / (2a), y = -d / (2b).
 */
class BivariateQuadratic implements ObjectiveFunction
{
    /** a, b, c, d and e in the above equation. */
    final float a, b, c, d, e;

    /**
     * Construct a bivariate quadratic function.
     *
     * @param a coefficient of x-squared
     * @param b coefficient of y-squared
     * @param c coefficient of x
     * @param d coefficient of y
     * @param e constant term
     */
    BivariateQuadratic(float a,
                       float b,
                       float c,
                       float d,
                       float e)
    {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    } // constructor

    /**
     * @return 2 (function has two independent variables)
     */
    @Override
    public int getNVars()
    {
        return 2;
    }

    /**
     * Evaluate the value of the function given an array of 2 float arguments.
     *
     * @param p             an array with the values of x and y.
     * @param evalForTiming if true, each evaluation is printed.
     * @return the value of the function.
     */
    @Override
    public float eval(final float[] p,
                      final boolean evalForTiming)
    {
        final float x = p[0];
        final float y = p[1];
        final float z = a * x * x + b * y * y + c * x + d * y + e;
        if (evalForTiming)
            System.out.println("x=" + x + " y=" + y + " value=" + z);
        return z;
    } // eval()

} // class BivariateQuadratic
