package com.velsavia.apps.perfusion;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A class to update the tissue lag panel when the value of the tissue lag spinner changes.
 */
class TissueLagChangeListener implements ChangeListener
{
	final TissueLagPanel panel;

	/**
	 * Instantiates a change listener.
	 *
	 * @param panel reference to the panel in which this is instantiated.
	 */
	TissueLagChangeListener(final TissueLagPanel panel)
	{
		this.panel = panel;
	} // TissueLagChangeListener() constructor

	/**
	 * Handles the action when the panel value has changed.
	 *
	 * @param e the ChangeEvent.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		// This runs on every value change, including changes made through setLag, so the label
		// always matches the spinner.
		this.panel.updateFramesLabel();
	} // stateChanged()

} // TissueLagChangeListener class
