package com.velsavia.geom3d.scenegraph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.geom3d.IndexedArray;
import com.velsavia.geom3d.Renderable;
import com.velsavia.geom3d.vrml.VrmlParser;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.junit.jupiter.api.Test;

/**
 * Where a VRML Transform places the shapes below it.
 */
class TransformNodeTest
{
	/** Parses a VRML file holding the given nodes and returns the centre of its one shape's vertices. */
	private static float[] shapeCentre(final String nodes) throws Exception
	{
		final String file = "#VRML V2.0 utf8\n" + nodes + "\n";
		final List<Renderable> renderables = new VrmlParser(new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)))
			.parse().toRenderables(Color.RED);
		assertEquals(1, renderables.size());
		final IndexedArray shape = (IndexedArray) renderables.get(0);
		final Point3f[] coords = new Point3f[shape.getVertexCount()];
		for (int i = 0; i < coords.length; i++)
			coords[i] = new Point3f();
		shape.getCoordinates(coords);
		final float[] centre = new float[3];
		for (final Point3f p : coords)
		{
			centre[0] += p.x / coords.length;
			centre[1] += p.y / coords.length;
			centre[2] += p.z / coords.length;
		}
		return centre;
	}

	/** A box at the origin, turned a quarter about z around the centre (1, 0, 0) and moved by (0, 0, 3), lands at (1, -1, 3). */
	@Test
	void rotationTurnsAboutTheCentreBeforeTheTranslation() throws Exception
	{
		assertArrayEquals(new float[]{1f, -1f, 3f},
			shapeCentre("Transform { center 1 0 0 rotation 0 0 1 1.5707963 translation 0 0 3 "
				+ "children [ Shape { geometry Box { size 0.2 0.2 0.2 } } ] }"), 1e-4f);
	}

	/** Doubling along axes turned an eighth about z stretches (1, 0, 0) to (1.5, 0.5, 0). */
	@Test
	void scaleStretchesAlongTheScaleOrientation() throws Exception
	{
		assertArrayEquals(new float[]{1.5f, 0.5f, 0f},
			shapeCentre("Transform { scale 2 1 1 scaleOrientation 0 0 1 0.7853982 children [ "
				+ "Transform { translation 1 0 0 children [ Shape { geometry Box { size 0.2 0.2 0.2 } } ] } ] }"), 1e-4f);
	}
}
