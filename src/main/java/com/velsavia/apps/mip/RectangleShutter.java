package com.velsavia.apps.mip;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * A type of Shutter, which is a rectangle. Only the data inside the rectangle
 * is viewed by the MIP. It is also easy to compute a RectangleShutter's complement.
 *
 */
class RectangleShutter extends Shutter
{
	/**
	 * Create a default shutter.
	 */
	RectangleShutter()
	{
		super();
	}

	/**
	 * Create a Shutter with the same dimensions as one already present.
	 *
	 * @param shutter shutter to copy dimensions from
	 */
	RectangleShutter(RectangleShutter shutter)
	{
		super();
		this.left = shutter.left;
		this.right = shutter.right;
		this.top = shutter.top;
		this.bottom = shutter.bottom;
	}

	/**
	 * Create an image to represent the rectangle.
	 *
	 * @param width  required width (pixels).
	 * @param height required height (pixels).
	 * @return an BufferedImage that the calling method should paint.
	 */
	@Override
	public BufferedImage createImage(int width,
											   int height)
	{
		BufferedImage image = super.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(clearColour);
		g.fillRect(0, 0, width, height);
		g.setColor(shadeColour);
		int rightX = 0;
		int bottomY = 0;
		// Everything outside the rectangle is shaded. The strips overlap at the corners, which
		// changes nothing because they share one colour.
		if (this.left > 0.0f)
			g.fillRect(0, 0, Math.round(this.left * width), height);
		if (this.right < 1.0f)
		{
			rightX = Math.round(this.right * width);
			g.fillRect(rightX, 0, width - rightX, height);
		}
		if (this.top > 0.0f)
			g.fillRect(0, 0, width, Math.round(this.top * height));
		if (this.bottom < 1.0f)
		{
			bottomY = Math.round(this.bottom * height);
			g.fillRect(0, bottomY, width, height - bottomY);
		}
		return image;
	} // end of createImage() method

	/**
	 * Create a new rectangle that is the vertical complement of the current one: the top
	 * and bottom boundaries are mirrored, the left and right are kept.
	 *
	 * @return the complement of this RectangleShutter.
	 */
	RectangleShutter createComplement()
	{
		RectangleShutter rect = new RectangleShutter(this);
		// Top and bottom are mirrored about the middle, so top 0.2 and bottom 0.7 become top 0.3
		// and bottom 0.8.
		rect.top = 1.0f - this.bottom;
		rect.bottom = 1.0f - this.top;
		return rect;
	} // end of createComplement() method

	/**
	 * See if a given point is inside the rectangle covered by this shutter.
	 *
	 * @param x      the x coordinate of the given point (0 <= x < width).
	 * @param y      the y coordinate of the given point (0 <= y < height).
	 * @param width  the width of the whole covered area, in the same units of measure as x.
	 * @param height the height of the whole covered area, in the same units of measure as y.
	 * @return true if and only if the given point is inside the Shutter.
	 */
	@Override
	boolean isInside(int x, int y, int width, int height)
	{
		float xFrac = (float) x / (float) width;
		float yFrac = (float) y / (float) height;
		// Boundaries are exclusive, so a point exactly on an edge counts as outside. For example,
		// x 10 of width 100 with left 0.1 is outside.
		return (xFrac > this.left) && (xFrac < this.right) &&
			(yFrac > this.top) && (yFrac < this.bottom);
	} // end of isInside() method

	@Override
	Shutter complement()
	{
		return this.createComplement();
	} // end of complement() method

} // end of RectangleShutter class
