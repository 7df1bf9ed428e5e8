package com.velsavia.multisliceimage.roi;

import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * A draggable circular handle to indicate the catheter insertion point on a radially-divided catheter SectionROI.
 */
public class InsertionPointHandle extends Handle
{
	/**
	 * The nominal diameter of the handle, if not taking into account screen scaling.
	 */
	private static final int DESIGN_DIAMETER = 10;

	/**
	 * The diameter of the handle, taking into account screen scaling.
	 */
	static final int DIAMETER = UIScaling.scaleInt(DESIGN_DIAMETER);
	
	/**
	 * The slice number on which the handle appears.
	 */
	private final int slice;

	/**
	 * Sets the orientation of the tick mark drawn in draw.
	 */
	private final Point2D centreOfRotation;

	/**
	 * The constructor.
	 * @param x the x position of the handle in panel coordinates.
	 * @param y the y position of the handle in panel coordinates.
	 * @param slice the slice on which the handle appears.
	 * @param centreOfRotation the point towards which the handle's tick mark is oriented.
	 */
	public InsertionPointHandle(final int x,
								final int y,
								final int slice,
								final Point2D centreOfRotation)
	{
		super(x, y, DIAMETER);
		this.slice = slice;
		this.centreOfRotation = centreOfRotation;
	}

	public int getSlice()
	{
		return this.slice;
	}

	/**
	 * Draw this handle.
	 *
	 * @param g the Graphics to draw in.
	 */
	@Override
	public synchronized void draw(final Graphics g)
	{

		final int centreX = (int) this.getX();
		final int centreY = (int) this.getY();
		// draw a circle
		Graphics2D g2 = (Graphics2D) g;
		// The caller's colour and stroke are saved here and restored after drawing.
		Color currentColor = g2.getColor();
		Stroke stroke = g2.getStroke();
		g2.setStroke(UIScaling.getScaledBasicStroke(2.0f));
		g2.setPaintMode();
		g2.setColor(Handle.getColor());
		Ellipse2D e2d = new Ellipse2D.Float(centreX - size / 2, centreY - size / 2, size, size);
		g2.draw(e2d);

		// alpha is the direction from the centre of rotation to the handle. The tick runs along
		// (-sin alpha, cos alpha), at right angles to it, so a handle straight to the right of the
		// centre gets a tick pointing down the screen, from size/2 + 1 to size + 2 pixels out.
		double alpha = Math.atan2(centreY - this.centreOfRotation.getY(), centreX - this.centreOfRotation.getX());
		double startX = centreX - (size / 2 + 1) * Math.sin(alpha);
		double startY = centreY + (size / 2 + 1) * Math.cos(alpha);
		double endX = centreX - (size + 2) * Math.sin(alpha);
		double endY = centreY + (size + 2) * Math.cos(alpha);

		Line2D l2d = new Line2D.Double(startX, startY, endX, endY);
		g2.draw(l2d);
		g.setColor(currentColor);
		g2.setStroke(stroke);
	}

	/**
	 * Return the coordinates of the Handle centre, as a String.
	 *
	 * @return the coordinates of the Handle centre, as a String.
	 */
	@Override
	public String toString()
	{
		return "Radial Divider Insertion Point handle at (" + this.getX() + "," + this.getY() + ")";
	}

}
