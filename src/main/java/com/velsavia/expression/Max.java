package com.velsavia.expression;

/**
 * The maximum of two terms.
 */
class Max extends BinaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param left The left operand of the expression.
	 * @param right The right operand of the expression.
	 */
	Max(Expression left, Expression right)
	{
		super(left, right);
	} // constructor

	/**
	 * Evaluate the expression.
	 *
	 * @return The value of the expression when evaluated.
	 */
	public double evaluate()
	{
		// StrictMath.max returns NaN if either operand is NaN and ranks -0.0 below 0.0.
		return StrictMath.max(this.getOperand().evaluate(), this.getRight().evaluate());
	} // evaluate()

	/**
	 * Find out whether this expression's value is constant.
	 *
	 * @return false, since the maximum is not treated as a constant function.
	 */
	public boolean isConstant()
	{
		// Always reports non-constant. There is no differentiate override, so BinaryExpression's
		// null result applies.
		return false;
	} // isConstant()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Max)
		{
			Max that = (Max)obj;
			// max is symmetric, so the operands may match in either order.
			if (this.getOperand().equals(that.getOperand()) && this.getRight().equals(that.getRight()))
				return true;
			else if (this.getOperand().equals(that.getRight()) && this.getRight().equals(that.getOperand()))
				return true;
		}
		return false;
	} // equals()

	public int hashCode()
	{
		assert false : "hashCode not designed";
		return 42; // any arbitrary constant will do
	} // hashCode()

	/**
	 * Convert the expression to a string, for display to the user.
	 */
	public String toString()
	{
		return "max(" + this.getOperand().toString() + "," + this.getRight().toString() + ")";
	} // toString()

	public String toJava()
	{
		return "Math.max(" + this.getOperand().toJava() + "," + this.getRight().toJava() + ")";
	} // toJava()

	/**
	 * Simplify the expression.
	 */
	public Expression simplify()
	{
		Expression left = this.getOperand().simplify();
		Expression right = this.getRight().simplify();
		// The equality check runs first, so max(x,x) returns x without building a node.
		if (left.equals(right))
		{ // max(a,a) = a
			return left;
		}
		else if (left instanceof Constant && right instanceof Constant)
		{ // both operands are constants
			return new Constant(StrictMath.max(left.evaluate(), right.evaluate()));
		}
		else if (left instanceof Negation && right instanceof Negation)
		{ // simplify max(-a, -b) = -min(a,b)
			// max(-a,-b) = -min(a,b).
			return new Negation(new Min(((Negation)left).getOperand(), ((Negation)right).getOperand()));
		}
		else
			return new Max(left, right);
	} // simplify()

} // Max class
