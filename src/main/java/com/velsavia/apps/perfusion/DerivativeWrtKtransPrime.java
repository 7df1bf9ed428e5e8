package com.velsavia.apps.perfusion;

import com.velsavia.expression.Expression;
import com.velsavia.expression.Variable;

/**
 * An Expression that provides the derivative of a BiExponentialConvolution w.r.t. the amplitude of its first term.
 */
class DerivativeWrtKtransPrime implements Expression
{
	/**
	 * In BiExponentialConvolution.differentiate(), owner and outer are both passed the same
	 * instance.
	 */
	final BiExponentialConvolution owner; // the original function w.r.t. whose term this is a derivative
	private final BiExponentialConvolution outer; // the outer expression
	/**
	 * Creates a new DerivativeWrtKtransPrime.
	 */
	DerivativeWrtKtransPrime(BiExponentialConvolution owner, BiExponentialConvolution outer)
	{
		this.owner = owner;
		this.outer = outer;
	} // constructor

	public double evaluate()
	{
		// The second term's amplitude is 1 - A, so by the chain rule its contribution enters with
		// a minus sign: Fp' * (dT1/dA - dT2/dB). This relies on the owner having already synced
		// the second amplitude to 1 - A.
		return this.owner.fpPrime.evaluate() *
			(this.owner.termOne.differentiate(this.owner.termOne.amplitude).evaluate() -
				 this.owner.termTwo.differentiate(this.owner.termTwo.amplitude).evaluate());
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
		return this.owner.fpPrime.toString() +
			"*(" +
			this.owner.termOne.differentiate(this.owner.termOne.amplitude).toString() +
			"-" +
			this.owner.termTwo.differentiate(this.owner.termTwo.amplitude).toString() +
			")";
	} // toString()

	public Expression simplify()
	{
		return this;
	} // simplify()

} // class DerivativeWrtKtransPrime
