package com.velsavia.multisliceimage.roi;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Class that implements a Rectangular polygon as a subclass of java.awt.Shape.
 */

class RectangularPolygon implements Shape
{
	/**
	 * Method to construct a RectangularPolygon.
	 *
	 * @param x      the x-coordinate of the left edge.
	 * @param y      the y-coordinate of the top edge.
	 * @param width  the width of the rectangle.
	 * @param height the height of the rectangle.
	 */
	public RectangularPolygon(double x, double y, double width, double height)
	{
		// Even-odd winding, with room for five path segments: one moveTo, three lineTo and the
		// closePath.
		this.generalPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 5);

		// Coordinates are narrowed to float, so very large or finely spaced values lose precision
		// in every containment and bounds test below.
		this.generalPath.moveTo((float) x, (float) y);
		this.generalPath.lineTo((float) (x + width), (float) y);
		this.generalPath.lineTo((float) (x + width), (float) (y + height));
		this.generalPath.lineTo((float) x, (float) (y + height));
		this.generalPath.closePath();
	}


	public boolean contains(Point2D p)
	{
		return contains(p.getX(), p.getY());
	}


	public boolean contains(double x, double y)
	{
		return this.generalPath.contains(x, y);
	}


	public boolean contains(Rectangle2D r)
	{
		return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}


	public boolean contains(double x, double y, double width, double height)
	{
		return this.generalPath.contains(x, y, width, height);
	}


	public Rectangle getBounds()
	{
		return generalPath.getBounds();
	}


	public Rectangle2D getBounds2D()
	{
		return generalPath.getBounds2D();
	}


	/**
	 * The path holds only straight segments, so flattening cannot change it and the flatness is
	 * ignored.
	 */
	public PathIterator getPathIterator(AffineTransform at, double flatness)
	{
		return getPathIterator(at);
	}


	public PathIterator getPathIterator(AffineTransform at)
	{
		return generalPath.getPathIterator(at);
	}


	public boolean intersects(Rectangle2D r)
	{
		return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}


	public boolean intersects(double x, double y, double width, double height)
	{
		return generalPath.intersects(x, y, width, height);
	}

	/**
	 * Set once by the constructor and never replaced, so every query reflects the rectangle given
	 * at construction.
	 */
	GeneralPath generalPath = null;
}
