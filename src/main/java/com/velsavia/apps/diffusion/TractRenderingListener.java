package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for when user clicks on the tract rendering option.
 *
 * @see TractRenderingPanel
 */
class TractRenderingListener implements ActionListener
{
	/**
	 * The panel to which this is attached.
	 */
	final TractRenderingPanel panel;


	/*
	 * Constructor with access to the TractRenderingPanel to which this is attached.
	 */
	TractRenderingListener(TractRenderingPanel panel)
	{
		// One listener instance is shared by both rendering buttons.
		this.panel = panel;
	}


	/**
	 * Listens for the various tract rendering events.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// allow tube option
		this.panel.diameterSpinner.setEnabled(this.panel.tubesButton.isSelected());
		// The spinner and its two labels are enabled only while tubes are selected. Whichever
		// button was clicked, the state is read from tubesButton.
		this.panel.diameterLabel.setEnabled(this.panel.tubesButton.isSelected());
		this.panel.mmLabel.setEnabled(this.panel.tubesButton.isSelected());
	} // end of actionPerformed() method

} // end of TractRenderingListener class
