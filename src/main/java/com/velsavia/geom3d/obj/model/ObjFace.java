package com.velsavia.geom3d.obj.model;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.Vector3f;

/**
 * A face (polygon) of a Wavefront OBJ model.
 */
public class ObjFace
{
	/**
	 * The corners of the face, in order.
	 */
	public final List<ObjVertex> vertices = new ArrayList<>();

	/**
	 * The material library in force for the face, or null.
	 */
	public final ObjMaterial material;

	/**
	 * Constructs an empty face.
	 *
	 * @param material the material library in force, or null.
	 */
	public ObjFace(final ObjMaterial material)
	{
		this.material = material;
	}

	/**
	 * Works out the normal of the face from its first three corners (anticlockwise corners face the viewer).
	 *
	 * @return a new, unit-length normal; zero if the corners are in line.
	 */
	public Vector3f computeNormal()
	{
		final Vector3f normal = new Vector3f();
		if (this.vertices.size() < 3)
			return normal;
		final Vector3f u = new Vector3f();
		u.sub(this.vertices.get(1).point, this.vertices.get(0).point);
		final Vector3f w = new Vector3f();
		w.sub(this.vertices.get(2).point, this.vertices.get(0).point);
		normal.cross(u, w);
		if (normal.lengthSquared() > 0.0f)
			normal.normalize();
		return normal;
	}
}
