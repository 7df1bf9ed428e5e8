package com.velsavia.apps.jim;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Mouse listener for zooming and scrolling.
 * <p>
 * Keeps track of mouse pressed positions for zooming and scrolling.
 */
final class ImageDisplayFrame$ImageZoomScrollMouseListener
	implements MouseListener
{

	final ImageDisplayFrame frame;

	/**
	 * Create a new ImageZoomScrollMouseListener object.
	 *
	 * @param frame the frame whose display we listen to.
	 */
	ImageDisplayFrame$ImageZoomScrollMouseListener(ImageDisplayFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	/**
	 * Records the start points for middle-button zooming and right-button scrolling.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		// Middle button starts a zoom drag and right button a scroll drag; both may be active at
		// once.
		if ((e.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) != 0)
		{
			frame.zoomStartPoint = e.getPoint();
		}

		if ((e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0)
		{
			frame.scrollStartPoint = e.getPoint();
		}
	}

	/**
	 * Clears the start points.
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		// Releasing any button clears both start points.
		frame.zoomStartPoint = null;
		frame.scrollStartPoint = null;
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	/**
	 * Clears the start points.
	 */
	@Override
	public void mouseExited(MouseEvent e)
	{
		// Leaving the display ends both drags, so re-entering with a button held does not jump
		// from the old point.
		frame.zoomStartPoint = null;
		frame.scrollStartPoint = null;
	}
}
