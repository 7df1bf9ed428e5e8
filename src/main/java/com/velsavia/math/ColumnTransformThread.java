package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * A Thread to process columns.
 */
class ColumnTransformThread extends Thread
{
    /** The first column to be transformed. */
    final int start;

    /** One beyond the last column to be transformed. */
    final int end;

    /** The row transform results, [row][col]. */
    final DoubleComplex[][] results;

    /** The 2D FT object to perform the transform. */
    final FourierTransform2 owner;

    /**
     * Construct a ColumnTransformThread.
     *
     * @param owner    the 2D FT object, which receives the results.
     * @param start    the column index of the first column to be transformed (by the specified 2D FT object).
     * @param end      one beyond the last column to be transformed (by the specified 2D FT object).
     * @param results  the DoubleComplex array of row transform results.
     */
    ColumnTransformThread(final FourierTransform2 owner,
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
     * Run through the selected columns, performing a 1D FT on each.
     */
    @Override
    public void run()
    {
        // set up column transformers
        DoubleComplex[] columnData = new DoubleComplex[this.owner.nRows];
        // columnData belongs to this thread alone. It is refilled for every column, and a new
        // transformer is built around it each time.
        FourierTransform aFT;
        for (int col = this.start; col < this.end; col++)
        {
            // Gathers one column across all rows. This reads results[i][col] for every i, so it
            // needs all row transforms to be finished.
            for (int i = 0; i < this.owner.nRows; i++)
                columnData[i] = this.results[i][col];

            if (this.owner.direction == FFTDirection.FORWARD)
                aFT = new ForwardFft(columnData, this.owner.zeroFillMode);
            else // it's an inverse transform
                aFT = new ComplexFourierTransform(columnData);

            // do the processing
            aFT.transform(this.owner.direction == FFTDirection.FORWARD);

            // store the result
            double[] result = aFT.getResult();
            // The transform result must hold at least outHeight complex values. Only column col of
            // the shared data array is written, so column threads never overlap.
            for (int y = 0; y < this.owner.outHeight; y++)
            {
                this.owner.data[2 * (y * this.owner.outWidth + col)] = result[2 * y];
                this.owner.data[2 * (y * this.owner.outWidth + col) + 1] = result[2 * y + 1];
            } // for all y
        } // for col
    } // run()

} // class ColumnTransformThread
