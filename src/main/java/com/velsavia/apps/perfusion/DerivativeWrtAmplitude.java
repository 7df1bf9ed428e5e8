package com.velsavia.apps.perfusion;

import com.velsavia.expression.Variable;

/**
 * An expression to represent the value of the derivative of the SingleExponentialConvolutionExpression with respect to
 * the amplitude A.
 */
class DerivativeWrtAmplitude implements com.velsavia.expression.Expression
{
	/**
	 * The SingleExponentialConvolutionExpression that we differentiate.
	 */
	private final SingleExponentialConvolutionExpression expression;

	/**
	 * The last value of k used to calculate the array of values.
	 */
	private double lastRate = Double.MAX_VALUE;

	/**
	 * The current array of the derivative values, for each time point.
	 */
	float[] values;

	/**
	 * Instantiate a new DerivativeWrtAmplitude object.
	 *
	 * @param exponentialKernel the SingleExponentialConvolutionExpression that we differentiate.
	 */
	DerivativeWrtAmplitude(final SingleExponentialConvolutionExpression exponentialKernel)
	{
		// Only a reference is kept. The kernel, time variable and rate are read from the model
		// each time.
		this.expression = exponentialKernel;
		this.values = new float[this.expression.kernel.length];
	} // constructor

	/**
	 * Evaluate the expression at a given time point.
	 *
	 * @return the value of the expression at a given time point.
	 */
	@Override
	public double evaluate()
	{
		int index = (int)this.expression.timeVariable.evaluate();
		// Only k is tracked. The model is linear in A, so these values do not depend on A.
		if (this.lastRate != this.expression.rate.evaluate())
			this.computeValues();
		return this.values[index];
	} // evaluate()

	/**
	 * Compute the values of this derivative at every time point by the recursion:
	 * <pre>
	 * dE(0)/dA = Cp(0).(exp(-k/2) - 1) / ln(exp(-k))
	 * dE(j)/dA = exp(-k).dE(j-1)/dA + (Cp(j).(exp(-k/2) - 1) + Cp(j-1).(exp(-k) - exp(-k/2))) / ln(exp(-k))
	 * </pre>
	 */
	private void computeValues()
	{
		double k         = this.expression.rate.evaluate();
		double kExp      = StrictMath.exp(-k);       // exp(-k)
		double sqKExp    = Math.sqrt(kExp);
		double lnKExp    = Math.log(kExp);
		double constant1 = kExp - sqKExp;            // (exp(-k) - exp(-k/2))
		double constant2 = sqKExp - 1.0;             // (exp(-k/2) - 1)
		// The first value uses only kernel[0], as there is no earlier sample.
		this.values[0] = (float)((expression.kernel[0] * constant2) / lnKExp); // initial condition
		// Each value builds on values[j-1], so the loop must run upward from 1.
		for (int j = 1; j < this.expression.kernel.length; j++)
		{
			this.values[j] = (float)((this.values[j-1] * kExp) +  // previous value * kExp
					(((expression.kernel[j] * constant2)      +  // kernel(j)   * constant2
					  (expression.kernel[j - 1] * constant1)) // kernel(j-1) * constant1
						  / lnKExp)                                 // / ln(kExp)
								   );
		}
		// The rate is recorded only after the whole array is filled.
		this.lastRate = k;
	} // computeValues()

	/**
	 * Determines whether this expression is constant, that is it has the same value at all time points (i.e. whether it
	 * depends on
	 * the time variable).
	 *
	 * @return always false.
	 */
	@Override
	public boolean isConstant()
	{
		return false;
	} // isConstant()

	/**
	 * Differentiate the expression w.r.t. a given variable, returning a new expression that is the derivative.
	 * <p>
	 * This method returns null in this class.
	 *
	 * @param variable the variable with respect to which to differentiate (ignored).
	 * @return always null.
	 */
	@Override
	public com.velsavia.expression.Expression differentiate(Variable variable)
	{
		// Second derivatives are not provided, so callers get null.
		return null;
	} // differentiate

	/**
	 * Print a representation of the DerivativeWrtAmplitude object, used when printing parts of equations.
	 *
	 * @return a String representation of the DerivativeWrtAmplitude object.
	 */
	@Override
	public String toString()
	{
		return "Cpa[t]**exp(-" + this.expression.rate.toString() + ".t)";
	} // toString

	/**
	 * Returns a Java representation of this object (not supported in this class).
	 *
	 * @return never returns normally.
	 */
	@Override
	public String toJava()
	{
		throw new InternalError("cannot convert to Java");
	} // toJava()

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

} // class DerivativeWrtAmplitude
