package com.velsavia.expression;

/**
 * A Lorentzian.
 */
class Lorentzian extends QuaternaryExpression
{
	/**
	 * Constructor.
	 *
	 * @param x The argument of the distribution.
	 * @param x0 The centre of the distribution.
	 * @param A The amplitude of the distribution.
	 * @param W The full-width half maximum of the distribution.
	 */
	Lorentzian(Expression x, Expression x0, Expression A, Expression W)
	{
		super(x, x0, A, W);
	} // constructor

	/**
	 * Evaluate the expression.
	 *
	 * @return The value of the expression when evaluated.
	 */
	public double evaluate()
	{
		double f = this.getOperand().evaluate();
		double f0 = this.getSecond().evaluate();
		double A = this.getThird().evaluate();
		// W is the full width, so it is halved to get the half width at half maximum.
		double HWHM = this.getFourth().evaluate()/2.0;
		double term = (f-f0)/HWHM;
		// A/(1 + ((f-f0)/HWHM)^2). For example, A=1, f0=0 and W=2 give 0.5 at f=1, which is half
		// the peak. With W=0 and f=f0 the ratio is 0/0, so the result is NaN.
		return A / (1.0 + term*term);
	} // evaluate()

	/**
	 * Find out whether this expression's value is constant.
	 *
	 * @return true if the argument is a variable and the other parameters are variables or constants.
	 */
	public boolean isConstant()
	{
		// Returns true only when the argument is a Variable and each other parameter is a Variable
		// or a Constant. Any compound operand makes it false.
		return ((this.getOperand() instanceof Variable) && (this.getSecond() instanceof Variable || this.getSecond() instanceof Constant) &&
				(this.getThird() instanceof Variable ||  this.getThird() instanceof Constant) && (this.getFourth() instanceof Variable || this.getFourth() instanceof Constant));
	} // isConstant()

	/**
	 * Differentiate the expression with respect to a given variable.
	 *
	 * @param differentiator The variable with respect to which we are differentiating.
	 * @return The expression's derivative.
	 */
	public Expression differentiate(Variable differentiator)
	{
		Expression x = this.getOperand();
		Expression x0 = this.getSecond();
		Expression A = this.getThird();
		Expression W = this.getFourth();
		Subtraction argMinusCentre = new Subtraction(x, x0);
		Divide HWHM = new Divide(W, new Constant(2.0));
		Divide term = new Divide(argMinusCentre, HWHM);
		Power termSquared = new Power(term, new Constant(2.0));
		Add denominator = new Add(new Constant(1.0), termSquared);
		// The slots are checked in the order argument, centre, amplitude, width. If one variable
		// fills several slots, only the first matching partial derivative is returned.
		if (differentiator.equals(this.getOperand()))
		{ // partial derivative w.r.t. argument
			// Partial derivative with respect to the argument: -8A(x-x0) / (W^2 * D^2), where D =
			// 1 + 4(x-x0)^2/W^2.
			Product numerator = new Product(new Product(new Constant(-8.0), A), argMinusCentre);
			Product denominator2 =
				new Product(new Power(W, new Constant(2.0)), new Power(denominator, new Constant(2.0)));
			return new Divide(numerator, denominator2);
		}
		else if (differentiator.equals(this.getSecond()))
		{ // partial derivative w.r.t. location of centre
			// Partial derivative with respect to the centre, the negative of the partial
			// derivative with respect to the argument: 8A(x-x0) / (W^2 * D^2).
			Product numerator = new Product(new Product(new Constant(8.0), A), argMinusCentre);
			Product denominator2 =
				new Product(new Power(W, new Constant(2.0)), new Power(denominator, new Constant(2.0)));
			return new Divide(numerator, denominator2);
		}
		else if (differentiator.equals(this.getThird()))
		{ // partial derivative w.r.t. amplitude
			return new Divide(new Constant(1.0), denominator);
		}
		else if (differentiator.equals(this.getFourth()))
		{ // partial derivative w.r.t. width
			// Partial derivative with respect to the width: 8A(x-x0)^2 / (D^2 * W^3).
			Product numerator = new Product(new Product(new Constant(8.0), A), new Power(argMinusCentre, new Constant(2.0)));
			Product denominator2 =
				new Product(new Power(denominator, new Constant(2.0)), new Power(W, new Constant(3.0)));
			return new Divide(numerator, denominator2);
		}
		// A variable that fills no slot raises an error rather than giving a zero derivative.
		throw new InternalError("cannot differentiate Lorentzian w.r.t. " + differentiator.toString());
	} // differentiate()

	/**
	 * Check whether an object is equal to this one (has the same value and structure).
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Lorentzian)
		{
			Lorentzian that = (Lorentzian)obj;
			if (this.getOperand().equals(that.getOperand()) && this.getSecond().equals(that.getSecond()) &&
				this.getThird().equals(that.getThird()) && this.getFourth().equals(that.getFourth()))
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
		return "lorentzian(" + this.getOperand().toString() + "," + this.getSecond().toString() + "," +
			this.getThird() + "," + this.getFourth() + ")";
	} // toString()

	public String toJava()
	{
		throw new InternalError("cannot convert Lorentzian function to Java: not implemented");
	} // toJava()

	/**
	 * Simplify the expression.
	 *
	 * @return A simplified version of the expression.
	 */
	public Expression simplify()
	{
		Expression x = this.getOperand().simplify();
		Expression x0 = this.getSecond().simplify();
		Expression A = this.getThird().simplify();
		Expression W = this.getFourth().simplify();
		return new Lorentzian(x, x0, A, W);
	} // simplify()

	/**
	 * Print a Lorentzian and its derivative w.r.t. its argument, for plotting.
	 */
	public static void printDemo(String[] args)
	{
		// With these values the peak at f=0 is 1.0, and the half maximum is reached at f=±1.
		NamedVariable f = new NamedVariable("f", 0.0);
		NamedVariable f0 = new NamedVariable("f0", 0.0);
		NamedVariable A = new NamedVariable("A", 1.0);
		NamedVariable fwhm = new NamedVariable("fwhm", 2.0);
		Lorentzian lorentz = new Lorentzian(f, f0, A, fwhm);
		Expression d = lorentz.differentiate(f);

		// Stepping by adding 0.1 repeatedly accumulates rounding, so the printed abscissae are not
		// exact tenths.
		for (double ff = -5.0; ff <= 5.0; ff += 0.1)
		{
			f.setValue(ff);
			System.out.println(Double.toString(ff) + " " + lorentz.evaluate());
		}
		// The "&" line separates the two data sets in the output.
		System.out.println("&");
		for (double ff = -5.0; ff <= 5.0; ff += 0.1)
		{
			f.setValue(ff);
			System.out.println(Double.toString(ff) + " " + d.evaluate());
		}
		System.out.println("&");
	} // printDemo()

} // Lorentzian class
