package com.velsavia.expression;

import java.util.Random;

/**
 * Class to generate random numbers in a uniform distribution.
 */

class UniformRandom extends BinaryExpression
{
	private Random random;

	/**
	 * Constructor.
	 *
	 * @param left  left Expression, specifying min.
	 * @param right right Expression, specifying max.
	 */
	UniformRandom(final Expression left,
				  final Expression right)
	{
		super(left, right);
		this.random = new Random();
	}

	/**
	 * A uniformly distributed random value between the left and right values.
	 */
	public double evaluate()
	{
		double leftVal = this.getOperand().evaluate();
		// Scales a draw u in [0,1) onto the bounds. For example, left 2, right 5 and u 0.5 give 2
		// + 3*0.5 = 3.5. If right is below left, the result lies in (right, left]. Each call draws
		// afresh.
		return leftVal + (this.getRight().evaluate() - leftVal) * this.random.nextDouble();
	}

	/**
	 * Return false, since this expression is never constant.
	 */
	public boolean isConstant()
	{
		return false;
	}

	/**
	 * Test for equality between this and another Expression.
	 *
	 * @param other An Expression to compare this one to.
	 * @return boolean indicating equality.
	 */
	public boolean equals(final Object other)
	{
		if (!(other instanceof UniformRandom))
		{
			return false;
		}
		UniformRandom u = (UniformRandom) other;
		return this.getOperand().equals(u.getOperand()) && this.getRight().equals(u.getRight());
	}

	public int hashCode()
	{
		// Throws AssertionError when assertions are enabled. Otherwise the constant keeps the
		// equals/hashCode contract but puts every instance in one hash bucket.
		assert false : "hashCode not designed";
		return 42;
	}

	/**
	 * Return a string representation of the computation rule.
	 */
	public String toString()
	{
		return "rand(" + this.getOperand().toString() + "," + this.getRight().toString() + ")";
	}

	/**
	 * Return a Java code representation of the computation rule.
	 */
	public String toJava()
	{
		// The generated code refers to a variable named random, which the surrounding generated
		// code must declare.
		return "(" + this.getOperand().toJava() + "+(" + this.getRight().toJava() + "-" +
			this.getOperand().toJava() + ")*random.nextDouble())";
	}

	/**
	 * Returns an equivalent, simplified expression to this.
	 * <p>Not much can be done with random number generation.
	 */
	public Expression simplify()
	{
		// The bounds are not simplified, and the same Random instance is kept.
		return this;
	}
}
