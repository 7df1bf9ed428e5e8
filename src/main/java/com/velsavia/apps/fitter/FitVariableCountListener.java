package com.velsavia.apps.fitter;

import com.velsavia.util.InvalidArgumentException;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A listener for the number of fitting variables. 
 */
class FitVariableCountListener implements ChangeListener
{
	final FitVariablesPanel target;
	
	/**
	 * Constructor: creates an object of type {@link FitVariableCountListener}.
	 * @param target the FitVariablesPanel that the listener is listening to.
	 */
	FitVariableCountListener(final FitVariablesPanel target)
	{
		this.target = target;
	}
	
	// implementation of ChangeListener interface
	@Override
	public void stateChanged(ChangeEvent e)
	{
		// The cast assumes the event source is a JSpinner with an Integer-valued model; any other
		// source throws ClassCastException.
		int value = (Integer)((JSpinner)e.getSource()).getValue();
		try
		{
			this.target.setVariableCount(value);
		}
		catch (InvalidArgumentException xArg)
		{
			// A rejected count is shown to the user instead of being passed up to Swing.
			target.showError(xArg.getMessage());
		}
	} // stateChanged() method

} // class FitVariableCountListener
