package com.velsavia.apps.particle;

import java.text.ParseException;

/**
 * The relation that joins the two parts of a compound intensity expression.
 */
enum RelationOperator
{
	AND("&&"),
	OR("||");

	private final String symbol;

	RelationOperator(final String symbol)
	{
		this.symbol = symbol;
	}

	/**
	 * Gets the relation with the given symbol.
	 *
	 * @param symbol "&amp;&amp;" or "||".
	 * @return the relation.
	 * @throws ParseException if no relation has that symbol.
	 */
	static RelationOperator parse(final String symbol)
		throws ParseException
	{
		for (RelationOperator op : RelationOperator.values())
			if (op.symbol.equals(symbol))
				return op;
		throw new ParseException("invalid relation: " + symbol, 0);
	}

	/**
	 * Evaluates the relation of two expressions for an intensity.
	 *
	 * @param left  the left expression.
	 * @param right the right expression.
	 * @param value the intensity.
	 * @return whether the intensity matches the compound expression.
	 */
	boolean evaluate(final IntensityExpression left, final IntensityExpression right, final double value)
	{
		if (this == AND)
			return left.matches(value) && right.matches(value);
		return left.matches(value) || right.matches(value);
	}

	@Override
	public String toString()
	{
		return this.symbol;
	}
}
