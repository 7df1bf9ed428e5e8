package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.border.TitledBorder;

/**
 * A listener attached to the ReferenceImagePanel buttons.
 */
class ReferenceImageListener implements ActionListener
{
	final ReferenceImagePanel panel;

	/**
	 * Instantiates a new reference image listener.
	 *
	 * @param panel the panel containing the buttons
	 */
	ReferenceImageListener(final ReferenceImagePanel panel)
	{
		this.panel = panel;
	} // constructor

	/**
	 * Sets the title of the image selection panel when a reference image button is pressed.
	 *
	 * @param event the ActionEvent
	 */
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		// The source is compared by identity with the panel's buttons. An event from any other
		// source leaves the border as it is. The unit text matches the button tool tips.
		Object o = event.getSource();
		if (o == this.panel.m0Button)
			this.panel.imageSelectionPanel.setBorder(new TitledBorder("M0 reference image"));
		else
		if (o == this.panel.t1Button)
			this.panel.imageSelectionPanel.setBorder(new TitledBorder("T1-map reference image (units: seconds)"));
		else
		if (o == this.panel.r1Button)
			this.panel.imageSelectionPanel.setBorder(new TitledBorder("R1-map reference image (units: 1/seconds)"));
	} // actionPerformed
}
