/*
 * Passes left-button presses on an ortho view panel to that panel's handleClick so that a click
 * moves the cursor, and ignores all other mouse events.
 */
package com.velsavia.apps.jim;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/*
 * the mouse listener for a cursor click.
 */
class OrthoViewPanel$OrthoViewMouseListener implements MouseListener
{
	final OrthoViewPanel panel;

	OrthoViewPanel$OrthoViewMouseListener(OrthoViewPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		int modifiers = e.getModifiersEx();
		if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0)
		{ // mouse button 1 - update the cursor position
			final int screenX = e.getX();
			final int screenY = e.getY();
			int clickCount = e.getClickCount();
			// Only the first press of a sequence moves the cursor, so the second press of a double
			// click (count 2) does nothing.
			switch (clickCount)
			{
				case 1:
					this.panel.handleClick(screenX, screenY);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}
}
