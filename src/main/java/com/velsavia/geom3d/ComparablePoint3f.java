package com.velsavia.geom3d;

import java.util.Iterator;
import java.util.TreeSet;

import org.jogamp.vecmath.Point3f;

/**
 * A Point3f that can be compared with other Point3f objects.  The comparison is done
 * first on the z coordinate.  If the z coordinates are the same, then the comparison continues using the
 * y coordinate.  If the y coordinates are also the same, the comparison continues using the x coordinate.
 * If all coordinates are the same, then the Point3f objects are the same.
 */
class ComparablePoint3f extends Point3f implements Comparable
{
	/**
	 * Creates a ComparablePoint3f with zero x, y and z values.
	 */
	ComparablePoint3f()
	{
		super();
	}


	/**
	 * Creates a ComparablePoint3f whose x, y and z values are the same as the given Point3f object's
	 * x, y and z values.
	 * @param p the Point3f from which to copy the x, y and z values.
	 */
	ComparablePoint3f(Point3f p)
	{
		super(p);
	}


	/**
	 * Converts a TreeSet of ComparablePoint3f values to a Point3f [] array.
	 * @param t the TreeSet to convert.
	 * @return a newly created Point3f [] array with the same values as the TreeSet.
	 */
	static Point3f[] toVerticesArray(TreeSet<ComparablePoint3f> t)
	{
		// Elements go in the set's iteration order, so the array is sorted by descending z, then
		// y, then x. Points equal in all three coordinates appear only once.
		Point3f[] ret = new Point3f[t.size()];
		int i = 0;
		Iterator<ComparablePoint3f> it = t.iterator();
		while (it.hasNext())
		{
			ret[i] = it.next();
			i++;
		}
		return ret;
	}  // static Point3f[] toVerticesArray(TreeSet<ComparablePoint3f> t)


	@Override
	public boolean equals(Object cPv)
	{
		if (!(cPv instanceof ComparablePoint3f))
		{
			return false;
		}
		ComparablePoint3f pv = (ComparablePoint3f) cPv;
		// Coordinates are compared exactly, with no tolerance.
		return (this.x == pv.x && this.y == pv.y && this.z == pv.z);
	}


	/**
	 * Compare this Point3f object with another.  The comparison is done
	 * first on the z coordinate.  If the z coordinates are the same, then the comparison continues using the
	 * y coordinate.  If the y coordinates are also the same, the comparison continues using the x coordinate.
	 * If all coordinates are the same, then the Point3f objects are the same.
	 */
	@Override
	public int compareTo(Object cpv)
	{
		// The order is descending: a point with larger z compares as smaller and comes first in a
		// TreeSet, so z = 2 precedes z = 1. Ties fall through to y, then x. Any Point3f is
		// accepted, and other types throw ClassCastException.
		Point3f pv = (Point3f) cpv;
		if (pv.z > this.z)
		{
			return (1);
		}
		if (pv.z < this.z)
		{
			return (-1);
		}
		if (pv.y > this.y)
		{
			return (1);
		}
		if (pv.y < this.y)
		{
			return (-1);
		}
		if (pv.x > this.x)
		{
			return (1);
		}
		if (pv.x < this.x)
		{
			return (-1);
		}
		return (0);
	}  // public int compareTo(Object cpv)


}  // class ComparablePoint3f
