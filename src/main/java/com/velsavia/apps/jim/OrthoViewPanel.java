package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

/**
 * A JPanel for storing a ViewableSlice.
 */
@SuppressWarnings("serial")
final class OrthoViewPanel extends JPanel
{
	// Constants
	private static final int DEFAULT_WIDTH = 384;               // default panel width in pixels
	private static final int DEFAULT_HEIGHT = 256;              // default panel height in pixels
	/**
	 * Default size is scaled by the UI scaling factor so the panel keeps its proportion on
	 * high-DPI screens.
	 */
	private static final int scaledDefaultWidth = UIScaling.scaleInt(DEFAULT_WIDTH);
	private static final int scaledDefaultHeight = UIScaling.scaleInt(DEFAULT_HEIGHT);
	private static final Color DEFAULT_BACKGROUND = Color.black; // background colour

	/**
	 * Drawing the same cursor twice in XOR mode with this colour restores the pixels underneath.
	 */
	static final Color xorColor = Color.blue;  // used to erase the cursor

	// Private data
	private ImageDisplayFrame displayFrame = null;     // the parent frame
	private final int panelWidth;                      // the panel width in pixels
	private final int panelHeight;                     // the panel height in pixels
	private Color backgroundColor = DEFAULT_BACKGROUND;    // the current background colour

	private ViewableSlice viewableSlice = null;           // the slice to display in the panel.
	private ViewableSlice[] overlaySlices = null;         // the collection of overlay objects

	/**
	 * Kept between paints and reused while the on-screen image size stays the same.
	 */
	private Overlay overlay = null;  // the Overlay object holding ROIs

	private float scaleX;              // pixel width scaling factor relative to slice
	private float scaleY;              // pixel height scaling factor relative to slice
	private float cursorX;         // the x-position of the cursor in image coords
	private float cursorY;         // the y-position of the cursor in image coords
	private Transform3D transform;         // the current transformation from image coordinates to anatomical coordinates
	private boolean showROIs;             // show ROIs on screen
	private boolean showROILabels;             // show ROI labels on screen
	private boolean showOverlay;               // show the overlay image on screen

	/**
	 * Basic constructor.
	 *
	 * @param displayFrame the parent frame.
	 */
	OrthoViewPanel(ImageDisplayFrame displayFrame)
	{
		this(displayFrame, scaledDefaultWidth, scaledDefaultHeight);
	}

	/**
	 * Constructor specifying panel size.
	 *
	 * @param displayFrame the parent frame.
	 * @param panelWidth  the panel width in pixels.
	 * @param panelHeight the panel height in pixels.
	 */
	OrthoViewPanel(ImageDisplayFrame displayFrame, int panelWidth, int panelHeight)
	{
		this(displayFrame, panelWidth, panelHeight, DEFAULT_BACKGROUND);
	}

	/**
	 * Constructor specifying panel size and background colour.
	 *
	 * @param displayFrame    the parent frame.
	 * @param panelWidth     the panel width in pixels.
	 * @param panelHeight    the panel height in pixels.
	 * @param backgroundColor the background colour of the panel.
	 */
	OrthoViewPanel(ImageDisplayFrame displayFrame, int panelWidth, int panelHeight, Color backgroundColor)
	{
		super();
		this.displayFrame = displayFrame;
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
		this.backgroundColor = backgroundColor;
		this.setBackground(this.backgroundColor);
		this.setOpaque(true);

		this.addMouseListener(new OrthoViewPanel$OrthoViewMouseListener(this));
		this.addMouseMotionListener(new OrthoViewPanel$OrthoViewMouseMotionListener(this));
	}

	/**
	 * This method sets the image to display on the screen.
	 *
	 * @param viewableSlice   the viewable image slice.
	 * @param overlaySlices   the corresponding overlay slices.
	 * @param Xscalefactor    the amount to scale the slice size by in the x-direction.
	 * @param Yscalefactor    the amount to scale the slice size by in the y-direction.
	 * @param cursorPointX     the x-position of the cursor in image coords.
	 * @param cursorPointY     the y-position of the cursor in image coords.
	 * @param transform       the transformation from image coordinates to anatomical coordinates.
	 * @param showROIs         show ROIs on screen
	 * @param showROILabels    show ROI labels on screen
	 * @param showOverlay      show the overlay image on screen
	 * @param backgroundColor the background colour of the panel.
	 */
	synchronized void setImage(ViewableSlice viewableSlice, ViewableSlice[] overlaySlices, float Xscalefactor, float Yscalefactor, float cursorPointX, float cursorPointY, Transform3D transform, boolean showROIs, boolean showROILabels, boolean showOverlay, Color backgroundColor)
	{
		// Synchronized with the painting block, so a paint never sees a half-updated set of
		// fields. This method does not itself trigger a repaint.
		this.viewableSlice = viewableSlice;
		this.overlaySlices = overlaySlices;
		this.scaleX = Xscalefactor;
		this.scaleY = Yscalefactor;
		this.cursorX = cursorPointX;
		this.cursorY = cursorPointY;
		this.transform = transform;
		this.showROIs = showROIs;
		this.showROILabels = showROILabels;
		this.showOverlay = showOverlay;
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Clears the current slice, overlays and transformation.
	 */
	synchronized void clearImage()
	{
		this.viewableSlice = null;
		this.overlaySlices = null;
		this.overlay = null;
		this.transform = null;
		this.backgroundColor = DEFAULT_BACKGROUND;
	}

	/**
	 * Gets the preferred size of the panel.
	 *
	 * @return the preferred size of the panel.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(panelWidth, panelHeight);
	}

	/**
	 * This method renders the image and the cursor on the image.
	 * It scales the image to display it as optimally as possible within the given space.
	 *
	 * @param g graphics context.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		Dimension panelSize = this.getSize();
		final int panelWidth = (int) panelSize.getWidth();
		final int panelHeight = (int) panelSize.getHeight();
		g.setColor(this.backgroundColor);
		g.fillRect(0, 0, panelWidth, panelHeight);
		if (this.viewableSlice != null)
		{
			synchronized (this)
			{
				if (this.viewableSlice == null)
					return;
				final Graphics2D g2d = (Graphics2D) g;    // top-level graphics context

				// calculate scaling transformation for image
				final int sliceWidth = this.viewableSlice.width;
				final int sliceHeight = this.viewableSlice.height;

				// Fits the image to the panel while keeping its aspect. A 128x64 slice in a
				// 384x256 panel gives factors 3 and 4; the smaller, 3, gives 384x192, centred with
				// imageY0 32.
				final float scaledSliceWidth = this.scaleX * sliceWidth;
				final float scaledSliceHeight = this.scaleY * sliceHeight;
				final double widthScaleFactor = panelWidth / scaledSliceWidth;
				final double heightScaleFactor = panelHeight / scaledSliceHeight;
				final double scaleFactor;
				if (widthScaleFactor < heightScaleFactor)
					scaleFactor = widthScaleFactor;
				else
					scaleFactor = heightScaleFactor;
				final int scaledWidth = (int) Math.round(scaleFactor * scaledSliceWidth);  // round to nearest pixel
				final int scaledHeight = (int) Math.round(scaleFactor * scaledSliceHeight);  // round to nearest pixel
				final int imageX0 = (panelWidth - scaledWidth) / 2;
				final int imageY0 = (panelHeight - scaledHeight) / 2;

				// A collapsed panel gives a zero size, and then nothing, not even the cursor, is
				// drawn.
				if ((scaledWidth > 0) && (scaledHeight > 0))
				{ // if zoomed image has some pixels
					// draw the image
					boolean interpolate = this.displayFrame.orthogonalViewsDialog.isInterpolated();
					// The previous hint is put back after the image is drawn, so later painting
					// uses the caller's setting.
					Object oldRenderingHint = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
					if (interpolate)
					{
						g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, this.displayFrame.interpolationButton.getRenderingInterpolationType().getRenderingHint());
					}
					try
					{
						if (interpolate)
						{
							g2d.drawImage(this.viewableSlice.getBufferedImage(interpolate, this.displayFrame.complexMode),
										  imageX0, imageY0, imageX0 + scaledWidth, imageY0 + scaledHeight,
										  0, 0, 2 * this.viewableSlice.width, 2 * this.viewableSlice.height,
										  this);

							// paint overlay images
							if (this.overlaySlices != null)
								for (int i = 0; i < this.overlaySlices.length; i++)
									if (this.overlaySlices[i] != null)
									{
										g2d.drawImage(this.overlaySlices[i].getBufferedImage(interpolate, ComplexMode.DEFAULT_COMPLEX_MODE),
													  imageX0, imageY0, imageX0 + scaledWidth, imageY0 + scaledHeight,
													  0, 0, 2 * this.viewableSlice.width, 2 * this.viewableSlice.height,
													  this);
									}
						}
						else
						{
							g2d.drawImage(this.viewableSlice.getBufferedImage(interpolate, this.displayFrame.complexMode),
										  imageX0, imageY0, imageX0 + scaledWidth, imageY0 + scaledHeight,
										  0, 0, this.viewableSlice.width, this.viewableSlice.height,
										  this);

							// paint overlay images
							if (this.overlaySlices != null)
								for (int i = 0; i < this.overlaySlices.length; i++)
									if (this.overlaySlices[i] != null)
									{
										g2d.drawImage(this.overlaySlices[i].getBufferedImage(interpolate, ComplexMode.DEFAULT_COMPLEX_MODE),
													  imageX0, imageY0, imageX0 + scaledWidth, imageY0 + scaledHeight,
													  0, 0, this.viewableSlice.width, this.viewableSlice.height,
													  this);
									}
						}
					} catch (InvalidColourMappingException e)
					{
						// Only an assertion. With assertions off, the exception is ignored and
						// painting goes on to the ROIs and cursor.
						assert false : e.getMessage();
					}
					if (oldRenderingHint != null)
						g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldRenderingHint);

					// draw ROIs
					if (this.showROIs)
					{
						if (this.displayFrame instanceof MainDisplayFrame)
						{
							final MainDisplayFrame frame = (MainDisplayFrame) this.displayFrame; // grab the main display frame
							final ViewableImage viewableImage = frame.getViewableImage();
							if ((viewableImage != null) && (frame.roiToolkit != null) && frame.roiToolkit.isVisible() && !frame.isRoiEditing())
							{
								final int nCols = viewableImage.getNCols();
								final int nRows = viewableImage.getNRows();
								final int nSlices = viewableImage.getTotalNSlices();
								final float pixelXSize = viewableImage.getPixelXSize();
								final float pixelYSize = viewableImage.getPixelYSize();

								// Maps image coordinates to panel pixels: the image-to-anatomical
								// transform is applied first, then scaling to the on-screen size.
								final Transform3D displayTransform = new Transform3D(this.transform); // transformation from image coordinates to GUI coordinates
								final Transform3D scalingTransform = new Transform3D();
								scalingTransform.setScale(new Vector3d((double) scaledWidth / this.viewableSlice.width,
																	   (double) scaledHeight / this.viewableSlice.height,
																	   1.0F));
								scalingTransform.mul(displayTransform);

								// create an ROI overlay if necessary
								if ((this.overlay == null) || (!this.overlay.getBaseSize().equals(new Dimension(scaledWidth, scaledHeight))))
								{
									this.overlay = new Overlay(scaledWidth, scaledHeight, this.showOverlay);
								}
								else
								{
									this.overlay.clear();
									this.overlay.setHalfAlpha(this.showOverlay);
								}


								// ROIs from every slice are offered to the view, each given the
								// cursor position in that slice's plane, so each ROI draws its own
								// intersection.
								for (int slice = 0; slice < nSlices; slice++)
								{
									List roisInSlice = frame.getROIs(slice);
									if (roisInSlice != null)
									{
										final Point2D cursorPoint = viewableImage.getCursorPoint();
										if (cursorPoint != null)
										{
											final Point3f cursorPos = new Point3f((float) cursorPoint.getX(), (float) cursorPoint.getY(), slice);
											for (Iterator<ROI> roisIt = roisInSlice.iterator(); roisIt.hasNext(); )
											{
												final ROI nextROI = roisIt.next();
												nextROI.drawInOrthoView(this.overlay.getImage(),
																		cursorPos,
																		scalingTransform,
																		nCols,
																		nRows,
																		nSlices,
																		pixelXSize,
																		pixelYSize,
																		this.showROILabels);
											}
										}
									}
								}
								g2d.drawImage(this.overlay.getDisplayImage(), imageX0, imageY0, this);
							} // ROIs exist
						} // main display frame
					} // showROIs

					// draw cursor
					g2d.setXORMode(xorColor);
					g2d.setColor(Color.WHITE);

					// calculate position of cursor
					final int cursorXpos;
					final int cursorYpos;
					// A one-pixel-wide slice has no meaningful position, so the cursor is centred
					// instead.
					if (sliceWidth > 1)
						cursorXpos = imageX0 + (int) (this.cursorX * scaledWidth / (float) sliceWidth);
					else
						cursorXpos = imageX0 + scaledWidth / 2;
					if (sliceHeight > 1)
						cursorYpos = imageY0 + (int) ((sliceHeight - this.cursorY) * scaledHeight / (float) sliceHeight);
					else
						cursorYpos = imageY0 + scaledHeight / 2;

					switch (this.displayFrame.orthogonalViewsDialog.getCursorType())
					{
						case NONE:
							break;
						case CROSS_HAIR:
							// Each arm is a pair of lines, 2 pixels apart, that stop 2 pixels from
							// the centre, so the point under the cursor stays visible.
							g2d.drawLine(cursorXpos - 1, cursorYpos - CursorType.CROSS_HAIR_SIZE / 2, // left
										 cursorXpos - 1, cursorYpos - 2);
							g2d.drawLine(cursorXpos - 1, cursorYpos + 2, // left
										 cursorXpos - 1, cursorYpos + CursorType.CROSS_HAIR_SIZE / 2);
							g2d.drawLine(cursorXpos + 1, cursorYpos - CursorType.CROSS_HAIR_SIZE / 2, // right
										 cursorXpos + 1, cursorYpos - 2);
							g2d.drawLine(cursorXpos + 1, cursorYpos + 2, // right
										 cursorXpos + 1, cursorYpos + CursorType.CROSS_HAIR_SIZE / 2);
							g2d.drawLine(cursorXpos - CursorType.CROSS_HAIR_SIZE / 2, cursorYpos - 1, // top
										 cursorXpos - 2, cursorYpos - 1);
							g2d.drawLine(cursorXpos + 2, cursorYpos - 1, // top
										 cursorXpos + CursorType.CROSS_HAIR_SIZE / 2, cursorYpos - 1);
							g2d.drawLine(cursorXpos - CursorType.CROSS_HAIR_SIZE / 2, cursorYpos + 1, // bottom
										 cursorXpos - 2, cursorYpos + 1);
							g2d.drawLine(cursorXpos + 2, cursorYpos + 1, // bottom
										 cursorXpos + CursorType.CROSS_HAIR_SIZE / 2, cursorYpos + 1);
							break;
						// Any other cursor type draws full-length lines across the image.
						default:
							g2d.drawLine(cursorXpos, imageY0, cursorXpos, imageY0 + scaledHeight);
							g2d.drawLine(imageX0, cursorYpos, imageX0 + scaledWidth, cursorYpos);
							break;
					}
				} // endif (scaledWidth > 0) && (scaledHeight > 0)
			} // synchronized(this)
		} // endif viewableSlice != null
	} // end paintComponent()

	/**
	 * Updates the cursor position from a click (or drag)
	 *
	 * @param cursorX the x-coordinate of the cursor in pixel coordinates
	 * @param cursorY the y-coordinate of the cursor in pixel coordinates
	 */
	void setCursorPosition(float cursorX, float cursorY)
	{
		// Coordinates are passed on unchanged; the dialog decides how the other views follow.
		this.displayFrame.orthogonalViewsDialog.selectSliceAt(this, cursorX, cursorY);
	}

	/**
	 * Handles a single click event or drag from mouse button 1 in the panel.
	 *
	 * @param screenX X-position on screen in pixels.
	 * @param screenY Y-position on screen in pixels.
	 */
	void handleClick(int screenX, int screenY)
	{
		if (this.viewableSlice != null)
		{
			Dimension panelSize = this.getSize();
			final int panelWidth = (int) panelSize.getWidth();
			final int panelHeight = (int) panelSize.getHeight();

			// calculate scaling transformation for image
			final int sliceWidth = this.viewableSlice.width;
			final int sliceHeight = this.viewableSlice.height;
			final float scaledSliceWidth = this.scaleX * sliceWidth;
			final float scaledSliceHeight = this.scaleY * sliceHeight;
			final double widthScaleFactor = panelWidth / scaledSliceWidth;
			final double heightScaleFactor = panelHeight / scaledSliceHeight;
			final double scaleFactor;
			if (widthScaleFactor < heightScaleFactor)
				scaleFactor = widthScaleFactor;
			else
				scaleFactor = heightScaleFactor;
			final int scaledWidth = (int) Math.round(scaleFactor * scaledSliceWidth);
			final int scaledHeight = (int) Math.round(scaleFactor * scaledSliceHeight);

			final int imageX0 = (panelWidth - scaledWidth) / 2;
			final int imageY0 = (panelHeight - scaledHeight) / 2;

			// see if user clicked on the image
			if ((screenX >= imageX0) && (screenX < (imageX0 + scaledWidth)) && (screenY >= imageY0) && (screenY < (imageY0 + scaledHeight)))
			{
				final float sliceX = (float) (screenX - imageX0) * sliceWidth / scaledWidth;
				// Inverse of the y flip used when painting. A click 144 pixels below imageY0, with
				// scaled height 192 and slice height 64, gives sliceY 16.
				final float sliceY = sliceHeight - (float) (screenY - imageY0) * sliceHeight / scaledHeight;
				this.displayFrame.orthogonalViewsDialog.selectSliceAt(this, sliceX, sliceY);
			}
		}
	}

}
