package com.velsavia.geom3d;

/**
 * Provides a representation of a line in 3D, defined by its two endpoints.
 * These endpoints are immutable.
 */
public class Line3D 
{
	/**
	 * The points are stored by reference and Point3f is mutable. Changing a point passed in, or
	 * one returned by a getter, moves this line. Only the references are final.
	 */
	private final org.jogamp.vecmath.Point3f p1;
	private final org.jogamp.vecmath.Point3f p2;
	
	/**
	 * Creates a Line3D from the given points.
	 * 
	 * @param x1 x coordinate of first end of line segment.
	 * @param y1 y coordinate of first end of line segment.
	 * @param z1 z coordinate of first end of line segment.
	 * @param x2 x coordinate of second end of line segment.
	 * @param y2 y coordinate of second end of line segment.
	 * @param z2 z coordinate of second end of line segment.
	 */
	public Line3D(final float x1,
			      final float y1,
			      final float z1,
			      final float x2,
			      final float y2,
			      final float z2) {
		// This constructor makes fresh points, so nothing is shared with the caller.
		this(new org.jogamp.vecmath.Point3f(x1, y1, z1), new org.jogamp.vecmath.Point3f(x2, y2, z2));
	}
	
	/**
	 * Creates a Line3D from the given points.
	 * 
	 * @param endPoint1 first end of line segment.
	 * @param endPoint2 second end of line segment.
	 */
	public Line3D(final org.jogamp.vecmath.Point3f endPoint1, final org.jogamp.vecmath.Point3f endPoint2) {
		this.p1 = endPoint1;
		this.p2 = endPoint2;
	}
	
	/**
	 * Gets the first end of the line segment.
	 * 
	 * @return the first end.
	 */
	public org.jogamp.vecmath.Point3f getP1() {
		return this.p1;
	}
	
	/**
	 * Gets the second end of the line segment.
	 * 
	 * @return the second end.
	 */
	public org.jogamp.vecmath.Point3f getP2() {
		return this.p2;
	}
	
	@Override
	public String toString() {
		// Example of the format: "com.velsavia.geom3d.Line3D: end 1=(0.0, 0.0, 0.0); end2=(1.0,
		// 2.0, 3.0)".
		return this.getClass().getName() + ": " +
		       "end 1=" + this.p1 + "; end2=" + this.p2;
	}
}
