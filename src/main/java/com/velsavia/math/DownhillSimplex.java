package com.velsavia.math;

import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Performs multi-dimensional minimisation of a function F(x), using a Downhill Simplex method.
 *
<p>
 * The method requires only function evaluations, not derivatives.
 *
<p>
 * This class is not thread safe.
 */
public class DownhillSimplex
{
	/**
	 * The default maximum number of iterations.
	 */
	public static final int DEFAULT_MAX_ITERATIONS = 5000;

	/**
	 * Fraction of scaled set of factors used to create initial simplex.
	 */
	public static final float INITIAL_STEP_FRACTION = 0.01f;

	/**
	 * The ObjectiveFunction to be minimised.
	 */
	private ObjectiveFunction function = null;

	/**
	 * Iterations performed so far.
	 */
	int iterations = 0;

	/**
	 * The maximum number of iterations that we are prepared to do.
	 */
	private int maxIterations = DEFAULT_MAX_ITERATIONS;

	/**
	 * The number of parameters that the function takes.
	 */
	private int nVars;


	/**
	 * The simplex.
	 */
	public float[][] simplex = null;

	/**
	 * The function values at the simplex points.
	 */
	public float[] values = null;

	/**
	 * The tolerance required for convergence.
	 */
	private float tolerance;

	/**
	 * Optional monitor, checked for cancellation.
	 */
	private final MonitorWorker monitor;

	/**
	 * Optional progress display.
	 */
	Twiddler progress = null;

	/**
	 * The option to set the minimisation tolerance.
	 */
	public static final Option TOLERANCE_OPTION;


	/*
	 * Static block to set up the tolerance option.
	 */
	static
	{
		// OptionBuilder keeps its settings in static state, and create() consumes and resets that
		// state. These calls must therefore stay together and directly precede create().
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the fractional tolerance for convergence.");
		OptionBuilder.withLongOpt("ftol");
		OptionBuilder.withArgName("tol");
		OptionBuilder.withType(Float.valueOf(0));
		TOLERANCE_OPTION = OptionBuilder.create("l");
	}


	/**
	 * Constructs a DownhillSimplex object for solving the given ObjectiveFunction.
	 *
	 * @param function   The ObjectiveFunction that will be minimised. This must take float parameters.
	 * @param start      The starting guess. The array must have the same length as the scale parameter;
	 *                   and the ObjectiveFunction must accept this number of free parameters.
	 * @param scale      The range of values that each parameter might be expected to take. The length
	 *                   scale is used to set up an initial simplex in the process of minimisation.
	 *                   The array must have the same length as the initial parameter, and the ObjectiveFunction must accept this
	 *                   number of free parameters.
	 * @param tolerance  The fractional tolerance required for convergence.
	 * @param iterations The maximum number of iterations.
	 *
	 * @throws CancelledException       if the user cancelled the optimisation.
	 * @throws InvalidArgumentException if the number of free parameters in the starting guess or length scale
	 *                                  does not match the number of free parameters that the ObjectiveFunction accepts.
	 */
	public DownhillSimplex(ObjectiveFunction function,
								  float[] start,
								  float[] scale,
								  float tolerance,
								  int iterations)
			throws CancelledException, InvalidArgumentException
	{
		this(function, start, scale, tolerance, iterations, (MonitorWorker)null, false);
	} // DownhillSimplex Constructor 1


	/**
	 * Constructs a DownhillSimplex object for solving the given ObjectiveFunction.
	 *
	 * @param function     The ObjectiveFunction that will be minimized. This must take float parameters.
	 * @param start        The starting guess. The array must have the same length as the scale parameter;
	 *                     and the ObjectiveFunction must accept this number of free parameters.
	 * @param scale        The range of values that each parameter might be expected to take. The length
	 *                     scale is used to set up an initial simplex in the process of minimisation.
	 *                     The array must have the same length as the initial parameter, and the ObjectiveFunction must accept this
	 *                     number of free parameters.
	 * @param tolerance    The fractional tolerance required for convergence.
	 * @param iterations   The maximum number of iterations.
	 * @param monitor      a monitor worker which will be checked for cancellation during the minimisation.
	 * @param showProgress if true, display progress of minimisation.
	 *
	 * @throws CancelledException       if the user cancelled the optimisation.
	 * @throws InvalidArgumentException if the number of free parameters in the starting guess or length scale
	 *                                  does not match the number of free parameters that the ObjectiveFunction accepts.
	 */
	public DownhillSimplex(final ObjectiveFunction function,
								  final float[] start,
								  final float[] scale,
								  final float tolerance,
								  final int iterations,
								  final MonitorWorker monitor,
								  final boolean showProgress)
			throws CancelledException, InvalidArgumentException
	{
		// Both length checks throw before any function evaluation, so a mismatched function is
		// never called.
		if (start.length != scale.length)
			throw new InvalidArgumentException("number of variables in starting guess (" +
					start.length +
					") does not match the length scale (" +
					scale.length + ")");
		this.nVars = start.length;
		if (function.getNVars() != this.nVars)
			throw new InvalidArgumentException("the function to be minimised is not a function of the correct" +
					" number of variables (dimensionality=" + this.nVars + ", nVars=" + function.getNVars() + ")");
		this.function = function;
		this.tolerance = tolerance;
		this.maxIterations = iterations;
		this.monitor = monitor;
		if (showProgress)
			this.progress = new Twiddler();

		// A simplex in nVars dimensions needs nVars+1 vertices; for example, 2 variables give 3
		// rows of 2 coordinates.
		this.simplex = new float[this.nVars + 1][this.nVars];
		this.values = new float[this.nVars + 1];

		// set up the initial simplex

		// set the first row of the simplex to the initial guess
		for (int i = 0; i < this.nVars; ++i)
			this.simplex[0][i] = start[i];

		// evaluate the function at the initial guess
		if (this.progress != null)
			this.progress.twiddle();

		// The constructor makes nVars+1 evaluations. These are not added to iterations.
		this.values[0] = function.eval(this.simplex[0], true);

		/* now set up each parameter of the subsequent rows of the simplex to
		 * lie a small distance along each axis.
		 */
		for (int i = 1; i <= this.nVars; ++i)
		{
			for (int j = 0; j < this.nVars; ++j)
				this.simplex[i][j] = this.simplex[0][j];

			// note the scale is reduced by a factor of 100
			this.simplex[i][i - 1] += DownhillSimplex.INITIAL_STEP_FRACTION * scale[i - 1];

			// calculate the function value at this point
			if (this.progress != null)
				this.progress.twiddle();

			this.values[i] = function.eval(this.simplex[i], true);
		} // for

	} // DownhillSimplex Constructor 2


	/**
	 * Performs the optimisation.
	 *
	 * @return an array of the function parameters which gives the minimum.
	 *
	 * @throws NotFittedException if the maximum number of iterations was exceeded.
	 * @throws CancelledException if the user cancelled the operation.
	 */
	public float[] minimise()
			throws NotFittedException, CancelledException
	{
		// n is the number of vertices, one more than the number of variables.
		int n = this.nVars + 1;

		/* simplex is an n*m array, n=m+1, and a row is a vector in a
		 * dimension space.
		 * The steepest descent method moves points along the line
		 * defined by a
		 * point and the centroid of the simplex (the centroid of the
		 * other points).
		 * psum is the sum of the vectors, so that the centroid is at
		 * psum/(n-1)
		 */

		// find the sum of the simplex points
		float[] centroid = new float[this.nVars];

		// centroid holds the sum of each coordinate over all n vertices, not the mean. extrapolate
		// depends on this.
		for (int i = 0; i < this.nVars; ++i)
		{
			float sum = 0;
			for (int j = 0; j < n; ++j)
				sum += this.simplex[j][i];
			centroid[i] = sum;
		} // for

		if (this.progress != null)
			this.progress.twiddle();

		try
		{
			while (true)
			{
				if (this.monitor != null)
					this.monitor.checkCancelled();

				int bestIndx = 0; // lowest value indx

				// the next two indexes, one higher, one lower
				int nextWorstIndx;
				int worstIndx;

				// The first two vertices seed the worst and next-worst indices, so at least one
				// variable is needed or values[1] is out of range.
				if (this.values[0] > this.values[1])
				{
					worstIndx = 0;
					nextWorstIndx = 1;
				} // if
				else
				{
					worstIndx = 1;
					nextWorstIndx = 0;
				}

				for (int i = 0; i < n; ++i)
				{
					// Using <= means ties for the lowest value go to the later index.
					if (this.values[i] <= this.values[bestIndx])
						bestIndx = i;
					// When a new worst is found, the old worst becomes the next worst, so the two
					// indices stay distinct.
					if (this.values[i] > this.values[worstIndx])
					{
						nextWorstIndx = worstIndx;
						worstIndx = i;
					} // if
					else if ((this.values[i] > this.values[nextWorstIndx]) && (i != worstIndx))
						nextWorstIndx = i;
				} // for

				// calculate relative error
				float rtol =
						2.0f * Math.abs(this.values[worstIndx] - this.values[bestIndx]) /
								(Math.abs(this.values[worstIndx]) + Math.abs(this.values[bestIndx]));

				/* check to see if the simplex has converged, i.e. the fractional range
				 * of values so far is within the tolerance, or has become zero.
				 */
				if ((this.values[bestIndx] == 0.0) ||
						(this.values[worstIndx] == this.values[bestIndx]) ||
						(rtol <= this.tolerance))
				{
					// then simplex has converged

					// interchange values so that the best is first
					float val = this.values[bestIndx];
					// Convergence means the relative spread 2|worst-best|/(|worst|+|best|) is
					// within tolerance; for example, 1.0 and 1.001 give about 0.001. It also
					// counts as converged when best is zero or equals worst, which covers the 0/0
					// case that makes rtol NaN. Swapping the best vertex into row 0 puts the
					// minimum there. The returned array is that internal row, not a copy.
					this.values[bestIndx] = this.values[0];
					this.values[0] = val;

					// interchange corresponding values in the simplex matrix
					for (int j = 0; j < this.nVars; ++j)
					{
						val = this.simplex[bestIndx][j];
						this.simplex[bestIndx][j] = this.simplex[0][j];
						this.simplex[0][j] = val;
					} // for

					// return the array that is at the minimum
					return this.simplex[0];
				} // if

				// otherwise not converged yet

				if (this.iterations >= this.maxIterations)
					throw new NotFittedException("max. number of iterations (" + this.maxIterations +
							") exceeded in DownhillSimplex.minimise()");

				/* new iteration; guard against infinite loop by assuming it takes
				  * at least 2 function evaluations to move a point.
				  */
				this.iterations += 2;

				// Each pass adds 2 to iterations. A pass that only reflects then subtracts 1, and
				// a shrink adds nVars more, so the count approximates function evaluations.
				if (this.progress != null)
					this.progress.twiddle();

				/* Extrapolate by a factor -1 through the face of the simplex
				 * across from the high point, i.e. reflect the simplex from the
				 * high point.
				 */
				float newVal = DownhillSimplex.extrapolate(this.simplex,
						this.values,
						centroid,
						this.nVars,
						this.function,
						worstIndx,
						-1.0f);

				// Reflection beat the best vertex, so try going twice as far. The worst row now
				// holds the reflected point r, so this test point is 2r - c, where c is the
				// centroid of the others.
				if (newVal <= this.values[bestIndx])
				{
					if (this.progress != null)
						this.progress.twiddle();

					/* gives a new point better than the best point so far (lower)
					* so extrapolate by a factor 2 in the same direction.
					*/
					newVal = DownhillSimplex.extrapolate(this.simplex,
							this.values,
							centroid,
							this.nVars,
							this.function,
							worstIndx,
							2.0f);
				} // if
				else if (newVal >= this.values[nextWorstIndx])
				{
					// gives a point equal to or worse than the next worst point
					float saveVal = this.values[worstIndx];
					// saveVal is the worst row's value after the reflection, which may already
					// have replaced it. It must be read before the contraction overwrites it
					// again.
					if (this.progress != null)
						this.progress.twiddle();

					// so try a one dimensional contraction, contracting the simplex along
					// one dimension from the high point
					if ((newVal = DownhillSimplex.extrapolate(this.simplex,
							this.values,
							centroid,
							this.nVars,
							this.function,
							worstIndx,
							0.5f)) >= saveVal)
					{
						/* if it still gives a value worse than the high point, try
						* and contract the entire simplex about the best point, i.e.
						* reduce all dimensions in all points except the low point
						*/
						for (int i = 0; i < n; ++i)
						{
							// Every vertex except the best moves halfway towards the best.
							if (i != bestIndx)
							{
								for (int j = 0; j < this.nVars; ++j)
								{
									// centroid is used as scratch space for the moved vertex so it
									// can be passed to eval. Its sums are invalid until they are
									// recomputed after this loop.
									this.simplex[i][j] = centroid[j] =
											0.5f * (this.simplex[i][j] + this.simplex[bestIndx][j]);
								} // for

								if (this.progress != null)
									this.progress.twiddle();

								this.values[i] = function.eval(centroid, true);
							} // if
						} // for

						/* the entire simplex has been reduced by a factor 0.5, so
						* will require to do at least nVars extra function evaluations
						*/
						this.iterations += this.nVars;

						// so find the new sum of the simplex points
						for (int i = 0; i < this.nVars; ++i)
						{
							// The sums are rebuilt from scratch because the shrink loop overwrote
							// centroid.
							float sum = 0;
							for (int j = 0; j < n; ++j)
								sum += this.simplex[j][i];
							centroid[i] = sum;
						} // for
					} // if
					// else we got something that is at in between the next worst and the worst
				} // if
				else
					--this.iterations;
			} // while
		} // try
		finally
		{
			// The progress display is closed on convergence, on failure and on cancellation.
			if (this.progress != null)
				this.progress.done();
		} // finally
	} // minimise


	/**
	 * Gets the number of iterations that the last minimisation required.
   *
   * @return the number of iterations performed by the last minimisation.
	 */
	public int getIterations()
	{
		// iterations is never reset, so calling minimise() again on the same object adds to the
		// previous count.
		return this.iterations;
	} // getIterations()


	/**
	 * Extrapolate away from the given face of the simplex.
	 * <p>
	 * NB also updates "values" as well as centroid and simplex if it gives a better value than the current worst point.
	 *
	 * @param simplex      the simplex.
	 * @param values       the values at each point in the simplex.
	 * @param centroid     the sum of the points of the simplex.
	 * @param nVars        the number of free variables; one less than the number of rows in the simplex.
	 * @param function     the function to evaluate at the new point.
	 * @param worst        the index of the worst point in the simplex.
	 * @param extrapFactor the extrapolation factor to apply (normally -1, 2, or 0.5).
	 *
	 * @return the function value at the new point.
	 *
	 * @throws CancelledException if the user cancelled the operation.
	 */
	private static float extrapolate(final float[][] simplex,
																		final float[] values,
																		final float[] centroid,
																		final int nVars,
																		final ObjectiveFunction function,
																		final int worst,
																		final float extrapFactor)
			throws CancelledException
	{
		float[] testPoint = new float[nVars];

		// calculate an extrapolation factor over the face of the simplex
		float extrapFactor1 = (1.0f - extrapFactor) / nVars;
		// The test point is c(1-f) + w·f, where w is the worst row and c = (centroid - w)/nVars is
		// the centroid of the other rows. f = -1 gives the reflection 2c - w, f = 0.5 gives the
		// midpoint of c and w, and f = 2 gives 2w - c.
		float extrapFactor2 = extrapFactor1 - extrapFactor;

		for (int i = 0; i < nVars; ++i)
			testPoint[i] = centroid[i] * extrapFactor1 - simplex[worst][i] * extrapFactor2;

		// evaluate the function at the new point
		float newVal = function.eval(testPoint, true);

		// The simplex changes only on a strict improvement; an equal value leaves every row as it
		// was.
		if (newVal < values[worst])
		{
			// New point is better than the worst point
			values[worst] = newVal;

			for (int i = 0; i < nVars; ++i)
			{
				// centroid is updated from the old row before that row is overwritten, so it stays
				// the sum of all rows without re-summing.
				centroid[i] += testPoint[i] - simplex[worst][i];
				simplex[worst][i] = testPoint[i];
			} // for
		} // if

		return newVal;
	} // extrapolate


	/**
	 * Main routine for testing.
	 *
	 * @param args command line arguments.
	 */
	public static void main(String args[])
	{
		final float a = (float)0.951;
		final float b = (float)0.75;
		final float c = (float)0.25;
		final float d = (float)-0.375;
		final float e = (float)-6.1256;

		System.out.println("Testing DownhillSimplex by minimising function:");
		System.out.println("z=" + a + "*x*x + " + b + "*y*y + " + c + "*x + " + d + "*y + " + e);

		BivariateQuadratic function =
				new BivariateQuadratic(a, b, c, d, e);

		float[] start = new float[2];
		start[0] = +10;
		start[1] = -10;

		float[] scale = new float[2];
		scale[0] = 1.0f;
		scale[1] = 1.0f;

		final int maxIterations = 1000;

		try
		{
			// With float values, 1e-9 is below the relative spacing between adjacent floats. In
			// practice the tolerance test passes only when best and worst are equal.
			float[] result = new DownhillSimplex(function, start, scale, 1e-9f, maxIterations).minimise();

			System.out.println("Downhill simplex determines minimum to be at x=" + result[0] + ", y=" + result[1]);
			// The minimum of a·x² + c·x is at x = -c/(2a). Here x = -0.25/1.902 ≈ -0.131 and y =
			// 0.375/1.5 = 0.25.
			System.out.println("Analytical solution is at           x=" + -c / 2.0f / a + ", y=" + -d / 2.0f / b);
		} // try
		catch (CancelledException e1)
		{
			System.err.println("Minimisation failed: " + e1.getMessage());
		} // catch
		catch (InvalidArgumentException e1)
		{
			System.err.println("Minimisation failed: " + e1.getMessage());
		} // catch
		catch (NotFittedException e1)
		{
			System.err.println("Minimisation failed: " + e1.getMessage());
		} // catch

	} // main()

} // DownhillSimplex class
