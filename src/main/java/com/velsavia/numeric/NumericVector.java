/*
 * Declares element access, array conversion, rescaling, normalization and copying for
 * one-dimensional numeric vectors; the derived results are DoubleVectors.
 */
package com.velsavia.numeric;

import java.io.Serializable;

/**
 * A 1D array of values.
 */
public interface NumericVector extends Serializable, Cloneable {
    Object getValues();

    double[] toArray();

    double getElement(int i);

    void setElement(int i, double v);

    DoubleVector rescale(double[] minV, double[] maxV);

    DoubleVector rescale(double min, double max);

    DoubleVector normalize();

    DoubleVector normalizeLp(double p);

    int length();

    DoubleVector copy();

    NumericVector asNumericVector();
}
