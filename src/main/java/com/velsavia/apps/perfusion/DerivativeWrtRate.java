package com.velsavia.apps.perfusion;

import com.velsavia.expression.Variable;

/**
 * An expression to represent the value of the derivative of the SingleExponentialConvolutionExpression with respect to
 * the rate k.
 *
 * @see SingleExponentialConvolutionExpression
 */
class DerivativeWrtRate implements com.velsavia.expression.Expression
{
	/**
	 * The SingleExponentialConvolutionExpression that we differentiate.
	 */
	private final SingleExponentialConvolutionExpression expression;

	/**
	 * The last values of A and k used to calculate the array of values.
	 */
	private double lastAmplitude = Double.MAX_VALUE, lastRate = Double.MAX_VALUE;

	/**
	 * The current array of the derivative values, for each time point.
	 */
	float[] values;

	/**
	 * Instantiate a new DerivativeWrtRate object.
	 *
	 * @param exponentialKernel the SingleExponentialConvolutionExpression that we differentiate.
	 */
	DerivativeWrtRate(final SingleExponentialConvolutionExpression exponentialKernel)
	{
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
		// This derivative depends on both A and k, so a change in either one triggers a recompute.
		if ((this.lastAmplitude != this.expression.amplitude.evaluate()) || (this.lastRate != this.expression.rate.evaluate()))
			this.computeValues();
		return this.values[index];
	} // evaluate()

	/**
	 * Compute the values of this derivative at every time point by a recursion that uses the model value at the
	 * previous time point. The time variable of the expression is restored afterwards.
	 */
	private void computeValues()
	{
		// The derivative at the first time point is fixed at zero.
		this.values[0] = 0.0f;
		double k = this.expression.rate.evaluate();
		double kExp = StrictMath.exp(-k);                // exp(-k)
		double sqKExp = Math.sqrt(kExp);                 // exp(-k/2)
		double lnKExp = Math.log(kExp);                  // ln(exp(-k))
		double constant1 = kExp - sqKExp;                // exp(-k) - exp(-k/2)
		double constant2 = sqKExp - 1.0;                 // exp(-k/2) - 1
		// Worked example for k = 0.2: sqKExp = exp(-0.1) = 0.904837, constant3 = 1 / 1.809675 =
		// 0.552585 and constant4 = 0.447415.
		double constant3 = 1.0 / (2.0 * sqKExp);         // 1 / (2.exp(-k/2))
		double constant4 = 1.0 - constant3;
		double lnKExp2KExp = lnKExp * lnKExp * kExp;     // ln(exp(-k))^2.exp(-k)
		double amp = this.expression.amplitude.evaluate(); // A
		// The caller's time index is saved because the loop below moves the shared time variable.
		int index = (int)this.expression.timeVariable.evaluate();

		for (int j = 1; j < this.expression.kernel.length; j++)
		{
			// Moving the shared time variable makes the model return its value at j - 1. That
			// value is subtracted below, and the call may refresh the model's own cache first.
			// Because of this, the model's time variable must not be used elsewhere while this
			// loop runs.
			this.expression.timeVariable.setValue(j - 1);   // model value at the previous time point
			this.values[j] = (float)((this.values[j - 1] * kExp) - this.expression.evaluate()
					- amp * (((this.expression.kernel[j] * constant3) + (this.expression.kernel[j - 1] * constant4)) / lnKExp
							 - ((this.expression.kernel[j] * constant2) + (this.expression.kernel[j - 1] * constant1)) / lnKExp2KExp));
		}
		// The caller's time point is put back so later evaluations see the index they set.
		this.expression.timeVariable.setValue(index);
		// The parameters are recorded only after every value has been computed.
		this.lastRate = k;
		this.lastAmplitude = amp;
	} // computeValues

	/**
	 * Determines whether this expression is constant, that is it has the same value at all time points (i.e. whether it
	 * depends on
	 * the time variable).
	 *
	 * @return false - this is not a constant; it varies with time.
	 */
	@Override
	public boolean isConstant()
	{
		return false;
	} // isConstant()

	/**
	 * Differentiate the expression w.r.t. a given variable, returning a new expression that is the derivative. This
	 * method returns null in this class.
	 *
	 * @param variable the variable for which to evaluate the derivative (ignored).
	 * @return null
	 */
	@Override
	public com.velsavia.expression.Expression differentiate(Variable variable)
	{
		return null;
	} // differentiate

	/**
	 * Print a representation of the DerivativeWrtRate object, used when printing parts of equations.
	 *
	 * @return a String representation of the DerivativeWrtRate object.
	 */
	@Override
	public String toString()
	{
		return "-t" + "*" + this.expression.toString();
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

} // class DerivativeWrtRate
