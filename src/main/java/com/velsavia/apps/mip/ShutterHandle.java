package com.velsavia.apps.mip;

import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Graphics;

import org.jogamp.vecmath.Point2i;

/**
 * A draggable square icon used by Shutter to drag around the edges of the Shutter.
 *
 */
class ShutterHandle extends Point2i
{
	/**
	 * dimensions (in pixels) of the squares used for the handles.
	 */
	protected final static int HANDLE_SIZE = UIScaling.scaleOddInt(7);

	/**
	 * limiting distance for the cursor appearing when it's over a handle.
	 * Square radius, so that we don't have to do square roots when measuring distance to a handle.
	 */
	protected final static int HIT_RADIUS_SQUARED = HANDLE_SIZE * HANDLE_SIZE;


	/**
	 * fill colour for the handles.
	 */
	protected final static Color FILL_COLOUR = Color.RED;

	/**
	 * line colour for the handles.
	 */
	protected final static Color OUTLINE_COLOUR = Color.WHITE;

	/**
	 * Which edge the handle is on.
	 */
	Side edge;

	/**
	 * Create a handle at a given place.
	 *
	 * @param x    x coordinate.
	 * @param y    y coordinate.
	 * @param edge which edge the handle is on.
	 */
	ShutterHandle(int x, int y, Side edge)
	{
		super(x, y);
		this.edge = edge;
	} // end of ShutterHandle constructor

	/**
	 * Draw the handle as a square.
	 *
	 * @param g the graphics to draw onto.
	 */
	public void draw(Graphics g)
	{
		g.setColor(FILL_COLOUR);
		// HANDLE_SIZE is odd, so subtracting half of it with integer division centres the square
		// on the point. For example, size 7 starts 3 pixels before x.
		g.fillRect(this.x - HANDLE_SIZE / 2, this.y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
		g.setColor(OUTLINE_COLOUR);
		// drawRect covers one pixel more than fillRect in each direction, so the outline encloses
		// the fill.
		g.drawRect(this.x - HANDLE_SIZE / 2, this.y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
	} // end of draw() method

} // end of ShutterHandle class
