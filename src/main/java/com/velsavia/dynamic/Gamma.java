/*
 * Writes a family of sampled curves of amplitude times gamma(t, 0, alpha, beta) to temp.txt. Main
 * changes alpha, beta and t between calls to evaluate() on one parsed expression. Each curve is a
 * run of "t value" lines ended by an "&" line.
 */
package com.velsavia.dynamic;

import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.Expression;
import com.velsavia.expression.NamedVariable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility for generating gamma functions.
 */
public class Gamma
{
	private static final float dt = 0.01f;     // time step
	private static final float MAX_T = 40.0f;  // max time

	/**
	 * Call main method.
	 *
	 * @param args command line arguments.
	 */
	public static void main(final String[] args)
	{
		final List variables = new LinkedList(); // variables for ExpressionParser

		// set up the t variable
		final NamedVariable t = new NamedVariable("t", 1);
		variables.add(t);
		final NamedVariable alpha = new NamedVariable("alpha",2);
		variables.add(alpha);
		final NamedVariable beta = new NamedVariable("beta",0.79);
		variables.add(beta);
		variables.add(new NamedVariable("amplitude", 2.33));
		final String expr = "(amplitude*gamma(t, 0, alpha, beta))";

		final ExpressionParser ep = new ExpressionParser();
		ep.setVariables(variables);

		try
		{
			final Expression e = ep.parse(expr);
			final PrintStream ps = new PrintStream(new FileOutputStream("temp.txt"));
			final double beta_coef = 4.0;
			// This replaces the starting 0.79 before any evaluation, so beta is always (alpha - 1)
			// / 4; for alpha 2 that gives 0.25.
			beta.setValue((alpha.getValue()-1.0)/beta_coef);
			final float d_alpha = 1.0f;
			// Alpha takes the values 2, 3, ... 9, which gives eight curves; at alpha 9, beta is 2.
			while (alpha.getValue() < 10.0)
			{
				System.out.println("alpha=" + alpha.getValue() + " beta=" + beta.getValue());
				// Each curve has about 4000 samples, with t from 0 up to just under 40.
				for (float x = 0.0f; x < MAX_T; x += dt)
				{
					t.setValue(x);
					ps.println(t.getValue() + " " + e.evaluate());
				}
				alpha.setValue(alpha.getValue() + d_alpha);
				beta.setValue((alpha.getValue()-1.0)/beta_coef);
				ps.println("&");
			}
			ps.close();
		}
		catch (ExpressionException e)
		{
			System.err.println(e.getMessage());
			System.exit(-1);
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
			System.exit(-1);
		}
	}
}
