package com.velsavia.features.hog;

/**
 * How the histogram of each block of a histogram-of-oriented-gradients descriptor is normalised.
 */
public enum BlockNorm
{
	/**
	 * Divide by the Euclidean (L2) norm of the histogram.
	 */
	L2;

	/**
	 * A small value added to the norm, so that a histogram of zeros stays zero.
	 */
	private static final double EPSILON = 1.0E-6;

	/**
	 * Normalises part of an array in place.
	 *
	 * @param values the array.
	 * @param start  the first element to normalise.
	 * @param length the number of elements to normalise.
	 */
	void normalise(final double[] values, final int start, final int length)
	{
		double sumSq = 0.0;
		for (int i = start; i < start + length; i++)
			sumSq += values[i] * values[i];
		final double norm = Math.sqrt(sumSq + EPSILON * EPSILON);
		for (int i = start; i < start + length; i++)
			values[i] /= norm;
	}
}
