package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * A class used to do multi-threaded Wiener filtering.
 *
 */
class WienerFilterThread extends Thread
{
    /**
     * Constructor.
     *
     * @param start           the index of the first element to process.
     * @param end             one past the index of the last element to process.
     * @param output          the result.
     * @param input           the input (image).
     * @param filter          the filter to apply.
     * @param regularisationTerm the regularisation term.
     */
    WienerFilterThread(final int start,
                       final int end,
                       final DoubleComplex[] output,
                       final DoubleComplex[] input,
                       final DoubleComplex[] filter,
                       final double regularisationTerm)
    {
        // Stores the caller's array references; results are written straight into the shared
        // output array.
        this.startIndex = start;
        this.endIndex = end;
        this.output = output;
        this.input = input;
        this.filter = filter;
        this.regularisationTerm = regularisationTerm;
    } // full constructor


    /**
     * Runs the thread.
     */
    @Override
    public void run()
    {
        // Handles the half-open range [startIndex, endIndex). Ranges given to different threads
        // must not overlap, since all threads write the same output array.
        for (int i = this.startIndex; i < this.endIndex; i++)
        {
            // Same formula as the single-threaded path in WienerFilter: X·conj(H) / (|H|² + k).
            // Keep the two in step.
            this.output[i] = this.input[i].multiply(this.filter[i].conj());
            this.output[i] = this.output[i].divide(new DoubleComplex((filter[i].getReal() * filter[i].getReal()) + (filter[i].getImag() * filter[i].getImag()) + regularisationTerm,
                    0.0d));
        }
    } // run()


    /**
     * The start index.
     */
    final int startIndex;

    /**
     * The end index.
     */
    final int endIndex;

    /**
     * The output.
     */
    final DoubleComplex[] output;

    /**
     * The input.
     */
    final DoubleComplex[] input;

    /**
     * The filter transform.
     */
    final DoubleComplex[] filter;

    /**
     * The regularisation term.
     */
    final double regularisationTerm;

} // class WienerFilterThread
