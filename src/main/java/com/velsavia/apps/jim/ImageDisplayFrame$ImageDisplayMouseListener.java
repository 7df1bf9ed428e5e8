package com.velsavia.apps.jim;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Mouse listener for the image display (the pane in which the image is displayed).
 */
final class ImageDisplayFrame$ImageDisplayMouseListener
	implements MouseListener
{

	final ImageDisplayFrame frame;

	/**
	 * Create a new ImageDisplayMouseListener object.
	 *
	 * @param frame the frame whose display we listen to.
	 */
	ImageDisplayFrame$ImageDisplayMouseListener(ImageDisplayFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Handle left mouse button clicks for the image display.
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		// Clicks are matched on the button that changed; presses are matched on the modifier mask.
		// A single click therefore runs point selection twice, once on press and once on click.
		if ((e.getButton() == MouseEvent.BUTTON1))  // left mouse button
		{
			// Double and later clicks are ignored here.
			switch (e.getClickCount())
			{
				case 1: // single click
					if (frame.viewableImage != null)
					{
						frame.applyPointSelection(e.getPoint(), true);
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Handle left mouse button presses for the image display.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0)
		{
			switch (e.getClickCount())
			{
				case 1: // single click
					if (frame.viewableImage != null)
					{
						frame.applyPointSelection(e.getPoint(), false);
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Mouse releases are ignored.
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * Handle mouse enter for the image display.
	 */
	@Override
	public void mouseEntered(MouseEvent e)
	{
		// The pointer position is recorded on entry, so key handling can update the readout before
		// any motion.
		frame.mousePoint = e.getPoint();
	}

	/**
	 * Handle mouse exit for the image display.
	 */
	@Override
	public void mouseExited(MouseEvent e)
	{
		// Clearing the point first makes updateMouseInfo take its clearing branch. That call also
		// broadcasts a null point.
		frame.mousePoint = null;
		if (frame instanceof MainDisplayFrame)
		{
			MainDisplayFrame.setSharedPoint(null,
											(MainDisplayFrame) frame);
		}
		else if (frame instanceof MovieFrame)
		{
			MovieFrame.broadcastPoint(null,
									  (MovieFrame) frame);
		}
		frame.updateMouseInfo(true);
	}

}
