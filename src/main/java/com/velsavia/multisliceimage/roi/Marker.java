package com.velsavia.multisliceimage.roi;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.CoordinateSystem;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread.Flag;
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
 * A marker ROI. The position of the marker is represented in units of distance.
 */
public class Marker extends ROI implements RegularROI, Cloneable
{
    /**
     * The user dialog description.
     */
    private final static String MARKER_DESCRIPTION = "Marker";

    /**
     * The resource name of the SVG icon.
     */
    private final static String MARKER_RESOURCE_NAME = "svg/Marker.svg";

    /**
     * The width and height of the square marker, in design pixels.
     * This is 11, which is an odd number so that the centre is defined.
     */
    private final static int DESIGN_SIZE = 11;

    /**
     * The width and height of the square marker, in the configured user interface size.
     */
    private final static int SIZE = UIScaling.scaleOddInt(DESIGN_SIZE);

    /**
     * Square drawn inside the cross-hairs. It is two design pixels smaller than SIZE, so the
     * cross-hair arms reach past its edges.
     */
    private final static int INNER_SIZE = UIScaling.scaleOddInt(DESIGN_SIZE - 2);

    /**
     * Half the marker size plus one on every side, so annotation text clears the cross-hairs. With
     * an unscaled SIZE of 11 this is 11 / 2 + 1 = 6.
     */
    private final static Insets ANNOTATION_INSETS = UIScaling.scaleInsets(new Insets(SIZE / 2 + 1, SIZE / 2 + 1, SIZE / 2 + 1, SIZE / 2 + 1));

    /**
     * The icon to display on buttons and menu items that kick off a dialog
     * that creates objects of this class.
     */
    private final static Icon ICON = SVG.getIcon(Marker.class, MARKER_RESOURCE_NAME, 20, 20);

    /**
     * The position of the Marker, in mm relative to the
     * origin of the image pixel coordinate system.
     */
    Point2D.Double point;


    /**
     * Default constructor.
     */
    Marker()
    {
    }


    /**
     * Constructs a Marker at a given point.
     *
     * @param point the point to use.
     */
    public Marker(final Point2D.Double point)
    {
        this(point.getX(), point.getY());
    }

    /**
     * Constructs a Marker at a given point.
     *
     * @param x the x position
     * @param y the y position
     */
    public Marker(final double x, final double y)
    {
        this(x, y, ROIState.NORMAL);
    }

    /**
     * Constructs a Marker, specifying its position and state.
     *
     * @param x     the x position
     * @param y     the y position
     * @param state the ROIState of the ROI: <code>ROIState.NORMAL</code> or <code>ROIState.DELETED</code>.
     */
    public Marker(final double x, final double y, ROIState state)
    {
        super((byte) 0, state);
        // The coordinates are stored in a new Point2D, so no caller's object is ever shared with
        // this marker.
        this.point = new Point2D.Double(x, y);
    }

    /**
     * A single point has no internal consistency to check.
     */
    @Override
    void checkIntegrity()
    {
        // nothing to check
    }

    /**
     * Gets the x position of this Marker.
     *
     * @return The x position of this Marker, in mm relative to the image centre.
     */
    public double getX()
    {
        return point.getX();
    }

    /**
     * Gets the y position of this Marker.
     *
     * @return The y position of this Marker, in mm relative to the image centre.
     */
    public double getY()
    {
        return point.getY();
    }

    /**
     * A point encloses no area.
     */
    @Override
    public double getSquareArea()
    {
        return 0.0;
    }

    /**
     * Gets an interaction type needed for the interactive creation of this ROI.
     *
     * @return an interaction type denoting how the user specifies the boundary of this ROI.
     */
    public static InteractionType getCreateInteractionType()
    {
        return InteractionType.CLICK;
    }

    /**
     * Every change to the geometry in this class calls super.move() before the point is updated.
     */
    @Override
    public void move(double dx, double dy)
    {
        super.move();
        point.setLocation(point.getX() + dx, point.getY() + dy);
    }

    @Override
    public void flipVertical(Point2D centre)
    {
        // A point already on the axis returns early, so super.move() is not called for a flip that
        // changes nothing.
        if (centre.getY() == point.getY())   // unchanged
            return;

        super.move();
        // Reflect about centre: with centre y 10 and point y 14, dy is 4, becomes -4, and the new
        // y is 6.
        double dy = point.getY() - centre.getY();
        // change sign
        dy *= -1;
        point.setLocation(point.getX(), centre.getY() + dy);
    }

    @Override
    public void flipHorizontal(Point2D centre)
    {
        if (centre.getX() == point.getX())   // unchanged
            return;

        super.move();
        double dx = point.getX() - centre.getX();
        // change sign
        dx *= -1;
        point.setLocation(centre.getX() + dx, point.getY());
    }

    /**
     * Constructs a Marker from the given position, image size and image scales.
     *
     * @param pos     the position in pixel-coordinates. If <code>snap</code>
     *                is <code>true</code>, this position is <em>input only</em>, and will be manipulated.
     * @param snap    whether to snap to pixel centres
     * @param nCols   number of columns of the image
     * @param nRows   number of rows of the image
     * @param xScale  width of columns in mm
     * @param yScale  height of rows in mm
     * @param colour  the colour identifier for the new ROI
     * @param initial the ROIState of the new ROI.
     */
    public static ROI getInstance(final Point2D pos, boolean snap, final int nCols, final int nRows,
                                  final float xScale, final float yScale, final byte colour,
                                  final ROIState initial)
    {
        if (snap)
        {
            // This mutates the caller's pos to the centre of its pixel: 3.7 becomes 3.5, and -0.2
            // becomes -0.5.
            pos.setLocation(StrictMath.floor(pos.getX()) + 0.5,
                    StrictMath.floor(pos.getY()) + 0.5);
        }
        // convert the (possibly snapped) position to mm
        final double xPosMm = pixPosToMm(pos.getX(), nCols, xScale);
        final double yPosMm = pixPosToMm(pos.getY(), nRows, yScale);
        Marker marker = new Marker(xPosMm, yPosMm);
        marker.setUserColour(colour);
        // The constructor always starts in NORMAL, so the requested initial state is applied
        // afterwards.
        marker.setState(initial);
        return marker;
    }

    @Override
    synchronized ROIArea recalculateShape(final int nCols, final int nRows,
                                          final float xScale, final float yScale)
    {
        // Zero-size rectangle at the marker's pixel position. Unlike getShape(), this is not in
        // mm.
        Rectangle2D newShape = new Rectangle2D.Double(mmPosToPix(point.getX(), xScale, nCols),
                mmPosToPix(point.getY(), yScale, nRows),
                0.0, 0.0);
        return new ROIArea(newShape);
    }

    @Override
    ROIArea getShape()
    {
        // Zero-size rectangle in mm, in the same units as the point.
        Rectangle2D newShape = new Rectangle2D.Double(point.getX(), point.getY(), 0.0, 0.0);
        return new ROIArea(newShape);
    }

    /**
     * Finds the union of this ROI with another ROI.
     * <p>
     * For a Marker, this means returning the provided ROI unless it is a Marker or a linear ROI.
     *
     * @param roi     The ROI to find the union with.
     * @param monitor a progress monitor to poll for cancellation.
     * @return The union of the two ROIs.
     */
    @Override
    public List<ROI> union(ROI roi, IndeterminateProgressMonitor monitor)
    {
        // The marker itself is never part of the result. A Marker or linear ROI yields an empty
        // list, and any other ROI is returned alone.
        List<ROI> unionResult = new LinkedList<ROI>();

        if (!(roi instanceof Marker) && !(roi instanceof LinearROI))
            unionResult.add(roi);

        return unionResult;
    }

    /**
     * Finds the logical AND NOT of this ROI and another ROI (i.e. this ROI
     * minus the second ROI).
     * <p>
     * For a Marker, this means returning an empty List.
     *
     * @param roi     The ROI to AND NOT with.
     * @param monitor a progress monitor to poll for cancellation.
     * @return The ROI resulting from the AND NOT operation.
     */
    @Override
    public List<ROI> andNot(final ROI roi, IndeterminateProgressMonitor monitor)
    {
        // Always empty, whatever roi is.
        return new LinkedList<ROI>();
    }

    /**
     * Finds the intersection of this ROI with another ROI.
     * <p>
     * For a Marker, this means returning the same Marker, or an empty List if the
     * two ROIs don't intersect, or there is an exception.
     *
     * @param roi     the ROI to find the intersection with.
     * @param monitor a progress monitor to poll for cancellation.
     * @return The ROI resulting from the intersection.
     */
    @Override
    public List<ROI> intersect(ROI roi, IndeterminateProgressMonitor monitor)
    {
        // Every hit adds a clone, so callers never receive this instance.
        List<ROI> result = new LinkedList<ROI>();

        if (roi instanceof Text)    // not allowed to intersect with text
            return result;

        if (roi instanceof Marker)
        {
            // equals() needs the exact same class and exactly equal coordinates.
            if (this.equals((Marker) roi))
                result.add(this.clone());
        }
        else if (roi instanceof LineROI)
        {
            double x1 = ((LineROI) roi).getX1();
            double y1 = ((LineROI) roi).getY1();
            double x2 = ((LineROI) roi).getX2();
            double y2 = ((LineROI) roi).getY2();

            // After the swap x1 <= x2, so the range test below works for lines drawn in either
            // direction.
            if (x2 < x1) // swap so that (x1, y1) is on the left
            {
                double tmpx = x2;
                x2 = x1;
                x1 = tmpx;
                double tmpy = y2;
                y2 = y1;
                y1 = tmpy;
            }

            // Markers outside the line's x extent never match. For a vertical line only an x equal
            // to x1 passes.
            if (this.getX() >= x1 && this.getX() <= x2)
            {
                // vertical line
                if (x1 == x2 && ((y2 >= this.getY() && y1 <= this.getY()) ||
                        (y1 >= this.getY() && y2 <= this.getY())))
                    result.add(this.clone());

                // horizontal line
                if (y1 == y2 && y1 == this.getY())
                    result.add(this.clone());

                // sloping line
                if ((this.getX() - x1) / (x2 - x1) == (this.getY() - y1) / (y2 - y1))
                    result.add(this.clone());
            }
        }
        else if (roi instanceof CurvedLineROI)
        {
            // Each segment is tested in turn, and the first segment that hits supplies the result.
            // A segment whose LineROI cannot be built is skipped. Fewer than two vertices gives an
            // empty list.
            Point2D[] vertices = ((CurvedLineROI) roi).getVertices();
            for (int i = 1; i < vertices.length; i++)
                try
                {
                    List<ROI> subResult =
                            this.intersect(new LineROI(vertices[i - 1].getX(), vertices[i - 1].getY(),
                                    vertices[i].getX(), vertices[i].getY()), monitor);
                    if (subResult.size() > 0)
                    {
                        result = subResult;
                        break;
                    }
                } catch (ROIException e)
                {
                }
        }
        else if (roi instanceof OpenSplineROI)
        {
            OpenSplineROI openSpline = (OpenSplineROI) roi;
            // The spline is handled through its irregular form by this same method.
            IrregularROI irregularVersion = openSpline.toIrregular();
            result = this.intersect(irregularVersion, monitor);
        }
        else if (roi instanceof RectangularROI)
        {
            // All four edges are inclusive, so a marker lying on the border counts as inside.
            if (((RectangularROI) roi).getX() <= this.point.x &&
                    (((RectangularROI) roi).getX() + ((RectangularROI) roi).getWidth()) >= this.point.x &&
                    ((RectangularROI) roi).getY() <= this.point.y &&
                    (((RectangularROI) roi).getY() + ((RectangularROI) roi).getHeight()) >= this.point.y)
                result.add(this.clone());
        }
        else if (roi instanceof EllipticalROI)
        {
            // The test is delegated to the ellipse, with this marker as the argument.
            result = ((EllipticalROI) roi).intersect(this, monitor);
        }
        else if (roi.getShape().contains(this.point))
            result.add(this.clone());

        return result;
    }

    /**
     * Finds the non-overlapping regions of this ROI with another ROI.
     * <p>
     * For a Marker, this means returning the provided ROI unless it is a Marker or a linear ROI.
     *
     * @param roi     The ROI to find the XOR with.
     * @param monitor a progress monitor to poll for cancellation.
     * @return The XOR of the two ROIs.
     */
    @Override
    public List<ROI> exclusiveOr(ROI roi, IndeterminateProgressMonitor monitor)
    {
        List<ROI> result = new LinkedList<ROI>();

        // Same rule as union(): markers and linear ROIs drop out, and any other ROI is returned
        // alone.
        if (!(roi instanceof Marker) && !(roi instanceof LinearROI))
            result.add(roi);

        return result;
    }

    @Override
    List<ROI> dilate(final double radius, final AtomicInteger counter, final Flag cancelFlag)
    {
        List<ROI> dilatedROIs = new LinkedList<ROI>();

        // A zero radius leaves the point unchanged. A negative radius (erosion) or NaN matches
        // neither branch and returns an empty list, because a point cannot survive erosion.
        if (radius == 0)
            dilatedROIs.add(this.clone());
        else if (radius > 0)
        {
            try
            {
                // Dilating a point gives a circle of that radius centred on it, keeping the
                // marker's state, colour and slice.
                EllipticalROI dilatedROI = new EllipticalROI(this.point.getX(), this.point.getY(),
                        radius, radius, 0.0, getState());
                dilatedROI.setUserColour(this.getUserColour());
                dilatedROI.setSlice(getSlice());
                dilatedROIs.add(dilatedROI);
                // This is one step, matching the single sub-operation the worker budgets for each
                // ROI that is not an IrregularROI.
                if (counter != null)
                    counter.incrementAndGet();
            }
            catch (ROIException e)
            {
                // A positive-radius circle is not expected to be rejected, so a ROIException is
                // raised as an InternalError.
                throw new InternalError(e.getMessage()); // shouldn't happen!
            }
        }

        return dilatedROIs;
    }

    /**
     * Reads in the position of the Marker.
     *
     * @param tok the tokenizer to use.
     * @return true if the read was successful.
     * @throws IOException if a suitable Marker could not be read from the tokenizer.
     */
    @Override
    boolean setShape(ROIStreamTokenizer tok)
            throws IOException
    {
        // Reads the form "X = num ; Y = num", with keywords in any case, as written by
        // getSaveDescription(). Nothing after the Y value is consumed here.
        final double xPos;
        final double yPos;
        if (tok.nextToken() == StreamTokenizer.TT_WORD && tok.sval.compareToIgnoreCase("X") == 0)
        {
            if (tok.nextToken() != '=')
                throw new IOException("expected \"=\" while reading x-position of " + getDescription() + " ROI, got " + tok.toString());
            xPos = tok.getNumber("x-position of " + getDescription() + " ROI");
            if (tok.nextToken() != ';')
                throw new IOException("expected \";\" while reading " + getDescription() + " ROI, got " + tok.toString());
        }
        else
            throw new IOException("expected Keyword \"X\" got " + tok.toString());
        if (tok.nextToken() == StreamTokenizer.TT_WORD && tok.sval.compareToIgnoreCase("Y") == 0)
        {
            if (tok.nextToken() != '=')
                throw new IOException("expected \"=\" while reading y-position of " + getDescription() + " ROI, got " + tok.toString());
            yPos = tok.getNumber("y-position of " + getDescription() + " ROI");
        }
        else
            throw new IOException("expected Keyword \"Y\" got " + tok.toString());
        // The point is replaced only after both values have parsed. On an IOException the old
        // position is kept.
        this.point = new Point2D.Double(xPos, yPos);
        return true;
    }

    @Override
    public boolean draw(final Graphics g, final Rectangle clipRect,
                        final int displayWidth, final int displayHeight,
                        final int displayOffsetX, final int displayOffsetY,
                        final int nCols, final int nRows,
                        final float xScale, final float yScale,
                        final boolean annotate)
    {
        // Cleared first so that a marker which is not drawn cannot be hit by selectDeselect(),
        // which returns false when the area is null.
        this.setDisplayedRoiArea(null); // reset the drawn shape area

        // figure out zoom
        final double xZoom = displayWidth / clipRect.getWidth();
        final double yZoom = displayHeight / clipRect.getHeight();

        // map from mm to pixels and check area
        Point2D p = new Point2D.Double(mmPosToPix(this.point.getX(), xScale, nCols),
                mmPosToPix(this.point.getY(), yScale, nRows));
        // The test is inclusive at the clip edges. Outside it nothing is drawn, and the displayed
        // area stays null.
        if (p.getX() < clipRect.getX() || p.getY() < clipRect.getY() ||
                p.getX() > (clipRect.getX() + clipRect.getWidth()) ||
                p.getY() > (clipRect.getY() + clipRect.getHeight()))
            return false;

        Graphics2D g2 = (Graphics2D) g;

        // map to display pixels
        final int xDisplay = displayOffsetX + (int) StrictMath.round(((p.getX() - clipRect.getX()) * xZoom));
        final int yDisplay = displayOffsetY + (int) StrictMath.round(((p.getY() - clipRect.getY()) * yZoom));

        g2.setColor(this.getColor());

        // work out the outer bounds: SIZE is the outer size of the cross-hairs
        int outerSize = SIZE;
        // Half the outer size, so the cross is centred. For SIZE 11 this is 5, and the arms span
        // xDisplay-5 to xDisplay+5.
        int outerCentre = SIZE / 2;
        final int xStartDisplay = xDisplay - outerCentre;
        final int yStartDisplay = yDisplay - outerCentre;
        // The top-left corner is at xDisplay - SIZE/2. selectDeselect() recovers the centre from
        // this corner, so both must change together.
        this.setDisplayedRoiArea(new ROIArea(new Rectangle2D.Float(xStartDisplay, yStartDisplay, INNER_SIZE, INNER_SIZE)));

        // draw the marker
        int inset = (outerSize - INNER_SIZE) / 2;
        // Graphics.drawRect covers width+1 pixels, so INNER_SIZE - 1 draws exactly INNER_SIZE
        // pixels. Likewise the end points of the lines are inclusive, giving SIZE pixels each.
        g2.drawRect(xStartDisplay + inset, yStartDisplay + inset, INNER_SIZE - 1, INNER_SIZE - 1);
        g2.drawLine(xStartDisplay, yDisplay, xStartDisplay + outerSize - 1, yDisplay);
        g2.drawLine(xDisplay, yStartDisplay, xDisplay, yStartDisplay + outerSize - 1);

        // Only editable markers get a handle, and it is rebuilt at the current display position on
        // each draw.
        if (this.getState() == ROIState.EDITABLE)
        {
            // set up control handle
            this.handles = new Handle[1];
            this.handles[0] = new CentreHandle(xDisplay, yDisplay, Handle.SIZE_LARGE);

            // draw the control handles for the point
            this.drawHandles(g);
        }

        if (annotate)
            drawAnnotation(g, xDisplay, yDisplay);

        return true;
    }

    @Override
    public void drawInOrthoView(final Image projection, final Point3f origT,
                                final Transform3D transform,
                                final int nCols, final int nRows, final int nPlanes,
                                final float pixWidth, final float pixHeight,
                                final boolean annotate)
    {
        final Point3f origTRotated = new Point3f();
        // The origin is rotated to find the plane being shown. The marker is drawn only when its
        // own rotated z truncates to the same integer.
        transform.transform(origT, origTRotated);

        float srcX = (float) ROI.mmPosToPix(getX(), pixWidth, nCols);
        float srcY = (float) ROI.mmPosToPix(getY(), pixHeight, nRows);
        // Slice index plus 0.5 is the centre of the slice through the volume.
        float srcZ = this.getSlice() + 0.5f; // centre of pixel

        final Point3f p = new Point3f(srcX, srcY, srcZ);
        final Point3f pRotated = new Point3f();
        transform.transform(p, pRotated);

        if ((int) origTRotated.z == (int) pRotated.z)
        {
            // This offsets by half the outer size before rounding: for SIZE 11, x - 5.5.
            int xDisplay = Math.round(pRotated.x - SIZE / 2f);
            int yDisplay = Math.round(pRotated.y - SIZE / 2f);

            Graphics2D g2 = (Graphics2D) (projection.getGraphics());
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(UIScaling.SCALED_BASIC_STROKE);
            g2.setColor(this.getColor());

            g2.drawRect(xDisplay + 1, yDisplay + 1, INNER_SIZE, INNER_SIZE);
            g2.drawLine(xDisplay, (int) pRotated.y, xDisplay + SIZE - 1, (int) pRotated.y);
            g2.drawLine((int) pRotated.x, yDisplay, (int) pRotated.x, yDisplay + SIZE - 1);
            g2.dispose();
        }
    }

    /**
     * Gets the bounding rectangle of the Marker in the image mask coordinate system.
     *
     * @param nCols   number of columns of the image.
     * @param nRows   number of rows of the image.
     * @param xScale  width of columns in mm.
     * @param yScale  height of rows in mm.
     * @return the bounding rectangle of the Marker ROI in image pixel coordinates.
     */
    @Override
    public Rectangle2D getBoundingRectangle(final int nCols, final int nRows, final float xScale, final float yScale)
    {
        return new Rectangle2D.Double(mmPosToPix(this.point.getX(), xScale, nCols),
                mmPosToPix(this.point.getY(), yScale, nRows),
                0.0,
                0.0);
    }

    @Override
    public synchronized ROIStats getStats(final Object imageArray, final PixelDataType imageType,
                                          final int nCols, final int nRows, final int nSlices,
                                          final float pixWidth, final float pixHeight,
                                          final MaskAction maskAction, final MaskMode maskMode,
                                          final double nullValue, final PrintStream summaryStream,
                                          final boolean shortStats, final ComplexMode complexMode)
    {
        // A deleted ROI with cached statistics returns the cache without reading the image.
        if (this.isDeleted() && this.getSavedStats() != null) // saved stats
            return this.getSavedStats();

        // A point has no interior, so masking outside sets every column and row position to
        // nullValue. The stats then report zero size.
        if (maskAction == MaskAction.MASK_OUTSIDE ||
                maskAction == MaskAction.MASK_OUTSIDE_SOFT)
        {
            for (int row = 0; row < nRows; row++)
                for (int col = 0; col < nCols; col++)
                    setPixelValue(imageArray, imageType, col, row, nCols, nRows, nSlices, nullValue);

            return new ROIStats(0.0, nullValue, 0.0, nullValue, nullValue);
        }
        else
        {
            // otherwise just get the value at the marker position

            double size = 0.0;

            // With no image there is no value to report, only a zero size.
            if (imageArray == null)
                return new ROIStats(0.0);

            // The int cast truncates toward zero, turning a pixel position such as 3.5 into index
            // 3.
            final int col = (int) mmPosToPix(this.getX(), pixWidth, nCols);
            final int row = (int) mmPosToPix(this.getY(), pixHeight, nRows);

            double value = getPixelValue(imageArray, imageType, complexMode, col, row, nCols, nRows, nSlices);
            // Size is always 0.0. NaN gives no value, an infinite value is reported without a
            // histogram, and a finite value gets a single-bin histogram of weight 1.0.
            if (Double.isNaN(value))
                return new ROIStats(size);
            else if (Double.isInfinite(value))
                return new ROIStats(size, value, 0.0, value, value);
            else
            {
                Histogram histogram = new Histogram(new double[]{1.0}, value, 1.0);

                return new ROIStats(size, value, 0.0, value, value, histogram);
            }
        }
    }

    @Override
    public void writeCoordinates(final AffineTransform3D tf,
                                 final int nCols, final int nRows, final int nSlices,
                                 final float xWidth, final float yHeight, final float zDepth,
                                 final int sliceNumber,
                                 final CoordinateSystem sys,
                                 final PrintStream stream)
    {
        // 0.5 is added so the coordinate refers to the centre of the slice.
        this.writeCoord(mmPosToPix(this.getX(), xWidth, nCols),
                mmPosToPix(this.getY(), yHeight, nRows),
                (double) sliceNumber + 0.5,
                nCols, nRows, nSlices, xWidth, yHeight, zDepth, tf, sys, stream);
    } // end of writeCoordinates() method

    /**
     * Gets the Feret statistics.
     *
     * @return the Feret statistics object - always zero.
     */
    @Override
    public Feret getFeret()
    {
        return new Feret(0.0, 0.0);
    }


    @Override
    public double getPerimeter()
    {
        return 0;
    }

    /**
     * Gets the Centroid statistic.
     *
     * @return the Centroid, which for a Marker is simply the Marker location in mm.
     */
    @Override
    public Point2d getCentroid()
    {
        return new Point2d(point.getX(), point.getY());
    }

    @Override
    List<Point2d> getPerimeterPoints()
    {
        // The only perimeter point is the marker itself, in mm.
        ArrayList<Point2d> perimeterPoints = new ArrayList<>(1);
        perimeterPoints.add(new Point2d(this.point.getX(), this.point.getY()));

        return perimeterPoints;
    }

    @Override
    String getSaveDescription(String prefix, Adler32 cksum)
    {
        // The checksum is fed the same six-decimal-place values that are written, X then Y, so it
        // matches the saved text.
        this.updateChecksum(cksum, this.point.getX(), LocaleIndependentFormats.SIX_DP_FORMAT);
        this.updateChecksum(cksum, this.point.getY(), LocaleIndependentFormats.SIX_DP_FORMAT);

        return prefix + "X=" +
                LocaleIndependentFormats.SIX_DP_FORMAT.format(this.point.getX()) + "; " +
                "Y=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.point.getY()) +
                Platform.LINE_SEPARATOR;
    }

    @Override
    public boolean selectDeselect(final Point point, final boolean on, final boolean force, final int keyModifiers)
    {
        // When not forced, a deleted-selected marker is only deselected and a plain deleted one is
        // ignored. When forced, it falls through to the hit test.
        if (this.getState() == ROIState.DELETED || this.getState() == ROIState.DELETED_SELECTED)
            if (!force) // not forcing
                if (this.getState() == ROIState.DELETED_SELECTED)
                {
                    this.setState(ROIState.DELETED);
                    return true;
                }
                else
                    return false;

        if (point == null)
            return false;
        Area displayedRoiArea = this.getDisplayedRoiArea();
        if (displayedRoiArea == null)
            return false;

        // The click position is truncated to whole display pixels.
        int xPos = (int) point.getX();
        int yPos = (int) point.getY();

        Rectangle r = displayedRoiArea.getBounds();
        // Adds back half the outer size to recover xDisplay from the corner stored by draw(). This
        // holds because (SIZE-1)/2 equals SIZE/2 for an odd SIZE.
        int markerXPos = (int) r.getX() + (SIZE - 1) / 2;
        int markerYPos = (int) r.getY() + (SIZE - 1) / 2;

        int xDiff = xPos - markerXPos;
        if (xDiff < 0)
            xDiff *= -1;
        int yDiff = yPos - markerYPos;
        if (yDiff < 0)
            yDiff *= -1;

        // This is a square, inclusive tolerance on each axis, not a circular distance.
        if (xDiff <= SELECT_TOLERANCE &&
                yDiff <= SELECT_TOLERANCE)
        {
            this.changeSelection(on, keyModifiers);
            return true;
        }
        else   // missed
            return false;
    }

    /**
     * Gets a dialog which allows creation of a Marker.
     *
     * @param frame the underlying MultiFrame image.
     * @return the ROICreateDialog
     */
    public static ROICreateDialog getCreateDialog(final CanAddROIToFrame frame)
    {
        return new MarkerCreateDialog(frame);
    }

    @Override
    public boolean contains(ROI roi)
    {
        // A point encloses no other ROI.
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Marker)
        {
            // Subclasses never compare equal to a Marker, or to each other across classes.
            if (o.getClass() != this.getClass()) // not exactly the same class
                return false;

            Marker m = (Marker) o;

            return (this.point.getX() == m.point.getX() &&
                    this.point.getY() == m.point.getY());
        }
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        // The hash is derived from the same two coordinates that equals() compares.
        return this.point.hashCode();
    }

    public void set(final double x, final double y)
    {
        super.move();
        this.point.setLocation(x, y);
    }

    @Override
    public void set(ROI roi)
    {
        // Only another Marker can supply the geometry. Any other ROI throws ClassCastException.
        if (roi instanceof Marker)
        {
            super.move();
            this.point.setLocation(((Marker) roi).getX(), ((Marker) roi).getY());
            return;
        }

        throw new ClassCastException("cannot set the geometry of a " +
                this.getClass().getSimpleName() + " ROI from a " +
                roi.getClass().getSimpleName() + " ROI");
    }

    @Override
    public ROI getCopy()
    {
        // Unlike clone(), the copy always starts in the NORMAL state and keeps only the
        // annotation, colour and slice.
        Marker marker = new Marker(this.point.getX(), this.point.getY(), ROIState.NORMAL);
        marker.setAnnotation(this.getAnnotation());
        marker.setUserColour(getUserColour());
        marker.setSlice(this.getSlice());

        return marker;
    }

    @Override
    public String toString()
    {
        return this.getDescription() + " at " + this.point.getX() + ", " + this.point.getY();
    }

    @Override
    public String getDescription()
    {
        return getName();
    }

    @SuppressWarnings("WeakerAccess")
    public static String getName()
    {
        return MARKER_DESCRIPTION;
    }

    @Override
    Anchor getAnnotationAnchor()
    {
        return Anchor.SOUTHWEST;
    }

    @Override
    Insets getAnnotationMargins()
    {
        return ANNOTATION_INSETS;
    }

    /**
     * Gets the icon that is associated with this ROI.
     *
     * @return a javax.swing.Icon.
     */
    public static Icon getButtonIcon()
    {
        return ICON;
    }

    @Override
    public Marker clone()
    {
        final Marker newMarker = (Marker) super.clone();
        // The point is mutated in place by move, flip and set, so the clone needs its own point or
        // it would move with the original.
        newMarker.point = (Point2D.Double) this.point.clone();
        return newMarker;
    }

} // class
