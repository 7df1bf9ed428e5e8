package com.velsavia.geom3d.obj.model;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A corner of a face of a Wavefront OBJ model.
 */
public class ObjVertex
{
	/**
	 * The position of the corner.
	 */
	public final Point3f point;

	/**
	 * The normal at the corner, or null if the file gives none.
	 */
	public final Vector3f normal;

	/**
	 * The name of the material (usemtl) in force for the face, or null.
	 */
	public final String colorName;

	/**
	 * Constructs a corner.
	 *
	 * @param point     the position.
	 * @param normal    the normal, or null.
	 * @param colorName the material name, or null.
	 */
	public ObjVertex(final Point3f point, final Vector3f normal, final String colorName)
	{
		this.point = point;
		this.normal = normal;
		this.colorName = colorName;
	}
}
