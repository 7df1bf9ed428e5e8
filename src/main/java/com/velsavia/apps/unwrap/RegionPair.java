package com.velsavia.apps.unwrap;

/**
 * A pair of region labels that share a boundary, the key of a {@link EdgeConstraint} between them.
 * Two pairs are equal when they hold the same labels in the same order.
 */
class RegionPair
{
	/** The first region's label; the unwrapper stores the lower label first. */
	final int regionA;

	/** The second region's label. */
	final int regionB;

	/**
	 * Creates a pair of regions.
	 *
	 * @param unwrapper the unwrapper whose region labels these are.
	 * @param regionA   the first region's label.
	 * @param regionB   the second region's label.
	 */
	RegionPair(final PhaseUnwrapper unwrapper, final int regionA, final int regionB)
	{
		this.regionA = regionA;
		this.regionB = regionB;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof RegionPair))
			return false;
		final RegionPair other = (RegionPair) obj;
		return this.regionA == other.regionA && this.regionB == other.regionB;
	}

	@Override
	public int hashCode()
	{
		return 31 * this.regionA + this.regionB;
	}
}
