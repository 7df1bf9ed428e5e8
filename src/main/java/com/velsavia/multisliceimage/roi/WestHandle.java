package com.velsavia.multisliceimage.roi;

/**
 * A handle at the middle of the left edge of a ROI's bounding box.
 */
public class WestHandle extends Handle
{
	/**
	 * Constructs a WestHandle for a ROI.
	 *
	 * @param x    the initial X coordinate of this handle.
	 * @param y    the initial Y coordinate of this handle.
	 * @param size the size of this handle in pixels.
	 */
	public WestHandle(final int x, final int y, final int size)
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
		return "West handle at (" + this.getX() + "," + this.getY() + ")";
	}
}
