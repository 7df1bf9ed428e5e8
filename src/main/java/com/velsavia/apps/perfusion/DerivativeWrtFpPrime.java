package com.velsavia.apps.perfusion;

import com.velsavia.expression.Expression;
import com.velsavia.expression.Variable;

/**
 * An Expression that provides the derivative of a BiExponentialConvolution w.r.t. fpPrime.
 */
class DerivativeWrtFpPrime implements Expression
{
	/**
	 * In BiExponentialConvolution.differentiate(), owner and outer are both passed the same
	 * instance.
	 */
	final BiExponentialConvolution owner; // the original function of which this is a derivative
	private final BiExponentialConvolution outer; // the outer expression
	/**
	 * Creates a new DerivativeWrtFpPrime.
	 */
	DerivativeWrtFpPrime(BiExponentialConvolution owner, BiExponentialConvolution outer)
	{
		this.owner = owner;
		this.outer = outer;
	} // constructor

	public double evaluate()
	{		
		// The function is linear in fpPrime, so its derivative is the bracketed sum of the two
		// terms and does not depend on fpPrime's own value.
		return this.owner.termOne.evaluate() + this.owner.termTwo.evaluate();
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
		throw new InternalError("cannot convert DerivativeWRTFpPrime.toJava()");

	} // toJava()

	public Expression simplify()
	{
		return this;
	} // simplify()

	public String toString()
	{
		return this.owner.termOne.toString() + "+" + this.owner.termTwo.toString();

	} // toString()

} // class DerivativeWrtFpPrime
