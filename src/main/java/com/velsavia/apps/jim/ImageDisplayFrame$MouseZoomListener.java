package com.velsavia.apps.jim;

import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.platform.Platform;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

/**
 * Mouse wheel listener for mouse zooming.
 * The centre of zooming is the position of the mouse.
 */
final class ImageDisplayFrame$MouseZoomListener implements MouseWheelListener
{

	/**
	 * Handle mouse wheel movement.
	 *
	 * @param e the mouse wheel event.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		Point p = e.getPoint();
		ViewableImage theImage = frame.viewableImage;
		// Wheel zoom needs a selected slice or uniform zoom, the same rule as the zoom buttons.
		if (theImage != null && (theImage.hasSelectedSlice() || theImage.isZoomUniform()))
		{
			Integer theSliceNumber = null;
			try
			{
				// Outside any slice the slice number stays null. The pixel conversion may then
				// throw, which skips the recentring below.
				theSliceNumber = theImage.getSliceAt(p);
			}
			catch (SliceOutOfRangeException soore)
			{
				// ignore
			}
			// translate the mouse coordinates to a point in pixels.
			Point2D pixelPoint = null;
			double fracX = 0.0;
			double fracY = 0.0;
			try
			{
				pixelPoint = theImage.paneToPixelInSlice((Point2D) p, theSliceNumber);
				Rectangle currentRectangle = theImage.getCurrentRectangle();
				// fracX and fracY give where the pointer sits within the visible rectangle. Pixel
				// 50 in a rectangle at x=0 of width 200 gives 0.25.
				fracX = (pixelPoint.getX() - currentRectangle.getX()) / currentRectangle.getWidth();
				fracY = (pixelPoint.getY() - currentRectangle.getY()) / currentRectangle.getHeight();
			}
			catch (NoSliceSelectedException nsse)
			{
				// ignore
			}

			boolean naturalScrolling = Platform.getPreferredScrollDownZoomsOut();

			// A positive rotation (wheel toward the user) zooms in, unless natural scrolling
			// reverses it.
			if (e.getWheelRotation() > 0)
			{
				if (naturalScrolling)
				{
					frame.zoomOut();
				}
				else
				{
					frame.zoomIn();
				}
			}
			else
			{
				if (naturalScrolling)
				{
					frame.zoomIn();
				}
				else
				{
					frame.zoomOut();
				}
			}

			// relocate the scroll position so that the point under the mouse stays
			// at the same fractional position in the current rectangle after the zoom.
			if (pixelPoint != null)
			{
				Rectangle newCurrentRectangle = theImage.getCurrentRectangle();
				if (newCurrentRectangle != null)
				{
					// The rectangle is moved so the same pixel keeps its fraction. With a new
					// width of 100 and 200 columns: x = 50 - 25 = 25, centre = (25 + 50) / 200 -
					// 0.5 = -0.125.
					double newCurrentRectangleX = pixelPoint.getX() - fracX * newCurrentRectangle.getWidth();
					double newCurrentRectangleY = pixelPoint.getY() - fracY * newCurrentRectangle.getHeight();
					float newCentreX = (float) (newCurrentRectangleX + (newCurrentRectangle.getWidth() / 2.0))
									   / theImage.getNCols() - 0.5f;
					float newCentreY = (float) (newCurrentRectangleY + (newCurrentRectangle.getHeight() / 2.0))
									   / theImage.getNRows() - 0.5f;
					// The image and the scroll bars get the same centre, so the bars do not snap
					// back on the next sync.
					theImage.setDisplayRange(newCentreX, newCentreY, frame.isSlaveView());
					frame.scrollableDisplay.setScrollX((double) newCentreX);
					frame.scrollableDisplay.setScrollY((double) newCentreY);
				}
			}
			if (theImage.hasSelectedSlice())
			{
				frame.refreshSlice(true);
			}
			else
			{
				frame.updateDisplay();
			}
		}
	}

	final ImageDisplayFrame frame;

	ImageDisplayFrame$MouseZoomListener(ImageDisplayFrame theFrame)
	{
		super();
		this.frame = theFrame;
	}

}
