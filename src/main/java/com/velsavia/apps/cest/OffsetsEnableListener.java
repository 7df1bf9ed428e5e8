package com.velsavia.apps.cest;

import com.velsavia.util.ComponentUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class to handle enabling components in response to the "frequency offsets from image" check box.
 */
class OffsetsEnableListener implements ActionListener
{
	final FrequencyOffsetPanel owner;
	OffsetsEnableListener(final FrequencyOffsetPanel owner)
	{
		this.owner = owner;

	} // Constructor

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The manual-entry options are usable only when offsets are not taken from the image.
		ComponentUtils.setEnabledRecursively(this.owner.optionsPanel, !this.owner.fromImageCheckBox.isSelected());
	} // actionPerformed

} // OffsetsEnableListener
