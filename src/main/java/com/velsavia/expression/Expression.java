package com.velsavia.expression;

import java.io.Serializable;

/**
 * An algebraic expression: an operator applied to operands which can be numbers, mathematical
 * constants or variables.
 */
public interface Expression extends Serializable
{
	/**
	 * Evaluate the expression and return its numerical value.
	 *
	 * @return The numerical value of the expression when evaluated.
	 */
	public double evaluate();

	/**
	 * Find out if the expression is constant, in other words is not a function of any variables
     * or random parameters.
	 *
	 * @return true if the expression does not depend on the value of a variable.
	 */
	public boolean isConstant();

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator);

	/**
	 * Return a simplified version of this expression.
	 *
	 * @return A simplified equivalent of this expression.
	 */
	public Expression simplify();

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 *
	 * @return true if the argument is equal to this.
	 */
	public boolean equals(Object obj);

	/**
	 * Convert the expression to a string, for display to the user.
	 *
	 * @return A string representation of this expression.
	 */
	public String toString();

	/**
	 * Convert the expression to Java source code.
	 *
	 * @return Java source code representing this expression.
	 */
	public String toJava();

} // Expression interface
