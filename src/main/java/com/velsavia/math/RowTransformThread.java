package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * A Thread to process rows.
 */
class RowTransformThread extends Thread
{
    /** The first row to be transformed. */
    final int start;

    /** One beyond the last row to be transformed. */
    final int end;

    /** The array to store the row transform results in. */
    final DoubleComplex[][] results;

    /** The 2D FT object to perform the transform. */
    final FourierTransform2 owner;

    /**
     * Construct a RowTransformThread.
     *
     * @param owner   the 2D FT object, which holds the row transforms.
     * @param start   the row index of the first row to be transformed (by the specified 2D FT object).
     * @param end     one beyond the last row to be transformed (by the specified 2D FT object).
     * @param results DoubleComplex array of results.
     */
    RowTransformThread(final FourierTransform2 owner,
                       final int start,
                       final int end,
                       final DoubleComplex[][] results)
    {
        super();
        this.owner = owner;
        this.start = start;
        this.end = end;
        this.results = results;
    } // constructor

    /**
     * Run through the selected rows, performing a 1D FT on each.
     */
    @Override
    public void run()
    {
        // Each thread transforms and writes only the rows in [start, end), so the threads share
        // the results array without locking. The boolean passed to transform() is true only for a
        // forward transform.
        for (int r = this.start; r < this.end; r++)
        {
            // do the processing
            this.owner.transforms[r].transform(this.owner.direction == FFTDirection.FORWARD);
            // store the result in the intermediate array
            this.results[r] = this.owner.transforms[r].getComplexResult();
        } // for r
    } // run()

} // class RowTransformThread
