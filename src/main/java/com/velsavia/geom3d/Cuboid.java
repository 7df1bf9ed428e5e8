package com.velsavia.geom3d;

import com.jogamp.opengl.GL2;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A cuboid grid of sample points in 3-D space, such as a volume to be resampled from an image.
 * <p>
 * The grid is given by its centre, three step vectors (the direction cosines, scaled by the spacing of the samples
 * along each axis) and the number of samples along each axis (columns, rows and slices). Sample (i, j, k) lies at
 * centre + (i - (nCols - 1) / 2) d0 + (j - (nRows - 1) / 2) d1 + (k - (nSlices - 1) / 2) d2. The cuboid itself
 * encloses the voxels of the samples, so it reaches half a step beyond the outermost samples.
 * <p>
 * Positions are in mm, from the centre of the image grid (as taken by the volume interpolators).
 */
public class Cuboid implements Cloneable
{
	/**
	 * The name of the XML element in which a cuboid is saved.
	 */
	private static final String XML_ELEMENT_NAME = "ResamplingVolume";

	/**
	 * The edges of the cuboid, as pairs of corner indices (see {@link #getCorners()}).
	 */
	private static final int[][] EDGES = {
		{ 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 },
		{ 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 },
		{ 0, 2 }, { 1, 3 }, { 4, 6 }, { 5, 7 }
	};

	/**
	 * The centre of the grid.
	 */
	private Point3f centre;

	/**
	 * The step vectors along the three axes.
	 */
	private Vector3f[] dirCos = new Vector3f[3];

	/**
	 * The number of samples along the three axes.
	 */
	private int[] nSamples = new int[3];

	/**
	 * Constructs a cuboid.
	 *
	 * @param centreX  the x-coordinate of the centre.
	 * @param centreY  the y-coordinate of the centre.
	 * @param centreZ  the z-coordinate of the centre.
	 * @param xStep    the step between samples along the first (column) axis.
	 * @param yStep    the step between samples along the second (row) axis.
	 * @param zStep    the step between samples along the third (slice) axis.
	 * @param nCols    the number of samples along the first axis.
	 * @param nRows    the number of samples along the second axis.
	 * @param nSlices  the number of samples along the third axis.
	 */
	public Cuboid(final float centreX, final float centreY, final float centreZ,
	              final Vector3f xStep, final Vector3f yStep, final Vector3f zStep,
	              final int nCols, final int nRows, final int nSlices)
	{
		this.centre = new Point3f(centreX, centreY, centreZ);
		this.dirCos[0] = new Vector3f(xStep);
		this.dirCos[1] = new Vector3f(yStep);
		this.dirCos[2] = new Vector3f(zStep);
		this.nSamples[0] = nCols;
		this.nSamples[1] = nRows;
		this.nSamples[2] = nSlices;
	}

	/**
	 * Reads a cuboid saved (as XML) by {@link #write(OutputStream)}.
	 *
	 * @param is the stream to read from.
	 * @throws IOException if the stream cannot be read or does not hold a cuboid.
	 */
	public Cuboid(final InputStream is)
		throws IOException
	{
		try
		{
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			final Document doc = factory.newDocumentBuilder().parse(is);
			final NodeList elements = doc.getElementsByTagName(XML_ELEMENT_NAME);
			if (elements.getLength() != 1)
				throw new IOException("no " + XML_ELEMENT_NAME + " element found");
			final Element element = (Element) elements.item(0);
			final float[] c = parseFloats(element, "centre", 3);
			this.centre = new Point3f(c[0], c[1], c[2]);
			final String[] axisNames = { "xStep", "yStep", "zStep" };
			for (int axis = 0; axis < 3; axis++)
			{
				final float[] d = parseFloats(element, axisNames[axis], 3);
				this.dirCos[axis] = new Vector3f(d[0], d[1], d[2]);
			}
			final float[] n = parseFloats(element, "nSamples", 3);
			for (int axis = 0; axis < 3; axis++)
			{
				this.nSamples[axis] = Math.round(n[axis]);
				if (this.nSamples[axis] < 1 || this.dirCos[axis].length() == 0.0f)
					throw new IOException("invalid " + XML_ELEMENT_NAME + " geometry");
			}
		}
		catch (ParserConfigurationException | SAXException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the numbers of an attribute.
	 */
	private static float[] parseFloats(final Element element, final String name, final int n)
		throws IOException
	{
		final String[] words = element.getAttribute(name).trim().split("\\s+");
		if (words.length != n)
			throw new IOException("attribute " + name + " of " + XML_ELEMENT_NAME + " must hold " + n + " numbers");
		final float[] values = new float[n];
		try
		{
			for (int i = 0; i < n; i++)
				values[i] = Float.parseFloat(words[i]);
		}
		catch (NumberFormatException e)
		{
			throw new IOException("invalid number in attribute " + name + " of " + XML_ELEMENT_NAME);
		}
		return values;
	}

	/**
	 * Writes this cuboid to a stream, as XML.
	 *
	 * @param os the stream.
	 * @throws IOException if the cuboid cannot be written.
	 */
	public void write(final OutputStream os)
		throws IOException
	{
		try
		{
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final Element element = doc.createElement(XML_ELEMENT_NAME);
			element.setAttribute("centre", this.centre.x + " " + this.centre.y + " " + this.centre.z);
			final String[] axisNames = { "xStep", "yStep", "zStep" };
			for (int axis = 0; axis < 3; axis++)
				element.setAttribute(axisNames[axis],
				                     this.dirCos[axis].x + " " + this.dirCos[axis].y + " " + this.dirCos[axis].z);
			element.setAttribute("nSamples", this.nSamples[0] + " " + this.nSamples[1] + " " + this.nSamples[2]);
			doc.appendChild(element);
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(os));
		}
		catch (ParserConfigurationException | TransformerException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public Cuboid clone()
	{
		try
		{
			final Cuboid copy = (Cuboid) super.clone();
			copy.centre = new Point3f(this.centre);
			copy.dirCos = this.getDirCos();
			copy.nSamples = this.nSamples.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Gets the centre of the cuboid.
	 *
	 * @return a copy of the centre.
	 */
	public Point3f getCentre()
	{
		return new Point3f(this.centre);
	}

	/**
	 * Sets the centre of the cuboid.
	 *
	 * @param centre the new centre.
	 */
	public void setCentre(final Point3f centre)
	{
		this.centre = new Point3f(centre);
	}

	/**
	 * Gets the step vectors along the three axes (direction cosines scaled by the sample spacings).
	 *
	 * @return copies of the step vectors.
	 */
	public Vector3f[] getDirCos()
	{
		return new Vector3f[] { new Vector3f(this.dirCos[0]), new Vector3f(this.dirCos[1]), new Vector3f(this.dirCos[2]) };
	}

	/**
	 * Sets the step vectors along the three axes.
	 *
	 * @param dirCos the step vectors, which are copied.
	 */
	public void setDirCos(final Vector3f[] dirCos)
	{
		for (int axis = 0; axis < 3; axis++)
			this.dirCos[axis] = new Vector3f(dirCos[axis]);
	}

	/**
	 * Gets the unit direction cosines of the three axes.
	 *
	 * @return the normalised direction cosines.
	 */
	public Vector3f[] getNormalisedDirCos()
	{
		final Vector3f[] normalised = this.getDirCos();
		for (final Vector3f v : normalised)
			v.normalize();
		return normalised;
	}

	/**
	 * Gets the sample spacings along the three axes.
	 *
	 * @return the spacings, in column, row, slice order.
	 */
	public float[] getPixelSizes()
	{
		return new float[] { this.dirCos[0].length(), this.dirCos[1].length(), this.dirCos[2].length() };
	}

	/**
	 * Sets the sample spacings along the three axes, keeping their directions.
	 *
	 * @param pixelSizes the spacings, in column, row, slice order.
	 */
	public void setPixelSizes(final float[] pixelSizes)
	{
		for (int axis = 0; axis < 3; axis++)
		{
			final float length = this.dirCos[axis].length();
			if (length > 0.0f)
				this.dirCos[axis].scale(pixelSizes[axis] / length);
		}
	}

	public float getPixelXSize()
	{
		return this.dirCos[0].length();
	}

	public float getPixelYSize()
	{
		return this.dirCos[1].length();
	}

	public float getPixelZSize()
	{
		return this.dirCos[2].length();
	}

	/**
	 * Gets the numbers of samples along the three axes.
	 *
	 * @return a copy of the numbers, in column, row, slice order.
	 */
	public int[] getNSamples()
	{
		return this.nSamples.clone();
	}

	/**
	 * Sets the number of samples along one axis.
	 *
	 * @param axis     the axis: 0 for columns, 1 for rows, 2 for slices.
	 * @param nSamples the number of samples.
	 */
	public void setNSamples(final int axis, final int nSamples)
	{
		this.nSamples[axis] = nSamples;
	}

	public int getNCols()
	{
		return this.nSamples[0];
	}

	public int getNRows()
	{
		return this.nSamples[1];
	}

	public int getNSlices()
	{
		return this.nSamples[2];
	}

	/**
	 * Gets the position of the first sample (column 0, row 0, slice 0).
	 *
	 * @return the position.
	 */
	public Point3f getFirstPixelLocation()
	{
		final Point3f first = new Point3f(this.centre);
		for (int axis = 0; axis < 3; axis++)
			first.scaleAdd(-(this.nSamples[axis] - 1) / 2.0f, this.dirCos[axis], first);
		return first;
	}

	/**
	 * Gets the positions of the samples of one slice.
	 *
	 * @param slice the slice number, from 0.
	 * @return the (x, y, z) positions, column by column within row by row.
	 */
	public float[] getSlice(final int slice)
	{
		return this.getPlane(0, 1, 2, slice - (this.nSamples[2] - 1) / 2.0f, 1);
	}

	/**
	 * Gets the positions of the samples of the plane of columns and rows through the centre.
	 */
	public float[] getXYPlane()
	{
		return this.getPlane(0, 1, 2, 0.0f, 1);
	}

	/**
	 * Gets the positions of the samples of the plane of slices (across) and rows (down) through the centre.
	 */
	public float[] getYZPlane()
	{
		return this.getPlane(2, 1, 0, 0.0f, 1);
	}

	/**
	 * Gets the positions of the samples of the plane of columns (across) and slices (down) through the centre.
	 */
	public float[] getXZPlane()
	{
		return this.getPlane(0, 2, 1, 0.0f, 1);
	}

	/**
	 * Gets the positions of the samples of the XY plane through the centre, at twice the resolution on each axis.
	 */
	public float[] getBackgroundXYPlane()
	{
		return this.getPlane(0, 1, 2, 0.0f, 2);
	}

	/**
	 * Gets the positions of the samples of the YZ plane through the centre, at twice the resolution on each axis.
	 */
	public float[] getBackgroundYZPlane()
	{
		return this.getPlane(2, 1, 0, 0.0f, 2);
	}

	/**
	 * Gets the positions of the samples of the XZ plane through the centre, at twice the resolution on each axis.
	 */
	public float[] getBackgroundXZPlane()
	{
		return this.getPlane(0, 2, 1, 0.0f, 2);
	}

	/**
	 * Gets the positions of the samples of a plane of the grid.
	 *
	 * @param across      the axis that runs across the plane (fastest).
	 * @param down        the axis that runs down the plane.
	 * @param normal      the third axis.
	 * @param offset      the position of the plane along the third axis, in steps from the centre.
	 * @param subdivision the number of samples taken in each step across and down (1, or 2 for a background).
	 * @return the (x, y, z) positions.
	 */
	private float[] getPlane(final int across, final int down, final int normal, final float offset, final int subdivision)
	{
		final int width = this.nSamples[across] * subdivision;
		final int height = this.nSamples[down] * subdivision;
		final float[] positions = new float[3 * width * height];
		final Point3f p = new Point3f();
		int n = 0;
		for (int j = 0; j < height; j++)
		{
			final float jOffset = (j - (height - 1) / 2.0f) / subdivision;
			for (int i = 0; i < width; i++)
			{
				final float iOffset = (i - (width - 1) / 2.0f) / subdivision;
				p.set(this.centre);
				p.scaleAdd(iOffset, this.dirCos[across], p);
				p.scaleAdd(jOffset, this.dirCos[down], p);
				p.scaleAdd(offset, this.dirCos[normal], p);
				positions[n++] = p.x;
				positions[n++] = p.y;
				positions[n++] = p.z;
			}
		}
		return positions;
	}

	/**
	 * Gets the eight corners of the cuboid (which encloses the voxels of the samples).
	 * <p>
	 * Bit 2 of the corner index gives the side along the first axis, bit 0 along the second axis and bit 1 along
	 * the third axis (set for the positive side), so corners 4, 1 and 2 are the neighbours of corner 0 along the
	 * three axes.
	 *
	 * @return the corners.
	 */
	public Point3f[] getCorners()
	{
		final Point3f[] corners = new Point3f[8];
		for (int i = 0; i < 8; i++)
		{
			final float s0 = ((i & 4) != 0) ? 0.5f : -0.5f;
			final float s1 = ((i & 1) != 0) ? 0.5f : -0.5f;
			final float s2 = ((i & 2) != 0) ? 0.5f : -0.5f;
			final Point3f corner = new Point3f(this.centre);
			corner.scaleAdd(s0 * this.nSamples[0], this.dirCos[0], corner);
			corner.scaleAdd(s1 * this.nSamples[1], this.dirCos[1], corner);
			corner.scaleAdd(s2 * this.nSamples[2], this.dirCos[2], corner);
			corners[i] = corner;
		}
		return corners;
	}

	/**
	 * Gets the greatest extent of the cuboid: the length of its longest diagonal.
	 *
	 * @return the extent.
	 */
	public float getMaxFoV()
	{
		final Point3f[] corners = this.getCorners();
		float max = 0.0f;
		for (int i = 0; i < 4; i++)
		{
			final float d = corners[i].distance(corners[7 - i]);
			if (d > max)
				max = d;
		}
		return max;
	}

	/**
	 * Draws the edges of the cuboid as lines.
	 *
	 * @param gl the OpenGL context.
	 */
	public void render(final GL2 gl)
	{
		final Point3f[] corners = this.getCorners();
		gl.glColor4f(0.7f, 0.7f, 0.7f, 1.0f);
		gl.glBegin(GL2.GL_LINES);
		for (final int[] edge : EDGES)
		{
			gl.glVertex3f(corners[edge[0]].x, corners[edge[0]].y, corners[edge[0]].z);
			gl.glVertex3f(corners[edge[1]].x, corners[edge[1]].y, corners[edge[1]].z);
		}
		gl.glEnd();
	}

	/**
	 * Projects a point onto a view plane.
	 * <p>
	 * The view looks at the point from the direction given by a rotation about the z-axis and an elevation above
	 * the x-y plane. With both angles pi/2 the view looks along the z-axis, and the projection of (x, y, z) is
	 * (x, y).
	 *
	 * @param rotation  the rotation of the view about the z-axis, in radians.
	 * @param elevation the elevation of the view, in radians.
	 * @param point     the point.
	 * @return the projected point.
	 */
	public static Point2D projectToView(final float rotation, final float elevation, final Point3d point)
	{
		final double sinR = Math.sin(rotation);
		final double cosR = Math.cos(rotation);
		final double u = point.x * sinR - point.y * cosR;
		final double v = (point.x * cosR + point.y * sinR) * Math.sin(elevation) - point.z * Math.cos(elevation);
		return new Point2D.Double(u, v);
	}

	/**
	 * Projects points onto a view plane.
	 *
	 * @param rotation  the rotation of the view about the z-axis, in radians.
	 * @param elevation the elevation of the view, in radians.
	 * @param points    the points.
	 * @return the projected points.
	 * @see #projectToView(float, float, Point3d)
	 */
	public static Point2D[] projectToView(final float rotation, final float elevation, final Point3d[] points)
	{
		final Point2D[] projected = new Point2D[points.length];
		for (int i = 0; i < points.length; i++)
			projected[i] = projectToView(rotation, elevation, points[i]);
		return projected;
	}

	/**
	 * Gets the projections of the edges of the cuboid that lie on one side of a plane of constant z.
	 * <p>
	 * The parts of the edges at or above the plane are the ones in view; those below it are obscured by the plane.
	 * An edge that crosses the plane is split where it crosses.
	 *
	 * @param rotation  the rotation of the view about the z-axis, in radians.
	 * @param elevation the elevation of the view, in radians.
	 * @param z         the z-coordinate of the plane.
	 * @param obscured  true for the obscured parts of the edges, false for the parts in view.
	 * @return the projected edges.
	 */
	public List<Line2D> getProjectedEdgesWRTZ(final float rotation, final float elevation, final float z,
	                                          final boolean obscured)
	{
		final Point3f[] corners = this.getCorners();
		final List<Line2D> lines = new LinkedList<>();
		for (final int[] edge : EDGES)
		{
			Point3f p = corners[edge[0]];
			Point3f q = corners[edge[1]];
			final boolean pInView = p.z >= z;
			final boolean qInView = q.z >= z;
			if (pInView != qInView)
			{
				// split the edge where it crosses the plane, keeping the wanted part
				final float t = (z - p.z) / (q.z - p.z);
				final Point3f crossing = new Point3f();
				crossing.interpolate(p, q, t);
				if (pInView == !obscured)
					q = crossing;
				else
					p = crossing;
			}
			else if (pInView == obscured)
				continue;
			lines.add(new Line2D.Double(projectToView(rotation, elevation, new Point3d(p)),
			                            projectToView(rotation, elevation, new Point3d(q))));
		}
		return lines;
	}
}
