package com.velsavia.expression;

/**
 * An exponential operation.
 */
class Exp extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param operand The operand to take the exponential of.
	 */
	Exp(Expression operand)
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
		// StrictMath.exp overflows to Infinity once the argument exceeds about 709.
		return StrictMath.exp(this.getOperand().evaluate());
	} // evaluate()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator)
	{
		// d/dx exp(u) = exp(u) * u', built with a new Exp node that shares the operand.
		return new Product(new Exp(this.getOperand()), this.getOperand().differentiate(differentiator));
	} // differentiate()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Exp)
		{
			Exp that = (Exp)obj;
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
		return "exp(" + this.getOperand().toString() + ")";
	} // toString()

	public String toJava()
	{
		return "Math.exp(" + this.getOperand().toJava() + ")";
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
			// Folds a constant argument, e.g. exp(0) folds to 1.0. A large argument folds to
			// Infinity.
			return new Constant(StrictMath.exp(operand.evaluate()));
		}
		// No further rules apply; the simplified operand is rewrapped.
		return new Exp(operand);
	} // simplify()

} // Exp class
