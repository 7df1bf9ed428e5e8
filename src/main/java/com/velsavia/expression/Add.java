package com.velsavia.expression;

/**
 * An addition of two terms.
 */
class Add extends BinaryExpression implements Cloneable
{
	/**
	 * Constructor.
	 *
	 * @param left The left term of the addition.
	 * @param right The right term of the addition.
	 */
	Add(Expression left, Expression right)
	{
		// The left term is held as the inherited operand, so getOperand() returns it and
		// getRight() returns the right term.
		super(left, right);
	} // constructor

	/**
	 * Evaluate the expression.
	 *
	 * @return The value of the expression when evaluated.
	 */
	public double evaluate()
	{
		// Operands are evaluated left to right on every call, so a random term such as Gauss draws
		// a fresh sample each time.
		return this.getOperand().evaluate() + this.getRight().evaluate();
	} // evaluate()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator)
	{
		// Sum rule, d(u+v) = du + dv; the result is left unsimplified.
		return new Add(this.getOperand().differentiate(differentiator),
					   this.getRight().differentiate(differentiator));
	} // differentiate()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Add)
		{
			Add that = (Add)obj;
			// Addition commutes, so a+b and b+a are equal in either operand order.
			if (this.getOperand().equals(that.getOperand()) && this.getRight().equals(that.getRight()))
				return true;
			else if (this.getOperand().equals(that.getRight()) && this.getRight().equals(that.getOperand()))
				return true;
			// Associativity is matched only one level deep, and only when both sides nest on the
			// same side.
			if (this.getRight() instanceof Add && that.getRight() instanceof Add)
			{
				// see if a+(b+c) equals d+(e+f) with the terms permuted
				Expression a = this.getOperand();
				Expression b = ((Add)this.getRight()).getOperand();
				Expression c = ((Add)this.getRight()).getRight();
				Expression d = that.getOperand();
				Expression e = ((Add)that.getRight()).getOperand();
				Expression f = ((Add)that.getRight()).getRight();
				if (a.equals(e) && b.equals(d) && c.equals(f))
					return true;
				else if (a.equals(e) && b.equals(f) && c.equals(d))
					return true;
				else if (a.equals(f) && b.equals(d) && c.equals(e))
					return true;
				else if (a.equals(f) && b.equals(e) && c.equals(d))
					return true;
			}
			if (this.getOperand() instanceof Add && that.getOperand() instanceof Add)
			{
				// see if (a+b)+c equals (d+e)+f with the terms permuted
				Expression a = ((Add)this.getOperand()).getOperand();
				Expression b = ((Add)this.getOperand()).getRight();
				Expression c = this.getRight();
				Expression d = ((Add)that.getOperand()).getOperand();
				Expression e = ((Add)that.getOperand()).getRight();
				Expression f = that.getRight();
				if (c.equals(d) && a.equals(e) && b.equals(f))
					return true;
				else if (c.equals(d) && a.equals(f) && b.equals(e))
					return true;
				else if (c.equals(e) && a.equals(d) && b.equals(f))
					return true;
				else if (c.equals(e) && a.equals(f) && b.equals(d))
					return true;
			}
		}
		// Anything that is not an Add is unequal, even if it evaluates to the same value.
		return false;
	} // equals()

	public int hashCode()
	{
		// With assertions enabled this throws AssertionError. Without them every instance hashes
		// to 42, which stays consistent with the permuted matches that equals() accepts.
		assert false : "hashCode not designed";
		return 42; // any arbitrary constant will do
	} // hashCode()

	/**
	 * Convert the expression to a string, for display to the user.
	 */
	public String toString()
	{
		return "(" + this.getOperand().toString() + "+" + this.getRight().toString() + ")";
	} // toString()

	public String toJava()
	{
		return "(" + this.getOperand().toJava() + "+" + this.getRight().toJava() + ")";
	} // toJava()

	/**
	 * Simplify the expression.
	 *
	 * @return A simplified version of the expression.
	 */
	public Expression simplify()
	{
		// Operands are simplified first so the rules below see folded constants.
		Expression left = this.getOperand().simplify();
		Expression right = this.getRight().simplify();
		if (left instanceof Constant && right instanceof Constant)
		{ // two constants
			// Folds two constants, e.g. 2 + 3 becomes the Constant 5.
			return new Constant(left.evaluate() + right.evaluate());
		}
		else if (left instanceof Constant && left.evaluate() == 0.0)
		{ // one constant and it's zero
			// The == test also matches -0.0, so 0 + x simply returns x.
			return right;
		}
		else if (right instanceof Constant && right.evaluate() == 0.0)
		{ // one constant and it's zero
			return left;
		}
		else if (left instanceof Constant && right instanceof Add)
		{ // left is a constant and right is an addition of anything and something
			if (((Add)right).getOperand() instanceof Constant)
			{ // right is an addition of a constant and something
				// Folds nested constants, e.g. 2 + (3 + x) becomes (5 + x).
				return new Add(new Constant(left.evaluate() + ((Add)right).getOperand().evaluate()), ((Add)right).getRight());
			}
			else if (((Add)right).getRight() instanceof Constant)
			{ // right is an addition of something and a constant
				// Same fold with the constant on the inner right: 2 + (x + 3) becomes (5 + x),
				// with the constant moved to the left.
				return new Add(new Constant(left.evaluate() + ((Add)right).getRight().evaluate()),
							   ((Add)right).getOperand());
			}
		}
		if (right instanceof Constant && left instanceof Add)
		{ // right is a constant and left is an addition of anything and something
			if (((Add)left).getOperand() instanceof Constant)
			{ // left is an addition of a constant and something
				// Mirror case: (3 + x) + 2 becomes (5 + x).
				return new Add(new Constant(right.evaluate() + ((Add)left).getOperand().evaluate()), ((Add)left).getRight());
			}
			else if (((Add)left).getRight() instanceof Constant)
			{ // left is an addition of something and a constant
				return new Add(new Constant(right.evaluate() + ((Add)left).getRight().evaluate()),
							   ((Add)left).getOperand());
			}
		}
		// The negation rules run before the equality test, so -x + -x becomes -(x+x) rather than
		// 2*(-x).
		if (left instanceof Negation && right instanceof Negation)
		{ // a + b = -c + -d = -(c+d)
			return new Negation(new Add(((Negation)left).getOperand(), ((Negation)right).getOperand()));
		}
		else if (left instanceof Negation)
		{ // a + b = -c + b = b - c
			return new Subtraction(right, ((Negation)left).getOperand());
		}
		else if (right instanceof Negation)
		{ // a + b = a + -d = a - d
			return new Subtraction(left, ((Negation)right).getOperand());
		}
		else if (left.equals(right))
		{ // two operands are equal
			return new Product(new Constant(2.0), left);
		}
		else if (left instanceof Log && right instanceof Log)
		{ // do special case of addition of two logarithmic terms
			// ln(a) + ln(b) = ln(a*b).
			return new Log(new Product(((Log)left).getOperand(), ((Log)right).getOperand()));
		}
		else if (left instanceof Product)
		{
			Expression a = ((Product)left).getOperand();
			Expression b = ((Product)left).getRight();
			if (right.equals(a))
			{
				// a*b + a = a*(b+1)
				return new Product(right, new Add(b, new Constant(1.0)));
			}
			else if (right.equals(b))
			{
				// b*a + a = a*(b+1)
				return new Product(right, new Add(a, new Constant(1.0)));
			}
		}
		if (right instanceof Product)
		{
			Expression a = ((Product)right).getOperand();
			Expression b = ((Product)right).getRight();
			if (left.equals(a))
			{
				// a + a*b = a*(b+1)
				return new Product(left, new Add(b, new Constant(1.0)));
			}
			else if (left.equals(b))
			{
				// b + a*b = b*(a+1)
				return new Product(left, new Add(a, new Constant(1.0)));
			}
		}
		// Looks for a term shared between two sums and collects it as 2*term.
		if (left instanceof Add && right instanceof Add)
		{
			Expression a = ((Add)left).getOperand();
			Expression b = ((Add)left).getRight();
			Expression c = ((Add)right).getOperand();
			Expression d = ((Add)right).getRight();
			if (a.equals(c))
			{
				if (b.equals(d))
				{
					// (a+b) + (a+b) = 2*(a+b) = 2*a + 2*b
					return new Add(new Product(new Constant(2.0), a), new Product(new Constant(2.0), b));
				}
				else
				{
					// (a+b) + (a+d) = 2*a + (b + d)
					return new Add(new Product(new Constant(2.0), a), new Add(b, d));
				}
			}
			else if (a.equals(d))
			{
				if (b.equals(c))
				{
					// (a+b) + (b+a) = 2*(a+b) = 2*a + 2*b
					return new Add(new Product(new Constant(2.0), a), new Product(new Constant(2.0), b));
				}
				else
				{
					// (a+b) + (c+a) = 2*a + (b + c)
					return new Add(new Product(new Constant(2.0), a), new Add(b, c));
				}
			}
			else if (b.equals(c))
			{
				// (a+b) + (b+d) = 2*b + (a + d)
				return new Add(new Product(new Constant(2.0), b), new Add(a, d));
			}
			else if (b.equals(d))
			{
				// (a+b) + (c+b) = 2*b + (a + c)
				return new Add(new Product(new Constant(2.0), b), new Add(a, c));
			}
		}

		// Rebuilt from the simplified operands even when no rule applied.
		return new Add(left, right);
	} // simplify()

	/**
	 * Duplicate this addition.
	 */
	public Add duplicate()
	{
		// Object.clone copies fields only, so the copy shares its operand objects with this one.
		try
		{
			return (Add)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Add is Cloneable, so this branch is not reached in practice.
			throw new InternalError();
		}
	} // duplicate()

	public Object clone()
	{
		return this.duplicate();
	} // clone()

} // Add class
