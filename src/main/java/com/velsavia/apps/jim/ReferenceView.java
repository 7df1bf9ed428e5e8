package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A class that stores enough information to be able to draw the location of a slice of one image on another.
 * <p>
 * A slice that is steeply tilted relative to the displayed image is stored as the line where it
 * intersects the displayed plane; a slice that is close to parallel is stored as its outline.
 */
class ReferenceView
{
	/**
	 * An alpha of 128 out of 255 draws unselected slices at about half opacity. The selected slice
	 * is opaque yellow.
	 */
	private static final Color TRANSLUCENT_BLUE = new Color(Color.BLUE.getRed(), Color.BLUE.getGreen(), Color.BLUE.getBlue(), 128);
	private static final Color HIGHLIGHT_COLOUR = Color.YELLOW;
	private final ReferenceView$DisplayMode displayMode;
	private final boolean highlighted;
	private final Vector3f normal;

	/** The line where the slice intersects the displayed plane, or null. */
	private final Line2D.Float line;

	/** The outline of the slice in PLANE mode, or null. */
	private final IrregularROI roi;

	/**
	 * Constructor for the box and line display modes.
	 *
	 * @param start        the start point of the intersection line, in 2D display coords.
	 * @param end          the end point of the intersection line, in 2D display coords.
	 * @param showHere     true if this is the currently selected slice.
	 * @param displayMode  the way in which to draw the slice location.
	 * @param normalVector the half-slice-thickness vector along the slice normal.
	 */
	ReferenceView(final Point3f start,
				  final Point3f end,
				  final boolean showHere,
				  final ReferenceView$DisplayMode displayMode,
				  final Vector3f normalVector)
	{
		// Only x and y are kept. The points are already in the reference frame, where crossings
		// lie at z = 0.
		this.line = new Line2D.Float(start.x, start.y, end.x, end.y);
		this.roi = null;
		this.highlighted = showHere;
		this.displayMode = displayMode;
		// The vector is stored without copying. Changing it later changes this view's box
		// thickness.
		this.normal = normalVector;
	} // constructor for line and box display modes

	/**
	 * Constructor for the plane display mode, used when the slice is close to parallel to the displayed image.
	 *
	 * @param xCoords   the x corner coords in display space - must have four elements.
	 * @param yCoords   the y corner coords in display space - must have four elements.
	 * @param start     the start point (in 2D display coords) of the intersection line, or null.
	 * @param end       the end point of the intersection line, in 2D display coords, or null.
	 * @param showHere  true if this is the currently selected slice.
	 */
	ReferenceView(final float[] xCoords,
				  final float[] yCoords,
				  final Point3f start,
				  final Point3f end,
				  final boolean showHere)
	{
		// set the slice outline
		IrregularROI roi;
		try
		{
			roi = new IrregularROI(new double[]{xCoords[0], xCoords[1], xCoords[2], xCoords[3]},
								   new double[]{yCoords[0], yCoords[1], yCoords[2], yCoords[3]},
								   4, ROIState.NORMAL);
		}
		catch (final ROIException e)
		{
			// If the outline cannot be built, the view is still kept but getRoi() returns null.
			roi = null;
		}
		this.roi = roi;

		if (start != null && end != null)
			this.line = new Line2D.Float(start.x, start.y, end.x, end.y);
		else
			this.line = null;
		this.highlighted = showHere;
		// Always PLANE, whatever the menu selection. normal is null here, so no thickness is
		// available in this mode.
		this.displayMode = ReferenceView$DisplayMode.PLANE;
		this.normal = null;
	} // constructor for plane display mode

	/**
	 * Returns null when no line exists, which can only happen for views built with the outline
	 * constructor.
	 */
	Point2D getStart()
	{
		if (this.line != null)
			return this.line.getP1();

		return (Point2D)null;
	} // getStart()

	Point2D getEnd()
	{
		if (this.line != null)
			return this.line.getP2();

		return (Point2D)null;
	} // getEnd()

	IrregularROI getRoi()
	{
		return roi;
	} // getRoi()

	boolean isHighlighted()
	{
		return this.highlighted;
	} // isHighlighted()

	Color getColour()
	{
		if (this.highlighted)
			return HIGHLIGHT_COLOUR;

		return TRANSLUCENT_BLUE;
	} // getColour()

	ReferenceView$DisplayMode getDisplayMode()
	{
		return this.displayMode;
	} // getDisplayMode()

	Vector3f getNormal()
	{
		return this.normal;
	} // getNormal()
} // class ReferenceView
