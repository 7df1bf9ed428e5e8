package com.velsavia.apps.particle;

import java.text.ParseException;

/**
 * The comparison of a simple intensity expression, named by a two-letter symbol such as "LT".
 */
enum ComparisonOperator
{
	LT, LE, GT, GE, EQ, NE;

	/**
	 * Gets the operator with the given symbol, in any case.
	 *
	 * @param symbol the two-letter symbol.
	 * @return the operator.
	 * @throws ParseException if no operator has that symbol.
	 */
	static ComparisonOperator fromSymbol(final String symbol)
		throws ParseException
	{
		for (ComparisonOperator op : ComparisonOperator.values())
			if (op.name().equalsIgnoreCase(symbol))
				return op;
		throw new ParseException("invalid comparison operator: " + symbol, 0);
	}

	/**
	 * Compares an intensity with an operand.
	 *
	 * @param value   the intensity.
	 * @param operand the operand.
	 * @return true if the intensity stands in this relation to the operand.
	 */
	boolean matches(final double value, final double operand)
	{
		switch (this)
		{
			case LT: return value < operand;
			case LE: return value <= operand;
			case GT: return value > operand;
			case GE: return value >= operand;
			case EQ: return value == operand;
			default: return value != operand;
		}
	}
}
