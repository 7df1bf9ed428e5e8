package com.velsavia.expression;

/**
 * The unary negation, i.e. <code>-A</code>.
 */
class Negation extends UnaryExpression {

    /**
     * The constructor.
     *
     * @param operand the expression of which this is the negation.
     */
    Negation(Expression operand) {
        super(operand);
    }

    /**
     * Floating-point negation, so 0.0 becomes -0.0 and NaN stays NaN.
     */
    @Override
    public double evaluate() {
        return -this.getOperand().evaluate();
    } // evaluate()

    // Differentiate the unary negation.
    @Override
    public Expression differentiate(Variable var) {
        return new Negation(this.getOperand().differentiate(var));
    } // differentiate()

    /**
     * Determines if a unary negation is equivalent to this.
     *
     * @param o the object the test for equality to this object.
     */
    @Override
    public boolean equals(Object o) {
        // Equal only when the operands are equal, e.g. -a equals -a but not -(b).
        if (o instanceof Negation) {
            Negation n = (Negation) o;
            if (this.getOperand().equals(n.getOperand()))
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
        return "-" + this.getOperand().toString();
    } // toString()


    @Override
    public String toJava() {
        return "-" + this.getOperand().toJava();
    } // toJava()


    /**
     * Try to simplify the expression.
     */

    @Override
    public Expression simplify() {

        Expression simplified = this.getOperand().simplify();

        // A constant is folded, e.g. -(3) becomes Constant(-3).
        if (simplified instanceof Constant)
            return new Constant(-simplified.evaluate());

        // The inner operand is already simplified, so it is returned unchanged.
        if (simplified instanceof Negation) // i.e. we have --A which is like A
            return ((Negation) simplified).getOperand();

        return new Negation(simplified);
    }
}

// Negation
