package com.velsavia.expression;

/**
 * ArcCosine is a class that represents the inverse cosine operation (e.g. acos(a))
 */

class ArcCosine extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param term Expression to compute the Arccosine of.
	 */
	ArcCosine(final Expression term)
	{
		super(term);
	}

	/**
	 * An implementation of acos using StrictMath.acos(...).
	 */
	public double evaluate()
	{
		// Operands outside [-1, 1] give NaN.
		return StrictMath.acos(this.getOperand().evaluate());
	}

	/**
	 * Return a new expression that is the derivative of this Arccosine with respect to the Variable.
	 */
	public Expression differentiate(Variable v)
	{
		// d acos(a) = -a' * (1 - a^2)^-0.5. For example, at a = 0.6 the term is 0.64^-0.5 = 1.25,
		// giving -1.25 * a'. At a = ±1 it is infinite.
		return new Negation(new Product(this.getOperand().differentiate(v),
			new Power(new Subtraction(new Constant(1.0), new Power(this.getOperand(), new Constant(2.0))),
				new Constant(-0.5))));
	}

	/**
	 * Test for equality between this and another Expression.
	 *
	 * @param other An Expression to compare this one to.
	 * @return boolean indicating equality.
	 */
	public boolean equals(final Object other)
	{
		if (!(other instanceof ArcCosine))
		{
			return false;
		}
		ArcCosine arccos = (ArcCosine) other;
		return this.getOperand().equals(arccos.getOperand());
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
		return "acos(" + this.getOperand().toString() + ")";
	}

	/**
	 * Return a Java code representation of the computation rule.
	 */
	public String toJava()
	{
		return "Math.acos(" + this.getOperand().toJava() + ")";
	}

	/**
	 * Returns an expression t, which is the simplest expression equivalent to this.
	 */
	public Expression simplify()
	{
		Expression t = this.getOperand().simplify();
		if (t instanceof Constant)
		{
			// Folds with StrictMath.acos, as evaluate does.
			return new Constant(StrictMath.acos(t.evaluate()));
		}
		else
		{
			// No negation rule, because acos(-a) = pi - acos(a) and acos is not odd.
			return new ArcCosine(t);
		}
	}
}
