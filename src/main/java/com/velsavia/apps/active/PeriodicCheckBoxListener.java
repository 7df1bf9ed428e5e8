package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SpinnerNumberModel;

/**
 * Listens for changes to the "periodic" check box, and sets the maximum number of time
 * coefficients: 64 for a periodic series, 12 otherwise.
 */
class PeriodicCheckBoxListener implements ActionListener
{
	final ROIPropagationFrame frame;

	PeriodicCheckBoxListener(final ROIPropagationFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final SpinnerNumberModel model = (SpinnerNumberModel) this.frame.timeCoeffsSpinner.getModel();
		final int max = this.frame.periodicCheckBox.isSelected() ? 64 : 12;
		model.setMaximum(max);
		if (((Number) model.getValue()).intValue() > max)
			model.setValue(max);
	}
}
