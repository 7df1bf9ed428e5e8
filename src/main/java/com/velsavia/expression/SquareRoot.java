package com.velsavia.expression;

/**
 * SquareRoot is a class that represents the square root operation.
 */

class SquareRoot extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param term Expression to compute the square root of.
	 */
	SquareRoot(final Expression term)
	{
		super(term);
	}

	/**
	 * An implementation using StrictMath.sqrt(...).
	 */
	public double evaluate()
	{
		// A negative operand gives NaN.
		return StrictMath.sqrt(this.getOperand().evaluate());
	}

	/**
	 * Return a new expression that is the derivative of this SquareRoot with respect to the Variable.
	 */
	public Expression differentiate(Variable v)
	{
		// d sqrt(a) = 0.5 * a' * a^-0.5. For example, at a = 4 the factor is 0.5 * 0.5 = 0.25. At
		// a = 0 the power term is infinite.
		return new Product(new Product(new Constant(0.5), this.getOperand().differentiate(v)),
			new Power(this.getOperand(), new Constant(-0.5)));
	}

	/**
	 * Test for equality between this and another Expression.
	 *
	 * @param other An Expression to compare this one to.
	 * @return boolean indicating equality.
	 */
	public boolean equals(final Object other)
	{
		if (!(other instanceof SquareRoot))
		{
			return false;
		}
		SquareRoot s = (SquareRoot) other;
		return this.getOperand().equals(s.getOperand());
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
		return "sqrt(" + this.getOperand().toString() + ")";
	}

	/**
	 * Return a Java code representation of the computation rule.
	 */
	public String toJava()
	{
		return "Math.sqrt(" + this.getOperand().toJava() + ")";
	}

	/**
	 * Returns an expression t, which is the simplest expression equivalent to this.
	 */
	public Expression simplify()
	{
		Expression t = this.getOperand().simplify();
		if (t instanceof Constant)
		{
			// A negative constant folds to NaN, matching evaluate.
			return new Constant(StrictMath.sqrt(t.evaluate()));
		}
		else return new SquareRoot(t);
	}
}
