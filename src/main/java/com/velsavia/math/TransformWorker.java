package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * A Thread that does part of the FT on a range of rows.
 */
class TransformWorker extends Thread
{
	/**
	 * Starting row.
	 */
	final int start;

	/**
	 * Ending row (non-inclusive).
	 */
	final int end;

	/**
	 * the complex data at each slice.
	 */
	final DoubleComplex data[][];

	/**
	 * Number of pixels in each slice
	 */
	final int planeSize;

	/**
	 * Object that created this.
	 */
	final FourierTransform3 owner;

	/**
	 * Instantiates a worker for part of the FT.
	 *
	 * @param start     row (inclusive).
	 * @param end       row (non-inclusive).
	 * @param data      the 3D data array.
	 * @param planeSize number of pixels in a 2D slice.
	 * @param owner     object that created this.
	 */
	TransformWorker(final FourierTransform3 owner,
									final int start,
									final int end,
									final DoubleComplex data[][],
									final int planeSize)
	{
		super();
		this.owner = owner;
		this.start = start;
		this.end = end;
		this.data = data;
		this.planeSize = planeSize;
	} // constructor

	/**
	 * Each (row, col) column of voxels along z gets its own 1D transform. Results go into
	 * owner.data, ordered by slice, then row, then col, with real and imaginary interleaved.
	 */
	@Override
	public void run()
	{
		// fill an array with the values for each slice in turn, and transform
		final DoubleComplex sliceValues[] = new DoubleComplex[this.owner.sliceCount];

		// Only sliceCount inputs are gathered, but the result is read up to paddedSlices, so it
		// must hold 2*paddedSlices doubles.
		for (int row = this.start; row < this.end; row++)
		{
			for (int col = 0; col < this.owner.paddedCols; col++)
			{
				// copy in the values in sequence for each z location
        for (int slice = 0; slice < this.owner.sliceCount; slice++)
          sliceValues[slice] = this.data[slice][row * this.owner.paddedCols + col];

        // transform
        final FourierTransform ft;
        if (this.owner.direction == FFTDirection.FORWARD)
          ft = new ForwardFft(sliceValues, this.owner.zeroFillMode);
        else
          ft = new ComplexFourierTransform(sliceValues);

        // The boolean repeats the direction, so the inverse path passes false.
        ft.transform(this.owner.direction == FFTDirection.FORWARD);
        final double result[] = ft.getResult();

        // put the data in the appropriate places in the output data
        for (int slice = 0; slice < this.owner.paddedSlices; slice++)
        {
        	// Index example: planeSize 32, paddedCols 4, slice 2, row 1, col 3 gives pixel 71,
        	// stored as doubles 142 and 143.
        	this.owner.data[2 * (slice * this.planeSize + row * this.owner.paddedCols + col)] = result[2 * slice];
        	this.owner.data[2 * (slice * this.planeSize + row * this.owner.paddedCols + col) + 1] = result[2 * slice + 1];
        }
      }
    }
  } // run()

} // class TransformWorker
