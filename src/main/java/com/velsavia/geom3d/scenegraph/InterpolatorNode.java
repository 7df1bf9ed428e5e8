package com.velsavia.geom3d.scenegraph;

/**
 * An X3D node that interpolates between key values when its fraction is set.
 */
public abstract class InterpolatorNode extends VrmlNode {

	/**
	 * Works out the output value for the current fraction.
	 * @return the output field, if it changed and is routed anywhere, or null.
	 */
	abstract VrmlField interpolate();

	/**
	 * Interpolates linearly in a table of values.
	 * <p>
	 * The keys must be in increasing order; a fraction before the first key or after the last gives the first or
	 * last value.
	 * @param fraction the fraction at which to interpolate.
	 * @param keys the keys.
	 * @param nKeys the number of keys.
	 * @param values the values, width numbers for each key, one key after another.
	 * @param nValues the number of values given (not used beyond checking that there are any).
	 * @param output where the width numbers of the result are written.
	 * @param width the number of numbers in each value.
	 */
	static void interpolateTable(final float fraction, final float[] keys, final int nKeys,
	                             final float[] values, final int nValues, final float[] output, final int width) {
		// only keys that have a whole value can be used
		final int n = Math.min(nKeys, values.length / width);
		if (n <= 0 || nValues <= 0)
			return;
		int lower = 0;
		float t = 0.0f;
		if (fraction <= keys[0]) {
			lower = 0;
		}
		else if (fraction >= keys[n - 1]) {
			lower = n - 1;
		}
		else {
			while (lower < n - 2 && fraction >= keys[lower + 1])
				lower++;
			final float span = keys[lower + 1] - keys[lower];
			t = span > 0.0f ? (fraction - keys[lower]) / span : 0.0f;
		}
		final int upper = t > 0.0f ? lower + 1 : lower;
		for (int c = 0; c < width; c++)
			output[c] = values[lower * width + c] * (1.0f - t) + values[upper * width + c] * t;
	}
}
