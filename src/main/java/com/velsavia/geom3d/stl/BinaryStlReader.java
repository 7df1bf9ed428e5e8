package com.velsavia.geom3d.stl;

import com.velsavia.geom3d.IndexedTriangleArray;
import com.velsavia.io.Input;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Reads Binary STL Files and returns an <tt>IndexedTriangleArray</tt>.
 */
public class BinaryStlReader extends StlReader
{
	/**
	 * the length of the header of a binary STL file in bytes.
	 */
	private static final int HEADER_LENGTH = 80;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexedTriangleArray readFile(final String fileName)
			throws IOException, ParseException
	{
		try (InputStream is = new FileInputStream(fileName))
		{
			return readStream(is);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IndexedTriangleArray readStream(final InputStream is)
			throws IOException, ParseException
	{
		// skip the header; the rest is always little endian
		Input.ByteArray(is, HEADER_LENGTH);

		// store the facets
		int numFacets = (int) Input.UInteger(is, ByteOrder.LITTLE_ENDIAN);
		List<Facet> facets = new ArrayList<>();
		for (int f = 0; f < numFacets; f++)
		{
			Vector3f normal = new Vector3f(Input.Float(is, ByteOrder.LITTLE_ENDIAN),
					Input.Float(is, ByteOrder.LITTLE_ENDIAN),
					Input.Float(is, ByteOrder.LITTLE_ENDIAN));

			Point3f vertex1 = new Point3f(Input.Float(is, ByteOrder.LITTLE_ENDIAN),
					Input.Float(is, ByteOrder.LITTLE_ENDIAN),
					Input.Float(is, ByteOrder.LITTLE_ENDIAN));

			Point3f vertex2 = new Point3f(Input.Float(is, ByteOrder.LITTLE_ENDIAN),
					Input.Float(is, ByteOrder.LITTLE_ENDIAN),
					Input.Float(is, ByteOrder.LITTLE_ENDIAN));

			Point3f vertex3 = new Point3f(Input.Float(is, ByteOrder.LITTLE_ENDIAN),
					Input.Float(is, ByteOrder.LITTLE_ENDIAN),
					Input.Float(is, ByteOrder.LITTLE_ENDIAN));

			// skip over the 2-byte attribute byte count
			Input.UShort(is, ByteOrder.LITTLE_ENDIAN);

			// store the facet
			facets.add(new Facet(vertex1, vertex2, vertex3, normal));
		}

		return Facet.toIndexedTriangleArray(facets);
	}
}
