package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.SVG;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.swing.Icon;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3f;

public class EllipticalROI extends ROI implements RegularROI, RotatableROI, Cloneable
{

	/**
	 * The default size of an EllipticalROI when displayed, with no other information.
	 * based on longest radius.
	 */
	static final double DEFAULT_A_PIXELS = 20.0D;

	/**
	 * A String describing elliptical ROIs.
	 */
	private static final String ELLIPTICAL_DESCRIPTION = "Elliptical";

	/**
	 * The "A" I/O token is used when saving the axis lengths.
	 */
	public static final String ATOKEN = "A";
	/**
	 * The "B" I/O token is used when saving the axis lengths.
	 */
	public static final String BTOKEN = "B";
	/**
	 * The "Theta" I/O token is used when saving the theta.
	 */
	public static final String THETATOKEN = "Theta";
	
	private static final Insets ANNOTATION_INSETS = ComponentUtils.NULL_INSETS;

	private static final String ELLIPTICAL_RESOURCE_NAME = "svg/EllipticalROI.svg";

	/**
	 * A coloured icon of the ROI's shape.
	 */
	private static final Icon ICON = 
		SVG.getIcon(EllipticalROI.class, 
					ELLIPTICAL_RESOURCE_NAME, 
					20, 
					20);



	// Class variables
	// ---------------
	// properties

	/**
	 * The x-position of the centre of the ellipse in mm.
	 */
	double centreX = 0.0D;

	/**
	 * The y-position of the centre of the ellipse in mm.
	 */
	double centreY = 0.0D;

	/**
	 * The length of the a half-axis in mm.
	 */
	double a = 0.0D;

	/**
	 * The length of the b half-axis in mm.
	 */
	double b = 0.0D;

	/**
	 * The angle between the a axis and the positive x axis, in radians.
	 */
	double theta = 0.0D;

	// Constructors
	// ------------

	/**
	 * Creates an EllipticalROI with its centre, and the lengths of its axes and its angle to the horizontal a.
	 *
	 * @param centre centre of the ellipse in mm.
	 * @param axisA  length of the a half-axis in mm.
	 * @param axisB  length of the b half-axis in mm.
	 * @param theta  angle between positive horizontal axis and axis a in radians.
	 * @throws ROIException if the axis lengths are invalid (non-positive).
	 */
	public EllipticalROI(final Point2D.Double centre,
						 final double axisA,
						 final double axisB,
						 final double theta)
			throws ROIException
	{
		// centre must not be null. The user colour is 0 and the state is NORMAL.
		this(centre.getX(), centre.getY(), axisA, axisB, theta, (byte) 0, ROIState.NORMAL);
	}

	/**
	 * Creates a real EllipticalROI with the given parameters.
	 *
	 * @param centreX centre x-position in mm.
	 * @param centreY centre y-position in mm.
	 * @param axisA   length of the A half-axis in mm.
	 * @param axisB   length of the B half-axis in mm.
	 * @param theta   rotation of axis A from the positive horizontal in radians.
	 * @param state   the state of the ROI.
	 * @throws ROIException if the axis lengths are invalid.
	 */
	public EllipticalROI(final double centreX,
						 final double centreY,
						 final double axisA,
						 final double axisB,
						 final double theta,
						 final ROIState state)
			throws ROIException
	{
		this(centreX, centreY, axisA, axisB, theta, (byte) 0, state);
	}

	/**
	 * Creates a real EllipticalROI with the given parameters.
	 *
	 * @param centreX    centre x-position in mm.
	 * @param centreY    centre y-position in mm.
	 * @param axisA      length of the a half-axis in mm.
	 * @param axisB      length of the b half-axis in mm.
	 * @param theta      rotation of axis A from the positive horizontal in radians.
	 * @param userColour a colour that can be set by the user.
	 * @param state      the state of the ROI.
	 * @throws ROIException if x-or y-axis sizes are invalid.
	 */
	public EllipticalROI(final double centreX,
						 final double centreY,
						 final double axisA,
						 final double axisB,
						 final double theta,
						 final byte userColour,
						 final ROIState state)
			throws ROIException
	{

		super(userColour, state);

		this.centreX = centreX;
		this.centreY = centreY;
		this.a = axisA;
		this.b = axisB;
		// The angle goes through setTheta so that it is folded into range. The axes are checked
		// only after every field has been set.
		this.setTheta(theta);

		this.checkIntegrity();
	}

	/**
	 * For internal use when loading ROIs.
	 * We need to create an ROI before reading the position and size of the ROI.
	 */
	EllipticalROI()
	{
		// do nothing
	}

	// Other methods
	// -------------

	/**
	 * Checks that x and y axis lengths are OK.
	 *
	 * @throws ROIException if x-or y-axis sizes are invalid.
	 */
	@Override
	void checkIntegrity()
			throws ROIException
	{
		if (this.a <= 0.0D)
			throw new ROIException("invalid a axis length (" + this.a + ") for EllipticalROI");
		if (this.b <= 0.0D)
			throw new ROIException("invalid b axis length (" + this.b + ") for EllipticalROI");
	}

	/**
	 * Returns the position of the ellipse's centre in mm.
	 */
	@Override
	public Point2D getCentre()
	{
		return new Point2D.Double(this.centreX, this.centreY);
	}

	/**
	 * Returns the length of the first half-axis in mm.
	 *
	 * @return the length of the first half-axis in mm.
	 */
	public double getA()
	{
		return this.a;
	}

	/**
	 * Returns the length of the second half-axis in mm.
	 *
	 * @return the length of the second half-axis in mm.
	 */
	public double getB()
	{
		return this.b;
	}

	/**
	 * Returns the position of the elliptical ROI's centre in pixels.
	 *
	 * @param numCols    number of columns in the image, which determines the x origin.
	 * @param numRows    number of against-rows in the image, which determines the y origin.
	 * @param xPixelSize pixel size in x-direction.
	 * @param yPixelSize pixel size in y-direction.
	 * @return the centre of the elliptical ROI in pixels.
	 */
	public Point2D.Double getCentrePix(final int numCols,
									   final int numRows,
									   final float xPixelSize,
									   final float yPixelSize)
	{
		return new Point2D.Double(mmPosToPix(centreX, xPixelSize, numCols),
								  mmPosToPix(centreY, yPixelSize, numRows));
	}

	/**
	 * Return the angle of the a axis from the horizontal in radians.
	 */
	@Override
	public double getTheta()
	{
		return this.theta;
	}

	/**
	 * Set the angle of the a axis from the horizontal.
	 *
	 * @param newTheta the new angle of the a axis from the horizontal in radians.
	 */
	@Override
	public void setTheta(final double newTheta)
	{
		super.move(); // update cache time

		// Rotating an ellipse by π gives the same shape, so theta is folded into (−π/2, π/2].
		// Example: 2.0 becomes 2.0 − π ≈ −1.1416, and −π/2 becomes +π/2. Using > at the top and <=
		// at the bottom keeps exactly one value per orientation.
		this.theta = newTheta;

		// to ensure specified values are within range of possible values
		while (this.theta > Math.PI / 2.0D)
			this.theta -= Math.PI;
		while (this.theta <= -Math.PI / 2.0D)
			this.theta += Math.PI;
	}

	/**
	 * Get the type of interaction for a window that lets a user create an ROI by clicking on it.
	 *
	 * @return An InteractionType, which is the way that a user drags out this ROI type, or NONE if there is no way.
	 */
	public static InteractionType getCreateInteractionType()
	{
		// An EllipticalROI cannot be created by dragging.
		return InteractionType.NONE;
	}

	/**
	 * Return the area of the ROI for a slice with <b>square</b> pixels and areas are in mm<SUP>2</SUP>.
	 *
	 * @return the area of the elliptical shape in square mm.
	 */
	@Override
	public double getSquareArea()
	{
		// The area is πab, so a = 2 and b = 3 give about 18.85 mm².
		return Math.PI * this.a * this.b;
	}

	/**
	 * Move by an amount specified in the same units that are used to describe the region of interest. The
	 * validity of the new position is not checked.
	 *
	 * @param differenceX distance to move in x-direction.
	 * @param differenceY distance to move in y-direction.
	 */
	@Override
	public void move(final double differenceX,
					 final double differenceY)
	{
		super.move(); // update cache time

		this.centreX += differenceX;
		this.centreY += differenceY;
	}

	/**
	 * Mirrors about a horizontal line through centre.getY(). The orientation does not change
	 * when theta is 0 or ±π/2.
	 */
	@Override
	public void flipVertical(final Point2D centre)
	{
		super.move(); // update cache time
		final double centreY = centre.getY();
		// The centre is mirrored about centre.getY(), so a centre 3 mm to one side ends up 3
		// mm to the other.
		this.centreY = centreY + (this.centreY - centreY) * -1.0D;
		if ((this.theta != 0.0D) && (Math.abs(this.theta) != Math.PI / 2.0D)) // if ellipse not flat or vertical, need to fix orientation
		{
			// Mirroring about a horizontal line turns theta into −theta.
			this.setTheta(-this.theta);
		}
	}

	@Override
	public void flipHorizontal(final Point2D centre)
	{
		super.move(); // update cache time
		final double centreX = centre.getX();
		// The centre is mirrored about centre.getX() in the same way as in flipVertical.
		this.centreX = centreX + (this.centreX - centreX) * -1.0D;
		if ((this.theta != 0.0D) && (Math.abs(this.theta) != Math.PI / 2.0D)) // if ellipse not flat or vertical, must fix orientation
		{
			// Mirroring about a vertical line turns theta into π − theta, and setTheta folds the
			// result back. Example: 0.5 → 2.6416 → −0.5.
			this.setTheta((this.theta - Math.PI / 2.0D) * -1.0D + Math.PI / 2.0D);
		}
	}

	/**
	 * Move this ROI so it has the same position as another ROI.
	 * Note that the user colour attribute is <i>not</i> copied.
	 *
	 * @param roi   an ROI to move this roi to the same position as. We know it is the same type as this ROI.
	 * @param round true if the positions should be rounded to the nearest mm.
	 */
	public void move(final EllipticalROI roi,
					 final boolean round)
	{
		super.move(); // update cache time

		this.centreX = roi.getCentre().getX();
		this.centreY = roi.getCentre().getY();
		if (round)
		{
			// Rounds the centre to whole mm only; the axes are not rounded.
			this.centreX = (double) StrictMath.round(this.centreX);
			this.centreY = (double) StrictMath.round(this.centreY);
		}
		this.a = roi.a;
		this.b = roi.b;
		// Axes are clamped to at least 0.5 mm, so the copied geometry always passes
		// checkIntegrity's positive-length rule.
		if (this.a < 0.5D)
			this.a = 0.5D;
		if (this.b < 0.5D)
			this.b = 0.5D;
		this.setTheta(roi.getTheta());
	}

	/**
	 * Return an real instance of a ROI class, given a pixel rectangle descriptor.
	 * If no rectangle is passed, then a default sized ROI is returned.
	 *
	 * @param pixelRect  a Rectangle, or null. The coordinates are passed to mouse listeners so are mouse
	 *                   pixels, not image pixels.
	 * @param numCols    number of columns in the image the ROI describes.
	 * @param numRows    number of against-rows in the image the ROI describes.
	 * @param xPixelSize size of the pixel in the x-direction in mm.
	 * @param yPixelSize size of the pixel in the y-direction in mm.
	 * @param userColour a byte indicating the colour of the ROI.
	 * @param state      the state of the ROI.
	 * @return an instance of a ROI class.
	 * @throws ROIException if the resulting axis lengths are invalid.
	 */
	public static EllipticalROI getInstance(final Rectangle pixelRect,
											final int numCols,
											final int numRows,
											final float xPixelSize,
											final float yPixelSize,
											final byte userColour,
											final ROIState state)
			throws ROIException
	{

		// this code compares pixel size and rectangle size in mm.
		// if ROI is too large or too small, it resizes it so it is at most 80% of the size of the rectangle,
		// and at least 1/20 of the rectangle size.

		double a = DEFAULT_A_PIXELS * xPixelSize;
		// The ROI starts as a circle 20 pixels in radius, converted to mm using xPixelSize only.
		double b = a;
		double centreX = 0.0D;
		double centreY = 0.0D;

		if (null != pixelRect)
		{
			// The four checks run in order: width too big, height too big, width too small, height
			// too small. Each one resets both axes, so the result is always a circle and a later
			// check can undo an earlier one. Example: for a 30×30 pixel rectangle with 0.5 mm
			// pixels, 2a = 20 mm ≥ 15 mm, so a becomes 30·0.5·0.8/2 = 6 mm.
			if (2.0D * a >= pixelRect.getWidth() * xPixelSize)  // too big?
			{
				a = (double) (pixelRect.width) * (double) xPixelSize * 0.8D / 2.0D; // resize to 80% of rectangle width
				b = a;
			}
			if (2.0D * b >= pixelRect.getHeight() * yPixelSize)  // too big?
			{
				b = (double) (pixelRect.height) * (double) yPixelSize * 0.8D / 2.0D; // resize to 80% of rectangle height
				a = b;
			}
			if (2.0D * a < pixelRect.getWidth() * xPixelSize / 20.0D) // too small?
			{
				a = (double) (pixelRect.width) * (double) xPixelSize / 2.0D / 20.0D; // resize to 1/20 of rectangle width
				b = a;
			}
			if (2.0D * b < pixelRect.getHeight() * yPixelSize / 20.0D) // too small?
			{
				b = (double) (pixelRect.height) * (double) yPixelSize / 2.0D / 20.0D; // resize to 1/20 of rectangle height
				a = b;
			}

			// convert centre into slice co-ordinates
			centreX = pixPosToMm(pixelRect.x + pixelRect.width / 2.0D, numCols, xPixelSize);
			// The rectangle's centre in pixels is converted to mm. With no rectangle, the centre
			// stays at (0, 0) mm and the radius keeps its default.
			centreY = pixPosToMm(pixelRect.y + pixelRect.height / 2.0D, numRows, yPixelSize);
		}

		// The result is always axis-aligned. The constructor throws ROIException if the sizes
		// produce a non-positive axis.
		return new EllipticalROI(centreX, centreY, a, b, 0.0D, userColour, state);
	}

    /**
	 * Do the work of recalculating the shape of a ROI.
     * Recalculation is done when the ROI is changed by the user,
     * and the shape need to be updated for display purposes.
     *
     * @param numCols    number of columns in the slice.
     * @param numRows    number of against-rows in the slice.
     * @param xPixelSize pixel size in mm in the x direction.
     * @param yPixelSize pixel size in mm in the y direction.
     * @return an ROIArea of shape in pixels.
	 */
	@Override
	ROIArea recalculateShape(final int numCols,
					 		final int numRows,
					 		final float xPixelSize,
					 		 final float yPixelSize)
	{
		// centre in pixels
		final double shapeCentreX = mmPosToPix(this.centreX, xPixelSize, numCols);
		final double shapeCentreY = mmPosToPix(this.centreY, yPixelSize, numRows);
		// The centre is passed in pixels but the axes in mm, with 1/pixel size as the scale
		// factors. Example: 0.5 mm pixels give a factor of 2, so a = 10 mm spans 20 pixels.
		final ROIArea area = new ROIArea(new EllipticalPolygon(shapeCentreX,
															  shapeCentreY,
															  this.a,
															  this.b,
															  this.theta,
															  1.0D/(double)xPixelSize,
															  1.0D/(double)yPixelSize));

		return area;
	}

    /**
     * Get a Shape for the ROI, in real world coordinates.
     * Returns an ROIArea, a list of shapes comprising the ROI.
	 */
	@Override
	ROIArea getShape()
	{
		// This is the same outline in mm. Unit scales keep it in the same coordinates that
		// contains and intersect use.
		return new ROIArea(new EllipticalPolygon(this.centreX,
														this.centreY,
														this.a,
														this.b,
														this.theta,
														1.0D, // scaling for real world coords is already done in its a and b axes
														1.0D)); // no fore-shortening in real world coordinates
	}

	/**
	 * Dilate this ROI by a given amount (which might be negative to do erosions).
	 * Note that if an erosion removes this ROI entirely, then no ROI is added to the list.
	 *
	 * @param dilation     the amount added to each half-axis. Negative values cause erosion.
	 * @param roiCount     if not null, increment this count every time a valid new ROI is created.
	 * @param progressFlag a flag to signal when to cancel the operation. May be null.
	 * @return a List&lt;ROI&gt; of new ROIs describing the dilation/erosion. May be empty.
	 */
	@Override
	List<ROI> dilate(final double dilation,
					 final AtomicInteger roiCount,
					 final CancellableThread.Flag progressFlag)
	{
		List<ROI> result = new LinkedList<>();

		try
		{
			// Adding dilation to both half-axes keeps the centre and angle unchanged. An erosion
			// that makes either axis zero or negative fails checkIntegrity, for example b = 3 with
			// dilation −3, and gives an empty list. roiCount only counts ROIs that were actually
			// created.
			EllipticalROI newROI = new EllipticalROI(this.centreX,
													 this.centreY,
													 this.a + dilation,
													 this.b + dilation,
													 this.theta,
													 this.getUserColour(),
													 this.getState());
			newROI.setSlice(this.getSlice());
			newROI.setUserColour(this.getUserColour());
			result.add(newROI);
			if (roiCount != null)
				roiCount.incrementAndGet();
		}
		catch (ROIException e)
		{
			// do nothing - it's simply not added.
		}
		return result;
	}

	/**
	 * Set the shape of this ROI from the given stream tokenizer.
	 * The shape is readable from the StreamTokenizer's current position in the stream,
	 * so we assume that the calling method has already read the initial token,
	 * which yielded the shape type string.
	 *
	 * @param st StreamTokenizer on a stream being used to load ROIs.
	 * @return true if successful.
	 * @throws IOException if there is an error loading the variables from the stream.
	 */
	@Override
	boolean setShape(final ROIStreamTokenizer st)
			throws IOException
	{
		// read following Ellipse2D data
		if (st.nextToken() == StreamTokenizer.TT_WORD &&
				st.sval.compareToIgnoreCase("X") == 0)
		{
			// The expected layout is exactly what getSaveDescription writes: X=…; Y=…; A=…; B=…;
			// Theta=… in that order, with keywords matched case-insensitively. Any deviation
			// throws IOException showing the token found, so true is the only normal return.
			if (st.nextToken() == '=')
				this.centreX = st.getNumber("x-position of " + this.getDescription() + " ROI");
			else
				throw new IOException("expected \"=\" while reading x-position of " + this.getDescription() + " ROI, got " + st.toString());

			if (st.nextToken() == ';') // read semi-colon between each parameter
			{
				if (st.nextToken() == StreamTokenizer.TT_WORD &&
						st.sval.compareToIgnoreCase("Y") == 0)
				{
					if (st.nextToken() == '=')
						this.centreY = st.getNumber("y-position of " + this.getDescription() + " ROI");
					else
						throw new IOException("expected \"=\" while reading y-position of " + this.getDescription() + " ROI, got " + st.toString());
				}
				else
					throw new IOException("expected Keyword \"Y\" got " + st.toString());
			}
			else
				throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + st.toString());

			if (st.nextToken() == ';') // read semi-colon between each parameter
			{
				if (st.nextToken() == StreamTokenizer.TT_WORD &&
						st.sval.compareToIgnoreCase(ATOKEN) == 0)
				{
					if (st.nextToken() == '=')
						this.a = st.getNumber("axis " + ATOKEN + " of " + this.getDescription() + " ROI");
					else
						throw new IOException("expected \"=\" while reading axis a of " + this.getDescription() + " ROI, got " + st.toString());
				}
				else
					throw new IOException("expected Keyword \"" + ATOKEN + "\" got " + st.toString());
			}
			else
				throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + st.toString());

			if (st.nextToken() == ';') // read semi-colon between each parameter
			{
				if (st.nextToken() == StreamTokenizer.TT_WORD &&
						st.sval.compareToIgnoreCase(BTOKEN) == 0)
				{
					if (st.nextToken() == '=')
						this.b = st.getNumber("axis " + BTOKEN + " of " + this.getDescription() + " ROI");
					else
						throw new IOException("expected \"=\" while reading b-axis of " + this.getDescription() + " ROI, got " + st.toString());
				}
				else
					throw new IOException("expected Keyword \"" + BTOKEN + "\" got " + st.toString());
			}
			else
				throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + st.toString());

			if (st.nextToken() == ';') // read semi-colon between each parameter
			{
				if (st.nextToken() == StreamTokenizer.TT_WORD &&
						st.sval.compareToIgnoreCase(THETATOKEN) == 0)
				{
					// Theta is stored in the file in degrees and converted to radians here. It is
					// assigned directly, without setTheta's folding, and the axes are not checked
					// by checkIntegrity here.
					if (st.nextToken() == '=')
						this.theta = st.getNumber(THETATOKEN + " of " + this.getDescription() + " ROI") * Math.PI / 180.0D;
					else
						throw new IOException("expected \"=\" while reading " + THETATOKEN + " of " + this.getDescription() + " ROI, got " + st.toString());

					return true;
				}
				else
					throw new IOException("expected Keyword \"" + THETATOKEN + "\" got " + st.toString());
			}
			else
				throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + st.toString());
		}
		else
			throw new IOException("expected Keyword \"X\" got " + st.toString());
	}

	/**
	 * Set the shape of this ROI from the given stream tokenizer.
	 * The shape is readable from the StreamTokenizer's current position in the stream,
	 * so we assume that the calling method has already read the initial token,
	 * which yielded the shape type string.
	 *
	 * @param st         StreamTokenizer on a stream being used to load ROIs.
	 * @param xPixelSize the pixel size in the x direction.
	 * @param yPixelSize the pixel size in the y direction.
	 * @param numCols    the number of columns in the slice.
	 * @param numRows    the  number of rows in the slice.
	 * @throws IOException if there is an error loading the variables from the stream.
	 */
	void setDispimShape(final ROIStreamTokenizer st,
			final float xPixelSize,
			final float yPixelSize,
			final int numCols,
			final int numRows)
			throws IOException
	{
		// read following Ellipse2D data

		if (st.nextToken() == StreamTokenizer.TT_WORD &&
				st.sval.compareToIgnoreCase("EX0") == 0)
		{
			if (st.nextToken() == '=')
			{
				// Dispim x positions are shifted by half the distance between the first and last
				// pixel centres. Example: 256 columns of 1 mm subtracts 127.5 mm. Unlike setShape,
				// no ';' separators are read between keywords here.
				this.centreX = st.getNumber("x-position of " + this.getDescription() + " dispim ROI") -
						((double) numCols - 1.0D) / 2.0D * (double) xPixelSize;
			}
			else
				throw new IOException("expected \"=\" while reading x-position of " + this.getDescription() + " dispim ROI, got " + st.toString());

			if (st.nextToken() == StreamTokenizer.TT_WORD &&
					st.sval.compareToIgnoreCase("EY0") == 0)
			{
				if (st.nextToken() == '=')
				{
					// Same shift for y, using the row count: 128 rows of 0.5 mm subtracts 31.75
					// mm.
					this.centreY = st.getNumber("y-position of " + this.getDescription() + " dispim ROI") -
							((double) numRows - 1.0D) / 2.0D * (double) yPixelSize;
				}
				else
					throw new IOException("expected \"=\" while reading y-position of " + this.getDescription() + " dispim ROI, got " + st.toString());
			}
			else
				throw new IOException("expected dispim Keyword \"EY0\" got " + st.toString());

			if (st.nextToken() == StreamTokenizer.TT_WORD &&
					st.sval.compareToIgnoreCase("EA") == 0)
			{
				if (st.nextToken() == '=')
					this.a = st.getNumber("axis " + ATOKEN + " of " + this.getDescription() + " dispim ROI");
				else
					throw new IOException("expected \"=\" while reading axis a of " + this.getDescription() + " dispim ROI, got " + st.toString());
			}
			else
				throw new IOException("expected dispim Keyword \"EA\" got " + st.toString());


			if (st.nextToken() == StreamTokenizer.TT_WORD &&
					st.sval.compareToIgnoreCase("EB") == 0)
			{
				if (st.nextToken() == '=')
					this.b = st.getNumber("axis " + BTOKEN + " of " + this.getDescription() + " dispim ROI");
				else
					throw new IOException("expected \"=\" while reading b-axis of " + this.getDescription() + " dispim ROI, got " + st.toString());
			}
			else
				throw new IOException("expected dispim Keyword \"EB\" got " + st.toString());


			if (st.nextToken() == StreamTokenizer.TT_WORD &&
					st.sval.compareToIgnoreCase("ROT") == 0)
			{
				// Only the sign of the rotation is changed. No degree-to-radian conversion is
				// applied, unlike setShape, and setTheta's folding is not used.
				if (st.nextToken() == '=')
				{
					// dispim ROI has a is rotated clockwise for +ve
					this.theta = -st.getNumber("Theta of " + this.getDescription() + " dispim ROI");
				}
				else
					throw new IOException("expected \"=\" while reading Theta of " + this.getDescription() + " dispim ROI, got " + st.toString());
			}
			else
				throw new IOException("expected dispim Keyword \"ROT\" got " + st.toString());
		}
		else
			throw new IOException("expected dispim Keyword \"EX0\" got " + st.toString());

	}

	/**
	 * Draw this ROI.
	 *
	 * @param g          Graphics context in which to draw.
	 * @param pixelRect  the pixel coordinates of displayed area.
	 * @param width      width of the image pane in the window, in pixels.
	 * @param height     height of the image pane in the window, in pixels.
	 * @param xOrigin    upper left x display pixel where image display is starting.
	 * @param yOrigin    upper left y display pixel where the image display is starting.
	 * @param numCols    the number of columns in the slice.
	 * @param numRows    the number of against-rows in the slice.
	 * @param xPixelSize the pixel size in the x-direction (i.e. left to right) in mm.
	 * @param yPixelSize the pixel size in the y-direction (i.e. top to bottom) in mm.
	 * @param showState  if true, also draws the ROI's annotation.
	 * @return true if the roi is actually visible - might not be if it is hidden.
	 */
	@Override
	public boolean draw(final Graphics g,
						final Rectangle pixelRect,
						final int width,
						final int height,
						final int xOrigin,
						final int yOrigin,
						final int numCols,
						final int numRows,
						final float xPixelSize,
						final float yPixelSize,
						final boolean showState)
	{
		// The base class is passed false so it does not draw the annotation. The annotation is
		// drawn here, after the handles, centred on the bounds of the displayed area.
		if (super.draw(g, pixelRect, width, height,
					   xOrigin, yOrigin, numCols, numRows,
					   xPixelSize, yPixelSize, false))
		{
			// These are screen pixels per image pixel, kept separate for x and y so that
			// non-square scaling is drawn correctly.
			final double screenToPixXRatio = (double) width / pixelRect.getWidth();
			final double screenToPixYRatio = (double) height / pixelRect.getHeight();

			final Point2D centrePix = this.getCentrePix(numCols, numRows, xPixelSize, yPixelSize);

			// convert the ellipse centre pixel coordinates to screen coordinates
			final int screenCentreX = xOrigin + (int) StrictMath.round((centrePix.getX() - pixelRect.getX()) * screenToPixXRatio);
			// The centre is mapped from image pixels to screen pixels: offset by the visible
			// rectangle's origin, scale, then add the pane origin.
			final int screenCentreY = yOrigin + (int) StrictMath.round((centrePix.getY() - pixelRect.getY()) * screenToPixYRatio);

			// find the displacements of the ellipse's handles from the ellipse's centre, in screen pixels
			// Note: (this.theta + Math.PI/2.0D) puts the transversal direction displacement in the positive y-axis direction, for positive theta.
			final int aHandleDisplacementX = (int) StrictMath.round(this.a * StrictMath.cos(this.theta) / (double) xPixelSize * screenToPixXRatio);  // in screen pixel units
			// The mm components are divided by the pixel size, then scaled to the screen. The b
			// handle is the a direction turned by +π/2. Each component is rounded to an int
			// separately.
			final int aHandleDisplacementY = (int) StrictMath.round(this.a * StrictMath.sin(this.theta) / (double) yPixelSize * screenToPixYRatio);
			final int bHandleDisplacementX = (int) StrictMath.round(this.b * StrictMath.cos(this.theta + Math.PI / 2.0D) / (double) xPixelSize * screenToPixXRatio);
			final int bHandleDisplacementY = (int) StrictMath.round(this.b * StrictMath.sin(this.theta + Math.PI / 2.0D) / (double) yPixelSize * screenToPixYRatio);

			if (this.getState() == ROIState.EDITABLE)
			{
				// The handle size depends on the on-screen lengths of the two half-axes.
				final int handleSize = Handle.getSize((int) StrictMath.sqrt(aHandleDisplacementX * aHandleDisplacementX + aHandleDisplacementY * aHandleDisplacementY),
													  (int) StrictMath.sqrt(bHandleDisplacementX * bHandleDisplacementX + bHandleDisplacementY * bHandleDisplacementY));

				// set the handle positions: centre, +a, +b, -a, -b
				if (null != this.handles && this.handles.length == 5)
				{
					// The handle order is fixed: 0 centre, 1 +a, 2 +b, 3 −a, 4 −b. An existing set
					// of five handles is moved rather than rebuilt.
					this.handles[0].setLocation(screenCentreX, screenCentreY);
					this.handles[1].setLocation(screenCentreX + aHandleDisplacementX,
												screenCentreY + aHandleDisplacementY);
					this.handles[2].setLocation(screenCentreX + bHandleDisplacementX,
												screenCentreY + bHandleDisplacementY);
					this.handles[3].setLocation(screenCentreX - aHandleDisplacementX,
												screenCentreY - aHandleDisplacementY);
					this.handles[4].setLocation(screenCentreX - bHandleDisplacementX,
												screenCentreY - bHandleDisplacementY);

					if (this.handles.length != handleSize)
					{
						for (int i = 0; i < this.handles.length; i++)
							this.handles[i].setSize(handleSize);
					}
				}
				else
				{
					// create and set the handles for the first time.
					this.handles = new Handle[5];
					this.handles[0] = new CentreHandle(screenCentreX, screenCentreY, handleSize);
					this.handles[1] = new APositiveHandle(screenCentreX + aHandleDisplacementX,
														  screenCentreY + aHandleDisplacementY,
														  handleSize);
					this.handles[2] = new BPositiveHandle(screenCentreX + bHandleDisplacementX,
														  screenCentreY + bHandleDisplacementY,
														  handleSize);
					this.handles[3] = new ANegativeHandle(screenCentreX - aHandleDisplacementX,
														  screenCentreY - aHandleDisplacementY,
														  handleSize);
					this.handles[4] = new BNegativeHandle(screenCentreX - bHandleDisplacementX,
														  screenCentreY - bHandleDisplacementY,
														  handleSize);
				}
			}
			else
			{
				// Outside the EDITABLE state no handles are kept.
				this.handles = null;
			}

			this.drawHandles(g);
			if (showState)
			{
				final Rectangle2D shapeBounds = this.getDisplayedRoiArea().getBounds2D();
				this.drawAnnotation(g, (int) (shapeBounds.getX() + shapeBounds.getWidth() / 2.0D), (int) (shapeBounds.getY() + shapeBounds.getHeight() / 2.0D));
			}
			return true;
		}

		return false;
	}

	/**
	 * Draw this ROI in an orthogonal view (i.e. coronal of sagittal).
	 *
	 * @param image        the off-screen image to draw in.
	 * @param borderOrigin the origin of the view-border.
	 * @param transform    a Transform3D, for converting the ROI in the current slice orientation to the orthogonal view.
	 * @param width        width of the view (image) in voxel units.
	 * @param height       height of the view in voxel units.
	 * @param sliceNumber  slice number to draw the ROI at.
	 * @param xPixelSize   pixel size in the x-direction in the current slice in mm.
	 * @param yPixelSize   pixel size in slice spacing of the current slice in mm.
	 * @param screenshot   true if the image is to be exported as a screenshot.
	 */
	@Override
	public void drawInOrthoView(final Image image,
								final Point3f borderOrigin,
								final Transform3D transform,
								final int width,
								final int height,
								final int sliceNumber,
								final float xPixelSize,
								final float yPixelSize,
								final boolean screenshot)
	{
		this.toIrregular().drawInOrthoView(image, borderOrigin, transform, width, height, sliceNumber, xPixelSize, yPixelSize, screenshot);
	}

	/**
	 * Converts to a SplineROI which samples the ellipse's perimeter.
	 */
	public SplineROI toSpline()
	{
		// Takes eight samples at 45° steps of the parameter φ: x = cx + a·cosφ·cosθ + b·sinφ·sinθ
		// and y = cy + a·cosφ·sinθ − b·sinφ·cosθ. At φ = 0 the point is the +a end of the axis.
		// The b term runs along (sinθ, −cosθ), so the points go round clockwise, but all of them
		// lie on the ellipse.
		final int nPoints = 8;
		final double[] x = new double[nPoints];
		final double[] y = new double[nPoints];
		for (int i = 0; i < nPoints; i++)
		{
			final double theta = (i * 2 * Math.PI) / nPoints;
			final double cos = Math.cos(theta);
			final double sin = Math.sin(theta);
			x[i] = this.centreX + cos * this.a * StrictMath.cos(this.theta) + sin * this.b * StrictMath.sin(this.theta);
			y[i] = this.centreY + cos * this.a * StrictMath.sin(this.theta) + (-sin) * this.b * StrictMath.cos(this.theta);
		}

		try
		{
			final SplineROI temp = new SplineROI(x, y, true, this.userColour, this.getState(), false);
			temp.setSlice(this.getSlice());
			return temp;
		}
		catch (ROIException e)
		{
			// A rejected conversion is raised as an unchecked InternalError, so callers need no
			// exception handling.
			throw new InternalError(e.getMessage()); // this exception should never happen here
		}
	}

	/**
	 * Converts to an IrregularROI
	 */
	IrregularROI toIrregular()
	{
		// Takes 180 samples, one every 2°. Ortho-view drawing and getPerimeterPoints both use this
		// polygon, so their results are approximations.
		final int nPoints = 180;
		final double[] x = new double[nPoints];
		final double[] y = new double[nPoints];
		for (int i = 0; i < nPoints; i++)
		{
			final double theta = (i * 2 * Math.PI) / nPoints;
			final double cos = Math.cos(theta);
			final double sin = Math.sin(theta);
			x[i] = this.centreX + cos * this.a * StrictMath.cos(this.theta) + sin * this.b * StrictMath.sin(this.theta);
			y[i] = this.centreY + cos * this.a * StrictMath.sin(this.theta) + (-sin) * this.b * StrictMath.cos(this.theta);
		}

		try
		{
			final IrregularROI temp = new IrregularROI(x, y, nPoints, this.userColour, this.getState(), false);
			temp.setSlice(this.getSlice());
			return temp;
		}
		catch (ROIException e)
		{
			throw new InternalError(e.getMessage()); // this exception should never happen here
		}
	}

	/**
	 * Return the Feret diameters for this ROI.
	 */
	@Override
	public Feret getFeret()
	{
		Feret feret;
		// The smaller diameter is passed first. For a circle, both values are 2a.
		if (a > b)
			feret = new Feret(2 * b, 2 * a);
		else
			feret = new Feret(2 * a, 2 * b);
		return feret;
	}

	/**
	 * Return the perimeter in mm. This is only an approximation to the actual length of the perimeter, in fact.
	 */
	@Override
	public double getPerimeter()
	{
		// h = ln 2 / ln(π/2) ≈ 1.5349 makes the formula exact at both extremes. For a = b = r it
		// gives 4r·2^(1/h) = 2πr, the circle's circumference. For b = 0 it gives 4a, the perimeter
		// of the flattened ellipse.
		final double h = Math.log(2.0D) / Math.log(Math.PI / 2.0D); // power for approximation
		return 4.0D * Math.pow(Math.pow(this.a, h) + Math.pow(this.b, h), 1.0D / h);
	}

	/**
	 * Return the centroid of the ROI.
	 */
	@Override
	public Point2d getCentroid()
	{
		return new Point2d(this.centreX, this.centreY);
	}

	/**
	 * Return the angle to the horizontal of the principal axis (i.e. the one with the biggest diameter)
	 * of this ellipse, in radians.
	 *
	 * @return the angle to the horizontal of the principal axis of the ROI area.
	 */
	public double getPrincipalAxisAngle()
	{
		// the stored theta is for the "a" axis (which might be shortest). For principal axis (longest feret), we return theta+pi/2
		if (this.a > this.b)
			return theta;
		else
			return this.theta + Math.PI / 2.0D; // pi/2 not 180deg!
	}

	@Override
	List<Point2d> getPerimeterPoints()
	{
		return toIrregular().getPerimeterPoints();
	}

	/**
	 * Get description of ROIs of this class for saving to a file.
	 *
	 * @param indent   the line indent to use for pretty-printing.
	 * @param checksum a checksum to update with the saved values.
	 * @return the String to use.
	 */
	@Override
	String getSaveDescription(final String indent,
							  final Adler32 checksum)
	{
		// The checksum receives the same values, with the same six-decimal format and in the same
		// order, as the text written below.
		updateChecksum(checksum, this.centreX, LocaleIndependentFormats.SIX_DP_FORMAT);
		updateChecksum(checksum, this.centreY, LocaleIndependentFormats.SIX_DP_FORMAT);
		updateChecksum(checksum, this.a, LocaleIndependentFormats.SIX_DP_FORMAT);
		updateChecksum(checksum, this.b, LocaleIndependentFormats.SIX_DP_FORMAT);
		// Theta is saved in degrees; setShape multiplies by π/180 to get radians again.
		updateChecksum(checksum, this.theta * 180.0D / Math.PI, LocaleIndependentFormats.SIX_DP_FORMAT);

		// The field order and keywords must stay in step with setShape, which rejects any other
		// order.
		return indent + "X" + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.centreX) + "; " +
				"Y" + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.centreY) + "; " +
				ATOKEN + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.a) + "; " +
				BTOKEN + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.b) + "; " +
				THETATOKEN + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.theta * 180.0D / Math.PI) + Platform.LINE_SEPARATOR;
	}

	/**
	 * Return a dialog for interacting with users to add an ROI of this class to a frame.
	 *
	 * @param parent a parent frame.
	 * @return a ROICreateDialog instance.
	 */
	public static ROICreateDialog getCreateDialog(final CanAddROIToFrame parent)
	{
		return new EllipticalROICreateDialog(parent);
	}

	/**
	 * Return true if another ROI is contained within this ROI.
	 *
	 * @param other a region of interest to test for containment in this one.
	 * @return true if the other ROI is contained within this one.
	 */
	@Override
	public boolean contains(final ROI other)
	{
		// check whether the given region of interest is in this ellipse
		final EllipticalPolygon e = new EllipticalPolygon(this.getCentre().getX(),
														 this.getCentre().getY(),
														 this.a,
														 this.b,
														 this.getTheta(),
														 1.0D,
														 1.0D);
		if (other instanceof Marker)
		{
			final Marker m = (Marker) other;
			return e.contains(m.getX(), m.getY());
		}
		else if (other instanceof LineROI)
		{
			final LineROI l = (LineROI) other;
			// An ellipse is convex, so if both endpoints are inside, the whole segment is inside.
			return e.contains(l.getX1(), l.getY1()) && e.contains(l.getX2(), l.getY2());
		}
		else if (other instanceof RectangularROI)
		{
			final RectangularROI r = (RectangularROI) other;
			return e.contains(r.rectangle);
		}
		else if (other instanceof IrregularROI)
		{
			final IrregularROI i = (IrregularROI) other;
			final Point2D[] vertices = i.getVertices();
			// Only the vertices are tested. For a convex container, that is enough to decide
			// containment of a polygon.
			for (int j = 0; j < vertices.length; j++)
			{
				if (!e.contains(vertices[j].getX(), vertices[j].getY()))
					return false;
			}
			return true;
		}
		else if (other instanceof EllipticalROI)
		{
			final EllipticalROI o = (EllipticalROI) other;
			final EllipticalPolygon oPoly = new EllipticalPolygon(o.getCentre().getX(),
																 o.getCentre().getY(),
																 o.a,
																 o.b,
																 o.theta,
																 1.0D,
																 1.0D);
			// check all points on the perimeter of the ellipse
			double[] pointCoords = new double[6]; // PathIterator.currentSegment(double[]) needs a six-element array
			// Every vertex of the other ellipse's polygon must lie inside this one. The first two
			// entries hold the end point of move and line segments. A closing segment writes no
			// coordinates, so the previous point is simply tested again.
			final PathIterator pi = oPoly.getPathIterator(null); // no transform
			while (!pi.isDone())
			{
				pi.currentSegment(pointCoords); // don't care about types of points in path segments
				if (!e.contains(pointCoords[0], pointCoords[1]))
					return false;
				pi.next();
			}
			return true;
		}
		else
		{
			// An unhandled type fails the assertion when assertions are enabled; otherwise it is
			// reported as not contained.
			assert false : "cannot test for containment of " + other.getClass().toString();
			return false;
		}
	}

	/**
	 * Return a list of ROIs that intersect another one, ignoring annotation and user colour.
	 * This may be an empty List if there is no intersection.
	 *
	 * @param other    an ROI to check for intersection against.
	 * @param canceler a means of allowing cancellation. May be null.
	 * @return a List of intersecting ROIs.
	 */
	@Override
	public List<ROI> intersect(final ROI other,
							   final IndeterminateProgressMonitor canceler)
	{

		List<ROI> result = new LinkedList<>();

		// The squared half-axes are shared by every branch that tests x²/a² + y²/b² ≤ 1.
		final double a2 = this.a * this.a;
		final double b2 = this.b * this.b;
		final Point2d centre = new Point2d(this.centreX, this.centreY);

		if (other instanceof Marker)
		{
			Marker marker = (Marker)other;
			Point2d p = new Point2d(marker.getX(), marker.getY());
			EllipticalROI.transformToEllipse(p, centre, this.theta);
			// This is the ellipse inequality in the ellipse frame. Points exactly on the boundary
			// count as inside.
			if (((p.x*p.x)/a2)+((p.y*p.y)/b2) <= 1.0D) // is the marker contained with in the ellipse?
				result.add(marker.clone());
		}
		else if (other instanceof LineROI)
		{
			LineROI line = (LineROI)other;

			Point2d p1 = new Point2d(line.getX1(), line.getY1());
			Point2d p2 = new Point2d(line.getX2(), line.getY2());

			// now un-rotate the line to an axis-aligned ellipse
			EllipticalROI.transformToEllipse(p1, centre, this.theta);
			EllipticalROI.transformToEllipse(p2, centre, this.theta);

			double x1 = p1.x;
			double x2 = p2.x;
			double y1 = p1.y;
			double y2 = p2.y;

			if (x1 == x2) // vertical line
			{
				// For a line x = x1 in the ellipse frame, y² = b²(1 − x1²/a²). A negative value
				// means the line misses the ellipse, and zero means it touches at one point.
				double sq = b2 * (1.0D - ((x1*x1)/a2));
				if (y1 > y2) // we must ensure y1 <= y2
				{
					double swap = y1;
					y1 = y2;
					y2 = swap;
				}
				if (sq > 0.0D) // there is an intersection with the ellipse
				{
					double yInt1 = -StrictMath.sqrt(sq);
					double yInt2 = StrictMath.sqrt(sq);

					// ensure the intersections are within the line
					if (yInt1 < y1)
						yInt1 = y1;
					if (yInt2 > y2)
						yInt2 = y2;

					if (yInt2 > yInt1)
					{
						try
						{
							Point2d pt1 = new Point2d(x1, yInt1);
							Point2d pt2 = new Point2d(x1, yInt2);
							// now transform these intersections back to the actual line
							EllipticalROI.transformFromEllipse(pt1, centre, this.theta);
							EllipticalROI.transformFromEllipse(pt2, centre, this.theta);
							result.add(new LineROI(pt1.x, pt1.y, pt2.x, pt2.y));
						}
						catch (ROIException e)
						{
							// do nothing; drop this intersection
						}
					}
				}
				else if (sq == 0.0D) // line is tangential to ellipse at x1
				{
					if ((y1 <= 0.0D) && (y2 >= 0.0D)) // is a marker at the intersection point in the line?
					{
						Point2d pt = new Point2d(x1, 0.0D);
						EllipticalROI.transformFromEllipse(pt, centre, this.theta);
						result.add(new Marker(pt.x, pt.y));
					}
				}
			}
			else // non-vertical line
			{
				double m = (p2.y-p1.y)/(p2.x-p1.x); // slope of line
				double c = p1.y-(m*p1.x); // y-intercept of line
				// Putting y = m*x + c into x²/a² + y²/b² = 1 gives (a²m² + b²)x² + 2a²mc·x + a²(c²
				// − b²) = 0. The discriminant of that equation is 4a²b²(a²m² + b² − c²), and this
				// value is the bracket. Negative means no crossing, zero means a tangent, positive
				// means two crossings.
				double sq = (a2*m*m) + b2 - (c*c);
				if (sq >= 0.0D) // intersection
				{
					sq = StrictMath.sqrt(sq);
					// These are the two roots of that quadratic. The y values are y = m*x + c,
					// reduced over the same denominator: (b²c ± ab·m·sq)/(a²m² + b²). The
					// denominator is never zero while b is positive.
					double x1Int = ((-a2*m*c) + (this.a*this.b*sq))/((a2*m*m)+b2);
					double x2Int = ((-a2*m*c) - (this.a*this.b*sq))/((a2*m*m)+b2);
					double y1Int = ((b2*c) + (this.a*this.b*m*sq))/((a2*m*m)+b2);
					double y2Int = ((b2*c) - (this.a*this.b*m*sq))/((a2*m*m)+b2);
					Point2d pt1 = new Point2d(x1Int, y1Int);
					Point2d pt2 = new Point2d(x2Int, y2Int);
					// now transform these intersections back to the actual line
					EllipticalROI.transformFromEllipse(pt1, centre, this.theta);
					EllipticalROI.transformFromEllipse(pt2, centre, this.theta);
					if (sq == 0.0D) // tangential
					{
						// A tangent produces a single point. It is kept as a Marker only if its x
						// lies between the original endpoints, in either order.
						if (((pt1.x >= line.getX1()) && (pt1.x <= line.getX2())) ||
								((pt1.x >= line.getX2()) && (pt1.x <= line.getX1())))
							result.add(new Marker(pt1.x, pt1.y));
					}
					else 
					{
						// order the points so that x1 <= x2, carrying along the y values
				        if (pt1.x > pt2.x) // then swap the points
				        {
				        	final Point2d temp = pt1;
				        	pt1 = pt2;
				        	pt2 = temp;
				        }
				        
				        // ensure the endpoints of the new line are still within the old line
				        double lineX1 = line.getX1();
				        double lineX2 = line.getX2();
				        double lineY1 = line.getY1();
				        double lineY2 = line.getY2();
				        if (lineX1 > lineX2)
				        {
				        	// swap endpoints so lineX1 <= lineX2
				        	double swap = lineX1;
				        	lineX1 = lineX2;
				        	lineX2 = swap;
				        	swap = lineY1;
				        	lineY1 = lineY2;
				        	lineY2 = swap;
				        }
				        // The intersection is clipped to the original segment by replacing an
				        // out-of-range end with the segment's own endpoint. The comparison uses x
				        // only, which is why both pairs were first sorted by increasing x.
				        if (lineX1 > pt1.x)
				        	pt1.set(lineX1, lineY1);
				        if (lineX2 < pt2.x)
				        	pt2.set(lineX2, lineY2);

				        // create a new line from the intersection points
				        if (pt1.x < pt2.x)
				        {
				        	try
							{
								// If clipping collapses or inverts the segment, nothing is added.
								// A LineROI that its constructor rejects is dropped without
								// notice.
								result.add(new LineROI(pt1.x, pt1.y, pt2.x, pt2.y));
							}
							catch (ROIException e)
							{
							}
				        }
					}
				} // sq >= 0
			} // non-vertical line
		} // LineROI
		else if (other instanceof CurvedLineROI)
		{
        	CurvedLineROI cLine = (CurvedLineROI) other;
        	Point2D[] vertices = cLine.getVertices();
        	// Each pair of consecutive vertices is treated as a straight segment, so a curve with
        	// n vertices becomes n − 1 separate line intersections. A segment that LineROI rejects
        	// is skipped.
        	for (int i = 0; i < (vertices.length-1); i++)
        	{
        		try
				{
					LineROI line = new LineROI(vertices[i].getX(),
											   vertices[i].getY(),
											   vertices[i+1].getX(),
											   vertices[i+1].getY());
					List<ROI> l = intersect(line, canceler);
					if (l.size() > 0)
						result.addAll(l);
				}
				catch (ROIException e)
				{
					// do nothing - drop this intersection
				}
        	}
		}
		else if (other instanceof SplineROI) // treat a spline the same as an IrregularROI
		{
			// The spline is replaced by a polygon and passed back into the IrregularROI branch
			// below.
			return intersect(((SplineROI)other).toIrregular(), canceler);
		}
        else if (other instanceof RectangularROI) // treat a rectangular ROI the same as an IrregularROI
        {
            return intersect(((RectangularROI)other).toIrregular(), canceler);
        }
        else if (other instanceof EllipticalROI) // treat an elliptical ROI the same as an IrregularROI
        {
        	// The other ellipse is replaced by its 180-point polygon from toIrregular, so the
        	// result is only an approximation.
        	return intersect(((EllipticalROI)other).toIrregular(), canceler);
        }
		else if (other instanceof IrregularROI || other instanceof HollowROI)
		{
			// use java.awt.geom class
			final EllipticalPolygon e = new EllipticalPolygon(this.getCentre().getX(),
															 this.getCentre().getY(),
															 this.a,
															 this.b,
															 this.theta,
															 1.0D,
															 1.0D);
			// Area performs a boolean intersection of the two outlines. Each piece of the result
			// that IrregularGeneralPath returns is added as its own ROI.
			Area area = new Area(e); // the area we are returning
			area.intersect(other.getShape()); // intersect the elliptical polygon with the other shape
			if (!area.isEmpty())
			{
				try
				{
					result.addAll(IrregularGeneralPath.getROIs(area));
				}
				catch (ROIException e1)
				{
					//do nothing; no intersection
				}
			} // !empty area
		}
		else
		{
			// Any type not handled above is reported as an error, not as an empty intersection.
			throw new InternalError("intersection with " + other.getClass().getName() + " is not implemented");
		}

		return result;
	}

	/**
	 * Indicate if this ROI is equal to another.
	 *
	 * @param other another ROI.
	 * @return true if this ROI is equal to the other.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof EllipticalROI)
		{
			EllipticalROI anEllipticalROI = (EllipticalROI)other;
			// Compares geometry exactly, with no tolerance. Colour, state, slice and annotation
			// are ignored.
			return (this.centreX == anEllipticalROI.centreX) &&
					(this.centreY == anEllipticalROI.centreY) &&
					(this.a == anEllipticalROI.a) &&
					(this.b == anEllipticalROI.b) &&
					(this.theta == anEllipticalROI.theta);
		}
		else
			return false;
	}

	/**
	 * Return a hash code for the ROI.
	 *
	 * @return a hash code.
	 */
	@Override
	public int hashCode()
	{
		int result = Float.floatToIntBits((float)this.centreX);
		result = 31 * result + Float.floatToIntBits((float)this.centreY);
		result = 31 * result + Float.floatToIntBits((float)this.a);
		result = 31 * result + Float.floatToIntBits((float)this.b);
		result = 31 * result + Float.floatToIntBits((float)this.theta);
		return result;
	}

	/**
	 * Set this ROI's geometry to the same as the given ROI.
	 * Note the user colour is not copied.
	 *
	 * @param source an ROI to copy the geometry from.
	 */
	@Override
	public void set(ROI source)
	{
		// this will throw a ClassCastException if it's not an EllipticalROI.
		if (source instanceof EllipticalROI)
		{
			EllipticalROI source2 = (EllipticalROI) source;
			// Marks the cache before changing geometry. Colour, state and slice are left as they
			// are.
			super.move(); // update cache time
			this.centreX = source2.centreX;
			this.centreY = source2.centreY;
			this.a = source2.a;
			this.b = source2.b;
			this.theta = source2.theta;
		}
		else
			throw new ClassCastException("cannot set the geometry of an " + this.getClass().getSimpleName() + " ROI from a " + source.getClass().getSimpleName() + " ROI");

	}

	/**
	 * Make and return a complete copy of this ROI but do not add it to a frame.
	 *
	 * @return a copy of this ROI.
	 */
	@Override
	public ROI getCopy()
	{
		EllipticalROI copy = null;
		try
		{
			// The copy's state is reset to NORMAL, while the annotation and slice are carried
			// over.
			copy = new EllipticalROI(this.centreX,
									 this.centreY,
									 this.a,
									 this.b,
									 this.theta,
									 this.getUserColour(),
									 ROIState.NORMAL);
			copy.setAnnotation(this.getAnnotation());
			copy.setSlice(this.getSlice());
		}
		catch (ROIException e)
		{
			throw new InternalError("EllipticalROI.getCopy(): " + e.getMessage());
		}

		return copy;
	}

	/**
	 * Clone this ROI.
	 *
	 * @return a clone of this ROI.
	 */
	@Override
	public EllipticalROI clone()
	{
		EllipticalROI clone;

		clone = (EllipticalROI) super.clone();

		return clone;
	}

	/**
	 * Returns a String describing the ROI for debugging.
	 */
	@Override
	public String toString()
	{
		return getDescription() + " at (" + this.centreX + ", " + this.centreY + "), size=" + this.a + " X " + this.b + ", theta=" + this.theta;
	}

	/**
	 * Return String that describes the ROI.
	 *
	 * @return the description.
	 */
	@Override
	public String getDescription()
	{
		return getName();
	}

	/**
	 * Return String that identifies ROIs of this class to the user.
	 *
	 * @return the String.
	 */
	public static String getName()
	{
		return ELLIPTICAL_DESCRIPTION;
	}

	/**
	 * Get point on this ROI near which to draw annotation for this ROI.
	 */
	@Override
	Anchor getAnnotationAnchor()
	{
		return Anchor.CENTRE; // this will be calculated from some feature of the ROI, e.g. its centre point
	}

	/**
	 * Get margins to use for annotation.
	 */
	@Override
	Insets getAnnotationMargins()
	{
		return ANNOTATION_INSETS;
	}

	/**
	 * Return an icon for buttons and menu items, coloured to show the shape of the ROI.
	 *
	 * @return an Icon.
	 */
	public static Icon getButtonIcon()
	{
		return ICON;
	}

	/**
	 * Transform a point so that a transform to this ellipse's axes can be done straightforwardly.
	 */
	private static void transformToEllipse(final Point2d point, final Point2d origin, final double theta)
	{
		// This changes point in place. It first subtracts the ellipse centre, then rotates by
		// −theta so that the a axis lies along +x. Example: with theta = π/2, the relative point
		// (0, 1) becomes (1, 0). Undo it with transformFromEllipse, using the same origin and
		// theta.
		point.sub(origin); // move to ellipse's coordinate system (coordinates relative to origin)
		// now rotate the points clock-wise about the origin so the ellipse axes are aligned with x- and y-axes
		final double ST = StrictMath.sin(-theta);
		final double CT = StrictMath.cos(-theta);
		point.set((point.x * CT) - (point.y * ST), (point.x * ST) + (point.y * CT));
	}

	/**
	 * Transform a point so that a point that has been transformed to an ellipse's origin by {@link #transformToEllipse(Point2d, Point2d, double)}
	 * can be transformed back to the absolute axes from its ellipse-axes coordinates.
	 */
	private static void transformFromEllipse(final Point2d point, final Point2d origin, final double theta)
	{
		// This is the inverse of transformToEllipse: rotate by +theta, then add the origin back.
		// If the order were swapped, the rotation would happen about the wrong point.
		final double ST = StrictMath.sin(theta);
		final double CT = StrictMath.cos(theta);
		final double newX = (point.x * CT) - (point.y * ST);
		final double newY = (point.x * ST) + (point.y * CT);
		point.set(newX + origin.x, newY + origin.y); // move back to pixel coordinate system (coordinates relative to absolute origin)
	}

} // class EllipticalROI
