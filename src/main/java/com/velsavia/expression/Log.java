package com.velsavia.expression;

/**
 * A logarithm.
 */
class Log extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param operand The operand to take the logarithm of.
	 */
	Log(Expression operand)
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
		// This is the natural logarithm: 0 gives -Infinity and a negative argument gives NaN.
		return StrictMath.log(this.getOperand().evaluate());
	} // evaluate()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator)
	{
		// d/dx ln(u) = u'/u.
		return new Divide(this.getOperand().differentiate(differentiator), this.getOperand());
	} // differentiate()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Log)
		{
			Log that = (Log)obj;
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
		return "ln(" + this.getOperand().toString() + ")";
	} // toString()

	public String toJava()
	{
		return "Math.log(" + this.getOperand().toJava() + ")";
	} // toJava()

	/**
	 * Simplify the expression.
	 *
	 * @return A simplified version of the expression.
	 */
	public Expression simplify()
	{
		Expression expr = this.getOperand().simplify();
		if (expr instanceof Constant)
		{ // operand is a constant
			// Folds a constant argument, e.g. ln(1) folds to 0.0.
			return new Constant(StrictMath.log(expr.evaluate()));
		}
		else if (expr instanceof Power)
		{ // simplify ln(a^b) = b*ln(a)
			// ln(a^b) = b*ln(a). The new Log node is not simplified again.
			return new Product(((Power)expr).getRight(),
			                   new Log(((Power)expr).getOperand()));
		}
		return new Log(expr);
	} // simplify()

} // Log class
