package com.velsavia.expression;

/**
 * The binary minimum.
 */
class Min extends BinaryExpression {
    /**
     * The constructor.
     *
     * @param left  the expression to the left of the minimum.
     * @param right the expression to the right of the minimum.
     */
    Min(Expression left, Expression right) {
        // Both operands are kept by reference, and their order is kept only for display; equals
        // ignores it.
        super(left, right);
    }

    @Override
    public double evaluate() {
        // StrictMath.min returns NaN if either operand is NaN, and treats -0.0 as smaller than
        // 0.0.
        return StrictMath.min(this.getOperand().evaluate(), this.getRight().evaluate());
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * Determines if a binary minimum operator is equivalent to this.
     * <p>
     * Order of the operands is ignored.
     *
     * @param o the object the test for equality to this object.
     */
    @Override
    public boolean equals(Object o) {
        // Operands are compared both ways round, so min(a,b) equals min(b,a).
        if (o instanceof Min) {
            Min m = (Min) o;
            if (this.getOperand().equals(m.getOperand()) && this.getRight().equals(m.getRight()))
                return true;
            if (this.getOperand().equals(m.getRight()) && this.getRight().equals(m.getOperand()))
                return true;
        }
        return false;
    } // equals()

    /* Basic HashCode function.
     */
    @Override
    public int hashCode() {
        // Every instance returns the same constant, which keeps hashing consistent with the
        // order-insensitive equals. With assertions enabled, any call throws AssertionError.
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do
    } // hashCode()

    @Override
    public String toString() {
        return "min(" + this.getOperand().toString() + "," + this.getRight().toString() + ")";
    } // toString()


    @Override
    public String toJava() {
        return "Math.min(" + this.getOperand().toJava() + "," + this.getRight().toJava() + ")";
    } // toJava()

    /**
     * Try to simplify the expression.
     */

    @Override
    public Expression simplify() {

        // Operands are simplified first so the rules below test their reduced forms.
        Expression leftSimplified = this.getOperand().simplify();
        Expression rightSimplified = this.getRight().simplify();

        // if left and right sides are identical, return just one of them
        if (leftSimplified.equals(rightSimplified))
            return leftSimplified;

        // if both are numbers, evaluate
        if (leftSimplified instanceof Constant && rightSimplified instanceof Constant)
            return new Constant(StrictMath.min(leftSimplified.evaluate(), rightSimplified.evaluate()));

        // if both are negations, return the negation of the max of the negated operands
        if (leftSimplified instanceof Negation && rightSimplified instanceof Negation)
            return new Negation(new Max(((Negation) leftSimplified).getOperand(), ((Negation) rightSimplified).getOperand()));

        return new Min(leftSimplified, rightSimplified);
    }
}
