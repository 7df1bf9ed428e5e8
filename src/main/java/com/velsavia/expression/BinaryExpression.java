package com.velsavia.expression;

/**
 * A node with two operands.
 */
abstract class BinaryExpression extends UnaryNode
{
	/**
	 * The second operand.
	 */
	protected Expression right;

	/**
	 * Constructor.
	 *
	 * @param left The left term of the expression.
	 * @param right The right term of the expression.
	 */
	BinaryExpression(Expression left, Expression right)
	{
		// The left term is stored as the inherited unary operand.
		super(left);
		this.setRight(right);
	} // constructor

	/**
	 * Set the right operand.
	 */
	void setRight(Expression right)
	{
		this.right = right;
	} // setRight()

	/**
	 * Get the right operand.
	 */
	Expression getRight()
	{
		return this.right;
	} // getRight()

	/**
	 * Get whether this expression's value is constant.
	 *
	 * @return true if this is a constant expression.
	 */
	public boolean isConstant()
	{
		// The result is constant only if both operands are constant.
		return this.operand.isConstant() && this.right.isConstant();
	} // isConstant()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator)
	{
		// Subclasses that do not override this return null, so callers must handle a null
		// derivative.
		return null;
	} // differentiate()

} // BinaryExpression class
