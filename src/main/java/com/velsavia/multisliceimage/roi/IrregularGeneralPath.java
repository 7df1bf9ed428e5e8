package com.velsavia.multisliceimage.roi;

import java.awt.Shape;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Conversions between the vertex lists of irregular (polygonal) ROIs and the paths of java.awt.geom.
 */
class IrregularGeneralPath
{
	/**
	 * The flatness used when a curved path is turned into straight segments.
	 */
	private static final double FLATNESS = 0.01;

	/**
	 * No instances: static methods only.
	 */
	private IrregularGeneralPath()
	{
	}

	/**
	 * Gets a polygonal path through a list of vertices.
	 *
	 * @param xs     the x-coordinates of the vertices.
	 * @param ys     the y-coordinates of the vertices.
	 * @param n      the number of vertices to use.
	 * @param closed true if the path is to be closed back to the first vertex.
	 * @return the path.
	 */
	static GeneralPath getIrregularGeneralPath(final double[] xs,
	                                           final double[] ys,
	                                           final int n,
	                                           final boolean closed)
	{
		final GeneralPath path = new GeneralPath(PathIterator.WIND_NON_ZERO, n + 1);
		appendPolygon(path, xs, ys, n, closed);
		return path;
	}

	/**
	 * Gets the path of a polygon with polygonal holes in it.
	 *
	 * @param xs           the x-coordinates of the vertices of the outer polygon.
	 * @param ys           the y-coordinates of the vertices of the outer polygon.
	 * @param n            the number of vertices of the outer polygon.
	 * @param xInnerPoints for each hole, the x-coordinates of its vertices.
	 * @param yInnerPoints for each hole, the y-coordinates of its vertices.
	 * @param nInnerPoints for each hole, the number of its vertices.
	 * @return the path, with the even-odd winding rule, so that the inner polygons are holes.
	 */
	static GeneralPath getHollowGeneralPath(final double[] xs,
	                                        final double[] ys,
	                                        final int n,
	                                        final double[][] xInnerPoints,
	                                        final double[][] yInnerPoints,
	                                        final int[] nInnerPoints)
	{
		final GeneralPath path = new GeneralPath(PathIterator.WIND_EVEN_ODD);
		appendPolygon(path, xs, ys, n, true);
		for (int i = 0; i < nInnerPoints.length; i++)
			appendPolygon(path, xInnerPoints[i], yInnerPoints[i], nInnerPoints[i], true);
		return path;
	}

	/**
	 * Gets an IrregularROI for each closed outline of a shape.
	 * <p>
	 * Each outline, whether it bounds a part of the shape or a hole in it, gives its own ROI; callers group
	 * several ROIs into a HollowROI where needed. Outlines that enclose no area (fewer than three distinct vertices,
	 * or all on one line, as the slivers that Area can leave where edges meet) are left out.
	 *
	 * @param shape the shape, in mm coordinates.
	 * @return a list of the ROIs.
	 */
	static List<IrregularROI> getROIs(final Shape shape)
	{
		final List<IrregularROI> rois = new LinkedList<>();
		final PathIterator iterator = new FlatteningPathIterator(shape.getPathIterator(null), FLATNESS);
		final double[] coords = new double[6];
		List<Point2D> outline = new ArrayList<>();
		while (!iterator.isDone())
		{
			final int segmentType = iterator.currentSegment(coords);
			switch (segmentType)
			{
				case PathIterator.SEG_MOVETO:
					addOutline(rois, outline);
					outline = new ArrayList<>();
					outline.add(new Point2D.Double(coords[0], coords[1]));
					break;
				case PathIterator.SEG_LINETO:
					final Point2D.Double point = new Point2D.Double(coords[0], coords[1]);
					// repeated vertices add nothing to the outline
					if (outline.isEmpty() || !outline.get(outline.size() - 1).equals(point))
						outline.add(point);
					break;
				case PathIterator.SEG_CLOSE:
					addOutline(rois, outline);
					outline = new ArrayList<>();
					break;
				default:
					// the flattening iterator gives no curved segments
					break;
			}
			iterator.next();
		}
		addOutline(rois, outline);
		return rois;
	}

	/**
	 * Appends a polygon to a path.
	 */
	private static void appendPolygon(final GeneralPath path,
	                                  final double[] xs,
	                                  final double[] ys,
	                                  final int n,
	                                  final boolean closed)
	{
		if (n <= 0)
			return;
		path.moveTo(xs[0], ys[0]);
		for (int i = 1; i < n; i++)
			path.lineTo(xs[i], ys[i]);
		if (closed)
			path.closePath();
	}

	/**
	 * Makes an IrregularROI from an outline, and adds it to a list, if the outline encloses an area.
	 */
	private static void addOutline(final List<IrregularROI> rois, final List<Point2D> outline)
	{
		// a closing vertex that repeats the first one adds nothing
		if (outline.size() > 1 && outline.get(0).equals(outline.get(outline.size() - 1)))
			outline.remove(outline.size() - 1);
		if (outline.size() >= 3)
			try
			{
				rois.add(new IrregularROI(outline, ROIState.NORMAL));
			}
			catch (final ROIException e)
			{
				// its vertices lie on one line: it encloses no area
			}
	}
}
