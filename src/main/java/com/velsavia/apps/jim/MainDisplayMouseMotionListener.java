package com.velsavia.apps.jim;

import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.InteractionType;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.util.CancelledException;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Follows the mouse on the image panel of a MainDisplayFrame, for creating and editing ROIs.
 * <p>
 * A drag with the left button draws the line or traces the outline being created, or erases; with
 * no ROI being created, it moves the handle picked up by the {@link MainDisplayMouseListener}
 * (Shift rotates a rotatable ROI), or draws a selection rectangle. Moving the mouse while a contour
 * is being created shows a preview of the contour from the mouse position, if the ROI toolkit
 * previews contours.
 */
final class MainDisplayMouseMotionListener implements MouseMotionListener
{
	/**
	 * The frame whose image panel this listens to.
	 */
	final MainDisplayFrame frame;

	/**
	 * Creates a listener for the image panel of a frame.
	 *
	 * @param frame the frame.
	 */
	MainDisplayMouseMotionListener(final MainDisplayFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void mouseDragged(final MouseEvent e)
	{
		final ViewableImage image = this.frame.getViewableImage();
		if (image == null || this.frame.roiToolkit == null || this.frame.painting || this.frame.pickingIntensity
		    || (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0)
			return;
		final Graphics g = this.frame.scrollableDisplay.getLayoutPanel().getGraphics();
		final boolean snap = this.frame.isPixelSnapEnabled();
		final Point point = e.getPoint();

		try
		{
			if (this.frame.interactionType == InteractionType.CLICK_DRAG)
				image.defineLine(this.frame, g, point, snap, false);
			else if (this.frame.interactionType == InteractionType.CLICK_OUTLINE)
				image.addIrregularPoint(this.frame.roiClassBeingCreated, this.frame, g, point, false, snap);
			else if (this.frame.interactionType == InteractionType.ERASE)
				image.eraseAlongPath(g, point, this.frame.roiToolkit.getPenSize());
			else if (this.frame.interactionType == null)
			{
				final ROI roi = this.frame.dragROI;
				if (this.frame.dragHandle != null && roi != null)
				{
					if (roi.getState() == ROIState.EDIT_OUTLINE)
						image.captureHandlePoints(g, point, roi, this.frame.dragHandle);
					else if (e.isShiftDown() && roi instanceof RotatableROI)
					{
						final double theta = image.rotateROI(g, point, (RotatableROI) roi, this.frame.dragHandle);
						this.frame.showStatus("rotating, angle=" + Math.round(Math.toDegrees(theta)) + " degrees");
					}
					else
						image.drawMovingROIs(g, point, image.getAllSelectedROIs(), this.frame.dragHandle,
						                     roi.getSlice(), snap);
				}
				else if (this.frame.roiToolkit.isEditMode())
					image.updateDragRectangle(point, g);
			}
		}
		catch (CancelledException ex)
		{
			this.frame.showStatus(ex.getMessage());
		}
		catch (NoSliceSelectedException ex)
		{
			this.frame.showStatus(ex.getMessage());
		}
		finally
		{
			if (g != null)
				g.dispose();
		}
	}

	@Override
	public void mouseMoved(final MouseEvent e)
	{
		// a contour preview follows the mouse
		if (this.frame.getViewableImage() != null && this.frame.roiToolkit != null &&
		    this.frame.interactionType == InteractionType.CLICK &&
		    ContourROI.class.equals(this.frame.roiClassBeingCreated) &&
		    this.frame.roiToolkit.isPreviewContours())
		{
			this.frame.mousePoint = e.getPoint();
			this.frame.startContouring(false);
		}
	}
}
