package com.velsavia.apps.jim;

import com.velsavia.imagedisplay.NoSliceSelectedException;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.TreeSet;

/**
 * Receives MouseEvents on the image panel.
 */
final class IntensityPickMouseListener implements MouseListener
{
	final MainDisplayFrame frame;

	IntensityPickMouseListener(MainDisplayFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Only a button-1 double-click while painting does anything here. It refreshes each slice
	 * touched by painting and then leaves paint mode.
	 */
	public void mouseClicked(MouseEvent e)
	{
		ViewableImage im = frame.getViewableImage();
		if (im == null)
			return;
		if (frame.painting)
		{
			if (e.getButton() == MouseEvent.BUTTON1)
				switch(e.getClickCount())
				{
					case 2:  // double-click button to accept the painted values
						// get the slices to be repainted
						TreeSet<Integer> slices = new TreeSet<Integer>();
						// A TreeSet holds each slice index once, in ascending order. A slice
						// painted many times is refreshed only once.
						for (Pixel pixel : frame.paintedPixels)
							slices.add(pixel.slice);
						// refresh the slices
						for (Integer sliceIndex : slices)
						{
							im.refreshSlice(sliceIndex, true, true);
						}

						frame.painting = false;
						frame.readyCursors();       // ready the cursors again
						frame.scrollableDisplay.getLayoutPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); // set the default cursor
						frame.showStatus("paint finished"); // prompt the user to do something next
						frame.setMenusEnabled(false); // enable/disable the menus as necessary
						frame.roiToolkit.setBusyState(false, frame.getViewableImage(), Jim.getRois(), frame.maskedSlices != null);
						// save the painted pixels
						frame.roiToolkit.addUndoableAction(frame.paintedPixels);
						// This is cleared only after being passed to the layout panel. Painting is
						// already false by now, so the drag listener adds nothing more.
						frame.paintedPixels = null; // dispose of painted pixels
						break;
					default:
				}
		}
	}

	public void mousePressed(MouseEvent e)
	{
	}

	/**
	 * Picking is handled on release, so a press, drag and release still picks the pixel under the
	 * release point.
	 */
	public void mouseReleased(MouseEvent e)
	{
		ViewableImage im = frame.getViewableImage();
		if (im == null)
			return;
		if (frame.pickingIntensity)
		{
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				Point point = e.getPoint();

				try
				{
					int sliceIndex = im.getSliceAt(point);
					Point2D.Double pixel = im.paneToPixelInSlice(point, sliceIndex);
					int nCols = im.getNCols();
					int nRows = im.getNRows();
					Object value = im.getPixelAt(pixel, sliceIndex);
					frame.roiToolkit.setPaintValue(value, im.getPresentationPixelDataType());
					// Pick mode ends only when a value is read. A click outside any slice leaves
					// it on and asks the user again.
					frame.pickingIntensity = false;
					frame.showStatus("picked value=" + value); // prompt the user to do something next
					frame.readyCursors(); // ready the cursors again
					frame.scrollableDisplay.getLayoutPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); // set the default cursor
					frame.setMenusEnabled(false); // enable/disable the menus as necessary
					frame.roiToolkit.setBusyState(false, frame.getViewableImage(), Jim.getRois(), frame.maskedSlices != null);
				}
				catch (SliceOutOfRangeException soore)
				{
					frame.showStatus("click on an image pixel");
				}
				catch (NoSliceSelectedException intErr)
				{
					frame.showStatus("click on an image pixel");
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}
}
