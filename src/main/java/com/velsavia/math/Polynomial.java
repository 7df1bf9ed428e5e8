package com.velsavia.math;

import java.util.Arrays;

/**
 * A class representing a polynomial function.
 */
public class Polynomial implements GradientFunction, ObjectiveFunction
{
    /** The number of coefficients in the polynomial. */
    private final int size;

    /** The coefficients in the polynomial, in order of increasing power of the independent variable. */
    private final float[] coefficients;

    /**
     * Construct a polynomial with a given array of coefficients.
     * <p>
     * The array 'coefficients' should be in order of increasing power of the independent variable, starting
     * with the constant term. The size of the array determines the degree of the polynomial.
     *
     * @param coefficients the array of coefficients of the polynomial.
     */
    Polynomial(float[] coefficients)
    {
        this.size = coefficients.length;
        // The coefficients are copied, so later changes to the caller's array do not alter this
        // polynomial.
        this.coefficients = Arrays.copyOf(coefficients, coefficients.length);
    } // constructor

    /**
     * @return 1 (polynomial has a single, independent, variable).
     */
    @Override
    public int getNVars()
    {
        return 1;
    }

    /**
     * Evaluate the polynomial function.
     * <p>
     * The data array should have one element, which is the value of the independent variable.
     *
     * @param data a one-element array with the value of the independent variable.
     */
    @Override
    public float eval(final float[] data,
                      final boolean bigDerivatives)
    {
        if (data.length != 1)
            throw new IllegalArgumentException("expected 1 argument; got " + data.length);

        // Sums c[k]*x^k in double, building each power by repeated float multiplication. For
        // example, {1, 2, 3} at x=2 gives 1 + 4 + 12 = 17. An empty array gives 0.
        double result = 0.0d;
        float thisTerm = data[0];
        float varPower = 1.0f;
        for (int c = 0; c < this.size; c++)
        {
            result += this.coefficients[c] * varPower;
            varPower *= thisTerm;
        } // for c

        return (float)result;
    } // eval()

    /**
     * Evaluate the gradient of the polynomial function.
     * <p>
     * The first data array should have one element, which is the value of the independent variable.
     * The derivatives array should have one element, where the derivative will be stored.
     *
     * @param data        a one-element array with the value of the independent variable.
     * @param derivatives a one-element array where the derivative will be stored.
     * @param stepSizes   not used.
     * @param value       not used.
     */
    @Override
    public void evalGradient(final float[] data,
                             final float[] derivatives,
                             final float[] stepSizes,
                             final float value)
    {
        if (data.length != 1)
            throw new IllegalArgumentException("expected 1 argument; got " + data.length);
        if (derivatives.length != 1)
            throw new IllegalArgumentException("expected 1 derivative; got " + derivatives.length);

        double result = 0.0d;
        float thisTerm = data[0];
        float varPower = 1.0f;
        // Starts at c=1 because the constant term has zero derivative. varPower starts at x^0 so
        // that the c=1 term is c[1]. For example, {1, 2, 3} at x=2 gives 2 + 3*2*2 = 14. Fewer
        // than two coefficients give 0.
        for (int c = 1; c < this.size; c++)
        {
            result += this.coefficients[c] * varPower * c;
            varPower *= thisTerm;
        } // for c

        derivatives[0] = (float)result;
    } // evalGradient()

} // class Polynomial
