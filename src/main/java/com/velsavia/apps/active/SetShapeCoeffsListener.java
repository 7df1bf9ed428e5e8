package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for changes to the "manually set number of shape coefficients" check box.
 */
class SetShapeCoeffsListener implements ActionListener
{
	final ROIPropagationFrame frame;

	SetShapeCoeffsListener(final ROIPropagationFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final boolean selected = this.frame.setShapeCoeffsCheckBox.isSelected();
		this.frame.shapeCoeffsSpinner.setEnabled(selected);
		this.frame.shapeCoeffsLabel.setEnabled(selected);
	}
}
