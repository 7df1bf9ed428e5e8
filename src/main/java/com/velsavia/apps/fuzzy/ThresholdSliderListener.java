package com.velsavia.apps.fuzzy;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A listener for the threshold slider.
 */

final class ThresholdSliderListener implements ChangeListener
{
	final FuzzyConnectorFrame owner;

	ThresholdSliderListener(FuzzyConnectorFrame owner)
	{
		this.owner = owner;
	}

	// ------------------------------------------------------------------
	// Interface ChangeListener
	// ------------------------------------------------------------------
	/**
	 * State changed on slider.
	 *
	 * @param e the event corresponding to the state change.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		JSlider slider = (JSlider)e.getSource();
		// The divisor matches SLIDER_SCALE: slider 457 gives 0.457. setThreshold writes the field
		// and sets the slider to the same value, which fires no further change.
		float theta = slider.getValue() / 1000.0F;
		this.owner.setThreshold(theta);
	}
} // class ThresholdSliderListener
