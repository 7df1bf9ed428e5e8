package com.velsavia.math;

/**
 * A thread that evaluates a {@link PolynomialSurface} on part of a rectangular grid: the voxels
 * from a start index up to (not including) an end index, with the co-ordinates scaled to the range
 * -1 to 1 as in the fit.
 */
class GridEvalThread extends Thread
{
	/** The surface to evaluate. */
	private final PolynomialSurface surface;

	/** The first and one-past-last voxel indices to evaluate. */
	private final int start, end;

	/** The number of voxels in one slice (width * height). */
	private final int xyLimit;

	/** The co-ordinate steps between voxels in x, y and z. */
	private final float xDelta, yDelta, zDelta;

	/** The array that receives the values, indexed by voxel. */
	private final float[] result;

	/**
	 * The caller's callback object, passed on from {@link PolynomialSurface#evaluateGrid(Double)};
	 * may be null.
	 */
	final Double callback;

	/**
	 * Creates a thread to evaluate part of the grid.
	 *
	 * @param surface  the surface to evaluate.
	 * @param start    the first voxel index.
	 * @param end      one past the last voxel index.
	 * @param xyLimit  the number of voxels in one slice.
	 * @param xDelta   the co-ordinate step between columns.
	 * @param yDelta   the co-ordinate step between rows.
	 * @param zDelta   the co-ordinate step between slices.
	 * @param result   the array that receives the values.
	 * @param callback the caller's callback object; may be null.
	 */
	GridEvalThread(final PolynomialSurface surface,
	               final int start,
	               final int end,
	               final int xyLimit,
	               final float xDelta,
	               final float yDelta,
	               final float zDelta,
	               final float[] result,
	               final Double callback)
	{
		this.surface = surface;
		this.start = start;
		this.end = end;
		this.xyLimit = xyLimit;
		this.xDelta = xDelta;
		this.yDelta = yDelta;
		this.zDelta = zDelta;
		this.result = result;
		this.callback = callback;
		this.setName(this.getClass().getSimpleName());
	}

	/**
	 * Evaluates the surface at each voxel of this thread's part of the grid.
	 */
	@Override
	public void run()
	{
		final int width = this.surface.width;
		final float[] coefficients = this.surface.coefficients;
		for (int r = this.start; r < this.end; r++)
		{
			final int z = r / this.xyLimit;
			final int y = (r % this.xyLimit) / width;
			final int x = r % width;
			final float[] terms = this.surface.evaluateTerms(this.surface.order,
			                                                 -1f + x * this.xDelta,
			                                                 -1f + y * this.yDelta,
			                                                 -1f + z * this.zDelta);
			double sum = 0.0;
			for (int i = 0; i < terms.length; i++)
				sum += coefficients[i] * terms[i];
			this.result[r] = (float) sum;
		}
	}
} // class GridEvalThread
