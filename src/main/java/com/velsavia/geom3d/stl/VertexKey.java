package com.velsavia.geom3d.stl;

import java.util.LinkedList;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A holder for an vertex in an STL facet which reduces multiple normals to an average normal.
 */
class VertexKey
{
	final Point3f position;
	final List<Vector3f> normals = new LinkedList<>();
	int index; // the index that will eventually be used for the index pointer

	VertexKey(final Point3f position,
			  final Vector3f normal)
	{
		this.position = position;
		addNormal(normal);
	}

	void setIndex(final int index)
	{
		this.index = index;
	}

	void addNormal(final Vector3f normal)
	{
		normals.add(normal);
	}

	Vector3f averageNormal()
	{
		Vector3f averageNormal = new Vector3f();
		for (Vector3f normal : normals)
		{
			averageNormal.add(normal);
		}
		if(averageNormal.length() > 0.0f) averageNormal.normalize();
		return averageNormal;
	}

	@Override
	public String toString()
	{
		return Float.toString(position.x) + Float.toString(position.y) + Float.toString(position.z);
	}
}
