/*
 * Empties the frame's activity log when the Clear log button is clicked, holding the text area's
 * lock while it does so.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Clear Log button ActionListener
 */
class ClearLogAction
	implements ActionListener
{
	final StorageServerFrame frame;

	ClearLogAction(final StorageServerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		synchronized (this.frame.logArea)
		{
			// Setting null text removes all of the area's contents.
			this.frame.logArea.setText(null);
		} // synchronized
	} // actionPerformed()

} // class ClearLogAction
