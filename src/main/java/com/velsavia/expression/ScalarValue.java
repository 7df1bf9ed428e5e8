package com.velsavia.expression;

/**
 * A scalar-valued non-compound expression.
 */
public abstract class ScalarValue implements Expression, Cloneable
{

	/**
	 * The scalar value.
	 */
	private double value;

	/**
	 * Constructor.
	 */
	ScalarValue(final double value)
	{
		this.setValue(value);
	} // constructor()

	/**
	 * Evaluate the expression.
	 *
	 * @return The value of the expression when evaluated.
	 */
	public double evaluate()
	{
		return this.value;
	} // evaluate()

	/**
	 * Find out whether the expression is constant.
	 *
	 * @return true if the expression does not depend on the value of a variable.
	 */
	public boolean isConstant()
	{
		// Every scalar value reports constant unless a subclass overrides this.
		return true;
	} // isConstant()

	/**
	 * Set the value of the expression.
	 */
	public void setValue(double value)
	{
		this.value = value;
	} // setValue()

	/**
	 * Get the value of the expression.
	 */
	public double getValue()
	{
		return this.value;
	} // getValue()

	/**
	 * Return a copy of this value.
	 */
	public ScalarValue copy()
	{
		try
		{
			// The class is Cloneable, so Object.clone succeeds and copies the value field.
			return (ScalarValue)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	} // copy()

	public Object clone()
	{
		// Delegates to copy() so that a subclass's copy override also governs clone().
		return this.copy();
	} // clone()

} // ScalarValue class
