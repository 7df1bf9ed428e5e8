package com.velsavia.multisliceimage.roi;

/**
 * The minimum and maximum Feret (calliper) diameters of a ROI.
 */
public class Feret
{
	/**
	 * The minimum Feret diameter.
	 */
	private final double min;

	/**
	 * The maximum Feret diameter.
	 */
	private final double max;

	/**
	 * Constructs a new Feret.
	 *
	 * @param min the minimum Feret diameter.
	 * @param max the maximum Feret diameter.
	 */
	public Feret(final double min, final double max)
	{
		this.min = min;
		this.max = max;
	}

	/**
	 * Gets the minimum Feret diameter.
	 *
	 * @return the minimum diameter.
	 */
	public double getMin()
	{
		return this.min;
	}

	/**
	 * Gets the maximum Feret diameter.
	 *
	 * @return the maximum diameter.
	 */
	public double getMax()
	{
		return this.max;
	}

	@Override
	public String toString()
	{
		return "min=" + this.min + ", max=" + this.max;
	}
}
