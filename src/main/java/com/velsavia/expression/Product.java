/*
 * Represents the multiplication node of a symbolic expression tree. It evaluates numerically,
 * differentiates with the product rule, and tests equivalence while allowing for commutativity and
 * some three-factor reorderings. It prints as plain text or as Java source, and rewrites itself
 * into simpler trees. simplify works bottom-up: it simplifies both children first, then tries its
 * rewrite rules in a fixed order and returns the first match, otherwise a fresh Product. The nodes
 * a rule builds are not simplified again, so a result such as A^(B+C) keeps its Add until simplify
 * is called once more; simplify relies on equals to spot shared bases and repeated factors.
 */
package com.velsavia.expression;

/**
 * The binary product, i.e. <code>A * B</code>.
 */
class Product extends BinaryExpression {

    /**
     * The constructor.
     *
     * @param left the expression to the left of the product.
     * @param right the expression to the right of the product.
     */
    Product(Expression left, Expression right) {
        // The left factor is held as the inherited operand (read back through getOperand) and the
        // right factor through getRight; every method below reads them in that order.
        super(left, right);
    }

    @Override
    public double evaluate() {
        // Plain double multiplication, so IEEE rules apply: 0 times infinity yields NaN, and large
        // factors overflow to infinity.
        return this.getOperand().evaluate() * this.getRight().evaluate();
    } // evaluate()

    // Differentiate the binary product.
    @Override
    public Expression differentiate(Variable var) {
        // Applies the product rule (f*g)' = f'*g + f*g'. The unchanged factors are the same
        // subtree objects as in this node, not copies, so the derivative shares structure with the
        // original.
        Product left = new Product(
                                 this.getOperand().differentiate(var),
                                 this.getRight());
        Product right = new Product(this.getOperand(),
                                 this.getRight().differentiate(var));
        return new Add(left, right);
    } // differentiate()

    /**
     * Determines if a binary product operator is equivalent to this.
     * <p>
     * Order of the operands is ignored.
     * <p>
     * Products of three factors that are nested on the same side in both expressions,
     * e.g. <code>A*(B*C)</code> and <code>B*(A*C)</code>, are also recognised as equivalent.
     *
     * @param o the object the test for equality to this object.
     */
    @Override
    public boolean equals(Object o) {
        // A null or non-Product argument fails instanceof and falls through to false.
        if (o instanceof Product) {
            Product p = (Product) o;
            // Same factors in the same order, e.g. (a*b) against (a*b).
            if (this.getOperand().equals(p.getOperand()) && this.getRight().equals(p.getRight()))
                return true;

            // Same factors swapped, so (a*b) equals (b*a).
            if (this.getOperand().equals(p.getRight()) && this.getRight().equals(p.getOperand()))
                return true;

            // Both sides are right-nested, X*(Y*Z). The four tests accept the other side when its
            // outer factor matches one of this node's inner factors, e.g. A*(B*C) equals B*(A*C),
            // B*(C*A), C*(A*B) and C*(B*A). The identical and swapped arrangements were already
            // handled above.
            if (this.getRight() instanceof Product && p.getRight() instanceof Product) {
                Expression left_left = this.getOperand();
                Expression left_right_left = ((Product)this.getRight()).getOperand();
                Expression left_right_right = ((Product)this.getRight()).getRight();
                Expression right_left = p.getOperand();
                Expression right_right_left = ((Product)p.getRight()).getOperand();
                Expression right_right_right = ((Product)p.getRight()).getRight();

                if (left_left.equals(right_right_left) && left_right_left.equals(right_left) && left_right_right.equals(right_right_right))
                    return true;
                else if (left_left.equals(right_right_left) && left_right_left.equals(right_right_right) && left_right_right.equals(right_left))
                    return true;
                else if (left_left.equals(right_right_right) && left_right_left.equals(right_left) && left_right_right.equals(right_right_left))
                    return true;
                else if (left_left.equals(right_right_right) && left_right_left.equals(right_right_left) && left_right_right.equals(right_left))
                    return true;
            }

            // Mirror of the previous block for left-nested products (X*Y)*Z. For example, (A*B)*C
            // matches (C*A)*B, (C*B)*A, (A*C)*B and (B*C)*A. Mixed nesting such as A*(B*C) against
            // (A*B)*C is not matched.
            if (this.getOperand() instanceof Product && p.getOperand() instanceof Product) {
                Expression left_left_left = ((Product)this.getOperand()).getOperand();
                Expression left_left_right = ((Product)this.getOperand()).getRight();
                Expression left_right = this.getRight();
                Expression right_left_left = ((Product)p.getOperand()).getOperand();
                Expression right_left_right = ((Product)p.getOperand()).getRight();
                Expression right_right = p.getRight();

                if (left_right.equals(right_left_left) && left_left_left.equals(right_left_right) && left_left_right.equals(right_right))
                    return true;
                else if (left_right.equals(right_left_left) && left_left_left.equals(right_right) && left_left_right.equals(right_left_right))
                    return true;
                else if (left_right.equals(right_left_right) && left_left_left.equals(right_left_left) && left_left_right.equals(right_right))
                    return true;
                else if (left_right.equals(right_left_right) && left_left_left.equals(right_right) && left_left_right.equals(right_left_left))
                    return true;
            }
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
        // Always parenthesised, so nested products print unambiguously: a and b give (a*b).
        return "(" + this.getOperand().toString() + "*" + this.getRight().toString() + ")";
    } // toString()


    @Override
    public String toJava() {
        // Emits Java's * operator in the same parenthesised form, so the text is valid Java
        // whenever both operands' toJava output is.
        return "(" + this.getOperand().toJava() + "*" + this.getRight().toJava() + ")";
    } // toJava()


    /**
     * Try to simplify the expression.
     */

    @Override
    public Expression simplify() {

        // Children are simplified first, so every rule below pattern-matches on already simplified
        // subtrees rather than on the raw input.
        Expression simplifiedLeft = this.getOperand().simplify();
        Expression simplifiedRight = this.getRight().simplify();

        // Two constants fold to one, e.g. 2*3 becomes Constant 6.0.
        if (simplifiedLeft instanceof Constant && simplifiedRight instanceof Constant)
            return new Constant(simplifiedLeft.evaluate() * simplifiedRight.evaluate());

        // Identity, sign and zero factors on the left: 1*x gives x, -1*x gives -x, 0*x gives 0.
        // The comparisons use ==, so -0.0 also counts as zero, while a NaN constant matches none
        // of them.
        if (simplifiedLeft instanceof Constant) {
            if (simplifiedLeft.evaluate() == 1)
                return simplifiedRight;
            else if (simplifiedLeft.evaluate() == -1)
                return new Negation(simplifiedRight);
            else if (simplifiedLeft.evaluate() == 0)
                return new Constant(0.0);
            // Reached only when the left constant is not 1, -1 or 0. It merges the constant into a
            // product that carries a constant factor on either side, e.g. 2*(3*x) or 2*(x*3)
            // becomes 6*x.
            if (simplifiedRight instanceof Product) {
                Product simplifiedRightProduct = (Product) simplifiedRight;
                if (simplifiedRightProduct.getOperand() instanceof Constant)
                    return new Product(new Constant(simplifiedLeft.evaluate() * simplifiedRightProduct.getOperand().evaluate()), simplifiedRightProduct.getRight());
                else if (simplifiedRightProduct.getRight() instanceof Constant)
                    return new Product(new Constant(simplifiedLeft.evaluate() * simplifiedRightProduct.getRight().evaluate()), simplifiedRightProduct.getOperand());
            }
        }

        // Same identity, sign and zero rules for a constant on the right. It runs only if the left
        // side was not a constant, or was one that matched no left-side rule.
        if (simplifiedRight instanceof Constant) {
            if (simplifiedRight.evaluate() == 1)
                return simplifiedLeft;
            else if (simplifiedRight.evaluate() == -1)
                return new Negation(simplifiedLeft);
            else if (simplifiedRight.evaluate() == 0)
                return new Constant(0.0);
            // Folds a right constant into a left product's constant factor, e.g. (x*3)*2 becomes
            // 6*x. The merged constant is always placed first.
            if (simplifiedLeft instanceof Product) {
                Product simplifiedLeftProduct = (Product) simplifiedLeft;
                if (simplifiedLeftProduct.getOperand() instanceof Constant)
                    return new Product(new Constant(simplifiedRight.evaluate() * simplifiedLeftProduct.getOperand().evaluate()), simplifiedLeftProduct.getRight());
                else if (simplifiedLeftProduct.getRight() instanceof Constant)
                    return new Product(new Constant(simplifiedRight.evaluate() * simplifiedLeftProduct.getRight().evaluate()), simplifiedLeftProduct.getOperand());
            }
        }

        // combine the constant factors of two products, e.g. (2*a)*(3*b) -> 6*(a*b)
        if (simplifiedLeft instanceof Product && simplifiedRight instanceof Product) {
            // Only the first constant found on each side is used. If neither factor of one product
            // is a constant, nothing is returned here and later rules are tried.
            Product leftProduct = (Product) simplifiedLeft;
            Product rightProduct = (Product) simplifiedRight;

            Expression l_left = leftProduct.getOperand();
            Expression l_right = leftProduct.getRight();
            Expression r_left = rightProduct.getOperand();
            Expression r_right = rightProduct.getRight();

            // Each branch multiplies the two constants and keeps the remaining factors in their
            // original left-to-right order, e.g. (2*a)*(b*3) becomes 6*(a*b).
            if (l_left instanceof Constant) {
                if (r_left instanceof Constant) // both Constants on left
                    return new Product(new Constant(l_left.evaluate() * r_left.evaluate()), new Product(l_right, r_right));
                else if (r_right instanceof Constant) // left constant on left, right Constant on right
                    return new Product(new Constant(l_left.evaluate() * r_right.evaluate()), new Product(l_right, r_left));
            } else if (l_right instanceof Constant) {
                if (r_left instanceof Constant) // left Constant on Right, right Constant on Left
                    return new Product(new Constant(l_right.evaluate() * r_left.evaluate()), new Product(l_left, r_right));
                else if (r_right instanceof Constant) // both Constants on Right
                    return new Product(new Constant(l_right.evaluate() * r_right.evaluate()), new Product(l_left, r_left));
            }
        }

        // simplify a product of a product and a power, e.g. (a*b)*(a^c) -> b*(a^(c+1))
        if (simplifiedLeft instanceof Product && simplifiedRight instanceof Power) {
            Expression leftLeft = ((Product) simplifiedLeft).getOperand();
            Expression leftRight = ((Product) simplifiedLeft).getRight();
            Power rightPower = (Power) simplifiedRight;
            Expression rightLeft = rightPower.getOperand();
            Expression rightRight = rightPower.getRight();

            // The left factor of the product is checked against the base before the right one. The
            // new exponent c+1 stays an unsimplified Add.
            if (leftLeft.equals(rightLeft)) {
                return new Product(leftRight, new Power(leftLeft, new Add(rightRight, new Constant(1.0))));
            } else if (leftRight.equals(rightLeft)) {
                return new Product(leftLeft, new Power(leftRight, new Add(rightRight, new Constant(1.0))));
            }
        }

        // simplify a product of a power and a product, e.g. (a^c)*(a*b) -> b*(a^(c+1))
        if (simplifiedLeft instanceof Power && simplifiedRight instanceof Product) {
            Expression rightLeft = ((Product) simplifiedRight).getOperand();
            Expression rightRight = ((Product) simplifiedRight).getRight();
            Power leftPower = (Power) simplifiedLeft;
            Expression leftLeft = leftPower.getOperand();
            Expression leftRight = leftPower.getRight();

            // Mirror of the previous rule with the power on the left, e.g. (a^c)*(b*a) becomes
            // b*(a^(c+1)).
            if (rightLeft.equals(leftLeft)) {
                return new Product(rightRight, new Power(rightLeft, new Add(leftRight, new Constant(1.0))));
            } else if (rightRight.equals(leftLeft)) {
                return new Product(rightLeft, new Power(rightRight, new Add(leftRight, new Constant(1.0))));
            }
        }

        // simplify a product of a quotient and a power that share a base
        if (simplifiedLeft instanceof Divide && simplifiedRight instanceof Power) {
            // Power on top of the quotient: (A^m / d) * A^n becomes A^(m+n) / d when both bases
            // are equal.
            if (((Divide)simplifiedLeft).getOperand() instanceof Power) {
                Power leftPower = (Power) ((Divide)simplifiedLeft).getOperand();
                Expression leftDividend = ((Divide)simplifiedLeft).getRight();
                Expression leftBase = leftPower.getOperand();
                Expression leftExponent = leftPower.getRight();
                Expression rightBase = ((Power)simplifiedRight).getOperand();
                Expression rightExponent = ((Power)simplifiedRight).getRight();
                if (leftBase.equals(rightBase))
                    return new Divide(new Power(leftBase, new Add(leftExponent, rightExponent)), leftDividend);
            } else if (((Divide)simplifiedLeft).getRight() instanceof Power) {
                Power rightPower = (Power) ((Divide)simplifiedLeft).getRight();
                Expression rightDivisor = ((Divide)simplifiedLeft).getOperand();
                Expression rightBase = rightPower.getOperand();
                Expression rightExponent = rightPower.getRight();
                Expression leftBase = ((Power)simplifiedRight).getOperand();
                Expression leftExponent = ((Power)simplifiedRight).getRight();
                if (rightBase.equals(leftBase))
                    return new Product(new Power(rightBase, new Subtraction(leftExponent, rightExponent)), rightDivisor);
            } else {  // left of Product is a Division
                // Neither side of the quotient is a power: (x/y) * x^n becomes x^(n+1) / y, and
                // (x/y) * y^n becomes x * y^(n-1).
                Expression dividend = ((Divide)simplifiedLeft).getOperand();
                Expression divisor = ((Divide)simplifiedLeft).getRight();
                Power rightPower = ((Power)simplifiedRight);
                Expression rightBase = rightPower.getOperand();
                Expression rightExponent = rightPower.getRight();
                if (dividend.equals(rightBase))
                    return new Divide(new Power(dividend, new Add(rightExponent, new Constant(1.0))), divisor);
                else if (divisor.equals(rightBase))
                    return new Product(dividend, new Power(divisor, new Subtraction(rightExponent, new Constant(1.0))));
            }
        }

        // simplify a product of two powers of the same base, e.g. (A^B)*(A^C) = A^(B+C)
        if (simplifiedLeft instanceof Power && simplifiedRight instanceof Power) {
            // Adds exponents of equal bases, e.g. x^2 * x^3 becomes x^(2+3), with the sum left as
            // an Add node.
            Power leftPower = (Power)simplifiedLeft;
            Expression leftBase = leftPower.getOperand();
            Expression leftExponent = leftPower.getRight();
            Power rightPower = (Power)simplifiedRight;
            Expression rightBase = rightPower.getOperand();
            Expression rightExponent = rightPower.getRight();
            if (leftBase.equals(rightBase))
                return new Power(leftBase, new Add(leftExponent, rightExponent));
        }

        // simplify a product of two negations, i.e. (-A)*(-B) = A*B
        if (simplifiedLeft instanceof Negation && simplifiedRight instanceof Negation)
            return new Product(((Negation) simplifiedLeft).getOperand(), ((Negation) simplifiedRight).getOperand());

        // simplify a product of a negation and another operand e.g. (-A)*B = -(A*B)
        if (simplifiedLeft instanceof Negation) {
            // A single negation is moved outward, e.g. (-a)*b becomes -(a*b). Because this returns
            // for any negated factor, no rule below ever sees a Negation operand.
            return new Negation(new Product(((Negation) simplifiedLeft).getOperand(), simplifiedRight));
        } else if (simplifiedRight instanceof Negation) {
            return new Negation(new Product(simplifiedLeft, ((Negation) simplifiedRight).getOperand()));
        }

        // simplify a product of powers e.g. A^B*A^C = A^(B+C)
        if (simplifiedLeft instanceof Power && simplifiedRight instanceof Power
                && ((Power)simplifiedLeft).getOperand().equals(((Power)simplifiedRight).getOperand()))
            return new Power(((Power)simplifiedLeft).getOperand(),
                    new Add(((Power)simplifiedLeft).getRight(), ((Power)simplifiedRight).getRight()));

        // simplify a product of exponentials e.g. e^A*e^B = e^(A+B)
        if (simplifiedLeft instanceof Exp && simplifiedRight instanceof Exp)
            return new Exp(new Add(((Exp)simplifiedLeft).getOperand(), ((Exp)simplifiedRight).getOperand()));

        // combine a product of two square root terms into a single power of the product of their operands
        if (simplifiedLeft instanceof SquareRoot && simplifiedRight instanceof SquareRoot)
            return new Power(new Product(((SquareRoot)simplifiedLeft).getOperand(), ((SquareRoot)simplifiedRight).getOperand()), new Constant(0.5));

        // simplify a product of two equivalent operands e.g. A*A -> A^2
        if (simplifiedLeft.equals(simplifiedRight))
            return new Power(simplifiedLeft, new Constant(2.0));

        // simplify a product of an operand and a power of the same operand, e.g. A^B*A = A^(B+1)
        if (simplifiedLeft instanceof Power && ((Power)simplifiedLeft).getOperand().equals(simplifiedRight))
            return new Power(simplifiedRight, new Add(((Power)simplifiedLeft).getRight(), new Constant(1.0)));
        else if (simplifiedRight instanceof Power && ((Power)simplifiedRight).getOperand().equals(simplifiedLeft))
            return new Power(simplifiedLeft, new Add(((Power)simplifiedRight).getRight(), new Constant(1.0)));

        // Fallback when no rule matched: a new Product of the simplified children, so the result
        // may differ structurally from this node even when nothing was rewritten.
        return new Product(simplifiedLeft, simplifiedRight);
    }
}
