/*
 * Keeps a public backing array of generic type, which getValues returns as is, and leaves slicing
 * to subclasses.
 */
package com.velsavia.numeric;

public abstract class AbstractNumericVector<ARRAYTYPE> implements NumericVector {
    private static final long serialVersionUID = 1L;

    public ARRAYTYPE values;

    @Override
    public ARRAYTYPE getValues() {
        return this.values;
    }

    public abstract AbstractNumericVector<ARRAYTYPE> slice(int fromIndex, int toIndex);

    public abstract AbstractNumericVector<ARRAYTYPE> tail(int fromIndex);

}
