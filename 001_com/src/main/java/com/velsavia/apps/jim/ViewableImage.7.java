package com.velsavia.apps.jim;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.geom3d.Cuboid;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.RadialDivider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3f;

/**
 * An image held for display in a frame, including a cursor kept in normalized coordinates and the
 * orthogonal views built from it.
 */
public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer
{
	/** Background colour. */
	protected static final Color backgroundColour = Color.BLACK;

	/** Default stroke. */
	public static BasicStroke defaultStroke = new BasicStroke(1.0f);

	/** A blank slice. */
	final ViewableSlice blankSlice;

	/** The data type of pixels within image. */
	final PixelDataType pixelDataType;

	/** A flag indicating a background task running. */
	private AtomicBoolean busy = new AtomicBoolean(false);

	/** A lock object for busy monitor. */
	protected final Object lock = new Object();

	/** Cached values for pixel value histograms. */
	private double[] cachedValues = null;

	/** Histogram of pixel values. */
	private Histogram histogram = null;

	/** A second histogram of pixel values. */
	protected Histogram histogram2 = null;

	/**
	 * The associated ImageDisplayFrame.
	 */
	protected final ImageDisplayFrame displayFrame;

	/**
	 * Number of dimensions.
	 */
	private final int nDim;

	/**
	 * Image Width in pixels.
	 */
	private final int imageWidth;

	/**
	 * Height of image in pixels.
	 */
	private final int imageHeight;

	/**
	 * Depth of image in slices.
	 */
	private final int depth;

	/**
	 * The spacing between pixels in the x direction.
	 */
	private final float pixelSpacingX;

	/**
	 * The spacing between pixels in the y direction.
	 */
	private final float pixelSpacingY;

	/**
	 * The spacing between slices in the z direction.
	 */
	private final float pixelSpacingZ;

	/** Minimum and maximum contrast values. */
	private final Float[] contrastLimits;

	/** The diffusion gradient directions. */
	private final Vector3f[] dwGradientVectors;

	/**
	 * The image levels.
	 */
	private final Float[] levels;

	/**
	 * The index of the slice drawn in the image panel (in total # of slices).
	 */
	protected Integer selectedSlice = null;

	/** The index of the slice the view is currently scrolled to. */
	private int sliceIndex = 0;

	/**
	 * Minimum pixel value encountered in image.
	 */
	double minValue;


	/**
	 * The zoom factor of the image.
	 */
	double displayZoom;

	/**
	 * Flag indicating if the ViewableImage is visible in the panes in the display.
	 */
	boolean visible = true;

	/** the image layout. */
	ImageLayout layout;

	/**
	 * HTML description of the input files.
	 */
	String htmlDescription = "";

	/** Data for zoom-drag calculation. */
	private Point2D farPrecedingPoint = null;

	/** The location of the cursor. */
	private Point2D.Double cursorPosition = null;

	/**
	 * Refresh the orthogonal views.
	 *
	 * @param repaint flag to indicate repaint.
	 */
	void refreshOrthogonalViews(boolean repaint)
	{
		// The orthogonal views are rebuilt only while the dialog is visible and a cursor has been
		// set.
		OrthogonalViewsDialog orthogonalViewsDialog = this.displayFrame.orthogonalViewsDialog;
        if (orthogonalViewsDialog != null &&
                orthogonalViewsDialog.isVisible() && cursorPosition != null) {
            int frameCount = this.displayFrame.getSliceCount();
            int movieFrameCount = this.displayFrame.getFrameCount();
            int movieFrameIndex = this.displayFrame.getCurrentFrame();
            boolean totalPanes = this.displayFrame.isSliceNavigable();

            try {
                int totalNSlices = this.getTotalNSlices();
                ImageOverlayDialog imageOverlayDialog = this.displayFrame.imageOverlayDialog;
                ColourMapping cm = this.displayFrame.colourScalesMenu.getSelectedColourMapping();
                int overlayCount = 0;
                int frameSize = this.imageWidth * this.imageHeight;
                // basePixels holds one image row per frame and basePixels2 one image column per
                // frame; both are filled frame by frame below.
                Object basePixels = this.pixelDataType.getPixels(null, this.imageWidth * frameCount);
                Object basePixels2 = this.pixelDataType.getPixels(null, this.imageHeight * frameCount);
                Object[] overlayPixels = null;
                Object[] overlayPixels2 = null;
                PixelDataType[] overlayPixelDataTypes = null;
                ColourMapping[] overlayColourMappings = null;
                boolean[] overlayColourMappingInverts = null;
                float[] overlayOpacities = null;
                boolean[] overlayZeroTransparent = null;
                if (imageOverlayDialog != null) {
                    overlayCount = this.displayFrame.imageOverlayDialog.getPanelCount();
                    overlayPixels = new Object[overlayCount];
                    overlayPixels2 = new Object[overlayCount];
                    overlayPixelDataTypes = new PixelDataType[overlayCount];
                    overlayColourMappings = new ColourMapping[overlayCount];
                    overlayColourMappingInverts = new boolean[overlayCount];
                    overlayOpacities = new float[overlayCount];
                    overlayZeroTransparent = new boolean[overlayCount];

                    for (int imageIndex = 0; imageIndex < overlayCount; ++imageIndex) {
                        try {
                            ImageOverlayDialog.OverlayImagePanel imagePanel = imageOverlayDialog.getPanel(imageIndex);
                            // An overlay that yields no image, or throws InvalidImageException,
                            // keeps null entries in these arrays, and every later loop skips those
                            // entries.
                            if (imagePanel.getOverlayImage(this.imageWidth, this.imageHeight, totalNSlices, this.pixelSpacingX, this.pixelSpacingY, totalNSlices - 1) != null) {
                                overlayPixelDataTypes[imageIndex] = imagePanel.getPixelType();
                                overlayColourMappings[imageIndex] = imagePanel.getColourMapping();
                                overlayColourMappingInverts[imageIndex] = imagePanel.isInverted();
                                overlayOpacities[imageIndex] = imagePanel.getOpacity();
                                overlayZeroTransparent[imageIndex] = imagePanel.isZeroTransparent();
                                overlayPixels[imageIndex] = overlayPixelDataTypes[imageIndex].getPixels(null, this.imageWidth * frameCount);
	                            overlayPixels2[imageIndex] = overlayPixelDataTypes[imageIndex].getPixels(null, this.imageHeight * frameCount);
                            }
                        } catch (InvalidImageException iie) {
                        }
                    }
                }

                MostLikePlane newPlane = orthogonalViewsDialog.getSelectedPlane();
                boolean flip = orthogonalViewsDialog.isFlipped();
                ViewableSlice[] overlaySlices = null;
	            ViewableSlice[] overlaySlices2 = null;
                Object[] tmpOverlays = null;
                int overlayImageCount = 0;
                if (overlayPixelDataTypes != null) {
                    overlayImageCount = overlayPixelDataTypes.length;
                    overlaySlices = new ViewableSlice[overlayImageCount];
	                overlaySlices2 = new ViewableSlice[overlayImageCount];
                    tmpOverlays = new Object[overlayImageCount];
                }

            	// The cursor is stored in normalized form, so it is converted to pixel coordinates
            	// before it picks the row and column to sample.
            	Point2D cursorPoint = normalizedToPixel(cursorPosition);
            	ViewableSlice tmpSlice1;
                if (newPlane == MostLikePlane.SAGITTAL) {
	                // view is in x-z plane
	                Object tmpBase = this.pixelDataType.getPixels(null, 1);
	                for (int imageIndex = 0; imageIndex < overlayImageCount; ++imageIndex) {
		                if (overlayPixelDataTypes[imageIndex] != null) {
			                tmpOverlays[imageIndex] = overlayPixelDataTypes[imageIndex].getPixels(null, 1);
		                }
	                }
	                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
		                int displaySliceNumber = 0;
		                // With navigable slices the frames of one movie frame sit together, so the
		                // index is movieFrameIndex * frameCount + frameIndex; with 10 slices per
		                // frame, movie frame 2 and slice 4 this gives 24.
		                if (totalPanes) {  // if frame are original base
			                displaySliceNumber = movieFrameIndex * frameCount + frameIndex;
		                }
		                else
		                {                  // frames are additional
			                // Otherwise the movie frames of one slice sit together, so the index
			                // is frameIndex * movieFrameCount + movieFrameIndex; with 3 movie
			                // frames, slice 4 and movie frame 2 this gives 14.
			                displaySliceNumber = frameIndex * movieFrameCount + movieFrameIndex;
		                }
		                int y = (int) cursorPoint.getY();
		                // Frames whose slice number or cursor row fall outside the image are
		                // skipped, and their slots in the new buffer are left untouched.
		                if (displaySliceNumber >= 0 && displaySliceNumber < totalNSlices && y >= 0 && y < this.imageHeight) {
			                int offset = displaySliceNumber * frameSize + y * this.imageWidth;

			                // then write out the slices
			                for (int xy = 0; xy < this.imageWidth; ++xy) {
				                // copy slice to contiguous array
				                this.pixelDataType.copyPixels(this.getPix(), offset, tmpBase);
				                for (int i = 0; i < overlayImageCount; ++i) {
					                if (overlayPixelDataTypes[i] != null) {
						                overlayPixelDataTypes[i].copyPixels(imageOverlayDialog.getPanel(i).getPixelData(), offset, tmpOverlays[i]);
					                }
				                }

				                if (flip) {
					                // The row is stored transposed: each image column becomes a
					                // row of frameCount pixels, so the frame index picks the
					                // column, and flip reverses the frame order within each row.
					                this.pixelDataType.copyPixels(tmpBase, basePixels, xy * frameCount + (frameCount - 1 - frameIndex));
					                for (int i = 0; i < overlayImageCount; ++i) {
						                if (overlayPixels[i] != null) {
							                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], xy * frameCount + (frameCount - 1 - frameIndex));
						                }
					                }
				                }
				                else {
					                this.pixelDataType.copyPixels(tmpBase, basePixels, xy * frameCount + frameIndex);
					                for (int i = 0; i < overlayImageCount; ++i) {
						                if (overlayPixels[i] != null) {
							                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], xy * frameCount + frameIndex);
						                }
					                }

				                }

				                offset++;
			                }
		                }
	                } // end for
	                // Width and height are frameCount and imageWidth, matching the transposed
	                // layout filled above.
	                tmpSlice1 = ViewableSlice.createWithMode(basePixels, this.pixelDataType, cm, frameCount, this.imageWidth, 0, this.displayFrame.complexMode);
	                if (overlayPixels != null) {
		                for (int i = 0; i < overlayImageCount; ++i) {
			                if (overlayPixels[i] != null) {
				                overlaySlices[i] = ViewableSlice.create(overlayPixels[i], overlayPixelDataTypes[i], overlayColourMappings[i], frameCount, this.imageWidth, 0, true,
						                ComplexMode.DEFAULT_COMPLEX_MODE);
			                }
		                }
	                }
                } // end if
                else {
	                Object tmpBase = this.pixelDataType.getPixels(null, this.imageWidth);
	                if (overlayPixelDataTypes != null) {
		                for (int i = 0; i < overlayImageCount; ++i) {
			                if (overlayPixelDataTypes[i] != null) {
				                tmpOverlays[i] = overlayPixelDataTypes[i].getPixels(null, this.imageWidth);
			                }
		                }
	                }
	                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
		                int displaySliceNumber = 0;
		                if (totalPanes) {  // if frame are original base
			                displaySliceNumber = movieFrameIndex * frameCount + frameIndex;
		                }
		                else
		                {                  // frames are additional
			                displaySliceNumber = frameIndex * movieFrameCount + movieFrameIndex;
		                }
		                int y = (int) cursorPoint.getY();
		                // The offset is computed before the range check, but it is only used once
		                // the check passes.
		                int offset = frameSize * displaySliceNumber + y * this.imageWidth;

		                if (displaySliceNumber >= 0 && displaySliceNumber < totalNSlices && y >= 0 && y < this.imageHeight) {
			                this.pixelDataType.copyPixels(this.getPix(), offset, tmpBase);
			                if (overlayPixelDataTypes != null) {
				                for (int i = 0; i < overlayImageCount; ++i) {
					                if (overlayPixelDataTypes[i] != null) {
						                overlayPixelDataTypes[i].copyPixels(imageOverlayDialog.getPanel(i).getPixelData(), offset, tmpOverlays[i]);
					                }
				                }
			                }
			                // Coronal and the other plane use opposite senses of flip: coronal
			                // reverses the frame order only when flipped, the other plane reverses
			                // it only when not flipped.
			                if (newPlane == MostLikePlane.CORONAL) {
				                if (flip) {
					                // A whole image row of imageWidth pixels is copied in one
					                // step, one output row per frame.
					                this.pixelDataType.copyPixels(tmpBase, basePixels, (frameCount - 1 - frameIndex) * this.imageWidth);

					                if (overlayPixels != null) {
						                for (int i = 0; i < overlayImageCount; ++i) {
							                if (overlayPixelDataTypes[i] != null) {
								                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], (frameCount - 1 - frameIndex) * this.imageWidth);
							                }
						                }
					                }
				                }
				                else {
					                this.pixelDataType.copyPixels(tmpBase, basePixels, frameIndex * this.imageWidth);

					                if (overlayPixels != null) {
						                for (int i = 0; i < overlayImageCount; ++i) {
							                if (overlayPixelDataTypes[i] != null) {
								                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], frameIndex * this.imageWidth);
							                }
						                }
					                }
				                }
			                }
			                else
			                {
				                if (flip) {
					                this.pixelDataType.copyPixels(tmpBase, basePixels, frameIndex * this.imageWidth);

					                if (overlayPixels != null) {
						                for (int i = 0; i < overlayImageCount; ++i) {
							                if (overlayPixelDataTypes[i] != null) {
								                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], frameIndex * this.imageWidth);
							                }
						                }
					                }
				                }
				                else {
					                this.pixelDataType.copyPixels(tmpBase, basePixels, (frameCount - 1 - frameIndex) * this.imageWidth);

					                if (overlayPixels != null) {
						                for (int i = 0; i < overlayImageCount; ++i) {
							                if (overlayPixelDataTypes[i] != null) {
								                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], (frameCount - 1 - frameIndex) * this.imageWidth);
							                }
						                }
					                }
				                }
			                }
		                }
	                }
	                // This slice is imageWidth wide and frameCount high, the opposite orientation
	                // of the sagittal slice.
	                tmpSlice1 = ViewableSlice.createWithMode(basePixels, this.pixelDataType, cm, this.imageWidth, frameCount, 0, this.displayFrame.complexMode);
	                if (overlayPixels != null) {
		                for (int i = 0; i < overlayImageCount; ++i) {
			                if (overlayPixelDataTypes[i] != null) {
				                overlaySlices[i] = ViewableSlice.create(overlayPixels[i], overlayPixelDataTypes[i], overlayColourMappings[i], this.imageWidth, frameCount, 0, true,
						                ComplexMode.DEFAULT_COMPLEX_MODE);
			                }
		                }
	                }
                }
	            // now set the slice parameters
                tmpSlice1.setDisplayRangeInverted(this.displayFrame.controlPanel.contrastPanel.contrastMinAdj.getValue(),
		                this.displayFrame.controlPanel.contrastPanel.contrastMaxAdj.getValue(), this.displayFrame.colourScalesMenu.getInverted());

	            if (overlaySlices != null)
	            {
		            for (int i = 0; i < overlayImageCount; ++i)
		            {
			            if (overlaySlices[i] != null)
			            {
				            ImageOverlayDialog.OverlayImagePanel overlayImagePanel = imageOverlayDialog.getPanel(i);
				            overlaySlices[i].setDisplayParams(overlayImagePanel.controlPanel.contrastMinAdj.getValue(),
						            overlayImagePanel.controlPanel.contrastMaxAdj.getValue(), overlayColourMappingInverts[i],
						            overlayOpacities[i], overlayZeroTransparent[i]);
			            }
		            }
	            }

	            ViewableSlice tmpSlice;
	            // One-pixel buffers again, because the column is gathered one pixel at a time.
	            Object tmpBase = this.pixelDataType.getPixels(null, 1);
	            if (overlayPixelDataTypes != null) {
		            for (int i = 0; i < overlayImageCount; ++i)
		            {
			            if (overlayPixelDataTypes[i] != null)
		                {
				            tmpOverlays[i] = overlayPixelDataTypes[i].getPixels(null, 1);
		                }
	                }
	            }

	            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
					int displaySliceNumber = 0;
					if (totalPanes) {  // if frame are original base
						displaySliceNumber = movieFrameIndex * frameCount + frameIndex;
					}
					else
					{                  // frames are additional
						displaySliceNumber = frameIndex * movieFrameCount + movieFrameIndex;
					}
					int x = (int) cursorPoint.getX();
		            int offset = frameSize * displaySliceNumber + x;

		            if (displaySliceNumber >= 0 && displaySliceNumber < totalNSlices && x >= 0 && x < this.imageWidth) {
			            for (int xy = 0; xy < this.imageHeight; ++xy) {
							// copy slice to contiguous array
							this.pixelDataType.copyPixels(this.getPix(), offset, tmpBase);
							if (overlayPixelDataTypes != null) {
								for (int i = 0; i < overlayImageCount; ++i) {
									if (overlayPixelDataTypes[i] != null) {
										overlayPixelDataTypes[i].copyPixels(imageOverlayDialog.getPanel(i).getPixelData(), offset, tmpOverlays[i]);
									}
								}
							}
							// Axial stores each column as one output row of imageHeight pixels;
							// other planes store it transposed, one output row per image row.
							if (newPlane == MostLikePlane.AXIAL) {
								if (flip) {
									// Here flip keeps the frame order and the unflipped case
									// reverses it, as in the axial case of the first slice.
									this.pixelDataType.copyPixels(tmpBase, basePixels2, frameIndex * this.imageHeight + xy);
									if (overlayPixels2 != null) {
										for (int i = 0; i < overlayImageCount; ++i) {
											if (overlayPixelDataTypes[i] != null) {
												overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels2[i], frameIndex * this.imageHeight + xy);
											}
										}
									}
								}
								else {
									this.pixelDataType.copyPixels(tmpBase, basePixels2, (frameCount - 1 - frameIndex) * this.imageHeight + xy);
									if (overlayPixels2 != null) {
										for (int i = 0; i < overlayImageCount; ++i) {
											if (overlayPixelDataTypes[i] != null) {
												overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels2[i], (frameCount - 1 - frameIndex) * this.imageHeight + xy);
											}
										}
									}
								}
							}
							else {
								if (flip) {
									this.pixelDataType.copyPixels(tmpBase, basePixels2, xy * frameCount + (frameCount - 1 - frameIndex));
									if (overlayPixels2 != null) {
										for (int i = 0; i < overlayImageCount; ++i) {
											if (overlayPixelDataTypes[i] != null) {
												overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels2[i], xy * frameCount + (frameCount - 1 - frameIndex));
											}
										}
									}
								}
								else {
									this.pixelDataType.copyPixels(tmpBase, basePixels2, xy * frameCount + frameIndex);
									if (overlayPixels2 != null) {
										for (int i = 0; i < overlayImageCount; ++i) {
											if (overlayPixelDataTypes[i] != null) {
												overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels2[i], xy * frameCount + frameIndex);
											}
										}
									}

								}
							}

							// Stepping by imageWidth walks down one image column, one pixel per
							// row.
							offset += this.imageWidth;
						}
					}
	            }

	            if (newPlane == MostLikePlane.AXIAL) {
		            // The slice dimensions must match the layout chosen for basePixels2 above:
		            // imageHeight by frameCount for axial, frameCount by imageHeight otherwise.
		            tmpSlice = ViewableSlice.createWithMode(basePixels2, this.pixelDataType, cm, this.imageHeight, frameCount, 0, this.displayFrame.complexMode);
					if (overlayPixels2 != null) {
			            for (int i = 0; i < overlayImageCount; ++i)
			            {
				            if (overlayPixelDataTypes[i] != null) {
					            overlaySlices2[i] = ViewableSlice.create(overlayPixels2[i], overlayPixelDataTypes[i], overlayColourMappings[i], this.imageHeight, frameCount, 0, true,
							            ComplexMode.DEFAULT_COMPLEX_MODE);
				            }
			            }
		            }
	            }
	            else {
		            tmpSlice = ViewableSlice.createWithMode(basePixels2, this.pixelDataType, cm, frameCount, this.imageHeight, 0, this.displayFrame.complexMode);
		            if (overlayPixels2 != null) {
			            for (int i = 0; i < overlayImageCount; ++i)
			            {
				            if (overlayPixelDataTypes[i] != null) {
					            overlaySlices2[i] = ViewableSlice.create(overlayPixels2[i], overlayPixelDataTypes[i], overlayColourMappings[i], frameCount, this.imageHeight, 0, true,
							            ComplexMode.DEFAULT_COMPLEX_MODE);
				            }
			            }
		            }
	            }
                // now set the slice parameters
                tmpSlice.setDisplayRangeInverted(this.displayFrame.controlPanel.contrastPanel.contrastMinAdj.getValue(),
		                this.displayFrame.controlPanel.contrastPanel.contrastMaxAdj.getValue(), this.displayFrame.colourScalesMenu.getInverted());

	            if (overlaySlices2 != null)
	            {
		            for (int i = 0; i < overlayImageCount; ++i)
		            {
			            ImageOverlayDialog.OverlayImagePanel overlayImagePanel = imageOverlayDialog.getPanel(i);
			            if (overlaySlices2[i] != null)
			            {
				            overlaySlices2[i].setDisplayParams(overlayImagePanel.controlPanel.contrastMinAdj.getValue(),
						            overlayImagePanel.controlPanel.contrastMaxAdj.getValue(), overlayColourMappingInverts[i],
						            overlayOpacities[i], overlayZeroTransparent[i]);
			            }
		            }
	            }

                // The view is only updated if every step above succeeded; the selected plane is
                // stored after the views are updated.
                orthogonalViewsDialog.updateOrthoViews(tmpSlice1, tmpSlice, overlaySlices, overlaySlices2, this.pixelSpacingX, this.pixelSpacingY, this.pixelSpacingZ,
                    (float) cursorPoint.getX(), (float) cursorPoint.getY(),
                    this.displayFrame.getCurrentSlice(), backgroundColour, repaint);
                orthogonalViewsDialog.setSelectedPlane(newPlane);
            } catch (InvalidImageException e) {
                // A failure here is treated as unexpected; with assertions off it is dropped and
                // the views are just repainted.
                assert false : e.getMessage();
            }
            // The views are repainted even when building the new slices failed.
            orthogonalViewsDialog.repaintViews();
        }
	}

	/** initialize the cursor Position. */
	void initCursor()
	{
    	// An existing cursor position is kept; a new one starts at the normalized origin.
    	if (cursorPosition == null) cursorPosition = new Point2D.Double(0.0, 0.0);
	}

	/** Set the cursor position. */
	void setCursorPosition(Point2D.Double position)
	{
		// The given point is stored as is, and a null position disables the orthogonal view
		// updates.
		this.cursorPosition = position;
	}

	/** Reset the x coordinate of cursor position. */
	void setCursorX(int xpos)
	{
		if (this.cursorPosition != null) {
			// Only x changes: the stored position is converted to pixels, given the new x, and
			// converted back, so y is kept.
			Point2D oldPos = normalizedToPixel(this.cursorPosition);
			this.cursorPosition = pixelToNormalized(new Point2D.Double(xpos, oldPos.getY()));
			refreshOrthogonalViews(true);
			// Only the rectangle of the selected slice is repainted, and nothing is repainted when
			// it has no rectangle.
			Rectangle rect = this.sliceRectangle(this.selectedSlice);
			if (rect != null)
				this.displayFrame.scrollableDisplay.getDisplayPanel().repaint(rect);
		}
	}

	/** Reset the y coordinate of cursor position. */
	void setCursorY(int yPos)
	{
		if (this.cursorPosition != null) {

			Point2D oldPos = normalizedToPixel(this.cursorPosition);
			// Only y changes; x is kept by the same pixel round trip as in setCursorX.
			this.cursorPosition = pixelToNormalized(new Point2D.Double(oldPos.getX(), yPos));
			refreshOrthogonalViews(true);
			Rectangle rect = this.sliceRectangle(this.selectedSlice);
			if (rect != null)
				this.displayFrame.scrollableDisplay.getDisplayPanel().repaint(rect);
		}
	}

	/** Get an X Y location of the cursor relative to unzoomed pixels.
	 * @return point representing cursor x y coords or null if not set.
	 */
	Point2D getCursorPoint()
	{
		Point2D retval = null;
		if (this.cursorPosition != null)
			retval = normalizedToPixel(this.cursorPosition);
		return retval;
	}

	/** Get a copy of the location of the cursor, or null if not set. */
	Point2D.Double getCursorPosition()
	{
		Point2D.Double retval = null;
		if (this.cursorPosition != null)
			retval = new Point2D.Double(this.cursorPosition.getX(), this.cursorPosition.getY());

		return retval;
	}

	/** Draw the linked cursor.
	 * @param p3d the location of the linked cursor, or null if no linked cursor
	 * @param g the graphics context for the linked cursor
	 */
	void drawLinkedCursor(Point3d p3d, Graphics g)
	{
		if (p3d != null)
		{
			if (this.layout == null)
			{
				return;
			}
			int link_slice = (int) p3d.z;
			LinkState linkState;
			if (this.displayFrame instanceof MovieFrame)
			{
				linkState = LinkState.LinkStateButton.Movie.getSharedState();
			}
			else
			{
				linkState = LinkState.LinkStateButton.Main.getSharedState();
			}
			if (!linkState.isLinked())
				return;
			// With a single pane the linked position's slice is ignored and the slice currently in
			// view is used.
			if (this.layout.getPaneCount() == 1)
				link_slice = this.sliceIndex;

			if (this.displayFrame instanceof MainDisplayFrame)
			{
				// In the main display the linked cursor is drawn only if its slice is one of the
				// panes in view, from sliceIndex up to sliceIndex + paneCount - 1, and exists in
				// the image.
				if (link_slice < 0 || link_slice < this.sliceIndex)
					return;
				if (link_slice >= this.getTotalNSlices() || link_slice >= this.sliceIndex + this.layout.getPaneCount())
					return;
			}
			else if (this.displayFrame instanceof MovieFrame)
			{
				// A movie frame always draws the linked cursor on the slice currently shown.
				link_slice = this.sliceIndex;
			}
			Rectangle sliceRect = visibleSliceRectangle(link_slice);
			Point2D.Double pixel_pos = new Point2D.Double(p3d.x, p3d.y);
			Point2D zero_pos = ViewableImage.this.normalizedToPixel(pixel_pos);

			Point2D linkedCursorPt = roundTripPoint(pixel_pos, link_slice);
			int x = (int) Math.round(linkedCursorPt.getX());
			int y = (int) Math.round(linkedCursorPt.getY());
			g.setColor(Color.GRAY);
			// XOR mode makes the lines show up on any pixel colour, and drawing the same lines a
			// second time restores the pixels underneath.
			g.setXORMode(ImageDisplayFrame.overlayColour);

			CursorType cursorType;
			if (this.displayFrame instanceof MovieFrame)
			{
				cursorType = CursorType.LinkedCursorButton.getMovieCursorType();
			}
			else
			{
				cursorType = CursorType.LinkedCursorButton.getImageCursorType();
			}
			switch (cursorType)
			{
				case NONE:
					break;
				case CROSS_HAIR:
					// The cross hair is drawn as pairs of lines one pixel either side of the
					// centre, leaving a gap from y - 1 to y + 1 and from x - 1 to x + 1 so the
					// centre pixel stays visible.
					g.drawLine(x - 1, y - CursorType.CURSOR_SIZE / 2, x - 1, y - 2);
					g.drawLine(x - 1, y + 2, x - 1, y + CursorType.CURSOR_SIZE / 2);
					g.drawLine(x + 1, y - CursorType.CURSOR_SIZE / 2, x + 1, y - 2);
					g.drawLine(x + 1, y + 2, x + 1, y + CursorType.CURSOR_SIZE / 2);
					g.drawLine(x - CursorType.CURSOR_SIZE / 2, y - 1, x - 1, y - 1);
					g.drawLine(x + 1, y - 1, x + CursorType.CURSOR_SIZE / 2, y - 1);
					g.drawLine(x - CursorType.CURSOR_SIZE / 2, y + 1, x - 1, y + 1);
					g.drawLine(x + 1, y + 1, x + CursorType.CURSOR_SIZE / 2, y + 1);
					break;
				default:
					// Any other cursor type is drawn as full lines across the slice rectangle.
					g.drawLine((int) sliceRect.getX(), y, (int) (sliceRect.getX() + sliceRect.getWidth()), y); // horizontal
					g.drawLine(x, (int) sliceRect.getY(), x, (int) (sliceRect.getY() + sliceRect.getHeight())); // vertical
					break;
			}
			try
			{
				// The value is read at the pixel position; real units report the linked
				// coordinates as given, pixel units report the floored pixel indices.
				double outval = this.getValueAt(zero_pos, link_slice, this.displayFrame.complexMode);
				if (this.displayFrame.isRealUnits())
					this.displayFrame.setRealPointInfo(link_slice, p3d.x, p3d.y, outval, this.pixelDataType);
				else
					this.displayFrame.setPointInfo(link_slice, (int) Math.floor(zero_pos.getX()), (int) Math.floor(zero_pos.getY()), outval, this.pixelDataType);
			}
			catch (SliceOutOfRangeException soore)
			{
				// ignore
			}
		}
	}

	/** Update the values in the MPR Frame. */
	void updateMPRCuboid()
	{
		if (this.displayFrame instanceof MainDisplayFrame) {
			MainDisplayFrame mdf = (MainDisplayFrame) this.displayFrame;
			MPRFrame mprFrame = mdf.mprFrame;
			if (mprFrame != null) {
				Cuboid cuboid = null;
				if (this.getNDim() == 3) {
					// A resampling volume is made only for 3D images with more than one slice;
					// otherwise null is passed to the MPR frame. The centre indices use integer
					// division, so 256 x 256 x 25 gives 128, 128, 12.
					if (this.depth > 1)
						cuboid = new Cuboid(0.0f, 0.0f, 0.0f,
								new Vector3f(this.pixelSpacingX, 0.0f, 0.0f),
								new Vector3f(0.0f, this.pixelSpacingY, 0.0f),
								new Vector3f(0.0f, 0.0f, this.pixelSpacingZ),
								this.imageWidth / 2, this.imageHeight / 2, this.depth / 2);
				}
				mprFrame.setResamplingVolume(cuboid);
			}
		}
	}

	/** Draw a radial divider on this Viewable Image.
	 * @param g the graphics context to draw on.
	 * @param modelSliceNumber the model slice number to draw it on
	 * @param imageRect the rectangle representing the image to draw on
	 * @param offsetTop the offset from the top of the space to draw...
	 * @param offsetLeft the offset from the left of the space to draw...
	 * @param offsetRight the offset from the right of the space to draw...
	 * @param offsetBot the offset from the bottom of the space to draw...
	 */
	void drawRadialDivider(Graphics g, int modelSliceNumber, Rectangle imageRect, int offsetTop, int offsetLeft, int offsetRight, int offsetBot)
	{
		if (this.displayFrame instanceof MainDisplayFrame) {
			MainDisplayFrame mdf = (MainDisplayFrame) this.displayFrame;
			// The divider is drawn only while the image selection panel is shown, a divider is set
			// for this slice and the slice holds more than one ROI.
			if (mdf.imageSelectionPanel != null && mdf.imageSelectionPanel.isVisible()) {
				RadialDivider radialDivider = mdf.getRadialDivider(modelSliceNumber);
				if (radialDivider != null)   // is there a radial divider set?
				{
		    	    int dogleg = mdf.imageSelectionPanel.getLayoutIndex(modelSliceNumber, this.getTotalNSlices());
		            List rois = this.getROIsInSlice(modelSliceNumber);
					if (rois != null && rois.size() > 1)  // do we have more than one ROI?
					{
						try
						{
							radialDivider.draw(g, modelSliceNumber, dogleg, imageRect, offsetTop, offsetLeft,
					            offsetRight, offsetBot,
					            this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, rois);
						}
						catch (ROIException e)
						{
							// A drawing failure is shown as a status message instead of being
							// thrown, so the rest of the painting goes on.
							this.displayFrame.showStatus(e.getMessage());
						}
					}
				}
			}
		}
	}


} // ViewableImage class
