package com.velsavia.expression;

import java.util.Random;

/**
 * A Gaussian with a given mean and standard deviation.
 */
class Gauss extends BinaryExpression
{
	/**
	 * The random number generator for this Gaussian.
	 */
	private Random random;

	/**
	 * Constructor.
	 *
	 * @param mean   The mean of the probability distribution.
	 * @param sigma  The standard deviation of the distribution.
	 */
	Gauss(Expression mean, Expression sigma)
	{
		super(mean, sigma);
		// Each instance owns an unseeded generator, so its sample sequences are not reproducible.
		this.random = new Random();
	} // constructor

	/**
	 * Evaluate the expression.
	 *
	 * @return The value of the expression when evaluated.
	 */
	public double evaluate()
	{
		// Each call draws a new sample, mean + sigma*N(0,1), so repeated evaluations differ.
		return this.getOperand().evaluate() + this.getRight().evaluate()*this.random.nextGaussian();
	} // evaluate()

	/**
	 * Find out whether this expression's value is constant.
	 *
	 * @return false, since the Gaussian distribution is not a constant function!
	 */
	public boolean isConstant()
	{
		return false;
	} // isConstant()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Gauss)
		{
			Gauss that = (Gauss)obj;
			// Equality compares mean and sigma only, never the generator state.
			if (this.getOperand().equals(that.getOperand()) && this.getRight().equals(that.getRight()))
				return true;
		}
		return false;
	} // equals()

	public int hashCode()
	{
		assert false : "hashCode not designed";
		return 42; // any arbitrary constant will do
	} // hashCode()

	/**
	 * Convert the expression to a string, for display to the user.
	 */
	public String toString()
	{
		return "gauss(" + this.getOperand().toString() + "," + this.getRight().toString() + ")";
	} // toString()

	public String toJava()
	{
		// The generated code refers to a variable named random, which the surrounding generated
		// code must supply.
		return "(" + this.getOperand().toJava() + "+(" + this.getRight().toJava() +
			")*random.nextGaussian())";
	} // toJava()

	/**
	 * Simplify the expression.
	 */
	public Expression simplify()
	{
		// Returns this same node, so the operands stay unsimplified and the generator is shared.
		return this;
	} // simplify()

} // Gauss class
