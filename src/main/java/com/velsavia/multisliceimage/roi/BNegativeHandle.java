package com.velsavia.multisliceimage.roi;

/**
 * A handle at the negative end of the b axis of an elliptical ROI.
 */
public class BNegativeHandle extends AxisHandle
{
	/**
	 * Constructs a BNegativeHandle for a ROI.
	 *
	 * @param x    the initial X coordinate of this handle.
	 * @param y    the initial Y coordinate of this handle.
	 * @param size the size of this handle in pixels.
	 */
	public BNegativeHandle(final int x, final int y, final int size)
	{
		super(x, y, size);
	}

	/**
	 * Gets a String representation of this handle.
	 *
	 * @return the name and position as a String.
	 */
	public String toString()
	{
		return "Negative b-axis handle at (" + this.getX() + "," + this.getY() + ")";
	}
}
