package com.velsavia.math;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

/**
 * A class implementing polynomial fitting.
 */
public class PolynomialFit
{
    /** The number of points in the data set: must be > degree. */
    private final int nPoints;

    /** The number of coefficients, i.e. the number of basis functions. */
    private final int nCoeffs;

    /** The coefficients. */
    private final double[] coefficients;

    /** The covariance matrix of the polynomial coefficients: [order-of-var][order-of-var]. */
    private final double[][] covariance;

    /** Tolerance for unit test. */
    private final static double TOLERANCE = 0.001D;

    /**
     * Construct a PolynomialFit object for polynomial of a given degree to some given data.
     *
     * @param degree the degree of the polynomial (i.e. the highest power to which the
     *               independent variable should be raised).
     * @param x      the values of the independent variable.
     * @param y      the values of the dependent variable.
     * @param sigma  a set of standard deviations for the dependent parameter. It should be the same
     *               length as the number of points, and should be single positive values.
     * @throws NotFittedException       if there is a problem with the fit.
     * @throws InvalidArgumentException if one of the arguments is invalid.
     */
    public PolynomialFit(final int degree, final double[] x, final double[] y, final double[] sigma)
    throws NotFittedException, InvalidArgumentException
    {
        if (degree < 0)
            throw new InvalidArgumentException("polynomial degree must not be negative");

        this.nPoints = x.length;
        this.nCoeffs = degree + 1;

        // check that there are at least nCoeffs points
        if (this.nPoints - this.nCoeffs < 0)
            throw new IllegalArgumentException("the number of data points (" + this.nPoints +
                                                   ") must exceed the degree of the polynomial (" +
                                                   degree + ")");

        // set up the variances, and check validity of all the standard deviations
        double[] wInv = new double[this.nPoints];
        // sigma, like y, must have at least x.length elements. Every value must be strictly
        // positive, because it is later divided by.
        for (int i = 0; i < this.nPoints; i++)
        {
            if (sigma[i] <= (double)0.0F) // validity check
                throw new IllegalArgumentException("non-positive standard deviation for data point " +
                                                       (i + 1) + " (" + sigma[i] + ")");
            // Stores the variance, not sigma. The weight used later is 1/variance, e.g. sigma=0.5
            // gives 0.25 and a weight of 4.
            wInv[i] = sigma[i] * sigma[i];
        } // for all points

        // set up the basis functions.
        double[][] A = new double[this.nCoeffs][this.nPoints];
        // Row k of A holds x^k at each point, built from row k-1 by one multiplication. For
        // example, x=3 with degree 2 gives 1, 3, 9.
        for (int point = 0; point < this.nPoints; point++)
            A[0][point] = (double)1.0F; // the first coefficient is a constant
        for (int coeff = 1; coeff < this.nCoeffs; coeff++)
        {
            for (int point = 0; point < this.nPoints; point++)
            {
                // see Numerical Recipes in C, eqn 15.4.2
                A[coeff][point] = A[coeff - 1][point] * x[point];
            }
        } // for all basis functions

        // assign space for the optimised coefficients.
        this.coefficients = new double[this.nCoeffs];

        // now calculate the optimal coefficients for the basis functions.
        this.covariance = solve(A, y, this.coefficients, wInv);
    } // constructor

    /**
     * Get the coefficients of the polynomial.
     * <p>
     * This method may be used after an object has been constructed.
     *
     * @return the coefficients of the fitted polynomial, in increasing order of powers of the
     *         independent variable, i.e. elements 0, 1, 2...N correspond to the independent variable
     *         raised to the powers 0, 1, 2...N.
     */
    public double[] getCoefficients()
    {
        // Returns the internal array, so changes made by the caller alter later evaluate()
        // results.
        return this.coefficients;
    } // getCoefficients()

    /**
     * Get the covariance matrix of the fitted polynomial coefficients.
     * <p>
     * This method may be used after an object has been constructed.
     *
     * @return the covariance matrix of the fitted polynomial coefficients: covariance[i][j] represents
     *         the covariance for the ith and jth polynomial coefficients.  There are nCoeffs element
     *         along each of the two dimensions.
     */
    public double[][] getCovariance()
    {
        return this.covariance;
    } // getCovariance()

    /**
     * Evaluate the polynomial at a given position.
     * <p>
     * This will use the coefficients (previously calculated) evaluated at the point x
     * to calculate the y value of the polynomial.
     *
     * @param x the x value.
     * @return the corresponding y value.
     */
    public double evaluate(final double x)
    {
        // Sums coefficient[k]*x^k. For example, coefficients {2, 0, 1} at x=3 give 2 + 0 + 9 = 11.
        double y = (double)0.0F;
        double thisTerm = (double)1.0F;
        for (int coefficient = 0; coefficient < this.nCoeffs; coefficient++)
        {
            y += this.coefficients[coefficient] * thisTerm;
            thisTerm *= x;
        } // for all coeffs

        return y;
    } // evaluate()

    /**
     * A unit test for this class.
     * <p>
     * Fits some data values to successive order polynomials, and checks the fit of the highest order.
     */
    public static void test(final String[] args)
    {
        // fake some data
        double[] x = {(double)1.0F, (double)2.0F, (double)3.0F, (double)4.0F, (double)5.0F,
            (double)6.0F, (double)7.0F, (double)8.0F, (double)9.0F, (double)10.0F};

        double[] y = {5.1D, 0.2D, 0.15D, 1.26D, 5.32D,
            6.78D, 5.77D, 7.53D, 9.88D, 8.76D};

        double[] sigma = new double[x.length];
        java.util.Arrays.fill(sigma, (double)1.0F);

        double yf;
        System.out.println("Testing " + PolynomialFit.class.getSimpleName());
        try
        {

            // Degrees 0 to 9 are fitted to 10 points. Only degree 9, with 10 coefficients for 10
            // points, interpolates exactly, so only that fit is checked against TOLERANCE.
            for (int order = 0; order < x.length; order++)
            {
                System.out.print(PolynomialFit.class.getSimpleName() +
                                     ": fitting polynomial of degree " + order);
                PolynomialFit polyFit = new PolynomialFit(order, x, y, sigma);

                // check that we get a good fit for order = x.length - 1
                if (order == (x.length - 1))
                {
                    for (int i = 0; i < x.length; i++)
                    {
                        yf = polyFit.evaluate(x[i]);        // fitted y
                        if (java.lang.StrictMath.abs(yf - y[i]) > TOLERANCE)
                        {
                            System.out.println();
                            System.err.println(PolynomialFit.class.getSimpleName() +
                                                   ": ERROR: fitting failed to fit properly.");
                            System.err.println(PolynomialFit.class.getSimpleName() + ": y=" + y[i] + " fitted y=" + yf + ".");
                            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                        } // if not within tolerance
                    } // for
                } // if we are checking a good fit
                System.out.println(" ... done.");

            } // for order

        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println(PolynomialFit.class.getSimpleName() + " PASSED.");
        System.exit(ExitStatus.NORMAL.getStatus());
    } // test()

    /**
     * Solve the system of linear equations for given basis functions evaluated at each data point.
     * <p>
     * See Numerical Recipes, 2nd ed., eqn 15.4.11.
     * <p>
     * The returned matrix 'covariance' is the covariance matrix of the solution coefficients
     * (see Numerical Recipes eqn 15.4.19, except we are not dividing through by chi-sq and so
     * multiplying through by the square errors sigma[i]*sigma[i]).
     *
     * @param basis        the array of basis functions, evaluated at each data point.
     *                     It must be [order-of-var][data-point-no]. I.e. basis[i][j]
     *                     corresponds to the ith basis function (zero is the simple constant term)
     *                     evaluated at the jth data point.
     * @param y            the dependent variable to be fitted at each data point.
     * @param coefficients the parameters required, which are the coefficients of
     *                     each of these basis functions.
     * @param wInv         the array of variances (=sigma^2) of the dependent variable
     *                     at each data point.
     * @return the matrix of covariances for the coefficients.
     * @throws NotFittedException if the data could not be fitted to the given basis functions.
     */
    private static double[][] solve(final double[][] basis,
                                    final double[] y,
                                    final double[] coefficients,
                                    final double[] wInv)
    throws NotFittedException
    {
        final int nCoeffs = basis.length;      // number of coeffs
        final int nPoints = y.length;          // number of data points

        // this will be the matrix we need to invert, equivalent to 'alpha' in NR (eqn 15.4.9b)
        double[][] alpha = new double[nCoeffs][nCoeffs];

        // fill the arrays
        for (int coeff = 0; coeff < nCoeffs; coeff++)
        {
            // Each coefficient slot first holds beta[k] = sum of y*A[k]/sigma^2. This is the
            // right-hand side, which the solve below replaces with the fitted values.
            double sum = (double)0.0F;   // calculate the components of the beta vector (NR eq 15.4.11)

            for (int point = 0; point < nPoints; point++)
                sum += (y[point] * basis[coeff][point]) / wInv[point];

            coefficients[coeff] = sum; // this is the right hand side of eqn (15.4.11)
        }
        for (int i = 0; i < nCoeffs; i++)
        {
            for (int j = 0; j < nCoeffs; j++)
            {
                // alpha[i][j] = sum of A[i]*A[j]/sigma^2. It is symmetric, so storing it at [j][i]
                // gives the same matrix.
                double sum = (double)0.0F;         // now calculate the alpha array (NR eq.15.4.9b)

                for (int point = 0; point < nPoints; point++)
                    sum += basis[i][point] * basis[j][point] / wInv[point];

                alpha[j][i] = sum;    // alpha is symmetrical
            }
        }
        // solve the equations
        MatrixUtils.solve(alpha, coefficients);

        // alpha is returned after the solve and is kept by the caller as the covariance matrix.
        return alpha;

    } // solve()

} // class PolynomialFit
