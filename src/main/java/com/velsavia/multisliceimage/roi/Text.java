package com.velsavia.multisliceimage.roi;

import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3f;

/**
 * Class to draw text on an image.
 * <p>
 * Supports labelling with text. A newly created Text has
 * an empty annotation.
 */
public class Text extends Marker
{
	/**
	 * The description for this ROI type.
	 */
	private final static String TEXT_DESCRIPTION = "Text";

	/** 
	 * The name of the resource that contains the scalable icon for this ROI.
	 */
	private static final String TEXT_RESOURCE_NAME = "svg/Text.svg";

	/**
	 * The icon for this type of ROI.
	 */
	private static final Icon ICON = SVG.getIcon(Text.class, TEXT_RESOURCE_NAME, 20, 20);

	/**
	 * Constructor for copying.
	 */
	Text()
	{
		super();
	} // constructor

	/**
	 * Constructs a Text given a Point for its start position.
	 *
	 * @param startPoint the start position of the Text in mm.
	 */
	public Text(final Point2D.Double startPoint)
	{
		super(startPoint);
	} // constructor

	/**
	 * Constructs a Text given a start point.
	 *
	 * @param x x-coordinate of the centre of the Text in mm.
	 * @param y y-coordinate of the centre of the Text in mm.
	 */
	public Text(double x,
				double y)
	{
		super(x, y);
	} // constructor

	/**
	 * Constructs a Text given a start point and a state.
	 *
	 * @param x     x-coordinate of the centre of the text in mm.
	 * @param y     y-coordinate of the centre of the text in mm.
	 * @param state the ROI state.
	 */
	public Text(double x,
				double y,
				final ROIState state)
	{
		super(x, y, state);
	} // constructor	

	/**
	 * Returns the type of screen interaction required to create this ROI with the mouse.
	 *
	 * @return the interaction type required to create a Text.
	 */
	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK_TYPE;
	} // getCreateInteractionType()

	/**
	 * Gets an instance of this ROI, given a start point in pixels, and the image parameters.
	 * <p>
	 * The ROI is snapped to a pixel if the value of snapToPixel is true. The pixel dimensions
	 * (in <b>mm</b>) are used to convert from pixels to mm.
	 *
	 * @param startPoint  the start point in pixels.
	 * @param snapToPixel true if the start position should be "snapped" to a pixel grid.
	 * @param nCols       the number of columns in the image.
	 * @param nRows       the number of rows in the image.
	 * @param pixelXSize  the x-dimension of a pixel in <b>mm</b>.
	 * @param pixelYSize  the y-dimension of a pixel in <b>mm</b>.
	 * @param colour      a colour (as a byte to use when drawing).
	 * @param state       the ROI state.
	 */
	public static ROI getInstance(Point2D startPoint,
								  boolean snapToPixel,
								  final int nCols,
								  final int nRows,
								  final float pixelXSize,
								  final float pixelYSize,
								  final byte colour,
								  final ROIState state)
	{
		if (snapToPixel)
		{
			// Moves the point to the centre of the pixel it falls in, e.g. (3.7, 10.2) becomes
			// (3.5, 10.5), so a snapped Text always sits mid-pixel.
			startPoint.setLocation(StrictMath.floor(startPoint.getX()) + 0.5,
					StrictMath.floor(startPoint.getY()) + 0.5);
		} // if

		// convert to mm...
		final double xStartPos = pixPosToMm(startPoint.getX(), nCols, pixelXSize);
		final double yStartPos = pixPosToMm(startPoint.getY(), nRows, pixelYSize);

		// create the ROI...
		Text ROI = new Text(xStartPos, yStartPos);
		ROI.setUserColour(colour); // set the colour
		ROI.setState(state);
		// A new Text starts with an empty annotation rather than null, as the class description
		// promises.
		ROI.setAnnotation("");
		return ROI;
	} // getInstance()

	/**
	 * A Text has no area to intersect with, so the result is always an empty list that the caller
	 * may add to.
	 */
	@Override
	public List<ROI> intersect(ROI roi, IndeterminateProgressMonitor progressMonitor)
	{
		return new LinkedList<>(); // no intersection
	} // intersect() method

	/**
	 * Draws the ROI onto a graphics context in a given image display component.
	 *
	 * @param g               the graphics to draw the ROI on.
	 * @param displayedRegion the region of the image that is currently being displayed.
	 * @param vpWidth         the width of the viewport on which the ROI is being drawn.
	 * @param vpHeight        the height of the viewport on which the ROI is being drawn.
	 * @param vpXOffset       the x-offset of the image in the viewport (e.g. to centre the image).
	 * @param vpYOffset       the y-offset of the image in the viewport (e.g. to centre the image).
	 * @param nImageCols      the number of columns in the image being viewed.
	 * @param nImageRows      the number of rows in the image being viewed.
	 * @param xpixelSize      the x-dimension of a voxel (in mm).
	 * @param ypixelSize      the y-dimension of a voxel (in mm).
	 * @param interactionInProgress true if an interaction with the ROI is in progress (e.g. create, move, resize).
	 */
	@Override
	public synchronized boolean draw(Graphics g,
									 final Rectangle displayedRegion,
									 final int vpWidth,
									 final int vpHeight,
									 final int vpXOffset,
									 final int vpYOffset,
									 final int nImageCols,
									 final int nImageRows,
									 final float xpixelSize,
									 final float ypixelSize,
									 final boolean interactionInProgress)
	{
		// Cleared first so that the hit area always comes from this draw's font size and zoom;
		// until a draw sets it, selectDeselect cannot select this ROI.
		this.setDisplayedRoiArea((Area) null);
		// work out zoom factors from image to viewport
		final double xFactor = vpWidth / displayedRegion.getWidth();
		final double yFactor = vpHeight / displayedRegion.getHeight();

		// convert to pixels
		final Point2D origin = new Point2D.Double(mmPosToPix(point.getX(),
				xpixelSize, nImageCols),
				mmPosToPix(point.getY(),
						ypixelSize, nImageRows));

		// compute viewport co-ordinates
		final int vpX = vpXOffset + (int) StrictMath.round((origin.getX() - displayedRegion.getX()) * xFactor);
		// Image-to-viewport mapping, e.g. a 256-pixel-wide region shown in a 512-pixel viewport
		// gives xFactor 2.0, so pixel x 100.5 with region x 0 and offset 10 lands at vpX 10 + 201
		// = 211.
		final int vpY = vpYOffset + (int) StrictMath.round((origin.getY() - displayedRegion.getY()) * yFactor);

		// draw the text on it:		
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(this.getColor()); // set the colour
		g2.setStroke(UIScaling.SCALED_BASIC_STROKE); // set line width
		g2.setFont(g2.getFont().deriveFont(ROI.getDesignTextFontSize() * UIScaling.getUIScale())); // set font size

		final FontMetrics fontMetrics = g2.getFontMetrics();

		// A null annotation is replaced by an empty one so the text can be measured; the box then
		// covers only the handle padding.
		if (this.getAnnotation() == null)
			this.setAnnotation("");

		Rectangle2D bounds = fontMetrics.getStringBounds(this.getAnnotation(), g);
		// The box is widened and heightened by one large handle size, so after centring the text
		// has half a handle of padding on each side.
		bounds.setRect(bounds.getX(), bounds.getY(), bounds.getWidth() + Handle.SIZE_LARGE, bounds.getHeight() + +Handle.SIZE_LARGE);
		// The cast binds before the division, so the half-width is integer: a 41.6-pixel width
		// becomes 41 and then 20, centring the box on the anchor point.
		int startX = vpX - (int) bounds.getWidth() / 2;
		int startY = vpY - (int) bounds.getHeight() / 2;
		// The box becomes the hit area in every state, not only when editable, so a Text can be
		// clicked whatever its state.
		setDisplayedRoiArea(new ROIArea(new Rectangle2D.Float(startX, startY, (float) bounds.getWidth(),
				(float) bounds.getHeight())));
		// The outline and the four corner handles are drawn only when editable; the handles are
		// rebuilt on every draw to follow the current box.
		if (getState() == ROIState.EDITABLE)
		{
			g2.setColor(Handle.getColor());
			g2.drawLine(startX, startY, startX + (int) bounds.getWidth(), startY);
			g2.drawLine(startX + (int) bounds.getWidth(), startY, startX + (int) bounds.getWidth(),
					startY + (int) bounds.getHeight());
			g2.drawLine(startX + (int) bounds.getWidth() , startY + (int) bounds.getHeight(), startX, startY + (int) bounds.getHeight());
			g2.drawLine(startX, startY + (int) bounds.getHeight(), startX, startY);
			this.handles = new Handle[4];
			this.handles[0] = new CentreHandle(startX, startY, Handle.SIZE_LARGE);
			this.handles[1] = new CentreHandle(startX + (int) bounds.getWidth(), startY, Handle.SIZE_LARGE);
			this.handles[2] = new CentreHandle(startX, startY + (int) bounds.getHeight(), Handle.SIZE_LARGE);
			this.handles[3] = new CentreHandle(startX + (int) bounds.getWidth(), startY + (int) bounds.getHeight(), Handle.SIZE_LARGE);
			drawHandles(g);
		} // if

		// The text is drawn last so it sits on top of the outline and handles.
		drawAnnotation(g, vpX, vpY);

		return true;
	} // draw() method

	/**
	 * Text is not shown in orthogonal views.
	 */
	@Override
	public void drawInOrthoView(Image ortho_img,
			Point3f pos,
			Transform3D transform,
			int imNCols,
			int imNRows,
			int imNSlices,
			float xPixelSize,
			float yPixelSize,
			boolean is2D)
	{
		// do nothing
	} // drawInOrthoView() method

	/**
	 * Selects or deselects the ROI.
	 * <p>
	 * If the viewport point is inside the displayed area of the ROI, the selection is changed.
	 * A deleted ROI is only considered if includeDeleted is true; otherwise a deleted ROI that is
	 * selected becomes deselected.
	 *
	 * @param p               a viewport point.
	 * @param addToSelection  if true, add the ROI to the selection, if false, unselect all other ROIs other than this one.
	 * @param includeDeleted  include deleted ROIs in the selection.
	 * @param xpixelSize      passed on to changeSelection.
	 * @return true if the selection state of this ROI was changed.
	 */
	@Override
	public boolean selectDeselect(final Point p,
								  final boolean addToSelection,
								  final boolean includeDeleted,
								  final int xpixelSize)
	{
		// When deleted ROIs are excluded, a deleted ROI that is still selected is deselected and
		// reported as changed, whatever the point is.
		if ((this.getState() == ROIState.DELETED ||
				this.getState() == ROIState.DELETED_SELECTED) && !includeDeleted)
		{
			// keep this ROI out of selection if not including deleted ROIs
			if (this.getState() == ROIState.DELETED_SELECTED)
			{
				this.setState(ROIState.DELETED);
				return true;
			} // if
			return false;
		} // if
		if (p == null)
			return false;
		if (this.getDisplayedRoiArea() == null)
		{
			return false;
		} // if
		// Hit-testing uses the bounding rectangle of the box set by the last draw, in viewport
		// coordinates.
		if (this.getDisplayedRoiArea().getBounds().contains(p))
		{
			changeSelection(addToSelection, xpixelSize);
			return true;
		}
		return false;
	} // selectDeselect() method

	/**
	 * Returns the colour to use for drawing this ROI.
	 */
	@Override
	public Color getColor()
	{
		// A user colour of 0 on a ROI that is not deleted means the global text colour; otherwise
		// the state decides the colour.
		if ((this.getUserColour() == 0) && !this.isDeleted())
		{
			return ROI.getTextColor();
		} // if
		else
			return this.getState().getDrawColor(this.userColour);
	} // getColor() method

	/**
	 * Dilate a ROI by a distance.
	 * <p>
	 * A Text is not dilated; the result is a list containing a copy of this ROI.
	 *
	 * @param distance the distance in mm by which to dilate the ROI.
	 * @return a list containing a clone of this ROI.
	 */
	@Override
	public List<ROI> dilate(final double distance,
							final AtomicInteger progress,
							final CancellableThread.Flag flag)
	{
		// The distance, progress and flag are not used; the result always holds exactly one clone.
		List<ROI> dilated = new LinkedList<>();
		dilated.add(this.clone());
		return dilated;
	} // dilate() method

	/**
	 * Returns a dialog for creating a Text.
	 */
	public static ROICreateDialog getCreateDialog(CanAddROIToFrame frame)
	{
		return new TextCreateDialog(frame);
	} // getCreateDialog() method

	@Override
	public int hashCode()
	{
		return super.hashCode();
	} // hashCode() method

	/**
	 * A method to return a copy of the ROI.
	 *
	 * @return a copy of the ROI.
	 */
	@Override
	public ROI getCopy()
	{
		// The copy starts in the NORMAL state and carries over only the position, annotation, user
		// colour and slice.
		Text text = new Text(point.getX(), point.getY(), ROIState.NORMAL);
		text.setAnnotation(this.getAnnotation());
		text.setUserColour(this.getUserColour());
		text.setSlice(this.getSlice());
		return text;
	} // getCopy()

	/**
	 * Gets the longer description ROI type.
	 *
	 * @see #getName()
	 */
	@Override
	public String getDescription()
	{
		return getName();
	} // getDescription()

	/**
	 * Gets the ROI type description.
	 *
	 * @see #getDescription()
	 */
	public static String getName()
	{
		return TEXT_DESCRIPTION;
	} // getName()	

	@Override
	Anchor getAnnotationAnchor()
	{
		// A centre anchor with no margins centres the annotation on the point, matching the
		// centred box drawn above.
		return Anchor.CENTRE;
	} // getAnnotationAnchor()

	@Override
	Insets getAnnotationMargins()
	{
		return ComponentUtils.NULL_INSETS;
	} // getAnnotationMargins()
	
	/**
	 * Gets the icon for use on a button.
	 *
	 * @return the icon for use on a button.
	 */
	public static Icon getButtonIcon()
	{
		return ICON;
	} // getButtonIcon() method

	@Override
	public Text clone()
	{
		return (Text) super.clone();
	} // clone()

} // class Text
