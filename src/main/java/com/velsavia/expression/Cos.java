package com.velsavia.expression;

/**
 * A cosine function.
 */
class Cos extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param operand The operand to take the cosine of.
	 */
	Cos(Expression operand)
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
		// The argument is in radians.
		return StrictMath.cos(this.getOperand().evaluate());
	} // evaluate()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator)
	{
		// d/dx cos(u) = -sin(u) * u'.
		return new Negation(new Product(new Sine(this.getOperand()),
									   this.getOperand().differentiate(differentiator)));
	} // differentiate()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Cos)
		{
			Cos that = (Cos)obj;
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
		return "cos(" + this.getOperand().toString() + ")";
	} // toString()

	public String toJava()
	{
		return "Math.cos(" + this.getOperand().toJava() + ")";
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
			// Folds a constant argument, e.g. cos(0) folds to 1.0.
			return new Constant(StrictMath.cos(operand.evaluate()));
		}
		else if (operand instanceof Negation)
		{ // simplify cos(-a) = cos(a)
			// cos is even, so the negation is dropped instead of moved outside.
			return new Cos(((Negation)operand).getOperand());
		}
		return new Cos(operand);
	} // simplify()

} // Cos class
