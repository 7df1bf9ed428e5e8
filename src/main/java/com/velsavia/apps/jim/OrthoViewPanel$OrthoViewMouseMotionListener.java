package com.velsavia.apps.jim;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/*
 * The mouse motion listener for a cursor drag motion.
 */
class OrthoViewPanel$OrthoViewMouseMotionListener implements MouseMotionListener
{
	final OrthoViewPanel panel;

	OrthoViewPanel$OrthoViewMouseMotionListener(OrthoViewPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		int modifiers = e.getModifiersEx();
		// Dragging with button 1 held moves the cursor continuously, using the same path as a
		// single click.
		if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0)
		{ // mouse button 1 - update the cursor position
			final int screenX = e.getX();
			final int screenY = e.getY();
			this.panel.handleClick(screenX, screenY);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) { }
}
