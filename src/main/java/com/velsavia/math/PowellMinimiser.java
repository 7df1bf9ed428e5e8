package com.velsavia.math;

import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

/**
 * A class for minimising a function using Powell's method.
 */
public class PowellMinimiser
{
    /** Default value for maximum number of iterations for minimisation of line functions. */
    public static final int DEFAULT_MAX_ITERATIONS = 5000;

    /** the maximum number of iterations allowed. */
    private int maxIterations = DEFAULT_MAX_ITERATIONS;

    // Common parameters for linmin
    /** Number of variables. */
    private int nVars;

    /** The point at which f() has been evaluated last. */
    public float[] point = null;

    /** Each row in the matrix gives a direction to be evaluated in. */
    public float[][] directions = null;

    /** The previous value of point[]. */
    public float[] previousPoint = null;

    /** A point to be extrapolated along the 'previous/current' direction. */
    public float[] extrapolatedPoint = null;

    /** The current line direction. */
    public float[] lineDirection = null;

    /** Tolerance for minimisation. */
    private float tolerance;

    /** Tolerance for line minimisation. */
    private float lineTolerance;

    /** The objective function. */
    private ObjectiveFunction function = null;

    /** A monitor, to allow cancellation to be intercepted. May be null. */
    private final MonitorWorker monitor;

    /** The twiddler. */
    Twiddler twiddler = null;

    /**
     * Constructs a PowellMinimiser object.
     *
     * @param function          the function to be minimised. Note that it must have ONE argument (pointer)
     *                          of type float[]. The result of the evaluation is a single float (the returned value).
     * @param startPoint        a point in n-dimensional space, defining the starting guess, where n is the number
     *                          of variables, that is the dimension of the function [i.e. the end point of vector r0
     *                          in Numerical Recipes, terminology].
     * @param initialDirections a matrix with n columns and n rows giving the initial set of linearly independent
     *                          directions to explore. [i.e. matrix xi, in Numerical Recipes' terminology].
     * @param tolerance         the tolerance - the minimiser will return when the fractional
     *                          change in values over one iteration is less than this value.
     * @param lineTolerance     the line tolerance, used when minimising along each line.
     * @param maxIterations     the maximum number of iterations allowed.
     * @throws InvalidArgumentException if the number of dimensions of startPoint does not agree with the
     *                                  number of points in initialDirections.
     */
    public PowellMinimiser(final ObjectiveFunction function,
                           final float[] startPoint,
                           final float[][] initialDirections,
                           final float tolerance,
                           final float lineTolerance,
                           final int maxIterations)
    throws InvalidArgumentException
    {
        this(function, startPoint, initialDirections, tolerance, lineTolerance, maxIterations, null, false);
    } // constructor

    /**
     * Constructs a PowellMinimiser object.
     *
     * @param function          the function to be minimised. Note that it must have ONE argument (pointer)
     *                          of type float[]. The result of the evaluation is a single float (the returned value).
     * @param startPoint        a point in n-dimensional space, defining the starting guess, where n is the number
     *                          of variables, that is the dimension of the function [i.e. the end point of vector r0
     *                          in Numerical Recipes, terminology].
     * @param initialDirections a matrix with n columns and n rows giving the initial set of linearly independent
     *                          directions to explore. [i.e. matrix xi, in Numerical Recipes' terminology].
     * @param tolerance         the tolerance - the minimiser will return when the fractional
     *                          change in values over one iteration is less than this value.
     * @param lineTolerance     the line tolerance, used when minimising along each line.
     * @param maxIterations     the maximum number of iterations allowed.
     * @param monitor           an optional monitor which allows cancellation to be intercepted.
     *                          Null for no interception.
     * @param useTwiddler       true if a twiddler should be used.
     * @throws InvalidArgumentException if the number of dimensions of startPoint does not agree with the
     *                                  number of points in initialDirections.
     */
    public PowellMinimiser(final ObjectiveFunction function,
                           final float[] startPoint,
                           final float[][] initialDirections,
                           final float tolerance,
                           final float lineTolerance,
                           final int maxIterations,
                           final MonitorWorker monitor,
                           final boolean useTwiddler)
    throws InvalidArgumentException
    {
        // The number of directions must equal the number of variables.
        if (startPoint.length != initialDirections.length)
            throw new InvalidArgumentException("number of variables in starting guess (" +
                                                   startPoint.length +
                                                   ") does not match the number of initial directions (" +
                                                   initialDirections.length + ")");
        this.nVars = startPoint.length;

        // check that if there are n vars, each initial direction also has n member data
        for (int row = 0; row < nVars; row++)
        {
            // Each direction must have one component per variable, so the matrix must be square.
            if (initialDirections[row].length != nVars)
                throw new InvalidArgumentException("the initialDirections matrix is not square");
        } // for each row

        // check that the number of variables in the initial function is the same as the
        // size of 'directions' and 'startPoint'

        if (function.getNVars() != nVars)
            throw new InvalidArgumentException("the function to be minimised is not a function of the correct number of variables");

        this.function = function;
        this.tolerance = tolerance;
        this.lineTolerance = lineTolerance;
        this.maxIterations = maxIterations;
        this.monitor = monitor;

        // set up the twiddler
        if (useTwiddler)
            this.twiddler = new Twiddler();

        // allocate storage
        this.point = new float[nVars];
        this.directions = new float[nVars][nVars];
        // Copies the inputs, so the caller's arrays are not changed. point and directions are
        // updated in place from here on.
        for (int row = 0; row < nVars; row++)
        {
            this.point[row] = startPoint[row];
            for (int col = 0; col < nVars; col++)
                this.directions[row][col] = initialDirections[row][col];
        }
        this.previousPoint = new float[nVars];
        this.extrapolatedPoint = new float[nVars];
        this.lineDirection = new float[nVars];
    } // constructor

    /**
     * Do the minimisation process.
     * <p>
     * On completion, the final point in parameter space is stored in the array point[].
     *
     * @return the point where the function achieves it minimum value. Note states of the minimiser
     *         are updated as the minimisation proceeds and so you should clone() the state to be able
     *         to use it independently of the minimisation itself.
     * @throws NotFittedException if the minimisation did not succeed after maxIteration
     *                            iterations.
     * @throws CancelledException if the user cancelled this operation.
     */
    public float[] minimise()
    throws NotFittedException, CancelledException
    {
        int nEval = 0;      // the number of evaluations

        try
        {
            float oldFux;       // the old function value

            float fux = function.eval(point, false);

            nEval++;

            // previousPoint holds the position at the start of each pass. It is needed to form the
            // average direction moved.
            for (int row = 0; row < nVars; row++)
                previousPoint[row] = point[row]; // save the original point for later use


            int iteration = 0;
            while (true)
            {
                // before starting a new loop, consolidate changes to point so that point[] is the
                // current guess that is the position of f[] minimum along each direction
                if (this.twiddler != null)
                    this.twiddler.twiddle();
                // A cancellation leaves through a CancelledException, and the finally block still
                // runs.
                if (this.monitor != null)
                    this.monitor.checkCancelled(); // may throw cancelled exception

                // store old function value
                oldFux = fux;
                // nBigDec and fre record which single direction gave the largest decrease in this
                // pass, and by how much. If nothing decreases, nBigDec stays 0.
                int nBigDec = 0;    // number of big decreases
                float fre = 0.0f;   // biggest decrease

                // cycle through N directions
                for (int iv = 0; iv < nVars; iv++)
                {

                    // get and load new direction
                    for (int row = 0; row < nVars; row++)
                        lineDirection[row] = directions[row][iv];

                    float lineStartFux = fux; // store value of fux before linmin() call

                    // use linmin to go to the minimum along this direction  (requires NVars)
                    fux = LineMinimiser.minimiseAlong(point,
                                                      lineDirection,
                                                      1.0f,
                                                      lineTolerance,
                                                      function,
                                                      false);

                    // Uses the absolute change, so a rise along a line counts like a fall.
                    if (StrictMath.abs(lineStartFux - fux) > fre) // test for big decrease
                    {
                        fre = StrictMath.abs(lineStartFux - fux);
                        nBigDec = iv;
                    }
                }

                // convergence test on the fractional change over this iteration
                if ((2.0d * java.lang.StrictMath.abs(oldFux - fux) <=
                    tolerance * (java.lang.StrictMath.abs(oldFux) + java.lang.StrictMath.abs(fux))) || (fux == 0.0f))
                {   // we're done!
                    // Converged when 2|old - new| <= tolerance*(|old| + |new|). For example,
                    // tolerance 1e-4, old 10 and new 9.9995 give 0.001 <= 0.0019999. A value of
                    // exactly zero also stops, because the relative test then needs old to be 0 as
                    // well. The live point array is returned.
                    return point;
                }

                // Checked after the convergence test, so a pass that converges still returns.
                // Counting from 0, maxIterations+1 passes run before this throws.
                if (iteration == maxIterations) // oops, we have gone too many iterations
                {
                    throw new NotFittedException("max. number of iterations (" + maxIterations +
                                                     ") exceeded in Powell.minimise()");
                }

                // otherwise, drop a new line

                // construct the extrapolated point and the average direction moved
                for (int i = 0; i < nVars; i++)
                {
                    // The extrapolated point is 2*P - P0, and the direction is P - P0. For
                    // example, P0=(0,0) and P=(1,2) give (3,4) and (1,2). previousPoint then
                    // becomes P for the next pass.
                    extrapolatedPoint[i] = 2.0f * point[i] - previousPoint[i];
                    lineDirection[i] = point[i] - previousPoint[i];
                    previousPoint[i] = point[i];
                }

                if (this.twiddler != null)
                    this.twiddler.twiddle();
                if (this.monitor != null)
                    this.monitor.checkCancelled(); // may throw cancelled exception

                // function value at extrapolated point
                float fux2 = function.eval(extrapolatedPoint, false);
                nEval++;

                // test if new direction is any good
                if ((fux2 < oldFux) && (2.0f * (oldFux - 2.0f * fux + fux2) * ((oldFux - fux) - fre) * ((oldFux - fux) - fre) -
                    fre * ((oldFux - fux2) * (oldFux - fux2)) < 0.0d))
                {
                    // This branch runs only when the extrapolated value is lower and Powell's test
                    // is negative. Then the average direction is worth adding to the set.
                    if (this.twiddler != null)
                        this.twiddler.twiddle();
                    fux = LineMinimiser.minimiseAlong(point, lineDirection, 1.0f, lineTolerance, function, false);
                    // The direction of largest decrease is dropped, the last direction is moved
                    // into its place, and the new average direction goes last. This keeps the
                    // count at nVars.
                    for (int i = 0; i < nVars; i++)
                    {
                        directions[i][nBigDec] = directions[i][nVars - 1];
                        directions[i][nVars - 1] = lineDirection[i];
                    }
                }

                // The count goes up even when the direction set was left unchanged.
                iteration++;

            } // while true

        }
        catch (InvalidArgumentException e)
        {
            // Any InvalidArgumentException raised during the search is reported as a failed fit.
            throw new NotFittedException(e.getMessage());
        }
        finally
        {
            // Runs on every exit path: return, cancellation and failure alike.
            if (this.twiddler != null)
                this.twiddler.done();
        }
    } // minimise()

    /**
     * Unit test.
     */
    public static void test(final String[] args)
    {
        // some dummy constants
        final float a = 0.951f;
        final float b = 0.750f;
        final float c = 0.250f;
        final float d = -0.375f;
        final float e = -6.1256f;

        System.out.println("Testing PowellMinimiser by minimising function:");
        System.out.println("z=" + a + "*x*x + " + b + "*y*y + " + c + "*x + " + d + "*y + " + e);

        BivariateQuadratic f = new BivariateQuadratic(a, b, c, d, e);

        // and set up a minimiser on the function
        float[] startPoint = {10.0f, -10.0f};
        float[][] initialDirections = {{1.0f, 0.0f}, {0.0f, 1.0f}};
        float tolerance = 1.0e-9f;
        float lineTolerance = 1.0e-9f;
        int maxIterations = 1000;

        try
        {
            // The identity directions search along x first, then along y.
            PowellMinimiser powell = new PowellMinimiser(f, startPoint, initialDirections, tolerance,
                                                         lineTolerance, maxIterations, null, false);
            float[] xOut = powell.minimise();

            System.out.println("Powell's method determines minimum to be at x=" + xOut[0] + ", y=" + xOut[1]);

            // The minimum of a*x^2 + b*y^2 + c*x + d*y + e is at x = -c/(2a) and y = -d/(2b), here
            // about -0.1314 and 0.25.
            System.out.println("Analytical solution is at           x=" + (-c / 2.0f / a) +
                                   ", y=" + (-d / 2.0f / b));
        }
        catch (CancelledException e1)
        {
            System.err.println("Minimisation failed: " + e1.getMessage());
        }
        catch (InvalidArgumentException e1)
        {
            System.err.println("Minimisation failed: " + e1.getMessage());
        }
        catch (NotFittedException e1)
        {
            System.err.println("Minimisation failed: " + e1.getMessage());
        }

    } // test()

} // class PowellMinimiser
