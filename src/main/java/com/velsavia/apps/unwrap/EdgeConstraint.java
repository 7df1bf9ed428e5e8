package com.velsavia.apps.unwrap;

/**
 * The constraint on the phase offset between two neighbouring regions, tallied over the pairs of
 * voxels on their shared boundary.
 */
class EdgeConstraint
{
	/**
	 * The number of 2&pi; wraps by which the second region is to be moved towards the first,
	 * set by {@link #normalise()}.
	 */
	float shift;

	/** The number of voxel pairs on the boundary. */
	float weight;

	/** The sum, over the boundary's voxel pairs, of the first region's phase less the second's. */
	float delta;

	/**
	 * How firmly the boundary fixes the wrap: the weight, reduced as the mean phase difference
	 * moves away from a whole number of wraps. Set by {@link #normalise()}.
	 */
	float strength;

	/**
	 * Creates a constraint.
	 *
	 * @param unwrapper the unwrapper whose regions this constrains.
	 * @param shift     the number of wraps.
	 * @param weight    the number of voxel pairs on the boundary.
	 * @param delta     the summed phase difference over the boundary.
	 * @param strength  the strength of the constraint.
	 */
	EdgeConstraint(final PhaseUnwrapper unwrapper, final float shift, final float weight, final float delta,
				   final float strength)
	{
		this.shift = shift;
		this.weight = weight;
		this.delta = delta;
		this.strength = strength;
	}

	/**
	 * Computes the shift and strength from the summed phase difference and the weight. The sums
	 * stay as they are, so that constraints can later be merged by adding them.
	 */
	void normalise()
	{
		final float meanDelta = this.delta / this.weight;
		this.shift = (float) (-meanDelta / (2.0 * Math.PI));
		final float fraction = Math.abs(this.shift - Math.round(this.shift));
		this.strength = this.weight * (1.0f - 2.0f * fraction);
	}
}
