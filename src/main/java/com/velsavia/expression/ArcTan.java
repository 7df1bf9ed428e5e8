package com.velsavia.expression;

/**
 * An arctan operation.
 */
class ArcTan extends UnaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param operand The operand to take the arctan of.
	 */
	ArcTan(Expression operand)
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
		// StrictMath.atan accepts any real argument and returns a value in (-pi/2, pi/2).
		return StrictMath.atan(this.getOperand().evaluate());
	} // evaluate()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator)
	{
		// d/dx atan(u) = (1 + u^2)^-1 * u', with the reciprocal written as a power of -1.
		return new Product(new Power(new Add(new Constant(1.0), new Power(this.getOperand(), new Constant(2.0))), new Constant(-1.0)),
						   this.getOperand().differentiate(differentiator));
	} // differentiate()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof ArcTan)
		{
			ArcTan that = (ArcTan)obj;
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
		return "atan(" + this.getOperand().toString() + ")";
	} // toString()

	public String toJava()
	{
		return "Math.atan(" + this.getOperand().toJava() + ")";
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
			// Folds a constant argument, e.g. atan(1) folds to about 0.785.
			return new Constant(StrictMath.atan(operand.evaluate()));
		}
		else if (operand instanceof Negation)
		{ // simplify arctan(-a) = -arctan(a)
			// arctan is odd, so the negation is moved outside the function.
			return new Negation(new ArcTan(((Negation)operand).getOperand()));
		}
		return new ArcTan(operand);
	} // simplify()

} // ArcTan class
