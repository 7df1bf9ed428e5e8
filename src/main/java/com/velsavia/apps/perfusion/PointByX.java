package com.velsavia.apps.perfusion;

import org.jogamp.vecmath.Point2d;

/**
 * A sub-class of {@link org.jogamp.vecmath.Point2d} which defines a compareTo() method
 * that allows the points to be sorted by X co-ordinate.
 */
class PointByX extends Point2d implements Comparable
{
	/**
	 * Constructor.
	 *
	 * @param x the X value.
	 * @param y the Y value.
	 */
	PointByX(final double x, final double y)
	{
		super(x, y);
	} // constructor


	/**
	 * Comparison method for sorting.
	 *
	 * @param otherPoint the point to compare to.
	 * @return 1 for this points x value > others, 0 for ==, -1 for <
	 */
	public int compareByX(final PointByX otherPoint)
	{
		// Only X is compared. Points with equal X but different Y compare as 0. If either X is
		// NaN, every test is false and -1 is returned.
		if (this.getX() > otherPoint.getX())
		{
			return 1;
		} else if (this.getX() == otherPoint.getX())
		{
			return 0;
		} else // this.getX() < otherPoint.getX()
		{
			return -1;
		}
	} // compareByX()


	@Override
	public int compareTo(final Object otherPoint)
	{
		// Raw Comparable. Any argument that is not a PointByX throws ClassCastException.
		return compareByX((PointByX) otherPoint);
	} // compareTo()

} // class PointByX
