package com.velsavia.apps.particle;

import org.jogamp.vecmath.Point2i;

/**
 * A class to represent a line in 2D for defining the boundary of a VolumeMask
 * slice. Its endpoints have integer coordinates.
 *
 */
class BoundarySegment
{
	/**
	 * Endpoints lie on pixel corners, and the segment runs from start to end.
	 */
	private final Point2i start, end;

	BoundarySegment(int startX, int startY, int endX, int endY)
	{
		this.start = new Point2i(startX, startY);
		this.end   = new Point2i(endX, endY);
		
	} // constructor
	
	Point2i getStart()
	{
		return this.start;
	} // getStart
	
	Point2i getEnd()
	{
		return this.end;
	} // getEnd
	
	/**
	 * Does this BoundarySegment have the given endpoint?
	 * 
	 * @param point the Point2i to test.
	 * 
	 * @return true if this line has the given endpoint, false otherwise.
	 */
	boolean hasEndpoint(Point2i point)
	{
		return this.start.equals(point) || this.end.equals(point);
		
	} // hasEndpoint

	/**
	 * Tests whether the given object is equal to this one.
	 *
	 * @param o the object to compare with.
	 */
	public boolean equals(Object o)
	{
		// Direction-sensitive: a segment and its reverse are not equal.
		if (o instanceof BoundarySegment)
		{
			BoundarySegment otherLine2i = (BoundarySegment)o;
			return (this.start.equals(otherLine2i.start) && this.end.equals(otherLine2i.end));
		}
		return false;

	} // equals

	/**
	 * Computes the hashcode of this object. It should be the same for two separate
	 * instances that are equal.
	 */
	@Override
	public int hashCode()
	{
		// A constant hash is consistent with equals but puts every segment in one bucket. With
		// assertions enabled, any call fails.
		assert false : "hashCode not designed";
		return 42; // any arbitrary constant will do
	}

	@Override
	public String toString()
	{
		// Coordinates are printed 1-based.
		return "Line2i " + (start.x+1) + "," + (start.y+1) + "->" + (end.x+1) + "," + (end.y+1);
	} // toString		

} // BoundarySegment class
