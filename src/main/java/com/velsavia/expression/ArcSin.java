package com.velsavia.expression;

/**
 * An arcsin operation.
 */
class ArcSin extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param operand The operand to take the arcsin of.
	 */
	ArcSin(Expression operand)
	{
		super(operand);
	} // constructor

	/**
	 * Evaluate the expression.
	 *
	 * @return The value of the expression when evaluated.
	 */
	public double evaluate()
	{
		// StrictMath.asin returns NaN for an argument outside [-1, 1].
		return StrictMath.asin(this.getOperand().evaluate());
	} // evaluate()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator)
	{
		// d/dx asin(u) = u' / sqrt(1 - u^2), which is undefined at u = ±1.
		return new Divide(this.getOperand().differentiate(differentiator),
						  new SquareRoot(new Subtraction(new Constant(1.0), new Power(this.getOperand(), new Constant(2.0)))));
	} // differentiate()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof ArcSin)
		{
			ArcSin that = (ArcSin)obj;
			if (this.getOperand().equals(that.getOperand()))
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
		return "asin(" + this.getOperand().toString() + ")";
	} // toString()

	public String toJava()
	{
		return "Math.asin(" + this.getOperand().toJava() + ")";
	} // toJava()

	/**
	 * Simplify the expression.
	 *
	 * @return A simplified version of the expression.
	 */
	public Expression simplify()
	{
		Expression operand = this.getOperand().simplify();
		if (operand instanceof Constant)
		{ // operand is a constant
			// Folds a constant argument; a value outside [-1, 1] folds to a NaN Constant.
			return new Constant(StrictMath.asin(operand.evaluate()));
		}
		else if (operand instanceof Negation)
		{ // simplify arcsin(-a) = -arcsin(a)
			// arcsin is odd, so the negation is moved outside the function.
			return new Negation(new ArcSin(((Negation)operand).getOperand()));
		}
		return new ArcSin(operand);
	} // simplify()

} // ArcSin class
