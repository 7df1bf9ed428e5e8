package com.velsavia.apps.perfusion;

import com.velsavia.expression.NamedVariable;
import com.velsavia.expression.Variable;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

/**
 * An expression to represent the model concentration as the convolution of the AIF with a single exponential.
 * <p>
 * This expression returns the model value at time point i.
 */
class SingleExponentialConvolutionExpression
		implements com.velsavia.expression.Expression
{
	/**
	 * The index in the time-series for which this expression should be evaluated.
	 */
	protected final NamedVariable timeVariable;

	/**
	 * A kernel from which the convolution integral may be computed at discrete time points.
	 */
	protected final double[] kernel;

	/**
	 * The amplitude of the single-exponential response.
	 */
	final NamedVariable amplitude;

	/**
	 * The decay rate (k) of the single-exponential.
	 */
	final NamedVariable rate;

	/**
	 * The last values of A and k used to calculate the array of model values.
	 */
	private double lastAmplitude = Double.MAX_VALUE, lastRate = Double.MAX_VALUE;

	/**
	 * The current array of the model values, for each time point.
	 */
	private final float[] values;

	/**
	 * Instantiate a new SingleExponentialConvolutionExpression.
	 *
	 * @param timeVariable   the index in the time-series for which this expression should be evaluated.
	 * @param aif            the arterial input function.
	 * @param sampleInterval the time interval between time points.
	 * @param amplitude      the amplitude of the single-exponential response.
	 * @param rate           the exponential rate constant of the single-exponential response in the tissue voxels.
	 */
	SingleExponentialConvolutionExpression(final NamedVariable timeVariable,
										   final ArterialInputFunction aif,
										   final float sampleInterval,
										   final NamedVariable amplitude,
										   final NamedVariable rate)
	{
		this.timeVariable = timeVariable;
		// The sampled AIF fixes the number of time points. The cached values array and the
		// derivative arrays all take their length from this kernel.
		this.kernel = aif.sample(sampleInterval);
		this.amplitude = amplitude;
		this.rate = rate;
		this.values = new float[this.kernel.length];
	} // constructor


	/**
	 * Evaluate the expression at a given time point.
	 *
	 * @return the value of the expression at a given time point.
	 */
	@Override
	public double evaluate()
	{
		// The time value is truncated to an int and used directly as an array index. It must lie
		// in 0 to kernel.length - 1.
		int i = (int)this.timeVariable.evaluate();
		// All time points are recomputed only when A or k differs exactly from the last
		// computation. Stepping through time points with fixed parameters just reads the cache. A
		// NaN parameter never compares equal, so it recomputes on every call.
		if ((this.lastRate != this.rate.evaluate()) || (this.lastAmplitude != this.amplitude.evaluate()))
		{
			this.computeValuesAlt();
		}
		return this.values[i];
	} // evaluate

	private void computeValues()
	{
		double a = this.amplitude.evaluate();
		double k = this.rate.evaluate();
		double kExp = StrictMath.exp(-k);       // exp(-k)
		double sqKExp = Math.sqrt(kExp);
		double constant1 = sqKExp - 1.0;           // (exp(-k/2) - 1)
		double constant2 = kExp - sqKExp;          // (exp(-k) - exp(-k/2))
		try {
			if ((kExp > 0.0) && (Math.log(kExp) != 0.0))
			{
				this.values[0] = (float)(a * this.kernel[0] * constant1 / Math.log(kExp)); // initial condition
				for (int j = 1; j < this.kernel.length; j++)
				{
					this.values[j] = (float)(this.kernel[j] * constant1 +
							this.kernel[j - 1] * constant2);   // integral term
					this.values[j] = (float)(this.values[j] * (a / Math.log(kExp)));
					this.values[j] = (float)(this.values[j] + (this.values[j - 1] * kExp));
				}
			}
			else
				for (int j = 0; j < this.kernel.length; j++) // degenerate case
					this.values[j] = 0.0f;
		} finally {
			lastAmplitude = a;
			lastRate = k;
		}
	} // computeValues() - not used any more, replaced by computeValuesAlt()

	/**
	 * Compute the model values at every time point by the recursion:
	 * <pre>
	 * E(0) = A.Cp(0).c2 / ln(exp(-k))^2
	 * E(j) = A.(Cp(j).c2 - Cp(j-1).c1) / ln(exp(-k))^2 + exp(-k).E(j-1)
	 * </pre>
	 * where c1 = exp(-k) - exp(-k).ln(exp(-k)) - 1 and c2 = exp(-k) - ln(exp(-k)) - 1.
	 * If exp(-k) is not positive or its logarithm is zero, all values are set to zero.
	 */
	private void computeValuesAlt()
	{
		double a = this.amplitude.evaluate();
		double k = this.rate.evaluate();
		// StrictMath gives the same exp result on every platform.
		double kExp = StrictMath.exp(-k);       // exp(-k)
		double lnKExp, lnKExp2;
		try {
			// kExp is 0 when exp(-k) underflows for large k, and lnKExp is 0 when k is 0. Either
			// would divide by zero, so every value is set to zero instead. A NaN k fails the first
			// test and gives zeros too.
			if ((kExp > 0.0) && ((lnKExp = Math.log(kExp)) != 0.0))
			{
				lnKExp2 = lnKExp * lnKExp;
				double kExpLnKExp = kExp * lnKExp;
				// Worked example for k = 0.2: kExp = 0.818731 and lnKExp = -0.2, so lnKExp2 =
				// 0.04, c1 = 0.818731 + 0.163746 - 1 = -0.017523 and c2 = 0.818731 + 0.2 - 1 =
				// 0.018731.
				double c1 = (kExp - kExpLnKExp - 1.0);
				double c2 = (kExp - lnKExp - 1.0);
				// There is no earlier sample, so the first value uses only kernel[0].
				this.values[0] = (float)(a * this.kernel[0] * c2 / lnKExp2); // initial condition
				// Each value builds on values[j - 1], so j must run in ascending order.
				for (int j = 1; j < this.kernel.length; j++)
				{
					this.values[j] = (float)(this.kernel[j] * c2 -
							this.kernel[j - 1] * c1);   // integral term
					this.values[j] = (float)(this.values[j] * (a / lnKExp2));   // (c2.Cp(j) - c1.Cp(j-1)) * a / ln(exp(-k))^2
					this.values[j] = (float)(this.values[j] + (this.values[j - 1] * kExp));  // plus the decayed previous value
				}
			}
			else
				for (int j = 0; j < this.kernel.length; j++) // degenerate case
					this.values[j] = 0.0f;
		} finally {
			// The parameters are recorded in both branches, so the all-zero result is cached and
			// not recomputed until A or k changes.
			lastAmplitude = a;
			lastRate = k;
		}
	} // computeValuesAlt()

	/**
	 * Determines whether this expression is constant, that is it has the same value at all time points (i.e. whether it
	 * depends on the time variable).
	 *
	 * @return true.
	 */
	@Override
	public boolean isConstant()
	{
		return true;
	} // isConstant()

	/**
	 * Differentiate the expression w.r.t. a given variable, returning a new expression that is the derivative.
	 *
	 * @param variable the variable with respect to which to differentiate.
	 * @return an expression that is the derivative of this expression w.r.t. the supplied variable.
	 */
	@Override
	public com.velsavia.expression.Expression differentiate(Variable variable)
	{
		// The derivative objects keep a reference to this expression and read its kernel, time
		// variable and parameters live, not as copies. Any other variable leaves the model
		// unchanged, so its derivative is a constant zero.
		if (variable.equals(this.amplitude))
			return new DerivativeWrtAmplitude(this);
		if (variable.equals(this.rate))
			return new DerivativeWrtRate(this);
		// otherwise the parameter does not affect the model
		return new NamedVariable("zero", 0.0);
	} // differentiate


	/**
	 * Returns a new expression which is this Expression simplified. Here simplification means evaluating constant
	 * parts.
	 *
	 * @return this expression.
	 */
	@Override
	public com.velsavia.expression.Expression simplify()
	{
		return this;
	} // simplify()

	/**
	 * Tells whether or not this SingleExponentialConvolutionExpression is equal to some other object.
	 *
	 * @param obj the object to compare this SingleExponentialConvolutionExpression with.
	 * @return true if the object is a SingleExponentialConvolutionExpression object with identical fields to this
	 * SingleExponentialConvolutionExpression.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof SingleExponentialConvolutionExpression)
		{
			SingleExponentialConvolutionExpression other = (SingleExponentialConvolutionExpression)obj;
			// The kernel is compared by reference, so expressions built from separate sample calls
			// are unequal even when their contents match.
			return ((this.timeVariable.equals(other.timeVariable)) &&
					(this.amplitude.equals(other.amplitude)) &&
					(this.rate.equals(other.rate)) &&
					(this.kernel == other.kernel));
		}
		else
			return false;
	} // equals()


	/**
	 * Returns a hash code for this SingleExponentialConvolutionExpression.
	 *
	 * @return The integer 42.
	 */
	@Override
	public int hashCode()
	{
		assert (false) : "hashCode not designed";
		return 42;
	} // hashCode()


	/**
	 * Print a representation of the SingleExponentialConvolutionExpression object, used when printing parts of expressions.
	 *
	 * @return a String representation of the SingleExponentialConvolutionExpression.
	 */
	@Override
	public String toString()
	{
		return "Cp[t]**(" + this.amplitude.toString() + "*" + "exp(-" + this.rate.toString() + ".t)";
	} // toString()

	/**
	 * Returns a Java representation of this object (not supported).
	 *
	 * @return never returns normally.
	 */
	@Override
	public String toJava()
	{
		throw new InternalError("cannot convert to Java");
	} // toJava()

	/**
	 * Runs a simple self test of the SingleExponentialConvolutionExpression class.
	 *
	 * @param args the command-line arguments
	 */
	public static void runSelfTest(String[] args)
	{
		NamedVariable time = new NamedVariable("i", 0.0);
		NamedVariable A = new NamedVariable("A", 10.0);
		NamedVariable k = new NamedVariable("k", 0.2);
		float[] testCp = new float[50];
		final float sampleInterval = 1.663827f;
		// impulse AIF
		testCp[1] = 1.0f;
		try
		{
			ArterialInputFunction aif = ArterialInputFunction.fromSamples(sampleInterval, testCp);
			com.velsavia.expression.Expression expression = new SingleExponentialConvolutionExpression(time, aif, sampleInterval, A, k);

			// check that values are the same as a true single-exponential model
			for (int i = 1; i < testCp.length; i++)
			{
				time.setValue(i);
				// With a unit impulse at sample 1, the exact response is A.exp(-k.(i-1)), with k
				// applied per sample index. For example, i = 2 gives 10 x exp(-0.2) = 8.187.
				double trueValue = A.evaluate() * StrictMath.exp(-k.evaluate() * (i - 1));
				// as a sanity check, check that our model is not far off
				if (i > 1)
				{
					// The check starts at i = 2 and allows 1% relative error.
					if (StrictMath.abs((expression.evaluate() - trueValue) / trueValue) > 0.01)
					{
						System.err.println("SingleExponentialConvolutionExpression: FAILED: evaluated expression=" + expression.evaluate()
								+ "; true value=" + trueValue + " (time point " + i + ").");
						System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
					}
				}
			}

			// check the derivatives are as expected
			com.velsavia.expression.Expression df;
			NamedVariable[] derivs = {A, k};
			// The numerical derivative is a forward difference with a step of 0.001 in the
			// parameter.
			final double increment = 0.001;
			for (NamedVariable deriv : derivs)
			{
				System.out.println("Calculating derivative W.R.T. " + deriv.getName());
				df = expression.differentiate(deriv);
				double var = deriv.evaluate();
				for (int i = 0; i < testCp.length; i++) // for each time point
				{
					time.setValue(i);
					double trueValue = expression.evaluate();
					deriv.setValue(var + increment);
					double numericalDeriv = (expression.evaluate() - trueValue) / increment;
					// as a sanity check, check that our calculated derivative is not far off
					if (i > 1)
					{
						// The analytical derivative may differ by up to 25%. A larger difference
						// fails only when the numerical derivative exceeds 1e-6 in size, since
						// relative error means little near zero.
						if (StrictMath.abs((df.evaluate() - numericalDeriv) / numericalDeriv) > 0.25)
						{
							if (StrictMath.abs(numericalDeriv) > 1e-6)
							{
								System.err.println("At t=" + i + ", analytical derivative=" + df.evaluate() + " numerical derivative=" +
										numericalDeriv);
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}
					}
					// The parameter is restored before the next time point, so each difference
					// starts from the unperturbed value. Changing it also forces the caches to
					// recompute.
					deriv.setValue(var); // restore value
				} // for each time point
			} // for each parameter

			System.out.println("SingleExponentialConvolutionExpression: *** PASSED ***");
		}
		catch (InvalidArgumentException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

	} // runSelfTest()
} // class SingleExponentialConvolutionExpression
