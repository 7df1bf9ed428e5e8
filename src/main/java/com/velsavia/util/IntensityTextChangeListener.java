package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for a value entered in the text box of an {@link IntensitySliderPanel}, and moves the
 * slider to it. The slider then notifies the panel's listeners as if it had been moved.
 */
final class IntensityTextChangeListener implements ActionListener
{
	final IntensitySliderPanel panel;

	IntensityTextChangeListener(IntensitySliderPanel panel)
	{
		this.panel = panel;
	} // end of constructor

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The slider keeps the value within its range, so a value beyond the range moves the
			// slider to its end.
			double value = Double.parseDouble(this.panel.currentText.getText().trim());
			this.panel.setValue(value);
		}
		catch (NumberFormatException nfe)
		{
			Beep.boop();
		}
		// The text always ends showing the slider's value: the rounded entry, or the old value if
		// the entry was not a number.
		this.panel.setValueText();
	} // end of actionPerformed method
} // end of IntensityTextChangeListener
