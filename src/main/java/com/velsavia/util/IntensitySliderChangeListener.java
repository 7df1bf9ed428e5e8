package com.velsavia.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A change listener for the {@link IntensitySliderPanel} class.
 */
final class IntensitySliderChangeListener implements ChangeListener
{
	/** the panel that this event refers to . */
	final IntensitySliderPanel panel;

	/**
	 * A constructor for the event listener.
	 *
	 * @param panel the IntensitySliderPanel that this event refers to.
	 */
	IntensitySliderChangeListener(IntensitySliderPanel panel)
	{
		this.panel = panel;
	} // end of constructor

	@Override
	public void stateChanged(ChangeEvent e)
	{
		// The text is refreshed before the listeners are notified, so listeners that read
		// currentText see the new value.
		this.panel.setValueText(); // update the text in the slider boxes

		// notify all listeners that the slider has changed
		for (ChangeListener listener : this.panel.changeListeners)
			listener.stateChanged(new ChangeEvent(panel.slider));

      // Any slider movement enables the auto-contrast button, if the panel has one.
      if (this.panel.autoContrastButton != null)
        this.panel.autoContrastButton.setEnabled(true);
	} // end of stateChanged method
} // end of IntensitySliderChangeListener
