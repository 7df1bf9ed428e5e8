package com.velsavia.apps.perfusion;

import com.velsavia.expression.Variable;

/**
 * An expression to represent the value of the derivative of the SingleExponentialWithVpConvolutionExpression with
 * respect to the Vp parameter.
 */
class DerivativeWrtVp implements com.velsavia.expression.Expression
{
	/**
	 * The SingleExponentialWithVpConvolutionExpression that we differentiate.
	 */
	private final SingleExponentialWithVpConvolutionExpression expression;

	/**
	 * Instantiate a new DerivativeWrtVp object.
	 *
	 * @param singleExponentialWithVpExpression the SingleExponentialWithVpConvolutionExpression that we differentiate.
	 */
	DerivativeWrtVp(final SingleExponentialWithVpConvolutionExpression singleExponentialWithVpExpression)
	{
		// Only a reference is kept. The kernel and time variable are read from the model at each
		// evaluation.
		this.expression = singleExponentialWithVpExpression;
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
		// The model is linear in vp, so its derivative is the AIF sample at the current time
		// point. That does not depend on A, k or vp, so no cache is needed. The index must lie
		// within the kernel.
		return this.expression.kernel[index];
	} // evaluate()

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
	 * @param variable the variable with respect to which to differentiate.
	 * @return null
	 */
	@Override
	public com.velsavia.expression.Expression differentiate(Variable variable)
	{
		// Second derivatives are not provided, so callers get null.
		return null;
	} // differentiate

	/**
	 * Returns a Java representation of this object (not supported).
	 *
	 * @return never returns normally.
	 */
	@Override
	public String toJava()
	{
		throw new InternalError("cannot convert DerivativeWRTE.toJava()");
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

} // class DerivativeWrtVp
