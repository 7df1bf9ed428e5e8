package com.velsavia.expression;

/**
 * Tangent is a class that represents the trigonometric Tangent operation (e.g. tan(a))
 */
class Tangent extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param term Expression to compute the Tangent of.
	 */
	Tangent(final Expression term)
	{
		super(term);
	}

	/**
	 * An implementation of tan from <CODE>java.lang.StrictMath</CODE>.
	 */
	public double evaluate()
	{
		// StrictMath gives the same result on every platform.
		return StrictMath.tan(this.getOperand().evaluate());
	}

	/**
	 * Return a new expression that is the derivative of this Tangent with respect to the Variable.
	 */
	public Expression differentiate(Variable v)
	{
		return new Product(new Add(new Constant(1.0), new Power(this, new Constant(2.0))),
			this.getOperand().differentiate(v));
	}

	/**
	 * Test for equality between this and another Expression.
	 *
	 * @param other An Expression to compare this one to.
	 * @return boolean indicating equality.
	 */
	public boolean equals(final Object other)
	{
		if (!(other instanceof Tangent))
		{
			return false;
		}
		Tangent tan = (Tangent) other;
		return this.getOperand().equals(tan.getOperand());
	}

	public int hashCode()
	{
		// Throws AssertionError when assertions are enabled. Otherwise every instance shares one
		// hash bucket.
		assert false : "hashCode not designed";
		return 42;
	}

	/**
	 * Return a string representation of the computation rule.
	 */
	public String toString()
	{
		return "tan(" + this.getOperand().toString() + ")";
	}

	/**
	 * Return a Java code representation of the computation rule.
	 */
	public String toJava()
	{
		// Generated code uses Math.tan, which may differ from StrictMath in the last bit.
		return "Math.tan(" + this.getOperand().toJava() + ")";
	}

	/**
	 * Returns an expression t, which is the simplest expression equivalent to this.
	 */
	public Expression simplify()
	{
		Expression t = this.getOperand().simplify();
		if (t instanceof Constant)
		{
			// Folds with StrictMath.tan, as evaluate does, so the value is unchanged.
			return new Constant(StrictMath.tan(t.evaluate()));
		}
			/* tan(-a) : simplify to -tan(a) */
		else if (t instanceof Negation)
		{
			// Tangent is odd, so tan(-a) becomes -tan(a), lifting the negation for the enclosing
			// node.
			return new Negation(new Tangent(((Negation) t).getOperand()));
		}
		else return new Tangent(t);
	}
}
