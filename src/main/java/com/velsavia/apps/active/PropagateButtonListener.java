/*
 * Turns each Propagate button action into one call to propagateROIs on the frame given at
 * construction.
 */
package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the Propagate button.
 */
class PropagateButtonListener implements ActionListener
{
	final ROIPropagationFrame frame;

	PropagateButtonListener(final ROIPropagationFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// The event's details are not used, so every action starts the same propagation.
		this.frame.propagateROIs();
	}
}
