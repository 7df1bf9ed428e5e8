package com.velsavia.apps.fuzzy;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the threshold field.
 */

final class ThresholdFieldListener implements ActionListener
{
	final FuzzyConnectorFrame owner;

	ThresholdFieldListener(FuzzyConnectorFrame owner)
	{
		this.owner = owner;
	}

	// ------------------------------------------------------------------
	// Interface ActionListener
	// ------------------------------------------------------------------
	/**
	 * Action performed when value is entered.
	 *
	 * @param e the event corresponding to the state change.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// getThreshold validates the text and already moves the slider. An empty, unparseable
			// or out-of-range entry is reported through showError instead.
			float threshold = this.owner.getThreshold();
			this.owner.setThreshold(threshold);
		}
		catch (InvalidArgumentException iae)
		{
			this.owner.showError(iae.getMessage());
		}
	}

} // class ThresholdFieldListener
