package com.velsavia.movie;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * To listen to the time between frames slider.
 */
final class SliderChangeListener implements ChangeListener
{
	private final JTextField textField;

	/**
	 * Create a SliderChangeListener.
	 *
	 * @param textField to show the current time between frames.
	 */
	public SliderChangeListener(final JTextField textField)
	{
		this.textField = textField;
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		JSlider source = (JSlider) e.getSource();
		int value = source.getValue();
		// This fires on every change, including a programmatic setValue, so the field mirrors both
		// dragging and values loaded from preferences.
		this.textField.setText(Integer.toString(value));
	}
}
