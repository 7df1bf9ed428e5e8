package com.velsavia.multisliceimage.roi;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.CoordinateSystem;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.Histogram.BinSpec;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread.Flag;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.swing.Icon;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3f;

/**
 * An Line Region of Interest (ROI).
 *
 */
public class LineROI extends ROI implements LinearROI, RegularROI, RotatableROI, Cloneable
{

	/**
	 * Description of this ROI.
	 */
	private static final String LINE_DESCRIPTION = "Line";

	/**
	 * Used in a ROI File to represent an x1 geometry (in mm).
	 */
	public static final String X1TOKEN = "X1";

	/**
	 * Used in a ROI File to represent an y1 geometry (in mm).
	 */
	public static final String Y1TOKEN = "Y1";

	/**
	 * Used in a ROI File to represent an x2 geometry (in mm).
	 */
	public static final String X2TOKEN = "X2";

	/**
	 * Used in a ROI File to represent an y2 geometry (in mm).
	 */
	public static final String Y2TOKEN = "Y2";

	/**
	 * The insets within which the label will be drawn.
	 */
	private static final Insets ANNOTATION_INSETS = UIScaling.scaleInsets(new Insets(Handle.SIZE_LARGE / 2 + 1,
			Handle.SIZE_LARGE / 2 + 1,
			Handle.SIZE_LARGE / 2 + 1,
			Handle.SIZE_LARGE / 2 + 1));

	/**
	 * The resource name of the icon for this class.
	 */
	private static final String LINE_RESOURCE_NAME = "svg/LineROI.svg";

	/**
	 * The icon for this class.
	 */
	private static final Icon ICON = SVG.getIcon(LineROI.class, LINE_RESOURCE_NAME, 20, 20);

	/**
	 * Line representing the line of interest.
	 */
	private Line2D.Double line;

	/**
	 * Line representing the magnified line of interest.
	 */
	private Line2D displayedLine;

	/**
	 * Constructor giving an empty line.
	 */
	LineROI()
	{
		// This creates a line with both ends at (0,0), which has zero length. Callers set the
		// geometry afterwards.
		this.line = new Line2D.Double();
	}

	/**
	 * Constructor giving an Line ROI with no user colour, default draw colour and state set to "normal".
	 *
	 * @param x1 the x coordinate of the first end of the line, in mm.
	 * @param y1 the y coordinate of the first end of the line, in mm.
	 * @param x2 the x coordinate of the second end of the line, in mm.
	 * @param y2 the y coordinate of the second end of the line, in mm.
	 * @throws ROIException if the line defined has zero length
	 * @see #LineROI(double x1, double y1, double x2, double y2, ROIState state)
	 * @see #LineROI(double x1, double y1, double x2, double y2, byte colour, ROIState state)
	 */
	public LineROI(double x1, double y1, double x2, double y2)
			throws ROIException
	{
		this(x1, y1, x2, y2, (byte) 0, ROIState.NORMAL);
	}

	/**
	 * Constructor giving an Line ROI with no user colour, default draw colour and given state.
	 *
	 * @param x1    the x coordinate of the first end of the line, in mm.
	 * @param y1    the y coordinate of the first end of the line, in mm.
	 * @param x2    the x coordinate of the second end of the line, in mm.
	 * @param y2    the y coordinate of the second end of the line, in mm.
	 * @param state the state this ROI should be set to.
	 * @throws ROIException if the line defined has zero length
	 * @see #LineROI(double x1, double y1, double x2, double y2)
	 * @see #LineROI(double x1, double y1, double x2, double y2, byte colour, ROIState state)
	 */
	public LineROI(double x1, double y1, double x2, double y2, ROIState state)
			throws ROIException
	{
		this(x1, y1, x2, y2, (byte) 0, state);
	}

	/**
	 * Constructor giving an Line ROI from specified coordinates.
	 *
	 * @param x1     the x coordinate of the first end of the line, in mm.
	 * @param y1     the y coordinate of the first end of the line, in mm.
	 * @param x2     the x coordinate of the second end of the line, in mm.
	 * @param y2     the y coordinate of the second end of the line, in mm.
	 * @param colour the user defined colour of the ROI.
	 * @param state  the state this ROI should be set to.
	 * @throws ROIException if the line defined has zero length.
	 * @see #LineROI(double x1, double y1, double x2, double y2)
	 * @see #LineROI(double x1, double y1, double x2, double y2, ROIState state)
	 */
	public LineROI(double x1, double y1, double x2, double y2, byte colour, ROIState state)
			throws ROIException
	{
		super(colour, state);

		// Only exactly equal end points are rejected. Any nonzero separation, however small, is
		// accepted.
		if ((x1 == x2) && (y1 == y2))
			throw new ROIException("zero-length Line ROI cannot be created. Click, hold and drag");

		this.line = new Line2D.Double(x1, y1, x2, y2);
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	void checkIntegrity()
			throws ROIException
	{
		// A zero-length line has an undefined direction and gives 0/0 in getTheta and the
		// intersection code.
		if (this.getLength() == 0.0)
			throw new ROIException("invalid zero-length Line ROI");
	}

	/**
	 * Returns the underlying Line.
	 * Although it is tempting to use this routine to alter the Line coordinates,
	 * this should not be done!
	 * Use the methods in this class, such as move, flipHorizontal
	 * and flipVertical so that the ROI state is
	 * correctly maintained.
	 *
	 * @return the underlying line.
	 */
	public Line2D getLine()
	{
		// This returns the live object, not a copy, so any change made through it bypasses
		// super.move().
		return this.line;
	}

	/**
	 * Gets the length of the line.
	 *
	 * @return the line length, in mm.
	 */
	@Override
	public double getLength()
	{
		double dx = (this.line.getX2() - this.line.getX1());
		double dy = (this.line.getY2() - this.line.getY1());
		// Example: end points 3 mm apart in x and 4 mm apart in y give a length of 5 mm.
		return StrictMath.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Gets the length of the line, in pixels.
	 *
	 * @param dx the size of the x pixels.
	 * @param dy the size of the y pixels.
	 * @return the line length, in pixels.
	 */
	@Override
	public double getLengthPix(float dx, float dy)
	{
		double xPix = (this.line.getX2() - this.line.getX1()) / (double) dx;
		double yPix = (this.line.getY2() - this.line.getY1()) / (double) dy;
		// Example: 3 mm in x with dx = 0.5 is 6 pixels, and 4 mm in y with dy = 1 is 4 pixels,
		// giving sqrt(52) = 7.21 pixels.
		return StrictMath.sqrt(xPix * xPix + yPix * yPix);
	}

	/**
	 * Gets the intensity profile along the line.
	 *
	 * @param data the pixel data. Must be greater than nx * ny elements long.
	 * @param type the data type for the data.
	 * @param nx   the number of pixels in the X dimension.
	 * @param ny   the number of pixels in the Y dimension.
	 * @param slice  which slice we are on (from 0).
	 * @param dx       the size of the x pixels, in mm.
	 * @param dy       the size of the y pixels, in mm.
	 * @param mode the complex format of the pixel data in data.
	 * @return an array of Point. The points are connected together to reconstruct the intensity
	 * profile.
	 */
	@Override
	public Point2D[] getIntensityProfile(Object data, PixelDataType type, int nx, int ny, int slice,
																			 float dx, float dy, ComplexMode mode)
	{
		double x1 = this.line.getX1();
		double y1 = this.line.getY1();
		double x2 = this.line.getX2();
		double y2 = this.line.getY2();

		// Reordering makes the profile run from the left end, or the top end of a vertical line,
		// so the same line drawn in either direction gives the same profile.
		if (x2 < x1 || (x1 == x2 && y2 < y1))
		{
			double tx = x1;   // swap x1 and x2
			x1 = x2;
			x2 = tx;
			double ty = y1;  // swap y1 and y2
			y1 = y2;
			y2 = ty;
		}
		double stepX = (x2 - x1);
		double stepY = (y2 - y1);
		int steps = 1;
		// The line is halved until each step is at most one pixel in both x and y, so steps is
		// always a power of two. Example: 10 mm along x with dx = 1 mm goes 10, 5, 2.5, 1.25,
		// 0.625, giving steps = 16 and 17 samples.
		while (Math.abs(stepX) > dx || Math.abs(stepY) > dy)
		{
			stepX /= 2.0;
			stepY /= 2.0;
			steps *= 2;
		}
		double stepLength = Math.sqrt(stepX * stepX + stepY * stepY);
		List list = new LinkedList();
		double distance = 0.0;
		// The loop is inclusive, so both end points are sampled. Each sample's x value is the
		// distance along the line in mm, and its pixel is found by flooring the pixel position.
		for (int i = 0; i <= steps; ++i)
		{
			int xPix = (int) Math.floor(ROI.mmPosToPix(x1 + i * stepX, dx, nx));
			int yPix = (int) Math.floor(ROI.mmPosToPix(y1 + i * stepY, dy, ny));
			list.add(new Point2D.Double(distance, this.getPixelValue(data, type, mode, xPix, yPix, nx, ny, slice)));
			distance += stepLength;
		}
		return (Point2D[]) list.toArray(new Point2D.Double[list.size()]);
	}

	/**
	 * Get the x coordinate of the first end of the line ROI.
	 *
	 * @return x coordinate of the first end of the line ROI, in mm.
	 */
	public double getX1()
	{
		return this.line.getX1(); // x coordinate of the first end of the line.
	}

	/**
	 * Get the y coordinate of the first end of the line ROI.
	 *
	 * @return y coordinate of the first end of the line ROI, in mm.
	 */
	public double getY1()
	{
		return this.line.getY1(); // y coordinate of the first end of the line.
	}

	/**
	 * Get the x coordinate of the second end of the line ROI.
	 *
	 * @return x coordinate of the second end of the line ROI, in mm.
	 */
	public double getX2()
	{
		return this.line.getX2(); // x coordinate of the second end of the line.
	}

	/**
	 * Get the y coordinate of the second end of the line ROI.
	 *
	 * @return y coordinate of the second end of the line ROI, in mm.
	 */
	public double getY2()
	{
		return this.line.getY2(); // y coordinate of the second end of the line.
	}

	/**
	 * Given an EndHandle, return the
	 * Point that is at,
	 * or nearest to, its opposite end.
	 *
	 * @param endHandle the end handle.
	 * @return the Point that is nearest to the opposite end of
	 * the handle.
	 */
	public Point2D getOppositeEnd(EndHandle endHandle)
	{
		if (this.displayedLine != null)
		{
			// The handle location is compared with the on-screen first end. A match returns the
			// model's second end, in mm. If the line has not been drawn yet, the first end is
			// always returned.
			if (endHandle.getLocation().equals(this.displayedLine.getP1()))
				return this.line.getP2();
			else
				return this.line.getP1();
		} else
			return this.line.getP1();
	}

	/**
	 * A method to create and return an Line ROI from user coordinates.
	 *
	 * @param point1 the start point, in pixels from the top left of the image.
	 * @param point2 the end point, in pixels from the top left of the image.
	 * @param nx     the number of pixels in the x direction.
	 * @param ny     the number of pixels in the y direction.
	 * @param dx     the size of the x pixels, in mm.
	 * @param dy     the size of the y pixels, in mm.
	 * @param colour the user defined colour of the ROI.
	 * @param state  the state this ROI should be set to.
	 * @return an Line ROI object.
	 */
	public static ROI getInstance(Point2D point1, Point2D point2, int nx, int ny,
																float dx, float dy, byte colour, ROIState state)
	{
		double x1 = ROI.pixPosToMm(point1.getX(), nx, dx);
		double y1 = ROI.pixPosToMm(point1.getY(), ny, dy);
		double x2 = ROI.pixPosToMm(point2.getX(), nx, dx);
		double y2 = ROI.pixPosToMm(point2.getY(), ny, dy);
		// This goes through the no-argument constructor and setLine, so unlike the public
		// constructors it accepts equal end points. That allows a plain click; checkIntegrity is
		// what rejects the zero-length result.
		LineROI roi = new LineROI();
		roi.setUserColour(colour);
		roi.setState(state);
		roi.line.setLine(x1, y1, x2, y2);
		return roi;
	}

	/**
	 * Gets the angle that the line is lying at, relative to the x axis.
	 *
	 * @return the angle, in radians.
	 */
	@Override
	public double getTheta()
	{
		// atan, not atan2, so the result is in (-pi/2, pi/2] and the line's direction is ignored.
		// A vertical line gives +-pi/2 through an infinite ratio, and a zero-length line gives
		// NaN.
		return StrictMath.atan((this.line.getY2() - this.line.getY1()) / (this.line.getX2() - this.line.getX1()));
	}

	/**
	 * Sets the angle that the line is lying at, relative to the x axis.
	 * The centre of the line is maintained in the same place.
	 *
	 * @param theta the angle, in radians.
	 */
	@Override
	public void setTheta(double theta)
	{
		// The length and centre are kept, and the first end is placed on the side opposite theta.
		// Example: (0,0)-(4,0) with theta = pi/2 becomes (2,-2)-(2,2).
		super.move();
		// get the centre of the line
		double cx = (this.line.getX1() + this.line.getX2()) / 2.0D;
		double cy = (this.line.getY1() + this.line.getY2()) / 2.0D;

		// get the apparent radius of the line
		double xr1 = this.line.getX1() - cx;
		double yr1 = this.line.getY1() - cy;
		double r = StrictMath.sqrt(xr1 * xr1 + yr1 * yr1);

		// get the end points of the line relative to the centre
		double xr2 = r * StrictMath.cos(theta);
		double yr2 = r * StrictMath.sin(theta);

		// reset the line
		this.line.setLine(cx - xr2, cy - yr2, cx + xr2, cy + yr2);
	}

	/**
	 * Get the centre of the line.
	 *
	 * @return the centre of the line in mm coordinates.
	 */
	@Override
	public Point2D getCentre()
	{
		return new Point2D.Double((this.line.getX1() + this.line.getX2()) / 2.0D,
				(this.line.getY1() + this.line.getY2()) / 2.0D);
	}

	/**
	 * Get the type of interaction required to create this ROI.
	 */
	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK_DRAG;
	}

	/**
	 * Get the area of the ROI that the user sees.
	 * This routine returns a dimensionless 0.0, because the
	 * area of this ROI is 0.0 pixels.
	 *
	 * @return the displayed area of the ROI, in pixels.
	 */
	@Override
	public double getSquareArea()
	{
		return 0.0;
	}

	/**
	 * Move this ROI so that its first end maps to the given point.
	 *
	 * @param start first end to move to this coordinate.
	 * @param end   second end to move to this coordinate.
	 */
	public void move(Point2D start, final Point2D end)
	{
		super.move();
		// Both end points are replaced by the given points. super.move() is called first, as in
		// every other method here that changes the geometry.
		this.line.setLine(start, end);
	}

	/**
	 * Move the ROI by the given x and y difference.
	 *
	 * @param dx the difference to move the x geometry by (in mm).
	 * @param dy the difference to move the y geometry by (in mm).
	 */
	@Override
	public void move(double dx, double dy)
	{
		super.move();
		double x1 = this.line.getX1() + dx;
		double y1 = this.line.getY1() + dy;
		double x2 = this.line.getX2() + dx;
		double y2 = this.line.getY2() + dy;
		this.line.setLine(x1, y1, x2, y2);
	}

	/**
	 * Flip this ROI in a vertical axis through the supplied point.
	 *
	 * @param point the point in mm to flip through.
	 */
	@Override
	public void flipVertical(Point2D point)
	{
		super.move();
		double cy = point.getY();
		// This mirrors y about the point's y (y' = 2cy - y) and leaves x unchanged. Example: cy =
		// 5 and y = 3 give 7.
		double y1 = cy + (this.line.getY1() - cy) * -1.0D;
		double y2 = cy + (this.line.getY2() - cy) * -1.0D;
		this.line.setLine(this.line.getX1(), y1, this.line.getX2(), y2);
	}

	/**
	 * Flip this ROI in a horizontal axis through the supplied point.
	 *
	 * @param point the point in mm to flip through.
	 */
	@Override
	public void flipHorizontal(Point2D point)
	{
		super.move();
		double cx = point.getX();
		// This mirrors x about the point's x (x' = 2cx - x) and leaves y unchanged.
		double x1 = cx + (this.line.getX1() - cx) * -1.0D;
		double x2 = cx + (this.line.getX2() - cx) * -1.0D;
		this.line.setLine(x1, this.line.getY1(), x2, this.line.getY2());
	}

	/**
	 * Re-calculate the ROI shape from the line coordinates.
	 *
	 * @param nx the number of pixels in the x direction.
	 * @param ny the number of pixels in the y direction.
	 * @param dx the size of the x pixels, in mm.
	 * @param dy the size of the y pixels, in mm.
	 * @return an Area which describes this LineROI, in pixel coordinates.
	 */
	@Override
	synchronized ROIArea recalculateShape(int nx, int ny, float dx, float dy)
	{
		// The result is in pixel coordinates. getShape returns the same line in mm.
		double x1 = ROI.mmPosToPix(this.line.getX1(), dx, nx);
		double y1 = ROI.mmPosToPix(this.line.getY1(), dy, ny);
		double x2 = ROI.mmPosToPix(this.line.getX2(), dx, nx);
		double y2 = ROI.mmPosToPix(this.line.getY2(), dy, ny);
		return new ROIArea(new Line2D.Double(x1, y1, x2, y2));
	}

	/**
	 * Get this ROIs underlying shape, ignoring ROI state.
	 *
	 * @return an Area in mm coordinates that describes this ROI.
	 */
	@Override
	ROIArea getShape()
	{
		// A new Line2D is built, so the returned shape does not share the ROI's own line.
		return new ROIArea(new Line2D.Double(this.line.getX1(), this.line.getY1(),
				this.line.getX2(), this.line.getY2()));
	}

	/**
	 * Union this ROI with another.
	 *
	 * @param roi     the ROI to be combined with this.
	 * @param monitor a monitor that can be used to cancel the action.
	 * @return a list of ROIs with this ROI added as a UNION.
	 */
	@Override
	public List<ROI> union(ROI roi, IndeterminateProgressMonitor monitor)
	{
		// A line adds no area, so the union is just the other ROI on its own. Two linear ROIs, or
		// a line and a Marker, give an empty list.
		List list = new LinkedList();

		// if roi is a Marker ROI, or another linear ROI, return an empty list
		if ((roi instanceof Marker) ||
				(roi instanceof LinearROI))
			return list;

		// otherwise the union just has the roi on its own
		list.add(roi);
		return list;
	}

	/**
	 * Remove this LineROI from a (non-linear) ROI.
	 *
	 * @param roi     the (non-linear) ROI to be removed from this ROI.
	 * @param monitor a monitor that can be used to cancel the action.
	 * @return a list of ROIs with this ROI removed as asked.
	 */
	@Override
	public List<ROI> andNot(ROI roi, IndeterminateProgressMonitor monitor)
	{
		// The result is always empty, whatever ROI is given.
		return new LinkedList<>(); // empty list
	}

	/**
	 * Intersect this ROI with another.
	 * <p>
	 * It does not work with Text ROIs: just returns a 0 length list.
	 *
	 * @param roi     the ROI to be intersected.
	 * @param monitor a monitor that can be used to cancel the action.
	 * @return the intersected path.
	 */
	@Override
	public List<ROI> intersect(ROI roi, IndeterminateProgressMonitor monitor)
			throws CancelledException
	{
		List<ROI> roiList = new LinkedList<ROI>();

		// if roi is a Text ROI, just return a zero-length List
		if (roi instanceof Text)
			return roiList;

		// Markers, ellipses and hollow ROIs compute the intersection themselves, taking this line
		// as their argument. Splines and rectangles are first converted to irregular polygons and
		// come back through this method.
		if (roi instanceof Marker)
			return ((Marker) roi).intersect(this, monitor);

		if (roi instanceof LineROI)
		{
			ROI intersectROI = this.intersect(this, (LineROI) roi);
			if (intersectROI != null)
			{
				roiList.add(intersectROI);
				return roiList;
			} else
				return roiList;
		} else if (roi instanceof CurvedLineROI)
		{
			Point2D[] p = ((CurvedLineROI) roi).getVertices();

			// Only consecutive vertex pairs are used, with no closing edge. Repeated vertices make
			// zero-length segments, which throw and are skipped.
			for (int i = 1; i < p.length; ++i)
			{
				try
				{
					LineROI r = new LineROI(p[i - 1].getX(), p[i - 1].getY(), p[i].getX(), p[i].getY());
					List<ROI> l = this.intersect(r, monitor);
					if (l.size() > 0)
						roiList.addAll(l);
				}
				catch (ROIException ignored)
				{
				}
			}
			return roiList;
		} else if (roi instanceof OpenSplineROI)
		{
			return this.intersect(((OpenSplineROI) roi).toIrregular(), monitor);
		} else if (roi instanceof SplineROI)
		{
			return this.intersect(((SplineROI) roi).toIrregular(), monitor);
		} else if (roi instanceof RectangularROI)
		{
			return this.intersect(((RectangularROI) roi).toIrregular(), monitor);
		} else if (roi instanceof EllipticalROI)
		{
			return ((EllipticalROI) roi).intersect(this, monitor);
		} else if (roi instanceof HollowROI)
		{
			return ((HollowROI) roi).intersect(this, monitor);
		} else if (roi instanceof IrregularROI)
		{
			// see if we are vertical
			boolean vertical = StrictMath.abs((this.getX2() - this.getX1()) /
					(this.getY2() - this.getY1())) < 1E-6;

			Point2D[] vertices = ((IrregularROI) roi).getVertices();

			List<Marker> intersections = new LinkedList<>();
			// Each polygon edge, including the closing edge from the last vertex back to the
			// first, is intersected as a LineROI. A zero-length edge throws ROIException and is
			// skipped.
			for (int i = 0; i < vertices.length; ++i)
			{
				try
				{
					LineROI lroi;
					if (i < (vertices.length - 1))
						lroi = new LineROI(vertices[i].getX(), vertices[i].getY(),
								vertices[i + 1].getX(), vertices[i + 1].getY());
					else
						lroi = new LineROI(vertices[i].getX(), vertices[i].getY(), vertices[0].getX(), vertices[0].getY());
					List<ROI> l = this.intersect(lroi, monitor);
					if (l.size() > 0)
					{
						// A Marker is a single crossing, to be sorted along this line. A LineROI
						// result is an edge collinear with this line and goes straight into the
						// output.
						if (l.get(0) instanceof Marker)
						{
							Marker m = (Marker) l.get(0);

							// insert at the right index
							int index = 0;
							// Insertion keeps the crossings sorted by increasing y for a vertical
							// line, or increasing x otherwise. That is the same order the end
							// points are put into below, so the crossings alternate between
							// entering and leaving the polygon.
							if (vertical)
							{
								while (index < intersections.size() && (m.getY() > intersections.get(index).getY()))
									++index;
							} else
							{
								while (index < intersections.size() && (m.getX() > intersections.get(index).getX()))
									++index;
							}
							intersections.add(index, m);
						} else
						{
							roiList.addAll(l);
						}
					}
				}
				catch (ROIException ignored)
				{
				}
			}
			// Worked example: a line from x = 0 to x = 10 through the square x in [2,6] gives
			// crossings at 2 and 6. The first end is outside, so those two crossings pair into one
			// segment from 2 to 6. If the line started inside at x = 4, there would be one
			// crossing at 6 and the output would be 4 to 6.
			if (intersections.size() > 0)
			{
				// order the end points of this line by increasing x or y, depending on whether we are vertical or not
				Point2D lr1 = this.line.getP1();
				Point2D lr2 = this.line.getP2();

				if (vertical)
				{
					if (lr2.getY() < lr1.getY())
					{
						// swap the end points of the LineROI so that they are in increasing y
						lr1 = this.line.getP2();
						lr2 = this.line.getP1();
					}
				} else  // not vertical
				{
					if (lr2.getX() < lr1.getX())
					{
						// swap the end points of the LineROI so that they are in increasing x
						lr1 = this.line.getP2();
						lr2 = this.line.getP1();
					}
				}
				// if the first point of the LineROI is inside the IrregularROI, add a line from there to
				// the first intersection point
				if (((IrregularROI) roi).contains(new Marker(lr1.getX(), lr1.getY(), ROIState.NORMAL)))
				{
					// The ordered first end is inside the polygon, so it pairs with the nearest
					// crossing. Removing that crossing leaves the rest to pair up as entry/exit.
					try
					{
						Marker m1 = intersections.get(0);
						roiList.add(new LineROI(lr1.getX(), lr1.getY(), m1.getX(), m1.getY()));
						intersections.remove(0);
					}
					catch (ROIException ignored)
					{
					}
				}

				// join up the other intersecting points
				while (intersections.size() > 1)
				{
					// Crossings are consumed two at a time, always from the front of the list. If
					// an odd one is left over, it is the exit point before the second end.
					Marker m1 = intersections.get(0);
					Marker m2 = intersections.get(1);
					try
					{
						roiList.add(new LineROI(m1.getX(), m1.getY(), m2.getX(), m2.getY()));
					}
					catch (ROIException ignored)
					{
					}
					intersections.remove(0);
					intersections.remove(0);
				}

				// if the last point of the LineROI is inside the IrregularROI, add a line from
				// the last intersection point to there
				if (intersections.size() == 1)
				{
					// This single leftover crossing is joined to the ordered second end, without a
					// containment test on that end.
					try
					{
						Marker m1 = intersections.get(0);
						roiList.add(new LineROI(m1.getX(), m1.getY(), lr2.getX(), lr2.getY()));
					}
					catch (ROIException ignored)
					{
					}
				}
			}
			return roiList;
		} else if (roi instanceof HollowROI)
			return ((HollowROI) roi).intersect(this);

		// if we get here, then roi is an instance that we have not implemented an intersection for
		throw new InternalError("intersection with " + roi.getClass().getName() +
				" is not implemented");
	}

	/**
	 * To get the exclusive OR of the ROI with a (non-linear) ROI.
	 * <p>
	 * If the given ROI is not a Marker or a linear ROI, this routine just returns a list containing
	 * that ROI.
	 *
	 * @param roi     the (non-linear) ROI to XOR with this ROI.
	 * @param monitor a monitor that can be used to cancel the action.
	 * @return a list of ROIs that are present in either this ROI or the given one, but not in both.
	 */
	@Override
	public List<ROI> exclusiveOr(ROI roi, IndeterminateProgressMonitor monitor)
	{
		LinkedList list = new LinkedList();
		if ((roi instanceof Marker) ||
				(roi instanceof LinearROI))
			return list;

		list.add(roi);
		return list;
	}

	/**
	 * Get the dilated version of the current ROI.
	 *
	 * @param radius the radius to dilate by.
	 * @return a List of ROIs, which defines the area of the dilated ROI. If the List
	 * has exactly one element, that will get used as the ROI. If it has more than one,
	 * then those ROIs are used to define separate areas that are outside the original
	 * ROI: the ROI then must be made into a HollowROI before it is used.
	 */
	@Override
	List<ROI> dilate(final double radius, AtomicInteger progressCount, Flag cancelled)
	{
		List by = new LinkedList();
		// Radius 0 returns a clone, and a negative radius returns an empty list, so erosion of a
		// line leaves nothing.
		if (radius == 0.0)
		{
			by.add(this.clone());
			return by;
		} else if (radius > 0.0)
		{
			// return a rectangle around this line, extended by radius on all sides
			try
			{
				// The dilation is a rectangle, not a rounded shape. It extends radius beyond each
				// end and radius to each side. Example: (0,0)-(10,0) with radius 2 gives corners
				// (-2,2), (12,2), (12,-2) and (-2,-2).
				int nPoints = 4;
				double[] x = new double[nPoints];
				double[] y = new double[nPoints];
				Point2D p1 = this.line.getP1(); // unrotated
				Point2D p2 = this.line.getP2();

				// atan2 keeps the line's direction, so the corners are rotated about the first end
				// and then shifted onto it. A zero-length line still gives a square of side 2 *
				// radius.
				double angle = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());

				double length = p1.distance(p2);
				// corners of the rectangle, unrotated, relative to the start of the line
				x[0] = -radius;
				y[0] = radius;
				x[1] = length + radius;
				y[1] = radius;
				x[2] = length + radius;
				y[2] = -radius;
				x[3] = -radius;
				y[3] = -radius;
				double newX, newY;
				for (int i = 0; i < nPoints; i++)
				{
					// now rotate by the angle of the line
					newX = (x[i] * Math.cos(angle)) - (y[i] * Math.sin(angle));
					newY = (x[i] * Math.sin(angle)) + (y[i] * Math.cos(angle));
					// now shift the points to where this line starts
					x[i] = newX + p1.getX();
					y[i] = newY + p1.getY();
				}
				IrregularROI roi = new IrregularROI(x, y, nPoints, this.getState());
				roi.setSlice(this.getSlice());
				roi.setUserColour(this.getUserColour());
				roi.setState(this.getState());
				by.add(roi);
				if (progressCount != null)
					progressCount.incrementAndGet();
				return by;
			}
			catch (ROIException e)
			{
				throw new InternalError(e.getMessage());
			}

		} else // radius less than zero - return an empty list
			return by;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean setShape(ROIStreamTokenizer in)
			throws IOException
	{
		// The keywords must come in the order X1, Y1, X2, Y2 and are matched case-insensitively.
		// Each of the first three values must be followed by ";". The token after Y2 is left for
		// the caller.
		double x1, y1, x2, y2;

		// read x1
		if (in.nextToken() == StreamTokenizer.TT_WORD &&
				in.sval.compareToIgnoreCase(LineROI.X1TOKEN) == 0) // we've got a x1 token
		{
			if (in.nextToken() != '=')
				throw new IOException("expected \"=\" while reading x1 of " + this.getDescription() + " ROI, got "
						+ in.toString());
			x1 = in.getNumber("x1 of " + this.getDescription() + " ROI");
			// check for semicolon
			if (in.nextToken() != ';')
				throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got "
						+ in.toString());
		} else // not a x1 token
			throw new IOException("expected Keyword \"" + LineROI.X1TOKEN + "\" got " + in.toString());

		// read y1
		if (in.nextToken() == StreamTokenizer.TT_WORD &&
				in.sval.compareToIgnoreCase(LineROI.Y1TOKEN) == 0) // we've got a y1 token
		{
			if (in.nextToken() != '=')
				throw new IOException("expected \"=\" while reading y1 of " + this.getDescription() + " ROI, got "
						+ in.toString());
			y1 = in.getNumber("y1 of " + this.getDescription() + " ROI");
			// check for semicolon
			if (in.nextToken() != ';')
				throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got "
						+ in.toString());
		} else // not a y1 token
			throw new IOException("expected Keyword \"" + LineROI.Y1TOKEN + "\" got " + in.toString());

		// read x2
		if (in.nextToken() == StreamTokenizer.TT_WORD &&
				in.sval.compareToIgnoreCase(LineROI.X2TOKEN) == 0) // we've got a x2 token
		{
			if (in.nextToken() != '=')
				throw new IOException("expected \"=\" while reading x2 of " + this.getDescription() + " ROI, got "
						+ in.toString());
			x2 = in.getNumber("x2 of " + this.getDescription() + " ROI");
			// check for semicolon
			if (in.nextToken() != ';')
				throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got "
						+ in.toString());
		} else // not a x2 token
			throw new IOException("expected Keyword \"" + LineROI.X2TOKEN + "\" got " + in.toString());

		// read y2
		if (in.nextToken() == StreamTokenizer.TT_WORD &&
				in.sval.compareToIgnoreCase(LineROI.Y2TOKEN) == 0) // we've got a y2 token
		{
			if (in.nextToken() != '=')
				throw new IOException("expected \"=\" while reading y2, of " + this.getDescription() + " ROI, got "
						+ in.toString());
			y2 = in.getNumber("y2 of " + this.getDescription() + " ROI");
			// The geometry is replaced only once all four values have been read, so a parse
			// failure leaves the previous line unchanged. Equal end points are not rejected here.
			this.line = new Line2D.Double(x1, y1, x2, y2);
		} else // not a y2 token
			throw new IOException("expected Keyword \"" + LineROI.Y2TOKEN + "\" got " + in.toString());

		return true;
	}

	/**
	 * Draw the ROI onto a given Graphics object.
	 *
	 * @param g              the Graphics object to be drawn into.
	 * @param area           the rectangular area of the display image to be drawn, in mm.
	 * @param zoomWidth      the width of the imageIcon, in pixels.
	 * @param zoomHeight     the height of the imageIcon, in pixels.
	 * @param xOffset        the x offset of the zoomed imageIcon on the canvas, in pixels.
	 * @param yOffset        the y offset of the zoomed imageIcon on the canvas, in pixels.
	 * @param nx             the number of columns in the actual image data.
	 * @param ny             the number of rows in the actual image data.
	 * @param dx             the size of the pixels in the image, in mm.
	 * @param dy             the size of the pixels in the image, in mm.
	 * @param drawAnnotation true if you want the annotation for this ROI drawn.
	 * @return true if the ROI was drawn in this region, and false if it was not.
	 */
	@Override
	public boolean draw(Graphics g, final Rectangle area,
											int zoomWidth, int zoomHeight,
											int xOffset, int yOffset,
											int nx, int ny,
											float dx, float dy,
											boolean drawAnnotation)
	{
		// initialise the ROI area
		this.setDisplayedRoiArea((Area) null);
		// Both values are cleared first, so a line that falls outside the view cannot be selected,
		// or matched by a handle, at its previous screen position.
		this.displayedLine = null;

		// calculate the zoom factors in x and y
		double xZoomFactor = (double) zoomWidth / area.getWidth();
		double yZoomFactor = (double) zoomHeight / area.getHeight();

		Line2D lroi = new Line2D.Double(ROI.mmPosToPix(this.line.getX1(), dx, nx), ROI.mmPosToPix(this.line.getY1(), dy, ny),
				ROI.mmPosToPix(this.line.getX2(), dx, nx), ROI.mmPosToPix(this.line.getY2(), dy, ny));

		// Rectangle2D.intersects is always false for a bounding box of zero width or height. That
		// is why exactly vertical and exactly horizontal lines are accepted by the separate range
		// tests below.
		Point2D p1 = lroi.getP1();
		Point2D p2 = lroi.getP2();

		// if the ROI does not hit the display area, return
		if (!area.intersects(lroi.getBounds2D()) &&
				!((p1.getX() == p2.getX()) && (p1.getX() >= area.getX()) && (p1.getX() <= (area.getX() + area.getWidth()))) &&
				!((p1.getY() == p2.getY()) && (p1.getY() >= area.getY()) && (p1.getY() <= (area.getY() + area.getHeight()))))
			return false;

		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
		g2d.setStroke(UIScaling.SCALED_BASIC_STROKE);

		// convert the end points to screen coordinates
		int x1 = xOffset + (int) StrictMath.round((lroi.getX1() - area.getX()) * xZoomFactor);
		int y1 = yOffset + (int) StrictMath.round((lroi.getY1() - area.getY()) * yZoomFactor);
		int x2 = xOffset + (int) StrictMath.round((lroi.getX2() - area.getX()) * xZoomFactor);
		int y2 = yOffset + (int) StrictMath.round((lroi.getY2() - area.getY()) * yZoomFactor);
		// The selection rectangle needs its minimum corner first. It is kept in screen
		// coordinates, so a line one screen pixel away on a zoomed image can still be picked.
		double x_0 = x1, x_1 = x2, y_0 = y1, y_1 = y2;
		if (x1 > x2)
		{
			x_0 = x2;
			x_1 = x1;
		}
		if (y1 > y2)
		{
			y_0 = y2;
			y_1 = y1;
		}
		// tell this ROI what the area is that would be clicked on to select it
		// do this in the current view coordinates because otherwise selecting a line just 1 screen pixel
		// away in a zoomed image can be difficult
		this.setDisplayedRoiArea(new ROIArea(new Rectangle2D.Double(x_0, y_0, x_1 - x_0, y_1 - y_0)));

		// ready to draw the ROI
		g.setColor(this.getColor());
		// draw the line
		this.displayedLine = new Line2D.Double(x1, y1, x2, y2);
		g2d.draw(this.displayedLine);
		// draw a small X at the ends of the line
		int lineLength = UIScaling.scaleOddInt(7);
		g.drawLine(x1 - lineLength / 2, y1 - lineLength / 2,
				x1 + lineLength / 2, y1 + lineLength / 2); // draw a X
		g.drawLine(x1 - lineLength / 2, y1 + lineLength / 2,
				x1 + lineLength / 2, y1 - lineLength / 2);

		g.drawLine(x2 - lineLength / 2, y2 - lineLength / 2,
				x2 + lineLength / 2, y2 + lineLength / 2); // draw an X
		g.drawLine(x2 - lineLength / 2, y2 + lineLength / 2,
				x2 + lineLength / 2, y2 - lineLength / 2);

		if (this.getState() == ROIState.EDITABLE)
		{
			// create the handles
			int size = Handle.getSize((int) StrictMath.sqrt((x2 - x1) * (x2 - x1) +
					(y2 - y1) * (y2 - y1)));
			// Existing handles are reused when there are already three, and resized only when the
			// size derived from the on-screen length changes. handles[1] and handles[2] sit on the
			// same end points as displayedLine, which getOppositeEnd relies on.
			if (this.handles != null && this.handles.length == 3)
			{
				this.handles[0].setLocation((x1 + x2) / 2, (y1 + y2) / 2);
				this.handles[1].setLocation(x1, y1);
				this.handles[2].setLocation(x2, y2);
				if (this.handles[0].getSize() != size)
				{
					for (int i = 0; i < 3; i++)
						this.handles[i].setSize(size);
				}
			} else
			{
				this.handles = new Handle[3];
				this.handles[0] = new CentreHandle((x1 + x2) / 2, (y1 + y2) / 2, size);
				this.handles[1] = new EndHandle(x1, y1, size);
				this.handles[2] = new EndHandle(x2, y2, size);
			}
		} else
			this.handles = null;

		this.drawHandles(g);

		if (drawAnnotation)
			this.drawAnnotation(g, (x1 + x2) / 2, (y1 + y2) / 2);

		return true;
	}

	/**
	 * Draw this ROI into an orthogonal view.
	 *
	 * @param intoImage        the Image to draw into.
	 * @param imageViewPoint   the view point that references this OrthogonalImageCanvas.
	 * @param imagePlaneToView the Transform from image to screen coordinates.
	 * @param nx               the number of columns in the actual image data.
	 * @param ny               the number of rows in the actual image data.
	 * @param nz               the number of slices in the actual image data.
	 * @param dx               the size of the pixels in the image, in mm.
	 * @param dy               the size of the pixels in the image, in mm.
	 * @param highlightROI     true iff we are to highlight this ROI, because the mouse is over it.
	 */
	@Override
	public void drawInOrthoView(final Image intoImage,
															final Point3f imageViewPoint,
															final Transform3D imagePlaneToView,
															int nx,
															int ny,
															int nz,
															float dx,
															float dy,
															boolean highlightROI)
	{
		// an orthogonal view ROI is drawn without an annotation

		// find where the image view point (in the centre of the draw area) maps onto when
		// it is transformed to the view coord system
		Point3f centrePoint = new Point3f();
		// The ROI's end points are placed at the voxel centre of its slice (slice + 0.5) and
		// mapped into view coordinates. The view's own slice is the z of the mapped view point.
		imagePlaneToView.transform(imageViewPoint, centrePoint);

		Point3f imagePoint1 = new Point3f(
				(float) ROI.mmPosToPix(this.line.getX1(), dx, nx),
				(float) ROI.mmPosToPix(this.line.getY1(), dy, ny),
				this.getSlice() + 0.5f);  // centre of the voxel
		Point3f mappedPoint1 = new Point3f();
		imagePlaneToView.transform(imagePoint1, mappedPoint1);

		Point3f imagePoint2 = new Point3f(
				(float) ROI.mmPosToPix(this.line.getX2(), dx, nx),
				(float) ROI.mmPosToPix(this.line.getY2(), dy, ny),
				this.getSlice() + 0.5f);  // centre of the voxel;
		Point3f mappedPoint2 = new Point3f();
		imagePlaneToView.transform(imagePoint2, mappedPoint2);

		// The exact float equality means only a line precisely parallel to the view plane, and
		// lying in it, is drawn in full. Otherwise at most a short mark is drawn where it crosses.
		if (mappedPoint2.z == mappedPoint1.z) // this line is exactly parallel to the image plane
		{
			if (mappedPoint2.z == centrePoint.z) // and lies within it
			{
				// work out how big the pixels are
				Point3f unitxyz1 = new Point3f(0.0f, 0.0f, 0.0f);
				Point3f unitxyz2 = new Point3f(0.0f, 0.0f, 1.0f);
				imagePlaneToView.transform(unitxyz1, unitxyz1);
				imagePlaneToView.transform(unitxyz2, unitxyz2);
				unitxyz2.sub(unitxyz1);
				// Example: if the line's end points map to z = 2 and z = 6 and the view plane is
				// at z = 3, t = 0.25. The crossing is then a quarter of the way along the line.
				unitxyz2.scale(0.5f); // offset by half a pixel

				// draw a straight line between the points, but with a thickness of 1 pixel
				Graphics2D g = (Graphics2D) intoImage.getGraphics();
				g.setColor(this.getColor());
				Point3f lower = new Point3f(mappedPoint1);
				lower.sub(unitxyz2);
				Point3f upper = new Point3f(mappedPoint2);
				upper.add(unitxyz2);
				// The rectangle is widened by half a voxel at each end, in the direction the image
				// z axis maps to, so an in-plane line shows with one voxel's thickness.
				g.fillRect(Math.round(lower.x), Math.round(lower.y),
						Math.round(upper.x - lower.x), Math.round(upper.y - lower.y));
				g.dispose();
			}
			return;
		} else // this line crosses the image plane in the third dimension
		{
			// find where the image point crosses the image plane
			float t = (centrePoint.z - mappedPoint1.z) / (mappedPoint2.z - mappedPoint1.z);
			if (t >= 0.0f && t <= 1.0f) // it lies on the line
			{
				// interpolate the point for the ROI
				Point3f mappedLineROIPoint = new Point3f();
				mappedLineROIPoint.interpolate(mappedPoint1, mappedPoint2, t);

				// work out how many pixels the line ROI should be offset by
				// work out how big the pixels are
				Point3f unitxyz1 = new Point3f(0.0f, 0.0f, 0.0f);
				Point3f unitxyz2 = new Point3f(0.0f, 0.0f, 1.0f);
				imagePlaneToView.transform(unitxyz1, unitxyz1);
				imagePlaneToView.transform(unitxyz2, unitxyz2);
				unitxyz2.sub(unitxyz1);
				unitxyz2.scale(0.5f); // offset by half a pixel

				// draw a short line across the crossing point
				Graphics2D g = (Graphics2D) intoImage.getGraphics();
				g.setColor(this.getColor());
				Point3f lower = new Point3f(mappedLineROIPoint);
				lower.sub(unitxyz2);
				Point3f upper = new Point3f(mappedLineROIPoint);
				upper.add(unitxyz2);
				g.drawLine(Math.round(lower.x), Math.round(lower.y),
						Math.round(upper.x), Math.round(upper.y));
				g.dispose();

			} else // the image point is not between these two points
				return; // so nothing to draw
		}
	}

	/**
	 * Selects or deselects this ROI if the given Point lies on this ROI.
	 * <p>
	 * It does nothing if the ROI had state DELETED, or DELETED_SELECTED (unless the
	 * deletedToo flag is set) - so calling this routine will have no effect in these states.
	 *
	 * @param p          the Point to test.
	 * @param select     true if you want to select this ROI (make it SELECTED),
	 *                   false if you want to deselect it (make it NORMAL).
	 * @param deletedToo true if you want deleted ROIs to be potentially undeleted too.
	 * @param modifier   the modifier key mask, e.g. InputEvent.SHIFT_DOWN_MASK, InputEvent.CTRL_DOWN_MASK.
	 * @return true if the point was inside the ROI, and it was selected/deselected, false otherwise.
	 */
	@Override
	public boolean selectDeselect(Point p, boolean select, boolean deletedToo, int modifier)
	{
		// The && binds tighter than ||, so deletedToo alone is enough to enter this branch
		// whatever the state.
		if ((this.getState() != ROIState.DELETED) &&
				(this.getState() != ROIState.DELETED_SELECTED) ||
				deletedToo)
		{
			if (p == null)
				return false;
			// The displayed area and displayedLine are both cleared at the start of draw and set
			// together later, so a null area also guards the dereference of displayedLine below.
			if (this.getDisplayedRoiArea() == null)
				return false;
			// The point is truncated to whole screen pixels. The squared distance to the drawn
			// segment is compared with the squared tolerance, which avoids a square root.
			double x = (int) p.getX();
			double y = (int) p.getY();
			// we don't want to compare exact integers for an Line, because
			// it is too difficult for the user to get be exactly on the line.
			// So we want to determine whether we are within the select tolerance of the Line
			final double tolerance = ROI.SELECT_TOLERANCE * ROI.SELECT_TOLERANCE; // in pixels^2
			if (this.displayedLine.ptSegDistSq(x, y) < tolerance)
			{
				this.changeSelection(select, modifier);
				return true;
			} else
				return false;
		}
		// ROI was deleted and selected, so deselect it
		else if (this.getState() == ROIState.DELETED_SELECTED)
		{
			this.setState(ROIState.DELETED);
			return true;
		} else
			return false;
	}

	/**
	 * Gets statistics from the area of the image enclosed by this ROI.
	 * If the ROI has been deleted, then the saved statistics are used.
	 * If action is MaskAction.MASK_OUTSIDE, then the image outside the ROI will be masked out.
	 *
	 * @param data     the pixel data. Must be greater than nx * ny elements long.
	 * @param type     the data type for the data.
	 * @param nx       the number of pixels in the X dimension.
	 * @param ny       the number of pixels in the Y dimension.
	 * @param slice    which slice we are on (from 0).
	 * @param dx       the size of the x pixels, in mm.
	 * @param dy       the size of the y pixels, in mm.
	 * @param action   what action to take to the ROI mask
	 * @param maskMode how to mask the pixels in the mask
	 * @param maskVal  Optional value to set masked out pixels to if <code>maskMode</code> is <code>MaskMode.SET</code>.
	 * @param out      where debug output goes to.
	 * @param rgb      true if the data is RGB.
	 * @param mode     the complex format of the pixel data in data.
	 * @return a ROIStats object which contains statistics of this ROI.
	 */
	@Override
	public synchronized ROIStats getStats(Object data, PixelDataType type,
																				int nx, int ny, int slice,
																				float dx, float dy,
																				MaskAction action, MaskMode maskMode, double maskVal,
																				PrintStream out, boolean rgb, ComplexMode mode)
	{
		// check to see if the ROI was deleted and we have saved statistics:
		// use them instead then
		if (this.isDeleted() && this.getSavedStats() != null)
			return this.getSavedStats();

		// A line encloses no pixels, so masking outside it sets every pixel of the slice to
		// maskVal, and the returned statistics all describe maskVal.
		if ((action == MaskAction.MASK_OUTSIDE) || (action == MaskAction.MASK_OUTSIDE_SOFT))
		{
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++)
					this.setPixelValue(data, type, x, y, nx, ny, slice, maskVal);
			return new ROIStats(0.0, maskVal, 0.0, maskVal, maskVal);
		} else // return ROI stats
		{
			if (data == null)
				return new ROIStats(0.0);

			// get the bounding rectangle: iterate over the pixels in that
			Rectangle2D rr = this.getBoundingRectangle(nx, ny, dx, dy);
			// The loop bounds are floored and ceiled and then iterated inclusively, so pixels
			// touched by either end are visited. Pixels the line does not cross have zero
			// intersection length and are skipped.
			int imnx = (int) StrictMath.floor(rr.getX()),
					imxx = (int) StrictMath.ceil(rr.getX() + rr.getWidth()),
					imny = (int) StrictMath.floor(rr.getY()),
					imxy = (int) StrictMath.ceil(rr.getY() + rr.getHeight());

			// find the range of values to calculate the bins over
			double minSeen = Double.POSITIVE_INFINITY;
			double maxSeen = Double.NEGATIVE_INFINITY;
			// The first pass only finds the value range used to size the histogram bins. Any NaN
			// or infinite value aborts and returns empty statistics.
			for (int y = imny; y <= imxy; y++)
			{
				for (int x = imnx; x <= imxx; x++)
				{
					Rectangle2D pixelRect = new Rectangle2D.Double(x,
							y,
							1.0,
							1.0);

					if (this.getIntersectionLength(pixelRect, nx, ny, dx, dy) > 0.0)
					{
						double value = this.getPixelValue(data, type, mode, x, y, nx, ny, slice);
						if (Double.isNaN(value) || Double.isInfinite(value))
							return new ROIStats(0.0);

						if (value < minSeen)
							minSeen = value;
						if (value > maxSeen)
							maxSeen = value;
					} // ...for pixels in the bounding rectangle that are on the stripe
				} // ...for x
			} // ...for y

			// so now generate bins spanning this interval
			double binStart = 0.0;
			double binWidth = 0.0;
			double[] bins = null;
			try
			{
				// If calcBins throws, bins stays null and the second pass skips histogram
				// accumulation.
				BinSpec spec = Histogram.calcBins(minSeen, maxSeen, type, mode);
				binStart = spec.min;
				binWidth = spec.binWidth;
				bins = new double[spec.nBins];
			}
			catch (InvalidImageException ignored)
			{
			}

			// calculate sums for the mean and standard deviation
			double sx = 0.0;   // sum of the pixel values
			double sxx = 0.0; // the sum of the pixel values squared
			for (int y = imny; y <= imxy; y++)
			{
				for (int x = imnx; x <= imxx; x++)
				{
					Rectangle2D pixelRect = new Rectangle2D.Double(x,
							y,
							1.0,
							1.0);

					// Each pixel is weighted by the length of line inside it, in pixels. Example:
					// values 10 and 20 crossed for 0.5 and 1.5 pixels give sx = 35 and a total
					// length of 2, so the mean is 17.5.
					double intersectionLength = this.getIntersectionLength(pixelRect, nx, ny, dx, dy);
					if (intersectionLength > 0.0)
					{
						double pixelValue = this.getPixelValue(data, type, mode, x, y, nx, ny, slice);
						sx += intersectionLength * pixelValue;
						sxx += intersectionLength * pixelValue * pixelValue;
						if (bins != null) // we have some bins to keep track of
							bins[(int) StrictMath.floor((pixelValue - binStart) / binWidth)] += intersectionLength;
					} // ...for pixels in the bounding rectangle that are on the stripe
				} // ...for x
			} // ...for y

			double mean = 0.0, sigma = 0.0;
			double length = this.getLengthPix(dx, dy); // calculate the length, in pixels
			if (length > 0.0)
			{
				mean = sx / length; // mean of the stripe
				// sigma is sqrt(E[x^2] - mean^2). The comparison stops rounding from producing the
				// square root of a negative number.
				if (sxx > (mean * mean * length))
					sigma = StrictMath.sqrt((sxx - (mean * mean * length)) / length); // sd of the stripe
				else
					sigma = 0.0;
			} else // 0 length!
			{
				// A zero-length line reports the single pixel at the bounding rectangle's corner,
				// with one histogram bin.
				minSeen = this.getPixelValue(data, type, mode, (int) StrictMath.floor(rr.getX()), (int) StrictMath.floor(rr.getY()), nx, ny, slice);
				mean = minSeen;
				maxSeen = minSeen;
				sigma = 0.0;
				bins = new double[1];
				bins[0] = 1.0; // set the value of the bin that minSeen is in
			}
			return new ROIStats(0.0, mean, sigma, minSeen, maxSeen, new Histogram(bins, binStart, binWidth));
		}
	}

	/**
	 * Write out this ROI's coordinates, relative to an affine transform.
	 * The end points of the line are written out.
	 *
	 * @param transform the affine transform.
	 * @param nx        the number of columns in the actual image data.
	 * @param ny        the number of rows in the actual image data.
	 * @param nz        the number of slices in the actual image data.
	 * @param dx        the size of the pixels in the image, in mm.
	 * @param dy        the size of the pixels in the image, in mm.
	 * @param dz        the z thickness of pixels in the image, in mm.
	 * @param slice     the slice the ROI is to get written out for.
	 * @param cs        which coordinate system to use.
	 * @param out       the stream to write error messages to.
	 */
	@Override
	public void writeCoordinates(AffineTransform3D transform, int nx, int ny, int nz,
															 float dx, float dy, float dz, int slice,
															 CoordinateSystem cs, PrintStream out)
	{
		double x1 = this.line.getX1();
		double y1 = this.line.getY1();
		double x2 = this.line.getX2();
		double y2 = this.line.getY2();

		// Both end points are written in order at the voxel centre of the given slice (slice +
		// 0.5).
		this.writeCoord(ROI.mmPosToPix(x1, dx, nx),
				ROI.mmPosToPix(y1, dy, ny),
				slice + 0.5,
				nx, ny, nz, dx, dy, dz, transform, cs, out);
		this.writeCoord(ROI.mmPosToPix(x2, dx, nx),
				ROI.mmPosToPix(y2, dy, ny),
				slice + 0.5,
				nx, ny, nz, dx, dy, dz, transform, cs, out);
	}


	/**
	 * Gets the length that this line ROI intersects the given rectangle.
	 *
	 * @param rect the rectangular region to get the intersection length with, in pixel coordinates.
	 * @param nx   the number of pixels in the x direction.
	 * @param ny   the number of pixels in the y direction.
	 * @param dx   the size of the x pixels, in mm.
	 * @param dy   the size of the y pixels, in mm.
	 * @return the intersection length, in pixels.
	 */
	public double getIntersectionLength(Rectangle2D rect,
																			int nx, int ny,
																			float dx, float dy)
	{
		// get the edges of the rectangle
		double leftX = rect.getX();
		// The rectangle is in pixel coordinates, so the line's end points are converted to pixels
		// before any comparison. The result is a length in pixels, which is the unit that getStats
		// divides by getLengthPix.
		double topY = rect.getY();
		double rightX = leftX + rect.getWidth();
		double bottomY = topY + rect.getHeight();

		// get the end points of the line in pixel coordinates
		double by1 = ROI.mmPosToPix(this.line.getX1(), dx, nx);
		double bx1 = ROI.mmPosToPix(this.line.getY1(), dy, ny);
		double by2 = ROI.mmPosToPix(this.line.getX2(), dx, nx);
		double bx2 = ROI.mmPosToPix(this.line.getY2(), dy, ny);

		// make sure x1 is less than x2
		if (by1 > by2)
		{
			double temp = by1;
			by1 = by2;
			by2 = temp;

			temp = bx1;
			bx1 = bx2;
			bx2 = temp;
		}
		// Despite their names, by1/by2 hold the x pixel positions and bx1/bx2 hold the y
		// positions. After the swap by1 <= by2. dfdx and dfdy are both negated differences, so
		// their ratio is still the slope.
		double dfdx = by1 - by2;
		double dfdy = bx1 - bx2;

		// check for case where the line is vertical
		if (dfdx == 0.0D) // perfectly vertical
		{
			// The x test is half-open ([leftX, rightX)), so a vertical line lying exactly on the
			// edge shared by two adjacent pixels is counted in only one of them.
			if ((by1 >= leftX) && (by1 < rightX)) // line is within left and right ranges
			{
				if (bx1 > bx2)
				{
					// reorder so in increasing y
					double temp = by1;
					by1 = by2;
					by2 = temp;
					temp = bx1;
					bx1 = bx2;
					bx2 = temp;
				}
				if ((bx1 > bottomY) || (bx2 < topY)) // line is outside the y range of the rectangle
					return 0.0;
				else // line is within range of both x and y in the rectangle
				{
					if (bx1 < topY)
						bx1 = topY; // chop extra line off the top
					if (bx2 > bottomY)
						bx2 = bottomY; // chop extra line off the bottom
					double xLen = by2 - by1;
					double yLen = bx2 - bx1;
					return StrictMath.sqrt(xLen * xLen + yLen * yLen);
				}
			} else // line is not within x bounds, so return 0
				return 0.0;
		} else // not perfectly vertical
		{

			// define the cartesian description of the line: f(x) = mx + c
			double m = dfdy / dfdx;
			// Worked example: for the pixel [2,3] x [4,5] and a line from (0,3) to (4,5), m = 0.5
			// and c = 3. Clipped to x in [2,3], the line's y runs from 4 to 4.5, both inside the
			// pixel, so the length is sqrt(1 + 0.25) = 1.118.
			double c = bx1 - m * by1;

			// check that there is some overlap with the rectangle
			if (by1 > rightX)
				return 0.0; // line is to the right of the pixel

			if (by2 < leftX)
				return 0.0; // line is to the left of the pixel

			// reset x1 & x2 for the section of the line that is inside the mask
			if (by1 > leftX)
				leftX = by1;
			// leftX and rightX now bound only the x range that the line and the pixel share.
			// topLineXPos and bottomLineXPos are the line's y values at those two x positions, not
			// x positions.
			if (by2 < rightX)
				rightX = by2;

			// do the tops and bottoms of the pixel overlap
			double topLineXPos = m * leftX + c,
					bottomLineXPos = m * rightX + c;
			// If both clipped ends are above the top, or both are at or below the bottom, the line
			// misses the pixel. The test on bottomY is inclusive, so a line lying on a bottom edge
			// belongs to the pixel below.
			if ((topLineXPos < topY) && (bottomLineXPos < topY))
				return 0.0;
			if ((topLineXPos >= bottomY) && (bottomLineXPos >= bottomY))
				return 0.0;

			// create the part of the line inside the pixel
			Line2D.Double partOfLine = new Line2D.Double(leftX, topLineXPos, rightX, bottomLineXPos);

			// if the line is horizontal, just return the length of the part of the line
			if (m == 0.0)
				return rightX - leftX;

			// now truncate the line so that it only goes through the pixel
			if (topLineXPos > bottomY)
				partOfLine.setLine(new Point2D.Double((bottomY - c) / m, bottomY), partOfLine.getP2());
			// Each end that lies outside the pixel's y range is moved along the line to the y edge
			// it crossed. The horizontal case has already returned, so the division by m is never
			// by zero.
			if (bottomLineXPos > bottomY)
				partOfLine.setLine(partOfLine.getP1(), new Point2D.Double((bottomY - c) / m, bottomY));
			if (topLineXPos < topY)
				partOfLine.setLine(new Point2D.Double((topY - c) / m, topY), partOfLine.getP2());
			if (bottomLineXPos < topY)
				partOfLine.setLine(partOfLine.getP1(), new Point2D.Double((topY - c) / m, topY));

			// return the length
			return partOfLine.getP1().distance(partOfLine.getP2());
		} // ...not perfectly vertical
	}

	/**
	 * Gets the smallest rectangle that enclose this ROI.
	 *
	 * @param nx
	 * @param ny
	 * @param dx
	 * @param dy
	 * @return the smallest enclosing rectangle, in pixel coordinates.
	 */
	@Override
	public Rectangle2D getBoundingRectangle(int nx, int ny,
																					float dx, float dy)
	{
		// The minimum corner is found in mm and then converted to pixels. The width and height are
		// converted as lengths, without the position offset.
		double minX = this.line.getX1();
		if (this.line.getX2() < minX)
			minX = this.line.getX2();
		double minY = this.line.getY1();
		if (this.line.getY2() < minY)
			minY = this.line.getY2();
		double width = StrictMath.abs(this.line.getX1() - this.line.getX2());
		double height = StrictMath.abs(this.line.getY1() - this.line.getY2());
		return new Rectangle2D.Double(ROI.mmPosToPix(minX, dx, nx),
				ROI.mmPosToPix(minY, dy, ny),
				ROI.mmToPix(width, dx),
				ROI.mmToPix(height, dy));
	}

	/**
	 * Return the Feret diameters for this LineROI.
	 * Note that for this object, the Feret angle is always
	 * set to 0.0, and the Feret min and max lengths are both equal
	 * to the length of the line ROI.
	 *
	 * @return a Feret object with max, min and theta set.
	 */
	@Override
	public Feret getFeret()
	{
		return new Feret(0.0, this.getLength());
	}

	/**
	 * Return the perimeter of this LineROI.
	 * In this case this is defined as twice its length.
	 *
	 * @return the perimeter.
	 */
	@Override
	public double getPerimeter()
	{
		// Example: a 5 mm line has a perimeter of 10 mm.
		return 2.0 * this.getLength();
	}

	/**
	 * Return the centroid of the LineROI.
	 * This is actually defined as the centre of the line.
	 */
	@Override
	public Point2d getCentroid()
	{
		return new Point2d((this.line.getX1() + this.line.getX2()) / 2.0,
				(this.line.getY1() + this.line.getY2()) / 2.0);
	}

	/**
	 * Return the principal axis angle of the LineROI.
	 *
	 * @return the principal axis angle in radians, from the x-axis.
	 */
	public double getPrincipalAxisAngle()
	{
		// This is the same value as getTheta, with the same range and the same vertical and
		// zero-length behaviour.
		return StrictMath.atan((this.line.getY2() - this.line.getY1()) /
				(this.line.getX2() - this.line.getX1()));
	}

	/**
	 * Get the perimeter points of the LineROI.
	 *
	 * @return a list holding the two end points of the line.
	 */
	@Override
	List<Point2d> getPerimeterPoints()
	{
		List<Point2d> pList = new ArrayList<Point2d>(2);
		pList.add(new Point2d(this.line.getX1(), this.line.getY1()));
		pList.add(new Point2d(this.line.getX2(), this.line.getY2()));
		return pList;
	}

	/**
	 * Returns the string which is used to save this ROI to a ROI file.
	 *
	 * @param prefix the text at the beginning of each line.
	 * @param adler  an Adler checksum object to update.
	 * @return a linefeed separated String, describing each line of the file save.
	 */
	@Override
	String getSaveDescription(String prefix, Adler32 adler)
	{
		String descr;
		// The checksum is fed the four values in the same six-decimal format and the same order as
		// the text written below. A reader can then recompute it from what it parses.
		this.updateChecksum(adler, this.line.getX1(), LocaleIndependentFormats.SIX_DP_FORMAT);
		this.updateChecksum(adler, this.line.getY1(), LocaleIndependentFormats.SIX_DP_FORMAT);
		this.updateChecksum(adler, this.line.getX2(), LocaleIndependentFormats.SIX_DP_FORMAT);
		this.updateChecksum(adler, this.line.getY2(), LocaleIndependentFormats.SIX_DP_FORMAT);
		// The output has the form "X1=a; Y1=b; X2=c; Y2=d", which is exactly the token sequence
		// setShape expects.
		descr = prefix + LineROI.X1TOKEN + "=" +
				LocaleIndependentFormats.SIX_DP_FORMAT.format(this.line.getX1()) +
				"; " + LineROI.Y1TOKEN + "=" +
				LocaleIndependentFormats.SIX_DP_FORMAT.format(this.line.getY1()) +
				"; " + LineROI.X2TOKEN + "=" +
				LocaleIndependentFormats.SIX_DP_FORMAT.format(this.line.getX2()) +
				"; " + LineROI.Y2TOKEN + "=" +
				LocaleIndependentFormats.SIX_DP_FORMAT.format(this.line.getY2()) + Platform.LINE_SEPARATOR;
		return descr;
	}

	/**
	 * Returns a JDialog which allows the user to create a LineROI by specifying the full extent of the line.
	 */
	public static ROICreateDialog getCreateDialog(CanAddROIToFrame callingFrame)
	{
		return new LineROICreateDialog(callingFrame);
	}

	/**
	 * Does this ROI contain the given ROI?
	 * That is, is the area of this ROI >= the input ROI?
	 *
	 * @param roi the ROI to see if it is inside this ROI.
	 * @return <code>true</code> if <code>roi</code> is contained within this ROI.
	 */
	@Override
	public boolean contains(ROI roi)
	{
		// This always returns false, because a line has no area to hold another ROI.
		return false; // an line area is just 0
	}

	/**
	 * Tests whether the given line ROI is equal to this one.
	 * Both of the Line coordinates are tested.
	 */
	@Override
	public boolean equals(Object that)
	{
		if (!(that instanceof LineROI))
			return false;

		// The end points are compared in either order, so lines drawn in opposite directions are
		// equal. Colour, state and slice are ignored, and hashCode adds the two point hashes so it
		// stays symmetric.
		Point2D thisP1 = this.line.getP1();
		Point2D thisP2 = this.line.getP2();

		Point2D thatP1 = ((LineROI) that).line.getP1();
		Point2D thatP2 = ((LineROI) that).line.getP2();

		return (thisP1.equals(thatP1) && thisP2.equals(thatP2)) ||
				(thisP1.equals(thatP2) && thisP2.equals(thatP1));
	}

	/**
	 * Returns a hashcode for this LineROI.
	 *
	 * @return the hashcode.
	 */
	@Override
	public int hashCode()
	{
		// symmetric in the end points, to agree with equals
		return this.line.getP1().hashCode() + this.line.getP2().hashCode();
	}

	/**
	 * Set this ROI to a copy of the given LineROI.
	 *
	 * @param roi the ROI to set this to. The ROI must be of the same class as this one.
	 */
	@Override
	public void set(ROI roi)
	{
		if (roi instanceof LineROI)
		{
			// Only the geometry is copied. Any other class throws ClassCastException.
			super.move();
			this.line.setLine(((LineROI) roi).getX1(),
					((LineROI) roi).getY1(),
					((LineROI) roi).getX2(),
					((LineROI) roi).getY2());
		} else
			throw new ClassCastException("cannot set the geometry of a " + this.getClass().getSimpleName() + " ROI " +
					"from a " + roi.getClass().getSimpleName() + " ROI");

	}

	/**
	 * Return a new ROI with identical geometry to this one.
	 * The new ROI has the same user colour, annotation and slice as this one,
	 * and its state set to NORMAL.
	 */
	@Override
	public ROI getCopy()
	{
		try
		{
			// This goes through the checking constructor, so a zero-length line surfaces here as
			// an InternalError.
			LineROI copy = new LineROI(this.line.getX1(),
					this.line.getY1(),
					this.line.getX2(),
					this.line.getY2(),
					this.getUserColour(),
					ROIState.NORMAL);
			copy.setAnnotation(this.getAnnotation());
			copy.setSlice(this.getSlice());
			return copy;
		}
		catch (ROIException e)
		{
			throw new InternalError("LineROI.getCopy(): " + e.getMessage());
		}
	}

	/**
	 * Get the descriptor for this ROI for writing to image files.
	 *
	 * @return the descriptor for this ROI, as a String.
	 */
	@Override
	public String getDescription()
	{
		return LineROI.getName();
	}

	/**
	 * Gets the anchor of the text annotation for this ROI.
	 *
	 * @return the anchor of the annotation.
	 */
	@Override
	Anchor getAnnotationAnchor()
	{
		return Anchor.SOUTHWEST;
	}

	/**
	 * Get the insets within which the annotation is to be drawn.
	 *
	 * @return the insets within which the annotation is to be drawn.
	 */
	@Override
	Insets getAnnotationMargins()
	{
		return LineROI.ANNOTATION_INSETS;
	}

	/**
	 * Clones this object.
	 *
	 * @return a deep copy of this ROI.
	 */
	@Override
	public LineROI clone()
	{
		LineROI clonedROI = (LineROI) super.clone();
		// The line is cloned separately, so moving the clone does not move this ROI.
		clonedROI.line = (Line2D.Double) this.line.clone();
		return clonedROI;
	}

	/**
	 * Get the name of this ROI.
	 *
	 * @return the name.
	 */
	public static String getName()
	{
		return LINE_DESCRIPTION;
	}

	/**
	 * Gets the icon used to represent this type of ROI.
	 *
	 * @return the icon.
	 */
	public static Icon getButtonIcon()
	{
		return ICON;
	}

	/**
	 * Returns a String representation of this object.
	 */
	@Override
	public String toString()
	{
		return (this.getName() + " from [" + this.line.getP1().getX() + "," + this.line.getP1().getY() + "] to [" +
				this.line.getP2().getX() + "," + this.line.getP2().getY() + "]");
	}

	/**
	 * Get the intersection of two (Line) ROIs.
	 *
	 * @param lroi the first ROI.
	 * @param roi  the ROI to intersect with.
	 * @return the resulting line or marker,
	 * or null if the intersection is empty.
	 */
	private ROI intersect(LineROI lroi, LineROI roi)
	{
		// This takes its first line as a parameter rather than using this, so the recursive call
		// can swap the two lines. The result is a LineROI for a collinear overlap, a Marker for a
		// single crossing, or null.
		double x1 = lroi.getX1(),
				y1 = lroi.getY1(),
				x2 = lroi.getX2(),
				y2 = lroi.getY2();
		if (x2 < x1) // reorder so that x2 >= x1
		{
			double tx = x2;
			x2 = x1;
			x1 = tx;
			double ty = y2;
			y2 = y1;
			y1 = ty;
		}
		double x3 = roi.getX1(),
				y3 = roi.getY1(),
				x4 = roi.getX2(),
				y4 = roi.getY2();

		// Every LineROI built below has a nonzero length, so a ROIException here can only mean
		// there is no usable overlap. It is reported as null, just like an empty intersection.
		try
		{
			LineROI newLineROI = null;

			// check for vertical lines, whose slopes cannot be calculated
			if (StrictMath.abs((x2 - x1) / (y2 - y1)) < 1.0E-6)  // vertical LineROIs
			{
				// From here on both end pairs are reordered: the vertical line by increasing y,
				// and in the general case both lines by increasing x. The overlap and range tests
				// below rely on that ordering.
				if (y2 < y1)  // reorder so that y2 >= y1
				{
					double tx = x2;
					x2 = x1;
					x1 = tx;
					double ty = y2;
					y2 = y1;
					y1 = ty;
				}
				// Verticality is tested as |dx/dy| < 1e-6 rather than dx == 0, so nearly vertical
				// lines are treated as vertical. A horizontal second line gives an infinite ratio,
				// and a zero-length one gives NaN; neither passes this test.
				if (StrictMath.abs((x4 - x3) / (y4 - y3)) < 1.0E-6)
				{
					// both lines vertical
					if (StrictMath.abs(x3 - x1) < 1.0E-6) // same x coordinates
					{
						if (y4 < y3)  // reorder so that y4 >= y3
						{
							double tx = x4;
							x4 = x3;
							x3 = tx;
							double ty = y4;
							y4 = y3;
							y3 = ty;
						}
						// Collinear vertical segments: keep the larger start and the smaller end.
						// A positive remainder becomes a LineROI, while touching or disjoint
						// segments give null.
						if (y3 > y1)
							y1 = y3;
						if (y4 < y2)
							y2 = y4;
						if (y2 > y1) // we have an overlap
							newLineROI = new LineROI(x1, y1, x1, y2);
						else
							return null;
					} else
						return null;
				} else  // second line is not vertical
				{
					// the intersection will be a Marker ROI, but only if
					// the intersection point is within the x and y range of both lines
					double m = (y4 - y3) / (x4 - x3);
					double c = y3 - m * x3;
					// The vertical line's y range is tested inclusively here, unlike the exclusive
					// upper bounds in the general case below. If the crossing point is out of
					// range, control falls through and null is returned.
					double y = m * x1 + c; // get the y value of the second line at the x position of the vertical line
					if (y1 <= y && y <= y2) // within the range of y values
						if ((x3 <= x1 && x1 <= x4) || (x4 <= x1 && x1 <= x3)) // the point is within the x range of the line ROI
							return new Marker(x1, y); // return the marker at the intersection
				}
			} else // first line is not vertical
			{
				// Recursing with the arguments swapped lets the vertical-first branch above handle
				// this case. The recursion cannot go deeper, because the swapped call takes that
				// branch.
				if (StrictMath.abs((x4 - x3) / (y4 - y3)) < 1.0E-6)  // second line is vertical
				{
					// swap the lines round so that the vertical one comes first
					return this.intersect(roi, lroi);
				} else  // line roi is not vertical
				{
					if (x4 < x3)  // reorder so that x4 >= x3
					{
						double tx = x4;
						x4 = x3;
						x3 = tx;
						double ty = y4;
						y4 = y3;
						y3 = ty;
					}

					// get the slopes and intercepts of both lines

					// the first line is defined by x1, y1, x2, y2
					double m1 = (y2 - y1) / (x2 - x1);
					double c1 = y1 - m1 * x1;

					// the second line is defined by x3, y3, x4, y4
					double m2 = (y4 - y3) / (x4 - x3);
					double c2 = y3 - m2 * x3;

					if (StrictMath.abs(m1) < 1.0E-6 && StrictMath.abs(m2) < 1.0E-6) // both lines horizontal
					{
						if (StrictMath.abs(y1 - y3) < 1.0E-6) // the lines lie at the same y
						{
							if (x3 > x1)
								x1 = x3;
							if (x4 < x2)
								x2 = x4;
							if (x2 > x1) // we have an overlap
								newLineROI = new LineROI(x1, y1, x2, y1);
							else // no overlap
								return null;
						} // ...horizontal rois
						else
							return null;
					} else // line ROI is not horizontal
					{
						// the intersection will be a Marker ROI, but only if
						// the intersection point is within the x range of both lines
						double x = (c2 - c1) / (m1 - m2); // get the x & y value of the intersection point
						double y = m1 * x + c1;
						// The upper bounds are exclusive, so a crossing exactly at the right-hand
						// end of either segment is not reported. When polygon edges are walked in
						// turn, this stops a crossing at a shared vertex from being counted on
						// both edges. Parallel, non-horizontal lines give an infinite or NaN x,
						// which fails this test.
						if (x1 <= x && x < x2 && x3 <= x && x < x4) // we have an overlap
							return new Marker(x, (m1 * x + c1));
					} // ...else both lines are not horizontal
				} // ...!(x4 < x3) in re-ordered line ROI
			}
			return newLineROI;
		}
		catch (ROIException e)
		{
			return null; // no common area
		}
	}

} // End of LineROI class
