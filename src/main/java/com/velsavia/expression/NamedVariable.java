package com.velsavia.expression;

/**
 * A NamedVariable is a variable which is associated with a name.
 */
public class NamedVariable extends Variable
{
	/**
	 * Construct from a value.
	 *
	 * @param name  the name of the NamedVariable.
	 * @param value the value of the NamedVariable.
	 */
	public NamedVariable(final String name, final double value)
	{
		super(name, value);
	}

	/**
	 * Returns an equivalent, simplified expression to this.
	 * <p>
	 * In this case, it returns this.
	 *
	 * @return this.
	 */
	public Expression simplify()
	{
		// Left as a variable and never replaced by a Constant, even though it holds a value.
		return this;
	}

	/**
	 * Return the result of the Variable's getSelf() as a NamedVariable.
	 *
	 * @return this as a NamedVariable.
	 */
	public NamedVariable asNamed()
	{
		// Goes through super.getSelf rather than getSelf, because the override below calls this
		// method and would otherwise recurse forever. The cast succeeds only if the superclass
		// returns a NamedVariable.
		return (NamedVariable) super.getSelf();
	}

	/**
	 * Return this NamedVariable as a Variable.
	 *
	 * @return this NamedVariable as a Variable.
	 */
	@Override
	public Variable getSelf()
	{
		return this.asNamed();
	}

	/**
	 * Return this NamedVariable as a ScalarValue.
	 *
	 * @return this NamedVariable as a ScalarValue.
	 */
	public ScalarValue copy()
	{
		return this.asNamed();
	}

	/**
	 * Clone this NamedVariable.
	 *
	 * @return a clone of this NamedVariable.
	 */
	public Object clone()
	{
		return this.asNamed();
	}
}
