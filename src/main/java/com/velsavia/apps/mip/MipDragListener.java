package com.velsavia.apps.mip;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Class to handle rotation of the MIP by mouse drag.
 */
class MipDragListener implements MouseMotionListener
{
	final MipFrame frame;
	MipDragListener(MipFrame frame) { this.frame = frame; }

	/**
	 * This method is called if the mouse is dragged over an image.
	 *
	 * @param e the mouse event.
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		// Drags do nothing until dragStartX is set. Rotation is incremental: a move from 100 to
		// 112 rotates by 12, then 112 becomes the start.
		if (this.frame.dragStartX != null)
		{
			int dragEndX = e.getX();
			int dragAmount = dragEndX - this.frame.dragStartX;
			this.frame.mipPanel.rotate(dragAmount, true);
			this.frame.dragStartX = dragEndX;
		}

	} // mouseDragged()

	/**
	 * This does nothing.
	 */
	@Override
	public void mouseMoved(MouseEvent e)
	{
	}
} // class MipDragListener
