package com.velsavia.geom3d;

/**
 * A triangle of an iso-surface, given by its three vertices.
 */
class Triangle
{
	/**
	 * The vertices of the triangle.
	 */
	final ComparablePoint3f[] v = new ComparablePoint3f[3];

	/**
	 * Constructs a triangle.
	 *
	 * @param v0 the first vertex.
	 * @param v1 the second vertex.
	 * @param v2 the third vertex.
	 */
	Triangle(final ComparablePoint3f v0, final ComparablePoint3f v1, final ComparablePoint3f v2)
	{
		this.v[0] = v0;
		this.v[1] = v1;
		this.v[2] = v2;
	}
}
