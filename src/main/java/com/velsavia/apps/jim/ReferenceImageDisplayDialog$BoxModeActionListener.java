package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReferenceImageDisplayDialog$BoxModeActionListener implements ActionListener
{
	final ReferenceImageDisplayDialog dialog;

	ReferenceImageDisplayDialog$BoxModeActionListener(final ReferenceImageDisplayDialog dialog)
	{
		this.dialog = dialog;
	} // constructor

	/**
	 * Shows the slices as a box: redraws at once, then stores the mode so the dialog reopens
	 * with the same choice.
	 */
	@Override
	public void actionPerformed(final ActionEvent actionEvent)
	{
		this.dialog.positionWindow();
		ReferenceView$DisplayMode.saveToPreferences(ReferenceView$DisplayMode.BOX, this.dialog.preferencesPath);
	} // actionPerformed
} // class ReferenceImageDisplayDialog$BoxModeActionListener
