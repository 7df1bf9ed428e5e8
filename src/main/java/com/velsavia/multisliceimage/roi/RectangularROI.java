package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.IndeterminateProgressMonitor;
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
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.swing.Icon;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3f;

/**
 * A class to represent a rectangular ROI.
 */
public class RectangularROI extends ROI implements RegularROI, StretchableROI, Cloneable
{
	/**
	 * The default size of the Rectangular ROI in pixels.
	 */
	static final double DEFAULT_SIZE_PIXELS = 20.0D;

	/**
	 * The description of this type of ROI.
	 */
	private static final String RECTANGULAR_DESCRIPTION = "Rectangular";

	/**
	 * The width token for save files.
	 */
	public static final String WIDTHTOKEN = "Width";

	/**
	 * The height token for save files.
	 */
	public static final String HEIGHTTOKEN = "Height";

	/**
	 * The Insets for this ROI.
	 */
	private static final Insets ANNOTATION_INSETS = ComponentUtils.NULL_INSETS;

	/**
	 * The file name of the SVG file that contains the icon for this ROI type.
	 */
	private static final String RECTANGULAR_RESOURCE_NAME = "svg/RectangularROI.svg";

	/**
	 * The icon to display for the button.
	 */
	private static final Icon ICON = SVG.getIcon(RectangularROI.class, RECTANGULAR_RESOURCE_NAME, 20, 20);

	/**
	 * The shape.
	 */
	Rectangle2D.Double rectangle;


	/**
	 * Package-private no-argument constructor.
	 */
	RectangularROI()
	{
	}


	/**
	 * Constructor for a rectangular ROI.
	 *
	 * @param rect  the rectangle that forms the geometry of the ROI.
	 * @param state the ROIState.
	 * @throws ROIException if the geometry is invalid.
	 */
	public RectangularROI(final Rectangle2D.Double rect, final ROIState state) throws ROIException
	{
		super((byte) 0, state);
		// The values are copied, so later changes to rect do not alter this ROI.
		this.rectangle = new Rectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
		// A non-positive size throws here; dilate and intersect rely on this to detect a vanished
		// ROI.
		this.checkIntegrity();
	}


	/**
	 * Constructor for a rectangular ROI with a normal state.
	 *
	 * @param x      the x position of the corner.
	 * @param y      the y position of the corner.
	 * @param width  the width of the ROI.
	 * @param height the height of the ROI.
	 * @throws ROIException if the geometry is invalid.
	 */
	public RectangularROI(final double x, final double y, final double width, final double height) throws ROIException
	{
		this(x, y, width, height, ROIState.NORMAL);
	}


	/**
	 * Constructor for a Rectangular ROI with a given ROIState.
	 *
	 * @param x      the x position of the corner.
	 * @param y      the y position of the corner.
	 * @param width  the width of the ROI.
	 * @param height the height of the ROI.
	 * @param state  the ROIState.
	 * @throws ROIException if the geometry is invalid.
	 */
	public RectangularROI(final double x, final double y, final double width, final double height, final ROIState state) throws ROIException
	{
		super((byte) 0, state);
		this.rectangle = new Rectangle2D.Double(x, y, width, height);
		this.checkIntegrity();
	}


	/**
	 * Checks that the width and height of the rectangle are positive.
	 *
	 * @throws ROIException if the ROI is invalid.
	 */
	void checkIntegrity() throws ROIException
	{
		// Zero is rejected as well as negative, so the validating constructors never build a
		// degenerate rectangle.
		if (this.rectangle.getWidth() <= 0.0D)
			throw new ROIException("invalid width (" + this.rectangle.getWidth() + ") for RectangularROI");

		if (this.rectangle.getHeight() <= 0.0D)
			throw new ROIException("invalid height (" + this.rectangle.getHeight() + ") for RectangularROI");
	}


	/**
	 * Gets the x position of the rectangle in mm.
	 *
	 * @return the x position of the rectangle.
	 */
	public double getX()
	{
		return this.rectangle.getX();
	}


	/**
	 * Gets the y position of the rectangle in mm.
	 *
	 * @return the y position of the rectangle.
	 */
	public double getY()
	{
		return this.rectangle.getY();
	}


	/**
	 * Gets the width of the rectangle in mm.
	 *
	 * @return the width of the rectangle.
	 */
	public double getWidth()
	{
		return this.rectangle.getWidth();
	}


	/**
	 * Gets the height of the rectangle in mm.
	 *
	 * @return the height of the rectangle.
	 */
	public double getHeight()
	{
		return this.rectangle.getHeight();
	}


	/**
	 * Gets the InteractionType to use when creating a ROI of this type.
	 *
	 * @return the InteractionType when creating a new ROI of this type.
	 */
	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.NONE;
	}


	/**
	 * Gets the area of this ROI.
	 *
	 * @return the area of this ROI, in square mm.
	 */
	public double getSquareArea()
	{
		return this.rectangle.getWidth() * this.rectangle.getHeight();
	}


	/**
	 * Move the RectangularROI by a specified displacement and scaling.
	 * The displacement and scaling are specified in mm.
	 * This method must be implemented by any subclass of ROI.
	 *
	 * @param dx x-displacement in mm.
	 * @param dy y-displacement in mm.
	 */
	@Override
	public void move(double dx, double dy)
	{
		// Unit scale factors make this a pure translation.
		this.move(dx, dy, 1.0, 1.0);
	}


	/**
	 * Move the RectangularROI by a specified displacement and scaling.
	 * The displacement and scaling are specified in mm.
	 * This method must be implemented by any subclass of ROI.
	 *
	 * @param dx x-displacement in mm.
	 * @param dy y-displacement in mm.
	 * @param sx horizontal scale factor.
	 * @param sy vertical scale factor.
	 */
	public void move(double dx, double dy, double sx, double sy)
	{
		// A zero scale would collapse the rectangle, so the call does nothing at all, not even
		// clearing the state.
		if (sx == 0.0D || sy == 0.0D)
			return;

		super.move();  // clear any state we're in
		// Scaling is about the centre, not the corner. Example: (10, 20) size 4x6, moved by dx=1,
		// dy=0 with sx=2, sy=0.5, gives centre (13, 23), size 8x3 and corner (9, 21.5).
		double width = this.rectangle.getWidth();
		double height = this.rectangle.getHeight();
		double centreX = this.rectangle.getX() + width / 2.0;
		double centreY = this.rectangle.getY() + height / 2.0;
		centreX += dx;
		centreY += dy;
		width *= sx;
		height *= sy;
		// A negative scale mirrors about the centre; taking the magnitude keeps width and height
		// positive.
		if (width < 0.0D) width *= -1.0D;
		if (height < 0.0D) height *= -1.0D;
		this.rectangle.setRect(centreX - width / 2.0, centreY - height / 2.0, width, height);
	}


	/**
	 * Flip the rectangle vertically about the specified point.  This method must be implemented by any subclass
	 * of ROI.
	 *
	 * @param reflectionPoint a Point2D object specifying the reflection point.
	 */
	@Override
	public void flipVertical(final Point2D reflectionPoint)
	{
		// Reflecting about the rectangle's own centre leaves it unchanged, so nothing is done and
		// the state is kept.
		if (reflectionPoint.getY() == this.rectangle.getY() + this.rectangle.getHeight() / 2.0)
			return;

		super.move();  // clear any state we're in
		double oldY = reflectionPoint.getY();
		// The old bottom edge reflects to the new top: newY = 2 * oldY - (y + height). Example:
		// y=10, height=4 about y=20 gives 26, so the rectangle then spans 26 to 30.
		double newY = oldY + ((this.rectangle.getY() + this.rectangle.getHeight()) - oldY) * -1.0;
		this.rectangle.setRect(this.rectangle.getX(), newY, this.rectangle.getWidth(), this.rectangle.getHeight());
	}


	/**
	 * Flip the rectangle horizontally about the specified point.
	 *
	 * @param reflectionPoint a Point2D object specifying the reflection point.
	 */
	@Override
	public void flipHorizontal(final Point2D reflectionPoint)
	{
		if (reflectionPoint.getX() == this.rectangle.getX() + this.rectangle.getWidth() / 2.0)
			return;

		super.move();  // clear any state we're in
		double oldX = reflectionPoint.getX();
		// As for the vertical flip, the old right edge becomes the new left. Example: x=0, width=5
		// about x=10 gives 15, spanning 15 to 20.
		double newX = oldX + ((this.rectangle.getX() + this.rectangle.getWidth()) - oldX) * -1.0;
		this.rectangle.setRect(newX, this.rectangle.getY(), this.rectangle.getWidth(), this.rectangle.getHeight());
	}


	/**
	 * Get a new ROI of this type, positioned in the centre of a given rectangular space.
	 *
	 * @param rectangle   the rectangle that defines the space in which the ROI must fit, in pixels.  If the default
	 *                    size is too big, the ROI is reduced to 0.8 of the supplied space in mms.
	 * @param xPixels     the number of x-pixels in the plane.
	 * @param yPixels     the number of y-pixels in the plane.
	 * @param xPixelSize  the x size of a pixel in mm.
	 * @param yPixelSize  the y size of a pixel in mm.
	 * @param imageColour the colour of this ROI.
	 * @param state       the ROIState for the ROI.
	 * @return the new ROI.
	 * @throws ROIException if the ROI cannot be created in the desired space.
	 */
	public static ROI getInstance(Rectangle rectangle, int xPixels, int yPixels,
				      float xPixelSize, float yPixelSize,
				      byte imageColour, ROIState state
	) throws ROIException
	{
		// The default is a square DEFAULT_SIZE_PIXELS x-pixels wide, centred on the origin when no
		// rectangle is given. Example: 0.5 mm pixels give a 10 mm square with corner (-5, -5).
		double rectWidth = xPixelSize * RectangularROI.DEFAULT_SIZE_PIXELS;
		double rectHeight = rectWidth;
		double newX = rectWidth / -2.0;
		double newY = rectHeight / -2.0;

		if (rectangle != null)
		{
			// resize ROI if too big
			if (rectWidth >= rectangle.getWidth() * xPixelSize)
			{
				rectWidth = rectangle.getWidth() * xPixelSize * 0.8;
				rectHeight = rectWidth;
			}
			if (rectHeight >= rectangle.getHeight() * yPixelSize)
			{
				rectHeight = rectangle.getHeight() * yPixelSize * 0.8;
				rectWidth = rectHeight;
			}
			if (rectWidth < rectangle.getWidth() * xPixelSize / RectangularROI.DEFAULT_SIZE_PIXELS)
			{
				rectWidth = rectangle.getWidth() * xPixelSize / RectangularROI.DEFAULT_SIZE_PIXELS;
				rectHeight = rectWidth;
			}
			if (rectHeight < rectangle.getHeight() * yPixelSize / RectangularROI.DEFAULT_SIZE_PIXELS)
			{
				rectHeight = rectangle.getHeight() * yPixelSize / RectangularROI.DEFAULT_SIZE_PIXELS;
				rectWidth = rectHeight;
			}

			// get desired centre position
			final double centreX = pixPosToMm(rectangle.getX() + rectangle.getWidth() / 2.0, xPixels, xPixelSize);
			final double centreY = pixPosToMm(rectangle.getY() + rectangle.getHeight() / 2.0, yPixels, yPixelSize);

			newX = centreX - rectWidth / 2.0;
			newY = centreY - rectHeight / 2.0;
		}

		// The constructor validates the size, so a space of zero width ends in ROIException.
		RectangularROI rect = new RectangularROI(newX, newY, rectWidth, rectHeight);
		rect.setUserColour(imageColour);
		rect.setState(state);
		return rect;
	}


	/**
	 * Recalculate the screen position of the ROI.
	 *
	 * @param screenWidth  the screen width in pixels.
	 * @param screenHeight the screen height in pixels.
	 * @param xPixelSize   the size of a pixel in mm in the x-direction.
	 * @param yPixelSize   the size of a pixel in mm in the y-direction.
	 * @return an ROIArea object.
	 */
	synchronized ROIArea recalculateShape(int screenWidth, int screenHeight,
					      float xPixelSize, float yPixelSize)
	{
		// Positions take the screen dimensions in the conversion; widths and heights are converted
		// by pixel size alone.
		double newX = mmPosToPix(this.rectangle.getX(), xPixelSize, screenWidth);
		double newY = mmPosToPix(this.rectangle.getY(), yPixelSize, screenHeight);
		double newWidth = mmToPix(this.rectangle.getWidth(), xPixelSize);
		double newHeight = mmToPix(this.rectangle.getHeight(), yPixelSize);

		return new ROIArea(new Rectangle2D.Double(newX, newY, newWidth, newHeight));
	}


	/**
	 * Get the shape of this ROI.
	 *
	 * @return the shape as a ROIArea.
	 */
	ROIArea getShape()
	{
		return new ROIArea(this.rectangle);
	}


	/**
	 * Grow this ROI outwards by the specified distance.
	 * <p/>
	 * If the input distance makes the dimensions of the ROI smaller than 0, no ROI is returned.
	 *
	 * @param distance the distance in mm by which to grow this ROI.
	 * @param progress an optional counter, incremented when the new ROI has been created.
	 * @param flag     an optional CancellableThread.Flag.
	 * @return a List of ROI objects that contain this ROI after the operation.  If the distance makes the dimensions of the ROI smaller than
	 * 0, an empty List is returned.
	 */
	List<ROI> dilate(double distance, AtomicInteger progress, CancellableThread.Flag flag)
	{
		List<ROI> ourList = new LinkedList<ROI>();
		try
		{
			// Each edge moves out by distance, so each size grows by twice it. A negative distance
			// shrinks: a 10 mm wide ROI with distance -5 reaches width 0, the constructor throws
			// and an empty list is returned.
			RectangularROI newRect = new RectangularROI(this.rectangle.getX() - distance,
				this.rectangle.getY() - distance,
				this.rectangle.getWidth() + distance + distance,
				this.rectangle.getHeight() + distance + distance,
				this.getState()
			);
			newRect.setUserColour(this.getUserColour());
			newRect.setSlice(this.getSlice());
			ourList.add(newRect);
			// progress counts only a ROI that was actually created.
			if (progress != null)
				progress.incrementAndGet();
		}
		catch (ROIException e)
		{
			return new LinkedList<ROI>(); // null operation if distance makes the dimensions of the ROI smaller than 0
		}
		return ourList;
	}


	/**
	 * Sets the shape.  To be called by the constructor of any subclass of ROI that reads from a save file.
	 *
	 * @param st the ROIStreamTokenizer to read from.
	 * @return true if the shape was set OK, false otherwise.
	 * @throws IOException if the Description was invalid or missing.
	 */
	boolean setShape(ROIStreamTokenizer st)
		throws IOException
	{
		// read x position
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase("X") != 0)
			throw new IOException("expected Keyword \"X\" got " + st.toString());

		// Keywords must come in the order X, Y, Width, Height, as written by getSaveDescription;
		// their case is ignored.
		if (st.nextToken() != '=')
			throw new IOException("expected \"=\" while reading x-position of " + this.getDescription() + " ROI, got " + st.toString());
		double x = st.getNumber("x-position of " + this.getDescription() + " ROI");

		if (st.nextToken() != ';')
			throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + st.toString());

		// read y position
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase("Y") != 0)
			throw new IOException("expected Keyword \"Y\" got " + st.toString());

		if (st.nextToken() != '=')
			throw new IOException("expected \"=\" while reading y-position of " + this.getDescription() + " ROI, got " + st.toString());
		double y = st.getNumber("y-position of " + this.getDescription() + " ROI");

		if (st.nextToken() != ';')
			throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + st.toString());


		// read width
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase(RectangularROI.WIDTHTOKEN) != 0)
			throw new IOException("expected Keyword \"" + RectangularROI.WIDTHTOKEN + "\" got " + st.toString());

		if (st.nextToken() != '=')
			throw new IOException("expected \"=\" while reading width of " + this.getDescription() + " ROI, got " + st.toString());
		double width = st.getNumber("width of " + this.getDescription() + " ROI");

		if (st.nextToken() != ';')
			throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + st.toString());

		// read height
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase(RectangularROI.HEIGHTTOKEN) != 0)
			throw new IOException("expected Keyword \"" + RectangularROI.HEIGHTTOKEN + "\" got " + st.toString());

		if (st.nextToken() != '=')
			throw new IOException("expected \"=\" while reading height of " + this.getDescription() + " ROI, got " + st.toString());
		// No ";" is expected after the height, matching the saved line, which ends with the line
		// terminator instead.
		double height = st.getNumber("height of " + this.getDescription() + " ROI");

		// if we've got here, we've read the whole ROI in OK
		this.rectangle = new Rectangle2D.Double(x, y, width, height);
		return true;
	}


	/**
	 * Sets the shape.  To be called by the constructor of any subclass of ROI that reads from a dispim save file.
	 *
	 * @param st               the ROIStreamTokenizer to read from.
	 * @param xSquareMetreSize the size in metres of a square pixel in the x-direction on the image viewer page.
	 * @param ySquareMetreSize the size in metres of a square pixel in the y-direction on the image viewer page.
	 * @param xSize            the number of square pixels in the x-direction on the image viewer page.
	 * @param ySize            the number of square pixels in in the y-direction on the image viewer page.
	 * @throws IOException if the Description or shape parameters are invalid or missing.
	 */
	void setDispimShape(ROIStreamTokenizer st,
			    float xSquareMetreSize,
			    float ySquareMetreSize,
			    int xSize,
			    int ySize)
		throws IOException
	{
		// read x0 position
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase("X0") != 0)
			throw new IOException("expected dispim Keyword \"X0\" got " + st.toString());

		// The dispim format has no ";" separators between its fields.
		if (st.nextToken() != '=')
			throw new IOException("expected \"=\" while reading x-position of " + this.getDescription() + " dispim ROI, got " + st.toString());
		double x0 = st.getNumber("x-position of " + this.getDescription() + " dispim ROI");

		// read y0 position
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase("Y0") != 0)
			throw new IOException("expected dispim Keyword \"Y0\" got " + st.toString());

		if (st.nextToken() != '=')
			throw new IOException("expected \"=\" while reading y-position of " + this.getDescription() + " dispim ROI, got " + st.toString());

		// Unlike the x-position, the remaining values are read as raw tokens and must be plain
		// numbers.
		if (st.nextToken() != ROIStreamTokenizer.TT_NUMBER)
			throw new IOException("unexpected non-numerical value while reading y-position of " + this.getDescription() + " dispim ROI: " + st.toString());

		double y0 = st.nval;

		// read width
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase(RectangularROI.WIDTHTOKEN) != 0)
			throw new IOException("expected dispim Keyword \"" + RectangularROI.WIDTHTOKEN + "\" got " + st.toString());

		if (st.nextToken() != '=')
			throw new IOException("expected \"=\" while reading width of " + this.getDescription() + " dispim ROI, got " + st.toString());

		if (st.nextToken() != ROIStreamTokenizer.TT_NUMBER)
			throw new IOException("unexpected non-numerical value while reading width of " + this.getDescription() + " dispim ROI: " + st.toString());

		double width = st.nval;

		// read height
		if (st.nextToken() != ROIStreamTokenizer.TT_WORD || st.sval.compareToIgnoreCase(RectangularROI.HEIGHTTOKEN) != 0)
			throw new IOException("expected dispim Keyword \"" + RectangularROI.HEIGHTTOKEN + "\" got " + st.toString());

		if (st.nextToken() != '=')
			throw new IOException("expected \"=\" while reading height of " + this.getDescription() + " dispim ROI, got " + st.toString());

		if (st.nextToken() != ROIStreamTokenizer.TT_NUMBER)
			throw new IOException("unexpected non-numerical value while reading height of " + this.getDescription() + " dispim ROI: " + st.toString());

		// After the height, x0 and y0 are shifted back by (size - 1) / 2 page pixels to give the
		// corner. Example: xSize 256 and xSquareMetreSize 0.001 put the left edge 0.1275 below x0.
		double height = st.nval;

		// if we've got here, we've read the whole ROI in OK
		this.rectangle = new Rectangle2D.Double(x0 - ((xSize - 1.0) / 2.0) * xSquareMetreSize,
			y0 - ((ySize - 1.0) / 2.0) * ySquareMetreSize,
			width, height
		);
	}


	/**
	 * Draw this ROI.
	 *
	 * @param g                    the Graphics object used for drawing the ROI.
	 * @param screenBound          the on-screen bounding box, in pixels.
	 * @param xScreenOriginOffset  passed on to the superclass draw method.
	 * @param yScreenOriginOffset  passed on to the superclass draw method.
	 * @param xOutcodeOriginOffset passed on to the superclass draw method.
	 * @param yOutcodeOriginOffset passed on to the superclass draw method.
	 * @param screenWidth          passed on to the superclass draw method.
	 * @param screenHeight         passed on to the superclass draw method.
	 * @param xPixelSize           the size in mm of a pixel in the x-direction.
	 * @param yPixelSize           the size in mm of a pixel in the y-direction.
	 * @param onDrawScreen         whether the annotation is drawn.
	 * @return true if the ROI was drawn.
	 */
	public boolean draw(final Graphics g, final Rectangle screenBound,
			    final int xScreenOriginOffset, final int yScreenOriginOffset,
			    final int xOutcodeOriginOffset, final int yOutcodeOriginOffset,
			    final int screenWidth, final int screenHeight,
			    final float xPixelSize, final float yPixelSize,
			    boolean onDrawScreen)
	{
		// false is passed for onDrawScreen; the annotation is handled here, after the handles,
		// centred on the displayed area.
		if (!super.draw(g,
			screenBound,
			xScreenOriginOffset, yScreenOriginOffset,
			xOutcodeOriginOffset, yOutcodeOriginOffset,
			screenWidth, screenHeight,
			xPixelSize, yPixelSize,
			false))
			return false;

		Area area = this.getDisplayedRoiArea();
		this.drawHandles(g, area);
		if (onDrawScreen)
		{
			Rectangle2D bounds = area.getBounds2D();
			this.drawAnnotation(g,
				(int) (bounds.getX() + bounds.getWidth() / 2.0),
				(int) (bounds.getY() + bounds.getHeight() / 2.0)
			);
		}
		return true;
	}


	/**
	 * Draws this ROI onto an Image in an OrthoView display, by drawing it as an Irregular ROI.
	 *
	 * @param image     the Image to draw on.
	 * @param centre    the centre of the plane being drawn.
	 * @param transform the Transform3D passed on to the Irregular ROI.
	 * @param axis      passed on to the Irregular ROI.
	 * @param width     passed on to the Irregular ROI.
	 * @param height    passed on to the Irregular ROI.
	 * @param xPixSize  passed on to the Irregular ROI.
	 * @param yPixSize  passed on to the Irregular ROI.
	 * @param annotate  passed on to the Irregular ROI.
	 */
	public void drawInOrthoView(Image image, Point3f centre, Transform3D transform, int axis, int width, int height,
				    float xPixSize, float yPixSize, boolean annotate)
	{
		// The rectangle is converted on each call, so ortho drawing follows the same path as an
		// irregular ROI.
		this.toIrregular().drawInOrthoView(image, centre, transform, axis, width, height, xPixSize, yPixSize, annotate);
	}


	/**
	 * Converts this ROI to an Irregular ROI.
	 *
	 * @return an Irregular ROI representing the area enclosed by this ROI.
	 */
	IrregularROI toIrregular()
	{
		// Corners go (x, y), (x + w, y), (x + w, y + h), (x, y + h), the same order as
		// getPerimeterPoints.
		final int nVertices = 4;
		double[] xVertices = new double[nVertices];
		xVertices[0] = this.rectangle.getX();
		xVertices[1] = this.rectangle.getX() + this.rectangle.getWidth();
		xVertices[2] = this.rectangle.getX() + this.rectangle.getWidth();
		xVertices[3] = this.rectangle.getX();
		double[] yVertices = new double[nVertices];
		yVertices[0] = this.rectangle.getY();
		yVertices[1] = this.rectangle.getY();
		yVertices[2] = this.rectangle.getY() + this.rectangle.getHeight();
		yVertices[3] = this.rectangle.getY() + this.rectangle.getHeight();

		try
		{
			IrregularROI ir = new IrregularROI(xVertices, yVertices, nVertices, this.userColour, this.getState(), false);
			ir.setSlice(this.getSlice());
			return ir;
		}
		catch (ROIException e)
		{
			// The four corners of a rectangle that passed checkIntegrity are not expected to be
			// rejected, so failure is raised as an internal error.
			throw new InternalError(e.getMessage());
		}
	}


	/**
	 * Gets the size of this ROI.
	 *
	 * @return a Feret holding the minimum and maximum diameters of the ROI.
	 */
	public Feret getFeret()
	{
		// The shorter side and the diagonal; for example, 3x4 gives min 3 and max 5.
		double min = this.getWidth() < this.getHeight() ? this.getWidth() : this.getHeight();
		double max = Math.sqrt(this.getWidth() * this.getWidth() + this.getHeight() * this.getHeight());

		return new Feret(min, max);
	}


	/**
	 * Gets the length of the perimeter of this ROI.
	 *
	 * @return the length of the perimeter of this ROI, in mm.
	 */
	public double getPerimeter()
	{
		return 2.0D * (this.getWidth() + this.getHeight());
	}


	/**
	 * Gets the centroid of this ROI.
	 *
	 * @return a Point2d representing the centroid of the ROI, in mm.
	 */
	public Point2d getCentroid()
	{
		return new Point2d(this.rectangle.getX() + this.rectangle.getWidth() / 2.0,
			this.rectangle.getY() + this.rectangle.getHeight() / 2.0
		);
	}


	/**
	 * Gets the angle of the principal axis of the ROI.
	 * <p/>
	 * The principal axis runs parallel to the longest dimension through the centroid.
	 *
	 * @return the angle of the principal axis in radians, between -pi and pi.
	 */
	public double getPrincipalAxisAngle()
	{
		// A square reports pi/2 because the comparison is strict.
		return this.rectangle.getWidth() > this.rectangle.getHeight() ? 0.0D : Math.PI / 2.0D;
	}


	/**
	 * Get a List of the coordinates of the perimeter of this ROI, in mm.
	 *
	 * @return a List of Point2d objects.
	 */
	List<Point2d> getPerimeterPoints()
	{
		List<Point2d> pointList = new ArrayList<Point2d>(4);
		pointList.add(new Point2d(this.rectangle.getX(), this.rectangle.getY()));
		pointList.add(new Point2d(this.rectangle.getX() + this.rectangle.getWidth(), this.rectangle.getY()));
		pointList.add(new Point2d(this.rectangle.getX() + this.rectangle.getWidth(), this.rectangle.getY() + this.rectangle.getHeight()));
		pointList.add(new Point2d(this.rectangle.getX(), this.rectangle.getY() + this.rectangle.getHeight()));
		return pointList;
	}


	/**
	 * Gets a description of the shape of this ROI as a string.  The description is preceded by the supplied prefix.
	 *
	 * @param prefix the prefix to the description.
	 * @param ck     an Adler32 checksum, to be updated by this method.
	 * @return a description of the ROI shape, as a string.
	 */
	String getSaveDescription(final String prefix, Adler32 ck)
	{
		// Adler32 depends on order, so these four updates must stay in the order the fields are
		// written, with the same format.
		updateChecksum(ck, this.rectangle.getX(), LocaleIndependentFormats.SIX_DP_FORMAT);
		updateChecksum(ck, this.rectangle.getY(), LocaleIndependentFormats.SIX_DP_FORMAT);
		updateChecksum(ck, this.rectangle.getWidth(), LocaleIndependentFormats.SIX_DP_FORMAT);
		updateChecksum(ck, this.rectangle.getHeight(), LocaleIndependentFormats.SIX_DP_FORMAT);

		// Keywords and field order must match what setShape reads back.
		return prefix + "X" + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.rectangle.getX()) + "; " +
			"Y" + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.rectangle.getY()) + "; " +
			RectangularROI.WIDTHTOKEN + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.rectangle.getWidth()) + "; " +
			RectangularROI.HEIGHTTOKEN + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.rectangle.getHeight()) + Platform.LINE_SEPARATOR;
	}


	/**
	 * Gets a RectangularROICreateDialog with which to control the creation of this type of ROI.
	 *
	 * @param MSIFrame the CanAddROIToFrame that calls this dialog.
	 * @return a RectangularROICreateDialog for this type of ROI.
	 */
	public static ROICreateDialog getCreateDialog(final CanAddROIToFrame MSIFrame)
	{
		return new RectangularROICreateDialog(MSIFrame);
	}


	/**
	 * Test whether another ROI is contained within this ROI.
	 *
	 * @param other the other ROI
	 * @return true if the other ROI is contained within this one, false otherwise.
	 */
	public boolean contains(ROI other)
	{
		// Rectangle2D.contains counts the left and top edges as inside but the right and bottom
		// edges as outside, so a point on those edges is not contained.
		if (other instanceof Marker)
		{
			Marker marker = (Marker) other;
			return this.rectangle.contains(marker.getX(), marker.getY());
		}
		else if (other instanceof LineROI)
		{
			LineROI line = (LineROI) other;
			return this.rectangle.contains(line.getX1(), line.getY1()) &&
				this.rectangle.contains(line.getX2(), line.getY2());
		}
		else if (other instanceof RectangularROI)
		{
			RectangularROI rect = (RectangularROI) other;
			return this.rectangle.contains(rect.rectangle);
		}
		else if (other instanceof IrregularROI)
		{
			IrregularROI irregular = (IrregularROI) other;
			// Only the vertices are tested; a rectangle is convex, so all vertices inside means
			// the whole polygon is inside.
			Point2D[] vertices = irregular.getVertices();
			boolean allContained = true;
			for (int i = 0; i < vertices.length; i++)
				if (!this.rectangle.contains(vertices[i].getX(), vertices[i].getY()))
				{
					allContained = false;
					break;
				}
			return allContained;
		}
		else if (other instanceof EllipticalROI)
		{
			EllipticalROI elliptical = (EllipticalROI) other;
			// The ellipse is tested through the bounds of an EllipticalPolygon built from it, so
			// the whole box must fit, not just the ellipse.
			EllipticalPolygon ep = new EllipticalPolygon(elliptical.getCentre().getX(), elliptical.getCentre().getY(),
				elliptical.getA(), elliptical.getB(),
				elliptical.getTheta(), 1.0D, 1.0D
			);
			return this.rectangle.contains(ep.getBounds());
		}
		else
		{
			// With assertions disabled, an unknown ROI type is reported as not contained.
			assert false : "cannot test for containment of " + other.getClass().toString();
			return false;
		}
	}


	/**
	 * Intersect this ROI with another ROI.
	 *
	 * @param other    the other ROI with which to intersect this one.
	 * @param progress an optional progress monitor (must have been started).
	 * @return a List of ROI objects that form the intersection with this ROI.
	 * @throws CancelledException if the operation was cancelled.
	 */
	public List<ROI> intersect(ROI other, IndeterminateProgressMonitor progress)
		throws CancelledException
	{
		List<ROI> intersection = new LinkedList<ROI>();
		// Text has no area, so the result stays an empty list.
		if (other instanceof Text)
		{
			// nothing to intersect
		}
		else if (other instanceof Marker)
		{
			// Markers, lines and ellipses compute the intersection themselves, taking this ROI as
			// the argument.
			return ((Marker) other).intersect(this, progress);
		}
		else if (other instanceof LineROI)
		{
			return ((LineROI) other).intersect(this, progress);
		}
		else if (other instanceof RectangularROI)
		{
			RectangularROI rectangular = (RectangularROI) other;
			// Disjoint rectangles give an intersection of zero or negative size, so only a
			// positive area is kept; rectangles that merely touch give none.
			Rectangle2D intersect = rectangular.rectangle.createIntersection(this.rectangle);
			if (intersect != null && intersect.getWidth() > 0.0D && intersect.getHeight() > 0.0D)
			{
				try
				{
					intersection.add(new RectangularROI(intersect.getX(), intersect.getY(),
						intersect.getWidth(), intersect.getHeight()
					));
				}
				catch (ROIException e)
				{
					// nothing
				}
			}
		}
		else if (other instanceof EllipticalROI)
		{
			return ((EllipticalROI) other).intersect(this, progress);
		}
		else if (other instanceof CurvedLineROI)
		{
			CurvedLineROI curvedLine = (CurvedLineROI) other;
			Point2D[] vertices = curvedLine.getVertices();
			// A curved line is intersected one straight segment at a time; with fewer than two
			// vertices there are no segments and the result is empty.
			for (int i = 1; i < vertices.length; i++)
				try
				{
					List<ROI> intersectionsWithSegment = this.intersect(new LineROI(vertices[i - 1].getX(),
						vertices[i - 1].getY(),
						vertices[i].getX(), vertices[i].getY()
					),
						progress
					);
					if (intersectionsWithSegment.size() > 0)
						intersection.addAll(intersectionsWithSegment);
				}
				catch (ROIException e)
				{
					// do nothing
				}
		}
		else if (other instanceof SplineROI)
		{
			// A spline is reduced to an irregular ROI first and then handled by the area branch.
			return this.intersect(((SplineROI) other).toIrregular(), progress);
		}
		else if (other instanceof IrregularROI | other instanceof HollowROI)
		{
			// Irregular and hollow ROIs are intersected as areas, and the result is converted back
			// into a list of ROIs.
			ROIArea intersection1 = this.getShape();
			intersection1.intersect(other.getShape());
			if (!intersection1.isEmpty())
				try
				{
					intersection.addAll(IrregularGeneralPath.getROIs(intersection1));
				}
				catch (ROIException e)
				{
					// do nothing
				}
		}
		else
			throw new InternalError("intersection with " + other.getClass().getName() + " is not implemented");

		return intersection;
	}


	/**
	 * Tests the equality of two ROIs.
	 *
	 * @param object an object to compare with this for equality.
	 *               Two ROIs are only equal if they have the same exact geometry.
	 * @return true if the two objects are an equal type of ROI and have the same geometries.
	 */
	@Override
	public boolean equals(Object object)
	{
		// Exact comparison of geometry only; colour, state, slice and annotation are ignored.
		if (object instanceof RectangularROI)
		{
			return this.rectangle.getX() == ((RectangularROI) object).rectangle.getX() &&
				this.rectangle.getY() == ((RectangularROI) object).rectangle.getY() &&
				this.rectangle.getWidth() == ((RectangularROI) object).rectangle.getWidth() &&
				this.rectangle.getHeight() == ((RectangularROI) object).rectangle.getHeight();
		}
		else
			return false;
	}


	@Override
	public int hashCode()
	{
		return rectangle.hashCode();
	}


	/**
	 * Set the geometry of this ROI from the supplied object.
	 *
	 * @param object the object from which to set this object's geometry.
	 * @throws ClassCastException if the supplied object is not a RectangularROI.
	 */
	public void set(ROI object)
		throws ClassCastException
	{
		if (object instanceof RectangularROI)
		{
			// The state is cleared before the geometry changes, as in move.
			super.move();  // clear any state we're in
			this.rectangle.setRect(((RectangularROI) object).rectangle);
		}
		else
			throw new ClassCastException("cannot set the geometry of a " +
				this.getClass().getSimpleName() + " ROI from a " +
				object.getClass().getSimpleName() + " ROI");
	}


	/**
	 * Gets a copy of this ROI.
	 *
	 * @return a new ROI with identical geometry, colour, annotation and slice to this.
	 */
	public ROI getCopy()
	{
		try
		{
			// The copy always starts in the NORMAL state, and the constructor copies the rectangle
			// so the two are not shared.
			RectangularROI r = new RectangularROI(this.rectangle, ROIState.NORMAL);
			r.setAnnotation(this.getAnnotation());
			r.setUserColour(this.getUserColour());
			r.setSlice(this.getSlice());
			return r;
		}
		catch (ROIException e)
		{
			throw new InternalError("RectangularROI.getCopy(): " + e.getMessage());
		}
	}


	/**
	 * Clone this ROI.
	 *
	 * @return a copy of this ROI with its own rectangle.
	 */
	@Override
	public RectangularROI clone()
	{
		RectangularROI newROI = (RectangularROI) super.clone();
		// The rectangle is copied so that moving the clone cannot move this ROI.
		newROI.rectangle = (Rectangle2D.Double) this.rectangle.clone();
		return newROI;
	}


	@Override
	public String toString()
	{
		// rectangle is null after the no-argument constructor until a shape is read.
		return (this.rectangle == null ?
			this.getDescription() + " (empty)" :
			this.getDescription() + " at " + this.rectangle.getX() + ", " +
				this.rectangle.getY() + ", " + "size=" + this.rectangle.getWidth() + "x" + this.rectangle.getHeight());
	}


	/**
	 * Get the description for this type of ROI.
	 *
	 * @return the description, as a String, e.g. "Rectangular".
	 */
	public String getDescription()
	{
		return getName();
	}


	/**
	 * Get the name for this type of ROI.
	 *
	 * @return the name, as a String, e.g. "Rectangular".
	 */
	public static String getName()
	{
		return RectangularROI.RECTANGULAR_DESCRIPTION;
	}


	/**
	 * Get the Anchor for the annotation.
	 *
	 * @return the Anchor.
	 */
	Anchor getAnnotationAnchor()
	{
		return Anchor.CENTRE;
	}


	/**
	 * Get the Insets for the annotation.
	 *
	 * @return the Insets.
	 */
	Insets getAnnotationMargins()
	{
		return RectangularROI.ANNOTATION_INSETS;
	}


	/**
	 * Returns the icon to display in the toolbar for this ROI type.
	 *
	 * @return the icon to display in the toolbar for this ROI type.
	 */
	public static Icon getButtonIcon()
	{
		return RectangularROI.ICON;
	}
}
