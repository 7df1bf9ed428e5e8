package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.math.FourierTransform;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.SVG;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.swing.Icon;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2d;
import org.jogamp.vecmath.Vector3d;

/**
 * A cubic-spline-shaped ROI.
 */
public class SplineROI extends ROI
    implements EditableOutlineROI, RotatableROI, StretchableROI, Cloneable
{
	/**
	 * The description of this type of ROI.
	 */
	private static final String SPLINE_DESCRIPTION = "Spline";
	/**
	 * The name of the resource file containing the SVG button icon for this ROI.
	 */
	private static final String SPLINE_RESOURCE_NAME = "svg/SplineROI.svg";
	/**
	 * The button icon for this ROI
	 */
	private static final Icon ICON = SVG.getIcon(SplineROI.class, SplineROI.SPLINE_RESOURCE_NAME, 20, 20);
	/**
	 * Theta of last rotation.
	 */
	private double lastRotationTheta = 0.0D;
	/**
	 * An array of x-points.
	 */
	protected double[] xpts;
	/**
	 * An array of y-points.
	 */
	protected double[] ypts;

	/////////////////////////////////////////////////////////////////

	/**
	 * Flag to indicate whether this SplineROI is closed.
	 */
	protected boolean closed;

	/////////////////////////////////////////////////////////////////

	/**
	 * The x-spline, as an s-to-x relation.
	 */
	protected NaturalCubicSpline xSpline = null;

	/////////////////////////////////////////////////////////////////

	/**
	 * The y-spline, as an s-to-y relation.
	 */
	protected NaturalCubicSpline ySpline = null;

	/////////////////////////////////////////////////////////////////

	/**
	 * s-coordinate at the end of the spline.
	 */
	protected double sMax;

	/////////////////////////////////////////////////////////////////

	/**
	 * Cached array of s values, corresponding to the knot points.
	 */
	private double[] cachedS = null;

	/**
	 * Private constructor from PersistentROI.
	 */
	SplineROI()
	{
		super();
		// The points are left unset for setShape to fill, and closed defaults to true.
		this.closed = true;
	}

	/**
	 * Constructor for SplineROI.
	 *
	 * @param x      an array of x-positions of the ROI's points. The array is copied.
	 * @param y      an array of y-positions of the ROI's points. The array is copied.
	 * @param closed true if the ROI is to be closed. An open spline would probably consist of more than 2 knot
	 *               points, a closed spline of more than 3.
	 * @param state  the state of the ROI.
	 * @throws ROIException if the ROI has less than 3 non-coincident points, all the points are coincident, or the
	 *                      points all line on a straight line.
	 */
	public SplineROI(final double[] x,
					 final double[] y,
					 final boolean closed,
					 final ROIState state)
	{
		this(x, y, closed, (byte) 0, state, true);
	}

	/////////////////////////////////////////////////////////////////

	/**
	 * Constructor for SplineROI, with user-defined colour.
	 *
	 * @param x          an array of x-positions of the ROI's points. The array is copied.
	 * @param y          an array of y-positions of the ROI's points. The array is copied.
	 * @param closed     true if the ROI is to be closed. An open spline would probably consist of more than 2 knot
	 *                   points, a closed spline of more than 3.
	 * @param userColour the ROI user colour, as a byte from 0 to 255.
	 * @param state      the state of the ROI.
	 * @param check      an integrity check will be carried out if true.
	 * @throws ROIException if a check is requested and the ROI has less than 3 non-coincident points, all the points
	 *                      are coincident, or the points all line on a straight line.
	 */
	public SplineROI(final double[] x,
					 final double[] y,
					 final boolean closed,
					 byte userColour,
					 final ROIState state,
					 final boolean check)
	{
		super(userColour, state);

		// Only x.length is used, so y must be at least as long as x.
		this.xpts = new double[x.length];
		this.ypts = new double[x.length];
		for (int i = 0; i < x.length; i++)
		{
			this.xpts[i] = x[i];
			this.ypts[i] = y[i];
		}
		this.closed = closed;

		// Without the check, repeated, too few or clockwise points are kept as given.
		if (check)
			this.checkIntegrity();
	} // constructor

	@Override
	void checkIntegrity()
	{
		// Normalises the knot arrays in place. It drops repeated points, rejects non-finite, too
		// few or (when closed) collinear points, and reverses a clockwise closed outline. It may
		// replace xpts and ypts with new arrays, so callers that roll back hold references to the
		// old arrays.
		int i;
		int nPoints = this.xpts.length;
		int nKnotPoints = nPoints;

		// remove consecutive coincident points
		int nCoincidentPoints = 0;

		// Only adjacent repeats are counted, plus the wrap from last to first when closed. For
		// example, closed A, A, B, C, A counts two repeats and leaves A, B, C.
		for (i = 0; i < nPoints - 1; i++)
		{
			if (this.xpts[i] == this.xpts[i + 1] && this.ypts[i] == this.ypts[i + 1])
				nCoincidentPoints++;
		}
		// now for the edge cases
		if (this.closed && this.xpts.length > 0)
		{
			if (this.xpts[0] == this.xpts[nPoints - 1] && this.ypts[0] == this.ypts[nPoints - 1])
				nCoincidentPoints++;
		}
		if (nCoincidentPoints > 0)
		{
			// remove the points from the x and y arrays, sparing the last one (for now)
			double[] nonCoincidentXPts = new double[nPoints - nCoincidentPoints];
			double[] nonCoincidentYPts = new double[nPoints - nCoincidentPoints];
			int n = 0;
			for (int j = 0; j < nPoints - 1; j++)
			{
				if (this.xpts[j] != this.xpts[j + 1] || this.ypts[j] != this.ypts[j + 1])
				{
					// not coincident, so copy
					nonCoincidentXPts[n] = this.xpts[j];
					nonCoincidentYPts[n] = this.ypts[j];
					n++;
				}
			}
			// now top up the list with the last point, unless it was dropped as coincident with the first
			if (n < nonCoincidentXPts.length)
			{
				// The loop above never compares the last point with a successor, so it is added
				// here. When it repeated the first point of a closed outline, no slot is left and
				// it is dropped.
				nonCoincidentXPts[n] = this.xpts[nPoints - 1];
				nonCoincidentYPts[n] = this.ypts[nPoints - 1];
			}
			this.xpts = nonCoincidentXPts;
			this.ypts = nonCoincidentYPts;
			nPoints = this.xpts.length;
		}

		/*
		Check for inappropriate x- or y- positions.
		For instance, there may be an infinite or not-a-number x-position.
		*/
		for (i = 0; i < nPoints; i++)
		{
			if (Double.isInfinite(this.xpts[i]))
				throw new ROIException("infinite x-location of knot point detected");
			else if (Double.isNaN(this.xpts[i]))
				throw new ROIException("not-a-number x-location of knot point detected");
			if (Double.isInfinite(this.ypts[i]))
				throw new ROIException("infinite y-location of knot point detected");
			else if (Double.isNaN(this.ypts[i]))
				throw new ROIException("not-a-number y-location of knot point detected");
		}
		// A closed outline whose points are all equal reduces to zero points; for example, A, A, A
		// counts three repeats.
		if (nPoints == 0)
			throw new ROIException("all " + nKnotPoints + " knot points are coincident in SplineROI");
		else if (this instanceof OpenSplineROI)
		{
			if (nPoints < 2)
				throw new ROIException("an open Spline ROI needs at least 2 non-coincident knot points");
		}
		else if (nPoints < 3)
			throw new ROIException("a closed Spline ROI needs at least 3 non-coincident knot points");

		// The line through the first two knots is the reference, and those knots differ after the
		// duplicate removal above. A point within 1e-6 of that line, in x for a vertical line or
		// in y otherwise, counts as on it.
		if (!(this instanceof OpenSplineROI))
		{
			// check not all points on a straight line
			boolean allOnLine = true;
			if (this.xpts[0] == this.xpts[1])
			{ // vertical line
				for (i = 2; i < nPoints; i++)
				{
					if (StrictMath.abs(this.xpts[i] - this.xpts[0]) > 0.000001D)
					{
						allOnLine = false;
						break;
					}
				}
			}
			else
			{ // not vertical line
				// determine y = kx + c
				double k = (this.ypts[1] - this.ypts[0]) / (this.xpts[1] - this.xpts[0]);
				double c = this.ypts[1] - k * this.xpts[1];
				double yCalc;
				for (i = 2; i < nPoints; i++)
				{
					yCalc = k * this.xpts[i] + c;
					if (Math.abs(this.ypts[i] - yCalc) > 0.000001D)
					{
						allOnLine = false;
						break;
					}
				}
			}
			if (allOnLine)
			{
				throw new ROIException("for a Spline ROI, all points may not line on a straight line");
			}
		}

		// make sure the ROI is closed anti-clowckwise
		if (this.closed)
		{
			/*
			  Calculate the bending angles (i.e. the angles between two adjacent edge vectors).
			  | (v1 x v2).z | = |v1||v2| sin(alpha)
			  Hence if the bending is anti-clockwise, sign(sin(alpha))=+1 and cross product will be positive
			*/
			Vector3d v2 = new Vector3d((this.xpts[0] - this.xpts[nPoints - 1]),
				(this.ypts[0] - this.ypts[nPoints - 1]),
				0.0D);
			double lengthV2 = v2.length();
			Vector3d v1 = new Vector3d();
			Vector3d crossProd = new Vector3d();
			double angle;
			double totalAngle = 0.0D;
			// Each term is the signed turning angle at a knot: the asin of the normalised z of the
			// cross product of the incoming and outgoing edges. Edge lengths are non-zero because
			// adjacent duplicates were removed. A positive total means anti-clockwise with x to
			// the right and y up.
			for (i = 0; i < nPoints; i++)
			{
				if (i < nPoints - 1)
					v1.set((this.xpts[i + 1] - this.xpts[i]),
						(this.ypts[i + 1] - this.ypts[i]),
						0.0D);
				else
					v1.set((this.xpts[0] - this.xpts[i]),
						(this.ypts[0] - this.ypts[i]),
						0.0D);

				double lengthV1 = v1.length();
				crossProd.cross(v2, v1);
				angle = Math.asin(crossProd.z / lengthV2 / lengthV1);
				totalAngle += angle;
				v2.set(v1);
				lengthV2 = v2.length();
			}

			// Reversing the order makes the winding anti-clockwise, and the old last knot becomes
			// knot 0. getNormal depends on this winding to point outward.
			if (totalAngle < 0)
			{ // bending is clockwise, but we want anti-clockwise
				double[] xCopy = new double[nPoints];
				double[] yCopy = new double[nPoints];
				for (i = 0; i < nPoints; i++)
				{
					xCopy[i] = this.xpts[i];
					yCopy[i] = this.ypts[i];
				}
				for (i = 0; i < nPoints; i++)
				{
					this.xpts[i] = xCopy[nPoints - i - 1];
					this.ypts[i] = yCopy[nPoints - i - 1];
				}
			}
		} // if closed
	} // checkIntegrity()

	@Override
	synchronized void move()
	{
		// Discards the cached splines and s values. Every change to the knot arrays goes through
		// here, so the next recalculateSplines rebuilds them.
		super.move();
		this.xSpline = null;
		this.ySpline = null;
		this.cachedS = null;
	} // move()

	/**
	 * Method to determine whether this SplineROI is closed.
	 *
	 * @return true if closed.
	 */
	public boolean isClosed()
	{
		return this.closed;
	} // isClosed()

	/**
	 * Closes the spline.
	 */
	public void close()
	{
		this.move();
		this.closed = true;
		this.checkIntegrity();
	} // close()

	/**
	 * Get the knot points.
	 *
	 * @return an array of the knot point locations.
	 */
	public synchronized Point2D[] getKnotPoints()
	{
		int nKnots = this.xpts.length;
		Point2D.Double[] knotPoints = new Point2D.Double[nKnots];
		for (int k = 0; k < nKnots; k++)
		{
			knotPoints[k] = new Point2D.Double(this.xpts[k], this.ypts[k]);
		}

		return knotPoints;
	}

	/**
	 * Get s-coordinate at end of the spline.
	 *
	 * @return s-coordinate at end of the spline.
	 */
	public double getSMax()
	{
		// sMax is only valid after recalculateSplines, hence the rebuild here when needed.
		this.recalculateSplines();

		return this.sMax;
	} // getSMax()

	/**
	 * Remove the last knot point.
	 */
	public synchronized void removeLastKnotPoint()
		throws ROIException
	{
		int newNumPoints = this.xpts.length - 1;
		double[] oldXpts = this.xpts;
		double[] oldYpts = this.ypts;

		double[] newXpts = new double[newNumPoints];
		double[] newYpts = new double[newNumPoints];

		for (int i = 0; i < newNumPoints; i++)
		{
			newXpts[i] = this.xpts[i];
			newYpts[i] = this.ypts[i];
		}
		this.xpts = newXpts;
		this.ypts = newYpts;

		try
		{
			// checkIntegrity runs on the new arrays before move(). On failure the old array
			// references are restored, and the caches, never cleared, still match them.
			this.checkIntegrity();
			this.move();
		}
		catch (ROIException e)
		{
			// not enough points to make a valid ROI
			this.xpts = oldXpts;
			this.ypts = oldYpts;

			throw e;
		}
	} // removeLastKnotPoint()

	/**
	 * Remove the first knot point.
	 */
	public synchronized void removeFirstKnotPoint()
		throws ROIException
	{
		int newNumPoints = this.xpts.length - 1;
		double[] oldXpts = this.xpts;
		double[] oldYpts = this.ypts;

		double[] newXpts = new double[newNumPoints];
		double[] newYpts = new double[newNumPoints];

		for (int i = 1; i < this.xpts.length; i++)
		{
			newXpts[i - 1] = this.xpts[i];
			newYpts[i - 1] = this.ypts[i];
		}
		this.xpts = newXpts;
		this.ypts = newYpts;

		try
		{
			this.checkIntegrity();
			this.move();
		}
		catch (ROIException e)
		{
			// not enough points to make a valid ROI
			this.xpts = oldXpts;
			this.ypts = oldYpts;

			throw e;
		}
	} // removeFirstKnotPoint()

	/**
	 * Get the kth knot point.
	 *
	 * @param k the index of the knot (0 to n-1).
	 * @return the kth knot point.
	 */
	public synchronized Point2D getKnotPoint(int k)
	{
		return new Point2D.Double(this.xpts[k], this.ypts[k]);
	} // getKnotPoint()

	/**
	 * Return the type of interaction required when creating one of these ROIs.
	 *
	 * @return the type of interaction for creating an instance of this type of ROI, i.e. InteractionType.CLICK_POINTS
	 */
	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK_POINTS;
	}

	/**
	 * Move the ROI to a specified position, without scaling.
	 *
	 * @param x the new x position (or the x component of the displacement).
	 * @param y the new y position (or the y component of the displacement).
	 * @see MobileROI
	 */
	@Override
	public synchronized void move(final double x,
								  final double y)
	{
		this.move(x, y, 1.0D, 1.0D);
	} // move()

	/**
	 * Move the ROI to a specified position, with scaling.
	 *
	 * @param x  the new x position (or the x component of the displacement).
	 * @param y  the new y position (or the y component of the displacement).
	 * @param sx the new x scale.
	 * @param sy the new y scale.
	 * @see StretchableROI
	 */
	@Override
	public synchronized void move(final double x,
								  final double y,
								  final double sx,
								  final double sy)
	{
		// A zero scale would collapse the outline, so the call does nothing.
		if (sx == 0.0D || sy == 0.0D)
			return;

		this.move();

		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		int nPoints = this.xpts.length;
		for (int i = 0; i < nPoints; i++)
		{
			if (this.xpts[i] < minX)
				minX = this.xpts[i];
			if (this.xpts[i] > maxX)
				maxX = this.xpts[i];
			if (this.ypts[i] < minY)
				minY = this.ypts[i];
			if (this.ypts[i] > maxY)
				maxY = this.ypts[i];
		}

		// if we're scaling the ROI, scale around the centre point
		double centreX = (minX + maxX) / 2.0D;
		double centreY = (minY + maxY) / 2.0D;
		// Scaling is about the bounding-box centre, and that centre is then shifted by (x, y).
		double newCentreX = centreX + x;
		double newCentreY = centreY + y;
		// For example, an x range of 0 to 10 with x = 2 and sx = 2 moves a knot at 0 to 7 + (0 -
		// 5)·2 = -3.
		for (int i = 0; i < nPoints; i++)
		{
			this.xpts[i] = newCentreX + (this.xpts[i] - centreX) * sx;
			this.ypts[i] = newCentreY + (this.ypts[i] - centreY) * sy;
		}

		// check integrity - should already have been done but better safe than sorry
		try
		{
			// A negative scale mirrors the outline, and checkIntegrity then reverses the knot
			// order to restore anti-clockwise winding.
			this.checkIntegrity();
		}
		catch (ROIException e)
		{
			// should never happen
			throw new InternalError("unexpected error during move: " + e.getMessage());
		}
	} // move()

	@Override
	public void flipVertical(final Point2D centrePoint)
	{
		this.move();
		double cy = centrePoint.getY();
		int nPoints = this.xpts.length;
		for (int i = 0; i < nPoints; i++)
		{
			double dy = this.ypts[i] - cy;
			this.ypts[i] = cy + dy * -1.0D;
		}
		if (this.closed)
			this.checkIntegrity();
	} // flipVertical()

	@Override
	public void flipHorizontal(final Point2D centrePoint)
	{
		this.move();
		double cx = centrePoint.getX();
		int nPoints = this.xpts.length;
		for (int i = 0; i < nPoints; i++)
		{
			double dx = this.xpts[i] - cx;
			this.xpts[i] = cx + dx * -1.0D;
		}
		if (this.closed)
			this.checkIntegrity();
	} // flipHorizontal()

	@Override
	public synchronized void moveVertex(final Point2D p,
										final Handle handle,
										final int xIndex,
										int yIndex,
										final float xPixelSize,
										final float yPixelSize,
										boolean useMask)
		throws ROIException
	{
		if (useMask)
		{
			double x = mmPosToPix(p.getX(), xPixelSize, xIndex);
			double y = mmPosToPix(p.getY(), yPixelSize, yIndex);
			double newX;
			double newY;
			// With snapping, the point goes to a pixel centre (floor + 0.5) or to the nearest
			// whole pixel, in pixel units, then back to millimetres. For example, x = 3.7 pixels
			// becomes 3.5 or 4.
			if (ROIPreferencesDialog.getPreferredSnapCentre())
			{
				newX = StrictMath.floor(x) + 0.5D;
				newY = StrictMath.floor(y) + 0.5D;
			}
			else
			{
				newX = StrictMath.round(x);
				newY = StrictMath.round(y);
			}
			p.setLocation(pixPosToMm(newX, xIndex, xPixelSize),
				pixPosToMm(newY, yIndex, yPixelSize));
		}

		double[] oldXpts = this.xpts;
		double[] oldYpts = this.ypts;
		double oldX = 0.0D;
		double oldY = 0.0D;
		int handleIndex = -1;
		// Handle i corresponds to knot i, because draw() creates one handle per knot.
		if (this.handles != null)
		{
			for (int i = 0; i < this.handles.length; i++)
			{
				if (this.handles[i].equals(handle))
				{
					oldX = this.xpts[i];
					oldY = this.ypts[i];
					handleIndex = i;

					this.xpts[i] = p.getX();
					this.ypts[i] = p.getY();
				}
			}
		}

		try
		{
			this.checkIntegrity();
			this.move();
		}
		catch (ROIException e)
		{
			// The knot is restored and the exception rethrown only when a handle matched.
			if (handleIndex >= 0)
			{
				this.xpts = oldXpts;
				this.ypts = oldYpts;
				this.xpts[handleIndex] = oldX;
				this.ypts[handleIndex] = oldY;
				throw e;
			}
		}
	} // moveVertex()

	/**
	 * Delete a Handle and corresponding vertex from a selected ROI.
	 *
	 * @param handle the Handle of the vertex to be removed.
	 * @throws ROIException if there are not enough points to make a valid ROI of this type.
	 */
	@Override
	public synchronized boolean deleteVertex(final Handle handle)
		throws ROIException
	{
		if (this.handles != null)
		{
			// work out how many points there will be in the new ROI
			int newNumPoints = this.xpts.length;
			// Knots are only deleted when more than 3 remain; otherwise false is returned and
			// nothing changes. Handles are matched by identity here.
			if (newNumPoints > 3) // we won't remove the point otherwise!
			{
				newNumPoints--;
				double[] newXpts = new double[newNumPoints];
				double[] newYpts = new double[newNumPoints];

				int nRemoved = 0;
				// The length guard keeps the copy inside the shorter arrays; if no handle matches,
				// the final knot is the one left out.
				for (int i = 0; i < this.xpts.length; i++)
				{
					if (this.handles[i] == handle)
						// this is the handle to remove
						nRemoved++;
					else if (i - nRemoved < newXpts.length)
					{
						newXpts[i - nRemoved] = this.xpts[i];
						newYpts[i - nRemoved] = this.ypts[i];
					}
				}

				double[] oldXpts = this.xpts;
				double[] oldYpts = this.ypts;
				this.xpts = newXpts;
				this.ypts = newYpts;

				// Throws Exception if there are not enough points to make a valid ROI.
				// If this did happen we'd have to put the points back in.
				try
				{
					this.checkIntegrity();
					this.move();
					return true;
				}
				catch (ROIException e)
				{
					this.xpts = oldXpts;
					this.ypts = oldYpts;
					throw e;
				}
			}
		}
		return false;
	}

	@Override
	public synchronized boolean insertTwoVertices(final Handle handle)
	{
		if (this.handles != null)
		{
			// recalculate the splines if necessary to get the cached s values
			this.recalculateSplines();

			int nKnots = this.handles.length;
			int newNumPoints = nKnots + 2;
			int knotIndex = 0;
			for (int i = 0; i < nKnots; i++)
			{
				if (this.handles[i].equals(handle))
				{
					knotIndex = i;

					// An end knot of an open spline has only one neighbour, so only one point is
					// added there.
					if ((this instanceof OpenSplineROI) && (i == 0 || i == nKnots - 1))
						newNumPoints = nKnots + 1;
					break;
				}
			}

			double[] newXPts = new double[newNumPoints];
			double[] newYPts = new double[newNumPoints];

			// periodS is the chord length of the closing segment from the last knot back to knot
			// 0. This matches the s gap that recalculateSplines puts between them.
			double dx = this.xpts[0] - this.xpts[nKnots - 1];
			double dy = this.ypts[0] - this.ypts[nKnots - 1];
			double periodS = Math.sqrt(dx * dx + dy * dy);
			// Starting at -periodS places the point inserted before knot 0 halfway along the
			// closing segment, in the padded part of the spline.
			double s = -periodS;
			double extraPoint = 0;

			// set up the new arrays
			for (int i = 0; i < nKnots; i++)
			{
				double nextS;
				if (i < nKnots - 1)
					nextS = this.cachedS[i + 1];
				else
					nextS = this.cachedS[i] + periodS;

				// New points sit at the s midpoint of each neighbouring span. For example,
				// neighbours at s = 6 and s = 14 around a knot at s = 10 give new points at s = 8
				// and s = 12.
				if (i == knotIndex)
				{
					// add the points on either side of the current point
					if (!(this instanceof OpenSplineROI) || knotIndex > 0)
					{
						// add a point before the current point
						newXPts[i] = this.xSpline.evaluate((s + this.cachedS[i]) / 2.0D);
						newYPts[i] = this.ySpline.evaluate((s + this.cachedS[i]) / 2.0D);
						// extraPoint counts the points inserted so far, which shifts the indices
						// of later knots in the new arrays.
						extraPoint++;
					}

					// add the current point
					newXPts[i + (int) extraPoint] = this.xpts[i];
					newYPts[i + (int) extraPoint] = this.ypts[i];

					if (!(this instanceof OpenSplineROI) || knotIndex < nKnots - 1)
					{
						// add a point after the current point
						extraPoint++;
						newXPts[i + (int) extraPoint] = this.xSpline.evaluate((nextS + this.cachedS[i]) / 2.0D);
						newYPts[i + (int) extraPoint] = this.ySpline.evaluate((nextS + this.cachedS[i]) / 2.0D);
					}
				}
				else
				{
					// not the current point; just re-add the point's coordinates
					newXPts[i + (int) extraPoint] = this.xpts[i];
					newYPts[i + (int) extraPoint] = this.ypts[i];
				}

				s = this.cachedS[i];
			}

			this.xpts = newXPts;
			this.ypts = newYPts;
			this.move();
			return true;
		}

		return false;
	} // insertTwoVertices()

	/**
	 * Sets the position of a knot point.
	 *
	 * @param location the point to use as the new knot point.
	 * @param k        the index of the knot point to set (0 to n-1).
	 * @throws ROIException if the knot points would no longer form a valid spline.
	 */
	public synchronized void setKnotPoint(final Point2D location,
										  final int k)
	{
		double[] oldXpts = this.xpts;
		double[] oldYpts = this.ypts;
		double oldX = this.xpts[k];
		double oldY = this.ypts[k];
		this.xpts[k] = location.getX();
		this.ypts[k] = location.getY();

		try
		{
			this.checkIntegrity();
			this.move();
		}
		catch (ROIException e)
		{
			this.xpts = oldXpts;
			this.ypts = oldYpts;
			this.xpts[k] = oldX;
			this.ypts[k] = oldY;
			throw e;
		}
	} // setKnotPoint()

	/**
	 * Sets the positions of the knot points.
	 *
	 * @param points an array of the new knot points.
	 * @throws ROIException if the knot points would not form a valid spline.
	 */
	public synchronized void setKnotPoints(final Point2D[] points)
	{
		this.setKnotPoints(Arrays.asList(points));
	} // setKnotPoints()

	/**
	 * Sets the positions of the knot points.
	 *
	 * @param points a list of the new knot points.
	 * @throws ROIException if the knot points would not form a valid spline.
	 */
	public synchronized void setKnotPoints(final List<? extends Point2D> points)
	{
		int nKnots = points.size();
		double[] xCoords = new double[nKnots];
		double[] yCoords = new double[nKnots];
		for (int k = 0; k < nKnots; k++)
		{
			Point2D dot = points.get(k);
			xCoords[k] = dot.getX();
			yCoords[k] = dot.getY();
		}
		this.setKnotPoints(xCoords, yCoords);
	}

	/**
	 * Sets the positions of the knot points.
	 *
	 * @param xCoords an array of the x-coordinates of the new knot points.
	 * @param yCoords an array of the y-coordinates of the new knot points.
	 * @throws ROIException if the arrays differ in length, or the knot points would not form a valid spline.
	 */
	public synchronized void setKnotPoints(final double[] xCoords, final double[] yCoords)
	{
		if (xCoords.length != yCoords.length)
			throw new ROIException("cannot set knot point positions: unequal x and y array sizes");

		this.setKnotPoints(xCoords, yCoords, xCoords.length);
	} // setKnotPoints()

	/**
	 * Sets the positions of the knot points.
	 *
	 * @param xCoords an array of the x-coordinates of the new knot points.
	 * @param yCoords an array of the y-coordinates of the new knot points.
	 * @param numKnots the number of knot points.
	 * @throws ROIException if the arrays are too short, or the knot points would not form a valid spline.
	 */
	public synchronized void setKnotPoints(final double[] xCoords, final double[] yCoords, final int numKnots)
		throws ROIException
	{
		if (xCoords.length < numKnots || yCoords.length < numKnots)
			throw new ROIException("cannot set knot point positions: array(s) too short");

		double[] oldXpts = this.xpts;
		double[] oldYpts = this.ypts;

		this.xpts = Arrays.copyOf(xCoords, numKnots);
		this.ypts = Arrays.copyOf(yCoords, numKnots);

		try
		{
			this.checkIntegrity();
			this.move();
		}
		catch (ROIException e)
		{
			this.xpts = oldXpts;
			this.ypts = oldYpts;

			throw e;
		}
	} // setKnotPoints()

	@Override
	public Point2D getCentre()
	{
		// calculate centre of ROI
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		int nPoints = this.xpts.length;
		for (int i = 0; i < nPoints; i++)
		{
			if (this.xpts[i] < minX)
				minX = this.xpts[i];
			if (this.xpts[i] > maxX)
				maxX = this.xpts[i];
			if (this.ypts[i] < minY)
				minY = this.ypts[i];
			if (this.ypts[i] > maxY)
				maxY = this.ypts[i];
		}

		return new Point2D.Double((minX + maxX) / 2.0D, (minY + maxY) / 2.0D);
	} // getCentre()

	@Override
	public void setTheta(double theta)
	{
		this.setTheta(theta, this.getCentre());
	} // setTheta()

	/**
	 * Set the angle of rotation.
	 *
	 * @param theta  the angle in radians to rotate.
	 * @param centre the Point2D to use as the centre of rotation.
	 */
	void setTheta(final double theta, final Point2D centre)
	{
		// Rotates the knots about the centre by theta relative to their current positions, not to
		// an absolute angle. For example, theta = π/2 takes a knot 1 unit right of the centre to 1
		// unit above it.
		this.move();
		double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);
		int nPoints = this.xpts.length;
		for (int i = 0; i < nPoints; i++)
		{
			double dx = this.xpts[i] - centre.getX();
			double dy = this.ypts[i] - centre.getY();
			this.xpts[i] = centre.getX() + cosTheta * dx - sinTheta * dy;
			this.ypts[i] = centre.getY() + sinTheta * dx + cosTheta * dy;
		}
		this.lastRotationTheta = theta;
	} // setTheta()

	@Override
	public double getTheta()
	{
		// The last angle is handed out once; reading it resets it to 0.
		double t = this.lastRotationTheta;
		this.lastRotationTheta = 0.0D;

		return t;
	} // getTheta()

	/**
	 * Method to get the current number of points defining the ROI.
	 *
	 * @return the number of points in the ROI.
	 */
	public synchronized int getNPoints()
	{
		return this.xpts.length;
	} // getNPoints()

	@Override
	synchronized ROIArea recalculateShape(final int xDim,
										  final int yDim,
										  final float xPixelSize,
										  final float yPixelSize)
	{
		return recalculateShape(xDim, yDim, xPixelSize, yPixelSize, this.closed);
	} // recalculateShape()

	/**
	 * Get the ROI area as a ROIArea object.
	 *
	 * @param xDim        the first image dimension (in mm).
	 * @param yDim        the second image dimension (in mm).
	 * @param xPixelSize  the size of the pixels in the x-direction.
	 * @param yPixelSize  the size of the pixels in the y-direction.
	 * @param overrideClosed if true, the spline should be created as closed, no matter what the ROI's 
	 *                   closed flag says.
	 * @return the shape.
	 */
	synchronized ROIArea recalculateShape(final int xDim,
										  final int yDim,
										  final float xPixelSize,
										  final float yPixelSize,
										  final boolean overrideClosed)
	{
		int nPoints = this.xpts.length;
		double[] x = new double[nPoints];
		double[] y = new double[nPoints];
		for (int i = 0; i < nPoints; i++)
		{
			x[i] = mmPosToPix(this.xpts[i], xPixelSize, xDim);
			y[i] = mmPosToPix(this.ypts[i], yPixelSize, yDim);
		}
		try
		{
			return new ROIArea(SplineShape.getSplineShape(x, y, overrideClosed));
		}
		catch (InvalidArgumentException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	} // recalculateShape()

	@Override
	ROIArea getShape()
	{
		try
		{
			return new ROIArea(SplineShape.getSplineShape(this.xpts, this.ypts, this.closed));
		}
		catch (InvalidArgumentException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	} // getShape()

	/**
	 * Get the ROI area as a ROIArea object.
	 *
	 * @param overrideClosed if true, the spline should be created as closed, no matter what the ROI's 
	 *                   closed flag says.
	 * @return the shape.
	 */
	ROIArea getShape(final boolean overrideClosed)
	{
		try
		{
			return new ROIArea(SplineShape.getSplineShape(this.xpts, this.ypts, overrideClosed));
		}
		catch (InvalidArgumentException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	} // getShape()

	/**
	 * Get the location on the SplineROI corresponding to a given s-coordinate.
	 *
	 * @param s the s-coordinate along the spline.
	 * @return the location on the SplineROI.
	 */
	public synchronized Point2d getLocation(double s)
	{
		this.recalculateSplines();
		return new Point2d(this.xSpline.evaluate(s), this.ySpline.evaluate(s));
	} // getLocation()

	/**
	 * Get the unit normal to a SplineROI at a given knot point.
	 *
	 * @param knot the knot index.
	 * @return a unit vector normal to the edge of the SplineROI at the knot point index.
	 */
	public synchronized Vector2d getNormal(final int knot)
	{
		this.recalculateSplines();
		// The knot's s comes from cachedS, which recalculateSplines has just filled.
		return this.getNormal(this.cachedS[knot]);
	} // getNormal()

	/**
	 * Get the unit normal to a SplineROI corresponding to a given s-coordinate.
	 *
	 * @param s the s-coordinate along the spline.
	 * @return a unit vector normal to the edge of the SplineROI at the location s.
	 */
	public synchronized Vector2d getNormal(double s)
	{
		this.recalculateSplines();
		double xSpeed = this.xSpline.slope(s);
		double ySpeed = this.ySpline.slope(s);
		// (y', -x') is the tangent turned a right angle clockwise. With the anti-clockwise winding
		// that checkIntegrity enforces on closed splines, it points outward, so a positive
		// dilation in dilate() grows the outline.
		Vector2d normal = new Vector2d(ySpeed, -xSpeed);
		normal.normalize();

		return normal;
	} // getNormal()

	/**
	 * Get the curvature of a spline at a given knot point.
	 *
	 * @param k the knot point index.
	 * @return the curvature (1/R) at the location s.
	 */
	public synchronized double getCurvature(final int k)
	{
		this.recalculateSplines();
		return this.getCurvature(this.cachedS[k]);
	} // getCurvature()

	/**
	 * Get the curvature of a spline at a given s-coordinate.
	 *
	 * @param s the s-coordinate along the spline.
	 * @return the curvature (1/R) at the location s.
	 */
	public synchronized double getCurvature(double s)
	{
		this.recalculateSplines();
		double dxds = this.xSpline.slope(s);
		double dyds = this.ySpline.slope(s);
		double d2xds = this.xSpline.secondDerivative(s);
		double d2yds = this.ySpline.secondDerivative(s);
		double speedSquared = dxds * dxds + dyds * dyds;
		// This is the signed curvature of a parametric curve, positive where the outline turns
		// anti-clockwise. A stationary point (zero first derivative) returns 0 rather than
		// dividing by zero.
		if (speedSquared != 0.0D)
		{
			return (dxds * d2yds - dyds * d2xds) / Math.pow(speedSquared, 1.5D);
		}
		else
			return 0.0D;
	} // getCurvature()

	/**
	 * Return a List containing a dilated copy of this SplineROI.
	 *
	 * @param dilation      the amount of dilation to apply (in millimetres).
	 * @param progress      a progress counter; not used by this method.
	 * @param cancelledFlag a cancellation flag; not checked by this method.
	 * @return a List containing the dilated ROI.
	 */
	@Override
	synchronized List<ROI> dilate(final double dilation,
								  final AtomicInteger progress,
								  final CancellableThread.Flag cancelledFlag)
	{
		// recalculate the splines if necessary
		this.recalculateSplines();

		int nKnots = this.xpts.length;
		double[] x = new double[nKnots];
		double[] y = new double[nKnots];

		if (this.closed) // nothing to do for open splines
		{
			// Each knot is pushed along its unit normal by the dilation in millimetres. The knot
			// count stays the same, and the new ROI is checked again.
			for (int i = 0; i < nKnots; i++)
			{
				Vector2d normal = getNormal(i);
				normal.scale(dilation);

				x[i] = this.xpts[i] + normal.x;
				y[i] = this.ypts[i] + normal.y;
			}
		}
		else
		{
			x = this.xpts.clone();
			y = this.ypts.clone();
		}

		List<ROI> result = new LinkedList<ROI>();
		try
		{
			SplineROI dilated = new SplineROI(x, y, this.closed, this.getUserColour(), this.getState(), true);
			dilated.setSlice(this.getSlice());
			result.add(dilated);
		}
		catch (ROIException e)
		{
			// should never happen
			throw new InternalError("unexpected error during dilation: " + e.getMessage());
		}

		return result;
	}

	@Override
	boolean setShape(final ROIStreamTokenizer stream)
		throws IOException
	{
		// Expects "Points=n" followed by n pairs "X=value; Y=value", the layout getSaveDescription
		// writes. Points that fail checkIntegrity give false rather than an exception.
		int returnCode = stream.nextToken();
		if ((returnCode != ROIStreamTokenizer.TT_WORD) ||
			(stream.sval.compareToIgnoreCase("Points") != 0))
		{
			throw new IOException("expected Keyword \"Points\" got " +
				stream.toString());
		}
		returnCode = stream.nextToken();
		if (returnCode != '=')
		{
			throw new IOException("expected \"=\" while reading " +
				"number of points in " + this.getDescription() + " ROI, got " +
				stream.toString());
		}
		returnCode = stream.nextToken();
		if (returnCode != ROIStreamTokenizer.TT_NUMBER)
			throw new IOException("unexpected non-numerical value " +
				"while reading number of points in " + this.getDescription() +
				" ROI: " + stream.toString());
		int nPoints = (int) stream.nval;
		// A zero or negative count is rejected before the arrays are allocated.
		if (nPoints <= 0)
			throw new IOException("non-positive number of points in " +
				this.getDescription() + " ROI: " + stream.toString());

		this.xpts = new double[nPoints];
		this.ypts = new double[nPoints];
		for (int i = 0; i < nPoints; i++)
		{
			returnCode = stream.nextToken();
			if ((returnCode != ROIStreamTokenizer.TT_WORD) ||
				(stream.sval.compareToIgnoreCase("X") != 0))
			{
				throw new IOException("expected Keyword \"X\" got " +
					stream.toString());
			}
			returnCode = stream.nextToken();
			if (returnCode != '=')
			{
				throw new IOException("expected \"=\" while reading " +
					"x-position of " + this.getDescription() + " ROI, got " +
					stream.toString());
			}
			this.xpts[i] = stream.getNumber("x-position in " +
				this.getDescription() + " ROI");
			returnCode = stream.nextToken();
			if (returnCode != ';')
			{
				throw new IOException("expected \";\" while reading " +
					this.getDescription() + " ROI, got " + stream.toString());
			}
			returnCode = stream.nextToken();
			if ((returnCode != ROIStreamTokenizer.TT_WORD) ||
				(stream.sval.compareToIgnoreCase("Y") != 0))
			{
				throw new IOException("expected Keyword \"Y\" got " +
					stream.toString());
			}
			returnCode = stream.nextToken();
			if (returnCode != '=')
			{
				throw new IOException("expected \"=\" while reading " +
					"y-position of " + this.getDescription() + " ROI, got " +
					stream.toString());
			}
			this.ypts[i] = stream.getNumber("y-position in " +
				this.getDescription() + " ROI");
		}

		try
		{
			this.checkIntegrity();
			return true;
		}
		catch (ROIException e)
		{
			return false;
		}
	} // setShape()

	@Override
	public synchronized boolean draw(final Graphics g,
									 final Rectangle dRec,
									 final int imageWidth,
									 final int imageHeight,
									 final int xOffset,
									 final int yOffset,
									 final int x,
									 final int y,
									 final float xPixelSize,
									 final float yPixelSize,
									 final boolean showAnnotation)
	{
		// call the superclass method
		if (super.draw(g, dRec, imageWidth, imageHeight, xOffset, yOffset, x, y, xPixelSize, yPixelSize, false))
		{

			// create some handles where we'll draw them
			if (this.getState().equals(ROIState.EDIT_OUTLINE) || !(this instanceof OpenSplineROI) && !this.closed)
			{

				// N.B.: the ROI may not yet have suitable Handles, so we may have to create them.
				int nHandles = this.xpts.length;
				// Handles are rebuilt whenever their count no longer matches the knots, because
				// moveVertex and deleteVertex take handle i as knot i.
				if (this.handles == null || this.handles.length != nHandles)
				{
					this.handles = new Handle[nHandles];
					for (int i = 0; i < nHandles; i++)
					{
						this.handles[i] = new VertexHandle(0, 0);
					}
				}
				else
				{
					for (int i = 0; i < this.handles.length; i++)
					{
						if (!(this.handles[i] instanceof VertexHandle))
							this.handles[i] = new VertexHandle(0, 0);
					}
				}

				// Knot positions in millimetres go to image pixels, then to display pixels
				// relative to the shown rectangle dRec, plus the draw offset.
				double dRecXPixPerDisplayPix = imageWidth / dRec.getWidth();
				double dRecYPixPerDisplayPix = imageHeight / dRec.getHeight();
				for (int i = 0; i < nHandles; i++)
				{
					double xPixels = mmPosToPix(this.xpts[i], xPixelSize, x);
					double yPixels = mmPosToPix(this.ypts[i], yPixelSize, y);
					int drawX = xOffset +
						(int) StrictMath.round((xPixels - dRec.getX()) * dRecXPixPerDisplayPix);
					int drawY = yOffset +
						(int) StrictMath.round((yPixels - dRec.getY()) * dRecYPixPerDisplayPix);
					((VertexHandle) this.handles[i]).setLocation(drawX, drawY);
					((VertexHandle) this.handles[i]).setVisible(true);
				}
			}
			else
				this.handles = null;

			Area a = this.getDisplayedRoiArea();
			this.drawHandles(g, a);

			if (showAnnotation)
			{
				Rectangle2D boundingBox = a.getBounds2D();
				this.drawAnnotation(g,
					(int) (boundingBox.getX() + boundingBox.getWidth() / 2.0D),
					(int) (boundingBox.getY() + boundingBox.getHeight() / 2.0D));
			}

			return true;
		}
		else
			return false;
	} // draw()

	@Override
	public void drawInOrthoView(final Image baseImage,
								final Point3f eye,
								final Transform3D t,
								final int speed,
								final int nThetas,
								final int phiIndex,
								final float xPixelSize,
								final float yPixelSize,
								final boolean showAnnotations)
	{
		IrregularROI ir = this.toIrregular();
		ir.drawInOrthoView(baseImage, eye, t, speed, nThetas, phiIndex, xPixelSize, yPixelSize, showAnnotations);
	}

	@Override
	public Feret getFeret()
	{
		return this.toIrregular().getFeret();
	} // getFeret()

	@Override
	public double getPerimeter()
	{
		return this.toIrregular().getPerimeter();
	} // getPerimeter()

	@Override
	public Point2d getCentroid()
	{
		return this.toIrregular().getCentroid();
	} // getCentroid()

	public double getPrincipalAxisAngle()
	{
		return this.toIrregular().getPrincipalAxisAngle();
	} // getPrincipalAxisAngle()

	/**
	 * Return a list of points on the perimeter of the shape.
	 *
	 * @return a list of points on the perimeter.
	 */
	@Override
	List<Point2d> getPerimeterPoints()
	{
		// Returns the knots themselves, not points sampled along the curve.
		int nVertices = this.xpts.length;
		ArrayList<Point2d> vertices = new ArrayList<Point2d>(nVertices);

		for (int i = 0; i < nVertices; i++)
			vertices.add(new Point2d(this.xpts[i], this.ypts[i]));

		return vertices;
	} // getPerimeterPoints()

	/**
	 * Get the corresponding irregular ROI.
	 *
	 * @return the irregular ROI (a copy of this ROI).
	 */
	public synchronized IrregularROI toIrregular()
	{
		// recalculate the splines if necessary
		this.recalculateSplines();
		double s = 0.0D;
		double delta_s;
		List<Point2D> edgePoints = new ArrayList<Point2D>();
		// The magnitude of (x'', y'') is treated as the curvature. That holds when s is arc
		// length, so with chord-length s it is approximate.
		while (s < this.sMax) // go round the ROI at about 90 points per 180 degrees
		{
			edgePoints.add(new Point2D.Double(this.xSpline.evaluate(s), this.ySpline.evaluate(s)));
			double dxds = this.xSpline.secondDerivative(s);
			double dyds = this.ySpline.secondDerivative(s);
			double speedSquared = dxds * dxds + dyds * dyds;

			if (speedSquared == 0.0D)
			{
				delta_s = this.sMax / 100.0D;
			}
			else
			{
				// r is 1/|curvature|, and a step of r·π/90 turns about 2 degrees. For example, a
				// circle of radius 9 is sampled every 0.314 units, about 180 points a lap.
				double speed = Math.sqrt(speedSquared);

				// set the radius of curvature
				double r = Math.abs(1.0D / speed);

				// to get 90 points per 180 degrees, we need delta_s = r * pi / 90
				delta_s = r * Math.PI / 90.0D;
				// Steps are capped at 1% of sMax, so every outline gets at least 100 samples.
				// Straight stretches, where the second derivative is zero, use the cap directly.
				if (delta_s > this.sMax / 100.0D)
					// we never steps bigger than 1% around the spline
					delta_s = this.sMax / 100.0D;
			}

			s = s + delta_s;
		}

		try
		{
			// Points are sampled from s = 0 up to but not including sMax, so a closed outline does
			// not repeat its start point.
			IrregularROI ir = new IrregularROI(edgePoints, this.getState());
			ir.setSlice(this.getSlice());
			ir.setUserColour(getUserColour());
			ir.setAnnotation(getAnnotation());
			return ir;
		}
		catch (ROIException e)
		{
			throw new InternalError(e.getMessage()); // should never happen
		}
	} // toIrregular()

	/**
	 * Recalculate and cache the cubic spline information, if necessary.
	 * This method is called by most SplineROI methods, although it checks to see if this is necessary (using the
	 * cached splines).
	 * If we are calling it for a closed spline, it allows a 3-knot overhang at the sides to flesh out
	 * the spline and allow correct spline fitting at the ends.
	 */
	protected synchronized void recalculateSplines()
	{
		// All three caches are rebuilt together, and move() nulls them. Any code that changes xpts
		// or ypts must call move(), or later evaluations use the old curve.
		if (this.xSpline == null || this.ySpline == null ||
			this.cachedS == null)
		{
			double[] xKnots;
			double[] yKnots;
			double[] sValues;
			int nKnots = this.xpts.length;
			int extraPoints = 0;

			// For a closed spline, the knot list is padded with the last three knots in front and
			// the first three behind. The natural end conditions then fall on the padding, so the
			// curve through the real knots joins smoothly across the seam. This needs at least 3
			// knots, which checkIntegrity enforces for closed ROIs.
			if (this.closed) // add a lap
			{
				extraPoints = 3;
				sValues = new double[nKnots + 2 * extraPoints];
				xKnots = new double[nKnots + 2 * extraPoints];
				yKnots = new double[nKnots + 2 * extraPoints];
				xKnots[0] = this.xpts[nKnots - 3];
				xKnots[1] = this.xpts[nKnots - 2];
				xKnots[2] = this.xpts[nKnots - 1];
				yKnots[0] = this.ypts[nKnots - 3];
				yKnots[1] = this.ypts[nKnots - 2];
				yKnots[2] = this.ypts[nKnots - 1];

				for (int i = 0; i < nKnots; i++)
				{
					xKnots[i + extraPoints] = this.xpts[i];
					yKnots[i + extraPoints] = this.ypts[i];
				}

				// Example with 4 knots A, B, C, D: the padded list is B, C, D, A, B, C, D, A, B, C
				// (10 entries), and the real knots sit at indices 3 to 6.
				xKnots[nKnots + 3] = this.xpts[0];
				xKnots[nKnots + 4] = this.xpts[1];
				xKnots[nKnots + 5] = this.xpts[2];
				yKnots[nKnots + 3] = this.ypts[0];
				yKnots[nKnots + 4] = this.ypts[1];
				yKnots[nKnots + 5] = this.ypts[2];
			}
			else
			{
				// for open polygons, double up a knot point if we have only 2 points
				if (nKnots == 2)
				{
					// Two knots are padded with their midpoint so the spline has three knots to
					// fit. In that case cachedS has 3 entries while xpts has 2.
					nKnots = 3;
					xKnots = new double[nKnots];
					yKnots = new double[nKnots];

					xKnots[0] = this.xpts[0];
					xKnots[1] = (this.xpts[0] + this.xpts[1]) / 2.0D;
					xKnots[2] = this.xpts[1];
					yKnots[0] = this.ypts[0];
					yKnots[1] = (this.ypts[0] + this.ypts[1]) / 2.0D;
					yKnots[2] = this.ypts[1];
				}
				else
				{
					// Here the knot arrays are the point arrays themselves, not copies.
					xKnots = this.xpts;
					yKnots = this.ypts;
				}
				sValues = new double[nKnots];
			}

			// calculate s values, i.e. distances along the spline
			sValues[0] = 0.0D;
			// s is the running chord length between successive knots, which only approximates arc
			// length. Consecutive knots are distinct after checkIntegrity, so every step is
			// positive.
			for (int i = 1; i < xKnots.length; i++)
			{
				double dx = xKnots[i] - xKnots[i - 1];
				double dy = yKnots[i] - yKnots[i - 1];
				double dl = Math.sqrt(dx * dx + dy * dy);
				sValues[i] = sValues[i - 1] + dl;
			}
			// shift s values to be zero at the start of the 'useful' part of the spline (_after_ the overhang)
			double sStartSplice = sValues[extraPoints];
			// After this shift, s = 0 falls at the first real knot and the leading padding has
			// negative s. insertTwoVertices relies on this when it evaluates before knot 0.
			for (int i = 0; i < sValues.length; i++)
				sValues[i] = sValues[i] - sStartSplice;

			{
				this.xSpline = NaturalCubicSpline.create(sValues, xKnots);
				this.ySpline = NaturalCubicSpline.create(sValues, yKnots);
			}
			if (this.closed)
			{
				// This index holds the copy of knot 0 that follows the last real knot. sMax
				// therefore spans a full lap including the closing segment, and s = 0 and s = sMax
				// give the same point.
				this.sMax = sValues[extraPoints + nKnots]; // end of the closed spline itself
			}
			else
				this.sMax = sValues[nKnots - 1]; // end of the spline itself

			// and set up the local array of cached s values
			this.cachedS = new double[nKnots];
			// cachedS[i] is the s of real knot i; the leading padding is skipped.
			for (int i = 0; i < nKnots; i++)
			{
				this.cachedS[i] = sValues[i + extraPoints];
			}
		}
	} // recalculateSplines

	/**
	 * Get a SplineROI with an approximate shape, but fewer knot points.
	 *
	 * @param nFinalKnots the final number of knot points.
	 * @return the approximate SplineROI.
	 * @throws ROIException if the requested number of knot points is less than 3 for a closed spline or 2 for an open
	 *                      one.
	 */
	public synchronized SplineROI approximate(final int nFinalKnots)
	{
		// recalculate the splines if necessary to get a cached s-based list.
		this.recalculateSplines();

		double sStepSize;
		if (this instanceof OpenSplineROI)
		{
			if (nFinalKnots < 2)
				throw new ROIException("cannot reduce a " + this.getClass().getSimpleName() + " to " + nFinalKnots +
					" knot point");
			// An open spline places knots at both ends, so n knots divide sMax into n - 1 steps.
			// For example, sMax 90 and 4 knots give s = 0, 30, 60, 90.
			sStepSize = this.sMax / (nFinalKnots - 1);
		}
		else
		{
			if (nFinalKnots < 3)
				throw new ROIException("cannot reduce a " + this.getClass().getSimpleName() + " to " + nFinalKnots +
					" knot points");
			// On a closed spline, s = sMax is the same point as s = 0, so n steps are used. For
			// example, sMax 100 and 4 knots give s = 0, 25, 50, 75.
			sStepSize = this.sMax / nFinalKnots;
		}

		double[] xApprox = new double[nFinalKnots];
		double[] yApprox = new double[nFinalKnots];

		// set up a spline approximate to the ROI by going round the ROI's splines
		double s = 0.0D;
		for (int i = 0; i < nFinalKnots; i++)
		{
			xApprox[i] = this.xSpline.evaluate(s);
			yApprox[i] = this.ySpline.evaluate(s);
			s = s + sStepSize;
		}

		try
		{
			SplineROI approxROI;
			if (this instanceof OpenSplineROI)
				approxROI = new OpenSplineROI(xApprox, yApprox, this.getState());
			else
				approxROI = new SplineROI(xApprox, yApprox, this.closed, this.getState());
			approxROI.setSlice(this.getSlice());
			approxROI.setUserColour(this.getUserColour());
			approxROI.setAnnotation(this.getAnnotation());

			return approxROI;
		}
		catch (ROIException e)
		{
			throw new InternalError("unexpected ROIException: " + e.getMessage());
		}
	} // approximate()

	/**
	 * Get a SplineROI with the same shape, but as few knot points as possible, given a required spatial accuracy.
	 * The higher the maxDeviation, the fewer the number of knots required.
	 *
	 * @param maxDeviation the required residual error, as a fraction of the square root of the area of the ROI.
	 * @return the approximate ROI, with the fewest number of knot points required.
	 */
	public synchronized SplineROI reduce(final float maxDeviation)
	{
		// recalculate the splines if necessary to get the area
		double area;
		synchronized (this)
		{
			// calculate the area
			area = this.getStats(null, PixelDataType.SHORT, 256, 256, 0, 1.0F, 1.0F, (ComplexMode) null).area;
			this.recalculateSplines();
		}
		// The area only sets the radius of the circle of equal area, which scales the error. For
		// example, area 100π gives radius 10, so maxDeviation 0.05 accepts a largest gap of 0.5.
		double radius = Math.sqrt(area / Math.PI);

		// set up a spline approximate to the ROI by going round the ROI's splines
		int min_knots = 3;
		double sCompareStepSize = this.sMax / 1000.0D;   // compare at 1000 points around the spline
		double error = Float.MAX_VALUE;
		Point2d comparisonPt = new Point2d();
		Point2d approxROIPt = new Point2d();
		SplineROI approxROI = (SplineROI) this.getCopy();
		// Tries 3, 4, ... knots and stops at the first count under the tolerance. If none
		// qualifies below the current count, the last attempt is returned; with 3 or fewer knots
		// the result is an unchanged copy.
		for (int c = min_knots; error > maxDeviation && c < this.getNPoints(); c++)
		{
			try
			{
				approxROI = this.approximate(c);
			}
			catch (ROIException e)
			{
				throw new InternalError(e.getMessage()); // shouldn't happen
			}

			// recalculate the splines if necessary following the reduction
			approxROI.recalculateSplines();
			double approxSCompareStepSize = approxROI.sMax / 1000.0D;   // compare at 1000 points around the spline
			double sCompare = 0.0D;
			double approxSCompare = 0.0D;
			double residualError = 0.0D;
			// Both curves are sampled at 1000 equal fractions of their own sMax, so points
			// correspond by fraction of length. The largest squared distance is kept.
			for (int j = 0; j < 1000; j++)
			{

				// calculate a point on our ROI
				comparisonPt.set(this.xSpline.evaluate(sCompare), this.ySpline.evaluate(sCompare));

				// and a corresponding point on the approximate ROI
				approxROIPt.set(
					approxROI.xSpline.evaluate(approxSCompare),
					approxROI.ySpline.evaluate(approxSCompare));

				// record the residual error relative to the object area
				if (comparisonPt.distanceSquared(approxROIPt) > residualError)
				{
					residualError = comparisonPt.distanceSquared(approxROIPt);
				}
				sCompare += sCompareStepSize;
				approxSCompare += approxSCompareStepSize;
			}
			residualError = Math.sqrt(residualError);
			error = residualError / radius;

		}

		return approxROI;
	} // reduce()

	/**
	 * Interpolate between two SplineROIs.
	 *
	 * @param roi1          the first SplineROI.
	 * @param roi2          the second SplineROI.
	 * @param interpolation the fractional interpolation, where 0.0D corresponds to the first SplineROI and 1.0D
	 *                      corresponds to the second SplineROI.
	 * @return the interpolated SplineROI.
	 * @throws ROIException if the knot points of the two SplineROIs could not be aligned.
	 */
	public static SplineROI interpolate(final SplineROI roi1,
										final SplineROI roi2,
										final double interpolation)
	{
		// align knot points, and make sure that the number of knot points is the same if they are not equal.
		int nPoints = roi1.xpts.length;
		if (roi2.xpts.length > nPoints)
			nPoints = roi2.xpts.length;

		// Working on clones leaves the two inputs unchanged, since alignKnots rewrites knot
		// points.
		SplineROI workingROI1 = roi1.clone();
		SplineROI workingROI2 = roi2.clone();
		alignKnots(workingROI1, workingROI2, nPoints);

		double[] x = new double[nPoints];
		double[] y = new double[nPoints];

		Point2d start = new Point2d();
		Point2d end = new Point2d();
		Point2d interpolationPt = new Point2d();
		// Each knot moves linearly: 0 gives the aligned first ROI, 1 the aligned second, and 0.5
		// the knot midpoints.
		for (int i = 0; i < nPoints; i++)
		{
			start.set(workingROI1.xpts[i], workingROI1.ypts[i]);
			end.set(workingROI2.xpts[i], workingROI2.ypts[i]);
			interpolationPt.interpolate(start, end, interpolation);
			x[i] = interpolationPt.x;
			y[i] = interpolationPt.y;
		}

		// The result type follows the first ROI; alignKnots has already required both ROIs to be
		// the same class.
		boolean closed = !(workingROI1 instanceof OpenSplineROI);
		SplineROI interpolatedSplineROI;
		if (closed)
			interpolatedSplineROI = new SplineROI(x, y, closed, workingROI1.getUserColour(), workingROI1.getState(), true);
		else
			interpolatedSplineROI = new OpenSplineROI(x, y, workingROI1.getUserColour(), workingROI1.getState(), true);
		return interpolatedSplineROI;
	} // interpolate()

	/**
	 * Align the knots for a set of SplineROIs, and ensure they all have the same number of knots (which must be
	 * a power of 2).
	 *
	 * @param splineROIs a List of SplineROIs to align.
	 * @param nPoints    the number of points to use. If the current number of knot points is greater, the number
	 *                   is increased (and kept at a power of two).
	 * @throws ROIException if this method failed.
	 */
	public static void alignKnots(final List<SplineROI> splineROIs, int nPoints)
	{
		if (splineROIs == null || splineROIs.size() <= 0)
			return;
		for (SplineROI splineROI : splineROIs)
		{
			// The count is raised to the largest knot count in the list and then to a power of
			// two. For example, knot counts 5 and 12 with nPoints 8 give 16.
			if (splineROI.xpts.length > nPoints)
				nPoints = splineROI.xpts.length;
		}
		if (!FourierTransform.isPowerOfTwo(nPoints))
			nPoints = FourierTransform.nextPowerOfTwo(nPoints);

		SplineROI workingBase = splineROIs.get(0);
		// Every ROI in the list is aligned against the same resampled base, so all end up with the
		// same start point and knot count. The list's ROIs are rewritten in place.
		if (workingBase.xpts.length != nPoints)
			workingBase = workingBase.approximate(nPoints);
		for (int i = 0; i < splineROIs.size(); i++)
			alignKnots(workingBase, splineROIs.get(i), nPoints);
	} // alignKnots()

	/**
	 * Align the knots for two SplineROIs, and ensure they both have the same number of knots (which must be
	 * a power of 2).
	 *
	 * @param roi1    the first SplineROI.
	 * @param roi2    the second SplineROI.
	 * @param nPoints the number of points to use. If the current number of knot points is greater, the number
	 *                is increased (and kept at a power of two).
	 * @throws ROIException if the SplineROIs could not be aligned.
	 */
	public static void alignKnots(final SplineROI roi1,
								  final SplineROI roi2,
								  final int nPoints)
	{
		// convert the SplineROIs to irregular ROIs
		// first check
		if (roi1.getClass() != roi2.getClass())
			throw new ROIException("cannot align knots for a " +
				roi1.getClass().getSimpleName() +
				" and a " +
				roi2.getClass().getSimpleName());

		// Rejecting mixed classes above keeps open and closed splines from being aligned together.
		if (roi1 instanceof OpenSplineROI)
			OpenSplineROI.alignKnots((OpenSplineROI) roi1, (OpenSplineROI) roi2, nPoints);
		else // closed
		{
			IrregularROI ir1 = roi1.toIrregular();
			IrregularROI ir2 = roi2.toIrregular();

			Point2d ir1Centroid = ir1.getCentroid();
			Point2d ir2Centroid = ir2.getCentroid();
			// Both outlines are centred on their centroids, so the same reference ray, the
			// positive x-axis from the centroid, can be found on each.
			ir1.move(-ir1Centroid.x, -ir1Centroid.y, 1.0D, 1.0D);
			ir2.move(-ir2Centroid.x, -ir2Centroid.y, 1.0D, 1.0D);

			// find the edge crossing of the y=0 line that lies furthest in the +x direction for roi1
			Point2D p1;
			Point2D p2;
			double distance;                                      // distance from shape's centroid
			Point2D edgePt;                                         // a point on the edge
			Point2D[] irVertices = ir1.getVertices();
			int iPt = -1;                                         // start vertex to join
			double maxDistance = -Double.MAX_VALUE;               // maximum distance found
			int nSegments = roi1.closed ? irVertices.length : irVertices.length - 1;
			// Picks the segment whose crossing of y = 0 lies furthest along +x, i.e. the rightmost
			// crossing of the horizontal line through the centroid. A segment lying on y = 0 uses
			// its midpoint.
			for (int i = 0; i < nSegments; i++)
			{                           // for each vertex
				p1 = irVertices[i];
				p2 = (i == irVertices.length - 1) ? irVertices[0] : irVertices[i + 1];
				if (p1.getY() <= 0.0D && p2.getY() >= 0.0D ||
					p1.getY() >= 0.0D && p2.getY() <= 0.0D)
				{
					// one of the vertices either side of the centroid y co-ordinate
					if (p1.getY() == 0.0D && p2.getY() == 0.0D)
						// colinear case
						edgePt = new Point2D.Double((p1.getX() + p2.getX()) / 2.0D, 0.0D);
					else
						// otherwise take intersection between the vertices
						edgePt = new Point2D.Double(
							p1.getX() + (p2.getX() - p1.getX()) * (-p1.getY() / (p2.getY() - p1.getY())), 0.0D);
					distance = edgePt.getX();
					if (distance > maxDistance)
					{
						maxDistance = distance;
						iPt = i;
					}
				}
			}
			if (iPt == -1)
				throw new ROIException("could not align knot points: could not find segment aligned with centroid of first ROI");

			// repeat for roi2
			Point2D[] secondIrVertices = ir2.getVertices();
			double secondMaxDistance = -Double.MAX_VALUE;     // maximum distance found
			int secondIPt = -1;
			nSegments = roi2.closed ? secondIrVertices.length : secondIrVertices.length - 1;
			for (int i = 0; i < nSegments; i++)
			{                           // for each vertex
				p1 = secondIrVertices[i];
				p2 = (i == secondIrVertices.length - 1) ? secondIrVertices[0] : secondIrVertices[i + 1];
				if (p1.getY() <= 0.0D && p2.getY() >= 0.0D ||
					p1.getY() >= 0.0D && p2.getY() <= 0.0D)
				{
					// one of the vertices either side of the centroid y co-ordinate
					if (p1.getY() == 0.0D && p2.getY() == 0.0D)
						// colinear case
						edgePt = new Point2D.Double((p1.getX() + p2.getX()) / 2.0D, 0.0D);
					else
						// otherwise take intersection between the vertices
						edgePt = new Point2D.Double(
							p1.getX() + (p2.getX() - p1.getX()) * (-p1.getY() / (p2.getY() - p1.getY())), 0.0D);
					distance = edgePt.getX();
					if (distance > secondMaxDistance)
					{
						secondMaxDistance = distance;
						secondIPt = i;
					}
				}
			}
			if (secondIPt == -1)
				throw new ROIException("could not align knot points: could not find segment aligned with centroid of second ROI");

			// Create irregular ROIs from the complete arrays
			double[] x = new double[irVertices.length + 1];
			double[] y = new double[irVertices.length + 1];
			int ptIndex = 0;
			// The crossing point has y = 0, so its x equals maxDistance. It becomes vertex 0,
			// followed by the vertices after the crossing segment, wrapping round to it; the
			// arrays are therefore one longer than the vertex list.
			x[ptIndex] = maxDistance;
			y[ptIndex] = 0.0D;
			ptIndex++;
			for (int i = iPt + 1; i < irVertices.length; i++)
			{
				x[ptIndex] = irVertices[i].getX();
				y[ptIndex] = irVertices[i].getY();
				ptIndex++;
			}
			for (int i = 0; i <= iPt; i++)
			{
				x[ptIndex] = irVertices[i].getX();
				y[ptIndex] = irVertices[i].getY();
				ptIndex++;
			}
			IrregularROI newIR1 = new IrregularROI(x, y, x.length, ROIState.NORMAL);

			x = new double[secondIrVertices.length + 1];
			y = new double[secondIrVertices.length + 1];
			ptIndex = 0;
			x[ptIndex] = secondMaxDistance;
			y[ptIndex] = 0.0D;
			ptIndex++;
			for (int i = secondIPt + 1; i < secondIrVertices.length; i++)
			{
				x[ptIndex] = secondIrVertices[i].getX();
				y[ptIndex] = secondIrVertices[i].getY();
				ptIndex++;
			}
			for (int i = 0; i <= secondIPt; i++)
			{
				x[ptIndex] = secondIrVertices[i].getX();
				y[ptIndex] = secondIrVertices[i].getY();
				ptIndex++;
			}
			IrregularROI newIR2 = new IrregularROI(x, y, x.length, ROIState.NORMAL);

			// convert back using the same number of knots
			SplineROI asplineROI1 = newIR1.toSpline(nPoints);
			// Resampling both re-ordered outlines to the same count from the same reference start
			// gives knot i on one ROI a counterpart knot i on the other.
			SplineROI asplineROI2 = newIR2.toSpline(nPoints);

			// transcribe the results back to the original splines
			roi1.setKnotPoints(asplineROI1.getKnotPoints());
			roi2.setKnotPoints(asplineROI2.getKnotPoints());

			// restore the positions
			roi1.move(ir1Centroid.x, ir1Centroid.y, 1.0D, 1.0D);
			// The knot positions were set relative to the centroid, so the centroid offsets are
			// added back.
			roi2.move(ir2Centroid.x, ir2Centroid.y, 1.0D, 1.0D);
		}
	} // alignKnots()

	@Override
	String getSaveDescription(String indent, Adler32 a)
	{
		// update the checksum with the coordinates
		int nPoints = this.xpts.length;
		// The checksum is fed the coordinates in the same six-decimal format used for the text, so
		// it matches the values as saved, not the full doubles.
		if (a != null)
		{
			for (int i = 0; i < nPoints; i++)
			{
				updateChecksum(a, this.xpts[i], LocaleIndependentFormats.SIX_DP_FORMAT);
				updateChecksum(a, this.ypts[i], LocaleIndependentFormats.SIX_DP_FORMAT);
			}
		}
		StringBuilder desc = new StringBuilder(indent + "Points=" + nPoints + Platform.LINE_SEPARATOR);
		for (int i = 0; i < nPoints; i++)
		{
			desc.append(indent).append("X=").append(LocaleIndependentFormats.SIX_DP_FORMAT.format(this.xpts[i])).
				append("; Y=").append(LocaleIndependentFormats.SIX_DP_FORMAT.format(this.ypts[i])).
				append(Platform.LINE_SEPARATOR);
		}

		return desc.toString();
	}

	@Override
	public synchronized Handle[] getVertexHandles()
	{
		return this.handles;
	}

	@Override
	public synchronized Handle getPrecedingVisibleHandle(Handle handle)
	{
		if (this.handles != null)
		{
			for (int i = 0; i < this.handles.length; i++)
			{
				if (this.handles[i].equals(handle))
				{
					// Closed splines wrap from the first handle to the last; open ones return null
					// at the ends.
					if (i > 0)
						return this.handles[i - 1];
					else if (!(this instanceof OpenSplineROI))
						return this.handles[this.handles.length - 1];
				}
			}
		}
		return null;
	}

	@Override
	public synchronized Handle getFollowingVisibleHandle(Handle handle)
	{
		if (this.handles != null)
		{
			for (int i = 0; i < this.handles.length; i++)
			{
				if (this.handles[i].equals(handle))
				{
					if (i < this.handles.length - 1)
						return this.handles[i + 1];
					else if (!(this instanceof OpenSplineROI))
						return this.handles[0];
				}
			}
		}
		return null;
	}

	/**
	 * Method to determine whether this SplineROI intersects itself.
	 *
	 * @return true if this intersects itself.
	 */
	public boolean selfIntersects()
	{
		return this.toIrregular().selfIntersects();
	} // selfIntersects()

	@Override
	public boolean contains(final ROI other)
	{
		// convert our ROI to an IrregularROI and get it to do the work
		return this.toIrregular().contains(other);
	} // contains()

	@Override
	public List<ROI> intersect(final ROI other,
							   final IndeterminateProgressMonitor progressBar)
		throws CancelledException
	{
		// convert our ROI to an IrregularROI and get it to do the work
		return this.toIrregular().intersect(other, progressBar);
	} // intersect()

	/**
	 * Test for another object equal to this one.
	 *
	 * @param other the other object to test equality with.
	 * @return result of the equality test.
	 */
	@Override
	public boolean equals(final Object other)
	{
		if (other instanceof SplineROI)
		{
			SplineROI o = (SplineROI) other;
			// The closed flag and coordinates are compared exactly and in order, so the same
			// outline starting at a different knot is not equal.
			if (this.closed != o.closed)
				return false;

			int numPoints = this.xpts.length;

			if (numPoints != ((SplineROI) other).xpts.length)
				return false;
			for (int i = 0; i < numPoints; i++)
			{
				if ((this.xpts[i] != ((SplineROI) other).xpts[i]) ||
					(this.ypts[i] != ((SplineROI) other).ypts[i]))
					return false;
			}
			return true;
		}
		else
			return false;
	} // equals()

	/**
	 * Return a hashcode for this SplineROI.
	 */
	@Override
	public int hashCode()
	{
		// The closed flag is left out, which keeps equal ROIs at equal hashes since they have
		// equal arrays.
		return 31 * Arrays.hashCode(this.xpts) + Arrays.hashCode(this.ypts);
	}

	/**
	 * Synchronously set the geometry of this ROI from another ROI of the same
	 * class.
	 *
	 * @param otherROI the other ROI. Must be of the same class as this ROI.
	 * @throws ClassCastException if the other ROI is not of the same class as this one.
	 */
	@Override
	public synchronized void set(final ROI otherROI)
	{
		if (otherROI instanceof SplineROI)
		{
			// The caches are cleared first. The other ROI's lock is held while copying, so its
			// arrays are read together with its closed flag.
			this.move();
			SplineROI other = (SplineROI) otherROI;
			synchronized (other)
			{
				int numPoints = other.xpts.length;
				this.xpts = new double[numPoints];
				this.ypts = new double[numPoints];
				for (int i = 0; i < numPoints; i++)
				{
					this.xpts[i] = other.xpts[i];
					this.ypts[i] = other.ypts[i];
				}
				this.closed = other.closed;
			}
		}
		else
			throw new ClassCastException("cannot set the geometry of a " + this.getClass().getSimpleName() +
				" ROI from a " +
				otherROI.getClass().getSimpleName() +
				" ROI");
	} // set()

	/**
	 * Return an unselected deep copy of this ROI.
	 * <p>
	 * Unlike the clone() method, the copy does not have any graphical handles, so will need to be redrawn before it
	 * can be used again.
	 *
	 * @return the copy.
	 */
	@Override
	public ROI getCopy()
	{
		try
		{
			// The constructor copies the arrays and reruns the integrity check; state NORMAL means
			// the copy starts without handles.
			SplineROI copy = new SplineROI(this.xpts, this.ypts, this.closed, ROIState.NORMAL);
			copy.setAnnotation(this.getAnnotation());
			copy.setUserColour(this.getUserColour());
			copy.setSlice(this.getSlice());
			return copy;
		}
		catch (ROIException e)
		{
			// should never happen
			throw new InternalError("unexpected error during copy: " + e.getMessage());
		}
	} // getCopy()

	/**
	 * Clone this SplineROI.
	 *
	 * @return the clone.
	 */
	@Override
	public SplineROI clone()
	{
		SplineROI clone = (SplineROI) super.clone(); // clone everything
		// The point arrays are copied so edits to the clone do not move this ROI, and the rotation
		// angle is not carried over.
		clone.xpts = this.xpts.clone();
		clone.ypts = this.ypts.clone();
		clone.lastRotationTheta = 0.0D;

		return clone;
	} // clone()

	@Override
	public String toString()
	{
		return this.getDescription() + " ROI with " +
			(this.xpts == null ? "no" : this.xpts.length) +
			" points";
	}

	/**
	 * Get the description of this type of ROI; e.g. "Polygon", "Ellipse", "Freehand".
	 * This is the same as the SVG icon alternate text.
	 *
	 * @return the name of the this type of ROI.
	 */
	@Override
	public String getDescription()
	{
		return getName();
	} // getDescription()

	/**
	 * Get the name of this type of ROI; e.g. "Polygon", "Ellipse", "Freehand".
	 *
	 * @return the name of the this type of ROI.
	 */
	public static String getName()
	{
		return SPLINE_DESCRIPTION;
	} // getName()

	@Override
	Anchor getAnnotationAnchor()
	{
		return Anchor.CENTRE;
	} // getAnnotationAnchor()

	@Override
	Insets getAnnotationMargins()
	{
		return IrregularROI.ANNOTATION_INSETS;
	} // getAnnotationMargins()

	public static Icon getButtonIcon()
	{
		return ICON;
	}

} // SplineROI class
