package com.velsavia.apps.register;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * Accumulates data for RMS cost.
 */
public class RmsAccumulator
{
    /**
     * The total sq difference.
     */
    private double sumSqDiff;

    /**
     * The count of the values.
     */
    private double count;

    /**
     * Creates a new RMS accumulator.
     */
    public RmsAccumulator()
    {
        this.sumSqDiff = 0.0D;
        // The count is a double so that fractional, weighted counts can accumulate.
        this.count = 0;
    }

    /**
     * Creates a new RMS accumulator from thread-safe sums.
     *
     * @param aSumSqDiff the total sq difference.
     * @param aCount     the count of the values.
     */
    RmsAccumulator(DoubleAdder aSumSqDiff, DoubleAdder aCount)
    {
        this.sumSqDiff = aSumSqDiff.doubleValue();
        this.count = aCount.doubleValue();
    }

    /**
     * Creates a new RMS accumulator from a total sq difference and a count.
     *
     * @param wPV   the total sq difference.
     * @param ePV   the count of the values.
     */
    RmsAccumulator(float wPV, float ePV)
    {
        this.sumSqDiff = wPV;
        this.count = ePV;
    }

    /**
     * Accumulates values from another object.
     *
     * @param other the object to use.
     */
    public void accumulate(RmsAccumulator other)
    {
        // Sums and counts are merged rather than RMS values, which cannot be averaged directly.
        this.sumSqDiff = this.sumSqDiff + other.sumSqDiff;
        this.count = this.count + other.count;
    }

    /**
     * Returns a global, lower is better, cost value.
     *
     * @return the RMS.
     */
    public float cost()
    {
        return this.rootMeanSquare();
    }

    /**
     * Calculates the Root Mean Square.
     *
     * @return the RMS.
     */
    public float rootMeanSquare()
    {
        // For example, a sumSqDiff of 8 over a count of 2 gives 2. An empty accumulation returns
        // 1e15, so it never scores as a good fit.
        if (this.count > 0)
            return (float) Math.sqrt(this.sumSqDiff / this.count);
        else
            return 1e15f;
    }
}
