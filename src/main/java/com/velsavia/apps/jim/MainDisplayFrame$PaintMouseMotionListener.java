/*
 * While the frame is in paint mode, each drag with the left button stamps the toolkit's current
 * paint value onto every image pixel under the pen, then repaints. Before any pixel is
 * overwritten, its old value is added to the frame's paintedPixels, which the double-click handler
 * later hands to the undo history.
 */
package com.velsavia.apps.jim;

import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.util.UIScaling;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.TreeSet;

/**
 * A class to listen out for mouse motion on the MainDisplayFrame when in paint mode.
 */
final class PaintMouseMotionListener implements MouseMotionListener
{
	final MainDisplayFrame frame;

	PaintMouseMotionListener(MainDisplayFrame frame)
	{
		this.frame = frame;
	}

	public void mouseDragged(MouseEvent e)
	{
		if (!frame.painting)
			return;
		ViewableImage im = frame.getViewableImage();
		if (im == null)
			return;

		if (frame.painting)
		{
			// Drags report held buttons through the extended modifiers, not getButton, so this
			// mask test is what limits painting to the left button.
			if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0)
			{
				Point p = e.getPoint();
				int xInt = (int) p.getX();
				int yInt = (int) p.getY();

				try
				{
					int sliceIndex = im.getSliceAt(p);
					// The pen size is scaled for the UI so that the radius is in the same pane
					// units as the mouse point it is added to and subtracted from.
					int scaledRadius = UIScaling.scaleInt(frame.roiToolkit.getPenSize());
					Point2D pixel = im.paneToPixelInSlice(new Point(xInt, yInt), sliceIndex);
					Point2D lowerPixel = im.paneToPixelInSlice(new Point(xInt - scaledRadius, yInt - scaledRadius), sliceIndex);
					Point2D upperPixel = im.paneToPixelInSlice(new Point(xInt + scaledRadius, yInt + scaledRadius), sliceIndex);
					Object value = frame.roiToolkit.getPaintValue();
					TreeSet<Pixel> pixels = new TreeSet<Pixel>();
					// If the brush covers less than one image pixel on either axis, for example
					// when zoomed out so that the radius spans 0.4 image pixels, only the pixel
					// under the cursor is painted.
					if (( (upperPixel.getX() - lowerPixel.getX()) < 1) ||  // if paint radius is less than the image pixel size
					    ( (upperPixel.getY() - lowerPixel.getY()) < 1) )
					{
						// The old value is read here, before setPixels runs, so the undo record
						// keeps the value from before this stroke.
						Point2D.Double centralPixel = new Point2D.Double(pixel.getX(), pixel.getY());
						Object centralPixelValue = im.getPixelAt(centralPixel, sliceIndex);
						frame.paintedPixels.add(new Pixel(centralPixelValue, (int) centralPixel.getX(), (int) centralPixel.getY(), sliceIndex));
						pixels.add(new Pixel(value, (int) centralPixel.getX(), (int) centralPixel.getY(), sliceIndex));
					}
					else
					{
						// set all pixels in a circle of radius scaledRadius
						double xRadiusSquared = (pixel.getX() - lowerPixel.getX()) * (pixel.getX() - lowerPixel.getX());
						double yRadiusSquared = (pixel.getY() - lowerPixel.getY()) * (pixel.getY() - lowerPixel.getY());
						// Stepping by half a pixel samples each image pixel more than once, so
						// pixels near the brush edge are not skipped.
						for (double x = lowerPixel.getX(); x <= upperPixel.getX(); x += 0.5)
						{
							double xTerm = (x - pixel.getX()) * (x - pixel.getX());
							for (double y = lowerPixel.getY(); y <= upperPixel.getY(); y += 0.5)
							{
								double yTerm = (y - pixel.getY()) * (y - pixel.getY());
								// This is an ellipse test with semi-axes measured from the centre
								// to the lower corner. With both squared radii at 4 and an offset
								// of (1,1), the sum is 0.25 + 0.25 = 0.5, so that point is
								// painted.
								if ((xTerm / xRadiusSquared + yTerm / yRadiusSquared) <= 1.0)
								{
									Point2D.Double centralPixel = new Point2D.Double(x, y);
									Object centralPixelValue = im.getPixelAt(centralPixel, sliceIndex);
									frame.paintedPixels.add(new Pixel(centralPixelValue, (int) centralPixel.getX(), (int) centralPixel.getY(), sliceIndex));
									pixels.add(new Pixel(value, (int) centralPixel.getX(), (int) centralPixel.getY(), sliceIndex));
								}
							}
						}
					}
					// A slice-range failure from setPixels is caught here, so the display is still
					// refreshed and the status is still shown.
					try
					{
						im.setPixels(pixels, false);
					}
					catch (SliceOutOfRangeException soore)
					{
					}
					frame.refreshDisplay(); // repaint
					frame.showStatus("painting: double-click to finish; Esc to cancel");
				}
				catch (NoSliceSelectedException nsse)
				{
				}
				catch (SliceOutOfRangeException unexpected)
				{
				}
			}
		}
	}

	public void mouseMoved(MouseEvent e)
	{
	}
}
