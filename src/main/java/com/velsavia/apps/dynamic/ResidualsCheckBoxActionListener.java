package com.velsavia.apps.dynamic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

/**
 * Listens to the residuals check box of the {@link DynamicAnalysisFrame}, and keeps the choice in
 * the preferences from which the frame restores it.
 */
class ResidualsCheckBoxActionListener implements ActionListener
{
	final DynamicAnalysisFrame frame;

	ResidualsCheckBoxActionListener(final DynamicAnalysisFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		Preferences.userRoot().node("/com/velsavia/apps/dynamic").putBoolean(DynamicAnalysisFrame.createResidualsKey,
			this.frame.createResidualsCheckBox.isSelected());
	}

} // class ResidualsCheckBoxActionListener
