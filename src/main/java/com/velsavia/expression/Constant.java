package com.velsavia.expression;

/**
 * A scalar constant.
 * @see Variable
 */
public class Constant extends ScalarValue
{
	/**
	 * Constructor.
	 *
	 * @param value  The constant value.
	 */
	public Constant (final double value)
	{
		super(value);
	} // constructor()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative: zero.
	 */
	public Expression differentiate(Variable differentiator)
	{
		// A fresh zero is returned on each call, so callers may change it without touching other
		// trees.
		return new Constant(0.0);
	} // differentiate()

	/**
	 * Return a simplified expression: the expression has already been simplified.
	 *
	 * @return This Constant expression.
	 */
	public Expression simplify()
	{
		return this;
	} // simplify()

	public boolean equals(Object obj)
	{
		if (obj instanceof Constant)
		{
			Constant that = (Constant)obj;
			// Compares with ==, so 0.0 equals -0.0 and a NaN constant never equals anything,
			// itself included.
			if (that.evaluate() == this.evaluate())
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
	 * Duplicate this constant.
	 */
	public Constant duplicate()
	{
		// super.copy() calls ScalarValue's clone-based copy rather than this class's override,
		// which would recurse back into duplicate().
		Constant result = (Constant)super.copy();
		result.setValue(this.evaluate());
		return result;
	} // duplicate()

	/**
	 * Convert this expression to a string.
	 */
	public String toString()
	{
		return Double.toString(this.evaluate());
	} // toString()

	public String toJava()
	{
		// The parentheses keep negative values intact in generated code, e.g. "x-(-1.0)".
		return "(" + this.evaluate() + ")";
	} // toJava()

	public ScalarValue copy()
	{
		return this.duplicate();
	} // copy()

	public Object clone()
	{
		return this.duplicate();
	} // clone()

} // Constant class
