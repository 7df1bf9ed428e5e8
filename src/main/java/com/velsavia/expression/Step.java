package com.velsavia.expression;

/**
 * Step is a class that represents the step function.
 * <p>Step is <code>delta</code> if <code>arg >= threshold</code>, 0 otherwise.
 */

class Step extends TernaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param term      Expression to compute the step function of.
	 * @param threshold threshold.
	 * @param delta     value when the term reaches the threshold.
	 */
	Step(final Expression term, final Expression threshold, final Expression delta)
	{
		super(term, threshold, delta);
	}

	/**
	 * Constructor with a zero term.
	 *
	 * @param threshold threshold.
	 * @param delta     value when the term reaches the threshold.
	 */
	Step(final Expression threshold, final Expression delta)
	{
		// With a zero term, the value is delta exactly when threshold <= 0.
		this(new Constant(0.0), threshold, delta);
	}

	/**
	 * An implementation of step.
	 */
	public double evaluate()
	{
		// The threshold is inclusive. With threshold 2 and delta 5, arg 2 gives 5 and arg 1.9
		// gives 0. A NaN on either side makes the comparison false, so the result is 0.
		return this.getOperand().evaluate() >= this.getSecond().evaluate() ? this.getThird().evaluate() : 0.0;
	}

	/**
	 * Return true if this expression is constant, false otherwise.
	 */
	public boolean isConstant()
	{
		// Always false, even when all three arguments are constant, so callers never treat a step
		// as foldable.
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
		if (!(other instanceof Step))
		{
			return false;
		}
		Step s = (Step) other;
		// Structural equality over all three arguments, in order.
		return this.getOperand().equals(s.getOperand()) &&
			this.getSecond().equals(s.getSecond()) &&
			this.getThird().equals(s.getThird());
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
		return "step(" + this.getOperand().toString() + "," + this.getSecond().toString() +
			"," + this.getThird() + ")";
	}

	/**
	 * Return a Java code representation of the computation rule.
	 */
	public String toJava()
	{
		return "((" + this.getOperand().toJava() + ">=" + this.getSecond().toJava() +
			")?(" + this.getThird().toJava() + "):(0))";
	}

	/**
	 * Returns an expression t, which is the simplest expression equivalent to this.
	 */
	public Expression simplify()
	{
		Expression arg1 = this.getOperand().simplify();
		Expression arg2 = this.getSecond().simplify();
		// Only the arguments are simplified; no constant folding, even when all three are
		// constants.
		Expression arg3 = this.getThird().simplify();
		// only the arguments are simplified
		return new Step(arg1, arg2, arg3);
	}
}
