package com.velsavia.apps.jim;

import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.EditableOutlineROI;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.InteractionType;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIEditAction;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIPreferencesDialog;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.util.CancelledException;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives the mouse button events on the image panel of a MainDisplayFrame, for creating and
 * editing ROIs.
 * <p>
 * While an ROI is being created, each press, click and release of the left button is passed to the
 * ViewableImage method of the interaction in progress: a double-click completes an outline or a
 * spline, and ends an erase. Otherwise a click selects the ROIs under the mouse (Ctrl toggles,
 * Shift adds to the selection), and a press on a handle of a selected ROI starts dragging it; the
 * drag itself is followed by the {@link MainDisplayMouseMotionListener}, and the release commits
 * it. Painting and intensity picking have listeners of their own.
 */
final class MainDisplayMouseListener implements MouseListener
{
	/**
	 * The frame whose image panel this listens to.
	 */
	final MainDisplayFrame frame;

	/**
	 * Copies of the ROIs being dragged, as they were before the drag, for undoing it.
	 */
	private List<ROI> originals = null;

	/**
	 * Creates a listener for the image panel of a frame.
	 *
	 * @param frame the frame.
	 */
	MainDisplayMouseListener(final MainDisplayFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Tells whether an event is for this listener: a left-button event on a loaded image, while the
	 * ROI toolkit exists and the frame is neither painting nor picking an intensity.
	 */
	private boolean isForRois(final MouseEvent e)
	{
		return e.getButton() == MouseEvent.BUTTON1 &&
		       this.frame.getViewableImage() != null &&
		       this.frame.roiToolkit != null &&
		       !this.frame.painting &&
		       !this.frame.pickingIntensity;
	}

	/**
	 * Completes the interaction after an ROI has been added: the frame leaves the creation mode.
	 *
	 * @param message the status message to show.
	 */
	private void finish(final String message)
	{
		this.frame.cancelInteraction();
		this.frame.showStatus(message);
	}

	@Override
	public void mouseClicked(final MouseEvent e)
	{
		if (!this.isForRois(e))
			return;
		final ViewableImage image = this.frame.getViewableImage();
		final Graphics g = this.frame.scrollableDisplay.getLayoutPanel().getGraphics();
		final boolean snap = this.frame.isPixelSnapEnabled();
		final Point point = e.getPoint();
		final boolean doubleClick = e.getClickCount() >= 2;

		if (this.frame.interactionType == null)
		{
			// select (or toggle) the ROIs under the mouse
			if (image.selectAt(point, e.isControlDown(), this.frame.roiToolkit.isEditMode(), e.isShiftDown()))
			{
				this.frame.updateDisplay();
				this.frame.refreshAll();
				this.frame.updateHistory();
			}
			if (g != null)
				g.dispose();
			return;
		}

		try
		{
			switch (this.frame.interactionType)
			{
				case CLICK:
					this.frame.interactiveActive = true;
					if (ContourROI.class.equals(this.frame.roiClassBeingCreated))
					{
						// the contour starts from the clicked point
						this.frame.contourSeedPoint = point;
						this.frame.mousePoint = point;
						this.frame.startContouring(true);
					}
					else if (Marker.class.equals(this.frame.roiClassBeingCreated))
					{
						this.frame.mousePoint = point;
						if (this.frame.addROI(this.frame.getMarker()))
							this.finish("marker added");
					}
					break;
				case CLICK_TYPE:
					this.frame.interactiveActive = true;
					final Text text = image.typeText(this.frame, g, point, snap, (Character) null);
					if (text != null)
						this.finish("text added");
					break;
				case CLICK_OUTLINE:
					if (doubleClick)
					{
						image.addIrregularPointInternal(this.frame.roiClassBeingCreated, this.frame, g, point, false, snap, true);
						this.finish("outline added");
					}
					break;
				case CLICK_POINTS:
					this.frame.interactiveActive = true;
					if (doubleClick)
					{
						// a closed spline is completed as closed; an open one stays open
						image.handleSplineClick(this.frame, g, point, false, snap,
						                        SplineROI.class.equals(this.frame.roiClassBeingCreated), true);
						this.finish("spline added");
					}
					else
						image.clickSpline(this.frame, g, point, e.isShiftDown(), snap);
					break;
				case ERASE:
					if (doubleClick)
						image.eraseAlongPath(g, (Point) null, 0);
					break;
				default:
					break;
			}
		}
		catch (ROIException | NoSliceSelectedException | CancelledException ex)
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
	public void mousePressed(final MouseEvent e)
	{
		if (!this.isForRois(e))
			return;
		final ViewableImage image = this.frame.getViewableImage();
		final Graphics g = this.frame.scrollableDisplay.getLayoutPanel().getGraphics();
		final boolean snap = this.frame.isPixelSnapEnabled();
		final Point point = e.getPoint();

		try
		{
			if (this.frame.interactionType == InteractionType.CLICK_DRAG)
			{
				// the press gives the start of the line
				this.frame.interactiveActive = true;
				image.defineLine(this.frame, g, point, snap, false);
			}
			else if (this.frame.interactionType == InteractionType.CLICK_OUTLINE && e.getClickCount() == 1)
			{
				this.frame.interactiveActive = true;
				image.addIrregularPoint(this.frame.roiClassBeingCreated, this.frame, g, point, e.isShiftDown(), snap);
			}
			else if (this.frame.interactionType == InteractionType.ERASE)
			{
				this.frame.interactiveActive = true;
				image.eraseAlongPath(g, point, this.frame.roiToolkit.getPenSize());
			}
			else if (this.frame.interactionType == null && this.frame.roiToolkit.isEditMode())
			{
				// a press on a handle of a selected ROI starts dragging that handle
				this.frame.dragHandle = image.getHandleAt(point);
				this.frame.dragROI = null;
				this.originals = null;
				if (this.frame.dragHandle != null)
				{
					for (ROI roi : image.getAllSelectedROIs())
					{
						final Handle[] handles = roi.getHandles();
						if (handles != null)
							for (Handle handle : handles)
								if (handle == this.frame.dragHandle)
									this.frame.dragROI = roi;
					}
					if (this.frame.dragROI == null)
						this.frame.dragHandle = null;
					else
					{
						this.originals = new LinkedList<ROI>();
						for (ROI roi : image.getAllSelectedROIs())
							this.originals.add(roi.clone());
					}
				}
			}
		}
		catch (CancelledException | NoSliceSelectedException ex)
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
	public void mouseReleased(final MouseEvent e)
	{
		if (!this.isForRois(e))
			return;
		final ViewableImage image = this.frame.getViewableImage();
		final Graphics g = this.frame.scrollableDisplay.getLayoutPanel().getGraphics();
		final boolean snap = this.frame.isPixelSnapEnabled();

		try
		{
			if (this.frame.interactionType == InteractionType.CLICK_DRAG)
			{
				// the release gives the end of the line, which is then added
				image.defineLine(this.frame, g, e.getPoint(), snap, false);
				image.defineLine(this.frame, g, e.getPoint(), snap, true);
				this.finish("line added");
			}
			else if (this.frame.interactionType == null && this.frame.dragHandle != null && this.frame.dragROI != null)
			{
				final ROI roi = this.frame.dragROI;
				final Handle handle = this.frame.dragHandle;
				boolean changed;
				ROIEditAction action = ROIEditAction.MOVE;
				if (roi.getState() == ROIState.EDIT_OUTLINE && roi instanceof EditableOutlineROI)
				{
					image.commitMove((EditableOutlineROI) roi, handle, ROIPreferencesDialog.getPreferredSnapCentre());
					action = ROIEditAction.EDIT_OUTLINE;
					changed = true;
				}
				else if (roi instanceof RotatableROI && image.applyPendingTheta((RotatableROI) roi))
				{
					action = ROIEditAction.ROTATE;
					changed = true;
				}
				else
					changed = image.restoreROIs(image.getAllSelectedROIs());

				if (changed)
				{
					this.frame.roiToolkit.addUndoableAction(action, this.originals, image.getAllSelectedROIs());
					image.setROIsChanged(true);
				}
				this.frame.updateDisplay();
				this.frame.refreshAll();
			}
			else if (this.frame.interactionType == null)
				image.endDragRectangle(g);
		}
		catch (CancelledException ex)
		{
			this.frame.showStatus(ex.getMessage());
		}
		finally
		{
			if (g != null)
				g.dispose();
			if (this.frame.interactionType == null)
			{
				this.frame.dragHandle = null;
				this.frame.dragROI = null;
				this.originals = null;
			}
		}
	}

	@Override
	public void mouseEntered(final MouseEvent e)
	{
	}

	@Override
	public void mouseExited(final MouseEvent e)
	{
	}
}
