package com.velsavia.expression;

/**
 * QuaternaryExpression is the abstract class that represents operations on four Expressions.
 */
abstract class QuaternaryExpression extends UnaryNode
{
	/**
	 * The first operand is the inherited operand field. These three must be non-null before
	 * isConstant is called, because it dereferences all four.
	 */
	protected Expression second;
	protected Expression third;
	protected Expression fourth;

	QuaternaryExpression(final Expression first,
						 final Expression second,
						 final Expression third,
						 final Expression fourth)
	{
		super(first);
		this.setSecond(second);
		this.setThird(third);
		this.setFourth(fourth);
	}

	void setSecond(final Expression second)
	{
		this.second = second;
	}

	void setThird(final Expression third)
	{
		this.third = third;
	}

	void setFourth(final Expression fourth)
	{
		this.fourth = fourth;
	}

	Expression getSecond()
	{
		return this.second;
	}

	Expression getThird()
	{
		return this.third;
	}

	Expression getFourth()
	{
		return this.fourth;
	}

	/**
	 * Return true if this expression is constant, false otherwise.
	 */
	public boolean isConstant()
	{
		// Constant only when all four operands are constant; short-circuits at the first
		// non-constant one.
		return this.operand.isConstant() && this.second.isConstant() && this.third.isConstant()
			&& this.fourth.isConstant();
	}

	/**
	 * Return a new expression that is the derivative of this QuaternaryExpression with respect to the Variable.
	 */
	public Expression differentiate(Variable v)
	{
		// No derivative rule at this level, so callers get null unless a subclass overrides this.
		return null;
	}
}
