/*
 * Handles Enter in the time-between-frames field by parsing the text, clamping it to the slider's
 * 0 to 1000 range, writing the clamped number back and moving the slider to it. Non-integer text
 * is reported through the exporter, and both the field and the slider are left unchanged.
 */
package com.velsavia.movie;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * To receive events from the time text field.
 */
final class TimeFieldListener implements ActionListener
{
	private final JSlider slider;
	final private MovieExporter exporter;

	public TimeFieldListener(final JSlider slider,
							 final MovieExporter exporter)
	{
		this.slider = slider;
		this.exporter = exporter;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		JTextField tf = (JTextField) e.getSource();
		try
		{
			int value = Integer.parseInt(tf.getText().trim());
			// clamp to the slider range
			if (value < 0)
			{
				value = 0;
			}
			// For example, typing 1500 shows 1000 and typing -5 shows 0.
			if (value > 1000) {
				value = 1000;
			}
			tf.setText(Integer.toString(value));
			this.slider.setValue(value);
		}
		catch (NumberFormatException nfe)
		{
			this.exporter.showError("enter an integer: " + tf.getText().trim() +
				" is an invalid time between frames");
		}
	}
}
