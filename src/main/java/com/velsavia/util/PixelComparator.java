package com.velsavia.util;

import java.io.Serializable;
import java.util.Comparator;

import org.jogamp.vecmath.Point3i;

/**
 * A compare class for ordering lists of 3D points by slice, then by row, then by column,
 * in Java TreeMap and TreeSet structures.
 */
public class PixelComparator implements Serializable, Comparator<Point3i>
{
	int nCols, pixelsPerSlice;

	/**
	 * Constructor.
	 *
	 * @param nCols number of columns (x direction) in the plane.
	 * @param nRows number of rows (y direction) in the plane.
	 */
	public PixelComparator(final int nCols, final int nRows)
	{
		this.nCols = nCols;
		this.pixelsPerSlice = nCols * nRows;
	}

	@Override
	public int compare(Point3i p1, Point3i p2)
	{
		// Orders by linear index z*pixelsPerSlice + y*nCols + x, reversed: the point with the
		// larger index compares as smaller, so iteration runs from the highest slice down.
		return (p2.z - p1.z) * this.pixelsPerSlice + (p2.y - p1.y) * this.nCols + (p2.x - p1.x);
	}


}
