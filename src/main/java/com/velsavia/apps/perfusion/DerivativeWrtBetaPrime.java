package com.velsavia.apps.perfusion;

import com.velsavia.expression.Expression;
import com.velsavia.expression.Variable;

/**
 * An Expression that provides the derivative of a BiExponentialConvolution w.r.t. betaPrime.
 */
class DerivativeWrtBetaPrime implements Expression
{
	/**
	 * In BiExponentialConvolution.differentiate(), owner and outer are both passed the same
	 * instance.
	 */
	final BiExponentialConvolution owner; // the original function w.r.t. whose term this is a derivative
	private final BiExponentialConvolution outer; // the outer expression

	/**
	 * Creates a new DerivativeWrtBetaPrime.
	 */
	DerivativeWrtBetaPrime(BiExponentialConvolution owner, BiExponentialConvolution outer)
	{
		this.owner = owner;
		this.outer = outer;
	} // constructor

	public double evaluate()
	{
		// Only the second term depends on betaPrime, so the first term contributes nothing. The
		// result is fpPrime times the second term's derivative with respect to its rate.
		return this.owner.fpPrime.evaluate() * this.outer.termTwo.differentiate(this.owner.termTwo.rate).evaluate();
	} // evaluate()

	public boolean isConstant()
	{
		return false;
	} // isConstant()

	public Expression differentiate(Variable wrt)
	{
		return null;
	} // differentiate()

	public String toJava()
	{
		throw new InternalError("cannot convert DerivativeWRTKtransPrime.toJava()");

	} // toJava()

	public String toString()
	{
		return this.owner.fpPrime.toString() + "*" +
				this.outer.termTwo.differentiate(this.owner.termTwo.rate).toString();

	} // toString()

	public Expression simplify()
	{
		return this;
	} // simplify()

} // class DerivativeWrtBetaPrime
