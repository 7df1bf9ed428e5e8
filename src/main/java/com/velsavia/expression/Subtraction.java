package com.velsavia.expression;

/**
 * Subtraction is a class that represents the subtraction of two Expressions.
 */

class Subtraction extends BinaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param left  left Expression.
	 * @param right right Expression.
	 */
	Subtraction(final Expression left, final Expression right)
	{
		super(left, right);
	}

	/**
	 * An implementation of subtraction.
	 */
	public double evaluate()
	{
		return this.getOperand().evaluate() - this.getRight().evaluate();
	}

	/**
	 * Return a new expression that is the derivative of this subtraction with respect to the
	 * Variable.
	 */
	public Expression differentiate(Variable v)
	{
		return new Subtraction(this.getOperand().differentiate(v), this.getRight().differentiate(v));
	}

	/**
	 * Test for equality between this and another Expression.
	 *
	 * @param other An Expression to compare this one to.
	 * @return boolean indicating equality.
	 */
	public boolean equals(final Object other)
	{
		if (!(other instanceof Subtraction))
		{
			return false;
		}
		Subtraction s = (Subtraction) other;
		return this.getOperand().equals(s.getOperand()) && this.getRight().equals(s.getRight());
	}

	public int hashCode()
	{
		assert false : "hashCode not designed";
		return 42;
	}

	/**
	 * Return a string representation of the computation rule.
	 */
	public String toString()
	{
		return "(" + this.getOperand().toString() + "-" + this.getRight().toString() + ")";
	}

	/**
	 * Return a Java code representation of the computation rule.
	 */
	public String toJava()
	{
		return "(" + this.getOperand().toJava() + "-" + this.getRight().toJava() + ")";
	}

	/**
	 * Returns an expression t, which is the simplest expression equivalent to this.
	 */
	public Expression simplify()
	{
		// The rules below are tried in order. The first match wins, so the constant folding and
		// zero checks run before the structural rewrites.
		Expression l = this.getOperand().simplify(), r = this.getRight().simplify();
		// c1 - c2: reduce to a constant
		if (l instanceof Constant && r instanceof Constant)
		{
			return new Constant(l.evaluate() - r.evaluate());
		}
		// 0 - a: negate second operand
		else if (l instanceof Constant && l.evaluate() == 0.0)
		{
			return new Negation(r);
		}
		// a - 0: simplify to first operand
		else if (r instanceof Constant && r.evaluate() == 0.0)
		{
			return l;
		}
		// (-a) - (-b) : swap operators
		else if (l instanceof Negation && r instanceof Negation)
		{
			// (-a) - (-b) = b - a, so the operands swap places.
			return new Subtraction((((Negation) r).getOperand()), (((Negation) l).getOperand()));
		}
		// a - (-b) : convert to addition
		else if (r instanceof Negation)
		{
			return new Add(l, ((Negation) r).getOperand());
		}
		// (-a) - b: convert to negation of addition
		else if (l instanceof Negation)
		{
			return new Negation(new Add(((Negation) l).getOperand(), r));
		}
		// log(a) - log(b): convert to log(a/b)
		else if (l instanceof Log && r instanceof Log)
		{
			// Uses log(a) - log(b) = log(a/b).
			return new Log(new Divide(((Log) l).getOperand(), ((Log) r).getOperand()));
		}
		// a - a: convert to a constant 0
		else if (l.equals(r))
		{
			return new Constant(0.0);
		}
		// no simplification
		else return new Subtraction(l, r);
	}
}
