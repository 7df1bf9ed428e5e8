package com.velsavia.apps.fitter;

import com.velsavia.util.InvalidArgumentException;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A listener for the number of constants.
 */
class ConstantsSpinnerListener implements ChangeListener
{
	final ConstantsPanel target;

	/**
	 * Constructor: creates an object of type {@link ConstantsSpinnerListener}.
	 * @param target the ConstantsPanel that the listener is listening to.
	 */
	ConstantsSpinnerListener(final ConstantsPanel target)
	{
		this.target = target;
	}

	// implementation of ChangeListener interface
	@Override
	public void stateChanged(ChangeEvent e)
	{
		int value = (Integer)((JSpinner)e.getSource()).getValue();
		try
		{
			this.target.setCount(value);
		}
		catch (InvalidArgumentException xArg)
		{
			// A rejected count is shown to the user instead of being passed up to Swing.
			this.target.showError(xArg.getMessage());
		}
	} // stateChanged() method

} // class ConstantsSpinnerListener
