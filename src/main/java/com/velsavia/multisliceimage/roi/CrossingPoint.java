package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;

/**
 * A point where an intensity contour crosses the grid that joins the centres of the pixels.
 * <p>
 * The point lies on a row of the grid, on a column of the grid, or on a corner (grid point), as told by its
 * crossing type.
 */
@SuppressWarnings("serial")
class CrossingPoint extends Point2D.Double
{
	/**
	 * The crossing type: one of ContourROI's ROW_CROSSING, COL_CROSSING or CORNER_CROSSING.
	 */
	final int crossingType;

	/**
	 * Constructs a crossing point, working out its crossing type from its position.
	 *
	 * @param x the x position, in crossing point coordinates.
	 * @param y the y position, in crossing point coordinates.
	 */
	CrossingPoint(final double x, final double y)
	{
		this(x, y, ContourROI.getCrossingType(x, y));
	}

	/**
	 * Constructs a crossing point of a known crossing type.
	 *
	 * @param x            the x position, in crossing point coordinates.
	 * @param y            the y position, in crossing point coordinates.
	 * @param crossingType the crossing type.
	 */
	CrossingPoint(final double x, final double y, final int crossingType)
	{
		super(x, y);
		this.crossingType = crossingType;
	}
}
