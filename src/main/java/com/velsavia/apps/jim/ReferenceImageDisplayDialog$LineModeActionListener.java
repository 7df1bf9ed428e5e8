package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReferenceImageDisplayDialog$LineModeActionListener implements ActionListener
{
	final ReferenceImageDisplayDialog dialog;

	ReferenceImageDisplayDialog$LineModeActionListener(final ReferenceImageDisplayDialog dialog)
	{
		this.dialog = dialog;
	} // constructor

	/**
	 * Shows the slices as a centre line: redraws at once, then stores the mode so the dialog reopens
	 * with the same choice.
	 */
	@Override
	public void actionPerformed(final ActionEvent actionEvent)
	{
		this.dialog.positionWindow();
		ReferenceView$DisplayMode.saveToPreferences(ReferenceView$DisplayMode.LINE, this.dialog.preferencesPath);
	} // actionPerformed
} // class ReferenceImageDisplayDialog$LineModeActionListener
