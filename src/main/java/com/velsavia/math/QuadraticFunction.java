package com.velsavia.math;

/**
 * Simple function of one variable for testing minimisation.  Defines a quadratic function:
 * <pre>
 *  f = a * x * x + b * x + c
 * </pre>
 */
class QuadraticFunction implements com.velsavia.math.ObjectiveFunction
{
    /** a, b and c in the above equation. */
    float a, b, c;

    /**
     * Construct a quadratic function.
     *
     * @param a coefficient of x-squared
     * @param b linear coefficient
     * @param c constant term
     */
    public QuadraticFunction(float a,
                             float b,
                             float c)
    {
        this.a = a;
        this.b = b;
        this.c = c;
    } // constructor

    /**
     * @return 1 (function has one independent variable)
     */
    @Override
    public int getNVars()
    {
        return 1;
    }

    /**
     * Evaluate the value of the function given an array of 1 float arguments.
     *
     * @param p an array with the the values of the function's independent variable.
     * @return the value of the function.
     */
    @Override
    public float eval(final float[] p,
                      final boolean evalForTiming)
    {
        // Only p[0] is read. Extra elements are ignored, and an empty array throws an
        // ArrayIndexOutOfBoundsException.
        float x = p[0];
        // When evalForTiming is true, every evaluation is printed.
        if (evalForTiming)
            System.out.println("x=" + x + " value=" + (a * x * x + b * x + c));
        // When a > 0, the minimum lies at x = -b/(2a). For example, a=1 and b=-4 give x=2.
        return (a * x * x + b * x + c);
    } // eval()

} // class QuadraticFunction
