package com.velsavia.multisliceimage.roi;

/**
 * A handle at the bottom-left corner of a ROI's bounding box.
 */
public class SouthWestHandle extends Handle
{
	/**
	 * Constructs a SouthWestHandle for a ROI.
	 *
	 * @param x    the initial X coordinate of this handle.
	 * @param y    the initial Y coordinate of this handle.
	 * @param size the size of this handle in pixels.
	 */
	public SouthWestHandle(final int x, final int y, final int size)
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
		return "South-west handle at (" + this.getX() + "," + this.getY() + ")";
	}
}
