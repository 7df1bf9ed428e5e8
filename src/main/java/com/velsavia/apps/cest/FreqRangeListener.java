package com.velsavia.apps.cest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class to handle updating the CEST settings panel in response to changes in the showFreqRange checkbox.
 */
class FreqRangeListener implements ActionListener
{
	final AsymmetryFreqPanel owner;

	FreqRangeListener(final AsymmetryFreqPanel owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Shows exactly one of the single-offset and range panels, matching the check box.
		this.owner.singlePanel.setVisible(!this.owner.rangeCheckBox.isSelected());
		this.owner.rangePanel.setVisible(this.owner.rangeCheckBox.isSelected());
	} // actionPerformed

} // FreqRangeListener
