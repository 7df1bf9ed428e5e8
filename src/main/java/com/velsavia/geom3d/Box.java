package com.velsavia.geom3d;

import java.awt.Color;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A rectangular box, made of two triangles on each of its six faces.
 */
public class Box extends IndexedTriangleArray
{
	/**
	 * For each face: its outward normal, then its four corners (as -1/+1 multiples of the half-sizes), in
	 * anticlockwise order seen from outside.
	 */
	private static final float[][] FACES = {
		{ 1, 0, 0,   1, -1, -1,   1, 1, -1,   1, 1, 1,   1, -1, 1 },
		{ -1, 0, 0,  -1, -1, 1,  -1, 1, 1,  -1, 1, -1,  -1, -1, -1 },
		{ 0, 1, 0,   -1, 1, 1,   1, 1, 1,   1, 1, -1,   -1, 1, -1 },
		{ 0, -1, 0,  -1, -1, -1, 1, -1, -1, 1, -1, 1,   -1, -1, 1 },
		{ 0, 0, 1,   -1, -1, 1,  1, -1, 1,  1, 1, 1,    -1, 1, 1 },
		{ 0, 0, -1,  -1, 1, -1,  1, 1, -1,  1, -1, -1,  -1, -1, -1 }
	};

	/**
	 * Creates a box.
	 *
	 * @param size   the size of the box in the x, y and z directions.
	 * @param centre the centre of the box.
	 * @param color  the rendering colour.
	 * @return the new box.
	 */
	public static Box newInstance(final Vector3f size, final Point3f centre, final Color color)
	{
		final Point3f[] vertices = new Point3f[6 * 4];
		final Vector3f[] normals = new Vector3f[6 * 4];
		final int[] indices = new int[6 * 6];
		for (int f = 0; f < 6; f++)
		{
			final float[] face = FACES[f];
			for (int corner = 0; corner < 4; corner++)
			{
				vertices[f * 4 + corner] = new Point3f(centre.x + 0.5f * size.x * face[3 + 3 * corner],
				                                       centre.y + 0.5f * size.y * face[4 + 3 * corner],
				                                       centre.z + 0.5f * size.z * face[5 + 3 * corner]);
				normals[f * 4 + corner] = new Vector3f(face[0], face[1], face[2]);
			}
			// two triangles: corners 0, 1, 2 and 0, 2, 3
			indices[f * 6] = f * 4;
			indices[f * 6 + 1] = f * 4 + 1;
			indices[f * 6 + 2] = f * 4 + 2;
			indices[f * 6 + 3] = f * 4;
			indices[f * 6 + 4] = f * 4 + 2;
			indices[f * 6 + 5] = f * 4 + 3;
		}
		return new Box(vertices, normals, indices, color);
	}

	private Box(final Point3f[] vertices, final Vector3f[] normals,
	            final int[] indices, final Color color)
	{
		super(vertices, indices,
			  (Point3f) null, (CutOutType) null,
			  color,
			  1.0f, 0.5f, RenderMode.FILLED);
		this.setNormals(normals);
	}

} // class Box
