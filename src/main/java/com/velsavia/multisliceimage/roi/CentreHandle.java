package com.velsavia.multisliceimage.roi;

import com.velsavia.util.UIScaling;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A centre handle.
 */
public class CentreHandle extends Handle
{
	// Constructors

	/**
	 * Constructs a CentreHandle for an ROI.
	 *
	 * @param x       the initial X coordinate of this handle.
	 * @param y       the initial Y coordinate of this handle.
	 * @param maxSize the maximum size of this handle.
	 */
	public CentreHandle(final int x,
						final int y,
						final int maxSize)
	{
		super(x, y, maxSize);
	} // Constructor

	/**
	 * Draws the centre handle on an image at its specified location.
	 *
	 * @param g the Graphics context to draw in.
	 */
	synchronized public final void draw(final Graphics g)
	{
		int thisX = (int) this.getX();
		int thisY = (int) this.getY();

		Graphics2D g2d = (Graphics2D) g;
		g2d.setColor(borderColor);
		final int border = UIScaling.scaleInt(1);

		// Two overlapping outlines, one wider and one taller, give a notched square. size / 2 uses
		// integer division. With size 9 and border 1, this rectangle starts at (x-4, y-3) and is 8
		// wide and 6 high.
		g2d.draw(new Rectangle2D.Float(thisX - (size / 2),
			thisY - (size / 2) + border,
			size - border,
			size - (3 * border)));

		g2d.draw(new Rectangle2D.Float(thisX - (size / 2) + border,
			thisY - (size / 2),
			size - (3 * border),
			size - border));

		g2d.setColor(color);

		// Each fill is inset by 1 pixel inside its outline so the border colour stays visible. The
		// inset is a literal 1 and is not scaled like border.
		g2d.fillRect(thisX - (size / 2) + 1,
			thisY - (size / 2) + border + 1,
			size - border - 1,
			size - (3 * border) - 1);

		g2d.fillRect(thisX - (size / 2) + border + 1,
			thisY - (size / 2) + 1,
			size - (3 * border) - 1,
			size - border - 1);

	} // draw()

	/**
	 * Gets a String representation of this CentreHandle.
	 *
	 * @return the name as a String representation.
	 */
	public String toString()
	{
		return "Centre handle at (" + this.getX() + "," + this.getY() + ")";
	}

} // class CentreHandle
