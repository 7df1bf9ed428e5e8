package com.velsavia.apps.jim;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

/**
 * Window close listener that removes a link state button from its shared list when its frame is
 * closed, so the closed frame's button no longer takes part in the shared state.
 */
class LinkState$LinkStateButton$FrameClosingListener extends WindowAdapter
{
	private final List<LinkState$LinkStateButton> buttons;
	private final LinkState$LinkStateButton button;

	LinkState$LinkStateButton$FrameClosingListener(final List<LinkState$LinkStateButton> buttons,
																								 final LinkState$LinkStateButton button)
	{
		this.buttons = buttons;
		this.button = button;
	} // constructor

	@Override
	public void windowClosing(final WindowEvent e)
	{
		// The same lock is held by the buttons while they walk the list.
		synchronized (this.buttons)
		{
			this.buttons.remove(this.button);
		}
	} // windowClosing()
} // class LinkState$LinkStateButton$FrameClosingListener
