package com.velsavia.expression;

/**
 * Sine is a class that represents the trigonometric Sine operation (e.g. sin(a))
 */

class Sine extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param term Expression to compute the Sine of.
	 */
	Sine(final Expression term)
	{
		super(term);
	}

	/**
	 * An implementation of sin from <CODE>java.lang.StrictMath</CODE>.
	 */
	public double evaluate()
	{
		// StrictMath gives the same result on every platform.
		return StrictMath.sin(this.getOperand().evaluate());
	}

	/**
	 * Return a new expression that is the derivative of this Sine with respect to the Variable.
	 */
	public Expression differentiate(Variable v)
	{
		// Chain rule: d sin(a) = cos(a) * a'.
		return new Product(new Cos(this.getOperand()), this.getOperand().differentiate(v));
	}

	/**
	 * Test for equality between this and another Expression.
	 *
	 * @param other An Expression to compare this one to.
	 * @return boolean indicating equality.
	 */
	public boolean equals(final Object other)
	{
		if (!(other instanceof Sine))
		{
			return false;
		}
		Sine sine = (Sine) other;
		return this.getOperand().equals(sine.getOperand());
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
		return "sin(" + this.getOperand().toString() + ")";
	}

	/**
	 * Return a Java code representation of the computation rule.
	 */
	public String toJava()
	{
		// Generated code uses Math.sin, which may differ from StrictMath in the last bit.
		return "Math.sin(" + this.getOperand().toJava() + ")";
	}

	/**
	 * Returns an expression t, which is the simplest expression equivalent to this.
	 */
	public Expression simplify()
	{
		Expression t = this.getOperand().simplify();
		if (t instanceof Constant)
		{
			// Folds with StrictMath, the same function used by evaluate, so folding does not
			// change the value.
			return new Constant(StrictMath.sin(t.evaluate()));
		}
			/* sin(-a) : simplify to -sin(a) */
		else if (t instanceof Negation)
		{
			// Sine is odd, so the negation is moved outside, where an enclosing node can simplify
			// it further.
			return new Negation(new Sine(((Negation) t).getOperand()));
		}
		else return new Sine(t);
	}
}
