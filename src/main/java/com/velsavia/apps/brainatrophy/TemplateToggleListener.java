package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener for toggling whether the user can select their own template image.
 * <p>
 */
class TemplateToggleListener implements ActionListener
{
	/** The calling frame. */
	final BrainAtrophyFrame frame;

	/**
	 * Constructor.
	 *
	 * @param frame the calling frame.
	 */
	TemplateToggleListener(BrainAtrophyFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Processes ActionEvents.
	 * Toggles whether the user can select their own template image.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Enables the template panel exactly when the checkbox is selected; visibility is handled
		// separately by updateTemplateControls on column changes.
		this.frame.templateImagePanel.setEnabled(this.frame.specifyTemplateCheckBox.isSelected());
	}

}
