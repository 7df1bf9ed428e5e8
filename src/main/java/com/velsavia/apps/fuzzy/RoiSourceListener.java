package com.velsavia.apps.fuzzy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the ROI source panel.
 */

final class RoiSourceListener implements ActionListener
{
	final FuzzyConnectorFrame owner;

	RoiSourceListener(FuzzyConnectorFrame owner)
	{
		this.owner = owner;
	}

	// -----------------------------------------------
	// Interface ActionListener
	// -----------------------------------------------
	/**
	 * Action performed when button is selected.
	 *
	 * @param e the event corresponding to the selection.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The file panel is shown only while the file source is selected; pack resizes the frame
		// to the changed content.
		this.owner.seedFilePanel.setVisible(this.owner.roiFileSeedButton.isSelected());
		this.owner.pack();
	}

} // class RoiSourceListener
