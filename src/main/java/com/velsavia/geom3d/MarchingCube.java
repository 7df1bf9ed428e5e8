package com.velsavia.geom3d;

import java.util.LinkedList;

import org.jogamp.vecmath.Vector3f;

/**
 * Makes the triangles of an iso-surface that pass through one cube of voxel centres.
 * <p>
 * The cube is split into six tetrahedra around its 0-6 diagonal, and the surface is found in each tetrahedron.
 * Every cube is split the same way, so the tetrahedra of neighbouring cubes meet face to face and the surface has
 * no cracks; a vertex on an edge is worked out the same way from either cube, so neighbouring triangles share
 * exactly equal vertices.
 * <p>
 * The corners are numbered 0 to 3 round the face at the lower z, then 4 to 7 round the face at the higher z,
 * in the same order. A point is inside the surface if its value is at or above the level; the triangles face out
 * of the surface (towards the lower values).
 */
final class MarchingCube
{
	/**
	 * The six tetrahedra of the cube, as corner numbers.
	 */
	private static final int[][] TETRAHEDRA = {
		{ 0, 5, 1, 6 },
		{ 0, 1, 2, 6 },
		{ 0, 2, 3, 6 },
		{ 0, 3, 7, 6 },
		{ 0, 7, 4, 6 },
		{ 0, 4, 5, 6 }
	};

	private MarchingCube()
	{
	}

	/**
	 * Gets the triangles of the iso-surface within a cube.
	 *
	 * @param points the eight corners of the cube.
	 * @param values the values at the corners.
	 * @param level  the level of the surface.
	 * @return the triangles, or null if the surface does not pass through the cube.
	 */
	static LinkedList<Triangle> getTriangles(final ComparablePoint3f[] points, final float[] values, final float level)
	{
		// quick check: all corners on the same side
		int nInside = 0;
		for (int c = 0; c < 8; c++)
			if (values[c] >= level)
				nInside++;
		if (nInside == 0 || nInside == 8)
			return null;

		final LinkedList<Triangle> triangles = new LinkedList<>();
		final int[] inside = new int[4];
		final int[] outside = new int[4];
		for (final int[] tetrahedron : TETRAHEDRA)
		{
			int nIn = 0;
			int nOut = 0;
			for (final int corner : tetrahedron)
			{
				if (values[corner] >= level)
					inside[nIn++] = corner;
				else
					outside[nOut++] = corner;
			}
			if (nIn == 1)
				addTriangle(triangles, points, values, level, inside[0], outside[0], inside[0], outside[1],
				            inside[0], outside[2], inside, nIn, outside, nOut);
			else if (nIn == 3)
				addTriangle(triangles, points, values, level, outside[0], inside[0], outside[0], inside[1],
				            outside[0], inside[2], inside, nIn, outside, nOut);
			else if (nIn == 2)
			{
				// the surface is a quadrilateral with corners on edges a-c, a-d, b-d and b-c
				final int a = inside[0], b = inside[1], c = outside[0], d = outside[1];
				addTriangle(triangles, points, values, level, a, c, a, d, b, d, inside, nIn, outside, nOut);
				addTriangle(triangles, points, values, level, a, c, b, d, b, c, inside, nIn, outside, nOut);
			}
		}
		return triangles.isEmpty() ? null : triangles;
	}

	/**
	 * Adds the triangle whose vertices lie on three edges of a tetrahedron, facing from the inside corners to the
	 * outside ones.
	 */
	private static void addTriangle(final LinkedList<Triangle> triangles, final ComparablePoint3f[] points,
	                                final float[] values, final float level,
	                                final int e0a, final int e0b, final int e1a, final int e1b, final int e2a, final int e2b,
	                                final int[] inside, final int nIn, final int[] outside, final int nOut)
	{
		final ComparablePoint3f p0 = interpolate(points, values, level, e0a, e0b);
		ComparablePoint3f p1 = interpolate(points, values, level, e1a, e1b);
		ComparablePoint3f p2 = interpolate(points, values, level, e2a, e2b);

		// the normal of the triangle as given
		final Vector3f u = new Vector3f();
		u.sub(p1, p0);
		final Vector3f w = new Vector3f();
		w.sub(p2, p0);
		final Vector3f normal = new Vector3f();
		normal.cross(u, w);
		if (normal.lengthSquared() == 0.0f)
			return; // a degenerate triangle

		// the direction from the inside corners to the outside ones
		final Vector3f outward = new Vector3f();
		for (int i = 0; i < nOut; i++)
		{
			outward.x += points[outside[i]].x / nOut;
			outward.y += points[outside[i]].y / nOut;
			outward.z += points[outside[i]].z / nOut;
		}
		for (int i = 0; i < nIn; i++)
		{
			outward.x -= points[inside[i]].x / nIn;
			outward.y -= points[inside[i]].y / nIn;
			outward.z -= points[inside[i]].z / nIn;
		}
		if (normal.dot(outward) < 0.0f)
		{
			final ComparablePoint3f swap = p1;
			p1 = p2;
			p2 = swap;
		}
		triangles.add(new Triangle(p0, p1, p2));
	}

	/**
	 * Gets the point on an edge where the values reach the level. The end points are taken in a fixed order,
	 * so that the same edge gives exactly the same point from any cube.
	 */
	@SuppressWarnings("unchecked")
	private static ComparablePoint3f interpolate(final ComparablePoint3f[] points, final float[] values, final float level,
	                                             final int i, final int j)
	{
		int first = i;
		int second = j;
		if (points[i].compareTo(points[j]) > 0)
		{
			first = j;
			second = i;
		}
		final float v1 = values[first];
		final float v2 = values[second];
		final float t = (v2 == v1) ? 0.5f : (level - v1) / (v2 - v1);
		final ComparablePoint3f p = new ComparablePoint3f();
		p.x = points[first].x + t * (points[second].x - points[first].x);
		p.y = points[first].y + t * (points[second].y - points[first].y);
		p.z = points[first].z + t * (points[second].z - points[first].z);
		return p;
	}
}
