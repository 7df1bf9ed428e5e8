package com.velsavia.multisliceimage.roi;

/**
 * A handle at the bottom-right corner of a ROI's bounding box.
 */
public class SouthEastHandle extends Handle
{
	/**
	 * Constructs a SouthEastHandle for a ROI.
	 *
	 * @param x    the initial X coordinate of this handle.
	 * @param y    the initial Y coordinate of this handle.
	 * @param size the size of this handle in pixels.
	 */
	public SouthEastHandle(final int x, final int y, final int size)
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
		return "South-east handle at (" + this.getX() + "," + this.getY() + ")";
	}
}
