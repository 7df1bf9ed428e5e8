package com.velsavia.apps.mip;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Starts and ends the rotation of the main MIP by dragging: a press sets the drag start, which
 * {@link MipDragListener} needs before it rotates, and a release clears it.
 */
class MipMouseListener extends MouseAdapter
{
	final MipFrame frame;
	MipMouseListener(MipFrame frame) { this.frame = frame; }

	@Override
	public void mousePressed(MouseEvent e)
	{
		this.frame.dragStartX = e.getX();
	} // mousePressed()

	@Override
	public void mouseReleased(MouseEvent e)
	{
		this.frame.dragStartX = null;
	} // mouseReleased()

} // class MipMouseListener
