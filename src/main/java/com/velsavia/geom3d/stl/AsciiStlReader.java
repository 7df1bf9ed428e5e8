/*
 * Parses ASCII STL text into an IndexedTriangleArray. Both entry points wrap their input in a
 * BufferedReader and hand it to readLines, which checks the "solid" header, then dispatches each
 * later line by its leading keyword. Every line is trimmed and its whitespace runs collapsed
 * first, because parseNormal and parseVertex split on single spaces and pick coordinates by fixed
 * token positions. Facets are collected and then converted by Facet.toIndexedTriangleArray.
 */
package com.velsavia.geom3d.stl;

import com.velsavia.geom3d.IndexedTriangleArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Reads Ascii STL Files and returns an <tt>IndexedTriangleArray</tt>.
 */
public class AsciiStlReader extends StlReader
{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public IndexedTriangleArray readFile(final String fileName)
				throws IOException, ParseException
		{
			// try-with-resources closes the file reader once readLines returns or throws.
			try (BufferedReader br = Files.newBufferedReader(FileSystems.getDefault().getPath(fileName)))
			{
				return readLines(br);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IndexedTriangleArray readStream(final InputStream is)
				throws IOException, ParseException
		{
			// The caller's stream is decoded as UTF-8 and is not closed here.
			return readLines(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
		}

		/**
		 * Read lines from an ASCII text STL file
		 */
		private IndexedTriangleArray readLines(BufferedReader br)
				throws IOException, ParseException
		{
			// read first line
			boolean eov = false; // end of solid
			String line = br.readLine();
			if (line == null)
			{
				throw new ParseException("empty STL file", 0);
			}
			// strip leading or trailing whitespace
			line = line.trim();
			// strip out multiple whitespace
			line = stripWhitespace(line);
			if (!line.startsWith("solid"))
			{
				throw new ParseException("file does not begin with \"solid\" - not an STL file", 0);
			}

			List<Facet> facets = new LinkedList<>();

			Facet currentFacet = null;
			int vertexCount = 0;
			int lineNum = 0;
			// Lines with any other leading keyword are ignored. Reading stops at end of input or
			// at the first line after "endsolid".
			while ((line = br.readLine()) != null && !eov)
			{
				// strip leading or trailing whitespace
				line = line.trim();
				// strip out multiple whitespace
				line = stripWhitespace(line);
				// lineNum is 1 for the first line after the header, and it is used as the error
				// offset.
				lineNum++;

				if (line.startsWith("facet"))
				{
					currentFacet = new Facet();
					currentFacet.normal = parseNormal(line);
				}
				else if (line.startsWith("endfacet"))
				{
					// This count is set only by "outer" and "vertex" lines, so a facet with no
					// vertex lines fails here.
					if(vertexCount != 3)
					{
						throw new ParseException("facet does not have 3 vertices - not an STL file", lineNum);
					}
					facets.add(currentFacet);
				}
				else if (line.startsWith("outer"))
				{
					vertexCount = 0;
				}
				else if (line.startsWith("vertex"))
				{
					// A fourth vertex in one loop overruns the three-slot array and throws
					// ArrayIndexOutOfBoundsException.
					currentFacet.vertices[vertexCount] = parseVertex(line);
					vertexCount++;
				}
				else if (line.startsWith("endloop"))
				{
					// do nothing
					continue;
				}
				else if (line.startsWith("endsolid"))
				{
					eov = true;
				}
			}

			return Facet.toIndexedTriangleArray(facets);
		} // readLines()

		// parse a facet normal
		private Vector3f parseNormal(final String str)
		{
			// For "facet normal 0 0 1" the tokens are [facet, normal, 0, 0, 1], so x, y and z come
			// from indexes 2 to 4.
			String[] sarray = str.split(" ");
			float x = Float.parseFloat(sarray[2]);
			float y = Float.parseFloat(sarray[3]);
			float z = Float.parseFloat(sarray[4]);
			return new Vector3f(x, y, z);
		}

		// parse a vertex
		private Point3f parseVertex(final String str)
		{
			String[] sarray = str.split(" ");
			float x = Float.parseFloat(sarray[1]);
			float y = Float.parseFloat(sarray[2]);
			float z = Float.parseFloat(sarray[3]);
			return new Point3f(x, y, z);
		}

		/**
		 * Utility methods that strips out any multiple whitespace from a string.
		 */
		private static String stripWhitespace(final String str)
		{
			if (!str.isEmpty())
			{
				char lastChar = str.charAt(0);
				StringBuilder sb = new StringBuilder(str.substring(0, 1));
				for (int i = 1; i < str.length(); i++)
				{
					// A whitespace character is kept only if the last kept character was not
					// whitespace. Each run therefore shrinks to its first character, so "a  \t b"
					// becomes "a b".
					if (!Character.isWhitespace(str.charAt(i)) || !Character.isWhitespace(lastChar))
					{
						lastChar = str.charAt(i);
						sb.append(lastChar);
					}
				}
				return sb.toString();
			}
			else
			{
				return str;
			}
		}
} // AsciiStlReader
