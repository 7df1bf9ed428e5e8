package com.velsavia.apps.jim;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Mouse motion listener for the image display.
 */
final class ImageDisplayFrame$ImageDisplayMouseMotionListener
	implements MouseMotionListener
{

	final ImageDisplayFrame frame;

	/**
	 * Create a new ImageDisplayMouseMotionListener object.
	 *
	 * @param frame the frame whose display we listen to.
	 */
	ImageDisplayFrame$ImageDisplayMouseMotionListener(ImageDisplayFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Handle mouse motion for the image.
	 */
	@Override
	public void mouseMoved(MouseEvent e)
	{
		// Every move updates the readout and broadcasts the position to linked displays.
		frame.mousePoint = e.getPoint();
		frame.updateMouseInfo(true);
	}

	/**
	 * Handle mouse dragging with the left button for the image.
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		// Left-button drags move the selection point and keep the readout following the pointer.
		if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0)
		{
			if (frame.viewableImage != null)
			{
				frame.applyPointSelection(e.getPoint(), false);
				frame.mousePoint = e.getPoint();
				frame.updateMouseInfo(true);
			}
		}

	}

}
