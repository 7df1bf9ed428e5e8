package com.velsavia.geom3d.format.text;

import com.velsavia.geom3d.obj.model.ObjFace;
import com.velsavia.geom3d.obj.model.ObjMaterial;
import com.velsavia.geom3d.obj.model.ObjModel;
import com.velsavia.geom3d.obj.model.ObjVertex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Reads a Wavefront OBJ file into an ObjModel.
 * <p>
 * The vertex positions (v), normals (vn), faces (f), material libraries (mtllib) and material names (usemtl) are
 * read; other statements are ignored. Indices may be negative (counted back from the latest vertex or normal).
 */
public class ObjParser
{
	/**
	 * Reads an OBJ file into a model.
	 *
	 * @param model the model to fill.
	 * @param path  the path of the OBJ file.
	 * @throws IOException    if the file cannot be read.
	 * @throws ParseException if a statement cannot be understood.
	 */
	public ObjParser(final ObjModel model, final String path)
		throws IOException, ParseException
	{
		model.path = path;
		final List<Point3f> points = new ArrayList<>();
		final List<Vector3f> normals = new ArrayList<>();
		ObjMaterial material = null;
		String colorName = null;
		int lineNumber = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader(path)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				lineNumber++;
				final int comment = line.indexOf('#');
				if (comment >= 0)
					line = line.substring(0, comment);
				final String[] words = Tokenizer.splitWhitespace(line.trim());
				if (words == null || words.length == 0 || words[0].isEmpty())
					continue;
				try
				{
					switch (words[0])
					{
						case "v":
							points.add(new Point3f(Float.parseFloat(words[1]), Float.parseFloat(words[2]),
							                       Float.parseFloat(words[3])));
							break;
						case "vn":
							normals.add(new Vector3f(Float.parseFloat(words[1]), Float.parseFloat(words[2]),
							                         Float.parseFloat(words[3])));
							break;
						case "mtllib":
							material = new ObjMaterial(words[1]);
							break;
						case "usemtl":
							colorName = words[1];
							break;
						case "f":
							final ObjFace face = new ObjFace(material);
							for (int w = 1; w < words.length; w++)
							{
								final String[] indices = words[w].split("/");
								final Point3f point = points.get(index(indices[0], points.size()));
								Vector3f normal = null;
								if (indices.length >= 3 && !indices[2].isEmpty())
									normal = new Vector3f(normals.get(index(indices[2], normals.size())));
								face.vertices.add(new ObjVertex(new Point3f(point), normal, colorName));
							}
							model.addFace(face);
							break;
						default:
							break;
					}
				}
				catch (IndexOutOfBoundsException | NumberFormatException e)
				{
					throw new ParseException("invalid OBJ statement at line " + lineNumber + " of " + path + ": " + line,
					                         lineNumber);
				}
			}
		}
	}

	/**
	 * Converts a 1-based (or negative, relative) OBJ index to a 0-based list index.
	 */
	private static int index(final String text, final int count)
	{
		final int i = Integer.parseInt(text);
		return i < 0 ? count + i : i - 1;
	}
}
