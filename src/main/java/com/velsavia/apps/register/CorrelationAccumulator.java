package com.velsavia.apps.register;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * Accumulates sq data for cross-correlation cost.
 */
public class CorrelationAccumulator
{
    /**
     * The sum of the squared values of the first data.
     */
    private double sumSqFirst;

    /**
     * The sum of the sq values of the second data.
     */
    private double sumSqSecond;

    /**
     * The sum of the product of the values.
     */
    private double sumProduct;

    /**
     * Creates a new sq data accumulator.
     */
    public CorrelationAccumulator()
    {
        this.sumSqFirst = 0.0D;
        this.sumSqSecond = 0.0D;
        this.sumProduct = 0.0D;
    }

    /**
     * Creates a new sq data accumulator from thread-safe sums.
     *
     * @param aSumSqFirst  the sum of the squared values of the first data.
     * @param aSumSqSecond the sum of the squared values of the second data.
     * @param aSumProduct  the sum of the product of the values.
     */
    CorrelationAccumulator(DoubleAdder aSumSqFirst, DoubleAdder aSumSqSecond, DoubleAdder aSumProduct)
    {
        // Reads the adders' sums as they stand at this call, so it should be called after all adds
        // have finished.
        this.sumSqFirst = aSumSqFirst.doubleValue();
        this.sumSqSecond = aSumSqSecond.doubleValue();
        this.sumProduct = aSumProduct.doubleValue();
    }

    /**
     * Accumulates scores from another object.
     *
     * @param other the object to use.
     */
    public void accumulate(CorrelationAccumulator other)
    {
        // Sums are combined rather than correlations, so merging partial regions gives the same
        // result as a single pass over all of them.
        this.sumSqFirst = this.sumSqFirst + other.sumSqFirst;
        this.sumSqSecond = this.sumSqSecond + other.sumSqSecond;
        this.sumProduct = this.sumProduct + other.sumProduct;
    }

    /**
     * Returns a cost value for the correlation equal to -1 * the correlation.
     */
    public float cost()
    {
        // Negated so that lower cost means better correlation.
        return -1.0F * this.correlation();
    }

    /**
     * Calculates the correlation using this accumulation of sq values.
     *
     * @return the correlation, or -1 if either sum of squares is not positive.
     */
    float correlation()
    {
        // Divides the product sum by the root of each squared sum. For example, 6 / √4 / √9 = 1. A
        // non-positive sum returns −1, which cost() turns into the worst value, +1.
        if (this.sumSqFirst > 0.0D && this.sumSqSecond > 0.0D)
            return (float) (this.sumProduct / StrictMath.sqrt(this.sumSqFirst) / StrictMath.sqrt(this.sumSqSecond));

        return -1.0F;
    }

}
