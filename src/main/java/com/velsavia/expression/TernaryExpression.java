package com.velsavia.expression;

/**
 * TernaryExpression is the abstract class that represents operations on three Expressions.
 */

abstract class TernaryExpression extends UnaryNode
{
	/**
	 * The first operand is the inherited operand field. All three must be non-null before
	 * isConstant is called.
	 */
	protected Expression second;
	protected Expression third;

	/**
	 * TernaryExpression constructor.
	 *
	 * @param first  First term in the operation.
	 * @param second Second term in the operation.
	 * @param third  Third term in the operation.
	 */
	TernaryExpression(final Expression first, final Expression second, final Expression third)
	{
		super(first);
		this.setSecond(second);
		this.setThird(third);
	}

	void setSecond(final Expression second)
	{
		this.second = second;
	}

	void setThird(final Expression third)
	{
		this.third = third;
	}

	Expression getSecond()
	{
		return this.second;
	}

	Expression getThird()
	{
		return this.third;
	}

	/**
	 * Return true if this expression is constant, false otherwise.
	 */
	public boolean isConstant()
	{
		// Constant only when all three operands are constant.
		return this.operand.isConstant() && this.second.isConstant() && this.third.isConstant();
	}

	/**
	 * Return a new expression that is the derivative of this TernaryExpression with respect to the Variable.
	 */
	public Expression differentiate(Variable v)
	{
		// No derivative rule at this level. Callers get null unless a subclass overrides this.
		return null;
	}
}
