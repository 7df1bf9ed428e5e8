package com.velsavia.multisliceimage.roi;

/**
 * A handle at one end of an axis of an elliptical ROI; dragging it changes the length of that axis.
 */
public abstract class AxisHandle extends Handle
{
	/**
	 * Constructs an axis handle.
	 *
	 * @param x    the initial X coordinate of this handle.
	 * @param y    the initial Y coordinate of this handle.
	 * @param size the size of this handle in pixels.
	 */
	public AxisHandle(final int x, final int y, final int size)
	{
		super(x, y, size);
	}
}
