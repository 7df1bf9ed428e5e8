package com.velsavia.expression;

/**
 * A gamma distribution density function.
 */
class Gamma extends QuaternaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param x  The argument of the distribution.
	 * @param x0 The centre of the distribution.
	 * @param k  The shape parameter of the distribution.
	 * @param theta  The scale parameter of the distribution.
	 */
	Gamma(Expression x, Expression x0, Expression k, Expression theta)
	{
		super(x, x0, k, theta);
	} // constructor

	/**
	 * Evaluate the expression.
	 *
	 * @return The value of the expression when evaluated.
	 */
	public double evaluate()
	{
		// The distribution is shifted so that x0 is its origin, e.g. x=5 and x0=2 give a density
		// argument of 3.
		double shiftedArg =  this.getOperand().evaluate() - this.getSecond().evaluate();
		// The arguments are passed in the order shape, scale, then shifted argument.
		return com.velsavia.math.Gamma.gammaDensity(this.getThird().evaluate(), this.getFourth().evaluate(), shiftedArg);
	} // evaluate()

	/**
	 * Find out whether this expression's value is constant.
	 *
	 * @return false, since the Gamma distribution is not a constant function.
	 */
	public boolean isConstant()
	{
		// Always reports non-constant, whatever the parameters are.
		return false;
	} // isConstant()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Gamma)
		{
			Gamma that = (Gamma)obj;
			if (this.getOperand().equals(that.getOperand()) && this.getSecond().equals(that.getSecond()) &&
				this.getThird().equals(that.getThird()) && this.getFourth().equals(that.getFourth()))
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
		return "gamma(" + this.getOperand().toString() + "," + this.getSecond().toString() + "," +
			this.getThird() + "," + this.getFourth() + ")";
	} // toString()

	public String toJava()
	{
		// Any tree that contains a Gamma node cannot be converted to Java.
		throw new InternalError("cannot convert Gamma function to Java");
	} // toJava()

	/**
	 * Simplify the expression.
	 *
	 * @return A simplified version of the expression.
	 */
	public Expression simplify()
	{
		Expression x = this.getOperand().simplify();
		Expression x0 = this.getSecond().simplify();
		Expression k = this.getThird().simplify();
		Expression theta = this.getFourth().simplify();
		// Each parameter is simplified but the node is never folded, even when all four parameters
		// are constants.
		return new Gamma(x, x0, k, theta);
	} // simplify()

} // Gamma class
