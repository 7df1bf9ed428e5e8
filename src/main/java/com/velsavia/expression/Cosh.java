package com.velsavia.expression;

/**
 * A hyperbolic cosine function.
 */
class Cosh extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param operand The operand to take the hyperbolic cosine of.
	 */
	Cosh(Expression operand)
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
		// StrictMath.cosh overflows to Infinity for an argument of large magnitude.
		return StrictMath.cosh(this.getOperand().evaluate());
	} // evaluate()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator)
	{
		// d/dx cosh(u) = sinh(u)*du/dx, with sinh(u) = (exp(u) - exp(-u))/2
		Expression sinh = new Divide(new Subtraction(new Exp(this.getOperand()),
													 new Exp(new Negation(this.getOperand()))), new Constant(2.0));
		// Chain rule: the sinh(u) expression is multiplied by du/dx.
		return new Product(sinh, this.getOperand().differentiate(differentiator));
	} // differentiate()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Cosh)
		{
			Cosh that = (Cosh)obj;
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
		return "cosh(" + this.getOperand().toString() + ")";
	} // toString()

	public String toJava()
	{
		return "Math.cosh(" + this.getOperand().toJava() + ")";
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
			// Folds a constant argument, e.g. cosh(0) folds to 1.0.
			return new Constant(StrictMath.cosh(operand.evaluate()));
		}
		else if (operand instanceof Negation)
		{ // simplify cosh(-a) = cosh(a)
			// cosh is even, so the negation is dropped instead of moved outside.
			return new Cosh(((Negation)operand).getOperand());
		}
		return new Cosh(operand);
	} // simplify()

} // Cosh class
