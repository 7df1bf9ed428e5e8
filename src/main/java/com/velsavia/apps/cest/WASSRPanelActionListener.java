package com.velsavia.apps.cest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for events in the WASSR Panel. It only contains the
 * {@link #actionPerformed(java.awt.event.ActionEvent)} method. Used to get events from the B0 smoothing check box.
 */
class WASSRPanelActionListener implements ActionListener
{
	/**
	 * Owner of this listener.
	 */
	final WASSRPanel owner;

	/**
	 * Constructor.
	 *
	 * @param panel the parent WASSR panel.
	 */
	WASSRPanelActionListener( final WASSRPanel panel )
	{
		this.owner = panel;
	} // constructor

	@Override
	public void actionPerformed( final ActionEvent e )
	{
		// Keeps the smoothness label and chooser enabled only while smoothing is selected,
		// matching the state set in the panel constructor.
		this.owner.smoothLabel.setEnabled( this.owner.smoothCheckBox.isSelected() );
		this.owner.smoothnessChooser.setEnabled( this.owner.smoothCheckBox.isSelected() );
	}

} // WASSRPanelActionListener
