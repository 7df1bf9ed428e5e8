package com.velsavia.region.edit;

/**
 * The values of a region (or features worked out from it), in a fixed order.
 */
public class RegionValues
{
	/**
	 * The values.
	 */
	private final double[] values;

	/**
	 * Constructs a set of values.
	 *
	 * @param values the values, which are copied.
	 */
	public RegionValues(final double[] values)
	{
		this.values = values.clone();
	}

	/**
	 * Gets the values.
	 *
	 * @return a copy of the values.
	 */
	public double[] toArray()
	{
		return this.values.clone();
	}
}
