package com.velsavia.multisliceimage.roi;

import com.velsavia.util.UIScaling;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * An irregular shaped Region of Interest (ROI), as an extension to {@link IrregularROI}, for which the
 * ROI cannot be closed.
 */
public class IrregularROIInProgress extends IrregularROI implements Cloneable
{
	
	/**
	 * Constructs a IrregularROIInProgress object.
	 * 
	 * @param xpts the x-coordinates of the vertices of the polygon. These are expected to be in
	 *				<b>millimetres</b>, <b>not pixels</b>.
	 * @param ypts   the y-coordinates of the vertices of the polygon. These are expected to be in
	 *				<b>millimetres</b>, <b>not pixels</b>.
	 * @param displayOptions a byte containing information about how to display the ROI, that is handles, filling, solid, etc.
	 * @see ROIDisplayOptions
	 */
	public IrregularROIInProgress(final double[] xpts, final double[] ypts, final byte displayOptions)
	{
		// xpts.length sets the vertex count, so ypts must hold at least as many values. The ROI
		// starts selected.
		super(xpts, ypts, xpts.length, displayOptions, ROIState.SELECTED, false);
	} // constructor
	
	/**
	 * Adds another vertex to the ROI.
	 *
	 * @param point a Point2D containing the point to append.
	 */
	public synchronized void appendVertex(final Point2D point)
	{
		this.appendVertex(point.getX(), point.getY());
	} // appendVertex

	/**
	 * Adds another vertex to the ROI.
	 * <p>
	 * The supplied co-ordinates are expected to be in <b>millimetres</b>, <b>not</b> image pixels.
	 * @param x  the x co-ordinate.
	 * @param y  the y co-ordinate.
	 */
	public synchronized void appendVertex(final double x, final double y)
	{
		super.move();
		
		// The arrays hold exactly nPoints values, so each append copies them into new ones.
		// Building n vertices one at a time costs O(n²) copies.
		double[] newXPts = new double[this.nPoints + 1];
		double[] newYPts = new double[this.nPoints + 1];
		
		for (int i = 0; i < this.nPoints; i++)
		{
			newXPts[i] = this.xpts[i];
			newYPts[i] = this.ypts[i];
		}
		newXPts[this.nPoints] = x;
		newYPts[this.nPoints] = y;
		// nPoints and both arrays change together inside this synchronized method, so other
		// synchronized callers never see a count that disagrees with the arrays.
		this.nPoints++;
		this.xpts = newXPts;
		this.ypts = newYPts;
	} // appendVertex
	
	/**
	 * Inserts another vertex to the ROI (on the front of the list).
	 * <p>
	 * The supplied co-ordinates are expected to be in <b>millimetres</b>, <b>not</b> image pixels.
	 * @param x  the x co-ordinate.
	 * @param y  the y co-ordinate.
	 */
	public synchronized void insertVertex(final double x, final double y)
	{
		super.move();
		
		double[] newXPts = new double[this.nPoints + 1];
		double[] newYPts = new double[this.nPoints + 1];
		
		// Existing vertices shift up one place, so [A, B] with C inserted becomes [C, A, B].
		for (int i = 0; i < this.nPoints; i++)
		{
			newXPts[i + 1] = this.xpts[i];
			newYPts[i + 1] = this.ypts[i];
		}
		newXPts[0] = x;
		newYPts[0] = y;
		this.nPoints++;
		this.xpts = newXPts;
		this.ypts = newYPts;
	} // insertVertex
	
	/**
	 * Inserts another vertex to the ROI (on the front of the list).
	 *
	 * @param point the point to insert.
	 */
	public synchronized void insertVertex(final Point2D point)
	{
		this.insertVertex(point.getX(), point.getY());
	} // insertVertex
	
	/**
	 * Removes the last vertex from the ROI.
	 */
	public synchronized void removeLastVertex()
	{
		super.move();
		
		// Needs at least one vertex. With none, the array size is -1 and
		// NegativeArraySizeException is thrown before nPoints or the arrays change.
		double[] newXPts = new double[this.nPoints - 1];
		double[] newYPts = new double[this.nPoints - 1];
		
		for (int i = 0; i < this.nPoints - 1; i++)
		{
			newXPts[i] = this.xpts[i];
			newYPts[i] = this.ypts[i];
		}
		this.nPoints--;
		this.xpts = newXPts;
		this.ypts = newYPts;
	} // removeLastVertex
	
	/**
	 * Removes the first vertex from the ROI.
	 */
	public synchronized void removeFirstVertex()
	{
		super.move();
		
		// Same precondition as removeLastVertex: at least one vertex.
		double[] newXPts = new double[this.nPoints - 1];
		double[] newYPts = new double[this.nPoints - 1];
		
		for (int i = 1; i < this.nPoints; i++)
		{
			newXPts[i - 1] = this.xpts[i];
			newYPts[i - 1] = this.ypts[i];
		}
		this.nPoints--;
		this.xpts = newXPts;
		this.ypts = newYPts;
	} // removeFirstVertex
	
	/**
	 * Recalculates the shape of this ROI, without closing it.
	 *
	 * @param imageWidthPx  the width of the image being drawn, in pixels.
	 * @param imageHeightPx the height of the image being drawn, in pixels.
	 * @param xScaling pixel spacing in x direction (mm).
	 * @param yScaling pixel spacing in y direction (mm).
	 *
	 * @return the ROIArea containing the Shape with which to outline this ROI.
	 */
	@Override
	synchronized ROIArea recalculateShape(final int imageWidthPx,
										  final int imageHeightPx,
										  final float xScaling,
										  final float yScaling)
	{
		// Passes false, as getShape does, so the in-progress outline stays open.
		return super.recalculateShape(imageWidthPx, imageHeightPx, xScaling, yScaling, false);
	} // recalculateShape
	
	/**
	 * Gets the Shape that outlines this ROI.
	 *
	 * @return the Shape that outlines this ROI.
	 */
	@Override
	ROIArea getShape()
	{
		return super.getShape(false);
	} // getShape
	
	/**
	 * Draws the ROI.
	 *
	 * If the ROI has been selected (i.e. its <code>state</code> is SELECTED), it will be drawn differently.
	 * Typically this involves re-drawing the <code>shape</code>.
	 *
	 * @param g the graphics to draw to.
	 * @param f the frame being drawn.
	 * @param drawingPanelWidth the width of the panel onto which the ROI will be drawn.
	 * @param drawingPanelHeight the height of the panel onto which the ROI will be drawn.
	 * @param drawingPanelXOffset the x offset of the panel onto which the ROI will be drawn.
	 * @param drawingPanelYOffset the y offset of the panel onto which the ROI will be drawn.
	 * @param imageWidthPx  the width of the image being drawn, in pixels.
	 * @param imageHeightPx the height of the image being drawn, in pixels.
	 * @param xScaling pixel spacing in x direction (mm).
	 * @param yScaling pixel spacing in y direction (mm).
	 * @param drawShape ignored; this ROI is always drawn with <code>false</code>.
	 * @return <code>true</code> if the ROI was drawn, or <code>false</code> if the ROI is
	 * 			on a different slice, and should not be drawn. A MaskingROI, for instance, will always be drawn.
	 */
	@Override
	public boolean draw(final Graphics g,
						final Rectangle f,
						final int drawingPanelWidth,
						final int drawingPanelHeight,
						final int drawingPanelXOffset,
						final int drawingPanelYOffset,
						final int imageWidthPx,
						final int imageHeightPx,
						final float xScaling,
						final float yScaling,
						final boolean drawShape)
	{
		// A single vertex has no length to outline, so a zero-length line with a 2-pixel stroke
		// marks it instead.
		if (this.getNPoints() == 1)
		{
			// special case for when we only have one point
			final double xScaleFactor = drawingPanelWidth / f.getWidth();
			final double yScaleFactor = drawingPanelHeight / f.getHeight();
			final double pointRadius = 0.0;
			
			// although an IrregularROI has coordinates are in mm, we need the coordinates of
			// the image pixel because (xpts[0],ypts[0]) corresponds to the CENTRE of the
			// corner pixel, and 1 pixel lies between (x,y) and (x + 1, y + 1)
			double xPx = mmPosToPix(this.xpts[0], xScaling, imageWidthPx);
			double yPx = mmPosToPix(this.ypts[0], yScaling, imageHeightPx);
			// Example: pixel x 100, frame x 50, scale 2 and offset 10 give panel x 110.
			double xDP = drawingPanelXOffset + (xPx - f.getX()) * xScaleFactor;
			double yDP = drawingPanelYOffset + (yPx - f.getY()) * yScaleFactor;
			// draw a very short line, to ensure that one pixel will be visible.
			Graphics2D g2D = (Graphics2D) g;
			g2D.setColor(this.getColor());
            g2D.setStroke(UIScaling.getScaledBasicStroke(2.0f));
			g2D.draw(new Line2D.Double(xDP, yDP, xDP, yDP));
			
			return true;
		}
		else
		{
			// drawShape is ignored; false is always passed.
			return super.draw(g, f, drawingPanelWidth, drawingPanelHeight, drawingPanelXOffset, drawingPanelYOffset,
				imageWidthPx, imageHeightPx, xScaling, yScaling, false);
		}
	} // draw
	
	/**
	 * Clones this IrregularROIInProgress.
	 *
	 * @return a clone of this IrregularROIInProgress.
	 */
	@Override
	public IrregularROIInProgress clone()
	{
		return (IrregularROIInProgress) super.clone();
	}
	
}
