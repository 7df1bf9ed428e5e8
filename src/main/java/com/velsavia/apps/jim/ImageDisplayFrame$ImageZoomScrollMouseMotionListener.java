package com.velsavia.apps.jim;

import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.platform.Platform;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

/**
 * Mouse motion listener for the image display.
 * <p>
 * Does point selection with the left button, zooming with the middle button
 * and scrolling with the right button held down.
 */
final class ImageDisplayFrame$ImageZoomScrollMouseMotionListener
	implements MouseMotionListener
{

	final ImageDisplayFrame frame;

	/**
	 * Create a new ImageZoomScrollMouseMotionListener object.
	 *
	 * @param frame the frame whose display we listen to.
	 */
	ImageDisplayFrame$ImageZoomScrollMouseMotionListener(ImageDisplayFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Handle mouse motion for the image, unused.
	 */
	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	/**
	 * Handle mouse zooming.
	 *
	 * @param e        mouse event
	 * @param theImage the displayed image
	 */
	void mouseZoom(MouseEvent e, ViewableImage theImage)
	{
		int modifiers = e.getModifiersEx();
		if ((modifiers & MouseEvent.BUTTON2_DOWN_MASK) != 0)
		{
			int y = e.getY();

			if (theImage.hasSelectedSlice() || theImage.isZoomUniform())
			{
				if (frame.zoomStartPoint != null)
				{
					// Only the sign of the movement counts. Each drag event zooms by one 1.05
					// step, so ten downward events give about 1.05^10 ≈ 1.63.
					int deltaY = y - (int) frame.zoomStartPoint.getY();
					// Natural scrolling reverses the direction of each drag step.
					boolean naturalScrolling = Platform.getPreferredScrollDownZoomsOut();
					if (deltaY > 0) // moving down
					{
						if (naturalScrolling)
						{
							frame.zoomByInverseFactor(1.05f);
						}
						else
						{
							frame.zoomByFactor(1.05f);
						}
					}
					else if (deltaY < 0)
					{
						if (naturalScrolling)
						{
							frame.zoomByFactor(1.05f);
						}
						else
						{
							frame.zoomByInverseFactor(1.05f);
						}
					}
				}

				// The start point moves with every event, so each comparison covers only the
				// latest movement.
				frame.zoomStartPoint = e.getPoint();
			}
			else
			{
				frame.showStatus("cannot zoom: select a slice or link zoom/scroll first");
			}
		}
	}

	/**
	 * Handle mouse scrolling.
	 *
	 * @param e        mouse event
	 * @param theImage the displayed image
	 */
	void mouseScroll(MouseEvent e, ViewableImage theImage)
	{
		int modifiers = e.getModifiersEx();

		if ((modifiers & MouseEvent.BUTTON3_DOWN_MASK) != 0)
		{
			int x = e.getX();
			int y = e.getY();

			if (frame.scrollStartPoint != null)
			{
				Point2D startP = null;
				Point2D endP = null;

				// For a single slice, both points convert directly to pixel coordinates. A failed
				// conversion leaves them null and skips the move.
				if (theImage.hasSelectedSlice()) // we're scrolling in one slice only
				{
					try
					{
						// translate the start and end points to pixel coordinates
						startP = theImage.paneToPixel(frame.scrollStartPoint);
						endP = theImage.paneToPixel((Point2D) e.getPoint());
					}
					catch (NoSliceSelectedException nss)
					{
					}
					frame.refreshSlice(true);
				}
				else if (theImage.isZoomUniform() && theImage.isWindowUniform())
				// we're displaying many slices
				{
					try
					{
						// With many slices shown, both points are taken relative to the slice
						// under the current pointer. They are kept in pixel coordinates.
						Integer sliceNumber = theImage.getSliceAt(e.getPoint());
						startP = theImage.paneToPixelCore(frame.scrollStartPoint.getX(),
														  frame.scrollStartPoint.getY(),
														  sliceNumber,
														  true);
						endP = theImage.paneToPixelCore(x, y, sliceNumber, true);
					}
					catch (SliceOutOfRangeException soore)
					{
					}
					catch (NoSliceSelectedException nss)
					{
					}
					frame.updateDisplay();
				}
				else
				{
					frame.showStatus("cannot scroll: select a slice or link zoom/scroll first");
				}

				if (startP != null && endP != null)
				{
					double deltaX = (endP.getX() - startP.getX());
					double deltaY = (endP.getY() - startP.getY());

					Rectangle currentRect = theImage.getCurrentRectangle();

					// The drag in pixels becomes a fraction of the image size, subtracted so the
					// image follows the pointer. With 256 columns, a 32-pixel drag right lowers
					// scroll x by 0.125.
					double newScrollX = frame.scrollableDisplay.getScrollX() - (deltaX / theImage.getNCols());
					double newScrollY = frame.scrollableDisplay.getScrollY() - (deltaY / theImage.getNRows());
					frame.scrollableDisplay.setViewport(theImage.getNCols(), theImage.getNRows(),
														(int) Math.round(currentRect.getWidth()), // image width (pane coords)
														(int) Math.round(currentRect.getHeight()), // image height (pane coords)
														newScrollX,
														newScrollY,
														true);
				}
			}

			// The start point advances even when scrolling was refused or a conversion failed.
			frame.scrollStartPoint = e.getPoint();
		}
	}

	/**
	 * Handle mouse dragging for the image.
	 *
	 * @param e mouse event
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		ViewableImage theImage = frame.viewableImage;
		if (theImage != null)
		{
			if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0)
			{
				// Left-button selection, middle-button zoom and right-button scroll each check
				// their own mask, so one drag can do several at once.
				frame.applyPointSelection(e.getPoint(), false);
			}
			mouseZoom(e, theImage);
			mouseScroll(e, theImage);
		}
	}

}
