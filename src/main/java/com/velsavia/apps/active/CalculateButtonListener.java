/*
 * Turns each Calculate button action into one call to calculate on the frame given at
 * construction.
 */
package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the Calculate button.
 */
class CalculateButtonListener implements ActionListener
{
	final ROIPropagationFrame frame;

	CalculateButtonListener(final ROIPropagationFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// The event's details are not used, so every action runs the same calculation.
		this.frame.calculate();
	}
}
