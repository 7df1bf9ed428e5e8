package com.velsavia.apps.perfusion;

import com.velsavia.expression.NamedVariable;
import com.velsavia.expression.Variable;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

/**
 * An expression to represent a single-exponential model of the concentration with a vascular component.
 * <p>
 * This expression returns the model value at time point i.
 */
class SingleExponentialWithVpConvolutionExpression extends SingleExponentialConvolutionExpression
		implements com.velsavia.expression.Expression
{
	/**
	 * The vascular component.
	 */
	final NamedVariable vp;

	/**
	 * Instantiate a new SingleExponentialWithVpConvolutionExpression.
	 *
	 * @param timeVariable   the index in the time-series for which this expression should be evaluated.
	 * @param aif            the arterial input function.
	 * @param sampleInterval the time interval between time points.
	 * @param amplitude      the amplitude of the single-exponential response.
	 * @param rate           the exponential rate constant of the single-exponential response in the tissue voxels.
	 * @param vp             the vascular component.
	 */
	SingleExponentialWithVpConvolutionExpression(final NamedVariable timeVariable,
												 final ArterialInputFunction aif,
												 final float sampleInterval,
												 final NamedVariable amplitude,
												 final NamedVariable rate,
												 final NamedVariable vp)
	{
		// The parent samples the AIF once. The vp term reuses the same kernel, so both terms line
		// up on the same time points.
		super(timeVariable, aif, sampleInterval, amplitude, rate);
		this.vp = vp;
	} // constructor


	/**
	 * Evaluate the expression at a given time point.
	 *
	 * @return the value of the expression at a given time point.
	 */
	@Override
	public double evaluate()
	{
		int i = (int)this.timeVariable.evaluate();
		// The parent's cache depends only on A and k, so changing vp costs no recompute. For
		// example, vp = 0.1 with kernel[i] = 1 adds 0.1 to the exponential term.
		return super.evaluate() + this.vp.evaluate() * this.kernel[i];
	} // evaluate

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
		// vp is checked first. A, k and any other variable go to the parent. The vp term does not
		// depend on A or k, so the parent's derivative classes still apply.
		if (variable.equals(this.vp))
			return new DerivativeWrtVp(this);
		else
			return super.differentiate(variable);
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
	 * Tells whether or not this SingleExponentialWithVpConvolutionExpression is equal to some other object.
	 *
	 * @param obj the object to compare this SingleExponentialWithVpConvolutionExpression with.
	 * @return true if the object is a SingleExponentialWithVpConvolutionExpression with identical fields to this
	 * SingleExponentialWithVpConvolutionExpression.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof SingleExponentialWithVpConvolutionExpression)
		{
			SingleExponentialWithVpConvolutionExpression other = (SingleExponentialWithVpConvolutionExpression)obj;
			// vp is compared here, and super.equals compares the time variable, A, k and the
			// kernel reference.
			return (this.vp.equals(other.vp)) &&
					super.equals(obj);
		}
		else
			return false;
	} // equals()


	/**
	 * Returns a hash code for this SingleExponentialWithVpConvolutionExpression.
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
	 * Returns a Java-code representation of this object (not supported).
	 *
	 * @return never returns normally.
	 */
	@Override
	public String toJava()
	{
		throw new InternalError("cannot convert SingleExponentialConvolutionExpression.toJava()");
	}

	/**
	 * Runs a simple self test of the SingleExponentialWithVpConvolutionExpression class.
	 *
	 * @param args the command-line arguments.
	 */
	public static void runSelfTest2(String[] args)
	{
		NamedVariable time = new NamedVariable("i", 0.0);
		NamedVariable A = new NamedVariable("A", 10.0);
		NamedVariable k = new NamedVariable("k", 0.2);
		NamedVariable Vp = new NamedVariable("vp", 0.1);
		float testCp[] = new float[50];
		// impulse AIF
		testCp[1] = 1.0f;
		// With a sample interval of 1, time in seconds matches the sample index.
		final float sampleInterval = 1.0f;
		try
		{
			ArterialInputFunction aif = ArterialInputFunction.fromSamples(sampleInterval, testCp);
			com.velsavia.expression.Expression expression = new SingleExponentialWithVpConvolutionExpression(time, aif, sampleInterval, A, k, Vp);

			// check that values are the same as a true single-exponential model
			for (int i = 1; i < testCp.length; i++)
			{
				time.setValue(i);
				// The reference is the pure exponential response to an impulse at sample 1, for
				// example 10 x exp(-0.2) = 8.187 at i = 2. Only points from i = 2 are compared,
				// with 1% relative tolerance.
				double trueValue = A.evaluate() * StrictMath.exp(-k.evaluate() * (i - 1));
				// as a sanity check, check that our model is not far off
				if (i > 1)
				{
					if (StrictMath.abs((expression.evaluate() - trueValue) / trueValue) > 0.01)
					{
						System.err.println("SingleExponentialWithVpConvolutionExpression: FAILED: evaluated expression=" + expression.evaluate()
								+ "; true value=" + trueValue + " (time point " + i + ").");
						System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
					}
				}
			}

			// check the derivatives are as expected
			com.velsavia.expression.Expression df;
			NamedVariable[] derivs = {A, k, Vp};
			final double increment = 0.001;
			for (int i = 0; i < derivs.length; i++)
			{
				System.out.println("Calculating derivative W.R.T. " + derivs[i].getName());
				df = expression.differentiate(derivs[i]);
				double var = derivs[i].evaluate();
				for (int t = 0; t < testCp.length; t++) // for each time point
				{
					time.setValue(t);
					double trueValue = expression.evaluate();
					derivs[i].setValue(var + increment);
					double numericalDeriv = (expression.evaluate() - trueValue) / increment;
					// as a sanity check, check that our calculated derivative is not far off
					if (t > 0)
					{
						// The analytical derivative may differ by up to 25%. A larger difference
						// fails only when the numerical derivative exceeds 1e-6 in size.
						if (StrictMath.abs((df.evaluate() - numericalDeriv) / numericalDeriv) > 0.25)
						{
							if (StrictMath.abs(numericalDeriv) > 1e-6)
							{
								System.err.println("At t=" + t + ", analytical derivative=" + df.evaluate() + " numerical derivative=" +
										numericalDeriv);
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}
					}
					// The parameter is restored so the next time point starts from the unperturbed
					// value.
					derivs[i].setValue(var); // restore value
				} // for each time point
			} // for each parameter

			System.out.println("SingleExponentialConvolutionExpression: *** PASSED ***");
		}
		catch (InvalidArgumentException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

	} // runSelfTest2()
} // class SingleExponentialWithVpConvolutionExpression
