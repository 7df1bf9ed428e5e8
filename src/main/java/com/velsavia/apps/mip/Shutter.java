package com.velsavia.apps.mip;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * An abstract class to store details about an area through which a MIP
 * will view the data volume. All it needs to do is to keep its own vertices up to date,
 * and know whether given points are in or out.
 * Concrete versions of this class MUST be able to compute their complements
 * using the complement() method.
 *
 */
abstract class Shutter
{

	/**
	 * minimum separation of left and right or top and bottom (as a fraction of width or height).
	 */
	private final static float MIN_GAP = 0.05f;

	/**
	 * base colour for the shade.
	 */
	private final static Color HANDLE_COLOUR = Color.YELLOW;

	/**
	 * alpha for the shade.
	 */
	private final static int ALPHA = 128;

	/**
	 * the colour with which the masked (blocked) data is overshaded (with alpha transparency).
	 */
	protected final static Color shadeColour =
			new Color(HANDLE_COLOUR.getRed(),
					  HANDLE_COLOUR.getGreen(),
					  HANDLE_COLOUR.getBlue(),
					  ALPHA);

	/**
	 * the colour for the unmasked (unblocked) area (with alpha transparency).
	 */
	protected final static Color clearColour =
			new Color(0, 0, 0, 0);

	/**
	 * An IndexColorModel for creating masks.
	 */
	protected final static IndexColorModel colourModel;

	/*
	 * initialise the indexed colour model for the mask
	 */
	static
	{
		// Entry order sets the pixel values: 0 is transparent, 1 is the shade, 2 is the handle
		// fill and 3 is the handle outline. A new image is all zeros, so it starts fully
		// transparent.
		byte[] r = new byte[4];
		byte[] g = new byte[4];
		byte[] b = new byte[4];
		byte[] a = new byte[4];
		r[0] = (byte) clearColour.getRed();
		g[0] = (byte) clearColour.getGreen();
		b[0] = (byte) clearColour.getBlue();
		a[0] = (byte) clearColour.getAlpha();
		r[1] = (byte) shadeColour.getRed();
		g[1] = (byte) shadeColour.getGreen();
		b[1] = (byte) shadeColour.getBlue();
		a[1] = (byte) shadeColour.getAlpha();
		r[2] = (byte) ShutterHandle.FILL_COLOUR.getRed();
		g[2] = (byte) ShutterHandle.FILL_COLOUR.getGreen();
		b[2] = (byte) ShutterHandle.FILL_COLOUR.getBlue();
		a[2] = (byte) ShutterHandle.FILL_COLOUR.getAlpha();
		r[3] = (byte) ShutterHandle.OUTLINE_COLOUR.getRed();
		g[3] = (byte) ShutterHandle.OUTLINE_COLOUR.getGreen();
		b[3] = (byte) ShutterHandle.OUTLINE_COLOUR.getBlue();
		a[3] = (byte) ShutterHandle.OUTLINE_COLOUR.getAlpha();
		// Two bits per pixel hold the four entries.
		colourModel = new IndexColorModel(2, 4, r, g, b, a);
	} // end of initialisation of colour models

	/**
	 * The left hand boundary of the shutter, expressed as a fraction of the width.
	 */
	protected float left = 0.1f;

	/**
	 * The right hand boundary of the shutter, expressed as a fraction of the width.
	 */
	protected float right = 0.9f;

	/**
	 * The top boundary of the shutter, expressed as a fraction of the height.
	 */
	protected float top = 0.1f;

	/**
	 * The bottom boundary of the shutter, expressed as a fraction of the height.
	 */
	protected float bottom = 0.9f;

	/**
	 * An array of handles that can be moved by the cursor.
	 */
	private final ShutterHandle[] handles =
			{
					new ShutterHandle(0, 0, Side.LEFT),
					new ShutterHandle(0, 0, Side.TOP),
					new ShutterHandle(0, 0, Side.RIGHT),
					new ShutterHandle(0, 0, Side.BOTTOM)
			};

	/**
	 * Create the complement of the Shutter.
	 *
	 * @return the complement of this shutter.
	 */
	abstract Shutter complement();

	/**
	 * Find out the left boundary of the Shutter (as a fraction of the width).
	 *
	 * @return the left boundary of the Shutter.
	 */
	float getLeft()
	{
		return this.left;
	} // end of getLeft() method

	/**
	 * Find out the right boundary of the Shutter (as a fraction of the width).
	 *
	 * @return the right boundary of the Shutter.
	 */
	float getRight()
	{
		return this.right;
	} // end of getRight() method

	/**
	 * Find out the top boundary of the Shutter (as a fraction of the height).
	 *
	 * @return the top boundary of the Shutter.
	 */
	float getTop()
	{
		return this.top;
	} // end of getTop() method

	/**
	 * Find out the bottom boundary of the Shutter (as a fraction of the height).
	 *
	 * @return the bottom boundary of the Shutter.
	 */
	float getBottom()
	{
		return this.bottom;
	} // end of getBottom() method

	/**
	 * Set the left boundary. Will be overridden if this makes
	 * the left greater than or equal to the right boundary.
	 *
	 * @param newLeft the fractional left boundary.
	 */
	void setLeft(float newLeft)
	{
		// The gap to the opposite edge is applied first and the 0..1 limit second, so near the
		// border the limit wins and the gap can shrink below MIN_GAP. For example, with right at
		// 0.9, a request of 0.88 gives 0.85.
		if (newLeft >= this.right - Shutter.MIN_GAP)
			newLeft = this.right - Shutter.MIN_GAP;
		if (newLeft < 0.0f)
			newLeft = 0.0f;
		this.left = newLeft;
	} // end of setLeft() method

	/**
	 * Set the right boundary. Will be overridden if this makes
	 * the right less than or equal to the left boundary.
	 *
	 * @param newRight the fractional right boundary.
	 */
	void setRight(float newRight)
	{
		// This mirrors setLeft. For example, with left at 0.1, a request of 0.12 gives 0.15, and
		// the upper limit of 1 is applied last.
		if (newRight <= this.left + MIN_GAP)
			newRight = this.left + MIN_GAP;
		if (newRight > 1.0f)
			newRight = 1.0f;
		this.right = newRight;
	} // end of setRight() method

	/**
	 * Set the top boundary. Will be overridden if this makes
	 * the top greater than or equal to the bottom boundary.
	 *
	 * @param newTop the fractional top boundary.
	 */
	void setTop(float newTop)
	{
		// Same order as setLeft: the gap to the bottom first, then the lower limit of 0.
		if (newTop >= this.bottom - MIN_GAP)
			newTop = this.bottom - MIN_GAP;
		if (newTop < 0.0f)
			newTop = 0.0f;
		this.top = newTop;
	} // end of setTop() method

	/**
	 * Set the bottom boundary. Will be overridden if this makes
	 * the bottom less than or equal to the top boundary.
	 *
	 * @param newBottom the fractional bottom boundary.
	 */
	void setBottom(float newBottom)
	{
		// Same order as setRight: the gap to the top first, then the upper limit of 1.
		if (newBottom <= this.top + MIN_GAP)
			newBottom = this.top + MIN_GAP;
		if (newBottom > 1.0f)
			newBottom = 1.0f;
		this.bottom = newBottom;
	} // end of setBottom() method

	/**
	 * See if a given point is inside the area covered by this shutter.
	 *
	 * @param x      the x coordinate of the given point (0 <= x < width).
	 * @param y      the y coordinate of the given point (0 <= y < height).
	 * @param width  the width of the whole covered area, in the same units of measure as x.
	 * @param height the height of the whole covered area, in the same units of measure as y.
	 * @return true if and only if the given point is inside the Shutter.
	 */
	abstract boolean isInside(int x, int y, int width, int height);

	/**
	 * Subclassable creation method.
	 */
	protected BufferedImage createImage(int width,
												  int height)
	{
		return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colourModel);
	} // end of createImage() method

	/**
	 * Draw the handles as squares at the middle of each edge.
	 *
	 * @param g      Graphics to which to draw.
	 * @param left   left side.
	 * @param top    top side.
	 * @param width  total width available.
	 * @param height total height available.
	 */
	void draw(Graphics g, int left, int top, int width, int height)
	{
		// Fractions become panel pixel positions shifted by left and top. Each handle sits at the
		// middle of its edge.
		int l = left + Math.round(width * this.left);
		int t = top + Math.round(height * this.top);
		int r = left + Math.round(width * this.right);
		int b = top + Math.round(height * this.bottom);

		int x = (l + r) / 2;
		int y = (t + b) / 2;
		// update handle co-ordinates
		this.handles[0].set(l, y);
		this.handles[1].set(x, t);
		this.handles[2].set(r, y);
		this.handles[3].set(x, b);
		for (ShutterHandle current : this.handles)
			current.draw(g);
	} // end of draw() method

	/**
	 * Test to see where on one of the handles the mouse is, if anywhere.
	 * Should only be called with x and y coordinates relative to the canvas on which the shutter is drawn.
	 *
	 * @param x x coordinate.
	 * @param y y coordinate.
	 * @return the first ShutterHandle for which the test position is within the HANDLE_SIZE,
	 * or null if none found.
	 */
	ShutterHandle handleAt(final int x, final int y)
	{
		// A hit is any point closer than one handle size to a handle's centre. Handles are tested
		// left, top, right, bottom, and the first match wins where they overlap.
		for (ShutterHandle current : this.handles)
			if ((x - current.x) * (x - current.x) + (y - current.y) * (y - current.y) < ShutterHandle.HIT_RADIUS_SQUARED)
				return current;
		return null;
	} // end of handleAt() method

	/**
	 * Drag a given handle to the new location specified by the offsets.
	 * The shutter handle's edge is used to work out which edge is to be modified.
	 *
	 * @param b       the shutter handle to drag.
	 * @param xOffset number of pixels movement in horizontal direction.
	 * @param yOffset number of pixels movement in vertical direction.
	 * @param width   width of the panel in pixels.
	 * @param height  height of the panel in pixels.
	 */
	void dragHandle(final ShutterHandle b, final int xOffset, final int yOffset, final int width, final int height)
	{
		switch (b.edge)
		{
			case LEFT:
				// Pixel movement becomes a fraction of the panel size, and the setter then applies
				// the gap and range limits.
				this.setLeft(this.left + (float) xOffset / (float) width);
				break;
			case RIGHT:
				this.setRight(this.right + (float) xOffset / (float) width);
				break;
			case TOP:
				this.setTop(this.top + (float) yOffset / (float) height);
				break;
			case BOTTOM:
				this.setBottom(this.bottom + (float) yOffset / (float) height);
				break;
			default:
				throw new InternalError("unimplemented Shutter Handle type: " + b.edge);
		}
	} // end of dragHandle() method

} // end of Shutter class
