package com.velsavia.geom3d;

import java.awt.Color;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A class to create a Cone object (a cone composed of triangle primitives).
 */
public class Cone extends IndexedTriangleArray
{
	/**
	 * The number of angle sections to use to approximate a circle.
	 */
	private static final int N_ANGLES = 36;

	/**
	 * Creates a new Cone, with its base at y=-height/2, the apex being at y=height/2.
	 *
	 * @param radius the radius r of the cone.
	 * @param height the height h of the cone.
	 * @param color the color of the cone.
	 */
	public static Cone newInstance(float radius, float height, Color color)
	{
		return newInstance(radius, height, color, new Transform3D());
	}


	/**
	 * Creates a new Cone, with its base at y=-height/2, the apex being at y=height/2.
	 *
	 * @param radius the radius r of the cone.
	 * @param height the height h of the cone.
	 * @param color the color of the cone.
	 * @param transform the transform to apply to this cone.
	 */
	public static Cone newInstance(float radius, float height, Color color, Transform3D transform)
	{
		// set up vertices of the slanted side triangles and the base triangles
		Point3f[] vertices = new Point3f[6 * N_ANGLES];
		// There are six vertices per angle step: a slanted triangle (two rim points and the apex)
		// and a base triangle (two rim points and the base centre). 36 steps give 216 vertices,
		// none shared, so each triangle carries its own normals and the rim stays a sharp edge.
		Vector3f[] normals = new Vector3f[6 * N_ANGLES];
		int[] indices = new int[6 * N_ANGLES];
		// These are identity indices, so triangle k uses vertices 3k to 3k + 2.
		for (int i = 0; i < indices.length; i++)
		{
			indices[i] = i;
		}

		double theta = 0;
		double dtheta = 2 * Math.PI / N_ANGLES;
		// tan(alpha) = radius / height. The side normal (cos(theta)·cos(alpha), sin(alpha),
		// sin(theta)·cos(alpha)) is perpendicular to the slant. With radius equal to height, alpha
		// is 45 degrees and the normal tilts upward by 45 degrees.
		double alpha = Math.atan2(radius, height);  // slant angle to apex.
		float sinAlpha = (float) Math.sin(alpha);
		float cosAlpha = (float) Math.cos(alpha);
		for (int i = 0; i < N_ANGLES; i++)
		{
			// set up vertex 0 of cone:
			vertices[i * 6 + 0] = new Point3f((float) (radius * Math.cos(theta)), -0.5f * height, (float) (radius * Math.sin(theta)));

			// vertex 1:
			vertices[i * 6 + 1] = new Point3f((float) (radius * Math.cos(theta + dtheta)), -0.5f * height, (float) (radius * Math.sin(theta + dtheta)));

			// vertex 2:
			vertices[i * 6 + 2] = new Point3f(0.0f, 0.5f * height, 0.0f);

			// vertex 3:
			vertices[i * 6 + 3] = new Point3f((float) (radius * Math.cos(theta)), -0.5f * height, (float) (radius * Math.sin(theta)));

			// vertex 4:
			vertices[i * 6 + 4] = new Point3f((float) (radius * Math.cos(theta + dtheta)), -0.5f * height, (float) (radius * Math.sin(theta + dtheta)));

			// vertex 5:
			vertices[i * 6 + 5] = new Point3f(0.0f, -0.5f * height, 0.0f);

			// set up normals of cone:
			normals[i * 6 + 0] = new Vector3f((float) Math.cos(theta) * cosAlpha,  sinAlpha, (float) Math.sin(theta) * cosAlpha);
			normals[i * 6 + 1] = new Vector3f((float) Math.cos(theta + dtheta) * cosAlpha, sinAlpha, (float) Math.sin(theta + dtheta) * cosAlpha);
			// The apex has no single direction, so its normal averages the two rim normals of its
			// triangle.
			normals[i * 6 + 2] = new Vector3f(normals[i * 6]);
			normals[i * 6 + 2].add(normals[i * 6 + 1]);
			normals[i * 6 + 2].scale(0.5f);  // this is the mean of the vertex normals
			normals[i * 6 + 3] = new Vector3f(0.0f, -1.0f, 0.0f);
			normals[i * 6 + 4] = new Vector3f(0.0f, -1.0f, 0.0f);
			normals[i * 6 + 5] = new Vector3f(0.0f, -1.0f, 0.0f);

			theta += dtheta;
		}
		// The averaged apex normals are shorter than unit length, so every normal is normalised
		// here, before the transform.
		for (Vector3f normal : normals)
		{
			normal.normalize();
		}

		// transform all vertices, normals
		for (int i = 0; i < vertices.length; i++)
		{
			// Vertices get the full transform. Transform3D applies only the non-translational part
			// to vectors, so normals are not shifted.
			transform.transform(vertices[i]);
			transform.transform(normals[i]);
		}

		return new Cone(vertices, normals, indices, color);
	}


	/**
	 * The constructor of this object.
	 *
	 * @param vertices the vertex array.
	 * @param normals the normal array.
	 * @param indices the vertex indices forming the triangles.
	 * @param color the colour of the triangles
	 */
	private Cone(final Point3f[] vertices, final Vector3f[] normals,
	             final int[] indices, final Color color)
	{
		super(vertices, indices,
			  (Point3f) null, (CutOutType) null,
			  color,
			  1.0f, 0.5f, RenderMode.FILLED);
		this.setNormals(normals);
	}

} // class Cone
