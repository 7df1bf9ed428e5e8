package com.velsavia.multisliceimage.roi;

/**
 * A handle at the positive end of the b axis of an elliptical ROI.
 */
public class BPositiveHandle extends AxisHandle
{
	/**
	 * Constructs a BPositiveHandle for a ROI.
	 *
	 * @param x    the initial X coordinate of this handle.
	 * @param y    the initial Y coordinate of this handle.
	 * @param size the size of this handle in pixels.
	 */
	public BPositiveHandle(final int x, final int y, final int size)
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
		return "Positive b-axis handle at (" + this.getX() + "," + this.getY() + ")";
	}
}
