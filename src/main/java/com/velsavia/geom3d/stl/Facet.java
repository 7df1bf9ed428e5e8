package com.velsavia.geom3d.stl;

import com.velsavia.geom3d.CutOutType;
import com.velsavia.geom3d.IndexedTriangleArray;
import com.velsavia.geom3d.RenderMode;

import java.awt.Color;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A holder for an STL facet.
 */
public class Facet
{
	Vector3f normal; // normal of the facet

	final Point3f[] vertices = new Point3f[3];

	Facet()
	{
	}


	public Facet(Point3f v1, Point3f v2, Point3f v3, Vector3f n)
	{
		this.vertices[0] = v1;
		this.vertices[1] = v2;
		this.vertices[2] = v3;
		if (n == null)
		{
			// no normal supplied - calculate it from the vertex positions
			Vector3f v21 = new Vector3f(v2);
			v21.sub(v1);
			Vector3f v32 = new Vector3f(v3);
			v32.sub(v2);
			n = new Vector3f();
			n.cross(v21, v32);
		}
		if (n.length() != 0.0f)
			n.normalize();

		this.normal = n;
	}

	/**
	 * Convert a list of facets into an IndexedTriangleArray.
	 */
	static IndexedTriangleArray toIndexedTriangleArray(List<Facet> facets)
	{
		// look at the vertices and allocate them - these are the vertices in the IndexedTriangleArray
		// merge the normals
		HashMap<String, VertexKey> vertexKeySet = new HashMap<>();
		List<VertexKey> vertexSet = new ArrayList<>(facets.size() + 1);
		for (Facet facet : facets)
		{
			for (int v = 0; v < 3; v++)
			{
				VertexKey vertexKey = new VertexKey(facet.vertices[v], facet.normal);
				VertexKey vKey = vertexKeySet.get(vertexKey.toString());
				if (vKey == null)
				{
					// first time we have seen this key vertex
					vertexKeySet.put(vertexKey.toString(), vertexKey);
					vertexKey.setIndex(vertexSet.size());

					// add this vertex to the set and give the VertexKey the correct index
					vertexSet.add(vertexKey);
				}
				else
				{
					// we have already seen this VertexKey - just add the normal to the vertexKey
					vKey.addNormal(facet.normal);
				}
			}
		}

		// we now know how many vertices and normals we have, so allocate data structures
		Point3f[] vertices = new Point3f[vertexSet.size()];
		Vector3f[] normals = new Vector3f[vertexSet.size()];
		int j = 0;
		for (VertexKey vertexKey : vertexSet)
		{
			vertices[j] = vertexKey.position;

			// we can also average the normals
			normals[j] = vertexKey.averageNormal();
			j++;
		}

		// now do the indexes
		int[] indexes = new int[facets.size() * 3]; // each facet has 3 vertices
		int j2 = 0;
		for (Facet facet : facets)
		{
			for (int v = 0; v < 3; v++) // for each vertex of the Facet.
			{
				indexes[j2] = vertexKeySet.get(new VertexKey(facet.vertices[v], facet.normal).toString()).index;
				j2++;
			}
		}

		// allocate the facets and return them
		IndexedTriangleArray ita = new IndexedTriangleArray(
				vertices,			// 3-D positions vector
				indexes,					// indexes
				(Point3f) null,
				CutOutType.NONE,			// cutout
				Color.GRAY,					// color
				1.0f,
				1.0f,
				RenderMode.FILLED);		// render mode

		ita.setNormals(normals);

		return ita;
	}

	public void writeText(final PrintStream ps)
	{
		ps.println("facet normal " + normal.x + " " + normal.y + " " + normal.z);
		ps.println(" outer loop");
		ps.println("  vertex " + vertices [ 0].x + " " + vertices [ 0].y + " " + vertices [ 0].z);
		ps.println("  vertex " + vertices [ 1].x + " " + vertices [ 1].y + " " + vertices [ 1].z);
		ps.println("  vertex " + vertices [ 2].x + " " + vertices [ 2].y + " " + vertices [ 2].z);
		ps.println(" endloop");
		ps.println("endfacet");
	}
}
