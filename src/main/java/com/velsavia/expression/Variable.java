package com.velsavia.expression;

/**
 * An expression that consists of a single named variable.
 *
 */
public abstract class Variable extends ScalarValue {

    /**
     * The name of this variable object.
     */
    protected String name;


    /**
     * Package-private constructor.
     */
    Variable(String name, double value) {
        super(value);
        // Uses setName, so the name is stored as given with no null or empty check.
        this.setName(name);
    } // Variable constructor


    void setName(String name) {
        this.name = name;
    } // setName()


    public String getName() {
        return this.name;
    } // getName()

    @Override
    public Expression differentiate(Variable var) {
        // Variables are matched by name only. Another Variable object with the same name counts as
        // the same variable, whatever its value.
        if (this.toString().equals(var.toString()))
            return new Constant(1.0);
        else
            return new Constant(0.0);
    } // differentiate()


    /**
     * Determines if a variable with the same name is equivalent to this.
     *
     * @param o the object the test for equality to this object.
     */
    @Override
    public boolean equals(Object o) {
        // Equality is by name only, so two variables with different values but the same name are
        // equal.
        if (o instanceof Variable && o.toString().equals(this.toString()))
            return true;
        else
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
        return this.name;
    } // toString()

    public Variable getSelf() {
        // This calls ScalarValue's copy, not this class's override. The override calls getSelf, so
        // going through it would recurse without end.
        return (Variable) super.copy();
    }

    @Override
    public String toJava() {
        return this.name;
    } // toJava()

    @Override
    public ScalarValue copy() {
        // Delegates to getSelf, so copy and clone produce the same result.
        return this.getSelf();
    } // copy()

    @Override
    public Object clone() {
        return this.getSelf();
    } // clone()

} // class Variable
