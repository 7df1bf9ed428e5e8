package com.velsavia.expression;

/**
 * A division of two terms.
 */
class Divide extends BinaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param left The numerator of the division.
	 * @param right The denominator of the division.
	 */
	Divide(Expression left, Expression right)
	{
		super(left, right);
	} // constructor

	/**
	 * Evaluate the expression.
	 *
	 * @return The value of the expression when evaluated.
	 */
	public double evaluate()
	{
		double numerator = this.getOperand().evaluate();
		double denominator = this.getRight().evaluate();
		// A zero numerator or zero denominator yields 0.0 here, e.g. 5/0 and 0/0 both return 0.0
		// rather than Infinity or NaN.
		if (numerator == 0.0 || denominator == 0.0)
			return 0.0;
		else
			return numerator/denominator;
	} // evaluate()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator)
	{
		// Quotient rule: (u'v - uv') / v^2, with v^2 built as v*v.
		Product first = new Product(this.getOperand().differentiate(differentiator), this.getRight());
		Product second = new Product(this.getOperand(), this.getRight().differentiate(differentiator));
		Product denominator = new Product(this.getRight(), this.getRight());
		return new Divide(new Subtraction(first, second), denominator);
	} // differentiate()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Divide)
		{
			Divide that = (Divide)obj;
			if (this.getOperand().equals(that.getOperand()) && this.getRight().equals(that.getRight()))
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
	 * Convert the expression to a string, for display to the user.
	 */
	public String toString()
	{
		return "(" + this.getOperand().toString() + "/" + this.getRight().toString() + ")";
	} // toString()

	public String toJava()
	{
		return "(" + this.getOperand().toJava() + "/" + this.getRight().toJava() + ")";
	} // toJava()

	/**
	 * Simplify the expression.
	 *
	 * @return A simplified version of the expression.
	 */
	public Expression simplify()
	{
		Expression left = this.getOperand().simplify();
		Expression right = this.getRight().simplify();
		if (left instanceof Constant && right instanceof Constant)
		{ // two constants: can simplify to a constant
			// This folding uses plain division, so a zero constant denominator yields Infinity or
			// NaN, unlike evaluate().
			return new Constant(left.evaluate()/right.evaluate());
		}
		else if (left instanceof Constant)
		{ // one constant
			if (left.evaluate() == 0.0)
			{ // numerator is zero
				return new Constant(0.0);
			}
			else if (left.evaluate() == 1.0)
			{ // numerator is one: make 1/x be x^-1
				// 1/x is rewritten as x^-1.
				return new Power(right, new Constant(-1.0));
			}
			else
			{ // show we have simplified it
				return new Divide(left, right);
			}
		}
		else if (right instanceof Constant)
		{ // one constant
			if (right.evaluate() == 1.0)
			{ // denominator is one, so return the numerator
				return left;
			}
			else if ((right.evaluate() == -1.0))
			{ // denominator is minus one: make  x/-1 be -x
				return new Negation(left);
			}
			else
			{ // show we have simplified it
				// Division by a constant becomes multiplication by its reciprocal, e.g. x/4
				// becomes 0.25*x.
				return new Product(new Constant(1.0/right.evaluate()), left);
			}
		}
		else if (left instanceof Negation && right instanceof Negation)
		{ // a/b = -c / -d = c / d
			return new Divide(((Negation)left).getOperand(), ((Negation)right).getOperand());
		}
		else if (left instanceof Negation)
		{ // a/b = -c / d = -(c/d)
			return new Negation(new Divide(((Negation)left).getOperand(), right));
		}
		else if (right instanceof Negation)
		{ // a/b = a / -d = -(a/d)
			return new Negation(new Divide(left, ((Negation)right).getOperand()));
		}
		else if (left instanceof Product && right instanceof Product)
		{
			// Only a constant factor on each side is folded; other products fall through to the
			// power and equality checks.
			Expression Aa = ((Product)left).getOperand();  // numerator is Aa*Ab
			Expression Ab = ((Product)left).getRight();
			Expression Ba = ((Product)right).getOperand(); // denominator is Ba*Bb
			Expression Bb = ((Product)right).getRight();
			if (Aa instanceof Constant)
			{ // numerator has a constant first factor
				if (Ba instanceof Constant)
				{
					// Example: (6*a)/(2*b) becomes 3*(a/b).
					return new Product(new Constant(Aa.evaluate()/Ba.evaluate()), new Divide(Ab, Bb));
				}
				else if (Bb instanceof Constant)
				{
					return new Product(new Constant(Aa.evaluate()/Bb.evaluate()), new Divide(Ab, Ba));
				}
			}
			else if (Ab instanceof Constant)
			{ // numerator has a constant second factor
				if (Ba instanceof Constant)
				{
					return new Product(new Constant(Ab.evaluate()/Ba.evaluate()), new Divide(Aa, Bb));
				}
				else if (Bb instanceof Constant)
				{
					return new Product(new Constant(Ab.evaluate()/Bb.evaluate()), new Divide(Aa, Ba));
				}
			}
		}
		if (left instanceof Power && right instanceof Power)
		{
			if (((Power)left).getOperand().equals(((Power)right).getOperand()))
			{ // a^b / a^c = a^(b-c)
				// a^b / a^c = a^(b-c), with the exponent difference left unsimplified.
				return new Power(((Power)left).getOperand(), new Subtraction(
					((Power)left).getRight(), ((Power)right).getRight()));
			}
		}
		// a/a becomes 1 for any structurally equal pair, including operands that could evaluate to
		// zero.
		if (left.equals(right))
		{ // two operands are equal, return 1
			return new Constant(1.0);
		}

		return new Divide(left, right);

	} // simplify()

} // Divide class
