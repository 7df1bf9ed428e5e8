package com.velsavia.dicom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for events to do with completing the debugging options dialog.
 */
class DebugDoneListener
		implements ActionListener
{
	/**
	 * The dialog to be watched.
	 */
	final DicomDebugDialog dialog;

	/**
	 * Constructor.
	 *
	 * @param dialog the dialog being watched
	 */
	DebugDoneListener(final DicomDebugDialog dialog)
	{
		this.dialog = dialog;
	}

	public void actionPerformed(final ActionEvent ae)
	{
		// Hides the dialog without applying; the boxes are reset when it is next shown.
		this.dialog.setVisible(false);
	}
}
