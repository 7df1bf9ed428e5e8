package com.velsavia.expression;

/**
 * The binary power, i.e. <code>A^B</code>.
 */
class Power extends BinaryExpression {

    /**
     * The constructor.
     */
    Power(Expression left, Expression right) {
        super(left, right);
    }

    @Override
    public double evaluate() {
        // StrictMath.pow gives bit-identical results on every platform. A negative base with a
        // non-integer exponent yields NaN.
        return StrictMath.pow(this.getOperand().evaluate(), this.getRight().evaluate());
    } // evaluate()

    // Differentiate the binary power.
    @Override
    public Expression differentiate(Variable var) {
        // This uses d(u^v) = u^v*(u'*v/u + v'*ln u). The v/u term divides by the base and ln u
        // needs u > 0, so evaluating the derivative at u <= 0 gives infinity or NaN.
        Divide f0 = new Divide(this.getRight(), this.getOperand());
        Product f1 = new Product(this.getOperand().differentiate(var), f0);
        Log f2 = new Log(this.getOperand());
        Product f3 = new Product(this.getRight().differentiate(var), f2);
        Add f4 = new Add(f1, f3);
        Power f5 = new Power(this.getOperand(), this.getRight());
        return new Product(f4, f5);
    } // differentiate()

    /**
     * Determines if a binary power operator is equivalent to this.
     * Equal only if the left and right arguments are equal.
     *
     * @param o the object the test for equality to this object.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Power) {
            Power p = (Power) o;
            if (this.getOperand().equals(p.getOperand()) && this.getRight().equals(p.getRight()))
                return true;
        }
        return false;
    } // equals()

    /* Basic HashCode function.
     */
    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do
    } // hashCode()


    @Override
    public String toString() {
        return "(" + this.getOperand().toString() + "^" + this.getRight().toString() + ")";
    } // toString()


    @Override
    public String toJava() {
        return "Math.pow(" + this.getOperand().toJava() + "," + this.getRight().toJava() + ")";
    } // toJava()


    /**
     * Try to simplify the expression.
     */

    @Override
    public Expression simplify() {

        Expression simplifiedLeft = this.getOperand().simplify();
        Expression simplifiedRight = this.getRight().simplify();

        // Both operands are constants, so the power is folded. For example, 0^0 becomes 1, as
        // StrictMath.pow gives.
        if (simplifiedLeft instanceof Constant && simplifiedRight instanceof Constant)
            return new Constant(StrictMath.pow(simplifiedLeft.evaluate(), simplifiedRight.evaluate()));

        // A constant base is tested before the exponent. 0^x becomes 0 for any non-constant x,
        // including an x that later evaluates to 0.
        if (simplifiedLeft instanceof Constant) {
            if (simplifiedLeft.evaluate() == 1)
                return new Constant(1.0);
            else if (simplifiedLeft.evaluate() == 0)
                return new Constant(0.0);
        }

        // Rules for a constant exponent: x^1 becomes x and x^0 becomes 1. The tests are exact
        // double comparisons.
        if (simplifiedRight instanceof Constant) {
            if (simplifiedRight.evaluate() == 1)
                return simplifiedLeft;
            else if (simplifiedRight.evaluate() == 0)
                return new Constant(1.0);
        }

        return new Power(simplifiedLeft, simplifiedRight);
    }
}

// Power
