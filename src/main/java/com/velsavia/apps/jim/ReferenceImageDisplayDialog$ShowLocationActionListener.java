/*
 * Responds to the show-location checkbox by recomputing the reference views, which draws or erases
 * the reference location in the main display. It then stores the checkbox state under the dialog's
 * preferences path.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReferenceImageDisplayDialog$ShowLocationActionListener implements ActionListener
{
	final ReferenceImageDisplayDialog dialog;

	ReferenceImageDisplayDialog$ShowLocationActionListener(final ReferenceImageDisplayDialog dialog)
	{
		this.dialog = dialog;
	} // constructor

	@Override
	public void actionPerformed(final ActionEvent actionEvent)
	{
		// positionWindow reads the checkbox itself, so the new state takes effect without being
		// passed in.
		this.dialog.positionWindow();
		ReferenceImageDisplayDialog.saveShowLocation(dialog.showLocationCheckBox.isSelected(), dialog.preferencesPath);
	} // actionPerformed
} // class ReferenceImageDisplayDialog$ShowLocationActionListener
