package com.velsavia.geom3d.obj.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Wavefront OBJ model: the faces read from an OBJ file.
 */
public class ObjModel
{
	/**
	 * The path of the file the model was read from.
	 */
	public String path = "";

	/**
	 * The faces of the model.
	 */
	public final List<ObjFace> faces = new ArrayList<>();

	/**
	 * The number of faces with three corners.
	 */
	public int triangleCount = 0;

	/**
	 * The number of faces with four corners.
	 */
	public int quadCount = 0;

	/**
	 * Adds a face to the model, counting the triangles and quadrilaterals.
	 *
	 * @param face the face.
	 */
	public void addFace(final ObjFace face)
	{
		this.faces.add(face);
		if (face.vertices.size() == 3)
			this.triangleCount++;
		else if (face.vertices.size() == 4)
			this.quadCount++;
	}
}
