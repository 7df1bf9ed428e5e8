package com.velsavia.expression;

/**
 * A description of a function, operator or constant recognised by the {@link ExpressionParser},
 * for showing to the user (e.g. in a menu) and for inserting into an expression.
 */
public class FunctionDescriptor
{
	/**
	 * The label, e.g. "sin(x)".
	 */
	public final String label;

	/**
	 * A description, e.g. "sine of x".
	 */
	public final String description;

	/**
	 * The text to insert into an expression, e.g. "sin()".
	 */
	public final String insertText;

	/**
	 * Constructor.
	 *
	 * @param label the label.
	 * @param description the description.
	 * @param insertText the text to insert into an expression.
	 */
	FunctionDescriptor(final String label,
					   final String description,
					   final String insertText)
	{
		this.label = label;
		this.description = description;
		this.insertText = insertText;
	} // constructor

} // FunctionDescriptor class
