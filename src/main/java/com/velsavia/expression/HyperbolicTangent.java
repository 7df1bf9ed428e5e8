package com.velsavia.expression;

/**
 * HyperbolicTangent is a class that represents the hyperbolic Tangent operation.
 */

class HyperbolicTangent extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param term Expression to compute the hyperbolic Tangent of.
	 */
	HyperbolicTangent(final Expression term)
	{
		super(term);
	}

	/**
	 * An implementation using StrictMath.tanh(...).
	 */
	public double evaluate()
	{
		// StrictMath gives the same result on every platform.
		return StrictMath.tanh(this.getOperand().evaluate());
	}

	/**
	 * Return a new expression that is the derivative of this HyperbolicTangent with respect to the Variable.
	 */
	public Expression differentiate(Variable v)
	{
		return new Product(new Add(new Constant(1.0), new Negation(new Power(this, new Constant(2.0)))),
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
		if (!(other instanceof HyperbolicTangent))
		{
			return false;
		}
		HyperbolicTangent t = (HyperbolicTangent) other;
		return this.getOperand().equals(t.getOperand());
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
		return "tanh(" + this.getOperand().toString() + ")";
	}

	/**
	 * Return a Java code representation of the computation rule.
	 */
	public String toJava()
	{
		// Generated code uses Math.tanh, which may differ from StrictMath in the last bit.
		return "Math.tanh(" + this.getOperand().toJava() + ")";
	}

	/**
	 * Returns an expression t, which is the simplest expression equivalent to this.
	 */
	public Expression simplify()
	{
		Expression t = this.getOperand().simplify();
		if (t instanceof Constant)
		{
			// Folds with StrictMath.tanh, as evaluate does, so the value is unchanged.
			return new Constant(StrictMath.tanh(t.evaluate()));
		}
			/* tanh(-a) : simplify to -tanh(a) */
		else if (t instanceof Negation)
		{
			// tanh is odd, so tanh(-a) becomes -tanh(a), lifting the negation for the enclosing
			// node.
			return new Negation(new HyperbolicTangent(((Negation) t).getOperand()));
		}
		else return new HyperbolicTangent(t);
	}
}
