package com.velsavia.apps.jim;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

/**
 * Window close listener that removes a linked cursor button from its shared list when its frame
 * is closed, so the closed frame's button is no longer updated.
 */
class CursorType$LinkedCursorButton$FrameClosingListener extends WindowAdapter
{
	private final List<CursorType$LinkedCursorButton> buttons;
	private final CursorType$LinkedCursorButton button;

	CursorType$LinkedCursorButton$FrameClosingListener(final List<CursorType$LinkedCursorButton> buttons,
																										 final CursorType$LinkedCursorButton button)
	{
		this.buttons = buttons;
		this.button = button;
	} // constructor

	@Override
	public void windowClosing(final WindowEvent e)
	{
		synchronized (this.buttons)
		{
			this.buttons.remove(this.button);
		}
	} // windowClosing()
} // class CursorType$LinkedCursorButton$FrameClosingListener
