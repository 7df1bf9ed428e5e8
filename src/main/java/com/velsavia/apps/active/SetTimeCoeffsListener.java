package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for changes to the "manually set number of time coefficients" check box.
 */
class SetTimeCoeffsListener implements ActionListener
{
	final ROIPropagationFrame frame;

	SetTimeCoeffsListener(final ROIPropagationFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final boolean selected = this.frame.setTimeCoeffsCheckBox.isSelected();
		this.frame.timeCoeffsSpinner.setEnabled(selected);
		this.frame.timeCoeffsLabel.setEnabled(selected);
	}
}
