package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;
import com.velsavia.image.InvalidColourMappingException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

import org.jogamp.vecmath.Point3d;

/**
 * The panel for the coronal, axial and sagittal projections of a three-dimensional image.
 */
final class ThreePlanePanel extends JPanel
{
	/**
	 * Angles are stored as float, so the exact comparisons against these constants in
	 * paintComponent need the same float rounding as the stored angles.
	 */
	private final static float PI = (float)Math.PI;
	private final static float HALF_PI = (float)Math.PI / 2.0F;
	private final static float QUARTER_PI = (float)Math.PI / 4.0F;

	/**
	 * The Cuboid that holds the viewable slices.
	 */
	private Cuboid cuboid = null;
	/**
	 * The front slice.
	 */
	private ViewableSlice frontSlice = null;
	/**
	 * The side slice.
	 */
	private ViewableSlice sideSlice = null;
	/**
	 * The top slice.
	 */
	private ViewableSlice topSlice = null;

	/**
	 * The preferred width of the panel.
	 */
	private int preferredWidth = MPRPanel.defaultScaledWidth();

	/**
	 * The preferred height of the panel.
	 */
	private int preferredHeight = MPRPanel.defaultScaledHeight();

	/**
	 * Main display frame.
	 */
	private final ImageDisplayFrame displayFrame;

	/**
	 * The MPR Frame containing this panel.
	 */
	private final MPRFrame mprFrame;

	/**
	 * The rotation around the vertical axis, in radians.
	 */
	private float rotation = QUARTER_PI;
	/**
	 * The rotation around the horizontal axis, in radians.
	 */
	private float elevation = QUARTER_PI;

	/**
	 * MPR Panel constructor.
	 *
	 * @param displayFrame the main display frame.
	 * @param mprFrame     the MPRFrame that contains this panel.
	 */
	ThreePlanePanel(final ImageDisplayFrame displayFrame,
					final MPRFrame mprFrame)
	{
		// Uses the default MPR panel size as the preferred size.
		this(displayFrame, mprFrame, MPRPanel.defaultScaledWidth(), MPRPanel.defaultScaledHeight());
	}

	/**
	 * MPR Panel constructor.
	 *
	 * @param displayFrame    the main display frame.
	 * @param mprFrame        the MPRFrame that contains this panel.
	 * @param preferredWidth  the preferred width of the panel.
	 * @param preferredHeight the preferred height of the panel.
	 */
	ThreePlanePanel(final ImageDisplayFrame displayFrame,
					final MPRFrame mprFrame,
					final int preferredWidth,
					final int preferredHeight)
	{
		super();
		this.displayFrame = displayFrame;
		this.mprFrame = mprFrame;
		this.preferredWidth = preferredWidth;
		this.preferredHeight = preferredHeight;
		this.setBackground(MPRPanel.backgroundColour);
		this.setOpaque(true);

		// A press records the drag anchor and each drag then rotates the view, so both listeners
		// are needed.
		this.addMouseListener(new MouseRotateMouseListener());
		this.addMouseMotionListener(new MouseRotateDragListener());

		this.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}

	public void clearStatus()
	{
		mprFrame.showStatus();
	}

	public void showStatus(String status)
	{
		mprFrame.showStatus(status);
	}

	/**
	 * Null until the first mouse press; mouseDragged reads it without a null check, relying on
	 * Swing delivering a press before any drag.
	 */
	Point lastDragPoint = null;

	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(this.preferredWidth, this.preferredHeight);
	}

	@Override
	public void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);

		Dimension size = this.getSize();
		int width = (int)size.getWidth();
		int height = (int)size.getHeight();
		Graphics2D g2 = (Graphics2D)graphics;

		try
		{
			// Until setSlices is called, or after clearSlices, only the background is painted.
			if (this.frontSlice != null && this.sideSlice != null && this.topSlice != null)
			{
				g2.setColor(Color.BLACK);
				g2.fillRect(0, 0, width, height);
				// work out the real-world co-ordinates of the centre of each of the image corners
				// corners are numbered in the order: 
				// 1: top-left
				// 2: top-right
				// 3: bottom-right
				// 4: bottom-left
				Point2D p1 = new Point2D.Float();
				Point2D p2 = new Point2D.Float();
				Point2D p3 = new Point2D.Float();
				Point2D p4 = new Point2D.Float();

				// Maps world units to panel pixels so the whole cuboid diagonal fits the shorter
				// side of the panel.
				float scale = computeScale();
				Point3d[] r =
						new Point3d[]
								{
										new Point3d(this.cuboid.getPixelXSize(), 0, 0),        // x-axis
										new Point3d(0, this.cuboid.getPixelYSize(), 0),        // y-axis
										new Point3d(0, 0, this.cuboid.getPixelZSize())         // z-axis
								};
				// Each projected axis is the on-screen step for one voxel along that axis, once
				// multiplied by the scale.
				Point2D[] axes = Cuboid.projectToView(this.rotation, this.elevation, r);
				for (Point2D axis : axes) axis.setLocation(axis.getX() * scale, axis.getY() * scale);

				float xx = (float)axes[0].getX();
				float xy = (float)axes[0].getY();
				float yx = (float)axes[1].getX();
				float yy = (float)axes[1].getY();
				// The translation puts the centre of the nCols x nRows image at the panel centre.
				// For example, width 400, xx 1, yx 0 and 256 columns give 0.5 * (400 - 256) = 72,
				// so the image spans x from 72 to 328.
				float xTrans = 0.5F * ((float)width - xx * (float)cuboid.getNCols() - yx * (float)cuboid.getNRows());
				float yTrans = 0.5F * ((float)height - xy * (float)cuboid.getNCols() - yy * (float)cuboid.getNRows());
				AffineTransform a = new AffineTransform(xx, xy, yx, yy,
														xTrans, yTrans);
				p1.setLocation(0.0, 0.0);
				p2.setLocation(this.cuboid.getNCols(), 0.0);
				p3.setLocation(this.cuboid.getNCols(), this.cuboid.getNRows());
				p4.setLocation(0.0, this.cuboid.getNRows());

				a.transform(p1, p1);
				a.transform(p2, p2);
				a.transform(p3, p3);
				a.transform(p4, p4);
				Polygon fovPolygon = new Polygon();
				fovPolygon.addPoint((int)Math.round(p1.getX()), (int)Math.round(p1.getY()));
				fovPolygon.addPoint((int)Math.round(p2.getX()), (int)Math.round(p2.getY()));
				fovPolygon.addPoint((int)Math.round(p3.getX()), (int)Math.round(p3.getY()));
				fovPolygon.addPoint((int)Math.round(p4.getX()), (int)Math.round(p4.getY()));
				// A zero determinant means the front plane is seen edge-on; the image is not
				// drawn, but its outline still is.
				if (a.getDeterminant() != 0.0)
				{
					g2.setClip(new Area(fovPolygon));
					g2.drawImage(this.frontSlice.getBufferedImage(false, this.displayFrame.complexMode),
								 a,
								 null);
				}
				// Antialiasing is switched on after the front image is drawn, so the outlines,
				// lines and later images are all drawn with it.
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(MPRPanel.fovColour);
				g2.draw(fovPolygon);

				// draw the centre lines
				p1.setLocation(0.0, (float)this.cuboid.getNRows() / 2.0F);
				p2.setLocation((float)this.cuboid.getNCols(), (float)this.cuboid.getNRows() / 2.0F);

				a.transform(p1, p1);
				a.transform(p2, p2);
				Line2D.Float vLine = new Line2D.Float(p1, p2);
				g2.setColor(MPRPanel.axisColour);
				g2.draw(vLine);
				p1.setLocation((float)this.cuboid.getNCols() / 2.0F, 0.0);
				p2.setLocation((float)this.cuboid.getNCols() / 2.0F, (float)this.cuboid.getNRows());

				a.transform(p1, p1);
				a.transform(p2, p2);
				Line2D.Float hLine = new Line2D.Float(p1, p2);

				// find where to stop the horizontal line
				Point2D[] corners = new Point2D[4];
				corners[0] = new Point2D.Float(0.0F, (float)this.cuboid.getNRows() / 2.0F);
				corners[1] = new Point2D.Float(this.cuboid.getNCols(), (float)this.cuboid.getNRows() / 2.0F);
				float vDisplacement = (float)this.cuboid.getNRows() / 2.0F;
				// The quadrilateral covers half the front image from its centre line. It extends
				// towards the last row when the rotation is non-negative and towards the first row
				// otherwise.
				if (this.rotation < 0.0F) vDisplacement = -vDisplacement;
				corners[2] = new Point2D.Float((float)corners[1].getX(), (float)corners[1].getY() + vDisplacement);
				corners[3] = new Point2D.Float((float)corners[0].getX(), (float)corners[0].getY() + vDisplacement);
				Polygon clipPolygon = new Polygon();
				for (Point2D corner : corners)
				{
					a.transform(corner, corner);
					clipPolygon.addPoint((int)Math.round(corner.getX()), (int)Math.round(corner.getY()));
				}
				// Combining with the full panel rectangle by XOR leaves the panel minus that
				// half-image quadrilateral.
				Area displayedImage = new Area(new Rectangle(0, 0, width, height));
				displayedImage.exclusiveOr(new Area(clipPolygon));

				// find where to stop the vertical line
				corners = new Point2D[4];
				corners[0] = new Point2D.Float((float)this.cuboid.getNCols() / 2.0F, 0.0F);
				corners[1] = new Point2D.Float((float)this.cuboid.getNCols() / 2.0F, (float)this.cuboid.getNRows());
				float hDisplacement = (float)this.cuboid.getNCols() / 2.0F;
				// The half-width quadrilateral flips to the other side of the vertical centre line
				// when the rotation is outside (-PI/2, PI/2].
				if (this.rotation > HALF_PI || this.rotation <= -HALF_PI) hDisplacement = -hDisplacement;
				corners[2] = new Point2D.Float((float)corners[1].getX() + hDisplacement, (float)corners[1].getY());
				corners[3] = new Point2D.Float((float)corners[0].getX() + hDisplacement, (float)corners[0].getY());
				clipPolygon = new Polygon();
				for (Point2D corner : corners)
				{
					a.transform(corner, corner);
					clipPolygon.addPoint((int)Math.round(corner.getX()), (int)Math.round(corner.getY()));
				}

				// take out the centre square of the frame
				Polygon centreSquare = new Polygon();
				centreSquare.addPoint((int)Math.round(axes[0].getX()), (int)Math.round(axes[0].getY()));
				displayedImage.add(new Area(centreSquare));

				// work out the real-world co-ordinates of the centre of each of the image corners
				// corners are numbered in the order:
				// 1: left-near
				// 2: right-near
				// 3: right-far
				// 4: left-far
				xx = (float)axes[0].getX();
				xy = (float)axes[0].getY();
				// The z axis is negated so slice index increases in the opposite screen direction
				// from the projected z axis.
				float zx = -(float)axes[2].getX();
				float zy = -(float)axes[2].getY();
				float zTrans = 0.5F * ((float)width - xx * (float)cuboid.getNCols() - zx * (float)cuboid.getNSlices());
				float zyTrans = 0.5F * ((float)height - xy * (float)cuboid.getNCols() - zy * (float)cuboid.getNSlices());
				AffineTransform b = new AffineTransform(xx, xy, zx, zy,
														zTrans, zyTrans);
				p1.setLocation(0.0, 0.0);
				p2.setLocation(this.cuboid.getNCols(), 0.0);
				p3.setLocation(this.cuboid.getNCols(), this.cuboid.getNSlices());
				p4.setLocation(0.0, this.cuboid.getNSlices());

				b.transform(p1, p1);
				b.transform(p2, p2);
				b.transform(p3, p3);
				b.transform(p4, p4);

				Polygon sideFOVPolygon = new Polygon();
				sideFOVPolygon.addPoint((int)Math.round(p1.getX()), (int)Math.round(p1.getY()));
				sideFOVPolygon.addPoint((int)Math.round(p2.getX()), (int)Math.round(p2.getY()));
				sideFOVPolygon.addPoint((int)Math.round(p3.getX()), (int)Math.round(p3.getY()));
				sideFOVPolygon.addPoint((int)Math.round(p4.getX()), (int)Math.round(p4.getY()));
				// setElevation clamps to exactly plus or minus HALF_PI, so the elevation equality
				// cases can actually occur.
				if ((this.elevation < HALF_PI && this.elevation > -HALF_PI) &&
					(this.rotation != 0.0F && this.rotation != PI))
				{
					// only place the slice in the side plane if it is not degenerate
					Area overlapArea = new Area(displayedImage);
					overlapArea.intersect(new Area(sideFOVPolygon));
					g2.setClip(overlapArea);
					g2.drawImage(this.sideSlice.getBufferedImage(false, this.displayFrame.complexMode), b, null);
				}
				g2.setColor(MPRPanel.fovColour);
				g2.draw(sideFOVPolygon);

				// now draw the far lines
				// work out where to stop the far horizontal line
				corners[0] = new Point2D.Float((float)this.cuboid.getNCols() / 2.0F, 0.0F);
				corners[1] = new Point2D.Float((float)this.cuboid.getNCols() / 2.0F, (float)this.cuboid.getNSlices());
				corners[2] = new Point2D.Float((float)corners[1].getX() + hDisplacement, (float)corners[1].getY());
				corners[3] = new Point2D.Float((float)corners[0].getX() + hDisplacement, (float)corners[0].getY());
				// This starts from the vertical-line quadrilateral in front-plane coordinates and
				// is then merged with its counterpart in side-plane coordinates.
				Area displayedImage2 = new Area(clipPolygon);
				clipPolygon = new Polygon();
				for (Point2D corner : corners)
				{
					b.transform(corner, corner);
					clipPolygon.addPoint((int)Math.round(corner.getX()), (int)Math.round(corner.getY()));
				}
				displayedImage2.add(new Area(clipPolygon));

				// work out the real-world co-ordinates of the centre of each of the image corners
				// corners are numbered in the order:
				// 1: right-near
				// 2: right-far
				// 3: left-far
				// 4: left-near
				float basisAx = -(float)axes[2].getX();
				float basisAy = -(float)axes[2].getY();
				float basisBx = (float)axes[1].getX();
				float basisBy = (float)axes[1].getY();
				float translateX = 0.5F * ((float)width - basisAx * (float)cuboid.getNSlices() - basisBx * (float)cuboid.getNRows());
				float translateY = 0.5F * ((float)height - basisAy * (float)cuboid.getNSlices() - basisBy * (float)cuboid.getNRows());
				AffineTransform c = new AffineTransform(basisAx, basisAy, basisBx, basisBy,
														translateX, translateY);
				p1.setLocation(0.0, 0.0);
				p2.setLocation(this.cuboid.getNSlices(), 0.0);
				p3.setLocation(this.cuboid.getNSlices(), this.cuboid.getNRows());
				p4.setLocation(0.0, this.cuboid.getNRows());

				c.transform(p1, p1);
				c.transform(p2, p2);
				c.transform(p3, p3);
				c.transform(p4, p4);

				Polygon topFOVPolygon = new Polygon();
				topFOVPolygon.addPoint((int)Math.round(p1.getX()), (int)Math.round(p1.getY()));
				topFOVPolygon.addPoint((int)Math.round(p2.getX()), (int)Math.round(p2.getY()));
				topFOVPolygon.addPoint((int)Math.round(p3.getX()), (int)Math.round(p3.getY()));
				topFOVPolygon.addPoint((int)Math.round(p4.getX()), (int)Math.round(p4.getY()));

				// The XOR turns the merged area into its complement within the panel, so the top
				// image is kept outside both quadrilaterals.
				displayedImage2.exclusiveOr(new Area(new Rectangle(0, 0, width, height)));

				if ((this.elevation < HALF_PI && this.elevation > -HALF_PI) &&
					(this.rotation != HALF_PI && this.rotation != -HALF_PI))
				{
					// only place the slice in the top plane if it is not degenerate
					Area overlapArea2 = new Area(displayedImage2);
					overlapArea2.intersect(new Area(topFOVPolygon));

					g2.setClip(overlapArea2);
					g2.drawImage(this.topSlice.getBufferedImage(false, this.displayFrame.complexMode), c, null);
				}
				g2.setColor(MPRPanel.fovColour);
				g2.draw(topFOVPolygon);
				p1.setLocation(0.0, (float)this.cuboid.getNRows() / 2.0F);
				p2.setLocation((float)this.cuboid.getNSlices(), (float)this.cuboid.getNRows() / 2.0F);

				c.transform(p1, p1);
				c.transform(p2, p2);
				Line2D.Float topLine = new Line2D.Float(p1, p2);
				g2.setColor(MPRPanel.axisColour);
				g2.draw(topLine);

				// The central line of the front image is drawn only outside the last side-plane
				// quadrilateral.
				Area clipArea3 = new Area(clipPolygon);
				clipArea3.exclusiveOr(new Area(new Rectangle(0, 0, width, height)));
				g2.setClip(clipArea3);
				g2.setColor(MPRPanel.axisColour);
				g2.draw(hLine);
				// The clip is reset so that later painting on this Graphics is not restricted.
				g2.setClip(null);
			}
		}
		catch (InvalidColourMappingException e)
		{
			// The clip is reset and the message is shown in the status line; painting stops
			// wherever it was thrown.
			g2.setClip(null);
			showStatus(e.getMessage());
			assert false : e.getMessage();
		}

	}

	/**
	 * Sets the slice images.
	 *
	 * @param cuboid the cuboid that provided the image slices.
	 * @param slices the slices to be displayed.
	 */
	synchronized void setSlices(Cuboid cuboid, ViewableSlice[] slices)
	{
		// The slices are taken in the order front = 0, top = 1, side = 2, so the array needs at
		// least three elements.
		this.cuboid = cuboid;
		this.frontSlice = slices[0];
		this.sideSlice = slices[2];
		this.topSlice = slices[1];
	}

	/**
	 * The rotation wraps into (-PI, PI]. For example, 3.5 becomes 3.5 - 2 * PI, about -2.78, and
	 * exactly -PI becomes PI.
	 */
	private void setRotation(float rotation)
	{
		// rotation should be in the interval (-PI, PI]
		while (rotation > PI) rotation -= 2.0F * PI;
		while (rotation <= -PI) rotation += 2.0F * PI;
		this.rotation = rotation;
		this.repaint();
	}

	/**
	 * Set the elevation angle.
	 *
	 * @param elevation the elevation angle to be used, in radians.
	 */
	final void setElevation(float elevation)
	{
		// normalise the elevation
		if (elevation > HALF_PI) elevation = HALF_PI;
		// The elevation is clamped rather than wrapped, so dragging past vertical stops at plus or
		// minus PI/2.
		if (elevation < -HALF_PI) elevation = -HALF_PI;
		this.elevation = elevation;
		this.repaint();
	}

	/**
	 * Clear (i.e. remove) slices.
	 */
	synchronized void clearSlices()
	{
		this.frontSlice = null;
		this.sideSlice = null;
		this.topSlice = null;
	}


	/**
	 * Compute the scale of the displayed images.
	 *
	 * @return the x (and y) scale to multiply the world coords to get the display coords
	 */
	float computeScale()
	{
		// Requires a cuboid to be set. For example, 256 x 256 pixels of 1 mm with 100 slices of 2
		// mm give a distance of sqrt(256^2 + 256^2 + 200^2), about 413.6; a 400 x 300 panel then
		// gives 300 / 413.6, about 0.725. A cuboid with zero extent gives an infinite result, not
		// an exception.
		int width = this.getWidth();
		int height = this.getHeight();
		// work out the distance to the furthest corner of the cuboid
		float dx = this.cuboid.getNCols() * this.cuboid.getPixelXSize();
		float dy = this.cuboid.getNRows() * this.cuboid.getPixelYSize();
		float dz = this.cuboid.getNSlices() * this.cuboid.getPixelZSize();
		float distance = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);

		// the length of the long axis when projected into the plane
		float length;
		if (width < height)
			length = width;
		else
			length = height;

		return length / distance;
	}

	final private class MouseRotateMouseListener extends MouseAdapter
	{
		public void mouseEntered(MouseEvent e)
		{
			if (ThreePlanePanel.this.cuboid != null)
				showStatus("Click to rotate the cuboid");
			else
				clearStatus();
		}

		public void mouseExited(MouseEvent e)
		{
			clearStatus();
		}

		public void mousePressed(final MouseEvent e)
		{
			// This is the drag anchor; each drag measures its motion from here.
			lastDragPoint = e.getPoint();
		}
	}

	final private class MouseRotateDragListener extends MouseMotionAdapter
	{

		// this routine is called if the user drags the mouse over the image
		public void mouseDragged(MouseEvent e)
		{
			if (cuboid != null)
			{
				Point p = e.getPoint();

				float deltaX = lastDragPoint.x - p.x;
				float deltaY = lastDragPoint.y - p.y;

				// Dragging across the full panel width changes the rotation by 2 PI and across the
				// full height changes the elevation by PI. Moving right increases the rotation and
				// moving down decreases the elevation.
				setRotation(rotation - (float)(deltaX * 2f * Math.PI / getWidth()));
				setElevation(elevation + (float)(deltaY * Math.PI / getHeight()));
				// The anchor moves with the mouse so each event applies only the motion since the
				// previous one.
				lastDragPoint = e.getPoint();
			}
		}

	}

	float getRotation()
	{
		return this.rotation;
	}

	float getElevation()
	{
		return this.elevation;
	}

}
