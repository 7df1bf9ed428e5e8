/*
 * Parses formulas over two bound variables and compares their values with the same arithmetic done
 * in Java. It also checks that malformed input throws, and tests derivatives and simplified forms
 * at x = 1, y = 4.
 */
package com.velsavia.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExpressionParserTest
{
	@Test
	void evaluatesAFormulaOverBoundVariables() throws ExpressionException
	{
		final ExpressionParser parser = new ExpressionParser();
		final NamedVariable x = new NamedVariable("x", 0.0);
		final NamedVariable y = new NamedVariable("y", 0.0);
		parser.setVariables(List.of(x, y));

		final Expression e = parser.parse("2*x - y/4 + pow(x, 2) + max(x, y) + exp(-y) * sin(pi*x)");
		// Both steps are exact in binary, so the loops reach 2.0 and 3.0, giving 9 × 5 = 45
		// evaluations.
		for (double xv = -2.0; xv <= 2.0; xv += 0.5)
			for (double yv = -1.0; yv <= 3.0; yv += 1.0)
			{
				// the parsed tree holds the variables themselves, so values set now are used
				x.setValue(xv);
				y.setValue(yv);
				final double expected = 2 * xv - yv / 4 + xv * xv + Math.max(xv, yv) + Math.exp(-yv) * Math.sin(Math.PI * xv);
				assertEquals(expected, e.evaluate(), 1e-9);
				// Evaluating must not change the bound variable's value.
				assertEquals(xv, x.getValue(), 0.0);
			}

		assertThrows(ExpressionException.class, () -> parser.parse("2*(x+"));

		// derivatives, and simplified forms, give the values of the formulae they stand for
		x.setValue(1.0);
		y.setValue(4.0);
		// At x = 1: d/dx tan x = 1 + tan² x, d/dx tanh x = 1 − tanh² x and d/dx sinh x = cosh x.
		assertEquals(1 + Math.pow(Math.tan(1), 2), parser.parse("diff(tan(x), x)").evaluate(), 1e-9);
		assertEquals(1 - Math.pow(Math.tanh(1), 2), parser.parse("diff(tanh(x), x)").evaluate(), 1e-9);
		assertEquals(Math.cosh(1), parser.parse("diff(sinh(x), x)").evaluate(), 1e-9);
		// min(−1, −4) = −4 and sqrt(1) × sqrt(4) = 2, and simplifying must keep both values.
		assertEquals(-4.0, parser.parse("min(-x, -y)").simplify().evaluate(), 1e-9);
		assertEquals(2.0, parser.parse("sqrt(x)*sqrt(y)").simplify().evaluate(), 1e-9);
	}
}
