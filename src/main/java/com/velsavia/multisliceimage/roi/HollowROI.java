package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3f;

/**
 * A hollow ROI.
 * A hollow ROI is constructed out of one or more regular ROIs.
 * One of the ROIs passed to the two-parameter constructor must be an outer ROI,
 * that is a simply-connected ROI which completely surrounds all the other ROIs in
 * the list of ROIs to be hollowed out.
 */
public class HollowROI extends ROI implements EditableOutlineROI, RotatableROI, StretchableROI, Cloneable
{
	/**
	 * The static description of this ROI.
	 */
	private static final String HOLLOW_DESCRIPTION = "Hollow";

	/**
	 * Read/write token for an outer ROI.
	 */
	public static final String OUTERPOINTSTOKEN = "OuterPoints";

	/**
	 * Read/write token for an inner ROI.
	 */
	public static final String INNERPOINTSTOKEN = "InnerPoints";

	/**
	 * The outer ROI of this ROI.
	 */
	private IrregularROI outerROI;

	/**
	 * The inner ROIs of this ROI.
	 */
	private List<IrregularROI> innerROIs = new LinkedList<>();

	/*
	 * The amount of last rotation performed, in radians.
	 */
	private double lastRotationTheta = 0.0;

	/**
	 * Constructor.
	 */
	HollowROI()
	{
	} // constructor

	/**
	 * Creates a hollow ROI from a list of ROIs.
	 *
	 * @param roiList  The ROIs to be hollowed out.
	 *                 These can be any of: EllipticalROI, IrregularROI, RectangularROI, or SplineROI, but the SplineROIs must be closed.
	 * @param roiState The current state of the ROI.
	 * @throws ROIException if one of the individual ROIs cannot be converted to an IrregularROI,
	 *                      or if none of the ROIs contains all the others.
	 */
	public HollowROI(List<ROI> roiList, ROIState roiState) throws ROIException
	{
		// convert RectangularROIs, EllipticalROIs and SplineROIs to IrregularROIs
		// - anything else triggers an exception
		List<IrregularROI> irregularROIs = new LinkedList<>();
		for (ROI roi : roiList)
		{
			// IrregularROIs are used as they are, not copied, so they become part of this ROI.
			// Other shapes are converted first, and any other type, including an open SplineROI,
			// is rejected.
			if (roi instanceof IrregularROI)
				irregularROIs.add((IrregularROI) roi);
			else if (roi instanceof RectangularROI)
				irregularROIs.add(((RectangularROI) roi).toIrregular());
			else if (roi instanceof EllipticalROI)
				irregularROIs.add(((EllipticalROI) roi).toIrregular());
			else if (roi instanceof SplineROI && ((SplineROI) roi).isClosed())
				irregularROIs.add(((SplineROI) roi).toIrregular());
			else
				throw new ROIException("cannot create a " + HOLLOW_DESCRIPTION
						+ " ROI using a " + roi.getDescription() + " ROI");
		} // for

		// ensure that one of the ROIs contains all the others
		boolean foundOuterROI = false;
		int outerROIIndex = 0;
		// The outer ROI is the first one in list order that contains all the others. A single ROI
		// trivially qualifies and becomes a hollow ROI with no holes. An empty list finds none and
		// throws.
		for (; outerROIIndex < irregularROIs.size(); outerROIIndex++)
		{
			// check whether this ROI contains all of the others
			boolean completelyIntersects = true;
			for (int j = 0; j < irregularROIs.size(); j++)
			{
				if (outerROIIndex == j)
					continue;
				if (!irregularROIs.get(outerROIIndex).contains(irregularROIs.get(j)))
				{
					completelyIntersects = false;
					break;
				}
			} // for

			if (completelyIntersects)
			{
				foundOuterROI = true;
				break;
			}
		} // for
		if (foundOuterROI)
		{
			// do the separation into outer and inner ROIs
			this.outerROI = irregularROIs.get(outerROIIndex);
			// outerROIIndex is an int, so this calls remove(int index), not remove(Object).
			irregularROIs.remove(outerROIIndex);
			this.innerROIs.addAll(irregularROIs);
		}
		else
		{
			throw new ROIException("one selected ROI must completely contain all the others to make a "
					+ HOLLOW_DESCRIPTION
					+ " ROI");
		}

		this.setState(roiState);

	} // constructor

	@Override
	void checkIntegrity()
	{
		this.outerROI.checkIntegrity();
		for (IrregularROI roi : this.innerROIs)
			roi.checkIntegrity();
	} // checkIntegrity()

	/**
	 * Gets the outer ROI of this ROI.
	 *
	 * @return The outer ROI.
	 */
	public ROI getOuterROI()
	{
		return this.outerROI;
	} // getOuterROI()

	/**
	 * Get the inner ROIs of this ROI.
	 *
	 * @return A list of the ROIs.
	 */
	public List<ROI> getInnerROIs()
	{
		List<ROI> roiList = new LinkedList<>();
		// The list is new, but its elements are the live hole ROIs.
		roiList.addAll(this.innerROIs);
		return roiList;
	} // getInnerROIs()


	@Override
	public synchronized void move(double dx, double dy)
	{
		// super.move() is used throughout this class to invalidate the drawn shape before the
		// geometry changes.
		super.move();
		this.outerROI.move(dx, dy);
		for (IrregularROI roi : this.innerROIs)
			roi.move(dx, dy);
	} // move(dx, dy)

	@Override
	public synchronized void move(double dx, double dy, double xScale, double yScale)
	{
		// A zero scale would collapse the ROI to a line or point, so the call does nothing.
		if (xScale == 0.0 || yScale == 0.0)
			return; // ignore

		// find the centre position for moving
		Point2D centre = this.outerROI.getCentre();

		// The centre here is the fixed point of the scaling, not the outer ROI's centre. Scaling
		// by s about a point P moves a centre c by (1 - s)(P - c). The outer centre moved by dx,
		// so P = c + dx / (1 - s). Example: c = 10, dx = 5, xScale = 0.5 gives P = 10 + 5 / 0.5 =
		// 20. With a scale of exactly 1 the division is undefined, so the centre is left as it is.
		double centreX = centre.getX();
		if (xScale != 1.0)
			centreX = centre.getX() + dx / (1.0 - xScale);
		double centreY = centre.getY();
		if (yScale != 1.0)
			centreY = centre.getY() + dy / (1.0 - yScale);
		this.outerROI.move(dx, dy, xScale, yScale);

		for (IrregularROI roi : this.innerROIs)
		{
			centre = roi.getCentre();
			// Each hole is moved by (1 - s)(P - its centre) and scaled, so it keeps its place
			// relative to the outer ROI. Example: P = 20, hole centre 14, s = 0.5 gives a shift of
			// (20 - 14) * 0.5 = 3, so the hole centre goes to 17, which equals 20 + 0.5 * (14 -
			// 20).
			roi.move((centreX - centre.getX()) * (1.0 - xScale),
					(centreY - centre.getY()) * (1.0 - yScale),
					xScale, yScale);
		}
		super.move();
	} // move(dx, dy, xScale, yScale)

	@Override
	public Point2D getCentre()
	{
		// the inner ROIs lie wholly within the outer ROI
		return this.outerROI.getCentre();
	} // getCentre()

	@Override
	public void setTheta(double theta)
	{
		super.move();
		// All parts rotate about the outer ROI's centre, so the holes keep their positions
		// relative to it.
		Point2D pt = this.getCentre();
		this.outerROI.setTheta(theta, pt);
		for (IrregularROI roi : this.innerROIs)
			roi.setTheta(theta, pt);
		// save theta as the last rotation
		this.lastRotationTheta = theta;
	} // setTheta()

	@Override
	public double getTheta()
	{
		// return the last rotation and reset it to zero
		double theta = this.lastRotationTheta;
		// Each rotation is reported once. A second call returns 0 until setTheta is called again.
		this.lastRotationTheta = 0.0;
		return theta;
	} // getTheta()

	@Override
	public boolean contains(ROI roi)
	{
		// is the roi to be tested contained completely within this ROI?
		// - test whether roi is completely contained by the outer ROI
		if (!this.outerROI.contains(roi))
			return false;
		// - ensure the new ROI does not intersect any of the inner ROIs
		for (IrregularROI innerROI : this.innerROIs)
		{
			// A ROI is inside only if the outer ROI contains it and it touches none of the holes.
			if (innerROI.intersects(roi))
				return false;
		} // for
		return true;
	} // contains(roi)

	@Override
	public List<ROI> intersect(ROI roi, IndeterminateProgressMonitor progressMonitor)
			throws CancelledException
	{
		List<ROI> intersectedROIs = new LinkedList<>();

		if (roi instanceof Text)
		{
			// can't intersect a text ROI
		} // if
		else if (roi instanceof Marker)
		{
			// A marker counts as inside only if it meets the outer ROI and none of the holes. The
			// result is then a clone of this whole hollow ROI, not the marker.
			boolean markerInHollow = this.outerROI.intersects(roi);
			if (markerInHollow)
			{
				for (ROI innerROI : this.innerROIs)
				{
					if (innerROI.intersects(roi))
					{
						markerInHollow = false;
					} // if
				} // for
			} // if

			if (markerInHollow)
			{
				intersectedROIs.add(this.clone());
			} // if
		} // else if
		else if (roi instanceof LineROI)
		{
			// find the line that intersects the outer ROI
			intersectedROIs = this.outerROI.intersect(roi);

			// if the line does intersect the outer ROI, remove portions from it that
			// intersect the inner ROIs
			if (intersectedROIs.size() > 0)
			{
				for (ROI innerROI : this.innerROIs)
				{
					List<ROI> innerList = innerROI.intersect(roi, progressMonitor);
					//noinspection Java8ReplaceAll,ForLoopReplaceableByForEach
					for (int j = 0; j < innerList.size(); j++)
					{
						ROI innerLine = innerList.get(j);
						if (innerLine instanceof LineROI)
						{
							double xa = ((LineROI) innerLine).getX1();
							double ya = ((LineROI) innerLine).getY1();
							double xb = ((LineROI) innerLine).getX2();
							double yb = ((LineROI) innerLine).getY2();

							// if line is vertical, swap xs and ys so it can be processed along x
							boolean horiz = false;
							// A near-vertical inner segment (|dx/dy| < 1e-6) has its x and y
							// swapped, so that the overlap tests below can always order points by
							// the first coordinate. When ya == yb the division gives an infinity
							// or NaN and no swap takes place.
							if (StrictMath.abs((xb - xa) / (yb - ya)) < 1e-6)
							{
								horiz = true;
								// swap xs and ys
								double temp = xa;
								xa = ya;
								ya = temp;
								temp = xb;
								xb = yb;
								yb = temp;
							} // if
							// The ends are ordered so that xa <= xb. The outer pieces are swapped
							// and ordered the same way, so both use the same axis.
							if (xa > xb)
							{
								// ensure xa < xb for easy processing
								double temp = xa;
								xa = xb;
								xb = temp;
								temp = ya;
								ya = yb;
								yb = temp;
							} // if
							List<ROI> newOuterList = new LinkedList<>();
							for (ROI outerRoi : intersectedROIs)
							{
								if (outerRoi instanceof LineROI)
								{
									double x1 = ((LineROI) outerRoi).getX1();
									double y1 = ((LineROI) outerRoi).getY1();
									double x2 = ((LineROI) outerRoi).getX2();
									double y2 = ((LineROI) outerRoi).getY2();

									// swap xs and ys if the inner line was swapped
									if (horiz)
									{
										// swap xs and ys
										double temp = x1;
										x1 = y1;
										y1 = temp;
										temp = x2;
										x2 = y2;
										y2 = temp;
									} // if
									if (x1 > x2)
									{
										// ensure x1 < x2 for easy processing
										double temp = x1;
										x1 = x2;
										x2 = temp;
										temp = y1;
										y1 = y2;
										y2 = temp;
									} // if

									try
									{
										// There are three overlap cases. If the inner segment lies
										// strictly inside, the outer piece is split in two. If it
										// covers the left end, the right part is kept. If it
										// covers the right end, the left part is kept. In every
										// other case the piece is kept unchanged. In the swapped
										// case each LineROI is built with (y, x) to restore the
										// real orientation.
										if (x1 < xa && xb < x2)
										{
											// the inner line lies within the outer line: split the outer line into two
											if (horiz)
											{
												// swap xs and ys
												newOuterList.add(new LineROI(y1, x1, ya, xa));
												newOuterList.add(new LineROI(yb, xb, y2, x2));
											} // if
											else
											{
												newOuterList.add(new LineROI(x1, y1, xa, ya));
												newOuterList.add(new LineROI(xb, yb, x2, y2));
											} // else
										} // if
										else if (xa <= x1 && x2 > xb && xb > x1)
										{
											// an end section of the inner line cuts into the lefthand
											// side of the outer line: keep the righthand part
											if (horiz)
												newOuterList.add(new LineROI(yb, xb, y2, x2));
											else
												newOuterList.add(new LineROI(xb, yb, x2, y2));
										} // else if
										else if (x1 < xa && xb >= x2 && xa < x2)
										{
											// an end section of the inner line cuts into the righthand
											// side of the outer line: keep the lefthand part
											if (horiz)
												newOuterList.add(new LineROI(y1, x1, ya, xa));
											else
												newOuterList.add(new LineROI(x1, y1, xa, ya));
										} // else if
										else
											newOuterList.add(outerRoi);
									} // try
									catch (ROIException e)
									{
										// should never happen
									} // catch
								} // if
							} // for
							// The pieces left after this hole become the input for the next hole,
							// so every hole cuts the already shortened pieces.
							intersectedROIs = newOuterList; // set up ready to do next inner ROI
						} // if
					} // for
				} // for
			} // if
		} // else if
		else if (roi instanceof CurvedLineROI)
		{
			Point2D[] vertices = ((CurvedLineROI) roi).getVertices();
			// A curved line is cut into straight segments, vertex i to i + 1, and each one is
			// intersected on its own. With n vertices there are n - 1 segments, and none when
			// there are fewer than 2 vertices.
			for (int i = 0; i < vertices.length - 1; i++)
			{
				try
				{
					List<ROI> lineROIList = this.intersect(new LineROI(vertices[i].getX(), vertices[i].getY(),
							vertices[i + 1].getX(), vertices[i + 1].getY()), progressMonitor);
					if (lineROIList.size() > 0)
						intersectedROIs.addAll(lineROIList);
				} // try
				catch (ROIException e)
				{
					// should not happen
				} // catch
			} // for
		} // else if
		else if (roi instanceof SplineROI)
		{
			// create the equivalent ROI based on the spline
			ROI intersectROI = ((SplineROI) roi).toIrregular();
			// The early return relies on the recursive call to copy this ROI's slice, colour and
			// state onto the results.
			return intersect(intersectROI, progressMonitor);
		}
		else if (roi instanceof RectangularROI)
		{
			// create the equivalent ROI
			ROI intersectROI = ((RectangularROI) roi).toIrregular();
			return intersect(intersectROI, progressMonitor);
		}
		else if (roi instanceof EllipticalROI)
		{
			// create the equivalent ROI
			ROI intersectROI = ((EllipticalROI) roi).toIrregular();
			return intersect(intersectROI, progressMonitor);
		}
		else if (roi instanceof IrregularROI
				|| roi instanceof HollowROI)
		{
			// get the intersection of two ROIs
			Area intersectArea = this.getShape();
			intersectArea.intersect(roi.getShape());
			if (!intersectArea.isEmpty())
			{
				try
				{
					intersectedROIs.addAll(IrregularGeneralPath.getROIs(intersectArea));
				} // try
				catch (ROIException e)
				{
					// should not happen
				} // catch
			} // if
		} // else if
		else
			throw new InternalError("intersection with " + roi.getClass().getName() + " is not implemented");

		// copy this ROI's slice and state to the intersectedROIs
		int slice = this.getSlice();
		// The results always take this ROI's slice, colour and state, not those of the ROI passed
		// in.
		byte userColour = this.getUserColour();
		ROIState state = this.getState();
		for (ROI newROI : intersectedROIs)
		{
			newROI.setSlice(slice);
			newROI.setUserColour(userColour);
			newROI.setState(state);
		} // for

		return intersectedROIs;
	} // intersect()

	@Override
	ROIArea getShape()
	{
		double[] xpts = new double[this.outerROI.getNPoints()];
		double[] ypts = new double[this.outerROI.getNPoints()];
		for (int i = 0; i < xpts.length; i++)
		{
			Point2D pt = this.outerROI.getVertex(i);
			xpts[i] = pt.getX();
			ypts[i] = pt.getY();
		} // for
		int[] nInnerPoints = new int[this.innerROIs.size()];
		double[][] xInnerPts = new double[this.innerROIs.size()][];
		double[][] yInnerPts = new double[this.innerROIs.size()][];
		Point2D pt;
		for (int i = 0; i < this.innerROIs.size(); i++)
		{
			IrregularROI innerROI = this.innerROIs.get(i);
			nInnerPoints[i] = innerROI.getNPoints();
			xInnerPts[i] = new double[nInnerPoints[i]];
			yInnerPts[i] = new double[nInnerPoints[i]];
			for (int j = 0; j < nInnerPoints[i]; j++)
			{
				pt = innerROI.getVertex(j);
				xInnerPts[i][j] = pt.getX();
				yInnerPts[i][j] = pt.getY();
			} // for
		} // for
		return new ROIArea(IrregularGeneralPath.getHollowGeneralPath(xpts, ypts, xpts.length,
				xInnerPts, yInnerPts, nInnerPoints));
	} // getShape()

	@Override
	public synchronized void moveVertex(Point2D newPos, Handle handleMoved, int xDim, int yDim,
	                                    float xPixelSize, float yPixelSize, boolean snapToPixel)
			throws ROIException
	{
		// create the snapped position if necessary
		if (snapToPixel)
		{
			// find the pixel position corresponding to the mm position
			double xPixelPosition = ROI.mmPosToPix(newPos.getX(), xPixelSize, xDim);
			double yPixelPosition = ROI.mmPosToPix(newPos.getY(), yPixelSize, yDim);
			// snap to 0.5 or integer pixel position, depending on preference
			double newXPos;
			double newYPos;
			// Snapping to centres puts the vertex on a pixel centre (floor + 0.5); otherwise it
			// goes to the nearest pixel edge (round). Example: a pixel position of 3.7 becomes 3.5
			// or 4.0.
			if (ROIPreferencesDialog.getPreferredSnapCentre())
			{
				newXPos = StrictMath.floor(xPixelPosition) + 0.5;
				newYPos = StrictMath.floor(yPixelPosition) + 0.5;
			} // if
			else
			{
				newXPos = StrictMath.round(xPixelPosition);
				newYPos = StrictMath.round(yPixelPosition);
			} // else
			// newPos is changed in place, so the caller's point also ends up snapped.
			newPos.setLocation(ROI.pixPosToMm(newXPos, xDim, xPixelSize),
					ROI.pixPosToMm(newYPos, yDim, yPixelSize));
		} // if

		// find the ROI with the handle being moved
		if (this.handles != null)
		{
			int[] firstLast = new int[3];
			IrregularROI handleRoi = this.getROIWithHandle(handleMoved, firstLast);
			if (handleRoi != null)
			{
				// indices of the first and last handles of this ROI, and of the selected vertex
				int firstIndex = firstLast[0];
				int lastIndex = firstLast[1];
				int selectedIndex = firstLast[2];

				// back up vertices in case we need to reset them
				Point2D[] oldVertices = handleRoi.getVertices();

				// set the new position of the selected vertex
				handleRoi.setVertex(newPos, selectedIndex);

				// search to the right for a handle
				Handle follbHandle = null;
				Point2D follbVertex = null;
				// count the number of equidistant handles to skip, and the vertex of the first one
				int toSkip = 0;
				List<Integer> toSkipIndices = new LinkedList<>();
				// count the number of visible handles
				int visibleHandles = 0;
				for (int j = firstIndex; j < lastIndex; j++)
				{
					if ((this.handles[j] instanceof VertexHandle) && ((VertexHandle) this.handles[j]).isVisible())
						visibleHandles++;
				} // for
				// Hidden handles are only redistributed when this ROI shows at least 3 visible
				// handles.
				if (visibleHandles >= 3)
				{
					// we have the possibility of equidistant points
					for (int j = firstIndex + selectedIndex + 1; j < lastIndex; j++)
					{
						if (((VertexHandle) this.handles[j]).isVisible())
						{
							follbHandle = this.handles[j];
							follbVertex = handleRoi.getVertex(j - firstIndex);
							break;
						} // if
						toSkip++;
						toSkipIndices.add(j - firstIndex);
					} // for
					// The ROI is closed, so if no visible handle is found before the end of this
					// ROI's handles, the search wraps round to its first handle.
					if (follbHandle == null)
					{
						for (int j = firstIndex; j < firstIndex + selectedIndex; j++)
						{
							if (((VertexHandle) this.handles[j]).isVisible())
							{
								follbHandle = this.handles[j];
								follbVertex = handleRoi.getVertex(j - firstIndex);
								break;
							} // if
							toSkip++;
							toSkipIndices.add(j - firstIndex);
						} // for
					} // if
					if (follbHandle != null)
					{
						// reposition equidistant points on a line between selectedIndex
						// and follbHandle
						int j = toSkip;
						double frac = 1.0;
						for (int index : toSkipIndices)
						{
							// The skipped vertices are spread evenly on a straight line from the
							// new position to the next visible vertex. With j skipped vertices,
							// the k-th one, taken in order away from the moved vertex, goes k / (j
							// + 1) of the way along. Example: two skipped vertices are placed at
							// 1/3 and 2/3.
							handleRoi.setVertex(new Point2D.Double(newPos.getX() + frac / ((double) (j + 1)) * (follbVertex.getX() - newPos.getX()),
									newPos.getY() + frac / ((double) (j + 1)) * (follbVertex.getY() - newPos.getY())), index);
							frac += 1.0;
						} // for
					} // if

					// search to the left for a handle
					Handle precdhandle = null;
					// reset counters
					toSkip = 0;
					toSkipIndices.clear();
					for (int j = firstIndex + selectedIndex - 1; j >= firstIndex; j--)
					{
						if (((VertexHandle) this.handles[j]).isVisible())
						{
							precdhandle = this.handles[j];
							follbVertex = handleRoi.getVertex(j - firstIndex);
							break;
						} // if
						toSkip++;
						toSkipIndices.add(j - firstIndex);
					} // for
					if (precdhandle == null)
					{
						for (int j = lastIndex - 1; j > firstIndex + selectedIndex; j--)
						{
							if (((VertexHandle) this.handles[j]).isVisible())
							{
								precdhandle = this.handles[j];
								follbVertex = handleRoi.getVertex(j - firstIndex);
								break;
							} // if
							toSkip++;
							toSkipIndices.add(j - firstIndex);
						} // for
					} // if
					if (precdhandle != null)
					{
						// reposition equidistant points on a line between selectedIndex
						// and precdhandle
						int j = toSkip;
						double frac = 1.0;
						for (int index : toSkipIndices)
						{
							handleRoi.setVertex(new Point2D.Double(newPos.getX() + frac / ((double) (j + 1)) *
											(follbVertex.getX() - newPos.getX()),
									newPos.getY() + frac / ((double) (j + 1)) *
											(follbVertex.getY() - newPos.getY())), index);
							frac += 1.0;
						} // for
					} // if
				} // if

				// if one of the ROIs is not inside outer ROI, exit
				for (IrregularROI roi : this.innerROIs)
				{
					if (!this.outerROI.contains(roi))
					{
						// reset vertices and throw exception
						handleRoi.setVertices(oldVertices);
						throw new ROIException("operation not permitted: result would be a non-hollow ROI");
					} // if
				} // for

				// invalidate the drawn shape
				super.move();

			} // if
		} // if
	} // moveVertex()

	@Override
	public synchronized boolean deleteVertex(Handle handleRemoved) throws ROIException
	{
		if (this.handles != null)
		{
			int[] firstLast = new int[3];
			IrregularROI handleRoi = this.getROIWithHandle(handleRemoved, firstLast);
			if (handleRoi != null)
			{
				// indices of the first and last handles of this ROI, and of the selected vertex
				int firstIndex = firstLast[0];
				int lastIndex = firstLast[1];
				int selectedIndex = firstLast[2];
				// create a list of vertices to remove
				List<Integer> fittedStart = new LinkedList<Integer>();
				fittedStart.add(selectedIndex);

				// A ROI with fewer than 4 vertices would drop below a triangle, so the deletion is
				// refused.
				if (handleRoi.getNPoints() < 4)
					return false;

				// if any vertices are already equidistant, we need to remove them, too
				// count the number of visible handles currently equidistant
				int visibleHandles = 0;
				for (int j = firstIndex; j < lastIndex; j++)
				{
					if ((this.handles[j] instanceof VertexHandle) && ((VertexHandle) this.handles[j]).isVisible())
						visibleHandles++;
				} // for
				if (visibleHandles >= 3)
				{
					// we have the possibility of equidistant points
					// search for a handle to the right
					Handle follbHandle = null;
					for (int j = firstIndex + selectedIndex + 1; j < lastIndex; j++)
					{
						if (((VertexHandle) this.handles[j]).isVisible())
						{
							follbHandle = this.handles[j];
							break;
						} // if
						fittedStart.add(j - firstIndex);
					} // for
					if (follbHandle == null)
					{
						for (int j = firstIndex; j < firstIndex + selectedIndex; j++)
						{
							// search for visble handle from start of this ROI
							// - stop searching if we find one
							if (((VertexHandle) this.handles[j]).isVisible())
								break;
							// otherwise, add vertex to remove list
							fittedStart.add(j - firstIndex);
						} // for
					} // if

					// search for a handle to the left
					Handle precdhandle = null;
					for (int j = firstIndex + selectedIndex - 1; j >= firstIndex; j--)
					{
						if (((VertexHandle) this.handles[j]).isVisible())
						{
							precdhandle = this.handles[j];
							break;
						} // if
						fittedStart.add(j - firstIndex);
					} // for
					if (precdhandle == null)
					{
						for (int j = lastIndex; j > firstIndex + selectedIndex; j--)
						{
							// search for next visble handle to end of this ROI
							// - stop searching if we find one
							if (((VertexHandle) this.handles[j]).isVisible())
								break;
							// otherwise, add vertex to remove list
							fittedStart.add(j - firstIndex);
						} // for
					} // if
				} // if
				int newNPoints = handleRoi.nPoints - fittedStart.size();
				double[] xpts = new double[newNPoints];
				double[] ypts = new double[newNPoints];
				int index = 0;
				Point2D pt;
				//noinspection Java8ReplaceAll,ForLoopReplaceableByForEach
				for (int i = 0; i < handleRoi.nPoints; i++)
				{
					// index counts the vertices removed so far, so i - index is the slot in the
					// new arrays. The bound check keeps writes within newNPoints.
					if (fittedStart.contains(i))
						index++;
					else if (i - index < xpts.length)
					{
						pt = handleRoi.getVertex(i);
						xpts[i - index] = pt.getX();
						ypts[i - index] = pt.getY();
					} // else
				} // for
				// back up the initial vertices
				Point2D[] oldVertices = handleRoi.getVertices();

				try
				{
					// set the new vertices
					handleRoi.setVertices(xpts, ypts);
				} // try
				catch (ROIException e)
				{
					// should not happen
					throw new InternalError(e.getMessage());
				} // catch

				// if one of the ROIs is not inside outer ROI, exit
				for (IrregularROI roi : this.innerROIs)
				{
					if (!this.outerROI.contains(roi))
					{
						// reset vertices and throw an exception
						handleRoi.setVertices(oldVertices);
						throw new ROIException("operation not permitted: result would be a non-hollow ROI");
					} // if
				} // for

				// invalidate the drawn shape
				super.move();
				return true;
			} // if

		} // if
		return false;
	} // deleteVertex()

	@Override
	public synchronized boolean insertTwoVertices(Handle currentHandle)
	{
		if (this.handles != null)
		{
			int[] firstLast = new int[3];
			IrregularROI handleRoi = this.getROIWithHandle(currentHandle, firstLast);
			if (handleRoi != null)
			{
				int selectedIndex = firstLast[2];
				// create a new ROI with two additional vertices
				int nPoints = handleRoi.getNPoints();
				double[] newXPoints = new double[nPoints + 2];
				double[] newYPoints = new double[nPoints + 2];
				int bonus = 0; // no bonus points as yet
				Point2D pt;
				for (int p = 0; p < nPoints; p++)
				{
					pt = handleRoi.getVertex(p);
					if (p == selectedIndex)
					{
						// add two extra vertices
						// - first one is a mean of the last point and selected vertex
						Point2D preceedingVertex;
						if (p > 0)
							preceedingVertex = handleRoi.getVertex(p - 1);
						else
							preceedingVertex = handleRoi.getVertex(nPoints - 1);
						// Example: vertices A, B, C with B selected become A, mid(A,B), B,
						// mid(B,C), C. Neighbours wrap round at both ends. The midpoints lie on
						// the existing edges, so the outline and the containment of the holes are
						// unchanged.
						newXPoints[p] = (pt.getX() + preceedingVertex.getX()) / 2.0;
						newYPoints[p] = (pt.getY() + preceedingVertex.getY()) / 2.0;
						// then add the selected point
						newXPoints[p + 1] = pt.getX();
						newYPoints[p + 1] = pt.getY();
						// - second one is the mean of the first point and selected vertex
						Point2D followingVertex;
						if (p < nPoints - 1)
							followingVertex = handleRoi.getVertex(p + 1);
						else
							followingVertex = handleRoi.getVertex(0);
						newXPoints[p + 2] = (pt.getX() + followingVertex.getX()) / 2.0;
						newYPoints[p + 2] = (pt.getY() + followingVertex.getY()) / 2.0;
						// From here on the remaining vertices are written 2 slots later.
						bonus = 2;
					} // if
					else
					{
						newXPoints[p + bonus] = pt.getX();
						newYPoints[p + bonus] = pt.getY();
					} // else
				} // for

				// set the new vertices
				try
				{
					// set the new vertices
					handleRoi.setVertices(newXPoints, newYPoints);
				} // try
				catch (ROIException e)
				{
					// should not happen
					throw new InternalError(e.getMessage());
				} // catch

				// invalidate the drawn shape
				super.move();
				return true;
			} // if
		} // if
		return false;
	} // insertTwoVertices()

	/**
	 * Gets the ROI within this HollowROI which contains the given Handle.
	 *
	 * @param handle    The handle to aim for.
	 * @param firstLast An array of 3 integers, which will be filled with the index of the first
	 *                  handle of the ROI, the index of its last handle, and the index of the
	 *                  handle within the ROI.
	 * @return The IrregularROI within this HollowROI which contains the handle.
	 */
	private IrregularROI getROIWithHandle(Handle handle, int[] firstLast)
	{
		IrregularROI handleRoi = null;
		for (int i = 0; i < this.handles.length; i++)
		{
			if (this.handles[i].equals(handle))
			{
				// Handles are laid out as all outer vertices first, then each hole's vertices in
				// innerROIs order. draw fills them in the same order. firstLast gets the first
				// handle index, the inclusive last index, and the vertex index within that ROI.
				if (i < this.outerROI.getNPoints())
				{
					handleRoi = this.outerROI;
					firstLast[0] = 0;
					firstLast[1] = this.outerROI.getNPoints() - 1;
					firstLast[2] = i;
					return handleRoi;
				} // if
				else
				{
					// find the handle in the appropriate inner ROI
					int offset = this.outerROI.getNPoints();
					for (IrregularROI innerROI : this.innerROIs)
					{
						int nInnerPoints = innerROI.getNPoints();
						if (i < offset + nInnerPoints)
						{
							handleRoi = innerROI;
							firstLast[0] = offset;
							// The last index is clipped to the handle array in case the array is
							// shorter than the current vertex count.
							firstLast[1] = StrictMath.min(offset + nInnerPoints, this.handles.length) - 1;
							firstLast[2] = i - offset;
							return handleRoi;
						} // if
						offset += nInnerPoints;
					} // for
				} // else
			} // if
		} // for
		// not found
		return null;
	} // getROIWithHandle

	SplineROI splitLine(float splitFraction)
	{
		try
		{
			// Interpolation needs exactly one hole. With no holes, get(0) throws
			// IndexOutOfBoundsException, which is passed on unchanged.
			if (this.innerROIs.size() > 1)
				throw new ROIException("cannot split a HollowROI with more than one hole");
			SplineROI splineOuterROI = this.outerROI.toSpline(100);
			IrregularROI innerROI = this.innerROIs.get(0);
			SplineROI splineInnerROI = innerROI.toSpline(100);
			return SplineROI.interpolate(splineInnerROI, splineOuterROI, splitFraction);
		} // try
		catch (Throwable e)
		{
			// pass the exception on unchanged
			throw throwUnchecked(e);
		} // catch
	} // splitLine()

	/**
	 * Throws the given exception without it having to be declared.
	 *
	 * @param e The exception to throw.
	 * @return never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable e) throws T
	{
		// The unchecked cast to T is erased, so a checked exception is thrown without being
		// declared. The RuntimeException return type lets callers write "throw throwUnchecked(e)",
		// so the compiler treats the branch as ending.
		throw (T) e;
	} // throwUnchecked()

	@Override
	public synchronized Handle[] getVertexHandles()
	{
		return this.handles;
	} // getVertexHandles()

	@Override
	public synchronized Handle getPrecedingVisibleHandle(Handle currentHandle)
	{
		if (this.handles != null)
		{
			int[] firstLast = new int[3];
			if (this.getROIWithHandle(currentHandle, firstLast) != null)
			{
				// find the index of the handle in the handle list
				int firstIndex = firstLast[0];
				int lastIndex = firstLast[1];
				int selectedIndex = firstLast[2];

				// search to the left for a visible handle
				for (int j = firstIndex + selectedIndex - 1; j >= firstIndex; j--)
				{
					if ((this.handles[j] instanceof VertexHandle) && ((VertexHandle) this.handles[j]).isVisible())
						return this.handles[j];
				} // for
				// If no visible handle is found before this one, the search wraps round from the
				// last handle of the same ROI.
				for (int j = lastIndex; j > firstIndex + selectedIndex; j--)
				{
					if ((this.handles[j] instanceof VertexHandle) && ((VertexHandle) this.handles[j]).isVisible())
						return this.handles[j];
				} // for
			} // if
		} // if
		return null;
	} // getPrecedingVisibleHandle()

	@Override
	public synchronized Handle getFollowingVisibleHandle(Handle currentHandle)
	{
		if (this.handles != null)
		{
			int[] firstLast = new int[3];
			if (this.getROIWithHandle(currentHandle, firstLast) != null)
			{
				// find the index of the handle in the handle list
				int firstIndex = firstLast[0];
				int lastIndex = firstLast[1];
				int selectedIndex = firstLast[2];

				// search to the right for a visible handle
				for (int j = firstIndex + selectedIndex + 1; j <= lastIndex; j++)
				{
					if ((this.handles[j] instanceof VertexHandle) && ((VertexHandle) this.handles[j]).isVisible())
						return this.handles[j];
				} // for
				for (int j = firstIndex; j < firstIndex + selectedIndex; j++)
				{
					if ((this.handles[j] instanceof VertexHandle) && ((VertexHandle) this.handles[j]).isVisible())
						return this.handles[j];
				} // for
			} // if
		} // if
		return null;
	} // getFollowingVisibleHandle()

	@Override
	synchronized ROIArea recalculateShape(int xDim, int yDim, float xPixelSize, float yPixelSize)
	{
		double[] xpts = new double[this.outerROI.getNPoints()];
		double[] ypts = new double[this.outerROI.getNPoints()];
		Point2D pt;
		//noinspection Java8ReplaceAll,ForLoopReplaceableByForEach
		for (int i = 0; i < xpts.length; i++)
		{
			pt = this.outerROI.getVertex(i);
			// Unlike getShape, which works in mm, this path is built in pixel positions.
			xpts[i] = ROI.mmPosToPix(pt.getX(), xPixelSize, xDim);
			ypts[i] = ROI.mmPosToPix(pt.getY(), yPixelSize, yDim);
		} // for
		int[] nInnerPoints = new int[this.innerROIs.size()];
		double[][] xInnerPts = new double[this.innerROIs.size()][];
		double[][] yInnerPts = new double[this.innerROIs.size()][];
		for (int i = 0; i < this.innerROIs.size(); i++)
		{
			IrregularROI roi = this.innerROIs.get(i);
			nInnerPoints[i] = roi.getNPoints();
			xInnerPts[i] = new double[nInnerPoints[i]];
			yInnerPts[i] = new double[nInnerPoints[i]];
			for (int j = 0; j < xInnerPts[i].length; j++)
			{
				pt = roi.getVertex(j);
				xInnerPts[i][j] = ROI.mmPosToPix(pt.getX(), xPixelSize, xDim);
				yInnerPts[i][j] = ROI.mmPosToPix(pt.getY(), yPixelSize, yDim);
			} // for
		} // for
		return new ROIArea(IrregularGeneralPath.getHollowGeneralPath(xpts, ypts, xpts.length,
				xInnerPts, yInnerPts, nInnerPoints));
	} // recalculateShape()

	@Override
	List<ROI> dilate(double dilationDistance, AtomicInteger completed, CancellableThread.Flag cancelFlag)
			throws CancelledException
	{
		int slice = this.getSlice();
		byte colourIndex = this.getUserColour();
		ROIState state = this.getState();

		// When the region grows, its holes shrink. The outer ROI is dilated by dilationDistance
		// and each hole by its negative. Example: dilating by 2 grows the outline by 2 and shrinks
		// every hole by 2.
		List<ROI> newROIs = this.outerROI.dilate(dilationDistance, completed, cancelFlag);
		for (ROI roi : newROIs)
		{
			roi.setSlice(slice);
			roi.setUserColour(colourIndex);
			roi.setState(state);
		} // for
		if (newROIs.size() == 0)
			return newROIs;
		if (cancelFlag != null && cancelFlag.isSet())
			throw new CancelledException();

		List<ROI> allInnerROIs = new LinkedList<>();
		for (IrregularROI roi : this.innerROIs)
			allInnerROIs.addAll(roi.dilate(-1.0 * dilationDistance, completed, cancelFlag));
		for (ROI roi : allInnerROIs)
		{
			roi.setSlice(slice);
			roi.setUserColour(colourIndex);
			roi.setState(state);
		} // for
		// If every hole vanished under the negative dilation, the dilated outer ROIs are returned
		// without holes.
		if (allInnerROIs.size() == 0)
			return newROIs;
		if (cancelFlag != null && cancelFlag.isSet())
			throw new CancelledException();

		// union together any multiple inner ROIs
		if (allInnerROIs.size() > 1)
		{
			// Several shrunken holes are unioned first, so that overlapping ones become a single
			// hole. If the union fails, the result has no holes.
			ROI unionROI = allInnerROIs.get(0);
			allInnerROIs.remove(0);
			try
			{
				allInnerROIs = unionROI.union(allInnerROIs, null);
			} // try
			catch (ROIException e)
			{
				// didn't work - not interested
				return newROIs;
			} // catch
		} // if

		// merge de-eroded outer ROIs with inner ROIs
		List<ROI> tmpList = new LinkedList<>();
		try
		{
			for (ROI newOuterROI : newROIs)
			{
				tmpList.addAll(this.mergeOuterAndInners(newOuterROI, allInnerROIs));
				if (cancelFlag != null && cancelFlag.isSet())
					throw new CancelledException();
			} // for
		} // try
		catch (ROIException e)
		{
			// something went wrong - bail out
			return tmpList;
		} // catch
		finally
		{
			// copy slice, colour and state
			for (ROI roi : tmpList)
			{
				// This runs in finally, so pieces returned from the ROIException path, or built
				// before a cancellation, also get the slice, colour and state.
				roi.setSlice(slice);
				roi.setUserColour(colourIndex);
				roi.setState(state);
			} // for
		} // finally

		return tmpList;
	} // dilate()

	/**
	 * Finds and merges any inner ROIs with the newOuterROI.
	 *
	 * @param outerROI  The outer ROI.
	 * @param innerROIs A list of the inner ROIs.
	 */
	private List<ROI> mergeOuterAndInners(ROI outerROI, List<ROI> innerROIs)
	{
		List<ROI> returnROIs = new LinkedList<>();

		for (ROI intersectingInnerROI : innerROIs)
		{
			// Holes that touch the outer ROI are handled one at a time. A hole that contains the
			// whole outer ROI removes everything. A hole fully inside the outer ROI stays a hole.
			// A hole crossing the outline is cut away, and each piece that is left is processed
			// again with the remaining holes.
			if (outerROI.intersects(intersectingInnerROI))
			{
				// the outer ROI lies completely within this inner ROI
				if (intersectingInnerROI.contains(outerROI))
				{
					// all gone - return the empty list
					return returnROIs;
				} // if

				// an inner ROI contained completely within the outer ROI stays as a hole
				if (outerROI.contains(intersectingInnerROI))
				{
					// do nothing
				} // if
				else
				{
					// remove the inner ROI from the outer and start all over again
					if (outerROI.intersects(intersectingInnerROI))
					{
						List<ROI> andNotList = outerROI.andNot(intersectingInnerROI);
						List<ROI> innerROIs2 = new LinkedList<>(innerROIs);
						innerROIs2.remove(intersectingInnerROI);
						if (innerROIs2.size() == 0)
						{
							// completely subtracted the one inner ROI, and no others left
							return andNotList;
						} // if

						List<ROI> tmpList = new LinkedList<>();
						for (ROI mightBeHollowROI : andNotList)
							tmpList.addAll(this.mergeOuterAndInners(mightBeHollowROI, innerROIs2));
						return tmpList;
					} // if
				} // else
			} // if
		} // for

		// Only the holes inside this outer ROI go with it; the others lie in other outer pieces.
		List<ROI> hollowROIs = new LinkedList<>();
		for (ROI innerROI : innerROIs)
			if (outerROI.contains(innerROI))
				hollowROIs.add(innerROI);
		if (hollowROIs.size() == 0)
			returnROIs.add(outerROI);
		else
		{
			// The outer ROI is appended to this new list, so the caller's list, which the other
			// outer pieces share, stays as it was. The constructor then picks it as the outer
			// because it contains the others.
			hollowROIs.add(outerROI);
			try
			{
				// If the constructor rejects the list, the outer ROI is returned without holes.
				returnROIs.add(new HollowROI(hollowROIs, ROIState.NORMAL));
			} // try
			catch (ROIException e)
			{
				// just add the de-eroded ROI
				returnROIs.add(outerROI);
			} // catch
		} // else

		return returnROIs;

	} // mergeOuterAndInners()

	@Override
	public Feret getFeret()
	{
		// The holes lie inside the outer ROI, so they do not change its Feret diameters.
		return this.outerROI.getFeret();
	} // getFeret()

	@Override
	public double getPerimeter()
	{
		// The perimeter includes the boundary of every hole as well as the outer outline.
		double perimeter = this.outerROI.getPerimeter();
		for (IrregularROI innerROI : this.innerROIs)
			perimeter += innerROI.getPerimeter();
		return perimeter;
	} // getPerimeter()

	@Override
	public Point2d getCentroid()
	{
		// The centroid is area-weighted, with holes given negative weight: (Ao*Co - sum Ai*Ci) /
		// (Ao - sum Ai). abs is used because the sign of signedPolygonArea depends on vertex
		// order. Example: a 10x10 square centred at (5,5) with a 2x2 hole at (8,5) gives x = (500
		// - 32) / 96 = 4.875 and y = 5.
		double totalArea = StrictMath.abs(IrregularROI.signedPolygonArea(this.outerROI.xpts, this.outerROI.ypts));
		double newTotalArea = totalArea;
		Point2d centroid = this.outerROI.getCentroid();
		centroid.scale(totalArea);
		for (ROI innerROI : this.innerROIs)
		{
			Point2d innerCentroid = innerROI.getCentroid();
			IrregularROI irr = (IrregularROI) innerROI;
			double innerArea = StrictMath.abs(IrregularROI.signedPolygonArea(irr.xpts, irr.ypts));
			innerCentroid.scale(-1.0 * innerArea); // centroid for holes is negative
			newTotalArea -= innerArea;
			centroid.add(innerCentroid);
		} // for
		centroid.scale(1.0 / newTotalArea);
		return centroid;
	} // getCentroid()

	@Override
	List<Point2d> getPerimeterPoints()
	{
		List<Point2d> perimeterPoints = this.outerROI.getPerimeterPoints();

		for (ROI innerROI : this.innerROIs)
		{
			perimeterPoints.addAll(innerROI.getPerimeterPoints());
		} // for

		return perimeterPoints;

	} // getPerimeterPoints()

	@Override
	String getSaveDescription(String indent, Adler32 checksum)
	{
		int nPoints = this.outerROI.getNPoints();
		// The layout is "OuterPoints=N" followed by N lines of "X=...; Y=...", then one
		// "InnerPoints=N" block per hole. setShape reads exactly this layout.
		StringBuilder text = new StringBuilder(indent + OUTERPOINTSTOKEN + "=" + nPoints + Platform.LINE_SEPARATOR);
		double dval;
		Point2D pt;
		for (int i = 0; i < nPoints; i++)
		{
			pt = this.outerROI.getVertex(i);
			dval = pt.getX();
			text.append(indent + "X=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(dval));
			// The checksum is fed each value in the same six-decimal format that is written, x
			// before y, so it matches the saved text.
			if (checksum != null)
				ROI.updateChecksum(checksum, dval, LocaleIndependentFormats.SIX_DP_FORMAT);
			dval = pt.getY();
			text.append("; Y=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(dval) + Platform.LINE_SEPARATOR);
			if (checksum != null)
				ROI.updateChecksum(checksum, dval, LocaleIndependentFormats.SIX_DP_FORMAT);
		} // for
		for (IrregularROI roi : this.innerROIs)
		{
			nPoints = roi.getNPoints();
			text.append(indent + INNERPOINTSTOKEN + "=" + nPoints + Platform.LINE_SEPARATOR);
			for (int i = 0; i < nPoints; i++)
			{
				pt = roi.getVertex(i);
				dval = pt.getX();
				text.append(indent + "X=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(dval));
				if (checksum != null)
					ROI.updateChecksum(checksum, dval, LocaleIndependentFormats.SIX_DP_FORMAT);
				dval = pt.getY();
				text.append("; Y=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(dval) + Platform.LINE_SEPARATOR);
				if (checksum != null)
					ROI.updateChecksum(checksum, dval, LocaleIndependentFormats.SIX_DP_FORMAT);
			} // for
		} // for

		return text.toString();
	} // getSaveDescription()

	@Override
	boolean setShape(ROIStreamTokenizer st) throws IOException
	{
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD
				|| st.sval.compareToIgnoreCase(OUTERPOINTSTOKEN) != 0)
		{
			throw new IOException("expected Keyword \"" + OUTERPOINTSTOKEN + "\" got " + st.toString());
		} // if

		int nPoints;
		if (st.nextToken() != '=')
		{
			throw new IOException("expected \"=\" while reading number of points in " + this.getDescription() +
					" ROI, got " + st.toString());
		} // if

		if (st.nextToken() == ROIStreamTokenizer.TT_NUMBER)
		{
			// A non-integer count is truncated by the int cast.
			nPoints = (int) st.nval;
			if (nPoints <= 0)
				throw new IOException("non-positive number of outer points in " + this.getDescription() + " ROI: "
						+ st.toString());
		} // if
		else
			throw new IOException("unexpected non-numerical value while reading number of points in "
					+ this.getDescription() + " ROI: " + st.toString());

		// now expect nPoints worth of x, y pairs
		double[] xpts = new double[nPoints];
		double[] ypts = new double[nPoints];
		for (int point = 0; point < nPoints; point++)
		{
			// expect an "X" identifier
			if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase("X") != 0)
				throw new IOException("expected Keyword \"X\" got " + st.toString());
			// expect an = sign
			if (st.nextToken() != '=')
			{
				throw new IOException("expected \"=\" while reading x-position of " + this.getDescription() +
						" ROI, got " + st.toString());
			} // if
			xpts[point] = st.getNumber("x-position in " + this.getDescription() + " ROI");

			// expect a semi-colon
			if (st.nextToken() != ';')
			{
				throw new IOException("expected \";\" while reading " + this.getDescription() +
						" ROI, got " + st.toString());
			} // if

			// expect a "Y" identifier
			if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase("Y") != 0)
				throw new IOException("expected Keyword \"Y\" got " + st.toString());
			// expect an = sign
			if (st.nextToken() != '=')
			{
				throw new IOException("expected \"=\" while reading y-position of " + this.getDescription() +
						" ROI, got " + st.toString());
			} // if
			ypts[point] = st.getNumber("y-position in " + this.getDescription() + " ROI");

		} // for

		// create an irregular ROI with the given xs and ys
		try
		{
			// outerROI and the holes are set directly, without the constructor's check that the
			// outer ROI contains every hole.
			this.outerROI = new IrregularROI(xpts, ypts, nPoints, ROIState.NORMAL);
		} // try
		catch (ROIException e)
		{
			throw new IOException(e.getMessage());
		} // catch

		// now expect one or more inner ROIs
		if (st.nextToken() == ROIStreamTokenizer.TT_WORD
				&& st.sval.compareToIgnoreCase(INNERPOINTSTOKEN) == 0)
		{
			// At least one InnerPoints block is required. Blocks are read while the next word is
			// InnerPoints. The first token that does not match is pushed back for the caller.
			do
			{
				if (st.nextToken() != '=')
				{
					throw new IOException("expected \"=\" while reading number of points in " + this.getDescription() +
							" ROI, got " + st.toString());
				} // if

				if (st.nextToken() == ROIStreamTokenizer.TT_NUMBER)
				{
					nPoints = (int) st.nval;
					if (nPoints <= 0)
						throw new IOException("non-positive number of inner points in " + this.getDescription() + " ROI: "
								+ st.toString());
				} // if
				else
					throw new IOException("unexpected non-numerical value while reading number of points in "
							+ this.getDescription() + " ROI: " + st.toString());

				// now expect nPoints worth of x, y pairs
				xpts = new double[nPoints];
				ypts = new double[nPoints];
				for (int point = 0; point < nPoints; point++)
				{
					// expect an "X" identifier
					if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase("X") != 0)
						throw new IOException("expected Keyword \"X\" got " + st.toString());
					// expect an = sign
					if (st.nextToken() != '=')
					{
						throw new IOException("expected \"=\" while reading x-position of " + this.getDescription() +
								" ROI, got " + st.toString());
					} // if
					xpts[point] = st.getNumber("x-position in " + this.getDescription() + " ROI");

					// expect a semi-colon
					if (st.nextToken() != ';')
					{
						throw new IOException("expected \";\" while reading " + this.getDescription() +
								" ROI, got " + st.toString());
					} // if

					// expect a "Y" identifier
					if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase("Y") != 0)
						throw new IOException("expected Keyword \"Y\" got " + st.toString());
					// expect an = sign
					if (st.nextToken() != '=')
					{
						throw new IOException("expected \"=\" while reading y-position of " + this.getDescription() +
								" ROI, got " + st.toString());
					} // if
					ypts[point] = st.getNumber("y-position in " + this.getDescription() + " ROI");
				} // for
				// create an irregular ROI with the given xs and ys
				try
				{
					// Holes are appended to innerROIs without clearing it first.
					this.innerROIs.add(new IrregularROI(xpts, ypts, nPoints, ROIState.NORMAL));
				} // try
				catch (ROIException e)
				{
					throw new IOException(e.getMessage());
				} // catch
				// repeat if a further inner ROI is included
			} while (st.nextToken() == ROIStreamTokenizer.TT_WORD
					&& st.sval.compareToIgnoreCase(INNERPOINTSTOKEN) == 0);
			// current token not understood: push it back and return as successful
			st.pushBack();
		} // if
		else
			throw new IOException("expected Keyword \"" + INNERPOINTSTOKEN + "\" got " + st.toString());
		if (this.innerROIs.size() < 1)
			throw new IOException("no inner ROIs found for " + this.getName());

		return true;

	} // setShape(ROIStreamTokenizer)

	@Override
	public synchronized boolean draw(Graphics g, Rectangle panelViewRect, int panelWidth, int panelHeight,
	                                 int xOffset, int yOffset,
	                                 int xDim, int yDim,
	                                 float xPixelSize, float yPixelSize,
	                                 boolean annotate)
	{
		// super.draw is passed false for annotate; the annotation is drawn below at the centre of
		// the hollow area's bounds.
		boolean okToDraw = super.draw(g, panelViewRect, panelWidth, panelHeight, xOffset, yOffset,
				xDim, yDim, xPixelSize, yPixelSize, false);
		if (okToDraw)
		{
			// rebuild the handles if the number of vertices has changed
			if (this.getState().equals(ROIState.EDIT_OUTLINE))
			{
				// Handles exist only in EDIT_OUTLINE. In any other state they are set to null
				// below, so the vertex-editing methods return false or do nothing.
				int nTotalPoints = this.outerROI.getNPoints();
				for (IrregularROI roi : this.innerROIs)
					nTotalPoints += roi.getNPoints();
				if (this.handles == null)
				{
					this.handles = new Handle[nTotalPoints];
					for (int i = 0; i < nTotalPoints; i++)
						this.handles[i] = new VertexHandle(0, 0);
				} // if
				else
				{
					if (this.handles.length != nTotalPoints)
						this.handles = new Handle[nTotalPoints];
					// After the array is reallocated every slot is null. null fails instanceof, so
					// each slot gets a new VertexHandle here.
					for (int i = 0; i < this.handles.length; i++)
					{
						// change to default sized vertex handles if necessary
						if (this.handles[i] instanceof VertexHandle)
						{
						} // if
						else
							this.handles[i] = new VertexHandle(0, 0);
					} // for
				} // else
				// set the positions of the handles
				VertexHandle handle;
				Point2D pt;
				// first set the handle positions
				double dval, xzoom, yzoom, lastvisblex = Double.MAX_VALUE, lastvisbley = Double.MAX_VALUE;
				xzoom = panelWidth / panelViewRect.getWidth();
				yzoom = panelHeight / panelViewRect.getHeight();
				double xzoomsq = xzoom * xzoom;
				double yzoomsq = yzoom * yzoom;

				int index = 0;
				// set the handle positions for the outer ROI, then for the inner ROIs
				List<IrregularROI> rois = new LinkedList<>();
				rois.add(this.outerROI);
				rois.addAll(this.innerROIs);

				int preferredSpacingSquare = VertexHandle.Spacing.getPreferredSpacing().getSpacingFactor();


				// The handles must be assigned in the same order that getROIWithHandle assumes:
				// outer ROI first, then the holes.
				for (IrregularROI roi : rois)
				{
					for (int i = 0; i < roi.getNPoints(); i++)
					{
						pt = roi.getVertex(i);
						// convert back to pixel position, allowing for ROI centred on Voxel condition
						dval = ROI.mmPosToPix(pt.getX(), xPixelSize, xDim);
						double xpos = dval;
						dval = ROI.mmPosToPix(pt.getY(), yPixelSize, yDim);
						double ypos = dval;

						// allow for pan and zoom
						dval = (xpos - panelViewRect.getX()) * xzoom;
						int xDisplayed = xOffset + (int) StrictMath.round(dval);
						dval = (ypos - panelViewRect.getY()) * yzoom;
						int yDisplayed = yOffset + (int) StrictMath.round(dval);

						// set the position of the handle
						handle = (VertexHandle) this.handles[index + i];
						handle.setLocation(xDisplayed, yDisplayed);

						// decide whether handle to be made invisible
						dval = (xpos - lastvisblex) * (xpos - lastvisblex);
						dval *= xzoomsq;
						dval += (ypos - lastvisbley) * (ypos - lastvisbley) * yzoomsq;

						// A handle is shown only if its on-screen distance squared from the last
						// visible handle is more than size squared times the spacing factor. The
						// image-pixel offsets are scaled by the squared zoom to give screen
						// pixels. The last visible position starts at Double.MAX_VALUE, so the
						// first handle is always shown. It also carries over from one ROI to the
						// next.
						if (dval > (handle.size * handle.size * preferredSpacingSquare))
						{
							// make this handle visible
							handle.setVisible(true);
							lastvisblex = xpos;
							lastvisbley = ypos;
						} // if
						else
						{
							// make this handle invisible
							handle.setVisible(false);
						} // else


					} // for
					index += roi.getNPoints();
				} // for
			} // if
			else
				this.handles = null;
			// draw the shape and the handles, if necessary
			Area pathArea = this.getDisplayedRoiArea();
			this.drawHandles(g, pathArea);
			// draw the annotation at the centre of the bounds
			if (annotate)
			{
				Rectangle2D bounds = pathArea.getBounds2D();
				this.drawAnnotation(g, (int) (bounds.getX() + bounds.getWidth() / 2.0),
						(int) (bounds.getY() + bounds.getHeight() / 2.0));
			} // if
			return true;
		} // if
		return false;
	} // draw()

	@Override
	public void drawInOrthoView(Image image,
	                            Point3f originInVoxels,
	                            Transform3D imageTransform,
	                            int width, int height, int depth,
	                            float pixelWidth, float pixelHeight, boolean drawEdges)
	{
		// With drawEdges the outline and holes are drawn as one hollow path, so the holes are left
		// unfilled.
		if (!drawEdges)
		{
			this.outerROI.drawInOrthoView(image, originInVoxels, imageTransform, width, height, depth,
					pixelWidth, pixelHeight, drawEdges);
			for (IrregularROI roi : this.innerROIs)
				roi.drawInOrthoView(image, originInVoxels, imageTransform, width, height, depth,
						pixelWidth, pixelHeight, drawEdges);
		} // if
		else
		{
			// get the outer ROI points
			Point2D[] pts;
			pts = this.outerROI.getVertices();
			double[] outerXpoints = new double[pts.length];
			double[] outerYpoints = new double[pts.length];
			for (int i = 0; i < pts.length; i++)
			{
				outerXpoints[i] = pts[i].getX();
				outerYpoints[i] = pts[i].getY();
			} // for
			// get the inner ROI points
			double[][] innerXPoints = new double[this.innerROIs.size()][];
			double[][] innerYPoints = new double[this.innerROIs.size()][];
			int[] nInnerPoints = new int[this.innerROIs.size()];
			for (int j = 0; j < this.innerROIs.size(); j++)
			{
				pts = this.innerROIs.get(j).getVertices();
				nInnerPoints[j] = pts.length;
				innerXPoints[j] = new double[pts.length];
				innerYPoints[j] = new double[pts.length];
				for (int i = 0; i < pts.length; i++)
				{
					innerXPoints[j][i] = pts[i].getX();
					innerYPoints[j][i] = pts[i].getY();
				} // for
			} // for

			// draw the filled hollow path
			IrregularROI.drawFilledPathInOrthoView(IrregularGeneralPath.getHollowGeneralPath(
							outerXpoints, outerYpoints, outerXpoints.length,
							innerXPoints, innerYPoints, nInnerPoints),
					this.getColor(), image, originInVoxels,
					imageTransform,
					width, height, depth,
					pixelWidth, pixelHeight, drawEdges);

		} // else
	} // drawInOrthoView

	@Override
	public void flipVertical(Point2D yOrigin)
	{
		super.move();
		// Every part is flipped about the same origin, so the holes stay inside the outer ROI.
		this.outerROI.flipVertical(yOrigin);
		for (IrregularROI roi : this.innerROIs)
			roi.flipVertical(yOrigin);
	} // flipVertical()

	@Override
	public void flipHorizontal(Point2D xOrigin)
	{
		super.move();
		this.outerROI.flipHorizontal(xOrigin);
		for (IrregularROI roi : this.innerROIs)
			roi.flipHorizontal(xOrigin);
	} // flipHorizontal()

	@Override
	public void setState(ROIState state)
	{
		super.setState(state);
		// The null checks cover calls made before the fields are set. outerROI stays null after
		// the no-argument constructor until setShape runs.
		if (this.outerROI != null)
			this.outerROI.setState(state);
		if (this.innerROIs != null)
		{
			for (IrregularROI roi : this.innerROIs)
				roi.setState(state);
		} // if
	} // setState()

	@Override
	public void setUserColour(byte userColour)
	{
		super.setUserColour(userColour);
		if (this.outerROI != null)
			this.outerROI.setUserColour(userColour);
		if (this.innerROIs != null)
		{
			for (IrregularROI roi : this.innerROIs)
			{
				if (roi != null)
					roi.setUserColour(userColour);
			} // for
		} // if
	} // setUserColour()

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof HollowROI)
		{
			HollowROI ir = (HollowROI) obj;
			// Holes are compared in list order, so the same holes in a different order are not
			// equal. hashCode follows the same order.
			if (!this.outerROI.equals(ir.outerROI))
				return false;
			if (this.innerROIs.size() != ir.innerROIs.size())
				return false;
			for (int i = 0; i < this.innerROIs.size(); i++)
			{
				if (!this.innerROIs.get(i).equals(ir.innerROIs.get(i)))
					return false;
			} // for
			return true;
		} // if
		else
			return false;
	} // equals()

	@Override
	public int hashCode()
	{
		int result = this.outerROI.hashCode();
		for (IrregularROI roi : this.innerROIs)
			result = 31 * result + roi.hashCode();
		return result;
	} // hashCode()

	@Override
	public synchronized void set(ROI from)
	{
		if (from instanceof HollowROI)
		{
			super.move(); // make sure the drawn shape is up-to-date
			HollowROI fromROI = (HollowROI) from;
			this.outerROI.set(fromROI.outerROI);
			// Only the first fromROI.innerROIs.size() holes are updated. This ROI must have at
			// least that many, or get(i) throws.
			for (int i = 0; i < fromROI.innerROIs.size(); i++)
				this.innerROIs.get(i).set(fromROI.innerROIs.get(i));
		} // if
		else
			throw new ClassCastException("cannot set the geometry of a " + this.getClass().getSimpleName() +
					" from a " + from.getClass().getSimpleName());
	} // set()

	@Override
	public ROI getCopy()
	{
		try
		{
			List<ROI> innerList = new LinkedList<>();
			innerList.add(this.outerROI.getCopy());
			for (IrregularROI innerROI : this.innerROIs)
				innerList.add(innerROI.getCopy());
			// The outer ROI is put first, but the constructor picks the outer again by
			// containment. The copy's state is NORMAL, not this ROI's state.
			HollowROI copy = new HollowROI(innerList, ROIState.NORMAL);
			copy.setAnnotation(this.getAnnotation());
			copy.setUserColour(this.getUserColour());
			copy.setSlice(this.getSlice());
			return copy;
		} // try
		catch (ROIException e)
		{
			// should never happen
			throw new InternalError(e.getMessage());
		} // catch

	} // getCopy()

	/**
	 * Clones this HollowROI.
	 *
	 * @return an exact copy of this HollowROI.
	 */
	@Override
	public HollowROI clone()
	{
		HollowROI theClone = (HollowROI) super.clone();
		// The outer ROI and every hole are cloned, so editing the clone's vertices does not change
		// this ROI.
		theClone.outerROI = this.outerROI.clone();
		theClone.innerROIs = new LinkedList<>();
		for (IrregularROI innerROI : this.innerROIs)
			theClone.innerROIs.add(innerROI.clone());
		return theClone;
	} // clone()

	@Override
	public String toString()
	{
		return (this.getDescription() + " ROI with " + this.outerROI.getNPoints() +
				" outer points and " + this.innerROIs.size() + " inner ROI(s)");
	} // toString

	@Override
	public String getDescription()
	{
		return HOLLOW_DESCRIPTION;
	} // getDescription()

	/**
	 * Gets the description for this class.
	 *
	 * @return the description "Hollow".
	 */
	public static String getName()
	{
		return HollowROI.HOLLOW_DESCRIPTION;
	} // getName()

	/**
	 * Gets the position in this ROI where we would like the annotation anchor to be drawn.
	 * This is the centre of this ROI.
	 *
	 * @return the recommended position of the anchor.
	 */
	@Override
	Anchor getAnnotationAnchor()
	{
		return Anchor.CENTRE;
	} // getAnnotationAnchor()

	/**
	 * Get the insets of the margins in which the annotations should be drawn.
	 *
	 * @return The standard margins.
	 */
	@Override
	Insets getAnnotationMargins()
	{
		return IrregularROI.ANNOTATION_INSETS;
	} // getAnnotationMargins()

} // class HollowROI
