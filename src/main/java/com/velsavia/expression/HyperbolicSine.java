package com.velsavia.expression;

/**
 * HyperbolicSine is a class that represents the hyperbolic sine operation.
 */

class HyperbolicSine extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param term Expression to compute the hyperbolic sine of.
	 */
	HyperbolicSine(final Expression term)
	{
		super(term);
	}

	/**
	 * An implementation using StrictMath.sinh(...).
	 */
	public double evaluate()
	{
		// StrictMath gives the same result on every platform.
		return StrictMath.sinh(this.getOperand().evaluate());
	}

	/**
	 * Return a new expression that is the derivative of this HyperbolicSine with respect to the Variable.
	 */
	public Expression differentiate(Variable v)
	{
		return new Product(new Cosh(this.getOperand()), this.getOperand().differentiate(v));
	}

	/**
	 * Test for equality between this and another Expression.
	 *
	 * @param other An Expression to compare this one to.
	 * @return boolean indicating equality.
	 */
	public boolean equals(final Object other)
	{
		if (!(other instanceof HyperbolicSine))
		{
			return false;
		}
		HyperbolicSine h = (HyperbolicSine) other;
		return this.getOperand().equals(h.getOperand());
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
		return "sinh(" + this.getOperand().toString() + ")";
	}

	/**
	 * Return a Java code representation of the computation rule.
	 */
	public String toJava()
	{
		// Generated code uses Math.sinh, which may differ from StrictMath in the last bit.
		return "Math.sinh(" + this.getOperand().toJava() + ")";
	}

	/**
	 * Returns an expression t, which is the simplest expression equivalent to this.
	 */
	public Expression simplify()
	{
		Expression t = this.getOperand().simplify();
		if (t instanceof Constant)
		{
			// Folds with StrictMath.sinh, as evaluate does, so the value is unchanged.
			return new Constant(StrictMath.sinh(t.evaluate()));
		}
			/* sinh(-a) : simplify to -sinh(a) */
		else if (t instanceof Negation)
		{
			// sinh is odd, so sinh(-a) becomes -sinh(a), lifting the negation for the enclosing
			// node.
			return new Negation(new HyperbolicSine(((Negation) t).getOperand()));
		}
		else return new HyperbolicSine(t);
	}
}
