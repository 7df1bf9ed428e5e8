package com.velsavia.expression;

/**
 * Absolute is a class that represents the absolute value.
 */

class Absolute extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param term Expression to compute the absolute value of.
	 */
	Absolute(final Expression term)
	{
		super(term);
	}

	/**
	 * An implementation using StrictMath.abs(...).
	 */
	public double evaluate()
	{
		return StrictMath.abs(this.getOperand().evaluate());
	}

	/**
	 * Return true if this expression is constant, false otherwise.
	 *
	 * @return false.
	 */
	public boolean isConstant()
	{
		// Always false, even for a constant operand, although simplify does fold that case.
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
		if (!(other instanceof Absolute))
		{
			return false;
		}
		Absolute a = (Absolute) other;
		return this.getOperand().equals(a.getOperand());
	}

	public int hashCode()
	{
		assert false : "hashCode not designed";
		return 42;
	}

	/**
	 * Return a string representation of the computation rule.
	 */
	public String toString()
	{
		return "abs(" + this.getOperand().toString() + ")";
	}

	/**
	 * Return a Java code representation of the computation rule.
	 */
	public String toJava()
	{
		return "Math.abs(" + this.getOperand().toJava() + ")";
	}

	/**
	 * Returns an expression t, which is the simplest expression equivalent to this.
	 */
	public Expression simplify()
	{
		Expression t = this.getOperand().simplify();
		if (t instanceof Constant)
		{
			// Folds with StrictMath.abs, as evaluate does.
			return new Constant(StrictMath.abs(t.evaluate()));
		}
		else if (t instanceof Negation)
		{
			// abs(-a) equals abs(a), so the negation is dropped rather than lifted.
			return new Absolute(((Negation) t).getOperand());
		}
		else return new Absolute(t);
	}
}
