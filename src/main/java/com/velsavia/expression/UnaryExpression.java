package com.velsavia.expression;

/**
 * UnaryExpression is the abstract class that represents operations on a single Expression.
 */

abstract class UnaryExpression extends UnaryNode
{
	/**
	 * Constructor.
	 *
	 * @param o Expression operand
	 */
	UnaryExpression(final Expression o)
	{
		super(o);
	}

	/**
	 * Return true if this expression is constant, false otherwise.
	 */
	public boolean isConstant()
	{
		// A single-operand operation is constant exactly when its operand is.
		return this.operand.isConstant();
	}

	/**
	 * Return a new expression that is the derivative of this UnaryExpression with respect to the Variable.
	 */
	public Expression differentiate(Variable v)
	{
		// Subclasses without a derivative rule inherit this null result.
		return null;
	}
}
